/*
 * Starts the whole program once, builds a design of one EE module, and checks the exports, the
 * off-screen picture, the 2D drawings and printing against it. startAndBuildADesign fills the
 * shared statics dir, module and picture that every test reads, so it must run first. The export
 * tests write VRML, OBJ and DXF files into dir and look for each part key in them. The drawing
 * tests paint onto white 595 by 842 images and count the pixels that differ from white. The print
 * tests swap the frame's printerJob for ImagePrinterJob, click File menu items, and restore the
 * frame's printerJob and pageFormat in finally so later tests see the originals.
 */
package net.raltaren.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The exports, images and printing, from the program's start: System180.main opens the main
 * window with its 3D view, a corner module is built through the hub (buildShape, as the FUNCTION
 * menu does), and the File menu's commands are run on that design.
 */
class ExportsTest {

  /**
   * The temporary folder that the exports write into; it is also the data directory when this
   * class is the one that starts the program.
   */
  static File dir;
  /**
   * The module built in setup; partKeys reads its descendants.
   */
  static EE module;
  /**
   * Captured once in setup at 200 by 150 pixels with a white background argument.
   */
  static BufferedImage picture;

  /**
   * The program is started only when no frame exists yet, since another test class in the same JVM
   * may already have started it; in that case the earlier data directory stays and the property
   * set here is skipped.
   */
  @BeforeAll
  static void startAndBuildADesign() throws Exception {
    dir = Files.createTempDirectory("system180").toFile();
    if (System180.frame == null) {
      System.setProperty("system180.dataDir", dir.getPath());
      System180.main(new String[0]);
    }
    // Polls every 100 ms; after 30 seconds assertTrue fails the whole class with a message instead
    // of hanging.
    long end = System.currentTimeMillis() + 30000;
    while (System180.frame == null || !System180.frame.isShowing()) {
      assertTrue(System.currentTimeMillis() < end, "the main window did not open");
      Thread.sleep(100);
    }
    // The scene is changed on the event dispatch thread, and onEdt waits for the result and
    // rethrows any exception here.
    module = onEdt(() -> {
      // Set only when unset, so a value from an earlier start is kept.
      if (AppearanceFactory.system == null) {
        AppearanceFactory.system = System180.frame;
      }
      // a new design of one EE module, as newDesign builds it for the EE mode
      AppearanceFactory.resetScene(false);
      // The design is emptied and the mode set before buildShape, so the new module is built for
      // the EE mode on an empty scene.
      AppearanceFactory.clearAll();
      AppearanceFactory.currentMode = "EE";
      AppearanceFactory.buildShape(0);
      // The newly built module is taken as the last element of the list.
      ArrayList modules = AppearanceFactory.getElements();
      return (EE) modules.get(modules.size() - 1);
    });
    // the off-screen picture of the new design, as for the preview of the file it is saved in
    picture = onEdt(() -> AppearanceFactory.captureImage(Color.white, 200, 150));
  }

  /**
   * Compares each item's text with the localised string for key, so the lookup follows the
   * program's current language; getItem gives null for separators, which are skipped. With no
   * match it throws an AssertionError that names the key.
   */
  static javax.swing.JMenuItem item(javax.swing.JMenu menu, String key) {
    for (int i = 0; i < menu.getItemCount(); i++) {
      if (menu.getItem(i) != null && System180.messages.getString(key).equals(menu.getItem(i).getText())) {
        return menu.getItem(i);
      }
    }
    throw new AssertionError("no menu item " + key);
  }

  /**
   * Runs job synchronously through invokeAndWait and carries its result back in an
   * AtomicReference. Exceptions, unchecked ones included, are caught on the event thread and
   * rethrown unchanged on the caller's thread. An Error such as a failed assertion is not caught
   * and reaches the caller wrapped by invokeAndWait.
   */
  static <T> T onEdt(Callable<T> job) throws Exception {
    AtomicReference<T> result = new AtomicReference<>();
    AtomicReference<Exception> failure = new AtomicReference<>();
    SwingUtilities.invokeAndWait(() -> {
      try {
        result.set(job.call());
      } catch (Exception e) {
        failure.set(e);
      }
    });
    if (failure.get() != null) {
      throw failure.get();
    }
    return result.get();
  }

