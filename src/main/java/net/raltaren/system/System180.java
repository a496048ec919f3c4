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
    view = new AppearanceFactory();
    getContentPane().add(view, java.awt.BorderLayout.CENTER);
    getContentPane().add(statusLabel, java.awt.BorderLayout.SOUTH);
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
      frame.addPrintAndExportItems();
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
   * The two-letter material code of an appearance code, as used in article numbers, texture
   * names and the MATERIAL./FINISH. bundle keys: the inverse of keyCodeFor. The metal finishes
   * are 2561 "VA" and 2577 "V1". A code without material gives null.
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
   * and 0x1000 the 30 mm and 1 mm size steps, 0x200000 the extra K4 height. 0 until then.
   */
  static int userMode = 0;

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
   * the VAT, in the receipt of the 3D view.
   */
  public void recalculateTotals() {
    float total = 0f;
    float weight = 0f;
    for (Object o : AppearanceFactory.collectChildren()) {
      if (o instanceof Component2) {
        Component2 part = (Component2) o;
        total += getPrice(part.getPrefix());
        weight += part.getWeight();
      }
    }
    float vatPercent = (float) ((vatFactor - 1.0) * 100.0);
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
    if (!new ObjExporter(name, file.getAbsoluteFile().getParent() + File.separator, 1)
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
}
