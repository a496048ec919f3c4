package net.raltaren.system;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import net.raltaren.system.slider.OptionSlider;
import net.raltaren.system.slider.Slider;

import org.jogamp.java3d.AmbientLight;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Background;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.Bounds;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.DirectionalLight;
import org.jogamp.java3d.GraphicsConfigTemplate3D;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Screen3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;
import org.jogamp.java3d.utils.universe.PlatformGeometry;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import org.jogamp.java3d.utils.universe.ViewingPlatform;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

public class AppearanceFactory extends JPanel {
   static Marker viewContainer;
   static String label;
   static HudCanvas renderer;
   public static System180 system;
   static CameraMouseBehavior helper;
   private static ArrayList components = new ArrayList<>();
   private static ArrayList<FurnitureModule> elements = new ArrayList<>();
   private static ArrayList<OptionLockable> modules = new ArrayList<>();
   private static ArrayList items = new ArrayList<>();
   boolean active = false;
   static boolean gridFlag = true;
   static final int FLAG_NONE = 0;
   static final int FLAG_ALTERNATE = 1;
   static final int FLAG_MODE = 2;
   /**
    * This equals FLAG_ALTERNATE | FLAG_MODE.
    */
   static final int FLAG_ALTERNATE_MODE = 3;
   static final int LEVEL_TWO = 2;
   static final int LEVEL_FOUR = 3;
   static final int LEVEL_LIMIT = 10;
   private int level = 0;
   static int lastLevel;
   static int cachedMode;
   static int maxZ;
   static int maxY;
   static int maxX;
   static int lastValue;
   public static int displayMode = 0;
   private static int sceneFlags = 0;
   static final int STATE_ZERO = 0;
   static final int STATE_ONE = 1;
   static final int STATE_TWO = 2;
   static final int FACE_BACK = 3;
   static final int FACE_LEFT = 4;
   static final int STATE_FIVE = 5;
   static final int FACE_BOTH = 6;
   static final int FACE_FRONT = 7;
   static final int STATE_EIGHT = 8;
   static final int STATE_NINE = 9;
   static final int DEFAULT_CURSOR = 10;
   static final int STATE_ELEVEN = 11;
   static final int STATE_TWELVE = 12;
   static final int STATE_THIRTEEN = 13;
   static final int STATE_FOURTEEN = 14;
   static final int STATE_FIFTEEN = 15;
   static final int STATE_SIXTEEN = 16;
   static final int STATE_SEVENTEEN = 17;
   static final int TYPE_ZERO = 0;
   static final int TYPE_ONE = 1;
   static final int TYPE_TWO = 2;
   static final int TYPE_THREE = 3;
   static final int TYPE_FIVE = 5;
   static final int TYPE_SIX = 6;
   /**
    * pi/180, so 90 degrees times this gives 1.5707964.
    */
   static final double DEG_TO_RAD = 0.017453292519943295D;
   static final float HALF_PI = 1.5707964F;
   static final float PI = 3.1415927F;
   public static final AxisAngle4f IDENTITY_ROTATION = new AxisAngle4f(0.0F, 0.0F, 0.0F, 0.0F);
   /**
    * With the axis negated this is +90 degrees about +X, the opposite of ROT_X_NEG90.
    */
   public static final AxisAngle4f ROTATE_X_NEG_90 = new AxisAngle4f(-1.0F, 0.0F, 0.0F, -1.5707964F);
   public static final AxisAngle4f FLIP_X = new AxisAngle4f(-1.0F, 0.0F, 0.0F, -3.1415927F);
   public static final AxisAngle4f ROT_X_NEG90 = new AxisAngle4f(1.0F, 0.0F, 0.0F, -1.5707964F);
   public static final AxisAngle4f ROT_Z_90 = new AxisAngle4f(0.0F, 0.0F, 1.0F, 1.5707964F);
   public static final AxisAngle4f ROT_Z_180 = new AxisAngle4f(0.0F, 0.0F, 1.0F, 3.1415927F);
   public static final AxisAngle4f ROT_Z_NEG90 = new AxisAngle4f(0.0F, 0.0F, 1.0F, -1.5707964F);
   /**
    * The axis (0.707107, -0.707107, 0) is unit length in the XY plane, and the angle is a half
    * turn.
    */
   public static final AxisAngle4f ROTATE_QUARTER_NEG = new AxisAngle4f(0.707107F, -0.707107F, 0.0F, -3.1415927F);
   public static final AxisAngle4f ROTATE_QUARTER = new AxisAngle4f(0.0F, 1.0F, 0.0F, 1.5707964F);
   public static final AxisAngle4f ROTATE_HALF = new AxisAngle4f(0.0F, 1.0F, 0.0F, 3.1415927F);
   public static final AxisAngle4f ROTATE_MINUS_90_Y = new AxisAngle4f(0.0F, -1.0F, 0.0F, 1.5707964F);
   /**
    * A negated axis with a negated angle gives +45 degrees about +Y. The same sign rule applies to
    * the other three diagonal rotations.
    */
   public static final AxisAngle4f rotYMinus45 = new AxisAngle4f(0.0F, -1.0F, 0.0F, -0.785398F);
   public static final AxisAngle4f rotYMinus135 = new AxisAngle4f(0.0F, -1.0F, 0.0F, -2.356194F);
   public static final AxisAngle4f rotYPlus135 = new AxisAngle4f(0.0F, 1.0F, 0.0F, -2.356194F);
   public static final AxisAngle4f rotYPlus45 = new AxisAngle4f(0.0F, 1.0F, 0.0F, -0.785398F);
   static PolygonAttributes polygonAttributes = new PolygonAttributes();
   /**
    * The last argument 1 is ColoringAttributes.NICEST.
    */
   static ColoringAttributes redColoring = new ColoringAttributes(1.0F, 0.0F, 0.0F, 1);
   static final Color3f COLOR_RED = new Color3f(1.0F, 0.0F, 0.0F);
   static final Color3f COLOR_GREEN = new Color3f(0.0F, 1.0F, 0.0F);
   /**
    * These three run during static initialization in field order, so appearanceForMode sees every
    * static declared further down (appearanceMode, classOptions, the finish codes) still at 0 or
    * null.
    */
   static final Appearance appearanceA = appearanceForMode(2561);
   static final Appearance appearanceB = appearanceForMode(2577);
   static final Appearance appearanceC = appearanceForMode(3329);
   static Appearance sharedAppearance1;
   static Appearance sharedAppearance2;
   static Appearance sharedAppearance3;
   static Appearance sharedAppearance4;
   static Appearance sharedAppearance5;
   static Appearance sharedAppearance6;
   static Appearance sharedAppearance7;
   static Appearance sharedAppearance8;
   static Appearance sharedAppearance9;
   static Appearance sharedAppearance10;
   static Appearance sharedAppearance11;
   static Appearance sharedAppearance12;
   static Appearance sharedAppearance13;
   static Appearance sharedAppearance14;
   static Appearance sharedAppearance15;
   static Appearance sharedAppearance16;
   static Appearance sharedAppearance17;
   static Appearance sharedAppearance18;
   static Appearance sharedAppearance19;
   static Appearance sharedAppearance20;
   static Appearance sharedAppearance21;
   static Appearance sharedAppearance22;
   static Appearance sharedAppearance23;
   static Appearance sharedAppearance24;
   static Appearance sharedAppearance25;
   static Appearance sharedAppearance26;
   static Appearance sharedAppearance27;
   static Appearance sharedAppearance28;
   static Appearance sharedAppearance29;
   static Appearance sharedAppearance30;
   static Appearance sharedAppearance31;
   static Appearance sharedAppearance32;
   static Appearance sharedAppearance33;
   static Appearance sharedAppearance34;
   static Appearance sharedAppearance35;
   static Appearance sharedAppearance36;
   static Appearance sharedAppearance37;
   static Appearance sharedAppearance38;
   static Appearance sharedAppearance39;
   static Appearance sharedAppearance40;
   static Appearance sharedAppearance41;
   static Appearance sharedAppearance42;
   static Appearance sharedAppearance43;
   static Appearance sharedAppearance44;
   static Appearance sharedAppearance45;
   static Appearance sharedAppearance46;
   static Appearance sharedAppearance47;
   static Appearance sharedAppearance48;
   static Appearance sharedAppearance49;
   static Appearance sharedAppearance50;
   static Appearance sharedAppearance51;
   static Appearance sharedAppearance52;
   static Appearance sharedAppearance53;
   static Appearance sharedAppearance54;
   static Appearance sharedAppearance55;
   static Appearance sharedAppearance56;
   static float depthSize = 0.0F;
   static float fallbackHeight = 0.0F;
   static float fallbackDepth = 0.0F;
   private static final float OFFSCREEN_SCALE = 1.0F;
   private static HudCanvas offScreenCanvas;
   private boolean dragging = false;
   private boolean rotating = false;
   /**
    * This is in radians: 1.3962634 times RAD_TO_DEG gives 80 degrees.
    */
   private static float fieldOfView = 1.3962634F;
   private static int helpState = 0;
   protected static SimpleUniverse simpleUniverse;
   static TransformGroup sceneTransform;
   static BranchGroup contentGroup;
   static Background background;
   static View view;
   Bounds boundingSphere;
   private static HashMap geometryCache = new HashMap<>();
   private int selectionIndex;
   static PopupMenu popupMenu;
   static MenuItem firstMenuItem;
   static MenuItem secondMenuItem;
   static MenuItem thirdMenuItem;
   static MenuItem fourthMenuItem;
   static final double epsilon = 0.002D;
   static String currentMode = "NA";
   /**
    * This copies the "NA" value once at class load; later assignments to currentMode do not carry
    * over here.
    */
   static String currentMode2 = AppearanceFactory.currentMode;
   private static int selectionStyle = 258;
   private static int appearanceMode = 2561;
   static final Option optionPb = new Option("PB0301");
   static final Option optionKtl = new Option("KTL001");
   private static float esWidth = 720.0F;
   private static float esHeight = 720.0F;
   private static float esDepth = 690.0F;
   private static float elWidth = 290.0F;
   private static float elHeight = 720.0F;
   private static float elDepth = 430.0F;
   private static float eeWidth = 413.1F;
   private static float eeHeight = 720.0F;
   private static float eeDepth = 430.0F;
   private static float defaultSize = 1080.0F;
   private static float eaHeight = 720.0F;
   private static float eaDepth = 690.0F;
   private static float ecWidth = 409.0F;
   private static float ecHeight = 720.0F;
   private static float ecDepth = 690.0F;
   public static float sceneWidth;
   public static float sceneHeight;
   public static float sceneDepth;
   public static float viewWidth;
   public static float viewHeight;
   public static float viewDepth;
   public static int faceFlags;
   public static XKT[] xktEntries = null;
   private static String defaultFCode = "F20060";
   private static String defaultSCode = "S20012:X00000";
   private static String defaultCmCode = "CM0000:XK0000";
   private static String defaultLkCode = "LK000A:XG0000";
   private static String defaultTxCode = "TX0000:TX000W:TXB270:";
   private static String defaultTyCode = "TY0000:TY0000";
   private static String defaultJxCode = "JX6E01:X00000";
   private static String defaultUfCode = "UF0000:X00000";
   private static String defaultLsCode = "LS0001:XLSH2000000";
   private static String defaultVvCode = "VV0000:X00000";
   private static HashMap classOptions = new HashMap<>();
   private static String lastCommand = null;
   static String statusText = "";
   static ArrayList selectedItems = new ArrayList<>();
   static FurnitureModule hoveredModule = null;
   static FurnitureModule selectedModule = null;
   static int pickCount = 0;
   private static boolean locked = false;
   static int stepSize = 10;
   static boolean snapToGrid = false;
   static boolean showLabels = true;
   static boolean wireframe = false;
   static float backgroundBrightness = 1.0F;
   static boolean dirty = false;
   static int lastMouseX;
   static int lastMouseY;
   static boolean mousePressed;
   private static int dragMode = 0;
   private static Vector3d dragOrigin = null;
   public static boolean readOnly;
   static MeasureGrid measureGrid;
   static boolean measuring = false;
   static String defaultCommand = "DA";
   static boolean savePending = false;
   static boolean loadPending = false;
   public static final double RAD_TO_DEG = 57.29577951308232;
   public static final int FULL_CIRCLE_DEGREES = 360;
   /**
    * This is the float spacing just above 1.0, that is 2^-23.
    */
   public static final double FLOAT_EPSILON = 1.1920929e-07;