  /** The article keys (with their sizes) of the parts of the module that have shapes. */
  static Set<String> partKeys() {
    // The LinkedHashSet keeps the order in which keys are first seen and holds a key shared by
    // several parts only once.
    Set<String> keys = new LinkedHashSet<>();
    for (Object o : module.getAllDescendants()) {
      // Every descendant is cast to Component2; any other type would throw ClassCastException
      // here.
      Component2 part = (Component2) o;
      // Parts with no shapes or an empty prefix are left out, since none of the export checks
      // below could find them.
      if (part.shapes != null && part.shapes.length > 0 && part.getPrefix().length() > 0) {
        keys.add(part.getPrefix());
      }
    }
    return keys;
  }

  /**
   * Each key must appear in all three files: in VRML as a DEF of a Transform with dots turned into
   * underscores, in OBJ as the group key plus ".0", and in DXF as a block name.
   */
  @Test
  void theDesignIsExportedAsVrmlObjAndDxfWithItsPartsAndSizes() throws Exception {
    Set<String> keys = partKeys();
    assertTrue(keys.size() > 5, "the corner module has several parts: " + keys);
    assertTrue(keys.contains("S2_720_438____MWB_"), "the back wall carries the module's height");
    File wrl = new File(dir, "design.wrl");
    File obj = new File(dir, "design.obj");
    File dxf = new File(dir, "design.dxf");
    // All three exports run in one event-thread call, one after another on the same design.
    onEdt(() -> {
      System180.exportVrml(wrl);
      System180.exportObj(obj);
      System180.exportDxf(dxf);
      return null;
    });

    String vrml = new String(Files.readAllBytes(wrl.toPath()), StandardCharsets.UTF_8);
    assertTrue(vrml.startsWith("#VRML V2.0 utf8"));
    // Each texture url is resolved against dir, so the textures must have been written beside the
    // .wrl file.
    java.util.regex.Matcher url = java.util.regex.Pattern.compile("url \"([^\"]+)\"").matcher(vrml);
    while (url.find()) {
      assertTrue(new File(dir, url.group(1)).isFile(), "the texture " + url.group(1) + " beside it");
    }
    // VRML's shininess runs from 0 to 1 (Java 3D's from 1 to 128)
    java.util.regex.Matcher shininess = java.util.regex.Pattern.compile("shininess (\\S+)").matcher(vrml);
    while (shininess.find()) {
      assertTrue(Float.parseFloat(shininess.group(1)) <= 1f, shininess.group());
    }
    String objText = new String(Files.readAllBytes(obj.toPath()), StandardCharsets.UTF_8);
    assertTrue(objText.contains("mtllib design.mtl"));
    String mtl = new String(Files.readAllBytes(new File(dir, "design.mtl").toPath()),
        StandardCharsets.UTF_8);
    assertTrue(mtl.contains("newmtl VA"), "the material of the metal parts");
    // A material named F2S must exist, and the whole MTL text must not contain the word null.
    assertTrue(mtl.contains("newmtl F2S") && !mtl.contains("null"), "the foil of the feet: " + mtl);
    String dxfText = new String(Files.readAllBytes(dxf.toPath()), StandardCharsets.UTF_8);
    // A DXF file ends with the EOF marker; trim drops the trailing newline.
    assertTrue(dxfText.trim().endsWith("EOF"));
    for (String key : keys) {
      assertTrue(vrml.contains("DEF " + key.replace('.', '_') + " Transform"), key);
      assertTrue(objText.contains("g " + key + ".0"), key);
      // The character class replaces dots, pipes and hyphens with underscores. The name is then
      // cut to 24 characters, so "S2_720_438____MWB_", at 18 characters, stays whole. Group code 2
      // on the line before it carries the block name.
      String block = key.replaceAll("[\\.|\\-]", "_");
      assertTrue(dxfText.contains("BLOCK\n2\n" + block.substring(0, Math.min(24, block.length()))
          + "\n"), key);
    }

    // The OBJ vertices are in metres: the design stands as high as its walls (720 mm).
    float minY = Float.MAX_VALUE;
    // -Float.MAX_VALUE is used because Float.MIN_VALUE is the smallest positive float, not the
    // most negative.
    float maxY = -Float.MAX_VALUE;
    for (String line : objText.split("\n")) {
      if (line.startsWith("v ")) {
        // In a line "v x y z", index 2 of the split is y; this relies on single spaces between the
        // fields.
        float y = Float.parseFloat(line.split(" ")[2]);
        minY = Math.min(minY, y);
        maxY = Math.max(maxY, y);
      }
    }
    // A height of at least 0.72 matches the 720 mm walls, and the bound below 1.5 fails if the
    // vertices were written in millimetres, where the height would be about 720.
    assertTrue(maxY - minY >= 0.72f && maxY - minY < 1.5f, (maxY - minY) + " m");
  }

