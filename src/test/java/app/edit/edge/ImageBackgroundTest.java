/*
 * Paints an ImageBackground into offscreen images and samples pixels. The cases are a plain colour
 * fill, a 4-pixel tile repeated over the area, and an image fixed at a world offset. That image
 * must stay under the same world points across zooms and view points in both ACTUAL and TILE
 * modes. A last test writes a predefined and an interned PatternStroke to an object stream and
 * expects equal strokes back.
 */
package app.edit.edge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import org.junit.jupiter.api.Test;

class ImageBackgroundTest {
  @Test
  void fillsAndTilesTheImage() {
    Diagram view = new Diagram(new Graph());
    view.setSize(40, 40);
    view.getCanvasComponent().setSize(40, 40);
    // TYPE_INT_RGB starts black, so only columns 0–1 turn red and columns 2–3 stay black.
    BufferedImage tile = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
    Graphics2D tg = tile.createGraphics();
    tg.setColor(Color.red);
    tg.fillRect(0, 0, 2, 4);
    tg.dispose();
    ImageBackground bg = new ImageBackground(view);
    bg.setColor(Color.green);

    BufferedImage img = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setClip(0, 0, 40, 40);
    // No image is set yet, so the whole area takes the colour.
    bg.paint(g, 0, 0, 40, 40);
    assertEquals(Color.green.getRGB(), img.getRGB(21, 21));

    bg.setImage(tile);
    bg.setMode(ImageBackground.TILE);
    bg.paint(g, 0, 0, 40, 40);
    g.dispose();
    // red in the left half of every 4 pixel tile, black in the right half
    assertEquals(Color.red.getRGB(), img.getRGB(20, 21));
    assertEquals(Color.black.getRGB(), img.getRGB(22, 21));
    assertEquals(Color.red.getRGB(), img.getRGB(36, 37));
  }

  @Test
  void theImageLiesUnderTheSameWorldPointsAtEveryZoomAndViewPoint() {
    Diagram view = EditModesTest.view(new Graph());
    BufferedImage half = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);   // red, then blue
    Graphics2D hg = half.createGraphics();
    hg.setColor(Color.red);
    hg.fillRect(0, 0, 10, 20);
    hg.setColor(Color.blue);
    hg.fillRect(10, 0, 10, 20);
    hg.dispose();
    ImageBackground bg = new ImageBackground(view);
    bg.setImage(half);
    bg.setOffset(50, 60);   // the image covers world (50, 60) to (70, 80)
    view.setBackgroundLayer(bg);
    for (byte mode : new byte[] {ImageBackground.ACTUAL, ImageBackground.TILE}) {
      bg.setMode(mode);
      view.setZoom(1);
      view.setViewPoint(0, 0);
      BufferedImage img = EditorPartsTest.paint(view.getCanvasComponent());
      // At zoom 1 and view point (0, 0), screen pixels equal world points, so (55, 65) is in the
      // red left half and (65, 75) in the blue right half.
      assertEquals(Color.red.getRGB(), img.getRGB(55, 65));
      assertEquals(Color.blue.getRGB(), img.getRGB(65, 75));
      view.setZoom(2);
      view.setViewPoint(40, 50);
      img = EditorPartsTest.paint(view.getCanvasComponent());
      // Screen = (world − view point) × zoom: (55 − 40)·2 = 30 and (65 − 50)·2 = 30; (65 − 40)·2 =
      // 50 and (75 − 50)·2 = 50.
      assertEquals(Color.red.getRGB(), img.getRGB(30, 30));    // world (55, 65)
      assertEquals(Color.blue.getRGB(), img.getRGB(50, 50));   // world (65, 75)
    }
  }

  @Test
  void patternStrokeIsWrittenAndReadBack() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    PatternStroke dashed = PatternStroke.DASH_3;
    PatternStroke custom = PatternStroke.intern(2.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10f, new float[] {3f, 1f}, 0f);
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      PatternStroke.writeStroke(out, dashed);
      PatternStroke.writeStroke(out, custom);
    }
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
      // Strokes must be read back in the order they were written.
      assertEquals(dashed, PatternStroke.readStroke(in));
      assertEquals(custom, PatternStroke.readStroke(in));
    }
  }
}
