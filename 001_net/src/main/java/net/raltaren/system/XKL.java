/*
 * Models a single-shape part sized by width, height and depth. Its template points are pushed
 * outward to those sizes, and its key encodes only width and material. The constructor builds the
 * graph and then sets geometry and appearance on shapes[0].
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;

import javax.media.j3d.Appearance;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.Point3f;

public class XKL extends Component2 implements Externalizable {
	
	private static final long serialVersionUID = 0L;
	protected int typeCode = 1;
	
	public XKL() {
	}
	
	public XKL(float width, float height, float depth, int appearanceCode) {
		this.highlighted = false;
		this.width = width; this.height	= height; this.depth = depth;
		this.appearanceCode = appearanceCode;
		buildGraph(typeCode);
		reapplyAppearance();
		refreshAppearance();
	}

	public void refreshAppearance() {
		Appearance a = Appearances.getAppearance(getTypeName(), appearanceCode);
		shapes[0].setAppearance(a);
	}
	
	public void setAppearance(int m, int v, CompoundEdit e) {
		if ((v & 0x1) == 1) {
			if ((v & 0x4) == 0 || (m & 0x1) == 0) { return; }
		}
		super.setAppearance(m ,v, e);
	}
	
	public void onList(ArrayList l, int mode) {
		float sx = width - 180;
		float sz = height - 1;
		float sy = depth - 1;
		// Each offset is half the excess over the template size, applied on both sides. For
		// example, width 380 gives sx = 100, so z = 10 becomes 110 and z = 0, which is not above
		// zero, becomes -100. Width moves z, height moves y and depth moves x.
		sx *= 0.5f; sy *= 0.5f; sz *= 0.5f;
		for (int i = 0; i < l.size(); i++) {
			Point3f point = (Point3f) l.get(i);
			if (sx != 0) { point.z += point.z > 0 ? +sx : -sx; }
			if (sz != 0) { point.y += point.y > 0 ? +sz : -sz; }
			if (sy != 0) { point.x += point.x > 0 ? +sy : -sy; }
		}
	}
	
	public void reapplyAppearance() {
		shapes[0].setGeometry(Appearances.getGeometry("LINE", 7, this));
	}

	public void resize(float width, float height, float depth) {
	}

	public String getKey() {
		if (cachedId == null) {
			StringBuffer sb = new StringBuffer("XKL_");
			sb.append(formatFourDigits(width));
			padBuffer(sb, 14);
			sb.append(System180.getMaterialCode(appearanceCode));
			cachedId = sb.toString();
		}
		return cachedId;
	}
	
	protected void restoreState(HashMap attr, int version) {
		super.restoreState(attr, typeCode);
	}
	
}
