/*
 * Read-only list view over a line type control object's handles. get resolves the handle at an
 * index with resolveIfPresent and casts it to LType, so a result of another type throws
 * ClassCastException.
 */
package com.a.a.objects;

import java.util.AbstractList;

class LTypeControlList extends AbstractList {
	final LTypeControlObject controlObject;

	LTypeControlList(LTypeControlObject ctrobj) {
		controlObject = ctrobj;
	}

	public LType getLtype(int idx) {
		return (LType) controlObject.context
				.resolveIfPresent(controlObject.ltypeRefs[idx]);
	}

	@Override
	public int size() {
		return controlObject.ltypeRefs.length;
	}

	@Override
	public Object get(int index) {
		return this.getLtype(index);
	}
}
