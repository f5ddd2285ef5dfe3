package graph.io;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Serializes a graph as a jpeg format image.
 *
 */
public class JpegFormat extends ImageFormat {
    /**
     * Range 0 to 1; 1 keeps the most detail at the largest file size.
     */
    private float quality = 1.0f;


    /**
     * Creates a new format object for JPG images.
     */
    public JpegFormat() {
        super(true);
    }

    @Override
    public String getName() {
        return "JPG Format";
    }

    @Override
    public String getExtension() {
        return "jpg";
    }


    @Override
    protected BufferedImage createImage(int w, int h) {
        // An RGB image with no alpha channel, as JPEG stores no transparency.
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    }


    /**
     * Writes graph image to the specified output stream.
     */
    @Override
    protected void writeImage(BufferedImage im, OutputStream out) throws IOException {
        JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);
        JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(im);
        // The true flag makes the quality setting rebuild the default quantization tables.
        param.setQuality(quality, true);
        encoder.encode(im, param);
    }


    /**
     * Defines the image quality.
     * The default value is 1.
     */
    public void setQuality(float quality) {
        this.quality = quality;
    }

    /**
     * @see #setQuality(float)
     */
    public float getQuality() {
        return quality;
    }
}
