/*
 * Models one box-shaped furniture module in a Java 3D scene. The module has eight corner points,
 * knot children placed at those corners, and child components whose face bitmasks decide how the
 * module adds, removes, links into knot cells and restyles them. Single faces are the bits 1, 2,
 * 4, 8, 16 and 32, and sums such as 21 = 16|4|1 name a corner and map to a knot index. Many
 * changes take a CompoundEdit and record reflective MethodInvocationEdit entries, so undo and redo
 * replay the same public method with a null edit. Neighbouring modules are found through
 * AppearanceFactory.findMatchingEntity; ownFaces, connectedFaces and flags are the state the
 * methods share, and subclasses supply parts, geometry, hit tests and the empty hooks.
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
import org.jogamp.java3d.Node;
import org.jogamp.java3d.OrientedShape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point2d;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Abstract base for one module. It owns up to eight corner knots and a face bitmask, ownFaces, that
 * records which faces this module itself carries. connectedFaces holds per-face connection bits, toggled
 * by faceConnect.
 */
abstract public class FurnitureModule extends Component2 implements Externalizable
{
	private static final long serialVersionUID = 0L;
	
	/**
	 * Returned by getDefaultSize; being static and not final, one value is shared by every module.
	 */
	protected static int defaultSize = 8;
	
	/**
	 * Rotation for the parts loadComponents places at corners 0 and 1; flipRotation turns the
	 * parts at corners 3 and 2 half a turn about the y axis.
	 */
	static final AxisAngle4f identityRotation = new AxisAngle4f();
	static final AxisAngle4f flipRotation = new AxisAngle4f(0, 1, 0, (float)Math.PI);
	
	/**
	 * Module-local corner points, indexed 0 to 7 by the knot tables. transformCorner,
	 * getCornerPoints and getCorner map them through the module transform, and buildSurface uses
	 * the first four as one quad.
	 */
	protected Point3f[] corners = null;
	/**
	 * One slot per corner, filled by setKnots or restoreState. replaceWithNeighbour can point a
	 * slot at a neighbour's knot, so two modules may then share one knot object.
	 */
	protected Knot2[] knots = null;
	/**
	 * Y rotation in degrees for each knot, read by positionKnot. Knots 0, 1, 4 and 5 use 0; knots
	 * 2, 3, 6 and 7 use 180.
	 */
	protected int[] knotAngles = new int[]{0,0,180,180,0,0,180,180};
	
	// face bit for each attachment index
	static final int[] faceBits = new int[]{1, 2, 4, 8, 16, 32, 64, 128};

	/**
	 * Its switchNode holds one attachment child per index from faceIndex. getAttachment,
	 * getAttachmentPoint and getFaceCoordinates read those children; setMode, setSelected and the
	 * measure methods delegate to it.
	 */
	DimensionGroup attachmentGroup;
	
	/**
	 * Variant code. Type 1 swaps faces 4 and 8 in faceIndex, and updateSuffixes tests type 1 on EL
	 * and EE modules to order the suffix letters.
	 */
	protected int type;
	
	/**
	 * Within this class it changes only through faceXOr (also reached via faceRemove and
	 * connectNeighbours) or restoreState. adjustKnots, loadComponents, getFaceComponent and
	 * updateSides read it.
	 */
	protected int ownFaces;
		
	/**
	 * Toggled bit by bit by faceConnect, or overwritten whole by setCState. Bit 8 or 4 tells
	 * canRemove and updateSuffixesFor to consult the neighbour on that side, and collectAxis
	 * derives measure axes from it.
	 */
	protected int connectedFaces;
	
	public FurnitureModule() {
		// empty constructor for serialization
	}
	
	/**
	 * Stores the dimensions and placement, builds the scene groups and parts, then applies
	 * rotation and translation to the transform group; either may be null. initGroups calls the
	 * abstract buildParts and updateGeometry, so subclass overrides run here, before the
	 * subclass's own field initializers. ALLOW_PICKABLE_WRITE lets setSelected change pickability
	 * once the node is live.
	 */
	public FurnitureModule(float width, float height, float depth, AxisAngle4f rotation, Vector3f translation, int appearanceCode, int type) {
		this.width = width;
		this.height = height;
		this.depth = depth;
		this.rotation = rotation;
		this.translation = translation;

		this.appearanceCode = appearanceCode;
		this.type = type;
		
		setCapability(Node.ALLOW_PICKABLE_WRITE);

		initGroups(0);
		
		if (rotation != null)
			transform.setRotation(rotation);

		if (translation != null)
			transform.setTranslation(translation);
		transformGroup.setTransform(transform);
	}
	
	/**
	 * Runs the base group setup first, then buildParts and then updateGeometry(true), so the parts
	 * exist before the first geometry pass.
	 */
	protected void initGroups(int flags) {
		super.initGroups(flags);
		buildParts();
		updateGeometry(true);
		
		// modules restored without knots get new ones, except EK
		if (noKnots && !(this instanceof EK))
			setKnots(0, null, null);
	}
	
	abstract protected void buildParts();

	abstract protected void updateGeometry(boolean init);
	
	/**
	 * Picks a corner by face: 2 uses corner 4, 8 uses corner 1, 32 uses corner 2, and 1, 4, 16 or
	 * any other value uses corner 0. It adds the offset p and maps the sum through the module
	 * transform. p is replaced by a new point, so the caller's point is left unchanged. Example:
	 * face 8 with corner 1 at (600,0,0) and p (0,10,0) returns the transform of (600,10,0).
	 */
	public Vector3f transformCorner(int face, Point3f p) {
		int i = 0;
		
		if (face == 1) i = 0; else
		if (face == 2) i = 4; else
		if (face == 4) i = 0; else
		if (face == 8) i = 1;else
		if (face == 16) i = 0; else
		if (face == 32) i = 2;

		p = new Point3f(corners[i].x + p.x, corners[i].y + p.y, corners[i].z + p.z);
		transform.transform(p);
		return new Vector3f(p);
	}

	/**
	 * Builds a shape aligned about the x axis from one quad over corners 0 to 3, with generated
	 * normals. The intersect and read capabilities let picking and coordinate queries work on the
	 * live geometry.
	 */
	protected void buildSurface() {
		OrientedShape3D os = new OrientedShape3D();
		os.setAppearance(AppearanceFactory.surfaceAppearance);
		os.setAlignmentAxis(1,0,0);

		float x=0,y=0,z=0;
		int[] indices = new int[]{0,1,2,3};
		int n = indices.length;
		
		GeometryInfo gi = new GeometryInfo(GeometryInfo.QUAD_ARRAY);
		Point3f[] coordinates = new Point3f[n];
		for (int i=0; i<n; i++) {
			coordinates[i] = corners[indices[i]];
			x+=coordinates[i].x;
			y+=coordinates[i].y;
			z+=coordinates[i].z;
		}
		
		gi.setCoordinates(coordinates);
		NormalGenerator ng = new NormalGenerator();
		ng.generateNormals(gi);
		GeometryArray g = gi.getGeometryArray(false,false,false);
		
		g.setCapability(Geometry.ALLOW_INTERSECT);
		g.setCapability(GeometryArray.ALLOW_COORDINATE_READ);
	    g.setCapability(GeometryArray.ALLOW_COUNT_READ);
		os.setGeometry(g);
		pivotGroup.addChild(os);
	}
	
	/**
	 * 15 is 1|2|4|8, the four side faces.
	 */
	public int getFaceMask() {
		return 15;
	}
	
	public void setHighlight(boolean flag) {
	}
	
	/**
	 * Unfrozen children get the option. Knots get it whatever their face bits; other children get
	 * it only when their faces share a bit with face. Example: face 4 reaches a child with faces
	 * 20 (16|4) but not one with faces 24 (16|8).
	 */
	public void addOption2(int face, Option option, CompoundEdit edit) {
		// PB0301 switches metalAppearanceCode from 2561 to 2577, the value applyCommand tests for the
		// option mode.
		if (option.getId().equals("PB0301")) {
			metalAppearanceCode = 2577;
		}

		for (Iterator i=getChildren(); i.hasNext(); ) {
			Component2 c = (Component2)i.next();
	
			if (!c.frozen) {
				// knots always get the option
				if (c instanceof Knot2) {
					c.addOption(option, edit);
					continue;
				}

				if ((c.faces & face) != 0) {
					c.addOption(option, edit);
				}
			}
		}
	}
	
	/**
	 * Restores metalAppearanceCode 2561 for PB0301. Knots lose the option whatever their faces;
	 * other children lose it only on a shared face bit.
	 */
	public void removeOption2(int face, Option option, CompoundEdit edit) {
		if (option.getId().equals("PB0301")) {
			metalAppearanceCode = 2561;
		}
		
		for (Iterator i=getChildren(); i.hasNext(); ) {
			Component2 c = (Component2)i.next();
			
			if (c instanceof Knot2) {
				c.removeOption(option, edit);
			}
			
			else if ((c.faces & face) != 0) {
				c.removeOption(option, edit);
			}
		}
	}
	
	/**
	 * Precondition: knots is already an eight-slot array, and kn, when given, has at least eight
	 * entries. A null array or a null entry creates a fresh knot for that slot. A given knot is
	 * only stored; it is not added as a child or positioned here.
	 */
	public void setKnots(int face, Knot2[] kn, CompoundEdit edit) {
		for (int i=0; i<8; i++) {
			if (kn == null || kn[i] == null) {
				createKnot(i,0, edit);
			} else {
				knots[i] = kn[i];
			}
		}
	}	
	
