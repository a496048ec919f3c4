package net.raltaren.system;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.undo.CompoundEdit;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Matrix4f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Quat4d;
import org.jogamp.vecmath.Quat4f;
import org.jogamp.vecmath.Vector3f;

public class AppearanceFactory extends JPanel
{
	static ActionTarget viewContainer;
	static String selectedLabel;
	
	static EditorState renderer;

	static MenuCommand helper;
	
	private static ArrayList<FurnitureModule> elements=new ArrayList<FurnitureModule>();
	
	static final int KIND_NONE=0, FLAG_ALTERNATE=1;

	static int clipOffset;

	static int maxY;

	static final int MAX_SIDES = 9;
	
	public static final AxisAngle4f IDENTITY_ROTATION       =new AxisAngle4f(0.0f, 0.0f, 0.0f, 0.0f);
	public static final AxisAngle4f ROTATE_MINUS_90_Y       =new AxisAngle4f(0.0f, -1.0f, 0.0f, (float) Math.PI/2);
	
	/**
	 * These three are built when the class is loaded. Their modes are the same codes that
	 * getAppearanceByCode uses to return them.
	 */
	static final Appearance	appearanceA=
		AppearanceFactory.appearanceForMode(2561);
	static final Appearance	appearanceB=
		AppearanceFactory.appearanceForMode(2577);
	static final Appearance	appearanceC=
		AppearanceFactory.appearanceForMode(3329);

	//WN: class A+T+V+J / class B / default
	static Appearance appearanceD, appearanceE, appearanceF;
	
	//WE: class A+T+V+J / class B / default
	static Appearance appearanceG, appearanceH, appearanceI;
	
	//F1: class A+T+V+J / class B / default
	static Appearance appearanceF1ClassA, appearanceF1ClassB, appearanceF1Default;
	
	//MW: class A+T+V+J / class B / default
	static Appearance appearanceM, appearanceMWClassB, appearanceMWDefault;
	
	//M1: class A+T+V+J / class B / default
	static Appearance appearanceM1ClassA, appearanceM1ClassB, appearanceM1Default;
	
	//M2: class A+T+V+J / class B / default
	static Appearance appearanceM2ClassA, appearanceM2ClassB, appearanceM2Default;
	
	//M3: class A+T+V+J / class B / default
	static Appearance appearanceM3ClassA, appearanceM3ClassB, appearanceM3Default;
	
	//M4: class A+T+V+J / class B / default
	static Appearance appearanceM4ClassA, appearanceM4ClassB, appearanceAa;
	
	//M5 to MA: class A+T+V+J / class B / default, three per material
	static Appearance appearanceAb, appearanceAc, appearanceAd, appearanceAe, appearanceAf, appearanceAg, appearanceAh, appearanceAi, appearanceAj;
	static Appearance appearanceAk, appearanceAl, appearanceAm, appearanceAn, appearanceAo, appearanceAp, appearanceAq, appearanceAr, appearanceAs;
	
	//single appearance per code
	static Appearance appearanceMS, appearanceL1, appearanceL2, appearanceL3, appearanceBL;
	static Appearance appearanceAv, appearanceAw, appearanceAx, appearanceBb, appearanceBc, appearanceBd, appearanceBe, appearanceBg;

	static String componentType = "NA";
	
	/**
	 * 258 is the code that getMaterialCode gives for "MW".
	 */
	private static int materialCode=    258;	     // material code / default
	
	private static float esWidth=720f, esHeight=720f, esDepth=690f;
	private static float elWidth=290f, elHeight=720f, elDepth=430f;
	private static float eeWidth=413.1f, eeHeight=720f, eeDepth=430f;
	private static float ecWidth=409f, ecHeight=720f, ecDepth=690f;

	public static float kCount, kHeight, kDepth;
	public static float kFirst, kAngleA, kAngleB;
	public static int faceFlags;

