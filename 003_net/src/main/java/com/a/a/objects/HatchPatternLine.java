/*
 * Reads one line of a hatch pattern: its angle, base point, offset and a counted list of dash
 * lengths.
 */
package com.a.a.objects;

import com.dwg.reader.data.BitBuffer;

public class HatchPatternLine {
    public double angle;	// Pattern line angle
    public com.dwg.reader.data.Vector2 basePoint;	// Pattern line 2D start point
    public com.dwg.reader.data.Vector2 offset;	// Offset vector
    public double[] dashLengths;	// Array of doubles

    public void read(BitBuffer bitBuffer) {
        angle = bitBuffer.readDouble();
        basePoint = bitBuffer.readVector2();
        // The offset uses the raw 2D read, unlike the base point read just above it.
        offset = bitBuffer.readVector2Raw();
        // An int count comes before the dash lengths; a count of 0 leaves an empty array.
        int dashCount = bitBuffer.readInt();
        dashLengths = new double[dashCount];
        for (int i = 0; i < dashCount; i++) {
            dashLengths[i] = bitBuffer.readDouble();
        }
    }
}
