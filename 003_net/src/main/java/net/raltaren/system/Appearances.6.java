/*
 * Keeps the static state shared by the 3D editing view: the list of placed pieces, the current
 * mode and kind, default sizes for each kind, and Java 3D Appearance objects keyed by integer
 * values. handleMode takes a mode key, switches the mode and adjusts the menu and slider panels.
 * For size kinds it goes on to applySizeSet or rebuildCurrent, which builds one piece of the
 * current kind inside a CompoundEdit, posts it for undo and redraws. Appearance lookup runs in two
 * steps: getModeValue turns a two-letter code into a value, then selectAppearance picks a variant
 * from that value and a finish code. The remaining helpers search the piece list by face corners
 * or triangle checks and combine or convert rotations through quaternions.
 */
package net.raltaren.system;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.PopupMenu;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.undo.CompoundEdit;

import net.raltaren.system.slider.AccSliderPanel;
import net.raltaren.system.slider.BasePanel;
import net.raltaren.system.slider.SliderPanel;
import net.raltaren.worker.AppController;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Matrix4f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Quat4f;
import org.jogamp.vecmath.Vector3f;

public class Appearances extends JPanel {
	/**
	 * Shared references used by the static methods. canvas must be set before rebuildCurrent or
	 * the D menu branches of handleMode run, since they call it without a null check.
	 */
	static AppHost selection;
	static HelpCanvas canvas;
	static ViewMouseBehavior behavior;

	static String label;
	/**
	 * Placed pieces searched by getElement, filterElements, findMatchingElement, findFirstMatch
	 * and findAllMatches. findMatchingElement and findAllMatches cast every entry to AbstractCube,
	 * so they expect the list to hold only pieces.
	 */
	private static ArrayList items=new ArrayList();
	boolean dirty=false;
	static boolean enabled=true;

	static final int KIND_NONE=0;
	static final int KIND_TWO=2;

	static final int KIND_THREE=3;
	static int lastIndex2;
    static final int KIND_SIX=6;
	static final int KIND_NINE=9;
	static final int KIND_FIVE=5;

	/**
	 * All four components are zero, axis included. multiplyRotations tests for this exact value
	 * with equals, so a zero angle about a non-zero axis does not count as identity here.
	 */
	public static final AxisAngle4f identityAngle=new AxisAngle4f(0f, 0f, 0f, 0f);
	/**
	 * An angle of -π/2 about -X is the same turn as +π/2 about +X. ROTATE_NEG_Y below is the
	 * inverse of QUARTER_TURN_Y.
	 */
	public static final AxisAngle4f ROTATE_NEG_X=new AxisAngle4f(-1f, 0f, 0f,(float)(-Math.PI/2));
	public static final AxisAngle4f QUARTER_TURN_Y=new AxisAngle4f(0f, 1f, 0f, (float)(Math.PI/2));
	public static final AxisAngle4f ROTATE_NEG_Y=new AxisAngle4f(0f, -1f, 0f, (float)(Math.PI/2));


	/**
	 * The integer passed to createDefaultAppearance is the same value selectAppearance answers
	 * with: 2577 returns OUTLINE_APPEARANCE, 3329 returns appearance3329, and any value without a
	 * branch returns defaultAppearance.
	 */
	static final Appearance defaultAppearance=createDefaultAppearance(2561);
	static final Appearance OUTLINE_APPEARANCE=createDefaultAppearance(2577);
	static final Appearance appearance3329=createDefaultAppearance(3329);
	/**
	 * Values with three fields (Primary, Secondary, Default) are chosen by finish code in
	 * selectAppearance. For 4100, highlightAppearance takes the default role. The single fields
	 * are returned for their value regardless of finish.
	 */
	static Appearance appearance4100Primary, appearance4100Secondary,highlightAppearance, appearance4612Primary, appearance4612Secondary,appearance4612Default,appearance8192Primary, appearance8192Secondary, appearance8192Default;
	static Appearance appearance258Primary, appearance258Secondary, appearance258Default,appearance770Primary, appearance770Secondary, appearance770Default;
	static Appearance appearance1026Primary, appearance1026Secondary, appearance1026Default,appearance1282Primary, appearance1282Secondary, appearance1282Default;
	static Appearance appearance5122Primary, appearance5122Secondary, appearance5122Default,appearance5378Primary, appearance5378Secondary, appearance5378Default;
	static Appearance appearance5634Primary, appearance5634Secondary, appearance5634Default,appearance5890Primary, appearance5890Secondary, appearance5890Default;
	static Appearance appearance6146Primary, appearance6146Secondary, appearance6146Default,appearance6402Primary, appearance6402Secondary, appearance6402Default;
	static Appearance appearance264,appearance520,appearance776,appearance514,appearance2824,appearance3080,appearance2,appearance256,appearance1179648,appearance42000,appearance43024,appearance40976,appearance41488;

