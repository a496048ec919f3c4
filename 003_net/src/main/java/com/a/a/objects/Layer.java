/*
 * Reads a layer. Its name comes from td, its flags and color from od, and its owner, line type,
 * material and plot style handles from hd. The getters resolve these handles on each call.
 */
package com.a.a.objects;

import com.dwg.reader.FileVersion;
import com.dwg.reader.data.BitBuffer;
import com.dwg.reader.data.TypedValue;

public class Layer extends NonGraphicalObject {
    public com.dwg.reader.data.Color color;
    public String name;
    private TypedValue ownerRef;
    private TypedValue lineTypeRef;
    private TypedValue plotStyleRef;
    private TypedValue materialRef;

	public Layer(ObjectResolver r) {
		super(r);
	}

	@Override
	public void readReactors(BitBuffer od, BitBuffer td, BitBuffer hd, FileVersion version) {
		name = td.readTextString();
		// Two bits and a byte are read and dropped to reach the color.
		od.readBit();
		od.readBit();
		od.readByte();
		color = od.readColor();
		ownerRef = hd.readHandle();
		lineTypeRef = hd.readHandle();
		// Material and plot style are read relative to this layer's handle, unlike the owner and
		// line-type handles.
		materialRef = hd.readHandleRef(handle);
		plotStyleRef = hd.readHandleRef(handle);
		// Versions with extended flags store one more handle, which is read and dropped.
		if (version.supportsExtendedFlags()) {
			hd.readHandle();
		}
		hd.readObjectTail();
		od.alignToByte();
		td.alignToByte();
		hd.alignToByte();
	}

	@Override
	public String toString() {
		return "LAYER";
	}

	public DxfObjectData getOwner() {
		return context.resolveIfPresent(ownerRef);
	}


	/**
	 * The line-type handle is cast to Placeholder, so a resolved object of another type throws
	 * ClassCastException.
	 */
	public Placeholder getLineType() {
		return (Placeholder) context.resolve(lineTypeRef);
	}

	public DxfObjectData getPlotStyle() {
		return context.resolve(plotStyleRef);
	}

	public DxfObjectData getMaterial() {
		return context.resolve(materialRef);
	}


}
