/*
 * Keeps the shared state of a 3D view panel and the calls that change it. buildScene returns a
 * root branch with a scaled transform and a grey background, and loadAppearances fills the static
 * appearance fields that later calls read. Almost all state is static, so every panel shares the
 * item list, the face entries, the busy flag and the cursor mode; only layoutMode, dirty and
 * bounds belong to an instance. Cursor-mode changes drive the lock flags of the mouse behavior.
 * The item and entry lists are filled by addItem and setEntries and emptied by clearItems, refresh
 * and reset.
 */
package net.raltaren.system;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.PopupMenu;
import java.util.ArrayList;
import javax.swing.JPanel;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Background;
import org.jogamp.java3d.Bounds;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ImageComponent2D;
import org.jogamp.java3d.Texture2D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.image.TextureLoader;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector4f;

// 3D scene panel: builds the scene graph root, loads textures into appearances,
// and tracks cursor mode, selected items and highlighted entries.

public class Appearances extends JPanel {

  static AppHost selection;
  static String label;
  static HelpCanvas canvas;

  public static System180 app;
  static ViewMouseBehavior behavior;

  /**
   * Counted by getTotalX/Y/Z and by refresh; when it is empty, refresh only calls rebuildCurrent.
   */
  private static ArrayList items = new ArrayList();
  /**
   * Link items that refresh sets to link code 1 before it clears the list.
   */
  private static ArrayList lkItems = new ArrayList();

  /**
   * Holds ShapeNode items rather than Appearance objects; getItem, addItem, clearItems and
   * containsItem all work on this list.
   */
  private static ArrayList appearances = new ArrayList();
  boolean dirty = false;
  static boolean enabled = true;
  static final int KIND_NONE = 0;
  static final int MODE_FIRST = 1;
  static final int KIND_TWO = 2;
  static final int KIND_THREE = 3;
  /**
   * Per-instance, but changing it through setLayoutMode clears the item list that all panels
   * share.
   */
  private int layoutMode = KIND_NONE;

  static int minZ;
  static int lastCode;
  static int lastIndex;
  static int lastIndex2;
  static int count;
  static int leftPadding;

  public static int settings = KIND_NONE;
  static final int KIND_FOUR = 3;
  static final int KIND_SIX = 6;
  static final int FACE_BACK = 0xA;
  static final int DEPTH_LIMIT = 0xD;
  static final int VALUE_SIX = 0x6;

  /**
   * A -π/2 angle about (-1,0,0) is the same rotation as +π/2 about +X.
   */
  public static final AxisAngle4f ROTATE_NEG_X = new AxisAngle4f(-1f, 0f, 0f, -(float) Math.PI / 2f);

  static Appearance appearance4100Primary;
  static Appearance appearance4100Secondary;
  static Appearance highlightAppearance;

  static Appearance appearance4612Primary;
  static Appearance appearance4612Secondary;
  static Appearance appearance4612Default;

  static Appearance appearance8192Primary;
  static Appearance appearance8192Secondary;
  static Appearance appearance8192Default;

  static Appearance appearance258Primary;
  static Appearance appearance258Secondary;
  static Appearance appearance258Default;

  static Appearance appearance770Primary;
  static Appearance appearance770Secondary;
  static Appearance appearance770Default;

  static Appearance appearance1026Primary;
  static Appearance appearance1026Secondary;
  static Appearance appearance1026Default;

  static Appearance appearance1282Primary;
  static Appearance appearance1282Secondary;
  static Appearance appearance1282Default;

  static Appearance appearance5122Primary;
  static Appearance appearance5122Secondary;
  static Appearance appearance5122Default;

  static Appearance appearance5378Primary;
  static Appearance appearance5378Secondary;
  static Appearance appearance5378Default;

  static Appearance appearance5634Primary;
  static Appearance appearance5634Secondary;
  static Appearance appearance5634Default;

  static Appearance appearance5890Primary;
  static Appearance appearance5890Secondary;
  static Appearance appearance5890Default;

