/*
 * Decodes a line entity from the data buffer into start and end points, thickness and extrusion.
 * The handle and strings buffers are only finished and closed.
 */
package com.a.a.objects;

import com.velmeria.dwg.FileVersion;
import com.velmeria.dwg.io.BitBuffer;
import com.velmeria.dwg.io.Vector3;

public class Line extends Entity {
    public Vector3 startPoint;
    public Vector3 endPoint;
    public double thickness;
    public Vector3 extrusion;

    public Line(ObjectResolver ctx) {
        super(ctx);
    }

    @Override
    public void readReactors(BitBuffer data, BitBuffer strings, BitBuffer handles, FileVersion version) {
        // When this bit is set, no Z values are read from the stream and both points get a Z of 0.
        boolean is2D = data.readBit();
        double startX = data.readRawDouble();
        // Each end coordinate is read with its start coordinate as the default, so it must come
        // right after that start read. The order is the X pair, then the Y pair, then the optional
        // Z pair.
        double endX = data.readDoubleWithDefault(startX);
        double startY = data.readRawDouble();
        double endY = data.readDoubleWithDefault(startY);
        double startZ;
        double endZ;
        if (is2D) {
            startZ = 0.0;
            endZ = 0.0;
        } else {
            startZ = data.readRawDouble();
            endZ = data.readDoubleWithDefault(startZ);
        }
        startPoint = new Vector3(startX, startY, startZ);
        endPoint = new Vector3(endX, endY, endZ);
        thickness = data.readThickness();
        extrusion = data.readExtrusion();
        handles.finish();
        data.close();
        strings.close();
        handles.close();
    }

    @Override
    public String toString() {
        return "LINE";
    }
}
