/*
 * Builds a scene-graph branch of option slots under one Switch: the constructor creates
 * optionCount slots, each a TransformGroup wrapping a DraggableShape that is given this group and
 * its index, and the options array keeps the OptionCM placed in each slot. setSelectionMask fills
 * childMask and hands it to the switch, while the shapes' own selected flags are read and written
 * as a separate long mask by getSelectionMask and applySelectionMask. placeOption and
 * placeOptionWithGeometry move a slot by its OptionCM offsets. The notify methods pass picks and
 * edits on to ItemFactory, finding the editing owner by walking up the parents.
 */
package net.raltaren.system;

import java.util.BitSet;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3f;

@SuppressWarnings("restriction")
public class OptionSwitchGroup extends BranchGroup {

	private static final long serialVersionUID = 0L;

	int optionCount;
	float cellDepth;
	float cellWidth;
	Switch optionSwitch;
	BitSet childMask;
	OptionCM[] options;

	public OptionSwitchGroup(int optionCount, float cellDepth, float cellWidth) {
		this.optionCount = optionCount;
		this.cellDepth = cellDepth;
		this.cellWidth = cellWidth;
		// Indexed like the switch children, so options[i] belongs to slot i; entries stay null
		// until a place method fills them.
		options = new OptionCM[optionCount];
		// ALLOW_DETACH: B2.clearSelection takes the old group out of the live scene.
		setCapability(17);
		setCapability(14);
		setCapability(1);
		setCapability(11);
		// Every bit starts clear, and setSelectionMask reuses this same BitSet.
		childMask = new BitSet(optionCount);
		childMask.set(0, optionCount, false);
		optionSwitch = new Switch(-3, childMask);
		optionSwitch.setCapability(12);
		optionSwitch.setCapability(18);
		optionSwitch.setWhichChild(-3);
		addChild(optionSwitch);
		// addOptionSlot appends, so calling it in order 0..optionCount-1 keeps slot i at switch
		// child index i, which getOptionNode and getOptionGroup rely on.
		for (int i = 0; i < optionCount; i++) {
			addOptionSlot(i);
		}
	}

	/**
	 * Returns the lowest set bit below optionCount, or -1 when none is set there; e.g. 12 (binary
	 * 1100) gives 2. The unsigned shift lets a negative mask be scanned the same way.
	 */
	public int firstSetOption(long _selectionMask) {
		long mask = _selectionMask;
		for (int i = 0; i < optionCount; i++) {
			if (mask % 2L != 0L)
				return i;
			mask >>>= 1;
		}
		return -1;
	}

	/**
	 * Bit i of selectionMask sets childMask bit i; e.g. 5 (binary 101) with three options sets
	 * bits 0 and 2 and clears bit 1. Bits at or above optionCount are ignored.
	 */
	public void setSelectionMask(int selectionMask) {
		long mask = selectionMask;
		for (int i = 0; i < optionCount; i++) {
			childMask.set(i, mask % 2L != 0L);
			mask >>>= 1;
		}
		optionSwitch.setChildMask(childMask);
	}

	public void setOptionSelected(int optionIndex, boolean flag) {
		DraggableShape shape = getOptionNode(optionIndex);
		shape.setSelected(flag);
	}

	public boolean isOptionOn(int optionIndex) {
		DraggableShape shape = getOptionNode(optionIndex);
		return shape.selected;
	}

	/**
	 * Returns null unless switch child i is a TransformGroup whose first child is a
	 * DraggableShape; the methods here that call it do not check for null, so they depend on slots
	 * made by addOptionSlot.
	 */
	public DraggableShape getOptionNode(int optionIndex) {
		Node n = optionSwitch.getChild(optionIndex);
		if ((n instanceof TransformGroup)) {
			Node cn = ((TransformGroup) n).getChild(0);
			if ((cn instanceof DraggableShape)) {
				return (DraggableShape) cn;
			}
		}
		return null;
	}

	public TransformGroup getOptionGroup(int optionIndex) {
		Node n = optionSwitch.getChild(optionIndex);
		if ((n instanceof TransformGroup)) {
			return (TransformGroup) n;
		}
		return null;
	}

	public void addOptionSlot(int optionIndex) {
		DraggableShape node = new DraggableShape(this, optionIndex, true);
		TransformGroup group = new TransformGroup();
		group.setCapability(14);
		group.setCapability(12);
		group.setCapability(13);
		group.setCapability(17);
		group.setCapability(18);
		group.addChild(node);
		optionSwitch.addChild(group);
	}

	public void setOptionGeometry(int optionIndex, Geometry geometry) {
		DraggableShape node = getOptionNode(optionIndex);
		node.setGeometry(geometry);
		// Same highlight recipe as placeOptionWithGeometry, only with a different colour and
		// transparency.
		node.appearance = createHighlightAppearance(0.2F, 0.6F, 0.9F, 0.1F);
		node.setSelected(true);
	}

