/*
 * Lets an option editor take its state, settings and listener handling from the option it edits,
 * so an implementation gets these members from getNode alone. getOption, getConstants and getKey
 * all come back to that node; the auto commit, auto adopt and select-on-focus settings are stored
 * as option properties; apply copies getValue into the option and reset runs refresh. Listener
 * registrations are forwarded to the option, so those listeners hear the option itself.
 */
package app.editor;

import java.beans.PropertyChangeListener;
import java.beans.VetoableChangeListener;

/**
 * The editor of one option. The defaults serve editors that work on the option directly: their
 * state, settings and listeners are those of the option.
 */
public interface ItemEditor extends EditableItem, OptionTarget {
  /** The edited option. */
  OptionItem getNode();

  default OptionItem getOption() {
    return getNode();
  }

  default OptionItem getConstants() {
    return getOption();
  }

  default Key getKey() {
    return getOption();
  }

  default boolean isValueUndefined() {
    return getOption().isValueUndefined();
  }

  default void setValueUndefined(boolean undefined) {
    getOption().setValueUndefined(undefined);
  }

  /** Whether this editor is registered with its option. */
  default boolean isActive() {
    // True only while the option's listener list contains this editor, so an editor that was never
    // added, or was removed again, reports false.
    return getOption().getOptionListeners().contains(this);
  }

  default boolean isApplicable() {
    // Applicable exactly when auto adopt is set, so with that property absent the answer is false.
    return isAutoAdopt();
  }

  default boolean isAutoCommit() {
    // Only a stored Boolean.TRUE counts; an unset property, null or any other object reads as
    // false, and the setters below always store a Boolean.
    return Boolean.TRUE.equals(getOption().getProperty(AUTO_COMMIT));
  }

  default void setAutoCommit(boolean autoCommit) {
    getOption().putProperty(AUTO_COMMIT, Boolean.valueOf(autoCommit));
  }

  default boolean isAutoAdopt() {
    return Boolean.TRUE.equals(getOption().getProperty(AUTO_ADOPT));
  }

  default void setAutoAdopt(boolean autoAdopt) {
    getOption().putProperty(AUTO_ADOPT, Boolean.valueOf(autoAdopt));
  }

  default boolean isSelectTextOnFocusGained() {
    return Boolean.TRUE.equals(getOption().getProperty(SELECT_TEXT_ON_FOCUS_GAINED));
  }

  default void setSelectTextOnFocusGained(boolean flag) {
    getOption().putProperty(SELECT_TEXT_ON_FOCUS_GAINED, Boolean.valueOf(flag));
  }

  /** Writes the editor's value to the option. */
  default void apply() {
    // Writes whatever getValue returns at the moment of the call, so the editor's value must be
    // current before apply runs.
    getOption().setValue(getValue());
  }

  default void reset() {
    refresh();
  }

  default void addPropertyChangeListener(PropertyChangeListener listener) {
    getOption().addPropertyChangeListener(listener);
  }

  default void removePropertyChangeListener(PropertyChangeListener listener) {
    getOption().removePropertyChangeListener(listener);
  }

  default void addNamedPropertyChangeListener(String property, PropertyChangeListener l) {
    getOption().addPropertyChangeListener(property, l);
  }

  default void removeNamedPropertyChangeListener(String property, PropertyChangeListener l) {
    getOption().removePropertyChangeListener(property, l);
  }

  default void addVetoableChangeListener(VetoableChangeListener listener) {
    getOption().addVetoableListener(listener);
  }

  default void removeVetoableChangeListener(VetoableChangeListener listener) {
    getOption().removeVetoableListener(listener);
  }

  default void addNamedVetoableChangeListener(String property, VetoableChangeListener l) {
    getOption().addNamedVetoableListener(property, l);
  }

  default void removeNamedVetoableChangeListener(String property, VetoableChangeListener l) {
    getOption().removeNamedVetoableListener(property, l);
  }

  /** Something that renders or edits for one editor at a time. */
  interface ItemHolder {
    void setItem(OptionTarget item);

    OptionTarget getItem();
  }
}
