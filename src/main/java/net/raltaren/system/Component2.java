package net.raltaren.system;

import java.io.Externalizable;
import java.io.IOException;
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

import net.raltaren.geometry.GeometryData;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Group;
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

/**
 * The base class for furniture components.
 */
public class Component2 extends BranchGroup implements Externalizable {
	private static final long serialVersionUID = 0;

	/** The number of shapes that make up this component */
	protected int shapeCount = 1;
	int faces;

	Transform3D transform;
	/** This TransformGroup contains the pivot group. */
	protected TransformGroup transformGroup;
	/** This contains the rotation for the component */
	protected TransformGroup pivotGroup;
	protected Shape3D[] shapes;
	BranchGroup childGroup = null;

	protected BranchGroup overlayGroup = null;
	protected BranchGroup markGroup = null;
	ArrayList<Option> options = null;

	// Component dimensions
	/** The width of the component */
	protected float width = 0;
	/** The height of the component */
	protected float height = 0;
	/** The depth of the component */
	protected float depth = 0;
	/** The canonical key */
	String key = null;
	/** An alias key */
	String alias = null;
	/** The cached label */
	String cachedLabel = null;

	/** The translation relative to the parent component, if any. */
	Vector3f translation = null;
	/** The rotation relative to the parent component, if any. */
	AxisAngle4f rotation = null;

	/** true if locked */
	protected boolean locked = false;
	/** The appearance code */
	protected int appearanceCode;
	/** The tag segment of the key */
	protected String tag;
	/** The suffix of the key */
	protected String suffix = null;
	/** The name of the assembly that this component belongs to */
	protected String assemblyPosition;

	/** true if the component is divisible. */
	protected boolean divisible = true;
	/** true if the component is removable. */
	protected boolean removable = true;
	/** true if the component is selectable. */
	protected boolean selectable = true;
	/** true if the component is frozen. */
	protected boolean frozen = false;

	/** true if the component is individual. */
	boolean individual = true;
	/** true if the component is deductible. */
	boolean deductible = false;

	protected boolean enabled = false;

	/** No-arg constructor for Component. */
	public Component2() {}

	public Component2(float inWidth, float inHeight, float inDepth) {
		this.width = inWidth;
		this.height = inHeight;
		this.depth = inDepth;

		appearanceCode = 2561;

		initGroups(shapeCount);
		// The geometry is built last, after the dimensions are set, because
		// AppearanceFactory.getGeometry receives this component.
		refreshAllGeometries();
	}

	public Component2(float inWidth, float inHeight, float inDepth, AxisAngle4f inRotation, Vector3f inTranslation) {
		this.width = inWidth;
		this.height = inHeight;
		this.depth = inDepth;

		rotation = inRotation;
		translation = inTranslation;

		appearanceCode = 2561;

		initGroups(shapeCount);

		// Rotation and translation share one Transform3D. Setting one keeps the other, and
		// transformGroup only sees the result after setTransform.
		if (rotation != null) transform.setRotation(rotation);
		if (translation != null) transform.setTranslation(translation);
		transformGroup.setTransform(transform);

		refreshAllGeometries();
	}

	/**
	 * Constructor that sets the dimensions, rotation, translation and appearance code, using two shapes.
	 * @param inWidth
	 * @param inHeight
	 * @param inDepth
	 * @param inRotation
	 * @param inTranslation
	 * @param inAppearanceCode
	 */
	public Component2(float inWidth, float inHeight, float inDepth, AxisAngle4f inRotation, Vector3f inTranslation, int inAppearanceCode) {
	    // shapeCount is set before initGroups so that two shapes are created. Later geometry
	    // building is sized by this field.
	    shapeCount = 2;

		this.width = inWidth;
		this.height = inHeight;
		this.depth = inDepth;

		this.rotation = inRotation;
		this.translation = inTranslation;

		this.appearanceCode = inAppearanceCode;

		initGroups(shapeCount);

		if (rotation != null) transform.setRotation(rotation);
		if (translation != null) transform.setTranslation(translation);
		transformGroup.setTransform(transform);

		refreshAllGeometries();
	}

	public void update(float increment, int flags) {

	}

	/**
	 * Searches the ancestors for the first instance of FurnitureModule.
	 *
	 * @return the module or null
	 */
	public FurnitureModule getEnclosingAssembly() {
		// The walk starts at the parent, so this component itself is never returned. The direct
		// parent is the BranchGroup holding the children, so the walk passes through the
		// intermediate groups.
		Node testParent = getParent();

		while (testParent != null) {
			if (testParent instanceof FurnitureModule) return (FurnitureModule) testParent;
			testParent = testParent.getParent();
		}
		return null;
	}

	/**
	 * Searches the ancestors for the first instance of Component2.
	 *
	 * @return the part or null
	 */
	public Component2 getParentPart() {
		Node testParent = getParent();
		while (testParent != null) {
			if (testParent instanceof Component2) return (Component2) testParent;
			testParent = testParent.getParent();
		}
		return null;
	}

	public void setTranslation(float x, float y, float z) {
    	translation = new Vector3f(x, y, z);
		// This replaces the vector, and the rotation already in transform is kept.
		transform.setTranslation(translation);
		transformGroup.setTransform(transform);
	}

