package graph.io;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A default implementation of the <code>FileFilter</code> interface to allow
 * for additional parameters, that is simple extension-based filtering.
 */
public class SuffixFileFilter extends FileFilter {
    private String suffix;
    private String description;
    private boolean acceptDirectories;


    /**
     * Constructor that specifies the file suffix and description.
     *
     * @param suffix      the file extension
     * @param description the description of the specified extension
     */
    public SuffixFileFilter(String suffix, String description) {
        this(suffix, description, true);
    }


    /**
     * Constructor that specifies the file suffix, description, and flag for
     * accepting directories.
     *
     * @param suffix      the file extension
     * @param description the description of the specified extension
     */
    public SuffixFileFilter(String suffix, String description, boolean acceptDirectories) {
        this.suffix = suffix;
        this.description = description;
        this.acceptDirectories = acceptDirectories;
    }


    @Override
    public boolean accept(File f) {
        // An empty suffix accepts every file.
        if ((acceptDirectories && f.isDirectory()) || suffix.length() == 0) {
            return true;
        }

        String name = f.getName();
        int dot = name.lastIndexOf('.');
        // A leading dot (hidden files) or trailing dot counts as no extension; "a.txt" gives
        // "txt", ".txt" gives none.
        if (dot > 0 && dot < name.length() - 1) {
            // Only the file extension is lowercased, so a suffix given with capitals never
            // matches.
            String ext = name.substring(dot + 1).toLowerCase();
            if (ext.equals(suffix)) {
                return true;
            }
        }

        return false;
    }


    /**
     * Returns the file extension for which this file filter is used.
     */
    public String getSuffix() {
        return suffix;
    }


    @Override
    public String getDescription() {
        return description;
    }


    @Override
    public boolean equals(Object o) {
        if (o instanceof SuffixFileFilter && o != null) {
            // Equality considers only the suffix, not the description or directory flag.
            return suffix.equals(((SuffixFileFilter) o).suffix);
        }
        return false;
    }


    @Override
    public String toString() {
        return "SuffixFileFilter: " + suffix;
    }
}
