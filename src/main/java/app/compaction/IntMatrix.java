package app.compaction;

/**
 * This is a representation of a Matrix structure in which integers are saved
 * 
 */
class IntMatrix{

  /** contains all entries */
  private int[][] cells;

  /** 
   * Matrix with same size in all dimensions
   */
  public IntMatrix(int n){
    // Every cell starts at 0; indices run from 0 to n-1 in both dimensions.
    this.cells = new int[n][n];
  }

  /**
   * Matrix with different sizes in different dimensions
   */
  public IntMatrix(int n, int m){
    this.cells = new int[n][m];
  }

  /**
   * Sets a value into a cell.
   * 
   * @param i
   * @param j
   * @param value
   */
  public void set(int i, int j, int value){
    // An index outside the constructed size throws ArrayIndexOutOfBoundsException.
    this.cells[i][j] = value;
  }

  /**
   * Returns the value of a cell.
   * 
   * @param i
   * @param j
   * @return the cell's value
   */
  public int get(int i, int j){
    return this.cells[i][j];
  }
  
  /**
   * Returns the value of a cell, addressed by Segment-indices
   *
   * @param i
   * @param j
   * @return the cell's value
   */
  public int getByNodes(Segment i, Segment j){
	    // Segment indices double as matrix indices, so they must fall inside the matrix size.
	    return this.get(i.getIndex(), j.getIndex());
  }
}