   public AppearanceFactory() {
      // Value 1 is PolygonAttributes.CULL_BACK. This object is static and shared, so every
      // construction sets it again for all users.
      polygonAttributes.setCullFace(1);
      this.setLayout(new BorderLayout());
      GraphicsConfigTemplate3D gc3Dt = new GraphicsConfigTemplate3D();
      // Value 2 is GraphicsConfigTemplate3D.PREFERRED, so a configuration without scene
      // antialiasing is still accepted.
      gc3Dt.setSceneAntialiasing(2);
      GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
      GraphicsConfiguration gc = gd.getBestConfiguration(gc3Dt);
      HudCanvas canvas = new HudCanvas(gc);
      renderer = canvas;
      this.add("Center", canvas);
      // Lights and the camera behavior act only inside this 1000-unit sphere around the origin.
      this.boundingSphere = new BoundingSphere(new Point3d(0.0D, 0.0D, 0.0D), 1000.0D);
      BranchGroup scene = this.createSceneGraph();
      // The second argument is the number of transforms in the viewing platform's
      // MultiTransformGroup. The camera behavior takes its group from it.
      simpleUniverse = new SimpleUniverse(renderer, 4);
      label = (String)SimpleUniverse.getProperties().get("j3d.version");
      System.out.println("j3d.version:" + label);
      renderer.setContentScale(System180.getScaleFactor(this));
      this.loadTextureLimits();
      ViewingPlatform viewingPlatform = simpleUniverse.getViewingPlatform();
      PlatformGeometry pg = new PlatformGeometry();
      Color3f ambientColor = new Color3f(0.7F, 0.6F, 0.6F);
      AmbientLight ambientLightNode = new AmbientLight(ambientColor);
      ambientLightNode.setInfluencingBounds(this.boundingSphere);
      pg.addChild(ambientLightNode);
      Color3f light2Color = new Color3f(1.0F, 1.0F, 1.0F);
      Vector3f light2Direction = new Vector3f(-1.0F, -1.0F, -1.0F);
      DirectionalLight light2 = new DirectionalLight(light2Color, light2Direction);
      light2.setInfluencingBounds(this.boundingSphere);
      pg.addChild(light2);
      viewingPlatform.setPlatformGeometry(pg);
      helper = new CameraMouseBehavior(this, viewingPlatform.getMultiTransformGroup(), 2);
      helper.setSchedulingBounds(this.boundingSphere);
      helper.setupPicking(renderer, scene);
      // The behavior is attached before compile and addBranchGraph, because a live branch refuses
      // new children unless ALLOW_CHILDREN_EXTEND was set.
      scene.addChild(helper);
      scene.compile();
      simpleUniverse.addBranchGraph(scene);
      view = simpleUniverse.getViewer().getView();
      view.setSceneAntialiasingEnable(true);
      // Geometry farther than 220 units from the eye is clipped. The 0.1 front distance gives a
      // 2200:1 depth range.
      view.setBackClipDistance(220.0D);
      view.setFrontClipDistance(0.1D);
      offScreenCanvas = new HudCanvas(gc, true);
      offScreenCanvas.setOffScreenLocation(renderer.getLocationOnScreen());
      Screen3D sOn = renderer.getScreen3D();
      Screen3D sOff = offScreenCanvas.getScreen3D();
      Dimension dim = sOn.getSize();
      dim.width = (int)((float)dim.width * 1.0F);
      dim.height = (int)((float)dim.height * 1.0F);
      // An off-screen Screen3D has no size or physical extent of its own and cannot render until
      // they are set. They are copied from the on-screen screen at a factor of 1, so both canvases
      // match.
      sOff.setSize(dim);
      sOff.setPhysicalScreenWidth(sOn.getPhysicalScreenWidth() * 1.0D);
      sOff.setPhysicalScreenHeight(sOn.getPhysicalScreenHeight() * 1.0D);
      view.addCanvas3D(offScreenCanvas);
      KeyAdapter keyListener = new KeyAdapter() {
         public void keyPressed(KeyEvent e) {
            boolean control = e.isControlDown();
            boolean alt = e.isAltDown();
            boolean meta = e.isMetaDown();
            boolean isShiftDown = e.isShiftDown();
            AppearanceFactory.this.setShiftDown(isShiftDown);
            if(e.getKeyChar() == '\uffff' && isShiftDown && AppearanceFactory.hoveredModule instanceof CabinetBox) {
               AppearanceFactory.clearHover();
            }

            if(e.getKeyCode() == 86 && alt && meta) {
               ;
            }

            if(e.getKeyCode() == 8) {
               ;
            }

            // arrow up / down brighten or darken the background grey
            if(e.getKeyCode() == 38) {
               // Each step is added in double and narrowed to float, so the value drifts slightly.
               // The clamp pins the top at exactly 1.0.
               if(AppearanceFactory.backgroundBrightness < 1.0F) {
                  AppearanceFactory.backgroundBrightness = (float)((double)AppearanceFactory.backgroundBrightness + 0.01D);
                  if(AppearanceFactory.backgroundBrightness > 1.0F) {
                     AppearanceFactory.backgroundBrightness = 1.0F;
                  }

                  AppearanceFactory.setBackgroundColor(new Color(AppearanceFactory.backgroundBrightness, AppearanceFactory.backgroundBrightness, AppearanceFactory.backgroundBrightness));
               }
            } else if(e.getKeyCode() == 40 && AppearanceFactory.backgroundBrightness > 0.3F) {
               AppearanceFactory.backgroundBrightness = (float)((double)AppearanceFactory.backgroundBrightness - 0.01D);
               if(AppearanceFactory.backgroundBrightness < 0.3F) {
                  AppearanceFactory.backgroundBrightness = 0.3F;
               }

               AppearanceFactory.setBackgroundColor(new Color(AppearanceFactory.backgroundBrightness, AppearanceFactory.backgroundBrightness, AppearanceFactory.backgroundBrightness));
            }

         }

         public void keyReleased(KeyEvent e) {
            // A Shift release clears the flag and drops a CabinetBox hover, mirroring the press
            // handler.
            if(AppearanceFactory.isShiftDown() && !e.isShiftDown()) {
               AppearanceFactory.this.setShiftDown(false);
               if(AppearanceFactory.hoveredModule instanceof CabinetBox) {
                  AppearanceFactory.clearHover();
               }
            }

            // Every key release resets the cursor to type 0, whatever key it was.
            AppearanceFactory.this.setCursorType(0);
         }
      };
      renderer.addKeyListener(keyListener);
      // Classes T2, TS, AS, AT and AH all map to option XH0000. They are registered before
      // initDefaults runs.
      classOptions.put("T2", "XH0000");
      classOptions.put("TS", "XH0000");
      classOptions.put("AS", "XH0000");
      classOptions.put("AT", "XH0000");
      classOptions.put("AH", "XH0000");
      initDefaults();
   }

