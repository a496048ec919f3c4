/*
 * Decodes the control object that lists line types: an entry count comes from the data stream,
 * then that many line type handles, followed by the BYLAYER and BYBLOCK handles, come from the
 * handle stream. getLinetypes exposes the entries as a list that resolves each handle when it is
 * accessed.
 */
package com.velmeria.dwg.objects;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import com.a.a.DwgVersion;
import com.velmeria.dwg.io.DwgHandle;
import com.velmeria.dwg.io.DwgStream;

public class LTypeControl extends DwgNonEntity {

	private DwgHandle[] linetypeHandles;
	private DwgHandle byLayerHandle;
	private DwgHandle byBlockHandle;

	public LTypeControl(ObjectMap objectMap) {
		super(objectMap);
	}

	@Override
	public void readFields(DwgStream dataStream, DwgStream stringStream, DwgStream handleStream, DwgVersion fileVersion) {
		int numEntries=dataStream.readBitLong();
		// The data stream is finished right after the count, and the string stream is not read or
		// finished here.
		dataStream.finishStream();
		List<DwgHandle> readLinetypeHandles=new ArrayList<DwgHandle>();
		for(int i=0; i<numEntries; i++) {
			// Entry handles are read relative to this object's own handle, while the two special
			// handles after the loop are read as plain handles.
			readLinetypeHandles.add(handleStream.readRelativeHandle(handle));
		}
		this.linetypeHandles=readLinetypeHandles.toArray(new DwgHandle[readLinetypeHandles.size()]);
		this.byLayerHandle=handleStream.readHandle();
		this.byBlockHandle=handleStream.readHandle();
		handleStream.alignToByte();
		handleStream.finishStream();
	}

	@Override
	public String toString() {
		return "LTYPE CONTROL OBJ";
	}

	/**
	 * Read-only view whose get resolves the handle on each call; the cast fails if an entry does
	 * not map to an LType.
	 */
	public List<LType> getLinetypes() {
		return new AbstractList<LType>() {

			public LType getLinetype(int index) {
				return (LType)objectMap.resolveObject(linetypeHandles[index]);
			}

			@Override
			public int size() {
				return linetypeHandles.length;
			}

			@Override
			public LType get(int i) {
				return getLinetype(i);
			}
		};
	}

	/**
	 * Uses getObject rather than the resolveObject that the entry list uses, and the cast throws
	 * if the handle maps to an object other than an LType.
	 */
	public LType getByLayer() {
		DwgObject result = objectMap.getObject(byLayerHandle);
		return (LType)result;
	}

	public LType getByBlock() {
		DwgObject result = objectMap.getObject(byBlockHandle);
		return (LType)result;
	}
}
