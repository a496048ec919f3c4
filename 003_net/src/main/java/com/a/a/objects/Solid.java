/*
 * Decodes a solid entity from the data buffer: thickness, elevation, four raw 2D corners and an
 * extrusion normal, in that order.
 */
package com.a.a.objects;

import com.velmeria.dwg.FileVersion;
import com.velmeria.dwg.io.BitBuffer;
import com.velmeria.dwg.io.Vector2;
import com.velmeria.dwg.io.Vector3;

public class Solid extends Entity {
    public double thickness;
    public double elevation;
    public Vector2 corner1;
    public Vector2 corner2;
    public Vector2 corner3;
    public Vector2 corner4;
    public Vector3 extrusion;

    public Solid(ObjectResolver ctx) {
        super(ctx);
    }

    @Override
    public void readReactors(BitBuffer data, BitBuffer strings, BitBuffer handles, FileVersion version) {
        thickness = data.readThickness();
        elevation = data.readDouble();
        // The corners are raw 2D points, and the single elevation is stored apart from them.
        // Reordering any of these reads shifts every later field.
        corner1 = data.readRawPoint2();
        corner2 = data.readRawPoint2();
        corner3 = data.readRawPoint2();
        corner4 = data.readRawPoint2();
        extrusion = data.readExtrusion(); // Extrusion normal vector
        handles.finish();
        data.close();
        strings.close();
        handles.close();
    }

    @Override
    public String toString() {
        return "SOLID";
    }
}
