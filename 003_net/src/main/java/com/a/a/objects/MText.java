/*
 * Decodes a multiline text entity. It reads the insertion point, axis and extrusion vectors,
 * sizes, rotation, attachment, direction, extents, the text, line spacing and optional background
 * data, then the text style handle. The text is the only value read from the strings buffer.
 * getTextStyle resolves the style handle on each call.
 */
package com.a.a.objects;

import com.velmeria.dwg.FileVersion;
import com.velmeria.dwg.io.BitBuffer;
import com.velmeria.dwg.io.Color;
import com.velmeria.dwg.io.TypedValue;
import com.velmeria.dwg.io.Vector3;

public class MText extends Entity {
	public Vector3 insertionPoint;
	public Vector3 xAxisDirection;
	public Vector3 extrusion;
	public double rectWidth;
	public double textHeight;
	public double rotation;
	public int attachment;
	public int drawingDirection;
	public double extentsWidth;
	public double extentsHeight;
	public String text;
	public int lineSpacingStyle;
	public double lineSpacingFactor;
	public boolean hasBackground;
	public double backgroundScale;
	public Color backgroundFill;
	public int fillFlags;
	private TypedValue textStyle;

	public MText(ObjectResolver ctx) {
		super(ctx);
	}

	@Override
	public void readReactors(BitBuffer data, BitBuffer strings, BitBuffer handles, FileVersion version) {
		insertionPoint = data.readPoint3();
		xAxisDirection = data.readPoint3();
		extrusion = data.readPoint3();
		rectWidth = data.readDouble();
		textHeight = data.readDouble();
		rotation = data.readDouble();
		attachment = data.readBitShort();
		drawingDirection = data.readBitShort();
		extentsWidth = data.readDouble();
		extentsHeight = data.readDouble();
		text = strings.readString();
		lineSpacingStyle = data.readBitShort();
		lineSpacingFactor = data.readDouble();
		hasBackground = data.readBit();
		// Only a value of exactly 1 reads the background block. Any other value, such as 0 or 2,
		// skips it and leaves backgroundFill null and fillFlags 0 on a newly built object.
		if (data.readBitLong() == 1) {
			backgroundScale = data.readDouble();
			backgroundFill = data.readColor();
			fillFlags = data.readBitLong();
		} else
			backgroundScale = 1.5; // default when no background data follows
		textStyle = handles.readHandle();
		handles.finish();
		data.close();
		strings.close();
		handles.close();
	}

	@Override
	public String toString() {
		return "MTEXT";
	}

	/**
	 * Uses resolve rather than resolveIfPresent, so a zero style handle is not turned into null
	 * here.
	 */
	public DxfObjectData getTextStyle() {
		return context.resolve(textStyle);
	}
}
