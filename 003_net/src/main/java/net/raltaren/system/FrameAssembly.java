/*
 * Builds a fixed stack of FittingTwo panels, each topped by a HexHeadScrew, under a scene node of
 * height 720. It keeps options, appearances, depth changes, the name and the catalogue key in step
 * across them. buildChildren reads the variant digit from the code, picks the segment heights, and
 * stores the segment count as the node's suffix, which the name and key then include. resize
 * forwards only depth changes and clears the cached name and key, and collectState and
 * restoreState carry variant.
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

public class FrameAssembly extends SceneNode implements Externalizable {
	
	private static final long serialVersionUID = 0l;
	
	/**
	 * kind is passed to initGraph and, in place of the incoming level argument, to
	 * super.restoreState.
	 */
	protected int kind = 0;
	/**
	 * The digit at index 2 of the build code; 0 selects the five-segment layout and any other
	 * digit the four-segment one. Persisted under key 160.
	 */
	protected int variant = 0;
	
	public FrameAssembly() {
	}
	
	public FrameAssembly(float w, float h, float d, AxisAngle4f r, Vector3f t, int ai) {
		width = w;
		height = h;
		depth = d;
		rotation = r;
		translation = t;
		appearanceId = ai;
		initGraph(kind);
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
	public void refreshAppearance() {
		if (subGroup != null) {
			SceneNode s = null;
			for (Iterator it = subGroup.getAllChildren(); it.hasNext(); ) {
				s = (SceneNode) it.next();
				s.refreshAppearance();
			}
		}
	}

	@Override
	public void setAppearance(int ai, int constant, CompoundEdit e) {
		if (subGroup != null) {
			SceneNode s = null;
			for (Iterator it = subGroup.getAllChildren(); it.hasNext(); ) {
				s = (SceneNode) it.next();
				// Every child, panels and screws alike, takes the appearance before the node's own
				// is set.
				s.setAppearance(ai, constant, e);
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
	
	public void buildChildren(int slot, String code, CompoundEdit e) {
		this.slot = slot;
		//子供の位置をセット
		float height = 0;
		// Both flags are fixed to true, so every segment gets a screw and the top segment is
		// always compact.
		boolean fsw = true;
		boolean flb = true;
		//>>断面変更(バリエーション)
		variant = Integer.parseInt(code.substring(2, 3));
		int[] segs = null;
		// Only height 720 has a layout: variant 0 gives 176+150+150+150+94 and the others
		// 326+150+150+94, each totalling 720. Any other height returns with no children, after
		// slot and variant are set.
		if (this.height == 720) {
			segs = variant == 0 ? new int[] {176, 150, 150, 150, 94}
				: new int[] {326, 150, 150, 94};
		}
		if (segs == null) {
			return;
		}
		// The segment count, "5" or "4", becomes this node's suffix and so part of its name and
		// key.
		setSuffix(Integer.valueOf(segs.length).toString(), null);
		// Panels below the top take useD 483 when depth is under 780 and 683 otherwise; the top
		// panel takes 400.
		int hd = depth < 780 ? 483 : 683;
		for (int i = 0; i < segs.length; ++ i) {
			Vector3f t = new Vector3f(0, height, 0);
			String suffix = null;
			if (segs.length > 1) {
				suffix = i == 0 ? "U" : i == segs.length - 1 ? "O" : "M";
			} else {
				suffix = "E";
			}
			FittingTwo panel = new FittingTwo(width, segs[i], depth, identityRotation, t, appearanceId);
			panel.setSlot(slot);
			panel.selectable = false;
			panel.setSuffix(suffix, null);
			if (flb && i == segs.length - 1) {
				//最上段
				panel.compact = true;
				panel.setUseD(400, null);
			} else {
				panel.setUseD(hd, null);
			}
			panel.rebuildGeometry();
			addC(panel, e);
			if (fsw) {
				// The screw y is the segment top plus 7 for U or 9 for M; the first of five
				// segments puts its screw at 176 + 7 = 183.
				int yc = 0;
				if (suffix == "U") {
					yc = 7;
				} else if (suffix == "M") {
					yc = 9;
				}
				HexHeadScrew hs = new HexHeadScrew(width, this.height, depth, identityRotation, new Vector3f(t.x, height + segs[i] + yc, 0));
				hs.rebuildGeometry();
				addC(hs, e);
				panel.setAttachedChild(hs);
			}
			height += segs[i];
		}
	}
	
	@Override
	public void resize(float w, float h, float d, CompoundEdit e) {
		// Width and height deltas are ignored, and a zero depth delta returns with the caches
		// untouched.
		if (d == 0) {
			return;
		}
		depth += d;
		if (subGroup != null) {
			SceneNode s = null;
			for (Iterator it = subGroup.getAllChildren(); it.hasNext(); ) {
				s = (SceneNode) it.next();
				s.resize(0, 0, d, e);
			}
		}
		cachedKey = null;
		cachedHash = null;
	}

	@Override
	public String getLocalizedName(Locale locale) {
		// Cached until resize clears it. After the type text comes 3, then 68 or 66 at height 660
		// and 8 or 6 at height 720, choosing by depth over 720, then the suffix: height 720, depth
		// 870 and suffix 5 give 385-ACF-width/720/870-material.
		if (cachedHash == null) {
			ResourceBundle r = ResourceBundle.getBundle("AT", locale);
			StringBuilder s = new StringBuilder();
			try {
				s.append(r.getString("TYPE.AC")).append(' ');
				s.append(3);
				if (height == 660) {
					s.append(depth > 720 ? 68 : 66);
				} else if (height == 720) {
					s.append(depth > 720 ? 8 : 6);
				}
				s.append(suffix).append('-');
				s.append("ACF").append('-');
				s.append((int) width).append('/');
				s.append((int) height).append('/');
				s.append((int) depth).append('-');
				s.append(r.getString("MATERIAL." + System180.getMaterialCode(appearanceId)));
			} catch (MissingResourceException e) {
			}
			cachedHash = s.toString();
		}
		return cachedHash;
	}
	
	@Override
	public int getActiveFlag() {
		return 0;
	}
	
	@Override
	public String getBaseKey() {
		if (cachedKey == null) {
			// Depths 600 and 780 are written as 690 and 870 in the key; any other depth goes in
			// unchanged.
			int depth = (int) this.depth;
			if (depth == 600) {
				depth = 690;
			}
			if (depth == 780) {
				depth = 870;
			}
			StringBuilder s = new StringBuilder("AC");
			s.append(padToFourDigits(width));
			s.append(padToFourDigits(height));
			s.append(padToFourDigits(depth));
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
		map.put(160, variant);
		return map;
	}
	
	@Override
	protected void restoreState(HashMap map, int level) {
		// A missing key leaves variant unchanged.
		Integer vr = (Integer) map.get(160);
		if (vr != null) {
			this.variant = vr;
		}
		super.restoreState(map, kind);
	}
}
