/*
 * Models a configurable framed unit as a box-shaped Cube that faceAdd fills with many child
 * components. First, addLongSide lays rows of paired Knot2 joints along the length. Then
 * buildLayout walks the same positions left to right, adding frames, bays, end pieces and
 * connectors and hooking them into those knots by list index. The visited positions become
 * xvalues, whose differences are the segmentLengths handed with optional XKT rails to an XKP body,
 * and addDividers turns segment counts into CX parts entries. Placement follows the options
 * bitmask, pitch, bayCount, end widths, height and depth, all persisted by saveState/restoreState
 * and the Externalizable methods.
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
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.media.j3d.Appearance;
import javax.media.j3d.TransformGroup;
import javax.swing.JOptionPane;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class EK extends Cube implements Externalizable {
	private static final long serialVersionUID = 0L;
	/**
	 * Eight box corners; getSize returns it and updateShape sizes the vertex array from it.
	 */
	protected static int vertexCount=8;
	/**
	 * Bitmask of the FLAG_ constants; buildLayout, addBayFrame and addLowerBay branch on it and
	 * getLocalizedName reports several of its bits.
	 */
	int options;
	/**
	 * The values 80 and 160 are used as configCode in buildLayout and ORed into the XKB codes, not
	 * tested as single bits.
	 */
	public static final int NARROW_WIDTH=80, WIDE_WIDTH=160;
	public static final int FLAG_SINGLE_SIDE=(1 << 0);
	public static final int FLAG_DOUBLE_SIDE=(1 << 1);
	public static final int FLAG_LEFT_PANEL=(1 << 4);
	public static final int FLAG_WIDE_GAP=(1 << 5);
	public static final int FLAG_RIGHT_PANEL=(1 << 6);
	public static final int FLAG_TOP_EDGE=(1 << 7);
	public static final int FLAG_SHELF=(1 << 8);
	public static final int FLAG_LEFT_RAIL=(1 << 12);
	public static final int FLAG_RIGHT_RAIL=(1 << 13);
	public static final int FLAG_LEFT_DOOR=(1 << 14);
	public static final int FLAG_RIGHT_DOOR=(1 << 15);
	
	/**
	 * Holds the markers added by addMarker; setHighlight(false) empties it.
	 */
	TransformGroup transformGroup;
	
	/**
	 * pitch is the spacing between frame positions; innerWidth is bayCount*pitch, and middleWidth
	 * is the gap between the two rows, set in buildLayout from depth (0 below WIDTH_BREAK).
	 */
	float pitch=720, middleWidth, innerWidth;
	/**
	 * Depth from which a second row is built: addLongSide, buildLayout and addBayFrame all branch
	 * on depth<WIDTH_BREAK.
	 */
	static int WIDTH_BREAK=1080;
	int bayCount=2;
	float leftWidth=90, rightWidth=90;
	/**
	 * segmentLengths come from computeSegments and segmentBoundaries from the XKP in
	 * addSegmentGroup; addDividers, the corner-knot pass and getLocalizedName need both to be set.
	 */
	float[] segmentBoundaries, segmentLengths;
	
	/**
	 * One slot per segment, null where no rail is placed; created in buildLayout when
	 * FLAG_LEFT_DOOR is set and no array exists yet, or taken from the constructor or restored
	 * state.
	 */
	XKT[] rails;
	ArrayList items=new ArrayList();
	/**
	 * Only addRailPair appends here, two Knot2 per frame position (upper at the even index, lower
	 * at the odd one), first row then second row, so adding knots.size()/2 gives a knot's twin in
	 * the other row. Other Knot2 pieces are added as children but never put in this list, which
	 * keeps these indices fixed.
	 */
	ArrayList knots=new ArrayList();
	/**
	 * Counts addBayFrame calls; bayIndex*2 is the index of the upper knot at the next frame
	 * position, which assumes the count starts at 0 for the build.
	 */
	private int bayIndex=0;
	
	public static final int[] ALLOWED_BAY_COUNTS={2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
	public static int[] STANDARD_WIDTHS={750, 1070, 730};
	public static final int[] SPAN_VALUES={810, 900, 990, 1080, 1170, 1260, 1350, 1440, 1530, 1620};
	public static final int[] SHELF_SPANS={630, 720, 810, 900, 1080};
	public static final int[] SMALL_DEPTHS={90, 360, 810}, SMALL_HEIGHTS={90, 360, 810};
	/**
	 * Limits used by validateDimensions for the span left after removing the 270 end gaps.
	 */
	public static final int MAX_SPAN=1620, MAX_SPAN_DOUBLE=2700;
	
	public EK() {
	}
	
	/**
	 * The Cube is sized with bayCount*pitch as its width, so the end widths are not part of the
	 * box; no child parts exist until faceAdd runs.
	 */
	public EK(float pitch, int bayCount, float leftWidth, float rightWidth, float height, float depth, AxisAngle4f axis, Vector3f position, int appearanceCode, int options, XKT[] rails) {
		super(bayCount*pitch, height, depth, axis, position, appearanceCode, 0);
		this.pitch=pitch;
		this.bayCount=bayCount;
		this.leftWidth=leftWidth;
		this.rightWidth=rightWidth;
		this.innerWidth=bayCount*pitch;
		this.options=options;
		this.rails=rails;
	}

	@Override
	protected void buildGraph(int faces) {
		// The base graph is built first so outerGroup exists before the marker group is attached
		// to it.
		super.buildGraph(faces);
		
		transformGroup=new TransformGroup();
		// The capabilities are set while the group is new, because setHighlight and addMarker add
		// and remove its children later.
		transformGroup.setCapability(14);
		transformGroup.setCapability(12);
		transformGroup.setCapability(13);
		transformGroup.setCapability(17);
		transformGroup.setCapability(18);
		outerGroup.addChild(transformGroup);
	}
	
	/*
	 * Builds a new panel as one undoable edit when confirmed.
	 */
	public static void create(float pitch, int bayCount, float leftWidth, float rightWidth, float height, float depth, AxisAngle4f axis, Vector3f position, int appearanceCode, boolean confirmed, int options, XKT[] rails) {
		// Nothing happens unless confirmed. The panel is built with a null edit through
		// faceAdd(63, null) and compiled, and only its addition is recorded in the CompoundEdit,
		// which is ended and posted as a single undo step.
		if(confirmed) {
			CompoundEdit edit=new CompoundEdit();
			EK panel=new EK(pitch, bayCount, leftWidth, rightWidth, height, depth, axis, position, appearanceCode, options, rails);
			panel.faceAdd(63, null);
			panel.compile();
			panel.add(edit, true);
			edit.end();
			System180.undoSupport.postEdit(edit);
		}
	}
	
	/*
	 * Use this method to inquire if custom dimensions are acceptable for the selected options.
	 * width = bayCount x pitch + leftWidth + rightWidth
	 *  
	 */
	public static boolean validateDimensions(float leftWidth, float rightWidth, float pitch, int bayCount, float depth, int options) {
		// The checked span is bayCount*pitch less 270 for each end width other than 810. Example:
		// 3 bays of 810 with 90 ends give 2430-540=1890, above MAX_SPAN 1620, so a depth below
		// 1080 is rejected; 3 bays of 720 give exactly 1620 and pass. Besides the false result,
		// the only feedback is the message dialog.
		if(depth<1080) {
			if((bayCount*pitch)-(leftWidth==810? 0 : 270)-(rightWidth==810? 0 : 270)>MAX_SPAN) {
				JOptionPane.showMessageDialog(null, ResourceBundle.getBundle("UI8", Locale.getDefault()).getString("EK.err1.msg"), "", JOptionPane.INFORMATION_MESSAGE);
				return false;
			}
		}
		// Bit 0x02 is FLAG_DOUBLE_SIDE; with it the same span must also stay within
		// MAX_SPAN_DOUBLE 2700, whatever the depth.
		boolean extraLeg=(options&0x02)!=0;
		if(extraLeg&&(bayCount*pitch)-(leftWidth==810? 0 : 270)-(rightWidth==810? 0 : 270)>MAX_SPAN_DOUBLE) {
			JOptionPane.showMessageDialog(null, ResourceBundle.getBundle("UI8", Locale.getDefault()).getString("EK.err2.msg"), "", JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		return true;
	}

	@Override
	protected void createShape() {
		// The six line shapes trace the six faces of the box over the vertex indices filled in by
		// updateShape, where 0-3 are the bottom corners and 4-7 the top corners above them.
		shapeGroup=new SceneGroup(6);
		shapeGroup.addLineShape(new int[]{0, 3, 2, 1});
		shapeGroup.addLineShape(new int[]{4, 5, 6, 7});
		shapeGroup.addLineShape(new int[]{0, 4, 7, 3});
		shapeGroup.addLineShape(new int[]{1, 2, 6, 5});
		shapeGroup.addLineShape(new int[]{0, 1, 5, 4});
		shapeGroup.addLineShape(new int[]{2, 3, 7, 6});
		shapeGroup.applyAppearance(null, 1f);
		innerGroup.addChild(shapeGroup);
	}
	
	@Override
	protected void updateShape(boolean forceUpdate) {
		// The array is allocated once and its points replaced on each call. Depth runs along x and
		// width along z, both centred on 0, with y from 0 up to height.
		if(vertices==null) vertices=new Point3f[vertexCount];
		float deltaX=depth/2;
		float deltaZ=width/2;
		
		vertices[0]=new Point3f(-deltaX, 0, -deltaZ);
		vertices[1]=new Point3f(-deltaX, 0, deltaZ);
		vertices[2]=new Point3f(deltaX, 0, deltaZ);
		vertices[3]=new Point3f(deltaX, 0, -deltaZ);
		vertices[4]=new Point3f(-deltaX, height, -deltaZ);
		vertices[5]=new Point3f(-deltaX, height, deltaZ);
		vertices[6]=new Point3f(deltaX, height, deltaZ);
		vertices[7]=new Point3f(deltaX, height, -deltaZ);
		shapeGroup.updatePoints(vertices);
	}
	
	public int getOptions() { return options; }
	
	/**
	 * Flips the flag only when its current state differs from the wanted one, so a single-bit flag
	 * ends up set when state is true and cleared when false; for example setFlag(0b101, 0b100,
	 * false) gives 0b001.
	 */
	public static int setFlag(int options, int flag, boolean state) {
		if(((options&flag)==0&&state)
		|((options&flag)!=0&&!state)) options^=flag;
		return options;
	}
	
	/**
	 * Moves the paired flag bits 0x10/0x20 and 0x40/0x80 to their upper bit (mirror) or to their lower bit.
	 */
	public static int mirrorFlags(int options, boolean mirror) {
		// Each pair is flipped together by XOR when its tested bit is set. Example: 0x20 with
		// mirror true becomes 0x10, and 0x10 with mirror false becomes 0x20; the second pair
		// behaves the same with 0x80 and 0x40.
		if(mirror) {
			if((options&FLAG_WIDE_GAP)!=0) options=options^FLAG_LEFT_PANEL^FLAG_WIDE_GAP;
			if((options&FLAG_TOP_EDGE)!=0) options=options^FLAG_RIGHT_PANEL^FLAG_TOP_EDGE;
		} else {
			if((options&FLAG_LEFT_PANEL)!=0) options=options^FLAG_LEFT_PANEL^FLAG_WIDE_GAP;
			if((options&FLAG_RIGHT_PANEL)!=0) options=options^FLAG_RIGHT_PANEL^FLAG_TOP_EDGE;
		}
		return options;
	}
	
	/**
	 * Places rail pairs at every frame position that buildLayout later uses, so it must run first.
	 * Example with 90 ends and 3 bays of 720: fullWidth is 2340 and the positions are -1080, -810,
	 * -360, 360, 810 and 1080, twelve knots for one row.
	 */
	protected void addLongSide(int faces, CompoundEdit edit) {
		// Two bays of at most 810 with both ends under 810 skip the pair at the middle position
		// below; this must agree with hasExtension in buildLayout.
		boolean hasTransverseExtension=bayCount==2&&!(pitch>810)&&leftWidth<810&&rightWidth<810;
		
		// Half the row gap, with the same formula as middleWidth in buildLayout: 0 below 1080, 90
		// below 1260, otherwise (depth-1080)/2, so depth 1440 gives 180.
		float yOffset=((depth<WIDTH_BREAK)? 0 : ((depth<1260)? 180 : (depth-WIDTH_BREAK)))/2;
		
		float gapWidth=270;
		float fullWidth=innerWidth+leftWidth+rightWidth;
		float x=-fullWidth/2+(leftWidth<810? leftWidth : leftWidth-gapWidth);
		float firstRailSpan=leftWidth<810? pitch-gapWidth : pitch;
		
		addRailPair(yOffset, x, edit);
		addRailPair(yOffset, x+gapWidth, edit);
		x=x+(leftWidth<810? pitch : pitch+gapWidth);
		float lastRailSpan=rightWidth<810? pitch+rightWidth : pitch+rightWidth+gapWidth;
		// Interior positions step by pitch while the last bay span plus the right end still fits
		// after them.
		for(; x<fullWidth/2-lastRailSpan; x+=pitch) {
			addRailPair(yOffset, x, edit);
		}
		float railSpanInset=rightWidth<810? pitch-gapWidth : pitch;
		if(!hasTransverseExtension) addRailPair(yOffset, x, edit);
		addRailPair(yOffset, x+railSpanInset, edit);
		addRailPair(yOffset, x+railSpanInset+gapWidth, edit);
		
		// With a second row the same positions are repeated at -yOffset, appending that row's
		// knots after all of the first row's.
		if(yOffset>0) {
			x=-fullWidth/2+(leftWidth<810? leftWidth : leftWidth-gapWidth);
			firstRailSpan=leftWidth<810? pitch-gapWidth : pitch;
		
			addRailPair(-yOffset, x, edit);
			addRailPair(-yOffset, x+gapWidth, edit);
			x=x+(leftWidth<810? pitch : pitch+gapWidth);
			lastRailSpan=rightWidth<810? pitch+rightWidth : pitch+rightWidth+gapWidth;
			for(; x<fullWidth/2-lastRailSpan; x+=pitch) {
				addRailPair(-yOffset, x, edit);
			}
			railSpanInset=rightWidth<810? pitch-gapWidth : pitch;
			if(!hasTransverseExtension) addRailPair(-yOffset, x, edit);
			addRailPair(-yOffset, x+railSpanInset, edit);
			addRailPair(-yOffset, x+railSpanInset+gapWidth, edit);
		}
	}
	
	/**
	 * Appends exactly two knots per call, the upper one (height-63) first and the lower one
	 * (height-195) second, giving the even/odd index pattern that buildLayout and its helpers rely
	 * on.
	 */
	private void addRailPair(float yOffset, float z, CompoundEdit edit) {
		Component2 railPiece=new Knot2(11, 0, 70);
		railPiece.setRotationDegrees(0, 0, -90);
		railPiece.setPosition(yOffset, height-63, z);
		((Knot2)railPiece).buildChildren();
		addC(railPiece, edit);
		knots.add(railPiece);
		railPiece=new Knot2(13, 0, 70);
		railPiece.setRotationDegrees(0, 0, 90);
		railPiece.setPosition(yOffset, height-195, z);
		((Knot2)railPiece).buildChildren();
		addC(railPiece, edit);
		knots.add(railPiece);
	}
	
	/**
	 * Walks the frame positions left to right in step with addLongSide, so it needs the knots that
	 * method appended. Each position's x goes into xvalues, and bays and gaps go through
	 * addBayFrame, which advances bayIndex so bayIndex*2 names the upper knot at the current
	 * position. The ends get gap frames, drawer pairs for 810 ends and XKB pieces whose side
	 * depends on the rail flags. Segments, rails, the XKP body, corner knots and part counts
	 * follow in that order, each step reading what the one before it set.
	 */
	protected void buildLayout(int faces, CompoundEdit edit) {
		float x=0, x0=0;
		Component2 koboldItem, dividerItem;
		
		ArrayList xvalues=new ArrayList();
		
		// lod 2 marks a double-sided build; it is ORed into the XKB codes and turns off the
		// corner-knot pass.
		int lod=(options&FLAG_DOUBLE_SIDE)!=0? 2 : 1;
		int configCode=(options&FLAG_WIDE_GAP)!=0? WIDE_WIDTH : NARROW_WIDTH;
		// The narrow code is kept only for single-sided builds at most 750 high and deeper than
		// 990; anything else uses the wide code.
		if(configCode==NARROW_WIDTH&&((options&FLAG_DOUBLE_SIDE)!=0||height>750||!(depth>990))) {
			configCode=WIDE_WIDTH;
			options=setFlag(options, WIDE_WIDTH, true);
			options=setFlag(options, NARROW_WIDTH, false);
		}
		
		boolean leftRail=(options&FLAG_LEFT_RAIL)!=0, rightRail=(options&FLAG_RIGHT_RAIL)!=0;

		// When true, addLongSide left out the middle position, so the frame there is skipped below
		// and the second frame spans (pitch-270)*2.
		boolean hasExtension=bayCount==2&&!(pitch>810)&&leftWidth<810&&rightWidth<810;
		
		// Depth below 1080 gives 720, below 1260 gives 990, else depth-270 (1440 gives 1170);
		// addBayFrame repeats this formula.
		float caseDepth=depth<WIDTH_BREAK? 720 : (depth<1260)? 990 : depth-270;
		
		middleWidth=depth<WIDTH_BREAK? 0 : ((depth<1260)? 180 : (depth-WIDTH_BREAK));
		float transverseOffset=middleWidth/2;
		float gapWidth=270;
		float fullWidth=innerWidth+leftWidth+rightWidth;
		
		float x1=-fullWidth/2;
		float itemSpan;
		boolean skipFixturePlate=(options&FLAG_LEFT_DOOR)!=0;
		// Dividers across the row gap are added only with two rows and FLAG_RIGHT_DOOR.
		boolean piggyBags=transverseOffset>0&&(options&FLAG_RIGHT_DOOR)!=0;
		
		xvalues.add(new Float(x1));
		x=x1+(leftWidth<810? leftWidth : leftWidth-gapWidth);
		// keyIndex0 is the first knot of the second row, since each row holds half of the list.
		int keyIndex=0, keyIndex0=knots.size()/2;
		
		// ppfBin0 is the first knot index of the opposite side (the same side when there is no second side)
		int ppfBin=transverseOffset==0? 1 : 0, ppfBin0=transverseOffset==0? keyIndex : keyIndex+keyIndex0;
		
		// An 810 left end gets an extra box piece 270 outside the first position, and drawer pairs
		// hang from its first knot in each row.
		if(!(leftWidth<810)) {
			xvalues.add(new Float(x-gapWidth));
			koboldItem=new XKUP(caseDepth);
			koboldItem.setPosition(0, height-42, x-gapWidth);
			koboldItem.addOption(new Option("SM0000"), null);
			addC(koboldItem, edit);
			
			addDrawerPair(transverseOffset, x-270, 0, keyIndex, 3, edit);
			if(transverseOffset>0) addDrawerPair(-transverseOffset, x-270, 0, ppfBin0, 3, edit);
			
			itemSpan=540;
		}
		
		// With a left rail the XKB pair sits unrotated at x+270 and the hinges go on the lower
		// knot at x; without it the pair is turned 180 degrees at x and the hinges go on the lower
		// knot at the gap's far side. Only the second XKB, still held in koboldItem, is attached
		// to the knots.
		if(leftRail) {
			addHinge(transverseOffset, x, keyIndex+1, edit);
			if(transverseOffset>0) addHinge(-transverseOffset, x, ppfBin0+1, edit);

			koboldItem=new XKB(gapWidth, height, middleWidth, 0x100000|configCode|lod, false);
			koboldItem.setPosition(0, 0, x+gapWidth);
			addC(koboldItem, edit);
			koboldItem=new XKB(gapWidth, height, middleWidth, 0x200000|configCode|lod, false);
			koboldItem.setPosition(0, 0, x+gapWidth);
			addC(koboldItem, edit);
			// The narrow code also ties the XKB to the upper knot at the gap's far position.
			if(configCode==NARROW_WIDTH) ((Knot2)knots.get(keyIndex+2)).setChild(7, koboldItem, edit);
			((Knot2)knots.get(keyIndex+1)).setChild(11, koboldItem, edit);
			((Knot2)knots.get(keyIndex+3)).setChild(11, koboldItem, edit);
			
			if(configCode==NARROW_WIDTH) ((Knot2)knots.get(ppfBin0+2)).setChild(7-ppfBin, koboldItem, edit);
			((Knot2)knots.get(ppfBin0+1)).setChild(11+ppfBin, koboldItem, edit);
			((Knot2)knots.get(ppfBin0+3)).setChild(11+ppfBin, koboldItem, edit);
		} else {
			addHinge(transverseOffset, x+gapWidth, keyIndex+3, edit);
			if(transverseOffset>0) addHinge(-transverseOffset, x+gapWidth, ppfBin0+3, edit);

			koboldItem=new XKB(gapWidth, height, middleWidth, 0x100000|configCode|lod, false);
			koboldItem.setRotationDegrees(0, 180, 0);
			koboldItem.setPosition(0, 0, x);
			addC(koboldItem, edit);
			koboldItem=new XKB(gapWidth, height, middleWidth, 0x200000|configCode|lod, false);
			koboldItem.setRotationDegrees(0, 180, 0);
			koboldItem.setPosition(0, 0, x);
			addC(koboldItem, edit);
			if(configCode==NARROW_WIDTH) ((Knot2)knots.get(keyIndex)).setChild(7, koboldItem, edit);
			((Knot2)knots.get(keyIndex+1)).setChild(11, koboldItem, edit);
			((Knot2)knots.get(keyIndex+3)).setChild(11, koboldItem, edit);

			if(configCode==NARROW_WIDTH) ((Knot2)knots.get(ppfBin0))
			.setChild(7-ppfBin, koboldItem, edit);
			((Knot2)knots.get(ppfBin0+1)).setChild(11+ppfBin, koboldItem, edit);
			((Knot2)knots.get(ppfBin0+3)).setChild(11+ppfBin, koboldItem, edit);
		}
		// With a narrow left end the first bay is 270 shorter than pitch because the gap takes
		// that part; pitch 720 gives 450.
		itemSpan=leftWidth<810? pitch-gapWidth : pitch;
		xvalues.add(new Float(x));
		// Face codes: 2 (knobs) for wide without a left rail, 0 (neither) for narrow without it, 1
		// (handles and SM0000) otherwise; the bay frame that follows gets the opposite choice with
		// respect to the rail.
		addBayFrame(gapWidth, transverseOffset, x, bayIndex*2,
				configCode==WIDE_WIDTH&&!leftRail? 2 :
				configCode==NARROW_WIDTH&&!leftRail? 0 : 1, edit);
		if(piggyBags) {
			dividerItem=new SC(transverseOffset*2, 170);
			dividerItem.setSuffix("S", null);
			dividerItem.setRotationDegrees(0, -90, 90);
			dividerItem.setPosition(0, height-199+140/2, x);
			((SC)dividerItem).refresh((String)null);
			addC(dividerItem, edit);
		}
		if(hasExtension) itemSpan=(pitch-270)*2;
		xvalues.add(new Float(x+gapWidth));
		addBayFrame(itemSpan, transverseOffset, x+gapWidth, bayIndex*2, configCode==WIDE_WIDTH&&leftRail? 2 :
			configCode==NARROW_WIDTH&&leftRail? 0 : 1, edit);
		// x and x0 move to the position after the first bay; an 810 end also adds the gap.
		x+=leftWidth<810? pitch : pitch+gapWidth;
		x0+=leftWidth<810? pitch : pitch+gapWidth;
		// x2 first holds the last bay plus the right end, so the loop stops before the positions
		// handled separately below; with a 90 end and pitch 720 it is 810.
		float x2=rightWidth<810? pitch+rightWidth : pitch+rightWidth+gapWidth;
		while(x<fullWidth/2-x2) {
			int bayKeyIndex=bayIndex*2+keyIndex0;
			xvalues.add(new Float(x));
			addBayFrame(pitch, transverseOffset, x, bayIndex*2, 1, edit);
			x+=pitch;
			x0+=pitch;
		}
		// x2 now becomes the last bay span, shortened by the gap for a narrow right end just like
		// the first bay.
		x2=rightWidth<810? pitch-gapWidth : pitch;
		if(!hasExtension) {
			xvalues.add(new Float(x));
			addBayFrame(x2, transverseOffset, x, bayIndex*2, 1, edit);
		}
		xvalues.add(new Float(x+x2));
		addBayFrame(gapWidth, transverseOffset, x+x2, bayIndex*2, configCode==WIDE_WIDTH&&rightRail? 2 :
			configCode==NARROW_WIDTH&&rightRail? 0 : 1, edit);
		x+=x2+gapWidth;
		if(piggyBags) {
			dividerItem=new SC(transverseOffset*2, 170);
			dividerItem.setSuffix("S", null);
			dividerItem.setRotationDegrees(0, 90, 90);
			dividerItem.setPosition(0, height-199+140/2, x);
			((SC)dividerItem).refresh((String)null);
			addC(dividerItem, edit);
		}
		
		// After the frames, bayIndex*2 is the upper knot at the last position; lastIndex0 is its
		// twin in the second row, or the same knot when there is one row.
		int lastIndex=bayIndex*2, lastIndex0=transverseOffset==0? lastIndex : lastIndex+keyIndex0;
		xvalues.add(new Float(x));
		koboldItem=new XKUP(caseDepth);
		koboldItem.setPosition(0, height-42, x);
		addC(koboldItem, edit);
		int endFaces=configCode==WIDE_WIDTH&&!rightRail? 2 : configCode==NARROW_WIDTH&&!rightRail? 0 : 1;
		if((endFaces&1)!=0) {
			koboldItem.addOption(new Option("SM0000"), null);
			addHandle(transverseOffset+270, x, -90, lastIndex, 3, edit);
			// With one row both handles hang from the same knot, the far one using position key 4
			// instead of 3.
			addHandle(-(transverseOffset+270), x, 90, transverseOffset==0? lastIndex : lastIndex0, transverseOffset==0? 4 : 3, edit);
		} else if((endFaces&2)!=0) {
			addKnob(transverseOffset+270, x, -90, lastIndex, 3, edit);
			addKnob(-(transverseOffset+270), x, 90, transverseOffset==0? lastIndex : lastIndex0, transverseOffset==0? 4 : 3, edit);
		}
		koboldItem=new M_(130.2f);
		koboldItem.setRotationDegrees(0, 0, 90);
		koboldItem.setPosition(transverseOffset, height-194, x);
		addC(koboldItem, edit);
		// With two rows the end also gets a second M_ and the D_ and G_ pieces spanning the row
		// gap, tied to the last knots of both rows.
		if(transverseOffset>0) {
			koboldItem=new M_(130.2f);
			koboldItem.setRotationDegrees(0, 0, 90);
			koboldItem.setPosition(-transverseOffset, height-194, x);
			addC(koboldItem, edit);
			koboldItem=new D_(middleWidth, 140);
			koboldItem.setRotationDegrees(0, -90, 0);
			koboldItem.setPosition(transverseOffset, height-199+140, x);
			addC(koboldItem, edit);
			((Knot2)knots.get(lastIndex)).setChild(2, koboldItem, edit);
			((Knot2)knots.get(lastIndex0+1)).setChild(1, koboldItem, edit);
			koboldItem=new G_(middleWidth);
			koboldItem.setRotationDegrees(0, 90, 90);
			koboldItem.setPosition(-transverseOffset, height-213, x);
			addC(koboldItem, edit);
			((Knot2)knots.get(lastIndex+1)).setChild(9, koboldItem, edit);
			((Knot2)knots.get(lastIndex0+1)).setChild(9, koboldItem, edit);
		}
		
		// Mirror of the left end: with a right rail the XKB pair is turned at x-270 and the hinges
		// go on the last lower knot; without it the pair sits at x and the hinges go on the lower
		// knot one position back.
		if(rightRail) {
			addHinge(transverseOffset, x, lastIndex+1, edit);
			if(transverseOffset>0) addHinge(-transverseOffset, x, lastIndex0+1, edit);

			koboldItem=new XKB(gapWidth, height, middleWidth, 0x100000|configCode|lod, false);
			koboldItem.setRotationDegrees(0, 180, 0);
			koboldItem.setPosition(0, 0, x-gapWidth);
			addC(koboldItem, edit);
			koboldItem=new XKB(gapWidth, height, middleWidth, 0x200000|configCode|lod, false);
			koboldItem.setRotationDegrees(0, 180, 0);
			koboldItem.setPosition(0, 0, x-gapWidth);
			addC(koboldItem, edit);
			if(configCode==NARROW_WIDTH) ((Knot2)knots.get(lastIndex-2)).setChild(7, koboldItem, edit);
			((Knot2)knots.get(lastIndex-1)).setChild(11, koboldItem, edit);
			((Knot2)knots.get(lastIndex+1)).setChild(11, koboldItem, edit);
			
			if(configCode==NARROW_WIDTH) ((Knot2)knots.get(lastIndex0-2)).setChild(7-ppfBin, koboldItem, edit);
			((Knot2)knots.get(lastIndex0-1)).setChild(11+ppfBin, koboldItem, edit);
			((Knot2)knots.get(lastIndex0+1)).setChild(11+ppfBin, koboldItem, edit);
		} else {
			addHinge(transverseOffset, x-gapWidth, lastIndex-1, edit);
			if(transverseOffset>0) addHinge(-transverseOffset, x-gapWidth, lastIndex0-1, edit);

			koboldItem=new XKB(gapWidth, height, middleWidth, 0x100000|configCode|lod, false);
			koboldItem.setPosition(0, 0, x);
			addC(koboldItem, edit);
			koboldItem=new XKB(gapWidth, height, middleWidth, 0x200000|configCode|lod, false);
			koboldItem.setPosition(0, 0, x);
			addC(koboldItem, edit);
			if(configCode==NARROW_WIDTH) ((Knot2)knots.get(lastIndex)).setChild(7, koboldItem, edit);
			((Knot2)knots.get(lastIndex-1)).setChild(11, koboldItem, edit);
			((Knot2)knots.get(lastIndex+1)).setChild(11, koboldItem, edit);
			
			if(configCode==NARROW_WIDTH) ((Knot2)knots.get(lastIndex0)).setChild(7-ppfBin, koboldItem, edit);
			((Knot2)knots.get(lastIndex0-1)).setChild(11+ppfBin, koboldItem, edit);
			((Knot2)knots.get(lastIndex0+1)).setChild(11+ppfBin, koboldItem, edit);
		}
		
		// An 810 right end mirrors the left one: an extra piece 270 past the last position and
		// drawer pairs turned 180 degrees.
		if(!(rightWidth<810)) {
			xvalues.add(new Float(x+gapWidth));
			koboldItem=new XKUP(caseDepth);
			koboldItem.setPosition(0, height-42, x+gapWidth);
			koboldItem.addOption(new Option("SM0000"), null);
			addC(koboldItem, edit);
			
			// The drawer position key follows the parity of the frame count: 4 after an even
			// number of frames, 3 after an odd one.
			int knobIndex=bayIndex%2==0? 4 : 3;
			
			addDrawerPair(transverseOffset, x+270, 180, lastIndex, knobIndex, edit);
			if(transverseOffset>0) addDrawerPair(-transverseOffset, x+270, 180, lastIndex0, knobIndex, edit);
				
			itemSpan=540;
		}
		
		// The last value is the outer edge, so the segments span the full width. Example with 90
		// ends and 3 bays of 720: xvalues -1170, -1080, -810, -360, 360, 810, 1080, 1170 give
		// segments 90, 270, 450, 720, 450, 270, 90.
		xvalues.add(new Float(x+(rightWidth<810? rightWidth : rightWidth-gapWidth)));
		computeSegments(xvalues);
		
		float xDivider=-fullWidth/2;
		float railLength;
		// Rails are made here only when FLAG_LEFT_DOOR is set and no array exists, so passed-in or
		// restored rails are kept. xDivider tracks the left edge of each segment.
		if((options&FLAG_LEFT_DOOR)!=0&&rails==null) {
			rails=new XKT[segmentLengths.length];
			for(int railIndex=0; railIndex<rails.length; railIndex++) {
				// With FLAG_SHELF, a row gap of at least 360 and an 810 end, segment 2 (or the
				// third from the right) gets a rail of middleWidth-90, turned 90 degrees and
				// centred 135 into the segment.
				if((options&FLAG_SHELF)!=0&&!(middleWidth<360)&&leftWidth==810&&railIndex==2) {
					railLength=middleWidth-90;
					XKT railItem=new XKT(railLength, 120, appearanceCode);
					railItem.setEnabled(true, edit);
					railItem.setLayer(2);
					railItem.setRotationDegrees(0, 90, 0);
					railItem.setPosition(0, height-8, xDivider+gapWidth/2);
					rails[2]=railItem;
				} else if((options&FLAG_SHELF)!=0&&!(middleWidth<360)&&rightWidth==810&&railIndex==rails.length-3) {
					railLength=middleWidth-90;
					XKT railItem=new XKT(railLength, 120, appearanceCode);
					railItem.setEnabled(true, edit);
					railItem.setLayer(2);
					railItem.setRotationDegrees(0, 90, 0);
					railItem.setPosition(0, height-8, xDivider+gapWidth/2);
					rails[rails.length-3]=railItem;
				} else if(railIndex>0&&railIndex<rails.length-1&&!(segmentLengths[railIndex]<360)) {
					railLength=segmentLengths[railIndex]-90;
					XKT railItem=new XKT(railLength, 120, appearanceCode);
					railItem.setEnabled(true, edit);
					railItem.setLayer(2);
					railItem.setPosition(0, height-8, xDivider+segmentLengths[railIndex]/2);
					rails[railIndex]=railItem;
				}
				xDivider+=segmentLengths[railIndex];
			}
		}
		
		// Rails go into the scene only when the row gap exceeds 90; the array exists either way.
		if((options&FLAG_LEFT_DOOR)!=0&&middleWidth>90) {
			for(int i=0; i<rails.length; i++) if(rails[i]!=null) addC(rails[i], edit);
		}
		// Must follow computeSegments and the rail step, since both feed the XKP, and must precede
		// the code below, which reads the segmentBoundaries it sets.
		addSegmentGroup(edit);
		
		// Corner knots are placed only for two-row, single-sided builds whose inner segments,
		// leaving out 270 gaps, add up to more than 2700.
		if(middleWidth>0&&lod!=2) {
			float activeWidth=0;
			for(int k=1; k<segmentLengths.length-1; k++)
				if(segmentLengths[k]!=270) activeWidth+=segmentLengths[k];
			
			if(activeWidth>2700) {
				// x1 and xEnd move in from the left and right ends; xrun and xrun0 measure the
				// length since the last entry of segmentBoundaries passed on each side, and
				// ppfIndex and ppfIndex0 index those entries from each end.
				x1=((Float)xvalues.get(0)).floatValue();
				float x1run=0;
				float xrun=0;
				int x1index=0;
				float xEnd=((Float)xvalues.get(xvalues.size()-1)).floatValue();
				float x2run=0;
				float xrun0=0;
				int x2index=segmentLengths.length-1;
				int ppfIndex=0;
				int ppfIndex0=segmentBoundaries.length-1;
				
				boolean ppf=false;
				boolean ppf0=false;
				// skip the 270 mm end segments on both sides
				while(ppf==false&&ppf0==false) {
					if(x1index>0) {
						if(segmentLengths[x1index]!=270) ppf=true;
					}
					if(x2index<segmentLengths.length-1) {
						if(segmentLengths[x2index]!=270) ppf0=true;
					}
					
					// Each side advances one segment per pass; an entry of segmentBoundaries
					// counts as passed only when the running length equals it exactly.
					if(ppf==false) {
						x1+=segmentLengths[x1index];
						xrun+=segmentLengths[x1index];
						
						if(xrun==segmentBoundaries[ppfIndex]) {
							ppfIndex++;
							xrun=0;
						}
						x1index++;
					}
					
					if(ppf0==false) {
						xEnd=xEnd-segmentLengths[x2index];
						xrun0+=segmentLengths[x2index];
						
						if(xrun0==segmentBoundaries[ppfIndex0]) {
							ppfIndex0--;
							xrun0=0;
						}
						x2index--;
					}
				}
				
				// Second pass: xDivider and xDivider0 are the two fronts in coordinates centred on
				// the inner width, and x1run and x2run the length since the last corner on each
				// side. With ends under 810, xvalues[p+1] is frame position p, so x1index*2+1 is
				// the lower knot where segment x1index ends and x2index*2-1 the lower knot where
				// segment x2index starts.
				xDivider=-activeWidth/2;
				float xDivider0=-xDivider;
				
				while(activeWidth>2700&&x1index<segmentLengths.length) {
					x1run+=segmentLengths[x1index];
					x2run+=segmentLengths[x2index];
					x1=x1+segmentLengths[x1index];
					xEnd=xEnd-segmentLengths[x2index];
					xrun+=segmentLengths[x1index];
					xrun0+=segmentLengths[x2index];
					xDivider+=segmentLengths[x1index];
					xDivider0-=segmentLengths[x2index];
					// With FLAG_SHELF, corners go only on XKP boundaries, when the run plus the
					// next boundary length would exceed 2700; six bays of 630 or 720 take a corner
					// at every boundary reached.
					if((options&FLAG_SHELF)!=0) {
						if(xrun==segmentBoundaries[ppfIndex]) {
							if(x1run+segmentBoundaries[ppfIndex+1]>2700||(bayCount==6&&(pitch==630|pitch==720))) {
								activeWidth-=x1run;
								x1run=0;
								addCornerKnots(transverseOffset, x1, middleWidth, x1index*2+1, edit);
							}
							xrun=0;
							ppfIndex++;
						}
						// The fronts stop once they reach the same boundary from both sides.
						if(ppfIndex==ppfIndex0) break;
						if(xrun0==segmentBoundaries[ppfIndex0]) {
							if(x2run+segmentBoundaries[ppfIndex0-1]>2700||(bayCount==6&&(pitch==630|pitch==720))) {
								activeWidth-=x2run;
								x2run=0;
								addCornerKnots(transverseOffset, xEnd, middleWidth, x2index*2-1, edit);
							}
							xrun0=0;
							ppfIndex0--;
						}
					} else {
						// Without FLAG_SHELF the fronts meet in the middle; meeting exactly ends
						// the walk, with one corner if the two runs together exceed 2700.
						if(xDivider==xDivider0) {
							if(x1run+x2run>2700) {
								addCornerKnots(transverseOffset, x1, middleWidth, x1index*2+1, edit);
							}
							break;
						}
						// A front places a corner when its run past the centre already exceeds
						// 2700, or, before the centre, would exceed it with the next segment.
						if(xDivider>0&&x1run>2700||
							xDivider<0&&x1run+segmentLengths[x1index+1]>2700) {
							activeWidth-=x1run;
							x1run=0;
							addCornerKnots(transverseOffset, x1, middleWidth, x1index*2+1, edit);
						}
						if(xDivider0<0&&x2run>2700||
							xDivider0>0&&x2run+segmentLengths[x2index-1]>2700) {
							activeWidth-=x2run;
							x2run=0;
							addCornerKnots(transverseOffset, xEnd, middleWidth, x2index*2-1, edit);
						}
						// Once the fronts have crossed, a last corner goes on the side nearer the
						// centre, or on both when the runs are equal, if the remaining width still
						// exceeds 2700.
						if(xDivider>0&&xDivider0<0) {
							if(activeWidth>2700)
							if(x1run==x2run) {
								addCornerKnots(transverseOffset, x1, middleWidth, x1index*2+1, edit);
								addCornerKnots(transverseOffset, xEnd, middleWidth, x2index*2-1, edit);
							} else if(Math.abs(xDivider)<Math.abs(xDivider0)) {
								addCornerKnots(transverseOffset, x1, middleWidth, x1index*2+1, edit);
							} else {
								addCornerKnots(transverseOffset, xEnd, middleWidth, x2index*2-1, edit);
							}
							break;
						}
					}
					x1index++;
					x2index--;
				}
			}
		}
		
		// The lower knots (odd indices) are trimmed only after every attachment, corner knots
		// included, has been made.
		for(int i=1; i<knots.size(); i+=2) ((Knot2)knots.get(i)).trimTrailingBlocks();
		// panelSeparation is the full row gap, middleWidth, so 0 means a single row.
		addDividers(segmentLengths, segmentBoundaries, transverseOffset*2, edit);
	}
	
	/**
	 * Builds the XKP body across the inner width, placed so its top meets the unit's top, from the
	 * current segmentLengths and rails, then takes segmentBoundaries from it. handleAction calls
	 * this again after removing the old XKP.
	 */
	public void addSegmentGroup(CompoundEdit edit) {
		XKP bodyItem=new XKP(innerWidth, leftWidth, rightWidth, pitch, depth, middleWidth, appearanceCode, options);
		bodyItem.setPosition(0, height-bodyItem.height, 0);
		bodyItem.setLayer(2);
		
		bodyItem.initialize(segmentLengths, rails);
		addC(bodyItem, edit);
		segmentBoundaries=bodyItem.getValuesArray();
	}
	
	/**
	 * n partition coordinates give n-1 segment lengths, each the distance between neighbouring
	 * partitions.
	 */
	private void computeSegments(ArrayList xvalues) {  // array of vertical partition coordinates
		int count=xvalues.size();
		segmentLengths=new float[count-1];
		for(int i=1; i<count; i++) segmentLengths[i-1]=((Float)xvalues.get(i)).floatValue()-((Float)xvalues.get(i-1)).floatValue();
	}
	
	/**
	 * Returns an array of partition forward distances, including the 2 outer ends.
	 */
	public float[] getSegmentLengths() { return segmentLengths; }
	public float[] getSegmentBoundaries() { return segmentBoundaries; }
	public XKT[] getRails() { return rails; }
	
	// Adds the counted small parts of the layout as CX items.
	private void addDividers(float[] segmentLengths, float[] segmentBoundaries, float panelSeparation, CompoundEdit edit) {
		// Counts each CX part from fixed amounts per bay and per end plus amounts per segment,
		// then adds one CX per non-zero count. segmentCount is the number of XKP boundaries less
		// one. Example: 3 bays with 90 ends and segmentCount 2 start railTotal at 12+2+2+32=48
		// before the loop.
		int railTotal=0, ppf0Total=0, ppfAccumulatedTotal=0, ppfTotal=0;
		int ppfAssemblyTotal=0;
		int yryTotal=4, riemenAssemblyTotal=0; int bkt31bout20Total=0, bkt31bin20Total=0, supportTotal=0;
		int segmentBoundaryIndex=0;
		float segmentBoundary=segmentBoundaries[segmentBoundaryIndex];
		int segmentCount=segmentBoundaries.length-1;

		// An end of 90 counts 2, of 360 counts 6, and any other width 3.
		railTotal+=bayCount*4+(leftWidth==90?
			2 : leftWidth==360? 6 : 3)+
			(rightWidth==90? 2 :
			rightWidth==360? 6 : 3)+segmentCount*16;
		ppfAssemblyTotal+=bayCount*4+(leftWidth==90? 2 :
			leftWidth==360? 6 : 3)+
			(rightWidth==90? 2 :
			rightWidth==360? 6 : 3)+segmentCount*12;
		bkt31bout20Total+=panelSeparation>0? segmentCount*4 : segmentCount*2;

		supportTotal+=segmentCount*4;
		
		// An 810 end takes 4 (two rows) or 2 off the starting yryTotal of 4 and adds two inner
		// brackets, removing two outer ones when the gap is 450 or more.
		if(leftWidth==810) {
			yryTotal-=panelSeparation>0? 4 : 2;
			bkt31bin20Total+=2;
			bkt31bout20Total-=panelSeparation<450? 0 : 2;
		}
		if(rightWidth==810) {
			yryTotal-=panelSeparation>0? 4 : 2;
			bkt31bin20Total+=2;
			bkt31bout20Total-=panelSeparation<450? 0 : 2;
		}
		// Above 1440 depth each 360 end needs one more support.
		if(depth>1440) {
			if(leftWidth==360) supportTotal++;
			if(rightWidth==360) supportTotal++;
		}
	
		// Every segment except the last is counted. The running total, truncated to int at each
		// step, is matched against the running sum of boundaries: an exact hit counts into
		// ppfTotal, anything else into riemenAssemblyTotal. With a first boundary of 810, segments
		// 90, 270 and 450 reach it on the third.
		for(int segmentIndex=0; segmentIndex<segmentLengths.length-1; segmentIndex++) {
			boolean left=false;
			ppfAccumulatedTotal+=segmentLengths[segmentIndex];
			if(ppfAccumulatedTotal==segmentBoundary) {
				left=true;
				segmentBoundaryIndex++;
				segmentBoundary+=segmentBoundaries[segmentBoundaryIndex];
			} else if(ppfAccumulatedTotal>segmentBoundary) {
				segmentBoundaryIndex++;
				segmentBoundary+=segmentBoundaries[segmentBoundaryIndex];
			}
	
			// Gaps of 450 or more take 6 instead of 4 per segment.
			railTotal+=panelSeparation<450? 4 : 6;
			ppf0Total+=2;
			
	
			yryTotal+=panelSeparation>0? 4 : 2;
			if(left) {
				ppfTotal+=panelSeparation<450? 4 : 6;
				bkt31bout20Total+=panelSeparation<450? 0 : 2;
			} else {
				riemenAssemblyTotal+=panelSeparation<450? 4 : 6;
				bkt31bout20Total+=panelSeparation<450? 0 : 1;
			}
		}
		
		if(railTotal>0) addC(new CX("IRM_M612.2__10VZ", railTotal), edit);
		if(ppfAssemblyTotal>0) addC(new CX("IFK_M6__25____VZS", ppfAssemblyTotal), edit);
		if(riemenAssemblyTotal>0) addC(new CX("IFK_M6__40____VN", riemenAssemblyTotal), edit);
		if(ppfTotal>0) addC(new CX("IFK_M6__25____VN", ppfTotal), edit);
		if(ppf0Total>0) addC(new CX("IST___________KS", ppf0Total), edit);
		if(supportTotal>0) addC(new CX("IDV___________VZKS", supportTotal), edit);
		// The final yryTotal is tripled before its CX is added.
		int yryTotal0=yryTotal*3;
		if(yryTotal0>0) addC(new CX("Y_______________", yryTotal0), edit);
		if(bkt31bin20Total>0) addC(new CX("IM__M8_____934VA", bkt31bin20Total), edit);
		if(bkt31bout20Total>0) addC(new CX("IHD______6__30BU", bkt31bout20Total), edit);
	}
	
	/**
	 * Adds the pieces for one frame position at x spanning itemSpan: the box piece, the lower bay
	 * for each row, the gap pieces and BV between rows, and handles (faces bit 1, with SM0000) or
	 * knobs (bit 2). It uses knots keyIndex to keyIndex+3, this position and the next, and
	 * increments bayIndex so the caller's next bayIndex*2 points at the following position.
	 */
	private void addBayFrame(float itemSpan, float transverseOffset, float x, int keyIndex, int faces, CompoundEdit edit) {
		Component2 koboldItem;
		boolean shelfAtTop=(options&FLAG_LEFT_DOOR)!=0;
		
		float caseDepth=depth<WIDTH_BREAK? 720 : (depth<1260)? 990 : depth-270;
		koboldItem=new XKUP(caseDepth);
		koboldItem.setPosition(0, height-42, x);
		if((faces&1)!=0) koboldItem.addOption(new Option("SM0000"), null);
		addC(koboldItem, edit);
		
		// Bit 4 is added when the bay ends at or left of centre, which flips the D_ in
		// addLowerBay; the second row tests the bay's midpoint instead. A 720 bay at -360 ends at
		// 360 (no flip) but its midpoint is 0 (flip).
		addLowerBay(itemSpan, transverseOffset, x, keyIndex, x+itemSpan<=0? faces|4 : faces, edit);
		float ppfWidth=transverseOffset*2;
		
		// Twin of keyIndex in the second row, used only when there is a row gap.
		int keyIndex0=keyIndex+knots.size()/2;
		if(ppfWidth>0) {
			addLowerBay(itemSpan, -transverseOffset, x, keyIndex0, x+itemSpan<=itemSpan/2? faces|4 : faces, edit);
			Component2 pfPiece=new D_(ppfWidth, 140);
			pfPiece.setRotationDegrees(0, -90, 0);
			pfPiece.setPosition(transverseOffset, height-199+140, x);
			addC(pfPiece, edit);
			((Knot2)knots.get(keyIndex)).setChild(2, pfPiece, edit);
			((Knot2)knots.get(keyIndex0+1)).setChild(1, pfPiece, edit);
			
			pfPiece=new G_(ppfWidth);
			pfPiece.setRotationDegrees(0, 90, 90);
			pfPiece.setPosition(-transverseOffset, height-213, x);
			addC(pfPiece, edit);
			((Knot2)knots.get(keyIndex+1)).setChild(9, pfPiece, edit);
			((Knot2)knots.get(keyIndex0+1)).setChild(9, pfPiece, edit);
			
			// Appearance codes with bit 8 set use code 514 for the BV.
			int shapeCode=(appearanceCode&8)!=0? 514 : appearanceCode;
			koboldItem=new BV(itemSpan, ppfWidth, shapeCode);
			koboldItem.setPosition(-transverseOffset+ppfWidth/2, height-212+koboldItem.height/2, x+itemSpan/2);
			koboldItem.setLayer(2);
			// A 270 gap with both door flags gets the KD0002 option, turned round when it lies
			// left of centre.
			if(itemSpan==270&&(options&FLAG_LEFT_DOOR)!=0&&(options&FLAG_RIGHT_DOOR)!=0) {
				if(x<0) {
					koboldItem.setRotationDegrees(0, 180, 0);
				}
				((BV)koboldItem).addOption(new OptionKD("KD0002"), null);
			}
			((BV)koboldItem).rebuild((String)null);
			addC(koboldItem, edit);
		}
		if((faces&1)!=0) {
			// The near handle hangs from this row's lower knot; the far one from the twin row, or
			// from the same knot with position key 4 when there is one row.
			addHandle(transverseOffset+270, x, 270, keyIndex, 3, edit);
			addHandle(-(transverseOffset+270), x, 90, transverseOffset!=0? keyIndex0 : keyIndex, transverseOffset!=0? 3 : 4, edit);
		} else if((faces&2)==2) {
			addKnob(transverseOffset+270, x, 270, keyIndex, 3, edit);
			addKnob(-(transverseOffset+270), x, 90, transverseOffset!=0? keyIndex0 : keyIndex, transverseOffset!=0? 3 : 4, edit);
		}
		keyIndex+=2;
		bayIndex++;
	}
	
	/**
	 * Adds one row's members for a bay: a top and a bottom G_ between this position's knots and
	 * the next one's (keyIndex to keyIndex+3), an M_, a D_ and, with two rows and FLAG_RIGHT_DOOR,
	 * an SC.
	 */
	private void addLowerBay(float itemSpan, float transverseOffset, float x, int keyIndex, int faces, CompoundEdit edit) {
		boolean extraLeg=transverseOffset!=0&&(options&FLAG_RIGHT_DOOR)!=0;
		
		// Alternate bays shift the G_ pieces by 2 and by one slot: an even bayIndex puts the top
		// one at height-47 in slot 8, an odd one at height-45 in slot 9.
		int ppfBin=bayIndex%2==0? 0 : 1;
		
		Component2 pfPiece=new G_(itemSpan);
		pfPiece.setRotationDegrees(0, 0, -90);
		pfPiece.setPosition(transverseOffset, height-(47-2*ppfBin), x);
		addC(pfPiece, edit);
		
		((Knot2)knots.get(keyIndex)).setChild(8+ppfBin, pfPiece, edit);
		((Knot2)knots.get(keyIndex+2)).setChild(8+ppfBin, pfPiece, edit);
	
		pfPiece=new M_(130.2f);
		pfPiece.setRotationDegrees(0, 0, 90);
		pfPiece.setPosition(transverseOffset, height-194, x);
		addC(pfPiece, edit);
		
		pfPiece=new D_(itemSpan, 140-4);
		// With bit 4 the D_ starts at x and ties the next lower knot to this upper knot; otherwise
		// it is turned 180 degrees, starts at x+itemSpan and ties this lower knot to the next
		// upper knot.
		if((faces&4)!=0) {
			pfPiece.setPosition(transverseOffset, height-197+136, x);
			((Knot2)knots.get(keyIndex+3)).setChild(0, pfPiece, edit);
			((Knot2)knots.get(keyIndex)).setChild(1, pfPiece, edit);
		} else {
			pfPiece.setRotationDegrees(0, 180, 0);
			pfPiece.setPosition(transverseOffset, height-197+136, x+itemSpan);
			((Knot2)knots.get(keyIndex+1)).setChild(0, pfPiece, edit);
			((Knot2)knots.get(keyIndex+2)).setChild(1, pfPiece, edit);
		}
		addC(pfPiece, edit);
		
		pfPiece=new G_(itemSpan);
		pfPiece.setRotationDegrees(0, 0, 90);
		pfPiece.setPosition(transverseOffset, height-(209+2*ppfBin), x);
		addC(pfPiece, edit);
		
		((Knot2)knots.get(keyIndex+1)).setChild(7+ppfBin, pfPiece, edit);
		((Knot2)knots.get(keyIndex+3)).setChild(7+ppfBin, pfPiece, edit);
		
		// The SC is turned -90 or 90 degrees depending on which row it stands on.
		if(extraLeg) {
			float pfdHeight=136;
			pfPiece=new SC(itemSpan, 164);
			pfPiece.setRotationDegrees(0, 0, transverseOffset>0? -90 : 90);
			pfPiece.setPosition(transverseOffset, height-197+pfdHeight/2, x+itemSpan/2);
			((SC)pfPiece).refresh((String)null);
			addC(pfPiece, edit);
		}
	}
	
	/**
	 * Adds a new Knot2 at height-43, not stored in knots, and a GU arc hung at height minus
	 * 39+2*positionKey, 45 below the top for key 3 and 47 for key 4. The arc goes into slot
	 * positionKey of the existing lower knot keyIndex+1 and slot positionKey-2 of the new knot.
	 */
	protected void addHandle(float transverseOffset, float x, int angle, int keyIndex, int positionKey, CompoundEdit edit) {
		Knot2 pfPiece=new Knot2(positionKey, 0, 16);
		pfPiece.setRotationDegrees(0, 0, 90);
		pfPiece.setPosition(transverseOffset, height-43, x);
		pfPiece.buildChildren();
		addC(pfPiece, edit);
		
		int handleHeight=39+2*positionKey;
		Component2 arcPiece=new GU(270, 160-2);
		arcPiece.setRotationDegrees(0, angle, 0);
		arcPiece.setPosition(transverseOffset, height-handleHeight, x);
		addC(arcPiece, edit);
		
		((Knot2)knots.get(keyIndex+1)).setChild(positionKey, arcPiece, edit);
		pfPiece.setChild(positionKey-2, arcPiece, edit);
	}
	
	/**
	 * Like addHandle, but the new knot sits at height-47 with its first three children turned 180
	 * degrees, and the arc goes into its slot 4-positionKey, slot 1 for key 3.
	 */
	protected void addKnob(float transverseOffset, float x, int angle, int keyIndex, int positionKey, CompoundEdit edit) {
		Knot2 pfPiece=new Knot2(3, 0, 50);
		pfPiece.setRotationDegrees(0, 0, -90);
		pfPiece.setPosition(transverseOffset, height-47, x);
		pfPiece.buildChildren();
		addC(pfPiece, edit);
		
		for(int i=0; i<3; i++) {
			Component2 item0=pfPiece.getChild(i);
			if(item0!=null) item0.setRotationDegrees(0, 0, 180);
		}
		
		int handleHeight=39+2*positionKey;
		Component2 arcPiece=new GU(270, 160-2);
		arcPiece.setRotationDegrees(0, angle, 0);
		arcPiece.setPosition(transverseOffset, height-handleHeight, x);
		addC(arcPiece, edit);
		
		((Knot2)knots.get(keyIndex+1)).setChild(positionKey, arcPiece, edit);
		pfPiece.setChild(4-positionKey, arcPiece, edit);
	}
	
	/**
	 * Adds two knots at height-67 and a 270-wide D_ and G_. The D_ joins slot 2 of lower knot
	 * keyIndex+1 with the second new knot; the G_ hangs at height minus 39+2*positionKey and joins
	 * upper knot keyIndex (slot 12-positionKey) with that knot (slot 14-positionKey). With angle
	 * 180 the G_ is moved back 270, so at either end it lies between the frame position and the
	 * extra end piece.
	 */
	protected void addDrawerPair(float transverseOffset, float x, int angle, int keyIndex, int positionKey, CompoundEdit edit) {
		int faces=2561;
		
		Knot2 pfPiece=new Knot2(0, 0, 30);
		pfPiece.setRotationDegrees(0, 0, 90);
		pfPiece.setPosition(transverseOffset, height-67, x);
		pfPiece.buildChildren();
		addC(pfPiece, edit);
		
		Knot2 pfPiece0=new Knot2(13, 0, 0);
		pfPiece0.setRotationDegrees(0, 0, -90);
		pfPiece0.setPosition(transverseOffset, height-67, x);
		pfPiece0.buildChildren();
		addC(pfPiece0, edit);
		
		int handleHeight=39+2*positionKey;
		Component2 part=new D_(270, 136);
		part.setRotationDegrees(0, angle, 0);
		part.setPosition(transverseOffset, height-201+136, x);
		addC(part, edit);
		
		((Knot2)knots.get(keyIndex+1)).setChild(2, part, edit);
		pfPiece0.setChild(1, part, edit);
		
		part=new G_(270);
		part.setRotationDegrees(0, 0, -90);
		part.setPosition(transverseOffset, height-handleHeight, angle==180? x-270 : x);
		addC(part, edit);
		
		((Knot2)knots.get(keyIndex)).setChild(12-positionKey, part, edit);
		pfPiece0.setChild(14-positionKey, part, edit);
	}
	
	/**
	 * Adds a floor-level frame below lower knot keyIndex across the row gap: two knots at height
	 * 57, two N3 on the existing knot, a D_ itemSpan wide and height-274 tall, two uprights, a G_
	 * between the new knots and an XKF in each row. The existing knot and its twin in the other
	 * row get a tail count of 0.
	 */
	protected void addCornerKnots(float transverseOffset, float x, float itemSpan, int keyIndex, CompoundEdit edit) {
		int faces=2561;
		float handleHeight=height-274;
		float baseY=height-215;

		Knot2 pfPiece=new Knot2(5, 0, 0);
		pfPiece.setRotationDegrees(0, 0, 90);
		pfPiece.setPosition(transverseOffset, 57, x);
		pfPiece.buildChildren();
		addC(pfPiece, edit);
		Knot2 pfPiece0=new Knot2(5, 0, 0);
		pfPiece0.setRotationDegrees(0, 0, 90);
		pfPiece0.setPosition(-transverseOffset, 57, x);
		pfPiece0.buildChildren();
		addC(pfPiece0, edit);
		Knot2 pfPiece1=((Knot2)knots.get(keyIndex));
		pfPiece1.setTailCount(0, edit);
		Component2 part=new N3(0, faces);
		part.setRotationDegrees(0, 0, 90);
		part.setPosition(transverseOffset, baseY, x);
		addC(part, edit);
		pfPiece1.setChild(10, part, edit);
		part=new N3(0, faces);
		part.setRotationDegrees(0, 0, 90);
		part.setPosition(transverseOffset, baseY-2, x);
		addC(part, edit);
		pfPiece1.setChild(11, part, edit);
		part=new D_(itemSpan, handleHeight);
		part.setRotationDegrees(0, 270, 0);
		part.setPosition(transverseOffset, baseY-4, x);
		addC(part, edit);
		pfPiece1.setChild(12, part, edit);
		pfPiece0.setChild(0, part, edit);
		pfPiece1=((Knot2)knots.get(keyIndex+knots.size()/2));
		pfPiece1.setTailCount(0, edit);
		
		// This works out to 58 for any height: (height-215)-(height-273).
		baseY=baseY-(5+(handleHeight-4));
		part=new M_(handleHeight-4);
		part.setRotationDegrees(0, 0, 90);
		part.setPosition(transverseOffset, baseY, x);
		addC(part, edit);
		part=new M_(handleHeight-4);
		part.setRotationDegrees(0, 0, 90);
		part.setPosition(-transverseOffset, baseY, x);
		addC(part, edit);
		
		baseY=57;
		part=new G_(itemSpan);
		part.setRotationDegrees(0, 90, 90);
		part.setPosition(-transverseOffset, baseY-6, x);
		addC(part, edit);
		pfPiece.setChild(3, part, edit);
		pfPiece0.setChild(3, part, edit);
		
		part=new XKF(160);
		part.setPosition(transverseOffset, 0, x);
		addC(part, edit);
		part.onUpdate(0f, 1);
		part=new XKF(160);
		part.setPosition(-transverseOffset, 0, x);
		addC(part, edit);
		part.onUpdate(0f, 1);
	}
	
	/**
	 * Adds an N3 at height-215 in slot 10 and an N2 turned 45 degrees at height-219 in slot 12 of
	 * knot keyIndex; every caller passes an odd, lower knot.
	 */
	protected void addHinge(float transverseOffset, float x, int keyIndex, CompoundEdit edit) {
		int faces=2561;
		Component2 pfPiece=new N3(0, faces);
		pfPiece.setRotationDegrees(0, 0, 90);
		pfPiece.setPosition(transverseOffset, height-215, x);
		addC(pfPiece, edit);
		
		((Knot2)knots.get(keyIndex)).setChild(10, pfPiece, edit);
		
		pfPiece=new N2(0, faces);
		pfPiece.setRotationDegrees(0, 45, 90);
		pfPiece.setPosition(transverseOffset, height-219, x);
		addC(pfPiece, edit);
		
		((Knot2)knots.get(keyIndex)).setChild(12, pfPiece, edit);
	}
	
	/**
	 * An appearance of 0 restores the own appearance of each matching component.
	 */
	@Override
	public void setFaceAppearance(int faces, int appearance, int filter, CompoundEdit edit) {
		// Only a call with filter bit 1 and all faces (65535) changes the stored appearanceCode,
		// returning early when it is unchanged. Each child whose layer meets faces is then
		// recoloured; for BV children, codes with bit 8 are mapped: 264 to 1282, 520 to 1026, any
		// other to 514.
		if((filter&1)==1&&faces==65535) {
			if(appearanceCode==appearance) return;
			appearanceCode=appearance;
		}
		Enumeration e0=getComponents();
		
		while(e0.hasMoreElements()) {
			Component2 item=(Component2)e0.nextElement();
			if((item.layer&faces)!=0) {
				if(appearance==0) {
					item.refreshAppearance();
				} else {
					if((appearance&8)!=0&&item instanceof BV) {
						item.setAppearance(appearance==264? 1282 :
							appearance==520? 1026 :
							514, filter, edit);
					} else {
						item.setAppearance(appearance, filter, edit);
					}
				}
			}
		}
	}
	
	/**
	 * Returns false for every child.
	 */
	@Override
	protected boolean canDelete(Component2 item) { return false; }
	
	/**
	 * Returns space-separated groups of colon-separated codes. For K1 and K3, a non-null value0
	 * replaces some codes with __; an unknown option or value gives an empty string.
	 */
	public static String buildOptionString(String option, String value, String value0) {
		StringBuffer sb=new StringBuffer();
		if(option.equals("OPTION")) {
			sb.append("XTSB00 ");
			sb.append("KL0000*KL1000:");
			sb.append("KR0000*KR2000:");
			sb.append("__:");
			sb.append("KX0050:KX00A0 ");
			sb.append("KF0001:KF0002 ");
		} else if(option.equals("OPTION_D")) {
			if(value.equals("K1")) {
				if(value0==null) {
					sb.append("KCD0810:KCD0900:KCD0990:KCD1080:KCD1170:KCD1260 ");
					sb.append("KC_00111:KC_10111:KC_20111:KC_00211:KC_10211:KC_20211:KC_00311:KC_10311:KC_20311");
				} else {
					sb.append("KCD0810:KCD0900:KCD0990:KCD1080:KCD1170:KCD1260 ");
					sb.append("KC_00111:KC_10111:__:KC_00211:__:__:KC_00311:__:__");
				}
			} else if(value.equals("K2")) {
				sb.append("KWD1260:KWD1440:KWD1620 ");
				sb.append("KWR0720:KWR0810:KWR0900 ");
				sb.append("KW_0000:KW_0002:KW_0022:KW_2000:KW_2002:KW_2022:KW_4000:KW_4002:KW_4022");
			} else if(value.equals("K3")) {
				if(value0==null) {
					sb.append("KHD0810:KHD0900:KHD0990:KHD1080:KHD1170:KHD1260:KHD1350:KHD1440 ");
					sb.append("KH_01111:KH_11111:KH_21111:KH_01211:KH_11211:KH_21211:KH_01311:KH_11311");
				} else {
					sb.append("KHD0810:KHD0900:KHD0990:KHD1080:KHD1170:KHD1260:KHD1350:KHD1440 ");
					sb.append("KH_01111:KH_11111:__:KH_01211:__:__:KH_01311");
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Same groups as the OPTION case of buildOptionString, but for a set rail flag the two codes
	 * around the * swap places; any other option gives an empty string.
	 */
	public static String buildOptionStringFromFlags(String option, int flags) {
		StringBuffer sb=new StringBuffer();
		if(option.equals("OPTION")) {
			sb.append("XTSB00 ");
			sb.append((flags&FLAG_LEFT_RAIL)!=0? "KL1000*KL0000:" : "KL0000*KL1000:");
			sb.append((flags&FLAG_RIGHT_RAIL)!=0? "KR2000*KR0000:" : "KR0000*KR2000:");
			sb.append("__:");
			sb.append("KX0050:KX00A0 ");
			sb.append("KF0001:KF0002 ");
		}
		return sb.toString();
	}
	
	/**
	 * The option goes to every child whatever faces holds; Knot2 and N2 children, but not N3, get
	 * Appearances.knotOption instead. The codes PB0301 and KTL001 also set optionState, which
	 * getLocalizedName reads.
	 */
	@Override
	public void addOptionToFaces(int faces, Option option, CompoundEdit edit) {
		String code=option.getCode();
		if(code.equals("PB0301")|code.equals("KTL001")) {
			optionState=0x0A11;
		}
		Enumeration e0=getComponents();
		while(e0.hasMoreElements()) {
			Component2 item=(Component2)e0.nextElement();
			if(item instanceof Knot2) {
				item.addOption(Appearances.knotOption, edit);
			} else if(item instanceof N2&&!(item instanceof N3)) {
				item.addOption(Appearances.knotOption, edit);
			} else {
				item.addOption(option, edit);
			}
		}
	}
	
	/**
	* Reverse addOptionToFaces.
	*/
	@Override
	public void removeOptionFromFaces(int faces, Option option, CompoundEdit edit) {
		// For PB0301 and KTL001 optionState becomes 0x0A01 instead of 0x0A11; the choice per child
		// matches adding.
		String code=option.getCode();
		if(code.equals("PB0301")|code.equals("KTL001")) {
			optionState=0x0A01;
		}
		Enumeration e0=getComponents();
		while(e0.hasMoreElements()) {
			Component2 item=(Component2)e0.nextElement();
			if(item instanceof Knot2) {
				item.removeOption(Appearances.knotOption, edit);
			} else if(item instanceof N2&&!(item instanceof N3)) {
				item.removeOption(Appearances.knotOption, edit);
			} else {
				item.removeOption(option, edit);
			}
		}
	}
	
	/**
	 * No per-face geometry: applying a face does nothing and no face is reported present.
	 */
	@Override
	protected void applyFace(int faceLayer) {}
	@Override
	protected boolean hasFace(int i) { return false; }
	
	/**
	 * In mode FI the child is only refreshed. Otherwise a click on a rail disables it, and the old
	 * XKP body is removed and rebuilt from the current rails, all in one edit posted for undo;
	 * other children change nothing. The result is true in every case.
	 */
	@Override
	public boolean handleAction(Component2 item) {
		if(Appearances.getMode().equals("FI")) {
			refreshChild(item);
		} else {
			if(item instanceof XKT) {
				CompoundEdit edit=new CompoundEdit();
				for(int i=0; i<rails.length; i++) {
					if(rails[i]==item) {
						rails[i].refreshAppearance();
						rails[i].setEnabled(false, edit);
					}
				}
				Enumeration e0=childGroup.getAllChildren();
				while(e0.hasMoreElements()) {
					Component2 item0=(Component2)e0.nextElement();
					if(item0 instanceof XKP) removeC(item0, edit);
				}
				addSegmentGroup(edit);
				edit.end();
				System180.undoSupport.postEdit(edit);
				Appearances.update(false);
			}
		}
		return true;
	}
	
	@Override
	public void onChildSelected(Component2 item) {
		// Selecting an XKTA highlights it; any other child runs applyAppearance over layer 2 with
		// a null appearance.
		if(item instanceof XKTA) {
			item.applyAppearance(Appearances.highlightAppearance, 0);
		} else {
			applyAppearance(2, 0, (Appearance)null);
		}
	}
	
	/**
	 * Only XKT children are touched: those whose layer meets enablingFaces and none of
	 * forbiddenFaces get the given appearance.
	 */
	@Override
	public void applyAppearance(int enablingFaces, int forbiddenFaces, Appearance a) {
		Enumeration e1=getComponents();
		while(e1.hasMoreElements()) {
			Component2 item=(Component2)e1.nextElement();
			if((item.layer&enablingFaces)!=0&&(item.layer&forbiddenFaces)==0) {
				if(item instanceof XKT) {
					item.applyAppearance(a, 0);
				}
			}
		}
	}
	
	@Override
	public int getSize() { return vertexCount; }
	/**
	 * addLongSide must precede buildLayout, which indexes the knots it appends. The finish option
	 * is applied without an edit when locked2 is false and the finish is 2577.
	 */
	@Override
	public void faceAdd(int faces, CompoundEdit edit) {
		faceXOr(faces, edit);
		addLongSide(faces, edit);
		buildLayout(faces, edit);
		if(!locked2&&Appearances.getFinish()==2577) addOptionToFaces(faces, Appearances.finishOption, null);
	}

	private int mapCode(int r0, String s, boolean animating) {
		if(s.equals("AC")) return 0x330;
		return r0;
	}

	@Override
	protected Component2 createChild(int faceLayer, String s, CompoundEdit edit) { return null; }
	@Override
	public boolean isFaceEnabled(int faceLayer) { return true; }
	@Override
	protected void removeByPrefix(String s, CompoundEdit edit) { }

	/**
	 * Adds a marker at each inner boundary of the fixed 810-1440-810 split, measured from the left
	 * edge of the full width. With a full width of 3060 it starts at -1530 and places markers at
	 * -720 and 720, while the final sum 1530 gets none. Passing false clears every marker.
	 */
	@Override
	public void setHighlight(boolean b) {
		if(b==true) {
			String segmentLengthSpecifier="810-1440-810";
			StringTokenizer st=new StringTokenizer(segmentLengthSpecifier, "-");
			int tokenTotal=st.countTokens();
			int t=0;
			if(tokenTotal>1) {
				float xQ=-(innerWidth+leftWidth+rightWidth)/2;
				while(st.hasMoreTokens()) {
					xQ+=Float.parseFloat(st.nextToken());
					t++;
					if(t<tokenTotal) addMarker((int)xQ);
				}
			}
		} else {
			transformGroup.removeAllChildren();
		}
	}
	
	/**
	 * The marker is depth+360 long, turned 90 degrees and placed 12 above the top at x.
	 */
	private void addMarker(float x) {
		Component2 item=new XKL(depth+360, 300, 2, 0xA210);
		item.setRotationDegrees(0, 90, 0);
		item.setPosition(0, height+12, x);
		transformGroup.addChild(item);
	}
	
	@Override
	public void updateAnchor(ArrayList updatedItems) {
	}
	
	/**
	 * Reads /models/EK.txt from the class path; each non-empty line is
	 * className,width,height,depth. The class is looked up in this package and built through its
	 * (float, float, float, AxisAngle4f, Vector3f) constructor with null axis and position,
	 * reflection unboxing the Float values. A failure while building one line's part is printed
	 * and reading goes on with the next line.
	 */
	protected void loadModelsFromFile(CompoundEdit edit) {
		String item="EK.txt";
		BufferedReader in=null;
		try {
			URL url=getClass().getResource("/models/"+item);
			in=new BufferedReader(new InputStreamReader(url.openStream()));
			String nextLine;
			while((nextLine=in.readLine())!=null) {
				StringTokenizer st=new StringTokenizer(nextLine, ",");
				if(st.hasMoreTokens()) {
					String className=st.nextToken();
					Float pWidth=Float.parseFloat(st.nextToken());
					Float height=Float.parseFloat(st.nextToken());
					Float depth=Float.parseFloat(st.nextToken());
					try {
						Class objectClass=Class.forName("net.raltaren.system."+className);
						Class paramTypes[]={float.class, float.class, float.class, AxisAngle4f.class, Vector3f.class};
						Object params[]={pWidth, height, depth, null, null};
						Constructor ct=objectClass.getConstructor(paramTypes);
						Component2 part=(Component2)ct.newInstance(params);
						addC(part, edit);
					} catch (ClassNotFoundException cnfe) {
						cnfe.printStackTrace();
					} catch (ClassCastException cce) {
						cce.printStackTrace();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			in.close();
		} catch (IOException e) {
			e.getMessage();
		}
	}
	
	@Override
	public String getTypeName() { return null; }

	/**
	 * After the base removal, removing a B_ with a non-null edit resets the face suffix on its
	 * layer.
	 */
	@Override
	public void removeC(Component2 item, CompoundEdit edit) {
		super.removeC(item, edit);
		if(edit!=null&&item instanceof B_) setFaceSuffix(item.layer, 0, edit);
	}
  
	@Override
	public void resize(float newWidth, float newHeight, float newDepth, CompoundEdit edit) { }
	
	@Override
	public boolean canAccept(float w, int faceLayer) { return isValidSpan(w, faceLayer); }
	
	/**
	 * Only the first matching layer bit is tested, in the order 0x10, 0x100, 0x1000. 0x10 accepts
	 * exactly 600, 690, 780 or 870; 0x100 any span from 600 to 870; 0x1000 from 600 to 1800,
	 * bounds included. A span of 700 with layer 0x110 is rejected because only the 0x10 list
	 * applies.
	 */
	public static boolean isValidSpan(float w, int faceLayer) {
		if((faceLayer&0x10)!=0) {
			if(w==600|w==690|w==780|w==870) return true;
		} else if((faceLayer&0x100)!=0) {
			if(!(w<600)&&!(w>870)) return true;
		} else if((faceLayer&0x1000)!=0) {
			if(!(w<600)&&!(w>1800)) return true;
		}
		return false;
	}

	/**
	 * Accepts only 720.
	 */
	@Override
	public boolean canAttach(float w, int faceLayer) {
		if(w==720) return true;
		return false;
	}

	/**
	 * True only for 409.
	 */
	@Override
	public boolean isInside(float w, int faceLayer) {
		if(w==409) return true;
		return false;
	}

	/**
	 * Builds a multi-line label from the resource bundle AT, caches it in cachedLabel and returns
	 * it. A missing key stops the text at that point, and whatever was appended so far is still
	 * cached and returned.
	 */
	@Override
	public String getLocalizedName(Locale locale) {
		ResourceBundle rb=ResourceBundle.getBundle("AT", locale);
		StringBuffer name=new StringBuffer();
		try {
			String cr=String.format("%n");
			// Height 1070 takes precedence; otherwise a depth of 1080 or more with FLAG_SHELF
			// gives the WB type, and everything else the CT type.
			String componentKey=
			height==1070? "TYPE.TSK_HD" : !(depth<1080)&&(options&FLAG_SHELF)!=0? "TYPE.TSK_WB" : "TYPE.TSK_CT";
			name.append("TS K ");
			name.append(rb.getString(componentKey));
			if(componentKey.equals("TYPE.TSK_WB")) {
				// Bay count rounded down to even, plus one per 810 end; 5 bays with one 810 end
				// give 5.
				int count=bayCount/2*2;
				if(leftWidth==810) count++;
				if(rightWidth==810) count++;
				name.append(" "+count+" ");
				name.append(rb.getString("TYPE.TSK_WB_N"));
			}
			name.append(cr);
			name.append(rb.getString("SYNTAX.TSK.DIM")+": ");
			name.append((int)(bayCount*pitch+leftWidth+rightWidth));
			name.append("/");
			name.append((int)height);
			name.append("/");
			name.append((int)depth);
			name.append(" mm");
			name.append(cr);
			
			// Number of XKP boundaries; above 1440 depth it is doubled, less one per 810 end.
			// segmentBoundaries must already be set by a build.
			int count=segmentBoundaries.length;
			if(depth>1440) {
				count*=2;
				if(leftWidth==810) count--;
				if(rightWidth==810) count--;
			}
			name.append(count);
			name.append(rb.getString("SYNTAX.TSK.DP"));
			name.append(", ");
			name.append(rb.getString("DEKOR."+System180.codeOf(appearanceCode)));
			name.append(cr);
			name.append(rb.getString("SYNTAX.TSK.AB"));
			name.append((int)leftWidth);
			name.append("/");
			name.append((int)rightWidth);
			name.append(" mm");
			name.append(cr);
			
			if((options&FLAG_LEFT_DOOR)!=0) {
				name.append(rb.getString("SYNTAX.TSK.TA"));
				name.append(cr);
			}
			if(!(depth<1080)) {
				name.append(rb.getString("SYNTAX.TSK.BV"));
				name.append(cr);
			}
			name.append(rb.getString("FINISH."+System180.codeOf(optionState)));
			name.append(cr);
			name.append(rb.getString("SYNTAX.TSK.R")+" ");
			name.append((int)pitch);
			name.append(" mm");
			name.append(cr);
			name.append(rb.getString("SYNTAX.TSK.LT")+" ");
			name.append((options&FLAG_LEFT_PANEL)!=0? rb.getString("SYNTAX.TSK.LTD") : rb.getString("SYNTAX.TSK.LTV"));
			name.append(cr);
			name.append(rb.getString("SYNTAX.TSK.LP")+" ");
			name.append((options&FLAG_LEFT_RAIL)!=0? rb.getString("SYNTAX.TSK.LPI") : rb.getString("SYNTAX.TSK.LPO"));
			name.append("/");
			name.append((options&FLAG_RIGHT_RAIL)!=0? rb.getString("SYNTAX.TSK.LPI") : rb.getString("SYNTAX.TSK.LPO"));
			name.append(cr);
			name.append((options&FLAG_SINGLE_SIDE)!=0? rb.getString("SYNTAX.TSK.FL") : rb.getString("SYNTAX.TSK.FC"));
		} catch(MissingResourceException mre) {
			mre.printStackTrace();
		}
		
		cachedLabel=name.toString();
		return cachedLabel;
	}
	
	@Override
	protected HashMap saveState() {
		// Integer keys: 6, 17, 18 and 168 hold appearance, height, depth and optionState; 224 to
		// 229 hold this class's own settings, the rails array stored as it is.
		HashMap map=new HashMap();
		map.put(new Integer(6), new Integer(appearanceCode));
		map.put(new Integer(17), new Float(height));
		map.put(new Integer(18), new Float(depth));
		map.put(new Integer(168), new Integer(optionState));
		
		map.put(new Integer(224), new Integer(options));
		map.put(new Integer(225), new Float(pitch));
		map.put(new Integer(226), new Integer(bayCount));
		map.put(new Integer(227), new Float(leftWidth));
		map.put(new Integer(228), new Float(rightWidth));
		map.put(new Integer(229), rails);
		return map;
	}
	
	@Override
	protected void restoreState(HashMap map, int scale) {
		// Keys 224 to 229 are optional and leave the current value when absent; keys 6, 17, 18 and
		// 168 are unboxed directly, so a map without them throws NullPointerException.
		Integer ix=(Integer)map.get(new Integer(224));
		if(ix!=null) options=(Integer)ix;
		
		Float fx=(Float)map.get(new Integer(225));
		if(fx!=null) pitch=fx;
		
		ix=(Integer)map.get(new Integer(226));
		if(ix!=null) bayCount=ix;
		
		fx=(Float)map.get(new Integer(227));
		if(fx!=null) leftWidth=(Float)fx;
		
		fx=(Float)map.get(new Integer(228));
		if(fx!=null) rightWidth=(Float)fx;
		
		XKT[] irx=(XKT[])map.get(new Integer(229));
		if(irx!=null) rails=(XKT[])irx;

		appearanceCode=(Integer)map.get(new Integer(6));
		height=(Float)map.get(new Integer(17));
		depth=(Float)map.get(new Integer(18));
		optionState=(Integer)map.get(new Integer(168));
	}
	
	/**
	 * Only an ObjectInputStream is accepted; any other ObjectInput gets NotSerializableException.
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Both maps that writeExternal writes are read here, in the same order.
		if(!(in instanceof ObjectInputStream)) throw new NotSerializableException();
		HashMap map=(HashMap)((ObjectInputStream)in).readObject();
		restoreState(map, 0);
		map=(HashMap)((ObjectInputStream)in).readObject();
		super.restoreState(map, 0);
	}
	
	/**
	 * Writes this class's map, then the base map from super.saveState; readExternal reads them
	 * back in that order, so both methods must change together.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		if(!(out instanceof ObjectOutputStream)) throw new NotSerializableException();
		
		HashMap map=saveState();
		((ObjectOutputStream)out).writeObject(map);

		map=super.saveState();
		((ObjectOutputStream)out).writeObject(map);
	}
}
