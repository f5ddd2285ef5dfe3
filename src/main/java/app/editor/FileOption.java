package app.editor;

/**
 * An option whose value is a file.
 * @see StringOptionItem base class.
 */
public class FileOption extends StringOptionItem {
    public static final String FILE_CHOOSER_KEY = "FileOptionItem.fileChoose";
    public static final String PREFIX_PROTOCOL_KEY = "FileOptionItem.prefixFileProtocol";

    /**
     * Create a file option.
     */
    public FileOption(String name, String value) {

        super(name, value);
    }

    public String getLabel() {
        return "File";
    }
}
