/*
 * Holds three rotation angles plus an order code; setFromMatrix fills the angles in radians from
 * the rotation part of a 4x4 matrix and handles only the XYZ order.
 */
package net.raltaren.system;

import org.jogamp.vecmath.Matrix4d;

public class EulerAngles {

	static final int ORDER_XYZ = 0;
	
	double angleX;
	double angleY;
	double angleZ;
	int order = ORDER_XYZ;
	
	public EulerAngles() {
		
	}
	
	public EulerAngles(double x, double y, double z, int order) {
		angleX = x;
		angleY = y;
		angleZ = z;
		this.order = order;
	}

	public double getX() {
		return angleX;
	}

	public void setX(double angleX) {
		this.angleX = angleX;
	}

	public double getY() {
		return angleY;
	}

	public void setY(double angleY) {
		this.angleY = angleY;
	}

	public double getZ() {
		return angleZ;
	}

	public void setZ(double angleZ) {
		this.angleZ = angleZ;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public static double clamp(double val, double min, double max) {
		return Math.max(min, Math.min(max, val));
	}

	public void setFromMatrix(Matrix4d m, int order, boolean update) {
		switch (order) {
		case ORDER_XYZ:
			// Clamping keeps asin defined when rounding pushes m02 slightly past ±1, e.g.
			// 1.0000001 becomes 1 and gives Y = π/2 instead of NaN.
			angleY = Math.asin(clamp(m.m02, -1, 1));
			if (Math.abs(m.m02) < 0.9999999) {
				// For the identity matrix, m02 = 0, so X = atan2(-0, 1) and Z = atan2(-0, 1), both
				// zero.
				angleX = Math.atan2(-m.m12, m.m22);
				angleZ = Math.atan2(-m.m01, m.m00);
			} else {
				// Near |m02| = 1 the X and Z rotations share an axis, so X takes the whole
				// remaining rotation from m21 and m11 and Z is set to 0.
				angleX = Math.atan2(m.m21, m.m11);
				angleZ = 0;
			}
			break;
		}
		// Any other order leaves the angles unchanged but still records the order.
		this.order = order;
	}
	
}
