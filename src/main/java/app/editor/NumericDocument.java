package app.editor;

import javax.swing.text.PlainDocument;

/**
 * NumericDocument supports numeric tokens.
 */
class NumericDocument extends PlainDocument {
  
  private boolean signed = false;
  
  /**
   * Creates a numeric document.
   */
  public NumericDocument() {
    }
  
  /**
   * Returns the signed flag.
   */
  public boolean isSigned() { return(signed); }
  
  /**
   * Sets the signed flag of the numeric document.
   */
  public void setSigned(boolean b) { this.signed = b; }
  
  /** Same as {@link #setSigned}. */
  public void setAllowNegative(boolean b) { setSigned(b); }

  /*
   * Returns true if char is a digit, or a sign while the signed flag is set.
   */
  boolean isAcceptedChar(char ch) {
    // Character.isDigit also accepts non-ASCII Unicode digits.
    return(Character.isDigit(ch) || 
        (ch == '+' || ch == '-') && signed);
    }

  boolean isAccepted(char ch) { return isAcceptedChar(ch); }

  /* Returns true if char is a sign while the signed flag is set. */
  boolean isAllowedSign(char ch) { return (ch == '+' || ch == '-') && signed; }

  }  // end NumericDocument
