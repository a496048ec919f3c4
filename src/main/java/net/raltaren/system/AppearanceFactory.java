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
import net.raltaren.system.slider.BasePanel;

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
import java.awt.Cursor;
import java.util.Map;
import javax.swing.Action;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.VirtualUniverse;
import java.util.Iterator;
import org.jogamp.java3d.ImageComponent2D;
import org.jogamp.java3d.Texture2D;
import org.jogamp.java3d.utils.image.TextureLoader;
import org.jogamp.vecmath.Vector4f;
import javax.swing.undo.CompoundEdit;
import org.jogamp.vecmath.Point3f;
import java.awt.Point;
import java.util.Collections;
import java.util.MissingResourceException;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.TransparencyAttributes;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.StringTokenizer;
import javax.swing.ImageIcon;
import org.jogamp.vecmath.Matrix4f;
import org.jogamp.vecmath.Quat4d;
import org.jogamp.vecmath.Quat4f;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.Locale;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import net.raltaren.geometry.GeometryData;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.TexCoordGeneration;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.TextureAttributes;
import org.jogamp.java3d.loaders.IncorrectFormatException;
import org.jogamp.java3d.loaders.ParsingErrorException;
import org.jogamp.java3d.loaders.objectfile.ObjectFile;
import org.jogamp.vecmath.Color4f;
import java.lang.reflect.Method;
import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.Node;
import org.jogamp.vecmath.Matrix4d;
import java.awt.Rectangle;
import net.raltaren.worker.FloatComparator;
import org.jogamp.java3d.ImageComponent;

public class AppearanceFactory extends JPanel {
   /**
    * Set together with system by setViewContainer, and returned by getViewContainer.
    */
   static Marker viewContainer;
   static String j3dVersion;
   /**
    * The on-screen canvas. The constructor assigns it before it builds anything else, and almost
    * every static method calls through it, so none of them may run before an AppearanceFactory has
    * been constructed.
    */
   static HudCanvas renderer;
   /**
    * Assigned only in setViewContainer, by casting the view container. refresh, createAppearances,
    * extend and confirmDivide dereference it, so setViewContainer must come before any of them.
    */
   public static System180 system;
   static CameraMouseBehavior cameraBehavior;
   /**
    * The selected Component2 parts, in the order they were added. addSelected keeps duplicates and
    * frozen parts out, and clearSelected restores each part's own appearance before it empties the
    * list.
    */
   static ArrayList components = new ArrayList<>();
   /**
    * The registry of modules placed in the scene. addComponent and removeComponent keep it in step
    * with transformGroup. Every neighbour search (findMatchingEntity, findCoplanarEntity,
    * entitiesOnPlane) scans it in list order, so the first match by position wins.
    */
   static ArrayList<FurnitureModule> elements = new ArrayList<>();
   /**
    * When this list has entries, getSelection returns a copy of it. When it is empty, getSelection
    * collects every OptionLockable in the scene instead.
    */
   private static ArrayList<OptionLockable> modules = new ArrayList<>();
   private static ArrayList items = new ArrayList<>();
   boolean active = false;
   static boolean gridFlag = true;
   static final int FLAG_NONE = 0;
   static final int FLAG_ALTERNATE = 1;
   static final int FLAG_MODE = 2;
   static final int FLAG_ALTERNATE_MODE = 3;
   static final int LEVEL_TWO = 2;
   static final int LEVEL_FOUR = 3;
   static final int LEVEL_LIMIT = 10;
   private int level = 0;
   static int minZ;
   static int minX;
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
   static final double DEG_TO_RAD = 0.017453292519943295D;
   static final float HALF_PI = 1.5707964F;
   static final float PI = 3.1415927F;
   public static final AxisAngle4f IDENTITY_ROTATION = new AxisAngle4f(0.0F, 0.0F, 0.0F, 0.0F);
   public static final AxisAngle4f ROTATE_X_NEG_90 = new AxisAngle4f(-1.0F, 0.0F, 0.0F, -1.5707964F);
   public static final AxisAngle4f FLIP_X = new AxisAngle4f(-1.0F, 0.0F, 0.0F, -3.1415927F);
   public static final AxisAngle4f ROT_X_NEG90 = new AxisAngle4f(1.0F, 0.0F, 0.0F, -1.5707964F);
   public static final AxisAngle4f ROT_Z_90 = new AxisAngle4f(0.0F, 0.0F, 1.0F, 1.5707964F);
   public static final AxisAngle4f ROT_Z_180 = new AxisAngle4f(0.0F, 0.0F, 1.0F, 3.1415927F);
   public static final AxisAngle4f ROT_Z_NEG90 = new AxisAngle4f(0.0F, 0.0F, 1.0F, -1.5707964F);
   public static final AxisAngle4f ROTATE_QUARTER_NEG = new AxisAngle4f(0.707107F, -0.707107F, 0.0F, -3.1415927F);
   /**
    * Fixed turns given as axis plus angle in radians. ROTATE_QUARTER is +π/2 about +Y and
    * ROTATE_HALF is π about +Y. ROTATE_MINUS_90_Y is +π/2 about -Y, which is the same turn as -π/2
    * about +Y.
    */
   public static final AxisAngle4f ROTATE_QUARTER = new AxisAngle4f(0.0F, 1.0F, 0.0F, 1.5707964F);
   public static final AxisAngle4f ROTATE_HALF = new AxisAngle4f(0.0F, 1.0F, 0.0F, 3.1415927F);
   public static final AxisAngle4f ROTATE_MINUS_90_Y = new AxisAngle4f(0.0F, -1.0F, 0.0F, 1.5707964F);
   /**
    * Axis and angle signs act together: axis -Y with angle -0.785398 is the same turn as +0.785398
    * about +Y. rotYPlus45 is -0.785398 about +Y, so it turns the other way.
    */
   public static final AxisAngle4f rotYMinus45 = new AxisAngle4f(0.0F, -1.0F, 0.0F, -0.785398F);
   public static final AxisAngle4f rotYMinus135 = new AxisAngle4f(0.0F, -1.0F, 0.0F, -2.356194F);
   public static final AxisAngle4f rotYPlus135 = new AxisAngle4f(0.0F, 1.0F, 0.0F, -2.356194F);
   public static final AxisAngle4f rotYPlus45 = new AxisAngle4f(0.0F, 1.0F, 0.0F, -0.785398F);
   static PolygonAttributes polygonAttributes = new PolygonAttributes();
   static {
      // Every construction sets the cull face again, also when the shapes of an earlier view use
      // these attributes in a live scene.
      polygonAttributes.setCapability(PolygonAttributes.ALLOW_CULL_FACE_WRITE);
   }
   static ColoringAttributes redColoring = new ColoringAttributes(1.0F, 0.0F, 0.0F, ColoringAttributes.NICEST);
   static final Color3f COLOR_RED = new Color3f(1.0F, 0.0F, 0.0F);
   static final Color3f COLOR_GREEN = new Color3f(0.0F, 1.0F, 0.0F);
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
   /**
    * Overall height and depth used outside the 0x100000 user mode. updateBounds sets them from the
    * corner extents plus padding, and getTotalHeight and getTotalDepth return them.
    */
   static float fallbackHeight = 0.0F;
   static float fallbackDepth = 0.0F;
   /**
    * Multiplies both the pixel size and the physical size of the off-screen screen. At 1.0,
    * captured images have the size of the on-screen canvas.
    */
   private static final float OFFSCREEN_SCALE = 1.0F;
   /**
    * Renders into an image for captureImage. It is added to the same view as the on-screen canvas,
    * so it shows the same scene from the same viewpoint.
    */
   private static HudCanvas offScreenCanvas;
   private boolean dragging = false;
   private boolean rotating = false;
   private static float fieldOfView = 1.3962634F;
   /**
    * 0 while no help text has been shown for the current design, and 2 once updateBounds has shown
    * it. resetScene sets it back to 0.
    */
   private static int helpState = 0;
   protected static SimpleUniverse simpleUniverse;
   static TransformGroup sceneTransform;
   static BranchGroup contentGroup;
   static Background background;
   static View view;
   Bounds boundingSphere;
   /**
    * Maps the key that loadGeometry builds to the Geometry first stored under it. This class only
    * adds and reads entries, so a key keeps returning that first geometry.
    */
   private static HashMap geometryCache = new HashMap<>();
   private int selectionIndex;
   static PopupMenu popupMenu;
   static MenuItem firstMenuItem;
   static MenuItem secondMenuItem;
   static MenuItem thirdMenuItem;
   static MenuItem fourthMenuItem;
   static final double epsilon = 0.002D;
   /**
    * Read by most mode tests in this class. applyCommand copies the mode that bi.getCurrentMode()
    * returns into previousMode before it applies a new mode.
    */
   static String currentMode = "NA";
   static String previousMode = AppearanceFactory.currentMode;
   private static int selectionStyle = 258;
   private static int appearanceMode = 2561;
   /**
    * setMetalFinish adds this option to every module when the metal finish becomes V1, and removes
    * it for any other finish.
    */
   static final Option optionPb = new Option("PB0301");
   static final Option optionKtl = new Option("KTL001");
   /**
    * Default sizes per module kind, holding the last values chosen. applySizeToken writes them and
    * saveSizes and loadSizes keep them in the settings. buildShape and attachToFace use them when
    * no template or neighbour gives a size.
    */
   private static float esWidth = 720.0F;
   private static float esHeight = 720.0F;
   static float esDepth = 690.0F;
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
   /**
    * Bit flags of the K unit. applyModeAndFinishes reads bits 0x1, 0x10 or 0x40, 0x100, 0x1000,
    * 0x2000, 0x4000 and 0x8000 from it to build the option string. applyCommands stores it under
    * the setting ekF.
    */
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
   /**
    * Maps a two-letter class prefix to an option code; the constructor fills it.
    */
   static HashMap classOptions = new HashMap<>();
   /**
    * If this is still null after a K unit has been rebuilt, applyCommands and applyFaceCommand run
    * the default view action.
    */
   static Vector3d lastCommand = null;
   static String statusText = "";
   static ArrayList selectedItems = new ArrayList<>();
   /**
    * The preview module now shown. clearHover removes it from the scene without recording an undo
    * step.
    */
   static FurnitureModule hoveredModule = null;
   static FurnitureModule selectedModule = null;
   /**
    * Only preparePick changes it, by counting up; this class never resets it.
    */
   static int pickCount = 0;
   private static boolean locked = false;
   static int stepSize = 10;
   static boolean snapToGrid = false;
   static boolean showLabels = true;
   static boolean wireframe = false;
   /** ShadowGroup builds the floor shadows of the parts only while this is set. */
   static boolean shadowsEnabled = true;
   /**
    * The grey level of the background, kept between 0.3 and 1.0. The Up and Down keys change it in
    * steps of 0.01, and createSceneGraph uses it for the starting colour.
    */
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
   /**
    * The display mode string. setDisplayMode stores it, getDisplayMode returns it, and the
    * SelectionEditor form of applyFlags only acts while it is DA.
    */
   static String defaultCommand = "DA";
   static boolean savePending = false;
   static boolean loadPending = false;
   public static final double RAD_TO_DEG = 57.29577951308232;
   public static final int FULL_CIRCLE_DEGREES = 360;
   public static final double FLOAT_EPSILON = 1.1920929e-07;

   public AppearanceFactory() {
      // This object is static and shared, so every construction sets it again for all users.
      polygonAttributes.setCullFace(PolygonAttributes.CULL_BACK);
      // The view is built in a fixed order: canvas, scene graph, universe, lights, camera
      // behavior, compile and attach, view settings, off-screen canvas, key listener, and finally
      // clearAll, which already calls into the canvas tooltip code.
      this.setLayout(new BorderLayout());
      GraphicsConfigTemplate3D gc3Dt = new GraphicsConfigTemplate3D();
      // A configuration without scene antialiasing is still accepted.
      gc3Dt.setSceneAntialiasing(GraphicsConfigTemplate3D.PREFERRED);
      GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
      GraphicsConfiguration gc = gd.getBestConfiguration(gc3Dt);
      // The canvas goes into the static renderer before the scene graph and universe are built,
      // because loadTextureLimits and the camera behavior read it.
      HudCanvas canvas = new HudCanvas(gc);
      renderer = canvas;
      this.add("Center", canvas);
      // One sphere of radius 1000 around the origin serves three uses: influence bounds of both
      // lights, scheduling bounds of the camera behavior, and application bounds of the
      // background.
      this.boundingSphere = new BoundingSphere(new Point3d(0.0D, 0.0D, 0.0D), 1000.0D);
      // Must run before the camera behavior, whose picking is set up on this root and which is
      // added to it before compile.
      BranchGroup scene = this.createSceneGraph();
      // The viewing platform gets four transform groups. fitView writes the one at index 2, so the
      // count must stay at three or more.
      simpleUniverse = new SimpleUniverse(renderer, 4);
      // The version string from the universe properties is kept in j3dVersion, which
      // getSelectionName returns.
      j3dVersion = (String)SimpleUniverse.getProperties().get("j3d.version");
      System.out.println("j3d.version:" + j3dVersion);
      renderer.setContentScale(System180.getScaleFactor(this));
      this.loadTextureLimits();
      ViewingPlatform viewingPlatform = simpleUniverse.getViewingPlatform();
      // The lights hang on the platform geometry, so they move with the viewer and not with the
      // model. One is an ambient light of (0.7, 0.6, 0.6); the other is a white directional light
      // along (-1, -1, -1).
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
      // The behavior gets the platform's multi transform group, so it moves the viewer; its
      // picking runs on the scene root.
      cameraBehavior = new CameraMouseBehavior(this, viewingPlatform.getMultiTransformGroup(), 2);
      cameraBehavior.setSchedulingBounds(this.boundingSphere);
      cameraBehavior.setupPicking(renderer, scene);
      scene.addChild(cameraBehavior);
      // Compiled only after every child and capability is in place, because a compiled, live graph
      // accepts no new capabilities.
      scene.compile();
      simpleUniverse.addBranchGraph(scene);
      view = simpleUniverse.getViewer().getView();
      view.setSceneAntialiasingEnable(true);
      // The back and front clip distances have a ratio of 2200. With the model scaled by 0.002, a
      // module 720 wide is 1.44 scene units.
      view.setBackClipDistance(220.0D);
      view.setFrontClipDistance(0.1D);
      // The off-screen canvas uses the same graphics configuration as the on-screen one and is
      // placed at the on-screen canvas position.
      offScreenCanvas = new HudCanvas(gc, true);
      offScreenCanvas.setOffScreenLocation(renderer.getLocationOnScreen());
      Screen3D sOn = renderer.getScreen3D();
      Screen3D sOff = offScreenCanvas.getScreen3D();
      // Only the off-screen screen gets the scaled sizes; at OFFSCREEN_SCALE 1.0 they equal the
      // on-screen ones.
      Dimension dim = sOn.getSize();
      dim.width = (int)(dim.width * OFFSCREEN_SCALE);
      dim.height = (int)(dim.height * OFFSCREEN_SCALE);
      sOff.setSize(dim);
      sOff.setPhysicalScreenWidth(sOn.getPhysicalScreenWidth() * OFFSCREEN_SCALE);
      sOff.setPhysicalScreenHeight(sOn.getPhysicalScreenHeight() * OFFSCREEN_SCALE);
      // Because it joins the same view, captureImage renders the current scene from the current
      // viewpoint.
      view.addCanvas3D(offScreenCanvas);
      // Listens on the canvas. Shift is tracked in the static shiftDown, and Up and Down change
      // the background grey.
      KeyAdapter keyListener = new KeyAdapter() {
         public void keyPressed(KeyEvent e) {
            boolean control = e.isControlDown();
            boolean alt = e.isAltDown();
            boolean meta = e.isMetaDown();
            boolean isShiftDown = e.isShiftDown();
            AppearanceFactory.this.setShiftDown(isShiftDown);
            // A key press with no character, such as Shift itself, made while Shift is down
            // removes a hover preview of an EC module.
            if(e.getKeyChar() == KeyEvent.CHAR_UNDEFINED && isShiftDown && AppearanceFactory.hoveredModule instanceof EC) {
               AppearanceFactory.clearHover();
            }

            if(e.getKeyCode() == KeyEvent.VK_V && alt && meta) {
               ;
            }

            if(e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
               ;
            }

            // arrow up / down brighten or darken the background grey
            if(e.getKeyCode() == KeyEvent.VK_UP) {
               // Up acts only below 1.0, and the sum is clamped. 0.995 plus 0.01 gives 1.005,
               // which is stored as 1.0. The sum is done in double and cast back to float.
               if(AppearanceFactory.backgroundBrightness < 1.0F) {
                  AppearanceFactory.backgroundBrightness = (float)(AppearanceFactory.backgroundBrightness + 0.01D);
                  if(AppearanceFactory.backgroundBrightness > 1.0F) {
                     AppearanceFactory.backgroundBrightness = 1.0F;
                  }

                  AppearanceFactory.setBackgroundColor(new Color(AppearanceFactory.backgroundBrightness, AppearanceFactory.backgroundBrightness, AppearanceFactory.backgroundBrightness));
               }
            } else if(e.getKeyCode() == KeyEvent.VK_DOWN && AppearanceFactory.backgroundBrightness > 0.3F) {
               AppearanceFactory.backgroundBrightness = (float)(AppearanceFactory.backgroundBrightness - 0.01D);
               if(AppearanceFactory.backgroundBrightness < 0.3F) {
                  AppearanceFactory.backgroundBrightness = 0.3F;
               }

               AppearanceFactory.setBackgroundColor(new Color(AppearanceFactory.backgroundBrightness, AppearanceFactory.backgroundBrightness, AppearanceFactory.backgroundBrightness));
            }

         }

         public void keyReleased(KeyEvent e) {
            // A Shift release clears the flag and drops a EC hover, mirroring the press
            // handler.
            if(AppearanceFactory.isShiftDown() && !e.isShiftDown()) {
               AppearanceFactory.this.setShiftDown(false);
               if(AppearanceFactory.hoveredModule instanceof EC) {
                  AppearanceFactory.clearHover();
               }
            }

            // Every key release sets cursor type 0. setCursorType maps 0 to the default cursor,
            // and does nothing when the type is already 0.
            AppearanceFactory.this.setCursorType(0);
         }
      };
      renderer.addKeyListener(keyListener);
      // Classes T2, TS, AS, AT and AH all map to option XH0000. They are registered before
      // clearAll runs.
      classOptions.put("T2", "XH0000");
      classOptions.put("TS", "XH0000");
      classOptions.put("AS", "XH0000");
      classOptions.put("AT", "XH0000");
      classOptions.put("AH", "XH0000");
      // Runs last, after the renderer and the scene exist, because it calls into the selection
      // code and the canvas tooltip.
      clearAll();
   }

   /**
    * Shows or hides the canvas menu.
    */
   public static void setSliderVisible(boolean displaySlider) {
      renderer.setMenuVisible(displaySlider);
   }

   /**
    * Sets the mode first, then builds the menus for user mode 1048576 (0x100000) with the given
    * finish and metal codes.
    */
   public static void applyModeSettings(String modeK, int finish, int metal) {
      bi.setMode(modeK);
      applyModeAndFinishes(1048576, finish, metal);
   }

   /**
    * Setting keys start with K_ for user mode 1048576 and with B_ for any other value. Missing
    * entries default to MW and VA, which keyCodeFor turns into the codes passed on.
    */
   public static void applyModeFromPrefs(int userMode) {
      String key = userMode == 1048576?"K_":"B_";
      String setting = System180.settings.getProperty(key + "slider.finish.select", "MW");
      int finish = System180.keyCodeFor(setting);
      setting = System180.settings.getProperty(key + "slider.metalfinish.select", "VA");
      int metalFinish = System180.keyCodeFor(setting);
      applyModeAndFinishes(userMode, finish, metalFinish);
      // The rebuilt HUD's new INFO panel shows the design's dimensions and totals.
      refresh(true);
   }

   /**
    * Takes one of three paths. User mode 15, which setDisplayMode passes, shows only the DISPLAY
    * menu. 1048576 builds the K menus, and any other value builds the B menus. Both non-15 paths
    * first apply the finish and metal finish, then fill the menus from the settings and expand the
    * sliders.
    */
   public static void applyModeAndFinishes(int userMode, int finish, int metal) {
      String fMode;
      String func;
      if(userMode == 15) {
         renderer.setMenuItems(new String[]{"DISPLAY"});
         setCommandValue("DISPLAY", defaultCommand);
      } else {
         bi.setGlobalM(finish, null);
         bi.setGlobalMetalM(metal, null);
         fMode = null;
         if(userMode == 1048576) {
            // A stored function outside MODE_K1 to MODE_K4 falls back to MODE_K1. substring(5)
            // then drops the MODE_ prefix, so MODE_K4 becomes K4.
            fMode = System180.settings.getProperty("K_slider.function.select", "MODE_K1");
            if(!fMode.equals("MODE_K1") && !fMode.equals("MODE_K2") && !fMode.equals("MODE_K3") && !fMode.equals("MODE_K4")) {
               fMode = "MODE_K1";
            }

            func = fMode.substring(5);
            bi.setMode(func);
            if(func.equals("K4")) {
               renderer.setMenuItems(new String[]{"DISPLAY", "METALFINISH", "FUNCTION", "DIM", "OPTION", "FINISH", "INFO"});
               setSizeOptions(func);
               // The OPTION slider first gets its command list built from faceFlags, then a
               // command string that describes the current flags.
               renderer.setOptionCommands(EK.buildOptionList("OPTION", faceFlags));
               BasePanel slider = renderer.getSliderById("OPTION");
               if(slider instanceof OptionSlider) {
                  final StringBuilder sb = new StringBuilder();
                  // Each flag picks one of two fixed tokens. With faceFlags 1 the string starts
                  // KLR0000:KRR0000:KX00A0:KF0001:, because bits 0x1000, 0x2000 and 80 are clear
                  // and bit 0x1 is set. 80 is decimal (0x50), so bit 0x10 or 0x40 alone picks
                  // KX0050.
                  sb.append((faceFlags & 4096) != 0?"KLR1000:":"KLR0000:");
                  sb.append((faceFlags & 8192) != 0?"KRR2000:":"KRR0000:");
                  sb.append((faceFlags & 80) != 0?"KX0050:":"KX00A0:");
                  sb.append((faceFlags & 1) != 0?"KF0001:":"KF0002:");
                  // After that come the global TX command from index 7 onward, then X, then T, S
                  // and B for bits 0x4000, 0x8000 and 0x100, and a closing 0.
                  sb.append(bi.getGlobal("TX").substring(7));
                  sb.append("X");
                  sb.append((faceFlags & 16384) != 0?"T":"");
                  sb.append((faceFlags & 32768) != 0?"S":"");
                  sb.append((faceFlags & 256) != 0?"B":"");
                  sb.append("0");
                  ((OptionSlider)slider).handleCommand(sb.toString());
               }
            } else {
               // K1 to K3 use the OPTION_D slider in place of DIM and OPTION. Its sections come
               // from EK.buildOptionString for the function, and then a fixed start command per
               // function is applied.
               renderer.setMenuItems(new String[]{"DISPLAY", "METALFINISH", "FUNCTION", "OPTION_D", "FINISH", "INFO"});
               BasePanel optionSlider = renderer.getSliderById("OPTION_D");
               if(optionSlider instanceof OptionSlider) {
                  ((OptionSlider)optionSlider).setSections(EK.buildOptionString(optionSlider.key, func, null));
               }

               if(func.equals("K1")) {
                  ((OptionSlider)optionSlider).handleCommand("KCD1080:KC_00211");
               } else if(func.equals("K2")) {
                  ((OptionSlider)optionSlider).handleCommand("KWD1440:KWR0810:KW_2000");
               } else if(func.equals("K3")) {
                  ((OptionSlider)optionSlider).handleCommand("KHD1080:KH_01111");
               }
            }

            // The function and finish choices are passed as colon-separated lists. The sliders
            // then select the current metal finish, function and finish, with the finishes given
            // as product codes.
            renderer.menuPanel.setFunction("MODE_K1:MODE_K2:MODE_K3:MODE_K4");
            renderer.menuPanel.setFinish("MW:M3:M1:M2:MS*:L1:L2:L3*:M4:M5:M6:M7:M8:M9");
            setCommandValue("METALFINISH", System180.getProductCode(metal));
            setCommandValue("FUNCTION", fMode);
            setCommandValue("FINISH", System180.getProductCode(finish));
         } else {
            // A stored B function that is not one of the five module kinds falls back to MODE_ES.
            // Tool modes such as MODE_FU or MODE_SZ are therefore never restored from the settings
            // here.
            fMode = System180.settings.getProperty("B_slider.function.select", "MODE_ES");
            if(!fMode.equals("MODE_ES") && !fMode.equals("MODE_EL") && !fMode.equals("MODE_EE") && !fMode.equals("MODE_EC") && !fMode.equals("MODE_EA")) {
               fMode = "MODE_ES";
            }

            bi.setMode(fMode.substring(5));
            renderer.setMenuItems(new String[]{"DISPLAY", "METALFINISH", "FUNCTION", "DIM", "ACC", "FINISH", "INFO"});
            // In expert mode the list adds a star after MODE_CH and the entries MODE_DM and
            // MODE_DL.
            String s = System180.isExpertMode()?"MODE_ES:MODE_EE:MODE_EL:MODE_EC:MODE_EA*:MODE_FU:MODE_SZ:MODE_CV:MODE_CH*:MODE_DM:MODE_DL":"MODE_ES:MODE_EE:MODE_EL:MODE_EC:MODE_EA*:MODE_FU:MODE_SZ:MODE_CV:MODE_CH";
            renderer.menuPanel.setFunction(s);
            bi.selectFinish("MW:M3:M1:M2:MS*:WN:WE*:M4:M5:M6:M7:M8:M9");
            // The size lists come from currentMode, not from the function just read.
            setSizeOptions(currentMode);
            setCommandValue("METALFINISH", System180.getProductCode(metal));
            setCommandValue("FUNCTION", fMode);
            setCommandValue("FINISH", System180.getProductCode(finish));
         }

         // FUNCTION and DIM are expanded and ACC and FINISH collapsed. applyModeFlags(4096) then
         // sets the menu's maximum height to the canvas height and refreshes the menu, because
         // 4096 is bit 0x1000 alone.
         renderer.menuPanel.expandSlider("FUNCTION", true, false);
         renderer.menuPanel.expandSlider("DIM", true, false);
         renderer.menuPanel.expandSlider("ACC", false, false);
         renderer.menuPanel.expandSlider("FINISH", false, false);
         renderer.menuPanel.animateExpanded(true, false);
         applyModeFlags(4096);
      }
   }

   /**
    * Selects cmd in the menu slider named by identifier.
    */
   public static void setCommandValue(String identifier, String cmd) {
      renderer.menuPanel.applyCommand(identifier, cmd);
   }

   /**
    * In the FU, CV and CH tool modes, the stored module function (default MODE_ES) is selected
    * again and applied as a mode command.
    */
   public static void refreshSliderFunction() {
      String mode = bi.getCurrentMode();
      if(mode.equals("FU") || mode.equals("CV") || mode.equals("CH")) {
         String cmd = System180.settings.getProperty("B_slider.function.select.module", "MODE_ES");
         setCommandValue("FUNCTION", cmd);
         applyCommand(cmd);
      }

   }

   /**
    * Either argument may be null to leave that part of the FUNCTION slider as it is.
    */
   public static void applyCommandSelection(String cmd, String selection) {
      if(cmd != null) {
         renderer.menuPanel.setFunction(cmd);
      }

      if(selection != null) {
         setCommandValue("FUNCTION", selection);
      }

   }

   public class AcceleratorAction extends AbstractAction {
      /**
       * The shortcut is stored under AcceleratorKey, which is the value of Action.ACCELERATOR_KEY,
       * so menu items built from the action show it. A null shortcut sets no accelerator.
       */
      public AcceleratorAction(String name, Icon icon, KeyStroke shortcut) {
         super(name, icon);
         if(shortcut != null) {
            this.putValue("AcceleratorKey", shortcut);
         }

      }

      public void actionPerformed(ActionEvent evt) {
      }
   }

   /**
    * Built the same way as AcceleratorAction: name and icon, plus the accelerator key when a
    * shortcut is given.
    */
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

   /**
    * Built the same way as AcceleratorAction: name and icon, plus the accelerator key when a
    * shortcut is given.
    */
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

	boolean dirty2 = false;
	private int selectionMode = 0;
	static int sharedCount;
	static int sharedIndex;
	static int sharedValue;
	
	/**
	 * Reads flag bits in a fixed order. 0x1 repaints the menu and returns at once, skipping every
	 * other bit and the final refresh. 0x1000 limits the menu height to the canvas height. 0x2
	 * selects the FUNCTION list and current mode again. 0x80 clears the menu's dirty state. Other
	 * bits, such as 256 from setSelection or 8 from refreshMode, lead only to the final
	 * refreshMenu.
	 */
	public static void applyModeFlags(int flags) {
		
		if ((flags & FLAG_ALTERNATE) != 0) {
			renderer.paintMenu(0x1);
			return;
		}
		
		if ((flags & 0x1000) != 0) {
			renderer.menuPanel.setMaxHeight(renderer.getSize().height);
		}
		
		if ((flags & FLAG_MODE) != 0) {
			// The list is picked in priority order: expert mode, then user mode bit 0x100000, then
			// the plain list. Expert mode therefore shows the module list even in the 0x100000
			// user mode.
			boolean kserie = (((System180.getUserMode() & 0x100000) != 0));
			String cmd = System180.isExpertMode() ? "MODE_ES:MODE_EE:MODE_EL:MODE_EC:MODE_EA*:MODE_FU:MODE_SZ:MODE_CV:MODE_CH*:MODE_DM:MODE_DL" :
				(kserie ? "MODE_K1:MODE_K2:MODE_K3:MODE_K4" : "MODE_ES:MODE_EE:MODE_EL:MODE_EC:MODE_EA*:MODE_FU:MODE_SZ:MODE_CV:MODE_CH");
			String fmode = currentMode;
			// UF and JX are not entries of the list, so they are shown as MODE_FU. For example,
			// mode JX selects MODE_FU.
			if (fmode.equals("UF") | fmode.equals("JX") | fmode.equals("JX")) {
				fmode = "FU";
			}
			AppearanceFactory.applyCommandSelection(cmd, "MODE_" + fmode);
		}
		
		if ((flags & 0x80) != 0) {
			renderer.menuPanel.setDirty(false);
		}
		
		renderer.refreshMenu();
	}

	public static void reloadScene(boolean reload) {
		renderer.menuPanel.reloadAccessory(reload);
	}

	/**
	 * The seventh entry is built from the first six characters of lkCode. With the starting value
	 * LK000A:XG0000 it is LK000A:XGN000. refreshMode passes this table to setFaceCommands in mode
	 * FU.
	 */
	public static String[] getCommandTable() {
		String cmdLK = lkCode.substring(0, 6) + ":XGN000";
		return new String[] {
				"LS0002:LS0001:LS0004:*LSH200:LSH300:LSH400:LSH500:X2PA00",
				"JX6E01*JX6E00:JX6A01*JX6A00:JX6601*JX6600:XZR000",
				"UF0000:XU2000",
				"CM0000:XK0000",
				"TX000W:TX000E:*TL0001:TL0002:*TM0004:TM0008:*TXB270&TXB360&TXB450&TXB540&TXB630&TXB720&TXB810&TXB900&TXB990:X00000",
				"S20012:D_0012:XX0000",
				cmdLK,
				"F_0000:F20060:*FR0090:FR0120:FR0160:X00000"
		};
	}

	/**
	 * Switches scene antialiasing of the view; the constructor turns it on.
	 */
	static void setAntialiasing(boolean flag) {
		view.setSceneAntialiasingEnable(flag);
	}

	/**
	 * The argument must be a System180, because it is cast to one. Both fields are static, so each
	 * call replaces them for every instance.
	 */
	public void setViewContainer(Marker viewContainer) {
		AppearanceFactory.viewContainer = viewContainer;
		system = (System180) viewContainer;
	}

	public Marker getViewContainer() {
		return viewContainer;
	}

	/**
	 * Returns the j3d.version string that the constructor read from the universe properties.
	 */
	public static String getSelectionName() {
		return j3dVersion;
	}
	/**
	 * Reads the largest texture width and height, and whether non-power-of-two textures are
	 * available, from the canvas properties into static fields.
	 */
	private void loadTextureLimits() {
		Map map = renderer.queryProperties();
		maxTextureWidth = ((Integer)map.get("textureWidthMax")).intValue();
		maxTextureHeight = ((Integer)map.get("textureHeightMax")).intValue();
		nonPowerOfTwoTextures = ((Boolean)map.get("textureNonPowerOfTwoAvailable")).booleanValue();
	}

	/**
	 * Prints the universe and canvas properties to standard output; an exception while reading
	 * them is printed and otherwise ignored.
	 */
	private void printCapabilities(VirtualUniverse virtualUniverse, Canvas3D canvas3D) {
		try {
		Map vuMap = VirtualUniverse.getProperties();
		System.out.println("j3d.version:" + vuMap.get("j3d.version"));
		System.out.println("j3d.vendor:" + vuMap.get("j3d.vendor"));
		System.out.println("j3d.specification.version:" + vuMap.get("j3d.specification.version"));
		System.out.println("j3d.specification.vendor:" + vuMap.get("j3d.specification.vendor"));
		System.out.println("j3d.renderer:" + vuMap.get("j3d.renderer"));
		Map c3dMap = canvas3D.queryProperties();
		System.out.println("native.version:" + c3dMap.get("native.version"));
		System.out.println("shadingLanguageCg:" + c3dMap.get("shadingLanguageCg"));
		System.out.println("shadingLanguageGLSL:" + c3dMap.get("shadingLanguageGLSL"));
		System.out.println("doubleBufferAvailable:" + c3dMap.get("doubleBufferAvailable"));
		System.out.println("stereoAvailable:" + c3dMap.get("stereoAvailable"));
		System.out.println("sceneAntialiasingAvailable:" + c3dMap.get("sceneAntialiasingAvailable"));
		System.out.println("sceneAntialiasingNumPasses:" + c3dMap.get("sceneAntialiasingNumPasses"));
		System.out.println("textureColorTableSize:" + c3dMap.get("textureColorTableSize"));
		System.out.println("textureEnvCombineAvailable:" + c3dMap.get("textureEnvCombineAvailable"));
		System.out.println("textureCombineDot3Available:" + c3dMap.get("textureCombineDot3Available"));
		System.out.println("textureCombineSubtractAvailable:" + c3dMap.get("textureCombineSubtractAvailable"));
		System.out.println("texture3DAvailable:" + c3dMap.get("texture3DAvailable"));
		System.out.println("textureCubeMapAvailable:" + c3dMap.get("textureCubeMapAvailable"));
		System.out.println("textureSharpenAvailable:" + c3dMap.get("textureSharpenAvailable"));
		System.out.println("textureDetailAvailable:" + c3dMap.get("textureDetailAvailable"));
		System.out.println("textureFilter4Available:" + c3dMap.get("textureFilter4Available"));
		System.out.println("textureAnisotropicFilterDegreeMax:" + c3dMap.get("textureAnisotropicFilterDegreeMax"));
		System.out.println("textureBoundaryWidthMax:" + c3dMap.get("textureBoundaryWidthMax"));
		System.out.println("textureCoordSetsMax:" + c3dMap.get("textureCoordSetsMax"));
		System.out.println("textureUnitStateMax:" + c3dMap.get("textureUnitStateMax"));
		System.out.println("textureImageUnitsVertexMax:" + c3dMap.get("textureImageUnitsVertexMax"));
		System.out.println("textureImageUnitsCombinedMax:" + c3dMap.get("textureImageUnitsCombinedMax"));
		System.out.println("textureNonPowerOfTwoAvailable:" + c3dMap.get("textureNonPowerOfTwoAvailable"));
		System.out.println("vertexAttrsMax:" + c3dMap.get("vertexAttrsMax"));
		System.out.println("textureWidthMax:" + c3dMap.get("textureWidthMax"));
		System.out.println("textureHeightMax:" + c3dMap.get("textureHeightMax"));
		System.out.println("textureLodOffsetAvailable:" + c3dMap.get("textureLodOffsetAvailable"));
		System.out.println("textureLodRangeAvailable:" + c3dMap.get("textureLodRangeAvailable"));
		System.out.println("textureUnitStateMax:" + c3dMap.get("textureUnitStateMax"));
		System.out.println("compressedGeometry.majorVersionNumber:" + c3dMap.get("compressedGeometry.majorVersionNumber"));
		System.out.println("compressedGeometry.minorVersionNumber:" + c3dMap.get("compressedGeometry.minorVersionNumber"));
		System.out.println("compressedGeometry.minorMinorVersionNumber:" + c3dMap.get("compressedGeometry.minorMinorVersionNumber"));
	} catch (Exception exception) {
		exception.printStackTrace();
	}
	}

