/*
 * Models a box whose eight corners span x from 0 to depth, y from 0 to height and z from 0 to
 * width. Face masks use bit 1 for y = 0, 2 for y = height, 4 for z = 0, 8 for z = width, 0x10 for
 * x = 0 and 0x20 for x = depth. The static create positions a panel, sets its knots and faces, and
 * updates neighbours, while faceAdd fans out to onFaceChange, onFaceEdit and onFaceCommand, which
 * place child parts at corners. Hit tests act on the current mode string, and resize moves or
 * stretches each child by its face bits.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.Iterator;
import java.util.MissingResourceException;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

public class EA extends FurnitureModule implements Externalizable {

	private static final long serialVersionUID = 0L;
	
	/**
	 * Sizes the corners and knots arrays and is what getDefaultSize reports; being static and
	 * non-final, a change reaches every instance.
	 */
	protected static int pointCount = 8;

	/**
	 * The marker face and the x offset create applies for faces 16 and 32; as a bit it equals
	 * 0x20, so FACE_OFFSET | 16 is 0x30.
	 */
	static final int FACE_OFFSET = 32;

	public EA() {
	}

	public EA(float width, float height, float depth, AxisAngle4f rotation, Vector3f translation, int appearanceCode, int type) {
		super(width, height, depth, rotation, translation, appearanceCode, type);
	}

	@Override
	protected void buildParts() {
		attachmentGroup = new DimensionGroup(12);
		// ALLOW_CHILDREN_EXTEND lets children be added once the group is live, and
		// ENABLE_PICK_REPORTING keeps the group in pick paths.
		attachmentGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		attachmentGroup.setCapability(BranchGroup.ENABLE_PICK_REPORTING);
		
		// One attachment per box side, as indices into the corners that updateGeometry fills:
		// {0,1,2,3} is y = 0, {4,5,6,7} y = height, {3,0,4,7} z = 0, {1,2,6,5} z = width,
		// {0,1,5,4} x = 0 and {2,3,7,6} x = depth.
		attachmentGroup.addAttachment(new int[]{0, 1, 2, 3});
		attachmentGroup.addAttachment(new int[]{4, 5, 6, 7});
		attachmentGroup.addAttachment(new int[]{3, 0, 4, 7});
		attachmentGroup.addAttachment(new int[]{1, 2, 6, 5});
		attachmentGroup.addAttachment(new int[]{0, 1, 5, 4});
		attachmentGroup.addAttachment(new int[]{2, 3, 7, 6});
		attachmentGroup.setAppearance2(null, 1.F);

		attachmentGroup.addMarker(FACE_OFFSET, FACE_OFFSET, new int[]{3, 2, 7, 6});
		attachmentGroup.addMarker(16, 16, new int[]{0, 1, 4, 5});
		attachmentGroup.addMarker(2, FACE_OFFSET | 16, new int[]{0, 1, 4, 5});
		attachmentGroup.addMeasure(4, new int[]{0, 1, 3, 4});
		attachmentGroup.addMeasure(1, new int[]{0, 1, 3, 4});
		attachmentGroup.addMeasure(2, new int[]{0, 1, 3, 4});
		attachmentGroup.setMode(0);
		pivotGroup.addChild(attachmentGroup);
	}

	@Override
	protected void updateGeometry(boolean setKn) {
		// The array is made once, but every call stores eight new Point3f objects, so earlier
		// references keep the old size.
		if (corners == null) {
			corners = new Point3f[pointCount];
		}

		// Worked case: width 600, height 720 and depth 560 put corner 2 at (560, 0, 600) and
		// corner 6 at (560, 720, 600).
		corners[0] = new Point3f(0.F, 0.F, 0.F);
		corners[1] = new Point3f(0.F, 0.F, width);
		corners[2] = new Point3f(depth, 0.F, width);
		corners[3] = new Point3f(depth, 0.F, 0.F);
		corners[4] = new Point3f(0.F, height, 0.F);
		corners[5] = new Point3f(0.F, height, width);
		corners[6] = new Point3f(depth, height, width);
		corners[7] = new Point3f(depth, height, 0.F);

		attachmentGroup.updatePoints(corners);

		if (setKn) {
			if (knots == null) {
				knots = new Knot2[pointCount];
			}
		}
	}

	@Override
	protected void adjustKnots() {
		// Face set 7 repositions the knots on the z = 0 side, 11 those on the z = width side; 267
		// the four top knots and the bottom ones at z = width.
		if (ownFaces == 7) {
			positionKnot(4);
			positionKnot(7);

			positionKnot(0);
			positionKnot(3);
		}

		if (ownFaces == 11) {
			positionKnot(5);
			positionKnot(6);

			positionKnot(1);
			positionKnot(2);
		}

		if (ownFaces == 267) {
			positionKnot(4);
			positionKnot(7);

			positionKnot(5);
			positionKnot(6);

			positionKnot(1);
			positionKnot(2);
		}
	}

	@Override
	public String[] getOptionNames(int face) {
		StringBuilder sb = new StringBuilder();

		// Only faces 16 and 32 collect names, each pair picking at most one name.
		if (face == 16 | face == 32) {
			int faceFlag = getFurnishFlags();
			boolean available = false;
			// Bit 0x20 wins over 0x10 and bit 2 over 1; the names join with colons into one token.
			String name = (faceFlag & 0x20) != 0 ? "D_0004:" : (faceFlag & 0x10) != 0 ? "S20004:" : null;
			if (name != null) {
				sb.append(name);
				available = true;
			}
			name = (faceFlag & 2) != 0 ? "D_0008:" : (faceFlag & 1) != 0 ? "S20008:" : null;
			if (name != null) {
				sb.append(name);
				available = true;
			}
			if (available)
				sb.append("X00000 ");
		}

		// Worked case: flags 0x21 build "D_0004:S20008:X00000 ", and splitting at the trailing
		// space yields the single token "D_0004:S20008:X00000".
		return sb.toString().split(" ");
	}

	@Override
	protected boolean hitTestKnot(int face, Point3d intersect) {
		// Each branch returns true when it handled the hit. An unknown mode, or a branch whose
		// face test fails, falls through to false.
		String mode = bi.getCurrentMode();

		// In PP any face counts as handled, but only faces with bit 0x10 or 0x20 are made active.
		if (mode.equals("PP")) {
			if ((face & 0x30) != 0) {
				AppearanceFactory.setActive(this, face);
			}
			return true;

		} else if (mode.equals("SZ")) {
			// A missing message key only skips the tooltip; the hit still counts as handled.
			if ((face & 0x30) != 0) {
				try {
					String s = System180.fallbackMessages.getString("SLIDER.FUNCTION.MODE_SZ");
					AppearanceFactory.showTooltip(s);
				} catch (MissingResourceException e) {
				}
				return true;
			}

		} else if (mode.equals("DM")) {
			if ((face & 0x30) != 0) {
				AppearanceFactory.setActive(this, face);
				try {
					String s = System180.fallbackMessages.getString("SLIDER.FUNCTION.MODE_DM");
					AppearanceFactory.showTooltip(s);
				} catch (MissingResourceException e) {
				}
				return true;
			}

		} else if (mode.equals("CM") | mode.equals("TX")) {
			AppearanceFactory.setActive(this, face);
			return true;

		} else if (mode.equals("FU")) {
			AppearanceFactory.setActive(this, face);
			if (face == 16 | face == 32) {
				try {
					String s = System180.fallbackMessages.getString("SLIDER.ACC.CHG");
					AppearanceFactory.showTooltip(s);
				} catch (MissingResourceException e) {
				}
			}
			return true;

		} else if (mode.startsWith("E")) {
			// E modes handle only faces 4 and 8, passing 0 where hitTestFace passes 1; any other
			// face clears the hover and reports no hit.
			if (face == 4) {
				AppearanceFactory.attachToFace(this, face, null, 0);
				return true;
			}

			if (face == 8) {
				AppearanceFactory.attachToFace(this, face, null, 0);
				return true;
			}

			AppearanceFactory.clearHover();
		}

		return false;
	}

	@Override
	protected boolean hitTestFace(int face, Point3d intersect) {
		// The face goes into the int field mode; the local String declared next shadows it, so
		// this.mode below means that stored face.
		mode = face;

		String mode = bi.getCurrentMode();
		if (mode.equals("SZ")) {
			AppearanceFactory.setCurrentSize(this);
			return true;
		}

		if (mode.equals("FU")) {
			if ((face & 0x30) != 0) {
				if (AppearanceFactory.isShiftDown()) {
					// Shift flips both x-side bits of the stored face, so 16 becomes 32; the call
					// below still passes the unflipped face.
					this.mode ^= 0x30;
				}

				bi.applyToElement(this, face, intersect, getOptionNames(face));
				return true;
			}

		} else if (mode.startsWith("E")) {
			if (face == 4) {
				AppearanceFactory.attachToFace(this, face, null, 1);
				return true;
			}

			if (face == 8) {
				AppearanceFactory.attachToFace(this, face, null, 1);
				return true;
			}
		}

		return false;
	}

	@Override
	protected Component2 createComponent(int face, String cmd, CompoundEdit edit) {
		String subString = cmd.substring(0, 2);
		String suffix = cmd.substring(cmd.length() - 6);
		boolean pb0301 = bi.getMetalMode() == 2577;

		Component2 created = null;

		if (cmd.startsWith("D_")) {
			// The mask is characters 4 and 5: "D_0008:X00000" gives 8 and "D_0004:..." gives 4.
			// Non-digits there make parseInt throw NumberFormatException.
			int mask = Integer.parseInt(cmd.substring(4, 6));

			// Mask 4 on a panel without bit 4 in ownFaces is forwarded to the neighbour, as mask 8
			// there.
			if (mask == 4 && (ownFaces & 4) == 0) {
				FurnitureModule neighbour = AppearanceFactory.findMatchingEntity(this, 4, 8);
				if (neighbour != null) {
					// The neighbour's result is ignored, so a forwarded command returns null.
					neighbour.createComponent(face, "D_0008:X00000", edit);
				}

			} else {
				Iterator iter = getChildren();
				while (iter.hasNext()) {
					Component2 next = (Component2) iter.next();
					if (next instanceof S2 && (next.faces & mask) != 0) {

						if ((next.faces & 8) != 0) {
							FurnitureModule neighbour = AppearanceFactory.findMatchingEntity(this, 8, 4);
							// A S2 on face 8 stays when the neighbour on that side has flag
							// 816.
							if (neighbour != null && neighbour.isLocked(816)) {
								continue;
							}
						}

						removeC(next, edit);

						/** Replace with drawer panel */
						int i = (next.faces & 4) != 0 ? 0 : 1;
						// Goes to corner 0 when the old part had bit 4, else corner 1, moved 3
						// along x, and inherits the old part's faces; created holds the last part
						// made.
						created = new D_(height, depth - 4.F);
						created.setRotation(-90.F, 0, 90.F);
						created.setTranslation(corners[i].x + 3.F, corners[i].y, corners[i].z);
						created.setFaces(next.faces);

						if (pb0301) {
							created.addOption(AppearanceFactory.optionPb, null);
						}

						addC(created, edit);
					}
				}

				AppearanceFactory.refreshMode();
			}

		} else if (cmd.startsWith("S2")) {
			int mask = Integer.parseInt(cmd.substring(4, 6));

			if (mask == 4 && (ownFaces & 4) == 0) {
				FurnitureModule neighbour = AppearanceFactory.findMatchingEntity(this, 4, 8);
				if (neighbour != null) {
					neighbour.createComponent(face, "S20008:X00000", edit);
				}

			} else {
				Iterator iter = getChildren();
				while (iter.hasNext()) {
					Component2 next = (Component2) iter.next();
					if (next instanceof D_ && (next.faces & mask) != 0) {

						removeC(next, edit);

						int i = (next.faces & 4) != 0 ? 0 : 1;
						// Taller by nothing but deeper by 8, with this panel's appearance code,
						// and centred on the corner by half its own size; moveComponent runs
						// before addC.
						created = new S2(height, depth + 8.F, appearanceCode);
						created.setTranslation(corners[i].x + created.depth / 2, corners[i].y + created.height / 2,
								corners[i].z + created.width / 2);
						created.setFaces(next.faces);

						moveComponent(created, edit);
						addC(created, edit);
					}
				}

				AppearanceFactory.refreshMode();
			}
		}

		return created;
	}

	@Override
	public int getDefaultSize() {
		return pointCount;
	}

	public static EA create(FurnitureModule other01, FurnitureModule other30, FurnitureModule other04, FurnitureModule other08, int face, float width, float height, float depth,
			AxisAngle4f rotation, Vector3f translation, int appearanceCode, boolean finish, Knot2[] knots, int shift, CompoundEdit edit) {
		int type = 0;

		// Faces 16 and 32 make a type-2 panel 30 shallower, so depth 600 becomes 570; the face and
		// attachment lookups shift by 15 for that type.
		if (face == 16 | face == 32) {
			type = 2;
			depth -= 30.F;
		}

		int buildFaces = 0;

		// The offset (0, 0, -width) is turned by the rotation, and only its x and z move the
		// origin.
		if (face == 7) {
			Point3f p = new Point3f(0, 0, -width);
			Transform3D transform = new Transform3D();
			transform.setRotation(rotation);
			transform.transform(p);
			translation = new Vector3f(translation.x + p.x, translation.y, translation.z + p.z);
			buildFaces = 7;

		} else if (face == 11) {
			buildFaces = 11;

		} else if (face == 16) {
			// Face 16 shifts by (-32, 0, 15) turned by the rotation and uses ROTATE_MINUS_90_Y;
			// face 32 uses (32, 0, -15) and ROTATE_QUARTER. Both build faces 267, which is 0x100 |
			// 8 | 2 | 1.
			Point3f p = new Point3f(-EA.FACE_OFFSET, 0, 15.F);
			Transform3D transform = new Transform3D();
			transform.setRotation(rotation);
			transform.transform(p);
			translation = new Vector3f(translation.x + p.x, translation.y, translation.z + p.z);

			rotation = AppearanceFactory.multiplyRotations(rotation, AppearanceFactory.ROTATE_MINUS_90_Y);

			buildFaces = 267;

		} else if (face == 32) {
			Point3f p = new Point3f(EA.FACE_OFFSET, 0, -15.F);
			Transform3D transform = new Transform3D();
			transform.setRotation(rotation);
			transform.transform(p);
			translation = new Vector3f(translation.x + p.x, translation.y, translation.z + p.z);

			rotation = AppearanceFactory.multiplyRotations(rotation, AppearanceFactory.ROTATE_QUARTER);

			buildFaces = 267;
		}

		// Order for a finished panel: add, setKnots, faceAdd, the neighbour updates, applyCommand,
		// then the size-driven suffix update.
		if (finish) {
			EA panel = new EA(width, height, depth, rotation, translation, appearanceCode, type);
			panel.flags = shift;

			// Door faces set connectedFaces 4; any other face is XORed with 0xf, so face 7 gives 8 and
			// face 11 gives 4.
			panel.setCState((face & 0x30) != 0 ? 4 : 0xf ^ face, edit);

			panel.add(true, edit);
			panel.setKnots(buildFaces, knots, edit);
			panel.faceAdd(buildFaces, edit);

			if ((face & 0x30) != 0 && other30 != null) {
				other30.setCState(face, edit);
			}

			// Neighbour bits are toggled with XOR, so the same call made twice restores their
			// connectedFaces.
			if (other01 != null) {
				other01.setCState(other01.connectedFaces ^ 2, edit);
			}

			if (other04 != null) {
				other04.setCState(other04.connectedFaces ^ 8, edit);
				// At depth 780 or more, other04 and other08 also get suffix updates for face sets
				// 10 (8 | 2) and 6 (4 | 2).
				if (!(other04.depth < 780.F)) other04.updateSuffixesFor(10, 1, edit);
			}

			if (other08 != null) {
				other08.setCState(other08.connectedFaces ^ 4, edit);
				if (!(other08.depth < 780.F)) other08.updateSuffixesFor(6, 1, edit);
			}

			panel.applyCommand(panel.getFaceMask(), edit);

			// Here & binds before |, giving 0x30 | (ownFaces & 2) for widths from 810 and 14 for
			// depths from 780; width 900, depth 600 and ownFaces with bit 2 give 0x32. The update is
			// passed null rather than edit.
			int faceSet = (panel.width < 810.F ? 0 : 0x30 | panel.ownFaces & 2) | (panel.depth < 780.F ? 0 : 14);
			if (faceSet != 0) {
				panel.updateSuffixesFor(faceSet, 1, null);
			}

			return panel;
		}

		EA panel = new EA(width, height, depth, rotation, translation, appearanceCode, type);
		panel.flags = shift;
		panel.setSelected(true);
		panel.add(false, null);
		AppearanceFactory.hoveredModule = panel;

		panel.faceAdd(buildFaces, null);

		panel.applyAppearanceMode(0x0fff, 0xa210, 0, null);

		// Preview path: the panel is selected and kept in AppearanceFactory.hoveredModule, but the caller
		// always gets null; only a finished panel is returned.
		return null;
	}

	@Override
	public void update(float top, int band) {
		// Only when this panel sits at top are B_ children given the new top, raised by
		// height.
		if (translation.y == top) {
			Iterator iter = getChildren();
			while (iter.hasNext()) {
				Object o = iter.next();
				if (o instanceof B_) {
					((B_) o).update(height + top, band);
				}
			}
		}
	}

	@Override
	public void setKnots(int face, Knot2[] knots, CompoundEdit edit) {
		// A corner pair is copied from the given knots only when that array is non-null and the
		// face lacks one of the two bits the pair touches; otherwise new knots are created. A
		// type-2 panel always creates top knots 4 to 7. Worked case: face 7 (4 | 2 | 1) creates 0,
		// 3, 4 and 7 and copies 1, 2, 5 and 6. The copies write into this.knots, which
		// updateGeometry allocates when setKn is true.
		if (knots != null && type != 2 && ((face & 4) == 0 || (face & 2) == 0)) {
			this.knots[4] = knots[4];
			this.knots[7] = knots[7];
		} else {
			createKnot(4, 0, edit);
			createKnot(7, 0, edit);
		}

		if (knots != null && type != 2 && ((face & 8) == 0 || (face & 2) == 0)) {
			this.knots[5] = knots[5];
			this.knots[6] = knots[6];
		} else {
			createKnot(5, 0, edit);
			createKnot(6, 0, edit);
		}

		if (knots != null && ((face & 4) == 0 || (face & 1) == 0)) {
			this.knots[0] = knots[0];
			this.knots[3] = knots[3];
		} else {
			createKnot(0, 0, edit);
			createKnot(3, 0, edit);
		}

		if (knots != null && ((face & 8) == 0 || (face & 1) == 0)) {
			this.knots[1] = knots[1];
			this.knots[2] = knots[2];
		} else {
			createKnot(1, 0, edit);
			createKnot(2, 0, edit);
		}
	}

	@Override
	public void faceAdd(int face, CompoundEdit edit) {
		// The XOR runs first, so the ownFaces tests below see this face already applied.
		faceXOr(face, edit);

		// Each code's bits 4 and 2 pick the corner in onFaceChange: 53 (0x35) corner 0, 54 (0x36)
		// corner 4, 57 (0x39) corner 1, 58 (0x3a) corner 5.
		if ((face & 4) != 0 && (ownFaces & 1) != 0) onFaceChange(53, edit);
		if ((face & 4) != 0 && (ownFaces & 2) != 0) onFaceChange(54, edit);

		if ((face & 8) != 0 && (ownFaces & 1) != 0) onFaceChange(57, edit);
		if ((face & 8) != 0 && (ownFaces & 2) != 0) onFaceChange(58, edit);

		// Bit 0x100, part of the 267 that create builds, adds the corner-4 part and the z = 0
		// labels whatever ownFaces holds.
		if ((face & 0x100) != 0) {
			onFaceChange(54, edit);
			addLabels(4, edit);
		}

		if ((face & 2) == 2) {
			onFaceEdit(50, edit);
		}

		String cmd = bi.getShapeCommand();
		if ((face & 4) == 4) {
			onFaceCommand(52, cmd, edit);
		}
		if ((face & 8) == 8) {
			onFaceCommand(56, cmd, edit);
		}
	}

	public void removeFaceChildren(int face, CompoundEdit edit) {
		// Only removes: after the XOR it drops the knots of that side (0 and 3 for face 4, 1 and 2
		// for face 8) and every child on that side without bit 2.
		faceXOr(face, edit);

		Iterator iter = getChildren();
		while (iter.hasNext()) {
			Object o = iter.next();
			if (o instanceof Knot2) {
				if ((face == 4 && (o == knots[0] | o == knots[3])) | (face == 8 && (o == knots[1] | o == knots[2]))) {
					removeC((Knot2) o, edit);
				}
			} else if (o instanceof Component2) {
				int mask = ((Component2) o).faces;
				if ((mask & face) != 0 && (mask & 2) == 0) {
					removeC((Component2) o, edit);
				}
			}
		}
	}

	public void addLabels(int face, CompoundEdit edit) {
		if ((face & 4) != 0) {
			// Face 4 labels corners 4 and 7, and face 8 labels corners 5 and 6. Only corner 4 gets
			// "L", and codes 26 and 42 carry bit 8, so those labels get the 180 rotation.
			addLabel(22, 4, edit);
			addLabel(38, 7, edit);
		}

		if ((face & 8) != 0) {
			addLabel(26, 5, edit);
			addLabel(42, 6, edit);
		}
	}

	private void addLabel(int face, int i, CompoundEdit edit) {
		NB side = new NB(0, i == 4 ? "L" : "R");
		side.setTranslation(corners[i].x, corners[i].y, corners[i].z);

		if ((face & 8) != 0) {
			side.setRotation(0, 180.F, 0);
		}

		side.setFaces(face);
		addC(side, edit);
		if (bi.getMetalMode() == 2577) {
			side.addOption(AppearanceFactory.optionPb, edit);
		}
	}

	@Override
	protected void onFaceChange(int face, CompoundEdit edit) {
		// Bit 4 gives corner 0, otherwise 1, plus 4 with bit 2. Worked case: code 54 places a part
		// at corner 4 with faces 54 & 0xf = 6.
		int i = (face & 4) != 0 ? 0 : 1;
		int j = (face & 4) != 0 ? 3 : 2;

		if ((face & 2) != 0) {
			i += 4;
			j += 4;
		}

		Component2 part = new M_(depth - 8.F);
		part.setTranslation(corners[i].x + 4.F, corners[i].y, corners[i].z);

		part.setFaces(face & 0x0f);
		addC(part, edit);
	}

	@Override
	public void onFaceEdit(int face, CompoundEdit edit) {
		addFaceParts(face, appearanceCode, edit);
	}

	public void addFaceParts(int face, int ac, CompoundEdit edit) {
		// Bit 2 picks top corners 4 and 7, otherwise 0 and 3. Worked case: onFaceEdit(50), that is
		// 0x32, adds parts at corner 4 with faces 0x12, at corner 7 with faces 0x22 and a base
		// part at corner 4 with faces 2.
		int i = (face & 2) != 0 ? 4 : 0;
		int j = (face & 2) != 0 ? 7 : 3;

		if ((face & 0x10) != 0) {
			int sign = (flags & 2) != 0 ? 1 : -1;

			Component2 part = new G_(width);
			part.setTranslation(corners[i].x + sign, corners[i].y, corners[i].z);

			part.setFaces(face & 0x13);
			addC(part, edit);
		}

		if ((face & 0x20) != 0) {
			int sign = (flags & 2) != 0 ? -1 : 1;

			Component2 part = new G_(width);
			part.setRotation(0, 0, 180.F);
			part.setTranslation(corners[j].x - sign, corners[j].y, corners[j].z);

			part.setFaces(face & 0x23);
			addC(part, edit);
		}

		// A base part is added when both x-side bits or neither are set; 0x10 or 0x20 alone gets
		// none.
		if ((((face & 0x30) == 0x30) | ((face & 0x30) == 0))) {
			Component2 part;

			// Under 900 wide a B_ is used, otherwise a BA; resize swaps them
			// when width crosses 900.
			if (width < 900.F) {
				part = new B_(width, depth, ac);
				part.setTranslation(corners[i].x + part.depth / 2, corners[i].y + part.height / 2, corners[i].z + part.width / 2);

				part.setFaces(face & 3);
				((B_) part).refresh(enabled ? null : AppearanceFactory.getSelectionName());

			} else {
				part = new BA(width, depth, ac);
				part.setTranslation(corners[i].x + part.depth / 2, corners[i].y + part.height / 2, corners[i].z + part.width / 2);

				part.setFaces(face & 3);
				((BA) part).addCommand(null, null);
			}

			addC(part, edit);
		}
	}

	@Override
	protected void onFaceCommand(int face, String cmd, CompoundEdit edit) {
		int i = (face & 4) != 0 ? 0 : 1;
		int j = (face & 4) != 0 ? 3 : 2;

		// Worked case: code 52 (0x34) adds parts at corner 0 with faces 0x14 and corner 3 with
		// faces 0x24, plus a side part with faces 4; code 56 uses corners 1 and 2 and faces 0x18,
		// 0x28 and 8.
		if ((face & 0x10) != 0) {
			int offset = (flags & 1) != 0 ? 3 : 5;
			Component2 part = new G_(height);
			part.setRotation(-90.F, 0, 0);
			part.setTranslation(corners[i].x - offset, corners[i].y, corners[i].z);

			part.setFaces(face & 0x1c);
			addC(part, edit);
		}

		if ((face & 0x20) != 0) {
			int offset = (flags & 1) != 0 ? 5 : 3;
			Component2 part = new G_(height);
			part.setRotation(-90.F, 0, 180.F);
			part.setTranslation(corners[j].x + offset, corners[j].y, corners[j].z);

			part.setFaces(face & 0x2c);
			addC(part, edit);
		}

		if ((((face & 0x30) == 0x30) | ((face & 0x30) == 0))) {
			Component2 part;
			// Commands starting with "S" give a S2 side, any other a D_.
			if (cmd.startsWith("S")) {
				part = new S2(height, depth + 8.F, appearanceCode);
				part.setTranslation(corners[i].x + part.depth / 2, corners[i].y + part.height / 2, corners[i].z + part.width / 2);

				part.setFaces(face & 0xc);
				moveComponent(part, edit);

			} else {
				part = new D_(height, depth - 4.F);
				part.setRotation(-90.F, 0, 90.F);
				part.setTranslation(corners[i].x + 3.F, corners[i].y, corners[i].z);
				part.setFaces(face & 0xc);
			}

			addC(part, edit);
		}
	}

	@Override
	public void deleteComponent(Component2 c) {
		// Builds its own CompoundEdit, so the removal and any knot toggles are posted as one edit.
		if (canRemove(c)) {
			AppearanceFactory.showTooltip(null);

			CompoundEdit edit = new CompoundEdit();
			removeC(c, edit);

			// Toggles the knots at both ends of the removed part; edit.end must come after them or
			// they would miss the posted edit.
			if (c instanceof M_) {
				toggleKnot(c.faces | 0x10, edit);
				toggleKnot(c.faces | 0x20, edit);
			}

			edit.end();
			System180.undoSupport.postEdit(edit);
			AppearanceFactory.refresh(false);
		}
	}

	@Override
	public boolean canSlide(M_ unit) {
		Knot2 knot10 = getKnot(unit.faces | 0x10);
		Knot2 knot20 = getKnot(unit.faces | 0x20);

		int count10 = knot10.countN2();
		int count20 = knot20.countN2();

		// Sliding needs at least one end knot to report 6; both getKnot results are dereferenced,
		// so each end needs a knot.
		if (count10 != 6 && count20 != 6) {
			return false;
		}

		return true;
	}

	@Override
	public Point3f[] getFaceCoordinates(int face) {
		int index = faceIndex(face);
		DimensionGroup.Attachment attachment = (DimensionGroup.Attachment) attachmentGroup.switchNode.getChild(index);
		Geometry geometry = attachment.getGeometry();
		int vertexCount = ((GeometryArray) geometry).getVertexCount();
		Point3f[] coords = new Point3f[vertexCount];

		// getCoordinates copies into existing Point3f objects, so each slot is allocated first.
		for (int i = 0; i < vertexCount; i++) {
			coords[i] = new Point3f();
		}

		((GeometryArray) geometry).getCoordinates(0, coords);

		// Type-2 panels shift face 16 by -15 and face 32 by +15 in x before the transform.
		if (type == 2) {
			if (face == 16) {
				for (int i = 0; i < vertexCount; i++) {
					coords[i].x -= 15.F;
				}
			} else if (face == 32) {
				for (int i = 0; i < vertexCount; i++) {
					coords[i].x += 15.F;
				}
			}
		}

		for (int i = 0; i < vertexCount; i++) {
			transform.transform(coords[i]);
		}

		return coords;
	}

	@Override
	public Point3f getAttachmentPoint(int face) {
		// Face 13 (8 | 4 | 1) is looked up as face 1.
		if (face == 13) face = 1;
		int index = faceIndex(face);
		Point3f p = new Point3f(((DimensionGroup.Attachment) attachmentGroup.switchNode.getChild(index)).getCenter());

		switch (type) {
		case 2:
			if (face == 16) {
				p.x -= 15.F;
			} else if (face == 32) {
				p.x += 15.F;
			} else if (face == 4) {
				p.z -= 32.F;
			}
			break;
		}

		transform.transform(p);

		/** Round values */
		p.x = Math.round(p.x);
		// Rounding follows the transform, so 299.6 comes back as 300.
		p.y = Math.round(p.y);
		p.z = Math.round(p.z);

		return p;
	}

	@Override
	public void removeC(Component2 c, CompoundEdit edit) {
		super.removeC(c, edit);

		// The | binds tighter than &&, so this reads edit != null && (B_ or BA);
		// nothing is updated when edit is null.
		if (edit != null && c instanceof B_ | c instanceof BA) {
			// Adds 0x30 to the part's faces from width 810 and 0xc from depth 780; a part under
			// both is skipped. Worked case: width 900, depth 600 and faces 2 give 0x32.
			int faceSet = (c.width < 810.F ? 0 : c.faces | 0x30) | (c.depth < 780.F ? 0 : c.faces | 0xc);
			if (faceSet != 0) {
				updateSuffixesFor(faceSet, 0, edit);
			}
		}
	}

	@Override
	public void resize(float dw, float dh, float dd, CompoundEdit edit) {
		if (dw == 0 && dh == 0 && dd == 0) return;

		super.resize(dw, dh, dd, edit);

		adjustKnots();
		// adjustKnots runs even without children; with no child group, the rest, including
		// updateSides, is skipped.
		if (childGroup == null) {
			return;
		}

		if (dw != 0) {
			Iterator iter = childGroup.getAllChildren();
			while (iter.hasNext()) {
				Component2 next = (Component2) iter.next();

				// A width change moves z = width parts (bit 8) by dw and stretches parts that have
				// no z-side bit but some bit of 0x333.
				if ((next.faces & 8) != 0) next.translate(0, 0, dw, null);

				if ((next.faces & 0xc) == 0 && (next.faces & 0x333) != 0) {
					next.resize(dw, 0, 0, edit);

					if (!next.locked && (next.faces & 0x220) != 0 && (next.faces & 0xf) == 0) next.translate(0, 0, dw, null);
				}

				// Crossing 900 swaps B_ and BA; onFaceEdit(2) has no door bits,
				// so only the base part is rebuilt.
				if ((next instanceof B_ && !(width < 900.F)) | (next instanceof BA && width < 900.F)) {
					removeC(next, edit);
					onFaceEdit(2, edit);
				}
			}
		}

		if (dh != 0) {
			Iterator iter = childGroup.getAllChildren();
			while (iter.hasNext()) {
				Component2 next = (Component2) iter.next();

				// A height change lifts top parts by dh. Parts on neither top nor bottom are
				// removed when they carry 0x300 and edit is non-null, or stretched when they carry
				// 0x3c.
				if ((next.faces & 2) != 0) next.translate(0, dh, 0, null);

				if ((next.faces & 3) == 0) {
					if ((next.faces & 0x300) != 0) {
						if (edit != null) removeC(next, edit);
					} else if ((next.faces & 0x3c) != 0) {
						if (next.locked) next.translate(0, dh / 2, 0, null);
						next.resize(0, dh, 0, edit);
					}
				}
			}
		}

		if (dd != 0) {
			Iterator iter = childGroup.getAllChildren();
			while (iter.hasNext()) {
				Component2 next = (Component2) iter.next();

				// A depth change moves x = depth parts by dd and locked z-side parts by dd / 2,
				// and stretches parts with a low bit but no x-side bit.
				if ((next.faces & 0x20) != 0) next.translate(dd, 0, 0, null);

				if (next.locked && (next.faces & 0xc) != 0) next.translate(dd / 2, 0, 0, null);

				if ((next.faces & 0xf) != 0 && (next.faces & 0x30) == 0) next.resize(0, 0, dd, edit);
			}
		}

		if (dd != 0 || dw != 0) {
			// & binds before |, so this is 0x30 | (ownFaces & 0xc).
			updateSides(0x30 | 0xc & ownFaces, edit);
		}
	}

	public static boolean isStandardWidth(int face, float width) {
		// Faces 16 and 32 subtract 30 first, so 630 on face 16 counts as 600 and passes.
		if (face == 16 | face == 32) {
			width -= 30.F;
		}

		if (width == 600.F | width == 690.F | width == 780.F | width == 870.F) return true;
		return false;
	}

	@Override
	public boolean canMove(float length, int faces) {
		return isStandardLength(length, faces);
	}

	public static boolean isStandardLength(float length, int faces) {
		if ((faces & 0x10) != 0) {
			if (length == 600.F | length == 690.F | length == 780.F | length == 870.F) return true;
		}
		return false;
	}

	@Override
	public boolean canResize(float h, int faces) {
		if ((faces & 0x10) != 0) {
			if (h == 720.F) return true;
		}
		return false;
	}

	@Override
	public boolean checkDimension(float w, int mode) {
		// The branches are tested in order, so with 0x10 the step rule applies even if 0x100 is
		// also set: 450 passes, but 400 fails because 400 % 90 is 40.
		if ((mode & 0x10) != 0) {
			if (!(w < 360.F) && !(w > 1800.F) && w % 90.F == 0.F) return true;

		} else if ((mode & 0x100) != 0) {
			if (!(w < 270.F) && !(w > 1800.F)) return true;

		} else if ((mode & 0x1000) != 0) {
			if (!(w < 270.F) && !(w > 1800.F)) return true;
		}
		return false;
	}

}
