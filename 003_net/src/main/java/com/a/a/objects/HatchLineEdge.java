package com.a.a.objects;

import com.dwg.reader.FileVersion;
import com.dwg.reader.data.BitBuffer;

public class HatchLineEdge extends HatchEdge {
    public double startX;
    public double endX;
    final Hatch hatch4;

    public HatchLineEdge(Hatch hatch) {
        super(hatch);
        hatch4 = hatch;
    }

    @Override
    public void readEdge(BitBuffer buffer, FileVersion version) {
        startX = buffer.readRawDouble();
        endX = buffer.readRawDouble();
    }
}
