/*
 * Models a box-shaped cube whose eight vertices come from width, height and depth, drawn as a
 * switchable group of line, point and arrow shapes. Mouse and menu actions enter through applyFace
 * and canRemoveFace, which dispatch on the application's current kind string and a face code to
 * start drags, menus or messages. Labels built by getNames are parsed again in createChild to swap
 * Disc and Cabinet2 children, sometimes by forwarding to a neighbour cube. The static create
 * factory places a new cube and either commits it with its neighbours' state changes in one
 * undoable CompoundEdit, or builds a locked preview. Resizing moves or resizes children according
 * to their layer bits.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.Enumeration;

import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Transform3D;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * A box shaped Cube with eight corner vertices, spanned by its width (x),
 * height (y) and depth (z).
 */
public class Cuboid extends Cube implements Externalizable {
	
	private static final long serialVersionUID = 0L;
	
	/**
	 * Static and not final, so it sets the vertex count for every instance at once; updateShape,
	 * getSize and the corner loop in resize all read it.
	 */
	protected static int pointCount = 8;
	
	static final int FLAG_SIDE = 32;
	
	public Cuboid() {
	}

	public Cuboid(float l, float n, float o, AxisAngle4f rot, Vector3f pos, int state, int side) {
		super(l, n, o, rot, pos, state, side);
	}
	
	@Override
	protected void createShape() {
		// Twelve children are added below: six faces as line shapes, three point shapes and three
		// arrow shapes, each naming four vertex indices from updateShape.
		shapeGroup = new SceneGroup(12);
		shapeGroup.setCapability(14);
		shapeGroup.setCapability(1);
		// Faces in order: bottom (y = 0), top (y = height), z = 0, z = depth, x = 0, x = width.
		shapeGroup.addLineShape(new int[] { 0, 1, 2, 3 });
		shapeGroup.addLineShape(new int[] { 4, 5, 6, 7 });
		shapeGroup.addLineShape(new int[] { 3, 0, 4, 7 });
		shapeGroup.addLineShape(new int[] { 1, 2, 6, 5 });
		shapeGroup.addLineShape(new int[] { 0, 1, 5, 4 });
		shapeGroup.addLineShape(new int[] { 2, 3, 7, 6 });
		shapeGroup.applyAppearance(null, 1f);
		// Code 32 uses the x = width face, while codes 16 and 48 use the x = 0 face.
		shapeGroup.addPointShape(32, new int[] { 3, 2, 7, 6 });
		shapeGroup.addPointShape(16, new int[] { 0, 1, 4, 5 });
		shapeGroup.addPointShape(48, new int[] { 0, 1, 4, 5 });
		shapeGroup.addArrowShape(4, new int[] { 0, 1, 3, 4 });
		shapeGroup.addArrowShape(1, new int[] { 0, 1, 3, 4 });
		shapeGroup.addArrowShape(2, new int[] { 0, 1, 3, 4 });
		shapeGroup.setSelectedIndex(0);

        rootGroup.addChild(shapeGroup);
	}
	
	@Override
	protected void updateShape(boolean container) {
		// The array is allocated once and reused, while its entries are replaced on every call.
		// Vertices 0-3 lie at y = 0 and vertex i + 4 sits directly above vertex i.
		if (vertices == null) vertices = new Point3f[pointCount];
		
		vertices[0] = new Point3f(0f, 0f, 0f);
		vertices[1] = new Point3f(0f, 0f, depth);
		vertices[2] = new Point3f(width, 0f, depth);
		vertices[3] = new Point3f(width, 0f, 0f);
		vertices[4] = new Point3f(0f, height, 0f);
		vertices[5] = new Point3f(0f, height, depth);
		vertices[6] = new Point3f(width, height, depth);
		vertices[7] = new Point3f(width, height, 0f);
		shapeGroup.updatePoints(vertices);
		// corners is only allocated here when container is true; setCorners and resize write to or
		// read from it without a null check.
		if (container && corners == null) corners = new Knot2[pointCount];
	}

