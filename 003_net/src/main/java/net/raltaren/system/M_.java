/*
 * Models a part measured by depth, built on C, with the PB0301-only option handling and the switch
 * to appearance 2577. onList lengthens points whose x is above 45 by depth minus 82. The localized
 * name and base key combine depth, suffix, appearance code and options. restoreState corrects
 * depth for files from older loaded versions.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

public class M_ extends C implements Externalizable {
	private static final long serialVersionUID = 0L;
	static final String typeMark = "H_";
	
	protected Vector3f[] points = null;
	protected AxisAngle4f[] rotations = null;
	
	public M_(){
		super();
	}
	
	public M_(float width) {
		super(0.0F,0.0F,width,null,null);
	}
	
	public void addOption(Option option, CompoundEdit c){
		// Options with other codes are ignored; a duplicate changes nothing.
		if(option.getCode().equals("PB0301")){
			if(options == null) options = new ArrayList();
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
	 * Only shapes[0] is updated, to 2577 when PB0301 is present, else appearanceId.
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
		// With mask bit 1 set, the call proceeds only when bit 4 is set and id is odd.
		if((lTypeMask & 1) == 1){
			if(((lTypeMask & 4) != 4)
				|| ((id & 1) == 0)){
				return;
			}
		}
		super.setAppearance(id, lTypeMask, c);
	}

 	public void setSuffix(String suffix, CompoundEdit c){
		super.setSuffix(suffix, c);
 	}

	/**
	 * Returns its input unchanged in every branch.
	 */
	protected String transformString(String s){
		if(s == null){
			return s;
		}
		if(s.equals("H_")){
			return "H_";
		}
		return s;
	}

	public void onList(ArrayList list, int options) {
		for(int i = 0; i < list.size(); ++i){
			Point3f p3f = (Point3f)list.get(i);
			// Depth 100 moves points with x above 45 by 18; depth 82 leaves them.
			if(p3f.x > 45.0F){
				p3f.x += depth - 82.0F;
			}
		}
	}

	public String getLocalizedName(Locale l){
		if(cachedHash == null){
			ResourceBundle cbBundle = ResourceBundle.getBundle("AT", l);
			StringBuilder s = new StringBuilder();
			try{
				int i;
				// Suffix "H_" looks up "TYPE.M_H_"; the label then reads "MH" because underscores
				// are stripped.
				s.append(cbBundle.getString((suffix == null) ? "TYPE.M_" : "TYPE.M_" + suffix));
				s.append('-');
				s.append((suffix == null) ? "M" : ("M" + suffix).replaceAll("_", ""));
				i = (int)depth;
				s.append('-');
				// Depth 40.5 prints as "40.5", depth 40 as "40".
				if(depth != i){
					s.append(depth);
				}
				else{
					s.append((int)depth);
				}
				s.append('-');
				s.append(System180.appearanceCode(appearanceId));
				if(options != null){
					for(i = 0; i < options.size(); i++){
						Option o = (Option)options.get(i);
						s.append(" " + cbBundle.getString("OPTION." + o.getCode()));
					}
				}
			}
			catch(java.util.MissingResourceException e){}
			cachedHash = s.toString();
		}
		return cachedHash;
	}
	public String getBaseKey(){
		if(cachedKey == null){
			StringBuilder s = new StringBuilder("M_");
			// The key holds M_, the integer depth, an optional tenth, padding to 14 characters,
			// the appearance code, the suffix and the "|code" entries.
			int i = (int)depth;
			s.append(padToFourDigits(i));
			if(depth != i){
				s.append('.');
				// Depth 40.57 keeps one decimal: (int)405 - 400 = 5.
				s.append((int)(depth * 10) - (i * 10));
			}
			padTo(s, 14);
			s.append(System180.appearanceCode(appearanceId));
		
			if(suffix != null){
				// The typeMark value H_ is written as H; any other suffix is written whole.
				if(suffix == "H_"){
					s.append("H");
				}
				else{
					s.append(suffix);
				}
			}
			if(options != null){
				for(i = 0; i < options.size(); i++){
					Option o = (Option)options.get(i);
					s.append("|" + o.getCode());
				}
			}
			cachedKey = s.toString();				
		}
		return cachedKey; 
	}
	protected void restoreState(HashMap mem, int options) {
		// Depth must be loaded by the superclass before the correction below is applied to it.
		super.restoreState(mem, options);
		if(!System180.isAtLeastVersion(System180.loadedVersion, "8.4.9.9")){  // depth of older files is reduced by 8
		depth -= 8;
		}
	}
}
