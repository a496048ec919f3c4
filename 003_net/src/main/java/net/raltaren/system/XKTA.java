/*
 * Builds a node whose width, depth and appearance id are fixed at construction, since resize is
 * empty. refreshAppearance paints two shapes: the first by appearance id, the second with a trim
 * appearance. onList pushes each point's z outward by half of the width beyond 270.
 * getLocalizedName and getBaseKey build their strings on the first call and cache them.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.vecmath.Point3f;

public class XKTA extends ShapeNode implements Externalizable {
	
	private static final long serialVersionUID = 0L;

	protected int kind = 2;

	public XKTA() {
		super();
	}

	/**
	 * Field initializers run after super() returns, so kind is already 2 when initGraph(kind) is
	 * called below.
	 */
	public XKTA(float w, float d, int appearanceId) {
		super();
		this.width = w;
		this.depth = d;
		this.appearanceId = appearanceId;
		initGraph(kind);
		rebuildGeometry();
	}

	@Override
	public void refreshAppearance() {
		Appearance ap = Appearances.getAppearance("B", appearanceId);
		shapes[0].setAppearance(ap);
		shapes[1].setAppearance(Appearances.panelTrimAppearance);
	}

	@Override
	public void setAppearance(int change, int flags, CompoundEdit ce) {
		// Returns early when bit 1 of flags is set, unless bit 2 is also set and change has a bit
		// in 0xe. For example, flags 3 with change 2 reaches super, but flags 1 does not.
		if (((flags & 1) == 1)
				&& (((flags & 2) == 0) || ((change & 0xe) == 0)))
			return;
		super.setAppearance(change, flags, ce);
	}

	@Override
	public void onList(ArrayList org, int flags) {
		// Example: width 450 gives a delta of 90, so z 10 becomes 100 and z -10 becomes -100. A z
		// of 0 is not positive and moves to -90.
		float delta = (float) (width - 270f) * 0.5f;
		for (int i = 0; i < org.size(); ++i) {
			Point3f p = (Point3f) org.get(i);
			if (delta != 0)
				p.z += (p.z > 0 ? delta : -delta);
		}
	}

	@Override
	public int getGeometryFlags(int flags) {
		return 3;
	}

	@Override
	public void resize(float width, float depth, float height, CompoundEdit ce) {
	}

	@Override
	public String getLocalizedName(Locale locale) {
		// Output takes the form type-TAD-width/depth-material. A missing bundle key stops the text
		// at the point of failure, and that partial string is still cached. Width 270.5 and depth
		// 45.25 print as 270.5/45.2, because (int)452.5 - 450 is 2.
		if (cachedHash == null) {
			ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
			StringBuilder sb = new StringBuilder();
			try {
				sb.append(bundle.getString("TYPE.XKTA"));
				sb.append("-TAD-");
				int w = (int) width;
				sb.append(w);
				if (width != w) {
					sb.append('.');
					sb.append((int) (10.0f * width) - (10 * w));
				}
				sb.append('/');
				int d = (int) depth;
				sb.append(d);
				if (depth != d) {
					sb.append('.');
					sb.append(Math.abs((int) (10.0f * depth) - (10 * d)));
				}
				sb.append('-');
				sb.append(bundle.getString("MATERIAL." + System180.materialCode(appearanceId)));
			} catch (MissingResourceException mre) {
			}
			cachedHash = sb.toString();
		}
		return cachedHash;
	}

	@Override
	public String getBaseKey() {
		if (cachedKey == null) {
			StringBuilder sb = new StringBuilder("XKTA");
			sb.append(padToFourDigits(width));
			sb.append(padToFourDigits(depth));
			padTo(sb, 14);
			sb.append(System180.materialCode(appearanceId));
			cachedKey = sb.toString();
		}
		return cachedKey;
	}

	@Override
	protected void restoreState(HashMap map, int nodeType) {
		super.restoreState(map, kind);
	}

}
