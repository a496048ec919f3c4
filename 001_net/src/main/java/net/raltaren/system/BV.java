/*
 * Models a configurable part whose size, material and attached options together determine its
 * geometry, lookup keys, labels and price. Only options whose code starts with "KD" are accepted;
 * they are kept in order in `links` and drive the type name, the option names, `isFixedSize` and
 * the price sum. `getKey` and `getLocalizedName` build their strings lazily into `cachedId` and
 * `cachedLabel`. Every option change clears both caches so they are rebuilt from the current
 * state. `onList` stretches mesh points from a 270-unit base shape to the actual width and depth.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.media.j3d.Geometry;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.Point3f;

public class BV extends Component2 implements Externalizable {

	private static final long serialVersionUID = 0;
	/**
	 * Used both for the initial `buildGraph` and for every `restoreState`, whatever level the
	 * caller asks for.
	 */
	protected int defaultLevel = 2;

	public BV() {
	}

	public BV(float width, float depth, int appearanceCode) {
		this.selected = true;
		this.width = width;
		this.depth = depth;
		this.appearanceCode = appearanceCode;
		buildGraph(defaultLevel);
	}

	/**
	 * Geometry is looked up by `getTypeName`, so the mesh follows the currently linked options.
	 */
	public void rebuild(String appearanceCode) {
		setShapeGeometry(Appearances.getGeometry(getTypeName(), -1, this));
		refreshAppearance();
	}

	@Override
	public void addOption(Option i, CompoundEdit edit) {
		// Options with other codes are dropped without reaching the superclass, so nothing is
		// recorded in the edit.
		if (!i.getCode().startsWith("KD"))
			return;
		if (links == null)
			links = new ArrayList();
		if (!links.contains(i)) {
			links.add(i);
			// Both caches must be cleared because the key and the label depend on the option list.
			cachedId = null;
			cachedLabel = null;
			super.addOption(i, edit);
		}
	}

	@Override
	public void removeOption(Option i, CompoundEdit edit) {
		if (!i.getCode().startsWith("KD"))
			return;
		if (links == null)
			return;
		for (int n = 0; n < links.size(); n++) {
			Option link = (Option) links.get(n);
			if (link.equals(i)) {
				links.remove(link);
				cachedId = null;
				cachedLabel = null;
			}
		}
		// The superclass is notified even when no matching link was found.
		super.removeOption(i, edit);
	}

	@Override
	public void refreshAppearance() {
		// Only the first shape takes the material appearance; every other non-null shape gets the
		// shared secondary appearance.
		if (shapes.length > 0)
			shapes[0].setAppearance(Appearances.getAppearance("B", appearanceCode));
		for (int n = 1; n < shapes.length; n++) {
			if (shapes[n] != null)
				shapes[n].setAppearance(Appearances.secondaryAppearance);
		}
	}

	@Override
	public void setAppearance(int appearanceCode, int flags, CompoundEdit edit) {
		// With bit 1 of `flags` set, the change goes through only if bit 2 is also set and
		// `appearanceCode` has bit 2 or bit 4 set. For example, flags=1 is ignored, and flags=3
		// with code 4 is applied.
		if ((flags & 1) == 1 && ((flags & 2) == 0 || (appearanceCode & 6) == 0))
			return;
		super.setAppearance(appearanceCode, flags, edit);
	}

	@Override
	public void onList(ArrayList points, int level) {
		// points outside the centre band move by half the size difference to 270
		float o = (depth - 270) / 2;
		float i = (width - 270) / 2;
		for (int n = 0; n < points.size(); n++) {
			Point3f p = (Point3f) points.get(n);
			if (p.x > 45)
				p.x += o;
			else if (p.x < -45)
				p.x -= o;
			if (p.z > 45)
				p.z += i;
			else if (p.z < -45)
				p.z -= i;
		}
	}

	@Override
	public void setShapeGeometry(Geometry geometry) {
		super.setShapeGeometry(geometry);
		shapes[1].setGeometry(Appearances.getGeometry(getTypeName() + "_1", 7, this));
	}

	@Override
	public String getTypeName() {
		// For example, two links with type ids "A" and "B" give "BVAB".
		StringBuffer s = new StringBuffer("BV");
		if (links != null) {
			for (int n = 0; n < links.size(); n++) {
				Option i = (Option) links.get(n);
				s.append(i.getTypeId());
			}
		}
		return s.toString();
	}

	@Override
	public boolean isFixedSize() {
		if (links != null && links.size() > 0)
			return true;
		return false;
	}

	@Override
	public String[] getOptionNames() {
		// Returns null rather than an empty array when no option was ever added.
		String[] a = null;
		if (links != null) {
			a = new String[links.size()];
			for (int n = 0; n < links.size(); n++) {
				Option o = (Option) links.get(n);
				a[n] = o.getCode();
			}
		}
		return a;
	}

	@Override
	public float getWeight() {
		System.out.println(this + ".getNonStandardPrice()");
		// The base price is keyed by the first 16 characters of `getKey`, and `substring` throws
		// if the key is shorter than that.
		String s = getKey().substring(0, 16);
		float p = System180.getPrice(s, false);
		System.out.println(" p:" + p);
		if (links != null) {
			for (int n = 0; n < links.size(); n++) {
				Option i = (Option) links.get(n);
				float f = System180.getPrice(i.getCode(), false);
				System.out.println("OPT:" + f);
				// A single option with price 0 makes the whole result 0 instead of only skipping
				// that option.
				if (f == 0) {
					return 0;
				}
				p += f;
			}
		}
		return p;
	}

	@Override
	public String getShortName(boolean addSuffix) {
		StringBuffer id = new StringBuffer();
		if (links != null) {
			for (int n = 0; n < links.size(); n++) {
				if (n > 0)
					id.append("|");
				Option option = (Option) links.get(n);
				id.append(System180.getShortCode(option.getCode(), false));
				if (addSuffix)
					id.append(option.getExtra());
			}
		}
		return id.toString();
	}

	@Override
	public String getDisplayName(Locale locale, boolean addSuffix) {
		StringBuffer id = new StringBuffer();
		if (links != null) {
			for (int n = 0; n < links.size(); n++) {
				if (n > 0)
					id.append("|");
				Option option = (Option) links.get(n);
				id.append(option.describe(locale, addSuffix));
			}
		}
		return id.toString();
	}

	@Override
	public String getLocalizedName(Locale locale) {
		if (cachedLabel == null) {
			ResourceBundle i = ResourceBundle.getBundle("AT", locale);
			StringBuffer s = new StringBuffer();
			try {
				s.append(i.getString("TYPE.BV"));
				s.append('-');
				s.append("VFB");
				s.append('-');
				// A decimal digit is added only for fractional widths. For width 45.5 it is
				// 455-450=5, giving "45.5"; width 45 gives "45".
				int a = (int) width;
				s.append(a);
				if ((int) width != width) {
					s.append('.');
					s.append((int) (width * 10) - (a * 10));
				}
				s.append('/');
				s.append((int) depth);
				s.append('-');
				s.append(i.getString("MATERIAL." + System180.getMaterialCode(appearanceCode)));
				if (suffix != null) {
					s.append('-');
					s.append(i.getString("SUFFIX." + suffix));
				}
			} catch (MissingResourceException e) {
			}
			cachedLabel = s.toString();
		}
		return cachedLabel;
	}

	@Override
	public String getKey() {
		if (cachedId == null) {
			StringBuffer id = new StringBuffer("BV");
			int a = (int) width;
			// Layout is "BV", the four-digit width with an optional one-digit fraction, the
			// four-digit depth, padding to 14 characters, then the material code and the optional
			// suffix.
			id.append(formatFourDigits(a));
			if ((int) width != width) {
				id.append('.');
				int c = (int) (width * 10);
				int b = a * 10;
				id.append(c - b);
			}
			id.append(formatFourDigits(depth));
			padBuffer(id, 14);
			id.append(System180.getMaterialCode(appearanceCode));
			if (suffix != null)
				id.append(suffix);
			cachedId = id.toString();
		}
		return cachedId;
	}

	@Override
	protected void restoreState(HashMap hash, int level) {
		super.restoreState(hash, defaultLevel);
	}

}