	/**
	 * Converts X, Y and Z angles in degrees to axis-angle and applies it.
	 * @param x
	 * @param y
	 * @param z
	 */
	public void setRotation(float x, float y, float z) {
		rotation = eulerToAxisAngle(x, y, z);
		transform.setRotation(rotation);
		transformGroup.setTransform(transform);
	}

	public void setPivotRotation(float x, float y, float z) {
		AxisAngle4f pivotRotation = eulerToAxisAngle(x, y, z);
		Transform3D trans = new Transform3D(); // separate transform so the main transform stays unchanged
        trans.setRotation(pivotRotation);
		pivotGroup.setTransform(trans);
	}

	/**
	 * Degrees are converted to radians, so 90 becomes π/2. The matrix is built as Rx·Ry·Rz, so
	 * when applied to a point, Z acts first, then Y, then X. A zero angle skips its factor, and
	 * all zeros give the identity, which is an angle of 0.
	 */
	public static AxisAngle4f eulerToAxisAngle(float inX, float inY, float inZ) {
		double factor = Math.PI / 180D;
		Transform3D t3DX = new Transform3D();
		if (0 != inX) {
			t3DX.rotX(inX * factor);
		}
		if (0 != inY) {
			Transform3D t3D = new Transform3D();
			t3D.rotY(inY * factor);
			t3DX.mul(t3D);
		}
		if (0 != inZ) {
			Transform3D t3D = new Transform3D();
			t3D.rotZ(inZ * factor);
			t3DX.mul(t3D);
		}

		Quat4f quat = new Quat4f();
		t3DX.get(quat);

		AxisAngle4f axisAngle = new AxisAngle4f();
		axisAngle.set(quat);

		return axisAngle;
	}

	// ============ Protected methods ============
	protected void initGroups(int shapeCount) {
		// Java 3D capabilities must be set before the node becomes live or compiled, so they are
		// all set here at construction.
		this.setCapability(BranchGroup.ALLOW_DETACH);
		this.setCapability(Node.ENABLE_PICK_REPORTING);

	      transform = new Transform3D();
	      transformGroup = new TransformGroup();
	      transformGroup.setCapability (TransformGroup.ALLOW_TRANSFORM_WRITE);
	      transformGroup.setCapability (TransformGroup.ALLOW_TRANSFORM_READ);

	      pivotGroup = new TransformGroup();
	      // ALLOW_CHILDREN_EXTEND is needed because childGroup and markGroup are added to
	      // pivotGroup later, when they are first used.
	      pivotGroup.setCapability (TransformGroup.ALLOW_CHILDREN_EXTEND);
	      pivotGroup.setCapability (TransformGroup.ALLOW_CHILDREN_READ);
	      pivotGroup.setCapability (TransformGroup.ALLOW_CHILDREN_WRITE);
	      pivotGroup.setCapability (TransformGroup.ALLOW_TRANSFORM_WRITE);
	      pivotGroup.setCapability (TransformGroup.ALLOW_TRANSFORM_READ);

	      transformGroup.addChild (pivotGroup);

	      shapes = new Shape3D[shapeCount];
	      for (int i = 0; i < shapeCount; i++) {
		      shapes[i] = new Shape3D();
		      shapes[i].setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		      shapes[i].setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		      shapes[i].setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		      shapes[i].setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		      pivotGroup.addChild(shapes[i]);
	      }

	      addChild(transformGroup);
	}

	protected Appearance createAppearance(float specularCoeff, Color3f color) {
	   Appearance result = new Appearance();
	   Material mat = new Material();
	   mat.setDiffuseColor (color);
	   mat.setShininess (specularCoeff);
	   result.setMaterial(mat);
	   return result;
	}

	// ===================== Transformation methods =====================
	public boolean canMove(float delta, int inDirection) {
		return isMoveAllowed(delta, inDirection);
	}

	public static boolean isMoveAllowed(float offset, int inDirection) {
		return true;
	}

	public boolean canResize(float delta, int inDirection) {
		return true;
	}

	public boolean canRotate(float delta, int inDirection) {
		return true;
	}

	public boolean canScale(float delta, int inDirection) {
		return true;
	}

	public boolean canStretch(float delta, int inDirection) {
		return true;
	}

	public static boolean isTwistAllowed(float delta, int inDirection) {
		return true;
	}

	public void setHighlighted(boolean highlighted) {
		setFrozen(highlighted);
		setSelectable(!highlighted);
		setRemovable(!highlighted);
		if (highlighted) {
			// Flags 0 make this change visual only and leave appearanceCode alone, so
			// resetAppearance can bring back the component's own appearance.
			setAppearance(41488, 0, null);
		} else {
			resetAppearance();
		}

		// Every entry in childGroup is cast to Component2. addC only inserts Component2 instances,
		// and anything else put there would cause a ClassCastException here and in resize.
		Iterator iter = getChildren();
	    while (iter.hasNext()) {
	    	Component2 child = (Component2) iter.next();
	    	child.setHighlighted(highlighted);
	    }
	}

	public void setFaces(int faceCode) {
		faces = faceCode;
	}

	/**
	 * For Debug purposes.
	 * @return the component's basic class name
	 */
	public String getDebugName() {
		return getBaseName();
	}

	public void setAssemblyPosition(String newAssemblyPosition) {
		assemblyPosition = newAssemblyPosition;
	}

