/*
 * Gives a read-only List view over a FaceSetPolyline's vertex handles. Each get resolves one
 * handle through the shared resolver and casts the result to Entity, and size is the length of the
 * array.
 */
package com.a.a.objects;

import java.util.AbstractList;

class FaceSetVertexList extends AbstractList {
	final FaceSetPolyline faceSet;

	FaceSetVertexList(FaceSetPolyline faceSet) {
		this.faceSet = faceSet;
	}

	public Entity getVertex(int ix) {
		return (Entity) faceSet.context.resolve(faceSet.vertexRefs[ix]);
	}

	@Override
	public int size() {
		return faceSet.vertexRefs.length;
	}

	@Override
	public Object get(int ix) {
		return getVertex(ix);
	}
}
