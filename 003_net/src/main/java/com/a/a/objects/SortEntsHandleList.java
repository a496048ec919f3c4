/*
 * Gives a List view over a SortEntsTable's sortHandles. Index i here pairs with index i in the
 * entity list. get calls lookup for each entry.
 */
package com.a.a.objects;

import java.util.AbstractList;

class SortEntsHandleList extends AbstractList {
    final SortEntsTable sortEntsTable;

    SortEntsHandleList(SortEntsTable sortEntsTable) {
        this.sortEntsTable = sortEntsTable;
    }

    public DxfObjectData getSortHandle(int ix) {
        return sortEntsTable.context.lookup(sortEntsTable.sortHandles[ix]);
    }

    @Override
    public int size() {
        return sortEntsTable.sortHandles.length;
    }

    @Override
    public Object get(int ix) {
        return getSortHandle(ix);
    }
}
