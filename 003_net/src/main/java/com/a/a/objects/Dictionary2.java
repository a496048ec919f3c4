/*
 * Reads a dictionary record into a map from string keys to handles and resolves entries on demand
 * through the ObjectResolver.
 */
package com.a.a.objects;

import com.velmeria.dwg.FileVersion;
import com.velmeria.dwg.core.BitBuffer;
import com.velmeria.dwg.core.TypedValue;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Dictionary2 extends NonGraphicalObject {

    public Dictionary2(ObjectResolver context) {
        super(context);
    }

    @Override
    public void readReactors(BitBuffer bitdata, BitBuffer textdata,
            BitBuffer handles, FileVersion version) {
        readEntries(bitdata, textdata, handles);

        handles.u();
        bitdata.v();
        textdata.v();
        handles.v();
    }

    /**
     * Each entry pairs the next text-stream string with the next handle-stream handle, so the two
     * streams must stay in step. A repeated key keeps only its last handle, and a count of zero
     * leaves an empty map.
     */
    protected void readEntries(BitBuffer bitdata, BitBuffer textdata,
            BitBuffer handles) {
        int numItems = bitdata.i();
        int cloningFlag = bitdata.h();
        int hardOwnerFlag = bitdata.d();
        entries = new HashMap();
        for (int i = 0; i < numItems; i++) {
            String key = textdata.r();
            TypedValue value = handles.a(this.handle);
            entries.put(key, value);
        }
    }

    @Override
    public String toString() {
        return "DICTIONARY";
    }

    /**
     * An unknown key yields a null handle, which is passed to resolveIfPresent as is.
     */
    public DxfObjectData getEntry(String key) {
        TypedValue item = (TypedValue) entries.get(key);
        return this.context.resolveIfPresent(item);
    }

    public Set getKeys() {
        return entries.keySet();
    }

    public Map entries;
}
