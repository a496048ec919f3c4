/*
 * A Swing panel that hosts a Java 3D canvas and drives the canvas's main menu through static
 * methods. The constructor sets up the rendering side: a canvas on the best antialiasing
 * configuration, a scene with a mouse behavior and picker, a SimpleUniverse with lights on the
 * viewing platform, an offscreen canvas on the same view, a key handler and a small option map.
 * The menu methods then fill the canvas main menu from saved settings. For example, applySelection
 * picks one of three item sets by type and finishes through applyUpdateFlags, which reads its
 * argument as bit flags. Canvas, view and universe are static and assigned only in the
 * constructor, so every static menu or view method depends on one instance having been built
 * first.
 */
package net.raltaren.system;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import javax.swing.JPanel;

import net.raltaren.system.slider.BasePanel;
import net.raltaren.system.slider.SliderPanel;

import org.jogamp.java3d.AmbientLight;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Background;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.Bounds;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.DirectionalLight;
import org.jogamp.java3d.GraphicsConfigTemplate3D;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Screen3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;
import org.jogamp.java3d.VirtualUniverse;
import org.jogamp.java3d.utils.universe.PlatformGeometry;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import org.jogamp.java3d.utils.universe.ViewingPlatform;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

public class Appearances extends JPanel {
   /**
    * Assigned by setHost together with app, which holds the same object cast to System180; getHost
    * returns this field.
    */
   static AppHost selection;
   static String label;
   static HelpCanvas canvas;
   public static System180 app;
   static ViewMouseBehavior behavior;
   private static ArrayList itemList = new ArrayList<>();
   private static ArrayList shapeList = new ArrayList<>();
   private static ArrayList partList = new ArrayList<>();
   private static ArrayList nodeList = new ArrayList<>();
   boolean active = false;
   static boolean enabled = true;
   static final int STAGE_0 = 0;
   static final int STAGE_1 = 1;
   static final int STAGE_2 = 2;
   static final int STAGE_3 = 3;
   private int detailLevel = 0;
   static int gridColumns;
   static int gridRows;
   static int gridLevels;
   static int gridOffsetX;
   static int gridOffsetY;
   static int gridOffsetZ;
   public static int settings = 0;
   private static int sceneRevision = 0;
   static final int KIND_00 = 0;
   static final int KIND_01 = 1;
   static final int KIND_02 = 2;
   static final int KIND_03 = 3;
   static final int KIND_04 = 4;
   static final int KIND_05 = 5;
   static final int KIND_06 = 6;
   static final int KIND_07 = 7;
   static final int KIND_08 = 8;
   static final int KIND_09 = 9;
   static final int KIND_10 = 10;
   static final int KIND_11 = 11;
   static final int KIND_12 = 12;
   static final int KIND_13 = 13;
   static final int KIND_14 = 14;
   static final int KIND_15 = 15;
   static final int KIND_16 = 16;
   static final int KIND_17 = 17;
   static final int SLOT_0 = 0;
   static final int SLOT_1 = 1;
   static final int SLOT_2 = 2;
   static final int SLOT_3 = 3;
   static final int SLOT_5 = 5;
   static final int SLOT_6 = 6;
   /**
    * Pi divided by 180, so multiplying degrees by it gives radians; RAD_TO_DEG below is its
    * inverse.
    */
   static final double DEG_TO_RAD = 0.017453292519943295;
   static final float HALF_PI = 1.5707964F;
   static final float PI = 3.1415927F;
   /**
    * Each preset is an axis x, y, z followed by an angle in radians. ROT_NONE has a zero axis and
    * a zero angle, so it stands for no rotation.
    */
   public static final AxisAngle4f ROT_NONE = new AxisAngle4f(0.0F, 0.0F, 0.0F, 0.0F);
   public static final AxisAngle4f ROT_NEG_X_NEG_90 = new AxisAngle4f(-1.0F, 0.0F, 0.0F, -1.5707964F);
   public static final AxisAngle4f ROT_NEG_X_NEG_180 = new AxisAngle4f(-1.0F, 0.0F, 0.0F, -3.1415927F);
   public static final AxisAngle4f ROT_X_NEG_90 = new AxisAngle4f(1.0F, 0.0F, 0.0F, -1.5707964F);
   public static final AxisAngle4f ROT_Z_90 = new AxisAngle4f(0.0F, 0.0F, 1.0F, 1.5707964F);
   public static final AxisAngle4f ROT_Z_180 = new AxisAngle4f(0.0F, 0.0F, 1.0F, 3.1415927F);
   public static final AxisAngle4f ROT_Z_NEG_90 = new AxisAngle4f(0.0F, 0.0F, 1.0F, -1.5707964F);
   /**
    * The axis (0.707107, -0.707107, 0) has length of about 1 and runs along the x, minus y
    * diagonal.
    */
   public static final AxisAngle4f ROT_DIAG_XY_NEG_180 = new AxisAngle4f(0.707107F, -0.707107F, 0.0F, -3.1415927F);
   public static final AxisAngle4f ROT_Y_90 = new AxisAngle4f(0.0F, 1.0F, 0.0F, 1.5707964F);
   public static final AxisAngle4f ROT_Y_180 = new AxisAngle4f(0.0F, 1.0F, 0.0F, 3.1415927F);
   public static final AxisAngle4f ROT_NEG_Y_90 = new AxisAngle4f(0.0F, -1.0F, 0.0F, 1.5707964F);
   /**
    * 0.785398 is pi/4 and 2.356194 is 3pi/4, matching the 45 and 135 degrees in these names.
    */
   public static final AxisAngle4f ROT_NEG_Y_NEG_45 = new AxisAngle4f(0.0F, -1.0F, 0.0F, -0.785398F);
   public static final AxisAngle4f ROT_NEG_Y_NEG_135 = new AxisAngle4f(0.0F, -1.0F, 0.0F, -2.356194F);
   public static final AxisAngle4f ROT_Y_NEG_135 = new AxisAngle4f(0.0F, 1.0F, 0.0F, -2.356194F);
   public static final AxisAngle4f ROT_Y_NEG_45 = new AxisAngle4f(0.0F, 1.0F, 0.0F, -0.785398F);
   /**
    * Shared by all users of this class; the constructor sets its cull face to 1,
    * PolygonAttributes.CULL_BACK.
    */
   static PolygonAttributes polygonAttributes = new PolygonAttributes();
   /**
    * Solid red, with shade model 1, which is ColoringAttributes.NICEST.
    */
   static ColoringAttributes RED_COLORING = new ColoringAttributes(1.0F, 0.0F, 0.0F, 1);
   static final Color3f COLOR_RED = new Color3f(1.0F, 0.0F, 0.0F);
   static final Color3f COLOR_GREEN = new Color3f(0.0F, 1.0F, 0.0F);
   /**
    * These run during class initialization in declaration order, so static fields declared above
    * are already set when createAppearance runs, while those declared below still hold their
    * defaults.
    */
   static final Appearance PRESET_APPEARANCE_A01 = createAppearance(2561);
   static final Appearance PRESET_APPEARANCE_A11 = createAppearance(2577);
   static final Appearance PRESET_APPEARANCE_D01 = createAppearance(3329);
   static Appearance appearance01;
   static Appearance appearance02;
   static Appearance appearance03;
   static Appearance appearance04;
   static Appearance appearance05;
   static Appearance appearance06;
   static Appearance appearance07;
   static Appearance appearance08;
   static Appearance appearance09;
   static Appearance appearance10;
   static Appearance appearance11;
   static Appearance appearance12;
   static Appearance appearance13;
   static Appearance appearance14;
   static Appearance appearance15;
   static Appearance appearance16;
   static Appearance appearance17;
   static Appearance appearance18;
   static Appearance appearance19;
   static Appearance appearance20;
   static Appearance appearance21;
   static Appearance appearance22;
   static Appearance appearance23;
   static Appearance appearance24;
   static Appearance appearance25;
   static Appearance appearance26;
   static Appearance appearance27;
   static Appearance appearance28;
   static Appearance appearance29;
   static Appearance appearance30;
   static Appearance appearance31;
   static Appearance appearance32;
   static Appearance appearance33;
   static Appearance appearance34;
   static Appearance appearance35;
   static Appearance appearance36;
   static Appearance appearance37;
   static Appearance appearance38;
   static Appearance appearance39;
   static Appearance appearance40;
   static Appearance appearance41;
   static Appearance appearance42;
   static Appearance appearance43;
   static Appearance appearance44;
   static Appearance appearance45;
   static Appearance appearance46;
   static Appearance appearance47;
   static Appearance appearance48;
   static Appearance appearance49;
   static Appearance appearance50;
   static Appearance appearance51;
   static Appearance appearance52;
   static Appearance appearance53;
   static float sizeZ = 0.0F;
   static float sizeY = 0.0F;
   static float sizeX = 0.0F;
   private static final float OFFSCREEN_SCALE = 1.0F;
   private static HelpCanvas offScreenCanvas;
   private boolean repaintPending = false;
   private boolean layoutPending = false;
   // 80 degrees in radians
   private static float fieldOfView = 1.3962634F;
   private static int displayMode = 0;
   protected static SimpleUniverse universe;
   static TransformGroup rootTransform;
   static Background background;
   static View view;
   Bounds bounds;
   private static HashMap geometryCache = new HashMap<>();
   private int lastDetail;
   static PopupMenu popupMenu;
   static MenuItem popupFirstItem;
   static MenuItem popupSecondItem;
   static MenuItem popupThirdItem;
   static MenuItem popupFourthItem;
   static final double SMALL_OFFSET = 0.002;
   static String currentKind = "NA";
   /**
    * Initialized from currentKind, which is declared just above, so lastKind also starts as "NA".
    */
   static String lastKind = net.raltaren.system.Appearances.currentKind;
   private static int globalM = 258;
   private static int globalMetalM = 2561;
   static final Option OPTION_PB0301 = new Option("PB0301");
   static final Option OPTION_KTL001 = new Option("KTL001");
   // Five preset sizes, each as an x, y, z triple
   private static float presetX1 = 720.0F;
   private static float presetY1 = 720.0F;
   private static float presetZ1 = 690.0F;
   private static float presetX2 = 290.0F;
   private static float presetY2 = 720.0F;
   private static float presetZ2 = 430.0F;
   private static float presetX3 = 413.1F;
   private static float presetY3 = 720.0F;
   private static float presetZ3 = 430.0F;
   private static float presetX4 = 1080.0F;
   private static float presetY4 = 720.0F;
   private static float presetZ4 = 690.0F;
   private static float presetX5 = 409.0F;
   private static float presetY5 = 720.0F;
   private static float presetZ5 = 690.0F;
   public static float originX;
   public static float originY;
   public static float originZ;
   public static float extentX;
   public static float extentY;
   public static float extentZ;
   public static int ekFlags;
   public static XKT[] kOptions = null;
   private static String defaultFrontCode = "F20060";
   private static String s2Code = "S20012:X00000";
   private static String cmCode = "CM0000:XK0000";
   private static String lkCode = "LK000A:XG0000";
   private static String twCode = "TW0000:X00000";
   private static String jxCode = "JX6E01:X00000";
   private static String ufCode = "UF0000:X00000";
   /**
    * Filled in the constructor, which maps the five keys T2, TS, AS, AT and AH to "XH0000".
    */
   private static HashMap optionMap = new HashMap<>();
   private static String selectedCode = null;
   static String selectionKey = "";
   static ArrayList entries = new ArrayList<>();
   static AbstractCube currentEntry = null;
   static AbstractCube previousEntry = null;
   static int entryIndex = 0;
   private static boolean busy = false;
   static int stepCount = 10;
   static boolean leftOpen = true;
   static boolean endOpen = false;
   static float scaleFactor = 1.0F;
   static boolean fileUpdated = false;
   static int textureWidthMax;
   static int textureHeightMax;
   static boolean textureNonPowerOfTwo;
   private static int cycleCount = 0;
   private static Vector3d cachedOffset = null;
   public static boolean redrawRequested;
   public static final double RAD_TO_DEG = 57.29577951308232;
   public static final int FULL_CIRCLE = 360;
   /**
    * Equal to 2 to the power -23, the gap between 1.0f and the next larger float.
    */
   public static final double FLOAT_EPSILON = 1.1920929e-07;

