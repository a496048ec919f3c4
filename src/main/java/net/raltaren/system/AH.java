/*
 * Builds a composite shelf by stacking A5 or A4 sections, each optionally topped by a grip, from
 * an option string, and keeps that stack in step with size and appearance changes. buildSections
 * decodes the section heights and the grip and lock choices, then registers each section and grip
 * through addC. setHeight removes the children and feeds a rebuilt string back into buildSections,
 * and resize passes width and depth changes to every child. Label and key are cached and cleared
 * on size changes. profileType picks the section class, the label ending and the key prefix.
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

/**
 * A4を積み重ねた複合セグメントです。<br>
 */
public class AH extends Component2 implements Externalizable {

	private static final long serialVersionUID = 0;

	// 以下、インスタンスデータ
	protected int kind = 0;
	/**
	 * True only when depth is exactly 870, and copied into each section's twoSided.
	 */
	protected boolean isDeep;
	/**
	 * A value of 5 builds A5 sections, ends the label with -VSM and prefixes the key with A5; any
	 * other value uses A4, -VS+ and AH. The no-argument constructor leaves it 0 until it is
	 * restored.
	 */
	protected int profileType;

	public AH() {
		super();
	}

	public AH(float w, float h, float d, AxisAngle4f rot, Vector3f trans, int appearanceCode) {

		locked = true; // 左右ロック

		this.width = w;
		this.height = h;
		this.depth = d;
		this.rotation = rot;
		this.translation = trans;
		this.appearanceCode = appearanceCode;
		this.profileType = 5;

		initGroups(kind);

		if (rot != null) {
			transform.setRotation(rot);
		}
		if (trans != null) {
			transform.setTranslation(trans);
		}
		transformGroup.setTransform(transform);
	}

	/**
	 * セクションを作ります。<br>
	 *
	 * @param faceCode 構成面
	 * @param option コマンド文字列
	 *  ex) "AH0060:H" (ハンドルあり）
	 * @param edit undo/redo 可能にする場合、設定します。
	 */
	public void buildSections(int faceCode, String option, CompoundEdit edit) {

		faces = faceCode;

		// 末尾6文字でハンドル、ロックの有無を示す。
		String suffix = option.substring(option.length() - 6);
		boolean hasGrip = suffix.indexOf("H") != -1;
		boolean hasLock = suffix.toUpperCase().indexOf("L") != -1;
		isDeep = (depth == 870);
		// 先頭6文字の数字から各セクションの高さ(90単位)を求める。
		int idx = option.substring(0, 6).lastIndexOf('0');
		int sectionNum = idx == -1 ? 4 : 5 - idx;
		int[] sizes = new int[sectionNum];
		int j = 0;
		for (int i=5;  i>=6-sectionNum; i--) {
			idx = Integer.parseInt(option.substring(i, i+1));
			sizes[j] = idx * 90;
			j++;
		}

		A4 section;
		H2 grip;
		Vector3f position; // 配置する位置
		float h = 0f;
		for (int i=0; i<sectionNum; i++) {

			// 基本位置(0, h, 0)を用意
			position = new Vector3f(0f, h, 0f);
			suffix = null;
			// セクションだけ、セクション装飾を付ける
			if (sizes.length > 1) {
				suffix = (i == 0 ? "U" : (i == sizes.length - 1 ? "O" : "M"));
			} else {
				suffix = "E";
			}

			// セクションを構成
			if (this.profileType == 5) {
				section = new A5(width, sizes[i], depth,
						FurnitureModule.identityRotation, position,
						appearanceCode);
			} else {
				section = new A4(width, sizes[i], depth,
						FurnitureModule.identityRotation, position,
						appearanceCode);
			}

			section.setFaces(faceCode);
			section.setSuffix(suffix, null); // 面構成のサフィックス設定
			section.twoSided = isDeep;
			section.setIndividual(false);
			section.refreshAllGeometries();

			// 登録
			addC(section, edit);

			if (hasGrip) {
				int dh = 0; // 切り欠き分
				// The grip rests on the section top plus 7 for U, 9 for M and 0 for O or E; two
				// 360 sections give grips at 367 and 720.
				if (suffix == "U") {
					dh = 7;
				} else if (suffix == "M") {
					dh = 9;
				}
				// With a lock, only the top section gets an H3 grip, marked EA and configured from
				// the global LK value; the other sections get H2.
				if (hasLock && i == sizes.length - 1) {
					grip = new H3(width, height, depth,
							FurnitureModule.identityRotation,
							new Vector3f(position.x, position.y + sizes[i] + dh, 0f));
					grip.setSuffix("EA", null);
					String g = bi.getGlobal("LK");
					((H3) grip).apply(g, 0, edit);

				} else {
					grip = new H2(width, height, depth,
						FurnitureModule.identityRotation,
						new Vector3f(position.x, position.y + sizes[i] + dh, 0f));
				}
				grip.refreshAllGeometries();
				// 登録
				addC(grip, edit);
				// Registers the grip with its section; for an A5 section this replaces grip2 and
				// drops any earlier grip from its child group.
				section.visit(grip);
			}

			h += sizes[i];
		}
	}

