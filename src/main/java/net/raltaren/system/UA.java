/*
 * Models an auxiliary unit part whose only handled option is PB0301, which switches its appearance
 * code from 0xA01 to 0xA11. Accepted options are kept in the options list. Each add or remove
 * resets the appearance and clears key and cachedLabel, so getPrefix and getLocalizedName rebuild
 * them with the option ids. applyCoordinateList stretches the mesh sideways by depth, and
 * setAppearance filters which appearance changes reach the superclass.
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

/**
 * Auxiliary unit module element.
 */
public class UA extends Component2 implements Externalizable {
	private static final long serialVersionUID = 0L;
	final static String LEFT = "L", RIGHT = "R";

	public UA() {
	}

	public UA(float depth, String suffix) {
		super();
		// New units start locked with appearance 0xA01. Groups are made with shapeCount before the
		// geometry is refreshed.
		this.locked = true;
		this.depth = depth;
		this.suffix = suffix;
		appearanceCode = 0xA01;
		initGroups(shapeCount);
		refreshAllGeometries();
	}

	@Override
	public void addOption(Option option, CompoundEdit edit) {
		// Other option ids are ignored. A PB0301 already in the list is not added again, so the
		// caches and super are touched only on a real change.
		if (option.getId().equals("PB0301")) {
			if (options == null)
				options = new ArrayList<Option>();
			if (!options.contains(option)) {
				options.add(option);
				resetAppearance();
				key = cachedLabel = null;
				super.addOption(option, edit);
			}
		}
	}

	@Override
	public void removeOption(Option option, CompoundEdit edit) {
		String id = option.getId();
		if (id.equals("PB0301") && options != null) {
			// Every stored entry equal to the option is removed. super.removeOption is called even
			// when nothing matched.
			for (int i = 0; i < options.size(); i++) {
				Option existing = options.get(i);
				if (existing.equals(option)) {
					options.remove(existing);
					resetAppearance();
					key = cachedLabel = null;
				}
			}
			super.removeOption(option, edit);
		}
	}

	@Override
	public void resetAppearance() {
		// Example: with PB0301 present the shape gets code 0xA11; without it, it gets
		// appearanceCode, which the constructor sets to 0xA01.
		int code = appearanceCode;
		if (options != null)
			for (int i = 0; i < options.size(); i++) {
				Option option = options.get(i);
				if (option.getId().equals("PB0301"))
					code = 0xA11;
			}
		Appearance appearance = AppearanceFactory.getAppearance(
				null, code);
		shapes[0].setAppearance(appearance);
	}

	@Override
	public void setAppearance(int code, int flags, CompoundEdit edit) {
		// Example: flags 5 with code 0xA01 pass, because bit 2 is set and the code is odd. Flags 1
		// are always skipped, and flags without bit 0 always pass.
		if ((flags & 1) == 1
				&& ((flags & 4) == 0 || ((code & 1) == 0)))
			return; // skip unless the flags select this part's appearance
		super.setAppearance(code, flags, edit);
	}

	@Override
	public void applyAppearance(Appearance appearance, int partCode) {
	}

	@Override
	protected String adjustSuffix(String s) {
		if (s != null) {
			if (s.equals(LEFT))
				return LEFT;
			if (s.equals(RIGHT))
				return RIGHT;
		}
		// L and R come back as is, and any other value, null included, is also returned unchanged.
		return s;
	}

	/**
	 * Moves points on either side of x = 180 outwards by half the depth
	 * beyond 430.
	 */
	@Override
	public void applyCoordinateList(ArrayList coordList, int flags) {
		// Example: depth 500 gives a delta of 35, so x = 300 becomes 335 and x = 60 becomes 25,
		// widening the part by 70. Points at exactly 180 stay put, and depth 430 changes nothing.
		float delta = (depth - 430f) / 2f; // one side only
		for (int i = 0; i < coordList.size(); ++i) {
			Point3f point = (Point3f) coordList.get(i);
			if (point.x > 180f)
				point.x += delta;
			else if (point.x < 180f)
				point.x -= delta;
		}
	}

	@Override
	public String getBaseName() {
		return "AFU";
	}

	@Override
	public String getLocalizedName(Locale locale) {
		if (cachedLabel == null) { // not yet created
			ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
			StringBuilder label = new StringBuilder();
			try {
				label.append(bundle.getString("TYPE.UA"));
				label.append('-');
				label.append(getBaseName());
				label.append("-T:");
				// The depth is truncated to an integer after the "T:" marker.
				label.append((int) depth);
				label.append('-');
				label.append(bundle.getString("MATERIAL."
						+ System180.getProductCode(appearanceCode)));
				if (options != null)
					for (int i = 0; i < options.size(); i++) {
						// Each option's localized name follows a space, in list order.
						String s = options.get(i).getId();
						label.append(" "
								+ bundle.getString("OPTION." + s)); // leading
						// space
					}
			} catch (MissingResourceException e) {
			}
			cachedLabel = label.toString();
		}
		return cachedLabel;
	}

	@Override
	public String getPrefix() {
		if (key == null) { // not yet created
			StringBuilder name = new StringBuilder("UA");
			name.append(padToFourDigits(depth));
			padUnderscores(name, 14);
			name.append(System180.getProductCode(appearanceCode));
			// Option ids follow the product code, each after a "|", in the order they were added.
			if (options != null) // just append all present options
				for (int i = 0; i < options.size(); i++) {
					String s = options.get(i).getId();
					name.append("|" + s);
				}
			key = name.toString();
		}
		return key;
	}

	@Override
	protected void restoreState(HashMap map, int variant) {
		// Always passes shapeCount, the same value initGroups got in the constructor, instead of
		// the given variant.
		super.restoreState(map, this.shapeCount);
	}
}
