/*
 * Decodes a leader entity. It reads an annotation type and hook flag, a counted list of 3D
 * vertices, four offset points, box size, text gap, four flags and a path type, then the
 * annotation and dimension-style handles. Every field except the two handles comes from the data
 * buffer; the strings buffer is only closed. getAnnotation and getDimStyle resolve their handles
 * on each call.
 */
package com.a.a.objects;

import com.velmeria.dwg.FileVersion;
import com.velmeria.dwg.io.BitBuffer;
import com.velmeria.dwg.io.TypedValue;
import com.velmeria.dwg.io.Vector3;
import java.util.ArrayList;
import java.util.List;

public class Leader extends Entity {
    public int annotationType;
    public int hookLineFlag;
    public Vector3 vertices[];
    public Vector3 hookLinePoint;
    public Vector3 offsetToBlock;
    public Vector3 blockOffset;
    public Vector3 annotationOffset;
    public double boxWidth;
    public double boxHeight;
    public double textGap;
    public boolean arrowheadEnabled;
    public boolean hookLineEnabled;
    public int pathType;
    public boolean textFrameEnabled;
    public boolean annotationVisible;
    private TypedValue annotation;
    private TypedValue dimStyle;

    public Leader(ObjectResolver ctx) {
        super(ctx);
    }

    @Override
    public void readReactors(BitBuffer data, BitBuffer strings, BitBuffer handles, FileVersion version) {
        // Checking on the data buffer is switched off before the first read, and this method does
        // not switch it back on.
        data.setChecking(false);
        annotationType = data.readBitShort();
        hookLineFlag = data.readBitShort();
        // A count of zero or less leaves vertices as an empty array, because the loop does not
        // run.
        int numPoints = data.readBitLong();
        List<Vector3> points = new ArrayList<Vector3>();
        for (int i = 0; i < numPoints; i++)
            points.add(data.readPoint3());
        vertices = points.toArray(new Vector3[0]);
        hookLinePoint = data.readPoint3();
        offsetToBlock = data.readPoint3();
        blockOffset = data.readPoint3();
        annotationOffset = data.readPoint3();
        boxWidth = data.readDouble();
        boxHeight = data.readDouble();
        textGap = data.readDouble();
        arrowheadEnabled = data.readBit();
        hookLineEnabled = data.readBit();
        pathType = data.readBitShort();
        textFrameEnabled = data.readBit();
        annotationVisible = data.readBit();
        annotation = handles.readHandle();
        dimStyle = handles.readHandle();
        handles.finish();
        data.close();
        strings.close();
        handles.close();
    }

    @Override
    public String toString() {
        return "LEADER";
    }

    /**
     * Calls resolve without the zero-handle check, so an absent annotation handle goes straight to
     * the reader. getDimStyle does the same.
     */
    public DxfObjectData getAnnotation() {
        return context.resolve(annotation);
    }

    public DxfObjectData getDimStyle() {
        return context.resolve(dimStyle);
    }
}
