/*
 * Decodes a block insertion entity: the insertion point, scale factors, rotation, extrusion and an
 * optional attribute count come from the data stream, then the block handle, the attribute handles
 * and a trailing attributes handle come from the handle stream. Handles are kept as read and are
 * turned into objects through the object map only when a getter is called. Decoded values are also
 * printed to standard output as they are read.
 */
package com.velmeria.dwg.objects;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import com.a.a.DwgVersion;
import com.velmeria.dwg.io.DwgHandle;
import com.velmeria.dwg.io.DwgStream;
import com.velmeria.dwg.io.Point3D;

public class Insert extends DwgEntity {

	public Point3D insertPoint;
	public double scaleX,scaleY,scaleZ,rotation;
	public Point3D extrusion;

	private DwgHandle blockHandle;
	private DwgHandle[] attributeHandles;
	private DwgHandle attributesHandle;

	public Insert(ObjectMap objectMap) {
		super(objectMap);
	}

	@Override
	public void readFields(DwgStream dataStream, DwgStream stringStream, DwgStream handleStream, DwgVersion fileVersion) {
		this.insertPoint = dataStream.readPoint3D();
		System.out.println("insertPoint:"+this.insertPoint);
		int dataFlags = dataStream.readBitPair();
		System.out.println("dataFlags:"+dataFlags);
		// The two-bit flag selects how the scales are stored: 0 reads X raw and Y and Z with X as
		// their default; 1 fixes X at 1 and reads Y and Z against it; 2 reads one raw value shared
		// by all three; 3 sets all three to 1 and reads nothing.
		switch(dataFlags) {
			case 0 :
				this.scaleX = dataStream.readRawDouble();
				this.scaleY = dataStream.readDefaultDouble(this.scaleX);
				this.scaleZ = dataStream.readDefaultDouble(this.scaleX);
				break;
			case 1 :
				this.scaleX = 1d;
				this.scaleY = dataStream.readDefaultDouble(this.scaleX);
				this.scaleZ = dataStream.readDefaultDouble(this.scaleX);
				break;
			case 2 :
				this.scaleX = this.scaleY = this.scaleZ = dataStream.readRawDouble();
				break;
			case 3 :
				this.scaleX = this.scaleY = this.scaleZ = 1d;
				break;
		}
		System.out.println("xScaleFactor:"+this.scaleX);
		System.out.println("yScaleFactor:"+this.scaleY);
		System.out.println("zScaleFactor:"+this.scaleZ);

		this.rotation = dataStream.readBitDouble();
		System.out.println("rotation:"+this.rotation);
		this.extrusion = dataStream.readPoint3D();
		System.out.println("extrusion:"+this.extrusion);
		boolean hasAttributes = dataStream.readBit();
		System.out.println("hasAttributes:"+hasAttributes);
		// Stays 0 when there are no attributes, so the loop below then reads no attribute handles.
		int ownedObjectCount = 0;
		if(hasAttributes) {
			ownedObjectCount = dataStream.readBitLong(); //the number of attributes following
		}

		// Handle order is fixed: the block handle first, then one handle per counted attribute,
		// then the attributes handle only when hasAttributes was set.
		this.blockHandle = handleStream.readHandle();
		List<DwgHandle> readAttributeHandles = new ArrayList<DwgHandle>();
		for(int i = 0; i < ownedObjectCount; i++) {
			readAttributeHandles.add(handleStream.readHandle());
		}
		this.attributeHandles = readAttributeHandles.toArray(new DwgHandle[readAttributeHandles.size()]);

		if(hasAttributes) {
			this.attributesHandle = handleStream.readHandle();
		}

		handleStream.alignToByte();
		dataStream.finishStream();
		stringStream.finishStream();
		handleStream.finishStream();
	}

	@Override
	public String toString() {
		return "INSERT";
	}

	/**
	 * Get the BlockHeader for this Insert
	 */
	public BlockHeader getBlock() {
		// The cast throws ClassCastException if the handle maps to an object that is not a
		// BlockHeader.
		DwgObject result = objectMap.getObject(blockHandle);
		return (BlockHeader)result;
	}

	/**
	 * Returns a read-only view whose get looks up the stored handle in the object map on every
	 * call; add and set throw, as AbstractList does by default.
	 */
	public List<DwgObject> getAttributes() {
		return new AbstractList<DwgObject>() {

			public DwgObject getAttribute(int index) {
				DwgObject result = objectMap.getObject(attributeHandles[index]);
				return result;
			}

			@Override
			public int size() {
				return attributeHandles.length;
			}

			@Override
			public DwgObject get(int i) {
				return getAttribute(i);
			}
		};
	}

	public DwgObject getAttributesObject() {
		// Without the attributes bit this handle is never read, so null is returned rather than
		// looking up a missing handle.
		if(attributesHandle == null) return null;
		DwgObject result = objectMap.getObject(attributesHandle);
		return result;
	}
}
