/*
 * Holds option shapes under a Switch node and shows or hides them through a CHILD_MASK BitSet;
 * setOption and addAttachment wrap each shape in its own TransformGroup. Both methods append
 * children in call order, so a Switch child index matches its option slot only when slots are
 * filled in order. State is packed one bit per slot: applyFlags treats a set bit as visible, while
 * getFlags and setFlags treat a set bit as unselected. The inner OptionShape is the pick target
 * and forwards picks, clears and toggle checks to the outer group's onPick, onSelectionChanged and
 * acceptToggle.
 */
package net.raltaren.system;

import java.util.BitSet;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

public class OptionSwitchGroup extends BranchGroup { 
	
	private static final long serialVersion = 0L;
	protected int optionCount;
	protected float width;
	protected float height;
	protected float depth;

	protected Switch switchNode;
	/**
	 * This is the same BitSet given to the Switch; after changing it, applyFlags hands it back
	 * with setChildMask.
	 */
	protected BitSet childMask;
	protected Option[] options;

	/**
	 * These fields are static, so every instance shares them; each sized constructor rebuilds both
	 * with the same colours.
	 */
	protected static Appearance selectedAppearance;
	protected static Appearance errorAppearance;

	public OptionSwitchGroup() {
	}

	public OptionSwitchGroup(int count, float width, float height, float depth) {
		optionCount = count;
		this.width = width;
		this.height = height;
		this.depth = depth;

		options = new Option[count];
		// ALLOW_DETACH: a part that rebuilds its group (clearSelection after a resize) takes the
		// old one out of the live scene.
		setCapability(ALLOW_DETACH);
		setCapability(ALLOW_CHILDREN_EXTEND);
		setCapability(ENABLE_PICK_REPORTING);
		setCapability(ALLOW_LOCAL_TO_VWORLD_READ);
		childMask = new BitSet(count);
		// Every slot starts hidden until applyFlags sets its bit.
		childMask.set(0, count, false);
		switchNode = new Switch(Switch.CHILD_MASK, childMask);
		switchNode.setCapability(Switch.ALLOW_CHILDREN_READ);
		switchNode.setCapability(Switch.ALLOW_SWITCH_WRITE);
		switchNode.setWhichChild(Switch.CHILD_MASK);
		addChild(switchNode);
		selectedAppearance = createAppearance(0.25f, 0.65f, 1.0f, 0.1f);
		errorAppearance = createAppearance(1.0f, 0.0f, 0.0f, 0.2f);
	}

	/**
	 * A null v keeps the identity transform, which places the attachment at the group's origin.
	 * The wrapper is appended, so its child index is the current child count.
	 */
	protected void addAttachment(OptionShape attachment, Vector3f v) {
		TransformGroup tg = new TransformGroup();
		tg.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		tg.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		tg.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		tg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		if (v != null) {
			Transform3D t3D = new Transform3D();
			t3D.setTranslation(v);
			tg.setTransform(t3D);
		}

		tg.addChild(attachment);
		switchNode.addChild(tg);
	}

	public OptionShape findAttachment(Option option) {
		return null;
	}

	/**
	 * index only fills options[index] and tags the shape. The wrapper is appended, so
	 * getAttachment(index) finds this shape only when the Switch already held exactly index
	 * children. The shape starts selected, with the shared attachment appearance.
	 */
	public void setOption(int index, Option option, Geometry geometry) {
		options[index] = option;

		TransformGroup tg = new TransformGroup();
		tg.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		tg.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		tg.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		tg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

		OptionShape attachment = new OptionShape(index, true);
		attachment.setGeometry(geometry);
		attachment.setAppearance(AppearanceFactory.attachmentAppearance);

		tg.addChild(attachment);
		this.switchNode.addChild(tg);
	}

	public OptionShape getAttachment(int index) {
		// A slot that was never set (B_ and BA fill slots 4 and 5 only with their OptionTA
		// options) has no child.
		if (index >= switchNode.numChildren()) {
			return null;
		}
		Node node = switchNode.getChild(index);

		// Expects the layout built by setOption and addAttachment: a TransformGroup whose first
		// child is the shape.
		if (node instanceof TransformGroup) {
			node = ((TransformGroup)node).getChild(0);
			if (node instanceof OptionShape) {
				return (OptionShape)node;
			}
		}

		return null;
	}
	
	public int getOptionCount() {
		return optionCount;
	}

	/**
	 * Scans the low optionCount bits, starting at bit 0. For 12 (binary 1100), bits 0 and 1 are
	 * clear, so it returns 2. It returns -1 when none of those bits is set.
	 */
	public int firstSetIndex(long value) {
		for (int i = 0; i < optionCount; i++) {
			if (value % 2 != 0) {
				return i;
			}
			value >>>= 1;
		}
		return -1;
	}

