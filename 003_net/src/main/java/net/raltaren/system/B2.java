package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.vecmath.Point3f;

/**
 * Fixed panel with three selectable KD option rows; the shape name
 * follows the selected rows.
 */
public class B2 extends ShapeNode implements Externalizable, SelectionEditor {

	private static final long serialVersionUID = 0L;

	/** Level passed to initGraph(). */
	protected int level = 2;

	/** Selectable switches for the three KD options. */
	protected OptionSwitchGroup optionGroup;

	/** Set when the size part of the item code contains "2". */
	protected boolean twoPiece;


	/** For externalization. */
	public B2() {
	}

	/**
	 * Creates a panel with the given size and material.
	 *
	 * @param width Width of the product in mm.
	 * @param depth Depth of the product in mm.
	 * @param appId Product material.
	 */
	public B2(float width, float depth, int appId) {
		newlyCreated = true;
		this.width = width;
		this.depth = depth;
		appearanceId = appId;
		initGraph(level);
	}

	/**
	 * Builds the node graph up to the specified level and creates the option switches.
	 * @param l Level of node internal scheme.
	 */
	@Override
	protected void initGraph(int l) {
		super.initGraph(l);
		clearSelection();
	}

	/**
	 * Sets the initial options from the item code and builds the geometry.
	 * @param code Part number.
	 * @param compoundEdit Cancellation group.
	 */
	public void configure(String code, CompoundEdit compoundEdit) {
		String size = code.substring(code.length() - 6);
		// twoPiece must be set before rebuildGeometry, since getSizeCode depends on it.
		twoPiece = size.indexOf("2") != -1;

		rebuildGeometry();

		// Deep panels get eight parts, the others four.
		C2 plug = null;
		// Depths of S2.maxSize or more get eight parts. Each part takes this node's slot before it
		// is added.
		int amount = !(depth < S2.maxSize) ? 8 : 4;
		for (int i = 0; i < amount; i++) {
			plug = new C2(5.0F, 0, 16.0F);
			plug.setSlot(slot);
			addC(plug, compoundEdit);
		}
	}

	/**
	 * Creates the switch group with the three KD options and adds it to the shape group.
	 */
	@Override
	public void clearSelection() {
		// Flags 1, 2 and 4 go to positions 0 to 2, and each geometry name ends in its flag as
		// three binary digits.
		if (optionGroup != null) shapeGroup.removeChild(optionGroup);
		optionGroup = new OptionSwitchGroup(3, width, depth);
		shapeGroup.addChild(optionGroup);
		OptionKD op = new OptionKD(1, 1, 0, 0, 0);
		optionGroup.placeOptionWithGeometry(0, op, Appearances.getGeometry("CMB2001", 7, this));
		op = new OptionKD(2, 2, 0, 0, 0);
		optionGroup.placeOptionWithGeometry(1, op, Appearances.getGeometry("CMB2010", 7, this));
		op = new OptionKD(4, 4, 0, 0, 0);
		optionGroup.placeOptionWithGeometry(2, op, Appearances.getGeometry("CMB2100", 7, this));
	}

	/**
	 * All options need width at least 270 and depth at least 218.
	 */
	@Override
	public void updateSelectionMask(int pair) {
		// All options are offered only for bit 1 and a large enough panel.
		if ((pair & 1) != 0 && !(width < 270) && !(depth < 218))
			optionGroup.setSelectionMask(7);
		else
			optionGroup.setSelectionMask(0);
	}

