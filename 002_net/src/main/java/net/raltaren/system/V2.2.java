/*
 * Models a fastener piece sized by width and height, with depth limited to two fixed values. The
 * constructor records dimensions and material, creates the shapes and builds geometry, and
 * adjustCoords stretches template points outward from a 270 by 270 base. The name and model code
 * are built on first request and cached in localizedName and modelCode, which resize clears so
 * both are rebuilt with the new size.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.vecmath.Point3f;

public class V2 extends Fastener implements Externalizable {

	private static final long serialVersionUID = 0L;

	/**
	 * Used as the shape count at construction and as the child count handed to loadState.
	 */
	protected int kind = 2;

	public V2() {
		super();
	}

	public V2(float width, float height, int color) {
		super();
		redimensioned = true;
		this.width = width;
		this.height = height;
		material = color;
		// Field initializers run right after super() returns, so kind already holds 2 here.
		createShapes(kind);
		rebuildGeometry();
	}

	/**
	 * Sets appearance unless the flags and the material exclude this piece.
	 */
	@Override
	public void setAppearance(int material, int flags, CompoundEdit edit) {
		// Bit 1 of flags turns on filtering, and a filtered call goes through only when bit 2 is
		// also set and the material has bit 2 or 4. Example: flags 3 with material 4 passes, flags
		// 1 always returns early, flags 0 always passes.
		if(((flags & 1) == 1) && (((flags & 2) == 0) || ((material & 6) == 0)))
			return;
		super.setAppearance(material, flags, edit);
	}

	@Override
	public int getPanelCount(int leafCode) {
		return 6;
	}
	
	@Override
	public void adjustCoords(ArrayList coords, int leafCode) {
		// Each half moves by half the growth beyond 270. Example: width 450 gives zm 90, so with
		// bit 0x4 a point at z 100 goes to 190 and one at -100 to -190; a point at exactly 0
		// counts as negative.
		float zm = (width- 270.0f) / 2.0f;
		float ym = (height - 270.0f) / 2.0f;
		for(int i=0; i < coords.size(); i++) {
			Point3f p = (Point3f)coords.get(i);
			if((leafCode & 0x2) != 0)
				p.y += (p.y > 0) ? ym : -ym;
			if((leafCode & 0x4) != 0)
				p.z += (p.z > 0) ? zm : -zm;
		}
	}

	/**
	 * The first set bit among 0x10, 0x100 and 0x1000, tested in that order, picks the range; with
	 * none set every width is rejected.
	 */
	public static boolean isValidWidth(float value, int leafCode) {
		if((leafCode & 0x10) != 0) {
			if((value < 270) || (value > 1170))
				return false;
			else
				return true;
		}
		else if((leafCode & 0x100) != 0) {
			if((value < 270) || (value > 1170))
				return false;
			else
				return true;
		}
		else if((leafCode & 0x1000) != 0) {
			if((value < 270) || (value > 6000))
				return false;
			else
				return true;
		}
		return false;
	}

	@Override
	public boolean isValidHeight(float value, int leafCode) {
		if((leafCode & 0x10) != 0) {
			// Exact float comparison, so for 0x10 only these five heights pass and 360.5 fails.
			if((value == 270) | (value == 360) | (value == 450) | (value == 540) | (value == 720))
				return true;
			else
				return false;
		}
		else if((leafCode & 0x100) != 0) {
			if((value < 270) || (value > 1080))
				return false;
			else
				return true;
		}
		else if((leafCode & 0x1000) != 0) {
			if((value < 270) || (value > 6000))
				return false;
			else
				return true;
		}

		return false;
	}

	@Override
	public boolean isValidDepth(float value, int leafCode) {
		// Only 690 or 870 pass; leafCode does not change the result.
		return isSpecialSize(value, leafCode);
	}
	

	public static boolean isSpecialSize(float value, int leafCode) {
		if((value == 690) | (value == 870))
			return true;
		else
			return false;
	}

	@Override
	public void resize(float deltaWidth, float deltaHeight, float deltaDepth, CompoundEdit edit) {
		// An all-zero resize returns before the cached name and code are cleared.
		if((deltaWidth == 0.0f) && (deltaHeight == 0.0f) && (deltaDepth == 0.0f))
			return;
		width += deltaWidth;
		height += deltaHeight;
		depth += deltaDepth;
		modelCode = null;
		localizedName = null;
		// Shifts by half of each delta, with depth on x, height on y and width on z, the axes
		// adjustCoords uses for height and width.
		translate(deltaDepth / 2.0f, deltaHeight / 2.0f, deltaWidth / 2.0f, null);
		rebuildGeometry();
	}

	@Override
	public String getLocalizedName(Locale locale) {
		if(localizedName == null) {
			ResourceBundle res = ResourceBundle.getBundle("AT", locale);
			StringBuilder b = new StringBuilder();
			try {
				b.append(res.getString("TYPE.V2"));
				b.append('-');
				b.append("STW"); //$NON-NLS-1$
				b.append('-');
				// A fractional width keeps one decimal digit: 450.5 gives w 450 and dig 4505 -
				// 4500 = 5, so "450.5".
				int w = (int)width;
				b.append(w);
				if(width != w) {
					b.append('.');
					int dig = (int)(width*10) - w*10;
					b.append(dig);
				}
				b.append('/');
				b.append((int)height);
				b.append('-');
				b.append(res.getString("MATERIAL."+System180.getMaterialCode(material,1))); //$NON-NLS-1$
				if(suffix != null) {
					b.append('-');
					b.append(res.getString("SUFFIX."+suffix)); //$NON-NLS-1$
				}
			} catch (MissingResourceException e) 
			{/* Ignore this exception. */}
			// If a key is missing, the text appended before the failing lookup is kept and cached
			// as the name.
			localizedName = b.toString();
		}
		return localizedName;
	}

	/** Returns identifying code based on type, dimensions and material. */
	@Override
	public String getModelCode() {
		if(modelCode == null) {
			StringBuilder b = new StringBuilder("V2");
			int w = (int)width;
			b.append(dimensionCode(w));
			if(width != w) {
				b.append('.');
				int dig = (int)(width*10) - w*10;
				b.append(dig);
			}
			b.append(dimensionCode(height));
			appendCode(b,14);
			b.append(System180.getMaterialCode(material,1));
			if(suffix != null) b.append(suffix);
			modelCode = b.toString();
		}
		return modelCode;
	}

	@Override
	protected void loadState(HashMap state, int defChildCount) {
		// The fixed kind is passed instead of defChildCount.
		super.loadState(state, kind);
	}
}
