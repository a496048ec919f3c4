/*
 * Decodes a spline entity whose body has one of two layouts, chosen by flags: value 2 reads fit
 * data, and value 1 reads knots and control points. Control points are read by SplineControlPoint,
 * which checks hasWeights on this spline. hasWeights must therefore be set before the points are
 * read.
 */
package com.a.a.objects;

import com.velmeria.dwg.FileVersion;
import com.velmeria.dwg.io.BitBuffer;
import com.velmeria.dwg.io.Vector3;
import java.util.ArrayList;
import java.util.List;

public class Spline extends Entity {
	private int flags;
	private int degree;
	private int scenario;
	private int knotCount;
	private double fitTolerance;
	private Vector3 startTangentPoint;
	private Vector3 endTangentPoint;
	private boolean closed;
	private boolean periodic;
	private boolean rational;
	private double startKnot;
	private double endKnot;
	boolean hasWeights;
	private double[] knots;
	private SplineControlPoint controlPoints[];
	private Vector3 fitPoints[];
	public Vector3 normal;
	public double tolerance;
	public double knotTolerance;
	public Vector3 startTangent;

	public Spline(ObjectResolver ctx) {
		super(ctx);
	}

	@Override
	public void readReactors(BitBuffer data, BitBuffer strings, BitBuffer handles, FileVersion version) {
		flags = data.readBitLong();
		// From R2000 on, the scenario replaces the flags read just above. For example, scenario 1
		// sets flags to 2 (fit data), and 15 sets flags to 1. An unknown value such as 7 sets
		// flags to 1 and rewrites scenario to 15.
		if (version.isR2000OrLater()) {
			degree = data.readBitLong();
			scenario = data.readBitLong();
			switch (scenario) {
			case 0:
			case 1:
			case 2:
				flags = 2;
				break;
			case 15:
				flags = 1;
				break;
			default:
				flags = 1;
				scenario = 15;
				break;
			}
		}
		// Before R2000, flags keeps the stored value, so any value other than 1 or 2 reads neither
		// block below.
		knotCount = data.readBitLong();
		if (flags == 2) {
			fitTolerance = data.readDouble();
			startTangentPoint = data.readPoint3();
			endTangentPoint = data.readPoint3();
			int numfitPoints = data.readBitLong();
			List<Vector3> fitList = new ArrayList<Vector3>();
			for (int i = 0; i < numfitPoints; i++) {
				fitList.add(data.readPoint3());
			}
			fitPoints = fitList.toArray(new Vector3[0]);
		}
		// The two ifs are separate, but flags cannot be both 1 and 2, so at most one block runs.
		if (flags == 1) {
			closed = data.readBit();
			periodic = data.readBit();
			rational = data.readBit();
			startKnot = data.readDouble();
			endKnot = data.readDouble();
			int numKnots = data.readBitLong();
			int numControlPoints = data.readBitLong();
			hasWeights = data.readBit();
			List<Double> knotList = new ArrayList<Double>();
			for (int i = 0; i < numKnots; i++) {
				knotList.add(data.readDouble());
			}
			// Copies the knots into a primitive array. A count of zero or less gives an empty
			// array.
			knots = new double[knotList.size()];
			for (int i = 0; i < knots.length; i++) {
				knots[i] = knotList.get(i);
			}
			List<SplineControlPoint> pointList = new ArrayList<SplineControlPoint>();
			for (int i = 0; i < numControlPoints; i++) {
				// Each point needs this spline so it can check hasWeights, which was read just
				// above.
				SplineControlPoint point = new SplineControlPoint(this);
				point.read(data);
				pointList.add(point);
			}
			controlPoints = pointList.toArray(new SplineControlPoint[0]);
		}
		handles.finish();
		data.close();
		strings.close();
		handles.close();
	}

	@Override
	public String toString() {
		return "SPLINE";
	}
}
