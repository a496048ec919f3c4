/*
 * N3 is an N2 that keeps all the grid, option and appearance behaviour and changes only the name
 * strings. Its localized name uses TYPE.N3 and NOG, and its key starts with N3 instead of N2. The
 * rest of each string is built exactly as in N2: truncated width, product code (localized only for
 * 0x0d01), suffix and option ids.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class N3 extends N2 implements Externalizable {
	private static final long serialVersionUID = 0L;
	
	static int defaultCount = 2;

	/** A no-argument constructor required for externalization. */
	public N3() {
		super();
	}

	public N3(int flags, int material) {
		super(flags, material);
	}

	/**
	 * Cached until an option change clears cachedLabel; a missing bundle key leaves the partial
	 * text as the label.
	 */
	public String getLocalizedName(Locale locale) {
		if (this.cachedLabel == null) {
			ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
			StringBuilder sb = new StringBuilder();
			try {
				sb.append(bundle.getString("TYPE.N3"));
				sb.append('-');
				sb.append("NOG");
				sb.append('-');
				sb.append((int)this.width);
				sb.append('-');
				if (this.appearanceCode == 0x0d01) {
					sb.append(bundle.getString("MATERIAL."+System180.getProductCode(this.appearanceCode)));
				}
				else {
					sb.append(System180.getProductCode(this.appearanceCode));
				}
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
			StringBuilder sb = new StringBuilder("N3");
			sb.append(padToFourDigits(this.width));
			// pad underscores
			padUnderscores(sb, 14);
			sb.append(System180.getProductCode(appearanceCode));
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
	
	/**
	 * Passes rows in place of index, and N2.restoreState forwards rows again to the base class.
	 */
	protected void restoreState(HashMap stateMap, int index) {
		// normal call
		super.restoreState(stateMap, this.rows);
	}
	
}
