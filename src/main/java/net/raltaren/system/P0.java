/*
 * Models one cell whose size, placement and appearance code are fixed at construction, which
 * builds its groups and applies rotation and translation to transformGroup. Adding option "PB0301"
 * records it, switches the third shape's face to 0x0a11 through resetAppearance and adds two C6
 * parts; removing it drops the option and the C5 children. Depth 870 counts as 430 through
 * getEffectiveDepth, and the label and prefix are cached once built.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

public class P0 extends Component2 implements Externalizable {
	private static final long serialVersionUID = 0L;

	protected int variant = 4;

	/**
	 * Set by PS when the stack depth is 870, and kept in the state map under key 164.
	 */
	protected boolean twoSided = false;

	public P0() {
		super();
	}

	public P0(float width, float height, float depth, AxisAngle4f rotation, Vector3f translation, int code) {
		super();
		locked = true;
// set attributes
		this.width       = width;
		this.height      = height;
		this.depth       = depth;
		this.rotation    = rotation;
		this.translation = translation;
// set variant properties
		this.appearanceCode = code;

		initGroups(variant);
// set transform
		if (rotation != null)    this.transform.setRotation(rotation);
		if (translation != null) this.transform.setTranslation(translation);
		transformGroup.setTransform( this.transform );
	}

	public void refresh( String code, CompoundEdit e ) {
		String str = code.substring( code.length() - 6 );

		refreshAllGeometries();
	}

	@Override
	public void addOption( Option opt, CompoundEdit e ) {
		if ( opt.getId().equals("PB0301") ) {
			// The list is created on first use; an option already present makes the call a no-op,
			// so no second pair of C6 parts appears.
			if (options == null) options = new ArrayList();

			if ( !options.contains( opt )) {
				options.add( opt );
				resetAppearance();
				super.addOption( opt, e );

				C6 pal;

				// Both C6 parts take the cell width; the first is marked deductible and the second
				// carries the option.
				pal = new C6( width, 0x0a01 );
				pal.setDeductible( true );
				addC( pal, null );

				pal = new C6( width, 0x0a01 );
				pal.addOption( opt, null );
				addC( pal, null );
			}
		}
	}

	@Override
	public void removeOption( Option opt, CompoundEdit e ) {
		String id = opt.getId();

		if ( id.equals("PB0301") && options != null ) {
			Component2 part;

			for ( int i=0; i<options.size(); i++ ) {
				Option o = options.get(i);

				// Each equal stored option is removed, and with it every C5 child.
				if ( o.equals(opt) ) {
					options.remove(o);

					if ( childGroup != null ) {
						part = null;

						for ( Iterator iter=childGroup.getAllChildren(); iter.hasNext(); ) {
							part = (Component2)iter.next();

							if ( part instanceof C5 ) removeC( part, null );
						}
					}
					resetAppearance();
				}
			}
			super.removeOption( opt, e );
		}
	}

	// Return the effective (displaying) depth of the cell.
	protected float getEffectiveDepth() {
		// Example: depth 870 gives 430, while 430 or 600 are returned unchanged.
		return ( depth == 870.0f )? 430.0f : depth;
	}

	@Override
	public void resetAppearance() {
// Use 0x0a11 for the third shape when option PB0301 is set.
		int face = 0x0a01;
		if ( options != null ) {
			for ( int i=0; i<options.size(); i++ ) {
				Option opt = options.get(i);
				// Any stored option with this id selects 0x0a11, wherever it sits in the list.
				if ( opt.getId().equals("PB0301") ) face = 0x0a11;
			}
		}

		String code = getNameWithIndex(0); // basename

		shapes[0].setAppearance( AppearanceFactory.getAppearance(code, appearanceCode) );
		shapes[1].setAppearance( AppearanceFactory.edgeAppearance );
		shapes[2].setAppearance( AppearanceFactory.getAppearance(code, face) );
		shapes[3].setAppearance( AppearanceFactory.sideAppearance );
	}

	@Override
	public void setAppearance(int code, int target, CompoundEdit e) {
		// Only when bit 0 of target is set, codes other than 258 become 514, so 300 maps to 514,
		// and a code equal to the current one returns before reaching super.
		if ( (target & 1) == 1 ) {
			// Only codes 258 and 514 are accepted here.
			code = (code == 258)? code: 514;

			if ( appearanceCode == code ) return; // Ignore
		}
		super.setAppearance( code, target, e );
	}

	@Override
	public void applyCoordinateList( ArrayList al, int target ) {
		// Half the width beyond 360: width 720 gives d = 180, and width 360 gives 0.
		float d = (width - 360.0f)/2;

		for ( int i=0; i<al.size(); i++ ) {
			Point3f pos = (Point3f)al.get( i );

			// With bit 0, x beyond 400 moves by effective depth minus 430: depth 600 adds 170, and
			// depth 870 adds nothing.
			if ((target & 1) != 0) {
// Shift the right-hand points by the effective depth
				if (pos.x > 400.0f) pos.x += getEffectiveDepth() - 430.0f;
			}

// Positive/negative direction (with regard to center) stretching/shrinking
			if ((target & 4) != 0) {
				// Points are changed in place; z between -60 and 60 stays put, so with width 720,
				// z = 100 becomes 280 and z = -100 becomes -280.
				pos.z += (pos.z > 60.0f)?  d: (( pos.z < -60.0f)? -d: 0.0f);
			}
		}
	}

	@Override
	public int getGeometryFlags(int i) {
		if (i == 1) return 5;
		if (i == 2) return 4;
		if (i == 3) return 4;

		return 7;
	}

	@Override
	public boolean canResize( float width, int mode ) {
		// Whichever of 0x10, 0x100 or 0x1000 is set, only widths 360 and 720 pass; a mode with
		// none of these bits refuses.
		if ((mode & 0x10) != 0) {
			if (( width == 360f) | ( width == 720f)) return true;

			return false;
		} else
		if ((mode & 0x100) != 0) {
			if (( width == 360f) | ( width == 720f)) return true;

			return false;
		} else
		if ((mode & 0x1000) != 0) {
			if (( width == 360f) | ( width == 720f)) return true;

			return false;
		}

		return false;
	}

	/**
	 * Mode 0x10 takes 360 to 900 in steps of 90, 0x100 takes 270 to 1170 inclusive, and 0x1000
	 * takes 270 to 6000; the first set bit in that order decides.
	 */
	public static boolean isAllowedWidth(float width, int mode) {
		if ((mode & 0x10) != 0) {
			if (( width == 360f)
			  | ( width == 450f)
			  | ( width == 540f)
			  | ( width == 630f)
			  | ( width == 720f)
			  | ( width == 810f)
			  | ( width == 900f)) return true;

			return false;
		} else
		if ((mode & 0x100) != 0) {
			if (( width <  270f)
			  | ( width > 1170f)) return false;

			return true;
		} else
		if ((mode & 0x1000) != 0) {
			if (( width <  270f)
			  | ( width > 6000f)) return false;

			return true;
		}
		return false;
	}

	@Override
	public String getLocalizedName(Locale l) {
		if (cachedLabel == null) {
			// The label is built only while cachedLabel is null, so later calls ignore their
			// locale. A missing key stops appending but keeps the text built so far.
			ResourceBundle b = ResourceBundle.getBundle("AT", l);

			StringBuilder sb = new StringBuilder();
			try {
				sb.append( b.getString("TYPE.P0") );
				sb.append( '-' );
				sb.append( "SPI" );
				sb.append( '-' );
				sb.append((int) width );
				sb.append( '/' );
				sb.append((int) height );
				sb.append( '/' );
				sb.append((int) getEffectiveDepth() );
				sb.append( '-' );
				sb.append( b.getString("MATERIAL." + System180.getProductCode(appearanceCode)) );
				
			} catch ( MissingResourceException mre ) {
				// Ignore
			}
			cachedLabel = sb.toString();
		}

		return cachedLabel;
	}

	@Override
	public String getPrefix() {
		// The effective depth is used, so depths 870 and 430 give the same prefix.
		if (key == null) {

			// Cached in key until cleared, built from the padded width, height, effective depth
			// and product code.
			StringBuilder sb = new StringBuilder( "P0" );
			sb.append( padToFourDigits( width ) );
			sb.append( padToFourDigits( height ) );
			sb.append( padToFourDigits( getEffectiveDepth() ) );
			sb.append( System180.getProductCode(appearanceCode) );

			key = sb.toString();
		}
		return key;
	}

	@Override
	protected HashMap getStateMap() {
		HashMap map = super.getStateMap();
		map.put(Integer.valueOf( 164 ), Boolean.valueOf( twoSided ) );
		return map;
	}

	@Override
	protected void restoreState(HashMap map, int flags) {
		Object obj = null;

		obj = map.get( Integer.valueOf( 164 ) );
		// A map without key 164 leaves twoSided as it was.
		if ( obj != null ) twoSided = ((Boolean)obj).booleanValue();

		super.restoreState(map, variant);
	}
}
