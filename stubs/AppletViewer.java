/*
 * AppletViewer: a stand-in for the applet host, a browser's Java plug-in or the JDK's appletviewer,
 * neither of which can be had here. It reads the <applet> tag of a page and the <param> tags inside it,
 * gives the applet its stub, size and parameters, calls init() and start() and shows it in a Frame.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer extends WindowAdapter implements AppletStub, AppletContext {

  private HashMap<String, String> parameters = new HashMap<String, String>();
  private URL base;

  public static void main(String[] args) throws Exception {
    open(args[0]);
  }

  public static Applet open(String page) throws Exception {
    File file = new File(page).getAbsoluteFile();
    String html = new String(Files.readAllBytes(file.toPath()), "UTF-8");
    Matcher m = Pattern.compile("(?is)<applet(.*?)>(.*?)</applet>").matcher(html);
    if (!m.find()) throw new Exception("No <applet> tag in " + page);
    AppletViewer viewer = new AppletViewer();
    viewer.base = file.getParentFile().toURI().toURL();
    Matcher p = Pattern.compile("(?is)<param\\s+name=\"(.*?)\"\\s+value=\"(.*?)\"").matcher(m.group(2));
    while (p.find()) viewer.parameters.put(p.group(1).toLowerCase(), p.group(2));

    String tag = m.group(1);
    Applet applet = (Applet) Class.forName(attribute(tag, "code").replaceAll("\\.class$", "")).getDeclaredConstructor().newInstance();
    Dimension size = new Dimension(Integer.parseInt(attribute(tag, "width")), Integer.parseInt(attribute(tag, "height")));
    applet.setStub(viewer);
    applet.setSize(size);
    applet.setPreferredSize(size);
    Frame frame = new Frame(applet.getClass().getName());
    frame.add(applet);
    frame.addWindowListener(viewer);
    applet.init();
    applet.start();
    frame.pack();
    frame.setVisible(true);
    return applet;
  }

  private static String attribute(String tag, String name) {
    Matcher m = Pattern.compile("(?i)\\b" + name + "\\s*=\\s*\"?([^\"\\s>]*)").matcher(tag);
    return m.find() ? m.group(1) : null;
  }

  public void windowClosing(WindowEvent e) {
    System.exit(0);
  }

  // AppletStub

  public String getParameter(String name) {
    return parameters.get(name.toLowerCase());
  }

  public URL getDocumentBase() {
    return base;
  }

  /**
   * Returns the page's folder even if the applet tag has a codebase attribute, which a real applet
   * host uses for the code base.
   */
  public URL getCodeBase() {
    return base;
  }

  public boolean isActive() {
    return true;
  }

  public AppletContext getAppletContext() {
    return this;
  }

  /**
   * Ignores the request, where a real host resizes the applet.
   */
  public void appletResize(int width, int height) {}

  // AppletContext

  public Image getImage(URL url) {
    return Toolkit.getDefaultToolkit().getImage(url);
  }

  public AudioClip getAudioClip(URL url) {
    // Always null here, where a real host returns the clip at the URL.
    return null;
  }

  public Applet getApplet(String name) {
    return null;
  }

  public Enumeration<Applet> getApplets() {
    return null;
  }

  public void showDocument(URL url) {}

  public void showDocument(URL url, String target) {}

  public void showStatus(String status) {}

  public void setStream(String key, InputStream stream) {}

  public InputStream getStream(String key) {
    return null;
  }

  public Iterator<String> getStreamKeys() {
    return null;
  }
}
