/*
 * Checks the View menu's display options and the HUD fitting against the running program, which is
 * started once with an empty temporary data directory unless another test class has already
 * started it. Every Swing action and every read of Swing state runs on the event dispatch thread
 * through onEdt, and waitFor polls a condition there until it holds or 30 seconds pass. Each test
 * clicks a real menu item, asserts the static state in System180, HudCanvas or AppearanceFactory,
 * and then switches the option back, so the next test finds the display as it was.
 */
package net.raltaren.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.raltaren.system.slider.SectionPanel;

/**
 * The display options of the View menu and the HUD fitting, from the program's start: each test
 * clicks the menu item as the user does and reads what the hub or the HUD holds afterwards.
 */
class DisplayOptionsTest {

  @BeforeAll
  static void startProgram() throws Exception {
    // The null check lets this class reuse a program that another test class in the same JVM has
    // already started. Otherwise the system180.dataDir property is set to a fresh temporary
    // directory before main runs.
    if (System180.frame == null) {
      File dir = Files.createTempDirectory("system180").toFile();
      System.setProperty("system180.dataDir", dir.getPath());
      System180.main(new String[0]);
    }
    // The wait covers the window, the measure menu item and the scene elements, because every test
    // needs all three and this code does not take them as ready when main returns.
    waitFor(() -> System180.frame != null && System180.frame.isShowing()
        && System180.measureMenuItem != null && !AppearanceFactory.getElements().isEmpty(),
        "the program did not start");
  }

  /**
   * Polls every 50 ms with a 30 second deadline. The condition is evaluated on the event dispatch
   * thread so Swing state is read where Swing writes it, and assertTrue fails with the message
   * once the deadline passes while the condition is still false.
   */
  static void waitFor(BooleanSupplier condition, String message) throws Exception {
    long end = System.currentTimeMillis() + 30000;
    while (!onEdt(condition::getAsBoolean)) {
      assertTrue(System.currentTimeMillis() < end, message);
      Thread.sleep(50);
    }
  }

  /**
   * Runs the job synchronously through invokeAndWait. Slot 0 carries the result and slot 1 carries
   * any Exception, which is rethrown on the calling thread so the test fails there. Errors thrown
   * by the job, such as failed assertions, reach the caller wrapped by invokeAndWait instead.
   */
  static <T> T onEdt(Callable<T> job) throws Exception {
    Object[] result = new Object[2];
    SwingUtilities.invokeAndWait(() -> {
      try {
        result[0] = job.call();
      } catch (Exception e) {
        result[1] = e;
      }
    });
    if (result[1] != null) {
      throw (Exception) result[1];
    }
    @SuppressWarnings("unchecked")
    T t = (T) result[0];
    return t;
  }

  /** The View menu item with this label (as the user finds it). */
  static JMenuItem viewItem(String key) {
    JMenu view = null;
    for (int i = 0; i < System180.frame.getJMenuBar().getMenuCount(); i++) {
      // The menu is found by its localized label from the messages bundle, so the lookup works in
      // any language the bundle supplies.
      if (System180.messages.getString("menu.view").equals(System180.frame.getJMenuBar().getMenu(i).getText())) {
        view = System180.frame.getJMenuBar().getMenu(i);
      }
    }
    for (int i = 0; i < view.getItemCount(); i++) {
      JMenuItem item = view.getItem(i);
      // getItem returns null for separators, so null entries are skipped before their text is
      // compared.
      if (item != null && System180.messages.getString(key).equals(item.getText())) {
        return item;
      }
    }
    throw new AssertionError("no View menu item " + key);
  }

