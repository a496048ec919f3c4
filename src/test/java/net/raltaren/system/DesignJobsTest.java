package net.raltaren.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.raltaren.system.slider.BasePanel;

/**
 * The design jobs of the 3D view, each from the program's start: the main window is opened by
 * System180.main, each test begins a new design as the program does, and the commands go to the
 * hub methods that the HUD panels and the mouse behavior call.
 */
class DesignJobsTest {

  /** What a start grants before any login: the catalogue sizes (tests set a dealer's modes). */
  static int startMode = -1;

  @BeforeAll
  static void startProgram() throws Exception {
    if (System180.frame == null) {
      File dir = Files.createTempDirectory("system180").toFile();
      System.setProperty("system180.dataDir", dir.getPath());
      System180.main(new String[0]);
    }
    long end = System.currentTimeMillis() + 30000;
    while (System180.frame == null || !System180.frame.isShowing()
        || AppearanceFactory.getElements().isEmpty()) {
      assertTrue(System.currentTimeMillis() < end, "the design did not start");
      Thread.sleep(100);
    }
    if (startMode < 0) {
      startMode = System180.userMode;
    }
  }

  @BeforeEach
  void newDesign() throws Exception {
    onEdt(() -> {
      System180.expertMode = false;
      System180.userMode = startMode;
      System180.settings.setProperty("B_slider.function.select", "MODE_ES");
      System180.settings.remove("B_slider.finish.select");
      System180.settings.remove("B_slider.metalfinish.select");
      // the default module sizes
      for (String key : System180.settings.stringPropertyNames()) {
        if (key.matches("e[skelac][WHDRABF]")) {
          System180.settings.remove(key);
        }
      }
      AppearanceFactory.loadSizes();
      System180.frame.newDesign();
      return null;
    });
  }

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

  static FurnitureModule first() {
    return (FurnitureModule) AppearanceFactory.getElements().get(0);
  }

  static List<Component2> parts(Component2 module, Class<?> type) {
    List<Component2> list = new ArrayList<>();
    for (Iterator i = module.getChildren(); i.hasNext();) {
      Object o = i.next();
      if (type.isInstance(o)) {
        list.add((Component2) o);
      }
    }
    return list;
  }

  /** A click on a face of a module: what the mouse behavior calls for a press on it. */
  static boolean clickFace(FurnitureModule module, int face) {
    int index = 0;
    while (FurnitureModule.faceBits[index] != face) {
      index++;
    }
    return module.getAttachment(index).containsPoint(new Point3d());
  }

  @Test
  void aNewDesignShowsItsFirstModuleInThe3DView() throws Exception {
    assertEquals(1, AppearanceFactory.getElements().size());
    FurnitureModule module = first();
    assertTrue(module instanceof ES);
    assertTrue(module.isLive(), "the module is in the scene");
    assertEquals("ES", bi.getCurrentMode());
    assertFalse(System180.frame.undoManager.canUndo(), "a new design has no undo history");
    // the HUD menu of the B series is set up
    assertNotNull(HudCanvas.menuPanel.findSlider("FUNCTION"));
    assertNotNull(HudCanvas.menuPanel.findSlider("DIM"));

    // the canvas shows the module: pixels other than the white background right of the menu
    Rectangle r = onEdt(() -> {
      Point p = AppearanceFactory.renderer.getLocationOnScreen();
      return new Rectangle(p, AppearanceFactory.renderer.getSize());
    });
    int drawn = 0;
    long end = System.currentTimeMillis() + 10000;
    while (drawn <= 500 && System.currentTimeMillis() < end) {
      Thread.sleep(500);
      BufferedImage shot = new Robot().createScreenCapture(r);
      drawn = 0;
      for (int x = shot.getWidth() / 3; x < shot.getWidth(); x += 4) {
        for (int y = 0; y < shot.getHeight(); y += 4) {
          if ((shot.getRGB(x, y) & 0xffffff) != 0xffffff) {
            drawn++;
          }
        }
      }
    }
    assertTrue(drawn > 500, "the module is drawn, " + drawn + " samples");
  }

