/*
 * Reads a 3D face entity. The first corner comes from raw coordinates, and each of the other three
 * corners is read relative to the one before it, followed by an optional edge-visibility byte.
 * getOwner resolves the owner handle that the Entity header reader sets.
 */
package com.a.a.objects;

import com.dwg.reader.FileVersion;
import com.dwg.reader.data.BitBuffer;
import com.dwg.reader.data.TypedValue;

public class Face3D extends Entity {
    public boolean invisible;
    public com.dwg.reader.data.Vector3 corner1;
    public boolean zIsZero;
    public com.dwg.reader.data.Vector3 corner3;
    public com.dwg.reader.data.Vector3 corner2;
    public com.dwg.reader.data.Vector3 corner4;
    public double cornerX;
    public double cornerY;
    public double cornerZ;
    private TypedValue ownerRef2;
    int invisibleEdges;

    public Face3D(ObjectResolver r) {
        super(r);
    }

    @Override
    public void readReactors(BitBuffer od, BitBuffer td, BitBuffer hd, FileVersion version) {
        invisible = od.readBit();
        zIsZero = od.readBit();
        cornerX = od.readRawDouble();
        cornerY = od.readRawDouble();
        // When zIsZero is set, no Z value is stored and the first corner lies at Z = 0.
        cornerZ = !zIsZero ? od.readRawDouble() : 0.0;

        corner1 = new com.dwg.reader.data.Vector3(cornerX, cornerY, cornerZ);
        // Each corner is decoded against the previous one, so the order corner1, corner2, corner3,
        // corner4 must stay as it is.
        corner2 = od.readVector3Relative(corner1);
        corner3 = od.readVector3Relative(corner2);
        corner4 = od.readVector3Relative(corner3);
        // The edge byte is present only when the invisible bit is clear; otherwise invisibleEdges
        // keeps its default of 0.
        if (!invisible) {
            invisibleEdges = od.readByte();
        }
        hd.readObjectTail();
        od.alignToByte();
        td.alignToByte();
        hd.alignToByte();
    }

    @Override
    public String toString() {
        return "3DFACE";
    }

    public DxfObjectData getOwner() {
        return context.resolveIfPresent(ownerRef);
    }
}
