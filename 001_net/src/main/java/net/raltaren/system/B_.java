/*
 * Models a sized part that accepts options coded "CM", keeps them in `links`, and folds them into
 * its key and its localized label. Adding or removing an option refreshes the appearance and
 * clears `cachedId` and `cachedLabel`; `resize` also clears both caches. `resize` propagates the
 * same deltas to child components and shifts the part by half of the growth. `onUpdate` keeps at
 * most one ShadowGroup in `innerGroup`, rebuilding it from the given value. `onList` stretches
 * mesh points from a 720 by 430 base shape.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.media.j3d.Geometry;
import javax.media.j3d.Node;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.Point3f;

public class B_ extends Component2 implements Externalizable {

	private static final long serialVersionUID = 0;
	protected int defaultLevel = 2;

	public B_() {
	}

	public B_(float width, float depth, int appearanceCode) {
		this.selected = true;
		this.width = width;
		this.depth = depth;
		this.appearanceCode = appearanceCode;
		buildGraph(defaultLevel);
	}

	public void rebuild(String appearanceCode) {
		setShapeGeometry(Appearances.getGeometry(getTypeName(), -1, this));
		refreshAppearance();
	}

	@Override
	public void onUpdate(float val, int n) {
		// Every existing ShadowGroup is removed first, so repeated calls never stack shadows.
		Enumeration v = innerGroup.getAllChildren();
		while (v.hasMoreElements()) {
			Object o = v.nextElement();
			if (o instanceof ShadowGroup)
				innerGroup.removeChild((Node) o);
		}
		if ((n & 1) != 0) {
			// With bit 1 of n set, one quad is added at height/2 - val, inset along x by val/10
			// truncated. For example, val=35 and depth 430 give i=3 and o=212.
			int i = (int) val / 10;
			float o = depth / 2 - i;
			float k = width / 2;
			float m = height / 2 - val;
			innerGroup.addChild(new ShadowGroup(new Point3f[] { new Point3f(-o, m, k), new Point3f(-o, m, -k),
					new Point3f(o, m, -k), new Point3f(o, m, k), }));
		}
	}

	@Override
	public void addOption(Option i, CompoundEdit edit) {
		// Only codes starting with "CM" are handled; any other option is ignored.
		if (!i.getCode().startsWith("CM"))
			return;
		if (links == null)
			links = new ArrayList();
		if (!links.contains(i)) {
			links.add(i);
			refreshAppearance();
			cachedId = null;
			cachedLabel = null;
			super.addOption(i, edit);
		}
	}

	@Override
	public void removeOption(Option i, CompoundEdit edit) {
		if (!i.getCode().startsWith("CM"))
			return;
		if (links == null)
			return;
		for (int n = 0; n < links.size(); n++) {
			Option link = (Option) links.get(n);
			if (link.equals(i)) {
				links.remove(link);
				refreshAppearance();
				cachedId = null;
				cachedLabel = null;
			}
		}
		super.removeOption(i, edit);
	}

	@Override
	public void setAppearance(int appearanceCode, int flags, CompoundEdit edit) {
		if ((flags & 1) == 1 && ((flags & 2) == 0 || (appearanceCode & 6) == 0))
			return;
		super.setAppearance(appearanceCode, flags, edit);
	}

	@Override
	public void resize(float dx, float dy, float dz) {
		// An all-zero delta returns early, so caches and appearance are left untouched.
		if (dx == 0 && dy == 0 && dz == 0)
			return;
		width += dx;
		height += dy;
		depth += dz;
		if (childGroup != null) {
			Enumeration v = childGroup.getAllChildren();
			while (v.hasMoreElements())
				((Component2) v.nextElement()).resize(dx, dy, dz);
		}
		cachedId = null;
		cachedLabel = null;
		// x moves by half of the depth change and z by half of the width change, matching the axis
		// pairing in `onList`.
		translate(dz / 2, 0, dx / 2, null);
		reapplyAppearance();
	}

	@Override
	public void setShapeGeometry(Geometry geometry) {
		super.setShapeGeometry(geometry);
		// The secondary geometry uses a fixed name, so it does not change with the linked options.
		shapes[1].setGeometry(Appearances.getGeometry("B__1", 7, this));
		refreshAppearance();
	}

	@Override
	public void onList(ArrayList points, int level) {
		// points outside the centre band move by half the size difference to 430 x 720
		float o = (depth - 430) / 2;
		float i = (width - 720) / 2;
		for (int n = 0; n < points.size(); n++) {
			Point3f p = (Point3f) points.get(n);
			p.x += (p.x > 50 ? o : p.x < -50 ? -o : 0);
			p.z += (p.z > 50 ? i : p.z < -50 ? -i : 0);
		}
	}

	@Override
	public String getLocalizedName(Locale locale) {
		if (cachedLabel == null) {
			ResourceBundle i = ResourceBundle.getBundle("AT", locale);
			StringBuffer s = new StringBuffer();
			try {
				s.append(i.getString("TYPE.B_"));
				s.append('-');
				s.append("B2");
				s.append('-');
				// Width is truncated here, so a fractional width is not shown in the label.
				s.append((int) width);
				s.append('/');
				s.append((int) depth);
				s.append('-');
				s.append(i.getString("MATERIAL." + System180.getMaterialCode(appearanceCode)));
				if (suffix != null) {
					s.append('-');
					s.append(i.getString("SUFFIX." + suffix));
				}
				if (links != null) {
					for (int n = 0; n < links.size(); n++) {
						String code = ((Option) links.get(n)).getCode();
						// A missing option string stops the remaining options from being appended,
						// and the shorter label is cached.
						s.append("-" + i.getString("OPTION." + code));
					}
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
			StringBuffer id = new StringBuffer("B_");
			// Layout is "B_", four-digit width, four-digit depth, "____", material code, optional
			// suffix, then "|" plus each option code in link order.
			id.append(formatFourDigits(width));
			id.append(formatFourDigits(depth));
			id.append("____");
			id.append(System180.getMaterialCode(appearanceCode));
			if (suffix != null)
				id.append(suffix);
			if (links != null) {
				for (int n = 0; n < links.size(); n++) {
					String code = ((Option) links.get(n)).getCode();
					id.append("|" + code);
				}
			}
			cachedId = id.toString();
		}
		return cachedId;
	}

	@Override
	protected void restoreState(HashMap hash, int level) {
		// The level is raised to at least `defaultLevel` before restoring.
		super.restoreState(hash, Math.max(level, defaultLevel));
	}

}
