/*
 * Base behaviour for box-shaped scene nodes that track which of their faces exist in a bitmask,
 * hold eight corner knots, and keep those knots wired to the parts placed on their faces and
 * edges. Parts added or removed through addC and removeC are written into or cleared from knot
 * cells by linkFaces, keyed by the part's slot bits. Corner knots can be shared with, or handed
 * to, neighbours found through Workspace.findNeighbor. Methods such as faceXOr, setCState, shift,
 * resize, faceConnect, add and remove record a ReflectiveEdit into the caller's CompoundEdit; that
 * edit replays the method with a null edit, so replays record nothing. Geometry comes from the
 * abstract build and updateShape, and several empty hooks (onFaceChange, onOptionSet, onFaceSet,
 * createChild) are called from the side-joining and click code.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.OrientedShape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point2d;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

public abstract class AbstractCube extends SceneNode  implements Externalizable {

	private static final long serialVersionUID = 0L;
	/**
	 * Number of corner knots reported by getKnotCount; setKnots and faceToIndex likewise work with
	 * eight corners, indices 0 to 7.
	 */
	protected static int knotCount = 8;
	/**
	 * Zero-angle rotation given to the face pieces that buildFaces places at vertices 0 and 1.
	 */
	static final AxisAngle4f identityRotation = new AxisAngle4f();
	/**
	 * Half turn (pi radians) about the Y axis, given to the pieces that buildFaces places at
	 * vertices 3 and 2 so they face the opposite way.
	 */
	static final AxisAngle4f flipRotation  = new AxisAngle4f(0.0F, 1.0F, 0.0F, 3.1415927F);
	/**
	 * Local corner positions; index k is the corner of knots[k], which placeKnot relies on when it
	 * moves knot k to vertices[k].
	 */
	protected Point3f[] vertices = null;
	/**
	 * Corner knots indexed like vertices; faceToIndex gives each index a corner code made of one
	 * bit from 1|2, one from 4|8 and one from 16|32, e.g. index 0 is 21 = 16+4+1 and index 6 is 42
	 * = 32+8+2.
	 */
	protected Knot2[] knots   = null;
	/**
	 * Y rotation in degrees per knot used by placeKnot: 0 for knots 0, 1, 4 and 5, and 180 for
	 * knots 2, 3, 6 and 7; the same value picks an X offset of +3 or -3.
	 */
	protected int[]   faceAngles = new int[] {0,0,180,180,0,0,180,180};
	/**
	 * Face bit for each face index: index i holds 1 << i, so getFaceIndex can turn a single face
	 * bit back into its index, e.g. 16 gives 4.
	 */
	static final int[] faceBits = {1, 2, 4, 8, 16, 32, 64, 128};

	/**
	 * Display branch whose switch node holds one PolygonShape per face index, read by getFaceNode,
	 * getFaceCorner and getFaceVertices.
	 */
	ModelBranch shapeView ;
	/**
	 * When 1, getFaceIndex swaps faces 4 and 8, and setChildSuffixes reverses its letter order for
	 * SideElement and CornerPiece cubes.
	 */
	protected int kind;
	/**
	 * Bitmask of the faces this cube has; it is changed only by XOR in faceXOr, so toggling the
	 * same bit twice restores it.
	 */
	protected int faces;
	/**
	 * Bitmask of faces joined to a neighbour, toggled by faceConnect and assigned by setCState; it
	 * gates neighbour lookups in canRemove and updateSuffixes and shapes the mask in
	 * collectVisible.
	 */
	protected int connectState;
	protected boolean modified   = false;
	/**
	 * While true, addC and removeC skip linkFaces, so knot cells are not updated for parts added
	 * or removed in that state.
	 */
	protected boolean locked2    = false;
	protected int subtype      = 0;
	/**
	 * Face bit (4 or 8) found facing the viewer by updateViewFacing, or 0 when neither is;
	 * collectVisible does nothing while it is 0.
	 */
	protected int activeSide     = 0;
	/**
	 * Bits 1 and 2 are toggled by shift; they choose which knot cell an edge segment occupies in
	 * linkFaces and the marker offsets in shiftMarkers.
	 */
	protected int rotationMask = 0;
	/**
	 * Switched between 2561 and 2577 by applyOption and removeOption2 when the option code is
	 * "PB0301", and saved by collectState.
	 */
	int optionMode = 2561;
	/**
	 * Set by restoreState when no knot array was stored, so the next initGraph creates fresh knots
	 * through setKnots.
	 */
	boolean needsInit = false;
	protected SceneNode owner;

	static String code = "";
	static String altCode  = "";


	public AbstractCube() {
	}

	/**
	 * The subtype argument is stored in kind, not in the subtype field, and mode becomes
	 * appearanceId.
	 */
	public AbstractCube(float width, float height, float depth, AxisAngle4f rotation,
			Vector3f translation, int mode, int subtype) {
		this.width  = width;
		this.height  = height;
		this.depth = depth;
		this.rotation = rotation;
		this.translation = translation;
		this.appearanceId = mode;
		this.kind    = subtype;

		this.setCapability(6);
		// The size fields are assigned before this call, so build and updateShape inside initGraph
		// already see the given width, height and depth.
		initGraph(0);

		// Rotation and translation go into transform only after the graph is built, and the
		// combined transform is then pushed to transformGroup; a null argument leaves that part of
		// transform unchanged.
		if (null != rotation)
			transform.setRotation(rotation);

		if (null != translation)
			transform.setTranslation(translation);

		transformGroup.setTransform(transform);
		return;
	}

	/**
	 * Runs build, then updateShape(true), then, only when restoreState found no stored knots,
	 * setKnots with a null array, which makes createKnot fill all eight corners.
	 */
	@Override
	protected void initGraph(int height) {
		super.initGraph(height);
		build();
		updateShape(true);
		if (needsInit) {
			setKnots(0, (Knot2[]) null, (CompoundEdit) null);
		}
		return;
	}

	protected abstract void build();
	protected abstract void updateShape(boolean flag);

	/**
	 * Picks the base vertex for the face (1, 4, 16 and any unlisted id use vertex 0; 2 uses vertex
	 * 4; 8 uses 1; 32 uses 2), adds point2 as a local offset and maps the sum through transform.
	 * Example: faceId 8 with vertices[1] at (100,0,0) and offset (5,0,0) gives local (105,0,0)
	 * before transformation.
	 */
	public Vector3f transformCorner(int faceId, Point3f point2) {
		int k0 = 0;

		if (faceId == 1)
			k0 = 0;
		else if (faceId == 2)
			k0 = 4;
		else if (faceId == 4)
			k0 = 0;
		else if (faceId == 8)
			k0 = 1;
		else if (faceId == 16)
			k0 = 0;
		else if (faceId == 32)
			k0 = 2;

		Point3f point3 = new Point3f(this.vertices[k0].x + point2.x, this.vertices[k0].y + point2.y, this.vertices[k0].z + point2.z);
		this.transform.transform(point3);
		return new Vector3f(point3);
	}

	/**
	 * Builds one quad from vertices 0 to 3 with generated normals and adds it to shapeGroup with
	 * the shared face appearance; the OrientedShape3D turns about the X axis set here.
	 */
	protected void addFace() {
		OrientedShape3D shape3d = new OrientedShape3D();
		shape3d.setAppearance(Workspace.faceAppearance);
		shape3d.setAlignmentAxis(1.0F, 0.0F, 0.0F);
		float totalx = 0.0F;
		float totaly = 0.0F;
		float totalz = 0.0F;
		int points[] = {
			0, 1, 2, 3
		};

		int facePointCount = points.length;
		GeometryInfo geometryinfo = new GeometryInfo(GeometryInfo.QUAD_ARRAY);
		Point3f facePoints[] = new Point3f[facePointCount];

		for (int i = 0; i < facePointCount; i++) {
			facePoints[i] = this.vertices[points[i]];
			totalx += facePoints[i].x;
			totaly += facePoints[i].y;
			totalz += facePoints[i].z;
		}


		geometryinfo.setCoordinates(facePoints);
		NormalGenerator normalgenerator = new NormalGenerator();
		normalgenerator.generateNormals(geometryinfo);
		GeometryArray geometryarray = geometryinfo.getGeometryArray(false, false, false);
		geometryarray.setCapability(18);
		geometryarray.setCapability(0);
		geometryarray.setCapability(8);
		shape3d.setGeometry(geometryarray);
		shapeGroup.addChild(shape3d);
	}

	public int getFaceMask() {
		return 0xf;
	}

	public void setHighlighted(boolean flag) {
	}

	/**
	 * Knot2 children receive the option whatever their slot; other children need a slot bit in
	 * mask; highlighted children of either kind are skipped. Example: mask 4 reaches a child in
	 * slot 20 but not one in slot 24.
	 */
	public void applyOption(int mask, Option option, CompoundEdit undoableedit) {
		if (option.getCode().equals("PB0301"))
			optionMode = 2577;
		for (Iterator iterator = getChildren(); iterator.hasNext();) {
			SceneNode scenenode = (SceneNode) iterator.next();
			if (scenenode.highlighted)
				continue;
			if (scenenode instanceof Knot2) {
				scenenode.addOption(option, undoableedit);
				continue;
			}
			if ((scenenode.slot & mask) != 0)
				scenenode.addOption(option, undoableedit);
		}

	}

	/**
	 * Mirrors applyOption, but highlighted children are not skipped and optionMode goes back to
	 * 2561.
	 */
	public void removeOption2(int mask, Option option, CompoundEdit undoableedit) {
		if (option.getCode().equals("PB0301"))
			optionMode = 2561;
		for (Iterator iterator = getChildren(); iterator.hasNext();) {
			SceneNode scenenode = (SceneNode) iterator.next();
			if (scenenode instanceof Knot2) {
				scenenode.removeOption(option, undoableedit);
				continue;
			}
			if ((scenenode.slot & mask) != 0)
				scenenode.removeOption(option, undoableedit);
		}

	}

	/**
	 * Fills all eight slots: a non-null entry of knotArray is adopted as is, and every null entry,
	 * or every slot when knotArray is null, gets a new knot from createKnot. knots must already
	 * have eight entries. Adopted knots are only stored; unlike created ones, they are not passed
	 * to addC here.
	 */
	public void setKnots(int i, Knot2 knotArray[], CompoundEdit undoableedit) {
		for (int j = 0; j < 8; j++)
			if (null != knotArray && null != knotArray[j])
				this.knots[j] = knotArray[j];
			else
				createKnot(j, 0, undoableedit);

	}

	/**
	 * The knot is stored in knots[i] before addC, so addC finds it in the array and moves it to
	 * corner i through placeKnot.
	 */
	protected void createKnot(int i, int j, CompoundEdit undoableedit) {
		this.knots[i] = new Knot2(6, j, 50);
		this.knots[i].buildCells();
		addC(this.knots[i], undoableedit);
	}

	/**
	 * Places the knots on each edge whose two faces both exist: faces 2 and 4 give knots 4 and 7,
	 * 2 and 8 give 5 and 6, 1 and 4 give 0 and 3, 1 and 8 give 1 and 2. These match the corner
	 * codes, where every such knot carries both face bits.
	 */
	protected void refreshKnots() {
		if ((faces & 0x6) == 6) {
			placeKnot(4);
			placeKnot(7);
		}

		if ((faces & 0xa) == 10) {
			placeKnot(5);
			placeKnot(6);
		}

		if ((faces & 0x5) == 5) {
			placeKnot(0);
			placeKnot(3);
		}

		if ((faces & 0x9) == 9) {
			placeKnot(1);
			placeKnot(2);
		}
	}

	/**
	 * Moves knot index to its vertex, shifted 3 along local X according to its angle, and turns it
	 * about Y; e.g. knot 3 with angle 180 at vertex (0,0,600) lands at (-3,0,600), turned 180
	 * degrees. An empty slot is left alone, and an angle other than 0 or 180 gets no shift.
	 */
	protected void placeKnot(int index) {
		if (null != this.knots[index]) {
			float f = 0.0F;
			if (this.faceAngles[index] == 0)
				f = 3F;
			else if (this.faceAngles[index] == 180)
				f = -3F;
			this.knots[index].setTranslation(this.vertices[index].x + f, this.vertices[index].y, this.vertices[index].z);
			this.knots[index].setRotationDegrees(0F, this.faceAngles[index], 0F);
		}
	}

	/**
	 * Moves this cube's knots on face faceId to modell within the same edit: face 4 covers knots
	 * 0, 3, 4 and 7; face 8 covers 1, 2, 5 and 6; face 2 covers 4 to 7; face 1 covers 0 to 3. Only
	 * knots that are still children move, and this cube's knots array keeps its references.
	 */
	protected void transferKnots(int faceId, AbstractCube modell, CompoundEdit undoableedit) {
		for (Iterator iterator = getChildren(); iterator.hasNext();) {
			Object obj = iterator.next();
			if (obj instanceof Knot2)
				if ((faceId == 4 && ((obj == this.knots[0]) | (obj == this.knots[3]) | (obj == this.knots[4]) | (obj == this.knots[7])))
						| (faceId == 8 && ((obj == this.knots[1]) | (obj == this.knots[2]) | (obj == this.knots[5]) | (obj == this.knots[6])))
						| (faceId == 2 && ((obj == this.knots[4]) | (obj == this.knots[5]) | (obj == this.knots[6]) | (obj == this.knots[7])))
						| (faceId == 1 && ((obj == this.knots[0]) | (obj == this.knots[1]) | (obj == this.knots[2]) | (obj == this.knots[3])))) {
					removeC((Knot2) obj, undoableedit);
					modell.addC((Knot2) obj, undoableedit);
				}
		}
	}

	/**
	 * modell gives up its face 1 and modell1 its face 4, while this cube toggles face 2 for modell
	 * and face 8 for modell1 (10 = 2|8 when both exist). Hook codes 54, 57 and 58 are sent
	 * according to the faces the neighbours still have. Only when modell is null are modell1's
	 * face-4 knots moved into this cube.
	 */
	protected void connectSides(AbstractCube modell, AbstractCube modell1, CompoundEdit undoableedit) {
		if ( (modell != null) &  (modell1 !=null)) {
			modell.faceRemove(1, undoableedit);
			modell1.faceRemove(4, undoableedit);
			faceXOr(10, undoableedit);
			if ((modell.faces & 4) != 0)
				onFaceChange(54, undoableedit);
			if ((modell.faces & 8) != 0 | (modell1.faces & 2) != 0)
				onFaceChange(58, undoableedit);
			if ((modell1.faces & 1) != 0)
				onFaceChange(57, undoableedit);
			// The code passed on depends on whether modell1 reports a lock on 0x330; otherwise the
			// workspace's current side code is used.
			onOptionSet(56, modell1.isFaceLocked(0x330) ? "S20012:X00000" : Workspace.currentSideCode(), undoableedit);
			onFaceSet(50, undoableedit);
		} else if (modell != null) {
			modell.faceRemove(1, undoableedit);
			faceXOr(2, undoableedit);
			if ((modell.faces & 4) != 0)
				onFaceChange(54, undoableedit);
			if ((modell.faces & 8) != 0)
				onFaceChange(58, undoableedit);
			onFaceSet(50, undoableedit);
		} else if (modell1 != null) {
			modell1.faceRemove(4, undoableedit);
			modell1.transferKnots(4, this, undoableedit);
			faceXOr(8, undoableedit);
			if ((modell1.faces & 1) != 0)
				onFaceChange(57, undoableedit);
			if ((modell1.faces & 0x2) != 0)
				onFaceChange(58, undoableedit);
			onOptionSet(56, modell1.isFaceLocked(0x330) ? "S20012:X00000" : Workspace.currentSideCode(), undoableedit);
		}
	}

	/**
	 * Replaces this cube's knots on face 1 or 4 with the neighbour's matching knots so that both
	 * cubes share them; face 1 maps corners 0, 1, 2, 3 to the neighbour's 4, 5, 6, 7, and face 4
	 * maps 0, 4, 7, 3 to 1, 5, 6, 2. Any other face id changes nothing.
	 */
	protected void linkNeighbor(int faceId, CompoundEdit undoableedit) {
		// The neighbour is looked up with the opposite face: 2 for face 1, 8 for face 4, and 0
		// otherwise.
		AbstractCube modell = Workspace.findNeighbor(this, faceId, (faceId == 1) ? 2 : ((faceId == 4) ? 8 : 0));
		if (modell != null)
			for (Iterator iterator = getChildren(); iterator.hasNext();) {
				Object obj = iterator.next();
				if (obj instanceof Knot2) {
					if (faceId == 1) {
						int corners[] = {
							0, 1, 2, 3
						};
						for (int i = 0; i < corners.length; i++)
							if (obj == this.knots[corners[i]]) {
								Knot2 knot = (Knot2) obj;
								// Nested conditional: corner 0 gives 4, 1 gives 5, 2 gives 6 and 3
								// gives 7.
								int j = (corners[i] != 0) ? ((corners[i] != 1) ? ((corners[i] != 2) ? 7 : 6) : 5) : 4;
								// On face 1 a part is copied only into a cell where the neighbour
								// still holds a GridPart, so the neighbour's own non-grid parts
								// are kept.
								for (int j1 = 0; j1 < knot.cells.length; j1++)
									if (!(knot.cells[j1] instanceof GridPart) && (modell.knots[j].cells[j1] instanceof GridPart))
										modell.knots[j].setCell(j1, knot.cells[j1], undoableedit);

								// The neighbour's knot takes over this corner first; then the old
								// knot is detached as a child within the same edit.
								this.knots[corners[i]] = modell.knots[j];
								removeC(knot, undoableedit);
							}

						continue;
					}
					if (faceId != 4)
						continue;
					int sideCorners[] = {
						0, 4, 7, 3
					};
					for (int k = 0; k < sideCorners.length; k++)
						if (obj == this.knots[sideCorners[k]]) {
							Knot2 knot = (Knot2) obj;
							// Corner 0 gives 1, 4 gives 5, 7 gives 6 and 3 gives 2.
							int i1 = (sideCorners[k] != 0) ? ((sideCorners[k] != 4) ? ((sideCorners[k] != 7) ? 2 : 6) : 5) : 1;
							// On face 4 every non-GridPart cell overwrites the neighbour's cell,
							// unlike the face-1 case.
							for (int k1 = 0; k1 < knot.cells.length; k1++)
								if (!(knot.cells[k1] instanceof GridPart))
									modell.knots[i1].setCell(k1, knot.cells[k1], undoableedit);

							this.knots[sideCorners[k]] = modell.knots[i1];
							removeC(knot, undoableedit);
						}

				}
			}

	}

	public void onFinish() {
		return;
	}

	/**
	 * Label of the first F_, F2 or FR child, or null when there is none.
	 */
	public String getLabel2() {
		for (Iterator iterator =  getChildren(); iterator.hasNext();) {
			Object obj = iterator.next();
			if (obj instanceof F_ | obj instanceof F2 | obj instanceof FR)
				return ((SceneNode) obj).label;
		}

		return null;
	}

	/**
	 * Searches the whole child tree of subGroup for a label of at least six characters whose first
	 * two characters appear anywhere in s; e.g. a label starting "FR" matches any s containing
	 * "FR". Returns null when subGroup is null or nothing matches.
	 */
	public String findMatchingCode(String s) {
		if(this.subGroup !=null){
			for (Iterator iterator = this.subGroup.getAllChildren(); iterator.hasNext();) {
				SceneNode scenenode = (SceneNode) iterator.next();
				if (scenenode.label != null && scenenode.label.length() >= 6 && s.indexOf(scenenode.label.substring(0, 2)) != -1)
					return scenenode.label;
			}
		}

		return null;
	}

	protected abstract boolean hitTest(int i, Point3d point3d);

	protected abstract boolean hitTestSide(int i, Point3d point3d);

	protected boolean isFaceEnabled(int i) {return true;}

	/**
	 * Decides removability per part type; any type not listed, and any listed type whose condition
	 * fails, is refused.
	 */
	protected boolean canRemove(SceneNode obj) {
		if ((obj instanceof Cabinet || obj instanceof CornerBaseCabinet) | obj instanceof BaseCabinet2)
			return true;
		if (obj instanceof S2) {
			// isFaceLocked returns false in this class, so this refusal depends on an override.
			if (isFaceLocked(0x330))
				return false;
			// The neighbour across face 8 is consulted only for an S2 in slot 8 while connectState
			// has bit 8; every other S2 is removable.
			if (((connectState & 8) == 0) || (!(obj.slot == 8)))
				return true;
			AbstractCube modell = Workspace.findNeighbor(this, 8, 4);
			if (null != modell && modell.isFaceLocked(0x330)) {
				return false;
			} else {
				return  true;
			}
		}
		if(obj instanceof D_)
			return true;
		if ((obj instanceof F_) | (obj instanceof F2) | (obj instanceof FR))
			return true;
		if (obj instanceof StraightSegment) {
			// Only the first matching slot bit is checked, in the order 4, 8, 1, 2. A segment on
			// face 4 or 8 stays while an S2 occupies that exact slot, and one on face 1 or 2 stays
			// while a Cabinet does; a segment with none of these bits falls through to false.
			if ((obj.slot & 4) != 0) {
				if (!hasChildOfType(4, S2.class))
					return true;
			} else if ((obj.slot & 8) != 0) {
				if (!hasChildOfType(8, S2.class))
					return true;
			} else if ((obj.slot & 1) != 0) {
				if (!hasChildOfType(1, Cabinet.class))
					return true;
			} else if ((obj.slot & 2) != 0) {
				if (!hasChildOfType(2, Cabinet.class))
					return true;
			}
		} else if (obj instanceof KnotMulti) {
			// A KnotMulti is refused while any StraightSegment shares a slot bit with it.
			if (!hasMaskedChildOfType(obj.slot, StraightSegment.class))
				return true;
		} else if (obj instanceof GridPart | obj instanceof CapScrew) {
			return false;
		}else if ((obj instanceof Ladder) | (obj instanceof AttachedPart) |
			       (obj instanceof FlatBar2) | (obj instanceof   Rail)) {
			return true;
		} else if ((obj instanceof Frame2) | (obj instanceof  BaseCabinet3)) {
			return true;
		}

		return false;
	}

	/**
	 * Every child is selected except one whose appearanceId is 2561.
	 */
	public void onChildSelected(SceneNode scenenode) {
		if (scenenode.appearanceId != 2561)
			Workspace.select(scenenode);
	}

	/**
	 * All removals go into one CompoundEdit, posted as a single undo step before the view
	 * refreshes; nothing happens when canRemove refuses.
	 */
	public void removeChild(SceneNode obj) {
		if (canRemove(obj)) {
			Workspace.setTooltip(null);
			CompoundEdit undoableedit = new CompoundEdit();
			removeC(obj, undoableedit);
			if (obj instanceof KnotMulti) {
				// Removing a KnotMulti also removes every child whose slot contains all of its
				// bits; e.g. slot 20 also takes children in slots 20, 21 or 52.
				int k = obj.slot;
				for (Iterator iterator = getChildren(); iterator.hasNext();) {
					SceneNode obj1 = (SceneNode) iterator.next();
					if ((obj1.slot & k) == k)
						removeC(obj1, undoableedit);
				}
			}

			undoableedit.end();
			System180.undoManager.postEdit(undoableedit);
			Workspace.refresh(false);
		}
	}

	/**
	 * Dispatches on the workspace function string and returns true when the click was handled
	 * here; read-only mode swallows every click. The branches that create a D_ on an S2 or an S2
	 * on a D_ post an edit but still return false.
	 */
	public boolean handleClick(SceneNode scenenode, Point3d point) {
		if (Workspace.readOnly)
			return true;
		String func = Workspace.getFunction();
		if (func.equals("DL")) {
			removeChild(scenenode);
			return true;
		}
		if (func.equals("FI")) {
			onChildSelected(scenenode);
			return true;
		}
		if (func.equals("S2")) {
			if (scenenode instanceof S2) {
				CompoundEdit undoableedit = new CompoundEdit();
				int i = scenenode.slot;
				int j = ((S2) scenenode).getSideCode(point);
				boolean flag = false;
				AbstractCube modell = null;
				// For an S2 in slot 4, a click on side 4 checks the neighbour across face 4 for a
				// lock, and any other side checks this cube; slot 8 works the same way with the
				// neighbour across face 8. A missing neighbour counts as unlocked.
				if (i == 4)
					modell = (j == 4) ? Workspace.findNeighbor(this, 4, 8) : this;
				else if (i == 8)
					modell = (j == 8) ? Workspace.findNeighbor(this, 8, 4) : this;
				if (null != modell)
					flag = modell.isFaceLocked(0x330);
				if (!flag){
					boolean flag1 = ((S2) scenenode).flipSide(point, undoableedit);
					// The tooltip reads as removal when flipSide returned true and as addition
					// otherwise, with "xxx" replaced by the S2 mode name.
					Workspace.setTooltip(System180.messages.getString(flag1 ? "TOOLTIP._REM" : "TOOLTIP._ADD").replaceFirst("xxx", System180.messages.getString("SLIDER.FUNCTION.MODE_S2")));
				}

				// The edit is ended and posted even when the lock skipped flipSide.
				undoableedit.end();
				System180.undoManager.postEdit(undoableedit);
				Workspace.refresh(false);
				return true;
			}
			if(scenenode instanceof D_){
				CompoundEdit undoableedit = new CompoundEdit();
				// The new child keeps the clicked part's slot; slot 4 gets the code ending 0004,
				// and any other slot gets the one ending 0008.
				createChild(scenenode.slot, scenenode.slot == 4 ? "S20004:X00000" :  "S20008:X00000",undoableedit);
				undoableedit.end();
				System180.undoManager.postEdit(undoableedit);
			}
		} else if (func.equals("D_") && (scenenode instanceof S2)) {
			CompoundEdit undoableedit = new CompoundEdit();
			createChild(scenenode.slot, scenenode.slot == 4 ? "D_0004:X00000" :  "D_0008:X00000", undoableedit);
			undoableedit.end();
			System180.undoManager.postEdit(undoableedit);
		}
		return false;
	}

	public boolean acceptsDrop(SceneNode scenenode) {
		return false;
	}

	@Override
	public void rebuildGeometry() {
		return;
	}

	/**
	 * Applies only this cube's rotation, not its translation, to point3f in place, then rounds
	 * each coordinate to the nearest whole number.
	 */
	public void rotateAndRound(Point3f point3f) {
		Transform3D transform3d = new Transform3D();
		transform3d.setRotation(rotation);
		transform3d.transform(point3f);
		point3f.x = Math.round(point3f.x);
		point3f.y = Math.round(point3f.y);
		point3f.z = Math.round(point3f.z);
	}

	public abstract boolean checkRange(float f, int i);

	public String[] getLabels(int i) {
		return new String[0];
	}

	public int getNeighborValue(AbstractCube modell, int faceId, int i1,
			CompoundEdit undoableedit) {
		return 0;
	}

	/**
	 * Removes every StraightSegment child with a null edit, so this removal is not recorded for
	 * undo.
	 */
	public void removeMarkers() {
		for (Iterator iterator = getChildren(); iterator.hasNext();) {
			Object obj = iterator.next();
			if (obj instanceof StraightSegment)
				removeC((StraightSegment) obj, null);
		}

	}

	/**
	 * Moves each segment along X by an amount chosen from the slot bits it uses and from
	 * rotationMask. Slots within 1|2|16 (e.g. 17, 18) or 1|2|32 (33, 34) move +1 when bit 2 is set
	 * and -1 otherwise; slots within 4|8|16 (20, 24) move -3 or -5, and those within 4|8|32 (36,
	 * 40) move +5 or +3, depending on bit 1. The moves use a null edit.
	 */
	public void shiftMarkers() {
		for (Iterator iterator = getChildren(); iterator.hasNext();) {
			Object obj = iterator.next();
			if (obj instanceof StraightSegment) {
				SceneNode scenenode = (SceneNode) obj;
				if ((scenenode.slot & 0x13) == scenenode.slot)
					scenenode.translate((rotationMask & 2) != 0 ? 1 : -1, 0.0F, 0.0F, null);
				else if ((scenenode.slot & 0x23) == scenenode.slot)
					scenenode.translate((rotationMask & 2) != 0 ? 1 : -1, 0.0F, 0.0F, null);
				else if ((scenenode.slot & 0x1c) == scenenode.slot)
					scenenode.translate((rotationMask & 1) != 0 ? -3 : -5, 0.0F, 0.0F, null);
				else if ((scenenode.slot & 0x2c) == scenenode.slot)
					scenenode.translate((rotationMask & 1) != 0 ? 5 : 3, 0.0F, 0.0F, null);
			}
		}

	}

	/**
	 * Links the S2 on face 4, which may be found on the neighbour, and then the one on face 8;
	 * returns true only when both exist, though face 4 is linked even when face 8 has none.
	 */
	public boolean linkSides(CompoundEdit undoableedit) {
		SceneNode c1 = getChildOfType(4, S2.class);
		SceneNode c2 = getChildOfType(8, S2.class);
		if (c1 instanceof S2) {
			((S2) c1).linkSide(4, undoableedit);
			if (c2 instanceof S2) {
				((S2) c2).linkSide(8, undoableedit);
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * For a slot-4 side, the face-8 partner is looked up on this cube; for a slot-8 side, the
	 * face-4 partner comes from this cube and the face-8 partner from the neighbour across face 8.
	 * Other slots are ignored.
	 */
	public void setSide(SceneNode scenenode, CompoundEdit undoableedit) {
		if (scenenode.slot == 4) {
			setChildSuffixes(scenenode, null, this, undoableedit);
		} else if (scenenode.slot == 8) {
			setChildSuffixes(scenenode, this, Workspace.findNeighbor(this, 8, 4),
					undoableedit);
		}
		return;
	}

	/**
	 * Reapplies suffixes for every S2 or D_ child in the given slot, with this cube and modell as
	 * the two partner cubes; only S2 children get a suffix, but a D_ child still causes the
	 * partner S2s to be updated.
	 */
	public void updateSideChildren(int slot, AbstractCube modell,
			CompoundEdit undoableedit) {
		for (Iterator iterator = getChildren(); iterator.hasNext();) {
			Object obj = iterator.next();
			if ((obj instanceof S2 | obj instanceof D_)
					&& ((SceneNode) obj).slot == slot)
				setChildSuffixes((SceneNode) obj, this, modell, undoableedit);
		}

	}

	/**
	 * Builds a two-letter suffix for scenenode from the S2 parts facing it: s1 comes from
	 * modell1's face-8 child, and s from modell's face-4 child (the latter only for a slot-8
	 * side). A letter is V when the partner cube is a Cabinet2, otherwise D if scenenode is
	 * mirrored, else B. It stays "_" without an S2 partner or when the partner cube is an EdgeA.
	 */
	protected void setChildSuffixes(SceneNode scenenode, AbstractCube modell,
			AbstractCube modell1, CompoundEdit undoableedit) {
		SceneNode scenenode1 = null;
		SceneNode scenenode2 = null;
		String s = "_";
		String s1 = "_";
		if (null != modell1 && !(modell1 instanceof EdgeA)) {
			scenenode2 = modell1.getChildByFace(8);
			if (scenenode instanceof S2 && scenenode2 instanceof S2)
				s1 = (modell1 instanceof Cabinet2) ? "V" : ((S2) scenenode).mirrored ? "D" : "B";
		}
		if (scenenode.slot == 8 && null != modell
				&& !(modell instanceof EdgeA)) {
			scenenode1 = modell.getChildByFace(4);
			if (scenenode instanceof S2 && scenenode1 instanceof S2)
				s = (modell instanceof Cabinet2) ? "V" : ((S2) scenenode).mirrored ? "D" : "B";
		}
		if (scenenode instanceof S2) {
			boolean flag = (modell instanceof SideElement && modell.kind == 1) | (modell instanceof CornerPiece && modell.kind == 1);
			boolean flag1 = (modell1 instanceof SideElement && modell1.kind == 1) | (modell1 instanceof CornerPiece && modell1.kind == 1);
			// The order is s+s1 unless the partner on the relevant side is a kind-1 SideElement or
			// CornerPiece, which reverses it; e.g. slot 4 with s "_" and s1 "B" gives "_B", or
			// "B_" when modell1 is such a kind-1 cube.
			String s2 = ((scenenode.slot == 4 && flag1) | (scenenode.slot == 8 && flag)) ? s1 + s : s + s1;
			// Two underscores mean no partner on either side, so the suffix becomes empty.
			if (s2.equals("__"))
				s2 = "";
			((S2) scenenode).setSuffix(s2, undoableedit);
		}
		// The partner's own cube decides which half receives the letter: position 4 for a kind-1
		// SideElement or CornerPiece and 8 otherwise, while the face-8 partner uses the opposite
		// pairing.
		if (scenenode1 instanceof S2) {
			AbstractCube modell2 = scenenode1.getAncestorScene();
			boolean flag2 = (modell2 instanceof SideElement && modell2.kind == 1) | (modell2 instanceof CornerPiece && modell2.kind == 1);
			((S2) scenenode1).setSuffixPart(flag2 ? 4 : 8, s, undoableedit);
		}
		if (scenenode2 instanceof S2) {
			AbstractCube modell3 = scenenode2.getAncestorScene();
			boolean flag3 = (modell3 instanceof SideElement && modell3.kind == 1) | (modell3 instanceof CornerPiece && modell3.kind == 1);
			((S2) scenenode2).setSuffixPart(flag3 ? 8 : 4, s1, undoableedit);
		}
	}

	/**
	 * For each child knot found in knots, swaps its cells by i and nudges edge segments that
	 * belong to this cube, then toggles i in rotationMask. The toggle is an XOR, so the same call
	 * reverses it, which is why the recorded edit uses one argument list for both undo and redo.
	 */
	public void shift(int i, CompoundEdit undoableedit) {
		for (Iterator iterator = getChildren(); iterator.hasNext();) {
			Object obj = iterator.next();
			if (obj instanceof Knot2) {
				Knot2 knot = (Knot2) obj;
				for (int j = 0; j < this.knots.length; j++) {
					if (this.knots[j] != knot)
						continue;
					knot.swapCells(i);
					// For i 1 on knots 4 to 7, a segment of this cube in cell 3 moves by 2, with
					// the sign taken from slot bit 16, and that ends the work for this knot;
					// otherwise a segment in cell 4 moves the opposite way. containsChild2 keeps
					// segments owned by other cubes in place.
					if ((i == 1) && ((j == 4) | (j == 5) | (j == 6) | (j == 7))) {
						SceneNode scenenode1 = knot.getCell(3);
						if (scenenode1 instanceof StraightSegment
								&& containsChild2(scenenode1)) {
							scenenode1.translate((scenenode1.slot & 0x10) != 0 ? 2 : -2, 0.0F, 0.0F, null);
							break;
						}
						scenenode1 = knot.getCell(4);
						if (scenenode1 instanceof StraightSegment
								&& containsChild2(scenenode1)) {
							scenenode1.translate((scenenode1.slot & 0x10) != 0 ? -2 : 2, 0.0F, 0.0F, null);
						}
					}
					// Same as the i 1 case, for i 2 on knots 0, 3, 4 and 7, using cells 1 and 2.
					if ((i == 2) && ((j == 0) | (j == 3) | (j == 4) | (j == 7))) {
						SceneNode scenenode = knot.getCell(1);
						if (scenenode instanceof StraightSegment
								&& containsChild2(scenenode)) {
							scenenode.translate((scenenode.slot & 0x10) != 0 ? 2 : -2, 0.0F, 0.0F, null);
							break;
						}
						scenenode = knot.getCell(2);
						if (scenenode instanceof StraightSegment
								&& containsChild2(scenenode)) {
							scenenode.translate((scenenode.slot & 0x10) != 0 ? -2 : 2, 0.0F, 0.0F, null);
						}
					}
					// The inner search stops at the first index holding this knot.
					break;
				}

			}
		}

		rotationMask ^= i;
		if (null != undoableedit)
			try {
				Class types[] = {Integer.TYPE, CompoundEdit.class};
				Object args[] = {i, null};
				Method method = getClass().getMethod("shift", types);
				undoableedit.addEdit(new ReflectiveEdit(this, method, args, args));
			} catch (NoSuchMethodException nosuchmethodexception) {
				nosuchmethodexception.printStackTrace();
			} catch (SecurityException securityexception) {
				securityexception.printStackTrace();
			}
	}

	/**
	 * Empty here; connectSides calls it with codes 54, 57 and 58.
	 */
	protected void onFaceChange(int faceId, CompoundEdit undoableedit) {
	}

	protected void onOptionSet(int faceId, String s,
			CompoundEdit undoableedit) {
	}

	protected void onFaceSet(int faceId, CompoundEdit undoableedit) {
	}

	/**
	 * Replaces the face pieces from the workspace code, applies the current option when the
	 * workspace mode is 2577, and sets the elevation from characters 2 to 5 of the code, e.g.
	 * "0090" gives 90. The code needs at least six characters with digits in those four places, or
	 * parseInt throws.
	 */
	public void loadCode(int mask, CompoundEdit undoableedit) {
		String s = Workspace.getCode();
		buildFaces(s, undoableedit);
		boolean flag = Workspace.getMode() == 2577;
		if (flag)
			applyOption(mask, Workspace.currentOption, undoableedit);
		setElevation(Integer.parseInt(s.substring(2, 6)), 1);
	}

	public void faceAdd(int faceId, CompoundEdit undoableedit) {
	}

	/**
	 * Toggles mask in faces and removes every child with a slot bit in mask, all within the given
	 * edit; mask should hold only bits that are currently set, since the XOR would set a clear
	 * bit.
	 */
	public void faceRemove(int mask, CompoundEdit undoableedit) {
		faceXOr(mask, undoableedit);
		for (Iterator iterator =  getChildren(); iterator.hasNext();) {
			SceneNode scenenode = (SceneNode) iterator.next();
			if ((scenenode.slot & mask) != 0)
				removeC(scenenode, undoableedit);
		}
	}

	/**
	 * The undo arguments capture connectState before the assignment below, so recording must stay
	 * ahead of it.
	 */
	public void setCState(int i, CompoundEdit undoableedit) {
		if (null != undoableedit)
			try {
				Class types[] = { Integer.TYPE, CompoundEdit.class };
				Object redoArgs[] = { Integer.valueOf(i), null };
				Object undoArgs[] = { Integer.valueOf(connectState), null };
				Method method = getClass().getMethod("setCState", types);
				undoableedit.addEdit(new ReflectiveEdit(this, method, undoArgs,
						redoArgs));
			} catch (NoSuchMethodException nosuchmethodexception) {
				nosuchmethodexception.printStackTrace();
			} catch (SecurityException securityexception) {
				securityexception.printStackTrace();
			}
		connectState = i;
	}

	/**
	 * XOR is its own inverse, so the same method and arguments serve as undo and redo.
	 */
	public void faceXOr(int faceId, CompoundEdit undoableedit) {
		faces ^= faceId;
		if (null != undoableedit)
			try {
				Class types[] = { Integer.TYPE, CompoundEdit.class };
				Object args[] = { Integer.valueOf(faceId), null };
				Method method = getClass().getMethod("faceXOr", types);
				undoableedit.addEdit(new ReflectiveEdit(this, method, method,
						args, args));
			} catch (NoSuchMethodException nosuchmethodexception) {
				nosuchmethodexception.printStackTrace();
			} catch (SecurityException securityexception) {
				securityexception.printStackTrace();
			}
	}

	/*
	 * Collects bits for the S2 and D_ children on the given faces.
	 */
	public int collectFaceBits(int mask) {
		// An S2 on face 4 adds 32 and on face 8 adds 2; a D_ on face 4 adds 16 and on face 8 adds
		// 1. Example: mask 12 with an S2 in slot 8 and a D_ in slot 4 gives 18. A slot other than
		// exactly 4 or 8 adds nothing, even when it overlaps mask.
		int bits = 0;
		for (Iterator iterator = getChildren(); iterator
				.hasNext();) {
			SceneNode scenenode = (SceneNode) iterator.next();
			if (  (scenenode instanceof S2)
					&& (scenenode.slot & mask) != 0) {
				bits = (scenenode.slot == 4) ? (bits | 32)
						: ((scenenode.slot == 8) ? (bits | 2) : bits);
				continue;
			}
			if(scenenode instanceof D_
					&& (scenenode.slot & mask) != 0){
				bits = (scenenode.slot == 4) ?  (bits | 16)
						: ((scenenode.slot == 8) ? (bits | 1) : bits);
			}
		}

		return bits;
	}

	/**
	 * The face-8 parts give the low bits and the face-4 parts the high bits; when face 4 has none,
	 * the neighbour's face-8 bits are shifted left by 4, so its S2 (2) becomes 32 and its D_ (1)
	 * becomes 16, the same values a local face-4 part would give.
	 */
	public int getSideMask() {
		int i = collectFaceBits(8);
		int j = collectFaceBits(4);
		if (j == 0) {
			AbstractCube modell = Workspace.findNeighbor(this, 4, 8);
			if (null != modell)
				j = modell.collectFaceBits(8) << 4;
		}
		return j | i;
	}

	/**
	 * Computes the same result as getSideMask, using the same steps.
	 */
	public int computeSideMask() {
		int i = collectFaceBits(8);
		int j = collectFaceBits(4);
		if (j == 0) {
			AbstractCube modell = Workspace.findNeighbor(this, 4, 8);
			if (null != (modell))
				j = modell.collectFaceBits(8) << 4;
		}
		return j | i;
	}

	/**
	 * Looks for a segment in slot mask whose width equals this cube's width; failing that, when
	 * mask has bit 1, it asks the neighbour across face 1 with bits 1 and 2 swapped by 3 ^ mask
	 * (e.g. 17 becomes 18), still with this cube's width.
	 */
	public boolean isFaceAt(int mask) {
		boolean flag = hasMarkerAt(mask, width);
		if (!flag && (mask & 1) != 0) {
			AbstractCube modell = Workspace.findNeighbor(this, 1, 2);
			if (null != modell)
				flag = modell.hasMarkerAt(3 ^ mask, width);
		}
		return flag;
	}

	/**
	 * Requires an exact slot match and exact float equality of width.
	 */
	public boolean hasMarkerAt(int mask, float f) {
		for (Iterator iterator = getChildren(); iterator.hasNext();) {
			SceneNode obj = (SceneNode) iterator.next();
			if ((obj instanceof StraightSegment) && obj.slot == mask
					&& obj.width == f)
				return true;
		}

		return false;
	}

	/**
	 * Compares exact classes, so children of a subclass of class1 are kept.
	 */
	public void removeChildrenOfClass(Class class1, CompoundEdit undoableedit) {
		for (Iterator iterator = getChildren(); iterator.hasNext();) {
			SceneNode obj = (SceneNode) iterator.next();
			if (obj.getClass().equals(class1))
				removeC(obj, undoableedit);
		}

	}

	/**
	 * Matches children by the first two characters of s, so s needs at least two characters.
	 */
	protected void removeChildrenByCode(String s, CompoundEdit undoableedit) {
		for (Iterator iterator = getChildren(); iterator.hasNext();) {
			SceneNode obj = (SceneNode) iterator.next();
			if (obj.label != null && obj.label.startsWith(s.substring(0, 2)))
				removeC(obj, undoableedit);
		}

	}

	public void onEdit(CompoundEdit undoableedit) {
		return;
	}

	/**
	 * Returns false in this class, so the lock checks in canRemove, connectSides and handleClick
	 * do not block here.
	 */
	public boolean isFaceLocked(int mask) {
		return false;
	}

	public boolean canAccept(SceneNode scenenode) {
		return false;
	}

	/**
	 * Requires an exact slot match, unlike hasMaskedChildOfType, which accepts any shared bit.
	 */
	public boolean hasChildWithFace(int mask) {
		for (Iterator iterator = getChildren(); iterator.hasNext();) {
			SceneNode obj = (SceneNode) iterator.next();
			if (obj.slot == mask)
				return true;
		}

		return false;
	}

	/**
	 * Compares by identity, not equals.
	 */
	public boolean containsChild2(SceneNode scenenode) {
		for (Iterator iterator = getChildren(); iterator.hasNext();) {
			Object obj = iterator.next();
			if (scenenode == obj)
				return true;
		}

		return false;
	}

	/**
	 * When this cube lacks face 4, the lookup moves to the neighbour across face 4 and asks for
	 * its face 8 (0xc ^ 4 = 8), giving null when there is no neighbour; otherwise the first child
	 * whose slot equals mask is returned.
	 */
	public SceneNode getChildByFace(int mask) {
		if (mask == 4 && (faces & 4) == 0) {
			AbstractCube modell = Workspace.findNeighbor(this, 4, 8);
			if (modell != null)
				return modell.getChildByFace(0xc ^ mask);
		} else {
			for (Iterator iterator = getChildren(); iterator.hasNext();) {
				SceneNode obj = (SceneNode) iterator.next();
				if (obj.slot == mask)
					return obj;
			}

		}
		return null;
	}

	public boolean hasChildOfType(int i, Class class1) {
		for (Iterator iterator = getChildren(); iterator.hasNext();) {
			SceneNode obj = (SceneNode) iterator.next();
			if (class1.isInstance(obj) && obj.slot == i)
				return true;
		}

		return false;
	}

	public boolean hasMaskedChildOfType(int i, Class class1) {
		for (Iterator iterator = getChildren(); iterator.hasNext();) {
			SceneNode obj = (SceneNode) iterator.next();
			if (class1.isInstance(obj) && (obj.slot & i) != 0)
				return true;
		}

		return false;
	}

	public SceneNode getChildOfType(int mask, Class class1) {
		// Face 4 missing on this cube is looked up on the neighbor's face 8.
		if (mask == 4 && (faces & 4) == 0) {
			AbstractCube modell = Workspace.findNeighbor(this, 4, 8);
			if (modell != null)
				return modell.getChildOfType(0xc ^ mask, class1);
		} else {
			// Any shared slot bit qualifies here, unlike the exact match in getChildByFace.
			for (Iterator iterator = getChildren(); iterator.hasNext();) {
				SceneNode obj = (SceneNode) iterator.next();
				if (class1.isInstance(obj) && (obj.slot & mask) != 0)
					return obj;
			}

		}
		return null;
	}

	/**
	 * Returns null here; handleClick calls it to add an S2 or D_ part.
	 */
	protected SceneNode createChild(int mask, String s, CompoundEdit undoableedit) {
		return null;
	}

	protected boolean handleHitClick(int mask, Point3d point, String funcUid,
			CompoundEdit undoableedit) {
		return false;
	}

	/**
	 * Uses faceId directly as the switch child index, without the mapping that getFaceIndex
	 * applies.
	 */
	public PolygonShape getFaceNode(int faceId) {
		return (PolygonShape) shapeView.switchNode.getChild(faceId);
	}

	/**
	 * Example: with kind 1, faceId 8 becomes 4, which gives index 2; any value missing from
	 * faceBits, such as 0, 3 or 256, gives -1.
	 */
	protected int getFaceIndex(int faceId) {
		if (kind == 1)
			faceId = (faceId == 4) ? 8
					: ((faceId == 8) ? 4 : faceId);
		for (int i = 0; i < faceBits.length; i++)
			if (faceBits[i] == faceId)
				return i;

		return -1;
	}

	/**
	 * Returns [minX, maxX, minY, maxY, minZ, maxZ] over the rounded world vertices; with no
	 * vertices, each min stays at the largest float and each max at its negative.
	 */
	public float[] getBounds() {
		float bounds[] = new float[6];
		bounds[0] = Float.MAX_VALUE;
		bounds[1] = -3.4028235E38F;
		bounds[2] = Float.MAX_VALUE;
		bounds[3] = -3.4028235E38F;
		bounds[4] = Float.MAX_VALUE;
		bounds[5] = -3.4028235E38F;
		Point3f point3f[] = getWorldVertices();
		for (int i = 0; i < point3f.length; i++){
			if (point3f[i].x < bounds[0])
				bounds[0] = point3f[i].x;
			if (point3f[i].x > bounds[1])
				bounds[1] = point3f[i].x;
			if (point3f[i].y < bounds[2])
				bounds[2] = point3f[i].y;
			if (point3f[i].y > bounds[3])
				bounds[3] = point3f[i].y;
			if (point3f[i].z < bounds[4])
				bounds[4] = point3f[i].z;
			if (point3f[i].z > bounds[5])
				bounds[5] = point3f[i].z;
		}

		return bounds;
	}

	/**
	 * Face id 13 is read as 1. The result is the centre of the face polygon, moved by getTransform
	 * when that is not null and rounded to whole units.
	 */
	public Point3f getFaceCorner(int faceId) {
		if (faceId == 13)
			faceId = 1;
		int i = getFaceIndex(faceId);
		Point3f point3f = new Point3f(((PolygonShape) shapeView.switchNode.getChild(i)).getCenter());
		Transform3D transform3d = getTransform();
		if (null != transform3d)
			transform3d.transform(point3f);
		point3f.x = Math.round(point3f.x);
		point3f.y = Math.round(point3f.y);
		point3f.z = Math.round(point3f.z);
		return point3f;
	}

	/**
	 * Each vertex is copied before transforming, so vertices keeps its local values; results are
	 * rounded, unlike those of getFaceVertices.
	 */
	public Point3f[] getWorldVertices() {
		Point3f point3f[] = new Point3f[vertices.length];
		for (int i = 0; i < vertices.length; i++) {
			point3f[i] = new Point3f(vertices[i]);
			transform.transform(point3f[i]);
			point3f[i].x = Math.round(point3f[i].x);
			point3f[i].y = Math.round(point3f[i].y);
			point3f[i].z = Math.round(point3f[i].z);
		}

		return point3f;
	}

	/**
	 * Same conversion as getWorldVertices for the single vertex i.
	 */
	public Point3f getWorldVertex(int i) {
		Point3f point3f = new Point3f(vertices[i]);
		transform.transform(point3f);
		point3f.x = Math.round(point3f.x);
		point3f.y = Math.round(point3f.y);
		point3f.z = Math.round(point3f.z);
		return point3f;
	}

	/**
	 * Reads every coordinate of the face geometry into fresh points, then applies getTransform
	 * when present; the values are not rounded.
	 */
	public Point3f[] getFaceVertices(int faceId) {
		int i = getFaceIndex(faceId);
		Geometry geometry = ((PolygonShape) shapeView.switchNode.getChild(i)).getGeometry();
		int j = ((GeometryArray) geometry).getVertexCount();
		Point3f point3f[] = new Point3f[j];
		for (int k = 0; k < j; k++)
			point3f[k] = new Point3f();

		((GeometryArray) geometry).getCoordinates(0, point3f);
		Transform3D transform3d = getTransform();
		if (null != transform3d)
		{
			for (int l = 0; l < j; l++)
				transform3d.transform(point3f[l]);

		}
		return point3f;
	}

	/**
	 * Uses the first three face vertices, so the face geometry needs at least three.
	 */
	public Triangle getFaceTriangle(int faceId) {
		Point3f point3f[] = getFaceVertices(faceId);
		Triangle triangle = new Triangle();
		triangle.set(new Vector3f(point3f[0].x, point3f[0].y, point3f[0].z), new Vector3f(point3f[1].x, point3f[1].y, point3f[1].z), new Vector3f(point3f[2].x, point3f[2].y, point3f[2].z));
		return triangle;
	}

	/**
	 * True only if each triangle contains the rounded centre of the face at the same index in
	 * faceIds; faceIds needs at least as many entries as triangles, and empty arrays give true.
	 */
	public boolean checkTriangles(Triangle[] triangles, int faceIds[]) {
		for (int i = 0; i < triangles.length; i++) {
			Point3f point3f = getFaceCorner(faceIds[i]);
			if (!triangles[i].contains(new Vector3f(point3f)))
				return false;
		}

		return true;
	}

	/**
	 * Registers this cube with the workspace; the recorded edit undoes by calling remove(null) and
	 * redoes by calling add(flag, null).
	 */
	public void add(boolean flag, CompoundEdit undoableedit) {
		Workspace.addCube(this, flag);
		if (null != undoableedit)
			try {
				Object undoArgs[] = {null};
				Object redoArgs[] = {Boolean.valueOf(flag), null};
				Method method = getClass().getMethod("remove", new Class[] {CompoundEdit.class});
				Method method1 = getClass().getMethod("add", new Class[] {Boolean.TYPE, CompoundEdit.class});
				undoableedit.addEdit(new ReflectiveEdit(this, method, method1,
						undoArgs, redoArgs));
			} catch (NoSuchMethodException nosuchmethodexception) {
				nosuchmethodexception.printStackTrace();
			} catch (SecurityException securityexception) {
				securityexception.printStackTrace();
			}
	}

	/**
	 * Unregisters this cube and removes all children into the same edit, so undo restores them as
	 * well; undo calls add(true, null) whatever flag was used when the cube was added.
	 */
	public void remove(CompoundEdit undoableedit) {
		Workspace.removeCube(this);
		for (Iterator iterator = getChildren(); iterator.hasNext();) {
			SceneNode obj = (SceneNode) iterator.next();
			removeC((SceneNode) obj, undoableedit);
		}

		if (null != undoableedit)
			try {
				Object redoArgs[] = {null};
				Object undoArgs[] = {Boolean.valueOf(true), null};
				Method method = getClass().getMethod("add", new Class[] {Boolean.TYPE, CompoundEdit.class});
				Method method1 = getClass().getMethod("remove", new Class[] {CompoundEdit.class});
				undoableedit.addEdit(new ReflectiveEdit(this, method, method1,
						undoArgs, redoArgs));
			} catch (NoSuchMethodException nosuchmethodexception) {
				nosuchmethodexception.printStackTrace();
			} catch (SecurityException securityexception) {
				securityexception.printStackTrace();
			}
	}

	/**
	 * For each of faces 2 and 1 that exists, replaces the low two bits of mask with that face's
	 * bit, and passes 1 when a child sits in exactly that slot; e.g. mask 8 with face 2 present
	 * calls updateSuffixes(10, ...).
	 */
	public void fixSides(int mask, CompoundEdit undoableedit) {
		if ((faces & 2) != 0)
			updateSuffixes((mask & ~3) | 2, getChildByFace(2) != null ? 1 : 0, undoableedit);
		if ((faces & 1) != 0)
			updateSuffixes((mask & ~3) | 1, getChildByFace(1) != null ? 1 : 0, undoableedit);
	}

	/**
	 * A child qualifies when its slot shares a bit with the low two bits of mask and another with
	 * bits 4, 8, 16 or 32 (60). With i 1, a segment gets no suffix below width 810, "H" below 1260
	 * and "N" otherwise (e.g. width 1000 gives "H"); with i 0 the suffix is cleared.
	 */
	public void updateSuffixes(int mask, int i, CompoundEdit undoableedit) {
		for (Iterator iterator = getChildren(); iterator.hasNext();) {
			SceneNode obj = (SceneNode) iterator.next();
			if ((obj.slot & (mask & 3)) != 0 && (obj.slot & mask & 60) != 0) {
				if (obj instanceof StraightSegment){
					obj.setSuffix(i == 1 ? (obj.width < 810F ? null : (obj.width < 1260F ? "H" : "N")) : null, undoableedit);
				}else if (obj instanceof KnotMulti) {
					boolean flag = false;
					if ((obj.slot & 8) != 0 && (connectState & 8) != 0) {
						AbstractCube modell = Workspace.findNeighbor(this, 8, 4);
						if (modell != null)
							flag = modell.getChildByFace(mask & obj.slot & 3) != null;
					}
					// A KnotMulti gets "H_" (when its depth is at least 772) if exactly one of two
					// things holds: i is 1, or the neighbour across face 8 has a partner; e.g. i 1
					// with such a partner clears the suffix.
					boolean flag1 = i == 1 ^ flag;
					if (flag1) {
						obj.setSuffix(obj.depth < 772F ? null : "H_",
								undoableedit);
					} else {
						obj.setSuffix(null, undoableedit);
					}
				}
			}
		}

	}

	/**
	 * Depth-first walk over neighbours through the face bits in mask, using arraylist both as the
	 * result and as the visited set. Links go 1 to 2, 2 to 1, 4 to 8, 8 to 4, and both 16 and 32
	 * to 4. With flag false, this call itself does not add the starting cube.
	 */
	@SuppressWarnings("rawtypes")
	public void collectConnected(int mask, boolean flag, ArrayList arraylist) {
		if (arraylist.contains(this))
			return;
		if (flag)
			arraylist.add(this);
		if ((mask & 1) != 0) {
			AbstractCube modell = Workspace.findNeighbor(this, 1, 2);
			if (modell != null && !arraylist.contains(modell))
				modell.collectConnected(mask, true, arraylist);
		}
		if ((mask & 2) != 0) {
			AbstractCube modell1 = Workspace.findNeighbor(this, 2, 1);
			if (modell1 != null && !arraylist.contains(modell1))
				modell1.collectConnected(mask, true, arraylist);
		}
		if ((mask & 4) != 0) {
			AbstractCube modell2 = Workspace.findNeighbor(this, 4, 8);
			if (modell2 != null && !arraylist.contains(modell2))
				modell2.collectConnected(mask, true, arraylist);
		}
		if ((mask & 8) != 0) {
			AbstractCube modell3 = Workspace.findNeighbor(this, 8, 4);
			if (modell3 != null && !arraylist.contains(modell3))
				modell3.collectConnected(mask, true, arraylist);
		}
		if ((mask & 16) != 0) {
			AbstractCube modell4 = Workspace.findNeighbor(this, 16, 4);
			if (modell4 != null && !arraylist.contains(modell4))
				modell4.collectConnected(mask, true, arraylist);
		}
		if ((mask & 0x20) != 0) {
			AbstractCube modell5 = Workspace.findNeighbor(this, 32, 4);
			if (modell5 != null && !arraylist.contains(modell5))
				modell5.collectConnected(mask, true, arraylist);
		}
	}

	/**
	 * The superclass attaches the child first. Then, except on a CabinetPanel, a child that is one
	 * of the knots is moved to its corner and, unless locked2 is set, the child is written into
	 * knot cells; those cell writes use a null edit.
	 */
	@Override
	public void addC(SceneNode scenenode, CompoundEdit undoableedit) {
		super.addC(scenenode, undoableedit);
		if (!(this instanceof CabinetPanel)) {
			if (scenenode instanceof Knot2) {
				for (int i = 0; i < knots.length; i++) {
					if (knots[i] != scenenode)
						continue;
					placeKnot(i);
					break;
				}

			}
			if (!locked2)
				linkFaces(scenenode, true, null);
		}
	}

	/**
	 * Clears the child from knot cells before the superclass detaches it, the reverse order of
	 * addC.
	 */
	@Override
	public void removeC(SceneNode scenenode, CompoundEdit undoableedit) {
		if (!locked2 && !(this instanceof CabinetPanel))
			linkFaces(scenenode, false, null);
		super.removeC(scenenode, undoableedit);
	}

	/*
	 * Returns a knot index for the given face & cube type
	 */
	static int indexFor(int i, Class class1, int j) {
		// SideElement and CornerPiece use their own mappings; every other class goes through
		// faceToIndex, which ignores j.
		if (class1 == SideElement.class)
			return SideElement.faceToKnot(i, j);
		if (class1 == CornerPiece.class)
			return CornerPiece.faceIndex(i, j);
		else
			return faceToIndex(i);
	}

	// Maps a corner face code to its knot index.
	static int faceToIndex(int faceId) {
		// Each code is one bit from 1|2, one from 4|8 and one from 16|32; e.g. 41 = 32+8+1 is knot
		// 2, and any other value gives -1.
		return (faceId == 21) ? 0 : ((faceId == 25) ? 1 :
			                (faceId == 41) ? 2 : ((faceId == 37) ? 3 :
				                (faceId == 22) ? 4 : ((faceId == 26) ? 5 :
					                (faceId == 42) ? 6 : ((faceId == 38) ? 7 : -1))));
	}

	// Returns the knot at the given corner face code.
	protected Knot2 getKnotForFace(int i) {
		// Uses the same code table as faceToIndex; unknown codes give null.
		return (i == 21) ? knots[0]
				: ((i == 25) ? knots[1]
						: (i == 41) ? knots[2]
								: ((i == 37) ? knots[3]
										: (i == 22) ? knots[4]
												: ((i == 26) ? knots[5]
														: (i == 42) ? knots[6]
																: ((i == 38) ? knots[7]
																		: null))));
	}

	/**
	 * Writes scenenode into knot cells (flag true) or clears it from them (flag false). An edge
	 * segment's slot has two bits, and it goes to the two knots whose corner codes contain both;
	 * e.g. slot 20 = 16+4 lands on knots 0 (21) and 4 (22). Unknown slots for segments and D_
	 * parts are printed to standard output.
	 */
	protected void linkFaces(SceneNode scenenode, boolean flag, CompoundEdit undoableedit) {
		if (scenenode instanceof StraightSegment) {
			if (scenenode.slot == 17) {
				// Bit 2 of rotationMask moves segments on the 1|2 edges between cells 1 and 2; bit
				// 1 likewise picks cell 3 or 4 for the 4|8 edges.
				int i = (rotationMask & 2) != 0 ? 1 : 2;
				knots[0].setCell(i, flag ? scenenode : null, undoableedit);
				knots[1].setCell(i, flag ? scenenode : null, undoableedit);
			} else if (scenenode.slot == 18) {
				int j = (rotationMask & 2) != 0 ? 1 : 2;
				knots[4].setCell(j, flag ? scenenode : null, undoableedit);
				knots[5].setCell(j, flag ? scenenode : null, undoableedit);
			} else if (scenenode.slot == 20) {
				int k = (rotationMask & 1) != 0 ? 3 : 4;
				knots[0].setCell(k, flag ? scenenode : null, undoableedit);
				knots[4].setCell(k, flag ? scenenode : null, undoableedit);
			} else if (scenenode.slot == 24) {
				int l = (rotationMask & 1) != 0 ? 3 : 4;
				knots[1].setCell(l, flag ? scenenode : null, undoableedit);
				knots[5].setCell(l, flag ? scenenode : null, undoableedit);
			} else if (scenenode.slot == 33) {
				int i1 = (rotationMask & 2) != 0 ? 2 : 1;
				knots[3].setCell(i1, flag ? scenenode : null, undoableedit);
				knots[2].setCell(i1, flag ? scenenode : null, undoableedit);
			} else if (scenenode.slot == 34) {
				int j1 = (rotationMask & 2) != 0 ? 2 : 1;
				knots[7].setCell(j1, flag ? scenenode : null, undoableedit);
				knots[6].setCell(j1, flag ? scenenode : null, undoableedit);
			} else if (scenenode.slot == 36) {
				int k1 = (rotationMask & 1) != 0 ? 4 : 3;
				knots[3].setCell(k1, flag ? scenenode : null, undoableedit);
				knots[7].setCell(k1, flag ? scenenode : null, undoableedit);
			} else if (scenenode.slot == 40) {
				int l1 = (rotationMask & 1) != 0 ? 4 : 3;
				knots[2].setCell(l1, flag ? scenenode : null, undoableedit);
				knots[6].setCell(l1, flag ? scenenode : null, undoableedit);
			} else {
				System.out.println("ELSE:" + scenenode + ".face:0x"
						+ Integer.toHexString(scenenode.slot));
			}
		} else if (scenenode instanceof D_) {
				// A D_ part takes cell 0 of a diagonal pair: knots 0 and 7 on face 4, knots 1 and
				// 6 on face 8.
				if (scenenode.slot == 4) {
					knots[0].setCell(0, flag ? scenenode : null, undoableedit);
					knots[7].setCell(0, flag ? scenenode : null, undoableedit);
				} else if (scenenode.slot == 8) {
					knots[1].setCell(0, flag ? scenenode : null, undoableedit);
					knots[6].setCell(0, flag ? scenenode : null, undoableedit);
				} else {
					System.out.println("ELSE:" + scenenode + ".face:0x"
							+ Integer.toHexString(scenenode.slot));
				}
		} else if ((scenenode instanceof F_) | (scenenode instanceof F2)
				| (scenenode instanceof FR)) {
			// Face pieces take cell 5 of the single knot at their vertex (slot 20 uses knot 0, 36
			// uses knot 3, 24 uses knot 1, 40 uses knot 2), matching where buildFaces places them.
			if (scenenode.slot == 20){
				knots[0].setCell(5, flag ? scenenode : null, undoableedit);
			}else if (scenenode.slot == 36){
				knots[3].setCell(5, flag ? scenenode : null, undoableedit);
			}else if (scenenode.slot == 24){
				knots[1].setCell(5, flag ? scenenode : null, undoableedit);
			}else if (scenenode.slot == 40){
				knots[2].setCell(5, flag ? scenenode : null, undoableedit);
			}
		} else if (scenenode instanceof AttachedPart) {
			// Slot 4096 selects knots 0, 1, 4 and 5, and any other slot selects 2, 3, 6 and 7;
			// sideMask bit 1 uses the first pair and bit 2 the second. The first knot of a pair
			// gets cell 5, while the second grows from six to seven cells to hold the part in cell
			// 6, and on removal shrinks back only when it has exactly seven.
			int l2 = (scenenode.slot == 4096) ? 1 : 0;
			int adepth = ((AttachedPart) scenenode).sideMask;
			if (flag) {
				if ((adepth & 1) != 0) {
					int i2 = (l2 != 0) ? 0 : 2;
					knots[i2].setCell(5, scenenode, undoableedit);
					int j2 = (l2 != 0) ? 1 : 3;
					if (knots[j2].cellCount == 6) {
						knots[j2].growCells(1,undoableedit);
						knots[j2].setCell(6, scenenode, undoableedit);
					}
				}
				if ((adepth & 0x2) != 0) {
					int j3 = (l2 != 0) ? 4 : 6;
					knots[j3].setCell(5, scenenode, undoableedit);
					int l3 = (l2 != 0) ? 5 : 7;
					if (knots[l3].cellCount == 6) {
						knots[l3].growCells(1, undoableedit);
						knots[l3].setCell(6, scenenode, undoableedit);
					}
				}
			} else {
				if ((adepth & 1) != 0) {
					int k2 = (l2 != 0) ? 0 : 2;
					knots[k2].setCell(5, null, undoableedit);
					int k3 = (l2 != 0) ? 1 : 3;
					if (knots[k3].cellCount == 7) {
						knots[k3].setCell(6, null, undoableedit);
						knots[k3].growCells(-1, undoableedit);
					}
				}
				if ((adepth & 0x2) != 0) {
					int l4 = (l2 != 0) ? 4 : 6;
					knots[l4].setCell(5, null, undoableedit);
					int k4 = (l2 != 0) ? 5 : 7;
					if (knots[k4].cellCount == 7) {
						knots[k4].setCell(6, null, undoableedit);
						knots[k4].growCells(-1, undoableedit);
					}
				}
			}
		}
	}

	/**
	 * Adds the deltas to the size and rebuilds the shape; undo applies the negated deltas, e.g.
	 * resize(100, 0, -50) is undone by resize(-100, 0, 50).
	 */
	@Override
	public void resize(float f, float f1, float f2, CompoundEdit undoableedit) {
		width += f;
		height += f1;
		depth += f2;
		updateShape(false);
		if (null != undoableedit)
			try {
				Class types[] = { Float.TYPE, Float.TYPE, Float.TYPE,CompoundEdit.class };
				Object undoArgs[] = { Float.valueOf(-f), Float.valueOf(-f1), Float.valueOf(-f2), null };
				Object redoArgs[] = { Float.valueOf(f), Float.valueOf(f1), Float.valueOf(f2), null };
				Method method = getClass().getMethod("resize", types);
				undoableedit.addEdit(new ReflectiveEdit(this, method, undoArgs, redoArgs));
			} catch (NoSuchMethodException nosuchmethodexception) {
				nosuchmethodexception.printStackTrace();
			} catch (SecurityException securityexception) {
				securityexception.printStackTrace();
			}
	}

	/**
	 * Level 16 becomes 32 when subtype is 32; every other level passes through unchanged.
	 */
	public void setRenderMode(int i) {
		shapeView.setDetailLevel(i == 16 && subtype == 32 ? 32 : i);
	}

	/**
	 * Picking is switched off while locked, and the shape gets factor 0.5 while locked and 1.0
	 * otherwise; while locked2 is set, addC and removeC leave knot cells untouched.
	 */
	public void setLocked(boolean flag) {
		locked2 = flag;
		setPickable(!flag);
		shapeView.applyAppearance(null, flag ? 0.5F : 1.0F);
	}

	/**
	 * Targets children with a slot bit in mask and none in mask1; each matching Wrapper passes the
	 * whole call to the neighbour across face 1, and highlighted children are skipped.
	 */
	public void applyAppearance(int mask, int mask1, Appearance appearance) {
		for (Iterator iterator = getChildren(); iterator.hasNext();) {
			SceneNode scenenode = (SceneNode) iterator.next();
			if ((scenenode.slot & mask) != 0 && (scenenode.slot & mask1) == 0)
				if (scenenode instanceof Wrapper) {
					AbstractCube modell = Workspace.findNeighbor(this, 1, 2);
					if (modell != null)
						modell.applyAppearance(mask, mask1, appearance);
				} else if (!scenenode.highlighted) {
					scenenode.applyAppearance(appearance, mask);
				}
		}

	}

	/**
	 * With bit 1 of k set and i equal to 0xffff, a j equal to appearanceId ends the call before
	 * any child is touched, and a j with bit 2 or 4 becomes the new appearanceId. Children with a
	 * slot bit in i, unless highlighted, are refreshed when j is 0 and given j otherwise.
	 */
	public void setStyle(int i, int j, int k, CompoundEdit undoableedit) {
		if ((k & 1) == 1 && i == 0xffff){
			if (appearanceId == j)
				return ;
			else if ((j & 6) != 0)
				appearanceId = j;
		}
		for (Iterator iterator = getChildren(); iterator.hasNext();) {
			SceneNode scenenode = (SceneNode) iterator.next();
			if ((scenenode.slot & i) != 0 && !scenenode.highlighted)
				if (j == 0)
					scenenode.refreshAppearance();
				else
					scenenode.setAppearance(j, k, undoableedit);
		}

	}

	/**
	 * Toggles bit i of connectState. When face i exists, i is 4 or 8, and depth is at least 780,
	 * suffixes are refreshed through fixSides(8); the recorded edit replays the same toggle for
	 * both undo and redo.
	 */
	public void faceConnect(int i, CompoundEdit undoableedit) {
		connectState = connectState ^ i;
		if ((faces & i) != 0
				&& (((i == 4) ? 1 : 0) | ((i == 8) ? 1 : 0)) != 0
				&& !(depth < 780F))
			fixSides(8, undoableedit);
		if (null != undoableedit)
			try {
				Class types[] = { Integer.TYPE, CompoundEdit.class };
				Object args[] = { Integer.valueOf(i), null };
				Method method = getClass().getMethod("faceConnect", types);
				undoableedit.addEdit(new ReflectiveEdit(this, method, method,
						args, args));
			} catch (NoSuchMethodException nosuchmethodexception) {
				nosuchmethodexception.printStackTrace();
			} catch (SecurityException securityexception) {
				securityexception.printStackTrace();
			}
	}

	public int getKnotCount() {
		return knotCount;
	}

	/**
	 * Runs only when translation.y equals the height in characters 2 to 5 of code; the first two
	 * characters name a class in this package that needs a (float, float, float, AxisAngle4f,
	 * Vector3f) constructor. Face 4 gets pieces at vertices 0 (slot 20) and 3 (slot 36, turned),
	 * and face 8 at vertices 1 (slot 24) and 2 (slot 40, turned); addC then wires each piece into
	 * its knot's cell 5.
	 */
	public void buildFaces(String code, CompoundEdit undoableedit) {
		float height = Integer.parseInt(code.substring(2, 6));
		if (translation.y == height) {

			String modes = code.substring(0, 2);
			float i = Integer.parseInt(code.substring(2, 6));
			//Removes all F_, F2 and FR children.
			for (Iterator iterator = getChildren(); iterator.hasNext();) {
				SceneNode scenenode = (SceneNode) iterator.next();
				if (scenenode instanceof F_ | scenenode instanceof F2 | scenenode instanceof FR)
					removeC(scenenode, undoableedit);
			}
			//Check whether the workspace's current option has to be set on the new children.
			boolean flag = false;
			// The option is applied only when the cube is not locked and an edit exists.
			if (!locked2 && null != undoableedit)
				flag = Workspace.getMode() == 2577;
			try {
				Class class1 =  Class.forName("net.raltaren.system." + modes);
				Constructor constructor = class1.getConstructor(Float.TYPE, Float.TYPE, Float.TYPE, AxisAngle4f.class, Vector3f.class);
				SceneNode modell1;
				if ((faces & 4) != 0) {
					modell1 = (SceneNode) constructor.newInstance(Float.valueOf(0.0F), Float.valueOf(i), Float.valueOf(0.0F), AbstractCube.identityRotation, new Vector3f(vertices[0]));
					modell1.setSlot(20);
					modell1.label = code;
					if (flag)
						modell1.addOption(Workspace.currentOption, null);
					addC(modell1, undoableedit);
					modell1 = (SceneNode) constructor.newInstance(Float.valueOf(0.0F), Float.valueOf(i), Float.valueOf(0.0F), AbstractCube.flipRotation, new Vector3f(vertices[3]));
					modell1.setSlot(36);
					modell1.label = code;
					if (flag)
						modell1.addOption(Workspace.currentOption, null);
					addC(modell1, undoableedit);
					// Only the turned piece of an FR pair with height 90 gets the "WB" suffix, and
					// it is set outside the edit.
					if (modes.equals("FR") && i == 90)
						modell1.setSuffix("WB", null);
				}
				if ((faces & 8) != 0) {
					modell1 = (SceneNode) constructor.newInstance(Float.valueOf(0.0F), Float.valueOf(i), Float.valueOf(0.0F), AbstractCube.identityRotation, new Vector3f(vertices[1]));
					modell1.setSlot(24);
					modell1.label = code;
					if (flag)
						modell1.addOption(Workspace.currentOption, null);
					addC(modell1, undoableedit);
					modell1 = (SceneNode) constructor.newInstance(Float.valueOf(0.0F), Float.valueOf(i), Float.valueOf(0.0F), AbstractCube.flipRotation, new Vector3f(vertices[2]));
					modell1.setSlot(40);
					modell1.label = code;
					if (flag)
						modell1.addOption(Workspace.currentOption, null);
					addC(modell1, undoableedit);
					if (modes.equals("FR") && i == 90)
						modell1.setSuffix("WB", null);
				}
			} catch (Exception exception) {
				// Any failure, such as an unknown class name, is printed and ignored; pieces
				// already added stay in place.
				exception.printStackTrace();
			}

		}
	}

	/*
	 * Finds the lowest and the leftmost vertex on screen and derives the
	 * active side from them.
	 */
	protected boolean updateViewFacing(float f, float f1, boolean flag) {
		// Vertices are scaled by 0.002 before projection; i is the vertex with the largest pixel
		// y, which is the lowest on screen. Leftmost/lowest pairs 3/0, 7/0 and 6/3 set activeSide
		// 4, pairs 4/0, 4/1 and 5/2 set 8, and any other pair sets 0. Both indices go to
		// shapeView.updateTransforms, and the result is always true.
		Point3f point3f[] = getWorldVertices();
		Transform3D transform3d = new Transform3D();
		Workspace.canvas.getVworldToImagePlate(transform3d);
		Point2d point2d = new Point2d();
		double d = -1.7976931348623157E+308D;
		double d1 = 1.7976931348623157E+308D;
		int i = 0;
		int j = 0;
		for (int k = 0; k < point3f.length; k++) {
			Point3d point3d = new Point3d(point3f[k].x * 0.002F, point3f[k].y * 0.002F, point3f[k].z * 0.002F);
			transform3d.transform(point3d);
			Workspace.canvas.getPixelLocationFromImagePlate(point3d, point2d);
			if (d < point2d.y) {
				d = point2d.y;
				i = k;
			}
			if (d1 > point2d.x) {
				d1 = point2d.x;
				j = k;
			}
		}

		activeSide = ((j == 3 && i == 0) | (j == 7 && i == 0) | (j == 6 && i == 3)) ? 4
				: (((j == 4 && i == 0) | (j == 4 && i == 1) | (j == 5 && i == 2)) ? 8 : 0);
		shapeView.updateTransforms(f, f1, flag, j, i);
		return true;
	}

	/**
	 * The mask starts at 3 when the active side is not connected and at 0 otherwise; bit 4 is
	 * added when face 1 is not connected, otherwise bit 1 is cleared. For example, activeSide 4
	 * gives 7 with connectState 0, 2 with connectState 1, and 0 with connectState 5.
	 */
	@SuppressWarnings("rawtypes")
	public void collectVisible(ArrayList arraylist) {
		if (activeSide == 0)
			return;
		int i = (connectState & activeSide) == 0 ? 3 : 0;
		i = (connectState & 1) == 0 ? (i | 4) : ((i | 1) ^ 1);
		shapeView.collectMatching(arraylist, i);
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	@Override
	protected HashMap collectState() {
		HashMap hashmap = super.collectState();
		hashmap.put(Integer.valueOf(160), Integer.valueOf(kind));
		hashmap.put(Integer.valueOf(165), Integer.valueOf(faces));
		hashmap.put(Integer.valueOf(166), Integer.valueOf(connectState));
		hashmap.put(Integer.valueOf(167), Integer.valueOf(rotationMask));
		hashmap.put(Integer.valueOf(168), Integer.valueOf(optionMode));
		hashmap.put(Integer.valueOf(208), knots);
		return hashmap;
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected void restoreState(HashMap hashmap, int i) {
		Integer integer = (Integer) hashmap.get(Integer.valueOf(160));
		if (integer != null)
			kind = integer;
		integer = (Integer) hashmap.get(Integer.valueOf(165));
		if (integer != null)
			faces = integer;
		integer = (Integer) hashmap.get(Integer.valueOf(166));
		if (integer != null)
			connectState = integer;
		integer = (Integer) hashmap.get(Integer.valueOf(167));
		if (integer != null)
			rotationMask = integer;
		integer = (Integer) hashmap.get(Integer.valueOf(168));
		if (integer != null)
			optionMode = integer;
		knots = (Knot2[]) hashmap.get(Integer.valueOf(208));
		if (knots == null)
			needsInit = true;
		super.restoreState(hashmap, 0);
	}
}
