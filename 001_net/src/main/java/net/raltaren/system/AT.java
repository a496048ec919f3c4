/*
 * AT is a frame component that is sized, labelled and keyed from its width, height and depth and
 * from a derived frameDepth, and it can carry two bolt sub-panels that parseCode creates. Option
 * changes and applied appearances are forwarded to the children in childGroup, and the option
 * hooks ignore any option whose code is not PB0301. The paired flag is set by parseCode from the
 * side letters and by resize from the width. It picks the type name used for geometry and
 * appearance lookups, and it decides whether the lower sub-panel is flipped. getKey and
 * getLocalizedName cache their strings, so resize clears both caches.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class AT extends Component2 implements Externalizable {
	private static final long serialVersionUID = 0;

	/**
	 * The constructor passes this to buildGraph, and restoreState hands it to the superclass in
	 * place of the caller's typeCode.
	 */
	protected int typeCode = 3;
	static final String SIDE_LEFT = "L";
	static final String SIDE_RIGHT = "R";
	static final String SIDE_BOTH = "LR";
	protected boolean paired = false;
	/**
	 * Holds 300, 400 or 550, derived from depth. onPoints uses it to shift geometry, and the key
	 * and label use it too; in the label, 300 shows as 340, 400 as 430 and anything else as 600.
	 */
	protected int frameDepth = 300;
	/**
	 * Lets computeWidth map the depths 690 and 870 to the narrower widths 340 and 430.
	 */
	protected boolean twoVariant;

	public AT() {
		super();
	}

	/**
	 * buildGraph runs before the transform is set up. A null rotation or position leaves that part
	 * of the transform untouched, but outerGroup still receives the transform.
	 */
	public AT(float width, float height, float depth, AxisAngle4f rotation, Vector3f position, int appearanceCode) {
		selected = true;
		this.width = width;
		this.height = height;
		this.depth = depth;
		this.rotation = rotation;
		this.position = position;
		this.appearanceCode = appearanceCode;
		buildGraph(typeCode);
		if (rotation != null)
			transform.setRotation(rotation);
		if (position != null)
			transform.setTranslation(position);
		outerGroup.setTransform(transform);
	}

	@Override
	public void addOption(Option option, CompoundEdit undo) {
		if (childGroup == null)
			return;
		// Only PB0301 reaches the children; any other option is dropped without calling the
		// superclass.
		if (!option.getCode().equals("PB0301"))
			return;

		Enumeration enu = childGroup.getAllChildren();
		Component2 temp;
		while (enu.hasMoreElements()) {
			// The cast requires every child in childGroup to be a Component2, or a
			// ClassCastException is thrown.
			temp = (Component2) enu.nextElement();
			temp.addOption(option, undo);
		}
	}

	@Override
	public void removeOption(Option option, CompoundEdit undo) {
		if (childGroup == null)
			return;
		if (!option.getCode().equals("PB0301"))
			return;

		Enumeration enu = childGroup.getAllChildren();
		Component2 temp;
		while (enu.hasMoreElements()) {
			temp = (Component2) enu.nextElement();
			temp.removeOption(option, undo);
		}
	}

	@Override
	public void refreshAppearance() {
		shapes[0].setAppearance(Appearances.getAppearance(getTypeName(), appearanceCode));
		shapes[1].setAppearance(Appearances.secondaryAppearance);
		shapes[2].setAppearance(Appearances.accessoryAppearance);
	}

	@Override
	public void setAppearance(int entityCode, int specialCode, CompoundEdit undo) {
		// With bit 1 of specialCode set, the request goes on only if bit 2 is also set and
		// entityCode has bit 2 or 4. For example, specialCode 3 with entityCode 2 passes, while
		// specialCode 1 or entityCode 8 is ignored.
		if ((specialCode & 1) == 1) {
			if (((specialCode & 2) == 0) || ((entityCode & 6) == 0))
				return;
		}
		super.setAppearance(entityCode, specialCode, undo);
	}

	@Override
	public void applyAppearance(Appearance appearance, int layer) {
		super.applyAppearance(appearance, layer);
		if (childGroup != null) {
			Enumeration enu = childGroup.getAllChildren();
			Component2 temp;
			while (enu.hasMoreElements()) {
				temp = (Component2) enu.nextElement();
				temp.applyAppearance(appearance, layer);
			}
		}
	}

	public void parseCode(String id, CompoundEdit undo) {
		// characters 2-4 hold the side, the last six characters hold the variant flags
		String option = id.substring(2, 4).replaceAll("_", "");
		String assembly = id.substring(id.length() - 6);
		boolean panelAssembly = assembly.indexOf("H") != -1;
		boolean leftHanded = assembly.indexOf("L") != -1;
		// twoVariant must be set here, before computeWidth reads it.
		twoVariant = assembly.indexOf("2") != -1;

		float frameWidth = computeWidth();
		// For example, depth 690 with twoVariant gives width 340 and frameDepth 300, 870 gives 430
		// and 400, and any other width gives 550.
		frameDepth = frameWidth == 340 ? 300 : (frameWidth == 430 ? 400 : 550);
		paired = option.equals(AT.SIDE_BOTH);
		// When paired, the existing suffix is kept.
		if (!paired)
			suffix = mapString(option);

		// Appearances are refreshed after paired changes, because getTypeName, and so the
		// appearance lookup, depends on it.
		reapplyAppearance();
		refreshAppearance();

		if (panelAssembly) {
			HexHeadBolt panel1;
			HexHeadBolt panel2;

			if (leftHanded) {
				// The first panel sits at height/2 and the second 182 lower; with height 720 that
				// is y 360 and 178.
				panel1 = new HexFlangeBolt(width, height, frameWidth, Cube.identityRotation, new Vector3f(0, height / 2,
						0));
				panel1.setSuffix("EA", null);
				panel2 = new HexFlangeBolt(width, height, frameWidth, Cube.identityRotation, new Vector3f(0, height / 2
						- 182, 0));
			} else {
				panel1 = new HexHeadBolt(width, height, frameWidth, Cube.identityRotation,
						new Vector3f(0, height / 2, 0));
				panel2 = new HexHeadBolt(width, height, frameWidth, Cube.identityRotation, new Vector3f(0,
						height / 2 - 182, 0));
			}
			panel1.reapplyAppearance();
			addC(panel1, undo);

			panel2.reapplyAppearance();
			// This matches setPaired, which flips only the second panel found.
			if (paired)
				panel2.setFlipped(true);
			addC(panel2, undo);
		}
	}

	public boolean hasOptionBits(int bits) {
		// Returns true when bit 2 or bit 4 is set; for example, 6 gives true and 1 or 8 gives
		// false.
		boolean left = (bits & 2) == 2;
		boolean right = (bits & 4) == 4;
		if (left | right)
			return true;
		return false;
	}

	@Override
	protected String mapString(String name) {
		if (name != null) {
			if (name.equals(AT.SIDE_LEFT))
				return SIDE_LEFT;
			if (name.equals(AT.SIDE_RIGHT))
				return SIDE_RIGHT;
			if (name.equals(AT.SIDE_BOTH))
				return SIDE_BOTH;
		}
		return name;
	}

	public boolean isPaired() {
		return paired;
	}

	/**
	 * An unchanged value returns early, so panels are not touched again. When unpairing with no
	 * suffix, the suffix defaults to R.
	 */
	private void setPaired(boolean paired) {
		if (this.paired == paired)
			return;
		this.paired = paired;

		if (!paired && suffix == null)
			suffix = AT.SIDE_RIGHT;

		HexHeadBolt[] panels = findSubPanels();
		if (panels != null) {
			for (int i = 0; i < panels.length; i++) {
				// The second attached panel is the lower one, as added by parseCode.
				if (i == 1)
					panels[i].setFlipped(paired);
			}
		}
	}

	@Override
	public String getTypeName() {
		StringBuffer sb = new StringBuffer();
		// "AT2" when paired, else "AT"; setShapeGeometry turns it into "AT2_1" or "AT_1".
		sb.append(paired ? "AT2" : "AT");
		return sb.toString();
	}

	@Override
	public void onPoints(Point3f[] points, int axes) {
		float vdelta = (height - 540) / 2;
		float hdelta = (width - 360) / 2;
		for (int i = 0; i < points.length; i++) {
			if ((axes & 1) != 0 && points[i].x > 60)
				points[i].x += frameDepth - 300;
			if ((axes & 2) != 0) {
				points[i].y += points[i].y > 0 ? vdelta : -vdelta;
			} else {
				points[i].y += height / 2 - 180;
			}
			points[i].z += points[i].z > 60 ? hdelta : (points[i].z < -60 ? -hdelta : 0);
		}
	}

	@Override
	public void onList(ArrayList list, int axes) {
		float vdelta = (height - 540) / 2;
		float hdelta = (width - 360) / 2;
		for (int i = 0; i < list.size(); i++) {
			Point3f temp = (Point3f) list.get(i);
			if ((axes & 1) != 0 && temp.x > 60)
				temp.x += frameDepth - 300;
			if ((axes & 2) != 0) {
				temp.y += temp.y > 0 ? vdelta : -vdelta;
			} else {
				temp.y += height / 2 - 180;
			}
			temp.z += temp.z > 60 ? hdelta : (temp.z < -60 ? -hdelta : 0);
		}
	}

	@Override
	public void setShapeGeometry(Geometry gm) {
		super.setShapeGeometry(gm);
		shapes[1].setGeometry(Appearances.getGeometry(getTypeName() + "_1", 7, this));
		shapes[2].setGeometry(Appearances.getGeometry("A2_100", 5, this));
	}

	protected float computeWidth() {
		// Returns depth unchanged unless twoVariant is set and depth is 690 or 870.
		float frameWidth = depth;
		if (twoVariant) {
			if (depth == 690)
				frameWidth = 340;
			else if (depth == 870)
				frameWidth = 430;
		}
		return frameWidth;
	}

	@Override
	public void resize(float wdelta, float hdelta, float ddelta) {
		// All-zero deltas return before the caches are cleared.
		if ((wdelta == 0) && (hdelta == 0) && (ddelta == 0))
			return;
		if (wdelta != 0) {
			width += wdelta;
			// A width of 600 or more pairs the frame; for example, 500 plus a delta of 100 pairs
			// it.
			setPaired(!(width < 600));
		}
		if (hdelta != 0) {
			height += hdelta;
			HexHeadBolt[] panels = findSubPanels();
			if (panels != null) {
				for (int i = 0; i < panels.length; i++) {
					// Each sub-panel moves by half the height change in y.
					panels[i].translate(0, hdelta / 2, 0, null);
				}
			}
		}
		if (ddelta != 0) {
			depth += ddelta;
			// Without layer bit 0x20 the new depth is stored, but the component is not moved along
			// x.
			if ((layer & 0x20) == 0)
				ddelta = 0;
			// Gives the same mapping as parseCode: 340, or 690 with twoVariant, gives 300; 430, or
			// 870 with twoVariant, gives 400; anything else gives 550.
			frameDepth = (depth == 340 | (twoVariant && (depth == 690))) ? 300
					: ((depth == 430 | (twoVariant && (depth == 870))) ? 400 : 550);
		}
		// The key and label embed the sizes, so both are rebuilt on next use.
		cachedId = null;
		cachedLabel = null;
		translate(ddelta, hdelta / 2, wdelta / 2, null);
		reapplyAppearance();
	}

	// returns the first two sub-panels, or null when fewer are attached
	private HexHeadBolt[] findSubPanels() {
		if (childGroup == null)
			return null;
		HexHeadBolt[] panels = new HexHeadBolt[2];
		int count = 0;
		Object temp;
		Enumeration enu = childGroup.getAllChildren();
		while (enu.hasMoreElements()) {
			temp = enu.nextElement();
			// HexFlangeBolt children count as well, since parseCode stores them in HexHeadBolt
			// variables.
			if (temp instanceof HexHeadBolt) {
				panels[count] = (HexHeadBolt) temp;
				count++;
				if (count == 2)
					return panels;
			}
		}
		return null;
	}

	@Override
	public boolean canAttach(float height, int number) {
		// The bits are tested in order, so 0x10 wins over the others. Under 0x100 a height of 600
		// passes, while 610 fails the 30 step.
		if ((number & 0x10) != 0) {
			if ((height == 540) | (height == 720)) {
				return true;
			}
		} else if ((number & 0x100) != 0) {
			if (height < 450)
				return false;
			if (height > 1080)
				return false;

			if (height % 30 == 0) {
				return true;
			}
		} else if ((number & 0x1000) != 0) {
			if (height < 450)
				return false;
			if (height > 6000)
				return false;

			if (height % 30 == 0) {
				return true;
			}
		}
		return false;
	}

	public static boolean isValidHeight(float height, int number) {
		// The ranges are wider than in canAttach, and there is no 30 step; under 0x100 any height
		// from 270 to 1170 passes.
		if ((number & 0x10) != 0) {
			if ((height == 360) | (height == 450) | (height == 540) | (height == 630) | (height == 720)
					| (height == 810) | (height == 900)) {
				return true;
			}
		} else if ((number & 0x100) != 0) {
			if (height < 270)
				return false;
			if (height > 1170)
				return false;

			return true;
		} else if ((number & 0x1000) != 0) {
			if (height < 270)
				return false;
			if (height > 6000)
				return false;

			return true;
		}
		return false;
	}

	@Override
	public boolean canAccept(float depth, int number) {
		return isValidDepth(depth, number);
	}

	public static boolean isValidDepth(float depth, int number) {
		// Only these six depths are accepted, whatever number holds.
		if ((depth == 340) | (depth == 430) | (depth == 600) | (depth == 690) | (depth == 780) | (depth == 870)) {
			return true;
		}
		return false;
	}

	@Override
	public String getLocalizedName(Locale locale) {
		if (cachedLabel == null) {
			ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
			StringBuffer sb = new StringBuffer();
			try {
				// On a missing resource, the partial text built so far is still cached.
				sb.append(bundle.getString(suffix == "L" ? "TYPE.ATL" : (suffix == "R" ? "TYPE.ATR" : "TYPE.AT")));
				sb.append('-').append("SKOM").append('-');
				sb.append((int) width).append('/').append((int) height).append('/');
				// For example, width 600, height 720 and frameDepth 400 give "-SKOM-600/720/430-".
				sb.append(frameDepth == 300 ? "340" : (frameDepth == 400 ? "430" : "600"));
				sb.append('-').append(bundle.getString("MATERIAL." + System180.materialCode(appearanceCode)));
			} catch (MissingResourceException e) {
			}
			cachedLabel = sb.toString();
		}
		return cachedLabel;
	}

	@Override
	public String getKey() {
		if (cachedId == null) {
			// The key is "AT", then width, height and frameDepth, each through formatFourDigits,
			// then the material code and the optional suffix.
			StringBuffer sb = new StringBuffer("AT");
			sb.append(formatFourDigits(width));
			sb.append(formatFourDigits(height));
			sb.append(formatFourDigits(frameDepth));
			sb.append(System180.materialCode(appearanceCode));
			if (suffix != null)
				sb.append(suffix);
			cachedId = sb.toString();
		}
		return cachedId;
	}

	@Override
	protected HashMap saveState() {
		HashMap result = super.saveState();
		// The keys 161, 162 and 164 must match those read back in restoreState.
		result.put(new Integer(161), new Boolean(paired));
		result.put(new Integer(162), new Integer(frameDepth));
		result.put(new Integer(164), new Boolean(twoVariant));
		return result;
	}

	@Override
	protected void restoreState(HashMap result, int typeCode) {
		Object obj = result.get(new Integer(161));
		// A missing key leaves the field at its current value.
		if (obj != null)
			paired = ((Boolean) obj).booleanValue();
		obj = result.get(new Integer(162));
		if (obj != null)
			frameDepth = ((Integer) obj).intValue();
		obj = result.get(new Integer(164));
		if (obj != null)
			twoVariant = ((Boolean) obj).booleanValue();
		super.restoreState(result, this.typeCode);
	}

}
