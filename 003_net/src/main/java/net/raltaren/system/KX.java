/*
 * Models a knot part with a width and a twist angle in degrees, built on C. The only option it
 * accepts has code PB0301; adding or removing it swaps the first shape's appearance to 2577 and
 * clears the cached key and name so both are rebuilt on the next call. onList reshapes a list of
 * points: it stretches the upper part by the width and twists it about the x axis.
 * getLocalizedName and getBaseKey build strings from width, twist, appearance code and options,
 * and collectState and restoreState carry the twist under key 176.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.AxisAngle4d;
import org.jogamp.vecmath.Point3f;

public class KX extends C implements Externalizable {
	private static final long serialVersionUID = 0L;
	static final String typeCode = "H";
	/**
	 * Angle in degrees, converted to radians in onList; zero means no rotation, and the twist part
	 * is left out of the localized name.
	 */
	float twist;

	public KX(){
		super();
	}
	public KX(float width, float twist){
		super();
		this.width = width;
		this.twist = twist;
		this.appearanceId = 2561;
		initGraph(nodeType);
		rebuildGeometry();
	}
	
	public void addOption(Option option, CompoundEdit c){
		// Options with any other code are ignored without effect.
		if(option.getCode().equals("PB0301")){
			if(options == null) options = new ArrayList();
			// A duplicate (by equals) changes nothing, so the caches and the superclass are
			// touched only on a real addition.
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
				// Reached whenever the options list exists, even when no entry matched.
				super.removeOption(option,c);
			}
		}
	}
	/**
	 * The appearance is appearanceId unless a PB0301 option is present, then 2577; only shapes[0]
	 * is updated.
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
		// When mask bit 1 is set, the call passes only if bit 4 is also set and id is odd: mask 1
		// returns, mask 5 with id 2 returns, mask 5 with id 3 passes.
		if((lTypeMask & 1) == 1){
			if(((lTypeMask & 4) != 4)
				|| ((id & 1) == 0)){
				return;
			}
		}
		super.setAppearance(id, lTypeMask, c);
	}

 	public void resize(float newWidth, float newHeight, float newDepth, CompoundEdit c){
 		return;  // cannot resize knot
 	}

	/**
	 * Every branch returns its input unchanged, null included.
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
	// A zero width leaves every point untouched, even when a twist is set.
	if(width != 0){
		// With width 125, points above z 43 move up by 20; at width 105 they stay put.
		float w = width - 105.0F;
		AxisAngle4d a = new AxisAngle4d(1.0, 0.0, 0.0, twist * (Math.PI / 180.0));         
		Transform3D t = new Transform3D();
		t.setRotation(a);
		for(int i = 0; i < list.size(); ++i){
			Point3f p3f = (Point3f)list.get(i);
			// both checks use the height before the width shift
			float z = p3f.z;
			if(z > 43){
				p3f.z += w;
			}
			if(twist != 0){
				// The rotation axis runs through z 15: the point is shifted down, rotated and
				// shifted back. With a twist of 90, (0,0,25) becomes (0,0,10), then (0,-10,0),
				// then (0,-10,15).
				int twistZ = 15;
				if(z > twistZ){
					p3f.z -= twistZ;
					t.transform(p3f);
					p3f.z += twistZ;
				}
			}
		}
	}
}

	public String getLocalizedName(Locale l){
		// The name is built once and reused until an option change clears cachedHash.
		if(cachedHash == null){
			ResourceBundle cbBundle = ResourceBundle.getBundle("AT", l);
			StringBuilder s = new StringBuilder();
			try{
				int i;
				s.append(cbBundle.getString((suffix == "H")? "TYPE.KH" : "TYPE.K_"));
				s.append('-');
				s.append((suffix == "H")? "KH" : "K");
				s.append('-');
				// A fractional width prints as a float (12.5), a whole one as an int (12, not
				// 12.0).
				if((int)width != width){
					s.append(width);
				}
				else{
					s.append((int)width);
				}
				s.append('-');
				if(twist != 0){
					if((int)twist != twist){
						s.append(twist);
					}
					else{
						s.append((int)twist);
					}
					s.append('º');
					s.append('-');
				}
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
			// The key holds KX, the integer width, an optional tenth, an underscore, the optional
			// twist, padding to 14 characters, the appearance code and one "|code" per option.
			StringBuilder Rz = new StringBuilder("K");
			Rz.append('X');
			int i;
			i = (int)width;
			Rz.append(padToFourDigits(i));
			if(width != i){
				Rz.append('.');
				// Only the first decimal survives: width 12.57 gives i 12 and (int)125 - 120 = 5.
				Rz.append((int)(width * 10) - (i * 10));
			}
			Rz.append('_');
			if(twist != 0){
				i = (int)twist;
				Rz.append(padToFourDigits(i));
				if(twist != i){
					Rz.append('.');
					Rz.append((int)(twist * 10) - (i * 10));
				}
			}
			this.padTo(Rz, 14);
			Rz.append(System180.appearanceCode(appearanceId));
			if(options != null){
				for(i = 0; i < options.size(); i++){
					Option o = (Option)options.get(i);
					Rz.append("|" + o.getCode());
				}
			}
			cachedKey = Rz.toString();				
		}
		return cachedKey; 
	}
	
	protected HashMap collectState(){
		HashMap mem = super.collectState();
		// Stored as a boxed Float, which restoreState casts back.
		mem.put(176, twist);
		return mem;
	}

	protected void restoreState(HashMap mem, int options){
		Float twist = (Float)mem.get(176);
		// If the key is absent, the current twist is kept.
		if(twist != null){
			this.twist = twist.floatValue();
		}
		super.restoreState(mem, nodeType);
	}
}
