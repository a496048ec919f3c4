/*
 * Models a component whose depth drives vertex shifts, its label and its key, with depth 870
 * counted as 430 through getAdjustedHeight. The constructor copies dimensions and placement,
 * builds the graph with variant 3 and applies any rotation and translation to the outer transform.
 * onPoints and onList shift vertices by adjusted height, height and width; setShapeGeometry
 * assigns fixed secondary geometry and refreshAppearance colours three shapes. Allowed heights and
 * attach widths are fixed sets that ignore the side argument, while isAllowedWidth does test side
 * bits. saveState and restoreState persist the attachment and the flipped flag under integer keys.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.media.j3d.Geometry;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class A4 extends Component2 implements Externalizable, Bendable {
	private static final long serialVersionUID = 0l;
  /**
   * Passed to buildGraph and super.restoreState; field initializers run before the constructor
   * body, so buildGraph receives 3.
   */
  protected int variant = 3;
	static final String suffixE = "E";
	static final String suffixO = "O";
	static final String suffixM = "M";
	static final String suffixU = "U";
	protected boolean flipped;
	/**
	 * Stored apart from childGroup; applyTo replaces it and saveState writes it under key 160.
	 */
	Component2 attachment = null;
	
	public A4() {
	}	
	public A4(float width, float height, float depth, AxisAngle4f rotation, Vector3f position, int appearanceCode) {
		selected = true;
		this.width = width;
		this.height = height;
		this.depth = depth;
		this.rotation = rotation;
		this.position = position;
		this.appearanceCode = appearanceCode;
		buildGraph(variant);
		// A null rotation or position leaves that part of the transform untouched.
		if (rotation != null) {
		  transform.setRotation(rotation);
		}
		if (position != null) {
      transform.setTranslation(position);
		}
		outerGroup.setTransform(transform);
	}
	// ************************************************************************
	// Events
	// ************************************************************************	
	public void addOption(Option option, CompoundEdit applyEdit) {
		// Only PB0301 reaches the children; other codes or a null childGroup do nothing.
		if (childGroup != null && option.getCode().equals("PB0301")) {
			Component2 child = null;
			java.util.Enumeration e = childGroup.getAllChildren();
			while (e.hasMoreElements()) {
				child = (Component2)e.nextElement();
				child.addOption(option, applyEdit);
			}
		}
	}
	public void removeOption(Option option, CompoundEdit applyEdit) {
		// Mirrors addOption for removal of PB0301.
		if (childGroup != null && option.getCode().equals("PB0301")) {
			Component2 child = null;
			java.util.Enumeration e = childGroup.getAllChildren();
			while (e.hasMoreElements()) {
				child = (Component2)e.nextElement();
				child.removeOption(option, applyEdit);
			}
		}
	}
	protected float getAdjustedHeight() {
		// Depth 870 counts as 430 and every other depth is used as is, so depths 430 and 870 yield
		// the same label and key segment.
		return depth == 870f ? 430f : depth;
	}
	public void refreshAppearance() {
		// Three shapes only; shapes[0] depends on the type name and appearanceCode.
		shapes[0].setAppearance(Appearances.getAppearance(getTypeName(), appearanceCode));
	  shapes[1].setAppearance(Appearances.secondaryAppearance);
	  shapes[2].setAppearance(Appearances.fittingAppearance);
	}
	public void setAppearance(int value, int appearanceParts, CompoundEdit applyEdit) {
		// Bit 1 of appearanceParts blocks the change unless bit 2 is also set and value has bit 2
		// or 4: parts 3 with value 4 passes, parts 1 never does.
		if ((appearanceParts & 1) == 1) {
			if ((appearanceParts & 2) == 0 || (value & 6) == 0) {
				return;
			}
		}
		super.setAppearance(value, appearanceParts, applyEdit);
	}
	
	protected String mapString(String value) {
		// Returns the class constant for an equal string so the == tests in getTypeName match;
		// others pass through.
		if (value != null) {
			if (value.equals(suffixE)) return suffixE;
			if (value.equals(suffixO)) return suffixO;
			if (value.equals(suffixM)) return suffixM;
			if (value.equals(suffixU)) return suffixU;
		}
		return value;
	}
	
	// ************************************************************************
	// Implementation
	// ************************************************************************
	public String getTypeName() {
		// U gives A2_B, M gives A2_M, O gives A2_T, and anything else A2.
		return suffix == suffixU ? "A2_B" : suffix == suffixM ? "A2_M" : suffix == suffixO ? "A2_T" : "A2";
	}
	
    public void onPoints(Point3f[] points, int i) {
    	float offset = (width - 360f) / 2;
		for (int y = 0; y < points.length; y++) {
			// Bit 1 shifts x above 60 by adjusted height minus 325: depth 600 adds 275, depth 870
			// adds 105.
			if ((i & 1) != 0 && points[y].x > 60f) points[y].x += getAdjustedHeight() - 325f;
			// Bit 2 uses a y threshold of 60 and adds height minus 180; there is no bit 8 step.
			if ((i & 2) != 0 && points[y].y > 60f) points[y].y += height - 180f;
			if ((i & 4) != 0) {
				// Bit 4 moves z outward by (width - 360)/2 outside -60..60: width 720 gives 180.
				points[y].z += points[y].z > 60f ? offset : 
						   points[y].z < -60f ? -offset : 0f;
			}
		}
    }
    
    /**
     * Applies the onPoints rules in place to a list whose elements must be Point3f.
     */
    public void onList(ArrayList list, int i) {
    	Point3f point;
    	float offset = (width - 360f) / 2;
		for (int y = 0; y < list.size(); y++) {
			point = (Point3f)list.get(y);
			if ((i & 1) != 0 && point.x > 60f) point.x += getAdjustedHeight() - 325f;
			if ((i & 2) != 0 && point.y > 60f) point.y += height - 180f;
			if ((i & 4) != 0) {
				point.z += point.z > 60f ? offset : 
					    point.z < -60f ? -offset : 0f;
			}
		}
    }

    // ************************************************************************
	// Properties
	// ************************************************************************
	public void setShapeGeometry(Geometry g) {
		super.setShapeGeometry(g);
		shapes[1].setGeometry(
				Appearances.getGeometry(getTypeName() + "_1", 6, this));
		// shapes[2] always gets A4_430 at slot 7, whatever the height.
		shapes[2].setGeometry(Appearances.getGeometry("A4_430", 7, this));
		refreshAppearance();
	}
	
	/**
	 * True if it has something attached to it
	 */
	public boolean hasAttachment() {
		return attachment != null;
	}
    /**
     * Allows something to be attached to this component
     */
	public void applyTo(Component2 attachment) {
		if ((this.attachment != null) && childGroup != null) {
			childGroup.removeChild(this.attachment);
		}		
		this.attachment = attachment;
	}
	/**
	 * True if this component can accept some other on some side.
	 */
	public boolean canAttach(float value, int side) {
		// Only 360 and 720 pass, for any side.
		return (value == 360f) | (value == 720f) ? 
			     true : false;
	}	

	/**
	 * True if the specified width is allowed in the specified side.
	 */
	public static boolean isAllowedWidth(float value, int side) {
		// 0x10 allows multiples of 90 from 360 to 900, 0x100 the range 270..1170, 0x1000
		// 270..6000; the first set bit decides.
		if ((side & 0x10) != 0) {
			return (value == 360f) | (value == 450f) | (value == 540f) | 
					 (value == 630f) | (value == 720f) | (value == 810f) | 
					 (value == 900f) ? true : false;
		} else if ((side & 0x100) != 0) {
			return (value < 270f) || (value > 1170f) ? false : true;
		} else if ((side & 0x1000) != 0) {
			return (value < 270f) || (value > 6000f) ? false : true;
		}
		return false;
	}
	/**
	 * True if this component can accept some other on the specified side.
	 */
	public boolean canAccept(float value, int side) {
		return isAllowedHeight(value, side);
	}
	public static boolean isAllowedHeight(float value, int side) {
		// The same five heights for every side; 340 passes A2's check but fails here.
		return (value == 430f) | (value == 600f) | (value == 690f) | 
			     (value == 780f) | (value == 870f) ?
			       true : false;
	}
	public String getLocalizedName(Locale locale) {
		// Cached on the first call, so a later locale is ignored.
		if (cachedLabel == null) {
			ResourceBundle resources = ResourceBundle.getBundle("AT", locale);
			StringBuffer sb = new StringBuffer();
			try {
				sb.append(resources.getString("TYPE.AH"));
				sb.append('-');
				sb.append("HRI");
				sb.append('-');				
				sb.append((int)width);
				sb.append('/');				
				sb.append((int)height);
				sb.append('/');
				// The third number is the adjusted height, e.g. depth 870 shows 430; no suffix is
				// added, only the fixed -VS+ tail.
				sb.append((int)getAdjustedHeight());
				sb.append('-');
				sb.append(resources.getString("MATERIAL." + 
						System180.getMaterialCode(appearanceCode)));
				sb.append("-VS+");
			} catch (MissingResourceException mre) {
			}
		  cachedLabel = sb.toString();
		}
		return cachedLabel;
	}	
	public String getKey() {
		  if (cachedId == null) {
			  // A4, then width, height and adjusted height through formatFourDigits, the material
			  // code and any suffix; cached once built.
			  StringBuffer buf = new StringBuffer("A4");
			  buf.append(formatFourDigits(width));
			  buf.append(formatFourDigits(height));
			  buf.append(formatFourDigits(getAdjustedHeight()));
			  buf.append(System180.getMaterialCode(appearanceCode));
			  if (suffix != null) buf.append(suffix);			  
			  cachedId = buf.toString();
		  }
		  return cachedId;
	  }
	  // ************************************************************************
	  // Persistence
	  // ************************************************************************	
	  protected HashMap saveState() {
		  HashMap state = super.saveState();
		  // Only keys 160 and 164 are written here.
		  state.put(new Integer(160), attachment);
		  state.put(new Integer(164), new Boolean(flipped));		  
		  return state;
	  }
	  protected void restoreState(HashMap state, int formatVersion) {
		// attachment becomes null when key 160 is absent, while flipped keeps its value.
		attachment = (Component2)state.get(new Integer(160));
		Boolean fl = (Boolean)state.get(new Integer(164));
		if (fl != null) flipped = fl.booleanValue();
		// The superclass restores its state after these fields are set.
		super.restoreState(state, variant);
	}
}