	public void placeOptionWithGeometry(int optionIndex, OptionCM option, Geometry geometry) {
		options[optionIndex] = option;
		DraggableShape shape = getOptionNode(optionIndex);
		shape.setGeometry(geometry);
		shape.appearance = createHighlightAppearance(1.0F, 0.0F, 0.0F, 0.2F);
		shape.setSelected(true);
		// Bit 0x2 of option.index makes the shape pickable; bit 0x4 centres the offset on the cell
		// by subtracting half the cell size.
		if ((option.index & 0x2) != 0)
			shape.pickable = true;
		// offsetY goes to the z axis and y stays 0, so options lie on a flat plane; e.g. offsetX
		// 0.5 with bit 0x4 and cellWidth 0.6 gives x 0.2.
		Vector3f location = new Vector3f(option.offsetX, 0, option.offsetY);

		if ((option.index & 0x4) != 0) {
			location.x -= cellWidth / 2;
			location.z -= cellDepth / 2;
		}
		Transform3D transform = new Transform3D();
		transform.setTranslation(location);
		getOptionGroup(optionIndex).setTransform(transform);
	}

	public void placeOption(int optionIndex, OptionCM option) {
		// Same placement as placeOptionWithGeometry, but the shape keeps its current geometry,
		// appearance and selection.
		this.options[optionIndex] = option;
		if ((option.index & 0x2) != 0)
			getOptionNode(optionIndex).pickable = true;
		Vector3f location = new Vector3f(option.offsetX, 0.0F, option.offsetY);
		if ((option.index & 0x4) != 0) {
			location.x -= this.cellWidth / 2.0F;
			location.z -= this.cellDepth / 2.0F;
		}
		Transform3D transform = new Transform3D();
		transform.setTranslation(location);
		getOptionGroup(optionIndex).setTransform(transform);
	}

	/**
	 * The one colour is applied to the ambient, emissive, diffuse and specular material colours
	 * with zero shininess, and transparencyValue sets how see-through the highlight is.
	 */
	private Appearance createHighlightAppearance(float red, float green, float blue, float transparencyValue) {
		Appearance appearance = new Appearance();
		appearance.setCapability(1);
		appearance.setCapability(9);
		appearance.setPolygonAttributes(new PolygonAttributes());
		appearance.setColoringAttributes(new ColoringAttributes(1.0F, 0.0F, 0.0F, 1));
		Material material = new Material();
		material.setCapability(0);
		TransparencyAttributes transparency = new TransparencyAttributes(1, transparencyValue, 2, 3);
		transparency.setCapability(2);
		appearance.setTransparencyAttributes(transparency);
		appearance.setRenderingAttributes(new RenderingAttributes(true, false, 0.0F, 6));
		material.setAmbientColor(red, green, blue);
		material.setEmissiveColor(red, green, blue);
		material.setDiffuseColor(red, green, blue);
		material.setSpecularColor(red, green, blue);
		material.setShininess(0.0F);
		appearance.setMaterial(material);
		return appearance;
	}

	/**
	 * Always returns true; the OptionCM passed on is the one stored by a place method, or null if
	 * none was.
	 */
	public boolean notifyOptionPicked(int optionIndex, Point3d point, boolean isPressed) {
		if (options != null)
			ItemFactory.optionPicked(options[optionIndex], point, isPressed);
		return true;
	}

	public void notifyOptionSelected(int optionIndex) {
		ItemFactory.optionSelected(optionIndex);
	}

	/**
	 * Walks up from the parent and stops at the nearest XKT or SelectionEditor: an XKT always gets
	 * "TW", a SelectionEditor gets "TW" for an OptionTA in that slot and "CM" otherwise. Returns
	 * false when neither type is above this group.
	 */
	public boolean notifyOwner(int optionIndex) {
		Node node = getParent();
		while (node != null) {
			if ((node instanceof XKT)) {
				ItemFactory.editCabinetOption((XKT) node, optionIndex, "TW");
				return true;
			}
			if ((node instanceof SelectionEditor)) {
				String flavor = null;
				if ((options[optionIndex] instanceof OptionTA))
					flavor = "TW";
				else
					flavor = "CM";
				ItemFactory.editSelectionOption((SelectionEditor) node, optionIndex, flavor);
				return true;
			}
			node = node.getParent();
		}
		return false;
	}

	/**
	 * Bit i is set when shape i is not selected; e.g. three shapes that are selected, unselected,
	 * selected give 2 (binary 010).
	 */
	public long getSelectionMask() {
		long mask = 0;
		for (int i = 0; i < optionCount; i++) {
			mask += getOptionNode(i).selected ? 0L : 1L << i;
		}
		return mask;
	}

	/**
	 * Inverse of getSelectionMask: a clear bit selects the shape, so applySelectionMask(2) on
	 * three options selects 0 and 2 and deselects 1.
	 */
	public void applySelectionMask(long selectionMask) {
		long mask = selectionMask;
		for (int i = 0; i < optionCount; i++) {
			getOptionNode(i).setSelected(mask % 2L == 0L);
			mask >>>= 1;
		}
	}
}