	@Override
	public String[] getNames(int prefix) {
		StringBuffer buf = new StringBuffer();
		
		boolean flag = prefix == 16 | prefix == 32;
		if (flag) {
			int c = getConnectionBits();
			boolean b = false;
			
			String name = (c & 0x20) != 0 ? "D_0004:" :
				(c & 0x10) != 0 ? "S20004:" : null;
			if (name != null) {
				buf.append(name);
				b = true;
			}
			name = (c & 2) != 0 ? "D_0008:" :
				(c & 1) != 0 ? "S20008:" : null;
			if (name != null) {
				buf.append(name);
				b = true;
			}
			if (b) buf.append("X00000 ");
		}
		return buf.toString().split(" ");
	}

	@Override
	protected void applyFace(int prefix) {
		// Mask 0x30 matches face codes 16 and 32. For kinds starting with "E", codes 4 and 8 start
		// a drag with a final false argument, anchored at vertex 0 or 1 converted to world
		// coordinates; the vertex is copied so the local array stays unchanged.
		String kind = Application.currentKind();
		
		if (kind.equals("SZ")) {
			if ((prefix & 0x30) != 0) {
				Application.showMessage("Systemma\u00df \u00e4ndern");
			}
		}
		else if (kind.equals("DM")) {
			if ((prefix & 0x30) != 0) {
				Application.removeCube(this, prefix);
				Application.showMessage("Modul l\u00f6schen");
			}
		}
		else if (kind.startsWith("E")) {
			if (prefix == 4) {
				Point3f p1 = new Point3f(vertices[0]);
				transform.transform(p1);
				Vector3f dp1 = new Vector3f(p1);
				Application.beginDrag(this, prefix, depth, height, width, rotation, dp1, false);
			}
			else if (prefix == 8) {
				Point3f p1 = new Point3f(vertices[1]);
				transform.transform(p1);
				Vector3f dp1 = new Vector3f(p1);
				Application.beginDrag(this, prefix, depth, height, width, rotation, dp1, false);
			}
			else if (prefix == 16 | prefix == 32) {
				Application.setActiveCube((Cube) null);
				Application.showMessage("Zubeh\u00f6r \u00e4ndern");
			}
		}
	}

	@Override
	protected boolean canRemoveFace(int prefix) {
		// mode is set before any branch, so it keeps the new code even when false is returned,
		// which happens for the "DM" kind and for unmatched codes.
		mode = prefix;
		String kind = Application.currentKind();
		
		if (kind.equals("SZ")) {
			Application.handleSize(this);
			return true;
		}
		else if (kind.startsWith("E")) {
			if (prefix == 4) {
				Point3f p1 = new Point3f(vertices[0]);
				transform.transform(p1);
				Vector3f dp1 = new Vector3f(p1);
				Application.beginDrag(this, prefix, depth, height, width, rotation, dp1, true);
				return true;
			}
			if (prefix == 8) {
				Point3f p1 = new Point3f(vertices[1]);
				transform.transform(p1);
				Vector3f dp1 = new Vector3f(p1);
				Application.beginDrag(this, prefix, depth, height, width, rotation, dp1, true);
				return true;
			}
			else if (prefix == 16 | prefix == 32) {
				if (Application.isRightButton()) {
					// XOR with 0x30 swaps code 16 and code 32 (16 ^ 0x30 = 32), so a right click
					// builds the menu for the opposite side.
					mode ^= 0x30;
				}
				Application.showMenu(this, mode, getNames(mode));
				return true;
			}
		}
		return false;
	}

