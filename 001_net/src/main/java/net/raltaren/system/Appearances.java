/*
 * Builds a Java 3D viewer inside a Swing panel and drives a HUD menu from stored settings. The
 * constructor wires the scene graph in a fixed order: it picks a graphics configuration, creates
 * the on-screen HudCanvas, builds the scene, wraps it in a SimpleUniverse and lights the viewing
 * platform. It then adds a mouse-driven view behavior with picking, makes the scene live and
 * attaches a matching off-screen canvas to the same View. Nearly all state is static and shared by
 * every instance. The static methods dereference canvas, view and HudCanvas.menu, so they only
 * work after a constructor has set canvas and view. applySettingsFor and applySettings fill and
 * select the menu, and applyUpdateFlags refreshes chosen parts of it by bit.
 */
package net.raltaren.system;
import com.sun.j3d.utils.universe.PlatformGeometry;
import com.sun.j3d.utils.universe.SimpleUniverse;
import com.sun.j3d.utils.universe.ViewingPlatform;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Bounds;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Screen3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.swing.JPanel;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

import org.jdesktop.j3d.loaders.vrml97.VrmlLoader;

public class Appearances extends JPanel {

	/**
	 * Set together with system by setHost, so both refer to the same object.
	 */
	static AppHost host;

	// Java 3D version string, cut at the first space
	static String cachedName;

	static HudCanvas canvas;

	/**
	 * The same object as host, cast to System180 in setHost; a host of another type makes that
	 * cast throw ClassCastException.
	 */
	public static System180 system;

	static MouseViewBehavior camera;

	private static ArrayList pendingCodes= new ArrayList();

	private static ArrayList components= new ArrayList();

	private static ArrayList fixtures= new ArrayList();

	boolean updating= false;

	static boolean enabled= true;

	static final int MODE_NONE = 0x00;
	static final int MODE_ONE = 0x01;
	static final int MODE_TWO = 0x02;
	static final int MODE_THREE = 0x03;

	private int mode = MODE_NONE;

	static int displayMode;
	static int baseMode;
	static int highestSlotIndex;
	static int pendingCursorX;
	static int pendingCursorY;
	static int pendingCursorZ;

	public static int activeIndex= 0;

	private static int pendingUpdates= 0;

	static final int CODE_0 = 0x00;
	static final int CODE_1 = 0x01;
	static final int CODE_2 = 0x02;
	static final int CODE_3 = 0x03;
	static final int CODE_4 = 0x04;
	static final int CODE_5 = 0x05;
	static final int CODE_6 = 0x06;
	static final int CODE_7 = 0x07;
	static final int CODE_8 = 0x08;
	static final int CODE_9 = 0x09;
	static final int BORDER_SIZE = 0x0A;
	static final int CODE_11 = 0x0B;
	static final int CODE_12 = 0x0C;
	static final int CODE_13 = 0x0D;
	static final int CODE_14 = 0x0E;
	static final int CODE_15 = 0x0F;
	static final int CODE_16 = 0x10;
	static final int CODE_17 = 0x11;

	static final int ALIGN_0 = 0x00;
	static final int ALIGN_1 = 0x01;
	static final int ALIGN_2 = 0x02;
	static final int ALIGN_3 = 0x03;
	static final int ALIGN_5 = 0x05;
	static final int ALIGN_6 = 0x06;

	/**
	 * Pi divided by 180, so 90 * DEG_TO_RAD gives about 1.5708.
	 */
	static final double DEG_TO_RAD = 0.017453292519943295;

	/**
	 * Pi/2 as a float, the angle used by the 90 degree rotations below.
	 */
	static final float HALF_PI = 1.5707964f;

	static final float PI_F = 3.1415927f;

	/** The null rotation (0 degree). */
	public static final AxisAngle4f NO_ROTATION= new AxisAngle4f( 0f, 0f, 0f, 0f);

