/*
 * Builds an eight-corner box module and places its parts. updateGeometry fills the shared corners
 * array from width, height and depth, and the part-placing methods read positions from it. create
 * either commits a module, recording each step in the given undo edit, or builds a hover preview
 * with no undo. faceAdd toggles the face bits through faceXOr and then adds an N2 frame element.
 * The onFace methods and addFaceParts turn the bits of a code into corner choices, offsets and
 * face masks for the M_, G_, B_ and S2 parts they add.
 */
package net.raltaren.system;

import java.io.Externalizable;

import javax.swing.undo.CompoundEdit;

import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Eight-corner box with the same corner layout and attachments as EC; creating one adds an N2
 * part.
 */
public class EX extends FurnitureModule implements Externalizable {
	private static final long serialVersionUID = 0L;	
	/**
	 * Sizes both the corners and knots arrays, and is shared by every EX.
	 */
	protected static int cornerCount=8;
	public EX(){}
	public EX(
		float w,float h,float d,AxisAngle4f _rotation,
		Vector3f _translation,
		int mtrCode)
	{
		super(w,h,d,_rotation,_translation,mtrCode,0);
	}
	@Override
	protected void buildParts()
	{
		// Each attachment lists four corner indices, one per face: bottom, top, z=0, z=width, x=0,
		// x=depth.
		attachmentGroup=new DimensionGroup(9);
		attachmentGroup.addAttachment(new int[]{0,1,2,3});
		attachmentGroup.addAttachment(new int[]{4,5,6,7});
		attachmentGroup.addAttachment(new int[]{0,3,7,4});
		attachmentGroup.addAttachment(new int[]{1,2,6,5});
		attachmentGroup.addAttachment(new int[]{0,1,5,4});
		attachmentGroup.addAttachment(new int[]{2,3,7,6});
		attachmentGroup.setAppearance2(null,1);
		attachmentGroup.addMarker(32,32,new int[]{3,2,7,6});
		attachmentGroup.addMarker(16,16,new int[]{0,1,4,5});
		attachmentGroup.addMarker(2,48,new int[]{0,1,4,5});
		attachmentGroup.setMode(0);
		pivotGroup.addChild(attachmentGroup);
	}
	@Override
	protected void updateGeometry(boolean setKn)
	{
		// Corners are refilled on each call; x is depth, y height, z width.
		if(corners==null)corners=new Point3f[cornerCount];
		corners[0]=new Point3f(0,0,0);
		corners[1]=new Point3f(0,0,width);
		corners[2]=new Point3f(depth,0,width);
		corners[3]=new Point3f(depth,0,0);
		corners[4]=new Point3f(0,height,0);
		corners[5]=new Point3f(0,height,width);
		corners[6]=new Point3f(depth,height,width);
		corners[7]=new Point3f(depth,height,0);
		attachmentGroup.updatePoints(corners);
		// Existing knots are kept; the array is made only when asked for and still null.
		if(setKn)
			if(knots==null)knots=new Knot2[cornerCount];
	}
	public static EX create(
		FurnitureModule n1,FurnitureModule n2,FurnitureModule n4,FurnitureModule n8,
		int faceMask,
		float w,float h,float d,
		AxisAngle4f _rotation,Vector3f _translation,
		int mtrCode,
		boolean commit,Knot2[]fw,int flags,
		CompoundEdit edit)
	{
		// Unlike EC, no neighbours are changed and no knots are set here.
		if(commit)
		{
			EX box=new EX(w,h,d,_rotation,_translation,mtrCode);
			// Set before setCState and add run, so anything reading flags from those calls sees
			// the new value.
			box.flags=flags;
			// faceMask 0x14 gives 0x1B.
			box.setCState(0xF^faceMask,edit);
			box.add(true,edit);
			box.faceAdd(faceMask,edit);
			return box;
		}
		else
		{
			// A preview records no undo, is kept in hoveredModule, and null is returned.
			EX box=new EX(w,h,d,_rotation,_translation,mtrCode);
			box.flags=flags;
			box.setSelected(true);
			box.add(false,null);
			AppearanceFactory.hoveredModule=box;
			box.faceAdd(faceMask,null);
			box.applyAppearanceMode(0xfff,41488,0,null);
			return null;
		}
	}
	@Override
	public void faceAdd(int faceMask,CompoundEdit edit)
	{
		faceXOr(faceMask,edit);
		// Runs after faceXOr.
		addFrameElement(faceMask,edit);
	}
	protected void addFrameElement(int colCode,CompoundEdit edit)
	{
		// Series 0xA11 gives 0xD01, others 0xA01. colCode is not read, so each call adds one more
		// N2.
		int mm=(bi.getMetalMode()==0xA11?0xD01:0xA01);
		Component2 ac=new N2(0,mm);	
		addC(ac,edit);
	}
	@Override
	protected void onFaceChange(int commandID,CompoundEdit edit)
	{
		// Bit 4 picks the z=0 edge (corner 0) over z=width (corner 1); bit 2 lifts it to the top
		// corners. commandID 0x36 gives corner 4.
		int cornerA=(commandID&4)!=0?0:1;
		int cornerB=(commandID&4)!=0?3:2;
		if((commandID&2)!=0){cornerA+=4;cornerB+=4;}
		// 8 shorter than the depth, starting 4 in: depth 560 spans x 4 to 556.
		Component2 newPart=new M_(depth-8);
		newPart.setTranslation(corners[cornerA].x+4,corners[cornerA].y,corners[cornerA].z);
		newPart.setFaces(commandID&0xF);
		addC(newPart,edit);
	}
	@Override
	public void onFaceEdit(int colCode,CompoundEdit edit)
	{
		addFaceParts(colCode,appearanceCode,edit);
	}
	public void addFaceParts(int colCode,int m,CompoundEdit edit)
	{
		// Bit 2 moves to the top face: colCode 0x32 gives corners 4 and 7, adds both G_ parts with
		// faces 0x12 and 0x22, and a B_ with faces 0x02.
		int cornerA=(colCode&2)!=0?4:0;
		int cornerB=(colCode&2)!=0?7:3;
		if((colCode&0x10)!=0)
		{
			// Bit 2 of flags moves the guides one unit to the other side, and the second guide's
			// offset always mirrors the first.
			int s=(flags&2)!=0?1:-1;
			Component2 guide=new G_(width);
			guide.setTranslation(corners[cornerA].x+s,corners[cornerA].y,corners[cornerA].z);
			guide.setFaces(colCode&0x13);
			addC(guide,edit);
		}
		if((colCode&0x20)!=0)
		{
			int c=(flags&2)!=0?-1:1;
			Component2 guide=new G_(width);
			guide.setRotation(0,0,180);
			guide.setTranslation(corners[cornerB].x-c,corners[cornerB].y,corners[cornerB].z);
			guide.setFaces(colCode&0x23);
			addC(guide,edit);
		}
		// A B_ is added only when both end bits or neither are set.
		if((colCode&0x30)==0x30|(colCode&0x30)==0)
		{
			Component2 newPart=new B_(width,depth,m);
			newPart.setTranslation(
				corners[cornerA].x+newPart.depth/2f,
				corners[cornerA].y+newPart.height/2f,
				corners[cornerA].z+newPart.width/2f);
			newPart.setFaces(colCode&0x03);
			// Bit 1 of the code adds an OptionKD and sets flag 4 on the B_ body.
			if((colCode&1)!=0)
			{
				newPart.addOption(new OptionKD(4,4,
					0,0,0),null);
				((B_)newPart).body.setFlags(4L);
			}
			((B_)newPart).refresh((enabled?null:AppearanceFactory.getSelectionName()));
			addC(newPart,edit);
		}
	}
	@Override
	protected void onFaceCommand(int commandID,String cmd,CompoundEdit edit)
	{
		// commandID 0x34 gives corners 0 and 3, guides with faces 0x14 and 0x24, and an S2 with
		// faces 0x04.
		int cornerA=(commandID&4)!=0?0:1;
		int cornerB=(commandID&4)!=0?3:2;
		if((commandID&0x10)!=0)
		{
			// Bit 1 of flags swaps the 3 and 5 offsets: with it clear, the first guide sits 5
			// before its corner and the second 3 past its corner.
			int s=(flags&1)!=0?3:5;
			Component2 guide=new G_(height);
			guide.setRotation(-90,0,0);
			guide.setTranslation(corners[cornerA].x-s,corners[cornerA].y,corners[cornerA].z);
			guide.setFaces(commandID&0x1C);
			addC(guide,edit);
		}
		if((commandID&0x20)!=0)
		{
			int s=(flags&1)!=0?5:3;
			Component2 guide=new G_(height);
			guide.setRotation(-90,0,180);
			guide.setTranslation(corners[cornerB].x+s,corners[cornerB].y,corners[cornerB].z);
			guide.setFaces(commandID&0x2C);
			addC(guide,edit);
		}
		if((commandID&0x30)==0x30|(commandID&0x30)==0)
		{
			// The S2 is 8 longer than the depth and is centred on the corner using its own sizes.
			Component2 newPart=new S2(height,depth+8,appearanceCode);
			newPart.setTranslation(
				corners[cornerA].x+newPart.depth/2f,
				corners[cornerA].y+newPart.height/2f,
				corners[cornerA].z+newPart.width/2f);
			newPart.setFaces(commandID&0x0C);
			// Runs before addC, so the part is moved before it is attached.
			moveComponent(newPart,edit);
			addC(newPart,edit);
		}
	}
	@Override
	public boolean checkDimension(float w,int mMTR)
	{
		// Every value passes.
		return true;
	}
	@Override
	public String getNameWithIndex(int colCode)
	{
		return null;
	}
	@Override
	protected boolean hitTestFace(int faceCode, Point3d intersect) {
		// Every hit is accepted, in any mode.
		return true;
	}
	@Override
	protected boolean hitTestKnot(int faceCode, Point3d intersect) {
		// No mode is read; knot hits always succeed.
		return true;
	}
}
