/*
 * Models a rectangular frame as two Java 3D shapes: shape 0 holds box-shaped bars, shape 1 the
 * quads that close their ends. Height and width pick fixed panel tables; createGeometry and
 * refreshAllGeometries walk up from -height/2 and across from -width/2, placing a horizontal bar
 * after each height panel and a vertical bar after each width panel, each followed by a 10-unit
 * gap. Coordinates use x for depth, y for height and z for width. The twoSided flag, set by
 * parseCommand and carried in the state map, changes the depth through getAdjustedDepth, which
 * feeds the geometry, the label and the key; resize clears both cached strings and rebuilds.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Defines all functionality specific to the SMI frame.
 * @see net.raltaren.system.System180
 */
public class Q0 extends Component2 implements Externalizable {

	// Serial version identifier.
	private static final long serialVersionUID = 0L;

	/**
	 * The base level of this frame.
	 */
	protected int baseLevel;
	/**
	 * If <code>true</code>, the frame is two-sided, which halves the 690 and 870 depths.
	 */
	protected boolean twoSided;

	/**
	 * Points per end-cap array: buildEndEdge and buildSideEndEdge fill 8, 12 or 16 of them (two,
	 * three or four quads) by this count, and the border QuadArray is sized by it; the constructor
	 * sets 16, so all four faces are built.
	 */
	int heightVertices;
	int widthVertices;

	/**
	 * Creates a new SMI frame.
	 */
	public Q0() {
		this.baseLevel = 2;
		this.heightVertices = 16;
		this.widthVertices = 16;
	}
	
	/**
	 * Creates a new SMI frame.
	 * @param width The width of the frame.
	 * @param height The height of the frame.
	 * @param depth The depth of the frame.
	 * @param rotation The rotation of the frame.
	 * @param translation The translation vector.
	 * @param appearanceCode The appearance code of the primary shape.
	 */
	public Q0(float width, float height, float depth, AxisAngle4f rotation, Vector3f translation, int appearanceCode) {
		this();
		this.locked = true;
		this.width = width;
		this.height = height;		
		this.depth = depth;
		this.rotation = rotation;
		this.translation = translation;
		// Any code other than 258 becomes 514, the same rule setAppearance applies; getProductCode
		// names these MW and MS.
		this.appearanceCode = (appearanceCode == 258) ? appearanceCode : 514;
		buildEndEdge(baseLevel);
		// A null rotation or translation leaves that part of the transform unchanged.
		if (rotation != null) {
			transform.setRotation(rotation);
		}
		if (translation != null) {
			transform.setTranslation(translation);
		}
		transformGroup.setTransform(transform);		
	}
	
	public void parseCommand(String command, CompoundEdit edit) {
		// Only the last six characters are read: a '2' anywhere in them makes the frame two-sided,
		// otherwise it becomes one-sided; a command shorter than six characters throws
		// StringIndexOutOfBoundsException.
		String options = command.substring(command.length() - 6);
		twoSided = (options.indexOf("2") != -1);
		refreshAllGeometries();
	}
	
	protected float getAdjustedDepth() {
		// Only depths 690 and 870 shrink, to 340 and 430; any other depth is returned as is even
		// when two-sided.
		if (twoSided && (depth == 690f)) {
			return 340f;
		} else if (twoSided && (depth == 870f)) {
			return 430f;
		} else {
			return depth;
		}
	}
	
