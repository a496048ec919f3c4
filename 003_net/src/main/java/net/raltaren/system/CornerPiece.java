/*
 * Models an L-shaped corner body with twelve vertices, six on the floor and six directly above
 * them at its height, and hangs its knot markers and attached pieces off those points. updateShape
 * fills the shared vertices array that build, placeKnot, onFaceChange, onFaceSet, onOptionSet and
 * createChild all index, so it must run before any of them. Bit masks carry the placement: 0x01
 * and 0x02 pick the bottom or top ring, 0x04 and 0x08 the two sides, and higher bits the
 * sub-positions, while kind 1 swaps the roles of 0x04 and 0x08 through XOR with 0x0c. The static
 * create wires a new piece to up to four neighbours inside one CompoundEdit, or builds a locked
 * preview.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.MissingResourceException;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Represents a corner piece, like a kitchen cabinet.
 * 
 */
public class CornerPiece extends AbstractCube implements Externalizable {
	private static final long serialVersionUID = 0L;
	
	/**
	 * Length of both the vertices and knots arrays, one knot slot per vertex; it is static and not
	 * final, so every instance shares the same value.
	 */
	protected static int knotCount2=12;
	
	/**
	 * Quarter turns about the Y axis, positive and negative, used to orient pieces that sit along
	 * the second side.
	 */
	static final AxisAngle4f ROT_POS_90 = new AxisAngle4f(0, 1, 0, (float) Math.PI/2);
	static final AxisAngle4f ROT_NEG_90 = new AxisAngle4f(0,-1, 0, (float) Math.PI/2);
	/**
	 * Close to cos 45°, used to project offsets onto the diagonal face that runs between vertices
	 * 1 and 4.
	 */
	static final float SQRT_HALF=(float)0.707107;

	/* Null constructor
	***************************************************************************/
	public CornerPiece() {
	}

	/* Constructor
	***************************************************************************/
	public CornerPiece(float width, float height, float depth,
					 AxisAngle4f rotation, Vector3f translation,
					 int appearanceId, int flags) {
		super(width, height, depth, rotation, translation, appearanceId, flags);
	}

	/* Build frame mesh
	***************************************************************************/
	@Override
	protected void build() {
		// Face 0 is the bottom hexagon 0-5 and face 1 the top hexagon 6-11. Each following quad
		// joins a bottom edge i to i+1 with its copy six indices higher at the top.
		shapeView=new ModelBranch(10);
		shapeView.addFace(new int[] {0,1,2,3,4,5});
		shapeView.addFace(new int[] {6,7,8,9,10,11});
		shapeView.addFace(new int[] {5,0,6,11});
		shapeView.addFace(new int[] {2,3,9,8});
		shapeView.addFace(new int[] {0,1,7,6});
		shapeView.addFace(new int[] {4,5,11,10});
		shapeView.addFace(new int[] {1,2,8,7});
		shapeView.addFace(new int[] {3,4,10,9});
		shapeView.addOutline(16, 17, new int[] {0,2,6,8});		
		shapeView.addOutline(2,  49, new int[] {0,2,6,8});
		// Starts at detail level 0; setRenderMode later changes it.
		shapeView.setDetailLevel(0);
		shapeView.applyAppearance(null, 1.0f);
		shapeGroup.addChild(shapeView);
	}

	/* Recalculate vertex positions
	***************************************************************************/
	@Override
	protected void updateShape(boolean flag) {
		// Allocated once and then refilled in place, so the array handed to the mesh keeps its
		// identity across resizes.
		if (vertices==null) {
			vertices=new Point3f[knotCount2];
		}
		// Traces the floor outline. With w=400 and d=600 the points are (0,0,0), (0,0,400),
		// (-400,0,400), (-400,0,1000), (600,0,1000) and (600,0,0), an L whose inner notch lies at
		// vertices 1 and 2.
		float w=width;
		float d=depth;
		vertices[0] =new Point3f(  0,0, 0);
		vertices[1] =new Point3f(  0,0,w);
		vertices[2] =new Point3f(-w,0,w);
		vertices[3] =new Point3f(-w,0,w+d);
		vertices[4] =new Point3f(  d,0,w+d);		
		vertices[5] =new Point3f(  d,0,0);		

		// The top ring repeats the floor's x and z at y=height, so vertex i+6 always lies directly
		// above vertex i.
		vertices[6] =new Point3f(  0,height, 0);
		vertices[7] =new Point3f(  0,height,w);
		vertices[8] =new Point3f(-w,height,w);
		vertices[9] =new Point3f(-w,height,w+d);
		vertices[10]=new Point3f(  d,height,w+d);		
		vertices[11]=new Point3f(  d,height, 0);		

		// The mesh gets the new positions before the early return, so geometry refreshes even when
		// flag is false.
		shapeView.setVertices(vertices);
		if (!flag) return;
		// One Y-axis angle in degrees per vertex, repeated for the top ring. placeKnot uses it
		// both to rotate the knot and to choose its offset.
		faceAngles=new int[] {0,315,270,-270,135,180,0,315,270,-270,135,180};
		// Only the array is allocated here; setKnots or createKnot fills the entries.
		if (knots==null) {
			knots=new Knot2[knotCount2];
		}
	}

	/* Return bottom corner position
	***************************************************************************/
	@Override
	public Vector3f transformCorner(int flags, Point3f offset) {
		// Chooses a reference vertex and rotation. flags 2 takes top vertex 6; flags 4 takes
		// vertex 0, or 3 for kind 1; flags 8 takes vertex 2, or 5 for kind 1. Any other value
		// keeps vertex 0 and the piece's own rotation.
		int v=0;
		AxisAngle4f a=new AxisAngle4f(rotation);
		if (flags==2) {		// top;
			v=6;
		} else if (flags==4) {
			v=(kind==1) ? 3 : 0;
			a=(kind==1) ? ItemFactory.combine(a, ROT_POS_90) : a;
		} else if (flags==8) {
			v=(kind==1) ? 5 : 2;
			a=(kind==1) ? ItemFactory.combine(a, flipRotation) : ItemFactory.combine(a, ROT_NEG_90);
		}
		// The vertex goes through the full world transform, but the offset is only rotated by a
		// and then added. Transform3D.transform rotates offset in place, so the caller's Point3f
		// is changed.
		Point3f p=new Point3f(vertices[v]);
		transform.transform(p);
		Transform3D t=new Transform3D();
		t.setRotation(a);
		t.transform(offset);
		Point3f n=new Point3f(p.x+offset.x,p.y+offset.y,p.z+offset.z);
		return (new Vector3f(n));
	}


	/* Respond to tick movement
	***************************************************************************/
	@Override
	public void onTick(float y, int flag) {
		// Exact float comparison: only a tick at this piece's exact height is acted on.
		if (translation.y!=y) return;
		Iterator i=getChildren();
		while (i.hasNext()) {
			Object o=i.next();
			// Forwards the tick only to CornerBaseCabinet children whose slot has the bottom bit
			// 0x01.
			if (!(o instanceof CornerBaseCabinet)) continue;
			if ((((CornerBaseCabinet) o).slot & 0x01)==0x01) {
				((CornerBaseCabinet) o).onTick(y, flag);
			}
		}
	}

	/* Return a corner (3D)
	***************************************************************************/
	@Override
	public Point3f getFaceCorner(int flags) {
		// 0x0d is 0x01|0x04|0x08. The corner takes x from the 0x04 corner, y from the bottom
		// corner and z from the 0x08 corner, so the three coordinates can come from different
		// faces.
		if (flags==0x0d) {
			Point3f a=super.getFaceCorner(0x04);
			Point3f b=super.getFaceCorner(0x08);
			Point3f c=super.getFaceCorner(0x01);
			return(new Point3f(a.x, c.y, b.z));
		} else {
			return(super.getFaceCorner(flags));
		}
	}

	/* Set face rendering
	***************************************************************************/
	@Override
	public void setRenderMode(int mode) {
		// The render mode is used directly as the mesh detail level.
		shapeView.setDetailLevel(mode);
	}

	/* Return true if face is locked
	***************************************************************************/
	@Override
	public boolean isFaceLocked(int flags) {
		// Returns true on the first child that sits on the body (low nibble zero), has any of bits
		// 0x0ff0 and is not a DrawerUnit. With no such child it returns false.
		Iterator i=getChildren();
		while (i.hasNext()) {
			ShapeNode s=((ShapeNode) i.next());
			if ((s.slot&0x000f)!=0x0000) continue;				// skip if not 'ONBODY'
			if ((s.slot&0x0ff0)==0x0000) continue;
			if ((s instanceof DrawerUnit)) continue;			// skip if drawer
			return(true);										// return if found
		}		
		return(false);
	}

	/* Remove children on the same slot
	***************************************************************************/
	@Override
	public void onEdit(CompoundEdit edit) {
		// Removes exactly the children that isFaceLocked would report, so after this call it
		// returns false unless new children are added.
		Iterator i=getChildren();
		while (i.hasNext()) {
			ShapeNode s=((ShapeNode) i.next());
			if ((s.slot&0x000f)!=0x0000) continue;				// skip if not 'ONBODY'
			if ((s.slot&0x0ff0)==0x0000) continue;
			if ((s instanceof DrawerUnit)) continue;			// skip if drawer
			removeC(s, edit);
		}		
	}

	/* Available labels
	***************************************************************************/
	@Override
	public String[] getLabels(int flags) {
		// Builds space-separated "CODE:..." tokens, then splits them. Flags with bits 0x50 take
		// the first branch, which has priority over 0xa0. If neither is set, "".split(" ") gives a
		// one-element array holding an empty string.
		StringBuilder sb=new StringBuilder();
		int shape=System180.getShapeCode();	
		if ((flags&0x50)!=0) {
			int mask=getSideMask();
			// Bracket and stepdown entries are offered only when the side mask is exactly 0x22.
			if (mask==0x22) {

				/* Property
				******************************************************************************/
				if (Bracket.isAvailable(width, depth, shape)) sb.append("B60000:");
				sb.append("B70000:X00000 ");
	
				/* Corner 'TH' stepdown heights
				******************************************************************************/
				int h=((int) height)/90;
				String s=":XHL000 ";
				String l=null;
				// Exact float matches against the two widths that checkRange accepts for flag
				// 0x10. Other widths add no stepdown token.
				l=(width==413.1f) ? ((flags==0x10) ? "THEE0"+h+s : "THEE0"+h+s) :
				  (width==667.7f) ? ("THED0"+h+s) :
				  null;
				if (l!=null) sb.append(l);
			}
			// The V_ and __ entries are always offered on this branch, whatever the mask.
			sb.append("V_0000:X00000 ");
			sb.append("__0000:X00000 ");
		} else if ((flags&0xa0)!=0) {
			int mask=getSideMask();
			if (mask==0x22) {

				/* Property
				******************************************************************************/
				if (Bracket.isAvailable(width, depth, shape)) sb.append("B60000:");
				sb.append("B70000:X00000 ");
			}

			sb.append("V_0000:X00000 ");
			boolean z=false;

			/* Drawers
			******************************************************************************/
			String r=((mask&0x20)!=0) ? ("D_0004:") :
					 ((mask&0x10)!=0) ? ("S20004:") :
					 (null);
			if (r!=null) {
				sb.append(r);
				z=true;
			}	
			r=((mask&0x02)!=0) ? ("D_0008:") :
					 ((mask&0x01)!=0) ? ("S20008:") :
					 (null);
			if (r!=null) {
				sb.append(r);
				z=true;
			}	
			if (z) {
				sb.append("X00000 ");
			}
			sb.append("__0000:X00000 ");
		}		
		// Trailing spaces produce no empty trailing elements, because split drops them.
		return(sb.toString().split(" "));
	}

