/*
 * Reads the layer control object: a count from od, then that many layer handles from hd, each
 * relative to this object's handle. getLayers wraps them in a list that resolves each layer on
 * access.
 */
package com.a.a.objects;

import com.dwg.reader.FileVersion;
import com.dwg.reader.data.BitBuffer;
import com.dwg.reader.data.TypedValue;

import java.util.List;

public class LayerControlObject extends NonGraphicalObject {
	public TypedValue[] layerRefs;

	public LayerControlObject(ObjectResolver r) {
		super(r);
	}

	@Override
	public void readReactors(BitBuffer od, BitBuffer td, BitBuffer hd, FileVersion version) {
        // A count of 0 gives an empty layer list.
        int layerCount = od.readInt();
        layerRefs = new TypedValue[layerCount];
        for (int i = 0; i < layerCount; i++) {
            layerRefs[i] = hd.readHandleRef(handle);
        }
        hd.readObjectTail();
        od.alignToByte();
        td.alignToByte();
        hd.alignToByte();
	}

	@Override
	public String toString() {
		return "LAYER CONTROL OBJ";
	}

	public List getLayers() {
		return new LayerList(this);
	}
}
