/*
 * Reads a hatch pattern definition: angle, base point, scale and the double flag, then a one-byte
 * line count. That many pattern lines follow, each reading itself from the same buffer.
 */
package com.a.a.objects;

import com.dwg.reader.data.BitBuffer;

public class HatchPattern {
    public double angle;	// Pattern angle
    public com.dwg.reader.data.Vector2 basePoint;	// Pattern base point
    public double scale;	// Pattern fill scale
    public boolean isDoubleHatch;	// Hatch pattern type: true is double flag
    public HatchPatternLine[] lines;

    public void read(BitBuffer bitBuffer) {
        angle = bitBuffer.readDouble();
        basePoint = bitBuffer.readVector2();
        scale = bitBuffer.readDouble();
        isDoubleHatch = bitBuffer.readBit();
        int numHatchLines = bitBuffer.readByte();
        lines = new HatchPatternLine[numHatchLines];
        for (int i = 0; i < numHatchLines; i++) {
            lines[i] = new HatchPatternLine();
            lines[i].read(bitBuffer);
        }
    }
}
