/*
 * Models a scene node whose body, frame, level and optional compact shapes take their names,
 * geometry flags and point offsets from width, height, a suffix code and useD, a value derived
 * from depth. The constructor sets the dimensions and calls initGraph before applying the
 * transform. resize and setUseD keep useD in step with depth, and setUseD records an undoable
 * ReflectiveEdit. collectState and restoreState carry the extra fields under integer keys.
 * getLocalizedName and getBaseKey build their strings once and then cache them.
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

public class A2 extends SceneNode implements Externalizable, Attachable {
	private static final long serialVersionUID = 0L;

	/**
	 * Passed to initGraph when the graph is built and to super.restoreState when state is
	 * restored.
	 */
	protected int type = 4;
	final static String CODE_E = "E";
	final static String CODE_O = "O";
	final static String CODE_M = "M";
	final static String CODE_U = "U";

	protected boolean compact, alt;
	/**
	 * Starts at 300; onList shifts x by useD - 300, and useD appears in the name and the key.
	 */
	int useD;
	SceneNode attachedChild = null;

	public A2() {
		useD = 300;
	}

	/**
	 * All dimensions are set before initGraph(type) runs. Rotation and translation are applied
	 * only when non-null, and transform is pushed into transformGroup either way.
	 */
	public A2(float widthD, float heightA, float sizeD, AxisAngle4f rotation, Vector3f translation, int appearanceID) {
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

		// Only option code "PB0301" is forwarded to every child in subGroup; any other option is
		// dropped without effect.
		if (option.getCode().equals("PB0301")) {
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
			for (Iterator it = subGroup.getAllChildren(); it.hasNext();) {
				((SceneNode) it.next()).removeOption(option, ce);
			}
		}
	}

	@Override
	public void refreshAppearance() {
		// Only shape 0 looks up its appearance by shape name and appearanceId; the other three use
		// fixed shared appearances.
		shapes[0].setAppearance(Appearances.forShape(getShapeName(0), appearanceId));
		shapes[1].setAppearance(Appearances.frameAppearance);
		shapes[2].setAppearance(Appearances.levelAppearance);
		shapes[3].setAppearance(Appearances.compactAppearance);
	}

	/**
	 *  <pre> Ignores the change while flag bit 1 is set, unless bit 2 is set and the code has bits 0x6. </pre>
	 */
	@Override
	public void setAppearance(int code, int sensor, CompoundEdit ce) {
		// Example: sensor 3 with code 2 passes to super, because bit 2 is set and 2 & 0x6 is
		// non-zero; sensor 1 returns for any code.
		if (((sensor & 1) == 1) && (((sensor & 2) == 0) || ((code & 0x6) == 0))) {
			return;
		}
		super.setAppearance(code, sensor, ce);
	}

	@Override
	protected String transformString(String code) {
		// Equal strings come back as this class's constant instances, so the result can be
		// compared with == as getShapeName does.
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

		// Height above 180 gives "A2_180"; a height of exactly 180 gives "A2_100".
		if (i == 2) {
			return "A2_" + (height > 180 ? 180 : 100);
		}
		if (i == 3) {
			return compact ? "C3" : null;
		}

		// Example: suffix U with i = 1 gives "A2_B_1"; a null suffix with i = 0 gives plain "A2".
		s = suffix == CODE_U ? "A2_B" : (suffix == CODE_M) ? "A2_M" : (suffix == CODE_O) ? "A2_T" : "A2";
		if (i > 0) {
			s += "_" + i;
		}
		return s;
	}
	@Override
	public int getGeometryFlags(int i) {
		if (i == 1) {
			return 0x6;
		} else if (i == 2) {
			return height < 180f ? 0x7 : 0x5;
		} else if (i == 3) {
			return 0x8;
		}
		return 0x7;
	}

	@Override
	public void rebuildGeometry() {
		// Shape 3 gets geometry only while compact is true, and appearances are refreshed after
		// all geometry is set.
		setGeometry2(0);
		setGeometry2(1);
		setGeometry2(2);
		if (compact) {
			setGeometry2(3);
		}
		refreshAppearance();
	}

	@Override
	public void onList(ArrayList list, int mode) {
		// Example: width 540 gives an offset of 90 on each side.
		float widthOffset = (width - 360f) / 2;

		for (int i = 0; i < list.size(); i++) {
			Point3f p = (Point3f) list.get(i);
			// Points are changed in place. Bit 1 moves points with x above 60 by useD - 300, so
			// useD 400 adds 100. Bit 2 moves points with y above 80 by height - 180. Bit 4 pushes
			// z outward on both sides and leaves points within ±60 alone. Bit 8 raises every point
			// by 24 and shifts z by width / 2 - 36.
			if ((mode & 1) != 0 && p.x > 60) {
				p.x += useD - 300;
			}

			if ((mode & 2) != 0 && p.y > 80) {
				p.y += height - 180;
			}
			if ((mode & 4) != 0) {
				p.z += p.z > 60 ? widthOffset : p.z < -60 ? -widthOffset : 0;
			}
			if ((mode & 8) != 0) {
				p.y += 24;
				p.z += width / 2 - 36;
			}
		}
	}

	public boolean getCompact() {
		return compact;
	}

	public void setCompact(boolean c) {
		compact = c;
	}

	public int getUseD() {
		return useD;
	}

	public void setUseD(int newUseD, CompoundEdit ce) {
		// An unchanged value records no edit and triggers no rebuild.
		if (useD == newUseD) {
			return;
		}

		if (ce != null) {
			try {
				// Both stored argument arrays pair a value with a null CompoundEdit, so replaying
				// the edit through setUseD records no further edit and skips the rebuild.
				Class[] argClasses = {Integer.TYPE, CompoundEdit.class};
				Object[] redoArgs = {useD, null};
				Object[] undoArgs = {newUseD, null};
				ce.addEdit(new ReflectiveEdit(this, getClass().getMethod("setUseD", argClasses), redoArgs, undoArgs));
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}

		useD = newUseD;
		// Geometry is rebuilt only when an edit context is given; with a null ce the caller must
		// rebuild.
		if (ce != null) {
			rebuildGeometry();
		}
	}

	public boolean hasAttachedChild() {
		return attachedChild != null;
	}

	@Override
	public void setAttachedChild(SceneNode child) {
		// The old child is removed from subGroup only when both exist; the new child is stored but
		// not added to subGroup here.
		if ((attachedChild != null) && (subGroup != null)) {
			subGroup.removeChild(attachedChild);
		}
		attachedChild = child;
	}

	@Override
	public void resize(float w, float h, float tD, CompoundEdit ce) {
		// 構造部寸法に合わせてユーザ寸法を変更
		if (tD != 0) {
			// newDepth is computed before super.resize runs. Example: selectable with depth 300
			// and tD 40 gives 340 and useD 300; 430 gives 400; any other depth gives 550, and alt
			// also maps 690 to 300 and 870 to 400. When not selectable, compact gives 400;
			// otherwise a depth below 780 gives 483 and the rest give 683.
			float newDepth = depth + tD;
			if (selectable) {
				useD = newDepth == 340 | (alt && newDepth == 690) ? 300 : newDepth == 430 | (alt && newDepth == 870) ? 400 : 550;
			} else if (compact) {
				useD = 400;
			} else {
				useD = newDepth < 780 ? 483 : 683;
			}
		}

		super.resize(w, h, tD, ce);
	}

	@Override
	public boolean canEdit(float v, int mode)  {
		// The bits are tested in this order, so 0x10 takes precedence over 0x100, and 0x100 over
		// 0x1000. The two ranges are inclusive and need multiples of 30; with none of these bits
		// set, every value is rejected.
		if ((mode & 0x10) != 0) {
			return v == 180 | v == 270 | v == 360 | v == 450 | v == 540 | v == 720;
		} else if ((mode & 0x100) != 0) {
			return !(v < 150 || v > 1080) && v % 30 == 0;
		} else if ((mode & 0x1000) != 0) {
			return !(v < 90 || v > 6000) && v % 30 == 0;
		}
		return false;
	}

	static public boolean isValidWidth(float v, int axis) {
		// With 0x100 or 0x1000, any value inside the inclusive range passes, with no step size.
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
		// Values below 340 fail on every axis. With 0x100 a value needs to be a multiple of 10,
		// and with 0x1000 any value from 340 up passes.
		if (!(v < 340)) {
			if ((axis & 0x10) != 0) {
				return v == 340 | v == 430 | v == 600 | v == 690 | v == 780 | v == 870;
			} else if ((axis & 0x100) != 0) {
	            return v % 10 == 0;
			} else if ((axis & 0x1000) != 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getLocalizedName(Locale loc) {
		// Built once and reused while cachedHash is non-null, so a missing resource key leaves
		// whatever was appended before it as the cached name. Example shape:
		// "<TYPE.A2>-AI-540/180/300-<material>-<suffix>".
		if (cachedHash == null) {
			ResourceBundle rb = ResourceBundle.getBundle("AT", loc);
			StringBuilder sb = new StringBuilder();
			try {
				sb.append(rb.getString("TYPE." + "A2"));
				sb.append('-');
				sb.append("AI");
				sb.append('-');
				sb.append((int) width);
				sb.append('/');
				sb.append((int) height);
				sb.append('/');
				sb.append(useD);
				sb.append('-');
				sb.append(rb.getString("MATERIAL." + System180.materialCode(appearanceId)));
				if (suffix != null) {
					sb.append('-');
					sb.append(rb.getString("SUFFIX." + suffix));
				}
			} catch (MissingResourceException e) {
			}
			cachedHash = sb.toString();
		}
		return cachedHash;
	}

	@Override
	public String getBaseKey() {
		if (cachedKey == null) {
			// The key is "A2" followed by padded width, height and useD, then the material code
			// and the optional suffix; it is also cached after the first call.
			StringBuilder sb = new StringBuilder("A2");
			sb.append(padToFourDigits(width));
			sb.append(padToFourDigits(height));
			sb.append(padToFourDigits(useD));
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
		// Keys 160 and 162–164 hold the state this class adds on top of what the superclass
		// collects.
		ht.put(new Integer(160), attachedChild);
		ht.put(new Integer(162), new Integer(useD));
		ht.put(new Integer(163), compact);
		ht.put(new Integer(164), alt);
		return ht;
	}

	@Override
	protected void restoreState(HashMap ht, int undoFlags) {
		// attachedChild is always overwritten, even with null. The other fields change only when
		// their key is present, so a map without them leaves the current values in place.
		attachedChild = (SceneNode) ht.get(new Integer(160));
		Integer useDOld = (Integer) ht.get(new Integer(162));
		if (useDOld != null) {
			useD = useDOld.intValue();
		}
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
