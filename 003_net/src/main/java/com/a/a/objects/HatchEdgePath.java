/*
 * Reads a hatch path made of typed edges. For each edge a type code picks the subclass, which
 * reads its geometry from od. After the last edge, the path's boundary handles are read through
 * the base class.
 */
package com.a.a.objects;

import com.dwg.reader.FileVersion;
import com.dwg.reader.data.BitBuffer;

public class HatchEdgePath extends HatchPath {
	public HatchEdge[] edges;
	final Hatch hatch6;

	public HatchEdgePath(Hatch hatch) {
		super(hatch);
		hatch6 = hatch;
	}

	@Override
	public void readPath(BitBuffer od, BitBuffer td, FileVersion version) {
		int edgeCount = od.readInt();
		edges = new HatchEdge[edgeCount];
		for (int i = 0; i < edgeCount; i++) {
			// Codes 1 to 4 map to line, arc, ellipse and spline. Any other code throws and stops
			// the whole hatch read.
			int type = od.readBitShort();
			switch (type) {
			case 1:
				edges[i] = new HatchLineEdge(hatch6);
				break;
			case 2:
				edges[i] = new HatchArcEdge(hatch6);
				break;
			case 3:
				edges[i] = new HatchEllipseEdge(hatch6);
				break;
			case 4:
				edges[i] = new HatchSplineEdge(hatch6);
				break;
			default:
				throw new RuntimeException("unexpected case");
			}
			edges[i].readEdge(od, version);
		}
		// The second buffer here is the one Hatch passes as hd, so the boundary handles come from
		// the handle stream.
		super.readBoundaryRefs(od, td);
	}

}