	/**
	 * Builds the root of the content branch: root, then transformGroup scaled by 0.002, then
	 * contentGroup, plus the background. transformGroup and contentGroup are static, so another
	 * construction replaces them.
	 */
	public BranchGroup createSceneGraph() {
		BranchGroup objRoot = new BranchGroup();
		// These capabilities must be set before the graph is compiled and live. Without them, the
		// child changes made by addComponent, removeComponent, resetScene and setMeasuresShown
		// throw CapabilityNotSetException.
		objRoot.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		objRoot.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		objRoot.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		objRoot.setCapability(BranchGroup.ALLOW_BOUNDS_READ);
		transformGroup = new TransformGroup();
		transformGroup.setCapability(TransformGroup.ALLOW_BOUNDS_READ);
		transformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		transformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		transformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		transformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		transformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		// contentGroup holds only the measure overlay; setMeasuresShown replaces its children.
		contentGroup = new BranchGroup();
		contentGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		contentGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		transformGroup.addChild(contentGroup);
		Transform3D transform3D = new Transform3D();
		// Model coordinates use the module sizes directly (720, 690 and so on). The scale 0.002
		// maps 720 to 1.44 scene units, and centerView multiplies by the same 0.002 to match.
		transform3D.setScale(0.002);
		transformGroup.setTransform(transform3D);
		objRoot.addChild(transformGroup);
		Color3f bgColor = new Color3f(backgroundBrightness, backgroundBrightness, backgroundBrightness);
		background = new Background(bgColor);
		// Color write must be allowed because setBackgroundColor changes the background while it
		// is live.
		background.setCapability(Background.ALLOW_COLOR_READ);
		background.setCapability(Background.ALLOW_COLOR_WRITE);
		background.setApplicationBounds(boundingSphere);
		objRoot.addChild(background);
		return objRoot;
	}

	
	/**
	 * shiftDown is static, so all instances share one Shift state; the key listener keeps it up to
	 * date.
	 */
	public static boolean isShiftDown() {
		return shiftDown;
	}

	protected void setShiftDown(boolean shiftDown) {
		AppearanceFactory.shiftDown = shiftDown;
	}

	/**
	 * Caches the type, so a call with the current type does nothing. cursorType starts at
	 * DEFAULT_CURSOR (10), so a first call with 10 leaves the cursor alone. 0, or any type not
	 * listed, sets the default cursor.
	 */
	public void setCursorType(int type) {
		if (cursorType != type) {
			cursorType = type;
			Cursor cursor = null;
			if (type == 1) {
				cursor = System180.orbitCursor;
			} else if (type == 2) {
				cursor = System180.moveCursor;
			} else if (type == 3) {
				cursor = System180.zoomCursor;
			} else if (type == 20) {
				cursor = System180.samplerCursor;
			} else if (type == 11) {
				cursor = System180.groupCursor;
			} else {
				cursor = Cursor.getDefaultCursor();
			}
			setCursor(cursor);
		}
	}

	/**
	 * indexOf uses equals, so this is true for any part that equals a selected one.
	 */
	public boolean isSelected(Component2 component) {
		return components.indexOf(component) != -1;
	}

	public static int getHelpState() {
		return helpState;
	}

	public static void setHelpState(int state) {
		AppearanceFactory.helpState = state;
	}

	public static ArrayList getSelected() {
		return components;
	}

	/**
	 * Returns null when index is at or past the end; a negative index reaches list.get and throws.
	 */
	public static Component2 getSelectedAt(int index) {
		if (components.size() > index) {
			return (Component2) components.get(index);
		}
		return null;
	}

	public static int getSelectedCount() {
		return components.size();
	}

	/**
	 * A part already selected or frozen is ignored. Otherwise it gets appearance code 40976, which
	 * createAppearance builds with a red diffuse colour.
	 */
	public static void addSelected(Component2 c) {
		if (!components.contains(c) && !c.frozen) {
			components.add(c);
			c.setAppearance(40976, 0, null);
		}
	}

	/**
	 * Each part gets its own appearance back before the list is cleared; clearing first would lose
	 * the parts that need resetting.
	 */
	public static void clearSelected() {
		for (int i = 0; i < components.size(); i++) {
			Component2 component = (Component2) components.get(i);
			component.resetAppearance();
		}
		components.clear();
	}

	/**
	 * The selection is cleared only when the mode actually changes.
	 */
	public void setSelectionMode(int selectionMode) {
		if (this.selectionMode != selectionMode) {
			this.selectionMode = selectionMode;
			clearSelected();
		}
	}

	public int getSelectionMode() {
		return selectionMode;
	}

	/**
	 * The scaled parent of every module node; addComponent and removeComponent attach and detach
	 * modules here.
	 */
	static TransformGroup transformGroup;
	/**
	 * Only its first six characters are used, by getCommandTable.
	 */
	private static String lkCode = "LK000A:XG0000";
	private static boolean shiftDown = false;
	static int cursorType = DEFAULT_CURSOR;
	/**
	 * Filled by loadTextureLimits from the canvas properties.
	 */
	static int maxTextureWidth; 
	static int maxTextureHeight; 
	static boolean nonPowerOfTwoTextures;

	/**
	 * Scales the 0 to 255 channels of the Color to 0 to 1; for example (128, 128, 128) gives about
	 * 0.502 each. It needs the background from createSceneGraph, which allows color writes.
	 */
	public static void setBackgroundColor(Color color) {
		background.setColor(color.getRed() / 255.0f, color.getGreen() / 255.0f, color.getBlue() / 255.0f);
	}

	/**
	 * Reads the live colour, which ALLOW_COLOR_READ permits, and returns it as a Color; the float
	 * constructor rounds each channel back to 0 to 255.
	 */
	public static Color getBackgroundColor() {
		Color3f c3f = new Color3f();
		background.getColor(c3f);
		float[] rgb = new float[3];
		c3f.get(rgb);
		return new Color(rgb[0], rgb[1], rgb[2]);
	}
   static final int KIND_NONE = 0;
   static final int KIND_THREE = 3;
   static int minY;
   public static int renderFlags = 0;
   static final int FLAG_GHOST = 17;
   static final int FACE_NONE = 6;
   /**
    * Three variants per textured finish, all made by createAppearances. ClassA and ClassB share
    * one texture but generate s or t from the z plane; Default generates s from the x plane.
    * getAppearanceByCode picks one by the first letter of the class name.
    */
   static Appearance appearanceWNClassA;
   static Appearance appearanceWNClassB;
   static Appearance appearanceWNDefault;
   static Appearance appearanceWEClassA;
   static Appearance appearanceWEClassB;
   static Appearance appearanceWEDefault;
   static Appearance appearanceF1ClassA;
   static Appearance appearanceF1ClassB;
   static Appearance appearanceF1Default;
   static Appearance appearanceMWClassA;
   static Appearance appearanceMWClassB;
   static Appearance appearanceMWDefault;
   static Appearance appearanceM1ClassA;
   static Appearance appearanceM1ClassB;
   static Appearance appearanceM1Default;
   static Appearance appearanceM2ClassA;
   static Appearance appearanceM2ClassB;
   static Appearance appearanceM2Default;
   static Appearance appearanceM3ClassA;
   static Appearance appearanceM3ClassB;
   static Appearance appearanceM3Default;
   static Appearance appearanceM4ClassA;
   static Appearance appearanceM4ClassB;
   static Appearance appearanceM4Default;
   static Appearance appearanceM5ClassA;
   static Appearance appearanceM5ClassB;
   static Appearance appearanceM5Default;
   static Appearance appearanceM6ClassA;
   static Appearance appearanceM6ClassB;
   static Appearance appearanceM6Default;
   static Appearance appearanceM7ClassA;
   static Appearance appearanceM7ClassB;
   static Appearance appearanceM7Default;
   static Appearance appearanceM8ClassA;
   static Appearance appearanceM8ClassB;
   static Appearance appearanceM8Default;
   static Appearance appearanceM9ClassA;
   static Appearance appearanceM9ClassB;
   static Appearance appearanceM9Default;
   static Appearance appearanceMAClassA;
   static Appearance appearanceMAClassB;
   static Appearance appearanceMADefault;
   static Appearance appearanceL1;
   static Appearance appearanceL2;
   static Appearance appearanceL3;
   static Appearance appearanceMode514;
   static Appearance appearanceMode2824;
   static Appearance appearanceMode3080;
   static Appearance appearanceMode2;
   static Appearance appearanceMode256;
   static Appearance appearanceF2S;
   static Appearance appearanceMode42000;
   static Appearance appearanceMode43024;
   static Appearance appearanceMode40976;
   static Appearance appearanceMode41232;
   static Appearance appearanceHighlight;
   static float fallbackWidth = 0.0F;
   /**
    * Sizes of the K unit: kCount widths of kFirst each, plus kAngleA and kAngleB. getTotalWidth
    * adds these up, and applySizeToken sets them from the W_, R_, A_ and B_ tokens.
    */
   public static float kCount;
   public static float kHeight;
   public static float kDepth;
   public static float kFirst;
   public static float kAngleA;
   public static float kAngleB;
   /**
    * Modules selected for a tool mode. setSelection fills it and gives each entry the mode code of
    * the current mode.
    */
   static ArrayList selectedModules = new ArrayList<>();
   /**
    * The module whose faces are now marked, and the face mask used for it. setActive restores this
    * module before it marks another.
    */
   static FurnitureModule activeNode = null;
   static int activeFace = 0;

