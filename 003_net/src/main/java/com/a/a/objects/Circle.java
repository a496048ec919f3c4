/*
 * Reads a circle's center, radius, thickness and normal from the bit stream in that order. It then
 * ends the record with u() on the handle stream and v() on all three streams, the same closing
 * sequence used by the block header, dictionary and linear dimension readers.
 */
package com.a.a.objects;

import com.velmeria.dwg.FileVersion;
import com.velmeria.dwg.core.BitBuffer;
import com.velmeria.dwg.core.Vector3;

public class Circle extends Entity {

    public Circle(ObjectResolver context) {
        super(context);
    }

    public Vector3 center;
    public double radius;
    public double thickness;
    public Vector3 normal;

    @Override
    public void readReactors(BitBuffer bitdata, BitBuffer textdata,
            BitBuffer handles, FileVersion version) {
        this.center = bitdata.n();
        this.radius = bitdata.k();
        this.thickness = bitdata.z();
        this.normal = bitdata.y();

        handles.u();
        bitdata.v();
        textdata.v();
        handles.v();
    }

    @Override
    public String toString() {
        return "CIRCLE";
    }
}
