/*
 * Gives a List view over a Layout's entityRefs. Each entry is resolved on get and must be a
 * Viewport or PaperViewport, or a RuntimeException is thrown.
 */
package com.a.a.objects;

import java.util.AbstractList;

class LayoutEntityList extends AbstractList {

    final Layout layout;

    LayoutEntityList(Layout layout) {
        this.layout = layout;
    }

    public DxfObjectData getEntity(int ix) {
        // Unlike getActiveViewport, no null check comes first, so a null result also fails the
        // instanceof tests and throws.
        DxfObjectData result = layout.context.resolve(layout.entityRefs[ix]);
        if (!(result instanceof Viewport) && !(result instanceof PaperViewport))
            throw new RuntimeException("unexpected object class");
        return result;
    }

    @Override
    public int size() {
        return layout.entityRefs.length;
    }

    @Override
    public Object get(int ix) {
        return getEntity(ix);
    }
}
