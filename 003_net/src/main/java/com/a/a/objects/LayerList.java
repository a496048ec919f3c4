/*
 * Read-only list view over a layer control object's handles. get resolves the handle at an index
 * on every call and casts the result to Layer, with no caching.
 */
package com.a.a.objects;

import java.util.AbstractList;

class LayerList extends AbstractList {
	final LayerControlObject controlObject;

	LayerList(LayerControlObject ctrobj) {
		controlObject = ctrobj;
	}

	public Layer getLayer(int idx) {
		return (Layer) controlObject.context
				.resolveIfPresent(controlObject.layerRefs[idx]);
	}

	@Override
	public int size() {
		return controlObject.layerRefs.length;
	}

	@Override
	public Object get(int index) {
		return this.getLayer(index);
	}
}