	/**
	 * Eight corners of a horizontal bar at height baseOffset, inset 7 at each depth end and 8 at
	 * each width end, spanning baseOffset+12 to +22; points 0-3 are the bottom quad, 4-7 the top.
	 * Example: depth 600 and width 360 give x of ±293 and z of ±172.
	 */
	private Point3f[] buildFrontEdge(float baseOffset) {
		float halfDepth = (getAdjustedDepth() - 14f) / 2f;
		float halfWidth = (this.width - 16f) / 2f;
		float xa = -halfDepth;
		float xb = halfDepth;
		float ya = baseOffset + 12f;
		float yb = baseOffset + 22f;
		float za = -halfWidth;
		float zb = halfWidth;
		
		// Construct point array for front edge vectors.
		Point3f[] frontEdge = new Point3f[8];
		frontEdge[0] = new Point3f(xa, ya, zb);
		frontEdge[1] = new Point3f(xa, ya, za);
		frontEdge[2] = new Point3f(xb, ya, za);
		frontEdge[3] = new Point3f(xb, ya, zb);
		frontEdge[4] = new Point3f(xb, yb, zb);
		frontEdge[5] = new Point3f(xb, yb, za);
		frontEdge[6] = new Point3f(xa, yb, za);
		frontEdge[7] = new Point3f(xa, yb, zb);
		return frontEdge;
	}
	
	/**
	 * End faces of the same box as buildFrontEdge: quads at x = +halfDepth (0-3) and x =
	 * -halfDepth (4-7), then, as heightVertices allows, z = +halfWidth (8-11) and z = -halfWidth
	 * (12-15).
	 */
	private Point3f[] buildEndEdge(float baseOffset) {
		float halfDepth = (getAdjustedDepth() - 14f) / 2f;
		float halfWidth = (this.width - 16f) / 2f;
		float xa = -halfDepth;
		float xb = halfDepth;
		float ya = baseOffset + 12f;
		float yb = baseOffset + 22f;
		float za = -halfWidth;
		float zb = halfWidth;
		
		// Construct point array for end edge vectors.
		Point3f[] frameEdge = new Point3f[heightVertices];
		frameEdge[0] = new Point3f(xb, ya, za);
		frameEdge[1] = new Point3f(xb, yb, za);
		frameEdge[2] = new Point3f(xb, yb, zb);
		frameEdge[3] = new Point3f(xb, ya, zb);
		frameEdge[4] = new Point3f(xa, ya, zb);
		frameEdge[5] = new Point3f(xa, yb, zb);
		frameEdge[6] = new Point3f(xa, yb, za);
		frameEdge[7] = new Point3f(xa, ya, za);
		if (heightVertices >= 11) {
			frameEdge[8] = new Point3f(xb, ya, zb);
			frameEdge[9] = new Point3f(xb, yb, zb);
			frameEdge[10] = new Point3f(xa, yb, zb);
			frameEdge[11] = new Point3f(xa, ya, zb);
		}
		if (heightVertices >= 15) {
			frameEdge[12] = new Point3f(xa, ya, za);
			frameEdge[13] = new Point3f(xa, yb, za);
			frameEdge[14] = new Point3f(xb, yb, za);
			frameEdge[15] = new Point3f(xb, ya, za);
		}
		return frameEdge;
	}
	
	/**
	 * Eight corners of a vertical bar at width position offset, spanning the height inset 8 at
	 * each end and lying between offset+15 and offset+25 on z; points 0-3 are the quad at the
	 * lower z, 4-7 the one at the higher z.
	 */
	private Point3f[] buildSideEdge(float offset) {
		float halfDepth = (getAdjustedDepth() - 14f) / 2f;
		float halfHeight = (height - 16f) / 2f;
		float xa = -halfDepth;
		float xb = halfDepth;
		float ya = -halfHeight;
		float yb = halfHeight;
		float za = offset + 15f;
		float zb = offset + 25f;
		
		// Construct point array for side edge vectors.
		Point3f[] sideEdge = new Point3f[8];
		sideEdge[0] = new Point3f(xa, ya, za);
		sideEdge[1] = new Point3f(xa, yb, za);
		sideEdge[2] = new Point3f(xb, yb, za);
		sideEdge[3] = new Point3f(xb, ya, za);
		sideEdge[4] = new Point3f(xb, ya, zb);
		sideEdge[5] = new Point3f(xb, yb, zb);
		sideEdge[6] = new Point3f(xa, yb, zb);
		sideEdge[7] = new Point3f(xa, ya, zb);
		return sideEdge;
	}
	
