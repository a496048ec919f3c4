/*
 * Reads one arc edge of a hatch edge path. The center is read as two raw doubles, then the radius,
 * start angle and end angle as compressed doubles, then a direction bit. This order matches the
 * stream and must not change.
 */
package com.a.a.objects;

import com.dwg.reader.FileVersion;
import com.dwg.reader.data.BitBuffer;

public class HatchArcEdge extends HatchEdge {
	public double centerX;
	public double centerY;
	public double radius;
	public double startAngle;
	public double endAngle;
	public boolean counterClockwise;
	final Hatch hatch2;

	public HatchArcEdge(Hatch hatch) {
		super(hatch);
		hatch2 = hatch;
	}

	@Override
	public void readEdge(BitBuffer bs, FileVersion version) {
		centerX = bs.readRawDouble();
		centerY = bs.readRawDouble();
		radius = bs.readDouble();
		startAngle = bs.readDouble();
		endAngle = bs.readDouble();
		counterClockwise = bs.readBit();
	}
}
