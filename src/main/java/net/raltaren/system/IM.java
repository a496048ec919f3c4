/*
 * Defines a fixed 10 by 10 by 10 part whose label and key are built from constant text plus the
 * product code of its appearance code, then kept in cached fields. Appearance requests pass a
 * flag-bit filter before reaching the superclass, and a reset puts the shared screw appearance on
 * its single shape.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

/**
 * A cap nut.
 *
 */
public class IM extends Component2 implements Externalizable {

	private static final long serialVersionUID = 0L;

	/**
	 * No-argument constructor for externalization.
	 */	
	public IM() {
		super();
	}
	
	/**
	 * Create a cap nut.
	 * 
	 * @param materialCode material code
	 */
	public IM(int materialCode) {
		super();
		this.width = 10f;
		this.height = 10f;
		this.depth = 10f;
		this.appearanceCode = materialCode;
		// Groups are set up before refreshAllGeometries runs, sized by the inherited shapeCount.
		initGroups(shapeCount);
		refreshAllGeometries();
	}
	
	@Override
	public void resetAppearance() {
		this.shapes[0].setAppearance(AppearanceFactory.screwAppearance);
	}

	@Override
	public void setAppearance(int newCode, int applyFlags, CompoundEdit edit) {
		// With flag value 1 set, only calls that also carry flag value 4 and an odd newCode go on.
		// For example, flags 5 with 2561 pass and flags 1 return. Without flag value 1 every call
		// reaches the superclass.
		if ((applyFlags & 1) == 1) { 
			if ((applyFlags & 4) == 0 || (newCode & 1) == 0) {
				return;
			}
		}
		super.setAppearance(newCode, applyFlags, edit);
	}
	
	@Override
	public String getLocalizedName(Locale l) {
		// Built once, then returned from the cache until cachedLabel is set back to null.
		if (this.cachedLabel == null) {
			ResourceBundle bundle =  ResourceBundle.getBundle("AT", l);
			StringBuilder mBuf = new StringBuilder();
			try {
				// If TYPE.IM is missing, the label starts with the dash.
				mBuf.append(bundle.getString("TYPE.IM")); 
			} catch (MissingResourceException mre) {
			}
			mBuf.append('-');
			mBuf.append("HM"); 
			mBuf.append('-');
			mBuf.append("M8"); 
			mBuf.append('-');
			mBuf.append(System180.getProductCode(this.appearanceCode));
			mBuf.append('-');
			mBuf.append("DIN 917"); 
			this.cachedLabel = mBuf.toString();
		}
		return this.cachedLabel;
	}
	
	@Override
	public String getPrefix() {
		if (this.key == null) {
			StringBuilder keyBuf = new StringBuilder("IM____________"); 
			keyBuf.append(System180.getProductCode(this.appearanceCode));
			if (this.suffix != null) {
				keyBuf.append(this.suffix);
			}
			this.key = keyBuf.toString();
		}
		return this.key;
	}	
}
