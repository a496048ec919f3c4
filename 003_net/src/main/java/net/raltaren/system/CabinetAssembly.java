/*
 * Builds a stack of panel segments, with optional screws, as children of a scene node, and keeps
 * options, appearances, sizes, the name and the catalogue key in step across them. buildChildren
 * decodes a code string into segment heights and creates one panel per segment, from the bottom
 * up. setSpan removes the children and calls buildChildren again, with a code built from the new
 * height and the screws it found. resize clears the cached name and key so that getLocalizedName
 * and getBaseKey rebuild them, and collectState and restoreState carry tallMode and variantCode.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Vector3f;

public class CabinetAssembly extends SceneNode implements Externalizable {
	
	private static final long serialVersionUID = 0l;

	/**
	 * mode is passed to initGraph and, in place of the incoming level argument, to
	 * super.restoreState.
	 */
	protected int mode = 0;
	/**
	 * Set by buildChildren when depth is exactly 870, copied into every panel's alt flag, and
	 * persisted under key 164.
	 */
	protected boolean tallMode;
	/**
	 * Only the value 5 selects ReinforcedPanel children, the A5 key prefix and the -VSM name
	 * ending. The full constructor sets 5; the no-argument constructor leaves 0 until restoreState
	 * reads key 165.
	 */
	protected int variantCode;

	public CabinetAssembly() {
	}
	
	public CabinetAssembly(float w, float h, float d, AxisAngle4f r, Vector3f t, int ai) {
		locked = true;
		width = w;
		height = h;
		depth = d;
		rotation = r;
		translation = t;
		appearanceId = ai;
		variantCode = 5;
		
		initGraph(mode);
		// Rotation and translation are each optional; a null one leaves that part of the transform
		// as it was before the transform is copied to transformGroup.
		if (rotation != null) {
			transform.setRotation(rotation);
		}
		if (translation != null) {
			transform.setTranslation(translation);
		}
		transformGroup.setTransform(transform);
	}
	
	public void buildChildren(int slot, String s, CompoundEdit e) {
		this.slot = slot;
		//オプションを文字列から抽出
		String option = s.substring(s.length() - 6);//6文字取り出す
		// The flags are searched anywhere in the last six characters: 'H' (case-sensitive) turns
		// on screws, and 'L' in either case puts a locking screw on the top segment. For
		// "AH0044:XHL000" the window is "XHL000", so both flags are on.
		boolean fsw = option.indexOf("H") != -1;
		boolean flb = option.toUpperCase().indexOf("L") != -1;
		tallMode = depth == 870;
		// Segment digits come from the first six characters: every digit after the last '0', read
		// right to left, becomes one segment of digit × 90. For "AH0044" the last '0' is at index
		// 3, so len is 2 and segs is {360, 360}; "AH0004" gives {360}; with no '0', indices 5 down
		// to 2 are read. A non-digit there throws NumberFormatException.
		int start = s.substring(0, 6).lastIndexOf(0x30);
		int len = start == -1 ? 4 : 5 - start;//最大5
		int[] segs = new int[len];
		for (int x = 5, p = 0; x >= 6 - len; -- x) {
			segs[p] = Integer.parseInt(s.substring(x, x + 1)) * 90;
			++ p;
		}
		// h is the bottom of the next segment, so the panels stack upward from y = 0, each
		// starting where the previous one ended.
		float h = 0;
		for (int i = 0; i < segs.length; ++ i) {
			Vector3f t = new Vector3f(0, h, 0);
			String suffix = null;
			if (segs.length > 1) {
				// The bottom segment is U, the top is O and any between are M; a lone segment is
				// E.
				suffix = i == 0 ? "U" : i == segs.length - 1 ? "O" : "M";
			} else {
				suffix = "E";
			}
			FittingFour panel = null;
			if (variantCode == 5) {
				panel = new ReinforcedPanel(width, segs[i], depth, identityRotation, t, appearanceId);
			} else {
				panel = new FittingFour(width, segs[i], depth, identityRotation, t, appearanceId);
			}
			panel.setSlot(slot);
			panel.setSuffix(suffix, null);
			panel.alt = tallMode;
			panel.setOpenable(false);
			panel.rebuildGeometry();
			//addChild
			addC(panel, e);
			//スクリュー
			if (fsw) {
				// The screw sits at the top edge of its segment, raised 7 for a bottom segment, 9
				// for a middle one and nothing for a top or single one; a bottom segment of 360
				// puts it at y = 367.
				int yc = 0;
				if (suffix == "U") {
					yc = 7;
				} else if (suffix == "M") {
					yc = 9;
				}
				HexHeadScrew hs = null;
				// Only the topmost segment, and only with the L flag, gets a locking screw, which
				// takes suffix EA and a link option coded by Appearances.lookupCode("LK").
				if (flb && i == segs.length - 1) {
					//一番上はロック付き
					hs = new LockingHexHeadScrew(width, height, depth, identityRotation, new Vector3f(t.x, h + segs[i] + yc, 0));
					hs.setSuffix("EA", null);
					String lockCode = Appearances.lookupCode("LK");
					((LockingHexHeadScrew) hs).applyLinkOption(lockCode, 1, e);
				} else {
					hs = new HexHeadScrew(width, height, depth, identityRotation, new Vector3f(t.x, h + segs[i] + yc, 0));
				}
				hs.rebuildGeometry();
				addC(hs, e);
				// setSpan later reads this link through hasAttachedChild and attachedChild.
				panel.setAttachedChild(hs);
			}
			h += segs[i];
		}
	}
	
	protected float getEffectiveHeight() {
		// Depth 870 reports 430, and any other depth reports itself; this is the third dimension
		// in the name and the key.
		return depth == 870 ? 430 : depth; 
	}
	
	/**
	 * 高さを変更し、編集中なら子を作り直す
	 */
	public void setSpan(float height, CompoundEdit e) {
		// Height is stored for any value, but children are rebuilt only inside an edit and only
		// for 360 or 720, the two spans whose codes are built below.
		this.height = height;
		if (e != null && (height == 360 || height == 720)) {
			// Each FittingFour child is checked before removal: any attached screw turns on H and
			// any locking screw turns on L in the new code, so the rebuild keeps the screw choice.
			// Every child, screws included, is removed through removeC.
			boolean fst = false;
			boolean flb = false;
			boolean flk = false;
			if (subGroup != null) {
				SceneNode s = null;
				for (Iterator it = subGroup.getAllChildren(); it.hasNext(); ) {
					s = (SceneNode) it.next();
					if (s instanceof FittingFour) {
						if (((FittingFour) s).hasAttachedChild()) {
							fst = true;
						}
						if (((FittingFour) s).attachedChild instanceof LockingHexHeadScrew) {
							flb = true;
						}
						if (((FittingFour) s).alt) {
							flk = true;
						}
					}
					removeC(s, e);
				}
			}
			// For 720 the code becomes "AH0044:X" plus the flags and "000", which buildChildren
			// reads as two 360 segments; 360 gives one.
			StringBuilder p = new StringBuilder();
			if (height == 360) {
				p.append("AH0004:X");
			} else if (height == 720) {
				p.append("AH0044:X");
			}
			p.append(fst ? 'H': '0');
			p.append(flb ? 'L' : '0');
			p.append("000");
			buildChildren(slot, p.toString(), e);
		}
	}
	
	public static boolean isValidAngle(float degree, int useD) {
		// The bits are tested in the order 0x10, 0x100, 0x1000, and only the first one set
		// applies. 0x10 accepts exactly 360 to 900 in steps of 90, 0x100 accepts 270 to 1170
		// inclusive, and 0x1000 accepts 270 to 6000 inclusive; with none set the result is false.
		if ((useD & 0x10) != 0) {
			if (degree == 360
				| degree == 450 
				| degree == 540
				| degree == 630
				| degree == 720
				| degree == 810
				| degree == 900) {
					return true;
			}
		} else if ((useD & 0x100) != 0) {
			if (!(degree < 270) && !(degree > 1170)) {
				return true;
			}
		} else if ((useD & 0x1000) != 0) {
				if (!(degree < 270) && !(degree > 6000)) {
					return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean isDrawable(float dimension, int constant) {
		return isStandardHeight(dimension, constant);
	}
	
	public static boolean isStandardHeight(float dimension, int constant) {
		// Only the five listed sizes pass; constant is ignored.
		if (dimension == 430 | dimension == 600
				| dimension == 690 | dimension == 780 | dimension == 870) {
			return true;
		}
		return false;
	}
	
	@Override
	public void addOption(Option option, CompoundEdit e) {
		// Only option code PB0301 is passed on, to every child; other codes are dropped. option
		// must be non-null.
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
	public void refreshAppearance() {
		if (subGroup != null) {
			Object o = null;
			for (Iterator it = subGroup.getAllChildren(); it.hasNext(); ) {
				o = it.next();
				if (o instanceof SceneNode) {
					((SceneNode) o).refreshAppearance();
				}
			}
		}
	}
	
	@Override
	public void setAppearance(int ai, int constant, CompoundEdit e) {
		// Only FittingFour children, the panels, take the new appearance, so screws keep theirs;
		// the node's own value is then set through super.
		if (subGroup != null) {
			Object o = null;
			for (Iterator it = subGroup.getAllChildren(); it.hasNext(); ) {
				o = it.next();
				if (o instanceof FittingFour) {
					((FittingFour) o).setAppearance(ai, constant, e);
				}
			}
		}
		super.setAppearance(ai, constant, e);
	}
	
	/**
	 * ぜんぶの子にテクスチャーを適用
	 */
	@Override
	public void applyAppearance(Appearance app, int constant) {
		if (subGroup != null) {
			SceneNode s = null;
			for (Iterator it = subGroup.getAllChildren(); it.hasNext(); ) {
				s = (SceneNode) it.next();
				s.applyAppearance(app, constant);
			}
		}
	}
	
	@Override
	public String getLocalizedName(Locale locale) {
		// Built once and cached until resize clears it. Width 360, height 720 and depth 870 give
		// type-HRI-360/720/430-material-VSM. A missing bundle key ends the build, and the partial
		// text is cached.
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
				if (variantCode == 5) {
					s.append("-VSM");
				} else {
					s.append("-VS+");
				}
			} catch (MissingResourceException e) {
			}
			cachedHash = s.toString();
		}
		return cachedHash;
	}
	
	@Override
	public String getBaseKey() {
		if (cachedKey == null) {
			// Cached: prefix A5 or AH by variantCode, then width, height and effective height each
			// through padToFourDigits, then the material code and any suffix.
			StringBuilder s = new StringBuilder(variantCode == 5 ? "A5" : "AH");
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
	public void resize(float w, float h, float d, CompoundEdit e) {
		// All-zero deltas return before anything changes, so the caches stay valid.
		if (w == 0 && h == 0 && d == 0) {
			return;
		}
		//modify field after childen resize
		if (subGroup != null) {
			SceneNode s = null;
			for (Iterator it = subGroup.getAllChildren(); it.hasNext(); ) {
				s = (SceneNode) it.next();
				// Children take the width and depth deltas but no height change.
				s.resize(w, 0, d, e);
			}
		}
		width += w;
		height += h;
		if (d != 0) {
			depth += d;
			// Depth always grows, but the depth delta reaches the first translation component only
			// when slot bit 0x20 is set. The third component always shifts by half the width
			// delta: w = 90 moves it 45.
			if ((slot & 0x20) == 0) {
				d = 0;
			}
		}
		translate(d, 0, w / 2.0f, null);
		cachedKey = null;
		cachedHash = null;
	}
	
	@Override
	protected HashMap collectState() {
		HashMap map = super.collectState();
		map.put(164, tallMode);
		map.put(165, variantCode);
		return map;
	}
	
	@Override
	protected void restoreState(HashMap map, int level) {
		// A missing key leaves its field unchanged.
		Boolean bd = (Boolean) map.get(164);
		if (bd != null) {
			tallMode = bd.booleanValue();
		}
		Integer in = (Integer) map.get(165);
		if (in != null) {
			variantCode = in;
		}
		super.restoreState(map, mode);
	}
}
