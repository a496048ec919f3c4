/*
 * Builds one shelf section as a 3D body of three shapes (base, shelf board and pillar) and fits it
 * to the user's width, height and depth. The constructor stores size and placement, builds the
 * groups for body kind 3 and then applies the rotation and translation. applyCoordinateList
 * stretches model points using the per-shape flags from getGeometryFlags, and getNameWithIndex
 * picks each shape's model file from the position suffix. A grip attached through visit is held in
 * grip2, and the label and product key are cached once built. grip2 and isHidden are carried
 * through getStateMap and restoreState.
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

/**
 * VSM型のセグメントです。<br>
 */
public class A5 extends A4 implements Externalizable, Visitor {

	private static final long serialVersionUID = 0;

	/**
	 * Used by initGroups and, in place of the kind argument, by the parent restoreState; field
	 * initializers run before the constructor body, so it is already 3 when initGroups runs.
	 */
	protected int bodyKind = 3;

	/**
	 * Position suffixes: E for a lone section, U for the bottom one, M for a middle one and O for
	 * the top one, matching what AH.buildSections assigns.
	 */
	static final String SUFFIX_SINGLE = "E";
	static final String SUFFIX_LAST   = "O";
	static final String SUFFIX_MIDDLE = "M";
	static final String SUFFIX_FIRST  = "U";

	// 以下、インスタンスデータ
	protected boolean isHidden;
	/**
	 * Grip attached by visit; hasGrip is true exactly when this is non-null.
	 */
	Component2 grip2 = null;

	public A5() {
		super();
	}
	public A5(float w, float h, float d, AxisAngle4f rot, Vector3f trans, int appearanceCode) {

		locked = true;

		this.width = w;
		this.height = h;
		this.depth = d;
		this.rotation = rot;
		this.translation = trans;
		this.appearanceCode = appearanceCode;

		initGroups(bodyKind);

		if (rot != null) {
			transform.setRotation(rot);
		}
		if (trans != null) {
			transform.setTranslation(trans);
		}
		transformGroup.setTransform(transform);
	}

	/**
	 * 子供セグメントにオプションを追加します。<br>
	 */
	@Override
	public void addOption(Option option, CompoundEdit edit) {
		// Only option id PB0301 is forwarded, to every child; any other id, or a missing child
		// group, does nothing.
		if (childGroup != null && option.getId().equals("PB0301")) {
			Component2 mp = null;
			for (Iterator iter = childGroup.getAllChildren(); iter.hasNext();) {
				mp = (Component2) iter.next();
				mp.addOption(option, edit);
			}
		}
	}

	/**
	 * 子供セグメントのオプションを削除します。<br>
	 */
	@Override
	public void removeOption(Option option, CompoundEdit edit) {
		if (childGroup != null) {
			String id = option.getId();
			if (id.equals("PB0301")) {
				Component2 mp = null;
				for (Iterator iter = childGroup.getAllChildren(); iter.hasNext();) {
					mp = (Component2) iter.next();
					mp.removeOption(option, edit);
				}
			}
		}
	}

	@Override
	protected float getEffectiveSize() {
		// A depth of 870 is reported as 430 and other depths are unchanged; the label, the product
		// key and the x stretch in applyCoordinateList all use this value.
		return (depth == 870f ? 430f : depth);
	}

	/**
	 * デフォルトのapearanceを適用します。
	 *
	 */
	@Override
	public void resetAppearance() {
		// 本体
		shapes[0].setAppearance(AppearanceFactory.getAppearance(getNameWithIndex(0),
				appearanceCode));
		// シェルフ板
		shapes[1].setAppearance(AppearanceFactory.shelfAppearance);
		// ピラー
		shapes[2].setAppearance(AppearanceFactory.pillarAppearance);
	}


