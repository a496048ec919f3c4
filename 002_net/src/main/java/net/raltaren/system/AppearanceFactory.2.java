package net.raltaren.system;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import org.jogamp.java3d.Background;
import org.jogamp.java3d.Bounds;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;
import org.jogamp.java3d.VirtualUniverse;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Color3f;

public class AppearanceFactory extends JPanel {

	static Marker viewContainer;
	static String label;
	static HudCanvas renderer;
	public static System180 system;
	static CameraMouseBehavior helper;
	private static ArrayList components = new ArrayList();
	boolean dirty2 = false;
	static final int FLAG_ALTERNATE = 1;
	static final int FLAG_MODE = 2;
	private int offscreenState = 0;
	static int sharedCount;
	static int sharedIndex;
	static int sharedValue;
	
	public static void applyModeFlags(int flags) {
		
		// FLAG_ALTERNATE wins over every other bit: it returns at once, so neither the other flags
		// nor refreshMenu run.
		if ((flags & FLAG_ALTERNATE) != 0) {
			renderer.paintMenu(0x1);
			return;
		}
		
		if ((flags & 0x1000) != 0) {
			renderer.menuPanel.adjustHeight(renderer.getSize().height);
		}
		
		// Expert mode takes precedence; only outside it does user-mode bit 0x100000 pick the
		// four-entry K list.
		if ((flags & FLAG_MODE) != 0) {
			boolean kserie = (((System180.getUserMode() & 0x100000) != 0));
			String cmd = System180.isExpertMode() ? "MODE_ES:MODE_EE:MODE_EL:MODE_EC:MODE_EA*:MODE_FU:MODE_SZ:MODE_CV:MODE_CH*:MODE_DM:MODE_DL" :
				(kserie ? "MODE_K1:MODE_K2:MODE_K3:MODE_K4" : "MODE_ES:MODE_EE:MODE_EL:MODE_EC:MODE_EA*:MODE_FU:MODE_SZ:MODE_CV:MODE_CH");
			// currentMode starts as "NA" and must stay non-null, or equals throws.
			String fmode = currentMode;
			// Only "UF" and "JX" are folded into "FU", so the selection key becomes "MODE_FU" and
			// matches an entry in the command lists above.
			if (fmode.equals("UF") | fmode.equals("JX") | fmode.equals("JX")) {
				fmode = "FU";
			}
			AppearanceFactory.applyCommandSelection(cmd, "MODE_" + fmode);
		}
		
		if ((flags & 0x80) != 0) {
			renderer.menuPanel.refreshState(false);
		}
		
		// Runs for every call that is not FLAG_ALTERNATE, including flags of 0.
		renderer.refreshMenu();
	}

	public static void reloadScene(boolean reload) {
		renderer.menuPanel.reload(reload);
	}

