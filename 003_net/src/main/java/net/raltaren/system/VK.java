/*
 * Defines a part sized by width, depth and height, with three shapes. rebuildGeometry gives the
 * first two shapes geometry for their names and fills the third with copies of one geometry
 * stacked every 30 units along the height. It then calls refreshAppearance, which gives shape 0
 * the material appearance and the other two APPEARANCE_I. getLocalizedName and getBaseKey build
 * strings from the truncated dimensions, the material code and the suffix, and cache them in
 * cachedHash and cachedKey.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Geometry;
import org.jogamp.vecmath.Point3f;

public class VK extends ShapeNode implements Externalizable {

	private static final long serialVersionUID = 0L;

	protected int mode = 3;

	boolean narrow = false;

	public VK() {
	}

	public VK(float width, float height, float depth, int appearanceId) {
		locked = true;
		this.width = width;
		this.height = height;
		this.depth = depth;
		this.appearanceId = appearanceId;
		// narrow is true when depth is at least S2.maxSize, equality included.
		narrow = !(this.depth < S2.maxSize);
		initGraph(mode);
		rebuildGeometry();
	}

	public void refreshAppearance() {
		shapes[0].setAppearance(Appearances.appearanceFor(getShapeName(0), appearanceId));
		shapes[1].setAppearance(Appearances.APPEARANCE_I);
		shapes[2].setAppearance(Appearances.APPEARANCE_I);
	}

	public void setAppearance(int mask, int mode, CompoundEdit undo) {
		if ((mode & 1) == 1 && ((mode & 2) == 0 || (mask & 6) == 0))
			return;
		super.setAppearance(mask, mode, undo);
	}

	public void rebuildGeometry() {
		shapes[0].setGeometry(Appearances.geometryFor(getShapeName(0), 7, this));
		shapes[1].setGeometry(Appearances.geometryFor(getShapeName(1), 7, this));
		// Old copies are cleared first so that repeated rebuilds do not pile up geometry.
		shapes[2].removeAllGeometries();
		Geometry g = Appearances.geometryFor(getShapeName(2), 1, this);
		// repeat the third shape every 30 units along the height
		float max = height / 2.0f - 90.0f;
		for (float p = -max; !(p > max); p += 30.0f) {
			// A fresh clone per step lets each copy take its own offset instead of moving g.
			Geometry h = (Geometry) g.cloneNodeComponent(false);
			translateGeometry(h, 0.0f, p, 0.0f);
			shapes[2].addGeometry(h);
		}
		refreshAppearance();
	}

	public void onList(ArrayList list, int mask) {
		// dx is half the growth of width plus depth beyond 280, and dy is half the height growth
		// beyond 180.
		float dx = (width + depth - 280.0f) / 2;
		float dy = (height - 180.0f) / 2;

		for (int i = 0; i < list.size(); i++) {
			Point3f point = (Point3f) list.get(i);
			if ((mask & 2) != 0)
				point.y += point.y > 0.0f ? dy : -dy;

			// Points above zero move +dx and points below -75 move -dx. Points from -75 to 0 move
			// by -(depth - width - 280)/2. With width 300 and depth 400 that is +90, while dx is
			// 210.
			point.z += point.z > 0.0f ? dx : point.z < -75.0f ? -dx : -(depth - width - 280.0f) / 2;
		}
	}

	public String getLabel() {
		return "SVK";
	}

	public String getLocalizedName(Locale locale) {
		if (cachedHash == null) {
			ResourceBundle rb = ResourceBundle.getBundle("AT", locale);
			StringBuilder name = new StringBuilder();
			// A missing bundle key stops the name at what was built so far, and that partial text
			// is still cached.
			try {
				name.append(rb.getString("TYPE.VK"));
				name.append('-');
				name.append(getLabel());
				name.append('-');
				name.append((int) width);
				name.append('/');
				name.append((int) depth);
				name.append('/');
				name.append((int) height);
				name.append('-');
				name.append(rb.getString("MATERIAL." + System180.getMaterialCode(appearanceId)));
				if (suffix != null) {
					name.append('-');
					name.append(rb.getString("SUFFIX." + suffix));
				}
			} catch (MissingResourceException mre) {
			}
			cachedHash = name.toString();
		}
		return cachedHash;
	}

	public String getBaseKey() {
		if (cachedKey == null) {
			StringBuilder key = new StringBuilder("VK");
			// Unlike the V2-style key, no decimal part is kept and no padTo call aligns the
			// material code.
			key.append(padToFourDigits(width));
			key.append(padToFourDigits(depth));
			key.append(padToFourDigits(height));
			key.append(System180.getMaterialCode(appearanceId));
			if (suffix != null)
				key.append(suffix);
			cachedKey = key.toString();
		}
		return cachedKey;
	}

	protected void restoreState(HashMap map, int version) {
		super.restoreState(map, mode);
	}

}
