/*
 * Defines a box-shaped furniture module with eight corner points. The box builds a six-quad
 * attachment group over those corners, and the hit-test methods route clicks by the current mode
 * string. Face masks drive the part builders: faceAdd dispatches to onFaceChange, onFaceEdit and
 * onFaceCommand, which place G_, B_, M_ and S2 children at chosen corners. createComponent puts an
 * AC and a V_ on opposite faces. The static create either commits the box with undo records and
 * neighbour updates, or builds an unrecorded hover preview. Resize and size checks use fixed
 * widths and ranges.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.Iterator;
import java.util.MissingResourceException;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Node;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

public class EC extends FurnitureModule implements Externalizable {
	private static final long serialVersionUID = 0L;
	/**
	 * Sizes both the corner and knot arrays and is what getDefaultSize reports; it is static, so
	 * it is shared by every instance.
	 */
	protected static int faceCount = 8;
	public EC(){}
	public EC(
		float w,float h,float d,
		AxisAngle4f _rotation,Vector3f _translation,
		int mtrCode)
	{
		super(w,h,d,_rotation,_translation,mtrCode,0);
	}
	@Override
	protected void buildParts()
	{
		// Each quad indexes the corners array that updateGeometry fills. For example, {0,1,2,3}
		// are the y=0 corners, {0,3,7,4} lie on z=0 and {2,3,7,6} lie on x=depth.
		attachmentGroup=new DimensionGroup(9);
		attachmentGroup.addAttachment(new int[]{0,1,2,3});
		attachmentGroup.addAttachment(new int[]{4,5,6,7});
		attachmentGroup.addAttachment(new int[]{0,3,7,4});
		attachmentGroup.addAttachment(new int[]{1,2,6,5});
		attachmentGroup.addAttachment(new int[]{0,1,5,4});
		attachmentGroup.addAttachment(new int[]{2,3,7,6});
		attachmentGroup.setAppearance2(null,1);
		// Marker 32 sits on the x=depth quad, while markers 16 and 2 sit on the x=0 quad.
		attachmentGroup.addMarker(32,32,new int[]{3,2,7,6});
		attachmentGroup.addMarker(16,16,new int[]{0,1,4,5});
		attachmentGroup.addMarker(2,48,new int[]{0,1,4,5});
		attachmentGroup.setMode(0);
		pivotGroup.addChild(attachmentGroup);
	}
	@Override
	protected void updateGeometry(boolean setKn)
	{
		// The array is allocated once and its points are replaced on every call. Depth runs along
		// x, height along y and width along z, so the quad indices in buildParts depend on this
		// exact order.
		if(corners==null)corners=new Point3f[faceCount];
		corners[0]=new Point3f(0,0,0);
		corners[1]=new Point3f(0,0,width);
		corners[2]=new Point3f(depth,0,width);
		corners[3]=new Point3f(depth,0,0);
		corners[4]=new Point3f(0,height,0);
		corners[5]=new Point3f(0,height,width);
		corners[6]=new Point3f(depth,height,width);
		corners[7]=new Point3f(depth,height,0);
		attachmentGroup.updatePoints(corners);
		if(setKn)
			if(knots==null)knots=new Knot2[faceCount];
	}
	@Override
	protected boolean canRemove(Component2 child)
	{
		// Only F_, F2 and FR children may be removed; every other type is refused.
		if(child instanceof F_ |
			child instanceof F2 |
			child instanceof FR)
			return true;
		else
			return false;
	}
	@Override
	public String[]getOptionNames(int faceCode)
	{
		StringBuilder sb=new StringBuilder();
		// For face codes other than exactly 16 or 32, nothing is appended; the appended string has
		// no spaces, so the split yields a single element.
		if(faceCode==16|faceCode==32)
			sb.append("AC0008:AC1008:X00000");
		return sb.toString().split(" ");
	}
	@Override
	protected boolean hitTestKnot(int faceCode, Point3d intersect)
	{
		String cm=bi.getCurrentMode();
		// PP mode returns true for any face, but it activates only faces with a 0x30 bit. SZ and
		// DM modes need such a bit before they activate and show a tooltip. A missing resource key
		// only skips the tooltip.
		if(cm.equals("PP"))
		{
			if((faceCode&0x30)!=0)
				AppearanceFactory.setActive(this,faceCode);
			return true;
		}
		else if(cm.equals("SZ"))
		{
			if((faceCode&0x30)!=0)
			{
				AppearanceFactory.setActive(this,faceCode);
				try
				{
					String s=System180.fallbackMessages.getString("SLIDER.FUNCTION.MODE_SZ");
					AppearanceFactory.showTooltip(s);
				}
				catch(MissingResourceException me){}
				return true;
			}
		}
		else if(cm.equals("DM"))
		{
			if((faceCode&0x30)!=0)
			{
				AppearanceFactory.setActive(this,faceCode);
				try
				{
					String s=System180.fallbackMessages.getString("SLIDER.FUNCTION.MODE_DM");
					AppearanceFactory.showTooltip(s);
				}
				catch(MissingResourceException me){}
				return true;
			}
		}
		else if(cm.equals("CM")|cm.equals("TX"))
		{
			AppearanceFactory.setActive(this,faceCode);
			return true;
		}
		else if(cm.equals("FU"))
		{
			AppearanceFactory.setActive(this,faceCode);
			// FU mode activates any face but shows its tooltip only for exactly 16 or 32.
			if(faceCode==16|faceCode==32)
				try
				{
					String s=System180.fallbackMessages.getString("SLIDER.ACC.CHG");
					AppearanceFactory.showTooltip(s);
				}
				catch(MissingResourceException me){}
			return true;
		}
		else if(cm.startsWith("E"))
		{
			// The mode field is read here directly; any other face or mode clears the hover preview
			// and returns false.
			if(AppearanceFactory.currentMode.equals("EA")|AppearanceFactory.currentMode.equals("EC"))
			{
				if(faceCode==4)
				{
					AppearanceFactory.attachToFace(this,faceCode,null,0);
					return true;
				}
				else if(faceCode==8)
				{
					AppearanceFactory.attachToFace(this,faceCode,null,0);
					return true;
				}
			}
			AppearanceFactory.clearHover();
		}
		return false;
	}
	@Override
	protected boolean hitTestFace(int faceMask, Point3d intersect)
	{
		// The mask is stored before any mode test, so mode changes even when false is returned.
		mode=faceMask;
		String cm=bi.getCurrentMode();
		if(cm.equals("SZ"))
		{
			// SZ mode succeeds whatever face was hit.
			AppearanceFactory.setCurrentSize(this);
			return true;
		}
		else if(cm.equals("FU"))
		{
			if((faceMask&0x30)!=0)
			{
				// XOR with 0x30 swaps 16 and 32 in mode only; applyToElement still gets the mask as
				// hit.
				if(AppearanceFactory.isShiftDown())mode^=0x30;
				bi.applyToElement(this,faceMask,intersect,getOptionNames(faceMask));
				return true;
			}
		}
		else if(cm.startsWith("E"))
		{
			if(cm.equals("EA")|cm.equals("EC"))
			{
				if(faceMask==4)
				{
					// The last argument is 1 here, while the knot hover path passes 0.
					AppearanceFactory.attachToFace(this,faceMask,null,1);
					return true;
				}
				else if(faceMask==8)
				{
					AppearanceFactory.attachToFace(this,faceMask,null,1);
					return true;
				}
			}
		}
		return false;
	}
	@Override
	public int getDefaultSize()
	{
		return faceCount;
	}
	public static EC create(
		FurnitureModule n1,FurnitureModule n2,FurnitureModule n4,FurnitureModule n8,
		int faceBase,
		float w,float h,float d,
		AxisAngle4f _rotation,Vector3f _translation,
		int mtrCode,
		boolean commit,Knot2[]fw,int flags,
		CompoundEdit undoCE)
	{
		if(commit)
		{
			EC box=new EC(w,h,d,_rotation,_translation,mtrCode);
			box.flags=flags;
			// Example: for faceBase 4, the box gets state 0xB and knots for 0x34.
			box.setCState(0xF^faceBase,undoCE);
			box.add(true,undoCE);
			box.setKnots(faceBase^0x30,fw,undoCE);
			box.faceAdd(faceBase,undoCE);
			// Each neighbour flips one bit of its own connectedFaces: n1 flips 2, n2 flips 1, n4
			// flips 8 and n8 flips 4. Because XOR is used, repeating the call would undo it.
			if(n1!=null)
				n1.setCState(n1.connectedFaces^2,undoCE);
			if(n2!=null)
				n2.setCState(n2.connectedFaces^1,undoCE);
			if(n4!=null)
			{
				n4.setCState(n4.connectedFaces^8,undoCE);
				// Only an n4 at least 780 deep gets its side 8 updated.
				int ng=(n4.depth<780?0:8);
				if(ng!=0)
				{
					n4.updateSides(ng,undoCE);
				}
			}
			if(n8!=null)
				n8.setCState(n8.connectedFaces^4,undoCE);
			box.connectNeighbours(n2,n8,undoCE);
			// This is tested after connectNeighbours, so it reads connectedFaces as that call
			// leaves it.
			if(
				n8!=null&&
				(box.connectedFaces&8)!=0)
			{
				box.updateSliders(8,n8,undoCE);
			}
			if(
				n4!=null&&
				(box.connectedFaces&4)!=0)
			{
				n4.updateSliders(8,box,undoCE);
			}
			box.applyCommand(box.getFaceMask(),undoCE);
			// wide boxes also update the front/back faces, deep boxes the side faces
			int updateCode=(box.width<810?0:0x30|(box.ownFaces&3))|
				(box.depth<780?0:box.ownFaces);
			// Example: width 900, depth 600 and ownFaces 5 give 0x30|1 = 0x31. Width 800, depth
			// 800 and ownFaces 0xC give 0xC. These updates pass null, so they are not put into
			// undoCE.
			if(updateCode!=0)
				box.updateSuffixesFor(updateCode,1,null);
			return box;
		}
		else
		{
			// A preview records no undo, is kept in hoveredModule and is not returned.
			EC box=new EC(w,h,d,_rotation,_translation,mtrCode);
			box.flags=flags;
			box.setSelected(true);
			box.add(false,null);
			AppearanceFactory.hoveredModule=box;
			box.faceAdd(faceBase,null);
			box.applyAppearanceMode(0xfff,41488,0,null);
			return null;
		}
	}
	@Override
	public void update(float h,int faceCode)
	{
		// The exact float match means any difference in y stops the update. Only B_ children with
		// face bit 1 are forwarded.
		if(translation.y==h)
		{
			Iterator it=getChildren();
			while(it.hasNext())
			{
				Object o=it.next();
				if(o instanceof B_)
				{
					if((((B_)o).faces&1)!=0)
						((B_)o).update(h,faceCode);
				}
			}
		}
	}
	@Override
	public void faceAdd(int faceMask,CompoundEdit edit)
	{
		// This runs first, so the ownFaces tests below see its result. 53, 54, 57 and 58 are 0x35,
		// 0x36, 0x39 and 0x3A.
		faceXOr(faceMask,edit);
		if((faceMask&4)!=0&&(ownFaces&1)!=0)
			onFaceChange(53,edit);
		if((faceMask&4)!=0&&(ownFaces&2)!=0)
			onFaceChange(54,edit);
		if((faceMask&8)!=0&&(ownFaces&1)!=0)
			onFaceChange(57,edit);
		if((faceMask&8)!=0&&(ownFaces&2)!=0)
			onFaceChange(58,edit);
		if((faceMask&1)==1)
			onFaceEdit(49,edit);
		if((faceMask&2)==2)
			onFaceEdit(50,edit);
		// 52 and 56 are 0x34 and 0x38. Both carry 0x30, so each builds two G_ parts and an S2.
		if((faceMask&4)==4)
			onFaceCommand(52,null,edit);
		if((faceMask&8)==8)
			onFaceCommand(56,null,edit);
		if((faceMask&0x10)!=0)
		{
			// Holding shift targets face 0x20 instead of 0x10; the created component is not kept.
			int front=(AppearanceFactory.isShiftDown()?0x20:0x10);
			createComponent(front,"AC0008:X00000",null);
		}
	}
	private int faceForType(int commandCode,String typeCode,boolean doubleOption)
	{
		// Any AC command maps to 0x330, whatever the command code.
		if(
			typeCode.equals("AC")
			)
			return 0x330;
		return commandCode;
	}
	@Override
	protected Component2 createComponent(int commandCode,String cmd,CompoundEdit edit)
	{
		// cmd needs at least two characters, and only AC commands go on.
		String typeCode=cmd.substring(0,2);
		if(!(
			typeCode.equals("AC")))return null;
		int vface=faceForType(commandCode,typeCode,false);
		boolean pb0301=(bi.getMetalMode()==0xA11);
		Component2 ac=null;
		// Before a new part is added, children with no bit in 0xF but a bit in 0x330 are removed.
		for(Iterator it=getChildren();it.hasNext();)
		{
			ac=(Component2)it.next();
			if((ac.faces&0xF)==0&&(ac.faces&vface)!=0)
				removeC(ac,edit);
		}
		if(cmd.startsWith("AC"))
		{
			// An AC on face 16 starts at corner 0 and gets a V_ at corner 3 rotated 180 about y,
			// tagged 32. Face 32 mirrors this. Any other code only removes parts, and the result
			// is always null.
			if(commandCode==16)
			{
				Vector3f translate=new Vector3f(corners[0].x,corners[0].y,corners[0].z+width/2f);
				ac=new AC(width,height,depth,identityRotation,translate,appearanceCode);
				((AC)ac).buildSections(0x310,cmd,edit);
				if(pb0301)ac.addOption(AppearanceFactory.optionPb,null);
				ac.tag=cmd;
				addC(ac,edit);
				V_ v=new V_(width,height,appearanceCode);
				v.setRotation(0,180,0);
				v.setTranslation(corners[3].x,corners[3].y+ac.height/2f,corners[3].z+ac.width/2f);
				v.setFaces(32);
				addC(v,edit);				
			}
			else if(commandCode==32)
			{
				Vector3f translate=new Vector3f(corners[2].x,corners[2].y,corners[2].z-width/2f);
				ac=new AC(width,height,depth,flipRotation,translate,appearanceCode);
				((AC)ac).buildSections(0x320,cmd,edit);
				if(pb0301)ac.addOption(AppearanceFactory.optionPb,null);
				ac.tag=cmd;
				addC(ac,edit);
				V_ v=new V_(width,height,appearanceCode);
				v.setTranslation(corners[0].x,corners[0].y+ac.height/2f,corners[0].z+ac.width/2f);
				v.setFaces(16);
				addC(v,edit);
			}
		}

		return null;
	}
	@Override
	public boolean isLocked(int faceCode)
	{
		return true;
	}
	@Override
	protected void removeByCode(String code,CompoundEdit undoCE)
	{
	}
	@Override
	protected void onFaceChange(int commandID,CompoundEdit edit)
	{
		// Bit 4 picks corner 0 or 1, and bit 2 adds 4 for the top corners. Example: 53 gives
		// corner 0 with faces 5, 54 gives corner 4 with faces 6, 57 gives corner 1 with faces 9
		// and 58 gives corner 5 with faces 10.
		int cb=(commandID&4)!=0?0:1;
		int cc=(commandID&4)!=0?3:2;
		if((commandID&2)!=0){cb+=4;cc+=4;}
		Component2 to=new M_(depth-8);
		to.setTranslation(corners[cb].x+4,corners[cb].y,corners[cb].z);
		to.setFaces(commandID&0xF);
		addC(to,edit);
	}
	@Override
	public void onFaceEdit(int colCode,CompoundEdit edit)
	{
		addFaceParts(colCode,appearanceCode,edit);
	}
	public void addFaceParts(int colCode,int code,CompoundEdit edit)
	{
		// Example: 49 (0x31) builds at corners 0 and 3 with G_ faces 0x11 and 0x21 and a B_ with
		// faces 1. 50 uses corners 4 and 7.
		int cb=(colCode&2)!=0?4:0;
		int cc=(colCode&2)!=0?7:3;
		if((colCode&0x10)!=0)
		{
			// Flags bit 2 swaps the one-unit x offset of the two G_ parts.
			int s=(flags&2)!=0?1:-1;
			Component2 to=new G_(width);
			to.setTranslation(corners[cb].x+s,corners[cb].y,corners[cb].z);
			to.setFaces(colCode&0x13);
			addC(to,edit);
		}
		if((colCode&0x20)!=0)
		{
			int c=(flags&2)!=0?-1:1;
			Component2 t=new G_(width);
			t.setRotation(0,0,180);
			t.setTranslation(corners[cc].x-c,corners[cc].y,corners[cc].z);
			t.setFaces(colCode&0x23);
			addC(t,edit);
		}
		// A B_ is added only when both or neither of the 0x30 bits are set.
		if((colCode&0x30)==0x30|(colCode&0x30)==0)
		{
			Component2 dc=new B_(width,depth,code);
			dc.setTranslation(
				corners[cb].x+dc.depth/2f,
				corners[cb].y+dc.height/2f,
				corners[cb].z+dc.width/2f);
			dc.setFaces(colCode&0x03);
			// Face bit 1 gets the extra OptionKD and body flag 4. The selection name is passed
			// only when the module is not enabled.
			if((colCode&1)!=0)
			{
				dc.addOption(new OptionKD(4,4,
					0,0,0),null);
				((B_)dc).body.setFlags(4L);
			}
			((B_)dc).refresh((enabled?null:AppearanceFactory.getSelectionName()));
			addC(dc,edit);
		}
	}
	@Override
	protected void onFaceCommand(int commandID,String cmd,CompoundEdit edit)
	{
		// Example: 52 uses corners 0 and 3 and gives G_ faces 0x14 and 0x24 and S2 faces 4. 56
		// uses corners 1 and 2 and gives 0x18, 0x28 and 8.
		int cb=(commandID&4)!=0?0:1;
		int cc=(commandID&4)!=0?3:2;
		if((commandID&0x10)!=0)
		{
			// Flags bit 1 swaps the 3 and 5 unit x offsets of the two G_ parts.
			int s=(flags&1)!=0?3:5;
			Component2 to=new G_(height);
			to.setRotation(-90,0,0);
			to.setTranslation(corners[cb].x-s,corners[cb].y,corners[cb].z);
			to.setFaces(commandID&0x1C);
			addC(to,edit);
		}
		if((commandID&0x20)!=0)
		{
			int s=(flags&1)!=0?5:3;
			Component2 tt=new G_(height);
			tt.setRotation(-90,0,180);
			tt.setTranslation(corners[cc].x+s,corners[cc].y,corners[cc].z);
			tt.setFaces(commandID&0x2C);
			addC(tt,edit);
		}
		if((commandID&0x30)==0x30|(commandID&0x30)==0)
		{
			Component2 dc=new S2(height,depth+8,appearanceCode);
			dc.setTranslation(
				corners[cb].x+dc.depth/2f,
				corners[cb].y+dc.height/2f,
				corners[cb].z+dc.width/2f);
			dc.setFaces(commandID&0x0C);
			moveComponent(dc,edit);
			addC(dc,edit);
		}
	}
	@Override
	public String getNameWithIndex(int colCode)
	{
		return null;
	}
	@Override
	public void editOptions(Component2 ac)
	{
		// Parts with appearance code 0xA01 are never selected.
		if(ac.appearanceCode==0xA01)return;
		// an A2 is edited through the AC that contains it
		if(ac instanceof A2)
			for(Node n=ac.getParent();n!=null;n=n.getParent())
				if(n instanceof AC)
				{
					// If no AC ancestor exists, the A2 itself is selected.
					ac=(AC)n;
					break;
				}
		AppearanceFactory.addSelected(ac);
	}
	@Override
	public void removeC(Component2 ac,CompoundEdit edit)
	{
		super.removeC(ac,edit);
		
		// Only a B_ removed under an undo edit updates suffixes. Example: a B_ 900 wide and 600
		// deep with faces 1 gives 0x31.
		if(edit!=null&&(ac instanceof B_))
		{
			int nUpdateCode=
				(ac.width<810?0:(ac.faces|0x30))|
				(ac.depth<780?0:(ac.faces|0x0C));
			if(nUpdateCode!=0)updateSuffixesFor(nUpdateCode,0,edit);
		}
	}
	@Override
	public void resize(
		float nx,float ny,float nz,
		CompoundEdit undoCE)
	{
		// All-zero deltas return before anything changes.
		if(nx==0&&ny==0&&nz==0)return;
		super.resize(nx,ny,nz,undoCE);
		adjustKnots();
		if(childGroup!=null)
		{
			if(nz!=0)
			{
				Iterator it=childGroup.getAllChildren();
				while(it.hasNext())
				{
					// A child can meet several of these tests. Example: a locked child with faces
					// 0x24 and nz 90 moves 90 and then 45, for 135 in x, and it is not resized
					// because it has a 0x30 bit.
					Component2 c=(Component2)it.next();
					if((c.faces&0x20)!=0)
						c.translate(nz,0,0,null);
					if(c.locked&&(c.faces&0x0C)!=0)
						c.translate(nz/2f,0,0,null);
					if((c.faces&0xF)!=0&&(c.faces&0x30)==0)
						c.resize(0,0,nz,undoCE);
					if((c.faces&0x300)!=0)
					{
						c.resize(0,0,nz,undoCE);
					}
				}
			}
			// A change only in ny skips the side update.
			if(
				((nz!=0)|
					(nx!=0)))
				updateSides(0x0C&ownFaces,undoCE);
		}
	}
	@Override
	public boolean canMove(float size,int userMode)
	{
		return fitsMode(size,userMode);
	}
	public static boolean fitsMode(float w,int mode)
	{
		// Bit 0x10 is tested first and wins. Example: w 700 with mode 0x110 returns false, because
		// the 0x100 range is never reached.
		if((mode&0x10)!=0)
		{
			if(
				w==600|
					w==690|
					w==780|
					w==870)
				return true;
		}
		else if((mode&0x100)!=0)
		{
			// Both ends are inclusive, so 600 and 870 pass.
			if(
				(w<600|w>870))
				return false;
			else
				return true;
		}
		else if((mode&0x1000)!=0)
		{
			if(
				(w<600|w>1800))
				return false;
			else
				return true;
		}
		return false;
	}
	@Override
	public boolean canResize(float size,int userMode) {
		// Only an exact float 720 is accepted.
		if(!(size==720))return false;
		return true;
	}
	@Override
	public boolean checkDimension(float w,int userMode)
	{
		// Only an exact float 409 passes.
		if(!(w==409))return false;
		return true;
	}
}
