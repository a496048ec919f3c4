/*
 * Reads the linear-dimension fields that follow the shared dimension fields: three points and two
 * angles from the bit stream, then two handles. It then ends the record on all three streams.
 */
package com.a.a.objects;

import com.velmeria.dwg.FileVersion;
import com.velmeria.dwg.core.BitBuffer;
import com.velmeria.dwg.core.TypedValue;
import com.velmeria.dwg.core.Vector3;

public class LinearDimension extends AbstractDimension {

    public LinearDimension(ObjectResolver context) {
        super(context);
    }

    @Override
    public void readDimensionData(BitBuffer bitdata, BitBuffer textdata,
            BitBuffer handles, FileVersion version) {
        Vector3 defPoint10 = bitdata.n();
        Vector3 textPoint11 = bitdata.n();
        Vector3 defPoint13 = bitdata.n();
        double rotationMeasure50 = bitdata.k();
        double obliqueAngle52 = bitdata.k();
        // Both handles come from the handle stream in this order, after every bit-stream field has
        // been read.
        TypedValue dimensionStyleName3 = handles.q();
        TypedValue anonymousBlock = handles.q();
        handles.u();
        bitdata.v();
        textdata.v();
        handles.v();
    }

    @Override
    public String toString() {
        return "DIMENSION (LINEAR)";
    }
}
