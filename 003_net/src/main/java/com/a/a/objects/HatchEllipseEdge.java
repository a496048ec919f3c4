/*
 * Reads one elliptical hatch edge. The center and the major-axis end point are read as 2D vectors,
 * then the minor-to-major ratio, the start and end angles, and a direction bit. All fields come
 * from the single buffer in stream order.
 */
package com.a.a.objects;

import com.dwg.reader.FileVersion;
import com.dwg.reader.data.BitBuffer;

public class HatchEllipseEdge extends HatchEdge {
	public com.dwg.reader.data.Vector2 center;
	public com.dwg.reader.data.Vector2 majorAxisEnd;
	public double minorRatio;
	public double startAngle;
	public double endAngle;
	public boolean counterClockwise;
	final Hatch hatch3;

	public HatchEllipseEdge(Hatch hatch) {
		super(hatch);
		hatch3 = hatch;
	}

	@Override
	public void readEdge(BitBuffer buffer, FileVersion version) {
		center = buffer.readVector2();
		majorAxisEnd = buffer.readVector2();
		minorRatio = buffer.readDouble();
		startAngle = buffer.readDouble();
		endAngle = buffer.readDouble();
		counterClockwise = buffer.readBit();
    }
}
