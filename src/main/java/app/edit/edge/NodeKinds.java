/*
 * Integer constants for node kinds, with 0 meaning none.
 */
package app.edit.edge;

public interface NodeKinds 
{
    int KIND_NONE = 0;

    int KIND_FIRST = 1;

    int KIND_SECOND = 2;

    int KIND_THIRD = 3;
}
