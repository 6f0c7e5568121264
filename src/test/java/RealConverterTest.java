/*
 * Tests the RealConverter applet by loading a temporary copy of the shipped HTML page, with chosen
 * parameters changed, through AppletViewer.open. Everything the applet prints to System.out is
 * captured in printed, and its paint output goes into the off-screen image painted. Helpers then
 * type into the controls, dispatch AWT events to them and read back the text fields or pixels. The
 * five controls are addressed by index: 0 and 2 are the input and result fields, 1 and 3 the unit
 * lists, and 4 the button.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import javax.imageio.ImageIO;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RealConverterTest {

  /**
   * Each test gets a fresh folder, which also becomes the applet's document base, so relative
   * picture names resolve there.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  /**
   * Never cleared, so it collects the output of every open call within a test.
   */
  private ByteArrayOutputStream printed = new ByteArrayOutputStream();
  /**
   * paint draws into this 300 by 150 image. The centring check in
   * refusesWrongParametersWithAMessage assumes this 300 width.
   */
  private BufferedImage painted = new BufferedImage(300, 150, BufferedImage.TYPE_INT_RGB);

  // Opens a copy of the shipped page with the given parameters changed (null drops one), catching what the
  // applet prints, and waits until its thread adds the five controls or prints waitFor.
  private RealConverter open(String waitFor, String... params) throws Exception {
    // The path is relative, so the tests must run from the project root.
    String page = new String(Files.readAllBytes(Paths.get("src/main/html/RealConverter.html")), "UTF-8");
    for (int i = 0; i < params.length; i += 2) {
      String param = "<param name=\"" + params[i] + "\" value=\"";
      // Replaces the whole param tag up to its closing quote and bracket, or removes it for null.
      // A name absent from the page leaves the page unchanged.
      page = page.replaceAll(param + "[^\"]*\">", params[i + 1] == null ? "" : param + params[i + 1] + "\">");
    }
    // The page is written beside any files a test puts in the folder, and AppletViewer uses the
    // page's folder as the base URL.
    File file = new File(folder.getRoot(), "RealConverter.html");
    Files.write(file.toPath(), page.getBytes("UTF-8"));
    PrintStream out = System.out;
    // Autoflush makes println output visible at once to the polling loop below.
    System.setOut(new PrintStream(printed, true));
    try {
      RealConverter applet = (RealConverter) AppletViewer.open(file.getPath());
      // Polls at most 200 times at 50 ms, about ten seconds. With a null waitFor it only waits for
      // the five controls, which a refused applet never adds.
      for (int i = 0; i < 200 && applet.getComponentCount() < 5 && (waitFor == null || !printed.toString().contains(waitFor)); i++) Thread.sleep(50);
      // Painting straight into the image gives pixels that do not depend on the screen.
      applet.paint(painted.getGraphics());
      return applet;
    }
    finally {
      // Restores the console even when opening throws.
      System.setOut(out);
    }
  }

  private void refused(String message, String... params) throws Exception {
    // A refusal must leave the applet with no controls; the message doubles as the assertion
    // label.
    assertEquals(message, 0, open(message, params).getComponentCount());
    assertTrue(message, printed.toString().contains(message));
  }

  private String field(RealConverter applet, int index) {
    return ((TextField) applet.getComponent(index)).getText();
  }

  private String shown(RealConverter applet) {
    return field(applet, 0) + " = " + field(applet, 2);
  }

  // Types the text into the input field and presses Enter, or clicks the button; returns what both fields show.
  private String enter(RealConverter applet, String text, int control) {
    ((TextField) applet.getComponent(0)).setText(text);
    // Control 0 stands for pressing Enter in the text field, control 4 for clicking the button.
    // dispatchEvent delivers synchronously, so the fields already show the result.
    applet.getComponent(control).dispatchEvent(new ActionEvent(applet.getComponent(control), ActionEvent.ACTION_PERFORMED, ""));
    return shown(applet);
  }

  private String pick(RealConverter applet, int list, int index) {
    Choice choice = (Choice) applet.getComponent(list);
    choice.select(index);
    // Choice.select fires no ItemEvent, so the event is sent by hand to trigger reconversion.
    choice.dispatchEvent(new ItemEvent(choice, ItemEvent.ITEM_STATE_CHANGED, choice.getSelectedItem(), ItemEvent.SELECTED));
    return shown(applet);
  }

  private int pixel(int x, int y) {
    // getRGB includes an opaque alpha byte, which the mask drops so colours compare as 0xRRGGBB.
    return painted.getRGB(x, y) & 0xffffff;
  }

  @Test public void opensThePage() throws Exception {
    RealConverter applet = open(null);
    assertTrue(printed.toString().contains("RealConverter Version 1.0"));
    assertEquals(0xc0c0c0, pixel(1, 1));
    Choice input = (Choice) applet.getComponent(1), output = (Choice) applet.getComponent(3);
    assertEquals("Type an amount Result Convert", field(applet, 0) + " " + field(applet, 2) + " " + ((Button) applet.getComponent(4)).getLabel());
    assertEquals("Metre Kilometre Inch Foot Mile", input.getItem(0) + " " + input.getItem(1) + " " + input.getItem(2) + " " + input.getItem(3) + " " + input.getItem(4));
    assertEquals(5, output.getItemCount());
    assertEquals("Kilometre Metre", input.getSelectedItem() + " " + output.getSelectedItem());
    assertEquals(false, ((TextField) applet.getComponent(2)).isEditable());
    assertEquals(new Rectangle(10, 107, 280, 20), applet.getComponent(4).getBounds());
  }

  @Test public void converts() throws Exception {
    RealConverter applet = open(null);
    // Kilometre to Metre multiplies by 1000. Only the leading number counts: text after it is
    // ignored, and text without a leading number converts as 0.
    assertEquals("2 km = 2,000 m", enter(applet, "2", 0));
    assertEquals("1,234.5678 km = 1,234,567.8 m", enter(applet, "1,234.5678 km 5", 4));
    assertEquals("0 km = 0 m", enter(applet, "km 5", 0));
  }

  @Test public void convertsAgainWhenAUnitChanges() throws Exception {
    RealConverter applet = open(null);
    enter(applet, "2", 0);
    // Switches the output to Foot (index 3) and keeps the amount 2.
    assertEquals("2 km = 6,561.68 ft", pick(applet, 3, 3));
    assertEquals("2 mi = 10,560 ft", pick(applet, 1, 4));
  }

  @Test public void amountStyles() throws Exception {
    String[][] styles = {
      {"eng-high", "1'234.5", "1'234.50 km = 2'469'000.00 m"},
      {"eng-low", "1,234.5", "1,234.50 km = 2,469,000.00 m"},
      {"eng-space", "1 234.5", "1 234.50 km = 2 469 000.00 m"},
      {"eng-none", "1234.5", "1234.50 km = 2469000.00 m"},
      {"eur-high", "1'234,5", "1'234,50 km = 2'469'000,00 m"},
      {"eur-low", "1.234,5", "1.234,50 km = 2.469.000,00 m"},
      {"eur-space", "1 234,5", "1 234,50 km = 2 469 000,00 m"},
      {"eur-none", "1234,5", "1234,50 km = 2469000,00 m"},
      {null, "1.234,5", "1.234,50 km = 2.469.000,00 m"}};
    Locale locale = Locale.getDefault();
    Locale.setDefault(Locale.GERMANY);
    try {
      for (String[] style : styles) {
        // A half written with the style's own decimal separator doubles the result, 1234.5 km to
        // 2,469,000 m instead of 1,234,500. This shows the value was parsed in that style.
        String half = style[0] == null || style[0].startsWith("eur") ? "0,5" : "0.5";
        RealConverter applet = open(null, "AmountStyle", style[0], "AlwaysShowDecimals", "yes", "Converter1Value", half, "Converter3Listing", "");
        // The null row drops AmountStyle and, under the German default locale, expects the eur-low
        // format.
        assertEquals(style[0], style[2], enter(applet, style[1], 0));
      }
    }
    finally {
      Locale.setDefault(locale);
    }
  }

  @Test public void keepsOutputDecimalsFrom0To9() throws Exception {
    // 12 decimals are cut to 9 and -1 raised to 0, so 0.0254 m shows as 0.
    assertEquals("1.000000000 in = 0.025400000 m", enter(open(null, "OutputDecimals", "12", "AlwaysShowDecimals", "true", "InputListItemIndex", "3"), "1", 0));
    assertEquals("1 in = 0 m", enter(open(null, "OutputDecimals", "-1", "InputListItemIndex", "3"), "1", 0));
  }

  @Test public void showsOverflow() throws Exception {
    RealConverter applet = open(null);
    // An amount above 9,000,000,000 is refused in both fields. 9,000,001 km gives 9,000,001,000 m,
    // just over the limit, while 9,000,000 km gives exactly 9,000,000,000, which is still shown.
    assertEquals("Too large = Too large", enter(applet, "9,000,000,001", 0));
    assertEquals("9,000,001 km = Too large", enter(applet, "9,000,001", 0));
    assertEquals("9,000,000 km = 9,000,000,000 m", enter(applet, "9,000,000", 0));
  }

  @Test public void refusesWrongParametersWithAMessage() throws Exception {
    // A red foreground makes the message text findable among the pixels.
    refused("OutputDecimals parameter is not a positive integer number", "OutputDecimals", "two", "ForegroundColor", "FF0000");
    int left = 300, right = 0;
    for (int x = 0; x < 300; x++)
      for (int y = 0; y < 150; y++)
        if (pixel(x, y) == 0xff0000) {
          left = Math.min(left, x);
          right = x;
        }
    // The midpoint of the red text must lie within 2 pixels of x = 150, so the message is centred.
    assertTrue(left + " to " + right, left < right && Math.abs(left + right - 300) <= 4);
    assertEquals(0xc0c0c0, pixel(1, 1));
  }

  @Test public void refusesWrongParameters() throws Exception {
    refused("BackgroundColor or ForegroundColor parameter is wrong", "BackgroundColor", "grey");
    // A missing ForegroundColor is refused just as a malformed one is.
    refused("BackgroundColor or ForegroundColor parameter is wrong", "ForegroundColor", null);
    refused("Need at least 2 in Listing parameters", "Converter2Listing", "");
    refused("Parameter Converter2Value is not a number or zero", "Converter2Value", "0");
    refused("Parameter Converter4Value is not a number or zero", "Converter4Value", "foot");
    refused("Error loading picture foo:bar", "BackgroundPicture", "foo:bar");
  }

  @Test public void selectsTheFirstItemsForAWrongIndex() throws Exception {
    // A non-numeric index resets both lists to the first item, Metre, even though the output index
    // is valid.
    assertEquals("2 m = 2 m", enter(open(null, "InputListItemIndex", "second", "OutputListItemIndex", "3"), "2", 0));
    assertTrue(printed.toString().contains("InputListItemIndex or OutputListItemIndex not a number"));
    // Out of range for five items, only the input falls back to Metre; the output keeps Inch, so 2
    // m gives 78.74 in.
    assertEquals("2 m = 78.74 in", enter(open(null, "InputListItemIndex", "6", "OutputListItemIndex", "3"), "2", 0));
  }

  @Test public void drawsTheBackgroundPicture() throws Exception {
    BufferedImage picture = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
    Graphics g = picture.getGraphics();
    g.setColor(Color.green);
    g.fillRect(0, 0, 4, 4);
    ImageIO.write(picture, "png", folder.newFile("picture.png"));
    open(null, "BackgroundPicture", "picture.png");
    // Green at (1, 1) means the picture was drawn over the background colour.
    assertEquals(0x00ff00, pixel(1, 1));
  }
}
