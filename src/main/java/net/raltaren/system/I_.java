/*
 * Defines an unselectable part that ignores resize and whose label and key both contain its depth.
 * The label shows the depth truncated to an int. Appearance requests pass a flag-bit filter, and
 * the label and key are cached after they are first built.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

/**
 * An M8 screw.
 * 
 */
public class I_ extends Component2 implements Externalizable {

	private static final long serialVersionUID = 0L;

	/**
	 * Empty override, so resize calls leave width, height and depth unchanged.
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
		if ((applyFlags & 1) == 1) { 
			// With flag value 1 set, only code 2561 together with flag value 4 reaches the
			// superclass. Any other code is dropped.
			if ((applyFlags & 4) == 0 || newCode != 2561) {
				return;
			}
		}
		super.setAppearance(newCode, applyFlags, edit);
	}	

	public void reset() {
	}

	@Override
	public String getLocalizedName(Locale l) {
		if (this.cachedLabel == null) {
			ResourceBundle bundle =  ResourceBundle.getBundle("AT", l);
			StringBuilder mBuf = new StringBuilder();
			try {
				mBuf.append(bundle.getString("TYPE.I_")); 
			} catch (MissingResourceException mre) {
				// no resource
			}
			mBuf.append('-');
			mBuf.append("IS"); 
			mBuf.append('-');
			mBuf.append("M8x");
			// The cast truncates, so a depth of 30.7 shows as M8x30.
			mBuf.append((int)this.depth);
			mBuf.append('-');
			mBuf.append(System180.getProductCode(this.appearanceCode));
			mBuf.append('-');
			mBuf.append("ISO 7380");  
			this.cachedLabel = mBuf.toString();
		}
		return this.cachedLabel;
	}

	@Override
	public String getPrefix() {
		if (this.key == null) {
			StringBuilder keyBuf = new StringBuilder("I_");
			keyBuf.append(padToFourDigits(depth));
			keyBuf.append("________");
			keyBuf.append(System180.getProductCode(appearanceCode));
			if (this.suffix != null) {
				keyBuf.append(this.suffix);
			}
			this.key = keyBuf.toString();
		}
		return this.key;
	}

	@Override
	public boolean isSelectable() {
		return false;
	}
}
