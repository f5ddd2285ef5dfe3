/*
 * Declares reading and replacing an object array of items.
 */
package app.editor;

interface ItemArrayHolder {
  Object[] getItems();

  void setItems(Object[] items);
}
