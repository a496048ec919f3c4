/*
 * Reads a polyface-mesh polyline entity, whose label is POLYLINE (PFACE). It reads two counts,
 * then one handle per vertex entity, then a closing sequence-end handle. The vertex handles stay
 * unresolved until FaceSetVertexList resolves them on access, so getVertices and getSeqEnd depend
 * on readReactors having run first.
 */
package com.a.a.objects;

import com.velmeria.dwg.FileVersion;
import com.velmeria.dwg.io.BitBuffer;
import com.velmeria.dwg.io.TypedValue;
import java.util.ArrayList;
import java.util.List;

public class FaceSetPolyline extends Entity {
	public int vertexCount;
	public int faceCount;
	TypedValue vertexRefs[];
	private TypedValue seqEnd;

	public FaceSetPolyline(ObjectResolver ctx) {
		super(ctx);
	}

	@Override
	public void readReactors(BitBuffer data, BitBuffer strings, BitBuffer handles, FileVersion version) {
		vertexCount = data.readBitShort();
		faceCount = data.readBitShort();
		// This count comes from the data buffer but sets how many reads the loop makes from the
		// handle buffer. vertexCount and faceCount are only stored and take no part in the loop.
		int numEntities = data.readBitLong();
		List<TypedValue> refs = new ArrayList<TypedValue>();
		for (int i = 0; i < numEntities; i++)
			refs.add(handles.readHandleRef(handle));
		vertexRefs = refs.toArray(new TypedValue[0]);
		seqEnd = handles.readHandle();
		handles.finish();
		data.close();
		strings.close();
		handles.close();
	}

	@Override
	public String toString() {
		return "POLYLINE (PFACE)";
	}

	public List getVertices() {
		return new FaceSetVertexList(this);
	}

	public DxfObjectData getSeqEnd() {
		return context.resolveIfPresent(seqEnd);
	}
}