  @Test
  void theHubCreatesPartsByTypeCodeAndAttachesThemToTheModule() throws Exception {
    // the frame command of the accessories panel: FR parts of height 120 on both sides
    onEdt(() -> {
      bi.applyCommand((FurnitureModule) null, 0, "FR0120");
      return null;
    });
    List<Component2> fronts = parts(first(), FR.class);
    assertEquals(4, fronts.size());
    assertEquals("FR", fronts.get(0).getClass().getSimpleName());
    assertEquals(120f, first().translation.y);
    // the frame change is one undo step that takes the parts off again
    onEdt(() -> {
      System180.frame.undoManager.undo();
      return null;
    });
    assertEquals(0, parts(first(), FR.class).size());
  }

  @Test
  void aPartsSizeAppearanceAndOptionsChangeAndAreUndoneAndRedone() throws Exception {
    FurnitureModule module = first();
    onEdt(() -> {
      bi.applyCommand((FurnitureModule) null, 0, "FR0120");
      return null;
    });
    Component2 part = parts(module, FR.class).get(0);
    int undoSteps = onEdt(() -> {
      javax.swing.undo.CompoundEdit edit = new javax.swing.undo.CompoundEdit();
      part.setAppearance(2577, 1, edit);
      edit.end();
      System180.undoSupport.postEdit(edit);
      edit = new javax.swing.undo.CompoundEdit();
      part.addOption(AppearanceFactory.optionPb, edit);
      edit.end();
      System180.undoSupport.postEdit(edit);
      edit = new javax.swing.undo.CompoundEdit();
      AppearanceFactory.resizeElement(module, 63, 90f, 0f, 0f, edit);
      edit.end();
      System180.undoSupport.postEdit(edit);
      return 3;
    });
    assertEquals(810f, module.width);
    assertEquals(2577, part.appearanceCode);
    assertTrue(hasOption(part, "PB0301"));
    javax.swing.undo.UndoManager undo = System180.frame.undoManager;
    onEdt(() -> {
      for (int i = 0; i < undoSteps; i++) {
        undo.undo();
      }
      return null;
    });
    assertEquals(720f, module.width);
    assertEquals(2561, part.appearanceCode);
    assertFalse(hasOption(part, "PB0301"));
    onEdt(() -> {
      for (int i = 0; i < undoSteps; i++) {
        undo.redo();
      }
      return null;
    });
    assertEquals(810f, module.width);
    assertEquals(2577, part.appearanceCode);
    assertTrue(hasOption(part, "PB0301"));
  }

  static boolean hasOption(Component2 part, String id) {
    Option[] options = part.getOptions();
    if (options != null) {
      for (Option o : options) {
        if (o.getId().equals(id)) {
          return true;
        }
      }
    }
    return false;
  }

  /** A move of the mouse over a face of a module: what the mouse behavior calls for it. */
  static boolean hoverFace(FurnitureModule module, int face) {
    int index = 0;
    while (FurnitureModule.faceBits[index] != face) {
      index++;
    }
    return module.getAttachment(index).indexAt(new Point3d()) != 0;
  }

  static void run(Runnable job) throws Exception {
    onEdt(() -> {
      job.run();
      return null;
    });
  }

  /** File > New design: the start dialog's module page, and its K-series button if it has one. */
  static javax.swing.AbstractButton kSeriesButton() throws Exception {
    run(() -> new StartAction(System180.frame, "", null).actionPerformed(null));
    for (java.awt.Component page : System180.frame.popup.pages.getComponents()) {
      for (java.awt.Component c : ((java.awt.Container) page).getComponents()) {
        if (c instanceof javax.swing.AbstractButton && System180.messages.getString("startDialog.mode.K")
            .equals(((javax.swing.AbstractButton) c).getText())) {
          return (javax.swing.AbstractButton) c;
        }
      }
    }
    return null;
  }

  @Test
  void theModuleModeIsChosenInTheFunctionPanel() throws Exception {
    run(() -> AppearanceFactory.applyCommand("MODE_EE"));
    assertEquals("EE", bi.getCurrentMode());
    assertEquals("MODE_EE", System180.settings.getProperty("B_slider.function.select"));
    // the K series: File > New design offers it in the start dialog only after a login that
    // grants it (the profile is set here as the login sets it: none passes the licence check)
    assertEquals(null, kSeriesButton());
    run(() -> System180.frame.popup.setVisible(false));
    run(() -> System180.grantProfile(LicenseFileWriter.developerProfile.split(";", -1)));
    javax.swing.AbstractButton kSeries = kSeriesButton();
    run(kSeries::doClick);
    try {
      // a dealer of it gets the K modes and the K options panel
      assertEquals("K1", bi.getCurrentMode());
      assertNotNull(HudCanvas.menuPanel.findSlider("OPTION_D"));
      assertTrue(first() instanceof EK);
      run(() -> AppearanceFactory.applyCommand("MODE_K4"));
      assertEquals("K4", bi.getCurrentMode());
      assertNotNull(HudCanvas.menuPanel.findSlider("OPTION"));
    } finally {
      System180.settings.setProperty("K_slider.function.select", "MODE_K1");
    }
  }

