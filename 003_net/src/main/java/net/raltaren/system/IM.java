/*
 * Scene node for a nut whose constructor passes size, pose and gradient straight to SceneNode's
 * constructor. The surface always shows the default appearance, and the localized name is fixed
 * text around the appearance code, so it does not depend on the sizes. The base key adds the
 * appearance code and, when set, the suffix after a fixed prefix; both strings are cached once
 * built.
 */
package net.raltaren.system;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Vector3f;

/**
 * Nut part of type IM (DIN 917).
 */
public class IM extends SceneNode implements java.io.Externalizable {
	private static final long serialVersionUID = 0;

	/**
	 * Constructor for External Serialization...
	 */
	public IM() {
	}

	public IM(float length, float height, float width,
			AxisAngle4f rotation, Vector3f translation, int gradient) {
		super(length, height, width, rotation, translation, gradient);
	}

	/**
	 * Overrides
	 */
	@Override
	public void refreshAppearance() {
		shapes[0].setAppearance(Appearances.DEFAULT_APPEARANCE);
	}

	@Override
	public void setAppearance(int appearanceId, int target, CompoundEdit edit) {
		// with bit 1 of target set, pass on only if bit 4 is set and the id is odd
		if ((target & 1) == 1 && ((target & 4) == 0 || (appearanceId & 1) == 0))
			return;
		// Example: target 5 with an odd id reaches the superclass, target 1 never does, and any
		// even target always does.
		super.setAppearance(appearanceId, target, edit);
	}

	@Override
	public String getLocalizedName(Locale locale) {
		if (cachedHash == null) {
			ResourceBundle rbAt = ResourceBundle.getBundle("AT", locale);
			StringBuilder strb = new StringBuilder();

			try {
				// TYPE
				strb.append(rbAt.getString("TYPE.IM"));
			} catch (MissingResourceException ex) {
			}

			// Appended outside the try, so a missing TYPE.IM still yields the rest: -HM-M8-, the
			// appearance code, then -DIN 917.
			strb.append('-');
			strb.append("HM");

			strb.append('-');
			strb.append("M8");

			strb.append('-');
			strb.append(System180.appearanceCode(appearanceId));

			strb.append('-');
			strb.append("DIN 917");
			cachedHash = strb.toString();
		}
		return cachedHash;
	}

	@Override
	public String getBaseKey() {
		if (cachedKey == null) {
			StringBuilder key = new StringBuilder("IM____________");

			key.append(System180.appearanceCode(appearanceId));

			if (suffix != null)
				key.append(suffix);

			// A null suffix adds nothing to the key.
			cachedKey = key.toString();
		}
		return cachedKey;
	}
}