	static PopupMenu popupMenu;


	/**
	 * Both start as "NA". handleMode overwrites currentKindCode with getMode() on every call
	 * before comparing.
	 */
	static String currentKind="NA", currentKindCode=currentKind;
	/**
	 * Passed unchanged as the integer argument to each builder that rebuildCurrent calls.
	 */
	private static int currentX=258;
	/**
	 * Added to or removed from every piece by setMetalFinish, depending on whether the finish code
	 * is "V1".
	 */
	static final Option defaultOption=new Option("PB0301");


	/**
	 * Default width, height and depth for the ES, EL, EE and EC kinds that rebuildCurrent builds.
	 */
	private static float esWidth=720,esHeight=720,esDepth=690,elWidth=290,elHeight=720,elDepth=430,eeWidth=413.1f,eeHeight=720, eeDepth=430, ecWidth=409f,ecHeight=720,ecDepth=690 ;
	/**
	 * Sizes, radius, angles and flags for kinds starting with "K". rebuildCurrent checks and
	 * builds with them, and handleMode hands them, truncated to int, to the OPTION_D slider
	 * preset.
	 */
	public static float ekWidth,ekHeight,ekDepth,ekRadius,ekAngleA,ekAngleB;
	public static int ekFlags;
	/**
	 * Passed to CabinetPanel.build once and then reset to null by rebuildCurrent, so options set
	 * here last for a single build.
	 */
	public static Cabinet4[] kOptions=null;
	/**
	 * Read by rebuildCurrent. When open, the side or end piece is turned by ROTATE_NEG_Y and
	 * receives 1 instead of 0 as its extra argument.
	 */
	static boolean leftOpen=true, endOpen=false;

