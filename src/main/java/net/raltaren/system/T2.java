/*
 * Models a rectangular winged part that can be single- or double-winged, mirrored, and given an
 * optional grip child (H2, or H3 when lockable). applyCommand parses a command string to set the
 * hand, wings and lock, then rebuilds geometry and may attach a new grip. refreshAllGeometries
 * fills shapes 0 and 1 from family keys and rebuilds the hinge pairs in shape 2. getPrefix and
 * getLocalizedName cache strings in key and cachedLabel, which setFlipped2 clears. getStateMap and
 * restoreState persist the grip and the three flags.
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
import org.jogamp.java3d.Geometry;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Hinged turnout model component.
 */
public class T2 extends Component2 implements Externalizable, Visitor,
	Describable {
	private static final long serialVersionUID = 0L;
	/**
	 * Passed to initGroups by the constructor, and to super.restoreState in place of that method's
	 * variant argument.
	 */
	protected int variant = 3;

	/**
	 * suffix is compared to these with ==, so it must hold these exact constants; adjustSuffix
	 * maps equal strings onto them.
	 */
	final static String LEFT = "L", RIGHT = "R";
	/**
	 * Set by applyCommand, visit and restoreState; setFlipped2 and setDoubleWinged cast it to H2.
	 */
	protected Component2 grip = null; // attached door grip
	protected boolean doubleWinged = false, flipped = false, lockable = false;

	public T2() {
	}

	public T2(float width, float height, float depth,
			AxisAngle4f rotation, Vector3f translation, int appearanceCode) {
		super();
		this.width = width;
		this.height = height;
		this.depth = depth;
		this.rotation = rotation;
		this.translation = translation;
		this.appearanceCode = appearanceCode;
		// Groups must exist before the transform is pushed; a null rotation or translation leaves
		// that part of the transform unchanged.
		initGroups(variant);
		if (rotation != null)
			transform.setRotation(rotation);
		if (translation != null)
			transform.setTranslation(translation);
		transformGroup.setTransform(transform);
	}

	public void applyCommand(String cmd, CompoundEdit edit) {
		// type is characters 2–3 with underscores removed, so "L_" gives "L" and "LR" marks double
		// wings; options are the last six characters, where "H" requests a grip and "L" makes it
		// lockable.
		String type = cmd.substring(2, 4).replaceAll("_", ""), options = cmd
				.substring(cmd.length() - 6);
		boolean hasGrip = options.indexOf("H") != -1;
		lockable = options.indexOf("L") != -1;
		doubleWinged = type.equals("LR");
		// For a double-winged command suffix is left as it was.
		if (!doubleWinged) // left (or right) hand
			suffix = adjustSuffix(type);
		// A flipped part stores the mirrored hand, so type "L" ends up as RIGHT.
		if (flipped) {
			if (suffix == RIGHT)
				suffix = LEFT;
			else if (suffix == LEFT)
				suffix = RIGHT;
		}
		// Hinges are rebuilt before the grip is made, so they follow the new suffix.
		refreshAllGeometries();
		if (hasGrip) {
			H2 newGrip;
			// Only H3 takes the lock command, so the cast below relies on this branch.
			if (lockable)
				newGrip = new H3(width, height, depth,
						FurnitureModule.identityRotation, new Vector3f(0F,
						height, width / 2F));
			else
				newGrip = new H2(width, height, depth,
						FurnitureModule.identityRotation, new Vector3f(0F,
						height, width / 2F));
			// The new grip takes over the part's flip and wing state before its own geometry is
			// built.
			if (flipped)
				newGrip.setFlipped(true);
			if (doubleWinged)
				newGrip.setDoubleWinged(true);
			if (lockable) {
				String lockCommand = bi.getGlobal("LK");
				((H3) newGrip).apply(lockCommand, 0, edit);
			}
			newGrip.refreshAllGeometries();
			// Added as a child within the same edit, then stored so that hasGrip, getDebugName and
			// describe see it.
			addC(newGrip, edit);
			grip = newGrip;
		}
	}

	public boolean isLockable() {
		return lockable;
	}

	public boolean hasGrip() {
		return grip != null;
	}

	@Override
	public String getDebugName() {
		StringBuilder sb = new StringBuilder();
		// E.g. single-winged with suffix "L" and a plain H2 grip gives "TLG"; double-winged with
		// no grip gives "TD".
		sb.append(doubleWinged ? "TD" : ("T" + suffix));
		// H3 is tested first because it is also a H2. In the other order, "Z"
		// could never be chosen.
		if (grip instanceof H3) {
			String localized = grip.getLocalizedOptionText(Locale.GERMAN, false);
			if (localized.length() > 0)
				sb.append("Z");
		} else if (grip instanceof H2)
			sb.append("G"); // default
		return sb.toString();
	}

	@Override
	public String describe() {
		StringBuilder sb = new StringBuilder();
		sb.append(getPrefix());
		// Joins the prefix, this part's German option text and the grip's option text with "_"; a
		// plain H2 grip always adds "_G".
		String localized = getLocalizedOptionText(Locale.GERMAN, true);
		if (localized.length() > 0) {
			sb.append("_"); // separator for suffix
			sb.append(localized);
		}
		if (grip instanceof H3) {
			localized = grip.getLocalizedOptionText(Locale.GERMAN, true);
			if (localized.length() > 0) {
				sb.append("_");
				sb.append(localized);
			}
		} else if (grip instanceof H2) {
			sb.append("_"); // separator for options
			sb.append("G"); // default
		}
		return sb.toString();
	}

	@Override
	public void addOption(Option option, CompoundEdit edit) {
		// Only option PB0301 is passed on, to every child; other ids are ignored.
		if (childGroup == null)
			return;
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

	@Override
	public void setAppearance(int code, int flags, CompoundEdit edit) {
		// Skips when bit 1 of flags is set and either bit 2 is clear or code has neither bit 2 nor
		// bit 4. E.g. flags 1 skips; flags 3 with code 2 applies; flags 3 with code 1 skips; flags
		// 0 applies.
		if ((flags & 1) == 1
				&& ((flags & 2) == 0 || ((code & 6) == 0)))
			return; // skip unless the flags select this part's appearance
		super.setAppearance(code, flags, edit);
	}

	@Override
	public void resetAppearance() {
		if (shapes == null)
			return;
		// Shape 0 takes the appearance for its family key and appearanceCode, shape 1 the frame
		// look, and shape 2, which holds the hinges, the grip look.
		if (shapes.length > 0)
			shapes[0].setAppearance(AppearanceFactory.getAppearance(
					getNameWithIndex(0), appearanceCode));
		shapes[1].setAppearance(AppearanceFactory.frameAppearance);
		shapes[2].setAppearance(AppearanceFactory.gripAppearance);
	}

	@Override
	public void applyAppearance(Appearance appearance, int face) {
		// Every child receives the same appearance and face.
		super.applyAppearance(appearance, face);
		if (childGroup != null) {
			Component2 child;
			for (Iterator iter = childGroup.getAllChildren(); iter.hasNext();) {
				child = (Component2) iter.next();
				child.applyAppearance(appearance, face);
			}
		}
	}

	@Override
	protected String adjustSuffix(String s) {
		if (s != null) {
			if (s.equals(LEFT))
				return LEFT;
			if (s.equals(RIGHT))
				return RIGHT;
		}
		// null and any string other than "L" or "R" are returned unchanged.
		return s;
	}

	public boolean isFlipped() {
		return flipped;
	}

	public void setFlipped2(boolean value) {
		System.out.println("" + this + ".setFlipped(" + value + ")");

		// On a change the cached key and label are dropped so that getPrefix and getLocalizedName
		// rebuild them; the hand is then mirrored, the hinges are rebuilt and the grip is told.
		if (!(flipped == value)) {
			flipped = value;
			key = null;
			cachedLabel = null;
			if (suffix == RIGHT)
				suffix = LEFT;
			else if (suffix == LEFT)
				suffix = RIGHT;
			refreshAllGeometries();
			// The grip must be a H2 for this cast.
			if (grip != null)
				((H2) grip).setFlipped(value);
		}
	}

	public boolean isDoubleWinged() {
		return doubleWinged;
	}

	public void setDoubleWinged(boolean value) {
		if (!(doubleWinged == value)) {
			doubleWinged = value;
			// Single wings default to RIGHT when no hand is set; double wings clear suffix, so
			// labels and keys carry no hand.
			if (!value) {
				if (suffix == null)
					suffix = RIGHT;
			} else
				suffix = null;
			if (grip != null)
				((H2) grip).setDoubleWinged(value);
		}
	}

	@Override
	public String getBaseName() {
		return doubleWinged ? "SDTI" : "SETI";
	}

	@Override
	public int getGeometryFlags(int index) {
		// Shape 2 (the hinges) uses flags 0, matching the hinge lookups in refreshAllGeometries;
		// the other shapes use 7.
		return index == 2 ? 0 : 7;
	}

	@Override
	public int getShapeCount(int flags) {
		return shapes == null ? 0 : shapes.length - 1;
	}

	// returns the 'family' key corresponding to a specific shape
	@Override
	public String getNameWithIndex(int index) {
		// E.g. double-winged, flipped, index 1 gives "T3F_1"; single-winged, unflipped, index 0
		// gives "T2"; index 2 gives "".
		StringBuilder name = new StringBuilder(doubleWinged ? "T3" : "T2");
		if (index == 2)
			return ""; // conditionally created
		if (flipped)
			name.append('F'); // for flipped left/right
		if (index > 0) {
			name.append('_');
			name.append(index);
		}
		return name.toString();
	}

	@Override
	public void refreshAllGeometries() {
		shapes[0].setGeometry(AppearanceFactory.getGeometry(getNameWithIndex(0),
				7, this));
		shapes[1].setGeometry(AppearanceFactory.getGeometry(getNameWithIndex(1),
				7, this));
		shapes[2].removeAllGeometries();
		Geometry geometry, clone; // the reference model
		// The left pair is added for double wings or for an effective left hand (LEFT unflipped,
		// RIGHT flipped). Each pair clones one reference geometry twice at y 90 and height-90;
		// with height 2000 that is y 90 and 1910.
		if (doubleWinged | (!flipped && (suffix == LEFT)) | (flipped
				&& (suffix == RIGHT))) {
			geometry = AppearanceFactory.getGeometry("HNG_L", 0,
					this);
			clone = (Geometry) geometry.cloneNodeComponent(false);
			translateGeometry(clone, 0, 90, 30);
			shapes[2].addGeometry(clone);
			clone = (Geometry) geometry.cloneNodeComponent(false);
			translateGeometry(clone, 0, height - 90, 30);
			shapes[2].addGeometry(clone);
		}
		// The right pair sits at z width-30, mirroring the left pair at z 30.
		if (doubleWinged | (!flipped && (suffix == RIGHT)) | (flipped
				&& (suffix == LEFT))) {
			geometry = AppearanceFactory.getGeometry("HNG_R", 0,
					this);
			clone = (Geometry) geometry.cloneNodeComponent(false);
			translateGeometry(clone, 0, 90, width - 30);
			shapes[2].addGeometry(clone);
			clone = (Geometry) geometry.cloneNodeComponent(false);
			translateGeometry(clone, 0, height - 90, width - 30);
			shapes[2].addGeometry(clone);
		}
		// New geometry needs its appearance set again.
		resetAppearance();
	}

	@Override
	public void applyCoordinateList(ArrayList coordList, int flags) {
		// Points are shifted in place. With width 450, halfExcess is 45: z 330 becomes 420, z 100
		// becomes 145, z 30 stays. y above 60 grows by height-180. flags 0 leaves the list
		// untouched.
		float halfExcess = (width - 360f) / 2f;
		if (flags != 0) {
			for (int i = 0; i < coordList.size(); ++i) {
				Point3f point = (Point3f) coordList.get(i);
				if (point.z > 300)
					point.z += width - 360f; // move right hinge outwards
				else if (point.z > 60)
					point.z += halfExcess; // vertical sections move also
				if (point.y > 60)
					// 'upper' horizontal sections move up with total height
					point.y += (height - 180f);
			}
		}
	}

	public Component2 getGrip() {
		return grip;
	}

	/* Visitor interface methods */
	@Override
	public void visit(Component2 newGrip) {
		// The previous grip is removed from childGroup; the new one is only recorded here.
		if (grip != null)
			childGroup.removeChild(grip);
		grip = newGrip;
	}

	@Override
	public void resize(float dw, float dh, float dd, CompoundEdit edit) {
		// Wings depend on the resulting width: 450 plus dw 200 gives 650, which is double-winged.
		// The grip shifts by dw/2 to stay centred and ignores dh when flipped.
		if (dw != 0)
			setDoubleWinged(!(width + dw < 600f));
		if (grip != null)
			grip.translate(dd, flipped ? 0f : dh, dw / 2f, null);
		super.resize(dw, dh, dd, edit);
	}

	@Override
	public boolean canScale(float size, int mode) {
		return canResize(size, mode);
	}

	/**
	 * Checks the specified size against the possible/allowed sizes.
	 */
	@Override
	public boolean canResize(float size, int mode) {
		System.out.println("" + this + ".canH(" + size + ", " + mode + ")");
		// The first mode bit found decides, checked in the order 0x10, 0x100, 0x1000. E.g. mode
		// 0x110 with size 300 checks only the fixed list and returns false. Range modes also
		// require multiples of 30.
		if ((mode & 0x10) != 0) { // fixed sizes only
			if (size == 270 | size == 360 | size == 450 | size == 540
					| size == 720)
				return true;
		} else if ((mode & 0x100) != 0) {
			if (!(size < 270f | size > 1080f)) // minimum 270, maximum 1080
				if (size % 30f == 0f)
					return true;
		} else if ((mode & 0x1000) != 0)
			if (!(size < 90f | size > 6000f)) // minimum 90, maximum 6000
				if (size % 30f == 0f)
					return true;
		return false;
	}

	public static boolean isValidTurn(float w, int mode) {
		// Unlike canResize, the range modes here accept any width inside the bounds, not only
		// multiples of 30.
		if ((mode & 0x10) != 0) { // fixed sizes only
			if (w == 360 |
					w == 450 |
					w == 540 |
					w == 630 |
					w == 720 |
					w == 810 |
					w == 900)
				return true;
		} else if ((mode & 0x100) != 0) {
			if (!(w < 270f | w > 1170f)) // minimum 270, maximum 1170
				return true;
		} else if ((mode & 0x1000) != 0)
			if (!(w < 270f | w > 6000f)) // minimum 270, maximum 6000
				return true;
		return false;
	}

	@Override
	public String getLocalizedName(Locale locale) {
		// The label is built once and cached, so a later call with another locale gets the cached
		// text until it is cleared. A missing bundle key stops the appending and keeps the partial
		// label; width and height are truncated to int.
		if (cachedLabel == null) { // not yet created
			ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
			StringBuilder label = new StringBuilder();
			try {
				label.append(bundle.getString(doubleWinged ? "TYPE.T3"
						: "TYPE.T2"));
				label.append('-');
				label.append(getBaseName());
				label.append('-');
				label.append((int) width);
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
			cachedLabel = label.toString();
		}
		return cachedLabel;
	}

	@Override
	public String getPrefix() {
		// Built from the wing type, padded width and height, "____", the product code and, for
		// single wings, the hand; cached in key.
		if (key == null) {
			StringBuilder name = new StringBuilder(doubleWinged ? "T3" : "T2");
			name.append(padToFourDigits(width));
			name.append(padToFourDigits(height));
			name.append("____");
			name.append(System180.getProductCode(appearanceCode));
			if (!doubleWinged && suffix != null)
				name.append(suffix);
			key = name.toString();
		}
		return key;
	}

	/* Persists the grip and the door flags. */

	@Override
	protected HashMap getStateMap() {
		// Keys 160 to 163 hold the grip and the three flags.
		HashMap map = super.getStateMap();
		map.put(160, grip);
		map.put(161, doubleWinged);
		map.put(162, flipped);
		map.put(163, lockable);
		return map;
	}

	@Override
	protected void restoreState(HashMap map, int variant) {
		// An absent flag keeps its current value, while an absent grip becomes null.
		grip = (Component2) map.get(160);
		Boolean flag = (Boolean) map.get(161);
		if (flag != null)
			doubleWinged = flag.booleanValue();
		flag = (Boolean) map.get(162);
		if (flag != null)
			flipped = flag.booleanValue();
		flag = (Boolean) map.get(163);
		if (flag != null)
			lockable = flag.booleanValue();
		super.restoreState(map, this.variant);
	}
}
