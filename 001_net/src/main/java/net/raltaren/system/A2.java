/*
 * Models a resizable component that places itself in a 3D scene graph and derives a depth value,
 * useD, that feeds vertex bending, labels and keys. The constructor copies dimensions and
 * placement, builds the graph with variant 4 and applies any rotation and translation to the outer
 * transform. resize picks useD from the next depth using the highlighted, extended and flipped
 * flags, and onPoints and onList then shift vertices by useD, height and width. getLocalizedName
 * and getKey build cached strings from width, height, useD, material and suffix. saveState and
 * restoreState persist the attachment, useD and both flags under integer keys.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.lang.reflect.Method;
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

public class A2 extends Component2 implements Externalizable, Bendable {
	private static final long serialVersionUID = 0l;
  /**
   * Passed to buildGraph and super.restoreState; field initializers run before the constructor
   * body, so buildGraph receives 4.
   */
  protected int variant = 4;
	static final String suffixE = "E";
	static final String suffixO = "O";
	static final String suffixM = "M";
	static final String suffixU = "U";
    /**
     * Kept apart from childGroup; applyTo removes the previous one from childGroup before
     * replacing it, and saveState writes it under key 160.
     */
    Component2 attachment = null;  
	protected boolean extended;
	protected boolean flipped;
	/**
	 * Depth value used in bending, labels and keys; onPoints subtracts 300, so the default causes
	 * no x shift.
	 */
	int useD = 300;
	
	public A2() {
		super();
	}	
	public A2(float width, float height, float depth, AxisAngle4f rotation, Vector3f position, int appearanceCode) {
		super();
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
		// Only option code PB0301 is forwarded, to every child of childGroup; other codes and a
		// null childGroup do nothing, and each child must be a Component2 for the cast.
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
		// Mirrors addOption: removal of PB0301 goes to every child, anything else is ignored.
		if (childGroup != null && option.getCode().equals("PB0301")) {
			Component2 child = null;
			java.util.Enumeration e = childGroup.getAllChildren();
			while (e.hasMoreElements()) {
				child = (Component2)e.nextElement();
				child.removeOption(option, applyEdit);
			}
		}
	}
	public void refreshAppearance() {
		// Only shapes[0] depends on the type name and appearanceCode; shapes 1 to 3 take fixed
		// shared appearances, so all four must exist here.
		shapes[0].setAppearance(Appearances.getAppearance(getTypeName(), appearanceCode));
        shapes[1].setAppearance(Appearances.secondaryAppearance);
        shapes[2].setAppearance(Appearances.fittingAppearance);
        shapes[3].setAppearance(Appearances.connectorAppearance);
	}
	public void setAppearance(int value, int appearanceParts, CompoundEdit applyEdit) {
		// With bit 1 of appearanceParts set, the change goes through only if bit 2 is also set and
		// value has bit 2 or 4 set. Example: parts 1 returns at once, parts 3 with value 1
		// returns, parts 3 with value 2 reaches super. With bit 1 clear it always reaches super.
		if ((appearanceParts & 1) == 1) {
			if ((appearanceParts & 2) == 0 || (value & 6) == 0) {
				return;
			}
		}
		
		super.setAppearance(value, appearanceParts, applyEdit);
	}
	
	protected String mapString(String value) {
		// Returns this class's own constant for an equal string so the == tests in getTypeName
		// match; null and other strings come back unchanged.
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
		// Compares suffix by reference: U gives A2_B, M gives A2_M, O gives A2_T, and E, null or
		// anything else gives A2.
		return suffix == suffixU ? "A2_B" : suffix == suffixM ? "A2_M" : suffix == suffixO ? "A2_T" : "A2";
	}
	
    public void onPoints(Point3f[] points, int i) {
    	// Half the width beyond 360, e.g. width 540 gives 90.
    	float offset = (width - 360f) / 2;
		for (int y = 0; y < points.length; y++) {
			// Flags in i apply in order 1, 2, 4, 8, changing each point in place. Bit 1 moves
			// points with x above 60 by useD minus 300, e.g. useD 400 adds 100.
			if ((i & 1) != 0 && points[y].x > 60f) points[y].x += (useD - 300);
			// Bit 2 moves points above y 80 by height minus 180; a point at y 70 is not moved even
			// though bit 8 later lifts it to 94.
			if ((i & 2) != 0 && points[y].y > 80f) points[y].y += height - 180f;
			if ((i & 4) != 0) {
				// Bit 4 pushes z outward on both sides and leaves the band -60..60 alone: with
				// width 540, z 100 becomes 190 and z -100 becomes -190.
				points[y].z += points[y].z > 60f ? offset : 
						   points[y].z < -60f ? -offset : 0f;
			}
			if ((i & 8) != 0) {
				// Bit 8 runs last and shifts every point by 24 in y and by width/2 minus 36 in z.
				points[y].y += 24f;
				points[y].z += width / 2f - 36f;
			}
		}
    }
    
    /**
     * Same rules as onPoints for a list whose elements must be Point3f; points are changed in
     * place.
     */
    public void onList(ArrayList list, int i) {
    	Point3f point;
    	float offset = (width - 360f) / 2;
		for (int y = 0; y < list.size(); y++) {
			point = (Point3f)list.get(y);
			if ((i & 1) != 0 && point.x > 60f) point.x += (useD - 300);
			if ((i & 2) != 0 && point.y > 80f) point.y += height - 180f;
			if ((i & 4) != 0) {
				point.z += point.z > 60f ? offset : 
					    point.z < -60f ? -offset : 0f;
			}
			if ((i & 8) != 0) {
				point.y += 24f;
				point.z += width / 2f - 36f;
			}
		}
    }

    // ************************************************************************
	// Properties
	// ************************************************************************
	public void setShapeGeometry(Geometry g) {
		super.setShapeGeometry(g);
		// shapes[1] gets the geometry named after the type name plus _1.
		shapes[1].setGeometry(
				Appearances.getGeometry(getTypeName() + "_1", 6, this));
		// Size and slot test 180 differently: height 170 gives A2_100 at 7, 200 gives A2_180 at 5,
		// and exactly 180 gives A2_100 at 5.
		int size = height > 180f ? 180 : 100;
		int loc = height < 180f ? 7 : 5;
		shapes[2].setGeometry(Appearances.getGeometry("A2_" + size, loc, this));
		// Without extended, shapes[3] keeps whatever geometry it already had.
		if (extended) {
			shapes[3].setGeometry(Appearances.getGeometry("C3", 8, this));
		}
		// Appearances are reset after all geometry is assigned.
		refreshAppearance();
	}
	
	public int getUseD() {
		return useD;
	}
	public void setUseD(int useD, CompoundEdit applyEdit) {
		// Setting the current value does nothing and records no edit.
		if (this.useD != useD) {
			if (applyEdit != null) {
			  try {
				  Class[] args = new Class[] { int.class, CompoundEdit.class };
				  // The undo edit replays setUseD with a null edit, so undo and redo neither
				  // record another edit nor call reapplyAppearance.
				  Object[] value = new Object[] { new Integer(this.useD), null };
				  Object[] target = new Object[] { new Integer(useD), null };
				  Method setter = getClass().getMethod("setUseD", args);
				  applyEdit.addEdit(new MethodUndoEdit(this, setter, value, target));
				} catch (NoSuchMethodException nsme) {
					nsme.printStackTrace();
				} catch (SecurityException se) {
					se.printStackTrace();
				}
			}
			this.useD = useD;
			// Appearance is refreshed only for changes made with an applyEdit.
			if (applyEdit != null) {
				reapplyAppearance(); 
			}
		}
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
		// The old attachment is removed from childGroup, but the new one is only stored, not
		// added; passing null detaches.
		if ((this.attachment != null) && childGroup != null) {
			childGroup.removeChild(this.attachment);
		}		
		this.attachment = attachment;
	}
	/**
	 * Derives useD from the new depth, then resizes
	 */
	public void resize(float incX, float incY, float incZ) {
		// useD changes only when depth changes, and highlighted is tested before extended.
		if (incZ != 0f) {
			float nextD = depth + incZ;
			if (highlighted) {
				// Next depth 340, or 690 when flipped, gives 300; 430, or 870 when flipped, gives
				// 400; any other gives 550. Example: depth 340 plus 90 gives 430, so useD 400.
				useD = ((nextD == 340f) | (flipped && nextD == 690f)) ? 300 : 
					   ((nextD == 430f) | (flipped && nextD == 870f)) ? 400 : 550;
			} else if (extended) {
                useD = 400;
			} else {
				// 483 below 780 and 683 from 780 up: depth 600 plus 180 gives 780, so 683.
				useD = nextD < 780f ? 483 : 683;
			}
		}
		// super.resize runs after useD is set.
		super.resize(incX, incY, incZ);
	}
	/**
	 * True if this component can accept some other on some side.
	 */
	public boolean canAttach(float value, int side) {
		// Side bits are tested 0x10, 0x100, 0x1000 in that order, so the first set bit decides;
		// with none set the answer is false.
		if ((side & 0x10) != 0) {
			// Only the listed values pass: 630 fails here but passes under 0x100 as a multiple of
			// 30 within 150..1080.
			return (value == 180f) | (value == 270f) | (value == 360f) | 
			       (value == 450f) | (value == 540f) | (value == 720f) ? 
			     true : false;
		} else if ((side & 0x100) != 0) {
			return (value < 150f) || (value > 1080f) || (value % 30f != 0f) ? 
			    false : true;
		} else if ((side & 0x1000) != 0) {
			// 0x1000 allows multiples of 30 from 90 to 6000 inclusive.
			return (value < 90f) || (value > 6000f) || (value % 30f != 0f) ? 
				false : true;
		}
		return false;
	}	

	/**
	 * True if the specified width is allowed in the specified side.
	 */
	public static boolean isAllowedWidth(float value, int side) {
		if ((side & 0x10) != 0) {
			// 0x10 allows multiples of 90 from 360 to 900; the other two sides check only an
			// inclusive range, with no step.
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
		// Anything below 340 fails for every side before the side bits are looked at.
		if (value < 340f) return false;
		if ((side & 0x10) != 0) {
			return (value == 340f) | (value == 430f) | (value == 600f) | 
			         (value == 690f) | (value == 780f) | (value == 870f) ?
			            true : false;
		} else if ((side & 0x100) != 0) {
			// 0x100 accepts any multiple of 10 from 340 up with no upper bound; 0x1000 accepts
			// every value from 340.
			return value % 10f == 0f ? true : false;
		} else if ((side & 0x1000) != 0) {
			return true;
		}
		return false;
	}
	public String getLocalizedName(Locale locale) {
		// Built once and cached, so later calls return the same text even for another locale.
		if (cachedLabel == null) {
			ResourceBundle resources = ResourceBundle.getBundle("AT", locale);
			StringBuffer sb = new StringBuffer();
			try {
				sb.append(resources.getString("TYPE.A2"));
				sb.append('-');
				sb.append("AI");
				sb.append('-');				
				// Example: width 540, height 430, useD 400 give TYPE-AI-540/430/400-material, plus
				// -suffix when one is set.
				sb.append((int)width);
				sb.append('/');				
				sb.append((int)height);
				sb.append('/');
				sb.append(useD);
				sb.append('-');
				sb.append(resources.getString("MATERIAL." + 
						System180.getMaterialCode(appearanceCode)));
				if (suffix != null) {
					sb.append('-');
					sb.append(resources.getString("SUFFIX." + suffix));
				}
			} catch (MissingResourceException mre) {
			}
		  cachedLabel = sb.toString();
		}
		return cachedLabel;
	}	
	public String getKey() {
		  if (cachedId == null) {
			  // A2, then width, height and useD each through formatFourDigits, then the material
			  // code and any suffix; cached after the first call.
			  StringBuffer buf = new StringBuffer("A2");
			  buf.append(formatFourDigits(width));
			  buf.append(formatFourDigits(height));
			  buf.append(formatFourDigits(useD));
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
		  // Keys 160 and 162 to 164 must match those read in restoreState.
		  state.put(new Integer(160), attachment);
		  state.put(new Integer(162), new Integer(useD));
		  state.put(new Integer(163), new Boolean(extended));
		  state.put(new Integer(164), new Boolean(flipped));
		  return state;
	  }
	  protected void restoreState(HashMap state, int formatVersion) {
		// attachment becomes null when key 160 is absent, while the other fields keep their values
		// when their key is missing.
		attachment = (Component2)state.get(new Integer(160));
		Integer ud = (Integer)state.get(new Integer(162));
		if (ud != null) useD = ud.intValue();
		Boolean ex = (Boolean)state.get(new Integer(163));
		if (ex != null) extended = ex.booleanValue();
		Boolean fl = (Boolean)state.get(new Integer(164));
		if (fl != null) flipped = fl.booleanValue();
		// The superclass restores its state after these fields are set.
		super.restoreState(state, variant);
	}
}
