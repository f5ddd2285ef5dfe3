package app.editor;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A filter for selecting image based files.
 */
class ImageFileFilter extends FileFilter {
    /** <code>TIFF</code> is an acceptable <code>FileFilter</code> extension. */
    public static final String TIFF = "tiff";
    /** <code>TIF</code> is an acceptable <code>FileFilter</code> extension. */
    public static final String TIF = "tif";
    /** <code>GIF</code> is an acceptable <code>FileFilter</code> extension. */
    public static final String GIF = "gif";
    /** <code>JPEG</code> is an acceptable <code>FileFilter</code> extension. */
    public static final String JPEG = "jpeg";
    /** <code>JPG</code> is an acceptable <code>FileFilter</code> extension. */
    public static final String JPG = "jpg";
    /** <code>PNG</code> is an acceptable <code>FileFilter</code> extension. */
    public static final String PNG = "png";

    /**
     * Whether the given file is accepted by this filter.
     */
    public boolean accept(File file) {
        // Directories always pass so the chooser can still navigate into them.
        if (file.isDirectory()) {
            return true;
        }

        String extension = getExtension(file);

        if (extension != null) {
            // Matching ignores case, e.g. "scan.TIF" is accepted.
            boolean accept = extension.equalsIgnoreCase(TIFF)
                || extension.equalsIgnoreCase(TIF)
                || extension.equalsIgnoreCase(GIF)
                || extension.equalsIgnoreCase(JPEG)
                || extension.equalsIgnoreCase(JPG)
                || extension.equalsIgnoreCase(PNG);

            return accept;
        }

        // Files with no extension are rejected.
        return false;
    }

    /** The description of this filter. */
    public String getDescription() {
        return "Image files";
    }

    /**
     * Return the lower-cased extension portion of the file's name,
     * or null if it has none.
     *
     * @see FileFilter#accept
     */
    public static String getExtension(File f) {
        String ext = null;
        String fileName = f.getName();

        int i = fileName.lastIndexOf('.');

        // A dot at the start or end gives no extension: ".png" and "photo." both yield null, while
        // "photo.JPG" yields "jpg".
        if (i > 0 && i < fileName.length() - 1) {
            ext = fileName.substring(i + 1).toLowerCase();
        }

        return ext;
    }

}
