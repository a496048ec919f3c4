package net.raltaren.system;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.MissingResourceException;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.undo.CompoundEdit;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.Bounds;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Matrix4d;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

public class AppearanceFactory extends JPanel {

	public class ShortcutAction extends AbstractAction {

		public ShortcutAction(String text, Icon icon, KeyStroke accel) {
			super(text, icon);
			// A null accelerator leaves the action without a key binding.
			if (accel != null)
				putValue(ACCELERATOR_KEY, accel);
		}

		@Override
		public void actionPerformed(ActionEvent e) {

		}
	}

	public class AcceleratorAction extends AbstractAction {

		public AcceleratorAction(String text, Icon icon, KeyStroke accel) {
			super(text, icon);
			if (accel != null)
				putValue(ACCELERATOR_KEY, accel);
		}

		@Override
		public void actionPerformed(ActionEvent e) {

		}
	}

	public class ShortcutAction2 extends AbstractAction {

		public ShortcutAction2(String text, Icon icon, KeyStroke accel) {
			super(text, icon);
			if (accel != null)
				putValue(ACCELERATOR_KEY, accel);
		}

		@Override
		public void actionPerformed(ActionEvent e) {

		}
	}

	static Marker viewContainer;
	static String label;
	static HudCanvas renderer;
	private static ArrayList<E> elements = new ArrayList<E>();

	public static System180 system;
	static CameraMouseBehavior helper;
	boolean dirty2 = false;

	static boolean gridFlag = true;

	final static int KIND_NONE = 0;
	final static int FLAG_ALTERNATE = 1;
	final static int FLAG_MODE = 2;
	final static int STATE_TWO = 2;
	final static int FACE_BACK = 3;
	final static int FACE_LEFT = 4;
	final static int STATE_FIVE = 5;
	final static int DEFAULT_CURSOR = 10;
	final static int STATE_FIFTEEN = 15;
	final static int FACE_BOTH = 6;
	final static int FACE_FRONT = 7;
	final static int MODE_ONE = 1;

	static int lastLevel, clipOffset, cachedMode, maxZ, maxY, maxX;

	public static int renderFlags = 0;

	final static int STATE_ZERO = 0;

	final static int MAX_FACES = 5;

	final static double DEG_TO_RAD = Math.PI / 180.0;

	final static float HALF_PI = (float) Math.PI / 2f;

	public static final AxisAngle4f FLIP_X = new AxisAngle4f(-1f, 0f, 0f,
			-(float) Math.PI);

	public static final AxisAngle4f ROT_X_NEG90 = new AxisAngle4f(1f, 0f, 0f,
			-HALF_PI);

	public static final AxisAngle4f ROT_Z_90 = new AxisAngle4f(0f, 0f, 1f,
			HALF_PI);

	public static final AxisAngle4f ROT_Z_180 = new AxisAngle4f(0f, 0f, 1f,
			(float) Math.PI);

	public static final AxisAngle4f ROT_Z_NEG90 = new AxisAngle4f(0f, 0f, 1f,
			-HALF_PI);

	static ColoringAttributes coloringAttributes = new ColoringAttributes(1, 0,
			0, ColoringAttributes.NICEST);

	static Appearance appearanceBg;

	static float depthSize = 0, fallbackHeight = 0, fallbackDepth = 0;

	private static int helpState = 0;

	protected static SimpleUniverse simpleUniverse;

	static TransformGroup transformGroup;

	static View view;

	Bounds bounds;

	static MenuItem menuItem;

	static MeasureGrid measureGrid;

	static boolean measuresShown = false;

	static boolean extendMode = false;

	static boolean sceneFlag = false;

	public static Matrix4d getTransform() {
		return helper.getTranslateMatrix();
	}

	public static void translateElements(float dx, float dy, boolean absolute) {

		for (int i = 0; i < elements.size(); i++) {
			Object node = elements.get(i);
			if (node instanceof E) {
				((E) node).updateNeighbour(dx, dy, absolute);
			}
		}
	}

	static void setFlag(boolean flag) {
		if (flag) {
			if (measureGrid == null) {
				measureGrid = new MeasureGrid();
			}
			// This replaces every child of contentGroup, not only earlier measures.
			contentGroup.removeAllChildren();
			contentGroup.addChild(measureGrid.buildMeasures(
					AppearanceFactory
							.getElements(), true, false));
		} else {
			clearMeasure();
			// The grid is dropped so the next show builds a fresh one.
			measureGrid = null;
		}
		measuresShown = flag;
	}