	public static Drawer[] kSelection=null;

	private static String typeCodePair = "TY0000:TY0000";

	static boolean esFlipped=false;
	static boolean elFlipped=true;
	
	static boolean editEdgeMode=false;

	
	/**
	 * Sets the accelerator only when a stroke is given. actionPerformed does nothing.
	 */
	public class AcceleratorAction extends AbstractAction
	{
		public AcceleratorAction(String name, Icon smallIcon, KeyStroke stroke)
		{
			super(name, smallIcon);
			if(stroke!=null)
				putValue(ACCELERATOR_KEY, stroke);
		}
		
		public void actionPerformed(ActionEvent e)
		{
		}
	}
		
	public class ShortcutAction extends AbstractAction
	{
		public ShortcutAction(String name, Icon smallIcon, KeyStroke stroke)
		{
			super(name, smallIcon);
			if(stroke!=null)
				putValue(ACCELERATOR_KEY, stroke);
		}
		
		public void actionPerformed(ActionEvent e)
		{
		}
	}

	public class ShortcutAction2 extends AbstractAction
	{
		public ShortcutAction2(String name, Icon smallIcon, KeyStroke stroke)
		{
			super(name, smallIcon);
			if(stroke!=null)
				putValue(ACCELERATOR_KEY, stroke);
		}
		
		public void actionPerformed(ActionEvent e)
		{
		}
	}
		
	public static void buildShape(int mode)
	{
		// The renderer stays stopped for the whole build and is restarted only at the end, so that
		// a half-built scene is never drawn.
		renderer.stopRenderer();
		
		CompoundEdit edit=new CompoundEdit();
		
		// Reads characters 2 to 5 of the frame command as the base height, so that string must be
		// at least six characters long with digits there; "xx0720" gives 720. Anything else throws
		// NumberFormatException before any module is built.
		int baseY=Integer.parseInt(getFrameCommand().substring(2, 6));
		
		if(componentType.startsWith("ES")){
			// When flipped, ES turns +90 degrees about Y, while a flipped EL or EE uses
			// ROTATE_MINUS_90_Y, which is -90 degrees about Y. The two therefore turn in opposite
			// directions.
			ES.createSlider(null, null, null, null, 15, esWidth, esHeight, esDepth,
				esFlipped? degreesToAxisAngle(new Vector3f(0f, 90f, 0f)): new AxisAngle4f(),
				new Vector3f(0.0f, baseY, 0.0f), materialCode, esFlipped?1:0, true,
				null, 0, edit);
		}
		else if(componentType.equals("EC")){
			EC.create(null, null, null, null,
				31, ecWidth, 
				ecHeight, 
				ecDepth, new AxisAngle4f(), new Vector3f(0.0f, baseY, 0.0f), materialCode, true, null, 0, edit);
		}
		else if(componentType.startsWith("EL")){
			EL.createPanel(null, null, null, null, 255,  
					elWidth, elHeight, elDepth, 
					elFlipped? ROTATE_MINUS_90_Y: new AxisAngle4f(), 
					new Vector3f(0.0f, baseY, 0.0f), 
					materialCode, elFlipped?1:0, true, null, 0, edit);
		}
		else if(componentType.startsWith("EE")){
			EE.create(null, null, null, null, 255,  
				eeWidth, 
				eeHeight, 
				eeDepth, 
				editEdgeMode? ROTATE_MINUS_90_Y: new AxisAngle4f(), 
				new Vector3f(0.0f, baseY, 0.0f), 
				materialCode, editEdgeMode?1:0, true, null, 0, edit);
		}
		else if(!componentType.equals("EA"))	{
			if(componentType.startsWith("K")){
				// If the size is rejected, the method returns here, so nothing is posted to the
				// undo manager and no post-build action runs.
				if(!EK.validateSize(kAngleA, kAngleB, kFirst, (int)kCount, kDepth, materialCode, faceFlags))
					return;
				
				resetScene(false);
				
				EK.buildWithEdit(kFirst, (int)kCount, kAngleA, kAngleB, kHeight, kDepth, new AxisAngle4f(), new Vector3f(), materialCode, true, faceFlags, kSelection);
				
				// The selection is cleared so that the next build does not reuse it.
				kSelection=null;
			}
		}

		// A CompoundEdit has to be ended before it is posted, because an edit that is still in
		// progress cannot be undone.
		edit.end();
		
		System180.undoManager.postEdit(edit);
		
		// Mode 0 runs the normal post-build action and mode 1 runs the alternate one; any other
		// mode runs neither.
		if(mode==0)
			System180.postBuildAction.actionPerformed(null);
		else if(mode==1)
			System180.postBuildAlternateAction.actionPerformed(null);

   refresh(true);
		
   renderer.startRenderer();
	}	
	
