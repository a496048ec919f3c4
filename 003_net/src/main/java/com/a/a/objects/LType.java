/*
 * Reads a line type. The name and description come from td, the flags and pattern length from od,
 * then one dash segment per entry. Segments flagged for text share one text area, read after all
 * segments, and each flagged segment decodes its own string from it. Handles then follow in hd:
 * the control object first, then one shape handle per segment.
 */
package com.a.a.objects;

import com.dwg.reader.FileVersion;
import com.dwg.reader.data.BitBuffer;
import com.dwg.reader.data.TypedValue;

public class LType extends NonGraphicalObject {
	private TypedValue controlRef;
	public boolean xrefDependent;
	public boolean xrefReferenced;
	public String description;
	public String name;
	public double patternLength;
	public LTypeSegment[] segments;

    public LType(ObjectResolver r) {
		super(r);
	}

	@Override
	public void readReactors(BitBuffer od, BitBuffer td, BitBuffer hd, FileVersion version) {
		name = td.readTextString();
		xrefReferenced = od.readBit();
		xrefDependent = od.readBit();
		description = td.readTextString();
		patternLength = od.readDouble();
		// 65 bits are skipped to reach the dash count.
		od.skipBits(65);
		int numDashEntries = od.readBitShort();
		boolean textPresent = false;
		segments = new LTypeSegment[numDashEntries];
		for (int i = 0; i < numDashEntries; i++) {
			segments[i] = new LTypeSegment(this);
			segments[i].readSegment(od);
			// Flag bit 2 on any segment means the shared text area is present.
			textPresent = textPresent || (segments[i].flags & 2) != 0;
		}
        if (textPresent) {
            // The text area is read as 512 ints, and each text segment takes its string from it
            // starting at its own offset.
            int[] lineTypeText = od.readIntArray(512);
            for (int i = 0; i < numDashEntries; i++) {
                if ((segments[i].flags & 2) != 0) {
                    segments[i].decodeText(lineTypeText);
                }
            }
        }
        controlRef = hd.readHandle();
        // Shape handles are stored in segment order, so they must be read in the same order.
        for (int i = 0; i < numDashEntries; i++) {
            segments[i].readShapeRef(hd);
        }
        hd.readObjectTail();
        od.alignToByte();
        td.alignToByte();
        hd.alignToByte();
	}

	@Override
	public String toString() {
		return "LTYPE";
	}

	/**
	 * The ControlObject property specifies the control object of the LType.
	 */
	public DxfObjectData getControlObject() {
		return context.resolveIfPresent(controlRef);
	}

}
