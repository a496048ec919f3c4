/*
 * Models a six-sided floor-to-ceiling unit whose twelve corners (six at floor level, six at its
 * height) are rebuilt by updateGeometry and then read by every method that places knots, guides,
 * panels, dividers and shelves. Faces and parts are addressed by bit masks: bits 1, 2, 4 and 8
 * mark floor, ceiling, left and right, and higher bits pick positions along the sides. Type 1
 * mirrors the unit by swapping bits 4 and 8 and the corner pairs 0/3, 2/5, 6/9 and 8/11. Hit tests
 * and option menus turn pointer input into commands, and createComponent, faceAdd,
 * connectNeighbours and resize add, remove or shift child parts, recording changes in a
 * CompoundEdit when one is given.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.MissingResourceException;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Most child scans below walk getChildren and filter on the faces bit mask of each Component2.
 * Removals go through removeC, which this class overrides so that dropping a BE panel inside a
 * recorded edit also refreshes suffixes.
 */
public class EE extends FurnitureModule implements Externalizable
{
	private static final long serialVersionUID = 0L;
	
	/**
	 * Number of corners and knot slots. corners, knots and knotAngles are all sized by it, and
	 * getDefaultSize returns it. It is static and not final, so a change affects every instance.
	 */
	protected static int pointCount = 12;
	
	/**
	 * Quarter turns about +Y and −Y. ROTATE_NEG_90 orients right-hand parts (transformCorner for
	 * type 0, the right TH/TE parts, side 8 in addChildByClass), and ROTATE_POS_90 serves the type
	 * 1 left face in transformCorner and the second side-8 part in addChildByClass.
	 */
	static final AxisAngle4f ROTATE_POS_90 = new AxisAngle4f( 0.0f, 1.0f, 0.0f, (float) ( Math.PI / 2.0 ) );
	static final AxisAngle4f ROTATE_NEG_90 = new AxisAngle4f( 0.0f, -1.0f, 0.0f, (float) ( Math.PI / 2.0 ) );
	/**
	 * Used to split diagonal guide offsets equally between x and z in shiftGuides and
	 * onFaceCommand.
	 */
	static final float INV_SQRT2 = 0.707107f;
	
	/**
	 * Externalizable requires a public no-argument constructor for restoring instances.
	 */
	public EE()
	{
		super();
	}
	
	/**
	 * This class only distinguishes type 0 from type 1; all values go to FurnitureModule
	 * unchanged.
	 */
	public EE( float w, float h, float d, AxisAngle4f rotation, Vector3f position, int material, int type )
	{
		super( w, h, d, rotation, position, material, type );
	}
	
	@Override
	protected void buildParts()
	{
		// Registers face polygons by corner index only; the points arrive later through
		// updatePoints in updateGeometry. The first two rings are the floor and ceiling outlines,
		// and each of the next six quads pairs two adjacent floor corners with the ceiling corners
		// above them, one per outline edge.
		attachmentGroup = new DimensionGroup( 10 );
		
		attachmentGroup.addAttachment( new int[] { 0, 1, 2, 3, 4, 5 } ); //FLOOR
		attachmentGroup.addAttachment( new int[] { 6, 7, 8, 9, 10, 11 } ); //CEILING
		attachmentGroup.addAttachment( new int[] { 5, 0, 6, 11 } );
		attachmentGroup.addAttachment( new int[] { 2, 3, 9, 8 } );
		attachmentGroup.addAttachment( new int[] { 0, 1, 7, 6 } );
		attachmentGroup.addAttachment( new int[] { 4, 5, 11, 10 } );
		
		attachmentGroup.addAttachment( new int[] { 1, 2, 8, 7 } );
		attachmentGroup.addAttachment( new int[] { 3, 4, 10, 9 } );
		
		attachmentGroup.addMarker( 16, 17, new int[] { 0, 2, 6, 8 } );
		attachmentGroup.addMarker( 2, 49, new int[] { 0, 2, 6, 8 } );
		
		attachmentGroup.setMode( 0 );
		attachmentGroup.setAppearance2( null, 1.0f );
		pivotGroup.addChild( attachmentGroup );
	}
	
	@Override
	protected void updateGeometry( boolean setKn )
	{
		// The array is created once and then refilled, so references to the array stay valid while
		// every point object in it is replaced on each call.
		if ( corners == null )
			corners = new Point3f[pointCount];

		// Trace in x,z with width 413.1 and depth 600: corners 0–5 run (0,0), (0,413.1),
		// (−413.1,413.1), (−413.1,1013.1), (600,1013.1), (600,0); corners 6–11 repeat them at y =
		// height.
		final float edge = width;
		corners[0] = new Point3f( 0, 0, 0 );
		corners[1] = new Point3f( 0, 0, edge );
		corners[2] = new Point3f( -edge, 0, edge );
		corners[3] = new Point3f( -edge, 0, width + depth );
		corners[4] = new Point3f( depth, 0, width + depth );
		corners[5] = new Point3f( depth, 0, 0 );
		corners[6] = new Point3f( 0, height, 0 );
		corners[7] = new Point3f( 0, height, edge );
		corners[8] = new Point3f( -edge, height, edge );
		corners[9] = new Point3f( -edge, height, width + depth );
		corners[10] = new Point3f( depth, height, width + depth );
		corners[11] = new Point3f( depth, height, 0 );
		// attachmentGroup must already exist, so buildParts has to run before the first geometry
		// update.
		attachmentGroup.updatePoints( corners );
		
		if ( setKn )
		{
			// One angle per corner, repeated for the ceiling ring: positionKnot turns 0 and 180
			// into an x offset, 270 and −270 into a z offset, and 315 and 135 into a diagonal one.
			// knots is only allocated here; setKnots fills it.
			knotAngles = new int[] { 0, 315, 270, -270, 135, 180, 0, 315, 270, -270, 135, 180 };
			if ( knots == null )
				knots = new Knot2[pointCount];
		}
	}
	
	@Override
	public Vector3f transformCorner( int face, Point3f point )
	{
		// Picks the reference corner and rotation by face. The ceiling uses corner 6 with the
		// module rotation. Type 0 uses corner 0 for left, keeping the rotation, and corner 2 for
		// right with ROTATE_NEG_90 added. Type 1 uses corner 3 with ROTATE_POS_90 and corner 5
		// with flipRotation. Any other face falls back to corner 0.
		int index = 0;
		AxisAngle4f rot = new AxisAngle4f( rotation );
		
		if ( face == 2) //TOP
			index = 6;
		else if ( face == 4 ) //LEFT
		{
			index = ( type == 1 )? 3 : 0;
			rot = ( type == 1 )? AppearanceFactory.multiplyRotations( rot, ROTATE_POS_90 ): rot;
		}
		else if ( face == 8 ) //RIGHT
		{
			index = ( type == 1 )? 5 : 2;
			rot = ( type == 1 )? AppearanceFactory.multiplyRotations( rot, flipRotation ):
				AppearanceFactory.multiplyRotations( rot, ROTATE_NEG_90 );
		}
		
		// The corner is copied before the module transform is applied, so corners stays in local
		// space. The caller's point, by contrast, is rotated in place, so that object is changed
		// by this call.
		Point3f base = new Point3f( corners[index] );
		transform.transform( base );
		
		Transform3D rotationTransform = new Transform3D();
		rotationTransform.setRotation( rot );
		rotationTransform.transform( point );
		
		// The result is the rotated offset added to the world position of the chosen corner.
		point = new Point3f( base.x + point.x, base.y + point.y, base.z + point.z );
		
		return new Vector3f( point );
	}
	
	@Override
	public void update( float y, int dragMode )
	{
		// Exact float comparison: children are updated only when y equals translation.y, and then
		// only BE children that carry the floor bit 1.
		if ( translation.y == y )
		{
			@SuppressWarnings( "unchecked" )
			Iterator<?> iter = getChildren();
			while ( iter.hasNext() )
			{
				Object child = iter.next();
				
				if ( child instanceof BE )
				{
					if ( ( ( (BE) child ).faces & 1 ) != 0 )
					{
						( (BE) child ).update( y, dragMode );
					}
				}
			}
		}
	}
	
	@Override
	public Point3f getAttachmentPoint( int face )
	{
		// Face 13 is 1+4+8: the point takes x from the left attachment point, y from the floor one
		// and z from the right one.
		if ( face == 13 )
		{
			Point3f px4 = super.getAttachmentPoint( 4 );
			Point3f px8 = super.getAttachmentPoint( 8 );
			Point3f px1 = super.getAttachmentPoint( 1 );
			return new Point3f( px4.x, px1.y, px8.z );
		}
		
		return super.getAttachmentPoint( face );
	}
	
	@Override
	public void setMode( int mode )
	{
		attachmentGroup.setMode( mode );
	}
	
	@Override
	public boolean isLocked( int face )
	{
		// The face argument is not read. The result is true as soon as one child other than a V_
		// has none of the bits 1–8 but some bit in 0xff0.
		@SuppressWarnings( "unchecked" )
		Iterator<Component2> iter = this.getChildren();
		while ( iter.hasNext() )
		{
			Component2 next = iter.next();
			if ( ( next.faces & 0xf ) == 0 && ( next.faces & 0xff0 ) != 0 && !( next instanceof V_ ) )
				return true;
		}
		return false;
	}
	
	@Override
	public void onCommit( CompoundEdit ce )
	{
		@SuppressWarnings( "unchecked" )
		Iterator<Component2> iter = this.getChildren();
		while ( iter.hasNext() )
		{
			// Each child that passes isLocked's test is removed within the given compound edit.
			Component2 next = iter.next();
			if ( ( next.faces & 0xf ) == 0 && ( next.faces & 0xff0 ) != 0 && !( next instanceof V_ ) )
				removeC( next, ce );
		}
	}
	
	@Override
	public String[] getOptionNames( int face )
	{
		// Tokens are joined with spaces and split at the end, and one token may chain several
		// colon-ended entries before its final part. Bits 16/64 select the first menu and 32/128
		// the second. A face with neither leaves the builder empty, which split turns into an
		// array holding one empty string.
		StringBuilder sb = new StringBuilder();
		int userMode = System180.getUserMode();
		
		if ( ( face & 0x50 ) != 0 ) //FU+TOP/BOTTOM
		{
			int faceFlag = getFurnishFlags();  
			if ( faceFlag == 34 ) // 00100010
			{
				if ( B6.isFittingWidth( width, depth, userMode ) )
					sb.append( "B60000:" );
				sb.append( "B70000:X00000 " );
				
				// The cast applies to height before the division, so the step is an integer:
				// height 720 gives 8 and the token THEE08:XHL000, height 1080 gives 12 and
				// THEE012:XHL000.
				int heightStep = (int) height / 90;
				String suffixCode = ":XHL000 ";
				String text = null;
				// Exact comparisons against the two widths that checkDimension accepts in drag
				// mode 0x10; any other width adds no TH entry.
				if ( width == 413.1f )
					text = ( face == 16 )?
							"THEE0" + heightStep + suffixCode :
							"THEE0" + heightStep + suffixCode;
				else if ( width == 667.7f )
					text = "THED0" + heightStep + suffixCode;
				
				if ( text != null )
					sb.append( text );
			}
			sb.append( "V_0000:X00000 " );
			sb.append( "__0000:X00000 " );
		}
		else if ( ( face & 0xa0 ) != 0 ) //FU+LEFT/RIGHT MENU
		{
			int faceFlag = getFurnishFlags();
			if ( faceFlag == 34 ) // 00100010
			{
				if ( B6.isFittingWidth( width, depth, userMode ) )
					sb.append( "B60000:" );
				sb.append( "B70000:X00000 " );
			}
			
			sb.append( "V_0000:X00000 " );
			boolean available = false;
			String text = null;
			// Bits 32/16 choose the first entry (D_0004 wins over S20004) and bits 2/1 the second
			// (D_0008 over S20008). With faceFlag 34 the token is D_0004:D_0008:X00000; with
			// neither pair set no token is written.
			if ( ( faceFlag & 32 ) != 0 )
				text = "D_0004:";
			else if ( ( faceFlag & 16 ) != 0 )
				text = "S20004:";
			if ( text != null )
			{
				sb.append( text );
				available = true;
			}
			
			text = null;
			if ( ( faceFlag & 2 ) != 0 )
				text = "D_0008:";
			else if ( ( faceFlag & 1 ) != 0 )
				text = "S20008:";
			if ( text != null )
			{
				sb.append( text );
				available = true;
			}
			if ( available )
				sb.append( "X00000 " );
			
			sb.append( "__0000:X00000 " );
		}
		
		return sb.toString().split( " " );
	}
	