	public static FurnitureModule selectEntity(FurnitureModule entity, int faceFlags){
	
		return null;
	}
	
	public static FurnitureModule getEntity(int index)
	{
		// A negative index passes this check, and get then throws IndexOutOfBoundsException.
		if(elements.size()>index)
			return elements.get(index);
			
		return null;
	}
	
	/**
	 * A face of 0 skips the plane test and returns every module. Any other face keeps only modules
	 * whose attachment point for that face lies on dp.
	 */
	public static ArrayList<FurnitureModule> entitiesOnPlane(Plane dp, int face)
	{
		int i;
		Object Object;
		
		ArrayList<FurnitureModule> al=new ArrayList<FurnitureModule>();
		
		FurnitureModule entity;
		boolean verdict;
		Point3f cp;
		Vector3f vq;
		
		for(i=0; i<elements.size(); i++)	{
			Object=elements.get(i);

			if(Object instanceof FurnitureModule){
				entity=(FurnitureModule) Object;
				
				verdict=true;
				if(face!=0)			{
					cp=entity.getAttachmentPoint(face);

					vq=new Vector3f(cp);

					verdict=dp.contains(vq);
				}
				
				if(verdict)
					al.add((FurnitureModule) Object);
			}
		}
		
		return al;
	}

	/**
	 * Returns the first other module whose attachment point for sourceSideId exactly equals this
	 * module's point for sourceFaceId. The comparison uses exact float equality, so values that
	 * differ only by rounding do not match.
	 */
	public static FurnitureModule findMatchingEntity(FurnitureModule entity, int sourceFaceId, int sourceSideId){
		Point3f cp=entity.getAttachmentPoint(sourceFaceId);				

		FurnitureModule pEntity;
				
		for(int i=0; i<elements.size(); i++)	{
			pEntity=elements.get(i);
								
			if(pEntity!=entity){
				if(cp.equals(pEntity.getAttachmentPoint(sourceSideId)))
					return pEntity;
			}
		}
		
		return null;
	}

	/**
	 * Returns the first module that lies on all the given planes, in list order, or null if none
	 * does.
	 */
	public static FurnitureModule findCoplanarEntity(Plane[] planes, int[] faces){
		
		FurnitureModule pEntity;

		Object Object;
				
		for(int i=0; i<elements.size(); i++)	{
			Object=elements.get(i);
			
			if(Object instanceof FurnitureModule) {
				pEntity=(FurnitureModule) Object;
								
				boolean verdict=pEntity.isOnPlanes(planes, faces);
					
				if(verdict)
					return pEntity;
			}
		}
		
		return null;
	}
	
	public static ArrayList findCoplanarEntities(Plane[] planes, int[] faces){
		ArrayList al=new ArrayList();
		
		for(int i=0; i<elements.size(); i++)	{
			FurnitureModule pEntity=(FurnitureModule) elements.get(i);
								
			boolean verdict=pEntity.isOnPlanes(planes, faces);
					
			if(verdict)
				al.add(pEntity);
		}
				
		return al;
	}
	
