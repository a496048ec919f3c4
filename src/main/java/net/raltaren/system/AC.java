/*
 * Builds a composite cabinet by stacking A2 sections, each topped by an H2 grip, and relays
 * option, appearance and depth changes to those children. buildSections reads a variant digit from
 * the option string and picks the section heights. It places each section at the running height
 * with a position suffix and registers sections and grips through addC. The label and product key
 * are cached in cachedLabel and key, and resize clears both. The variant is saved under key 160.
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
 * A2を積み重ねた複合セグメントです。<br>
 */
public class AC extends Component2 implements Externalizable {

	private static final long serialVersionUID = 0;

	// 以下、インスタンスデータ
	protected int frameKind = 0;
	/**
	 * Set from character 2 of the buildSections option: 0 selects the five-section layout and any
	 * other digit the four-section one.
	 */
	protected int variant = 0;

	public AC() {
		super();
	}
	public AC(float w, float h, float d, AxisAngle4f rot, Vector3f trans, int appearanceCode) {

		this.width = w;
		this.height = h;
		this.depth = d;
		this.rotation = rot;
		this.translation = trans;
		this.appearanceCode = appearanceCode;

		initGroups(frameKind);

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

		if (childGroup != null) {
			Component2 mp;
			for (Iterator iter = childGroup.getAllChildren(); iter.hasNext();) {
				mp = (Component2) iter.next();
				mp.resetAppearance();
			}
		}
	}