	/**
	 * The knot is stored in its slot before addC, because the addC override looks it up in knots
	 * to position it.
	 */
	protected void createKnot(int i, int face, CompoundEdit edit) {
		knots[i] = new Knot2(6,face,50);
		knots[i].createCells();
		addC(knots[i], edit);
	}
	
	/**
	 * A knot pair is placed only where two own faces meet. Faces 2 and 4 (bits 6) place knots 4
	 * and 7; faces 2 and 8 place 5 and 6; faces 1 and 4 place 0 and 3; faces 1 and 8 place 1 and
	 * 2.
	 */
	protected void adjustKnots() {
		if ((ownFaces & 6) == 6) {
			positionKnot(4);positionKnot(7);
		}
		if ((ownFaces & 0xa) == 10) {
			positionKnot(5);positionKnot(6);
		}
		if ((ownFaces & 5) == 5) {
			positionKnot(0);positionKnot(3);
		}		
		if ((ownFaces & 9) == 9) {
			positionKnot(1);positionKnot(2);
		}
	}
	
	/**
	 * Shifts the knot 3 units along x from its corner (+3 for angle 0, -3 for 180), then turns it
	 * by its angle about y. Example: knot 2 at corner (1000,0,400) goes to (997,0,400), turned
	 * 180. Null slots are skipped.
	 */
	protected void positionKnot(int i) {
		if (knots[i] != null) {
			float fx = knotAngles[i] == 0 ? 3f : knotAngles[i] == 180 ? -3f : 0f;
			knots[i].setTranslation(corners[i].x+(fx), corners[i].y, corners[i].z);
			knots[i].setRotation(0f, knotAngles[i], 0f);
		}
	}
	
	/**
	 * Moves this module's knots on one side to module e: each is removed from this module's
	 * children and added to e's, both recorded in edit. Face 4 covers knots 0, 3, 4 and 7; face 8
	 * covers 1, 2, 5 and 6; face 2 covers 4 to 7; face 1 covers 0 to 3. The knots array itself
	 * keeps its references.
	 */
	protected void moveKnotsTo(int face, FurnitureModule e, CompoundEdit edit) {
		for (Iterator i=getChildren(); i.hasNext(); ) {
			Object o = i.next();
			
			if (o instanceof Knot2 &&
						((face == 4 &&
							(o == knots[0] | o == knots[3] | o == knots[4] | o == knots[7])) |
						 (face == 8 &&
							(o == knots[1] | o == knots[2] | o == knots[5] | o == knots[6])) |
						 (face == 2 &&
							(o == knots[4] | o == knots[5] | o == knots[6] | o == knots[7])) |
						 (face == 1 &&
							(o == knots[0] | o == knots[1] | o == knots[2] | o == knots[3]))
					)
			) {
				removeC((Knot2)o, edit);
				e.addC((Knot2)o, edit);
			}
		}
	}
	
	/**
	 * Joins this module to neighbour e2, which gives up face 1, and/or e8, which gives up face 4;
	 * this module's faces 2 and/or 8 are toggled to match. The hooks are then told which neighbour
	 * faces exist, and the e8 side also passes a shape command. Only the e8-only case moves e8's
	 * face-4 knots to this module, and onFaceEdit runs only when e2 is present.
	 */
	protected void connectNeighbours(FurnitureModule e2, FurnitureModule e8, CompoundEdit edit) {
		if (e2 != null && e8 != null) { 
			e2.faceRemove(1,edit); 
			e8.faceRemove(4,edit);
			
			// 10 is 2|8, so both faces toggle in one step.
			faceXOr(10, edit);

			if ((e2.ownFaces & 4) != 0) {
				onFaceChange(54, edit);
			}

			if ((e2.ownFaces & 8) != 0 || (e8.ownFaces & 2) != 0) {
				onFaceChange(58, edit);
			}

			if ((e8.ownFaces & 1) != 0) {
				onFaceChange(57, edit);
			}
			
			// A locked e8 forces the fixed command in place of the current shape command from bi.
			String cmd = e8.isLocked(816) ? "S20012:X00000" : bi.getShapeCommand();
			
			onFaceCommand(56,cmd, edit);
			
			onFaceEdit(50,edit);
			
		} else if (e2 != null) {
			e2.faceRemove(1,edit);
					
			faceXOr(2,edit);
			
			if ((e2.ownFaces & 4) != 0) {
				onFaceChange(54, edit);
			}
			
			if ((e2.ownFaces & 8) != 0) {
				onFaceChange(58, edit);
			}			
			onFaceEdit(50,edit);
			
		} else if (e8 != null) {
			e8.faceRemove(4, edit);
			e8.moveKnotsTo(4, this, edit);

			faceXOr(8, edit);
			
			if ((e8.ownFaces & 1) != 0) {
				onFaceChange(57, edit);
			}		
			
			if ((e8.ownFaces & 2) != 0) {				 
				onFaceChange(58, edit);
			}
			
			String cmd = e8.isLocked(816) ? "S20012:X00000" : bi.getShapeCommand();
			
			onFaceCommand(56, cmd, edit);
		}
	}
	
	/**
	 * Finds the neighbour across face 1 (its face 2) or face 4 (its face 8); any other face passes
	 * opposite 0. Each own knot on that side hands its cells to the paired neighbour knot. Its
	 * slot then points to the neighbour's knot and the own knot is removed, so both modules
	 * afterwards share the neighbour's knot.
	 */
	protected void replaceWithNeighbour(int face, CompoundEdit edit) {
		FurnitureModule e = AppearanceFactory.findMatchingEntity(this, face, face==1?2:face==4?8:0);
		if (e != null) {
			for (Iterator i=getChildren(); i.hasNext(); ) {
				Object o = i.next();
				// replace knot cells
				if (o instanceof Knot2) {
					if (face == 1) {
						int[] n = {0,1,2,3};
						for (int i2=0; i2<n.length; i2++) {
							if (o == knots[n[i2]]) {
								Knot2 k = (Knot2)o;
								// Face 1 pairs knots 0, 1, 2 and 3 with the neighbour's 4, 5, 6
								// and 7.
								int neighbourKnot=n[i2]==0?4:n[i2]==1?5:n[i2]==2?6:7;
								// copy cells only into the neighbour's N2 slots
								for (int ci=0; ci<k.cells.length; ci++) {
									// Only neighbour cells still holding an N2 are filled, so
									// existing neighbour content is kept.
									if (!(k.cells[ci] instanceof N2) && e.knots[neighbourKnot].cells[ci] instanceof N2) {
										e.knots[neighbourKnot].setCell(ci, k.cells[ci], edit);
									}
								}
								// switch knots 
								knots[n[i2]] = e.knots[neighbourKnot];
								// remove this knot
								removeC(k, edit);
							}
						}
					} else if (face == 4) {
						int[] n = {0,4,7,3};
						for (int i2=0; i2<n.length; i2++) {
							if (o == knots[n[i2]]) {
								Knot2 k = (Knot2)o;
								// Face 4 pairs 0 with 1, 4 with 5, 7 with 6 and 3 with 2.
								int neighbourKnot=n[i2]==0?1:n[i2]==4?5:n[i2]==7?6:2;
								// replace knot contents
								for (int ci=0; ci<k.cells.length; ci++) {
									// Unlike face 1, any non-N2 cell here overwrites the
									// neighbour's cell.
									if (!(k.cells[ci] instanceof N2)) {
										e.knots[neighbourKnot].setCell(ci, k.cells[ci], edit);
									}
								}
								// switch knots
								knots[n[i2]] = e.knots[neighbourKnot];
								// remove this knot
								removeC(k, edit);
							}
						}
					}
				}
			}
		}
	}
	
	public void cleanup() {
	}
	
	/**
	 * Returns the tag of the first F_, F2 or FR child in iteration order, or null when there is
	 * none.
	 */
	public String getCode() {
		for (Iterator i=getChildren(); i.hasNext(); ) {
			Object o = i.next();
			if (o instanceof F_ | o instanceof F2 | o instanceof FR)
				return ((Component2)o).tag;
		}
		return null;
	}
	
	/**
	 * Returns the tag of the first child whose tag has six or more characters and whose first two
	 * characters occur anywhere in cmd, not only at its start. Example: a child tagged FR0090
	 * matches any cmd containing FR. Returns null when childGroup is null or nothing matches.
	 */
	public String matchCommand(String cmd) {
		if (childGroup != null) {
			for (Iterator i=childGroup.getAllChildren(); i.hasNext(); ) {
				Component2 c = (Component2)i.next();
				if (c.tag != null && c.tag.length() >= 6) {
					int index = cmd.indexOf(c.tag.substring(0,2));
					if (index != -1) {
						return c.tag;
					}
				} else continue;
			}
		}
		return null;
	}
	
	abstract protected boolean hitTestFace(int face, Point3d intersect);
	abstract protected boolean hitTestKnot(int face, Point3d intersect);

	protected boolean acceptsFace(int face) {
		return true;
	}
	
