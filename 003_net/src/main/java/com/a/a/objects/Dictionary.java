/*
 * Reads a dictionary-with-default object. After the entry list that readEntries consumes, one more
 * handle follows in hd and is kept in dictionaryRef. getEntries resolves that handle through the
 * shared resolver each time it is called. Once the object tail is read, all three buffers are
 * aligned to a byte boundary.
 */
package com.a.a.objects;

import com.dwg.reader.FileVersion;
import com.dwg.reader.data.BitBuffer;
import com.dwg.reader.data.TypedValue;

public class Dictionary extends Dictionary2 {
    private TypedValue dictionaryRef;

    public Dictionary(ObjectResolver r) {
        super(r);
    }

    @Override
    public void readReactors(BitBuffer od, BitBuffer td, BitBuffer hd, FileVersion version) {
        readEntries(od, td, hd);
        dictionaryRef = hd.readHandle();
        hd.readObjectTail();
        od.alignToByte();
        td.alignToByte();
        hd.alignToByte();
    }

    public DxfObjectData getEntries() {
        return context.resolve(dictionaryRef);
    }

    @Override
    public String toString() {
        return "ACDBDICTIONARYWDFLT";
    }
}
