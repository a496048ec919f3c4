/*
 * Represents a sized, placed part of a Java 3D scene as a BranchGroup. Its subgraph is an outer
 * TransformGroup carrying position and rotation, an inner TransformGroup holding the Shape3D array
 * and, once a child is added, a BranchGroup of nested components. Geometry and looks come from
 * Appearances, looked up by getTypeName and an integer appearance code; shape 0 shows the coded
 * look and the other shapes get the hidden appearance. Editing methods given a non-null
 * CompoundEdit record a reflective MethodUndoEdit with prior and new arguments. Serialization
 * writes one HashMap keyed by integer codes, and readExternal reads it back, rebuilds the graph
 * and reapplies geometry and then appearance.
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
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Geometry;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

public class Component2 extends BranchGroup implements Externalizable {

    private static final long serialVersionUID = 0L;

    /**
     * Builds no graph: shapes, transform and both groups stay null until restoreState, which
     * readExternal calls on instances made through this constructor.
     */
    public Component2() {}

    // number of shapes in this object.
    protected int shapeCount = 1;
    /**
     * Saved under 0x4; on load it is replaced only when that entry is present.
     */
    int layer;

    // this is the list of Shape3D's used to render the shape.
    protected Shape3D[] shapes;

    // size parameters
    protected float width = 0.0f;
    protected float height = 0.0f;
    protected float depth = 0.0f;

    // the two main transforms.
    Transform3D transform;
    /**
     * Every method here that changes transform pushes it into this group afterwards.
     */
    protected TransformGroup outerGroup;
    /**
     * Parent of the shapes and, after the first addC, of childGroup, so nested components sit
     * below the outer transform and move with this one.
     */
    protected TransformGroup innerGroup;

    /**
     * No setter in this class; it is saved under 0x45 and restored when present.
     */
    protected boolean selected = false;

    /**
     * Given to Appearances.getAppearance together with getTypeName to give shape 0 its look.
     */
    protected int appearanceCode;
    protected String tag;
    /**
     * Null means no suffix. Subclasses append it to their key and label, and setSuffix clears both
     * caches.
     */
    protected String suffix = null;

    protected String name;
    protected boolean pickable = true;
    protected boolean enabled = true;
    protected boolean locked = true;
    protected boolean hidden = false;
    boolean highlighted = true;
    boolean expanded = false;

    public void onUpdate(float val, int slotNumber) {
    }

    /**
     * Follows parent links upward and returns the nearest enclosing Cube. Returns null for a
     * detached node or one with no Cube above it.
     */
    public Cube findModel() {
        Node current = getParent();
        while (current != null) {
            if (current instanceof Cube) {
                return (Cube) current;
            }
            current = current.getParent();
        }
        return null;
    }

    public void onPoints(Point3f[] l, int slotNumber) {
    }

    public void onList(ArrayList l, int slotNumber) {
    }

    /**
     * Replaces position with a new vector and keeps the rotation already in transform, recording
     * no undo. The graph must already be built.
     */
    public void setPosition(float x, float y, float z) {
        position = new Vector3f(x, y, z);
        transform.setTranslation(position);
        outerGroup.setTransform(transform);
    }

    /**
     * Angles are in degrees and applied X, then Y, then Z. The translation already in transform is
     * kept.
     */
    public void setRotationDegrees(float x, float y, float z) {
        rotation = Component2.rotationFromDegrees(x, y, z);
        transform.setRotation(rotation);
        outerGroup.setTransform(transform);
    }

    /**
     * The matrix is Rx·Ry·Rz with zero angles skipped, then converted to a quaternion and an
     * axis-angle. For (0, 90, 0) only rotY(π/2) runs, giving axis (0, 1, 0) and angle π/2.
     */
    private static AxisAngle4f rotationFromDegrees(float x, float y, float z) {
        // based on deg to rad conversion. jsut incase its not obvious. :).
        double conversion = Math.PI / 180;
        Transform3D t3d0 = new Transform3D();
        if (x != 0)
            t3d0.rotX(x * conversion);
        if (y != 0) {
            Transform3D t3d2 = new Transform3D();
            t3d2.rotY(y * conversion);
            t3d0.mul(t3d2);
        }
        if (z != 0) {
            Transform3D t3d2 = new Transform3D();
            t3d2.rotZ(z * conversion);
            t3d0.mul(t3d2);
        }
        Quat4f q = new Quat4f();
        t3d0.get(q);
        AxisAngle4f rot = new AxisAngle4f();
        rot.set(q);
        return rot;
    }

    // capability bits are given as raw Java 3D values
    protected void buildGraph(int n) {
        this.setCapability(17);
        this.setCapability(1);
        transform = new Transform3D();
        outerGroup = new TransformGroup();
        outerGroup.setCapability(17);
        outerGroup.setCapability(18);
        innerGroup = new TransformGroup();
        innerGroup.setCapability(14);
        innerGroup.setCapability(12);
        innerGroup.setCapability(13);
        innerGroup.setCapability(17);
        innerGroup.setCapability(18);
        outerGroup.addChild(innerGroup);

        shapes = new Shape3D[n];
        for (int i = 0; i < n; i++) {
            shapes[i] = new Shape3D();
            shapes[i].setCapability(14);
            shapes[i].setCapability(15);
            shapes[i].setCapability(12);
            shapes[i].setCapability(13);
            innerGroup.addChild(shapes[i]);
        }
        this.addChild(outerGroup);

    }

    /**
     * Created lazily by addC. While it is null, getAllComponents returns null and getComponents
     * returns an empty enumeration.
     */
    BranchGroup childGroup = null;
    /**
     * Only filled from saved entry 0x86 and written back on save.
     */
    ArrayList links = null;

    /**
     * Sets only diffuse color and shininess; other Material values keep their defaults.
     */
    protected Appearance createAppearance(float shininess, Color3f color) {
        Appearance a = new Appearance();
        Material m = new Material();
        m.setDiffuseColor(color);
        m.setShininess(shininess);
        a.setMaterial(m);
        return a;
    }

    /**
     * Keeps shapeCount at 1, so one shape is built. getTypeName is called here and is virtual, so
     * a subclass override runs before that subclass's own field initializers. A null rot or pos
     * leaves that part of transform at identity.
     */
    public Component2(float width, float height, float depth, AxisAngle4f rot, Vector3f pos) {
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.rotation = rot;
        this.position = pos;
        appearanceCode = 0x0A01;
        buildGraph(shapeCount);
        if (rot != null)
            transform.setRotation(rot);
        if (pos != null)
            transform.setTranslation(pos);
        outerGroup.setTransform(transform);
        setShapeGeometry(Appearances.createGeometry(this.getTypeName(), -1, this));
        this.refreshAppearance();
    }

    /**
     * Sets shapeCount to 2 before buildGraph, so two shapes are built. refreshAppearance then
     * shows the given code on shape 0 and hides shape 1.
     */
    public Component2(float width, float height, float depth, AxisAngle4f rot, Vector3f pos, int appearanceCode) {
        shapeCount = 2;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.rotation = rot;
        this.position = pos;
        this.appearanceCode = appearanceCode;
        buildGraph(shapeCount);
        if (rot != null)
            transform.setRotation(rot);
        if (pos != null)
            transform.setTranslation(pos);
        outerGroup.setTransform(transform);
        setShapeGeometry(Appearances.createGeometry(this.getTypeName(), -1, this));
        this.refreshAppearance();
    }

    /**
     * Every permission check in this class answers true. canAcceptStatic and canResize are static,
     * so subclasses can hide them but not override them, and canAccept always reaches this class's
     * version.
     */
    public boolean canAccept(float xSize, int kind) {
        return Component2.canAcceptStatic(xSize, kind);
    }

    public static boolean canAcceptStatic(float xSize, int kind) {
        return true;
    }

    public boolean canAttach(float xSize, int kind) {
        return true;
    }

    public boolean canDetach(float xSize, int kind) {
        return true;
    }

    public boolean canMove(float x, int y) {
        return true;
    }

    public boolean canRotate(float degrees, int kind) {
        return true;
    }

    public static boolean canResize(float x, int y) {
        return true;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public void setComponentName(String name) {
        this.name = name;
    }

    public String getComponentName() {
        return name;
    }

    /**
     * A null appearance restores the coded look through refreshAppearance. With a single shape
     * only shape 0 changes, and shapes past index 1 keep their current look. slotNumber is not
     * read.
     */
    public void applyAppearance(Appearance appearance, int slotNumber) {
        if (appearance == null) {
            refreshAppearance();
        } else {
            // only the first two shapes take the given appearance
            int count = Math.min(2, shapes.length);
            for (int i = 0; i < count; i++) {
                shapes[i].setAppearance(appearance);
            }
        }
    }

    public void setAppearance(int newAppearanceCode, int targetLevel, CompoundEdit parentEdit) {
        // Equal codes record no undo entry and leave the caches untouched.
        if (appearanceCode == newAppearanceCode) {
            // no change to the code; with bit 0x1 clear the stored look is shown again.
            if ((targetLevel & 0x1) == 0) {
                refreshAppearance();
            }
            return;
        }
        // The entry replays this method with the old or new code, the same targetLevel and a null
        // edit, so replaying records nothing more. For example, going from 5 to 7 at level 1
        // undoes as setAppearance(5, 1, null).
        if (parentEdit != null) {
            Class[] cls = { Integer.TYPE, Integer.TYPE, CompoundEdit.class };
            Object[] oldValues = { new Integer(appearanceCode), new Integer(targetLevel), null };
            Object[] newValues = { new Integer(newAppearanceCode), new Integer(targetLevel), null };
            Method m;
            try {
                m = this.getClass().getMethod("setAppearance", cls);
                MethodUndoEdit mute = new MethodUndoEdit(this, m, oldValues, newValues);
                parentEdit.addEdit(mute);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        // With bit 0x1 clear, every shape, hidden ones included, shows the new look while
        // appearanceCode keeps the old value. A later call with the stored code and the bit clear
        // then brings back the stored look through the early return.
        if ((targetLevel & 0x1) == 0x1) {
            // change this object only

            appearanceCode = newAppearanceCode;
            refreshAppearance();
            // regenerate the key and label strings
            cachedId = null;
            cachedLabel = null;
        } else {
            Appearance newAppearance = Appearances.getAppearance(this.getTypeName(), newAppearanceCode);
            int len = shapes.length;
            for (int i = 0; i < len; i++) {
                shapes[i].setAppearance(newAppearance);
            }
        }
    }

    /**
     * shapes is null before buildGraph, so calls on an instance made by the no-argument
     * constructor do nothing until a graph exists.
     */
    public void refreshAppearance() {
        if (shapes == null)
            return;
        if (shapes.length > 0) {
            shapes[0].setAppearance(Appearances.getAppearance(this.getTypeName(), appearanceCode));
        }
        for (int i = 1; i < shapes.length; i++) {
            // hidden geometry...
            if (shapes[i] != null) {
                shapes[i].setAppearance(Appearances.HIDDEN_APPEARANCE);
            }
        }
    }

    /**
     * Formats a float as a three space string: 1 = __1, 20 = _20 and 200 = 200.
     */
    final static String formatThreeDigits(float v) {
        int iv = (int) v;
        StringBuffer buff = new StringBuffer();
        if (iv < 10)
            buff.append('_');
        if (iv < 100)
            buff.append('_');
        buff.append(new Integer(iv).toString());
        return buff.toString();
    }

    /**
     * Formats a float as a four space string: 1 = ___1, 20 = __20 and 200 = _200.
     */
    final static String formatFourDigits(float v) {
        int iv = (int) v;
        StringBuffer buff = new StringBuffer();
        if (iv < 10)
            buff.append('_');
        if (iv < 100)
            buff.append('_');
        if (iv < 1000)
            buff.append('_');
        buff.append(new Integer(iv).toString());
        return buff.toString();
    }

    /**
     * Pads out a stringBuffer such that it reaches at least maxLen in length.
     *
     * @param s
     *            StringBuffer to pad out
     * @param maxLen
     *            int length to reach.
     */
    protected void padBuffer(StringBuffer s, int maxLen) {
        while (s.length() < maxLen)
            s.append('_');
    }

    public void addC(Component2 child, CompoundEdit parentEdit) {
        if (child == null)
            return;
        // The first child creates childGroup under innerGroup, so children take this component's
        // transforms.
        if (childGroup == null) {
            childGroup = new BranchGroup();
            childGroup.setCapability(14);
            childGroup.setCapability(12);
            childGroup.setCapability(13);
            innerGroup.addChild(childGroup);
        }
        childGroup.addChild(child);
        // The entry is built from removeC and then addC, both called with the child and a null
        // edit, so replaying adds no further entries.
        if (parentEdit != null) {
            Class[] paramClasses = { Component2.class, CompoundEdit.class };
            Object[] idle = { child, null };
            try {
                Method removeComponentMethod = this.getClass().getMethod("removeC", paramClasses);
                Method addComponentMethod = this.getClass().getMethod("addC", paramClasses);
                MethodUndoEdit mute = new MethodUndoEdit(this, removeComponentMethod, addComponentMethod, idle, idle);
                parentEdit.addEdit(mute);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    public void removeC(Component2 child, CompoundEdit parentEdit) {
        // Does nothing before the first addC, because childGroup is still null then.
        if ((child == null) || (childGroup == null))
            return;
        childGroup.removeChild(child);
        if (parentEdit != null) {
            Class[] paramClasses = { Component2.class, CompoundEdit.class };
            Object[] idle = { child, null };
            try {
                Method addComponentMethod = this.getClass().getMethod("addC", paramClasses);
                Method removeComponentMethod = this.getClass().getMethod("removeC", paramClasses);
                MethodUndoEdit mute = new MethodUndoEdit(this, addComponentMethod, removeComponentMethod, idle, idle);
                parentEdit.addEdit(mute);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only records an undo entry pairing removeOption and addOption. The option is not stored by
     * this class, and with a null edit the call has no effect.
     */
    public void addOption(Option option, CompoundEdit parentEdit) {
        if (parentEdit != null) {
            Class[] paramClasses = { Option.class, CompoundEdit.class };
            Object[] idle = { option, null };
            try {
                Method removeComponentMethod = this.getClass().getMethod("removeOption", paramClasses);
                Method addComponentMethod = this.getClass().getMethod("addOption", paramClasses);
                MethodUndoEdit mute = new MethodUndoEdit(this, removeComponentMethod, addComponentMethod, idle, idle);
                parentEdit.addEdit(mute);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mirror of addOption with the two methods swapped; it also stores nothing.
     */
    public void removeOption(Option option, CompoundEdit parentEdit) {
        if (parentEdit != null) {
            Class[] paramClasses = { Option.class, CompoundEdit.class };
            Object[] idle = { option, null };
            try {
                Method addComponentMethod = this.getClass().getMethod("addOption", paramClasses);
                Method removeComponentMethod = this.getClass().getMethod("removeOption", paramClasses);
                MethodUndoEdit mute = new MethodUndoEdit(this, addComponentMethod, removeComponentMethod, idle, idle);
                parentEdit.addEdit(mute);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks only direct children of childGroup, by identity, not nested components. Returns false
     * when no child was ever added.
     */
    public boolean containsComponent(Component2 c) {
        if (childGroup != null) {
            Enumeration e = childGroup.getAllChildren();
            Object temp[] = new Object[1];
            while (e.hasMoreElements()) {
                temp[0] = e.nextElement();
                if (temp[0] instanceof Component2) {
                    if (temp[0] == c) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public Enumeration getComponents() {
        if (childGroup != null) {
            return childGroup.getAllChildren();
        }
        return (new Vector()).elements();
    }

    /**
     * Lists nested components depth-first, with each component's descendants before the component
     * itself: child A holding B gives [B, A]. Returns null, not an empty list, when childGroup was
     * never created.
     */
    public ArrayList getAllComponents() {
        if (childGroup == null)
            return null;
        ArrayList<Object> temp = new ArrayList<Object>();
        Enumeration e = childGroup.getAllChildren();
        while (e.hasMoreElements()) {
            Object current = e.nextElement();
            if (current instanceof Component2) {
                ArrayList childComponents = ((Component2) current).getAllComponents();
                if (childComponents != null)
                    temp.addAll(childComponents);
                temp.add(current);
            }
        }
        return temp;
    }

    public boolean getHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public boolean getExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isFixedSize() {
        return false;
    }

    public String[] getOptionNames() {
        return null;
    }

    public boolean isMirrored() {
        return false;
    }

    public int getKind() {
        return 0;
    }

    public float getWeight() {
        return 0.0f;
    }

    /**
     * Makes a subclass's next getKey and getLocalizedName rebuild; the base versions here cache
     * nothing.
     */
    public void clearCache() {
        cachedId = null;
        cachedLabel = null;
    }

    public String getDisplayName(Locale l, boolean boldPrefix) {
        return "";
    }

    public String getShortName(boolean full) {
        return "";
    }

    public String getDescription() {
        return "";
    }

    public String getLocalizedName(Locale l) {
        return "";
    }

    /**
     * Uses the subclass key, so a base instance has an empty title.
     */
    public String getTitle() {
        return getKey();
    }

    public String getKey() {
        return "";
    }

    public void setCachedId(String cachedId) {
        this.cachedId = cachedId;
    }

    public int getAppearanceCode() {
        return appearanceCode;
    }

    /**
     * Null means the key must be rebuilt. It is saved under 0x1, but restoreState does not read
     * that entry, so a loaded object rebuilds its key on first use.
     */
    String cachedId = null;
    String alias = null;
    // a more descriptive label for this cached id...

    String cachedLabel = null;
    // the position relative to its parent
    Vector3f position = null;
    AxisAngle4f rotation = null;

    /**
     * Only shape 0 takes geometry, and the identity check skips setting the same instance twice.
     * shapes must hold at least one entry.
     */
    public void setShapeGeometry(Geometry newGeometry) {
        if (newGeometry != shapes[0].getGeometry()) {
            shapes[0].setGeometry(newGeometry);
        }
    }

    /*********************************************************************
     * reapplyAppearance puts the geometry for this object type into the main
     * shape object, keeping the transform.
     */
    public void reapplyAppearance() {
        setShapeGeometry(Appearances.createGeometry(this.getTypeName(), -1, this));
    }

    public int getSlotCount(String typeName) {
        return 7;
    }

    public String getTypeName() {
        // Class.toString gives "class " plus the full name, so "class net.raltaren.system.C2"
        // yields "C2". A class with no package has no dot and yields the whole string, "class "
        // included. A nested class keeps its "$".
        String r = this.getClass().toString();
        return r.substring(r.lastIndexOf(".") + 1);
    }

    // returns the transform unless it is the identity
    public Transform3D getTransform() {
        // Also null before buildGraph, when transform does not exist yet.
        if ((transform != null) && ((transform.getType() & Transform3D.IDENTITY) == 0))
            return transform;
        return null;
    }

    /**
     * Changes position in place, so position must be non-null, and a vector passed to the
     * constructor is changed along with it. The undo entry replays translate with negated offsets:
     * translate(5, 0, 0) undoes as translate(-5, 0, 0), with a null edit so nothing more is
     * recorded.
     */
    public void translate(float xOffset, float yOffset, float zOffset, CompoundEdit parentEdit) {
        position.x += xOffset;
        position.y += yOffset;
        position.z += zOffset;
        transform.setTranslation(position);
        outerGroup.setTransform(transform);
        if (parentEdit != null) {
            String methodName = "translate";
            Class[] cls = { Float.TYPE, Float.TYPE, Float.TYPE, CompoundEdit.class };
            Object[] oldValues = { new Float(-xOffset), new Float(-yOffset), new Float(-zOffset), null };
            Object[] newValues = { new Float(xOffset), new Float(yOffset), new Float(zOffset), null };
            Method m;
            try {
                m = this.getClass().getMethod(methodName, cls);
                MethodUndoEdit mute = new MethodUndoEdit(this, m, oldValues, newValues);
                parentEdit.addEdit(mute);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    public void resize(float xOffset, float yOffset, float zOffset) {
        // Offsets are added, not set: width 60 with resize(10, 0, 0) becomes 70. Each nested
        // component gets the same offsets, so a child of width 40 becomes 50. Every childGroup
        // child is cast to Component2. Caches are cleared and geometry is rebuilt through the
        // overridable reapplyAppearance, and no undo is recorded.
        if ((xOffset == 0) && (yOffset == 0) && (zOffset == 0)) {
            return;
        }
        width += xOffset;
        height += yOffset;
        depth += zOffset;

        if (childGroup != null) {
            Enumeration e = childGroup.getAllChildren();
            while (e.hasMoreElements()) {
                Component2 current = (Component2) e.nextElement();
                current.resize(xOffset, yOffset, zOffset);
            }
        }
        cachedId = null;
        cachedLabel = null;
        reapplyAppearance();
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getDepth() {
        return depth;
    }

    public void setSuffix(String newSuffix, CompoundEdit parentEdit) {
        cachedId = null;
        cachedLabel = null;
        // The entry captures the current suffix before the final assignment, so this block must
        // stay ahead of it. Undo replays setSuffix with the old value and a null edit.
        if (parentEdit != null) {
            Class[] cls = { String.class, CompoundEdit.class };
            Object[] oldValues = { suffix, null };
            Object[] newValues = { newSuffix, null };
            Method m;
            try {
                m = this.getClass().getMethod("setSuffix", cls);
                MethodUndoEdit mute = new MethodUndoEdit(this, m, oldValues, newValues);
                parentEdit.addEdit(mute);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        suffix = newSuffix;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setPickable2(boolean pickable) {
        this.pickable = pickable;

    }

    public boolean getPickable2() {
        return pickable;
    }

    public boolean getHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setEnabled2(boolean enabled) {
        this.enabled = enabled;
    }

    public int getEnabledFlag() {
        return (enabled ? 1 : 0);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean getLocked() {
        return locked;
    }

    /**
     * Identity here. restoreState passes the saved suffix through it, null included, so a subclass
     * can translate saved values.
     */
    protected String mapString(String input) {
        return input;
    }

    /**
     * Keys are integer codes shared with restoreState, and several values may be null. Children go
     * into an ArrayList as the node objects themselves, so serializing the map serializes them in
     * turn. 0x80 holds null when no child was added.
     */
    protected HashMap saveState() {
        HashMap apr = new HashMap();
        apr.put(new Integer(0x1), cachedId); // maybe null
        apr.put(new Integer(0x2), suffix);
        apr.put(new Integer(0x3), new Integer(shapeCount));
        apr.put(new Integer(0x4), new Integer(layer));
        apr.put(new Integer(0x6), new Integer(appearanceCode));
        apr.put(new Integer(0x8), tag);
        apr.put(new Integer(0x10), new Float(width));
        apr.put(new Integer(0x11), new Float(height));
        apr.put(new Integer(0x12), new Float(depth));
        apr.put(new Integer(0x13), position);
        apr.put(new Integer(0x14), rotation);
        apr.put(new Integer(0x28), name);
        apr.put(new Integer(0x40), new Boolean(pickable));
        apr.put(new Integer(0x41), new Boolean(enabled));
        apr.put(new Integer(0x42), new Boolean(locked));
        apr.put(new Integer(0x43), new Boolean(hidden));
        apr.put(new Integer(0x44), new Boolean(highlighted));
        apr.put(new Integer(0x45), new Boolean(selected));
        apr.put(new Integer(0x46), new Boolean(expanded));

        ArrayList childArray = null;
        if (childGroup != null) {
            childArray = new ArrayList();
            Enumeration e = childGroup.getAllChildren();
            Object temp;
            while (e.hasMoreElements()) {
                temp = e.nextElement();
                childArray.add(temp);
            }
        }
        apr.put(new Integer(0x80), childArray);
        apr.put(new Integer(0x86), links);
        return apr;
    }

    /**
     * Entries 0x6, 0x10 to 0x12 and 0x40 to 0x44 are unboxed directly and must be present. 0x4,
     * 0x45, 0x46 and 0x86 keep the current value when absent, and 0x28 keeps it unless it is a
     * String. Fields are set before buildGraph because the transform steps read them; controlCode
     * is the number of shapes built.
     */
    protected void restoreState(HashMap map, int controlCode) {
        suffix = mapString((String) map.get(new Integer(0x2)));
        Integer v = ((Integer) map.get(new Integer(0x4)));
        if (v != null) {
            layer = (int) v;
        }
        appearanceCode = ((Integer) map.get(new Integer(0x6))).intValue();
        tag = (String) map.get(new Integer(0x8));
        width = ((Float) map.get(new Integer(0x10))).floatValue();

        height = ((Float) map.get(new Integer(0x11))).floatValue();

        depth = ((Float) map.get(new Integer(0x12))).floatValue();
        position = (Vector3f) map.get(new Integer(0x13));
        rotation = (AxisAngle4f) map.get(new Integer(0x14));
        Object tempName = map.get(new Integer(0x28));
        if (tempName instanceof String) {
            name = (String) tempName;
        }
        pickable = ((Boolean) map.get(new Integer(0x40))).booleanValue();
        enabled = ((Boolean) map.get(new Integer(0x41))).booleanValue();
        locked = ((Boolean) map.get(new Integer(0x42))).booleanValue();
        hidden = ((Boolean) map.get(new Integer(0x43))).booleanValue();
        highlighted = ((Boolean) map.get(new Integer(0x44))).booleanValue();
        Boolean temp = ((Boolean) map.get(new Integer(0x45)));
        if (temp != null) {
            selected = ((Boolean) temp).booleanValue();
        }
        temp = ((Boolean) map.get(new Integer(0x46)));
        if (temp != null) {
            expanded = ((Boolean) temp).booleanValue();
        }
        buildGraph(controlCode);
        // A rotation that is the same object as Appearances.NO_ROTATION is skipped, leaving
        // rotation at identity in the new transform.
        if ((rotation != null) && (rotation != Appearances.NO_ROTATION))
            transform.setRotation(rotation);
        if (position != null)
            transform.setTranslation(position);
        if (outerGroup != null) {
            outerGroup.setTransform(transform);
        }
        // Saved children are re-attached through addC with a null edit, so loading records no
        // undo; entries that are not Component2 are dropped.
        ArrayList childArray = (ArrayList) map.get(new Integer(0x80));
        if (childArray != null) {
            for (int i = 0; i < childArray.size(); i++) {
                Object temp2 = childArray.get(i);
                if (temp2 instanceof Component2) {
                    addC(((Component2) temp2), null);
                }
            }
        }
        childArray = (ArrayList) map.get(new Integer(0x86));
        if (childArray != null) {
            links = childArray;
        }
    }

    /**
     * Only ObjectOutputStream is accepted; any other stream gets NotSerializableException. Checked
     * exceptions leave unchanged through sneakyThrow, because this override declares none.
     */
    @Override
    public void writeExternal(ObjectOutput out) {
        try {
            if (!(out instanceof ObjectOutputStream)) {
                throw new NotSerializableException();
            }
            ((ObjectOutputStream) out).writeObject(saveState());
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void readExternal(ObjectInput in) {
        // Order matters: restoreState builds the graph, reapplyAppearance then sets shape
        // geometry, and refreshAppearance sets looks last. Any failure, including a
        // ClassCastException from a map of the wrong shape, propagates unchanged.
        try {
            if (!(in instanceof ObjectInputStream)) {
                throw new NotSerializableException();
            }
            HashMap apr = (HashMap) ((ObjectInputStream) in).readObject();
            // shapeCount is the saved count, or 1 for an instance made by the no-argument
            // constructor from a stream without it. Subclasses may pass their own count.
            Object count = apr.get(new Integer(0x3));
            if (count instanceof Integer) {
                shapeCount = ((Integer) count).intValue();
            }
            restoreState(apr, shapeCount);
            reapplyAppearance();
            refreshAppearance();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // rethrows the original exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so any Throwable leaves as it is. The
        // RuntimeException return type only lets callers write throw, and nothing is ever
        // returned.
        throw (T) thrown;
    }
}
