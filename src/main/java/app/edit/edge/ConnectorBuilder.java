package app.edit.edge;

import java.awt.Graphics2D;
import java.awt.Image;
import java.io.IOException;
import java.net.URL;
import javax.imageio.ImageIO;

/**
 * A node realizer drawn as an image (a connector node), made from the look of another
 * realizer. An image that cannot be read leaves the plain look.
 */
public class ConnectorBuilder extends NodeRealizer {
  private Image image;
  private URL url;

  public ConnectorBuilder() {
  }

  public ConnectorBuilder(NodeRealizer r) {
    super(r);
  }

  public NodeRealizer copy(NodeRealizer r) {
    ConnectorBuilder c = new ConnectorBuilder(r);
    if (r instanceof ConnectorBuilder) {
      // The copy shares the loaded image with r instead of reading the URL again.
      c.image = ((ConnectorBuilder) r).image;
      c.url = ((ConnectorBuilder) r).url;
    }
    return c;
  }

  public void setImage(URL url) {
    this.url = url;
    try {
      // ImageIO.read also returns null when no reader fits the data, so either failure leaves the
      // plain look in paintFill.
      image = ImageIO.read(url);
    } catch (IOException e) {
      image = null;
    }
  }

  public Image getImage() { return image; }

  // UpwardModule's short names: image URL, center, size, label
  public URL d() { return url; }
  public void C(URL url) { setImage(url); }
  public void D(double cx, double cy) { setCenter(cx, cy); }
  /** The size, about the center that D gave. */
  public void B(double w, double h) {
    // Keeps the centre while the size changes. For example, a centre of (50, 50) and a new size of
    // 20 x 10 put the corner at (40, 45).
    double cx = getCenterX(), cy = getCenterY();
    setSize(w, h);
    setCenter(cx, cy);
  }
  public void A(String text) { setLabel(text); }

  public void setLabel(String text) {
    setLabelText(text);
  }

  public void paintFill(Graphics2D g) {
    if (image == null) {
      super.paintFill(g);
    } else {
      // The image is scaled into the bounds, with each coordinate truncated to whole pixels.
      g.drawImage(image, (int) getX(), (int) getY(), (int) getWidth(), (int) getHeight(), null);
    }
  }
}
