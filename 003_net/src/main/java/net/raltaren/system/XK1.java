/*
 * Defines a non-selectable part sized by width and depth, with four shapes. refreshAppearance
 * gives shape 0 the material appearance for "B", and shape 1 the same unless appearanceId bit 3 is
 * set. Shapes 2 and 3 get fixed appearances. resize ignores every call. onList stretches points
 * outward from a 1260 by 1080 base. getBaseKey caches its key in cachedKey.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.vecmath.Point3f;

public class XK1 extends ShapeNode implements Externalizable {

	private static final long serialVersionUID = 0L;

	protected int mode = 4;

	public XK1() {
	}

	public XK1(float width, float depth, int appearanceId) {
		this.selectable = false;
		this.width = width;
		this.depth = depth;
		this.appearanceId = appearanceId;
		initGraph(mode);
		rebuildGeometry();
	}

	/**
	 * Reapplies the current appearance to the shapes of this part.
	 */
	public void refreshAppearance() {
		Appearance appearance = Appearances.appearanceFor("B", appearanceId);
		shapes[0].setAppearance(appearance);
		// Any appearanceId with bit 3 set, such as 8 or 12, gives shape 1 APPEARANCE_F instead of
		// the material.
		if ((appearanceId & 8) == 8)
			shapes[1].setAppearance(Appearances.APPEARANCE_F);
		else
			shapes[1].setAppearance(appearance);
		shapes[2].setAppearance(Appearances.APPEARANCE_F);
		shapes[3].setAppearance(Appearances.APPEARANCE_G);
	}

	public void setAppearance(int mask, int mode, CompoundEdit undo) {
		// The mask test here is mask & 14, so mask bit 3 alone also lets the call reach the
		// superclass.
		if ((mode & 1) == 1 && ((mode & 2) == 0 || (mask & 14) == 0))
			return;
		super.setAppearance(mask, mode, undo);
	}

	public void onList(ArrayList list, int mask) {
		// df comes from depth and moves x; dw comes from width and moves z. Depth 1260 gives df
		// 90, so x -5 becomes -95. Coordinates at zero stay put.
		float df = (depth - 1080.0f) / 2;
		float dw = (width - 1260.0f) / 2;

		for (int i = 0; i < list.size(); i++) {
			Point3f point = (Point3f) list.get(i);
			// move the points away from the centre by half the size change
			if (df != 0.0f) {
				if (point.x < 0.0f)
					point.x -= df;
				else if (point.x > 0.0f)
					point.x += df;
			}

			if (dw != 0.0f) {
				if (point.z < 0.0f)
					point.z -= dw;
				else if (point.z > 0.0f)
					point.z += dw;
			}
		}
	}

	/**
	 * Width, height and depth keep their values, and nothing is translated, rebuilt or cleared
	 * from the cache.
	 */
	public void resize(float width, float height, float depth, CompoundEdit undo) {
		// resizing is ignored for this part
	}

	public String getBaseKey() {
		if (cachedKey == null) {
			StringBuilder key = new StringBuilder("XK1_");
			// The key holds width, height and depth in that order, then padTo with 14 before the
			// material code, with no suffix.
			key.append(padToFourDigits(width));
			key.append(padToFourDigits(height));
			key.append(padToFourDigits(depth));
			padTo(key, 14);
			key.append(System180.getMaterialCode(appearanceId));
			cachedKey = key.toString();
		}
		return cachedKey;
	}

	protected void restoreState(HashMap map, int version) {
		super.restoreState(map, mode);
	}

}