	/* Hit test
	*******************************************************************************/
	@Override
	protected boolean hitTestSide(int flags, Point3d p) {
		String mode=ItemFactory.getMode();
		// Point probe selects the face only for side bits (0xf0), yet reports a hit for every
		// flags value.
		if (mode.equals("PP")) {

			/* Point probe
			*****************************************************************/
			if ((flags&0xf0)!=0) {
				ItemFactory.selectFace(this, flags);
			}
			return(true);
		}
		// In resize and dimension modes a flags value without the needed side bits falls through
		// to the final false.
		if (mode.equals("SZ")) {

			/* Resize
			**************************************************************/
			if ((flags&0xf0)!=0) {
				ItemFactory.selectFace(this, flags);
				// A missing resource key is ignored, so the status message is optional.
				try {ItemFactory.showMessage(System180.resources.getString("SLIDER.FUNCTION.MODE_SZ"));} catch (MissingResourceException e) {;}
				return(true);
			}
		} else if (mode.equals("DM")) {

			/* Dimensions
			**************************************************************/
			if ((flags&0x30)!=0) {
				ItemFactory.selectFace(this, flags);
				try {ItemFactory.showMessage(System180.resources.getString("SLIDER.FUNCTION.MODE_DM"));} catch (MissingResourceException e) {;}
				return(true);
			}
		} else if ((mode.equals("CM")) | (mode.equals("TX"))) {

			/* Cmd
			**************************************************************/
			ItemFactory.selectFace(this, flags);
			return(true);
		} else if (mode.equals("FU")) {

			/* Function
			**************************************************************/
			ItemFactory.selectFace(this, flags);
			if ((flags&0xf0)!=0) try {ItemFactory.showMessage(System180.resources.getString("SLIDER.ACC.CHG"));} catch (MissingResourceException e) {;}
			return(true);
		} else if (mode.startsWith("E")) {

			/* Erase
			**************************************************************/
			if (mode.startsWith("EE")) {
				if (flags==0x01) {
					ItemFactory.eraseFace(this, flags, null, 0);
					return(true);
				} else if (flags==0x02) {
					ItemFactory.eraseFace(this, flags, null, 0);
					return(true);
				}
			}
			// For kind 1, XOR with 0x0c swaps the side, so a click on 0x04 erases 0x08
			// (0x04^0x0c=0x08) and the reverse.
			if (flags==0x04) {
				ItemFactory.eraseFace(this, (kind==1) ? flags^0x0c : flags, null, 0);
				return(true);
			} else if (flags==0x08) {
				ItemFactory.eraseFace(this, (kind==1) ? flags^0x0c : flags, null, 0);
				return(true);
			}
			// Any other flags value in an erase mode cancels the current operation and reports no
			// hit.
			ItemFactory.cancel();
		}		
		return(false);
	}

	/* Hit test (3D)
	***************************************************************************/
	@Override
	protected boolean hitTest(int flags, Point3d p) {
		// subtype records the clicked flags on every call, before the mode checks and whether or
		// not a hit follows.
		int result=0;
		subtype=flags;
		String mode=ItemFactory.getMode();
		if (mode.equals("SZ")) {

			/* Resize
			**************************************************************/
			if ((flags&0xf0)!=0) {
				ItemFactory.startResize(this);
				result=flags;
			}
		} else if (mode.equals("FU")) {

			/* Function
			**************************************************************/
			if ((flags&0x50)!=0) {
				// Function mode opens the menu only for the 0x50 sides, filled with the labels
				// that getLabels builds for 0x50.
				ItemFactory.showFunctionMenu(this, 0x50, p, getLabels(0x50));
				result=flags;
			}
		} else if (mode.startsWith("E")) {

			/* Erase
			**************************************************************/
			if (flags==0x01) {
				result=flags;
				ItemFactory.eraseFace(this, flags, null, 1);
			} else if (flags==0x02) {
				result=flags;
				ItemFactory.eraseFace(this, flags, null, 1);
			} else if (flags==0x04) {
				result=flags;
				ItemFactory.eraseFace(this, (kind==1) ? flags^0x0c : flags, null, 1);
			} else if (flags==0x08) {
				result=flags;
				ItemFactory.eraseFace(this, (kind==1) ? flags^0x0c : flags, null, 1);
			}
		}
		if (result!=0) {
			return(true);
		}
		return(false);
	}

	/* Return knot count (used primarily for resize)
	***************************************************************************/
	@Override
	public int getKnotCount() {
		return(knotCount2);
	}

	/* Create cabinet
	***************************************************************************/
	static public CornerPiece create(AbstractCube c0, AbstractCube c1,
								   AbstractCube c2, AbstractCube c3,
								   int face,
								   float width, float height, float depth,
								   AxisAngle4f rotation, Vector3f translation,
								   int appearanceId, int slot,
								   boolean flag, Knot2[] knots,
								   int rotation_mask,
								   CompoundEdit edit) {
		

		/* Add to scene
		***************************************************************************/
		if (flag) {
			// With flag set the piece is actually inserted, and the order matters. Connection
			// state is set before add, knots after add, faces before the neighbour updates, and
			// codes and suffixes last, once every side is known.
			CornerPiece c=new CornerPiece(width, height, depth,
									rotation, translation,
									appearanceId, slot);
			c.rotationMask=rotation_mask;
			// The connection state starts as the complement of face within the low nibble. A face
			// of 0x01 gives 0x0e.
			c.setCState(0xf^face, edit);

			/* Add current cabinet
			*******************************************************************/
			c.add(true, edit);
			c.setKnots(0, knots, edit);

			/* Prepare connections
			*******************************************************************/
			c.faceAdd(face, edit);
			
			/* Update neighbor cabinets
			**************************************************************/
			if (c0!=null) {
				// Each neighbour toggles one connection bit for its side: c0 0x02, c1 0x01, c2
				// 0x08 and c3 0x04.
				c0.setCState(c0.connectState^0x02, edit);
			}
			if (c1!=null) {
				c1.setCState(c1.connectState^0x01, edit);
			}
			if (c2!=null) {
				c2.setCState(c2.connectState^0x08, edit);
				// Only a c2 at least 780 deep has its 0x08 side refitted.
				int fix=(c2.depth<780) ? 0x00 : 0x08;
				if (fix!=0x00) {
					c2.fixSides(fix, edit);
				}
			}
			if (c3!=null) {
				c3.setCState(c3.connectState^0x04, edit);
			}

			/* Connect
			******************************************************************/
			c.connectSides(c1, c3, edit);

			if (c3!=null) {
				if ((c.connectState&0x08)!=0) c.updateSideChildren(0x08, c3, edit);
			}
			if (c2!=null) {
				if ((c.connectState&0x04)!=0) c2.updateSideChildren(0x08, c, edit);
			}
			
			/* Load code
			******************************************************************/
			c.loadCode(c.getFaceMask(), edit);
			
			/* Update suffixes of wide or deep cabinets
			******************************************************************/
			int fix2=(c.width+c.depth<810) ? 0x00 : 0xa0|((c.faces&0x03));
			fix2|=(c.depth<600) ? 0x00 : (c.faces);
			if (fix2!=0x00) {
				c.updateSuffixes(fix2, 0x01, (CompoundEdit) null);
			}
			return(c);
		} else {

			/* Create schematic
			*******************************************************************/
			CornerPiece c=new CornerPiece(width, height, depth,
						rotation, translation,
						appearanceId, slot);
			// Preview branch: a locked piece is added without an edit and parked in
			// ItemFactory.preview. It returns null, so callers receive no piece to keep.
			c.setLocked(true);
			c.add(false, null);
			ItemFactory.preview=c;
			c.faceAdd(face, null);				
			c.setStyle(0x0fff, 0xa210, 0, null);
			return(null);
		}
	}

	/* Set knots
	***************************************************************************/
	@Override
	public void setKnots(int slot, Knot2[] knots, CompoundEdit edit) {

		/* Translate knot array
		***************************************************************************/
		if ((knots!=null)&&(knots.length==8)) {
			// An eight-entry array is spread onto the outer corners by remapKnots. The four
			// inner-corner slots stay null and are created fresh below.
			knots=remapKnots(knots);
		}

		/* Set knots
		***************************************************************************/
		for (int i=0; i<knotCount2; i++) {
			// Kind 1 swaps the pairs 0↔3, 2↔5, 6↔9 and 8↔11, and leaves 1, 4, 7 and 10 in place.
			// With kind 1, input 0 is stored at index 3.
			int n=(kind==0) ? i : 
					(i==0) ? 3 : 	(i==5) ? 2 : 
					(i==6) ? 9 :	(i==11) ? 8 : 	
					(i==3) ? 0 : 	(i==2) ? 5 :
					(i==9) ? 6 : 	(i==8) ? 11 : 
					i;

			// A null array, or a null entry, makes a new knot at the mapped index, so every slot
			// ends up filled.
			if ((knots==null)||(knots[i]==null)) {
				createKnot(n, 0, edit);
			} else {
				this.knots[n]=knots[i];
			}
		}
	}

	/* Transfer knots
	***************************************************************************/
	@Override
	protected void transferKnots(int to, AbstractCube c, CompoundEdit edit) {
		// Moves this piece's knot children that lie on side to, matched by identity, from this
		// piece to c. 0x04 means knots 0, 5, 6 and 11 for kind 0 (the z=0 edge), 0x08 means 2, 3,
		// 8 and 9, and kind 1 swaps these two sets. 0x02 takes the top ring 6-11 and 0x01 the
		// bottom ring 0-5.
		Iterator i=getChildren();
		while (i.hasNext()) {
			Object o=i.next();
			boolean flag=false;
			if (o instanceof Knot2) {
				if (to==0x04) {
					if (kind==0) {
						flag|=(o==knots[0]);
						flag|=(o==knots[5]);
						flag|=(o==knots[6]);
						flag|=(o==knots[11]);
					} else if (kind==1) {
						flag|=(o==knots[2]);
						flag|=(o==knots[3]);
						flag|=(o==knots[8]);
						flag|=(o==knots[9]);
					}
				} else if (to==0x08) {
					if (kind==0) {
						flag|=(o==knots[2]);
						flag|=(o==knots[3]);
						flag|=(o==knots[8]);
						flag|=(o==knots[9]);
					} else if (kind==1) {
						flag|=(o==knots[0]);
						flag|=(o==knots[5]);
						flag|=(o==knots[6]);
						flag|=(o==knots[11]);
					}					
				} else if (to==0x02) {
					flag|=(o==knots[6]);
					flag|=(o==knots[7]);
					flag|=(o==knots[8]);
					flag|=(o==knots[9]);
					flag|=(o==knots[10]);
					flag|=(o==knots[11]);
				} else if (to==0x01) {
					flag|=(o==knots[0]);
					flag|=(o==knots[1]);
					flag|=(o==knots[2]);
					flag|=(o==knots[3]);
					flag|=(o==knots[4]);
					flag|=(o==knots[5]);
				}
				if (flag) {
					removeC((Knot2) o, edit);
					c.addC((Knot2) o, edit);
				}
			}
		}		
	}

