/*
 * Models a corner furniture module as a prism of ten corners: a five-sided bottom ring (indices 0
 * to 4) with a diagonal edge from corner 0 to corner 1, and the same ring lifted by height on top
 * (5 to 9). updateGeometry fills the shared corners array, and every placement method reads it, so
 * it must run before parts or knots are built. onFaceEdit, onFaceCommand, onFaceChange,
 * addBottomPart, createComponent and loadComponents create child parts at those corners and tag
 * each with a face bit mask. resize, shiftGuides, updateSuffixesFor, setComponentLink and the
 * removal loops later pick children by those masks. The type field mirrors the module: for type 1,
 * face bits 4 and 8 swap, often by XOR with 0xc, and knot indices are remapped. Hit tests route
 * clicks by the mode string from bi, and createPanel joins a new instance to its neighbours inside
 * one CompoundEdit.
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

public class EL extends FurnitureModule implements Externalizable{
	private static final long serialVersionUID = 0;
	/**
	 * Number of corners and knot slots. It sizes corners, knots and the array built by remapKnots,
	 * and getDefaultSize returns it.
	 */
	protected static int pointCount = 10;
	/**
	 * Quarter turns (π/2 radians) about +y and −y. transformCorner composes them onto the module
	 * rotation for faces 4 and 8, and loadComponents orients front units at corners 1 and 2 with
	 * them.
	 */
	static final AxisAngle4f rotationPos = new AxisAngle4f(0.0F, 1.0F, 0.0F, 1.5707964F);
	static final AxisAngle4f rotationNeg = new AxisAngle4f(0.0F, -1.0F, 0.0F, 1.5707964F);

	/**
	 * Public no-argument constructor, which Externalizable needs for reading an instance back.
	 */
	public EL(){
		super();
	}
	
	public EL(
		float width, float height, float depth, 
		AxisAngle4f rotation, Vector3f translation, int shiftFlags, int stringCode
	){
		super(width, height, depth, rotation, translation, shiftFlags, stringCode);
	}

	@Override
	protected void buildParts(){
		// Seven faces are registered by corner index: the two five-corner rings, then five
		// four-corner sides. Each side joins a bottom edge to the top edge above it, whose indices
		// are 5 higher.
		attachmentGroup= new DimensionGroup(9);
		int ringStart= 0;
		// new face //
		ringStart= 0;
		attachmentGroup.addAttachment(new int[]{ringStart+0, ringStart+1, ringStart+2, ringStart+3, ringStart+4});// bottom
		// new face //
		ringStart= 5;
		attachmentGroup.addAttachment(new int[]{ringStart+0, ringStart+1, ringStart+2, ringStart+3, ringStart+4});// top
		// new face //
		attachmentGroup.addAttachment(new int[]{0, 5, 9, 4});
		// new face //
		attachmentGroup.addAttachment(new int[]{1, 2, 7, 6});
		// new face //
		attachmentGroup.addAttachment(new int[]{0, 1, 6, 5});
		// new face //
		attachmentGroup.addAttachment(new int[]{3, 4, 9, 8});
		// new face //
		attachmentGroup.addAttachment(new int[]{2, 3, 8, 7});
		attachmentGroup.setAppearance2(null, 1.0f);
		// new marker //
		attachmentGroup.addMarker(
			16, 
			17, 
			new int[]{0, 1, 5, 6}
		);
		attachmentGroup.addMarker(
			2, 
			49, 
			new int[]{0, 1, 5, 6}
		);

		// The group starts in mode 0. setMode later forwards any new mode to this same group.
		attachmentGroup.setMode(0);
		pivotGroup.addChild(attachmentGroup);
	}
	
	// updates geometry after parameter change -
	@Override
	protected void updateGeometry(boolean setKn){
		int ringStart= 0;
		// corners is allocated once and reused; each call replaces all ten entries.
		if( corners==null ){
			corners= new Point3f[pointCount];
		}
		// e is the far extent along z, because corner 1 sits at z = width. Example width 290,
		// depth 470: corner 1 is (−290, 0, 290), corner 2 is (−290, 0, 760), corner 3 is (470, 0,
		// 760) and corner 4 is (470, 0, 0).
		float e= width+depth;

		// bottom face //
		ringStart= 0;
		corners[ringStart+0]= new Point3f(0, 0, 0);
		corners[ringStart+1]= new Point3f(-width, 0, width);
		corners[ringStart+2]= new Point3f(-width, 0, e);
		corners[ringStart+3]= new Point3f(depth, 0, e);
		corners[ringStart+4]= new Point3f(depth, 0, 0);

		// top face //
		ringStart= 5;
		corners[ringStart+0]= new Point3f(0, height, 0);
		corners[ringStart+1]= new Point3f(-width, height, width);
		corners[ringStart+2]= new Point3f(-width, height, e);
		corners[ringStart+3]= new Point3f(depth, height, e);
		corners[ringStart+4]= new Point3f(depth, height, 0);
		
		// Passes the new points to the attachment group, so the faces registered in buildParts
		// take the new dimensions.
		attachmentGroup.updatePoints(corners);
		
		if( setKn ){
			// One y rotation in degrees per corner. positionKnot also reads these angles to choose
			// a 3-unit offset.
			knotAngles= new int[]{0, 270, -270, 180, 180, 0, 270, -270, 180, 180};
			// Only the array is allocated here; setKnots and createKnot fill its entries.
			if( knots==null ){
				knots= new Knot2[pointCount];
			}
		}
	}
	
	/*
		calculates the position of p relative to the corner selected by face.
	*/
	@Override
	public Vector3f transformCorner(int face, Point3f p){
		// Face 2 uses top corner 5 with the module rotation. Faces 4 and 8 pick a corner and an
		// extra turn that depend on type. Any other face falls back to corner 0 with the plain
		// module rotation.
		int cornerIndex= 0;
		AxisAngle4f r= new AxisAngle4f(rotation);
		
		if( face==2 ){
			cornerIndex= 5;
		} else if( face==4 ){
			cornerIndex= type==1?2:0;
			r= type==1?AppearanceFactory.multiplyRotations(r, rotationPos):r;
		} else if( face==8 ){
			cornerIndex= type==1?4:1;
			r= type==1?AppearanceFactory.multiplyRotations(r, flipRotation):AppearanceFactory.multiplyRotations(r, rotationNeg);
		}

		// The corner is copied before the shift is applied, so corners itself keeps local
		// coordinates.
		Point3f pN= new Point3f(corners[cornerIndex]);
		transform.transform(pN);// regard shift
			
		Transform3D t= new Transform3D();
		t.setRotation(r);
		// The caller's p is rotated in place. The result is the shifted corner plus that rotated
		// offset.
		t.transform(p);
		p= new Point3f(pN.x+p.x, pN.y+p.y, pN.z+p.z);

		return new Vector3f(p);
	}

	@Override
	public void update(float y, int flags){
		// Only a module whose translation.y equals y reacts. It passes the call on to each BL
		// child on the bottom face (bit 1).
		if( translation.y!=y ){
			return;
		}
		
		Iterator iter= this.getChildren();
		while( iter.hasNext() ){
			Object o= iter.next();
			if( o instanceof BL ){
				if( (((BL)o).faces & 1)!=0 ){
					((BL)o).update(y, flags);
				}
			}
		}
	}
	
	/*
		face 13 is a point combined from the points of faces 4, 1 and 8.
	*/
	@Override
	public Point3f getAttachmentPoint(int face){
		if( face==13 ){
			Point3f px4= super.getAttachmentPoint(4);
			Point3f px8= super.getAttachmentPoint(8);
			Point3f px1= super.getAttachmentPoint(1);
			// Face 13 is 4|8|1: x is taken from face 4, y from face 1 and z from face 8.
			return new Point3f(px4.x, px1.y, px8.z);
		} else {
			return super.getAttachmentPoint(face);
		}
	}
	
	/*
		changes the rendering mode.
	*/
	@Override
	public void setMode(int mode){
		attachmentGroup.setMode(mode);
	}
	
	@Override
	public boolean isLocked(int face){
		Iterator iter= this.getChildren();
		while( iter.hasNext() ){
			Component2 next= (Component2)iter.next();
			// A child locks the mask when it carries none of the low face bits 0xf, shares a bit
			// with face, and is neither V_ nor VK. Callers pass 816 (0x330), the same bits
			// onCommit clears. With no children the result is false.
			if( (next.faces & 0xf)==0
			&& (next.faces & face)!=0
			&& !(next instanceof V_)
			&& !(next instanceof VK) ){
				return true;
			}
		}
		return false;
	}
	
	/*
		removes parts on the faces 0x330, except V_ and VK.
	*/
	@Override
	public void onCommit(CompoundEdit edit){
		Iterator iter= this.getChildren();
		while( iter.hasNext() ){
			Component2 next= (Component2)iter.next();
			// Same test as isLocked with the fixed mask 0x330. Each match is removed through the
			// removeC override below, using the same edit.
			if( (next.faces & 0xf)==0
			&& (next.faces & 0x330)!=0
			&& !(next instanceof V_)
			&& !(next instanceof VK) ){
				removeC(next, edit);
			}
		}
	}
	
	@Override
	public int getFurnishFlags(){
		int faceFlag= 0;
		// Face 8 flags stay in the low bits. Face 4 flags are used directly; when they are zero,
		// they come from the neighbour matched on faces 4 and 8, as its face-8 flags shifted up
		// four bits. A VK on face 64 adds 0x40. getOptionNames compares the result with 98 and
		// 0x22.
		int f8= getFaceFlags(8);
		int f4= getFaceFlags(4);
		if( f4==0 ){
			FurnitureModule e= AppearanceFactory.findMatchingEntity(this, 4, 8);
			if( e!=null ){
				f4= e.getFaceFlags(8)<<4;
			}
		}
		faceFlag= f4|f8;

		Component2 vk= findComponent(64, VK.class);
		if( vk instanceof VK ){
			faceFlag|= 0x40;
		}
		return faceFlag;
	}

	@Override
	public String[] getOptionNames(int face){
		// Options are collected as space-separated tokens and split at the end; the trailing space
		// yields no extra token. Only face 16 produces entries.
		StringBuilder sb= new StringBuilder();
		if( face==16 ){
			int faceFlag= getFurnishFlags();
			if( faceFlag==98 ){
				String sx= ":X00000 ";
				sb.append("B40000");
				// `|` evaluates both width tests; widths 290 and 470 get the extra B5 entry.
				// Example flags 98, width 290: the first token is "B40000:B50000:X00000".
				if( width==290f | width==470f ){
					sb.append(":B50000");
				}
				sb.append(sx);
			}
			if( (faceFlag & 0x22)==34 && (width==290f | width==470f) ){
				// (int)height is divided as an integer, so height 360 gives 4. Width 290 then
				// yields "THL_04:THR_04:XHL000" and width 470 yields "THLR04:XHL000".
				int sh= (int)height/90;
				String sx= ":XHL000 ";
				String s= width==290f?("THL_0"+sh)+":THR_0"+sh+sx: width==470f?"THLR0"+sh+sx: null;
				if( s!=null ){
					sb.append(s);
				}
			}
			// These two tokens are added for face 16 whatever the flags are.
			sb.append("V_0000:X00000 ");
			sb.append("__0000:X00000 ");
		}

		return sb.toString().split(" ");
	}

	@Override
	protected boolean hitTestKnot(int face, Point3d intersect){
		// Each editor mode reacts to its own set of faces. PP, CM, TX and FU always return true.
		// SZ and DM return true only on their faces and otherwise fall through to false.
		String mode= bi.getCurrentMode();
		if( mode.equals("PP") ){
			if( (face & 0x70)!=0 ){
				AppearanceFactory.setActive(this, face);
			}
			return true;
		} else if( mode.equals("SZ") ){
			if( face==16 | face==32 | face==64 ){
				AppearanceFactory.setActive(this, face);
				try {
					// A missing resource string only skips the tooltip; the face is already
					// active.
					String s= System180.fallbackMessages.getString("SLIDER.FUNCTION.MODE_SZ");
					AppearanceFactory.showTooltip(s);
				} catch( MissingResourceException ex ){
				}
				return true;
			}
		} else if( mode.equals("DM") ){
			if( (face & 0x30)!=0 ){
				AppearanceFactory.setActive(this, face);
				try {
					String s= System180.fallbackMessages.getString("SLIDER.FUNCTION.MODE_DM");
					AppearanceFactory.showTooltip(s);
				}catch( MissingResourceException ex ){
				}
				return true;
			}
		} else if( mode.equals("CM") |  mode.equals("TX") ){
			AppearanceFactory.setActive(this, face);
			return true;
		} else if( mode.equals("FU") ){
			AppearanceFactory.setActive(this, face);
			if( (face & 0x70)!=0 ){
				try {
					String s= System180.fallbackMessages.getString("SLIDER.ACC.CHG");
					AppearanceFactory.showTooltip(s);
				} catch( MissingResourceException ex ){
				}
			}
			return true;
		} else if( mode.startsWith("E") ){
			// Faces 1 and 2 attach only in modes that start with EL. Faces 4 and 8 attach in every
			// E mode.
			if( mode.startsWith("EL") ){
				if( face==1 ){
					AppearanceFactory.attachToFace(this, face, null, 0);
					return true;
				} else if( face==2 ){
					AppearanceFactory.attachToFace(this, face, null, 0);
					return true;
				}
			}
			if( face==4 ){
				// For type 1, face ^ 0xc swaps 4 and 8 (4 ^ 12 = 8), so the mirrored side is
				// attached.
				AppearanceFactory.attachToFace(this, type==1?(face^0xc):face, null, 0);
				return true;
			} else if( face==8 ){
				AppearanceFactory.attachToFace(this, type==1?(face^0xc):face, null, 0);
				return true;
			}
			// In an E mode, any other face clears the hover and the method returns false.
			AppearanceFactory.clearHover();
		}

		return false;
	}
	
	@Override
	protected boolean hitTestFace(int face, Point3d intersect){
		// Stores the clicked face in the mode field; the local string of the same name hides that
		// field for the rest of the method.
		this.mode= face;
		String mode= bi.getCurrentMode();
		if( mode.equals("SZ") ){
			if( face==16 | face==32 | face==64 ){
				AppearanceFactory.setCurrentSize(this);// resize.
				return true;
			}
		} else if( mode.equals("FU") ){
			if( (face & 0x70)!=0 ){
				// In FU mode the face-16 options are applied whichever of faces 16, 32 or 64 was
				// hit.
				bi.applyToElement(this, 16, intersect, getOptionNames(16) );
				return true;
			}
		} else if( mode.startsWith("E") ){
			// Unlike hitTestKnot, faces 1 and 2 respond in every mode starting with E, and
			// attachToFace gets 1 as its last argument instead of 0.
			if( face==1 ){
				AppearanceFactory.attachToFace(this, face, null, 1);
				return true;
			} else if( face==2 ){
				AppearanceFactory.attachToFace(this, face, null, 1);
				return true;
			}
			if( face==4 ){
				AppearanceFactory.attachToFace(this, type==1?(face^0xc):face, null, 1);
				return true;
			} else if( face==8 ){
				AppearanceFactory.attachToFace(this, type==1?(face^0xc):face, null, 1);
				return true;
			}
		}

		return false;
	}

	@Override
	public int getDefaultSize(){
		// Returns pointCount, the number of corners.
		return pointCount;
	}

	/*
		creates a new instance; it is returned only when finish is set.
	*/
	public static EL createPanel(
	FurnitureModule e01, FurnitureModule e02, FurnitureModule e04, FurnitureModule e08,
	int face, float w, float h, float d, AxisAngle4f r, Vector3f t,
	int m, int type, boolean finish, Knot2[] kn2, int shift, CompoundEdit edit
	){
		if( finish ){
			// The finished path records every step in edit: construction, knots, faces, neighbour
			// states, connections, the face command and the suffix update.
			EL panel= new EL(w, h, d, r, t, m, type);
			panel.flags= shift;
			// 0xf ^ face flips the four low bits of face; example face 5 gives 10.
			panel.setCState(0xf ^ face, edit);
			panel.add(true, edit);
			// builds knots.
			panel.setKnots(face, kn2, edit);

			panel.faceAdd(face, edit);
			{
				// Each neighbour toggles the bit of its face that touches the new panel: e01 face
				// 2, e02 face 1, e04 face 8, e08 face 4.
				if( e01!=null ){
					e01.setCState( e01.connectedFaces^0x02, edit);
				}
				if( e02!=null ){
					e02.setCState( e02.connectedFaces^0x01, edit);
				}
				if( e04!=null ){
					e04.setCState( e04.connectedFaces^0x08, edit);
					// e04 gets its face-8 sides updated only when its depth is at least 780.
					int fS= e04.depth<780?0: 8;
					if( fS!=0 ){
						e04.updateSides(fS, edit);
					}
				}
				if( e08!=null ){
					e08.setCState( e08.connectedFaces^0x04, edit);
				}
			}
			// connects
			panel.connectNeighbours(e02, e08, edit);
			// Sliders are linked only when the connectedFaces bit toward that neighbour is set.
			if( e08!=null && (panel.connectedFaces & 8)!=0 ){
				panel.updateSliders(8, e08, edit);
			}
			if( e04!=null && (panel.connectedFaces & 4)!=0 ){
				e04.updateSliders(8, panel, edit);
			}
			// getFaceMask returns 255, so the command covers all eight face bits.
			panel.applyCommand( panel.getFaceMask(), edit);

			// Bit 0x20 is set from a width+depth of 810, and bit 0x40 from 780, each with the
			// bottom/top bits of ownFaces. Example width 290, depth 470: 760, so nothing is set.
			// Width 470, depth 340: 810, so both bits are set.
			int fS= (panel.width+panel.depth<810?0: 0x20 | ( panel.ownFaces & 3 ) )
					|(panel.width+panel.depth<780?0: 0x40 | ( panel.ownFaces & 3 ) )
					;
			if( fS!=0 ){
				panel.updateSuffixesFor( fS, 1, (CompoundEdit)null);
			}

			return panel;
		} else {
			// Without finish, a preview is built outside any edit. It is selected, added with a
			// null edit, made the hovered module and given an appearance mode. The caller gets
			// null and reaches the preview through AppearanceFactory.hoveredModule.
			EL panel= new EL(w, h, d, r, t, m, type);
			// sets selected
			panel.setSelected(true);
			panel.add( false, null);
			AppearanceFactory.hoveredModule= panel;
			panel.faceAdd( face, null);
			panel.applyAppearanceMode(4095, 41488, 0, null);
		}

		return null;
	}
	
	// assigns the given knots, creating the missing ones; index j is the internal knot index.
	@Override
	public void setKnots(int face, Knot2[] kn2, CompoundEdit edit){
		// An eight-entry array is first spread over the ten slots by remapKnots. Any other
		// non-null array needs at least pointCount entries. knots must already be allocated by
		// updateGeometry.
		if( kn2!=null && kn2.length==8 ){
			kn2= remapKnots(kn2);
		}
		for( int i= 0; i<pointCount;i++ ){
			// Type 0 keeps index i. Type 1 mirrors it, for example i = 0 goes to slot 2 and i = 1
			// to slot 4. Slots 3 and 8 keep their index for both types.
			int j= 
				type==0? i:
				i==0? 2: i==4? 1:
				i==5? 7: i==9? 6:
				i==1? 4: i==2? 0:
				i==6? 9: i==7? 5:
				i;
			// A null entry, such as slots 3 and 8 after remapKnots, gets a freshly created knot at
			// slot j.
			if( kn2!=null && kn2[i]!=null ){
				knots[j]= kn2[i];
			} else {
				createKnot(j, 0, edit);
			}
		}
	}
	
	@Override
	protected void moveKnotsTo(int face, FurnitureModule e, CompoundEdit edit){
		// Moves the knots of one face from this module to e, removing and adding each one through
		// the same edit. Face 1 takes bottom knots 0 to 4 and face 2 takes top knots 5 to 9. For
		// faces 4 and 8 the knot sets swap with type.
		Iterator iter= this.getChildren();
		while(iter.hasNext()){
			Object o= iter.next();
			boolean match= false;
			if( o instanceof Knot2 ){
				if( face==4 ){
					if( (type==0 && (o==knots[0]|o==knots[4]|o==knots[5]|o==knots[9]))
					||  (type==1 && (o==knots[2]|o==knots[1]|o==knots[7]|o==knots[6])) ){
						match= true;
					}
				} else if( face==8 ){
					if( (type==0 && (o==knots[1]|o==knots[2]|o==knots[6]|o==knots[7]))
					||  (type==1 && (o==knots[4]|o==knots[0]|o==knots[9]|o==knots[5])) ){
						match= true;
					}
				} else if( face==2 ){
					if( o==knots[5]|o==knots[6]|o==knots[7]|o==knots[8]|o==knots[9] ){
						match= true;
					}
				} else if( face==1 ){
					if( o==knots[0]|o==knots[1]|o==knots[2]|o==knots[3]|o==knots[4] ){
						match= true;
					}
				}
	
				if( match ){
					removeC((Knot2)o, edit);
					e.addC((Knot2)o, edit);
				}
			}
		}
	}
	
	// repositions the knots at the corners of connected face pairs.
	@Override
	protected void adjustKnots(){
		// Each pair of ownFaces bits names two touching faces, and the two knots on their shared
		// edge are repositioned. For type 1 the mirrored knots are chosen.
		if( (ownFaces & 6)==6) {
			positionKnot( type==0? 5: 7);
			positionKnot( type==0? 9: 6);
		}
		if( (ownFaces & 0xa)==10 ) {
			positionKnot( type==0? 6: 9);
			positionKnot( type==0? 7: 5);
		}
		if( (ownFaces & 5)==5 ) {
			positionKnot( type==0? 0: 2);
			positionKnot( type==0? 4: 1);
		}
		if( (ownFaces & 9)==9 ) {
			positionKnot( type==0? 1: 4);
			positionKnot( type==0? 2: 0);
		}
		// Bit 0x80 repositions knots 3 and 8, at the bottom and top of corner (depth, e); these
		// are the same for both types.
		if( (ownFaces & 0x80)==128 ){
			positionKnot(3);
			positionKnot(8);
		}
	}

	@Override
	protected void positionKnot(int i){
		// Angle 0 shifts x by +3, 180 by −3, 270 shifts z by +3 and −270 by −3. Example: knot 1
		// has angle 270, so it sits at (−width, 0, width+3) and turns 270 degrees about y.
		float fx= knotAngles[i]==0?3f:knotAngles[i]==180?-3f:0, fz= knotAngles[i]==270?3f:knotAngles[i]==-270?-3f:0;
		knots[i].setTranslation(corners[i].x+fx, corners[i].y, corners[i].z+fz);
		knots[i].setRotation(0, knotAngles[i], 0);
	}
	
	// connects this module to its neighbours e2 and e8.
	@Override
	protected void connectNeighbours(FurnitureModule e2, FurnitureModule e8, CompoundEdit edit){
		// t1 and t2 are face bits 8 and 4 for type 0 and swap for type 1. The parts created by
		// onFaceChange therefore land on the mirrored side.
		int t1= type==1? 4: 8;
		int t2= type==1? 8: 4;

		// With both neighbours, each drops the face toward this module, and this module toggles
		// faces 2 and 8 at once. With neither neighbour nothing changes.
		if( e2!=null && e8!=null ){
			e2.faceRemove(1, edit);// removes the opposite face. 
			e8.faceRemove(4, edit);// removes the opposite face. 
			faceXOr(10, edit);

			if( (e2.ownFaces & 4)!=0 ){
				onFaceChange( (0x30|t2|2), edit);
			}
			// One extra part on face t1 and the top is created when e2 has face 8 or e8 has face
			// 2.
			if( (e2.ownFaces & 8)!=0||(e8.ownFaces & 2)!=0 ){
				onFaceChange( (0x30|t1|2), edit);
			}
			if( (e8.ownFaces & 1)!=0 ){
				onFaceChange( (0x30|t1|1), edit);
			}
			onFaceCommand( (0x30|t1), bi.getShapeCommand(), edit);

			// updates face-appearance at the junction.
			onFaceEdit( 0xf2, edit);
		} else if( e2!=null ){
			// With only e2, its bottom knots (face 1) are moved into this module after its face is
			// removed.
			e2.faceRemove(1, edit);// removes the opposite face.
			e2.moveKnotsTo( 1, this, edit);// moves knots to this module
			faceXOr(2, edit);
			
			if( (e2.ownFaces & 4)!=0 ){
				onFaceChange( (0x30|t2|2), edit);
			}
			if( (e2.ownFaces & 8)!=0 ){
				onFaceChange( (0x30|t1|2), edit);
			}
			onFaceEdit( 0xf2, edit);
		} else if( e8!=null ){
			// With only e8, its face-4 knots are moved over. Command 88 (0x58) or 52 (0x34) then
			// builds the face-8 or face-4 uprights and side panel, depending on type.
			e8.faceRemove(4, edit);// removes the opposite face.
			e8.moveKnotsTo( 4, this, edit);// moves knots to this module
			faceXOr(8, edit);
			if( (e8.ownFaces & 1)!=0 ){
				onFaceChange( (0x30|t1|1), edit);
			}
			if( (e8.ownFaces & 2)!=0 ){
				onFaceChange( (0x30|t1|2), edit);
			}
			onFaceCommand( type==0?88:52, bi.getShapeCommand(), edit);
		}
	}
	
	/*
		adds the face of the instance and the parts that belong to it.
	*/
	@Override
	public void faceAdd(int face, CompoundEdit edit){
		// & binds tighter than |, so each test below means "(type 0 and the face-4 bit) or (type 1
		// and the face-8 bit)", or the reverse pair.
		faceXOr(face, edit);
		if( (ownFaces & 1)!=0
			&& ( (type==0?1:0)&((face & 4)!=0?1:0) | ( (type==1?1:0)&((face & 8)!=0?1:0)) )!=0 ){
			// 117 is 0x75: a part for face 4 on the bottom ring. 121 is 0x79 for face 8 on the
			// bottom; 118 (0x76) and 122 (0x7a) are the top ring equivalents.
			onFaceChange(117, edit);
		}
		if( (ownFaces & 1)!=0
			&& ( (type==0?1:0)&((face & 8)!=0?1:0) | ( (type==1?1:0)&((face & 4)!=0?1:0)) )!=0 ){
			onFaceChange(121, edit);
		}
		if( (ownFaces & 2)!=0 && (
			((type==0?1:0)&((face & 4)!=0?1:0))
		 |((type==1?1:0)&((face & 8)!=0?1:0) ) )!=0 ){
			onFaceChange(118, edit);
		}
		if( (ownFaces & 2)!=0 && (
			( (type==0?1:0)&((face & 8)!=0?1:0))
		 |((type==1?1:0)&((face & 4)!=0?1:0)) )!=0 ){
			onFaceChange(122, edit);
		}
		// knot faces are changed.
		if( (face & 1)==1 ){
			// 241 (0xf1) and 242 (0xf2) set all three part bits 0x70 plus the ring bit. onFaceEdit
			// then adds GH, G_, K_ and BL for that ring.
			onFaceEdit( 241, edit);
		}
		if( (face & 2)==2 ){
			onFaceEdit( 242, edit);
		}
		{// add new component (door), when necessary //
			String cmd4= bi.getShapeCommand();
			if( ( (type==0?1:0)&((face & 4)!=0?1:0)|( (type==1?1:0)&((face & 8)!=0?1:0)) )!=0 
			 ){
				// 52 is 0x34, which adds uprights at corners 0 and 4 and the face-4 side part. 88
				// is 0x58, which adds uprights at corners 1 and 2 and the face-8 side part.
				onFaceCommand( 52, cmd4, edit);
			}
			if( ( (type==0?1:0)&((face & 8)!=0?1:0)|( (type==1?1:0)&((face & 4)!=0?1:0)) )!=0 ){
				onFaceCommand( 88, cmd4, edit);
			}
			if( (face & 0x80)!=0 ){
				addBottomPart(128, edit);
			}
		}
	}
	
	@Override
	protected Component2 createComponent( int face, String cmd, CompoundEdit edit){
		// cmd needs at least six characters. Example "D_0008:X00000": chars 0 to 2 give the type,
		// chars 4 to 6 the face for D_ and S2, and the last six the options.
		String typ= cmd.substring(0, 2);
		// A D_ command is refused while a part with none of bits 0xf sits on faces 0x330.
		if( typ.equals("D_") && isLocked(816) ){
			return null;
		}
		String options= cmd.substring( cmd.length()-6);
		boolean twoSided= options.indexOf("2")!=-1;

		// B4 and B5 use mask 768 (0x300), V_ uses 96, and D_ and __ use 880 (0x370). Any other
		// type uses the given face.
		int vface= faceMaskFor(face, typ, twoSided);
		boolean typeB4= typ.equals("B4"), typeB5= typ.equals("B5");
		ArrayList listB= null;

		{
			// remove existing component, keep B4/B5 for re-layout.
			Iterator iter= this.getChildren();
			while( iter.hasNext() ){
				Component2 next= (Component2)iter.next();
				// Parts inside the mask are removed, with two exceptions. Parts of the same B4 or
				// B5 kind are kept in listB for relayout; a B4 test excludes B5. V_ and VK stay
				// when a D_ is added.
				if( (next.faces & 0xf)==0
				&&	(next.faces & vface)!=0 ){
					if( typeB5 && next instanceof B5 ){
						// keep //
						if( listB==null ){
							listB= new ArrayList();
						}
						listB.add(next);
					} else if( typeB4 && next instanceof B4 && !(next instanceof B5) ){
						// keep //
						if( listB==null ){
							listB= new ArrayList();
						}
						listB.add(next);
					} else if( next instanceof V_|next instanceof VK ){
						if( !typ.equals("D_") ){
							removeC(next, edit);
						}
					} else {
						removeC(next, edit);
					}
				}
			} 
		}
		
		// "__" only clears the mask and creates nothing.
		if( typ.equals("__") ){
			return null;
		}
		// In metal mode 2577 each new part here, except B4 and X_, gets optionPb.
		boolean pb0301= bi.getMetalMode()==2577;
		AxisAngle4f r= face==16? identityRotation: flipRotation;
		Vector3f t= face==16? new Vector3f(this.corners[0]): new Vector3f(this.corners[2]);
		Component2 c= null;
		// B4 and B5 are centred using their own width and depth: x is offset by half of depth −
		// width and z by half of width + depth from corner 0, at mid height.
		if( cmd.startsWith("B4") ){
			c= new B4(width, depth, appearanceCode);
		
			c.setTranslation(			
				corners[0].x + (c.depth-c.width)/2f, 
				corners[0].y+ height/2f,
				corners[0].z + (c.width+c.depth)/2f
				);
			c.setFaces(vface);
			((B4)c).addRows(cmd, null);
			c.tag= cmd;
			addC(c, edit);

			if( listB!=null ){
				// The new part joins listB, so layoutParts spaces it together with the kept ones.
				listB.add(c);
			}
		
		} else if( cmd.startsWith("B5") ){
			c= new B5(width, depth, appearanceCode);
		
			c.setTranslation(			
				corners[0].x + (c.depth-c.width)/2f, 
				corners[0].y+ height/2f,
				corners[0].z + (c.width+c.depth)/2f
				);
			c.setFaces(vface);
			((B5)c).addRows(cmd, null);
			if( pb0301 ){
				c.addOption(AppearanceFactory.optionPb, null);
			}
			c.tag= cmd;
			addC(c, edit);

			if( listB!=null ){
				listB.add(c);
			}
		
		} else if( cmd.startsWith("TH") ){
			c= new TH(width + depth, height, depth, AppearanceFactory.IDENTITY_ROTATION, t, appearanceCode);
			c.setFaces(vface);
			((TH)c).applyCommand(cmd, edit);
			if( pb0301 ){
				c.addOption(AppearanceFactory.optionPb, null);
			}
			c.tag= cmd;
			addC(c, edit);

			// check flip
			Point3f p= new Point3f(this.corners[0]);
			transform.transform(p);
			// The TH part is flipped when shifted corner 0 is not below y = 1400.
			if( !(p.y<1400) ){
				((T2)c).setFlipped2(true);
			}

			
		} else if( cmd.startsWith("V_") ){
			{
				// V_ creates two parts: V_ on face 32 at corner 3 and VK on face 64 at corner 2.
				// The VK is returned.
				c= new V_(width+depth, height, appearanceCode);
				c.setTranslation(corners[3].x, corners[3].y+c.height/2f, corners[3].z-c.width/2f);
				c.setRotation(0f, 180f, 0f);
				c.setFaces( 32);
				if( pb0301 ){
					c.addOption(AppearanceFactory.optionPb, null);
				}
				c.tag= cmd;
				addC(c, edit);
			}
			{
				c= new VK(width, height, depth, appearanceCode);
				c.setTranslation(corners[2].x+(width+depth)/2f, corners[2].y+c.height/2f, corners[2].z);
				c.setRotation(0f, 90f, 0f);
				c.setFaces( 64);
				if( pb0301 ){
					c.addOption(AppearanceFactory.optionPb, null);
				}
				c.tag= cmd;
				addC(c, edit);
			}


		} else if( cmd.startsWith("D_") ){// sides: D_00nn...;
			// Chars 4 to 6 give the face, e.g. "D_0008" gives 8. Face 4 on a module without it is
			// passed to the neighbour matched on faces 4 and 8, as that neighbour's face 8.
			int f= Integer.parseInt( cmd.substring(4,6) );
			if( f==4 && (ownFaces & 4)==0 ){
				FurnitureModule e= AppearanceFactory.findMatchingEntity(this, 4, 8);
				if( e!=null ){
					e.createComponent(face, "D_0008:X00000", edit);
				}
			} else {
				// replace
				Iterator iter= this.getChildren();
				while( iter.hasNext() ){
					Component2 next= (Component2)iter.next();
					if( next instanceof S2 ){
						if( (next.faces & f)!=0 ){
							// An S2 on face 8 is left in place when the neighbour across face 8 is
							// locked on 0x330.
							if( (next.faces & 8)!=0 ){
								FurnitureModule e= AppearanceFactory.findMatchingEntity(this, 8, 4);
								if( e!=null 
								&& e.isLocked(816)
								){
									continue;
								}
							}
							removeC(next, edit);
							// fc is 4 when the part lies on face 4 for type 0 or on face 8 for
							// type 1, otherwise 8. The caption is placed at corner 0 or 1 to
							// match.
							int fc= (
								(this.type==0 && (next.faces & 4)!=0?1:0) | 
								(this.type==1 && (next.faces & 8)!=0?1:0))!=0?
									4: 8;
							/* line up corner */
							int i= fc==4? 0: 1;
							c= new D_(height, depth-4);
							c.setRotation(270, 0, fc==4?90:0 );
							c.setTranslation(corners[i].x + (fc==4? 3: 0), corners[i].y, corners[i].z + (fc==4? 0: 3));
							c.setFaces(next.faces);
							if( pb0301 ){
								c.addOption(AppearanceFactory.optionPb, null);
							}
							addC( c, edit);
						}
					}
				}
				AppearanceFactory.refreshMode();
			}

		} else if( cmd.startsWith("S2") ){// adds side panels "S2..."
			int f= Integer.parseInt( cmd.substring(4,6) );
			if( f==4 && (ownFaces & 4)==0 ){ 
				FurnitureModule e= AppearanceFactory.findMatchingEntity(this, 4, 8);
				if( e!=null ){
					e.createComponent(face, "S20008:X00000", edit);
				}
			} else {
				// replace.
				Iterator iter= this.getChildren();
				while( iter.hasNext() ){
					Component2 next= (Component2)iter.next();
					if( next instanceof D_ ){
						if( (next.faces & f)!=0 ){
							removeC(next, edit);
							int fc= (
								(this.type==0 && (next.faces & 4)!=0?1:0) | 
								(this.type==1 && (next.faces & 8)!=0?1:0))!=0?
									4: 8;
							
							/* line up corner */
							int i= fc==4? 0: 1;
							// The S2 is 8 deeper than the module and is centred along its face
							// from corner 0 or 1. moveComponent then adjusts it before it is
							// added.
							c= new S2(height, depth+8, appearanceCode);
							c.setRotation(0, fc==4?0:270, 0);
							c.setTranslation(corners[i].x + (fc==4? c.depth/2f: 0f), corners[i].y + c.height/2f, corners[i].z + (fc==4? 0f: c.depth/2f));
							c.setFaces(next.faces);
							// line up front/back
							this.moveComponent( (S2)c, edit);
							if( pb0301 ){
								c.addOption(AppearanceFactory.optionPb, null);
							}
							// add part
							addC( c, edit);
						}
					}
				}
				AppearanceFactory.refreshMode();
			}

		} else if(cmd.startsWith("X_") ){
			// Face 16 puts X_ at corner 0 unrotated. Any other face puts it at corner 2, turned
			// 180 degrees.
			int i= face==16? 0: 2;
			c= new X_(width,height,depth);
			((X_)c).setMaster(this);
			c.setRotation(0, face==16?0:180, 0);
			c.setTranslation(corners[i].x, corners[i].y, corners[i].z);
			c.setFaces(face);
			addC( c, edit);

		}

		// listB exists only for B4 or B5 commands, and then holds the new part too.
		if( listB!=null ){
			// rearrange B4 and B5.
			layoutParts((face<<4), listB, edit);
		}
		
		return c;
	}
	
	@Override
	public void removeC(Component2 c, CompoundEdit edit){
		// When a BL leaves with an edit, the suffix bits it would have set (see createPanel) are
		// recomputed from its own size. updateSuffixesFor with flags 0 then clears those suffixes.
		super.removeC(c, edit);
		if( edit!=null && c instanceof BL ){
			int fS= (c.width+c.depth<810?0: 0x20 | ( c.faces & 3 ) )
			|(c.width+c.depth<780?0: 0x40 | ( c.faces & 3 ) )
			;
			if( fS!=0 ){
				this.updateSuffixesFor( fS, 0, edit);
			}
		}
	}

	protected Knot2[]remapKnots(Knot2[]kn){
		// Spreads an eight-entry array over ten slots. Entries 3 to 7 shift up one place, 7 goes
		// to slot 9, and slots 3 and 8 stay null.
		Knot2[]knE= new Knot2[pointCount];
		knE[0]= kn[0];
		knE[1]= kn[1];
		knE[2]= kn[2];
		knE[4]= kn[3];
		knE[5]= kn[4];
		knE[6]= kn[5];
		knE[7]= kn[6];
		knE[9]= kn[7];
		
		return knE;
	}
	
	static int faceToKnotIndex(int face, int type){
		// Faces combine a ring bit (1 or 2), a side bit (4 or 8) and a part bit. Example 21 = 0x15
		// gives knot 0 for type 0 and knot 1 for type 1. Unknown faces give −1.
		if( face==21 ){ return type==0?0:1; }
		if( face==25 ){ return type==0?1:0; }
		if( face==41 ){ return type==0?2:4; }
		if( face==37 ){ return type==0?4:2; }
		if( face==22 ){ return type==0?5:6; }
		if( face==26 ){ return type==0?6:5; }
		if( face==42 ){ return type==0?7:9; }
		if( face==38 ){ return type==0?9:7; }
		if( face==129 ){ return 3; }
		if( face==130 ){ return 8; }
		return -1;
	}

	@Override
	protected Knot2 getKnot(int face){
		int i= faceToKnotIndex(face, type);
		return i==-1? null: knots[i];
	}
	
	/*
		returns face mask that sets all faces.
	*/
	@Override
	public int getFaceMask(){
		return 255;
	}
	/*
		adds the parts that belong to the existing faces.
	*/
	@Override
	public void cleanup(){
		{
			// Rebuilds parts from ownFaces without an edit. The empty command makes onFaceCommand
			// add only the uprights, with no side panel or caption.
			if( ( (type==0?1:0)&((this.ownFaces & 4)!=0?1:0)|( (type==1?1:0)&((this.ownFaces & 8)!=0?1:0)) )!=0 ){
				onFaceCommand( 52, "", null);
			}
			if( ( (type==0?1:0)&((this.ownFaces & 8)!=0?1:0)|( (type==1?1:0)&((this.ownFaces & 4)!=0?1:0)) )!=0 ){
				onFaceCommand( 88, "", null);
			}
			if( (this.ownFaces & 1)==1 ){
				// 17, 33 and 65 each set one part bit, so onFaceEdit adds GH, G_ and K_
				// separately. No BL is added, because it needs all three bits or none.
				onFaceEdit( 17, null);
				onFaceEdit( 33, null);
				onFaceEdit( 65, null);
			}
			if( (this.ownFaces & 2)==2 ){
				onFaceEdit( 18, null);
				onFaceEdit( 34, null);
				onFaceEdit( 66, null);
			}
			if( (ownFaces&0x80)!=0 ){
				this.addBottomPart(128, null);
			}
		}
	}
	
	/*
		removes all guide parts in this module regardless ownership;
	*/	
	@Override
	public void removeGuides(){
		Iterator iter= this.getChildren();
		while( iter.hasNext() ){
			Object obj= iter.next();
			// G_, GH and K_ children are removed with a null edit whichever face they are on.
			if( obj instanceof G_|obj instanceof GH|obj instanceof K_ ){
				removeC((Component2)obj, (CompoundEdit)null);
			}
		}
	}
	
	/*
		shifts guide parts according to the flags.
	*/
	@Override
	public void shiftGuides(){
		int offset= 0;

		Iterator iter= this.getChildren();
		while( iter.hasNext() ){
			Object obj= iter.next();
			if( obj instanceof GH ){ 
				Component2 c= (Component2)obj;
				// Offsets follow flags bit 2 and flip for type 1. The upright offsets match the 3
				// or 5 that onFaceCommand uses, chosen by flags bit 1. A subset test such as
				// (faces & 0x13) == faces also matches parts carrying only some of those bits.
				if( (c.faces & 0x13)==c.faces ){
					offset= type==0? (flags&2)!=0? 2: 0: (flags&2)!=0? 0: 2;
					c.translate(offset, 0, 0, null);
				}
			} else if( obj instanceof G_ ){
				Component2 c= (Component2)obj;
				if( (c.faces & 0x23)==c.faces ){
					offset= type==0? (flags&2)!=0? 1: -1: (flags&2)!=0? -1: 1;
					c.translate(offset, 0, 0, null);
				} else if( (c.faces & 0x43)==c.faces ){
					offset= type==0? (flags&2)!=0? 1: -1: (flags&2)!=0? -1: 1;
					c.translate(0, 0, offset, null);

				} else if( c.faces==20 ){
					offset= (flags&1)!=0?-3:-5;
					c.translate(offset, 0, 0, null);
				} else if( c.faces==36 ){
					offset= (flags&1)!=0?5:3;
					c.translate(offset, 0, 0, null);
				} else if( c.faces==24 ){
					offset= (flags&1)!=0?-3:-5;
					c.translate(0, 0, offset, null);
				} else if( c.faces==72 ){
					offset= (flags&1)!=0?5:3;
					c.translate(0, 0, offset, null);
				} else if( c.faces==128 ){
					offset= (flags&1)!=0?5:3;
					c.translate(offset, 0, 0, null);
				}
			}
		}
	}

	/*
		links a part to the knots of its face, or unlinks it when set is false.
	*/
	@Override
	protected void setComponentLink(Component2 c, boolean set, CompoundEdit edit){
		// Each known part and face pair is stored in a cell of one or two knots, or cleared there
		// when set is false. Cells: uprights use 3 or 4 by flags bit 1; ring parts use 1 or 2 by
		// flags bit 2 and type; D_ uses 0; front units use 5. Unknown faces are only printed.
		int cell;
		if( c instanceof G_ ){
			if( c.faces==20 ){
				cell= (flags&1)!=0?3: 4;
				knots[type==0?0:1].setCell(cell, set?c:null, edit);
				knots[type==0?5:6].setCell(cell, set?c:null, edit);
			} else if( c.faces==36 ){
				cell= (flags&1)!=0?4: 3;
				knots[type==0?4:2].setCell(cell, set?c:null, edit);
				knots[type==0?9:7].setCell(cell, set?c:null, edit);
			} else if( c.faces==24 ){
				cell= (flags&1)!=0?3: 4;
				knots[type==0?1:0].setCell(cell, set?c:null, edit);
				knots[type==0?6:5].setCell(cell, set?c:null, edit);
			} else if( c.faces==72 ){
				cell= (flags&1)!=0?4: 3;
				knots[type==0?2:4].setCell(cell, set?c:null, edit);
				knots[type==0?7:9].setCell(cell, set?c:null, edit);
			} else if( c.faces==128 ){
				cell= (flags&1)!=0?4: 3;
				knots[3].setCell(cell, set?c:null, edit);
				knots[8].setCell(cell, set?c:null, edit);
			} else if( c.faces==33 ){
				cell= type==0? (flags&2)!=0?2: 1: (flags&2)!=0?1: 2;
				knots[4].setCell(cell, set?c:null, edit);
				knots[3].setCell(cell, set?c:null, edit);
			} else if( c.faces==34 ){
				cell= type==0? (flags&2)!=0?2: 1: (flags&2)!=0?1: 2;
				knots[9].setCell(cell, set?c:null, edit);
				knots[8].setCell(cell, set?c:null, edit);
			} else {
				System.out.println( "ELSE:"+c+".face:0x"+Integer.toHexString(c.faces));
			}
		} else if( c instanceof GH ){
			if( c.faces==17 ){
				cell= type==0? (flags&2)!=0?1: 2: (flags&2)!=0?2: 1;
				knots[0].setCell(cell, set?c:null, edit);
				knots[1].setCell(cell, set?c:null, edit);
			} else if( c.faces==18 ){
				cell= type==0? (flags&2)!=0?1: 2: (flags&2)!=0?2: 1;
				knots[5].setCell(cell, set?c:null, edit);
				knots[6].setCell(cell, set?c:null, edit);
			} else {
				System.out.println( "ELSE:"+c+".face:0x"+Integer.toHexString(c.faces));
			}
		} else if( c instanceof K_ ){
			if( c.faces==65 ){
				cell= type==0? (flags&2)!=0?2: 1: (flags&2)!=0?1: 2;
				knots[2].setCell(cell, set?c:null, edit);
			} else if( c.faces==66 ){
				cell= type==0? (flags&2)!=0?2: 1: (flags&2)!=0?1: 2;
				knots[7].setCell(cell, set?c:null, edit);
			} else {
				System.out.println( "ELSE:"+c+".face:0x"+Integer.toHexString(c.faces));
			}
		} else if( c instanceof D_ ){
			if( c.faces==4 ){
				knots[0].setCell(0, set?c:null, edit);
				knots[9].setCell(0, set?c:null, edit);
			} else if( c.faces==8 ){
				knots[1].setCell(0, set?c:null, edit);
				knots[7].setCell(0, set?c:null, edit);
			} else {
				System.out.println( "ELSE:"+c+".face:0x"+Integer.toHexString(c.faces));
			}
		} else if( c instanceof F_ | c instanceof F2 | c instanceof FR ){
			if( c.faces==20 ){
				knots[type==0?0:1].setCell(5, set?c:null, edit);
			} else if( c.faces==36 ){
				knots[type==0?4:2].setCell(5, set?c:null, edit);
			} else if( c.faces==24 ){
				knots[type==0?1:0].setCell(5, set?c:null, edit);
			} else if( c.faces==40 ){
				knots[type==0?2:4].setCell(5, set?c:null, edit);
			} else if( c.faces==128 ){
				knots[3].setCell(5, set?c:null, edit);
			} else {
				System.out.println( "ELSE:"+c+".face:0x"+Integer.toHexString(c.faces));
			}
		} 
	}
	
	
	private void layoutParts(int face, ArrayList list, CompoundEdit edit){
		float h= this.height;
		
		int c= list.size();
		// Height is split into 30-unit steps; at most (n−1)/2 parts fit, spaced evenly. Example
		// height 360: n = 12, l = 5. With two parts, nn = (12/3)·30 = 120, so they sit at y = 120
		// and 240.
		int n= (int)h/30;
		int l= (n-1)/2;
		int nn= ((n)/(c+1))*30;

		// removes parts those are not allowed to be added //
		if( c<=l ){
			for( int i=0;i<c;i++ ){
				Component2 next= (Component2)list.get(i);
				next.translate( 0, nn*(i+1)-next.translation.y, 0, null);
			}
		} else {
			// When there are more than l parts, those from index l on are removed and the first l
			// keep their places. Below height 30, l is 0, so all are removed.
			for( int i=l;i<c;i++ ){
				removeC((Component2)list.get(i), edit);
			}
		}
	}

	private int faceMaskFor(int face, String typ, boolean twoSided){
		if( typ.equals("B4") | typ.equals("B5") ){
			return 768;
		}
		if( typ.equals("V_") ){
			return 96;
		}
		if( typ.equals("D_") | typ.equals("__") ){
			return 880;
		}
		return face;
	}

	@Override
	public void updateSuffixesFor(int face, int flags, CompoundEdit edit){
		// face packs ring bits (& 3) and part bits (& 0x6c); a child must match both. flags 1 sets
		// suffixes by size, any other value clears them. Example: a G_ 900 wide gets "H", and one
		// 1260 or wider gets "N".
		Iterator iter= this.getChildren();
		while( iter.hasNext() ){
			Component2 c= (Component2)iter.next();
			if( (c.faces & (face & 3))!=0 && (c.faces & (face & 0x6c))!=0 ){
				if( c instanceof G_ ){
					if( flags==1 ){
						c.setSuffix(c.width<810? null: c.width<1260? "H": "N", edit);
					} else {
						c.setSuffix(null, edit);
					}
				} else if( c instanceof K_ ){
					if( flags==1 ){
						c.setSuffix(c.width<809? null: "H", edit);
					} else {
						c.setSuffix(null, edit);
					}
				} else if( c instanceof M_ ){
					boolean contains= false;
					// For M_ on a connected face 8, the result flips when the neighbour has a part
					// on the same ring bits.
					if( (c.faces & 8)!=0 && (connectedFaces & 8)!=0 ){
						FurnitureModule e= AppearanceFactory.findMatchingEntity(this, 8, 4);
						if( e!=null ){
							contains= e.getFaceComponent(face & (c.faces & 3))!=null;
						}
					}
					if( flags==1 ^ contains ){
						c.setSuffix(c.depth<772? null: "H_", edit);
					} else {
						c.setSuffix(null, edit);
					}
				}
			}
		}
	}

	@Override
	protected void onFaceChange(int face, CompoundEdit edit){
		// Example type 0, face 0x36: i = 0 + 5 = 5 and r = 0, so an M_ of depth−8 goes 4 along x
		// from corner 5 with faces 6. For type 1, (face & 0xf) ^ 0xc swaps bits 4 and 8, giving
		// 10.
		int i= (face & 4)!=0? 0: 1;
		if( (face & 2)!=0 ){
			i+= 5;
		}
		int r= (face & 4)==4? 0: 270;
		Component2 c= new M_(depth-8);
		c.setRotation(0, r, 0);
		c.setTranslation(corners[i].x + (r==0? 4: r==180? -4: 0), corners[i].y, corners[i].z + (r==270? 4: r==-270? -4: 0));
		c.setFaces(type==1? face & 0xf ^ 0xc: face & 0xf);
		addC(c, edit);
	}

	@Override
	public void onFaceEdit(int face, CompoundEdit edit){
		// Bit 2 selects the top ring: corners 5 and 9 instead of 0 and 4; K_ uses i+2, i.e. corner
		// 2 or 7. Each part spans e = width+depth and is shifted by 1 or 2 units, depending on
		// flags bit 2 and type.
		int i= (face & 2)!=0? 5: 0;
		int j= (face & 2)!=0? 9: 4;
		float e= width+depth;
		if( (face & 0x10)!=0 ){
			int s= type==0? (flags&2)!=0? 2: 0: (flags&2)!=0? 0: 2;
			Component2 c= new GH(e, depth);
			c.setTranslation(corners[i].x+s, corners[i].y, corners[i].z);
			c.setFaces(face & 0x13);
			addC(c, edit);
		}
		if( (face & 0x20)!=0 ){
			int s= type==0? (flags&2)!=0? -1: 1: (flags&2)!=0? 1: -1;
			Component2 c= new G_(e);
			c.setRotation(0, 0, 180);
			c.setTranslation(corners[j].x-s, corners[j].y, corners[j].z);
			c.setFaces(face & 0x23);
			addC(c, edit);
		}
		if( (face & 0x40)!=0 ){
			int r= 90;
			int s= type==0? (flags&2)!=0? -1: 1: (flags&2)!=0? 1: -1;
			Component2 c= new K_(e);
			c.setRotation(0, r, 0);
			c.setTranslation(corners[i+2].x, corners[i+2].y, corners[i+2].z-s);
			c.setFaces(face & 0x43);
			addC(c, edit);
		}
		// BL is added when all three part bits 0x70 are set or none is. onFaceEdit(2) alone
		// therefore adds just a top BL.
		if( (face & 0x70)==112 | (face & 0x70)==0 ){
			Component2 c= new BL(width, depth, appearanceCode);
			c.setTranslation(corners[i].x + (depth-width)/2f, corners[i].y + c.height/2f, corners[i].z + (width+depth)/2f);
			c.setFaces(face & 3);
			addC(c, edit);
		}
	}

	// adds the parts of a face for a command.
	@Override
	protected void onFaceCommand(int face, String cmd, CompoundEdit edit){		
		// fc, i and j select corner 0 and 4 for face 4, or corner 1 and 2 for face 8. Each upright
		// is tagged 20, 36, 24 or 72, with the pairs swapped for type 1.
		int fc= (face & 4)!=0? 4: 8;
		int i= fc==4? 0: 1;
		int j= fc==4? 4: 2;// non-hinge one

		if( (face&0x14)==20 ){
			int s= ((flags&1)!=0)? 3: 5;
			Component2 c= new G_(height);
			c.setRotation(-90,0,0);
			c.setTranslation(corners[i].x-s, corners[i].y, corners[i].z);
			c.setFaces(type==0? 20: 24);
			addC(c, edit);
		}
		if( (face&0x24)==36 ){
			int s= ((flags&1)!=0)? 5: 3;
			Component2 c= new G_(height);
			c.setRotation(-90,0,180);
			c.setTranslation(corners[j].x+s, corners[j].y, corners[j].z);
			c.setFaces(type==0? 36: 72);
			addC(c, edit);
		}

		if( (face&0x18)==24 ){
			int s= ((flags&1)!=0)? 3: 5;
			Component2 c= new G_(height);
			c.setRotation(-90,0,270);
			c.setTranslation(corners[i].x, corners[i].y, corners[i].z-s);
			c.setFaces( type==0? 24: 20);
			addC(c, edit);
		}
		if( (face&0x48)==72 ){
			int s= ((flags&1)!=0)? 5: 3;
			Component2 c= new G_(height);
			c.setRotation(-90,0,-270);
			c.setTranslation(corners[j].x, corners[j].y, corners[j].z+s);
			c.setFaces( type==0? 72: 36);
			addC(c, edit);
		}

		// side panel or caption //
		if( (face&0xc)!=0 ){
			// A D_ caption on face 4 becomes an S2 panel while the module is locked on 0x330.
			if( fc==4 && cmd.startsWith("D_") && isLocked(816) ){
				cmd= "S20004:X00000";
			}
			// f is the side bit, swapped for type 1. It is given to the S2 through setFaceSuffix
			// and to the D_ through setFaces.
			int f= type==0?(face&0xc):((face&0xc)^0xc);
			if( cmd.startsWith("S2") ){
				Component2 c= new S2(height, depth+8, appearanceCode);
				if( fc==4 ){
					c.setTranslation(corners[i].x + c.depth/2f, corners[i].y + c.height/2f, corners[i].z + c.width/2f);
				} else {
					c.setTranslation(corners[i].x, corners[i].y + c.height/2f, corners[i].z + c.depth/2f);
				}
				c.setRotation(0, fc==4?0:270, 0);
				((S2)c).setFaceSuffix(f, type==1);
				addC( c, edit);
			} else if( cmd.startsWith("D_") ){
				{// add caption. //
					Component2 c= new D_(height, depth-4);
					c.setRotation(270, 0, fc==4?90:0 );
					c.setTranslation(corners[i].x + (fc==4? 3: 0), corners[i].y, corners[i].z + (fc==4? 0: 3));
					c.setFaces(f);
					addC( c, edit);
				}
			}
		}
	}

	private void addBottomPart(int face, CompoundEdit edit){
		// add bottom door.
		if( face==128 ){
			// The bottom upright goes at corner 3, offset 5 or 3 along x by flags bit 1, with
			// faces 128.
			int s= ((flags&1)!=0)? 5: 3;
			Component2 c= new G_(height);
			c.setRotation(-90,0,180);
			c.setTranslation(corners[3].x+s, corners[3].y, corners[3].z);
			c.setFaces(128);
			addC(c, edit);
		}
	}

	/*
		replaces the front units by new ones of the class named in cmd.
	*/
	@Override
	public void loadComponents(String cmd, CompoundEdit edit){
		// cmd is a two-letter class name plus four digits, e.g. "FR0090". The digits must equal
		// translation.y and are also the height of the new units. A non-numeric value throws here,
		// before any change.
		float y= Integer.parseInt( cmd.substring(2, 6));
		if( translation.y!= y ){ 
			return;
		}
		// remove existing front units //
		{
			Iterator iter= this.getChildren();
			while( iter.hasNext() ){
				Component2 c= (Component2)iter.next();
				if( c instanceof F_ | c instanceof F2 | c instanceof FR ){
					removeC( c, edit);
				}
			}
		}

		{// single front unit
			String className= cmd.substring( 0, 2);
			float height= Integer.parseInt( cmd.substring( 2, 6));
			try {
				// The class is loaded by name from this package and must offer a (float, float,
				// float, AxisAngle4f, Vector3f) constructor. Any failure is printed, and units
				// added before it stay.
				Class cl= Class.forName("net.raltaren.system."+className);
				Class []argClasses= new Class[]{float.class, float.class, float.class, AxisAngle4f.class, Vector3f.class};
				Constructor ct= cl.getConstructor(argClasses);
				Object []args;
	
				if( (this.type==0 && (ownFaces & 4)!=0)
				|(this.type==1 && (ownFaces & 8)!=0) ){
					// Units come in pairs on the side faces (corners 0 and 4 or 1 and 2), plus one
					// at corner 3 for bottom bit 0x80. An FR of height 90 gives "WB" to the second
					// unit of each pair and to the corner-3 unit.
					args= new Object[]{0f, height, 0f, identityRotation, new Vector3f(this.corners[0])};
					Component2 c= (Component2)ct.newInstance(args);
					c.setFaces( this.type==0? 20: 24 );
					addC( c, edit);
					args= new Object[]{0f, height, 0f, flipRotation, new Vector3f(this.corners[4])};
					c= (Component2)ct.newInstance(args);
					c.setFaces( this.type==0? 36: 40 );
					addC( c, edit);
					if( className.equals("FR") && height==90 ){
						c.setSuffix( "WB", null);
					}
				}
				if( (this.type==0 && (ownFaces & 8)!=0)
				|(this.type==1 && (ownFaces & 4)!=0) ){
					args= new Object[]{0f, height, 0f,rotationNeg, new Vector3f(this.corners[1])};
					Component2 c= (Component2)ct.newInstance(args);
					c.setFaces( this.type==0? 24: 20 );
					addC( c, edit);
					args= new Object[]{0f, height, 0f,  rotationPos, new Vector3f(this.corners[2])};
					c= (Component2)ct.newInstance(args);
					c.setFaces( this.type==0? 40: 36 );
					addC( c, edit);
					if( className.equals("FR") && height==90 ){
						c.setSuffix( "WB", null);
					}
				}
				if( (ownFaces & 0x80)!=0 ){
					args= new Object[]{0f, height, 0f, flipRotation, new Vector3f(this.corners[3])};
					Component2 c= (Component2)ct.newInstance(args);
					c.setFaces( 128);
					addC( c, edit);
					if( className.equals("FR") && height==90 ){
						c.setSuffix( "WB", null);
					}
				}
			} catch( Exception e ){
				e.printStackTrace();
			}
		}
	}

	/*
		resizes the part. 
		updates affected components.
	*/
	@Override
	public void resize(float dw, float dh, float dd, CompoundEdit edit){
		// Any width change returns at once, as do all-zero deltas, so only height and depth are
		// resized.
		if( dw!=0 ){
			return;
		}
		if( dw==0&&dh==0&&dd==0 ){
			return;
		}
		super.resize(dw, dh, dd, edit);
		// Knots are repositioned right after the base resize, from the updated corners.
		adjustKnots();
		if( childGroup!=null ){
			if( dh!=0 ){
				ArrayList list= null;
				Iterator iter= childGroup.getAllChildren();
				while(iter.hasNext()){
					Component2 next= (Component2)iter.next();
					// On a height change, parts on the top ring move up by dh. B4 and B5 parts
					// (0x300) are spaced again by layoutParts. Other side parts grow by dh, and
					// locked ones also move dh/2.
					if( (next.faces & 2)!=0 ){
						next.translate(0, dh, 0, null);
					}
					if( (next.faces & 3)==0 ){
						if( (next.faces & 0x300)!=0 ){
							if( list==null ){
								list= new ArrayList();
							}
							list.add(next);
						} else if( (next.faces & 0xfc)!=0 ){
							if( next.locked ){
								next.translate( 0, dh/2f, 0, null);
							}
							next.resize(0, dh, 0, edit);
						}
					}
				}
				// layout parts
				if( list!=null ){
					layoutParts(256, list, edit);
				}
			}
			if( dw!=0 ){
				Iterator iter= childGroup.getAllChildren();
				while(iter.hasNext()){
					Component2 next= (Component2)iter.next();
					if( (width-depth)==30 && next instanceof TH ){
						removeC(next, edit );
					}
					if( (next.faces & 0xe8)!=0 
					 && (next.faces & 4)==0 ){
						next.translate(0, 0, dw, null);
					}
					if( (next.faces & 0x48)!=0 ){
						next.translate(-dw, 0, 0, null);
					}
					if( ( next.faces & 0x10 )==16  && next instanceof TH ){
						next.resize(TH.convertWidth(dw), 0, 0, edit);
					} else if( (next.faces & 0x70)!=0
					&&		(next.faces & 0xc)==0 ){
						next.resize(dw, 0, 0, edit);
					}

					if( (next.faces & 0x303)!=0
					&&	(next.faces & 0xcfc)==0 ){
						next.resize(dw, 0, 0, edit);
					}
					if( next instanceof B4 ){
						next.translate(0, 0, dw/2, null);
					}
				}
			}
			if( dd!=0 ){
				Iterator iter= childGroup.getAllChildren();
				while(iter.hasNext()){
					Component2 next= (Component2)iter.next();
					// On a depth change, parts on the far faces move along z or x unless they sit
					// on the type's own side face; faces 33 and 34 stay. Parts on bits 0x60 and on
					// faces 4 and 8 are then resized, and locked ones move by half.
					if((next.faces & 0xe0)!=0 
					 && (next.faces & (type==0?4:8))==0
					 && next.faces!=33
					 && next.faces!=34){
						next.translate(0, 0, dd, null);
					}
					if(
						( type==1 && next.faces==72 )
						|((next.faces & 0xa0)!=0 
						&&	(next.faces & (type==0?8:4))==0)
					){
						next.translate(dd, 0, 0, null);
					} 

					// SIDE-PANEL //
					if((next.faces & 0x60)!=0
					&&	(next.faces & 0xc)==0  ){
						if( next.locked && (next.faces & 0x20)!=0   ){
							next.translate( 0, 0, -dd/2f, null);	
						} 
						if (next instanceof VK) {
							next.resize(0, 0, dd, edit);
						} else {
							next.resize(dd, 0, 0, edit);
						}
					// BOTTOM-PANEL //
					} else if((next.faces & 0xc)!=0
					&&	(next.faces & 0x70)==0  ){
						if( next.locked && (type==0 && (next.faces&4)!=0 || type==1 && (next.faces&8)!=0 ) ){
							next.translate( dd/2f, 0, 0, null);	
						} else if( next.locked && (type==0 && (next.faces&8)!=0 || type==1 && (next.faces&4)!=0 ) ){
							next.translate( 0, 0, dd/2f, null);	
						}
						next.resize(0, 0, dd, edit );
					} else if( (next.faces & 0x303)!=0  && (next.faces & 0xcfc)==0 ){
						next.translate(dd/2, 0, dd/2, null);
						next.resize( 0, 0, dd, edit);
					}
				}
			}
			if( dd!=0 || dw!=0 ){
				// 108 is 0x6c, the part bits used by updateSuffixesFor.
				updateSides( 108, edit);
			}
		}
	}

	/*
		returns whether d is a valid size in the selection mode.
	*/
	@Override
	public boolean canMove(float d, int selectionMode){
		// Delegates to isValidSize with the same selection mode.
		return isValidSize(d, selectionMode);
	}

	/*
		returns whether the part size is acceptable.
	*/
	public static boolean isValidSize(float d, int selectionMode){
		// Only the first matching mode bit counts. 0x10 allows five fixed sizes, 0x100 allows 210
		// to 870, and 0x1000 allows 210 to 6000. Without these bits the answer is false.
		if( (selectionMode & 0x10)!=0 ){
			if( d==210|d==340|d==430|d==600|d==690 ){
				return true;
			}
		} else if( (selectionMode & 0x100)!=0 ){
			return !(d<210 || d>870 );
		} else if( (selectionMode & 0x1000)!=0 ){
			return !(d<210 || d>6000 );
		}
		
		return false;
	}
	@Override
	public boolean canResize(float h, int selectionMode){
		// Heights follow the same mode order. The 0x100 and 0x1000 ranges also require a multiple
		// of 30: 390 passes under 0x100 but fails under 0x10.
		if( (selectionMode & 0x10)!=0 ){
			if( h==180|h==270|h==360|h==450|h==540|h==720 ){
				return true;
			}
		} else if( (selectionMode & 0x100)!=0 ){
			return !(h<180 || h>1080 ) && h%30==0;
		} else if( (selectionMode & 0x1000)!=0 ){
			return !(h<90 || h>6000 ) && h%30==0;
		}
		
		return false;
	}
	@Override
	public boolean checkDimension(float w, int selectionMode){
		// Widths under mode 0x10 must be 30, 290 or 470, the same widths getOptionNames checks.
		// The ranges start at 270.
		if( (selectionMode & 0x10)!=0 ){
			if( w==30|w==290|w==470 ){
				return true;
			}
		} else if( (selectionMode & 0x100)!=0 ){
			return !(w<270 || w>1170 );
		} else if( (selectionMode & 0x1000)!=0 ){
			return !(w<270 || w>6000 );
		}
		
		return false;
	}

}
