/*
 * Read-only list view of objectHandles that resolves each handle when fetched. A null slot yields
 * null instead of being resolved, and size is the array length.
 */
package com.a.a.objects;

import java.util.AbstractList;

class ObjectList extends AbstractList {
    final DxfObjectData owner;

    ObjectList(DxfObjectData owner) {
        this.owner = owner;
    }

    public DxfObjectData getObject(int i) {
        if (owner.objectHandles[i] == null) {
            return null;
        }
        return owner.context.resolve(owner.objectHandles[i]);
    }

    @Override
    public int size() {
        return owner.objectHandles.length;
    }

    @Override
    public Object get(int i) {
        return getObject(i);
    }
}
