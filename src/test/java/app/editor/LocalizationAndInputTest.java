/*
 * Checks label lookup from a resource bundle and from properties with English fallbacks, the input
 * filters that drop characters a number field must not hold, the reading of tag attributes, and
 * that an image collection ignores repeats.
 */
package app.editor;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.text.BadLocationException;

import org.junit.jupiter.api.Test;

class LocalizationAndInputTest {
  @Test
  void labelsFromBundleWithEnglishFallback() {
    LocalizedActions actions = new LocalizedActions();
    // The name loads the TestLabels bundle class in this package; a key the bundle lacks gives
    // null from getString.
    actions.addBundle("app.editor.TestLabels");
    assertEquals("Hello", actions.getString("greet"));
    assertNull(actions.getString("missing"));
    assertEquals("Take", actions.getButton("APPLY_ACTION").getText());
    // OK_ACTION is missing from the bundle, so the button falls back to the English text and keeps
    // the key as its action command.
    JButton ok = actions.getButton("OK_ACTION");
    assertEquals("Ok", ok.getText());
    assertEquals("OK_ACTION", ok.getActionCommand());

    Properties p = new Properties();
    p.setProperty("CANCEL_ACTION", "Stop");
    PropertyLabelProvider labels = new PropertyLabelProvider(p);
    assertEquals("Stop", labels.createButton("CANCEL_ACTION").getText());
    // RESET_ACTION is not in the properties, so its English default is used.
    assertEquals("Reset", labels.createButton("RESET_ACTION").getText());
  }

  @Test
  void filtersDropBadInput() throws BadLocationException {
    DigitFilter digits = new DigitFilter();
    // The minus sign and the letter are dropped unless negatives are allowed.
    digits.insertString(0, "-1a2", null);
    assertEquals("12", digits.getText(0, digits.getLength()));
    DigitFilter signed = new DigitFilter();
    signed.setAllowNegative(true);
    signed.insertString(0, "-1a2", null);
    assertEquals("-12", signed.getText(0, signed.getLength()));

    DecimalFilter decimal = new DecimalFilter();
    decimal.setDecimalSeparator('.');
    // The second separator and the trailing x are dropped, while the exponent keeps its sign,
    // giving 1.25e-3.
    decimal.insertString(0, "1.2.5e-3x", null);
    assertEquals("1.25e-3", decimal.getText(0, decimal.getLength()));

    NumericDocument plain = new NumericDocument();
    assertFalse(plain.isAcceptedChar('-'));
    plain.setSigned(true);
    assertTrue(plain.isAcceptedChar('-'));
  }

  @Test
  void tagsAreRead() {
    Properties attributes = TagParser.readTagProperties(
        new TagTokenizer("text <img src=\"a b.png\" alt=\"x\"> more"), "img");
    assertEquals("a b.png", attributes.getProperty("src"));
    assertEquals("x", attributes.getProperty("alt"));
    Properties found = new Properties();
    assertEquals("b", TagParser.readTagName(new TagTokenizer("<b k=\"v\">"), found));
    assertEquals("v", found.getProperty("k"));
    // An unquoted value does not stop the tag name from being read.
    assertEquals("b", TagParser.readTagName(new TagTokenizer("<b w=1>"), new Properties()));
  }

  @Test
  void imageCollectionDropsDuplicates() throws Exception {
    ImageCollection images = new ImageCollection(new ArrayList());
    URL url = new URL("file:/no/such/image.png");
    // The same URL twice and the same image twice leave two entries, one per source.
    images.addImageFromUrl(url);
    images.addImageFromUrl(url);
    BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
    images.addImage(image);
    images.addImage(image);
    assertEquals(2, images.getImages().size());
  }
}
