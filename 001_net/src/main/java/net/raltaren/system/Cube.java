package net.raltaren.system;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;

import java.io.Externalizable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.OrientedShape3D;
import javax.media.j3d.Transform3D;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Base class for the 3D modules: provides the volumes / cubes.
 */
public abstract class Cube extends Component2 implements Externalizable {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 0L;

	/** Standard module size. */
    protected static int size=8;
    
    /** The Constant identityRotation. */
    final static AxisAngle4f identityRotation = new AxisAngle4f();

    /** The Constant flipRotation: 180 degrees around the y axis. */
    final static AxisAngle4f flipRotation = new AxisAngle4f(0,1,0,(float)Math.PI);

    /** The vertices. */
    protected Point3f vertices[] = null;

	/** After a corner had been created and added as a child, it will be stored here. */
    protected Knot2 corners[] = null;

    /** The corner angles. */
    protected int cornerAngles[] = { 0,0,180,180,  0,0,180,180 };
    
    /** Face bits in the order of the geometry children of the shape group. */
    final static int[]  faceBits={1,2,4,8,16,32,64,128};
    
    /** The shape group. */
    SceneGroup shapeGroup;
    
    /** Keeps the side information; 1 swaps the faces 4 and 8. */
    protected int side;
    
    /** Bitmask of the faces that are available. */
    protected int faces;

    /** Stores the connection state in a bitmask. */
    protected int state;

    /** The disabled flag. */
    protected boolean disabled = false;

    /** When set, corners are not linked and the module is not pickable. */
    protected boolean locked2 = false;

    /** The mode bits of the module. */
    protected int mode = 0;
    
    /** The pick side. */
    protected int pickSide = 0;
    
    /** Flags selecting the knot slots used for G_ children. */
    protected int flags = 0;

    /** Option state: 2577 while the PB0301 option is set, else 2561. */
    int optionState = 2561;
    
    /** Set when the restored state holds no corners. */
    boolean needsInit = false;

    /** Current code of the B_ shape cycle. */
    static String codeSeq ="";

    /**
	 * Constructor for class loader.
	 */
	public Cube() {
	}

	/** Creates dimensions, sides, location and orientation for the Cube.
     * 
     * @param w the w
     * @param h the h
     * @param d the d
     * @param rotation the rotation
     * @param position the position
     * @param appearanceCode the appearance code
     * @param side the side
     */
    public Cube(float w, float h, float d, AxisAngle4f rotation,
                     Vector3f position,int appearanceCode, int side) {

        // Dimensions and side are set first so createShape and updateShape, called from
        // buildGraph, see them.
        width=w;
        height=h;
        depth=d;
        // Rotation and position are kept by reference, so the shared identityRotation and
        // flipRotation passed in by loadChildren must not be modified through a cube.
        this.rotation=rotation; 
        this.position=position;
        this.appearanceCode=appearanceCode;
        this.side=side;
        setCapability(6);
        
        buildGraph(0);
        // The transform is applied once the graph exists; a null rotation or position leaves that
        // part unchanged.
        if (rotation!=null)transform.setRotation(rotation);
        if (position!=null)transform.setTranslation(position);
        outerGroup.setTransform(transform);
    }

    @Override
    protected void buildGraph(int id) {
        super.buildGraph(id);
        createShape();
        updateShape(true);
        if (needsInit)
            setCorners(0,null,null);
    }

    /** override-blueprint: create the shape(s). */
    protected abstract void createShape();

    /** override-blueprint: update outer/grouped shape of Cube. */
    protected abstract void updateShape(boolean init);

    /**
     * Adds the face geometry.
     */
    protected void addFaceGeometry(){

		OrientedShape3D leftPart = new OrientedShape3D();
		leftPart.setAppearance(Appearances.faceAppearance);
		leftPart.setAlignmentAxis(1,0,0);
		
		float ex=0, ey=0, ez=0;
		int[] is = { 0,1,2,3 }; 

		int cornerCount=is.length;
		GeometryInfo gi = new GeometryInfo(GeometryInfo.QUAD_ARRAY);
		Point3f[] cp = new Point3f[cornerCount];
		for (int no=0; no<cornerCount; no ++){
			// The quad uses vertices 0 to 3 in that order, as the same Point3f objects.
			cp[no]=vertices[is[no]]; 
			ex+=cp[no].x; 
			ey+=cp[no].y; 
			ez+=cp[no].z;
		}
		gi.setCoordinates(cp);
		NormalGenerator ng = new NormalGenerator();
		// Normals are generated on the GeometryInfo before the array is taken from it.
		ng.generateNormals(gi);
		GeometryArray ga = gi.getGeometryArray(false,false,false);

		ga.setCapability(18);
		ga.setCapability(0);
		ga.setCapability(8);
		
		leftPart.setGeometry(ga);
		innerGroup.addChild(leftPart);
	}

    /**
     * Gets the number of sides.
     * 
     * @return the face count
     */
    public int getFaceCount(){
    	return 15;
    }

    /**
     * Sets the highlight (does nothing here).
     *
     * @param pState the state
     */
    public void setHighlight(boolean pState){
    }

    /**
     * Adds an option to the knots and to the children on the given faces.
     *
     * @param faces the faces
     * @param option the option
     * @param e the e
     */
    public void addOptionToFaces(int faces, Option option,CompoundEdit e){

		/* remember state here */
		if (option.getCode().equals("PB0301"))
			optionState=2577;

		Enumeration en=getComponents();
		while (en.hasMoreElements()){
			Component2 child=(Component2)en.nextElement();
			
			// Knot2 children get the option whatever faces is; other children only when their
			// layer shares a bit with faces.
			if (child instanceof Knot2){
				child.addOption(option,e);
			}
			else
			if ( (child.layer & faces) != 0 ){ /* accept only selected faces for adding */
				child.addOption(option,e);
			}
		}
    }

    /**
     * Removes an option from the knots and from the children on the given faces.
     *
     * @param faces the faces
     * @param option the option
     * @param e the e
     */
    public void removeOptionFromFaces(int faces, Option option,CompoundEdit e){

		/* remember state here */
		if (option.getCode().equals("PB0301"))
			optionState=2561;

        Enumeration en=getComponents();
		while (en.hasMoreElements()){
			Component2 child=(Component2)en.nextElement();

			if (child instanceof Knot2){
				child.removeOption(option,e);
			}
			else
			if ( (child.layer & faces) != 0 ){ /* accept only selected faces for removing*/
				child.removeOption(option,e);
			}
		}
    }

    /**
     * Sets the corner knots.
     * 
     * @param state the state
     * @param knots knot array. If present, knots will replace existing. if null, re/create.
     * @param e the e
     */
    public void setCorners(int state,Knot2[] knots, CompoundEdit e){
        for (int no=0; no<8; no ++) {
            // A given knot replaces the corner without being added as a child. A null entry or
            // null array creates a fresh corner through createCorner, which does add it. corners
            // must already hold 8 entries, and knots too when given.
            if (knots != null && knots[no] != null)
                corners[no]=knots[no];
            else createCorner(no, 0, e);
        }
    }

    /**
     * Creates a corner of given number.
     * 
     * @param i the i
     * @param flags the flags
     * @param e the e
     */
    protected void createCorner(int i, int flags, CompoundEdit e){
        corners[i] = new Knot2(6, flags, 50);
        corners[i].buildChildren(); /* manually got to build its children */
        addC(corners[i],e);
    }

    /**
     * moves the corners on the given face from this module to the given other module.
     * 
     * @param face the face
     * @param other the other
     * @param e the e
     */
    protected void moveCornersTo(int face, Cube other, CompoundEdit e){

		Enumeration en=getComponents();
		while (en.hasMoreElements()){

			Object next=en.nextElement();
			/* move only knots/corners that are on the given face */
			if (next instanceof Knot2 &&
				( (face==4 && 
				   (
					(next==corners[0])
					| (next==corners[3])
					| (next==corners[4])
					| (next==corners[7]) ))
				|
				  (face==8 && 
				   (
					(next==corners[1])
					| (next==corners[2])
					| (next==corners[5])
					| (next==corners[6]) ))
				|
				  (face==2 && 
				   (
					(next==corners[4])
					| (next==corners[5])
					| (next==corners[6])
					| (next==corners[7]) ))
				|
				  (face==1 && 
				   (
					(next==corners[0])
					| (next==corners[1])
					| (next==corners[2])
					| (next==corners[3]) ))
				))
				{
					removeC((Knot2)next,e);
					other.addC((Knot2)next,e);
				}
		}
    }

