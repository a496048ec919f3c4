/*
 * Base for the two hatch path forms. Each subclass reads its geometry and then calls
 * readBoundaryRefs. That method takes a count from the first buffer and reads that many handle
 * references from the second.
 */
package com.a.a.objects;

import com.dwg.reader.FileVersion;
import com.dwg.reader.data.BitBuffer;
import com.dwg.reader.data.TypedValue;

public abstract class HatchPath {
    final Hatch hatch;
    private TypedValue[] boundaryRefs;

    public HatchPath(Hatch hatch) {
        this.hatch = hatch;
    }

    public abstract void readPath(BitBuffer bitBuffer, BitBuffer bitBuffer2, FileVersion version);

    /**
     * Each handle is read relative to the owning hatch's handle. A count of 0 gives an empty
     * array.
     */
    public void readBoundaryRefs(BitBuffer bitBuffer, BitBuffer bitBuffer2) {
        int refCount = bitBuffer.readInt();
        boundaryRefs = new TypedValue[refCount];
        for (int i = 0; i < refCount; i++) {
            boundaryRefs[i] = bitBuffer2.readHandleRef(hatch.handle);
        }
    }
}