	/**
	 * A negative angle about the negative X axis is the same turn as +90 degrees about +X, which
	 * is the opposite of ROT_X_90.
	 */
	public static final AxisAngle4f ROTATE_LEFT= new AxisAngle4f( -1f, 0f, 0f, -HALF_PI);

	/**
	 * Pi about -X, which gives the same half turn as pi about +X.
	 */
	public static final AxisAngle4f ROTATE_RIGHT= new AxisAngle4f( -1f, 0f, 0f, -PI_F);

	public static final AxisAngle4f ROT_X_90= new AxisAngle4f( 1f, 0f, 0f, -HALF_PI);

	public static final AxisAngle4f ROT_Z_90= new AxisAngle4f( 0f, 0f, 1f, HALF_PI);

	public static final AxisAngle4f ROT_Z_180= new AxisAngle4f( 0f, 0f, 1f, PI_F);

	public static final AxisAngle4f ROT_Z_NEG_90= new AxisAngle4f( 0f, 0f, 1f, -HALF_PI);

	// 180 degree rotation about the diagonal of the XY plane
	public static final AxisAngle4f ROT_DIAGONAL_180= new AxisAngle4f( 0.707107f, -0.707107f, 0f, -PI_F);

	public static final AxisAngle4f ROT_Y_90= new AxisAngle4f( 0f, 1f, 0f, HALF_PI);

	public static final AxisAngle4f ROT_Y_180= new AxisAngle4f( 0f, 1f, 0f, PI_F);

	/**
	 * 90 degrees about -Y, the same turn as -90 degrees about +Y and the inverse of ROT_Y_90.
	 */
	public static final AxisAngle4f ROTATE_Y_90= new AxisAngle4f( 0f, -1f, 0f, HALF_PI);

	/**
	 * -45 degrees about -Y, which equals +45 degrees about +Y; ROT_Y_45 below turns the other way.
	 */
	public static final AxisAngle4f ROT_Y_NEG_45= new AxisAngle4f( 0f, -1f, 0f, -0.785398f);

	/**
	 * Equals +135 degrees about +Y, the inverse of ROT_Y_135.
	 */
	public static final AxisAngle4f ROT_Y_NEG_135= new AxisAngle4f( 0f, -1f, 0f, -2.356194f);

	public static final AxisAngle4f ROT_Y_135= new AxisAngle4f( 0f, 1f, 0f, -2.356194f);

	public static final AxisAngle4f ROT_Y_45= new AxisAngle4f( 0f, 1f, 0f, -0.785398f);

	/**
	 * One shared instance; each constructor call sets back-face culling on it again.
	 */
	static PolygonAttributes polygonAttributes= new PolygonAttributes();

	static ColoringAttributes coloringAttributes= new
		ColoringAttributes(1f, 0f, 0f, 1);

	static final Color3f RED= new Color3f( 1f, 0f, 0f);

	static final Color3f GREEN= new Color3f( 0f, 1f, 0f);

	static final Appearance defaultAppearance= createAppearance( 2561);

	static final Appearance appearance2577= createAppearance( 2577);

	static final Appearance appearance3329= createAppearance( 3329);

	static Appearance appearance;

	static Appearance appearanceAlt;

	static Appearance appearanceSlot3;

	static Appearance appearanceSlot4;

	static Appearance appearanceSlot5;

	static Appearance appearanceSlot6;

	static Appearance appearanceSlot7;

	static Appearance appearanceSlot8;

	static Appearance appearanceSlot9;

	static Appearance appearanceSlot10;

	static Appearance appearanceSlot11;

	static Appearance appearanceSlot12;

	static Appearance appearanceSlot13;

	static Appearance appearanceSlot14;

	static Appearance appearanceSlot15;

	static Appearance appearanceSlot16;

	static Appearance appearanceSlot17;

	static Appearance appearanceSlot18;

	static Appearance appearanceSlot19;

	static Appearance appearanceSlot20;

