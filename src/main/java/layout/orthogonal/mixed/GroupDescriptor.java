/*
 * Stores one group setting as two sides, a kind, a weight and a flag, all fixed at construction.
 * It also defines the keys under which the layouter reads source and target group data from the
 * graph.
 */
package layout.orthogonal.mixed;

public class GroupDescriptor {
    /**
     * MixedOrthogonalLayouter passes these two keys to graph.getArcCosts to fetch the source and
     * target group maps.
     */
    public static final Object SOURCE_GROUP_KEY = "yext.layout.orthogonal.mixed.Group.SOURCE_GROUP_KEY";
    public static final Object TARGET_GROUP_KEY = "yext.layout.orthogonal.mixed.Group.TARGET_GROUP_KEY";
    public static final boolean ENABLED = true;
    public static final boolean DISABLED = false;
    public static final short SIDE_NONE = 0;
    public static final short SIDE_TOP = 1;
    public static final short MODE_SINGLE = 1;
    public static final short MODE_DOUBLE = 2;
    public static final short STATE_OPEN = 1;
    public static final short STATE_CLOSED = 2;
    public static final short ROLE_NONE = 0;
    public static final short ROLE_PRIMARY = 1;
    private short sourceSide;
    private short targetSide;
    private short kind;
    private short weight;
    private boolean flag;

    public GroupDescriptor(final short sourceSide, final short targetSide, final short kind, final boolean flag, final short weight) {
        this.sourceSide = sourceSide;
        this.targetSide = targetSide;
        this.kind = kind;
        this.flag = flag;
        this.weight = weight;
    }

    public short getSourceSide() {
        return this.sourceSide;
    }

    public short getTargetSide() {
        return this.targetSide;
    }

    public short getKind() {
        return this.kind;
    }

    public boolean isFlag() {
        return this.flag;
    }

    public short getWeight() {
        return this.weight;
    }

    /**
     * False only when the target side is 2; every other value, including SIDE_NONE and SIDE_TOP,
     * allows the target.
     */
    public boolean allowsTarget() {
        return this.targetSide != 2;
    }

    public boolean isSourceTop() {
        return this.sourceSide == 1;
    }

    /**
     * True only when kind equals 2; any other kind, such as 1, gives false.
     */
    public boolean isPrimaryKind() {
        return this.kind == 2;
    }
}
