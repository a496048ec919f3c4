/*
 * Builds a three-part shape node with five option places held in an OptionSwitchGroup mask, and
 * turns toggles of those places into KDA and XKT child nodes. The constructor sets the sizes and
 * calls initGraph, which through clearSelection creates the mask and fills its places. selectCM
 * flips one place: switching it adds children and records the option through addOption, which
 * rebuilds the geometry, while switching back removes the matching children and the option.
 * Selection, appearance and "PB0301" option calls are passed down to child nodes. collectState and
 * restoreState carry shift and depth4, and restoreState re-applies the option flags to the mask.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.vecmath.Point3f;

public class UB extends ShapeNode implements Externalizable, SelectionEditor {
	private static final long serialVersionUID = 0L;

	/**
	 * Number of shape parts. It is passed to initGraph, used as the lowest part count on restore,
	 * and bounds the loop in applyAppearance, while refreshAppearance sets shapes 0 to 2 directly.
	 */
	protected int partCount = 3;
	protected OptionSwitchGroup mask;

	/**
	 * Third size, appended after width and depth in the localized name and in the base key, and
	 * saved under state key 160 + 1.
	 */
	protected float depth4;
	protected float shift;			// vertical shift

	public UB() {
	}

	/**
	 * locked is set and the sizes are stored before initGraph, because clearSelection reads width
	 * and depth when it builds the mask.
	 */
	public UB(float solarium, float extract, float troy, int coffeelab) {
		locked = true;
		width = solarium;
		depth = extract;
		depth4 = troy;

		// Appearance defaults
		appearanceId = coffeelab;
		initGraph(partCount);
	}

	@Override
	protected void initGraph(int partCount) {
		super.initGraph(partCount);

		// Create appropriate option places
		clearSelection();
	}

	/**
	 * Both arguments are ignored; only the geometry is rebuilt.
	 */
	public void relayout(String gbcLayout, CompoundEdit capitulate) {
		rebuildGeometry();
	}

	@Override
	public void clearSelection() {
		// Each call builds a new five-place mask sized from the current width and depth, and adds
		// it to shapeGroup.
		mask = new OptionSwitchGroup(5, width, depth);
		shapeGroup.addChild(mask);

		// incoming options, sorted by their place in the mask
		OptionCM[] bring = new OptionCM[5];
		// Existing OptionCM entries are filed by mask.firstSetOption of their lineIndex. Only the
		// entry that lands at index 4 is reused below.
		if (options != null) {
			for(int i = 0; i < options.size(); i++) {
				Option opt = (Option)options.get(i);
				if (opt instanceof OptionCM) {
					int flag = ((OptionCM)opt).lineIndex;
					bring[mask.firstSetOption(flag)] = (OptionCM)opt;
				}
			}
		}

		// Places 0 to 3 always get fresh OptionKD objects, with flag values 1, 2, 4 and 8.
		OptionKD option0 = new OptionKD(1, 1, 0f, 0f, 0);
		mask.placeOption(0, option0, Appearances.getGeometry("CMUB001", 4, this));
		OptionKD option1 = new OptionKD(2, 2, 0f, 0f, 0);
		mask.placeOption(1, option1, Appearances.getGeometry("CMUB010", 4, this));
		OptionKD option2 = new OptionKD(4, 4, 0f, 0f, 0);
		mask.placeOption(2, option2, Appearances.getGeometry("CMUB100", 1, this));
		OptionKD option3 = new OptionKD(8, 4, 111f, width/2, 0);
		mask.placeOption(3, option3, Appearances.getGeometry("CMUB100", 1, this));
		// The default OptionTA sits 111 short of the full depth and at half the width. For
		// example, depth 430 and width 720 give 319 and 360.
		if (bring[4] == null) {
			bring[4] = new OptionTA(16, 64, 6, depth-111f, width/2, 360f, 120f);
		}
		mask.placeOption(4, bring[4], Appearances.getGeometry("CMB_10000", 69, bring[4]));
	}

	@Override
	public void setSelectedIndex(int value) {
		// When bit 1 is set, nothing changes below width 270 or depth 218. Otherwise the mask
		// becomes 3 if option flag 0x10 is set, or 7 if it is not.
		if ((value & 1) != 0) {
			if (width < 270f || depth < 218f) {
				return;
			}

			int door = ((getOptionFlags() & 0x10) != 0 ? 3 : 7);
			mask.setSelectionMask(door);
		} else if ((value & 0x10000) != 0) {
				int flags = getOptionFlags();

				int drawer;
				// Example: flags 0x10 give 0x50 and pass 2 to the XKT children. Flags 0x1 give
				// 0x30. Flags 0x4 give 0. In the second branch the ternary always picks 0x30,
				// because the 0x30 bits are already known to be clear there.
				if ((flags & 0x30) != 0) {
					drawer = ((flags & 0x40) != 0 ? flags : (flags | 0x40));

					propagateToAccessories(2);
				} else if ((flags & 0xC) == 0) {
					drawer = ((flags & 0x30) != 0 ? flags : 0x30);
				} else {
					drawer = 0;
				}

				mask.setSelectionMask(drawer);
		} else {
			// Any other value clears the mask and passes 0 to the XKT children.
			mask.setSelectionMask(0);
			propagateToAccessories(0);
		}
	}

	/**
	 * Only XKT children receive the value; all other children are skipped.
	 */
	private void propagateToAccessories(int value) {
		if (childGroup == null) return;
		Iterator it = childGroup.getAllChildren();
		while(it.hasNext()) {
			Object drawer = it.next();
			if (drawer instanceof XKT) {
				((XKT)drawer).setSelectedIndex(value);
				continue;
			}
		}
	}

	@Override
	public void selectCM(int i, String cell, CompoundEdit edit) {
		OptionCM option = mask.options[i];
		// An empty place returns before super.selectCM, so nothing changes. A cell containing "K"
		// sets side to 1, and only then are KDA drawers created.
		if (option == null) {
			return;
		}

		super.selectCM(i, cell, edit);
		int side = cell.contains("K") ? 1 : 0;

		int type = option.flags;
		float drawerpos = option.offsetX;
		float drawerhei = option.offsetY;

		// Toggle the option flag
		boolean addOption = mask.isOptionOn(i);
		mask.setOptionSelected(i, !addOption);

		if (addOption) {
			KDA drawer;

			if ((side & 1) != 0) {
				// Types 1 and 2 are mirror images at -(width/2 - 58.5) and +(width/2 - 58.5); type
				// 1 is also turned 180 degrees. With width 720 that offset is 301.5.
				if (type == 1) {
					drawer = new KDA(type, 1);
					drawer.setRotationDegrees(0, 180, 0);
					drawer.setTranslation(0, 7f, -(width/2 - 58.5f));
					if (Appearances.getVariant() == 2577) {
						drawer.addOption(Appearances.variantOption, null);
					}
					addC(drawer, null);

				} else
				if (type == 2) {
					drawer = new KDA(type, 1);
					drawer.setTranslation(0, 7f, width/2 - 58.5f);
					if (Appearances.getVariant() == 2577) {
						drawer.addOption(Appearances.variantOption, null);
					}
					addC(drawer, null);
				} else
				if (type == 4) {
					// A drawerpos of 0 means the default position depth/2 - 111, which is 104 for
					// depth 430. Any other value is measured from the centre as drawerpos -
					// depth/2. Two drawers are placed at z -31.5 and +31.5, and the second is
					// turned 180 degrees.
					float offz = (drawerpos == 0f ? depth/2 - 111 : drawerpos - depth/2);

					drawer = new KDA(type, drawerpos, drawerhei, 1);
					drawer.setTranslation(offz, 7f, -31.5f);
					if (Appearances.getVariant() == 2577) {
						drawer.addOption(Appearances.variantOption, null);
					}
					addC(drawer, null);

					drawer = new KDA(type, drawerpos, drawerhei, 1);
					drawer.setRotationDegrees(0, 180, 0);
					drawer.setTranslation(offz, 7f, 31.5f);
					if (Appearances.getVariant() == 2577) {
						drawer.addOption(Appearances.variantOption, null);
					}
					addC(drawer, null);
				}
			}

			if (option instanceof OptionTA) {
				// The XKT is positioned from the option offsets relative to the node centre, and
				// is enabled for the cell before it is added under the edit.
				XKT phare = new XKT(
							((OptionTA)option).angle, ((OptionTA)option).offset, appearanceId);
				phare.setSlot(slot);
				phare
						.setTranslation(
							option.offsetX - depth/2,
							0,
							option.offsetY - width/2);
				phare.setEnabled(cell, true, edit);
				addC(phare, edit);
			}

			addOption(option, edit);
		} else {
			// For an OptionTA, every XKTA, XKTW, XKTM and CX child is removed and the KDA test is
			// skipped. Otherwise a KDA is removed only if its width units equal the type, its
			// heightUnits are odd, and both its depth offset and its lift match the option.
			if (childGroup != null) {
				Iterator it = childGroup.getAllChildren();
				while(it.hasNext()) {
					Object drawer = it.next();

					if (option instanceof OptionTA) {
						if (drawer instanceof XKTA|
								drawer instanceof XKTW|
								drawer instanceof XKTM|
								drawer instanceof CX) {
							removeC((ShapeNode)drawer, null);
						}
						continue;
					}

					if (drawer instanceof KDA) {
						if (	((KDA)drawer).widthUnits == type &&
								(((KDA)drawer).heightUnits&1) != 0 &&
								((KDA)drawer).depthOffset == drawerpos &&
								((KDA)drawer).lift == drawerhei) {

							removeC((ShapeNode)drawer, null);
						}
					}
				}
			}

			removeOption(option, edit);
		}
	}

	@Override
	public void addOption(Option option, CompoundEdit edit) {
		String text = option.getCode();

		// An OptionCM is recorded only once; a duplicate is ignored. The geometry is rebuilt
		// before super.addOption. "PB0301" is forwarded to every child and not stored here, and
		// any other option is ignored.
		if (option instanceof OptionCM) {
			if (options == null) {
				options = new ArrayList();
			}
			if (!options.contains(option)) {
				options.add(option);
				// Generate the appropriate geometry
				rebuildGeometry();

				super.addOption(option, edit);
			}
		} else if (text.equals("PB0301") && childGroup != null) {
				Iterator it = childGroup.getAllChildren();
				while (it.hasNext()) {
					ShapeNode acc = (ShapeNode)it.next();
					acc.addOption(option, edit);
				}
		}
	}

	@Override
	public void removeOption(Option option, CompoundEdit edit) {
		String text = option.getCode();

		// Every equal entry is removed, with a rebuild after each one. super.removeOption runs
		// whenever the list exists, even if nothing matched.
		if (option instanceof OptionCM) {
			if (options != null) {
				for (int i = 0; i < options.size(); i++) {
					Option o = (Option)options.get(i);
					if (o.equals(option)) {
						options.remove(o);
						// Generate the appropriate geometry
						rebuildGeometry();
					}
				}
				super.removeOption(option, edit);
			}
		} else if (text.equals("PB0301") && childGroup != null) {
				Iterator it = childGroup.getAllChildren();
				while (it.hasNext()) {
					ShapeNode acc = (ShapeNode)it.next();
					acc.removeOption(option, edit);
				}
			super.removeOption(option, edit);
		}
	}

	public void shiftVertical(float mean, CompoundEdit edit) {
		// shift keeps the running total of all vertical moves, and it is saved with the rest of
		// the state.
		shift += mean;
		translate(0, mean, 0, edit);
	}

	@Override
	public void refreshAppearance() {
		Appearance mango = Appearances.getAppearance("B", appearanceId);
		shapes[0].setAppearance(mango);
		// When appearanceId has bit 8 set, part 1 uses the plain appearance. Part 2 always uses
		// the plain appearance.
		shapes[1].setAppearance( ((appearanceId&8) != 0 ? Appearances.plainAppearance : mango) );
		shapes[2].setAppearance(Appearances.plainAppearance);
	}

	@Override
	public void setAppearance(int appearanceId, int flags, CompoundEdit edit) {
		// If flags bit 1 is set, the call goes ahead only when bit 2 is also set and appearanceId
		// has some bit in 0xE.
		if ((flags & 1) == 1) {
			if ((flags & 2) == 0 || (appearanceId & 0xE) == 0) {
				return;
			}
		}

		// children first
		Iterator it = getChildren();
		while (it.hasNext()) {
			Object obj = it.next();
			if (obj instanceof XKT) {
				((XKT)obj).setAppearance(appearanceId, flags, edit);
				continue;
			}
		}

		super.setAppearance(appearanceId, flags, edit);
	}

	@Override
	public void applyAppearance(Appearance mango, int boundls) {
		// Only the value 0xFFFF touches this node's own parts, and a null appearance restores the
		// per-part defaults. XKT children receive the call for every value.
		if (boundls == 0xFFFF) {
			if (mango == null) {
				refreshAppearance();
			} else {
				for(int i = 0; i < partCount; i++) {
					shapes[i].setAppearance(mango);
				}
			}
		}

		if (childGroup != null) {
			Iterator it = childGroup.getAllChildren();
			while (it.hasNext()) {
				ShapeNode obj = (ShapeNode)it.next();
				if (obj instanceof XKT) {
					obj.applyAppearance(mango, boundls);
					continue;
				}
			}
		}
	}

	@Override
	public void onList(ArrayList onList, int bandage) {
		// worm and word are half of the depth above 430 and half of the width above 720. For
		// example, depth 530 gives worm 50: x = 60 becomes 110, x = -60 becomes -110, and points
		// with |x| up to 40 stay where they are.
		float worm = (depth - 430f)/2;
		float word = (width - 720f)/2;

		float angle = 0;
		float offset = 0;
		float web = 0;
		float offx = 0;
		// If there are several OptionTA entries, the last one wins. web is half the angle beyond
		// 90, so angle 120 gives 15.
		if ((bandage & 0x40) != 0 && options != null) {
			for(int i = 0; i < options.size(); i++) {
				Option phok = (Option)options.get(i);
				if (!(phok instanceof OptionTA)) {
					continue;
				}
				offx = ((OptionTA)phok).offsetX - (depth - 111f);
				offset = ((OptionTA)phok).offsetY - width/2;
				web = (((OptionTA)phok).angle - 90f)/2;
			}
		}

		for(int i = 0; i < onList.size(); i++) {
			Point3f phok = (Point3f)onList.get(i);

			float x = phok.x;
			float y = phok.z;
			if ((bandage & 1) != 0) {
				x += phok.x > 40f	? worm
							: (phok.x < -40f ? -worm : 0);
			}
			// wide
			if ((bandage & 4) != 0) {
				y += phok.z > 150f ? word
							: (phok.z < -150f ? -word : 0);
			}
			// Every test reads the original phok.z, so the 0x40 shift adds to any wide shift. A
			// point with 0 < z < 150 moves by web + offset; a point with -150 < z < 0 moves by
			// offset - web.
			if ((bandage & 0x40) != 0) {
				y += phok.z > 0f && phok.z < 150f ? web+offset
							: (phok.z < 0f && phok.z > -150f ? -web+offset : 0);
			}

			phok.x = x;
			phok.z = y;
		}
	}

	@Override
	public int getGeometryFlags(int followmebrother) {
		return 69;
	}

	@Override
	public String getShapeName(int seqnum) {
		// Example: option flags 5 give "UBKD101", and seqnum 2 then gives "UBKD101_2". Flags above
		// 7 produce more than three digits, and flags 0 leave the name as "UB".
		StringBuilder zone = new StringBuilder("UB");
		int option = getOptionFlags();
		if (option != 0) {
			String word = Integer.toBinaryString(option);

			// fill left up to 3 symbols
			final String noise = String.format("%3s", word).replace(' ', '0');
			zone.append("KD").append(noise);
		}
		if (seqnum > 0) {
			zone.append('_').append(seqnum);
		}

		return zone.toString();
	}

	@Override
	public String getLabel() {
		return "FU";
	}

	@Override
	public String getLocalizedName(Locale animated) {
		// The name is built once and cached. A missing bundle key stops the appending, and the
		// partial text is still cached.
		if (cachedHash == null) {
			ResourceBundle thin = ResourceBundle.getBundle("AT", animated);

			StringBuilder cabbage = new StringBuilder();
			try {
				cabbage.append(thin.getString("TYPE.UB"));
				cabbage.append('-');
				cabbage.append(getLabel());
				cabbage.append('-').append((int)width);
				cabbage.append('/').append((int)depth);
				cabbage.append("+").append((int)depth4);

				cabbage.append('-').append(thin.getString("MATERIAL." + (System180.materialCode(appearanceId))));
			} catch (MissingResourceException ignore) {
			}

			cachedHash = cabbage.toString();
		}
		return cachedHash;
	}

	@Override
	public String getBaseKey() {
		// "UB" plus three four-digit sizes, padded to 14 characters, then the material code. The
		// result is cached until cachedKey is cleared.
		if (cachedKey == null) {
			StringBuilder newcode = new StringBuilder("UB");
			newcode.append(padToFourDigits(width));
			newcode.append(padToFourDigits(depth));
			newcode.append(padToFourDigits(depth4));

			padTo(newcode, 14);

			newcode.append(System180.materialCode(appearanceId));
			cachedKey = newcode.toString();
		}
		return cachedKey;
	}

	@Override
	protected HashMap collectState() {
		HashMap plays = super.collectState();

		plays.put(160, shift);
		plays.put(161, depth4);

		return plays;
	}

	@Override
	protected void restoreState(HashMap plays, int charprod) {
		// Entries missing from the map or not of type Float leave the current shift and depth4
		// unchanged.
		Object brains = plays.get(160);
		if (brains instanceof Float) {
			shift = (Float)brains;
		}
		brains = plays.get(161);
		if (brains instanceof Float) {
			depth4 = (Float)brains;
		}

		// The superclass restores at least partCount parts.
		super.restoreState(plays, Math.max(charprod, partCount));

		// Mark the current option flags in the mask
		int selectedIndex = getOptionFlags();
		mask.applySelectionMask(selectedIndex);
	}

}
