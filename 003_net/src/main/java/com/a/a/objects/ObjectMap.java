/*
 * Map view of an object's extension data. AbstractMap builds every lookup and iteration on the
 * entry set that each entrySet call creates anew.
 */
package com.a.a.objects;

import java.util.AbstractMap;
import java.util.Set;

class ObjectMap extends AbstractMap {
    final DxfObjectData owner;

    ObjectMap(DxfObjectData owner) {
        this.owner = owner;
    }

    @Override
    public Set entrySet() {
        return new ObjectEntrySet(this);
    }
}