	@Override
	protected Component2 createChild(int prefix, String label, CompoundEdit edit) {
		label.substring(0, 2);
		label.substring(label.length() - 6);
		boolean specialProduct = (Application.getProductCode() == 2577);
		Component2 c = null;

		if (label.startsWith("D_")) {
	    	int layer = Integer.parseInt(label.substring(4, 6));
	    	// When face bit 4 is clear, a layer-4 request is forwarded to the neighbour found for
	    	// sides 4 and 8 as a layer-8 label, and this cube itself is left unchanged.
	    	if (layer == 4 && (faces & 4) == 0) {
	    		Cube neighbor = Application.findNeighbor(this, 4, 8);
    			if (neighbor != null) {
    				neighbor.createChild(prefix, "D_0008:" + "X00000", edit);
    			}
	    	}
	    	else {
				Enumeration components = getComponents();
				while (components.hasMoreElements()) {
					Component2 child = (Component2)components.nextElement();
					if (child instanceof Cabinet2) {
						if ((child.layer & layer) != 0) {
			    			// Children on layer 8 are skipped when the neighbour found for sides 8
			    			// and 4 reports hasFace(816).
			    			if ((child.layer & 8) != 0) {
			    				Cube neighbor = Application.findNeighbor(this, 8, 4);
			    				if (neighbor != null && neighbor.hasFace(816)) {
			    					continue;
			    				}
			    			}
							// Each replacement keeps the removed child's position and layer, and
							// the new Disc is 4 narrower than the cube.
							removeC(child, edit);
		    				c = new Disc(height, width - 4f);
		    				c.setRotationDegrees(-90f, 0f, 90f);
			    			c.setPosition(child.position.x, child.position.y, child.position.z);
		    				c.setLayer(child.layer);	
		    				if (specialProduct) {
		    					c.addOption(Application.optionD, null);
		    				}
			    			addC(c, edit);
						}
					}
				}
	    		// The refresh runs once after every swap in the loop has been made.
	    		Application.refreshAll();
	    	}
	    }
		else if (label.startsWith("S2")) {
			int layer = Integer.parseInt(label.substring(4, 6));
	    	if (layer == 4 && (faces & 4) == 0) {
	    		Cube neighbor = Application.findNeighbor(this, 4, 8);
    			if (neighbor != null) {
    				neighbor.createChild(prefix, "S20008:" + "X00000", edit);
    			}
	    	}
	    	else {
				Enumeration components = getComponents();
				while (components.hasMoreElements()) {
					Component2 child = (Component2)components.nextElement();
					if (child instanceof Disc) {
						if ((child.layer & layer) != 0) {
							removeC(child, edit);
	    					// Each new Cabinet2 is 12 wider than the Disc it replaces and takes
	    					// that Disc's layer together with bit 0x20000 as its variant.
	    					c = new Cabinet2(0f, child.height, child.width + 12f,
	    							identityRotation, child.position, appearanceCode);
	    					((Cabinet2)c).setVariant(child.layer | 0x20000, true);
	    					setSide((Cabinet2)c, edit);
			    			addC(c, edit);
						}
					}
				}
				Application.refreshAll();
	    	}
		}
		return c;
	}

	@Override
	public int getSize() {
		return pointCount;
	}
	
	public static Cuboid create(Cube cubeD, Cube cubeE, Cube cubeL, Cube cubeL2,
			int prefix, float l, float n, float o, AxisAngle4f rotation,
			Vector3f translation, int appearance, boolean deploy, Knot2 corners[], int flags) {
		
		// Codes 16 and 32 mark side 2 and shorten o by 30, the same amount isStandardSize removes.
		int side = 0;
		
		if (prefix == 16 || prefix == 32) {
			side = 2;
			o -= 30f;
		}
		// Code 7 moves the position back by l along the rotated local z axis, in x and z only.
		// With the identity rotation and l = 600, only z drops by 600.
		if (prefix == 7) {
			Point3f p1 = new Point3f(0f, 0f, -l);
			Transform3D t = new Transform3D();
			t.setRotation(rotation);
			t.transform(p1);
			translation = new Vector3f(translation.x + p1.x, translation.y, translation.z + p1.z);
		}
		else if (prefix == 11) {
			// position stays unchanged
		}
		else if (prefix == 16) {
			Point3f p1 = new Point3f(-32f, 0f, 15f);
			Transform3D t = new Transform3D();
			t.setRotation(rotation);
			t.transform(p1);
			translation = new Vector3f(translation.x + p1.x, translation.y, translation.z + p1.z);
			rotation = Application.combineRotation(rotation, Application.offsetA);
			// Codes 16 and 32 continue as 267 (0x10B). For example the state becomes 0xf ^ 0x10B =
			// 0x104, and faceAdd then sees bits 0x100, 2 and 1.
			prefix = 267;
		}
		else if (prefix == 32) {
			Point3f p1 = new Point3f(32f, 0f, -15f);
			Transform3D t = new Transform3D();
			t.setRotation(rotation);
			t.transform(p1);
			translation = new Vector3f(translation.x + p1.x, translation.y, translation.z + p1.z);
			rotation = Application.combineRotation(rotation, Application.offsetB);
			prefix = 267;
		}
		if (deploy) {
			// Every change, including the neighbours' state bits (cubeD ^ 2, cubeE ^ 1, cubeL ^ 8,
			// cubeL2 ^ 4), goes into one edit. end() is called before postEdit so undo reverts it
			// all as one step.
			CompoundEdit edit = new CompoundEdit();
			Cuboid cube = new Cuboid(l, n, o, rotation, translation, appearance, side);
			cube.flags = flags;
			cube.setCState(0xf ^ prefix, edit);
			cube.add(edit, true);
			cube.setCorners(prefix, corners, edit);
			cube.faceAdd(prefix, edit);
			
			if (cubeD != null) {
				cubeD.setCState(cubeD.state ^ 2, edit);
			}
			if (cubeE != null) {
				cubeE.setCState(cubeE.state ^ 1, edit);
			}
			if (cubeL != null) {
				cubeL.setCState(cubeL.state ^ 8, edit);
			}
			if (cubeL2 != null) {
				cubeL2.setCState(cubeL2.state ^ 4, edit);
			}
			cube.connectSides(cubeE, cubeL2, edit);		
			cube.addPiece(cube.getFaceCount(), edit);
			
			edit.end();
			System180.undoManager.postEdit(edit);
			return cube;
		}
		else {
			// The preview path records no edit, makes the cube the active one and returns null, so
			// callers get null whenever deploy is false.
			Cuboid cube = new Cuboid(l, n, o, rotation, translation, appearance, side);
			cube.setLocked2(true);
			cube.add(null, false);
			Application.activeCube = cube;
			cube.faceAdd(prefix, null);
			cube.setFaceAppearance(4095, 41488, 0, null);
			return null;
		}
	}
	
