package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;

public class XJ extends ShapeNode implements Externalizable {

	private static final long serialVersionUID = 0L;

	protected int mode = 0;

	protected ShapeNode target;

	protected int slotX;

	protected int slotY;

	protected int depth5;

	public XJ() {
	}

	public XJ(float width, float height) {
		selectable = false;
		locked = true;
		this.width = width;
		this.height = height;
		initGraph(mode);
	}

	/**
	 * Returns the ShapeNode this part is attached to.
	 * 
	 * @return the ShapeNode this part is attached to
	 */
	public ShapeNode getTarget() {
		return target;
	}

	/**
	 * Sets the target to attach this part to.
	 * 
	 * @param target the ShapeNode as target
	 */
	public void setTarget(ShapeNode target) {
		this.target = target;
	}

	/**
	 * Sets the slot offsets of this part.
	 * 
	 * @param dx the horizontal slot
	 * @param dy the vertical slot
	 */
	public void setOffset(int dx, int dy) {
		this.slotX = dx;
		this.slotY = dy;
	}

	public void setDepth(int depth) {
		this.depth5 = depth;
	}

	public void refreshAppearance() {
	}

	public void setAppearance(int mask, int mode, CompoundEdit undo) {
		// do nothing
	}

	/**
	 * The appearance goes to the target; with no target it is dropped. setAppearance and
	 * refreshAppearance do nothing.
	 */
	public void applyAppearance(Appearance appearance, int mode) {
		if (target != null) {
			target.applyAppearance(appearance, mode);
		}
	}

	public void rebuildGeometry() {
	}

	public String getBaseKey() {
		if (cachedKey == null) {
			// The key holds only width and height, with no material or suffix.
			StringBuilder key = new StringBuilder("XJ");
			key.append(padToFourDigits(width));
			key.append(padToFourDigits(height));
			cachedKey = key.toString();
		}
		return cachedKey;
	}

	/**
	 * Keys 160 and 176 must match the ones read in restoreState.
	 */
	protected HashMap collectState() {
		HashMap map = super.collectState();
		map.put(160, depth5);
		map.put(176, target);
		return map;
	}

	protected void restoreState(HashMap map, int version) {
		// The instanceof checks keep the current field value when a key is missing or holds
		// another type. Both fields are read before super.restoreState runs.
		Object value = map.get(160);
		if (value instanceof Integer)
			depth5 = (Integer) value;
		value = map.get(176);
		if (value instanceof ShapeNode)
			target = (ShapeNode) value;

		super.restoreState(map, mode);

		if (!System180.matchesVersion(System180.currentVersion, "10.1.1.9")) {
			locked = true;
			translation.z -= width / 2;
			translation.y += height / 2;
			transform.setTranslation(translation);
			transformGroup.setTransform(transform);
		}
	}

}
