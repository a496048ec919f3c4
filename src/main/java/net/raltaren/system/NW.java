/*
 * NW is a Component2 whose constructors set up no shapes or size. It carries an enabled2 flag
 * through save and restore under state key 161. Only option PB0301 is accepted; it switches the
 * appearance to 0x0a11. Each option change clears key and cachedLabel, so getPrefix and
 * getLocalizedName rebuild. resize does nothing.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

public class NW extends Component2 implements Externalizable {
	private static final long serialVersionUID = 0L;
	
	/**
	 * False unless a restored state sets it.
	 */
	protected boolean enabled2 = false;

	/** A no-argument constructor required for externalization. */
	public NW() {
		super();
	}

	/**
	 * Sets only the material; no groups are built here.
	 */
	public NW(int material) {
		super();
		this.appearanceCode = material;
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
		// Skipped while shapes is null; an option change before shapes exist only updates the list
		// and clears the cached strings.
		if (this.shapes != null) {
			this.shapes[0].setAppearance(AppearanceFactory.getAppearance(null, ac));
		}
	}
	
	/**
	 * With bit 0x0001 in flags, the change goes on only if flags has 0x0004 and ac's lowest bit is
	 * set.
	 */
	public void setAppearance(int ac, int flags, CompoundEdit edit) {
		if ((flags & 0x0001) == 1) {
			if ((flags & 0x0004) == 0 || (ac & 0x0001) == 0) {
				return;
			}
		}
		super.setAppearance(ac, flags, edit);
	}
	
	public void resize(float width, float height, float depth, CompoundEdit edit) {
	}

	public String getLocalizedName(Locale locale) {
		if (this.cachedLabel == null) {
			ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
			StringBuilder sb = new StringBuilder();
			try {
				sb.append(bundle.getString("TYPE.NW"));
				// type
				sb.append('-');
				sb.append("NW");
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
			this.cachedLabel = sb.toString();
		}
		return this.cachedLabel;
	}
	
	public String getPrefix() {
		if (this.key == null) {
			// Fixed head because NW has no size in its key. Product code, any suffix and
			// |-separated option ids follow it.
			StringBuilder sb = new StringBuilder("NW____________");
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
		stateMap.put(161, this.enabled2);
		return stateMap;
	}

	protected void restoreState(HashMap stateMap, int index) {
		// enabled2
		Boolean obj = (Boolean)stateMap.get(161);
		if (obj != null) this.enabled2 = obj.booleanValue();
		// normal call
		super.restoreState(stateMap, this.shapeCount);
	}
	
}
