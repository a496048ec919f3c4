/*
 * Reads one straight hatch edge as four raw doubles, in the order start X, start Y, end X, end Y.
 * HatchEdgePath creates this edge for type code 1.
 */
package com.a.a.objects;

import com.dwg.reader.FileVersion;
import com.dwg.reader.data.BitBuffer;

public class HatchLineEdge extends HatchEdge {
    public double startX;
    public double startY;
    public double endX;
    public double endY;
    final Hatch hatch4;

    public HatchLineEdge(Hatch hatch) {
        super(hatch);
        hatch4 = hatch;
    }

    @Override
    public void readEdge(BitBuffer buffer, FileVersion version) {
        startX = buffer.readRawDouble();
        startY = buffer.readRawDouble();
        endX = buffer.readRawDouble();
        endY = buffer.readRawDouble();
    }
}
