/*
 * Decodes a mesh polyline entity: flags, smoothing type, two vertex counts and two densities, then
 * one handle per vertex and a closing sequence-end handle. The vertex handles stay unresolved
 * until MeshVertexList reads them on access.
 */
package com.a.a.objects;

import com.velmeria.dwg.FileVersion;
import com.velmeria.dwg.io.BitBuffer;
import com.velmeria.dwg.io.TypedValue;
import java.util.ArrayList;
import java.util.List;

public class MeshPolyline extends Entity {
	public int flags;
	public int smoothType;
	public int mVertexCount;
	public int nVertexCount;
	public int mSurfaceDensity;
	public int nSurfaceDensity;
	TypedValue vertices[];
	private TypedValue seqEnd;

	public MeshPolyline(ObjectResolver ctx) {
		super(ctx);
	}

	@Override
	public void readReactors(BitBuffer data, BitBuffer strings, BitBuffer handles, FileVersion version) {
		flags = data.readBitShort();
		smoothType = data.readBitShort();
		mVertexCount = data.readBitShort();
		nVertexCount = data.readBitShort();
		mSurfaceDensity = data.readBitShort();
		nSurfaceDensity = data.readBitShort();
		// The loop length comes from this separate count, not from mVertexCount times
		// nVertexCount, and the two are not compared.
		int numVertices = data.readBitLong();
		List<TypedValue> refs = new ArrayList<TypedValue>();
		for (int i = 0; i < numVertices; i++)
			refs.add(handles.readHandleRef(handle));
		vertices = refs.toArray(new TypedValue[0]);
		seqEnd = handles.readHandle();
		handles.finish();
		data.close();
		strings.close();
		handles.close();
	}

	@Override
	public String toString() {
		return "POLYLINE (MESH)";
	}

	public List getVertices() {
		return new MeshVertexList(this);
	}

	/**
	 * Returns null for a zero handle. Otherwise it returns whatever object the handle resolves to,
	 * with no type check.
	 */
	public DxfObjectData getSeqEnd() {
		return context.resolveIfPresent(seqEnd);
	}
}
