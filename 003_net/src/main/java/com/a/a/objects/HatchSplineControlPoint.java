/*
 * Holds one spline control point and its weight, which stays 0 for unweighted splines.
 */
package com.a.a.objects;

public class HatchSplineControlPoint {
    public com.dwg.reader.data.Vector2 controlPoint;
    public double weight;
}
