/*
 * Drives whole designs through the running program, which is started or reused once. buildDesign
 * clears the document and adds two modules as one undoable edit. describe then turns the design
 * into comparable text lines, and modules keeps only the unindented module lines. Tests save and
 * reopen designs, read streams written in older layouts or with renamed class names, open a
 * template from the gallery, undo and redo, turn the view with robot mouse drags and keys, switch
 * presentation and fast mode, and feed in unreadable files. They compare the lines from before and
 * after each step. Most steps run inside onEdt, and all tests share the one frame stored by start.
 */
package net.raltaren.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.undo.CompoundEdit;

import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Matrix4d;
import org.jogamp.vecmath.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Designs as files, the start dialog, the template gallery, undo and the view. */
class DocumentTest {

  /**
   * The main window, stored once by start and used by every test.
   */
  static System180 frame;

  @BeforeAll
  static void start() throws Exception {
    if (System180.frame == null) {
      System.setProperty("system180.dataDir", Files.createTempDirectory("system180").toString());
      System180.main(new String[0]);
    }
    long end = System.currentTimeMillis() + 20000;
    while (System180.frame == null || !System180.frame.isShowing()) {
      assertTrue(System.currentTimeMillis() < end, "the main window did not open");
      Thread.sleep(100);
    }
    frame = System180.frame;
  }

  /**
   * Runs the job on the event dispatch thread and waits for it. A checked or runtime exception
   * from the job is handed back through the failure reference and rethrown on the test thread.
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
    if (failure.get() != null) throw failure.get();
    return result.get();
  }

  /**
   * Depth-first search for a showing AbstractButton, which includes toggle buttons. A null label
   * becomes the text "null" in String.valueOf and then an empty string after replace, so searching
   * for "" finds a button with no text.
   */
  static AbstractButton button(Container c, String text) {
    for (Component child : c.getComponents()) {
      if (child instanceof AbstractButton
          && text.equals(String.valueOf(((AbstractButton) child).getText()).replace("null", ""))
          && child.isShowing()) {
        return (AbstractButton) child;
      }
      if (child instanceof Container) {
        AbstractButton b = button((Container) child, text);
        if (b != null) return b;
      }
    }
    return null;
  }

  /** A design of two modules side by side, one in finish MS (514), as the hub builds them. */
  static void buildDesign() {
    // beginDocument starts from an empty document, and both creations join one CompoundEdit.
    // Ending and posting it makes a single undo step that removes both modules, as
    // undoAndRedoAChange expects.
    frame.beginDocument();
    CompoundEdit edit = new CompoundEdit();
    EL.createPanel(null, null, null, null, 255, 290f, 720f, 430f, new AxisAngle4f(),
        new Vector3f(0f, 0f, 0f), 258, 0, true, null, 0, edit);
    EE.create(null, null, null, null, 255, 413.1f, 1080f, 430f, new AxisAngle4f(),
        new Vector3f(800f, 0f, 0f), 514, 0, true, null, 0, edit);
    edit.end();
    System180.undoSupport.postEdit(edit);
  }

  /** Type, size, place and finish of every module and every part below it. */
  static List<String> describe() {
    // Adds one unindented line per module, each followed by indented lines for its Component2
    // descendants, leaving out the module itself. List equality therefore also checks order.
    List<String> lines = new ArrayList<>();
    for (FurnitureModule m : AppearanceFactory.getComponentList()) {
      lines.add(line(m));
      for (Object o : m.getAllDescendants()) {
        if (o instanceof Component2 && o != m) lines.add("  " + line((Component2) o));
      }
    }
    return lines;
  }

  /**
   * Keeps only the module lines, which are the ones not starting with a space.
   */
  static List<String> modules(List<String> design) {
    List<String> list = new ArrayList<>();
    for (String line : design) {
      if (!line.startsWith(" ")) list.add(line);
    }
    return list;
  }

  static String line(Component2 c) {
    // Produces "SimpleName WxHxD at translation finish code", so two designs are equal only if
    // every part matches in all of these.
    return c.getClass().getSimpleName() + " " + c.getWidth() + "x" + c.getHeight() + "x"
        + c.getDepth() + " at " + c.translation + " finish " + c.getAppearanceCode();
  }

  static File orders() {
    return new File(System180.dataDir, "Orders");
  }