	/**
	 * Draws a 116-pixel-wide icon of height codeNb, stacking from the bottom up: a footer, then
	 * for each dot-separated value a stretched body part with a separator above it, or a cap above
	 * the last one. For "720.360" the parts are 72-6=66 and 36-6=30 pixels tall. Non-numeric
	 * tokens throw NumberFormatException.
	 */
	private ImageIcon createToolIcon(String dimParts, int codeNb, Color fillColor, Color borderColor)
	{
		StringTokenizer st=new StringTokenizer(dimParts, ".");
		
		int index=0, max=st.countTokens();  

		int width=116, height=codeNb;

		BufferedImage image=new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

		Graphics2D big=image.createGraphics();
	
		big.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); 
				
		big.setBackground(new Color(0, 0, 0, 0));		

		big.setColor(fillColor);

		big.fillRoundRect(0, 0, width-1, height-1, 12, 12);
		
		Image r1=System180.loadImage("a01.png", true);
		Image r2=System180.loadImage("a02.png", true);
		Image r3=System180.loadImage("a03.png", true);
		Image r4=System180.loadImage("a04.png", true);
						
		int dy=height-8;
		
		dy-=r4.getHeight(this);
		
		big.drawImage(r4, 8, dy, this);
		
		int n;
								
		while(st.hasMoreTokens())			{
			n=Integer.parseInt(st.nextToken());
			n/=10;		//convert into pixel
						
			n-=6;
						
			dy-=n;
									
			big.drawImage(r3, 8, dy, 100, n, this);
						
			if(index==max-1){
				dy-=r1.getHeight(this);
						
				big.drawImage(r1, 8, dy, this);
			}
			else{
				dy-=r2.getHeight(this);
						
				big.drawImage(r2, 8, dy, this);
			}

			index++;
		}
				
		// Fills whatever is left above the stack with white. If the stack is taller than the icon,
		// dy-8 is negative and nothing is filled.
		big.setColor(Color.white);
		big.fillRect(8, 8, 100, dy-8);		
		
		big.setColor(borderColor);
		big.drawRoundRect(0, 0, width-1, height-1, 12, 12);

