/*
 * Models a hinged turnout part whose shape is set by a text command. applyCommand reads the wing
 * type and option letters from the command, fixes the width and suffix, and rebuilds the geometry.
 * When the command asks for a grip, it also builds one, which can be lockable, and adds it as a
 * child. The PB0301 option is not stored here; it is handed to each child in childGroup, which is
 * how grips get it. getLocalizedName and getPrefix build their text once and cache it in
 * cachedLabel and key, so both keep returning the old text until those fields are cleared.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Vector3f;

/**
 * Hinged turnout model component.
 * 
 */
public class TE extends T2 implements Externalizable,
	Visitor {
	private static final long serialVersionUID = 0L;
	/**
	 * Suffix for double-winged parts. adjustSuffix returns it as is instead of passing it to the
	 * superclass.
	 */
	final static String DOUBLE = "D"; // different from Left or Right!

	public TE() {
	}

	public TE(float width, float height, float depth,
			AxisAngle4f rotation, Vector3f translation, int appearanceCode) {
		super();
		this.width = width;
		this.height = height;
		this.depth = depth;
		this.rotation = rotation;
		this.translation = translation;
		this.appearanceCode = appearanceCode;
		// The groups must exist before the transform is applied to transformGroup below. A null
		// rotation or translation leaves that part of the transform unchanged.
		initGroups(variant);
		if (rotation != null)
			transform.setRotation(rotation);
		if (translation != null)
			transform.setTranslation(translation);
		transformGroup.setTransform(transform);
	}

	@Override
	public void applyCommand(String cmd, CompoundEdit edit) {
		// Characters 2 and 3 give the type, with underscores dropped, and the last six characters
		// are searched for option letters, so the command needs at least six characters. Example:
		// "L_" at positions 2–3 gives type "L", a single wing of width 400, and the suffix that
		// adjustSuffix returns for "L".
		String type = cmd.substring(2, 4).replaceAll("_", ""), options = cmd
				.substring(cmd.length() - 6);
		boolean hasGrip = options.indexOf("H") != -1, lockable = options
				.indexOf("L") != -1;
		doubleWinged = type.equals("LR");
		suffix = doubleWinged ? DOUBLE : adjustSuffix(type);
		// Width is fixed by the wing count, 655 for double and 400 for single. It is set before
		// refreshAllGeometries so the geometry matches it.
		width = doubleWinged ? 655f : 400f;
		refreshAllGeometries();
		if (hasGrip) {
			H2 newGrip;
			if (lockable) {
				// The grip is given the turnout's own size and placed at the turnout's height,
				// half the width along z. A lockable grip is an H3, which then receives the global
				// "LK" command.
				newGrip = new H3(width, height, depth,
						FurnitureModule.identityRotation, new Vector3f(0f,
						height, width / 2f));
				String lockCommand = bi.getGlobal("LK");
				((H3) newGrip).apply(lockCommand, 0, edit);
			} else
				newGrip = new H2(width, height, depth,
						FurnitureModule.identityRotation, new Vector3f(0f,
						height, width / 2f));
			// The grip's geometry is built before it is added as a child under the same edit, and
			// then it is visited.
			newGrip.refreshAllGeometries();
			addC(newGrip, edit);
			visit(newGrip);
		}
	}

	@Override
	public void addOption(Option option, CompoundEdit edit) {
		if (childGroup == null)
			return;
		// Only PB0301 is forwarded, to every child. Any other option is ignored, and without a
		// childGroup nothing happens.
		if (option.getId().equals("PB0301")) {
			Component2 child = null;
			for (Iterator iter = childGroup.getAllChildren(); iter.hasNext();) {
				child = (Component2) iter.next();
				child.addOption(option, edit); // pass along to grips
			}
		}
	}

	@Override
	public void removeOption(Option option, CompoundEdit edit) {
		if (childGroup == null)
			return;
		String id = option.getId();
		if (id.equals("PB0301")) {
			Component2 child = null;
			for (Iterator iter = childGroup.getAllChildren(); iter.hasNext();) {
				child = (Component2) iter.next();
				child.removeOption(option, edit);
			}
		}
	}

	/**
	 * Converts a width: 290 and 470 map to fixed sizes, any other width is
	 * scaled by about 1.4142 and rounded to one decimal.
	 */
	public static float convertWidth(float w) {
		// Example: 300 matches neither fixed width, so 14.14214 × 300 = 4242.64, which rounds to
		// 4243 and divides to 424.3.
		float converted = w == 290 ? 400 : w == 470 ? 655 : 0;
		if (converted == 0) {
			converted = Math.round(14.14214f * w);
			converted /= 10f;
		}
		return converted;
	}

	@Override
	protected String adjustSuffix(String s) {
		if (s != null && s.equals(DOUBLE))
			return DOUBLE;
		else
			return super.adjustSuffix(s);
	}

	@Override
	public String getLocalizedName(Locale locale) {
		if (cachedLabel == null) { // not yet created
			ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
			StringBuilder label = new StringBuilder();
			try {
				// TE3 names the double-winged part and TE2 the single one.
				label.append(bundle.getString(doubleWinged ? "TYPE.TE3"
						: "TYPE.TE2"));
				label.append(doubleWinged ? "-STE" : "-SETE");
				label.append('-');
				// Width 400 prints as M, 655 as L, and any other width as its integer value.
				label.append(width == 400 ? "M" : width == 655 ? "L" : ""
						+ (int) width);
				label.append('/');
				label.append((int) height);
				label.append('-');
				label.append(bundle.getString("MATERIAL."
						+ System180.getProductCode(appearanceCode)));
				if (!doubleWinged && suffix != null) { // hinge on right or left
					label.append('-');
					label.append(bundle.getString("SUFFIX." + suffix));
				}
			} catch (MissingResourceException e) {
			}
			// A missing bundle key stops the label at whatever was appended so far, and that
			// partial label is still cached.
			cachedLabel = label.toString();
		}
		return cachedLabel;
	}

	@Override
	public String getPrefix() {
		if (key == null) { // not yet created
			StringBuilder name = new StringBuilder("TE");
			// The key uses the width less 30, so a width of 400 contributes 370, followed by the
			// height and four underscores.
			name.append(padToFourDigits(width - 30f));
			name.append(padToFourDigits(height));
			name.append("____");
			name.append(System180.getProductCode(appearanceCode));
			if (suffix != null)
				name.append(suffix);
			key = name.toString();
		}
		return key;
	}

	/*
	 * State is handled at the Turnout level.
	 */
	@Override
	protected void restoreState(HashMap map, int variant) {
		// The variant argument is ignored; this part's own variant is always passed on.
		super.restoreState(map, this.variant);
	}
}