	public String getAssemblyPosition() {
		return assemblyPosition;
	}

	/**
	 * @param appearance If null resets the appearance, otherwise applies it to the first two shapes.
	 */
	public void applyAppearance(Appearance appearance, int changeFlags) {
		if (appearance == null) {
			resetAppearance();
			if (overlayGroup != null) {
				Object next;
				Iterator iter = overlayGroup.getAllChildren();
				while (iter.hasNext()) {
					next = iter.next();
					if (next instanceof ShadowGroup) {
						((ShadowGroup) next).updateVisibility(0.0F);
					}
				}
			}
		} else {
			if (shapes != null) {
				// Only the first two shapes get the given appearance. A null appearance restores
				// the defaults and hides ShadowGroup overlays, and a non-null one shows them.
				int max = Math.min(2, shapes.length);
				for (int n = 0; n < max; n++) {
					shapes[n].setAppearance(appearance);
				}
			}
			if (overlayGroup != null) {
				Object next;
				Iterator iter = overlayGroup.getAllChildren();
				while (iter.hasNext()) {
					next = iter.next();
					if (next instanceof ShadowGroup) {
						((ShadowGroup) next).updateVisibility(1.0F);
					}
				}
			}
		}
	}

	/**
	 * Sets the appearance code.
	 * @param newAppearanceCode the new appearance code.
	 * @param edit If not null becomes part of a transaction.
	 */
	public void setAppearance(int newAppearanceCode, int changeFlags, CompoundEdit edit) {
		if (appearanceCode != newAppearanceCode) {
			if (edit != null) {
				try {
					// getMethod looks at the runtime class and finds only public methods, so this
					// signature must stay public. The null edit in the replay arguments stops an
					// undo or redo from recording new edits.
					Class[] methodArgs = {int.class, int.class, CompoundEdit.class};
					// The undo value is the stored appearanceCode. After a call without bit 0,
					// that is still the code from before any visual-only change.
					Object[] undoArgs = {appearanceCode, changeFlags, null};
					Object[] redoArgs = {newAppearanceCode, changeFlags, null};
					
					Method method = this.getClass().getMethod("setAppearance", methodArgs);
					edit.addEdit(new MethodInvocationEdit(this, method, undoArgs, redoArgs));
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				}
			}
	
			// Only when bit 0 of changeFlags is set is the code stored and the key and label
			// cleared. Otherwise only the shapes change, and every shape gets the same appearance,
			// including the shapes that resetAppearance would give the shaded appearance.
			if ((changeFlags & 1) == 1) {
				appearanceCode = newAppearanceCode;
				
				resetAppearance();
				key = null;
				cachedLabel = null;
			} else {
				if (shapes != null && shapes.length > 0) {
					Appearance appearance = AppearanceFactory.getAppearance(getNameWithIndex(0), newAppearanceCode);
		
					int max = shapes.length;
					for (int n = 0; n < max; n++) {
						shapes[n].setAppearance(appearance);
					}
				}
			}
		}
	}

	public void resetAppearance() {
		if (shapes == null) return;

		// the first shape uses the appearance code
		if (shapes.length > 0) {
			// Only shape 0 uses appearanceCode. Null entries among the later shapes are skipped.
			shapes[0].setAppearance(AppearanceFactory.getAppearance(getNameWithIndex(0), appearanceCode));
		}

		// the other shapes use the shaded appearance
		for (int i = 1; i < shapes.length; i++) {
			if (shapes[i] == null) continue;
			
			shapes[i].setAppearance(AppearanceFactory.SHADED_APPEARANCE);
		}

	}

	/**
	 * Adds underscores to pad values < 100 to 3-digit text. This is to create alphabetical order.
	 * @return formatted string -- no decimal.
	 */
    static final String padToThreeDigits(float inValue) {
    	// The cast truncates toward zero. 7.9 becomes "__7", 42 becomes "_42", and 123 stays
    	// "123". Values of 1000 or more come out longer than three characters.
    	int value = (int) inValue;
    	StringBuilder builder = new StringBuilder();
		if (value < 10) builder.append('_');
		if (value < 100) builder.append('_');
        builder.append(((Integer) value).toString());

        return builder.toString();
    }

	/**
	 * Adds underscores to pad values < 1000 to 4-digit text. This is to create alphabetical order.
	 * @return formatted string -- no decimal.
	 */
    static final String padToFourDigits(float inValue) {
    	// For example, 5 becomes "___5", 250 becomes "_250", and 1200 stays "1200".
    	int value = (int) inValue;
    	StringBuilder builder = new StringBuilder();
		if (value < 10) builder.append('_');
		if (value < 100) builder.append('_');
		if (value < 1000) builder.append('_');
        builder.append(((Integer) value).toString());

        return builder.toString();
    }

	protected void padUnderscoresBuffer(StringBuffer inBuffer, int lengthRequired) {
		while (inBuffer.length() < lengthRequired) {
			inBuffer.append('_');
		}
	}
	protected void padUnderscores(StringBuilder inBuffer, int lengthRequired) {
		while (inBuffer.length() < lengthRequired) {
			inBuffer.append('_');
		}
	}

