/*
 * Holds the 3D scene as static state shared by every method: the list of cube elements in items,
 * the canvas, the universe and the root transform group. renderItems rebuilds elements from a list
 * of entries, attaching each to a neighbour found through its connectState bits or creating it as
 * a free-standing root, and then copies face children and appearances onto the newly built
 * element. chooseRoot and propagateState give every element a rotationMask by walking neighbour
 * links from the chosen root. updateBounds derives the scene extents into the min and max fields,
 * which centerOnScene, setCameraOffset and fitView turn into camera moves. handlePick and
 * handleClick switch on the current mode string to show overlay hints and change module state, and
 * renderImage and computeScale serve image output.
 */
package net.raltaren.system;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.MissingResourceException;
import javax.swing.JPanel;
import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.Bounds;
import org.jogamp.java3d.ImageComponent;
import org.jogamp.java3d.ImageComponent2D;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

/**
 * 3D-Szene
 */
public class Appearances
  extends JPanel
{
  static AppHost selection;
  static String label;
  static HelpCanvas canvas;
  public static System180 app;
  static ViewBehavior behavior;

  /**
   * Scene elements shared by all static methods. renderItems, chooseRoot, refreshAll and
   * updateBounds cast entries to AbstractCube directly, while getElements, applyMasks and
   * collectParts skip entries of any other type.
   */
  private static ArrayList items = new ArrayList();
  boolean active = false;
  /**
   * Flipped by toggleFlag and shared across all instances, because it is static.
   */
  static boolean enabled = true;

  /**
   * Minimum z offset for camera
   */
  static int pkt;

  /**
   * Minimum y offset for camera
   */
  static int lastCode;

  /**
   * Minimum x offset for camera
   */
  static int lastIndex;

  /**
   * Maximum z offset for camera
   */
  static int lastIndex2;

  /**
   * Maximum y offset for camera
   */
  static int count;

  /**
   * Maximum x offset for camera
   */
  static int leftPadding;

  static final int kindTwo = 2;
  static final int FACE_TOP = 4;
  static final int KIND_FIVE = 5;
  static final int KIND_SIX = 6;
  static final int FACE_BACK = 10;
  static final int KIND_FIFTEEN = 15;
  /**
   * Used in clearAll as the capability index that marks which children of rootTransform belong to
   * the scene and are removed.
   */
  static final int kindSeventeen = 17;
  static final int kindOne = 1;

  /**
   * Angles are in radians: the first three values are the rotation axis and the last is ±π/2 or π.
   */
  public static final AxisAngle4f rotationZPlus90 = new AxisAngle4f(0f, 0f, 1f, 1.5707964f);
  public static final AxisAngle4f rotationZ180 = new AxisAngle4f(0f, 0f, 1f, 3.1415927f);
  public static final AxisAngle4f rotationZMinus90 = new AxisAngle4f(0f, 0f, 1f, -1.5707964f);
  /**
   * A half turn about the normalised diagonal (1,-1,0) in the XY plane, which maps x to -y, y to
   * -x and z to -z.
   */
  public static final AxisAngle4f rotationDiagonalFlip = new AxisAngle4f(0.707107f, -0.707107f, 0f, -3.1415927f);
  public static final AxisAngle4f QUARTER_TURN_Y = new AxisAngle4f(0f, 1f, 0f, 1.5707964f);
  public static final AxisAngle4f rotationY180 = new AxisAngle4f(0f, 1f, 0f, 3.1415927f);

  static final Appearance OUTLINE_APPEARANCE = createDefaultAppearance(2577);
  static Appearance highlightAppearance, pickAppearance;

  /**
   * Size of scene along Z axis
   */
  static float sizeZ = 0;

  /**
   * Size of scene along Y axis
   */
  static float sizeY = 0;

  /**
   * Size of scene along X axis
   */
  static float sizeX = 0;

  private static HelpCanvas offScreenCanvas;
  /**
   * Takes the values 0 and 2 only: 2 means the context help from updateBounds has been shown, and
   * it falls back to 0 once the triggering condition clears, so the help appears once per episode.
   */
  private static int helpState = 0;
  protected static SimpleUniverse universe;
  static TransformGroup rootTransform;
  static View view;
  static PopupMenu popupMenu;
  /**
   * Overwritten in renderItems with the appearanceId and optionMode of each entry processed, so
   * after a batch they hold the last entry's values.
   */
  private static int currentX = 258;
  private static int currentS = 2561;

  /**
   * Beobachteroffset
   */
  private static Vector3d cachedOffset = null;

  /**
   * Reset to false at the start of every handlePick and set to true only in D_ mode, when the
   * picked S2 or its neighbour has a locked face.
   */
  public static boolean modeSwitched;

  /**
   * Rebuilds each entry in turn with the renderer stopped, so the intermediate scene is not drawn.
   * A neighbour is found through the first set connectState bit, or the element is created as a
   * root. The last element in items is then treated as the new counterpart and receives the
   * entry's face children and differing appearances.
   */
  public static void renderItems(ArrayList aitems, String label) {
    canvas.stopRenderer();
    int loadingState = 0;
    for (int i = 0; i < aitems.size(); i++) {
      AbstractCube entry = (AbstractCube)aitems.get(i);
      int offsetX = entry.appearanceId;
      currentX = offsetX;
      int optMode = entry.optionMode;
      currentS = optMode;
      Object addedCube = null;
      // An EA of kind 2 first looks for a face-4 neighbour with state 32, then with state 16. If
      // neither is found it attaches to the first item, and loadingState is then 16.
      if (entry instanceof EA) {
        if (entry.kind == 2) {
          loadingState = 32;
          addedCube = findMatchingElement(entry, 4, loadingState);
          if (addedCube == null) {
        	  addedCube = findMatchingElement(entry, 4, loadingState = 16);
          }
          if (addedCube == null) {
            addedCube = (AbstractCube)items.get(0);
          }
        }
        else
        {
          if ((entry.connectState & 4) != 0) {
            loadingState = 8;
            addedCube = findMatchingElement(entry, 4, loadingState);
          }
          else
          if ((entry.connectState & 8) != 0) {
            loadingState = 4;
            addedCube = findMatchingElement(entry, 8, loadingState);
          }
        }
      }
      else
      {
        // Other element types test bits 1, 4, 8 and 2 in that order and use only the first set
        // bit. Each bit searches its face with the opposite state (1↔2, 4↔8). For example,
        // connectState 10 (bits 8 and 2) picks face 8 with state 4.
        if ((entry.connectState & 1) != 0) {
        	loadingState = 2;
          addedCube = findMatchingElement(entry, 1, loadingState);
        }
        else
        if ((entry.connectState & 4) != 0) {
        	loadingState = 8;
          addedCube = findMatchingElement(entry, 4, loadingState);
        }
        else
        if ((entry.connectState & 8) != 0) {
        	loadingState = 4;
          addedCube = findMatchingElement(entry, 8, loadingState);
        }
        else
        if ((entry.connectState & 2) != 0) {
        	loadingState = 1;
        	addedCube = findMatchingElement(entry, 2, loadingState);
        }
      }
      if (addedCube != null) {
        attachElement((AbstractCube)addedCube, loadingState, entry, 3);
      }
      else
      {
        // root elements
        if (entry instanceof ES) {
        	// Root creation differs per type only in the factory used. EE and EL additionally pass
        	// the entry's kind.
        	ES.create(null, null, null, null, entry.getScene(), entry.dimX, entry.dimY, entry.dimZ, entry.rotation, entry.position, entry.appearanceId, true, null, 0, null);
        }
        else
        if (entry instanceof EA) {
          EA.create(null, null, null, null, entry.getScene(), entry.dimX, entry.dimY, entry.dimZ, entry.rotation, entry.position, entry.appearanceId, true, null, 0, null);
        }
        else        
        if (entry instanceof EC) {
          EC.create(null, null, null, null, entry.getScene(), entry.dimX, entry.dimY, entry.dimZ, entry.rotation, entry.position, entry.appearanceId, true, null, 0, null);
        }
        else
        if (entry instanceof EE) {
          EE.create(null, null, null, null, entry.getScene(), entry.dimX, entry.dimY, entry.dimZ, entry.rotation, entry.position, entry.appearanceId, entry.kind, true, null, 0, null);
        }
        else        
        if (entry instanceof EL) {
          EL.create(null, null, null, null, entry.getScene(), entry.dimX, entry.dimY, entry.dimZ, entry.rotation, entry.position, entry.appearanceId, entry.kind, true, null, 0, null);
        }
      }
      
      AbstractCube dStation = null;
      // Relies on the attach or create step above having appended the new element at the end of
      // items.
      dStation = (AbstractCube)items.get(((items.size()-1)));
      
      String sCode = getSCode();
      ShapeNode temp = entry.getChildByFace(FACE_TOP);
      // If the entry carries an S2 on the top face while the global code starts with "D_", the new
      // element gets an S2 there, and the reverse for D_. Faces 4 and 8 are handled the same way
      // with fixed labels.
      if (temp instanceof S2 && sCode.startsWith("D_") ) {
        dStation.createChild(FACE_TOP, "S20004:X00000", null);
      }
      else
      if (temp instanceof D_ && sCode.startsWith("S2") ) {
    	  dStation.createChild(FACE_TOP, "D_0004:X00000", null);
      }
      temp = entry.getChildByFace(8);
      if (temp instanceof S2 && sCode.startsWith("D_") ) {
        dStation.createChild(8, "S20008:X00000", null);
      }
      else
      if (temp instanceof D_ && sCode.startsWith("S2") ) {
    	  dStation.createChild(8, "D_0008:X00000", null);
      }

      Iterator iterator = entry.children();
      Object child;
      int dSlot;
      String childLabel;
      while (iterator.hasNext()) {
        child = iterator.next();
        // Copies only children whose low four slot bits are zero, with some bit in 4080 (0xFF0)
        // set, and whose label is non-empty.
        dSlot = ((ShapeNode)child).slot & 15;
        if (dSlot == 0 && (((ShapeNode)child).slot & 4080) != 0) {
          childLabel = ((ShapeNode)child).label;
          if (childLabel != null && childLabel.length()!=0) {
            dSlot = ((ShapeNode)child).slot;
            // For V_ children, XOR with 48 and 192 swaps the bit pairs 0x10/0x20 and 0x40/0x80.
            // For example, slot 0x10 becomes 0x20, while a slot holding both 0x10 and 0x30 bits
            // loses the pair entirely (0x30 becomes 0).
            if (child instanceof V_) {
              if ( (dSlot & 48) != 0) {
              	dSlot = 48^dSlot;
              }
              if ( (dSlot & 192) != 0) {
              	dSlot = 192^dSlot;
              }
            }
            dStation.createChild(dSlot, childLabel, null);
          }        
        }
      }

      // set appearance of corresponding child
      iterator = entry.children();
      while (iterator.hasNext())
      {
        child = iterator.next();
        dSlot = ((ShapeNode)child).appearanceId;
        dSlot = dSlot & 2560;
        final int FACE_FRONT = 14;
        // Acts only on children whose appearanceId does not have both 2560 bits set but does have
        // a bit of 14 set. Among those, only appearances that differ from the entry's own are
        // copied to the child of the same slot and class.
        if (dSlot != 2560 && (int)(((ShapeNode)child).appearanceId&FACE_FRONT) != 0) {
          dSlot = ((ShapeNode)child).appearanceId;
          if (dSlot != entry.appearanceId) {
            temp = (ShapeNode)dStation.findChild( ((ShapeNode)child).slot, child.getClass());
            if (temp != null) {
              temp.setAppearance(((ShapeNode)child).appearanceId, 3, null);
            }
          }
        }
      }
    } // end for.
    canvas.startRenderer();
  }

  /**
   * Setzt das Rootelement der Szene.
   */
  public static void chooseRoot () {
    // Every element's rotationMask is set to -1 to mark it unvisited for propagateState. A later
    // item replaces the current root unless it is at least as large on all of x, y and z. For
    // example, root (0,0,0) is replaced by (5,-1,0) because its y is smaller.
    AbstractCube root = (AbstractCube)items.get(0);
    root.rotationMask = -1;
    for (int i = 1; i < items.size(); i++) {
      Object item = items.get(i);
      if (item instanceof AbstractCube) {
        AbstractCube TN = (AbstractCube)item;
        TN.rotationMask = -1;
        if (TN.position.x >= root.position.x && 
            TN.position.y >= root.position.y && 
            TN.position.z >= root.position.z)
          continue;
        else
          root = TN;
      }
    }
    // The chosen root gets mask 0 and is the starting point of the propagation, after which its
    // label is published under the global key "F".
    root.rotationMask = 0;
    propagateState(root);
    
    setGlobal("F", ((AbstractCube)root).getLabel2(), null);
  }
  
  /**
   * Walks the scene depth-first along face 2 (state 1) and face 8 (state 4). It visits only
   * neighbours still marked -1, so each element is set once and cycles end. A face-2 step XORs the
   * mask with 1 and a face-8 step with 2: root 0, its face-2 neighbour 1, that neighbour's face-8
   * neighbour 3. shiftMarkers runs after the new mask is set and before recursing.
   */
  public static void propagateState(AbstractCube root) {
    if ((root.connectState & 2) != 0) {
      AbstractCube loc = (AbstractCube)findMatchingElement(root, 2, 1);
      if (loc != null && loc.rotationMask == -1) {
        loc.rotationMask = root.rotationMask^1;
        loc.shiftMarkers();
        propagateState(loc);
      }
    }
    if ((root.connectState & 8) != 0) {
      AbstractCube loc = findMatchingElement(root, 8, 4);
      if (loc != null && loc.rotationMask == -1) {
        loc.rotationMask = root.rotationMask^2;
        loc.shiftMarkers();
        propagateState(loc);
      }
    }
  }
  
  /**
   * Links every element through its bits 1 and 4 only, recording no undo edit since the
   * CompoundEdit is null.
   */
  public static void applyMasks() {
    for (int i = 0; i < items.size(); i++) {
      Object item = items.get(i);
      if (item instanceof AbstractCube) {
        AbstractCube entry = (AbstractCube)item;
        if (((entry.connectState) & 1) != 0) {
          entry.linkNeighbor(1, (CompoundEdit)null);
        }
        if (((entry.connectState) & 4) != 0) {
          entry.linkNeighbor(4, (CompoundEdit)null);
        }
      }
    }
  }
  
  /**
   * Re-highlights every child of every element, then rebuilds app.history from scratch. It is
   * cleared first so collectItems does not append to stale entries.
   */
  public void refreshAll() {
    for (int i = 0; i < items.size(); i++) {
      Iterator iterator = ((AbstractCube)items.get(i)).children();
      ShapeNode child;
      while (iterator.hasNext()) {
        child = (ShapeNode)iterator.next();
        child.applyHighlight(true);
      }
    }
    app.history.clear();
    app.collectItems(app.history);
  }
  
  /**
   * Gibt alle relevanten Elementknoten in 'items' zur&uuml;ck.
   */
  public static ArrayList getElements() {
    ArrayList asItems = new ArrayList();
    for (int i = 0; i < items.size(); i++) {
      Object item = items.get(i);
      if (item instanceof AbstractCube) {
        asItems.add(item);
      }
    }
    return asItems;
  }
  
  public void toggleFlag()
  {
    if (enabled) {
      enabled = false;
    }
    else {
      enabled = true;
    }
  }

  /**
   * Holt die Position der Kamera.
   */
  public Vector3f getViewTranslation() {
    
    // Reads the translation of the view platform's transform and returns it in a new vector on
    // each call.
    TransformGroup tgNode = universe.getViewingPlatform().getViewPlatformTransform();
    Transform3D _transform3D = new Transform3D();
    tgNode.getTransform( _transform3D );

    Vector3f _vector_3f = new Vector3f();
    _transform3D.get( _vector_3f );
    return _vector_3f;
  }

  public void setViewOffset(Vector3f aOffset)
  {}

  /**
   * Berechnet die Mitte der Modellszene
   */
  public static void centerOnScene()
  {
    // Targets the midpoint of the min/max bounds on each axis, scaled by 0.002. For example, an x
    // range of 0..1000 gives 500 × 0.002 = 1.0. updateBounds must have run for the bounds to be
    // current.
    Vector3d translate;
    translate = new Vector3d( 
        (lastIndex+(leftPadding-lastIndex)/2.0) *0.002,
        (lastCode+(count-lastCode)/2.0) *0.002,
        (pkt+(lastIndex2-pkt)/2.0) *0.002);
    
    behavior.moveView(translate, null, false);
  }
  
  public static void setCameraOffset(double y, double z, boolean jump) {
    Vector3d translate;
    translate = new Vector3d( 
        (lastIndex+(leftPadding-lastIndex)/2.0) *0.002,
        (lastCode+(count-lastCode)/2.0) *0.002,
        (pkt+(lastIndex2-pkt)/2.0) *0.002);
    
    // Same centre as centerOnScene plus an observer offset with x fixed at 0, which is kept in
    // cachedOffset. fitView then recomputes the distance.
    cachedOffset = new Vector3d(0.0, y, z);
    behavior.moveView(translate, cachedOffset, jump);
    fitView();
  }

  public static void scaleAll(float rotation, float bulge, boolean selected) {
		// Forwards the view-facing parameters to every AbstractCube in items.
		for (int i = 0; i < items.size(); i++) {
			Object item = items.get(i);
			if (item instanceof AbstractCube) 
			((AbstractCube)item).updateViewFacing(rotation, bulge, selected);
		}
	}

  /**
   * Sets the state on every element first and on the canvas last.
   */
  static void setItemsState(boolean state) {
    for (int i = 0; i < items.size(); i++) {
      Object item = items.get(i);
      if (item instanceof AbstractCube) {
        ((AbstractCube)item).setState(state);
      }
    }
    canvas.setState(state);
  }

  /**
   * Each element appends its parts to the one shared list, so the result follows the order of
   * items.
   */
  static ArrayList collectParts() {
    ArrayList parts = new ArrayList();
    for (int i = 0; i < items.size(); i++) {
      Object item = items.get(i);
      if (item instanceof AbstractCube) {
        ((AbstractCube)item).collectParts(parts);
      }
    }
    return parts;
  }

  /**
   * Setzt den Kameraabstand so, dass die ganze Szene sichtbar ist.
   */
  public static void fitView() {
    // Casts the root bounds to BoundingSphere, so the scene bounds must be of that type here.
    Bounds bounds = rootTransform.getBounds();
    Point3d center = new Point3d();
    ((BoundingSphere) bounds).getCenter(center);
    double radius = ((BoundingSphere) bounds).getRadius();
    BoundingBox box = new BoundingBox(bounds);
    Point3d corner = new Point3d();
    box.getLower(corner);
    box.getUpper(corner);
    double fieldOfView = view.getFieldOfView();
    // Abstand aus Radius und halbem Blickwinkel
    double distance = radius * ((System180.getFlags() & 0x100000) != 0 ? 0.00175F : 0.004F)
        / Math.tan(fieldOfView / 2.0);
    // Writes only a z translation into transform group 2 of the viewing platform, replacing
    // whatever transform that group held.
    TransformGroup transformGroup = universe.getViewingPlatform().getMultiTransformGroup().getTransformGroup(2);
    Transform3D transform = new Transform3D();
    transform.setTranslation(new Vector3d(0.0, 0.0, distance));
    transformGroup.setTransform(transform);
  }

  /**
   * Berechnet die Grenzen und Ausdehnung der Modellszene.
   */
  private static void updateBounds()
  {
    AbstractCube entry;
    int i;
    int k;
    // Min fields start at Integer.MAX_VALUE and max fields at -Integer.MAX_VALUE, so the first
    // vertex sets both. Vertex coordinates are truncated to int when stored.
    if (items.size() > 0) {
      lastIndex = Integer.MAX_VALUE;
      lastCode = Integer.MAX_VALUE;
      pkt = Integer.MAX_VALUE;
      leftPadding = -Integer.MAX_VALUE;
      count = -Integer.MAX_VALUE;
      lastIndex2 = -Integer.MAX_VALUE;
      for (i = 0; i < items.size(); i++) {
        entry = (AbstractCube)items.get(i);
        Point3f vertices[] = entry.getWorldVertices();
        for (k = 0; k < vertices.length; k++)
        {
          if (lastIndex>vertices[k].x) {
            lastIndex = (int)vertices[k].x;
          }
          if (lastCode>vertices[k].y) {
            lastCode = (int)vertices[k].y;
          }
          if (pkt>vertices[k].z) {
            pkt = (int)vertices[k].z;
          }
          if (leftPadding<vertices[k].x) {
            leftPadding = (int)vertices[k].x;
          }
          if (count<vertices[k].y) {
            count = (int)vertices[k].y;
          }
          if (lastIndex2<vertices[k].z) {
            lastIndex2 = (int)vertices[k].z;
          }
        }
      }

      sizeZ = lastIndex2 - pkt;
      sizeY = count - lastCode;
      sizeX = leftPadding - lastIndex;

      // Centres the view on the raw extents, before the padding below is added to the sizes.
      centerOnScene();
      
      Object item;
      boolean primed = false;
      boolean modus = false;
      
      // minDimZ is the smallest element dimZ, capped at 870. rG stays true until a child of type
      // A2, AC, AS, T2, TS or TH is seen. beamHeight is the greatest F_, F2 or FR height.
      float minDimZ = 870.0F;
      boolean rG = true;
      float beamHeight = 0;

      int ah = 0; // addiere dies auf sizeX
      int sD = 0; // addiere dies auf sizeZ

      for (i = 0; i < items.size(); i++) {
        entry = (AbstractCube)items.get(i);
        if (entry.dimZ < minDimZ) {
        	minDimZ = entry.dimZ;
        }
        // Children are scanned only while rG is true and no height has been found, so once any
        // element yields a height, later elements only update minDimZ.
        if (rG && beamHeight == 0) {
	        Iterator iterator = entry.children();
	        while (iterator.hasNext()) {
	          item = iterator.next();
	          if (item instanceof A2 | item instanceof AC | item instanceof AS | item instanceof T2 | item instanceof TS | item instanceof TH) { 
	          	rG = false;
	          }
	          else if (item instanceof F_ | item instanceof F2) {
	            float h = ((ShapeNode)item).getHeight();
	            if (h > beamHeight) beamHeight = h;
	          }
	          else
	          if (item instanceof FR) {
	            modus = true;
	            FR railing = (FR)item;
	            float h = railing.getHeight();
	            if (h > beamHeight) beamHeight = h;
	            int valueHeight = railing.getSizeValue();
	            // An FR of size 50 or 75 adds 15 to the z padding. Size 100 adds 30 to z and 10 to
	            // x.
	            if ((valueHeight == 50) | (valueHeight == 75)) {
	        			sD = 15;
	            }
	            else
	            if (valueHeight == 100) {
		        		sD = 30;
	            	ah = 10;
	            }
	          }
	          if (beamHeight>0 && !rG) {
	          	break;
	          }
		  	  }
        }
      }
      // Padding applies only to non-zero sizes. For example, sizeY 3000 with beamHeight 44.6
      // becomes 3000 + 15 + 45 = 3060.
      if (sizeZ != 0) sizeZ+=30+sD;
      if (sizeY != 0) sizeY+=15+Math.round(beamHeight);
      if (sizeX != 0) sizeX+=30+ah;

      // Help is triggered when no FR was found and the height exceeds 5 × minDimZ (4 × if a
      // blocking child type was seen). For example, minDimZ 500 and rG true needs sizeY over 2500.
      if (!modus && sizeY > (rG ? 5.0F*minDimZ : 4.0F*minDimZ)) {
      	primed = true;
      }

	    if (helpState == 0 && primed) {
	    	canvas.showContextHelp(System180.messages.getString("contextSensitiveHelp.005.text"));
	    	helpState = 2;
	    }
	    else if (helpState == 2 && !primed) {
	    	helpState = 0;
	    }
    } else {
    	// With no elements, all bounds and sizes are zeroed so the camera methods see an empty
    	// scene.
    	lastIndex = 0;
    	lastCode = 0;
    	pkt = 0;
      leftPadding = 0;
      count = 0;
      lastIndex2 = 0;
      sizeZ = 0;
      sizeY = 0;
      sizeX = 0;
    }
  }

  /**
   * Gesamte Szene l&ouml;schen
   */
  public static void clearAll() {
    
    // Removes only children flagged with capability 17, keeping other nodes such as lights or
    // helpers under rootTransform.
    Iterator iterator = rootTransform.getAllChildren();
    Node entry;
    while (iterator.hasNext()) {
      entry = (Node)iterator.next();
      if (entry.getCapability(kindSeventeen)) {
        rootTransform.removeChild(entry);
      }
    }
    
    // After the scene nodes go, the element list, history, selection, hint, pick state and entries
    // are reset in that order before a full refresh.
    items.clear();
    app.history.clear();
    setSelectionIndex( 0);

    clearItems();
    setHint(null, false);
    handlePick(null, null);
    setEntries(null);
    refreshScene(true);
  }

	/**
	 * Handles hover over a shape according to the current mode. It returns true only when a K4 XKT
	 * ancestor or a DL AbstractCube ancestor is found, or, in UF mode, when the owning cube
	 * accepts the drop. Every other path returns false.
	 */
	static boolean handlePick(ShapeNode propertySet, Point3d crossPosition) {
		
		String mode = getMode();
		modeSwitched = false;
		boolean stop = false;
		if (propertySet == null) {
			setHint( (String)null, stop);
			if (mode.equals("CH") || mode.equals("CV") ) {
				setEntries((ArrayList)null);
			}
		}
		else
		{
			// The XKTA branch is part of the else chain after TX, so in TX mode XKTA panels get no
			// pick highlight.
			if (HelpCanvas.visible) setHint( System180.getAbbreviatedName(propertySet), stop);
			if (mode.equals("TX")) {
				if (propertySet instanceof SelectionEditor) {
					applyModuleState((SelectionEditor)propertySet, 65536);
					return false;
				}
			}
			else
			if (propertySet instanceof XKTA) {
			  if (mode.equals("K4")) {
			    Node parent = propertySet.getParent();
			    while (parent!=null) {
			      if (parent instanceof XKT) {
			        applyModuleState((SelectionEditor)parent, 2);
			        try {
			        	String objectName = System180.labels.getString("TYPE.XKT");
			        	// TOOLTIP._REM contains the placeholder "xxx", which is replaced by the
			        	// object name. If a resource is missing, the hint is left as it was.
			        	setHint(System180.fallbackMessages.getString("TOOLTIP._REM").replaceFirst("xxx", objectName), true);
		        	} catch (MissingResourceException mre) {}
			        return true;
			      }
			      parent = parent.getParent();
			    }
			  }
			  else if (!mode.equals("PP") && !propertySet.picked) {
			    propertySet.applyAppearance(pickAppearance, 0);
			    return false;
			  }
			}
			if (mode.equals("LK")) {
				if (propertySet instanceof LK) {
			    handleLKUpdate((LK)propertySet, 1);
			    return false;
				}
			}
			else if (mode.equals("CM")) {
				if (propertySet instanceof SelectionEditor) {
					applyModuleState( (SelectionEditor)propertySet, 1);
					return false;
				}
			}
			else if (mode.equals("DL")) {
				Node parent = propertySet.getParent(); 
		    
				while (parent!=null) {
		      
					if (parent instanceof AbstractCube) {
						if (((AbstractCube)parent).canRemove(propertySet)) {

							try { 
								String objectName = System180.getShortName(propertySet);
								String message = System180.fallbackMessages.getString("TOOLTIP._REM");
								message = message.replaceFirst("xxx", objectName);
								setHint(message, false); 
							}
							catch (MissingResourceException mre) {}
						}
						else {
							setHint( (String)null, stop);
						}
			      return true;
					}
					parent = parent.getParent();
				}
			}
			else if (mode.equals("UF")) {
		    Node parent = propertySet.getParent();
		    
		    while (parent!=null) {
		      
		    	if (parent instanceof AbstractCube) {
		    		return ((AbstractCube)parent).acceptsDrop(propertySet);
		    	}
		      
		    	parent = parent.getParent();
		    	
		    }
			}
			else if (mode.equals("S2")) {
				
				if (propertySet instanceof S2) {
					String hint = null;
					// An open S2 offers removal, otherwise addition. For a non-zero side, the
					// check moves to the neighbour found with state 0xc^side, so 4 pairs with 8. A
					// neighbour locked at 816 leaves the hint null, which clears the overlay.
					boolean swapElem = ((S2)propertySet).isOpenAt(crossPosition);
					boolean twiceTostoneSide = false;
					
					if (swapElem) {

						int side = ((S2)propertySet).getSideCode(crossPosition);
						AbstractCube station = propertySet.getAncestorScene();
						if (side != 0) {
							station = findMatchingElement(station, side, 0xc^side);
						}
						if (station != null) {
							twiceTostoneSide = station.isFaceLocked(816);
						}
					}
					if (!twiceTostoneSide) {
						try {
							hint = System180.fallbackMessages.getString(swapElem ? "TOOLTIP._REM" : "TOOLTIP._ADD" );
							String regex = "xxx";
							String replacement = System180.fallbackMessages.getString("SLIDER.FUNCTION.MODE_S2");
							hint = hint.replaceFirst(regex, replacement);
						}
						catch (MissingResourceException mre) {}
					}
					showHint(hint);
				}
				else
				if (propertySet instanceof D_) {
					String hint = "Seitenverkleidung einsetzen";
					showHint(hint);
				}
				else {
					showHint(null);
				}
			}
			else
			if (mode.equals("D_")) {
        if (propertySet instanceof S2) {
        	String hint = null;
        	AbstractCube station = propertySet.getAncestorScene();
        	boolean twiceTostoneSide = false;
        	// Only S2 shapes in slot 4 or 8 also check the neighbour on that side. If either cube
        	// is locked at 816, modeSwitched is set and no hint is shown.
        	if ((propertySet.slot == 4)|(propertySet.slot == 8)) {
        		AbstractCube temp;
        		temp = findMatchingElement( station, propertySet.slot, 0xc^propertySet.slot);
        		if (temp != null) {
        			twiceTostoneSide = temp.isFaceLocked(816);
        		}
        	}
        	if ( station.isFaceLocked(816) || twiceTostoneSide ) {
        		modeSwitched = true;
        	}
        	else {
       			hint = "Diagonale einsetzen";
        	}
        	showHint(hint);
        }
        else {
        	showHint(null);
        }
			}
		}
		return false;
	}

	/**
	 * Always returns true. For XKTA it removes the hover appearance set by handlePick unless the
	 * mode is PP or the panel is picked. In K4 mode it also resets the nearest XKT ancestor and
	 * clears the hint.
	 */
	static boolean handleClick(ShapeNode propertySet, boolean mouseUp) {

		if (propertySet instanceof XKTA) {
			XKTA panel = (XKTA)propertySet;
			String modusX = getMode();
			if (!modusX.equals("PP") && !panel.picked) { 
				panel.applyAppearance((Appearance)null, 0);
			}
			if (modusX.equals("K4")) {
		    Node parent = propertySet.getParent();
		    while (parent!=null) {
		      if (parent instanceof XKT) {
		        applyModuleState((SelectionEditor)parent, 0);
		        showHint(null);
			      return true;
		      }
		      parent = parent.getParent();
		    }
			}
			return true;
    }
    if (propertySet != null && propertySet instanceof SelectionEditor) {
    	applyModuleState((SelectionEditor)propertySet, 0);
    }
    return true;
  }
	
	/**
	 * Unlike setHint, always passes true as the second overlay flag.
	 */
	static boolean showHint( String tooltipText)
	{
		return canvas.showOverlayText( tooltipText, true);
	}
	
	static boolean setHint( String tooltipText, boolean isExistingGroup)
	{
		return canvas.showOverlayText( tooltipText, isExistingGroup);
	}

  public static boolean setViewMode(int level, int headline, boolean show2D)
  {
    return canvas.setOverlayPosition(level, headline, show2D);
  }

  public static void repaintCanvas() {
    canvas.repaintCanvas();
  }

	public static BufferedImage renderImage(Color bgGradientColor, int width,
			int height) {
		System.gc();
		BufferedImage bufferedImage = null;
		Dimension dimension = offScreenCanvas.getSize();
		// A value of -1 means derive: both -1 uses the canvas size, and a single -1 keeps the
		// canvas aspect ratio. For example, an 800×600 canvas with width 400 gives factorX 2 and
		// height 300.
		if (width == -1 && height == -1) {
			width = dimension.width;
			height = dimension.height;
		} else if (width != -1 && height == -1) {
			float factorX = ((float) dimension.width / width);
			height = Math.round((float) dimension.height / factorX);
		} else if (width == -1 && height != -1) {
			float factorY = ((float) dimension.height / height);
			width = Math.round((float) dimension.width / factorY);
		}
		try {
			float factor = 1.0f;
			dimension.width *= factor;
			dimension.height *= factor;
			bufferedImage = new BufferedImage(width, height,
					BufferedImage.TYPE_INT_RGB);
			offScreenCanvas.setOffScreenBuffer(new ImageComponent2D(
					ImageComponent.FORMAT_RGB, bufferedImage, true, false));
			offScreenCanvas.renderOffScreenBuffer();
			offScreenCanvas.waitForOffScreenRendering();
			bufferedImage = offScreenCanvas.getOffScreenBuffer().getImage();
			System.gc();
		} catch (java.lang.OutOfMemoryError e) {
			// Retries once at a quarter of each dimension, which is one sixteenth of the pixels.
			System.err.println("OFFSCREENCANVAS: " + e.getMessage());
			System.gc();
			// mit einem Viertel der Gr&ouml;&szlig;e erneut versuchen
			bufferedImage = new BufferedImage(
					(int) (width * 0.25),
					(int) (height * 0.25),
					BufferedImage.TYPE_INT_RGB);
			offScreenCanvas.setOffScreenBuffer(new ImageComponent2D(
					ImageComponent.FORMAT_RGB, bufferedImage, true, false));
			offScreenCanvas.renderOffScreenBuffer();
			offScreenCanvas.waitForOffScreenRendering();
			bufferedImage = offScreenCanvas.getOffScreenBuffer().getImage();
			System.gc();
		}
		return bufferedImage;
	}

	/**
	 * Returns the smallest of the six width and height ratios, so the prototypes, templates and
	 * cushions all fit within width × height. For example, width 800 against a 400-wide prototype
	 * gives 2.0, but a template height ratio of 0.5 makes the result 0.5.
	 */
	public double computeScale(ArrayList prototypes, ArrayList templates, ArrayList cushions, int width, int height) {
		SymbolRenderer renderer = new SymbolRenderer();
		Rectangle proto = renderer.getBounds(prototypes);
		Rectangle temp = renderer.getBounds(templates);
		Rectangle cush = renderer.getBounds(cushions);
		double scaleTemp = width / (double) proto.width;
		double scaleSym = height / (double) proto.height;
		double scaleTluVertical = width / (double) temp.width;
		double scaleTluHorizontal = height / (double) temp.height;
		double scaleSchluVertical = width / (double) cush.width;
		double scaleSchluHorizontal = height / (double) cush.height;
		return Math.min(				
	      Math.min(	
	        Math.min(scaleTemp, scaleSym),
					Math.min(scaleTluVertical, scaleTluHorizontal)
				), Math.min(scaleSchluVertical,
						scaleSchluHorizontal));
	}
}