   public Appearances() {
      // Because polygonAttributes is static, each construction sets back-face culling on the one
      // shared instance.
      polygonAttributes.setCullFace(1);
      this.setLayout(new BorderLayout());
      GraphicsConfigTemplate3D template = new GraphicsConfigTemplate3D();
      // 2 is GraphicsConfigTemplate.PREFERRED: antialiasing is requested, but a configuration
      // without it is still accepted.
      template.setSceneAntialiasing(2);
      GraphicsConfiguration bestConfiguration = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getBestConfiguration(template);
      canvas = new HelpCanvas(bestConfiguration);
      this.add("Center", canvas);
      // A sphere of radius 1000 around the origin serves as the influence region for both lights
      // and as the scheduling region for the mouse behavior.
      this.bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 1000.0);
      // The scene is built before the universe so that the picker and behavior can be attached to
      // it. The group is compiled and made live only after that.
      BranchGroup group = this.buildScene();
      // The second argument sets the number of transform groups above the view platform. The
      // behavior later receives this multi-transform group.
      universe = new SimpleUniverse(canvas, 4);
      String version = (String)SimpleUniverse.getProperties().get("j3d.version");
      // 32 is the space character. The version is cut at the first space, so a value "A B" becomes
      // "A", and a value with no space is kept whole.
      int spaceIndex = version.indexOf(32);
      if (spaceIndex != -1) {
         version = version.substring(0, spaceIndex);
      }