		return new ImageIcon(image);		
	}

	
	/**
	 * Returns the rotation first*second, meaning second is applied first. If either argument
	 * equals the all-zero IDENTITY_ROTATION, the other argument object itself is returned.
	 */
	public static AxisAngle4f multiplyRotations(AxisAngle4f first, AxisAngle4f second)
	{
		if(!first.equals(IDENTITY_ROTATION))
		{
			if(second.equals(IDENTITY_ROTATION))
				return first;
			
			Quat4f quat0=new Quat4f();
			quat0.set(second);
			
			Quat4f quat1=new Quat4f();
			quat1.set(first);
			
			quat1.mul(quat0);
			
			second=new AxisAngle4f();
			second.set(quat1);
		}
		
		return second;
	}
	
	/**
	 * Uses only the rotation part of each matrix and returns second*first.
	 */
	public static AxisAngle4f combineMatrixRotations(Matrix4f first, Matrix4f second)
	{
		Quat4f quat1=new Quat4f();
		Quat4f quat2=new Quat4f();

		quat1.set(first);
		quat2.set(second);
		
		quat2.mul(quat1);
		
		AxisAngle4f r=new AxisAngle4f();
		r.set(quat2);
		
		return r;
	}
	
	
	/**
	 * An unknown id maps to 2561, which getAppearanceByCode resolves to appearanceA. A null id
	 * throws NullPointerException. Some codes, such as 2, 2824 and 301989888, have no id here and
	 * can only be reached through getAppearanceByCode.
	 */
	public static int getMaterialCode(String materialId){
		int fm=0;
		
		if(materialId.equals("MW"))
			fm=258;
		else if(materialId.equals("MS"))
			fm=514;
		else if(materialId.equals("M1"))
			fm=770;
		else if(materialId.equals("M2"))
			fm=1026;		
		else if(materialId.equals("M3"))
			fm=1282;
		else if(materialId.equals("M4"))
			fm=5122;
		else if(materialId.equals("M5"))
			fm=5378;
		else if(materialId.equals("M6"))
			fm=5634;
		else if(materialId.equals("M7"))
			fm=5890;
		else if(materialId.equals("M8"))
			fm=6146;			
		else if(materialId.equals("M9"))
			fm=6402;
		else if(materialId.equals("MA"))
			fm=6690;
		else if(materialId.equals("WN"))
			fm=4100;			
		else if(materialId.equals("WE"))
			fm=4612;
		else if(materialId.equals("L1"))
			fm=264;
		else if(materialId.equals("L2"))
			fm=520;
		else if(materialId.equals("L3"))
			fm=776;		
		else if(materialId.equals("BL"))
			fm=256;
		else if(materialId.equals("KS"))
			fm=3329;		
		else if(materialId.equals("F1"))
			fm=8192;		
		else
			fm=2561;			
		
		return fm;
	}

		
	public static Appearance getAppearanceForMaterial(String className, String fmId)
	{
		int fm=getMaterialCode(fmId);
		
		return getAppearanceByCode(className, fm);
	}

	
	/**
	 * Codes with three variants choose by the first letter of className: A, T, V or J select the
	 * first variant, B selects the second, and anything else, including null, selects the default.
	 * An unknown code falls back to appearanceA.
	 */
	public static Appearance getAppearanceByCode(String className, int fm)
	{
		Appearance appearance=null;
		
		if(fm==258)
		{
			if( 
				(className!=null && className.startsWith("A")) |
				(className!=null && className.startsWith("T")) |
				(className!=null && className.startsWith("V")) |
				(className!=null && className.startsWith("J")) 
			){
				appearance=appearanceM;
			}
			else if(className!=null&&className.startsWith("B"))
				appearance=appearanceMWClassB;
			else
				appearance=appearanceMWDefault;
		}
		else if(fm==514)
		{
			appearance=appearanceMS;
		}
		else if(fm==770)
		{
			if( 
				(className!=null && className.startsWith("A")) |
				(className!=null && className.startsWith("T")) |
				(className!=null && className.startsWith("V")) |
				(className!=null && className.startsWith("J")) 
			){
				appearance=appearanceM1ClassA;
			}
			else if(className!=null&&className.startsWith("B"))
				appearance=appearanceM1ClassB;
			else
				appearance=appearanceM1Default;
		}
		else if(fm==1026)
		{
			if( 
				(className!=null && className.startsWith("A")) |
				(className!=null && className.startsWith("T")) |
				(className!=null && className.startsWith("V")) |
				(className!=null && className.startsWith("J")) 
			){
				appearance=appearanceM2ClassA;
			}
			else if(className!=null&&className.startsWith("B"))
				appearance=appearanceM2ClassB;
			else
				appearance=appearanceM2Default;
		}	
		else if(fm==1282)
		{
			if( 
				(className!=null && className.startsWith("A")) |
				(className!=null && className.startsWith("T")) |
				(className!=null && className.startsWith("V")) |
				(className!=null && className.startsWith("J")) 
			){
				appearance=appearanceM3ClassA;
			}
			else if(className!=null&&className.startsWith("B"))
				appearance=appearanceM3ClassB;
			else
				appearance=appearanceM3Default;
		}
		else if(fm==5122)
		{
			if( 
				(className!=null && className.startsWith("A")) |
				(className!=null && className.startsWith("T")) |
				(className!=null && className.startsWith("V")) |
				(className!=null && className.startsWith("J")) 
			){
				appearance=appearanceM4ClassA;
			}
			else if(className!=null&&className.startsWith("B"))
				appearance=appearanceM4ClassB;
			else
				appearance=appearanceAa;
		}
		else if(fm==5378)
		{
			if( 
				(className!=null && className.startsWith("A")) |
				(className!=null && className.startsWith("T")) |
				(className!=null && className.startsWith("V")) |
				(className!=null && className.startsWith("J")) 
			){
				appearance=appearanceAb;
			}
			else if(className!=null&&className.startsWith("B"))
				appearance=appearanceAc;
			else
				appearance=appearanceAd;
		}
		else if(fm==5634)
		{
			if( 
				(className!=null && className.startsWith("A")) |
				(className!=null && className.startsWith("T")) |
				(className!=null && className.startsWith("V")) |
				(className!=null && className.startsWith("J")) 
			){
				appearance=appearanceAe;
			}
			else if(className!=null&&className.startsWith("B"))
				appearance=appearanceAf;
			else
				appearance=appearanceAg;
		}
		else if(fm==5890)
		{
			if( 
				(className!=null && className.startsWith("A")) |
				(className!=null && className.startsWith("T")) |
				(className!=null && className.startsWith("V")) |
				(className!=null && className.startsWith("J")) 
			){
				appearance=appearanceAh;
			}
			else if(className!=null&&className.startsWith("B"))
				appearance=appearanceAi;
			else
				appearance=appearanceAj;
		}
		else if(fm==6146)
		{
			if( 
				(className!=null && className.startsWith("A")) |
				(className!=null && className.startsWith("T")) |
				(className!=null && className.startsWith("V")) |
				(className!=null && className.startsWith("J")) 
			){
				appearance=appearanceAk;
			}
			else if(className!=null&&className.startsWith("B"))
				appearance=appearanceAl;
			else
				appearance=appearanceAm;
		}
		else if(fm==6402)
		{
			if( 
				(className!=null && className.startsWith("A")) |
				(className!=null && className.startsWith("T")) |
				(className!=null && className.startsWith("V")) |
				(className!=null && className.startsWith("J")) 
			){
				appearance=appearanceAn;
			}
			else if(className!=null&&className.startsWith("B"))
				appearance=appearanceAo;
			else
				appearance=appearanceAp;
		}
		else if(fm==6690)
		{
			if( 
				(className!=null && className.startsWith("A")) |
				(className!=null && className.startsWith("T")) |
				(className!=null && className.startsWith("V")) |
				(className!=null && className.startsWith("J")) 
			){
				appearance=appearanceAq;
			}
			else if(className!=null&&className.startsWith("B"))
				appearance=appearanceAr;
			else
				appearance=appearanceAs;
		}
		else if(fm==4100)
		{
			if( 
				(className!=null && className.startsWith("A")) |
				(className!=null && className.startsWith("T")) |
				(className!=null && className.startsWith("V")) |
				(className!=null && className.startsWith("J")) 
			){
				appearance=appearanceD;
			}
			else if(className!=null&&className.startsWith("B"))
				appearance=appearanceE;
			else
				appearance=appearanceF;
		}
		else if(fm==4612)
		{
			if( 
				(className!=null && className.startsWith("A")) |
				(className!=null && className.startsWith("T")) |
				(className!=null && className.startsWith("V")) |
				(className!=null && className.startsWith("J")) 
			){
				appearance=appearanceG;
			}
			else if(className!=null&&className.startsWith("B"))
				appearance=appearanceH;
			else
				appearance=appearanceI;
		}
		else if(fm==8192)
		{
			if( 
				(className!=null && className.startsWith("A")) |
				(className!=null && className.startsWith("T")) |
				(className!=null && className.startsWith("V")) |
				(className!=null && className.startsWith("J")) 
			){
				appearance=appearanceF1ClassA;
			}
			else if(className!=null&&className.startsWith("B"))
				appearance=appearanceF1ClassB;
			else
				appearance=appearanceF1Default;
		}
		else if(fm==264)
		{
			appearance=appearanceL1;
		}
		else if(fm==520)
		{
			appearance=appearanceL2;
		}
		else if(fm==776)
		{
			appearance=appearanceL3;
		}
		else if(fm==2)
		{
			appearance=appearanceAx;
		}
		else if(fm==2824)
		{
			appearance=appearanceAv;
		}
		else if(fm==3080)
		{
			appearance=appearanceAw;
		}
		else if(fm==41488)
		{
			appearance=appearanceBg;
		}
		else if(fm==40976)
		{
			appearance=appearanceBe;
		}
		else if(fm==42000)
		{
			appearance=appearanceBc;
		}
		else if(fm==43024)
		{
			appearance=appearanceBd;
		}
		else if(fm==256)
		{
			appearance=appearanceBL;
		}
		else if(fm==2577){
			appearance=appearanceB;
		}
		else if(fm==3329){
			appearance=appearanceC;
		}
		else if(fm==301989888)
			appearance=appearanceBb;
		else
			appearance=appearanceA;	

		return appearance;
	}

	/**
	 * Builds Rx*Ry*Rz from degrees and skips any zero component. For example, (0, 90, 0) gives an
	 * axis of (0, 1, 0) and an angle of pi/2.
	 */
	public static AxisAngle4f degreesToAxisAngle(Vector3f angles)
	{
		Transform3D transform=new Transform3D();
		
		Transform3D t;
		
		if(angles.x != 0.0f)
			transform.rotX(((double)angles.x)*(Math.PI/180.0));
		
		if(angles.y != 0.0f)
		{
			t=new Transform3D();
			t.rotY(((double)angles.y)*(Math.PI/180.0));
		
			transform.mul(t);
		}
		
		if(angles.z != 0.0f)
		{
			t=new Transform3D();
			t.rotZ(((double)angles.z)*(Math.PI/180.0));
			
			transform.mul(t);
		}
		
		Quat4f quat=new Quat4f();
		
		transform.get(quat);
		
		AxisAngle4f r=new AxisAngle4f();
		
		r.set(quat);
		
		return r;
	}

	public static double radiansToDegrees(double r){
		double d=r*(180.0/Math.PI);
		
		normalizeAngle(d);
		
		return d;
	}
	
	/**
	 * The sign is kept, so 370 gives 10, -370 gives -10 and 720 gives 0. Values strictly between
	 * -360 and 360 come back unchanged.
	 */
	public static final double normalizeAngle(double angle){
			if(angle>0.0)
		if(angle>=360.0)
			return(angle%360.0);
		else
			return(angle);
			
		if(angle<0.0)
		if(angle<=-360.0)
			return(angle%(-360.0));
		else
			return(angle);
			
			return(0.0);
	}
	
	public static double[] quaternionToRoundedEuler(Quat4d r){
		double[] angles={0.0, 0.0, 0.0};
		double sqw, sqx, sqy, sqz;
		double len;

		double test;

		sqw=r.w*r.w;
		sqx=r.x*r.x;
		sqy=r.y*r.y;
		sqz=r.z*r.z;

		test=0.0;
		// Scaling by 2/len lets the method accept quaternions that are not unit length. A zero
		// quaternion gives test=0, which reads as no rotation.
		len=sqx+sqy+sqz+sqw;
   if(len>0.0)
				test=2/len;

		double heading, attitude, bank;
		double ii, ij;
		
		double xz=test*(r.x*r.z+r.w*r.y);
		ii=test*(r.y*r.z-r.w*r.x);
		double zz=1-test*(r.x*r.x+r.y*r.y);
		
		double cy=Math.sqrt(zz*zz+xz*xz);
		
		// When cy is near zero the rotation is at gimbal lock. Attitude is then fixed at pi and
		// heading is taken from the other matrix terms.
		if(cy>1.90734864e-6){
				double yx=test*(r.x*r.y+r.w*r.z);
				double yy=1.0-test*(sqx+sqz);

				attitude=0.0-Math.atan2(xz, zz);
				// Each angle comes from atan2, so it lies in (-180, 180] before it is rounded to
				// whole degrees.
				angles[0]=Math.round(radiansToDegrees(attitude));
				bank=Math.atan2(-ii, cy);
   angles[2]=Math.round(radiansToDegrees(bank));
				heading=Math.atan2(yx, yy);
				angles[1]=Math.round(radiansToDegrees(heading));			
		}
		else{
				double xx=1.0-test*(sqy+sqz);
				ij=test*(r.x*r.y-r.w*r.z);
				
				attitude=Math.PI;
				angles[0]=Math.round(radiansToDegrees(attitude));
				bank=Math.atan2(-ii, cy);
				angles[2]=Math.round(radiansToDegrees(bank));
				heading=Math.atan2(-ij, xx);
				angles[1]=Math.round(radiansToDegrees(heading));			
		}
		
		return angles;
	}