	/**
	 * Bit i shows child i, so flags 5 with three options shows children 0 and 2. Bit 1 (value 2)
	 * picks errorAppearance for selected shapes. The 0.5 alpha is used only if the chosen
	 * appearance is null.
	 */
	public void applyFlags(int flags) {
		long value = flags;
		for (int i = 0; i < optionCount; i++) {			
			childMask.set(i, value % 2 != 0);
			value >>>= 1;
		}
		switchNode.setChildMask(childMask);
		applyAppearance((flags & 2) != 0 ? errorAppearance : selectedAppearance, 0.5f);
	}

	public boolean isSelected(int index) {
		return getAttachment(index).selected;
	}

	public void setSelected(int index, boolean selected) {
		getAttachment(index).setSelected(selected);
	}

	/**
	 * Selected shapes get the given appearance and the others get the unselected one; children
	 * without an OptionShape are skipped. A null appearance is replaced by a new green one that
	 * uses alpha.
	 */
	public void applyAppearance(Appearance appearance, float alpha) {
		if (appearance == null) {
			appearance = createAppearance(0f, 1f, 0f, alpha);
		}
		for (int i = 0; i < switchNode.numChildren(); i++) {
			OptionShape shape = getAttachment(i);

			if (shape != null) {
				shape.setAppearance(shape.selected ? appearance : AppearanceFactory.unselectedAppearance);
			}
 		}
	}

	public TransformGroup getTransformGroup(int index) {
		Node node = switchNode.getChild(index);
		if (node instanceof TransformGroup) {
			return (TransformGroup)node;
		}

		return null;
	}

	/**
	 * Adds v to the current translation and keeps the rotation: a translation of (0, 10, 0) plus v
	 * = (5, 0, 0) becomes (5, 10, 0). A child that is not a TransformGroup is ignored.
	 */
	public void translateChild(int index, Vector3f v) {
		TransformGroup transformGroup = getTransformGroup(index);
		if (transformGroup != null) {
			Transform3D t3D = new Transform3D();
			transformGroup.getTransform(t3D);
			Vector3f t = new Vector3f();
			t3D.get(t);
			t.x += v.x; t.y += v.y; t.z += v.z;
			t3D.setTranslation(t);
			transformGroup.setTransform(t3D);
		}
	}

	/**
	 * The angles are absolute: setRotation replaces the previous rotation rather than adding to
	 * it, and the translation is kept.
	 */
	public void rotateChild(int index, float x, float y, float z) {
		TransformGroup transformGroup = getTransformGroup(index);
		if (transformGroup != null) {
			Transform3D t3D = new Transform3D();
			transformGroup.getTransform(t3D);
			
			
			AxisAngle4f r = Component2.eulerToAxisAngle(x, y, z);
			t3D.setRotation(r);

			transformGroup.setTransform(t3D);
		}
	}

	/**
	 * Moves the vertices themselves, not a transform, so every shape sharing this geometry moves
	 * with it. The geometry must be a GeometryArray.
	 */
	protected void translateGeometry(Geometry geometry, float x, float y, float z) {
		int vertexCount = ((GeometryArray)geometry).getVertexCount();
		Point3f[] coords = new Point3f[vertexCount];
		for (int i = 0; i < vertexCount; i++) {
			coords[i] = new Point3f();
		}
		((GeometryArray)geometry).getCoordinates(0, coords);

		Transform3D tform = new Transform3D();
		tform.setTranslation(new Vector3f(x, y, z));
		for (int i = 0; i < coords.length; i++) {
			tform.transform(coords[i]);	
		}
		((GeometryArray)geometry).setCoordinates(0, coords);
	}

	/**
	 * The same colour goes into all four material slots, including emissive, so it shows even
	 * without light. alpha is passed as the transparency value. Depth testing stays on, but depth
	 * writes are off. The GREATER alpha test against 0 drops pixels whose alpha is 0.
	 */
	protected Appearance createAppearance(float red, float green, float blue, float alpha) {
		Appearance appearance = new Appearance();
		appearance.setCapability(Appearance.ALLOW_MATERIAL_WRITE);
		appearance.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_WRITE);
		Material material = new Material();

		TransparencyAttributes transAttrib = new TransparencyAttributes(TransparencyAttributes.NICEST, alpha, TransparencyAttributes.BLEND_SRC_ALPHA, TransparencyAttributes.BLEND_ONE_MINUS_SRC_ALPHA);
		appearance.setTransparencyAttributes(transAttrib);

