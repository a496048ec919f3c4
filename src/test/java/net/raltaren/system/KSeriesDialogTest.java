package net.raltaren.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.qualetec.gui.ModelPanel;

/**
 * The K-series configuration dialog that the start shows to a dealer of the K series (user mode
 * 0x100000): the maximum sizes, a category, the front ends, "do not show again", then OK stores
 * the TS-K_ settings and builds the K4 workstation from them; close hides it without saving.
 */
class KSeriesDialogTest {

  int userMode;

  @BeforeAll
  static void startProgram() throws Exception {
    if (System180.frame == null) {
      File dir = Files.createTempDirectory("system180").toFile();
      System.setProperty("system180.dataDir", dir.getPath());
      System180.main(new String[0]);
    }
    waitFor(() -> System180.frame != null && System180.frame.isShowing()
        && !AppearanceFactory.getElements().isEmpty());
    // the start's login is closed first, as a user does: closed by a test's close button, it would
    // let the start go on to show this dialog again for the user mode that the test sets
    onEdt(() -> {
      System180.frame.closeDialogs();
      return null;
    });
  }

  @BeforeEach
  void showDialog() throws Exception {
    userMode = System180.userMode;
    onEdt(() -> {
      System180.userMode = 0x100000;
      System180.settings.remove("TS-K_doNotShow");
      System180.settings.remove("TS-K_cat");
      AppearanceFactory.kFirst = 720f;
      AppearanceFactory.kDepth = 1440f;
      return null;
    });
    // the start shows it as startLogin does, modal
    SwingUtilities.invokeLater(() -> System180.frame.showKSeriesInfo());
    waitFor(() -> System180.frame.infoDialog != null && System180.frame.infoDialog.isShowing());
    // the maximum sizes, entered in the dialog
    onEdt(() -> {
      ModelPanel panel = (ModelPanel) System180.frame.infoDialog.getPanel();
      panel.getMaxWidthSpinner().setValue(2700);
      panel.getMaxDepthSpinner().setValue(1620);
      return null;
    });
  }

  @AfterEach
  void restore() throws Exception {
    onEdt(() -> {
      System180.frame.infoDialog.setVisible(false);
      System180.userMode = userMode;
      System180.settings.setProperty("K_slider.function.select", "MODE_K1");
      System180.frame.newDesign();
      return null;
    });
  }

  @Test
  void aWorkbenchWithFrontEndsIsSavedAndBuiltWithOk() throws Exception {
    ModelPanel panel = (ModelPanel) System180.frame.infoDialog.getPanel();
    // WB shows the front ends when the maximum depth entered is at least 1620
    click("kseries.wb");
    assertTrue(panel.getFrontEnd1CheckBox().isVisible());
    assertEquals(1620f, AppearanceFactory.kDepth);
    // the two front ends exclude each other
    onEdt(() -> { panel.getFrontEnd2CheckBox().doClick(); return null; });
    assertEquals(810f, AppearanceFactory.kAngleA);
    onEdt(() -> { panel.getFrontEnd1CheckBox().doClick(); return null; });
    assertFalse(panel.getFrontEnd2CheckBox().isSelected());
    assertEquals("false", System180.settings.getProperty("TS-K_frontEnd2"));
    assertEquals(90f, AppearanceFactory.kAngleA);
    assertEquals(810f, AppearanceFactory.kAngleB);
    // the most bays of 720 that fit 2700 with ends of 90 and 810: 2 (2340)
    assertEquals(2f, AppearanceFactory.kCount);
    click("kseries.doNotShow");
    onEdt(() -> { find(System180.frame.infoDialog, "OK").doClick(); return null; });

    assertFalse(System180.frame.infoDialog.isShowing());
    assertEquals("K4", bi.getCurrentMode());
    assertTrue(AppearanceFactory.getElements().get(0) instanceof EK);
    assertEquals(2340f, AppearanceFactory.getTotalWidth());
    // the order text counts the table tops
    String label = ((EK) AppearanceFactory.getElements().get(0)).getLocalizedName(java.util.Locale.ENGLISH);
    assertTrue(label.matches("(?s).*\\b\\d+ x table top.*"), label);
    Properties stored = new Properties();
    try (InputStream in = new FileInputStream(System180.getConfigFilePath())) {
      stored.load(in);
    }
    assertEquals("WB", stored.getProperty("TS-K_cat"));
    assertEquals("true", stored.getProperty("TS-K_frontEnd1"));
    assertEquals("true", stored.getProperty("TS-K_doNotShow"));
    assertEquals("2700", stored.getProperty("TS-K_maxW"));
    assertEquals("1620.0", stored.getProperty("ekD"));
    int flags = Integer.parseInt(stored.getProperty("ekF"));
    assertEquals(0x2000, flags & 0x3000);
    assertEquals(0, flags & EK.TWO_SIDED);
  }

