/*
 * Specialises T2 for a part whose width follows its form, 400 when single and 655 when doubled,
 * with D as the doubled suffix. buildFromCode sets the width before creating geometry, so the
 * inherited onPoints stretching and the side piece position use it. getKey and getLocalizedName
 * encode width differently from T2, and convertSize maps a requested size to a width. Flags,
 * geometry names, appearance handling and side piece handling come from T2.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Vector3f;

/**
 * Part with key prefix TH.
 * Suffixes: L=left, R=right, D=doubled<br>
 */
public class TH
    extends T2
	implements Externalizable, Bendable {

	private static final long serialVersionUID = 0L;
	/**
	 * Build kind passed to buildGraph by this constructor and to restoreState; T2's argument
	 * constructor is not called here.
	 */
	protected int defaultKind2 = 2;

   static final String dualCode = "D";
	
	public TH() {
	}
	
   public TH(float width, float height, float depth,
			AxisAngle4f rotation, Vector3f position, int appearanceCode) {
		this.width = width;
		this.height = height;
		this.depth = depth;
	   this.rotation = rotation;
       this.position = position;
		this.appearanceCode = appearanceCode;
       this.buildGraph(defaultKind2);
		if (rotation != null) this.transform.setRotation(rotation);
		if (position != null) this.transform.setTranslation(position);
		outerGroup.setTransform(transform);
	}
	/**
	 * Builds this part from a product key; the doubled form is 655 wide, the
	 * single form 400.
	 */
	@Override
	public void buildFromCode(String key, CompoundEdit ce) {
		String suff = key.substring(2, 4).replaceAll("_","");
		String opts = key.substring(key.length() - 6);
		boolean w_bolt = opts.indexOf("H")!=-1;
		boolean w_flange = opts.indexOf("L")!=-1;
		this.doubled = suff.equals(bothCode);
		// Doubled parts take the D suffix instead of keeping the old one, so getKey appends D for
		// them; single parts get the shared L or R.
		this.suffix = this.doubled?dualCode:mapString(suff);
		// Width is fixed here from the form, replacing any earlier width, before geometry and the
		// side piece position are derived from it.
		this.width = this.doubled?655:400;
		
		setShapeGeometry(Appearances.create(getTypeName(), -1, this));
		this.refreshAppearance();
		
		if (w_bolt) {
			H2 cmp = w_flange?
			   new H3(width, height, depth, SceneRoot.identityRotation,
				      new Vector3f(0, height, width/2))
				:new H2(width, height, depth, SceneRoot.identityRotation, 
					  new Vector3f(0, height, width/2));
			
			cmp.reapplyAppearance();
			this.addC(cmp, ce);
			this.applyTo(cmp);
		}
	}

	@Override
	public void addOption(Option option, CompoundEdit ce){
      // Same rule as in T2: only PB0301 reaches the children.
      if (childGroup!=null && option.getCode().equals("PB0301")) {
      	Component2 cmp = null;
      	for (Enumeration e = childGroup.getAllChildren(); e.hasMoreElements(); ) {
      		cmp = (Component2)e.nextElement();
            cmp.addOption(option, ce);
      	}

      }
	}
	/** Removes the option from all child parts */
   @Override
   public void removeOption(Option option, CompoundEdit ce) {
	  if (childGroup!=null && option.getCode().equals("PB0301")) {
		 Component2 cmp = null;
		 for (Enumeration e = childGroup.getAllChildren(); e.hasMoreElements(); ) {
			cmp = (Component2) e.nextElement();
			cmp.removeOption(option, ce);
		 }

	  }
   }
	/**
	 * @param size the requested size
	 * @return the actual size 
	 */
	public static float convertSize(float size) {
		// 290 and 470 map to the two fixed widths; any other size is multiplied by 14.14214 and
		// rounded to tenths, e.g. 300 gives 4242.642, rounded to 4243, then 424.3. A size of 0
		// returns 0.
		float width = (size==290)?400:(size==470)?655:0;
		if (width==0) {  // all other cases
			width = Math.round(14.14214f*size)/10f;
	    }
		return width;
	}
	@Override
	protected String mapString(String key) {
		// D is matched first; L, R and LR fall through to T2's mapping.
		if (key!=null && key.equals(dualCode)) return dualCode;
		return super.mapString(key);
	}
	
	@Override
	public String getLocalizedName(Locale locale) {
		if (cachedLabel == null) {
			ResourceBundle res = ResourceBundle.getBundle("AT", locale);

			StringBuffer l = new StringBuffer();
			try {
				l.append(res.getString(this.doubled?"TYPE.T3":"TYPE.T2"));
				l.append(" Hub LTX-STH");
				l.append('-');
				// Width 400 shows as M and 655 as L; any other width appears as its integer value.
				l.append((width==400)?"M":(width==655)?"L":(int)width);
				l.append('/');
				l.append((int)height);
				l.append('-');
				l.append(res.getString("MATERIAL."+System180.materialCode(this.appearanceCode)));
				if (!this.doubled && this.suffix!=null) { 
					l.append('-');
					l.append(res.getString("SUFFIX."+suffix));
			    }
			} catch (MissingResourceException e) {
			}
			cachedLabel = l.toString();
		}
		return cachedLabel;
	}

	@Override
	public String getKey() {
		if (cachedId==null) {
			StringBuffer l = new StringBuffer("TH");
			// The key carries width minus 30, e.g. 370 for the single form and 625 for the doubled
			// one, and unlike T2 it appends the suffix for doubled parts too.
			l.append(formatFourDigits(width-30));
			l.append(formatFourDigits(height));
			l.append("____");
			l.append(System180.materialCode(this.appearanceCode));
			if (this.suffix!=null) { 
				l.append(this.suffix);
			}
			cachedId = l.toString();
		}
		return cachedId;
	}
	
	/*============================================================================
	   Persistence
	   ============================================================================*/
	@Override
	protected void restoreState(HashMap map, int options) {
	   // T2's restoreState reads the side piece and both flags before reaching the base class.
	   super.restoreState(map, defaultKind2);
	}

}
