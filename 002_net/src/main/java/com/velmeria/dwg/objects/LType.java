/*
 * Decodes a line type table entry: its name, xref bits, description, pattern length and a list of
 * dash records. The dash records come from the data stream first; if any of them has shape flag
 * bit 2 set, a shared text area follows, and each such dash takes its zero-terminated text from
 * it, starting at its shapeCode. The handle stream then gives the style handle followed by one
 * shape handle per dash, in the same order as the dashes.
 */
package com.velmeria.dwg.objects;

import java.io.UnsupportedEncodingException;

import com.a.a.DwgVersion;
import com.velmeria.dwg.io.DwgHandle;
import com.velmeria.dwg.io.DwgStream;

public class LType extends DwgNonEntity {

	/**
	 * An inner class, so each dash can use the enclosing line type's object map for shape lookup
	 * and for logging.
	 */
	public class Dash {
		public double dashLength;
		public int shapeCode;
		public double xOffset,yOffset,scale;
		public double rotation;
		public int shapeFlags;
		private DwgHandle shapeHandle;
		public String text;

		public void readDash(DwgStream dataStream) {
			this.dashLength = dataStream.readBitDouble();
			this.shapeCode = dataStream.readBitShort();
			this.xOffset = dataStream.readRawDouble();
			this.yOffset = dataStream.readRawDouble();
			this.scale = dataStream.readBitDouble();
			this.rotation = dataStream.readBitDouble();
			this.shapeFlags = dataStream.readBitShort();
		}

		public void readShapeHandle(DwgStream handleStream) {
			this.shapeHandle = handleStream.readHandle();
		}

		public DwgObject getShape() {
			DwgObject result = LType.this.objectMap.resolveObject(shapeHandle);
			return result;
		}

		public void decodeText(int[] textArea) {
			//read the text as a zero terminated series of bytes
			int textLength=0;
			// Scanning starts at shapeCode and stops at the first 0 or at the end of the array;
			// for example, with shapeCode 4 and the values 65, 66, 0 at indices 4 to 6, the length
			// is 2 and the text is "AB".
			for(int i=this.shapeCode; i<textArea.length; i++) {
				if(textArea[i]==0) break;
				textLength++;
			}
			byte[] extractedBytes=new byte[textLength];
			for(int i=0; i<textLength; i++) {
				// Each int is cut down to its low byte before decoding.
				extractedBytes[i]=(byte)textArea[this.shapeCode+i];
			}
			try {
				this.text=new String(extractedBytes, "UTF-8");
			} catch(UnsupportedEncodingException e) {
				// On failure, text stays null and the problem is only logged.
				LType.this.objectMap.getLog().log("Invalid text in LType text area. "+
						" The text is not valid UTF-8.");
			}
		}
	}

	public String typeName;
	public boolean isXref;
	public boolean isXrefResolved;
	public String description;
	public double patternLength;
	public Dash[] dashes;
	private DwgHandle styleHandle;

	public LType(ObjectMap objectMap) {
		super(objectMap);
	}

	@Override
	public void readFields(DwgStream dataStream, DwgStream stringStream, DwgStream handleStream, DwgVersion fileVersion) {
		this.typeName = stringStream.readText();
		this.isXref = dataStream.readBit();
		this.isXrefResolved = dataStream.readBit();
		this.description = stringStream.readText();
		this.patternLength = dataStream.readBitDouble();
		// Skips 65 bits that are not kept, so that the dash count is read at its exact bit
		// position.
		dataStream.skipBits(65);
		int numDashes = dataStream.readRawChar();

		//read the normal dash patterns
		boolean isTextAreaPresent = false;
		this.dashes = new Dash[numDashes];
		for(int i = 0; i < numDashes; i++) {
			this.dashes[i] = new Dash();
			this.dashes[i].readDash(dataStream);
			// Bit 2 on any one dash is enough to require the text area, so the flag is ORed across
			// all dashes.
			isTextAreaPresent |= (this.dashes[i].shapeFlags & 2)!=0;
		}

		if(isTextAreaPresent) {
			//read the integer array containing text characters
			int[] textArea = dataStream.readIntArray(256*2);

			for(int i=0; i<numDashes; i++) {
				if((this.dashes[i].shapeFlags & 2)!=0) {
					//decode the text
					this.dashes[i].decodeText(textArea);
				}
			}
		}

		this.styleHandle = handleStream.readHandle();
		// A shape handle is read for every dash, not only for dashes with shapes or text, so this
		// count must equal numDashes to keep the handle stream aligned.
		for(int i = 0; i < numDashes; i++) {
			this.dashes[i].readShapeHandle(handleStream);
		}

		handleStream.alignToByte();
		dataStream.finishStream();
		stringStream.finishStream();
		handleStream.finishStream();
	}

	@Override
	public String toString() {
		return "LTYPE";
	}

	/**
	 * Get the Style for this line type
	 */
	public DwgObject getStyle() {
		DwgObject result = objectMap.resolveObject(styleHandle);
		return result;
	}
}
