/*
 * Represents a component with no shapes of its own that forwards applyAppearance to an optional
 * master component and does nothing on the other appearance and geometry calls. Its prefix key is
 * built once from the padded width and height and then kept in key. Flags and master are saved in
 * the state map under keys 160 and 176 and read back before the common state is restored.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;

public class XJ extends Component2 implements Externalizable {
	
	private static final long serialVersionUID = 0L;

	// template
	protected int kind = 0;

	// associations
	protected Component2 master;
	protected int cellX;
	protected int cellY;
	protected int flags;

	/**
	 * The default no-arg constructor required for Externalizable interface.
	 */
	public XJ() {
	}

	/**
	 * Sets individual to false and locked to true before the groups are made; kind is still 0
	 * here, so initGroups always receives 0.
	 */
	public XJ(float width, float height) {
		individual = false;
		locked     = true;
		this.width = width;
		this.height = height;

		// create the groups
		initGroups(kind);
	}

	@Override
	public int getShapeCount(int face) {
		// Returns zero for every face, whatever the face argument is.
		return 0;
	}

	public Component2 getMaster() {
		return master;
	}
	
	public void setMaster(Component2 master) {
		this.master = master;
	}
	
	public void setCell(int x, int y) {
		this.cellX = x;
		this.cellY = y;
	}
	
	public void setFlags(int flags) {
		this.flags = flags;
	}

	@Override
	public void resetAppearance() {
	}

	@Override
	public void setAppearance(int newCode, int changeFlags, CompoundEdit edit) {
	}

	@Override
	public void applyAppearance(Appearance appearance, int face) {
		// With no master the call has no effect; otherwise the master receives the same appearance
		// and face unchanged.
		if (master != null) {
			master.applyAppearance(appearance, face);
		}
	}

	@Override
	public void refreshAllGeometries() {
	}

	@Override
	public String getPrefix() {
		// The key is built only while it is null, so later changes to width or height do not alter
		// the returned key until key is cleared.
		if (key == null) {
			StringBuilder buf = new StringBuilder("XJ");
			// size
			buf.append(padToFourDigits(width));
			buf.append(padToFourDigits(height));
			// stored
			key = buf.toString();
		}
		return key;
	}

	@Override
	protected HashMap getStateMap() {
		HashMap map = super.getStateMap();
		map.put(160, flags);
		map.put(176, master);
		return map;
	}

	@Override
	protected void restoreState(HashMap map, int inShapeCount) {
		Object obj;
		// read the instance values stored under their own keys
		obj = map.get(160);
		// The instanceof checks skip entries that are missing or of another type, so flags and
		// master keep their current values.
		if (obj instanceof Integer) {
			flags = ((Integer)obj).intValue();
		}
		obj = map.get(176);
		if (obj instanceof Component2) {
			master = (Component2)obj;
		}

		// restore the common properties
		super.restoreState(map, kind);
		
		// adjust the position of parts stored by older versions
		if (!System180.isNewerVersion(System180.currentVersion, "10.1.1.9")) {
			// force lock mode
			locked = true;
			// For example, width 600 and height 2000 move the stored translation 300 down in z and
			// 1000 up in y; the transform is then updated and set on transformGroup so the group
			// uses the new position.
			translation.z -= width/2f;
			translation.y += height/2f;
			transform.setTranslation(translation);
			transformGroup.setTransform(transform);
		}
	}
	
}
