/*
 * Holds the 3D geometry for a set of keys: a Switch whose children are TransformGroups, each
 * wrapping one KeyShape. A BitSet child mask controls which children are visible. Keys come in
 * through addKey or createKey, and getKey unwraps the group to reach the shape. Each KeyShape
 * stores its own selection state, which the mask methods pack as one bit per key. KeyShape calls
 * back into allowPick, onKeyPressed and updateParentKey when it is picked.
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
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

public class KeyCabinet extends BranchGroup {
	private static final long serialVersionUID = 0L;

	/**
	 * Sizes the child mask and bounds the loops in applyMask, getSelectionMask and
	 * setSelectionMask; the latter two call getKey for every index below it, so that many switch
	 * children must exist.
	 */
	int keyCount;
	float width, height;
	Switch keySwitch;
	BitSet childMask;
	String[] labels;
	/**
	 * Allocated only by the three-argument constructor; addKey writes into it by index.
	 */
	OptionLK[] options;
	/**
	 * Static, so it is shared by every cabinet and by KeyShape.setSelected, and each
	 * three-argument construction replaces it.
	 */
	static Appearance selectedAppearance;
	private static Appearance alertAppearance;

	public KeyCabinet(int cnt, float w, float h) {
		keyCount = cnt;
		width = w;
		height = h;

		options = new OptionLK[keyCount];

		setCapability(14);
		setCapability(1);
		setCapability(11);

		childMask = new BitSet(keyCount);
		// All children start hidden until applyMask sets bits.
		childMask.set(0, keyCount, false);
		keySwitch = new Switch(Switch.CHILD_MASK, childMask);
		keySwitch.setCapability(12);
		keySwitch.setCapability(18);
		// Mask mode makes childMask, not a single child index, decide what is visible.
		keySwitch.setWhichChild(Switch.CHILD_MASK);
		addChild(keySwitch);

		selectedAppearance = createAppearance(0.25f, 0.65f, 1.0f, 0.1f);
		alertAppearance = createAppearance(1.0f, 0.0f, 0.0f, 0.2f);
	}
	/**
	 * Unlike the other constructor, this one sets neither width nor height, options, or the two
	 * appearances; addKey needs options.
	 */
	public KeyCabinet(int cnt) {
		keyCount = cnt;

		setCapability(14);
		setCapability(1);
		setCapability(11);

		childMask = new BitSet(keyCount);
		childMask.set(0, keyCount, false);
		keySwitch = new Switch(Switch.CHILD_MASK, childMask);
		keySwitch.setCapability(12);
		keySwitch.setCapability(18);
		keySwitch.setWhichChild(Switch.CHILD_MASK);
		addChild(keySwitch);
	}

	// bit n of value makes child n of the switch visible
	public void applyMask(int value) {
		// For example, value 5 (binary 101) with keyCount 3 shows children 0 and 2 and hides child
		// 1.
		long valueAsLong = (long) value;
		for (int idx = 0; idx < keyCount; idx++) {
			childMask.set(idx, valueAsLong % 2 != 0);
			valueAsLong = valueAsLong >>> 1;
		}
		keySwitch.setChildMask(childMask);
		// Bit 1 of value picks the alert appearance for selected keys, otherwise the selected
		// appearance, each with transparency 0.5.
		applyAppearance((value & 2) != 0 ? alertAppearance : selectedAppearance, 0.5f);
	}
	public void setKeySelected(int index, boolean selected) {
		getKey(index).setSelected(selected);
	}
	/**
	 * Keys added here sit inside a TransformGroup, so the shape is that group's first child; a
	 * bare KeyShape child is returned as it is.
	 */
	public KeyShape getKey(int idx) {
		Node n = keySwitch.getChild(idx);
		if (n instanceof TransformGroup)
			n = ((TransformGroup) n).getChild(0);
		return (KeyShape) n;
	}

	/**
	 * A null appearance is replaced by a new green one with the given transparency; selected keys
	 * get it, and all others get keyUnselected.
	 */
	public void applyAppearance(Appearance lustre, float value) {
		if (lustre == null)
			lustre = createAppearance(0.0f, 1.0f, 0.0f, value);
		for (int idx = 0; idx < keySwitch.numChildren(); idx++) {
			KeyShape key = getKey(idx);
			if (key != null)
				key.setAppearance(key.selected ? lustre : Appearances.keyUnselected);
		}
	}

	/**
	 * index must be below keyCount for the options array; the group goes to the end of the switch,
	 * so its child position follows call order rather than index.
	 */
	public void addKey(int index, Geometry geom, OptionLK ot) {
		options[index] = ot;

		TransformGroup tg = new TransformGroup();
		tg.setCapability(14);
		tg.setCapability(12);
		tg.setCapability(13);
		tg.setCapability(17);
		tg.setCapability(18);

		KeyShape shape = new KeyShape(this, index, true);
		
		shape.setGeometry(geom);
		shape.setAppearance(Appearances.keyDefault);
		tg.addChild(shape);

		keySwitch.addChild(tg);
	}


	/**
	 * Returns null for null input. Stage bit 0 picks KEY_01, otherwise KEY_02. Bit 2 moves the key
	 * to y 80, z -60, or else bit 3 moves it to y 80, z 60, and x is always -20. The shape always
	 * gets index 0.
	 */
	public KeyShape createKey(OptionLK ot) {
		if (ot == null)
			return null;

		int s = ot == null ? 2 : ot.stage;
		int lv = ot == null ? 10 : ot.level;

		Geometry g = Appearances.loadGeometry((s & 1) != 0 ? "KEY_01" : "KEY_02", 0, this);
		KeyShape shape = new KeyShape(this, 0, true);
		shape.setGeometry(g);
		if(ot != null) 
			if(ot.level > 0)
				addNumberLabel(shape, ot.level, ot.stage);


		TransformGroup tg = new TransformGroup();
		tg.setCapability(14);
		tg.setCapability(12);
		tg.setCapability(13);
		tg.setCapability(17);
		tg.setCapability(18);
		float x1 = -20.0f, y1 = 0.0f, z1 = 0.0f;
		if((s & 4) != 0) {
			y1 = 80.0f;
			z1 = -60.0f;
		} else if((s & 8) != 0) {
			y1 = 80.0f;
			z1 = 60.0f;
		} 
		Transform3D t1 = new Transform3D();
		t1.setTranslation(new Vector3f(x1, y1, z1));
		tg.setTransform(t1);

		tg.addChild(shape);

		keySwitch.addChild(tg);
		
		return shape;
	}


	/**
	 * Works on child 0 only: geometry 0 is kept, and the label geometries are removed from the end
	 * down to index 1 before a new label is added for a non-zero level.
	 */
	public void updateLabel(OptionLK ot) {
		KeyShape shape = (KeyShape) getKey(0);

		for(int idx = shape.numGeometries() - 1; idx > 0; idx--)
			shape.removeGeometry(idx);

		if(ot.level != 0)
			addNumberLabel(shape, ot.level, ot.stage);
	}

	/**
	 * The level is printed as at least two digits, and each digit loads geometry "LK_<digit>"
	 * spaced 70 along z. For example, level 7 gives "07": LK_0 at the base z and LK_7 at base +
	 * 70. y is -60 if any of stage bits 1 to 3 is set, else 60, and the base z is 75 if any of
	 * bits 0, 1 or 3 is set, else -155.
	 */
	private void addNumberLabel(KeyShape target, int level, int stage) {
		String lv = String.format("%02d", level);
		for(int lop = 0; lop < lv.length(); lop++) {

			String label = "LK_" + lv.substring(lop, lop + 1);

			float x1 = -20.0f, y1 = ((stage & 0xE) != 0 ? -60.0f : 60.0f), z1 = (float)(((stage & 0xB) != 0 ? 75.0f : -155.0f) + lop * 70);

			Geometry g = Appearances.loadGeometry(label, 4096, this);
			translateGeometry(g, x1, y1, z1);
			target.addGeometry(g);
		}
	}

	/**
	 * Bakes the translation into the vertex coordinates, so several labels can sit at different
	 * offsets inside one shape; g must be a GeometryArray.
	 */
	private void translateGeometry(Geometry g, float x1, float y1, float z1) {
		final int num = ((GeometryArray) g).getVertexCount();
		Point3f[] verts = new Point3f[num];
		for (int idx = 0; idx < num; idx++)
			verts[idx] = new Point3f();
		((GeometryArray) g).getCoordinates(0, verts);

		Transform3D t3d = new Transform3D();
		t3d.setTranslation(new Vector3f(x1, y1, z1));

		for (int idx = 0; idx < verts.length; idx++) {
			t3d.transform(verts[idx]);
		}
		((GeometryArray) g).setCoordinates(0, verts);
	}

	/**
	 * The same colour goes into the ambient, emissive, diffuse and specular channels with zero
	 * shininess, and value is passed as the transparency amount.
	 */
	private Appearance createAppearance(float r, float g, float b, float value) {
		Appearance result = new Appearance();
		result.setCapability(1);
		result.setCapability(9);
		Material mat = new Material();
		TransparencyAttributes transparent = new TransparencyAttributes(1, value, 2, 3);
		result.setTransparencyAttributes(transparent);

		result.setRenderingAttributes(new RenderingAttributes(true, false, 0.0f, 6));
		mat.setAmbientColor(r, g, b);
		mat.setEmissiveColor(r, g, b);
		mat.setDiffuseColor(r, g, b);
		mat.setSpecularColor(r, g, b);
		mat.setShininess(0.0f);
		result.setMaterial(mat);

		return result;
	}


	/**
	 * KeyShape.indexAt ignores this result.
	 */
	public boolean allowPick(int index, Point3d pos, boolean selected) {
		return true;
	}

	public void onKeyPressed(int index) {
			Appearances.keyPressed(index);
	}

	// a set bit marks an unselected key
	public long getSelectionMask() {
		long result = 0L;
		for (int lop = 0; lop < keyCount; lop++)
			result += (getKey(lop).selected ? 0 : (1L << lop));
		return result;
	}

	public void setSelectionMask(long mask) {
		long m = mask;
		for (int lop = 0; lop < keyCount; lop++) {
			getKey(lop).setSelected(m % 2 == 0);
			m >>>= 1;
		}
	}

	/**
	 * Walks every ancestor, not just the nearest, and calls updateKey for each LK it finds; the
	 * result is always true.
	 */
	public boolean updateParentKey(int index, boolean selected) {
		Node n = this.getParent();
		while (n != null) {
			if (n instanceof LK)
				Appearances.updateKey(((ShapeNode) n), index, selected);
			n = n.getParent();
		}
		return true;
	}
}
