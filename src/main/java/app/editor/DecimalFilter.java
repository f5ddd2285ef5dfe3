/*
 * Filters text inserted into a numeric document so it stays a decimal number with an optional
 * exponent: digits always pass, a second decimal separator or a second 'e' is dropped, and a plus
 * or minus sign passes only right after the exponent when none follows it yet. An accepted first
 * character at offset zero skips these checks. The separator defaults to that of the default
 * locale.
 */
package app.editor;

import java.text.DecimalFormatSymbols;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

class DecimalFilter extends NumericDocument {
  private char decimalSeparator;
  private final StringBuffer buffer = new StringBuffer();

  public DecimalFilter() {
    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
    decimalSeparator = symbols.getDecimalSeparator();
  }

  public char getDecimalSeparator() {
    return decimalSeparator;
  }

  public void setDecimalSeparator(char decimalSeparator) {
    this.decimalSeparator = decimalSeparator;
  }

  public void insertString(int offset, String str, AttributeSet attrs)
         throws BadLocationException {
    if (str == null) {
      return;
    }

    char[] source = str.toCharArray();
    buffer.setLength(0);
    int start = 0;

    if (source.length > 0) {
      // Keep an accepted leading character at the start of the document
      if (offset == 0 && isAccepted(source[0])) {
        buffer.append(source[0]);
        // The main loop starts after it, so that character is not counted toward the separator or
        // exponent limits.
        start++;
      }

      int decimalSeparatorCount = 0;
      int exponentCount = 0;
      int indexOfExponent = -1;
      int indexOfSign = -1;

      // Counts separators and exponents already in the document, lowercased so 'E' counts too, and
      // notes whether a sign already follows the exponent.
      String str2 = super.getText(0, super.getLength());
      char[] destination = str2.toLowerCase().toCharArray();

      for (int i = 0; i < destination.length; i++) {
        if (decimalSeparator == destination[i]) {
          ++decimalSeparatorCount;
        }

        if ('e' == destination[i]) {
          ++exponentCount;
          indexOfExponent = i;

          if ((i + 1) < destination.length &&
                ('+' == destination[i + 1] || '-' == destination[i + 1])) {
            indexOfSign = i + 1;
          }
        }
      }

      for (int i = start; i < source.length; i++) {
        boolean isDecimalSeparator = (decimalSeparator == source[i]);
        boolean isExponent = ('e' == Character.toLowerCase(source[i]));

        if (isDecimalSeparator) {
          ++decimalSeparatorCount;
        }

        if (isExponent) {
          ++exponentCount;
          indexOfExponent = offset + i;
        }

        boolean isSign = ('+' == source[i] || '-' == source[i]);
        boolean isPrecedingExponent = (indexOfExponent == (offset + i - 1));
        // For example, with "1.5" in the document, inserting "2.3" at offset 3 starts the count at
        // 1, accepts '2', drops '.' as a second separator and accepts '3', giving "1.523".
        boolean accept = (Character.isDigit(source[i]) ||
                          (isDecimalSeparator && decimalSeparatorCount < 2) ||
                          (isExponent && exponentCount < 2) ||
                          (isSign && isPrecedingExponent && indexOfSign < 0));

        if (accept) {
          buffer.append(source[i]);
        }
      }
    }

    super.insertString(offset, buffer.toString(), attrs);
  }

}
