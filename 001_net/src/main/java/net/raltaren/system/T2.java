/*
 * Represents a scene part whose geometry, key and label depend on width, height, a material code
 * and two flags, doubled and flipped, and which may carry one H2 or H3 side piece. buildFromCode
 * parses a product key into those flags and the optional side piece. setFlipped, setDoubled and
 * resize keep the side piece's raised and flipped states in step with this part. getKey and
 * getLocalizedName build their strings once and cache them in cachedId and cachedLabel, which
 * setFlipped clears. Geometry comes from Appearances by type name, onPoints stretches coordinates
 * to the current size, and saveState and restoreState persist the side piece and both flags under
 * private integer keys.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Part with type code T2 (T3 when doubled, with an F appended when flipped).
 * Suffixes: L=left, R=right, LR=doubled<br>
 */
public class T2
    extends Component2
	implements Externalizable, Bendable {

	private static final long serialVersionUID = 0L;
	/**
	 * Build kind passed to buildGraph by the constructor and to the base restoreState; as a field
	 * initializer it already holds 2 when the constructor body runs.
	 */
	protected int defaultKind = 2;

	/**
	 * Shared suffix instances; mapString returns these exact objects so setFlipped can swap L and
	 * R with == comparisons.
	 */
	static final String leftCode = "L", rightCode="R", bothCode="LR";
   /**
    * Optional H2 or H3 child recorded by applyTo; its raised state follows flipped and its flipped
    * state follows doubled.
    */
   protected Component2 sidePiece = null;
   protected boolean doubled = false;
   protected boolean flipped = false;

	public T2() {
	}
   public T2(float width, float height, float depth,
			AxisAngle4f rotation, Vector3f position, int appearanceCode) {
		this.width = width;
		this.height = height;
		this.depth = depth;
	   this.rotation = rotation;
      this.position = position;
		this.appearanceCode = appearanceCode;
      this.buildGraph(defaultKind);
		// A null rotation or position leaves that component of the transform as it was; outerGroup
		// receives the transform only after both are applied.
		if (rotation != null) this.transform.setRotation(rotation);
		if (position != null) this.transform.setTranslation(position);
		outerGroup.setTransform(transform);
	}

	/**
	 * Builds this part from a product key; an H in the last six characters adds
	 * a side piece, an additional L selects the H3 variant.
	 */
	public void buildFromCode(String key, CompoundEdit ce) {
		// Characters 2 and 3 hold the side suffix with underscores stripped, so "L_" becomes "L"
		// and "LR" marks a doubled part; the last six characters hold option letters. Any key
		// shorter than six characters throws StringIndexOutOfBoundsException.
		String suff = key.substring(2, 4).replaceAll("_","");
		String opts = key.substring(key.length() - 6);
		boolean w_bolt = opts.indexOf("H")!=-1;
		boolean w_flange = opts.indexOf("L")!=-1;
		this.doubled = suff.equals(bothCode);
		// A doubled part keeps its previous suffix; single parts get the shared L or R constant,
		// or the raw text for anything else.
		if (!doubled) this.suffix = mapString(suff);
		
		// Geometry is created only after doubled is set, because getTypeName picks the geometry
		// name from it.
		setShapeGeometry(Appearances.create(getTypeName(), -1, this));
		this.refreshAppearance();
		
		// An H among the options adds a side piece at the part's height and half its width; an L
		// as well selects H3 instead of H2. addC runs first, then applyTo records the new piece
		// after detaching any earlier side piece from childGroup.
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
	public void addOption(Option option, CompoundEdit ce) {
      // Only option code PB0301 is forwarded, to every child in childGroup; each child is cast to
      // Component2.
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

   @Override
   public void setAppearance(int flags, int interactive, CompoundEdit ce) {
      // Returns without change when bit 1 of interactive is set, unless bit 2 is also set and
      // flags has 0x2 or 0x4. E.g. interactive 3 with flags 4 passes on, interactive 1 never does,
      // and interactive 0 always does.
      if ((interactive & 1)==1 && ((interactive & 2)==0 || ((flags & 0x6)==0))) return;
	  super.setAppearance(flags, interactive, ce);
   }
	@Override
	public void applyAppearance(Appearance app, int flags) {
		// After this part, the same appearance and flags are pushed to every child in childGroup.
		super.applyAppearance(app, flags);
		if (childGroup!=null) {
			Component2 cmp = null;
			for (Enumeration e = childGroup.getAllChildren(); e.hasMoreElements(); ) {
				cmp = (Component2) e.nextElement();
				cmp.applyAppearance(app, flags);
			}
		}
	}
	
	/** Maps known suffixes to the shared constants so they can be compared by identity */
	@Override
	protected String mapString(String key) {
		if (key!=null) {
			if(key.equals(leftCode)) return leftCode;
			if(key.equals(rightCode)) return rightCode;
			if(key.equals(bothCode)) return bothCode;
		}
		return key;
	}
	/**
	 * @see #getDoubled
	 * @see #setDoubled
	 */
	public boolean getFlipped() {
		 return this.flipped;
	}
	public void setFlipped(boolean flipped) {
		// An unchanged value does nothing; otherwise both caches are cleared, L and R swap
		// (compared by identity, so only the shared constants swap), geometry is rebuilt for the
		// new type name and the side piece's raised state follows.
		if(this.flipped!=flipped) {
		   this.flipped = flipped;
		   this.cachedId = null;
		   this.cachedLabel = null;
			if (this.suffix==T2.rightCode)
		      this.suffix = T2.leftCode;
		   else if (this.suffix==T2.leftCode)
			   this.suffix = T2.rightCode;
		   setShapeGeometry(Appearances.create(getTypeName(), -1, this));
		   if (this.sidePiece!=null) {
			   ((H2)this.sidePiece).setRaised(flipped);
		   }
		}
	}
	/**
	 * @see #getFlipped
	 * @see #setFlipped
	 */
	public boolean getDoubled() {
		return this.doubled;
	}
	public void setDoubled(boolean doubled) {
		if(this.doubled!=doubled) {
			this.doubled = doubled;
			// Leaving the doubled state with no suffix defaults it to R; the side piece's flipped
			// state follows doubled.
			if (!doubled && this.suffix==null) {
				this.suffix = rightCode;
			}
			if (this.sidePiece!=null) {
				((H2)this.sidePiece).setFlipped(doubled);
			}
		}
	}

	@Override
	public String getTypeName() {
		// E.g. doubled and flipped gives "T3F", neither gives "T2"; this name selects the geometry
		// in Appearances.
		StringBuffer sb = new StringBuffer(this.doubled?"T3":"T2");
		if (this.flipped) sb.append('F');
		return sb.toString();
	}
	@Override
	public String getKey() {
		if (cachedId==null) {
			// Built from T2 or T3, width and height through formatFourDigits, four underscores,
			// the material code and, only for single parts, the suffix; computed once and reused
			// until cachedId is cleared.
			StringBuffer l = new StringBuffer(this.doubled?"T3":"T2");
			l.append(formatFourDigits(width));
			l.append(formatFourDigits(height));
			l.append("____");
			l.append(System180.materialCode(this.appearanceCode));
			if (!this.doubled && this.suffix!=null) { 
				l.append(this.suffix);
			}
			cachedId = l.toString();
		}
		return cachedId;
	}
	@Override
	public String getLocalizedName(Locale locale) {
		if (cachedLabel == null) {
			// Label parts come from the "AT" bundle for the locale; if a key is missing, the catch
			// keeps whatever was appended before it and that text is cached.
			ResourceBundle res = ResourceBundle.getBundle("AT", locale);

			StringBuffer l = new StringBuffer();
			try {
				l.append(res.getString(this.doubled?"TYPE.T3":"TYPE.T2"));
				l.append('-');
				l.append(this.doubled?"SDTI":"SETI");
				l.append('-');
				l.append((int)width);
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
	
	/**
	 * Stretches the geometry coordinates to this part's width and height
	 */
	@Override
	public void onPoints(Point3f[] coord, int flags) {
		int i;
		// Offsets are relative to width 360 and height 180: z above 300 moves by the full width
		// difference, z above 60 by half of it, y above 60 by the height difference. E.g. width
		// 400, height 200: z 350 becomes 390, z 100 becomes 120, z 40 stays, y 100 becomes 120.
		for(i=0; i<coord.length; i++)  {
			if      (coord[i].z > 300) coord[i].z += (width-360);
			else if (coord[i].z >  60) coord[i].z += (width-360)/2;
			if      (coord[i].y >  60) coord[i].y += (height-180);
		}
	}
	@Override
	public void setShapeGeometry(Geometry geom) {
		super.setShapeGeometry(geom);
		// The second shape gets geometry named after the type with "_1" appended, so each
		// setShapeGeometry call refreshes both shapes; shapes needs at least two entries.
		this.shapes[1].setGeometry(
			Appearances.create(getTypeName()+"_1", 7, this));
	}
	/**
	 * The optional side piece attached to this part
	 */
	public Component2 getSidePiece() { return this.sidePiece; }
	/**
	 * Overridden to replace the side piece: the old one is removed from the group
	 * and the new one is matched to this part's flipped and doubled state
	 */
	@Override
	public void applyTo(Component2 cmp) {
		// The old side piece is removed before the new one is configured; a non-null argument is
		// cast to H2 for setRaised and setFlipped, and null just detaches the current piece.
		if(this.sidePiece!=null) this.childGroup.removeChild(this.sidePiece);
		if (cmp!=null) {
			((H2) cmp).setRaised(this.flipped);
			((H2) cmp).setFlipped(this.doubled);
		}
		this.sidePiece = cmp;
	}
	/**
	 * Overridden to also move the side piece;
	 * the width change is applied as half
	 */
	@Override
	public void resize(float dw, float dh, float dd) {
		if (dw!=0) {
			// Doubled turns on when the new width reaches 600: width 400 with dw 250 gives 650 and
			// doubled, while 650 with dw -100 gives 550 and single.
			setDoubled(((width+dw < 600)? false:true));
	    }
		if (sidePiece!=null) {
			// The side piece sits at half the width along z, so it moves dw/2 to stay centred;
			// when flipped its height is kept. This runs before super.resize, while width still
			// holds the old value.
			sidePiece.translate(dd, (this.flipped)?0:dh, dw/2, null);
		}
		super.resize(dw, dh, dd);
	}

	@Override
	public boolean canMove(float dist, int flags) {
		// Movement is checked against the same value rules as attachment.
		return canAttach(dist, flags);
	}
	/**
	 * Verify that this part can be attached with the given value for the given flags
	 */
	@Override
	public boolean canAttach(float angle, int flags) {
		System.out.println(this + ".canH(" + angle + ", " + flags + ")");
		// Bits are tested in the order 0x10, 0x100, 0x1000 and the first set bit alone decides;
		// e.g. flags 0x110 with 300 returns false, since only the list 270, 360, 450, 540, 720 is
		// checked.
		if ((flags & 0x10)!=0) {
			if(angle==270||angle==360||angle==450||angle==540||angle==720)
			return true;
		} else if ((flags & 0x100) != 0) {
			if(angle >= 270 && angle <=1080 && angle % 30==0) return true;
		} else if ((flags & 0x1000)!= 0) {
			if(angle >= 90 && angle <=6000 && angle % 30==0) return true;
		}
		return false;
	}
	/**
	 * Own limits: 0x10 allows 360 to 900 in steps of 90, 0x100 any value from 270 to 1170, 0x1000
	 * any value from 270 to 6000, with no step check in the last two.
	 */
	public static boolean canRotateAtStatic(float angle, int flags) {
		if ((flags & 0x10)!=0) {
			if(angle==360||angle==450||angle==540||angle==630||angle==720
					||angle==810||angle==900)
					return true;
		}
		else if ((flags & 0x100) != 0) {
			if(!(angle < 270) && !(angle > 1170)) return true;
		}
		else if ((flags & 0x1000) != 0) {
			if(!(angle < 270) && !(angle > 6000)) return true;
		}
		return false;
	}
	
	/*============================================================================
	   Persistence
	   ============================================================================*/
	private static final int SIDE = 0xa0;
	/**
	 * Private map keys under which the side piece and both flags are stored alongside the base
	 * state.
	 */
	private static final int DOUBLED = 0xa1;
	private static final int FLIPPED = 0xa2;
	@Override
	protected HashMap saveState() {
       HashMap map = super.saveState();
       // A missing side piece is stored as a null value under its key.
       map.put(new Integer(SIDE), sidePiece);
	   map.put(new Integer(DOUBLED), new Boolean(doubled));
       map.put(new Integer(FLIPPED), new Boolean(flipped));
	   return map;
	}
	@Override
	protected void restoreState(HashMap map, int options) {
	   // Absent flag entries leave doubled and flipped unchanged, but an absent side piece entry
	   // sets sidePiece to null; the base restore receives defaultKind, not the options argument.
	   sidePiece = (Component2)map.get(new Integer(SIDE));
	   Object obj = map.get(new Integer(DOUBLED));
	   if (obj!=null) doubled = ((Boolean)obj).booleanValue();
	   obj = map.get(new Integer(FLIPPED));
	   if (obj!=null) flipped = ((Boolean)obj).booleanValue();
	   super.restoreState(map, defaultKind);
	}

}