	/* Refresh knots
	***************************************************************************/
	@Override
	protected void refreshKnots() {
		// Each pair of face bits places the two knots at the ends of that edge. 0x05 means bottom
		// plus side 0x04, which is knots 0 and 5, or 3 and 2 for kind 1.
		if ((faces&0x05)==0x05) {
			placeKnot((kind==0) ? 0 : 3);
			placeKnot((kind==0) ? 5 : 2);
		}
		if ((faces&0x09)==0x09) {
			placeKnot((kind==0) ? 2 : 5);
			placeKnot((kind==0) ? 3 : 0);				
		}
		if ((faces&0x06)==0x06) {
			placeKnot((kind==0) ? 6 : 9);
			placeKnot((kind==0) ? 11 : 8);				
		}
		if ((faces&0x0a)==0x0a) {
			placeKnot((kind==0) ? 8 : 11);
			placeKnot((kind==0) ? 9 : 6);				
		}
		// The knots at the inner corners 1 and 4 need every side bit 0xf0 together with the bottom
		// bit.
		if ((faces&0xf1)==0xf1) {
			placeKnot(1);
			placeKnot(4);
		}
		if ((faces&0xf2)==0xf2) {
			placeKnot(7);
			placeKnot(10);
		}
	}

	/* Place knot
	***************************************************************************/
	@Override
	protected void placeKnot(int i) {
		// The offset depends only on the vertex's face angle. 0 moves x by 3, 180 by -3, 270 moves
		// z by 3, -270 by -3, 315 moves both by -8.485284 and 135 both by -12.727926. Vertex 1
		// (315) at (0,0,w) therefore puts its knot at (-8.485284, 0, w-8.485284).
		float _s=-8.485284f;
		float _s2=-12.727926f;		
		float dx=(faceAngles[i]==  0) ?3: (faceAngles[i]==180) ?-3 : (faceAngles[i]==315)?_s:(faceAngles[i]==135)?_s2:0;
		float dz=(faceAngles[i]==270) ?3: (faceAngles[i]==-270)?-3 : (faceAngles[i]==315)?_s:(faceAngles[i]==135)?_s2:0;

		/* Set position
		***************************************************************************/
		knots[i].setTranslation(vertices[i].x+dx, 
				vertices[i].y, 
				vertices[i].z+dz);

		/* Set angle
		***************************************************************************/
		knots[i].setRotationDegrees(0,faceAngles[i],0);
	}

	/* Remap knot array
	***************************************************************************/
	protected Knot2[] remapKnots(Knot2[] knots) {
		// Eight knots map to the outer corners: input 0-3 go to 0, 2, 3 and 5, and input 4-7 to 6,
		// 8, 9 and 11. Indices 1, 4, 7 and 10 stay null.
		Knot2[] arr=new Knot2[knotCount2];
		arr[0]=knots[0];
		arr[2]=knots[1];
		arr[3]=knots[2];
		arr[5]=knots[3];
		arr[6]=knots[4];
		arr[8]=knots[5];
		arr[9]=knots[6];
		arr[11]=knots[7];
		return(arr);
	}

	/* Find knots
	***************************************************************************/
	static int faceIndex(int slot, int kind) {
		// Maps a slot code to a knot index, swapping for kind 1 as setKnots does. 0x15
		// (0x10|0x04|0x01) gives 0, or 3 for kind 1. Unknown slots return -1.
		if (slot==0x15) {
			return((kind==0) ? 0 : 3);
		}
		if (slot==0x19) {
			return((kind==0) ? 2 : 5);
		}
		if (slot==0x29) {
			return((kind==0) ? 3 : 0);
		}
		if (slot==0x25) {
			return((kind==0) ? 5 : 2);
		}
		if (slot==0x16) {
			return((kind==0) ? 6 : 9);
		}
		if (slot==0x1a) {
			return((kind==0) ? 8 : 11);
		}
		if (slot==0x2a) {
			return((kind==0) ? 9 : 6);
		}
		if (slot==0x26) {
			return((kind==0) ? 11 : 8);
		}
		if (slot==0x51) {
			return(1);
		}
		if (slot==0xa1) {
			return(4);
		}
		if (slot==0x52) {
			return(7);
		}
		if (slot==0xa2) {
			return(10);
		}
		return(-1);
	}

	/* Return knot for face
	***************************************************************************/
	@Override
	protected Knot2 getKnotForFace(int face) {
		// Returns null for any face that faceIndex does not recognise.
		int index=faceIndex(face, kind);
		return((index==-1) ? null : knots[index]);		
	}
	
	/* Return mask of possible face combinations
	***************************************************************************/
	@Override
	public int getFaceMask() {
		// Every face combination in the low byte is allowed.
		return(0xff);
	}

	/* Do extra tasks on onFinish
	***************************************************************************/
	@Override
	public void onFinish() {

		/* Standard
		******************************************************************************/
		if ((((kind==0) &((faces&0x04)!=0x00))|((kind==1) &((faces&0x08)!=0x00)))) {
			// Rebuilds the side options as if freshly placed, with an empty label and no edit.
			// 0x34 is used for the 0x04 side of kind 0 (0x08 for kind 1) and 0xc8 for the other
			// side. The empty label creates no infill pieces.
			onOptionSet(0x34, "", null);
		}
		
		/* Opposite
		******************************************************************************/
		if ((((kind==0) &((faces&0x08)!=0x00))|((kind==1) &((faces&0x04)!=0x00)))) {
			onOptionSet(0xc8, "", null);
		}
		// The diagonal option 0xfc is applied regardless of faces.
		onOptionSet(0xfc, "", null);

		/* Horizontal face
		*****************************************************************************/
		if ((faces&0x01)==0x01) {
			// Adds the inner-corner links for whichever of the bottom and top faces is present.
			onFaceSet(0x51, null);
			onFaceSet(0xa1, null);
		}
		
		/* Vertical face
		*****************************************************************************/
		if ((faces&0x02)==0x02) {
			onFaceSet(0x52, null);
			onFaceSet(0xa2, null);
		}
	}

	/* Remove markers
	***************************************************************************/
	@Override
	public void removeMarkers() {
		// Drops every segment, link and elbow child without recording an edit.
		Iterator i=getChildren();
		while (i.hasNext()) {
			Object o=i.next();
			if (o instanceof StraightSegment | o instanceof GuardLink | o instanceof ElbowSegment) {
				removeC((ShapeNode) o, null);
			}
		}
	}

	/* Shift corner marker position
	***************************************************************************/
	@Override
	public void shiftMarkers() {
		Iterator i=getChildren();
		while (i.hasNext()) {
			Object o=i.next();
			if (o instanceof GuardLink) {
				ShapeNode s=(ShapeNode) o;

				/* Vertical link
				******************************************************************************/
				if ((s.slot&0x0013)==s.slot) {
					s.translate(((rotationMask&0x02)!=0) ? 1 : -1,0,0, null);
				}
			} else if (o instanceof ElbowSegment) {
				ShapeNode s=(ShapeNode) o;

				/* Elbow corner
				******************************************************************************/
				if ((s.slot&0x0013)==s.slot) {
					s.translate(((rotationMask&0x02)!=0) ? 1 : -1,0,0, null);
				}
			} else if (o instanceof StraightSegment) {

				/* Straight corner
				******************************************************************************/
				ShapeNode s=(ShapeNode) o;
				// Straight segments on the two sides move by 3 or 5 units along their axis, picked
				// by rotationMask bit 0x01.
				if (s.slot==0x14) {
					s.translate(((rotationMask&0x01)!=0) ? -3 : -5,0,0, null);
				} else if (s.slot==0x24) {
					s.translate(((rotationMask&0x01)!=0) ? 5 : 3,0,0, null);
				} else if (s.slot==0x48) {
					s.translate(0, 0, ((rotationMask&0x01)!=0) ? -3 : -5, null);
				} else if (s.slot==0x88) {
					s.translate(0, 0, ((rotationMask&0x01)!=0) ? 5 : 3, null);
				} else if (s.slot==0x5c) {
					// Bit set gives d = -0.707107×18 ≈ -12.73; otherwise -0.707107×20 ≈ -14.14.
					// The call receives the difference between the current position and vertex 1
					// plus d on x and z.
					float d=-(SQRT_HALF)*(15-(((rotationMask&0x01)!=0) ? -3 : -5));
					s.translate(s.translation.x-(vertices[1].x+d), 
								0, 
								s.translation.z-(vertices[1].z+d), null);
				} else if (s.slot==0xac) {
					// Bit set gives d = -0.707107×10 ≈ -7.07; otherwise -0.707107×12 ≈ -8.49,
					// measured from vertex 4.
					float d=-(SQRT_HALF)*(15-(((rotationMask&0x01)!=0) ? 5 : 3));
					s.translate(s.translation.x-(vertices[4].x+d), 
								0, 
								s.translation.z-(vertices[4].z+d), null);
				}
			}
		}
	}