  static Appearance appearance6146Primary;
  static Appearance appearance6146Secondary;
  static Appearance appearance6146Default;

  static Appearance appearance6402Primary;
  static Appearance appearance6402Secondary;
  static Appearance appearance6402Default;

  static Appearance appearance264;
  static Appearance appearance520;
  static Appearance appearance776;

  static Appearance appearance514;
  static Appearance appearance2824;
  static Appearance appearance3080;

  static Appearance appearance2;
  static Appearance appearance256;

  static Appearance appearance1179648;
  static Appearance appearance42000;
  static Appearance appearance43024;
  static Appearance appearance40976;
  static Appearance appearance41232;
  static Appearance appearance41488;

  /**
   * Returned by getTotalX/Y/Z whenever the 0x100000 user-mode bit is clear.
   */
  static float fallbackX = 0f;
  static float fallbackY = 0f;
  static float fallbackZ = 0f;

  /**
   * Read and written only through getSelectionIndex and setSelectionIndex.
   */
  private static int helpState = KIND_NONE;

  static TransformGroup rootTransform;
  static Background background;
  Bounds bounds;

  static PopupMenu popupMenu;

  /**
   * Chooses refresh's extra teardown; "NA" matches none of FI, FU or LK, so at first refresh only
   * clears the entries.
   */
  static String currentKind = "NA";
  /**
   * Used by getTotalX/Y/Z while the 0x100000 user-mode bit is set; X combines width times radius
   * plus both angles.
   */
  public static float ekWidth;
  public static float ekHeight;
  public static float ekDepth;
  public static float ekRadius;
  public static float ekAngleA;
  public static float ekAngleB;

  /**
   * Faces that setEntries gives render modes to; static, so all panels share one list.
   */
  static ArrayList entries = new ArrayList();
  static Face currentEntry = null;
  /**
   * Face whose part at secondaryIndex carries the selection look; selectEntry restores it before
   * it marks a new face.
   */
  static Face previousEntry = null;
  static int secondaryIndex = KIND_NONE;

  /**
   * Static, so one flag covers every panel; setBusy writes it even though it is an instance
   * method.
   */
  private static boolean busy = false;
  /**
   * Starts at 0xA, which lands in the default branch of both cursor setters, so a first call with
   * 0xA does nothing.
   */
  static int cursorMode = 0xA;

  /**
   * All three background channels get this value, so 1.0 gives white and 0.5 a middle grey.
   */
  static float sceneBrightness = 1.0f;

  // view-state flags

  static boolean fileUpdated = false;

  /**
   * Returns a new branch that the caller attaches. Capabilities are set before any child is added,
   * because Java 3D rejects capability changes once a node is live or compiled.
   */
  public BranchGroup buildScene() {

    BranchGroup tmpBranch = new BranchGroup();
    tmpBranch.setCapability(14);
    tmpBranch.setCapability(12);
    tmpBranch.setCapability(13);
    tmpBranch.setCapability(3);
    rootTransform = new TransformGroup();
    rootTransform.setCapability(3);
    rootTransform.setCapability(17);
    rootTransform.setCapability(18);
    rootTransform.setCapability(12);
    rootTransform.setCapability(13);
    rootTransform.setCapability(14);
    Transform3D tmpT = new Transform3D();
    // A scale of 0.002 shrinks model units 500 times, so a model 500 units wide spans 1 unit in
    // view space.
    tmpT.setScale(0.002d);
    rootTransform.setTransform(tmpT);
    tmpBranch.addChild(rootTransform);


    // setup background
    Color3f bgColor3f = new Color3f(sceneBrightness, sceneBrightness, sceneBrightness);
    // Kept in a static field so setBackgroundColor and getBackgroundColor can reach it; both throw
    // NullPointerException if buildScene has not run.
    background = new Background(bgColor3f);
    background.setCapability(16);
    background.setCapability(17);
    background.setApplicationBounds(bounds);
    tmpBranch.addChild(background);

    return tmpBranch;
  }

  public static boolean isBusy() {
    return busy;
  }

