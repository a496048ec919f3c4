package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * A single column, as built by PS.
 */
public class P0 extends ShapeNode implements Externalizable {
	private static final long serialVersionUID = 0L;

	/**
	 * Four layers, matching the shapes 0 to 3 that refreshAppearance sets.
	 */
	protected int layers = 4;

	protected boolean locked3;

	/**
	 * For Externalizable
	 */
	public P0() {
		super();
	}

	/**
	 * Direct instantiator.
	 */
	public P0(float width,
		float height,
		float depth,
		AxisAngle4f rotation,
		Vector3f translation,
		int appearance) {
		this.locked = true;
		this.width = width;
		this.height = height;
		this.depth = depth;
		this.rotation = rotation;
		this.translation = translation;
		this.appearanceId = appearance;
		initGraph(layers);

		if (rotation != null)
			transform.setRotation(rotation);

		if (translation != null)
			transform.setTranslation(translation);

		transformGroup.setTransform(transform);
	}

	/**
	 * Rebuilds the geometry; the code must be at least six characters long.
	 */
	public void applyCode(String code, CompoundEdit ce) {
		code.substring(code.length() - 6);

		rebuildGeometry();
	}

	/**
	 * Besides storing the PB0301 option, adds two extra bar nodes.
	 */
	@Override
	public void addOption(Option option, CompoundEdit ce) {
if (option.getCode().equals("PB0301")) {
	if (options == null)
		options = new ArrayList();

	// contains uses the option's equals, so an equal PB0301 is added only once, together with its
	// bars.
	if (!options.contains(option)) {
		options.add(option);
		refreshAppearance();
		super.addOption(option, ce);

		// Two bars of full width are added. Only the second one carries the option itself.
		ShapeNode node = new SizedBar(width, 2561);
		node.setDirty(true);
		addC(node, null);
		ShapeNode node2 = new SizedBar(width, 2561);
		node2.addOption(option, null);
		addC(node2, null);
	}
}
	}

	/**
	 * Removes the PB0301 option together with its extra bar nodes.
	 */
	@Override
	public void removeOption(Option option, CompoundEdit ce) {
if (option.getCode().equals("PB0301") && options != null) {
	for (int i = 0; i < options.size(); i++) {
		// Go forward until we find a matching option.
		Option cp = (Option) options.get(i);
		if (cp.equals(option)) {
			options.remove(cp);
			// Remove the extra bar nodes from the subgroup.
			if (subGroup != null) {
				ShapeNode node = null;
				Iterator it = subGroup.getAllChildren();
				while (it.hasNext()) {
					node = (ShapeNode) it.next();
					if (node instanceof SizedBarWithOptions)
						removeC(node, null);
				}
			}
			refreshAppearance();
		}
	}
	super.removeOption(option, ce);
}
	}

	protected float getDiameter() {
		// Depth 870 is treated as a 430 diameter. Any other depth is used as is.
		return depth == 870F ? 430F : depth;
	}

	/**
	 * The third shape takes another appearance when the PB0301 option is present.
	 */
	@Override
	public void refreshAppearance() {
		int style = 2561;
		if (options != null) {
			for (int i = 0; i < options.size(); i++) {
				Option op = (Option) options.get(i);
				// Any PB0301 in the list switches the third shape to style 2577.
				if (op.getCode().equals("PB0301"))
					style = 2577;
			}
		}

		String suffix = getShapeName(0);
		shapes[0].setAppearance(Appearances.forShape(suffix, appearanceId));
		shapes[1].setAppearance(Appearances.innerAppearance);
		shapes[2].setAppearance(Appearances.forShape(suffix, style));
		shapes[3].setAppearance(Appearances.endAppearance);
	}

	/**
	 * With mode bit 1 set, only the appearances 258 and 514 are used.
	 */
	@Override
	public void setAppearance(int id, int mode, CompoundEdit ce) {
		if ((mode & 1) == 1) {
			// Under mode bit 1, every id other than 258 becomes 514, and an unchanged result does
			// nothing.
			id = id == 258 ? id : 514;
			if (appearanceId == id)
				return;
		}
		super.setAppearance(id, mode, ce);
	}

