/*
 * Hit-testing contract for pickable scene objects, addressed by intersection points.
 */
package net.raltaren.system;

import org.jogamp.vecmath.Point3d;

interface PickTarget {
    boolean isActive();

    int indexAt(Point3d intersect);

    void clear();

    boolean containsPoint(Point3d intersect);
}
