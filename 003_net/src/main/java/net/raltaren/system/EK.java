/*
 * Builds a box-shaped 3D shape whose child parts are generated from a per-bay width, a bay count
 * and two end widths, all in millimetres. The static build creates an instance and runs faceAdd.
 * faceAdd first calls addSideUprights to lay down pairs of Knot2 joints along the run, then
 * layoutParts walks the same positions and attaches boards, pipes, end pieces, trim, a bottom
 * part, optional top frames and a fittings tally to those joints by index. The joints list, the
 * bayIndex counter and the spans and ranges arrays are shared, so layoutParts depends on
 * addSideUprights running first and on addBottom setting ranges before the top frames and fittings
 * read it. Flags select drawers, handle sides, trim and shading, and collectState and restoreState
 * carry the settings through undo and Externalizable streams.
 */
package net.raltaren.system;

import java.io.BufferedReader;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.NotSerializableException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;
import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Child parts are created in the layout methods and registered through addC, each call passing
 * along the caller's CompoundEdit.
 */
public class EK extends AbstractCube implements Externalizable {
	private static final long serialVersionUID = 0L;

	/**
	 * Eight corners of the bounding box; updateShape sizes the vertex array from it and
	 * getKnotCount reports it.
	 */
	protected static int vertexCount = 8;

	/**
	 * Bit set of the FLAG_* values below; layoutParts may rewrite it while laying out.
	 */
	int flags;

	/**
	 * Size codes OR-ed into each XKB constructor argument together with a 0x100000 or 0x200000
	 * marker and the door count.
	 */
	public static final int SIZE_SMALL = 0x50; //80
	public static final int SIZE_LARGE = 0xA0; //160

	/**
	 * Each flag is one bit of flags; the trailing number is the bit position, so 0x0100 is bit 8.
	 */
	public static final int FLAG_LEFT_OPEN     = 0x0001; //0
	public static final int FLAG_DOUBLE        = 0x0002; //1

	public static final int FLAG_HANDLE_LEFT   = 0x0010; //4
	public static final int FLAG_HANDLE_RIGHT  = 0x0020; //5
	public static final int FLAG_TOP_OPEN      = 0x0040; //6
	public static final int FLAG_BOTTOM_OPEN   = 0x0080; //7
	public static final int FLAG_BACK_OPEN     = 0x0100; //8

	public static final int FLAG_DRAWER_LEFT   = 0x1000; //12
	public static final int FLAG_DRAWER_RIGHT  = 0x2000; //13
	public static final int FLAG_TRIM          = 0x4000; //14
	public static final int FLAG_SHADED        = 0x8000; //15

	/**
	 * Holds the parts added by setHighlighted2; created in initGraph and attached under
	 * transformGroup.
	 */
	TransformGroup group;

	/**
	 * Depth threshold for a second row of parts: below it the side offset stays 0 and only the +x
	 * row is built.
	 */
	static int splitDepth = 1080;

	/**
	 * Per-bay width: the constructor stores its width argument here, and each full bay along the
	 * run advances by it.
	 */
	float depth2 = 720.0f;

	int count = 2;

	/**
	 * End widths; a value of 810 or more adds an extra 270 stile on that end, while smaller values
	 * give a plain end.
	 */
	float leftWidth = 90.0f, rightWidth = 90.0f;

	/**
	 * Run width without ends, count times depth2; the full width is baseWidth + leftWidth +
	 * rightWidth.
	 */
	float baseWidth;

	/**
	 * Offset between the two rows, set by layoutParts: 0 below splitDepth, 180 below 1260,
	 * otherwise depth - 1080.
	 */
	float crossWidth;

	/**
	 * spans holds the widths between consecutive boundaries found by layoutParts; ranges is read
	 * back from the XKP part in addBottom.
	 */
	float[] spans, ranges;

	/**
	 * One optional trim part per span, where null means none for that span; built lazily in
	 * layoutParts and kept across rebuilds through collectState.
	 */
	XKT[] bases;

	ArrayList items = new ArrayList<>();

	/**
	 * Knot2 joints from addSideUprights, two per position: the even index sits at height-63 and
	 * the odd one at height-195. The +x row comes first, then the -x row when it exists, so index
	 * i on one row pairs with i + size/2 on the other.
	 */
	ArrayList joints = new ArrayList<>();

	/**
	 * Counts bays placed by addBay; callers pass 2*bayIndex as the upper joint of the next bay,
	 * and its parity alternates cells in addBayBoard.
	 */
	private int bayIndex = 0;

