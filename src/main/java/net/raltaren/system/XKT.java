package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;

/**
 * A drawer whose back walls and side panels are child parts created from its
 * command tag.
 * 
 * @see Externalizable
 */
public class XKT extends Component2 implements Externalizable, SelectionEditor {
	private static final long serialVersionUID = 0;

	protected int layer = 0;

	protected boolean partsEnabled = false;

	private OptionSwitchGroup panel = null;

	/**
	 * Empty constructor.
	 */
	public XKT() {
	}

	/**
	 * Creates a new XKT object.
	 * 
	 * @param width
	 *            width
	 * @param depth
	 *            depth
	 * @param code
	 *            default appearance code
	 */
	public XKT(float width, float depth, int code) {
		// The constructor builds no geometry of its own. The visible parts come from setOptions
		// and the panel.
		individual = false;

		this.width = width;
		this.depth = depth;
		this.appearanceCode = code;

		initGroups(layer);
	}

	/**
	 * Returns default code, used when none is imported from storage.
	 * 
	 * @return default code
	 */
	public static String defaultCode(int flags) {
		// flags is not used. The result is always "TX0000:X00000".
		StringBuilder res = new StringBuilder("TX0000");

		res.append(":X00000");

		return res.toString();
	}

	/**
	 * Returns the corner angle depending on tag.
	 * 
	 * @return 180 if "TX000W" is contained in tag, else 120 if "TX000E" is
	 *         contained, else 0
	 */
	public static float cornerAngle(String tag) {
		// "TX000W" is tested first, so a tag holding both gives 180. tag must be non-null.
		return tag.indexOf("TX000W") != -1 ? 180 : tag.indexOf("TX000E") != -1 ? 120 : 0;
	}

	/**
	 * Returns the side angle depending on tag.
	 * 
	 * @return 180 if "TM0" is contained in tag, else 0
	 */
	public static float sideAngle(String tag) {
		// Any "TM0" matches, including the side wall codes "TM0004" and "TM0008".
		return tag.indexOf("TM0") != -1 ? 180 : 0;
	}

	/**
	 * Creates the panel option group and adds it to the pivot group.
	 */
	@Override
	public void clearSelection() {
		// Each call adds a new panel group to pivotGroup.
		panel = new OptionSwitchGroup(2, width, 0, depth);
		panel.setOption(1, null, AppearanceFactory.loadGeometry("PLG", 256, this));
		pivotGroup.addChild(panel);
	}

	/**
	 * Applies the flags to the panel when the tag contains "TL", creating the
	 * panel first if needed.
	 * 
	 * @param index
	 *            flags
	 */
	@Override
	public void setSelectedIndex(int index) {
		// The panel is created lazily, and only for tags containing "TL". Other tags leave the
		// index unapplied.
		if (tag != null && tag.indexOf("TL") != -1) {

			if (panel == null)
				clearSelection();

			panel.applyFlags(index);
		}
	}

	/**
	 * No self highlight, only command target children are highlighted.
	 */
	@Override
	public void selectCM(int query, String family, CompoundEdit edit) {
		// Only query 1 is handled, and every child must be a Component2. Other queries do nothing.
		if (query == 1) {
			Iterator iterator = childGroup.getAllChildren();
			while (iterator.hasNext()) {
				Component2 cm = (Component2) iterator.next();
				if (cm instanceof TX)
					AppearanceFactory.addSelected(cm);
			}
			return;
		}
	}

	/**
	 * Stores the code and adds the child parts it requests, or removes them
	 * when disabled.
	 * 
	 * @param code
	 *            new code
	 * @param enable
	 *            true to add the parts, false to remove them
	 * @param edit
	 *            undoable edit for refresh
	 */
	public void setOptions(String code, boolean enable, CompoundEdit edit) {
		// The tag is stored in both branches, so disabling still records the code.
		this.tag = code;

		partsEnabled = enable;

		if (enable) {
			float wallHeight = 120;

			// check for side panels
			float sideWallLeft = code.indexOf("TM0004") == -1 ? 0 : 90;
			float sideWallRight = code.indexOf("TM0008") == -1 ? 0 : 90;
			if (sideWallLeft != 0) {
				Component2 part = new XKTM(90, wallHeight);
				// Side walls are 90 wide and centred 45 in from each end. For width 900, they sit
				// at z = -405 and z = 405.
				part.setTranslation(0, 0, -width / 2 + 45);
				addC(part, edit);

				// The option is added after the part joins the children.
				part.addOption(AppearanceFactory.optionPb, edit);
			}

			if (sideWallRight != 0) {
				Component2 part = new XKTM(90, wallHeight);
				part.setTranslation(0, 0, width / 2 - 45);
				part.setRotation(0, 180, 0);
				addC(part, edit);

				part.addOption(AppearanceFactory.optionPb, edit);
			}

			// "TX000W" and "TX000E" are exclusive, and W wins. "TX000A" is checked on its own.
			if (code.indexOf("TX000W") != -1) {
				// The back wall loses the width of the side walls and shifts toward the gap. Width
				// 900 with only the left wall gives 810, shifted +45.
				Component2 part = new XKTA(width - (sideWallLeft + sideWallRight), depth, appearanceCode);
				part.setTranslation(0, 0, (sideWallLeft - sideWallRight) / 2);
				part.setFaces(faces);
				addC(part, edit);

				part = new XKTW(width, depth);
				((XKTW) part).handleCommand(code, edit);
				addC(part, edit);

			}
			else if (code.indexOf("TX000E") != -1) {
				Component2 part = new XTE(width - (sideWallLeft + sideWallRight), depth);
				((XTE) part).onCommand(code, edit);
				part.setTranslation(0, 0, (sideWallLeft - sideWallRight) / 2);
				part.setFaces(faces);
				addC(part, edit);
			}

			if (code.indexOf("TX000A") != -1) {
				Component2 part = new XTA(width - (sideWallLeft + sideWallRight), depth);
				((XTA) part).onCommand(code, edit);
				part.setTranslation(0, 0, (sideWallLeft - sideWallRight) / 2);
				part.setFaces(faces);
				addC(part, edit);
			}
		}
		else {
			// remove the added child parts
			Iterator iterator = childGroup.getAllChildren();
			while (iterator.hasNext()) {
				Component2 cm = (Component2) iterator.next();
				// Only these child types, and parts with this exact prefix, are removed. Other
				// children stay.
				if (cm instanceof XKTA | cm instanceof XKTM | cm instanceof TX) {
					removeC(cm, edit);
				}
				else if (cm instanceof CX) {
					if (((CX) cm).getPrefix().equals("IG___4_130____KS")) {
						removeC(cm, edit);
					}
				}
			}
		}
	}