public static double[] quaternionToEulerRadians(Quat4d q){
	   double r[]=new double[3];

   double sqw=q.w*q.w;
			double sqx=q.x*q.x;
			double sqy=q.y*q.y;
			double sqz=q.z*q.z;
			// Because the result is divided by unit, the quaternion does not need to be
			// normalised. The poles are detected at 0.499*unit so that asin is never asked for a
			// value beyond plus or minus one.
			double unit=sqx+sqy+sqz+sqw; // if normalised is one, otherwise is correction factor
			double test=q.x*q.y+q.z*q.w;
			
			// The result is heading, attitude, bank in r[0], r[1], r[2]. At either pole the bank
			// is set to 0 and the whole turn is put into the heading.
			if(test>0.499*unit){ // singularity at north pole
   r[0]=2*Math.atan2(q.x, q.w);
				r[1]=Math.PI/2;
				r[2]=0;
   }
			else if(test<-0.499*unit){ // singularity at south pole
   r[0]=-2*Math.atan2(q.x, q.w);
				r[1]=-Math.PI/2;
				r[2]=0;
			}
			else
			{
   r[0]=Math.atan2(2*q.y*q.w-2*q.x*q.z, sqx-sqy-sqz+sqw);
   r[1]=Math.asin(2*test/unit);
   r[2]=Math.atan2(2*q.x*q.w-2*q.y*q.z, -sqx+sqy-sqz+sqw);
			}
			return r;
}

