/*
 * A pickable shape for one key of a KeyCabinet that holds its index, selection state and flag, and
 * whose PickTarget callbacks forward to the owning cabinet.
 */
package net.raltaren.system;

import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3f;

class KeyShape extends Shape3D implements PickTarget {

	int keyIndex;
	int group;
	boolean selected;
	boolean flagged = false;
	float angle = 360.0f;
	private int clickCount = 0;
	private float lastX = 0.0f, lastY = 0.0f;

	final KeyCabinet cabinet;

	KeyShape(KeyCabinet cabinet, int index, boolean selected) {
		super();
		this.cabinet = cabinet;
		keyIndex = index;
		this.selected = selected;
		this.setCapability(12);
		this.setCapability(13);
		this.setCapability(15);
	}

	public void setSelected(boolean value) {
		selected = value;
		// selectedAppearance comes from the three-argument KeyCabinet constructor.
		this.setAppearance(value ? KeyCabinet.selectedAppearance : Appearances.keyUnselected);
	}
	public void setFlagged(boolean value) {
		flagged = value;
	}

	/**
	 * Reads the z translation of the parent group, and returns 0 when the parent is not a
	 * TransformGroup.
	 */
	public float getTranslationZ() {
		float result = 0.0f;
		Node p = this.getParent();
		if(p instanceof TransformGroup) {
			Transform3D m = new Transform3D();
			((TransformGroup) p).getTransform(m);
			Vector3f t = new Vector3f();
			m.get(t);
			result = t.z;
		}
		return result;
	}

	@Override
	public boolean isActive() {
		return flagged;
	}

	@Override
	public int indexAt(Point3d position) {
		cabinet.allowPick(keyIndex, position, selected);
		return 3;
	}

	@Override
	public void clear() {
		lastX = lastY = 0.0f;
		cabinet.onKeyPressed(keyIndex);
	}

	@Override
	public boolean containsPoint(Point3d position) {
		// The pick result is whatever the cabinet returns, which is true after it updates the LK
		// ancestors.
		return cabinet.updateParentKey(keyIndex, selected);
	}

}
