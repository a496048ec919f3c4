/*
 * Scene node for a screw identified by its two sizes and its appearance: the constructor stores
 * them and builds geometry once, resize does nothing, and the surface always shows the default
 * appearance. getLocalizedName and getBaseKey format those values into strings cached until
 * cleared.
 */
package net.raltaren.system;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

/**
 * Screw part of type IIS (ISO 7380).
 */
public class IIS extends SceneNode implements
		java.io.Externalizable {
	private static final long serialVersionUID = 0;

	/**
	 * Constructor for External Serialization...
	 */
	public IIS() {
	}

	/**
	 * The length argument is stored as width, and both name and key print it as the second size.
	 */
	public IIS(float length, float height, int appearanceId) {
		// General settings
		this.width = length;
		this.height = height;
		this.appearanceId = appearanceId;

		// Initialize Scene Graph Components
		initGraph(nodeType);
		rebuildGeometry();
	}

	/**
	 * Overrides
	 */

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
		// with bit 1 of target set, pass on only if bit 4 is set and the id is odd
		if ((target & 1) == 1 && ((target & 4) == 0 || (appearanceId & 1) == 0))
			return;
		// Example: target 5 with id 2561 reaches the superclass, target 1 never does, and any even
		// target always does.
		super.setAppearance(appearanceId, target, edit);
	}

	@Override
	public String getLocalizedName(Locale locale) {
		if (cachedHash == null) {
			ResourceBundle rbAt = ResourceBundle.getBundle("AT", locale);
			StringBuilder strb = new StringBuilder();

			try {
				// TYPE
				strb.append(rbAt.getString("TYPE.IIS"));
			} catch (MissingResourceException ex) {
			}

			// These parts are appended even when TYPE.IIS is missing, since only the type lookup
			// is in the try. Sizes are cut to whole numbers, e.g. height 8 and width 16.5 give
			// M8x16.
			strb.append("-IS");

			strb.append("-M");
			strb.append((int) height);
			strb.append("x");
			strb.append((int) width);
			strb.append("-ISO 7380");

			strb.append('-');
			strb.append(System180.appearanceCode(appearanceId));

			cachedHash = strb.toString();
		}
		return cachedHash;
	}

	@Override
	public String getBaseKey() {
		if (cachedKey == null) {
			// Height is printed unpadded and width through padToFourDigits, before the fixed 7380
			// and the appearance code.
			StringBuilder key = new StringBuilder("IIS" + "_M"
					+ (int) height + padToFourDigits(width) + "7380");

			key.append(System180.appearanceCode(appearanceId));
			cachedKey = key.toString();
		}
		return cachedKey;
	}

}