	static Appearance appearanceSlot21;

	static Appearance appearanceSlot22;

	static Appearance appearanceSlot23;

	static Appearance appearanceSlot24;

	static Appearance appearanceSlot25;

	static Appearance appearanceSlot26;

	static Appearance appearanceSlot27;

	static Appearance appearanceSlot28;

	static Appearance appearanceSlot29;

	static Appearance appearanceSlot30;

	static Appearance appearanceSlot31;

	static Appearance appearanceSlot32;

	static Appearance appearanceSlot33;

	static Appearance appearanceSlot34;

	static Appearance appearanceSlot35;

	static Appearance appearanceSlot36;

	static Appearance appearanceSlot37;

	static Appearance appearanceSlot38;

	static Appearance appearanceSlot39;

	static Appearance appearanceSlot40;

	static Appearance appearance2824;

	static Appearance appearance3080;

	static Appearance appearance2;

	static Appearance appearanceSlot44;

	static Appearance appearance1179648;

	static Appearance appearance40976;

	static Appearance appearanceSlot47;

	static Appearance appearance41488;

	static float cursorX= 0.0f;

	static float cursorY= 0.0f;

	static float cursorZ= 0.0f;

	private static final float unitScale= 1.0f;

	private static HudCanvas offScreenCanvas;

	private boolean sceneReady= false;

	private boolean inputLocked= false;

	/**
	 * 1.3962634 radians is 80 degrees (80 * 0.0174533).
	 */
	private static float fieldOfViewRad= 1.3962634f;

	private static int frameCount= 0;

	protected static SimpleUniverse universe;

	static TransformGroup sceneGroup;

	static Background background;

	static View view;

	Bounds applicationBounds;

	private static HashMap geometryCache= new HashMap();

	private static VrmlLoader vrmlLoader;

	private int loadCount;

	static PopupMenu popupMenu;
	static MenuItem menuItemOne;
	static MenuItem Selector;
	static MenuItem menuItemThree;
	static MenuItem menuItemFour;
	static final double EPSILON= 0.002;

	static String currentMode= "NA";

	/**
	 * Copies the string reference once at class load, so it starts as "NA" and later assignments
	 * to currentMode do not change it.
	 */
	static String activeMode= Appearances.currentMode;

	private static int globalM= 258;

	private static int globalMetalM= 2561;

	static final Option ktl0montRequested= new Option("PB0301");

	static final Option cabinetMontRequested= new Option("KTL001");

	private static float esWidth= 720.0f;

	private static float esHeight= 720.0f;

	private static float esDepth= 690.0f;

	private static float elWidth= 290.0f;

	private static float elHeight= 720.0f;

	private static float elDepth= 430.0f;

	private static float eeWidth= 413.1f;

	private static float eeHeight= 720.0f;

	private static float eeDepth= 430.0f;

	private static float eaWidth= 1080.0f;

	private static float eaHeight= 720.0f;

	private static float eaDepth= 690.0f;

	private static float ecWidth= 409.0f;

	private static float ecHeight= 720.0f;

	private static float ecDepth= 690.0f;

	public static float kW;

	public static float kD;

	public static float kH;

	public static float kX;

	public static float kY;

	public static float kZ;

	public static int kVariant;

	public static XKT[] gridTables= null;

	private static String defaultFrameCode= "F20060";

	private static String defaultSideCode= "S20012:X00000";
	/**
	 * Filled by the constructor with five keys that all map to "XH0000"; repeated construction
	 * overwrites the same entries and adds no duplicates.
	 */
	private static HashMap optionsByKey= new HashMap();
	private static String key= null;

	/**
	 * Each entry is a colon-separated list of codes; getCodeTable builds a new array with the same
	 * strings.
	 */
	public static String[] codeGroups= {
		"F_0000:F20060:FR0090:FR0120:FR0160:X00000",
		"S20012:D_0012:XX0000",
	};

