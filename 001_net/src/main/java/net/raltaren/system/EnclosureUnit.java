/*
 * Models a box-shaped enclosure module drawn as a wireframe over eight corner points, and builds,
 * removes and resizes the parts attached to it. updateShape fills the vertices array from width,
 * height and depth, and the methods that place children read those vertices, so it must have run
 * before faces or children are added. User actions arrive through applyFace and canRemoveFace,
 * which branch on the command string from Appearances. create assembles a unit either inside one
 * CompoundEdit posted for undo or as a locked preview, and faceAdd dispatches face bits to
 * onFaceAdded, onFaceCleared, onLabelSet and createChild. Those add masts, step panels, panels,
 * cabinets and accessories tagged with layer bits that resize and removeC later read.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.Enumeration;

import javax.media.j3d.Node;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class EnclosureUnit extends Cube implements Externalizable {
	private static final long serialVersionUID = 0L;
	/**
	 * Shared by every instance and not final: it sizes the vertices and corners arrays, bounds the
	 * corner loop in resize and is what getSize returns.
	 */
	protected static int pointCount = 8;

	public EnclosureUnit() {
	}

	public EnclosureUnit(float width, float height, float depth, AxisAngle4f rotation, Vector3f position, int appearanceCode) {
		super(width, height, depth, rotation, position, appearanceCode, 0);
	}

	@Override
	protected void createShape() {
		// Six line quads cover the six box faces, using the indices set in updateShape: 0 to 3 on
		// the bottom ring and 4 to 7 on the top, each top index four above the vertex below it.
		shapeGroup = new SceneGroup(9);
		shapeGroup.addLineShape(new int[]{0, 1, 2, 3});
		shapeGroup.addLineShape(new int[]{4, 5, 6, 7});
		shapeGroup.addLineShape(new int[]{0, 3, 7, 4});
		shapeGroup.addLineShape(new int[]{1, 2, 6, 5});
		shapeGroup.addLineShape(new int[]{0, 1, 5, 4});
		shapeGroup.addLineShape(new int[]{2, 3, 7, 6});
		shapeGroup.applyAppearance(null, 1.0f);
		// Point shapes carry face tags: 32 on the x = depth side (vertices 3, 2, 7, 6), and 16 and
		// 48 on the x = 0 side, where 48 is 16 | 32.
		shapeGroup.addPointShape(32, new int[]{3, 2, 7, 6});
		shapeGroup.addPointShape(16, new int[]{0, 1, 4, 5});
		shapeGroup.addPointShape(48, new int[]{0, 1, 4, 5});
		shapeGroup.setSelectedIndex(0);

		innerGroup.addChild(shapeGroup);
	}

	@Override
	protected void updateShape(boolean isNew) {
		// The array is allocated once and reused, but every point is replaced on each call.
		if (vertices == null) {
			vertices = new Point3f[pointCount];
		}
		// x takes depth, y takes height and z takes width; with width 600, height 2000 and depth
		// 800, vertex 2 is (800, 0, 600) and vertex 6 is (800, 2000, 600).
		vertices[0] = new Point3f(0, 0, 0);
		vertices[1] = new Point3f(0, 0, width);
		vertices[2] = new Point3f(depth, 0, width);
		vertices[3] = new Point3f(depth, 0, 0);
		vertices[4] = new Point3f(0, height, 0);
		vertices[5] = new Point3f(0, height, width);
		vertices[6] = new Point3f(depth, height, width);
		vertices[7] = new Point3f(depth, height, 0);

		shapeGroup.updatePoints(vertices);
		if (isNew) {
			// Allocated only for a new shape and only when still null; the entries are left unset
			// here.
			if (corners == null) {
				corners = new Knot2[pointCount];
			}
		}
	}

	@Override
	protected boolean canDelete(Component2 component) {
		// Only these three types may be deleted from the unit; every other component gets false.
		if (component instanceof FlatCar || (component instanceof FrameModule || component instanceof HopperCar)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String[] getNames(int face) {
		StringBuffer buffer = new StringBuffer();
		// Only faces 16 and 32 get the accessory codes; that string holds no spaces, so the split
		// always yields exactly one element.
		boolean accessoryFace = (face == 16) | (face == 32);
		if (accessoryFace) {
			buffer.append("AC0008:AC1008:X00000");
		}
		return buffer.toString().split(" ");
	}

	@Override
	protected void applyFace(int n) {
		String t = Appearances.getCommand();
		if (t.equals("SZ")) {
			// SZ and DM react only to faces carrying bit 0x10 or 0x20, that is 16, 32 or 48.
			if ((n & 0x30) != 0) {
				Appearances.selectFace(this, n);
				Appearances.setStatusText("Systemmaß ändern");
			}
		} else if (t.equals("DM")) {
			if ((n & 0x30) != 0) {
				Appearances.selectFace(this, n);
				Appearances.setStatusText("Modul löschen");
			}
		} else if (t.startsWith("E")) {
			// The variant is read from Appearances.commandVariant here, while canRemoveFace tests
			// the command string itself.
			if (Appearances.commandVariant.equals("EA") | Appearances.commandVariant.equals("EC")) {
				if (n == 4) {
					// The module is placed at the world position of vertex 0 for face 4 or of
					// vertex 1 for face 8; this call passes false, while canRemoveFace passes true
					// for the same placement.
					Point3f p = new Point3f(vertices[0]);
					transform.transform(p);
					Vector3f v = new Vector3f(p);
					Appearances.placeModule(this, n, width, height, depth, rotation, v, false);
				} else if (n == 8) {
					Point3f p = new Point3f(vertices[1]);
					transform.transform(p);
					Vector3f v = new Vector3f(p);
					Appearances.placeModule(this, n, width, height, depth, rotation, v, false);
				}
			}
			boolean accessoryFace = (n == 16) | (n == 32);
			if (accessoryFace) {
				Appearances.setActiveCube((Cube) null);
				Appearances.selectFace(this, n);
				Appearances.setStatusText("Zubehör ändern");
			}
		}

	}

	@Override
	protected boolean canRemoveFace(int n) {
		// mode records n before any branch runs, so it is updated even when false is returned.
		mode = n;
		String t = Appearances.getCommand();
		if (t.equals("SZ")) {
			Appearances.startResize(this);
			return true;
		} else if (t.startsWith("E")) {
			if (t.equals("EA") | t.equals("EC")) {
				if (n == 4) {
					Point3f p = new Point3f(vertices[0]);
					transform.transform(p);
					Vector3f v = new Vector3f(p);
					Appearances.placeModule(this, n, width, height, depth, rotation, v, true);
					return true;
				} else if (n == 8) {
					Point3f p = new Point3f(vertices[1]);
					transform.transform(p);
					Vector3f v = new Vector3f(p);
					Appearances.placeModule(this, n, width, height, depth, rotation, v, true);
					return true;
				}
			}
			boolean accessoryFace = (n == 16) | (n == 32);
			if (accessoryFace) {
				if (Appearances.isMirrored()) {
					// XOR with 0x30 swaps 16 and 32 (16 ^ 0x30 = 32), and the swapped value also
					// selects the names offered.
					mode = mode ^ 0x30;
				}
				Appearances.showAccessoryChoice(this, mode, getNames(mode));
				return true;
			}
		}
		return false;
	}

	@Override
	public int getSize() {
		return pointCount;
	}

	/**
	 * Returns the new unit only when isUndoable is set; the preview path returns null and exposes
	 * the unit through Appearances.previewCube instead.
	 */
	public static EnclosureUnit create(Cube neighbor0, Cube neighbor1, Cube neighbor2, Cube neighbor3, int spaceFaces, float width,
			float height, float depth, AxisAngle4f angle, Vector3f vector, int appearenceCode, boolean isUndoable, Knot2[] corners,
			int flags) {

		EnclosureUnit enclosurePart;

		if (isUndoable) {
			CompoundEdit edit = new CompoundEdit();

			enclosurePart = new EnclosureUnit(width, height, depth, angle, vector, appearenceCode);
			enclosurePart.flags = flags;
			// 0xF ^ spaceFaces flips the low four bits and keeps the higher ones, so spaceFaces
			// 0x15 gives 0x1A.
			enclosurePart.setCState(0xF ^ spaceFaces, edit);
			enclosurePart.add(edit, true);
			// XOR with 0x30 flips bits 0x10 and 0x20, so 0x15 becomes 0x25.
			enclosurePart.setCorners(spaceFaces ^ 0x30, corners, edit);
			enclosurePart.faceAdd(spaceFaces, edit);

			// Each neighbour that is present toggles one state bit: neighbor0 bit 2, neighbor1 bit
			// 1, neighbor2 bit 8 and neighbor3 bit 4; null neighbours are skipped.
			if (neighbor0 != null) {
				neighbor0.setCState(neighbor0.state ^ 2, edit);
			}
			if (neighbor1 != null) {
				neighbor1.setCState(neighbor1.state ^ 1, edit);
			}
			if (neighbor2 != null) {
				neighbor2.setCState(neighbor2.state ^ 8, edit);
			}
			if (neighbor3 != null) {
				neighbor3.setCState(neighbor3.state ^ 4, edit);
			}
			enclosurePart.connectSides(neighbor1, neighbor3, edit);
			// These tests read the unit's own state after the setCState call above has changed it.
			if (neighbor3 != null && (enclosurePart.state & 8) != 0) {
				enclosurePart.connectNeighbor(8, neighbor3, edit);
			}
			if (neighbor2 != null && (enclosurePart.state & 4) != 0) {
				neighbor2.connectNeighbor(8, enclosurePart, edit);
			}

			enclosurePart.addPiece(enclosurePart.getFaceCount(), edit);
			// Ending the compound edit stops it from absorbing later edits and lets the posted
			// edit be undone as one step.
			edit.end();
			System180.undoSupport.postEdit(edit);
		} else {
			enclosurePart = new EnclosureUnit(width, height, depth, angle, vector, appearenceCode);
			// The preview is locked and added with a null edit, so no undo record is made; locked2
			// also keeps addConnectors from applying the panel template or the face suffix.
			enclosurePart.setLocked2(true);
			enclosurePart.add(null, false);

			Appearances.previewCube = enclosurePart;

			enclosurePart.faceAdd(spaceFaces, null);
			enclosurePart.setFaceAppearance(0xFFF, 0xA210, 0, null);
		}

		return isUndoable ? enclosurePart : null;
	}

	@Override
	public void onUpdate(float y, int mode) {
		// Uses exact float equality, and forwards only to ShapeB children whose layer has bit 1
		// set.
		if (position.y == y) {
			for (Enumeration e = getComponents(); e.hasMoreElements();) {
				Object obj = e.nextElement();
				if (obj instanceof ShapeB && (((ShapeB) obj).layer & 1) != 0) {
					((ShapeB) obj).onUpdate(y, mode);
				}
			}
		}
	}

	@Override
	public void faceAdd(int spaceFaces, CompoundEdit edit) {
		// The faces tests below read the field after faceXOr has run. For example, spaceFaces 0x05
		// with faces bit 1 set calls onFaceAdded(53), onFaceCleared(49) and onLabelSet(52).
		faceXOr(spaceFaces, edit);

		if ((spaceFaces & 4) != 0 && (faces & 1) != 0) {
			onFaceAdded(53, edit);
		}
		if ((spaceFaces & 4) != 0 && (faces & 2) != 0) {
			onFaceAdded(54, edit);
		}
		if ((spaceFaces & 8) != 0 && (faces & 1) != 0) {
			onFaceAdded(57, edit);
		}
		if ((spaceFaces & 8) != 0 && (faces & 2) != 0) {
			onFaceAdded(58, edit);
		}

		if ((spaceFaces & 1) == 1) {
			onFaceCleared(49, edit);
		}
		if ((spaceFaces & 2) == 2) {
			onFaceCleared(50, edit);
		}

		if ((spaceFaces & 4) == 4) {
			onLabelSet(52, null, edit);
		}
		if ((spaceFaces & 8) == 8) {
			onLabelSet(56, null, edit);
		}

		if ((spaceFaces & 0x10) != 0) {
			// The accessory goes on face 32 when Appearances.isMirrored() is true and on face 16
			// otherwise.
			createChild(Appearances.isMirrored() ? 32 : 16, "AC0008:X00000", null);
		}
	}

	private int resolveCode(int face, String code, boolean refuse2) {
		// "AC" maps to 816 (0x330), and any other code returns the face unchanged.
		if (code.equals("AC")) {
			return 816;
		} else {
			return face;
		}
	}

	@Override
	protected Component2 createChild(int face, String code, CompoundEdit edit) {

		// code needs at least two characters or substring throws; codes not starting with AC
		// return null and change nothing.
		String t = code.substring(0, 2);
		if (!t.equals("AC")) {
			return null;
		}

		int layer_mask = resolveCode(face, t, false);
		boolean rightHandDrive = Appearances.getColorCode() == 2577;

		Component2 component = null;
		// Removes every child whose low nibble is empty and whose layer shares a bit with 0x330. A
		// ValveV on layer 16 or 32 is removed, but a layer 0x11 panel is kept.
		for (Enumeration e = getComponents(); e.hasMoreElements();) {
			component = (Component2) e.nextElement();
			if (((component.layer & 0x0F) == 0) && ((component.layer & layer_mask) != 0)) {
				removeC(component, edit);
			}
		}

		if (code.startsWith("AC")) {

			// Face 16 puts the CarAssembly at vertex 0 moved by width / 2 along z, with a ValveV
			// at vertex 2 on layer 32; face 32 mirrors this from vertex 2 and puts the ValveV at
			// vertex 0 on layer 16.
			if (face == 16) {
				Vector3f vector = new Vector3f(vertices[0].x, vertices[0].y, vertices[0].z + width / 2);
				component = new CarAssembly(width, height, depth, identityRotation, vector, appearanceCode);
				((CarAssembly) component).buildChildren(784, code, edit);
				if (rightHandDrive) {
					component.addOption(Appearances.colorOption, null);
				}
				component.tag = code;
				addC(component, edit);

				ValveV comp = new ValveV(width, height, depth, flipRotation, new Vector3f(vertices[2]), appearanceCode);
				comp.setLayer(32);
				addC(comp, edit);

			} else if (face == 32) {
				Vector3f vector = new Vector3f(vertices[2].x, vertices[2].y, vertices[2].z - width / 2);
				component = new CarAssembly(width, height, depth, flipRotation, vector, appearanceCode);
				((CarAssembly) component).buildChildren(800, code, edit);
				if (rightHandDrive) {
					component.addOption(Appearances.colorOption, null);
				}
				component.tag = code;
				addC(component, edit);

				ValveV comp = new ValveV(width, height, depth, identityRotation, new Vector3f(vertices[0]), appearanceCode);
				comp.setLayer(16);
				addC(comp, edit);
			}

		}

		// Every path returns null, including after components have been added.
		return null;
	}

	@Override
	public boolean hasFace(int face) {
		// Reports every face as present.
		return true;
	}

	@Override
	protected void removeByPrefix(String prefix, CompoundEdit edit) {
	}

	@Override
	protected void onFaceAdded(int n, CompoundEdit edit) {
		boolean b = Appearances.getColorCode() == 2577 ? true : false;
		int code = b ? 3329 : 2561;

		// Traces: 53 (0x35) gives start vertex 0 and layer 5, 54 (0x36) gives vertex 4 and layer
		// 6, 57 (0x39) gives vertex 1 and layer 9, and 58 (0x3A) gives vertex 5 and layer 10.
		int s = (n & 4) != 0 ? 0 : 1;
		int e = (n & 4) != 0 ? 3 : 2;
		if ((n & 2) != 0) {
			s += 4;
			e += 4;
		}
		// The mast is 8 shorter than depth and shifted 4 along x, which leaves 4 of clearance at
		// each end.
		Component2 component = new Mast(depth - 8.0f);
		component.setPosition(vertices[s].x + 4.0f, vertices[s].y, vertices[s].z);
		component.setLayer(n & 0xF);
		addC(component, edit);
	}

	@Override
	public void onFaceCleared(int n, CompoundEdit edit) {
		addConnectors(n, appearanceCode, edit);
	}

	public void addConnectors(int spaceFaces, int appearenceCode, CompoundEdit edit) {
		Component2 component;

		// Bit 2 chooses the top ring (vertices 4 and 7) over the bottom ring (0 and 3). 49 (0x31)
		// gives panels on layers 0x11 and 0x21 plus a ShapeB on layer 1; 50 (0x32) gives 0x12,
		// 0x22 and layer 2 with the CM1000 option.
		int s = (spaceFaces & 2) != 0 ? 4 : 0;
		int e = (spaceFaces & 2) != 0 ? 7 : 3;

		if ((spaceFaces & 0x10) != 0) {
			// flags bit 2 sets the direction of a 1-unit nudge along x, and the 0x20 panel below
			// uses the opposite sign.
			int sign = (flags & 2) != 0 ? 1 : -1;
			component = new StepPanel(width);
			component.setPosition(vertices[s].x + sign, vertices[s].y, vertices[s].z);
			component.setLayer(spaceFaces & 0x13);
			addC(component, edit);
		}
		if ((spaceFaces & 0x20) != 0) {
			int sign = (flags & 2) != 0 ? -1 : 1;
			component = new StepPanel(width);
			component.setRotationDegrees(0, 0, 180);
			component.setPosition(vertices[e].x - sign, vertices[e].y, vertices[e].z);
			component.setLayer(spaceFaces & 0x23);
			addC(component, edit);
		}

		// both or neither of the 0x10/0x20 bits set
		if ((spaceFaces & 0x30) == 0x30 || (spaceFaces & 0x30) == 0) {
			component = new ShapeB(width, depth, appearenceCode);
			// Centres the ShapeB on vertex s using half of the component's own depth, height and
			// width.
			component.setPosition(vertices[s].x + component.depth / 2, vertices[s].y + component.height / 2, vertices[s].z + component.width / 2);
			component.setLayer(spaceFaces & 3);
			if ((spaceFaces & 2) != 0) {
				component.addOption(new Option("CM1000"), null);
			}

			((ShapeB) component).rebuild(locked2 ? null : Appearances.getPanelTemplate());

			addC(component, edit);

			// The suffix is set only when the unit is not locked and width is at least 810 or
			// depth is at least 780; removeC later resets it to 0 when the ShapeB is removed.
			if (!locked2 && (!(width < 810) || !(depth < 780))) {
				setFaceSuffix(component.layer, 1, edit);
			}
		}

	}

	@Override
	protected void onLabelSet(int n, String prefix, CompoundEdit edit) {
		Component2 component;
		// Trace for 56 (0x38): bit 4 is clear, so s = 1 and e = 2, and the panels get layers 56 &
		// 0x1C = 0x18 and 56 & 0x2C = 0x28.
		int s = (n & 4) != 0 ? 0 : 1;
		int e = (n & 4) != 0 ? 3 : 2;

		if ((n & 0x10) != 0) {
			// flags bit 1 swaps the 3 and 5 offsets between the two sides.
			int offset = (flags & 1) != 0 ? 3 : 5;

			component = new StepPanel(height);
			component.setRotationDegrees(-90, 0, 0);
			component.setPosition(vertices[s].x - offset, vertices[s].y, vertices[s].z);
			component.setLayer(n & 0x1C);
			addC(component, edit);
		}
		if ((n & 0x20) != 0) {
			int offset = (flags & 1) != 0 ? 5 : 3;
			component = new StepPanel(height);
			component.setRotationDegrees(-90, 0, 180);
			component.setPosition(vertices[e].x + offset, vertices[e].y, vertices[e].z);
			component.setLayer(n & 0x2C);
			addC(component, edit);
		}

		// The cabinet is 8 deeper than the unit, and its variant keeps n in the low bits: 52 gives
		// 0x10034.
		if ((n & 0x30) == 0x30 || (n & 0x30) == 0) {
			component = new Cabinet2(0, height, depth + 8.0f, identityRotation, new Vector3f(vertices[s]),
					appearanceCode);
			((Cabinet2) component).setVariant(0x10000 | n, false);
			addC(component, edit);
		}
	}

	@Override
	public void refreshChild(Component2 component) {
		// Components with appearance code 2561 are left alone.
		if (component.appearanceCode == 2561) {
		} else {
			if (component instanceof FrameProfile2) {
				// Walks up the scene graph to the nearest CarAssembly; if none is found, the
				// profile itself is edited.
				for (Node parent = component.getParent(); parent != null; parent = parent.getParent()) {
					if (parent instanceof CarAssembly) {
						component = (CarAssembly) parent;
						break;
					}
				}
			}
			Appearances.editComponent(component);
		}
	}

	@Override
	public void removeC(Component2 component, CompoundEdit edit) {
		super.removeC(component, edit);

		// Preview changes made with a null edit leave the face suffix as it is.
		if (edit != null) {
			if (component instanceof ShapeB) {
				setFaceSuffix(component.layer, 0, edit);
			}
		}
	}

	@Override
	public String getTypeName() {
		return null;
	}

	@Override
	public void resize(float dx, float dy, float dz, CompoundEdit edit) {
		// A zero delta on every axis does nothing.
		if (dx != 0 || dy != 0 || dz != 0) {
			super.resize(dx, dy, dz, edit);
			for (int k = 0; k < pointCount; k++) {
				updateCorner(k);
			}

			if (childGroup != null) {
				if (dz != 0) {
					Enumeration enumeration = childGroup.getAllChildren();
					while (enumeration.hasMoreElements()) {
						Component2 component = (Component2) enumeration.nextElement();
						// A child can match several of these tests: bit 0x20 moves it by dz along
						// x, a low-nibble layer without 0x30 bits is resized by dz, and bits 0x300
						// resize it too.
						if ((component.layer & 0x20) != 0) {
							component.translate(dz, 0, 0, null);
						}
						if ((component.layer & 0xF) != 0) {
							if ((component.layer & 0x30) == 0) {
								component.resize(0, 0, dz);
							}
						}
						if ((component.layer & 0x300) != 0) {
							component.resize(0, 0, dz);
						}
					}
				}

				// A change in dy alone does not refresh the group suffix.
				if (dz != 0 || dx != 0) {
					updateGroupSuffix(15, edit);
				}
			}
		}
	}

	@Override
	public boolean canAccept(float y, int mode) {
		return isAllowedSize(y, mode);
	}

	/**
	 * Bits are tested in priority order, and only the first set bit is used. Mode 0x110 with size
	 * 700 fails the 0x10 list and returns false without the 0x100 range check.
	 */
	static public boolean isAllowedSize(float size, int mode) {

		if ((mode & 0x10) != 0) {
			boolean m6 = (size == 600f) | (size == 690) | (size == 780f) | (size == 870f);
			if (m6) {
				return true;
			}
		} else if ((mode & 0x100) != 0) {
			if (!(size < 600 || (size > 870))) {
				return true;
			}
		} else if ((mode & 0x1000) != 0) {
			if (!(size < 600 || (size > 1800))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean canAttach(float y, int n) {
		// Exact float comparison, so only 720.0 is accepted.
		if (y == 720.0f) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isInside(float y, int n) {
		// Exact float comparison, so only 409.0 is accepted.
		if (y == 409.0f) {
			return true;
		}
		return false;
	}
}
