/*
 * Scene node for a screw whose only varying size is depth. It has only the no-argument
 * constructor, ignores resize, reports itself not editable and always shows the default
 * appearance. The localized name and base key print depth together with the appearance code and
 * cache the result.
 */
package net.raltaren.system;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

/**
 * Screw part of type I_ (ISO 7380).
 */
public class I_ extends SceneNode implements java.io.Externalizable {
	private static final long serialVersionUID = 0;

	/**
	 * Constructor for External Serialization...
	 */
	public I_() {
	}

	@Override
	public void resize(float width, float height, float depth, CompoundEdit edit) {
		// nop
	}

	@Override
	public void refreshAppearance() {
		shapes[0].setAppearance(Appearances.DEFAULT_APPEARANCE);
	}

	@Override
	public void setAppearance(int appearanceId, int target, CompoundEdit edit) {
		// with bit 1 of target set, pass on only if bit 4 is set and the id is 2561
		if ((target & 1) == 1 && ((target & 4) == 0 || appearanceId != 2561))
			return;
		// Example: target 5 with id 2561 passes, target 5 with id 2577 is dropped, and target 0
		// passes any id.
		super.setAppearance(appearanceId, target, edit);
	}

	@Override
	public String getLocalizedName(Locale locale) {
		if (cachedHash == null) {
			ResourceBundle rbAt = ResourceBundle.getBundle("AT", locale);
			StringBuilder strb = new StringBuilder();

			try {
				// TYPE
				strb.append(rbAt.getString("TYPE.I_"));
			} catch (MissingResourceException ex) {
			}

			strb.append('-');
			strb.append("IS");

			strb.append('-');
			// Depth is cut to a whole number, e.g. 30.7 prints M8x30; the M8 part is fixed.
			strb.append("M8x" + (int) depth);

			strb.append('-');
			strb.append(System180.appearanceCode(appearanceId));

			strb.append('-');
			strb.append("ISO 7380");
			cachedHash = strb.toString();
		}
		return cachedHash;
	}

	@Override
	public String getBaseKey() {
		if (cachedKey == null) {
			// Depth goes through padToFourDigits between I_ and the underscore filler, ahead of
			// the appearance code and the optional suffix.
			StringBuilder key = new StringBuilder(
					"I_" + padToFourDigits(depth) + "________");

			key.append(System180.appearanceCode(appearanceId));

			if (suffix != null)
				key.append(suffix);
			cachedKey = key.toString();
		}
		return cachedKey;
	}

	@Override
	public boolean getEditable() {
		return false;
	}

	/**
	 * Has nothing to reset; calling it has no effect.
	 */
	public void reset() {
	}
}