	/**
	 * Resets appearance for all child Component2 parts.
	 */
	@Override
	public void resetAppearance() {
		if (childGroup != null) {
			Iterator iterator = childGroup.getAllChildren();
			while (iterator.hasNext()) {
				Component2 cm = (Component2) iterator.next();
				cm.resetAppearance();
			}
		}
	}

	/**
	 * Passes the appearance to the {@link XKTA} children, then calls super.
	 * 
	 * @param appearanceCode
	 *            new appearance code
	 * @param faces
	 *            faces code
	 * @param edit
	 *            undoable edit log
	 */
	@Override
	public void setAppearance(int appearanceCode, int faces, CompoundEdit edit) {
		// Children are updated before super, so each XKTA applies its own filter to the same code.
		if (childGroup != null) {
			Iterator iterator = childGroup.getAllChildren();
			while (iterator.hasNext()) {
				Object cm = iterator.next();
				if (cm instanceof XKTA) {
					((XKTA) cm).setAppearance(appearanceCode, faces, edit);
				}
			}
		}
		super.setAppearance(appearanceCode, faces, edit);
	}

	/**
	 * Applies the appearance to the {@link XKTA} children.
	 * 
	 * @param appearance
	 *            {@link Appearance} for 3D shapes
	 * @param faces
	 *            marker to apply only to particular faces
	 */
	@Override
	public void applyAppearance(Appearance appearance, int faces) {
		// Only XKTA children receive the appearance. This part has no shapes of its own here.
		if (childGroup != null) {
			Iterator iterator = childGroup.getAllChildren();
			while (iterator.hasNext()) {
				Component2 cm = (Component2) iterator.next();
				if (cm instanceof XKTA) {
					cm.applyAppearance(appearance, faces);
				}
			}
		}
	}

	/**
	 * Nothing to refresh.
	 */
	@Override
	public void refreshAllGeometries() {
	}

	/**
	 * Does nothing.
	 * 
	 * @param dw
	 *            width delta
	 * @param dh
	 *            height delta
	 * @param dd
	 *            depth delta
	 * @param edit
	 *            undoable edit log
	 */
	@Override
	public void resize(float dw, float dh, float dd, CompoundEdit edit) {
	}

	/**
	 * Returns format:<br>
	 * <code>TYPE.XKT + width + "/" + depth + "-" + material</code>
	 * 
	 * @return diagram label
	 */
	@Override
	public String getLocalizedName(Locale loc) {
		if (cachedLabel == null) {
			ResourceBundle res = ResourceBundle.getBundle("AT", loc);

			StringBuilder sb = new StringBuilder();

			try {
				sb.append(res.getString("TYPE.XKT"));
				int intValue = (int) width;
				sb.append(intValue);
				if (width != intValue) {
					sb.append('.');
					// One truncated decimal digit. For example, 450.75 gives "450.7".
					int decimal = (int) (width * 10) - intValue * 10;
					sb.append(decimal);
				}
				sb.append('/');
				intValue = (int) depth;
				sb.append(intValue);
				if (depth != intValue) {
					sb.append('.');
					// The depth digit is taken as an absolute value.
					int decimal = Math.abs((int) (depth * 10) - intValue * 10);
					sb.append(decimal);
				}
				sb.append('-');
				String matCode = System180.getProductCode(appearanceCode);
				sb.append(res.getString("MATERIAL." + matCode));
			} catch (MissingResourceException exc) {
				return sb.toString();
			}

			cachedLabel = sb.toString();
		}

		return cachedLabel;
	}

	/**
	 * Returns <code>"XKT_" + width + depth</code>, padded with underscores to
	 * 14 characters, followed by the material code.
	 * 
	 * @return cached id
	 */
	@Override
	public String getPrefix() {
		if (key == null) {
			StringBuilder sb = new StringBuilder("XKT_");
			sb.append(padToFourDigits(width));
			sb.append(padToFourDigits(depth));
			padUnderscores(sb, 14);
			sb.append(System180.getProductCode(appearanceCode));
			key = sb.toString();
		}

		return key;
	}

	/**
	 * Adds the enabled state to the state map.
	 */
	@Override
	protected HashMap getStateMap() {
		HashMap map = super.getStateMap();

		map.put(256, partsEnabled);

		return map;
	}

	/**
	 * Sets XKT specific state flags.
	 */
	@Override
	protected void restoreState(HashMap map, int count) {
		Boolean bvalue = (Boolean) map.get(256);
		if (bvalue != null) {
			partsEnabled = bvalue.booleanValue();
		}

		super.restoreState(map, layer);
	}
}