/**
 * Unlike the radian version, this one has no unit correction and uses an absolute 0.499 threshold,
 * so it expects a unit quaternion.
 */
public static double[] quaternionToEulerDegrees(Quat4d q){
	   double r[]={0.0, 0.0, 0.0};

   double testq=q.x*q.y+q.z*q.w;
			double sqx, sqy, sqz;
			
			if(testq>0.499){ // singularity at north pole
   r[0]=2*Math.atan2(q.x, q.w);
				r[1]=90.0;
				r[2]=0;
   
   r[0]*=(180/Math.PI);
   }
			else if(testq<-0.499){ // singularity at south pole
				r[0]=-2*Math.atan2(q.x, q.w);
				r[1]=-90.0;
				r[2]=0;

    r[0]*=(180/Math.PI);
   }
			else
			{
   sqx=q.x*q.x;
   sqy=q.y*q.y;
   sqz=q.z*q.z;
			 r[0]=Math.atan2(2*q.y*q.w-2*q.x*q.z, 1-2*sqy-2*sqz);
			 r[1]=Math.asin(2*testq);
			 r[2]=Math.atan2(2*q.x*q.w-2*q.y*q.z, 1-2*sqx-2*sqz);
   
   r[0]*=(180/Math.PI);
   r[1]*=(180/Math.PI);
   r[2]*=(180/Math.PI);
			}
			
			return r;
}


}
