/*
 * Exposes an object's reactor handles as a read-only list. Its size follows the reactors list, and
 * each get resolves the handle at that index through lookupIfPresent at call time.
 */
package com.a.a.objects;

import com.velmeria.dwg.core.TypedValue;
import java.util.AbstractList;

class HandleList extends AbstractList {
    final DxfObjectData owner;

    HandleList(DxfObjectData owner) {
        this.owner = owner;
    }

    public DxfObjectData getObject(int i) {
        return owner.context.lookupIfPresent(
                (TypedValue) ((DxfObjectData) owner).reactors.get(i));
    }

    @Override
    public int size() {
        return ((DxfObjectData) owner).reactors.size();
    }

    @Override
    public Object get(int i) {
        return getObject(i);
    }
}
