/*
 * Holds a 2D vertex position that is fixed when the vertex is built. The start and end widths and
 * the bulge can be changed and stay 0 until set.
 */
package com.a.a.objects;

import com.velmeria.dwg.io.Vector2;

public class PolylineVertex {
	public final Vector2 position;
	public double startWidth;
	public double endWidth;
	public double bulge;

	public PolylineVertex(double x, double y) {
		position = new Vector2(x, y);
	}

	@Override
	public String toString() {
		return position.toString();
	}

	public void setWidths(double startWidth, double endWidth) {
		this.startWidth = startWidth;
		this.endWidth = endWidth;
	}

	public void setBulge(double value) {
		this.bulge = value;
	}
}
