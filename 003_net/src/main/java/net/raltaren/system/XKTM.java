/*
 * Keeps a fixed-size node whose only accepted option code is PB0301. While that option is present,
 * its single shape is painted with appearance id 2577, and the appearanceId field stays unchanged.
 * addOption and removeOption keep the lazily created options list free of duplicates. Each change
 * calls refreshAppearance and clears cachedKey and cachedHash, so getBaseKey, which lists every
 * option code, is rebuilt on the next call. Appearance requests are filtered by flag bits before
 * they reach ShapeNode, and resize and onList do nothing.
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

public class XKTM extends ShapeNode implements Externalizable {

	protected int kind = 1;
	
	private static final long serialVersionUID = 0L;

	public XKTM() {
		super();
	}
	
	public XKTM(float width, float depth) {
		super();
		this.width = width;
		this.depth = depth;
		this.appearanceId = 2561;
		initGraph(kind);
		rebuildGeometry();
	}
	
	@Override
	public void addOption(Option option, CompoundEdit ce) {
		// Any other code is silently ignored. An option already in the list, compared by equals,
		// is neither added again nor passed to super a second time.
		if (option.getCode().equals("PB0301")) {
			if (options == null)
				options = new ArrayList<Option>();
			if (!options.contains(option)) {
				options.add(option);
				refreshAppearance();
				cachedKey = null;
				cachedHash = null;
				super.addOption(option, ce);
			}
		}
	}
	
	@Override
	public void removeOption(Option option, CompoundEdit ce) {
		// super.removeOption runs for every PB0301 request once the list exists, even when no
		// entry matched.
		if (option.getCode().equals("PB0301") && options != null) {
			for (int i = 0; i < options.size(); ++i) {
				Option opt = options.get(i);
				if (opt.equals(option)) {
					options.remove(opt);
					refreshAppearance();
					cachedKey = null;
					cachedHash = null;
				}
			}
			super.removeOption(option, ce);
		}
	}
	
	@Override
	public void refreshAppearance() {
		// Starts from appearanceId and switches to 2577 if any option carries PB0301. The
		// appearance is looked up under getShapeName(0).
		int c = appearanceId;
		if (options != null) {
			for (int i = 0; i < options.size(); ++i) {
				if (options.get(i).getCode().equals("PB0301"))
					c = 2577;
			}
		}
		Appearance ap = Appearances.getAppearance(getShapeName(0) , c);
		shapes[0].setAppearance(ap);
	}

	@Override
	public void setAppearance(int change, int flags, CompoundEdit ce) {
		// Returns early when bit 1 of flags is set, unless bit 4 is set and change has bit 1. For
		// example, flags 5 with change 1 reaches super.
		if (((flags & 1) == 1) && (((flags & 4) == 0) || ((change & 1) == 0)))
			return;
		super.setAppearance(change, flags, ce);
	}

	@Override
	public void onList(ArrayList org, int flags) {
	}
	
	@Override
	public int getGeometryFlags(int flags) {
		return 3;
	}

	@Override
	public void resize(float width, float depth, float height, CompoundEdit ce) {
	}

	@Override
	public String getLocalizedName(Locale locale) {
		if (cachedHash == null) {
			ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
			StringBuilder sb = new StringBuilder();
			try {
				sb.append(bundle.getString("TYPE.XKTM"));
				int w = (int) width;
				sb.append(w);
				if (width != w) {
					sb.append('.');
					sb.append((int) (10.0f * width) - (10 * w));
				}
				sb.append('/');
				int d = (int) depth;
				sb.append(d);
				if (depth != d) {
					sb.append('.');
					sb.append(Math.abs((int) (10.0f * depth) - (10 * d)));
				}
				sb.append('-');
				sb.append(bundle.getString("MATERIAL." + System180.materialCode(appearanceId)));
			} catch (MissingResourceException mre) {
			}
			cachedHash = sb.toString();
		}
		return cachedHash;
	}

	@Override
	public String getBaseKey() {
		if (cachedKey == null) {
			StringBuilder sb = new StringBuilder("XKTM");
			sb.append(padToFourDigits(width));
			sb.append(padToFourDigits(depth));
			padTo(sb, 14);
			sb.append(System180.materialCode(appearanceId));
			
			// Option codes follow the material code in list order, each prefixed with |, so the
			// key ends with |PB0301 while that option is present.
			if (options != null) {
				for (int i = 0; i < options.size(); ++i)
					sb.append("|" + options.get(i).getCode());
			}
			
			cachedKey = sb.toString();
		}
		return cachedKey;
	}

	@Override
	protected void restoreState(HashMap map, int nodeType) {
		super.restoreState(map, kind);
	}

}
