/*
 * Defines a rail whose geometry stretches only along z with its width, and whose shape appearance
 * follows its options, not the appearances passed to it. Only option PB0301 is handled. Adding or
 * removing it updates the option list, recomputes the appearance and clears the cached key and
 * label, so both are rebuilt with the change. The suffix, normalised to the shared U or D
 * constants, is part of the geometry name, the label and the key. Resize passes on only the width
 * change.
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

/**
 * A rail of a cabinet. 
 * 
 */
public class JR extends Component2 implements Externalizable {
	
	private static final long serialVersionUID = 0L;
	
	/**
	 * Suffix values; JX.addRail receives D for a rail at the bottom of a column and U for one at
	 * its top.
	 */
	static final String sideUp = "U";
	static final String sideDown = "D";
	
	/**
	 * No-argument constructor for externalization.
	 */
	public JR() {
		super();
	}

	/**
	 * Create a rail.
	 * 
	 * @param w width
	 * @param suffix suffix string
	 */
	public JR(float w, String suffix) {
		super();
		this.locked = true;
		this.width = w;
		this.suffix = suffix;
		// Starting code; resetAppearance later sets it to 2560 or 2561 depending on the option.
		this.appearanceCode = 2561;
		initGroups(this.shapeCount);
		refreshAllGeometries();
	}

	@Override
	public void addOption(Option option, CompoundEdit edit) {
		String id = option.getId();
		// Any other option id is ignored completely, and the superclass is not told of it.
		if (id.equals("PB0301")) {
			if (this.options == null) {
				this.options = new ArrayList();
			}
			// An option already in the list is a duplicate, so nothing happens and the superclass
			// call is skipped too.
			if (!this.options.contains(option)) {
				this.options.add(option);
				resetAppearance();
				// Clearing both caches makes getPrefix and getLocalizedName rebuild their text
				// with the new option.
				this.key = null;
				this.cachedLabel = null;
				super.addOption(option, edit);
			}
		}
	}
	
	@Override
	public void removeOption(Option option, CompoundEdit edit) {
		String id = option.getId();
		// Nothing happens when the id differs or no list exists. Otherwise the superclass is
		// called even if the option was not in the list.
		if (id.equals("PB0301") && this.options != null) {
			for (int i = 0; i < this.options.size(); i++) {
				Option o = this.options.get(i);
				if (o.equals(option)) {
					this.options.remove(o);
					resetAppearance();
					this.key = null;
					this.cachedLabel = null;
				}
			}
			super.removeOption(option, edit);
		}
	}	
	
	@Override
	public void resetAppearance() {
		// The shape gets code 2577 while PB0301 is present and the stored appearanceCode
		// otherwise. The stored code is then set to 2560 with the option and 2561 without it. This
		// changes the product code used by the label and the key.
		int code = this.appearanceCode;
		if (this.options != null) {
			for (int i = 0; i < this.options.size(); i++) {
				Option o = this.options.get(i);
				if (o.getId().equals("PB0301")) {
					code = 2577;
				}
			}
		}
		this.appearanceCode = (code == 2577) ? 2560 : 2561;
		Appearance ap = AppearanceFactory.getAppearance(null, code);
		this.shapes[0].setAppearance(ap);
	}
	
	@Override
	public void setAppearance(int newCode, int applyFlags, CompoundEdit edit) {
		if ((applyFlags & 1) == 1) { 
			// With flag value 1 set, a call goes on only if flag value 4 is also set and newCode
			// is odd.
			if ((applyFlags & 4) == 0 || (newCode & 1) == 0) {
				return;
			}
		}
		super.setAppearance(newCode, applyFlags, edit);
	}

	@Override
	public void applyAppearance(Appearance ap, int faceCode) {
		// the appearance follows the options, see resetAppearance
	}

	@Override
	public String getNameWithIndex(int idx) {
		// idx is ignored: every index gives JR plus the suffix, for example JRU, or plain JR
		// without a suffix.
		StringBuilder mBuf = new StringBuilder("JR"); 
		if (this.suffix != null) {
			mBuf.append(this.suffix);
		}
		return mBuf.toString();
	}
	