  /** Writes the design in the layout of an older program version (before -13, or before the map). */
  static File writeOldFile(File file, String version) throws Exception {
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
      out.writeObject("SY180");
      out.writeInt(-12);
      out.writeObject(version);
      if (System180.isNewerVersion(version, "6.0.0.8")) {
        HashMap meta = new HashMap();
        meta.put(21, new SerializableImage(new BufferedImage(100, 80, BufferedImage.TYPE_INT_RGB)));
        out.writeObject(meta);
      }
      out.writeObject(AppearanceFactory.getComponentList());
    }
    return file;
  }

  @Test
  void aNewDesignStartsFromTheStartDialog() throws Exception {
    onEdt(() -> {
      buildDesign();
      frame.setModified(false);
      frame.showStartDialog();
      button(frame.popup, System180.messages.getString("startDialog.new")).doClick();
      assertTrue(AppearanceFactory.getComponentList().isEmpty(), "the new design is empty");
      assertEquals("", frame.filePath);
      assertTrue(frame.popup.isShowing(), "the module family page is shown");
      button(frame.popup, System180.messages.getString("startDialog.mode.B")).doClick();
      assertFalse(frame.popup.isShowing());
      assertEquals("ES", bi.getCurrentMode(), "the standard family starts with its stored function");
      return null;
    });
  }

  @Test
  void aSavedDesignOpensAgainAsItWas() throws Exception {
    File file = new File(orders(), "Saved design.sy8");
    // Saves to the path set in filePath and records the design's lines. The design must have two
    // module lines.
    List<String> before = onEdt(() -> {
      buildDesign();
      frame.filePath = file.getPath();
      new SaveAction(frame, "Save", null, null).actionPerformed(null);
      return describe();
    });
    assertTrue(file.isFile());
    assertEquals(2, before.stream().filter(l -> !l.startsWith(" ")).count());
    onEdt(() -> {
      // Clears the design, then reopens the file. The lines, file name and version must match, and
      // the undo history must be empty.
      frame.beginDocument();
      assertTrue(describe().isEmpty());
      new OpenFileAction(frame, "Saved design", null, file).actionPerformed(null);
      assertEquals(before, describe());
      assertEquals("Saved design.sy8", frame.fileName);
      assertEquals(System180.PROGRAM_VERSION, System180.currentVersion);
      assertFalse(frame.undoManager.canUndo(), "an opened design has no undo history");
      return null;
    });
    // the chooser preview reads the picture from the map of the file
    PreviewPanel preview = new PreviewPanel(new javax.swing.JPanel());
    preview.selectedFile = file;
    preview.loadPreview();
    assertNotNull(preview.preview, "the saved file holds a preview picture");
  }

  @Test
  void olderFilesOpenInTheirOwnLayout() throws Exception {
    for (String version : new String[] {"8.2.0.0", "6.0.0.5"}) {
      File file = new File(orders(), "Old " + version + ".sy7");
      List<String> before = onEdt(() -> {
        buildDesign();
        writeOldFile(file, version);
        List<String> d = describe();
        frame.beginDocument();
        return d;
      });
      onEdt(() -> {
        frame.readFile(file.getPath());
        // After reading, both the current and the display version report the file's own version.
        assertEquals(version, System180.currentVersion);
        assertEquals(version, System180.displayVersion);
        // the parts below the modules are brought to the current layout by their version
        // adjustments; the modules keep type, size, place and finish
        assertEquals(modules(before), modules(describe()), "design of version " + version);
        // saving writes the current format beside the old file
        new SaveAction(frame, "Save", null, null).actionPerformed(null);
        assertEquals(new File(orders(), "Old " + version + ".sy8").getPath(), frame.filePath);
        assertTrue(new File(frame.filePath).isFile());
        return null;
      });
    }
  }

  /** Replaces a class name in a serialization stream (names are stored with their length). */
  static byte[] rename(byte[] data, String from, String to) {
    // Scans each offset. A match writes the replacement and skips past the old name. The range
    // passed to Arrays.equals is clipped at the end of the data, so a shorter tail never matches.
    // At least one match is required.
    byte[] a = nameBytes(from);
    byte[] b = nameBytes(to);
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    int count = 0;
    for (int i = 0; i < data.length; i++) {
      if (java.util.Arrays.equals(data, i, Math.min(data.length, i + a.length), a, 0, a.length)) {
        out.write(b, 0, b.length);
        i += a.length - 1;
        count++;
      } else {
        out.write(data[i]);
      }
    }
    assertTrue(count > 0, "the design holds " + from);
    return out.toByteArray();
  }

  static byte[] nameBytes(String name) {
    // Builds a two-byte big-endian length followed by the UTF-8 text, the form in which the stream
    // holds class names. For example, "net.raltaren.system.gt" is 22 bytes long, so the prefix is
    // 0x00 0x16. Because the prefix is replaced together with the text, names of different lengths
    // can be swapped without breaking the stream.
    byte[] text = name.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    byte[] bytes = new byte[text.length + 2];
    bytes[0] = (byte) (text.length >> 8);
    bytes[1] = (byte) text.length;
    System.arraycopy(text, 0, bytes, 2, text.length);
    return bytes;
  }

  @Test
  void filesOfVersion10_0_2CarryTheOldClassNames() throws Exception {
    File file = new File(orders(), "Old names.sy8");
    List<String> before = onEdt(() -> {
      buildDesign();
      java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
      // The stream carries -12 with "10.0.2", then -13 with "10.0.1", an empty map and the
      // modules. Reading must report 10.0.2 as the current version and 10.0.1 as the display
      // version.
      try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
        out.writeObject("SY180");
        out.writeInt(-12);
        out.writeObject("10.0.2");
        out.writeInt(-13);
        out.writeObject("10.0.1");
        out.writeObject(new HashMap());
        out.writeObject(AppearanceFactory.getComponentList());
      }
      byte[] data = rename(bytes.toByteArray(), "net.raltaren.system.Knot2", "net.raltaren.system.gt");
      // The array class name is renamed separately because its stored length differs, so the plain
      // name's length-prefixed bytes never match inside it.
      data = rename(data, "[Lnet.raltaren.system.Knot2;", "[Lnet.raltaren.system.gt;");
      data = rename(data, "net.raltaren.system.IIS", "net.raltaren.system.gs");
      data = rename(data, "org.jogamp.vecmath.Vector3f", "javax.vecmath.Vector3f");
      Files.write(file.toPath(), data);
      List<String> d = describe();
      frame.beginDocument();
      return d;
    });
    onEdt(() -> {
      frame.readFile(file.getPath());
      assertEquals("10.0.2", System180.currentVersion);
      assertEquals("10.0.1", System180.displayVersion);
      assertEquals(modules(before), modules(describe()));
      return null;
    });
  }

  @Test
  void aTemplateOpensFromTheGallery() throws Exception {
    // Writes an old-layout file into a Shelves category of the template folder, then opens the
    // gallery.
    File folder = new File(System180.getTemplateFolder(), "Shelves");
    folder.mkdirs();
    List<String> template = onEdt(() -> {
      buildDesign();
      writeOldFile(new File(folder, "Two_shelves.sy7"), "8.2.0.0");
      List<String> d = describe();
      frame.beginDocument();
      frame.templatesAction.actionPerformed(null);
      return d;
    });
    onEdt(() -> {
      assertTrue(System180.templateDialog.isShowing());
      // The category is chosen by its toggle button's label. The template itself is the showing
      // button without text, which must carry a preview icon, and clicking it closes the dialog
      // and loads the design.
      JToggleButton toggle = (JToggleButton) button(System180.templateDialog, "Shelves");
      toggle.doClick();
      AbstractButton file = button(System180.templateDialog, "");
      assertNotNull(file.getIcon(), "the template shows its preview");
      file.doClick();
      assertFalse(System180.templateDialog.isShowing());
      assertEquals(modules(template), modules(describe()));
      return null;
    });
  }

  @Test
  void undoAndRedoAChange() throws Exception {
    onEdt(() -> {
      buildDesign();
      List<String> built = describe();
      assertTrue(frame.undoAction.isEnabled());
      frame.undoAction.actionPerformed(null);
      assertTrue(describe().isEmpty(), "undo takes the modules out again");
      assertTrue(frame.redoAction.isEnabled());
      frame.redoAction.actionPerformed(null);
      assertEquals(modules(built), modules(describe()), "redo puts the modules back");
      assertTrue(AppearanceFactory.dirty);
      return null;
    });
  }

  @Test
  void theViewTurnsMovesAndZoomsWithMouseAndKeys() throws Exception {
    onEdt(() -> {
      buildDesign();
      return null;
    });
    CameraMouseBehavior behavior = AppearanceFactory.cameraBehavior;
    Component canvas = AppearanceFactory.renderer;
    // The camera state is recorded before dragging, and each later wait checks that its part has
    // changed.
    double yaw = behavior.getYaw();
    Matrix4d translate = behavior.getTranslateMatrix();
    Matrix4d zoom = behavior.getZoomMatrix();
    onEdt(() -> {
      // Hides every other window and raises the main frame so the robot's events land on the
      // canvas.
      for (java.awt.Window w : java.awt.Window.getWindows()) {
        if (w != frame) w.setVisible(false);
      }
      frame.toFront();
      return null;
    });
    drag(canvas, 0, 40, 0);
    waitFor(() -> behavior.getYaw() != yaw, "a drag turns the view");
    drag(canvas, KeyEvent.VK_CONTROL, 20, 10);
    waitFor(() -> !behavior.getTranslateMatrix().equals(translate), "a Ctrl drag moves the view");
    drag(canvas, KeyEvent.VK_ALT, 0, 30);
    waitFor(() -> !behavior.getZoomMatrix().equals(zoom), "an Alt drag zooms the view");

    float level = AppearanceFactory.backgroundBrightness;
    onEdt(() -> {
      // The Down key goes straight to the canvas's key listeners. Brightness drops by 0.01 but not
      // below 0.3: for example, 0.5 becomes 0.49 and 0.305 becomes 0.3.
      for (java.awt.event.KeyListener l : canvas.getKeyListeners()) {
        l.keyPressed(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DOWN,
            KeyEvent.CHAR_UNDEFINED));
      }
      return null;
    });
    assertEquals(Math.max(0.3f, level - 0.01f), AppearanceFactory.backgroundBrightness, 0.001f,
        "the Down key darkens the background");
  }

  /** Drags the mouse over the canvas with the robot, holding the given modifier key. */
  static void drag(Component c, int key, int dx, int dy) throws Exception {
    // Presses the modifier, then the mouse button at the canvas centre, and moves in five equal
    // steps. A dx of 40 gives offsets of 8, 16, 24, 32 and 40. Releases happen in reverse order,
    // with 40 ms between robot events.
    java.awt.Robot robot = new java.awt.Robot();
    robot.setAutoDelay(40);
    java.awt.Point p = c.getLocationOnScreen();
    int x = p.x + c.getWidth() / 2;
    int y = p.y + c.getHeight() / 2;
    robot.mouseMove(x, y);
    if (key != 0) robot.keyPress(key);
    robot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
    for (int i = 1; i <= 5; i++) {
      robot.mouseMove(x + dx * i / 5, y + dy * i / 5);
    }
    robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
    if (key != 0) robot.keyRelease(key);
    robot.waitForIdle();
  }

  /**
   * Unlike onEdt, this polls on the calling thread, every 50 ms for up to 5 seconds.
   */
  static void waitFor(java.util.function.BooleanSupplier condition, String what)
      throws InterruptedException {
    long end = System.currentTimeMillis() + 5000;
    while (!condition.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < end, what);
      Thread.sleep(50);
    }
  }

  @Test
  void presentationAndFastModeSwitchOnAndOff() throws Exception {
    // While presenting, the mode is PP and the locked item is disabled. The speed item swaps
    // between its two literal labels, and the first toggle turns scene antialiasing off.
    onEdt(() -> {
      buildDesign();
      PresentationAction presentation =
          (PresentationAction) System180.presentationMenuItem.getAction();
      presentation.actionPerformed(null);
      assertTrue(presentation.isPresenting());
      assertEquals("PP", bi.getCurrentMode());
      assertFalse(System180.presentationLockedItem.isEnabled(), "New is locked while presenting");
      presentation.actionPerformed(null);
      assertFalse(presentation.isPresenting());
      assertNotEquals("PP", bi.getCurrentMode());
      assertTrue(System180.presentationLockedItem.isEnabled());

      System180.speedMenuItem.getAction().actionPerformed(null);
      assertEquals("Schneller", System180.speedMenuItem.getText());
      assertFalse(AppearanceFactory.view.getSceneAntialiasingEnable(), "fast mode draws without antialiasing");
      System180.speedMenuItem.getAction().actionPerformed(null);
      assertEquals("Besser", System180.speedMenuItem.getText());
      assertTrue(AppearanceFactory.view.getSceneAntialiasingEnable());
      return null;
    });
  }

  @Test
  void aMissingFileOrOneThatIsNoDesignLeavesTheDesign() throws Exception {
    // Prepares two unreadable inputs: a plain text file, and a stream whose tag is followed by 7
    // where a version int is expected. A path that does not exist is tried as well.
    File text = new File(orders(), "notes.sy8");
    Files.writeString(text.toPath(), "no design");
    File wrongTag = new File(orders(), "other.sy8");
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(wrongTag))) {
      out.writeObject("SY180");
      out.writeInt(7);
    }
    onEdt(() -> {
      buildDesign();
      List<String> design = describe();
      String version = System180.currentVersion;
      // Each failure must show its status message and leave both the design lines and the current
      // version unchanged.
      frame.readFile(new File(orders(), "gone.sy8").getPath());
      assertTrue(frame.statusLabel.getText().contains("does not exist"));
      for (File f : new File[] {text, wrongTag}) {
        frame.readFile(f.getPath());
        assertTrue(frame.statusLabel.getText().contains("no design"), f.getName());
        assertEquals(design, describe());
        assertEquals(version, System180.currentVersion);
      }
      return null;
    });
  }
}