	@Override
	public void onUpdate(float l, int state) {
		// This uses an exact float comparison. Example: position.y = 0 and height = 720 pass 720,
		// the top of this cube, on to its ShapeB children.
		if (position.y == l) {
			Enumeration components = getComponents();
	
			while (components.hasMoreElements()) {
				Object child = components.nextElement();
				if (child instanceof ShapeB) {
					((ShapeB)child).onUpdate(height + l, state);
				}
			}
		}
	}

	@Override
	public void setCorners(int prefix, Knot2[] list, CompoundEdit edit) {
		if (list == null || side == 2 || ((prefix & 4) != 0 && (prefix & 2) != 0)) {
			createCorner(4, 0, edit);
			createCorner(7, 0, edit);	
		}
		else {
			corners[4] = list[4];
			corners[7] = list[7];
		}
		if (list == null || side == 2 || ((prefix & 8) != 0 && (prefix & 2) != 0)) {
			createCorner(5, 0, edit);
			createCorner(6, 0, edit);
		}
		else {
			corners[5] = list[5];
			corners[6] = list[6];
		}
		if (list == null || ((prefix & 4) != 0 && (prefix & 1) != 0)) {
			createCorner(0, 0, edit);
			createCorner(3, 0, edit);
		}
		else {
			corners[0] = list[0];
			corners[3] = list[3];
		}
		if (list == null || ((prefix & 8) != 0 && (prefix & 1) != 0)) {
			createCorner(1, 0, edit);
			createCorner(2, 0, edit);
		}
		else {
			corners[1] = list[1];
			corners[2] = list[2];
		}
	}

	@Override
	public void faceAdd(int prefix, CompoundEdit edit) {
		// The checks below read faces after faceXOr has toggled them.
		faceXOr(prefix, edit);
		
		// Codes 53, 54, 57 and 58 give a Mast at vertex 0, 4, 1 or 5 respectively, with layers 5,
		// 6, 9 and 10.
		if ((prefix & 4) != 0 && (faces & 1) != 0) {
			onFaceAdded(53, edit);
		}
		if ((prefix & 4) != 0 && (faces & 2) != 0) {
			onFaceAdded(54, edit);
		}
		if ((prefix & 8) != 0 && (faces & 1) != 0) {
			onFaceAdded(57, edit);
		}
		if ((prefix & 8) != 0 && (faces & 2) != 0) {
			onFaceAdded(58, edit);
		}
		if ((prefix & 0x100) != 0) {
			onFaceAdded(54, edit);
			addHandle(22, 4, edit);
			addHandle(38, 7, edit);
		}
		
		if ((prefix & 2) == 2) {
			// Code 50 (0x32) leads addParts to place two top StepPanels and one top shape on layer
			// 2.
			onFaceCleared(50, edit);
		}
		String suffix = Application.currentSuffix();
		if ((prefix & 4) == 4) {
			onLabelSet(52, suffix, edit);
		}
		if ((prefix & 8) == 8) {
			onLabelSet(56, suffix, edit);
		}
	}
	
