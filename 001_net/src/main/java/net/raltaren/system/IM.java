/*
 * Defines a part drawn with the default appearance, with a fixed label text and a key built from
 * its appearance code name and suffix. Size, rotation, position and appearance code go straight to
 * the superclass constructor.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Vector3f;

public class IM extends Component2 implements Externalizable {

	private static final long serialVersionUID = 0L;

	public IM() {
		super();
	}
	
	public IM (
			float w, float h, float d,
			AxisAngle4f rotation,
			Vector3f position,
			int appearanceCode
		) {
		super( w, h, d, rotation, position, appearanceCode );
	}
		
	@Override
	public void refreshAppearance() {

		shapes[0].setAppearance(Appearances.defaultAppearance);
	}

	@Override
	public void setAppearance(int appearanceCode, int method, CompoundEdit undoableEdit) {

		// The change is dropped when bit value 1 is set, unless bit value 4 is also set and the
		// code is odd. For example, method 5 with an odd code passes.
		if( (method & 1) == 1
		&& ((method & 4) == 0
			|| (appearanceCode & 1) == 0) ) {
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
				// When the type key is missing it is left out and the fixed text still follows,
				// giving a label that starts with -HM.
				buffer.append(bundle.getString( "TYPE.IM") );
			}
			catch (MissingResourceException missingResourceException) {
			}
			buffer.append('-');
			buffer.append("HM");
			buffer.append('-');
			buffer.append("M8");
			buffer.append('-');
			buffer.append(System180.codeName( appearanceCode));
			buffer.append('-');
			buffer.append( "DIN 917" );
	
			cachedLabel = buffer.toString();
	
		}
		return cachedLabel;
	}

	@Override
	public String getKey() {
		
		if (cachedId == null) {

			// The key is IM padded with twelve underscores, then the code name, then the suffix
			// when one is set.
			StringBuffer buffer =  new StringBuffer("IM____________");
			buffer.append(System180.codeName( appearanceCode));
			if(suffix != null) {
				buffer.append(suffix);
			}
			cachedId = buffer.toString();
		}
		return cachedId;
	}
}