	/**
	 * End faces of the buildSideEdge box: quads at x = +halfDepth and x = -halfDepth, then, as
	 * widthVertices allows, the bottom (8-11) and the top (12-15).
	 */
	private Point3f[] buildSideEndEdge(float offset) {
		float halfDepth = (getAdjustedDepth() - 14f) / 2f;
		float halfHeight = (height - 16f) / 2f;
		float xa = -halfDepth;
		float xb = halfDepth;
		float ya = -halfHeight;
		float yb = halfHeight;
		float za = offset + 15f;
		float zb = offset + 25f;
		
		// Construct point array for side end edge vectors.
		Point3f[] frameEdge = new Point3f[widthVertices];			
		frameEdge[0] = new Point3f(xb, ya, za);
		frameEdge[1] = new Point3f(xb, yb, za);
		frameEdge[2] = new Point3f(xb, yb, zb);
		frameEdge[3] = new Point3f(xb, ya, zb);
		frameEdge[4] = new Point3f(xa, ya, zb);
		frameEdge[5] = new Point3f(xa, yb, zb);			
		frameEdge[6] = new Point3f(xa, yb, za);
		frameEdge[7] = new Point3f(xa, ya, za);
		if (widthVertices >= 11) {
			frameEdge[8] = new Point3f(xa, ya, zb);
			frameEdge[9] = new Point3f(xa, ya, za);
			frameEdge[10] = new Point3f(xb, ya, za);
			frameEdge[11] = new Point3f(xb, ya, zb);
		}
		if (widthVertices >= 15) {
			frameEdge[12] = new Point3f(xb, yb, zb);
			frameEdge[13] = new Point3f(xb, yb, za);
			frameEdge[14] = new Point3f(xa, yb, za);
			frameEdge[15] = new Point3f(xa, yb, zb);
		}
		return frameEdge;
	}
	
	/**
	 * The axis is not read; each accepted height has a panel table in createGeometry.
	 */
	@Override
	public boolean canResize(float size, int axis) {
		// Return true if the height is one of the supported frame heights.
		return ((size == 180f) | (size == 270f) | (size == 360f) | (size == 450f) | (size == 540f) | (size == 720f));
	}
	
	/**
	 * The accepted widths are exactly those with a width table in createGeometry; the axis is not
	 * read.
	 */
	public static boolean isValidWidthMode(float size, int axis) {
		// Return true if the width is one of the supported frame widths.
		return ((size == 360f) | (size == 450f) | (size == 540f) | (size == 630f) | (size == 720f) | (size == 810f) | (size == 900f));
	}
	
	@Override
	public boolean canMove(float size, int axis) {
		return isValidModeFlags(size, axis);
	}
	
	/**
	 * Only the first set bit is tested, in the order 0x10, 0x100, 0x1000: 0x10 accepts the listed
	 * depths, 0x100 any multiple of 10, 0x1000 anything, and no bit rejects all. Example: 350 with
	 * flags 0x110 fails on the 0x10 list although it is a multiple of 10.
	 */
	public static boolean isValidModeFlags(float size, int flags) {
		boolean valid = false;
		if ((flags & 0x10) != 0) {
			if (((size == 210f) | (size == 340f) | (size == 430f) | (size == 600f) | (size == 690f) | (size == 780f) | (size == 870f))) {
				valid = true;
			}
		} else if ((flags & 0x100) != 0) {
			if ((size % 10f) == 0f) {
				valid = true;
			}
		} else if ((flags & 0x1000) != 0) {
			valid = true;
		}
		return valid;
	}
	
	@Override
	public void setAppearance(int newCode, int flags, CompoundEdit edit) {
		// Normalised before the comparison, so 770 on a frame already at 514 becomes 514 and
		// returns without reaching the superclass.
		newCode = (newCode == 258) ? newCode : 514;
		if (this.appearanceCode == newCode) {
			return;
		}
		super.setAppearance(newCode, flags, edit);
	}
		