	/**
	 * Allowed choices for count, height, bay width and end widths.
	 */
	public static final int[] BAY_COUNTS = {2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
	public static int[] heights = {750, 1070, 730};
	public static final int[] WIDTHS = {810, 900, 990, 1080, 1170, 1260, 1350, 1440, 1530, 1620};
	public static final int[] BAY_WIDTHS = {630, 720, 810, 900, 1080};
	public static final int[] LEFT_WIDTHS = {90, 360, 810};
	public static final int[] RIGHT_WIDTHS = {90, 360, 810};
	/**
	 * Caps on the inner run: MAX_WIDTH_SINGLE for depths under 1080, MAX_WIDTH_3DOOR for double
	 * doors and for each section between top frames.
	 */
	public static final int MAX_WIDTH_SINGLE = 1620;
	public static final int MAX_WIDTH_3DOOR = 2700;

	@Override
	protected void initGraph(int type) {
		super.initGraph(type);

		// Java 3D only lets a live group gain or lose children, or change its transform, when
		// these capability bits are set; setHighlighted2 adds and removes lights after the scene
		// is built.
		group = new TransformGroup();
		group.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		group.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		group.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		group.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		group.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		transformGroup.addChild(group);
	}

	public EK() {
		super();
	}

	public EK(
		float width,
		int count,
		float lWidth,
		float rWidth,
		float height,
		float depth,
		AxisAngle4f angle,
		Vector3f position,
		int typeIndex,
		int flags,
		XKT[] bases
	) {
		// The base box gets the full bay run as its width while depth2 keeps the single bay width.
		// Example: width 720 and count 2 give a box width and baseWidth of 1440.
		super(count * width, height, depth, angle, position, typeIndex, 0);

		this.depth2 = width;
		this.count = count;
		this.leftWidth = lWidth;
		this.rightWidth = rWidth;
		this.baseWidth = count * width;

		this.flags = flags;

		this.bases = bases;
	}

	public static void build(
		float width,
		int count,
		float lWidth,
		float rWidth,
		float height,
		float depth,
		AxisAngle4f angle,
		Vector3f position,
		int typeIndex,
		boolean commit,
		int flags,
		XKT[] bases
	) {
		// Nothing happens unless commit is true.
		if (commit) {
			// The new shape is added under this CompoundEdit, and the edit is closed with end()
			// before it is posted so undo treats it as one step.
			CompoundEdit edit = new CompoundEdit();
			EK shape = new EK(width, count, lWidth, rWidth, height, depth, angle, position, typeIndex, flags, bases);
			// Parts are laid out with a null edit before compile and before the shape joins the
			// edit; 63 is passed as the view code.
			shape.faceAdd(63, null);
			shape.compile();
			shape.add(true, edit);
			edit.end();
			System180.undoSupport.postEdit(edit);
		}
	}

	public static boolean checkDimensions(float lWidth, float rWidth, float width, int count, float depth, int options, int flags) {
		// The inner run is count*width minus 270 for each end that is not 810 wide. Example: count
		// 2, width 720 and both ends 90 give 1440 - 540 = 900, within MAX_WIDTH_SINGLE; count 4
		// with width 900 gives 3060 and is rejected when depth is under 1080.
		if (depth < 1080.0f && count * width - ((lWidth == 810.0f)? 0: 270) - ((rWidth == 810.0f)? 0: 270) > MAX_WIDTH_SINGLE) {
			JOptionPane.showMessageDialog(null, ResourceBundle.getBundle("UI8", Locale.getDefault()).getString("EK.err1.msg"), "", JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		// Double-door units are checked against the larger cap at any depth; a run already
		// rejected above never reaches this test.
		if ((flags & FLAG_DOUBLE) != 0 && count * width - ((lWidth == 810.0f)? 0: 270) - ((rWidth == 810.0f)? 0: 270) > MAX_WIDTH_3DOOR) {
			JOptionPane.showMessageDialog(null, ResourceBundle.getBundle("UI8", Locale.getDefault()).getString("EK.err2.msg"), "", JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		// Option bit 4 only shows a notice; the dimensions are still accepted.
		if ((options & 4) != 0) {
			JOptionPane.showMessageDialog(null, ResourceBundle.getBundle("UI8", Locale.getDefault()).getString("EK.err3.msg"), "", JOptionPane.INFORMATION_MESSAGE);
		}
		return true;
	}

	@Override
	protected void build() {

		// Six quad faces over the corners set in updateShape: indices 0-3 form the floor at y=0
		// and 4-7 the top at height, so each side face pairs a floor edge with the matching top
		// edge.
		shapeView = new ModelBranch(6);

		/* Outer Boundary */
		shapeView.addFace(new int[]{ 0, 3, 2, 1 });
		shapeView.addFace(new int[]{ 4, 5, 6, 7 });
		shapeView.addFace(new int[]{ 0, 4, 7, 3 });
		shapeView.addFace(new int[]{ 1, 2, 6, 5 });
		shapeView.addFace(new int[]{ 0, 1, 5, 4 });
		shapeView.addFace(new int[]{ 2, 3, 7, 6 });

		shapeView.applyAppearance(null, 1.0f);
		shapeGroup.addChild(shapeView);
	}

	@Override
	protected void updateShape(boolean on) {

		// The array is created once and reused; later updates only replace its contents.
		if (vertices == null) {
			vertices = new Point3f[EK.vertexCount];
		}

		// Depth runs along x and width along z, both centred on the origin, while y runs from 0 up
		// to height.
		float d2 = depth / 2.0f;
		float w2 = width / 2.0f;

		vertices[0] = new Point3f(-d2, 0.0f, -w2);
		vertices[1] = new Point3f(-d2, 0.0f, w2);
		vertices[2] = new Point3f(d2, 0.0f, w2);
		vertices[3] = new Point3f(d2, 0.0f, -w2);

		vertices[4] = new Point3f(-d2, height, -w2);
		vertices[5] = new Point3f(-d2, height, w2);
		vertices[6] = new Point3f(d2, height, w2);
		vertices[7] = new Point3f(d2, height, -w2);

		shapeView.setVertices(vertices);
	}

	public int getFlags() {
		return flags;
	}

	/**
	 * Toggles flag only when its current state differs from on, so the result has the bits set or
	 * cleared whatever the input. Example: withBit(0x0001, FLAG_DOUBLE, true) gives 0x0003, and
	 * repeating the call leaves 0x0003.
	 */
	public static int withBit(int flags, int flag, boolean on) {
		if ((((flags & flag) == 0) && on) | (((flags & flag) != 0) && !on)) {
			flags = flags ^ flag;
		}
		return flags;
	}

	/**
	 * With on true, a right handle moves to the left and a bottom opening to the top by XOR-ing
	 * both bits of the pair; with on false the moves go the other way. Example: on true with flags
	 * 0x0020 gives 0x0010. A pair whose tested bit is clear is left unchanged.
	 */
	public static int normalizeFlags(int flags, boolean on) {
		if (on) {
			if ((flags & FLAG_HANDLE_RIGHT) != 0) {
				flags = flags ^ FLAG_HANDLE_LEFT ^ FLAG_HANDLE_RIGHT;
			}
			if ((flags & FLAG_BOTTOM_OPEN) != 0) {
				flags = flags ^ FLAG_TOP_OPEN ^ FLAG_BOTTOM_OPEN;
			}
		} else {
			if ((flags & FLAG_HANDLE_LEFT) != 0) {
				flags = flags ^ FLAG_HANDLE_LEFT ^ FLAG_HANDLE_RIGHT;
			}
			if ((flags & FLAG_TOP_OPEN) != 0) {
				flags = flags ^ FLAG_TOP_OPEN ^ FLAG_BOTTOM_OPEN;
			}
		}
		return flags;
	}

	protected void addSideUprights(int view, CompoundEdit edit) {

		// span3 marks two bays of at most 810 with narrow ends; in that case the middle position
		// is skipped so the two bays form one wide span. layoutParts tests the same condition and
		// must agree, or the joint indices shift.
		boolean span3 = (count == 2) && !(depth2 > 810.0f)
			&& (leftWidth < 810.0f) && (rightWidth < 810.0f);
		// Row offset is half the crossWidth that layoutParts computes: 0 below splitDepth, 90
		// below 1260, (depth-1080)/2 beyond. A zero offset builds only the +x row.
		float x = ((depth < splitDepth)? 0.0f: ((depth < 1260.0f)? 180.0f: (depth-splitDepth)))/2.0f;
		float stileWidth = 270.0f;

		float totalWidth = baseWidth+leftWidth+rightWidth;
		// Narrow ends start one leftWidth in from the left edge, and 810 ends start one stile
		// earlier. Example: depth2 720, count 2, ends 90: total 1620, x2 = -720, pairs at -720 and
		// -450, the loop adds none, span3 skips 0, then pairs at 450 and 720, giving four
		// positions and eight joints.
		float x2 = -totalWidth/2.0f+((leftWidth < 810.0f)? leftWidth: (leftWidth-stileWidth));
		float w2 = ((leftWidth < 810.0f)? depth2-stileWidth: depth2);

		/* mullion */
		addKnotPair(x, x2, edit);
		addKnotPair(x, x2+stileWidth, edit);

		/* left stile */
		x2 += (leftWidth < 810.0f)? depth2: depth2+stileWidth;

		/* right stile */
		float w3 = ((rightWidth < 810.0f)? depth2+rightWidth: depth2+rightWidth+stileWidth);

		// One position per full bay until what remains equals the last bay plus the right end
		// (w3).
		while (x2 < totalWidth/2.0f-w3) {
			addKnotPair(x, x2, edit);
			x2 += depth2;
		}
		w2 = ((rightWidth < 810.0f)? depth2-stileWidth: depth2);

		// In the span3 case this position is left out, matching the single wide bay that
		// layoutParts places there.
		if (!span3) {
			addKnotPair(x, x2, edit);
		}
		addKnotPair(x, x2+w2, edit);
		addKnotPair(x, x2+w2+stileWidth, edit);

		/* opposite side */
		if (x > 0.0f) {
			// The same walk is repeated at -x so the second row's joints follow the first row's in
			// the same order; layoutParts pairs index i with i + size/2 on that basis.
			x2 = -totalWidth/2.0f+((leftWidth < 810.0f)? leftWidth: (leftWidth-stileWidth));
			w2 = ((leftWidth < 810.0f)? depth2-stileWidth: depth2);

			/* mullion */
			addKnotPair(-x, x2, edit);
			addKnotPair(-x, x2+stileWidth, edit);

			/* left stile */
			x2 += (leftWidth < 810.0f)? depth2: depth2+stileWidth;

			/* right stile */
			w3 = ((rightWidth < 810.0f)? depth2+rightWidth: depth2+rightWidth+stileWidth);

			while (x2 < totalWidth/2.0f - w3) {
				addKnotPair(-x, x2, edit);
				x2 += depth2;
			}
			w2 = ((rightWidth < 810.0f)? depth2-stileWidth: depth2);

			if (!span3) {
				addKnotPair(-x, x2, edit);
			}
			addKnotPair(-x, x2+w2, edit);
			addKnotPair(-x, x2+w2+stileWidth, edit);
		}

	}

	/**
	 * Adds the upper joint at height-63 and then the lower one at height-195, and appends them in
	 * that order, which sets the even/odd indexing used by every later lookup.
	 */
	private void addKnotPair(float x, float x2, CompoundEdit edit) {
			Knot2 k = new Knot2(11, 0, 70);
			k.setRotationDegrees(0.0f, 0.0f, -90.0f);
			k.setTranslation(x, height-63.0f, x2);
			k.buildCells();
			addC(k, edit);
			joints.add(k);

			k = new Knot2(13, 0, 70);
			k.setRotationDegrees(0.0f, 0.0f, 90.0f);
			k.setTranslation(x, height-195.0f, x2);
			k.buildCells();
			addC(k, edit);
			joints.add(k);
	}

	protected void layoutParts(int view, CompoundEdit edit) {

		float w2;
		ArrayList doorop = new ArrayList<>();

		// Door count is 2 or 1 from FLAG_DOUBLE; it is also OR-ed into each XKB argument and turns
		// off the top-frame split when 2.
		int doors = ((flags & FLAG_DOUBLE) != 0)? 2: 1;
		// Size comes from bit 0x20 of flags; small is forced to large for double doors, for height
		// over 750 and for depth up to 990, and flags is then updated.
		int size = ((flags & 0x20) != 0)? SIZE_LARGE: SIZE_SMALL;
		if (size == SIZE_SMALL && ((flags & FLAG_DOUBLE) != 0 || height > 750.0f || !(depth > 990.0f))) {
			size = SIZE_LARGE;
			flags = withBit(flags, SIZE_LARGE, true);
			flags = withBit(flags, SIZE_SMALL, false);
		}
		boolean drawerLeft = ((flags & FLAG_DRAWER_LEFT) != 0);
		boolean drawerRight = ((flags & FLAG_DRAWER_RIGHT) != 0);
		// Same rule as in addSideUprights; the two must agree, or the joint indices used below no
		// longer match.
		boolean span3 = (count == 2) && !(depth2 > 810.0f)
			&& (leftWidth < 810.0f) && (rightWidth < 810.0f);
		// openWidth and crossWidth share the depth bands: below 1080 they are 720 and 0, below
		// 1260 they are 990 and 180, otherwise depth-270 and depth-1080. Example: depth 1350 gives
		// 1080 and 270, so xMullion is 135.
		float openWidth = (depth < splitDepth)? 720.0f: ((depth < 1260.0f)? 990.0f: (depth-270.0f));
		crossWidth = (depth < splitDepth)? 0.0f: ((depth < 1260.0f)? 180.0f: (depth-splitDepth));
		float xMullion = crossWidth/2.0f;
		float stileWidth = 270.0f;

		float totalWidth = baseWidth+leftWidth+rightWidth;
		float start = -totalWidth/2.0f;
		// Shading needs both a second row and FLAG_SHADED.
		boolean shaded = crossWidth > 0.0f && (flags & FLAG_SHADED) != 0;
		// doorop collects boundary positions from left to right; bufferSpans turns neighbouring
		// pairs into spans, so every add must keep that order.
		doorop.add(start);
		float x2 = start+((leftWidth < 810.0f)? leftWidth: (leftWidth-stileWidth));
		// Joints per row when two rows exist. With one row, sideb and lastb equal their first-row
		// indices, and mullionless shifts cell numbers by one for the repeated links.
		int halfCount = joints.size()/2;
		int mullionless = (xMullion == 0.0f)? 1: 0;

		int side = 0;
		int sideb = (xMullion == 0.0f)? side: side+halfCount;

		ShapeNode shape;

		/* left stile */
		if (!(leftWidth < 810.0f)) {
			// An end of 810 or more gets an extra XKUP part and a door hinge one stile before x2.
			doorop.add(x2-stileWidth);
			shape = new XKUP(openWidth);
			shape.setTranslation(0.0f, height-42.0f, x2-stileWidth);
			shape.addOption(new Option("SM0000"), null);
			addC(shape, edit);

			addDoorHinge(xMullion, x2-270.0f, 0, side, 3, edit);
			if (xMullion > 0.0f) {
				addDoorHinge(-xMullion, x2-270.0f, 0, sideb, 3, edit);
			}
		}

		// With a left drawer the notch pair goes on index side+1 and both XKB parts start at
		// x2+stileWidth unrotated; without one the notch goes on side+3 and the parts are turned
		// 180 degrees at x2.
		if (drawerLeft) {
			addNotchPair(xMullion, x2, side+1, edit);
			if (xMullion > 0.0f) {
				addNotchPair(-xMullion, x2, sideb+1, edit);
			}
			shape = new XKB(stileWidth, height, crossWidth, size | 0x100000 | doors, false);
			shape.setTranslation(0.0f, 0.0f, x2+stileWidth);
			addC(shape, edit);

			shape = new XKB(stileWidth, height, crossWidth, size | 0x200000 | doors, false);
			shape.setTranslation(0.0f, 0.0f, x2+stileWidth);
			addC(shape, edit);

			// Only the second XKB part is linked to the joints: cell 7 only for the small size,
			// cell 11 always, with cell numbers on the second row shifted by mullionless.
			if (size == SIZE_SMALL) {
				((Knot2)joints.get(side+2)).setCell(7, shape, edit);
			}
			((Knot2)joints.get(side+1)).setCell(11, shape, edit);
			((Knot2)joints.get(side+3)).setCell(11, shape, edit);

			if (size == SIZE_SMALL) {
				((Knot2)joints.get(sideb+2)).setCell(7-mullionless, shape, edit);
			}
			((Knot2)joints.get(sideb+1)).setCell(11+mullionless, shape, edit);
			((Knot2)joints.get(sideb+3)).setCell(11+mullionless, shape, edit);
		} else {
			addNotchPair(xMullion, x2+stileWidth, side+3, edit);
			if (xMullion > 0.0f) {
				addNotchPair(-xMullion, x2+stileWidth, sideb+3, edit);
			}
			shape = new XKB(stileWidth, height, crossWidth, size | 0x100000 | doors, false);
			shape.setRotationDegrees(0.0f, 180.0f, 0.0f);
			shape.setTranslation(0.0f, 0.0f, x2);
			addC(shape, edit);

			shape = new XKB(stileWidth, height, crossWidth, size | 0x200000 | doors, false);
			shape.setRotationDegrees(0.0f, 180.0f, 0.0f);
			shape.setTranslation(0.0f, 0.0f, x2);
			addC(shape, edit);

			if (size == SIZE_SMALL) {
				((Knot2)joints.get(side)).setCell(7, shape, edit);
			}
			((Knot2)joints.get(side+1)).setCell(11, shape, edit);
			((Knot2)joints.get(side+3)).setCell(11, shape, edit);

			if (size == SIZE_SMALL) {
				((Knot2)joints.get(sideb)).setCell(7-mullionless, shape, edit);
			}
			((Knot2)joints.get(sideb+1)).setCell(11+mullionless, shape, edit);
			((Knot2)joints.get(sideb+3)).setCell(11+mullionless, shape, edit);
		}

		/* Section 1 */
		w2 = ((leftWidth < 810.0f)? depth2-stileWidth: depth2);

		// Section 1 is the 270 stile bay at the start; its handle mode is 2 for large and 0 for
		// small without a left drawer, and 1 with one.
		doorop.add(x2);
		addBay(stileWidth, xMullion, x2, 2*bayIndex,
			(size == SIZE_LARGE && !drawerLeft)? 2: ((size == SIZE_SMALL && !drawerLeft)? 0: 1), edit);

		/* Flattening */
		if (shaded) {
			// SC parts are placed at this boundary and, turned the other way, at the far end, only
			// when shaded.
			float h2 = 140.0f;
			shape = new SC(2.0f*xMullion, 170.0f);
			shape.setSuffix("S", null);
			shape.setRotationDegrees(0.0f, -90.0f, 90.0f);
			shape.setTranslation(0.0f, height-199.0f+h2/2.0f, x2);
			((SC)shape).refresh((String)null);
			addC(shape, edit);
		}
		/* Section 2 */
		if (span3) {
			// In the span3 case section 2 covers both inner bays at once. Example: depth2 720
			// gives (720-270)*2 = 900.
			w2 = (depth2-270.0f)*2.0f;
		}

		// Section 2 takes the opposite handle rule to section 1: mode 2 or 0 only when the left
		// end has a drawer.
		doorop.add(x2+stileWidth);
		addBay(w2, xMullion, x2+stileWidth, 2*bayIndex,
			(size == SIZE_LARGE && drawerLeft)? 2: ((size == SIZE_SMALL && drawerLeft)? 0: 1), edit);

		/* Section 3 */
		x2 += (leftWidth < 810.0f)? depth2: depth2+stileWidth;
		// Full bays fill the middle under the same loop bound as addSideUprights, so each bay
		// lands on an existing joint position.
		float w3 = (rightWidth < 810.0f)? depth2+rightWidth: depth2+rightWidth+stileWidth;
		while (x2 < totalWidth/2.0f - w3) {
			doorop.add(x2);
			addBay(depth2, xMullion, x2, 2*bayIndex, 1, edit);
			x2 += depth2;
		}
		w2 = (rightWidth < 810.0f)? depth2-stileWidth: depth2;

		/* Section 4 */
		if (!span3) {
			// Section 4 is the narrowed last bay; it is skipped in the span3 case because its
			// width is already in section 2.
			doorop.add(x2);
			addBay(w2, xMullion, x2, 2*bayIndex, 1, edit);
		}
		// The final 270 stile bay before the right end, with its handle mode driven by
		// drawerRight.
		doorop.add(x2+w2);
		addBay(stileWidth, xMullion, x2+w2, 2*bayIndex,
			(size == SIZE_LARGE && drawerRight)? 2: ((size == SIZE_SMALL && drawerRight)? 0: 1), edit);

		/* Flattening */
		x2 += w2+stileWidth;
		if (shaded) {
			float h2 = 140.0f;
			shape = new SC(2.0f*xMullion, 170.0f);
			shape.setSuffix("S", null);
			shape.setRotationDegrees(0.0f, 90.0f, 90.0f);
			shape.setTranslation(0.0f, height-199.0f+h2/2.0f, x2);
			((SC)shape).refresh((String)null);
			addC(shape, edit);
		}

		/* Right end */
		int last = 2*bayIndex;
		int lastb = (xMullion == 0.0f)? last: last+halfCount;
		doorop.add(x2);
		shape = new XKUP(openWidth);
		shape.setTranslation(0.0f, height-42.0f, x2);
		addC(shape, edit);

		// Right-end handles are mirrored for mode 1 (drawer), plain for mode 2, and absent for
		// mode 0. With one row both handles share the last joint pair and the second uses port 4.
		int mode = (size == SIZE_LARGE && !drawerRight)? 2: ((size == SIZE_SMALL && !drawerRight)? 0: 1);
		if ((mode & 1) != 0) {
			shape.addOption(new Option("SM0000"), null);
			addHandleKnotMirror(xMullion+270.0f, x2, -90, last, 3, edit);
			addHandleKnotMirror(-(xMullion+270.0f), x2, 90, (xMullion == 0.0f)? last: lastb, (xMullion == 0.0f)? 4: 3, edit);
		} else if ((mode & 2) != 0) {
			addHandleKnot(xMullion+270.0f, x2, -90, last, 3, edit);
			addHandleKnot(-(xMullion+270.0f), x2, 90, (xMullion == 0.0f)? last: lastb, (xMullion == 0.0f)? 4: 3, edit);
		}

		// The right end has no bay of its own, so its posts and, with a second row, the cross Pipe
		// and TriPipeC are placed here and linked to last and lastb the way addBay links them for
		// a bay.
		shape = new Post(130.2f);
		shape.setRotationDegrees(0.0f, 0.0f, 90.0f);
		shape.setTranslation(xMullion, height-194.0f, x2);
		addC(shape, edit);
		if (xMullion > 0.0f) {
			shape = new Post(130.2f);
			shape.setRotationDegrees(0.0f, 0.0f, 90.0f);
			shape.setTranslation(-xMullion, height-194.0f, x2);
			addC(shape, edit);

			shape = new Pipe(crossWidth, 140.0f);
			shape.setRotationDegrees(0.0f, -90.0f, 0.0f);
			shape.setTranslation(xMullion, height-199.0f+140.0f, x2);
			addC(shape, edit);
			((Knot2)joints.get(last)).setCell(2, shape, edit);
			((Knot2)joints.get(lastb+1)).setCell(1, shape, edit);

			shape = new TriPipeC(crossWidth);
			shape.setRotationDegrees(0.0f, 90.0f, 90.0f);
			shape.setTranslation(-xMullion, height-213.0f, x2);
			addC(shape, edit);
			((Knot2)joints.get(last+1)).setCell(9, shape, edit);
			((Knot2)joints.get(lastb+1)).setCell(9, shape, edit);
		}

		// With a right drawer the notches go on last+1 and the XKB parts, turned 180 degrees,
		// start one stile to the left; the links mirror the left end, using last-2 and last-1
		// where the left end uses side+2 and side+1.
		if (drawerRight) {
			addNotchPair(xMullion, x2, last+1, edit);
			if (xMullion > 0.0f) {
				addNotchPair(-xMullion, x2, lastb+1, edit);
			}
			shape = new XKB(stileWidth, height, crossWidth, size | 0x100000 | doors, false);
			shape.setRotationDegrees(0.0f, 180.0f, 0.0f);
			shape.setTranslation(0.0f, 0.0f, x2-stileWidth);
			addC(shape, edit);

			shape = new XKB(stileWidth, height, crossWidth, size | 0x200000 | doors, false);
			shape.setRotationDegrees(0.0f, 180.0f, 0.0f);
			shape.setTranslation(0.0f, 0.0f, x2-stileWidth);
			addC(shape, edit);

			if (size == SIZE_SMALL) {
				((Knot2)joints.get(last-2)).setCell(7, shape, edit);
			}
			((Knot2)joints.get(last-1)).setCell(11, shape, edit);
			((Knot2)joints.get(last+1)).setCell(11, shape, edit);

			if (size == SIZE_SMALL) {
				((Knot2)joints.get(lastb-2)).setCell(7-mullionless, shape, edit);
			}
			((Knot2)joints.get(lastb-1)).setCell(11+mullionless, shape, edit);
			((Knot2)joints.get(lastb+1)).setCell(11+mullionless, shape, edit);
		} else {
			// Without a right drawer the notches sit one stile in, at index last-1, and the XKB
			// parts start at x2 unrotated.
			addNotchPair(xMullion, x2-stileWidth, last-1, edit);
			if (xMullion > 0.0f) {
				addNotchPair(-xMullion, x2-stileWidth, lastb-1, edit);
			}
			shape = new XKB(stileWidth, height, crossWidth, size | 0x100000 | doors, false);
			shape.setTranslation(0.0f, 0.0f, x2);
			addC(shape, edit);

			shape = new XKB(stileWidth, height, crossWidth, size | 0x200000 | doors, false);
			shape.setTranslation(0.0f, 0.0f, x2);
			addC(shape, edit);

			if (size == SIZE_SMALL) {
				((Knot2)joints.get(last)).setCell(7, shape, edit);
			}
			((Knot2)joints.get(last-1)).setCell(11, shape, edit);
			((Knot2)joints.get(last+1)).setCell(11, shape, edit);

			if (size == SIZE_SMALL) {
				((Knot2)joints.get(lastb)).setCell(7-mullionless, shape, edit);
			}
			((Knot2)joints.get(lastb-1)).setCell(11+mullionless, shape, edit);
			((Knot2)joints.get(lastb+1)).setCell(11+mullionless, shape, edit);
		}

		/* right stile */
		if (!(rightWidth < 810.0f)) {
			// An end of 810 or more gets the same extra XKUP part and door hinge as the left end,
			// here one stile beyond x2 and with the hinge turned 180 degrees.
			doorop.add(x2+stileWidth);
			shape = new XKUP(openWidth);
			shape.setTranslation(0.0f, height-42.0f, x2+stileWidth);
			shape.addOption(new Option("SM0000"), null);
			addC(shape, edit);

			// The hinge port alternates with bayIndex parity: 4 when even, 3 when odd.
			int var = (bayIndex % 2 == 0)? 4: 3;

			addDoorHinge(xMullion, x2+270.0f, 180, last, var, edit);
			if (xMullion > 0.0f) {
				addDoorHinge(-xMullion, x2+270.0f, 180, lastb, var, edit);
			}
		}

		// The last boundary is the outer right edge, which closes the spans. Example from the
		// four-position run: boundaries -810, -720, -450, 450, 720, 810 give spans 90, 270, 900,
		// 270, 90.
		doorop.add(x2+((rightWidth < 810.0f)? rightWidth: rightWidth-stileWidth));

		bufferSpans(doorop);

		float w4 = -totalWidth/2.0f;
		// Trim parts are built only when none exist yet, so parts passed to the constructor or
		// restored from state are reused.
		if ((flags & FLAG_TRIM) != 0 && bases == null) {
			bases = new XKT[spans.length];
			for (int i = 0; i < bases.length; i++) {
				// With an open back, crossWidth of at least 360 and an 810 end, span 2 or span
				// length-3 gets a part turned 90 degrees and sized crossWidth-90. Any other inner
				// span of 360 or more gets one sized span-90 and centred on it. Example: spans 90,
				// 270, 900, 270, 90 give one 810 part centred at -450 + 450 = 0.
				if ((flags & FLAG_BACK_OPEN) != 0 && !(crossWidth < 360.0f) && leftWidth == 810.0f && i == 2) {
					XKT shape2 = new XKT(crossWidth-90.0f, 120.0f, appearanceId);
					shape2.setSlot(2);
					shape2.setRotationDegrees(0.0f, 90.0f, 0.0f);
					shape2.setTranslation(0.0f, height-8.0f, w4+stileWidth/2.0f);
					shape2.setEnabled("TW0000:X00000", true, edit);
					bases[2] = shape2;
				} else if ((flags & FLAG_BACK_OPEN) != 0 && !(crossWidth < 360.0f) && rightWidth == 810.0f && i == bases.length-3) {
					XKT shape2 = new XKT(crossWidth-90.0f, 120.0f, appearanceId);
					shape2.setSlot(2);
					shape2.setRotationDegrees(0.0f, 90.0f, 0.0f);
					shape2.setTranslation(0.0f, height-8.0f, w4+stileWidth/2.0f);
					shape2.setEnabled("TW0000:X00000", true, edit);
					bases[bases.length-3] = shape2;
				} else if (i > 0 && i < bases.length-1 && !(spans[i] < 360.0f)) {
					XKT shape2 = new XKT(spans[i]-90.0f, 120.0f, appearanceId);
					shape2.setSlot(2);
					shape2.setTranslation(0.0f, height-8.0f, w4+spans[i]/2.0f);
					shape2.setEnabled("TW0000:X00000", true, edit);
					bases[i] = shape2;
				}
				// w4 tracks the left edge of the next span for the centring.
				w4 += spans[i];
			}
		}

		// Trim parts are added only when crossWidth exceeds 90, which needs a depth of 1080 or
		// more; null slots are skipped.
		if ((flags & FLAG_TRIM) != 0 && crossWidth > 90.0f) {
			for (int i = 0; i < bases.length; i++) {
				if (bases[i] != null) {
					addC(bases[i], edit);
				}
			}
		}
		// addBottom must run here because it sets ranges, which the top-frame split and
		// addFittings read.
		addBottom(edit);

		/* top frames splitting runs wider than the maximum door span */
		if (crossWidth > 0.0f && doors != 2) {
			// rangeWidth sums the inner spans, leaving out both end spans and any span exactly 270
			// wide; splitting happens only for single doors with a second row and when this sum
			// exceeds MAX_WIDTH_3DOOR.
			float rangeWidth = 0.0f;
			for (int i = 1; i < spans.length - 1; i++) {
				if (spans[i] != 270.0f) {
					rangeWidth += spans[i];
				}
			}

			if (rangeWidth > MAX_WIDTH_3DOOR) {
				// leftPos and rightPos start at the outer edges. k and j index spans from each
				// end, index2 and index3 index ranges from each end, and part1 and part2 track
				// progress through the current range.
				float leftPos = (Float)doorop.get(0);
				float queueLeft = 0.0f;
				float part1 = 0.0f;
				float part2 = 0.0f;
				float rightPos = (Float)doorop.get(doorop.size()-1);
				float queueRight = 0.0f;
				int k = 0;
				int j = spans.length-1;

				boolean foundLeft = false;
				boolean foundRight = false;
				int index2 = 0;
				int index3 = ranges.length-1;

				// Walks in from both ends over end spans and 270 stiles, consuming each range as
				// it fills, and stops as soon as either side reaches an inner span that is not
				// 270.
				while (!foundLeft && !foundRight) {
					if ((k > 0) && spans[k] != 270.0f) {
						foundLeft = true;
					}
					if ((j < spans.length-1) && spans[j] != 270.0f) {
						foundRight = true;
					}
					if (!foundLeft) {
						leftPos += spans[k];
						part1 += spans[k];
						if (part1 == ranges[index2]) {
							index2++;
							part1 = 0.0f;
						}
						k++;
					}
					if (!foundRight) {
						rightPos -= spans[j];
						part2 += spans[j];
						if (part2 == ranges[index3]) {
							index3--;
							part2 = 0.0f;
						}
						j--;
					}
				}
				// Offsets are measured from the centre of the inner run: leftOffset starts at
				// -rangeWidth/2 and grows as spans are taken, and rightOffset mirrors it.
				float leftOffset = -rangeWidth/2.0f;
				float rightOffset = -leftOffset;
				// Each step takes one span from each side into queueLeft and queueRight. A top
				// frame goes at the current boundary, on the lower joint k*2+1 or j*2-1, whenever
				// a queue would otherwise exceed MAX_WIDTH_3DOOR, and the queued width is then
				// removed from rangeWidth.
				while (rangeWidth > MAX_WIDTH_3DOOR && k < spans.length) {
					queueLeft += spans[k];
					queueRight += spans[j];
					leftPos += spans[k];
					rightPos -= spans[j];
					part1 += spans[k];
					part2 += spans[j];
					leftOffset += spans[k];
					rightOffset -= spans[j];

					// With an open back, splits fall only where a range ends: a frame is placed
					// when the next range would push the queue past the cap, or always for six
					// bays of 630 or 720. The walk stops once the two range indices meet.
					if ((flags & FLAG_BACK_OPEN) != 0) {
						if (part1 == ranges[index2]) {
							if (queueLeft + ranges[index2+1] > MAX_WIDTH_3DOOR
								|| count == 6 && ((depth2 == 630.0f) | (depth2 == 720.0f))) {
								rangeWidth -= queueLeft;
								queueLeft = 0.0f;
								addTopFrame(xMullion, leftPos, crossWidth, k*2+1, edit);
							}
							part1 = 0.0f;
							index2++;
						}
						if (index2 == index3) {
							break;
						}
						if (part2 == ranges[index3]) {
							if (queueRight + ranges[index3-1] > MAX_WIDTH_3DOOR
								|| count == 6 && ((depth2 == 630.0f) | (depth2 == 720.0f))) {
								rangeWidth -= queueRight;
								queueRight = 0.0f;
								addTopFrame(xMullion, rightPos, crossWidth, j*2-1, edit);
							}
							part2 = 0.0f;
							index3--;
						}
					} else {
						// Without an open back the split is symmetric. When the two walks meet,
						// one frame is added if the combined queue is too wide; once both offsets
						// have crossed the centre, the side nearer the centre gets the frame, or
						// both sides when the queues are equal.
						if (leftOffset == rightOffset) {
							if (queueLeft+queueRight > MAX_WIDTH_3DOOR) {
								addTopFrame(xMullion, leftPos, crossWidth, k*2+1, edit);
							}
							break;
						}
						// Before reaching the centre a side splits when the next span would
						// overflow; past it, a side splits once its queue itself overflows.
						if ((leftOffset > 0.0f && queueLeft > MAX_WIDTH_3DOOR)
						|| (leftOffset < 0.0f && queueLeft + spans[k+1] > MAX_WIDTH_3DOOR)) {
							rangeWidth -= queueLeft;
							queueLeft = 0.0f;
							addTopFrame(xMullion, leftPos, crossWidth, k*2+1, edit);
						}
						if ((rightOffset < 0.0f && queueRight > MAX_WIDTH_3DOOR)
						|| (rightOffset > 0.0f && queueRight + spans[j-1] > MAX_WIDTH_3DOOR)) {
							rangeWidth -= queueRight;
							queueRight = 0.0f;
							addTopFrame(xMullion, rightPos, crossWidth, j*2-1, edit);
						}
						if (leftOffset > 0.0f && rightOffset < 0.0f) {
							if (rangeWidth > MAX_WIDTH_3DOOR) {
								if (queueLeft == queueRight) {
									addTopFrame(xMullion, leftPos, crossWidth, k*2+1, edit);
									addTopFrame(xMullion, rightPos, crossWidth, j*2-1, edit);
									break;
								}
								if (Math.abs(leftOffset) < Math.abs(rightOffset)) {
									addTopFrame(xMullion, leftPos, crossWidth, k*2+1, edit);
									break;
								}
								addTopFrame(xMullion, rightPos, crossWidth, j*2-1, edit);
							}
							break;
						}
					}
					k++;
					j--;
				}
			}
		}
		// Every odd index is a lower joint from addKnotPair, and each one is trimmed after all
		// parts are attached.
		for (int i = 1; i < joints.size(); i += 2) {
			((Knot2)joints.get(i)).trimTrailing();
		}

		// Fittings are counted from the final spans and ranges; the cross span passed is the full
		// crossWidth.
		addFittings(spans, ranges, xMullion+xMullion, edit);
	}

	public void addBottom(CompoundEdit edit) {
		// The XKP part is placed with its top at height and given the current spans and trim
		// parts, and its value array becomes ranges. handleClick calls this again after removing
		// the old XKP so that ranges follows trim changes.
		XKP shape = new XKP(baseWidth, leftWidth, rightWidth, depth2, depth, crossWidth, appearanceId, flags);
		shape.setTranslation(0.0f, height-shape.height, 0.0f);
		shape.setSlot(2);
		shape.setup(spans, bases);
		addC(shape, edit);
		ranges = shape.getValueArray();
	}

	/*
	 * Converts the boundary positions into the widths between them.
	 */
	private void bufferSpans(ArrayList list) {
		// n boundaries give n-1 spans; each boundary is a Float boxed by layoutParts.
		int size = list.size();
		spans = new float[size-1];
		for (int i = 1; i < size; i++) {
			spans[i-1] = (Float)list.get(i)-(Float)list.get(i-1);
		}
	}

	public float[] getSpans() {
		return spans;
	}

	public float[] getSpanRanges() {
		return ranges;
	}

	public XKT[] getCabinets() {
		return bases;
	}

	private void addFittings(float[] spanList, float[] breaks, float crossSpan, CompoundEdit edit) {

		int pairs = 0;
		int x2 = 0, y2 = 0;
		int z2 = 0;
		int k = 0;
		int u2 = 4;
		int w2 = 0;
		int k2 = 0;
		int i = 0;
		// breaks are the range widths; x1 holds the running end of the current range while span
		// widths are summed into k2.
		float x1 = breaks[i];
		int breakCount = breaks.length-1;

		// ir and jr start at 4 per bay plus an amount per end (2 for a 90 end, 6 for 360, 3
		// otherwise) and grow by 16 or 12 per range boundary. Example: count 2, both ends 90 and
		// three ranges give ir = 8+2+2+32 = 44 and jr = 8+2+2+24 = 36 before the span loop.
		int ir = x2+4*count
			+((leftWidth == 90.0f)? 2: ((leftWidth == 360.0f)? 6: 3))
			+((rightWidth == 90.0f)? 2: ((rightWidth == 360.0f)? 6: 3))
			+16*breakCount;
		int jr = y2+4*count
			+((leftWidth == 90.0f)? 2: ((leftWidth == 360.0f)? 6: 3))
			+((rightWidth == 90.0f)? 2: ((rightWidth == 360.0f)? 6: 3))
			+12*breakCount;

		// lr and kr also scale with the number of range boundaries; lr is doubled when there is a
		// second row.
		int lr = (crossSpan > 0.0f)? 4*breakCount: 2*breakCount;

		int kr = 4*breakCount;

		// Each 810 end removes 4 from u2 (2 without a second row), adds 2 to w2, and removes 2
		// from lr once the cross span reaches 450.
		if (leftWidth == 810.0f) {
			u2 -= (crossSpan > 0.0f)? 4: 2;
			w2 += 2;
			lr -= (crossSpan < 450.0f)? 0: 2;
		}
		if (rightWidth == 810.0f) {
			u2 -= (crossSpan > 0.0f)? 4: 2;
			w2 += 2;
			lr -= (crossSpan < 450.0f)? 0: 2;
		}

		// Depths over 1440 add one to kr for each 360 end.
		if (depth > 1440.0f) {
			if (leftWidth == 360.0f) {
				++kr;
			}
			if (rightWidth == 360.0f) {
				++kr;
			}
		}

		// The last span is skipped. k2 is truncated to int at each step, so spans must be whole
		// millimetres for it to equal x1; a span that ends exactly on a range end counts towards
		// z2, and the others count towards k.
		for (int j = 0; j < spanList.length - 1; j++) {

			boolean spanEnd = false;
			k2 = (int)(k2+spanList[j]);

			if (k2 == x1) {
				spanEnd = true;
				i++;
				x1 += breaks[i];
			} else if (k2 > x1) {
				i++;
				x1 += breaks[i];
			}

			// A cross span under 450 adds 4 per span to ir and to k or z2; from 450 up it adds 6.
			ir += (crossSpan < 450.0f)? 4: 6;

			pairs += 2;
			u2 += (crossSpan > 0.0f)? 4: 2;
			if (spanEnd) {
				z2 += (crossSpan < 450.0f)? 4: 6;
				lr += (crossSpan < 450.0f)? 0: 2;
			} else {
				k += (crossSpan < 450.0f)? 4: 6;
				lr += (crossSpan < 450.0f)? 0: 1;
			}
		}

		// Each non-zero count becomes one CX part carrying its code string; nr is three per u2.
		if (ir > 0) {
			addC(new CX("IRM_M612.2__10VZ", ir), edit);
		}
		if (jr > 0) {
			addC(new CX("IFK_M6__25____VZS", jr), edit);
		}
		if (k > 0) {
			addC(new CX("IFK_M6__40____VN", k), edit);
		}
		if (z2 > 0) {
			addC(new CX("IFK_M6__25____VN", z2), edit);
		}
		if (kr > 0) {
			addC(new CX("IDV___________VZKS", kr), edit);
		}
		int nr = u2*3;
		if (nr > 0) {
			addC(new CX("Y_______________", nr), edit);
		}
		if (w2 > 0) {
			addC(new CX("IM__M8_____934VA", w2), edit);
		}
		if (lr > 0) {
			addC(new CX("IHD______6__30BU", lr), edit);
		}
	}

	private void addBay(float width, float mullion, float pos, int depthIndex, int view, CompoundEdit edit) {
		// Same depth bands as layoutParts; the XKUP part sits at the bay's start position pos.
		float openWidth = (depth < splitDepth)? 720.0f: ((depth < 1260.0f)? 990.0f: (depth-270.0f));

		ShapeNode shape = new XKUP(openWidth);
		shape.setTranslation(0.0f, height-42.0f, pos);
		if ((view & 0x001) != 0) {
			shape.addOption(new Option("SM0000"), null);
		}
		addC(shape, edit);

		// View bit 4 is added when the bay ends at or left of 0 (for the second row, when pos is
		// at most -width/2), which makes addBayBoard run its pipe from pos instead of from
		// pos+width.
		addBayBoard(width, mullion, pos, depthIndex, (pos+width <= 0.0f)? view | 0x004: view, edit);

		float span = 2.0f*mullion;
		// depthIndexB is the same position on the -x row; it is only used when a second row
		// exists, that is when span is positive.
		int depthIndexB = depthIndex+joints.size()/2;
		if (span > 0.0f) {
			addBayBoard(width, -mullion, pos, depthIndexB,
				(pos+width <= width/2.0f)? view | 0x004: view, edit);

			// The cross Pipe and TriPipeC join the two rows at this position, linked to the upper
			// and lower joints of the +x row and the lower joint of the -x row.
			ShapeNode shape2 = new Pipe(span, 140.0f);
			shape2.setRotationDegrees(0.0f, -90.0f, 0.0f);
			shape2.setTranslation(mullion, height-199.0f+140.0f, pos);
			addC(shape2, edit);
			((Knot2)joints.get(depthIndex)).setCell(2, shape2, edit);
			((Knot2)joints.get(depthIndexB+1)).setCell(1, shape2, edit);

			ShapeNode shape3 = new TriPipeC(span);
			shape3.setRotationDegrees(0.0f, 90.0f, 90.0f);
			shape3.setTranslation(-mullion, height-213.0f, pos);
			addC(shape3, edit);
			((Knot2)joints.get(depthIndex+1)).setCell(9, shape3, edit);
			((Knot2)joints.get(depthIndexB+1)).setCell(9, shape3, edit);

			// Bit 0x08 of appearanceId replaces the BV colour with the fixed code 514.
			int color = (appearanceId & 0x08) != 0? 514: appearanceId;
			ShapeNode shape4 = new BV(width, span, color);
			shape4.setTranslation(-mullion+span/2.0f, height-212.0f+shape4.height/2.0f, pos+width/2.0f);
			shape4.setSlot(2);
			// 270-wide bays with both trim and shading get an extra option on the BV part, which
			// is turned 180 degrees when the bay lies left of 0.
			if (width == 270.0f && (flags & FLAG_TRIM) != 0 && (flags & FLAG_SHADED) != 0) {
				if (pos < 0.0f) {
					shape4.setRotationDegrees(0.0f, 180.0f, 0.0f);
				}
				((BV)shape4).addOption(new OptionKD(0, 1, 0.0f, 0.0f, 1), null);
			}
			((BV)shape4).refresh((String)null);
			addC(shape4, edit);
		}

		// Handle mode: bit 1 gives mirrored handle knots, bit 2 plain ones, and 0 none. With one
		// row both handles hang on the same joint pair, the second on port 4.
		if ((view & 0x001) != 0) {
			addHandleKnotMirror(mullion+270.0f, pos, 270, depthIndex, 3, edit);
			addHandleKnotMirror(-(mullion+270.0f), pos, 90, (mullion == 0.0f)? depthIndex: depthIndexB, (mullion == 0.0f)? 4: 3, edit);
		} else if ((view & 0x002) == 0x002) {
			addHandleKnot(mullion+270.0f, pos, 270, depthIndex, 3, edit);
			addHandleKnot(-(mullion+270.0f), pos, 90, (mullion == 0.0f)? depthIndex: depthIndexB, (mullion == 0.0f)? 4: 3, edit);
		}

		depthIndex += 2;
		// Callers pass 2*bayIndex, so advancing it moves the next bay onto the following joint
		// pair.
		bayIndex++;
	}

	private void addBayBoard(float width, float offset, float pos, int depthIndex, int view, CompoundEdit edit) {

		ShapeNode shape2;

		// handleMode alternates 0 and 1 with bayIndex parity; it picks cells 8 or 9 and 7 or 8 and
		// shifts both TriPipeC parts by 2, so adjacent bays use different cells.
		boolean handleShade = (offset != 0.0f) && (flags & FLAG_SHADED) != 0;
		int handleMode = (bayIndex % 2 == 0)? 0: 1;

		// The upper TriPipeC links the upper joints of this position and the next one (depthIndex
		// and depthIndex+2).
		shape2 = new TriPipeC(width);
		shape2.setRotationDegrees(0.0f, 0.0f, -90.0f);
		shape2.setTranslation(offset, height-(47-2*handleMode), pos);
		addC(shape2, edit);
		((Knot2)joints.get(depthIndex)).setCell(8+handleMode, shape2, edit);
		((Knot2)joints.get(depthIndex+2)).setCell(8+handleMode, shape2, edit);

		shape2 = new Post(130.2f);
		shape2.setRotationDegrees(0.0f, 0.0f, 90.0f);
		shape2.setTranslation(offset, height-194.0f, pos);
		addC(shape2, edit);

		// The Pipe either starts at pos unrotated, linked to cell 0 of the next lower joint and
		// cell 1 of this upper joint, or is turned 180 degrees at pos+width, linked to this lower
		// joint and the next upper joint.
		shape2 = new Pipe(width, 136.0f);
		if ((view & 0x004) != 0) {
			shape2.setTranslation(offset, height-197.0f+136.0f, pos);
			((Knot2)joints.get(depthIndex+3)).setCell(0, shape2, edit);
			((Knot2)joints.get(depthIndex)).setCell(1, shape2, edit);
		} else {
			shape2.setRotationDegrees(0.0f, 180.0f, 0.0f);
			shape2.setTranslation(offset, height-197.0f+136.0f, pos+width);
			((Knot2)joints.get(depthIndex+1)).setCell(0, shape2, edit);
			((Knot2)joints.get(depthIndex+2)).setCell(1, shape2, edit);
		}
		addC(shape2, edit);

		// The lower TriPipeC links the lower joints of this position and the next one.
		shape2 = new TriPipeC(width);
		shape2.setRotationDegrees(0.0f, 0.0f, 90.0f);
		shape2.setTranslation(offset, height-(209+2*handleMode), pos);
		addC(shape2, edit);
		((Knot2)joints.get(depthIndex+1)).setCell(7+handleMode, shape2, edit);
		((Knot2)joints.get(depthIndex+3)).setCell(7+handleMode, shape2, edit);

		// Shading applies only to a second-row board; the SC part turns -90 or 90 degrees about z
		// depending on the sign of the offset.
		if (handleShade) {
			float h2 = 136.0f;
			shape2 = new SC(width, 164.0f);
			shape2.setRotationDegrees(0.0f, 0.0f, (offset > 0.0f)? -90: 90);
			shape2.setTranslation(offset, height-197.0f+h2/2.0f, pos+width/2.0f);
			((SC)shape2).refresh((String)null);
			addC(shape2, edit);
		}
	}

	protected void addTopFrame(float x, float z, float width, int depthIndex, CompoundEdit edit) {

		int mullionProfile = 0xA01;

		// Heights are measured down from the top: the N3 parts sit at height-215 and height-217,
		// and the Pipe below them is given upperHeight = height - 274. Example: height 750 gives
		// 476.
		float upperHeight = height-274.0f;
		float y2 = height-215.0f;

		// Two new joints at y=57, one on each row; they are not added to joints, so the row
		// indexing is unchanged.
		Knot2 shape = new Knot2(5, 0, 0);
		shape.setRotationDegrees(0.0f, 0.0f, 90.0f);
		shape.setTranslation(x, 57.0f, z);
		shape.buildCells();
		addC(shape, edit);

		Knot2 shape2 = new Knot2(5, 0, 0);
		shape2.setRotationDegrees(0.0f, 0.0f, 90.0f);
		shape2.setTranslation(-x, 57.0f, z);
		shape2.buildCells();
		addC(shape2, edit);

		// depthIndex is a lower joint chosen by layoutParts (k*2+1 or j*2-1); its insert length is
		// cleared, as is that of the matching joint on the other row at depthIndex + size/2.
		Knot2 shape3 = (Knot2)joints.get(depthIndex);
		shape3.setInsertLength(0, edit);

		ShapeNode shape4 = new N3(0, mullionProfile);
		shape4.setRotationDegrees(0.0f, 0.0f, 90.0f);
		shape4.setTranslation(x, y2, z);
		addC(shape4, edit);
		shape3.setCell(10, shape4, edit);

		ShapeNode shape5 = new N3(0, mullionProfile);
		shape5.setRotationDegrees(0.0f, 0.0f, 90.0f);
		shape5.setTranslation(x, y2-2.0f, z);
		addC(shape5, edit);
		shape3.setCell(11, shape5, edit);

		ShapeNode shape6 = new Pipe(width, upperHeight);
		shape6.setRotationDegrees(0.0f, 270.0f, 0.0f);
		shape6.setTranslation(x, y2-4.0f, z);
		addC(shape6, edit);
		shape3.setCell(12, shape6, edit);
		shape2.setCell(0, shape6, edit);

		((Knot2)joints.get(depthIndex+joints.size()/2)).setInsertLength(0, edit);

		// The posts start just below the pipe, y4 = y2 - (upperHeight + 1). Example: height 750
		// gives y2 535, upperHeight 476 and y4 58.
		float y4 = y2-(5.0f+(upperHeight-4.0f));

		shape4 = new Post(upperHeight-4.0f);
		shape4.setRotationDegrees(0.0f, 0.0f, 90.0f);
		shape4.setTranslation(x, y4, z);
		addC(shape4, edit);

		shape5 = new Post(upperHeight-4.0f);
		shape5.setRotationDegrees(0.0f, 0.0f, 90.0f);
		shape5.setTranslation(-x, y4, z);
		addC(shape5, edit);

		float y3 = 57.0f;

		ShapeNode shapeHC = new TriPipeC(width);
		shapeHC.setRotationDegrees(0.0f, 90.0f, 90.0f);
		shapeHC.setTranslation(-x, y3-6.0f, z);
		addC(shapeHC, edit);

		shape.setCell(3, shapeHC, edit);
		shape2.setCell(3, shapeHC, edit);

		ShapeNode shape7 = new XKF(160);
		shape7.setTranslation(x, 0.0f, z);
		addC(shape7, edit);
		shape7.onTick(0.0f, 1);

		shape7 = new XKF(160);
		shape7.setTranslation(-x, 0.0f, z);
		addC(shape7, edit);
		shape7.onTick(0.0f, 1);
	}

	protected void addNotchPair(float x, float y, int index, CompoundEdit edit) {

		int mullionProfile = 0xA01;

		// N3 and N2 parts go to cells 10 and 12 of the given joint, 215 and 219 below the top; the
		// N2 part is also turned 45 degrees about y.
		ShapeNode shape = new N3(0, mullionProfile);
		shape.setRotationDegrees(0.0f, 0.0f, 90.0f);
		shape.setTranslation(x, height-215.0f, y);
		addC(shape, edit);
		((Knot2)joints.get(index)).setCell(10, shape, edit);

		ShapeNode shape2 = new N2(0, mullionProfile);
		shape2.setRotationDegrees(0.0f, 45.0f, 90.0f);
		shape2.setTranslation(x, height-219.0f, y);
		addC(shape2, edit);
		((Knot2)joints.get(index)).setCell(12, shape2, edit);
	}

	protected void addHandleKnot(float depth, float pos, int angle, int depthIndex, int port, CompoundEdit edit) {
		// The new joint's first three cells are turned 180 degrees about z after buildCells
		// creates them.
		Knot2 shape = new Knot2(3, 0, 50);
		shape.setRotationDegrees(0.0f, 0.0f, -90.0f);
		shape.setTranslation(depth, height-47.0f, pos);
		shape.buildCells();
		addC(shape, edit);

		for (int i = 0; i < 3; i++) {
			ShapeNode cell = shape.getCell(i);
			if (cell != null) {
				cell.setRotationDegrees(0.0f, 0.0f, 180.0f);
			}
		}
		// h = 39 + 2*port, so port 3 places the GU part at height-45 and port 4 at height-47. It
		// links to cell port of the position's lower joint and to cell 4-port of the new joint.
		int h = 41-2+2*port;

		ShapeNode shape2 = new GU(270.0f, 158.0f);
		shape2.setRotationDegrees(0.0f, angle, 0.0f);
		shape2.setTranslation(depth, height-h, pos);
		addC(shape2, edit);
		((Knot2)joints.get(depthIndex+1)).setCell(port, shape2, edit);
		shape.setCell(4-port, shape2, edit);
	}

	protected void addHandleKnotMirror(float depth, float pos, int angle, int depthIndex, int port, CompoundEdit edit) {
		// Here port also sets the joint's first constructor argument, and the GU part takes cell
		// port-2 of the new joint, for example cell 1 for port 3.
		Knot2 shape = new Knot2(port, 0, 20);
		shape.setRotationDegrees(0.0f, 0.0f, 90.0f);
		shape.setTranslation(depth, height-43.0f, pos);
		shape.buildCells();
		addC(shape, edit);
		int h = 41-2+2*port;

		ShapeNode shape2 = new GU(270.0f, 158.0f);
		shape2.setRotationDegrees(0.0f, angle, 0.0f);
		shape2.setTranslation(depth, height-h, pos);
		addC(shape2, edit);
		((Knot2)joints.get(depthIndex+1)).setCell(port, shape2, edit);
		shape.setCell(port-2, shape2, edit);
	}

	protected void addDoorHinge(float depth, float pos, int angle, int depthIndex, int port, CompoundEdit edit) {
		Knot2 shape = new Knot2(0, 0, 30);
		shape.setRotationDegrees(0.0f, 0.0f, 90.0f);
		shape.setTranslation(depth, height-67.0f, pos);
		shape.buildCells();
		addC(shape, edit);

		Knot2 shape2 = new Knot2(13, 0, 0);
		shape2.setRotationDegrees(0.0f, 0.0f, -90.0f);
		shape2.setTranslation(depth, height-67.0f, pos);
		shape2.buildCells();
		addC(shape2, edit);

		// The TriPipeC below goes to cell 12-port of the upper joint and cell 14-port of the
		// second new joint, for example 9 and 11 for port 3; with angle 180 it is shifted by -270.
		int h = 41-2+2*port;

		// The Pipe links cell 2 of the lower joint at depthIndex+1 and cell 1 of the second new
		// joint.
		ShapeNode shape3 = new Pipe(270.0f, 136.0f);
		shape3.setRotationDegrees(0.0f, angle, 0.0f);
		shape3.setTranslation(depth, height-201.0f+136.0f, pos);
		addC(shape3, edit);

		((Knot2)joints.get(depthIndex+1)).setCell(2, shape3, edit);
		shape2.setCell(1, shape3, edit);

		ShapeNode shape4 = new TriPipeC(270.0f);
		shape4.setRotationDegrees(0.0f, 0.0f, -90.0f);
		shape4.setTranslation(depth, height-h, (angle == 180)? pos-270.0f: pos);
		addC(shape4, edit);

		((Knot2)joints.get(depthIndex)).setCell(12-port, shape4, edit);
		shape2.setCell(14-port, shape4, edit);
	}

	@Override
	public void setStyle(int slot, int typeCode, int cmd, CompoundEdit edit) {
		// A whole-unit change (cmd bit 1 with slot 0xFFFF) records the new appearanceId and
		// returns early when it is unchanged; other calls leave appearanceId as it is.
		if ((cmd & 0x01) == 1 && slot == 0xFFFF) {
			if (appearanceId == typeCode) {
				return;
			}
			appearanceId = typeCode;
		}
		ShapeNode child;
		Iterator it = getChildren();
		while (it.hasNext()) {
			child = (ShapeNode)it.next();
			// Children whose slot shares a bit with slot are updated. Type 0 only refreshes; BV
			// parts get a mapped code when typeCode has bit 0x08 (0x108 and 0x208 have their own
			// codes, and any other value maps to 0x202); every other child takes typeCode.
			if ((child.slot & slot) != 0) {
				if (typeCode == 0) {
					child.refreshAppearance();
				} else if ((typeCode & 0x08) != 0 && child instanceof BV) {
					child.setAppearance((typeCode == 0x108)? 0x502:
						((typeCode == 0x208)? 0x402: 0x202), cmd, edit);
				} else {
					child.setAppearance(typeCode, cmd, edit);
				}
			}
		}
	}

	@Override
	protected boolean canRemove(ShapeNode shape) {
		return false;
	}

	public static String buildOptionString(String type, String typeId, String level) {
		// Returns space-separated groups of colon-separated option codes chosen by type and
		// typeId. A non-null level replaces some codes with __, and an unknown type yields an
		// empty string.
		StringBuilder buf = new StringBuilder();
		if (type.equals("OPTION")) {
			buf.append("XTSB00 ");
			buf.append("KL0000*KL1000:");
			buf.append("KR0000*KR2000:");
			buf.append("__:");
			buf.append("KX0050:KX00A0 ");
			buf.append("KF0001:KF0002 ");
		} else if (type.equals("OPTION_D")) {
			if (typeId.equals("K1")) {
				if (level == null) {
					buf.append("KCD0810:KCD0900:KCD0990:KCD1080:KCD1170:KCD1260 ");
					buf.append("KC_00111:KC_10111:KC_20111:KC_00211:KC_10211:KC_20211:KC_00311:KC_10311:KC_20311");
				} else {
					buf.append("KCD0810:KCD0900:KCD0990:KCD1080:KCD1170:KCD1260 ");
					buf.append("KC_00111:KC_10111:__:KC_00211:__:__:KC_00311:__:__");
				}
			} else if (typeId.equals("K2")) {
				buf.append("KWD1260:KWD1440:KWD1620 ");
				buf.append("KWR0720:KWR0810:KWR0900 ");
				buf.append("KW_0000:KW_0002:KW_0022:KW_2000:KW_2002:KW_2022:KW_4000:KW_4002:KW_4022");
			} else if (typeId.equals("K3")) {
				if (level == null) {
					buf.append("KHD0810:KHD0900:KHD0990:KHD1080:KHD1170:KHD1260:KHD1350:KHD1440 ");
					buf.append("KH_01111:KH_11111:KH_21111:KH_01211:KH_11211:KH_21211:KH_01311:KH_11311");
				} else {
					buf.append("KHD0810:KHD0900:KHD0990:KHD1080:KHD1170:KHD1260:KHD1350:KHD1440 ");
					buf.append("KH_01111:KH_11111:__:KH_01211:__:__:KH_01311");
				}
			}
		}
		return buf.toString();
	}

	public static String buildOptionStringByFlags(String type, int flags) {
		StringBuilder buf = new StringBuilder();
		if (type.equals("OPTION")) {
			buf.append("XTSB00 ");
			// Same layout as the OPTION string, but when a drawer flag is set the matching code
			// moves to the front of its group.
			buf.append(((flags & FLAG_DRAWER_LEFT) != 0)? "KL1000*KL0000:": "KL0000*KL1000:");
			buf.append(((flags & FLAG_DRAWER_RIGHT) != 0)? "KR2000*KR0000:": "KR0000*KR2000:");
			buf.append("__:");
			buf.append("KX0050:KX00A0 ");
			buf.append("KF0001:KF0002 ");
		}
		return buf.toString();
	}

	@Override
	public void applyOption(int view, Option op, CompoundEdit edit) {
		String opt = op.getCode();
		// Either code switches optionMode to 0xA11; removeOption2 switches it back to 0xA01.
		if (opt.equals("PB0301") | opt.equals("KTL001")) {
			optionMode = 0xA11;
		}
		Iterator it = getChildren();
		Object child;
		while (it.hasNext()) {
			child = it.next();
			// Knot2 children, and N2 children that are not N3, take Appearances.jointOption in
			// place of op; all other children take op itself.
			if (child instanceof Knot2) {
				((ShapeNode)child).addOption(Appearances.jointOption, edit);
			} else if (child instanceof N2) {
				if (!(child instanceof N3)) {
					((ShapeNode)child).addOption(Appearances.jointOption, edit);
				} else {
					((ShapeNode)child).addOption(op, edit);
				}
			} else {
				((ShapeNode)child).addOption(op, edit);
			}
		}
	}

	@Override
	public void removeOption2(int view, Option op, CompoundEdit edit) {
		String opt = op.getCode();
		if (opt.equals("PB0301") | opt.equals("KTL001")) {
			optionMode = 0xA01;
		}
		Iterator it = getChildren();
		Object child;
		while (it.hasNext()) {
			child = it.next();
			// Mirrors applyOption child by child, so each child has the same option removed that
			// applyOption would have given it.
			if (child instanceof Knot2) {
				((ShapeNode)child).removeOption(Appearances.jointOption, edit);
			} else if (child instanceof N2) {
				if (!(child instanceof N3)) {
					((ShapeNode)child).removeOption(Appearances.jointOption, edit);
				} else {
					((ShapeNode)child).removeOption(op, edit);
				}
			} else {
				((ShapeNode)child).removeOption(op, edit);
			}
		}
	}

	@Override
	protected boolean hitTestSide(int cellIndex, Point3d point) {
		return false;
	}

	@Override
	protected boolean hitTest(int index, Point3d point) {
		return false;
	}

	@Override
	public boolean handleClick(ShapeNode pick, Point3d pt) {
		// In mode FI a click only selects the part. Otherwise clicking a trim part resets it,
		// disables its option and rebuilds the bottom part in one posted edit; any other pick
		// changes nothing, and the method still returns true.
		if (Appearances.getMode().equals("FI")) {
			onChildSelected(pick);
		} else {
			if (pick instanceof XKT) {
				CompoundEdit edit = new CompoundEdit();
				// The trim part keeps its slot in bases, so the rebuilt bottom part still receives
				// it through setup.
				for (int i = 0; i < bases.length; i++) {
					if (bases[i] == pick) {
						Appearances.select((ShapeNode)null);
						bases[i].setSelectedIndex(0);
						bases[i].refreshAppearance();
						bases[i].setEnabled("TW0000:X00000", false, edit);
					}
				}
				ShapeNode shape;
				// Every XKP under subGroup is removed before addBottom creates a new one, so the
				// old one does not stay beside it.
				Iterator it = subGroup.getAllChildren();
				while (it.hasNext()) {
					shape = (ShapeNode)it.next();
					if (shape instanceof XKP) {
						removeC(shape, edit);
					}
				}
				addBottom(edit);
				edit.end();
				System180.undoSupport.postEdit(edit);
				Appearances.refresh(false);
			}
		}
		return true;
	}

	@Override
	public void applyAppearance(int view, int mode, Appearance appn) {
		Iterator it = getChildren();
		while (it.hasNext()) {
			((ShapeNode)it.next()).applyAppearance(appn, view);
		}
	}

	@Override
	public int getKnotCount() {
		return vertexCount;
	}

	@Override
	public void faceAdd(int view, CompoundEdit edit) {
		// addSideUprights fills joints, which layoutParts indexes, so the two calls cannot be
		// swapped. The finish option is applied last, with a null edit, when finish mode is 0xA11
		// and the shape is not locked.
		faceXOr(view, edit);
		addSideUprights(view, edit);
		layoutParts(view, edit);
		if (!locked2 && Appearances.getFinishMode() == 0xA11) {
			applyOption(view, Appearances.finishOption, null);
		}
	}

	private int mapCode(int view, String type, boolean face) {
		// Type AC maps to 0x330; any other type returns view unchanged.
		if (type.equals("AC")) {
			return 0x330;
		}
		return view;
	}

	@Override
	protected ShapeNode createChild(int varietyIndex, String option, CompoundEdit edit) {
		return null;
	}

	@Override
	public boolean isFaceLocked(int view) {
		return true;
	}

	@Override
	protected void removeChildrenByCode(String option, CompoundEdit edit) {
	}

	@Override
	public void setHighlighted2(boolean on) {
		if (on) {
			// The fixed string gives three widths, and a light goes at each boundary between them,
			// measured from the left edge of the full width and truncated to whole millimetres.
			// Example: a total width of 1620 gives lights at 0 and 1440.
			StringTokenizer st = new StringTokenizer("810-1440-810", "-");
			int j = st.countTokens(), k = 0;
			if (j > 1) {
				float a = -(baseWidth+leftWidth+rightWidth)/2.0f;
				while (st.hasMoreTokens()) {
					a += Float.parseFloat(st.nextToken());
					k++;
					if (k < j) {
						addLight((float)((int)a));
					}
				}
			}
		} else {
			// Turning off removes every child of group, not only lights.
			group.removeAllChildren();
		}
	}

	private void addLight(float x) {
		// The part goes straight into group rather than through addC, so no edit is involved and
		// only setHighlighted2(false) removes it.
		ShapeNode shape = new XKL(depth+360.0f, 300.0f, 2.0f, 0xA210);
		shape.setRotationDegrees(0.0f, 90.0f, 0.0f);
		shape.setTranslation(0.0f, height+12.0f, x);
		group.addChild(shape);
	}

	@Override
	public void onList(ArrayList res) {
	}

	protected void loadParts(CompoundEdit edit) {
		try {
			// Each line with tokens names a class in this package followed by width, depth and
			// height, separated by commas; the class is built through its (float, float, float,
			// AxisAngle4f, Vector3f) constructor with a null rotation and position.
			URL url = getClass().getResource("/models/EK.txt");
			BufferedReader input = new BufferedReader(new InputStreamReader(url.openStream()));
			String line;
			while ((line = input.readLine()) != null) {
				StringTokenizer tokenizer = new StringTokenizer(line, ",");
				if (tokenizer.hasMoreTokens()) {
					String classSpec = tokenizer.nextToken();
					Float widthf = Float.parseFloat(tokenizer.nextToken());
					Float depthf = Float.parseFloat(tokenizer.nextToken());
					Float heightf = Float.parseFloat(tokenizer.nextToken());
					// A failure while building one line's part is printed and reading goes on with
					// the next line; an IOException ends the whole read.
					try {
						Class client = Class.forName("net.raltaren.system."+classSpec);
						Class[] paramType = {float.class, float.class, float.class, AxisAngle4f.class, Vector3f.class};
						Object[] parameter = {widthf, depthf, heightf, null, null};
						addC((ShapeNode)client.getConstructor(paramType).newInstance(parameter), edit);
					} catch (ClassNotFoundException ex) {
						ex.printStackTrace();
					} catch (ClassCastException ex) {
						ex.printStackTrace();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			input.close();
		} catch (IOException ex) {
			ex.getMessage();
		}
	}

	@Override
	public String getShapeName(int code) {
		return null;
	}

	@Override
	public void removeC(ShapeNode shape, CompoundEdit edit) {
		super.removeC(shape, edit);
		if (edit != null && shape instanceof Cabinet) {
			// Only larger parts trigger suffix updates: a width+depth of at least 810 keeps slot
			// bits 0xF0, and at least 780 keeps bits 0x03. Example: width 600 and depth 200 sum to
			// 800, so only slot & 0x03 is passed on.
			int direction = ((shape.width+shape.depth < 810.0f)? 0: shape.slot&0xF0);
			direction = ((shape.width+shape.depth < 780.0f)? 0: shape.slot&0x03)
			| direction;

			if (direction != 0) {
				updateSuffixes(direction, 0, edit);
			}
		}
	}

	@Override
	public void resize(float depth, float width, float height, CompoundEdit edit) {
	}

	@Override
	public boolean isDrawable(float QT_DW, int slot) {
		return isValidSize(QT_DW, slot);
	}

	public static boolean isValidSize(float DY, int slot) {
		// The first matching slot bit decides: 0x10 allows only the four listed sizes, 0x100 the
		// range 600 to 870, and 0x1000 the range 600 to 1800. Example: slot 0x110 with 700 is
		// rejected because the 0x10 test is chosen first.
		if ((slot & 0x10) != 0) {
			if (((DY == 600.0f) | (DY == 690.0f) | (DY == 780.0f) | (DY == 870.0f))) {
				return true;
			}
		} else if ((slot & 0x100) != 0) {
			if (!(DY < 600.0f) && !(DY > 870.0f)) {
				return true;
			}
		} else if ((slot & 0x1000) != 0 && !(DY < 600.0f) && !(DY > 1800.0f)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean canEdit(float depth, int slot) {
		if (depth == 720.0f) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isAllowedValue(float depth, int slot) {
		if (depth == 409.0f) {
			return true;
		}
		return false;
	}

	@Override
	public String getLocalizedName(Locale loc) {
		ResourceBundle resources = ResourceBundle.getBundle("AT", loc);
		StringBuilder b = new StringBuilder();
		try {
			String s = String.format("%n");
			// Type key: height 1070 comes first, then a depth of 1080 or more with an open back,
			// otherwise the default key.
			String s2 = (height == 1070.0f)? "TYPE.TSK_HD": (!(depth < 1080.0f) && (flags & FLAG_BACK_OPEN) != 0)? "TYPE.TSK_WB": "TYPE.TSK_CT";
			b.append("TS K ");
			b.append(resources.getString(s2));
			if (s2.equals("TYPE.TSK_WB")) {
				// Rounds count down to even and adds one for each 810 end. Example: count 3 with
				// one 810 end gives 2 + 1 = 3.
				int k = count/2*2;
				k += (leftWidth == 810.0f)? 1: 0;
				k += (rightWidth == 810.0f)? 1: 0;
				b.append(" "+k+" ");
				b.append(resources.getString("TYPE.TSK_WB_N"));
			}
			b.append(s);
			b.append(resources.getString("SYNTAX.DIM"));
			b.append(": ");
			// The total width is recomputed from count and depth2 rather than read from baseWidth.
			b.append((int)(count*depth2+leftWidth+rightWidth));
			b.append("/");
			b.append((int)height);
			b.append("/");
			b.append((int)depth);
			b.append(" mm");
			b.append(s);
			// Range count, doubled beyond a depth of 1440 and then reduced by one for each 810
			// end. Example: 3 ranges, depth 1500 and one 810 end give 5.
			int k = ranges.length;
			if (depth > 1440.0f) {
				k *= 2;
				k += (leftWidth == 810.0f)? -1: 0;
				k += (rightWidth == 810.0f)? -1: 0;
			}
			b.append(k);
			b.append(resources.getString("SYNTAX.TSK.DP"));
			b.append(", ");
			b.append(resources.getString("DEKOR."+System180.codeOf(appearanceId)));
			b.append(s);
			b.append(resources.getString("SYNTAX.TSK.AB"));
			b.append(": ");
			b.append((int)leftWidth);
			b.append("/");
			b.append((int)rightWidth);
			b.append(" mm");
			b.append(s);
			if ((flags & FLAG_TRIM) != 0) {
				b.append(resources.getString("SYNTAX.TSK.TA"));
				b.append(s);
			}
			if (!(depth < 1080.0f)) {
				b.append(resources.getString("SYNTAX.TSK.BV"));
				b.append(s);
			}
			b.append(resources.getString("FINISH."+System180.codeOf(optionMode)));
			b.append(s);
			b.append(resources.getString("SYNTAX.TSK.R"));
			b.append(" ");
			b.append((int)depth2);
			b.append(" mm");
			b.append(s);
			b.append(resources.getString("SYNTAX.TSK.LT"));
			b.append(" ");
			b.append((flags&FLAG_HANDLE_LEFT)!=0? resources.getString("SYNTAX.TSK.LTD"): resources.getString("SYNTAX.TSK.LTV"));
			b.append(s);
			b.append(resources.getString("SYNTAX.TSK.LP"));
			b.append(" ");
			b.append((flags&FLAG_DRAWER_LEFT)!=0? resources.getString("SYNTAX.TSK.LPI"): resources.getString("SYNTAX.TSK.LPO"));
			b.append("/");
			b.append((flags&FLAG_DRAWER_RIGHT)!=0? resources.getString("SYNTAX.TSK.LPI"): resources.getString("SYNTAX.TSK.LPO"));
			b.append(s);
			b.append((flags&FLAG_LEFT_OPEN) != 0 ? resources.getString("SYNTAX.TSK.FL"): resources.getString("SYNTAX.TSK.FC"));
		} catch (MissingResourceException ex) {
			ex.printStackTrace();
		}
		cachedHash = b.toString();
		return cachedHash;
	}

	@Override
	protected HashMap collectState() {
		// Keys 224-229 hold this class's own settings and 6, 17, 18 and 168 hold base fields;
		// restoreState reads the same keys, so the two must change together.
		HashMap data = new HashMap<>();
		data.put(6, appearanceId);
		data.put(17, height);
		data.put(18, this.depth);

		data.put(168, optionMode);
		data.put(224, flags);
		data.put(225, depth2);
		data.put(226, count);
		data.put(227, leftWidth);
		data.put(228, rightWidth);

		data.put(229, bases);
		return data;
	}

	@Override
	protected void restoreState(HashMap data, int mode) {
		Integer obj1;
		Float obj2, obj3, obj4;
		XKT[] pack;

		// Own keys are optional and keep the current value when absent; keys 6, 17, 18 and 168 are
		// unboxed directly and must be present.
		if ((obj1 = (Integer)data.get(224)) != null) {
			flags = obj1;
		}
		if ((obj2 = (Float)data.get(225)) != null) {
			depth2 = obj2;
		}
		if ((obj1 = (Integer)data.get(226)) != null) {
			count = obj1;
		}
		if ((obj3 = (Float)data.get(227)) != null) {
			leftWidth = obj3;
		}
		if ((obj4 = (Float)data.get(228)) != null) {
			rightWidth = obj4;
		}
		if ((pack = (XKT[])data.get(229)) != null) {
			bases = pack;
		}

		appearanceId = (Integer)data.get(6);
		height = (Float)data.get(17);
		depth = (Float)data.get(18);

		optionMode = (Integer)data.get(168);

	}

	@Override
	public void readExternal(ObjectInput in) {
		try {
			// Only object streams are supported; any other stream fails with
			// NotSerializableException, which is rethrown unchecked.
			if (!(in instanceof ObjectInputStream)) {
				throw new NotSerializableException();
			}
			// Reads the two maps in the order writeExternal writes them: this class's state first,
			// then the base class state.
			restoreState((HashMap)((ObjectInputStream)in).readObject(), 0);
			super.restoreState((HashMap)((ObjectInputStream)in).readObject(), 0);
		} catch (Throwable ex) {
			throw rethrowUnchecked(ex);
		}
	}

	@Override
	public void writeExternal(ObjectOutput out) {
		try {
			if (!(out instanceof ObjectOutputStream)) {
				throw new NotSerializableException();
			}
			// This class's map is written first, then the base map, matching the read order in
			// readExternal.
			HashMap stat = collectState();

			((ObjectOutputStream)out).writeObject(stat);
			HashMap stat2 = super.collectState();
			((ObjectOutputStream)out).writeObject(stat2);
		} catch (Throwable ex) {
			throw rethrowUnchecked(ex);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T {
		// The cast to T is unchecked and erased, so a checked exception passes through a method
		// that declares none; callers write throw rethrowUnchecked(ex) so the compiler sees the
		// path end, though the method itself always throws.
		throw (T)e;
	}

}
