/*
 * Decodes a 3D polyline entity: two flag values, a vertex count, then one handle per vertex and a
 * sequence-end handle. Polyline3DVertexList resolves the vertex handles on access, and getSeqEnd
 * resolves the closing handle.
 */
package com.a.a.objects;

import com.velmeria.dwg.FileVersion;
import com.velmeria.dwg.io.BitBuffer;
import com.velmeria.dwg.io.TypedValue;
import com.velmeria.dwg.io.Vector3;
import java.util.ArrayList;
import java.util.List;

public class Polyline3D extends Entity {
	public boolean closed;
	public boolean splineFitted;
	public boolean splineClosed;
	public boolean linetypeGenerated;
	public boolean hasTangents;
	public boolean hasWidths;
	public boolean hasThickness;
	public boolean hasExtrusion;
	public int vertexCount;
	public double startParam;
	public double endParam;
	public double startWidth;
	public double endWidth;
	public Vector3 extrusion;
	TypedValue vertices[];
	private TypedValue seqEnd;

	public Polyline3D(ObjectResolver ctx) {
		super(ctx);
	}

	@Override
	public void readReactors(BitBuffer data, BitBuffer strings, BitBuffer handles, FileVersion version) {
		// The curve type comes first, and any type but 0 is a spline fit. Bit 1 of the flags
		// that follow marks a closed polyline.
		splineFitted = data.readFlag() != 0;
		// Only the lowest bit of this flag is kept; for example, 3 gives closed and 2 does not.
		// The other boolean and numeric fields are not set here and keep their defaults.
		closed = (data.readFlag() & 1) != 0;
		int numVertices = data.readBitLong();
		List<TypedValue> refs = new ArrayList<TypedValue>();
		for (int i = 0; i < numVertices; i++) {
			// Unlike the mesh and polyface readers, this reader reads vertex handles with
			// readHandle instead of readHandleRef.
			refs.add(handles.readHandle());
		}
		vertices = refs.toArray(new TypedValue[0]);
		seqEnd = handles.readHandle();
		handles.finish();
		data.close();
		strings.close();
		handles.close();
	}

	@Override
	public String toString() {
		return "3D POLYLINE";
	}

	public List getVertices() {
		return new Polyline3DVertexList(this);
	}

	/**
	 * A zero handle gives null. Any other resolved object is cast, so one that is not a SeqEnd
	 * throws ClassCastException.
	 */
	public SeqEnd getSeqEnd() {
		return (SeqEnd) context.resolveIfPresent(seqEnd);
	}
}