		RenderingAttributes rendAttrib = new RenderingAttributes(true, false, 0.0f, RenderingAttributes.GREATER);
		appearance.setRenderingAttributes(rendAttrib);
		material.setAmbientColor(red, green, blue);
		material.setEmissiveColor(red, green, blue);
		material.setDiffuseColor(red, green, blue);
		material.setSpecularColor(red, green, blue);
		material.setShininess(0.0f);
		appearance.setMaterial(material);
		return appearance;
	}

	// A set bit marks an option that is not selected.
	public long getFlags() {
		long value = 0;
		for (int i = 0; i < optionCount; i++) {
			OptionShape attachment = getAttachment(i);
			// A missing slot counts as unselected: three options with only slot 1 selected give 1
			// + 4 = 5.
			value += attachment != null && attachment.selected ? 0 : 1L << i;
		}

		return value;
	}

	/**
	 * Reverses getFlags, so an even low bit selects the slot. For 5 with three options, slot 1 is
	 * selected and slots 0 and 2 are not. A missing slot still consumes its bit.
	 */
	public void setFlags(long value) {
		for (int i = 0; i < optionCount; i++) {
			OptionShape attachment = getAttachment(i);
			if (attachment != null) {
				attachment.setSelected(value % 2 == 0);
			}
			value >>>= 1;
		}
	}

	public void onSelectionChanged(int index) {
		AppearanceFactory.clearTooltip(index);
	}

	/**
	 * The tooltip shows only when options exists, which the sized constructor ensures. The result
	 * is always true.
	 */
	public boolean onPick(int index, Point3d intersect, boolean selected) {
		if (options != null) {
			AppearanceFactory.showOptionTooltip(this, index, intersect, selected);
		}
		return true;
	}

	public boolean acceptToggle(int index, boolean selected) {
		return false;
	}

	public class OptionShape extends Shape3D implements PickTarget  {
		int index;
		int slot;

		boolean selected;
		boolean continuousMouse = false;
		protected int dragState = 0;
		protected float startX = 0;
		protected float startY = 0;

		public OptionShape() {
		}

		public OptionShape(int index, boolean selected) {
			this.index = index;
			this.selected = selected;
			setCapability(ALLOW_GEOMETRY_READ);
			setCapability(ALLOW_GEOMETRY_WRITE);
			setCapability(ALLOW_APPEARANCE_WRITE);
		}

		@Override
		public boolean isActive() {
			return continuousMouse;
		}

		/**
		 * Returns the z of the parent's translation, or 0 when the parent is not a TransformGroup.
		 */
		public float getDepth() {
			float z = 0;
			Node node = getParent();
			if (node instanceof TransformGroup) {
				Transform3D t3D = new Transform3D();
				((TransformGroup)node).getTransform(t3D);
				Vector3f t = new Vector3f();
				t3D.get(t);
				z = t.z;
			}
			return z;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
			setAppearance(selected ? selectedAppearance : AppearanceFactory.unselectedAppearance);
		}

		public void setContinuousMouse(boolean continuousMouse) {
			this.continuousMouse = continuousMouse;
		}

		/**
		 * Only OptionTA attachments move. A z step is accepted only if the result stays within
		 * ±w1, and the option offset accumulates only the accepted steps. y is always applied. For example,
		 * width 800 and angle 20 give w1 = 300.
		 */
		public void drag(float x, float y, float z) {
			if (options[index] instanceof OptionTA) {
				Node node = getParent();

				if (node instanceof TransformGroup) {
					Transform3D t3D = new Transform3D();
					((TransformGroup)node).getTransform(t3D);
					Vector3f t = new Vector3f();
					t3D.get(t);

					// keep the shape within the group's width
					float w1 = (width - ((OptionTA)options[index]).angle) / 2.0f - 90.0f;
					// With w1 = 300 and t.z = 290, a z step of 20 would give 310, so it is dropped
					// and offset is unchanged. A step of -20 gives 270 and is applied.
					if (z + t.z <= w1 && z + t.z >= -w1) {
						t.z += z;
						((OptionTA)options[index]).offset += z;
					}
					t.y += y;
					t3D.setTranslation(t);
					((TransformGroup)node).setTransform(t3D);
				}
			}
		}

		public int hitPriority(Point3d intersect) {
			return 0;
		}

		@Override
		public int indexAt(Point3d intersect) {
			// Shows the tooltip through onPick and returns 3 whatever point was hit.
			OptionSwitchGroup.this.onPick(index, intersect, selected);
			return 3;
		}

		/**
		 * Resets the drag fields to zero, then lets the group clear the tooltip for this index.
		 */
		@Override
		public void clear() {
			startX = 0;
			startY = 0;
			dragState = 0;
			OptionSwitchGroup.this.onSelectionChanged(index);
		}

		@Override
		public boolean containsPoint(Point3d intersect) {
			return OptionSwitchGroup.this.acceptToggle(index, selected);
		}
	}
}
