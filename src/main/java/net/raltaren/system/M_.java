/*
 * M_ is a Component2 whose only accepted option is PB0301. While PB0301 is present, shapes[0]
 * takes appearance code 0x0a11. Its key and label are built from depth, suffix, product code and
 * option ids. Adding or removing the option recomputes the appearance and clears key and
 * cachedLabel, so getPrefix and getLocalizedName rebuild their lazily cached strings on the next
 * call. restoreState also lowers depth by 8 when the running version is not newer than the
 * threshold it checks.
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
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

public class M_ extends Component2 implements Externalizable {
	private static final long serialVersionUID = 0L;
	/**
	 * adjustSuffix returns this exact instance for an equal string, which lets getPrefix match it
	 * with ==.
	 */
	static final String handleCode = "H_";
	
	protected Vector3f[] points = null;
	protected AxisAngle4f[] rotations = null;
	
	public M_() {
		super();
	}

	public M_(float depth) {
		super(0f, 0f, depth, null, null);
	}

	/**
	 * Ids other than PB0301 are ignored without notifying super. An option already present by
	 * Option.equals (same class and id) is not added twice. A null id throws NullPointerException
	 * here.
	 */
	public void addOption(Option object, CompoundEdit edit) {
		String id = object.getId();
		if (id.equals("PB0301")) {
			if (options == null) options = new ArrayList();
			if (!options.contains(object)) {
				options.add(object);
				resetAppearance();
				// reset title
				this.key = null;
				this.cachedLabel = null;
				// notify super
				super.addOption(object, edit);
			}
		}
	}
	
	/**
	 * Only PB0301 is handled. Super is notified whenever the list exists, even if no element
	 * matched.
	 */
	public void removeOption(Option object, CompoundEdit edit) {
		String id = object.getId();
		if (id.equals("PB0301")) {
			if (options != null) {
				for (int i = 0; i < options.size(); i++) {
					Option obj = options.get(i);
					if (obj.equals(object)) {
						options.remove(obj);
						resetAppearance();
						// reset title
						this.key = null;
						this.cachedLabel = null;
					}
				}
				// notify super
				super.removeOption(object, edit);
			}
		}
	}
	
	/**
	 * Starts from appearanceCode and switches to 0x0a11 if any option has id PB0301. The
	 * appearance is looked up under the name for index 0 and applied to shapes[0] only.
	 */
	public void resetAppearance() {
		int ac = this.appearanceCode;
		if (this.options != null) {
			int max = options.size();
			for (int i = 0; i < max; i++) {
				Option opt = this.options.get(i);
				String opId = opt.getId();
				if (opId.equals("PB0301")) {
					ac = 0x0a11;
				}
			}
		}
		Appearance ap = AppearanceFactory.getAppearance(this.getNameWithIndex(0), ac);
		this.shapes[0].setAppearance(ap);
	}
	
	public void setAppearance(int ac, int flags, CompoundEdit edit) {
		// With bit 0x0001 in flags, the change goes on only if flags also has 0x0004 and ac has
		// its lowest bit set. For example, flags 0x0001 returns; flags 0x0005 with ac 0x0a11
		// reaches super; with ac 0x0a10 it returns.
		if ((flags & 0x0001) == 1) {
			if ((flags & 0x0004) == 0 || (ac & 0x0001) == 0) {
				return;
			}
		}
		super.setAppearance(ac, flags, edit);
	}
	
	public void setSuffix(String sfx, CompoundEdit edit) {
		super.setSuffix(sfx, edit);
	}
	
	/**
	 * Returns handleCode itself for an equal string; any other value, including null, passes
	 * through unchanged.
	 */
	protected String adjustSuffix(String sfx) {
		if (sfx == null) {}
		else if (sfx.equals(handleCode)) sfx = handleCode;
		return sfx;
	}

	/**
	 * Shifts in place the x of each point whose x is above 45, by depth - 82. For example, depth
	 * 90 moves x 50 to 58, while depth 82 leaves points unchanged.
	 */
	public void applyCoordinateList(ArrayList coord, int zoneIndex) {
		int max = coord.size();
		for (int i = 0; i < max; i++) {
			Point3f pt = (Point3f)coord.get(i);
			if (pt.x > 45) {
				pt.x += (depth - 82f);
			}
		}
	}

	public String getLocalizedName(Locale locale) {
		if (this.cachedLabel == null) {
			ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
			StringBuilder sb = new StringBuilder();
			try {
				// shape
				StringBuilder auxSb = new StringBuilder("TYPE.M_");
				if (this.suffix != null) auxSb.append(suffix);
				sb.append(bundle.getString(auxSb.toString()));
				// key
				sb.append('-');
				auxSb = new StringBuilder("M");
				if (this.suffix != null) auxSb.append(suffix);
				// Underscores are dropped, so suffix H_ gives MH; with no suffix the key is plain
				// M.
				String auxCode = auxSb.toString().replaceAll("_", "");
				sb.append(this.suffix == null ? "M": auxCode);
				// depth
				sb.append('-');
				int auxD = (int)depth;
				// Whole depths print without a fraction (82, not 82.0); others print as a float,
				// such as 82.5.
				if (this.depth != auxD) sb.append(depth);
				else sb.append(auxD);
				// material
				sb.append('-');
				sb.append(System180.getProductCode(this.appearanceCode));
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
			// If a bundle key is missing, the text built up to that point is cached as the label.
			this.cachedLabel = sb.toString();
		}
		return this.cachedLabel;
	}
	
	public String getPrefix() {
		if (this.key == null) {
			StringBuilder sb = new StringBuilder("M_");
			int auxD = (int)depth;
			sb.append(padToFourDigits(auxD));
			if (this.depth != auxD) {
				// decimals
				sb.append('.');
				// One decimal digit, truncated: depth 82.5 gives 825 - 820 = 5, and 82.25 gives
				// 822 - 820 = 2.
				auxD = (int)(depth * 10f) - auxD * 10;
				sb.append(auxD);
			}
			// pad underscores
			padUnderscores(sb, 14);
			// material
			sb.append(System180.getProductCode(appearanceCode));
			if (this.suffix != null) {
				// Identity test that holds for the handleCode instance; that suffix is written as
				// H.
				if (this.suffix == M_.handleCode) sb.append("H");
				else sb.append(this.suffix);
			}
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
	
	/**
	 * After the base restore, depth shrinks by 8 (90 becomes 82) unless System180.currentVersion
	 * is newer than the threshold. The check uses the running version, not one read from stateMap.
	 */
	protected void restoreState(HashMap stateMap, int index) {
		// normal call
		super.restoreState(stateMap, index);
		// fix
		if (System180.isNewerVersion(System180.currentVersion, "8.4.9.9")) {
			// no fixes
		}
		else {
			// "shrinkage"
			this.depth -= 8f;
		}
	}

}