	/* Link a child to the knots of its face
	********************************************************************************************************************************/
	@Override
	protected void linkFaces(ShapeNode s, boolean f, CompoundEdit edit) {
		// Registers s (f true) or clears it (f false) in the knot cells at both ends of its face.
		// Straight segments use cell 3 or 4 by rotationMask bit 0x01, links and elbows cell 1 or 2
		// by kind and bit 0x02, bent pipes cell 0 and flat beams cell 5. Slot 0x14 with bit 0x01
		// set uses cell 3 of knots 0 and 6.
		if (s instanceof StraightSegment) {
			int face=s.slot;
			if (face==0x14) {
				int i=(((rotationMask&0x01)!=0)) ? 3 : 4;
				knots[0].setCell(i, f ? s : null, edit);
				knots[6].setCell(i, f ? s : null, edit);
			} else if (face==0x24) {
				int i=(((rotationMask&0x01)!=0)) ? 4 : 3;
				knots[5].setCell(i, f ? s : null, edit);
				knots[11].setCell(i, f ? s : null, edit);
			} else if (face==0x48) {
				int i=(((rotationMask&0x01)!=0)) ? 3 : 4;
				knots[2].setCell(i, f ? s : null, edit);
				knots[8].setCell(i, f ? s : null, edit);
			} else if (face==0x88) {
				int i=(((rotationMask&0x01)!=0)) ? 4 : 3;
				knots[3].setCell(i, f ? s : null, edit);
				knots[9].setCell(i, f ? s : null, edit);
			} else if (face==0x5c) {
				int i=(((rotationMask&0x01)!=0)) ? 3 : 4;
				knots[1].setCell(i, f ? s : null, edit);
				knots[7].setCell(i, f ? s : null, edit);
			} else if (face==0xac) {
				int i=(((rotationMask&0x01)!=0)) ? 4 : 3;
				knots[4].setCell(i, f ? s : null, edit);
				knots[10].setCell(i, f ? s : null, edit);
			} else {
				// Unmatched slots are only printed; no knot is changed.
				System.out.println("ELSE:"+s+".face:0x"+Integer.toHexString(s.slot));
			}				
		} else if (s instanceof GuardLink) {
			int face=s.slot;
			if (face==0x11) {
				int i=(kind==0) ? (((rotationMask&0x02)!=0)) ? 1 : 2 :
								  (((rotationMask&0x02)!=0)) ? 2 : 1;
				knots[0].setCell(i, f ? s : null, edit);
				knots[1].setCell(i, f ? s : null, edit);
			} else if (face==0x12) {
				int i=(kind==0) ? (((rotationMask&0x02)!=0)) ? 1 : 2 :
								  (((rotationMask&0x02)!=0)) ? 2 : 1;
				knots[6].setCell(i, f ? s : null, edit);
				knots[7].setCell(i, f ? s : null, edit);

			} else if (face==0x41) {
				int i=(kind==0) ? (((rotationMask&0x02)!=0)) ? 2 : 1 :
								  (((rotationMask&0x02)!=0)) ? 1 : 2;
				knots[1].setCell(i, f ? s : null, edit);
				knots[2].setCell(i, f ? s : null, edit);
			} else if (face==0x42) {
				int i=(kind==0) ? (((rotationMask&0x02)!=0)) ? 2 : 1 :
								  (((rotationMask&0x02)!=0)) ? 1 : 2;
				knots[7].setCell(i, f ? s : null, edit);
				knots[8].setCell(i, f ? s : null, edit);
			} else {
				System.out.println("ELSE:"+s+".face:0x"+Integer.toHexString(s.slot));
			}			
		} else if (s instanceof ElbowSegment) {
			int face=s.slot;
			if (face==0x21) {
				int i=(kind==0) ? (((rotationMask&0x02)!=0)) ? 2 : 1 :
								  (((rotationMask&0x02)!=0)) ? 1 : 2;
				knots[5].setCell(i, f ? s : null, edit);
				knots[4].setCell(i, f ? s : null, edit);
			} else if (face==0x22) {
				int i=(kind==0) ? (((rotationMask&0x02)!=0)) ? 2 : 1 :
								  (((rotationMask&0x02)!=0)) ? 1 : 2;
				knots[11].setCell(i, f ? s : null, edit);
				knots[10].setCell(i, f ? s : null, edit);
			} else if (face==0x81) {
				int i=(kind==0) ? (((rotationMask&0x02)!=0)) ? 1 : 2 :
								  (((rotationMask&0x02)!=0)) ? 2 : 1;
				knots[3].setCell(i, f ? s : null, edit);
				knots[4].setCell(i, f ? s : null, edit);
			} else if (face==0x82) {
				int i=(kind==0) ? (((rotationMask&0x02)!=0)) ? 1 : 2 :
								  (((rotationMask&0x02)!=0)) ? 2 : 1;
				knots[9].setCell(i, f ? s : null, edit);
				knots[10].setCell(i, f ? s : null, edit);
			} else {
				System.out.println("ELSE:"+s+".face:0x"+Integer.toHexString(s.slot));
			}			
		} else if (s instanceof BentPipe) {
			int face=s.slot;
			if (s.slot==0x4) {
				knots[0].setCell(0, f ? s : null, edit);
				knots[11].setCell(0, f ? s : null, edit);
			} else if (s.slot==0x8) {
				knots[2].setCell(0, f ? s : null, edit);
				knots[9].setCell(0, f ? s : null, edit);
			} else if (s.slot==0xc) {
				knots[1].setCell(0, f ? s : null, edit);
				knots[10].setCell(0, f ? s : null, edit);
			} else {
				System.out.println("ELSE:"+s+".face:0x"+Integer.toHexString(s.slot));
			}			
		} else if ((s instanceof F_)|(s instanceof F2)|(s instanceof FR)) {
			
			/* Flat beam on top
			*****************************************************************/
			if (s.slot==((kind==0) ? 0x15 : 0x19)) knots[0].setCell(5, f ? s : null, edit);
			else if (s.slot==((kind==0) ? 0x25 : 0x29)) knots[5].setCell(5, f ? s : null, edit);
			else if (s.slot==((kind==0) ? 0x49 : 0x45)) knots[2].setCell(5, f ? s : null, edit);
			else if (s.slot==((kind==0) ? 0x89 : 0x85)) knots[3].setCell(5, f ? s : null, edit);
			else if (s.slot==((kind==0) ? 0x5d : 0x51)) knots[1].setCell(5, f ? s : null, edit);
			else if (s.slot==((kind==0) ? 0xad : 0xa1)) knots[4].setCell(5, f ? s : null, edit);
			else System.out.println("ELSE:"+s+".face:0x"+Integer.toHexString(s.slot));	
		}
	}

	/* Add face
	***************************************************************************/
	@Override
	public void faceAdd(int face, CompoundEdit edit) {
		// The face bits are toggled first, so the checks on faces below see the updated state,
		// while the checks on face look only at the bits just added.
		faceXOr(face, edit);

		// 0xfd and 0xfe both hold 0x0c, so onFaceChange places the diagonal bottom or top knot
		// piece whenever that level exists.
		if ((faces&0x01)!=0) onFaceChange(0xfd, edit);
		if ((faces&0x02)!=0) onFaceChange(0xfe, edit);
		if (((faces&0x01)!=0)&&(((kind==0)&((face&0x04)!=0))|((kind==1)&((face&0x08)!=0)))) onFaceChange(0xf5, edit);
		if (((faces&0x01)!=0)&&(((kind==0)&((face&0x08)!=0))|((kind==1)&((face&0x04)!=0)))) onFaceChange(0xf9, edit);
		
		if (((faces&0x02)!=0)&&(((kind==0)&((face&0x04)!=0))|((kind==1)&((face&0x08)!=0)))) onFaceChange(0xf6, edit);
		if (((faces&0x02)!=0)&&(((kind==0)&((face&0x08)!=0))|((kind==1)&((face&0x04)!=0)))) onFaceChange(0xfa, edit);
		// Inner-corner panels are created only for a level that this call adds.
		if ((face&0x01)==0x01) onFaceSet(0xf1, edit);
		if ((face&0x02)==0x02) onFaceSet(0xf2, edit);

		// The option label currently chosen in ItemFactory decides which infill onOptionSet
		// builds.
		String label=ItemFactory.getOptionLabel();
		onOptionSet(0xfc, label, edit);
		if (((kind==0) &((face&0x04)!=0x00))|((kind==1) &((face&0x08)!=0x00))) onOptionSet(0x34, label, edit);
		if (((kind==0) &((face&0x08)!=0x00))|((kind==1) &((face&0x04)!=0x00))) onOptionSet(0xc8, label, edit);
	}

	@Override
	protected void connectSides(AbstractCube c1, AbstractCube c2, CompoundEdit edit) {
		// t and s are this piece's own 0x04 and 0x08 sides, swapped for kind 1.
		int t=(kind==1) ? 0x08 : 0x04;
		int s=(kind==1) ? 0x04 : 0x08;
		if ((c1!=null)&&(c2!=null)) {

			/* Removed faces
			************************************************************/
			c1.faceRemove(0x01, edit);
			// With both neighbours, c1 loses its bottom face and c2 its side 0x04, and this piece
			// toggles its top and side 0x08 (0x0a).
			c2.faceRemove(0x04, edit);
			faceXOr(0x0a, edit);

			/* Locked
			************************************************************/
			if ((c1.faces&0x04)!=0) onFaceChange(0x30|t|0x02, edit);
			// Locked knot pieces are added with 0x30 plus a side and level, one for each neighbour
			// face still present.
			if (((c1.faces&0x08)!=0)|((c2.faces&0x02)!=0)) onFaceChange(0x30|s|0x02, edit);
			if ((c2.faces&0x01)!=0) onFaceChange(0x30|s|0x01, edit);

			/* Add elbow on top
			************************************************************/
			onFaceChange(0xfe, edit);
			// The side option is 0xc8 for kind 0 and 0x34 for kind 1.
			onOptionSet((kind==0) ? 0xc8 : 0x34, ItemFactory.getOptionLabel(), edit);
			onFaceSet(0xf2, edit);

		} else if (c1!=null) {
			c1.faceRemove(0x01, edit);
			faceXOr(0x02, edit);
			
			/* Locked
			************************************************************/
			if ((c1.faces&0x04)!=0) onFaceChange(0x30|t|0x02, edit);
			if ((c1.faces&0x08)!=0) onFaceChange(0x30|s|0x02, edit);

			/* Add elbow on top
			************************************************************/
			onFaceChange(0xfe, edit);
			onFaceSet(0xf2, edit);

		} else if (c2!=null) {
			c2.faceRemove(0x04, edit);
			// Only in this branch are c2's side-0x04 knots handed over to this piece, before this
			// piece toggles its 0x08 side.
			c2.transferKnots(0x04, this, edit);
			faceXOr(0x08, edit);

			/* Locked
			************************************************************/
			if ((c2.faces&0x01)!=0) onFaceChange(0x30|s|0x01, edit);
			if ((c2.faces&0x02)!=0) onFaceChange(0x30|s|0x02, edit);

			/* Add elbow
			************************************************************/
			onOptionSet((kind==0) ? 0xc8 : 0x34, ItemFactory.getOptionLabel(), edit);
		}
	}
	
	/* Remove face
	***************************************************************************/
	@Override
	public void faceRemove(int face, CompoundEdit edit) {
		// After toggling, removes every child that has a bit of face. Only for faces 0x04 and 0x08
		// are children that also carry the opposite side kept. Face 0x04 removes slot 0x14 but
		// keeps 0x0c.
		faceXOr(face, edit);
		
		/* Remove children on the face but not on the opposite one
		***************************************************************************/
		int opposite=(face==0x04) ? 0x08 : (face==0x08) ? 0x04 : 0x00;
		Iterator i=getChildren();
		while (i.hasNext()) {
			ShapeNode s=(ShapeNode) i.next();
			if (((s.slot&face)!=0x00)&((s.slot&opposite)==0x00)) {
				removeC(s, edit);
			}
		}
	}