    /** Synchronizes corner position/rotation with cube. */
    protected void updateCorner(int no){
    	// x offset: angle 0 gives +3, 180 gives -3, anything else 0. With the default angles,
    	// corners 0, 1, 4 and 5 move +3 and 2, 3, 6 and 7 move -3. The angle is then applied as a
    	// y rotation in degrees.
    	float depth=cornerAngles[no] == 0 ? 3.0f
    			: (cornerAngles[no] == 180 ? -3.0f : 0);
    	corners[no].setPosition(vertices[no].x+depth, vertices[no].y, vertices[no].z);
    	corners[no].setRotationDegrees(0, cornerAngles[no], 0);
    }

    /**
     * Connect two cubes on their sides.
     * 
     * @param left left neighbour
     * @param right right neighbour
     * @param e the e
     */
    protected void connectSides(Cube left, Cube right, CompoundEdit e){
    	if (left != null && right != null){

    		// faceRemove toggles rather than clears, so left is expected to have face 1 and right
    		// face 4 set. The checks below read the neighbours' bits after that change. Mask 10
    		// toggles bits 2 and 8 in one edit.
    		left.faceRemove(1, e);
    		right.faceRemove(4, e);
    		faceXOr(10, e); /* invert both plates */

    		if ((left.faces & 4)!= 0){
    			onFaceAdded(54, e);
    		}

    		/* add if either side had a face */
    		if ((left.faces & 8)!= 0 ||
    				(right.faces & 2)!= 0){
    			onFaceAdded(58, e);
    		}

    		if ((right.faces & 1)!= 0){
    			onFaceAdded(57, e);
    		}

    		onLabelSet(56, Appearances.getLabelCode(),e);

    		onFaceCleared(50, e);

    	}
		else if (left != null){

			left.faceRemove(1, e);
			faceXOr(2, e);

			if ((left.faces & 4)!= 0){
				onFaceAdded(54, e);
			}

			if ((left.faces & 8)!= 0){
				onFaceAdded(58, e);
			}

			onFaceCleared(50, e);
		}

		else if (right != null){

			right.faceRemove(4, e);
			// Only this branch carries corners over: right's knots on face 4 (corners 0, 3, 4 and
			// 7) become children of this cube.
			right.moveCornersTo(4,this,e);

			faceXOr(8, e);

			if ((right.faces & 1)!= 0){
				onFaceAdded(57, e);
			}

			if ((right.faces & 2)!= 0){
				onFaceAdded(58, e);
			}

			onLabelSet(56, Appearances.getLabelCode(),e);
		}
    }

    /**
     * Transfers corners of this cube to the neighbour cube on the given face.
     * The slot contents (except N2) are copied into the neighbour's corners.
     * 
     * @param face the face
     * @param e the e
     */
    protected void transferCorners(int face, CompoundEdit e){

		// The neighbour is looked up with the opposite face, 1 with 2 and 4 with 8; any other face
		// passes 0. Only faces 1 and 4 move anything.
		Cube neighbour=Appearances.getNeighbour(this,face, face == 1 ? 2 : (face==4 ? 8 : 0));
		if (neighbour!=null){

			Enumeration en=getComponents();
			while (en.hasMoreElements()){
				Object next=en.nextElement();

				if (next instanceof Knot2){

					if (face==1){

						int nos[]={0,1,2,3};

						for (int n=0; n < nos.length; n ++){
							if (next==corners[nos[n]]){
								Knot2 from=(Knot2)next;
								int target=nos[n]==0 ? 4 : (nos[n]==1 ? 5 : (nos[n]==2 ? 6 : 7) );
								/* [0]->[4]
								 * [1]->[5]
								 * [2]->[6]
								 * [3]->[7] */
								for (int slot2=0; slot2 < from.slots.length; slot2 ++){
									// N2 slots are skipped, so the neighbour keeps its own N2
									// child there. Every other slot, empty ones included,
									// overwrites the neighbour's.
									if ((from.slots[slot2] instanceof N2)) continue;

									neighbour.corners[target].setChild(slot2,from.slots[slot2],e);
								}

								// From here both cubes refer to the neighbour's knot at this
								// corner, and the old knot is detached.
								corners[nos[n]]=neighbour.corners[target];
								removeC(from,e);

							}
						}
					}

					else if (face==4){

						int[] nos={0,4,7,3};
						for (int n=0; n < nos.length; n ++){
							if (next==corners[nos[n]]){
								Knot2 kt=(Knot2)next;

								int target=nos[n]==0 ? 1 : (nos[n]==4 ? 5 : (nos[n]==7 ? 6 : 2));

								/* [0]->[1]
								 * [4]->[5]
								 * [7]->[6]
								 * [3]->[2] */
								for (int sm=0; sm < kt.slots.length; sm ++){
									if ((kt.slots[sm] instanceof N2)) continue;

									neighbour.corners[target].setChild(sm, kt.slots[sm],e);

								}
								corners[nos[n]]=neighbour.corners[target];
								removeC(kt,e);

							}
						}
					}
				}
			}
		}
    }

    /**
     * Resets the cube (does nothing here).
     */
    public void reset(){
    }

    /** Returns the tag of the first F_, F2 or FR child.
     * 
     * @return label
     */
    public String getLabel(){
    	Enumeration en=getComponents();
    	while (en.hasMoreElements()){

    	    Object child=en.nextElement();
    	    if (child instanceof F_ | child instanceof F2 | child instanceof FR)
    	        return ((Component2)child).tag;
    	}
    	return null;
    }

    /** Returns the tag of a child whose two-letter prefix is contained in the given text.
     * 
     * @param activationTag the activation tag
     * @return tag
     */
    public String findChildByPrefix(String activationTag){

		if (childGroup != null) {
			Enumeration en=childGroup.getAllChildren();
			while (en.hasMoreElements()){
                final Component2 child=(Component2)en.nextElement();
                // Only tags of six or more characters count, and their first two letters may
                // appear anywhere in activationTag.
                if (child.tag != null &&
                        child.tag.length() >= 6 &&
                        activationTag.indexOf(child.tag.substring(0, 2)) != -1){
                    return child.tag;
                }
			}
		}
		return null;
    }

    /**
     * Checks whether the given face can be removed.
     * 
     * @param face the face
     * @return true, if successful
     */
    protected abstract boolean canRemoveFace(int face);

    /**
     * Applies the given face.
     * 
     * @param face the face
     */
    protected abstract void applyFace(int face);


    /** Checks whether the given child can be deleted.
    * 
    * @param child the child
    * @return true, if successful
    */
    protected boolean canDelete(Component2 child){

		// B_, BE, BL, D_ and the F types are always deletable; N2, I_ and unlisted types never
		// are.
		if ((child instanceof B_ ) |
			(child instanceof BE) | (child instanceof BL)) return true;

		else if ( child instanceof S2 ){
			// hasFace always returns false here, so this test matters only where a subclass
			// overrides it.
			if (hasFace(816)) return false;

			if ((state & 8)!=0 &&
				child.layer == 8){
				Cube cu=Appearances.getNeighbour(this, 8, 4);
				if (cu!=null && cu.hasFace(816)) return false;
			}
			return true;
		}
		else
			if ( (child instanceof D_)) return true;
		else if (child instanceof F_ | child instanceof F2 | child instanceof FR)
			return true;

		else if ( (child instanceof G_) ){

			// Only the first layer bit found, in the order 4, 8, 1, 2, decides. The G_ stays when
			// the blocking child exists there.
			if ((child.layer & 4) != 0 ){
				if (!hasChildOfType(4,S2.class)) return true;}
			else if ((child.layer & 8) != 0 ){
				if (!hasChildOfType(8,S2.class)) return true;}
			else if ((child.layer & 1) != 0 ){
				if (!hasChildOfType(1,B_.class)) return true; }
			else
				if ((child.layer & 2) != 0 )
				{ if (!hasChildOfType(2,B_.class)) return true; }
		}

		else if ( (child instanceof M_) ){
			// An M_ child is deletable only while no G_ shares any of its layer bits.
			if (!hasSpecialOfType( child.layer, G_.class)) return true;
		}
		else if ( (child instanceof N2 |
					child instanceof I_) )
			{ return false;
		}
		return false;
    }

