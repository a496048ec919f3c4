/*
 * Gives a List view over a Polyline3D's vertex handles. get resolves one handle and casts it to
 * Entity, and size is the length of the array.
 */
package com.a.a.objects;

import java.util.AbstractList;

class Polyline3DVertexList extends AbstractList {
	final Polyline3D polyline;

	Polyline3DVertexList(Polyline3D polyline) {
		this.polyline = polyline;
	}

	public Entity getVertex(int ix) {
		return (Entity) polyline.context.resolve(polyline.vertices[ix]);
	}

	@Override
	public int size() {
		return polyline.vertices.length;
	}

	@Override
	public Object get(int ix) {
		return getVertex(ix);
	}
}
