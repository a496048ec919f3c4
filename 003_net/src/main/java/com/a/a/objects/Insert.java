/*
 * Reads a block insert. From od come the insertion point, scale factors packed by a two-bit code,
 * rotation, extrusion and an optional attribute count. From hd come the block handle, the
 * attribute handles and, if attributes exist, a sequence-end handle. Values are echoed to standard
 * output as they are read. getAttributes exposes the attribute handles as a list that resolves
 * each one on access.
 */
package com.a.a.objects;

import com.dwg.reader.FileVersion;
import com.dwg.reader.data.BitBuffer;
import com.dwg.reader.data.TypedValue;

import java.util.List;

public class Insert extends Entity {
    public com.dwg.reader.data.Vector3 insertPoint;
    public com.dwg.reader.data.Vector3 extrusion;
    public double rotation;
    public double zScale;
    public double yScale;
    public double xScale;
    private TypedValue blockRef;
    private TypedValue seqEndRef;
    TypedValue[] attributeRefs;

    public Insert(ObjectResolver r) {
        super(r);
    }

    @Override
    public void readReactors(BitBuffer od, BitBuffer td, BitBuffer hd, FileVersion version) {
        insertPoint = od.readVector3();

        System.out.println("insertPoint:" + insertPoint);

        int dataFlags;
        // The code picks which scales are stored. With 0, X is raw and Y and Z are defaults
        // against X. With 1, X is fixed at 1.0. With 2, one raw value is used for all three, so a
        // stored 2.5 gives 2.5 for X, Y and Z. With 3, nothing is stored and all three are 1.0.
        dataFlags = od.readBitCode();
        System.out.println("dataFlags:" + dataFlags);
        switch (dataFlags) {
            case 0: {
                xScale = od.readRawDouble();
                // readDefaultDouble takes xScale as its default, so Y and Z are read relative to
                // X.
                yScale = od.readDefaultDouble(xScale);
                zScale = od.readDefaultDouble(xScale);
                break;
            }
            case 1: {
                xScale = 1.0;
                yScale = od.readDefaultDouble(xScale);
                zScale = od.readDefaultDouble(xScale);
                break;
            }
            case 2: {
                xScale = od.readRawDouble();
                yScale = xScale;
                zScale = xScale;
                break;
            }
            case 3: {
                xScale = 1.0;
                yScale = 1.0;
                zScale = 1.0;
            }
        }
        System.out.println("xScaleFactor:" + xScale);
        System.out.println("yScaleFactor:" + yScale);
        System.out.println("zScaleFactor:" + zScale);

        rotation = od.readDouble();
        System.out.println("rotation:" + rotation);

        extrusion = od.readVector3();
        System.out.println("extrusion:" + extrusion);

        boolean hasAttributes = od.readBit();
        System.out.println("hasAttributes:" + hasAttributes);

        int numAttributes = 0;
        // Without the bit no count is stored, and the attribute array is empty.
        if (hasAttributes) {
            numAttributes = od.readInt();
        }

        // Handles come in a fixed order: the block, each attribute, then the sequence end only
        // when attributes exist.
        blockRef = hd.readHandle();

        attributeRefs = new TypedValue[numAttributes];
        for (int i = 0; i < numAttributes; i++) {
            attributeRefs[i] = hd.readHandle();
        }

        if (hasAttributes) {
            seqEndRef = hd.readHandle();
        }
        hd.readObjectTail();
        od.alignToByte();
        td.alignToByte();
        hd.alignToByte();
    }

    @Override
    public String toString() {
        return "INSERT";
    }

    /**
     * The cast throws ClassCastException if the handle resolves to another type.
     */
    public BlockHeader getBlockHeader() {
        return (BlockHeader) context.resolve(blockRef);
    }

    public List getAttributes() {
        return new InsertAttributeList(this);
    }

    /**
     * Returns null when the insert had no attributes, since no sequence-end handle was read.
     */
    public DxfObjectData getSeqEnd() {
        if (seqEndRef == null) {
            return null;
        }
        return context.resolve(seqEndRef);
    }
}
