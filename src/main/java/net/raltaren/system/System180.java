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
    initDocumentMenus();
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
      frame.showStartDialog();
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

      javax.swing.JPanel module = new javax.swing.JPanel(new java.awt.GridLayout(0, 1, 5, 5));
      module.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));
      module.add(new javax.swing.JButton(new MenuAction(owner, messages.getString("startDialog.mode.B"),
          icon("MODE_ES.png"), null, 0)));
      // The K series is offered only where the licence of the login includes it.
      if ((getUserMode() & 0x100000) != 0) {
        module.add(new javax.swing.JButton(new MenuAction(owner, messages.getString("startDialog.mode.K"),
            null, null, 0x100000)));
      }
      module.add(new javax.swing.JButton(new HidePanelAction(owner, messages.getString("startDialog.close"), null, null)));
      pages.add(module, "module");

      getContentPane().add(pages);
      pack();
      setLocationRelativeTo(owner);
    }

    /** Shows the dialog at its module page, where a new design picks its module family. */
    public void showInitial() {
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
   * function stored for the family is built.
   */
  public void setMode(int mode) {
    AppearanceFactory.applyModeFromPrefs(mode);
    AppearanceFactory.buildShape(0);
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
    String oldVersion = currentVersion;
    String oldCreated = displayVersion;
    java.util.List modules;
    try (CompatibleObjectInputStream in = new CompatibleObjectInputStream(new FileInputStream(path))) {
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
    bar.add(file);
    javax.swing.JMenu edit = new javax.swing.JMenu(messages.getString("menu.edit"));
    undoAction = new UndoAction(this, messages.getString("menu.undo"),
        javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_Z, menuKey));
    redoAction = new RedoAction(this, messages.getString("menu.redo"),
        javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_Y, menuKey));
    edit.add(undoAction);
    edit.add(redoAction);
    bar.add(edit);
    javax.swing.JMenu show = new javax.swing.JMenu(messages.getString("menu.view"));
    speedMenuItem = show.add(new FastModeAction(this, "Besser", null, false));
    presentationMenuItem = show.add(new PresentationAction(messages.getString("presentationMenuItem.disabled"), null, false));
    show.add(new MemoryMonitorAction(this, messages.getString("menu.memory"), null));
    bar.add(show);
    setJMenuBar(bar);
    updateUndoState();
  }
}
