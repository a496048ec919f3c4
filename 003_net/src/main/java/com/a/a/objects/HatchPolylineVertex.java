/*
 * Holds one polyline hatch vertex and its bulge, which stays 0 when none is stored.
 */
package com.a.a.objects;

public class HatchPolylineVertex {
	public com.dwg.reader.data.Vector2 vertex;
	public double bulge;
}