  @Test
  void aModuleIsAddedByChoosingItInTheFunctionPanelAndClickingAFace() throws Exception {
    run(() -> AppearanceFactory.applyCommand("MODE_EE"));
    // the mouse over the face shows the new module as a preview only
    run(() -> hoverFace(first(), 8));
    assertEquals(1, AppearanceFactory.getElements().size());
    assertTrue(onEdt(() -> clickFace(first(), 8)));
    assertEquals(2, AppearanceFactory.getElements().size());
    assertTrue(AppearanceFactory.getElements().get(1) instanceof EE);
    Object width = info("width");
    Object price = info("total");
    // Edit > Undo and Redo: the Info panel follows the modules, as File > Refresh would
    run(() -> System180.frame.undoAction.actionPerformed(null));
    assertEquals(1, AppearanceFactory.getElements().size());
    assertEquals(720f, info("width"));
    Object single = info("total");
    assertFalse(price.equals(single), "the Info price after undo");
    run(() -> System180.frame.redoAction.actionPerformed(null));
    assertEquals(width, info("width"));
    assertFalse(single.equals(info("total")), "the Info price after redo");
  }

  @Test
  void aClickOnTheModuleInThe3DViewAddsAModule() throws Exception {
    // the pointer moves onto the module and clicks at once, so the press often wakes the mouse
    // behavior together with its release; it picks the module's face under the pointer on its
    // own thread and the hub adds an ES module there (after the new design's view has settled)
    HudCanvas canvas = AppearanceFactory.renderer;
    Thread.sleep(1000);
    run(() -> {
      for (int id : new int[] {MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED,
          MouseEvent.MOUSE_RELEASED}) {
        canvas.dispatchEvent(new MouseEvent(canvas, id, System.currentTimeMillis(), 0,
            canvas.getWidth() / 2, canvas.getHeight() / 2, 1, false, MouseEvent.BUTTON1));
      }
    });
    long end = System.currentTimeMillis() + 10000;
    while (AppearanceFactory.getElements().size() < 2 && System.currentTimeMillis() < end) {
      Thread.sleep(100);
    }
    assertEquals(2, AppearanceFactory.getElements().size());
  }

  /** A value of the HUD's Info panel (InfoSlider: width, height, depth, weight, total, vat, vatPercent). */
  static Object info(String name) throws Exception {
    Object slider = HudCanvas.menuPanel.findSlider("INFO");
    java.lang.reflect.Field field = slider.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(slider);
  }

  @Test
  void theFunctionAndFinishPanelsBreakTheirRowsWhereTheHubsListsMarkThem() throws Exception {
    // "MODE_ES:MODE_EE:MODE_EL:MODE_EC:MODE_EA*:MODE_FU:MODE_SZ:..." under the 28 px title: 40 px
    // buttons every 52 px from x 20, rows 48 px apart; the finishes "MW:M3:M1:M2:MS*:WN:WE*:...":
    // 34 px swatches every 36 px from x 12, rows 38 px apart
    BasePanel function = HudCanvas.menuPanel.findSlider("FUNCTION");
    BasePanel finish = HudCanvas.menuPanel.findSlider("FINISH");
    run(() -> function.handleClick(20 + 4 * 52 + 20, 28 + 4 + 20));
    assertEquals("EA", bi.getCurrentMode());
    run(() -> function.handleClick(20 + 52 + 20, 28 + 4 + 48 + 20));
    assertEquals("SZ", bi.getCurrentMode());
    run(() -> {
      finish.animateExpanded(true, false);
      finish.handleClick(12 + 4 * 36 + 17, 28 + 4 + 17);
    });
    assertEquals("MS", bi.getFinishName());
    assertEquals(System180.keyCodeFor("MS"), first().appearanceCode);
  }

