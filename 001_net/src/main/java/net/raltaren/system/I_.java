/*
 * Defines a part whose only size in its label and key is its depth. It is given appearance code
 * 2561 when constructed and is drawn with the default appearance.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Vector3f;

public class I_ extends Component2 implements Externalizable {

	private static final long serialVersionUID = 0L;

	public I_ () {
	}
	
	public I_ (
			float w, float h, float d,
			AxisAngle4f rotation,
			Vector3f position
		) {
		// Every part built this way starts with appearance code 2561.
		super( w, h, d, rotation, position, 2561);
	}

	@Override
	public void resize(float w, float h, float d) {
	}

	@Override
	public void refreshAppearance() {

		shapes[0].setAppearance(Appearances.defaultAppearance);
	}
	
	@Override
	public void setAppearance(int appearanceCode, int method, CompoundEdit undoableEdit) {

		// This check is stricter than in the other parts: with bit value 1 set, only code 2561
		// with bit value 4 set passes. For example, method 5 with code 2577 is dropped.
		if( (method & 1) == 1
			&& ((method & 4) == 0
			|| appearanceCode != 2561) ) {
			return;
		}
		else {
			super.setAppearance(appearanceCode, method, undoableEdit);
		}
	}

	@Override
	public String getLocalizedName(Locale locale) {
	
		if (cachedLabel == null) {
		
			ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
			StringBuffer buffer = new StringBuffer();
			try {
				buffer.append(bundle.getString( "TYPE.I_") );
			}
			catch (MissingResourceException missingResourceException) {
			}
			buffer.append('-');
			buffer.append("IS");
			buffer.append('-');
			buffer.append("M8x");
			// Depth is truncated; for example, 16.7 gives M8x16.
			buffer.append( (int)depth );
			buffer.append('-');
			buffer.append(System180.codeName( appearanceCode));
			buffer.append('-');
			buffer.append( "ISO 7380" );
	
			cachedLabel = buffer.toString();
	
		}
		return cachedLabel;
	}
	@Override
	public String getKey() {
		
		if (cachedId == null) {

			// The key is I_, the formatted depth, eight underscores, the code name, and the suffix
			// if one is set.
			StringBuffer buffer =  new StringBuffer("I_");
			buffer.append(formatFourDigits(depth));
			buffer.append("________");
			buffer.append(System180.codeName( appearanceCode));

			if (suffix != null) {
				buffer.append(suffix);
			}
			cachedId = buffer.toString();
		}
		return cachedId;
	}
	@Override
	public boolean getLocked() {
		// Always reports unlocked.
		return false;
	}

	public void onAttached() {
	}
}
