/*
 * Gives a List view over a SortEntsTable's sortedEntities. get uses lookup rather than resolve,
 * and size is the length of the array.
 */
package com.a.a.objects;

import java.util.AbstractList;

class SortEntsEntityList extends AbstractList {
    final SortEntsTable sortEntsTable;

    SortEntsEntityList(SortEntsTable sortEntsTable) {
        this.sortEntsTable = sortEntsTable;
    }

    public DxfObjectData getSortedEntity(int ix) {
        return sortEntsTable.context.lookup(sortEntsTable.sortedEntities[ix]);
    }

    @Override
    public int size() {
        return sortEntsTable.sortedEntities.length;
    }

    @Override
    public Object get(int ix) {
        return getSortedEntity(ix);
    }
}