      // The trimmed version is stored in label, which getVersion returns, and is also shown as the
      // canvas help text.
      canvas.showHelp(label = version);
      this.loadTextureLimits();
      ViewingPlatform viewingPlatform = universe.getViewingPlatform();
      // The lights sit in platform geometry, under the view platform's transform, so they move
      // with the viewer instead of staying fixed in the scene.
      PlatformGeometry geometry = new PlatformGeometry();
      Color3f ambientColor = new Color3f(0.7F, 0.6F, 0.6F);
      AmbientLight ambientLight = new AmbientLight(ambientColor);
      ambientLight.setInfluencingBounds(this.bounds);
      geometry.addChild(ambientLight);
      Color3f lightColor = new Color3f(1.0F, 1.0F, 1.0F);
      // The direction (-1, -1, -1) makes the white light fall from the positive x, y and z side
      // toward the origin.
      Vector3f lightDirection = new Vector3f(-1.0F, -1.0F, -1.0F);
      DirectionalLight directionalLight = new DirectionalLight(lightColor, lightDirection);
      directionalLight.setInfluencingBounds(this.bounds);
      geometry.addChild(directionalLight);
      viewingPlatform.setPlatformGeometry(geometry);
      behavior = new ViewMouseBehavior(this, viewingPlatform.getMultiTransformGroup(), 2);
      behavior.setSchedulingBounds(this.bounds);
      behavior.createPicker(canvas, group);
      group.addChild(behavior);
      // Children are added before compile and addBranchGraph, because a compiled, live group
      // cannot take new children unless it was given that capability.
      group.compile();
      universe.addBranchGraph(group);
      view = universe.getViewer().getView();
      view.setSceneAntialiasingEnable(true);
      // With the front plane at 0.1 and the back plane at 220, geometry nearer than 0.1 or farther
      // than 220 from the eye is clipped.
      view.setBackClipDistance(220.0);
      view.setFrontClipDistance(0.1);
      // The offscreen canvas uses the same graphics configuration, and its offscreen location is
      // taken from the onscreen canvas.
      offScreenCanvas = new HelpCanvas(bestConfiguration, true);
      offScreenCanvas.setOffScreenLocation(canvas.getLocationOnScreen());
      Screen3D screen = canvas.getScreen3D();
      Screen3D offScreen = offScreenCanvas.getScreen3D();
      Dimension size = screen.getSize();
      // The factor 1.0 keeps the offscreen screen the same pixel size as the onscreen one, so a
      // 1920 by 1080 screen yields 1920 by 1080.
      size.width = (int)((float)size.width * 1.0F);
      size.height = (int)((float)size.height * 1.0F);
      offScreen.setSize(size);
      // Copying the physical width and height as well keeps the offscreen projection the same as
      // the onscreen one.
      offScreen.setPhysicalScreenWidth(screen.getPhysicalScreenWidth() * 1.0);
      offScreen.setPhysicalScreenHeight(screen.getPhysicalScreenHeight() * 1.0);
      // Because the offscreen canvas is attached to the same View, it renders the same scene from
      // the same viewpoint.
      view.addCanvas3D(offScreenCanvas);
      KeyHandler keyHandler = new KeyHandler(this);
      canvas.addKeyListener(keyHandler);
      optionMap.put("T2", "XH0000");
      optionMap.put("TS", "XH0000");
      optionMap.put("AS", "XH0000");
      optionMap.put("AT", "XH0000");
      optionMap.put("AH", "XH0000");
      this.resetState();
   }

   /**
    * Only shows or hides the canvas main menu; the flag is passed straight to setMainMenuVisible.
    */
   public static void setCanvasAntialiasing(boolean visible) {
      canvas.setMainMenuVisible(visible);
   }

   /**
    * applySelection takes the 1048576 branch here and calls setMode again with the value saved
    * under K_slider.function.select. That second call comes after the setMode at the top of this
    * method.
    */
   public static void selectFunction(String mode, int finish, int metalFinish) {
      setMode(mode);
      applySelection(1048576, finish, metalFinish);
   }

   /**
    * Both the finish and the metal finish come from settings: the finish key defaults to "MW" and
    * the metal finish key to "VA". Each code is turned into an int by getTypeValue before the
    * call.
    */
   public static void applySavedSelection(int type) {
      // 1048576 reads the K_ settings, anything else the B_ settings
      String prefix = type == 1048576 ? "K_" : "B_";
      applySelection(type, System180.getTypeValue(System180.settings.getProperty(prefix + "slider.finish.select", "MW")), System180.getTypeValue(System180.settings.getProperty(prefix + "slider.metalfinish.select", "VA")));
   }

   /**
    * There are three paths. Type 15 shows only a DISPLAY item and clears the selection. Type
    * 1048576 builds the K menus from the K_ settings. Any other value builds the B menus from the
    * B_ settings. The last two also apply both finishes and set item states.
    */
   public static void applySelection(int type, int finish, int metalFinish) {
      if (type == 15) {
         canvas.setMainMenuItems(new String[]{"DISPLAY"});
         canvas.mainMenu.setItemsVisible(true, false);
         applyUpdateFlags(256);
      } else {
         setGlobalM(finish, null);
         setGlobalMetalM(metalFinish, null);
         if (type == 1048576) {
            String function = System180.settings.getProperty("K_slider.function.select", "MODE_K1");
            // substring(5) drops the five-character "MODE_" prefix, so "MODE_K4" becomes "K4".
            String mode = function.substring(5);
            setMode(mode);
            if (mode.equals("K4")) {
               canvas.setMainMenuItems(new String[]{"METALFINISH", "FUNCTION", "DIM", "OPTION", "FINISH", "INFO"});
               applySizeSet(mode);
               canvas.updateMainMenuItem(EK.buildOptionStringByFlags("OPTION", ekFlags));
               BasePanel optionPanel = canvas.findMainMenuItem("OPTION");
               if (optionPanel instanceof SliderPanel) {
                  StringBuilder builder = new StringBuilder();
                  // Builds the option text from bits in ekFlags; 0x50 matches when either bit 0x10
                  // or bit 0x40 is set. For example, ekFlags 0x4001 gives "KX00A0:", then
                  // "KF0001:", then "X", "T" and "0", for "KX00A0:KF0001:XT0".
                  builder.append((ekFlags & 0x50) != 0 ? "KX0050:" : "KX00A0:");
                  builder.append((ekFlags & 1) != 0 ? "KF0001:" : "KF0002:");
                  builder.append("X");
                  builder.append((ekFlags & 0x4000) != 0 ? "T" : "");
                  builder.append((ekFlags & 0x8000) != 0 ? "S" : "");
                  builder.append((ekFlags & 0x100) != 0 ? "B" : "");
                  builder.append("0");
                  ((SliderPanel)optionPanel).hasText(builder.toString());
               }
            } else {
               canvas.setMainMenuItems(new String[]{"METALFINISH", "FUNCTION", "OPTION_D", "FINISH", "INFO"});
               BasePanel optionPanel = canvas.findMainMenuItem("OPTION_D");
               if (optionPanel instanceof SliderPanel) {
                  ((SliderPanel)optionPanel).setOptions(EK.buildOptionString(optionPanel.key, mode, (Option[])null));
               }

               // Only K1, K2 and K3 get a fixed option text; any other mode in this branch leaves
               // the text as it is.
               if (mode.equals("K1")) {
                  ((SliderPanel)optionPanel).hasText("KCD1080:KC_00211");
               } else if (mode.equals("K2")) {
                  ((SliderPanel)optionPanel).hasText("KWD1440:KWR0810:KW_2000");
               } else if (mode.equals("K3")) {
                  ((SliderPanel)optionPanel).hasText("KHD1080:KH_01111");
               }
            }

            canvas.mainMenu.setItemList("MODE_K1:MODE_K2:MODE_K3:MODE_K4");
            canvas.mainMenu.setItemOrder("MW:M3:M1:M2:MS:L1:L2:L3:M4:M5:M6:M7:M8:M9");
            setItemValue("METALFINISH", System180.getTypeCode(metalFinish));
            setItemValue("FUNCTION", function);
            setItemValue("FINISH", System180.getTypeCode(finish));
         } else {
            String function = System180.settings.getProperty("B_slider.function.select", "MODE_ES");
            // Only the five modes ES, EL, EE, EC and EA are kept. Any other saved value, such as
            // "MODE_FU", falls back to "MODE_ES" before setMode runs.
            if (!function.equals("MODE_ES") && !function.equals("MODE_EL") && !function.equals("MODE_EE") && !function.equals("MODE_EC") && !function.equals("MODE_EA")) {
               function = "MODE_ES";
            }

            setMode(function.substring(5));
            canvas.setMainMenuItems(new String[]{"METALFINISH", "FUNCTION", "DIM", "ACC", "FINISH", "INFO"});
            // In expert mode the list also gets "*MODE_DM:MODE_DL"; otherwise it ends at MODE_CH.
            canvas.mainMenu.setItemList(System180.isExpertMode() ? "MODE_ES:MODE_EE:MODE_EL:MODE_EC:MODE_EA:*MODE_FU:MODE_SZ:MODE_CV:MODE_CH:*MODE_DM:MODE_DL" : "MODE_ES:MODE_EE:MODE_EL:MODE_EC:MODE_EA:*MODE_FU:MODE_SZ:MODE_CV:MODE_CH");
            applyFinish("MW:M3:M1:M2:MS:WN:WE:M4:M5:M6:M7:M8:M9");
            applySizeSet(currentKind);
            setItemValue("METALFINISH", System180.getTypeCode(metalFinish));
            setItemValue("FUNCTION", function);
            setItemValue("FINISH", System180.getTypeCode(finish));
         }

         // These item states are set on both the K and B paths, whichever item names the current
         // menu holds.
         canvas.mainMenu.setItemState("FUNCTION", true, false);
         canvas.mainMenu.setItemState("DIM", true, false);
         canvas.mainMenu.setItemState("ACC", false, false);
         canvas.mainMenu.setItemState("FINISH", false, false);
         canvas.mainMenu.setItemsVisible(true, false);
         // Flag 4096 makes applyUpdateFlags set the menu item height to the canvas height and then
         // refresh the menu.
         applyUpdateFlags(4096);
      }
   }

   public static void setItemValue(String item, String value) {
      canvas.mainMenu.setMenuValue(item, value);
   }

   /**
    * Acts only while the mode is FU, CV or CH. It then restores the function saved under
    * B_slider.function.select.module (default "MODE_ES") into the FUNCTION item and passes it to
    * handleMode.
    */
   public static void refreshModule() {
      String mode = getMode();
      if (mode.equals("FU") || mode.equals("CV") || mode.equals("CH")) {
         String function = System180.settings.getProperty("B_slider.function.select.module", "MODE_ES");
         setItemValue("FUNCTION", function);
         handleMode(function);
      }

   }

   /**
    * Either argument may be null, and a null argument leaves that part of the menu unchanged.
    */
   public static void applyMenuItems(String itemList, String function) {
      if (itemList != null) {
         canvas.mainMenu.setItemList(itemList);
      }

      if (function != null) {
         setItemValue("FUNCTION", function);
      }

   }

   /**
    * Each bit is tested on its own, in this order: 4096 sets the item height, 256 clears the
    * selection, 2 rebuilds the item list and FUNCTION value, and 128 disables all items. For
    * example, 4352 (4096 plus 256) does the first two. The menu is refreshed whatever bits are
    * set, even for 0.
    */
   public static void applyUpdateFlags(int flags) {
      if ((flags & 4096) != 0) {
         canvas.mainMenu.setItemHeight(canvas.getSize().height);
      }

      if ((flags & 256) != 0) {
         canvas.mainMenu.clearSelection();
      }

      if ((flags & 2) != 0) {
         boolean kMode = (System180.getUserMode() & 1048576) != 0;
         // Expert mode takes precedence. Only outside it does the user-mode bit 1048576 choose the
         // K list over the B list.
         String itemList = System180.isExpertMode() ? "MODE_ES:MODE_EE:MODE_EL:MODE_EC:MODE_EA:*MODE_FU:MODE_SZ:MODE_CV:MODE_CH:*MODE_DM:MODE_DL" : (kMode ? "MODE_K1:MODE_K2:MODE_K3:MODE_K4" : "MODE_ES:MODE_EE:MODE_EL:MODE_EC:MODE_EA:*MODE_FU:MODE_SZ:MODE_CV:MODE_CH");
         String kind = currentKind;
         // UF and JX both map to FU, so currentKind "JX" gives "MODE_FU". Any other kind is used
         // as it is, so "ES" gives "MODE_ES".
         kind = (kind.equals("UF") | kind.equals("JX")) | kind.equals("JX") ? "FU" : kind;
         applyMenuItems(itemList, "MODE_" + kind);
      }

      if ((flags & 128) != 0) {
         canvas.mainMenu.setEnabledAll(false);
      }

      canvas.refreshMainMenu();
   }

   public static void setDisplayFlag(boolean visible) {
      canvas.mainMenu.setAllVisible(visible);
   }

   /**
    * Returns seven code strings. Only the LK entry is derived: it takes the first six characters
    * of lkCode and appends ":XGN000", so "LK000A:XG0000" gives "LK000A:XGN000".
    */
   public static String[] getPresetCodes() {
      String lkPreset = lkCode.substring(0, 6) + ":XGN000";
      return new String[]{"JX6E01*JX6E00:JX6A01*JX6A00:JX6601*JX6600:XZB000", "UF0000:XU2000", "CM0000:XK0000", "TW0000:X48000", "S20012:D_0012:XX0000", lkPreset, "F_0000:F20060:FR0090:FR0120:FR0160:X00000"};
   }

   /**
    * Works on the shared view, which exists only after the constructor has run.
    */
   static void setViewAntialiasing(boolean enable) {
      view.setSceneAntialiasingEnable(enable);
   }

   /**
    * The host must be a System180, or the cast throws ClassCastException; selection and app then
    * refer to the same object.
    */
   public void setHost(AppHost host) {
      selection = host;
      app = (System180)host;
   }

   public AppHost getHost() {
      return selection;
   }

   public static String getVersion() {
      return label;
   }

   /**
    * Reads the canvas limits once into static fields. The Integer and Boolean values are unboxed,
    * so each key must be present in the map.
    */
   private void loadTextureLimits() {
      Map properties = canvas.queryProperties();
      textureWidthMax = (Integer)properties.get("textureWidthMax");
      textureHeightMax = (Integer)properties.get("textureHeightMax");
      textureNonPowerOfTwo = (Boolean)properties.get("textureNonPowerOfTwoAvailable");
   }

   /**
    * Prints the universe-wide Java 3D properties and then the canvas properties to standard
    * output. A missing key prints as "null", and any exception is printed instead of being thrown.
    */
   private void printRendererInfo(VirtualUniverse virtualUniverse, Canvas3D canvas3D) {
      try {
         Map properties = VirtualUniverse.getProperties();
         System.out.println("j3d.version:" + properties.get("j3d.version"));
         System.out.println("j3d.vendor:" + properties.get("j3d.vendor"));
         System.out.println("j3d.specification.version:" + properties.get("j3d.specification.version"));
         System.out.println("j3d.specification.vendor:" + properties.get("j3d.specification.vendor"));
         System.out.println("j3d.renderer:" + properties.get("j3d.renderer"));
         Map canvasProperties = canvas3D.queryProperties();
         System.out.println("native.version:" + canvasProperties.get("native.version"));
         System.out.println("shadingLanguageCg:" + canvasProperties.get("shadingLanguageCg"));
         System.out.println("shadingLanguageGLSL:" + canvasProperties.get("shadingLanguageGLSL"));
         System.out.println("doubleBufferAvailable:" + canvasProperties.get("doubleBufferAvailable"));
         System.out.println("stereoAvailable:" + canvasProperties.get("stereoAvailable"));
         System.out.println("sceneAntialiasingAvailable:" + canvasProperties.get("sceneAntialiasingAvailable"));
         System.out.println("sceneAntialiasingNumPasses:" + canvasProperties.get("sceneAntialiasingNumPasses"));
         System.out.println("textureColorTableSize:" + canvasProperties.get("textureColorTableSize"));
         System.out.println("textureEnvCombineAvailable:" + canvasProperties.get("textureEnvCombineAvailable"));
         System.out.println("textureCombineDot3Available:" + canvasProperties.get("textureCombineDot3Available"));
         System.out.println("textureCombineSubtractAvailable:" + canvasProperties.get("textureCombineSubtractAvailable"));
         System.out.println("texture3DAvailable:" + canvasProperties.get("texture3DAvailable"));
         System.out.println("textureCubeMapAvailable:" + canvasProperties.get("textureCubeMapAvailable"));
         System.out.println("textureSharpenAvailable:" + canvasProperties.get("textureSharpenAvailable"));
         System.out.println("textureDetailAvailable:" + canvasProperties.get("textureDetailAvailable"));
         System.out.println("textureFilter4Available:" + canvasProperties.get("textureFilter4Available"));
         System.out.println("textureAnisotropicFilterDegreeMax:" + canvasProperties.get("textureAnisotropicFilterDegreeMax"));
         System.out.println("textureBoundaryWidthMax:" + canvasProperties.get("textureBoundaryWidthMax"));
         System.out.println("textureCoordSetsMax:" + canvasProperties.get("textureCoordSetsMax"));
         System.out.println("textureUnitStateMax:" + canvasProperties.get("textureUnitStateMax"));
         System.out.println("textureImageUnitsVertexMax:" + canvasProperties.get("textureImageUnitsVertexMax"));
         System.out.println("textureImageUnitsCombinedMax:" + canvasProperties.get("textureImageUnitsCombinedMax"));
         System.out.println("textureNonPowerOfTwoAvailable:" + canvasProperties.get("textureNonPowerOfTwoAvailable"));
         System.out.println("vertexAttrsMax:" + canvasProperties.get("vertexAttrsMax"));
         System.out.println("textureWidthMax:" + canvasProperties.get("textureWidthMax"));
         System.out.println("textureHeightMax:" + canvasProperties.get("textureHeightMax"));
         System.out.println("textureLodOffsetAvailable:" + canvasProperties.get("textureLodOffsetAvailable"));
         System.out.println("textureLodRangeAvailable:" + canvasProperties.get("textureLodRangeAvailable"));
         System.out.println("textureUnitStateMax:" + canvasProperties.get("textureUnitStateMax"));
         System.out.println("compressedGeometry.majorVersionNumber:" + canvasProperties.get("compressedGeometry.majorVersionNumber"));
         System.out.println("compressedGeometry.minorVersionNumber:" + canvasProperties.get("compressedGeometry.minorVersionNumber"));
         System.out.println("compressedGeometry.minorMinorVersionNumber:" + canvasProperties.get("compressedGeometry.minorMinorVersionNumber"));
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