  @Test
  void theDimensionPanelResizesTheChosenModuleShiftsItsNeighbourAndRefusesWhatItsRulesRefuse()
      throws Exception {
    FurnitureModule module = first();
    run(() -> {
      AppearanceFactory.applyCommand("MODE_EE");
      clickFace(module, 8);
      AppearanceFactory.applyCommand("MODE_SZ");
      clickFace(module, 16);
      AppearanceFactory.applyFaceCommand(0, "W_810");
      AppearanceFactory.applyFaceCommand(0, "H_540");
      AppearanceFactory.applyFaceCommand(0, "D_430");
    });
    assertEquals(810f, module.width);
    assertEquals(540f, module.height);
    assertEquals(430f, module.depth);
    // the EE beside it moves along by the width and takes the height and the depth
    FurnitureModule side = (FurnitureModule) AppearanceFactory.getElements().get(1);
    assertEquals("810.0 540.0 430.0", side.translation.z + " " + side.height + " " + side.depth);
    // the ES takes a depth of 780, its EE neighbour does not: the change is refused
    run(() -> AppearanceFactory.applyFaceCommand(0, "D_780"));
    assertEquals(430f, module.depth);
  }

  /** A second ES beside the first and an EA beside that one, each by a click on the side. */
  static FurnitureModule eaBesideASecondEs() throws Exception {
    run(() -> {
      AppearanceFactory.applyCommand("MODE_ES");
      clickFace(first(), 8);
      AppearanceFactory.applyCommand("MODE_EA");
      clickFace((FurnitureModule) AppearanceFactory.getElements().get(1), 8);
    });
    return (FurnitureModule) AppearanceFactory.getElements().get(2);
  }

  @Test
  void theKnotsAtTheFreeEndOfAResizedEaFollowItsCorners() throws Exception {
    // a second ES and an EA beside it; then the EA's width and depth
    FurnitureModule ea = eaBesideASecondEs();
    run(() -> {
      AppearanceFactory.applyCommand("MODE_SZ");
      clickFace(ea, 16);
      AppearanceFactory.applyFaceCommand(0, "W_900");
      AppearanceFactory.applyFaceCommand(0, "D_600");
    });
    assertEquals("900.0 600.0", ea.width + " " + ea.depth);
    // where they stand when the design is opened: at the corners of the new size
    for (int i : new int[] {1, 2, 5, 6}) {
      assertEquals(ea.corners[i].z, ea.knots[i].translation.z, "knot " + i);
      assertEquals(ea.corners[i].x, ea.knots[i].translation.x, 3f, "knot " + i);
    }
  }

  @Test
  void theFittingsOfAnEaOfferTheSwapOfItsSideParts() throws Exception {
    // an EA beside a second ES; in the Fittings mode a click on its front offers its sides
    FurnitureModule ea = eaBesideASecondEs();
    run(() -> AppearanceFactory.applyCommand("MODE_FU"));
    String offered = String.join(" ", ea.getOptionNames(16));
    assertTrue(offered.contains("D_0008"), offered);
    // the drawer panel in place of its side part
    run(() -> bi.applyCommand(ea, 16, "D_0008:X00000"));
    assertTrue(parts(ea, S2.class).isEmpty());
    assertEquals(1, parts(ea, D_.class).size());
  }

  @Test
  void anEaTakesTheWidthChosenForItAndKeepsItsOwnDepthWhenItsWidthChanges() throws Exception {
    // in the EA mode a width and a depth for EAs; then an EA beside a second ES
    run(() -> {
      AppearanceFactory.applyCommand("MODE_ES");
      clickFace(first(), 8);
      AppearanceFactory.applyCommand("MODE_EA");
      AppearanceFactory.applyFaceCommand(0, "W_900");
      AppearanceFactory.applyFaceCommand(0, "D_600");
      clickFace((FurnitureModule) AppearanceFactory.getElements().get(1), 8);
    });
    FurnitureModule ea = (FurnitureModule) AppearanceFactory.getElements().get(2);
    assertEquals("900.0 690.0", ea.width + " " + ea.depth);
    // Size: picking it loads its own sizes, so a width click changes its width alone
    run(() -> {
      AppearanceFactory.applyCommand("MODE_SZ");
      clickFace(ea, 16);
      AppearanceFactory.applyFaceCommand(0, "W_1080");
    });
    assertEquals("1080.0 690.0", ea.width + " " + ea.depth);
  }

