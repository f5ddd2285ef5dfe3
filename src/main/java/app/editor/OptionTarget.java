package app.editor;

/**
 * OptionTarget is an item with a value and the settings used for editing it.
 * 
 */
public interface OptionTarget extends ChangeSource {

	/** Property key for the auto-commit setting. */
	static final String AUTO_COMMIT = "ItemEditor.autoCommit";

	/** Property key for the auto-adopt setting. */
	static final String AUTO_ADOPT = "ItemEditor.autoAdopt";

	/**
	 * Property key for the select-text-on-focus setting.
	 */
	static final String SELECT_TEXT_ON_FOCUS_GAINED = "ItemEditor.selectTextOnFocusGained";

	/**
	 * Returns the item that supplies this target's constants.
	 */
	OptionItem getConstants();

	boolean isAutoCommit();

	void setAutoCommit(boolean autoCommit);

	boolean isAutoAdopt();

	void setAutoAdopt(boolean autoAdopt);

	Object getValue();

	/**
	 * Replaces the current value of the item.
	 */
	void setValue(final Object newVal);

	boolean isSelectTextOnFocusGained();

	void setSelectTextOnFocusGained(boolean flag);

	boolean isEditable();

	void setEditable(boolean flag);

	/** The option key the Binder matches this target by. */
	Key getKey();

	/** Whether changes of the option are taken over now. */
	boolean isApplicable();

	boolean isEnabled();

	void setEnabled(boolean enabled);

	void setValueUndefined(boolean undefined);
}
