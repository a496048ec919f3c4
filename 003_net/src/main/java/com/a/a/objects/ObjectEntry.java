/*
 * Wraps one extension data entry so its key reads as an object resolved from its handle and its
 * value as the stored Object[].
 */
package com.a.a.objects;

import com.velmeria.dwg.core.TypedValue;
import java.util.Map;

class ObjectEntry implements Map.Entry {
    final ObjectEntryIterator owner;
    final Map.Entry entry;

    ObjectEntry(ObjectEntryIterator owner, Map.Entry entry) {
        this.owner = owner;
        this.entry = entry;
    }

    public Entity2 getObjectKey() {
        // Reaches the ObjectResolver through iterator, entry set, map and owning object, and
        // resolves again on every call. The cast fails if the object is not an Entity2.
        return (Entity2) owner.owner.owner.owner.context.resolve((TypedValue) this.entry.getKey());
    }

    public Object[] getValueArray() {
        return (Object[]) entry.getValue();
    }

    /**
     * Entries are read-only, so setValue always throws UnsupportedOperationException.
     */
    public Object[] setValueArray(Object[] value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object setValue(Object obj) {
        return setValueArray((Object[]) obj);
    }

    @Override
    public Object getValue() {
        return getValueArray();
    }

    @Override
    public Object getKey() {
        return getObjectKey();
    }
}
