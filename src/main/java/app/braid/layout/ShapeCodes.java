/*
 * Groups short constants into five families (shapes, sides, orders, phases, parts), each numbered
 * from zero, so values from different families overlap and only the constant name tells them
 * apart.
 */
package app.braid.layout;

public interface ShapeCodes {
    public static final short SHAPE_0 = 0;
    public static final short SHAPE_1 = 1;
    public static final short SHAPE_2 = 2;
    public static final short SHAPE_3 = 3;
    public static final short SHAPE_4 = 4;

    public static final short SIDE_0 = 0;
    public static final short SIDE_1 = 1;

    public static final short ORDER_0 = 0;
    public static final short ORDER_1 = 1;
    public static final short ORDER_2 = 2;

    public static final short PHASE_0 = 0;
    public static final short PHASE_1 = 1;

    public static final short PART_0 = 0;
    public static final short PART_1 = 1;
    public static final short PART_2 = 2;
    public static final short PART_3 = 3;
}
