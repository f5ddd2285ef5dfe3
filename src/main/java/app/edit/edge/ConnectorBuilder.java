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

  public ConnectorBuilder(NodeRealizer r) {
    super(r);
  }

  public NodeRealizer copy(NodeRealizer r) {
    ConnectorBuilder c = new ConnectorBuilder(r);
    if (r instanceof ConnectorBuilder) c.image = ((ConnectorBuilder) r).image;
    return c;
  }

  public void setImage(URL url) {
    try {
      image = ImageIO.read(url);
    } catch (IOException e) {
      image = null;
    }
  }

  public Image getImage() { return image; }

  public void setLabel(String text) {
    setLabelText(text);
  }

  public void paintFill(Graphics2D g) {
    if (image == null) {
      super.paintFill(g);
    } else {
      g.drawImage(image, (int) getX(), (int) getY(), (int) getWidth(), (int) getHeight(), null);
    }
  }
}