	/**
	 * The suffix depends only on the vertex index: 4 gives "L" and any other gives "R".
	 */
	private void addHandle(int layer, int prefix, CompoundEdit edit) {
		SidedPart c = new SidedPart(identityRotation, new Vector3f(vertices[prefix].x, vertices[prefix].y, vertices[prefix].z));
		c.setLayer(layer);
		String suffix = prefix == 4 ? "L" : "R";
		c.setSuffix(suffix, null);
		c.refreshModel(null, null);
		addC(c, edit);
	}
	
	@Override
	protected void onFaceAdded(int layer, CompoundEdit edit) {
		// Layer bit 4 picks vertex 0, otherwise 1, and bit 2 moves it to the top (+4). The Mast
		// starts 4 in from x = 0 and is 8 shorter than the width, leaving a margin of 4 at each
		// end.
		int l = ((layer & 4) != 0) ? 0 : 1;
		int l2 = ((layer & 4) != 0) ? 3 : 2;
		if ((layer & 2) != 0) {
			l += 4;
			l2 += 4;
		}
		Component2 c = new Mast(width - 8f);
		c.setPosition(vertices[l].x + 4f, vertices[l].y, vertices[l].z);
		c.setLayer(layer & 0xf);
		addC(c, edit);
	}
	
	@Override
	public void onFaceCleared(int layer, CompoundEdit edit) {
		addParts(layer, appearanceCode, edit);
	}

	public void addParts(int prefix, int appearance, CompoundEdit edit) {
		// Bit 2 selects the top corners 4 and 7, otherwise the bottom corners 0 and 3. Flag bit 2
		// flips which way the StepPanels are nudged by 1.
		int l = ((prefix & 2) != 0) ? 4 : 0;
		int l2 = ((prefix & 2) != 0) ? 7 : 3;
		
		if ((prefix & 0x10) != 0) {
			int sign = (flags & 2) != 0 ? 1 : -1;
			Component2 c = new StepPanel(depth);
			c.setPosition(vertices[l].x + sign, vertices[l].y, vertices[l].z);
			c.setLayer(prefix & 0x13);
			addC(c, edit);
		}
		if ((prefix & 0x20) != 0) {
			int sign = (flags & 2) != 0 ? -1 : 1;
			Component2 c = new StepPanel(depth);
			c.setRotationDegrees(0f, 0f, 180f);
			c.setPosition(vertices[l2].x - sign, vertices[l2].y, vertices[l2].z);
			c.setLayer(prefix & 0x23);
			addC(c, edit);
		}
		// A shape is added when both or neither of the bits 0x10 and 0x20 are set. Depth below 900
		// picks ShapeB, otherwise TypeBAPanel, centred by adding half its size to the corner.
		if ((prefix & 0x30) == 0x30 | (prefix & 0x30) == 0) {
			Component2 c;
			if (depth < 900f) {
				c = new ShapeB(depth, width, appearance);
				c.setPosition(vertices[l].x + c.width / 2f, vertices[l].y + c.height / 2f,
						vertices[l].z + c.depth / 2f);
				c.setLayer(prefix & 3);
				((ShapeB)c).rebuild(noLabel ? null : Application.currentLabel());
			}
			else {
				c = new TypeBAPanel(depth, width, appearance);
				c.setPosition(vertices[l].x + c.width / 2f, vertices[l].y + c.height / 2f,
						vertices[l].z + c.depth / 2f);
				c.setLayer(prefix & 3);
				((TypeBAPanel)c).attachPart(null, null);
			}
			addC(c, edit);
			// The face suffix is set to 1 unless the depth is under 810 and the width under 780;
			// removeC sets it back to 0.
			if (!(depth < 810f && width < 780f)) {
				setFaceSuffix(c.layer, 1, edit);
			}
		}
	}

