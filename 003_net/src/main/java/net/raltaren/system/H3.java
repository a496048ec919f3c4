/*
 * Extends the H2 node with a KeyCabinet lock indicator and a lock option. The suffix takes a DL,
 * DR, EL or ER form from the mirror and invert flags, or is DC, LC, RC or EA, and it drives the
 * shape name, localized name and base key. initGraph adds the indicator to shapeGroup.
 * applyLinkOption, setOptionLK and restoreState keep the indicator in step with the first OptionLK
 * in the option list, and setLinkCode forwards a mask to it. The base key leaves lock options out,
 * so parts that differ only in their lock share one key.
 */
package net.raltaren.system;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Vector3f;

/**
 * H2 variant with a lock key option and the suffixes DL, DR, EL, ER, DC, LC,
 * RC and EA.
 */
public class H3 extends H2 implements java.io.Externalizable, LK {
	private static final long serialVersionUID = 0;
	/**
	 * Graph level used by the constructor and by every restore, whatever level the caller asks
	 * for.
	 */
	protected int defaultSize = 2;

	/**
	 * Codes
	 */
	static final String DL_CODE = "DL";
	static final String DR_CODE = "DR";
	static final String EL_CODE = "EL";
	static final String ER_CODE = "ER";
	static final String DC_CODE = "DC";
	static final String LC_CODE = "LC";
	static final String RC_CODE = "RC";
	static final String EA_CODE = "EA";

	/**
	 * Members
	 */
	KeyCabinet lockIndicator;

	/**
	 * Constructor for External Serialization...
	 */
	public H3() {
	}

	/**
	 * Runs after H2's no-argument constructor; it repeats H2's setup but builds the graph at
	 * defaultSize and starts with suffix ER.
	 */
	public H3(float width, float height, float depth, AxisAngle4f rotation,
			Vector3f translation) {
		// General settings
		this.width = width;
		this.height = height;
		this.depth = depth;
		this.rotation = rotation;
		this.translation = translation;
		this.appearanceId = 2561;

		// Initialize Scene Graph Components
		initGraph(defaultSize);

		// Set System180 Mesh Transform
		if (rotation != null) transform.setRotation(rotation);
		if (translation != null) transform.setTranslation(translation);
		transformGroup.setTransform(transform);

		// Set suffix
		suffix = ER_CODE;
	}

	@Override
	protected void initGraph(int level) {
		// Created after super.initGraph, so the indicator goes into shapeGroup as that call leaves
		// it; each initGraph call makes a new KeyCabinet.
		super.initGraph(level);
		createLockIndicator();
	}

	private void createLockIndicator() {
		lockIndicator = new KeyCabinet(1, width, depth);
		shapeGroup.addChild(lockIndicator);
	}

	@Override
	public OptionLK getOptionLK() {
		if (options != null) {
			for (Object option : options) {
				// Returns the first OptionLK in list order, or null when there is none or the list
				// is null.
				if (option instanceof OptionLK) return (OptionLK) option;
			}
		}
		return null;
	}

	@Override
	public void setLinkCode(int code) {
		lockIndicator.applyMask(code);
	}

	@Override
	public void applyLinkOption(String key, int code, CompoundEdit edit) {
		// The stage comes from lockBitmask, so suffix and inverted must be set before linking;
		// createKey runs even when addOption finds the option already present.
		OptionLK optionLK = OptionLK.fromCode(key, lockBitmask());
		addOption(optionLK, edit);
		lockIndicator.createKey(optionLK);
	}

	public int lockBitmask() {
		// RC gives 0x4 and LC gives 0x8; every other suffix gives 0x1 when inverted and 0x2
		// otherwise, e.g. ER, not inverted, gives 0x2.
		return (suffix == RC_CODE) ? 0x4 : ((suffix == LC_CODE) ? 0x8 : ((inverted) ? 0x1 : 0x2));
	}

	@Override
	public void setOptionLK(String optionLK, CompoundEdit edit) {
		OptionLK oldOptionLK = getOptionLK();
		// Without an existing lock option nothing happens.
		if (oldOptionLK == null) return;
		// The old key is read before removal so the undo edit can put it back.
		String oldOptionLKCode = LK.keyOf(oldOptionLK);
		// replace optionLK in list
		removeOption(oldOptionLK, null);
		// The replacement keeps the old option's stage instead of recomputing lockBitmask.
		OptionLK newOptionLK = OptionLK.fromCode(optionLK, oldOptionLK.stage);
		addOption(newOptionLK, null);
		lockIndicator.updateLabel(newOptionLK);
		// postEdit
		if (edit != null) {
			try {
				// The recorded edit calls setOptionLK again with the old or new code and a null
				// edit, so undo and redo add no further edits.
				Class<?>[] paramTypes = {String.class, CompoundEdit.class};
				Object[] oldParams = {oldOptionLKCode, null};
				Object[] newParams = {optionLK, null};
				Method setOptionLK = this.getClass().getMethod("setOptionLK", paramTypes);
				edit.addEdit(new ReflectiveEdit(this, setOptionLK, oldParams, newParams));
			} catch (NoSuchMethodException nsmex) {
				nsmex.printStackTrace();
			} catch (SecurityException sex) {
				sex.printStackTrace();
			}
		}
	}

	/**
	 * Overrides
	 */
	@Override
	public void refreshAppearance() {
		// refresh surfaceAppearance
		int appearanceId = this.appearanceId;
		if (options != null) {
			for (int i = 0; i < options.size(); i++) {
				if (((Option) options.get(i)).getCode().equals("PB0301"))
					appearanceId = 2577;
			}
		}
		// Same PB0301 rule as H2; shapes[1] always gets the default appearance.
		String shapeName = getShapeName(0);
		shapes[0].setAppearance(Appearances.getAppearance(shapeName, appearanceId));
		shapes[1].setAppearance(Appearances.DEFAULT_APPEARANCE);
	}

