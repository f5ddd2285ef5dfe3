package app.editor;

/**
 * An option whose value is represented as a password.
 *
 * @see StringOptionItem base class.
 */
public class PasswordOption extends StringOptionItem {

    /**
     * Create a password option.
     */
    public PasswordOption(String name, String value) {
        super(name, value);
    }

    /**
     * Fixed type label; the value itself is stored as an ordinary string.
     */
    public String getLabel() {
        return "Password";
    }
}
