/*
 * Builds Java 3D geometry for a box-like unit with 10-unit-thick horizontal shelves and vertical
 * dividers, sized from its width, height and an effective depth. The constructor and applyCode set
 * the size, material code and narrow flag. reapplyAppearance then splits height and width using
 * fixed segment tables and calls the four builder methods for slab outlines and edge rings, which
 * go into two shapes. getDepth3 gives the effective depth shared by the builders, the key, the
 * label and resize. The key and label are cached, and resize clears them whenever a dimension
 * changes.
 */
package net.raltaren.system;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.QuadArray;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class Cabinet extends Component2 implements Externalizable {

	private static final long serialVersionUID = 0L;

	/**
	 * Passed to buildGraph by the constructor and to super.restoreState.
	 */
	protected int mode = 2;

	/**
	 * Set by applyCode or by restored state; when true, getDepth3 shrinks depth 690 to 340 and 870
	 * to 430.
	 */
	protected boolean narrow;

	/**
	 * Vertex count of one edge ring from buildTopRing and buildSideRing; 16 gives four quads, one
	 * per side face of a slab. These counts also size and offset the second QuadArray in
	 * reapplyAppearance.
	 */
	int topVertexCount = 16;
	int sideVertexCount = 16;

	public Cabinet() {
	}

	public Cabinet(float width, float height, float depth, AxisAngle4f rotation,
			Vector3f position, int color) {
		this.selected = true;

		this.width = width;
		this.height = height;
		this.depth = depth;
		this.rotation = rotation;
		this.position = position;
		// Any colour other than 258 falls back to 514, the same normalization setAppearance
		// applies.
		this.appearanceCode = (color == 258) ? 258
				: 514;
		 
		buildGraph(mode);

		// A null rotation or position leaves that part of the transform untouched.
		if (rotation != null)
			transform.setRotation(rotation);
		if (position != null)
			transform.setTranslation(position);
		outerGroup.setTransform(transform);
	}

	// apply options parsed out of code
	public void applyCode(String code, CompoundEdit undoEdit) {
		// True if any of the last six characters is '2'; code must have at least six characters or
		// substring throws. The geometry is rebuilt afterwards because the flag changes getDepth3.
		narrow = (code.substring(code.length() - 6).indexOf("2") != -1);
		
		reapplyAppearance();
		refreshAppearance();
	}

	/**
	 * Only a narrow unit with depth 690 or 870 changes here; for example, narrow 870 gives 430,
	 * and every other depth is returned as is.
	 */
	protected float getDepth3() {
		return narrow && (depth == 690) ? 340 : (narrow && (depth == 870) ? 430	: depth); 
	}
	
	/**
	 * Eight corners of a horizontal slab from yBase+12 to yBase+22, inset 7 on each depth side and
	 * 8 on each width side, forming its bottom and top quads. Example: width 540, depth 690, not
	 * narrow gives half sizes 262 and 338.
	 */
	private Point3f[] buildCorners(float yBase) {
		float depth = (getDepth3() - 14) / 2;
		float width = (this.width - 16) / 2;
		return new Point3f[] {
				new Point3f(-depth, yBase + 12, width),
				new Point3f(-depth, yBase + 12, -width),
				new Point3f(depth, yBase + 12, -width),
				new Point3f(depth, yBase + 12, width),
				new Point3f(depth, yBase + 22, width),
				new Point3f(depth, yBase + 22, -width),
				new Point3f(-depth, yBase + 22, -width),
				new Point3f(-depth, yBase + 22, width),
		};
	}
	
	/**
	 * Side faces of the slab from buildCorners, as four quads in the order +x, -x, +z, -z; slots 8
	 * to 15 are filled only when topVertexCount is large enough.
	 */
	private Point3f[] buildTopRing(float yBase) {
		float depth = (getDepth3() - 14) / 2;
		float width = (this.width - 16) / 2;
		Point3f[] points = new Point3f[topVertexCount];
		points[0] = new Point3f(depth, yBase + 12, -width);
		points[1] = new Point3f(depth, yBase + 22, -width);
		points[2] = new Point3f(depth, yBase + 22, width);
		points[3] = new Point3f(depth, yBase + 12, width);
		
		points[4] = new Point3f(-depth, yBase + 12, width);
		points[5] = new Point3f(-depth, yBase + 22, width);
		points[6] = new Point3f(-depth, yBase + 22, -width);
		points[7] = new Point3f(-depth, yBase + 12, -width);
		
		if(topVertexCount >= 11) {
			points[8] = new Point3f(depth, yBase + 12, width);
			points[9] = new Point3f(depth, yBase + 22, width);
			points[10] = new Point3f(-depth, yBase + 22, width);
			points[11] = new Point3f(-depth, yBase + 12, width);
		}
		
		if(topVertexCount >= 15) {
			points[12] = new Point3f(-depth, yBase + 12, -width);
			points[13] = new Point3f(-depth, yBase + 22, -width);
			points[14] = new Point3f(depth, yBase + 22, -width);
			points[15] = new Point3f(depth, yBase + 12, -width);
		}
		
		return points;

	}
	
	/**
	 * The buildCorners slab turned upright: 10 thick across z from zBase+15 to zBase+25 and
	 * spanning the height less 16, used for vertical dividers.
	 */
	private Point3f[] buildSideCorners(float zBase) {
		float depth = (getDepth3() - 14) / 2;
		float height = (this.height - 16) / 2;
		return new Point3f[] {
				new Point3f(-depth, -height, zBase + 15),
				new Point3f(-depth, height, zBase + 15),
				new Point3f(depth, height, zBase + 15),
				new Point3f(depth, -height, zBase + 15),
				new Point3f(depth, -height, zBase + 25),
				new Point3f(depth, height, zBase + 25),
				new Point3f(-depth, height, zBase + 25),
				new Point3f(-depth, -height, zBase + 25),
		};
	}
	
	/**
	 * Edge faces of the divider from buildSideCorners, as four quads in the order +x, -x, bottom,
	 * top.
	 */
	private Point3f[] buildSideRing(float zBase) {
		float depth = (getDepth3() - 14) / 2;
		float height = (this.height - 16) / 2;
		float z0 = zBase + 15, z1 = zBase + 25;
		Point3f[] points = new Point3f[sideVertexCount];
		points[0] = new Point3f(depth, -height, z0);
		points[1] = new Point3f(depth, height, z0);
		points[2] = new Point3f(depth, height, z1);
		points[3] = new Point3f(depth, -height, z1);
		
		points[4] = new Point3f(-depth, -height, z1);
		points[5] = new Point3f(-depth, height, z1);
		points[6] = new Point3f(-depth, height, z0);
		points[7] = new Point3f(-depth, -height, z0);
		
		if(sideVertexCount >= 11) {
			points[8] = new Point3f(-depth, -height, z1);
			points[9] = new Point3f(-depth, -height, z0);
			points[10] = new Point3f(depth, -height, z0);
			points[11] = new Point3f(depth, -height, z1);
		}
		
		if(sideVertexCount >= 15) {
			points[12] = new Point3f(depth, height, z1);
			points[13] = new Point3f(depth, height, z0);
			points[14] = new Point3f(-depth, height, z0);
			points[15] = new Point3f(-depth, height, z1);
		}
		
		return points;
	}

	/**
	 * Accepts exactly the heights that have a segment table in reapplyAppearance; kind is ignored.
	 */
	@Override
	public boolean canAttach(float item, int kind) {
		return (item == 180) | (item == 270) | (item == 360) | (item == 450)
				| (item == 540) | (item == 720);
	}

	/**
	 * Lists exactly the widths that have a segment table in reapplyAppearance; kind is unused.
	 */
	public static boolean isValidWidth(float item, int kind) {
		return (item == 360) | (item == 450) | (item == 540) | (item == 630)
				| (item == 720) | (item == 810) | (item == 900);
	}

	@Override
	public boolean canAccept(float item, int kind) {
		return isAllowed(item, kind);
	}

	/**
	 * Bits of kind are tested in the order 0x10, 0x100, 0x1000. The first gives a fixed list that
	 * includes the narrow depths 340 and 430, the second any multiple of 10, and the third any
	 * size; no bit gives false.
	 */
	public static boolean isAllowed(float item, int kind) {
		if((kind & 0x10) != 0)
			return (item == 210) | (item == 340) | (item == 430)
					| (item == 600) | (item == 690) | (item == 780)
					| (item == 870);
		else if((kind & 0x100) != 0) {
			return item % 10 == 0;
		} else if((kind & 0x1000) != 0)
			return true;
		return false;
	}

	@Override
	public void setAppearance(int material, int texture, CompoundEdit undoEdit) {
		// Normalizes as the constructor does; if the result equals the current code, the
		// superclass is not called.
		int code = (material == 258) ? 258
				: 514;
		if(appearanceCode == code)
			return;
		// modify appearance
		super.setAppearance(code, texture, undoEdit);
	}

	@Override
	public void reapplyAppearance() {
		// Heights or widths missing from the tables keep one segment of the rounded size, which
		// means zero divisions on that axis.
		int segmentsY[] = { Math.round(height) };
		if(height == 180)
			segmentsY = new int[] { 74, 66 };
		else if(height == 270)
			segmentsY = new int[] { 74, 80, 66 };
		else if(height == 360)
			segmentsY = new int[] { 104, 110, 96 };
		else if(height == 450)
			segmentsY = new int[] { 164, 80, 156 };
		else if(height == 540)
			segmentsY = new int[] { 164, 110, 110, 96 };
		else if(height == 720)
			segmentsY = new int[] { 104, 110, 110, 110, 110, 96 };
		int segmentsX[] = { Math.round(width) };
		if(width == 360)
			segmentsX = new int[] { 160, 160 };
		else if(width == 450)
			segmentsX = new int[] { 160, 250 };
		else if(width == 540)
			segmentsX = new int[] { 160, 170, 160 };
		else if(width == 630)
			segmentsX = new int[] { 160, 260, 160 };
		else if(width == 720)
			segmentsX = new int[] { 160, 170, 170, 160 };
		else if(width == 810)
			segmentsX = new int[] { 160, 170, 170, 250 };
		else if(width == 900)
			segmentsX = new int[] { 160, 170, 170, 170, 160 };


		// A table of n segments yields n-1 slabs between them; each slab is 10 thick, because the
		// next segment starts at y1 + 10.
		int yDivs = segmentsY.length - 1;
		int xDivs = segmentsX.length - 1;
		float y0 = -height / 2, x0 = -width / 2;
		
		QuadArray qa = new QuadArray(yDivs * 8 + xDivs * 8, GeometryArray.COORDINATES);
		
		QuadArray qa2 = new QuadArray(topVertexCount * yDivs + sideVertexCount * xDivs,
				GeometryArray.COORDINATES);
		// xi is never reset, so all dividers are written during the first shelf pass, right after
		// that shelf. Later shelves skip the while loop, and their offset yi*8 + xDivs*8 lands
		// after the divider block. With yDivs 0 the loop never runs, so no dividers are made.
		// Example: height 540 and width 540 give shelf bases -106, 14 and 134, dividers at -110
		// and 70, and 40 vertices.
		for(int yi = 0, xi = 0; yi < yDivs; yi++) {
			float y1 = y0 + segmentsY[yi];
			qa.setCoordinates(yi * 8 + xi * 8, buildCorners(y1));
			qa2.setCoordinates(yi * topVertexCount + xi * sideVertexCount,
					buildTopRing(y1));
			y0 = y1 + 10;
			while(xi < xDivs) {
				// generate segmented geometry
				float x1 = x0 + segmentsX[xi];
				qa.setCoordinates((yi + 1) * 8 + xi * 8, buildSideCorners(x1));
				qa2.setCoordinates((yi + 1) * topVertexCount + xi *
						sideVertexCount, buildSideRing(x1));
				x0 = x1 + 10;
				xi++;
			}
		}
		// Normals are generated separately for the slab faces and the edge rings; shapes[0] takes
		// the faces, shapes[1] the rings.
		GeometryInfo gi = new GeometryInfo(qa);
		NormalGenerator ng = new NormalGenerator();
		ng.generateNormals(gi);

		GeometryArray ga = gi.getGeometryArray(false, false, false);

		ga.setCapability(18);
		ga.setCapability(0);
		ga.setCapability(8);

		shapes[0].setGeometry(ga);
		
		gi = new GeometryInfo(qa2);
		ng.generateNormals(gi);
		
		ga = gi.getGeometryArray(false, false, false);
		
		ga.setCapability(18);
		ga.setCapability(0);
		ga.setCapability(8);
		
		shapes[1].setGeometry(ga);

	}

	@Override
	public void resize(float dWidth, float dHeight, float dDepth) {
		// short-circuit if zero-sized resize
		if ((dWidth == 0) && (dHeight == 0) && (dDepth == 0))
			return;
		// translate receives half of the width and height deltas.
		this.width += dWidth;
		this.height += dHeight;

		// The depth shift depends on layer. Layer 256 uses half the change in effective depth, 512
		// uses depth less half effective depth compared before and after, 768 uses half the raw
		// delta, and other layers use the raw delta. Example: narrow, 690 to 870, layer 256 gives
		// (430-340)/2 = 45, and layer 512 gives 655-520 = 135.
		if (dDepth != 0) {
			float oldDepth = this.depth;
			float oldBaseDepth = getDepth3();
			this.depth += dDepth;
			if (this.layer == 256)
				dDepth = (getDepth3() / 2) - (oldBaseDepth / 2);
			else if (this.layer == 512)
				dDepth = this.depth - (getDepth3() / 2)
						- (oldDepth - (oldBaseDepth / 2));
			else if (this.layer == 768)
				dDepth /= 2;
		}

		// Cleared so that getKey and getLocalizedName rebuild with the new size.
		cachedId = null;
		cachedLabel = null;

		translate(dDepth, dHeight / 2, dWidth / 2, null);

		// rebuild geometry for the new size
		reapplyAppearance();
	}

	@Override
	public String getLocalizedName(Locale l) {
		// The label is the type name, fixed text, width/height/effective depth, the material and,
		// when set, the suffix. If a key is missing, the label stops at that point and the partial
		// text is cached.
		if (cachedLabel == null) {
			ResourceBundle b = ResourceBundle.getBundle("AT", l);
			StringBuffer label = new StringBuffer();
			try {
				label.append(b.getString("TYPE.Q0"));
				label.append('-');
				label.append("SMI");
				label.append('-');
				label.append((int) width);
				label.append('/');
				label.append((int) height);
				label.append('/');
				label.append((int) getDepth3());
				label.append('-');
				label.append(b.getString("MATERIAL."
						+ System180.materialCode(appearanceCode)));
				if (suffix != null) {
					label.append('-');
					label.append(b.getString("SUFFIX." + suffix));
				}
			} catch (MissingResourceException ex) {
			}
			cachedLabel = label.toString();
		}
		return cachedLabel;
	}

	@Override
	public String getKey() {
		// Uses getDepth3, so a narrow unit gets a different key from a full-depth one with the
		// same stored depth.
		if (cachedId == null) {
			StringBuffer id = new StringBuffer();
			id.append("Q0");
			id.append(formatFourDigits(width));
			id.append(formatFourDigits(height));
			id.append(formatFourDigits(getDepth3()));
			id.append(System180.materialCode(appearanceCode));
			if (suffix != null)
				id.append(suffix);
			cachedId = id.toString();
		}
		return cachedId;
	}

	@Override
	protected HashMap saveState() {
		HashMap h = super.saveState();
		// Entry 164 carries the narrow flag, which restoreState reads back.
		h.put(new Integer(164), new Boolean(narrow));
		return h;
	}

	@Override
	protected void restoreState(HashMap h, int ver) {
		Boolean b; 
		// If the entry is absent, narrow keeps its current value.
		if((b = (Boolean)h.get(new Integer(164))) != null)
				narrow = b.booleanValue();
		super.restoreState(h, mode);
	}
}
