/*
 * Gives a List view over a MeshPolyline's vertex handles. get resolves one handle and casts it to
 * Entity, and size is the length of the array.
 */
package com.a.a.objects;

import java.util.AbstractList;

class MeshVertexList extends AbstractList {
	final MeshPolyline mesh;

	MeshVertexList(MeshPolyline mesh) {
		this.mesh = mesh;
	}

	public Entity getVertex(int ix) {
		return (Entity) mesh.context.resolve(mesh.vertices[ix]);
	}

	@Override
	public int size() {
		return mesh.vertices.length;
	}

	@Override
	public Object get(int ix) {
		return getVertex(ix);
	}
}