   public static void setSliderVisible(boolean displaySlider) {
      renderer.setMenuVisible(displaySlider);
   }

   /**
    * This always applies mode 1048576 after setting the given mode key.
    */
   public static void applyModeSettings(String modeK, int m, int metal) {
      setMode(modeK);
      applyModeAndFinishes(1048576, m, metal);
   }

   public static void applyModeFromPrefs(int md) {
      // Mode 1048576 reads the "K_" settings and any other mode reads "B_". Finish defaults to
      // "MW" and metal finish to "VA".
      String key = md == 1048576?"K_":"B_";
      String m = System180.settings.getProperty(key + "slider.finish.select", "MW");
      int m1 = System180.keyCodeFor(m);
      m = System180.settings.getProperty(key + "slider.metalfinish.select", "VA");
      int m2 = System180.keyCodeFor(m);
      applyModeAndFinishes(md, m1, m2);
   }

   public static void applyModeAndFinishes(int md, int m, int metal) {
      String fMode;
      String func;
      // Mode 15 shows only the DISPLAY menu and leaves the finishes, function and mode flags
      // untouched.
      if(md == 15) {
         renderer.setMenuItems(new String[]{"DISPLAY"});
         setCommandValue("DISPLAY", defaultCommand);
      } else {
         setGlobalM(m, null);
         setGlobalMetalM(metal, null);
         fMode = null;
         if(md == 1048576) {
            fMode = System180.settings.getProperty("K_slider.function.select", "MODE_K1");
            // Any stored value outside the four K modes falls back to MODE_K1. This keeps
            // substring(5) valid, so "MODE_K1" gives "K1".
            if(!fMode.equals("MODE_K1") && !fMode.equals("MODE_K2") && !fMode.equals("MODE_K3") && !fMode.equals("MODE_K4")) {
               fMode = "MODE_K1";
            }

            func = fMode.substring(5);
            setMode(func);
            if(func.equals("K4")) {
               // Only K4 shows DIM and the full OPTION slider. The other K modes use OPTION_D
               // instead.
               renderer.setMenuItems(new String[]{"DISPLAY", "METALFINISH", "FUNCTION", "DIM", "OPTION", "FINISH", "INFO"});
               setSizeOptions(func);
               renderer.clearCommand(FrameUnit.buildOptionList("OPTION", faceFlags));
               Slider slider = renderer.getSliderById("OPTION");
               if(slider instanceof OptionSlider) {
                  final StringBuilder sb = new StringBuilder();
                  // Each faceFlags bit picks one token of the option command, for example bit 4096
                  // gives "KLR1000:" and no bit gives "KLR0000:". The 80 mask covers two bits, and
                  // either one selects "KX0050:".
                  sb.append((faceFlags & 4096) != 0?"KLR1000:":"KLR0000:");
                  sb.append((faceFlags & 8192) != 0?"KRR2000:":"KRR0000:");
                  sb.append((faceFlags & 80) != 0?"KX0050:":"KX00A0:");
                  sb.append((faceFlags & 1) != 0?"KF0001:":"KF0002:");
                  // This needs the TX global to be at least 7 characters. For a value shaped like
                  // defaultTxCode it drops the first "TX0000:" group and keeps "TX000W:TXB270:".
                  sb.append(getGlobal("TX").substring(7));
                  sb.append("X");
                  sb.append((faceFlags & 16384) != 0?"T":"");
                  sb.append((faceFlags & 32768) != 0?"S":"");
                  sb.append((faceFlags & 256) != 0?"B":"");
                  sb.append("0");
                  ((OptionSlider)slider).handleCommand(sb.toString());
               }
            } else {
               renderer.setMenuItems(new String[]{"DISPLAY", "METALFINISH", "FUNCTION", "OPTION_D", "FINISH", "INFO"});
               Slider selectedTx1 = renderer.getSliderById("OPTION_D");
               if(selectedTx1 instanceof OptionSlider) {
                  ((OptionSlider)selectedTx1).setSections(FrameUnit.buildOptionString(selectedTx1.caption, func, null));
               }

               // Only K1, K2 and K3 get a preset option command. Any other function keeps whatever
               // setSections left.
               if(func.equals("K1")) {
                  ((OptionSlider)selectedTx1).handleCommand("KCD1080:KC_00211");
               } else if(func.equals("K2")) {
                  ((OptionSlider)selectedTx1).handleCommand("KWD1440:KWR0810:KW_2000");
               } else if(func.equals("K3")) {
                  ((OptionSlider)selectedTx1).handleCommand("KHD1080:KH_01111");
               }
            }

            renderer.menuPanel.clearCommand("MODE_K1:MODE_K2:MODE_K3:MODE_K4");
            renderer.menuPanel.setCommandList("MW:M3:M1:M2:MS*:L1:L2:L3*:M4:M5:M6:M7:M8:M9");
            setCommandValue("METALFINISH", System180.getProductCode(metal));
            setCommandValue("FUNCTION", fMode);
            setCommandValue("FINISH", System180.getProductCode(m));
         } else {
            fMode = System180.settings.getProperty("B_slider.function.select", "MODE_ES");
            // Unknown stored values fall back to MODE_ES before the "MODE_" prefix is stripped.
            if(!fMode.equals("MODE_ES") && !fMode.equals("MODE_EL") && !fMode.equals("MODE_EE") && !fMode.equals("MODE_EC") && !fMode.equals("MODE_EA")) {
               fMode = "MODE_ES";
            }

            setMode(fMode.substring(5));
            renderer.setMenuItems(new String[]{"DISPLAY", "METALFINISH", "FUNCTION", "DIM", "ACC", "FINISH", "INFO"});
            // Expert mode adds the DM and DL functions to the list.
            String s = System180.isExpertMode()?"MODE_ES:MODE_EE:MODE_EL:MODE_EC:MODE_EA*:MODE_FU:MODE_SZ:MODE_CV:MODE_CH*:MODE_DM:MODE_DL":"MODE_ES:MODE_EE:MODE_EL:MODE_EC:MODE_EA*:MODE_FU:MODE_SZ:MODE_CV:MODE_CH";
            renderer.menuPanel.clearCommand(s);
            // The B list offers WN and WE where the K list offers L1 to L3.
            selectFinish("MW:M3:M1:M2:MS*:WN:WE*:M4:M5:M6:M7:M8:M9");
            setSizeOptions(currentMode);
            setCommandValue("METALFINISH", System180.getProductCode(metal));
            setCommandValue("FUNCTION", fMode);
            setCommandValue("FINISH", System180.getProductCode(m));
         }

         // These states are set after both branches, so they apply to K and B modes alike, but not
         // to mode 15.
         renderer.menuPanel.setCommandState("FUNCTION", true, false);
         renderer.menuPanel.setCommandState("DIM", true, false);
         renderer.menuPanel.setCommandState("ACC", false, false);
         renderer.menuPanel.setCommandState("FINISH", false, false);
         renderer.menuPanel.setFlags(true, false);
         applyModeFlags(4096);
      }
   }

