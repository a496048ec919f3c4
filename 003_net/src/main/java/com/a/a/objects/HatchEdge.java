/*
 * Base for hatch edges; each subclass reads its own geometry from the buffer that HatchEdgePath
 * passes in.
 */
package com.a.a.objects;

import com.dwg.reader.FileVersion;
import com.dwg.reader.data.BitBuffer;

public abstract class HatchEdge {
    final Hatch hatch;

    public HatchEdge(Hatch hatch) {
        this.hatch = hatch;
    }

    public abstract void readEdge(BitBuffer bitBuffer, FileVersion version);
}
