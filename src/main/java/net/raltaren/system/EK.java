/*
 * Builds a configurable post-and-rail frame unit as a tree of child components in a Java 3D scene,
 * and keeps the numbers needed to label, measure, save and restore it. The constructor only
 * records grid pitch, row count, the two end widths, layout flags and the middle-section modules.
 * faceAdd does the building in a fixed order: buildSideRails fills railKnots with two knots per
 * post along one rail, or two rails on deep units. buildFrame then walks the same z positions,
 * places beams, supports, brackets and panels that attach to those knots by index, records the
 * positions as segmentLengths, adds the XKP layout, end frames and hardware order codes.
 * railKnots, sectionCount, boxWidth and the two length arrays are the state shared along this
 * path, while the remaining methods pass appearance and options to children, validate sizes,
 * compose a localized label and serialize the fields through an integer-keyed map.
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
import java.lang.reflect.Constructor;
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

public class EK extends FurnitureModule
implements Externalizable {
	private static final long serialVersionUID = 0L;
	/**
	 * Number of corner points of the bounding box: updateGeometry allocates the corners array with
	 * this size, with indices 0-3 at floor level and 4-7 at full height, and getDefaultSize
	 * returns it.
	 */
	protected static int pointCount = 8;
	/**
	 * Bitmask built from the constants below. buildFrame can change it while building, since it
	 * forces long legs on some sizes, so getFlags, getLocalizedName and the state map see the
	 * value after the build rather than the one passed to the constructor.
	 */
	int layoutFlags;

	/**
	 * LEG_TYPE_SHORT (80) has the same bits as TOP_OPEN | LEFT_REVERSE, and LEG_TYPE_LONG (160)
	 * the same bits as BOTTOM_OPEN | RIGHT_REVERSE. The leg type and the foot count are also ORed
	 * into the flags of the XKB pieces in buildFrame.
	 */
	public static final int
	LEG_TYPE_SHORT = 80,
		LEG_TYPE_LONG = 160,
		FOOT_SINGLE = 1,
		TWO_SIDED = 1 << 1,
		TOP_OPEN = 1 << 4,
		BOTTOM_OPEN = 1 << 5,
		LEFT_REVERSE = 1 << 6,
		RIGHT_REVERSE = 1 << 7,
		TALL_BOX = 1 << 8,
		LEFT_PROFILE = 1 << 12,
		RIGHT_PROFILE = 1 << 13,
		WALL_FLAG = 1 << 14,
		BOX_FLAG = 1 << 15;

	/**
	 * Extra transform node created by initGroups under transformGroup. Java 3D only allows reading
	 * or changing a node's transform and children after the graph is compiled or live if these
	 * capabilities were set beforehand.
	 */
	TransformGroup transformGroup2;	

	/**
	 * Depth at which a second rail appears. Below it, buildSideRails and buildFrame use a rail
	 * spacing of 0, meaning one rail at x = 0. From it up to 1260 the spacing is 180, and beyond
	 * that it is depth - 1080.
	 */
	static int sizeThreshold = 1080;

	//default parameters
	float gridPitch = 720f;
	/**
	 * Number of grid units between the two ends; it also drives the hardware counts in
	 * addOrderCodes and the count in the localized label.
	 */
	int rowCount = 2;
	/**
	 * End widths are tested against 810 throughout. Below 810 an end is narrow and its first post
	 * sits at the end width from the outer edge. At 810 or more the end gets an extra top panel
	 * and hinges, and its post moves 270 closer to the edge.
	 */
	float endWidthA = 90f;
	float endWidthB = 90f;

	// derived parameters:
	float innerWidth;
	/**
	 * Distance between the two rails, set in buildFrame from depth: depth 900 gives 0, 1170 gives
	 * 180 and 1440 gives 360. Zero means a single rail, which also rules out end frames and the
	 * cross panels between rails.
	 */
	float boxWidth;

	float[] segmentLengths;		// lengths between the collected z positions
	/**
	 * Both arrays are null until buildFrame runs or restoreState supplies them. getBoundingBox,
	 * getLocalizedName and addOrderCodes read sectionLengths, and XKP.setLayout receives
	 * segmentLengths.
	 */
	float[] sectionLengths;		// section widths reported by the XKP layout
	/**
	 * Middle-section modules as passed to the constructor. addProfile hands them to the XKP
	 * layout, onPick finds a picked module in this array by identity, and getKnots returns it.
	 */
	XKT[] modules;

	ArrayList extraItems = new ArrayList();
	/**
	 * Post knots created by addPostPair, two per post: all right-rail posts come first, then all
	 * left-rail posts. Every attach step in this class addresses the list by index, so its order
	 * must match the z walk in buildFrame.
	 */
	ArrayList railKnots = new ArrayList();
	/**
	 * Counts the cross beams placed so far, and addCrossBeam increments it once per call. Callers
	 * derive the post index as sectionCount * 2, addRailSection alternates rail heights and knot
	 * cells by its parity, and buildFrame orients the end-B hinges by it.
	 */
	private int sectionCount = 0;

	public static final int[] allowedCounts = new int[] {2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
	public static int[] heightOptions = new int[] {750, 1070, 730};
	public static final int[] widthOptions = {810, 900, 990, 1080, 1170, 1260, 1350, 1440, 1530, 1620};
	public static final int[] depthOptions = {630, 720, 810, 900, 1080};
	public static final int[] cornerAngles = {90, 360, 810};
	public static final int[] cornerAngleSteps = {90, 360, 810};
	/**
	 * MAX_WIDTH caps the inner run in validateSize for units shallower than 1080. MAX_SPAN caps
	 * the same run for two-sided units, and in buildFrame it caps the run of interior segments
	 * allowed without an added end frame.
	 */
	public static final int MAX_WIDTH = 1620;
	public static final int MAX_SPAN = 2700;

	/**
	 * Public no-argument constructor required by Externalizable: deserialization creates the
	 * object with it and then fills the fields through readExternal.
	 */
	public EK(){}

	/**
	 * Constructor to generate an EK-frame with corners E1 and E2
	 * 
	 * @param raster generic unit size, usually 720
	 * @param unitCount number of units in between corners
	 * @param endWidthA dimension of 1st frame corner
	 * @param endWidthB dimension of 2nd frame corner
	 * @param height unit height
	 * @param d unit depth
	 * @param rotation direction and inclination
	 * @param translation position
	 * @param mode appearance bitmask
	 * @param flags layout flags
	 * @param drawers modules in the middle section
	 */
	public EK(float raster,
			int unitCount,
			float endWidthA,
			float endWidthB,
			float height,
			float d,
			AxisAngle4f rotation,
			Vector3f translation,
			int mode,
			int flags,
			XKT[] drawers) {

		// The superclass width is the inner run only, raster * unitCount, without the two ends;
		// for example, 3 units of 720 give 2160. updateGeometry builds the box corners from this
		// width.
		super(raster * (float) unitCount, height, d, rotation, translation, mode, 0);
		gridPitch = raster;		// usually 720
		rowCount = unitCount;
		this.endWidthA = endWidthA;
		this.endWidthB = endWidthB;
		// buildFrame and buildSideRails add both end widths to this value to get the full outer
		// width, for example 2160 + 90 + 90 = 2340.
		innerWidth = (float) unitCount * raster;

		layoutFlags = flags;
		modules = drawers;
	}

	/**
	 * super.initGroups runs first so that transformGroup exists before transformGroup2 is attached
	 * to it.
	 */
	protected void initGroups(int n) {
		super.initGroups(n);
		transformGroup2 = new TransformGroup();
		transformGroup2.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		transformGroup2.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		transformGroup2.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		transformGroup2.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		transformGroup2.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		transformGroup.addChild(transformGroup2);
	}

	/**
	 * Creates, builds and registers a new frame as one undoable step, and does nothing when finish
	 * is false. faceAdd receives null rather than the edit, so the individual child placements are
	 * not added to it; only the final add call goes into the edit.
	 */
	public static void buildWithEdit(float raster,
			int unitCount,
			float endWidthA,
			float endWidthB,
			float height,
			float depth,
			AxisAngle4f direction,
			Vector3f location,
			int mode,
			boolean finish,
			int flags,
			XKT[] drawers) {
		if (finish) {
			CompoundEdit edit = new CompoundEdit();
			EK frame = new EK(raster,
					unitCount,
					endWidthA,
					endWidthB,
					height,
					depth,
					direction,
					location,
					mode,
					flags,
					drawers);
			frame.faceAdd(63, null);
			frame.update(0f, 1);
			frame.compile();
			frame.add(true, edit);
			// A CompoundEdit can only be undone after end() has been called, so it is closed
			// before being posted to the shared undo support.
			edit.end();
			System180.undoSupport.postEdit(edit);
		}
	}

	/** Passes the update on to the XKF and XKP children.
	 */
	public void update(float d, int mode) {
		// Forwards the call to every XKF and XKP child with a distance of 0, whatever d is, and
		// leaves all other children untouched.
		Iterator iter = getChildren();
		while (iter.hasNext()) {
			Object o = iter.next();
			if (o instanceof XKF | o instanceof XKP) ((Component2) o).update(0f, mode);
		}
	}

	/** Validates dimension selection and corner arrangement.
	 */
	public static boolean validateSize(float endWidthA,
			float endWidthB,
			float raster,
			int rows,				// EK specific
			float depth,
			int mode,				// EK specific
			int flags) {
		// width limit for depths below 1080mm:
		if (depth < 1080f) if (rows * raster - (endWidthA == 810f ? 0f : 270f)
				- (endWidthB == 810f ? 0f : 270f) > MAX_WIDTH) {
			// First check, only for depths below 1080: the inner run, less 270 for each end that
			// is not 810, must not exceed MAX_WIDTH. For 3 rows of 720 with 90/90 ends, 2160 - 540
			// = 1620 passes; with 4 rows, 2880 - 540 = 2340 fails. A failing check shows its
			// message and returns at once, so at most one error appears. getString throws
			// MissingResourceException for an absent key.
			ResourceBundle bundle = ResourceBundle.getBundle("UI8", Locale.getDefault());
			JOptionPane.showMessageDialog(null, bundle.getString("EK.err1.msg"), "", JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		// Two-sided units repeat the same computation against MAX_SPAN. For example, 4 rows of 720
		// with 810 ends give 2880 and fail, while 3 rows with 90 ends give 1620 and pass.
		boolean twoSided = (flags & TWO_SIDED) != 0;
		if (twoSided) if (rows * raster - (endWidthA == 810f ? 0f : 270f)
				- (endWidthB == 810f ? 0f : 270f) > MAX_SPAN) {
			ResourceBundle bundle = ResourceBundle.getBundle("UI8", Locale.getDefault());
			JOptionPane.showMessageDialog(null, bundle.getString("EK.err2.msg"), "", JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		// mode bit 4 only produces a notice:
		if ((mode & 4) != 0) {
			// Mode bit 4 only shows a notice; the method still returns true.
			ResourceBundle bundle = ResourceBundle.getBundle("UI8", Locale.getDefault());
			JOptionPane.showMessageDialog(null, bundle.getString("EK.err3.msg"), "", JOptionPane.INFORMATION_MESSAGE);
		}
		return true;
	}

	protected void buildParts() {
		// The EK has custom dimension setup
		attachmentGroup = new DimensionGroup(6);
		// The six quads index the corners written by updateGeometry. {0,3,2,1} is the floor and
		// {4,5,6,7} the top. {0,4,7,3} and {1,2,6,5} are the ends at -z and +z, and {0,1,5,4} and
		// {2,3,7,6} are the sides at -x and +x.
		attachmentGroup.addAttachment(new int[] {0, 3, 2, 1});
		attachmentGroup.addAttachment(new int[] {4, 5, 6, 7});
		attachmentGroup.addAttachment(new int[] {0, 4, 7, 3});
		attachmentGroup.addAttachment(new int[] {1, 2, 6, 5});
		attachmentGroup.addAttachment(new int[] {0, 1, 5, 4});
		attachmentGroup.addAttachment(new int[] {2, 3, 7, 6});

		attachmentGroup.setAppearance2(null, 1f);
		pivotGroup.addChild(attachmentGroup);
	}

	/**
	 * Rebuilds the eight corners as a box centred on x and z with its floor at y = 0. x spans
	 * ±depth/2 and z spans ±width/2, where width is the inner run without the ends. setKnots is
	 * not used. The array is allocated once, and its points are replaced on each call and then
	 * pushed to attachmentGroup, so buildParts must have created that group.
	 */
	protected void updateGeometry(boolean setKnots) {
		if (corners == null) corners = new Point3f[pointCount];

		float x = depth / 2f;
		float z = width / 2f;

		corners[0] = new Point3f(-x, 0f, -z);
		corners[1] = new Point3f(-x, 0f, z);
		corners[2] = new Point3f(x, 0f, z);
		corners[3] = new Point3f(x, 0f, -z);
		corners[4] = new Point3f(-x, height, -z);
		corners[5] = new Point3f(-x, height, z);
		corners[6] = new Point3f(x, height, z);
		corners[7] = new Point3f(x, height, -z);
		attachmentGroup.updatePoints(corners);
	}

	public int getFlags() {
		return layoutFlags;
	}

	/**
	 * Changes bit by XOR only when its current state differs from state, so repeating a call
	 * changes nothing. For example, flags 0b0101 with bit 0b0010 and state true give 0b0111, and a
	 * second identical call still gives 0b0111.
	 */
	public static int setFlag(int flags, int bit, boolean state) {
		if ((((flags & bit) == 0 & state) | ((flags & bit) != 0 & !state))) flags ^= bit;
		return flags;
	}

	/**
	 * With typeK, each set pair moves to its TOP_OPEN or LEFT_REVERSE bit; without it, to its
	 * BOTTOM_OPEN or RIGHT_REVERSE bit. So with typeK 0x20 becomes 0x10, and without it 0x10
	 * becomes 0x20. If both bits of a pair are set, both XORs fire and the pair is cleared, for
	 * example 0x30 becomes 0.
	 */
	public static int normalizeFlags(int flags, boolean typeK) {
		// bits 0x10/0x20 and 0x40/0x80 are toggled in pairs
		if (typeK) {
			if ((flags & BOTTOM_OPEN) != 0) {
				flags ^= TOP_OPEN;
				flags ^= BOTTOM_OPEN;
			}
			if ((flags & RIGHT_REVERSE) != 0) {
				flags ^= LEFT_REVERSE;
				flags ^= RIGHT_REVERSE;
			}
		} else {
			if ((flags & TOP_OPEN) != 0) {
				flags ^= TOP_OPEN;
				flags ^= BOTTOM_OPEN;
			}
			if ((flags & LEFT_REVERSE) != 0) {
				flags ^= LEFT_REVERSE;
				flags ^= RIGHT_REVERSE;
			}
		}
		return flags;
	}

	/**
	 * Adds the post knots along the rail at +x, and at -x on deep units, using the same z walk as
	 * buildFrame. railKnots holds all right-side knots first and then all left-side knots, so
	 * buildFrame reaches the left twin of index knotIndex at knotIndex + size/2.
	 */
	protected void buildSideRails(int face,
			CompoundEdit edit) {
		boolean combine = false;
		// combine applies to two rows of at most 810 with two narrow ends. buildFrame computes the
		// same flag, and both must agree because the flag drops one post here and one beam there.
		if (rowCount == 2 && !(gridPitch > 810) && endWidthA < 810f && endWidthB < 810f) combine = true;
		// The rail spacing d uses the same depth steps as boxWidth in buildFrame (0, 180, depth -
		// 1080), so both methods put posts at the same x. With d = 0 only the rail at x = 0 is
		// built.
		float d = depth < sizeThreshold ? 0f : depth < 1260f ? 180f : depth - sizeThreshold;
		float x = d / 2f;
		float w = 270f, z, totalWidth;
		totalWidth = innerWidth + endWidthA + endWidthB;
		z = -totalWidth / 2f;
		// First post of end A: at the end width from the outer edge for a narrow end, and 270 less
		// for a wide one. Worked walk for 3 rows of 720 with 90/90 ends: the full width is 2340,
		// posts go at -1080 and -810, and z jumps to -360. The loop adds -360 and stops at 360,
		// since 360 is not below 1170 - 810. Posts at 360, 810 and 1080 follow, giving six posts
		// and twelve knots per rail.
		z += endWidthA < 810f ? endWidthA : endWidthA - w;
		float spanA = endWidthA < 810f ? gridPitch - w : gridPitch;
		addPostPair(x, z, edit);				// customer's right
		addPostPair(x, z+270f, edit);
		// After the two posts 270 apart at end A, the next post lies one pitch on for a narrow
		// end, which is 450 past the second post at pitch 720. For a wide end it lies one pitch
		// plus 270 on, a full pitch past the second post.
		z += endWidthA < 810f ? gridPitch : gridPitch + w;
		// spanB is the distance from the right outer edge inside which the running loop stops,
		// leaving room for the closing posts of end B.
		float spanB = endWidthB < 810f ? gridPitch + endWidthB : gridPitch + endWidthB + w;
		while (z < totalWidth / 2f - spanB) {  // running rail from end A
			addPostPair(x, z, edit);
			z += gridPitch;
		}
		spanA = endWidthB < 810f ? gridPitch - w : gridPitch;
		// With combine, the post at the start of the last running beam is left out, and buildFrame
		// spans that gap with one longer beam.
		if (!combine) addPostPair(x, z, edit);
		addPostPair(x, z+spanA, edit);
		addPostPair(x, z+spanA+w, edit);

		// The left rail repeats the same walk at -x, so its knots follow all right-rail knots in
		// the same post order. Index k on the right and k + size/2 on the left therefore belong to
		// the same post.
		if (x > 0f) {
			z = -totalWidth / 2f;
			z += endWidthA < 810f ? endWidthA : endWidthA - w;
			spanA = endWidthA < 810f ? gridPitch - w : gridPitch;
			addPostPair(-x, z, edit);				// customer's left
			addPostPair(-x, z+270f, edit);
			z += endWidthA < 810f ? gridPitch : gridPitch + w;
			spanB = endWidthB < 810f ? gridPitch + endWidthB : gridPitch + endWidthB + w;
			while (z < totalWidth / 2f - spanB) {  // running rail from end A
				addPostPair(-x, z, edit);
				z += gridPitch;
			}
			spanA = endWidthB < 810f ? gridPitch - w : gridPitch;
			if (!combine) addPostPair(-x, z, edit);
			addPostPair(-x, z+spanA, edit);
			addPostPair(-x, z+spanA+w, edit);
		}
	}

	/**
	 * Each post adds two knots. The even index is the knot at height-63 and the odd index the one
	 * at height-195; later code addresses them as knotIndex, knotIndex+1 for this post and
	 * knotIndex+2, knotIndex+3 for the next.
	 */
	private void addPostPair(float x, float z, CompoundEdit edit) {
		// Both knots share x and z and differ only in height and roll. Each gets its cells before
		// being added, and the upper one is appended first so that the even/odd index rule holds.
		Knot2 c = new Knot2(11, 0, 70);
		c.setRotation(0f, 0f, -90f);
		c.setTranslation(x, height-63f, z);
		c.createCells();
		addC(c, edit);
		railKnots.add(c);
		c = new Knot2(13, 0, 70);
		c.setRotation(0f, 0f, 90f);
		c.setTranslation(x, height-195f, z);
		c.createCells();
		addC(c, edit);
		railKnots.add(c);
	}

	/**
	 * Expects buildSideRails to have filled railKnots for the same dimensions and flags. It
	 * collects every post and edge z into zPositions, which become segmentLengths before the XKP
	 * layout is placed.
	 */
	protected void buildFrame(int face,
			CompoundEdit edit) {
		float extraLeft = 0f, extraRight = 0f;
		float x, z;
		ArrayList zPositions = new ArrayList();
		// foot is 2 for two-sided units and 1 otherwise. It is ORed with the leg type and a side
		// bit into each XKB, and a foot of 2 rules out end frames later on.
		int foot = (layoutFlags & TWO_SIDED) != 0 ? 2 : 1;
		int legType = (layoutFlags & BOTTOM_OPEN) != 0 ? LEG_TYPE_LONG : LEG_TYPE_SHORT;
		if (legType == LEG_TYPE_SHORT) {
			// Short legs are kept only when the unit is single-sided, no taller than 750 and
			// deeper than 990. Otherwise long legs are forced and recorded in layoutFlags for later
			// builds.
			if ((layoutFlags & TWO_SIDED) != 0
					|| height > 750f
					|| !(depth > 990f)) {
				legType = LEG_TYPE_LONG;
				layoutFlags = setFlag(layoutFlags, LEG_TYPE_LONG, true);
				layoutFlags = setFlag(layoutFlags, LEG_TYPE_SHORT, false);
			}
		}
		// The profile bits choose on which side of the end posts the XKB pair and its supports
		// sit, and which of the two beams next to that end gets flag 1.
		boolean reverseL = (layoutFlags & LEFT_PROFILE) != 0;
		boolean reverseR = (layoutFlags & RIGHT_PROFILE) != 0;

		// initializing grid variables:
		boolean combine = false;
		// Must match the combine test in buildSideRails; otherwise the beam and post counts
		// diverge and the knot indices below point at the wrong posts.
		if (rowCount == 2 && !(gridPitch > 810) && endWidthA < 810f && endWidthB < 810f) combine = true;
		// Depth of the XKUP top panels: 720 below 1080, 990 below 1260, and depth - 270 otherwise,
		// for example 1170 at depth 1440.
		float panelDepth = depth < sizeThreshold ? 720f : depth < 1260f ? 990f : depth - 270f;
		boxWidth = depth < sizeThreshold ? 0f : depth < 1260f ? 180f : depth - sizeThreshold;
		x = boxWidth / 2f;
		float w = 270f, totalWidth;
		totalWidth = innerWidth + endWidthA + endWidthB;
		z = -totalWidth / 2f;
		float lengthSum = 0f;
		boolean tbox = (layoutFlags & 0x4000) != 0;
		// The rear walls need a second rail as well as layout bit 0x8000.
		boolean wall = boxWidth > 0f && (layoutFlags & 0x8000) != 0;
		// reserving left frame rail:
		zPositions.add(new Float(z));
		z += endWidthA < 810f ? endWidthA : endWidthA - w;
		// Offset from a right-rail knot to the knot of the same post on the left rail.
		int halfKnotCount = railKnots.size() / 2;
		// With a single rail, twinIndex equals knotIndex, so the second set of attach calls goes to
		// the same knot. noCentre moves those calls to the neighbouring slot (6 instead of 7, 12 instead of
		// 11).
		int noCentre = x == 0f ? 1 : 0;
		int knotIndex = 0;			// railKnots index for the left side
		int twinIndex = x == 0f ? knotIndex : knotIndex + halfKnotCount;
		// A wide end A gets its own top panel 270 before the first post, hinges on that post and
		// one more z position, so its first two segments are both 270. The hinges use i = 3, which
		// places their G_ in cell 9 of the first upper knot; on a new frame the first rail section
		// takes cell 8 there.
		if (!(endWidthA < 810f)) {
			zPositions.add(new Float(z-w));
			Component2 c = new XKUP(panelDepth);
			c.setTranslation(0f, height - 42f, z-w);
			c.addOption(new Option("SM0000"), null);
			addC(c, edit);
			addHinge(x, z-270f, 0, knotIndex, 3, edit);
			if (x > 0f) addHinge(-x, z-270f, 0, twinIndex, 3, edit);
			extraLeft = 540f;
		}
		Component2 c;
		if (reverseL) {
			addSupport(x, z, knotIndex+1, edit);
			if (x > 0f) addSupport(-x, z, twinIndex+1, edit);
			// Two XKB pieces are built at the same place and differ only in the side bit in their
			// flags. c holds the second one afterwards, so only that piece is attached to the
			// knots that follow.
			c = new XKB(w, height, boxWidth, legType | 0x100000 | foot, false);
			c.setTranslation(0f, 0f, z+w);
			addC(c, edit);
			c = new XKB(w, height, boxWidth, legType | 0x200000 | foot, false);
			c.setTranslation(0f, 0f, z+w);
			addC(c, edit);
			// With reverseL the pair stands at z + w. Cell 7 for short legs is therefore taken on
			// the upper knot of post 1 (index 2), and cell 11 on the lower knots of posts 0 and 1.
			if (legType == LEG_TYPE_SHORT) ((Knot2) railKnots.get(knotIndex+2)).setCell(7, c, edit);
			((Knot2) railKnots.get(knotIndex+1)).setCell(11, c, edit);
			((Knot2) railKnots.get(knotIndex+3)).setCell(11, c, edit);
			if (legType == LEG_TYPE_SHORT) ((Knot2) railKnots.get(twinIndex+2)).setCell(7 - noCentre, c, edit);
			((Knot2) railKnots.get(twinIndex+1)).setCell(11 + noCentre, c, edit);
			((Knot2) railKnots.get(twinIndex+3)).setCell(11 + noCentre, c, edit);
		} else {
			// In the default orientation the supports go on the lower knot of post 1 at z + w. The
			// pair is turned 180 at z, and cell 7 for short legs goes on the upper knot of post 0.
			addSupport(x, z+w, knotIndex+3, edit);
			if (x > 0f) addSupport(-x, z+w, twinIndex+3, edit);
			c = new XKB(w, height, boxWidth, legType | 0x100000 | foot, false);
			c.setRotation(0f, 180f, 0f);
			c.setTranslation(0f, 0f, z);
			addC(c, edit);
			c = new XKB(w, height, boxWidth, legType | 0x200000 | foot, false);
			c.setRotation(0f, 180f, 0f);
			c.setTranslation(0f, 0f, z);
			addC(c, edit);
			if (legType == LEG_TYPE_SHORT) ((Knot2) railKnots.get(knotIndex)).setCell(7, c, edit);
			((Knot2) railKnots.get(knotIndex+1)).setCell(11, c, edit);
			((Knot2) railKnots.get(knotIndex+3)).setCell(11, c, edit);
			if (legType == LEG_TYPE_SHORT) ((Knot2) railKnots.get(twinIndex)).setCell(7 - noCentre, c, edit);
			((Knot2) railKnots.get(twinIndex+1)).setCell(11 + noCentre, c, edit);
			((Knot2) railKnots.get(twinIndex+3)).setCell(11 + noCentre, c, edit);
		}
		float spanA = endWidthA < 810f ? gridPitch - w : gridPitch;
		zPositions.add(new Float(z));
		// Of the first two beams, the 270 beam at z gets flag 1 with reverseL, and the beam at z +
		// w gets flag 1 without it. The other beam gets 2 with long legs or 0 with short legs. In
		// addCrossBeam, 1 adds the SM0000 option and lower brackets, 2 adds upper brackets, and 0
		// adds neither.
		int flag = legType == LEG_TYPE_LONG && !reverseL ? 2 :
			legType == LEG_TYPE_SHORT && !reverseL ? 0 : 1;		
		// knotIndex is sectionCount * 2, read before addCrossBeam increments sectionCount.
		addCrossBeam(w, x, z, sectionCount * 2, flag, edit);
		// Rear wall at the first post; its width 2x spans both rails, and its centre is raised 70
		// above height - 199.
		if (wall) { // optional rear wall
			final float h = 140f;
			c = new SC(2f * x, 170f);
			c.setSuffix("S", null);
			c.setRotation(0f, -90f, 90f);
			c.setTranslation(0f, height - 199f + h / 2f, z);
			((SC) c).refresh( null );
			addC(c, edit);
		}
		// With combine, one beam runs from post 1 straight to the post kept at the far end. For
		// pitch 720 it is (720 - 270) * 2 = 900 long, from -450 to 450 in a 2 × 720 unit with 90
		// ends. The beam that would start at z = 0 is skipped below.
		if (combine) spanA = (gridPitch - 270f) * 2f;
		zPositions.add(new Float(z+w));
		flag = legType == LEG_TYPE_LONG && reverseL ? 2 :
			legType == LEG_TYPE_SHORT && reverseL ? 0 : 1;
		addCrossBeam(spanA, x, z+w, sectionCount * 2, flag, edit);
		z += endWidthA < 810f ? gridPitch : gridPitch + w;
		lengthSum += endWidthA < 810f ? gridPitch : gridPitch + w;
		float spanB = endWidthB < 810f ? gridPitch + endWidthB : gridPitch + endWidthB + w;
		// Each pass adds one full-pitch beam with flag 1 starting at the current post. The
		// condition matches the loop in buildSideRails, so one post was created there for each
		// pass.
		while (z < totalWidth / 2f - spanB) {  // running rail from end A
			knotIndex = sectionCount * 2;
			twinIndex = knotIndex + halfKnotCount;
			zPositions.add(new Float(z));
			flag = 1;
			addCrossBeam(gridPitch, x, z, sectionCount * 2, flag, edit);
			z += gridPitch;
			lengthSum += gridPitch;
		}
		// Last running beam before end B: pitch - 270 long for a narrow end B and a full pitch for
		// a wide one. It is skipped with combine, as in buildSideRails.
		spanA = endWidthB < 810f ? gridPitch - w : gridPitch;
		if (!combine) {
			zPositions.add(new Float(z));
			flag = 1;
			addCrossBeam(spanA, x, z, sectionCount * 2, flag, edit);
		}
		// Closing 270 beam of end B, ending at the last post; its flag mirrors end A using
		// reverseR.
		zPositions.add(new Float(z+spanA));
		flag = legType == LEG_TYPE_LONG && reverseR ? 2 :
			legType == LEG_TYPE_SHORT && reverseR ? 0 : 1;
		addCrossBeam(w, x, z+spanA, sectionCount * 2, flag, edit);
		z += spanA + w;
		if (wall) { // optional rear wall
			final float h = 140f;
			c = new SC(2f * x, 170f);
			c.setSuffix("S", null);
			c.setRotation(0f, 90f, 90f);
			c.setTranslation(0f, height - 199f + h / 2f, z);
			((SC) c).refresh( null );
			addC(c, edit);
		}
		// After the last beam, sectionCount equals the number of beams, so sectionCount * 2 is the
		// index of the last post. For example, 3 rows of 720 with two 90 ends give 5 beams, so knotIndex
		// is 10 and points at the post at z = 1080.
		knotIndex = sectionCount * 2;
		twinIndex = x == 0f ? knotIndex : knotIndex + halfKnotCount;		// index for the right side
		zPositions.add(new Float(z));
		// The last post has no beam starting at it, so its top panel, brackets, M_ rails and cross
		// pieces are added here directly, following what addCrossBeam does for the other posts.
		c = new XKUP(panelDepth);
		c.setTranslation(0f, height - 42f, z);
		addC(c, edit);
		// Flag 1 with reverseR, otherwise 2 for long legs and 0 for short legs; here the brackets
		// are turned -90, where addCrossBeam uses 270.
		flag = legType == LEG_TYPE_LONG && !reverseR ? 2 :
			legType == LEG_TYPE_SHORT && !reverseR ? 0 : 1;
		if ((flag & 1) != 0) {
			c.addOption(new Option("SM0000"), null);
			addLowerBracket(x+270f, z, -90, knotIndex, 3, edit);
			// On a single rail both brackets attach to the same post knot, so the second one uses
			// cell 4 instead of 3 and does not replace the first.
			addLowerBracket(-(x+270f), z, 90, x == 0f ? knotIndex : twinIndex, x == 0f ? 4 : 3, edit);
		} else if ((flag & 2) != 0) {
			addBracket(x+270f, z, -90, knotIndex, 3, edit);
			addBracket(-(x+270f), z, 90, x == 0f ? knotIndex : twinIndex, x == 0f ? 4 : 3, edit);
		}

		c = new M_(130.2f);
		c.setRotation(0f, 0f, 90f);
		c.setTranslation(x, height - 194f, z);
		addC(c, edit);
		if (x > 0f) {
			// customer's left side:
			c = new M_(130.2f);
			c.setRotation(0f, 0f, 90f);
			c.setTranslation(-x, height - 194f, z);
			addC(c, edit);
			c = new D_(boxWidth, 140f);
			c.setRotation(0f, -90f, 0f);
			c.setTranslation(x, height - 199f + 140f, z);
			addC(c, edit);
			((Knot2) railKnots.get(knotIndex)).setCell(2, c, edit);
			((Knot2) railKnots.get(twinIndex + 1)).setCell(1, c, edit);

			c = new G_(boxWidth);
			c.setRotation(0f, 90f, 90f);
			c.setTranslation(-x, height - 213f, z);
			addC(c, edit);
			((Knot2) railKnots.get(knotIndex + 1)).setCell(9, c, edit);
			((Knot2) railKnots.get(twinIndex + 1)).setCell(9, c, edit);
		}
		if (reverseR) {
			addSupport(x, z, knotIndex+1, edit);
			if (x > 0f) addSupport(-x, z, twinIndex+1, edit);
			c = new XKB(w, height, boxWidth, legType | 0x100000 | foot, false);
			c.setRotation(0f, 180f, 0f);
			c.setTranslation(0f, 0f, z-w);
			addC(c, edit);
			c = new XKB(w, height, boxWidth, legType | 0x200000 | foot, false);
			c.setRotation(0f, 180f, 0f);
			c.setTranslation(0f, 0f, z-w);
			addC(c, edit);
			// Mirror of the end-A case. The pair stands at z - w turned 180, so cell 7 goes on the
			// upper knot of the previous post (knotIndex - 2), and cell 11 on the lower knots of
			// the previous and the last posts.
			if (legType == LEG_TYPE_SHORT) ((Knot2) railKnots.get(knotIndex-2)).setCell(7, c, edit);
			((Knot2) railKnots.get(knotIndex-1)).setCell(11, c, edit);
			((Knot2) railKnots.get(knotIndex+1)).setCell(11, c, edit);
			if (legType == LEG_TYPE_SHORT) ((Knot2) railKnots.get(twinIndex-2)).setCell(7 - noCentre, c, edit);
			((Knot2) railKnots.get(twinIndex-1)).setCell(11 + noCentre, c, edit);
			((Knot2) railKnots.get(twinIndex+1)).setCell(11 + noCentre, c, edit);
		} else {
			// In the default orientation the supports go on the previous post's lower knot, the
			// pair stands unrotated at z, and cell 7 for short legs goes on the last post's upper
			// knot.
			addSupport(x, z-w, knotIndex-1, edit);
			if (x > 0f) addSupport(-x, z-w, twinIndex-1, edit);
			c = new XKB(w, height, boxWidth, legType | 0x100000 | foot, false);
			c.setTranslation(0f, 0f, z);
			addC(c, edit);
			c = new XKB(w, height, boxWidth, legType | 0x200000 | foot, false);
			c.setTranslation(0f, 0f, z);
			addC(c, edit);
			if (legType == LEG_TYPE_SHORT) ((Knot2) railKnots.get(knotIndex)).setCell(7, c, edit);
			((Knot2) railKnots.get(knotIndex-1)).setCell(11, c, edit);
			((Knot2) railKnots.get(knotIndex+1)).setCell(11, c, edit);
			if (legType == LEG_TYPE_SHORT) ((Knot2) railKnots.get(twinIndex)).setCell(7 - noCentre, c, edit);
			((Knot2) railKnots.get(twinIndex-1)).setCell(11 + noCentre, c, edit);
			((Knot2) railKnots.get(twinIndex+1)).setCell(11 + noCentre, c, edit);
		}

		// place right-end top panel:
		if (!(endWidthB < 810f)) {
			zPositions.add(new Float(z+w));
			// building option panel on main section:
			c = new XKUP(panelDepth);
			c.setTranslation(0f, height - 42f, z+w);
			c.addOption(new Option("SM0000"), null);
			addC(c, edit);
			// rotate brackets dependant on # of sections:
			int i = sectionCount % 2 == 0 ? 4 : 3;
			addHinge(x, z+270f, 180, knotIndex, i, edit);
			if (x > 0f) addHinge(-x, z+270f, 180, twinIndex, i, edit);
			extraRight = 540f;
		}

		// finishing right frame rail:
		z += endWidthB < 810f  ? endWidthB : endWidthB - w;
		zPositions.add(new Float(z));

		// adding module section:
		computeSegments(zPositions);
		addProfile(edit);

		// adding end frames on deep single-footed units, if required:
		if (boxWidth > 0f && foot != 2) {
			float r_ = 0f, tl = 0f, tr = 0f, zl = 0f, zr = 0f;	// end frame positions
			int il = 0, ir = 0;		// counters for end frame positions
			int jl = 0, jr = 0;		// counters for unit position on horizontal axis
			// compute total width of side module sections:
			for (int i = 1; i < segmentLengths.length-1; i++)
				if (segmentLengths[i] != 270f) r_ += segmentLengths[i];
			// r_ sums the interior segments, leaving out the two outer segments and every 270
			// segment. The 3 × 720 walk gives 450 + 720 + 450 = 1620, so nothing is added there.
			// With 5 rows of 720 and 90 ends, the segments are 90, 270, 450, 720, 720, 720, 450,
			// 270, 90, and r_ = 3060 exceeds MAX_SPAN.
			if (r_ > MAX_SPAN) {
				// determine location of first end frames:
				zl = (Float) zPositions.get(il);
				float sl = 0f, sr = 0f;
				zr = (Float) zPositions.get(zPositions.size() - 1);
				il = 0;
				ir = segmentLengths.length - 1;
				boolean lready = false, rready = false;
				jl = 0;
				jr = sectionLengths.length - 1;
				// Moves il from the left and ir from the right past the outer segments until a
				// non-270 interior segment is reached. zl and zr advance to post positions, and sl
				// and sr track the XKP section (jl, jr) that each edge is in. The loop ends as
				// soon as either side is ready. In the 5-row example both stop at segments 2 and
				// 6, with zl = -1530 and zr = 1530.
				while (!lready && !rready) {
					if (il > 0 && segmentLengths[il] != 270f) lready = true;
					if (ir < segmentLengths.length - 1 && segmentLengths[ir] != 270f)
						rready = true;
					if (!lready) {
						zl += segmentLengths[il];
						sl += segmentLengths[il];
						// section reached:
						if (sl == sectionLengths[jl]) {
							++jl;
							sl = 0f;
						}
						++il;
					}
					if (!rready) {
						zr -= segmentLengths[ir];
						sr += segmentLengths[ir];
						if (sr == sectionLengths[jr]) {
							--jr;
							sr = 0f;
						}
						--ir;
					}
				}
				// added frames are placed around row:
				float tzl = -r_ / 2f, tzr = -tzl;
				// Steps one segment inward on both sides per pass. tl and tr are the runs since
				// the last frame on each side, tzl and tzr are the edge positions measured from
				// the centre of r_, and r_ shrinks by each run that gets a frame. With a narrow
				// end A, il*2 + 1 is the lower knot of the post ending segment il, and ir*2 - 1
				// that of the post starting segment ir.
				while (r_ > MAX_SPAN && il < segmentLengths.length) {
					tl += segmentLengths[il];
					tr += segmentLengths[ir];
					zl += segmentLengths[il];
					zr -= segmentLengths[ir];
					sl += segmentLengths[il];
					sr += segmentLengths[ir];
					tzl += segmentLengths[il];
					tzr -= segmentLengths[ir];
					// With layout bit 0x100, frames go only where an edge completes an XKP
					// section. That section also has to push the run past MAX_SPAN when the next
					// one is added, or the unit has 6 rows at pitch 630 or 720. The loop stops
					// once both edges reach the same section.
					if ((layoutFlags & 0x100) != 0) {   // frames only at section borders
						if (sl == sectionLengths[jl]) {
							if (tl + sectionLengths[jl+1] > MAX_SPAN
									|| (rowCount == 6 && (gridPitch == 630f || gridPitch == 720f))) {
								r_ -= tl;
								tl = 0f;
								int n = il*2 + 1;
								addEndFrame(x, zl, boxWidth, n, edit);
							}
							sl = 0f;
							++jl;
						}
						if (jl == jr) break;
						if (sr == sectionLengths[jr]) {
							if (tr + sectionLengths[jr-1] > MAX_SPAN
									|| (rowCount == 6 && (gridPitch == 630f || gridPitch == 720f))) {
								r_ -= tr;
								tr = 0f;
								int n = ir*2 - 1;
								addEndFrame(x, zr, boxWidth, n, edit);
							}
							sr = 0f;
							--jr;
						}
					} else {
						// Without bit 0x100 the edges move freely. If they land on the same spot,
						// one frame is added there when the two runs together exceed MAX_SPAN.
						if (tzl == tzr) {  // opposing edges meet
							if (tl + tr > MAX_SPAN) {
								int n = il*2 + 1;
								addEndFrame(x, zl, boxWidth, n, edit);
							}
							break;
						}
						// A side gets a frame before its run would pass MAX_SPAN. Before the
						// centre the code looks one segment ahead; after the centre it tests the
						// run itself.
						if ((tzl > 0f && tl > MAX_SPAN)
								|| (tzl < 0f && tl + segmentLengths[il+1] > MAX_SPAN)) {
							// singles left added:
							r_ -= tl;
							tl = 0f;
							int n = il*2 + 1;
							addEndFrame(x, zl, boxWidth, n, edit);
						}

						if ((tzr < 0f && tr > MAX_SPAN) || (tzr > 0f && tr + segmentLengths[ir-1] > MAX_SPAN)) {
							// singles right added:
							r_ -= tr;
							tr = 0f;
							int n = ir*2 - 1;
							addEndFrame(x, zr, boxWidth, n, edit);
						}
						// Once the edges have crossed, a remaining r_ above MAX_SPAN gets frames
						// at both edges when the runs are equal, otherwise one frame at the edge
						// nearer the centre. In the 5-row example the edges cross at il = ir = 4
						// with tl = tr = 1890 and r_ = 3060. Frames then go at z = 360 on knot 9
						// and at z = -360 on knot 7.
						if (tzl > 0f && tzr < 0f) { // both sides have passed the centre
							if (r_ > MAX_SPAN) {
								if (tl == tr) {
									int n = il*2 + 1;
									addEndFrame(x, zl, boxWidth, n, edit);
									n = ir*2 - 1;
									addEndFrame(x, zr, boxWidth, n, edit);
								} else if (Math.abs(tzl) < Math.abs(tzr)) {
									int n = il*2 + 1;
									addEndFrame(x, zl, boxWidth, n, edit);
								} else {
									int n = ir*2 - 1;
									addEndFrame(x, zr, boxWidth, n, edit);
								}
							}
							break;
						}
					}
					++il;
					--ir;
				}
			}
		}
		// trim uppers:
		for (int i=1; i<railKnots.size(); i+=2)	((Knot2) railKnots.get(i)).trimTrailing();
		// x + x equals boxWidth, so kd is 0 on single-rail units.
		addOrderCodes(segmentLengths, sectionLengths, x+x, edit);
	}

	/**
	 * Places the XKP layout with the main section modules.
	 */
	public void addProfile(CompoundEdit edit) {
		// The layout covers the inner run plus both end widths and receives the current
		// layoutFlags and appearanceCode. It is lowered by its own height so that its top sits at
		// the frame height.
		XKP c = new XKP(innerWidth, endWidthA, endWidthB, gridPitch, depth,
				boxWidth, appearanceCode, layoutFlags);
		c.setTranslation(0f, height - c.height, 0f);
		c.setFaces(2);
		// setLayout receives segmentLengths and the modules, so computeSegments must have run
		// before. sectionLengths is read back after the layout and used by the end-frame logic,
		// addOrderCodes, getBoundingBox and the label.
		c.setLayout(segmentLengths, modules, edit);
		addC(c, edit);
		sectionLengths = c.getValuesArray();
	}

	/**
	 * Computes the lengths of all segments from raw z values.
	 */
	private void computeSegments(ArrayList zPositions) {
		int c = zPositions.size();
		// n positions give n - 1 lengths; the 8 positions of the 3 × 720 walk give 7.
		segmentLengths = new float[c-1];
		for (int i=1; i<c; i++) segmentLengths[i-1] = ((Float) zPositions.get(i)).floatValue()
				- ((Float) zPositions.get(i-1)).floatValue();
	}

	public float[] getSegmentLengths() {
		return segmentLengths;
	}

	public float[] getSectionLengths() {
		return sectionLengths;
	}

	public XKT[] getKnots() {
		return modules;
	}

	/**
	 * Returns the pieces of the first XKP child.
	 */
	public ArrayList<XKT> getModuleList() {
		// Returns the child pieces of the first XKP found among all children, or a new empty list
		// when there is none.
		Iterator iter = childGroup.getAllChildren();
		while (iter.hasNext()) {
			Component2 c = (Component2) iter.next();
			if (c instanceof XKP) return ((XKP) c).getChildPieces();
		}
		return new ArrayList();
	}

	/**
	 * Adds order codes for typical hardware to be used in assembling EK frames.
	 * @param r segment lengths
	 * @param s section lengths
	 * @param kd total box width
	 */
	private void addOrderCodes(float[] r, float[] s, float kd, CompoundEdit edit) {
		// Only non-zero counters become CX children at the end, and vormontage starts at 4 and is
		// tripled before it is emitted.
		int stopfen=0, rampa=0, fk_s=0, fk=0, fk40=0, vormontage=4, schrauben8=0, dubel=0;
		int j=0;
		float sw = s[j];
		// rampa and fk_s start from four per row plus an amount per end: 2 for a 90 end, 6 for 360
		// and 3 for any other width. They then add 16 and 12 per section border, where sk is the
		// number of XKP sections less one. With 3 rows and 90/90 ends both start at 16 before the
		// border term.
		rampa = 4 * rowCount;
		rampa += endWidthA == 90f ? 2 : endWidthA == 360f ? 6 : 3;
		rampa += endWidthB == 90f ? 2 : endWidthB == 360f ? 6 : 3;
		int sk = s.length - 1;
		rampa += 16 * sk;
		fk_s = 4 * rowCount;
		fk_s += endWidthA == 90f ? 2 : endWidthA == 360f ? 6 : 3;
		fk_s += endWidthB == 90f ? 2 : endWidthB == 360f ? 6 : 3;
		fk_s += 12 * sk;
		// ihd starts at 4 per border with two rails or 2 with one, and verbinder at 4 per border,
		// plus one per 360 end on units deeper than 1440.
		int ihd = kd > 0f ? 4 * sk : 2 * sk;
		int verbinder = 4 * sk;
		// An 810 end lowers vormontage by 4 with two rails or by 2 with one, adds 2 to schrauben8,
		// and lowers ihd by 2 when kd is at least 450.
		if (endWidthA == 810f) {
			vormontage -= kd > 0f ? 4 : 2;
			schrauben8 += 2;
			ihd -= kd < 450f ? 0 : 2;
		}
		if (endWidthB == 810f) {
			vormontage -= kd > 0f ? 4 : 2;
			schrauben8 += 2;
			ihd -= kd < 450f ? 0 : 2;
		}
		if (depth > 1440f) {
			if (endWidthA == 360f) ++verbinder;
			if (endWidthB == 360f) ++verbinder;
		}
		// Walks every segment except the last. rw is an int, so each compound += truncates the
		// float length. sw is the running end of the current section, and it advances by one
		// section whenever rw reaches or passes it. A segment ending exactly on sw counts toward
		// fk, and one ending elsewhere toward fk40.
		int rw = 0;
		for (int i=0; i<r.length-1; i++) {
			boolean onProfile = false;
			rw += r[i];
			if (rw == sw) {
				onProfile = true;
				sw += s[++j];
			} else if (rw > sw) sw += s[++j];
			// For the seven segments of the 3 × 720 walk on a single rail, the six counted ones
			// add 24 to rampa. They also raise vormontage from 4 to 16, which is emitted as 48.
			rampa += kd < 450f ? 4 : 6;
			stopfen += 2;
			vormontage += kd > 0f ? 4 : 2;
			if (onProfile) {
				fk += kd < 450f ? 4 : 6;
				ihd += kd < 450f ? 0 : 2;
			} else {
				fk40 += kd < 450f ? 4 : 6;
				ihd += kd < 450f ? 0 : 1;
			}
		}
		if (rampa > 0) addC(new CX("IRM_M612.2__10VZ", rampa), edit);
		if (fk_s > 0) addC(new CX("IFK_M6__25____VZS", fk_s), edit);
		if (fk40 > 0) addC(new CX("IFK_M6__40____VN", fk40), edit);
		if (fk > 0) addC(new CX("IFK_M6__25____VN", fk), edit);
		if (verbinder > 0) addC(new CX("IDV___________VZKS", verbinder), edit);
		vormontage *= 3;
		if (vormontage > 0) addC(new CX("Y_______________", vormontage), edit);
		if (schrauben8 > 0) addC(new CX("IM__M8_____934VA", schrauben8), edit);
		if (ihd > 0) addC(new CX("IHD______6__30BU", ihd), edit);
	}

	/**
	 * Builds a complete grid section including uppers.
	 * 
	 * @param w laying width of structure
	 * @param x horizontal offset from center axis
	 * @param z position along the z axis
	 * @param knotIndex index in railKnots
	 * @param f layout structure flag
	 */
	private void addCrossBeam(float w, float x, float z, int knotIndex, int f, CompoundEdit edit) {
		boolean tbox = (layoutFlags & 0x4000) != 0;
		float panelDepth = depth < sizeThreshold ? 720f : depth < 1260f ? 990f : depth - 270f;
		// Each beam starts with a top panel at its start post, and flag bit 1 adds the SM0000
		// option to it.
		Component2 c = new XKUP(panelDepth);
		c.setTranslation(0f, height - 42f, z);
		if ((f & 1) != 0) 	c.addOption(new Option("SM0000"), null);
		addC(c, edit);

		// placing/adding grid rails:
		addRailSection(w, x, z, knotIndex, z+w <= 0f ? f | 4 : f, edit);

		// d is the rail spacing; the cross pieces and the BV panel below are only built when there
		// is a second rail.
		float d = 2f * x;
		// Left-rail twin of the start post; it is used only when x is not 0.
		int twinIndex = knotIndex + railKnots.size() / 2;
		if (d > 0f) {	// customer's left
			// Unlike the right-rail call, which adds bit 4 when the beam ends at or before z = 0,
			// this call adds it when the beam ends at or before w/2. A 720 beam from -360 ends at
			// 360, so it gets bit 4 on the left rail only. A 450 beam from -810 gets it on both
			// rails.
			addRailSection(w, -x, z, twinIndex, z+w <= w/2f ? f | 4 : f, edit);
			// The D_ crossing the rails at the start post attaches to cell 2 of the right upper
			// knot and cell 1 of the left lower knot. The G_ below attaches to cell 9 of the lower
			// knots on both rails.
			c = new D_(d, 140f);
			c.setRotation(0f, -90f, 0f);
			c.setTranslation(x, height - 199f + 140f, z);
			addC(c, edit);
			((Knot2) railKnots.get(knotIndex)).setCell(2, c, edit);
			((Knot2) railKnots.get(twinIndex + 1)).setCell(1, c, edit);

			c = new G_(d);
			c.setRotation(0f, 90f, 90f);
			c.setTranslation(-x, height - 213f, z);
			addC(c, edit);
			((Knot2) railKnots.get(knotIndex + 1)).setCell(9, c, edit);
			((Knot2) railKnots.get(twinIndex + 1)).setCell(9, c, edit);

			// With appearance bit 8 set the BV panel gets 514, otherwise the unit's own code;
			// applyAppearanceMode uses the same bit to choose BV codes.
			int mv = (this.appearanceCode & 8) != 0 ? 514 : this.appearanceCode;
			// The BV panel covers the beam length by the rail spacing, centred at x = -x + d/2 = 0
			// and z + w/2, with its vertical centre half its height above height - 212.
			c = new BV(w, d, mv);
			c.setTranslation(-x + d/2f, height - 212f + c.height/2f,
					z + w/2f);
			c.setFaces(2);
			// Only 270 beams on units with both bits 0x4000 and 0x8000 get the OptionKD, and beams
			// on the -z side are turned 180 first.
			if (w == 270f && (layoutFlags & 0x4000) != 0 && (layoutFlags & 0x8000) != 0) {
				if (z < 0f) c.setRotation(0f, 180f, 0f);
				((BV) c).addOption(new OptionKD(0, 1, 0f, 0f, 1), null);
			}
			((BV) c).refresh(null);
			addC(c, edit);
		}
		// Bit 1 takes precedence over bit 2, and a flag of 0 adds no bracket.
		if ((f & 1) != 0) {
			addLowerBracket(x+270f, z, 270, knotIndex, 3, edit);
			addLowerBracket(-(x+270f), z, 90, x == 0f ? knotIndex : twinIndex, x == 0f ? 4 : 3, edit);
		} else if ((f & 2) == 2) {
			addBracket(x+270f, z, 270, knotIndex, 3, edit);
			addBracket(-(x+270f), z, 90, x == 0f ? knotIndex : twinIndex, x == 0f ? 4 : 3, edit);
		}

		// finishing:
		knotIndex += 2;
		// This increment moves the post index forward. Every caller passes sectionCount * 2 as
		// knotIndex, so each beam spans post knotIndex (knots knotIndex, knotIndex+1) to post
		// knotIndex+2 (knots knotIndex+2, knotIndex+3).
		sectionCount++;
	}

	/**
	 * Adds one rail span of length w on the rail at x, from the post at knotIndex to the next post
	 * at knotIndex + 2. The span consists of an upper G_ on the upper knots, an M_ at the start
	 * post, a D_, a lower G_ on the lower knots, and optionally a wall panel.
	 */
	private void addRailSection(float w, float x, float z, int knotIndex, int flag, CompoundEdit edit) {
		boolean wall = x != 0 && (layoutFlags & 0x8000) != 0;
		// yc alternates with each beam, so consecutive spans sit 2 apart in height and use upper
		// cells 8/9 and lower cells 7/8 in turn. The two spans meeting at a shared post therefore
		// fill different cells there, for example cells 7 and 8 on that post's lower knot.
		int yc = sectionCount % 2 == 0 ? 0 : 1;
		float y = height - (47 - 2*yc);
		Component2 c = new G_(w);
		c.setRotation(0f, 0f, -90f);
		c.setTranslation(x, y, z);
		addC(c, edit);
		((Knot2) railKnots.get(knotIndex)).setCell(8 + yc, c, edit);
		((Knot2) railKnots.get(knotIndex + 2)).setCell(8 + yc, c, edit);

		c = new M_(130.2f);
		c.setRotation(0f, 0f, 90f);
		c.setTranslation(x, height - 194f, z);
		addC(c, edit);

		c = new D_(w, 136f);
		// With bit 4, the D_ stays unrotated at z on knots knotIndex+3 and knotIndex. Otherwise it is
		// turned 180 at z+w on knots knotIndex+1 and knotIndex+2.
		if ((flag & 4) != 0) {
			c.setTranslation(x, height - 197f + 136f, z);
			((Knot2) railKnots.get(knotIndex + 3)).setCell(0, c, edit);
			((Knot2) railKnots.get(knotIndex)).setCell(1, c, edit);
		} else {
			c.setRotation(0f, 180f, 0f);
			c.setTranslation(x, height - 197f + 136f, z + w);
			((Knot2) railKnots.get(knotIndex + 1)).setCell(0, c, edit);
			((Knot2) railKnots.get(knotIndex + 2)).setCell(1, c, edit);
		}
		addC(c, edit);

		y = height - (209 + 2*yc);
		c = new G_(w);
		c.setRotation(0f, 0f, 90f);
		c.setTranslation(x, y, z);
		addC(c, edit);
		((Knot2) railKnots.get(knotIndex + 1)).setCell(7 + yc, c, edit);
		((Knot2) railKnots.get(knotIndex + 3)).setCell(7 + yc, c, edit);

		// Wall panels need a second rail. The one on the +x rail is rolled -90 and the one on -x
		// is rolled +90, each centred on the span.
		if (wall) {
			final float h = 136f;
			c = new SC(w, 164f);
			c.setRotation(0f, 0f, x > 0f ? -90 : 90);
			c.setTranslation(x, height-197f + h/2f, z+w/2f);
			((SC) c).refresh( null );
			addC(c, edit);
		}
	}

	/**
	 * Places an end frame with its knots, panels and feet.
	 * 
	 * @param x horizontal offset from center axis
	 * @param z position along the z axis
	 * @param d frame depth
	 * @param knotIndex index in railKnots
	 */
	protected void addEndFrame(float x, float z, float d, int knotIndex, CompoundEdit edit) {
		int mm = 2561;
		// With height 750, h1 is 476 and y starts at 535. After the two N3 and the D_, y drops by
		// 5 + 472 to 58, where the vertical M_ pieces of length 472 start, just above the foot
		// knots at 57.
		float h1 = height - 274f,
		y = height - 215f;
		// Two foot knots at height 57, one under each rail, at the z of the post.
		Knot2 k0 = new Knot2(5, 0, 0);
		k0.setRotation(0f, 0f, 90f);
		k0.setTranslation(x, 57f, z);
		k0.createCells();
		addC(k0, edit);
		Knot2 k1 = new Knot2(5, 0, 0);
		k1.setRotation(0f, 0f, 90f);
		k1.setTranslation(-x, 57f, z);
		k1.createCells();
		addC(k1, edit);

		// knotIndex + size/2 addresses the same post on the left rail. End frames are only built when
		// boxWidth > 0, so that rail exists.
		Knot2 k2 = (Knot2) railKnots.get(knotIndex);
		// Only the right-rail knot receives the N3 pair and the D_ in cells 10, 11 and 12; the
		// left-rail knot fetched below only gets its screw set.
		k2.setScrew(0, edit);
		Component2 c = new N3(0, mm);
		c.setRotation(0f, 0f, 90f);
		c.setTranslation(x, y, z);
		addC(c, edit);
		k2.setCell(10, c, edit);
		c = new N3(0, mm);
		c.setRotation(0f, 0f, 90f);
		c.setTranslation(x, y-2f, z);
		addC(c, edit);
		k2.setCell(11, c, edit);
		// End panel across the rails, boxWidth deep and h1 high, tied to the post knot and to the
		// left foot knot.
		c = new D_(d, h1);
		c.setRotation(0f, 270f, 0f);
		c.setTranslation(x, y-4f, z);
		addC(c, edit);

		k2.setCell(12, c, edit);
		k1.setCell(0, c, edit);
		k2 = (Knot2) railKnots.get(knotIndex + railKnots.size() / 2);
		k2.setScrew(0, edit);
		y -= 5f + (h1 - 4f);
		c = new M_(h1 - 4f);
		c.setRotation(0f, 0f, 90f);
		c.setTranslation(x, y, z);
		addC(c, edit);
		c = new M_(h1 - 4f);
		c.setRotation(0f, 0f, 90f);
		c.setTranslation(-x, y, z);
		addC(c, edit);
		y = 57f;
		// A G_ lying 6 below the feet crosses from one foot knot to the other and occupies cell 3
		// on both, and XKF feet then go at floor level under both rails.
		c = new G_(d);
		c.setRotation(0f, 90f, 90f);
		c.setTranslation(-x, y - 6f, z);
		addC(c, edit);
		k0.setCell(3, c, edit);
		k1.setCell(3, c, edit);
		c = new XKF(160);
		c.setTranslation(x, 0f, z);
		addC(c, edit);
		c = new XKF(160);
		c.setTranslation(-x, 0f, z);
		addC(c, edit);
	}

	/**
	 * Hangs an N3 and a 45-degree N2 under the given post knot, in cells 10 and 12, at 215 and 219
	 * below the top.
	 */
	protected void addSupport(float x, float z, int knotIndex, CompoundEdit edit) {
		int mm = 2561;
		Component2 c = new N3(0, mm);
		c.setRotation(0f, 0f, 90f);
		c.setTranslation(x, height - 215f, z);
		addC(c, edit);
		((Knot2) railKnots.get(knotIndex)).setCell(10, c, edit);
		c = new N2(0, mm);
		c.setRotation(0f, 45f, 90f);
		c.setTranslation(x, height - 219f, z);
		addC(c, edit);
		((Knot2) railKnots.get(knotIndex)).setCell(12, c, edit);
	}

	/** Places a bracket knot with its GU panel.
	 */
	protected void addBracket(float x, float z, int r, int knotIndex, int i, CompoundEdit edit) {
		// Upper bracket: a knot at height - 47 whose first three cells are turned 180 after
		// creation. The GU at height - (39 + 2i) joins cell i of the post's lower knot with cell 4
		// - i of the bracket knot. i = 3 gives height - 45 and cell 1, and i = 4 gives height - 47
		// and cell 0.
		Knot2 k2 = new Knot2(3, 0, 50);
		k2.setRotation(0f, 0f, -90f);
		k2.setTranslation(x, height - 47f, z);
		k2.createCells();
		addC(k2, edit);
		for (int n=0; n<3; n++) {
			Component2 c = k2.getCell(n);
			if (c != null)	c.setRotation(0f, 0f, 180f);
		}

		int y = 39 + 2 * i;
		Component2 c = new GU(270f, 158f);
		c.setRotation(0f, r, 0f);
		c.setTranslation(x, height - y, z);
		addC(c, edit);
		((Knot2) railKnots.get(knotIndex + 1)).setCell(i, c, edit);
		k2.setCell(4 - i, c, edit);
	}

	/**
	 * Lower bracket: the knot's type is i itself, and it sits at height - 43.
	 */
	protected void addLowerBracket(float x, float z, int r, int knotIndex, int i, CompoundEdit edit) {
		Knot2 k2 = new Knot2(i, 0, 20);
		k2.setRotation(0f, 0f, 90f);
		k2.setTranslation(x, height - 43f, z);
		k2.createCells();
		addC(k2, edit);

		// panel:
		int y = 39 + 2 * i;
		Component2 c = new GU(270f, 158f);
		c.setRotation(0f, r, 0f);
		c.setTranslation(x, height - y, z);
		addC(c, edit);
		((Knot2) railKnots.get(knotIndex + 1)).setCell(i, c, edit);
		// The GU joins cell i of the post's lower knot with cell i - 2 of the bracket knot, so i =
		// 3 uses cell 1 and i = 4 uses cell 2.
		k2.setCell(i - 2, c, edit);
	}

	/** Places two knots with a D_ and a G_ panel at a frame end.
	 */
	protected void addHinge(float x, float z, int r, int knotIndex, int i, CompoundEdit edit) {
		int mm = 2561;
		// Two knots at the same point 67 below the top with opposite roll. The D_ joins cell 2 of
		// the post's lower knot and cell 1 of k2. The G_ at height - (39 + 2i) joins cell 12 - i
		// of the post's upper knot and cell 14 - i of k2. i = 3 gives height - 45 and cells 9 and
		// 11, and i = 4 gives height - 47 and cells 8 and 10.
		Knot2 k3 = new Knot2(0, 0, 30);
		k3.setRotation(0f, 0f, 90f);
		k3.setTranslation(x, height - 67f, z);
		k3.createCells();
		addC(k3, edit);
		Knot2 k2 = new Knot2(13, 0, 0);
		k2.setRotation(0f, 0f, -90f);
		k2.setTranslation(x, height - 67f, z);
		k2.createCells();
		addC(k2, edit);

		int y = 39 + 2 * i;
		Component2 c = new D_(270f, 136f);
		c.setRotation(0f, r, 0f);
		c.setTranslation(x, height - 201f + 136f, z);
		addC(c, edit);
		((Knot2) railKnots.get(knotIndex + 1)).setCell(2, c, edit);
		k2.setCell(1, c, edit);
		c = new G_(270f);
		c.setRotation(0f, 0f, -90f);
		// For r = 180 the G_ starts 270 back, so at both ends it lies between the hinge and the
		// end post.
		c.setTranslation(x, height - y, r == 180 ? z-270f : z);
		addC(c, edit);
		((Knot2) railKnots.get(knotIndex)).setCell(12 - i, c, edit);
		k2.setCell(14 - i, c, edit);
	}

	public void applyAppearanceMode(int face,
			int mode,
			int flags,
			CompoundEdit edit) {
		// Only with flags bit 1 and face 65535 is the mode stored as appearanceCode, and an
		// unchanged mode then returns before any child is touched. In other cases children are
		// updated without storing the mode.
		if ((flags & 1) == 1
				& face == 65535) {
			if (this.appearanceCode == mode) return;
			this.appearanceCode = mode;
		}
		// selecting all children:
		Iterator iter = getChildren();
		while (iter.hasNext()) {
			Component2 next = (Component2) iter.next();
			// Each child sharing a bit with face is reset for mode 0 or given the mode. With mode
			// bit 8, BV children get 1282 for 264, 1026 for 520 and 514 for any other mode.
			if ((next.faces & face) != 0) {
				if (mode == 0) {
					next.resetAppearance();
				} else {
					if ((mode & 8) != 0 && next instanceof BV) {
						next.setAppearance(mode == 264 ? 1282 : mode == 520 ? 1026 : 514, flags, edit);
					} else {
						next.setAppearance(mode, flags, edit);
					}
				}
			}
		}
	}

	/**
	 * Returns false for every component.
	 */
	protected boolean canRemove(Component2 c) {
		return false;
	}

	/**
	 * Returns space-separated groups of colon-separated option codes, some marked with '*'. An
	 * unknown identifier or mode gives an empty string, and for K1 and K3 a null selection gives
	 * the longer lists.
	 */
	public static String buildOptionString(String identifier,
			String mode,
			String selection) {
		StringBuilder sb = new StringBuilder();
		if (identifier.equals("OPTION")) {
			sb.append("XSB000 ");
			sb.append("KLR0000*KLR1000:KRR0000*KRR2000*:");
			sb.append("KX0050:KX00A0 ");
			sb.append("KF0001:KF0002 ");
		} else if (identifier.equals("OPTION_D")) {
			if (mode.equals("K1")) {
				if (selection == null) {
					sb.append("KCD0810:KCD0900:KCD0990*:KCD1080:KCD1170:KCD1260 ");
					sb.append("KC_00111:KC_10111:KC_20111*:KC_00211:KC_10211:KC_20211*:KC_00311:KC_10311:KC_20311");
				} else {
					sb.append("KCD0810:KCD0900:KCD0990*:KCD1080:KCD1170:KCD1260 ");
					sb.append("KC_00111:KC_10111*:KC_00211*:KC_00311");
				}
			} else if (mode.equals("K2")) {
				sb.append("KWD1260:KWD1440:KWD1620 ");
				sb.append("KWR0720:KWR0810:KWR0900 ");
				sb.append("KW_0000:KW_0002:KW_0022*:KW_2000:KW_2002:KW_2022*:KW_4000:KW_4002:KW_4022");
			} else if (mode.equals("K3")) {
				if (selection == null) {
					sb.append("KHD0810:KHD0900:KHD0990*:KHD1080:KHD1170:KHD1260*:KHD1350:KHD1440 ");
					sb.append("KH_01111:KH_11111:KH_21111*:KH_01211:KH_11211:KH_21211*:KH_01311:KH_11311");
				} else {
					sb.append("KHD0810:KHD0900:KHD0990*:KHD1080:KHD1170:KHD1260*:KHD1350:KHD1440 ");
					sb.append("KH_01111:KH_11111*:KH_01211*:KH_01311");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Only OPTION yields a list; flags is not used.
	 */
	public static String buildOptionList(String identifier, int flags) {
		StringBuilder sb = new StringBuilder();
		if (identifier.equals("OPTION")) {
			sb.append("TX000W:TX000E*:TL0001:TL0002*:TM0004:TM0008*:");
			sb.append("TXB270&TXB360&TXB450&TXB540&TXB630&TXB720&TXB810&TXB900&TXB990 ");
			sb.append("XSB000 ");
			sb.append("KLR0000:KLR1000*:");
			sb.append("KRR0000:KRR2000*:");
			sb.append("KX0050:KX00A0 ");
			sb.append("KF0001:KF0002 ");
		}
		return sb.toString();
	}

	/**
	 * Handles options for EK and EK component parts.
	 */
	public void addOption2(int face,
			Option option,
			CompoundEdit edit) {
		String id = option.getId();
		// These two ids switch metalAppearanceCode; removeOption2 switches it back. Knot2 children and
		// N2 children that are not N3 get partOption instead of the given option.
		if (id.equals("PB0301") | id.equals("KTL001")) metalAppearanceCode = 2577;
		// Each child gets exactly one addOption call: Knot2 children and N2 children that are not
		// N3 get AppearanceFactory.optionKtl, and all others get the given option.
		Iterator iter = getChildren();
		while (iter.hasNext()) {
			Component2 c = (Component2) iter.next();
			if (c instanceof Knot2) {
				c.addOption(AppearanceFactory.optionKtl, edit);
			} else if (c instanceof N2 && !(c instanceof N3)) {
				c.addOption(AppearanceFactory.optionKtl, edit);
			} else {
				c.addOption(option, edit);
			}
		}
	}

	public void removeOption2(int face,
			Option option,
			CompoundEdit edit) {
		String id = option.getId();
		// Resets metalAppearanceCode for the same two ids and removes options from the children
		// with the same split as addOption2.
		if (id.equals("PB0301") | id.equals("KTL001")) metalAppearanceCode = 2561;
		Iterator iter = getChildren();
		while (iter.hasNext()) {
			Component2 c = (Component2) iter.next();
			if (c instanceof Knot2) {
				c.removeOption(AppearanceFactory.optionKtl, edit);
			} else if (c instanceof N2 && !(c instanceof N3)) {
				c.removeOption(AppearanceFactory.optionKtl, edit);
			} else {
				c.removeOption(option, edit);
			}
		}
	}

	/**
	 * Picks never hit the frame's own knots or faces; both tests return false.
	 */
	protected boolean hitTestKnot(int face, Point3d intersect) {
		return false;
	}

	protected boolean hitTestFace(int face, Point3d intersect) {
		return false;
	}

	/**
	 * In mode FI any picked component opens the option editor. A picked XKT found in modules is
	 * reset to index 0, default appearance and default options. For any picked XKT, every XKP
	 * child is then removed and the layout rebuilt, all in one compound edit. Returns true in
	 * every case.
	 */
	public boolean onPick(Component2 c, Point3d intersect) {
		String mode = bi.getCurrentMode();
		if (mode.equals("FI")) {
			editOptions(c);
		} else if (c instanceof XKT) {
			CompoundEdit edit = new CompoundEdit();
			// get index and initialize selection:
			for (int i=0; i<modules.length; i++) {
				if (modules[i] == c) {
					AppearanceFactory.showSlider((Component2) null);
					modules[i].setSelectedIndex(0);
					modules[i].resetAppearance();
					modules[i].setOptions("TX0000:XTX000WTL0000", false, edit);
				}
			}
			// rebuilding the XKP layout:
			Iterator iter = childGroup.getAllChildren();
			while (iter.hasNext()) {
				Component2 next = (Component2) iter.next();
				if (next instanceof XKP) 	removeC(next, edit);
			}
			// addProfile reads segmentLengths and modules again and replaces sectionLengths with
			// the new layout's values.
			addProfile(edit);
			edit.end();
			System180.undoSupport.postEdit(edit);
			AppearanceFactory.refresh(false);
		}
		return true;
	}

	/** Applies new appearance to all children.
	 * @param face positional id of target faces
	 */
	public void applyAppearance(int face, int exclude, Appearance appearance) {
		// exclude is not used; every child receives the appearance for the given face.
		Iterator iter = getChildren();
		while (iter.hasNext()) {
			Component2 c = (Component2) iter.next();
			c.applyAppearance(appearance, face);
		}
	}

	/**
	 * Returns pointCount, which is 8.
	 */
	public int getDefaultSize() {
		return pointCount;
	}

	/**
	 * Performs additional face building activity such as adding frames, supports etc.
	 * 
	 * @param face face id
	 */
	public void faceAdd(int face, CompoundEdit edit) {
		faceXOr(face, edit);	// face for assembly mode, groups for other mode
		// Side rails must be built before the frame. buildFrame reads railKnots by index, and those
		// knots are created in buildSideRails.
		buildSideRails(face, edit);
		buildFrame(face, edit);
		// The finish option is applied only while the module is not enabled, without an undo record.
		if (!enabled
				&& bi.getMetalMode() == 2577) addOption2(face,
						AppearanceFactory.optionPb, null);
	}

	private int resolveFace(int face, String type, boolean twoSided) {
		if (type.equals("AC")) {
			return 816;
		} else return face;
	}

	protected Component2 createComponent(int face, String cmd, CompoundEdit edit) {
		return null;
	}

	/**
	 * Reports every face as locked.
	 */
	public boolean isLocked(int face) {
		return true;
	}

	protected void removeByCode(String cmd, CompoundEdit edit) {
	}

	public MeasureGrid getBoundingBox() {
		MeasureGrid m = new MeasureGrid();
		m.xValues = new float[2];
		// Starting from ±Float.MAX_VALUE lets the first point set both the minimum and the
		// maximum.
		m.xValues[0] = Float.MAX_VALUE;
		m.xValues[1] = -Float.MAX_VALUE;
		m.yValues = new float[2];
		m.yValues[0] = Float.MAX_VALUE;
		m.yValues[1] = -Float.MAX_VALUE;
		Point3f[] pts = getCornerPoints();
		for (int n=0; n<pts.length; n++) {
			if (pts[n].x < m.xValues[0]) m.xValues[0] = pts[n].x;
			if (pts[n].x > m.xValues[1]) m.xValues[1] = pts[n].x;
			if (pts[n].y < m.yValues[0]) m.yValues[0] = pts[n].y;
			if (pts[n].y > m.yValues[1]) m.yValues[1] = pts[n].y;
		}
		m.zValues = new float[this.sectionLengths.length + 1];
		// The first z border lies (endWidthA + endWidthB) / 2 below the first corner's z. With a
		// corner z of -1080 and 90/90 ends it is -1170, and each section length then adds the next
		// border. sectionLengths must already be set.
		float z = pts[0].z - (this.endWidthA + this.endWidthB) / 2f;
		m.zValues[0] = z;
		for (int i=0; i<this.sectionLengths.length; i++) {
			z += this.sectionLengths[i];
			m.zValues[i+1] = z;
		}
		return m;
	}

	// loading additional models listed in /models/EK.txt:
	protected void loadModels(CompoundEdit edit) {
		try {
			// Each line of the file holds a class name in this package followed by width, height
			// and depth, separated by commas. The class needs a public constructor taking three
			// floats, an AxisAngle4f and a Vector3f, and it is called with null for the last two.
			// A line whose class cannot be loaded or built is printed and skipped, and an
			// IOException stops the reading silently.
			URL url = getClass().getResource("/models/EK.txt");
			BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
			String s;
			while ((s = reader.readLine()) != null) {
				// Blank lines yield no tokens and are skipped.
				StringTokenizer st = new StringTokenizer(s, ",");
				if (st.hasMoreTokens()) {
					String className = st.nextToken();
					Float w = Float.parseFloat(st.nextToken());
					Float h = Float.parseFloat(st.nextToken());
					Float d = Float.parseFloat(st.nextToken());
					try {
						Class cl = Class.forName("net.raltaren.system." + className);
						Class[] argClasses = new Class[] {float.class, float.class, float.class,
								AxisAngle4f.class, Vector3f.class};
						// Constructor.newInstance unboxes the Float objects to the float
						// parameters.
						Object[] args = new Object[] {w, h, d, null, null};
						Constructor ct = cl.getConstructor(argClasses);
						Component2 c = (Component2) ct.newInstance(args);
						addC(c, edit);
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (ClassCastException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			reader.close();
		} catch (IOException e) {
			// ignored
			e.getMessage();
		}
	}

	public String getNameWithIndex(int index) {
		return null;
	}

	public void removeC(Component2 c, CompoundEdit edit) {
		super.removeC(c, edit);
		// Only when an edit is recorded does removing a B_ update the suffixes for its faces. Bits
		// 0xf0 count when width + depth is at least 810, and bits 0x3 when it is at least 780.
		// With width + depth of 800, only the 0x3 bits remain.
		if (edit != null && c instanceof B_) {
			int fS = (c.width + c.depth < 810f ? 0 : c.faces & 0xf0)
					| (c.width + c.depth < 780f ? 0 : c.faces & 0x3);
			if (fS != 0) updateSuffixesFor(fS, 0, edit);
		}
	}

	/**
	 * Resize requests are ignored.
	 */
	public void resize(float dw, float dh, float dd, CompoundEdit edit) {
	}

	public boolean canMove(float d, int mode) {
		return isValidDimension(d, mode);
	}

	/**
	 * Only the first matching mode bit is tested, in the order 0x10, 0x100, 0x1000. 0x10 accepts
	 * exactly 600, 690, 780 or 870, 0x100 any value from 600 to 870, and 0x1000 any value from 600
	 * to 1800, all inclusive. Mode 0x110 with 700 is false because the 0x10 list applies, and a
	 * mode with none of these bits always gives false.
	 */
	public static boolean isValidDimension(float d, int mode) {
		if ((mode & 0x10) != 0) {
			if (d == 600f | d == 690f | d == 780f | d == 870f) return true;
		} else if ((mode & 0x100) != 0) {
			if (!(d < 600f) && !(d > 870f)) return true;
		} else if ((mode & 0x1000) != 0) {
			if (!(d < 600f) && !(d > 1800f)) return true;
		}
		return false;
	}

	public boolean canResize(float h, int mode) {
		// Only height 720 is accepted.
		if (h == 720) return true;
		return false;
	}

	public boolean checkDimension(float w, int mode) {
		// Only 409 is accepted.
		if (w == 409f) return true;
		return false;
	}

	/**
	 * Builds a multi-line label from the AT bundle and caches it in cachedLabel. A missing key
	 * throws MissingResourceException, which stops the appending, but the text built so far is
	 * still cached and returned.
	 */
	public String getLocalizedName(Locale locale) {
		ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
		StringBuilder b = new StringBuilder();
		try {
			String rStr = String.format("%n");
			// label heading identifies height, depth, top:
			String type = height == 1070f ? "TYPE.TSK_HD" : !(depth < 1080f)
					&& (layoutFlags & 0x100) != 0 ? "TYPE.TSK_WB" : "TYPE.TSK_CT";
			// The type is HD for height 1070, WB for depths of at least 1080 with bit 0x100, and
			// CT otherwise.
			b.append("TS K ");
			b.append(bundle.getString(type));
			if (type.equals("TYPE.TSK_WB")) {
				// WB count: the row count rounded down to even, plus one per 810 end. For example,
				// 5 rows with 810/90 ends give 4 + 1 = 5.
				int n = rowCount / 2 * 2;
				if (endWidthA == 810f) n++;
				if (endWidthB == 810f) n++;
				b.append(" " + n + " ");
				b.append(bundle.getString("TYPE.TSK_WB_N"));
			}
			b.append(rStr);
			b.append(bundle.getString("SYNTAX.DIM"));
			b.append(": ");
			// Full outer width, for example 3 × 720 + 90 + 90 = 2340.
			b.append((int) (rowCount * gridPitch + endWidthA + endWidthB));
			b.append("/");
			b.append((int) height);
			b.append("/");
			b.append((int) depth);
			b.append(" mm");
			b.append(rStr);
			// Section count from the XKP layout, doubled above depth 1440 and then reduced by one
			// per 810 end; it replaces the first '*' in the bundle text.
			int x = sectionLengths.length;
			if (depth > 1440f) {
				x *= 2;
				if (endWidthA == 810f) x--;
				if (endWidthB == 810f) x--;
			}
			String s = bundle.getString("SYNTAX.TSK.DP");
			s = s.replaceFirst("\\*", String.valueOf(x));
			b.append(s);
			b.append(", ");
			b.append(bundle.getString("DEKOR." + System180.getProductCode(appearanceCode)));
			b.append(rStr);
			b.append(bundle.getString("SYNTAX.TSK.AB"));
			b.append(": ");
			b.append((int) endWidthA);
			b.append("/");
			b.append((int) endWidthB);
			b.append(" mm");
			b.append(rStr);
			// extra information:
			if ((layoutFlags & 0x4000) != 0) {
				b.append(bundle.getString("SYNTAX.TSK.TA"));
				b.append(rStr);
			}
			if (!(depth < 1080f)) {
				b.append(bundle.getString("SYNTAX.TSK.BV"));
				b.append(rStr);
			}
			b.append(bundle.getString("FINISH." + System180.getProductCode(metalAppearanceCode)));
			b.append(rStr);
			b.append(bundle.getString("SYNTAX.TSK.R"));
			b.append(" ");
			b.append((int) gridPitch);
			b.append(" mm");
			b.append(rStr);
			// leg type:
			b.append(bundle.getString("SYNTAX.TSK.LT"));
			b.append(" ");
			// The leg line follows TOP_OPEN, the overlap line follows LEFT_PROFILE and
			// RIGHT_PROFILE, and the last line follows FOOT_SINGLE.
			b.append((layoutFlags & TOP_OPEN) != 0 ? bundle.getString("SYNTAX.TSK.LTD")
					: bundle.getString("SYNTAX.TSK.LTV"));
			b.append(rStr);
			// panel overlaps:
			b.append(bundle.getString("SYNTAX.TSK.LP"));
			b.append(" ");
			b.append((layoutFlags & LEFT_PROFILE) != 0 ? bundle.getString("SYNTAX.TSK.LPI")
					: bundle.getString("SYNTAX.TSK.LPO"));
			b.append("/");
			b.append((layoutFlags & RIGHT_PROFILE) != 0 ? bundle.getString("SYNTAX.TSK.LPI")
					: bundle.getString("SYNTAX.TSK.LPO"));
			b.append(rStr);
			b.append((layoutFlags & FOOT_SINGLE) != 0 ? bundle.getString("SYNTAX.TSK.FL")
					: bundle.getString("SYNTAX.TSK.FC"));
		} catch (MissingResourceException e) {
			e.printStackTrace();
		}
		cachedLabel = b.toString();
		return cachedLabel;
	}

	protected HashMap getStateMap() {
		HashMap map = super.getStateMap();
		// Adds the frame fields under keys 224 to 231 to the superclass map. Autoboxing stores
		// ints as Integer and floats as Float, which the casts in restoreState rely on.
		map.put(224, layoutFlags);
		map.put(225, gridPitch);
		map.put(226, rowCount);
		map.put(227, endWidthA);
		map.put(228, endWidthB);
		map.put(229, modules);
		map.put(230, segmentLengths);
		map.put(231, sectionLengths);
		return map;
	}

	protected void restoreState(HashMap map, int count) {
		// A missing key leaves its field as it is. The frame fields are restored before the
		// superclass state, and the superclass always receives 0 as count, whatever was passed in.
		Integer i = (Integer) map.get(224);
		if (i != null) layoutFlags = i;
		Float f = (Float) map.get(225);
		if (f != null) gridPitch = f;
		i = (Integer) map.get(226);
		if (i != null) rowCount = i;
		f = (Float) map.get(227);
		if (f != null) endWidthA = f;
		f = (Float) map.get(228);
		if (f != null) endWidthB = f;
		XKT[] tArr = (XKT[]) map.get(229);
		if (tArr != null) modules = tArr;
		float[] rArr = (float[]) map.get(230);
		if (rArr != null) segmentLengths = rArr;
		float[] sArr = (float[]) map.get(231);
		if (sArr != null) sectionLengths = sArr;

		super.restoreState(map, 0);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		// Only ObjectInputStream is accepted, since the state travels as a serialized HashMap.
		if (!(input instanceof ObjectInputStream)) throw new NotSerializableException();
		ObjectInputStream in = (ObjectInputStream) input;
		HashMap map = (HashMap) in.readObject();
		restoreState(map, 0);
	}

	/**
	 * Writes the full map first and the superclass map second; readExternal reads back only the
	 * first.
	 */
	public void writeExternal(ObjectOutput output) throws IOException {
		if (!(output instanceof ObjectOutputStream)) throw new NotSerializableException();
		HashMap map = getStateMap();
		((ObjectOutputStream) output).writeObject(map);
		map = super.getStateMap();
		((ObjectOutputStream) output).writeObject(map);
	}

}
