/*
 * A bent plate built from a type code, overall dimensions, left and right bend lengths, a segment
 * array and a tab width. The constructor runs computeLayout, which adjusts the bends by type and
 * writes them into bendSpec, then derives the tab's front and back lengths and writes them into
 * tabSpec, before the graph and geometry are built. The two spec strings feed the localized name
 * and the base key, and the lengths and span feed getOpacity. State restore reuses the saved specs
 * without rerunning computeLayout.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.vecmath.Point3f;

/**
 * 折り曲げ板を表します。
 */
public class XKM extends ShapeNode implements Externalizable {
	private static final long serialVersionUID = 0L;

	protected int level = 1;
	/**
	 * "L1", "T" 等のタイプ
	 */
	String type;
	/**
	 * 左の折り曲げ量
	 */
	float leftOffset;
	/**
	 * 右の折り曲げ量
	 */
	float rightOffset;
	/**
	 * その間のセグメント
	 */
	float[] segments;
	/**
	 * タブの幅
	 */
	float height3;
	/**
	 * タブの手前側の長さ
	 */
	float offsetX;
	/**
	 * タブの奥側の長さ
	 */
	float offsetY;
	/**
	 * 直前に生成された "B[...]" を保持します
	 */
	String bendSpec = "B[0|0|0]";
	/**
	 * 直前に生成された "T[...]" を保持します
	 */
	String tabSpec = "T[0|0|0]";
	/**
	 * 折り曲げ部のオフセットです
	 */
	private static float BEND_OFFSET = 75F;

	public XKM() {
	}

	public XKM(String type, float width, float height, float depth,
					 float leftOffset, float rightOffset, float[] segments, float height3, int appearanceId) {
		this.type = type;
		this.width = width;
		this.height = height;
		this.depth = depth;
		this.leftOffset = leftOffset;
		this.rightOffset = rightOffset;
		this.segments = segments;
		this.height3 = height3;
		this.appearanceId = appearanceId;
		// 左右の折り曲げ部分の調整をします。
		computeLayout();
		this.initGraph(level);
		this.rebuildGeometry();
	}

	/**
	 * タイプに応じて左右の折り曲げ量を調整し、タブ部分の配置を設定します。
	 */
	private void computeLayout() {
		if (type.startsWith("C") | type.startsWith("D")) {
			rightOffset += 60F;
		} else if (type.equals("L1")) {
			rightOffset += 60F;
		} else if (type.equals("L2")) {
			leftOffset -= 60F;
		} else if (type.startsWith("I")) {
			leftOffset += 60F;
			rightOffset += 60F;
		} else if (type.startsWith("T")) {
			leftOffset -= 60F;
			rightOffset += 60F;
		}
		// Built after the adjustment: type L1 with left 100, segments {300, 200} and right 50
		// gives "B[100|300_200|110]".
		bendSpec = buildBendCode();
		// By default the tab is centred in the depth: depth 405 and height3 45 give 180 on each
		// side.
		offsetX = (depth - height3) / 2F;
		offsetY = offsetX;
		// For L1 and T, depth 405 and height3 45 give offsetX 382.5 and offsetY -97.5; for L2 and
		// U, offsetY becomes 52.5 instead.
		if (type.equals("L1") | type.startsWith("T")) {
			float half = height3 / 2f;
			offsetX = depth - half;
			offsetY = -(half + BEND_OFFSET);
		} else if (type.equals("L2") | type.startsWith("U")) {
			float half = height3 / 2f;
			offsetX = depth - half;
			offsetY = -(half - BEND_OFFSET);
		} else if (type.startsWith("D")) {
			offsetX = (width - height3) / 2F;
			offsetY = offsetX;
		}
		// Values are truncated toward zero, so the L1 example becomes "T[382|45|-97]".
		tabSpec = buildTabCode();
	}

	/**
	 * @return leftOffset + rightOffset + セグメントの合計
	 */
	public float getTotalLength() {
		float v = leftOffset + rightOffset;
		for (int i = 0; i < segments.length; i++) {
			v += segments[i];
		}
		return v;
	}

	/**
	 * @return offsetX + height3 + offsetY
	 */
	public float getSpan() {
		// The default layout gives back the depth (180 + 45 + 180 = 405); the L1 example gives
		// 382.5 + 45 - 97.5 = 330.
		return offsetX + height3 + offsetY;
	}

