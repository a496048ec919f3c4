/*
 * Models a knot part sized only by width, built on C, with the same PB0301-only option handling
 * and appearance switch to 2577 as the twisted variant. onList lengthens points above z 43 by
 * width minus 89. The localized name and the base key both show width minus one. The name cache is
 * also tied to the locale it was built for.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.vecmath.Point3f;

public class K_ extends C implements Externalizable {
	private static final long serialVersionUID = 0L;
	static final String typeCode = "H";
	/**
	 * Locale the cached name was built in; a call with another locale rebuilds it.
	 */
	private transient Locale cachedLocale;

	public K_(){
		super();
	}

	public K_(float width) {
		super(width,0.0F,0.0F,null,null);
	}
	
	public void addOption(Option option, CompoundEdit c){
		// Options with any other code are ignored.
		if(option.getCode().equals("PB0301")){
			if(options == null) options = new ArrayList();
			// A duplicate option changes nothing; a real addition clears both caches.
			if (!options.contains(option)){
				options.add(option);
				refreshAppearance();
				cachedKey = null;
				cachedHash = null;
				super.addOption(option,c);
			}
		}
	}
	public void removeOption(Option option, CompoundEdit c){
		if(option.getCode().equals("PB0301")){
			if(options != null){
				for(int i = 0; i < options.size(); ++i){
					Option o = (Option)options.get(i);
					if(o.equals(option)){
						options.remove(o);
						refreshAppearance();
						cachedKey = null;
						cachedHash = null;	
					}
				}
				// Called whenever the list exists, even if no entry matched.
				super.removeOption(option,c);
			}
		}
	}
	/**
	 * PB0301 in the options forces appearance 2577 on shapes[0]; otherwise appearanceId is used.
	 */
	public void refreshAppearance(){
		int aId = appearanceId;
		if(options != null){
			for(int i = 0; i < options.size(); ++i){
				if(((Option)options.get(i)).getCode().equals("PB0301")){
					aId = 2577;
				}
			}
		}
		Appearance ap = Appearances.getAppearance(getShapeName(0), aId);
		shapes[0].setAppearance(ap);
	}

	public void setAppearance(int id, int lTypeMask, CompoundEdit c){
		// With mask bit 1 set, the call goes through only if bit 4 is set and id is odd.
		if((lTypeMask & 1) == 1){
			if(((lTypeMask & 4) != 4)
				|| ((id & 1) == 0)){
				return;
			}
		}
		super.setAppearance(id, lTypeMask, c);
	}

	/**
	 * Returns its input unchanged in every branch.
	 */
	protected String transformString(String s){
		if(s == null){
			return s;
		}
		if(s.equals("H")){
			return "H";
		}
		return s;
	}

public void onList(ArrayList list, int options) {
	for(int i = 0; i < list.size(); ++i){
		Point3f p3f = (Point3f)list.get(i);
		// Width 100 moves points above z 43 up by 11; width 89 leaves them.
		if(p3f.z > 43.0F){
			p3f.z += width - 89.0F;
		}
	}
}

	public String getLocalizedName(Locale l){
		// Objects.equals also covers a null locale, so a null-to-null call still hits the cache.
		if(cachedHash == null || !java.util.Objects.equals(l, cachedLocale)){
			ResourceBundle cbBundle = ResourceBundle.getBundle("AT", l);
			StringBuilder s = new StringBuilder();
			try{
				s.append(cbBundle.getString((suffix == "H")? "TYPE.KH" : "TYPE.K_"));
				s.append('-');
				s.append((suffix == "H")? "KH" : "K");
				s.append('-');
				// Truncated toward zero: width 100.7 prints as 99.
				s.append((int)(width - 1.0F));
				s.append('-');
				s.append(System180.appearanceCode(appearanceId));
				if(options != null){
					for(int i = 0; i < options.size(); i++){
						Option o = (Option)options.get(i);

						s.append(" " + cbBundle.getString("OPTION." + o.getCode()));
					}
				}
			}
			catch(java.util.MissingResourceException e){}
			// Cached even when a missing bundle entry cut the text short.
			cachedHash = s.toString();
			cachedLocale = l;
		}
		return cachedHash;
	}
	
	public String getBaseKey(){
		if(cachedKey == null){
			StringBuilder Rz = new StringBuilder("K");
			Rz.append("_");
			Rz.append(padToFourDigits(width - 1.0F));

			Rz.append("________");
			Rz.append(System180.appearanceCode(appearanceId));
			// A set suffix goes in unchanged, ahead of the "|code" entries for options.
			if(suffix != null)
			Rz.append(suffix);
			if(options != null){

				for(int i = 0; i < options.size(); i++){

					Option o = (Option)options.get(i);
					Rz.append("|" + o.getCode());
				}
			}
			cachedKey = Rz.toString();				
		}
		return cachedKey; 
	}
}