	/**
	 * ラベル・品種コードに使う奥行を返します。
	 *
	 */
	protected float getEffectiveDepth() {
		// 870 is reported as 430 and other depths are unchanged, matching A5's effective size.
		return (depth == 870f ? 430f : depth);
	}

	/**
	 * 高さを変更します。<br>
	 * 一度すべて消去し、グリップ・ロックの有無を引き継いで、<br>
	 * 再作成します。<br>
	 * @param newHeight 設定する高さ
	 * @param edit undo/redo 可能するために設定します。
	 */
	public void setHeight(float newHeight, CompoundEdit edit) {

		height = newHeight;
		key = null;
		cachedLabel = null;
		// height is always updated, but the sections are rebuilt only when edit is given and the
		// height has a layout.
		if (edit != null && (newHeight == 360f || newHeight == 720f)) {

			boolean hasGrip = false;
			boolean isLockable = false;
			boolean isTwoSided = false;

			// Each child is checked for a grip, an H3 grip and two-sidedness before removeC takes
			// it out under the same edit.
			if (childGroup != null) {
				Component2 mp;
				for (Iterator iter = childGroup.getAllChildren(); iter.hasNext();) {
					mp = (Component2) iter.next();
					if (mp instanceof A4) {
						if (((A4) mp).hasGrip()) {
							hasGrip = true;
						}
						if (((A4) mp).grip instanceof H3) {
							isLockable = true;
						}
						if (((A4) mp).twoSided) {
							isTwoSided = true;
						}
					}
					this.removeC(mp, edit);
				}
			}

			StringBuilder sb = new StringBuilder();

			// The rebuilt string keeps the grip and lock choices: height 720 with a locked grip
			// becomes AH0044:XHL000, which gives two 360 sections.
			if (newHeight == 360f) {
				sb.append("AH0004:X");
			} else if (newHeight == 720f) {
				sb.append("AH0044:X");
			}

			sb.append(hasGrip ? "H" : "0");
			sb.append(isLockable ? "L" : "0");
			sb.append("000");
			buildSections(faces, sb.toString(), edit);
		}
	}