	static String pendingText= "";

	static Cube selected= null;

	static Cube pendingPiece= null;

	static Cube selectedNode= null;

	static int selectedIndex= 0;

	static boolean finished= false;

	static int cursorMode= 10;

	static boolean elFlipped= true;

	static boolean eeFlipped= false;

	static float backgroundBrightness= 1.0f;

	/**
	 * Passed to updateOptions by applyUpdateFlags bit 0x08 and then cleared.
	 */
	static boolean changed= false;

	/**
	 * Passed to updatePreferred by applyUpdateFlags bit 0x10 and then cleared.
	 */
	static boolean pendingRefresh2= false;

	/**
	 * This field and the two after it are filled by readCanvasLimits from the on-screen canvas.
	 */
	static int maxTextureWidth;

	static int maxTextureHeight;

	static boolean nonPowerOfTwoSupported;

	/**
	 * 180 divided by pi, so 1.5708 radians times this gives about 90.
	 */
	public static final double RADIANS_TO_DEGREES= 57.29577951308232;

	public static final int DEGREES_IN_CIRCLE= 360;

	/**
	 * 2^-23, the gap between 1.0f and the next larger float.
	 */
	public static final double FLOAT_EPSILON= 1.1920929E-7;

	public Appearances() {

		polygonAttributes.setCullFace( PolygonAttributes.CULL_BACK);

		setLayout( new BorderLayout());

		GraphicsConfigTemplate3D template= new GraphicsConfigTemplate3D();

		// PREFERRED asks for scene antialiasing without rejecting configurations that lack it; the
		// printed check reports whether the chosen one supports it.
		template.setSceneAntialiasing( GraphicsConfigTemplate3D.PREFERRED);

		GraphicsDevice device= GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();

		GraphicsConfiguration config= device.getBestConfiguration( template);

		System.out.println( "template.isGraphicsConfigSupported(config):" + 
				template.isGraphicsConfigSupported( config));

		canvas= new HudCanvas( config);

		add( BorderLayout.CENTER, canvas);

		// Lights and the camera behavior act only inside this sphere of radius 1000 around the
		// origin.
		applicationBounds= new BoundingSphere( new Point3d( 0.0, 0.0, 0.0), 1000.0);

		// The scene is built before the universe exists and before picking and compile, which need
		// the finished branch.
		BranchGroup scene= createScene();

		// The second argument gives the viewing platform 4 transform groups; that
		// MultiTransformGroup is what the camera behavior receives below.
		universe= new SimpleUniverse( canvas, 4);

		cachedName= (String)SimpleUniverse.getProperties().get("j3d.version");

		int q1;

		// Cut down the rest of the string if there is a space
		q1= cachedName.indexOf( ' ');

		// For example "abc def" becomes "abc"; a string without a space is kept whole.
		if (q1 != -1) {
			cachedName= cachedName.substring( 0, q1);
		}

		// The same trimmed text is returned later by getStatusText.
		canvas.highlight( cachedName);

		readCanvasLimits();

		ViewingPlatform vp= universe.getViewingPlatform();

		// The lights hang under the viewing platform, so they move with the viewer and the
		// directional light keeps its direction relative to the camera.
		PlatformGeometry pg= new PlatformGeometry();

		// Set up the ambient light
		Color3f ambientColor= new Color3f( 0.7f, 0.6f, 0.6f);

		AmbientLight ambientLight= new AmbientLight( ambientColor);

		ambientLight.setInfluencingBounds( applicationBounds);
		pg.addChild( ambientLight);

		// Set up the directional light
		Color3f lightColor1= new Color3f( 1.0f, 1.0f, 1.0f);

		// Points from upper-right-front toward lower-left-back in platform coordinates.
		Vector3f light1Direction= new Vector3f( -1.0f, -1.0f, -1.0f);

		DirectionalLight light1= new DirectionalLight( lightColor1, light1Direction);

		light1.setInfluencingBounds( applicationBounds);
		pg.addChild( light1);

		vp.setPlatformGeometry( pg);

		camera= new MouseViewBehavior( this, vp.getMultiTransformGroup(), 2);

		camera.setSchedulingBounds( applicationBounds);

		// Picking calculation.
		camera.initPicking( canvas, scene);

		// A behavior is only scheduled once it is part of a live scene, so it is added before the
		// branch goes into the universe.
		scene.addChild( camera);
		scene.compile();

		// Put the scene into the universe.
		universe.addBranchGraph( scene);

		view= universe.getViewer().getView();
		view.setSceneAntialiasingEnable( true);

		// Only geometry between 0.1 and 220 units from the eye is drawn, a depth ratio of 2200 to
		// 1.
		view.setBackClipDistance( 220.0);
		view.setFrontClipDistance( 0.1);

		offScreenCanvas= new HudCanvas( config, true);

		offScreenCanvas.setOffScreenLocation( canvas.getLocationOnScreen());

		Screen3D sOn= canvas.getScreen3D();
		Screen3D sOff= offScreenCanvas.getScreen3D();

		// Set both physical and image sizes of the off-screen canvas to match
		// the on-screen canvas.
		Dimension onSize= sOn.getSize();

		// With unitScale 1.0 a 1024x768 screen stays 1024x768; a scale of 2.0 would give 2048x1536
		// and double the physical sizes too.
		onSize.width= ( int)( onSize.width * unitScale);
		onSize.height= ( int)( onSize.height * unitScale);
		sOff.setSize( onSize);
		sOff.setPhysicalScreenWidth( sOn.getPhysicalScreenWidth() * unitScale);
		sOff.setPhysicalScreenHeight( sOn.getPhysicalScreenHeight() * unitScale);

		// Added to the same View, the off-screen canvas renders the same scene from the same
		// viewpoint as the on-screen one.
		view.addCanvas3D( offScreenCanvas);

		KeyShortcutHandler auxPick= new KeyShortcutHandler( this);

		canvas.addKeyListener( auxPick);

		optionsByKey.put("T2", "XH0000");
		optionsByKey.put("TS", "XH0000");
		optionsByKey.put("AS", "XH0000");
		optionsByKey.put("AT", "XH0000");
		optionsByKey.put("AH", "XH0000");

		// Runs last, after the universe, view and both canvases exist.
		reset();
	}

