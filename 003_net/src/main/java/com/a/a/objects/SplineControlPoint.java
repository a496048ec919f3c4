/*
 * One spline control point: a 3D position, plus a weight that is read only when the owning spline
 * has weights and otherwise stays null.
 */
package com.a.a.objects;

import com.velmeria.dwg.io.BitBuffer;
import com.velmeria.dwg.io.Vector3;

public class SplineControlPoint {
	private Vector3 point;
	private Double weight;
	final Spline spline;

	public SplineControlPoint(Spline spline) {
		this.spline = spline;
	}

	public void read(BitBuffer data) {
		point = data.readPoint3();
		if (spline.hasWeights)
			weight = data.readDouble();
	}
}