	@Override
	public void selectCM(int index, String argument, CompoundEdit edit) {
		super.selectCM(index, argument, edit);
		// argument must not be null. isSelected holds the state before the toggle. When it was
		// set, KDA parts are added if argument contains "K" and the option is then added;
		// otherwise the matching parts and the option are removed.
		boolean add = argument.contains("K");

		OptionCM selectedOption = optionGroup.options[index];
		int face = selectedOption.flags;
		float dz = selectedOption.offsetX;
		float dy = selectedOption.offsetY;
		boolean isSelected = optionGroup.isOptionOn(index);
		optionGroup.setOptionSelected(index, !isSelected);

		if (isSelected) {
			if (add) {
				if (face == 1) {
					KDA kda = new KDA(face, 1);
					kda.setRotationDegrees(0, 180, 0);
					// Face 1 and 2 parts sit 40.25 mm in from either end, and the face 1 part is
					// turned 180 degrees. Example: width 720 gives z ±319.75.
					kda.setTranslation(0, 7, -(width / 2 - 40.25F));
					if (Appearances.getVariant() == 2577) {
						kda.addOption(Appearances.kdaOption, null);
					}
					addC(kda, null);
				} else if (face == 2) {
					KDA kda = new KDA(face, 1);
					kda.setTranslation(0, 7, width / 2 - 40.25F);
					if (Appearances.getVariant() == 2577) {
						kda.addOption(Appearances.kdaOption, null);
					}
					addC(kda, null);
				} else if (face == 4) {
					// With no offset the pair sits at depth / 2 - 111, for example 104 at depth
					// 430. Otherwise dz is measured from the -depth / 2 edge. The two parts sit at
					// z ±31.5, and the second is turned 180 degrees.
					float z = dz == 0 ? depth / 2 - 111 : dz - depth / 2;
					KDA kda = new KDA(face, dz, dy, 1);
					kda.setTranslation(z, 7, -31.5F);
					if (Appearances.getVariant() == 2577) {
						kda.addOption(Appearances.kdaOption, null);
					}
					addC(kda, null);

					kda = new KDA(face, dz, dy, 1);
					kda.setRotationDegrees(0, 180, 0);
					kda.setTranslation(z, 7, 31.5F);
					if (Appearances.getVariant() == 2577) {
						kda.addOption(Appearances.kdaOption, null);
					}
					addC(kda, null);
				}
			}
			addOption(selectedOption, edit);
		} else {
			if (subGroup != null) {
				Object ch;
				Iterator iter = subGroup.getAllChildren();
				while (iter.hasNext()) {
					ch = iter.next();
					// A part is removed only when its face, bit 1 of heightUnits, depthOffset and
					// lift all match the option.
					if (ch instanceof KDA && ((KDA) ch).widthUnits == face
							&& (((KDA) ch).heightUnits & 1) != 0
							&& ((KDA) ch).depthOffset == dz && ((KDA) ch).lift == dy)
						removeC((KDA) ch, null);
				}
			}
			removeOption(selectedOption, edit);
		}
	}

	@Override
	public void addOption(Option op, CompoundEdit compoundEdit) {

		// An OptionKD is stored only once, and a duplicate is ignored. The geometry is rebuilt
		// because the shape name follows the option mask.
		if (op instanceof OptionKD) {
			if (options == null) options = new ArrayList();
			if (!options.contains(op)) {
				options.add(op);
				rebuildGeometry();
				super.addOption(op, compoundEdit);
			}
		}
		if (op.getCode().equals("PB0301"))
			super.addOption(op, compoundEdit);
	}

	@Override
	public void removeOption(Option op, CompoundEdit compoundEdit) {

		if (op instanceof OptionKD) {
			if (options != null) {
				// Removes the option and rebuilds the geometry.
				Option option1;
				for (int i = 0; i < options.size(); i++) {
					option1 = (Option) options.get(i);
					if (option1.equals(op)) {
						options.remove(option1);
						rebuildGeometry();
					}
				}
				// super.removeOption runs even when op was not in the list.
				super.removeOption(op, compoundEdit);
			}
		} else if (op.getCode().equals("PB0301"))
			super.removeOption(op, compoundEdit);

	}

	@Override
	public void setAppearance(int face, int dimension, CompoundEdit compoundEdit) {
		// Requests with dimension bit 1 are dropped unless bit 2 is also set and face has bit 2 or
		// 4.
		if ((dimension & 1) == 1
				&& ((dimension & 2) == 0 || (face & 6) == 0))
			return;

		super.setAppearance(face, dimension, compoundEdit);
	}

	protected float getSizeCode() {
		return twoPiece && depth == 690 ? 340F :
						twoPiece && depth == 870 ? 430F :
						depth;
	}

	/**
	 * Resizes this item to the specified values.
	 * @param dw Difference in width from the previous size.
	 * @param dh Difference in height from the previous size.
	 * @param dd Difference in depth from the previous size.
	 * @param compoundEdit Cancellation group.
	 */
	@Override
	public void resize(float dw, float dh, float dd, CompoundEdit compoundEdit) {
		if (dw == 0 && dh == 0 && dd == 0) return;

		// dd becomes the distance the node itself moves, chosen by slot. Example: a two-piece
		// panel going from depth 690 to 870 (code 340 to 430) moves 45 for slot 256. For slot 512
		// it moves 870 - 215 - (690 - 170) = 135, for slot 768 it moves 90, and for any other slot
		// the full 180.
		if (dd != 0) {
			float oldHeight = depth;
			float oldHeightCode = getSizeCode();
			depth += dd;
			if (slot == 256) {
				dd = getSizeCode() / 2 - oldHeightCode / 2;
			} else if (slot == 512) {
				dd = depth - getSizeCode() / 2 - (oldHeight - oldHeightCode / 2);
			} else if (slot == 768) {
				dd /= 2;
			}
		}
		width += dw;
		height += dh;
		if (subGroup != null) {
			ShapeNode sn;
			Iterator iter = subGroup.getAllChildren();
			while (iter.hasNext()) {
				sn = (ShapeNode) iter.next();
				// Children receive the converted dd, not the raw depth change.
				sn.resize(dw, dh, dd, compoundEdit);
			}
		}

		cachedKey = null;
		cachedHash = null;
		rebuildGeometry();
		// The switch group is rebuilt for the new width and depth.
		clearSelection();
		optionGroup.applySelectionMask(getOptionMask());
		// The node moves along depth and by half the width change, never along height.
		translate(dd, 0, dw / 2, null);
	}