	/**
	 * Creates the geometry of this frame.
	 * @return The geometry of the requested shape.
	 */
	@Override
	public Geometry[] createGeometry(int shapeIndex, int quality) {
		// j is declared outside both loops, so the inner loop runs only while i is 0: the arrays
		// hold horizontal bar 0, then every vertical bar, then the remaining horizontal bars,
		// which the offsets reproduce. Example: height 270 and width 540 give two bars each,
		// placed at points 0, 8, 16 and 24 of a 32-point array.
		int i = 0;
		int j = 0;		
		// A size without a table keeps one panel, so it gets no joints and no bars.
		int[] heightPanels = new int[] {Math.round(height)};
		if (height == 180f) {
			heightPanels = new int[] {74, 66};
		} else if (height == 270f) {
			heightPanels = new int[] {74, 80, 66};
		} else if (height == 360f) {
			heightPanels = new int[] {104, 110, 96};
		} else if (height == 450f) {
			heightPanels = new int[] {164, 80, 156};
		} else if (height == 540f) {
			heightPanels = new int[] {164, 110, 110, 96};
		} else if (height == 720f) {
			heightPanels = new int[] {104, 110, 110, 110, 110, 96};
		}
		int[] widthPanels = new int[] {Math.round(width)};
		if (width == 360f) {
			widthPanels = new int[] {160, 160};
		} else if (width == 450f) {
			widthPanels = new int[] {160, 250};
		} else if (width == 540f) {
			widthPanels = new int[] {160, 170, 160};
		} else if (width == 630f) {
			widthPanels = new int[] {160, 260, 160};
		} else if (width == 720f) {
			widthPanels = new int[] {160, 170, 170, 160};
		} else if (width == 810f) {
			widthPanels = new int[] {160, 170, 170, 250};
		} else if (width == 900f) {
			widthPanels = new int[] {160, 170, 170, 170, 160};
		}
		int heightSegments = heightPanels.length - 1;
		int widthSegments = widthPanels.length - 1;
		float minHeight = -height / 2f;
		float minWidth = -width / 2f;
		
		QuadArray mainFrame = new QuadArray(heightSegments * 8 + widthSegments * 8, QuadArray.COORDINATES);
		QuadArray frameBorder = new QuadArray(heightSegments * heightVertices + widthSegments * widthVertices, QuadArray.COORDINATES);
		
		for (i = 0; i < heightSegments; i++) {
			// Example for height 270: minHeight starts at -135, the first bar sits at -61, and -51
			// after its gap plus 80 puts the second at 29.
			minHeight += heightPanels[i];
			mainFrame.setCoordinates(i * 8 + j * 8, buildFrontEdge(minHeight));
			frameBorder.setCoordinates(i * heightVertices + j * widthVertices, buildEndEdge(minHeight));
			minHeight += 10f;
			for (; j < widthSegments; j++) {
				// Example for width 540: starting at -270, the vertical bars sit at -110 and 70.
				minWidth += widthPanels[j];
				mainFrame.setCoordinates((i + 1) * 8 + j * 8, buildSideEdge(minWidth));
				frameBorder.setCoordinates((i + 1) * heightVertices + j * widthVertices, buildSideEndEdge(minWidth));
				minWidth += 10f;
			}
		}
		
		NormalGenerator ng = new NormalGenerator();
		Geometry[] geom = new Geometry[1];
		// Only indices 0 and 1 are built; any other index returns an array whose single element is
		// null.
		if (shapeIndex == 0) {
			GeometryInfo gi = new GeometryInfo(mainFrame);		
			ng.generateNormals(gi);
			geom[0] = gi.getGeometryArray(false, false, false);
			geom[0].setCapability(GeometryArray.ALLOW_INTERSECT);
			geom[0].setCapability(GeometryArray.ALLOW_COORDINATE_READ);
			geom[0].setCapability(GeometryArray.ALLOW_COUNT_READ);
		} else if (shapeIndex == 1) {
			GeometryInfo gi = new GeometryInfo(frameBorder);
			ng.generateNormals(gi);
			geom[0] = gi.getGeometryArray(false, false, false);
			geom[0].setCapability(GeometryArray.ALLOW_INTERSECT);
			geom[0].setCapability(GeometryArray.ALLOW_COORDINATE_READ);
			geom[0].setCapability(GeometryArray.ALLOW_COUNT_READ);
		}
		return geom;
	}