	public static void setDisplayOption( boolean use) {

		canvas.setMenuVisible( use);
	}

	/**
	 * The kitchen flag 0x100000 is fixed here, and applySettings then calls setMode again with the
	 * mode read from the K_ settings.
	 */
	public static void applyModeSettings( String mode, int finishPref, int metalFinishPref) {

		setMode( mode);

		Appearances.applySettings( 0x100000, finishPref, metalFinishPref);
	}

	public static void applySettingsFor( int moduleFlag) {

		// Kitchen modules read the K_ settings, all others the B_ ones
		String prefix= moduleFlag == 0x100000? "K_": "B_";

		// Missing settings fall back to "MW" for finish and "VA" for metal finish before
		// codeToIndex turns them into indices.
		Appearances.applySettings( moduleFlag,
				System180.codeToIndex( System180.settings.getProperty( prefix + "slider.finish.select", "MW")),
				System180.codeToIndex( System180.settings.getProperty( prefix + "slider.metalfinish.select", "VA")));
	}

	/**
	 * Applies the finish choices first, then the mode, then the menu layout and selections, and
	 * ends with applyUpdateFlags(0x1000). That value matches none of the bits applyUpdateFlags
	 * tests, so only canvas.refreshMenu runs there.
	 */
	public static void applySettings( int moduleFlag, int finishPref, int metalFinishPref) {

		setGlobalM( finishPref, null);
		setGlobalMetalM( metalFinishPref, null);

		if (moduleFlag == 0x100000) {

			String modelCode= System180.settings.getProperty( "K_slider.function.select", "MODE_K1");

			// Strip the "MODE_" prefix
			String functionPref= modelCode.substring( 5);

			setMode( functionPref);

			if (functionPref.equals( "K4")) {

				canvas.setMenuItems(new String[]{"METALFINISH", "FUNCTION", "DIMENSION", "OPTION", "FINISH", "INFO"});

				setSizes( functionPref);

				canvas.removeMenuItem( CabinetPanel.buildOptionStringFromFlags( "OPTION", kVariant));

				net.raltaren.system.slider.SliderPanel slider= canvas.getMenuItem( "OPTION");

				if (slider instanceof net.raltaren.system.slider.OptionList) {

					// Option code derived from the variant bits
					StringBuffer sb= new StringBuffer();

					// The test is true if bit 0x10 or bit 0x40 is set. Example: kVariant 0x04101
					// gives "KX00A0:" (neither bit set), "KF0001:", "X", "T" for 0x4000, no "S",
					// "B" for 0x100 and "0", so "KX00A0:KF0001:XTB0".
					sb.append( (kVariant & 0x00050) != 0? "KX0050:": "KX00A0:");
					sb.append( (kVariant & 0x00001) != 0? "KF0001:": "KF0002:");
					sb.append( "X");
					sb.append( (kVariant & 0x04000) != 0? "T": "");
					sb.append( (kVariant & 0x08000) != 0? "S": "");
					sb.append( (kVariant & 0x00100) != 0? "B": "");
					sb.append( "0");

					((net.raltaren.system.slider.OptionList)slider).selectOptions( sb.toString());
				}
			} else {

				canvas.setMenuItems(new String[]{"METALFINISH", "FUNCTION", "OPTION_D", "FINISH", "INFO"});

				net.raltaren.system.slider.SliderPanel slider= canvas.getMenuItem( "OPTION_D");

				if (slider instanceof net.raltaren.system.slider.OptionList) {

					((net.raltaren.system.slider.OptionList)slider).setOptions( CabinetPanel.buildOptionString(slider.caption, functionPref, null));
				}

				// K1 to K3 each get a fixed preselection; any other mode keeps the option list
				// from setOptions with nothing selected.
				if (functionPref.equals( "K1")) {

					((net.raltaren.system.slider.OptionList)slider).selectOptions( "KCD1080:KC_00211");
				} else if (functionPref.equals( "K2")) {

					((net.raltaren.system.slider.OptionList)slider).selectOptions( "KWD1440:KWR0810:KW_2000");
				} else if (functionPref.equals( "K3")) {

					((net.raltaren.system.slider.OptionList)slider).selectOptions( "KHD1080:KH_01111");
				}
			}
			HudCanvas.menu.setFunctions( "MODE_K1:MODE_K2:MODE_K3:MODE_K4");
			HudCanvas.menu.setFinishes( "MW:M3:M1:M2:MS:L1:L2:L3:WN:WE:M4:M5:M6:M7:M8:M9");

			// Slot 0 is METALFINISH and slot 1 is FUNCTION in both kitchen layouts. FINISH is
			// chosen by name because it sits at index 4 with K4 but at index 3 without DIMENSION.
			HudCanvas.menu.select( 0, System180.indexToCode( metalFinishPref));
			HudCanvas.menu.select( 1, modelCode);
			HudCanvas.menu.selectByName( "FINISH", System180.indexToCode( finishPref));
		} else {

			String modelCode= System180.settings.getProperty( "B_slider.function.select", "MODE_ES");

			setMode( modelCode.substring( 5));

			// In this layout FINISH is at index 4, which the select call below relies on.
			canvas.setMenuItems(new String[]{"METALFINISH", "FUNCTION", "DIMENSION", "FURNISH", "FINISH", "INFO"});

			// The longer function list is used only when extended modes are available.
			HudCanvas.menu.setFunctions( System180.hasExtendedModes()
					? "MODE_ES:MODE_EE:MODE_EL:MODE_EC:MODE_EA:*MODE_SZ:MODE_DM:MODE_DL"
					: "MODE_ES:MODE_EE:MODE_EL:MODE_EC:*MODE_SZ");

			HudCanvas.menu.setFinishes( "MW:M3:M1:M2:MS:WN:WE:M4:M5:M6:M7:M8:M9");

			// Reads currentMode instead of the substring just passed to setMode.
			setSizes( Appearances.currentMode);

			HudCanvas.menu.select( 0, System180.indexToCode( metalFinishPref));
			HudCanvas.menu.select( 1, modelCode);
			HudCanvas.menu.select( 4, System180.indexToCode( finishPref));
		}

		// Slots 1 and 2 are refreshed on their own before the full refresh.
		HudCanvas.menu.refresh( 1, true, false);

		HudCanvas.menu.refresh( 2, true, false);

		HudCanvas.menu.refreshAll( true, false);

		Appearances.applyUpdateFlags( 0x1000);
	}