	/**
	 * Decides whether delete mode may remove c; the listed classes return true at once. S2 is
	 * blocked when this module is locked on 816, or when face 8 is connected and the neighbour on
	 * that side is locked. G_ is removable only when its face has no S2 (faces 4, 8) or no B_
	 * (faces 1, 2), with bits tested in that order. M_ defers to canSlide, which is false here.
	 * N2, I_ and unlisted classes are never removable.
	 */
	protected boolean canRemove(Component2 c) {
		if (c instanceof B_ | c instanceof BE | c instanceof BL) {
			return true;
		}
		else if (c instanceof S2) {
			if (isLocked(816)) {
				return false;
			}
			// a linked neighbour that is locked also prevents removal
			else if ((connectedFaces & 8) != 0 && c.faces == 8) {
				FurnitureModule e = AppearanceFactory.findMatchingEntity(this, 8, 4);
				if (e != null && e.isLocked(816))
					return false;
			}
			return true;

		} else if (c instanceof D_) {
			return true;
			
		} else if (c instanceof F_ | c instanceof F2 | c instanceof FR) {
			return true;
			
		} else if (c instanceof G_) {
			if ((c.faces & 4) != 0) {
				if (!hasComponent(4, S2.class)) return true;
			} else if ((c.faces & 8) != 0) {
				if (!hasComponent(8, S2.class))return true;
			} else if ((c.faces & 1) != 0) {
				if (!hasComponent(1, B_.class)) return true;
			} else if ((c.faces & 2) != 0) {
				if (!hasComponent(2, B_.class)) return true;
			}
		} else if (c instanceof M_) {
			if (canSlide((M_) c)) return true;
		} else if (c instanceof N2 | c instanceof I_) {
			return false;
		} else if (c instanceof JX | c instanceof XJ | c instanceof JB | c instanceof JR) {
			return true;
		} else if (c instanceof UF | c instanceof UB) {
			return true;
		} else if (c instanceof LS) {
			return true;
		} else if (c instanceof VV) {
			return true;
		}
		return false;
	}
	
	static String label = "";
	static String cmdPrefix = "";
	
	/**
	 * Components with appearance code 2561 are not offered for option editing.
	 */
	public void editOptions(Component2 c) {
		if (c != null && c.appearanceCode != 2561) {
			AppearanceFactory.addSelected(c);
		}
	}

	/**
	 * Each deletion gets its own CompoundEdit, ended and posted so it undoes as one step. Nothing
	 * happens when canRemove refuses.
	 */
	public void deleteComponent(Component2 c) {
		if (canRemove(c)) {
			AppearanceFactory.showView(null, true);
			
			CompoundEdit edit = new CompoundEdit();
			removeC(c, edit);
			edit.end();
			System180.undoSupport.postEdit(edit);

			AppearanceFactory.refresh(false);
		}
	}
	
	/**
	 * face must be one of the eight corner masks that getKnot maps. A knot whose six cells are all
	 * N2 is removed. Otherwise the knot gets screw 16 and an IM is placed at its translation,
	 * turned 180 about y when face has bit 32. Example: face 38 (32|4|2) is knot 7, and its IM is
	 * turned 180.
	 */
	public void toggleKnot(int face, CompoundEdit edit) {
		Knot2 k = getKnot(face);
		int n = k.countN2();
		if (n == 6) {
			removeC(k, edit);
		} else {
			k.setScrew(16, edit);
			IM im = new IM(2561);
			im.setRotation(0, (face & 0x20) != 0 ? 180 : 0, 0);
			im.setTranslation(k.translation.x, k.translation.y, k.translation.z);
			addC(im, edit);
		}
	}
	
	/**
	 * return true to consume & prevent visitor.traverse
	 */
	public boolean onPick(Component2 c, Point3d intersect) {
		// Picks are consumed without action in read-only mode.
		if (AppearanceFactory.readOnly) {
			return true;
		}
		
		// The mode string from bi picks the action. DL deletes, FI edits options, S2 toggles a
		// side suffix or adds an S2 over a D_, and D_ adds a D_ over an S2.
		String mode = bi.getCurrentMode();
		
		if (mode.equals("DL")) {
			deleteComponent(c);
			return true;
		} else
		
		if (mode.equals("FI")) {
			editOptions(c);
			return true;
		} else

		if (mode.equals("S2")) {
			if (c instanceof S2) {
				CompoundEdit edit = new CompoundEdit();
				int face = c.faces;
				int pickedFace = ((S2)c).getFaceFromPoint(intersect);

				boolean furnished = false;
				FurnitureModule e = null;
				
				// A pick on the same side as the slider's face refers to the neighbour on that
				// side; a pick on the other side refers to this module. Faces other than 4 and 8
				// leave e null, which counts as not furnished.
				if (face == 4) {
					e = pickedFace == 4 ? AppearanceFactory.findMatchingEntity(this, 4, 8) : this;
				} else
				if (face == 8) {
					e = pickedFace == 8 ? AppearanceFactory.findMatchingEntity(this, 8, 4) : this;
				}
				if (e != null) {
					furnished = e.isLocked(816);
				}
				if (!furnished) {
					boolean hasLochreihe = ((S2)c).toggleSideSuffix(intersect,edit);
	
					// The toggle's result picks the removed or added tooltip, and the xxx
					// placeholder in it is replaced by the mode name.
					String message = System180.fallbackMessages.getString(hasLochreihe ? "TOOLTIP._REM" : "TOOLTIP._ADD");
					String name = System180.fallbackMessages.getString("SLIDER.FUNCTION.MODE_S2");
					message = message.replaceFirst("xxx", name);
					AppearanceFactory.showView(message, true);
				}
				// The edit is ended and posted even when the lock left it empty.
				edit.end();
				System180.undoSupport.postEdit(edit);
				AppearanceFactory.refresh(false);
				
				return true;
			} else
			if (c instanceof D_) {
				CompoundEdit edit = new CompoundEdit();
				createComponent(c.faces, c.faces==4 ? "S20004:X00000" : "S20008:X00000", edit);
				edit.end();
				System180.undoSupport.postEdit(edit);
			}
		} else
		if (mode.equals("D_")) {
			if (c instanceof S2) {
				CompoundEdit edit = new CompoundEdit();
				createComponent(c.faces,(c.faces==4 ? "D_0004:X00000" : "D_0008:X00000"), edit);
				edit.end();
				System180.undoSupport.postEdit(edit);
			}

		}
		// False lets the visitor keep traversing.
		return false;
	}
	
	public boolean canPick(Component2 c) {
		return false;
	}
	
	public void refreshAllGeometries() {
	}

	/**
	 * Rotates p in place by the module rotation only, without translation, then rounds each
	 * coordinate to a whole number.
	 */
	public void roundPoint(Point3f p) {
		Transform3D transform = new Transform3D();
		transform.setRotation(rotation);
		transform.transform(p);
		p.x = Math.round(p.x);
		p.y = Math.round(p.y);
		p.z = Math.round(p.z);
	}
	
	abstract public boolean checkDimension(float dimension, int type);
	
	public String[] getOptionNames(int face) {
		return new String[0];
	}
	
	public int getSlot(FurnitureModule e, int kind, int slot, CompoundEdit edit) {
		return 0;
	}
	
	/**
	 * Each G_ child is removed with a null edit, so the removal is not recorded for undo.
	 */
	public void removeGuides() {
		for (Iterator i=getChildren(); i.hasNext(); ) {
			Object o = i.next();
			if (o instanceof G_) {
				removeC((G_)o,null);
			}
		}
	}
	
	/**
	 * Moves each G_ along x by an amount chosen from its faces and from flags bits 1 and 2. The
	 * first mask that contains all of the guide's face bits wins. Example: faces 20 (16|4) fail
	 * 0x13 and 0x23 and fit 0x1c, so the guide moves -3 when flags bit 1 is set, else -5. Moves
	 * use a null edit.
	 */
	public void shiftGuides() {
		for (Iterator i=getChildren(); i.hasNext(); ) {
			Object obj = i.next();
			if (obj instanceof G_) {
				Component2 c = (Component2)obj;
				if ((c.faces & 0x13) == c.faces) {
					int dx = (flags & 2) != 0 ? 1 : -1; 
					c.translate(dx, 0, 0, null);
				} else if ((c.faces & 0x23) == c.faces) {
					int dx = (flags & 2) != 0 ? 1 : -1; 
					c.translate(dx, 0, 0, null);
				} else if ((c.faces & 0x1c) == c.faces) {
					int dx = (flags & 1) != 0 ? -3 : -5; 
					c.translate(dx, 0, 0, null);
				} else if ((c.faces & 0x2c) == c.faces) {
					int dx = (flags & 1) != 0 ? 5 : 3; 
					c.translate(dx, 0, 0, null);
				}
			}
		}
	}
	
	/**
	 * findComponent(4) may return the S2 on the face-4 neighbour's face 8. The face-4 slider is
	 * cycled even when no face-8 slider exists; the result is true only when both were cycled.
	 */
	public boolean fixSideSliders(CompoundEdit edit) {
		Component2 cx4 = findComponent(4,S2.class);
		Component2 cx8 = findComponent(8,S2.class);
		
		if (cx4 instanceof S2) {
			((S2)cx4).cycleSuffix(4,edit);
			if (cx8 instanceof S2) {
				((S2)cx8).cycleSuffix(8,edit);
				
				return true;
			}
			return false;
		}
		return false;
	}
	
	/**
	 * A face-4 slider has this module as its face-8 side. A face-8 slider has this module on its
	 * face-4 side and the neighbour beyond face 8 on the other side.
	 */
	public void moveComponent(Component2 c, CompoundEdit edit) {
		if (c.faces == 4) {
			updateSuffixes(c,null,this, edit);
		} else
		if (c.faces == 8) {
			FurnitureModule e = AppearanceFactory.findMatchingEntity(this, 8, 4);
			updateSuffixes(c,this,e, edit);			
		}
	}

	/**
	 * Only S2 and D_ children whose faces equal face exactly are updated.
	 */
	public void updateSliders(int face, FurnitureModule sideNeighbour, CompoundEdit edit) {
		Iterator i = getChildren();		
		while (i.hasNext()) {
			Object o = i.next();
			if ((o instanceof S2 | o instanceof D_) && ((Component2)o).faces == face) {
				updateSuffixes((Component2)o,this, sideNeighbour, edit);
			}
		}
	}
	