	/**
	 * Moves the corner points to fit the column's diameter and width.
	 */
	@Override
	public void collectInto(ArrayList corners, int mode) {
		// Width 720 gives a shrink of 180, and width 360 gives 0.
		float shrink = (width - 360F) / 2;

		Point3f p;
		for (int i = 0; i < corners.size(); i++) {
			p = (Point3f) corners.get(i);
			// Mode bit 1 moves points with x over 400 by the diameter minus 430: depth 600 moves
			// them 170, depth 870 moves them 0.
			if ((mode & 1) != 0 && p.x > 400F)
				p.x += (getDiameter() - 430F);

			if ((mode & 4) != 0)
				p.z += (p.z > 60F ? shrink : p.z < -60F ? -shrink : 0);
		}
	}

	@Override
	public int getGeometryFlags(int slot) {
		// Slot 1 gets flags 5, slots 2 and 3 get 4, and every other slot gets 7.
		return slot == 1 ? 5 : (slot == 2 ? 4 : (slot == 3 ? 4 : 7));
	}

	@Override
	public boolean canEdit(float editedValue, int triple) {
		// Only the first set bit of 0x10, 0x100, 0x1000 is checked. Each allows only 360 or 720.
		if ((triple & 0x10) != 0) {
			if (editedValue == 360F || editedValue == 720F)
				return true;
		} else if ((triple & 0x100) != 0) {
			if (editedValue == 360F || editedValue == 720F)
				return true;
		} else if ((triple & 0x1000) != 0) {
			if (editedValue == 360F || editedValue == 720F)
				return true;
		}
		return false;
	}

	/**
	 * True if this kind of node will build model objects of the suggested
	 * configuration, false if not.
	 */
	public static boolean isValidSize(float editedValue,
		int triple) {
		// Bit 0x10 allows multiples of 90 from 360 to 900. Bit 0x100 allows 270 to 1170, and bit
		// 0x1000 allows 270 to 6000, both inclusive. The lower bit wins when several are set.
		if ((triple & 0x10) != 0) {
			if (editedValue == 360F
				|| editedValue == 450F
				|| editedValue == 540F
				|| editedValue == 630F
				|| editedValue == 720F
				|| editedValue == 810F
				|| editedValue == 900F)
				return true;
		} else if ((triple & 0x100) != 0) {
			if (editedValue < 270F || editedValue > 1170F)
				return false;
			return true;
		} else if ((triple & 0x1000) != 0) {
			if (editedValue < 270F || editedValue > 6000F)
				return false;
			return true;
		}
		return false;
	}

	@Override
	public String getLocalizedName(Locale locale) {
		if (cachedHash == null) {
			ResourceBundle build = ResourceBundle.getBundle("AT", locale);
			StringBuilder sb = new StringBuilder();
			try {
				sb.append(build.getString("TYPE.P0"));
				sb.append('-').append("SPI");
				sb.append('-').append((int) width);

				sb.append('/').append((int) height);

				sb.append('/').append((int) getDiameter());
				sb.append('-').append(build.getString("MATERIAL." + System180.codeOf(appearanceId)));
			} catch (MissingResourceException e) {
			}
			// A missing resource leaves a partial name, and that is cached too.
			cachedHash = sb.toString();
		}
		return cachedHash;
	}

	/**
	 * Gets a code for this type of node, ending with the appearance code.
	 */
	@Override
	public String getBaseKey() {
		if (cachedKey == null) {
			StringBuilder sb = new StringBuilder("P0");
			sb.append(padToFourDigits(width));
			sb.append(padToFourDigits(height));
			sb.append(padToFourDigits(getDiameter()));
			sb.append(System180.codeOf(appearanceId));
			cachedKey = sb.toString();
		}
		return cachedKey;
	}

	@Override
	protected HashMap collectState() {
		HashMap map = super.collectState();
		map.put(164, locked3);
		return map;
	}

	/**
	 * Restore this object from a previously created state dump.
	 */
	@Override
	protected void restoreState(HashMap map, int mod) {
		// locked3 is read before the superclass restores the rest. layers is passed in place of
		// mod.
		Boolean bo = (Boolean) map.get(164);
		if (bo != null)
			this.locked3 = bo.booleanValue();

		super.restoreState(map, layers);
	}
}