	public static String[] getCommandTable() {
		// lkCode needs at least six characters. With the default "LK000A:XG0000" this yields
		// "LK000A:XGN000".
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

	static void setAntialiasing(boolean flag) {
		view.setSceneAntialiasingEnable(flag);
	}

	public void setViewContainer(Marker viewContainer) {
		AppearanceFactory.viewContainer = viewContainer;
		// Throws ClassCastException unless the marker is a System180. Both fields are static, so
		// every instance shares them.
		system = (System180) viewContainer;
	}

	public Marker getViewContainer() {
		return viewContainer;
	}

	public static String getSelectionName() {
		return label;
	}
	private void loadTextureLimits() {
		Map map = renderer.queryProperties();
		// Unboxing throws NullPointerException if a key is missing and ClassCastException if its
		// value has another type.
		maxTextureWidth = ((Integer)map.get("textureWidthMax")).intValue();
		maxTextureHeight = ((Integer)map.get("textureHeightMax")).intValue();
		nonPowerOfTwoTextures = ((Boolean)map.get("textureNonPowerOfTwoAvailable")).booleanValue();
	}

	private void printCapabilities(VirtualUniverse virtualUniverse, Canvas3D canvas3D) {
		// Any failure is printed and swallowed, so the listing may stop partway and the caller is
		// never told.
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

	public BranchGroup createSceneGraph() {
		BranchGroup objRoot = new BranchGroup();
		objRoot.setCapability(14);
		objRoot.setCapability(12);
		objRoot.setCapability(13);
		objRoot.setCapability(3);
		transformGroup = new TransformGroup();
		transformGroup.setCapability(3);
		transformGroup.setCapability(17);
		transformGroup.setCapability(18);
		transformGroup.setCapability(12);
		transformGroup.setCapability(13);
		transformGroup.setCapability(14);
		contentGroup = new BranchGroup();
		contentGroup.setCapability(14);
		contentGroup.setCapability(13);
		transformGroup.addChild(contentGroup);
		Transform3D transform3D = new Transform3D();
		// A scale of 0.002 maps 500 model units to 1.0. Content under contentGroup inherits it.
		transform3D.setScale(0.002);
		transformGroup.setTransform(transform3D);
		objRoot.addChild(transformGroup);
		// The one brightness value fills all three channels, so the background is always grey. The
		// default of 1 gives white.
		Color3f bgColor = new Color3f(backgroundBrightness, backgroundBrightness, backgroundBrightness);
		background = new Background(bgColor);
		background.setCapability(16);
		background.setCapability(17);
		// The background is drawn only inside boundingSphere, so that field must be set before
		// this is called.
		background.setApplicationBounds(boundingSphere);
		objRoot.addChild(background);
		return objRoot;
	}

	
	public static boolean isShiftDown() {
		return shiftDown;
	}

	protected void setShiftDown(boolean shiftDown) {
		AppearanceFactory.shiftDown = shiftDown;
	}

	public void setCursorType(int type) {
		// Repeating the current type does nothing. Unlisted types, including DEFAULT_CURSOR, fall
		// back to the default cursor.
		if (cursorType != type) {
			cursorType = type;
			Cursor cursor = null;
			if (type == 1) {
				cursor = System180.crossCursor;
			} else if (type == 2) {
				cursor = System180.zoomInCursor;
			} else if (type == 3) {
				cursor = System180.zoomOutCursor;
			} else if (type == 20) {
				cursor = System180.handCursor;
			} else if (type == 11) {
				cursor = System180.grabCursor;
			} else {
				cursor = Cursor.getDefaultCursor();
			}
			setCursor(cursor);
		}
	}

	public boolean isSelected(SceneShape component) {
		return components.indexOf(component) != -1;
	}

	public static int getMode() {
		return helpState;
	}

	public static void setMode(int mode) {
		AppearanceFactory.helpState = mode;
	}

	public static ArrayList getSelected() {
		// This is the live static list, so changes made through it affect the selection directly.
		return components;
	}

	public static SceneShape getSelectedAt(int index) {
		// Indices at or past the end give null, but a negative index still reaches get and throws.
		if (components.size() > index) {
			return (SceneShape) components.get(index);
		}
		return null;
	}

	public static int getSelectedCount() {
		return components.size();
	}

	public static void addSelected(SceneShape c) {
		// Duplicates and frozen shapes are ignored. A null argument throws when c.frozen is read.
		if (!components.contains(c) && !c.frozen) {
			components.add(c);
			c.setAppearance(40976, 0, null);
		}
	}

	public static void clearSelected() {
		// Each shape's appearance is restored before the list is emptied, so none keeps the
		// selected look.
		for (int i = 0; i < components.size(); i++) {
			SceneShape component = (SceneShape) components.get(i);
			component.resetAppearance();
		}
		components.clear();
	}

	public void setSelectionMode(int selectionMode) {
		// Switching to a different mode drops the whole selection. Setting the same mode keeps it.
		if (offscreenState != selectionMode) {
			this.offscreenState = selectionMode;
			clearSelected();
		}
	}

	public int getSelectionMode() {
		return offscreenState;
	}

	public class ShortcutAction2 extends AbstractAction {

		public ShortcutAction2(String string, Icon icon, KeyStroke shortcut) {
			super(string, icon);
			// The accelerator is stored only when a keystroke is given.
			if (shortcut != null) {
				putValue(Action.ACCELERATOR_KEY, shortcut);
			}
		}

		@Override
		public void actionPerformed(ActionEvent event) {
		}
	}

	public class ShortcutAction extends AbstractAction {

		public ShortcutAction(String string, Icon icon, KeyStroke shortcut) {
			super(string, icon);

			if (shortcut != null) {
				putValue(Action.ACCELERATOR_KEY, shortcut);
			}
		}

		@Override
		public void actionPerformed(ActionEvent event) {
		}

	}

	public class AcceleratorAction extends AbstractAction {

		public AcceleratorAction(String string, Icon icon, KeyStroke shortcut) {
			super(string, icon);

			if (shortcut != null) {
				putValue(Action.ACCELERATOR_KEY, shortcut);
			}
		}

		@Override
		public void actionPerformed(ActionEvent event) {
		}
	}
	static final int DEFAULT_CURSOR = 10;

	/**
	 * 1.5707964 radians is a quarter turn about the negative Y axis.
	 */
	public static final AxisAngle4f ROTATE_MINUS_90_Y = new AxisAngle4f(0.0F, -1.0F, 0.0F, 1.5707964F);

	private static int helpState = 0;

	static TransformGroup transformGroup;
	static BranchGroup contentGroup;
	static Background background;
	static View view;
	Bounds boundingSphere;
	static String currentMode = "NA";
	private static String lkCode = "LK000A:XG0000";
	private static boolean shiftDown = false;
	static int cursorType = DEFAULT_CURSOR;
	static float backgroundBrightness = 1;
	static int maxTextureWidth; 
	static int maxTextureHeight; 
	static boolean nonPowerOfTwoTextures;

	public static void setBackgroundColor(Color color) {
		// Maps 0–255 channels to 0–1, so 128 becomes about 0.502. Alpha is dropped.
		background.setColor(color.getRed() / 255.0f, color.getGreen() / 255.0f, color.getBlue() / 255.0f);
	}

	public static Color getBackgroundColor() {
		Color3f c3f = new Color3f();
		background.getColor(c3f);
		float[] rgb = new float[3];
		c3f.get(rgb);
		// The float Color constructor needs values in 0–1. 0.502 rounds back to 128.
		return new Color(rgb[0], rgb[1], rgb[2]);
	}

}
