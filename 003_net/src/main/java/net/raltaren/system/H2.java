/*
 * Scene node for the H2 part, whose look and identity depend on a suffix code and two flags,
 * mirrored and inverted. setMirrored and setInverted change the flags, remap the suffix and
 * rebuild geometry. getShapeName turns suffix and flags into the shape name that refreshAppearance
 * passes to Appearances. The option list keeps only OptionLK options and the option coded PB0301,
 * and PB0301 swaps the surface appearance id. getLocalizedName and getBaseKey cache their text in
 * cachedHash and cachedKey, so the option and mirror setters clear both caches.
 */
package net.raltaren.system;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Vector3f;

/**
 * Screw part of type H2 with the suffixes D, E, DB, LB and RB.
 */
public class H2 extends SceneNode implements java.io.Externalizable {
	private static final long serialVersionUID = 0;
	/**
	 * Lowest graph level for this class: the constructor builds at it and restoreState never
	 * restores below it.
	 */
	protected int minimumLevel = 1;

	/**
	 * Codes
	 */
	static final String D_CODE = "D";
	static final String E_CODE = "E";
	static final String DB_CODE = "DB";
	static final String LB_CODE = "LB";
	static final String RB_CODE = "RB";

	/**
	 * State
	 */
	protected boolean mirrored = false;
	/**
	 * collectState saves these two flags under keys 161 (mirrored) and 162 (inverted); for the
	 * plain suffixes they pick one of four shape names.
	 */
	protected boolean inverted = false;

	/**
	 * Constructor for External Serialization...
	 */
	public H2() {
	}

	/**
	 * Stores size and pose and builds the graph at minimumLevel. It then applies rotation and
	 * translation to the transform, skipping either one when null, and starts with suffix E.
	 */
	public H2(float width, float height, float depth,
			AxisAngle4f rotation, Vector3f translation) {
		// General settings
		this.width = width;
		this.height = height;
		this.depth = depth;
		this.rotation = rotation;
		this.translation = translation;
		this.appearanceId = 2561;

		// Initialize Scene Graph Components
		initGraph(minimumLevel);

		// Set System180 Mesh Transform
		if (rotation != null)
			transform.setRotation(rotation);
		if (translation != null)
			transform.setTranslation(translation);
		transformGroup.setTransform(transform);

		// Set suffix
		suffix = E_CODE;
	}

	@Override
	public void addOption(Option option, CompoundEdit edit) {
		// Only OptionLK instances and the option coded PB0301 are accepted; any other option is
		// ignored without error, and an option already in the list (by equals) is not added twice.
		if (option instanceof OptionLK) {
			if (options == null)
				options = new ArrayList<Option>();
			if (!options.contains(option)) {
				options.add(option);
				// The cached name and key both list the options, so both must be rebuilt.
				cachedKey = null;
				cachedHash = null;
				super.addOption(option, edit);
			}
		} else if (option.getCode().equals("PB0301")) {
			if (options == null)
				options = new ArrayList<Option>();
			if (!options.contains(option)) {
				options.add(option);
				// PB0301 changes the surface id, so the appearance is refreshed here; adding an
				// OptionLK leaves the appearance alone.
				refreshAppearance();
				cachedKey = null;
				cachedHash = null;
				super.addOption(option, edit);
			}
		}
	}

	@Override
	public void removeOption(Option option, CompoundEdit edit) {
		// Same filter as addOption; super.removeOption runs only when a matching entry was
		// actually taken out of the list.
		if (!(option instanceof OptionLK || option.getCode().equals(
				"PB0301")))
			return;
		if (options != null) {
			boolean optionFound = false;
			for (int i = 0; i < options.size(); i++) {
				Option o = (Option) options.get(i);
				if (o.equals(option)) {
					options.remove(o);
					refreshAppearance();
					cachedKey = null;
					cachedHash = null;
					optionFound = true;
				}
			}
			if (optionFound)
				super.removeOption(option, edit);
		}
	}

	/**
	 * Overrides
	 */

	@Override
	public void refreshAppearance() {
		// Local copy: while PB0301 is in the list, 2577 is shown without changing the stored
		// appearanceId, so removing the option brings back the earlier look on the next refresh.
		int appearanceId = this.appearanceId;
		if (options != null) {
			for (int i = 0; i < options.size(); i++) {
				if (((Option) options.get(i)).getCode().equals("PB0301")) {
					appearanceId = 2577;
				}
			}
		}
		Appearance app = Appearances.getAppearance(getShapeName(0), appearanceId);
		shapes[0].setAppearance(app);
	}

	@Override
	public void setAppearance(int appearanceId, int target, CompoundEdit edit) {
		// with bit 1 of target set, pass on only if bit 4 is set and the id is odd
		if ((target & 1) == 1 && ((target & 4) == 0 || (appearanceId & 1) == 0)) {
			// Example: target 5 with id 2561 passes through, target 1 or target 5 with an even id
			// is dropped, and any even target passes.
			return;
		}
		super.setAppearance(appearanceId, target, edit);
	}

