package core;

import app.convert.Converter;
import app.convert.Converters;

/** Turns text into values of a class, through the shared converter. */
public final class TypeRegistry {
    /**
     * Built once when the class is loaded, so every caller shares the converter that was the
     * default at that moment.
     */
    private static final TypeRegistry INSTANCE = new TypeRegistry(Converters.getDefault());

    private final Converter converter;

    private TypeRegistry(Converter converter) {
        this.converter = converter;
    }

    public static TypeRegistry getInstance() {
        return INSTANCE;
    }

    /** The value of the given class that text stands for. */
    public Object read(String text, Class type) {
        return converter.parseValue(text, type);
    }
}