	/**
	 * 子供に対して{@link #setAppearance(int, int, CompoundEdit)}を呼びます。<br>
	 */
	@Override
	public void setAppearance(int appearanceCode, int doorFlag, CompoundEdit edit) {

		if (childGroup != null) {
			Component2 mp;
			for (Iterator iter = childGroup.getAllChildren(); iter.hasNext();) {
				mp = (Component2) iter.next();
				// Children are updated first, then the composite's own frame is set through super.
				mp.setAppearance(appearanceCode, doorFlag, edit);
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

	/**
	 * 複合セグメントにセグメントを展開します。<br>
	 */
	public void buildSections(int faceCode, String option, CompoundEdit edit) {

		faces = faceCode;

		// オプション文字列(ACF）の指定に従って、セグメントのベースを構成する。
		boolean hasGrip = true;
		boolean isLockable = true;
		// Character 2 of option must be a decimal digit, otherwise parseInt throws.
		variant = Integer.parseInt(option.substring(2, 3));
		float h;
		int[] sizes = null;

		// Only a height of 720 has a layout, and both layouts sum to 720: variant 0 gives 176,
		// 150, 150, 150, 94 and any other variant gives 326, 150, 150, 94.
		if (height == 720f) {
			if (variant == 0) {
				sizes = new int[] {176, 150, 150, 150, 94};
			} else {
				sizes = new int[] {326, 150, 150, 94};
			}
		}
		// The composite's own suffix is the section count, 5 or 4.
		setSuffix(Integer.valueOf(sizes.length).toString(), null);
		// Depths below 780 give 483 and others 683; the top section gets 400 instead.
		int useD = depth < 780 ? 483 : 683; // 有効使用奥行
		String suffix;

		A2 base;
		H2 grip;
		Vector3f position;

		h = 0f;
		int dh; // 切り欠き分
		for (int i=0; i<sizes.length; i++) {

			// 基本位置(0, h, 0)を用意
			position = new Vector3f(0f, h, 0f);
			suffix = null;
			// セグメントだけ、セグメント装飾を付ける
			if (sizes.length > 1) {
				// Bottom gets U, top gets O and those between get M; a single section would get E.
				suffix = (i == 0 ? "U" :
						(i == sizes.length - 1 ? "O" : "M"));
			} else {
				suffix = "E";
			}

			// セグメントを構成
			base = new A2(width, sizes[i], depth,
					FurnitureModule.identityRotation,
					position, appearanceCode);
			base.setFaces(faceCode);
			base.individual = false; // 単体ではない
			base.setSuffix(suffix, null); // 面構成のサフィックス設定
			// isLockable is always true here, so the top section is always made lockable.
			if (isLockable && i == sizes.length - 1) {
				base.lockable = true; // ロック可否
				base.setUseD(400, null);
			} else {
				base.setUseD(useD, null);
			}
			base.refreshAllGeometries();
			// 登録
			addC(base, edit);

			if (hasGrip) {
				dh = 0;
				// The grip sits on top of its section plus 7 for U, 9 for M and 0 for O. With
				// variant 0 the grips land at 183, 335, 485, 635 and 720.
				if (suffix == "U") {
					dh = 7;
				} else if (suffix == "M") {
					dh = 9;
				}
				grip = new H2(width, height, depth,
						FurnitureModule.identityRotation,
						new Vector3f(position.x, position.y + sizes[i] + dh, 0f));
				grip.refreshAllGeometries();
				addC(grip, edit);
				base.visit(grip);
			}
			h += sizes[i];
		}
	}

	/**
	 * サイズ変更します。<br>
	 * 奥行方向の寸法変更のみを可能とします。<br>
	 */
	@Override
	public void resize(float deltaW, float deltaH, float deltaD, CompoundEdit edit) {

		// 奥行だけ引き継ぐ
		if (deltaD == 0f) {
			// Width and height changes are ignored; only a depth change reaches this composite and
			// its children.
			return;
		}

		depth += deltaD;

		Component2 mp;
		if (childGroup != null) {
			for (Iterator iter = childGroup.getAllChildren(); iter.hasNext();) {
				mp = (Component2) iter.next();
				mp.resize(0f, 0f, deltaD, edit);
			}
		}
		// Cleared so that getPrefix and getLocalizedName rebuild with the new depth.
		key = null;
		cachedLabel = null;
	}

	/**
	 * ラベルを返します。<br>
	 */
	@Override
	public String getLocalizedName(Locale lc) {
		// Cached once built; a missing bundle key caches the partial text. After the type come 3,
		// then 66 or 68 for height 660 or 6 or 8 for height 720 (the larger when depth exceeds
		// 720), then the suffix. Height 720, depth 780 and suffix 5 give type 385-ACF-720 wide.
		if (cachedLabel == null) {

			ResourceBundle rb = ResourceBundle.getBundle("AT", lc);
			StringBuilder sb = new StringBuilder();

			int length = 3;

			try {
				sb.append(rb.getString("TYPE.AC"));
				sb.append(' ');
				sb.append(length);
				if (height == 660f) {
					sb.append(depth > 720f ? 68 : 66);
				} else if (height == 720f) {
					sb.append(depth > 720f ? 8 : 6);
				}
				sb.append(suffix);

				sb.append('-');
				sb.append("ACF");
				sb.append('-');
				sb.append((int) width);
				sb.append('/');
				sb.append((int) height);
				sb.append('/');
				sb.append((int) depth);
				sb.append('-');
				sb.append(rb.getString("MATERIAL." + System180.getProductCode(appearanceCode)));
			} catch(MissingResourceException e) {
			}
			cachedLabel = sb.toString();
		}
		return cachedLabel;
	}

	/**
	 * REMOVABLEではありません。<br>
	 */
	@Override
	public int getRemovableFlag() {
		return 0;
	}

	/**
	 * 製番に使う品種コードを返します。<br>
	 */
	@Override
	public String getPrefix() {

		if (key == null) {

			// Depth 600 is coded as 690 and 780 as 870; other depths pass through.
			int depthCode = (int) depth;
			if (depthCode == 600) {
				depthCode = 690;
			}
			if (depthCode == 780) {
				depthCode = 870;
			}

			StringBuilder sb = new StringBuilder("AC");
			sb.append(padToFourDigits(width));
			sb.append(padToFourDigits(height));
			sb.append(padToFourDigits(depthCode));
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
		// restoreState reads key 160 back and keeps the current variant when it is absent.
		map.put(160, variant);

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
		Integer num = (Integer) map.get(160);
		if (num != null) {
			variant = num.intValue();
		}

		// Passes frameKind rather than the kind argument.
		super.restoreState(map, frameKind);
	}
}