  @Test
  void eeAndElModulesAreAddedWhereTheRulesOfTheModuleAllow() throws Exception {
    // an EL beside the ES: the mouse over the side shows it, a click adds it; none on the front
    run(() -> AppearanceFactory.applyCommand("MODE_EL"));
    assertFalse(onEdt(() -> hoverFace(first(), 16)));
    run(() -> hoverFace(first(), 4));
    assertNotNull(AppearanceFactory.hoveredModule, "the preview of the EL");
    assertTrue(onEdt(() -> clickFace(first(), 4)));
    assertTrue(AppearanceFactory.getElements().get(1) instanceof EL);
    // an EE below an EA at the back of the ES
    run(() -> {
      AppearanceFactory.applyCommand("MODE_EA");
      clickFace(first(), 32);
      AppearanceFactory.applyCommand("MODE_EE");
    });
    FurnitureModule ea = (FurnitureModule) AppearanceFactory.getElements().get(2);
    assertTrue(onEdt(() -> clickFace(ea, 8)));
    assertTrue(AppearanceFactory.getElements().get(3) instanceof EE);
  }

  @Test
  void anElFillsTheGapBetweenTheElsBelowAndAboveIt() throws Exception {
    // in expert mode: the EL above the gap has a left neighbour that stands on two more ELs
    System180.expertMode = true;
    FurnitureModule bottom = PartTypesTest.build("EL");
    run(() -> AppearanceFactory.applyCommand("MODE_EL"));
    assertTrue(onEdt(() -> clickFace(bottom, 2)));
    FurnitureModule middle = (FurnitureModule) AppearanceFactory.getElements().get(1);
    assertTrue(onEdt(() -> clickFace(middle, 2)));
    FurnitureModule top = (FurnitureModule) AppearanceFactory.getElements().get(2);
    assertTrue(onEdt(() -> clickFace(top, 8)));
    assertTrue(onEdt(() -> clickFace(bottom, 8)));
    FurnitureModule right = (FurnitureModule) AppearanceFactory.getElements().get(4);
    assertTrue(onEdt(() -> clickFace(right, 2)));
    assertEquals(6, AppearanceFactory.getElements().size());
    assertEquals(right.translation.y + right.height,
        ((FurnitureModule) AppearanceFactory.getElements().get(5)).translation.y);
  }

  @Test
  void aPartIsDeletedByClickingItInTheDeleteMode() throws Exception {
    FurnitureModule module = first();
    run(() -> bi.applyCommand((FurnitureModule) null, 0, "FR0120"));
    Component2 front = parts(module, FR.class).get(0);
    run(() -> {
      System180.expertMode = true;
      AppearanceFactory.applyModeFlags(2);
      AppearanceFactory.applyCommand("MODE_DL");
      module.onPick(front, new Point3d());
    });
    assertFalse(parts(module, FR.class).contains(front));
    assertEquals(3, parts(module, FR.class).size());
  }

  /** A click on a face that asks first, answered with the button of this label. */
  static void clickFaceAndAnswer(FurnitureModule module, int face, String answer) throws Exception {
    AtomicReference<Boolean> done = new AtomicReference<>(false);
    SwingUtilities.invokeLater(() -> done.set(clickFace(module, face)));
    OrdersTest.waitFor(() -> OrdersTest.confirmDialog() != null);
    run(() -> OrdersTest.button(OrdersTest.confirmDialog(), answer).doClick());
    OrdersTest.waitFor(done::get);
  }

  @Test
  void anElementIsSplitInTheDivideModeOnceTheUserConfirms() throws Exception {
    run(() -> AppearanceFactory.applyCommand("MODE_CV"));
    clickFaceAndAnswer(first(), 16, javax.swing.UIManager.getString("OptionPane.cancelButtonText"));
    assertEquals(1, AppearanceFactory.getElements().size(), "Cancel leaves the element whole");
    clickFaceAndAnswer(first(), 16, System180.messages.getString("continueButtonText"));
    assertEquals(2, AppearanceFactory.getElements().size());
    assertEquals(360f, first().width);
  }

  /** The 3D view as the program renders it off screen (the picture of a saved design). */
  static BufferedImage view() throws Exception {
    return onEdt(() -> AppearanceFactory.captureImage(java.awt.Color.white, 200, 150));
  }