    /**
     * Called when a child is selected (does nothing here).
     *
     * @param selected the selected
     */
    public void onChildSelected(Component2 selected){
    }

    /** Cycles through codeSeq and sets the matching geometries on a B_ child.
     * 
     * @param selected the selected
     */
    protected void cycleSuffix(Component2 selected){
    	if (selected instanceof B_){
    		int codeLength=codeSeq.length();
    		selected.shapes[0].setGeometry(Appearances.
    				loadGeometry(codeLength==0?"B_":"B_KD"+codeSeq,7,selected));
    		selected.shapes[1].setGeometry(Appearances.
    				loadGeometry(codeLength==0?"B__1":"B_KD"+codeSeq+"_1",7,selected));
    	}
    	// codeSeq advances only after the geometry was loaded, so each call uses the code current
    	// on entry. The first call loads "B_" and "B__1", the next "B_KD0001" and "B_KD0001_1".
    	// The digits count 0-2, 0-2, 0-1, 0-1, giving 36 states with "" in place of "0000". After
    	// "2211", or from any unlisted value, it returns to "". codeSeq is static, so the cycle is
    	// shared by all cubes, and it advances even when selected is not a B_.
    	codeSeq=codeSeq.equals("") ? "0001" :
    	codeSeq.equals("0001") ? "0010" :
    	codeSeq.equals("0010") ? "0011" :
    	codeSeq.equals("0011") ? "0100" :
    	codeSeq.equals("0100") ? "0101" :
    	codeSeq.equals("0101") ? "0110" :
    	codeSeq.equals("0110") ? "0111" :
    	codeSeq.equals("0111") ? "0200" :
    	codeSeq.equals("0200") ? "0201" :
    	codeSeq.equals("0201") ? "0210" :
    	codeSeq.equals("0210") ? "0211" :
    	codeSeq.equals("0211") ? "1000" :
    	codeSeq.equals("1000") ? "1001" :
    	codeSeq.equals("1001") ? "1010" :
    	codeSeq.equals("1010") ? "1011" :
    	codeSeq.equals("1011") ? "1100" :
    	codeSeq.equals("1100") ? "1101" :
    	codeSeq.equals("1101") ? "1110" :
    	codeSeq.equals("1110") ? "1111" :
    	codeSeq.equals("1111") ? "1200" :
    	codeSeq.equals("1200") ? "1201" :
    	codeSeq.equals("1201") ? "1210" :
    	codeSeq.equals("1210") ? "1211" :
    	codeSeq.equals("1211") ? "2000" :
    	codeSeq.equals("2000") ? "2001" :
    	codeSeq.equals("2001") ? "2010" :
    	codeSeq.equals("2010") ? "2011" :
    	codeSeq.equals("2011") ? "2100" :
    	codeSeq.equals("2100") ? "2101" :
    	codeSeq.equals("2101") ? "2110" :
    	codeSeq.equals("2110") ? "2111" :
    	codeSeq.equals("2111") ? "2200" :
    	codeSeq.equals("2200") ? "2201" :
    	codeSeq.equals("2201") ? "2210" :
    	codeSeq.equals("2210") ? "2211" :
    	"";
    }

    /** Returns the child's name + " löschen" if the child can be deleted.
     * 
     * @param child the child
     * @return the delete label
     */
    protected String getDeleteLabel(Component2 child){

    	boolean can=canDelete(child);

    	// Returns null, not an empty label, when the child cannot be deleted.
    	return can? System180.getName(child)+" löschen" : null;
    }

    /**
     * Fills the child unless it has the appearance code 2561.
     *
     * @param child the child
     */
    public void fillChild(Component2 child){
        // Children with appearance code 2561 are left unfilled.
        if (child.appearanceCode != 2561) {
            Appearances.fill(child);
        }
    }

    /**
     * Deletes the child (and for M_ all children on its layer) as one undoable edit.
     *
     * @param child the child
     */
    public void deleteChild(Component2 child){
        if (canDelete(child)) {
            // The selection is cleared before any child is removed.
            Appearances.setSelection(null);
            CompoundEdit edit = new CompoundEdit();
            removeC(child, edit);
            if (child instanceof M_) {
                int layer = child.layer;
                Enumeration en=getComponents();
                while (en.hasMoreElements()){
                    Component2 other=(Component2)en.nextElement();
                    // Every child whose layer contains all bits of the M_ child's layer goes with
                    // it; an M_ on layer 0 would take every child. The M_ itself was already
                    // removed above.
                    if ((other.layer & layer) == layer) {
                        removeC(other, edit);
                    }
                }
            }
            // end() must come before posting, because a CompoundEdit still in progress cannot be
            // undone.
            edit.end();
            System180.undoSupport.postEdit(edit);
            Appearances.updateView(false);
        }
    }

    /**
     * Applies the current tool mode (DL, FI, CM) to the child.
     *
     * @param child the child
     * @return true, if a tool was applied
     */
    public boolean handleTool(Component2 child){
        String toolMode = Appearances.getToolMode();
        if (toolMode.equals("DL")) {
            deleteChild(child);
            return true;
        }
        if (toolMode.equals("FI")) {
            fillChild(child);
            return true;
        }
        if (toolMode.equals("CM")) {
            cycleSuffix(child);
            return true;
        }
        return false;
    }

    @Override
    public void updateGraphics() {
    }

    /**
     * Rotates the point by the cube's rotation and rounds it.
     *
     * @param point the point
     */
    public void rotatePoint(Point3f point){
        Transform3D rot = new Transform3D();
        rot.setRotation(rotation);
        rot.transform(point);
        point.x = Math.round(point.x);
        point.y = Math.round(point.y);
        point.z = Math.round(point.z);
    }

    /**
     * Checks the given size for the given face.
     *
     * @param value the value
     * @param face the face
     * @return true, if successful
     */
    public abstract boolean checkSize(float value, int face);

    /**
     * Gets the child codes for the given face.
     *
     * @param face the face
     * @return the codes
     */
    public String[] getChildCodes(int face){
        return new String[0];
    }

    /**
     * Connects another module.
     *
     * @param other the other
     * @param face the face
     * @param otherFace the other face
     * @param edit the edit
     * @return the result
     */
    public int connect(Cube other, int face, int otherFace, CompoundEdit edit){
        return 0;
    }

    /**
     * Removes all G_ children without an edit.
     */
    public void removeGChildren(){
        Enumeration en=getComponents();
        while (en.hasMoreElements()){
            Object next=en.nextElement();
            if (next instanceof G_) {
                // The null edit makes this removal non-undoable.
                removeC((G_) next, null);
            }
        }
    }

    /**
     * Updates the side suffix of the given child according to its layer.
     *
     * @param child the child
     * @param edit the edit
     */
    public void setSide(Component2 child, CompoundEdit edit){
        if (child.layer == 4) {
            updateSideSuffix(child, null, this, edit);
        } else if (child.layer == 8) {
            updateSideSuffix(child, this, Appearances.getNeighbour(this, 8, 4), edit);
        }
    }

    /**
     * Updates the side suffixes of the S2 children and of the D_ children on the given layer.
     *
     * @param face the face
     * @param other the other
     * @param edit the edit
     */
    public void updateSideSuffixes(int face, Cube other, CompoundEdit edit){
        Enumeration en=getComponents();
        while (en.hasMoreElements()){
            Object next=en.nextElement();
            // Because && binds tighter than |, this matches every S2 child on any layer, but D_
            // children only when their layer equals face.
            if (next instanceof S2 | next instanceof D_ && ((Component2) next).layer == face) {
                updateSideSuffix((Component2) next, this, other, edit);
            }
        }
    }

