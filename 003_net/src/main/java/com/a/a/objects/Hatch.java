/*
 * Reads a hatch entity from all three buffers. Numbers and counts come from od, the gradient and
 * pattern names from td, and handle references from hd. Each boundary path is built as an edge
 * path or a polyline path according to its flags, then reads its own geometry and boundary
 * handles. The pattern definition is read only for fills that are not solid, and a pixel-adjust
 * value only when some path requests one.
 */
package com.a.a.objects;

import com.dwg.reader.FileVersion;
import com.dwg.reader.data.BitBuffer;

public class Hatch extends Entity {
    public com.dwg.reader.data.Vector3 extrusion;
    public com.dwg.reader.data.Vector3 origin;
    public double elevation;
    public com.dwg.reader.data.Vector3 normal;
    public int solidFlag;
    public int associativityFlag;
    public double patternAngle;
    public double patternScale;
    public int patternDoubleFlag;
    public double pixelSize;
    public HatchBoundaryRef[] boundaryData;
    public String gradientName;
    public double gradientShift;
    public com.dwg.reader.data.Vector3 gradientVector;
    public String patternName;
	public boolean gradientFlag;
	public HatchPath[] paths;
	public int seedCount;
	public int pixelCount;
	public HatchPattern pattern;
	public double pixelAdjust;
    public com.dwg.reader.data.Vector2[] seedPoints;

	public Hatch(ObjectResolver r) {
		super(r);
	}

	@Override
	public void readReactors(BitBuffer od, BitBuffer td, BitBuffer hd, FileVersion version) {
		solidFlag = od.readInt();
		associativityFlag = od.readInt();
		patternAngle = od.readDouble();
		patternScale = od.readDouble();
		patternDoubleFlag = od.readInt();
		pixelSize = od.readDouble();
		// Each entry of this table is read as a double, a byte, an int and a bit short, in that
		// order.
		int numBoundaryData = od.readInt();
		boundaryData = new HatchBoundaryRef[numBoundaryData];
		for (int i = 0; i < numBoundaryData; i++) {
			boundaryData[i] = new HatchBoundaryRef();
			boundaryData[i].value = od.readDouble();
			boundaryData[i].type = od.readByte();
			boundaryData[i].refIndex = od.readInt();
			boundaryData[i].flags = od.readBitShort();
        }

		// The names are read from td while the numbers around them come from od; each buffer
		// advances on its own.
		gradientName = td.readTextString();
		gradientShift = od.readDouble();
		gradientVector = od.readVector3();
		patternName = td.readTextString();
		boolean isSolid = od.readBit();
		gradientFlag = od.readBit();
		boolean hasPixelAdjust = false;

		int numPaths = od.readInt();
		paths = new HatchPath[numPaths];
        for (int i = 0; i < numPaths; i++) {
            int pathFlags = od.readInt();
            // Bit 2 of the path flags selects the polyline form; without it the path is a list of
            // typed edges. For example, flags 6 give a polyline path that also requests pixel
            // adjust.
            if ((pathFlags & 2) == 0) {
                paths[i] = new HatchEdgePath(this);
            } else {
                paths[i] = new HatchPolylinePath(this);
            }
            // The second buffer passed is hd, which is where each path reads its boundary handles.
            paths[i].readPath(od, hd, version);
            // One int after each path is read and dropped to keep od in step.
            od.readInt();
            // Bit 4 on any one path is enough to make the pixel-adjust double appear after the
            // pattern.
            hasPixelAdjust |= (pathFlags & 4) != 0;
        }
        seedCount = od.readByte();
        pixelCount = od.readByte();
        // For a solid fill no pattern is stored, so pattern stays null.
        if (!isSolid) {
            pattern = new HatchPattern();
            pattern.read(od);
        }
        if (hasPixelAdjust) {
            pixelAdjust = od.readDouble();
        }

		// An int count comes first, and a count of 0 leaves an empty seed point array.
		int seedPointCount = od.readInt();
        seedPoints = new com.dwg.reader.data.Vector2[seedPointCount];
        for (int i = 0; i < seedPointCount; i++) {
            seedPoints[i] = od.readVector2();
        }
        hd.readObjectTail();
        od.alignToByte();
        td.alignToByte();
        hd.alignToByte();
	}

	@Override
	public String toString() {
		return "HATCH";
	}

}