	/**
	 * Returns the shape name for the specified index of the array of shapes.
	 * With options selected, the option mask is appended as three binary digits.
	 * @param index Shape index.
	 * @return The name of the shape for the specified index of the shape array.
	 */
	@Override
	public String getShapeName(int index) {
		String s;
		int mask = getOptionMask();
		if (mask == 0)
			s = "B2";
		else {
			// The mask is written as three binary digits: mask 5 gives "B2KD101" and mask 1 gives
			// "B2KD001".
			String BC = Integer.toBinaryString(mask);
			s = "B2KD" + String.format("%3s", BC).replace(' ', '0');
		}

		if (index > 0) s = s + "_" + index;
		return s;
	}

	/**
	 * Shifts the points of this node to the current size.
	 *
	 * @param list List of points to convert.
	 * @param flags Offset flags.
	 */
	@Override
	public void onList(ArrayList list, int flags) {
		// Points are modelled for size code 430 and width 720. Example: width 900 gives dz 90 for
		// points beyond ±150 on z, while points within ±50 on x or ±150 on z stay. flags are
		// ignored.
		float dx = (getSizeCode() - 430) / 2;
		float dz = (width - 720) / 2;

		Point3f p;
		for (int i = 0; i < list.size(); i++) {
			p = (Point3f) list.get(i);

			// Correct length [-50 .. 50] mm
			p.x += p.x > 50 ? dx : p.x < -50 ? -dx : 0;
			// Correct length [-150 .. 150] mm
			p.z += p.z > 150 ? dz : p.z < -150 ? -dz : 0;
		}
	}

	/**
	 * Return true if the specified dimension fits this element.
	 * @param h Dimension for width, depth or height;
	 * @param edge Constraints (dimension type and unit flag).
	 * @return true if this element will fit the specified dimension.
	 */
	@Override
	public boolean canSelect(float h, int edge) {
		return isValidWidth(h, edge);
	}

	/**
	 * Returns true if this unit can be set to the given h dimension.
	 * @param h Dimension for width, depth or height;
	 * @param edge Constraints (dimension type and units).
	 * @return true if this unit can be resized to the h dimension.
	 */
	public static boolean isValidWidth(float h, int edge) {
		// Under 0x100 or 0x1000 any value passes.
		if ((edge & 0x10) != 0) {
			return h == 360 || h == 450 || h == 540 || h == 630 || h == 720;
		} else if ((edge & 0x100) != 0) {
			return true;
		} else if ((edge & 0x1000) != 0) {
			return true;
		} else
			return false;
	}

	/**
	 * Returns the display string in specified locale.
	 * @param locale Desired locale.
	 * @return Display string for the current locale.
	 */
	@Override
	public String getLocalizedName(Locale locale) {
		if (cachedHash == null) {
			ResourceBundle translation = ResourceBundle.getBundle("AT", locale);
			StringBuilder buf = new StringBuilder();
			try {
				buf.append(translation.getString("TYPE.B2"));
				buf.append('-').append("FI");
				buf.append('-').append((int) width);
				// Shows the size code, not the raw depth.
				buf.append('/').append((int) getSizeCode());
				buf.append('-').append(translation.getString("MATERIAL." + System180.getMaterialCode(appearanceId)));
				if (suffix != null)
					buf.append('-').append(translation.getString("SUFFIX." + suffix));
			} catch (MissingResourceException mre) {
				// Keeps what was built so far.
			}

			cachedHash = buf.toString();
		}
		return cachedHash;
	}

	/**
	 * Returns the base key for the current values.
	 *
	 * @return Base key for current values.
	 */
	@Override
	public String getBaseKey() {
		if (cachedKey == null) {
			StringBuilder buf = new StringBuilder("B2");

			buf.append(padToFourDigits(width));
			buf.append(padToFourDigits(getSizeCode()));
			// Four underscores fill the third size field.
			buf.append("____");
			buf.append(System180.getMaterialCode(appearanceId));

			if (suffix != null) buf.append(suffix);
			cachedKey = buf.toString();
		}
		return cachedKey;
	}

	/**
	 * @see net.raltaren.system.ShapeNode#collectState()
	 */
	@Override
	protected HashMap collectState() {
		HashMap collected = super.collectState();
		collected.put(164, twoPiece);
		return collected;
	}

	/**
	 * @see net.raltaren.system.ShapeNode#restoreState(java.util.HashMap, int)
	 */
	@Override
	protected void restoreState(HashMap stored, int compatibility) {
		Object obj = stored.get(164);
		// A missing or non-Boolean value leaves twoPiece unchanged.
		if (obj instanceof Boolean) twoPiece = ((Boolean) obj).booleanValue();
		super.restoreState(stored, Math.max(compatibility, level));

		int mask = getOptionMask();
		// Runs after super.restoreState so the switches reflect the restored options.
		optionGroup.applySelectionMask(mask);
	}
}
