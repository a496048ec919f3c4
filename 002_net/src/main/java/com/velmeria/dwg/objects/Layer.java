/*
 * Decodes a layer table entry, keeping its name and color and discarding the frozen, on and flag
 * fields. The handles follow in a fixed order: owner, plot style, material and line type. Files of
 * R2000 or later carry one more handle, which is read and dropped.
 */
package com.velmeria.dwg.objects;

import com.a.a.DwgVersion;
import com.velmeria.dwg.io.DwgColor;
import com.velmeria.dwg.io.DwgHandle;
import com.velmeria.dwg.io.DwgStream;

public class Layer extends DwgNonEntity {

	public String layerName;
	public DwgColor color;

	private DwgHandle ownerHandle;
	private DwgHandle plotStyleHandle;
	private DwgHandle linetypeHandle;
	private DwgHandle materialHandle;

	public Layer(ObjectMap objectMap) {
		super(objectMap);
	}

	@Override
	public void readFields(DwgStream dataStream, DwgStream stringStream, DwgStream handleStream, DwgVersion fileVersion) {
		this.layerName = stringStream.readText();
		// These values are not stored, but they must still be read so that the color is read from
		// its correct position.
		dataStream.readBit(); //discard isFrozen
		dataStream.readBit(); //discard isOn
		dataStream.readBitShort(); //discard flags
		this.color = dataStream.readColor();

		this.ownerHandle = handleStream.readHandle();
		this.plotStyleHandle = handleStream.readHandle();
		// The material and line type handles are read relative to this layer's handle, unlike the
		// owner and plot style handles.
		this.materialHandle = handleStream.readRelativeHandle(handle);
		this.linetypeHandle = handleStream.readRelativeHandle(handle);
		// Reads the extra handle on R2000 and later files so that nothing is left unread before
		// the stream is aligned and finished.
		if(fileVersion.isAtLeastR2000()) {
			handleStream.readHandle(); //discard xref handle
		}
		handleStream.alignToByte();
		dataStream.finishStream();
		stringStream.finishStream();
		handleStream.finishStream();
	}

	@Override
	public String toString() {
		return "LAYER";
	}

	public DwgObject getOwner() {
		DwgObject result = objectMap.resolveObject(ownerHandle);
		return result;
	}

	public PlotStyle getPlotStyle() {
		// The cast throws if the plot style handle maps to another type of object.
		DwgObject result = objectMap.getObject(plotStyleHandle);
		return (PlotStyle)result;
	}

	public DwgObject getLinetype() {
		DwgObject result = objectMap.getObject(linetypeHandle);
		return result;
	}

	public DwgObject getMaterial() {
		DwgObject result = objectMap.getObject(materialHandle);
		return result;
	}
}
