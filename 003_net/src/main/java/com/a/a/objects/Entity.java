/*
 * Base reader for drawing entities. readSpecificData parses the common entity header from the
 * object-data buffer od and takes the matching handles from hd. It then calls readReactors, where
 * each subclass reads its own fields. Flags read from od decide which handles appear in hd, so od
 * must be read before the handles that depend on it. The getters resolve the stored handles
 * through the resolver context on each call.
 */
package com.a.a.objects;

import com.dwg.reader.FileVersion;
import com.dwg.reader.data.BitBuffer;
import com.dwg.reader.data.TypedValue;

public abstract class Entity extends DxfObjectData {
	private TypedValue layerRef;
	private TypedValue lineTypeRef;
	public TypedValue ownerRef;
	private TypedValue plotStyleRef;
	private TypedValue materialRef;

	public Entity(ObjectResolver r) {
		super(r);
	}

	@Override
	public void readSpecificData(BitBuffer od, BitBuffer td, BitBuffer hd,
			FileVersion version) {
		// An optional embedded block holds a size and a second raw long, followed by size * 8
		// single bits that are skipped. A size of 4, for example, discards 32 bits.
		if (od.readBit()) {
			long size = od.readRawLong();
			long hstrk = od.readRawLong();
			for (int i = 0; i < size * 8; i++) {
				od.readBit();
			}
		}
		// The two-bit mode decides whether an owner handle is stored in hd. Only mode 0 stores
		// one, modes 1 and 2 do not, and code 3 aborts the whole read.
		int entMode = od.readBitCode();
		boolean ownerHandlePresent = false;
		switch (entMode) {
		case 0:
			ownerHandlePresent = true;
			break;
		case 1:
			ownerHandlePresent = false;
			break;
		case 2:
			ownerHandlePresent = false;
			break;
		default:
			throw new RuntimeException("unexpected value for 'entMode': 3");
		}
		// This count sets how many handle references are read into objectHandles below.
		int noEntries = od.readByte();
		boolean xdicPresent = false;
		// Versions without extended flags never store this bit, so for them xdicPresent stays
		// false.
		if (version.supportsExtendedFlags()) {
			xdicPresent = od.readBit();
		}
		boolean graphicPresent = od.readBit();
		od.readReserved();
		double entColor = od.readDouble();
		int ltFlags = od.readBitCode();
		int materialFlags = od.readBitCode();
		int plotStyleFlags = od.readBitCode();
		int invisibilityFlags = od.readBitShort();
		boolean viz = od.readBit();
		boolean noLTypeEncountered = od.readBit();

		// These values are read and dropped only to move od forward to the handle section.
		od.readBit();

		od.readByte();
		od.readBitShort();
		if (ownerHandlePresent) {
			ownerRef = hd.readHandleRef(handle);
		}
		objectHandles = new TypedValue[noEntries];
		for (int i = 0; i < noEntries; i++) {
			TypedValue entry = hd.readHandleRef(handle);
			objectHandles[i] = entry;
		}
		// With extended flags and the bit clear, one handle is read and dropped before the layer
		// handle.
		if (!xdicPresent && version.supportsExtendedFlags()) {
			hd.readHandle();
		}
		layerRef = hd.readHandle();
		// a dictionary handle may come before the layer handle
		if (context.resolve(layerRef) instanceof Dictionary2) {
			// The first handle resolved to a dictionary, so the next handle is taken as the layer
			// and is also resolved here.
			layerRef = hd.readHandle();
			context.resolve(layerRef);
		}

		// A flag value of 3 means this handle is stored explicitly. With any other value the
		// reference stays null and the matching getter returns null. The same rule holds for the
		// plot style and material handles below.
		if (ltFlags == 3) {
			lineTypeRef = hd.readHandle();
		}

		if (plotStyleFlags == 3) {
			plotStyleRef = hd.readHandle();
		}

		if (materialFlags == 3) {
			materialRef = hd.readHandle();
		}

		// Subclass fields follow the common header. The overrides in this package read them,
		// consume the object tail and then byte-align the buffers.
		readReactors(od, td, hd, version);
	}

	public Layer getLayer() {
		DxfObjectData res = context.resolve(layerRef);
		// An Insert whose layer slot resolves to a dictionary reports no layer. For any other case
		// the cast throws ClassCastException unless the result is a Layer or null.
		if (this instanceof Insert && res instanceof Dictionary2) {
			return null;
		}
		return (Layer) res;
	}

	public LType getLineType() {
		if (lineTypeRef == null) {
			return null;
		}
		return (LType) context.resolve(lineTypeRef);
	}

	public NonGraphicalObject getPlotStyle() {
		if (plotStyleRef == null) {
			return null;
		}
		return (NonGraphicalObject) context.resolve(plotStyleRef);
	}

	public NonGraphicalObject getMaterial() {
		if (materialRef == null) {
			return null;
		}
		return (NonGraphicalObject) context.resolve(materialRef);
	}

}
