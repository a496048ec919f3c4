/*
 * Decodes a point entity from the data buffer: position, thickness, extrusion normal and an X-axis
 * angle, read in that order. The handle buffer is finished, and the strings buffer is only closed.
 */
package com.a.a.objects;

import com.velmeria.dwg.FileVersion;
import com.velmeria.dwg.io.BitBuffer;
import com.velmeria.dwg.io.Vector3;

public class Point2 extends Entity {
    public Vector3 position;
    public double thickness;
    public Vector3 normal;
    public double xAxisAngle;

    public Point2(ObjectResolver ctx) {
        super(ctx);
    }

    @Override
    public void readReactors(BitBuffer data, BitBuffer strings, BitBuffer handles, FileVersion version) {
        // Uses the full 3D point reader, unlike the raw 2D readers that Solid uses for its
        // corners.
        position = data.readPoint3();
        thickness = data.readThickness();
        normal = data.readExtrusion(); // Extrusion normal vector
        xAxisAngle = data.readDouble();
        handles.finish();
        data.close();
        strings.close();
        handles.close();
    }

    @Override
    public String toString() {
        return "POINT";
    }
}
