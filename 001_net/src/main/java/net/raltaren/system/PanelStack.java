/*
 * Stacks SpindlePart segments with FiPanel dividers between them as child components, and forwards
 * appearance and option changes to those children. buildSegments decodes segment heights from the
 * first six characters of a code, and setHeight rebuilds the children through it. resize grows the
 * children along with the stack and replaces panels when depth changes. getKey builds a cached
 * identifier from the raw dimensions.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;

import javax.media.j3d.Appearance;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Vector3f;

public class PanelStack extends Component2 implements Externalizable {

	private static final long serialVersionUID = 0L;
	
	/**
	 * Passed to buildGraph and to super.restoreState.
	 */
	protected int kind = 0;
	
	public PanelStack() {
	}
	
	public PanelStack(float width, float height, float depth, AxisAngle4f rotation, Vector3f position, int color) {
		this.selected = true;
		this.highlighted = false;
		
		this.width = width;
		this.height = height;
		this.depth = depth;
		this.rotation = rotation;
		this.position = position;
		this.appearanceCode = (color == 258) ? 258 : 514;
	
		buildGraph(kind);
	
		if(rotation != null)
			transform.setRotation(rotation);
		if(position != null)
			transform.setTranslation(position);
		outerGroup.setTransform(transform);
	}
	
	/**
	 * Adds children from the bottom up; a depth of 870 marks every child narrow.
	 */
	public void buildSegments(int layer, String code, CompoundEdit undoEdit) {
		this.layer = layer;
		boolean narrow = depth == 870.0f;
		
		// digits read from the right give the segment heights in steps of 90
		int lastZero = code.substring(0, 6).lastIndexOf('0'); 
		// The digits after the last '0' in the first six characters are the segments, read from
		// index 5 leftwards; with no '0', indexes 5 to 2 give four. Example: "PS0044" has its last
		// '0' at 3, giving two segments of 4*90 = 360, while "PS0000" gives none.
		int numSegments = (lastZero == -1) ? 4 : (5 - lastZero); 
		int[] segments = new int[numSegments];
		for(int dg = 5, idx = 0; dg >= 6 - numSegments; dg--, idx++)
			segments[idx] = Integer.parseInt(code.substring(dg, dg + 1)) * 90;
		
		float elevation = 0;
					
		for(int i = 0; i < numSegments; i++) {
			SpindlePart sp = new SpindlePart(width, segments[i], depth,
					Rotations.identityRotation, new Vector3f(0, elevation, 0),
					appearanceCode);
			sp.setLayer(layer);
			sp.narrow = narrow;
			sp.reapplyAppearance();
			addC(sp, undoEdit);
			
			elevation += segments[i];
			// A panel sits on top of each segment unless that point reaches the stack height, so
			// there is none at the very top; for example, two 360 segments in 720 get one panel at
			// 360. Panels are offset by half of getDepth2 and keep only layer bits 0x300.
			if(elevation < height) {
				FiPanel fp = new FiPanel(width, 0, depth,
						Rotations.identityRotation, new Vector3f(getDepth2() / 2, elevation, 0),
						appearanceCode);
				fp.setLayer(layer & 0x300);
				fp.narrow = narrow;
				fp.reapplyAppearance();
				addC(fp, undoEdit);
			}
		}
	}
	
	@Override
	public void addOption(Option op, CompoundEdit undoEdit) {
		if(childGroup != null) {
			if(op.getCode().equals("PB0301")) {
				Enumeration e = childGroup.getAllChildren();
				while(e.hasMoreElements()) {
					Component2 c = (Component2)e.nextElement();
					if(c instanceof SpindlePart)
						c.addOption(op, undoEdit);
				}
			}
		}
	}

	@Override
	public void removeOption(Option op, CompoundEdit undoEdit) {
		if(childGroup != null) {
			Object collapseChildren = null;
			if(op.getCode().equals("PB0301")) {
				Enumeration e = childGroup.getAllChildren();
				while(e.hasMoreElements()) {
					Component2 c = (Component2)e.nextElement();
					if(c instanceof SpindlePart)
						c.removeOption(op, undoEdit);
				}
			}
		}
	}
	
	@Override
	public boolean canAccept(float item, int kind) {
		return isPreferredSize(item, kind);
	}
	
	/**
	 * Ignores location and accepts only the five listed depths.
	 */
	public static boolean isPreferredSize(float size, int location) {
		return (size == 430.0f) | (size == 600.0f) | (size == 690.0f)
			| (size == 780.0f) | (size == 870.0f);
	}
	
	/**
	 * position bits are checked in the order 0x10, 0x100, 0x1000. 0x10 accepts widths 360 to 900
	 * in steps of 90, 0x100 accepts 270 to 1170 inclusive, and 0x1000 accepts 270 to 6000
	 * inclusive; no bit gives false.
	 */
	public static boolean isValidSize(float size, int position) {
		if((position & 0x10) != 0)
			return (size == 360) | (size == 450.0f) | (size == 540)
				| (size == 630.0f) | (size == 720) | (size == 810.0f)
				| (size == 900);
		else if((position & 0x100) != 0)
			return !(size < 270) && !(size > 1170);
		else if((position & 0x1000) != 0)
			return !(size < 270) && !(size > 6000);
		return false;
	}
	
	/**
	 * Height and key always change, but children are rebuilt only when there is an undo edit and a
	 * childGroup. 360 gives one 360 segment and 720 gives two with a panel between. Any other
	 * height yields a code with no segments, so the children are only removed.
	 */
	public void setHeight(float height, CompoundEdit undoEdit) {
		this.height = height;
		cachedId = null;
		if(undoEdit != null) {
			// remove all children and build new ones
			if(childGroup != null) {
				Enumeration e = childGroup.getAllChildren();
				while(e.hasMoreElements()) {
					removeC((Component2)e.nextElement(), undoEdit);
				}
				StringBuffer c = new StringBuffer();
				if(height == 360)
					c.append("PS0004:X00000");
				else if(height == 720)
					c.append("PS0044:X00000");
				else
					c.append("PS0000:X00000");
				buildSegments(layer, c.toString(), undoEdit);
			}
		}
	}
	
	/**
	 * Depth 870 maps to 430; the result is used as the panel x offset.
	 */
	protected float getDepth2() {
		return depth == 870 ? 430 : depth;
	}
	
	@Override
	public void resize(float dWidth, float dHeight, float dDepth) {
		// short-circuit if zero-sized resize
		if((dWidth == 0) && (dHeight == 0) && (dDepth == 0))
			return;
		
		width += dWidth;
		height += dHeight;
		depth += dDepth;

		// Children get the width and depth deltas but not height. When depth changes, each FiPanel
		// is replaced by a new one at half the stack height with narrow recomputed, and no undo
		// edit is recorded.
		if(childGroup != null) {
			Enumeration e = childGroup.getAllChildren();
			while(e.hasMoreElements()) {
				Component2 c = (Component2)e.nextElement();
				if((dDepth == 0) || (!(c instanceof FiPanel))) {
					c.resize(dWidth, 0, dDepth);
					continue;
				}
				removeC(c, null);
				FiPanel fp = new FiPanel(width, 0, depth,
						Rotations.identityRotation, new Vector3f(getDepth2() / 2, height / 2, 0),
						appearanceCode);
				fp.setLayer(layer & 0x300);
				fp.narrow = depth == 870.0f;
				fp.reapplyAppearance();
				addC(fp, null);
			}
		}

		// The depth shift applies only when layer bit 0x20 is set; the width shift is half the
		// delta.
		if((dDepth != 0) && ((layer & 0x20) == 0))
			dDepth = 0;
		translate(dDepth, 0, dWidth / 2, null);

		cachedId = null;
		cachedLabel = null;
	}

	@Override
	public void refreshAppearance() {
		if(childGroup != null) {
			Enumeration e = childGroup.getAllChildren();
			while(e.hasMoreElements()) {
				((Component2)e.nextElement()).refreshAppearance();
			}
		}
	}
	@Override
	public void setAppearance(int material, int texture, CompoundEdit undoEdit) {
		if(childGroup != null) {
			Enumeration e = childGroup.getAllChildren();
			while(e.hasMoreElements()) {
				((Component2)e.nextElement()).setAppearance(material, texture, undoEdit);
			}
		}
		// Runs after the children, so the stack's own code is set last.
		super.setAppearance(material, texture, undoEdit);
	}
	
	@Override
	public void applyAppearance(Appearance app, int flags) {
		if(childGroup != null) {
			Enumeration e = childGroup.getAllChildren();
			while(e.hasMoreElements()) {
				((Component2)e.nextElement()).applyAppearance(app, flags);
			}
		}
	}

	@Override
	public void reapplyAppearance() {
	}
	@Override
	public String getTypeName() {
		return null;
	}
	@Override
	public String getLocalizedName(Locale l) {
		return "PS";
	}
	@Override
	public String getKey() {
		// Built once and reused until resize or setHeight clears it.
		if(cachedId == null) {
			StringBuffer id = new StringBuffer();
			id.append("PS");
			id.append(formatFourDigits(width));
			id.append(formatFourDigits(height));
			// Raw depth is used here, not an effective depth as in Cabinet.
			id.append(formatFourDigits(depth));
			id.append(System180.materialCode(appearanceCode));
			cachedId = id.toString();
		}
		return cachedId;
	}

	@Override
	protected void restoreState(HashMap h, int ver) {
		// kind is passed as the version, and the stack restores no state of its own.
		super.restoreState(h, kind);
	}
}
