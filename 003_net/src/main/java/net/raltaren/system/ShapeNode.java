/*
 * Builds a Java 3D node for a box-like shape of given width, height and depth that can hold nested
 * child nodes and whose look, size and placement can be edited. Each constructor, and readExternal
 * through restoreState, calls initGraph to wire this group to a TransformGroup for placement, an
 * inner group holding one Shape3D per shape slot, and lazily created groups for child nodes and
 * plain nodes. rebuildGeometry then fills the shapes and refreshAppearance paints them. Mutators
 * that take a CompoundEdit add a ReflectiveEdit that names the same public method along with
 * argument arrays holding the old and new values. State is written and read as a single HashMap
 * keyed by integer tags.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.io.NotSerializableException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Quat4f;
import org.jogamp.vecmath.Vector3f;

public class ShapeNode extends BranchGroup implements Externalizable {

	private static final long serialVersionUID = 0l;

	/**
	 * Number of Shape3D slots that initGraph creates; the six-argument constructor raises it to 2,
	 * and readExternal takes it from tag 3.
	 */
	protected int nodeType = 1;
	/**
	 * Matched by findChild against the requested slot.
	 */
	int slot;
  protected Shape3D[] shapes;
  /**
   * Holds child ShapeNodes and stays null until the first addC; getChildren, collectChildren,
   * containsChild, resize and collectState look only here.
   */
  BranchGroup subGroup = null;
  /**
   * Holds plain nodes added through addNode, kept apart from subGroup so child-node walks never
   * see them.
   */
  protected BranchGroup nodeGroup = null;
  /**
   * List of Option elements; getLocalizedOptions sorts it in place.
   */
  ArrayList options = null;
	
	protected float width = 0;
	protected float height = 0;
	protected float depth = 0;

  /**
   * Reset to null whenever the stored appearance, the size or the suffix changes.
   */
  String cachedKey = null;
  String altName = null;
  String cachedHash = null;
	/**
	 * Mirror the components of transform; null means the component was never set.
	 */
	Vector3f translation = null;
	AxisAngle4f rotation = null;
	Transform3D transform;
	protected TransformGroup transformGroup;
	protected TransformGroup shapeGroup;
	protected boolean locked = false;
	protected int appearanceId;
	protected String label;
  protected String suffix = null;
	protected String name;
  protected boolean enabled = true;
	protected boolean active = true;
	protected boolean editable = true;
	protected boolean highlighted = false;
	boolean selectable = true;
  boolean dirty = false;

	/**
	 * Required by Externalizable; it builds no scene graph, so transform, transformGroup and
	 * shapes stay null until readExternal restores state.
	 */
	public ShapeNode() {
	}

	public ShapeNode(float w, float h, float d) {
		width = w;
		height = h;
		depth = d;
		appearanceId = 2561;
		// initGraph must run first because it creates the shapes that rebuildGeometry fills.
		initGraph(nodeType);
		rebuildGeometry();
	}

	public ShapeNode(float w, float h, float d, AxisAngle4f r, Vector3f t) {
		width = w;
		height = h;
		depth = d;
		rotation = r;
		translation = t;
		appearanceId = 2561;
		initGraph(nodeType);
		// setRotation and setTranslation each replace only their own component of the transform,
		// so their order does not matter; neither takes effect until the transform is handed to
		// transformGroup.
		if (r != null) transform.setRotation(r);
		if (t != null) transform.setTranslation(t);
		transformGroup.setTransform(transform);
		rebuildGeometry(); 
	}

	public ShapeNode(float w, float h, float d, AxisAngle4f r, Vector3f t, int appearanceCode) {

		// Set before initGraph so that two shapes are built instead of one.
		nodeType = 2;

		width = w;
		height = h;
		depth = d;
		rotation = r;
		translation = t;
		appearanceId = appearanceCode;

		initGraph(nodeType);
		if (r != null) transform.setRotation(r);
		if (t != null) transform.setTranslation(t);
		transformGroup.setTransform(transform);

		rebuildGeometry();
	}

	public void onTick(float angle, int userData) { } 

	// Walks up the scene graph to the nearest enclosing scene

	public AbstractCube getAncestorScene() {
		// Starts from the parent, so this node itself is never returned even when it is an
		// AbstractCube.
		Node test = getParent();
		while (test != null) {
			if (test instanceof AbstractCube) return (AbstractCube)test;
			test = test.getParent();
		}
		return null;
	}

	public void setTranslation(float x, float y, float z) {
		// Sets an absolute position, unlike translate which adds deltas, and records no edit.
		translation = new Vector3f(x, y, z);
		transform.setTranslation(translation);
		transformGroup.setTransform(transform);
	}

	public void setRotationDegrees(float x, float y, float z) {
		// The rotation replaces only the rotational part of the transform, so the current
		// translation is kept.
		rotation = eulerToAxisAngle(x, y, z);
		transform.setRotation(rotation);
		transformGroup.setTransform(transform);
	}

	private static AxisAngle4f eulerToAxisAngle(float x, float y, float z) {
		// Rotations compose as X·Y·Z: tr starts as identity, rotX replaces it, and each later mul
		// appends on the right; zero angles are skipped. For example, (90, 0, 0) gives π/2 about
		// X. The matrix is then read as a quaternion and converted, because the callers pass
		// axis-angle form to setRotation.
		double k = Math.PI / 180;
		Transform3D tr = new Transform3D();
		if (x != 0) tr.rotX(x * k);
		if (y != 0) {
			Transform3D trf = new Transform3D();
			trf.rotY(y * k);
			tr.mul(trf);
		}
		if (z != 0) {
			Transform3D trf = new Transform3D();
			trf.rotZ(z * k);
			tr.mul(trf);
		}
		Quat4f q = new Quat4f();
		tr.get(q);
		AxisAngle4f a = new AxisAngle4f();
		a.set(q);
		return a;
	}

	protected void initGraph(int n) {
		// Java 3D allows capability bits to be set only on nodes that are not live or compiled, so
		// each is set here on freshly created nodes.
		setCapability(17);
		setCapability(1);
		transform = new Transform3D();
		transformGroup = new TransformGroup();
		transformGroup.setCapability(17);
		transformGroup.setCapability(18);

		shapeGroup = new TransformGroup();
		shapeGroup.setCapability(14);
		shapeGroup.setCapability(12);
		shapeGroup.setCapability(13);
		shapeGroup.setCapability(17);
		shapeGroup.setCapability(18);
		transformGroup.addChild(shapeGroup);
		// Creates n shapes and adds them to shapeGroup in index order, so shape i is child i.
		shapes = new Shape3D[n];
		for (int i = 0; i < n; i++) {
			shapes[i] = new Shape3D();
			shapes[i].setCapability(14);
			shapes[i].setCapability(15);
			shapes[i].setCapability(12);
			shapes[i].setCapability(13);
			shapeGroup.addChild(shapes[i]);
		}
		addChild(transformGroup);
	}

	protected Appearance createAppearance(float p, Color3f c) {
		Appearance a = new Appearance();
		Material m = new Material();
		m.setDiffuseColor(c);
		m.setShininess(p);
		a.setMaterial(m);
		return a;
	}

	public boolean isDrawable(float viewVector, int viewAngle) {
		// checkDrawable is static, so a subclass declaring its own static checkDrawable does not
		// change this result; override isDrawable instead.
		return checkDrawable(viewVector, viewAngle);
	}

  public static boolean checkDrawable(float viewVector, int viewAngle) { return true; }
	public boolean canEdit(float viewVector, int viewAngle) { return true; }
	public boolean canSelect(float viewVector, int viewAngle) { return true; }
	public boolean canMove(float viewVector, int viewAngle) { return true;}
	public boolean canResize(float viewVector, int viewAngle) { return true;}
	public static boolean canRotate(float viewVector, int viewAngle) { return true;}

	/**
	 * Highlighting also clears editable and active, and clearing it sets them back to true
	 * whatever they were before.
	 */
	public void applyHighlight(boolean b) {
		setHighlighted(b);
		setEditable(!b);
		setActive(!b);
		// Target 0 leaves bit 1 clear, so the highlight paint does not touch appearanceId and the
		// else branch can restore the stored look. setAppearance does nothing if the stored code
		// already equals this one.
		if (b) setAppearance(41488, 0, null);
		else {
			refreshAppearance();
		}
		// Recurses only through subGroup members, each of which is cast to ShapeNode.
		Iterator i = getChildren();
		while (i.hasNext()) {
			ShapeNode n = (ShapeNode)i.next();
			n.applyHighlight(b);
		}
	}

	public void setSlot(int n) { slot = n; }
	public String getDisplayName() { return getLabel(); }

	public void setNodeName(String s) { name = s; }
	public String getNodeName() { return name; }

	public void applyAppearance(Appearance a, int target) {
		// A null appearance repaints from the stored code; otherwise the appearance goes to at
		// most the first two shapes (with three shapes, indices 0 and 1), and appearanceId is left
		// unchanged.
		if (a == null) refreshAppearance();
		else
		if (shapes == null) return;
		else {
			int colorTargets = Math.min(2, shapes.length);
			for (int i = 0; i < colorTargets; i++) shapes[i].setAppearance(a);
		}
	}

	// Bit 1 of target stores the new appearance; otherwise the shapes are only repainted with it

	public void setAppearance(int appearanceCode, int target, CompoundEdit edit) {
		// A call with the current code returns before recording anything, so repeated calls add
		// nothing to the undo history.
		if (appearanceId != appearanceCode) {

			if (edit != null) {

				try {
					// The arrays carry the old code and the new one, each with a null edit, so a
					// call made with them records no further edit.
					Class<?>[] cArg = { int.class, int.class, CompoundEdit.class };
					Object[] oArg0 = { appearanceId, target, null };
					Object[] oArg1 = { appearanceCode, target, null };
					Method redo = getClass().getMethod("setAppearance", cArg);
					edit.addEdit(new ReflectiveEdit(this, redo, oArg0, oArg1)); 
				} 
				catch (NoSuchMethodException e) { e.printStackTrace(); } catch (SecurityException e) { e.printStackTrace(); }
			}
			// Target 3 has bit 1 set and stores the code; target 2 only paints.
			if ((target & 1) == 1) {
				appearanceId = appearanceCode;
				refreshAppearance();
        cachedKey = null;
        cachedHash = null;
			} else {
				if (shapes != null && shapes.length > 0) {
					// Every shape, including later ones, gets the appearance looked up under shape
					// 0's name, whereas refreshAppearance gives later shapes the default. A
					// temporary paint therefore covers the whole node, and refreshAppearance
					// undoes it.
					Appearance a = Appearances.getAppearance(getShapeName(0), appearanceCode);
					int n = shapes.length;
					for (int i = 0; i < n; i++) shapes[i].setAppearance(a);
				}
			}
		}
	}

  public void refreshAppearance() {
    // Shape 0 takes the look for the stored code, every later non-null shape takes the default.
    if (shapes == null) return;
    if (shapes.length > 0)
      shapes[0].setAppearance(Appearances.getAppearance(getShapeName(0), appearanceId));
    for (int i = 1; i < shapes.length; i++) {
      if (shapes[i] != null) shapes[i].setAppearance(Appearances.defaultAppearance);
    }
  }

	/**
	 * Truncates toward zero and pads with underscores: 7.9f gives "__7", 45 gives "_45", 123 gives
	 * "123", and 1234 stays four characters.
	 */
	static final String padToThreeDigits(float f) {
		StringBuilder b = new StringBuilder();
		int i = (int)f;
		if (i < 10) b.append('_');
		if (i < 100) b.append('_');
		b.append(Integer.valueOf(i).toString());
		return b.toString();
	}

	/**
	 * 7 gives "___7", 42 gives "__42", and 12345 is left unpadded.
	 */
	static final String padToFourDigits(float f) {
		StringBuilder b = new StringBuilder();
		int i = (int)f;
		if (i < 10) b.append('_');
		if (i < 100) b.append('_');
		if (i < 1000) b.append('_');
		b.append(Integer.valueOf(i).toString());
		return b.toString();
	}

	/**
	 * Appends underscores until the buffer reaches size; a longer buffer is left as is.
	 */
	protected void padTo(StringBuffer b, int size) {
		while (b.length() < size) b.append('_');
	}

	protected void padTo(StringBuilder b, int size) {
		while (b.length() < size) b.append('_');
	}

	/**
	 * Searches only direct children in subGroup and returns the first match; isInstance also
	 * accepts subclasses of c.
	 */
	public ShapeNode findChild(int slot, Class<?> c) {
		Iterator i = this.getChildren();
		while (i.hasNext()) {
			ShapeNode node = (ShapeNode)i.next();
			if (c.isInstance(node)) {
				if (node.slot == slot) return node;
			}
		}
		return null;
	}

	public ShapeNode findChildOf(Class<?> c) {
		Iterator i = this.getChildren();
		while (i.hasNext()) {
			ShapeNode node = (ShapeNode)i.next();
			if (c.isInstance(node)) return node;
		}
		return null;
	}

	// Compound graph navigation and search operations

	public void addC(ShapeNode node, CompoundEdit edit) {

		// Ignoring null here keeps an empty subGroup from being created.
		if (node == null) return;

		// Created under shapeGroup, so children move with this node's transformGroup.
		if (subGroup == null) {
			subGroup = new BranchGroup();
			subGroup.setCapability(14);
			subGroup.setCapability(12);
			subGroup.setCapability(13);
			shapeGroup.addChild(subGroup);
		}
		subGroup.addChild(node);

		if (edit != null) {

			try {
				// Undo calls removeC and redo calls addC, both with the same array whose null edit
				// stops re-recording.
				Class<?>[] cArg = { ShapeNode.class, CompoundEdit.class };
				Object[] oArg = { node, null };
				Method undo = getClass().getMethod("removeC", cArg);
				Method redo = getClass().getMethod("addC", cArg);
				edit.addEdit(new ReflectiveEdit(this, undo, redo, oArg, oArg)); 
			} catch (NoSuchMethodException e) { e.printStackTrace(); } catch (SecurityException e) { e.printStackTrace(); }
		}
	}

	public void removeC(ShapeNode node, CompoundEdit edit) {

		// With no subGroup there is nothing to remove, and no edit is recorded.
		if (node == null || subGroup == null) return;

		subGroup.removeChild(node);

		if (edit != null) {
			try {
				Class<?>[] cArg = { ShapeNode.class, CompoundEdit.class };
				Object[] oArg = { node, null };
				Method undo = getClass().getMethod("addC", cArg);
				Method redo = getClass().getMethod("removeC", cArg);
				edit.addEdit(new ReflectiveEdit(this, undo, redo, oArg, oArg));
			} catch (NoSuchMethodException e) { e.printStackTrace(); } catch (SecurityException e) { e.printStackTrace(); }
		}
	}

	/**
	 * Plain nodes get their own lazily created group and no undo record.
	 */
	public void addNode(Node node) {
		if (node == null) return;
		if (nodeGroup == null) {
			nodeGroup = new BranchGroup();
			nodeGroup.setCapability(14);
			nodeGroup.setCapability(12);
			nodeGroup.setCapability(13);
			shapeGroup.addChild(nodeGroup);
		}
		nodeGroup.addChild(node);
	}

	// Only records the undoable edit; the option list itself is not changed here

	public void addOption(Option op, CompoundEdit edit) { 
		if (edit != null) {
			try {
				Class<?>[] cArg = { Option.class, CompoundEdit.class };
				Object[] oArg = { op, null };
				Method undo = getClass().getMethod("removeOption", cArg);
				Method redo = getClass().getMethod("addOption", cArg);
				edit.addEdit(new ReflectiveEdit(this, undo, redo, oArg, oArg)); 
			} catch (NoSuchMethodException e) { e.printStackTrace(); } catch (SecurityException e) { e.printStackTrace(); }
		}
	}

	public void removeOption(Option op, CompoundEdit edit) { 
		if (edit != null) {
			try {
				Class<?>[] cArg = { Option.class, CompoundEdit.class };
				Object[] oArg = { op, null };
				Method undo = getClass().getMethod("addOption", cArg);
				Method redo = getClass().getMethod("removeOption", cArg);
				edit.addEdit(new ReflectiveEdit(this, undo, redo, oArg, oArg)); 
			} catch (NoSuchMethodException e) { e.printStackTrace(); } catch (SecurityException e) { e.printStackTrace(); }
		}
	}
  
  /**
   * Compares by identity and checks only direct children.
   */
  public boolean containsChild(ShapeNode sn) {
    if (subGroup == null) return false;
    Object o = null;
    for (Iterator i = subGroup.getAllChildren(); i.hasNext();) {
      o = i.next();
      if (o instanceof ShapeNode && o == sn) return true;
    }
    return false;
  }

	/**
	 * Returns an empty iterator instead of null, so callers can loop without a check.
	 */
	public Iterator getChildren() {
		if (subGroup != null) return subGroup.getAllChildren();
		Vector<?> v = new Vector<Object>();
		return v.iterator();
	}

	/**
	 * Lists descendants in post-order: for a child A that holds B, the result is [B, A]. It
	 * returns null rather than an empty list when there is no subGroup, and children that are not
	 * ShapeNodes are skipped.
	 */
	public ArrayList collectChildren() {

		if (subGroup == null) return null;

		ArrayList list = new ArrayList();
		for (Iterator i = subGroup.getAllChildren(); i.hasNext();) {
			Object o = i.next();
			if (o instanceof ShapeNode) {
				ArrayList children = ((ShapeNode)o).collectChildren();
				if (children != null)
					list.addAll(children);
				list.add(o);
			}
		}
		return list;
	}

	public boolean getSelectable() { return selectable; }
	public void setSelectable(boolean b) { selectable = b; }

	public boolean getDirty() { return dirty; }
	public void setDirty(boolean b) { dirty = b; }

	/**
	 * Joins option codes with '|': codes A and B give "A|B"; with no list the result is "".
	 */
	public String optionsString(boolean b) {
    
		if (options != null) {
			StringBuilder t = new StringBuilder();
			int i = 0;
			int n = options.size();
			while (i < n) {
				t.append(((Option)options.get(i)).getCode());
				if (i < n - 1) t.append('|');
				i++;
			}
			return t.toString();
		} else return "";
	}

	public boolean isOptional() { return false; }

	public int getCategory() { return 0; }

	public float getOpacity() { return 0f; }

	public void resetCache() {
		cachedKey = null;
		cachedHash = null;
	}

	/**
	 * Returns a new array, or null when no option list exists.
	 */
	public Option[] getOptions() {
		if (options != null) {
			Option[] list = new Option[options.size()];
			return (Option[])options.toArray(list);
		}
		return null; 
	}

	/**
	 * ORs together the lineIndex of each OptionCM, so values 1 and 4 give 5.
	 */
	public int getOptionFlags() {
		int i = 0;
		if (options != null) {
			for (int j = 0; j < options.size(); j++) {
				Option o = (Option)options.get(j);
				if (o instanceof OptionCM)
					i |= ((OptionCM)o).lineIndex;
			}
		}
		return i;
	}

	/**
	 * A name "Box" with options "x|y" gives "Box|x|y"; empty options add no separator.
	 */
	public String getLocalizedKey(Locale locale, boolean b) {
		StringBuilder s = new StringBuilder();
		s.append(getLocalizedName(locale));
		String opt = getLocalizedOptions(locale, b);
		if (opt.length() > 0) {
			s.append("|");
			s.append(opt);
		}
		return s.toString();
	}

  /**
   * getBaseKey returns "" here, so options A and B give "|A|B".
   */
  public String getKeyAndOptions(boolean b) {
    StringBuilder s = new StringBuilder();
    s.append(getBaseKey());
    String opt = optionsString(b);
    if (opt.length() > 0) {
      s.append('|');
      s.append(opt);
    }
    return s.toString();
  }
  
	public String getLocalizedOptions(Locale locale, boolean b) {
    
		StringBuilder sb = new StringBuilder();
		if (options != null) {

			// Sorts the shared list in place, which changes the order later seen by optionsString
			// and getOptions.
			Collections.sort(options, new OptionComparator2());
			int i = 0;
			while (i < options.size()) {
				Option o = (Option)options.get(i);
				String s = o.getLocalizedName(locale, b);
				if (s.length() > 0) {
					if (sb.length() > 0) sb.append("|");
					sb.append(s);
				}
				i++;
			}
		}
		return sb.toString();
	}

	public String getAbbreviatedOptions(boolean setting) {
		if (options == null) return "";
		StringBuilder sb = new StringBuilder();
		// Only these three types produce text; any other node returns "" even when it has options.
		// The single | evaluates all three tests.
		if (this instanceof SelectionEditor | this instanceof LinkKey | this instanceof OptionTarget) {
			for (int i = 0; i < options.size(); i++) {
				Option op = (Option)options.get(i);
				String optionCode = op.getCode();
				if (optionCode.equals("PB0301")) continue;
				if (sb.length() > 0) sb.append("|");
				sb.append(System180.abbreviate(optionCode, false));
				// The detail code follows the abbreviation directly, with no separator.
				if (setting) sb.append(op.getDetailCode());
			}
		}
		return sb.toString();
	}

	public String getLabel() { return getShapeName(0); }
	public String getLocalizedName(Locale l) { return ""; }
	
  public String getKey() { return getBaseKey(); }
 
	public String getBaseKey() { return ""; }

  public void setCachedKey(String s) {
    cachedKey = s;
  }
  
	public int getAppearanceId() { return appearanceId; }
	public Geometry getGeometry2(int index) { return shapes[index].getGeometry(); }

  // Default names derived from the class name
  
	public String getShapeName(int index) {
		// getClass().toString() yields "class " plus the qualified name, so the text after the
		// last dot is kept: "ShapeNode", and for index 2 "ShapeNode_2".
		String s = getClass().toString();
		s = s.substring(s.lastIndexOf(".") + 1);
		if (index > 0)
			s = (new StringBuilder(String.valueOf(s))).append("_").append(index).toString();
		return s;
	}

	public String getSimpleName() {
		String s = getClass().toString();
		return s.substring(s.lastIndexOf(".") + 1);
	}

	// Overridden by subclasses that build their geometry differently
  
  public int getGeometryFlags(int i) { return 7; }
  /**
   * Only this method adds 0x3000 to the flags, so these geometries are built with different flags
   * than setGeometry2 and rebuildGeometry use. The array always has one element.
   */
  public Geometry[] createGeometries(int index, int noOfShapes) {
		if (shapes == null || index > shapes.length) return null;
		Geometry[] a = new Geometry[1];
		a[0] = Appearances.createGeometry(getShapeName(index), getGeometryFlags(index) | 0x3000, this);
		return a;
	}

	public void setGeometry2(int index) {
		// An index outside the shapes array is ignored.
		if (index < shapes.length) { 
			shapes[index].setGeometry(Appearances.createGeometry(getShapeName(index), getGeometryFlags(index), this));
		}
	}

	public void rebuildGeometry() {
		// Each shape is rebuilt from its own name and flags, and then repainted.
		if (shapes != null) {
			for (int i = 0; i < shapes.length; i++)
				shapes[i].setGeometry(Appearances.createGeometry(getShapeName(i), getGeometryFlags(i), this));
		}
		refreshAppearance();
	}

	public void onPoints(Point3f[] a, int i) { }
	public void onList(ArrayList a, int i) { }

	public Transform3D getTransform() {
		// Returns the live transform only when bit 2 of its type is clear, and null otherwise;
		// changing it does not update transformGroup.
		if (transform != null && (transform.getType() & 2) == 0)
			return transform;
		else return null;
	}

	protected void translateGeometry(Geometry g, float x, float y, float z) {

		// Copies every vertex, shifts it and writes it back; a vertex (1,1,1) shifted by (0,2,0)
		// becomes (1,3,1). g must be a GeometryArray.
		int n = ((GeometryArray)g).getVertexCount();
		Point3f[] p = new Point3f[n];
		for (int i = 0; i < n; i++) p[i] = new Point3f();
		((GeometryArray)g).getCoordinates(0, p);
		Transform3D offset = new Transform3D();
		offset.setTranslation(new Vector3f(x, y, z));
		for (int i = 0; i < p.length; i++) offset.transform(p[i]);
		((GeometryArray)g).setCoordinates(0, p);
	}

	public void translate(float x, float y, float z, CompoundEdit edit) {
		// Adds deltas to the position, creating it at the origin first when unset.
		if (translation == null) translation = new Vector3f();
		translation.x += x;
		translation.y += y;
		translation.z += z;
		transform.setTranslation(translation);
		transformGroup.setTransform(transform);

		if (edit != null) {
			try {
				Class<?>[] cArg = { Float.TYPE, Float.TYPE, Float.TYPE, CompoundEdit.class };
				// The undo arguments are negated, so translate(1, 0, -2) records (-1, 0, 2).
				Object[] oArg0 = { -x, -y, -z, null };
				Object[] oArg1 = { x, y, z, null };
				Method redo = getClass().getMethod("translate", cArg);
				edit.addEdit(new ReflectiveEdit(this, redo, oArg0, oArg1));
			} catch (NoSuchMethodException e) { e.printStackTrace(); } catch (SecurityException e) { e.printStackTrace(); }
		}
	}

	public void resize(float w, float h, float d, CompoundEdit edit) {
		// All-zero deltas return early, so no rebuild or cache reset happens.
		if (w == 0 && h == 0 && d == 0) return;
		width += w;
		height += h;
		depth += d;
    
		if (subGroup != null) {
      // Each child grows by the same deltas and receives the same edit; every subGroup member must
      // be a ShapeNode.
      for (Iterator i = subGroup.getAllChildren(); i.hasNext();) {
        ((ShapeNode)i.next()).resize(w, h, d, edit);
      }      
		}
		cachedKey = null;
		cachedHash = null;
		rebuildGeometry();
		// A SelectionEditor drops its selection once the geometry changes.
		if (this instanceof SelectionEditor) ((SelectionEditor)this).clearSelection();
	}

	public float getWidth() { return width; }
	public float getHeight() { return height; }
	public float getDepth() { return depth; }

  public void selectCM(int i, String key, CompoundEdit edits) {
    // Nothing happens without an edit; otherwise it only records selectCM with identical old and
    // new arrays.
    if (edits == null) return;
    
    try {
      Class[] cArg = { Integer.TYPE, String.class, CompoundEdit.class };
      Object[] oArg0 = { i, key, null };
      Object[] oArg1 = { i, key, null };
      Method cmSelect = getClass().getMethod("selectCM", cArg);
      edits.addEdit(new ReflectiveEdit(this, cmSelect, oArg0, oArg1));
    }
    catch (NoSuchMethodException e) { e.printStackTrace(); }
    catch (SecurityException e) { e.printStackTrace(); }
  }

	public void setSuffix(String s, CompoundEdit edit) {
		// Compares references, so equal strings held in different objects still proceed.
		if (suffix == s) return;
    
    cachedKey = null;
		cachedHash = null;

		if (edit != null) {
			try {
				Class<?>[] cArg = { String.class, CompoundEdit.class };
				// The old suffix is captured before the assignment at the end, so the recorded
				// pair is old then new.
				Object[] oArg0 = { suffix, null };
				Object[] oArg1 = { s, null };
				Method redo = getClass().getMethod("setSuffix", cArg);
				edit.addEdit(new ReflectiveEdit(this, redo, oArg0, oArg1));
			} catch (NoSuchMethodException e) { e.printStackTrace(); } catch (SecurityException e) { e.printStackTrace(); }
		}
		suffix = s;
	}

	public String getSuffix() { return suffix; }
	public void setEnabled2(boolean b) { enabled = b; }
	public boolean getEnabled() { return enabled; }
	public boolean getHighlighted() { return highlighted; }
	public void setHighlighted(boolean b) { highlighted = b; }
	public void setActive(boolean b) { active = b; }
	public int getActiveFlag() { return active ? 1 : 0; }
	public void setEditable(boolean b) { editable = b; }

	public boolean getEditable() { return editable; }
	protected String transformString(String s) { return s; }

	// Serialized state, keyed by integer tags

	protected HashMap collectState() {
		// Primitive fields are autoboxed to Integer, Float and Boolean to match the casts in
		// restoreState. Tag 1 is written but restoreState never reads it, so a restored node
		// starts with a null cached key.
		HashMap map = new HashMap();
		map.put(Integer.valueOf(1), cachedKey);
		map.put(Integer.valueOf(2), suffix);
		map.put(Integer.valueOf(3), nodeType);
		map.put(Integer.valueOf(4), slot);
		map.put(Integer.valueOf(6), appearanceId);
		map.put(Integer.valueOf(8), label);
		map.put(Integer.valueOf(16), width);
		map.put(Integer.valueOf(17), height);
		map.put(Integer.valueOf(18), depth);
		map.put(Integer.valueOf(19), translation);
  		map.put(Integer.valueOf(20), rotation);
		map.put(Integer.valueOf(40), name);

		map.put(Integer.valueOf(64), enabled);
		map.put(Integer.valueOf(65), active);
		map.put(Integer.valueOf(66), editable);
		map.put(Integer.valueOf(67), highlighted);
		map.put(Integer.valueOf(68), selectable);
		map.put(Integer.valueOf(69), locked);
		map.put(Integer.valueOf(70), dirty);

		// Stays null without a subGroup; otherwise the child nodes go into the map and are
		// serialized along with it.
		ArrayList list = null;
		if (subGroup != null) {
			list = new ArrayList();
			for (Iterator iter = subGroup.getAllChildren(); iter.hasNext();){
				list.add(iter.next());
			}
		}
		map.put(Integer.valueOf(128), list);
		map.put(Integer.valueOf(134), options);
		return map;
	}

	protected void restoreState(HashMap map, int n) {
		// transformString returns its input here; it gives subclasses a hook to rewrite the stored
		// suffix.
		suffix = transformString((String)map.get(Integer.valueOf(2)));
		// Tags 4, 40, 69, 70 and 134 may be absent and keep their current values when they are.
		Integer s = (Integer)map.get(Integer.valueOf(4));
		if (s != null) slot = s.intValue();
		// Tags 6, 16–18 and 64–68 are unboxed directly, so a missing entry throws
		// NullPointerException.
		appearanceId = ((Integer)map.get(Integer.valueOf(6))).intValue();
		label = (String)map.get(Integer.valueOf(8));
		width = ((Float)map.get(Integer.valueOf(16))).floatValue();
		height = ((Float)map.get(Integer.valueOf(17))).floatValue();
		depth = ((Float)map.get(Integer.valueOf(18))).floatValue();
		translation = (Vector3f)map.get(Integer.valueOf(19));
		rotation = (AxisAngle4f)map.get(Integer.valueOf(20));
		Object o =  map.get(Integer.valueOf(40));
		if (o instanceof String) name = (String)o;
		enabled = ((Boolean)(map.get(Integer.valueOf(64)))).booleanValue();
		active = ((Boolean)map.get(Integer.valueOf(65))).booleanValue();
		editable = ((Boolean)map.get(Integer.valueOf(66))).booleanValue();
		highlighted = ((Boolean)map.get(Integer.valueOf(67))).booleanValue();
		selectable = ((Boolean)map.get(Integer.valueOf(68))).booleanValue();
		Boolean b = (Boolean)map.get(Integer.valueOf(69));
		if (b != null) locked = b.booleanValue();
		b = (Boolean)map.get(Integer.valueOf(70));
		if (b != null) dirty = b.booleanValue();
		ArrayList list = (ArrayList)map.get(Integer.valueOf(134));
		if (list != null)
			options = list;
		// The graph is built only after the fields are restored and before the transform is
		// applied, since initGraph creates transform.
		initGraph(n);
		// Skipped only when the rotation is the very object Appearances.defaultRotation, compared
		// by identity.
		if (rotation != null && rotation != Appearances.defaultRotation)
			transform.setRotation(rotation);
		if (translation != null) transform.setTranslation(translation);
		if (transformGroup != null) transformGroup.setTransform(transform);
		// Children are reattached through addC with a null edit, so restoring records no undo
		// entries.
		list = (ArrayList)map.get(Integer.valueOf(128));
		if (list != null)
			for (int i = 0; i < list.size(); i++) {
        Object oo = list.get(i);
				if (oo instanceof ShapeNode)
					addC((ShapeNode)oo, null);
			}
	}

	@Override
	public void writeExternal(ObjectOutput out) {
		try {
			if (out instanceof ObjectOutputStream)
				((ObjectOutputStream)out).writeObject(collectState());
			else
				throw new NotSerializableException();
		}
		catch (Throwable t) { throw rethrow(t); }
	}

	@Override
	public void readExternal(ObjectInput in) {
		try {

			if (in instanceof ObjectInputStream) {
				Object o = ((ObjectInputStream)in).readObject();
				// nodeType is read before restoreState because initGraph, called inside it, sizes
				// shapes from it; a missing or non-Integer tag keeps the current value.
				Object n = ((HashMap)o).get(Integer.valueOf(3));
				if (n instanceof Integer) nodeType = ((Integer)n).intValue();
				restoreState((HashMap)o, nodeType);
				// Needed because restoreState creates only empty Shape3D objects.
				rebuildGeometry();
				// Repaints the highlight with target 0, so the restored appearanceId is kept.
				if (highlighted) setAppearance(41488, 0, null);

			} else throw new NotSerializableException();
		}
		catch (Throwable t) { throw rethrow(t); }
	}

	// Rethrows any throwable, checked or not, without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Type inference makes T unchecked at the call sites, so checked exceptions escape without
		// a throws clause. The RuntimeException return type lets callers write "throw rethrow(t)"
		// so the compiler treats the branch as ending.
		throw (T) thrown;
	}
}