	@Override
	protected boolean hitTestKnot( int face, Point3d intersect )
	{			
		// Returns true when the knot hit is consumed. PP, CM, TX and FU always consume it; SZ
		// needs a bit in 0xf0 and DM a bit in 0x30, and otherwise they fall through to false.
		String modeName = bi.getCurrentMode();
		
		if ( modeName.equals( "PP" ) )
		{
			if ( ( face & 0xf0 ) != 0 )
				AppearanceFactory.setActive( this, face );
			return true;
		}
		else if ( modeName.equals( "SZ" ) )
		{
			if ( ( face & 0xf0 ) != 0 )
			{
				AppearanceFactory.setActive( this, face );
				try
				{
					// A missing tooltip text is ignored; the face stays active and the hit is
					// still consumed.
					String text = System180.fallbackMessages.getString( "SLIDER.FUNCTION.MODE_SZ" );
					AppearanceFactory.showTooltip( text );
				}
				catch ( MissingResourceException e )
				{ }
				return true;
			}
		}
		else if ( modeName.equals( "DM" ) )
		{
			if ( ( face & 0x30 ) != 0 )
			{
				AppearanceFactory.setActive( this, face );
				try
				{
					String text = System180.fallbackMessages.getString( "SLIDER.FUNCTION.MODE_DM" );
					AppearanceFactory.showTooltip( text );
				}
				catch ( MissingResourceException e )
				{ }
				return true;
			}
		}
		else if ( modeName.equals( "CM" ) | modeName.equals( "TX" ) )
		{
			AppearanceFactory.setActive( this, face );
			return true;
		}
		else if ( modeName.equals( "FU" ) )
		{
			AppearanceFactory.setActive( this, face );
			if ( ( face & 0xf0 ) != 0 )
			{
				try
				{
					String text = System180.fallbackMessages.getString( "SLIDER.ACC.CHG" );
					AppearanceFactory.showTooltip( text );
				}
				catch ( MissingResourceException e )
				{ }
			}
			return true;
		}
		else if ( modeName.startsWith( "E" ) )
		{
			// Modes starting with EE can also attach to floor (1) and ceiling (2); every E mode
			// attaches to the sides. Any other face clears the hover and returns false.
			if ( modeName.startsWith( "EE" ) )
			{
				if ( face == 1 )
				{
					AppearanceFactory.attachToFace( this, face, null, 0 );
					return true;
				}
				else if ( face == 2 )
				{
					AppearanceFactory.attachToFace( this, face, null, 0 );
					return true;
				}
			}
			
			if ( face == 4 )
			{
				// face ^ 12 swaps 4 and 8, so a type 1 unit reports its face 4 as 8 and its face 8
				// as 4.
				AppearanceFactory.attachToFace( this, ( ( type == 1 )? face ^ 12 : face ), null, 0 );
				return true;
			}
			else if ( face == 8 )
			{
				AppearanceFactory.attachToFace( this, ( ( type == 1 )? face ^ 12 : face ), null, 0 );
				return true;
			}
			else
				AppearanceFactory.clearHover();
		}
		
		return false;
	}
	