	/**
	 * Builds the same two arrays as createGeometry, with panel tables that must be kept equal to
	 * those there, and puts them into shapes 0 and 1; resetAppearance then reapplies the
	 * appearances.
	 */
	@Override
	public void refreshAllGeometries() {
		int i = 0;
		int j = 0;		
		int[] heightPanels = new int[] {Math.round(height)};
		if (height == 180f) {
			heightPanels = new int[] {74, 66};
		} else if (height == 270f) {
			heightPanels = new int[] {74, 80, 66};
		} else if (height == 360f) {
			heightPanels = new int[] {104, 110, 96};
		} else if (height == 450f) {
			heightPanels = new int[] {164, 80, 156};
		} else if (height == 540f) {
			heightPanels = new int[] {164, 110, 110, 96};
		} else if (height == 720f) {
			heightPanels = new int[] {104, 110, 110, 110, 110, 96};
		}
		int[] widthPanels = new int[] {Math.round(width)};
		if (width == 360f) {
			widthPanels = new int[] {160, 160};
		} else if (width == 450f) {
			widthPanels = new int[] {160, 250};
		} else if (width == 540f) {
			widthPanels = new int[] {160, 170, 160};
		} else if (width == 630f) {
			widthPanels = new int[] {160, 260, 160};
		} else if (width == 720f) {
			widthPanels = new int[] {160, 170, 170, 160};
		} else if (width == 810f) {
			widthPanels = new int[] {160, 170, 170, 250};
		} else if (width == 900f) {
			widthPanels = new int[] {160, 170, 170, 170, 160};
		}
		int heightSegments = heightPanels.length - 1;
		int widthSegments = widthPanels.length - 1;
		float minHeight = -height / 2f;
		float minWidth = -width / 2f;
		
		QuadArray mainFrame = new QuadArray(heightSegments * 8 + widthSegments * 8, QuadArray.COORDINATES);
		QuadArray frameBorder = new QuadArray(heightSegments * heightVertices + widthSegments * widthVertices, QuadArray.COORDINATES);
		
		for (i = 0; i < heightSegments; i++) {
			minHeight += heightPanels[i];
			mainFrame.setCoordinates(i * 8 + j * 8, buildFrontEdge(minHeight));
			frameBorder.setCoordinates(i * heightVertices + j * widthVertices, buildEndEdge(minHeight));
			minHeight += 10f;
			for (; j < widthSegments; j++) {
				minWidth += widthPanels[j];
				mainFrame.setCoordinates((i + 1) * 8 + j * 8, buildSideEdge(minWidth));
				frameBorder.setCoordinates((i + 1) * heightVertices + j * widthVertices, buildSideEndEdge(minWidth));
				minWidth += 10f;
			}
		}
		
		GeometryInfo gi = new GeometryInfo(mainFrame);
		NormalGenerator ng = new NormalGenerator();		
		ng.generateNormals(gi);
		GeometryArray geom = gi.getGeometryArray(false, false, false);
		geom.setCapability(GeometryArray.ALLOW_INTERSECT);
		geom.setCapability(GeometryArray.ALLOW_COORDINATE_READ);
		geom.setCapability(GeometryArray.ALLOW_COUNT_READ);
		shapes[0].setGeometry(geom);
		
		gi = new GeometryInfo(frameBorder);
		ng.generateNormals(gi);
		geom = gi.getGeometryArray(false, false, false);
		geom.setCapability(GeometryArray.ALLOW_INTERSECT);
		geom.setCapability(GeometryArray.ALLOW_COORDINATE_READ);
		geom.setCapability(GeometryArray.ALLOW_COUNT_READ);
		shapes[1].setGeometry(geom);		
		resetAppearance();
	}
	