  @Test
  void partNamesAreHiddenAndShownAgain() throws Exception {
    // The current flag is read first, so the test works whichever way the option stands. For
    // example, if shown is true it clicks the hide item, expects showTip false and the label to
    // change to the show text, then clicks again to restore true.
    boolean shown = HudCanvas.showTip;
    onEdt(() -> {
      viewItem(shown ? "hideNameMenuItem" : "showNameMenuItem").doClick();
      return null;
    });
    assertEquals(!shown, HudCanvas.showTip);
    assertEquals(System180.messages.getString(shown ? "showNameMenuItem" : "hideNameMenuItem"),
        System180.nameMenuItem.getText());
    onEdt(() -> {
      System180.nameMenuItem.doClick();
      return null;
    });
    assertEquals(shown, HudCanvas.showTip);
  }

  @Test
  void measurementsAreBuiltIntoTheSceneAndRemoved() throws Exception {
    // Measurements are expected to be off at the start. While they are shown, contentGroup holds
    // their geometry, and hiding them must leave it with no children.
    assertFalse(AppearanceFactory.measuresShown);
    onEdt(() -> {
      viewItem("showMeasureMenuItem").doClick();
      return null;
    });
    assertTrue(AppearanceFactory.measuresShown);
    assertTrue(AppearanceFactory.contentGroup.numChildren() > 0, "no measure geometry in the scene");
    assertEquals(System180.messages.getString("hideMeasureMenuItem"), System180.measureMenuItem.getText());
    onEdt(() -> {
      System180.measureMenuItem.doClick();
      return null;
    });
    assertFalse(AppearanceFactory.measuresShown);
    assertEquals(0, AppearanceFactory.contentGroup.numChildren());
    assertEquals(System180.messages.getString("showMeasureMenuItem"), System180.measureMenuItem.getText());
  }

  @Test
  void shadowsAreHiddenAndShownAgain() throws Exception {
    ShadowGroup shadow = null;
    // Searches every collected child for a Component2 whose overlay group starts with a
    // ShadowGroup. If several match, the last one found is used.
    for (Object o : AppearanceFactory.collectChildren()) {
      if (o instanceof Component2 && ((Component2) o).overlayGroup != null
          && ((Component2) o).overlayGroup.numChildren() > 0
          && ((Component2) o).overlayGroup.getChild(0) instanceof ShadowGroup) {
        shadow = (ShadowGroup) ((Component2) o).overlayGroup.getChild(0);
      }
    }
    // Bit 0 of the shadow's childMask is what the test reads as "the shadow shows".
    assertTrue(shadow.childMask.get(0), "a part's shadow shows");
    onEdt(() -> {
      viewItem("hideShadowMenuItem").doClick();
      return null;
    });
    assertFalse(AppearanceFactory.shadowsEnabled);
    assertFalse(shadow.childMask.get(0), "the shadow is hidden");
    assertEquals(System180.messages.getString("showShadowMenuItem"), System180.shadowMenuItem.getText());
    onEdt(() -> {
      System180.shadowMenuItem.doClick();
      return null;
    });
    assertTrue(AppearanceFactory.shadowsEnabled);
    assertTrue(shadow.childMask.get(0), "the shadow shows again");
    assertEquals(System180.messages.getString("hideShadowMenuItem"), System180.shadowMenuItem.getText());
  }