   public static void setCommandValue(String identifier, String cmd) {
      renderer.menuPanel.applyCommandPair(identifier, cmd);
   }

   public static void refreshSliderFunction() {
      String mode = getMode2();
      // Only the FU, CV and CH modes restore the module function from settings, defaulting to
      // MODE_ES. The menu value is set before the command runs.
      if(mode.equals("FU") || mode.equals("CV") || mode.equals("CH")) {
         String cmd = System180.settings.getProperty("B_slider.function.select.module", "MODE_ES");
         setCommandValue("FUNCTION", cmd);
         applyCommand(cmd);
      }

   }

   /**
    * A null argument skips its step, so either part can be applied alone.
    */
   public static void applyCommandSelection(String cmd, String selection) {
      if(cmd != null) {
         renderer.menuPanel.clearCommand(cmd);
      }

      if(selection != null) {
         setCommandValue("FUNCTION", selection);
      }

   }

   public class AcceleratorAction extends AbstractAction {
      public AcceleratorAction(String name, Icon icon, KeyStroke shortcut) {
         super(name, icon);
         if(shortcut != null) {
            // "AcceleratorKey" is Action.ACCELERATOR_KEY. A null shortcut leaves the action
            // without an accelerator.
            this.putValue("AcceleratorKey", shortcut);
         }

      }

      public void actionPerformed(ActionEvent evt) {
      }
   }

   public class ShortcutAction extends AbstractAction {
      public ShortcutAction(String name, Icon icon, KeyStroke shortcut) {
         super(name, icon);
         if(shortcut != null) {
            this.putValue("AcceleratorKey", shortcut);
         }

      }

      public void actionPerformed(ActionEvent evt) {
      }
   }

   public class ShortcutAction2 extends AbstractAction {
      public ShortcutAction2(String name, Icon icon, KeyStroke shortcut) {
         super(name, icon);
         if(shortcut != null) {
            this.putValue("AcceleratorKey", shortcut);
         }

      }

      public void actionPerformed(ActionEvent evt) {
      }
   }
}