	/**
	 * 有効な寸法かを返します。
	 * @param v 寸法
	 * @param categoryCode カテゴリ区分
	 * @return 有効な幅寸法かどうか
	 */
	public static boolean isValidDimension(float v, int categoryCode) {

		// The first set bit decides: 0x10 allows the listed multiples of 90 from 360 to 900, 0x100
		// allows 270 to 1170, 0x1000 allows 270 to 6000; otherwise the result is false.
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

	@Override
	public boolean canMove(float v, int flag) {
		// Delegates to isStandardDepth, which ignores flag.
		return isStandardDepth(v, flag);
	}

	/**
	 * 標準奥行き寸法かを判断します。<br>
	 */
	public static boolean isStandardDepth(float v, int categoryCode) {
		if (v == 430 | v == 600 | v == 690 | v == 780 | v == 870) {
			return true;
		}
		return false;
	}

	/**
	 * 子供セグメントにオプションを追加します。<br>
	 */
	@Override
	public void addOption(Option option, CompoundEdit edit) {
		// Only PB0301 is relayed to the children; other ids are dropped.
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

	/**
	 * 子供に対して{@link #resetAppearance()}を呼びます。<br>
	 * 自身に対しては{@link #resetAppearance()}をよびません。<br>
	 */
	@Override
	public void resetAppearance() {

		// Only Component2 children are reset; this composite itself is not.
		if (childGroup != null) {
			Object mp;
			for (Iterator iter = childGroup.getAllChildren(); iter.hasNext();) {
				mp = iter.next();
				if (mp instanceof Component2) {
					((Component2) mp).resetAppearance();
				}
			}
		}
	}

	/**
	 * 子供のA4に対して{@link #setAppearance(int, int, CompoundEdit)}を呼びます。<br>
	 */
	@Override
	public void setAppearance(int appearanceCode, int doorFlag, CompoundEdit edit) {

		// Only A4 children, the sections, receive the code and grips are skipped; the composite
		// frame is set afterwards through super.
		if (childGroup != null) {
			Object mp;
			for (Iterator iter = childGroup.getAllChildren(); iter.hasNext();) {
				mp = iter.next();
				if (mp instanceof A4) {
					((A4) mp).setAppearance(appearanceCode, doorFlag, edit);
				}
			}
		}

		// 複合セグメントの自身の枠のマテリアルを設定
		super.setAppearance(appearanceCode, doorFlag, edit);
	}

	/**
	 * 子供にマテリアルを適用します。<br>
	 */
	@Override
	public void applyAppearance(Appearance appearance, int doorKind) {

		if (childGroup != null) {
			Component2 mp;
			for (Iterator iter = childGroup.getAllChildren(); iter.hasNext();) {
				mp = (Component2) iter.next();
				mp.applyAppearance(appearance, doorKind);
			}
		}
	}

	@Override
	public String getLocalizedName(Locale lc) {
		// Cached once built; a missing bundle key caches the partial text. Depth 870 appears as
		// 430, and profileType 5 ends the label with -VSM.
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
				sb.append((int) getEffectiveDepth());
				sb.append('-');
				sb.append(rb.getString("MATERIAL." + System180.getProductCode(appearanceCode)));

				sb.append(profileType == 5 ? "-VSM" : "-VS+");
			} catch(MissingResourceException e) {
			}
			cachedLabel = sb.toString();
		}
		return cachedLabel;
	}

	/**
	 * 製番に使う品種コードを返します。<br>
	 * サイズ・外板を連結して、先頭に "A5" または "AH" を付加します。<br>
	 */
	@Override
	public String getPrefix() {

		if (key == null) {
			// profileType 5 with depth 870 gives A5, the padded width and height, then padded 430.
			StringBuilder sb = new StringBuilder(profileType == 5 ? "A5" : "AH");
			sb.append(padToFourDigits(width));
			sb.append(padToFourDigits(height));
			sb.append(padToFourDigits(getEffectiveDepth()));
			sb.append(System180.getProductCode(appearanceCode));
			if (suffix != null) {
				sb.append(suffix);
			}
			key = sb.toString();
		}
		return key;
	}

	/**
	 * サイズ変更します。<br>
	 */
	@Override
	public void resize(float deltaW, float deltaH, float deltaD, CompoundEdit edit) {

		// All-zero deltas return before touching children or caches.
		if (deltaW == 0.0f && deltaH == 0.0f && deltaD == 0.0f) {
			return;
		}

		Component2 mp;
		if (childGroup != null) {

			for (Iterator iter = childGroup.getAllChildren(); iter.hasNext();) {
				mp = (Component2) iter.next();
				// Children get the width and depth deltas but never the height delta.
				mp.resize(deltaW, 0f, deltaD, edit);
			}
		}

		width += deltaW;
		height += deltaH;
		if (deltaD != 0f) {
			depth += deltaD;
			// Unless faces has bit 0x20, the depth change is not used as an offset. The third
			// translate argument is half the width change, so deltaW 90 gives 45.
			if ((faces & 0x20) == 0) {
				deltaD = 0;
			}
		}

		translate(deltaD, 0f, deltaW / 2f, null);
		key = null;
		cachedLabel = null;
	}

	@Override
	protected HashMap getStateMap() {

		HashMap map = super.getStateMap();

		// 以下、インスタンスデータ
		map.put(164, isDeep);
		// restoreState reads keys 164 and 165 back and keeps the current value when one is absent.
		map.put(165, profileType);

		return map;
	}

	/**
	 * インスタンスデータを復元します。<br>
	 * （継承時、サブクラス側から呼びます）
	 * @param map 復元データ
	 */
	@Override
	protected void restoreState(HashMap map, int kind) {

		Boolean bool = (Boolean) map.get(164);
		if (bool != null) {
			isDeep = bool.booleanValue();
		}

		// プロファイルタイプ指定(VSM, VS+）
		Integer num = (Integer) map.get(165);
		if (num != null) {
			profileType = num.intValue();
		}

		// Passes the kind field rather than the kind argument.
		super.restoreState(map, this.kind);
	}
}