  @Test
  void backgroundColourFollowsTheSlidersCancelRestoresIt() throws Exception {
    Color start = onEdt(AppearanceFactory::getBackgroundColor);
    // Picks a red value that differs from the current one, 10 or 20 if it is already 10, so the
    // change can be observed.
    int red = start.getRed() == 10 ? 20 : 10;
    // the dialog is modal: the menu click blocks until it closes
    SwingUtilities.invokeLater(() -> viewItem("menu.background").doClick());
    waitFor(() -> System180.frame.colorChooserDialog != null && System180.frame.colorChooserDialog.isShowing(),
        "the colour dialog did not open");
    ColorChooserDialog dialog = System180.frame.colorChooserDialog;
    onEdt(() -> {
      dialog.redSlider.setValue(red);
      return null;
    });
    // The slider is expected to update the spinner and the background live, before OK or Cancel is
    // pressed.
    assertEquals(red, ((Integer) dialog.redSpinner.getValue()).intValue());
    assertEquals(new Color(red, start.getGreen(), start.getBlue()), onEdt(AppearanceFactory::getBackgroundColor));
    onEdt(() -> {
      // The Cancel button is found by the look-and-feel's own button text.
      button(dialog, UIManager.getString("OptionPane.cancelButtonText")).doClick();
      return null;
    });
    waitFor(() -> !dialog.isShowing(), "cancel did not close the dialog");
    assertEquals(start, onEdt(AppearanceFactory::getBackgroundColor));

    SwingUtilities.invokeLater(() -> viewItem("menu.background").doClick());
    // The same dialog instance is expected to open again, since the test keeps waiting on the
    // object it stored.
    waitFor(dialog::isShowing, "the colour dialog did not open again");
    onEdt(() -> {
      // Blue becomes 100 or 200, whichever differs from the start value, so OK can be seen to keep
      // a real change.
      dialog.blueSpinner.setValue(start.getBlue() == 200 ? 100 : 200);
      button(dialog, UIManager.getString("OptionPane.okButtonText")).doClick();
      return null;
    });
    waitFor(() -> !dialog.isShowing(), "OK did not close the dialog");
    Color chosen = onEdt(AppearanceFactory::getBackgroundColor);
    assertEquals(start.getBlue() == 200 ? 100 : 200, chosen.getBlue());
    onEdt(() -> {
      // Puts the original background back so later tests start from it.
      AppearanceFactory.setBackgroundColor(start);
      return null;
    });
  }

  /**
   * Depth-first search of the container tree for a JButton with exactly this text. It returns the
   * first match, or null if there is none.
   */
  static JButton button(java.awt.Container c, String text) {
    for (java.awt.Component child : c.getComponents()) {
      if (child instanceof JButton && text.equals(((JButton) child).getText())) {
        return (JButton) child;
      }
      if (child instanceof java.awt.Container) {
        JButton b = button((java.awt.Container) child, text);
        if (b != null) {
          return b;
        }
      }
    }
    return null;
  }

  @Test
  void theHudMenuFitsTheWindowHeightAfterAResize() throws Exception {
    // maxHeight is private, so it is read by reflection.
    Field maxHeight = SectionPanel.class.getDeclaredField("maxHeight");
    maxHeight.setAccessible(true);
    SectionPanel menu = AppearanceFactory.renderer.menuPanel;
    // Alternates between 700 and 650 so setSize always changes the height. With height 700 and the
    // menu at y 40, for example, expected becomes 700 - 30 - 40 = 630.
    int height = System180.frame.getHeight() == 700 ? 650 : 700;
    onEdt(() -> {
      System180.frame.setSize(System180.frame.getWidth(), height);
      return null;
    });
    int expected = height - 30 - menu.getLocation().y;
    // The layout updates the limit after the resize, so the value is polled rather than read once.
    waitFor(() -> {
      try {
        return maxHeight.getInt(menu) == expected;
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }, "the HUD menu did not take the new window height");
  }

  @Test
  void theTopViewDrawsTheModelWithItsRulers() throws Exception {
    java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(595, 842,
        java.awt.image.BufferedImage.TYPE_INT_RGB);
    java.awt.Graphics2D g = image.createGraphics();
    g.setColor(Color.white);
    g.fillRect(0, 0, 595, 842);
    g.setColor(Color.black);
    // Draws onto a white image. The test passes if at least one pixel is no longer white.
    onEdt(() -> {
      System180.view.drawTopView(g, System180.view.collectFrontShapes(), 0.5, java.util.Locale.GERMAN, 20, 700);
      return null;
    });
    g.dispose();
    int inked = 0;
    for (int x = 0; x < image.getWidth(); x++) {
      for (int y = 0; y < image.getHeight(); y++) {
        inked += image.getRGB(x, y) != Color.white.getRGB() ? 1 : 0;
      }
    }
    assertTrue(inked > 0, "nothing drawn");
  }
}