  protected void setBusy(boolean newBusy) {
    busy = newBusy;
  }

  /**
   * Changes locks and cursor only when the mode actually differs from cursorMode. Mode 1 sets
   * lock-all and then clears the translate and zoom locks. Mode 2 locks translate only and mode 3
   * locks zoom only. Modes 0x14, 0xB and every other value clear all three locks and differ only
   * in the cursor.
   */
  public void setCursorMode(int settings) {
    // only reset mouse if changing modes
    if (cursorMode != settings) {
      cursorMode = settings;
      Cursor cursor = null;
      // behavior must be assigned before any mode change, or the lock calls fail with
      // NullPointerException.
      if (cursorMode == MODE_FIRST) {
        behavior.setLockAll(true);
        behavior.setLockTranslate(false);
        behavior.setLockZoom(false);
        cursor = System180.orbitCursor;
      }
      else if (cursorMode == KIND_TWO) {
        behavior.setLockAll(false);
        behavior.setLockTranslate(true);
        behavior.setLockZoom(false);
        cursor = System180.moveCursor;
      }
      else if (cursorMode == KIND_THREE) {
        behavior.setLockAll(false);
        behavior.setLockTranslate(false);
        behavior.setLockZoom(true);
        cursor = System180.zoomCursor;
      }
      else if (cursorMode == 0x14) {
        behavior.setLockAll(false);
        behavior.setLockTranslate(false);
        behavior.setLockZoom(false);
        cursor = System180.samplerCursor;
      } else if (cursorMode == 0xB) {
        behavior.setLockAll(false);
        behavior.setLockTranslate(false);
        behavior.setLockZoom(false);
        cursor = System180.groupCursor;
      } else {
        // Any mode not listed, including the initial 0xA, clears every lock and restores the
        // platform's default cursor.
        behavior.setLockAll(false);
        behavior.setLockTranslate(false);
        behavior.setLockZoom(false);
        cursor = Cursor.getDefaultCursor();
      }
      setCursor(cursor);
    }
  }

  /**
   * Uses the same mode-to-cursor mapping as setCursorMode but leaves the behavior's locks
   * untouched. It still stores the new cursorMode, so a later setCursorMode with the same value
   * returns early and does not update the locks.
   */
  public void setCursorShape(int settings) {
    // only reset mouse if changing modes
    if (cursorMode != settings) {
      cursorMode = settings;
      Cursor cursor = null;
      if (cursorMode == MODE_FIRST) {
        cursor = System180.orbitCursor;
      }
      else if (cursorMode == KIND_TWO) {
        cursor = System180.moveCursor;
      }
      else if (cursorMode == KIND_THREE) {
        cursor = System180.zoomCursor;
      }
      else if (cursorMode == 0x14) {
        cursor = System180.samplerCursor;
      } else if (cursorMode == 0xB) {
        cursor = System180.groupCursor;
      } else {
        cursor = Cursor.getDefaultCursor();
      }
      setCursor(cursor);
    }
  }

  /**
   * Matches by equals against the shared list, so it returns true only for items that were
   * accepted by addItem.
   */
  public boolean containsItem(ShapeNode item) {
    return appearances.indexOf(item) != -1;
  }

  public static int getSelectionIndex() {
    return helpState;
  }

  public static void setSelectionIndex(int index) {
    helpState = index;
  }

  public static ArrayList getItems() {
    return appearances;
  }

  /**
   * Returns null for an index at or past the end; a negative index still reaches ArrayList.get and
   * throws IndexOutOfBoundsException.
   */
  public static ShapeNode getItem(int index) {
    return appearances.size() > index ? (ShapeNode)appearances.get(index) : null;
  }

  public static int getItemCount() {
    return appearances.size();
  }

  /**
   * Skips items already in the list (matched by equals) and items whose highlighted flag is set.
   * An accepted item has its appearance switched once, when it is added.
   */
  public static void addItem(ShapeNode item) {

    if (!appearances.contains(item) && !item.highlighted) {
      appearances.add(item);
      item.setAppearance(40976, 0, null);

    }

  }