  @Test
  void closeLeavesTheDesignAndTheStoredSettings() throws Exception {
    String mode = bi.getCurrentMode();
    ModelPanel panel = (ModelPanel) System180.frame.infoDialog.getPanel();
    // HD: the two-sided, tall category; depth and bays from the maximum sizes
    click("kseries.hd");
    assertFalse(panel.getFirstChoice().isVisible());
    assertEquals(1070f, AppearanceFactory.kHeight);
    assertEquals(EK.TWO_SIDED, AppearanceFactory.faceFlags & (EK.TWO_SIDED | EK.FOOT_SINGLE));
    assertEquals(1620f, AppearanceFactory.kDepth);
    click("kseries.close");
    assertFalse(System180.frame.infoDialog.isShowing());
    assertEquals(mode, bi.getCurrentMode());
    assertEquals("HD", System180.settings.getProperty("TS-K_cat"));
    File file = new File(System180.getConfigFilePath());
    Properties stored = new Properties();
    if (file.exists()) {
      try (InputStream in = new FileInputStream(file)) {
        stored.load(in);
      }
    }
    assertNotEquals("HD", stored.getProperty("TS-K_cat"));
  }

  @Test
  void theCategoryFitsTheBaysToTheDepthLimitAndOkBuildsThem() throws Exception {
    // below 1080 of depth, the bays of 720 less 270 for each end of 360 may not pass 1620: of
    // 3700, 3 bays (2880) fit, not 4 (3600)
    onEdt(() -> {
      ((ModelPanel) System180.frame.infoDialog.getPanel()).getMaxDepthSpinner().setValue(900);
      ((ModelPanel) System180.frame.infoDialog.getPanel()).getMaxWidthSpinner().setValue(3700);
      return null;
    });
    click("kseries.ct");
    assertEquals(900f, AppearanceFactory.kDepth);
    assertEquals(3f, AppearanceFactory.kCount);
    onEdt(() -> { find(System180.frame.infoDialog, "OK").doClick(); return null; });
    assertTrue(AppearanceFactory.getElements().get(0) instanceof EK);
    assertEquals(2880f, AppearanceFactory.getTotalWidth());
  }

  @Test
  void aBayClickAfterTwoFinishClicksRebuildsTheWorkstationInTheGlobalFinish() throws Exception {
    click("kseries.ct");
    onEdt(() -> { find(System180.frame.infoDialog, "OK").doClick(); return null; });
    float width = AppearanceFactory.getTotalWidth();
    // the Finish panel: MW, then L3; then a bay more in the Dimensions panel
    onEdt(() -> {
      bi.applyFinish("MW");
      bi.applyFinish("L3");
      AppearanceFactory.applyFaceCommand(0, "W_" + (int) (AppearanceFactory.kCount + 1));
      return null;
    });
    assertEquals(width + 720f, AppearanceFactory.getTotalWidth());
    assertEquals(System180.keyCodeFor("L3"),
        ((FurnitureModule) AppearanceFactory.getElements().get(0)).appearanceCode);
  }

  @Test
  void aRefusedSizeLeavesTheDesignAndTheViewDrawing() throws Exception {
    Object design = AppearanceFactory.getElements().get(0);
    onEdt(() -> {
      ((ModelPanel) System180.frame.infoDialog.getPanel()).getMaxDepthSpinner().setValue(900);
      return null;
    });
    click("kseries.ct");
    // 4 bays at a depth of 900, which EK.validateSize refuses: OK shows its message
    AppearanceFactory.kCount = 4f;
    SwingUtilities.invokeLater(() -> find(System180.frame.infoDialog, "OK").doClick());
    waitFor(() -> OrdersTest.confirmDialog() != null);
    onEdt(() -> {
      OrdersTest.button(OrdersTest.confirmDialog(), javax.swing.UIManager.getString("OptionPane.okButtonText")).doClick();
      return null;
    });
    waitFor(() -> OrdersTest.confirmDialog() == null);
    assertTrue(onEdt(() -> AppearanceFactory.renderer.isRendererRunning()), "the 3D view draws");
    assertTrue(design == AppearanceFactory.getElements().get(0), "the design before it stays");
  }

  static void click(String key) throws Exception {
    onEdt(() -> {
      find(System180.frame.infoDialog, System180.messages.getString(key)).doClick();
      return null;
    });
  }

  static AbstractButton find(Container container, String text) {
    for (Component c : container.getComponents()) {
      if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
        return (AbstractButton) c;
      }
      if (c instanceof Container) {
        AbstractButton b = find((Container) c, text);
        if (b != null) {
          return b;
        }
      }
    }
    return null;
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

  static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
    long end = System.currentTimeMillis() + 30000;
    while (!done.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < end, "timed out");
      Thread.sleep(100);
    }
  }
}
