package net.raltaren.system;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * The main window and static hub of the program. SystemLoader loads this class through its class
 * loader and calls main(String[]). The data directory (Orders/, PDF/, contact.data, the settings
 * and the log) is taken from the system property "system180.dataDir", by default
 * ~/System180.
 */
public class System180 extends JFrame {

  public static boolean isMac = System.getProperty("os.name", "").toLowerCase().contains("mac");
  public static Locale locale = Locale.getDefault();
  public static ResourceBundle messages;
  public static Properties settings = new Properties();
  public static File dataDir;
  public static PrintStream log = System.err;
  public static System180 frame;

  public System180() {
    super(messages.getString("frameConstructor"));
    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    setSize(1024, 768);
    setLocationRelativeTo(null);
  }

  public static void main(String[] args) {
    dataDir = new File(System.getProperty("system180.dataDir",
        System.getProperty("user.home") + File.separator + "System180"));
    new File(dataDir, "Orders").mkdirs();
    new File(dataDir, "PDF").mkdirs();
    loadProperties();
    messages = ResourceBundle.getBundle("UI", locale);
    SwingUtilities.invokeLater(() -> {
      frame = new System180();
      frame.setVisible(true);
    });
  }

  public static String getConfigFilePath() {
    return new File(dataDir, "settings.properties").getPath();
  }

  static void loadProperties() {
    File file = new File(getConfigFilePath());
    if (file.exists()) {
      try (InputStream in = new FileInputStream(file)) {
        settings.load(in);
      } catch (IOException e) {
        e.printStackTrace(log);
      }
    }
  }

  public static void storeProperties(Properties properties) {
    try (OutputStream out = new FileOutputStream(getConfigFilePath())) {
      properties.store(out, null);
    } catch (IOException e) {
      e.printStackTrace(log);
    }
  }

  /**
   * Number format of the application locale for the order-dialog number fields:
   * NumberFieldVerifier parses their input with it and writes it back in its form.
   */
  public static java.text.NumberFormat numberFormat = java.text.NumberFormat.getNumberInstance(locale);

  /**
   * Compares two dotted version strings ("10.5.4.0") numerically field by field, a missing field
   * counting as 0. True when version is the same as or later than reference: data written from
   * the reference version on has the newer layout.
   */
  public static boolean isNewerVersion(String version, String reference) {
    String[] v = version.split("\\.");
    String[] r = reference.split("\\.");
    for (int i = 0; i < Math.max(v.length, r.length); i++) {
      int a = i < v.length ? Integer.parseInt(v[i].trim()) : 0;
      int b = i < r.length ? Integer.parseInt(r[i].trim()) : 0;
      if (a != b) {
        return a > b;
      }
    }
    return true;
  }

  /** The About window; the About menu entry and the desktop About handler raise or show it. */
  public static javax.swing.JDialog aboutDialog;

  /** The printer job of the print command and the page format that the page setup dialog edits. */
  public java.awt.print.PrinterJob printerJob = java.awt.print.PrinterJob.getPrinterJob();
  public java.awt.print.PageFormat pageFormat = printerJob.defaultPage();

  /** The dealer login dialog; its listeners hide it once the password step is accepted. */
  public static javax.swing.JDialog loginDialog;

  /** The fields of the dealer profile that the last accepted login matched. */
  public static String[] dealerProfile;

  /**
   * The login check. The dealer profiles are DES-encrypted lines in the format LicenseFileWriter
   * writes ("#version", then one ';'-separated profile a line, the dealer code first), read from
   * the address target with the key of the setting "profileKey". The user is accepted when the
   * entry is the dealer code of one of the profiles; no file, no key or no match refuses.
   */
  public boolean validateUsername(String user, String target) {
    String key = settings.getProperty("profileKey");
    if (user == null || target == null || key == null) {
      return false;
    }
    String[] lines;
    try {
      lines = net.raltaren.worker.DesLineReader.readLines(new java.net.URL(target), key.getBytes("UTF-8"));
    } catch (IOException e) {
      e.printStackTrace(log);
      return false;
    }
    if (lines == null) {
      return false;
    }
    for (String line : lines) {
      if (line.startsWith("#")) {
        continue;
      }
      String[] fields = line.split(";", -1);
      if (fields[0].length() > 0 && fields[0].equals(user)) {
        dealerProfile = fields;
        return true;
      }
    }
    return false;
  }

  /** The log file in the data directory; the bug report mail attaches it. */
  public static String getLogFilePath() {
    return new File(dataDir, "system180.log").getPath();
  }

  /** Stores the settings and ends the program; called once a bug report has been sent. */
  public static void shutdown() {
    storeProperties(settings);
    System.exit(0);
  }
}
