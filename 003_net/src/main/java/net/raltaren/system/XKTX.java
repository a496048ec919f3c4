/*
 * Represents a child node whose two shapes take their geometry either from an OptionTX suffix or,
 * without one, from a width of 220 or 263. XKTW creates these with an OptionTX and removes them by
 * matching getSlot, which falls back to slot2 when no option is set. collectState saves the option
 * under key 161, and restoreState reads it back along with an Integer slot under key 160. Names
 * and keys follow the same split between option suffix and fixed width.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

public class XKTX extends ShapeNode implements Externalizable {

	private static final long serialVersionUID = 0L;
	
	protected int defaultKind = 2;
	
	int slot2;

	OptionTX option;

	public XKTX() {
		super();
	}
	
	public XKTX(OptionTX option, float l, float d) {
		super();
		this.option = option;
		width = l;
		depth = d;
		this.appearanceId = 3329;
		initGraph(defaultKind);
		rebuildGeometry();
	}
	
	/**
	 * Returns the option's variant when an option is set, otherwise slot2. slot2 stays 0 unless
	 * restoreState found an Integer under key 160.
	 */
	public int getSlot() {
		if (option != null)
			return option.variant;
		return slot2;
	}

	@Override
	public void refreshAppearance() {
		shapes[0].setAppearance(Appearances.connectorAppearance);
		shapes[1].setAppearance(Appearances.connectorTrimAppearance);
	}

	@Override
	public void setAppearance(int change, int flags, CompoundEdit ce) {
		if (((flags & 1) == 1)
				&& (((flags & 2) == 0) || ((change & 0xe) == 0)))
			return;
		super.setAppearance(change, flags, ce);
	}

	@Override
	public int getGeometryFlags(int flags) {
		return 0;
	}

	@Override
	public String getShapeName(int index) {
		return "";
	}
	
	@Override
	public void rebuildGeometry() {
		if (option != null) {
			StringBuilder sb = new StringBuilder("XKTX");
			sb.append(option.getSuffix());
			String s = sb.toString();
			shapes[0].setGeometry(Appearances.getGeometry(s, 0, this));
			shapes[1].setGeometry(Appearances.getGeometry(s + "_1", 0, this));
		} else {
			if (width == 220) {
				shapes[0].setGeometry(Appearances.getGeometry("XKTX0111", 0, this));
				shapes[1].setGeometry(Appearances.getGeometry("XKTX0111_1", 0, this));
			}
			if (width == 263) {
				shapes[0].setGeometry(Appearances.getGeometry("XKTX1111", 0, this));
				shapes[1].setGeometry(Appearances.getGeometry("XKTX1111_1", 0, this));
			}
		}
		refreshAppearance();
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
				if (option != null)
					sb.append(bundle.getString("TYPE.XKTX." + option.getSuffix()));
				else {
					// Without an option and with any other width, only the material text follows
					// the dash.
					if (width == 220)
						sb.append(bundle.getString("TYPE.XKTX.0111"));
					if (width == 263)
						sb.append(bundle.getString("TYPE.XKTX.1111"));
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
			StringBuilder sb = new StringBuilder("XKTX");
			sb.append(padToFourDigits(width));
			
			// Example: width 220 without an option gives XKTX, the padded width, _00111, then the
			// material code. With an option, its suffix follows _0 instead.
			if (option != null) {
				sb.append("_");
				sb.append("0");
				sb.append(option.getSuffix());
			} else {
				if (width == 220f)
					sb.append("_00111");
				if (width == 263f)
					sb.append("_01111");
			}
			sb.append(System180.materialCode(appearanceId));
			cachedKey = sb.toString();
		}
		return cachedKey;
	}

	@Override
	protected HashMap collectState() {
		HashMap map = super.collectState();
		map.put(161, option);
		return map;
	}

	@Override
	protected void restoreState(HashMap map, int nodeType) {
		// super.restoreState always receives defaultKind, whatever nodeType is passed in.
		super.restoreState(map, defaultKind);
		Object o = map.get(160);
		if (o instanceof Integer)
		{
			slot2 = ((Integer) o).intValue();
		}
		o = map.get(161);
		if (o instanceof OptionTX)
			option = (OptionTX) o;
	}


}
