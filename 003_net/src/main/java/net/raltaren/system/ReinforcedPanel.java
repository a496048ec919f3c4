/*
 * A FittingFour panel built from three shapes, whose names, appearances and vertex positions
 * follow its suffix and size, and which may carry one attached scene node. The suffix picks the
 * shape name. refreshAppearance gives the first shape an appearance looked up by that name and the
 * other two fixed ones. onList stretches template coordinates to the current width, height and
 * effective height. Name and key are cached, with a fixed -VSM ending and A5 prefix.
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

public class ReinforcedPanel extends FittingFour implements Externalizable, Attachable {
	
	private static final long serialVersionUID = 0l;
	
	/**
	 * Passed to initGraph and, in place of the incoming level argument, to super.restoreState.
	 */
	protected int level = 3;
	static final String SUFFIX_SINGLE = "E";
	static final String SUFFIX_LAST = "O";
	static final String SUFFIX_MIDDLE = "M";
	static final String SUFFIX_FIRST = "U";
	protected boolean reversed;
	/**
	 * Set by setAttachedChild; a non-null value makes hasAttachedChild true. Persisted under key
	 * 160, with reversed under 164.
	 */
	SceneNode attachment = null;
	
	public ReinforcedPanel() {
	}
	
	public ReinforcedPanel(float w, float h, float d, AxisAngle4f r, Vector3f t, int ai) {
		locked = true;
		width = w;
		height = h;
		depth = d;
		rotation = r;
		translation = t;
		appearanceId = ai;
		initGraph(level);
		if (rotation != null) {
			transform.setRotation(rotation);
		}
		if (translation != null) {
			transform.setTranslation(translation);
		}
		transformGroup.setTransform(transform);
	}
	
	@Override
	public void addOption(Option option, CompoundEdit e) {
		if (subGroup != null) {
			if (option.getCode().equals("PB0301")) {
				SceneNode s = null;
				for (Iterator it = subGroup.getAllChildren(); it.hasNext(); ) {
					s = (SceneNode) it.next();
					s.addOption(option, e);
				}
			}
		}
	}
	
	@Override
	public void removeOption(Option option, CompoundEdit e) {
		if (subGroup != null) {
			if (option.getCode().equals("PB0301")) {
				SceneNode s = null;
				for (Iterator it = subGroup.getAllChildren(); it.hasNext(); ) {
					s = (SceneNode) it.next();
					s.removeOption(option, e);
				}
			}
		}
	}
	
	@Override
	protected float getEffectiveHeight() {
		return depth == 870 ? 430 : depth; 
	}
	
	@Override
	public void refreshAppearance() {
		// Expects shapes to hold at least three entries; only the first follows appearanceId.
		shapes[0].setAppearance(Appearances.getAppearance(getShapeName(0), appearanceId));
		shapes[1].setAppearance(Appearances.secondaryAppearance);
		shapes[2].setAppearance(Appearances.tertiaryAppearance);
	}

	@Override
	public void setAppearance(int ai, int constant, CompoundEdit e) {
		// The call is dropped when constant has bit value 1 and either lacks bit value 2 or ai
		// shares no bit with 6. So constant 1 is always dropped, constant 3 with ai 2 goes
		// through, and constant 3 with ai 1 does not.
		if ((constant & 1) == 1
				&& ((constant & 2) == 0
				|| (ai & 6) == 0)) {
			return;
		}
		super.setAppearance(ai, constant, e);
	}
	
	@Override
	protected String transformString(String suffix) {
		// Each of the four suffixes comes back as this class's own constant instance, which the
		// identity comparisons in getShapeName rely on; null and other strings are returned
		// unchanged.
		if (suffix != null) {
			if (suffix.equals(SUFFIX_SINGLE)) {
				return SUFFIX_SINGLE;
			} else if (suffix.equals(SUFFIX_LAST)) {
				return SUFFIX_LAST;
			} else if (suffix.equals(SUFFIX_MIDDLE)) {
				return SUFFIX_MIDDLE;
			} else if (suffix.equals(SUFFIX_FIRST)) {
				return SUFFIX_FIRST;
			}
		}
		return suffix;
	}

	@Override
	public String getShapeName(int id) {
		// Shape 2 always uses A4_430. The others start from A2, add _B, _M or _T for suffix U, M
		// or O (E adds nothing), then _id when id is above 0: suffix M with id 1 gives A2_M_1, and
		// id 0 gives A2_M.
		if (id == 2) {
			return "A4_430";
		} else {
			String p = "A2";
			if (suffix == SUFFIX_FIRST) {
				p += "_B";
			} else if (suffix == SUFFIX_MIDDLE) {
				p += "_M";
			} else if (suffix == SUFFIX_LAST) {
				p += "_T";
			}
			return id > 0 ? p + "_" + id : p;
		}
	}
	
	@Override
	public int getGeometryFlags(int id) {
		if (id == 1) {
			return 6;
		} else {
			return 7;
		}
	}
	
	@Override
	public void onList(ArrayList coords, int axis) {
		//サイズに合わせて計算し直す
		float diff = (width - 360) / 2.0f;
		// Points are changed in place; axis bits 1, 2 and 4 select x, y and z. Only coordinates
		// beyond 60 move: x above 60 by effective height minus 325, y above 60 by height minus
		// 180, z outward either way by half of width minus 360. Width 450 turns z = 80 into 125
		// and z = -80 into -125.
		for (int i = 0; i < coords.size(); ++ i) {
			Point3f p = (Point3f) coords.get(i);
			if ((axis & 1) != 0) {
				p.x += p.x > 60 ? getEffectiveHeight() - 325 : 0;
			}
			if ((axis & 2) != 0) {
				p.y += p.y > 60 ? height - 180 : 0;
			}
			if ((axis & 4) != 0) {
				p.z += p.z > 60 ? diff : p.z < -60 ? -diff : 0;
			}
		}
	}
	
	@Override
	public boolean hasAttachedChild() {
		return attachment != null;
	}
	
	@Override
	public void setAttachedChild(SceneNode a) {
		// An earlier attachment is removed from subGroup directly, outside any edit, before the
		// new node or null replaces it.
		if (attachment != null && subGroup != null) {
			//削除
			subGroup.removeChild(attachment);
		}
		attachment = a;
	}

	@Override
	public boolean canEdit(float dimension, int type) {
		// Only 360 and 720 pass, the same spans CabinetAssembly.setSpan rebuilds; type is ignored.
		if (dimension == 360 | dimension == 720) {
			return true;
		}
		return false;
	}
	
	public static boolean isValidRotation(float angle, int useD) {
		// Same rules as CabinetAssembly.isValidAngle: the first set bit among 0x10, 0x100 and
		// 0x1000 decides.
		if ((useD & 0x10) != 0) {
			if (angle == 360
				| angle == 450 
				| angle == 540
				| angle == 630
				| angle == 720
				| angle == 810
				| angle == 900) {
					return true;
			}
		} else if ((useD & 0x100) != 0) {
			if (!(angle < 270) && !(angle > 1170)) {
				return true;
			}
		} else if ((useD & 0x1000) != 0) {
				if (!(angle < 270) && !(angle > 6000)) {
					return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean isDrawable(float dimension, int constant) {
		// Delegates to the inherited isValidSizeStrict rather than isStandardHeight.
		return isValidSizeStrict(dimension, constant);
	}
	
	public static boolean isStandardHeight(float dimension, int constant) {
		// constant is ignored.
		if (dimension == 430 | dimension == 600 | dimension == 690 | dimension == 780 | dimension == 870) {
			return true;
		}
		return false;
	}
	
	@Override
	public String getLocalizedName(Locale locale) {
		// Cached until cachedHash is cleared; a missing bundle key leaves partial text cached.
		if (cachedHash == null) {
			ResourceBundle r = ResourceBundle.getBundle("AT", locale);
			StringBuilder s = new StringBuilder();
			try {
				s.append(r.getString("TYPE.AH")).append('-');
				s.append("HRI").append('-');
				s.append((int) width).append('/');
				s.append((int) height).append('/');
				s.append((int) getEffectiveHeight()).append('-');
				s.append(r.getString("MATERIAL." + System180.getMaterialCode(appearanceId)));
				s.append("-VSM");
			} catch (MissingResourceException e) {
			}
			cachedHash = s.toString();
		}
		return cachedHash;
	}
	
	@Override
	public String getBaseKey() {
		if (cachedKey == null) {
			StringBuilder s = new StringBuilder("A5");
			s.append(padToFourDigits(width));
			s.append(padToFourDigits(height));
			s.append(padToFourDigits(getEffectiveHeight()));
			s.append(System180.getMaterialCode(appearanceId));
			if (suffix != null) {
				s.append(suffix);
			}
			cachedKey = s.toString();
		}
		return cachedKey;
	}
	
	@Override
	protected HashMap collectState() {
		HashMap map = super.collectState();
		map.put(160, attachment);
		map.put(164, reversed);
		return map;
	}
	
	@Override
	protected void restoreState(HashMap map, int level) {
		// attachment is overwritten even when key 160 is absent, leaving null, while reversed
		// keeps its value when key 164 is absent.
		attachment = (SceneNode) map.get(160);
		Boolean bd = (Boolean) map.get(164);
		if (bd != null) {
			reversed = bd.booleanValue();
		}
		super.restoreState(map, this.level);
	}
}