  static int changed(BufferedImage a, BufferedImage b) {
    int n = 0;
    for (int x = 0; x < a.getWidth(); x++) {
      for (int y = 0; y < a.getHeight(); y++) {
        if (a.getRGB(x, y) != b.getRGB(x, y)) n++;
      }
    }
    return n;
  }

  @Test
  void theFinishAndTheMetalFinishArePicked() throws Exception {
    FurnitureModule module = first();
    BufferedImage view = view();
    run(() -> bi.applyFinish("M1"));
    assertEquals(770, bi.getFinishMode());
    assertEquals(770, module.appearanceCode);
    assertEquals("M1", System180.settings.getProperty("B_slider.finish.select"));
    // the 3D view shows each at once
    BufferedImage finished = view();
    assertTrue(changed(view, finished) > 0, "the finish in the 3D view");
    run(() -> AppearanceFactory.setMetalFinish("V1"));
    assertEquals(2577, bi.getMetalMode());
    assertTrue(changed(finished, view()) > 0, "the metal finish in the 3D view");
    run(() -> System180.frame.undoManager.undo());
    assertEquals(2561, bi.getMetalMode());
  }

  @Test
  void newModulesANewDesignAndTheOrderTakeTheGlobalFinish() throws Exception {
    run(() -> {
      bi.applyFinish("M6");
      AppearanceFactory.applyCommand("MODE_ES");
      clickFace(first(), 8);
    });
    assertEquals(System180.keyCodeFor("M6"),
        ((FurnitureModule) AppearanceFactory.getElements().get(1)).appearanceCode);
    // the order PDF's Material line
    assertEquals("colour M6", java.util.ResourceBundle.getBundle("UI").getString("barMaterial_"
        + System180.getProductCode(AppearanceFactory.getMaterialCode())));
    // File > New design starts in the finish of the settings, which the HUD shows
    run(() -> {
      System180.settings.setProperty("B_slider.finish.select", "WE");
      System180.frame.newDesign();
    });
    assertEquals(System180.keyCodeFor("WE"), first().appearanceCode);
  }

  @Test
  void aSizeClickAfterTwoFinishClicksActsInTheSizeMode() throws Exception {
    FurnitureModule module = first();
    run(() -> {
      AppearanceFactory.applyCommand("MODE_SZ");
      bi.applyFinish("MS");
      bi.applyFinish("M3");
      // the finishes leave no module chosen: the size click returns to Size, a module click
      // chooses one
      AppearanceFactory.applyFaceCommand(0, "W_810");
      clickFace(module, 16);
      AppearanceFactory.applyFaceCommand(0, "W_810");
    });
    assertEquals("SZ", bi.getCurrentMode());
    assertEquals(810f, module.width);
  }

  @Test
  void aFinishIsUndoneAndUndoIsEnabledOnlyWhileThereIsSomethingToUndo() throws Exception {
    // New design > Standard modules: the start dialog's button (MenuAction) on a new document
    run(() -> {
      System180.frame.beginDocument();
      new MenuAction(System180.frame, "", null, null, 0).actionPerformed(null);
    });
    assertFalse(System180.frame.undoAction.isEnabled(), "nothing to undo in a new design");
    run(() -> bi.applyFinish("M1"));
    assertEquals(770, first().appearanceCode, "the parts list's finish");
    assertTrue(System180.frame.undoAction.isEnabled());
    run(() -> System180.frame.undoAction.actionPerformed(null));
    assertEquals(258, first().appearanceCode);
    assertFalse(System180.frame.undoAction.isEnabled());
    run(() -> System180.frame.redoAction.actionPerformed(null));
    assertEquals(770, first().appearanceCode);
  }

