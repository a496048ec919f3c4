/*
 * Reads one spline hatch edge. It starts with the degree, the weighted and rational bits, and the
 * knot and control-point counts. The knots come next, then the control points with optional
 * weights, and for some versions fit points and tangents.
 */
package com.a.a.objects;

import com.dwg.reader.FileVersion;
import com.dwg.reader.data.BitBuffer;

public class HatchSplineEdge extends HatchEdge {
	public int degree;
	public boolean rational;
	public double[] knots;
	public HatchSplineControlPoint[] controlPoints;
	public com.dwg.reader.data.Vector2[] fitPoints;
	public com.dwg.reader.data.Vector2 startTangent;
	public com.dwg.reader.data.Vector2 endTangent;
	final Hatch hatch7;

	public HatchSplineEdge(Hatch hatch) {
		super(hatch);
		hatch7 = hatch;
	}

	@Override
	public void readEdge(BitBuffer bs, FileVersion version) {
		degree = bs.readInt();
		boolean weighted = bs.readBit();
		rational = bs.readBit();
		int knotCount = bs.readInt();
		// Both counts are read before either array, so the knots and the control points follow as
		// two separate runs.
		int controlPointCount = bs.readInt();
		knots = new double[knotCount];
		for (int i = 0; i < knotCount; i++) {
			knots[i] = bs.readDouble();
		}
		controlPoints = new HatchSplineControlPoint[controlPointCount];
		for (int i = 0; i < controlPointCount; i++) {
			controlPoints[i] = new HatchSplineControlPoint();
			controlPoints[i].controlPoint = bs.readVector2();
			// A weight follows a point only when the weighted bit is set.
			if (weighted) {
				controlPoints[i].weight = bs.readDouble();
			}
		}
		// Fit points and the two tangents are present only for versions without extended flags.
		// For other versions, fitPoints and both tangents stay null.
		if (!version.supportsExtendedFlags()) {
			int fitPointCount = bs.readInt();
			fitPoints = new com.dwg.reader.data.Vector2[fitPointCount];
			for (int i = 0; i < fitPointCount; i++) {
				fitPoints[i] = bs.readVector2();
			}
			startTangent = bs.readVector2();
			endTangent = bs.readVector2();
		}
	}
}
