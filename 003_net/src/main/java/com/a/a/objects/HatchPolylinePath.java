/*
 * Reads a polyline hatch path: a bulge bit, a closed bit, a vertex count, then each vertex with an
 * optional bulge. The boundary handles are read last, through the base class.
 */
package com.a.a.objects;

import com.dwg.reader.FileVersion;
import com.dwg.reader.data.BitBuffer;

public class HatchPolylinePath extends HatchPath {
    public boolean hasBulge;
    public boolean closed;
    public HatchPolylineVertex[] vertices;
    final Hatch hatch5;

    public HatchPolylinePath(Hatch hatch) {
        super(hatch);
        hatch5 = hatch;
    }

    @Override
    public void readPath(BitBuffer od, BitBuffer td, FileVersion version) {
        hasBulge = od.readBit();
        closed = od.readBit();
        int vertCount = od.readInt();
        vertices = new HatchPolylineVertex[vertCount];
        for (int i = 0; i < vertCount; i++) {
            vertices[i] = new HatchPolylineVertex();
            vertices[i].vertex = od.readVector2();
            // A bulge is stored only when hasBulge is set; otherwise each vertex keeps a bulge of
            // 0.
            if (hasBulge) {
                vertices[i].bulge = od.readDouble();
            }
        }
        super.readBoundaryRefs(od, td);
    }
}