  @Test
  void fittingsAreAddedWhereTheOptionsPanelOffersThem() throws Exception {
    FurnitureModule module = first();
    run(() -> {
      AppearanceFactory.applyCommand("MODE_FU");
      clickFace(module, 16);
    });
    String[] offered = module.getOptionNames(16);
    assertTrue(String.join(" ", offered).contains("T2LR08"), String.join(" ", offered));
    run(() -> bi.applyCommand(module, 16, "T2LR08:XHL000"));
    assertEquals(1, parts(module, T2.class).size());
    run(() -> bi.applyCommand(module, 16, "B30000:X00000"));
    assertFalse(parts(module, B3.class).isEmpty());
    // a lock with a key number: the lock option of the accessories panel numbers the locks
    run(() -> bi.applyCommand((FurnitureModule) null, 0, "LK000A:XG0000"));
    assertEquals("LK", bi.getCurrentMode());
    List<OptionLockable> locks = AppearanceFactory.getSelection();
    assertEquals(1, locks.size(), "the lock of the door");
    assertEquals(10, locks.get(0).getOptionLK().number, "the first key number");
    // a diagonal goes only into an unfurnished module: in a new design, the diagonal option of
    // the accessories panel, then a click on a side part
    run(() -> System180.frame.newDesign());
    FurnitureModule plain = first();
    Component2 side = null;
    for (Component2 c : parts(plain, S2.class)) {
      if ((c.faces & 8) != 0) {
        side = c;
      }
    }
    Component2 rightSide = side;
    run(() -> {
      bi.applyCommand((FurnitureModule) null, 0, "D_0012:XX0000");
      plain.onPick(rightSide, new Point3d());
    });
    assertEquals("D_", bi.getCurrentMode());
    assertFalse(parts(plain, D_.class).isEmpty());
    assertFalse(parts(plain, S2.class).contains(rightSide), "the diagonal takes the side part's place");
  }

