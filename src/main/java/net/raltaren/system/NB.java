/*
 * NB is a fixed-size Component2 with a left or right hand suffix and appearance code 0x0a01 by
 * default. It carries an extra height2 value through save and restore. Only option PB0301 is
 * accepted; it switches shapes[0] to appearance 0x0a11. Each option change clears key and
 * cachedLabel, so getPrefix and getLocalizedName rebuild. resize does nothing, so the size set by
 * the constructor stays.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;

public class NB extends Component2 implements Externalizable {
	private static final long serialVersionUID = 0L;

	/**
	 * Used as the depth in the constructor.
	 */
	public static final int STANDARD_HEIGHT = 32;
	
	static final String LEFT_SUFFIX = "L";
	static final String RIGHT_SUFFIX = "R";
	
	/**
	 * Taken from the constructor's height argument instead of this.height, and saved under state
	 * key 160.
	 */
	int height2;

	/** A no-argument constructor required for externalization. */
	public NB() {
		super();
	}
	
	/**
	 * Width, height and depth get the fixed values 20, 20 and 32. The suffix is assigned directly,
	 * not through adjustSuffix, so getNameWithIndex sees RIGHT_SUFFIX only for that constant or an
	 * interned R literal.
	 */
	public NB(int height, String suffix) {
		this.width = 20;
		this.height = 20;
		this.depth = STANDARD_HEIGHT;
		this.appearanceCode = 0x0a01;
		this.height2 = height;
		this.suffix = suffix;
		this.initGroups(this.shapeCount);
		this.refreshAllGeometries();
	}

	/**
	 * Other ids and duplicate options are ignored without notifying super.
	 */
	public void addOption(Option option, CompoundEdit edit) {
		String id = option.getId();
		if (id.equals("PB0301")) {
			if (options == null) options = new ArrayList();
			if (!options.contains(option)) {
				options.add(option);
				resetAppearance();
				// reset title
				this.key = null;
				this.cachedLabel = null;
				// notify super
				super.addOption(option, edit);
			}
		}
	}
	
	/**
	 * Super is notified whenever the list exists, even when nothing matched.
	 */
	public void removeOption(Option option, CompoundEdit edit) {
		String id = option.getId();
		if (id.equals("PB0301")) {
			if (options != null) {
				for (int i = 0; i < options.size(); i++) {
					Option obj = options.get(i);
					if (obj.equals(option)) {
						options.remove(obj);
						resetAppearance();
						// reset title
						this.key = null;
						this.cachedLabel = null;
					}
				}
				// notify super
				super.removeOption(option, edit);
			}
		}
	}
	
	public void resetAppearance() {
		int code = this.appearanceCode;
		if (this.options != null) {
			int max = options.size();
			for (int i = 0; i < max; i++) {
				Option opt = this.options.get(i);
				String opId = opt.getId();
				if (opId.equals("PB0301")) {
					code = 0x0a11;
				}
			}
		}
		// Looked up with a null name, so only the code selects the appearance.
		Appearance ap = AppearanceFactory.getAppearance(null, code);
		this.shapes[0].setAppearance(ap);
	}
	
	/**
	 * With bit 0x0001 in flags, the change proceeds only if flags has 0x0004 and code's lowest bit
	 * is set; otherwise it returns.
	 */
	public void setAppearance(int code, int flags, CompoundEdit edit) {
		if ((flags & 0x0001) == 1) {
			if ((flags & 0x0004) == 0 || (code & 0x0001) == 0) {
				return;
			}
		}
		super.setAppearance(code, flags, edit);
	}
	
	public void resize(float width, float height, float depth, CompoundEdit edit) {
	}
	

	/**
	 * Maps the left or right suffix to the shared constants.
	 */
	protected String adjustSuffix(String sfx) {
		// Returns the constant instance for an equal string, so the == test in getNameWithIndex
		// can match; other values pass through.
		if (sfx != null) {
			if (sfx.equals(LEFT_SUFFIX)) return LEFT_SUFFIX;
			if (sfx.equals(RIGHT_SUFFIX)) return RIGHT_SUFFIX;
		}
		return sfx;
	}
	
	public int getGeometryFlags(int index) {
		return 0;
	}
	
	public String getNameWithIndex(int index) {
		// Identity comparison that relies on the suffix being the RIGHT_SUFFIX instance.
		if (this.suffix == RIGHT_SUFFIX) return "NBR";
		else return "NB";
	}

	public String getLocalizedName(Locale locale) {
		if (this.cachedLabel == null) {
			ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
			StringBuilder sb = new StringBuilder();
			try {
				sb.append(bundle.getString("TYPE.NB"));
				// type
				sb.append('-');
				sb.append("NB");
				// material
				sb.append('-');
				sb.append(System180.getProductCode(this.appearanceCode));
				if (this.suffix != null) {
					// hand
					sb.append('-');
					// Hand text comes from SUFFIX.L or SUFFIX.R. A missing key stops the label
					// here, and the partial text is cached.
					sb.append(bundle.getString("SUFFIX."+this.suffix));
				}
				// options
				if (options != null) {
					int max = options.size();
					for (int i = 0; i < max; i++) {
						Option opt = options.get(i);
						String opId = opt.getId();
						sb.append(" " + bundle.getString("OPTION."+opId));
					}
				}
			}
			catch (MissingResourceException mre) {}
			this.cachedLabel = sb.toString();
		}
		return this.cachedLabel;
	}
	
	public String getPrefix() {
		if (this.key == null) {
			// The head is a fixed string because NB has no size in its key. Product code, suffix
			// and |-separated option ids follow it.
			StringBuilder sb = new StringBuilder("NB____________");
			// material
			sb.append(System180.getProductCode(this.appearanceCode));
			if (this.suffix != null) sb.append(this.suffix);
			// options
			if (options != null) {
				int max = options.size();
				for (int i = 0; i < max; i++) {
					Option opt = options.get(i);
					String opId = opt.getId();
					sb.append("|" + opId);
				}
			}
			this.key = sb.toString();
		}
		return this.key;
	}
	
	protected HashMap getStateMap() {
		HashMap stateMap = super.getStateMap();
		stateMap.put(160, this.height2);
		return stateMap;
	}

	protected void restoreState(HashMap stateMap, int index) {
		// height2
		Object obj = stateMap.get(160);
		// Read before the base restore; a missing or non-Integer value leaves height2 unchanged.
		if (obj instanceof Integer) this.height2 = ((Integer)obj).intValue();
		// normal call
		super.restoreState(stateMap, this.shapeCount);
	}
	
}
