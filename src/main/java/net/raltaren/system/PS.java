/*
 * Builds a vertical stack of P0 cells from a six-character code, with B2 parts between them, and
 * forwards options and appearance changes to those children. buildFaces turns the code's trailing
 * digits into cell heights and places each cell at the running height. setHeight removes every
 * child and rebuilds from a code picked by the new height. resize grows its own size, resizes the
 * children and rebuilds B2 parts when depth changes, and it clears key and cachedLabel; the stack
 * itself draws no geometry.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Vector3f;

public class PS extends Component2 implements Externalizable {
	private static final long serialVersionUID = 0L;

	protected int variant = 0;

	public PS() {
		super();
	}

	public PS(float width, float height, float depth, AxisAngle4f rotation, Vector3f translation, int code) {
		super();
		locked = true;
		individual = false;
// set attributes
		this.width       = width;
		this.height      = height;
		this.depth       = depth;
		this.rotation    = rotation;
		this.translation = translation;
// set variant properties
		this.appearanceCode = (code == 258)? code: 514;

		initGroups(variant);
// set transform
		if (rotation != null)    this.transform.setRotation(rotation);
		if (translation != null) this.transform.setTranslation(translation);
		transformGroup.setTransform( this.transform );
	}

	public void buildFaces(int facingAxes, String code, CompoundEdit e) {
		System.out.println( this + ".build(0x" + Integer.toHexString(facingAxes) + ", " + code + ", edit:" + ((e == null)? "null": "edit") + ")" );
		// Stored so that setHeight and resize reuse the same facing axes.
		faces = facingAxes;
		// Depth 870 makes each cell twoSided and selects the X20000 B2 command.
		boolean doubleFaced = ( depth == 870.0f );
// Number of cells: the digits after the last '0' in the first six characters, or 4 if there is none.
		int lastZero = code.substring(0, 6).lastIndexOf('0');
		// Example: "PS0044" has its last '0' at index 3, so cellCount = 2 and cellHeights = [360, 360]; "PS0004"
		// gives one 360 cell. The code needs at least six characters.
		int cellCount = (lastZero == -1)? 4: (5 - lastZero);
		int[] cellHeights = new int[cellCount]; // Cell height = 90 * digit

		int k = 0;
		// Digits are read from the last character backward, so the bottom cell takes the last
		// digit: "PS0034" stacks 360 then 270. "PS0000" yields no cells, and a non-digit throws
		// NumberFormatException.
		for ( int j=5; j>=6-cellCount; j-- ) {
			int digit = Integer.parseInt( code.substring(j, j + 1) );
			cellHeights[k] = digit * 90;
			k++;
		}

// Place P0 cells
		float h = 0.0f;
		for ( int j=0; j<cellCount; j++ ) {
			P0 p0 = new P0( width, cellHeights[j], depth, FurnitureModule.identityRotation, new Vector3f(0.0f, h, 0.0f), appearanceCode );
			p0.setFaces( facingAxes );
			p0.twoSided = doubleFaced;
			p0.refreshAllGeometries();
			addC( p0, e );

			h += cellHeights[j];
// Place a B2 part above every cell but the top one
			if (h < height) {
				B2 door = new B2(width, depth, appearanceCode);
				// x is half the effective depth, for example 215 for depth 870.
				door.setTranslation( getEffectiveDepth()/2, h, 0.0f );
				door.setFaces( facingAxes & 0x300 );
				door.applyCommand( (doubleFaced)? "B20000:X20000": "B20000:X00000", e);
				addC( door, e );
			}
		}
	}

	@Override
	public void addOption( Option opt, CompoundEdit e ) {
		// Only P0 children get the option, and only for "PB0301"; the stack keeps no option list
		// and does not call super.
		if ( childGroup != null ) {
			if ( opt.getId().equals("PB0301") ) {
				for ( Iterator iter=childGroup.getAllChildren(); iter.hasNext(); ) {
					Component2 part = (Component2)iter.next();
					if ( part instanceof P0 ) part.addOption( opt, e );
				}
			}
		}
	}

	@Override
	public void removeOption( Option opt, CompoundEdit e ) {

		if ( childGroup != null ) {
			String id = opt.getId();

			if ( id.equals("PB0301") ) {
				Component2 part = null;
				for ( Iterator iter=childGroup.getAllChildren(); iter.hasNext(); ) {
					part = (Component2)iter.next();
					if ( part instanceof P0 ) part.removeOption( opt, e );
				}
			}
		}
	}

	@Override
	public boolean canMove( float width, int mode ) {
		// The mode is ignored, and only widths 430, 600, 690, 780 and 870 pass.
		return isStandardWidth( width, mode );
	}

	public static boolean isStandardWidth(float width, int mode) {
		if (( width == 430f )
		  | ( width == 600f )
		  | ( width == 690f )
		  | ( width == 780f )
		  | ( width == 870f )) return true;

		return false;
	}

	/**
	 * Same rules as P0.isAllowedWidth.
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

	protected float getEffectiveDepth() {
		return ( depth == 870.0f )? 430.0f: depth;
	}

	public void setHeight(float h, CompoundEdit e) {
		System.out.println( this + ".rebuild(h:" + h + " edit:" + ((e == null)? "null": "edit") + ")" );
		// Clearing key makes getPrefix rebuild with the new height.
		height = h;
		key = null;

		// Without an edit or children only the height field changes. Only heights 360 and 720 map
		// to a layout; any other height builds no cells.
		if(( e != null ) && ( childGroup != null )) {

// Remove child parts.
			for ( Iterator iter=childGroup.getAllChildren(); iter.hasNext(); ) {
				// Removals go into the same edit as the rebuild.
				Component2 child = (Component2)iter.next();
				removeC( child, e );
			}

			StringBuilder sb = new StringBuilder();
			if ( h == 360 ) {
				sb.append( "PS0004:X00000" );
			} else
			if ( h == 720 ) {
				sb.append( "PS0044:X00000" );
			} else {
				sb.append( "PS0000:X00000" );
			}

			// Uses the facing axes stored by the last buildFaces.
			buildFaces(faces, sb.toString(), e);
		}
	}

	@Override
	public void resize( float dw, float dh, float dd, CompoundEdit e ) {
		// All-zero deltas return at once, leaving caches and children untouched.
		if (( dw == 0.0f )
		 && ( dh == 0.0f )
		 && ( dd == 0.0f )) return;

		width  += dw;
		height += dh;
		depth  += dd;

		if ( childGroup != null ) {
			for ( Iterator iter=childGroup.getAllChildren(); iter.hasNext(); ) {
				Component2 next = (Component2)iter.next();

// B2 parts are rebuilt when the depth changes.
				if (( dd != 0.0f ) && ( next instanceof B2 )) {
					// The replacement B2 sits at mid-height with the new depth and is added
					// without an edit, unlike other children, which get e.
					removeC( next, null );

					B2 door = new B2(width, depth, appearanceCode);
					door.setTranslation( getEffectiveDepth()/2, height/2, 0.0f );
					door.setFaces( faces & 0x300 );
					door.applyCommand( (depth == 870.0f)?"B20000:X20000": "B20000:X00000", null );
					addC( door, null);
						continue;
				}
				// Children get the width and depth deltas but never the height delta.
				next.resize(dw, 0.0f, dd, e);
			}
		}
		
		// The depth delta is passed to translate only when faces has bit 0x20; the width delta
		// always goes in halved, so dw = 90 passes 45.
		if (( dd != 0.0f ) && ( faces & 0x20 ) == 0 ) dd = 0.0f;
		translate( dd, 0.0f, dw/2, null );

		key = null;
		cachedLabel = null;
	}

	@Override
	public void resetAppearance() {
		if (childGroup != null) {
			for ( Iterator iter=childGroup.getAllChildren(); iter.hasNext(); ) {
				Component2 next = (Component2)iter.next();
				// Only children are reset; nothing is set on the stack itself.
				next.resetAppearance();
			}
		}
	}

	@Override
	public void setAppearance(int code, int target, CompoundEdit e) {
		if (childGroup != null) {
			for ( Iterator iter=childGroup.getAllChildren(); iter.hasNext(); ) {
				Component2 next = (Component2)iter.next();
				next.setAppearance( code, target, e );
			}
		}
		// Children are updated first, then the stack's own code through super.
		super.setAppearance( code, target, e );
	}

	@Override
	public void applyAppearance(Appearance app, int target) {
		if (childGroup != null) {
			for ( Iterator iter=childGroup.getAllChildren(); iter.hasNext(); ) {
				Component2 child = (Component2)iter.next();
				// Passes the appearance to each child; the stack keeps none.
				child.applyAppearance( app, target );
			}
		}
	}

	@Override
	public String getNameWithIndex( int index ) {
		// No basename is reported for the stack.
		return null;
	}

	@Override
	public void refreshAllGeometries() {
	}

	@Override
	public String getLocalizedName(Locale l) {
		return "PS";
	}

	@Override
	public String getPrefix() {
		if (key == null) {

			// Cached in key; resize and setHeight clear it.
			StringBuilder sb = new StringBuilder( "PS" );
			sb.append( padToFourDigits( width ) );
			sb.append( padToFourDigits( height ) );
			// Raw depth is used here, unlike P0, which uses the effective depth.
			sb.append( padToFourDigits( depth ) );
			sb.append( System180.getProductCode(appearanceCode) );

			key = sb.toString();
		}

		return key;
	}

	@Override
	protected void restoreState( HashMap map, int variant ) {

		// The argument is unused: this.variant, which is 0, is always passed.
		super.restoreState( map, this.variant );
	}
}