  public static void clearItems() {
    // Each item restores its own appearance before the list is emptied; clearing first would lose
    // the references needed to undo the change.
    for (int i=0; i<appearances.size(); i++) {
      ((ShapeNode)appearances.get(i)).refreshAppearance();
    }
    appearances.clear();
  }

  /**
   * Only a real change of mode clears the shared items; setting the current mode again keeps them.
   */
  public void setLayoutMode(int size) {
    if (layoutMode != size) {
      layoutMode = size;
      clearItems();
    }
  }

  public int getLayoutMode() {
    return layoutMode;
  }

  public static void setBackgroundColor(Color newColor) {
    // Turns 0–255 channels into the 0–1 floats Java 3D uses, e.g. Color(255, 128, 0) becomes (1.0,
    // about 0.502, 0.0).
    background.setColor((float)newColor.getRed()/255f, (float)newColor.getGreen()/255f, (float)newColor.getBlue()/255f);
  }

  public static Color getBackgroundColor() {
    Color3f newColor3f = new Color3f();
    background.getColor(newColor3f);
    float [] colorComponents = new float[3];
    newColor3f.get(colorComponents);
    // The float Color constructor rounds each value×255, so 128/255 reads back as 128 and a color
    // set through setBackgroundColor comes back unchanged.
    return new Color(colorComponents[0], colorComponents[1], colorComponents[2]);
  }