	public static void handleMode(String key){
		currentKindCode=getMode();
		// The key must start with the five characters "MODE_". For example "MODE_K4" gives "K4"; a
		// shorter key throws StringIndexOutOfBoundsException.
		String code=key.substring(5);

		// Choosing the mode already active does nothing, so no panel is toggled or piece rebuilt
		// twice.
		if(code.equals(currentKindCode)){
			return;
		}
		// Leaving any of these six modes toggles the ACC panel, but only when that menu item is an
		// AccSliderPanel.
		if(currentKindCode.equals("CM")| currentKindCode.equals("TX")| currentKindCode.equals("JX")| currentKindCode.equals("UF")| currentKindCode.equals("S2")|currentKindCode.equals("LK")){
			BasePanel panel=AppController.findMainMenuItem("ACC");
			if(panel instanceof AccSliderPanel){
				panel.toggleAll();
			}
		}
		if(key.startsWith("MODE_K")){
			setMode(code);
			// Every K mode goes through here. K4 only redraws, while other K codes load their
			// options and the ek* preset into the OPTION_D slider panel.
			applySavedSelection(1048576);

			if(code.equals("K4")){
				refreshScene(false);
			}else{
				BasePanel panel=AppController.findMainMenuItem("OPTION_D");
				if (panel instanceof SliderPanel){
					((SliderPanel)panel).setOptions(CabinetPanel.mapCode(panel.key, code, null));
					((SliderPanel)panel).applyPreset(code, (int)ekWidth, (int)ekHeight, (int)ekDepth, (int)ekRadius,(int)ekAngleA, (int)ekAngleB, ekFlags);
				}

			}

		}else{
			// MODE_MF returns before setMode, so the previous mode stays in effect.
			if(key.equals("MODE_MF")){
				return;
			}

			setMode(code);

			if(currentKindCode.equals("FI")){
				clearItems();
			}
			if(key.equals("MODE_SZ")){
				updateSizeProperties(getEntry(0));
			}else if(key.equals("MODE_DL")){
				// Passing a null list to setEntries; the DIM and ACC menu items are then set with
				// false, true.
				ArrayList items=null;
				setEntries(items);

				Appearances.canvas.mainMenu.setItemState("DIM", false, true);
				Appearances.canvas.mainMenu.setItemState("ACC", false, true);
			}else if(key.equals("MODE_DM")){
				ArrayList items=null;
				setEntries(items);

				Appearances.canvas.mainMenu.setItemState("DIM", false, true);
				Appearances.canvas.mainMenu.setItemState("ACC", false, true);
			}else if(key.equals("MODE_FI")){
				// In K modes the FUNCTION value and entries are left untouched.
				if(currentKindCode.startsWith("K")){
				}else{
					ArrayList items=null;
					setEntries(items);
					setItemValue("FUNCTION","");
				}
			}else if(key.equals("MODE_FU")){
				AbstractCube element=getEntry(0);

				// With a first entry, it is switched to render mode 16 and its option is reapplied
				// with its own subtype and labels; without one, applyEntryOption gets a null piece
				// and subtype 0.
				if(element!=null){
					element.setRenderMode(16);
					applyEntryOption(element, element.subtype, null, element.getLabels(element.subtype));
				}else{
					applyEntryOption(element, 0, null, null);
				}
			}else if(key.equals("MODE_CV")|key.equals("MODE_CH")){
				Appearances.canvas.mainMenu.setItemState("ACC", false, true);
				Appearances.canvas.mainMenu.setItemState("DIM", false, true);
			}else{
				updateSizeProperties(getEntry(0));
				if(key.equals("MODE_EL")){
					leftOpen=false;
				}else if(key.equals("MODE_EE")){
					endOpen=false;
				}else if(key.equals("MODE_ELS")){
					leftOpen=true;
					key="MODE_EL";
				}else if(key.equals("MODE_EES")){
					endOpen=true;
					key="MODE_EE";

				}
				// a changed kind is reapplied, an unchanged one is built afresh when nothing is placed yet
				if(!currentKind.equals(currentKindCode)){
					applySizeSet(currentKind);
				}else if(items.size()==0){
					rebuildCurrent(0);
				}
			}

		}
	}

	/**
	 * 1 while the see-through D1 appearance is applied to the pieces, 0 otherwise. Read through
	 * getTextureState.
	 */
	private static int textureState=0;

	public static int getTextureState(){
		return textureState;
	}
	public static void applyTextureStyle(String code){

		Appearance appearance=null;
			// D1 draws every piece see-through; any other code passes no appearance to the pieces
			if(code.equals("D1")){
			appearance=new Appearance();
			TransparencyAttributes trans = new TransparencyAttributes();
			// Source alpha blending at 0.825 transparency lets about 17.5% of the surface colour
			// show over what lies behind.
			trans.setTransparencyMode( TransparencyAttributes.NICEST );
			trans.setCapability(2);
			trans.setTransparency(0.825f);
			trans.setSrcBlendFunction( TransparencyAttributes.BLEND_SRC_ALPHA );
			trans.setDstBlendFunction( TransparencyAttributes.BLEND_ONE_MINUS_SRC_ALPHA );
			appearance.setTransparencyAttributes(trans);
			Material material=new Material();
			// The arguments keep the depth test on but turn depth writes off, with an alpha test
			// of GREATER than 0. Transparent pieces therefore do not hide one another, and fully
			// transparent fragments are discarded.
			RenderingAttributes rAttributes=new RenderingAttributes(true, false, 0.0f, RenderingAttributes.GREATER);
			appearance.setRenderingAttributes(rAttributes);
			PolygonAttributes polygonAttributes = new PolygonAttributes();
			// No culling plus flipped back-face normals lights the inside faces of a see-through
			// piece as well as the outside.
			polygonAttributes.setCullFace(PolygonAttributes.CULL_NONE);
			polygonAttributes.setBackFaceNormalFlip(true);
			polygonAttributes.setPolygonMode(PolygonAttributes.POLYGON_FILL);
			appearance.setPolygonAttributes(polygonAttributes);
			material.setDiffuseColor(0.8f, 0.9f, 0.9f);
			material.setShininess(30f);
			appearance.setMaterial(material);
			textureState=1;
			}else{
				textureState=0;
			}
			// Each piece from listPieces gets the new appearance, or null for codes other than D1,
			// through applyAppearance with mask 0xffff.
			ArrayList list=listPieces();
			for(int i=0;i<list.size();i++){
				((AbstractCube)list.get(i)).applyAppearance(0xffff,0,appearance);
			}
	}