	/**
	 * @see net.raltaren.system.Component2#adjustSuffix(java.lang.String)
	 */
	@Override
	protected String adjustSuffix(String suffix) {
		// U and D map to the shared constants; any other value, including null, is returned
		// unchanged.
		if (suffix != null) {
			if (suffix.equals(JR.sideUp)) {
				return JR.sideUp;
			} else if (suffix.equals(JR.sideDown)) {
				return JR.sideDown;
			}
		}
		return suffix;
	}
	
	/**
	 * Refresh the rail's geometry. 
	 */
	@Override
	public void applyCoordinateList(ArrayList coordList, int dir) {

		// Only z is stretched, by half the width beyond 720: width 1080 moves vertices 180 outward
		// on each side. Vertices from z = -90 to 90 do not move.
		float wl = (this.width - 720f) / 2f;

		// Points in the caller's list are changed in place; dir is not used.
		for (int i = 0; i < coordList.size(); i++) {
			Point3f p = (Point3f)coordList.get(i);
			if (p.z > 90f) {
				p.z += wl;
			} else if (p.z < -90f) {
				p.z -= wl;
			}
		}
	}

	/**
	 * Resize the rail.
	 * Only the width can be changed.
	 * 
	 * @param dw width adjustment
	 * @param dh height adjustment (ignored)
	 * @param dd depth adjustment (ignored)
	 * @param edit undoable edit
	 */
	@Override
	public void resize(float dw, float dh, float dd, CompoundEdit edit) {
		super.resize(dw, 0, 0, edit);
	}
	
	@Override
	public String getBaseName() {
		return "FLR";
	}

	@Override
	public String getLocalizedName(Locale l) {
		if (this.cachedLabel == null) {
			ResourceBundle bundle =  ResourceBundle.getBundle("AT", l);
			StringBuilder mBuf = new StringBuilder();
			try {
				
				// Everything is inside one try, so the first missing key stops the label there and
				// keeps what was already appended. For example, a missing SUFFIX entry leaves
				// type, base name, width, material and options.
				mBuf.append(bundle.getString("TYPE.JR")); 
				mBuf.append('-');
				mBuf.append(getBaseName()); 
				mBuf.append('-');
				mBuf.append((int)this.width);
				mBuf.append('-');
				// The material entry is looked up by the product code of appearanceCode, which
				// resetAppearance sets from the option.
				mBuf.append(bundle.getString("MATERIAL." + System180.getProductCode(this.appearanceCode) )); 
				if (this.options != null) {
					for (int i = 0; i < this.options.size(); i++) {
						String id = this.options.get(i).getId();
						mBuf.append(" " + bundle.getString("OPTION." + id));
					}
				}
				if (this.suffix != null) {
					mBuf.append(" " + bundle.getString("SUFFIX.JR" + this.suffix));
				}
			} catch (MissingResourceException mre) {
				// no resource
			}
			this.cachedLabel = mBuf.toString();
		}
		return this.cachedLabel;
	}
	
	@Override
	public String getPrefix() {
		if (this.key == null) {
			// The key is JR, the padded width, underscore padding, the product code, the suffix,
			// and then each option id after a bar, such as ...|PB0301.
			StringBuilder keyBuf = new StringBuilder("JR");
			keyBuf.append(padToFourDigits(this.width));
			padUnderscores(keyBuf, 14);
			keyBuf.append(System180.getProductCode(this.appearanceCode));
			if (this.suffix != null) {
				keyBuf.append(this.suffix);
			}
			if (this.options != null) {
				for (int i = 0; i < this.options.size(); i++) {
					String id = this.options.get(i).getId();
					keyBuf.append("|" + id);
				}
			}
			this.key = keyBuf.toString();
		}
		return this.key;
	}
	
	@Override
	protected void restoreState(HashMap props, int count) {
		// Passes shapeCount, not count.
		super.restoreState(props, this.shapeCount);
	}
}