	/* Create exterior
	***************************************************************************/
	@Override
	protected ShapeNode createChild(int code, String title, CompoundEdit edit) {
		// title needs at least six characters: two for the prefix, and six read back from its end.
		String prefix=title.substring(0, 2);

		/* Cannot attach drawers twice
		***************************************************************************/
		if (prefix.equals("D_")) {
			// Drawers are refused while a non-drawer body child occupies the face.
			if (isFaceLocked(0x0330)) {
				return(null);
			}
		}
		
		/* Build slot mask
		***************************************************************************/
		boolean z=(title.substring(title.length()-6).indexOf("2")!=-1);
		int mask=maskFor(code, prefix, z);
		boolean l=prefix.equals("B6");
		boolean l2=prefix.equals("B7");

		/* Erase old items
		***************************************************************************/
		ArrayList<ShapeNode> arr=null;
		Iterator i=getChildren();
		while (i.hasNext()) {
			ShapeNode s=(ShapeNode) i.next();
			if ((s.slot&0x000f)!=0x0000) continue;				// skip if not 'ONBODY'
			// Existing body children that share mask bits are removed. Arm brackets are kept when
			// adding B7, plain brackets when adding B6, and drawer units when adding D_. Kept
			// brackets collect in arr for re-spacing.
			if ((s.slot&mask)==0x0000) continue;				// skip if slot does not match

			if ((l2)&(s instanceof ArmBracket)) {
				if (arr==null) arr=new ArrayList();
				arr.add(s);
			} else if ((l)&(s instanceof Bracket)&!(s instanceof ArmBracket)) {
				if (arr==null) arr=new ArrayList();
				arr.add(s);
			} else if (s instanceof DrawerUnit) {
				if (!prefix.equals("D_")) {
					removeC(s, edit);
				}
			} else {
				removeC(s, edit);
			}
		}

		/* Empty brackets
		***************************************************************************/
		if (prefix.equals("__")) return(null);


		/* Override atop
		***************************************************************************/
		boolean atop=ItemFactory.getPreset()==0xa11;

		/* Internal variables
		***************************************************************************/
		AxisAngle4f a=(code==0x10) ? identityRotation : ROT_NEG_90;
		Vector3f t=(code==0x10) ? (new Vector3f(vertices[0])) : (new Vector3f(vertices[1]));
		ShapeNode s=null;

		/* Generate brackets on the left
		***************************************************************************/
		if (title.startsWith("B6")) {
			if ((code&0x10)!=0)  {
				s=new Bracket(width, depth, appearanceId, "L");
				// Centres the left bracket over the first wing. With width 413.1 and depth 600 it
				// sits at x=300 and z=506.55 from vertex 0, at half height.
				s.setTranslation(
						vertices[0].x+(depth/2),
						vertices[0].y+(height/2),
						vertices[0].z+((width+depth)/2));
				s.setSlot(maskFor(0x10, prefix, z));
				((Bracket) s).setCode(title, null);
				if (atop) s.addOption(ItemFactory.atopOption, null);
				s.label=title;
				addC(s, edit);
				// New brackets join the kept ones, so arrangeList spaces old and new together.
				if (arr!=null) arr.add(s);
			}
			if ((code&0x40)!=0) {
				s=new Bracket(width, depth, appearanceId, "R");
				s.setRotationDegrees(0, 90, 0);
				s.setTranslation(
						vertices[3].x+((width+depth)/2),
						vertices[3].y+(height/2),
						vertices[3].z-(depth/2));
				s.setSlot(maskFor(0x40, prefix, z));
				((Bracket) s).setCode(title, null);
				if (atop) s.addOption(ItemFactory.atopOption, null);
				s.label=title;
				addC(s, edit);
				if (arr!=null) arr.add(s);
			}

		/* Generate side brackets on the right
		***************************************************************************/
		} else if (title.startsWith("B7")) {
			if ((code&0x10)!=0)  {
				// The arm bracket name gains "A" when a DrawerUnit already occupies the same side.
				String prefix2=((getChildOfType(0x10, DrawerUnit.class)!=null)) ? ("LA") : ("L");	

				s=new ArmBracket(width, depth, appearanceId, prefix2);
				s.setTranslation(
						vertices[0].x+(depth/2),
						vertices[0].y+(height/2),
						vertices[0].z+((width+depth)/2));
				s.setSlot(maskFor(0x10, prefix, z));
				((ArmBracket) s).setCode(title, null);
				if (atop) s.addOption(ItemFactory.atopOption, null);
				s.label=title;
				addC(s, edit);
				if (arr!=null) arr.add(s);
			}
			if ((code&0x40)!=0) {
				String prefix2=((getChildOfType(0x40, DrawerUnit.class)!=null)) ? ("RA") : ("R");	

				s=new ArmBracket(width, depth, appearanceId, prefix2);
				s.setRotationDegrees(0, 90, 0);
				s.setTranslation(
						vertices[3].x+((width+depth)/2),
						vertices[3].y+(height/2),
						vertices[3].z-(depth/2));
				s.setSlot(maskFor(0x40, prefix, z));
				((ArmBracket) s).setCode(title, null);
				if (atop) s.addOption(ItemFactory.atopOption, null);
				s.label=title;
				addC(s, edit);
				if (arr!=null) arr.add(s);

			}
		} else if (title.startsWith("TH")) {
			Point3f p=new Point3f(vertices[0]);
			// World position of vertex 0. At y of 1400 or more, each tee created below is flipped.
			transform.transform(p);
			
			if ((code&0x10)!=0)  {
				Vector3f t2=new Vector3f(vertices[0]);
				if (title.startsWith("THED")) {
					s=new SteelTee(width+depth, height, depth,
								   identityRotation, t2, appearanceId);
					s.setSlot(maskFor(0x10, prefix, z));
					((SteelTee) s).applyDescriptor(title.replaceAll("THED", "THLR"), null);					
				} else {
					s=new HubTee(width+depth, height, depth,
								   identityRotation, t2, appearanceId);
					s.setSlot(maskFor(0x10, prefix, z));
					((HubTee) s).applyDescriptor(title.replaceAll("THEE", "THL_"), null);
				}
				if (atop) s.addOption(ItemFactory.atopOption, null);
				s.label=title;
				addC(s, edit);
				if (!(p.y<1400)) {
					((TeeFitting) s).setFlipped(true);
				}
			}
			if ((code&0x40)!=0) {
				// Vertex 2 lies at x=-width, so this x is always -10.6.
				Vector3f t2=new Vector3f(vertices[2].x+(width-10.6f), vertices[2].y, vertices[2].z);		
				if (title.startsWith("THED")) {
					s=new SteelTee(width+depth, height, depth,
								   ROT_NEG_90, t2, appearanceId);
					s.setSlot(maskFor(0x40, prefix, z));
					((SteelTee) s).applyDescriptor(title.replaceAll("THED", "THLR"), null);					
				} else {
					s=new HubTee(width+depth, height, depth,
								   ROT_NEG_90, t2, appearanceId);
					s.setSlot(maskFor(0x40, prefix, z));
					((HubTee) s).applyDescriptor(title.replaceAll("THEE", "THR_"), null);					
				}
				if (atop) s.addOption(ItemFactory.atopOption, null);
				s.label=title;
				addC(s, edit);
				if (!(p.y<1400)) {
					((TeeFitting) s).setFlipped(true);
				}
			}
		} else if (title.startsWith("V_")) {
			
			/* Create visual elements
			***************************************************************************/
			if ((code&0x10)!=0) {
				// Each DrawerUnit is width+depth-3.1 long, 1010 for width 413.1 and depth 600, and
				// is offset by half its width and height from vertex 5, or from vertex 4 when
				// rotated.
				s=new DrawerUnit(width+depth-3.1f, height, appearanceId);
				s.setTranslation(
						vertices[5].x, 
						vertices[5].y+(s.height/2), 
						vertices[5].z+(s.width/2));
				s.setSlot(maskFor(0x10, prefix, z));
				if (atop) s.addOption(ItemFactory.atopOption, null);
				s.label=title;
				addC(s, edit);
			}
			if ((code&0x40)!=0) {
				s=new DrawerUnit(width+depth-3.1f, height, appearanceId);
				s.setRotationDegrees(0, 270, 0);
				s.setTranslation(
						vertices[4].x-(s.width/2),
						vertices[4].y+(s.height/2), 
						vertices[4].z);
				s.setSlot(maskFor(0x40, prefix, z));			
				if (atop) s.addOption(ItemFactory.atopOption, null);
				s.label=title;
				addC(s, edit);				
			}
		} else if (title.startsWith("D_")) {
			// Parsed as decimal. "D_0004" gives 4 and "D_0008" gives 8, equal to the 0x04 and 0x08
			// side bits.
			int drawmask=Integer.parseInt(title.substring(4,6));
			Iterator j;

			/* Default: up placement
			******************************************************************/
			if (!(drawmask==0x04)||((faces&0x04)!=0)) {
				j=getChildren();
				while (j.hasNext()) {
					ShapeNode o=(ShapeNode) j.next();
					if (!(o instanceof Limits)) continue;
					if ((o.slot&drawmask)==0x00) continue;

					/* Check if locked
					**********************************************************/
					if ((o.slot&0x0008)!=0) {
						AbstractCube c=null;
						if ((c=ItemFactory.getNeighbor(this, 0x08, 0x04))!=null) {
							if (c.isFaceLocked(0x0330)) {
								continue;
							}
						}
					}
					removeC(o, edit);

					/* Standard positioning function
					**********************************************************/
					int z2=((o.slot&0x000c)==0x000c) ? 0x000c : 
							((((kind==0)&((o.slot&0x0004)!=0))|((kind==1)&((o.slot&0x0008)!=0)))) ? 0x0004 : 0x0008;
					int t=(z2==0x0004) ? (0) : (z2==0x0008) ? (2) : (1);
					float t2=depth;
					float ox=(z2==0x0c) ? -8.485284f : (z2==0x04) ?(3) : 0;
					float oz=(z2==0x0c) ? -8.485284f : (z2==0x04) ?(0) : 3;
					if (z2==0x0c) t2=scaleDiagonal(depth);

					/* Generate
					***************************************************************/
					s=new BentPipe(height, t2-4);						
					s.setRotationDegrees(270, 0, (z2==0x04)?90:((z2==0x08)?0:45));
					s.setTranslation(vertices[t].x+ox, vertices[t].y, vertices[t].z+oz);
					s.setSlot(o.slot);
					if (atop) s.addOption(ItemFactory.atopOption, null);
					addC(s, edit);
				}
				ItemFactory.refreshView();
			} else if (drawmask==0x04) {

				/* Split mode (cabinet on left side)
				******************************************************************/
				AbstractCube left=ItemFactory.getNeighbor(this, 0x04, 0x08);
				if (left!=null) left.createChild(code, "D_0008:X00000", edit);
			}
		} else if (title.startsWith("S2")) {
			int drawmask=Integer.parseInt(title.substring(4,6));			
			
			if (!(drawmask==0x04)||((faces&0x04)!=0)) {
				Iterator j=getChildren();
				while (j.hasNext()) {
					ShapeNode o=(ShapeNode) j.next();
					// The reverse of D_: each bent pipe on the chosen side becomes a Limits piece
					// 8 longer than the span, and setSide then fixes its suffix.
					if (!(o instanceof BentPipe)) continue;
					if ((o.slot&drawmask)==0x00) continue;

					removeC(o, edit);
	
					/* Standard positioning function
					**********************************************************/
					int z2=((o.slot&0x000c)==0x000c) ?  0x000c : 
							((((kind==0)&((o.slot&0x0004)!=0))|((kind==1)&((o.slot&0x0008)!=0)))) ? (0x0004) : (0x0008);
					int t=(z2==0x0004) ? (0) : (z2==0x0008) ? (2) : (1);
					float t2=(z2==0x0c) ? scaleDiagonal(depth) : depth;
					s=new Limits(height, t2+8, appearanceId);
					// On the diagonal the Limits sits at half depth minus 10.606606 from vertex 1
					// on x and z.
					float ox=(z2==0x0c) ? depth/2-(10.606606f) : (z2==0x04) ?(s.depth/2) : 0;
					float oz=(z2==0x0c) ? depth/2-(10.606606f) : (z2==0x04) ? 0 : (s.depth/2);
					s.setRotationDegrees(0, (z2==0x04)?0:(z2==0x08)?270:315, 0);
					s.setTranslation(vertices[t].x+ox, vertices[t].y+(s.height/2), vertices[t].z+oz);
					s.setSlot(o.slot);
					setSide(s, edit);
					if (atop) s.addOption(ItemFactory.atopOption, null);
					addC(s, edit);
				}
				ItemFactory.refreshView();
			} else if (drawmask==0x04) {

				/* Split mode (cabinet on the left side)
				******************************************************************/
				AbstractCube left=ItemFactory.getNeighbor(this, 0x04, 0x08);
				if (left!=null) left.createChild(code, "S20008:X00000", edit);
			}
		} else if (title.startsWith("X_")) {
			// The wrapper starts at vertex 0 for code 0x10, else at vertex 1 turned by 270°.
			int t2=(code==0x10) ? 0 : 1;
			s=new Wrapper(width, height, depth);
			((Wrapper) s).setChild(this);
			s.setRotationDegrees(0, (code==0x10) ? 0 : 270, 0);
			s.setTranslation(vertices[t2].x, vertices[t2].y, vertices[t2].z);
			s.setSlot(code);
			addC(s, edit);
		}

		/* Sort out brackets
		***************************************************************************/
		if (arr!=null) arrangeList(0x0f00, arr, edit);
		return(s);
	}

