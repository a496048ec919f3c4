package net.raltaren.system;

import org.jogamp.vecmath.Vector3f;

/**
 * The plane through three vertices of a module face. FurnitureModule.getFacePlane creates it and
 * FurnitureModule.isOnPlanes tests whether another module's attachment points lie on it, which the
 * neighbour search uses to find modules that share a face plane.
 */
public class FacePlane {

	/** Distance from the plane (in model units) within which a point counts as lying on it. */
	static final float TOLERANCE = 0.01f;

	private final Vector3f origin = new Vector3f();
	private final Vector3f normal = new Vector3f();

	public FacePlane() {
	}

	/**
	 * Sets the plane through the three points.
	 */
	public void setPoints(Vector3f p0, Vector3f p1, Vector3f p2) {
		origin.set(p0);
		Vector3f u = new Vector3f();
		Vector3f v = new Vector3f();
		u.sub(p1, p0);
		v.sub(p2, p0);
		normal.cross(u, v);
		if (normal.lengthSquared() > 0f) {
			normal.normalize();
		}
	}

	/**
	 * Returns true if the point lies on the plane.
	 */
	public boolean containsPoint(Vector3f point) {
		Vector3f d = new Vector3f();
		d.sub(point, origin);
		return Math.abs(normal.dot(d)) <= TOLERANCE;
	}
}
