/*
 * Reads the line type control object: a count from od, then that many line type handles and two
 * more handles from hd. getLtypes wraps the handle array in a list that resolves entries on
 * demand. The two extra handles are resolved through their own getters and cast to LType.
 */
package com.a.a.objects;

import com.dwg.reader.FileVersion;
import com.dwg.reader.data.BitBuffer;
import com.dwg.reader.data.TypedValue;

import java.util.List;

public class LTypeControlObject extends NonGraphicalObject {
    TypedValue[] ltypeRefs;
    private TypedValue firstRef;
    private TypedValue secondRef;

    public LTypeControlObject(ObjectResolver r) {
        super(r);
    }

    @Override
    public void readReactors(BitBuffer od, BitBuffer td, BitBuffer hd, FileVersion version) {
        int count = od.readInt();
        // od is aligned right after the count, and td is never read or aligned here.
        od.alignToByte();
        ltypeRefs = new TypedValue[count];
        for (int i = 0; i < count; i++) {
            // Each line type handle is read relative to this object's handle.
            ltypeRefs[i] = hd.readHandleRef(this.handle);
        }
        firstRef = hd.readHandle();
        secondRef = hd.readHandle();
        hd.readObjectTail();
        hd.alignToByte();
    }

    @Override
    public String toString() {
        return "LTYPE CONTROL OBJ";
    }

    public List getLtypes() {
        return new LTypeControlList(this);
    }

    public LType getFirstLtype() {
        return (LType) context.resolve(firstRef);
    }

    public LType getSecondLtype() {
        return (LType) context.resolve(secondRef);
    }
}