	public static void setMetalFinish(String code){
		// The setting key depends on user-mode bit 0x100000: "K_" when it is set, "B_" when it is
		// clear. The choice is stored before checking whether it differs from the current finish.
		String key=((System180.getUserMode()&0x100000)!=0) ? "K_":"B_";
		System180.settings.setProperty(key+"slider.metalfinish.select", code);
		clearItems();
		if(!code.equals(getMetalMode())){
			// All changes for the new finish go into one CompoundEdit, so a single undo reverts
			// the global finish and every piece together.
			CompoundEdit edit=new CompoundEdit();
			setGlobalMetalM(System180.getTypeValue(code),edit);
			// Code "V1" applies defaultOption to each piece; any other code removes it.
			boolean nothing=code.equals("V1");
			for(int i=0;i<items.size();i++){
				Object item=items.get(i);
				if(item instanceof AbstractCube){
					if(nothing){
						((AbstractCube)item).applyOption(0xffff,defaultOption,edit);
					}else{
						((AbstractCube)item).removeOption2(0xffff,defaultOption,edit);
					}
				}
			}
			edit.end();
			System180.undoSupport.postEdit(edit);
			refreshScene(false);
		}
	}
	public static void rebuildCurrent(int state){
		// Rendering is stopped while the scene is rebuilt and restarted on every exit path,
		// including the early return for K dimensions that fail the check.
		canvas.stopRenderer();
		setCanvasAntialiasing(true);
		CompoundEdit edit=new CompoundEdit();

		// Characters 2 to 5 of the F code are parsed as an integer and used as the Y component of
		// the position vector, so the code must be at least six characters with digits there. For
		// example, "0720" there gives 720.0.
		float angle=Integer.parseInt(getFCode().substring(2,6));


		if(currentKind.equals("ES")){
			Cabinet3.createBox(null, null,null,null,15, esWidth, esHeight,esDepth, new AxisAngle4f(), new Vector3f(0f,angle,0f), currentX, true, null, 0, edit);
		}else if( currentKind.equals("EC")){
			Cabinet2.createCabinet(null, null,null,null,31, ecWidth, ecHeight,ecDepth, new AxisAngle4f(), new Vector3f(0f,angle,0f), currentX, true, null, 0, edit);
		}else if(currentKind.startsWith("EL")){
			SideElement.create(null, null,null,null,255, elWidth,elHeight,elDepth, leftOpen ? ROTATE_NEG_Y : new AxisAngle4f(), new Vector3f(0f,angle,0f), currentX, leftOpen ? 1 : 0,true, null, 0, edit);
		}else if(currentKind.startsWith("EE")){
			CornerPiece.create(null, null,null,null, 255, eeWidth, eeHeight, eeDepth, endOpen ? ROTATE_NEG_Y : new AxisAngle4f(), new Vector3f(0f,angle,0f), currentX, endOpen ? 1 : 0, true, null, 0, edit);
		}else if(currentKind.equals("EA")){
		}else if(currentKind.startsWith("K")){
			// When the K dimensions fail the check, the edit is ended but not posted, so nothing
			// enters the undo history and the current pieces are kept.
			if(!CabinetPanel.checkDimensions(ekAngleA, ekAngleB, ekRadius, (int)ekWidth, ekDepth, currentX, ekFlags)){
				edit.end();
				canvas.startRenderer();
				return;
			}

			// The whole scene is cleared before a K kind is built, so it replaces what was placed
			// before.
			clearAll();

			CabinetPanel.build(ekRadius,(int)ekWidth,ekAngleA,ekAngleB,ekHeight,ekDepth,new AxisAngle4f(),new Vector3f(),currentX, true, ekFlags , kOptions);

			kOptions=null;
		}
		edit.end();
		System180.undoSupport.postEdit(edit);
		// State 0 runs exitAction and state 1 runs topViewAction after the build; any other state
		// skips both before the redraw.
		if(state==0){
			System180.exitAction.actionPerformed(null);
		}else if(state==1){
			System180.topViewAction.actionPerformed(null);
		}
		refreshScene(true);

		canvas.startRenderer();
	}
	public static AbstractCube findAdjacent(AbstractCube hinge, int faceIndex){

		return null;
	}
	public static AbstractCube getElement(int pos){
		// A position at or beyond the size gives null. A negative position passes this test and
		// makes ArrayList.get throw.
		if(items.size()>pos){
			return (AbstractCube)items.get(pos);
		}
		return null;
	}
	public static ArrayList filterElements(Face f1, int index){
		ArrayList matches=new ArrayList();
		Object element;
		for(int i=0; i<items.size();i++){
			element=items.get(i);
			if(element instanceof AbstractCube){
				// index 0 takes every piece, any other index only those whose corner lies on the face
				boolean flag=true;
				if(index!=0){
					// The corner is copied into a Vector3f because Face.contains is called with
					// that type.
					Point3f bottomLine1=((AbstractCube)element).getFaceCorner(index);
					Vector3f topCorner=new Vector3f(bottomLine1);
					flag=f1.contains(topCorner);
				}
				if(flag){
					matches.add(element);
				}
			}
		}
		return matches;
	}
	public static AbstractCube findMatchingElement(AbstractCube hinge, int pos1, int pos2){
		// Corners are compared with Point3f.equals, which needs exact float equality. The first
		// other piece in list order whose corner pos2 equals the hinge's corner pos1 is returned,
		// and the hinge itself is skipped.
		Point3f line1=hinge.getFaceCorner(pos1);
		Point3f line2;
		AbstractCube other;
		for(int i=0;i<items.size();i++){
			other=(AbstractCube)items.get(i);
			if(other!=hinge){
				line2=other.getFaceCorner(pos2);
				if(line1.equals(line2)){
					return other;
				}
			}
		}
		return null;
	}