  @Test
  void aNewKeyNumberOfALockIsShownOnIt() throws Exception {
    // a door with a lock, numbered 10; then the lock option panel of the lock gives it key 12
    FurnitureModule module = first();
    run(() -> {
      AppearanceFactory.applyCommand("MODE_FU");
      clickFace(module, 16);
      bi.applyCommand(module, 16, "T2LR08:XHL000");
      bi.applyCommand((FurnitureModule) null, 0, "LK000A:XG0000");
    });
    H3 lock = (H3) AppearanceFactory.getSelection().get(0);
    run(() -> bi.applyLockOption(lock, "LK000C:XG0000"));
    assertEquals(12, lock.getOptionLK().number);
    // the lock body and the digits 1 and 2
    assertEquals(3, lock.edgeHandle.findAttachment(0).numGeometries());
    // while the lock's panel is shown (a click on the lock), a click on the menu's circle still
    // folds the menu
    HudCanvas canvas = AppearanceFactory.renderer;
    run(() -> lock.edgeHandle.acceptToggle(0, true));
    assertTrue(canvas.panelVisible && canvas.getPanel() != null);
    int height = HudCanvas.menuPanel.getPanelHeight();
    Point circle = HudCanvas.menuPanel.getLocation();
    run(() -> {
      canvas.getPanel().setLocation(new Point(400, 300));
      for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
        canvas.dispatchEvent(new MouseEvent(canvas, id, System.currentTimeMillis(), 0,
            circle.x + 10, circle.y + 10, 1, false, MouseEvent.BUTTON1));
      }
    });
    assertTrue(HudCanvas.menuPanel.getPanelHeight() < height, "the menu is folded");
    run(() -> HudCanvas.menuPanel.animateExpanded(true, false));
  }

  @Test
  void theInfoPriceFollowsAnOptionOfTheAccessoriesPanelThatReplacesThePartsOfEveryModule()
      throws Exception {
    // the side parts of every module ("S20012:XX0000"), then the diagonals in their place
    run(() -> bi.applyCommand((FurnitureModule) null, 0, "S20012:XX0000"));
    Object price = info("total");
    run(() -> bi.applyCommand((FurnitureModule) null, 0, "D_0012:XX0000"));
    assertEquals(2, parts(first(), D_.class).size());
    assertFalse(price.equals(info("total")), "the Info price after the parts changed");
  }

  @Test
  void aSectionOfTheAccessoriesPanelSetsItsModeAndItsFittingsAreAddedRemovedOrRefused()
      throws Exception {
    FurnitureModule module = first();
    // the closed sections stand 22 px apart under the 28 px title: Side parts is the sixth, Front
    // the eighth; an open one has 80 px spots every 92 px from x 12 and y 34, rows 104 px apart:
    // Front ("F_0000:F20060:*FR0090:FR0120:FR0160") and its fronts FR0120
    BasePanel acc = HudCanvas.menuPanel.findSlider("ACC");
    run(() -> {
      acc.animateExpanded(true, false);
      acc.handleClick(40, 28 + 7 * 22 + 11);
      acc.handleClick(12 + 92 + 40, 28 + 7 * 22 + 34 + 104 + 40);
    });
    assertEquals(4, parts(module, FR.class).size(), "the fronts FR0120");
    // Side parts, and in it the side part ("S20012:D_0012:XX0000")
    run(() -> {
      acc.handleClick(40, 28 + 5 * 22 + 11);
      acc.handleClick(12 + 40, 28 + 5 * 22 + 34 + 40);
    });
    assertEquals("S2", bi.getCurrentMode());
    Component2 side = null;
    for (Component2 c : parts(module, S2.class)) {
      if ((c.faces & 8) != 0) {
        side = c;
      }
    }
    Component2 rightSide = side;
    // in this mode a click on the side part adds a row of holes, a second one takes it off
    run(() -> module.onPick(rightSide, new Point3d(0, 0, 1)));
    assertEquals("S2_720_698____MWDD", rightSide.getPrefix());
    run(() -> module.onPick(rightSide, new Point3d(0, 0, 1)));
    assertEquals("S2_720_698____MWD_", rightSide.getPrefix());
    // once the module has a door, its side refuses them on the face towards the door
    PartTypesTest.furnish(module, null);
    run(() -> {
      bi.applyCommand((FurnitureModule) null, 0, "S20012:X00000");
      module.onPick(rightSide, new Point3d(0, 0, -1));
    });
    assertEquals(1, parts(module, T2.class).size());
    assertEquals("S2_720_698____MWD_", rightSide.getPrefix());
  }

  @Test
  void theDisplaySettingsSwitch() throws Exception {
    run(() -> AppearanceFactory.setDisplayMode("D1"));
    assertEquals(1, AppearanceFactory.getRenderMode());
    assertTrue(System180.presentationMode);
    run(() -> AppearanceFactory.setDisplayMode("DA"));
    assertEquals(0, AppearanceFactory.getRenderMode());
    assertFalse(System180.presentationMode);
    // the rebuilt HUD's Info panel shows the design
    assertEquals(720f, info("width"));
    assertTrue(info("total") != null, "the Info price");
    run(() -> AppearanceFactory.setMeasuresShown(true));
    assertTrue(AppearanceFactory.contentGroup.numChildren() > 0, "the measurements show");
    run(() -> AppearanceFactory.setMeasuresShown(false));
    run(() -> AppearanceFactory.setBackgroundColor(new java.awt.Color(128, 128, 128)));
    assertEquals(new java.awt.Color(128, 128, 128), AppearanceFactory.getBackgroundColor());
    run(() -> AppearanceFactory.setBackgroundColor(java.awt.Color.WHITE));
  }

  @Test
  void aSavedDesignOpensWithItsPreviewAndOneHoldingAClassNoDesignHoldsIsRefused() throws Exception {
    PartTypesTest.furnish(first(), null);
    List<String> design = DocumentTest.describe();
    File dir = Files.createTempDirectory(System180.dataDir.toPath(), "designs").toFile();
    run(() -> System180.frame.saveFile(dir.getPath(), "Saved", false, new BufferedImage(40, 30, 1)));
    File saved = new File(dir, "Saved.sy8");
    // a design whose map holds, besides the preview, an object of a class no design holds
    File foreign = new File(dir, "Foreign.sy8");
    try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(new java.io.FileOutputStream(foreign))) {
      out.writeObject("SY180");
      out.writeInt(-12);
      out.writeObject(System180.PROGRAM_VERSION);
      out.writeInt(-13);
      out.writeObject(System180.PROGRAM_VERSION);
      java.util.HashMap meta = new java.util.HashMap();
      meta.put(21, new SerializableImage(new BufferedImage(40, 30, 1)));
      meta.put(22, new java.net.URL("http://localhost/"));
      out.writeObject(meta);
      out.writeObject(AppearanceFactory.getComponentList());
    }
    PreviewPanel preview = new PreviewPanel(new javax.swing.JPanel());
    preview.selectedFile = foreign;
    preview.loadPreview();
    assertEquals(null, preview.preview, "the preview reads no object of another class");
    preview.selectedFile = saved;
    preview.loadPreview();
    assertNotNull(preview.preview);
    run(() -> System180.frame.newDesign());
    run(() -> System180.frame.readFile(foreign.getPath()));
    assertFalse(foreign.getName().equals(System180.frame.fileName), "the file is refused");
    run(() -> System180.frame.readFile(saved.getPath()));
    assertEquals(saved.getName(), System180.frame.fileName);
    assertEquals(design, DocumentTest.describe());
  }
}