  /**
   * Must run before selectEntry is used, because selectEntry reads appearance41488, which stays
   * null until the last line here.
   */
  public void loadAppearances() {

    // The status text is set first because each TextureLoader below reads its resource image while
    // it is constructed.
    app.statusLabel.setText("...creating appearances");

    // begin appearance maps

    ImageComponent2D image = new TextureLoader(System180.class.getResource(new String("/models/textures/WN.jpg")), this).getImage();
    // Each group follows one pattern: load the image, size a texture to it, tag it with its file
    // name, then build three appearances that share the texture. Primary passes (0,0,1,0) as the
    // second argument, Secondary passes it as the third, and the third appearance, here
    // highlightAppearance, passes (1,0,0,0) as the second.
    Texture2D wn = new Texture2D(1, 5, image.getWidth(), image.getHeight());
    wn.setImage(0, image);
    wn.setUserData("WN.jpg");
    appearance4100Primary = createDefaultAppearance(4100, new Vector4f(0.0f, 0.0f, 1.0f, 0.0f), null, wn);
    appearance4100Secondary = createDefaultAppearance(4100, null, new Vector4f(0.0f, 0.0f, 1.0f, 0.0f), wn);
    highlightAppearance = createDefaultAppearance(4100, new Vector4f(1.0f, 0.0f, 0.0f, 0.0f), null, wn);

    image = new TextureLoader(System180.class.getResource(new String("/models/textures/WE.jpg")), this).getImage();
    Texture2D we = new Texture2D(1, 5, image.getWidth(), image.getHeight());
    we.setImage(0, image);
    we.setUserData("WE.jpg");
    appearance4612Primary = createDefaultAppearance(4612, new Vector4f(0.0f, 0.0f, 1.0f, 0.0f), null, we);
    appearance4612Secondary = createDefaultAppearance(4612, null, new Vector4f(0.0f, 0.0f, 1.0f, 0.0f), we);
    appearance4612Default = createDefaultAppearance(4612, new Vector4f(1.0f, 0.0f, 0.0f, 0.0f), null, we);

    image = new TextureLoader(System180.class.getResource(new String("/models/textures/F1.jpg")), this).getImage();
    Texture2D f1 = new Texture2D(1, 5, image.getWidth(), image.getHeight());
    f1.setImage(0, image);
    f1.setUserData("F1.jpg");
    appearance8192Primary = createDefaultAppearance(8192, new Vector4f(0.0f, 0.0f, 1.0f, 0.0f), null, f1);
    appearance8192Secondary = createDefaultAppearance(8192, null, new Vector4f(0.0f, 0.0f, 1.0f, 0.0f), f1);
    appearance8192Default = createDefaultAppearance(8192, new Vector4f(1.0f, 0.0f, 0.0f, 0.0f), null, f1);

    image = new TextureLoader(System180.class.getResource(new String("/models/textures/L1.jpg")), this).getImage();
    Texture2D l1 = new Texture2D(1, 5, image.getWidth(), image.getHeight());
    l1.setImage(0, image);
    // L1, L2 and L3 carry no file-name user data, and each feeds one appearance built with
    // (0,0,1,0) as the second argument.
    appearance264 = createDefaultAppearance(264, new Vector4f(0.0f, 0.0f, 1.0f, 0.0f), null, l1);

    image = new TextureLoader(System180.class.getResource(new String("/models/textures/L2.jpg")), this).getImage();
    Texture2D l2 = new Texture2D(1, 5, image.getWidth(), image.getHeight());
    l2.setImage(0, image);
    appearance520 = createDefaultAppearance(520, new Vector4f(0.0f, 0.0f, 1.0f, 0.0f), null, l2);

    image = new TextureLoader(System180.class.getResource(new String("/models/textures/L3.jpg")), this).getImage();
    Texture2D l3 = new Texture2D(1, 5, image.getWidth(), image.getHeight());
    l3.setImage(0, image);
    appearance776 = createDefaultAppearance(776, new Vector4f(0.0f, 0.0f, 1.0f, 0.0f), null, l3);

    image = new TextureLoader(System180.class.getResource(new String("/models/textures/MW.jpg")), this).getImage();
    Texture2D mw = new Texture2D(1, 5, image.getWidth(), image.getHeight());
    mw.setImage(0, image);
    mw.setUserData("MW.jpg");
    appearance258Primary = createDefaultAppearance(258, new Vector4f(0.0f, 0.0f, 1.0f, 0.0f), null, mw);
    appearance258Secondary = createDefaultAppearance(258, null, new Vector4f(0.0f, 0.0f, 1.0f, 0.0f), mw);
    appearance258Default = createDefaultAppearance(258, new Vector4f(1.0f, 0.0f, 0.0f, 0.0f), null, mw);

    image = new TextureLoader(System180.class.getResource(new String("/models/textures/M1.jpg")), this).getImage();
    Texture2D m1 = new Texture2D(1, 5, image.getWidth(), image.getHeight());
    m1.setImage(0, image);
    m1.setUserData("M1.jpg");
    appearance770Primary = createDefaultAppearance(770, new Vector4f(0.0f, 0.0f, 1.0f, 0.0f), null, m1);
    appearance770Secondary = createDefaultAppearance(770, null, new Vector4f(0.0f, 0.0f, 1.0f, 0.0f), m1);
    appearance770Default = createDefaultAppearance(770, new Vector4f(1.0f, 0.0f, 0.0f, 0.0f), null, m1);

    image = new TextureLoader(System180.class.getResource(new String("/models/textures/M2.jpg")), this).getImage();
    Texture2D m2 = new Texture2D(1, 5, image.getWidth(), image.getHeight());
    m2.setImage(0, image);
    m2.setUserData("M2.jpg");
    appearance1026Primary = createDefaultAppearance(1026, new Vector4f(0.0f, 0.0f, 1.0f, 0.0f), null, m2);
    appearance1026Secondary = createDefaultAppearance(1026, null, new Vector4f(0.0f, 0.0f, 1.0f, 0.0f), m2);
    appearance1026Default = createDefaultAppearance(1026, new Vector4f(1.0f, 0.0f, 0.0f, 0.0f), null, m2);

    image = new TextureLoader(System180.class.getResource(new String("/models/textures/M3.jpg")), this).getImage();
    Texture2D m3 = new Texture2D(1, 5, image.getWidth(), image.getHeight());
    m3.setImage(0, image);
    m3.setUserData("M3.jpg");
    appearance1282Primary = createDefaultAppearance(1282, new Vector4f(0.0f, 0.0f, 1.0f, 0.0f), null, m3);
    appearance1282Secondary = createDefaultAppearance(1282, null, new Vector4f(0.0f, 0.0f, 1.0f, 0.0f), m3);
    appearance1282Default = createDefaultAppearance(1282, new Vector4f(1.0f, 0.0f, 0.0f, 0.0f), null, m3);

    image = new TextureLoader(System180.class.getResource(new String("/models/textures/M4.jpg")), this).getImage();
    Texture2D m4 = new Texture2D(1, 5, image.getWidth(), image.getHeight());
    m4.setImage(0, image);
    m4.setUserData("M4.jpg");
    appearance5122Primary = createDefaultAppearance(5122, new Vector4f(0.0f, 0.0f, 1.0f, 0.0f), null, m4);
    appearance5122Secondary = createDefaultAppearance(5122, null, new Vector4f(0.0f, 0.0f, 1.0f, 0.0f), m4);
    appearance5122Default = createDefaultAppearance(5122, new Vector4f(1.0f, 0.0f, 0.0f, 0.0f), null, m4);


    image = new TextureLoader(System180.class.getResource(new String("/models/textures/M5.jpg")), this).getImage();
    Texture2D m5 = new Texture2D(1, 5, image.getWidth(), image.getHeight());
    m5.setImage(0, image);
    m5.setUserData("M5.jpg");
    appearance5378Primary = createDefaultAppearance(5378, new Vector4f(0.0f, 0.0f, 1.0f, 0.0f), null, m5);
    appearance5378Secondary = createDefaultAppearance(5378, null, new Vector4f(0.0f, 0.0f, 1.0f, 0.0f), m5);
    appearance5378Default = createDefaultAppearance(5378, new Vector4f(1.0f, 0.0f, 0.0f, 0.0f), null, m5);

    image = new TextureLoader(System180.class.getResource(new String("/models/textures/M6.jpg")), this).getImage();
    Texture2D m6 = new Texture2D(1, 5, image.getWidth(), image.getHeight());
    m6.setImage(0, image);
    m6.setUserData("M6.jpg");
    appearance5634Primary = createDefaultAppearance(5634, new Vector4f(0.0f, 0.0f, 1.0f, 0.0f), null, m6);
    appearance5634Secondary = createDefaultAppearance(5634, null, new Vector4f(0.0f, 0.0f, 1.0f, 0.0f), m6);
    appearance5634Default = createDefaultAppearance(5634, new Vector4f(1.0f, 0.0f, 0.0f, 0.0f), null, m6);

    image = new TextureLoader(System180.class.getResource(new String("/models/textures/M7.jpg")), this).getImage();
    Texture2D m7 = new Texture2D(1, 5, image.getWidth(), image.getHeight());
    m7.setImage(0, image);
    m7.setUserData("M7.jpg");
    appearance5890Primary = createDefaultAppearance(5890, new Vector4f(0.0f, 0.0f, 1.0f, 0.0f), null, m7);
    appearance5890Secondary = createDefaultAppearance(5890, null, new Vector4f(0.0f, 0.0f, 1.0f, 0.0f), m7);
    appearance5890Default = createDefaultAppearance(5890, new Vector4f(1.0f, 0.0f, 0.0f, 0.0f), null, m7);

    image = new TextureLoader(System180.class.getResource(new String("/models/textures/M8.jpg")), this).getImage();
    Texture2D m8 = new Texture2D(1, 5, image.getWidth(), image.getHeight());
    m8.setImage(0, image);
    m8.setUserData("M8.jpg");
    appearance6146Primary = createDefaultAppearance(6146, new Vector4f(0.0f, 0.0f, 1.0f, 0.0f), null, m8);
    appearance6146Secondary = createDefaultAppearance(6146, null, new Vector4f(0.0f, 0.0f, 1.0f, 0.0f), m8);
    appearance6146Default = createDefaultAppearance(6146, new Vector4f(1.0f, 0.0f, 0.0f, 0.0f), null, m8);

    image = new TextureLoader(System180.class.getResource(new String("/models/textures/M9.jpg")), this).getImage();
    Texture2D m9 = new Texture2D(1, 5, image.getWidth(), image.getHeight());
    m9.setImage(0, image);
    m9.setUserData("M9.jpg");
    appearance6402Primary = createDefaultAppearance(6402, new Vector4f(0.0f, 0.0f, 1.0f, 0.0f), null, m9);
    appearance6402Secondary = createDefaultAppearance(6402, null, new Vector4f(0.0f, 0.0f, 1.0f, 0.0f), m9);
    appearance6402Default = createDefaultAppearance(6402, new Vector4f(1.0f, 0.0f, 0.0f, 0.0f), null, m9);


    image = new TextureLoader(System180.class.getResource(new String("/models/textures/F2S.jpg")), this).getImage();
    Texture2D f2s = new Texture2D(1, 5, image.getWidth(), image.getHeight());
    // F2S is the only texture whose boundary modes are changed, and they are set before its image
    // is attached; it feeds one appearance that uses the third-argument form.
    f2s.setBoundaryModeS(2);
    f2s.setBoundaryModeT(2);
    f2s.setImage(0, image);
    f2s.setUserData("F2S.jpg");

    appearance1179648 = createDefaultAppearance(1179648, null, new Vector4f(0.0f, 0.0f, 1.0f, 0.0f), f2s);

    // setup the shape appearances (primary set)
    appearance514 = createAppearance(514);
    // These appearances are built from a code alone, with no texture or vector; appearance41488 is
    // the one selectEntry applies.
    appearance2824 = createAppearance(2824);
    appearance3080 = createAppearance(3080);
    appearance2 = createAppearance(2);
    appearance256 = createAppearance(256);
    appearance40976 = createAppearance(40976);
    appearance42000 = createAppearance(42000);
    appearance43024 = createAppearance(43024);
    appearance41232 = createAppearance(41232);
    appearance41488 = createAppearance(41488);
  }