	static void clearMeasure() {
		if (measuresShown)
			contentGroup.removeAllChildren();
	}

	public void extend(CompoundEdit edit) {
		for (int i = 0; i < elements.size(); i++) {
			E elem = (E) elements
					.get(i);
			Iterator subNodes = elem.getChildren();
			while (subNodes.hasNext()) {
				C n = (C) subNodes.next();
				n.setHighlighted(!extendMode);
			}
		}
		// einfrieren oder einfrieren aufheben
		System180.frozenParts.clear();
		// Entering the mode highlights all children and fills frozenParts. Leaving it clears
		// highlights and leaves the list empty.
		if (!extendMode) {
			system.requestPriceList(System180.frozenParts);
		}
		extendMode = !extendMode;
		System180.setFreezeState(extendMode);
		system.setModified(true);
		AppearanceFactory.setSizeOptions(false);
		// Undo-Eintrag
		if (edit != null) {
			try {
				Class[] argTypes = { CompoundEdit.class };
				// The recorded call passes a null edit, so replaying it toggles the mode again
				// without adding another undo entry.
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

	public static void freezeComponent(C e) {
		System.out.println("P3D.freezeC(" + e + ")");
		// Outside extend mode the call does nothing. Inside it, each call toggles the part between
		// frozen and unfrozen.
		if (extendMode) {
			if (e.isFrozen()) {
				e.setHighlighted(false);
				system.removePart(e, System180.frozenParts);
			} else {
				e.setHighlighted(true);
				system.addPart(e, System180.frozenParts);
			}
			AppearanceFactory.setSizeOptions(false);
		}
	}

	public static void rebuildEdges(ArrayList<E> elements,
			String layout) {
		// Rendering stays stopped for the whole rebuild and is restarted only after the last
		// element.
		renderer.stopRenderer();
		E elem = null;
		E neighbour = null;
		int face = 0;

		for (int i = 0; i < elements.size(); i++) {
			elem = (E) elements.get(i);
			lastAppearanceCode = elem.appearanceCode;
			lastSecondaryCode = elem.secondaryCode;
			neighbour = null;
			if (elem instanceof EA) {
				if (elem.kind == 2) {
					face = 32;
					neighbour = findMatchingEntity(elem, 4, 32);
					if (neighbour == null) {
						face = 16;
						neighbour = findMatchingEntity(elem, 4, 16);
					}
					if (neighbour == null) {
						// If neither face 32 nor 16 matches, the first element of the shared list
						// is used, not one from the parameter list.
						neighbour = (E) AppearanceFactory.elements.get(0);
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
			// Face pairs are 1/2 and 4/8. The face passed on is the opposite of the joint that was
			// searched.
			if (neighbour != null) {
				placeKnots(neighbour, face, elem, 3);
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
							elem.rotation, elem.translation, elem.appearanceCode, elem.kind,
							true, null, 0, null);
				} else if (elem instanceof EL) {
					EL.createPanel(null, null, null, null, elem.getFaceMask(),
							elem.width, elem.height, elem.depth, elem.rotation,
							elem.translation, elem.appearanceCode, elem.kind, true, null, 0, null);
				}
			}
			// The last entry of the shared list is taken as the rebuilt element. This holds only
			// if the placement or creation call above appended it there.
			E component = AppearanceFactory.elements
					.get(AppearanceFactory.elements.size() - 1);

			// Spezialfall S2 / D_
			String globalS = getShapeCommand();
			C eS = elem.getFaceComponent(FACE_LEFT);
			if (eS instanceof S2 && globalS.startsWith("D_")) {
				// The tag keeps the element's own side part against the global shape command.
				// Example: for FACE_LEFT = 4 the tag is "S20004:X00000", and for face 0x8 it is
				// "S20008:X00000".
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
				C c = (C) iter.next();
				// A child is only carried over if it has no 0xF face bits, has a bit in 0xFF0, and
				// has a non-empty tag.
				if ((c.faces & 0xF) == 0) {
					if ((c.faces & 0xFF0) != 0) {
						if (c.tag != null) {
							if (c.tag.length() != 0) {
								int faces = c.faces;
								if (c instanceof V_) {
									// V_ parts swap the two faces within each bit pair. Worked
									// example: 0x50 becomes 0x60 after the 0x30 flip and 0xA0
									// after the 0xC0 flip. A pair with both bits set becomes zero.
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
				C c = (C) iter.next();
				// Children with both 0x800 and 0x200 set are skipped. Otherwise any bit of 0xE
				// marks a special build, which is copied only when it differs from the element's
				// own code.
				if ((c.appearanceCode & 0xA00) != 0x00A00) {
					if ((c.appearanceCode & 0xE) != 0) {
						if (c.appearanceCode != elem.appearanceCode) {
							C part = component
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
		// At least one element is required; an empty list makes get(0) throw.
		E edge = (E) elements.get(0);
		edge.flags = -1;

		for (int i = 1; i < elements.size(); i++) {
			Object node = elements.get(i);
			if (node instanceof E) {
				E element = (E) node;
				element.flags = -1;

				// An element becomes the new start if any one of its coordinates is smaller than
				// the current start's. The result can depend on list order.
				if ((element.translation.x < edge.translation.x)
						|| (element.translation.y < edge.translation.y)
						|| (element.translation.z < edge.translation.z)) {
					edge = element;
				}
			}
		}
		edge.flags = 0;
		propagateOrientation(edge);
		AppearanceFactory.setGlobal("F", edge.getCode(), null);
	}

	public static void propagateOrientation(E elem) {
		E neighbour;
		// Recursion follows only the 2 and 8 faces, and the flags == -1 test keeps any element
		// from being visited twice. Elements not linked to the start element keep -1.
		if ((elem.connectedFaces & 2) != 0) {
			neighbour = findMatchingEntity(elem, 2, 1);
			if (neighbour != null && neighbour.flags == -1) {
				// Orientation is a parity code: -1 marks an element not yet reached, and each step
				// across a 2/1 joint flips bit 1. Two steps in the same direction return to the
				// start value, so 0 becomes 1 and then 0 again.
				neighbour.flags = elem.flags ^ 1;
				neighbour.shiftGuides();
				propagateOrientation(neighbour);
			}
		}
		if ((elem.connectedFaces & 8) != 0) {
			neighbour = findMatchingEntity(elem, 8, 4);
			if (neighbour != null && neighbour.flags == -1) {
				// A step across an 8/4 joint flips bit 2 instead. An element reached once in each
				// direction from a start of 0 ends with 3.
				neighbour.flags = elem.flags ^ 2;
				neighbour.shiftGuides();
				propagateOrientation(neighbour);
			}
		}
	}

	public static void resetEdgeFlags() {
		for (int i = 0; i < elements.size(); i++) {
			Object node = elements.get(i);
			if (node instanceof E) {
				E element = (E) node;
				if ((element.connectedFaces & 1) != 0) {
					element.replaceWithNeighbour(1, (CompoundEdit) null);
				}
				if ((element.connectedFaces & 4) != 0) {
					element.replaceWithNeighbour(4, (CompoundEdit) null);
				}
			}
		}
	}

	public static ArrayList getElements() {
		ArrayList<E> list = new ArrayList<E>();
		for (int i = 0; i < elements.size(); i++) {
			Object node = elements.get(i);
			if (node instanceof E) {
				list.add((E) node);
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

	static BranchGroup contentGroup;

	public static void centerView() {
		int dx = maxX - cachedMode;
		int dy = maxY - clipOffset;
		int dz = maxZ - lastLevel;
		// Dividing by 2.0 keeps odd spans exact. Example: 0..999 gives 499.5 * 0.002 = 0.999.
		Vector3d centerVector = new Vector3d((cachedMode + dx / 2.0) * 0.002,
				(clipOffset + dy / 2.0) * 0.002, (lastLevel + dz / 2.0) * 0.002);
		helper.setCenterAndRotation(centerVector, null,
				false);
	}

	private static Vector3d pivotVector = null;

	public static void rotateView(double angleY, double angleZ, boolean value) {
		int dx = maxX - cachedMode;
		int dy = maxY - clipOffset;
		int dz = maxZ - lastLevel;
		Vector3d centerVector = new Vector3d((cachedMode + dx / 2.0) * 0.002,
				(clipOffset + dy / 2.0) * 0.002, (lastLevel + dz / 2.0) * 0.002);
		pivotVector = new Vector3d(0.0, angleY, angleZ);
		helper.setCenterAndRotation(centerVector, pivotVector, value);

		fitView();
	}

	public static boolean diagonalBlocked = false;

	private static int lastAppearanceCode = 0x102, lastSecondaryCode = 0xA01;

	public static void fitView() {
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
		int value = System180.getProductFlags();
		boolean ks = (value & 0x100000) != 0;
		float factor = ks ? 0.00175f : 0.004f;
		// Worked example: radius 1000, factor 0.004 and a field of view of pi/4 give 4 /
		// tan(pi/8), about 9.66 units of camera distance.
		double distance = (radius * factor) / Math.tan(fov / 2);

		TransformGroup viewTransformGroup = simpleUniverse.getViewingPlatform()
				.getMultiTransformGroup().getTransformGroup(2);
		Transform3D transform = new Transform3D();
		transform.setTranslation(new Vector3d(0, 0, distance));
		viewTransformGroup.setTransform(transform);
	}

	private static void updateBounds() {
		if (elements.size() > 0) {
			// These are sentinels so that the first corner point always replaces them. Fractional
			// coordinates are truncated toward zero by the int cast.
			cachedMode = Integer.MAX_VALUE;
			clipOffset = Integer.MAX_VALUE;
			lastLevel = Integer.MAX_VALUE;
			maxX = Integer.MIN_VALUE + 1;
			maxY = Integer.MIN_VALUE + 1;
			maxZ = Integer.MIN_VALUE + 1;

			for (int i = 0; i < elements.size(); i++) {
				E element = (E) elements
						.get(i);
				Point3f[] pts = element.getCornerPoints();

				for (int j = 0; j < pts.length; j++) {
					if (cachedMode > pts[j].x)
						cachedMode = (int) pts[j].x;
					if (clipOffset > pts[j].y)
						clipOffset = (int) pts[j].y;
					if (lastLevel > pts[j].z)
						lastLevel = (int) pts[j].z;
					if (maxX < pts[j].x)
						maxX = (int) pts[j].x;
					if (maxY < pts[j].y)
						maxY = (int) pts[j].y;
					if (maxZ < pts[j].z)
						maxZ = (int) pts[j].z;
				}
			}

			depthSize = maxZ - lastLevel;
			fallbackHeight = maxY - clipOffset;
			fallbackDepth = maxX - cachedMode;
			centerView();

			// Feststellen, ob ein Rollladen vorhanden ist oder ein hohes Segment
			boolean showHelp = false;
			boolean rolle = false;
			float maxPlinth = 870;
			final int numberOfPlinths = 3;
			boolean flag = true;
			float h = 0;
			int dR = 0;
			int wR = 0;
			for (int i = 0; i < elements.size(); i++) {
				E element = (E) elements
						.get(i);
				if (element.depth < maxPlinth)
					maxPlinth = element.depth;
				// Scanning stops for all later elements once a height has been found or a blocking
				// part has cleared flag.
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
							float h1 = ((C) node).getHeight();
							if (h1 > h)
								h = h1;
						} else if (node instanceof FR) {
							rolle = true;
							FR frontUnit = (FR) node;
							float h1 = frontUnit.getHeight();
							if (h1 > h)
								h = h1;

							int d = frontUnit.getWidthCm();
							if ((d == 50) | (d == 75)) {
								wR = 15;
							} else if (d == 100) {
								wR = 30;
								dR = 10;
							}
						}

						if ((h > 0) && !flag)
							break;
					}
				}
			}

			// Padding is added only to non-empty extents, so a zero extent stays zero. Example: a
			// depth of 600 with a 50 or 75 cm FR part becomes 600 + 30 + 15 = 645.
			if (depthSize != 0)
				depthSize += 30 + wR;
			if (fallbackHeight != 0)
				fallbackHeight += 15 + Math.round(h);
			if (fallbackDepth != 0)
				fallbackDepth += 30 + dR;

			if (!rolle) {
				// The limit is (flag ? 5 : 4) times the smallest element depth, capped at 870.
				// Example: a smallest depth of 400 with flag still true gives 2000.
				if (fallbackHeight > (flag
						? numberOfPlinths + 2 : numberOfPlinths + 1)
								* maxPlinth) {
					showHelp = true;
				}
			}
			// helpState 2 means the hint has been shown. It is shown again only after the
			// condition has cleared once and reset helpState to 0.
			if ((helpState == 0) && showHelp) {
				renderer.showHelp(System180.helpResources
						.getString("contextSensitiveHelp.005.text"));
				helpState = 2;
			} else if ((helpState == 2) && !showHelp)
				helpState = 0;
			// Measures are rebuilt so they follow the new bounds.
			if (measuresShown)
				setFlag(true);
		} else {
			cachedMode = 0;
			clipOffset = 0;
			lastLevel = 0;
			maxX = 0;
			maxY = 0;
			maxZ = 0;

			depthSize = 0;
			fallbackHeight = 0;
			fallbackDepth = 0;
		}
	}

	public static void resetScene(boolean updateInfo) {
		Iterator<Node> iter = transformGroup.getAllChildren();
		while (iter.hasNext()) {
			Node node = (Node) iter.next();
			// Only children with capability 17 set are removed; other nodes stay in the scene
			// graph.
			if (node.getCapability(17)) {
				transformGroup.removeChild(node);
			}
		}
		elements.clear();
		System180.frozenParts.clear();
		clearMeasure();
		setCursorType(0);
		markDirty();
		AppearanceFactory.showView((String) null, false);
		handleSelection((C) null, null);
		setSelection((ArrayList) null);
		if (updateInfo)
			AppearanceFactory.setSizeOptions(true);
		// The mode is reset after the list is cleared, and the new state is passed on to
		// System180.
		extendMode = false;
		System180.setFreezeState(extendMode);
		sceneFlag = false;
	}

	static boolean handleSelection(C node, Point3d point) {

		String mode = AppearanceFactory.getMode();
		diagonalBlocked = false;
		boolean consume = false;
		if (node == null) {
			AppearanceFactory.showView((String) null, consume);
			// An empty pick clears the selection only in CH and CV modes.
			if (mode.equals("CH") || mode.equals("CV")) {
				AppearanceFactory.setSelection((ArrayList) null);
			}
		} else {
			// Info text is shown only while the renderer is paused.
			if (!renderer.paused) {
			} else {
				AppearanceFactory.showView(System180.getInfoText(node),
						consume);
			}
			if (mode.equals("TX")) {
				if (node instanceof OptionHolder) {
					AppearanceFactory.applyFlags(
							(OptionHolder) node, 0x10000);
					return false;
				} else if (node instanceof CommandTarget) {
				}
			} else if (mode.equals("LS")) {
				C parent = node.getParentPart();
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
				AppearanceFactory.applyFlags((OptionHolder) node
						.getParentPart(), 0x10000);
				return true;
			} else if (node instanceof XKTA) {
				if (!mode.equals("PP") && !node.frozen) {
					node.applyAppearance(appearanceBg, 0);
				}
			}

			if (mode.equals("CM")) {
				if (node instanceof OptionHolder) {
					AppearanceFactory.applyFlags((OptionHolder) node,
							1);
					return false;
				}
			} else if (mode.equals("DL")) {
				Node parent = node.getParent();
				while (parent != null) {
					if (parent instanceof E) {
						if (((E) parent).canRemove(node)) {
							try {
								String text = System180.messages
										.getString("TOOLTIP._REM");
								text = text.replaceFirst("xxx", System180
										.baseName(node));
								AppearanceFactory.showView(text,
										false);
							} catch (MissingResourceException x) {
							}
						} else {
							AppearanceFactory.showView(
									(String) null, consume);
						}
						return true;
					}
					parent = parent.getParent();
				}
			} else if (mode.equals("UF")) {
				Node parent = node.getParent();
				while (parent != null) {
					if (parent instanceof E) {
						return ((E) parent)
								.canPick(node);
					}
					parent = parent.getParent();
				}
			} else if (mode.equals("S2")) {
				if (node instanceof S2) {
					String title = null;
					boolean isSet = ((S2) node).hasHole(point);
					boolean lockable = false;
					if (isSet) {
						int face = ((S2) node).getFaceIndex(point);
						E entity = node.getEnclosingAssembly();
						if (face != 0) {
							// 0xC ^ face maps 4 to 8 and 8 to 4, giving the neighbour's facing
							// joint. A face of 0 keeps the node's own assembly.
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
					isModeCommand(title);
				} else if (node instanceof D_) {
					isModeCommand("Seitenverkleidung einsetzen");
				} else {
					isModeCommand(null);
				}
			} else if (mode.equals("D_")) {
				if (node instanceof S2) {
					String title = null;
					E entity = node.getEnclosingAssembly();
					boolean lockable = false;
					if ((node.faces == 4) | (node.faces == 8)) {
						E mod = findMatchingEntity(entity, node.faces,
								0xC ^ node.faces);
						if (mod != null)
							lockable = mod.isLocked(0x330);
					}
					if (entity.isLocked(0x330) || lockable) {
						diagonalBlocked = true;
					} else {
						title = "Diagonale einsetzen";
					}
					isModeCommand(title);
				} else {
					isModeCommand(null);
				}
			}
		}
		// consume is never set, so this path always returns false. Only the XKD, DL and UF
		// branches can return true.
		return consume;
	}
}
