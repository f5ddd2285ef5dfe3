/*
 * Pairs an image with a URL, both fixed at construction; equality and hashing prefer the URL and
 * fall back to the image.
 */
package app.editor;

import java.awt.Image;
import java.net.URL;

public class IconPair {
    private Image icon;
    private URL url;

    public IconPair(Image icon, URL url) {
        this.icon = icon;
        this.url = url;
    }

    public Image getIcon() {
        return icon;
    }

    public URL getUrl() {
        return url;
    }

    public boolean isEmpty() {
        return (url == null) && (icon == null);
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;

        final IconPair iconPair = (IconPair)o;

        // When both sides have a URL only the URLs are compared; otherwise the images are
        // compared, two null images counting as equal.
        if ((url != null) && (iconPair.url != null))
            return url.equals(iconPair.url);
        else
            return !(icon != null ? !icon.equals(iconPair.icon) : iconPair.icon != null);
    }

    public int hashCode() {
        int result;
        // Hash of the URL if present, else of the image, else 0.
        result = (url != null ? url.hashCode() : (icon != null ? icon.hashCode() : 0));
        return result;
    }
}
