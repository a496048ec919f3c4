/*
 * A non-selectable line shape sized by width, height and depth, with one shape whose geometry
 * comes from the "LINE" entry and whose appearance is the given id. onList stretches the listed
 * points from a base size of 180 by 1 by 1 to the stored size. The base key records only width and
 * appearance, and resize is ignored.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.vecmath.Point3f;

/**
 * 線を表します。
 */

public class XKL extends ShapeNode implements Externalizable {
	private static final long serialVersionUID = 0L;

	protected int level = 1;

	public XKL() {
	}

	public XKL(float w, float h, float d, int appId) {
		// 選択不可にします
		selectable = false;
		this.width = w;
		this.height = h;
		this.depth = d;
		this.appearanceId = appId;
		initGraph(level);
		rebuildGeometry();
	}

	@Override
	public void refreshAppearance() {
		Appearance appearance1 = Appearances.getAppearance(getShapeName(0), appearanceId);
		shapes[0].setAppearance(appearance1);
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
	 * 寸法と基準値 (幅180、高さ・奥行1) の差の半分だけ、各点を外側へ移動します。
	 */
	@Override
	public void onList(ArrayList geoms, int dir) {
		// Half of each difference is applied on both sides, so the total growth equals the
		// difference; width acts on z and depth on x. For example, width 240 gives 30, moving z 90
		// to 120 and z -90 to -120, and a point exactly at 0 moves to the negative side.
		float dx1 = (width - 180F) * 0.5F;
		float dy1 = (height - 1F) * 0.5F;
		float dz1 = (depth - 1F) * 0.5F;
		Point3f p;
		for (int i = 0; i < geoms.size(); i++) {
			p = (Point3f) geoms.get(i);
			if (dx1 != 0F) {
				p.z += (p.z > 0) ? dx1 : -dx1;
			}
			if (dy1 != 0F) {
				p.y += (p.y > 0) ? dy1 : -dy1;
			}
			if (dz1 != 0F) {
				p.x += (p.x > 0) ? dz1 : -dz1;
			}
		}
	}

	@Override
	public void rebuildGeometry() {
		shapes[0].setGeometry(Appearances.createGeometry("LINE", 7, this));
		refreshAppearance();
	}


	/**
	 * リサイズは対応しません
	 */
	@Override
	public void resize(float dx, float dy, float dz, CompoundEdit undo) {
	}

	@Override
	public String getBaseKey() {
		if (cachedKey == null) {
			StringBuilder sbuf = new StringBuilder("XKL_");
			// Height and depth do not enter the key, so lines that differ only in those share it.
			sbuf.append(padToFourDigits(width));
			padTo(sbuf, 14);
			sbuf.append(System180.appearanceString(appearanceId));
			cachedKey = sbuf.toString();
		}
		return cachedKey;
	}


	@Override
	protected void restoreState(HashMap s, int level3) {
		super.restoreState(s, level);
	}


}