	/**
	 * Gets ALL Component2 children possibly limited to a direction.
	 */
	public Component2[] findChildren(int direction, boolean isExact, Class searchClass) {
		Component2 test;
		Iterator iter = getChildren();
		Vector<Component2> list = new Vector<Component2>();
	    while (iter.hasNext()) {
	      test = (Component2) iter.next();
	      if (searchClass.isInstance(test)) {
	    	// The exact mode needs faces to equal direction. Otherwise any shared bit counts, so
	    	// faces 5 and direction 4 match only in the non-exact mode.
	    	if (isExact) {
		    	if (test.faces == direction) {
		    		list.add(test);
		    	}
	    	} else {
		    	if ((test.faces & direction) != 0) {
		    		list.add(test);
		    	}
	    	}
	      }
	    }

	    Component2[] results = new Component2[list.size()];
	    results = list.toArray(results);
	    return results;
	}

	/**
	 * Gets children possibly limited to a direction and/or class.
	 */
	public Component2 findChild(int direction, boolean isExact, Class searchClass) {
		Component2 test;
		Iterator iter = getChildren();
	    while (iter.hasNext()) {
	      test = (Component2) iter.next();
	      if (searchClass.isInstance(test)) {
	    	if (isExact) {
		    	if (test.faces == direction) {
		    	      return test;
		    	}
	    	} else {
		    	if ((test.faces & direction) != 0) {
		    	      return test;
		    	}
	    	}
	      }
	    }
		return null;
	}

	/**
	 * Returns the first child that IS an instance of (is-a) the class.
	 */
	public Component2 findChildOfType(Class searchClass) {
		Component2 test;
		Iterator iter = getChildren();
	    while (iter.hasNext()) {
	      test = (Component2) iter.next();
	      if (searchClass.isInstance(test)) {
    	    return test;
	      }
	    }
		return null;
	}