	/* Arrange list
	***************************************************************************/
	private void arrangeList(int flags, ArrayList<ShapeNode> arr, CompoundEdit edit) {
		// 0x0f00 splits the list by bit 0x0100 and re-spaces each group on its own. Any other
		// flags value spaces the list it is given.
		if (flags==0x0f00) {
			ArrayList arr1=new ArrayList();
			ArrayList arr2=new ArrayList();
			for (int i=0; i<arr.size(); i++) {
				ShapeNode s=(ShapeNode) arr.get(i);
				if ((s.slot&0x0100)!=0) arr1.add(s);
				else arr2.add(s);
			}
			if (arr1.size()>0) arrangeList(0x0300, arr1, edit);
			if (arr2.size()>0) arrangeList(0x0c00, arr2, edit);
			return;
		}
		float height=this.height;
		int n=arr.size();				
		// h counts 30-unit steps of height and t is the largest count that fits. Height 720 gives
		// h=24 and t=11. Two brackets then give an increment of (24/3)×30=240, so they move to
		// y=240 and y=480.
		int h=(int) height/30;
		int t=(h-1)/2;
		int increment=(h/(n+1))*30;
		if (n<=t) {
			for (int i=0; i<n; i++) {
				ShapeNode s=arr.get(i);
				s.translate(0, (increment*(i+1))-s.translation.y, 0, null);
			}
		} else {
			// Items beyond the first t are removed. At height 90, h=3 and t=1, so a second bracket
			// is deleted.
			for (int i=t; i<n; i++) {
				removeC((ShapeNode) arr.get(i), edit);
			}
		}
	}

	/* Slot mask for a prefix
	***************************************************************************/
	private int maskFor(int code, String prefix, boolean z2) {
		if (prefix.equals("B6")|prefix.equals("B7")) {
			// For B6 and B7, code 0x50 covers both bracket groups (0x0f00), 0x10 or 0x20 the first
			// (0x0300), and anything else the second (0x0c00).
			return((code==0x50) ? (0x0f00) : (((code==0x10)|(code==0x20))?(0x0300):(0x0c00)));
		} else if (prefix.equals("V_")) {
			return((code==0x10)?(0x0020):(0x0080));
		}	
		// D_ and __ cover every body slot bit, so every body child other than drawers and kept
		// brackets is cleared. Other prefixes use code as their mask.
		if (prefix.equals("D_")|prefix.equals("__")) return(0x0ff0); 
		return(code);
	}

	/* Fix sides
	***************************************************************************/
	@Override
	public void fixSides(int code, CompoundEdit edit) {
		// The low bits of code are replaced by the level plus both sides. Code 0x08 on the top
		// becomes 0xca. Mode is 1 only when a CornerBaseCabinet child exists at that level.
		if ((faces&0x02)!=0) updateSuffixes((code&(~0x03))|0xc2, 
						(getChildOfType(0xf2, CornerBaseCabinet.class)==null) ? 0 : 1, edit); 
		if ((faces&0x01)!=0) updateSuffixes((code&(~0x03))|0x31, 
						(getChildOfType(0xf1, CornerBaseCabinet.class)==null) ? 0 : 1, edit); 
	}
	
	/* Update cabinet suffixes
	***************************************************************************/
	@Override
	public void updateSuffixes(int code, int mode, CompoundEdit edit) {
		Iterator i=getChildren();
		while (i.hasNext()) {
			ShapeNode s=(ShapeNode) i.next();
			// A child must share a level bit (0x03) and a position bit (0xfc) with code.
			if ((s.slot&(code&0x03))==0x00) continue;
			if ((s.slot&(code&0xfc))==0x00) continue;
			if ((s instanceof ElbowSegment)) {
				if (mode==1) {

					/* On
					******************************************************************/
					s.setSuffix((s.width<810) ? null : "H", edit);
				} else {

					/* Off
					******************************************************************/
					s.setSuffix(null, edit);
				}
			} else if ((s instanceof KnotMulti)) {
				boolean z=false;

				/* Check shared faces
				******************************************************************/
				if ((s.slot&0x0c)==0x0c) {
					if (mode==1) {
						z=(getChildByFace(0x30|(s.slot&0x03))!=null)&
						  (getChildByFace(0xc0|(s.slot&0x03))!=null);
					} else {
						z=(getChildByFace(0x30|(s.slot&0x03))!=null)|
						  (getChildByFace(0xc0|(s.slot&0x03))!=null);
					}
				} else if ((s.slot&0x08)!=0) {

					/* Check opposite direction only if connected
					******************************************************************/
					if ((connectState&0x08)!=0) {
						AbstractCube c1;
						if ((c1=ItemFactory.getNeighbor(this, 0x08, 0x04))!=null) {
							z=c1.getChildByFace(code&(s.slot&0x03))!=null;
						}
					}
				}

				/* Check what is present
				******************************************************************/
				if ((mode==1)^z) {
					s.setSuffix((s.depth<772) ? null : "H_", edit);
				} else {
					s.setSuffix(null, edit);
				}
			}
		}
	}

	/* Add a knot piece for a face
	***************************************************************************/
	@Override
	protected void onFaceChange(int face, CompoundEdit edit) {
		int mask=(ItemFactory.getPreset()==0xa11) ? 0xd01 : 0xa01;
		// s is 0x0c when both side bits are set, else 0x04 or 0x08, else 0. Face 0xf6 gives
		// s=0x04, vertex 6, angle 0, x offset 4 and a knot length of depth-8.
		int s=((face&0x0c)==0x0c) ? (0x0c) : (((face&0x04)==0x04) ? 0x04 : (((face&0x08)==0x08) ? 0x08 : 0));
		float h=0;
		int t=(s==0x04) ? (0) : (s==0x08) ? (2) : (1);
		if ((face&0x02)==0x02) t+=6; 		// top
		int angle=(s==0x04) ? (0) : (s==0x08) ? (270) : (315);
		float t2=depth;
		if (s==0x0c) t2=scaleDiagonal(depth);
		float ox=(s==0x0c) ? -7.7781773f : (s==0x04)?(4) : 0;
		float oz=(s==0x0c) ? -7.7781773f : (s==0x08)?(4) : 0;

		/* Generate
		***************************************************************/
		KnotMulti j=new KnotMulti(t2-8);						
		j.setRotationDegrees(0, angle, 0);
		j.setTranslation(vertices[t].x+ox, vertices[t].y+h, vertices[t].z+oz);
		// The slot keeps the low nibble, with the side bits swapped for kind 1 except on the
		// diagonal. Face 0xf6 gives 0x06, or 0x0a for kind 1.
		j.setSlot((s==0x0c) ? (face&0x0f) 
				: ((kind==1) ? (face&0x0f)^0x0c
				 :			   (face&0x0f)));
		addC(j, edit);		
	}

	/* Draw suffixed panel
	***************************************************************************/
	@Override
	public void onFaceSet(int face, CompoundEdit edit) {
		// t selects the bottom ring (0) or top ring (6).
		int t=((face&0x02)!=0)?6:0;
		if ((face&0x10)!=0) {
			int offsetX=(((rotationMask&0x02)!=0)) ? (1) : (-1);
			GuardLink s=new GuardLink(width);
			s.setTranslation(vertices[t].x+offsetX, vertices[t].y, vertices[t].z);
			s.setSlot(face&0x13);
			addC(s, edit);				
		}
		if ((face&0x20)!=0) {
			int offsetX=(((rotationMask&0x02)!=0)) ? -1 : (1);
			ElbowSegment s=new ElbowSegment(width+depth,depth);
			s.setTranslation(vertices[t+5].x-offsetX, vertices[t+5].y, vertices[t+5].z);
			s.setSlot(face&0x23);
			addC(s, edit);
		}
		// The left base cabinet is added when bits 0x10 and 0x20 are both set or both clear. Face
		// 0xf1 adds links, elbows and both cabinets, with slots 0x11, 0x21, 0x31, 0x41, 0x81 and
		// 0xc1. Face 0x51 adds only the two links.
		if ((((face&0x30)==0x30)|((face&0x30)==0x00))) {
			ShapeNode c=new CornerBaseCabinet(width, depth, appearanceId, "L");
			c.setTranslation(
					vertices[t].x+(depth/2),
					vertices[t].y+(c.height/2),
					vertices[t].z+((width+depth)/2));
			c.setSlot((face&0x03)|0x30);
			addC(c, edit);
		}

		/* Faces 2 and 3
		***************************************************************************/
		if ((face&0x40)!=0) {
			int offsetX=(((rotationMask&0x02)!=0)) ? -1 : (1);
			GuardLink s=new GuardLink(width);
			s.setTranslation(vertices[t+2].x, vertices[t+2].y, vertices[t+2].z+offsetX);
			s.setRotationDegrees(0, 90, 180);
			s.setSlot(face&0x43);
			addC(s, edit);
		}
		if ((face&0x80)!=0) {
			int offsetX=(((rotationMask&0x02)!=0)) ? (1) : (-1);
			ElbowSegment s=new ElbowSegment(width+depth,depth);
			s.setRotationDegrees(0, 90, 180);
			s.setTranslation(vertices[t+3].x, vertices[t+3].y, vertices[t+3].z-offsetX);
			s.setSlot(face&0x83);
			addC(s, edit);
		}
		if ((((face&0xc0)==0xc0)|((face&0xc0)==0x00))) {
			ShapeNode c=new CornerBaseCabinet(width, depth, appearanceId, "R");
			c.setRotationDegrees(0, 90, 0);
			c.setTranslation(
					vertices[3+t].x+((width+depth)/2),
					vertices[3+t].y+(c.height/2),
					vertices[3+t].z-(depth/2));

			c.setSlot((face&0x03)|0xc0);
			addC(c, edit);
		}
	}

