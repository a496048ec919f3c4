/*
 * A fixed shape node that accepts one option code, PB0301, and carries a variant number. Adding or
 * removing that option switches the main shape's appearance through refreshAppearance and clears
 * both cached strings, so getLocalizedName and getBaseKey rebuild them on their next call. Both
 * strings take a two-digit series from the variant bits. Resize is ignored, and the variant
 * travels in the state map under key 224.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.vecmath.Point3f;

public class XKF extends ShapeNode implements Externalizable {
	private static final long serialVersionUID = 0L;

	protected int level = 2;
	/**
	 * Only bits 0x50 are read: if either is set, the name and key use "10", otherwise "20". For
	 * example, 0x40 gives "10" and 0x21 gives "20".
	 */
	int variant;

	public XKF() {
	}

	public XKF(int variant) {
		this.variant = variant;
		appearanceId = 2562;
		initGraph(level);
		rebuildGeometry();
	}

	/**
	 * マスクのビット1が立っている場合に床の形状を追加します。
	 */
	@Override
	public void onTick(float timeInMillis, int dirtyMask) {
		// Each call with bit 1 set adds another floor child; this method removes none.
		if ((dirtyMask & 1) != 0) {
			shapeGroup.addChild(new FloorShape(new Point3f(0F, 0F, 0F), 30F));
		}
	}

	/**
	 * 受け付けるオプションはPB0301のみです。
	 */
	@Override
	public void addOption(Option option, CompoundEdit undo) {
		String c = option.getCode();
		// Any other code is ignored, as is an option already listed (compared by equals), so
		// super.addOption runs only for a new PB0301.
		if (c.equals("PB0301")) {
			if (options == null) {
				options = new ArrayList();
			}
			if (!options.contains(option)) {
				options.add(option);
				refreshAppearance();
				// 局所的に無効化します
				cachedKey = null;
				cachedHash = null;
				super.addOption(option, undo);
			}
		}
	}

	@Override
	public void removeOption(Option option, CompoundEdit undo) {
		String c = option.getCode();
		// super.removeOption runs even when no listed option matched.
		if (c.equals("PB0301") && options != null) {
			Option o;
			for (int i = 0; i < options.size(); i++) {
				o = (Option) options.get(i);
				if (o.equals(option)) {
					options.remove(o);
					refreshAppearance();
					// 局所的に無効化します
					cachedKey = null;
					cachedHash = null;
				}
			}
			super.removeOption(option, undo);
		}
	}

	/**
	 * PB0301 オプションの有無に応じて外観を設定します。
	 */
	@Override
	public void refreshAppearance() {
		// Example: appearanceId 2562 gives 2562 without PB0301 and 2577 with it; the field itself
		// is not changed.
		int appId = appearanceId;
		if (options != null) {
			for (int i = 0; i < options.size(); i++) {
				if (((Option) options.get(i)).getCode().equals("PB0301")) {
					appId = 2577;
				}
			}
		}
		Appearance appearance1 = Appearances.getAppearance(getShapeName(0), appId);
		shapes[0].setAppearance(appearance1);
		shapes[1].setAppearance(Appearances.frameAppearance);
	}

	@Override
	public void setAppearance(int id, int mask, CompoundEdit undo) {
		// マスクのビット1が立っている場合、ビット4と id のビット1が揃っていなければ変更を無視します
		if ((mask & 1) == 1 && (
				(mask & 4) == 0 || (id & 1) == 0)) {
			return;
		}
		// Reached when mask bit 1 is clear, or when mask bit 4 is set and id is odd: mask 5 with
		// id 3 passes, while mask 1 with id 3 or mask 5 with id 2 does not.
		super.setAppearance(id, mask, undo);
	}

	@Override
	public int getGeometryFlags(int dir) {
		return 0;
	}

	@Override
	public void resize(float dx, float dy, float dz, CompoundEdit undo) {
	}

	@Override
	public String getLocalizedName(Locale locale) {
		// Built once and cached until an option change clears cachedHash; a later call with
		// another locale returns the cached text.
		if (cachedHash == null) {
			ResourceBundle r = ResourceBundle.getBundle("AT", locale);
			StringBuilder sbuf = new StringBuilder();
			try {
				sbuf.append(r.getString("TYPE.XKFG" + ((variant & 0x50) != 0 ? "10" : "20")));
				sbuf.append('-');
				sbuf.append("GLG");
				sbuf.append('-');
				sbuf.append(System180.appearanceString(appearanceId));
				// オプション名を追加します
				if (options != null) {
					for (int i = 0; i < options.size(); i++) {
						Option o = (Option) options.get(i);
						sbuf.append(" " + r.getString("OPTION." + o.getCode()));
					}
				}
			} catch (MissingResourceException e) {
			}
			// A missing bundle key stops the appending early, so the cached name holds only what
			// came before it, possibly nothing.
			cachedHash = sbuf.toString();
		}
		return cachedHash;
	}

	@Override
	public String getBaseKey() {
		if (cachedKey == null) {
			StringBuilder sbuf = new StringBuilder("XKFG");
			padTo(sbuf, 12);
			sbuf.append((variant & 0x50) != 0 ? "10" : "20");
			sbuf.append(System180.appearanceString(appearanceId));
			if (options != null) {
				for (int i = 0; i < options.size(); i++) {
					Option o = (Option) options.get(i);
					sbuf.append("|" + o.getCode());
				}
			}
			cachedKey = sbuf.toString();
		}
		return cachedKey;
	}

	@Override
	protected HashMap collectState() {
		HashMap s = super.collectState();
		s.put(224, variant);
		return s;
	}

	@Override
	protected void restoreState(HashMap s, int level3) {
		Integer i = (Integer) s.get(224);
		if (i != null) {
			variant = i.intValue();
		}
		super.restoreState(s, level);
	}


}
