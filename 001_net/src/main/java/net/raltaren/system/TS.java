/*
 * Builds and maintains a framed 3D component whose variant is chosen by a type code. The variant
 * is a left, right or down type with a sub-letter A to E, optional H2/H3 children and an optional
 * lock shape. applyCode parses the code, then updateType picks a suffix constant and setGrip
 * rebuilds the H2/H3 children and calls updateLock. setShapeGeometry then loads the two geometries
 * named by getTypeName. resize adds deltas to the dimensions, regenerates a code with buildCode,
 * replays it through applyCode and resizes every child. getKey and getLocalizedName cache their
 * strings until resize clears both caches.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Geometry;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class TS extends Component2 implements Externalizable
{
	private static final long serialVersionUID = 0L;
	/**
	 * Mode passed to buildGraph in the constructor and forwarded by restoreState to the superclass
	 * instead of the appearanceCode argument.
	 */
	protected int defaultMode = 2;

	/* suffixes */
	static final String leftTypeA=	"LA";
	/**
	 * Every suffix comparison in this class uses == against these constants, so suffix must always
	 * hold one of these exact instances; mapString guarantees that for codes built by updateType.
	 */
	static final String leftTypeB=	"LB";
	static final String leftTypeC=	"LC";
	
	static final String leftTypeD=	"LD";
	static final String leftTypeE=	"LE";
	static final String rightTypeA=	"RA";
	static final String rightTypeB=	"RB";
	static final String rightTypeC=	"RC";
	static final String rightTypeD=	"RD";
	static final String rightTypeE=	"RE";
	static final String downTypeA=	"DA";
	static final String downTypeB=	"DB";
	static final String downTypeC=	"DC";
	static final String downTypeD=	"DD";
	static final String downTypeE=	"DE";
	
	/* Variante mit Schloss */
	protected BranchGroup lockGroup = null;
	/**
	 * Set by updateType; a lock shape is shown only when this is true and the suffix is downTypeC.
	 */
	protected boolean lockedFlag = false;
	/**
	 * Number of H2/H3 children currently added by setGrip: 0, 1 or 2 (two only for the down B, C
	 * and E variants).
	 */
	protected int gripCount = 0;
	/* Untertyp L,R oder D */
	protected int typeIndex = 0;
	/* Referenzhöhe */
	protected float height2 = 0;

	/**
	 * konstruktor
	 */
	public TS(){
		// The no-argument path builds no scene graph; the state is expected to come from
		// restoreState.
		super();
	}

	/**
	 * konstruktor
	 * @param w breite
	 * @param h höhe
	 * @param d tiefe
	 * @param ori ausrichtung
	 * @param center position
	 */
	public TS(float w,float h,float d,AxisAngle4f ori,Vector3f center,int appearanceCode)
	{
		width=w;
		height=h;
		depth=d;
		rotation=ori;
		position=center;
		this.appearanceCode=appearanceCode;

		// The graph must exist before the transform is applied, because outerGroup is only usable
		// after buildGraph.
		buildGraph(defaultMode);
		
		// Rotation and position may be null; the matching part of the transform is then left as it
		// was.
		if (rotation!=null) transform.setRotation(rotation);
		if (position!=null) transform.setTranslation(position);

		outerGroup.setTransform(transform);
	}

	/**
	 * applyCode
	 * Interpretiert Type-Code für Tisch
	 * @param code
	 * @param refh referenzhöhe
	 * @param ue undo/redo-aktion
	 */
	public void applyCode(String code,float refh, CompoundEdit ue)
	{
		// Precondition: code needs at least four characters or substring throws
		// StringIndexOutOfBoundsException. An empty string from buildCode (unsupported size) would
		// hit this. The ue argument is not used here.
		tag = code;
		// Stored so that resize can later add the height delta to it before re-deriving the type.
		height2 = refh;

		/* Zeichen 2-4: Ende (L_ oder R_), letzte 6 Zeichen: Griff- (H) und Schloss-Flags (L) */
		String loc=code.substring(2,4);
		// For "TSL_04:XH0000" loc is "L_" and the last six characters are "XH0000", so b1 is true
		// and b2 false. "TSLR08:X0L000" gives loc "LR", which counts as a right end, with b2 true.
		String dims=code.substring(code.length()-6);
		boolean b1=dims.indexOf("H")!=-1;
		boolean b2=dims.indexOf("L")!=-1;
		boolean leftEnd=loc.equals("L_");
		String suffix=leftEnd?leftTypeA:rightTypeA;

		// Widths below 600 become an end type (0 left, 1 right); anything wider becomes the down
		// type 2. Example: width 450 with "L_" gives 0, width 720 gives 2 regardless of loc.
		updateType(width<600?(leftEnd?0:1):2,b2,refh);
		// The H3 variant is chosen only when both flags are set; H without L gives H2, and no H
		// gives "__", which only removes existing children.
		setGrip(b1?(b2?"H3":"H2"):"__");
		// Must run after updateType and setGrip because getTypeName reads the suffix and typeIndex
		// they set.
		setShapeGeometry(Appearances.getGeometry(getTypeName(),-1,this));
		refreshAppearance();
	}

	/**
	 * addOption
	 * Reicht die Option PB0301 an alle Kinder weiter
	 * \param option Struct
	 * \param ue undo/redo-aktion
	 */
	@Override
	public void addOption(Option option,CompoundEdit ue)
	{
		if (childGroup!=null) {
			
			
			// Only option PB0301 is handled; any other code is ignored, and the superclass is not
			// called.
			if (option.getCode().equals("PB0301")){
				Object shp = null;
				Enumeration enm = childGroup.getAllChildren();
				while (enm.hasMoreElements()){
					// Every child of childGroup is cast to Component2, so a node of any other type
					// there would throw ClassCastException.
					Component2 child = (Component2) enm.nextElement();
					child.addOption(option, ue);
				}
			}
		}
	}

	/**
	 * removeOption
	 * Entfernt die Option PB0301 bei allen Kindern
	 * \param option Struct
	 * \param ue undo/redo-aktion
	 */
	@Override
	public void removeOption(Option option,CompoundEdit ue){
		if (childGroup!=null) {
			
			// Mirror of addOption: only PB0301 is removed, and only from the children.
			if (option.getCode().equals("PB0301")){
				Object shp = null;
				Enumeration enm = childGroup.getAllChildren();
				while (enm.hasMoreElements()){
					Component2 child = (Component2) enm.nextElement();
					child.removeOption(option, ue);
				}
			}
		}
	}

	/**
	 * AdoptAppearance
	 * Überprüft, ob Inherited Erben können
	 * \param app appearanceCode
	 * \param mode
	 */
	@Override
	public void setAppearance(int app,int mode,CompoundEdit ue){
		// Bit 0 of mode marks an inherited call. Such a call passes on only if bit 1 is set and
		// app has bit 1 or 2 (mask 6). Example: mode 3 with app 4 passes, mode 3 with app 1
		// returns, and mode 1 always returns. Calls with bit 0 clear always reach the superclass.
		if ((mode & 1)==1){
			if ((mode & 2)==0 || (app & 6) == 0){
				/* Aussteigen, wenn nicht weitervererbt wird oder zum Vererben kein Rahmen angegeben */
				return;
			}
		}
		super.setAppearance(app,mode,ue);
	}
	
	/**
	 * applyAppearance
	 * Setzt Farbe wen Inherited
	 * \param app appearance
	 * \param option
	 */
	@Override
	public void applyAppearance(Appearance app,int option){
		super.applyAppearance(app,option);
		// The own appearance is applied first, then each child gets the same Appearance and
		// option.
		if (this.childGroup==null) return;
		for (Enumeration e=childGroup.getAllChildren();e.hasMoreElements();){
			Component2 child=(Component2) e.nextElement();
			child.applyAppearance(app,option);
		}
	}
	
	/**
	 * mapString
	 * Setzt Tischtypen auf Unterkategorie-Suffixe ab
	 * \param s zu überprüfendes Suffix
	 */
	@Override
	protected String mapString(String s)
	{
		// Returns the shared constant instance for a two-letter suffix so that later ==
		// comparisons match; any other string, or null, is returned unchanged.
		if (s!=null) {
			if (s.equals("LA")) return leftTypeA;
			else if (s.equals("LB")) return leftTypeB;
			else if (s.equals("LC")) return leftTypeC;
			else if (s.equals("LD")) return leftTypeD;
			else if (s.equals("LE")) return leftTypeE;
			else if (s.equals("RA")) return rightTypeA;
			else if (s.equals("RB")) return rightTypeB;
			else if (s.equals("RC")) return rightTypeC;
			else if (s.equals("RD")) return rightTypeD;
			else if (s.equals("RE")) return rightTypeE;
			else if (s.equals("DA")) return downTypeA;
			else if (s.equals("DB")) return downTypeB;
			else if (s.equals("DC")) return downTypeC;
			else if (s.equals("DD")) return downTypeD;
			else if (s.equals("DE")) return downTypeE;
		}

		return s;
	}

	/**
	 * updateType
	 * \param ms
	 * \param lock
	 */
	public void updateType(int ms,boolean lock,float refh)
	{
		// typeIndex 0 is left, 1 is right and 2 is down, matching the first letter appended below.
		typeIndex=ms;
		lockedFlag=lock;

		StringBuffer buffer=new StringBuffer();
		// Tolerance added to each reference-height threshold, so 1500, 1860 and 2580 are the
		// effective limits.
		int tol = 60;
		buffer.append((ms==0)?"L":(ms==1)?"R":"D");
		
		// The D and E letters are reachable only when height is exactly 1440. Example: height 1440
		// with refh 2600 gives D, and refh 1900 gives E. Height 1080 with refh 1600 gives C when
		// locked, else B, and refh 1500 or less gives A.
		if (height==1440&&refh>2520+tol){
			buffer.append("D");
		}
		else if (height==1440&&refh>1800+tol){
			buffer.append("E");
		}
		else {
			if (refh>1440+tol){
				buffer.append(lock?"C":"B");
			}
			else {
				buffer.append("A");
			}
		}
		
		// Without this mapping the freshly built string would never be == to the suffix constants
		// used everywhere else.
		suffix=mapString(buffer.toString());
	}

	/**
	 * isLocked
	 * \return mit Schloss?
	 */
	public boolean isLocked()
	{
		return lockedFlag;
	}

	/**
	 * updateLock
	 * Schlösser ein- oder ausblenden
	 */
	private void updateLock()
	{
		// For any other suffix, or when unlocked, an existing lock group is detached and dropped;
		// it is created lazily once and reused while the condition holds.
		if (lockedFlag&&suffix==downTypeC) {
			if (lockGroup==null) {
				lockGroup=new BranchGroup();
				// ALLOW_DETACH is required so that the else branch can later remove this group
				// from the live graph.
				lockGroup.setCapability(BranchGroup.ALLOW_DETACH);
				lockGroup.setCapability(14);
				lockGroup.setCapability(12);
				lockGroup.setCapability(13);

				Shape3D part=new Shape3D(Appearances.getGeometry("C3",0, this),Appearances.defaultAppearance);
				part.setCapability(14);
				part.setCapability(15);
				part.setCapability(12);
				part.setCapability(13);

				Transform3D lockTransform=new Transform3D();
				// The lock shape sits 32 units below the top, at x -3, and 24 units past the
				// horizontal middle of the width.
				lockTransform.setTranslation(new Vector3f(-3,height-32,width/2+24));
				TransformGroup locktg=new TransformGroup(lockTransform);
				locktg.addChild(part);
				lockGroup.addChild(locktg);

				innerGroup.addChild(lockGroup);
			}
		}
		else if (lockGroup!=null) {
			innerGroup.removeChild(lockGroup);
			lockGroup=null;
		}
	}

	/**
	 * getTypeName
	 * \return Modell ohne Griff
	 */
	@Override
	public String getTypeName()
	{
		// A null suffix means updateType has not run yet, so there is no model name.
		if (suffix==null) return "";
		
		StringBuffer buffer=new StringBuffer();
		if (typeIndex==2) {
			// Down types: B and C share the TSDB model, D and E have their own, and every other
			// suffix (A) falls back to TSDA.
			buffer.append(((suffix==downTypeB)|(suffix==downTypeC))?"TSDB":((suffix==downTypeD))?"TSDD":((suffix==downTypeE))?"TSDE":"TSDA");
		}
		else {
			// End types: left and right B/C map to TSLB/TSRB, both D variants share TSED, E is
			// split into TSLE/TSRE, and A falls back to TSEA.
			buffer.append(((suffix==rightTypeB)|(suffix==rightTypeC))?"TSRB":
						((suffix==leftTypeB)|(suffix==leftTypeC))?"TSLB":((suffix==leftTypeD)|(suffix==rightTypeD))?"TSED":((suffix==leftTypeE))?"TSLE":((suffix==rightTypeE))?"TSRE":"TSEA");
		}

		return buffer.toString();
	}

	/**
	 * onPoints
	 * \param p punkte
	 * \param mode
	 */
	@Override
	public void onPoints(Point3f[] p,int mode)
	{
		// Offsets are measured from width 360 and height 1080, so at exactly those sizes no point
		// moves.
		float dd=height-1080;
		float _dd=(height-1080)/2;
		float wd=width-360;
		float _wd=(width-360)/2;

		// Points beyond the threshold move by the full delta and points in the middle band by
		// half. Example: width 540 gives wd 180, so z 400 becomes 580 and z 200 becomes 290, while
		// z 60 or less is untouched. The same applies to y with limits 960 and 760.
		for (int i=0;i<p.length;i++) {
			if (p[i].z>300) p[i].z+=wd;
			else if (p[i].z>60) p[i].z+=_wd;
			if (p[i].y>960) p[i].y+=dd;
			else if (p[i].y>760) p[i].y+=_dd;
		}
	}

	/**
	 * setShapeGeometry
	 * Tische bestehen aus verschiedenen Einzel-Geometries die berücksichtigt werden müssen
	 * \param geo geometrie
	 */
	@Override
	public void setShapeGeometry(Geometry geo)
	{
		super.setShapeGeometry(geo);
		// Shape 1 gets a second geometry named after the model plus "_1", so it stays in step
		// whenever the type changes.
		shapes[1].setGeometry(Appearances.getGeometry(getTypeName()+"_1", 7, this));
	}

	/**
	 * getGripCount
	 * \return anzahl griffe
	 */
	public int getGripCount()
	{
		return gripCount;
	}

	/**
	 * setGrip
	 * \param type Grifftyp (H2, H3 oder __)
	 */
	private void setGrip(String type)
	{
		// Existing H2 children are removed before new ones are added, so repeated applyCode calls
		// never stack them.
		if (gripCount!=0) {
			Enumeration enm=childGroup.getAllChildren();
			while (enm.hasMoreElements()) {
				Object obj = enm.nextElement();
				if (obj instanceof H2) childGroup.removeChild((H2)obj);
			}

			gripCount=0;
		}

		H2 child = null;
		Vector3f pos = null;
		if (type.equals("H2")) {
			// Vertical placement depends on the variant. A and D use the full height. B and C use
			// height-(height-720)/2, which is 900 at height 1080. E uses (height-720)/2, which is
			// 360 at height 1440. Z is width/2 for single children, width/2±12 for pairs, and
			// width or 0 for the left or right end.
			if (suffix==downTypeA) {
				pos=new Vector3f(0,height,width/2);
				child=new H2(0,height,0,SceneRoot.identityRotation,pos);
				child.suffix="D";
				child.bridge=true;
				child.reapplyAppearance();
				addC(child,null);
				gripCount=1;
			}
			else if ((suffix == leftTypeA) | (suffix == rightTypeA)){
				pos=new Vector3f(0,height,width/2);
				child=new H2(0,height,0,SceneRoot.identityRotation,pos);
				child.suffix="E";
				child.reapplyAppearance();
				addC(child,null);
				gripCount = 1;
				
			}
			else if (suffix == downTypeD){
				pos=new Vector3f(0,height,width/2);
				child=new H2(0,height,0,SceneRoot.identityRotation,pos);
				child.suffix="D";
				child.bridge=true;
				child.extended=true;
				child.reapplyAppearance();
				addC(child,null);
				gripCount = 1;
			}
			else if ((suffix == leftTypeD)|(suffix == rightTypeD)){
				pos=new Vector3f(0,height,width/2);
				child=new H2(0,height,0,SceneRoot.identityRotation,pos);
				child.suffix="E";
				child.extended=true;
				child.reapplyAppearance();
				addC(child,null);
				gripCount = 1;
			}
			else if (suffix==downTypeB) {
				pos=new Vector3f(0,height-(height-720)/2,width/2-12);
				child=new H2(0,height,0,SceneRoot.identityRotation,pos);
				child.suffix="RB";
				child.reapplyAppearance();
				addC(child,null);

				pos=new Vector3f(0,height-(height-720)/2,width/2+12);
				child=new H2(0,height,0,SceneRoot.identityRotation,pos);
				child.suffix="LB";
				child.reapplyAppearance();
				addC(child,null);
				gripCount=2;
			}
			else if (suffix==leftTypeB) {
				pos=new Vector3f(0,height-(height-720)/2,width);
				child=new H2(0,height,0,SceneRoot.identityRotation,pos);
				child.suffix="LB";
				child.reapplyAppearance();
				addC(child,null);
				gripCount=1;
			}
			else if (suffix==rightTypeB) {
				pos=new Vector3f(0,height-(height-720)/2,0);
				child=new H2(0,height,0,SceneRoot.identityRotation,pos);
				child.suffix="RB";
				child.reapplyAppearance();
				addC(child,null);
				gripCount=1;
			}
			else if (suffix==downTypeE){
				pos=new Vector3f(0,(height-720)/2,width/2-12);
				child=new H2(0,height,0,SceneRoot.identityRotation,pos);
				child.suffix="RB";
				child.reapplyAppearance();
				addC(child,null);

				pos=new Vector3f(0,(height-720)/2,width/2+12);
				child=new H2(0,height,0,SceneRoot.identityRotation,pos);
				child.suffix="LB";
				child.reapplyAppearance();
				addC(child,null);
				gripCount=2;
			}
			else if (suffix==leftTypeE){
				pos=new Vector3f(0,(height-720)/2,width);
				child=new H2(0,height,0,SceneRoot.identityRotation,pos);
				child.suffix="LB";
				child.reapplyAppearance();
				addC(child,null);
				gripCount=1;
			}
			else if (suffix==rightTypeE){
				pos=new Vector3f(0,(height-720)/2,0);
				child=new H2(0,height,0,SceneRoot.identityRotation,pos);
				child.suffix="RB";
				child.reapplyAppearance();
				addC(child,null);
				gripCount=1;
			}
		}
		else if (type.equals("H3")) {
			if (suffix==downTypeA) {
				pos=new Vector3f(0,height,width/2);
				child=new H3(0,height,0,SceneRoot.identityRotation,pos);
				child.suffix="DR";
				child.bridge=true;
				child.reapplyAppearance();
				addC(child,null);
				gripCount=1;
			}
			else if ((suffix == leftTypeA) | (suffix == rightTypeA)){
				pos=new Vector3f(0,height,width/2);
				child=new H3(0,height,0,SceneRoot.identityRotation,pos);
				child.suffix="ER";
				child.reapplyAppearance();
				addC(child,null);
				gripCount = 1;
				
			}
			else if (suffix == downTypeD){
				pos=new Vector3f(0,height,width/2);
				child=new H3(0,height,0,SceneRoot.identityRotation,pos);
				child.suffix="DR";
				child.bridge=true;
				child.extended=true;
				child.reapplyAppearance();
				addC(child,null);
				gripCount = 1;
			}
			else if ((suffix == leftTypeD)|(suffix == rightTypeD)){
				pos=new Vector3f(0,height,width/2);
				child=new H3(0,height,0,SceneRoot.identityRotation,pos);
				child.suffix="ER";
				child.extended=true;
				child.reapplyAppearance();
				addC(child,null);
				gripCount = 1;
			}
			else if (suffix==downTypeC) {
				pos=new Vector3f(0,height-(height-720)/2,width/2-12);
				child=new H2(0,height,0,SceneRoot.identityRotation,pos);
				child.suffix="RB";
				child.reapplyAppearance();
				addC(child,null);

				pos=new Vector3f(0,height-(height-720)/2,width/2+12);
				child=new H2(0,height,0,SceneRoot.identityRotation,pos);
				child.suffix="LB";
				child.reapplyAppearance();
				addC(child,null);
				gripCount=2;
			}
			else if (suffix==leftTypeC) {
				pos=new Vector3f(0,height-(height-720)/2,width);
				child=new H3(0,height,0,SceneRoot.identityRotation,pos);
				child.suffix="LC";
				child.reapplyAppearance();
				addC(child,null);
				gripCount=1;
			}
			else if (suffix==rightTypeC) {
				pos=new Vector3f(0,height-(height-720)/2,0);
				child=new H3(0,height,0,SceneRoot.identityRotation,pos);
				child.suffix="RC";
				child.reapplyAppearance();
				addC(child,null);
				gripCount=1;
			}
			else if (suffix==downTypeE){
				pos=new Vector3f(0,(height-720)/2,width/2-12);
				child=new H2(0,height,0,SceneRoot.identityRotation,pos);
				child.suffix="RB";
				child.reapplyAppearance();
				addC(child,null);

				pos=new Vector3f(0,(height-720)/2,width/2+12);
				child=new H2(0,height,0,SceneRoot.identityRotation,pos);
				child.suffix="LB";
				child.reapplyAppearance();
				addC(child,null);
				gripCount=2;
			}
			else if (suffix==leftTypeE){
				pos=new Vector3f(0,(height-720)/2,width);
				child=new H3(0,height,0,SceneRoot.identityRotation,pos);
				child.suffix="LC";
				child.reapplyAppearance();
				addC(child,null);
				gripCount=1;
			}
			else if (suffix==rightTypeE){
				pos=new Vector3f(0,(height-720)/2,0);
				child=new H3(0,height,0,SceneRoot.identityRotation,pos);
				child.suffix="RC";
				child.reapplyAppearance();
				addC(child,null);
				gripCount=1;
			}
		}

		// Runs after every grip change so that the lock shape follows the suffix set by the
		// preceding updateType.
		updateLock();
	}

	/**
	 * canMove
	 * Bewegen nur in bestimmten Entfernungen möglich
	 * \param value wert der auszuchecken ist
	 * \param mode
	 * \return true/false
	 */
	@Override
	public boolean canMove(float value,int mode)
	{
		// Moving is allowed at exactly the same values as attaching.
		return canAttach(value,mode);
	}

	/**
	 * canAttach
	 * Anbringen nur bei Rahmenelementabständen
	 * \param value wert der auszuchecken ist
	 * \param mode
	 * \return true/false
	 */
	@Override
	public boolean canAttach(float value,int mode)
	{
		// Only the three exact values 720, 1080 and 1440 are accepted; the float comparison has no
		// tolerance and mode is ignored.
		if (value==720|value==1080|value==1440) return true;
		return false;
	}

	/**
	 * candetach
	 * Ausstecken nur innerhalb zulässiger Grenzwerte
	 * \param value wert der auszuchecken ist
	 * \param mode
	 * \return true/false
	 */
	@Override
	public boolean canDetach(float value,int mode)
	{
		return isInRange(value,mode);
	}

	/**
	 * isInRange
	 * Überprüfung, ob Tischbreiten zulässig
	 * \param value wert der auszuchecken ist
	 * \param mode
	 * \return true/false
	 */
	public static boolean isInRange(float value,int mode)
	{
		// The flags are tested in order and the first set one decides. Mode 0x110 uses only the
		// fixed list, so 1000 fails there but passes with mode 0x100 alone. A mode with none of
		// these bits always returns false.
		if ((mode & 0x10)!=0) {
			if (value==360|value==450|value==540|value==630|value==720|value==810|value==900) return true;
		}
		else if ((mode & 0x100)!=0) {
			if (!(value<270) && !(value>1170)) return true;
		}
		else if ((mode & 0x1000)!=0) {
			if (!(value<270) && !(value>6000)) return true;
		}

		return false;
	}

	/**
	 * buildCode
	 * Erzeugt Code für Tiefe-Höhe-Breite
	 * \param w breite
	 * \param h höhe
	 * \param ms welcher rahmentyp
	 * \param b1 griff
	 * \param b2 schloss
	 * \return erzeugter Code
	 */
	public static String buildCode(float w,float h,int ms,boolean b1,boolean b2)
	{
		StringBuffer buffer=new StringBuffer("");
		// Only heights 1080 and 1440 produce a code; hdiv is then 4 or 8. Example: w 450, h 1080,
		// ms 3, b1 true, b2 false gives "TSL_04:TSR_04:XH0000".
		float hd=(h-720);
		if (hd==360|hd==720) {
			int hdiv=(int) hd/90;

			if (w==360|w==450|w==540) {
				// Bit 0 of ms adds the left-end code and bit 1 the right-end code. Widths 630 to
				// 900 ignore ms and always yield the combined "TSLR" form.
				if ((ms&1)!=0) buffer.append("TSL_0"+hdiv);

				if ((ms&2)!=0) {
					if (buffer.length()>0) buffer.append(":");
					buffer.append("TSR_0"+hdiv);
				}
			}
			else if (w==630|w==720|w==810|w==900) {
				buffer.append("TSLR0"+hdiv);
			}

			// The flag group is appended only if some part was written, so unsupported widths or
			// heights return an empty string.
			if (buffer.length()>0) buffer.append(":X"+(b1?'H':'0')+(b2?'L':'0')+"000");
		}
		return buffer.toString();
	}

	/**
	 * resize
	 * Einfuegen neuer Dimensions-Werte
	 * \param dw anteil width
	 * \param dh anteil height
	 * \param dd anteil depth 
	 */
	@Override
	public void resize(float dw,float dh,float dd)
	{
		/* keine Änderung */
		if (dw==0&&dh==0&&dd==0) return;

		// The deltas are added before the code is rebuilt, because buildCode reads the new width
		// and height.
		width+=dw;
		height+=dh;
		depth+=dd;

		cachedId=null;//für getKey()
		cachedLabel=null;//für getLocalizedName()

		boolean griff=gripCount!=0;
		// Down types rebuild with ms 2 (a right-end code); at widths of 600 or more applyCode
		// ignores the end letter anyway.
		int msb=typeIndex==0?1:2;// L -> 1, R und D -> 2
		// A null undo action is passed, so this regeneration is not recorded separately.
		applyCode(buildCode(width,height,msb,griff,lockedFlag),height2+dh,null);

		if (childGroup!=null) {
			Enumeration enm=childGroup.getAllChildren();
			while(enm.hasMoreElements())
			((Component2)enm.nextElement()).resize(dw,dh,dd);;
		}
	}
	
	/**
	 * getLocalizedName
	 * \param loc locale
	 * \return lokalisierter Name
	 */
	@Override
	public String getLocalizedName(Locale loc)
	{
		// The label is built once and reused until resize clears cachedLabel, so a locale change
		// alone does not rebuild it.
		if (cachedLabel==null) {
			ResourceBundle rb=ResourceBundle.getBundle("AT",loc);
			StringBuffer buffer=new StringBuffer();

			try {
				buffer.append(rb.getString((typeIndex==2)?"TYPE.T3":"TYPE.T2"));//Hauptname
				if (suffix==downTypeC) buffer.append(" mit Schloss");
				buffer.append('-');
				buffer.append((suffix==downTypeC)?((typeIndex==2)?"SDTIS":"SETIS"):((typeIndex==2)?"SDTI":"SETI"));//Hauptcode(serial)
				buffer.append('-');
				buffer.append((int) width);//Breite
				buffer.append('/');
				// Heights 1080 and 1440 are shown as stacked frame sizes; any other height is
				// printed as an integer.
				buffer.append(height==1080?"720+360":(height==1440?"720+720":((int) height)));//Höhe/volle_HÖhe
				buffer.append('-');
				buffer.append(rb.getString("MATERIAL."+System180.getTrimCode(appearanceCode)));//texturen
				if (suffix!=null) {
					if (typeIndex!=2) {//Unterkategorie
						buffer.append('-');
						// The first suffix letter (L, R or D) and the second letter (A to E)
						// select separate resource entries; down types skip the first one.
						buffer.append(rb.getString("SUFFIX."+suffix.substring(0,1)));
					}
					buffer.append('-');//Griff
					buffer.append(rb.getString("SUFFIX.TS_"+suffix.substring(1,2)));
				}
			}
			catch (MissingResourceException ex) {}

			cachedLabel=buffer.toString();
		}

		return cachedLabel;
	}

	/**
	 * getKey
	 */
	@Override
	public String getKey()
	{
		// The key is "TS", width and height through formatFourDigits, four underscores in place of
		// depth, the trim code, then a suffix.
		if (cachedId==null) {
			StringBuffer buffer=new StringBuffer("TS");
			buffer.append(formatFourDigits(width));
			buffer.append(formatFourDigits(height));
			buffer.append("____");//depth
			buffer.append(System180.getTrimCode(appearanceCode));//trimcode->appearancecode
			if (suffix!=null) {
				// C, D and E variants are keyed under other suffixes: LC→LB, RC→RB, D→A, LE→RB,
				// RE→LB, DE→DB. Any other suffix, including DC, is appended as is.
				if (suffix==leftTypeC) buffer.append("LB");//nur ein Griff
				else if (suffix==rightTypeC) buffer.append("RB");//nur 1 grif
				else if (suffix==leftTypeD) buffer.append("LA");
				else if (suffix==rightTypeD) buffer.append("RA");
				else if (suffix==downTypeD) buffer.append("DA");
				else if (suffix==leftTypeE) buffer.append("RB");
				else if (suffix==rightTypeE) buffer.append("LB");
				else if (suffix==downTypeE) buffer.append("DB");
				
				else buffer.append(suffix);
			}
			cachedId=buffer.toString();
		}

		return cachedId;
	}

	/**
	 * saveState
	 */
	@Override
	protected HashMap saveState()
	{
		HashMap map=super.saveState();
		// Keys 163 to 166 hold the lock flag, typeIndex, gripCount and reference height;
		// restoreState must read the same keys.
		map.put(new Integer(163),new Boolean(lockedFlag));
		map.put(new Integer(164),new Integer(typeIndex));
		map.put(new Integer(165),new Integer(gripCount));
		map.put(new Integer(166),new Float(height2));
		return map;
	}

	/**
	 * restoreState
	 */
	@Override
	protected void restoreState(HashMap map, int appearanceCode)
	{
		// A value under key 160 marks one child as present. A stored gripCount under key 165
		// overrides this.
		Component2 child =(Component2) map.get(new Integer(160));
		if (child!=null) {
			gripCount=1;
		}

		// Each value is applied only if present, so a map from an older save keeps the current
		// field values for missing keys.
		Boolean bleas = (Boolean) map.get(new Integer(163));
		if (bleas!=null){
			lockedFlag =  bleas.booleanValue();
		}

		Integer ieins = (Integer) map.get(new Integer(164));
		if (ieins!=null){
			typeIndex =  ieins.intValue();
		}

		Integer izwei = (Integer) map.get(new Integer(165));
		if (izwei!=null){
			gripCount =  izwei.intValue();
		}

		Float fval = (Float) map.get(new Integer(166));
		if (fval!=null){
			height2 =  fval.floatValue();
		}

		// The superclass is restored last, after these fields are set, and receives defaultMode
		// rather than the appearanceCode argument.
		super.restoreState(map,defaultMode);
	}
}