	/* Create options for the given faces
	***************************************************************************/
	@Override
	protected void onOptionSet(int option, String label, CompoundEdit edit) {
		// h is the option's side, with 0x0c the diagonal. t and t2 are that edge's end vertices: 0
		// and 5, 2 and 3, or 1 and 4.
		int h=(option&0x0c)==0x0c ? 0x0c : (option&0x04)==0x04 ? 0x04 : (option&0x08)==0x08 ? 0x08 : 0;
		float ox1=(h==0x0c) ? 10.6f : 0;
		int t=(h==0x04) ? (0) : (h==0x08) ? (2) : (1);
		int t2=(h==0x04) ? (5) : (h==0x08) ? (3) : (4);		

		if (h==0x04) {
			if ((option&0x14)==0x14) {
				int offsetX=(((rotationMask&0x01)!=0)) ? (3) : (5);
				ShapeNode s=new StraightSegment(height);
				s.setRotationDegrees(-90, 0, 0);
				s.setTranslation(vertices[t].x-offsetX, vertices[t].y, vertices[t].z);
				s.setSlot(0x14);
				addC(s, edit);
			}
			if ((option&0x24)==0x24) {
				int offsetX=(((rotationMask&0x01)!=0)) ? 5 : (3);
				ShapeNode s=new StraightSegment(height);
				s.setRotationDegrees(-90, 0, 180);
				s.setTranslation(vertices[t2].x+offsetX, vertices[t2].y, vertices[t2].z);
				s.setSlot(0x24);
				addC(s, edit);
			}
		}
		if (h==0x08) {
			if ((option&0x48)==0x48) {
				int offsetX=(((rotationMask&0x01)!=0)) ? (3) : (5);
				ShapeNode s=new StraightSegment(height);
				s.setRotationDegrees(-90, 0, 270);
				s.setTranslation(vertices[t].x, vertices[t].y, vertices[t].z-offsetX);
				s.setSlot(0x48);
				addC(s, edit);
			}
			if ((option&0x88)==0x88) {
				int offsetX=(((rotationMask&0x01)!=0)) ? (5) : (3);
				ShapeNode s=new StraightSegment(height);
				s.setRotationDegrees(-90, 0, -270);
				s.setTranslation(vertices[t2].x, vertices[t2].y, vertices[t2].z+offsetX);
				s.setSlot(0x88);
				addC(s, edit);
			}
		}
		if (h==0x0c) {
			int b=((option&0x5c)==0x5c) ? 315 : 135;
			if ((option&0x5c)==0x5c) {
				// Bit set gives -0.707107×18 ≈ -12.73; otherwise -0.707107×20 ≈ -14.14, applied
				// equally to x and z.
				float ox2=-(SQRT_HALF)*(15+((((rotationMask&0x01)!=0)) ? (3) : (5)));
				ShapeNode s=new StraightSegment(height);				
				s.setRotationDegrees(-90, 0, b);
				s.setTranslation(vertices[t].x+ox2, vertices[t].y, vertices[t].z+ox2);
				s.setSlot(0x5c);				
				addC(s, edit);
			}
			if ((option&0xac)==0xac) {
				// Bit set gives -0.707107×10 ≈ -7.07; otherwise -0.707107×12 ≈ -8.49.
				float ox2=-(SQRT_HALF)*(15-((((rotationMask&0x01)!=0)) ? (5) : (3)));
				ShapeNode s=new StraightSegment(height);					
				s.setRotationDegrees(-90, 0, b);								
				s.setTranslation(vertices[t2].x+ox2, vertices[t2].y, vertices[t2].z+ox2);
				s.setSlot(0xac);
				addC(s, edit);
			}
		}

		// Infill needs a non-null label. An empty label matches neither prefix and adds nothing.
		if ((option&0x0c)!=0) {
			float t3=depth;
			if (h==0x0c) t3=scaleDiagonal(depth);
			int face=option&0x0c;

			/* Use S2 instead of drawers when the face is locked
			******************************************************************/
			if ((h==0x04)&&(label.startsWith("D_"))) {
				// Drawers on side 0x04 become a Limits infill when the body face is locked.
				if (isFaceLocked(0x0330)) {
					label="S20004:X00000";
				}
			}

			if (label.startsWith("S2")) {

				/* Limits
				**************************************************************/
				ShapeNode s=new Limits(height, t3+8, appearanceId);
				if (h==0x04) s.setTranslation(vertices[t].x+(s.depth/2), vertices[t].y+(s.height/2), vertices[t].z+(s.width/2));
				else if (h==0x08) s.setTranslation(vertices[t].x, vertices[t].y+(s.height/2), vertices[t].z+(s.depth/2));
				else s.setTranslation(vertices[t].x+(depth/2)-10.606606f, vertices[t].y+(s.height/2), vertices[t].z+(depth/2)-10.606606f);

				s.setRotationDegrees(0, (h==0x04)?0:(h==0x08)?270:315, 0);

				/* Set suffix
				**************************************************************/
				((Limits) s).setSuffixMode((kind==1&&h!=0x0c) ? (face^0x0c) : (face), (kind==1));
				addC(s, edit);
			} else if (label.startsWith("D_")) {
				float ox2=(h==0x0c) ? -8.485284f :(h==0x04) ?(3) : 0;
				float oz2=(h==0x0c) ? -8.485284f :(h==0x04) ?(0) : 3;

				ShapeNode s=new BentPipe(height, t3-4);
				s.setRotationDegrees(270, 0, (h==0x04)?90:(h==0x08)?0:45);
				s.setTranslation(vertices[t].x+ox2, vertices[t].y, vertices[t].z+oz2);
				s.setSlot((kind==1&&h!=0x0c) ? (face^0x0c) : (face));
				addC(s, edit);
			}
		}		
	}

	/* Set side
	***************************************************************************/
	@Override
	public void setSide(ShapeNode s, CompoundEdit edit) {
		// The diagonal and side 0x04 look only at this piece. Side 0x08 also looks at the
		// neighbour found on that side.
		if (s.slot==0x0c) {
			setChildSuffixes(s, null, this , edit);
		} else if (s.slot==0x04) {
			setChildSuffixes(s, null, this, edit);
		} else if (s.slot==0x08) {
			setChildSuffixes(s, this, ItemFactory.getNeighbor(this, 0x08, 0x04), edit);
		}
	}

	/* Set suffix
	***************************************************************************/
	@Override
	protected void setChildSuffixes(ShapeNode child, AbstractCube c1, AbstractCube c2, CompoundEdit edit) {
		ShapeNode o1=null;
		ShapeNode o2=null;
		String left="_";
		String right="_";

		/* Internal drawers
		***************************************************************************/
		if (child.slot==0x0c) {
			// A diagonal child takes "D" on both ends when mirrored, else "B".
			left=(((Limits) child).mirrored)?("D"):("B");
			right=(((Limits) child).mirrored)?("D"):("B");
		} else if (c2!=null) {
			if (!(c2 instanceof EdgeA)) {
				o2=c2.getChildByFace(0x08);
				if (child instanceof Limits) {
					if ((o2 instanceof Limits)) {
						// The right letter comes from c2's 0x08-face Limits: "V" for a Cabinet2,
						// else "D" or "B" by this child's mirroring.
						right=(c2 instanceof Cabinet2)?("V"):(((Limits) child).mirrored)?("D"):("B");
					}
				}
			}
		}

		if (child.slot==0x08) {
			if (c1!=null) {
				if (!(c1 instanceof EdgeA)) {
					o1=c1.getChildByFace(0x04);
					if (child instanceof Limits) {
						if ((o1 instanceof Limits)) {
							left=(c1 instanceof Cabinet2)?("V"):(((Limits) child).mirrored)?("D"):("B");
						}					
					}
				}
			}
		}

		// A neighbour counts as swapped when it is a kind 1 SideElement or CornerPiece. A swapped
		// neighbour on the relevant side reverses left and right. With left "_", right "B" and no
		// swap the suffix is "_B".
		int t1=((c1 instanceof SideElement)&&(c1.kind==1))|((c1 instanceof CornerPiece)&&(c1.kind==1))?1:0;
		int t2=((c2 instanceof SideElement)&&(c2.kind==1))|((c2 instanceof CornerPiece)&&(c2.kind==1))?1:0;
		if (child instanceof Limits) {
			String prefix=((child.slot==0x04)&(t2!=0x00))|
						  ((child.slot==0x08)&(t1!=0x00)) ? 
						right+left : left+right;
			// Two blanks mean no neighbour letters, which becomes an empty suffix.
			if (prefix.equals("__")) prefix="";
			((Limits) child).setSuffix(prefix, edit);
		}

		/* Left
		***************************************************************************/		
		if (o1 instanceof Limits) {
			// Each neighbour Limits has the shared letter written on the side chosen by its own
			// scene's kind.
			AbstractCube c=((ShapeNode) o1).getAncestorScene();
			int t3=((c instanceof SideElement)&&(c.kind==1))|((c instanceof CornerPiece)&&(c.kind==1))?1:0;
			((Limits) o1).setSuffixPart((t3!=0x00) ? (0x04): (0x08), left, edit);
		}
		/* Right
		***************************************************************************/		
		if (o2 instanceof Limits) {
			AbstractCube c=((ShapeNode) o2).getAncestorScene();
			int t3=((c instanceof SideElement)&&(c.kind==1))|((c instanceof CornerPiece)&&(c.kind==1))?1:0;
			((Limits) o2).setSuffixPart((t3!=0x00) ? (0x08): (0x04), right, edit);
		}
	}


