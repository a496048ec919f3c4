package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;

/**
 * Part with no shapes of its own; it is created locked and not individual, and takes its
 * appearance from master.
 */
public class X_ extends Component2 implements Externalizable {
	private static final long serialVersionUID = 0L;
	
	protected int variant = 0;
	
	protected Component2 master;
	
	public X_() {
	}
	
	
	public X_(float newWidth, float newHeight, float newDepth) {
		individual = false;
		locked = true;
		
		width = newWidth;
		height = newHeight;
		depth = newDepth;
		initGroups(variant);
	}
	
	
	@Override
	public int getShapeCount(int modelIndex) {
		return 0;
	}
	
	
	public Component2 getMaster() {
		return master;
	}
	
	
	public void setMaster(Component2 master) {
		this.master = master;
	}
	
	
	/**
	 * Revert to default appearance
	 */
	@Override
	public void resetAppearance() {
	}
	
	
	/**
	 * Set appearance to shapes.
	 * 
	 * @param newCode
	 * @param changeFlags
	 * @param edit
	 */
	@Override
	public void setAppearance(int newCode, int changeFlags, CompoundEdit edit) {
	}
	
	
	@Override
	public void applyAppearance(Appearance appearance, int modelIndex) {
		// With no master, nothing is applied.
		if (master != null) {
			master.applyAppearance(appearance, modelIndex);
		}
	}
	
	
	/**
	 * Update all Shape3D's, e.g. after a size modification.
	 */
	@Override
	public void refreshAllGeometries() {
	}
	
	
	/**
	 * Returns SKU Key -- "PREFIX"
	 * 
	 * @return key
	 */
	@Override
	public String getPrefix() {
		if (key == null) {
			// The key holds width, height and depth but no product code, so appearance never
			// changes it.
			StringBuilder prefix = new StringBuilder("X_");
			prefix.append(padToFourDigits(width));
			prefix.append(padToFourDigits(height));
			prefix.append(padToFourDigits(depth));
			prefix.append("__");
			key = prefix.toString();
		}
        return key;
    }
	
	
	@Override
	protected HashMap getStateMap() {
		HashMap stateMap = super.getStateMap();
		// master is stored under 176 and restored only when the stored value is a Component2.
		stateMap.put(176, master);
		return stateMap;
	}
	
	
	/**
	 * Restore state of this object
	 * 
	 * @param map
	 * @param variant
	 */
	@Override
	protected void restoreState(HashMap map, int variant) {
		Object obj = map.get(176);
		if (obj instanceof Component2) {
			master = (Component2) obj;
		}
		// Always restores with this class's variant; the variant passed in is ignored.
		super.restoreState(map, this.variant);
	}
	
	
}