	@Override
	public String getShapeName(int index) {
		StringBuilder sbuf = new StringBuilder("XKM");
		sbuf.append(type);
		if (index > 0) {
			sbuf.append('_');
			sbuf.append(index);
		}
		return sbuf.toString();
	}

	@Override
	public void refreshAppearance() {
		if (shapes.length > 0) {
			shapes[0].setAppearance(Appearances.getAppearance("B", appearanceId));
		}
		for (int i = 1; i < shapes.length; i++) {
			if (shapes[i] != null) {
				shapes[i].setAppearance(Appearances.secondaryAppearance);
			}
		}
	}

	@Override
	public void setAppearance(int id, int mask, CompoundEdit undo) {
		// マスクのビット1が立っている場合、ビット4と id のビット1が揃っていなければ変更を無視します
		if ((mask & 1) == 1 && (
				(mask & 4) == 0 || (id & 1) == 0)) {
			return;
		}
		super.setAppearance(id, mask, undo);
	}

	/**
	 * 基準寸法との差に応じて、中心から離れた点を外側へ移動します。
	 */
	@Override
	public void onList(ArrayList geoms, int dir) {
		boolean d = type.startsWith("D");
		// D types measure depth from 720 and the others from 405, while width is measured from 720
		// and the tab width from 45. D types move every point off x = 0; the others move only
		// points beyond ±90.
		float dx1 = d ? (depth - 720F) / 2F : (depth - 405F) / 2F;
		float dz1 = (width - 720F) / 2F;
		float dz2 = (height3 - 45F) / 2F;
		Point3f p;
		for (int i = 0; i < geoms.size(); i++) {
			p = (Point3f) geoms.get(i);
			if (d) {
				if (p.x > 0F) {
					p.x += dx1;
				} else if (p.x < 0F) {
					p.x -= dx1;
				}
				if (p.z > 200F) {
					p.z += dz1;
				} else if (p.z > 100F) {
					p.z += dz2 - 180F;
				} else if (p.z < -200F) {
					p.z -= dz1;
				} else if (p.z < -100F) {
					p.z -= dz2 - 180F;
				}
			} else {
				if (p.x > 90F) {
					p.x += dx1;
				} else if (p.x < -90F) {
					p.x -= dx1;
				}
				if (p.z > 200F) {
					p.z += dz1;
				} else if (p.z > 100F) {
					// Points between 100 and 200 also shift by 135 minus the right bend: width 720
					// with a right bend of 110 moves them out by 25.
					p.z += dz1 + (180F - (rightOffset + 45F));
				} else if (p.z < -200F) {
					p.z -= dz1;
				} else if (p.z < -100F) {
					p.z -= dz1 + (180F - (leftOffset + 45F));
				}
			}
		}
	}

	@Override
	public boolean isOptional() {
		return true;
	}

	@Override
	public int getCategory() {
		StringBuffer sb = new StringBuffer("PL____________");
		sb.append(System180.appearanceString(appearanceId));
		if ((appearanceId & 4) != 0) {
			sb.append('V');
		}
		// Area divided by 1,000,000, times the rate for the key, truncated: width 1000, depth 500
		// and rate 2 give 1.
		return (int) (width * depth / 1E6f * System180.rateFor(sb.toString()));
	}

	@Override
	public float getOpacity() {
		float len = getTotalLength();
		float span = getSpan();
		float v = 0;
		StringBuffer sbuf1 = new StringBuffer("PL____________");
		sbuf1.append(System180.appearanceString(appearanceId));
		if ((appearanceId & 4) != 0) {
			sbuf1.append('V');
		}
		// An area term from length × span, then a fixed term chosen by appearance bit 4, then two
		// edge-length terms weighted by 0.0544.
		v += ((len * span) / 1E6f) * 1.3f * System180.factorFor(sbuf1.toString());
		v += System180.valueFor((appearanceId & 4) != 0 ? 57368 : 57367);
		v += 0.0544f * (len + len + span + span) * System180.valueFor(57369);
		// タイプごとに辺の長さの組み合わせが異なります
		v += 0.0544f * (type.startsWith("C") ? len + len + span :
				type.startsWith("I") ? len + len :
						type.startsWith("L") ? len + span :
								type.startsWith("U") ? len + span + span :
										type.startsWith("T") ? len : type.startsWith("D") ? len + len + span :
												len + len + span + span) * System180.valueFor(57370);
		v += System180.valueFor(45357);
		return v;
	}