  @Test
  void anExportIntoAFolderThatIsNotThereFailsAndWritesNothing() {
    // The folder is never created; each export must throw IOException, and none may create the
    // folder on the way.
    File missing = new File(dir, "missing");
    assertThrows(IOException.class, () -> System180.exportVrml(new File(missing, "d.wrl")));
    assertThrows(IOException.class, () -> System180.exportObj(new File(missing, "d.obj")));
    assertThrows(IOException.class, () -> System180.exportDxf(new File(missing, "d.dxf")));
    assertFalse(missing.exists());
  }

  /** The pixels that differ from the paper. */
  static int inkedPixels(BufferedImage image, Color paper) {
    // Full ARGB ints are compared; an opaque Color and a TYPE_INT_RGB pixel both report alpha 255,
    // so equal colours match.
    int background = paper.getRGB();
    int count = 0;
    for (int x = 0; x < image.getWidth(); x++) {
      for (int y = 0; y < image.getHeight(); y++) {
        if (image.getRGB(x, y) != background) {
          count++;
        }
      }
    }
    return count;
  }

  /** The inked pixels of the rectangle x0..x1, y0..y1 of a white page. */
  static int inked(BufferedImage page, int x0, int x1, int y0, int y1) {
    // The bounds are inclusive, so inked(page, 5, 5, 709, 719) reads a column 1 pixel wide and 11
    // high. When x1 is below x0 the range is empty and 0 is returned, since getSubimage would
    // throw on a negative width.
    return x1 < x0 ? 0 : inkedPixels(page.getSubimage(x0, y0, x1 - x0 + 1, y1 - y0 + 1), Color.white);
  }