	/**
	 * Builds a two-letter side suffix for slider c from neighbours ex4 and ex8, then updates the
	 * neighbour sliders facing it. A letter stays _ unless both c and the neighbour's facing
	 * component are S2. In that case it is V for an EC neighbour, else D when c is duplex, else B.
	 * EA neighbours and null neighbours stay _, and s4 is looked up only for a face-8 slider.
	 */
	protected void updateSuffixes(Component2 c, FurnitureModule ex4, FurnitureModule ex8, CompoundEdit edit) {
		Component2 cx4 = null;
		Component2 cx8 = null;
		
		String s4 = "_", s8 = "_";

		if (ex8 != null && !(ex8 instanceof EA)) {
			cx8 = ex8.getFaceComponent(8);

			if (c instanceof S2 && cx8 instanceof S2)
				s8 = ex8 instanceof EC ? "V" : ((S2)c).duplex ? "D" : "B";
		}
		if ((c.faces == 8) && ex4 != null && !(ex4 instanceof EA)) {
			cx4 = ex4.getFaceComponent(4);

			if (c instanceof S2 && cx4 instanceof S2)
				s4 = ex4 instanceof EC ? "V" : ((S2)c).duplex ? "D" : "B";
		}
		
		if (c instanceof S2) {
			boolean ex4t1 = ((ex4 instanceof EL && ex4.type == 1) | (ex4 instanceof EE && ex4.type == 1));
			boolean ex8t1 = ((ex8 instanceof EL && ex8.type == 1) | (ex8 instanceof EE && ex8.type == 1));
			
			// The letters swap when the module on the far side is an EL or EE of type 1. Example:
			// a face-4 S2, not duplex, with ex8 a plain module that has an S2 on face 8. s8 is B
			// and s4 stays _, giving _B, or B_ if ex8 is type 1.
			String suffix = 
				(((c.faces == 4 && ex8t1) | (c.faces == 8 && ex4t1)) ?
						s8+s4 : s4+s8
			);
			
			
			// Two empty letters mean no suffix at all.
			if (suffix.equals("__")) {
				suffix = "";
			}
			
			((S2)c).setSuffix(suffix, edit);
		}
		// update the neighbour's sliders
		if (cx4 instanceof S2) {
			// The neighbour slider gets the same letter, placed on face 4 or 8 depending on
			// whether its own module is a type-1 EL or EE.
			FurnitureModule ep4 = cx4.getEnclosingAssembly();
			boolean ep4t1 = ((ep4 instanceof EL && ep4.type == 1) | (ep4 instanceof EE && ep4.type == 1));
			((S2)cx4).setSuffixByFace(ep4t1?4:8, s4,edit);
		}
		if (cx8 instanceof S2) {
			FurnitureModule ep8 = cx8.getEnclosingAssembly();
			boolean ep8t1 = ((ep8 instanceof EL && ep8.type == 1) | (ep8 instanceof EE && ep8.type == 1));
			((S2)cx8).setSuffixByFace(ep8t1?8:4, s8,edit);
		}		
	}
	
