/*
 * A screw part built from a width, height and appearance code: resizing has no effect, a reset
 * always applies AppearanceFactory.screwAppearance, appearance changes pass a flag filter, and the
 * label and article key are built from height, width and product code and cached on first use.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

/**
 * A button head screw.
 *
 */
public class IIS extends Component2 implements Externalizable {

	private static final long serialVersionUID = 0L;

	/**
	 * No-argument constructor for externalization.
	 */
	public IIS() {
		super();
	}
	
	/**
	 * Create a button head screw.
	 * 
	 * @param widthMM screw width in mm
	 * @param heightMM screw height in mm
	 * @param materialCode material code
	 */
	public IIS(float widthMM, float heightMM, int materialCode) {
		super();
		this.width = widthMM;
		this.height = heightMM;
		this.appearanceCode = materialCode;
		initGroups(shapeCount);
		refreshAllGeometries();
	}
	
	/**
	 * Size changes are ignored, so the screw keeps the width and height given at construction.
	 */
	@Override
	public void resize(float dw, float dh, float dd, CompoundEdit edit) {
	}
	
	@Override
	public void resetAppearance() {
		this.shapes[0].setAppearance(AppearanceFactory.screwAppearance);
	}

	@Override
	public void setAppearance(int newCode, int applyFlags, CompoundEdit edit) {
		// With bit 1 of applyFlags set, the change goes through only if bit 4 is also set and
		// newCode is odd: flags 5 with 2561 passes, flags 1 with 2577 is dropped.
		if ((applyFlags & 1) == 1) { 
			if ((applyFlags & 4) == 0 || (newCode & 1) == 0) {
				return;
			}
		}
		super.setAppearance(newCode, applyFlags, edit);
	}
	
	@Override
	public String getLocalizedName(Locale l) {
		if (this.cachedLabel == null) {
			ResourceBundle bundle =  ResourceBundle.getBundle("AT", l);
			StringBuilder mBuf = new StringBuilder();
			// A missing TYPE.IIS key leaves the type name out; the rest of the label is still
			// built.
			try {
				mBuf.append(bundle.getString("TYPE.IIS")); 
			} catch (MissingResourceException mre) {
			}
			mBuf.append("-IS"); 
			mBuf.append("-M");
			// The casts truncate, so height 10 and width 3.5 give M10x3.
			mBuf.append((int)this.height); 
			mBuf.append("x");
			mBuf.append((int)this.width); 
			mBuf.append("-ISO 7380"); 
			mBuf.append('-');
			mBuf.append(System180.getProductCode(this.appearanceCode));
			this.cachedLabel = mBuf.toString();
		}
		return this.cachedLabel;
	}
	
	@Override
	public String getPrefix() {
		if (this.key == null) {
			StringBuilder keyBuf = new StringBuilder("IIS"); 
			keyBuf.append("_M");
			keyBuf.append((int)height);
			keyBuf.append(padToFourDigits(width));
			keyBuf.append("7380"); 
			keyBuf.append(System180.getProductCode(this.appearanceCode));
			this.key = keyBuf.toString();
		}
		return this.key;
	}	
}