	public void addC(Component2 child, CompoundEdit edit) {
		if (child == null) return;

		if (childGroup == null) {
			// The child group is created on first use and is never removed, even when it becomes
			// empty.
			childGroup = new BranchGroup();
			childGroup.setCapability(Group.ALLOW_CHILDREN_EXTEND);
			childGroup.setCapability(Group.ALLOW_CHILDREN_READ);
			childGroup.setCapability(Group.ALLOW_CHILDREN_WRITE);
	    	pivotGroup.addChild(childGroup);
		}
		childGroup.addChild(child);

		if (edit != null) {
			try {
				Class[] methodArgs = {Component2.class, CompoundEdit.class};
				// Undo and redo share one argument array. The null edit keeps a replay from
				// recording further edits.
				Object[] args = {child, null};
				Method undoMethod = this.getClass().getMethod("removeC", methodArgs);
				Method redoMethod = this.getClass().getMethod("addC", methodArgs);

				edit.addEdit(new MethodInvocationEdit(this, undoMethod, redoMethod, args, args));
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
	}

	public void removeC(Component2 child, CompoundEdit edit) {
		// Removing before any child was added does nothing and records no edit.
		if (child == null || childGroup == null) return;

		childGroup.removeChild(child);

		if (edit != null) {
			try {
				Class[] methodArgs = {Component2.class, CompoundEdit.class};
				Object[] args = {child, null};
				Method undoMethod = this.getClass().getMethod("addC", methodArgs);
				Method redoMethod = this.getClass().getMethod("removeC", methodArgs);

				edit.addEdit(new MethodInvocationEdit(this, undoMethod, redoMethod, args, args));
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
	}

	public void addMark(Node mark) {
		if (mark == null) return;

		if (markGroup == null) {
			markGroup = new BranchGroup();
			markGroup.setCapability(Group.ALLOW_CHILDREN_EXTEND);
			markGroup.setCapability(Group.ALLOW_CHILDREN_READ);
			markGroup.setCapability(Group.ALLOW_CHILDREN_WRITE);
	    	pivotGroup.addChild(markGroup);
		}
		markGroup.addChild(mark);
	}

	public void addOption(Option option, CompoundEdit edit) {
		if (edit != null) {
		    try {
				Class[] methodArgs = {Option.class, CompoundEdit.class};
				Object[] args = {option, null};
				Method undoMethod = this.getClass().getMethod("removeOption", methodArgs);
				Method redoMethod = this.getClass().getMethod("addOption", methodArgs);

				edit.addEdit(new MethodInvocationEdit(this, undoMethod, redoMethod, args, args));
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
	}

	public void removeOption(Option option, CompoundEdit edit) {
		if (edit != null) {
		    try {
				Class[] methodArgs = {Option.class, CompoundEdit.class};
				Object[] args = {option, null};
				Method undoMethod = this.getClass().getMethod("addOption", methodArgs);
				Method redoMethod = this.getClass().getMethod("removeOption", methodArgs);

				edit.addEdit(new MethodInvocationEdit(this, undoMethod, redoMethod, args, args));
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Hook for edits; does nothing by default.
	 * @param edit
	 */
	public void onEdit(CompoundEdit edit) {
	}

	public boolean hasChild(Component2 child) {
		if (childGroup == null) return false;

		Object obj = null;
		Iterator iter = childGroup.getAllChildren();
		while (iter.hasNext()) {
			obj = iter.next();
			if (obj instanceof Component2) {
				if (obj == child) return true;
			}
		}
		return false;
	}

	public Iterator getChildren() {
		if (childGroup != null) {
			return childGroup.getAllChildren();
		} else {
			// With no childGroup, this gives an empty iterator, so callers can always loop.
			return (new Vector()).iterator();
		}
	}

	public ArrayList getAllDescendants() {
		// This returns null, not an empty list, when no child was ever added. Each child's
		// descendants are listed before the child itself.
		if (childGroup == null) return null;

		ArrayList childList = new ArrayList();
		Object obj = null;
		ArrayList list = null;
		Iterator iter = childGroup.getAllChildren();
		while (iter.hasNext()) {
			obj = iter.next();
			if (obj instanceof Component2) {
				list = ((Component2) obj).getAllDescendants();
				if (list != null) childList.addAll(list);
				childList.add(obj);
			}
		}
		return childList;
	}

	public boolean isIndividual() {
		return individual;
	}

	public void setIndividual(boolean inIndividual) {
		individual = inIndividual;
	}

	public boolean isDeductible() {
		return deductible;
	}

	public void setDeductible(boolean isDeductible) {
		deductible = isDeductible;
	}

	public String getOptionIds(boolean includeHints) {
		if (options != null) {
			StringBuilder buffer = new StringBuilder();
			Option option;
			String id;
			int max = options.size();
			for (int i = 0; i < max; i++) {
				option = options.get(i);
				id = option.getId();
				buffer.append(id);
				// "|" goes only between ids. One option gives just its id, and an empty list gives
				// "".
				if (i < max - 1) buffer.append('|');
			}
			return buffer.toString();
		} else {
			return "";
		}
	}

	public boolean isOptional() {
		return false;
	}

	public int getVariant() {
		return 0;
	}

	public float getWeight() {
		return 0;
	}

	/**
	 * Clears the key and the cached label.
	 */
	public void clearCache() {
		key = null;
		cachedLabel = null;
	}

	public Option[] getOptions() {
		if (options != null) {
			Option[] array = new Option[options.size()];
			array = options.toArray(array);
			return array;
		} else {
			return null;
		}
	}

	public int getOptionFlags() {
		int result = 0;
		if (options != null) {
			Option option;
			int max = options.size();
			for (int i = 0; i < max; i++) {
				option = options.get(i);
				if (option instanceof OptionCM) {
					// The column counts are ORed together, not added.
					result |= (((OptionCM) option).columnCount);
				}
			}
		}
		return result;
	}

	public String getLocalizedSummary(Locale locale, boolean includeHints) {
		StringBuilder builder = new StringBuilder();
		builder.append(getLocalizedName(locale));

		String options = getLocalizedOptionText(locale, includeHints);
		if (options.length() > 0) {
			builder.append("|");
			builder.append(options);
		}

		return builder.toString();
	}

	/**
	 * Code summary: the prefix followed by the option ids.
	 * @param inIncludeHints
	 * @return the summary
	 */
	public String getLabelWithOptions(boolean inIncludeHints) {
		StringBuilder builder = new StringBuilder();

		builder.append(getPrefix());

		String options = getOptionIds(inIncludeHints);
		if (options.length() > 0) {
			builder.append('|');
			builder.append(options);
		}

		return builder.toString();
	}

	/**
	 * Sorts the options and joins their non-empty localized labels with "|".
	 */
	public String getLocalizedOptionText(Locale locale, boolean includeHint) {
		StringBuilder labelString = new StringBuilder();

		if (options != null) {
			// Sorting happens in place, so getOptions and getOptionIds return the sorted order
			// afterwards.
			Collections.sort(options, new OptionComparator2());

			Option option;
			String optionLabel = null;
			int max = options.size();
			for (int i = 0; i < max; i++) {
				option = options.get(i);
				optionLabel = option.getLabel(locale, includeHint);
				if (optionLabel.length() > 0) {
					if (labelString.length() > 0) labelString.append("|");
					labelString.append(optionLabel);
				}
			}
		}

		return labelString.toString();
	}

	/**
	 * Returns the part numbers for the options. Returns "" if this has no options or is not an
	 * SelectionEditor, OptionLockable or TX.
	 */
	public String getOptionCodes(boolean includeHints) {
		if (options == null) {
			return "";
		}

		String id;
		Option option;
		StringBuilder buffer = new StringBuilder();
		if (this instanceof SelectionEditor | this instanceof OptionLockable | this instanceof TX) {
			int max = options.size();
			for (int i = 0; i < max; i++) {
				option = options.get(i);
				id = option.getId();

				// Options with this id are left out of the codes entirely.
				if (!id.equals("PB0301")) {
					// The separator comes before every code except the first, so a skipped first
					// option leaves no leading "|".
					if (buffer.length() > 0) {
						buffer.append("|");
					}
					buffer.append(System180.getPartNumber(id, false));
					if (includeHints) {
						buffer.append(option.getHint());
					}
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * Returns the base class name without any included index number.
	 * @return the String
	 */
	public String getBaseName() {
		return getNameWithIndex(0);
	}

	/**
	 * Returns the localized name; empty by default.
	 */
	public String getLocalizedName(Locale locale) {
		return "";
	}

	public int getShapeCount(int shapeCode) {
		return (shapes == null) ? 0 : shapes.length;
	}	

	/**
	 * Basic summary of the component; empty by default.
	 * @return the prefix
	 */
	public String getPrefix() {
		return "";
	}

	/**
	 * @param inKey
	 */
	public void setKey(String inKey) {
		key = inKey;
	}

	public int getAppearanceCode() {
		return appearanceCode;
	}

	public Geometry getGeometry2(int n) {
		return shapes[n].getGeometry();
	}

	/**
	 * Returns the base class name plus any included index number.
	 * @return the String
	 */
	public String getNameWithIndex(int shapeIndex) {
		// Class.toString yields "class pkg.Name", so the text after the last dot is the simple
		// name. Index 0 gives "Name" and index 2 gives "Name_2". These names are the lookup keys
		// for geometry and appearance, so renaming a subclass changes what is loaded.
		String name = this.getClass().toString();
		name = name.substring(name.lastIndexOf(".") + 1);
		if (shapeIndex > 0) name = name + "_" + shapeIndex;
		return name;
	}

	/**
	 * Returns the simple class name.
	 * @return the String
	 */
	public String getClassName() {
		String name = this.getClass().toString();
		return name.substring(name.lastIndexOf(".") + 1);
	}

	/**
	 * Returns bit-flags for the geometry of a shape.
	 */
	public int getGeometryFlags(int shapeIndex) {
		// 7 is the per-shape default. createAllGeometries ORs in 0x1000, giving 4103.
		// createGeometry ORs in getDefaultGeometryFlags, giving 7 | 12288 = 12295.
		return 7;
	}

	public Geometry[] createAllGeometries(int direction) {
		if (shapes == null) return null;

		// The array is sized by shapeCount, not shapes.length, so the two must agree.
		Geometry[] results = new Geometry[shapeCount];

		String geoName;
		int flags;
		for (int i = 0; i < shapeCount; i++) {
			geoName = getNameWithIndex(i);
			flags = getGeometryFlags(i) | 0x1000;
			results[i] = AppearanceFactory.getGeometry(geoName, flags, this);
		}
		return results;
	}

	/**
	 * Simply recreates a specific indexed geometry.
	 * @param shapeIndex
	 * @param inAppearanceCode
	 * @return the geometry in a one-element array
	 */
	public Geometry[] createGeometry(int shapeIndex, int inAppearanceCode) {
		if (shapes == null | shapeIndex > shapes.length) return null;

		Geometry[] results = new Geometry[1];
		String geoName = getNameWithIndex(shapeIndex);
		int flags = getGeometryFlags(shapeIndex) | getDefaultGeometryFlags();
		results[0] = AppearanceFactory.getGeometry(geoName, flags, this);
		return results;
	}

	/**
	 * Default flags added by createGeometry.
	 * @return the flags
	 */
	public int getDefaultGeometryFlags() {
		return 12288;
	}

	/**
	 * Creates .obj file geometry
	 * @param shapeIndex
	 * @return the object file data
	 */
	public GeometryData createObjectFile(int shapeIndex, int direction) {
		if (shapes == null | shapeIndex > shapes.length) return null;

		String geoName = getNameWithIndex(shapeIndex);
		int flags = getGeometryFlags(shapeIndex) | 0x1000;
		GeometryData result = AppearanceFactory.loadModel(geoName, flags, this);
		return result;
	}

	/**
	 * Replaces the geometry in this component only, not children
	 * @param shapeIndex
	 */
	public void refreshGeometry(int shapeIndex) {
		// Indexes at or beyond the shape count are ignored. shapes must already be non-null.
		if (shapeIndex < shapes.length) {
			shapes[shapeIndex].setGeometry(AppearanceFactory.getGeometry(getNameWithIndex(shapeIndex), getGeometryFlags(shapeIndex), this));
		}
	}

	/**
	 * Replaces the geometry in this component only, not children
	 */
	public void refreshAllGeometries() {
		if (shapes != null) {
			for (int i = 0; i < shapes.length; i++) {
				shapes[i].setGeometry(AppearanceFactory.getGeometry(getNameWithIndex(i), getGeometryFlags(i), this));
			}
		}
		// Refreshing geometry always ends by resetting the appearance, so any highlight or
		// visual-only appearance is replaced.
		resetAppearance();
	}

    /**
     * Applies coordinates to the geometry; does nothing by default.
     * @param inCoords
     */
	public void applyCoordinates(Point3f[] inCoords, int direction) {
	}

	public void applyCoordinateList(ArrayList inCoordList, int direction) {
	}

	/**
	 * Returns this Component2's transform unless it is flagged as the identity.
	 */
	public Transform3D getTransform() {
		// Bit 2 of getType is the IDENTITY flag of Transform3D. A null result means this component
		// has no offset from its parent.
		if (transform != null && (transform.getType() & Transform3D.IDENTITY) == 0) {
			return transform;
		} else {
			return null;
		}
	}

    protected void translateGeometry(Geometry inGeom, float x, float y, float z) {
		int vertexCount = ((GeometryArray) inGeom).getVertexCount();
		Point3f[] coords = new Point3f[vertexCount];
		for (int i = 0; i < vertexCount; i++) {
			coords[i] = new Point3f();
		}
		((GeometryArray) inGeom).getCoordinates(0, coords);

		Transform3D tform = new Transform3D();
		tform.setTranslation(new Vector3f(x, y, z));

		for (int i = 0; i < coords.length; i++) {
			tform.transform(coords[i]);
		}
		((GeometryArray) inGeom).setCoordinates(0, coords);
    }

    public void translate(float x, float y, float z, CompoundEdit edit) {
    	// The constructors without a translation leave it null until setTranslation runs. The
    	// vector is changed in place, and it may be the same object that was passed to the
    	// constructor.
    	if (translation == null) translation = new Vector3f();
    	translation.x += x;
    	translation.y += y;
    	translation.z += z;
    	
		transform.setTranslation(translation);
		transformGroup.setTransform(transform);

		if (edit != null) {
			try {
				Class[] methodArgs = {float.class, float.class, float.class, CompoundEdit.class};
				// Undo applies the negated deltas. For example, a move of (2, 0, -1) is undone by
				// (-2, 0, 1).
				Object[] undoArgs = {-x, -y, -z, null};
				Object[] redoArgs = {x, y, z, null};
				Method method = this.getClass().getMethod("translate", methodArgs);
				edit.addEdit(new MethodInvocationEdit(this, method, undoArgs, redoArgs));
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
    }

	/**
	 * Resizes this component and all its children by the given deltas.
	 */
	public void resize(float xDelta, float yDelta, float zDelta, CompoundEdit edit) {
		// All-zero deltas return at once, without clearing caches or rebuilding geometry.
		if (xDelta == 0 && yDelta == 0 && zDelta == 0) return;

		width += xDelta;
		height += yDelta;
		depth += zDelta;

		if (childGroup != null) {
			Component2 part;
			Iterator iter = childGroup.getAllChildren();
			Object next;
			while (iter.hasNext()) {
				next = iter.next();
				part = (Component2) next;
				// Each child gets the same deltas and the same edit, so the whole subtree grows by
				// the same amounts.
				part.resize(xDelta, yDelta, zDelta, edit);
			}
		}

		key = null;
		cachedLabel = null;

		refreshAllGeometries();

		// SelectionEditor state is reset after the geometry is rebuilt, because it may depend on the
		// new size.
		if (this instanceof SelectionEditor) {
			((SelectionEditor) this).clearSelection();
		}		
	}

	public float getWidth(){
		return width;
	}

	public float getHeight(){
		return height;
	}

	public float getDepth(){
		return depth;
	}

	/**
	 * @param edit If not null becomes part of a transaction.
	 */
	public void selectCM(int previousCmKey, String newCmAppearance, CompoundEdit edit) {
		if (edit != null) {
			try {
				Class[] methodArgs = {int.class, String.class, CompoundEdit.class};
				Object[] undoArgs = {previousCmKey, newCmAppearance, null};
				Object[] redoArgs = {previousCmKey, newCmAppearance, null};

				Method method = this.getClass().getMethod("selectCM", methodArgs);
				edit.addEdit(new MethodInvocationEdit(this, method, undoArgs, redoArgs));
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
	}

	public void setSuffix(String inSuffix, CompoundEdit edit) {
		if (suffix == inSuffix) return;
		key = null;
		cachedLabel = null;

		if (edit != null) {
			try {
				Class[] methodArgs = {String.class, CompoundEdit.class};
				// The undo arguments are captured before the assignment, so they hold the old
				// suffix.
				Object[] undoArgs = {suffix, null};
				Object[] redoArgs = {inSuffix, null};
				Method undoRedoMethod = this.getClass().getMethod("setSuffix", methodArgs);
				edit.addEdit(new MethodInvocationEdit(this, undoRedoMethod, undoArgs, redoArgs));
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
		// The assignment comes last so that the recorded edit sees both the old and the new value.
		suffix = inSuffix;
	}
	
	public String getSuffix() {
		return suffix;
	}

	public void setDivisible(boolean flag) {
		divisible = flag;
	}

	public boolean isDivisible() {
		return divisible;
	}

	public boolean isFrozen() {
		return frozen;
	}
	public void setFrozen(boolean flag) {
		frozen = flag;
	}

	public void setRemovable(boolean flag) {
		removable = flag;
	}

	public int getRemovableFlag() {
		return (removable) ? 1 : 0;
	}

	/**
	 * @param flag
	 */
	public void setSelectable(boolean flag) {
		selectable = flag;
	}

	public boolean isSelectable() {
		return selectable;
	}

	/**
	 * Adjusts a restored suffix; returns it unchanged by default.
	 */
	protected String adjustSuffix(String inSuffix) {
		return inSuffix;
	}

	/**
	 * Each primitive is autoboxed to Integer, Float or Boolean, and restoreState only accepts
	 * those exact wrapper types. If a field's type changes on one side only, its value is silently
	 * dropped on restore.
	 */
	protected HashMap getStateMap() {
		HashMap map = new HashMap();
		// Entry 1 is written but restoreState never reads it, so key stays null after a restore.
		map.put(1, key);
		map.put(2, suffix);
		map.put(3, shapeCount);
		map.put(4, faces);
		map.put(6, appearanceCode);
		map.put(8, tag);
		map.put(16, width);
		map.put(17, height);
		map.put(18, depth);
		map.put(19, translation);
		map.put(20, rotation);
		map.put(40, assemblyPosition);

		map.put(64, divisible);
		map.put(65, removable);
		map.put(66, selectable);
		map.put(67, frozen);
		map.put(68, individual);
		map.put(69, locked);
		map.put(70, deductible);

		ArrayList childList = null;
		if (childGroup != null) {
			childList = new ArrayList();
			Iterator iter = childGroup.getAllChildren();
			while (iter.hasNext()) {
				childList.add(iter.next());
			}
		}
		// The child list is a new list filled from childGroup. The options list goes into the map
		// as the same object.
		map.put(128, childList);
		map.put(134, options);

		return map;
	}

	/**
	 * Restores the state saved by getStateMap, rebuilds the groups and re-adds the children.
	 */
	protected void restoreState(HashMap map, int inShapeCount) {
		// A missing entry, or one of the wrong type, leaves the field at the value it had before
		// the call.
		Object obj;

		obj = map.get(2);
		if (obj instanceof String) {
			suffix = adjustSuffix((String) obj);
		}

		obj = map.get(4);
		if (obj instanceof Integer) {
			faces = ((Integer) obj).intValue();
		}

		obj = map.get(6);
		if (obj instanceof Integer) {
			appearanceCode = ((Integer) obj).intValue();
		}

		obj = map.get(8);
		if (obj instanceof String) {
			tag = (String) obj;
		}

		obj = map.get(16);
		if (obj instanceof Float) {
			width = ((Float) obj).floatValue();
		}

		obj = map.get(17);
		if (obj instanceof Float) {
			height = ((Float) obj).floatValue();
		}

		obj = map.get(18);
		if (obj instanceof Float) {
			depth = ((Float) obj).floatValue();
		}

		obj = map.get(19);
		if (obj instanceof Vector3f) {
			translation = (Vector3f) obj;
		}

		obj = map.get(20);
		if (obj instanceof AxisAngle4f) {
			rotation = (AxisAngle4f) obj;
		}
		obj = map.get(40);
		if (obj instanceof String) {
			assemblyPosition = (String) obj;
		}

		obj = map.get(64);
		if (obj instanceof Boolean) {
			divisible = ((Boolean) obj).booleanValue();
		}

		obj = map.get(65);
		if (obj instanceof Boolean) {
			removable = ((Boolean) obj).booleanValue();
		}

		obj = map.get(66);
		if (obj instanceof Boolean) {
			selectable = ((Boolean) obj).booleanValue();
		}

		obj = map.get(67);
		if (obj instanceof Boolean) {
			frozen = ((Boolean) obj).booleanValue();
		}

		obj = map.get(68);
		if (obj instanceof Boolean) {
			individual = ((Boolean) obj).booleanValue();
		}

		obj = map.get(69);
		if (obj instanceof Boolean) {
			locked = ((Boolean) obj).booleanValue();
		}

		obj = map.get(70);
		if (obj instanceof Boolean) {
			deductible = ((Boolean) obj).booleanValue();
		}

		obj = map.get(134);
		if (obj instanceof ArrayList) {
			options = (ArrayList) obj;
		}

		// The groups are built only after the fields are read, because the transform takes the
		// restored rotation and translation. Children are added afterwards because addC attaches
		// them under pivotGroup, which exists only once initGroups has run.
		initGroups(inShapeCount);
		// IDENTITY_ROTATION is compared by reference, so only that exact instance is skipped. An equal
		// but separate AxisAngle4f is still applied.
		if (rotation != null && rotation != AppearanceFactory.IDENTITY_ROTATION) transform.setRotation(rotation);
		if (translation != null) transform.setTranslation(translation);
		if (transformGroup != null) transformGroup.setTransform(transform);

		obj = map.get(128);
		if (obj instanceof ArrayList) {
			ArrayList list = (ArrayList) obj;
			Component2 part;
			int max = list.size();
			for (int i = 0; i < max; i++) {
				obj = list.get(i);
				if (obj instanceof Component2) {
					part = (Component2) obj;
					this.addC(part, null);
				}
			}
		}
	}

	// **************** Externalizable interface ****************
	@Override
    public void writeExternal(ObjectOutput outputStream) throws IOException {
		// The state is written as one HashMap through writeObject, which needs an
		// ObjectOutputStream. Any other ObjectOutput is rejected.
		if (!(outputStream instanceof ObjectOutputStream)) {
			 throw new NotSerializableException();
		}

		ObjectOutputStream out = (ObjectOutputStream) outputStream;
		out.writeObject(getStateMap());
	}

	/**
	 * Restores the state map, then refreshes the geometries and reapplies the frozen appearance.
	 */
	@Override
	public void readExternal(ObjectInput inputStream) throws IOException, ClassNotFoundException {
		if (!(inputStream instanceof ObjectInputStream)) {
			throw new NotSerializableException();
		}
		ObjectInputStream in = (ObjectInputStream) inputStream;
		HashMap map = (HashMap) in.readObject();
		// Externalizable builds this object through the no-arg constructor, which creates no scene
		// graph, so restoreState has to build the groups, with the shape count that was saved.
		Object count = map.get(3);
		if (count instanceof Integer) shapeCount = ((Integer) count).intValue();
		restoreState(map, shapeCount);

		refreshAllGeometries();
		// refreshAllGeometries has just reset the stored appearance. A frozen component therefore
		// gets the highlight look again. Flags 0 change only the shapes, so appearanceCode keeps
		// its restored value.
		if (frozen) {
			setAppearance(41488, 0, null);
		}
	}

	/**
	 * Set on a part whose own appearance a click in the 3D view must not reset (see
	 * AppearanceFactory.selectNode).
	 */
	boolean keepAppearance = false;
}
