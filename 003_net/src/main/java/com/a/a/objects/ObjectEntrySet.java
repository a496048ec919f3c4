/*
 * Entry set for ObjectMap backed directly by the owning object's extensionData. Its size and
 * contents follow that map, and each iterator call wraps a fresh iterator over it.
 */
package com.a.a.objects;

import java.util.AbstractSet;
import java.util.Iterator;

class ObjectEntrySet extends AbstractSet {

    final ObjectMap owner;

    ObjectEntrySet(ObjectMap owner) {
        this.owner = owner;
    }

    @Override
    public Iterator iterator() {
        Iterator delegate = owner.owner.extensionData.entrySet().iterator();
        return new ObjectEntryIterator(this, delegate);
    }

    @Override
    public int size() {
        return owner.owner.extensionData.size();
    }
}
