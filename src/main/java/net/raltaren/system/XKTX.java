/*
 * Builds a child part tied to an OptionTX master, made of two shapes whose geometry names, label
 * and key come from the master's shortCode. Without a master object, for example after a restore
 * with no OptionTX under key 161, only widths 220 and 263 select geometry and text. In that case
 * getMasterIndex falls back to the index read from key 160. XKTW compares getMasterIndex against
 * option indexes to decide which children to remove.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

public class XKTX extends Component2 implements Externalizable {

	private static final long serialVersionUID = 0;

	/**
	 * The constructor and restoreState both pass this value on; initializers run first, so it is 2
	 * in both places.
	 */
	protected int kind = 2;

	int masterIndex;
	OptionTX master;

	public XKTX(){}

	public XKTX(OptionTX master, float width, float depth){

		this.master = master;
		this.width = width;
		this.depth = depth;
		appearanceCode = 3329;

		initGroups(kind);
		refreshAllGeometries();

	}

	// original methods

	public int getMasterIndex(){
		if(master != null) return master.index;
		else return masterIndex;
	}

	// overriden methods

	public void resetAppearance() {
		// Shape 0 gets the handle look and shape 1 the selected-handle look, whatever
		// appearanceCode holds.
		shapes[0].setAppearance(AppearanceFactory.handleAppearance);
		shapes[1].setAppearance(AppearanceFactory.handleSelectedAppearance);
	}

	public void setAppearance(int mask, int changeFlags, CompoundEdit edit) {
		// ignored when change flag 1 is set, unless flag 2 and a mask bit in 0xE are set too
		if((changeFlags & 1) == 1)
			if((changeFlags & 2) == 0 || (mask & 0xE) == 0) return;
		super.setAppearance(mask, changeFlags, edit);
	}

	public int getGeometryFlags(int i)
	{
		return 0;
	}

	public String getNameWithIndex(int index){
		return "";
	}

	public void refreshAllGeometries(){

		if(master != null){

			StringBuilder string = new StringBuilder("XKTX");
			string.append(master.shortCode());
			String gname = string.toString();

			shapes[0].setGeometry(AppearanceFactory.getGeometry(gname, 0, this));
			shapes[1].setGeometry(AppearanceFactory.getGeometry(gname+"_1", 0, this));

		} else {
			// Any other width leaves both geometries unchanged, but the appearance is still reset
			// below.
			if(width == 220){
				shapes[0].setGeometry(AppearanceFactory.getGeometry("XKTX0111", 0, this));
				shapes[1].setGeometry(AppearanceFactory.getGeometry("XKTX0111_1", 0, this));
			}
			if(width == 263){
				shapes[0].setGeometry(AppearanceFactory.getGeometry("XKTX1111", 0, this));
				shapes[1].setGeometry(AppearanceFactory.getGeometry("XKTX1111_1", 0, this));
			}
		}

		resetAppearance();

	}

  public void resize(float width, float height, float depth, CompoundEdit edit){}

	public String getLocalizedName(Locale locale){

		if(cachedLabel != null) return cachedLabel;

		ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
		StringBuilder label = new StringBuilder();

    try {

      if(master != null)
			  label.append(bundle.getString("TYPE.XKTX."+master.shortCode()));
      else {
				// For any other width no type text is added, so the label starts with "-".
				if(width == 220) label.append(bundle.getString("TYPE.XKTX.0111"));
				if(width == 263) label.append(bundle.getString("TYPE.XKTX.1111"));
			}

	    label.append('-');
	    String code = "MATERIAL."+System180.getProductCode(appearanceCode);
	    label.append(bundle.getString(code));

    } catch(MissingResourceException e){}

    cachedLabel = label.toString();
    return cachedLabel;

	}

  public String getPrefix(){

		if(key != null) return key;

    StringBuilder string = new StringBuilder("XKTX");
			// There is no padUnderscores call here. The width is followed directly by "_0" plus
			// shortCode, or by "_00111" or "_01111", and then by the material code.
			string.append(padToFourDigits(width));
			if(master != null){
				string.append("_0");
				string.append(master.shortCode());
			} else {
				if(width == 220) string.append("_00111");
				if(width == 263) string.append("_01111");
			}
		// material code
		string.append(System180.getProductCode(appearanceCode));

		key = string.toString();
		return key;

	}

	protected HashMap getStateMap(){

		HashMap map = super.getStateMap();
		map.put(161, master);
		return map;

	}

	protected void restoreState(HashMap map, int kind){

		// The base state is restored first, with kind 2, and then masterIndex and master. A value
		// of another type under key 160 or 161 leaves that field as it was.
		super.restoreState(map, this.kind);
		Object obj;

		obj = map.get(160);
		if(obj instanceof Integer) masterIndex = ((Integer)obj).intValue();

		obj = map.get(161);
		if(obj instanceof OptionTX) master = (OptionTX)obj;

	}

}