  /**
   * The front and side views, each on a page as the order PDF draws them (at 100, 700): a width
   * label in each gap of 90 or more between the width ticks, a height label between the height
   * ticks.
   */
  @Test
  void theRulersOfThe2dViewsLabelTheirGaps() throws Exception {
    System180 frame = System180.frame;
    ArrayList front = frame.getFrontLines();
    ArrayList side = frame.getSideLines();
    // One scale, fitting both views into a 440 by 400 box, is used for both pages, as the tick-gap
    // threshold below depends on it.
    double scale = frame.computeScale(front, side, new ArrayList(), 440, 400);
    for (int view = 0; view < 2; view++) {
      BufferedImage page = new BufferedImage(595, 842, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = page.createGraphics();
      g.setColor(Color.white);
      g.fillRect(0, 0, 595, 842);
      if (view == 0) frame.drawFrontView(g, front, scale, Locale.GERMAN, 100, 700);
      else frame.drawSideView(g, side, scale, Locale.GERMAN, 100, 700);
      ArrayList<Integer> xs = new ArrayList<>();
      ArrayList<Integer> ys = new ArrayList<>();
      // A tick is found where a full 11-pixel run is inked and the run before it is not: columns
      // with rows 709 to 719 fully inked give the width ruler below the drawing, and rows with
      // columns 84 to 94 fully inked give the height ruler to its left. The x check stops at 595,
      // the page width.
      for (int i = 1; i < 842; i++) {
        if (i < 595 && inked(page, i, i, 709, 719) == 11 && inked(page, i - 1, i - 1, 709, 719) < 11) xs.add(i);
        if (inked(page, 84, 94, i, i) == 11 && inked(page, 84, 94, i - 1, i - 1) < 11) ys.add(i);
      }
      assertTrue(xs.size() > 1 && ys.size() > 1, "ticks " + xs + " " + ys);
      for (int i = 1; i < xs.size(); i++) {
        // Only gaps wider than 90 * scale + 1 pixels need a label; at scale 0.5 that is 46 pixels.
        // The label's ink is looked for in rows 711 to 718, 2 pixels inside each tick so the ticks
        // themselves do not count.
        if (xs.get(i) - xs.get(i - 1) > 90 * scale + 1) {
          assertTrue(inked(page, xs.get(i - 1) + 2, xs.get(i) - 2, 711, 718) > 0, "width label " + i);
        }
      }
      // The height label is looked for in columns 78 to 97, from the first height tick to the
      // last.
      assertTrue(inked(page, 78, 97, ys.get(0) + 2, ys.get(ys.size() - 1) - 2) > 0, "height label");
    }
  }

  @Test
  void theOffScreenImageAndThe2dViewsShowTheDesign() throws Exception {
    assertEquals(200, picture.getWidth());
    assertEquals(150, picture.getHeight());
    Color background = AppearanceFactory.getBackgroundColor();
    // The corner pixel is not covered by the design, so it must show the 3D view's background
    // colour.
    assertEquals(background.getRGB(), picture.getRGB(0, 0), "the background of the 3D view");
    assertTrue(inkedPixels(picture, background) > 1000, "the rendered design");

    System180 frame = System180.frame;
    BufferedImage page = new BufferedImage(595, 842, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = page.createGraphics();
    g.setColor(Color.white);
    g.fillRect(0, 0, 595, 842);
    g.setColor(Color.black);
    ArrayList front = frame.getFrontLines();
    ArrayList side = frame.getSideLines();
    assertTrue(front.size() > 0 && side.size() > 0);
    double scale = frame.computeScale(front, side, new ArrayList(), 440, 400);
    assertTrue(scale > 0 && scale < 10, "scale " + scale);
    frame.drawFrontView(g, front, scale, Locale.GERMAN, 100, 300);
    // The count after the front view is kept, so that the side view must add ink of its own.
    int afterFront = inkedPixels(page, Color.white);
    assertTrue(afterFront > 100, "the front view");
    frame.drawSideView(g, side, scale, Locale.GERMAN, 100, 700);
    assertTrue(inkedPixels(page, Color.white) > afterFront, "the side view");

    // the top view of a table (K series) design, drawn from its frame
    EK table = onEdt(() -> {
      // The table module is built beside the existing design, and the built module is again taken
      // as the last element.
      EK.buildWithEdit(900f, 3, 810f, 810f, 750f, 720f, new org.jogamp.vecmath.AxisAngle4f(),
          new org.jogamp.vecmath.Vector3f(3000f, 0f, 0f), 258, true, 0, null);
      ArrayList modules = AppearanceFactory.getElements();
      return (EK) modules.get(modules.size() - 1);
    });
    BufferedImage top = new BufferedImage(595, 842, BufferedImage.TYPE_INT_RGB);
    Graphics2D tg = top.createGraphics();
    tg.setColor(Color.white);
    tg.fillRect(0, 0, 595, 842);
    tg.setColor(Color.black);
    ArrayList parts = new ArrayList();
    // Only the table is passed to drawTopView, not the whole design.
    parts.add(table);
    frame.drawTopView(tg, parts, Locale.GERMAN, 544, 842);
    assertTrue(inkedPixels(top, Color.white) > 1000, "the top view");

    BufferedImage plan = new BufferedImage(544, 700, BufferedImage.TYPE_INT_RGB);
    Graphics2D pg = plan.createGraphics();
    pg.setColor(Color.white);
    pg.fillRect(0, 0, 544, 700);
    pg.setColor(Color.black);
    // The floor plan is drawn from all elements, the EE module and the table together.
    MountingDrawer.render(pg, AppearanceFactory.getElements(), Locale.GERMAN, 544, 700);
    assertTrue(inkedPixels(plan, Color.white) > 100, "the floor plan");
  }

  /** A printer job that prints onto images instead of a printer; its page dialog turns the page. */
  static class ImagePrinterJob extends PrinterJob {
    /**
     * Set by setPageable; print reads it, so the program must hand over a Pageable before it
     * prints.
     */
    Pageable pageable;
    String name;
    ArrayList<BufferedImage> pages = new ArrayList<>();
    /**
     * True makes both dialogs accept. False makes printDialog refuse and makes pageDialog return
     * the format it got, as a cancelled page dialog does.
     */
    boolean confirm = true;

    /**
     * The Printable paths keep nothing, so only a print that goes through setPageable produces
     * pages.
     */
    public void setPrintable(Printable painter) {}
    public void setPrintable(Printable painter, PageFormat format) {}
    public void setPageable(Pageable document) {
      pageable = document;
    }
    public boolean printDialog() {
      return confirm;
    }
    public PageFormat pageDialog(PageFormat page) {
      if (!confirm) {
        return page;
      }
      // The clone leaves the caller's format untouched, so an accepted setup yields a new object,
      // while a cancelled one yields the same object that the cancel test checks with assertSame.
      PageFormat turned = (PageFormat) page.clone();
      turned.setOrientation(PageFormat.LANDSCAPE);
      return turned;
    }
    public PageFormat defaultPage(PageFormat page) {
      return (PageFormat) page.clone();
    }
    public PageFormat validatePage(PageFormat page) {
      return page;
    }
    /**
     * Each page becomes an image one pixel per point of its format, filled white first, so
     * inkedPixels counts only what the Printable draws.
     */
    public void print() throws java.awt.print.PrinterException {
      for (int i = 0; i < pageable.getNumberOfPages(); i++) {
        PageFormat format = pageable.getPageFormat(i);
        BufferedImage image = new BufferedImage((int) format.getWidth(), (int) format.getHeight(),
            BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        // A failed assertion here is thrown out of print and so out of the menu click that started
        // it.
        assertEquals(Printable.PAGE_EXISTS, pageable.getPrintable(i).print(g, format, i));
        pages.add(image);
      }
    }
    public void setCopies(int copies) {}
    public int getCopies() {
      return 1;
    }
    public String getUserName() {
      return "";
    }
    public void setJobName(String jobName) {
      name = jobName;
    }
    public String getJobName() {
      return name;
    }
    public void cancel() {}
    public boolean isCancelled() {
      return false;
    }
  }

  @Test
  void thePageIsSetUpAndTheDesignPrintedFromTheFileMenu() throws Exception {
    System180 frame = System180.frame;
    ImagePrinterJob job = new ImagePrinterJob();
    // The frame's own job and format are saved to be put back in finally.
    PrinterJob printer = frame.printerJob;
    PageFormat format = frame.pageFormat;
    // Only the job is replaced; the page setup starts from the frame's own pageFormat.
    frame.printerJob = job;
    try {
      onEdt(() -> {
        JMenu menu = frame.getFileMenu();
        assertSame(menu, frame.getJMenuBar().getMenu(0));
        // Page setup, then Print, from the File menu
        item(menu, "menu.pageSetup").doClick();
        item(menu, "menu.print").doClick();
        return null;
      });
      // The setup click stored the landscape format returned by pageDialog in the frame.
      assertEquals(PageFormat.LANDSCAPE, frame.pageFormat.getOrientation());
      assertEquals(frame.getTitle(), job.getJobName());
      assertEquals(1, job.pages.size());
      BufferedImage sheet = job.pages.get(0);
      // The image takes its width from the format, so a width equal to the landscape format's
      // width means the landscape format was used for printing.
      assertEquals((int) frame.pageFormat.getWidth(), sheet.getWidth(), "printed in landscape");
      assertNotNull(System180.footerImage);
      // the rendered design across the top of the printable area, the logo at its foot
      int x = (int) frame.pageFormat.getImageableX();
      int y = (int) frame.pageFormat.getImageableY();
      int w = (int) frame.pageFormat.getImageableWidth();
      int h = (int) frame.pageFormat.getImageableHeight();
      // The top-left pixel of the printable area must show the 3D view's background colour.
      assertEquals(AppearanceFactory.getBackgroundColor().getRGB(), sheet.getRGB(x, y));
      assertTrue(inkedPixels(sheet.getSubimage(x, y, w, h / 2), Color.white) > 1000, "the design");
      // The logo is looked for in a box 160 by 56 pixels, 2 pixels in from the lower right corner
      // of the printable area.
      assertTrue(inkedPixels(sheet.getSubimage(x + w - 162, y + h - 58, 160, 56), Color.white) > 1000,
          "the logo");
    } finally {
      frame.printerJob = printer;
      frame.pageFormat = format;
    }
  }

  @Test
  void cancelledPageSetupAndPrintDialogsChangeAndPrintNothing() throws Exception {
    System180 frame = System180.frame;
    ImagePrinterJob job = new ImagePrinterJob();
    // With confirm false, both dialogs behave as if the user had cancelled them.
    job.confirm = false;
    PrinterJob printer = frame.printerJob;
    PageFormat format = frame.pageFormat;
    frame.printerJob = job;
    try {
      onEdt(() -> {
        item(frame.getFileMenu(), "menu.pageSetup").doClick();
        item(frame.getFileMenu(), "menu.print").doClick();
        return null;
      });
      // assertSame checks that the frame still holds the very same PageFormat object, not merely
      // an equal one.
      assertSame(format, frame.pageFormat);
      assertTrue(job.pages.isEmpty());
    } finally {
      frame.printerJob = printer;
      frame.pageFormat = format;
    }
  }
}
