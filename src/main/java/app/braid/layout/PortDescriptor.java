/*
 * Holds five values fixed at construction for one port of a node: start side, end side, shape,
 * level and a flip flag, read through getters and a few predicates. Equality and hashing cover all
 * five fields, so descriptors with equal values count as one group when used as set or map keys.
 */
package app.braid.layout;

/**
 * describes the state of a port around a node.
 */

public class PortDescriptor {


    public static final Object groupKeyValue = "yext.layout.orthogonal.mixed.Group.GROUP_KEY";
    public static final boolean ENABLED = true;
    public static final boolean DISABLED = false;
    public static final short STATE_ZERO =0;
    public static final short STATE_ONE = 1;
    public static final short STATE_TWO = 1;
    public static final short STATE_THREE = 2;
    public static final short STATE_FOUR = 3;
    public static final short STATE_FIVE = 4;
    public static final short MODE_ONE = 1;
    public static final short MODE_TWO = 2;
    public static final short TYPE_ZERO = 0;
    public static final short TYPE_ONE = 1;

    private short startSide;
    private short endSide;
    private short shape;
    private short level;
    private boolean flipped;

    /**
     * The state argument is stored as endSide; no value is checked, so any short is accepted.
     */
    public PortDescriptor(short side, short state, short shape, boolean flip, short level)
    {
        this.startSide = side;
        this.endSide = state;
        this.shape = shape;
        this.flipped = flip;
        this.level = level;
    }

    public short getStartSide()
    {
        return startSide;
    }
    public short getEndSide()
    {
        return endSide;
    }
    public short getShape()
    {
        return shape;
    }
    public boolean isFlipped()
    {
        return flipped;
    }
    public short getLevel()
    {
        return level;
    }
    /**
     * Compares endSide with STATE_THREE, whose value is 2.
     */
    public boolean isSideNotTwo()
    {
        return endSide != PortDescriptor.STATE_THREE;
    }
    public boolean isStartOne()
    {
        return startSide == MODE_ONE;
    }
    public boolean isShapeTwo()
    {
        return shape == 2;
    }
    /**
     * Like isLevelFour, this reads endSide rather than the level field.
     */
    public boolean isLevelThree()
    {
        return endSide == 3;
    }
    public boolean isLevelFour()
    {
        return endSide == 4;
    }

    // equal descriptors make one group at a node
    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof PortDescriptor)) return false;
        PortDescriptor d = (PortDescriptor) o;
        return startSide == d.startSide && endSide == d.endSide && shape == d.shape
            && flipped == d.flipped && level == d.level;
    }
    @Override
    public int hashCode()
    {
        // Folds the four shorts in base 31, then doubles and adds the flag; e.g. sides 1 and 2,
        // shape 0, level 0, flipped gives ((33*31)*31)*2+1 = 63427.
        return (((startSide * 31 + endSide) * 31 + shape) * 31 + level) * 2 + (flipped ? 1 : 0);
    }
}
