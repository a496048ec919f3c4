/*
 * Checks the splash window and the shared message dialog on the running program. A one-time setup
 * starts the program only when no main window exists, and waits for it to show with its elements
 * loaded. One test hides the splash with a mouse press. The other empties the design, asks for
 * validation and closes the refusal with OK, then starts a new design so later tests find a normal
 * scene. Swing work goes through onEdt, which waits for the event thread and rethrows any failure
 * on the test thread.
 */
package net.raltaren.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The splash window and the shared message dialog, from the program's start.
 */
class StartupCommandsTest {

  @BeforeAll
  static void startProgram() throws Exception {
    // This class starts the program through System180.main instead of SystemLoader, in its own
    // temp data folder.
    if (System180.frame == null) {
      File dir = Files.createTempDirectory("system180").toFile();
      System.setProperty("system180.dataDir", dir.getPath());
      System180.main(new String[0]);
    }
    waitFor(() -> System180.frame != null && System180.frame.isShowing()
        && !AppearanceFactory.getElements().isEmpty());
  }

  @Test
  void theSplashShowsAtStartAndAPressHidesIt() throws Exception {
    assertNotNull(System180.splashWindow);
    // the start-up hides it once the main window is ready
    waitFor(() -> !System180.splashWindow.isVisible());
    // The splash is shown again and a synthetic left-button press is dispatched to it; the press
    // alone must hide it.
    onEdt(() -> {
      System180.splashWindow.setVisible(true);
      System180.splashWindow.dispatchEvent(new MouseEvent(System180.splashWindow,
          MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 10, 10, 1, false, MouseEvent.BUTTON1));
      return null;
    });
    assertFalse(System180.splashWindow.isVisible());
  }

  @Test
  void anOrderOfAnEmptyDesignIsRefusedInTheMessageDialogAndOkClosesIt() throws Exception {
    // Resetting and clearing the scene leaves an empty design, which validate must refuse.
    onEdt(() -> {
      AppearanceFactory.resetScene(false);
      AppearanceFactory.clearAll();
      return null;
    });
    AtomicReference<Boolean> ok = new AtomicReference<>();
    // validate runs with invokeLater because its result is available only once OK is pressed in
    // another event-thread task. The AtomicReference stays null until then.
    SwingUtilities.invokeLater(() -> ok.set(System180.validate(true)));
    waitFor(() -> System180.messageDialog != null && System180.messageDialog.isShowing());
    assertEquals(System180.messages.getString("orderDialog.emptyDesign.msg"),
        System180.messagePanel.getMessageLabel().getText());
    onEdt(() -> {
      System180.messagePanel.getOkButton().doClick();
      return null;
    });
    waitFor(() -> ok.get() != null);
    assertFalse(ok.get());
    assertFalse(System180.messageDialog.isVisible());
    onEdt(() -> {
      // A new design is started so later tests do not begin with the empty scene.
      System180.frame.newDesign();
      return null;
    });
  }

  static void waitFor(BooleanSupplier condition) throws Exception {
    // Polls every 50 ms and fails with "timed out" after 30 s.
    long end = System.currentTimeMillis() + 30000;
    while (!condition.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < end, "timed out");
      Thread.sleep(50);
    }
  }

  static <T> T onEdt(Callable<T> job) throws Exception {
    // Runs the job on the event thread and waits for it. An exception the job throws is kept and
    // rethrown on the calling thread, so assertions see it.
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
}