	/* Add pieces by name (class looked up from the name prefix)
	***************************************************************************/
	protected void addPiecesByName(int h, String name, CompoundEdit edit) {
		// h0 is the side, with 0x0c the diagonal. On the diagonal, ox1=10.6 pulls both pieces back
		// on x and z.
		int h0=(h&0x0c)==0x0c ? 0x0c : (h&0x04)==0x04 ? 0x04 : (h&0x08)==0x08 ? 0x08 : 0;
		float ox1=(h0==0x0c) ? (10.6f) : 0;
		int t=(h0==0x04) ? (0) : (h0==0x08) ? (2) : (1);
		int t2=(h0==0x04) ? (5) : (h0==0x08) ? (3) : (4);		
		AxisAngle4f a1=(h0==0x04) ? identityRotation : 
					   (h0==0x08) ? ROT_NEG_90 : ItemFactory.diagonalRotation;
		AxisAngle4f a2=(h0==0x04) ? CornerPiece.flipRotation : 
					   (h0==0x08) ? ROT_POS_90 : ItemFactory.diagonalFlipRotation;
		// The class comes from the first two characters of name within this package, and the
		// height from characters 2-5 parsed as decimal.
		String name2=name.substring(0, 2);
		float height=Integer.parseInt(name.substring(2,6));
		Class c;
		Constructor ctr;
		ShapeNode s2;
		try {
			c=Class.forName("net.raltaren.system."+name2);
			ctr=c.getConstructor(new Class[] {Float.TYPE, Float.TYPE, Float.TYPE, AxisAngle4f.class, Vector3f.class});
			if ((h&0x50)!=0) {
				s2=(ShapeNode) ctr.newInstance(0.0f, height, 0.0f, a1, new Vector3f(
						vertices[t].x-ox1, 
						vertices[t].y, 
						vertices[t].z-ox1));		 
				// h=0x34 gives (0x34&0x1c)|0x01 = 0x15, or 0x19 for kind 1, which are the slots
				// linkFaces expects for flat beams. The 0xa0 piece then gets 0x25.
				int slot=(h0==0x04) ? (((h&0x1c)|0x01)) : (h0==0x08) ? ((h&0x4c)|0x01) : ((h&0x5c)|0x01);
				s2.setSlot((kind==1) ? (slot^0x0c) : slot);
				addC(s2, edit);
			}
			if ((h&0xa0)!=0) {
				s2=(ShapeNode) ctr.newInstance(0.0f, height, 0.0f, a2, new Vector3f(
						vertices[t2].x-ox1, 
						vertices[t2].y, 
						vertices[t2].z-ox1)); 
				
				int slot=(h0==0x04) ? (((h&0x2c)|0x01)) : (h0==0x08) ? ((h&0x8c)|0x01) : ((h&0xac)|0x01);
				s2.setSlot((kind==1) ? (slot^0x0c) : slot);
				addC(s2, edit);
			}		
		} catch (Exception e) {
			// A failed lookup or construction is printed, and any piece not yet added is skipped.
			e.printStackTrace();
		}
	}
	
	/* Build faces
	***************************************************************************/
	@Override
	public void buildFaces(String title, CompoundEdit edit) {
		// The number in the title must equal this piece's height position exactly; otherwise
		// nothing changes. The same digits then become the new pieces' height.
		float y=(float) Integer.parseInt(title.substring(2,6));
		if (this.translation.y!=y) return;
		Iterator i=getChildren();
		while (i.hasNext()) {
			ShapeNode s=(ShapeNode) i.next();
			if ((s instanceof F_|s instanceof F2|s instanceof FR)) {
				removeC(s, edit);
			}
		}
		// Existing flat beams are cleared first, then rebuilt for the sides present and the
		// diagonal.
		if (((kind==0)&((faces&0x04)!=0))|((kind==1)&((faces&0x08)!=0))) addPiecesByName(0x34, title, edit);	
		if (((kind==0)&((faces&0x08)!=0))|((kind==1)&((faces&0x04)!=0))) addPiecesByName(0xc8, title, edit);	
		addPiecesByName(0xfc, title, edit);	
	}

	/* Diagonal length for a 45 degree corner, rounded to 0.1
	***************************************************************************/
	private float scaleDiagonal(float x) {
		// Multiplies by about √2 and rounds to 0.1. 600 gives 8485.284, rounded to 8485, so 848.5.
		return(Math.round(14.14214f*x)/10.0f);
	}

	/* Remove child
	***************************************************************************/
	@Override
	public void removeC(ShapeNode n, CompoundEdit edit) {
		super.removeC(n, edit);
		// Suffix cleanup runs only when an edit is recorded.
		if (edit==null) return;
		if (n instanceof CornerBaseCabinet) {
			// Side bits are cleared when width+depth reaches 810 and level bits at 780. A cabinet
			// of 413.1 plus 600 clears both.
			int mask=((n.width+n.depth<810) ? 0x00 : n.slot&0x00f0)|
					 ((n.width+n.depth<780) ? 0x00 : n.slot&0x0003);
			if (mask!=0) {
				updateSuffixes(mask, 0, edit);
			}
		}
	}

	/* Resize node and move or resize the children of the subgroup
	***************************************************************************/
	@Override
	public void resize(float dx, float dy, float dz, CompoundEdit edit) {
		// Width changes are ignored, so only height and depth reach the code below.
		if (dx!=0) return;				// no width change
		if (dx!=0||dy!=0||dz!=0) {

			/* Resize node
			***************************************************************************/
			super.resize(dx, dy, dz, edit);

			/* Refresh after resize
			***************************************************************************/
			refreshKnots();

			/* Resize subgroup
			***************************************************************************/
			if (subGroup!=null) {
	
				/* Height
				***************************************************************************/
				if (dy!=0) {
					ArrayList list=null;
					Iterator it2=subGroup.getAllChildren();
					while (it2.hasNext()) {
						ShapeNode s=(ShapeNode) it2.next();
						
						// Top-level children rise with the new height.
						if ((s.slot&0x0002)!=0) {
							s.translate(0, dy, 0, null);
						}
						
						/* Onbody
						**********************************************************************/
						if ((s.slot&0x0003)==0x0000) {		// onbody
							// Brackets are gathered and re-spaced by arrangeList after the loop.
							// Other body children stretch by dy, and locked ones first move up by
							// dy/2.
							if ((s.slot&0x0f00)!=0) {		// brackets are arranged afterwards
								if (list==null) list=new ArrayList();
								list.add(s);
							} else if ((s.slot&0x00fc)!=0) {
								if (s.locked) s.translate(0, dy/2, 0, null);
								s.resize(0, dy, 0, edit);
							}
						}
					}
					if (list!=null) {
						arrangeList(0x0f00, list, edit);
					}
				}

				if (dz!=0) {
					// Half the depth change, applied where a piece must stay centred.
					float dx2=(dz/2);
					Iterator it2=subGroup.getAllChildren();
					while (it2.hasNext()) {
						ShapeNode s=(ShapeNode) it2.next();

						if ((s.slot&0x0020)!=0) {
							if ((s.slot&0x0010)==0) {
								s.translate(dz, 0, 0, null);
								if (s.locked) {
									s.translate(0, 0, (dx2), null);
								}
							}
						}
						if (s.locked) {
							if ((((kind==0)&((s.slot&0x0004)!=0))|((kind==1)&((s.slot&0x0008)!=0)))){
								s.translate(dx2, 0, 0, null);
							} else if ((((kind==0)&((s.slot&0x0008)!=0))|((kind==1)&((s.slot&0x0004)!=0)))){
								s.translate(0, 0, (dx2), null);
							}
						}
						if ((s.slot&0x0080)!=0) {
							s.translate(0,0,dz,null);
							if (s.locked) {
								s.translate(-(dx2),0,0,null);
							}
						}
	
						// Pieces on the 0x20/0x80 positions without 0x10, 0x40 or side bits
						// stretch along x. Full-side pieces (0x30 or 0xc0) stretch along z and
						// move. Diagonal pieces stretch by the scaled change.
						if (((s.slot&0x00a0)!=0)&&((s.slot&0x0050)==0x0000)&&((s.slot&0x000c)==0)) {
							s.resize(dz, 0, 0, edit);
							if ((s.slot&0x0080)!=0) {
								if ((s.slot&0x0003)==0x0000) {
									s.translate(dz,0,0,null);
								}
							}
						} else if ((s.slot&0x0030)==0x0030) {
							s.translate((dx2),0,(dx2),null);
							s.resize(0, 0, dz, edit);
						} else if ((s.slot&0x00c0)==0x00c0) {
							s.translate((dz),0,-(dz)/2, null);
							s.resize(0, 0, dz, edit);
						} else if (((s.slot&0x000c)==0x000c)&&((s.slot&0x00f0)==0x0000)) {
							if (s.locked) {
								s.translate(0, 0, (dx2), null);
							}
							s.resize(0, 0, scaleDiagonal(dz), edit);
						} else if (((s.slot&0x0004)!=0)&&((s.slot&0x00f0)==0x0000)) {
							s.resize(0, 0, dz, edit);
						} else if (((s.slot&0x0008)!=0)&&((s.slot&0x00f0)==0x0000)) {
							s.resize(0, 0, dz, edit);
						}
						// Bracket slots stretch by dz and shift by half of it on x and z.
						if ((s.slot&0x0f00)!=0) {
							s.resize(0, 0, dz, edit);
							s.translate(dz/2, 0, dz/2, null);

							if ((s.slot&0x0c00)!=0) {
							}
						}
					}
				}

				/* Reposition sides
				***************************************************************************/
				if (dz!=0|dx!=0) {
					// After a depth change, the sides are refitted with every position bit set.
					fixSides(0xfc, edit);
				}
			}
		}
	}

	/* Check minimal length test
	***************************************************************************/
	@Override
	public boolean isDrawable(float len, int f) {
		return(checkLength(len, f));
	}

	/**
	 * Bit 0x10 has priority. It accepts only 210, 340, 430, 600 and 690, and rejects anything else
	 * even when other bits are set. 0x100 accepts 210 to 870 inclusive and 0x1000 accepts 210 to
	 * 6000.
	 */
	static public boolean checkLength(float len, int f) {
		if ((f&0x10)!=0) {
			if ((len==210)|(len==340)|(len==430)|(len==600)|(len==690)) return(true);
		} else if ((f&0x100)!=0) {
			if (!((len<210)|(len>870))) return(true);
		} else if ((f&0x1000)!=0) {
			if (!((len<210)|(len>6000))) return(true);
		}
		return(false);	
	}

	/* Check variable editing
	***************************************************************************/
	@Override
	public boolean canEdit(float len, int f) {
		if ((f&0x10)!=0) {
			if ((len==180)|(len==270)|(len==360)|(len==450)|(len==540)|(len==720)) return(true);
		} else if ((f&0x100)!=0) {
			// The range must hold and the value must be a multiple of 30. 900 passes; 905 fails.
			if (!((len<180)|(len>1080))) if ((len%30==0)) return(true);
		} else if ((f&0x1000)!=0) {
			if (!((len<90)|(len>6000))) if ((len%30==0)) return(true);
		}
		return(false);
	}

	/* Check length range
	***************************************************************************/
	@Override
	public boolean checkRange(float len, int f) {
		if ((f&0x10)!=0) {
			// The two exact widths offered as stepdown tokens in getLabels.
			if ((len==413.1f)|(len==667.7f)) return(true);
		} else if ((f&0x100)!=0) {
			if (!((len<270)|(len>1170))) return(true);
		} else if ((f&0x1000)!=0) {
			if (!((len<270)|(len>6000))) return(true);
		}
		return(false);
	}
}
