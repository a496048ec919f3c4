/*
 * Handles a node sized by width alone. Above threshold, its single shape switches to a wider
 * geometry name and listed points are stretched along x. Any option is accepted. Each add or
 * remove calls refreshAppearance, which rewrites appearanceId according to whether a PB0301 option
 * is present. It then clears cachedKey and cachedHash so the name and key pick up the new material
 * and option codes. setAppearance and resize are empty, so only options change the look.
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
import org.jogamp.vecmath.Point3f;

public class XKUP extends ShapeNode implements Externalizable {

	private static final long serialVersionUID = 0L;
	
	protected int kind = 1;
	
	/**
	 * Width above which the wider shape is used and points are stretched.
	 */
	protected int threshold = 810;
	
	public XKUP() {
		super();
	}
		
	public XKUP(float width) {
		super();
		this.width = width;
		this.appearanceId = 2561;
		initGraph(kind);
		rebuildGeometry();
	}
	
	@Override
	public void refreshAppearance() {
		// appearanceId ends as 2560 while a PB0301 option is present and 2561 otherwise, so
		// materialCode in the name and key follows the option. The shape itself is painted with
		// 2577 or with the id held before this call.
		int c = appearanceId;
		if (options != null) {
			for (int i = 0; i < options.size(); ++i) {
				if (options.get(i).getCode().equals("PB0301"))
					c = 2577;
			}
		}
		appearanceId = (c == 2577) ? 2560 : 2561;
		Appearance ap = Appearances.getAppearance(getShapeName(0), c);
		shapes[0].setAppearance(ap);
	}

	@Override
	public void setAppearance(int change, int flags, CompoundEdit ce) {}

	@Override
	public void onList(ArrayList org, int flags) {
		// Example: width 900 gives a delta of -45, so x -100 becomes -55 and x 100 becomes 55. An
		// x of 0 is left alone, and widths up to 810 change nothing.
		if (width > threshold)
		{	
			float delta = (width - 990f) / 2f;
			for (int i = 0; i < org.size(); ++i)
			{
				Point3f p = (Point3f) org.get(i);
				if (p.x < 0)
					p.x -= delta;
				else if (p.x > 0)
					p.x += delta;
			}
		}
	}
	
	@Override
	public int getGeometryFlags(int flags) {
		return 1;
	}

	@Override
	public String getShapeName(int index) {
		if (width > threshold)
			return "XKU_720";
		else
			return "XKU_540";
	}

	@Override
	public void addOption(Option option, CompoundEdit ce) {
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

	@Override
	public void removeOption(Option option, CompoundEdit ce) {
		String code = option.getCode();
		if (options != null) {
			for (int i = 0; i < options.size(); ++i) {
				Option opt = (Option) options.get(i);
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
	public void resize(float width, float depth, float height, CompoundEdit ce) {}

	@Override
	public String getLocalizedName(Locale locale) {
		// Here the bundle lookup sits inside the try, so a missing bundle also leaves a partial
		// name, which is then cached.
		if (cachedHash == null) {
			StringBuilder sb = new StringBuilder();
			try {
				ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
				sb.append(bundle.getString("TYPE.XKUP"));
				// SM0000 text is placed before the width and PB0301 text after the material. Other
				// option codes add nothing to the name.
				if (options != null) {
					for (int i = 0; i < options.size(); ++i) {
						String code = options.get(i).getCode();
						if (code.equals("SM0000"))
							sb.append(" " + bundle.getString("OPTION." + code));
					}
				}
				sb.append('-');
				sb.append("UPTK");
				sb.append('-');
				int w = (int) width;
				// A fractional width is written with float formatting, for example 900.5, and a
				// whole one as an int, for example 900.
				if (width != w)
					sb.append(width);
				else
					sb.append(w);
				sb.append('-');
				sb.append(bundle.getString("MATERIAL." + System180.materialCode(appearanceId)));
				if (options != null) {
					for (int i = 0; i < options.size(); ++i) {
						String code = options.get(i).getCode();
						if (code.equals("PB0301"))
							sb.append(" " + bundle.getString("OPTION." + code));
					}
				}
			} catch (MissingResourceException mre) {
			}
			cachedHash = sb.toString();
		}
		return cachedHash;
	}
	
	@Override
	public String getBaseKey() {
		if (cachedKey == null) {
			StringBuilder sb = new StringBuilder("XKUP__");
			sb.append(padToFourDigits(width));
			padTo(sb, 14);
			sb.append(System180.materialCode(appearanceId));
			// Every option code is appended in list order, so the same options added in a
			// different order give a different key.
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
