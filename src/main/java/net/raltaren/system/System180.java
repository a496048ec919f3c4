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
public class System180 extends JFrame implements Marker, java.awt.event.ActionListener {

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
    // The offers are made for the salesman that the preferences show first, until they choose one.
    if (!agents.isEmpty()) currentAccount = (Customer2) agents.get(0);
    view = new AppearanceFactory();
    getContentPane().add(view, java.awt.BorderLayout.CENTER);
    getContentPane().add(statusLabel, java.awt.BorderLayout.SOUTH);
    addWindowListener(new RendererWindowListener(this));
    // Closing the window ends the program; the settings are stored first, as shutdown does.
    addWindowListener(new java.awt.event.WindowAdapter() {
      public void windowClosing(java.awt.event.WindowEvent e) {
        storeProperties(settings);
      }
    });
    initDocumentMenus();
  }

  public static void main(String[] args) {
    dataDir = new File(System.getProperty("system180.dataDir",
        System.getProperty("user.home") + File.separator + "System180"));
    new File(dataDir, "Orders").mkdirs();
    new File(dataDir, "PDF").mkdirs();
    loadProperties();
    database = settings.getProperty("database", "");
    startBugReport();
    messages = ResourceBundle.getBundle("UI", locale);
    SwingUtilities.invokeLater(System180::showSplash);
    SwingUtilities.invokeLater(() -> {
      frame = new System180();
      frame.addPrintAndExportItems();
      frame.setVisible(true);
      frame.startView();
      frame.addDisplayItems();
      frame.startLogin();
      frame.showStartDialog();
      SwingUtilities.invokeLater(() -> splashWindow.setVisible(false));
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
   * The two-letter material code of an appearance code, as used in article numbers, texture
   * names and the MATERIAL./FINISH. bundle keys: the inverse of keyCodeFor. The metal finishes
   * are 2561 "VA" and 2577 "V1", the foil of the F2 foot 301989888 "F2S" (its texture). A code
   * without material gives null.
   */
  public static String getProductCode(int appearanceCode) {
    switch (appearanceCode) {
      case 258: return "MW";
      case 514: return "MS";
      case 770: return "M1";
      case 1026: return "M2";
      case 1282: return "M3";
      case 5122: return "M4";
      case 5378: return "M5";
      case 5634: return "M6";
      case 5890: return "M7";
      case 6146: return "M8";
      case 6402: return "M9";
      case 6690: return "MA";
      case 4100: return "WN";
      case 4612: return "WE";
      case 264: return "L1";
      case 520: return "L2";
      case 776: return "L3";
      case 256: return "BL";
      case 3329: return "KS";
      case 8192: return "F1";
      case 2561: return "VA";
      case 2577: return "V1";
      case 301989888: return "F2S";
      default: return null;
    }
  }

  /**
   * The appearance code of a two-letter material or metal finish code (the settings values
   * slider.finish.select and slider.metalfinish.select, the HUD menu choices). "V1" is 2577;
   * any other code not in the table, "VA" among them, is the default 2561.
   */
  public static int keyCodeFor(String code) {
    if (code.equals("V1")) return 2577;
    return AppearanceFactory.getMaterialCode(code);
  }

  static java.util.Map<String, java.awt.Image> imageCache = new java.util.HashMap<>();

  /**
   * Loads the image /images/<name> from the class path, fully decoded, so its size is known at
   * once. With cache true the image is kept and later calls for the same name return it (the
   * slider buttons load their icons on every paint). A missing or unreadable image gives null.
   */
  public static java.awt.Image loadImage(String name, boolean cache) {
    java.awt.Image image = imageCache.get(name);
    if (image != null) {
      return image;
    }
    java.net.URL url = System180.class.getResource("/images/" + name);
    if (url == null) {
      return null;
    }
    try {
      image = javax.imageio.ImageIO.read(url);
    } catch (IOException e) {
      e.printStackTrace(log);
      return null;
    }
    if (cache && image != null) {
      imageCache.put(name, image);
    }
    return image;
  }

  /**
   * Version of the document being read (MODELVERSION of the .sy8 file); restoreState of the parts
   * and options picks the data layout by it. A new document has version 10.0.4.
   */
  public static String currentVersion = "10.0.4";

  /**
   * True if the dotted version is the same as or later than the reference, compared number by
   * number; missing numbers count as 0 ("10.5" equals "10.5.0.0").
   */
  public static boolean isNewerVersion(String version, String reference) {
    String[] v = version.split("\\.");
    String[] r = reference.split("\\.");
    for (int i = 0; i < Math.max(v.length, r.length); i++) {
      int a = i < v.length ? Integer.parseInt(v[i].trim()) : 0;
      int b = i < r.length ? Integer.parseInt(r[i].trim()) : 0;
      if (a != b) return a > b;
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
   * The address of the dealer profiles on the licence server, given to the login panel as its
   * login target. The licence server is not part of this program: every request for the profiles
   * goes to the stand-in licenceServer, which refuses it.
   */
  public static final String profileAddress = "licence:/profiles";

  /** The stand-in of the licence server: it refuses every request, so no login passes. */
  static final java.net.URLStreamHandler licenceServer = new java.net.URLStreamHandler() {
    protected java.net.URLConnection openConnection(java.net.URL url) {
      return new java.net.URLConnection(url) {
        public void connect() throws IOException {
          throw new IOException("the licence server refuses " + url);
        }

        public InputStream getInputStream() throws IOException {
          connect();
          return null;
        }
      };
    }
  };

  /**
   * The DES key of the dealer profiles. The real key is not in this repository; a key drawn at
   * random at each start stands for it, so no profile file decrypts with it.
   */
  static final byte[] profileKey = new byte[8];

  static {
    new java.security.SecureRandom().nextBytes(profileKey);
  }

  /**
   * The login check. The dealer profiles are DES-encrypted lines in the format LicenseFileWriter
   * writes ("#version", then one ';'-separated profile a line, the dealer code first), read with
   * DesLineReader from the licence server at the address target. The user is accepted when the
   * entry is the dealer code of one of the profiles, and gets what that profile grants; an empty
   * entry, no target, no answer of the server or no match refuses.
   */
  public boolean validateUsername(String user, String target) {
    if (user == null || user.length() == 0 || target == null) {
      return false;
    }
    String[] lines;
    try {
      lines = net.raltaren.worker.DesLineReader.readLines(new java.net.URL(null, target, licenceServer), profileKey);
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
      if (fields.length >= 38 && fields[0].equals(user)) {
        dealerProfile = fields;
        grantProfile(fields);
        return true;
      }
    }
    return false;
  }

  /**
   * What a login grants, from the flags of the dealer profile (fields 32 to 37, "1" is on; the
   * order is inferred): 32 the registered (expert) version, 34 the 30 mm size steps (0x100), 35 the
   * K series (0x100000), 36 the 1 mm size steps (0x1000), 37 the extra K4 height (0x200000).
   */
  static void grantProfile(String[] fields) {
    expertMode = "1".equals(fields[32]);
    int[] bits = {0, 0, 0x100, 0x100000, 0x1000, 0x200000};
    int mode = 0;
    for (int i = 2; i < bits.length; i++) {
      if ("1".equals(fields[32 + i])) {
        mode |= bits[i];
      }
    }
    userMode = mode;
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

  /** Every model edit is posted here; the undo manager listens to it. */
  public static javax.swing.undo.UndoableEditSupport undoSupport =
      new javax.swing.undo.UndoableEditSupport();

  /**
   * The texts of the 3D editor (TOOLTIP.*, SLIDER.*) and of the program: looks a key up in the
   * bundles UI, then UI8, then AT of the application locale.
   */
  public static ResourceBundle fallbackMessages = new ResourceBundle() {
    private final String[] names = {"UI", "UI8", "AT"};

    @Override
    protected Object handleGetObject(String key) {
      for (String name : names) {
        ResourceBundle bundle;
        try {
          bundle = ResourceBundle.getBundle(name, locale);
        } catch (java.util.MissingResourceException e) {
          continue;
        }
        if (bundle.containsKey(key)) return bundle.getObject(key);
      }
      return null;
    }

    @Override
    public java.util.Enumeration<String> getKeys() {
      java.util.Set<String> keys = new java.util.TreeSet<>();
      for (String name : names) {
        try {
          keys.addAll(ResourceBundle.getBundle(name, locale).keySet());
        } catch (java.util.MissingResourceException e) {
          // that bundle is not shipped
        }
      }
      return java.util.Collections.enumeration(keys);
    }
  };

  /** Short article numbers of article/option codes, from the price list. */
  public static java.util.Map<String, String> partNumbers = new java.util.HashMap<>();

  /**
   * The short article number of an option code for the parts list; a code without an entry in
   * the price list is its own number.
   */
  public static String getPartNumber(String code, boolean flag) {
    String number = partNumbers.get(code);
    return number != null ? number : code;
  }

  /**
   * The second version string of the document (the version it was created with, MODELCREATED);
   * a new document has "10.0.4".
   */
  public static String displayVersion = "10.0.4";

  /** The full (registered) version: set by the login, false until then. */
  static boolean expertMode = false;

  /**
   * True in the full (registered) version: the expert commands, free placement, the enabled flag
   * of D_.
   */
  public static boolean isExpertMode() {
    return expertMode;
  }

  /**
   * The price list: article key (plate keys "PL____________" + material [+ "V"], part key
   * prefixes, option ids) or numeric article id -> net unit price. An article that is not in the
   * list has price 0.
   */
  public static java.util.Map<String, Float> prices = new java.util.HashMap<>();
  /** The second figure of an article (weight per square metre of a plate key). */
  public static java.util.Map<String, Integer> weights = new java.util.HashMap<>();

  /** The net unit price of an article key, 0 when it is not in the price list. */
  public static float getPrice(String code) {
    Float price = prices.get(code);
    return price == null ? 0f : price.floatValue();
  }

  /** The net unit price of a numeric article id, 0 when it is not in the price list. */
  public static float fetchPriceById(int id) {
    return getPrice(String.valueOf(id));
  }

  /** The second figure (weight) of an article key, 0 when it is not in the list. */
  public static int getWeight(String code) {
    Integer weight = weights.get(code);
    return weight == null ? 0 : weight.intValue();
  }

  /** The 3D editor panel of the main window. */
  public static AppearanceFactory view;

  /**
   * Switches the cursor and tool mode of the 3D view: 2 while panning (right drag with Meta), 3
   * while zooming (middle drag with Alt), 10 on release (back to the tool mode).
   */
  public static void setCursorType(int type) {
    if (view != null) {
      view.setCursorType(type);
    }
  }

  /**
   * The flag word of the licensed product line, set by the login: 0x100000 the K series, 0x100
   * and 0x1000 the 30 mm and 1 mm size steps, 0x200000 the extra K4 height. Until then 0x10, the
   * catalogue sizes that the size menus offer without steps and that the size rules of the modules
   * test for (with no size bit they refuse every size, and EE and EL are never added).
   */
  static int userMode = 0x10;

  /** The flag word of the licensed product line (see userMode). */
  public static int getUserMode() {
    return userMode;
  }

  /** Cursors of the 3D view tool modes: 1 rotate, 2 pan, 3 zoom, 20 sampler, 11 group. */
  public static java.awt.Cursor orbitCursor =
      java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.CROSSHAIR_CURSOR);
  public static java.awt.Cursor moveCursor =
      java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.MOVE_CURSOR);
  public static java.awt.Cursor zoomCursor =
      java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.N_RESIZE_CURSOR);
  public static java.awt.Cursor samplerCursor =
      java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR);
  public static java.awt.Cursor groupCursor =
      java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR);

  /** The status line of the main window. */
  public javax.swing.JLabel statusLabel = new javax.swing.JLabel(" ");

  /** Article and type names (TYPE.*, MATERIAL.*, MODULE.*): looked up like fallbackMessages. */
  public static ResourceBundle labels = fallbackMessages;

  /** HiDPI content scale of the screen that shows the component, 1 when it shows none. */
  public static float getScaleFactor(java.awt.Component c) {
    java.awt.GraphicsConfiguration gc = c.getGraphicsConfiguration();
    if (gc == null) {
      return 1f;
    }
    return (float) gc.getDefaultTransform().getScaleX();
  }

  /** Run after a model is (re)built: centres the 3D view on the model and fits it in. */
  public static javax.swing.Action defaultViewAction = new javax.swing.AbstractAction() {
    public void actionPerformed(java.awt.event.ActionEvent e) {
      AppearanceFactory.centerView();
      AppearanceFactory.fitView();
    }
  };

  /**
   * Run after a model is built in mode 1: turns the 3D view to look down on the model (pitch -90
   * degrees, yaw 0) and fits it in.
   */
  public static javax.swing.Action topViewAction = new javax.swing.AbstractAction() {
    public void actionPerformed(java.awt.event.ActionEvent e) {
      AppearanceFactory.rotateView(0.0, -90.0, false);
    }
  };

  /** True while the presentation display (D0, D1) is shown. */
  static boolean presentationMode = false;

  /** The display mode D0 or D1 enters the presentation, any other display leaves it. */
  public static void setPresentationMode(boolean on) {
    presentationMode = on;
  }

  /** The parts whose prices are frozen while the freeze (extend) mode of the view is on. */
  public static java.util.List frozenParts = new java.util.ArrayList();

  /** True while the freeze (extend) mode of the view is on. */
  static boolean freezeState = false;

  public static void setFreezeState(boolean frozen) {
    freezeState = frozen;
  }

  /** Puts every part of the current model into the list, as frozen at its current price. */
  public void requestPriceList(java.util.List parts) {
    parts.addAll(AppearanceFactory.collectChildren());
  }

  public void addPart(Object part, java.util.List parts) {
    if (!parts.contains(part)) {
      parts.add(part);
    }
  }

  public void removePart(Object part, java.util.List parts) {
    parts.remove(part);
  }

  /** The document has changes that are not saved. */
  boolean modified = false;

  public void setModified(boolean modified) {
    this.modified = modified;
  }

  /**
   * Sums the net prices (by part key) and weights of the parts of the model and shows them, with
   * the VAT, in the receipt of the 3D view. With a chosen account (currentAccount) the net price
   * takes its currency factor and surcharge and the VAT its VAT factor, as the order does.
   */
  public void recalculateTotals() {
    float total = getDesignPrice();
    float weight = getDesignWeight();
    double vat = vatFactor;
    if (currentAccount != null) {
      total *= currentAccount.getEurFactor() * currentAccount.getSurcharge();
      vat = currentAccount.getVatFactor();
    }
    float vatPercent = (float) ((vat - 1.0) * 100.0);
    java.text.NumberFormat money = java.text.NumberFormat.getNumberInstance(locale);
    money.setMinimumFractionDigits(2);
    money.setMaximumFractionDigits(2);
    AppearanceFactory.updateTotals(money.format(weight), money.format(total),
        money.format(total * vatPercent / 100f), money.format(vatPercent));
  }

  /** The VAT multiplier: gross = net * vatFactor (19 % German VAT). */
  public static double vatFactor = 1.19;

  /** The description of a picked node shown in the 3D view: name and options of a part. */
  public static String getInfoText(org.jogamp.java3d.Node node) {
    if (node instanceof Component2) {
      return ((Component2) node).getLocalizedSummary(locale, true);
    }
    return null;
  }

  /** The short localized name of a part, as put for "xxx" into TOOLTIP._REM. */
  public static String getShortName(org.jogamp.java3d.Node node) {
    if (node instanceof Component2) {
      return ((Component2) node).getLocalizedName(locale);
    }
    return "";
  }

  /** The mail sender of the order mails (OrderSubmitTask). */
  public MailSender mailer = new MailSender(locale);

  /** The e-mail status dialog of the order being sent; its Send button is a SendEmailAction. */
  public BugReportDialog sendDialog;

  /**
   * Progress display of the send dialog: true (the Mac style) hides the bar until sending starts
   * and again when it ends; false shows it still, and indeterminate while sending.
   */
  public static boolean fastMode = isMac;

  /**
   * The logged-in back-office customer, from the dealer profile when the order dialog opens; its
   * database id is the account of the orders saved by saveOrder.
   */
  public static Customer2 customer = new Customer2();

  /**
   * The JDBC address of the back-office order database (the setting "database", e.g.
   * jdbc:mariadb://localhost:3306/system180); user and password are the settings
   * "databaseUser" and "databasePassword". The tables are in /sql/backoffice.sql.
   */
  public static String database = "";

  /**
   * Stores an order of type 0 (the order to the manufacturer) in the back-office database and
   * returns its id, which names the uploaded files; 0 when it could not be stored.
   */
  public int saveOrder(Order order, Customer2 customer, String database, int accountId,
      Properties settings) {
    String sql = "INSERT INTO orders (account_id, username, email, order_number, order_code,"
        + " order_type, order_date, quantity, object_name, net_value, weight, size, comment,"
        + " language, contact, flags, salesman) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    try (java.sql.Connection connection = java.sql.DriverManager.getConnection(database,
            settings.getProperty("databaseUser", ""), settings.getProperty("databasePassword", ""));
        java.sql.PreparedStatement statement =
            connection.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS)) {
      statement.setInt(1, accountId);
      statement.setString(2, customer.getUsername());
      statement.setString(3, customer.getEmail());
      statement.setString(4, order.getNumber());
      statement.setString(5, order.getMagicNumber());
      statement.setInt(6, order.getType());
      statement.setTimestamp(7, new java.sql.Timestamp(
          (order.getDate() != null ? order.getDate() : new java.util.Date()).getTime()));
      statement.setInt(8, order.getAmount());
      statement.setString(9, order.getObjectName());
      statement.setFloat(10, order.getNetValue());
      statement.setInt(11, order.getWeight());
      statement.setString(12, order.getSize());
      statement.setString(13, order.getComment());
      statement.setString(14, order.getLanguageCode());
      statement.setString(15, order.getContact());
      statement.setInt(16, order.getFlags());
      statement.setString(17, currentSalesperson != null ? currentSalesperson.getFullName() : null);
      statement.executeUpdate();
      try (java.sql.ResultSet keys = statement.getGeneratedKeys()) {
        if (keys.next()) {
          return keys.getInt(1);
        }
      }
    } catch (java.sql.SQLException e) {
      e.printStackTrace(log);
    }
    return 0;
  }

  /**
   * Uploads the streams to the back-office FTP server (the setting "ftpServer", host[:port],
   * with "ftpUsername" and "ftpPassword"), each to the remote path at the same position. The
   * streams are closed; a refused login or file fails with an IOException.
   */
  public static void transferToServer(InputStream[] data, String[] remotePaths) throws IOException {
    String server = settings.getProperty("ftpServer", "");
    int port = org.apache.commons.net.ftp.FTP.DEFAULT_PORT;
    int colon = server.lastIndexOf(':');
    if (colon >= 0) {
      port = Integer.parseInt(server.substring(colon + 1));
      server = server.substring(0, colon);
    }
    org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();
    ftp.connect(server, port);
    try {
      if (!ftp.login(settings.getProperty("ftpUsername", ""), settings.getProperty("ftpPassword", ""))) {
        throw new IOException("login refused: " + ftp.getReplyString().trim());
      }
      ftp.enterLocalPassiveMode();
      ftp.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
      for (int i = 0; i < data.length; i++) {
        try (InputStream in = data[i]) {
          if (!ftp.storeFile(remotePaths[i], in)) {
            throw new IOException(remotePaths[i] + ": " + ftp.getReplyString().trim());
          }
        }
      }
      ftp.logout();
    } finally {
      for (InputStream in : data) {
        if (in != null) {
          try {
            in.close();
          } catch (IOException e) {
            e.printStackTrace(log);
          }
        }
      }
      ftp.disconnect();
    }
  }

  /** The text form of the stored SMTP password: Base64 of its UTF-8 bytes. */
  public static String encodeText(String text) {
    return java.util.Base64.getEncoder().encodeToString(
        text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
  }

  /** The inverse of encodeText. */
  public static String decodePassword(String text) {
    return new String(java.util.Base64.getDecoder().decode(text),
        java.nio.charset.StandardCharsets.UTF_8);
  }

  /**
   * The AES key of the stored SMTP password: made at random once and kept in the data directory,
   * beside the settings but not in them (the bug report mails the settings file).
   */
  static javax.crypto.spec.SecretKeySpec passwordKey() throws java.security.GeneralSecurityException {
    File file = new File(dataDir, "password.key");
    try {
      if (!file.exists()) {
        byte[] key = new byte[16];
        new java.security.SecureRandom().nextBytes(key);
        java.nio.file.Files.write(file.toPath(), key);
      }
      return new javax.crypto.spec.SecretKeySpec(java.nio.file.Files.readAllBytes(file.toPath()), "AES");
    } catch (IOException e) {
      throw new java.security.GeneralSecurityException(e);
    }
  }

  /**
   * Encrypts the SMTP password of the preferences for storing, under a random 12-byte IV that
   * leads the result; the bytes come back as the characters 0-255 (encodeText makes them text).
   * The empty password stays empty.
   */
  public static String scramblePassword(System180 owner, String plain) {
    if (plain.length() == 0) {
      return "";
    }
    try {
      byte[] iv = new byte[12];
      new java.security.SecureRandom().nextBytes(iv);
      javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, passwordKey(), new javax.crypto.spec.GCMParameterSpec(128, iv));
      return new String(iv, java.nio.charset.StandardCharsets.ISO_8859_1) + new String(
          cipher.doFinal(plain.getBytes(java.nio.charset.StandardCharsets.UTF_8)),
          java.nio.charset.StandardCharsets.ISO_8859_1);
    } catch (java.security.GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The inverse of scramblePassword; a stored value that does not decrypt gives "". */
  public String decryptPassword(String scrambled) {
    if (scrambled.length() == 0) {
      return "";
    }
    try {
      byte[] bytes = scrambled.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
      javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(javax.crypto.Cipher.DECRYPT_MODE, passwordKey(),
          new javax.crypto.spec.GCMParameterSpec(128, bytes, 0, 12));
      return new String(cipher.doFinal(bytes, 12, bytes.length - 12),
          java.nio.charset.StandardCharsets.UTF_8);
    } catch (java.security.GeneralSecurityException e) {
      e.printStackTrace(log);
      return "";
    }
  }

  /**
   * Start-up step of the bug report: the log and standard error (where BugReportHandler prints
   * the trace) go to the log file, the settings file is written if there is none yet (the report
   * attaches both), and an uncaught exception opens the bug report (BugReportHandler).
   */
  static void startBugReport() {
    try {
      log = new PrintStream(new FileOutputStream(getLogFilePath(), true), true, "UTF-8");
    } catch (IOException e) {
      e.printStackTrace(log);
    }
    System.setErr(log);
    if (!new File(getConfigFilePath()).exists()) {
      storeProperties(settings);
    }
    Thread.setDefaultUncaughtExceptionHandler(new BugReportHandler());
  }

  // ----- Price list, contacts, salesmen, the order dialog, the order PDF and the orders list -----

  /**
   * The label of the price list (its first line, "#" and the name and date), printed on the order
   * PDF. Loading the class reads the price list /pricelist.csv from the class path: one article a
   * line, "key;net price;weight[;article number]" (weight in grams per piece or per square metre
   * of a plate key); lines starting with "#" are comments.
   */
  static String priceListLabel = loadPriceList("/pricelist.csv");

  static String loadPriceList(String name) {
    String label = "";
    InputStream in = System180.class.getResourceAsStream(name);
    if (in == null) {
      return label;
    }
    try (java.io.BufferedReader reader = new java.io.BufferedReader(
        new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        line = line.trim();
        if (line.startsWith("#")) {
          if (label.length() == 0) label = line.substring(1).trim();
          continue;
        }
        String[] fields = line.split(";");
        if (fields.length < 2 || fields[0].length() == 0) continue;
        prices.put(fields[0], Float.valueOf(fields[1].trim()));
        if (fields.length > 2 && fields[2].trim().length() > 0) {
          weights.put(fields[0], Integer.valueOf(fields[2].trim()));
        }
        if (fields.length > 3 && fields[3].trim().length() > 0) {
          partNumbers.put(fields[0], fields[3].trim());
        }
      }
    } catch (IOException | NumberFormatException e) {
      e.printStackTrace(log);
    }
    return label;
  }

  /** Name and date of the price list, printed after "order.price_de.label" in the PDF. */
  public String getPriceListLabel(boolean flag) {
    return priceListLabel;
  }

  /** Currency format of the order PDF: the prices of the price list are in euro. */
  public static java.text.NumberFormat getCurrencyFormat() {
    return java.text.NumberFormat.getCurrencyInstance(Locale.GERMANY);
  }

  /** Formats weights in kg on the order PDF. */
  public java.text.NumberFormat weightFormat = new java.text.DecimalFormat("#,##0.0");

  /**
   * The parts list of the design: one entry per part key, with its count and net unit price; parts
   * without a key (knots) are no articles.
   */
  public PartList itemSource = new PartList();

  public static class PartList {
    public java.util.ArrayList getItems() {
      java.util.Map<String, SortableEntry> entries = new java.util.LinkedHashMap<>();
      for (Object o : AppearanceFactory.collectChildren()) {
        if (o instanceof Component2) {
          Component2 part = (Component2) o;
          String key = part.getPrefix();
          if (key.length() == 0) {
            continue;
          }
          SortableEntry entry = entries.get(key);
          if (entry == null) {
            entries.put(key, new SortableEntry(part, 0, 1, getPrice(key), false, ""));
          } else {
            entry.quantity++;
          }
        }
      }
      return new java.util.ArrayList(entries.values());
    }
  }

  /** The parts list window: the text lines of the design's StorageSummary. */
  public static javax.swing.JDialog partsListDialog;

  public void showPartsList() {
    StorageSummary summary = new StorageSummary();
    summary.setDimensions((int) AppearanceFactory.getTotalWidth(), (int) AppearanceFactory.getTotalHeight(),
        (int) AppearanceFactory.getTotalDepth());
    summary.setParts(AppearanceFactory.getComponentList());
    StringBuilder text = new StringBuilder();
    for (Object line : summary.buildSummary()) {
      text.append(line).append('\n');
    }
    if (partsListDialog == null) {
      partsListDialog = new javax.swing.JDialog(this, messages.getString("partsListDialog.title"));
      partsListDialog.getContentPane().add(new javax.swing.JScrollPane(new javax.swing.JTextArea(20, 60)));
      partsListDialog.pack();
      partsListDialog.setLocationRelativeTo(this);
    }
    javax.swing.JTextArea area = (javax.swing.JTextArea)
        ((javax.swing.JScrollPane) partsListDialog.getContentPane().getComponent(0)).getViewport().getView();
    area.setText(text.toString());
    fillPartsTable();
    partsListDialog.setVisible(true);
  }

  /** Sum of the net prices of the parts of the design. */
  public static float getDesignPrice() {
    float total = 0f;
    for (Object o : AppearanceFactory.collectChildren()) {
      if (o instanceof Component2) total += getPrice(((Component2) o).getPrefix());
    }
    return total;
  }

  /** Sum of the weights (kg) of the parts of the design: the price list's grams per part key. */
  public static float getDesignWeight() {
    float weight = 0f;
    for (Object o : AppearanceFactory.collectChildren()) {
      if (o instanceof Component2) weight += getWeight(((Component2) o).getPrefix()) / 1000f;
    }
    return weight;
  }

  // Contacts: contact.data in the data directory (int count, then the Customer objects).

  public static javax.swing.JComboBox contactCombo = new javax.swing.JComboBox();
  public ContactTableModel consigneeModel = new ContactTableModel(messages, loadContacts());
  /** The row of the contact being edited, -1 for a new one. */
  public int editIndex = -1;
  public Customer currentConsignee;
  /** 0 when the contact editor was saved, 2 when it was cancelled. */
  public int dialogResult = 2;
  public static javax.swing.JDialog contactDialog;
  public static com.qualetec.gui.ContactPanel contactPanel;
  public static com.qualetec.gui.AddressPanel primaryAddressPanel;
  public static com.qualetec.gui.AddressPanel secondaryAddressPanel;
  javax.swing.JButton contactSaveButton;

  {
    consigneeModel.addTableModelListener(e -> updateContactCombo());
    updateContactCombo();
  }

  static java.util.ArrayList loadContacts() {
    java.util.ArrayList list = new java.util.ArrayList();
    File file = new File(dataDir, "contact.data");
    if (!file.exists()) {
      return list;
    }
    try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new FileInputStream(file))) {
      int count = in.readInt();
      for (int i = 0; i < count; i++) {
        list.add(in.readObject());
      }
    } catch (IOException | ClassNotFoundException e) {
      e.printStackTrace(log);
    }
    return list;
  }

  /** The contact combo lists the names of the contacts in the order of the model. */
  void updateContactCombo() {
    Object selected = contactCombo.getSelectedItem();
    contactCombo.removeAllItems();
    for (int i = 0; i < consigneeModel.getRowCount(); i++) {
      contactCombo.addItem(consigneeModel.getValueAt(i, 0));
    }
    if (selected != null) {
      contactCombo.setSelectedItem(selected);
    }
    refreshOrders();
  }

  /**
   * Opens the contact editor (modal) on currentConsignee. The title null gives the editor's own
   * title; mode is the mask of the address fields that must be filled (8: name, street, zip code
   * and city; 16: also the e-mail address).
   */
  public void showDialog(String title, int mode) {
    buildContactDialog();
    for (java.awt.event.ActionListener l : contactSaveButton.getActionListeners()) {
      contactSaveButton.removeActionListener(l);
    }
    contactSaveButton.addActionListener(new SaveContactListener(this, mode));
    contactDialog.setTitle(title != null ? title : messages.getString("editContactDialog.title"));
    fillContactForm(currentConsignee);
    dialogResult = 2;
    contactDialog.setLocationRelativeTo(this);
    contactDialog.setVisible(true);
  }

  /** Creates the contact editor and its panels once. */
  void buildContactDialog() {
    if (contactDialog != null) {
      return;
    }
    contactDialog = new javax.swing.JDialog(this, true);
    contactPanel = new com.qualetec.gui.ContactPanel();
    primaryAddressPanel = new com.qualetec.gui.AddressPanel(messages.getString("editContactDialog.invoiceAddress"));
    secondaryAddressPanel = new com.qualetec.gui.AddressPanel(messages.getString("editContactDialog.deliveryAddress"));
    javax.swing.JPanel addresses = new javax.swing.JPanel(new java.awt.GridLayout(1, 2));
    addresses.add(primaryAddressPanel);
    addresses.add(secondaryAddressPanel);
    contactSaveButton = new javax.swing.JButton(messages.getString("editContactDialog.save"));
    javax.swing.JButton cancel = new javax.swing.JButton(messages.getString("editContactDialog.cancel"));
    cancel.addActionListener(new DismissFormListener(this));
    javax.swing.JPanel buttons = new javax.swing.JPanel();
    buttons.add(contactSaveButton);
    buttons.add(cancel);
    contactDialog.getContentPane().add(contactPanel, java.awt.BorderLayout.NORTH);
    contactDialog.getContentPane().add(addresses, java.awt.BorderLayout.CENTER);
    contactDialog.getContentPane().add(buttons, java.awt.BorderLayout.SOUTH);
    contactDialog.pack();
  }

  void fillContactForm(Customer c) {
    if (c == null) return;
    contactPanel.getNameField().setText(c.getSearchName() == null ? "" : c.getSearchName());
    contactPanel.getNameLabel().setForeground(java.awt.Color.black);
    contactPanel.getInvoiceBox().setSelected(c.isShippingAddressDifferent());
    fillAddress(primaryAddressPanel, c.getBillingAddress());
    fillAddress(secondaryAddressPanel, c.getShippingAddress());
  }

  static void fillAddress(com.qualetec.gui.AddressPanel p, Address a) {
    p.getTitleCombo().setSelectedIndex(0);
    for (int i = 1; i < p.getTitleCombo().getItemCount(); i++) {
      if (p.getTitleCombo().getItemAt(i).equals(a.getTitle())) p.getTitleCombo().setSelectedIndex(i);
    }
    for (int i = 0; i < p.getCountryCombo().getItemCount(); i++) {
      if (p.getCountryCombo().getItemAt(i).toString().substring(3).equals(a.getCountry())) {
        p.getCountryCombo().setSelectedIndex(i);
      }
    }
    p.getFirstNameField().setText(a.getFirstName());
    p.getLastNameField().setText(a.getLastName());
    p.getCompanyField().setText(a.getCompany());
    p.getStreetField().setText(a.getStreet());
    p.getZipCodeField().setText(a.getZipCode());
    p.getCityField().setText(a.getCity());
    p.getPhoneField().setText(a.getPhone());
    p.getFaxField().setText(a.getFax());
    p.getEmailField().setText(a.getEmail());
    p.getTaxIdField().setText(a.getTaxId());
  }

  /**
   * Checks the fields of an address that the mode requires (8: last name, street, zip code and
   * city; 16: the e-mail address; company: the company name) and marks the empty ones red.
   */
  public boolean validateAddress(com.qualetec.gui.AddressPanel p, int mode, boolean company) {
    java.util.List<javax.swing.JTextField> required = new java.util.ArrayList<>();
    if ((mode & 8) != 0) {
      required.add(p.getLastNameField());
      required.add(p.getStreetField());
      required.add(p.getZipCodeField());
      required.add(p.getCityField());
    }
    if ((mode & 16) != 0) required.add(p.getEmailField());
    if (company) required.add(p.getCompanyField());
    boolean ok = true;
    for (javax.swing.JTextField f : new javax.swing.JTextField[] {p.getLastNameField(), p.getStreetField(),
        p.getZipCodeField(), p.getCityField(), p.getEmailField(), p.getCompanyField()}) {
      boolean missing = required.contains(f) && f.getText().trim().length() == 0;
      f.setBackground(missing ? new java.awt.Color(255, 200, 200) : java.awt.Color.white);
      ok &= !missing;
    }
    return ok;
  }

  /** Makes the contact chosen in the contact combo (row editIndex) the contact of the order. */
  public void selectConsignee(Customer consignee) {
    currentConsignee = editIndex >= 0 ? (Customer) consigneeModel.getValueAt(editIndex, 1) : consignee;
    buildContactDialog();
    fillContactForm(currentConsignee);
  }

  /** The AWT file dialog of the contact CSV import. */
  public java.awt.FileDialog fileDialog = new java.awt.FileDialog(this);

  /** The main window takes no input while a file dialog is open. */
  public void setFileDialogActive(boolean active) {
    setEnabled(active);
  }

  // The orders list: the orders stored with the contacts; Orders/<number> and PDF/<number>.pdf.

  public static javax.swing.JDialog ordersDialog;
  public javax.swing.JTable orderTable;
  public OrderTableModel orderModel;
  java.util.ArrayList listedOrders = new java.util.ArrayList();

  /** Lists the orders of all contacts in the orders table. */
  public void refreshOrders() {
    if (orderModel == null) {
      return;
    }
    listedOrders = new java.util.ArrayList();
    for (int i = 0; i < consigneeModel.getRowCount(); i++) {
      listedOrders.addAll(((Customer) consigneeModel.getValueAt(i, 1)).getOrders());
    }
    orderModel.setOrders(new java.util.ArrayList(listedOrders));
  }

  /** Removes the order of the table row from its contact and saves the contacts. */
  public void removeOrder(int row) {
    Object order = listedOrders.get(row);
    for (int i = 0; i < consigneeModel.getRowCount(); i++) {
      ((Customer) consigneeModel.getValueAt(i, 1)).getOrders().remove(order);
    }
    consigneeModel.saveAndRefresh();
  }

  public void showOrdersDialog() {
    if (ordersDialog == null) {
      ordersDialog = new javax.swing.JDialog(this, messages.getString("ordersDialog.title"), false);
      orderModel = new OrderTableModel(messages);
      orderTable = new javax.swing.JTable(orderModel);
      PreviewPanel preview = new PreviewPanel(orderTable, 200, 150);
      javax.swing.JButton open = new javax.swing.JButton(messages.getString("ordersDialog.open"));
      open.addActionListener(new OpenOrderFileListener(this));
      javax.swing.JButton pdf = new javax.swing.JButton(messages.getString("ordersDialog.pdf"));
      pdf.addActionListener(e -> {
        if (orderTable.getSelectedRow() >= 0) {
          try {
            openLink(dataDir.getPath() + File.separator + "PDF" + File.separator
                + orderModel.getValueAt(orderTable.getSelectedRow(), 0) + ".pdf", "", true);
          } catch (IOException ex) {
            ex.printStackTrace(log);
          }
        }
      });
      javax.swing.JButton delete = new javax.swing.JButton(messages.getString("ordersDialog.delete"));
      delete.addActionListener(new DeleteOrderListener(this));
      javax.swing.JButton close = new javax.swing.JButton(messages.getString("ordersDialog.close"));
      close.addActionListener(new HideSelectionListener(this));
      javax.swing.JPanel buttons = new javax.swing.JPanel();
      buttons.add(open);
      buttons.add(pdf);
      buttons.add(delete);
      buttons.add(close);
      ordersDialog.getContentPane().add(new javax.swing.JScrollPane(orderTable), java.awt.BorderLayout.CENTER);
      ordersDialog.getContentPane().add(preview, java.awt.BorderLayout.EAST);
      ordersDialog.getContentPane().add(buttons, java.awt.BorderLayout.SOUTH);
      ordersDialog.setSize(700, 400);
      ordersDialog.setLocationRelativeTo(this);
    }
    refreshOrders();
    ordersDialog.setVisible(true);
  }

  /** Opens a file or address with the program the desktop has for it. */
  public static void openLink(String url, String args, boolean wait) throws IOException {
    java.awt.Desktop desktop = java.awt.Desktop.isDesktopSupported() ? java.awt.Desktop.getDesktop() : null;
    File file = new File(url);
    if (desktop != null && file.exists() && desktop.isSupported(java.awt.Desktop.Action.OPEN)) {
      desktop.open(file);
    } else if (desktop != null && !file.exists() && desktop.isSupported(java.awt.Desktop.Action.BROWSE)) {
      desktop.browse(java.net.URI.create(url));
    } else {
      throw new IOException("no program to open " + url);
    }
  }

  // The order dialog and the order.

  public static javax.swing.JDialog orderDialog;
  public static javax.swing.JTextField quantityField;
  public static javax.swing.JTextField objectNameField;
  public static javax.swing.JTextField commentField;
  public static javax.swing.JTextField assemblyCostField;
  public static javax.swing.JComboBox typeCombo;
  public static javax.swing.JComboBox languageCombo;
  public static javax.swing.JComboBox salespersonCombo;
  public static javax.swing.JCheckBox previewCheck;
  public static javax.swing.JCheckBox overviewCheck;
  public static javax.swing.JCheckBox exportCheck;
  public static javax.swing.JCheckBox assemblyCheck;
  /** The languages of the order document, index-aligned with languageCombo. */
  public static Locale[] locales = {Locale.GERMAN, Locale.ENGLISH, Locale.FRENCH};
  /** The dealer of the order, from the dealer login (no login, no order). */
  public static ItemRecord2 mainCube;
  /** The sales person of the order (salespersonCombo). */
  public static Customer2 currentSalesperson;
  /** The manufacturer: address of type 0 orders (e-mail from the setting "manufacturer.email"). */
  public static Customer manufacturer = new Customer();
  /** Result of the last validate(true). */
  public static boolean ready;
  public OrderPdf orderPdf = new OrderPdf(this);
  /** Order counter of the day and the day (yyMMdd), kept in the settings orderCount and ymd. */
  public String orderCount = "0";
  public String ymd = "";
  public int counter;
  /** Order date and due date "dd.MM.yy". */
  public static String startDate;
  public static String endDate;
  public java.util.Date orderDate;
  /** Name of the order's files in Orders/ and PDF/: "<yyMMdd>-<counter>". */
  public String orderFileName;
  /** Net price and weight (g) of the design at the time of the order. */
  public double netValue;
  public int weightGrams;

  /**
   * The design can be ordered when it has at least one module; with show, the problem is shown.
   */
  public static boolean validate(boolean show) {
    boolean ok = AppearanceFactory.getComponentList().size() > 0;
    if (!ok && show) {
      showMessage(messages.getString("orderDialog.emptyDesign.msg"));
    }
    return ok;
  }

  public static boolean isPreviewEnabled() {
    return previewCheck != null && previewCheck.isSelected();
  }

  /** Encodes one 8-digit field of the order number: each digit shifted by the key's characters. */
  public String hashPart(String value, String key) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < value.length(); i++) {
      int d = Character.digit(value.charAt(i), 10);
      b.append((char) ('0' + (d + key.charAt(i % key.length())) % 10));
    }
    return b.toString();
  }

  /** The check digit of one order-number field: the sum of its digits modulo 10. */
  public String checksumOf(String value) {
    int sum = 0;
    for (int i = 0; i < value.length(); i++) {
      sum += Character.digit(value.charAt(i), 10);
    }
    return String.valueOf(sum % 10);
  }

  /** After the order document was written: clears the status line. */
  public void clearStatus() {
    statusLabel.setText(" ");
  }

  /**
   * The dealer profile (the layout LicenseFileWriter writes) in the columns that ItemRecord2 reads:
   * the reseller id as the number, company, street, zip, city, the locale's country, phone, fax,
   * e-mail, web, the footer lines 21 to 30 as the footer text, the VAT factor and the dealer code.
   * The columns that the profile has no field for stay empty (the flags "0"), so ItemRecord2 keeps
   * its defaults.
   */
  static String[] dealerRecord(String[] p) {
    String[] c = new String[27];
    java.util.Arrays.fill(c, "");
    c[0] = p[2];
    c[1] = p[3];
    c[2] = p[4];
    c[4] = p[5];
    c[5] = p[6];
    c[6] = p[7].substring(p[7].indexOf('_') + 1);
    c[7] = p[8];
    c[8] = p[9];
    c[10] = p[10];
    c[17] = p[11];
    c[19] = String.join("\n", java.util.Arrays.copyOfRange(p, 21, 31));
    c[22] = p[31];
    c[25] = "0";
    c[26] = p[0];
    return c;
  }

  /** Opens the order dialog with the dates, the day's counter and the totals of the design. */
  public void showOrderDialog() {
    if (orderDialog == null) {
      buildOrderDialog();
    }
    orderDate = new java.util.Date();
    startDate = new java.text.SimpleDateFormat("dd.MM.yy").format(orderDate);
    endDate = startDate;
    String today = new java.text.SimpleDateFormat("yyMMdd").format(orderDate);
    counter = today.equals(settings.getProperty("ymd")) ? Integer.parseInt(settings.getProperty("orderCount", "0")) + 1 : 1;
    orderCount = String.valueOf(counter);
    ymd = today;
    orderFileName = today + "-" + counter;
    netValue = getDesignPrice();
    weightGrams = (int) (getDesignWeight() * 1000f);
    if (dealerProfile != null) {
      mainCube = new ItemRecord2(dealerRecord(dealerProfile));
      // The back-office account: account and reseller id, the dealer code (the login) and e-mail.
      customer = new Customer2(new String[] {dealerProfile[1], dealerProfile[2], "", "", "",
          dealerProfile[0], dealerProfile[10]});
    }
    manufacturer.getBillingAddress().setEmail(settings.getProperty("manufacturer.email", ""));
    loadAgents();
    orderDialog.setLocationRelativeTo(this);
    orderDialog.setVisible(true);
  }

  void buildOrderDialog() {
    orderDialog = new javax.swing.JDialog(this, messages.getString("orderDialog.title"), true);
    quantityField = new javax.swing.JTextField("1", 5);
    objectNameField = new javax.swing.JTextField(20);
    commentField = new javax.swing.JTextField(20);
    assemblyCostField = new javax.swing.JTextField("0", 8);
    assemblyCostField.setInputVerifier(new NumberFieldVerifier(this));
    typeCombo = new javax.swing.JComboBox(new String[] {messages.getString("order.type1.label"),
        messages.getString("order.type2.label"), messages.getString("order.type0.label")});
    languageCombo = new javax.swing.JComboBox();
    for (Locale l : locales) {
      languageCombo.addItem(l.getDisplayLanguage(locale));
    }
    salespersonCombo = new javax.swing.JComboBox();
    salespersonCombo.setRenderer(new AgentRenderer());
    contactCombo.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXX");
    salespersonCombo.addActionListener(e -> {
      Object o = salespersonCombo.getSelectedItem();
      currentSalesperson = o instanceof Customer2 ? (Customer2) o : null;
    });
    previewCheck = new javax.swing.JCheckBox(messages.getString("orderDialog.preview"),
        Boolean.parseBoolean(settings.getProperty("order.previewCheckBox.select", "true")));
    overviewCheck = new javax.swing.JCheckBox(messages.getString("orderDialog.overview"),
        Boolean.parseBoolean(settings.getProperty("order.overviewCheckBox.select", "false")));
    exportCheck = new javax.swing.JCheckBox(messages.getString("orderDialog.nda"), true);
    assemblyCheck = new javax.swing.JCheckBox(messages.getString("orderDialog.assembly"));
    javax.swing.JButton newContact = new javax.swing.JButton(messages.getString("orderDialog.newContact"));
    newContact.addActionListener(new NewContactListener(this));
    javax.swing.JButton editContact = new javax.swing.JButton(messages.getString("orderDialog.editContact"));
    editContact.addActionListener(new SelectContactListener(this));
    javax.swing.JButton deleteContact = new javax.swing.JButton(messages.getString("orderDialog.deleteContact"));
    deleteContact.addActionListener(new DeleteContactListener(this));
    javax.swing.JButton importContacts = new javax.swing.JButton(messages.getString("orderDialog.importContacts"));
    importContacts.addActionListener(new LoadCsvListener(this));
    javax.swing.JPanel contactButtons = new javax.swing.JPanel();
    contactButtons.add(contactCombo);
    contactButtons.add(newContact);
    contactButtons.add(editContact);
    contactButtons.add(deleteContact);
    contactButtons.add(importContacts);
    javax.swing.JPanel form = new javax.swing.JPanel(new java.awt.GridLayout(0, 2, 4, 2));
    Object[][] rows = {{"orderDialog.name", objectNameField}, {"orderDialog.comment", commentField},
        {"orderDialog.quantity", quantityField}, {"orderDialog.type", typeCombo},
        {"orderDialog.language", languageCombo}, {"orderDialog.salesperson", salespersonCombo},
        {"orderDialog.assemblyCost", assemblyCostField}};
    for (Object[] row : rows) {
      form.add(new javax.swing.JLabel(messages.getString((String) row[0])));
      form.add((java.awt.Component) row[1]);
    }
    form.add(previewCheck);
    form.add(overviewCheck);
    form.add(exportCheck);
    form.add(assemblyCheck);
    javax.swing.JButton ok = new javax.swing.JButton(new SendOrderAction(this));
    ok.setText(messages.getString("orderDialog.ok"));
    javax.swing.JButton cancel = new javax.swing.JButton(messages.getString("orderDialog.cancel"));
    cancel.addActionListener(e -> orderDialog.setVisible(false));
    javax.swing.JPanel buttons = new javax.swing.JPanel();
    buttons.add(ok);
    buttons.add(cancel);
    orderDialog.getContentPane().add(contactButtons, java.awt.BorderLayout.NORTH);
    orderDialog.getContentPane().add(form, java.awt.BorderLayout.CENTER);
    orderDialog.getContentPane().add(buttons, java.awt.BorderLayout.SOUTH);
    addOrderSettingsControls();
    orderDialog.pack();
  }


  // Salesmen (sales persons) and their price factors, kept in agent.data in the data directory.

  /** The salesman panel (preferences dialog): the salesmen combo and their details. */
  public static com.qualetec.gui.SalesmanPanel salesmanPanel;
  public java.util.ArrayList agents = loadAgentFile();

  static java.util.ArrayList loadAgentFile() {
    File file = new File(dataDir, "agent.data");
    if (file.exists()) {
      try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new FileInputStream(file))) {
        return (java.util.ArrayList) in.readObject();
      } catch (IOException | ClassNotFoundException e) {
        e.printStackTrace(log);
      }
    }
    return new java.util.ArrayList();
  }

  void saveAgents() {
    try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(
        new FileOutputStream(new File(dataDir, "agent.data")))) {
      out.writeObject(agents);
    } catch (IOException e) {
      e.printStackTrace(log);
    }
  }

  /** Fills the salesman combos (salesmen dialog, preferences, order dialog) from the list of salesmen. */
  public void loadAgents() {
    javax.swing.JComboBox[] combos = {salesmanDialogPanel == null ? null : salesmanDialogPanel.getSalesmanComboBox(),
        preferencesSalesmanPanel == null ? null : preferencesSalesmanPanel.getSalesmanComboBox(), salespersonCombo};
    for (javax.swing.JComboBox combo : combos) {
      if (combo == null) continue;
      Object selected = combo.getSelectedItem();
      combo.removeAllItems();
      for (Object agent : agents) combo.addItem(agent);
      if (selected != null && agents.contains(selected)) combo.setSelectedItem(selected);
    }
  }

  /** Shows a salesman in a combo by his full name. */
  static class AgentRenderer extends javax.swing.DefaultListCellRenderer {
    public java.awt.Component getListCellRendererComponent(javax.swing.JList list, Object value, int index,
        boolean selected, boolean focus) {
      Object text = value instanceof Customer2 ? ((Customer2) value).getFullName() : value;
      return super.getListCellRendererComponent(list, text, index, selected, focus);
    }
  }

  public void deleteAgent(Customer2 agent) {
    agents.remove(agent);
    saveAgents();
  }

  /** The salesman panel with its New, Edit and Delete buttons. */
  public javax.swing.JPanel createSalesmanPanel() {
    salesmanPanel = new com.qualetec.gui.SalesmanPanel();
    com.qualetec.gui.SalesmanPanel details = salesmanPanel;
    javax.swing.JComboBox box = salesmanPanel.getSalesmanComboBox();
    box.setRenderer(new AgentRenderer());
    box.addActionListener(e -> {
      Object o = box.getSelectedItem();
      Customer2 a = o instanceof Customer2 ? (Customer2) o : null;
      details.getFirstField().setText(a == null ? "" : a.getFirstName());
      details.getSecondField().setText(a == null ? "" : a.getLastName());
      details.getThirdField().setText(a == null ? "" : a.getPhone());
      details.getFourthField().setText(a == null ? "" : a.getEmail());
    });
    javax.swing.JButton add = new javax.swing.JButton(messages.getString("salesman.new"));
    add.addActionListener(new NewSalesmanListener(this));
    javax.swing.JButton edit = new javax.swing.JButton(messages.getString("salesman.edit"));
    edit.addActionListener(new SelectSalesmanListener(this, box));
    javax.swing.JButton delete = new javax.swing.JButton(messages.getString("salesman.delete"));
    delete.addActionListener(new DeleteSalesmanListener(this, box));
    javax.swing.JPanel buttons = new javax.swing.JPanel();
    buttons.add(add);
    buttons.add(edit);
    buttons.add(delete);
    javax.swing.JPanel panel = new javax.swing.JPanel(new java.awt.BorderLayout());
    panel.add(salesmanPanel, java.awt.BorderLayout.CENTER);
    panel.add(buttons, java.awt.BorderLayout.SOUTH);
    loadAgents();
    return panel;
  }

  /** The salesmen dialog (Orders menu): the salesman panel on its own. */
  public static javax.swing.JDialog salesmanDialog;
  /** The salesman panel of the salesmen dialog. */
  public static com.qualetec.gui.SalesmanPanel salesmanDialogPanel;

  public void showSalesmanDialog() {
    if (salesmanDialog == null) {
      salesmanDialog = new javax.swing.JDialog(this, messages.getString("salesman.title"), false);
      salesmanDialog.getContentPane().add(createSalesmanPanel());
      salesmanDialogPanel = salesmanPanel;
      salesmanDialog.pack();
      salesmanDialog.setLocationRelativeTo(this);
    }
    loadAgents();
    salesmanDialog.setVisible(true);
  }

  /** The price of the design with the factors of the salesman being edited, shown in his editor. */
  javax.swing.JLabel pricePreviewLabel = new javax.swing.JLabel(" ");
  Customer2 editedAgent;

  public void updatePreview() {
    if (editedAgent == null) return;
    float net = getDesignPrice() * editedAgent.getSurcharge() * editedAgent.getDiscount() * editedAgent.getEurFactor();
    float gross = net * editedAgent.getVatFactor();
    pricePreviewLabel.setText(getCurrencyFormat().format(net) + " / " + getCurrencyFormat().format(gross));
  }

  /**
   * The salesman editor (modal): names, phone, e-mail and the price factors VAT, surcharge,
   * discount and currency, with the price of the design shown as the factors change. OK stores the
   * salesman in the list; Cancel restores the factors.
   */
  public void editSalesmanDialog(Customer2 agent) {
    javax.swing.JDialog dialog = new javax.swing.JDialog(this, messages.getString("salesman.title"), true);
    com.qualetec.gui.NamePanel names = new com.qualetec.gui.NamePanel();
    names.getFirstNameField().setText(agent.getFirstName());
    names.getLastNameField().setText(agent.getLastName());
    names.getNoteField().setText(agent.getEmail());
    names.getLabelField().setText(agent.getPhone());
    com.qualetec.gui.CodePanel codes = new com.qualetec.gui.CodePanel();
    codes.getCodeField().setText(agent.getUsername());
    codes.getTagField().setText(agent.getPassword());
    codes.getCodeField().setEditable(agent.getCustomerId() == 0);
    codes.getTagField().setEditable(agent.getCustomerId() == 0);
    java.util.ResourceBundle gui = java.util.ResourceBundle.getBundle("com/qualetec/gui/Bundle");
    javax.swing.JComboBox titles = new javax.swing.JComboBox(new String[] {"", gui.getString("AddressPanel.Mr"),
        gui.getString("AddressPanel.Ms")});
    titles.setSelectedItem(agent.getTitle() == null ? "" : agent.getTitle());
    editedAgent = agent;
    javax.swing.JSpinner vat = new javax.swing.JSpinner(new javax.swing.SpinnerNumberModel(
        (double) Math.round((agent.getVatFactor() - 1f) * 1000f) / 10.0, -100.0, 100.0, 1.0));
    javax.swing.JSpinner surcharge = new javax.swing.JSpinner(new javax.swing.SpinnerNumberModel(
        (double) Math.round((agent.getSurcharge() - 1f) * 1000f) / 10.0, -100.0, 1000.0, 1.0));
    javax.swing.JSpinner discount = new javax.swing.JSpinner(new javax.swing.SpinnerNumberModel(
        (double) Math.round(agent.getDiscount() * 1000f) / 10.0, 0.0, 100.0, 1.0));
    javax.swing.JSpinner currency = new javax.swing.JSpinner(new javax.swing.SpinnerNumberModel(
        (double) agent.getEurFactor(), 0.0, 1000.0, 0.01));
    vat.addChangeListener(new ScaleSpinnerListener(this, vat, agent));
    surcharge.addChangeListener(new SizeSpinnerListener(this, surcharge, agent));
    discount.addChangeListener(new OpacitySpinnerListener(this, discount, agent));
    currency.addChangeListener(e -> {
      agent.setEurFactor(((Double) currency.getValue()).floatValue());
      updatePreview();
    });
    javax.swing.JPanel factors = new javax.swing.JPanel(new java.awt.GridLayout(0, 2, 4, 2));
    factors.add(new javax.swing.JLabel(messages.getString("salesman.vat")));
    factors.add(vat);
    factors.add(new javax.swing.JLabel(messages.getString("salesman.surcharge")));
    factors.add(surcharge);
    factors.add(new javax.swing.JLabel(messages.getString("salesman.discount")));
    factors.add(discount);
    factors.add(new javax.swing.JLabel(messages.getString("salesman.currency")));
    factors.add(currency);
    factors.add(new javax.swing.JLabel(messages.getString("salesman.price")));
    factors.add(pricePreviewLabel);
    float currencyBefore = agent.getEurFactor();
    javax.swing.JButton ok = new javax.swing.JButton(messages.getString("salesman.ok"));
    ok.addActionListener(new SaveFormListener(this, agent, codes, titles, names, dialog));
    javax.swing.JButton cancel = new javax.swing.JButton(messages.getString("salesman.cancel"));
    cancel.addActionListener(new RestoreValuesListener(this, agent, agent.getVatFactor(), agent,
        agent.getSurcharge(), agent.getDiscount(), dialog));
    cancel.addActionListener(e -> agent.setEurFactor(currencyBefore));
    javax.swing.JPanel buttons = new javax.swing.JPanel();
    buttons.add(ok);
    buttons.add(cancel);
    dialog.getContentPane().add(names, java.awt.BorderLayout.NORTH);
    dialog.getContentPane().add(factors, java.awt.BorderLayout.CENTER);
    dialog.getContentPane().add(buttons, java.awt.BorderLayout.SOUTH);
    javax.swing.JPanel login = new javax.swing.JPanel(new java.awt.BorderLayout());
    login.add(titles, java.awt.BorderLayout.NORTH);
    login.add(codes, java.awt.BorderLayout.CENTER);
    dialog.getContentPane().add(login, java.awt.BorderLayout.EAST);
    dialog.pack();
    updatePreview();
    dialog.setLocationRelativeTo(this);
    dialog.setVisible(true);
    editedAgent = null;
  }

  /** The Orders menu of the main window. */
  {
    javax.swing.JMenuBar bar = getJMenuBar();
    if (bar == null) {
      bar = new javax.swing.JMenuBar();
      setJMenuBar(bar);
    }
    javax.swing.JMenu menu = new javax.swing.JMenu(messages.getString("menu.orders"));
    Object[][] items = {{"menu.orders.order", (Runnable) this::showOrderDialog},
        {"menu.orders.list", (Runnable) this::showOrdersDialog},
        {"menu.orders.salesmen", (Runnable) this::showSalesmanDialog},
        {"menu.orders.partsList", (Runnable) this::showPartsList}};
    for (Object[] item : items) {
      javax.swing.JMenuItem mi = new javax.swing.JMenuItem(messages.getString((String) item[0]));
      mi.addActionListener(e -> ((Runnable) item[1]).run());
      menu.add(mi);
    }
    bar.add(menu);
  }

  // The contacts dialog (Orders menu): the contacts table, and the orders of the selected contact.

  public static javax.swing.JDialog contactsDialog;
  public javax.swing.JTable consigneeTable;
  public javax.swing.JTable detailTable;
  public OrderTableModel detailModel;
  /** Opens the selected order of the contact; enabled while its design file is in Orders/. */
  public javax.swing.JButton actionButton;

  public void showContactsDialog() {
    if (contactsDialog == null) {
      contactsDialog = new javax.swing.JDialog(this, messages.getString("contactsDialog.title"), false);
      consigneeTable = new javax.swing.JTable(consigneeModel);
      consigneeTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
      consigneeTable.getSelectionModel().addListSelectionListener(new PreviewSelectionListener(this));
      detailModel = new OrderTableModel(messages);
      detailTable = new javax.swing.JTable(detailModel);
      detailTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
      detailTable.getSelectionModel().addListSelectionListener(new OrderSelectionListener(this));
      detailTable.addMouseListener(new OrderDoubleClickListener(this));
      javax.swing.JButton add = new javax.swing.JButton(messages.getString("contactsDialog.new"));
      add.addActionListener(new NewContactListener(this));
      javax.swing.JButton edit = new javax.swing.JButton(messages.getString("contactsDialog.edit"));
      edit.addActionListener(new EditSelectedListener(this));
      javax.swing.JButton delete = new javax.swing.JButton(messages.getString("contactsDialog.delete"));
      delete.addActionListener(new DeleteSelectedListener(this));
      actionButton = new javax.swing.JButton(messages.getString("contactsDialog.openOrder"));
      actionButton.setEnabled(false);
      actionButton.addActionListener(new LoadOrderListener(this));
      javax.swing.JButton close = new javax.swing.JButton(messages.getString("contactsDialog.close"));
      close.addActionListener(new HideDialogListener(this, contactsDialog));
      javax.swing.JPanel buttons = new javax.swing.JPanel();
      buttons.add(add);
      buttons.add(edit);
      buttons.add(delete);
      buttons.add(actionButton);
      buttons.add(close);
      javax.swing.JSplitPane split = new javax.swing.JSplitPane(javax.swing.JSplitPane.VERTICAL_SPLIT,
          new javax.swing.JScrollPane(consigneeTable), new javax.swing.JScrollPane(detailTable));
      split.setResizeWeight(0.6);
      contactsDialog.getContentPane().add(split, java.awt.BorderLayout.CENTER);
      contactsDialog.getContentPane().add(buttons, java.awt.BorderLayout.SOUTH);
      contactsDialog.setSize(640, 480);
      contactsDialog.setLocationRelativeTo(this);
    }
    contactsDialog.setVisible(true);
  }

  /** Opens the design of an order from Orders/ (the name as listed, else with ".sy8"). */
  public void loadOrder(String name) {
    readFile(dataDir.getPath() + File.separator + "Orders" + File.separator + name);
  }

  /** The Contacts entry of the Orders menu, after the Order entry. */
  {
    javax.swing.JMenuBar bar = getJMenuBar();
    for (int i = 0; i < bar.getMenuCount(); i++) {
      if (messages.getString("menu.orders").equals(bar.getMenu(i).getText())) {
        javax.swing.JMenuItem mi = new javax.swing.JMenuItem(messages.getString("menu.orders.contacts"));
        mi.addActionListener(e -> showContactsDialog());
        bar.getMenu(i).insert(mi, 1);
      }
    }
  }

  /**
   * The order dialog's own settings: the language and contact saved by its Save settings button
   * (SaveOrderSettingsListener; preview and overview are read where the check boxes are made) are
   * selected again, and the dialog gets the Save settings and the wider/narrower buttons.
   */
  void addOrderSettingsControls() {
    String language = settings.getProperty("order.languageComboBox.select");
    if (language != null) languageCombo.setSelectedItem(language);
    String contact = settings.getProperty("order.contactComboBox.select");
    if (contact != null) contactCombo.setSelectedItem(contact);
    javax.swing.JPanel buttons = (javax.swing.JPanel) ((java.awt.BorderLayout) orderDialog.getContentPane()
        .getLayout()).getLayoutComponent(java.awt.BorderLayout.SOUTH);
    javax.swing.JButton save = new javax.swing.JButton(messages.getString("orderDialog.saveSettings"));
    save.addActionListener(new SaveOrderSettingsListener(this));
    buttons.add(save);
    javax.swing.JButton width = new javax.swing.JButton(messages.getString("orderDialog.toggleWidth"));
    width.addActionListener(new ToggleWidthListener(this));
    buttons.add(width);
  }

  /** Net unit price rounded to cents, for the price column of the parts table. */
  public static float formatPrice(float price) {
    return Math.round(price * 100f) / 100f;
  }

  /** The parts table of the parts list window: count, part, unit net price; sorted by a header click. */
  public OrderTableModel2 partsTableModel;

  void fillPartsTable() {
    if (partsTableModel == null) {
      partsTableModel = new OrderTableModel2(messages, false, 4);
      TableRowComparator sorter = new TableRowComparator(partsTableModel);
      javax.swing.JTable table = new javax.swing.JTable(sorter);
      sorter.installHeaderListener(table);
      javax.swing.JScrollPane scroll = new javax.swing.JScrollPane(table);
      scroll.setPreferredSize(new java.awt.Dimension(500, 200));
      javax.swing.JButton close = new javax.swing.JButton(messages.getString("partsListDialog.close"));
      close.addActionListener(new HideDialogListener2(this));
      javax.swing.JPanel south = new javax.swing.JPanel(new java.awt.BorderLayout());
      south.add(scroll, java.awt.BorderLayout.CENTER);
      javax.swing.JPanel buttons = new javax.swing.JPanel();
      buttons.add(close);
      south.add(buttons, java.awt.BorderLayout.SOUTH);
      partsListDialog.getContentPane().add(south, java.awt.BorderLayout.SOUTH);
      partsListDialog.pack();
    }
    partsTableModel.clearRows();
    for (Object o : itemSource.getItems()) {
      SortableEntry entry = (SortableEntry) o;
      // The table shows the level as the count.
      entry.setLevel(entry.quantity);
      partsTableModel.addItem(entry);
    }
    partsTableModel.refresh();
  }

  /** Choosing a contact in the contact combo makes it the current contact. */
  {
    contactCombo.addActionListener(new ContactSelectListener(this));
  }

  /**
   * The user name a salesman logs in with (salesman editor): it may stay empty, but no two
   * salesmen share one. A name in use marks the label red and is refused.
   */
  public boolean validateCode(String code, javax.swing.JLabel label) {
    boolean ok = true;
    for (Object o : agents) {
      Customer2 other = (Customer2) o;
      if (other != editedAgent && code.length() > 0 && code.equals(other.getUsername())) ok = false;
    }
    label.setForeground(ok ? java.awt.Color.black : java.awt.Color.red);
    return ok;
  }

  /** Keeps the salesman saved in his editor: a new one joins the list, and the list is saved. */
  public void saveSalesman(Customer2 agent) {
    if (!agents.contains(agent)) agents.add(agent);
    saveAgents();
  }

  /**
   * Joins the 3D view to this window once it shows (the canvas renders only then): the view
   * reports to this window, the appearances of the finishes are built, the module sizes last
   * chosen are read from the settings, and a new design begins.
   */
  public void startView() {
    view.setViewContainer(this);
    view.createAppearances();
    statusLabel.setText(" ");
    AppearanceFactory.loadSizes();
    newDesign();
  }

  /**
   * A new design: the scene is cleared, the HUD menu is set for the licensed product line (mode,
   * finish and metal finish from the settings) and the first module of the chosen function is
   * built; the design starts with no undo history.
   */
  public void newDesign() {
    AppearanceFactory.resetScene(false);
    AppearanceFactory.clearAll();
    AppearanceFactory.applyModeFromPrefs(getUserMode() & 0x100000);
    AppearanceFactory.buildShape(0);
    undoManager.discardAllEdits();
    updateUndoState();
    setModified(false);
  }

  // ---------------------------------------------------------------------------------------------
  // The document: new, open, save, reload; the start dialog and the template gallery; undo.

  /** The current design file: its name and full path; both empty for a new design. */
  public String fileName = "";
  public String filePath = "";

  /** The program version written into saved designs (MODELVERSION of the file). */
  public static final String PROGRAM_VERSION = "10.6.0";

  /** The file code that starts a design file. */
  static final String FILE_CODE = "SY180";

  /** The undo history of the design; the UndoListener fills it from undoSupport. */
  public javax.swing.undo.UndoManager undoManager = new javax.swing.undo.UndoManager();

  /** The Undo and Redo menu entries; updateUndoState keeps them in step with the history. */
  public javax.swing.Action undoAction;
  public javax.swing.Action redoAction;

  /** The View menu entries that the speed and presentation actions relabel or lock. */
  public static javax.swing.JMenuItem speedMenuItem;
  public static javax.swing.JMenuItem presentationMenuItem;
  /** The entry that cannot be used during a presentation (New design). */
  public static javax.swing.JMenuItem presentationLockedItem;

  /**
   * The start dialog: page "start" offers a new design, the saved designs of the Orders folder,
   * the template gallery and the file chooser; page "module" offers the module families. It is
   * both the popup that the mode and file actions close and the settings panel that the start
   * and hide actions show and hide.
   */
  public StartDialog popup;
  public StartDialog settingsPanel;

  /** The template gallery (TemplateDialog over the templates folder); made on first use. */
  public static TemplateDialog templateDialog;

  /** The start dialog (see popup). */
  public static class StartDialog extends javax.swing.JDialog {
    final java.awt.CardLayout cards = new java.awt.CardLayout();
    final javax.swing.JPanel pages = new javax.swing.JPanel(cards);
    final javax.swing.JPanel module = new javax.swing.JPanel(new java.awt.GridLayout(0, 1, 5, 5));
    final javax.swing.JButton kSeries;

    StartDialog(System180 owner) {
      super(owner, messages.getString("startDialog.title"));
      javax.swing.JPanel start = new javax.swing.JPanel(new java.awt.GridLayout(0, 1, 5, 5));
      start.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));
      start.add(new javax.swing.JButton(new StartAction(owner, messages.getString("startDialog.new"), null)));
      javax.swing.JPanel recent = new javax.swing.JPanel(new java.awt.GridLayout(0, 4, 5, 5));
      File[] files = new File(dataDir, "Orders").listFiles((dir, name) -> name.endsWith(".sy8") || name.endsWith(".sy7"));
      if (files != null) {
        java.util.Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (int i = 0; i < files.length && i < 8; i++) {
          String name = files[i].getName();
          recent.add(new javax.swing.JButton(new OpenFileAction(owner, name.substring(0, name.length() - 4), null, files[i])));
        }
      }
      start.add(recent);
      start.add(new javax.swing.JButton(owner.templatesAction));
      start.add(new javax.swing.JButton(owner.openAction));
      start.add(new javax.swing.JButton(new HidePanelAction(owner, messages.getString("startDialog.close"), null, null)));
      pages.add(start, "start");

      module.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));
      module.add(new javax.swing.JButton(new MenuAction(owner, messages.getString("startDialog.mode.B"),
          icon("MODE_ES.png"), null, 0)));
      kSeries = new javax.swing.JButton(new MenuAction(owner, messages.getString("startDialog.mode.K"), null, null, 0x100000));
      module.add(new javax.swing.JButton(new HidePanelAction(owner, messages.getString("startDialog.close"), null, null)));
      pages.add(module, "module");

      getContentPane().add(pages);
      pack();
      setLocationRelativeTo(owner);
    }

    /** Shows the dialog at its module page, where a new design picks its module family. */
    public void showInitial() {
      // The K series is offered only where the licence of the login (which may come after the
      // dialog was made) includes it.
      module.remove(kSeries);
      if ((getUserMode() & 0x100000) != 0) {
        module.add(kSeries, 1);
      }
      pack();
      cards.show(pages, "module");
      setVisible(true);
    }
  }

  static javax.swing.Icon icon(String name) {
    java.awt.Image image = loadImage(name, true);
    return image == null ? null : new javax.swing.ImageIcon(image);
  }

  /** File menu: Open... shows the file chooser over the Orders folder. */
  public javax.swing.Action openAction = new javax.swing.AbstractAction(messages.getString("menu.open")) {
    public void actionPerformed(java.awt.event.ActionEvent e) {
      if (popup != null) popup.setVisible(false);
      chooseFile();
    }
  };

  /** File menu: Templates... shows the template gallery. */
  public javax.swing.Action templatesAction = new javax.swing.AbstractAction(messages.getString("menu.templates")) {
    public void actionPerformed(java.awt.event.ActionEvent e) {
      if (popup != null) popup.setVisible(false);
      showTemplates();
    }
  };

  /**
   * The folder of the template designs: the setting "templateDir", by default Templates in the
   * data directory.
   */
  public static File getTemplateFolder() {
    return new File(settings.getProperty("templateDir", new File(dataDir, "Templates").getPath()));
  }

  /** Shows the template gallery; the first call makes it (it shows itself). */
  public void showTemplates() {
    File folder = getTemplateFolder();
    folder.mkdirs();
    if (templateDialog == null) {
      templateDialog = new TemplateDialog(this, folder);
    } else {
      templateDialog.refresh();
    }
  }

  /**
   * The file chooser of Open: design files (.sy8, .sy7, .sy6) of the Orders folder, with the
   * preview of the selected file beside the list.
   */
  public void chooseFile() {
    javax.swing.JFileChooser chooser = new javax.swing.JFileChooser(new File(dataDir, "Orders"));
    chooser.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("System180", "sy8", "sy7", "sy6"));
    chooser.setAccessory(new PreviewPanel(chooser, 200, 150));
    if (chooser.showOpenDialog(this) == javax.swing.JFileChooser.APPROVE_OPTION) {
      readFile(chooser.getSelectedFile().getPath());
    }
  }

  /** The number of open designs with unsaved changes (0 or 1): a new one starts only at 0. */
  public int getOpenDocumentCount() {
    return modified ? 1 : 0;
  }

  /**
   * Starts a new design: an empty model, no file, no undo history, the document versions of a
   * new design.
   */
  public void beginDocument() {
    undoManager.discardAllEdits();
    updateUndoState();
    AppearanceFactory.resetScene(true);
    fileName = "";
    filePath = "";
    currentVersion = "10.0.4";
    displayVersion = "10.0.4";
    setModified(false);
  }

  /** The view mode of the 3D view (2 for a new design); a change drops the selection. */
  public void showPage(int page) {
    view.setSelectionMode(page);
  }

  /**
   * The number of modules of the design: the module family (setMode) can be changed only while
   * the design is empty.
   */
  public int currentMode() {
    return AppearanceFactory.getComponentListCount();
  }

  /**
   * Picks the module family of the design: 0x100000 the K series, any other the standard modules;
   * their menus come up with the finishes stored in the settings, and the first module of the
   * function stored for the family is built; the design starts with no undo history.
   */
  public void setMode(int mode) {
    AppearanceFactory.applyModeFromPrefs(mode);
    AppearanceFactory.buildShape(0);
    undoManager.discardAllEdits();
    updateUndoState();
  }

  /** After the start dialog was closed: the main window and its 3D view take the focus. */
  public void restoreMainView() {
    toFront();
    AppearanceFactory.renderer.requestFocusInWindow();
  }

  /** Shows the start dialog at its start page. */
  public void showStartDialog() {
    if (popup == null) {
      popup = new StartDialog(this);
      settingsPanel = popup;
    }
    popup.cards.show(popup.pages, "start");
    popup.setVisible(true);
  }

  /** Enables and names the Undo and Redo entries after the undo history changed. */
  public void updateUndoState() {
    if (undoAction != null) {
      undoAction.setEnabled(undoManager.canUndo());
      undoAction.putValue(javax.swing.Action.NAME, undoManager.getUndoPresentationName());
    }
    if (redoAction != null) {
      redoAction.setEnabled(undoManager.canRedo());
      redoAction.putValue(javax.swing.Action.NAME, undoManager.getRedoPresentationName());
    }
  }

  // ----- Login, update notice, software list, changelog, about, help, preferences, desktop -----

  /**
   * The address the program fetches from over HTTP, with its base (scheme and host) replaced by
   * the setting that points it at this machine: the system property "system180.httpBase", else
   * the settings key "httpBase" (e.g. http://127.0.0.1:8000). Without either the address stays as
   * the code names it.
   */
  public static String serverUrl(String address) {
    String base = System.getProperty("system180.httpBase", settings.getProperty("httpBase", ""));
    if (base.length() == 0) {
      return address;
    }
    if (base.endsWith("/")) {
      base = base.substring(0, base.length() - 1);
    }
    return base + address.substring(address.indexOf('/', address.indexOf("//") + 2));
  }

  /** The version of this program, which the update check compares with the software list. */
  public static String programVersion = "10.6.0";

  /** The name of this program's row in the software list. */
  public static String programName = "System180";

  /**
   * Looks this program up in the software list (name;version;label;platform;file;instruction;
   * type, as SoftwareUpdateDialog reads it): its newer version and the address of its download
   * page (the file of the row, next to the list), or null when the list names no newer version or
   * cannot be read.
   */
  public static String[] findUpdate() {
    try (java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(
        new java.net.URL(serverUrl("http://updates.example/software/list.csv")).openConnection(proxy()).getInputStream(), "UTF-8"))) {
      for (String line; (line = in.readLine()) != null;) {
        String[] fields = line.split(";", -1);
        if (fields.length > 4 && fields[0].equals(programName)
            && !isNewerVersion(programVersion, fields[1].trim())) {
          return new String[] {fields[1].trim(), serverUrl("http://updates.example/software/" + fields[4])};
        }
      }
    } catch (IOException e) {
      log.println("update check: " + e);
    }
    return null;
  }

  /** The update notice last shown. */
  public static UpdateDialog updateDialog;

  /**
   * The update check: reads the software list off the event thread and shows the update notice
   * when it names a newer version (at start), or with always also the notice's generic message
   * (no newer version known) when it names none or cannot be read.
   */
  public void checkForUpdate(boolean always) {
    Thread check = new Thread(() -> {
      String[] update = findUpdate();
      if (update != null || always) {
        SwingUtilities.invokeLater(() -> {
          updateDialog = new UpdateDialog(this);
          updateDialog.showUpdateContent(programVersion, update == null ? null : update[0],
              update == null ? null : update[1]);
          updateDialog.setVisible(true);
        });
      }
    }, "update check");
    check.setDaemon(true);
    check.start();
  }

  /** The software list (old-style update): its action button reports to actionPerformed. */
  public static com.melvarex.SoftwareUpdateDialog softwareUpdateDialog;

  public void showSoftwareUpdate() {
    if (softwareUpdateDialog == null) {
      softwareUpdateDialog = new com.melvarex.SoftwareUpdateDialog(this, messages.getString("menu.help.software"),
          proxyHost(), settings.getProperty("proxyPort", ""));
      softwareUpdateDialog.setModal(false);
      softwareUpdateDialog.setLocationRelativeTo(this);
    }
    softwareUpdateDialog.setVisible(true);
    softwareUpdateDialog.loadSoftwareList(programVersion, null, true);
  }

  /**
   * The proxy of the preferences while it is on, as SoftwareUpdateDialog.setProxy makes it (a
   * port that is no number is 0), with ProxyAuthenticator asking for its login; else no proxy.
   */
  static java.net.Proxy proxy() {
    if (proxyHost().length() == 0) {
      return java.net.Proxy.NO_PROXY;
    }
    int port = 0;
    try {
      port = Integer.parseInt(settings.getProperty("proxyPort", ""));
    } catch (NumberFormatException e) {
    }
    java.net.Authenticator.setDefault(new ProxyAuthenticator());
    return new java.net.Proxy(java.net.Proxy.Type.HTTP, new java.net.InetSocketAddress(proxyHost(), port));
  }

  /** The proxy host of the preferences while the proxy is on, else "". */
  static String proxyHost() {
    return "true".equals(settings.getProperty("useProxyServer")) ? settings.getProperty("proxyHost", "") : "";
  }

  /**
   * The action button of the software list: search again, install (download) the packages ticked
   * in the list, continue (open the downloaded disk image) or quit so the installer can run.
   */
  public void actionPerformed(java.awt.event.ActionEvent e) {
    if (softwareUpdateDialog == null || e.getSource() != softwareUpdateDialog.getPanel().getActionButton()) {
      return;
    }
    String command = softwareUpdateDialog.getPanel().getActionButton().getText();
    if (command.equals("Installieren")) {
      javax.swing.JTable table = softwareUpdateDialog.getPanel().getTable();
      for (int row = 0; row < table.getRowCount(); row++) {
        if (!Boolean.TRUE.equals(table.getValueAt(row, 1))) {
          continue;
        }
        for (Object o : softwareUpdateDialog.getRows()) {
          java.util.ArrayList r = (java.util.ArrayList) o;
          if (r.get(2).equals(table.getValueAt(row, 2)) && r.get(3).equals(table.getValueAt(row, 3))
              && r.get(4).equals(table.getValueAt(row, 4))) {
            softwareUpdateDialog.launchTask(serverUrl("http://updates.example/software/") + r.get(2) + "." + r.get(8),
                r.get(7).toString(), r.get(2).toString());
          }
        }
      }
    } else if (command.equals("Fortfahren")) {
      softwareUpdateDialog.mountDiskImage();
      shutdown();
    } else if (command.equals("Beenden")) {
      shutdown();
    } else {
      softwareUpdateDialog.loadSoftwareList(programVersion, null, true);
    }
  }

  /** The changelog window (Help menu). */
  public static AboutWindow changelogWindow;

  /** Shows the changelog: that of the K series when the K series is licensed, else the general one. */
  public void showChangelog() {
    if (changelogWindow == null) {
      changelogWindow = new AboutWindow(this, getJava3DVersion(), proxyHost(), settings.getProperty("proxyPort", ""));
      changelogWindow.setTitle(messages.getString("menu.help.changelog"));
    }
    changelogWindow.loadChangelog((getUserMode() & 0x100000) != 0 ? 1 : 0);
    changelogWindow.setLocationRelativeTo(this);
    changelogWindow.setVisible(true);
  }

  /** The version of Java 3D that renders the view. */
  static String getJava3DVersion() {
    return String.valueOf(org.jogamp.java3d.VirtualUniverse.getProperties().get("j3d.version"));
  }

  /** Builds the About window: program name, version and the Java 3D and Java versions. */
  static void createAboutDialog(java.awt.Frame owner) {
    aboutDialog = new javax.swing.JDialog(owner, messages.getString("about.title"), false);
    javax.swing.JLabel text = new javax.swing.JLabel("<html><b>" + messages.getString("frameConstructor")
        + "</b><br>" + messages.getString("about.version") + " " + programVersion + "<br>Java 3D "
        + getJava3DVersion() + "<br>Java " + System.getProperty("java.version") + "</html>");
    text.setBorder(javax.swing.BorderFactory.createEmptyBorder(16, 24, 16, 24));
    aboutDialog.getContentPane().add(text);
    aboutDialog.pack();
  }

  /** The help window (Help menu); mode 1 holds the help of the K series. */
  public static HelpWindow helpWindow;

  /** The flag word that picks the help of the K series (0x100000): that of the licence. */
  public static int getModKeys() {
    return getUserMode();
  }

  /** The placeholder of the login fields while they are empty. */
  static String loginPlaceholder;
  public static com.qualetec.gui.LoginPanel loginPanel;

  /**
   * The dealer login (two steps: the dealer code, then the password). Cancel closes it and the
   * program runs on unregistered.
   */
  public void showLoginDialog() {
    if (loginDialog == null) {
      loginDialog = new javax.swing.JDialog(this, messages.getString("loginDialog.title"), true);
      loginPanel = new com.qualetec.gui.LoginPanel();
      loginPanel.setLoginTarget(profileAddress);
      loginPlaceholder = messages.getString("loginPanel.user.text");
      javax.swing.JPasswordField userField = loginPanel.getUserField();
      javax.swing.JPasswordField passwordField = loginPanel.getPasswordField();
      javax.swing.JButton userButton = loginPanel.getOkButton();
      javax.swing.JButton passwordButton = new javax.swing.JButton(userButton.getText());
      userButton.getParent().add(passwordButton);
      userField.setText(loginPlaceholder);
      passwordField.setText(loginPlaceholder);
      passwordField.setEchoChar((char) 0);
      passwordField.setVisible(false);
      passwordButton.setVisible(false);
      loginPanel.getPasswordLabel().setVisible(false);
      userButton.addActionListener(new PasswordLoginListener(this, loginPanel, loginPlaceholder, userButton,
          userField, passwordField, passwordButton));
      userField.addKeyListener(new PasswordFieldKeyListener(this, userField, loginPanel, loginPlaceholder,
          userButton, passwordField, passwordButton, passwordField));
      passwordButton.addActionListener(new PasswordCheckListener(this, loginPanel, loginPlaceholder));
      passwordField.addKeyListener(new PasswordEchoKeyListener(this, loginPanel, passwordField, loginPlaceholder));
      loginPanel.getCancelButton().addActionListener(e -> loginDialog.setVisible(false));
      loginDialog.getContentPane().add(loginPanel);
      loginDialog.pack();
    }
    loginDialog.setLocationRelativeTo(this);
    loginDialog.setVisible(true);
  }

  /** The preferences dialog: the mail server and the proxy. */
  public static javax.swing.JDialog preferencesDialog;
  public static javax.swing.JCheckBox useDefinedServerCheckBox;
  public static javax.swing.JTextField smtpField;
  public static javax.swing.JTextField smtpUsernameField;
  public static javax.swing.JPasswordField smtpPasswordField;
  public static javax.swing.JCheckBox useProxyServerCheckBox;
  public static javax.swing.JTextField proxyHostField;
  public static javax.swing.JTextField proxyPortField;

  /** The settings of this installation's agent that the preferences write: the settings. */
  public static Properties currentAgent = settings;
  /** The salesman whose offers are made (the one chosen in the salesman panel), if any. */
  public static Customer2 currentAccount;

  /** Shows the preferences, filled from the settings. */
  public void preferences() {
    if (preferencesDialog == null) {
      preferencesDialog = new javax.swing.JDialog(this, messages.getString("preferences.title"), true);
      useDefinedServerCheckBox = new javax.swing.JCheckBox(messages.getString("preferences.useDefinedServer"));
      smtpField = new javax.swing.JTextField(20);
      smtpUsernameField = new javax.swing.JTextField(20);
      smtpPasswordField = new javax.swing.JPasswordField(20);
      useProxyServerCheckBox = new javax.swing.JCheckBox(messages.getString("preferences.useProxyServer"));
      proxyHostField = new javax.swing.JTextField(20);
      proxyPortField = new javax.swing.JTextField(6);
      preferencesTabbedPane = new javax.swing.JTabbedPane();
      javax.swing.JTabbedPane tabs = preferencesTabbedPane;
      tabs.addTab(messages.getString("preferences.mail"), formPanel(useDefinedServerCheckBox,
          "preferences.smtp", smtpField, "preferences.smtpUsername", smtpUsernameField,
          "preferences.smtpPassword", smtpPasswordField));
      tabs.addTab(messages.getString("preferences.salesmen"), createSalesmanPanel());
      preferencesSalesmanPanel = salesmanPanel;
      salesmanPanel.getSalesmanComboBox().addActionListener(e -> updateResellerTab());
      resellerTab = createResellerTab();
      tabs.addTab(messages.getString("preferences.proxy"), formPanel(useProxyServerCheckBox,
          "preferences.proxyHost", proxyHostField, "preferences.proxyPort", proxyPortField));
      javax.swing.JButton ok = new javax.swing.JButton(messages.getString("preferences.ok"));
      ok.addActionListener(new ApplyListener(this));
      javax.swing.JButton cancel = new javax.swing.JButton(messages.getString("preferences.cancel"));
      cancel.addActionListener(new HideDialogListener(this, preferencesDialog));
      javax.swing.JPanel buttons = new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));
      buttons.add(cancel);
      buttons.add(ok);
      preferencesDialog.getContentPane().add(tabs, java.awt.BorderLayout.CENTER);
      preferencesDialog.getContentPane().add(buttons, java.awt.BorderLayout.SOUTH);
      preferencesDialog.getRootPane().setDefaultButton(ok);
      preferencesDialog.pack();
    }
    useDefinedServerCheckBox.setSelected(!"false".equals(settings.getProperty("useDefinedServer", "true")));
    smtpField.setText(settings.getProperty("smtp", ""));
    smtpUsernameField.setText(settings.getProperty("smtpUsername", ""));
    String stored = settings.getProperty("smtpPassword", "");
    smtpPasswordField.setText(stored.length() == 0 ? "" : decryptPassword(decodePassword(stored)));
    useProxyServerCheckBox.setSelected("true".equals(settings.getProperty("useProxyServer")));
    proxyHostField.setText(settings.getProperty("proxyHost", ""));
    proxyPortField.setText(settings.getProperty("proxyPort", ""));
    salesmanPanel = preferencesSalesmanPanel;
    loadAgents();
    updateResellerTab();
    preferencesDialog.pack();
    preferencesDialog.setLocationRelativeTo(this);
    preferencesDialog.setVisible(true);
  }

  /** A tab of the preferences: the check box, then one labelled field a row. */
  static javax.swing.JPanel formPanel(javax.swing.JCheckBox box, Object... rows) {
    javax.swing.JPanel panel = new javax.swing.JPanel(new java.awt.GridBagLayout());
    panel.setBorder(javax.swing.BorderFactory.createEmptyBorder(8, 8, 8, 8));
    java.awt.GridBagConstraints c = new java.awt.GridBagConstraints();
    c.insets = new java.awt.Insets(3, 3, 3, 3);
    c.anchor = java.awt.GridBagConstraints.WEST;
    c.gridwidth = 2;
    panel.add(box, c);
    c.gridwidth = 1;
    for (int i = 0; i < rows.length; i += 2) {
      c.gridy = i / 2 + 1;
      c.gridx = 0;
      panel.add(new javax.swing.JLabel(messages.getString((String) rows[i])), c);
      c.gridx = 1;
      panel.add((java.awt.Component) rows[i + 1], c);
    }
    return panel;
  }

  /**
   * Writes the mail server and proxy of the preferences into the agent's settings and stores
   * them: the SMTP server, user and password (scrambled, then encoded) only while the program's
   * own server is off, the proxy host and port only while the proxy is on.
   */
  public void writeConnectionSettings(Properties agent) {
    boolean defined = useDefinedServerCheckBox.isSelected();
    agent.setProperty("useDefinedServer", Boolean.toString(defined));
    if (!defined) {
      agent.setProperty("smtp", smtpField.getText());
      agent.setProperty("smtpUsername", smtpUsernameField.getText());
      agent.setProperty("smtpPassword", encodeText(scramblePassword(this, new String(smtpPasswordField.getPassword()))));
    }
    boolean proxy = useProxyServerCheckBox.isSelected();
    agent.setProperty("useProxyServer", Boolean.toString(proxy));
    if (proxy) {
      agent.setProperty("proxyHost", proxyHostField.getText());
      agent.setProperty("proxyPort", proxyPortField.getText());
    }
    storeProperties(agent);
  }

  /**
   * Writes the details of the salesman panel into the salesman whose offers are made and stores
   * the salesmen; without such a salesman or panel there is nothing to write.
   */
  public void writeOfferFields(Customer2 account) {
    if (account == null || salesmanPanel == null) {
      return;
    }
    account.setFirstName(salesmanPanel.getFirstField().getText());
    account.setLastName(salesmanPanel.getSecondField().getText());
    account.setPhone(salesmanPanel.getThirdField().getText());
    account.setEmail(salesmanPanel.getFourthField().getText());
    saveAgents();
  }

  /**
   * The desktop handlers (About, Preferences, Quit, opening files); the platform offers them on
   * macOS only.
   */
  void installDesktopHandlers() {
    if (!isMac || !java.awt.Desktop.isDesktopSupported()) {
      return;
    }
    java.awt.Desktop desktop = java.awt.Desktop.getDesktop();
    desktop.setAboutHandler(new ShowAboutHandler(this));
    desktop.setPreferencesHandler(new ShowPreferencesHandler(this));
    desktop.setQuitHandler(new QuitRequestHandler(this));
    desktop.setOpenFileHandler(new OpenFilesListener(this));
    desktop.setOpenURIHandler(new OpenUriListener(this));
  }

  /**
   * The start-up steps of the login job: the About and help windows, the desktop handlers, the
   * login (modal), then the K-series notice if the login granted the K series (unless "do not
   * show" was ticked) and the update check.
   */
  public void startLogin() {
    createAboutDialog(this);
    helpWindow = new HelpWindow(this);
    installDesktopHandlers();
    SwingUtilities.invokeLater(() -> {
      showLoginDialog();
      if ((getUserMode() & 0x100000) != 0 && !"true".equals(settings.getProperty("TS-K_doNotShow"))) {
        showKSeriesInfo();
      }
      checkForUpdate(false);
    });
  }

  /**
   * The K-series configuration dialog (ButtonDialog with the ModelPanel): the maximum width and
   * depth (TS-K_maxW, TS-K_maxD), the category buttons CT, HD and WB, the two front-end check
   * boxes, "do not show again", OK (saves and builds the K4 workstation) and close (without saving).
   */
  public ButtonDialog infoDialog;

  public void showKSeriesInfo() {
    if (infoDialog == null) {
      infoDialog = new ButtonDialog(this, 2);
      infoDialog.setTitle(messages.getString("kseries.title"));
      infoDialog.addWindowListener(new WindowClosingAdapter(this));
      com.qualetec.gui.ModelPanel panel = (com.qualetec.gui.ModelPanel) infoDialog.getPanel();
      javax.swing.JLabel text = new javax.swing.JLabel(messages.getString("kseries.text"));
      javax.swing.JPanel categories = new javax.swing.JPanel();
      javax.swing.JButton ct = new javax.swing.JButton(messages.getString("kseries.ct"));
      ct.addActionListener(new CtCategoryAction(this));
      javax.swing.JButton hd = new javax.swing.JButton(messages.getString("kseries.hd"));
      hd.addActionListener(new StartListener(this));
      javax.swing.JButton wb = new javax.swing.JButton(messages.getString("kseries.wb"));
      wb.addActionListener(new ResetLayoutListener(this));
      categories.add(ct);
      categories.add(hd);
      categories.add(wb);
      panel.add(text, 0);
      panel.add(categories, 2);
      // The maximum sizes that the categories and front ends fit the workstation into; stored on
      // each change, at first those of the saved workstation.
      javax.swing.JSpinner maxW = panel.getMaxWidthSpinner();
      javax.swing.JSpinner maxD = panel.getMaxDepthSpinner();
      maxW.addChangeListener(e -> settings.setProperty("TS-K_maxW", maxW.getValue().toString()));
      maxD.addChangeListener(e -> settings.setProperty("TS-K_maxD", maxD.getValue().toString()));
      maxW.setValue(Integer.valueOf(settings.getProperty("TS-K_maxW", String.valueOf((int) (
          AppearanceFactory.kCount * AppearanceFactory.kFirst + AppearanceFactory.kAngleA
          + AppearanceFactory.kAngleB)))));
      maxD.setValue(Integer.valueOf(settings.getProperty("TS-K_maxD",
          String.valueOf((int) AppearanceFactory.kDepth))));
      // The front ends belong to the WB category: hidden until ResetLayoutListener shows them.
      panel.getFrontEnd1CheckBox().setVisible(false);
      panel.getFrontEnd2CheckBox().setVisible(false);
      panel.getFrontEnd1CheckBox().setSelected("true".equals(settings.getProperty("TS-K_frontEnd1")));
      panel.getFrontEnd2CheckBox().setSelected("true".equals(settings.getProperty("TS-K_frontEnd2")));
      panel.getFrontEnd1CheckBox().addActionListener(new FrontEndListener(this));
      panel.getFrontEnd2CheckBox().addActionListener(new AltFrontEndListener(this));
      javax.swing.JCheckBox doNotShow = new javax.swing.JCheckBox(messages.getString("kseries.doNotShow"));
      doNotShow.setSelected("true".equals(settings.getProperty("TS-K_doNotShow")));
      doNotShow.addActionListener(new DoNotShowListener(this));
      panel.add(doNotShow);
      javax.swing.JPanel south = new javax.swing.JPanel();
      javax.swing.JButton ok = new javax.swing.JButton("OK");
      ok.addActionListener(new SaveAndExitListener(this));
      south.add(ok);
      south.add(new javax.swing.JButton(new CloseDialogAction(this, messages.getString("kseries.close"), null, null)));
      panel.add(south);
    }
    infoDialog.showDialog();
  }

  /**
   * The K-series depth for the maximum depth TS-K_maxD: the deepest 90 mm step of the K depths
   * (810 to 1620) that is not above maxD; 810 when maxD is smaller.
   */
  public float convertDepth(int maxD) {
    return Math.max(810, Math.min(1620, maxD / 90 * 90));
  }

  /**
   * Fits the K-series workstation into the maximum width TS-K_maxW: the largest bay count of
   * EK.allowedCounts whose width (kCount * kFirst + kAngleA + kAngleB, as getTotalWidth) is not
   * above maxW and that EK.validateSize takes for the set depth and sides; the smallest count
   * when none fits.
   */
  public void applyMaxWidth(int maxW) {
    int count = EK.allowedCounts[0];
    for (int i = 0; i < EK.allowedCounts.length; i++) {
      float inner = EK.allowedCounts[i] * AppearanceFactory.kFirst - (AppearanceFactory.kAngleA == 810f ? 0f : 270f)
          - (AppearanceFactory.kAngleB == 810f ? 0f : 270f);
      if (EK.allowedCounts[i] * AppearanceFactory.kFirst + AppearanceFactory.kAngleA + AppearanceFactory.kAngleB <= maxW
          && (AppearanceFactory.kDepth >= 1080f || inner <= 1620f)
          && ((AppearanceFactory.faceFlags & EK.TWO_SIDED) == 0 || inner <= 2700f)) {
        count = EK.allowedCounts[i];
      }
    }
    AppearanceFactory.kCount = count;
  }

  /** Hides the open dialogs of the main window. */
  public void closeDialogs() {
    for (java.awt.Window window : getOwnedWindows()) {
      if (window instanceof java.awt.Dialog && window.isVisible()) {
        window.setVisible(false);
      }
    }
  }

  /** The Help menu (and the preferences) of the main window. */
  {
    javax.swing.JMenuBar bar = getJMenuBar();
    if (bar == null) {
      bar = new javax.swing.JMenuBar();
      setJMenuBar(bar);
    }
    javax.swing.JMenu menu = new javax.swing.JMenu(messages.getString("menu.help"));
    menu.add(new ShowWindowAction(this, messages.getString("menu.help.help"),
        javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F1, 0)));
    Object[][] items = {{"menu.help.changelog", (java.awt.event.ActionListener) e -> showChangelog()},
        {"menu.help.update", (java.awt.event.ActionListener) e -> checkForUpdate(true)},
        {"menu.help.software", (java.awt.event.ActionListener) e -> showSoftwareUpdate()},
        {"menu.help.login", (java.awt.event.ActionListener) e -> showLoginDialog()},
        {"menu.help.preferences", new ShowPreferencesListener(this)},
        {"menu.help.about", new ShowAboutListener(this)}};
    for (Object[] item : items) {
      javax.swing.JMenuItem mi = new javax.swing.JMenuItem(messages.getString((String) item[0]));
      mi.addActionListener((java.awt.event.ActionListener) item[1]);
      menu.add(mi);
    }
    bar.add(menu);
  }

  /** Reports a file that could not be opened or saved in the status line and the log. */
  void reportFileError(String key, String path, Exception e) {
    String text = java.text.MessageFormat.format(messages.getString(key), path);
    statusLabel.setText(text);
    log.println(text);
    if (e != null) e.printStackTrace(log);
  }

  /**
   * Opens a design file (.sy8, older .sy7 and .sy6): a String file code, int -12, the String
   * version, for versions after 8.4.0.0 int -13 and the version the design was created with,
   * for versions after 6.0.0.8 a map (key 21: the preview image), then the list of modules.
   * Older class names are mapped by CompatibleObjectInputStream. The modules replace the design;
   * a missing file or one that is no design is reported and leaves the design as it was.
   */
  public void readFile(String path) {
    if (!new File(path).exists() && new File(path + ".sy8").exists()) {
      path = path + ".sy8";
    }
    String oldVersion = currentVersion;
    String oldCreated = displayVersion;
    java.util.List modules;
    try (CompatibleObjectInputStream in = new CompatibleObjectInputStream(new FileInputStream(path))) {
      in.setObjectInputFilter(CompatibleObjectInputStream.DESIGN_FILTER);
      in.readObject();
      if (in.readInt() != -12) {
        reportFileError("file.notDesign.msg", path, null);
        return;
      }
      String version = (String) in.readObject();
      String created = version;
      if (isNewerVersion(version, "8.4.0.0")) {
        if (in.readInt() == -13) {
          created = (String) in.readObject();
        }
      }
      if (isNewerVersion(version, "6.0.0.8")) {
        in.readObject();
      }
      // The parts pick their data layout by the version while they are read.
      currentVersion = version;
      displayVersion = created;
      modules = (java.util.List) in.readObjectForVersion(version);
    } catch (java.io.FileNotFoundException e) {
      reportFileError("file.missing.msg", path, null);
      return;
    } catch (IOException | ClassNotFoundException | ClassCastException e) {
      currentVersion = oldVersion;
      displayVersion = oldCreated;
      reportFileError("file.notDesign.msg", path, e);
      return;
    }
    undoManager.discardAllEdits();
    updateUndoState();
    AppearanceFactory.resetScene(false);
    for (Object module : modules) {
      if (module instanceof FurnitureModule) {
        AppearanceFactory.addComponent((FurnitureModule) module, true);
      }
    }
    AppearanceFactory.refresh(true);
    defaultViewAction.actionPerformed(null);
    File file = new File(path);
    fileName = file.getName();
    filePath = file.getPath();
    setModified(false);
    statusLabel.setText(fileName);
  }

  /**
   * Writes the design to dir + name with the extension .sy8 in the format readFile reads,
   * with the preview image under key 21 of the map (none when preview is null). With
   * asDocument the file becomes the file of the design and the design counts as saved.
   */
  public void saveFile(String dir, String name, boolean asDocument, java.awt.image.BufferedImage preview) {
    // an older design (.sy7, .sy6) is saved in the current format beside it
    String base = name.endsWith(".sy8") || name.endsWith(".sy7") || name.endsWith(".sy6")
        ? name.substring(0, name.length() - 4) : name;
    File file = new File(dir, base + ".sy8");
    try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(new FileOutputStream(file))) {
      out.writeObject(FILE_CODE);
      out.writeInt(-12);
      out.writeObject(PROGRAM_VERSION);
      out.writeInt(-13);
      out.writeObject(displayVersion);
      java.util.HashMap meta = new java.util.HashMap();
      if (preview != null) {
        meta.put(21, new SerializableImage(preview));
      }
      out.writeObject(meta);
      out.writeObject(AppearanceFactory.getComponentList());
    } catch (IOException e) {
      reportFileError("file.notSaved.msg", file.getPath(), e);
      return;
    }
    if (asDocument) {
      fileName = file.getName();
      filePath = file.getPath();
      setModified(false);
      statusLabel.setText(fileName);
    }
  }

  /**
   * File menu Save: writes the design to its file, or, for a new design, to the file the user
   * names in the Orders folder; the preview is a 100 pixel wide picture of the 3D view.
   */
  public void saveDocument() {
    String path = filePath;
    if (path.length() == 0) {
      javax.swing.JFileChooser chooser = new javax.swing.JFileChooser(new File(dataDir, "Orders"));
      chooser.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("System180", "sy8"));
      if (chooser.showSaveDialog(this) != javax.swing.JFileChooser.APPROVE_OPTION) {
        return;
      }
      path = chooser.getSelectedFile().getPath();
    }
    java.awt.image.BufferedImage preview = null;
    if (view != null && view.isShowing()) {
      preview = AppearanceFactory.captureImage(AppearanceFactory.getBackgroundColor(), 100, -1);
    }
    File file = new File(path);
    saveFile(file.getParent(), file.getName(), true, preview);
  }

  /** File menu Reload: reads the design file again, dropping the changes since it was saved. */
  public void reloadDocument() {
    if (filePath.length() > 0) {
      readFile(filePath);
    }
  }

  /** File menu Refresh: rebuilds the accessory menu (reload) and the bounds and totals. */
  public void reloadAll(boolean reload) {
    AppearanceFactory.reloadScene(reload);
    AppearanceFactory.refresh(true);
  }

  /**
   * Joins the document, undo and view commands to the main window: the UndoListener on
   * undoSupport and the File, Edit and View menus.
   */
  void initDocumentMenus() {
    AppearanceFactory.system = this;
    undoSupport.addUndoableEditListener(new UndoListener(this));
    int menuKey = java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
    javax.swing.JMenuBar bar = getJMenuBar() != null ? getJMenuBar() : new javax.swing.JMenuBar();
    javax.swing.JMenu file = new javax.swing.JMenu(messages.getString("menu.file"));
    presentationLockedItem = file.add(new StartAction(this, messages.getString("startDialog.new"),
        javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_N, menuKey)));
    file.add(openAction);
    file.add(templatesAction);
    file.add(new SaveAction(this, messages.getString("menu.save"), null,
        javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_S, menuKey)));
    file.add(new ReloadAction(this, messages.getString("menu.reload"), null, null));
    file.add(new RefreshAction(this, messages.getString("menu.refresh"),
        javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F5, 0)));
    bar.add(file, 0);
    javax.swing.JMenu edit = new javax.swing.JMenu(messages.getString("menu.edit"));
    undoAction = new UndoAction(this, messages.getString("menu.undo"),
        javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_Z, menuKey));
    redoAction = new RedoAction(this, messages.getString("menu.redo"),
        javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_Y, menuKey));
    edit.add(undoAction);
    edit.add(redoAction);
    bar.add(edit, 1);
    javax.swing.JMenu show = new javax.swing.JMenu(messages.getString("menu.view"));
    speedMenuItem = show.add(new FastModeAction(this, "Besser", null, false));
    presentationMenuItem = show.add(new PresentationAction(messages.getString("presentationMenuItem.disabled"), null, false));
    show.add(new MemoryMonitorAction(this, messages.getString("menu.memory"), null));
    bar.add(show, 2);
    setJMenuBar(bar);
    updateUndoState();
  }

  /**
   * The splash window: the logo, shown while the program starts and hidden when the main window
   * is ready; a mouse press on it hides it sooner (DialogHideOnPressListener).
   */
  public static java.awt.Window splashWindow;

  static void showSplash() {
    javax.swing.JWindow splash = new javax.swing.JWindow();
    java.awt.Image logo = loadImage("s180_big.png", false);
    if (logo != null) {
      splash.getContentPane().add(new javax.swing.JLabel(new javax.swing.ImageIcon(logo)));
    }
    splash.addMouseListener(new DialogHideOnPressListener(frame));
    splash.pack();
    splash.setLocationRelativeTo(null);
    splashWindow = splash;
    splash.setVisible(true);
  }

  /**
   * The shared message dialog (modal): a message and an OK button, which HidePanelListener
   * hides. showMessage puts a text into it and shows it over the main window.
   */
  public static javax.swing.JDialog messageDialog;
  static com.qualetec.gui.MessagePanel messagePanel;

  public static void showMessage(String text) {
    if (messageDialog == null) {
      messageDialog = new javax.swing.JDialog(frame, messages.getString("frameConstructor"), true);
      messagePanel = new com.qualetec.gui.MessagePanel();
      messagePanel.getExtraButton().setVisible(false);
      messagePanel.getOkButton().addActionListener(new HidePanelListener(frame));
      messageDialog.getRootPane().setDefaultButton(messagePanel.getOkButton());
      messageDialog.getContentPane().add(messagePanel);
    }
    messagePanel.getMessageLabel().setText(text);
    messageDialog.pack();
    messageDialog.setLocationRelativeTo(frame);
    messageDialog.setVisible(true);
  }

  /** The logo at the foot of the printed page (ReportPrintable draws it at the bottom right). */
  public static java.awt.Image footerImage = loadImage("s180_big.png", true);

  /**
   * The File menu of the menu bar; the bar and the menu are made on first use. Menus open as
   * heavyweight popups so that they show over the 3D canvas.
   */
  public javax.swing.JMenu getFileMenu() {
    javax.swing.JPopupMenu.setDefaultLightWeightPopupEnabled(false);
    javax.swing.JMenuBar bar = getJMenuBar();
    if (bar == null) {
      bar = new javax.swing.JMenuBar();
      setJMenuBar(bar);
    }
    String title = messages.getString("menu.file");
    for (int i = 0; i < bar.getMenuCount(); i++) {
      if (title.equals(bar.getMenu(i).getText())) {
        return bar.getMenu(i);
      }
    }
    javax.swing.JMenu menu = new javax.swing.JMenu(title);
    bar.add(menu);
    return menu;
  }

  /**
   * Puts page setup, print and the exports of the design (VRML, OBJ with MTL, DXF) into the File
   * menu. Each export asks for the file to write with a save dialog.
   */
  void addPrintAndExportItems() {
    int mask = java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
    javax.swing.JMenu menu = getFileMenu();
    menu.add(new PageSetupAction(this, messages.getString("menu.pageSetup"), null,
        javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_P,
            mask | java.awt.event.InputEvent.SHIFT_DOWN_MASK)));
    menu.add(new PrintAction(this, messages.getString("menu.print"), null,
        javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_P, mask)));
    menu.addSeparator();
    final String[][] exports = {{"menu.exportVrml", ".wrl"}, {"menu.exportObj", ".obj"},
        {"menu.exportDxf", ".dxf"}};
    for (final String[] export : exports) {
      menu.add(new javax.swing.AbstractAction(messages.getString(export[0])) {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          java.awt.FileDialog dialog = new java.awt.FileDialog(System180.this,
              messages.getString(export[0]), java.awt.FileDialog.SAVE);
          dialog.setFilenameFilter(new ExtensionFilter(System180.this,
              new String[] {export[1]}, new String[] {export[1]}));
          dialog.setVisible(true);
          if (dialog.getFile() == null) {
            return;
          }
          String name = dialog.getFile();
          if (!name.endsWith(export[1])) {
            name = name + export[1];
          }
          File file = new File(dialog.getDirectory(), name);
          try {
            if (export[1].equals(".wrl")) {
              exportVrml(file);
            } else if (export[1].equals(".obj")) {
              exportObj(file);
            } else {
              exportDxf(file);
            }
          } catch (IOException ex) {
            ex.printStackTrace(log);
          }
        }
      });
    }
  }

  /**
   * Writes the modules of the design as VRML 2.0 and copies the textures it names
   * (/models/textures/<name>) into the same folder.
   */
  public static void exportVrml(File file) throws IOException {
    VrmlWriter writer = new VrmlWriter(new FileOutputStream(file));
    try {
      writer.writeScene(AppearanceFactory.getElements().iterator());
    } finally {
      writer.close();
    }
    for (Object url : writer.getTextureUrls()) {
      InputStream in = System180.class.getResourceAsStream("/models/textures/" + url);
      if (in != null) {
        try {
          java.nio.file.Files.copy(in, new File(file.getParentFile(), String.valueOf(url)).toPath(),
              java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } finally {
          in.close();
        }
      }
    }
  }

  /** Writes the modules of the design as a Wavefront OBJ file with its MTL file beside it. */
  public static void exportObj(File file) throws IOException {
    String name = file.getName();
    if (name.endsWith(".obj")) {
      name = name.substring(0, name.length() - 4);
    }
    if (!new ObjExporter(name, file.getAbsoluteFile().getParent() + File.separator, ObjExporter.EXPORT_MATERIALS)
        .writeObjectFile(AppearanceFactory.getElements(), null)) {
      throw new IOException("cannot write " + file);
    }
  }

  /** Writes the modules of the design as DXF: one block per kind of part, placed by inserts. */
  public static void exportDxf(File file) throws IOException {
    DxfWriter2 writer = new DxfWriter2(new FileOutputStream(file));
    try {
      writer.writeDocumentWithBlocks(AppearanceFactory.getElements());
    } finally {
      writer.close();
    }
  }

  /** The front view lines of the model, for the drawing pages of the order. */
  public java.util.ArrayList getFrontLines() {
    return view.collectAllShapes();
  }

  /** The side view lines of the model, for the drawing pages of the order. */
  public java.util.ArrayList getSideLines() {
    return view.buildShapes();
  }

  /** One scale that fits the front, side and top view lines into width by height. */
  public double computeScale(java.util.ArrayList front, java.util.ArrayList side,
      java.util.ArrayList top, int width, int height) {
    return view.computeFitScale(front, side, top, width, height);
  }

  /** Draws the front view lines with their rulers. */
  public void drawFrontView(java.awt.Graphics2D g, java.util.ArrayList lines, double scale,
      Locale locale, int x, int y) {
    view.drawFrontView(g, lines, scale, locale, x, y);
  }

  /** Draws the side view lines with their rulers. */
  public void drawSideView(java.awt.Graphics2D g, java.util.ArrayList lines, double scale,
      Locale locale, int x, int y) {
    view.drawSideView(g, lines, scale, locale, x, y);
  }

  /** Draws the top view of a table (K series) design whose first part is its EK frame. */
  public void drawTopView(java.awt.Graphics2D g, java.util.ArrayList parts, Locale locale,
      int width, int height) {
    TabletopViewPainter.paintDiagram(g, parts, locale, width, height);
  }

  /**
   * The View menu items that the display options relabel: HUD part names (ToggleNameMenuAction)
   * and measurements (ToggleMeasureAction); each label names the opposite action.
   */
  public static javax.swing.JMenuItem nameMenuItem;
  public static javax.swing.JMenuItem measureMenuItem;
  public static javax.swing.JMenuItem shadowMenuItem;

  /** The background colour dialog of the View menu (made on first use, then reused). */
  ColorChooserDialog colorChooserDialog;

  /**
   * The display options in the View menu (part names, measurements, shadows, background colour)
   * and the HUD fitting: WindowResizeListener keeps the HUD menu within the window height. Called
   * once the 3D view has started, as the HUD menu exists from then on.
   */
  void addDisplayItems() {
    javax.swing.JMenuBar bar = getJMenuBar();
    javax.swing.JMenu show = null;
    for (int i = 0; i < bar.getMenuCount(); i++) {
      if (messages.getString("menu.view").equals(bar.getMenu(i).getText())) {
        show = bar.getMenu(i);
      }
    }
    show.addSeparator();
    nameMenuItem = show.add(new ToggleNameMenuAction(this,
        messages.getString(HudCanvas.showTip ? "hideNameMenuItem" : "showNameMenuItem"), null));
    measureMenuItem = show.add(new ToggleMeasureAction(this,
        messages.getString(AppearanceFactory.measuresShown ? "hideMeasureMenuItem" : "showMeasureMenuItem"), null));
    shadowMenuItem = show.add(new ShortcutToggleAction(this,
        messages.getString(AppearanceFactory.shadowsEnabled ? "hideShadowMenuItem" : "showShadowMenuItem"), null, 1));
    show.add(new javax.swing.AbstractAction(messages.getString("menu.background")) {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        if (colorChooserDialog == null) {
          colorChooserDialog = new ColorChooserDialog(System180.this);
          colorChooserDialog.setTitle(messages.getString("menu.background"));
        }
        colorChooserDialog.showFor(AppearanceFactory.getBackgroundColor());
      }
    });
    addComponentListener(new WindowResizeListener(this));
  }

  /**
   * Shadows of the parts (ShortcutToggleAction, mode 1): with flag set, the hub's shadowsEnabled
   * is switched, the shadows of the parts are shown or hidden and the menu item names the
   * opposite action. ShadowGroup builds the floor shadows only while shadowsEnabled is set.
   */
  public static void toggleOption(boolean flag) {
    AppearanceFactory.shadowsEnabled ^= flag;
    for (Object o : AppearanceFactory.collectChildren()) {
      if (o instanceof Component2 && ((Component2) o).overlayGroup != null) {
        for (java.util.Iterator i = ((Component2) o).overlayGroup.getAllChildren(); i.hasNext();) {
          Object next = i.next();
          if (next instanceof ShadowGroup) {
            ((ShadowGroup) next).updateVisibility(AppearanceFactory.shadowsEnabled ? 0f : 1f);
          }
        }
      }
    }
    shadowMenuItem.setText(messages.getString(AppearanceFactory.shadowsEnabled ? "hideShadowMenuItem" : "showShadowMenuItem"));
  }

  // ----- Preferences: the salesmen tab and the reseller tab -----

  /** The tabs of the preferences; the reseller tab stands at index 2 while a salesman is chosen. */
  public static javax.swing.JTabbedPane preferencesTabbedPane;
  public static javax.swing.JComponent resellerTab;
  /** The salesman panel of the preferences (the salesmen dialog of the Orders menu has its own). */
  public static com.qualetec.gui.SalesmanPanel preferencesSalesmanPanel;
  /** The preferences' list of salesman names, kept in the setting "reseller.salesman" ("---;a;b"). */
  public static javax.swing.JComboBox salesmanCombo;
  static javax.swing.JSpinner currencySpinner;
  static javax.swing.JSpinner surchargeSpinner;

  /**
   * The reseller tab: the list of salesman names with New and Delete, and the currency factor
   * and surcharge (%) of the salesman chosen in the salesmen tab.
   */
  javax.swing.JComponent createResellerTab() {
    salesmanCombo = new javax.swing.JComboBox(settings.getProperty("reseller.salesman", "---").split(";"));
    javax.swing.JButton add = new javax.swing.JButton(messages.getString("salesman.new"));
    add.addActionListener(new NewSalesmanListener2(this));
    javax.swing.JButton delete = new javax.swing.JButton(messages.getString("salesman.delete"));
    delete.addActionListener(new DeleteSalesmanListener2(this));
    currencySpinner = new javax.swing.JSpinner(new javax.swing.SpinnerNumberModel(1.0, 0.0, 1000.0, 0.01));
    currencySpinner.addChangeListener(new ZoomSpinnerListener(this));
    surchargeSpinner = new javax.swing.JSpinner(new javax.swing.SpinnerNumberModel(0.0, -100.0, 1000.0, 1.0));
    surchargeSpinner.addChangeListener(new ScaleSpinnerListener2(this));
    javax.swing.JPanel names = new javax.swing.JPanel();
    names.add(salesmanCombo);
    names.add(add);
    names.add(delete);
    javax.swing.JPanel factors = new javax.swing.JPanel(new java.awt.GridLayout(0, 2, 4, 2));
    factors.add(new javax.swing.JLabel(messages.getString("salesman.currency")));
    factors.add(currencySpinner);
    factors.add(new javax.swing.JLabel(messages.getString("salesman.surcharge")));
    factors.add(surchargeSpinner);
    javax.swing.JPanel tab = new javax.swing.JPanel(new java.awt.BorderLayout());
    tab.setBorder(javax.swing.BorderFactory.createEmptyBorder(8, 8, 8, 8));
    javax.swing.JPanel top = new javax.swing.JPanel(new java.awt.BorderLayout());
    top.add(factors, java.awt.BorderLayout.NORTH);
    tab.add(names, java.awt.BorderLayout.NORTH);
    tab.add(top, java.awt.BorderLayout.CENTER);
    return tab;
  }

  /**
   * The salesman chosen in the preferences' salesmen tab becomes the one whose offers are made:
   * the reseller tab goes in at index 2 with his factors, or out when none is chosen. The
   * spinners get new models, so showing the factors changes none of them.
   */
  public void updateResellerTab() {
    Object o = preferencesSalesmanPanel == null ? null : preferencesSalesmanPanel.getSalesmanComboBox().getSelectedItem();
    currentAccount = o instanceof Customer2 ? (Customer2) o : null;
    int index = preferencesTabbedPane.indexOfComponent(resellerTab);
    if (currentAccount == null) {
      if (index >= 0) {
        preferencesTabbedPane.removeTabAt(index);
      }
      return;
    }
    currencySpinner.setModel(new javax.swing.SpinnerNumberModel(
        (double) currentAccount.getEurFactor(), 0.0, 1000.0, 0.01));
    surchargeSpinner.setModel(new javax.swing.SpinnerNumberModel(
        (double) Math.round((currentAccount.getSurcharge() - 1f) * 1000f) / 10.0, -100.0, 1000.0, 1.0));
    if (index < 0) {
      preferencesTabbedPane.insertTab(messages.getString("preferencesTabbedPane.resellerTab.title"), null, resellerTab, null, 2);
    }
  }
}