	@Override
	public void resize(float dw, float dh, float dl, CompoundEdit edit) {
		// A call with no change returns before the cached label and key are cleared.
		if ((dw == 0f) && (dh == 0f) && (dl == 0f)) {
			return;
		} else {
			width = width + dw;
			height = height + dh;
		}
		// For a depth change, dl becomes the shift along x chosen by faces: 256 moves by half the
		// change of adjusted depth, 512 by the change of depth minus half the adjusted depth, 768
		// by half the raw change, and any other value keeps dl. Example, two-sided, 690 to 870:
		// 256 gives 45, 512 gives 655 - 520 = 135.
		if (dl != 0f) {
			float oldDepth = depth;
			float oldAdjustedDepth = getAdjustedDepth();
			depth = depth + dl;
			if (faces == 256) {
				dl = (getAdjustedDepth() / 2f) - (oldAdjustedDepth / 2f);
			} else if (faces == 512) {
				dl = depth - (getAdjustedDepth() / 2f) - (oldDepth - (oldAdjustedDepth / 2f));
			} else if (faces == 768) {
				dl = dl / 2f;
			}
		}
		// Label and key embed the sizes, so both are rebuilt on next use.
		key = null;
		cachedLabel = null;
		// Width and height changes shift the frame by half their amount along z and y.
		translate(dl, dh / 2f, dw / 2f, null);		
		refreshAllGeometries();
	}
		
	@Override
	public String getLocalizedName(Locale locale) {
		// Cached on the first call, so a later call with another locale gets the same text.
		if (cachedLabel == null) {		
			ResourceBundle res = ResourceBundle.getBundle("AT", locale);
			StringBuilder sb = new StringBuilder();		
			// A missing bundle key stops the appending but keeps what was built: a two-sided 690
			// frame without its material key gets "<TYPE.Q0>-SMI-540/360/340-" for width 540 and
			// height 360.
			try {
				sb.append(res.getString("TYPE.Q0"));
				sb.append('-');
				sb.append("SMI");
				sb.append('-');
				sb.append((int) width);
				sb.append('/');
				sb.append((int) height);
				sb.append('/');
				sb.append((int) getAdjustedDepth());
				sb.append('-');			
				sb.append(res.getString("MATERIAL." + System180.getProductCode(appearanceCode)));
				if (suffix != null) {
					sb.append('-');
					sb.append(res.getString("SUFFIX." + suffix));
				}
			} catch (MissingResourceException mre) {
			}
			cachedLabel = sb.toString();
		}
		return cachedLabel;
	}
	
	@Override
	public String getPrefix() {
		// Article key "Q0" plus width, height and adjusted depth through padToFourDigits, the
		// product code and any suffix; cached until resize clears it.
		if (key == null) {
			StringBuilder sb = new StringBuilder("Q0");
			sb.append(padToFourDigits(width));
			sb.append(padToFourDigits(height));		
			sb.append(padToFourDigits(getAdjustedDepth()));
			sb.append(System180.getProductCode(appearanceCode));
			if (suffix != null) {
				sb.append(suffix);
			}
			key = sb.toString();
		}
		return key;
	}
	
	@Override
	protected HashMap getStateMap() {
		HashMap map = super.getStateMap();
		// Key 164 holds twoSided; restoreState reads it back, and a map without that key leaves
		// the current value.
		map.put(164, twoSided);
		return map;
	}
	
	@Override
	protected void restoreState(HashMap map, int _baseLevel) {
		Boolean flag = (Boolean) map.get(164);
		if (flag != null) {
			this.twoSided = flag;
		}
		super.restoreState(map, baseLevel);
	}
		
}
