/*
 * Builds a part that accepts any option; whether "PB0301" is among them decides the first shape's
 * appearance, and resetAppearance also rewrites appearanceCode. Widths above threshold name the
 * "XKU_720" geometry and shift x coordinates by (width - 990) / 2; other widths name "XKU_540".
 * Each option change resets the appearance before clearing key and cachedLabel, so the rebuilt
 * strings read the updated material code.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.vecmath.Point3f;

public class XKUP extends Component2 implements Externalizable {

	private static final long serialVersionUID = 0;

	protected int kind = 1;
	/**
	 * Only widths strictly above 810 use the larger geometry and get their x coordinates adjusted;
	 * 810 itself does not.
	 */
	protected int threshold = 810;

	public XKUP(){}

	public XKUP(float width){

		this.width = width;
		appearanceCode = 2561;

    initGroups(kind);
    refreshAllGeometries();

	}

	// overriden methods

	public void resetAppearance(){

		int code = appearanceCode;
		if(options != null)
		for(int i = 0; i < options.size(); i++){
			Option option = options.get(i);
			if(option.getId().equals("PB0301"))
				code = 2577;
		}
		// With "PB0301" present, the shape gets 2577 and the stored code becomes 2560. Without it,
		// the stored code becomes 2561 and the shape uses it too.
		appearanceCode = code == 2577 ? 2560 : 2561;
		Appearance appearance = AppearanceFactory.getAppearance(null, code == 2577 ? code : appearanceCode);
		shapes[0].setAppearance(appearance);

	}

	/**
	 * Every outside appearance request is ignored; only resetAppearance changes the look.
	 */
	public void setAppearance(int mask, int flags, CompoundEdit edit){}

	public void applyCoordinateList(ArrayList list, int flags)
	{
		if(width > threshold){
			// For width 900, f = -45, so points with negative x move by +45 and points with
			// positive x by -45, toward the middle. Width 990 leaves them as they are, and a point
			// at x = 0 never moves.
			float f  = (width - 990) / 2;
			for(int i = 0; i < list.size(); i++){
				Point3f p = (Point3f)list.get(i);
				if(p.x < 0) p.x -= f;
				else if(p.x > 0) p.x += f;
			}
		}	
	}

	public int getGeometryFlags(int i)
	{
		return 1;
	}

  public String getNameWithIndex(int i)
  {
  	if(width > threshold) return "XKU_720";
  	return "XKU_540";	
  }

	public void addOption(Option option, CompoundEdit edit) {
		if(options == null) options = new ArrayList();
		if(!options.contains(option)){
			options.add(option);
			// The appearance is reset before the caches are cleared, so the rebuilt strings use
			// the code it sets.
			resetAppearance();
			key = null;
			cachedLabel = null;
			super.addOption(option, edit);
		}
	}

	public void removeOption(Option option, CompoundEdit edit){

		String id = option.getId();

	  if(options == null) return;

		for(int i = 0; i < options.size(); i++){

			Option o = options.get(i);

			if(o.equals(option)){
				options.remove(o);
		  	resetAppearance();
				key = null;
				cachedLabel = null;
			}

		}

		// This runs even when the option was not found, but not when the list is null.
		super.removeOption(option, edit);

	}

  public void resize(float width, float height, float depth, CompoundEdit edit){}

	public String getLocalizedName(Locale locale){

		if(cachedLabel != null) return cachedLabel;

		ResourceBundle bundle;

		StringBuilder label = new StringBuilder();
		int number;

    try {

  		// The bundle is fetched inside the try, so a missing bundle leaves an empty label, which
  		// is then cached.
  		bundle = ResourceBundle.getBundle("AT", locale);

      label.append(bundle.getString("TYPE.XKUP"));

  		if(options != null){
  			for(int i = 0; i < options.size(); i++){
  				String id = options.get(i).getId();
  				if(id.equals("SM0000")) label.append(" " + bundle.getString("OPTION." + id));
  					}
  			}

			label.append('-');

			label.append("UPTK");
			label.append('-');
			// A whole width prints without decimals, such as 900; any other width prints as a
			// float, such as 812.5.
			number = (int)width;
			if(width != number) label.append(width);
			else label.append(number);

	    label.append('-');
	    String code = "MATERIAL."+System180.getProductCode(appearanceCode);
	    label.append(bundle.getString(code));

  		if(options != null){
  			for(int i = 0; i < options.size(); i++){
  				String id = options.get(i).getId();
  				if(id.equals("PB0301")) label.append(" " + bundle.getString("OPTION." + id));
  					}
  			}

    } catch(MissingResourceException e){}

    cachedLabel = label.toString();

    return cachedLabel;

	}

	public String getPrefix(){

		if(key != null) return key;

    StringBuilder string = new StringBuilder("XKUP__");
		string.append(padToFourDigits(width));
		padUnderscores(string, 14);
		string.append(System180.getProductCode(appearanceCode));

		if(options != null){
			for(int i=0; i < options.size(); i++){
				String id = options.get(i).getId();
				string.append("|"+id);
			}
		}

		key = string.toString();
		return key;

	}

	protected void restoreState(HashMap map, int kind){
		super.restoreState(map, this.kind);
	}

}