  public void init() {
  }

  public static float getTotalX() {
    // With the 0x100000 user-mode bit set, X is width×radius plus both angles, e.g. 2×3+1+1 = 8.
    // An empty item list gives 0 whatever the ek values are, and with the bit clear fallbackX is
    // returned.
    if ((System180.getUserMode() & 0x100000) != 0) {
      return items.size() == 0 ? 0 : ekWidth*ekRadius+ekAngleA+ekAngleB;
    }
    else {
      return fallbackX;
    }
  }

  public static float getTotalY() {
    // Same rule as getTotalX, using ekHeight alone or fallbackY.
    if ((System180.getUserMode() & 0x100000) != 0) {
      return items.size() == 0 ? 0 : ekHeight;
    }
    else {
      return fallbackY;
    }
  }

  public static float getTotalZ() {
    // Same rule as getTotalX, using ekDepth alone or fallbackZ.
    if ((System180.getUserMode() & 0x100000) != 0) {
      return items.size() == 0 ? 0 : ekDepth;
    }
    else {
      return fallbackZ;
    }
  }

  // cleanup
  public static synchronized void reset() {
    // Synchronized on the class, so two resets never interleave. Entries are cleared first, then
    // the primary entry and its selection look, then the hint, and last handlePick is called with
    // nulls.
    setEntries((ArrayList) null);
    clearPrimaryEntry();
    setHint((String) null, false);
    handlePick((ShapeNode) null, (Point3d) null);
  }

