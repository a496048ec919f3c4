/*
 * Decodes a 3D face entity from the data stream: one explicitly stored corner, three more corners
 * each read against the corner before it, and an optional edge visibility value. No handles are
 * read here; the handle stream is aligned to a byte and all three streams are then finished.
 */
package com.velmeria.dwg.objects;

import com.a.a.DwgVersion;
import com.velmeria.dwg.io.DwgHandle;
import com.velmeria.dwg.io.DwgStream;
import com.velmeria.dwg.io.Point3D;

public class Face3D extends DwgEntity {

	public boolean hasNoFlags;
	public boolean zIsZero;

	public double cornerX, cornerY, cornerZ;
	public Point3D corner1;
	public Point3D corner2;
	public Point3D corner3;
	public Point3D corner4;
	int invisibleEdges;

	private DwgHandle ownerHandle;

	public Face3D(ObjectMap objectMap) {
		super(objectMap);
	}


	@Override
	public void readFields(DwgStream dataStream, DwgStream stringStream, DwgStream handleStream, DwgVersion fileVersion) {
		hasNoFlags=dataStream.readBit();
		zIsZero=dataStream.readBit();

		cornerX=dataStream.readRawDouble();
		cornerY=dataStream.readRawDouble();
		// When zIsZero is set the Z value is not in the stream and is taken as 0, so the read must
		// be skipped to keep the later fields aligned.
		cornerZ=zIsZero?0:dataStream.readRawDouble();
		corner1=new Point3D(cornerX, cornerY, cornerZ);

		// Each corner uses the previous one as its default, so corners chain 1 to 2 to 3 to 4 and
		// these reads must stay in this order.
		corner2=dataStream.readDefaultPoint3D(corner1);
		corner3=dataStream.readDefaultPoint3D(corner2);
		corner4=dataStream.readDefaultPoint3D(corner3);

		// The edge visibility short is present only when hasNoFlags is false; otherwise
		// invisibleEdges stays at 0.
		if(!hasNoFlags){
			invisibleEdges=dataStream.readBitShort();
		}

		handleStream.alignToByte();
		dataStream.finishStream();
		stringStream.finishStream();
		handleStream.finishStream();
	}

	@Override
	public String toString() {
		return "3DFACE";
	}

	public DwgObject getOwner() {
		DwgObject result = objectMap.resolveObject(ownerHandle);
		return result;
	}
}
