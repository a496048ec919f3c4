/*
 * Models a scene node with body, frame and level shapes, sized by width and height and by a depth
 * in which 870 counts as 430. Shape names reuse the A2 prefixes except for the level shape,
 * "A4_430", and only option "PB0301" reaches the children of subGroup. Accepted depths come from a
 * fixed list, and canEdit allows only 360 or 720 whatever the mode. The name and key strings are
 * cached after they are first built, and undo state carries the child, compact and alt under
 * integer keys.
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

import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

public class A4 extends SceneNode implements Externalizable, Attachable {
	private static final long serialVersionUID = 0L;

	/**
	 * Passed to initGraph and to super.restoreState, as in the other node classes.
	 */
	protected int type = 3;
	final static String CODE_E = "E";
	final static String CODE_O = "O";
	final static String CODE_M = "M";
	final static String CODE_U = "U";

	protected boolean alt, compact;
	SceneNode attachedChild = null;

	public A4() {
	}

	public A4(float widthD, float heightA, float sizeD, AxisAngle4f rotation, Vector3f translation, int appearanceID) {
		this();

		locked = true;
		width = widthD;
		height = heightA;
		depth = sizeD;
		this.rotation = rotation;
		this.translation = translation;
		this.appearanceId = appearanceID;
		initGraph(type);

		if (rotation != null) {
			transform.setRotation(rotation);
		}
		if (translation != null) {
			transform.setTranslation(translation);
		}
		transformGroup.setTransform(transform);
	}


	@Override
	public void addOption(Option option, CompoundEdit ce) {
		if (subGroup == null) {
			return;
		}

		// Every child in subGroup receives the option only when its code is "PB0301".
		if (option.getCode().equals("PB0301")) {
			SceneNode child = null;
			for (Iterator it = subGroup.getAllChildren(); it.hasNext();) {
				((SceneNode) it.next()).addOption(option, ce);
			}
		}
	}

	@Override
	public void removeOption(Option option, CompoundEdit ce) {
		if (subGroup == null) {
			return;
		}

		if (option.getCode().equals("PB0301")) {
			SceneNode child = null;
			for (Iterator it = subGroup.getAllChildren(); it.hasNext();) {
				((SceneNode) it.next()).removeOption(option, ce);
			}
		}
	}

	protected float getEffectiveHeight() {
		// a depth of 870 counts as 430
		return depth == 870 ? 430 : depth;
	}

	@Override
	public void refreshAppearance() {
		// Only three shapes are given appearances here, with no compact shape.
		shapes[0].setAppearance(Appearances.forShape(getShapeName(0), appearanceId));
		shapes[1].setAppearance(Appearances.frameAppearance);
		shapes[2].setAppearance(Appearances.levelAppearance);
	}

	/**
	 *  <pre> Ignores the change while flag bit 1 is set, unless bit 2 is set and the code has bits 0x6. </pre>
	 */
	@Override
	public void setAppearance(int code, int sensor, CompoundEdit ce) {
		if (((sensor & 1) == 1) && (((sensor & 2) == 0) || ((code & 0x6) == 0))) {
			return;
		}
		super.setAppearance(code, sensor, ce);
	}

	@Override
	protected String transformString(String code) {
		if (code != null) {
			if (code.equals(CODE_E)) {
				return CODE_E;
			}
			if (code.equals(CODE_O)) {
				return CODE_O;
			}
			if (code.equals(CODE_M)) {
				return CODE_M;
			}
			if (code.equals(CODE_U)) {
				return CODE_U;
			}
		}
		return code;
	}
	@Override
	public String getShapeName(int i) {
		String s = null;

		if (i == 2) {
			// The level shape name is fixed and does not depend on height.
			return "A4_430";
		}

		s = suffix == CODE_U ? "A2_B" : (suffix == CODE_M) ? "A2_M" : (suffix == CODE_O) ? "A2_T" : "A2";
		if (i > 0) {
			s += "_" + i;
		}
		return s;
	}
	@Override
	public int getGeometryFlags(int i) {
		// Shape 1 gets 0x6 and every other index gets 0x7.
		if (i == 1) {
			return 0x6;
		}
		return 0x7;
	}

	@Override
	public void onList(ArrayList list, int mode) {
		float widthOffset = (width - 360f) / 2;

		for (int i = 0; i < list.size(); i++) {
			Point3f p = (Point3f) list.get(i);
			// Example: depth 870 counts as 430, so points with x above 60 move by 105. Bit 2 moves
			// points with y above 60, and no bit 8 adjustment exists here.
			if ((mode & 1) != 0 && p.x > 60) {
				p.x += getEffectiveHeight() - 325;
			}
			if ((mode & 2) != 0 && p.y > 60) {
				p.y += height - 180;
			}
			if ((mode & 4) != 0) {
				p.z += p.z > 60 ? widthOffset : p.z < -60 ? -widthOffset : 0;
			}
		}
	}

	public boolean getCompact() {
		return compact;
	}

	public void setCompact(boolean c) {
		compact = c;
	}
	public boolean hasAttachedChild() {
		return attachedChild != null;
	}

	@Override
	public void setAttachedChild(SceneNode child) {
		if ((attachedChild != null) && (subGroup != null)) {
			subGroup.removeChild(attachedChild);
		}
		attachedChild = child;
	}

	@Override
	public boolean canEdit(float v, int mode)  {
		// The mode argument is ignored.
		return v == 360 | v == 720;
	}

	static public boolean isValidWidth(float v, int axis) {
		if ((axis & 0x10) != 0) {
			return v == 360 | v == 450 | v == 540 | v == 630 | v == 720 | v == 810 | v == 900;
		} else if ((axis & 0x100) != 0) {
	        return !(v < 270 || v > 1170);
		} else if ((axis & 0x1000) != 0) {
			return !(v < 270 || v > 6000);
		}
		return false;
	}

	@Override
	public boolean isDrawable(float v, int axis) {
		return isValidSizeStrict(v, axis);
	}

	static public boolean isValidSizeStrict(float v, int axis) {
		// Only these five depths pass, on any axis.
		if ((v == 430 | v == 600 | v == 690 | v == 780 | v == 870)) {
			return true;
		}
		return false;
	}

	@Override
	public String getLocalizedName(Locale loc) {
		if (cachedHash == null) {
			ResourceBundle rb = ResourceBundle.getBundle("AT", loc);
			StringBuilder sb = new StringBuilder();
			try {
				// Unlike getBaseKey, the name leaves out the suffix and ends in "-VS+". Example:
				// width 360, height 180 and depth 870 give "…-360/180/430-<material>-VS+".
				sb.append(rb.getString("TYPE." + "AH"));
				sb.append('-');
				sb.append("HRI");
				sb.append('-');
				sb.append((int) width);
				sb.append('/');
				sb.append((int) height);
				sb.append('/');
				sb.append((int) getEffectiveHeight());
				sb.append('-');
				sb.append(rb.getString("MATERIAL." + System180.materialCode(appearanceId)));
				sb.append("-");
				sb.append("VS");
				sb.append("+");
			} catch (MissingResourceException e) {
			}
			cachedHash = sb.toString();
		}
		return cachedHash;
	}

	@Override
	public String getBaseKey() {
		if (cachedKey == null) {
			StringBuilder sb = new StringBuilder("A4");
			sb.append(padToFourDigits(width));
			sb.append(padToFourDigits(height));
			// Because the effective depth is used, depths 870 and 430 produce the same key
			// segment.
			sb.append(padToFourDigits(getEffectiveHeight()));
			sb.append(System180.materialCode(appearanceId));
			if (suffix != null) {
				sb.append(suffix);
			}
			cachedKey = sb.toString();
		}
		return cachedKey;
	}

	@Override
	protected HashMap collectState() {
		HashMap ht = super.collectState();
		// Key 162 is absent because this class has no useD.
		ht.put(new Integer(160), attachedChild);
		ht.put(new Integer(163), compact);
		ht.put(new Integer(164), alt);
		return ht;
	}

	@Override
	protected void restoreState(HashMap ht, int undoFlags) {
		// attachedChild is always replaced. compact and alt change only when their keys are
		// present.
		attachedChild = (SceneNode) ht.get(new Integer(160));
		Boolean compactOld = (Boolean) ht.get(new Integer(163));
		if (compactOld != null) {
			compact = compactOld.booleanValue();
		}
		Boolean altOld = (Boolean) ht.get(new Integer(164));
		if (altOld != null) {
			alt = altOld.booleanValue();
		}
		super.restoreState(ht, type);
	}
}
