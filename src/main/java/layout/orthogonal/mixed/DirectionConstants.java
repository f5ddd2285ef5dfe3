/*
 * Short codes for directions, side alignment, element kinds and alignments. The groups reuse the
 * same small values, so a bare number does not say which group it comes from.
 */
package layout.orthogonal.mixed;

public interface DirectionConstants {
    short DIR_NONE = 0;
    short DIR_NORTH = 1;
    short DIR_EAST = 2;
    short DIR_SOUTH = 3;
    short DIR_WEST = 4;
    short SIDE_TOP_ALIGN = 0;
    short SIDE_RIGHT_ALIGN = 1;
    short KIND_NODE = 0;
    short KIND_PORT = 1;
    short KIND_BEND = 2;
    short ALIGN_START = 0;
    short ALIGN_CENTER = 1;
    short ALIGN_NONE = 0;
    short ALIGN_LEFT = 1;
    short ALIGN_RIGHT = 2;
    short ALIGN_END = 3;
}