	/**
	 * Only the eight H3 codes are mapped to constants here; H2's codes come back as given, not as
	 * H2's constants.
	 */
	@Override
	protected String transformString(String path) {
		// nop
		if (path != null) {
			if (path.equals(DL_CODE)) {
				return DL_CODE;
			} else if (path.equals(DR_CODE)) {
				return DR_CODE;
			} else if (path.equals(EL_CODE)) {
				return EL_CODE;
			} else if (path.equals(ER_CODE)) {
				return ER_CODE;
			} else if (path.equals(DC_CODE)) {
				return DC_CODE;
			} else if (path.equals(LC_CODE)) {
				return LC_CODE;
			} else if (path.equals(RC_CODE)) {
				return RC_CODE;
			} else if (path.equals(EA_CODE)) {
				return EA_CODE;
			}
		}
		return path;
	}

	@Override
	public void setInverted(boolean i) {
		if (inverted == i) return;
		inverted = i;
		// Unlike H2, inverting recomputes the suffix from both flags, so a DC, LC, RC or EA suffix
		// is replaced by DL, DR, EL or ER.
		setSuffix();
		rebuildGeometry();
		this.translate(0, inverted ? -height : height, 0, null);
	}

	@Override
	public void setMirrored(boolean m) {
		if (mirrored == m) return;
		// D and E forms swap and keep their side letter; DC becomes RC, LC or RC become DC, and EA
		// stays as it is.
		mirrored = m;
		cachedKey = null;
		cachedHash = null;
		// flip suffix
		if (suffix == DL_CODE) {
			suffix = EL_CODE;
		} else if (suffix == DR_CODE) {
			suffix = ER_CODE;
		} else if (suffix == EL_CODE) {
			suffix = DL_CODE;
		} else if (suffix == ER_CODE) {
			suffix = DR_CODE;
		} else if (suffix == DC_CODE) {
			suffix = RC_CODE;
		} else if (suffix == LC_CODE | suffix == RC_CODE) {
			suffix = DC_CODE;
		}
		rebuildGeometry();
	}

	/**
	 * mirrored selects the D forms and inverted the L side, e.g. mirrored and not inverted gives
	 * DR; both caches are cleared because the suffix feeds them.
	 */
	private void setSuffix() {
		this.cachedKey = null;
		this.cachedHash = null;
		if (mirrored)
			this.suffix = inverted ? DL_CODE : DR_CODE;
		else
			this.suffix = inverted ? EL_CODE : ER_CODE;
	}

	@Override
	public String getShapeName(int gradient) {
		// return shape name string depending on geometric parameters
		StringBuilder strb = new StringBuilder("H3");
		// EA shares the ER shape, and a positive gradient is appended: suffix EA with gradient 2
		// gives H3_ER_2, while a null suffix with gradient 0 gives just H3.
		if (suffix != null) {
			strb.append('_');
			strb.append(suffix == EA_CODE ? ER_CODE : suffix);
		}
		if (gradient > 0) {
			strb.append('_');
			strb.append(gradient);
		}
		return strb.toString();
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
				strb.append(rbAt.getString((suffix == EA_CODE ? "TYPE.H3_EA" : "TYPE.H3")));
				strb.append('-');

				strb.append(suffix == EA_CODE ? "SGIA"
						: "SGI");
				strb.append('-');

				// APPEARANCE
				strb.append(System180.appearanceCode(appearanceId));

				// SUFFIX
				if (suffix != null) {
					strb.append('-');
					// LC and RC borrow the EL and ER suffix texts; every other suffix looks up
					// SUFFIX plus the suffix directly.
					if (suffix == LC_CODE) {
						strb.append(rbAt.getString("SUFFIX." + EL_CODE));
					} else if (suffix == RC_CODE) {
						strb.append(rbAt.getString("SUFFIX." + ER_CODE));
					} else {
						strb.append(rbAt.getString("SUFFIX." + suffix));
					}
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
			// As in H2, a missing key leaves the partial text cached.
			cachedHash = strb.toString();
		}
		return cachedHash;
	}

	@Override
	public String getBaseKey() {
		if (cachedKey == null) {
			StringBuilder key = new StringBuilder("H3____________");

			key.append(System180.appearanceCode(appearanceId));

			if (suffix != null) {
				// LC and RC are keyed as EL and ER, so each pair shares a base key.
				if (suffix == LC_CODE) {
					key.append(EL_CODE);
				} else if (suffix == RC_CODE) {
					key.append(ER_CODE);
				} else {
					key.append(suffix);
				}
			}

			if (options != null) {
				for (int i = 0; i < options.size(); i++) {
					Option o = (Option) options.get(i);
					// Lock options are skipped, unlike in H2's key.
					if (!(o instanceof OptionLK))
						key.append('|' + o.getCode());
				}
			}

			cachedKey = key.toString();
		}
		return cachedKey;
	}

	@Override
	protected void restoreState(HashMap state, int level) {
		// The caller's level is replaced by defaultSize; H2 then applies its own minimum, which
		// leaves 2.
		super.restoreState(state, defaultSize);
		OptionLK oLK = getOptionLK();
		// Runs after the superclass restore, so the lock key is rebuilt from the option list that
		// restore leaves in place.
		if (oLK != null) lockIndicator.createKey(oLK);
	}
}