   /**
    * Loads each finish texture from /models/textures and builds its appearances. It must run after
    * setViewContainer, because it writes to the status label, and before getAppearanceByCode is
    * asked for any code filled here; until then those fields are null.
    */
   public void createAppearances() {
      system.statusLabel.setText("...creating appearances");
      TextureLoader loader = null;
      ImageComponent2D image = null;
      Texture2D textureData = null;

      // Every block runs in the same order: load the image, make a base-level RGB Texture2D of the
      // image size, set the image, tag it with the file name, then create the appearances. A null
      // plane argument falls back to the default plane in createAppearance.
      loader = new TextureLoader(System180.class.getResource("/models/textures/WN.jpg"), this);
      image = loader.getImage();
      textureData = new Texture2D(Texture.BASE_LEVEL, Texture.RGB, image.getWidth(), image.getHeight());
      textureData.setImage(0, image);
      textureData.setUserData("WN.jpg");
      // 4100 has bit 0x4 set, so createAppearance takes its textured branch with a dark base
      // material.
      appearanceWNClassA = createAppearance(4100, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), null, textureData);
      appearanceWNClassB = createAppearance(4100, null, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), textureData);
      appearanceWNDefault = createAppearance(4100, new Vector4f(1.0F, 0.0F, 0.0F, 0.0F), null, textureData);

      loader = new TextureLoader(System180.class.getResource("/models/textures/WE.jpg"), this);
      image = loader.getImage();
      textureData = new Texture2D(Texture.BASE_LEVEL, Texture.RGB, image.getWidth(), image.getHeight());
      textureData.setImage(0, image);
      textureData.setUserData("WE.jpg");
      appearanceWEClassA = createAppearance(4612, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), null, textureData);
      appearanceWEClassB = createAppearance(4612, null, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), textureData);
      appearanceWEDefault = createAppearance(4612, new Vector4f(1.0F, 0.0F, 0.0F, 0.0F), null, textureData);

      loader = new TextureLoader(System180.class.getResource("/models/textures/F1.jpg"), this);
      image = loader.getImage();
      textureData = new Texture2D(Texture.BASE_LEVEL, Texture.RGB, image.getWidth(), image.getHeight());
      textureData.setImage(0, image);
      textureData.setUserData("F1.jpg");
      appearanceF1ClassA = createAppearance(8192, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), null, textureData);
      appearanceF1ClassB = createAppearance(8192, null, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), textureData);
      appearanceF1Default = createAppearance(8192, new Vector4f(1.0F, 0.0F, 0.0F, 0.0F), null, textureData);

      loader = new TextureLoader(System180.class.getResource("/models/textures/L1.jpg"), this);
      image = loader.getImage();
      textureData = new Texture2D(Texture.BASE_LEVEL, Texture.RGB, image.getWidth(), image.getHeight());
      textureData.setImage(0, image);
      // L1 to L3 get a single appearance each, and their textures carry no file name.
      appearanceL1 = createAppearance(264, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), null, textureData);

      loader = new TextureLoader(System180.class.getResource("/models/textures/L2.jpg"), this);
      image = loader.getImage();
      textureData = new Texture2D(Texture.BASE_LEVEL, Texture.RGB, image.getWidth(), image.getHeight());
      textureData.setImage(0, image);
      appearanceL2 = createAppearance(520, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), null, textureData);

      loader = new TextureLoader(System180.class.getResource("/models/textures/L3.jpg"), this);
      image = loader.getImage();
      textureData = new Texture2D(Texture.BASE_LEVEL, Texture.RGB, image.getWidth(), image.getHeight());
      textureData.setImage(0, image);
      appearanceL3 = createAppearance(776, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), null, textureData);

      loader = new TextureLoader(System180.class.getResource("/models/textures/MW.jpg"), this);
      image = loader.getImage();
      textureData = new Texture2D(Texture.BASE_LEVEL, Texture.RGB, image.getWidth(), image.getHeight());
      textureData.setImage(0, image);
      textureData.setUserData("MW.jpg");
      // 258 is in createAppearance's list of coloured finishes, so the texture is paired with the
      // diffuse colour from applyMaterialColor.
      appearanceMWClassA = createAppearance(258, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), null, textureData);
      appearanceMWClassB = createAppearance(258, null, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), textureData);
      appearanceMWDefault = createAppearance(258, new Vector4f(1.0F, 0.0F, 0.0F, 0.0F), null, textureData);

      loader = new TextureLoader(System180.class.getResource("/models/textures/M1.jpg"), this);
      image = loader.getImage();
      textureData = new Texture2D(Texture.BASE_LEVEL, Texture.RGB, image.getWidth(), image.getHeight());
      textureData.setImage(0, image);
      textureData.setUserData("M1.jpg");
      appearanceM1ClassA = createAppearance(770, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), null, textureData);
      appearanceM1ClassB = createAppearance(770, null, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), textureData);
      appearanceM1Default = createAppearance(770, new Vector4f(1.0F, 0.0F, 0.0F, 0.0F), null, textureData);

      loader = new TextureLoader(System180.class.getResource("/models/textures/M2.jpg"), this);
      image = loader.getImage();
      textureData = new Texture2D(Texture.BASE_LEVEL, Texture.RGB, image.getWidth(), image.getHeight());
      textureData.setImage(0, image);
      textureData.setUserData("M2.jpg");
      appearanceM2ClassA = createAppearance(1026, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), null, textureData);
      appearanceM2ClassB = createAppearance(1026, null, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), textureData);
      appearanceM2Default = createAppearance(1026, new Vector4f(1.0F, 0.0F, 0.0F, 0.0F), null, textureData);

      loader = new TextureLoader(System180.class.getResource("/models/textures/M3.jpg"), this);
      image = loader.getImage();
      textureData = new Texture2D(Texture.BASE_LEVEL, Texture.RGB, image.getWidth(), image.getHeight());
      textureData.setImage(0, image);
      textureData.setUserData("M3.jpg");
      appearanceM3ClassA = createAppearance(1282, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), null, textureData);
      appearanceM3ClassB = createAppearance(1282, null, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), textureData);
      appearanceM3Default = createAppearance(1282, new Vector4f(1.0F, 0.0F, 0.0F, 0.0F), null, textureData);

      loader = new TextureLoader(System180.class.getResource("/models/textures/M4.jpg"), this);
      image = loader.getImage();
      textureData = new Texture2D(Texture.BASE_LEVEL, Texture.RGB, image.getWidth(), image.getHeight());
      textureData.setImage(0, image);
      textureData.setUserData("M4.jpg");
      appearanceM4ClassA = createAppearance(5122, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), null, textureData);
      appearanceM4ClassB = createAppearance(5122, null, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), textureData);
      appearanceM4Default = createAppearance(5122, new Vector4f(1.0F, 0.0F, 0.0F, 0.0F), null, textureData);

      loader = new TextureLoader(System180.class.getResource("/models/textures/M5.jpg"), this);
      image = loader.getImage();
      textureData = new Texture2D(Texture.BASE_LEVEL, Texture.RGB, image.getWidth(), image.getHeight());
      textureData.setImage(0, image);
      textureData.setUserData("M5.jpg");
      appearanceM5ClassA = createAppearance(5378, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), null, textureData);
      appearanceM5ClassB = createAppearance(5378, null, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), textureData);
      appearanceM5Default = createAppearance(5378, new Vector4f(1.0F, 0.0F, 0.0F, 0.0F), null, textureData);

      loader = new TextureLoader(System180.class.getResource("/models/textures/M6.jpg"), this);
      image = loader.getImage();
      textureData = new Texture2D(Texture.BASE_LEVEL, Texture.RGB, image.getWidth(), image.getHeight());
      textureData.setImage(0, image);
      textureData.setUserData("M6.jpg");
      appearanceM6ClassA = createAppearance(5634, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), null, textureData);
      appearanceM6ClassB = createAppearance(5634, null, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), textureData);
      appearanceM6Default = createAppearance(5634, new Vector4f(1.0F, 0.0F, 0.0F, 0.0F), null, textureData);

      loader = new TextureLoader(System180.class.getResource("/models/textures/M7.jpg"), this);
      image = loader.getImage();
      textureData = new Texture2D(Texture.BASE_LEVEL, Texture.RGB, image.getWidth(), image.getHeight());
      textureData.setImage(0, image);
      textureData.setUserData("M7.jpg");
      appearanceM7ClassA = createAppearance(5890, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), null, textureData);
      appearanceM7ClassB = createAppearance(5890, null, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), textureData);
      appearanceM7Default = createAppearance(5890, new Vector4f(1.0F, 0.0F, 0.0F, 0.0F), null, textureData);

      loader = new TextureLoader(System180.class.getResource("/models/textures/M8.jpg"), this);
      image = loader.getImage();
      textureData = new Texture2D(Texture.BASE_LEVEL, Texture.RGB, image.getWidth(), image.getHeight());
      textureData.setImage(0, image);
      textureData.setUserData("M8.jpg");
      appearanceM8ClassA = createAppearance(6146, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), null, textureData);
      appearanceM8ClassB = createAppearance(6146, null, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), textureData);
      appearanceM8Default = createAppearance(6146, new Vector4f(1.0F, 0.0F, 0.0F, 0.0F), null, textureData);

      loader = new TextureLoader(System180.class.getResource("/models/textures/M9.jpg"), this);
      image = loader.getImage();
      textureData = new Texture2D(Texture.BASE_LEVEL, Texture.RGB, image.getWidth(), image.getHeight());
      textureData.setImage(0, image);
      textureData.setUserData("M9.jpg");
      appearanceM9ClassA = createAppearance(6402, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), null, textureData);
      appearanceM9ClassB = createAppearance(6402, null, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), textureData);
      appearanceM9Default = createAppearance(6402, new Vector4f(1.0F, 0.0F, 0.0F, 0.0F), null, textureData);

      loader = new TextureLoader(System180.class.getResource("/models/textures/MA.jpg"), this);
      image = loader.getImage();
      textureData = new Texture2D(Texture.BASE_LEVEL, Texture.RGB, image.getWidth(), image.getHeight());
      textureData.setImage(0, image);
      textureData.setUserData("MA.jpg");
      appearanceMAClassA = createAppearance(6690, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), null, textureData);
      appearanceMAClassB = createAppearance(6690, null, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), textureData);
      appearanceMADefault = createAppearance(6690, new Vector4f(1.0F, 0.0F, 0.0F, 0.0F), null, textureData);

      // F2S clamps the texture at both edges instead of repeating it. Code 301989888 gets no
      // texture coordinate generation, so the texture follows the geometry's own coordinates.
      loader = new TextureLoader(System180.class.getResource("/models/textures/F2S.jpg"), this);
      image = loader.getImage();
      textureData = new Texture2D(Texture.BASE_LEVEL, Texture.RGB, image.getWidth(), image.getHeight());
      textureData.setBoundaryModeS(Texture.CLAMP);
      textureData.setBoundaryModeT(Texture.CLAMP);
      textureData.setImage(0, image);
      textureData.setUserData("F2S.jpg");
      appearanceF2S = createAppearance(301989888, null, new Vector4f(0.0F, 0.0F, 1.0F, 0.0F), textureData);
      // foil is the same object as appearanceF2S.
      foil = appearanceF2S;
      // Untextured appearances for the plain codes. Each is a new object, separate from the ones
      // built while the class loads.
      appearanceMode514 = appearanceForMode(514);
      appearanceMode2824 = appearanceForMode(2824);
      appearanceMode3080 = appearanceForMode(3080);
      appearanceMode2 = appearanceForMode(2);
      appearanceMode256 = appearanceForMode(256);
      appearanceMode40976 = appearanceForMode(40976);
      appearanceMode42000 = appearanceForMode(42000);
      appearanceMode43024 = appearanceForMode(43024);
      appearanceMode41232 = appearanceForMode(41232);
      appearanceHighlight = appearanceForMode(41488);
   }

   public void onResized() {}


   /**
    * With user mode bit 0x100000 set, the width comes from the K sizes: kCount × kFirst + kAngleA
    * + kAngleB. The loadSizes defaults give 4 × 720 + 360 + 360 = 3600, and no elements give 0.
    * Otherwise it is the fallbackWidth that updateBounds last set.
    */
   public static float getTotalWidth() {

      boolean kserie = (System180.getUserMode() & 0x100000) != 0;
      if(kserie) {
         return elements.size() == 0?0.0F:(kCount * kFirst + kAngleA + kAngleB);
      } else {
         return fallbackWidth;
      }
   }

   /**
    * Works like getTotalWidth: kHeight in the 0x100000 user mode (0 with no elements), otherwise
    * fallbackHeight.
    */
   public static float getTotalHeight() {
      boolean kserie = (System180.getUserMode() & 0x100000) != 0;
      if(kserie) {
         return elements.size() == 0?0.0F:kHeight;
      } else {
         return fallbackHeight;
      }
   }

   public static float getTotalDepth() {
      boolean kserie = (System180.getUserMode() & 0x100000) != 0;
      if(kserie) {
         return elements.size() == 0?0.0F:kDepth;
      } else {
         return fallbackDepth;
      }
   }

   /**
    * Synchronized on the class. Clears, in this order, the tool-mode selection, the hover preview
    * and face marking, the tooltip, and the pick state.
    */
   public static synchronized void clearAll() {

      setSelection(null);
      clearHover();
      showView(null, false);
      handleSelection(null, null);
   }


   /**
    * The canvas receipt gets the three totals computed here together with the given text values.
    */
   public static void updateTotals(String weight, String total, String vat, String vatPercentage) {
      renderer.setReceiptText(getTotalWidth(), getTotalHeight(), getTotalDepth(), weight, total, vat, vatPercentage);
   }



   static void clearHover() {
      // The preview module (see the create methods of the modules) is taken out of the scene
      // again; the null edit keeps this out of the undo history.
      if(hoveredModule != null) {
         hoveredModule.remove(null);
         hoveredModule = null;
      }

      // The marked node is unmarked together with the preview.
      if(activeNode != null) {
         setActive(null, 0);
      }

   }

   /**
    * Marks faces of one module at a time, and a repeat call with the same module and faces returns
    * at once. In pictogram mode (renderMode bit 0x1, set by applyAppearance for D1) the roles
    * swap: the node being restored gets appearanceHighlight and the newly marked node gets null.
    */
   public static void setActive(FurnitureModule module, int faces) {

      if(module == activeNode && faces == activeFace) {
         return;
      }

      boolean pictogram = (getRenderMode() & 1) != 0;

      int faceMask;
      // The previous node is restored before the new one is applied, so only one node is marked at
      // a time, even when module is the same node with new faces.
      if(activeNode != null) {
         if(pictogram) {
            activeNode.applyAppearance(activeFace, 15, appearanceHighlight);
         } else {
            activeNode.applyAppearance(activeFace, 15, null);
         }

         activeNode = null;
         activeFace = 0;
      }

      if(module != null) {
         // faces in bits 0x30 are mirrored into the next byte
         faceMask = faces & 48;
         if(faceMask != 0) {
            // The whole value is shifted, not only bits 0x30. For example faces 0x13 becomes
            // 0x1313, while faces 0x03 has no bit in 0x30 and stays 0x03.
            faces |= faces << 8;
         }

         activeFace = faces;
         if(pictogram) {
            module.applyAppearance(activeFace, 15, null);
         } else {
            module.applyAppearance(activeFace, 15, appearanceHighlight);
         }

         activeNode = module;
      }

   }

   /**
    * Returns null when index is past the end of selectedModules.
    */
   public static FurnitureModule getNode(int index) {
      return selectedModules.size() > index?(FurnitureModule)selectedModules.get(index):null;
   }

   /**
    * Ignored entirely in the 0x100000 user mode. Otherwise every module selected before gets mode
    * 0 before the new list is taken. Entries that are not a FurnitureModule, nulls included, are
    * dropped.
    */
   public static void setSelection(ArrayList list) {

      if((System180.getUserMode() & 0x100000) != 0) {
         return;
      }

      Iterator it;
      FurnitureModule next;
      // The update clause runs after the body, so each module is fetched first and then set to
      // mode 0.
      for(it = selectedModules.iterator(); it.hasNext(); next.setMode(0)) {
         next = (FurnitureModule)it.next();
      }

      selectedModules.clear();
      boolean present = list != null && list.size() > 0;
      if(present) {
         it = list.iterator();
         while(it.hasNext()) {
            Object obj = it.next();
            if(obj instanceof FurnitureModule) {
               selectedModules.add(obj);
            }
         }
      }

      // present reflects the input list, so a list holding no modules still reads the current mode and may
      // apply the SZ flags with an empty selection.
      if(present) {
         String mode = bi.getCurrentMode();
         // Mode code per current mode: CV gives 512, CH 256, SZ 2, FU 16, anything else 0. As
         // above, the update clause applies it after each fetch.
         for(Iterator cycle = selectedModules.iterator(); cycle.hasNext(); next.setMode(mode.equals("CV")?512:(mode.equals("CH")?256:(mode.equals("SZ")?2:(mode.equals("FU")?16:0))))) {
            next = (FurnitureModule)cycle.next();
         }

         if(mode.equals("SZ")) {
            // 256 matches none of the bits applyModeFlags reads, so this only refreshes the menu.
            applyModeFlags(256);
         }

      }
   }

   /**
    * An empty scene gets a new default shape. Otherwise the tool selection is dropped, and modes
    * FI and FU prepare their state.
    */
   public static void refreshMode() {
      if(elements.size() == 0) {
         buildShape(0);
      } else {
         setSelection(null);

         if(currentMode.equals("FI")) {
            clearSelected();
         } else if(currentMode.equals("FU")) {
            // FU sends the face command table and the current TX setting to the menu and marks
            // dirty. applyModeFlags(8) matches no bit it reads, so it only refreshes the menu.
            renderer.setFaceCommands(null, 0, getCommandTable());
            HudCanvas.menuPanel.setSliderCommand("ACC", "TX", bi.getGlobal("TX"));
            dirty = true;
            applyModeFlags(8);
         } else if(currentMode.equals("LK")) {
         }
      }

   }

  static final int MODE_PLAIN = 1;
  static final int MAX_SIDES = 9; // -90f around Y axis
  private static int partCode = 0x102;
  private static String typeCodes = "TY0000:TY0000";
  /**
   * MODE_ESS, MODE_ELS and MODE_EES set these three flags in applyCommand, and the plain modes
   * clear them. They select part type 1 and a turned start in buildShape and attachToFace.
   */
  static boolean esFlipped = false;
  static boolean elFlipped = true;
  static boolean editEdgeMode = false;

  // Attaches a new part to the given face (1, 2, 4, 8, 16 or 32) of an existing part,
  // joining it with the neighbouring parts found around that face.
  public static void attachToFace( FurnitureModule frame, int face, FurnitureModule template, int
      commit) {

    // A null frame returns before any edit exists, so nothing is posted.
    if (frame == null) {
      return;
    }

    // The new part's width, height and depth come from the template when one is given
    // (rebuildEdges passes the old module), otherwise from the frame. Some branches replace them
    // below.
    float dimWidthL =(template!=null)? template.width : frame.width;
    float dimHeightL =(template!=null)? template.height : frame.height;
    float dimDepthL =(template!=null)? template.depth : frame.depth;

    // The new part starts with the frame's rotation; the face 4 and face 8 branches turn it for
    // some kinds of frame.
    AxisAngle4f rotation = frame.rotation;
    int uMode = System180.getUserMode();
    // A preview from an earlier hover is removed first, so the new part is never placed against
    // it.
    if(hoveredModule!=null){
      clearHover();
    }

    // partClass and partType decide the knot slot layout used by FurnitureModule.slotFor. They
    // start as the frame's, and the face 4 and 8 branches may take them from a neighbour or from
    // the mode.
    Class partClass = frame.getClass();
    int partType = frame.type;
    // Collects the edits of this attachment when commit is nonzero and stays null otherwise;
    // it is ended and posted only at the end of the method.
    CompoundEdit edit = (commit!=0)? new CompoundEdit() : null;

    // Face 2: the new part has the frame's kind and joins the frame's face 2. Only ES, EL and EE
    // frames are handled; any other frame returns with nothing built.
    if(face==2){

      // An occupied face, marked by its bit in connectedFaces, takes no new part.
      if((frame.connectedFaces&2)!=0)return;

      // arrK collects knots shared with existing parts, indexed by the new part's slots. enabled
      // starts with every face except the one against the frame: for ES, 14 = 0x2|0x4|0x8. Each
      // neighbour found clears its own bit.
      Knot2[] arrK;
      int enabled;
      if(frame instanceof ES){
        arrK = new Knot2[ES.vertexCount];
        enabled = 14;
      }
      else if(frame instanceof EL){
        arrK = new Knot2[EL.pointCount];
        enabled = 254;
      }
      else {
        if(!(frame instanceof EE))return;
        arrK = new Knot2[EE.pointCount];
        enabled = 254;
      }
      // The height is the template's if there is one, otherwise the stored default for the frame's
      // kind.
      float dimHeightV = (template!=null)?
          template.height
          : (frame instanceof ES)? esHeight
          : (frame instanceof EA)? eaHeight
          : (frame instanceof EC)? ecHeight
          : (frame instanceof EL)? elHeight
          : (frame instanceof EE)? eeHeight
          : dimHeightL;

      FurnitureModule neighbour2 = null;

      FurnitureModule neighbour4 = null;
      // neighbour4 is found in two steps: first the part on the frame's face 4, then the part on
      // that part's face 2, which stands beside the new part's place. neighbour8 is found the same
      // way on the other side.
      FurnitureModule frameNeighbour4 = findMatchingEntity(frame,4,8);
      if(frameNeighbour4!=null)neighbour4 = findMatchingEntity(frameNeighbour4,2,1);

      FurnitureModule neighbour8 = null;
      FurnitureModule frameNeighbour8 = findMatchingEntity(frame,8,4);
      if(frameNeighbour8!=null)neighbour8 = findMatchingEntity(frameNeighbour8,2,1);

      // Two side neighbours of different heights would give the new part two heights, so nothing
      // is built.
      if(neighbour4!=null && neighbour8!=null && neighbour4.height!=neighbour8.height)return;

      // A side neighbour sets the height and lends its face knots 26 and 42 as the new part's 22
      // and 38, so both parts share one joint.
      if(neighbour4!=null){
        dimHeightV = neighbour4.height;
        enabled &= ~4;

        arrK[FurnitureModule.slotFor(22,partClass,partType)] = neighbour4.getKnot(26);
        arrK[FurnitureModule.slotFor(38,partClass,partType)] = neighbour4.getKnot(42);

        // neighbour2 lies across the new part's face 2 and is reached around the corner from
        // neighbour4. It must have the frame's width and class, or the whole attachment is
        // cancelled.
        FurnitureModule obj = findMatchingEntity(neighbour4, 2, 1);
        if (obj != null) {
          neighbour2 = findMatchingEntity(obj, 8, 4);
          if (neighbour2 != null) {
            if (neighbour2.width!= frame.width) return;
            if (neighbour2.getClass() != frame.getClass()) return;

            enabled &= ~2;

            arrK[FurnitureModule.slotFor(26,partClass,partType)] = neighbour2.getKnot(25);
            arrK[FurnitureModule.slotFor(42,partClass,partType)] = neighbour2.getKnot(41);

            // EL and EE neighbours also share knots at fixed indices of their own arrays.
            if (neighbour2 instanceof EL) {
              arrK[7] = neighbour2.knots[3];
            }
            if (neighbour2 instanceof EE) {
              arrK[7] = neighbour2.knots[1];
              arrK[10] = neighbour2.knots[4];
            }
          }
        }
      }

      // This mirrors the neighbour4 case: neighbour8's knots 22 and 38 become the new part's 26
      // and 42.
      if(neighbour8!=null){
        dimHeightV = neighbour8.height;
        enabled &= ~8;

        arrK[FurnitureModule.slotFor(26,partClass,partType)] = neighbour8.getKnot(22);
        arrK[FurnitureModule.slotFor(42,partClass,partType)] = neighbour8.getKnot(38);

        // neighbour2 is searched from this side only when the neighbour4 side did not find it.
        if (neighbour2 == null) {
          FurnitureModule obj = findMatchingEntity(neighbour8, 2, 1);
          if (obj != null) {
            neighbour2 = findMatchingEntity(obj, 4, 8);
            if (neighbour2 != null) {
              if (neighbour2.width!= frame.width) return;
              if (neighbour2.getClass() != frame.getClass()) return;

              enabled &= ~2;

              arrK[FurnitureModule.slotFor(22,partClass,partType)] = neighbour2.getKnot(21);
              arrK[FurnitureModule.slotFor(38,partClass,partType)] = neighbour2.getKnot(37);

              if (neighbour2 instanceof EL) {
                arrK[7] = neighbour2.knots[3];
              }
              if (neighbour2 instanceof EE) {
                arrK[7] = neighbour2.knots[1];
                arrK[10] = neighbour2.knots[4];
              }
            }
          }
        }
      }
      // The corner of face 2, with no offset, becomes the new part's origin.
      Vector3f pos = frame.transformCorner(face, new Point3f(0, 0, 0));

      if(frame instanceof ES) {
        // The frame's own face-2 knots become the new part's face-1 knots. For ES, knots 4 to 7 go
        // to slots 0 to 3; for EL, 5 to 9 go to 0 to 4; for EE, 6 to 11 go to 0 to 5.
        arrK[0] = frame.knots[4];
        arrK[1] = frame.knots[5];
        arrK[2] = frame.knots[6];
        arrK[3] = frame.knots[7];
        // Neighbours are passed in face order 1, 2, 4, 8, with the frame on face 1. frame.flags^1
        // toggles bit 0x1 of the frame's flags for the new part. commit != 0 and edit are passed
        // on to the create call.
        ES.createSlider(frame, neighbour2, neighbour4, neighbour8, enabled, dimWidthL, dimHeightV, dimDepthL, rotation, pos, bi.getFinishMode(), (esFlipped) ? 1 : 0, commit != 0, arrK, frame.flags^1,edit);
      }
      else if(frame instanceof EL) {
        arrK[0] = frame.knots[5];
        arrK[1] = frame.knots[6];
        arrK[2] = frame.knots[7];
        arrK[3] = frame.knots[8];
        arrK[4] = frame.knots[9];
        EL.createPanel(frame, neighbour2, neighbour4, neighbour8, enabled, dimWidthL, dimHeightV, dimDepthL, rotation, pos, bi.getFinishMode(), frame.type, commit != 0, arrK,frame.flags^1,edit);
      }
      else if(frame instanceof EE){
        arrK[0] = frame.knots[6];
        arrK[1] = frame.knots[7];
        arrK[2] = frame.knots[8];
        arrK[3] = frame.knots[9];
        arrK[4] = frame.knots[10];
        arrK[5] = frame.knots[11];
        EE.create(frame, neighbour2, neighbour4, neighbour8, enabled, dimWidthL, dimHeightV, dimDepthL, rotation, pos, bi.getFinishMode(), frame.type, commit != 0, arrK,frame.flags^1,edit);
      }

    }
    else if(face==1){

      // The base y is the integer in characters 2 to 5 of the frame command; buildShape places new
      // parts at this y. A command shorter than six characters, or a non-number there, throws.
      float dimFrontZ = (float) Integer.parseInt(bi.getFrameCommand().substring(2, 6));
      // Parts can be added on face 1 only in expert mode.
      if(!System180.isExpertMode())return;

      if((frame.connectedFaces&1)!=0)return;

      Knot2[] arrK;
      int enabled;
      // Same as for face 2, but enabled leaves out bit 0x2 (13 = 0x1|0x4|0x8), because the frame
      // is on the new part's face 2.
      if(frame instanceof ES){
        arrK = new Knot2[ES.vertexCount];
        enabled = 13;
      }
      else if(frame instanceof EL){
        arrK = new Knot2[EL.pointCount];
        enabled = 253;
      }
      else {
        if(!(frame instanceof EE))return;
        arrK = new Knot2[EE.pointCount];
        enabled = 253;
      }

      float dimHeightV = (template!=null)?
          template.height
          : (frame instanceof ES)? esHeight
          : (frame instanceof EA)? eaHeight
          : (frame instanceof EC)? ecHeight
          : (frame instanceof EL)? elHeight
          : (frame instanceof EE)? eeHeight
          : dimHeightL;

      FurnitureModule neighbour1 = null;

      FurnitureModule neighbour4 = null;
      // The side neighbours are the parts on face 1 of the parts beside the frame.
      FurnitureModule frameNeighbour4 = findMatchingEntity(frame,4,8);
      if(frameNeighbour4!=null)neighbour4 = findMatchingEntity(frameNeighbour4,1,2);

      FurnitureModule neighbour8 = null;
      FurnitureModule frameNeighbour8 = findMatchingEntity(frame,8,4);
      if(frameNeighbour8!=null)neighbour8 = findMatchingEntity(frameNeighbour8,1,2);

      if(neighbour4!=null && neighbour8!=null && neighbour4.height!=neighbour8.height)return;

      if(neighbour4!=null){
        dimHeightV = neighbour4.height;
        enabled &= ~4;

        // neighbour4's knots 25 and 41 are shared as the new part's 21 and 37.
        arrK[FurnitureModule.slotFor(21,partClass,partType)] = neighbour4.getKnot(25);
        arrK[FurnitureModule.slotFor(37,partClass,partType)] = neighbour4.getKnot(41);

        // neighbour1, across the new part's face 1, is searched only when neighbour4's y is above
        // the base y.
        if(neighbour4.translation.y>dimFrontZ) {
          FurnitureModule obj = findMatchingEntity(neighbour4, 1, 2);
          if (obj != null) {
            neighbour1 = findMatchingEntity(obj, 8, 4);
            if (neighbour1 != null) {
              if (neighbour1.width!= frame.width) return;
              if (neighbour1.getClass() != frame.getClass()) return;

              enabled &= ~1;

              arrK[FurnitureModule.slotFor(25,partClass,partType)] = neighbour1.getKnot(26);
              arrK[FurnitureModule.slotFor(41,partClass,partType)] = neighbour1.getKnot(42);
              if (neighbour1 instanceof EL) {
                arrK[3] = neighbour1.knots[7];
              }
              if (neighbour1 instanceof EE) {
                arrK[1] = neighbour1.knots[7];
                arrK[4] = neighbour1.knots[10];
              }
            }
          }
        }
      }

      // This mirrors the neighbour4 case: neighbour8's knots 21 and 37 become the new part's 25
      // and 41.
      if(neighbour8!=null){
        dimHeightV = neighbour8.height;
        enabled &= ~8;

        arrK[FurnitureModule.slotFor(25,partClass,partType)] = neighbour8.getKnot(21);
        arrK[FurnitureModule.slotFor(41,partClass,partType)] = neighbour8.getKnot(37);

        if(neighbour8.translation.y>dimFrontZ) {
          FurnitureModule obj = findMatchingEntity(neighbour8, 1, 2);
          if (obj != null) {
            neighbour1 = findMatchingEntity(obj, 4, 8);
            if (neighbour1 != null) {
              if (neighbour1.width!= frame.width) return;
              if (neighbour1.getClass() != frame.getClass()) return;

              enabled &= ~1;

              arrK[FurnitureModule.slotFor(21,partClass,partType)] = neighbour1.getKnot(22);
              arrK[FurnitureModule.slotFor(37,partClass,partType)] = neighbour1.getKnot(38);

              if (neighbour1 instanceof EL) {
                arrK[3] = neighbour1.knots[7];
              }
              if (neighbour1 instanceof EE) {
                arrK[1] = neighbour1.knots[7];
                arrK[4] = neighbour1.knots[10];
              }
            }
          }
        }
      }
      // The corner is offset by the new part's height, so the floor check below tests the new
      // part. dimHeightV is final here: a side neighbour's height has replaced the default.
      Vector3f pos = frame.transformCorner(face, new Point3f(0, -dimHeightV, 0));
      // the new part has to stay above the floor level
      if(!(pos.y>dimFrontZ))return;
      if(frame instanceof ES) {
        // Passes null through to the canvas tooltip.
        showTooltip(null);
        // The frame's face-1 knots become the new part's face-2 slots. For ES, 0 to 3 go to 4 to
        // 7; for EL, 0 to 4 go to 5 to 9; for EE, 0 to 5 go to 6 to 11.
        arrK[4] = frame.knots[0];
        arrK[5] = frame.knots[1];
        arrK[6] = frame.knots[2];
        arrK[7] = frame.knots[3];
        // Here the frame is passed as the neighbour on face 2.
        ES.createSlider(neighbour1, frame, neighbour4, neighbour8, enabled, dimWidthL, dimHeightV, dimDepthL, rotation, pos, bi.getFinishMode(), (esFlipped) ? 1 : 0, commit != 0, arrK, frame.flags^1,edit);
      }
      else if(frame instanceof EL) {
        showTooltip(null);
        arrK[5] = frame.knots[0];
        arrK[6] = frame.knots[1];
        arrK[7] = frame.knots[2];
        arrK[8] = frame.knots[3];
        arrK[9] = frame.knots[4];
        EL.createPanel(neighbour1, frame, neighbour4, neighbour8, enabled, dimWidthL, dimHeightV, dimDepthL, rotation, pos, bi.getFinishMode(), frame.type, commit != 0, arrK, frame.flags^1,edit);
      }
      else if(frame instanceof EE) {
        showTooltip(null);
        arrK[6] = frame.knots[0];
        arrK[7] = frame.knots[1];
        arrK[8] = frame.knots[2];
        arrK[9] = frame.knots[3];
        arrK[10] = frame.knots[4];
        arrK[11] = frame.knots[5];
        EE.create(neighbour1, frame, neighbour4, neighbour8, enabled, dimWidthL, dimHeightV, dimDepthL, rotation, pos, bi.getFinishMode(), frame.type, commit != 0, arrK, frame.flags^1,edit);
      }
    }
    else if(face==4) {

      // Face 4: the kind of the new part comes from the template, a neighbour, or the current
      // mode, in that order of precedence.
      if((frame.connectedFaces&4)!=0) return;

      String modX;
      if (template!=null) {
        // modX is the template's class name, or the first two letters of the current mode. After
        // applyCommand has handled MODE_ESS the mode is ESS, which gives ES.
        modX = template.getClassName();
      } else {
        modX = bi.getCurrentMode();
        if (modX.length() > 2) {
          modX = modX.substring(0, 2);
        }
      }
      if (modX.equals("EC") && !(frame instanceof EC | frame instanceof EA)) return;

      // FurnitureModule.class marks the kind as not yet decided; the check after the neighbour
      // searches fills it in from modX.
      partClass = (template!=null)? template.getClass() : FurnitureModule.class;
      partType = (template!=null)? template.type : 0;

      // An eight-slot array seeded with the frame's knots 21, 37, 22 and 38 in slots 1, 2, 5 and
      // 6. enabled 7 leaves out face 8, where the frame is. An EL or EE neighbour converts the
      // array to its own layout.
      Knot2[] arrK = new Knot2[8];
      int enabled = 7;

      arrK[1] = frame.getKnot(21);
      arrK[2] = frame.getKnot(37);
      arrK[5] = frame.getKnot(22);
      arrK[6] = frame.getKnot(38);

      float dimFrontZ = (float) Integer.parseInt(bi.getFrameCommand().substring(2, 6));

      // dimDepthV becomes the new part's width. It is the template's width, else the stored width
      // of the mode's kind, with EA's width for any other mode. A neighbour's width replaces it
      // below.
      float dimDepthV = (template!=null)?
          template.width
          : modX.equals("ES")? esWidth
          : modX.equals("EC")? ecWidth
          : modX.equals("EL")? elWidth
          : modX.equals("EE")? eeWidth : eaWidth;

      FurnitureModule neighbour1 = null;
      FurnitureModule neighbour2 = null;
      FurnitureModule neighbour4 = null;

      // neighbour1 is the part on face 4 of the part on the frame's face 1, that is, across the
      // new part's face 1. Its simple class name must equal modX.
      FurnitureModule frameNeighbour1 = findMatchingEntity(frame, 1, 2);
      if (frameNeighbour1 != null) {
        neighbour1 = findMatchingEntity(frameNeighbour1, 4, 8);
        if (neighbour1 != null) {
          String cls = neighbour1.getClass().toString();
          // The neighbour's simple class name must equal the two-letter mode: toString() gives
          // "class net.raltaren.system.EL", cut after the last dot to "EL". A neighbour of
          // another kind cancels the attachment.
          if (!cls.substring(cls.lastIndexOf('.') + 1).equals(modX)) return;

          enabled &= ~1;

          // EL and EE use more knot slots. remapKnots returns the array in their layout, and fixed
          // knots are then shared into it.
          if (neighbour1 instanceof EL) {
            arrK = ((EL) neighbour1).remapKnots(arrK);
            arrK[3] = neighbour1.knots[8];
          }
          else if (neighbour1 instanceof EE) {
            arrK = ((EE) neighbour1).remapKnots(arrK);
            arrK[1] = neighbour1.knots[7];
            arrK[4] = neighbour1.knots[10];
          }

          // A neighbour decides width, class and type, so the new part matches the row it joins.
          dimDepthV = neighbour1.width;

          partClass = neighbour1.getClass();
          partType = neighbour1.type;

          arrK[FurnitureModule.slotFor(21, partClass, partType)] = neighbour1.getKnot(22);
          arrK[FurnitureModule.slotFor(37, partClass, partType)] = neighbour1.getKnot(38);

          FurnitureModule beside1 = findMatchingEntity(neighbour1, 4, 8);
          if (beside1 != null) {
            neighbour4 = findMatchingEntity(beside1, 2, 1);
            if (neighbour4 != null) {
              // A neighbour on the other side whose height differs from the frame's cancels the
              // attachment.
              if (neighbour4.height != dimHeightL) return;
              enabled &= ~4;
              arrK[FurnitureModule.slotFor(22, partClass, partType)] = neighbour4.getKnot(26);
              arrK[FurnitureModule.slotFor(38, partClass, partType)] = neighbour4.getKnot(42);
            }
          }
        }
        else if((frame.translation.y != dimFrontZ) && (!System180.isExpertMode()) && !modX.equals("EA")){
          return;
        }
      }

      // neighbour2 lies across the new part's face 2 and is reached through the part on the
      // frame's face 2. It must be of the mode's kind.
      FurnitureModule frameNeighbour2 = findMatchingEntity(frame, 2, 1);
      if (frameNeighbour2 != null) {
        neighbour2 = findMatchingEntity(frameNeighbour2, 4, 8);
        if (neighbour2 != null) {
          String cls = neighbour2.getClass().toString();
          if (!cls.substring(cls.lastIndexOf('.') + 1).equals(modX)) return;
          // When both neighbours exist they must agree in width and class.
          if (neighbour1 != null && (neighbour1.width != neighbour2.width || !neighbour1.getClass().equals(neighbour2.getClass()))) return;

          enabled &= ~2;

          if (neighbour2 instanceof EL) {
            // Remaps only once: if neighbour1 was EL the array already has EL's layout.
            if (!(neighbour1 instanceof EL)) {
              arrK = ((EL) neighbour2).remapKnots(arrK);
            }
            arrK[8] = neighbour2.knots[3];
          }
          else if (neighbour2 instanceof EE) {
            if (!(neighbour1 instanceof EE)) {
              arrK = ((EE) neighbour2).remapKnots(arrK);
            }
            arrK[7] = neighbour2.knots[1];
            arrK[10] = neighbour2.knots[4];
          }

          partClass = neighbour2.getClass();
          partType = neighbour2.type;
          dimDepthV = neighbour2.width;

          arrK[FurnitureModule.slotFor(22, partClass, partType)] = neighbour2.getKnot(21);
          arrK[FurnitureModule.slotFor(38, partClass, partType)] = neighbour2.getKnot(37);

          FurnitureModule beside2 = findMatchingEntity(neighbour2, 4, 8);
          // Looked up only when neighbour1's side found none, so neighbour1's side takes precedence.
          if (beside2 != null && neighbour4 == null) {
            neighbour4 = findMatchingEntity(beside2, 1, 2);
            if (neighbour4 != null) {
              if (neighbour4.height != dimHeightL) return;
              enabled &= ~4;
              arrK[FurnitureModule.slotFor(21, partClass, partType)] = neighbour4.getKnot(25);
              arrK[FurnitureModule.slotFor(37, partClass, partType)] = neighbour4.getKnot(41);
            }
          }
        }
      }

      // no neighbour decided the kind of part, so take it from the current mode
      if (partClass == FurnitureModule.class) {

        partType = modX.equals("ES") ?
            (esFlipped) ? 1 : 0
            : modX.equals("EL")? ((elFlipped)? 1 : 0)
            : modX.equals("EE")? ((editEdgeMode) ? 1 : 0) : 0;

        try {
          // The class is named after modX in this package, for example net.raltaren.system.ES. An
          // unknown name returns silently with nothing built.
          partClass = Class.forName("net.raltaren.system." + modX);
        }
        catch (ClassNotFoundException e) {
          return;
        }
      }

      showTooltip(null);
      if (partClass == ES.class) {
        // ES is offset by -dimDepthV along the frame's local z. An EL or EE frame of type 1 turns
        // the rotation a further quarter turn about Y.
        Vector3f pos = frame.transformCorner(face, new Point3f(0.0f,0.0f,-dimDepthV));

        rotation = (frame instanceof EL | frame instanceof EE) ? ((frame.type == 0) ?
            rotation : multiplyRotations(frame.rotation, ROTATE_QUARTER)) : rotation;
        // Next to an EA with esFlipped set, the ES is built as type 1 and takes esDepth in place
        // of the frame's depth.
        boolean ES90 = (esFlipped) && (frame instanceof EA);
        ES.createSlider(neighbour1, neighbour2, neighbour4, frame, enabled, dimDepthV, dimHeightL, (ES90) ? esDepth : dimDepthL, rotation, pos, bi.getFinishMode(), (ES90) ? 1 : 0, commit != 0, arrK,frame.flags^2, edit);
      }
      else if (partClass == EC.class){
        Vector3f pos = frame.transformCorner(face, new Point3f(0,0,-dimDepthV));
        // EC adds face bit 0x10 to enabled.
        EC.create(neighbour1, neighbour2, neighbour4, frame, 0x10 | enabled, dimDepthV, dimHeightL, dimDepthL, rotation, pos, bi.getFinishMode(), commit != 0, arrK,frame.flags^2, edit);
      }
      else if(partClass == EL.class){
        // EL and EE are built only when their check for the user mode accepts the frame's depth.
        if(EL.isValidSize(dimDepthL,uMode)) {
          Vector3f pos;
          // Type 0 is offset by the new width along both x and z and turned a quarter turn (type-0
          // frame) or half turn. Type 1 is offset by the frame's depth along x and turned a half
          // turn or -90° about Y.
          if (partType == 0){
            pos = frame.transformCorner(face, new Point3f(-dimDepthV, 0,-dimDepthV));
            rotation = (frame.type == 0)? multiplyRotations(frame.rotation, ROTATE_QUARTER) :
                multiplyRotations(frame.rotation, ROTATE_HALF);
          }else{
            pos = frame.transformCorner(face, new Point3f(dimDepthL, 0,0));
            rotation = (frame.type == 0)? multiplyRotations(frame.rotation, ROTATE_HALF) :
                multiplyRotations(frame.rotation, ROTATE_MINUS_90_Y);
          }
          // 0xf0 sets four further face bits on top of the four basic ones.
          EL.createPanel(neighbour1, neighbour2, neighbour4, frame, 0xf0 | enabled, dimDepthV, dimHeightL, dimDepthL, rotation, pos, bi.getFinishMode(), partType, commit != 0, arrK,frame.flags^2, edit);
        }
      }
      else if(partClass == EE.class){
        if(EE.isValidDepth(dimDepthL,uMode)) {
          Vector3f pos;
          if (partType == 0){
            pos = frame.transformCorner(face, new Point3f(-dimDepthV, 0,-dimDepthV));
            rotation = (frame.type == 0)? multiplyRotations(frame.rotation, ROTATE_QUARTER) :
                multiplyRotations(frame.rotation, ROTATE_HALF);
          }else{
            pos = frame.transformCorner(face, new Point3f(dimDepthL, 0,0));
            rotation = (frame.type == 0)? multiplyRotations(frame.rotation, ROTATE_HALF) :
                multiplyRotations(frame.rotation, ROTATE_MINUS_90_Y);
          }
          // A type-0 EE keeps the frame's flags; type 1 toggles bit 0x2.
          EE.create(neighbour1, neighbour2, neighbour4, frame, 0xf0 | enabled, dimDepthV, dimHeightL, dimDepthL, rotation, pos, bi.getFinishMode(), partType, commit != 0, arrK,(partType == 0)? frame.flags : frame.flags^2, edit);
        }
      }
      else if (partClass == EA.class){
        Vector3f pos = frame.transformCorner(face, new Point3f(0,0,0));

        rotation = (frame instanceof EL | frame instanceof EE) ? ((frame.type == 0) ?
            rotation : multiplyRotations(frame.rotation, ROTATE_QUARTER)) : rotation;

        // An EA is placed only next to a frame whose depth is a standard width for this face.
        if(EA.isStandardWidth(face,dimDepthL)){
          // a low part counts together with the parts stacked below it
          if(dimHeightL<720.0f){
            for(FurnitureModule tmpUp = findMatchingEntity(frame,1,2); tmpUp!=null; tmpUp = findMatchingEntity(tmpUp,1,2)){
              dimHeightL += tmpUp.height;
              pos.y -=tmpUp.height;
            }
          }

          // Example: a frame 360 high with a 360-high part on its face 1 gives 720 and lowers
          // pos.y by 360. The EA is built only if that lands exactly on the base y.
          if((dimHeightL==720.0f) && (pos.y == dimFrontZ)) {
            EA.create(neighbour1, neighbour2, neighbour4, frame, enabled, dimDepthV, dimHeightL, dimDepthL, rotation, pos, bi.getFinishMode(), commit != 0, arrK,frame.flags^2, edit);
          }
        }
      }
    }
    else if (face==8) {

      // Face 8 mirrors face 4. Knots 25, 41, 26 and 42 go to slots 0, 3, 4 and 7, enabled 11
      // leaves out face 4, and the neighbours are searched on the face-8 side.
      if((frame.connectedFaces&8)!=0)return;

      String modX;
      if (template!=null) {
        modX = template.getClassName();
      } else {
        modX = bi.getCurrentMode();
        if (modX.length() > 2) {
          modX = modX.substring(0, 2);
        }
      }
      if (modX.equals("EC") && !(frame instanceof EC | frame instanceof EA)) return;

      partClass = (template!=null)? template.getClass() : FurnitureModule.class;
      partType = (template!=null)? template.type : 0;

      Knot2[] arrK = new Knot2[8];
      int enabled = 11;
      arrK[0] = frame.getKnot(25);
      arrK[3] = frame.getKnot(41);
      arrK[4] = frame.getKnot(26);
      arrK[7] = frame.getKnot(42);

      float dimFrontZ = (float) Integer.parseInt(bi.getFrameCommand().substring(2, 6));

      float dimDepthV = (template!=null)?
          template.width
          : modX.equals("ES")? esWidth
          : modX.equals("EC")? ecWidth
          : modX.equals("EL")? elWidth
          : modX.equals("EE")? eeWidth : eaWidth;

      FurnitureModule neighbour1 = null;
      FurnitureModule neighbour2 = null;
      FurnitureModule neighbour8 = null;

      FurnitureModule frameNeighbour1 = findMatchingEntity(frame, 1, 2);
      if (frameNeighbour1 != null) {
        neighbour1 = findMatchingEntity(frameNeighbour1, 8, 4);
        if (neighbour1 != null) {
          String cls = neighbour1.getClass().toString();
          if (!cls.substring(cls.lastIndexOf('.') + 1).equals(modX)) return;

          enabled &= ~1;

          if (neighbour1 instanceof EL) {
            // Here neighbour1 converts the array only while it is still shorter than that kind's
            // layout.
            if (arrK.length < EL.pointCount) {
              arrK = ((EL) neighbour1).remapKnots(arrK);
            }
            arrK[3] = neighbour1.knots[8];
          } else if (neighbour1 instanceof EE) {
            if (arrK.length < EE.pointCount) {
              arrK = ((EE) neighbour1).remapKnots(arrK);
            }
            arrK[1] = neighbour1.knots[7];
            arrK[4] = neighbour1.knots[10];
          }

          partClass = neighbour1.getClass();
          partType = neighbour1.type;
          dimDepthV = neighbour1.width;

          arrK[FurnitureModule.slotFor(25, partClass, partType)] = neighbour1.getKnot(26);
          arrK[FurnitureModule.slotFor(41, partClass, partType)] = neighbour1.getKnot(42);

          FurnitureModule beside1 = findMatchingEntity(neighbour1, 8, 4);
          if (beside1 != null) {
            neighbour8 = findMatchingEntity(beside1, 2, 1);
            if (neighbour8 != null) {
              if (neighbour8.height != dimHeightL) return;
              enabled &= ~8;
              arrK[FurnitureModule.slotFor(26, partClass, partType)] = neighbour8.getKnot(22);
              arrK[FurnitureModule.slotFor(42, partClass, partType)] = neighbour8.getKnot(38);
            }
          }
        }else if((frame.translation.y != dimFrontZ) && (!System180.isExpertMode()) && !modX.equals("EA")){
          return;
        }
      }

      FurnitureModule frameNeighbour2 = findMatchingEntity(frame, 2, 1);
      if (frameNeighbour2 != null) {
        neighbour2 = findMatchingEntity(frameNeighbour2, 8, 4);
        if (neighbour2 != null) {
          String cls = neighbour2.getClass().toString();
          if (!cls.substring(cls.lastIndexOf('.') + 1).equals(modX)) return;
          if (neighbour1 != null && (neighbour1.width != neighbour2.width || !neighbour1.getClass().equals(neighbour2.getClass()))) return;

          enabled &= ~2;

          if (neighbour2 instanceof EL) {
            if (!(neighbour1 instanceof EL)) {
              arrK = ((EL) neighbour2).remapKnots(arrK);
            }
            arrK[8] = neighbour2.knots[3];
          } else if (neighbour2 instanceof EE) {
            if (!(neighbour1 instanceof EE)) {
              arrK = ((EE) neighbour2).remapKnots(arrK);
            }
            arrK[7] = neighbour2.knots[1];
            arrK[10] = neighbour2.knots[4];
          }

          partClass = neighbour2.getClass();
          partType = neighbour2.type;
          dimDepthV = neighbour2.width;

          arrK[FurnitureModule.slotFor(26, partClass, partType)] = neighbour2.getKnot(25);
          arrK[FurnitureModule.slotFor(42, partClass, partType)] = neighbour2.getKnot(41);

          FurnitureModule beside2 = findMatchingEntity(neighbour2, 8, 4);
          if (beside2 != null && neighbour8 == null) {
            neighbour8 = findMatchingEntity(beside2, 1, 2);
            if (neighbour8 != null) {
              if (neighbour8.height != dimHeightL) return;
              enabled &= ~8;
              arrK[FurnitureModule.slotFor(25, partClass, partType)] = neighbour8.getKnot(21);
              arrK[FurnitureModule.slotFor(41, partClass, partType)] = neighbour8.getKnot(37);
            }
          }
        }
      }

      showTooltip(null);
      // no neighbour decided the kind of part, so take it from the current mode
      if (partClass == FurnitureModule.class) {

        partType = modX.equals("ES") ?
            (esFlipped) ? 1 : 0
            : modX.equals("EL")? ((elFlipped)? 1 : 0)
            : modX.equals("EE")? ((editEdgeMode) ? 1 : 0) : 0;

        try {
          partClass = Class.forName("net.raltaren.system." + modX);
        }
        catch (ClassNotFoundException e) {
          return;
        }
      }

      // An EE frame passes its flags unchanged; any other frame toggles bit 0x2.
      int shiftedFlags = (frame instanceof EE)? frame.flags : frame.flags^2;
      if (partClass == ES.class) {
        Vector3f pos = frame.transformCorner(face, new Point3f(0,0,0));

        rotation = (frame instanceof EL | frame instanceof EE) ? ((frame.type == 0) ?
            multiplyRotations(frame.rotation, ROTATE_MINUS_90_Y) : multiplyRotations(frame.rotation, ROTATE_HALF)) : rotation;
        boolean ES90 = (esFlipped) && (frame instanceof EA);
        ES.createSlider(neighbour1, neighbour2, frame, neighbour8, enabled, (ES90) ? dimDepthL : dimDepthV, dimHeightL, (ES90) ? esDepth : dimDepthL, rotation, pos, bi.getFinishMode(), (ES90) ? 1 : 0, commit != 0, arrK, shiftedFlags, edit);
      }
      else if (partClass == EC.class){
        Vector3f pos = frame.transformCorner(face, new Point3f(0,0,0));
        EC.create(neighbour1, neighbour2, frame, neighbour8, 0x10 | enabled, dimDepthV, dimHeightL, dimDepthL, rotation, pos, bi.getFinishMode(), commit != 0, arrK, shiftedFlags, edit);
      }
      else if(partClass == EL.class){
        if(EL.isValidSize(dimDepthL,uMode)){
          Vector3f pos;
          if (partType == 0){
            pos = frame.transformCorner(face, new Point3f(0,0,0));
            rotation = (frame instanceof EL | frame instanceof EE) ? ((frame.type == 0) ?
                multiplyRotations(frame.rotation, ROTATE_MINUS_90_Y) : multiplyRotations(frame.rotation, ROTATE_HALF)) : rotation;
          }else{
            // Type 1 is offset along x by the new width plus the frame's depth, and along z by the
            // new width.
            pos = frame.transformCorner(face, new Point3f(dimDepthV + dimDepthL,0,dimDepthV));
            rotation = (frame instanceof EL | frame instanceof EE) ? ((frame.type == 0) ?
                multiplyRotations(frame.rotation, ROTATE_HALF) : multiplyRotations(frame.rotation, ROTATE_QUARTER)) : multiplyRotations(rotation, ROTATE_MINUS_90_Y);
          }
          EL.createPanel(neighbour1, neighbour2, frame, neighbour8, 0xf0 | enabled, dimDepthV, dimHeightL, dimDepthL, rotation, pos, bi.getFinishMode(), partType, commit != 0, arrK, shiftedFlags, edit);
        }
      }
      else if(partClass == EE.class){
        if(EE.isValidDepth(dimDepthL,uMode)){
          Vector3f pos;
          if (partType == 0){
            pos = frame.transformCorner(face, new Point3f(0,0,0));
            rotation = (frame instanceof EL | frame instanceof EE) ? ((frame.type == 0) ?
                multiplyRotations(frame.rotation, ROTATE_MINUS_90_Y) : multiplyRotations(frame.rotation, ROTATE_HALF)) : rotation;
          }else{
            pos = frame.transformCorner(face, new Point3f(dimDepthV + dimDepthL,0,dimDepthV));
            rotation = (frame instanceof EL | frame instanceof EE) ? ((frame.type == 0) ?
                multiplyRotations(frame.rotation, ROTATE_HALF) : multiplyRotations(frame.rotation, ROTATE_QUARTER)) : multiplyRotations(rotation, ROTATE_MINUS_90_Y);
          }
          EE.create(neighbour1, neighbour2, frame, neighbour8, 0xf0 | enabled, dimDepthV, dimHeightL, dimDepthL, rotation, pos, bi.getFinishMode(), partType, commit != 0, arrK,(partType == 0)? shiftedFlags : shiftedFlags^2, edit);
        }
      }
      else if (partClass == EA.class){
        Vector3f pos = frame.transformCorner(face, new Point3f(0,0,0));

        rotation = (frame instanceof EL | frame instanceof EE) ? ((frame.type == 0) ?
            multiplyRotations(frame.rotation, ROTATE_MINUS_90_Y) : multiplyRotations(frame.rotation, ROTATE_HALF)) : rotation;

        if(EA.isStandardWidth(face,dimDepthL)){
          // a low part counts together with the parts stacked below it
          if(dimHeightL<720.0f){
            for(FurnitureModule tmpUp = findMatchingEntity(frame,1,2); tmpUp!=null; tmpUp = findMatchingEntity(tmpUp,1,2)){
              dimHeightL += tmpUp.height;
              pos.y -=tmpUp.height;
            }
          }

          if((dimHeightL==720.0f) && (pos.y == dimFrontZ)) {
            EA.create(neighbour1, neighbour2, frame, neighbour8, enabled, dimDepthV, dimHeightL, dimDepthL, rotation, pos, bi.getFinishMode(), commit != 0, arrK, shiftedFlags, edit);
          }
        }
      }
    }
    else if((face==16) | (face==32)) {

      // Faces 16 and 32 take only an EA. modX here is the full mode, not cut to two letters, so
      // the mode must be exactly EA unless a template supplies the class name.
      if( (face==16) && ((frame.connectedFaces&0x10)!=0))return;
      if( (face==32) && ((frame.connectedFaces&0x20)!=0))return;

      Knot2[] arrK = new Knot2[ES.vertexCount];

      String modX = (template!=null)? template.getClassName(): bi.getCurrentMode();

      FacePlane plane = frame.getFacePlane(face);
      FacePlane[] planes = {frame.getFacePlane(1),plane};
      int[] faces = {2,4};

      findCoplanarEntity(planes,faces);

      if (modX.equals("EA")){

        Vector3f pos = frame.transformCorner(face, new Point3f(0,0,0));

        // A template EA is 30 deeper and 32 narrower than the template, e.g. width 1000 gives 968.
        // Without one, the depth is the frame's width and the width is eaWidth.
        dimDepthL = (template!=null)? template.depth +30f : dimWidthL;
        dimWidthL = (template!=null)? template.width -32f : eaWidth;

        if(EA.isStandardWidth(face,dimDepthL)){
          // a low part counts together with the parts stacked below it
          if(dimHeightL<720.0f){
            for(FurnitureModule tmpUp = findMatchingEntity(frame,1,2); tmpUp!=null; tmpUp = findMatchingEntity(tmpUp,1,2)){
              dimHeightL += tmpUp.height;
              pos.y -=tmpUp.height;
            }
          }

          float dimFrontZ = (float) Integer.parseInt(bi.getFrameCommand().substring(2, 6));

          if((dimHeightL==720.0f) && (pos.y == dimFrontZ)) {
            // The EA is joined to the frame as its face-2 neighbour, and face is passed as its
            // enabled value.
            EA.create(null, frame, null, null, face, dimWidthL, dimHeightL, dimDepthL, rotation, pos, bi.getFinishMode(), commit != 0, arrK, frame.flags ^ 2,edit);
          }
        }
      }
    }

    // The compound edit only exists when commit is nonzero, so this guard must match the one
    // at its creation; every edit of one attachment is then posted as a single undo step.
    if(commit!=0){
      edit.end();

      System180.undoSupport.postEdit(edit);

      refresh(true);
    }

  }
	static final int NO_FLAGS = 0;
	static final int keyThirteen = 13;
	static final int slotI = 0;
	static final int slotK = 2;
	static final int FACE_BOTTOM = 3;

	
	/**
	 * Shows an add or remove tooltip, chosen by set, for the option at index in box. The message's
	 * xxx is replaced by the option's name; a missing resource leaves the tooltip as it was.
	 */
	static void showOptionTooltip(OptionSwitchGroup box, int index, Point3d intersect,
			boolean set)
	{
		Option option = box.options[index];
		
		// OptionKD supplies its own name; OptionTA uses the TYPE.XKT label.
		if (option instanceof OptionKD)
		{
			try
			{
				String name = ((OptionKD) option).getName();
				String s = System180.fallbackMessages.getString(set ? "TOOLTIP._ADD"
						: "TOOLTIP._REM");
				showView(s.replaceFirst("xxx", name), true);
			} catch (MissingResourceException e)
			{
			}
		} else if (option instanceof OptionTA)
		{
			try
			{
				String name = System180.labels.getString("TYPE.XKT");
				String s = System180.fallbackMessages.getString(set ? "TOOLTIP._ADD"
						: "TOOLTIP._REM");
				showView(s.replaceFirst("xxx", name), true);
			} catch (MissingResourceException e)
			{				
			}
		} else if ((option == null) && (set))
		{
			// With no option and set true, the kind of box picks a fixed message. The exact class
			// test sends subclasses of OptionSwitchGroup to the instanceof tests, and LockGroup2
			// is tested before LockGroup.
			if (box.getClass() == OptionSwitchGroup.class)
			{
				try
				{
					showView(System180.fallbackMessages.getString("TOOLTIP.TX"),
							true);
				} catch (MissingResourceException e)
				{
				}
			} else if (box instanceof LockGroup2)
			{
				try
				{
					showView(System180.fallbackMessages.getString("TOOLTIP.NR"),
							true);
				} catch (MissingResourceException e)
				{
				}
			} else if (box instanceof LockGroup)
			{
				try
				{
					showView(System180.fallbackMessages.getString("TOOLTIP.LK"),
							true);
				} catch (MissingResourceException e)
				{
				}
			}
		} else
			showTooltip(null);
	}

	/**
	 * Clears the tooltip; index is not read.
	 */
	static void clearTooltip(int index)
	{
		showView(null, true);
	}
	
	/**
	 * Acts only in display mode DA. flags 0 also hides the slider panel.
	 */
	public static void applyFlags(SelectionEditor editable, int flags)
	{
		if (!getDisplayMode().equals("DA")){ return; }
		
		if (editable != null)
			editable.setSelectedIndex(flags);
		
		if (flags == 0)	showSlider(null);
	}
	
	/**
	 * Unlike the SelectionEditor form, this one acts in every display mode.
	 */
	public static void applyFlags(OptionLockable lockable, int flags)
	{
		if (lockable != null)
			lockable.setNumber(flags);

		if (flags == 0)
			showSlider(null);

	}
	
	/**
	 * The same pattern for an LS: it receives flags, and 0 also hides the slider panel.
	 */
	public static void applyFlags(LS cabinet, int flags)
	{
		if (cabinet != null)
			cabinet.applyFlags(flags);

		if (flags == 0)
			showSlider(null);

	}

	/**
	 * Sets the global LK command from the selection. The value is the common lock number, 0 when
	 * any two differ, or 10 when nothing is selected. Numbers 12, 12 and 12 give 12; 12 and 13
	 * give 0.
	 */
	public static void lockSelected()
	{
		ArrayList<OptionLockable> list = getSelection();

		int locknum = 10;
		if (list.size() > 0)
		{
			OptionLK option = list.get(0).getOptionLK();
			locknum = option.number;

			for (int i = 1; i < list.size(); i++)
			{
				option = list.get(i).getOptionLK();

				if (locknum != option.number)
				{
					locknum = 0;
					break;
				}
			}
		}

		String cmd = OptionLockable.formatNumber(locknum);
		bi.setGlobal("LK", cmd, null);		
		// 0 matches no bit, so this only refreshes the menu.
		applyModeFlags(0);
	}
	
	/**
	 * Sets the number on every lockable part in the scene, not only on selected parts.
	 */
	public static void applyFlagsToAll(int flags)
	{
		for (Object obj : collectChildren())
		{
			if (obj instanceof OptionLockable)
			{
				((OptionLockable) obj).setNumber(flags);
			}
		}
	}

	/**
	 * Each UB or BA part gets selected index 0x010000 when flags is nonzero and its option flags
	 * have bit 0x10 or 0x20, and 0 otherwise. Both casts need such parts to also be
	 * SelectionEditor and Component2.
	 */
	public static void applyFlagsToOptions(int flags)
	{		
		for (Object obj : collectChildren())
		{
			if ((obj instanceof UB) | (obj instanceof BA))
			{
				int mode = 0;
				if (flags != 0)
				{
					int optionFlags = ((SelectionEditor) obj).getOptionFlags();
					Option[] options = ((Component2) obj).getOptions();

					if (options != null)
					for (int i = 0; i < options.length; i++)
					{
						if (options[i] instanceof OptionTA)
						{
						}
					}

					if ((optionFlags & 0x30) != 0)
					{
						mode = 0x010000;
					}
				}
				((SelectionEditor) obj).setSelectedIndex(mode);
			}
		}
	}

	/**
	 * Every lockable part in the scene gets cmd, and its changes go into edit.
	 */
	public static void setLockOptions(String cmd, CompoundEdit edit)
	{
		for (Object obj : collectChildren())
		{
			if (obj instanceof OptionLockable)
			{
				((OptionLockable) obj).setOptionLK(cmd, edit);
			}
		}
	}
	
	/**
	 * Returns every OptionLockable in the scene, selected or not.
	 */
	public static ArrayList<OptionLockable> getSelectedItems()
	{
		ArrayList<OptionLockable> list = new ArrayList<OptionLockable>();

		for (Object obj : collectChildren())
		{
			if (obj instanceof OptionLockable)
			{
				list.add((OptionLockable) obj);
			}
		}
		return list;
	}

	/**
	 * The lock options of every lockable part, sorted with OptionOrderComparator(0);
	 * nextLockNumber relies on this order.
	 */
	public static ArrayList<OptionLK> getLockOptions()
	{
		ArrayList<OptionLK> oplist = new ArrayList<OptionLK>();

		for (OptionLockable lk : getSelectedItems())
		{
			OptionLK option = lk.getOptionLK();
			oplist.add(option);
		}

		Collections.sort(oplist,new OptionOrderComparator(0));

		return oplist;
	}

	/**
	 * Finds the first lock number from 10 upward that is free after the run of used numbers.
	 * Sorted 10, 10, 11, 13: 10 is followed by 11, giving 11; 11 is followed by 13, giving 12;
	 * then 13 > 12 returns 12. No options, or only numbers below 10, give 10.
	 */
	public static int nextLockNumber()
	{
		int number = 10;
		ArrayList<OptionLK> oplist = getLockOptions();
		int count = oplist.size();

		for (int i = 0; i < oplist.size(); i++)
		{
			OptionLK option1 = oplist.get(i);

			// A number repeated in the list does not move number on until its last copy, because
			// the next entry is not greater.
			if (option1.number == number)
			{
				if (i < count - 1)
				{
					OptionLK option2 = oplist.get(i + 1);

					if (option2.number > option1.number)
					{
						number++;
					}
				} else
					number++;
			} else if (option1.number > number) { return number; }
		}

		return number;
	}
	/**
	 * Follows consecutive ascending values after pos: list [3, 4, 5, 8] with pos 3 gives 5. The
	 * list must hold Integers, since indexOf boxes pos. If pos is absent the index is -1 and the
	 * walk starts at the first entry, so [4, 5] with pos 3 also gives 5.
	 */
	public static int nextContiguous(int pos, ArrayList list)
	{
		int index = list.indexOf(pos);

		for (int i = index + 1; (i < list.size()) && ((Integer) list.get(i)).intValue() == pos + 1;)
		{
			pos++;
			i++;
		}
		return pos;
	}

	/**
	 * The mirror of nextContiguous: [3, 4, 5, 8] with pos 5 gives 3. If pos is absent the walk
	 * starts at index -2, so pos comes back unchanged.
	 */
	public static int previousContiguous(int pos, ArrayList list)
	{
		int index = list.indexOf(pos);

		for (int i = index - 1; (i >= 0) && ((Integer) list.get(i)).intValue() == pos - 1;)
		{
			pos--;
			i--;
		}

		return pos;
	}

	/**
	 * Returns a new list, so callers may change it without touching modules.
	 */
	public static ArrayList<OptionLockable> getSelection()
	{
		ArrayList<OptionLockable> list = new ArrayList<OptionLockable>();

		if (modules.size() == 0)
		{
			for (Object obj : collectChildren())
			{
				if (obj instanceof OptionLockable)
				{
					list.add((OptionLockable) obj);
				}
			}
		}
		else list.addAll(modules);
		
		return list;
	}


	/**
	 * cmd must contain a colon, or substring(-1) throws. A G after the last colon, as in
	 * LK000A:XG0000 where op is :XG0000, means equal locking, and a number below 10 is replaced by
	 * nextLockNumber. Without G every selected part gets number 0. The command actually applied is
	 * returned.
	 */
	public static String applyLockCommand(String cmd, CompoundEdit edit)
	{
		String op = cmd.substring(cmd.lastIndexOf(':'));
		boolean lockequal = op.indexOf('G') != -1;
		ArrayList list = getSelection();

		if (lockequal)
		{
			int number = OptionLockable.parseNumber(cmd);

			if (number < 10)
			{
				number = nextLockNumber();
				cmd = OptionLockable.formatNumber(number);
			}
		}
		else cmd = OptionLockable.formatNumber(0);

		for (Object obj : list)
		{
			((OptionLockable) obj).setOptionLK(cmd, edit);
		}

		return cmd;
	}

	/**
	 * An A after the last colon picks LS.getOptionCodes(1), anything else getOptionCodes(0). As in
	 * applyLockCommand, cmd needs a colon.
	 */
	public static String applyLabelCommand(String cmd, CompoundEdit edit)
	{
		String op = cmd.substring(cmd.lastIndexOf(':'));
		boolean labeling = op.indexOf('A') != -1;
		if (labeling)
		{
			cmd = LS.getOptionCodes(1);
		}
		else cmd = LS.getOptionCodes(0);

		return cmd;
	}

	/**
	 * Hands cmd to the canvas.
	 */
	public static void sendCommand(String cmd)
	{
		renderer.applyCommand(cmd);
	}

	/**
	 * Null hides the panel and removes every slider. The type tests run in the order TX, LS,
	 * OptionLockable, so a part that is several of these gets the first match; other parts leave
	 * the sliders as they are.
	 */
	public static void showSlider(Component2 parent)
	{
		if (parent == null)
		{
			renderer.setPanelVisible(false);
			renderer.setSliders(null);
		}
		else if (parent instanceof TX)
		{
			OptionSlider slider = new OptionSlider(new Point(0, 0));
			slider.key = "OPTION_TX";
			slider.loadFromTarget(parent);
			renderer.setSliders(new BasePanel[]{slider});
		}
		else if (parent instanceof LS)
		{
			OptionSlider slider = new OptionSlider(new Point(0, 0));
			slider.key = "OPTION_NR";
			slider.loadFromTarget(parent);
			renderer.setSliders(new BasePanel[]{slider});
		}
		else if (parent instanceof OptionLockable)
		{
			OptionSlider slider = new OptionSlider(new Point(0, 0));
			slider.key = "OPTION_LK";
			slider.loadFromTarget(parent);
			renderer.setSliders(new BasePanel[]{slider});
		}
	}
	
	/**
	 * The command key is first turned into its global command. The part's change is posted as one
	 * undo step, and refresh(false) updates totals without recomputing bounds.
	 */
	public static void selectItem(SelectionEditor editable, int index, String cmd)
	{
		showSlider(null);

		CompoundEdit edit = new CompoundEdit();
		cmd = bi.getGlobal(cmd);
		editable.selectCM(index, cmd, edit);
		edit.end();
		System180.undoSupport.postEdit(edit);

		showView(null, false);
		refresh(false);
	}
	
	/**
	 * A lockable part gets its lock slider; the tooltip is hidden in every case.
	 */
	public static void onItemChanged(Component2 part, int index, boolean active)
	{
		if (part instanceof OptionLockable)
			showSlider(part);
		showView(null, false);
	}

	
	/**
	 * The LS part is refreshed from the global LS command with argument 2 and no undo edit.
	 */
	public static void onLockSelected(LS cabinet, int index)
	{
		showSlider(null);
		
		String cmd = bi.getGlobal("LS");
		cabinet.refreshOptions(cmd, 2, null);

		showView(null, false);		
	}

	/**
	 * The list is passed to setSelection even when element is null. Only a non-null element updates the stored
	 * sizes and menus.
	 */
	public static void setCurrentSize(FurnitureModule element)
	{
		ArrayList<FurnitureModule> list = new ArrayList<FurnitureModule>(1);

		list.add(element);
		setSelection(list);

		if (element != null)
		{
			// The simple class name is cut from toString, so class net.raltaren.system.EL gives
			// EL. ES, EL and EE match by prefix and EA only exactly. EC sizes are not stored here,
			// but the EC size lists are still shown.
			String className = element.getClass().toString();
			className = className.substring(className.lastIndexOf(".") + 1);

			if (className.startsWith("ES"))
			{
				esWidth = element.width;
				esHeight = element.height;
				esDepth = element.depth;	
			}
			else if (className.equals("EA"))
			{
				eaWidth = element.width;
				eaHeight = element.height;
				eaDepth = element.depth;
			}
			else if (className.startsWith("EL"))
			{
				elWidth = element.width;
				elHeight = element.height;
				elDepth = element.depth;			
			}
			else if (className.startsWith("EE"))
			{
				eeWidth = element.width;
				eeHeight = element.height;
				eeDepth = element.depth;			
			}
			
			// Rebuilds the size lists for the element's class name.
			setSizeOptions(className);
		}
		
		// ACC is collapsed and DIM expanded.
		renderer.menuPanel.expandSlider("ACC",false, true);
		renderer.menuPanel.expandSlider("DIM",true, true);
	}

	
	private static int defaultOptions = 258;
	private static float depthSizeD = 690;
	
	
	/**
	 * Sends the width, height and depth choices for a kind to the DIM slider as colon-separated
	 * lists, and shows the stored sizes. User mode bit 0x100 swaps in finer 30 or 10 steps. For ES
	 * only, bit 0x1000, checked when 0x100 is clear, lists every whole width from 90 to 1200 and
	 * every depth from 180 to 990.
	 */
	public static void setSizeOptions(String cmd)
	{
		int userMode = System180.getUserMode();
		
		if (cmd.startsWith("ES"))
		{
			String sW = "360:450:540:630:720:810:900";
			String sH = "180:270:360:450:540:720";
			String sD = "210:340:430:600:690:780:870";
			
			if ((userMode & 0x100) != 0)
			{
				sW = "90:120:150:180:210:240:270:300:330:360:390:420:450:480:510:540:570:600:630:660:690:720:750:780:810:840:870:900:930:960:990:1020:1050:1080:1110:1140:1170:1200";
				sH = "90:120:150:180:210:240:270:300:330:360:390:420:450:480:510:540:570:600:630:660:690:720:750:780:810:840:870:900:930:960:990:1020:1050:1080:1110:1140:1170:1200";
				sD = "180:190:200:210:220:230:240:250:260:270:280:290:300:310:320:330:340:350:360:370:380:390:400:410:420:430:440:450:460:470:480:490:500:510:520:530:540:550:560:570:580:590:600:610:620:630:640:650:660:670:680:690:700:710:720:730:740:750:760:770:780:790:800:810:820:830:840:850:860:870:880:890:900";
			}
			else if ((userMode & 0x1000) != 0)
			{
				StringBuilder builder = new StringBuilder();
				
				// Each number is followed by a colon, so the list ends in one: 90:91: … :1200:.
				for (int i = 90; i <= 1200; i++)
				{
					builder.append(i);
					builder.append(':');
				}
				
				sW = builder.toString();
				sH = "90:120:150:180:210:240:270:300:330:360:390:420:450:480:510:540:570:600:630:660:690:720:750:780:810:840:870:900:930:960:990:1020:1050:1080:1110:1140:1170:1200";
				
				builder.delete(0, builder.length());
				
				for (int i = 180; i <= 990; i++)
				{
					builder.append(i);
					builder.append(':');
				}
				
				sD = builder.toString();				
			}
			
			renderer.setMenuEntries(new String[] {sW,sH,sD},new String[] {"W_","H_","D_"},
					new String[] {"WIDTH","HEIGHT","DEPTH"});
			renderer.setBoxSize(esWidth,esHeight,esDepth);
		}
		else if (cmd.startsWith("EE"))
		{			
			// These width entries carry a prefix between stars. applySizeToken reads only what
			// follows the last star, so W_*M*413.1 sets 413.1.
			String sW = "*M*413.1:*L*667.7";
			String sH = "180:270:360:450:540:720";
			String sD = "210:340:430:600:690";
			
			if ((System180.getUserMode() & 0x100) != 0)
			{
				sH = "90:120:150:180:210:240:270:300:330:360:390:420:450:480:510:540:570:600:630:660:690:720:750:780:810:840:870:900:930:960:990:1020:1050:1080:1110:1140:1170:1200";
				sD = "180:190:200:210:220:230:240:250:260:270:280:290:300:310:320:330:340:350:360:370:380:390:400:410:420:430:440:450:460:470:480:490:500:510:520:530:540:550:560:570:580:590:600:610:620:630:640:650:660:670:680:690:700:710:720:730:740:750:760:770:780:790:800:810:820:830:840:850:860:870:880:890:900";
			}
			
			renderer.setMenuEntries(new String[] {sW,sH,sD},new String[] {"W_","H_","D_"},
					new String[] {"WIDTH","HEIGHT","DEPTH"});
			renderer.setBoxSize(eeWidth,eeHeight,eeDepth);
		}
		else if (cmd.startsWith("EL"))
		{			
			String sW = "*S*30:*M*290:*L*470";
			String sH = "180:270:360:450:540:720";
			String sD = "210:340:430:600:690";
			
			if ((System180.getUserMode() & 0x100) != 0)
			{
				sH = "90:120:150:180:210:240:270:300:330:360:390:420:450:480:510:540:570:600:630:660:690:720:750:780:810:840:870:900:930:960:990:1020:1050:1080:1110:1140:1170:1200";
				sD = "180:190:200:210:220:230:240:250:260:270:280:290:300:310:320:330:340:350:360:370:380:390:400:410:420:430:440:450:460:470:480:490:500:510:520:530:540:550:560:570:580:590:600:610:620:630:640:650:660:670:680:690:700:710:720:730:740:750:760:770:780:790:800:810:820:830:840:850:860:870:880:890:900";
			}
			
			renderer.setMenuEntries(new String[] {sW,sH,sD},new String[] {"W_","H_","D_"},
					new String[] {"WIDTH","HEIGHT","DEPTH"});
			renderer.setBoxSize(elWidth,elHeight,elDepth);
		}
		else if (cmd.equals("EA"))
		{
			String sW = "360:450:540:630:720:810:900:990:1080:1170:1260:1350:1440:1530:1620:1710:1800";
			String sH = "720";
			String sD = "600:690:780:870";
			
			if ((System180.getUserMode() & 0x100) != 0)
			{
				sW = "90:120:150:180:210:240:270:300:330:360:390:420:450:480:510:540:570:600:630:660:690:720:750:780:810:840:870:900:930:960:990:1020:1050:1080:1110:1140:1170:1200:1230:1260:1290:1320:1350:1380:1410:1440:1470:1500:1530:1560:1590:1620:1650:1680:1710:1740:1770:1800";
				sH = "90:120:150:180:210:240:270:300:330:360:390:420:450:480:510:540:570:600:630:660:690:720:750:780:810:840:870:900:930:960:990:1020:1050:1080:1110:1140:1170:1200";
				sD = "180:190:200:210:220:230:240:250:260:270:280:290:300:310:320:330:340:350:360:370:380:390:400:410:420:430:440:450:460:470:480:490:500:510:520:530:540:550:560:570:580:590:600:610:620:630:640:650:660:670:680:690:700:710:720:730:740:750:760:770:780:790:800:810:820:830:840:850:860:870:880:890:900";
			}
			
			renderer.setMenuEntries(new String[] {sW,sH,sD},new String[] {"W_","H_","D_"},
					new String[] {"WIDTH","HEIGHT","DEPTH"});
			renderer.setBoxSize(eaWidth,eaHeight,eaDepth);
		}
		else if (cmd.equals("EC"))
		{
			// EC offers one fixed width and one fixed height.
			renderer.setMenuEntries(
					new String[] { "409", "720", "600:690:780:870" },
					new String[] { "W_", "H_", "D_"},
					new String[] { "WIDTH", "HEIGHT", "DEPTH"});
			renderer.setBoxSize(ecWidth,ecHeight,ecDepth);
		}
		else if (cmd.startsWith("K") && currentMode.equals("K4"))
		{
			boolean h730 = (System180.getUserMode() & 0x200000) != 0;
			String sH = h730 ? "750:1070:730" : "750:1070";
			String sD = "810:900:990:1080:1170:1260:1350:1440:1530:1620";
			String sR = "630:720:810:900:1080";
			String sW = "2:3:4:5:6:7:8:9:10:11:12";
			String sA = "90:360:810";
			String sB = sA;
			
			renderer.setMenuEntries(new String[]{sW,sH,sD,sR,sA,sB},
					new String[] {"W_","H_","D_","R_","A_","B_"},
					new String[] {"Anzahl Rasterbreiten", "HEIGHT","DEPTH","Rasterbreite",
					"Anbaubreite Links", "Anbaubreite Rechts"});
			renderer.setBoxLayout(kCount,kHeight,kDepth,kFirst,kAngleA,kAngleB);
		}
	}

	public static final double epsilon2 = 1.1920929E-07;

	static final int MODE_TWO = 2;
	
	private static int codeCi = 0x0102;
	
	// default component dimensions per mode
	private static float eaWidth = 2160/2;

	public static XKT[] kSelection = null;
	
	private static String codeDd = "CM0000:XK0000";
	private static String codeDh = "JX6E01:X00000";

	// action with an optional keyboard shortcut
	public class AcceleratedAction extends AbstractAction {
		public AcceleratedAction(String name, Icon icon, KeyStroke shortcut) {
			super(name, icon);
			if (shortcut != null) {
				putValue("AcceleratorKey", shortcut);
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {}
	}
	
	// parse one size token (W_, H_, D_, R_, A_, B_) into the sizes of the current mode
	private static void applySizeToken( String token ) {
		if (token.length() < 2) { return; }
		
		String command = token.substring(0, 2);
		
		if (command.equals("W_")) {
			int starIndex = token.lastIndexOf('*');
			float width = Float.valueOf(token.substring(starIndex == -1 ? 2 : starIndex+1)).floatValue();
			if (currentMode.startsWith("ES")) {
				esWidth = width ;
			} else if (currentMode.equals("EA")){
				eaWidth = width;
			} else if (currentMode.equals("EC")){
				ecWidth = width;
			} else if (currentMode.startsWith("EE")){
				eeWidth = width;
			} else if (currentMode.startsWith("EL")){
				elWidth = width;
			} else if (currentMode.startsWith("K")){
				kCount = width;
			} else if (currentMode.equals("SZ")){
				// In SZ the kind of the first selected module decides which stored size changes.
				// With nothing selected, getNode returns null and nothing is stored.
				FurnitureModule module = getNode(0);
				if (module instanceof ES) { esWidth = width; }
				else if (module instanceof EA) { eaWidth = width; }
				else if (module instanceof EC) { ecWidth = width; }
				else if (module instanceof EE) { eeWidth = width; }
				else if (module instanceof EL) { elWidth = width; }
			}
		} else if (command.equals("H_")) {
			int height = Integer.parseInt(token.substring(2));
			if (currentMode.startsWith("ES")) {
				esHeight = height;
			} else if (currentMode.equals("EA")){
				eaHeight = height;
			} else if (currentMode.equals("EC")){
				ecHeight = height;
			} else if (currentMode.startsWith("EE")){
				eeHeight = height;
			} else if (currentMode.startsWith("EL")){
				elHeight = height;
			} else if (currentMode.startsWith("K")){
				kHeight = height;
			} else if (currentMode.equals("SZ")){
				FurnitureModule module = getNode(0);
				if (module instanceof ES) { esHeight = height; }
				else if (module instanceof EA) { eaHeight = height; }
				else if (module instanceof EC) { ecHeight = height; }
				else if (module instanceof EE) { eeHeight = height; }
				else if (module instanceof EL) { elHeight = height; }
			}
		} else if (command.equals("D_")) {
			int depth = Integer.parseInt(token.substring(2));
			if (currentMode.startsWith("ES")) {
				esDepth = depth;
			} else if (currentMode.equals("EA")){
				eaDepth = depth;
			} else if (currentMode.equals("EC")){
				ecDepth = depth;
			} else if (currentMode.startsWith("EE")){
				eeDepth = depth;
			} else if (currentMode.startsWith("EL")){
				elDepth = depth;
			} else if (currentMode.startsWith("K")){
				kDepth = depth;
			} else if (currentMode.equals("SZ")){
				FurnitureModule module = getNode(0);
				if (module instanceof ES) { esDepth = depth; }
				else if (module instanceof EA) { eaDepth = depth; }
				else if (module instanceof EC) { ecDepth = depth; }
				else if (module instanceof EE) { eeDepth = depth; }
				else if (module instanceof EL) { elDepth = depth; }
			}
		} else if (command.equals("R_")) {
			// R_ sets kFirst from the value after the last star, if any. A_ and B_ set the two
			// values that getTotalWidth adds at the ends.
			int at = token.lastIndexOf('*');
			kFirst = Integer.parseInt(token.substring(at == -1 ? 2 : at+1));
		} else if (command.equals("A_")) {
			int angle = Integer.parseInt(token.substring(2));
			kAngleA = angle;
		} else if (command.equals("B_")) {
			int angle = Integer.parseInt(token.substring(2));
			kAngleB = angle;
		} 
	}
	
	// store the sizes of the current mode in the settings
	public static void saveSizes() {
		if (currentMode.startsWith("ES")) {
			System180.settings.setProperty("esW", Float.valueOf(esWidth).toString());
			System180.settings.setProperty("esH", Float.valueOf(esHeight).toString());
			System180.settings.setProperty("esD", Float.valueOf(esDepth).toString());
		} else if (currentMode.startsWith("EE")){
			System180.settings.setProperty("eeW", Float.valueOf(eeWidth).toString());
			System180.settings.setProperty("eeH", Float.valueOf(eeHeight).toString());
			System180.settings.setProperty("eeD", Float.valueOf(eeDepth).toString());
		} else if (currentMode.startsWith("EL")){
			System180.settings.setProperty("elW", Float.valueOf(elWidth).toString());
			System180.settings.setProperty("elH", Float.valueOf(elHeight).toString());
			System180.settings.setProperty("elD", Float.valueOf(elDepth).toString());
		} else if (currentMode.equals("EA")){
			System180.settings.setProperty("eaW", Float.valueOf(eaWidth).toString());
			System180.settings.setProperty("eaH", Float.valueOf(eaHeight).toString());
			System180.settings.setProperty("eaD", Float.valueOf(eaDepth).toString());
		} else if (currentMode.equals("EC")){
			System180.settings.setProperty("ecW", Float.valueOf(ecWidth).toString());
			System180.settings.setProperty("ecH", Float.valueOf(ecHeight).toString());
			System180.settings.setProperty("ecD", Float.valueOf(ecDepth).toString());
		} else if (currentMode.startsWith("K")){
			System180.settings.setProperty("ekW", Float.valueOf(kCount).toString());
			System180.settings.setProperty("ekH", Float.valueOf(kHeight).toString());
			System180.settings.setProperty("ekD", Float.valueOf(kDepth).toString());
			System180.settings.setProperty("ekR", Float.valueOf(kFirst).toString());
			System180.settings.setProperty("ekA", Float.valueOf(kAngleA).toString());
			System180.settings.setProperty("ekB", Float.valueOf(kAngleB).toString());
		}
	}

	/**
	 * Reads the sizes of every kind and faceFlags, each with a default when missing. The default
	 * 413.1f parses because Float.parseFloat accepts a trailing f.
	 */
	public static void loadSizes() {
		esWidth = Float.parseFloat(System180.settings.getProperty("esW", "720"));
		esHeight = Float.parseFloat(System180.settings.getProperty("esH", "720"));
		esDepth = Float.parseFloat(System180.settings.getProperty("esD", "690"));	
		elWidth = Float.parseFloat(System180.settings.getProperty("elW", "290"));
		elHeight = Float.parseFloat(System180.settings.getProperty("elH", "720"));
		elDepth = Float.parseFloat(System180.settings.getProperty("elD", "430"));	
		eeWidth = Float.parseFloat(System180.settings.getProperty("eeW", "413.1f"));
		eeHeight = Float.parseFloat(System180.settings.getProperty("eeH", "720"));
		eeDepth = Float.parseFloat(System180.settings.getProperty("eeD", "430"));	
		eaWidth = Float.parseFloat(System180.settings.getProperty("eaW", "1080"));
		eaHeight = Float.parseFloat(System180.settings.getProperty("eaH", "720"));
		eaDepth = Float.parseFloat(System180.settings.getProperty("eaD", "690"));			
		ecWidth = Float.parseFloat(System180.settings.getProperty("ecW", "409"));
		ecHeight = Float.parseFloat(System180.settings.getProperty("ecH", "720"));
		ecDepth = Float.parseFloat(System180.settings.getProperty("ecD", "690"));			
		kCount = Float.parseFloat(System180.settings.getProperty("ekW", "4"));
		kHeight = Float.parseFloat(System180.settings.getProperty("ekH", "750"));
		kDepth = Float.parseFloat(System180.settings.getProperty("ekD", "1440"));			
		kFirst = Float.parseFloat(System180.settings.getProperty("ekR", "720"));
		kAngleA = Float.parseFloat(System180.settings.getProperty("ekA", "360"));
		kAngleB = Float.parseFloat(System180.settings.getProperty("ekB", "360"));	
		faceFlags = Integer.parseInt(System180.settings.getProperty("ekF", "1"));	
	}

	// apply colon separated size tokens and rebuild a K unit
	public static void applyCommands(String command, int flags) {
				
		// leave mode FI first
		if (bi.getCurrentMode().equals("FI")) {
			bi.setMode(previousMode);
		}
		
		String[] split = command.split(":");
		for (int i = 0; i < split.length; i++) {
			applySizeToken(split[i]);
		}
		
		saveSizes();
		faceFlags = flags;
		System180.settings.setProperty("ekF", Integer.valueOf(faceFlags).toString());
		
		if (currentMode.startsWith("K")) {
			if (!EK.validateSize(kAngleA, kAngleB, kFirst, (int)kCount, kDepth, bi.getFinishMode(), faceFlags)) {
				return;
			}

			// suspend rendering while the unit is rebuilt
			renderer.stopRenderer();
			// resetScene(false) empties the registry without refreshing totals; refresh(true)
			// follows at the end of the method.
			resetScene(false);
			
			// The unit is rebuilt at the origin with no rotation, and kSelection is passed as it
			// stands.
			EK.buildWithEdit(kFirst, (int)kCount, kAngleA, kAngleB, 
				kHeight, kDepth, new AxisAngle4f(), new Vector3f(), bi.getFinishMode(), true, faceFlags, kSelection);

			if (lastCommand == null) {
				System180.defaultViewAction.actionPerformed(null);
			}
				
			// resume rendering
			renderer.startRenderer();
		}
		refresh(true);
		return;
	}
	
	// apply one size token, then rebuild a K unit or resize the selected element
	public static void applyFaceCommand(int receive, String command) {
		
		// leave mode FI first
		if (bi.getCurrentMode().equals("FI")) {
			bi.setMode(previousMode);
		}
		applySizeToken(command);
		
		saveSizes();
		
		if (currentMode.startsWith("K")) {
			
			// "__" is two characters long but matches no prefix in applySizeToken, so in K mode it
			// only saves the sizes and skips the rebuild.
			if (!command.equals("__")) {
				if (!EK.validateSize(kAngleA, kAngleB, kFirst, (int)kCount, kDepth, bi.getFinishMode(), faceFlags)) {
					return;
				}

				// suspend rendering while the unit is rebuilt
				renderer.stopRenderer();
				resetScene(false);
				
				EK.buildWithEdit(kFirst, (int)kCount, kAngleA, 
					kAngleB, kHeight, kDepth, new AxisAngle4f(), new Vector3f(), 
					bi.getFinishMode(), true, faceFlags, kSelection);

				if (lastCommand == null) {
					System180.defaultViewAction.actionPerformed(null);
				}
					
				// resume rendering
				renderer.startRenderer();
				refresh(true);
			}
		
		// resize the selected element
		} else if (currentMode.equals("SZ")) {
			// In SZ the first selected module is resized by the difference between the stored size
			// of its kind and its current size: esWidth 810 on an ES 720 wide gives deltaWidth 90.
			FurnitureModule module = getNode(0);
			if (module != null) {
				float deltaWidth = 0, deltaHeight = 0, deltaDepth = 0;
				
				if (module instanceof ES) {
					deltaWidth = esWidth - module.width;
					deltaHeight = esHeight - module.height;
					deltaDepth = esDepth - module.depth;
				} else if (module instanceof EA) {
					deltaWidth = eaWidth - module.width;
					deltaHeight = eaHeight - module.height;
					deltaDepth = eaDepth - module.depth;
				} else if (module instanceof EC) {
					deltaWidth = ecWidth - module.width;
					deltaHeight = ecHeight - module.height;
					deltaDepth = ecDepth - module.depth;
				} else if (module instanceof EL) {
					deltaWidth = elWidth - module.width;
					deltaHeight = elHeight - module.height;
					deltaDepth = elDepth - module.depth;
				} else if (module instanceof EE) {
					deltaWidth = eeWidth - module.width;
					deltaHeight = eeHeight - module.height;
					deltaDepth = eeDepth - module.depth;
				}
				
				// reject width changes of EE and EL elements
				if (deltaWidth != 0) { if (module instanceof EE | module instanceof EL) return; }

				if (deltaWidth != 0 || deltaHeight != 0 || deltaDepth != 0) {
					CompoundEdit compound = new CompoundEdit();
					// Face mask 63 has both bits 0x10 and 0x20, so resizeElement also adjusts the
					// parts on those faces when the width changes. bi.applyBaseY receives the same
					// edit before it is ended.
					resizeElement(module, 63, deltaWidth, deltaHeight, deltaDepth, compound);
					bi.applyBaseY(compound);
					compound.end();
					System180.undoSupport.postEdit(compound);
					refresh(true);
				}
			}
		}
	}
	
	// collect the row of equally sized ES elements through the given element, or null
	static ArrayList collectRow(FurnitureModule module, int face) {
		ArrayList grid = new ArrayList<Object>();
		
		if ((face & 3) != 0) {
			
			// only ES elements are collected
			if (!(module instanceof ES)) return null;

			grid.add(module);				
			float width = module.width;
			// Only widths 720, 810 and 900 are collected; any other width falls through to null.
			if ( width == 720 | width == 810 | width == 900) {
				
				FurnitureModule element = findMatchingEntity(module, 2, 1);
				while (element != null) { 
					if (element.width != width) return null;
					grid.add(element);
					element = findMatchingEntity(element, 2, 1); 
				}
				element = findMatchingEntity(module, 1, 2);
				while (element != null) { 
					if (element.width != width) return null;
					grid.add(0, element);
					element = findMatchingEntity(element, 1, 2); 
				}
				return grid;
			}
		} else if ((face & 0xc) != 0)
		{
			// only ES elements are collected
			if (!(module instanceof ES)) return null;

			grid.add(module);				
			float height = module.height;
			if ( height == 360 | height == 450 | height == 540 | height == 720) {
				
				// a chain stops at an EA element
				FurnitureModule element = findMatchingEntity(module, 8, 4);
				// The chain stops at an EA without failing; any other non-ES module, or a
				// different height, returns null.
				while (element != null && !(element instanceof EA)) { 
					if (element.height != height || !(element instanceof ES)) return null;
					grid.add(element);
					element = findMatchingEntity(element, 8, 4); 
				}
				element = findMatchingEntity(module, 4, 8);
				while (element != null && !(element instanceof EA)) { 
					if (element.height != height || !(element instanceof ES)) return null;
					grid.add(0, element);
					element = findMatchingEntity(element, 4, 8); 
				}
				return grid;
			}
		}
		return null;
	}
	
	// split each element of a row into two halves along the given face direction
	static boolean rebuildFaces(FurnitureModule module, int face) {
		CompoundEdit compound = new CompoundEdit();
		
		if ((face & 3) != 0) {
			
			float slaveWidth = (module.width == 810) ? 450 : module.width/2;
			float masterWidth = (module.width == 810) ? 360 : module.width/2;
			
			ArrayList originals = new ArrayList<Object>();
			ArrayList firstHalves = new ArrayList<Object>();
			FurnitureModule north = null, upper = null, lower = null;
			
			// collect the row and remove its elements
			while (module != null) {
				originals.add(module);
				removeAndReconnect(module, compound);
				module = findMatchingEntity(module, 2, 1);
			}
			
			// first halves
			for (int i = 0; i < originals.size(); i++) {
				module = (FurnitureModule)originals.get(i);
				upper = findMatchingEntity(module, 4, 8);

				int appearance = module.appearanceCode;
				int flags = module.flags;

				Knot2[] knots = new Knot2[8];
				int state = 15;
				if (upper != null) {
					state &= ~4;		
					knots[0] = upper.getKnot(25);
					knots[3] = upper.getKnot(41);
					knots[4] = upper.getKnot(26);
					knots[7] = upper.getKnot(42);
				}
							
				if (north != null) {
					state &= ~1;
					knots[1] = north.knots[5];
					knots[2] = north.knots[6];
				}
				north = ES.createSlider(north, null, upper, null, 
					state, slaveWidth, module.height, module.depth, module.rotation, 
					new Vector3f(module.translation.x, 
						module.translation.y, module.translation.z),
					appearance, 0, true, knots, flags, compound);
				firstHalves.add(north);
			}
			
			// second halves, placed beside the first ones
			north = null;
			for (int i = 0; i < firstHalves.size(); i++) {
				// Second halves sit slaveWidth further along the module's local z, turned by
				// roundPoint. Each shares knots with its first half and with the part on face 8,
				// whose chain is shifted first.
				module = (FurnitureModule)originals.get(i);
				upper = (FurnitureModule)firstHalves.get(i);
				
				lower = findMatchingEntity(module, 8, 4);
				int flags = 0, state = 15;
				Knot2[] knots = new Knot2[8];

				if (upper != null) {
					state &= ~4;		
					knots[0] = upper.getKnot(25);
					knots[3] = upper.getKnot(41);
					knots[4] = upper.getKnot(26);
					knots[7] = upper.getKnot(42);
					flags = upper.flags ^ 2;
				}
				if (lower != null) {
					shiftFaceChain(8, lower, compound);
					state &= ~8;		
					knots[1] = lower.getKnot(21);
					knots[2] = lower.getKnot(37);
					knots[5] = lower.getKnot(22);
					knots[6] = lower.getKnot(38);
				}
				if (north != null) {
					state &= ~1;
				}
				
				Point3f vector = new Point3f(0, 0, slaveWidth);
				module.roundPoint(vector);
				
				north = ES.createSlider(north, null, upper, lower, 
					state, masterWidth, module.height, module.depth, module.rotation, 
					new Vector3f(module.translation.x + vector.x, 
						module.translation.y, module.translation.z + vector.z),
					module.appearanceCode, 0, true, knots, flags, compound);
			}
		} else if ((face & 0xc) != 0) {
			// Column split: lower halves sit at the original y with slaveHeight, and upper halves
			// sit slaveHeight higher with masterHeight. An EA at either end has its joining face
			// removed.
			float slaveHeight = (module.height == 450) ? 270 : module.height/2;
			float masterHeight = (module.height == 450) ? 180 : module.height/2;
			
			ArrayList originals = new ArrayList<Object>();
			ArrayList firstHalves = new ArrayList<Object>();
			
			FurnitureModule north = null, south = null;
			FurnitureModule lower = findMatchingEntity(module, 4, 8);
			if (lower instanceof EA) {
				lower.faceRemove(8, compound);
			}
			
			// collect the column and remove its elements, stopping at an EA element
			while (module != null) {
				originals.add(module);
				removeAndReconnect(module, compound);

				module = findMatchingEntity(module, 8, 4);
				if (module instanceof EA) {
					module.faceRemove(4, compound);
					break;
				}
			}

			// lower halves
			lower = null;
			for (int i = 0; i < originals.size(); i++) {
				module = (FurnitureModule)originals.get(i);

				north = findMatchingEntity(module, 1, 2);
				
				int appearance = module.appearanceCode;
				int flags = module.flags;

				Knot2[] knots = new Knot2[8];
				int state = 15;
				if (north != null) {
					state &= ~1;		
					knots[0] = north.knots[4];
					knots[1] = north.knots[5];
					knots[2] = north.knots[6];
					knots[3] = north.knots[7];						
				}
				if (lower != null) {
					state &= ~4;
					knots[4] = lower.knots[5];
					knots[7] = lower.knots[6];
				}
				
				lower = ES.createSlider(north, south, lower, null, 
					state, module.width, slaveHeight, module.depth, module.rotation, 
					new Vector3f(module.translation.x, 
						module.translation.y, module.translation.z),
					appearance, 0, true, knots, flags, compound);
				firstHalves.add(lower);
			}
			lower = null;
			
			// upper halves, placed above the lower ones
			for (int i = 0; i < firstHalves.size(); i++) {
				module = (FurnitureModule)originals.get(i);
				north = (FurnitureModule)firstHalves.get(i);

				int flags = 0;
				Knot2[] knots = new Knot2[8];
				int state = 15;
				
				if (north != null) {
					state &= ~1;
					knots[0] = north.knots[4];
					knots[1] = north.knots[5];
					knots[2] = north.knots[6];
					knots[3] = north.knots[7];
					flags = north.flags ^ 1;
				}
				south = findMatchingEntity(module, 2, 1);
				if (south != null) {
					shiftFaceChain(2, south, compound);
					state &= ~2;		
					knots[4] = south.knots[0];
					knots[5] = south.knots[1];
					knots[6] = south.knots[2];
					knots[7] = south.knots[3];						
				}
				if (lower != null) {
					state &= ~4;
				}
				lower = ES.createSlider(north, south, lower, null, 
					state, module.width, masterHeight, module.depth, module.rotation, 
					new Vector3f(module.translation.x, 
						module.translation.y + slaveHeight, module.translation.z),
					module.appearanceCode, 0, true, knots, flags, compound);
			}
		}
		compound.end();
		System180.undoSupport.postEdit(compound);
		refresh(true);
		return true;
	}

	// shift every element of the chain that starts at the given element in the face direction
	static void shiftFaceChain(int face, FurnitureModule module, CompoundEdit compound) {
		
		while (module != null) {
			module.shift((face & 3) != 0 ? 1 : 2, compound);
			module = findMatchingEntity(module, face, (face & 3) != 0 ? 
				(face ^ 3) : (face ^ 12));
		}
	}
	
	// remove an element as a single undoable edit
	static boolean removeElement(FurnitureModule module) {
		CompoundEdit compound = new CompoundEdit();

		boolean result = removeAndReconnect(module, compound);
		
		compound.end();
		System180.undoSupport.postEdit(compound);
		refresh(true);
		return result;
	}
	
	// remove an element and reconnect the faces of its neighbours
	static boolean removeAndReconnect(FurnitureModule module, CompoundEdit compound) {
		FurnitureModule sideP = null, sideT = null, nextU = null, nextL = null, nextLp = null, nextLt = null;
		if (module.connectedFaces == 0) {
			module.remove(compound);
			return true;
		}
		
		if ((module.connectedFaces & 8) != 0) {
			nextU = findMatchingEntity(module, 8, 4);
			if (nextU != null) module.moveKnotsTo(8, nextU, compound);
		}
		if ((module.connectedFaces & 4) != 0) {
			nextL = findMatchingEntity(module, 4, 8);
			if (nextL != null) module.moveKnotsTo(4, nextL, compound);
			
			// an EA element may have neighbours on faces 16 and 32 instead
			else if (module instanceof EA) {
				nextLp = findMatchingEntity(module, 4, 16);
				nextLt = findMatchingEntity(module, 4, 32);
			}
		}
		if ((module.connectedFaces & 2) != 0) {
			sideP = findMatchingEntity(module, 2, 1);
			if (sideP != null) module.moveKnotsTo(2, sideP, compound);
		}
		if ((module.connectedFaces & 1) != 0) {
			sideT = findMatchingEntity(module, 1, 2);
			if (sideT != null) module.moveKnotsTo(1, sideT, compound);
		}
		
		module.remove(compound);
		
		// The part on face 8 gets face 4 back and has its commands applied again with its own face
		// mask. The part on face 2 gets face 1 back the same way, while the parts on faces 4 and 1
		// only reconnect.
		if (nextU != null) {
			nextU.faceAdd(4, compound);
			module.faceConnect(8, compound);
			nextU.faceConnect(4, compound);
			nextU.applyCommand(nextU.getFaceMask(), compound);
		}

		if (nextL != null) {
			module.faceConnect(4, compound);
			nextL.faceConnect(8, compound);
			nextL.updateSliders(8, null, compound);
		}
		if (module instanceof EA) {
			if (nextLp != null) {
				module.faceConnect(4, compound);
				nextLp.faceConnect(16, compound);
			}
			if (nextLt != null) {
				module.faceConnect(4, compound);
				nextLt.faceConnect(32, compound);
			}
		}

		if (sideP != null) {
			sideP.faceAdd(1, compound);
			module.faceConnect(2, compound);
			sideP.faceConnect(1, compound);
			sideP.applyCommand(sideP.getFaceMask(), compound);
		}

		if (sideT != null) {
			module.faceConnect(1, compound);
			sideT.faceConnect(2, compound);
		}
		return true;
	}

    static final int FLAG_BASE = 1;

    static int clipWidth;

    static int clipDepth;

    static final int FLAG_COMBINED = 17;

    static final int KIND_FIVE = 5;

    static final int KIND_SIX = 6;


    /**
     * Returns the first listed module whose attachment point for face equals point exactly, since
     * Point3f.equals compares each float, or null.
     */
    public static FurnitureModule findElementAt(Point3f point, int face, ArrayList list) {
        for (int i = 0; i < list.size(); i++) {
            FurnitureModule element = (FurnitureModule) list.get(i);
            if (point.equals(element.getAttachmentPoint(face))) {
                return element;
            }
        }
        return null;
    }


    /**
     * Moves everything connected to the part found on the given face of part. If no part is
     * found, nothing happens.
     */
    private static void translateAttached(ES part, int face, Vector3f offset, CompoundEdit edit) {
        // The parts connected to the found part under mask 10 are all moved by offset.
        FurnitureModule esEntity = findMatchingEntity(part, face, 4);
        if (esEntity != null) {
            ArrayList tempList = new ArrayList();
            esEntity.collectConnected(10, true, tempList);
            for (int i = 0; i < tempList.size(); i++) {
                FurnitureModule element = (FurnitureModule) tempList.get(i);
                element.translate(offset.x, offset.y, offset.z, edit);
            }
        }
    }


    /**
     * Moves the modules beside those in list, on side face 4 or 8, and follows each through face
     * 2, round by round until no new module is found. Each found module is taken out of inList, so
     * it moves once. All translations are applied at the end, because findElementAt matches by
     * position and moving modules during the walk would break later matches.
     */
    private static void shiftChain(int face, float delta, Vector3f offset, ArrayList list, ArrayList inList, CompoundEdit edit) {
        Point3f p1 = new Point3f();
        Point3f p2 = new Point3f();

        boolean adjusted = false;

        ArrayList movedElements = new ArrayList();
        ArrayList movedVectors = new ArrayList();

        while (list.size() > 0) {
            ArrayList movedGroup = new ArrayList();
            for (int i = 0; i < list.size(); i++) {
                FurnitureModule element = (FurnitureModule) list.get(i);
                // neighbour touching the opposite side face (4 <-> 8)
                element = findElementAt(element.getAttachmentPoint(face), face ^ 0xc, inList);
                if (element != null) {
                    if (element instanceof ES) {
                        p1 = new Point3f(delta, 0.0F, 0.0F);
                        element.roundPoint(p1);
                        translateAttached((ES) element, 32, new Vector3f(offset.x + p1.x, 0.0F, offset.z + p1.z), edit);
                        translateAttached((ES) element, 16, new Vector3f(offset.x, 0.0F, offset.z), edit);
                    } else if ((!adjusted) && (element.type == 1)) {
                        adjusted = true;
                        p1 = new Point3f(face == 4 ? -delta : 0.0F, 0.0F, face == 4 ? 0.0F : -delta);
                        element.roundPoint(p1);
                        offset.x += p1.x;
                        offset.z += p1.z;

                        p2 = new Point3f(face == 4 ? 0.0F : delta, 0.0F, face == 4 ? delta : 0.0F);
                        element.roundPoint(p2);
                    }
                    inList.remove(element);
                    movedGroup.add(element);

                    movedElements.add(element);
                    movedVectors.add(new Vector3f(offset.x, 0.0F, offset.z));

                    FurnitureModule nextElement = element;
                    while (nextElement != null) {
                        nextElement = findElementAt(nextElement.getAttachmentPoint(2), 1, inList);
                        if (nextElement != null) {
                            if (nextElement instanceof ES) {
                                p1 = new Point3f(delta, 0.0F, 0.0F);
                                nextElement.roundPoint(p1);
                                translateAttached((ES) nextElement, 32, new Vector3f(offset.x + p1.x, 0.0F, offset.z + p1.z), edit);
                                translateAttached((ES) nextElement, 16, new Vector3f(offset.x, 0.0F, offset.z), edit);
                            }
                            inList.remove(nextElement);
                            movedGroup.add(nextElement);

                            movedElements.add(nextElement);
                            movedVectors.add(new Vector3f(offset.x, 0.0F, offset.z));
                        }
                    }
                }
            }
            if (adjusted) {
                adjusted = false;
                offset.x += p2.x;
                offset.z += p2.z;
            }

            // The modules found in this round become the starting list of the next.
            list.clear();
            list.addAll(0, movedGroup);
        }

        for (int i = 0; i < movedElements.size(); i++) {
            Vector3f v = (Vector3f) movedVectors.get(i);
            FurnitureModule element = (FurnitureModule) movedElements.get(i);
            element.translate(v.x, v.y, v.z, edit);
        }
    }


    /**
     * Resizes module by dw, dh and dd and moves whatever touches it, putting every change into
     * edit. Each dimension is checked on all affected modules before that dimension is changed,
     * and a refusal returns.
     */
    public static void resizeElement(FurnitureModule module, int face, float dw, float dh, float dd, CompoundEdit edit) {
        int userMode = System180.getUserMode();
        // For an EA, a depth change runs through every module connected under mask 15, and a width
        // change moves the modules connected under mask 58 by dw along the EA's turned z.
        if ((module instanceof EA)) {
            if (dd != 0.0F) {
                ArrayList tempElements = new ArrayList();
                module.collectConnected(15, true, tempElements);
                for (int i = 0; i < tempElements.size(); i++) {
                    FurnitureModule element = (FurnitureModule) tempElements.get(i);
                    if (!element.canMove(element.depth + dd, userMode)) {
                        return;
                    }
                }
                for (int i = 0; i < tempElements.size(); i++) {
                    FurnitureModule element = (FurnitureModule) tempElements.get(i);
                    // An ES with a part on face 32 moves that part and its connected parts by dd
                    // along the ES's local x. An EA resizes the width of its face-32 and face-16
                    // neighbours by dd, calling this method again with masks 31 and 47.
                    if ((element instanceof ES)) {
                        FurnitureModule esEntity = findMatchingEntity(element, 32, 4);
                        if (esEntity != null) {
                            ArrayList tempList = new ArrayList();
                            esEntity.collectConnected(10, true, tempList);

                            Point3f p = new Point3f(dd, 0.0F, 0.0F);
                            element.roundPoint(p);

                            for (int j = 0; j < tempList.size(); j++) {
                                FurnitureModule b = (FurnitureModule) tempList.get(j);
                                b.translate(p.x, 0.0F, p.z, edit);
                            }
                        }
                    } else if ((element instanceof EA)) {
                        FurnitureModule esEntity = findMatchingEntity(element, 4, 32);
                        if (esEntity != null) {
                            resizeElement(esEntity, 31, dd, 0.0F, 0.0F, edit);
                        }
                        esEntity = findMatchingEntity(element, 4, 16);
                        if (esEntity != null) {
                            resizeElement(esEntity, 47, dd, 0.0F, 0.0F, edit);
                        }
                    }
                }

                for (int i = 0; i < tempElements.size(); i++) {
                    FurnitureModule element = (FurnitureModule) tempElements.get(i);
                    element.resize(0.0F, 0.0F, dd, edit);
                }
            }
            if (dw != 0.0F) {
                if (!module.checkDimension(module.width + dw, userMode)) {
                    return;
                }

                if (dw == 0.0F) {
                    return;
                }

                ArrayList tempElements = new ArrayList();
                // The connected modules are collected before the EA is resized, then moved by dw
                // turned into the EA's frame with roundPoint.
                module.collectConnected(58, false, tempElements);
                module.resize(dw, 0.0F, 0.0F, edit);

                Point3f p = new Point3f(0.0F, 0.0F, dw);

                module.roundPoint(p);

                for (int i = 0; i < tempElements.size(); i++) {
                    FurnitureModule element = (FurnitureModule) tempElements.get(i);
                    element.translate(p.x, 0.0F, p.z, edit);
                }
            }
        } else {
            // Depth of any other module: every module connected under mask 15 must accept the new
            // depth. tV collects the extra offset the moved modules take on, which is dd along z
            // for each EA that has a face-32 part.
            if (dd != 0.0F) {
                Vector3f tV = new Vector3f();

                ArrayList tempElements = new ArrayList();
                module.collectConnected(15, true, tempElements);
                for (int i = 0; i < tempElements.size(); i++) {
                    FurnitureModule element = (FurnitureModule) tempElements.get(i);
                    if (!element.canMove(element.depth + dd, userMode)) {
                        return;
                    }
                }

                boolean translateD = false;
                for (int i = 0; i < tempElements.size(); i++) {
                    FurnitureModule element = (FurnitureModule) tempElements.get(i);
                    if ((element instanceof EA)) {
                        FurnitureModule esEntity = findMatchingEntity(element, 4, 32);
                        if (esEntity != null) {
                            tV.z += dd;
                            resizeElement(esEntity, 31, dd, 0.0F, 0.0F, edit);
                        }
                        esEntity = findMatchingEntity(element, 4, 16);
                        if (esEntity != null) {
                            resizeElement(esEntity, 47, dd, 0.0F, 0.0F, edit);
                        }
                    }
                }

                // movedElements and movedVectors pair each module with its offset. The
                // translations run together after shiftChain, so the position lookups still see
                // the old places.
                ArrayList movedElements = new ArrayList();
                ArrayList movedVectors = new ArrayList();
                ArrayList tempList2 = new ArrayList();

                tempList2.addAll(0, tempElements);

                ArrayList tempList3 = new ArrayList();
                FurnitureModule element = module;
                if ((element instanceof ES)) {
                    Point3f p = new Point3f(dd, 0.0F, 0.0F);
                    element.roundPoint(p);

                    translateAttached((ES) element, 32, new Vector3f(tV.x + p.x, 0.0F, tV.z + p.z), edit);
                    translateAttached((ES) element, 16, new Vector3f(tV.x, 0.0F, tV.z), edit);
                }


                tempList2.remove(module);
                tempList3.add(module);

                movedElements.add(element);
                movedVectors.add(new Vector3f(tV.x, 0.0F, tV.z));

                // The chain through module along face 2 and then along face 1 is moved by tV;
                // shiftChain then handles the rows beside them on faces 4 and 8.
                while (element != null) {
                    element = findElementAt(element.getAttachmentPoint(2), 1, tempList2);
                    if (element != null) {
                        tempList2.remove(element);
                        tempList3.add(element);
                        movedElements.add(element);
                        movedVectors.add(new Vector3f(tV.x, 0.0F, tV.z));
                    }
                }

                element = module;
                while (element != null) {
                    element = findElementAt(element.getAttachmentPoint(1), 2, tempList2);
                    if (element != null) {
                        tempList2.remove(element);
                        tempList3.add(element);
                        movedElements.add(element);
                        movedVectors.add(new Vector3f(tV.x, 0.0F, tV.z));
                    }
                }

                ArrayList tempList1 = new ArrayList();
                tempList1.addAll(0, tempList3);
                shiftChain(4, dd, new Vector3f(tV), tempList1, tempList2, edit);
                tempList1.clear();
                tempList1.addAll(0, tempList3);
                shiftChain(8, dd, new Vector3f(tV), tempList1, tempList2, edit);


                for (int i = 0; i < movedElements.size(); i++) {
                    Vector3f v = (Vector3f) movedVectors.get(i);
                    element = (FurnitureModule) movedElements.get(i);
                    element.translate(v.x, v.y, v.z, edit);
                }

                // Every connected module finally gets the new depth.
                for (int i = 0; i < tempElements.size(); i++) {
                    ((FurnitureModule) tempElements.get(i)).resize(0.0F, 0.0F, dd, edit);
                }
            }
            // Width: modules connected under mask 3 are checked, an EA by depth and the others by
            // width. The first module coplanar with one of them on faces 1 and 8 gives the set to
            // shift, and parts on faces 16 and 32 of ES modules get their depth changed.
            if (dw != 0.0F) {
                ArrayList tempElements = new ArrayList();
                module.collectConnected(3, true, tempElements);
                for (int i = 0; i < tempElements.size(); i++) {
                    FurnitureModule element = (FurnitureModule) tempElements.get(i);
                    if ((element instanceof EA)) {
                        boolean canD = element.canMove(element.depth + dw, userMode);
                        if (!canD) {
                            return;
                        }
                    } else {
                        boolean canWidth = element.checkDimension(element.width + dw, userMode);
                        if (!canWidth) {
                            return;
                        }
                    }
                }

                ArrayList tempList1 = new ArrayList();

                for (int i = 0; i < tempElements.size(); i++) {
                    FurnitureModule element = (FurnitureModule) tempElements.get(i);
                    FacePlane[] connectors = {
                            element.getFacePlane(1),
                            element.getFacePlane(8)};

                    int[] direction = {
                            1, 4};
                    FurnitureModule faceEntity = findCoplanarEntity(connectors, direction);
                    if (faceEntity != null) {
                        faceEntity.collectConnected(59, true, tempList1);
                        break;
                    }
                }

                // Face bit 0x10 resizes the parts on face 16 without moving them; bit 0x20 also
                // adds its parts to the list moved by dw.
                if ((face & 0x10) != 0) {
                    ArrayList tempList2 = new ArrayList();
                    ArrayList tempList3 = new ArrayList();
                    for (int i = 0; i < tempElements.size(); i++) {
                        FurnitureModule element = (FurnitureModule) tempElements.get(i);
                        if ((element instanceof ES)) {
                            element.collectConnected(16, false, tempList2);
                        }
                    }

                    for (int i = 0; i < tempList2.size(); i++) {
                        FurnitureModule element = (FurnitureModule) tempList2.get(i);
                        boolean canD = element.canMove(element.depth + dw, userMode);
                        if (!canD) {
                            return;
                        }
                        element.collectConnected(11, true, tempList3);
                    }

                    for (int i = 0; i < tempList3.size(); i++) {
                        FurnitureModule element = (FurnitureModule) tempList3.get(i);
                        element.resize(0.0F, 0.0F, dw, edit);
                    }

                }

                if ((face & 0x20) != 0) {
                    ArrayList tempList2 = new ArrayList();
                    ArrayList tempList3 = new ArrayList();
                    for (int i = 0; i < tempElements.size(); i++) {
                        FurnitureModule element = (FurnitureModule) tempElements.get(i);
                        if ((element instanceof ES)) {
                            element.collectConnected(32, false, tempList2);
                        }
                    }

                    for (int i = 0; i < tempList2.size(); i++) {
                        FurnitureModule element = (FurnitureModule) tempList2.get(i);
                        boolean canD = element.canMove(element.depth + dw, userMode);
                        if (!canD) {
                            return;
                        }
                        element.collectConnected(11, true, tempList3);
                    }

                    for (int i = 0; i < tempList3.size(); i++) {
                        FurnitureModule element = (FurnitureModule) tempList3.get(i);
                        element.resize(0.0F, 0.0F, dw, edit);
                        tempList1.add(element);
                    }

                }

                // An EA changes its depth where the other modules change their width.
                for (int i = 0; i < tempElements.size(); i++) {
                    FurnitureModule element = (FurnitureModule) tempElements.get(i);
                    if ((element instanceof EA)) {
                        element.resize(0.0F, 0.0F, dw, edit);
                    } else {
                        element.resize(dw, 0.0F, 0.0F, edit);
                    }
                }

                // The shift of dw along local z is turned and rounded to whole units. For a 90°
                // turn about Y it becomes dw along x.
                Point3f p = new Point3f(0.0F, 0.0F, dw);
                if ((module.rotation != null) && (module.rotation != IDENTITY_ROTATION)) {
                    Transform3D transform3D = new Transform3D();
                    transform3D.setRotation(module.rotation);
                    transform3D.transform(p);

                    p.x = Math.round(p.x);
                    p.y = Math.round(p.y);
                    p.z = Math.round(p.z);
                }

                for (int i = 0; i < tempList1.size(); i++) {
                    FurnitureModule element = (FurnitureModule) tempList1.get(i);
                    element.translate(p.x, 0.0F, p.z, edit);
                }
            }
            // Height: every module connected under mask 60 must accept the new height. Each one
            // gets it, and the parts on their face 2, with what is connected to them under mask 2,
            // move by dh along y.
            if (dh != 0.0F) {
                ArrayList tempElements = new ArrayList();
                module.collectConnected(60, true, tempElements);
                for (int i = 0; i < tempElements.size(); i++) {
                    FurnitureModule element = (FurnitureModule) tempElements.get(i);
                    boolean canH = element.canResize(element.height + dh, userMode);
                    if (!canH) {
                        return;
                    }
                }

                ArrayList tempList1 = new ArrayList();
                for (int i = 0; i < tempElements.size(); i++) {
                    FurnitureModule element = (FurnitureModule) tempElements.get(i);
                    FurnitureModule faceEntity = findMatchingEntity(element, 2, 1);
                    if (faceEntity != null) {
                        faceEntity.collectConnected(2, true, tempList1);
                    }
                }

                for (int i = 0; i < tempElements.size(); i++) {
                    FurnitureModule element = (FurnitureModule) tempElements.get(i);
                    element.resize(0.0F, dh, 0.0F, edit);
                }

                for (int i = 0; i < tempList1.size(); i++) {
                    FurnitureModule element = (FurnitureModule) tempList1.get(i);
                    element.translate(0.0F, dh, 0.0F, edit);
                }
            }
        }
    }


    /**
     * Handles a MODE_ command from the FUNCTION slider. valueString drops the MODE_ prefix, so
     * MODE_ESS gives ESS. A command for the mode already active returns before previousMode
     * changes.
     */
    public static void applyCommand(String cmd) {

        String valueString = cmd.substring(5);

        if (valueString.equals(bi.getCurrentMode())) {
            return;
        }
        // previousMode holds the mode from before this command, so the checks on it below refer to
        // the previous mode; a repeated command keeps it.
        previousMode = bi.getCurrentMode();

        // Leaving one of the modes CM, TX, JX, UF, S2, LK or LS calls toggleAll on the ACC slider
        // when that slider is an AccessSlider.
        if ((previousMode.equals("CM")) | (previousMode.equals("TX")) | (previousMode.equals("JX")) | (previousMode.equals("UF")) | (previousMode.equals("S2")) | (previousMode.equals("LK")) | (previousMode.equals("LS"))) {
            net.raltaren.system.slider.BasePanel slider = renderer.getSliderById("ACC");
            if ((slider instanceof net.raltaren.system.slider.AccessSlider)) {
                slider.toggleAll();
            }
        }

        // K commands set the mode and rebuild the K menus from the settings. K4 then refreshes
        // totals, while K1 to K3 refill OPTION_D and apply the stored K sizes to it.
        if (cmd.startsWith("MODE_K")) {
            bi.setMode(valueString);
            applyModeFromPrefs(1048576);
            if (valueString.equals("K4")) {
                refresh(false);
            } else {
                net.raltaren.system.slider.BasePanel slider = renderer.getSliderById("OPTION_D");
                if ((slider instanceof net.raltaren.system.slider.OptionSlider)) {
                    ((net.raltaren.system.slider.OptionSlider) slider)
                            .setSections(EK.buildOptionString(slider.key, valueString, null));
                    ((net.raltaren.system.slider.OptionSlider) slider).applyMode(valueString, (int) kCount, (int) kHeight, (int) kDepth, (int) kFirst, (int) kAngleA, (int) kAngleB, faceFlags);
                }
            }
        } else if (cmd.equals("MODE_MF")) {
            // MODE_MF changes nothing apart from previousMode.
            return;
        } else {
            bi.setMode(valueString);

            if (previousMode.equals("FI")) {
                clearSelected();
            }

            FurnitureModule element;

            // SZ shows the sizes of the first selected module.
            if (cmd.equals("MODE_SZ")) {
                element = getNode(0);
                setCurrentSize(element);
            } else if (cmd.equals("MODE_DL")) {
                setSelection(null);
                renderer.menuPanel.expandSlider("DIM", false, true);
                renderer.menuPanel.expandSlider("ACC", false, true);
            } else if (cmd.equals("MODE_DM")) {
                setSelection(null);
                renderer.menuPanel.expandSlider("DIM", false, true);
                renderer.menuPanel.expandSlider("ACC", false, true);
            } else if (cmd.equals("MODE_FI")) {
                // FI keeps the selection when coming from a K mode; otherwise it clears both the
                // selection and the FUNCTION value.
                if (!previousMode.startsWith("K")) {
                    setSelection(null);
                    setCommandValue("FUNCTION", "");
                }
            } else if (cmd.equals("MODE_FU")) {
                // FU gives the first selected module mode 16 and applies its option names. With
                // nothing selected, bi.applyToElement gets a null element and mode 0.
                element = getNode(0);
                if (element != null) {
                    element.setMode(16);
                    bi.applyToElement(element, element.mode, null, element.getOptionNames(element.mode));
                } else {
                    bi.applyToElement(element, 0, null, null);
                }
            } else if ((cmd.equals("MODE_CV")) || (cmd.equals("MODE_CH"))) {
                renderer.menuPanel.expandSlider("ACC", false, true);
                renderer.menuPanel.expandSlider("DIM", false, true);
            } else {
                // Any other command names a module kind. It stores the first selected module's
                // sizes, sets the flip flag for the S variants (MODE_ESS sets esFlipped) and
                // clears it for the plain ones.
                element = getNode(0);
                setCurrentSize(element);

                if (cmd.equals("MODE_ES")) {
                    esFlipped = false;
                } else if (cmd.equals("MODE_EL")) {
                    elFlipped = false;
                } else if (cmd.equals("MODE_EE")) {
                    editEdgeMode = false;
                } else if (cmd.equals("MODE_ESS")) {
                    esFlipped = true;
                    cmd = "MODE_ES";
                } else if (cmd.equals("MODE_ELS")) {
                    elFlipped = true;
                    cmd = "MODE_EL";
                } else if (cmd.equals("MODE_EES")) {
                    editEdgeMode = true;
                    cmd = "MODE_EE";
                }
                // A new mode shows its size lists; the same mode with an empty scene builds a
                // default shape.
                if (!currentMode.equals(previousMode)) {
                    setSizeOptions(currentMode);
                } else if (elements.size() == 0) {
                    buildShape(0);
                }
            }
        }
    }


    /**
     * 1 while the D1 appearance of applyAppearance is active, else 0; setActive reads bit 0x1.
     */
    public static int getRenderMode() {
        return renderMode;
    }

    /**
     * Returns the display mode string stored by setDisplayMode.
     */
    public static String getDisplayMode() {
        return defaultCommand;
    }

    private static int renderMode = 0;

    /**
     * D0 and D1 start presentation: the scene state is cleared, the mode becomes PP, only DISPLAY
     * is shown and the appearance for cmd is applied. Any other value ends presentation, restores
     * the menus for user mode bit 0x100000 and resets appearances with D0.
     */
    public static void setDisplayMode(String cmd) {

        defaultCommand = cmd;
        if ((cmd.equals("D0")) | (cmd.equals("D1"))) {
            System180.setPresentationMode(true);

            clearAll();
            bi.setMode("PP");
            applyModeAndFinishes(15, 0, 0);
            applyAppearance(cmd);

        } else {
            System180.setPresentationMode(false);
            applyModeFromPrefs(System180.getUserMode() & 0x100000);
            applyAppearance("D0");
        }
    }

    /**
     * D1 builds one translucent appearance (transparency 0.825, no culling, flipped back-face
     * normals) and sets renderMode to 1. Any other value sets renderMode to 0 and passes null, the
     * same value setActive uses to unmark. The face mask 65535 reaches every face.
     */
    public static void applyAppearance(String cmd) {
        Appearance appearance = null;
        if (cmd.equals("D1")) {
            appearance = new Appearance();
            TransparencyAttributes transparency = new TransparencyAttributes(TransparencyAttributes.NICEST, 0.825F, TransparencyAttributes.BLEND_SRC_ALPHA, TransparencyAttributes.BLEND_ONE_MINUS_SRC_ALPHA);
            transparency.setCapability(TransparencyAttributes.ALLOW_VALUE_READ);
            appearance.setTransparencyAttributes(transparency);

            // Depth test on, depth writes off, and an alpha test that passes values greater than
            // 0.
            RenderingAttributes rendering = new RenderingAttributes(true, false, 0.0F, RenderingAttributes.GREATER);
            appearance.setRenderingAttributes(rendering);

            PolygonAttributes polygon = new PolygonAttributes();
            polygon.setCullFace(PolygonAttributes.CULL_NONE);
            polygon.setBackFaceNormalFlip(true);
            polygon.setPolygonMode(PolygonAttributes.POLYGON_FILL);
            appearance.setPolygonAttributes(polygon);


            Material material = new Material();
            material.setDiffuseColor(0.8F, 0.9F, 0.9F);

            material.setShininess(30.0F);
            appearance.setMaterial(material);

            renderMode = 1;
        } else {
            renderMode = 0;
        }

        ArrayList modules = getElements();
        for (int i = 0; i < modules.size(); i++) {
            FurnitureModule element = (FurnitureModule) modules.get(i);
            element.applyAppearance(65535, 0, appearance);
        }
    }


    /**
     * Stores the choice under K_ or B_ and clears the selection. When the metal finish really
     * changes, it applies the finish and adds optionPb to every module for V1, or removes it for
     * any other value, all in one undo step.
     */
    public static void setMetalFinish(String cmd) {
        boolean kserie = ((System180.getUserMode() & 0x100000) != 0);

        String prefix = kserie ? "K_" : "B_";
        System180.settings.setProperty(prefix + "slider.metalfinish.select", cmd);

        clearSelected();

        // cmd is compared with bi.getMetalMode(), so picking the current finish again posts
        // nothing.
        if (!cmd.equals(bi.getMetalMode())) {
            CompoundEdit compoundEdit = new CompoundEdit();

            bi.setGlobalMetalM(System180.keyCodeFor(cmd), compoundEdit);

            boolean addOption = cmd.equals("V1");

            for (int i = 0; i < elements.size(); i++) {
                Object currentItem = elements.get(i);
                if ((currentItem instanceof FurnitureModule)) {
                    if (addOption) {
                        ((FurnitureModule) currentItem).addOption2(65535, optionPb, compoundEdit);
                    } else {
                        ((FurnitureModule) currentItem).removeOption2(65535, optionPb, compoundEdit);
                    }
                }
            }

            compoundEdit.end();
            System180.undoSupport.postEdit(compoundEdit);

            refresh(false);
        }
    }
	static String selectedLabel;

	// The appearances per finish code read by getAppearanceByCode are the ones createAppearances
	// builds (appearanceMWClassA ... appearanceMADefault, appearanceMode514 ...). appearanceBg is
	// the pick appearance of handleSelection; nothing assigns it, so a picked XKTA gets its own
	// appearance back.
	static Appearance appearanceBg;
	
	private static int materialCode=    258;

	/** The material (appearance) code of the design, printed as the bar material of the order. */
	public static int getMaterialCode() {
		return bi.getFinishMode();
	}

	private static String typeCodePair = "TY0000:TY0000";
		
	public static void buildShape(int mode)
	{
		// The renderer stays stopped for the whole build and is restarted only at the end, so that
		// a half-built scene is never drawn. A K size is validated before it is stopped: if the
		// size is rejected, the method returns here, so nothing is posted to the undo manager and
		// no post-build action runs.
		if(currentMode.startsWith("K") && !EK.validateSize(kAngleA, kAngleB, kFirst, (int)kCount, kDepth, bi.getFinishMode(), faceFlags))
			return;
		renderer.stopRenderer();
		
		CompoundEdit edit=new CompoundEdit();
		
		// baseY is the y at which each new single module is placed; K units are built at the
		// origin.
		int baseY=Integer.parseInt(bi.getFrameCommand().substring(2, 6));
		
		if(currentMode.startsWith("ES")){
			// A flipped ES turns 90° about Y and is type 1. Unflipped, it uses new AxisAngle4f(),
			// which is (0, 0, 1, 0).
			ES.createSlider(null, null, null, null, 15, esWidth, esHeight, esDepth,
				esFlipped? degreesToAxisAngle(new Vector3f(0f, 90f, 0f)): new AxisAngle4f(),
				new Vector3f(0.0f, baseY, 0.0f), bi.getFinishMode(), esFlipped?1:0, true,
				null, 0, edit);
		}
		else if(currentMode.equals("EC")){
			EC.create(null, null, null, null,
				31, ecWidth, 
				ecHeight, 
				ecDepth, new AxisAngle4f(), new Vector3f(0.0f, baseY, 0.0f), bi.getFinishMode(), true, null, 0, edit);
		}
		else if(currentMode.startsWith("EL")){
			EL.createPanel(null, null, null, null, 255,  
					elWidth, elHeight, elDepth, 
					elFlipped? ROTATE_MINUS_90_Y: new AxisAngle4f(), 
					new Vector3f(0.0f, baseY, 0.0f), 
					bi.getFinishMode(), elFlipped?1:0, true, null, 0, edit);
		}
		else if(currentMode.startsWith("EE")){
			EE.create(null, null, null, null, 255,  
				eeWidth, 
				eeHeight, 
				eeDepth, 
				editEdgeMode? ROTATE_MINUS_90_Y: new AxisAngle4f(), 
				new Vector3f(0.0f, baseY, 0.0f), 
				bi.getFinishMode(), editEdgeMode?1:0, true, null, 0, edit);
		}
		else if(!currentMode.equals("EA"))	{
			if(currentMode.startsWith("K")){
				resetScene(false);
				
				EK.buildWithEdit(kFirst, (int)kCount, kAngleA, kAngleB, kHeight, kDepth, new AxisAngle4f(), new Vector3f(), bi.getFinishMode(), true, faceFlags, kSelection);
				
				// kSelection is used for one build and then cleared.
				kSelection=null;
			}
		}

		edit.end();
		
		System180.undoSupport.postEdit(edit);
		
		// mode 0 runs the default view action, 1 the top view action, and any other value keeps
		// the current view.
		if(mode==0)
			System180.defaultViewAction.actionPerformed(null);
		else if(mode==1)
			System180.topViewAction.actionPerformed(null);

   refresh(true);
		
   renderer.startRenderer();
	}	
	
	public static FurnitureModule selectEntity(FurnitureModule entity, int faceFlags){
	
		return null;
	}
	
	/**
	 * Returns null when index is past the end.
	 */
	public static FurnitureModule getEntity(int index)
	{
		if(elements.size()>index)
			return elements.get(index);
			
		return null;
	}
	
	/**
	 * With face 0 every module is returned; otherwise only those whose attachment point for face
	 * lies on dp.
	 */
	public static ArrayList<FurnitureModule> entitiesOnPlane(FacePlane dp, int face)
	{
		int i;
		Object item;
		
		ArrayList<FurnitureModule> al=new ArrayList<FurnitureModule>();
		
		FurnitureModule entity;
		boolean verdict;
		Point3f cp;
		Vector3f vq;
		
		for(i=0; i<elements.size(); i++)	{
			item=elements.get(i);

			if(item instanceof FurnitureModule){
				entity=(FurnitureModule) item;
				
				verdict=true;
				if(face!=0)			{
					cp=entity.getAttachmentPoint(face);

					vq=new Vector3f(cp);

					verdict=dp.containsPoint(vq);
				}
				
				if(verdict)
					al.add((FurnitureModule) item);
			}
		}
		
		return al;
	}

	/**
	 * Returns the first other module whose sourceSideId attachment point equals entity's
	 * sourceFaceId point exactly. (frame, 2, 1) finds the module whose face 1 touches frame's face
	 * 2. Floats are compared exactly, so modules must sit on exactly matching coordinates to be
	 * found.
	 */
	public static FurnitureModule findMatchingEntity(FurnitureModule entity, int sourceFaceId, int sourceSideId){
		Point3f cp=entity.getAttachmentPoint(sourceFaceId);				

		FurnitureModule pEntity;
				
		for(int i=0; i<elements.size(); i++)	{
			pEntity=elements.get(i);
								
			if(pEntity!=entity){
				if(cp.equals(pEntity.getAttachmentPoint(sourceSideId)))
					return pEntity;
			}
		}
		
		return null;
	}

	/**
	 * Returns the first module that lies on all the given planes for the given faces, or null;
	 * findCoplanarEntities returns every such module.
	 */
	public static FurnitureModule findCoplanarEntity(FacePlane[] planes, int[] faces){
		
		FurnitureModule pEntity;

		Object item;
				
		for(int i=0; i<elements.size(); i++)	{
			item=elements.get(i);
			
			if(item instanceof FurnitureModule) {
				pEntity=(FurnitureModule) item;
								
				boolean verdict=pEntity.isOnPlanes(planes, faces);
					
				if(verdict)
					return pEntity;
			}
		}
		
		return null;
	}
	
	public static ArrayList findCoplanarEntities(FacePlane[] planes, int[] faces){
		ArrayList al=new ArrayList();
		
		for(int i=0; i<elements.size(); i++)	{
			FurnitureModule pEntity=elements.get(i);
								
			boolean verdict=pEntity.isOnPlanes(planes, faces);
					
			if(verdict)
				al.add(pEntity);
		}
				
		return al;
	}
	
	/**
	 * Draws a 116-pixel-wide icon of height iconHeight, stacking from the bottom up: a footer, then
	 * for each dot-separated value a stretched body part with a separator above it, or a cap above
	 * the last one. For "720.360" the parts are 72-6=66 and 36-6=30 pixels tall. Non-numeric
	 * tokens throw NumberFormatException.
	 */
	private ImageIcon createToolIcon(String dimParts, int iconHeight, Color fillColor, Color borderColor)
	{
		StringTokenizer st=new StringTokenizer(dimParts, ".");
		
		int index=0, max=st.countTokens();  

		int width=116, height=iconHeight;

		BufferedImage image=new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

		Graphics2D big=image.createGraphics();
	
		big.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); 
				
		big.setBackground(new Color(0, 0, 0, 0));		

		big.setColor(fillColor);

		big.fillRoundRect(0, 0, width-1, height-1, 12, 12);
		
		Image cap=System180.loadImage("a01.png", true);
		Image separator=System180.loadImage("a02.png", true);
		Image body=System180.loadImage("a03.png", true);
		Image footer=System180.loadImage("a04.png", true);
						
		// Drawing starts 8 pixels above the bottom edge and moves upward.
		int dy=height-8;
		
		dy-=footer.getHeight(this);
		
		big.drawImage(footer, 8, dy, this);
		
		int n;
								
		while(st.hasMoreTokens())			{
			n=Integer.parseInt(st.nextToken());
			n/=10;		//convert into pixel
						
			n-=6;
						
			dy-=n;
									
			big.drawImage(body, 8, dy, 100, n, this);
						
			if(index==max-1){
				dy-=cap.getHeight(this);
						
				big.drawImage(cap, 8, dy, this);
			}
			else{
				dy-=separator.getHeight(this);
						
				big.drawImage(separator, 8, dy, this);
			}

			index++;
		}
				
		big.setColor(Color.white);
		// The space left above the top cap, from y 8 to dy, is filled white. A stack taller than
		// the icon makes this height negative, and then nothing is filled.
		big.fillRect(8, 8, 100, dy-8);		
		
		big.setColor(borderColor);
		big.drawRoundRect(0, 0, width-1, height-1, 12, 12);

		return new ImageIcon(image);		
	}

	
	/**
	 * Returns first × second as an axis-angle. If first equals IDENTITY_ROTATION, second comes
	 * back unchanged; if second does, first comes back as the same object. equals compares all
	 * four components, so a zero angle on a non-zero axis still goes through the quaternions.
	 */
	public static AxisAngle4f multiplyRotations(AxisAngle4f first, AxisAngle4f second)
	{
		if(!first.equals(IDENTITY_ROTATION))
		{
			if(second.equals(IDENTITY_ROTATION))
				return first;
			
			Quat4f quat0=new Quat4f();
			quat0.set(second);
			
			Quat4f quat1=new Quat4f();
			quat1.set(first);
			
			quat1.mul(quat0);
			
			second=new AxisAngle4f();
			second.set(quat1);
		}
		
		return second;
	}
	
	/**
	 * The result is second × first, the reverse of the argument order in multiplyRotations. Only
	 * the rotation part of each matrix is used.
	 */
	public static AxisAngle4f combineMatrixRotations(Matrix4f first, Matrix4f second)
	{
		Quat4f quat1=new Quat4f();
		Quat4f quat2=new Quat4f();

		quat1.set(first);
		quat2.set(second);
		
		quat2.mul(quat1);
		
		AxisAngle4f r=new AxisAngle4f();
		r.set(quat2);
		
		return r;
	}
	
	
	/**
	 * Maps a finish id to its appearance code: M1 gives 770 and BL gives 256. Any unknown id gives
	 * 2561, which getAppearanceByCode serves with appearanceA.
	 */
	public static int getMaterialCode(String materialId){
		int fm=0;
		
		if(materialId.equals("MW"))
			fm=258;
		else if(materialId.equals("MS"))
			fm=514;
		else if(materialId.equals("M1"))
			fm=770;
		else if(materialId.equals("M2"))
			fm=1026;		
		else if(materialId.equals("M3"))
			fm=1282;
		else if(materialId.equals("M4"))
			fm=5122;
		else if(materialId.equals("M5"))
			fm=5378;
		else if(materialId.equals("M6"))
			fm=5634;
		else if(materialId.equals("M7"))
			fm=5890;
		else if(materialId.equals("M8"))
			fm=6146;			
		else if(materialId.equals("M9"))
			fm=6402;
		else if(materialId.equals("MA"))
			fm=6690;
		else if(materialId.equals("WN"))
			fm=4100;			
		else if(materialId.equals("WE"))
			fm=4612;
		else if(materialId.equals("L1"))
			fm=264;
		else if(materialId.equals("L2"))
			fm=520;
		else if(materialId.equals("L3"))
			fm=776;		
		else if(materialId.equals("BL"))
			fm=256;
		else if(materialId.equals("KS"))
			fm=3329;		
		else if(materialId.equals("F1"))
			fm=8192;		
		else
			fm=2561;			
		
		return fm;
	}

		
	/**
	 * Looks up the code for fmId, then the appearance for that code.
	 */
	public static Appearance getAppearanceForMaterial(String className, String fmId)
	{
		return getAppearanceByCode(className, getMaterialCode(fmId));
	}

	
	/**
	 * Textured finishes have three variants chosen by the first letter of className: A, T, V or J
	 * give ClassA, B gives ClassB, and anything else, including null, gives Default. So (TS, 258)
	 * gives appearanceMWClassA. Codes with one appearance ignore className, and unknown codes give
	 * appearanceA.
	 */
	public static Appearance getAppearanceByCode(String className, int fm)
	{
		Appearance appearance=null;
		
		if(fm==258)
		{
			if( 
				(className!=null && className.startsWith("A")) |
				(className!=null && className.startsWith("T")) |
				(className!=null && className.startsWith("V")) |
				(className!=null && className.startsWith("J")) 
			){
				appearance=appearanceMWClassA;
			}
			else if(className!=null&&className.startsWith("B"))
				appearance=appearanceMWClassB;
			else
				appearance=appearanceMWDefault;
		}
		else if(fm==514)
		{
			appearance=appearanceMode514;
		}
		else if(fm==770)
		{
			if( 
				(className!=null && className.startsWith("A")) |
				(className!=null && className.startsWith("T")) |
				(className!=null && className.startsWith("V")) |
				(className!=null && className.startsWith("J")) 
			){
				appearance=appearanceM1ClassA;
			}
			else if(className!=null&&className.startsWith("B"))
				appearance=appearanceM1ClassB;
			else
				appearance=appearanceM1Default;
		}
		else if(fm==1026)
		{
			if( 
				(className!=null && className.startsWith("A")) |
				(className!=null && className.startsWith("T")) |
				(className!=null && className.startsWith("V")) |
				(className!=null && className.startsWith("J")) 
			){
				appearance=appearanceM2ClassA;
			}
			else if(className!=null&&className.startsWith("B"))
				appearance=appearanceM2ClassB;
			else
				appearance=appearanceM2Default;
		}	
		else if(fm==1282)
		{
			if( 
				(className!=null && className.startsWith("A")) |
				(className!=null && className.startsWith("T")) |
				(className!=null && className.startsWith("V")) |
				(className!=null && className.startsWith("J")) 
			){
				appearance=appearanceM3ClassA;
			}
			else if(className!=null&&className.startsWith("B"))
				appearance=appearanceM3ClassB;
			else
				appearance=appearanceM3Default;
		}
		else if(fm==5122)
		{
			if( 
				(className!=null && className.startsWith("A")) |
				(className!=null && className.startsWith("T")) |
				(className!=null && className.startsWith("V")) |
				(className!=null && className.startsWith("J")) 
			){
				appearance=appearanceM4ClassA;
			}
			else if(className!=null&&className.startsWith("B"))
				appearance=appearanceM4ClassB;
			else
				appearance=appearanceM4Default;
		}
		else if(fm==5378)
		{
			if( 
				(className!=null && className.startsWith("A")) |
				(className!=null && className.startsWith("T")) |
				(className!=null && className.startsWith("V")) |
				(className!=null && className.startsWith("J")) 
			){
				appearance=appearanceM5ClassA;
			}
			else if(className!=null&&className.startsWith("B"))
				appearance=appearanceM5ClassB;
			else
				appearance=appearanceM5Default;
		}
		else if(fm==5634)
		{
			if( 
				(className!=null && className.startsWith("A")) |
				(className!=null && className.startsWith("T")) |
				(className!=null && className.startsWith("V")) |
				(className!=null && className.startsWith("J")) 
			){
				appearance=appearanceM6ClassA;
			}
			else if(className!=null&&className.startsWith("B"))
				appearance=appearanceM6ClassB;
			else
				appearance=appearanceM6Default;
		}
		else if(fm==5890)
		{
			if( 
				(className!=null && className.startsWith("A")) |
				(className!=null && className.startsWith("T")) |
				(className!=null && className.startsWith("V")) |
				(className!=null && className.startsWith("J")) 
			){
				appearance=appearanceM7ClassA;
			}
			else if(className!=null&&className.startsWith("B"))
				appearance=appearanceM7ClassB;
			else
				appearance=appearanceM7Default;
		}
		else if(fm==6146)
		{
			if( 
				(className!=null && className.startsWith("A")) |
				(className!=null && className.startsWith("T")) |
				(className!=null && className.startsWith("V")) |
				(className!=null && className.startsWith("J")) 
			){
				appearance=appearanceM8ClassA;
			}
			else if(className!=null&&className.startsWith("B"))
				appearance=appearanceM8ClassB;
			else
				appearance=appearanceM8Default;
		}
		else if(fm==6402)
		{
			if( 
				(className!=null && className.startsWith("A")) |
				(className!=null && className.startsWith("T")) |
				(className!=null && className.startsWith("V")) |
				(className!=null && className.startsWith("J")) 
			){
				appearance=appearanceM9ClassA;
			}
			else if(className!=null&&className.startsWith("B"))
				appearance=appearanceM9ClassB;
			else
				appearance=appearanceM9Default;
		}
		else if(fm==6690)
		{
			if( 
				(className!=null && className.startsWith("A")) |
				(className!=null && className.startsWith("T")) |
				(className!=null && className.startsWith("V")) |
				(className!=null && className.startsWith("J")) 
			){
				appearance=appearanceMAClassA;
			}
			else if(className!=null&&className.startsWith("B"))
				appearance=appearanceMAClassB;
			else
				appearance=appearanceMADefault;
		}
		else if(fm==4100)
		{
			if( 
				(className!=null && className.startsWith("A")) |
				(className!=null && className.startsWith("T")) |
				(className!=null && className.startsWith("V")) |
				(className!=null && className.startsWith("J")) 
			){
				appearance=appearanceWNClassA;
			}
			else if(className!=null&&className.startsWith("B"))
				appearance=appearanceWNClassB;
			else
				appearance=appearanceWNDefault;
		}
		else if(fm==4612)
		{
			if( 
				(className!=null && className.startsWith("A")) |
				(className!=null && className.startsWith("T")) |
				(className!=null && className.startsWith("V")) |
				(className!=null && className.startsWith("J")) 
			){
				appearance=appearanceWEClassA;
			}
			else if(className!=null&&className.startsWith("B"))
				appearance=appearanceWEClassB;
			else
				appearance=appearanceWEDefault;
		}
		else if(fm==8192)
		{
			if( 
				(className!=null && className.startsWith("A")) |
				(className!=null && className.startsWith("T")) |
				(className!=null && className.startsWith("V")) |
				(className!=null && className.startsWith("J")) 
			){
				appearance=appearanceF1ClassA;
			}
			else if(className!=null&&className.startsWith("B"))
				appearance=appearanceF1ClassB;
			else
				appearance=appearanceF1Default;
		}
		else if(fm==264)
		{
			appearance=appearanceL1;
		}
		else if(fm==520)
		{
			appearance=appearanceL2;
		}
		else if(fm==776)
		{
			appearance=appearanceL3;
		}
		else if(fm==2)
		{
			appearance=appearanceMode2;
		}
		else if(fm==2824)
		{
			appearance=appearanceMode2824;
		}
		else if(fm==3080)
		{
			appearance=appearanceMode3080;
		}
		else if(fm==41488)
		{
			appearance=appearanceHighlight;
		}
		else if(fm==40976)
		{
			appearance=appearanceMode40976;
		}
		else if(fm==42000)
		{
			appearance=appearanceMode42000;
		}
		else if(fm==43024)
		{
			appearance=appearanceMode43024;
		}
		else if(fm==256)
		{
			appearance=appearanceMode256;
		}
		else if(fm==2577){
			appearance=appearanceB;
		}
		else if(fm==3329){
			appearance=appearanceC;
		}
		else if(fm==301989888)
			appearance=appearanceF2S;
		else
			appearance=appearanceA;	

		return appearance;
	}

	/**
	 * Builds Rx × Ry × Rz from angles in degrees, leaving out zero angles. (0, 90, 0) gives axis
	 * (0, 1, 0) and angle π/2.
	 */
	public static AxisAngle4f degreesToAxisAngle(Vector3f angles)
	{
		Transform3D transform=new Transform3D();
		
		Transform3D t;
		
		if(angles.x != 0.0f)
			transform.rotX(angles.x*(Math.PI/180.0));
		
		if(angles.y != 0.0f)
		{
			t=new Transform3D();
			t.rotY(angles.y*(Math.PI/180.0));
		
			transform.mul(t);
		}
		
		if(angles.z != 0.0f)
		{
			t=new Transform3D();
			t.rotZ(angles.z*(Math.PI/180.0));
			
			transform.mul(t);
		}
		
		Quat4f quat=new Quat4f();
		
		transform.get(quat);
		
		AxisAngle4f r=new AxisAngle4f();
		
		r.set(quat);
		
		return r;
	}

	/**
	 * Converts radians to degrees; π/2 gives 90.
	 */
	public static double radiansToDegrees(double r){
		double d=r*(180.0/Math.PI);
		
		normalizeAngle(d);
		
		return d;
	}
	
	/**
	 * Keeps the sign and brings the size below 360: 370 gives 10, -370 gives -10, 360 gives 0 and
	 * 0 gives 0. Values strictly between -360 and 360 come back unchanged. NaN fails both tests
	 * and gives 0.
	 */
	public static final double normalizeAngle(double angle){
			if(angle>0.0)
		if(angle>=360.0)
			return(angle%360.0);
		else
			return(angle);
			
		if(angle<0.0)
		if(angle<=-360.0)
			return(angle%(-360.0));
		else
			return(angle);
			
			return(0.0);
	}
	
	/**
	 * Returns whole degrees as {attitude, heading, bank}. test rescales by 2/len, so a non-unit
	 * quaternion gives the same angles as its normalised form, and a zero quaternion makes test 0.
	 * When cy is at most about 1.9e-6, attitude is set to 180 and heading comes from other matrix
	 * terms.
	 */
	public static double[] quaternionToRoundedEuler(Quat4d r){
		double[] angles={0.0, 0.0, 0.0};
		double sqw, sqx, sqy, sqz;
		double len;

		double test;

		sqw=r.w*r.w;
		sqx=r.x*r.x;
		sqy=r.y*r.y;
		sqz=r.z*r.z;

		test=0.0;
		len=sqx+sqy+sqz+sqw;
   if(len>0.0)
				test=2/len;

		double heading, attitude, bank;
		double yz, xy;
		
		double xz=test*(r.x*r.z+r.w*r.y);
		yz=test*(r.y*r.z-r.w*r.x);
		double zz=1-test*(r.x*r.x+r.y*r.y);
		
		double cy=Math.sqrt(zz*zz+xz*xz);
		
		if(cy>1.90734864e-6){
				double yx=test*(r.x*r.y+r.w*r.z);
				double yy=1.0-test*(sqx+sqz);

				attitude=0.0-Math.atan2(xz, zz);
				angles[0]=Math.round(radiansToDegrees(attitude));
				bank=Math.atan2(-yz, cy);
   angles[2]=Math.round(radiansToDegrees(bank));
				heading=Math.atan2(yx, yy);
				angles[1]=Math.round(radiansToDegrees(heading));			
		}
		else{
				double xx=1.0-test*(sqy+sqz);
				xy=test*(r.x*r.y-r.w*r.z);
				
				attitude=Math.PI;
				angles[0]=Math.round(radiansToDegrees(attitude));
				bank=Math.atan2(-yz, cy);
				angles[2]=Math.round(radiansToDegrees(bank));
				heading=Math.atan2(-xy, xx);
				angles[1]=Math.round(radiansToDegrees(heading));			
		}
		
		return angles;
	}

/**
 * Returns radians as {heading, attitude, bank}. test is compared with 0.499 times the squared
 * length, so the quaternion need not be unit length. At either pole, heading takes the whole turn
 * from x and w, attitude is ±π/2 and bank is 0.
 */
public static double[] quaternionToEulerRadians(Quat4d q){
	   double r[]=new double[3];

   double sqw=q.w*q.w;
			double sqx=q.x*q.x;
			double sqy=q.y*q.y;
			double sqz=q.z*q.z;
			double unit=sqx+sqy+sqz+sqw; // if normalised is one, otherwise is correction factor
			double test=q.x*q.y+q.z*q.w;
			
			if(test>0.499*unit){ // singularity at north pole
   r[0]=2*Math.atan2(q.x, q.w);
				r[1]=Math.PI/2;
				r[2]=0;
   }
			else if(test<-0.499*unit){ // singularity at south pole
   r[0]=-2*Math.atan2(q.x, q.w);
				r[1]=-Math.PI/2;
				r[2]=0;
			}
			else
			{
   r[0]=Math.atan2(2*q.y*q.w-2*q.x*q.z, sqx-sqy-sqz+sqw);
   r[1]=Math.asin(2*test/unit);
   r[2]=Math.atan2(2*q.x*q.w-2*q.y*q.z, -sqx+sqy-sqz+sqw);
			}
			return r;
}

/**
 * The degree form for a unit quaternion: testq is compared with 0.499 without scaling by the
 * length, and the formulas use 1 - 2(...) in place of the squared terms.
 */
public static double[] quaternionToEulerDegrees(Quat4d q){
	   double r[]={0.0, 0.0, 0.0};

   double testq=q.x*q.y+q.z*q.w;
			double sqx, sqy, sqz;
			
			if(testq>0.499){ // singularity at north pole
   r[0]=2*Math.atan2(q.x, q.w);
				r[1]=90.0;
				r[2]=0;
   
   r[0]*=(180/Math.PI);
   }
			else if(testq<-0.499){ // singularity at south pole
				r[0]=-2*Math.atan2(q.x, q.w);
				r[1]=-90.0;
				r[2]=0;

    r[0]*=(180/Math.PI);
   }
			else
			{
   sqx=q.x*q.x;
   sqy=q.y*q.y;
   sqz=q.z*q.z;
			 r[0]=Math.atan2(2*q.y*q.w-2*q.x*q.z, 1-2*sqy-2*sqz);
			 r[1]=Math.asin(2*testq);
			 r[2]=Math.atan2(2*q.x*q.w-2*q.y*q.z, 1-2*sqx-2*sqz);
   
   r[0]*=(180/Math.PI);
   r[1]*=(180/Math.PI);
   r[2]*=(180/Math.PI);
			}
			
			return r;
}

    static String currentName;

    static final int UNIT_STEP = 1;

    static final int LARGE_STEP = 10;

    static final int BORDER = 10;

    /** Quarter turn about the X axis. */
    public static final AxisAngle4f QUARTER_TURN_X = new AxisAngle4f(-1.0f, 0.0f, 0.0f, -1.5707964f);

    static ColoringAttributes coloringAttributes = new ColoringAttributes(1.0f, 0.0f, 0.0f, ColoringAttributes.NICEST);

    /** The Constant RED_COLOR. */
    static final Color3f RED_COLOR = new Color3f(1.0f, 0.0f, 0.0f);

    /** The Constant GREEN. */
    static final Color3f GREEN = new Color3f(0.0f, 1.0f, 0.0f);

    private static float defaultExtent = 690.0f;

    /**
     * Convert Quaternion to Euler angle rotation (in degrees). <p> Rotations are applied about X
     * axis (pitch), then (new) Y axis (yaw or heading), then (new) Z axis (roll).
     * 
     * @param q Quaternion
     * @return Array containing Euler angle rotation about X, Y, Z axes
     */
    public static double[] quaternionToEuler(Quat4d q) {
        // Uses the same formulas and pole tests as quaternionToEulerRadians, scaled by RAD_TO_DEG,
        // so euler[0] comes from the y·w and x·z terms.
        double[] euler = {0.0, 0.0, 0.0};

        double sqw = q.w * q.w;
        double sqx = q.x * q.x;
        double sqy = q.y * q.y;
        double sqz = q.z * q.z;
        double unit = sqx + sqy + sqz + sqw; // if normalised is one, otherwise is correction factor
        double test = q.x * q.y + q.z * q.w;
        if (test > 0.499 * unit) { // singularity at north pole
            euler[0] = 2.0 * Math.atan2(q.x, q.w) * RAD_TO_DEG;
            euler[1] = 90.0;
            euler[2] = 0.0;
        } else if (test < -0.499 * unit) { // singularity at south pole
            euler[0] = -2.0 * Math.atan2(q.x, q.w) * RAD_TO_DEG;
            euler[1] = -90.0;
            euler[2] = 0.0;
        } else {
            euler[0] =
                    Math.atan2(2.0 * q.y * q.w - 2.0 * q.x * q.z, sqx - sqy - sqz + sqw) * RAD_TO_DEG;
            euler[1] = Math.asin(2.0 * test / unit) * RAD_TO_DEG;
            euler[2] =
                    Math.atan2(2.0 * q.x * q.w - 2.0 * q.y * q.z, -sqx + sqy - sqz + sqw) * RAD_TO_DEG;
        }

        return euler;
    }

    /**
     * Convert Axis - Angle to Euler angle rotation (in degrees). <p> Rotations are applied about X
     * axis (pitch), then (new) Y axis (yaw or heading), then (new) Z axis (roll).
     * 
     * @param x The X component of the axis
     * @param y The Y component of the axis
     * @param z The Z component of the axis
     * @param a The angle (in radians)
     * @return Array containing Euler angle rotation about X, Y, Z axes
     */
    public static double[] axisAngleToEuler(double x, double y, double z, double a) {
        // A zero angle or zero axis gives {0, 0, 0}. The axis is normalised first, so (0, 2, 0)
        // and (0, 1, 0) give the same result.
        double[] euler = new double[3];

        if (a == 0.0) {
            return euler;
        }

        double sa = Math.sin(a);
        double ca = Math.cos(a);
        double t = 1 - ca;
        double l = Math.sqrt(x * x + y * y + z * z);
        if (l == 0.0) {
            return euler;
        }

        // Let's make sure it's a unit vector
        x /= l;
        y /= l;
        z /= l;

        // test is the matrix term x·y·(1 − cos a) + z·sin a; beyond ±0.998 the pole formulas are
        // used.
        double test = x * y * t + z * sa;
        if (test > 0.998) { // singularity at north pole
            euler[0] = 2 * Math.atan2(x * Math.sin(a / 2.0), Math.cos(a / 2.0));
            euler[1] = Math.PI / 2.0;
            euler[2] = 0.0;
        } else if (test < -0.998) { // singularity at south pole
            euler[0] = -2 * Math.atan2(x * Math.sin(a / 2.0), Math.cos(a / 2.0));
            euler[1] = -Math.PI / 2.0;
            euler[2] = 0.0;
        } else {
            euler[0] = Math.atan2(y * sa - x * z * t, 1 - (y * y + z * z) * t);
            euler[1] = Math.asin(x * y * t + z * sa);
            euler[2] = Math.atan2(x * sa - y * z * t, 1 - (x * x + z * z) * t);
        }

        euler[0] *= RAD_TO_DEG;
        euler[1] *= RAD_TO_DEG;
        euler[2] *= RAD_TO_DEG;

        return euler;
    }

    /**
     * Loads a model file into the returned loader.
     * 
     * @param filename the filename
     * @param flags the load flags, -1 to take them from the part
     * @param owner the part or option the model belongs to
     * @return the loaded model data, or null
     */
    static GeometryData loadModel(String filename, int flags, Object owner) {
        // Returns null for an empty name or a missing resource. If load throws one of the caught
        // exceptions, the message goes to standard error and the GeometryData created before the
        // load is still returned.
        GeometryData loadedGeometry;

        if (filename == null || filename.length() == 0) {
            return null;
        }

        loadedGeometry = null;

        try {
            URL resource = System180.class.getResource("/models/" + filename + ".obj"); // $NON-NLS-1$
            if (resource == null) {
                return null;
            }

            // Faces are triangulated and stripified; the crease angle of -1 is passed to
            // GeometryData unchanged.
            int objectFileFlags = ObjectFile.TRIANGULATE | ObjectFile.STRIPIFY;

            float creaseAngle = -1.0f;
            loadedGeometry = new GeometryData(objectFileFlags, creaseAngle);

            loadedGeometry.load(resource);

            // let the part or option adjust the loaded coordinates
            if (owner instanceof Component2) {
                // -1 is resolved from the part only for a Component2. Flags of 0 leave the
                // coordinates as loaded.
                if (flags == -1) {
                    flags = ((Component2) owner).getGeometryFlags(0);
                }

                if (flags != 0) {
                    ArrayList coord = loadedGeometry.getCoordList();
                    ((Component2) owner).applyCoordinateList(coord, flags);
                }

            } else if (owner instanceof Option) {
                // An Option receives flags unchanged, including -1.
                if (flags != 0) {
                    ArrayList coord = loadedGeometry.getCoordList();
                    ((Option) owner).transformCoords(coord, flags);
                }
            }

        } catch (FileNotFoundException e) {
            System.err.println(e + " filename: " + filename);
        } catch (ParsingErrorException e) {
            System.err.println(e);
        } catch (IncorrectFormatException e) {
            System.err.println(e);
        }

        return loadedGeometry;
    }

    /**
     * Loads a model file into a {@link Geometry}. Results are cached unless the 0x1000 bit of
     * the flags is set; the 0x2000 bit selects the alternative geometry creation.
     * 
     * @param filename the filename
     * @param flags the load flags, -1 to take them from the part
     * @param owner the part or option the model belongs to
     * @return the geometry
     */
    static Geometry loadGeometry(String filename, int flags, Object owner) {
        // Unlike loadModel, a failed load returns null, because loadedGeometry is set only after
        // the geometry is built. With a null owner no key is made, so the result is neither cached
        // nor tagged.
        Geometry loadedGeometry;

        if (filename == null || filename.length() == 0) {
            return null;
        }

        loadedGeometry = null;

        String loadLabel = null;

        if (owner != null && (flags & 0x1000) == 0) {
            // These specific types must be tested before the generic Component2 branch. They are
            // cast to Component2, so they would otherwise fall into it. For these three the key is
            // the prefix alone, so every filename loaded for the same prefix gets whichever
            // geometry was cached first.
            if (owner instanceof GX | owner instanceof KX | owner instanceof D_) {
                loadLabel = ((Component2) owner).getPrefix();
            } else if (owner instanceof XKD | owner instanceof XKM) {
                loadLabel = ((Component2) owner).getPrefix() + filename;
            } else if (owner instanceof B_ | owner instanceof UB) {
                // getPrefix must return at least 14 characters here, since substring(0, 14) throws
                // otherwise. The option text is always read in German, so the key does not depend
                // on the display language.
                loadLabel =
                        ((Component2) owner).getPrefix().substring(0, 14)
                                + ((Component2) owner).getLocalizedOptionText(Locale.GERMAN, true) + filename;
            } else if (owner instanceof Component2) {
                loadLabel = ((Component2) owner).getPrefix().substring(0, 14) + filename;
            } else if (owner instanceof Option) {
                loadLabel = ((Option) owner).getId() + filename;
            } else {
                loadLabel = filename;
            }

            // Check cache for previously created Geometry

            if (geometryCache.containsKey(loadLabel)) {
                return (Geometry) geometryCache.get(loadLabel);
            }

        }

        try {
            URL resource = System180.class.getResource("/models/" + filename + ".obj"); // $NON-NLS-1$
            int objectFileFlags = ObjectFile.TRIANGULATE | ObjectFile.STRIPIFY;

            float creaseAngle = -1.0f;

            GeometryData localGeometryData = new GeometryData(objectFileFlags, creaseAngle);

            localGeometryData.load(resource);

            // let the part or option adjust the loaded coordinates
            if (owner instanceof Component2) {
                if (flags == -1) {
                    flags = ((Component2) owner).getGeometryFlags(0);
                }
                if (flags != 0) {
                    ArrayList coord = localGeometryData.getCoordList();
                    ((Component2) owner).applyCoordinateList(coord, flags);
                }

            } else if (owner instanceof Option) {
                if (flags != 0) {
                    ArrayList coord = localGeometryData.getCoordList();
                    ((Option) owner).transformCoords(coord, flags);
                }
            }

            // The flags here are the resolved ones, so a -1 from a Component2 owner has already
            // been replaced by its geometry flags. Bit 0x2000 picks createGeometry(false).
            if ((flags & 0x2000) != 0) {
                loadedGeometry = localGeometryData.createGeometry(false);
            } else {
                loadedGeometry = localGeometryData.createDefaultGeometry();
            }

            // These capabilities let picking intersect the geometry and let callers read its
            // format, coordinates, count and normals after it is live.
            loadedGeometry.setCapability(Geometry.ALLOW_INTERSECT);
            loadedGeometry.setCapability(GeometryArray.ALLOW_FORMAT_READ);
            loadedGeometry.setCapability(GeometryArray.ALLOW_COORDINATE_READ);
            loadedGeometry.setCapability(GeometryArray.ALLOW_COUNT_READ);
            loadedGeometry.setCapability(GeometryArray.ALLOW_NORMAL_READ);

            if (loadLabel != null) {
                loadedGeometry.setUserData(loadLabel);

                // The key is stored as user data even when bit 0x1000 keeps the geometry out of
                // the cache.
                if ((flags & 0x1000) == 0) {
                    geometryCache.put(loadLabel, loadedGeometry);
                }
            }

        } catch (FileNotFoundException e) {
            System.err.println(e + " filename: " + filename);
        } catch (ParsingErrorException e) {
            System.err.println(e);
        } catch (IncorrectFormatException e) {
            System.err.println(e);
        }

        return loadedGeometry;
    }

    /**
     * Appearance for mode.
     * 
     * @param mode the appearance mode
     * @return the appearance
     */
    private static Appearance appearanceForMode(int mode) {
        // No texture is passed; the default planes are used only by modes that generate texture
        // coordinates, and those then get a null texture.
        return createAppearance(mode, new Vector4f(1, 0, 0, 0), new Vector4f(0, 1, 0, 0), null);
    }

    /**
     * Creates an appearance for the specified geometry modes
     * 
     * @param mode the appearance mode
     * @param uSet the vector multiplied by U texture channel to determine texels
     * @param vSet the vector multiplied by V texture channel to determine texels
     * @param texture or <code>null</code> for no texture
     * @return the appearance
     */
    private static Appearance createAppearance(int mode, Vector4f uSet, Vector4f vSet,
            Texture texture) {
        // Builds a new Appearance whose user data is mode. The polygon attributes are the shared
        // static object, so the constructor's cull face reaches every appearance; the colouring
        // attributes are whatever coloringAttributes holds at that moment. Modes are tested in
        // order: 2561, 2577, 3329, then any mode with bit 0x4, then the listed finish codes, then
        // single codes. An unlisted mode keeps a default Material.
        if (uSet == null) {
            uSet = new Vector4f(1, 0, 0, 0);
        }

        if (vSet == null) {
            vSet = new Vector4f(0, 1, 0, 0);
        }

        float shininess = 52.0f;

        Appearance localAppearance = new Appearance();
        localAppearance.setUserData(mode);
        localAppearance.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_READ);
        localAppearance.setCapability(Appearance.ALLOW_MATERIAL_READ);
        localAppearance.setCapability(Appearance.ALLOW_TEXTURE_READ);

        // Set appearance attributes here
        localAppearance.setPolygonAttributes(polygonAttributes);
        localAppearance.setColoringAttributes(coloringAttributes);

        Material material = new Material();
        material.setCapability(Material.ALLOW_COMPONENT_READ);

        if (mode == 2561) {
            material.setDiffuseColor(new Color3f(0.98f, 0.96f, 0.96f));

            material.setShininess(shininess);
        } else if (mode == 2577) {
            material.setDiffuseColor(new Color3f(0.08f, 0.08f, 0.08f));
            material.setShininess(62f);
        } else if (mode == 3329) {
            material.setDiffuseColor(new Color3f(0.28f, 0.28f, 0.28f));
            material.setShininess(96f);

        } else if ((mode & 4) != 0) {

            material.setDiffuseColor(0.12f, 0.12f, 0.12f);
            material.setShininess(12f);

            localAppearance.setTexture(texture);

            // Texture coordinates come from object coordinates: plane (1, 0, 0, 0) gives s = x.
            // The texture transform scales them by 0.0025, so the texture repeats every 400 model
            // units and a part 720 wide shows it 1.8 times.
            TexCoordGeneration tcg =
                    new TexCoordGeneration(TexCoordGeneration.OBJECT_LINEAR, TexCoordGeneration.TEXTURE_COORDINATE_2,
                            uSet, vSet);
            tcg.setCapability(TexCoordGeneration.ALLOW_PLANE_READ);
            tcg.setCapability(TexCoordGeneration.ALLOW_PLANE_WRITE);
            localAppearance.setTexCoordGeneration(tcg);
            Transform3D texTransform = new Transform3D();
            texTransform.setScale(0.0025);

            TextureAttributes texAttr =
                    new TextureAttributes(TextureAttributes.REPLACE, texTransform, new Color4f(), TextureAttributes.NICEST);

            localAppearance.setTextureAttributes(texAttr);
        } else if (mode == 258
                | mode == 770
                | mode == 1026
                | mode == 1282
                | mode == 5122
                | mode == 5378
                | mode == 5634
                | mode == 5890
                | mode == 6146
                | mode == 6402
                | mode == 6690
                | mode == 264
                | mode == 520
                | mode == 776) {
            // applyMaterialColor sets the diffuse colour for this finish code.
            applyMaterialColor(material, mode);
            material.setShininess(48f);

            localAppearance.setTexture(texture);

            TexCoordGeneration tcg =
                    new TexCoordGeneration(TexCoordGeneration.OBJECT_LINEAR, TexCoordGeneration.TEXTURE_COORDINATE_2,
                            uSet, vSet);
            localAppearance.setTexCoordGeneration(tcg);
            Transform3D texTransform = new Transform3D();
            texTransform.setScale(0.0025);

            TextureAttributes texAttr =
                    new TextureAttributes(TextureAttributes.REPLACE, texTransform, new Color4f(), TextureAttributes.NICEST);

            localAppearance.setTextureAttributes(texAttr);

        } else if (mode == 8192) {
            material.setAmbientColor(0.2f, 0.2f, 0.2f);
            material.setEmissiveColor(0.2f, 0.2f, 0.2f);
            material.setSpecularColor(0.2f, 0.2f, 0.2f);
            material.setDiffuseColor(0.2f, 0.2f, 0.2f);
            material.setShininess(2f);

            localAppearance.setTexture(texture);

            TexCoordGeneration tcg =
                    new TexCoordGeneration(TexCoordGeneration.OBJECT_LINEAR, TexCoordGeneration.TEXTURE_COORDINATE_2,
                            uSet, vSet);
            tcg.setCapability(TexCoordGeneration.ALLOW_PLANE_READ);
            tcg.setCapability(TexCoordGeneration.ALLOW_PLANE_WRITE);
            localAppearance.setTexCoordGeneration(tcg);
            Transform3D texTransform = new Transform3D();

            // 0.0012 repeats the F1 texture about every 833 model units.
            texTransform.setScale(0.0012);

            TextureAttributes texAttr =
                    new TextureAttributes(TextureAttributes.REPLACE, texTransform, new Color4f(
                            0.1f, 0.1f, 0.1f, 0.5f), TextureAttributes.NICEST);
            localAppearance.setTextureAttributes(texAttr);

        } else if (mode == 301989888) {
            material.setDiffuseColor(0.12f, 0.12f, 0.12f);
            material.setShininess(48f);

            localAppearance.setTexture(texture);
            // Code 301989888 uses the geometry's own texture coordinates, scaled by 0.02.
            localAppearance.setTexCoordGeneration(null);
            Transform3D texTransform = new Transform3D();
            texTransform.setScale(0.02);

            TextureAttributes texAttr =
                    new TextureAttributes(TextureAttributes.REPLACE, texTransform, new Color4f(), TextureAttributes.NICEST);

            localAppearance.setTextureAttributes(texAttr);
        } else if (mode == 514) {
            material.setDiffuseColor(0.12f, 0.12f, 0.12f);
            material.setShininess(48f);
        } else if (mode == 256) {
            material.setDiffuseColor(0.12f, 0.12f, 0.12f);
            material.setShininess(48f);
        } else if (mode == 2) {
            material.setDiffuseColor(0.2f, 0.2f, 0.2f);
            material.setShininess(20f);
        } else if (mode == 2824) {
            material.setDiffuseColor(0.1f, 0.1f, 0.1f);
        } else if (mode == 3080) {
            material.setDiffuseColor(.5f, .5f, .5f);
        } else if (mode == 40976) {
            material.setDiffuseColor(RED_COLOR);
            material.setShininess(shininess);
        } else if (mode == 42000) {
            // transparent red
            TransparencyAttributes transparency =
                    new TransparencyAttributes(TransparencyAttributes.NICEST, 0.4f, TransparencyAttributes.BLEND_SRC_ALPHA, TransparencyAttributes.BLEND_ONE_MINUS_SRC_ALPHA);

            transparency.setCapability(TransparencyAttributes.ALLOW_VALUE_READ);

            localAppearance.setTransparencyAttributes(transparency);
            // Depth test on, depth writes off, and an alpha test that passes values greater than
            // 0.
            RenderingAttributes ra =
                    new RenderingAttributes(true, false, 0f, RenderingAttributes.GREATER);
            localAppearance.setRenderingAttributes(ra);

            material.setAmbientColor(1.0f, 0.0f, 0.0f);
            material.setEmissiveColor(1.0f, 0.0f, 0.0f);
            material.setDiffuseColor(1.0f, 0.0f, 0.0f);
            material.setSpecularColor(1.0f, 0.0f, 0.0f);
            material.setShininess(0f);

        } else if (mode == 43024) {
            // fully transparent
            TransparencyAttributes transparency =
                    new TransparencyAttributes(TransparencyAttributes.NICEST, 1.0f, TransparencyAttributes.BLEND_SRC_ALPHA, TransparencyAttributes.BLEND_ONE_MINUS_SRC_ALPHA);

            transparency.setCapability(TransparencyAttributes.ALLOW_VALUE_READ);

            localAppearance.setTransparencyAttributes(transparency);
            RenderingAttributes ra =
                    new RenderingAttributes(true, false, 0f, RenderingAttributes.GREATER);
            localAppearance.setRenderingAttributes(ra);

        } else if (mode == 41232) {
            material.setAmbientColor(GREEN);
            material.setEmissiveColor(GREEN);
            material.setDiffuseColor(0.4f, 1.0f, 0.4f);
            material.setSpecularColor(GREEN);
            material.setShininess(shininess);
        } else if (mode == 41488) {
            // The same translucent settings applyAppearance uses for D1, here for
            // appearanceHighlight.
            TransparencyAttributes transparency =
                    new TransparencyAttributes(TransparencyAttributes.NICEST, 0.825f, TransparencyAttributes.BLEND_SRC_ALPHA, TransparencyAttributes.BLEND_ONE_MINUS_SRC_ALPHA);

            transparency.setCapability(TransparencyAttributes.ALLOW_VALUE_READ);

            localAppearance.setTransparencyAttributes(transparency);
            RenderingAttributes ra =
                    new RenderingAttributes(true, false, 0f, RenderingAttributes.GREATER);
            localAppearance.setRenderingAttributes(ra);
            material.setDiffuseColor(0.8f, 0.9f, 0.9f);
            material.setShininess(30f);
        }

        localAppearance.setMaterial(material);

        return localAppearance;
    }

    /**
     * Apply material color.
     * 
     * @param material the material
     * @param mode the mode
     */
    private static void applyMaterialColor(Material material, int mode) {
        // Looks up 0 to 255 channel values per code written in hex; 0x102 is 258, the MW code, and
        // gives 235, 235, 236, about 0.92 each after dividing by 255. An unlisted code, such as
        // 6690, gets 31 in every channel.
        int r =
                mode == 0x302 ? 203 : mode == 0x402 ? 82 : mode == 0x502 ? 215 : mode == 0x1402 ? 248
                        : mode == 0x1502 ? 198
                                : mode == 0x1602 ? 103 : mode == 0x1702 ? 30 : mode == 0x1802 ? 160
                                        : mode == 0x1902 ? 78 : mode == 0x202 ? 22
                                                : mode == 0x102 ? 235 : mode == 0x108 ? 228
                                                        : mode == 0x208 ? 145 : mode == 0x308 ? 66
                                                                : 0x1f;
        int g =
                mode == 0x302 ? 196 : mode == 0x402 ? 79 : mode == 0x502 ? 218 : mode == 0x1402 ? 242
                        : mode == 0x1502 ? 203
                                : mode == 0x1602 ? 148 : mode == 0x1702 ? 67 : mode == 0x1802 ? 62
                                        : mode == 0x1902 ? 37 : mode == 0x202 ? 23
                                                : mode == 0x102 ? 235 : mode == 0x108 ? 221
                                                        : mode == 0x208 ? 137 : mode == 0x308 ? 63
                                                                : 0x1f;
        int b =
                mode == 0x302 ? 185 : mode == 0x402 ? 80 : mode == 0x502 ? 220 : mode == 0x1402 ? 117
                        : mode == 0x1502 ? 76
                                : mode == 0x1602 ? 170 : mode == 0x1702 ? 108 : mode == 0x1802 ? 59
                                        : mode == 0x1902 ? 68 : mode == 0x202 ? 22
                                                : mode == 0x102 ? 236 : mode == 0x108 ? 211
                                                        : mode == 0x208 ? 140 : mode == 0x308 ? 65
                                                                : 0x1f;

        material.setDiffuseColor(r / 255f, g / 255f, b / 255f);
    }

    public static void logAssertFileProperties() {
        System.out.println("assertFileProperties");
    }

    /**
     * Refresh.
     * 
     * @param inactiveToo whether to update before recalculating
     */
    public static void refresh(boolean inactiveToo) {
        // refresh(true) also recomputes extents, centres the view and may show help. Both forms
        // then recalculate totals through system, which setViewContainer must have set.
        if (inactiveToo) {
            AppearanceFactory.updateBounds();
        }

        system.recalculateTotals();
    }

    /**
     * Confirm divide.
     * 
     * @param module the module
     * @param answer the previous decision, 0 to ask the user
     * @return 1 to continue, -1 if cancelled
     */
    public static int confirmDivide(Component2 module, int answer) {
        // A non-zero answer is a decision already taken and is returned unchanged without showing the
        // dialog.
        if (answer == 0) {
            // The first button is cancel and is also the default, so YES_OPTION (index 0) means
            // cancel and gives -1. Any other result gives 1.
            String[] options =
                    {UIManager.getString("OptionPane.cancelButtonText", system.locale),
                            System180.messages.getString("continueButtonText")};
            int decision =
                    JOptionPane.showOptionDialog(system, System180.messages.getString("divide.err4.msg"), "",
                            JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]); // default button title

            if (decision != JOptionPane.YES_OPTION) {
                answer = 1;
            } else {
                answer = -1;
            }
        }
        return answer;
    }

    /**
     * Reset entries.
     */
    public static void resetEntries() {
        Object obj;
        FurnitureModule bc;

        for (int i = 0; i < elements.size(); i++) {
            obj = elements.get(i);
            if (obj instanceof FurnitureModule) {
                bc = (FurnitureModule) obj;
                // & binds tighter than |, so this is 0xf0 | (0xc & ownFaces). The upper four bits
                // are always set, bits 0x0c are kept from ownFaces and bits 0x03 are cleared.
                // Example: ownFaces = 0x0f gives 0xfc.
                bc.updateSides(0xf0 | 0xc & bc.ownFaces, null);
            }
        }
    }

    /**
     * Find min entry.
     * 
     * @return the base cabinet
     */
    public static FurnitureModule findMinEntry() {
        // Starts with the first module, so an empty list throws. A module replaces the current one
        // when any of its x, y or z is smaller, so the result depends on list order: with (0, 0,
        // 5) then (5, 5, 0), the second wins although its x is larger.
        FurnitureModule min = elements.get(0);
        FurnitureModule bc; // base cabinet

        Object obj;

        for (int i = 1; i < elements.size(); i++) {
            obj = elements.get(i);
            if (obj instanceof FurnitureModule) {
                bc = (FurnitureModule) obj;
                if (bc.translation.x < min.translation.x || bc.translation.y < min.translation.y
                        || bc.translation.z < min.translation.z) {
                    min = bc;
                }
            }
        }

        return min;
    }
	final static int MODE_ONE = 1;

	final static int MAX_FACES = 5;

	Bounds bounds;

	static MenuItem menuItem;

	static boolean measuresShown = false;

	static boolean extendMode = false;

	static boolean sceneFlag = false;

	public static Matrix4d getTransform() {
		// Returns the camera behavior's translation matrix.
		return cameraBehavior.getTranslateMatrix();
	}

	public static void translateElements(float dx, float dy, boolean absolute) {

		// Passes the offset to each module's updateNeighbour.
		for (int i = 0; i < elements.size(); i++) {
			Object node = elements.get(i);
			if (node instanceof FurnitureModule) {
				((FurnitureModule) node).updateNeighbour(dx, dy, absolute);
			}
		}
	}

	static void setMeasuresShown(boolean flag) {
		// Showing rebuilds the measures from the current modules into contentGroup, replacing its
		// children. Hiding clears them and drops the grid, so the next show builds a new one.
		// updateBounds calls this with true to rebuild after changes.
		if (flag) {
			if (measureGrid == null) {
				measureGrid = new MeasureGrid();
			}
			contentGroup.removeAllChildren();
			contentGroup.addChild(measureGrid.buildMeasures(
					AppearanceFactory
							.getElements(), true, false));
		} else {
			clearMeasure();
			measureGrid = null;
		}
		measuresShown = flag;
	}

	static void clearMeasure() {
		if (measuresShown)
			contentGroup.removeAllChildren();
	}

	public void extend(CompoundEdit edit) {
		// Toggles freeze mode. Each child's highlight follows the new mode and the frozen part
		// list is cleared; on entering, the price list is requested for the empty list. The undo
		// edit calls extend(null) by reflection, which toggles back without adding another edit.
		for (int i = 0; i < elements.size(); i++) {
			FurnitureModule elem = elements
					.get(i);
			Iterator subNodes = elem.getChildren();
			while (subNodes.hasNext()) {
				Component2 n = (Component2) subNodes.next();
				n.setHighlighted(!extendMode);
			}
		}
		// einfrieren oder einfrieren aufheben
		System180.frozenParts.clear();
		if (!extendMode) {
			system.requestPriceList(System180.frozenParts);
		}
		extendMode = !extendMode;
		System180.setFreezeState(extendMode);
		system.setModified(true);
		AppearanceFactory.refresh(false);
		// Undo-Eintrag
		if (edit != null) {
			try {
				Class[] argTypes = { CompoundEdit.class };
				Object[] args = { null };
				Method m = getClass().getMethod("extend", argTypes);
				MethodInvocationEdit me = new MethodInvocationEdit(
						this,
						m, args);
				edit.addEdit(me);
			} catch (NoSuchMethodException nsmx) {
				nsmx.printStackTrace();
			} catch (SecurityException sx) {
				sx.printStackTrace();
			}
		}
	}

	public static void freezeComponent(Component2 part) {
		System.out.println("P3D.freezeC(" + part + ")");
		// Acts only in freeze mode: a frozen part is unhighlighted and removed from the frozen
		// list, and any other part is highlighted and added.
		if (extendMode) {
			if (part.isFrozen()) {
				part.setHighlighted(false);
				system.removePart(part, System180.frozenParts);
			} else {
				part.setHighlighted(true);
				system.addPart(part, System180.frozenParts);
			}
			AppearanceFactory.refresh(false);
		}
	}

	public static void rebuildEdges(ArrayList<FurnitureModule> elements,
			String layout) {
		// Rebuilds each given module with the current settings. It finds one neighbour and
		// attaches a new module on its face with the old one as template, using commit 3, so each
		// attachment is posted as its own undo step. With no neighbour it creates a lone module in
		// place. The newest entry of elements then receives the old module's accessories and
		// appearance overrides.
		renderer.stopRenderer();
		FurnitureModule elem = null;
		FurnitureModule neighbour = null;
		int face = 0;

		for (int i = 0; i < elements.size(); i++) {
			elem = elements.get(i);
			// The codes of the module being rebuilt are kept in static fields.
			lastAppearanceCode = elem.appearanceCode;
			lastSecondaryCode = elem.metalAppearanceCode;
			neighbour = null;
			if (elem instanceof EA) {
				// An EA of type 2 is attached to face 32 or face 16 of its neighbour. If neither
				// is found, it is attached to face 16 of the first module.
				if (elem.type == 2) {
					face = 32;
					neighbour = findMatchingEntity(elem, 4, 32);
					if (neighbour == null) {
						face = 16;
						neighbour = findMatchingEntity(elem, 4, 16);
					}
					if (neighbour == null) {
						neighbour = AppearanceFactory.elements.get(0);
					}
				} else {
					if ((elem.connectedFaces & 4) != 0) {
						face = 8;
						neighbour = findMatchingEntity(elem, 4, 8);
					} else if ((elem.connectedFaces & 8) != 0) {
						face = 4;
						neighbour = findMatchingEntity(elem, 8, 4);
					}
				}
			} else {
				// Other modules prefer the neighbour across face 1, then 4, 8 and 2; face is the
				// neighbour's face that meets the module.
				if ((elem.connectedFaces & 1) != 0) {
					face = 2;
					neighbour = findMatchingEntity(elem, 1, 2);
				} else if ((elem.connectedFaces & 4) != 0) {
					face = 8;
					neighbour = findMatchingEntity(elem, 4, 8);
				} else if ((elem.connectedFaces & 8) != 0) {
					face = 4;
					neighbour = findMatchingEntity(elem, 8, 4);
				} else if ((elem.connectedFaces & 2) != 0) {
					face = 1;
					neighbour = findMatchingEntity(elem, 2, 1);
				}
			}
			if (neighbour != null) {
				attachToFace(neighbour, face, elem, 3);
			} else {
				if (elem instanceof ES) {
					ES.createSlider(null, null, null, null, elem
							.getFaceMask(), elem.width, elem.height, elem.depth,
							elem.rotation, elem.translation, elem.appearanceCode, 0, true,
							null, 0, null);
				} else if (elem instanceof EA) {
					EA.create(null, null, null, null, elem
							.getFaceMask(), elem.width, elem.height, elem.depth,
							elem.rotation, elem.translation, elem.appearanceCode, true, null,
							0, null);
				} else if (elem instanceof EC) {
					EC.create(null, null, null, null, elem
							.getFaceMask(), elem.width, elem.height, elem.depth,
							elem.rotation, elem.translation, elem.appearanceCode, true, null,
							0, null);
				} else if (elem instanceof EE) {
					EE.create(null, null, null, null, elem
							.getFaceMask(), elem.width, elem.height, elem.depth,
							elem.rotation, elem.translation, elem.appearanceCode, elem.type,
							true, null, 0, null);
				} else if (elem instanceof EL) {
					EL.createPanel(null, null, null, null, elem.getFaceMask(),
							elem.width, elem.height, elem.depth, elem.rotation,
							elem.translation, elem.appearanceCode, elem.type, true, null, 0, null);
				}
			}
			FurnitureModule component = AppearanceFactory.elements
					.get(AppearanceFactory.elements.size() - 1);

			// Spezialfall S2 / D_
			String globalS = bi.getShapeCommand();
			Component2 eS = elem.getFaceComponent(FACE_LEFT);
			if (eS instanceof S2 && globalS.startsWith("D_")) {
				component.createComponent(FACE_LEFT, "S2000"
						+ FACE_LEFT + ":X00000", null);
			} else if (eS instanceof D_ && globalS.startsWith("S2")) {
				component.createComponent(FACE_LEFT, "D_000"
						+ FACE_LEFT + ":X00000", null);
			}

			eS = elem.getFaceComponent(0x8);
			if (eS instanceof S2 && globalS.startsWith("D_")) {
				component.createComponent(0x8, "S2000"
						+ 0x8 + ":X00000", null);
			} else if (eS instanceof D_ && globalS.startsWith("S2")) {
				component.createComponent(0x8, "D_000"
						+ 0x8 + ":X00000", null);
			}

			// neue Zusatzteile anpassen
			Iterator iter = elem.getChildren();
			while (iter.hasNext()) {
				Component2 c = (Component2) iter.next();
				// Only children on the upper face bits (some of 0xFF0 set, none of 0xF) with a
				// non-empty tag are recreated. A V_ swaps 0x10 with 0x20 and 0x40 with 0x80, so
				// 0x10 becomes 0x20.
				if ((c.faces & 0xF) == 0) {
					if ((c.faces & 0xFF0) != 0) {
						if (c.tag != null) {
							if (c.tag.length() != 0) {
								int faces = c.faces;
								if (c instanceof V_) {
									if ((faces & 0x30) != 0)
										faces ^= 0x30;
									if ((faces & 0xC0) != 0)
										faces ^= 0xC0;
								}
								component.createComponent(faces, c.tag, null);
							}
						}
					}
				}
			}

			// Übernehme Sonderkonstruktionen
			iter = elem.getChildren();
			while (iter.hasNext()) {
				Component2 c = (Component2) iter.next();
				// A child is copied over when its appearance code does not have both 0xA00 bits,
				// has any of bits 0xE, and differs from the module's code. The matching child of
				// the new module then gets that code.
				if ((c.appearanceCode & 0xA00) != 0x00A00) {
					if ((c.appearanceCode & 0xE) != 0) {
						if (c.appearanceCode != elem.appearanceCode) {
							Component2 part = component
									.findChild(c.faces, true, c.getClass());
							if (part != null) {
								part.setAppearance(c.appearanceCode, 3, null);
							}
						}
					}
				}
			}
		}
		renderer.startRenderer();
	}

	public static void orientElements() {
		// Marks every module unvisited (-1) and picks a start module by the same any-axis-smaller
		// test as findMinEntry. The start gets flags 0 and orientation spreads from it, and its
		// code becomes the global F command. An empty list throws.
		FurnitureModule edge = elements.get(0);
		edge.flags = -1;

		for (int i = 1; i < elements.size(); i++) {
			Object node = elements.get(i);
			if (node instanceof FurnitureModule) {
				FurnitureModule element = (FurnitureModule) node;
				element.flags = -1;

				if ((element.translation.x < edge.translation.x)
						|| (element.translation.y < edge.translation.y)
						|| (element.translation.z < edge.translation.z)) {
					edge = element;
				}
			}
		}
		edge.flags = 0;
		propagateOrientation(edge);
		bi.setGlobal("F", edge.getCode(), null);
	}

	public static void propagateOrientation(FurnitureModule elem) {
		// Each unvisited neighbour on face 2 gets bit 0x1 toggled from this module's flags, and
		// each on face 8 gets bit 0x2, and the walk continues from it. The -1 test stops cycles,
		// and recursion depth grows with chain length.
		FurnitureModule neighbour;
		if ((elem.connectedFaces & 2) != 0) {
			neighbour = findMatchingEntity(elem, 2, 1);
			if (neighbour != null && neighbour.flags == -1) {
				neighbour.flags = elem.flags ^ 1;
				neighbour.shiftGuides();
				propagateOrientation(neighbour);
			}
		}
		if ((elem.connectedFaces & 8) != 0) {
			neighbour = findMatchingEntity(elem, 8, 4);
			if (neighbour != null && neighbour.flags == -1) {
				neighbour.flags = elem.flags ^ 2;
				neighbour.shiftGuides();
				propagateOrientation(neighbour);
			}
		}
	}

	public static void resetEdgeFlags() {
		// Calls replaceWithNeighbour for face 1 and face 4 of every module connected there.
		for (int i = 0; i < elements.size(); i++) {
			Object node = elements.get(i);
			if (node instanceof FurnitureModule) {
				FurnitureModule element = (FurnitureModule) node;
				if ((element.connectedFaces & 1) != 0) {
					element.replaceWithNeighbour(1, null);
				}
				if ((element.connectedFaces & 4) != 0) {
					element.replaceWithNeighbour(4, null);
				}
			}
		}
	}

	public static ArrayList getElements() {
		// Returns a new list, so callers may change it freely.
		ArrayList<FurnitureModule> list = new ArrayList<FurnitureModule>();
		for (int i = 0; i < elements.size(); i++) {
			Object node = elements.get(i);
			if (node instanceof FurnitureModule) {
				list.add((FurnitureModule) node);
			}
		}
		return list;
	}

	public void toggleGridFlag() {
		if (gridFlag)
			gridFlag = false;
		else
			gridFlag = true;
	}

	public Vector3f getViewPosition() {
		// Reads the position of the view platform transform.
		TransformGroup tg = simpleUniverse.getViewingPlatform()
				.getViewPlatformTransform();
		Transform3D viewTransform = new Transform3D();
		tg.getTransform(viewTransform);
		Vector3f position = new Vector3f();
		viewTransform.get(position);
		return position;
	}

	public void setOffset(Vector3f offset) {
	}

	public static void centerView() {
		// The centre of the extents from updateBounds, scaled by 0.002 like the scene: minX 0 and
		// maxX 1440 give x 1.44.
		int dx = maxX - minX;
		int dy = maxY - minY;
		int dz = maxZ - minZ;
		Vector3d centerVector = new Vector3d((minX + dx / 2.0) * 0.002,
				(minY + dy / 2.0) * 0.002, (minZ + dz / 2.0) * 0.002);
		cameraBehavior.setCenterAndRotation(centerVector, null,
				false);
	}

	private static Vector3d pivotVector = null;

	public static void rotateView(double angleY, double angleZ, boolean value) {
		// The pivot vector carries the two angles in its y and z; fitView runs afterwards.
		int dx = maxX - minX;
		int dy = maxY - minY;
		int dz = maxZ - minZ;
		Vector3d centerVector = new Vector3d((minX + dx / 2.0) * 0.002,
				(minY + dy / 2.0) * 0.002, (minZ + dz / 2.0) * 0.002);
		pivotVector = new Vector3d(0.0, angleY, angleZ);
		cameraBehavior.setCenterAndRotation(centerVector, pivotVector, value);

		fitView();
	}

	public static boolean diagonalBlocked = false;

	private static int lastAppearanceCode = 0x102, lastSecondaryCode = 0xA01;

	public static void fitView() {
		// Moves the platform transform at index 2 back along z by radius × factor / tan(fov / 2).
		// factor is 0.00175 in the 0x100000 user mode and 0.004 otherwise. With radius 500 and a
		// π/4 field of view, 500 × 0.004 / 0.414 ≈ 4.83. The cast needs getBounds to return a
		// BoundingSphere.
		Bounds bounds = transformGroup.getBounds();
		Point3d center = new Point3d();
		((BoundingSphere) bounds).getCenter(center);
		double radius = ((BoundingSphere) bounds).getRadius();
		BoundingBox box = new BoundingBox(bounds);
		Point3d min = new Point3d();
		box.getLower(min);
		Point3d max = new Point3d();
		box.getUpper(max);

		double fov = view.getFieldOfView();
		int value = System180.getUserMode();
		boolean ks = (value & 0x100000) != 0;
		float factor = ks ? 0.00175f : 0.004f;
		double distance = (radius * factor) / Math.tan(fov / 2);

		TransformGroup viewTransformGroup = simpleUniverse.getViewingPlatform()
				.getMultiTransformGroup().getTransformGroup(2);
		Transform3D transform = new Transform3D();
		transform.setTranslation(new Vector3d(0, 0, distance));
		viewTransformGroup.setTransform(transform);
	}

	private static void updateBounds() {
		// Recomputes the extents from all corner points, or sets zeros when there are no modules.
		// The int casts truncate toward zero, so 12.7 is stored as 12. The totals then get
		// padding, and a help text may be shown once.
		if (elements.size() > 0) {
			minX = Integer.MAX_VALUE;
			minY = Integer.MAX_VALUE;
			minZ = Integer.MAX_VALUE;
			maxX = Integer.MIN_VALUE + 1;
			maxY = Integer.MIN_VALUE + 1;
			maxZ = Integer.MIN_VALUE + 1;

			for (int i = 0; i < elements.size(); i++) {
				FurnitureModule element = elements
						.get(i);
				Point3f[] pts = element.getCornerPoints();

				for (int j = 0; j < pts.length; j++) {
					if (minX > pts[j].x)
						minX = (int) pts[j].x;
					if (minY > pts[j].y)
						minY = (int) pts[j].y;
					if (minZ > pts[j].z)
						minZ = (int) pts[j].z;
					if (maxX < pts[j].x)
						maxX = (int) pts[j].x;
					if (maxY < pts[j].y)
						maxY = (int) pts[j].y;
					if (maxZ < pts[j].z)
						maxZ = (int) pts[j].z;
				}
			}

			fallbackDepth = maxZ - minZ;
			fallbackHeight = maxY - minY;
			fallbackWidth = maxX - minX;
			centerView();

			// Feststellen, ob ein Rollladen vorhanden ist oder ein hohes Segment
			boolean showHelp = false;
			boolean rolle = false;
			// maxPlinth ends as the smallest module depth, capped at 870. The child scan stops for
			// good once a height is found or flag is cleared: A2, AC, AS, T2, TS and TH clear
			// flag, F_, F2 and FR give heights, and FR sets rolle and extra padding based on its
			// width in cm.
			float maxPlinth = 870;
			final int numberOfPlinths = 3;
			boolean flag = true;
			float h = 0;
			int widthPadding = 0;
			int depthPadding = 0;
			for (int i = 0; i < elements.size(); i++) {
				FurnitureModule element = elements
						.get(i);
				if (element.depth < maxPlinth)
					maxPlinth = element.depth;
				if (flag && h == 0) {
					Iterator subNodes = element.getChildren();
					while (subNodes.hasNext()) {
						Object node = subNodes.next();
						if (node instanceof A2
								| node instanceof AC
								| node instanceof AS
								| node instanceof T2
								| node instanceof TS
								| node instanceof TH) {
							flag = false;
						} else if (node instanceof F_
								| node instanceof F2) {
							float h1 = ((Component2) node).getHeight();
							if (h1 > h)
								h = h1;
						} else if (node instanceof FR) {
							rolle = true;
							FR frontUnit = (FR) node;
							float h1 = frontUnit.getHeight();
							if (h1 > h)
								h = h1;

							int widthCm = frontUnit.getWidthCm();
							if ((widthCm == 50) | (widthCm == 75)) {
								depthPadding = 15;
							} else if (widthCm == 100) {
								depthPadding = 30;
								widthPadding = 10;
							}
						}

						if ((h > 0) && !flag)
							break;
					}
				}
			}

			// Example: extents of 1440 × 720 × 430 with no FR and front height 0 give width 1470,
			// height 735 and depth 460.
			if (fallbackDepth != 0)
				fallbackDepth += 30 + depthPadding;
			if (fallbackHeight != 0)
				fallbackHeight += 15 + Math.round(h);
			if (fallbackWidth != 0)
				fallbackWidth += 30 + widthPadding;

			// Help is shown when the height exceeds 5 × maxPlinth, or 4 × when flag is cleared;
			// with depth 430 the limit is 2150. An FR anywhere prevents it.
			if (!rolle) {
				if (fallbackHeight > (flag
						? numberOfPlinths + 2 : numberOfPlinths + 1)
								* maxPlinth) {
					showHelp = true;
				}
			}
			// helpState 2 keeps the help from showing again until the condition clears and the
			// state returns to 0.
			if ((helpState == 0) && showHelp) {
				renderer.showHelp(System180.messages
						.getString("contextSensitiveHelp.005.text"));
				helpState = 2;
			} else if ((helpState == 2) && !showHelp)
				helpState = 0;
			if (measuresShown)
				setMeasuresShown(true);
		} else {
			minX = 0;
			minY = 0;
			minZ = 0;
			maxX = 0;
			maxY = 0;
			maxZ = 0;

			fallbackDepth = 0;
			fallbackHeight = 0;
			fallbackWidth = 0;
		}
	}

	public static void resetScene(boolean updateInfo) {
		// Removes from transformGroup every child for which getCapability(17) is true. It then
		// clears the registry, frozen parts, measures, help state, tooltip and selection. Totals
		// are refreshed only when updateInfo is true.
		Iterator<Node> iter = transformGroup.getAllChildren();
		while (iter.hasNext()) {
			Node node = iter.next();
			if (node.getCapability(17)) {
				transformGroup.removeChild(node);
			}
		}
		elements.clear();
		System180.frozenParts.clear();
		clearMeasure();
		setHelpState(0);
		bi.markDirty();
		AppearanceFactory.showView(null, false);
		handleSelection(null, null);
		setSelection(null);
		if (updateInfo)
			AppearanceFactory.refresh(true);
		extendMode = false;
		System180.setFreezeState(extendMode);
		sceneFlag = false;
	}

	static boolean handleSelection(Component2 node, Point3d point) {

		// Handles a pick of node at point for the current mode and returns whether the pick is
		// consumed, which is false in most paths. A null node clears the tooltip, and in CH or CV
		// also the tool selection.
		String mode = bi.getCurrentMode();
		diagonalBlocked = false;
		boolean consume = false;
		if (node == null) {
			AppearanceFactory.showView(null, consume);
			if (mode.equals("CH") || mode.equals("CV")) {
				AppearanceFactory.setSelection(null);
			}
		} else {
			// Info text is shown only while the renderer is paused.
			if (!renderer.paused) {
			} else {
				AppearanceFactory.showView(System180.getInfoText(node),
						consume);
			}
			// The first chain handles TX, LS and LK, and in any other mode XKD and XKTA parts; XKD
			// returns true. The second chain runs when the first has not returned and handles CM,
			// DL, UF, S2 and D_.
			if (mode.equals("TX")) {
				if (node instanceof SelectionEditor) {
					AppearanceFactory.applyFlags(
							(SelectionEditor) node, 0x10000);
					return false;
				} else if (node instanceof TX) {
				}
			} else if (mode.equals("LS")) {
				Component2 parent = node.getParentPart();
				if (parent instanceof LS) {
					AppearanceFactory.applyFlags(
							(LS) parent, 1);
					return false;
				}
			} else if (mode.equals("LK")) {
				if (node instanceof OptionLockable) {
					AppearanceFactory.applyFlags((OptionLockable) node,
							1);
					return false;
				}
			} else if (node instanceof XKD) {
				AppearanceFactory.applyFlags((SelectionEditor) node
						.getParentPart(), 0x10000);
				return true;
			} else if (node instanceof XKTA) {
				if (!mode.equals("PP") && !node.frozen) {
					node.applyAppearance(appearanceBg, 0);
				}
			}

			if (mode.equals("CM")) {
				if (node instanceof SelectionEditor) {
					AppearanceFactory.applyFlags((SelectionEditor) node,
							1);
					return false;
				}
			} else if (mode.equals("DL")) {
				// DL walks up to the enclosing module. If that module can remove node, the remove
				// tooltip names node; otherwise the tooltip clears. The pick is consumed either
				// way, and with no enclosing module the method falls through to return false.
				Node parent = node.getParent();
				while (parent != null) {
					if (parent instanceof FurnitureModule) {
						if (((FurnitureModule) parent).canRemove(node)) {
							try {
								String text = System180.messages
										.getString("TOOLTIP._REM");
								text = text.replaceFirst("xxx", System180
										.getShortName(node));
								AppearanceFactory.showView(text,
										false);
							} catch (MissingResourceException x) {
							}
						} else {
							AppearanceFactory.showView(
									null, consume);
						}
						return true;
					}
					parent = parent.getParent();
				}
			} else if (mode.equals("UF")) {
				// UF returns the enclosing module's canPick answer for node.
				Node parent = node.getParent();
				while (parent != null) {
					if (parent instanceof FurnitureModule) {
						return ((FurnitureModule) parent)
								.canPick(node);
					}
					parent = parent.getParent();
				}
			} else if (mode.equals("S2")) {
				if (node instanceof S2) {
					String title = null;
					// In S2, a hit on a hole offers removal and a miss offers adding. If the
					// module across the hit face, or the enclosing module for face 0, is locked
					// under mask 0x330, the title stays null and the tooltip clears.
					boolean isSet = ((S2) node).hasHole(point);
					boolean lockable = false;
					if (isSet) {
						int face = ((S2) node).getFaceIndex(point);
						FurnitureModule entity = node.getEnclosingAssembly();
						if (face != 0) {
							entity = findMatchingEntity(entity, face, 0xC ^ face);
						}
						if (entity != null)
							lockable = entity.isLocked(0x330);
					}
					if (!lockable) {
						try {
							String key = isSet ? "TOOLTIP._REM"
									: "TOOLTIP._ADD";
							title = System180.messages.getString(key);
							String text = System180.messages
									.getString("SLIDER.FUNCTION.MODE_S2");
							title = title.replaceFirst("xxx", text);
						} catch (MissingResourceException e) {
						}
					}
					showTooltip(title);
				} else if (node instanceof D_) {
					showTooltip("Seitenverkleidung einsetzen");
				} else {
					showTooltip(null);
				}
			} else if (mode.equals("D_")) {
				// In D_, a lock under 0x330 on the enclosing module, or on the module across face
				// 4 or 8, sets diagonalBlocked and clears the tooltip.
				if (node instanceof S2) {
					String title = null;
					FurnitureModule entity = node.getEnclosingAssembly();
					boolean lockable = false;
					if ((node.faces == 4) | (node.faces == 8)) {
						FurnitureModule mod = findMatchingEntity(entity, node.faces,
								0xC ^ node.faces);
						if (mod != null)
							lockable = mod.isLocked(0x330);
					}
					if (entity.isLocked(0x330) || lockable) {
						diagonalBlocked = true;
					} else {
						title = "Diagonale einsetzen";
					}
					showTooltip(title);
				} else {
					showTooltip(null);
				}
			}
		}
		return consume;
	}

    static boolean selectNode(Component2 c, boolean ev) {
        // Handles selecting c and returns true in every path. An XKTA loses its pick appearance,
        // and in K4 the XKT that encloses it is selected with flags 0.
        final String mode = bi.getCurrentMode();
        if (c instanceof XKTA) {
            // The appearance is cleared unless mode is "PP" or the part is frozen (highlighted).
            if(!mode.equals("PP") && !c.frozen) c.applyAppearance(null, 0);
            if (mode.equals("K4")) {
                for (Node r = c.getParent(); r != null; r = r.getParent()) {
                    if (r instanceof XKT) {
                        applyFlags((SelectionEditor)r, 0);
                        showTooltip(null);
                        return true;
                    }
                }
            }
            return true;
        } else if (c instanceof XKD) {
            applyFlags((SelectionEditor)c.getParentPart(), 0);
            return true;
        }
        // SelectionEditor is checked before OptionLockable, so a part that is both is handled as an
        // SelectionEditor.
        if (c != null && (c instanceof SelectionEditor)) {
            applyFlags((SelectionEditor)c, 0);
        } else if (c != null && (c instanceof OptionLockable)) {
            applyFlags((OptionLockable) c, 0);
        } else if (c != null && mode.equals("LS")) {
            final Component2 r = c.getParentPart();
            if (r instanceof LS)
                applyFlags((LS) r, 0);
        }
        showView(null, true);
        return true;
    }

    static boolean showTooltip(String label) {
        // Shows the tooltip with this label; a null label is passed through as it is.
        return renderer.showTooltip(label, true);
    }

    static boolean showView(String label, boolean visible) {
        // Passes label and visibility to the canvas tooltip.
        return renderer.showTooltip(label, visible);
    }

    /** Counts the picks of the mouse behavior; called before each pick. */
    static void preparePick() {
        pickCount++;
    }

    public static boolean showViewAt(int x, int y, boolean visible) {
        // Moves the tooltip to x, y.
        return renderer.setTooltipPosition(x, y, visible);
    }

    public static void relayoutCanvas() {
        // Repaints the canvas at once.
        renderer.repaintNow();
    }

    public static BufferedImage captureImage(Color background, int width, int height) {
        // Renders the scene off screen into a width × height RGB image. -1 for both keeps the
        // canvas size; -1 for one side keeps the aspect ratio, so an 800 × 600 canvas with width
        // 400 gives height 300. If memory runs out, the image is retried at a quarter of each
        // side.
        System.gc();
        BufferedImage bImage = null;
        Dimension size = renderer.getSize();
        if ((width == -1) && (height == -1)) {
            width = size.width;
            height = size.height;
        } else if ((width != -1) && (height == -1)) {
            float f = (float) size.width / width;
            height = Math.round(size.height / f);
        } else if ((width == -1) && (height != -1)) {
            float f = (float) size.height / height;
            width = Math.round(size.width / f);
        }
        try {
            size.width *= 1.0f;
            size.height *= 1.0f;
            bImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            // The image component is made by reference with y not up, from the new image.
            offScreenCanvas.setOffScreenBuffer(new ImageComponent2D(ImageComponent.FORMAT_RGB, bImage, true, false));
            offScreenCanvas.renderOffScreenBuffer();
            // Blocks until the off-screen frame is finished, so the image read next is complete.
            offScreenCanvas.waitForOffScreenRendering();
            bImage = offScreenCanvas.getOffScreenBuffer().getImage();
            System.gc();
        } catch (OutOfMemoryError e) {
            System.err.println("OFFSCREENCANVAS: " + e.getMessage());
            System.gc();
            width = (int) (width * 0.25);
            height = (int) (height * 0.25);
            bImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            offScreenCanvas.setOffScreenBuffer(new ImageComponent2D(ImageComponent.FORMAT_RGB, bImage, true, false));
            offScreenCanvas.renderOffScreenBuffer();
            offScreenCanvas.waitForOffScreenRendering();
            bImage = offScreenCanvas.getOffScreenBuffer().getImage();
            System.gc();
        }
        return bImage;
    }

    public double computeFitScale(ArrayList fList, ArrayList sList, ArrayList tList, int maxWidth, int maxHeight) {
        // The largest scale at which all three shape sets fit into maxWidth × maxHeight, which is
        // the smallest of the six ratios. A front 1000 wide and 500 high in 400 × 400 limits it to
        // 0.4.
        ShapeFactory shapeFactory = new ShapeFactory();
        Rectangle fRect = shapeFactory.getBounds(fList);
        Rectangle sRect = shapeFactory.getBounds(sList);
        Rectangle tRect = shapeFactory.getBounds(tList);
        double fWidth = maxWidth / (double) fRect.width;
        double fHeight = maxHeight / (double) fRect.height;
        double sWidth = maxWidth / (double) sRect.width;
        double sHeight = maxHeight / (double) sRect.height;
        double tWidth = maxWidth / (double) tRect.width;
        double tHeight = maxHeight / (double) tRect.height;
        return Math.min(Math.min(Math.min(fWidth, fHeight), Math.min(sWidth, sHeight)), Math.min(tWidth, tHeight));
    }

    public void drawFrontView(Graphics2D g, ArrayList frontFaceShapes, double scale, Locale locale, int xOffset, int yOffset) {
        // Draws the front shapes shifted so that their leftmost x lands at xOffset, then rulers at
        // every distinct corner z − minZ and y, sorted descending. Empty input draws nothing.
        if (frontFaceShapes.size() <= 0)
            return;
        ShapeFactory shapeFactory = new ShapeFactory();
        Rectangle r = shapeFactory.getBounds(frontFaceShapes);
        int xshift = (int) (-r.x * scale);
        shapeFactory.drawShapes(g, frontFaceShapes, xshift + xOffset, yOffset, scale, true);
        ArrayList rulerHorz = new ArrayList();
        ArrayList rulerVert = new ArrayList();
        Point3f pt;
        for (int i = 0; i < elements.size(); i++) {
            FurnitureModule element = elements.get(i);
            Point3f[] pnt = element.getCornerPoints();
            for (int j = 0; j < pnt.length; j++) {
                pt = pnt[j];
                // Math.round(float) gives an int, boxed to Integer, so contains compares whole
                // numbers.
                Integer X = Math.round(pt.z - minZ);
                if (!rulerHorz.contains(X))
                    rulerHorz.add(X);
                Integer Y = Math.round(pt.y);
                if (!rulerVert.contains(Y))
                    rulerVert.add(Y);
            }
        }
        FloatComparator descending = new FloatComparator(FloatComparator.DESCENDING);
        Collections.sort(rulerHorz, descending);
        Collections.sort(rulerVert, descending);
        shapeFactory.drawRulers(g, rulerHorz, rulerVert, xOffset, yOffset, scale, 15);
    }

    public void drawSideView(Graphics2D g, ArrayList sidePartShapes, double scale, Locale locale, int xOffset, int yOffset) {
        // Works like drawFrontView, but the rulers run along x − minX and drawRulers gets 11 in
        // place of 15.
        if (sidePartShapes.size() <= 0)
            return;
        ShapeFactory shapeFactory = new ShapeFactory();
        Rectangle r = shapeFactory.getBounds(sidePartShapes);
        int xshift = (int) (-r.x * scale);
        shapeFactory.drawShapes(g, sidePartShapes, xshift + xOffset, yOffset, scale, true);
        ArrayList rulerHorz = new ArrayList();
        ArrayList rulerVert = new ArrayList();
        Point3f pt;
        for (int i = 0; i < elements.size(); i++) {
            FurnitureModule element = elements.get(i);
            Point3f[] pnt = element.getCornerPoints();
            for (int j = 0; j < pnt.length; j++) {
                pt = pnt[j];
                // The side view measures along x less minX, while the front view uses z less
                // minZ. Both use y vertically.
                Integer X = Math.round(pt.x - minX);
                if (!rulerHorz.contains(X))
                    rulerHorz.add(X);
                Integer Y = Math.round(pt.y);
                if (!rulerVert.contains(Y))
                    rulerVert.add(Y);
            }
        }
        FloatComparator descending = new FloatComparator(FloatComparator.DESCENDING);
        Collections.sort(rulerHorz, descending);
        Collections.sort(rulerVert, descending);
        shapeFactory.drawRulers(g, rulerHorz, rulerVert, xOffset, yOffset, scale, 11);
    }

    public static void assignUniqueNames() {
        // Gives each describable part a position name. Parts with the same description share the
        // first one's name. Others get their debug name, a dot, and one more than the number of
        // earlier distinct descriptions of the same class, so two different descriptions of one
        // class get .1 and .2.
        HashMap iDescs = new HashMap();
        for (Iterator i = collectChildren().iterator(); i.hasNext(); ) {
            Component2 c = (Component2) i.next();
            if (c instanceof Describable) {
                String iDesc = ((Describable) c).describe();
                if (iDescs.containsKey(iDesc)) {
                    c.setAssemblyPosition(((Component2) iDescs.get(iDesc)).getAssemblyPosition());
                } else {
                    int nextNum = 1;
                    Class kls = c.getClass();
                    for (Iterator j = iDescs.values().iterator(); j.hasNext(); ) {
                        if (j.next().getClass().equals(kls))
                            nextNum++;
                    }
                    StringBuilder b = new StringBuilder(c.getDebugName());
                    b.append('.');
                    b.append(nextNum);
                    c.setAssemblyPosition(b.toString());
                    iDescs.put(iDesc, c);
                }
            }
        }
    }

    public ArrayList collectFrontShapes() {
        // Collects line shapes at (z − zshift, −y) for each corner of every ES module; other kinds
        // add nothing. A corner that fails is printed and skipped.
        ShapeFactory shapeFactory = new ShapeFactory();
        // Only a negative minZ shifts z. A minZ of -50 gives zshift 50, so a corner at z
        // 120 is placed at 70, and a positive minZ leaves z unchanged.
        int zshift = (minZ < 0) ? -minZ : 0;
        ArrayList shapes = new ArrayList();
        Point3f pt;
        for (int i = 0; i < elements.size(); i++) {
            FurnitureModule element = (elements.get(i));
            Point3f[] pnt = element.getCornerPoints();
            Point3f p = new Point3f(0f, 0f, 100f);
            element.roundPoint(p);
            for (int j = 0; j < pnt.length; j++) {
                pt = pnt[j];
                try {
                    if ((element instanceof ES)) {
                        shapeFactory.createRotatedLinesList(shapes, pt.z - zshift, -pt.y);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return shapes;
    }

    public void drawTopView(Graphics2D g, ArrayList orthoTopShapes, double scale, Locale locale, int xOffset, int yOffset) {
        // Places the top shapes so that the smallest horizontal ruler value lands 10 units right
        // of xOffset and the largest y at yOffset, then draws the rulers. At least one module is
        // needed, because the ruler lists are read by index.
        if (orthoTopShapes.size() <= 0)
            return;
        ShapeFactory shapeFactory = new ShapeFactory();
        ArrayList rulerHorz = new ArrayList();
        ArrayList rulerVert = new ArrayList();
        final int plintHeight, backDepth;
        plintHeight = (maxZ > 0) ? maxZ : 0;
        backDepth = (maxX > 0) ? maxX : 0;
        for (int i = 0; i < elements.size(); i++) {
            Point3f[] pnt = elements.get(i).getCornerPoints();
            for (int j = 0; j < pnt.length; j++) {
                Integer X = Math.round(pnt[j].z - minZ);
                if (!rulerHorz.contains(X))
                    rulerHorz.add(X);
                Integer Y = Math.round(pnt[j].y);
                if (!rulerVert.contains(Y))
                    rulerVert.add(Y);
            }
        }
        FloatComparator descending = new FloatComparator(FloatComparator.DESCENDING);
        Collections.sort(rulerHorz, descending);
        Collections.sort(rulerVert, descending);
        // rulerHorz is sorted descending, so its last entry is the smallest.
        double xp = xOffset + ((-((Integer) rulerHorz.get(rulerHorz.size() - 1)).intValue() + 10) * scale);
        double yp = yOffset - (((Integer) rulerVert.get(0)).intValue() * scale);
        shapeFactory.setScale(scale);
        shapeFactory.setXOffset(xp);
        shapeFactory.setYOffset(yp);
        shapeFactory.drawShapes(g, orthoTopShapes, xp, yp, scale, true);
        shapeFactory.drawRulers(g, rulerHorz, rulerVert, xOffset, yOffset, scale, 0);
    }

    public ArrayList collectAllShapes() {
        // Builds marks at the corners of each module: circles, arrows and double lines at (z −
        // zshift, −y), chosen by module kind, corner index and the facing that roundPoint gives. A
        // corner that fails is printed and skipped.
        ShapeFactory shapeFactory = new ShapeFactory();
        int zshift = (minZ < 0) ? -minZ : 0;
        ArrayList shapes = new ArrayList();
        FurnitureModule element;
        Point3f[] pnt;
        Point3f pt;
        for (int i = 0; i < elements.size(); i++) {
            element = elements.get(i);
            pnt = element.getCornerPoints();
            // receives the element's facing direction
            Point3f p = new Point3f(0f, 0f, 100f);
            element.roundPoint(p);
            for (int j = 0; j < pnt.length; j++) {
                pt = pnt[j];
                try {
                    if (element instanceof ES | element instanceof EC) {
                        // For ES and EC, a facing along z gets circles with width and height
                        // arrows; a facing along x gets fork arrows and depth lines.
                        if (p.z != 0) {
                            shapeFactory.addCircle(shapes, pt.z - zshift, -pt.y);
                            if (j == 0 | j == 1)
                                shapeFactory.addUpArrow(shapes, pt.z - zshift, -pt.y, element.height);
                            if (j == 0 | j == 4)
                                shapeFactory.addArrow(shapes, pt.z - zshift, -pt.y, element.width);
                        } else {
                            if (p.x != 0) {
                                if (j == 0 | j == 3)
                                    shapeFactory.addForkArrows(shapes, pt.z - zshift, -pt.y, element.height);
                                if (j == 3 | j == 7)
                                    shapeFactory.addDoubleLine(shapes, pt.z - zshift, -pt.y, element.depth);
                            }
                        }
                    } else if (element instanceof EA) {
                        if (p.z != 0) {
                            shapeFactory.addCircle(shapes, pt.z - zshift, -pt.y);
                            if (j == 0 | j == 1)
                                shapeFactory.addUpArrow(shapes, pt.z - zshift, -pt.y, element.height);
                            if (j == 4)
                                shapeFactory.addArrow(shapes, pt.z - zshift, -pt.y, element.width);
                        } else {
                            if (p.x == 100) {
                                if (j == 0 | j == 3)
                                    shapeFactory.addForkArrows(shapes, pt.z - zshift, -pt.y, element.height);
                                if (j == 0 | j == 4)
                                    shapeFactory.addDoubleLine(shapes, pt.z - zshift, -pt.y, element.depth);
                            } else if (p.x == -100) {
                                if (j == 0 | j == 3)
                                    shapeFactory.addForkArrows(shapes, pt.z - zshift, -pt.y, element.height);
                                if (j == 2 | j == 6)
                                    shapeFactory.addDoubleLine(shapes, pt.z - zshift, -pt.y, element.depth);
                            }
                        }
                    } else if (element instanceof EL) {
                        // EL and EE test exact facing values, first 100 and -100 on z, then on x,
                        // each with its own corner indices.
                        if (p.z == 100) {
                            if (j == 0 | j == 5)
                                shapeFactory.addCircle(shapes, pt.z - zshift, -pt.y);
                            if (j == 0)
                                shapeFactory.addUpArrow(shapes, pt.z - zshift, -pt.y, element.height);
                            if (j == 0 | j == 5)
                                shapeFactory.addArrow(shapes, pt.z - zshift, -pt.y, element.width);
                            if (j == 1 | j == 2)
                                shapeFactory.addForkArrows(shapes, pt.z - zshift, -pt.y, element.height);
                            if (j == 1 | j == 6)
                                shapeFactory.addDoubleLine(shapes, pt.z - zshift, -pt.y, element.depth);
                        } else {
                            if (p.z == -100) {
                                if (j == 3 | j == 4 | j == 8 | j == 9)
                                    shapeFactory.addCircle(shapes, pt.z - zshift, -pt.y);
                                if (j == 3 | j == 4)
                                    shapeFactory.addUpArrow(shapes, pt.z - zshift, -pt.y, element.height);
                                if (j == 3 | j == 8)
                                    shapeFactory.addArrow(shapes, pt.z - zshift, -pt.y, element.width + element.depth);
                                if (j == 1)
                                    shapeFactory.addForkArrows(shapes, pt.z - zshift, -pt.y, element.height);
                            } else {
                                if (p.x == 100) {
                                    if (j == 1 | j == 6)
                                        shapeFactory.addCircle(shapes, pt.z - zshift, -pt.y);
                                    if (j == 1)
                                        shapeFactory.addUpArrow(shapes, pt.z - zshift, -pt.y, element.height);
                                    if (j == 0 | j == 5)
                                        shapeFactory.addArrow(shapes, pt.z - zshift, -pt.y, element.width);
                                    if (j == 0 | j == 4)
                                        shapeFactory.addForkArrows(shapes, pt.z - zshift, -pt.y, element.height);
                                    if (j == 4 | j == 9)
                                        shapeFactory.addDoubleLine(shapes, pt.z - zshift, -pt.y, element.depth);
                                } else {
                                    if (p.x == -100) {
                                        if (j == 2 | j == 7)
                                            shapeFactory.addCircle(shapes, pt.z - zshift, -pt.y);
                                        if (j == 2)
                                            shapeFactory.addUpArrow(shapes, pt.z - zshift, -pt.y, element.height);
                                        if (j == 2 | j == 7)
                                            shapeFactory.addArrow(shapes, pt.z - zshift, -pt.y, element.width + element.depth);
                                        if (j == 0 | j == 3)
                                            shapeFactory.addForkArrows(shapes, pt.z - zshift, -pt.y, element.height);
                                    }
                                }
                            }
                        }
                    } else if (element instanceof EE) {
                        if (p.z == 100) {
                            if (j == 0 | j == 6)
                                shapeFactory.addCircle(shapes, pt.z - zshift, -pt.y);
                            if (j == 0)
                                shapeFactory.addUpArrow(shapes, pt.z - zshift, -pt.y, element.height);
                            if (j == 0 | j == 6)
                                shapeFactory.addArrow(shapes, pt.z - zshift, -pt.y, element.width);
                            if (j == 2 | j == 3)
                                shapeFactory.addForkArrows(shapes, pt.z - zshift, -pt.y, element.height);
                            if (j == 2 | j == 8)
                                shapeFactory.addDoubleLine(shapes, pt.z - zshift, -pt.y, element.depth);
                        } else {
                            if (p.z == -100) {
                                if (j == 4 | j == 5 | j == 10 | j == 11)
                                    shapeFactory.addCircle(shapes, pt.z - zshift, -pt.y);
                                if (j == 4 | j == 5)
                                    shapeFactory.addUpArrow(shapes, pt.z - zshift, -pt.y, element.height);
                                if (j == 4 | j == 10)
                                    shapeFactory.addArrow(shapes, pt.z - zshift, -pt.y, element.width + element.depth);
                                if (j == 2)
                                    shapeFactory.addForkArrows(shapes, pt.z - zshift, -pt.y, element.height);
                            } else {
                                if (p.x == 100) {
                                    if (j == 2 | j == 8)
                                        shapeFactory.addCircle(shapes, pt.z - zshift, -pt.y);
                                    if (j == 2)
                                        shapeFactory.addUpArrow(shapes, pt.z - zshift, -pt.y, element.height);
                                    if (j == 1 | j == 7)
                                        shapeFactory.addArrow(shapes, pt.z - zshift, -pt.y, element.width);
                                    if (j == 0 | j == 5)
                                        shapeFactory.addForkArrows(shapes, pt.z - zshift, -pt.y, element.height);
                                    if (j == 5 | j == 11)
                                        shapeFactory.addDoubleLine(shapes, pt.z - zshift, -pt.y, element.depth);
                                } else {
                                    if (p.x == -100) {
                                        if (j == 3 | j == 4 | j == 9 | j == 10)
                                            shapeFactory.addCircle(shapes, pt.z - zshift, -pt.y);
                                        if (j == 3 | j == 4)
                                            shapeFactory.addUpArrow(shapes, pt.z - zshift, -pt.y, element.height);
                                        if (j == 3 | j == 9)
                                            shapeFactory.addArrow(shapes, pt.z - zshift, -pt.y, element.width + element.depth);
                                        if (j == 1)
                                            shapeFactory.addForkArrows(shapes, pt.z - zshift, -pt.y, element.height);
                                    }
                                }
                            }
                        }

                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }

        return shapes;
    }

  static final int SIZE_SMALL = 8;

  static final int SIZE_LARGE = 14;

  public ArrayList buildShapes() {
    // Side-view marks at (x − dx, −y), chosen by module kind and by facing, which is the normal
    // after roundPoint compared with ±1.
    ShapeFactory shapeFactory = new ShapeFactory();
    // A negative minX becomes a positive shift that every x is reduced by, and zero or
    // positive values leave x unchanged. For example, minX -40 gives dx 40, so a corner at x
    // 10 is drawn at -30.
    int dx = minX < 0 ? -minX : 0;
    ArrayList shapeList = new ArrayList();
    for (int i = 0; i < elements.size(); i++) {
      FurnitureModule module = elements.get(i);
      Point3f[] pts = module.getCornerPoints();
      Point3f normal = new Point3f(0, 0, 1);
      module.roundPoint(normal);
      // The corner indices tested below differ by module type and facing, up to 9 for Panel and 11
      // for EE. If getCornerPoints returns fewer points, the marks tied to the missing
      // indices are never drawn.
      for (int j = 0; j < pts.length; j++) {
        Point3f point = pts[j];
        try {
          if (module instanceof ES | module instanceof EC) {
            if (normal.x == 1) {
              shapeFactory.addCircle(shapeList, point.x - dx, -point.y);
              if (j == 0 | j == 1) {
                shapeFactory.addUpArrow(shapeList, point.x - dx, -point.y, module.height);
              }
              if (j == 0 | j == 4) {
                shapeFactory.addArrow(shapeList, point.x - dx, -point.y, module.width);
              }
            } else if (normal.x == -1) {
              shapeFactory.addCircle(shapeList, point.x - dx, -point.y);
              if (j == 0 | j == 1) {
                shapeFactory.addUpArrow(shapeList, point.x - dx, -point.y, module.height);
              }
              if (j == 1 | j == 5) {
                shapeFactory.addArrow(shapeList, point.x - dx, -point.y, module.width);
              }
            }
            else if (normal.z == 1) {
              if (j == 0 | j == 3) {
                shapeFactory.addForkArrows(shapeList, point.x - dx, -point.y, module.height);
              }
              if (j == 0 | j == 4) {
                shapeFactory.addDoubleLine(shapeList, point.x - dx, -point.y, module.depth);
              }
            }

          } else if (module instanceof EA) {

            if (normal.x == 1) {
              shapeFactory.addCircle(shapeList, point.x - dx, -point.y);
              if (j == 0 | j == 1) {
                shapeFactory.addUpArrow(shapeList, point.x - dx, -point.y, module.height);
              }
              if (j == 4) {
                shapeFactory.addArrow(shapeList, point.x - dx, -point.y, module.width);
              }
            } else if (normal.x == -1) {
              shapeFactory.addCircle(shapeList, point.x - dx, -point.y);
              if (j == 0 | j == 1) {
                shapeFactory.addUpArrow(shapeList, point.x - dx, -point.y, module.height);
              }
              if (j == 5) {
                shapeFactory.addArrow(shapeList, point.x - dx, -point.y, module.width);
              }
            }
            else if (normal.z == 1) {
              if (j == 0 | j == 3) {
                shapeFactory.addForkArrows(shapeList, point.x - dx, -point.y, module.height);
              }
              if (j == 0 | j == 4) {
                shapeFactory.addDoubleLine(shapeList, point.x - dx, -point.y, module.depth);
              }
            }

          }

          else if (module instanceof EL) {

            if (normal.x == 1) {
              if (j == 0 | j == 5) {
                shapeFactory.addCircle(shapeList, point.x - dx, -point.y);
              }
              if (j == 0) {
                shapeFactory.addUpArrow(shapeList, point.x - dx, -point.y, module.height);
              }
              if (j == 0 | j == 5) {
                shapeFactory.addArrow(shapeList, point.x - dx, -point.y, module.width);
              }
              if (j == 1 | j == 2) {
                shapeFactory.addForkArrows(shapeList, point.x - dx, -point.y, module.height);
              }
              if (j == 1 | j == 6) {
                shapeFactory.addDoubleLine(shapeList, point.x - dx, -point.y, module.depth);
              }
            } else if (normal.x == -1) {
              if (j == 3 | j == 4 | j == 8 | j == 9) {
                shapeFactory.addCircle(shapeList, point.x - dx, -point.y);
              }
              if (j == 3 | j == 4) {
                shapeFactory.addUpArrow(shapeList, point.x - dx, -point.y, module.height);
              }
              if (j == 3 | j == 8) {
                shapeFactory.addArrow(shapeList, point.x - dx, -point.y,
                                         module.width + module.depth);
              }
              if (j == 1) {
                shapeFactory.addForkArrows(shapeList, point.x - dx, -point.y, module.height);
              }
            } else if (normal.z == 1) {
              if (j == 2 | j == 7) {
                shapeFactory.addCircle(shapeList, point.x - dx, -point.y);
              }
              if (j == 2) {
                shapeFactory.addUpArrow(shapeList, point.x - dx, -point.y, module.height);
              }
              if (j == 2 | j == 7) {
                shapeFactory.addArrow(shapeList, point.x - dx, -point.y,
                                         module.width + module.depth);
              }
              if (j == 0 | j == 3) {
                shapeFactory.addForkArrows(shapeList, point.x - dx, -point.y, module.height);
              }
            } else if (normal.z == -1) {
              if (j == 1 | j == 6) {
                shapeFactory.addCircle(shapeList, point.x - dx, -point.y);
              }
              if (j == 1) {
                shapeFactory.addUpArrow(shapeList, point.x - dx, -point.y, module.height);
              }
              if (j == 0 | j == 5) {
                shapeFactory.addArrow(shapeList, point.x - dx, -point.y, module.width);
              }
              if (j == 0 | j == 4) {
                shapeFactory.addForkArrows(shapeList, point.x - dx, -point.y, module.height);
              }
              if (j == 4 | j == 9) {
                shapeFactory.addDoubleLine(shapeList, point.x - dx, -point.y, module.depth);
              }
            }
          }

          else if (module instanceof EE) {

            if (normal.z == 1) {
              if (j == 3 | j == 4 | j == 9 | j == 10) {
                shapeFactory.addCircle(shapeList, point.x - dx, -point.y);
              }
              if (j == 3 | j == 4) {
                shapeFactory.addUpArrow(shapeList, point.x - dx, -point.y, module.height);
              }
              if (j == 3 | j == 9) {
                shapeFactory.addArrow(shapeList, point.x - dx, -point.y,
                                         module.width + module.depth);
              }
              if (j == 1) {
                shapeFactory.addForkArrows(shapeList, point.x - dx, -point.y, module.height);
              }
            } else if (normal.z == -1) {
              if (j == 2 | j == 8) {
                shapeFactory.addCircle(shapeList, point.x - dx, -point.y);
              }
              if (j == 2) {
                shapeFactory.addUpArrow(shapeList, point.x - dx, -point.y, module.height);
              }
              if (j == 1 | j == 7) {
                shapeFactory.addArrow(shapeList, point.x - dx, -point.y, module.width);
              }
              if (j == 5 | j == 0) {
                shapeFactory.addForkArrows(shapeList, point.x - dx, -point.y, module.height);
              }
              if (j == 5 | j == 11) {
                shapeFactory.addDoubleLine(shapeList, point.x - dx, -point.y, module.depth);
              }
            } else if (normal.x == 1) {
              if (j == 0 | j == 6) {
                shapeFactory.addCircle(shapeList, point.x - dx, -point.y);
              }
              if (j == 0) {
                shapeFactory.addUpArrow(shapeList, point.x - dx, -point.y, module.height);
              }
              if (j == 0 | j == 6) {
                shapeFactory.addArrow(shapeList, point.x - dx, -point.y, module.width);
              }
              if (j == 2 | j == 3) {
                shapeFactory.addForkArrows(shapeList, point.x - dx, -point.y, module.height);
              }
              if (j == 2 | j == 8) {
                shapeFactory.addDoubleLine(shapeList, point.x - dx, -point.y, module.depth);
              }
            } else if (normal.x == -1) {
              if (j == 4 | j == 5 | j == 10 | j == 11) {
                shapeFactory.addCircle(shapeList, point.x - dx, -point.y);
              }
              if (j == 4 | j == 5) {
                shapeFactory.addUpArrow(shapeList, point.x - dx, -point.y, module.height);
              }
              if (j == 4 | j == 10) {
                shapeFactory.addArrow(shapeList, point.x - dx, -point.y,
                                         module.width + module.depth);
              }
              if (j == 2) {
                shapeFactory.addForkArrows(shapeList, point.x - dx, -point.y, module.height);
              }
            }
          }
        } catch (Exception exception) {
          exception.printStackTrace();
        }
      }
    }
    return shapeList;
  }

  /**
   * A module not yet registered is attached to transformGroup. It joins the registry only when addComponents
   * is true and it is not already registered, so a duplicate is reported and kept once.
   */
  public static void addComponent(FurnitureModule module, boolean addComponents) {
    if (elements.contains(module)) {
      System.out.println("!!! components.contains(" + module + ")");
      return;
    }
    transformGroup.addChild(module);

    if (addComponents) {
      elements.add(module);
    }

  }

  public static void removeComponent(FurnitureModule module) {
    // Removing from both keeps the registry and the scene graph in step.
    elements.remove(module);
    transformGroup.removeChild(module);
  }

  public static void removeItem(Component2 part) {
    // Removes the part from the registry only; the scene graph keeps the node.
    elements.remove(part);
  }


  public static ArrayList collectChildren() {
    // Puts the descendants of every module into one new list; a module that returns null adds
    // nothing.
    ArrayList childList = new ArrayList();
    for (int i = 0; i < elements.size(); i++) {
      FurnitureModule module = elements.get(i);
      ArrayList list = module.getAllDescendants();
      if (list != null) {
        childList.addAll(list);
      }
    }
    return childList;
  }

  public static void setStyle(int style) {
  }
  
  public static ArrayList<FurnitureModule> getComponentList(){
    // Holds the same modules as getElements.
    ArrayList<FurnitureModule> list = new ArrayList<FurnitureModule>();
    for(int i = 0 ; i < elements.size() ; i++){
      Object obj = elements.get(i);
      if(obj instanceof FurnitureModule){
        list.add((FurnitureModule)obj);
      }
    }
    return list;
  }
  
  public static int getComponentListCount(){
    return elements.size();
  }

  // The catalogue of fixed appearances that parts give to their shapes besides the one that
  // follows their appearance code. Declared after every static the appearance building reads.
  // 2561 is the light default (metal finish VA), 2577 the dark one (V1), 3329 dark grey plastic,
  // 3080 mid grey, 2824 near black, 40976 red, 42000 transparent red, 43024 fully transparent.
  static final Appearance defaultAppearance = appearanceA;
  static final Appearance SHADED_APPEARANCE = appearanceA;
  static final Appearance LIGHT_APPEARANCE = appearanceA;
  static final Appearance DARK_APPEARANCE = appearanceB;
  static final Appearance secondaryAppearance = appearanceA;
  static final Appearance tertiaryAppearance = appearanceB;
  static final Appearance detailAppearance = appearanceA;
  static final Appearance baseAppearance = appearanceA;
  static final Appearance plainAppearance = appearanceA;
  static final Appearance accentAppearance = appearanceA;
  static final Appearance panelAppearance = appearanceA;
  static final Appearance PANEL_APPEARANCE = appearanceA;
  static final Appearance edgeAppearance = appearanceA;
  static final Appearance outlineAppearance = appearanceB;
  static final Appearance sideAppearance = appearanceB;
  static final Appearance sideWallAppearance = appearanceA;
  /**
   * BACK_APPEARANCE, foamRubber, markAppearance, MARKER_APPEARANCE_ALT and unselectedAppearance
   * are new objects. They are not the ones getAppearanceByCode returns for the same codes, so
   * changing one does not reach the other.
   */
  static final Appearance BACK_APPEARANCE = appearanceForMode(3080);
  static final Appearance screwAppearance = appearanceA;
  static final Appearance hardwareAppearance = appearanceA;
  static final Appearance hingeAppearance = appearanceA;
  static final Appearance handleAppearance = appearanceA;
  static final Appearance handleSelectedAppearance = appearanceB;
  static final Appearance knobAppearance = appearanceC;
  static final Appearance accessoryAppearance = appearanceC;
  static final Appearance gripAppearance = appearanceC;
  static final Appearance frameAppearance = appearanceA;
  static final Appearance stopperAppearance = appearanceA;
  static final Appearance detailPartAppearance = appearanceA;
  static final Appearance heightPartAppearance = appearanceC;
  static final Appearance lockAppearance = appearanceA;
  static final Appearance shelfAppearance = appearanceA;
  static final Appearance pillarAppearance = appearanceA;
  static final Appearance foamRubber = appearanceForMode(2824);
  static final Appearance miniEdges = appearanceB;
  /** The F2S textured appearance; set by createAppearances, which loads the texture. */
  static Appearance foil;
  static final Appearance markAppearance = appearanceForMode(40976);
  static final Appearance markerAppearance = markAppearance;
  static final Appearance MARKER_APPEARANCE = markAppearance;
  static final Appearance MARKER_APPEARANCE_ALT = appearanceForMode(42000);
  static final Appearance unselectedAppearance = appearanceForMode(43024);
  static final Appearance attachmentAppearance = unselectedAppearance;
  static final Appearance surfaceAppearance = unselectedAppearance;

  /**
   * The geometry of the model /models/&lt;name&gt;.obj, shaped and cached for the part or option
   * that asks for it (see loadGeometry for the flags and the cache key). Null when there is no
   * such model.
   */
  public static Geometry getGeometry(String name, int flags, Object source) {
    return loadGeometry(name, flags, source);
  }

  /**
   * The shared appearance of an appearance code for a part class; the first letter of the class
   * name picks the variant of the textured finishes (see getAppearanceByCode).
   */
  public static Appearance getAppearance(String className, int appearanceCode) {
    return getAppearanceByCode(className, appearanceCode);
  }

  /** Set by the first LS that adds its marker part (LS.addMarker); shared by every LS. */
  static boolean committed = false;

  /**
   * The rotation Rz * Ry * Rx of the angles in degrees r[0] about Z, r[1] about Y and r[2] about
   * X; a zero angle leaves its factor out. The DXF writer turns its Euler angles back with it.
   */
  public static AxisAngle4f fromDoubles(double[] r) {
    Transform3D rotation = new Transform3D();
    // rotZ sets the matrix rather than multiplying, which works because this is the first factor
    // on an identity transform. {0, 90, 0} gives a +90° turn about Y.
    if (r[0] != 0) rotation.rotZ(Math.toRadians(r[0]));
    if (r[1] != 0) {
      Transform3D t = new Transform3D();
      t.rotY(Math.toRadians(r[1]));
      rotation.mul(t);
    }
    if (r[2] != 0) {
      Transform3D t = new Transform3D();
      t.rotX(Math.toRadians(r[2]));
      rotation.mul(t);
    }
    Quat4f q = new Quat4f();
    rotation.get(q);
    AxisAngle4f a = new AxisAngle4f();
    a.set(q);
    return a;
  }

  /** fromDoubles for float angles. */
  public static AxisAngle4f fromFloats(float[] r) {
    return fromDoubles(new double[] {r[0], r[1], r[2]});
  }

  /**
   * The angles in degrees about X, Y and Z of a rotation, read from its matrix as Rz * Ry * Rx;
   * at gimbal lock (cos Y below 1e-6) Z is 0 and X takes the whole turn.
   */
  public static float[] toFloats(AxisAngle4f a) {
    Matrix4f m = new Matrix4f();
    m.set(a);
    float[] euler = new float[3];
    // For a 90° turn about Y, m00 and m10 are 0, so cy is 0 and the gimbal branch gives {0, 90,
    // 0}.
    float cy = (float) Math.sqrt(m.m00 * m.m00 + m.m10 * m.m10);
    if (cy >= 0.000001) {
      euler[0] = (float) Math.toDegrees(Math.atan2(m.m21, m.m22));
      euler[1] = (float) Math.toDegrees(Math.atan2(-m.m20, cy));
      euler[2] = (float) Math.toDegrees(Math.atan2(m.m10, m.m00));
    } else {
      euler[0] = (float) Math.toDegrees(Math.atan2(-m.m12, m.m11));
      euler[1] = (float) Math.toDegrees(Math.atan2(-m.m20, cy));
      euler[2] = 0f;
    }
    return euler;
  }

  /**
   * The Euler angles of a rotation in whole degrees, {attitude, heading, bank}, from
   * quaternionToEulerDegrees (whose first two values swap places here).
   */
  public static double[] toDoubles(AxisAngle4f a) {
    Quat4d q = new Quat4d();
    q.set(new org.jogamp.vecmath.AxisAngle4d(a));
    double[] e = quaternionToEulerDegrees(q);
    // Each value is rounded to whole degrees, with e[1] placed first and e[0] second.
    return new double[] {Math.round(e[1]), Math.round(e[0]), Math.round(e[2])};
  }
}
