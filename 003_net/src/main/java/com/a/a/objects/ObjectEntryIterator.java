/*
 * Walks the underlying extension data entries and wraps each in an ObjectEntry so keys resolve to
 * objects. Removal is not supported and throws UnsupportedOperationException.
 */
package com.a.a.objects;

import java.util.Iterator;
import java.util.Map;

class ObjectEntryIterator implements Iterator {
    final ObjectEntrySet owner;
    final Iterator delegate;

    ObjectEntryIterator(ObjectEntrySet owner, Iterator delegate) {
        this.owner = owner;
        this.delegate = delegate;
    }

    @Override
    public boolean hasNext() {
        return delegate.hasNext();
    }

    public Map.Entry nextEntry() {
        Map.Entry entry = (Map.Entry) delegate.next();
        return new ObjectEntry(this, entry);
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object next() {
        return nextEntry();
    }
}
