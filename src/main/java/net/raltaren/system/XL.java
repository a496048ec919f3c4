/*
 * Creates a part that sets individual to false and locked to true, reports no shapes, and only
 * passes appearance changes on to a master part. Its key is built from width, height and depth,
 * and master is saved and restored in the state map under key 176.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;

public class XL extends Component2 implements Externalizable {

	private static final long serialVersionUID = 0;

	/**
	 * This is passed to initGroups and, in place of the kind argument, to the base restoreState.
	 */
	protected int kind = 0;
	protected Component2 master;

	public XL(){}

	public XL(float width, float height, float depth){

		individual = false;
		locked = true;

		this.width = width;
		this.height = height;
		this.depth = depth;

		initGroups(kind);

	}

  // overriden methods

	public int getShapeCount(int kind){
		return 0;
	}

  public Component2 getMaster(){return master;}
  public void setMaster(Component2 master){
  	this.master = master;
  }

	public void resetAppearance(){}
	public void setAppearance(int mask, int flags, CompoundEdit edit) {}

	public void applyAppearance(Appearance appearance, int flags) {
		// Without a master, the appearance is dropped.
		if(master != null) master.applyAppearance(appearance, flags);
	}

  public String getPrefix(){

		if(key != null) return key;

    StringBuilder string = new StringBuilder("XL");
    string.append(padToFourDigits(width));
    string.append(padToFourDigits(height));
    string.append(padToFourDigits(depth));
    // The key is "XL", then the three padToFourDigits results for width, height and depth, then
    // "__". It stays cached until key is cleared.
    string.append("__");

    key = string.toString();
    return key;

  }

	protected HashMap getStateMap(){
		HashMap map = super.getStateMap();
		map.put(176, master);
		return map;
	}

	protected void restoreState(HashMap map, int kind){
		Object obj;
		obj = map.get(176);
		// Only a Component2 value replaces master. This happens before the base state is restored
		// with this part's own kind.
		if(obj instanceof Component2) master = (Component2)obj;
		super.restoreState(map, this.kind);
	}

}