  public static void sendReport(
    String select, String group,
    String update, String filter
  ) {
    // The totals are read fresh on each call, so they follow the current user mode and item list.
    canvas.setMainMenuLabels(getTotalX(), getTotalY(), getTotalZ(), select, group, update, filter);
  }


  // ----

  static void clearPrimaryEntry() {
    // Removes the current entry and then restores the previous face through selectEntry(null, 0);
    // a null entry never equals a non-null previousEntry, so that method's early return cannot
    // skip the restore.
    if (currentEntry != null) {
      currentEntry.remove(null);
      currentEntry = null;
    }
    if (previousEntry != null) selectEntry(null, KIND_NONE);
  }

  // method of texture assignment
  public static void selectEntry(Face entry, int index) {

    if (entry == previousEntry && index == secondaryIndex) {
      return;
    }

    // Bit 0 of the texture state decides which side gets appearance41488. When the bit is set, the
    // old entry gets it and the new entry gets null; when it is clear, the roles swap.
    boolean nImgTextures = (getTextureState()&1) != 0;

    // The old entry is restored before the new one is marked, so only the face held in
    // previousEntry carries the look.
    if (previousEntry != null) {
      if (nImgTextures) {
        previousEntry.applyAppearance(secondaryIndex, 0xF, appearance41488);
      }
      else {
        previousEntry.applyAppearance(secondaryIndex, 0xF, (Appearance)null);
      }
      previousEntry = null;
      secondaryIndex = 0;
    }

    if (entry != null) {
      boolean group = (index&0x30) != 0;
      // An index with bit 0x10 or 0x20 set is copied into the next byte as well: 0x12 becomes 0x12
      // | 0x1200 = 0x1212, while 0x05 stays 0x05.
      secondaryIndex = group ? index|index<<0x8 : index;
      if (nImgTextures) {
        entry.applyAppearance(secondaryIndex, 0xF, (Appearance)null);
      }
      else {
        entry.applyAppearance(secondaryIndex, 0xF, appearance41488);
      }
      previousEntry = entry;
    }
  }


