package com.a.a.objects;

import com.dwg.reader.data.BitBuffer;
import com.dwg.reader.data.TypedValue;

import java.io.UnsupportedEncodingException;

public class LTypeSegment {
	final LType ltype;

	public double segmentLength;
	public int textOffset;
	public double scale;
	public double rotation;
	public double xOffset;
	public double yOffset;
	public int flags;
	private TypedValue shapeRef;
	public String text;

	public LTypeSegment(LType ltype) {
		this.ltype = ltype;
	}

	/**
	 * Reads the segment info (up to and including the segment flags.)
	 */
	public void readSegment(BitBuffer od) {
		segmentLength = od.readDouble();
		textOffset = od.readByte();
		scale = od.readRawDouble();
		rotation = od.readRawDouble();
		xOffset = od.readDouble();
		yOffset = od.readDouble();
		flags = od.readByte();
	}

	/**
	 * Reads the shape handle for this segment.
	 */
	public void readShapeRef(BitBuffer hd) {
		shapeRef = hd.readHandle();
	}

	/**
	 * The Shape property specifies (for a shape segment) the shape for the
	 * linetype segment.
	 */
	public DxfObjectData getShape() {
		return ltype.context.resolveIfPresent(shapeRef);
	}

	/**
	 * Decodes this segment's zero-terminated text from the shared text area,
	 * starting at the segment's text offset.
	 */
	public void decodeText(int[] lineTypeText) {
		int length = 0;
		int idx = this.textOffset;
		while (idx < lineTypeText.length && lineTypeText[idx] != 0) {
			length++;
			idx++;
		}

		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			bytes[i] = (byte) lineTypeText[this.textOffset + i];
		}

		try {
			text = new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ltype.context.getDocument().error("Invalid text in LType text area.  The text is not valid UTF-8.");
		}
	}
}
