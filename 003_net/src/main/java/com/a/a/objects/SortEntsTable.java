/*
 * Decodes a sort-entities table: a counted list of entity handles, a block record handle, then one
 * sort handle per entity. The two arrays are filled in step, so sortedEntities[i] and
 * sortHandles[i] belong together, and the two list views expose them by the same index.
 */
package com.a.a.objects;

import com.velmeria.dwg.FileVersion;
import com.velmeria.dwg.io.BitBuffer;
import com.velmeria.dwg.io.TypedValue;
import java.util.ArrayList;
import java.util.List;

public class SortEntsTable extends NonGraphicalObject {
    TypedValue sortedEntities[];
    private TypedValue blockRecord;
    TypedValue sortHandles[];

    public SortEntsTable(ObjectResolver ctx) {
        super(ctx);
    }

    @Override
    public void readReactors(BitBuffer data, BitBuffer strings, BitBuffer handles, FileVersion version) {
        int numEntries = data.readBitLong();
        List<TypedValue> entries = new ArrayList<TypedValue>();
        for (int i = 0; i < numEntries; i++)
            entries.add(data.readHandle());
        sortedEntities = entries.toArray(new TypedValue[0]);
        blockRecord = handles.readHandleRef(handle);
        // Sized from the first array, so the two arrays always have equal length. With a count of
        // 0, neither loop runs.
        sortHandles = new TypedValue[sortedEntities.length];
        for (int i = 0; i < sortHandles.length; i++) {
            sortHandles[i] = handles.readHandleRef(handle);
        }
        handles.finish();
        data.close();
        strings.close();
        handles.close();
    }

    public List getSortedEntities() {
        return new SortEntsEntityList(this);
    }

    public DxfObjectData getBlockRecord() {
        return context.resolve(blockRecord);
    }

    public List getSortHandles() {
        return new SortEntsHandleList(this);
    }

    @Override
    public String toString() {
        return "SORTENTSTABLE";
    }
}
