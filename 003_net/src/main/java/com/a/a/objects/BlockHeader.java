/*
 * Reads a block header record in two stages. Its name, flags, base point, path and description
 * come from the bit and text streams. The begin/end block, owned-object, layout, entity and
 * block-entity handles then come from the handle stream. Entity counts are read first as a
 * zero-terminated chain and later split the handle stream into one sub-list per count. Accessors
 * resolve the stored handles lazily through the shared ObjectResolver, and getEntities wraps the
 * owned handles in a HeaderObjectList view.
 */
package com.a.a.objects;

import com.velmeria.dwg.FileVersion;
import com.velmeria.dwg.core.BitBuffer;
import com.velmeria.dwg.core.TypedValue;
import com.velmeria.dwg.core.Vector3;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BlockHeader extends NonGraphicalObject {
    public String blockName;
    public boolean anonymous;

    public BlockHeader(ObjectResolver owner) {
        super(owner);
    }

    @Override
    public void readReactors(BitBuffer bitdata, BitBuffer textdata,
            BitBuffer handles, FileVersion version) {
        this.blockName = textdata.r();
        this.anonymous = bitdata.b();
        // three flags that are read but not kept
        bitdata.b();
        bitdata.b();
        bitdata.b();
        this.xrefDependent = bitdata.b();
        this.xrefResolved = bitdata.b();
        this.hasPreviewIcon = bitdata.b();
        int ownedCount = bitdata.i();
        this.basePoint = bitdata.n();
        this.xrefPath = textdata.r();
        // Counts are collected until a zero appears. For example, counts 3, 2, 0 give chains [3,
        // 2], which later take three handles and then two.
        List nEntityChains = new ArrayList();
        while (true) {
            int nEntities = bitdata.d();
            if (nEntities == 0) {
                break;
            }
            nEntityChains.add(Integer.valueOf(nEntities));
        }
        this.description = textdata.r();
        // The count read here is passed straight to the next read as its length.
        int nBitPreviewBytes = bitdata.i();
        this.entityOffsets = bitdata.e(nBitPreviewBytes);
        this.blockFlags = bitdata.h();
        this.hasEntities = bitdata.b();
        this.ownedCount = bitdata.d();
        // Begin and end block handles exist only when neither xref flag is set. Otherwise both
        // stay null, and getBeginBlock and getEndBlock return null.
        if (!this.xrefDependent && !this.xrefResolved) {
            this.beginBlockHandle = handles.a(this.handle);
            this.endBlockHandle = handles.a(this.handle);
        }
        // The local ownedCount shadows the field here, so this check and the loop below use the
        // count read before the base point.
        if (ownedCount < 0) {
            throw new RuntimeException("Unexpected owned object count");
        }
        List ownedHandleList = new ArrayList();
        for (int i = 0; i < ownedCount; i++) {
            ownedHandleList.add(handles.q());
        }
        this.ownedHandles = (TypedValue[]) ownedHandleList.toArray(new TypedValue[0]);
        this.layoutHandle = handles.q();
        this.entityHandleGroups = new ArrayList();
        // Handles are read chain by chain in the order the counts arrived, so each sub-list holds
        // exactly as many handles as its recorded count.
        for (Iterator chainIterator = nEntityChains.iterator(); chainIterator.hasNext();) {
            Integer nEntities2 = (Integer) chainIterator.next();
            List handleSubList = new ArrayList();
            for (int i2 = 0; i2 < nEntities2.intValue(); i2++) {
                handleSubList.add(handles.q());
            }
            this.entityHandleGroups.add(handleSubList);
        }
        this.blockEntityHandle = handles.q();
        handles.u();
        bitdata.v();
        textdata.v();
        handles.v();
    }

    @Override
    public String toString() {
        return "BLOCK HEADER";
    }

    public DxfObjectData getBeginBlock() {
        if (this.beginBlockHandle == null) {
            return null;
        }
        return this.context.resolveIfPresent(this.beginBlockHandle);
    }

    public DxfObjectData getEndBlock() {
        if (this.endBlockHandle == null) {
            return null;
        }
        return this.context.resolveIfPresent(this.endBlockHandle);
    }

    public List getEntities() {
        return new HeaderObjectList(this);
    }

    public DxfObjectData getLayout() {
        return this.context.resolve(this.layoutHandle);
    }

    /**
     * Flattens the entity handle groups into one list in group order. Each handle goes through
     * lookup and is cast to OwnedEntity, so a non-null result of another type raises
     * ClassCastException.
     */
    public List getOwnedObjects() {
        List result = new ArrayList();
        for (Iterator groupIterator = this.entityHandleGroups.iterator(); groupIterator.hasNext();) {
            List handleList = (List) groupIterator.next();
            Iterator handleIterator = handleList.iterator();
            while (handleIterator.hasNext()) {
                TypedValue handle = (TypedValue) handleIterator.next();
                result.add((OwnedEntity) this.context.lookup(handle));
            }
        }
        return result;
    }

    public DxfObjectData getBlockEntity() {
        return this.context.resolveIfPresent(this.blockEntityHandle);
    }

    public String description;
    public Vector3 basePoint;
    public String xrefPath;
    private int[] entityOffsets;
    public int blockFlags;
    public boolean hasEntities;
    public int ownedCount;
    public boolean hasPreviewIcon;
    private TypedValue beginBlockHandle;
    private TypedValue endBlockHandle;
    TypedValue[] ownedHandles;
    private TypedValue layoutHandle;
    private List entityHandleGroups;
    private TypedValue blockEntityHandle;
    private boolean xrefDependent;
    private boolean xrefResolved;
}