	/**
	 * Skips when doorFlag bit 1 is set, unless bit 2 is also set and appearanceCode has bit 2 or
	 * 4: doorFlag 3 with code 4 applies, while doorFlag 3 with code 8, or doorFlag 1, returns
	 * early.
	 */
	@Override
	public void setAppearance(int appearanceCode, int doorFlag, CompoundEdit edit) {

		// ドアがない場合に設定された扉はスキップ
		if ((doorFlag & 1) == 1 &&
				((doorFlag & 2) == 0 || (appearanceCode & 6) == 0)) {
			return;
		}

		super.setAppearance(appearanceCode, doorFlag, edit);
	}

	@Override
	protected String adjustSuffix(String suffix) {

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

	/**
	 * 3次元データのファイル名を返します。<br>
	 * ベースをA2とし、<br>
	 * ピラーをA4_430とします。<br>
	 */
	@Override
	public String getNameWithIndex(int i) {

		// Pillar index 2 always uses A4_430; the other shapes use A2 with _B, _M or _T for first,
		// middle or last, plus _index when the index is above 0, so suffix M and index 1 give
		// A2_M_1 and suffix E gives A2 or A2_1.
		if (i == 2) {
			return "A4_430";

		} else {
			String filename = "A2";
			if (suffix == SUFFIX_FIRST) {
				filename = filename + "_B";
			} else if (suffix == SUFFIX_MIDDLE) {
				filename = filename + "_M";
			} else if (suffix == SUFFIX_LAST) {
				filename = filename + "_T";
			}

			if (i > 0) {
				filename = filename + "_" + i;
			}
			return filename;
		}
	}

	/**
	 * シェルフ板、ピラーのジオメトリ更新フラグを返します。<br>
	 */
	@Override
	public int getGeometryFlags(int i) {

		// Bits read by applyCoordinateList are 1 for x, 2 for y and 4 for z; the shelf board gets
		// 6 (y and z only) and every other index gets 7.
		if (i == 1) { // シェルフ板
			return 6;
		} else { // ピラー
			return 7;
		}
	}

	/**
	 * 座標をユーザ指定サイズに適合させます。<br>
	 */
	@Override
	public void applyCoordinateList(ArrayList coordList, int geoFlag) {

		Point3f p;
		// Points more than 60 from the origin are pushed outward by the difference from a 360 by
		// 180 by 325 reference; width 720 gives tw 180, so z above 60 moves +180 and z below -60
		// moves -180.
		float tw = (width - 360f) / 2f; // 左右方向サイズ差分
		for (int i=0; i<coordList.size(); i++) {
			p = (Point3f) coordList.get(i);
			// グレイン方向サイズ調整
			if ((geoFlag & 2) != 0) {
				if (p.y > 60f) {
					p.y = p.y + (height - 180f);
				}
			}
			// 板厚方向サイズ調整
			if ((geoFlag & 4) != 0) {
				p.z = p.z + (p.z > 60f ? tw : (p.z < -60f ? -tw : 0f));
			}
			// 幅方向サイズ調整
			if ((geoFlag & 1) != 0) {
				if (p.x > 60f) {
					// Depth 870 has effective size 430, so x above 60 moves by 105.
					p.x = p.x + (getEffectiveSize() - 325f);
				}
			}
		}
	}

	@Override
	public boolean hasGrip() {

		return grip2 != null;
	}

	/**
	 * ハンドルを登録します。<br>
	 * 登録時に既存のグリップを取り外します。<br>
	 *
	 * @param grip 登録するグリップ
	 */
	@Override
	public void visit(Component2 grip) {

		// The old grip is taken out of this section's child group, when both exist, before grip2
		// is replaced.
		if (grip2 != null && childGroup != null) {
			childGroup.removeChild(grip2);
		}
		grip2 = grip;
	}

	@Override
	public boolean canResize(float v, int flag) {

		// Only 360 and 720 pass, and flag is not consulted.
		if (v == 360 | v == 720) {
			return true;
		}
		return false;
	}

	/**
	 * 有効な幅方向寸法かを返します。<br>
	 * @param v 寸法
	 * @param categoryCode カテゴリコード
	 * @return 有効な幅寸法かどうか
	 */
	public static boolean isValidDimension(float v, int categoryCode) {

		// The first set bit decides: 0x10 allows the listed multiples of 90 from 360 to 900, 0x100
		// any value from 270 to 1170, and 0x1000 any value from 270 to 6000. No bit, or an
		// unlisted value under 0x10, gives false.
		if ((categoryCode & 0x10) != 0) {
			if (v == 360 | v == 450 | v == 540 | v == 630 | v == 720 | v == 810 | v == 900) {
				return true;
			}

		} else if ((categoryCode & 0x100) != 0) {
			if (v < 270 || v > 1170) {
				return false;
			}
			return true;

		} else if ((categoryCode & 0x1000) != 0) {
			if (v < 270 || v > 6000) {
				return false;
			}
			return true;
		}

		return false;
	}

	/**
	 * 移動可能かを返します。<br>
	 */
	@Override
	public boolean canMove(float v, int flag) {
		return A4.isValidSize(v, flag);
	}

	/**
	 * 標準奥行き寸法かを判断します。<br>
	 */
	public static boolean isStandardDepth(float v, int categoryCode) {
		// categoryCode is not consulted; only the five listed depths pass.
		if (v == 430 | v == 600 | v == 690 | v == 780 | v == 870) {
			return true;
		}
		return false;
	}

	@Override
	public String getLocalizedName(Locale lc) {
		// Built once and cached; a missing bundle key stops the build and the partial text is
		// cached anyway. Width 360, height 360 and depth 870 give
		// type-HRI-360/360/430-material-VSM.
		if (cachedLabel == null) {

			ResourceBundle rb = ResourceBundle.getBundle("AT", lc);
			StringBuilder sb = new StringBuilder();

			try {
				sb.append(rb.getString("TYPE.AH"));
				sb.append('-');
				sb.append("HRI");
				sb.append('-');
				sb.append((int) width);
				sb.append('/');
				sb.append((int) height);
				sb.append('/');
				sb.append((int) getEffectiveSize());
				sb.append('-');
				sb.append(rb.getString("MATERIAL." + System180.getProductCode(appearanceCode)));
				sb.append("-VSM");
			} catch(MissingResourceException e) {
			}
			cachedLabel = sb.toString();
		}
		return cachedLabel;
	}

	/**
	 * 製番に使う品種コード(A5)を返します。<br>
	 * サイズ・外板を連結して、先頭に "A5" を付加します。<br>
	 */
	@Override
	public String getPrefix() {

		// Cached in key; it joins A5, the padded width, height and effective size, the product
		// code and the suffix when set.
		if (key == null) {

			StringBuilder sb = new StringBuilder("A5");
			sb.append(padToFourDigits(width));
			sb.append(padToFourDigits(height));
			sb.append(padToFourDigits(getEffectiveSize()));
			sb.append(System180.getProductCode(appearanceCode));
			if (suffix != null) {
				sb.append(suffix);
			}
			key = sb.toString();
		}
		return key;
	}

	@Override
	protected HashMap getStateMap() {

		HashMap map = super.getStateMap();

		// 以下、インスタンスデータ
		map.put(160, grip2);
		// Key 160 holds the grip and key 164 the hidden flag; restoreState reads the same keys.
		map.put(164, isHidden);

		return map;
	}

	/**
	 * インスタンスデータを復元します。<br>
	 * （継承時、サブクラス側から呼びます）
	 * @param map 復元データ
	 */
	@Override
	protected void restoreState(HashMap map, int kind) {

		// 以下、インスタンスデータ
		grip2 = (Component2) map.get(160);

		// An absent entry leaves isHidden unchanged.
		Boolean bool = (Boolean) map.get(164);
		if (bool != null) {
			isHidden = bool.booleanValue();
		}

		// Runs after this class's own fields are restored, and passes bodyKind rather than the
		// kind argument.
		super.restoreState(map, bodyKind);
	}
}
