/*
 * Read-only list view over an insert's attribute handles. size is the number of handles, and get
 * resolves the handle at that index on every call, so nothing is cached.
 */
package com.a.a.objects;

import java.util.AbstractList;

class InsertAttributeList extends AbstractList {
	final Insert insert;

	InsertAttributeList(Insert insert) {
		this.insert = insert;
	}

	public DxfObjectData getAttribute(int index) {
		return insert.context
				.resolve(insert.attributeRefs[index]);
	}

	@Override
	public int size() {
		return insert.attributeRefs.length;
	}

	@Override
	public Object get(int index) {
		return this.getAttribute(index);
	}
}