	@Override
	protected boolean hitTestFace( int face, Point3d intersect )
	{
		// mode records the face even when the hit is not consumed.
		mode = face;
		
		String modeName = bi.getCurrentMode();
		
		if ( modeName.equals( "SZ" ) )
		{
			if ( ( face & 0xf0 ) != 0 )
			{
				AppearanceFactory.setCurrentSize( this );
				return true;
			}
		}
		else if ( modeName.equals( "FU" ) )
		{
			if ( ( face & 0x50 ) != 0 ) //FLOOR or CEILING
			{				
				// 80 is 16|64, so getOptionNames takes its first branch whichever of the two faces
				// was hit.
				bi.applyToElement( this, 80, intersect, getOptionNames( 80 ) );
				return true;
			}
		}
		else if ( modeName.startsWith( "E" ) )
		{
			if ( face == 1 ) //floor
			{
				// Face hits pass 1 as the last attachToFace argument where hitTestKnot passes 0;
				// sides are mirrored for type 1 in the same way.
				AppearanceFactory.attachToFace( this, face, null, 1 );
				return true;
			}
			else if ( face == 2 ) //ceiling
			{
				AppearanceFactory.attachToFace( this, face, null, 1 );
				return true;
			}
			else if ( face == 4 ) //left
			{
				AppearanceFactory.attachToFace( this, ( ( type == 1 )? face ^ 12 : face ), null, 1 );
				return true;
			}
			else if ( face == 8 ) //right
			{
				AppearanceFactory.attachToFace( this, ( ( type == 1 )? face ^ 12 : face ), null, 1 );
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public int getDefaultSize()
	{
		return pointCount;
	}
	
	/*
	 * Public Class Specific Methods:
	 */
	
	public static EE create( FurnitureModule neighbour1, FurnitureModule neighbour2,
			FurnitureModule neighbour4, FurnitureModule neighbour8,
			int face, float w, float h, float d, AxisAngle4f rotation, Vector3f position,
			int mode, int type, boolean finish, Knot2[] kn2, int shift, CompoundEdit ce )
	{
		// finish selects between the committed build below, which returns the new box, and a
		// preview that returns null.
		if ( finish )
		{
			EE newBox = new EE( w, h, d, rotation, position, mode, type );
			// shift becomes flags; bits 1 and 2 of flags later pick guide insets, rail shifts and
			// knot cells in onFaceCommand, onFaceEdit, shiftGuides and setComponentLink.
			newBox.flags = shift;
			
			// connectedFaces starts with every side bit except face set; face 4 gives 0xf ^ 4 = 11. Each
			// neighbour then toggles the bit facing this box: the neighbour above flips 2, the one
			// below 1, side 4 flips 8, side 8 flips 4.
			newBox.setCState( 0xf ^ face, ce );
			newBox.add( true, ce );
			// kn2 may be null or hold 8 or 12 knots; setKnots creates any that are missing.
			newBox.setKnots( 0, kn2, ce );
			newBox.faceAdd( face, ce );
			
			if ( neighbour1 != null )
			{
				neighbour1.setCState( neighbour1.connectedFaces ^ 2, ce );
			}
			if ( neighbour2 != null )
			{
				neighbour2.setCState( neighbour2.connectedFaces ^ 1, ce );
			}
			if ( neighbour4 != null )
			{
				neighbour4.setCState( neighbour4.connectedFaces ^ 8, ce );
				
				// A left neighbour 780 or more deep has its side-8 suffixes recomputed through
				// updateSides; shallower neighbours are left as they are.
				int suffixFaces = ( neighbour4.depth < 780.0f )? 0 : 8;
				if ( suffixFaces != 0 )
				{					
					neighbour4.updateSides( suffixFaces, ce );
				}
			}
			if ( neighbour8 != null )
			{
				neighbour8.setCState( neighbour8.connectedFaces ^ 4, ce );
			}
			
			// Only the ceiling and right neighbours are passed on; connectNeighbours removes their
			// touching faces and builds this box's rails along them.
			newBox.connectNeighbours( neighbour2, neighbour8, ce );
			
			if ( neighbour8 != null )
			{
				// Sliders are linked only when the matching connection bit of the new box is set
				// after setCState: its side 8 to the right neighbour, and the left neighbour's
				// side 8 to the new box.
				if ( ( newBox.connectedFaces & 8 ) != 0 )
				{
					newBox.updateSliders( 8, neighbour8, ce );
				}
			}	
			if ( neighbour4 != null )
			{
				if ( ( newBox.connectedFaces & 4 ) != 0 )
				{
					neighbour4.updateSliders( 8, newBox, ce );
				}
			}
			
			// Applies the command to all eight face bits, 1 to 128, that getFaceMask returns.
			newBox.applyCommand( newBox.getFaceMask(), ce );
			
			
			// Example: width 413.1 and depth 600 sum to 1013.1, so suffixFaces gets 0xa0 plus the floor and
			// ceiling bits of ownFaces. Depth 600 also ORs in all of ownFaces. Below both limits
			// nothing is updated.
			int suffixFaces = ( newBox.width + newBox.depth < 810.0f )? 0 : 0xa0 | ( newBox.ownFaces & 3 );
			suffixFaces |= ( newBox.depth < 600.0f )? 0 : newBox.ownFaces;
			if ( suffixFaces != 0 )
				newBox.updateSuffixesFor( suffixFaces, 1, null );
			
			return newBox;
		}
		else
		{
			
			// This is the preview path. The box is stored in hoveredModule with no compound edit,
			// and the caller receives null.
			EE newBox = new EE( w, h, d, rotation, position, mode, type );
			newBox.flags = shift;
			newBox.setSelected( true );
			
			newBox.add( false, null );
			AppearanceFactory.hoveredModule = newBox;
			newBox.faceAdd( face, null );
			newBox.applyAppearanceMode( 0x0fff, 41488, 0, null );
			
			return null;
		}
	}
	
	@Override
	public void setKnots( int version, Knot2[] kn2, CompoundEdit ce )
	{
		// An 8-entry array lacks slots 1, 4, 7 and 10, so it is spread over 12 slots first; those
		// four are then created below.
		if ( kn2 != null && kn2.length == 8 )
			kn2 = remapKnots( kn2 );
		
		for ( int i = 0; i < pointCount; i++ )
		{
			// For type 1 the mirrored pairs swap: kn2[0] lands in knots[3] and kn2[3] in knots[0],
			// while slots 1, 4, 7 and 10 keep their index.
			int target = ( type == 0 )? i
					:  ( i == 0 )? 3
					:  ( i == 5 )? 2
					:  ( i == 6 )? 9
					:  ( i == 11 )? 8
					:  ( i == 3 )? 0
					:  ( i == 2 )? 5
					:  ( i == 9 )? 6
					:  ( i == 8 )? 11
					: i;
					
			// A null array or null entry makes a fresh knot at the target slot, recorded in ce.
			if ( kn2 != null && kn2[i] != null )
				knots[target] = kn2[i];
			else
			{
				createKnot( target, 0, ce );
			}
		}
	}
	
	@Override
	protected void moveKnotsTo( int face, FurnitureModule target, CompoundEdit ce )
	{
		@SuppressWarnings( "unchecked" )
		Iterator<Object> iter = this.getChildren();
		while ( iter.hasNext() )
		{
			Object obj = iter.next();
			boolean match = false;
			if ( obj instanceof Knot2 )
			{
				// Knots on the outline edge facing the neighbour move to target: for left on type
				// 0 the edge through corners 5 and 0 with 6 and 11 above, for right the edge
				// through 2 and 3 with 8 and 9; type 1 swaps the two sets.
				if ( face == 4 ) //LEFT
				{
					if ( type == 0 )
					{
						match = ( ( obj == knots[0] ) |
								( obj == knots[5] ) |
								( obj == knots[6] ) |
								( obj == knots[11] ) );
					}
					else if ( type == 1 )
					{
						match = ( ( obj == knots[2] ) |
								( obj == knots[3] ) |
								( obj == knots[8] ) |
								( obj == knots[9] ) );
					}
				}
				else if ( face == 8 ) //RIGHT
				{
					if ( type == 0 )
					{
						match = ( ( obj == knots[2] ) |
								( obj == knots[3] ) |
								( obj == knots[8] ) |
								( obj == knots[9] ) );
					}
					else if ( type == 1 )
					{
						match = ( ( obj == knots[0] ) |
								( obj == knots[5] ) |
								( obj == knots[6] ) |
								( obj == knots[11] ) );
					}
				}
				else if ( face == 2 ) //CEILING
				{
					match = ( ( obj == knots[6] ) |
							( obj == knots[7] ) |
							( obj == knots[8] ) |
							( obj == knots[9] ) |
							( obj == knots[10] ) |
							( obj == knots[11] ) );
				}
				else if ( face == 1 ) //FLOOR
				{
					match = ( ( obj == knots[0] ) |
							( obj == knots[1] ) |
							( obj == knots[2] ) |
							( obj == knots[3] ) |
							( obj == knots[4] ) |
							( obj == knots[5] ) );
				}
				
				if ( match )
				{
					// Each matching knot is removed here and then added to target, both steps
					// recorded in ce.
					removeC( (Knot2) obj, ce );
					target.addC( (Knot2) obj, ce );
				}
			}
		}
	}
	
	@Override
	protected void adjustKnots()
	{
		// A knot is repositioned only when both faces it sits between are present: a side bit with
		// floor or ceiling for the corner knots, and all of 16–128 with floor or ceiling for knots
		// 1, 4, 7 and 10. Type 1 swaps corner indices as setKnots does.
		if ( ( ownFaces & ( 4 + 1 ) ) == ( 4 + 1 ) )
		{
			positionKnot( ( type == 0 )? 0 : 3 );
			positionKnot( ( type == 0 )? 5 : 2 );
		}
		if ( ( ownFaces & ( 8 + 1 ) ) == ( 8 + 1 ) )
		{
			positionKnot( ( type == 0 )? 2 : 5 );
			positionKnot( ( type == 0 )? 3 : 0 );
		}
		if ( ( ownFaces & ( 4 + 2 ) ) == ( 4 + 2 ) )
		{
			positionKnot( ( type == 0 )? 6 : 9 );
			positionKnot( ( type == 0 )? 11 : 8 );
		}
		if ( ( ownFaces & ( 8 + 2 ) ) == ( 8 + 2 ) )
		{
			positionKnot( ( type == 0 )? 8 : 11 );
			positionKnot( ( type == 0 )? 9 : 6 );
		}
		if ( ( ownFaces & ( 128 + 64 + 32 + 16 + 1 ) ) == ( 128 + 64 + 32 + 16 + 1 ) )
		{
			positionKnot( 1 );
			positionKnot( 4 );
		}
		if ( ( ownFaces & ( 128 + 64 + 32 + 16 + 2 ) ) == ( 128 + 64 + 32 + 16 + 2 ) )
		{
			positionKnot( 7 );
			positionKnot( 10 );
		}
	}
	
	@Override
	protected void positionKnot( int index )
	{
		final float diagA = -8.485284f;
		final float diagB = -12.727926f;
		
		// Trace: knot 2 has angle 270, so x is unchanged and z gains 3; knot 4 has 135 and moves
		// by −12.727926 on both axes; knot 1 (315) moves by −8.485284 on both. Angles outside
		// these six give no offset.
		float offsetX = ( knotAngles[index] == 0 )? 3.0f :
				( knotAngles[index] == 180 )? -3.0f :
					( knotAngles[index] == 315 )? diagA : ( knotAngles[index] == 135 )? diagB : 0.0f;
				
				float offsetZ = ( knotAngles[index] == 270 )? 3.0f : ( knotAngles[index] == -270 )? -3.0f:
					( knotAngles[index] == 315 )? diagA : ( knotAngles[index] == 135 )? diagB : 0.0f;
					
					knots[index].setTranslation( corners[index].x + offsetX, corners[index].y, corners[index].z + offsetZ );
					// The same table entry sets the knot's Y rotation, so offset and facing always
					// come from one angle.
					knots[index].setRotation( 0.0f, knotAngles[index], 0.0f );
	}
	
	protected Knot2[] remapKnots( Knot2[] kn )
	{
		// Entries 0–7 fill slots 0, 2, 3, 5, 6, 8, 9 and 11, and the other four stay null for
		// setKnots to create; kn must hold at least 8 entries.
		Knot2[] remapped = new Knot2[pointCount];
		remapped[0] = kn[0];
		remapped[2] = kn[1];
		remapped[3] = kn[2];
		remapped[5] = kn[3];
		remapped[6] = kn[4];
		remapped[8] = kn[5];
		remapped[9] = kn[6];
		remapped[11] = kn[7];
		return remapped;
	}
	
	/**
	 * face is a floor or ceiling bit plus side and quadrant bits. For type 1 the pairs 0/3, 2/5,
	 * 6/9 and 8/11 are swapped, as in setKnots. Any other combination gives −1, which getKnot turns into null.
	 */
	static int faceToIndex( int face, int type ) {
		
		// Trace: 21 is 1+4+16 and gives corner 0 for type 0 or 3 for type 1, while 81 is 1+16+64
		// and gives 1 for either type. Knots 1, 4, 7 and 10 are reached only through bits 64 or
		// 128.
		if ( face == (1+4+16) ) return ( type == 0 )? 0 : 3;
		if ( face == (1+8+16) ) return ( type == 0 )? 2 : 5;
		if ( face == (1+8+32) ) return ( type == 0 )? 3 : 0;
		if ( face == (1+4+32) ) return ( type == 0 )? 5 : 2;
		if ( face == (2+4+16) ) return ( type == 0 )? 6 : 9;
		if ( face == (2+8+16) ) return ( type == 0 )? 8 : 11;
		if ( face == (2+8+32) ) return ( type == 0 )? 9 : 6;
		if ( face == (2+4+32) ) return ( type == 0 )? 11 : 8;
		if ( face == (1+16+64) ) return 1;
		if ( face == (1+32+128) ) return 4;
		if ( face == (2+16+64) ) return 7;
		if ( face == (2+32+128) ) return 10;
		
		return -1;
	}
	
	@Override
	protected Knot2 getKnot( int face )
	{
		int index = faceToIndex( face, type );
		return ( index == -1 )? null : knots[index];
	}
	
	@Override
	public int getFaceMask()
	{
		// All eight face bits, 255; create passes this to applyCommand.
		return ( 1+2+4+8+16+32+64+128 );
	}
	
	@Override
	public void cleanup()
	{
		// & binds tighter than |, so this reads (type 0 and own face 4) or (type 1 and own face
		// 8). With an empty command onFaceCommand adds only G_ guides, since an empty string
		// starts with neither S2 nor D_.
		if ( ( ( ( type == 0 )? 1 : 0 ) & ( ( ( ownFaces & 4 ) != 0 )? 1 : 0 ) | ( ( type == 1 )? 1 : 0 ) & ( ( ( ownFaces & 8 ) != 0 )? 1 : 0 ) ) != 0 )
			onFaceCommand( 4 | 16 | 32, "", null );
		
		if ( ( ( ( type == 0 )? 1 : 0 ) & ( ( ( ownFaces & 8 ) != 0 )? 1 : 0 ) | ( ( type == 1 )? 1 : 0 ) & ( ( ( ownFaces & 4 ) != 0 )? 1 : 0 ) ) != 0 )
			onFaceCommand( 8 | 64 | 128, "", null );
		
		// In the all-sides pass both diagonal masks are complete, so both diagonal guides get
		// angle 315.
		onFaceCommand( 4 | 8 | 16 | 32 | 64 | 128, "", null );
		
		// The first call adds the two K_ rails (bits 16 and 64), the second the two GH rails (32
		// and 128). Neither call holds both or neither bit of a pair, so no BE panel is added.
		if ( ( ownFaces & 1 ) == 1 )
		{
			onFaceEdit( 1 | 16 | 64, null );
			onFaceEdit( 1 | 32 | 128, null );
		}
		if ( ( ownFaces & 2 ) == 2 )
		{
			onFaceEdit( 2 | 16 | 64, null );
			onFaceEdit( 2 | 32 | 128, null );
		}
	}
	
	@Override
	public void removeGuides()
	{
		@SuppressWarnings( "unchecked" )
		Iterator<Object> iter = this.getChildren();
		while ( iter.hasNext() )
		{
			Object obj = iter.next();
			
			// Guides are removed with a null edit, so these removals are not recorded in any
			// compound edit.
			if ( obj instanceof G_ | obj instanceof K_ | obj instanceof GH )
			{
				removeC( (Component2) obj, null );
			}
		}
	}
	
	@Override
	public void shiftGuides()
	{
		@SuppressWarnings( "unchecked" )
		Iterator<Object> iter = this.getChildren();
		while ( iter.hasNext() )
		{
			Object obj = iter.next();
			
			if ( obj instanceof K_ )
			{
				Component2 part = (Component2) obj;
				// faces equal to its intersection with 16+2+1 means the part has no bits beyond
				// floor, ceiling and 16. Only those K_ and GH parts move, by +1 in x when flags
				// bit 2 is set and −1 otherwise.
				if ( ( part.faces & ( 16 + 2 + 1 ) ) == part.faces )
				{
					int offset = ( ( flags & 2 ) != 0 )? 1 : -1;
					part.translate( offset, 0.0f, 0.0f, null );
				}
			}
			else if ( obj instanceof GH )
			{
				Component2 part = (Component2) obj;
				if ( ( part.faces & ( 16 + 2 + 1 ) ) == part.faces )
				{
					int offset = ( ( flags & 2 ) != 0 )? 1 : -1;
					part.translate( offset, 0.0f, 0.0f, null );
				}
			}
			else if ( obj instanceof G_ )
			{
				Component2 part = (Component2) obj;
				// Side guides shift by amounts picked by flags bit 1: −3 or −5 along x for 4+16,
				// +5 or +3 for 4+32, and the same along z for the 8+64 and 8+128 guides. These
				// signs follow the insets onFaceCommand uses when it creates them.
				if ( part.faces == ( 4 + 16 ) )
				{
					int offset = ( ( flags & 1 ) != 0 )? -3 : -5;
					part.translate( offset, 0.0f, 0.0f, null );
				}
				else if ( part.faces == ( 4 + 32 ) )
				{
					int offset = ( ( flags & 1 ) != 0 )? 5 : 3;
					part.translate( offset, 0.0f, 0.0f, null );
				}
				else if ( part.faces == ( 8 + 64 ) )
				{
					int offset = ( ( flags & 1 ) != 0 )? -3 : -5;
					part.translate( 0.0f, 0.0f, offset, null );
				}
				else if ( part.faces == ( 8 + 128 ) )
				{
					int offset = ( ( flags & 1 ) != 0 )? 5 : 3;
					part.translate( 0.0f, 0.0f, offset, null );
				}
				else if ( part.faces == ( 4 + 8 + 16 + 64 ) )
				{
					int offset = ( ( flags & 1 ) != 0 )? -3 : -5;
					// With offset −3 this gives −0.707107 × 18 = −12.728; with offset −5 it gives −14.142.
					float diag = -INV_SQRT2 * ( 15 - offset );
					part.translate( part.translation.x - ( corners[1].x + diag ), 0.0f, part.translation.z - ( corners[1].z + diag ), null );
				}
				else if ( part.faces == ( 4 + 8 + 32 + 128 ) )
				{
					int offset = ( ( flags & 1 ) != 0 )? 5 : 3;
					float diag = -INV_SQRT2 * ( 15 - offset );
					part.translate( part.translation.x - ( corners[4].x + diag ), 0.0f, part.translation.z - ( corners[4].z + diag ), null );
				}
			}
		}
	}
	
	@Override
	protected void setComponentLink( Component2 part, boolean set, CompoundEdit ce ){
		// Links a part to the knots at its ends by setting one cell in each, or clearing it when
		// set is false. The cell number depends on the part class: 0 for D_, 1 or 2 for K_ and GH,
		// 3 or 4 for G_, 5 for F_/F2/FR. Faces with no mapping are only printed to standard
		// output.
		if ( part instanceof G_ )
		{
			int face = part.faces;
			
			if ( face == ( 4 + 16 ) )
			{
				// flags bit 1 picks cell 3 or 4, and the 32 and 128 guides take the opposite cell
				// of the 16 and 64 guides.
				int cell = ( ( flags & 1 ) != 0 )? 3 : 4;
				knots[0].setCell( cell, set? part : null, ce );
				knots[6].setCell( cell, set? part : null, ce );				
			}
			else if ( face == ( 4 + 32 ) )
			{
				int cell = ( ( flags & 1 ) != 0 )? 4 : 3;
				knots[5].setCell( cell, set? part : null, ce );
				knots[11].setCell( cell, set? part : null, ce );
			}
			else if ( face == ( 8 + 64 ) )
			{
				int cell = ( ( flags & 1 ) != 0 )? 3 : 4;
				knots[2].setCell( cell, set? part : null, ce );
				knots[8].setCell( cell, set? part : null, ce );
			}
			else if ( face == ( 8 + 128 ) )
			{
				int cell = ( ( flags & 1 ) != 0 )? 4 : 3;
				knots[3].setCell( cell, set? part : null, ce );
				knots[9].setCell( cell, set? part : null, ce );
			}
			else if ( face == ( 4 + 8 + 16 + 64 ) )
			{
				int cell = ( ( flags & 1 ) != 0 )? 3 : 4;
				knots[1].setCell( cell, set? part : null, ce );
				knots[7].setCell( cell, set? part : null, ce );
			}
			else if ( face == ( 4 + 8 + 32 + 128 ) )
			{
				int cell = ( ( flags & 1 ) != 0 )? 4 : 3;
				knots[4].setCell( cell, set? part : null, ce );
				knots[10].setCell( cell, set? part : null, ce );
			}
			else
			{
				System.out.println( "ELSE:" + part + ".face:0x" + Integer.toHexString( part.faces ) );
			}
		}
		else if ( part instanceof K_ )
		{
			int face = part.faces;
			
			if ( face == ( 1 + 16 ) )
			{
				// The cell depends on type and flags bit 2: type 0 with the bit gives 1, without
				// it 2, and type 1 reverses that. The 64 rails use the reverse again.
				int cell = ( type == 0 )? ( ( flags & 2 ) != 0 )? 1 : 2 :
					( ( flags & 2 ) != 0 )? 2 : 1;
				knots[0].setCell( cell, set? part : null, ce );
				knots[1].setCell( cell, set? part : null, ce );
			}
			else if ( face == ( 2 + 16 ) )
			{
				int cell = ( type == 0 )? ( ( flags & 2 ) != 0 )? 1 : 2 :
					( ( flags & 2 ) != 0 )? 2 : 1;
				knots[6].setCell( cell, set? part : null, ce );
				knots[7].setCell( cell, set? part : null, ce );
			}
			else if ( face == ( 1 + 64 ) )
			{
				int cell = ( type == 0 )? ( ( flags & 2 ) != 0 )? 2 : 1 :
					( ( flags & 2 ) != 0 )? 1 : 2;
				knots[1].setCell( cell, set? part : null, ce );
				knots[2].setCell( cell, set? part : null, ce );
			}
			else if ( face == ( 2 + 64 ) )
			{
				int cell = ( type == 0 )? ( ( flags & 2 ) != 0 )? 2 : 1 :
					( ( flags & 2 ) != 0 )? 1 : 2;
				knots[7].setCell( cell, set? part : null, ce );
				knots[8].setCell( cell, set? part : null, ce );
			}
			else
			{
				System.out.println( "ELSE:" + part + ".face:0x" + Integer.toHexString( part.faces ) );
			}
		}
		else if ( part instanceof GH )
		{
			int face = part.faces;
			
			if ( face == ( 1 + 32 ) )
			{
				int cell = ( type == 0 )? ( ( flags & 2 ) != 0 )? 2 : 1 :
					( ( flags & 2 ) != 0 )? 1 : 2;
				knots[5].setCell( cell, set? part : null, ce );
				knots[4].setCell( cell, set? part : null, ce );
			}
			else if ( face == ( 2 + 32 ) )
			{
				int cell = ( type == 0 )? ( ( flags & 2 ) != 0 )? 2 : 1 :
					( ( flags & 2 ) != 0 )? 1 : 2;
				knots[11].setCell( cell, set? part : null, ce );
				knots[10].setCell( cell, set? part : null, ce );
			}
			else if ( face == ( 1 + 128 ) )
			{
				int cell = ( type == 0 )? ( ( flags & 2 ) != 0 )? 1 : 2 :
					( ( flags & 2 ) != 0 )? 2 : 1;
				knots[3].setCell( cell, set? part : null, ce );
				knots[4].setCell( cell, set? part : null, ce );
			}
			else if ( face == ( 2 + 128 ) )
			{
				int cell = ( type == 0 )? ( ( flags & 2 ) != 0 )? 1 : 2 :
					( ( flags & 2 ) != 0 )? 2 : 1;
				knots[9].setCell( cell, set? part : null, ce );
				knots[10].setCell( cell, set? part : null, ce );
			}
			else
			{
				System.out.println( "ELSE:" + part + ".face:0x" + Integer.toHexString( part.faces ) );
			}
		}
		else if ( part instanceof D_ )
		{
			int face = part.faces;
			
			
			if ( part.faces == ( 4 ) )
			{
				// A D_ divider links one floor knot and one ceiling knot: faces 4 link knots 0 and
				// 11, 8 links 2 and 9, and 4+8 links 1 and 10.
				knots[0].setCell( 0, set? part : null, ce );
				knots[11].setCell( 0, set? part : null, ce );
			}
			else if ( part.faces == ( 8 ) )
			{
				knots[2].setCell( 0, set? part : null, ce );
				knots[9].setCell( 0, set? part : null, ce );
			}
			else if ( part.faces == ( 4 + 8 ) )
			{
				knots[1].setCell( 0, set? part : null, ce );
				knots[10].setCell( 0, set? part : null, ce );
			}
			else
			{
				System.out.println( "ELSE:" + part + ".face:0x" + Integer.toHexString( part.faces ) );
			}
		}
		else if ( part instanceof F_ |
				part instanceof F2 |
				part instanceof FR )
		{
			// adds cell component link to single furniture unit and double furniture unit
			if ( part.faces == ( ( type == 0 )? ( 4 + 1 + 16 ) : ( 1 + 8 + 16 ) ) )
			{
				// These values match the faces addChildByClass assigns: on type 0, face 4|16|32
				// yields 21 (4+1+16) for its first part, linked here to knot 0.
				knots[0].setCell( 5, set? part : null, ce );
			}
			else if ( part.faces == ( ( type == 0 )? ( 4 + 1 + 32 ) : ( 1 + 8 + 32 ) ) )
			{
				knots[5].setCell( 5, set? part : null, ce );
			}			
			else if ( part.faces == ( ( type == 0 )? ( 1 + 8 + 64 ) : ( 1 + 4 + 64 ) ) )
			{
				knots[2].setCell( 5, set? part : null, ce );
			}
			else if ( part.faces == ( ( type == 0 )? ( 1 + 8 + 128 ) : ( 1 + 4 + 128 ) ) )
			{
				knots[3].setCell( 5, set? part : null, ce );
			}
			else if ( part.faces == ( ( type == 0 )? ( 1 + 4 + 8 + 16 + 64 ) : ( 1 + 16 + 64 ) ) )
			{
				knots[1].setCell( 5, set? part : null, ce );
			}
			else if ( part.faces == ( ( type == 0 )? ( 1 + 4 + 8 + 32 + 128 ) : ( 1 + 32 + 128 ) ) )
			{
				knots[4].setCell( 5, set? part : null, ce );
			}
			else {				
				System.out.println( "ELSE:" + part + ".face:0x" + Integer.toHexString( part.faces ) );
			}
		}
	}
	
	
	@Override
	public void faceAdd( int face, CompoundEdit ce )
	{
		// faceXOr runs first, so the ownFaces checks below see its result. Each present floor or
		// ceiling then gets a diagonal M_ rail, since the mask holds both 4 and 8.
		faceXOr( face, ce );
		
		if ( ( ownFaces & 1 ) != 0 ) //floor
			onFaceChange( 128 | 64 | 32 | 16 | 8 | 4 | 1, ce );
		if ( ( ownFaces & 2 ) != 0 ) //ceiling
			onFaceChange( 128 | 64 | 32 | 16 | 8 | 4 | 2, ce );
		
		if ( ( ownFaces & 1 ) != 0 ) {
			// This uses the same mirrored test as cleanup, but on the face argument just
			// added rather than on ownFaces.
			if ( ( ( ( type == 0 )? 1 : 0 ) & ( ( ( face & 4 ) != 0 )? 1 : 0 ) | ( ( type == 1 )? 1
					: 0 ) & ( ( ( face & 8 ) != 0 )? 1 : 0 ) ) != 0 )
				onFaceChange( 128 | 64 | 32 | 16 | 4 | 1, ce ); //L
			if ( ( ( ( type == 0 )? 1 : 0 ) & ( ( ( face & 8 ) != 0 )? 1 : 0 ) | ( ( type == 1 )? 1
					: 0 ) & ( ( ( face & 4 ) != 0 )? 1 : 0 ) ) != 0 )
				onFaceChange( 128 | 64 | 32 | 16 | 8 | 1, ce ); //R
		}
		
		if ( ( ownFaces & 2 ) != 0 ) {
			if ( ( ( ( type == 0 )? 1 : 0 ) & ( ( ( face & 4 ) != 0 )? 1 : 0 ) | ( ( type == 1 )? 1
					: 0 ) & ( ( ( face & 8 ) != 0 )? 1 : 0 ) ) != 0 )
				onFaceChange( 128 | 64 | 32 | 16 | 4 | 2, ce ); //L
			if ( ( ( ( type == 0 )? 1 : 0 ) & ( ( ( face & 8 ) != 0 )? 1 : 0 ) | ( ( type == 1 )? 1
					: 0 ) & ( ( ( face & 4 ) != 0 )? 1 : 0 ) ) != 0 )
				onFaceChange( 128 | 64 | 32 | 16 | 8 | 2, ce ); //R
		}
		
		// Unlike the checks above, these test the face argument, so only a newly given floor or
		// ceiling gets two K_ rails, two GH rails and both BE panels from onFaceEdit.
		if ( ( face & 1 ) == 1 ) //floor changes
			onFaceEdit( 128 | 64 | 32 | 16 | 1, ce );
		if ( ( face & 2 ) == 2 ) //ceiling changes
			onFaceEdit( 128 | 64 | 32 | 16 | 2, ce );
		
		String cmd = bi.getShapeCommand();
		// This pass over all side guides records into ce, like the mirrored side passes below.
		onFaceCommand( 4 | 8 | 16 | 32 | 64 | 128, cmd, ce );
			
		if ( ( ( ( type == 0 )? 1 : 0 ) & ( ( ( face & 4 ) != 0 )? 1 : 0 ) | ( ( type == 1 )? 1 : 0 ) & ( ( ( face & 8 ) != 0 )? 1 : 0 ) ) != 0 )
			onFaceCommand( 4 | 16 | 32, cmd, ce );
		
		if ( ( ( ( type == 0 )? 1 : 0 ) & ( ( ( face & 8 ) != 0 )? 1 : 0 ) | ( ( type == 1 )? 1 : 0 ) & ( ( ( face & 4 ) != 0 )? 1 : 0 ) ) != 0 )
			onFaceCommand( 8 | 64 | 128, cmd, ce );
	}
	
	@Override
	protected void connectNeighbours( FurnitureModule neighbour2, FurnitureModule neighbour8, CompoundEdit ce )
	{
		// sideA is 8 for type 0 and 4 for type 1, and sideB the other bit; M_ rails along the
		// shared edges are built on these sides.
		final int sideA = ( type == 1 )? 4 : 8;
		final int sideB = ( type == 1 )? 8 : 4;
		
		if ( neighbour2 != null && neighbour8 != null )
		{
			// faceRemove runs on the neighbours' touching faces, the upper neighbour's floor and
			// the right neighbour's face 4, and faceXOr toggles this unit's 2 and 8.
			neighbour2.faceRemove( 1, ce );
			neighbour8.faceRemove( 4, ce );
			
			faceXOr( 2 + 8, ce );
			
			if ( ( neighbour2.ownFaces & 4 ) != 0 )
				onFaceChange( 48 | sideB | 2, ce );
			if ( ( neighbour2.ownFaces & 8 ) != 0 || ( neighbour8.ownFaces & 2 ) != 0 )
				onFaceChange( 48 | sideA | 2, ce );
			if ( ( neighbour8.ownFaces & 1 ) != 0 )
				onFaceChange( 48 | sideA | 1, ce );
			
			// A full ceiling rail is built whatever faces the neighbours have, followed by ceiling
			// rails and panels from onFaceEdit.
			onFaceChange( 128 | 64 | 32 | 16 | 8 | 4 | 2, ce );
			
			onFaceCommand( ( type == 0 )? ( 8 | 64 | 128 ) : ( 4 | 16 | 32 ), bi.getShapeCommand(), ce );
			
			onFaceEdit( 128 | 64 | 32 | 16 | 2, ce );
		}
		else if ( neighbour2 != null )
		{
			neighbour2.faceRemove( 1, ce );
			
			faceXOr( 2, ce );
			
			if ( ( neighbour2.ownFaces & 4 ) != 0 )
				onFaceChange( 48 | sideB | 2, ce );
			if ( ( neighbour2.ownFaces & 8 ) != 0 )
				onFaceChange( 48 | sideA | 2, ce );
			
			onFaceChange( 128 | 64 | 32 | 16 | 8 | 4 | 2, ce );
			
			onFaceEdit( 128 | 64 | 32 | 16 | 2, ce );
		}
		else if ( neighbour8 != null )
		{
			// Only the right-neighbour-only case moves knots: the neighbour's knots on its face 4
			// edge become children of this unit.
			neighbour8.faceRemove( 4, ce );
			neighbour8.moveKnotsTo( 4, this, ce );
			
			faceXOr( 8, ce );
			
			if ( ( neighbour8.ownFaces & 1 ) != 0 )
				onFaceChange( 48 | sideA | 1, ce );
			if ( ( neighbour8.ownFaces & 2 ) != 0 )
				onFaceChange( 48 | sideA | 2, ce );
			
			onFaceCommand( ( type == 0 )? ( 8 | 64 | 128 ) : ( 4 | 16 | 32 ), bi.getShapeCommand(), ce );
		}
	}
	
	@Override
	public void faceRemove( int face, final CompoundEdit ce )
	{
		faceXOr( face, ce );
						
		// Only sides have an opposite. For floor or ceiling oppositeFace is 0, so every child with
		// that bit is removed; for face 4 a diagonal part with bits 4 and 8 stays while a part
		// with only 4 goes.
		int oppositeFace = ( face == 4 )? 8 : ( face == 8 )? 4 : 0;
		
		//check and remove adjacent limits
		@SuppressWarnings( "unchecked" )
		Iterator<Component2> iter = this.getChildren();
		while ( iter.hasNext() )
		{
			Component2 next = iter.next();
			if ( ( next.faces & face ) != 0 && ( next.faces & oppositeFace ) == 0 )
			{			
				removeC( next, ce );
			}
		}
	}
	
	@Override
	protected Component2 createComponent( final int face, String cmd, CompoundEdit ce )
	{
		// Commands look like D_0008:X00000: two letters pick the part type, characters at index 4
		// and 5 give a face number, and the last six characters are options. Here typeCode is D_,
		// options X00000 and, in the D_ branch, the mask 8.
		String typeCode = cmd.substring( 0, 2 );
		
		if ( typeCode.equals( "D_" ) )
		{
			// A divider is refused while isLocked finds a blocking child; nothing is removed in
			// that case.
			if ( isLocked( 816 ) )
				return null;
		}
		
		String options = cmd.substring( cmd.length() - 6 );
		
		// Any 2 among the six option characters marks the part two-sided.
		boolean twoSided = ( options.indexOf( "2" ) != -1 );
		
		// check/remove existing
		int faceMask = mapFaceToMask( face, typeCode, twoSided );
		
		boolean typeB6 = typeCode.equals( "B6" );
		boolean typeB7 = typeCode.equals( "B7" );
		
		ArrayList<Component2> group = null;
		
		@SuppressWarnings( "unchecked" )
		Iterator<Component2> iter = this.getChildren();
		while ( iter.hasNext() )
		{
			Component2 next = iter.next();
			
			// Only children with none of the bits 1–8 are considered. B7 parts under a B7 command
			// and plain B6 parts under a B6 command are kept and collected; everything else in the
			// mask is removed, except V_ panels when a divider is placed.
			if ( ( next.faces & 0xf ) == 0 && ( next.faces & faceMask ) != 0 )
			{
				if ( typeB7 && next instanceof B7 )
				{
					if ( group == null )
						group = new ArrayList<Component2>();
					group.add( next );
				}
				else if ( typeB6 && next instanceof B6
						&& !( next instanceof B7 ) )
				{
					if ( group == null )
						group = new ArrayList<Component2>();
					group.add( next );
				}
				else
				{
					if ( next instanceof V_ )
					{
						if ( typeCode.equals( "D_" ) )
							continue;
					}
					removeC( next, ce );
				}
			}
		}
		// __ only clears the face; no new part is built.
		if ( typeCode.equals( "__" ) )
			return null;
		
		// When the metal mode equals 0xa11, each part built below except X_ also gets optionPb.
		boolean pb0301 = ( bi.getMetalMode() == 0xa11 );
		
		AxisAngle4f rot = ( face == 16 )? identityRotation : ROTATE_NEG_90;
		Vector3f pos = ( face == 16 )? new Vector3f( corners[0] ) : new Vector3f( corners[1] );
		
		Component2 part = null;
		
		if ( cmd.startsWith( "B6" ) ) {
			
			if ( ( face & 16 ) != 0 )
			{				
				// The face-16 part is centred from corner 0: half the depth in x, half the height
				// up and half of width+depth in z; mapFaceToMask gives it faces 256+512.
				part = new B6( width, depth, appearanceCode, "L" );
				part.setTranslation( corners[0].x + depth / 2.0f, corners[0].y + height / 2.0f,
									corners[0].z + ( width + depth ) / 2.0f );
									
				part.setFaces( mapFaceToMask( 16, typeCode, twoSided ) );
				( (B6) part ).addHandles( cmd, null );
				if ( pb0301 )
					part.addOption( AppearanceFactory.optionPb, null );
				
				part.tag = cmd;
									
				addC( part, ce );
				// New parts join the kept group, so arrangeChildren spaces old and new together.
				if ( group != null )
					group.add( part );
			}
			if ( ( face & 64 ) != 0 )
			{				
				// The face-64 part is turned 90° about Y and centred from corner 3 at x +
				// (width+depth)/2 and z − depth/2, with faces 1024+2048. Face 80 builds both parts
				// in one call.
				part = new B6( width, depth, appearanceCode, "R" );
				part.setRotation( 0.0f, 90.0f, 0.0f );
				part.setTranslation( corners[3].x + ( width + depth ) / 2.0f, corners[3].y + height / 2.0f,
									corners[3].z - depth / 2.0f );
									
				part.setFaces( mapFaceToMask( 64, typeCode, twoSided ) );
				( (B6) part ).addHandles( cmd, null );
				if ( pb0301 )
					part.addOption( AppearanceFactory.optionPb, null );
					
				part.tag = cmd;
				
				addC( part, ce );
				if ( group != null )
					group.add( part );
			}
			
		} else if ( cmd.startsWith( "B7" ) ) {
			
			if ( ( face & 16 ) != 0 )
			{				
				// The suffix gains A when a V_ already sits on the same face, so L becomes LA and
				// R becomes RA.
				boolean innerV = findComponent( 16, V_.class ) != null;
				String suffix = ( innerV )? "LA" : "L";
				
				part = new B7( width, depth, appearanceCode, suffix );
				part.setTranslation( corners[0].x + depth / 2.0f, corners[0].y + height / 2.0f,
									corners[0].z + ( width + depth ) / 2.0f );
									
				part.setFaces( mapFaceToMask( 16, typeCode, twoSided ) );
				( (B7) part ).addHandles( cmd, null );
				if ( pb0301 )
					part.addOption( AppearanceFactory.optionPb, null );
					
				part.tag = cmd;
											
				addC( part, ce );
				if ( group != null )
					group.add( part );
			}
			if ( ( face & 64 ) != 0 )
			{				
				boolean innerV = findComponent( 64, V_.class ) != null;
				String suffix = ( innerV )? "RA" : "R";
				
				part = new B7( width, depth, appearanceCode, suffix );
				part.setRotation( 0.0f, 90.0f, 0.0f );
				part.setTranslation( corners[3].x + ( width + depth ) / 2.0f, corners[3].y + height / 2.0f,
									corners[3].z - depth / 2.0f );
									
				part.setFaces( mapFaceToMask( 64, typeCode, twoSided ) );
				( (B7) part ).addHandles( cmd, null );
				if ( pb0301 )
					part.addOption( AppearanceFactory.optionPb, null );
					
				part.tag = cmd;
				
				addC( part, ce );
				if ( group != null )
					group.add( part );
			}		
	
		} else if ( cmd.startsWith( "TH" ) ) {
			
			// The world-space height of corner 0 decides flipping below: at 1400 or more the TH or
			// TE part is flipped.
			Point3f point = new Point3f( corners[0] );
			transform.transform( point );
	
			if ( ( face & 16 ) != 0 )
			{				
				pos = new Vector3f( corners[0] );
				
				if ( cmd.startsWith( "THED" ) )
				{
					// The prefix is rewritten for the part: THED becomes THLR on both faces, and
					// THEE becomes THL_ on face 16 and THR_ on face 64, so THEE08:XHL000 gives
					// THL_08:XHL000.
					part = new TE( width + depth, height, depth, identityRotation, pos, appearanceCode );
					part.setFaces( mapFaceToMask( 16, typeCode, twoSided ) );
					( (TE) part ).applyCommand( cmd.replaceAll( "THED", "THLR" ), null );
				}
				else
				{
					part = new TH( width + depth, height, depth, identityRotation, pos, appearanceCode );
					part.setFaces( mapFaceToMask( 16, typeCode, twoSided ) );
					( (TH) part ).applyCommand( cmd.replaceAll( "THEE", "THL_" ), null );
				}
				if ( pb0301 )
					part.addOption( AppearanceFactory.optionPb, null );
							
				part.tag = cmd;
				addC( part, ce );
				
				if ( !( point.y < 1400.0f ) ) {
					( (T2) part ).setFlipped2( true );
				}
			}
			if ( ( face & 64 ) != 0 )
			{				
				// corners[2].x is −width, so x works out to −10.6 for any width, with y and z
				// taken from corner 2.
				pos = new Vector3f( corners[2].x + ( width - 10.6f ), corners[2].y, corners[2].z );
				
				if ( cmd.startsWith( "THED" ) )
				{
					part = new TE( width + depth, height, depth, ROTATE_NEG_90, pos, appearanceCode );
					part.setFaces( mapFaceToMask( 64, typeCode, twoSided ) );
					( (TE) part ).applyCommand( cmd.replaceAll( "THED", "THLR" ), null );
				}
				else
				{
					part = new TH( width + depth, height, depth, ROTATE_NEG_90, pos, appearanceCode );
					part.setFaces( mapFaceToMask( 64, typeCode, twoSided ) );
					( (TH) part ).applyCommand( cmd.replaceAll( "THEE", "THR_" ), null );
				}
				if ( pb0301 )
					part.addOption( AppearanceFactory.optionPb, null );
					
				part.tag = cmd;
				addC( part, ce );
				
				if ( !( point.y < 1400.0f ) ) {
					( (T2) part ).setFlipped2( true );
				}
			}			
		
		} else if ( cmd.startsWith( "V_" ) ) {
		
			if ( ( face & 16 ) != 0 )
			{				
				// The panel is width+depth−3.1 long, e.g. 413.1+600−3.1 = 1010.0, and starts at
				// corner 5. mapFaceToMask records face 16 as faces 32 and face 64 as 128.
				part = new V_( width + depth - 3.1f, height, appearanceCode );
				part.setTranslation( corners[5].x, corners[5].y + part.height / 2.0f, corners[5].z + part.width / 2.0f );
				part.setFaces( mapFaceToMask( 16, typeCode, twoSided ) );
				if ( pb0301 )
					part.addOption( AppearanceFactory.optionPb, null );
					
				part.tag = cmd;
				addC( part, ce );
			}
			if ( ( face & 64 ) != 0 )
			{				
				part = new V_( width + depth - 3.1f, height, appearanceCode );
				part.setRotation( 0.0f, 270.0f, 0.0f );
				part.setTranslation( corners[4].x - part.width / 2.0f, corners[4].y + part.height / 2.0f, corners[4].z );
				part.setFaces( mapFaceToMask( 64, typeCode, twoSided ) );
				if ( pb0301 )
					part.addOption( AppearanceFactory.optionPb, null );
					
				part.tag = cmd;
				addC( part, ce );
			}
			
		} else if ( cmd.startsWith( "D_" ) ) {
			
			// The face number is at index 4 and 5: D_0004 gives 4, D_0008 gives 8.
			int mask = Integer.parseInt( cmd.substring( 4, 6 ) );
	
			// A left divider on a unit without its own face 4 is handed to the matching module
			// across side 4 as a right divider there.
			if ( mask == 4 && ( ownFaces & 4 ) == 0 )
			{
				FurnitureModule other = AppearanceFactory.findMatchingEntity( this, 4, 8 );
				if ( other != null )
					other.createComponent( face, "D_0008:X00000", ce );
			}
			else
			{
				@SuppressWarnings( "unchecked" )
				Iterator<Component2> childIter = this.getChildren();
				while ( childIter.hasNext() )
				{
					Component2 next = childIter.next();
					
					// Each S2 on the mask is replaced by a D_, except an S2 on side 8 when the
					// module across that side is locked.
					if ( next instanceof S2 && ( next.faces & mask ) != 0 )
					{					
						if ( ( next.faces & 8 ) != 0 ) {
							FurnitureModule other = AppearanceFactory.findMatchingEntity( this, 8, 4 );
							if ( other != null ) {
								if (other.isLocked( 816 ) )
									continue;
							}
						}
						
						removeC( next, ce );
						
						// faceCode is 12 for a diagonal part, else 4 when the part has bit 4 on
						// type 0 or bit 8 on type 1, else 8. Trace: type 1 with faces 8 gives 4,
						// so the divider goes at corner 0, x plus 3, third rotation angle 90.
						int faceCode = ( ( next.faces & 12 ) == 12 )? 12 : ( ( ( type == 0 && ( next.faces & 4 ) != 0 )? 1 : 0 )
								| ( ( type == 1 && ( next.faces & 8 ) != 0 )? 1 : 0 ) ) != 0 ? 4 : 8;
						int index = ( faceCode == 4 )? 0 : ( faceCode == 8 )? 2 : 1;
						final float diagA = -8.485284f;
						float offsetX = ( faceCode == 12 )? diagA : ( faceCode == 4 )? 3.0f : 0.0f;
						float offsetZ = ( faceCode == 12 )? diagA : ( faceCode == 4 )? 0.0f : 3.0f;
						
						float sideDepth = depth;
						if ( faceCode == 12 )
						{
							// Diagonal depth uses roundDiagonal, e.g. depth 600 gives 848.5 and a
							// divider 844.5 long.
							sideDepth = roundDiagonal( depth );
						}
						part = new D_( height, sideDepth - 4.0f );
						part.setRotation( 270.0f, 0.0f, ( faceCode == 4 )? 90.0f :
								( faceCode == 8 )? 0.0f : 45.0f );
						part.setTranslation( corners[index].x + offsetX, corners[index].y, corners[index].z
								+ offsetZ );
						part.setFaces( next.faces );
						if ( pb0301 )
							part.addOption( AppearanceFactory.optionPb, null );
							
						addC( part, ce );
					}
				}
				AppearanceFactory.refreshMode();
			}					
			
		} else if ( cmd.startsWith( "S2" ) ) {
			
			// Mirror of the D_ branch: a left S2 on a unit without its own face 4 goes to the
			// module across side 4, otherwise each D_ on the mask becomes an S2, with no lock
			// test.
			int mask = Integer.parseInt( cmd.substring( 4, 6 ) );
			
			if ( mask == 4 && ( ownFaces & 4 ) == 0 )
			{
				FurnitureModule other = AppearanceFactory.findMatchingEntity( this, 4, 8 );
				if ( other != null )
					other.createComponent( face, "S20008:X00000", ce );
			}
			else
			{
				@SuppressWarnings( "unchecked" )
				Iterator<Component2> childIter = this.getChildren();
				while ( childIter.hasNext() )
				{
					Component2 next = childIter.next();
					
					if ( next instanceof D_ && ( next.faces & mask ) != 0 )
					{					
						removeC( next, ce );
						
						int faceCode = ( ( next.faces & 12 ) == 12 )? 12 : ( ( ( type == 0 && ( next.faces & 4 ) != 0 )? 1 : 0 )
								| ( ( type == 1 && ( next.faces & 8 ) != 0 )? 1 : 0 ) ) != 0 ? 4 : 8;
						int index = ( faceCode == 4 )? 0 : ( faceCode == 8 )? 2 : 1;
						float sideDepth = ( faceCode == 12 )? roundDiagonal( depth ) : depth;
						
						// S2 is built with the side depth plus 8, e.g. 608 for depth 600; on side
						// 4 it is offset by half of part.depth in x, on side 8 in z.
						part = new S2( height, sideDepth + 8.0f, appearanceCode );
						// For the diagonal both offsets are depth/2 − 10.606606, e.g. 289.393 for
						// depth 600.
						final float diagA = depth / 2.0f - 10.606606f;
						float offsetX = ( faceCode == 12 )? diagA : ( faceCode == 4 )? part.depth / 2.0f : 0.0f;
						float offsetZ = ( faceCode == 12 )? diagA : ( faceCode == 4 )? 0.0f : part.depth / 2.0f;
						part.setRotation( 0.0f, ( faceCode == 4 )? 0.0f : ( faceCode == 8 )? 270.0f
								: 315.0f, 0.0f );
						part.setTranslation( corners[index].x + offsetX, corners[index].y + part.height / 2.0f,
												corners[index].z + offsetZ );
						part.setFaces( next.faces );
						// Suffixes are worked out through moveComponent before the part is added.
						moveComponent( part, ce );
						if ( pb0301 )
							part.addOption( AppearanceFactory.optionPb, null );
													
						addC( part, ce );
					}
				}
				AppearanceFactory.refreshMode();
			}
	
		} else if ( cmd.startsWith( "X_" ) ) {
			
			// X_ goes at corner 0 for face 16, turned 0°, and at corner 1 for any other face,
			// turned 270°; its faces are the raw face value.
			int index = ( face == 16 )? 0 : 1;
			part = new X_( width, height, depth );
			( (X_) part ).setMaster( this );
			part.setRotation( 0.0f, ( face == 16 )? 0.0f : 270.0f, 0.0f );
			part.setTranslation( corners[index].x, corners[index].y, corners[index].z );
			part.setFaces( face );
			addC( part, ce );
			
		}
		
		// Kept and newly built B6/B7 parts are spaced again vertically.
		if ( group != null )
			arrangeChildren( 0x0f00, group, ce );
		
		return part;
	}
	
	private void arrangeChildren( int face, ArrayList<Component2> list, CompoundEdit ce )
	{
		// Splits the group by bit 0x100 and lays out each half on its own; 0x0300 and 0x0c00 only
		// steer the recursion into the layout code below.
		if ( face == 0x0f00 )
		{
			ArrayList<Component2> list1 = new ArrayList<Component2>();
			ArrayList<Component2> list2 = new ArrayList<Component2>();
			for ( int i = 0; i < list.size(); i++ )
			{
				Component2 next = list.get( i );
				if ( ( next.faces & 0x100 ) != 0 )
					list1.add( next );
				else
					list2.add( next );
			}
			if ( list1.size() > 0 )
				arrangeChildren( 0x0300, list1, ce );
			if ( list2.size() > 0 )
				arrangeChildren( 0x0c00, list2, ce );
			
			return;
		}
		
		// Spaces parts on a 30-unit grid: height 720 gives 24 slots and half 11, and 3 parts get a
		// step of (24/4)·30 = 180, landing at y 180, 360 and 540 by translating each by the
		// difference. When count exceeds half, parts from index half onward are removed instead
		// and the rest stay put.
		float availableHeight = this.height;
		int count = list.size();
		int slots = (int) availableHeight / 30;
		int half = ( slots - 1 ) / 2;
		int step = ( slots / ( count + 1 ) ) * 30;
		if ( count <= half )
		{
			for ( int i = 0; i < count; i++ )
			{
				Component2 next = list.get( i );
				next.translate( 0.0f, step * ( i + 1 ) - next.translation.y, 0.0f, null );
			}
		} else {
			for ( int i = half; i < count; i++ )
				removeC( list.get( i ), ce );
		}
	}
	
	private int mapFaceToMask( int face, String typeCode, boolean twoSided )
	{
		// B6/B7: face 80 gives all of 0xf00, 16 or 32 give 256+512, any other face 1024+2048. V_
		// maps 16 to 32 and anything else to 128. D_ and __ cover every bit from 16 to 2048. Other
		// types keep face.
		if ( ( ( typeCode.equals( "B6" ) ) | ( typeCode.equals( "B7" ) ) ) )
		{
			return ( face == 80 )? ( 256 + 512 + 1024 + 2048 ) : ( ( ( face == 16 )? 1 : 0 ) | ( ( face == 32 )? 1
					: 0 ) ) != 0 ? ( 256 + 512 ) : ( 1024 + 2048 );
		}
		else if ( typeCode.equals( "V_" ) )
		{
			return ( face == 16 )? 32 : 128;
		}
		else if ( ( typeCode.equals( "D_" ) | typeCode.equals( "__" ) ) )
		{
			return ( 0x010 + 0x020 + 0x040 + 0x080 + 0x100 + 0x200
						+ 0x400 + 0x800 + 0 );
		}
		
		return face;
	}
	
	@Override
	public void updateSides( int face, CompoundEdit ce )
	{
		// Ceiling parts get the side bits 64|128 and floor parts 16|32, each added to face's own
		// side bits. The flag passed on is 1 when a BE with that floor or ceiling bit exists.
		if ( ( ownFaces & 2 ) != 0 ) //ceiling flag
		{
			Component2 part = findComponent( 128 | 64 | 32 | 16 | 2, BE.class );
			updateSuffixesFor( ( face & ~3 ) | 0xc0 | 2, ( part == null )? 0 : 1, ce );
		}
		if ( ( ownFaces & 1 ) != 0 ) //floor flag
		{
			Component2 part = findComponent( 128 | 64 | 32 | 16 | 1, BE.class );
			updateSuffixesFor( ( face & ~3 ) | 0x30 | 1, ( part == null )? 0 : 1, ce );
		}
	}

	@Override
	public void updateSuffixesFor( int face, int flags, CompoundEdit ce )
	{
		
		@SuppressWarnings( "unchecked" )
		Iterator<Component2> iter = this.getChildren();
		while ( iter.hasNext() )
		{
			Component2 part = iter.next();
			// A part qualifies when it shares one of face's floor/ceiling bits and one of its bits
			// 4–128. flags here is the parameter, not the module field.
			if ( ( part.faces & ( face & 3 ) ) != 0 && ( part.faces & ( face & 0xfc ) ) != 0 )
			{
				if ( part instanceof GH )
				{
					if ( flags == 1 )
					{
						// GH rails get suffix H at 810 wide or more when flags is 1; otherwise the
						// suffix is cleared.
						part.setSuffix( ( part.width < 810.0f )? null : "H", ce );
					}
					else
						part.setSuffix( null, ce );
				}
				else if ( part instanceof M_ )
				{
					boolean contains = false;
					
					// A diagonal M_ with flags 1 needs face components on both halves (48 and 192)
					// of its floor or ceiling, and with flags 0 on either. A side-8 M_ instead
					// asks the connected module across side 8.
					if ( ( part.faces & 12 ) == 12 ) {
						if ( flags == 1 )
						{
							contains = getFaceComponent( 48 | ( part.faces & 3 ) ) != null &&
										getFaceComponent( ( 128 | 64 ) | ( part.faces & 3 ) ) != null;
						}
						else
							contains = getFaceComponent( 48 | ( part.faces & 3 ) ) != null ||
							getFaceComponent( ( 128 | 64 ) | ( part.faces & 3 ) ) != null;
						
					} else if ( ( part.faces & 8 ) != 0 ) {
						
						if ( ( connectedFaces & 8 ) != 0 ) {
							FurnitureModule other = AppearanceFactory.findMatchingEntity( this, 8, 4 );
							if ( other != null )
								contains = other.getFaceComponent( face & ( part.faces & 3 ) ) != null;
						}
					}
					
					// == binds before ^, so H_ is set, at depth 772 or more, when exactly one of
					// flags == 1 and contains holds: flags 1 with nothing found, or flags 0 with a
					// component found.
					if ( flags == 1 ^ contains )
					{
						part.setSuffix( ( part.depth < 772.0f )? null : "H_", ce );
					}
					else
						part.setSuffix( null, ce );
				}
			}
		}
	}
	
	@Override
	protected void onFaceChange( int face, CompoundEdit ce )
	{			
		int side = ( ( face & 12 ) == 12 )? 12 : ( ( face & 4 ) == 4 )? 4 : ( ( face & 8 ) == 8 )? 8 : 0;
		
		float offset = 0.0f;
		
		int index = ( side == 4 )? 0 : ( side == 8 )? 2 : 1;
		if ( ( face & 2 ) == 2 ) //top
			index += 6;
		// side selects corner 0 with angle 0 for side 4, corner 2 with 270 for side 8, or corner 1
		// with 315 for the diagonal; 6 is added for the ceiling. A face with neither side bit also
		// lands on corner 1.
		int angle = ( side == 4 )? 0 : ( side == 8 )? 270 : 315;
		float sideDepth = depth;
		if ( side == 12 )
			sideDepth = roundDiagonal( depth ); 
		final float diagA = -7.7781773f;
		
		float offsetX = ( side == 12 )? diagA : ( side == 4 )? 4.0f : 0.0f;
		float offsetZ = ( side == 12 )? diagA : ( side == 8 )? 4.0f : 0.0f;
		
		// Trace for the diagonal with depth 600: sideDepth is 848.5 and the rail 840.5, placed at
		// corner 1 shifted −7.7781773 in x and z and turned 315° about Y.
		Component2 part = new M_( sideDepth - 8.0f );
		part.setRotation( 0.0f, angle, 0.0f );
		part.setTranslation( corners[index].x + offsetX, corners[index].y, corners[index].z + offsetZ );
		// face & 0xf ^ 0xc parses as (face & 0xf) ^ 0xc. For type 1 this swaps the left (4) and
		// right (8) bits, e.g. 4|1 becomes 8|1. Diagonal units (side 12) keep both bits as they are.
		part.setFaces( ( side == 12 )? ( face & 0xf ) : ( type == 1 )? ( face & 0xf ^ 0xc )
				: ( face & 0xf ) );
		addC( part, ce );
	}
	
	@Override
	public void onFaceEdit( int face, CompoundEdit ce )
	{
		// Ceiling masks build from the upper ring (index 6), floor masks from the lower ring. Bits
		// 16 and 64 each add a K_ rail, and bits 32 and 128 each add a GH rail given width+depth
		// and depth; flags bit 2 picks the ±1 shift.
		int index = ( ( face & 2 ) != 0 )? 6 : 0;
		
		if ( ( face & 16 ) != 0 )
		{
			int offset = ( ( flags & 2 ) != 0 )? 1 : -1;
			Component2 part = new K_( width );
			part.setTranslation( corners[index].x + offset, corners[index].y, corners[index].z );
			part.setFaces( face & ( 1 + 2 + 16 ) );
			addC( part, ce );
		}
		
		if ( ( face & 32 ) != 0 )
		{
			int offset = ( ( flags & 2 ) != 0 )? -1 : 1;
			Component2 part = new GH( width + depth, depth );
			part.setTranslation( corners[index + 5].x - offset, corners[index + 5].y, corners[index + 5].z );
			part.setFaces( face & ( 1 + 2 + 32 ) );
			addC( part, ce );
		}
		
		// A BE panel is added for a half when both of its bits or neither are present: face 1|16
		// builds one K_ and only the right panel, while face 1 alone builds both panels and no
		// rails.
		if ( ( ( ( ( face & ( 32 + 16 ) ) == ( 32 + 16 ) )? 1 : 0 ) | ( ( ( face & ( 32 + 16 ) ) == 0 )? 1 : 0 ) ) != 0 )
		{
			BE panel = new BE( width, depth, appearanceCode, "L" );
			panel.setTranslation( corners[index].x + depth / 2.0f, corners[index].y + panel.height / 2.0f,
								corners[index].z + ( width + depth ) / 2.0f );
			panel.setFaces( ( face & 3 ) | ( 32 + 16 ) );
			addC( panel, ce );
		}
		
		if ( ( face & 64 ) != 0 )
		{
			int offset = ( ( flags & 2 ) != 0 )? -1 : 1;
			Component2 part = new K_( width );
			part.setTranslation( corners[index + 2].x, corners[index + 2].y, corners[index + 2].z + offset );
			part.setRotation( 0.0f, 90.0f, 180.0f );
			part.setFaces( face & ( 1 + 2 + 64 ) );
			addC( part, ce );
		}
		
		if ( ( face & 128 ) != 0 )
		{
			int offset = ( ( flags & 2 ) != 0 )? 1 : -1;
			Component2 part = new GH( width + depth, depth );
			part.setRotation( 0.0f, 90.0f, 180.0f );
			part.setTranslation( corners[index + 3].x, corners[index + 3].y, corners[index + 3].z
								- offset );
			part.setFaces( face & ( 1 + 2 + 128 ) );
			addC( part, ce );
		}
		
		if ( ( ( ( ( face & ( 128 + 64 ) ) == ( 128 + 64 ) )? 1 : 0 ) | ( ( ( face & ( 128 + 64 ) ) == 0 )? 1 : 0 ) ) != 0 )
		{
			BE panel = new BE( width, depth, appearanceCode, "R" );
			panel.setRotation( 0.0f, 90.0f, 0.0f );
			panel.setTranslation( corners[3 + index].x + ( width + depth ) / 2.0f, corners[3 + index].y
								+ panel.height / 2.0f, corners[3 + index].z - depth / 2.0f );
			panel.setFaces( ( face & 3 ) | ( 128 + 64 ) );
			addC( panel, ce );
		}
	}
	
	@Override
	protected void onFaceCommand( int face, String cmd, CompoundEdit ce )
	{
		// Adds G_ guides at the ends of the chosen side and then, when cmd starts with S2 or D_,
		// one side part. Side 4 uses corners 0 and 5, side 8 corners 2 and 3, the diagonal corners
		// 1 and 4; flags bit 1 picks an inset of 3 or 5.
		int side = ( ( face & 12 ) == 12 )? 12 : ( ( face & 4 ) == 4 )? 4 : ( ( face & 8 ) == 8 )? 8 : 0;
		
		float offset = ( side == 12 )? 10.6f : 0.0f;
		
		int index = ( side == 4 )? 0 : ( side == 8 )? 2 : 1;
		int altIndex = ( side == 4 )? 5 : ( side == 8 )? 3 : 4;
		
		if ( side == 4 )
		{
			if ( ( face & ( 4 | 16 ) ) == ( 4 | 16 ) )
			{
				int guideOffset = ( ( flags & 1 ) != 0 )? 3 : 5;
				Component2 part = new G_( height );
				part.setRotation( -90.0f, 0.0f, 0.0f );
				part
						.setTranslation( corners[index].x - guideOffset, corners[index].y,
								corners[index].z );
				part.setFaces( ( 4 + 16 ) );
				addC( part, ce );
			}
			if ( ( face & ( 4 | 32 ) ) == ( 4 | 32 ) )
			{
				int guideOffset = ( ( flags & 1 ) != 0 )? 5 : 3;
				Component2 part = new G_( height );
				part.setRotation( -90.0f, 0.0f, 180.0f );
				part.setTranslation( corners[altIndex].x + guideOffset, corners[altIndex].y,
						corners[altIndex].z );
				part.setFaces( ( 4 + 32 ) );
				addC( part, ce );
			}
		}	
		if ( side == 8 )
		{
			if ( ( face & ( 8 | 64 ) ) == ( 8 | 64 ) )
			{
				int guideOffset = ( ( flags & 1 ) != 0 )? 3 : 5;
				Component2 part = new G_( height );
				part.setRotation( -90.0f, 0.0f, 270.0f );
				part
						.setTranslation( corners[index].x, corners[index].y,
								corners[index].z - guideOffset );
				part.setFaces( ( 8 + 64 ) );
				addC( part, ce );
			}
			if ( ( face & ( 8 | 128 ) ) == ( 8 | 128 ) )
			{
				int guideOffset = ( ( flags & 1 ) != 0 )? 5 : 3;
				Component2 part = new G_( height );
				part.setRotation( -90.0f, 0.0f, -270.0f );
				part.setTranslation( corners[altIndex].x, corners[altIndex].y,
										corners[altIndex].z + guideOffset );
				part.setFaces( ( 8 + 128 ) );
				addC( part, ce );
			}
		}
		if ( side == 12 )
		{
			// angle is worked out once: 315 whenever the first mask is complete, which then also
			// applies to the second guide, and 135 only when face lacks one of 4, 8, 16 and 64.
			int angle = ( ( face & ( 4 | 64 | 8 | 16 ) ) == ( 64 | 8 | 4 | 16 ) )? 315
					: 135;
			if ( ( face & ( 4 | 64 | 8 | 16 ) ) == ( 64 | 8 | 4 | 16 ) )
			{				
				int guideOffset = ( ( flags & 1 ) != 0 )? 3 : 5;
				// With guideOffset 3 this gives −0.707107 × 18 = −12.728; with guideOffset 5 it gives −14.142.
				final float diagA = -INV_SQRT2 * ( 15 + guideOffset );
				Component2 part = new G_( height );
				part.setRotation( -90.0f, 0.0f, angle );
				part.setTranslation( corners[index].x + diagA, corners[index].y, corners[index].z + diagA );
				part.setFaces( ( 4 | 64 | 8 | 16 ) );
				addC( part, ce );
			}
			if ( ( face & ( 4 | 32 | 8 | 128 ) ) == ( 32 | 8 | 4 | 128 ) )
			{
				int guideOffset = ( ( flags & 1 ) != 0 )? 5 : 3;
				// With guideOffset 5 this gives −0.707107 × 10 = −7.071; with guideOffset 3 it gives −8.485.
				final float diagA = -INV_SQRT2 * ( 15 - guideOffset );
				Component2 part = new G_( height );
				part.setRotation( -90.0f, 0.0f, angle );
				part.setTranslation( corners[altIndex].x + diagA, corners[altIndex].y,
										corners[altIndex].z + diagA );
				part.setFaces( ( 4 | 32 | 8 | 128 ) );
				addC( part, ce );
			}
		}
		if ( ( face & ( 12 ) ) != 0 )
		{
			float sideDepth = depth;
			if ( side == 12 )
				sideDepth = roundDiagonal( depth );	
			
			int sideMask = ( face & ( 12 ) );
			
			// On side 4 a divider command becomes an S2 command while isLocked holds.
			if ( side == 4 && cmd.startsWith( "D_" ) && isLocked( 816 ) )
			{
				cmd = "S20004:X00000";
			}
			
			if ( cmd.startsWith( "S2" ) )
			{
				// Trace for side 4 with depth 600: the S2 is built with 608 and placed from corner
				// 0 by half its depth in x, half its height in y and half its width in z.
				Component2 part = new S2( height, sideDepth + 8.0f, appearanceCode );
				if ( side == 4 )
				{
					part.setTranslation( corners[index].x + part.depth / 2.0f, corners[index].y + part.height / 2.0f,
										corners[index].z + part.width / 2.0f );
				}
				else if ( side == 8 )
				{
					part.setTranslation( corners[index].x, corners[index].y + part.height / 2.0f, corners[index].z + part.depth / 2.0f );
				}
				else
				{
					final float offsetX = 10.606606f;
					part.setTranslation( corners[index].x + depth / 2.0f - offsetX, corners[index].y
							+ part.height / 2.0f, corners[index].z + depth / 2.0f - offsetX );
				}
				part.setRotation( 0.0f, ( side == 4 )? 0.0f : ( side == 8 )? 270.0f : 315.0f, 0.0f );
				
				( (S2) part ).setFaceSuffix( ( type == 1 && side != 12 )? ( sideMask ^ 0xc ) : sideMask,
						( type == 1 ) );
				
				addC( part, ce );
				
			}
			else if ( cmd.startsWith( "D_" ) )
			{
				final float diagA = -8.485284f;
				float offsetX = ( side == 12 )? diagA : ( side == 4 )? 3.0f : 0.0f;
				float offsetZ = ( side == 12 )? diagA : ( side == 4 )? 0.0f : 3.0f;
				// Dividers are 4 shorter than the side depth; type 1 swaps their 4 and 8 bits
				// except on the diagonal, as the S2 face suffix above does.
				Component2 part = new D_( height, sideDepth - 4.0f );
				part.setRotation( 270.0f, 0.0f, ( side == 4 )? 90.0f : ( side == 8 )? 0.0f : 45.0f );
				part.setTranslation( corners[index].x + offsetX, corners[index].y, corners[index].z + offsetZ );
				part.setFaces( ( type == 1 && side != 12 )? ( sideMask ^ 0xc ) : sideMask );
				
				addC( part, ce );
			}
		}
	}
	
	@Override
	public void moveComponent( Component2 part, CompoundEdit ce )
	{
		// Chooses the neighbours for updateSuffixes: for faces 12 and 4 only this unit on the 8
		// end; for faces 8 this unit on the 4 end and the module across side 8 on the other. Other
		// faces leave suffixes as they are.
		if ( part.faces == 12 )
		{
			updateSuffixes( part, null, this, ce );
		}
		else if ( part.faces == 4 )
		{
			updateSuffixes( part, null, this, ce );
		}
		else if ( part.faces == 8 )
		{
			FurnitureModule other = AppearanceFactory.findMatchingEntity(this, 8, 4);
			updateSuffixes( part, this, other, ce );
		}
	}
	
	@Override
	protected void updateSuffixes( Component2 part, FurnitureModule ex4, FurnitureModule ex8, CompoundEdit ce )
	{
		Component2 comp4 = null;
		Component2 comp8 = null;
		String suffix4 = "_";
		String suffix8 = "_";
		
		// Diagonal S2 parts take D or B on both halves from duplex. Otherwise each half starts as
		// _ and becomes V next to an EC, or D or B, only when both this part and the neighbour's
		// face component are S2.
		if ( part.faces == 12 ) {
			suffix4 = ( ( (S2) part ).duplex )? "D" : "B";
			suffix8 = ( ( (S2) part ).duplex )? "D" : "B";
		} else {
		
			// A null or EA neighbour leaves that half as _.
			if ( ex8 != null && !( ex8 instanceof EA ) )
			{
				comp8 = ex8.getFaceComponent( 8 );
				if ( part instanceof S2 && comp8 instanceof S2 )
				{
					suffix8 = ( ex8 instanceof EC )? "V" : ( ( (S2) part ).duplex )? "D" : "B"; 
				}
			}
			if ( part.faces == 8 && ex4 != null && !( ex4 instanceof EA ) )
			{
				comp4 = ex4.getFaceComponent( 4 );
				
				if ( part instanceof S2 && comp4 instanceof S2 )
				{
					suffix4 = ( ex4 instanceof EC )? "V" : ( ( (S2) part ).duplex )? "D" : "B";
				}
			}
		}
		
		if ( part instanceof S2 )
		{
			// instanceof is false for null, so an absent neighbour counts as not type 1 and its
			// type field is never read.
			boolean ex4IsType1 = ( ( ex4 instanceof EL && ex4.type == 1 ) |
					( ex4 instanceof EE && ex4.type == 1 ) );
			boolean ex8IsType1 = ( ( ex8 instanceof EL && ex8.type == 1 ) |
					( ex8 instanceof EE && ex8.type == 1 ) );
			
			// Halves swap when the module on the opposite end is a type 1 EL or EE. Trace: faces 8
			// with a type 0 ex4, suffix4 B and suffix8 V gives BV; with a type 1 ex4 it gives VB.
			// __ becomes the empty string.
			String suffix = ( ( ( part.faces == 4 && ex8IsType1 )? 1 : 0 ) | ( ( part.faces == 8 && ex4IsType1 )? 1 : 0 ) ) != 0 ? suffix8 + suffix4
					: suffix4 + suffix8;
	
			if ( suffix.equals( "__" ) )
				suffix = "";
	
			( (S2) part ).setSuffix( suffix, ce );
		}
		// The neighbouring S2 gets its own half of the suffix on face 4 or 8, chosen by whether
		// its enclosing unit is type 1.
		if ( comp4 instanceof S2 )
		{
			FurnitureModule enc4 = comp4.getEnclosingAssembly();
			boolean enc4IsType1 = ( ( enc4 instanceof EL && enc4.type == 1 ) |
					( enc4 instanceof EE && enc4.type == 1 ) );
			( (S2) comp4 ).setSuffixByFace( ( enc4IsType1 )? 4 : 8, suffix4, ce );
		}
		if ( comp8 instanceof S2 )
		{
			FurnitureModule enc8 = comp8.getEnclosingAssembly();
			boolean enc8IsType1 = ( ( enc8 instanceof EL && enc8.type == 1 ) |
					( enc8 instanceof EE && enc8.type == 1 ) );
			( (S2) comp8 ).setSuffixByFace( ( enc8IsType1 )? 8 : 4, suffix8, ce );
		}
	}

	protected void addChildByClass( int face, String cmd, CompoundEdit ce )
	{
		// Builds parts by reflection from the two-letter code of cmd, with characters 2–5 as the
		// part height, so 0720 gives 720. Corners and rotations follow side 4, side 8 or the
		// diagonal, and diagonal positions are moved back 10.6 in x and z.
		int side = ( ( face & 12 ) == 12 )? 12 : ( ( face & 4 ) == 4 )? 4 : ( ( face & 8 ) == 8 )? 8 : 0;
		
		float offset = ( side == 12 )? 10.6f : 0.0f; 
		
		int index = ( side == 4 )? 0 : ( side == 8 )? 2 : 1;
		int altIndex = ( side == 4 )? 5 : ( side == 8 )? 3 : 4;	
		AxisAngle4f rot1 = ( side == 4 )? identityRotation
									: ( side == 8 )? ROTATE_NEG_90
									: AppearanceFactory.rotYPlus45;
		AxisAngle4f rot2 = ( side == 4 )? flipRotation
									: ( side == 8 )? ROTATE_POS_90
									: AppearanceFactory.rotYMinus135;
									
		String className = cmd.substring( 0, 2 );
		float partHeight = Integer.parseInt( cmd.substring( 2, 6 ) );
									
		try
		{
			// the two-letter type code of the command is the class name
			Class partClass = Class.forName( "net.raltaren.system." + className );
			// The class must have a public constructor taking three floats, an AxisAngle4f and a
			// Vector3f; width and depth are passed as 0.
			Class[] argClasses = new Class[] { float.class, float.class, float.class, AxisAngle4f.class, Vector3f.class };
			Constructor constructor = partClass.getConstructor( argClasses );
			
			if ( ( face & ( 16 + 64 ) ) != 0 )
			{
				Object[] args = new Object[] { 0.0f, partHeight, 0.0f, rot1, new Vector3f( corners[index].x - offset,
																						corners[index].y, corners[index].z - offset ) };
				Component2 part = (Component2) constructor.newInstance( args );
				// & binds before |, so bit 1 is added after masking. On type 0, 4|16|32 gives 21
				// and 37, 8|64|128 gives 73 and 137, and the full mask 93 and 173, which
				// setComponentLink maps to knots 0, 5, 2, 3, 1 and 4. Type 1 swaps 4 and 8, so 93
				// becomes 81.
				int faceBits =  ( side == 4 )? face & ( 1+4+8+16 ) | 1 :
								( side == 8 )? face & ( 1+4+64+8 ) | 1 :
								face & ( 1+4+64+8+16 ) | 1;
				part.setFaces( ( type == 1 )? faceBits ^ 0xc : faceBits );
				addC( part, ce );
			}
			if ( ( face & ( 32 + 128 ) ) != 0 )
			{
				Object[] args = new Object[] { 0.0f, partHeight, 0.0f, rot2, new Vector3f( corners[altIndex].x - offset,
																						corners[altIndex].y, corners[altIndex].z - offset ) };
				Component2 part = (Component2) constructor.newInstance( args );
				int faceBits =  ( side == 4 )? face & ( 1+4+8+32 ) | 1 :
								( side == 8 )? face & ( 4+8+128 ) | 1 :
								face & ( 4+8+32+128 ) | 1;
				part.setFaces( ( type == 1 )? faceBits ^ 0xc : faceBits );
				addC( part, ce );
			}			
		}
		catch ( Exception e )
		{
			// A reflection failure is printed and the rest of the call is skipped; a part added
			// before the failure stays.
			e.printStackTrace();
		}
	}
	
	@Override
	public void loadComponents( String cmd, CompoundEdit ce )
	{
		// Characters 2–5 are read as a height that must equal translation.y exactly; the same
		// string reaches addChildByClass, which reads those characters as the part height.
		float y = Integer.parseInt( cmd.substring( 2, 6 ) );
		
		if ( translation.y == y )
		{
			@SuppressWarnings( "unchecked" )
			Iterator<Component2> iter = this.getChildren();
			while ( iter.hasNext() )
			{
				Component2 part = iter.next();
				// Existing F_, F2 and FR parts are cleared first so that loading replaces them.
				if ( part instanceof F_ | part instanceof F2 | part instanceof FR )
				{
					removeC( part, ce );
				}
			}
			
			if ( ( ( ( type == 0 && ( ownFaces & 4 ) != 0 )? 1 : 0 ) | ( ( type == 1 && ( ownFaces & 8 ) != 0 )? 1 : 0 ) ) != 0 )
			{
				addChildByClass( 4 | 16 | 32, cmd, ce );
			}
			
			if ( ( ( ( type == 0 && ( ownFaces & 8 ) != 0 )? 1 : 0 ) | ( ( type == 1 && ( ownFaces & 4 ) != 0 )? 1 : 0 ) ) != 0 )
			{
				addChildByClass( 8 | 64 | 128, cmd, ce );
			}
			addChildByClass( 4 | 8 | 16 | 32 | 64 | 128, cmd, ce );
		}
	}
	
	/**
	 * Trace: 600 gives 8485.284, rounded to 8485, then 848.5; 90 gives 127.3. Used for diagonal
	 * side lengths.
	 */
	private float roundDiagonal( float value ) {
		float rounded = 14.14214f * value; // 10 x root 2 x value
		rounded = Math.round( rounded ); // round to integer
		rounded /= 10.0f; // back to one decimal place
		return rounded;
	}
	
	@Override
	public void removeC( Component2 part, CompoundEdit ce )
	{
		// The superclass removes the part first. Suffixes are refreshed only for removals recorded
		// in an edit, so null-edit removals such as those in removeGuides skip it.
		super.removeC( part, ce );
		
		if ( ce != null )
		{
			if ( part instanceof BE )
			{
				// Trace: a BE of width 413.1 and depth 600 sums to 1013.1, past both limits, so
				// faces 1|16|32 give suffixFaces 49 and the floor suffixes are recomputed with
				// flags 0.
				int suffixFaces = ( part.width + part.depth < 810.0f )? 0 : ( part.faces & 0xf0 );
				suffixFaces |= ( part.width + part.depth < 780.0f )? 0 : ( part.faces & 3 );
				if ( suffixFaces != 0 )
					updateSuffixesFor( suffixFaces, 0, ce );
			}
		}
	}
	
	@Override
	public void resize( float dw, float dh, float dd, CompoundEdit ce )
	{
		// Width is fixed for this unit: any width change is refused, and an all-zero change does
		// nothing.
		if ( dw != 0.0f )
			return;
		if ( dw == 0.0f && dh == 0.0f && dd == 0.0f )
			return;
		
		super.resize( dw, dh, dd, ce );
		// Knots are repositioned right after the base resize, from the corners it leaves.
		adjustKnots();
		
		if ( childGroup != null )
		{
			if ( dh != 0.0f )
			{
				ArrayList<Component2> list = null;
				Iterator<?> iter = childGroup.getAllChildren();
				while ( iter.hasNext() )
				{
					Component2 next = (Component2) iter.next();
					
					// Ceiling parts move up with the height change. Parts with neither floor nor
					// ceiling bit are collected for respacing when they carry 0xf00 bits,
					// otherwise stretched by dh, and locked ones are also lifted by half of dh.
					if ( ( next.faces & 2 ) != 0 ) {
						next.translate( 0.0f, dh, 0.0f, null );
					}
					if ( ( next.faces & 3 ) == 0 )
					{
						if ( ( next.faces & 0xf00 ) != 0 )
						{
							if ( list == null )
								list = new ArrayList<Component2>();
							list.add( next );
						}
						else if ( ( next.faces & 0xfc ) != 0 )
						{
							if ( next.locked )
								next.translate( 0.0f, dh / 2.0f, 0.0f, null );
							next.resize( 0.0f, dh, 0.0f, ce );
						}
					}
				}
				
				if ( list != null )
					arrangeChildren( 0x0f00, list, ce );
			}
			
			if ( dd != 0.0f )
			{				
				final float d2 = dd / 2.0f;
				Iterator<?> iter = childGroup.getAllChildren();
				while ( iter.hasNext() )
				{
					Component2 next = (Component2) iter.next();
	
					// Parts on bit 32 without 16 shift by dd in x, and locked ones also by half of
					// dd in z.
					if ( ( next.faces & 32 ) != 0 )
					{
						if ( ( next.faces & 16 ) == 0 ) {
							next.translate( dd, 0.0f, 0.0f, null );
							if ( next.locked )
								next.translate( 0.0f, 0.0f, d2, null );
						}
					}
					// Locked parts with bit 4 on type 0 or bit 8 on type 1 move half of dd in x;
					// locked parts on the other side move half of dd in z.
					if ( next.locked && ( ( type == 0 && ( next.faces & ( 4 ) ) != 0 ) || ( type == 1 && ( next.faces & ( 8 ) ) != 0 ) ) )
						next.translate( d2, 0.0f, 0.0f, null );
					else if ( next.locked && ( ( type == 0 && ( next.faces & ( 8 ) ) != 0 ) || ( type == 1 && ( next.faces & ( 4 ) ) != 0 ) ) )
						next.translate( 0.0f, 0.0f, d2, null );
					
					if ( ( next.faces & 128 ) != 0 )
					{
						next.translate( 0.0f, 0.0f, dd, null );
						if ( next.locked )
							next.translate( -d2, 0.0f, 0.0f, null );
					}
					
					// One stretch is chosen: parts on 32 or 128 with no 16, 64 or side bits
					// stretch in x; parts with both 16 and 32, or both 64 and 128, move and
					// stretch in z; otherwise side-only parts stretch in z, diagonal ones by
					// roundDiagonal(dd), e.g. 90 gives 127.3.
					if ( ( next.faces & 160 ) != 0
							&& ( next.faces & 80 ) == 0 && ( next.faces & 12 ) == 0 )
					{
						next.resize( dd, 0.0f, 0.0f, ce );
						if ( ( next.faces & 128 ) != 0 && ( next.faces & 3 ) == 0 )
							next.translate( dd, 0.0f, 0.0f, null );
					}
					else if ( ( next.faces & 48 ) == 48 )
					{						
						next.translate( d2, 0.0f, d2, null );
						next.resize( 0.0f, 0.0f, dd, ce );
					}
					else if ( ( next.faces & 192 ) == 192 )
					{
						next.translate( dd, 0.0f, -dd / 2.0f, null );
						next.resize( 0.0f, 0.0f, dd, ce );
					}
					else
					{
						if ( ( next.faces & 12 ) == 12 && ( next.faces & 240 ) == 0 )
						{							
							if ( next.locked )
								next.translate( 0.0f, 0.0f, d2, null );
							next.resize( 0.0f, 0.0f, roundDiagonal( dd ), ce );
						}
						else if ( ( next.faces & 4 ) != 0 && ( next.faces & 240 ) == 0 )
						{
							
							next.resize( 0.0f, 0.0f, dd, ce );
						}
						else if ( ( next.faces & 8 ) != 0 && ( next.faces & 240 ) == 0 )
						{
							next.resize( 0.0f, 0.0f, dd, ce );
						}
					}
					// Parts with bits in 0xf00 are also stretched and moved half of dd in x and z,
					// on top of any change above.
					if ( ( next.faces & 0xf00 ) != 0 )
					{
						next.resize( 0.0f, 0.0f, dd, ce );
						next.translate( dd / 2.0f, 0.0f, dd / 2.0f, null );
						
						if ( ( next.faces & ( 0x400 + 0x800 ) ) != 0 )
						{
						}
					}				
				}
			}
			// dw is zero at this point, so only a depth change recomputes side suffixes.
			if ( ( dd != 0.0f || dw != 0.0f ) )
				updateSides( 4 | 8 | 16 | 32 | 64 | 128, ce );
		}
	}
	
	@Override
	public boolean canMove( float value, int dragMode )
	{
		// A move is accepted exactly when isValidDepth accepts the value in this drag mode.
		return isValidDepth( value, dragMode );
	}
	
	public static boolean isValidDepth( float value, int dragMode )
	{
		// Checked in order 0x10, 0x100, 0x1000: first five fixed depths only, then 210–870, then
		// 210–6000. A mode with none of these bits rejects every value.
		if ( ( dragMode & 0x10 ) != 0 )
		{
			return ( ( value == 210.0f )  | ( value == 340.0f ) | ( value == 430.0f ) | ( value == 600.0f ) | ( value == 690.0f ) );
		}
		else if ( ( dragMode & 0x100 ) != 0 )
			return !( value < 210.0f ) && !( value > 870.0f );
		else if ( ( dragMode & 0x1000 ) != 0 )
			return !( value < 210.0f ) && !( value > 6000.0f );
		
		return false;
	}
	
	@Override
	public boolean canResize( float size, int dragMode )
	{
		// Same mode order; the ranged modes also need multiples of 30, so 1080 passes in 0x100
		// while 1090 fails.
		if ( ( dragMode & 0x10 ) != 0 )
		{
			return ( ( size == 180.0f )  | ( size == 270.0f ) | ( size == 360.0f ) | ( size == 450.0f ) | ( size == 540.0f ) | ( size == 720.0f ) );
		}
		else if ( ( dragMode & 0x100 ) != 0 )
			return !( size < 180.0f ) && !( size > 1080.0f ) && ( size % 30.0f ) == 0.0f;
		else if ( ( dragMode & 0x1000 ) != 0 )
			return !( size < 90.0f ) && !( size > 6000.0f ) && ( size % 30.0f ) == 0.0f;
		
		return false;
	}
	
	@Override
	public boolean checkDimension( float dimension, int dragMode )
	{
		// Mode 0x10 accepts only the two widths that getOptionNames tests for its TH entries.
		if ( ( dragMode & 0x10 ) != 0 )
		{
			return ( ( dimension == 413.1f )  | ( dimension == 667.7f ) );
		}
		else if ( ( dragMode & 0x100 ) != 0 )
			return !( dimension < 270.0f ) && !( dimension > 1170.0f );
		else if ( ( dragMode & 0x1000 ) != 0 )
			return !( dimension < 270.0f ) && !( dimension > 6000.0f );
		
		return false;
	}
	
}