    /**
     * Sets the suffix of an S2 child and of the neighbouring S2 children.
     *
     * @param child the child
     * @param first the first cube
     * @param second the second cube
     * @param edit the edit
     */
    protected void updateSideSuffix(Component2 child, Cube first, Cube second, CompoundEdit edit){
        Component2 firstChild = null;
        Component2 secondChild = null;
        String firstSuffix = "_";
        String secondSuffix = "_";
        if (second != null && !(second instanceof EA)) {
            secondChild = second.getFaceChild(8);
            if (child instanceof S2 && secondChild instanceof S2) {
                // Each half of the suffix defaults to "_". It becomes "V" next to an EC, otherwise
                // "D" for a double-width child, else "B".
                secondSuffix = second instanceof EC ? "V" : ((S2) child).doubleWidth ? "D" : "B";
            }
        }
        // The first half is computed only for children on layer 8; a layer-4 child keeps "_".
        if (child.layer == 8 && first != null && !(first instanceof EA)) {
            firstChild = first.getFaceChild(4);
            if (child instanceof S2 && firstChild instanceof S2) {
                firstSuffix = first instanceof EC ? "V" : ((S2) child).doubleWidth ? "D" : "B";
            }
        }
        if (child instanceof S2) {
            boolean firstMirrored = (first instanceof EL && first.side == 1) | (first instanceof EE && first.side == 1);
            boolean secondMirrored = (second instanceof EL && second.side == 1) | (second instanceof EE && second.side == 1);
            // The halves swap when the relevant cube is an EL or EE with side 1: first "B" and
            // second "_" give "B_", mirrored "_B". "__" becomes the empty suffix.
            String suffix = ((child.layer == 4 && secondMirrored) | (child.layer == 8 && firstMirrored))
                    ? secondSuffix + firstSuffix : firstSuffix + secondSuffix;
            if (suffix.equals("__")) {
                suffix = "";
            }
            ((S2) child).setSuffix(suffix, edit);
        }
        if (firstChild instanceof S2) {
            Cube owner = firstChild.getCube();
            // The neighbouring S2 gets the suffix on the side facing this child: 8 normally, 4
            // when its owner is mirrored. The second child does the reverse.
            boolean mirrored = (owner instanceof EL && owner.side == 1) | (owner instanceof EE && owner.side == 1);
            ((S2) firstChild).setSideSuffix(mirrored ? 4 : 8, firstSuffix, edit);
        }
        if (secondChild instanceof S2) {
            Cube owner = secondChild.getCube();
            boolean mirrored = (owner instanceof EL && owner.side == 1) | (owner instanceof EE && owner.side == 1);
            ((S2) secondChild).setSideSuffix(mirrored ? 8 : 4, secondSuffix, edit);
        }
    }

    /**
     * Adds the face unless an M_ child already exists on it.
     *
     * @param face the face
     * @param edit the edit
     */
    public void ensureFace(int face, CompoundEdit edit){
        Enumeration en=getComponents();
        while (en.hasMoreElements()){
            Component2 child=(Component2)en.nextElement();
            // Only an M_ on exactly this layer prevents adding the face.
            if (child instanceof M_ && child.layer == face) {
                return;
            }
        }
        onFaceAdded(face, edit);
    }

    /** Called when a face is added (does nothing here). */
    protected void onFaceAdded(int face, CompoundEdit edit){
    }

    /** Called when a label is set on a face (does nothing here). */
    protected void onLabelSet(int face, String label, CompoundEdit edit){
    }

    /** Called when a face is cleared (does nothing here). */
    protected void onFaceCleared(int face, CompoundEdit edit){
    }

    /**
     * Loads the children for the selected code and applies its level.
     *
     * @param faceMask the face mask
     * @param edit the edit
     */
    public void applySelectedCode(int faceMask, CompoundEdit edit){
        String code = Appearances.getSelectedCode();
        loadChildren(code, edit);
        if (Appearances.getOptionMode() == 2577) {
            addOptionToFaces(faceMask, Appearances.selectedOption, edit);
        }
        // The level comes from the same four digits loadChildren parses, so code needs at least
        // six characters.
        moveToLevel(Integer.parseInt(code.substring(2, 6)), 1);
    }

    /**
     * Adds a face (does nothing here).
     *
     * @param mask the mask
     * @param edit the edit
     */
    public void faceAdd(int mask, CompoundEdit edit){
    }

    /**
     * Toggles the face bits and removes all children on these faces.
     *
     * @param mask the mask
     * @param edit the edit
     */
    public void faceRemove(int mask, CompoundEdit edit){
        // Because of the XOR, calling this on an absent face sets its bit. Children sharing any
        // bit with mask are removed.
        faceXOr(mask, edit);
        Enumeration en=getComponents();
        while (en.hasMoreElements()){
            Component2 child=(Component2)en.nextElement();
            if ((child.layer & mask) != 0) {
                removeC(child, edit);
            }
        }
    }

    /**
     * Sets the connection state (undoable).
     *
     * @param newState the new state
     * @param edit the edit
     */
    public void setCState(int newState, CompoundEdit edit){
        if (edit != null) {
            try {
                Class[] cls={int.class,CompoundEdit.class};
                Object[] redoArgs={newState,null};
                // The undo arguments capture the current state, so this must run before the
                // assignment below. Undo restores the old value and redo reapplies newState, both
                // with a null edit so replaying records nothing.
                Object[] undoArgs={state,null};
                Method m=getClass().getMethod("setCState",cls);
                edit.addEdit(new MethodUndoEdit(this,m,undoArgs,redoArgs));
            }
            catch (NoSuchMethodException ex) {
                ex.printStackTrace();
            }
            catch (SecurityException ex) {
                ex.printStackTrace();
            }
        }
        state = newState;
    }

