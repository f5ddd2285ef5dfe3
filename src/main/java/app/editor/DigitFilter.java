package app.editor;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

/**
 * Digit filter that allows inserting of digits only. A sign character is accepted
 * only as the first character inserted at offset zero.
 */
class DigitFilter extends NumericDocument {
	
	private final StringBuffer buffer = new StringBuffer();
	
	/** 
	 * Constructs digit filter allowing integer only.
	 */
	public DigitFilter() {
		super();
	}

	/**
	 * Inserts the digits of the string at specified character offset.
	 */
	@Override
	public void insertString(int offset, String string, AttributeSet a) throws BadLocationException {
		if (string == null) return;
		char[] chars = string.toCharArray();
		// The buffer is reused across calls, so it is cleared before each insert.
		buffer.setLength(0);
		int b = 0;
		if (chars.length > 0) {
			// A sign survives only when it is the first inserted character and the insert is at
			// offset zero; "-12" at offset 0 keeps "-12", while at offset 3 it keeps "12".
			if ((offset == 0) && isAllowedSign(chars[0])) {
				buffer.append(chars[0]); b = 1;
			}
			for (int i = b; i < chars.length; i++) {
				if (Character.isDigit(chars[i])) {
					buffer.append(chars[i]);
				}
			}
		}
		// Non-digit characters are dropped, not rejected, so "1a2" inserts "12" and an all-letter
		// string inserts an empty string.
		super.insertString(offset, buffer.toString(), a);
	}

}
