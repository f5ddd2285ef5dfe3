package app.editor;

/**
 * CommentOption is a non-editable option item that holds a comment.
 * 
 */
public class CommentOption extends StringOptionItem {
	/**
	 * Property that defines the font size to use for the comment text.
	 */
	public static final String FONT_SIZE_KEY = "CommentOptionItem.fontSize";

	// Rendering attributes
	int fontSize;

	public CommentOption(String key, int fontSize) {
		super("_COMMENT", key);
		this.fontSize = fontSize;
		// Zero or negative sizes are not stored as a property, so the renderer default is used.
		if (fontSize > 0) {
			putProperty(FONT_SIZE_KEY, new Integer(fontSize));
		}
	}

	@Override
	public String getLabel() {
		return "Comment";
	}

	@Override
	public void refresh() {
		/** Does nothing - comments have no use for this functionality */
	}

	@Override
	public void setValue(Object newVal) {
		/** Does nothing - comments can't be changed */
	}

	@Override
	public boolean isEditable() {
		return false;
	}
}