    /**
     * Toggles the face bits (undoable).
     *
     * @param mask the mask
     * @param edit the edit
     */
    public void faceXOr(int mask, CompoundEdit edit){
        // The bits are toggled first and also when edit is null; only the recording depends on
        // edit.
        faces ^= mask;
        if (edit != null) {
            try {
                Class[] cls={int.class,CompoundEdit.class};
                Object[] args={mask,null};
                Method m=getClass().getMethod("faceXOr",cls);
                // XOR is its own inverse, so the same method and arguments serve as undo and redo:
                // toggling mask 4 twice restores the original bits.
                edit.addEdit(new MethodUndoEdit(this,m,m,args,args));
            }
            catch (NoSuchMethodException ex) {
                ex.printStackTrace();
            }
            catch (SecurityException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns bits for the S2 and D_ children on the given faces.
     *
     * @param face the face
     * @return the bits
     */
    public int getSideBits(int face){
        int bits = 0;
        Enumeration en=getComponents();
        while (en.hasMoreElements()){
            Component2 child=(Component2)en.nextElement();
            if (child instanceof S2 && (child.layer & face) != 0) {
                // Only layers exactly 4 or 8 set bits: S2 gives 0x20 or 2, D_ gives 0x10 or 1. A
                // child whose layer merely shares a bit with face adds nothing. The continue keeps
                // an S2 from also being tested as a D_.
                bits = child.layer == 4 ? bits | 0x20 : child.layer == 8 ? bits | 2 : bits;
                continue;
            }
            if (child instanceof D_ && (child.layer & face) != 0) {
                bits = child.layer == 4 ? bits | 0x10 : child.layer == 8 ? bits | 1 : bits;
            }
        }
        return bits;
    }

    /**
     * Returns the side bits of face 8 combined with those of face 4
     * (taken from the neighbour if this cube has none).
     *
     * @return the side mask
     */
    public int getSideMask(){
        int bitsFace8 = getSideBits(8);
        int bitsFace4 = getSideBits(4);
        if (bitsFace4 == 0) {
            Cube neighbour = Appearances.getNeighbour(this, 4, 8);
            if (neighbour != null) {
                // The neighbour's face-8 bits are shifted into the face-4 nibble: its S2 on face 8
                // gives 2<<4 = 0x20, the same bit this cube's own S2 on face 4 sets.
                bitsFace4 = neighbour.getSideBits(8) << 4;
            }
        }
        // Face-4 bits sit in the upper nibble and face-8 bits in the lower, e.g. S2 on face 4 and
        // D_ on face 8 give 0x20|0x01 = 0x21.
        return bitsFace4 | bitsFace8;
    }

    /**
     * Same as getSideMask().
     *
     * @return the side mask
     */
    public int computeSideMask(){
        int bitsFace8 = getSideBits(8);
        int bitsFace4 = getSideBits(4);
        if (bitsFace4 == 0) {
            Cube neighbour = Appearances.getNeighbour(this, 4, 8);
            if (neighbour != null) {
                bitsFace4 = neighbour.getSideBits(8) << 4;
            }
        }
        return bitsFace4 | bitsFace8;
    }

    /**
     * Checks for a G_ child of this cube's width on the face, also at the neighbour for face 1.
     *
     * @param face the face
     * @return true, if found
     */
    public boolean hasGOnFace(int face){
        boolean found = hasGWithWidth(face, width);
        if (!found && (face & 1) != 0) {
            Cube neighbour = Appearances.getNeighbour(this, 1, 2);
            if (neighbour != null) {
                // 3 ^ face swaps bits 1 and 2, so face 1 is checked as face 2 on the neighbour.
                // Width is compared with exact float equality.
                found = neighbour.hasGWithWidth(3 ^ face, width);
            }
        }
        return found;
    }

    /**
     * Checks for a G_ child on the given layer with the given width.
     *
     * @param face the face
     * @param childWidth the child width
     * @return true, if found
     */
    public boolean hasGWithWidth(int face, float childWidth){
        Enumeration en=getComponents();
        while (en.hasMoreElements()){
            Component2 child=(Component2)en.nextElement();
            if (child instanceof G_ && child.layer == face && child.width == childWidth) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes all children of exactly the given class.
     *
     * @param type the type
     * @param edit the edit
     */
    public void removeCOfClass(Class type, CompoundEdit edit){
        Enumeration en=getComponents();
        while (en.hasMoreElements()){
            Component2 child=(Component2)en.nextElement();
            // The class match is exact; subclasses of type are kept.
            if (child.getClass().equals(type)) {
                removeC(child, edit);
            }
        }
    }

    /**
     * Removes all children whose tag starts with the two-letter prefix of the given code.
     *
     * @param code the code
     * @param edit the edit
     */
    protected void removeByPrefix(String code, CompoundEdit edit){
        Enumeration en=getComponents();
        while (en.hasMoreElements()){
            Component2 child=(Component2)en.nextElement();
            // code needs at least two characters; tags are matched by prefix, case-sensitively.
            if (child.tag != null && child.tag.startsWith(code.substring(0, 2))) {
                removeC(child, edit);
            }
        }
    }

    /**
     * Finishes an edit (does nothing here).
     *
     * @param edit the edit
     */
    public void finishEdit(CompoundEdit edit){
    }

    /**
     * Checks for the given face.
     *
     * @param face the face
     * @return false here
     */
    public boolean hasFace(int face){
        return false;
    }

    /**
     * Checks for a child on the given layer.
     *
     * @param layer the layer
     * @return true, if found
     */
    public boolean hasLayer(int layer){
        Enumeration en=getComponents();
        while (en.hasMoreElements()){
            if (((Component2)en.nextElement()).layer == layer) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the child on the given face; face 4 without own face is looked up at the neighbour.
     *
     * @param face the face
     * @return the child
     */
    public Component2 getFaceChild(int face){
        if (face == 4 && (faces & 4) == 0) {
            Cube neighbour = Appearances.getNeighbour(this, 4, 8);
            if (neighbour != null) {
                // 0xc ^ 4 is 8, so the neighbour is asked for its face-8 child, which never
                // redirects, ending the lookup after one hop.
                return neighbour.getFaceChild(0xc ^ face);
            }
            return null;
        }
        Enumeration en=getComponents();
        while (en.hasMoreElements()){
            Component2 child=(Component2)en.nextElement();
            if (child.layer == face) {
                return child;
            }
        }
        return null;
    }

    /**
     * Checks for a child of the given type on exactly the given layer.
     *
     * @param layer the layer
     * @param type the type
     * @return true, if found
     */
    public boolean hasChildOfType(int layer, Class type){
        Enumeration en=getComponents();
        while (en.hasMoreElements()){
            Component2 child=(Component2)en.nextElement();
            if (type.isInstance(child) && child.layer == layer) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks for a child of the given type sharing a bit with the given mask.
     *
     * @param mask the mask
     * @param type the type
     * @return true, if found
     */
    public boolean hasSpecialOfType(int mask, Class type){
        Enumeration en=getComponents();
        while (en.hasMoreElements()){
            Component2 child=(Component2)en.nextElement();
            if (type.isInstance(child) && (child.layer & mask) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first child of the given type sharing a bit with the given mask.
     *
     * @param mask the mask
     * @param type the type
     * @return the child
     */
    public Component2 findChildOfType(int mask, Class type){
        Enumeration en=getComponents();
        while (en.hasMoreElements()){
            Component2 child=(Component2)en.nextElement();
            if (type.isInstance(child) && (child.layer & mask) != 0) {
                return child;
            }
        }
        return null;
    }

    /** Creates a child for the given face.
     *
     * @param f f
     * @param name name
     * @param e the e
     * @return null here
     */
    protected Component2 createChild(int f, String name,CompoundEdit e){
        return null;
    }

    /** Gets the geometry child.
     * 
     * @param shapeIndex the shape index
     * @return the geometry child
     */
    public PolygonShape getGeometryChild(int shapeIndex){
		return (PolygonShape)shapeGroup.childSwitch.getChild(shapeIndex);
    }

    /** Returns the geometry child index for the given face; side 1 swaps faces 4 and 8. */
    protected int getCornerIndex(int side){

		if (this.side==1){
			// With side 1, faces 4 and 8 swap before the lookup, so face 4 resolves to geometry
			// child 3.
			side = side==4 ? 8 : (side == 8 ? 4 : side);
		}

    	for (int no=0; no < faceBits.length; no ++){
    		if (faceBits[no]==side) return no;
    	}
    	// Returns -1 for any value not in faceBits, such as a combined mask like 12; callers pass
    	// it straight to getChild.
    	return -1;
    }

    /** returns the world location of the center of the requested face.
     * 
     * @param face the face
     * @return corner point + transform
     */
    public Point3f getCornerPoint(int face){
    	int betreffendeCorner=getCornerIndex(face);
		Point3f cop=new Point3f(((PolygonShape)shapeGroup.childSwitch.getChild(betreffendeCorner)).getCenter());

		Transform3D trans=getTransform();
		// With no transform the local center is only rounded.
		if (trans != null){
			trans.transform(cop);
		}
		cop.x=Math.round(cop.x);
		cop.y=Math.round(cop.y);
		cop.z=Math.round(cop.z);
		return cop;
    }

    /** returns all vertices, transformed and rounded.
     * 
     * @return the vertices
     */
    public Point3f[] getVertices(){
		Point3f[] results=new Point3f[vertices.length];
		for (int no=0; no < vertices.length; no ++) {
			// The vertex is copied so the stored local vertices stay untouched. Math.round turns
			// 12.5 into 13 and -2.5 into -2.
			results[no]=new Point3f(vertices[no]);
			transform.transform(results[no]);

			results[no].x=Math.round(results[no].x);
			results[no].y=Math.round(results[no].y);
			results[no].z=Math.round(results[no].z);
		}
		return results;
    }

    /** returns one vertex, transformed and rounded. */
    public Point3f getVertex(int index){
    	Point3f pt=new Point3f(vertices[index]);
    	transform.transform(pt);
    	pt.x=Math.round(pt.x);
    	pt.y=Math.round(pt.y);
    	pt.z=Math.round(pt.z);
    	return pt;
    }

    /** returns the transformed coordinates of the geometry of the given face. */
    public Point3f[] getGeometryPoints(int fromWhichSide){

    	int betreffendeCorner=getCornerIndex(fromWhichSide);

    	Geometry geo=((PolygonShape)shapeGroup.childSwitch.getChild(betreffendeCorner)).getGeometry();

    	int count=((GeometryArray)geo).getVertexCount();
    	Point3f pts[] =new Point3f[count];
    	for (int no=0; no < count; no ++){
    		// getCoordinates copies into existing Point3f objects, so every entry must be
    		// allocated first.
    		pts[no]=new Point3f();
    	}
    	((GeometryArray)geo).getCoordinates(0,pts);

    	// Unlike getCornerPoint and getVertices, these points are not rounded.
    	Transform3D trans=getTransform();

    	if (trans != null){
    		int no=0;
    		while (no < count){
    			trans.transform(pts[no]);
    			no++;
    		}
    	}
    	return pts;
    }

    /** Creates a triangle from the first three geometry points of the given face.
     * 
     * @param fromWhichSide the from which side
     * @return the triangle
     */
    public Triangle getTriangle(int fromWhichSide){
    	Point3f pts[]=getGeometryPoints(fromWhichSide);
    	Triangle tri=new Triangle();
    	// The face geometry must have at least three points.
    	tri.set(new Vector3f(pts[0].x, pts[0].y, pts[0].z),
    			new Vector3f(pts[1].x, pts[1].y, pts[1].z),
    			new Vector3f(pts[2].x, pts[2].y, pts[2].z));
    	return tri;
    }

    /** Checks that the face points given by accessList lie in the triangles.
     * 
     * @param tri the tri
     * @param accessList the access list
     * @return true, if successful
     */
    public boolean checkTriangles(Triangle[] tri,int[] accessList){
    	for (int no=0; no < tri.length; no ++) {
    		// accessList must be at least as long as tri; an empty tri returns true.
    		Point3f pt=getCornerPoint(accessList[no]);
    		if (!tri[no].contains(new Vector3f(pt)))
    			return false;
    	}
    	return true;
    }

    /**
     * Add function used in Undo-edits.
     * 
     * @param e the e
     * @param notInit the not init
     */
    public void add(CompoundEdit e,boolean notInit){
    	Appearances.addModule(this,notInit);
    	if (e!=null){
    		try {
    			Method inv=getClass().getMethod("remove",new Class[]{CompoundEdit.class});
    			Method m=getClass().getMethod("add",new Class[]{CompoundEdit.class,boolean.class});
    			// Undo calls remove(null) and redo calls add(null, notInit).
    			e.addEdit(new MethodUndoEdit(this,inv,m,
    					new Object[]{null},
    					new Object[]{null, Boolean.valueOf(notInit)}
    			));
    		}
    		catch (NoSuchMethodException ex) {
    			ex.printStackTrace();
    		}
    		catch (SecurityException ex) {
    			ex.printStackTrace();
    		}
    	}
    }

    /**
     * Removes the module and all its children.
     * 
     * @param e the e
     */
    public void remove(CompoundEdit e){
    	Appearances.removeModule(this);
    	Enumeration en=getComponents();
    	while (en.hasMoreElements()){
    		Component2 child=(Component2)en.nextElement();
    		removeC(child,e);
    	}
    	if (e!=null){
    		try {
    			Method inv=getClass().getMethod("add",new Class[]{CompoundEdit.class,boolean.class});
    			Method m=getClass().getMethod("remove",new Class[]{CompoundEdit.class});
    			// Undo re-adds with notInit true whatever the module was first added with. The
    			// child removals above are recorded into e before this edit.
    			e.addEdit(new MethodUndoEdit(this,inv,m,
    					new Object[]{null, Boolean.valueOf(true)},
    					new Object[]{null}
    			));
    		}
    		catch (NoSuchMethodException ex) {
    			ex.printStackTrace();
    		}
    		catch (SecurityException ex) {
    			ex.printStackTrace();
    		}
    	}
    }

    /**
     * Update group suffix: sets the face suffix for the layer of each B_, BA, BE and BL child.
     * 
     * @param mask the mask
     * @param e the e
     */
    public void updateGroupSuffix(int mask,CompoundEdit e){

		Enumeration en=getComponents();

		while (en.hasMoreElements()){

			Component2 child=(Component2)en.nextElement();

			if ( (child instanceof B_ | child instanceof BA
					| child instanceof BE | child instanceof BL) ){

				// Each matching child triggers setFaceSuffix for its own layer with direction 1,
				// so a layer holding several such children is processed more than once.
				setFaceSuffix(child.layer, 1,e);
			}
		}
    }

    /**
     * Set suffix of G_ and M_ children on the given face-mask.
     * 
     * @param depthDirections the faces as mask.
     * @param toWhichVerticalDirection 1 to set the size dependent suffix
     * @param e the e
     */
    public void setFaceSuffix(int depthDirections, int toWhichVerticalDirection,CompoundEdit e){

    	Enumeration en=getComponents();
    	while (en.hasMoreElements()){
    		Component2 child=(Component2)en.nextElement();
    		if ( (child.layer & depthDirections) != 0 ){
    			// With direction 1 the G_ suffix follows width: 600 gives null, 900 "H", 1300 "N".
    			// Any other direction clears it.
    			if ( child instanceof G_ )
    				child.setSuffix(toWhichVerticalDirection==1 ?
    						(child.width<810 ? null : (child.width<1260 ? "H" : "N"))
    								: null,e);
    			else
    				if ((child instanceof M_) ) {

    					int abcdef=0;
    					/* connected on face 8: check the neighbour's face child */
    					if ((child.layer & 8) != 0 &&
    							(state & 8) != 0 ){
    						Cube other=Appearances.getNeighbour(this,8,4);
    						if (other != null)
    							abcdef = other.getFaceChild(depthDirections)!=null ? 1 : 0;
    					}

    					// M_ children get "H_" (only at depth 772 or more) when exactly one holds:
    					// toWhichVerticalDirection is 1, or the cube is connected on face 8 and
    					// the neighbour there has a child on depthDirections. Both or neither
    					// clear the suffix.
    					if (((toWhichVerticalDirection==1 ? 1 : 0) ^ abcdef) != 0)
    						child.setSuffix(child.depth < 772 ? null : "H_",e);
    					else
    						child.setSuffix(null,e);
    			}
    		}
    	}
    }

    /**
     * recursively collects connected cubes in the given directions.
     * 
     * @param direction the direction
     * @param addFace whether to add this cube
     * @param collectedComponents the collected components
     */
    public void collectConnected(int direction,boolean addFace, ArrayList collectedComponents){
    	// The visited check comes first so cycles between neighbours end. With addFace false, the
    	// start is left out only until some neighbour's recursion reaches it and adds it.
    	if (collectedComponents.contains(this)) return;
    	if (addFace) collectedComponents.add(this);

    	if ((direction & 1)!=0){
    		Cube other=Appearances.getNeighbour(this,1,2);
    		if (other!=null && !collectedComponents.contains(other))
    			other.collectConnected(direction,true,collectedComponents);
    	}
    	if ((direction & 2)!=0){
    		Cube other=Appearances.getNeighbour(this,2,1);
    		if (other!=null && !collectedComponents.contains(other))
    			other.collectConnected(direction,true,collectedComponents);
    	}
    	if ((direction & 4)!=0){
    		Cube other=Appearances.getNeighbour(this,4,8);
    		if (other!=null && !collectedComponents.contains(other))
    			other.collectConnected(direction,true,collectedComponents);
    	}
    	if ((direction & 8)!=0){
    		Cube other=Appearances.getNeighbour(this,8,4);
    		if (other!=null && !collectedComponents.contains(other))
    			other.collectConnected(direction,true,collectedComponents);
    	}
    	if ((direction & 0x10)!=0){
    		Cube other=Appearances.getNeighbour(this, 16, 4);
    		if (other!=null && !collectedComponents.contains(other))
    			other.collectConnected(direction,true,collectedComponents);
    	}
    	if ((direction & 0x20)!=0){
    		Cube other=Appearances.getNeighbour(this, 32, 4);
    		if (other!=null && !collectedComponents.contains(other))
    			other.collectConnected(direction,true,collectedComponents);
    	}
    }

    @Override
    public void addC(Component2 child,CompoundEdit e){

		// super.addC runs first, then corner positioning and slot linking. EK modules skip both,
		// and locked2 skips only the linking.
		super.addC(child,e);

		if (!(this instanceof EK)){
			if (child instanceof Knot2){

				// Only a knot held in corners is positioned; other knots are added as they are.
				for (int no=0; no < corners.length; no ++) {
					if (corners[no]==child){
						updateCorner(no);
						break;
					}
				}
			}
			if (!locked2) linkCorners(child,true,null);
		}
    }

    @Override
    public void removeC(Component2 child,CompoundEdit e){
		// Corner slots are cleared before super.removeC, while the child is still attached.
		// locked2 and EK skip this as they do in addC.
		if (!locked2 && !(this instanceof EK)){
			linkCorners(child,false,null);
		}
		super.removeC(child,e);
    }

    /**
     * Maps a face to a slot index, using the EL or EE mapping for those classes.
     * 
     * @param face the face
     * @param thisClass the class
     * @param switcher the value passed to the EL/EE mapping
     * @return the index
     */
    static int mapFace(int face, Class thisClass, int switcher){
		// The class comparison is exact, so subclasses of EL or EE use faceToIndex.
		if (thisClass==EL.class)
			return EL.mapKnotIndex(face, switcher);
		else if (thisClass==EE.class)
			return EE.faceIndex(face, switcher);
		else return faceToIndex(face);
	}

    /**
     * Face to index.
     * 
     * @param face the face
     * @return the int
     */
    static int faceToIndex(int face){

    	// These face codes and indices must stay the same as in getCornerForFace, which returns
    	// corners[faceToIndex(face)] for each of them.
    	if (face==21)
    		return 0;
    	if (face==25)
    		return 1;
    	if (face==41)
    		return 2;
    	if (face==37)
    		return 3;

    	if (face==22)
    		return 4;
    	if (face==26)
    		return 5;
    	if (face==42)
    		return 6;
    	if (face==38)
    		return 7;
    	return -1;
    }

    /** returns the corner knot for the given face.
     * 
     * @param face the face
     * @return the corner for face
     */
    protected Knot2 getCornerForFace(int face){

    	if (face==21)
    		return this.corners[0];
    	if (face==25)
    		return this.corners[1];
    	if (face==41)
    		return this.corners[2];
    	if (face==37)
    		return this.corners[3];

    	if (face==22)
    		return this.corners[4];
    	if (face==26)
    		return this.corners[5];
    	if (face==42)
    		return this.corners[6];
    	if (face==38)
    		return this.corners[7];
    	return null;
    }

    /** sets or clears the component in the slots of the corner knots, depending on its type and layer.
     * 
     * @param component the component
     * @param add the add
     * @param ce the edit
     */
    protected void linkCorners(Component2 component, boolean add,CompoundEdit ce){
		if (component instanceof G_){

			if (component.layer==17){
				// Slot layout: 0 holds D_, 1 to 4 hold G_, 5 holds F_/F2/FR. flags bit 2 swaps
				// slots 1 and 2 for layers 17, 18, 33 and 34; bit 1 swaps slots 3 and 4 for 20,
				// 24, 36 and 40. Each G_ layer touches two corners, and removal writes null into
				// the same slots.
				int index=(flags & 2) != 0 ? 1 : 2;
				corners[0].setChild(index,add? component : null, ce);
				corners[1].setChild(index,add? component : null, ce);
			}
			else
				if (component.layer==18){
					int index=(flags & 2) != 0 ? 1 : 2;
					corners[4].setChild(index,add? component : null, ce);
					corners[5].setChild(index,add? component : null, ce);
				}

				else if (component.layer==20){
					int index=(flags & 1) != 0 ? 3 : 4;
					corners[0].setChild(index,add? component : null, ce);
					corners[4].setChild(index,add? component : null, ce);
				}
				else if (component.layer==24){
					int index=(flags & 1) != 0 ? 3 : 4;
					corners[1].setChild(index,add? component : null, ce);
					corners[5].setChild(index,add? component : null, ce);
				}
				else if (component.layer==33){
					int index=(flags & 2) != 0 ? 2 : 1;
					corners[3].setChild(index,add? component : null, ce);
					corners[2].setChild(index,add? component : null, ce);
				}
				else if (component.layer==34){
					int index=(flags & 2) != 0 ? 2 : 1;
					corners[7].setChild(index,add? component : null, ce);
					corners[6].setChild(index,add? component : null, ce);
				}

				else if (component.layer==36){
					int index=(flags & 1) != 0 ? 4 : 3;
					corners[3].setChild(index,add? component : null, ce);
					corners[7].setChild(index,add? component : null, ce);
				}
				else if (component.layer==40){
					int index=(flags & 1) != 0 ? 4 : 3;
					corners[2].setChild(index,add? component : null, ce);
					corners[6].setChild(index,add? component : null, ce);
				}

				else
					System.out.println("ELSE:"+component+".face:0x"+Integer.toHexString(component.layer));
		}
		else
			if (component instanceof D_){

				if (component.layer==4){
					corners[0].setChild(0,add? component : null, ce);
					corners[7].setChild(0,add? component : null, ce);
				}
				else if (component.layer==8){
					corners[1].setChild(0,add? component : null, ce);
					corners[6].setChild(0,add? component : null, ce);
				}
				else
					System.out.println("ELSE:"+component+".face:0x"+Integer.toHexString(component.layer));
			}
			else
				if (component instanceof F_ | component instanceof F2 | component instanceof FR){
					// F-type children link only on layers 20, 36, 24 and 40, the layers
					// loadChildren assigns; other layers are ignored without a message.
					if (component.layer==20){
						corners[0].setChild(5,add? component : null, ce);
					}
					else
						if (component.layer==36){
							corners[3].setChild(5,add? component : null, ce);
						}
						else
							if (component.layer==24){
								corners[1].setChild(5,add? component : null, ce);
							}
							else
								if (component.layer==40){
									corners[2].setChild(5,add? component : null, ce);
								}
				}
    }


    /**
     * Resizes the cube by the given deltas (undoable).
     * 
     * @param dx the dx
     * @param dy the dy
     * @param dz the dz
     * @param e the e
     */
    public void resize(float dx,float dy,float dz, CompoundEdit e){

    	width+=dx;
    	height+=dy;
    	depth+=dz;

    	updateShape(false);

    	if (e!=null){
    		try {
    			Class[] cls={float.class,float.class,float.class,CompoundEdit.class};
    			// Undo applies the negated deltas: resize(10,0,-5) is undone by resize(-10,0,5).
    			// Size and shape change even when e is null.
    			Object[] clsOld={new Float(-dx),new Float(-dy),new Float(-dz),null};
    			Object[] clsNew={new Float(dx),new Float(dy),new Float(dz),null};
    			Method m=getClass().getMethod("resize",cls);
    			e.addEdit(new MethodUndoEdit(this,m,clsOld,clsNew));
    		}
    		catch (NoSuchMethodException ex) {
    			ex.printStackTrace();
    		}
    		catch (SecurityException ex) {
    			ex.printStackTrace();
    		}
    	}
    }


    /** delegates to the shape group; shape 2 becomes 3 in mode 32.
     * 
     * @param shape the shape
     */
    public void setShape(int shape){
        // In mode 32, shape 2 is shown as index 3.
        shapeGroup.setSelectedIndex(shape==2 && mode==32 ? 3 : shape);
    }


    /** Sets the locked state: a locked module is not pickable and shown faded.
     * 
     * @param how the how
     */
    public void setLocked2(boolean how){
		locked2=how;
		setPickable(!how);
		// Locking fades to 0.5; unlocking restores 1.
		shapeGroup.fadeAppearance(null, how ? 0.5f : 1f);
	}

	/** Applies the appearance to the children on sideMask but not on dependencyInfoMask;
	 * for X_ children the neighbour on face 1 is processed instead. */
	public void applyFaceAppearance(int sideMask,
			int dependencyInfoMask,
			Appearance ap){
		Enumeration en=getComponents();
		while (en.hasMoreElements()){
			Component2 child=(Component2)en.nextElement();

			if ( (child.layer & sideMask) != 0 &&
					(child.layer & dependencyInfoMask)==0
					){

				// An X_ child passes the same masks on to the neighbour on face 1 instead of
				// taking the appearance.
				if (child instanceof X_){

					Cube other=Appearances.getNeighbour(this,1,2);
					if (other!=null){
						other.applyFaceAppearance(sideMask,dependencyInfoMask,ap);
					}
				}
				else child.applyAppearance(ap,0);
			}
		}
	}

	/** Sets the appearance code on the children of the given faces; code 0 refreshes them. */
	public void setFaceAppearance(int faceMask, int newCode, int selectedSingleSide, CompoundEdit e){

		// The cube's own code changes only when bit 1 of selectedSingleSide is set and faceMask is
		// 0xffff. An unchanged code then returns before any child is touched.
		if ((selectedSingleSide & 1)==1 && faceMask==0xffff)
		{
			if (appearanceCode==newCode) return;

			appearanceCode=newCode;
		}

		Enumeration en=getComponents();

		while (en.hasMoreElements()){
			Component2 child=(Component2)en.nextElement();
			if ( (child.layer & faceMask) != 0 ){

				// Code 0 refreshes matching children instead of setting a code.
				if (newCode==0){
					child.refreshAppearance();
				}
				else
					child.setAppearance(newCode, selectedSingleSide, e);
			}
		}
    }

    /** Toggles the connection state of the given face (undoable).
     * 
     * @param mode the face
     * @param e the e
     */
    public void faceConnect(int mode,CompoundEdit e){

		// The toggle is self-inverse and is recorded the same way as faceXOr. Undo replays
		// faceConnect, so the suffix check below runs again then.
		state ^= mode;
		if ((faces & mode) != 0){
			if ( (mode == 4| mode == 8) ){
				// The group suffix update needs the face present, mode exactly 4 or 8, and depth
				// of at least 780.
				if (!(this.depth < 780)) updateGroupSuffix(8, e);
			}
		}

		if (e!=null){
			try {
				Class[] cls={int.class,CompoundEdit.class};
				Object[] arg={new Integer(mode),null};
				Method m=getClass().getMethod("faceConnect",cls);
				e.addEdit(new MethodUndoEdit(this,m,m,arg,arg));
			}
			catch (NoSuchMethodException ex) {
				ex.printStackTrace();
			}
			catch (SecurityException ex) {
				ex.printStackTrace();
			}
		}
    }

    /**
     * Gets the size.
     * 
     * @return the size
     */
    public int getSize(){
    	return size;
    }

    /** Replaces the F_/F2/FR children by new ones of the class named by the code's prefix,
     * if the code's number matches the position's y. */
    public void loadChildren(String body,CompoundEdit e){

    	// body is read as a two-letter class name and a four-digit number: "FR0090" gives class FR
    	// and number 90. Short or non-numeric text throws before anything is removed. Children are
    	// replaced only when position.y equals the number.
    	float no= Integer.parseInt(body.substring(2,6));
    	if (position.y ==no){

    		String model=body.substring(0, 2);
        	float number=Integer.parseInt(body.substring(2,6));

        	Enumeration en=getComponents();
        	while (en.hasMoreElements()){
        	    Component2 child=(Component2)en.nextElement();

        	    if (child instanceof F_ | child instanceof F2 | child instanceof FR)
        	        removeC(child, e);
        	}

        	boolean dd=false;
        	// Options are added only when the module is unlocked, an edit is given and the option
        	// mode is 2577.
        	if (!locked2 && e!=null){
	    		int io=Appearances.getOptionMode() == 2577 ?  1 : 0;
	    		dd=(io == 1);
	           }
        	try {
        		// The class must be in this package and offer a (float, float, float, AxisAngle4f,
        		// Vector3f) constructor. A failure is only printed, and the children removed above
        		// stay removed.
        		Class cl=Class.forName("net.raltaren.system." + model);
				Constructor m=cl.getConstructor(float.class,float.class,float.class, AxisAngle4f.class,Vector3f.class);

        		if ((faces & 4) != 0){
        			// Face 4 gets children at vertices 0 and 3 on layers 20 and 36, face 8 at
        			// vertices 1 and 2 on layers 24 and 40. linkCorners puts them into slot 5 of
        			// corners 0, 3, 1 and 2. The second child of each pair uses flipRotation.
        			Component2 h2=(Component2)m.newInstance(new Float(0),new Float(number),new Float(0),identityRotation,new Vector3f(vertices[0]));
        			h2.setLayer(20);
        			h2.tag=body;
        			// The option is added with a null edit before addC, so only the add itself is
        			// recorded.
        			if (dd) h2.addOption(Appearances.selectedOption,null);
        			addC(h2,e);
        			Component2 h=(Component2)m.newInstance(new Float(0),new Float(number),new Float(0),flipRotation,new Vector3f(vertices[3]));
        			h.setLayer(36);
        			h.tag=body;
        			if (dd) h.addOption(Appearances.selectedOption,null);
        			addC(h,e);
        			// Only the flipped FR children with number 90 get "WB", outside the edit.
        			if (model.equals("FR")){
        				if (number == 90) {
        					h.setSuffix("WB", null);
        				}
        			}
        		}
        		if ((faces & 8) != 0){
        			Component2 h3=(Component2)m.newInstance(new Float(0),new Float(number),new Float(0),identityRotation,new Vector3f(vertices[1]));
        			h3.setLayer(24);
        			h3.tag=body;
        			if (dd) h3.addOption(Appearances.selectedOption,null);
        			addC(h3,e);

        			Component2 h4=(Component2)m.newInstance(new Float(0),new Float(number),new Float(0),flipRotation,new Vector3f(vertices[2]));
        			h4.setLayer(40);
        			h4.tag=body;
        			if (dd) h4.addOption(Appearances.selectedOption,null);
        			addC(h4,e);
        			if (model.equals("FR")){
        				if (number == 90){
        					h4.setSuffix("WB",null);
        				}
        			}
        		}
        	}
			catch (Exception ex) {
				ex.printStackTrace();
			}
    	}
    }


    /** Determines the pick side from the vertices' screen positions
     * (lowest on screen and leftmost) and updates the shape group's transforms.
     *
     * @param x the x
     * @param y the y
     * @param cube2 the flag passed to the shape group
     * @return true
     */
    protected boolean computeFacing(float x, float y,boolean cube2) {
		Point3f[] pts=getVertices();

		Transform3D trt=new Transform3D();
		Appearances.canvas.getVworldToImagePlate(trt);

		Point2d tp=new Point2d();

		// currentY starts at the most negative double, so any pixel y, even a negative one, can
		// replace index 0. The strict comparisons keep the
		// earliest index on ties.
		double currentY=-Double.MAX_VALUE;
		double currentX=Double.MAX_VALUE;
		int currentIndexY=0;
		int currentIndexX=0;

		for (int no=0; no<pts.length; no ++){
			// Vertex coordinates are scaled by 0.002 before projection, e.g. x=500 becomes 1.0 in
			// virtual-world units.
			Point3d pt=new Point3d(pts[no].x*0.002f, pts[no].y*0.002f, pts[no].z*0.002f);
			trt.transform(pt);
			Appearances.canvas.getPixelLocationFromImagePlate(pt, tp);

			// Pixel y grows downward, so the largest y is the vertex lowest on screen; the
			// smallest x is the leftmost one.
			if (currentY < tp.y ){
				currentY=  tp.y;
				currentIndexY=no;
			}
			if (currentX > tp.x ){
				currentX=  tp.x;
				currentIndexX=no;
			}
		}

		// Only these pairs of leftmost and lowest vertex index give pick side 4 or 8; every other
		// combination gives 0.
		pickSide=((currentIndexX==3 && currentIndexY==0)
				| (currentIndexX==7 && currentIndexY==0)
				| (currentIndexX==6 && currentIndexY==3)) ? 4
				: ((currentIndexX==4 && currentIndexY==0)
				| (currentIndexX==4 && currentIndexY==1)
				| (currentIndexX==5 && currentIndexY==2))
				? 8 : 0;

		shapeGroup.updateTransforms(x, y, cube2, currentIndexX, currentIndexY);
		return true;
	}

    /** Collects the shapes for the current pick side into the list.
     * 
     * @param ret the list
     */
    public void updateAnchor(ArrayList ret){

    	// With pickSide 0, ret is left unchanged.
    	if (pickSide==0) return;
    	// sideBits is 3 when the pick side is unconnected, else 0. With face 1 unconnected, bit 4
    	// is added (7 or 4); when connected, bit 1 is cleared (2 or 0).
    	int sideBits=(state & pickSide)==0 ? 3 : 0;
    	int lefMask;
    	if ((state & 1)==0){
    		lefMask=sideBits | 4;
    	}
    	else {
    		lefMask=(sideBits | 1) ^ 1;
    	}

    	shapeGroup.collectShapes(ret,lefMask);
    }


	// ---------------------------------------------------- save & restore
	@Override
	protected HashMap saveState() {

		HashMap mape=super.saveState();

	    mape.put(new Integer(160), new Integer(side));
	    mape.put(new Integer(165), new Integer(faces));
	    mape.put(new Integer(166), new Integer(state));
	    mape.put(new Integer(167), new Integer(flags));
	    mape.put(new Integer(168), new Integer(optionState));

	    // The corners array itself is stored, not a copy.
	    mape.put(new Integer(208), corners);

	    return mape;
	}

	@Override
	protected void restoreState(HashMap mape,int loadID){

	    Integer sd=(Integer)mape.get(new Integer(160));
	    if (sd!=null) side=sd.intValue();

	    Integer f=(Integer)mape.get(new Integer(165));
	    if (f!=null) faces=f.intValue();

	    Integer s=(Integer)mape.get(new Integer(166));
	    if (s!=null) state=s.intValue();

	    Integer fls=(Integer)mape.get(new Integer(167));
	    if (fls!=null) flags=fls.intValue();

	    Integer oS=(Integer)mape.get(new Integer(168));
	    if (oS!=null) optionState=oS.intValue();

	    // corners is replaced even when the key is absent. A null result sets needsInit so
	    // buildGraph creates corners; missing integer keys keep current values.
	    corners=(Knot2[])mape.get(new Integer(208));

	    if (corners==null) needsInit=true;

		// super.restoreState gets loadID 0, not the given one.
		super.restoreState(mape,0);
	}
}
