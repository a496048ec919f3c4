/*
 * Parses the fields that every dimension subtype shares from the bit and text streams in a fixed
 * sequence. It then passes the same three streams to the subtype's readDimensionData, which
 * continues where the shared fields end.
 */
package com.a.a.objects;

import com.velmeria.dwg.FileVersion;
import com.velmeria.dwg.core.BitBuffer;
import com.velmeria.dwg.core.Vector3;

public abstract class AbstractDimension extends Entity {

    public AbstractDimension(ObjectResolver context) {
        super(context);
    }

    /**
     * The values are taken in this exact sequence, so adding, removing or reordering any read
     * shifts every later field, including the subtype's data.
     */
    @Override
    public void readReactors(BitBuffer bitdata, BitBuffer textdata,
            BitBuffer handles, FileVersion version) {
        int isFlag = bitdata.d();
        Vector3 dimensionLineTextMidPoint = bitdata.n();
        double angleOfRotation = bitdata.l();
        double horizontalDirection = bitdata.k();
        int i = bitdata.d();
        String userText = textdata.r();
        double dimensionlineRotation = bitdata.k();
        double Factorstyle46 = bitdata.k();
        double Linespacingstyle48 = bitdata.k();
        double ActualMeasurement = bitdata.k();
        double whatever = bitdata.k();
        double whateverElse = bitdata.k();
        int attachmentPoint = bitdata.h();
        int textLineSpacingStyle = bitdata.h();
        double yetAnotherValue = bitdata.k();
        double maybeWidth = bitdata.k();
        boolean OverallScaleIsRegistered = bitdata.b();
        boolean someFlagMaybe= bitdata.b();
        boolean dimensionTypeIsRegistered = bitdata.b();
        double x = bitdata.l();
        readDimensionData(bitdata, textdata, handles, version);
    }

    protected abstract void readDimensionData(BitBuffer bitdata,
            BitBuffer textdata, BitBuffer handles, FileVersion version);
}