	@Override
	protected void onLabelSet(int prefix, String text, CompoundEdit edit) {
		// Code 52 (0x34) uses vertices 0 and 3 and code 56 (0x38) uses 1 and 2; both carry 0x30,
		// so they get two StepPanels (layers 0x14/0x24 or 0x18/0x28) plus a panel.
		int l = ((prefix & 4) != 0) ? 0 : 1;
		int l2 = ((prefix & 4) != 0) ? 3 : 2;
		
		if ((prefix & 0x10) != 0) {
			int y = (flags & 1) != 0 ? 3 : 5;
			Component2 c = new StepPanel(height);
			c.setRotationDegrees(-90f, 0f, 0f);
			c.setPosition(vertices[l].x - y, vertices[l].y, vertices[l].z);
			c.setLayer(prefix & 0x1c);
			addC(c, edit);
		}
		if ((prefix & 0x20) != 0) {
			int y = (flags & 1) != 0 ? 5 : 3;
			Component2 c = new StepPanel(height);
			c.setRotationDegrees(-90f, 0f, 180f);
			c.setPosition(vertices[l2].x + y, vertices[l2].y, vertices[l2].z);
			c.setLayer(prefix & 0x2c);
			addC(c, edit);
		}
		if ((prefix & 0x30) == 0x30 | (prefix & 0x30) == 0) {
			Component2 c;
			// Text starting with "S" gives a Cabinet2 8 wider than the cube, anything else a Disc
			// 4 narrower, placed 3 in from the corner.
			if (text.startsWith("S")) {
				c = new Cabinet2(0f, height, width + 8f, identityRotation, new Vector3f(vertices[l].x, vertices[l].y, vertices[l].z), appearanceCode);
				((Cabinet2)c).setVariant(prefix & 0xc | 0x20000, false);
			}
			else {
				c = new Disc(height, width - 4f);
				c.setRotationDegrees(-90f, 0f, 90f);
				c.setPosition(vertices[l].x + 3f, vertices[l].y, vertices[l].z);
				c.setLayer(prefix & 0xc);
			}
			addC(c, edit);
		}
	}

	@Override
	public Point3f[] getGeometryPoints(int basicCode) {
		int k = getCornerIndex(basicCode);
		PolygonShape shape = ((PolygonShape)shapeGroup.childSwitch.getChild(k));
		Geometry g = shape.getGeometry();
		int count = ((GeometryArray)g).getVertexCount();
		// getCoordinates fills existing Point3f objects, so each entry must be created first. For
		// side 2 the local points shift by 15 in x for codes 16 and 32 before they are converted
		// to world coordinates.
		Point3f[] points = new Point3f[count];
		for (int i = 0; i < count; i++) {
			points[i] = new Point3f();
		}
		((GeometryArray)g).getCoordinates(0, points);		
		if (side == 2) {
			if (basicCode == 16) {
				for (int i = 0; i < count; i++) {
					points[i].x -= 15f;
				}
			}
			else if (basicCode == 32) {
				for (int i = 0; i < count; i++) {
					points[i].x += 15f;
				}
			}
		}
		for (int i = 0; i < count; i++) {
			transform.transform(points[i]);
		}
		return points;
	}

	@Override
	public Point3f getCornerPoint(int basicCode) {
		int k = getCornerIndex(basicCode);
		PolygonShape shape = ((PolygonShape)shapeGroup.childSwitch.getChild(k));
		// Side 2 also shifts code 4 by -32 in z. The world result is rounded to whole units.
		Point3f point = new Point3f(shape.getCenter());
		if (side == 2) {
			if (basicCode == 16) {
				point.x -= 15f;
			}
			else if (basicCode == 32) {
				point.x += 15f;
			}
			else if (basicCode == 4) {
				point.z -= 32f;
			}
		}
		transform.transform(point);
		point.x = Math.round(point.x);
		point.y = Math.round(point.y);
		point.z = Math.round(point.z);
		return point;
	}

	@Override
	public void removeC(Component2 c, CompoundEdit edit) {
		super.removeC(c, edit);
		// Here | binds tighter than &&, so this reads edit != null && (ShapeB or TypeBAPanel).
		if (edit != null && c instanceof ShapeB | c instanceof TypeBAPanel) {
			setFaceSuffix(c.layer, 0, edit);
		}
	}
	
