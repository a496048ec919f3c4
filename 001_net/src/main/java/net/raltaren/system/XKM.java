/*
 * Models a panel whose variant is chosen by the prefix (C, D, I, L1, L2, T, U). Along one side it
 * has a run of segment lengths plus start and end offsets; across the other, the depth is split
 * into spanA, depth2 and spanB. The constructor runs computeLayout before building the graph,
 * because that step shifts the offsets and fixes bodyId and topId, which getKey and
 * getLocalizedName embed. onList stretches template points, and getKind and getWeight derive a
 * price figure and a weight from the same sizes through System180 lookups.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.media.j3d.Geometry;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.Point3f;

public class XKM extends Component2 implements Externalizable {
	
	private static final long serialVersionUID = 0L;
	protected int typeCode = 1;
	String prefix;
	float startOffset;
	float endOffset;
	float[] segments;
	float depth2;
	float spanA;
	float spanB;
	
	String bodyId  = 	  "B[0|0|0]";
	String topId = 	  "T[0|0|0]";

	/**
	 * Added to or subtracted from half of depth2 when spanB is set for the L1/T and L2/U variants.
	 */
	private static float bendOffset = 75.0f;
	
	public XKM() {
	}
	
	public XKM(String prefix, float width, float height, float depth,
	                  float startOffset, float endOffset, float[] segments, float depth2, int appearanceCode) {
		this.prefix = prefix;
		this.width = width;
		this.height	= height; 
		this.depth = depth;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.segments = segments;
		this.depth2 = depth2;
		this.appearanceCode = appearanceCode;
		computeLayout();
		buildGraph(typeCode);
		reapplyAppearance();
		refreshAppearance();
	}
	
	private void computeLayout() {
		// The offsets move by 60 per variant before bodyId is built, so the id shows the adjusted
		// values. The first match wins, so a prefix starting with C or D never reaches the later
		// tests.
		if (prefix.startsWith("C") | prefix.startsWith("D")) { endOffset += 60; }
		else if (prefix.equals("L1")) { endOffset += 60; }
		else if (prefix.equals("L2")) { startOffset -= 60; }
		else if (prefix.startsWith("I")) { startOffset += 60; endOffset += 60; }
		else if (prefix.startsWith("T")) { startOffset -= 60; endOffset += 60; }
		bodyId = buildBodyId();
		// The default split centres depth2: depth 800 and depth2 200 give spanA = spanB = 300, for
		// a total span of 800.
		spanA = (depth - this.depth2) / 2;
		spanB = spanA;
		if (prefix.equals("L1") | prefix.startsWith("T")) {
			// For L1/T with depth 800 and depth2 200, spanA is 700 and spanB is -175, for a total
			// span of 725. The L2/U branch gives spanB -25 and a total of 875.
			float d2 = this.depth2 / 2;
			spanA = depth - d2;
			spanB = -(d2 + bendOffset);
		}
		else if (prefix.equals("L2") | prefix.startsWith("U")) {
			float d2 = this.depth2 / 2;
			spanA = depth - d2;
			spanB = -(d2 - bendOffset);
		}
		else if (prefix.startsWith("D")) {
			spanA = (width - this.depth2) / 2;
			spanB = spanA;
		}
		topId  =  buildTopId();
	}
	
	public float getTotalWidth() {
		// For example, start 60, end 60 and segments {500, 500} give 1120.
		float w =  startOffset + endOffset;
		for (int i = 0; i < segments.length; i++) {
			w += segments[i]; 
		}
		return w;
	}
	
	public float getTotalSpan() {
		return spanA + this.depth2 + spanB;
	}
	
	public String getTypeName() { return "XKM" + prefix; }
	
	public void refreshAppearance() {
		// Only shape 0 gets the material look; every other non-null slot gets the shared member
		// appearance.
		if (shapes.length > 0) { shapes[0].setAppearance(Appearances.getAppearance("B", appearanceCode)); }
		for (int i = 1; i < shapes.length; i++) {
			if (shapes[i] != null) { shapes[i].setAppearance(Appearances.memberPartAppearance); }
		}
	}
	
	public void setAppearance(int m, int v, CompoundEdit e) {
		if ((v & 0x1) == 1) {
			if ((v & 0x4) == 0 || (m & 0x1) == 0) { return; }
		}
		super.setAppearance(m ,v, e);
	}
	
	// stretches the template points to the actual dimensions
	public void onList(ArrayList l, int mode) {
		boolean isD = prefix.startsWith("D");
		// The template is 720 wide, and 720 deep for D or 405 deep otherwise; each shift is half
		// the difference. Points with |z| above 200 move by sz, points between 100 and 200 move by
		// an inner amount, and points with |z| up to 100 stay put.
		float sx = isD ? (depth - 720) / 2 : (depth - 405) / 2;
		float sz = (width - 720) / 2;
		float sd = (this.depth2 - 45) / 2;
		for (int i = 0; i < l.size(); i++) {
			Point3f point = (Point3f) l.get(i);
			if (isD) {
				if (point.x > 0) { point.x += sx; }
				else if (point.x < 0) { point.x -= sx; }
				if (point.z > 200) { point.z += sz; }
				else if (point.z > 100) { point.z += sd - 180; }
				else if (point.z < -200) { point.z -= sz; }
				else if (point.z < -100) { point.z -= sd - 180; }
			}
			else {
				if (point.x > 90) { point.x += sx; }
				else if (point.x < -90) { point.x -= sx; }
				// In the inner z band the shift also depends on the offsets: width 920 (sz 100)
				// with endOffset 60 moves z = 150 by 100 + 180 - 105 = 175, to 325.
				if (point.z > 200) { point.z += sz; }
				else if (point.z > 100) { point.z += sz + (180 - (endOffset + 45)); }
				else if (point.z < -200) { point.z -= sz; }
				else if (point.z < -100) { point.z -= sz + (180 - (startOffset + 45)); }
			}
		}
	}
	
	public boolean isMirrored() { return true; }
	
	public int getKind() {
		StringBuffer sb = new StringBuffer("PL____________");
		sb.append(System180.getMaterialCode(appearanceCode));
		// The int cast truncates the product. For example, width 1000 and depth 500 give 0.5, and
		// a price of 30 returns 15.
		float dim = width * depth / 1000000f;
		return (int) (dim * System180.getPrice(sb.toString()));
	}
	
	public float getWeight() {
		float w = getTotalWidth();
		float s = getTotalSpan();
		float weight = 0;
		
		StringBuffer sb = new StringBuffer("PL____________");
		sb.append(System180.getMaterialCode(appearanceCode));
		
		// The weight is the sum of five terms: a 1.3-weighted area term; one article weight chosen
		// by bit 0x4 of appearanceCode; a perimeter term using 2w+2s; an edge term whose length
		// depends on the prefix (C and D 2w+s, I 2w, L w+s, U w+2s, T w, otherwise 2w+2s); and one
		// fixed article weight.
		weight += 1.3f * (w * s / 1000000f) * System180.getAreaWeight(sb.toString(), false) + System180.getArticleWeight((this.appearanceCode & 0x4) != 0 ? 57368 : 57367) + 0.0544f * (w+w+s+s) * System180.getArticleWeight(57369) +
			0.0544f * (prefix.startsWith("C") ? (w+w+s) : (prefix.startsWith("I") ? (w+w) : (prefix.startsWith("L") ? (w+s) : (prefix.startsWith("U") ? (w+s+s) : (prefix.startsWith("T") ? (w) : (prefix.startsWith("D") ? (w+w+s) : (w+w+s+s))))))) * System180.getArticleWeight(57370) + System180.getArticleWeight(45357);
		
		return weight;
	}
	
	public void setShapeGeometry(Geometry g) {
		super.setShapeGeometry(g);
	}
	
	public void resize(float width, float height, float depth) {
	}
	
	private String buildBodyId() {
		// Lengths are truncated to int: start 60, segments {500, 400.7} and end 60 give
		// "B[60|500_400|60]", and no segments give "B[60||60]".
		StringBuffer idSection = new StringBuffer("B["); idSection.append((int) startOffset); idSection.append("|");
		for (int i = 0; i < segments.length; i++) {
			idSection.append((int) segments[i]);
			if (i < segments.length - 1) {
				idSection.append("_");
			}
		}
		idSection.append("|");
		idSection.append((int) endOffset);
		idSection.append("]");
		return idSection.toString();
	}
	
	private String buildTopId() {
		StringBuffer idSection = new StringBuffer("T["); idSection.append((int) spanA);
		idSection.append("|");
		idSection.append((int) depth2);
		idSection.append("|");
		idSection.append((int) spanB);
		idSection.append("]");
		return idSection.toString();
	}

	public String getLocalizedName(Locale l) {
		if (cachedLabel == null) {
			ResourceBundle rb = ResourceBundle.getBundle("AT", l);
			StringBuffer sb = new StringBuffer("MP");
			try {
				if (prefix != null) {
					sb.append(prefix.substring(0, 1));
				}
				sb.append("[ ");
				sb.append("M[");
				// A missing material entry stops the label at "MP", the prefix letter and "[ M[",
				// and that partial text is cached.
				sb.append(rb.getString("MATERIAL." + System180.getMaterialCode(appearanceCode)));
				sb.append("]");
				sb.append(" ");
				sb.append(this.bodyId);
				sb.append(" ");
				sb.append(this.topId);
				sb.append("]");
			} catch (MissingResourceException e) { }
			cachedLabel = sb.toString();
		}
		return cachedLabel;
	}
	
	public String getKey() {
		if (cachedId == null) {
			StringBuffer sb = new StringBuffer("XKMP");
			if (prefix != null) {
				sb.append(prefix.substring(0, 1));
			}
			sb.append("_");
			sb.append(System180.getMaterialCode(appearanceCode));
			sb.append("_");
			sb.append(this.bodyId);
			sb.append("_");
			sb.append(this.topId);
			cachedId = sb.toString();
		}
		return cachedId;
	}
	
	protected HashMap saveState() {
		HashMap attr = super.saveState();
		attr.put(new Integer(32), prefix);
		attr.put(new Integer(33), new Float(startOffset));
		attr.put(new Integer(34), new Float(endOffset));
		attr.put(new Integer(35), new Float(depth2));
		attr.put(new Integer(36), new Float(spanA));
		attr.put(new Integer(37), new Float(spanB));
		attr.put(new Integer(38), bodyId);
		attr.put(new Integer(39), topId);
		attr.put(new Integer(0xe0), segments);
		return attr;
	}
	
	protected void restoreState(HashMap attr, int version) {
		prefix = (String) attr.get(new Integer(32));
		Float d1 = (Float) attr.get(new Integer(33));
		if (d1 != null) { startOffset = d1.floatValue(); }
		Float d2 = (Float) attr.get(new Integer(34));
		if (d2 != null) { endOffset = d2.floatValue(); }
		Float d3 = (Float) attr.get(new Integer(35));
		if (d3 != null) { depth2 = d3.floatValue(); }
		Float d4 = (Float) attr.get(new Integer(36));
		if (d4 != null) { spanA = d4.floatValue(); }
		Float d5 = (Float) attr.get(new Integer(37));
		if (d5 != null) { spanB = d5.floatValue(); }
		// Unlike the float fields, the ids and the prefix are overwritten even when absent.
		// computeLayout is not rerun, so the stored offsets are not shifted by 60 a second time.
		bodyId = (String) attr.get(new Integer(38));
		topId  =  (String) attr.get(new Integer(39));
		float[] segs = (float[]) attr.get(new Integer(0xe0));
		if (segs != null) { segments = segs; }
		super.restoreState(attr, typeCode);
	}
	
}
