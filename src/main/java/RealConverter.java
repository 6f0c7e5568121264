/*
 * An applet that converts an amount between units named in applet parameters. init reads the
 * colours and starts a lower-priority thread. run builds the number formats, optionally loads a
 * background picture, reads the ConverterNListing, Measure and Value entries into parallel arrays,
 * then lays out and wires the controls. errorString is shared by both threads: while it is
 * non-null, update paints it centred in place of the background, and run clears it only once every
 * parameter has been read. actionPerformed does the conversion when the button is pressed, Enter
 * is typed in the input field, or either choice changes.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class RealConverter extends Applet implements Runnable, ActionListener, ItemListener {
    
  private Image backgroundPicture = null;
  private Dimension dim;
  /**
   * Non-null means update draws this text instead of the background; it holds the loading tag or
   * an error message until run succeeds.
   */
  private String errorString = null;

  private Color backgroundColor = Color.white; // Default color
  private Color foregroundColor = Color.black; // Default color

  private Thread runner;
  private TextField inputField;
  private TextField outputField;
  private Choice inputChoice;
  private Choice outputChoice;
  private Button button;

  private java.text.DecimalFormat df;
  private java.text.DecimalFormat df2;

  /**
   * measure and value are parallel to the choice items. value[j] is the size of unit j relative to
   * a common base.
   */
  private String[] measure;
  private double[] value;

  public void init() {
System.out.println("\nRealConverter Version 1.0");
System.out.println("*************************\n");
System.out.println(" Freeware applet\n");
    dim = getSize();
    try {
      // Both colours are hex RGB strings and both are required, because a missing parameter makes
      // parseInt throw. A failure stops init before the worker thread starts.
      backgroundColor = new Color(Integer.parseInt(getParameter("BackgroundColor"), 16));
      setBackground(backgroundColor);
      foregroundColor = new Color(Integer.parseInt(getParameter("ForegroundColor"), 16));
    }
    catch(Exception e) {
      errorString = "BackgroundColor or ForegroundColor parameter is wrong";
      System.out.println(errorString + "\n" + e);
      repaint();
      return;
    }
    // Shows the TagLoading text while run works. An empty string still counts as non-null, so the
    // background stays blank.
    errorString = getParameter("TagLoading");
    if (errorString == null) errorString = "";

    runner = new Thread(this);
    runner.setPriority(Thread.currentThread().getPriority() - 1);
    runner.start();

    repaint();
  }

  public void run() {

    // A null layout lets the setBounds calls below position the components directly.
    setLayout(null);

    df = new java.text.DecimalFormat();
    df.setGroupingSize(3);
    String s = getParameter("AlwaysShowDecimals");
    try {
      boolean b = false;
      if (s != null && (s.equalsIgnoreCase("Yes") || s.equalsIgnoreCase("True"))) b = true;
      // OutputDecimals is required. It is clamped to 0..9, so 12 becomes 9. With
      // AlwaysShowDecimals set and 2 decimals, 3 is shown as 3.00.
      int i = Integer.parseInt(getParameter("OutputDecimals"));
      if (i > 9) i = 9;
      if (i < 0) i = 0;
      df.setMaximumFractionDigits(i);
      if (b) df.setMinimumFractionDigits(i);
      else df.setMinimumFractionDigits(0);
    }
    catch(Exception e) {
      errorString = "OutputDecimals parameter is not a positive integer number";
      System.out.println(errorString + "\n" + e);
      repaint();
      return;
    }

    java.text.DecimalFormatSymbols dfs = new java.text.DecimalFormatSymbols();
    s = getParameter("AmountStyle");
    if (s == null) s = "default";
    // Any unknown style, including the "default" fallback, keeps the locale's separators.
    if (s.equalsIgnoreCase("eng-high")) {
      dfs.setGroupingSeparator('\'');
      dfs.setDecimalSeparator('.');
    }
    if (s.equalsIgnoreCase("eng-low")) {
      dfs.setGroupingSeparator(',');
      dfs.setDecimalSeparator('.');
    }
    if (s.equalsIgnoreCase("eng-space")) {
      dfs.setGroupingSeparator(' ');
      dfs.setDecimalSeparator('.');
    }
    if (s.equalsIgnoreCase("eng-none")) {
      df.setGroupingUsed(false);
      dfs.setDecimalSeparator('.');
    }
    if (s.equalsIgnoreCase("eur-high")) {
      dfs.setGroupingSeparator('\'');
      dfs.setDecimalSeparator(',');
    }
    if (s.equalsIgnoreCase("eur-low")) {
      dfs.setGroupingSeparator('.');
      dfs.setDecimalSeparator(',');
    }
    if (s.equalsIgnoreCase("eur-space")) {
      dfs.setGroupingSeparator(' ');
      dfs.setDecimalSeparator(',');
    }
    if (s.equalsIgnoreCase("eur-none")) {
      df.setGroupingUsed(false);
      dfs.setDecimalSeparator(',');
    }
    df.setDecimalFormatSymbols(dfs);

    // df2 shares df's separators but allows up to 9 fraction digits. It parses the parameter
    // values and the user input, and echoes the input back.
    df2 = (java.text.DecimalFormat) df.clone();
    df2.setMaximumFractionDigits(9);

    s = getParameter("BackgroundPicture");
    if (s != null && !s.equalsIgnoreCase("none")) {
      MediaTracker t = new MediaTracker(this);
      try {
        backgroundPicture = getImage(new java.net.URL(getCodeBase(), s));
        t.addImage(backgroundPicture, 0);
        // Blocks this thread until the picture has loaded, so it is ready before errorString is
        // cleared.
        t.waitForID(0);
      }
      catch(Exception e) {
        errorString = "Error loading picture " + s;
        System.out.println(errorString + "\n" + e);
        repaint();
        return;
      }
    }

    s = getParameter("TagInputField");
    inputField = new TextField(s == null ? "" : s);
    inputChoice = new Choice();
    s = getParameter("TagOutputField");
    outputField = new TextField(s == null ? "" : s);
    outputChoice = new Choice();
    s = getParameter("TagButton");
    button = new Button(s == null ? "" : s);

    int i = 0;
    s = getParameter("Converter" + (i + 1) + "Listing");
    // Listings are read as Converter1Listing, Converter2Listing, and so on; the first missing or
    // empty one ends the list.
    while (s != null && !s.equals("")) {
      i++;
      inputChoice.addItem(s);
      outputChoice.addItem(s);
      s = getParameter("Converter" + (i + 1) + "Listing");
    }
    if (i < 2) {
      errorString = "Need at least 2 in Listing parameters";
      System.out.println(errorString);
      repaint();
      return;
    }

    try {
      // The index parameters are 1-based. An out-of-range index leaves the first item selected,
      // and a missing or non-numeric one is only logged.
      int j = Integer.parseInt(getParameter("InputListItemIndex")) - 1;
      if (j < i && j >= 0) inputChoice.select(j);
      j = Integer.parseInt(getParameter("OutputListItemIndex")) - 1;
      if (j < i && j >= 0) outputChoice.select(j);
    }
    catch(Exception e) {
      System.out.println("InputListItemIndex or OutputListItemIndex not a number");
    }

    measure = new String[i];
    value = new double[i];
    for (int j = 0; j < i; j++) {
      measure[j] = getParameter("Converter" + (j + 1) + "Measure");
      if (measure[j] == null) measure[j] = "";
      // The leading space separates the unit text from the number it is appended to.
      if (!measure[j].equals("")) measure[j] = " " + measure[j];
      try {
        // Values use the AmountStyle separators. Zero is rejected because value[out] is a divisor
        // in actionPerformed.
        value[j] = df2.parse(getParameter("Converter" + (j + 1) + "Value")).doubleValue();
        if (value[j] == 0) throw new Exception("zero can not be a value");
      }
      catch(Exception e) {
        errorString = "Parameter Converter" + (j + 1) + "Value is not a number or zero";
        System.out.println(errorString + "\n" + e);
        repaint();
        return;
      }
    }

    // The rows sit near one quarter, one half and three quarters of the height. For a height of
    // 120, the input row is at y=15, the output row at 50 and the button at 85.
    inputField.setBounds(10, dim.height / 4 - 15, dim.width / 2 - 15, 20);
    inputChoice.setBounds(dim.width / 2 + 5, dim.height / 4 - 15, dim.width / 2 - 15, 20);
    outputField.setBounds(10, dim.height / 2 - 10, dim.width / 2 - 15, 20);
    outputChoice.setBounds(dim.width / 2 + 5, dim.height / 2 - 10, dim.width / 2 - 15, 20);
    button.setBounds(10, dim.height * 3 / 4 - 5, dim.width - 20, 20);

    outputField.setEditable(false);
    inputField.setBackground(Color.white);
    inputField.setForeground(Color.black);
    inputChoice.setBackground(Color.white);
    inputChoice.setForeground(Color.black);
    outputField.setBackground(Color.white);
    outputField.setForeground(Color.black);
    outputChoice.setBackground(Color.white);
    outputChoice.setForeground(Color.black);
    button.setForeground(Color.black);

    inputField.addActionListener(this);
    inputChoice.addItemListener(this);
    outputChoice.addItemListener(this);
    button.addActionListener(this);

    // Pairs with the synchronized block in update, so errorString cannot turn null between its
    // check and drawString.
    synchronized(this) {
      errorString = null;
    }
    repaint();

    add(inputField);
    add(inputChoice);
    add(outputField);
    add(outputChoice);
    add(button);

    inputField.requestFocus();
  }

  public void paint(Graphics g) {
    // Painting is delegated to update, which fully redraws the background or the message.
    update(g);
  }

  public void update(Graphics g) {
    if (errorString != null) {
      // Erase background
      g.setColor(backgroundColor);
      g.fillRect(0, 0, dim.width, dim.height);
      // Display error
      g.setFont(new Font("Arial", Font.PLAIN, 16));
      g.setColor(foregroundColor);
      synchronized(this) {
        if (errorString != null)
          g.drawString(errorString, (dim.width - g.getFontMetrics().stringWidth(errorString)) / 2, dim.height / 2 + 4);
      }
    }
    else {
      // Display background picture or erase
      if (backgroundPicture != null)
        g.drawImage(backgroundPicture, 0, 0, dim.width, dim.height, this);
      else {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, dim.width, dim.height);
      }
    }
  }

  public void actionPerformed(ActionEvent e) {
    double input = getInput();
    // Amounts above 9e9 show the TagOverflow text. Otherwise the input is rewritten in canonical
    // form with its unit appended.
    if (input > 9000000000.0) inputField.setText(getParameter("TagOverflow"));
    else inputField.setText(df2.format(input) + measure[inputChoice.getSelectedIndex()]);
    // Converts through the base unit. With meters at value 1 and kilometres at 1000, converting 5
    // from kilometres to meters gives 5 / 1 * 1000 = 5000.
    double output = input / value[outputChoice.getSelectedIndex()] * value[inputChoice.getSelectedIndex()];
    if (output > 9000000000.0) outputField.setText(getParameter("TagOverflow"));
    else outputField.setText(df.format(output) + measure[outputChoice.getSelectedIndex()]);
    inputField.requestFocus();
    inputField.setCaretPosition(0);
  }

  public void itemStateChanged(ItemEvent e) {
    // actionPerformed never reads its event, so passing null is enough to recompute on any choice
    // change.
    actionPerformed(null);
  }

  private double getInput() {
    StringBuffer sb = new StringBuffer(10);
    String s = inputField.getText();
    int i = 0;
    // Keeps only the leading run of digits and separator characters. The unit text appended at 264
    // is dropped: "1,234.5 km" keeps "1,234.5 ". A leading minus sign is not accepted, so "-5"
    // yields 0.
    while (i < s.length() && ((s.charAt(i) >= '0' && s.charAt(i) <= '9') || s.charAt(i) == '\'' || s.charAt(i) == '.' || s.charAt(i) == ',' || s.charAt(i) == ' ')) {
      sb.append(s.charAt(i));
      i++;
    }
    s = sb.toString().trim();
    if (s.length() <= 0) return 0;
    // Empty or unparsable input counts as 0, so the output then shows zero.
    try {return df2.parse(s).doubleValue();}
    catch (Exception e) {return 0;}
  }
}
