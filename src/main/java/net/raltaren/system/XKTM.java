/*
 * Builds a part of fixed size whose only accepted option is "PB0301". With that option present,
 * the first shape gets appearance code 2577 while the stored appearanceCode stays as set.
 * addOption and removeOption update the local options list, call resetAppearance and clear key and
 * cachedLabel, so the next getPrefix and getLocalizedName rebuild their cached strings. Resize
 * requests and coordinate lists are ignored, so the geometry stays as the constructor built it.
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

public class XKTM extends Component2 implements Externalizable {

	private static final long serialVersionUID = 0;

	/**
	 * Field initializers run before the constructor body, so initGroups sees 1 here, and
	 * restoreState passes this value on in place of its own parameter.
	 */
	protected int kind = 1;

	public XKTM(){}

	public XKTM(float width, float depth){

		this.width = width;
		this.depth = depth;
		appearanceCode = 2561;

    initGroups(kind);
    refreshAllGeometries();

	}

	// overriden methods

	public void addOption(Option option, CompoundEdit edit) {

		// Any other id is ignored. An option already in the list is neither added twice nor passed
		// to the superclass.
		String id = option.getId();

		if(id.equals("PB0301")){
			if(options == null) options = new ArrayList();
			if(!options.contains(option)){
				options.add(option);
			  resetAppearance();
				key = null;
				cachedLabel = null;
				super.addOption(option, edit);
			}
		}

	}

	public void removeOption(Option option, CompoundEdit edit){

		String id = option.getId();

		if(id.equals("PB0301")){
		  // For a matching id, super.removeOption runs even when the option was not in the list,
		  // but not while the list is still null.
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
			super.removeOption(option, edit);
		}

	}

	public void resetAppearance(){

		// appearanceCode itself is never changed here; only the shape switches to 2577 while
		// "PB0301" is present.
		int code = appearanceCode;

		if(options != null)
		for(int i = 0; i < options.size(); i++){
			Option option = options.get(i);
			if(option.getId().equals("PB0301"))
				code = 2577;
			}
		Appearance appearance = AppearanceFactory.getAppearance(null, code);
		shapes[0].setAppearance(appearance);

	}

	public void setAppearance(int mask, int flags, CompoundEdit edit) {
		// ignored when flag 1 is set, unless flag 4 and mask bit 1 are set too
		if((flags & 1) == 1)
			if((flags & 4) == 0 || (mask & 1) == 0) return;
		super.setAppearance(mask, flags, edit);
	}


	public void applyCoordinateList(ArrayList list, int flags){}

	public int getGeometryFlags(int i){
		return 3;
	}

	public void resize(float width, float height, float depth, CompoundEdit edit){}

	public String getLocalizedName(Locale locale){

		if(cachedLabel != null) return cachedLabel;

		ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
		StringBuilder label = new StringBuilder();
		int number;

		try {

      label.append(bundle.getString("TYPE.XKTM"));
			number = (int)width;
			label.append(number);
			// Only one decimal digit is kept, by truncation: width 450.75 gives 4507 - 4500 = 7,
			// so the text is "450.7".
			if(width != number){
				label.append('.');
				number = (int)(width * 10) - number * 10;
				label.append(number);
			}
			label.append('/');
			number = (int)depth;
			label.append(number);
			if(depth != number){
				label.append('.');
				number = Math.abs((int)(depth * 10) - number * 10);
				label.append(number);
			}
			label.append('-');
			String code = "MATERIAL." + System180.getProductCode(appearanceCode);
			label.append(bundle.getString(code));

    } catch(MissingResourceException e){}

		// A missing key leaves the label with whatever was appended before it, and that partial
		// text is cached. A missing bundle throws from getBundle, which sits outside the try.
		cachedLabel = label.toString();
		return cachedLabel;

	}

  public String getPrefix(){

		if(key != null) return key;

    StringBuilder string = new StringBuilder("XKTM");
		string.append(padToFourDigits(width));
		string.append(padToFourDigits(depth));
		padUnderscores(string, 14);

		// material code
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

	protected void restoreState(HashMap map, int kind) {
		super.restoreState(map, this.kind);
	}

}