	/**
	 * Swaps the cells of each own knot and moves guides found in certain knot cells by 2 along x,
	 * then toggles flags bit sft. sft 1 acts on knots 4 to 7, using cell 3 or, failing that, cell
	 * 4. sft 2 acts on knots 0, 3, 4 and 7, using cell 1 or else cell 2. The recorded edit calls
	 * shift again with the same sft and a null edit.
	 */
	public void shift(int sft, CompoundEdit edit) {
		for (Iterator i=getChildren(); i.hasNext(); ) {
			Object o = i.next();
			if (o instanceof Knot2) {
				Knot2 k = (Knot2)o;
				for (int i2=0; i2<knots.length; i2++) {
					// swap cells and move glass doors on shift
					if (knots[i2] == k) {
						k.swapCells(sft);

						if (sft == 1 && (i2 == 4 | i2 == 5 | i2 == 6 | i2 == 7)) {
							Component2 c = k.getCell(3);
							// Only guides that are children of this module are moved, even when a
							// shared knot holds a guide of another module.
							if (c instanceof G_ && contains(c))
								c.translate((c.faces & 0x10) != 0 ? 2 : -2, 0, 0, null);
							else {
								c = k.getCell(4);
								if (c instanceof G_ && contains(c))
									c.translate((c.faces & 0x10) != 0 ? -2 : 2, 0, 0, null);
							}
						}
						if (sft == 2 && (i2 == 0 | i2 == 3 | i2 == 4 | i2 == 7)) {
							Component2 c = k.getCell(1);
							if (c instanceof G_ && contains(c))
								c.translate((c.faces & 0x10) != 0 ? 2 : -2, 0, 0, null);
							else {
								c = k.getCell(2);
								if (c instanceof G_ && contains(c))
									c.translate((c.faces & 0x10) != 0 ? -2 : 2, 0, 0, null);
							}	
						}
						// The slot search stops at the first slot holding k.
						break;										
					}
				}
			}
		}
		// flip side
		flags ^= sft;
		
		if (edit != null) {
			Class[] parameterTypes = { int.class, CompoundEdit.class };					
			Object[] args = new Object[] { sft, null };
			
			try {
				Method undoMethod = getClass().getMethod("shift", parameterTypes);
				edit.addEdit(new MethodInvocationEdit(this, undoMethod, args, args));
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * These hooks take no action here; connectNeighbours passes its codes through them.
	 */
	protected void onFaceChange(int face, CompoundEdit edit) {		
	}
	
	protected void onFaceCommand(int face, String cmd, CompoundEdit edit) {		
	}
	
	protected void onFaceEdit(int face, CompoundEdit edit) {	
	}
	
	/**
	 * Parses characters 2 to 5 of the frame command as a number and passes it to update; a command
	 * shorter than six characters, or with non-digits there, throws. Example: FR0090 gives 90. The
	 * PB option is added after loading, so the new front parts on that face also get it.
	 */
	public void applyCommand(int face, CompoundEdit edit) {
		String cmd = bi.getFrameCommand();

		loadComponents(cmd, edit);

		if (bi.getMetalMode() == 2577) {
			addOption2(face, AppearanceFactory.optionPb, edit);
		}
		
		float y = Integer.parseInt(cmd.substring(2,6));
		update(y,1);
		
	}
	
	public void faceAdd(int face, CompoundEdit edit) {
	}
	
	/**
	 * face is toggled rather than cleared, so it should be a bit the module currently owns. Every
	 * child sharing a bit with face is then removed with the edit.
	 */
	public void faceRemove(int face, CompoundEdit edit) {
		faceXOr(face, edit);
		
		// remove components
		for (Iterator i=getChildren(); i.hasNext(); ) {
			Component2 m = (Component2)i.next();
			if ((m.faces & face) != 0)
				removeC(m, edit);
		}
	}
	
	/**
	 * Replaces connectedFaces as a whole, unlike faceConnect, which toggles single bits. Undo and
	 * redo call this method again with a null edit.
	 */
	public void setCState(int state, CompoundEdit edit) {
		if (edit != null) {
			Class[] parameterTypes = { int.class, CompoundEdit.class };					
			Object[] redoArgs = new Object[] { state, null };
			// Captured before connectedFaces is overwritten below, so undo restores the previous value.
			Object[] undoArgs = new Object[] { connectedFaces, null };
			try {
				Method method = getClass().getMethod("setCState", parameterTypes);
				edit.addEdit(new MethodInvocationEdit(this, method, undoArgs, redoArgs));
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
		connectedFaces = state;
	}
	
	/**
	 * XOR makes the step its own inverse, so undo and redo both replay faceXOr with the same face.
	 * Example: ownFaces 5 with face 10 becomes 15, and applying it again returns 5.
	 */
	public void faceXOr(int face, CompoundEdit edit) {
		ownFaces ^= face;
		
		if (edit != null) {
			Class[] parameterTypes = { int.class, CompoundEdit.class };					
			Object[] args = new Object[] { face, null };
			
			try {
				Method method = getClass().getMethod("faceXOr", parameterTypes);
				edit.addEdit(new MethodInvocationEdit(this, method, method, args, args));
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * An S2 child on exactly face 4 or 8 adds 0x20 or 2; a D_ child adds 0x10 or 1. Children with
	 * other faces add nothing, so the high nibble describes face 4 and the low nibble face 8.
	 */
	public int getFaceFlags(int face) {
		int flag = 0;
		for (Iterator i=getChildren(); i.hasNext(); ) {
			Component2 c = (Component2)i.next();
			
			if (c instanceof S2 && ((c.faces & face) != 0)) {
				flag = c.faces==4 ? flag | 0x20 : c.faces==8 ? flag | 2 : flag;
			} else if (c instanceof D_ && ((c.faces & face) != 0)) {
				flag = c.faces==4 ? flag | 0x10 : c.faces==8 ? flag | 1 : flag;
			}
		}
		return flag;
	}
	
	/**
	 * When face 4 has no S2 or D_, the face-4 neighbour's face-8 flags are shifted into the high
	 * nibble. Example: the neighbour's S2 on face 8 gives 2, shifted to 0x20, the same value an
	 * own S2 on face 4 would give.
	 */
	public int getFurnishFlags() {
		int f8 = getFaceFlags(8);
		int f4 = getFaceFlags(4);
		
		// take the neighbour's opposite face flags
		if (f4 == 0) {
			FurnitureModule e = AppearanceFactory.findMatchingEntity(this, 4, 8);
			f4 = e != null ? e.getFaceFlags(8)<<4 : 0;
		}
		return f4 | f8;
	}
	
	/**
	 * Computes the same value as getFurnishFlags.
	 */
	public int getSideFlags() {
		int f8 = getFaceFlags(8);
		int f4 = getFaceFlags(4);
		// take the neighbour's opposite face flags
		if (f4 == 0) {
			FurnitureModule e = AppearanceFactory.findMatchingEntity(this, 4, 8);
			f4 = e != null ? e.getFaceFlags(8)<<4 : 0;
		}
		return f4 | f8;
	}
	
	/**
	 * Looks for a guide on face with exactly this module's width. For faces with bit 1 it also
	 * asks the neighbour across face 1, with bits 1 and 2 swapped. Example: face 17 is asked as 18
	 * on the neighbour.
	 */
	public boolean isInline(int face) {
		boolean inline = hasGuide(face, width);
		
		if (!inline && (face & 1) != 0) {
			FurnitureModule e = AppearanceFactory.findMatchingEntity(this, 1, 2);
			if (e != null) {
				inline = e.hasGuide(face ^ 3, width);
			}
		}
		return inline;
	}
	
	/**
	 * Both face and width must match exactly; width is compared with float equality.
	 */
	public boolean hasGuide(int face, float width) {
		for (Iterator i=getChildren(); i.hasNext(); ) {
			Component2 c = (Component2)i.next();
			if (c instanceof G_ && c.faces == face && c.width == width)
				return true;
		}
		return false;
	}
	
	/**
	 * Matches the exact runtime class, so subclasses of cls are kept.
	 */
	public void removeOfClass(Class cls, CompoundEdit edit) {
		for (Iterator i=getChildren(); i.hasNext(); ) {
			Component2 c = (Component2)i.next();
			if (c.getClass().equals(cls))
				removeC(c, edit);
		}
	}
	
	/**
	 * Removes children whose tag starts with the first two characters of cmd, which therefore
	 * needs at least two characters.
	 */
	protected void removeByCode(String cmd, CompoundEdit edit) {
		for (Iterator i=getChildren(); i.hasNext(); ) {
			Component2 c = (Component2)i.next();
			if (c.tag != null) {
				if (c.tag.startsWith(cmd.substring(0,2))) {
					removeC(c, edit);
				}
			}
		}
	}

	public void onCommit(CompoundEdit edit) {
	}
	
	public boolean isLocked(int face) {
		return false;
	}
	
	public boolean accepts(Component2 c) {
		return false;
	}
	
	/**
	 * True when some child's faces equal face exactly; a mere overlap of bits is not enough.
	 */
	public boolean hasFace(int face) {
		for (Iterator i=getChildren(); i.hasNext(); ) {
			Component2 c = (Component2)i.next();
			if (c.faces == face) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Identity test against the direct children.
	 */
	public boolean contains(Component2 c) {
		for (Iterator i=getChildren(); i.hasNext(); ) {
			Object o = i.next();
			if (c == o)
				return true;
		}
		return false;
	}
	/**
	 * An unowned face 4 or 1 is sent to the neighbour's opposite face: 4^0xc is 8 and 1^3 is 2.
	 * The neighbour is called with 8 or 2, which never redirect again. Otherwise the first child
	 * whose faces equal face exactly is returned, or null.
	 */
	public Component2 getFaceComponent(int face) {
		// search reverse face
		if (face == 4 && (ownFaces & 4) == 0) {
			FurnitureModule e = AppearanceFactory.findMatchingEntity(this,4,8);
			if (e != null)
				return e.getFaceComponent(face ^ 0xc);
			return null;
		// search reverse face
		} else
		if (face == 1 && (ownFaces & 1) == 0) {
			FurnitureModule e = AppearanceFactory.findMatchingEntity(this,1,2);
			if (e != null)
				return e.getFaceComponent(face ^ 3);
			return null;
		}
		
		for (Iterator i=getChildren(); i.hasNext(); ) {
			Component2 c = (Component2)i.next();
			if (c.faces == face) {
				return c;
			}
		}
		return null;
	}
		
	/**
	 * Needs an exact face match, but cls.isInstance also accepts subclasses.
	 */
	public boolean hasComponent(int face, Class cls) {
		for (Iterator i=getChildren(); i.hasNext(); ) {
			Component2 c = (Component2)i.next();
			if (cls.isInstance(c) && c.faces == face) {
				return true;
			}
		}
		return false;
	}
	public boolean canSlide(M_ unit) {
		return false;
	}	

	/**
	 * As in getFaceComponent, an unowned face 4 is answered by the neighbour's face 8. Here,
	 * though, any shared face bit matches, and face 1 is not redirected.
	 */
	public Component2 findComponent(int face, Class cls) {
		// search reverse face
		if (face == 4 && (ownFaces & 4) == 0) {
			FurnitureModule e = AppearanceFactory.findMatchingEntity(this,4,8);
			if (e != null)
				return e.findComponent(face ^ 0xc, cls);
			return null;
		}
		for (Iterator i=getChildren(); i.hasNext(); ) {
			Component2 c = (Component2)i.next();
			if (cls.isInstance(c) && (c.faces & face) != 0) {
				return c;
			}
		}
		return null;
	}

	protected Component2 createComponent(int face, String cmd, CompoundEdit edit) {
		return null;
	}		
	
	protected boolean tryCommand(int face, Point3d intersect, String cmd, CompoundEdit edit) {
		return false;
	}
	
	public DimensionGroup.Attachment getAttachment(int index) {
		return ((DimensionGroup.Attachment)attachmentGroup.switchNode.getChild(index));
	}

	/**
	 * Returns the index of a single-bit face in faceBits, or -1 for zero or for combined masks.
	 * For type 1, faces 4 and 8 swap first. Example: type 1 with face 4 becomes 8, index 3.
	 */
	protected int faceIndex(int face) {
		if (type == 1) {
			face = face == 4 ? 8 : face == 8 ? 4 : face;
		}
		for (int i=0; i<faceBits.length; i++) {
			if (faceBits[i] == face) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Holds the min and max of the rounded world corners per axis as [min, max] pairs. With no
	 * corners the pairs stay at MAX_VALUE and -MAX_VALUE.
	 */
	public MeasureGrid getBoundingBox() {
		MeasureGrid m = new MeasureGrid();
		
		m.xValues = new float[2];
		m.xValues[0] = Float.MAX_VALUE;
		m.xValues[1] = -Float.MAX_VALUE;
		
		m.yValues = new float[2];
		m.yValues[0] = Float.MAX_VALUE;
		m.yValues[1] = -Float.MAX_VALUE;

		m.zValues = new float[2];
		m.zValues[0] = Float.MAX_VALUE;
		m.zValues[1] = -Float.MAX_VALUE;

		Point3f[] pts = getCornerPoints();
		for (int n=0; n<pts.length; n++) {
			
			if (pts[n].x < m.xValues[0]) {
				m.xValues[0] = pts[n].x;
			}
			if (pts[n].x > m.xValues[1]) {
				m.xValues[1] = pts[n].x;
			}

			if (pts[n].y < m.yValues[0]) {
				m.yValues[0] = pts[n].y;
			}
			if (pts[n].y > m.yValues[1]) {
				m.yValues[1] = pts[n].y;
			}

			if (pts[n].z < m.zValues[0]) {
				m.zValues[0] = pts[n].z;
			}
			if (pts[n].z > m.zValues[1]) {
				m.zValues[1] = pts[n].z;
			}
		}
		return m;
	}
	
	/**
	 * Gives the same bounds as getBoundingBox, flattened to minX, maxX, minY, maxY, minZ, maxZ.
	 */
	public float[] getExtents() {
		float[] extents = new float[6];
		extents[0] = Float.MAX_VALUE;
		extents[1] = -Float.MAX_VALUE;
		extents[2] = Float.MAX_VALUE;
		extents[3] = -Float.MAX_VALUE;
		extents[4] = Float.MAX_VALUE;
		extents[5] = -Float.MAX_VALUE;
		
		Point3f[] pts = getCornerPoints();
		for (int n=0; n<pts.length; n++) {
			
			if (pts[n].x < extents[0]) {
				extents[0] = pts[n].x;
			}
			if (pts[n].x > extents[1]) {
				extents[1] = pts[n].x;
			}

			if (pts[n].y < extents[2]) {
				extents[2] = pts[n].y;
			}
			if (pts[n].y > extents[3]) {
				extents[3] = pts[n].y;
			}

			if (pts[n].z < extents[4]) {
				extents[4] = pts[n].z;
			}
			if (pts[n].z > extents[5]) {
				extents[5] = pts[n].z;
			}
		}
		return extents;
	}
	
	/**
	 * Face 13 (1|4|8) is treated as face 1. The attachment centre is copied, mapped through
	 * getTransform when that is not null, and rounded.
	 */
	public Point3f getAttachmentPoint(int face) {
		Point3f p;
		
		if (face == 13) {
			face = 1;
		}
		int index = faceIndex(face);
		
		p = new Point3f(((DimensionGroup.Attachment)attachmentGroup.switchNode.getChild(index)).getCenter());

		Transform3D transform = getTransform();
		
		if (transform != null) {
			transform.transform(p);
		}
		p.x = Math.round(p.x);
		p.y = Math.round(p.y);
		p.z = Math.round(p.z);
		
		return p;
	}
	
	/**
	 * @return transformed and rounded corner coordinates
	 */
	public Point3f[] getCornerPoints() {
		// Each corner is copied first, so corners stays in module-local coordinates.
		Point3f[] pts = new Point3f[corners.length];
		for (int i=0; i<corners.length; i++) {
			pts[i] = new Point3f(corners[i]);
			transform.transform(pts[i]);
			pts[i].x = Math.round(pts[i].x);
			pts[i].y = Math.round(pts[i].y);
			pts[i].z = Math.round(pts[i].z);
		}
		return pts;
	}
	
	/**
	 * Applies the same mapping as getCornerPoints to one corner index.
	 */
	public Point3f getCorner(int i) {
		Point3f p = new Point3f(corners[i]);

		transform.transform(p);
		p.x = Math.round(p.x);
		p.y = Math.round(p.y);
		p.z = Math.round(p.z);

		return p;
	}
	
	/**
	 * The array is filled with new points first because getCoordinates writes into the objects it
	 * is given. The vertices are then mapped to world coordinates when getTransform is not null.
	 */
	public Point3f[] getFaceCoordinates(int face) {
		Point3f[] coordinates;
		int index = faceIndex(face);
		
		DimensionGroup.Attachment a = ((DimensionGroup.Attachment)attachmentGroup.switchNode.getChild(index));
		Geometry g = a.getGeometry();

		coordinates = new Point3f[((GeometryArray) g).getVertexCount()];
		for (int i=0; i<coordinates.length; i++) {
			coordinates[i] = new Point3f();
		}
		
		((GeometryArray) g).getCoordinates(0, coordinates);
		
		// object coordinates to world coordinates
		
		Transform3D transform = getTransform();
		if (transform != null) {
			for (int i=0; i<coordinates.length; i++) {
				transform.transform(coordinates[i]);
			}
		}
		return coordinates;
	}
	
	/**
	 * The plane runs through the first three face vertices, so the attachment needs at least
	 * three.
	 */
	public FacePlane getFacePlane(int face) {
		Point3f[] p = getFaceCoordinates(face);
		
		FacePlane plane = new FacePlane();
		plane.setPoints(new Vector3f(p[0].x, p[0].y, p[0].z),
				  new Vector3f(p[1].x, p[1].y, p[1].z),
				  new Vector3f(p[2].x, p[2].y, p[2].z));
		return plane;
	}
	
	/**
	 * planes[i] is tested against the attachment point of faces[i], so faces needs at least as
	 * many entries as planes. The loop stops at the first miss; an empty planes array yields true.
	 */
	public boolean isOnPlanes(FacePlane[] planes, int[] faces) {
		for (int i=0; i<planes.length; i++) {
			
			Point3f p = getAttachmentPoint(faces[i]);
			boolean isOnPlane = planes[i].containsPoint(new Vector3f(p));
			if (!isOnPlane) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Registers the module with AppearanceFactory. Undo calls remove and redo calls add again,
	 * both with a null edit, so the replay records nothing.
	 */
	public void add(boolean addComponents, CompoundEdit edit) {
		AppearanceFactory.addComponent(this,addComponents);
		if (edit != null) {
			try {
				Method undoMethod = getClass().getMethod("remove", new Class[]{CompoundEdit.class});
				Method redoMethod = getClass().getMethod("add", new Class[]{boolean.class, CompoundEdit.class});
				Object[] undoArgs = new Object[]{null};
				Object[] redoArgs = new Object[]{addComponents,null};
				edit.addEdit(new MethodInvocationEdit(this, undoMethod, redoMethod, undoArgs, redoArgs));
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Unregisters the module and removes every child into the edit. Undo re-adds the module with
	 * addComponents true; redo removes it again.
	 */
	public void remove(CompoundEdit edit) {
		AppearanceFactory.removeComponent(this);
		for (Iterator i=getChildren(); i.hasNext(); ) {
			Component2 c = (Component2)i.next();
			removeC(c, edit);
		}
		if (edit != null) {
			try {
				Method undoMethod = getClass().getMethod("add", new Class[]{boolean.class, CompoundEdit.class});
				Method redoMethod = getClass().getMethod("remove", new Class[]{CompoundEdit.class});
				Object[] undoArgs = new Object[]{true, null};
				Object[] redoArgs = new Object[]{null};
				edit.addEdit(new MethodInvocationEdit(this, undoMethod, redoMethod, undoArgs, redoArgs));
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * For each own side face, 2 then 1, replaces the low two bits of face with that side. It
	 * passes 1 when the side has a component. Example: face 8 with face 2 owned gives 10.
	 */
	public void updateSides(int face, CompoundEdit edit) {
		if ((ownFaces & 2) != 0) {
			Component2 c = getFaceComponent(2);
			updateSuffixesFor(face & ~3 | 2, c==null?0:1,edit);
		}
		if ((ownFaces & 1) != 0) {
			Component2 c = getFaceComponent(1);
			updateSuffixesFor(face & ~3 | 1, c==null?0:1,edit);
		}
	}
	
	/**
	 * @param flags 1 = the side has a component
	 */
	public void updateSuffixesFor(int face, int flags, CompoundEdit edit) {
		// A child qualifies when its faces share a bit with face&3 (the side) and with face&0x3c
		// (faces 4 to 32).
		for (Iterator i=getChildren(); i.hasNext(); ) {
			Component2 c = (Component2)i.next();
			
			if (((c.faces & (face & 3)) != 0) && ((c.faces & (face & 0x3c)) != 0)) {
				if (c instanceof G_) {
					if (flags == 1) {
						// Sets the guide suffix by width: none below 810, H below 1260, else N.
						// Example: width 1000 gives H.
						c.setSuffix(c.width < 810 ? null : (c.width < 1260 ? "H" : "N"), edit);
					} else {
						c.setSuffix(null, edit);
					}
				} else if (c instanceof M_) {
					// contains tells whether the connected neighbour on the M_'s side has a
					// component on the side bit common to face and to the M_'s faces.
					boolean contains = false;
					
					if ((c.faces & 8) != 0) {
						
						if ((connectedFaces & 8) != 0) {
							FurnitureModule e = AppearanceFactory.findMatchingEntity(this, 8, 4);
							if (e != null) {
								contains = e.getFaceComponent(face & (c.faces & 3)) != null;
							}
						}
						
					} else if ((c.faces & 4) != 0) {
						if ((connectedFaces & 4) != 0) {
							FurnitureModule e = AppearanceFactory.findMatchingEntity(this, 4, 8);
							if (e != null) {
								contains = e.getFaceComponent(face & (c.faces & 3)) != null;
							}
						}
					}
					
					// == binds tighter than ^, so H_ applies when exactly one of the own side
					// component and the neighbour component is present and depth is at least 772.
					// Example: flags 1 with contains false gives H_ at depth 800.
					if (flags == 1 ^ contains) {									
						c.setSuffix(c.depth < 772 ? null : "H_", edit);
					} else {
						c.setSuffix(null, edit);
					}
				}
			}
		}
	}	
	/**
	 * Walks depth first through the neighbours on every side named in face, using
	 * findMatchingEntity for each. list holds the result and also stops revisits. Pass include
	 * false to leave the starting module out of the result.
	 */
	public void collectConnected(int face, boolean include, ArrayList list) {
		if (list.contains(this)) {
			return;
		}
		
		if (include) {
			list.add(this);
		}

		if ((face & 1) != 0) {
			FurnitureModule e = AppearanceFactory.findMatchingEntity(this, 1, 2);
			if (e != null && !list.contains(e))
				e.collectConnected(face,true, list);
		}
		if ((face & 2) != 0) {
			FurnitureModule e = AppearanceFactory.findMatchingEntity(this, 2, 1);
			if (e != null && !list.contains(e))
				e.collectConnected(face,true, list);
		}
		if ((face & 4) != 0) {
			FurnitureModule e = AppearanceFactory.findMatchingEntity(this, 4, 8);
			if (e != null && !list.contains(e))
				e.collectConnected(face,true, list);
		}
		if ((face & 8) != 0) {
			FurnitureModule e = AppearanceFactory.findMatchingEntity(this, 8, 4);
			if (e != null && !list.contains(e))
				e.collectConnected(face,true, list);
		}
		if ((face & 0x10) != 0) {
			FurnitureModule e = AppearanceFactory.findMatchingEntity(this,16,4);
			if (e != null && !list.contains(e))
				e.collectConnected(face,true, list);
		}
		if ((face & 0x20) != 0) {
			FurnitureModule e = AppearanceFactory.findMatchingEntity(this,32,4);
			if (e != null && !list.contains(e))
				e.collectConnected(face,true, list);
		}
	}
	
	/**
	 * override
	 */
	public void addC(Component2 c, CompoundEdit edit) {
		// After the base add, a knot that sits in a knots slot is positioned at its corner. While
		// the module is not enabled, the child is also linked into knot cells. EK skips both
		// steps.
		super.addC(c, edit);
		
		if (!(this instanceof EK)) {
			if (c instanceof Knot2) {
				for (int i=0; i<knots.length; i++) {
					if (knots[i] == c) {
						positionKnot(i);
						break;
					}
				}
			}
			if (!enabled)
				setComponentLink(c, true, null);				
		}
	}	
	
	/**
	 * Unlinks the child from knot cells before the base removal, mirroring addC; the unlink is not
	 * recorded in edit.
	 */
	public void removeC(Component2 c, CompoundEdit edit) {
		if (!enabled) {
			if (!(this instanceof EK)) {
				setComponentLink(c, false, null);
			}
		}
		super.removeC(c, edit);				
	}
	
	/**
	 * EL and EE use their own face-to-slot tables; every other class uses faceToIndex.
	 */
	static int slotFor(int face, Class cl, int type) {
		if (cl == EL.class) {
			return EL.faceToKnotIndex(face, type);
			
		} else if (cl == EE.class) {
			return EE.faceToIndex(face, type);
		} 
		return faceToIndex(face);
	}
	
	/**
	 * Maps the eight corner masks to knot indices with the same table as getKnot; each mask is bit
	 * 16 or 32, plus bit 4 or 8, plus bit 1 or 2. Example: 42 = 32|8|2 gives 6. Any other value
	 * gives -1.
	 */
	static int faceToIndex(int face) {
		if (face == 21) return 0;
		if (face == 25) return 1;
		if (face == 41) return 2;
		if (face == 37) return 3;

		if (face == 22) return 4;
		if (face == 26) return 5;
		if (face == 42) return 6;
		if (face == 38) return 7;

		return -1;
	}
	
	/**
	 * Returns null for a face outside the eight corner masks.
	 */
	protected Knot2 getKnot(int face) {
		if (face == 21) return knots[0];
		if (face == 25) return knots[1];
		if (face == 41) return knots[2];
		if (face == 37) return knots[3];
		
		if (face == 22) return knots[4];
		if (face == 26) return knots[5];
		if (face == 42) return knots[6];
		if (face == 38) return knots[7];
		
		return null;
	}
	
	/**
	 * links or unlinks the component in the cells of the knots of its face
	 */
	protected void setComponentLink(Component2 c, boolean set, CompoundEdit edit) {
		// Each G_ face mask stores the guide in one cell of two knots. Masks 17, 18, 33 and 34
		// pick cell 1 or 2 by flags bit 2, reversed for 33 and 34. Masks 20, 24, 36 and 40 pick
		// cell 3 or 4 by flags bit 1, reversed for 36 and 40. Example: faces 17 with flags bit 2
		// set use cell 1 of knots 0 and 1. Other masks print a line and link nothing.
		if (c instanceof G_) {
			
			if (c.faces == 17) {
				int cell = ((flags & 2) != 0 ? 1 : 2);
				
				knots[0].setCell(cell, set ? c : null,edit);
				knots[1].setCell(cell, set ? c : null,edit);
			}
			
			else if (c.faces == 18) {
				int cell = ((flags & 2) != 0 ? 1 : 2);
				knots[4].setCell(cell, set ? c : null,edit);
				knots[5].setCell(cell, set ? c : null,edit);
			}
			
			else if (c.faces == 20) {
				int cell = ((flags & 1) != 0 ? 3 : 4);
				knots[0].setCell(cell, set ? c : null,edit);
				knots[4].setCell(cell, set ? c : null,edit);
				
			}
			
			else if (c.faces == 24) {
				int cell = ((flags & 1) != 0 ? 3 : 4);
				knots[1].setCell(cell, set ? c : null,edit);
				knots[5].setCell(cell, set ? c : null,edit);
			}
			
			else if (c.faces == 33) {
				int cell = ((flags & 2) != 0 ? 2 : 1);
				knots[3].setCell(cell, set ? c : null,edit);
				knots[2].setCell(cell, set ? c : null,edit);
			}
			
			else if (c.faces == 34) {
				int cell = ((flags & 2) != 0 ? 2 : 1);
				
				knots[7].setCell(cell, set ? c : null,edit);
				knots[6].setCell(cell, set ? c : null,edit);
			}
			
			else if (c.faces == 36) {
				int cell = ((flags & 1) != 0 ? 4 : 3);
				
				knots[3].setCell(cell, set ? c : null,edit);
				knots[7].setCell(cell, set ? c : null,edit);
			}
			
			else if (c.faces == 40) {
				int cell = ((flags & 1) != 0 ? 4 : 3);
				
				knots[2].setCell(cell, set ? c : null,edit);
				knots[6].setCell(cell, set ? c : null,edit);
			}
			else {
				System.out.println("ELSE:"+c+".face:0x"+Integer.toHexString(c.faces));
			}
		} else if (c instanceof D_) {
			// A D_ on face 4 uses cell 0 of knots 0 and 7; on face 8 it uses cell 0 of knots 1 and
			// 6.
			if (c.faces == 4) {
				knots[0].setCell(0, set ? c : null,edit);
				knots[7].setCell(0, set ? c : null,edit);
			} 
			else if (c.faces == 8) {
				knots[1].setCell(0, set ? c : null,edit);
				knots[6].setCell(0, set ? c : null,edit);
			} else {
				System.out.println("ELSE:"+c+".face:0x"+Integer.toHexString(c.faces));
			}
		} 
		
		else if (c instanceof F_ | c instanceof F2 | c instanceof FR) {
			
			// Front parts use cell 5 of the single knot at their corner: 20 uses knot 0, 36 knot
			// 3, 24 knot 1 and 40 knot 2.
			if (c.faces == 20) {
				knots[0].setCell(5, set ? c : null,edit);
			} else if (c.faces == 36) {
				knots[3].setCell(5, set ? c : null,edit);
			} 
			else if (c.faces == 24) {
				knots[1].setCell(5, set ? c : null,edit);
				
			} else if (c.faces == 40) {
				knots[2].setCell(5, set ? c : null,edit);
			}
		}		
		
		else if (c instanceof XJ) {
			// An XJ with faces 4096 uses knots 0, 1, 4 and 5; any other XJ uses 2, 3, 6 and 7.
			// Panel bit 1 covers the first pair and bit 2 the second. The first knot of a pair
			// gets cell 5, and the second gets a seventh cell only when it has exactly six.
			boolean front = c.faces == 4096;
			int panelFlags = ((XJ)c).flags;
			
			if (set) {
				if ((panelFlags & 1) != 0) {
					int idx = front ? 0 : 2;
					knots[idx].setCell(5, c, edit);
					idx = front ? 1 : 3;
					if (knots[idx].count == 6) {
						knots[idx].resizeCells(1, edit);
						knots[idx].setCell(6, c, edit);
					}					
				}
				if ((panelFlags & 2) != 0) {
					int idx = front ? 4 : 6;					
					knots[idx].setCell(5, c, edit);
					idx = front ? 5 : 7;
					if (knots[idx].count == 6) {
						knots[idx].resizeCells(1, edit);
						knots[idx].setCell(6, c, edit);
					}
				}
				
			} else {
				if ((panelFlags & 1) != 0) {
					int idx = front ? 0 : 2;					
					knots[idx].setCell(5, null, edit);
					idx = front ? 1 : 3;
					// A knot shrinks back only when it has seven cells, and cell 6 is cleared
					// before it is removed.
					if (knots[idx].count == 7) {
						knots[idx].setCell(6, null, edit);
						knots[idx].resizeCells(-1, edit);
					}
				}
				if ((panelFlags & 2) != 0) {
					int idx = front ? 4 : 6;					
					knots[idx].setCell(5, null, edit);
					idx = front ? 5 : 7;
					if (knots[idx].count == 7) {
						knots[idx].setCell(6, null, edit);
						knots[idx].resizeCells(-1, edit);
					}
				}
			}
		}
	}
	
	/**
	 * The deltas are added to the current size, and undo replays them negated. Example: dw 100
	 * adds 100, and undo applies -100.
	 */
	public void resize(float dw, float dh, float dd, CompoundEdit edit) {
		width += dw;
		height += dh;
		depth += dd;

		updateGeometry(false);
		
		if (edit != null) {
			Class[] parameterTypes = { float.class, float.class, float.class, CompoundEdit.class };
			Object[] undoArgs = new Object[] { -dw, -dh, -dd, null};					
			Object[] redoArgs = new Object[] { dw, dh, dd, null};
			try {
				Method method = getClass().getMethod("resize", parameterTypes);
				edit.addEdit(new MethodInvocationEdit(this, method, undoArgs, redoArgs));
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Mode 16 is turned into 32 when this module's mode field is 32; the field itself is not
	 * changed here.
	 */
	public void setMode(int mode) {
		attachmentGroup.setMode(mode == 16 && this.mode == 32 ? 32 : mode);
	}
	
	/**
	 * Selection sets enabled, which turns off knot linking in addC and removeC, and makes the
	 * module unpickable. The attachment group gets .5 when selected and 1 otherwise.
	 */
	public void setSelected(boolean flag) {
		enabled = flag;
		setPickable(!flag);
		attachmentGroup.setAppearance2(null, flag ? .5f : 1f);
	}
	
	/**
	 * Applies a to unfrozen children that have a bit in face and none in exclude. An X_ child
	 * instead forwards the whole call to the neighbour across face 1, once per such child.
	 */
	public void applyAppearance(int face, int exclude, Appearance a) {
		for (Iterator i=getChildren(); i.hasNext(); ) {
			Component2 c = (Component2)i.next();

			if ((c.faces & face) != 0 && ((c.faces & exclude) == 0)) {
				
				if (c instanceof X_) {
					FurnitureModule e = AppearanceFactory.findMatchingEntity(this, 1, 2);
					if (e != null)
						e.applyAppearance(face, exclude, a);
					
				} else {
					// skip frozen components
					if (!c.frozen) {
						c.applyAppearance(a,face);
					}
				}
			}
		}
	}
	
	/**
	 * @param appearance 0 resets the appearance
	 * @param flags bit 1 with face 0xffff also sets the module's appearance code
	 */
	public void applyAppearanceMode(int face, int appearance, int flags, CompoundEdit edit) {
		// The unchanged-code early return and storing the code both apply only with flag bit 1 and
		// face 0xffff. The code is stored, as an undoable step of the edit, only when the
		// appearance has bit 2 or 4 set.
		if ((flags & 0x1) == 1 && face == 0xffff) {
			if (appearanceCode == appearance) {
				return;
			}
			if ((appearance & 6) != 0) {				
				super.setAppearance(appearance, 1, edit);
			}
		}
		
		// Appearance 0 resets each unfrozen child on face; other values are passed on with flags
		// and edit.
		for (Iterator i=getChildren(); i.hasNext(); ) {
			Component2 c = (Component2)i.next();
			
			if ((c.faces & face) != 0 && !c.frozen) {				
				if (appearance == 0) {
					c.resetAppearance();
				}
				else {
					c.setAppearance(appearance, flags, edit);
				}
			}
		}
	}
	
	/**
	 * Toggles face in connectedFaces. Side suffixes are refreshed only for an owned face 4 or 8 on
	 * a module at least 780 deep. Undo and redo replay the same toggle.
	 */
	public void faceConnect(int face, CompoundEdit edit) {
		connectedFaces ^= face;
		if ((ownFaces & face) != 0 && ((face == 4 | face == 8)) && !(depth < 780)) {
				updateSides(face, edit);
		}
		if (edit != null) {
			Class[] parameterTypes = { int.class, CompoundEdit.class };					
			Object[] args = new Object[] { face, null };					
			try {
				Method method = getClass().getMethod("faceConnect", parameterTypes);
				edit.addEdit(new MethodInvocationEdit(this, method, method, args, args));
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
	}

	public int getDefaultSize() {
		return defaultSize;
	}
	
	/**
	 * Rebuilds the front parts from a command whose first two characters name a class in this
	 * package and whose characters 2 to 5 give a height. Nothing happens unless translation.y
	 * equals that height. Otherwise all F_, F2 and FR children are removed. Face 4 then gets a
	 * part at corner 0 (faces 20) and a flipped part at corner 3 (faces 36); face 8 gets parts at
	 * corner 1 (24) and corner 2 (40). Example: FR0090 at y 90 gives flipped parts the suffix WB.
	 */
	public void loadComponents(String cmd, CompoundEdit edit) {
		float y = Integer.parseInt(cmd.substring(2,6));
		
		if (translation.y != y) {
			return;
		}
		String className = cmd.substring(0,2);
		float height = Integer.parseInt(cmd.substring(2,6));

		// remove all front parts
		for (Iterator i=getChildren(); i.hasNext(); ) {
			Object o = i.next();
			if (o instanceof F_ | o instanceof F2 | o instanceof FR) {
				removeC((Component2)o, edit);
			}
		}
		boolean pb0301 = false;
		
		// The PB option goes onto new parts only for a module that is not enabled, when an edit is
		// given and the metal mode is 2577.
		if (!enabled && edit != null) {
			pb0301= bi.getMetalMode() == 2577;
		}

		try {					
			Class partClass = Class.forName("net.raltaren.system."+className);
			Class[] argClasses = new Class[]{float.class, float.class, float.class, AxisAngle4f.class, Vector3f.class};
			Constructor constructor = partClass.getConstructor(argClasses);

			if ((ownFaces & 4) != 0) {
				Object[] args = new Object[]{0f,height,0f,identityRotation,new Vector3f(corners[0])};
				Component2 c = (Component2)constructor.newInstance(args);
				c.setFaces(20);
				c.tag = cmd;
				
				if (pb0301) {
					c.addOption(AppearanceFactory.optionPb, null);
				}
				addC(c, edit);
				
				args = new Object[]{0f,height,0f,flipRotation,new Vector3f(corners[3])};
				c = (Component2)constructor.newInstance(args);
				c.setFaces(36);
				c.tag = cmd;
				
				if (pb0301) {
					c.addOption(AppearanceFactory.optionPb, null);
				}
				addC(c, edit);				
				if (className.equals("FR") && height == 90) {
					c.setSuffix("WB", null);
				}
			}
			if ((ownFaces & 8) != 0) { 
				Object[] args = new Object[]{0f,height,0f,identityRotation,new Vector3f(corners[1])};
				Component2 c = (Component2)constructor.newInstance(args);
				c.setFaces(24);
				c.tag = cmd;
				
				if (pb0301) {
					c.addOption(AppearanceFactory.optionPb, null);
				}
				addC(c, edit);
				args = new Object[]{0f,height,0f,flipRotation,new Vector3f(corners[2])};
				
				c = (Component2)constructor.newInstance(args);
				c.setFaces(40);
				c.tag = cmd;
				
				if (pb0301) {
					c.addOption(AppearanceFactory.optionPb, null);
				}
				addC(c, edit);
				if (className.equals("FR") && height == 90) {
					c.setSuffix("WB", null);
				}
			}
		} catch (Exception e) {
			// Any reflection or parse failure is printed, and parts already added stay.
			e.printStackTrace();
		}
	}
	
	/**
	 * @param absolute true / offset
	 */
	protected boolean updateNeighbour(float x, float y, boolean absolute) {
		
		// Each world corner, scaled by .002, is projected to pixels to find the leftmost and the
		// lowest corner on screen. Strict comparisons keep the first corner on ties.
		Point3f[] pts = getCornerPoints();
		
		Transform3D vworldToImagePlate = new Transform3D();
		AppearanceFactory.renderer.getVworldToImagePlate(vworldToImagePlate);
		
		Point2d pixelLocation = new Point2d();
		
		// find the lowest and the leftmost corner on screen
		double maxY = -Double.MAX_VALUE;
		double minX = Double.MAX_VALUE;
		
		int lowestCorner = 0;
		int leftmostCorner = 0;
		
		for (int i=0; i<pts.length; i++) {
			// rescale
			Point3d p = new Point3d(pts[i].x * .002f,pts[i].y * .002f,pts[i].z * .002f);
			vworldToImagePlate.transform(p);
			AppearanceFactory.renderer.getPixelLocationFromImagePlate(p, pixelLocation);
			
			if (maxY < pixelLocation.y) {
				maxY = pixelLocation.y;
				lowestCorner = i;
			}
			if (minX > pixelLocation.x) {
				minX = pixelLocation.x;
				leftmostCorner = i;
			}
		}
		// Some leftmost/lowest pairs mark face 4 or face 8 as the visible side. Any other pair
		// gives 0, which makes collectAxis do nothing.
		sideFace = (leftmostCorner == 3 && lowestCorner == 0) | (leftmostCorner == 7 && lowestCorner == 0) | (leftmostCorner == 6 && lowestCorner == 3) ? 4 :
					  (leftmostCorner == 4 && lowestCorner == 0) | (leftmostCorner == 4 && lowestCorner == 1) | (leftmostCorner == 5 && lowestCorner == 2) ? 8 : 0;
					  
		attachmentGroup.rotateMeasures(x, y, absolute, leftmostCorner, lowestCorner);

		return true;
	}
	
	/**
	 * @param list OUT
	 */
	public void collectAxis(ArrayList list) {
		// sideFace comes from the last updateNeighbour call, so nothing is collected before that
		// call.
		if (sideFace == 0) {
			return;
		}
		// Example: with sideFace 4 and connectedFaces 0, axis = 3 | 4 = 7. With connectedFaces 5, axis = 0, and |1
		// then ^1 leaves 0. With connectedFaces 1, 3 becomes 2, because |1 then ^1 always clears bit 1.
		int axis = ((connectedFaces & sideFace) == 0) ? 3 : 0; 
		if ((connectedFaces & 1) == 0) {
			axis |= 4;
		} else {
			axis |= 1;
			axis ^= 1;
		}
		attachmentGroup.collectMeasures(list,axis);
	}
	
	// Externalizable support
	
	protected HashMap getStateMap() {
		// Integer keys identify each field; the whole knots array is stored under 208.
		HashMap map = super.getStateMap();
		
		map.put(160, type);
		map.put(165, ownFaces);
		map.put(166, connectedFaces);
		map.put(167, flags);
		map.put(168, metalAppearanceCode);
		
		map.put(208, knots);

		return map;
	}
	
	/**
	 * A missing key leaves its field unchanged, but knots is always overwritten. A null array sets
	 * noKnots, so initGroups builds new knots. The base state is restored last.
	 */
	protected void restoreState(HashMap map, int override) {
		Integer i = (Integer) map.get(160);
		if (i != null)
			type = i;
		
		i = (Integer) map.get(165);
		if (i != null)
			ownFaces = i;
		
		i = (Integer) map.get(166);
		if (i != null)
			connectedFaces = i;
		
		i = (Integer) map.get(167);
		if (i != null)
			flags = i;
		
		i = (Integer) map.get(168);
		if (i != null)
			metalAppearanceCode = i;

		knots = (Knot2[]) map.get(208);
		if (knots == null)
			noKnots = true;
		super.restoreState(map, 0);
	}

	/**
	 * Set by updateNeighbour to 4, 8 or 0 and read by collectAxis.
	 */
	protected int sideFace = 0;
	protected boolean flagD=false;
	
	/**
	 * Bits 1 and 2 pick knot cells in setComponentLink and offsets in shiftGuides. shift toggles
	 * them, and they are saved under key 167.
	 */
	protected int flags = 0;
	/**
	 * 2561 by default; addOption2 sets 2577 when PB0301 is added.
	 */
	int metalAppearanceCode = 2561;
	
	/**
	 * Set by restoreState when no knot array was stored.
	 */
	boolean noKnots = false;
	
	/**
	 * Compared against 32 in setMode.
	 */
	protected int mode = 0;
	
	protected Component2 part;
}
