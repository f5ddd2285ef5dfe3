package app.editor;

/**
 * ValueArray manages an array item list that supports key values.
 */
class ValueArray implements ItemArrayHolder { 

  private Object[] values;
  
  /**
   * Creates an empty value array.
   */
  public ValueArray() { 
    values = null; 
    }
  
  /**
   * Creates a value array from the specified items. A copy of
   * the array list is not maintained.
   */
  public ValueArray(Object[] values) { 
    // The given array is kept as is, so later changes to it show through.
    this.values = values; 
    }
  /**
   * Returns the item array.
   */
  public Object[] getItems() { return(values); }

  /**
   * Sets the item list.
   */
  public void setItems(Object[] values) { this.values = values; }
  
  /**
   * Returns the index of specified value.
   */
  public int indexOfValue(Object object) {
    // Null elements match only a null argument; others compare with equals. Returns -1 when there
    // are no values or no match.
    if (values == null) return(-1);
    
    for (int i = 0; i < values.length; i++) {
      // take null into account
      if (values[i] == null)  {
        if (object == null) return(i);
        continue;
        }
      
      // check value
      if (values[i].equals(object)) return(i);
      }
    
    return(-1);
    }
     
  public int indexOf(Object object) {
    return indexOfValue(object);
    }

  public Object get(int index) {
    return getValueAt(index);
    }

  /**
   * Returns the value at the specified index. 
   */
  public Object getValueAt(int index) {
    // An index out of range gives null, the same as a stored null element.
    return((values != null && 
        index > -1 && index < values.length) ? values[index] : null);
    }

  }  // end ValueArray