  public static Face getEntry(int index) {
    // Same bounds rule as getItem: null at or past the end, and an exception for a negative index.
    return entries.size() > index ? (Face)entries.get(index) : null;
  }

  public static void setEntries(ArrayList entries2) {
    // Does nothing while the 0x100000 user-mode bit is set, so existing faces keep their render
    // modes. Otherwise every old face is reset to render mode 0 before the list is replaced.
    if ((System180.getUserMode() & 0x100000) != 0) {
      return;
    }

    // remove previous renderModes
    for (Face entry : (ArrayList<Face>) entries) {
      entry.setRenderMode(KIND_NONE);
    }
    entries.clear();

    // A null or empty argument leaves the list empty, and elements that are not Face are skipped.
    // This local shadows the static field of the same name.
    boolean enabled = entries2 != null && entries2.size() > 0;

    if (enabled) {
      for (Object entry : entries2) {
        if (entry instanceof Face) {
          entries.add((Face) entry);
        }
      }
    }

    if (enabled) {

      // getMode is read once and mapped as CV→512, CH→256, SZ→2, FU→16 and anything else→0; only
      // SZ also calls applyUpdateFlags(256).
      String t =  getMode();
      for (Face entry : (ArrayList<Face>) entries) {
        entry.setRenderMode(t.equals("CV") ? 512 : t.equals("CH") ? 256 : t.equals("SZ") ? 2 : t.equals("FU") ? 16 : KIND_NONE);
      }
      if (t.equals("SZ")) {
        applyUpdateFlags(256);
      }
    }

  }

  // ----

  public static void refresh() {

    // With no items, refresh does nothing but call rebuildCurrent(0). Otherwise it clears the
    // entries first, then currentKind picks any extra teardown.
    if (items.size() == 0) {
      rebuildCurrent(KIND_NONE);

    }
    else {

      setEntries((ArrayList)null);

      if (currentKind.equals("FI")) {
        clearItems();
      }
      else if (currentKind.equals("FU")) {
        canvas.setMainMenuSelection(null, KIND_NONE, getPresetCodes());
        // Nothing in this class sets fileUpdated back to false once this branch has run.
        fileUpdated = true;
        applyUpdateFlags(8);

      }
      else if (currentKind.equals("LK")) {

        // Each link item gets code 1 before the list is emptied, and syncLk runs only after that.
        for (LK item : (ArrayList<LK>)lkItems) {
          item.setLinkCode(1);
        }
        lkItems.clear();
        syncLk();
      }
    }
  }

}
