/*
 * Stores an option value as a Boolean whose class type is primitive boolean; any value or text set
 * on it passes through OptionUtils.toBoolean first.
 */
package app.editor;

public class BooleanValue extends ObjectValue {

    public BooleanValue(String name, Boolean newValue) {
        super(name, newValue);
        setClassType(Boolean.TYPE);
    }

    public BooleanValue(String name, boolean newValue) {
        this(name, newValue ? Boolean.TRUE : Boolean.FALSE);
    }

    public String getLabel() {
        return "Bool";
    }

    public void setValue(Object newValue) {
        super.setValue(OptionUtils.toBoolean(newValue));
    }

    public String getText() {
        // Casts the stored value, so it must be a non-null Boolean here.
        return ((Boolean)value).booleanValue() ? "true" : "false";
    }

    public void setText(String value) {
        setValue(OptionUtils.toBoolean(value));
    }

}
