package core;

/** The version of the library, as files written by it name it. */
public final class Version {
    private static final String VERSION = "1.0-SNAPSHOT";

    private Version() {
    }

    /** The version of the jar's manifest, else the version of the source tree. */
    public static String get() {
        // getPackage can be null, and the implementation version is null when the manifest lacks
        // it. In both cases the constant is used.
        String v = Version.class.getPackage() == null ? null : Version.class.getPackage().getImplementationVersion();
        return v != null ? v : VERSION;
    }
}