	/**
	 * Each bit is handled in a fixed order no matter which bits are set, and canvas.refreshMenu
	 * always runs last. Example: flags 0x0A rebuild the function list (0x02) and update options
	 * (0x08) only.
	 */
	public static void applyUpdateFlags( int flags) {

		if ((flags & 0x100) != 0) {

			HudCanvas.menu.reloadModels();
		}

		if ((flags & 0x02) != 0) {

			// True when the module flags contain the kitchen bit 0x100000.
			boolean b= (System180.getModuleFlags() & 0x100000) != 0;
			// Extended modes take precedence: the kitchen list is used only when hasExtendedModes
			// is false and b is true. The current mode is selected as "MODE_" plus currentMode.
			setModuleSelection( System180.hasExtendedModes()
					? "MODE_ES:MODE_EE:MODE_EL:MODE_EC:MODE_EA:*MODE_SZ:MODE_DM:MODE_DL"
					: b? "MODE_K1:MODE_K2:MODE_K3:MODE_K4": "MODE_ES:MODE_EE:MODE_EL:MODE_EC:*MODE_SZ",
					"MODE_" + currentMode);
		}

		if ((flags & 0x08) != 0) {

			HudCanvas.menu.updateOptions( changed);
			// Cleared after use, so a later call without a new change passes false.
			changed= false;
		}

		if ((flags & 0x80) != 0) {

			HudCanvas.menu.updateItems( false);
		}

		if ((flags & 0x10) != 0) {

			HudCanvas.menu.updatePreferred( pendingRefresh2);
			pendingRefresh2= false;
		}

		canvas.refreshMenu();
	}

	public static String[] getCodeTable() {

		// Returns a new array on each call, so changing it leaves codeGroups untouched.
		return new String[]{
			"F_0000:F20060:FR0090:FR0120:FR0160:X00000",
			"S20012:D_0012:XX0000",
		};
	}

	static void setAntialiasingEnabled( boolean enabled) {

		// Relies on view, which the constructor sets.
		view.setSceneAntialiasingEnable( enabled);
	}

	public void setHost( AppHost appHost) {
		host= appHost;
		system= (System180)appHost;
	}

	public AppHost getHost() {

		return host;
	}

	public static String getStatusText() {

		// Null until a constructor has read the Java 3D version string.
		return cachedName;
	}

	private void readCanvasLimits() {

		// Reads the texture limits Canvas3D.queryProperties reports under these keys and unboxes
		// them into the static fields.
		Map properties= canvas.queryProperties();
		maxTextureWidth= (Integer)properties.get( "textureWidthMax");
		maxTextureHeight= (Integer)properties.get( "textureHeightMax");
		nonPowerOfTwoSupported= (Boolean)properties.get( "textureNonPowerOfTwoAvailable");
	}

}