	/**
	 * Returns the class's own constant for a string equal to a code, the instance the == checks on
	 * suffix in this class match; other strings and null come back unchanged.
	 */
	@Override
	protected String transformString(String path) {
		// nop
		if (path != null) {
			if (path.equals(D_CODE)) {
				return D_CODE;
			} else if (path.equals(E_CODE)) {
				return E_CODE;
			} else if (path.equals(DB_CODE)) {
				return DB_CODE;
			} else if (path.equals(LB_CODE)) {
				return LB_CODE;
			} else if (path.equals(RB_CODE)) {
				return RB_CODE;
			}
		}
		return path;
	}

	public boolean isInverted() {
		return inverted;
	}

	public void setInverted(boolean i) {
		if (inverted == i)
			return;
		inverted = i;
		rebuildGeometry();
		// Inverting moves the node down by its height and reverting moves it back up, e.g. height
		// 40 gives a y shift of -40, then +40; no undo edit is passed.
		this.translate(0, inverted ? -height : height, 0, null);
	}

	public boolean isMirrored() {
		return mirrored;
	}

	public void setMirrored(boolean m) {
		if (mirrored == m)
			return;
		// Suffix mapping: D and E swap, DB becomes RB, and LB or RB become DB, so mirroring twice
		// from LB ends at DB.
		mirrored = m;
		cachedKey = null;
		cachedHash = null;
		// flip suffix
		if (suffix == D_CODE)
			suffix = E_CODE;
		else if (suffix == E_CODE)
			suffix = D_CODE;
		else if (suffix == DB_CODE)
			suffix = RB_CODE;
		else if (suffix == LB_CODE | suffix == RB_CODE)
			suffix = DB_CODE;
		rebuildGeometry();
	}

	/**
	 * Size is fixed after construction; resize requests are ignored.
	 */
	@Override
	public void resize(float width, float height, float depth, CompoundEdit edit) {
	}

	/**
	 * The B suffixes map to fixed names whatever the flags. Otherwise mirrored picks the D form
	 * and inverted adds F, e.g. both set gives H2DF. The gradient is not used.
	 */
	@Override
	public String getShapeName(int gradient) {
		// return shape name string depending on geometric parameters
		if (suffix == DB_CODE)
			return "H2_DB";
		if (suffix == LB_CODE)
			return "H2_LB";
		if (suffix == RB_CODE)
			return "H2_RB";
		return mirrored ? (inverted ? "H2DF" : "H2D") : (inverted ? "H2F" : "H2");
	}

	@Override
	public int getActiveFlag() {
		return 0;
	}

	@Override
	public boolean getEditable() {
		return false;
	}

	/**
	 * Utility Methods
	 */
	@Override
	public String getLocalizedName(Locale locale) {
		if (cachedHash == null) {
			ResourceBundle rbAt = ResourceBundle.getBundle("AT", locale);
			StringBuilder strb = new StringBuilder();

			try {
				// TYPE
				strb.append(rbAt.getString("TYPE.H2"));
				strb.append('-');

				strb.append("GI");
				strb.append('-');

				// APPEARANCE
				strb.append(System180.appearanceCode(appearanceId));

				// SUFFIX
				if (suffix != null) {
					strb.append('-');
					// Only the first letter counts: D and DB read as D, while E, LB and RB read as
					// E.
					String s = suffix.substring(0, 1);
					if (!s.equals(D_CODE))
						s = E_CODE;
					strb.append(rbAt.getString("SUFFIX." + s));
				}

				// OPTIONS
				if (options != null) {
					for (int i = 0; i < options.size(); i++)
						strb.append(" "
								+ rbAt.getString("OPTION."
										+ ((Option) options.get(i)).getCode()));
				}
			} catch (MissingResourceException ex) {
			}
			// If a bundle key is missing, the build stops and the text appended so far is cached
			// as the name.
			cachedHash = strb.toString();
		}
		return cachedHash;
	}

	@Override
	public String getBaseKey() {
		// H2 hash key
		if (cachedKey == null) {
			// Built from the prefix, the appearance code, the D or E letter reduced as in
			// getLocalizedName, then '|' plus each option code, OptionLK included.
			StringBuilder key = new StringBuilder("H2____________");

			key.append(System180.appearanceCode(appearanceId));

			if (suffix != null) {
				String s = suffix.substring(0, 1);
				if (!s.equals(D_CODE))
					s = E_CODE;
				key.append(s);
			}

			if (options != null) {
				for (int i = 0; i < options.size(); i++)
					key.append('|' + ((Option) options.get(i)).getCode());
			}
			cachedKey = key.toString();
		}
		return cachedKey;
	}

	@Override
	protected HashMap collectState() {
		HashMap map = super.collectState();
		map.put(161, mirrored);
		map.put(162, inverted);
		return map;
	}

	@Override
	protected void restoreState(HashMap state, int level) {
		Boolean temp = (Boolean) state.get(161);
		// A missing entry leaves the current flag unchanged.
		if (temp != null)
			mirrored = temp.booleanValue();
		temp = (Boolean) state.get(162);
		if (temp != null)
			inverted = temp.booleanValue();

		// The level is raised to at least minimumLevel, e.g. 0 becomes 1; the flags are already
		// set when the superclass restore runs.
		super.restoreState(state, Math.max(level, minimumLevel));
	}
}
