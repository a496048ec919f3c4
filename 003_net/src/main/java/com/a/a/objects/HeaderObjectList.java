/*
 * Read-only list over a block header's owned handles. Each get resolves the handle at that index
 * through resolve, and an index past the array throws.
 */
package com.a.a.objects;

import java.util.AbstractList;

class HeaderObjectList extends AbstractList {
    final BlockHeader owner;

    HeaderObjectList(BlockHeader owner) {
        this.owner = owner;
    }

    public DxfObjectData getObject(int i) {
        return owner.context.resolve(owner.ownedHandles[i]);
    }

    @Override
    public int size() {
        return owner.ownedHandles.length;
    }

    @Override
    public Object get(int i) {
        return getObject(i);
    }
}