	@Override
	public void resize(float max_l, float max_n, float max_o, CompoundEdit edit) {
		// All-zero amounts do nothing. The amounts are used directly as translation and resize
		// offsets.
		if (max_l == 0f && max_n == 0f && max_o == 0f) {
			return;
		}
		
		super.resize(max_l, max_n, max_o, edit);
		
		for (int i = 0; i < pointCount; i++) {
			if (corners[i] != null)	updateCorner(i);
		}		
		
		if (childGroup != null) {
			if (max_l != 0f) {
				Enumeration panels = childGroup.getAllChildren();
				while (panels.hasMoreElements()) {
					Component2 c = (Component2)panels.nextElement();
					if ((c.layer & 8) != 0) {
						c.translate(0f, 0f, max_l, null);
					}
					if ((c.layer & 0xc) == 0 &&
							(c.layer & 0x333) != 0) {	
						c.resize(max_l, 0f, 0f);
						if (!c.selected && (c.layer & 0x220) != 0 &&
								(c.layer & 0xf) == 0) {	
							c.translate(0f, 0f, max_l, null);
						}
					}
					// When depth crosses 900 the panel type no longer matches, so it is swapped
					// through onFaceCleared(2), which adds a top shape on layer 2. Example: depth
					// going from 870 to 960 replaces a ShapeB with a TypeBAPanel.
					if ((c instanceof ShapeB && !(depth < 900f)) | (c instanceof TypeBAPanel && depth < 900f)) {
						removeC(c, edit);
						onFaceCleared(2, edit);
					}
				}
			}
			if (max_n != 0f) {
				Enumeration panels = childGroup.getAllChildren();
				while (panels.hasMoreElements()) {
					Component2 c = (Component2)panels.nextElement();
					if ((c.layer & 2) != 0) {
						c.translate(0f, max_n, 0f, null);
					}
					if ((c.layer & 3) == 0) {
						if ((c.layer & 0x300) != 0) {
							// Children with bits 0x300 and no bits 3 are only removed when an edit
							// is supplied.
							if (edit != null) {
								removeC(c, edit);
							}
						}
						else if ((c.layer & 0x3c) != 0) {
							c.resize(0f, max_n, 0f);
						}
					}
				}
			}
			if (max_o != 0f) {
				Enumeration panels = childGroup.getAllChildren();
				while (panels.hasMoreElements()) {
					Component2 c = (Component2)panels.nextElement();
					if ((c.layer & 0x20) != 0) {
						c.translate(max_o, 0f, 0f, null);
					}
					if ((c.layer & 0xf) != 0 &&
							(c.layer & 0x30) == 0) {
						c.resize(0f, 0f, max_o);
					}
				}
			}
			if (max_o != 0f || max_l != 0f) {
				updateGroupSuffix(15, edit);
			}
		}
	}

	// helpers
	public static boolean isStandardSize(int prefix, float max) {
		// Codes 16 and 32 remove 30 first. Example: 720 with code 16 becomes 690, which is
		// standard.
		if (prefix == 16 | prefix == 32) {
			max -= 30f;
		}
		return max == 600f | max == 690f | max == 780f | max == 870f;
	}
	
	@Override
	public boolean canAccept(float max_l, int prefix) {
		return isSizeSpecial(max_l, prefix);
	}

	public static boolean isSizeSpecial(float max_l, int prefix) {
		// This returns true only when bit 0x10 is set and max_l is 600, 690, 780 or 870.
		if ((prefix & 0x10) != 0) {
			if (max_l == 600f | max_l == 690f | max_l == 780f | max_l == 870f) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean canAttach(float max_o, int prefix) {
		// This returns true only for bit 0x10 with max_o exactly 720.
		if ((prefix & 0x10) != 0) {
			if (max_o == 720f) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isInside(float max_l, int state) {
		boolean b = false;
		// The first matching bit decides. Bit 0x10 needs 360-1800 inclusive in steps of 90, so 450
		// passes and 405 fails (405 % 90 = 45). Bits 0x100 and 0x1000 need 270-1800 only.
		if ((state & 0x10) != 0) {
			if (!(max_l < 360f) && !(max_l > 1800f) && max_l % 90f == 0f) {
				b = true;
			}
		}
		else if ((state & 0x100) != 0) {
			if (!(max_l < 270f) && !(max_l > 1800f)) {
				b = true;
			}
		}
		else if ((state & 0x1000) != 0) {
			if (!(max_l < 270f) && !(max_l > 1800f)) {
				b = true;
			}
		}
		return b;
	}
}