	public static AbstractCube findFirstMatch(Face[] match,int[] matchCommands){

		Object element;
		for(int i=0; i<items.size();i++){
			element=items.get(i);
			if(element instanceof AbstractCube){
				// Returns the first piece in list order that passes checkTriangles; entries that
				// are not AbstractCube are skipped.
				if(((AbstractCube)element).checkTriangles(match, matchCommands)){
					return (AbstractCube)element;
				}
			}
		}
		return null;
	}

	public static ArrayList findAllMatches(Face[] match,int[] matchCommands){
		ArrayList matches=new ArrayList();

		AbstractCube element;
		for(int i=0; i<items.size();i++){
			element=(AbstractCube)items.get(i);
			// Unlike findFirstMatch, every matching piece is collected, in list order, and an
			// empty list means none matched.
			if(element.checkTriangles(match, matchCommands)){
				matches.add(element);
			}
		}
		return matches;
	}


	private ImageIcon createModeIcon(String label, int height, Color fill, Color strokec){
		// The label is a dot-separated list of integers, with one stacked segment drawn for each
		// value.
		StringTokenizer tokens=new StringTokenizer(label,".");
		int numberValues=tokens.countTokens();
		int number=0;
		int h=0, y1=0;
		int dimension=116;
		BufferedImage im=new BufferedImage(dimension, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g=(Graphics2D)im.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Color c=new Color(0, 0,0, 0);
		g.setBackground(c);
		g.setColor(fill);
		g.fillRoundRect(0, 0, dimension-1, height-1, 12, 12);

		Image topFigure=System180.loadImage("a01.png", true);
		Image middleFigure=System180.loadImage("a02.png", true);
		Image standard=System180.loadImage("a03.png", true);
		Image base=System180.loadImage("a04.png", true);

		// Drawing starts at the bottom: the base image sits 8 pixels above the lower edge, and h
		// then tracks the top of the stack as it grows upwards.
		h=height-8-base.getHeight(this);
		g.drawImage(base, 8, h, this);

		// stack one segment per dot-separated value from the base upwards
		while(tokens.hasMoreTokens()){
			String text=(String)tokens.nextToken();
			// Segment height is value/10 - 6 pixels. For "720.360" the segments are 720/10-6 = 66
			// and 360/10-6 = 30 pixels high, each stretched to 100 wide. A token that is not an
			// integer throws NumberFormatException.
			int value=Integer.parseInt(text)/10-6;
			y1=h-value;
			g.drawImage(standard, 8, y1, 100, value, this);

			// Only the last segment is capped with the top figure; the segments below it get the
			// middle figure.
			if(number==numberValues-1){
				h=y1-topFigure.getHeight(this);
				g.drawImage(topFigure, 8, h, this);
			}else{
				h=y1-middleFigure.getHeight(this);
				g.drawImage(middleFigure, 8, h, this);
			}
			number++;
		}

		g.setColor(Color.white);
		// Paints white from y 8 down to the top of the stack, covering the empty area above the
		// figures.
		g.fillRect(8, 8, 100, h-8);
		g.setColor(strokec);
		g.drawRoundRect(0, 0, dimension-1, height-1, 12, 12);
		ImageIcon iconn=new ImageIcon(im);
		return iconn;
	}



	/**
	 * Multiply 2 rotations
	 * @param first - the first rotation to be applied
	 * @param second - the second rotation to be applied
	 * @return A rotation A, which is a equal to apllying the second rotation then the first
	 */
	public static AxisAngle4f multiplyRotations(AxisAngle4f first, AxisAngle4f second){
		// If first is identity the result is second; if second is identity the result is first.
		// Only when neither is identity do the quaternions get multiplied, as q(first)·q(second).
		if(!first.equals(identityAngle)){
			if(!second.equals(identityAngle)){
				Quat4f qFirst = new Quat4f();

				qFirst.set(second); //get bits out of second

				Quat4f qSecond = new Quat4f();

				qSecond.set(first); //get bits out of first

				qSecond.mul(qFirst); //multiply the two

				AxisAngle4f newAngle = new AxisAngle4f(); //new rotation
				newAngle.set(qSecond); //convert back to axis and angle
				second=newAngle;
			}else{
				return first;
			}
		}
		return second;
	}
	public static AxisAngle4f multiplyMatrixRotations(Matrix4f first, Matrix4f second){

		// The product q(second)·q(first) applies first and then second, which is the opposite
		// order from multiplyRotations. Only the rotational part of each matrix is used.
		Quat4f qFirst = new Quat4f();

		Quat4f qSecond = new Quat4f();

		qFirst.set(first); //get bits out of first
		qSecond.set(second); //get bits out of second
		qSecond.mul(qFirst); //multiply the two
		AxisAngle4f newAngle = new AxisAngle4f(); //new rotation
		newAngle.set(qSecond); //convert back to axis and angle

		return newAngle;
	}
	/**
	 * Extracts the numerical value exclusively from a key
	 * @param f - the key to be found
	 * @return The value as an int
	 */
	public static int getModeValue(String f) {
		// Exact, case-sensitive match on the code. Any code not listed, including null, gives
		// 2561, which leads selectAppearance to defaultAppearance.
		if (f.equals("MW")) return 258;
		else if (f.equals("MS")) return 514;
		else if (f.equals("M1")) return 770;
		else if (f.equals("M2")) return 1026;
		else if (f.equals("M3")) return 1282;
		else if (f.equals("M4")) return 5122;
		else if (f.equals("M5")) return 5378;
		else if (f.equals("M6")) return 5634;
		else if (f.equals("M7")) return 5890;
		else if (f.equals("M8")) return 6146;
		else if (f.equals("M9")) return 6402;
		else if (f.equals("WN")) return 4100;
		else if (f.equals("WE")) return 4612;
		else if (f.equals("L1")) return 264;
		else if (f.equals("L2")) return 520;
		else if (f.equals("L3")) return 776;
		else if (f.equals("BL")) return 256;
		else if (f.equals("KS")) return 3329;
		else if (f.equals("F1")) return 8192;
		else return 2561;
	}

	public static Appearance getAppearanceByCode(String code, String metalMode){
		return selectAppearance(code, getModeValue(metalMode));
	}

	public static Appearance selectAppearance(String loadedMetalFinish, int modeValue){
		if(modeValue==258){
			// Finish codes starting with A, T, V or J choose the primary variant and B chooses the
			// secondary one. Any other finish gets the default variant, and every three-variant
			// value below follows the same rule.
			if((loadedMetalFinish!=null&&loadedMetalFinish.startsWith("A")|loadedMetalFinish.startsWith("T")|loadedMetalFinish.startsWith("V")|loadedMetalFinish.startsWith("J"))){
				return appearance258Primary;
			}else if(loadedMetalFinish!=null&&loadedMetalFinish.startsWith("B")){
				return appearance258Secondary;
			}else{
				return appearance258Default;
			}
		}else if(modeValue==514){
			return appearance514;
		}else if(modeValue==770){
			if((loadedMetalFinish!=null&&loadedMetalFinish.startsWith("A")|loadedMetalFinish.startsWith("T")|loadedMetalFinish.startsWith("V")|loadedMetalFinish.startsWith("J"))){
				return appearance770Primary;
			}else if(loadedMetalFinish!=null&&loadedMetalFinish.startsWith("B")){
				return appearance770Secondary;
			}else{
				return appearance770Default;
			}
		}else if(modeValue==1026){
			if((loadedMetalFinish!=null&&loadedMetalFinish.startsWith("A")|loadedMetalFinish.startsWith("T")|loadedMetalFinish.startsWith("V")|loadedMetalFinish.startsWith("J"))){
				return appearance1026Primary;
			}else if(loadedMetalFinish!=null&&loadedMetalFinish.startsWith("B")){
				return appearance1026Secondary;
			}else{
				return appearance1026Default;
			}
		}else if(modeValue==1282){
			if((loadedMetalFinish!=null&&loadedMetalFinish.startsWith("A")|loadedMetalFinish.startsWith("T")|loadedMetalFinish.startsWith("V")|loadedMetalFinish.startsWith("J"))){
				return appearance1282Primary;
			}else if(loadedMetalFinish!=null&&loadedMetalFinish.startsWith("B")){
				return appearance1282Secondary;
			}else{
				return appearance1282Default;
			}
		}else if(modeValue==5122){
			if((loadedMetalFinish!=null&&loadedMetalFinish.startsWith("A")|loadedMetalFinish.startsWith("T")|loadedMetalFinish.startsWith("V")|loadedMetalFinish.startsWith("J"))){
				return appearance5122Primary;
			}else if(loadedMetalFinish!=null&&loadedMetalFinish.startsWith("B")){
				return appearance5122Secondary;
			}else{
				return appearance5122Default;
			}
		}else if(modeValue==5378){
			if((loadedMetalFinish!=null&&loadedMetalFinish.startsWith("A")|loadedMetalFinish.startsWith("T")|loadedMetalFinish.startsWith("V")|loadedMetalFinish.startsWith("J"))){
				return appearance5378Primary;
			}else if(loadedMetalFinish!=null&&loadedMetalFinish.startsWith("B")){
				return appearance5378Secondary;
			}else{
				return appearance5378Default;
			}
		}else if(modeValue==5634){
			if((loadedMetalFinish!=null&&loadedMetalFinish.startsWith("A")|loadedMetalFinish.startsWith("T")|loadedMetalFinish.startsWith("V")|loadedMetalFinish.startsWith("J"))){
				return appearance5634Primary;
			}else if(loadedMetalFinish!=null&&loadedMetalFinish.startsWith("B")){
				return appearance5634Secondary;
			}else{
				return appearance5634Default;
			}
		}else if(modeValue==5890){
			if((loadedMetalFinish!=null&&loadedMetalFinish.startsWith("A")|loadedMetalFinish.startsWith("T")|loadedMetalFinish.startsWith("V")|loadedMetalFinish.startsWith("J"))){
				return appearance5890Primary;
			}else if(loadedMetalFinish!=null&&loadedMetalFinish.startsWith("B")){
				return appearance5890Secondary;
			}else{
				return appearance5890Default;
			}
		}else if(modeValue==6146){
			if((loadedMetalFinish!=null&&loadedMetalFinish.startsWith("A")|loadedMetalFinish.startsWith("T")|loadedMetalFinish.startsWith("V")|loadedMetalFinish.startsWith("J"))){
				return appearance6146Primary;
			}else if(loadedMetalFinish!=null&&loadedMetalFinish.startsWith("B")){
				return appearance6146Secondary;
			}else{
				return appearance6146Default;
			}
		}else if(modeValue==6402){
			if((loadedMetalFinish!=null&&loadedMetalFinish.startsWith("A")|loadedMetalFinish.startsWith("T")|loadedMetalFinish.startsWith("V")|loadedMetalFinish.startsWith("J"))){
				return appearance6402Primary;
			}else if(loadedMetalFinish!=null&&loadedMetalFinish.startsWith("B")){
				return appearance6402Secondary;
			}else{
				return appearance6402Default;
			}
		}else if(modeValue==4100){
			if((loadedMetalFinish!=null&&loadedMetalFinish.startsWith("A")|loadedMetalFinish.startsWith("T")|loadedMetalFinish.startsWith("V")|loadedMetalFinish.startsWith("J"))){
				return appearance4100Primary;
			}else if(loadedMetalFinish!=null&&loadedMetalFinish.startsWith("B")){
				return appearance4100Secondary;
			}else{
				return highlightAppearance;
			}
		}else if(modeValue==4612){
			if((loadedMetalFinish!=null&&loadedMetalFinish.startsWith("A")|loadedMetalFinish.startsWith("T")|loadedMetalFinish.startsWith("V")|loadedMetalFinish.startsWith("J"))){
				return appearance4612Primary;
			}else if(loadedMetalFinish!=null&&loadedMetalFinish.startsWith("B")){
				return appearance4612Secondary;
			}else{
				return appearance4612Default;
			}
		}else if(modeValue==8192){
			if((loadedMetalFinish!=null&&loadedMetalFinish.startsWith("A")|loadedMetalFinish.startsWith("T")|loadedMetalFinish.startsWith("V")|loadedMetalFinish.startsWith("J"))){
				return appearance8192Primary;
			}else if(loadedMetalFinish!=null&&loadedMetalFinish.startsWith("B")){
				return appearance8192Secondary;
			}else{
				return appearance8192Default;
			}
		}else if(modeValue==264){
			return appearance264;
		}else if(modeValue==520){
			return appearance520;
		}else if(modeValue==776){
			return appearance776;
		}else if(modeValue==2){
			return appearance2;
		}else if(modeValue==2824){
			return appearance2824;
		}else if(modeValue==3080){
			return appearance3080;
		}else if(modeValue==41488){
			return appearance41488;
		}else if(modeValue==40976){
			return appearance40976;
		}else if(modeValue==42000){
			return appearance42000;
		}else if(modeValue==43024){
			return appearance43024;
		}else if(modeValue==256){
			return appearance256;
		}else if(modeValue==2577){
			return OUTLINE_APPEARANCE;
		}else if(modeValue==3329){
			return appearance3329;
		}else if(modeValue==1179648){
			// Any value without a branch falls back to defaultAppearance instead of returning
			// null.
			return appearance1179648;
		}else{
			return defaultAppearance;
		}
	}

	/**
	 * Converts Vector Euler angles from degrees to an angle axis
	 * @param originalRotation3 - the Vector to be converted
	 * @return The same rotational data as an AngleAxis4f
	 */
	public static AxisAngle4f eulerToAxisAngle(Vector3f originalRotation3){
		Transform3D current=new Transform3D();

		// Degrees are turned into radians and the rotations are composed as X·Y·Z by
		// right-multiplying. Zero components are skipped, which leaves those factors as identity.
		if(originalRotation3.x!=0){
			current.rotX(originalRotation3.x*(Math.PI/180));
		}
		if(originalRotation3.y!=0){
			Transform3D r2=new Transform3D();
			r2.rotY(originalRotation3.y*(Math.PI/180));
			current.mul(r2);
		}
		if(originalRotation3.z!=0){
			Transform3D r3=new Transform3D();
			r3.rotZ(originalRotation3.z*(Math.PI/180));
			current.mul(r3);
		}
		Quat4f quat = new Quat4f();
		current.get(quat);

		AxisAngle4f newAngle = new AxisAngle4f();

		newAngle.set(quat);


		return newAngle;
	}

	public static double toDegrees(double rads) {
		// The factor is 180/π, and the result is then folded by normalizeAngle. For example, 2.5π
		// radians gives 450 and then 90, while -2.5π gives -90, keeping the sign.
		double degs=rads*57.29577951308232;
		degs=normalizeAngle(degs);

		return degs;
	}

	public static final double normalizeAngle(final double angle) {
		// Results lie strictly between -360 and 360 and keep the sign of the input. For example,
		// 370 gives 10, -370 gives -10, and 360 gives 0. A NaN fails both comparisons and returns
		// 0.
		if (angle > 0d) {
			if (angle >= 360d) {
				return angle % 360d;
			} else {
				return angle;
			}
		} else if (angle < 0d) {
			if (angle <= -360d) {
				return angle % -360d;
			} else {
				return angle;
			}
		} else {
			return 0d;
		}
	}

}
