/*
 * Reads the header shared by all non-graphical objects, then passes the same three buffers to the
 * subclass's readReactors.
 */
package com.a.a.objects;

import com.velmeria.dwg.FileVersion;
import com.velmeria.dwg.io.BitBuffer;
import com.velmeria.dwg.io.TypedValue;
import java.util.ArrayList;
import java.util.List;

public abstract class NonGraphicalObject extends DxfObjectData {
	public NonGraphicalObject(ObjectResolver ctx) {
		super(ctx);
	}

	@Override
	public void readSpecificData(BitBuffer data, BitBuffer strings, BitBuffer handles, FileVersion version) {
		int numReactors = data.readBitLong();
		// From R2000 on, one more bit follows; it is read only to move past it.
		boolean hasStringOrNoDictHandler = data.readBit();
		if (version.isR2000OrLater()) {
			data.readBit();
		}
		// The handle buffer holds the owner first, then one handle per reactor, then the
		// dictionary handle, which is present only when the bit above is clear.
		ownerRef = handles.readHandleRef(handle);
		List<TypedValue> reactors = new ArrayList<TypedValue>();
		for (int i = 0; i < numReactors; i++) {
			TypedValue reactor = handles.readHandleRef(handle);
			reactors.add(reactor);
		}
		objectHandles = reactors.toArray(new TypedValue[0]);
		if (!hasStringOrNoDictHandler)
			dictionaryHandle = handles.readHandle();
		readReactors(data, strings, handles, version);
	}

	public TypedValue ownerRef;
}