	/**
	 * bendSpecを生成します。
	 */
	private String buildBendCode() {
		StringBuilder sbuf = new StringBuilder("B[");
		// Each value is cast to int; an empty segment array gives an empty middle, as in
		// "B[10||20]".
		sbuf.append((int) leftOffset);
		sbuf.append("|");
		for (int i = 0; i < segments.length; i++) {
			sbuf.append((int) segments[i]);
			if (i < segments.length - 1) {
				sbuf.append("_");
			}
		}
		sbuf.append("|");
		sbuf.append((int) rightOffset);
		sbuf.append("]");
		return sbuf.toString();
	}

	/**
	 * tabSpecを生成します。
	 */
	private String buildTabCode() {
		StringBuilder sbuf = new StringBuilder("T[");
		sbuf.append((int) offsetX);
		sbuf.append("|");
		sbuf.append((int) height3);
		sbuf.append("|");
		sbuf.append((int) offsetY);
		sbuf.append("]");
		return sbuf.toString();
	}


	@Override
	public void resize(float dx, float dy, float dz, CompoundEdit undo) {
	}

	/**
	 * "MP?[ M[材質] B[...] T[...]]" のフォーマット
	 */
	@Override
	public String getLocalizedName(Locale locale) {
		if (cachedHash == null) {
			ResourceBundle r = ResourceBundle.getBundle("AT", locale);
			StringBuilder sbuf = new StringBuilder("MP");
			try {
				if (type != null) {
					// Only the first letter of type is used, so L1 and L2 both give "MPL". If the
					// material key is missing, the partial text, such as "MPL[ M[", is cached.
					sbuf.append(type.substring(0, 1));
				}
				sbuf.append("[ M[");
				sbuf.append(r.getString("MATERIAL." + System180.appearanceString(appearanceId)));
				sbuf.append("]");
				sbuf.append(" ");
				sbuf.append(bendSpec);
				sbuf.append(" ");
				sbuf.append(tabSpec);
				sbuf.append("]");
			} catch (MissingResourceException e) {
			}
			cachedHash = sbuf.toString();
		}
		return cachedHash;
	}

	@Override
	public String getBaseKey() {
		if (cachedKey == null) {
			// Types that share a first letter are told apart only by their bend and tab specs.
			StringBuilder sbuf = new StringBuilder("XKMP");
			if (type != null) {
				sbuf.append(type.substring(0, 1));
			}
			sbuf.append("_");
			sbuf.append(System180.appearanceString(appearanceId));
			sbuf.append("_");
			sbuf.append(bendSpec);
			sbuf.append("_");
			sbuf.append(tabSpec);
			cachedKey = sbuf.toString();
		}
		return cachedKey;
	}

	@Override
	protected HashMap collectState() {
		HashMap s = super.collectState();
		s.put(32, type);
		s.put(33, leftOffset);
		s.put(34, rightOffset);
		s.put(35, height3);
		s.put(36, offsetX);
		s.put(37, offsetY);
		s.put(38, bendSpec);
		s.put(39, tabSpec);
		s.put(224, segments);
		return s;
	}


	@Override
	protected void restoreState(HashMap s, int level3) {
		// Type and both specs are assigned directly, so a missing key makes them null; missing
		// numeric keys and segments keep their current values.
		type = (String) s.get(32);

		Float f = (Float) s.get(33);
		if (f != null) {
			leftOffset = f;
		}
		f = (Float) s.get(34);
		if (f != null) {
			rightOffset = f;
		}
		f = (Float) s.get(35);
		if (f != null) {
			height3 = f;
		}
		Float offset1 = (Float) s.get(36);
		if (offset1 != null) {
			offsetX = offset1;
		}
		Float offset2 = (Float) s.get(37);
		if (offset2 != null) {
			offsetY = offset2;
		}

		bendSpec = (String) s.get(38);

		tabSpec = (String) s.get(39);

		float[] as = (float[]) s.get(224);
		if (as != null) {
			segments = as;
		}
		super.restoreState(s, level);
	}


}
