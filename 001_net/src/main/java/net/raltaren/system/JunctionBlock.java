/*
 * Models an L-shaped block and manages the child parts hung on its faces. Six floor vertices trace
 * the footprint, and six more repeat them at the block's height. Faces and child parts are keyed
 * by layer bit masks: 1 and 2 pick the floor or top level, 4 and 8 pick the two arm ends, 0xc
 * picks the diagonal through the inner corner, 0x10 to 0x80 pick the accessory faces and 0xf00
 * picks the side panels. updateShape fills the twelve vertices, and the shape group, updateCorner
 * and every child-building method take their positions from them. Changes go through the shared
 * input object and are gathered into a CompoundEdit for undo; a side of 1 mirrors the block, which
 * swaps vertex pairs and the 4 and 8 bits throughout.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Overrides Cube's shape, face, corner, suffix and resize hooks for the L-shaped footprint.
 */
public class JunctionBlock extends Cube implements Externalizable 
{

	private static final long serialVersionUID = 0;

	/**
	 * Twelve is used as the vertex count, the corner array length and the getSize result. It is
	 * static and not final, so a change here reaches every instance.
	 */
	protected static int faceCount = 12;

	/**
	 * Quarter turns about the vertical axis in both directions. applyFace and canRemoveFace
	 * combine them with the block rotation for face 8, and parts on the 0x40 face use them
	 * directly.
	 */
	static final AxisAngle4f ROT_RIGHT = new AxisAngle4f( 0.0f, 1.0f, 0.0f,  (float) Math.PI/2f );
	static final AxisAngle4f ROT_LEFT = new AxisAngle4f( 0.0f, -1.0f, 0.0f,  (float) Math.PI/2f );

	/**
	 * Approximately the square root of one half; onLabelSet scales it to offset step panels
	 * diagonally at the inner corner.
	 */
	static final float SQRT_HALF = 0.707107f;

	/**
	 * Externalizable requires a public no-argument constructor; this one sets no dimensions
	 * itself.
	 */
	public JunctionBlock() {}

	/**
	 * All arguments go straight to Cube; a side of 1 selects the mirrored layout used by the rest
	 * of the class.
	 */
	public JunctionBlock( float width, float height, float depth, AxisAngle4f rotation, Vector3f position, int side, int style )
	{
		super( width, height, depth, rotation, position, side, style );
	}

	@Override
	protected void createShape()
	{
		// Ten shapes are added below: eight outlines followed by two point sets.
		shapeGroup = new SceneGroup( 10 );

		// Closed outlines of the footprint: vertices 0 to 5 on the floor and 6 to 11 at the top.
		shapeGroup.addLineShape( new int[] { 0, 1, 2,  3, 4, 5 });
		shapeGroup.addLineShape( new int[] { 6, 7, 8, 9, 10, 11 });
		// Each quad joins one floor edge to the top edge above it, relying on vertex i+6 sitting
		// straight above vertex i.
		shapeGroup.addLineShape( new int[] { 5, 0, 6, 11 });
		shapeGroup.addLineShape( new int[] { 2, 3, 9, 8 });
		shapeGroup.addLineShape( new int[] { 0, 1, 7, 6 });
		shapeGroup.addLineShape( new int[] { 4, 5, 11, 10 });
		shapeGroup.addLineShape( new int[] { 1, 2, 8, 7 });
		shapeGroup.addLineShape( new int[] { 3, 4, 10, 9 });

		// Both point shapes mark vertices 0, 2, 6 and 8, one corner of each arm end on both
		// levels.
		shapeGroup.addPointShape( 17, new int[] { 0, 2, 6, 8 });
		shapeGroup.addPointShape( 49, new int[] { 0, 2, 6, 8 });

		// Shape 0 is shown first; setShape switches the selection by index.
		shapeGroup.setSelectedIndex( 0 );
		shapeGroup.applyAppearance( null, 1.0f );
		innerGroup.addChild( shapeGroup );
	}

	@Override
	protected void updateShape( boolean initArrays )
	{
		// The array is allocated once and reused, and each call replaces all twelve points.
		if ( vertices == null )
			vertices = new Point3f[ faceCount ];

		// In x and z the floor outline runs (0,0), (0,w), (-w,w), (-w,w+d), (d,w+d), (d,0), with w
		// the width and d the depth. This gives two arms of thickness d, with the inner corner at
		// vertex 1 and the outer corner at vertex 4. For width 413.1 and depth 100, vertex 3 is
		// (-413.1, 0, 513.1) and vertex 4 is (100, 0, 513.1).
		float den = width;
		vertices[0] = new Point3f( 0.0f, 0.0f, 0.0f );
		vertices[1] = new Point3f( 0.0f, 0.0f, width );
		vertices[2] = new Point3f( -den, 0.0f, width );
		vertices[3] = new Point3f( -den, 0.0f, width + depth );
		vertices[4] = new Point3f( depth, 0.0f, width + depth );
		vertices[5] = new Point3f( depth, 0.0f, 0.0f );
		// The top six repeat the floor six raised by height, so index i+6 is always above index i.
		vertices[6] = new Point3f( 0.0f, height, 0.0f );
		vertices[7] = new Point3f( 0.0f, height, width );
		vertices[8] = new Point3f( -den, height, width );
		vertices[9] = new Point3f( -den, height, width + depth );
		vertices[10] = new Point3f( depth, height, width + depth );
		vertices[11] = new Point3f( depth, height, 0.0f );

		// Pushes the new points into the shape group built by createShape.
		shapeGroup.updatePoints( vertices );

		if ( initArrays )
		{
			// One angle per vertex, repeated for the top six; updateCorner turns each angle into
			// the corner knot's offset and rotation.
			cornerAngles = new int[] { 0, 315, 270, -270, 135, 180, 0, 315, 270, -270, 135, 180 };

			// Corner knots are allocated only when absent, so existing knots survive a
			// re-initialisation; setCorners fills the slots.
			if ( corners == null )
				corners = new Knot2[ faceCount ];
		}
	}

	@Override
	public void onUpdate( float oldHeight, int picIndex )
	{
		// Children are refreshed only while the block still sits at oldHeight; a block already
		// moved elsewhere ignores the update.
		if ( position.y == oldHeight )
		{
			for ( Enumeration e = getComponents(); e.hasMoreElements(); )
	        {
				Object o = e.nextElement();
	        	// Only TypeBEPanel children on the floor level (layer bit 1) are forwarded.
	        	if ( o instanceof TypeBEPanel && (((TypeBEPanel) o).layer & 1 ) != 0 )
	        		((TypeBEPanel) o).onUpdate( oldHeight, picIndex );
	        }
		}
	}

	@Override
	public void setShape( int varIndex )
	{
		shapeGroup.setSelectedIndex( varIndex );
	}


	@Override
	public boolean hasFace( int mode )
	{
		// The result depends only on the children. A child counts when its layer has no bit in the
		// low nibble and some bit in 0xff0, unless it is a ValveV. createChild and onLabelSet call
		// it with 0x330 to refuse or downgrade a D_ request.
		for ( Enumeration e = getComponents(); e.hasMoreElements(); )
		{
			Component2 c = (Component2) e.nextElement();
        	if ( (c.layer & 0xf) == 0 && (c.layer & 0xff0) != 0 && !(c instanceof ValveV) )
        		return true;
        }
        return false;
	}

	@Override
	public void onEdit( CompoundEdit edit )
	{
		// Removes the same set of children that hasFace detects, and records each removal in edit.
		for ( Enumeration e = getComponents(); e.hasMoreElements(); )
		{
			Component2 c = (Component2) e.nextElement();
        	if ( (c.layer & 0xf) == 0 && (c.layer & 0xff0) != 0 && !(c instanceof ValveV) )
        		removeC( c, edit );
        }
	}

	@Override
	public String[] getNames( int mode )
	{
		StringBuffer sb = new StringBuffer();

		// Names are built only when mode touches 0x10 or 0x40. Otherwise the empty buffer is
		// split, which in Java yields a single empty string.
		if ( (mode & 0x50) != 0 )
		{

			int neighborFaces = getConnectionBits();

			// Entries are separated by spaces; each one is a colon-joined run of codes closed by
			// an X code. With connection bits 0x22, width 413.1 and height 720, the result is
			// B60000:B70000:X00000, THEE08:XHL000, V_0000:X00000, D_0004:D_0008:X00000 and
			// __0000:X00000.
			if ( neighborFaces == 0x22 )
				sb.append( "B60000:B70000:X00000 " );

			if ( neighborFaces == 0x22 )
			{
				// The cast binds before the division, so the truncated height is divided by 90 in
				// integer arithmetic: both 720 and 750 give 8.
				int h = (int) height / 90;
				String hh = ":XHL000 ";
				String hexLabel = null;
				// These are exact float comparisons: only widths equal to these literals get a
				// label, and any other width adds nothing here.
				if ( width == 413.1f )
					hexLabel = (mode != 0x10) ? ( "THEE0" + h + hh ) : ( "THEE0" + h + hh );
				else if ( width == 667.7f )
					hexLabel = "THED0" + h + hh;

				if ( hexLabel != null )
					sb.append( hexLabel );
			}

			sb.append( "V_0000:X00000 " ); // add valves

			boolean conn = false;
			String s = null;
			// D_ wins over S2 when both bits of a pair are set; the same choice is repeated below
			// for bits 2 and 1.
			if ( (neighborFaces & 0x20) != 0 )
				s = "D_0004:";
			else if ( (neighborFaces & 0x10) != 0 )
				s = "S20004:";

			if ( s != null )
			{
				sb.append( s );
				conn = true;
				s = null;
			}

			if ( (neighborFaces & 2) != 0 )
				s = "D_0008:";
			else if ( (neighborFaces & 1) != 0 )
				s = "S20008:";

			if ( s != null )
			{
				sb.append( s );
				conn = true;
				s = null;
			}

			// The X00000 terminator is added only when at least one D_ or S2 code was appended.
			if ( conn )
				sb.append( "X00000 " );


			sb.append( "__0000:X00000 " );
		}

		String s = sb.toString();

		return ( s.split( " " ));
	}

	@Override
	protected void applyFace( int mode )
	{
		// Dispatches on the current input code. SZ and DM start a change for accessory faces.
		// Codes beginning with E either place a connector on the chosen face or start an accessory
		// change.
		String currentCode = input.getCurrentCode();

		if ( currentCode.equals( "SZ" ))
		{
			if ( (mode & 0xf0) != 0 )
			{
				input.beginChange( this, mode );
				input.showMessage( "Systemmaß ändern" );
			}
		}
		else if ( currentCode.equals( "DM" ))
		{
			if ( (mode & 0x30) != 0 )
			{
				input.beginChange( this, mode );
				input.showMessage( "Modul löschen" );
			}
		}
		else if ( currentCode.startsWith( "E" ))
		{
			if ( mode == 0x01 )
			{
				// Vertex 0, moved to world space by the block transform, anchors a connector on
				// the floor face; mode 2 uses vertex 6 above it.
				Point3f p = new Point3f( vertices[0] );
				transform.transform( p );
				Vector3f n = new Vector3f( p );
				input.placeConnector( this, mode, width, height, depth, rotation, n, false );
			}
			else if ( mode == 0x02 )
			{
				Point3f p = new Point3f( vertices[6] );
				transform.transform( p );
				Vector3f n = new Vector3f( p );
				input.placeConnector( this, mode, width, height, depth, rotation, n, false );
			}
			else if ( mode == 0x04 )
			{
				// On a mirrored block, face 4 lies at vertex 5 and is reported as face 8 (4 xor
				// 0xc) with the rotation flipped; otherwise vertex 0 and the block rotation are
				// used.
				Point3f p = new Point3f( vertices[ side == 1 ? 5:0 ] );
				transform.transform( p );
				Vector3f n = new Vector3f( p );
				input.placeConnector( this, side == 1 ? mode ^ 0xc : mode, width, height, depth, side == 1 ?
												input.combineRotation( rotation, flipRotation ):
													rotation, n, false );
			}
			else if ( mode == 0x08 )
			{
				// Face 8 uses vertex 3 when mirrored and vertex 2 otherwise, and turns the
				// connector a quarter turn right or left of the block rotation; 8 xor 0xc gives 4.
				Point3f p = new Point3f( vertices[ side == 1 ? 3:2 ] );
				transform.transform( p );
				Vector3f n = new Vector3f( p );
				input.placeConnector( this, side == 1 ? mode ^ 0xc : mode, width, height, depth, side == 1 ?
								input.combineRotation( rotation, ROT_RIGHT ):input.combineRotation( rotation, ROT_LEFT ), n, false );
			}
			else if ( (mode & 0xf0) != 0 )
			{
				input.setSource( null );
				input.beginChange( this, mode );
				input.showMessage( "Zubehör ändern" );
			}
		}
	}

	@Override
	protected boolean canRemoveFace( int mode )
	{
		// The field is set before any branch, so it changes even when false is returned.
		this.mode = mode;

		String currentCode = input.getCurrentCode();

		// Follows applyFace but passes true as the last placeConnector argument and reports
		// whether the face was handled; the DM code is not handled here and ends in false.
		if ( currentCode.equals( "SZ" ))
		{
			if ( (mode & 0xf0) != 0 )
			{
				input.beginEdit( this );
				return true;
			}
		}
		else if ( currentCode.startsWith( "E" ))
		{
			if ( mode == 0x01 )
			{
				Point3f p = new Point3f( vertices[0] );
				transform.transform( p );
				Vector3f n = new Vector3f( p );

				input.placeConnector( this, mode, width, height, depth, rotation, n, true );
				return true;
			}
			else if ( mode == 0x02 )
			{
				Point3f p = new Point3f( vertices[6] );
				transform.transform( p );
				Vector3f n = new Vector3f( p );
				input.placeConnector( this, mode, width, height, depth, rotation, n, true );
				return true;
			}
			else if ( mode == 0x04 )
			{
				Point3f p = new Point3f( vertices[ side == 1 ? 5:0 ] );
				transform.transform( p );
				Vector3f n = new Vector3f( p );
				input.placeConnector( this, side == 1 ? mode ^ 0xc : mode, width, height, depth, side == 1 ?
												input.combineRotation( rotation, flipRotation ):
												rotation, n, true );
				return true;
			}
			else if ( mode == 0x08 )
			{
				Point3f p = new Point3f( vertices[ side == 1 ? 3:2 ] );
				transform.transform( p );
				Vector3f n = new Vector3f( p );

				input.placeConnector( this, side == 1 ? mode ^ 0xc : mode, width, height, depth, side == 1 ?
								input.combineRotation( rotation, ROT_RIGHT ):input.combineRotation( rotation, ROT_LEFT ), n, true );
				return true;
			}
			else if ( (mode & 0xf0) != 0 )
			{
				// For accessory faces, the block's own names for mode 0x50 are applied back to it.
				String[] names = getNames( 0x50 );
				input.applyNames( this, 0x50, names );

				return true;
			}
		}
		return false;
	}

	@Override
	public int getSize()
	{
		// Returns twelve, the vertex count, unlike getFaceCount, which returns 0xff.
		return faceCount;
	}

	/**
	 * In edit mode, builds the block, wires it to up to four neighbouring cubes and posts every
	 * change as one compound undo step, then returns the block. Otherwise it creates a locked
	 * preview, stores it in input.pendingCube and returns null, so a null result is expected in
	 * preview mode.
	 */
	public static JunctionBlock create( Cube c0, Cube c1, Cube c2, Cube c3, int mode, float width, float height, float depth, AxisAngle4f rotation, Vector3f position, int side, int style, boolean isEdit, Knot2[] corners, int flags )
	{
		if ( isEdit )
		{
			CompoundEdit edit = new CompoundEdit();

			JunctionBlock cube = new JunctionBlock( width, height, depth, rotation, position, side, style );
			cube.flags = flags;

			// The state starts with all four side bits, minus the connecting face: mode 4 gives
			// 0xf ^ 4 = 0xb.
			cube.setCState( 0xf ^ mode, edit );
			cube.add( edit, true );
			cube.setCorners( 0, corners, edit );
			cube.faceAdd( mode, edit );

			// Each neighbour has the one state bit that faces this block toggled: c0 bit 2, c1 bit
			// 1, c2 bit 8 and c3 bit 4.
			if ( c0 != null )
				c0.setCState( c0.state ^ 2, edit );

			if ( c1 != null )
				c1.setCState( c1.state ^ 1, edit );

			if ( c2 != null )
				c2.setCState( c2.state ^ 8, edit );

			if ( c3 != null )
				c3.setCState( c3.state ^ 4, edit );


			// c1 and c3 become neighbor0 and neighbor1 in connectSides, which must run before the
			// neighbour links below read the state.
			cube.connectSides( c1, c3, edit );

			// State bit 8 links this block to c3, and state bit 4 links c2 to this block through
			// c2's face 8.
			if ( c3 != null && ( cube.state & 8 ) != 0 )
				cube.connectNeighbor( 8, c3, edit );


			if ( c2 != null && ( cube.state & 4 ) != 0 )
				c2.connectNeighbor( 8, cube, edit );


			// getFaceCount returns 0xff here.
			cube.addPiece( cube.getFaceCount(), edit );

			// end closes the compound edit before it is posted, so later edits are not absorbed
			// into it.
			edit.end();
			System180.undoSupport.postEdit( edit );

			return cube;
		}

		JunctionBlock cube = new JunctionBlock( width, height, depth, rotation, position, side, style );
		cube.setLocked2(true);
		cube.add( null, false );
		// The preview is published through input.pendingCube before its faces are added, and none
		// of its steps goes into an edit.
		input.pendingCube = cube;
		cube.faceAdd( mode, null );
		cube.setFaceAppearance( 0xfff, 0xa210, 0, null );

		return null;
	}

	@Override
	public void setCorners( int flags, Knot2[] corners, CompoundEdit edit )
	{
		// An eight-entry array is spread over the twelve slots by remapKnots, which leaves slots
		// 1, 4, 7 and 10 empty so fresh corners are created there. Any other non-null array is
		// indexed up to 11.
		if ( corners != null && corners.length == 8 )
			corners = remapKnots( corners );

		for ( int i=0; i<faceCount; i++ )
		{
			// On a mirrored block the corner pairs 0/3, 2/5, 6/9 and 8/11 swap, so a given corner
			// 0 lands in slot 3; the other indices stay put.
			int f = side == 0 ? i :
							(
								i == 0 ? 3:
								i == 5 ? 2:
								i == 6 ? 9:
								i == 11 ? 8:
								i == 3 ? 0:
								i == 2 ? 5:
								i == 9 ? 6:
								i == 8 ? 11:i
							);

			// A null entry, or a null array, makes a new corner at the target slot instead. The
			// parameter hides the field, which is why the assignment uses this.corners.
			if ( corners != null && corners[i] != null )
				this.corners[f] = corners[i];
			else
				createCorner( f, 0, edit );
		}
	}

	@Override
	protected void moveCornersTo( int mode, Cube target, CompoundEdit edit )
	{
		// Moves Knot2 children that are corners on the given face to target, recording each
		// removal and add in edit.
		for ( Enumeration e = getComponents(); e.hasMoreElements(); )
		{
			Object o = e.nextElement();
			if ( o instanceof Knot2 )
			{
				// Face 4 is the z = 0 arm end (corners 0, 5, 6, 11), face 8 is the x = -width end
				// (2, 3, 8, 9), face 2 is the top six and face 1 is the floor six. The
				// non-short-circuit | evaluates every comparison but gives the same result as ||.
				if (( mode == 0x4 && ( o == corners[0] | o == corners[5] | o == corners[6] | o == corners[11] )) |
									( mode == 0x8 && ( o == corners[2] | o == corners[3] | o == corners[8] | o == corners[9] )) |
									( mode == 0x2 && ( o == corners[6] | o == corners[7] | o == corners[8] | o == corners[9] | o == corners[10] | o == corners[11] )) |
									( mode == 0x1 && ( o == corners[0] | o == corners[1] | o == corners[2] | o == corners[3] | o == corners[4] | o == corners[5] )))
				{
					removeC( (Knot2) o, edit );
					target.addC( (Knot2) o, edit );
				}
			}
        }
	}

	@Override
	protected void updateCorner( int face )
	{
		// Angles 0 and 180 shift x by 3 and -3, angles 270 and -270 shift z, and 315 and 135 shift
		// both axes equally by the diagonal amounts; any other angle adds nothing. For corner 1
		// (angle 315), the knot sits at (-8.485284, 0, width - 8.485284).
		float DEN = -8.485284f;
		float dx = cornerAngles[face] == 0 ? 3f:cornerAngles[face] == 180 ? -3f:
									cornerAngles[face] == 315 ? DEN:cornerAngles[face] == 135 ? -12.727926f:0f;
		float dz = cornerAngles[face] == 270 ? 3f:cornerAngles[face] == -270 ? -3f:
									cornerAngles[face] == 315 ? DEN:cornerAngles[face] == 135 ? -12.727926f:0f;

		corners[face].setPosition( vertices[face].x + dx, vertices[face].y, vertices[face].z + dz );
		// The knot is turned about the vertical axis by its corner angle.
		corners[face].setRotationDegrees( 0, cornerAngles[face], 0 );
	}

	/**
	 * Fills floor corners 0, 2, 3, 5 and top corners 6, 8, 9, 11 from the eight entries in order.
	 * The inner and outer corner slots 1, 4, 7 and 10 stay null.
	 */
	protected Knot2[] remapKnots( Knot2[] sourceCorners )
	{
		Knot2[] destinationCorners = new Knot2[ faceCount ];
		destinationCorners[0] = sourceCorners[0];
		destinationCorners[2] = sourceCorners[1];
		destinationCorners[3] = sourceCorners[2];
		destinationCorners[5] = sourceCorners[3];
		destinationCorners[6] = sourceCorners[4];
		destinationCorners[8] = sourceCorners[5];
		destinationCorners[9] = sourceCorners[6];
		destinationCorners[11] = sourceCorners[7];
		return destinationCorners;
	}

	/**
	 * Maps a corner-part mode to a corner slot: mode 0x15 gives slot 0 on a normal block and slot
	 * 3 on a mirrored one.
	 */
	static int faceIndex( int mode, int side )
	{
		// The pairs swap with side as in setCorners (0/3, 2/5, 6/9, 8/11), modes 0x51 to 0xa2 do
		// not depend on side, and any other mode gives -1, which getCornerForFace turns into null.
		if ( mode == 0x15 ) return side == 0 ? 0:3;
		if ( mode == 0x19 ) return side == 0 ? 2:5;
		if ( mode == 0x29 ) return side == 0 ? 3:0;
		if ( mode == 0x25 ) return side == 0 ? 5:2;
		if ( mode == 0x16 ) return side == 0 ? 6:9;
		if ( mode == 0x1a ) return side == 0 ? 8:11;
		if ( mode == 0x2a ) return side == 0 ? 9:6;
		if ( mode == 0x26 ) return side == 0 ? 11:8;
		if ( mode == 0x51 ) return 1;
		if ( mode == 0xa1 ) return 4;
		if ( mode == 0x52 ) return 7;
		if ( mode == 0xa2 ) return 10;
		return -1;
	}

	@Override
	protected Knot2 getCornerForFace( int mode )
	{
		// Unknown modes give null rather than an array index.
		int i = faceIndex( mode, side );
		return i == -1 ? null:corners[i];
	}

	@Override
	public int getFaceCount()
	{
		// create passes this value to addPiece; it differs from the vertex count returned by
		// getSize.
		return 0xff;
	}

	@Override
	public void reset()
	{
		// Step panels are rebuilt with an empty prefix, which matches neither S2 nor D_ in
		// onLabelSet, so no cabinet or disc is added. 52 covers face 4 and 200 covers face 8, each
		// only while that face bit is set (4 and 8 swap on a mirrored block); 252 covers the inner
		// corner.
		if (( side == 0 & ( faces & 4 ) != 0 ) | ( side == 1 & ( faces & 8 ) != 0 ))
			onLabelSet( 52, "", null );

		if (( side == 0 & ( faces & 8 ) != 0 ) | ( side == 1 & ( faces & 4 ) != 0 ))
			onLabelSet( 200, "", null );

		onLabelSet( 252, "", null );

		// 0x51 and 0xa1 together add box cars on faces 0x10 and 0x40 and suffix panels on 0x20 and
		// 0x80 at floor level. No TypeBEPanel is added, because neither mode holds both bits of a
		// pair. 0x52 and 0xa2 do the same at the top.
		if (( faces & 1 ) == 1 )
		{
			onFaceCleared( 0x51, (CompoundEdit)null );
			onFaceCleared( 0xa1, (CompoundEdit)null );
		}

		if (( faces & 2 ) == 2 )
		{
			onFaceCleared( 0x52, (CompoundEdit)null );
			onFaceCleared( 0xa2, (CompoundEdit)null );
		}

		// Suffixes are recomputed once all parts exist.
		updateGroupSuffix( 0xf, null );
	}

	@Override
	public void removeGroups()
	{
		// Removes every StepPanel, BoxCarLow and SuffixPanel child, the parts that reset rebuilds,
		// passing a null edit.
		for ( Enumeration e = getComponents(); e.hasMoreElements(); )
		{
			Object o = e.nextElement();
			if ( o instanceof StepPanel | o instanceof BoxCarLow | o instanceof SuffixPanel )
				removeC( (Component2) o, null );
		}
	}

	@Override
	public void setSide( Component2 group, CompoundEdit edit )
	{
		System.out.println( this + ".setSide(" + group + ")" );

		// Layers 0xc and 4 pass this block as neighbor1 and no neighbor0. Layer 8 looks up a
		// partner with findPartner and passes this block as neighbor0.
		if ( group.layer == 0xc )
			updateSuffixes( group, null, this, edit );
		else if ( group.layer == 0x4 )
			updateSuffixes( group, null, this, edit );
		else if ( group.layer == 0x8 )
		{
			Cube neighbor = input.findPartner( this, 8, 4 );
			updateSuffixes( group, this, neighbor, edit );
		}
	}

	@Override
	protected void updateSuffixes( Component2 group, Cube neighbor0, Cube neighbor1, CompoundEdit edit )
	{
		// Each half of the suffix defaults to an underscore, and the all-default pair is turned
		// into an empty suffix below.
		Component2 cabinet0 = null;
		Component2 cabinet1 = null;

		String suffix0 = "_";
		String suffix1 = "_";

		// Diagonal cabinets get D when large and B otherwise on both halves, without looking at
		// neighbours.
		if ( group.layer == 0xc )
		{
			suffix0 = ((Cabinet2) group).large ? "D":"B";
			suffix1 = ((Cabinet2) group).large ? "D":"B";
		}
		else if ( neighbor1 != null && !( neighbor1 instanceof Cuboid ))
		{
			// For other layers, neighbor1's face-8 child is read. If both it and group are
			// cabinets, suffix1 becomes V when neighbor1 is an EnclosureUnit and D or B otherwise;
			// Cuboid neighbours are skipped.
			cabinet1 = neighbor1.getFaceChild( 0x8 );

			if ( group instanceof Cabinet2 && cabinet1 instanceof Cabinet2 )
				suffix1 = neighbor1 instanceof EnclosureUnit ? "V": ((Cabinet2) group).large ? "D":"B";
		}

		// neighbor0 counts only for layer 8, and is read through its face-4 child.
		if ( group.layer == 0x8 && neighbor0 != null && !( neighbor0 instanceof Cuboid ))
		{
			cabinet0 = neighbor0.getFaceChild( 0x4 );
			if ( group instanceof Cabinet2 && cabinet0 instanceof Cabinet2 )
				suffix0 = neighbor0 instanceof EnclosureUnit ? "V":((Cabinet2) group).large ? "D":"B";
		}

		if ( group instanceof Cabinet2 )
		{
			// A mirrored ElbowTrack or JunctionBlock neighbour reverses the order of the halves.
			// With suffix0 an underscore and suffix1 D, a shifted layer-4 cabinet gets D_ and an
			// unshifted one gets _D.
			boolean shift0 = (( neighbor0 instanceof ElbowTrack && neighbor0.side == 1 ) | ( neighbor0 instanceof JunctionBlock && neighbor0.side == 1 ));
			boolean shift1 = (( neighbor1 instanceof ElbowTrack && neighbor1.side == 1 ) | ( neighbor1 instanceof JunctionBlock && neighbor1.side == 1 ));

			String suffix = (( group.layer == 0x4 && shift1 ) | ( group.layer == 0x8 && shift0 )) ? suffix1 + suffix0:suffix0 + suffix1;
			if ( suffix.equals( "__" )) suffix = "";
			((Cabinet2) group).setSuffix( suffix, edit );
		}

		// The neighbours' cabinets receive the matching half on their own side, with the side
		// chosen by whether their model is mirrored.
		if ( cabinet0 instanceof Cabinet2 )
		{
			Cube neighbor = cabinet0.findModel();
			boolean shift = (( neighbor instanceof ElbowTrack && neighbor.side == 1 ) | ( neighbor instanceof JunctionBlock && neighbor.side == 1 ));
			((Cabinet2) cabinet0).setSuffixSide( shift ? 0x4:0x8, suffix0, edit );
		}

		if ( cabinet1 instanceof Cabinet2 )
		{
			Cube neighbor = cabinet1.findModel();
			boolean shift = (( neighbor instanceof ElbowTrack && neighbor.side == 1 ) | ( neighbor instanceof JunctionBlock && neighbor.side == 1 ));
			((Cabinet2) cabinet1).setSuffixSide( shift ? 0x8:0x4, suffix1, edit );
		}
	}

	@Override
	protected void linkCorners( Component2 group, boolean link, CompoundEdit edit )
	{
		// Links or unlinks group as a child of the corner knots along its face. A false link
		// writes null into the same slots, so one method serves both. Unknown layers are only
		// printed.
		if ( group instanceof StepPanel )
		{
			int mode = group.layer;
			// StepPanel uses slot 3 or 4 by flags bit 1, swapped between the two ends. Layers 0x14
			// and 0x24 are the face-4 ends (corners 0/6 and 5/11), 0x48 and 0x88 are the face-8
			// ends, and 0x5c and 0xac are the inner and outer corners.
			if ( mode == 0x14 )
			{
				int right = ( flags & 1 ) != 0 ? 3:4;
				corners[0].setChild( right, link ? group:null, edit );
				corners[6].setChild( right, link ? group:null, edit );
			}
			else if ( mode == 0x24 )
			{
				int right = ( flags & 1 ) != 0 ? 4:3;
				corners[5].setChild( right, link ? group:null, edit );
				corners[11].setChild( right, link ? group:null, edit );
			}
			else if ( mode == 0x48 )
			{
				int right = ( flags & 1 ) != 0 ? 3:4;
				corners[2].setChild( right, link ? group:null, edit );
				corners[8].setChild( right, link ? group:null, edit );
			}
			else if ( mode == 0x88 )
			{
				int right = ( flags & 1 ) != 0 ? 4:3;
				corners[3].setChild( right, link ? group:null, edit );
				corners[9].setChild( right, link ? group:null, edit );
			}
			else if ( mode == 0x5c )
			{
				int right = ( flags & 1 ) != 0 ? 3:4;
				corners[1].setChild( right, link ? group:null, edit );
				corners[7].setChild( right, link ? group:null, edit );
			}
			else if ( mode == 0xac )
			{
				int right = ( flags & 1 ) != 0 ? 4:3;
				corners[4].setChild( right, link ? group:null, edit );
				corners[10].setChild( right, link ? group:null, edit );
			}
			else System.out.println( "ELSE:" + group + ".face:0x" + Integer.toHexString( group.layer ));
		}
		else if ( group instanceof BoxCarLow )
		{
			int mode = group.layer;
			// BoxCarLow and SuffixPanel use slot 1 or 2 by flags bit 2, reversed on a mirrored
			// block, on the two corners that bound their face on the floor or top level.
			if ( mode == 0x11 )
			{
				int right = side == 0 ? (( flags & 2 ) != 0 ? 1:2 ):(( flags & 2 ) != 0 ? 2:1 );
				corners[0].setChild( right, link ? group:null, edit );
				corners[1].setChild( right, link ? group:null, edit );
			}
			else if ( mode == 0x12 )
			{
				int right = side == 0 ? (( flags & 2 ) != 0 ? 1:2 ):(( flags & 2 ) != 0 ? 2:1 );
				corners[6].setChild( right, link ? group:null, edit );
				corners[7].setChild( right, link ? group:null, edit );
			}
			else if ( mode == 0x41 )
			{
				int right = side == 0 ? (( flags & 2 ) != 0 ? 2:1 ):(( flags & 2 ) != 0 ? 1:2 );
				corners[1].setChild( right, link ? group:null, edit );
				corners[2].setChild( right, link ? group:null, edit );
			}
			else if ( mode == 0x42 )
			{
				int right = side == 0 ? (( flags & 2 ) != 0 ? 2:1 ):(( flags & 2 ) != 0 ? 1:2 );
				corners[7].setChild( right, link ? group:null, edit );
				corners[8].setChild( right, link ? group:null, edit );
			}
			else System.out.println( "ELSE:" + group + ".face:0x" + Integer.toHexString( group.layer ));
		}
		else if ( group instanceof SuffixPanel )
		{
			int mode = group.layer;
			if ( mode == 0x21 )
			{
				int right = side == 0 ? (( flags & 2 ) != 0 ? 2:1 ):(( flags & 2 ) != 0 ? 1:2 );
				corners[5].setChild( right, link ? group:null, edit );
				corners[4].setChild( right, link ? group:null, edit );
			}
			else if ( mode == 0x22 )
			{
				int right = side == 0 ? (( flags & 2 ) != 0 ? 2:1 ):(( flags & 2 ) != 0 ? 1:2 );
				corners[11].setChild( right, link ? group:null, edit );
				corners[10].setChild( right, link ? group:null, edit );
			}
			else if ( mode == 0x81 )
			{
				int right = side == 0 ? (( flags & 2 ) != 0 ? 1:2 ):(( flags & 2 ) != 0 ? 2:1 );
				corners[3].setChild( right, link ? group:null, edit );
				corners[4].setChild( right, link ? group:null, edit );
			}
			else if ( mode == 0x82 )
			{
				int right = side == 0 ? (( flags & 2 ) != 0 ? 1:2 ):(( flags & 2 ) != 0 ? 2:1 );
				corners[9].setChild( right, link ? group:null, edit );
				corners[10].setChild( right, link ? group:null, edit );
			}
			else System.out.println( "ELSE:" + group + ".face:0x" + Integer.toHexString( group.layer ));
		}
		else if ( group instanceof Disc )
		{
			int mode = group.layer;
			// Disc children use slot 0 on two corners per face: face 4 on corners 0 and 11, face 8
			// on 2 and 9, and the diagonal on 1 and 10.
			if ( group.layer == 0x4 )
			{
				corners[0].setChild( 0, link ? group:null, edit );
				corners[11].setChild( 0, link ? group:null, edit );
			}
			else if ( group.layer == 0x8 )
			{
				corners[2].setChild( 0, link ? group:null, edit );
				corners[9].setChild( 0, link ? group:null, edit );
			}
			else if ( group.layer == 0xc )
			{
				corners[1].setChild( 0, link ? group:null, edit );
				corners[10].setChild( 0, link ? group:null, edit );
			}
			else System.out.println( "ELSE:" + group + ".face:0x" + Integer.toHexString( group.layer ));
		}
		else if ( group instanceof F_ |
							group instanceof F2 |
							group instanceof FR )
		{
			// Parts from createParts carry layers that differ with mirroring. Face 4 gives 0x15 on
			// a normal block and 0x19 (0x15 ^ 0xc) on a mirrored one, and both land on corner 0,
			// slot 5.
			if ( group.layer == ( side == 0 ? 0x15:0x19 ))
				corners[0].setChild( 5, link ? group:null, edit );
			else if ( group.layer == ( side == 0 ? 0x25:0x29 ))
				corners[5].setChild( 5, link ? group:null, edit );
			else if ( group.layer == ( side == 0 ? 0x49:0x45 ))
				corners[2].setChild( 5, link ? group:null, edit );
			else if ( group.layer == ( side == 0 ? 0x89:0x85 ))
				corners[3].setChild( 5, link ? group:null, edit );
			else if ( group.layer == ( side == 0 ? 0x5d:0x51 ))
				corners[1].setChild( 5, link ? group:null, edit );
			else if ( group.layer == ( side == 0 ? 0xad:0xa1 ))
				corners[4].setChild( 5, link ? group:null, edit );
			else System.out.println( "ELSE:" + group + ".face:0x" + Integer.toHexString( group.layer ));
		}
	}

	@Override
	public void faceAdd( int mode, CompoundEdit edit )
	{
		// Face bits are updated first, so every check below already sees the new state.
		faceXOr( mode, edit );

		// 253 and 254 put masts at the inner corner, vertex 1 on the floor and vertex 7 at the
		// top, for each level bit that is set.
		if (( faces & 1 ) != 0 )
			onFaceAdded( 253, edit );

		if (( faces & 2 ) != 0 )
			onFaceAdded( 254, edit );

		// 245 and 249 add floor masts at vertices 0 and 2, and 246 and 250 add top masts at
		// vertices 6 and 8. Each is added only for an arm end included in mode, with 4 and 8
		// swapped on a mirrored block.
		if (( faces & 1 ) != 0 && (( side == 0 & (mode & 4) != 0 ) | ( side == 1 & (mode & 8) != 0 )))
			onFaceAdded( 245, edit );

		if (( faces & 1 ) != 0 && (( side == 0 & (mode & 8) != 0 ) | ( side == 1 & (mode & 4) != 0 )))
			onFaceAdded( 249, edit );


		if (( faces & 2 ) != 0 && (( side == 0 & (mode & 4) != 0 ) | ( side == 1 & (mode & 8) != 0 )))
			onFaceAdded( 246, edit );

		if (( faces & 2 ) != 0 && (( side == 0 & (mode & 8) != 0 ) | ( side == 1 & (mode & 4) != 0 )))
			onFaceAdded( 250, edit );


		// 241 and 242 fill all four accessory faces and both TypeBEPanels on the floor or top, for
		// each level in mode.
		if (( mode & 1 ) == 1 )
			onFaceCleared( 241, edit );

		if (( mode & 2 ) == 2 )
			onFaceCleared( 242, edit );

		// Labels use the default suffix: 252 always for the inner corner, and 52 and 200 for the
		// arm ends in mode.
		String suffix = input.getDefaultSuffix();

		onLabelSet( 252, suffix, null );

		if (( side == 0 & ( mode & 4 ) != 0 ) | ( side == 1 & ( mode & 8 ) != 0 ))
			onLabelSet( 52, suffix, edit );

		if (( side == 0 & ( mode & 8 ) != 0 ) | ( side == 1 & ( mode & 4 ) != 0 ))
			onLabelSet( 200, suffix, edit );

		updateGroupSuffix( 0xf, edit );
	}

	@Override
	protected void connectSides( Cube neighbor0, Cube neighbor1, CompoundEdit edit )
	{
		// mask0 is face 8 on a normal block and face 4 on a mirrored one, and mask1 is the other,
		// so mast layers stay on the same physical end.
		int mask0 = side == 1 ? 0x4:0x8;
		int mask1 = side == 1 ? 0x8:0x4;

		// With both neighbours, neighbor0 loses face 1, neighbor1 loses face 4, and this block
		// toggles faces 2 and 8 (10). Masts follow the neighbours' faces as 0x30 | mask | level;
		// on a normal block, 0x30 | 4 | 2 = 0x36 puts a top mast at vertex 6.
		if ( neighbor0 != null && neighbor1 != null )
		{
			neighbor0.faceRemove( 1, edit );
			neighbor1.faceRemove( 4, edit );

			faceXOr( 10, edit );

			if (( neighbor0.faces & 4 ) != 0 )
				onFaceAdded( 0x30 | mask1 | 2, edit );

			if (( neighbor0.faces & 8 ) != 0 || ( neighbor1.faces & 2 ) != 0 )
				onFaceAdded( 0x30 | mask0 | 2, edit );

			if (( neighbor1.faces & 1 ) != 0 )
				onFaceAdded( 0x30 | mask0 | 1, edit );

			onFaceAdded( 254, edit );
			onLabelSet( side == 0 ? 200:52, input.getDefaultSuffix(), edit );

			onFaceCleared( 242, edit );
			updateGroupSuffix( 0xf, edit );
		}
		else if ( neighbor0 != null )
		{
			// With only neighbor0, just its face 1 and this block's face 2 change, and masts
			// follow neighbor0's arm ends.
			neighbor0.faceRemove( 1, edit );

			faceXOr( 2, edit );

			if (( neighbor0.faces & 4 ) != 0 )
				onFaceAdded( 0x30 | mask1 | 2, edit );

			if (( neighbor0.faces & 8 ) != 0 )
				onFaceAdded( 0x30 | mask0 | 2, edit );

			onFaceAdded( 254, edit );
			onFaceCleared( 242, edit );
			updateGroupSuffix( 0xf, edit );
		}
		else if ( neighbor1 != null )
		{
			// With only neighbor1, its face 4 is removed and its corners there are handed to this
			// block before face 8 is toggled.
			neighbor1.faceRemove( 4, edit );
			neighbor1.moveCornersTo( 4, this, edit );

			faceXOr( 8, edit );

			if (( neighbor1.faces & 1 ) != 0 )
				onFaceAdded( 0x30 | mask0 | 1, edit );

			if (( neighbor1.faces & 2 ) != 0 )
				onFaceAdded( 0x30 | mask0 | 2, edit );

			onLabelSet( side == 0 ? 200:52, input.getDefaultSuffix(), edit );
		}
	}

	/**
	 * Remove module faces.
	 */
	@Override
	public void faceRemove( int mode, CompoundEdit edit )
	{
		faceXOr( mode, edit ); // remove face mode

		// Faces 4 and 8 each protect children that also touch the other end, so a layer-0xc child
		// survives removal of face 4. For faces 1 and 2 the opposite mask is 0, so every child
		// with that bit goes.
		int opposite = ( mode == 4 ? 8 : ( mode == 8 ? 4 : 0 ));

		for ( Enumeration e = getComponents(); e.hasMoreElements(); )
		{
	        Component2 c = (Component2) e.nextElement();
	        if ((( c.layer & mode ) != 0 ) && (( c.layer & opposite ) == 0 ))
	        	removeC( c, edit );
        }
	}

	@Override
	protected Component2 createChild( int mode, String prefix, CompoundEdit edit )
	{
		System.out.println( this + ".faceSet(0x" + Integer.toHexString( mode ) + ", " + prefix + ")" );

		// The prefix is a two-character code, four digits, a colon and further codes, as in
		// D_0004:X00000.
		String prefix0 = prefix.substring( 0, 2 );

		// A D_ request is dropped while any face child exists; see hasFace.
		if ( prefix0.equals( "D_" ) && hasFace( 0x330 ))
		{
			return null;
		}

		// The last six characters are examined, and any 2 among them marks a doubled part for
		// resolveFaceType.
		String last5 = prefix.substring( prefix.length() - 6 );
		boolean doubled = last5.indexOf( "2" ) != -1;

		int groupID = resolveFaceType( mode, prefix0, doubled );

		boolean link7 = prefix0.equals( "B6" );
		boolean link8 = prefix0.equals( "B7" );

		java.util.ArrayList<Component2> panels = null;

		for ( Enumeration e = getComponents(); e.hasMoreElements(); )
		{
			Component2 c = (Component2) e.nextElement();

			// Only face children whose layer shares a bit with groupID are touched. Side panels of
			// the requested B6 or B7 kind are collected for relayout, valves survive a D_ request,
			// and all others are removed.
			if (( c.layer & 0xf ) == 0 && ( c.layer & groupID ) != 0 )
			{
				if ( link8 && c instanceof SidePanelOption )
				{
					if ( panels == null ) panels = new java.util.ArrayList<Component2>();
					panels.add( c );
				}
				else if ( link7 && c instanceof SidePanel && !( c instanceof SidePanelOption ))
				{
					if ( panels == null ) panels = new java.util.ArrayList<Component2>();
					panels.add( c );
				}
				else if ( c instanceof ValveV )
				{
					if ( !prefix0.equals( "D_" ))
						removeC( c, edit );
				}
				else removeC( c, edit );
			}
		}

		// The __ code only clears the group.
		if ( prefix0.equals( "__" ))
			return null;

		// A style of 2577 adds the main option to every new child.
		boolean isL7 = input.getStyle() == 2577;
		// r and v are read only by the X_ branch; the other branches set their own rotation and
		// position.
		AxisAngle4f r = mode == 0x10 ? identityRotation:ROT_LEFT;
		Vector3f v = mode == 0x10 ? new Vector3f( vertices[0] ):new Vector3f( vertices[1] );
		Component2 childComponent = null;

		// Side panels hang at half height, on the z = 0 end (vertex 0) for 0x10 and on the x =
		// -width end (vertex 3) for 0x40, with suffix L or R. New panels join the relayout list
		// when one exists.
		if ( prefix.startsWith( "B6" ))
		{
			if (( mode & 0x10 ) != 0 )
			{
				v = new Vector3f( vertices[0].x, vertices[0].y + height / 2f, vertices[0].z );
				childComponent = new SidePanel( width + depth, 0f, depth, identityRotation, v, appearance );
				childComponent.setLayer( resolveFaceType( 0x10, prefix0, doubled ));
				childComponent.setSuffix( "L", null );
				((SidePanel) childComponent).addEndCaps( prefix, null );
				if ( isL7 ) childComponent.addOption( input.mainOption, null );
				childComponent.tag = prefix;
				addC( childComponent, edit );
				if ( panels != null ) panels.add( childComponent );
			}

			if (( mode & 0x40 ) != 0 )
			{
				v = new Vector3f( vertices[3].x, vertices[3].y + height / 2f, vertices[3].z );
				childComponent = new SidePanel( width + depth, 0f, depth, ROT_RIGHT, v, appearance );
				childComponent.setLayer( resolveFaceType( 0x40, prefix0, doubled ));
				childComponent.setSuffix( "R", null );
				((SidePanel) childComponent).addEndCaps( prefix, null );
				if ( isL7 ) childComponent.addOption( input.mainOption, null );
				childComponent.tag = prefix;
				addC( childComponent, edit );
				if ( panels != null ) panels.add( childComponent );
			}
		}
		else if ( prefix.startsWith( "B7" ))
		{
			if (( mode & 0x10 ) != 0 )
			{
				v = new Vector3f( vertices[0].x, vertices[0].y + height / 2f, vertices[0].z );
				childComponent = new SidePanelOption( width + depth, 0f, depth, identityRotation, v, appearance );
				childComponent.setLayer( resolveFaceType( 0x10, prefix0, doubled ));
				childComponent.setSuffix( "L", null );
				((SidePanelOption) childComponent).addEndCaps( prefix, null );
				if ( isL7 ) childComponent.addOption( input.mainOption, null );
				childComponent.tag = prefix;
				addC( childComponent, edit );
				if ( panels != null ) panels.add( childComponent );
			}

			if (( mode & 0x40 ) != 0 )
			{
				v = new Vector3f( vertices[3].x, vertices[3].y + height / 2f, vertices[3].z );
				childComponent = new SidePanelOption( width + depth, 0f, depth, ROT_RIGHT, v, appearance );
				childComponent.setLayer( resolveFaceType( 0x40, prefix0, doubled ));
				childComponent.setSuffix( "R", null );
				((SidePanelOption) childComponent).addEndCaps( prefix, null );
				if ( isL7 ) childComponent.addOption( input.mainOption, null );
				childComponent.tag = prefix;
				addC( childComponent, edit );
				if ( panels != null ) panels.add( childComponent );
			}
		}
		else if ( prefix.startsWith( "TH" ))
		{
			// p is vertex 0 in world space; its height decides whether the hub parts get a full
			// shape update.
			Point3f p = new Point3f( vertices[0] );
			transform.transform( p );

			if (( mode & 0x10 ) != 0 )
			{
				v = new Vector3f( vertices[0] );
				childComponent = new DualHubPart( width + depth, height, depth, identityRotation, v, appearance );
				childComponent.setLayer( resolveFaceType( 0x10, prefix0, doubled ));
				// Codes are rewritten before building: THEE becomes THR_ on face 0x10 and THL_ on
				// 0x40, and THED becomes THLR on both.
				String s = prefix.replaceAll( "THEE", "THR_" ).replaceAll( "THED", "THLR" );
				((DualHubPart) childComponent).buildFromCode( s, null );
				if ( isL7 ) childComponent.addOption( input.mainOption, null );
				childComponent.tag = prefix;
				addC( childComponent, edit );

				// True when p.y is at least 1400.
				if ( !( p.y < 1400f ))
					((DualHubPart) childComponent).updateShape( true );
			}

			if (( mode & 0x40 ) != 0 )
			{
				// The second hub sits width minus 10.6 along x from vertex 2.
				v = new Vector3f( vertices[2].x + ( width - 10.6f ), vertices[2].y, vertices[2].z );
				childComponent = new DualHubPart( width + depth, height, depth, ROT_LEFT, v, appearance );
				childComponent.setLayer( resolveFaceType( 0x40, prefix0, doubled ));
				String s = prefix.replaceAll( "THEE", "THL_" ).replaceAll( "THED", "THLR" );
				((DualHubPart) childComponent).buildFromCode( s, null );
				if ( isL7 ) childComponent.addOption( input.mainOption, null );
				childComponent.tag = prefix;
				addC( childComponent, edit );

				if ( !( p.y < 1400f ))
					((DualHubPart) childComponent).updateShape( true );
			}
		}
		else if ( prefix.startsWith( "V_" ))
		{
			if (( mode & 0x10 ) != 0 )
			{
				// Valves stand at vertex 5 and vertex 4, both on the x = depth side, and are 3.1
				// shorter than width plus depth.
				v = new Vector3f( vertices[5] );
				childComponent = new ValveV( width + depth - 3.1f, height, depth, identityRotation, v, appearance );
				childComponent.setLayer( resolveFaceType( 0x10, prefix0, doubled ));
				if ( isL7 ) childComponent.addOption( input.mainOption, null );
				childComponent.tag = prefix;
				addC( childComponent, edit );
			}

			if (( mode & 0x40 ) != 0 )
			{
				v = new Vector3f( vertices[4] );
				childComponent = new ValveV( width + depth - 3.1f, height, depth, ROT_LEFT, v, appearance );
				childComponent.setLayer( resolveFaceType( 0x40, prefix0, doubled ));
				if ( isL7 ) childComponent.addOption( input.mainOption, null );
				childComponent.tag = prefix;
				addC( childComponent, edit );
			}
		}
		else if ( prefix.startsWith( "D_" ))
		{
			// Characters 4 and 5 are parsed as a decimal face number, so D_0004 gives 4 and D_0008
			// gives 8.
			int oldValidatedFace = Integer.parseInt( prefix.substring( 4, 6 ));

			// Face 4 without this block's own face bit 4 is handed to the partner cube as face 8.
			if ( oldValidatedFace == 0x4 && ( faces & 0x4 ) == 0 )
			{
				Cube n = input.findPartner( this, 0x4, 0x8 );
				if ( n != null )
					n.createChild( mode, "D_0008:X00000", edit );
			}
			else
			{
				for ( Enumeration e = getComponents(); e.hasMoreElements(); )
				{
					Component2 c = (Component2) e.nextElement();

					if ( c instanceof Cabinet2 )
					{
						// Each cabinet on that face becomes a disc, except that a face-8 cabinet
						// is kept while the partner has face children.
						if (( c.layer & oldValidatedFace ) != 0 )
						{
							if (( c.layer & 0x8 ) != 0 )
							{
								Cube n = input.findPartner( this, 8, 4 );
								if ( n != null && n.hasFace( 0x330 ))
									continue;
							}

							removeC( c, edit );

							// nf is 0xc for diagonal cabinets; otherwise it is the physical end
							// after mirroring. It selects vertex 0, 2 or 1, the offset and the
							// disc rotation. A layer-4 cabinet on a normal block gives vertex 0,
							// dx 3, dz 0 and rotation (270, 0, 90).
							int nf = (( c.layer & 0xc ) == 0xc ) ? 0xc : (( this.side == 0 && ( c.layer & 0x4 ) != 0 ) | ( this.side == 1 && ( c.layer & 0x8 ) != 0 )) ? 0x4:0x8;
							// This local side is a vertex index and hides the field, which is why
							// the line above reads this.side.
							int side = nf == 0x4 ? 0:nf == 0x8 ? 2:1;
							float dx = nf == 0xc ? -8.485284f:nf == 0x4 ? 3f:0;
							float dz = nf == 0xc ? -8.485284f:nf == 0x4 ? 0f:3f;
							float thickness = this.depth;

							// The diagonal face is wider, so its thickness is passed through
							// roundDepth.
							if ( nf == 0xc )
								thickness = roundDepth( thickness );

							// The disc is as tall as the block and 4 thinner than the computed
							// thickness.
							childComponent = new Disc( height, thickness - 4 );
							childComponent.setRotationDegrees( 270,
																																									0,
																																									nf == 0x4 ? 90:nf == 0x8 ? 0:45 );
							childComponent.setPosition( vertices[side].x + dx, vertices[side].y, vertices[side].z + dz );

							childComponent.setLayer( c.layer );
							if ( isL7 ) childComponent.addOption( input.mainOption, null );
							addC( childComponent, edit );
						}
					}
				}
				input.refresh();
			}
		}
		else if ( prefix.startsWith( "S2" ))
		{
			int oldValidatedFace = Integer.parseInt( prefix.substring( 4, 6 ));

			// S2 is the reverse of D_: discs on the face become Cabinet2 children 8 thicker than
			// the depth, with offsets only on the diagonal, and setSide sets their suffix before
			// they are added.
			if ( oldValidatedFace == 0x4 && ( faces & 0x4 ) == 0 )
			{
				Cube n = input.findPartner( this, 0x4, 0x8 );
				if ( n != null )
					n.createChild( mode, "S20008:X00000", edit );
			}
			else
			{
				for ( Enumeration e = getComponents(); e.hasMoreElements(); )
				{
					Component2 c = (Component2) e.nextElement();

					if ( c instanceof Disc )
					{
						if (( c.layer & oldValidatedFace ) != 0 )
						{
							removeC( c, edit );

							float dx, dz, thickness;

							int nf = (( c.layer & 0xc ) == 0xc ) ? 0xc : (( this.side == 0 && ( c.layer & 0x4 ) != 0 ) | ( this.side == 1 && ( c.layer & 0x8 ) != 0 )) ? 0x4:0x8;
							int side = nf == 0x4 ? 0:nf == 0x8 ? 2:1;

							dx = nf == 0xc ? -10.606606f:0;
							dz = nf == 0xc ? -10.606606f:0;
							thickness = this.depth;

							if ( nf == 0xc )
								thickness = roundDepth( thickness );

							childComponent = new Cabinet2( 0f, height, thickness + 8, null, null, appearance );
							childComponent.setRotationDegrees( 0,
																																									nf == 0x4 ? 0:nf == 0x8 ? 270:315,
																																									0 );
							childComponent.setPosition( vertices[side].x + dx, vertices[side].y, vertices[side].z + dz );

							childComponent.setLayer( c.layer );
							setSide( (Cabinet2) childComponent, edit );
							if ( isL7 ) childComponent.addOption( input.mainOption, null );
							addC( childComponent, edit );
						}
					}
				}
				input.refresh();
			}
		}
		else if ( prefix.startsWith( "X_" ))
		{
			// X_ adds a BaseBlock at the default rotation and position, with mode as its layer.
			childComponent = new BaseBlock( width, height, depth, r, v );
			childComponent.setLayer( mode );
			addC( childComponent, edit );
		}

		// Kept and new side panels are spaced over the height together.
		if ( panels != null )
			layoutFaces( 0xf00, panels, edit );

		return childComponent;
	}

	private void layoutFaces( int groupID, java.util.ArrayList<Component2> faces, CompoundEdit edit )
	{
		// Mask 0xf00 splits the panels by bit 0x100 into two groups, each laid out on its own; any
		// other groupID lays out the list as given.
		if ( groupID == 0xf00 )
		{
			java.util.ArrayList<Component2> panels1 = new java.util.ArrayList<Component2>();
			java.util.ArrayList<Component2> panels0 = new java.util.ArrayList<Component2>();

			for ( int i=0; i<faces.size(); i++ )
			{
				Component2 c = faces.get( i );
				if (( c.layer & 0x100 ) != 0 )
					panels1.add( c );
				else
					panels0.add( c );
			}

			if ( panels1.size() > 0 )
				layoutFaces( 0x300, panels1, edit );

			if ( panels0.size() > 0 )
				layoutFaces( 0xc00, panels0, edit );

			return;
		}

		// Slots are 30 apart. With integer arithmetic, divs = height / 30, maxSlots = (divs - 1) /
		// 2 and the first slot is (divs / (s + 1)) * 30. For height 720 and two panels: divs 24,
		// maxSlots 11 and first 240, so the panels move to y 240 and 480.
		float height = this.height;
		int max = (int) height;
		int s = faces.size();
		int divs = max / 30;
		int maxSlots = ( divs - 1 ) / 2;

		// space out panels evenly

		int first = (int) ( divs / ( s + 1 )) * 30;

		// When there are more panels than slots, those from index maxSlots on are removed and the
		// rest keep their place.
		if ( s <= maxSlots )
			for ( int i=0; i<s; i++ )
			{
				Component2 c = (Component2) faces.get( i );
				// translate is relative, so the current y is subtracted to reach the absolute slot
				// height.
				c.translate( 0,
																				( first * ( i+1 )) - c.position.y,
																				0, null );

			}
		else for ( int i=maxSlots; i<s; i++ )
			removeC( (Component2) faces.get( i ), edit );
	}

	/**
	 * B6 and B7 map 0x50 to both panel groups (0xf00), 0x10 and 0x20 to 0x300, and other modes to
	 * 0xc00. V_ maps 0x10 to 0x20 and anything else to 0x80. D_ and __ cover 0xff0, and other
	 * codes keep mode.
	 */
	private int resolveFaceType( int mode, String prefix, boolean doubled )
	{
		return prefix.equals( "B6" ) | prefix.equals( "B7" ) ?
												( mode == 0x50 ? 0xf00 : (( mode == 0x10 ) | ( mode == 0x20 )) ? 0x300:0xc00 ):
												prefix.equals( "V_" ) ? ( mode == 0x10 ? 0x20 : 0x80 ):
												prefix.equals( "D_" ) | prefix.equals( "__" ) ? 0xff0:mode;
	}

	@Override
	public void updateGroupSuffix( int mode, CompoundEdit edit )
	{
		// Floor (bit 1) and top (bit 2) TypeBEPanel layers are gathered into separate masks; a
		// panel with both bits counts as floor only.
		int validFaces1 = 0;
		int validFaces2 = 0;

		for ( Enumeration e = getComponents(); e.hasMoreElements(); )
		{
			Component2 c = (Component2) e.nextElement();
			if ( c instanceof TypeBEPanel )
			{
				if (( c.layer & 1 ) != 0 )
					validFaces1 |= c.layer;
				else if (( c.layer & 2 ) != 0 )
					validFaces2 |= c.layer;
			}
		}

		// 0xf1 and 0xf2 pair each mask with its level and all accessory bits.
		setFaceSuffix( 0xf1, validFaces1, edit );
		setFaceSuffix( 0xf2, validFaces2, edit );
	}

	@Override

	public void setFaceSuffix( int topBit, int validFaceBits, CompoundEdit edit )
	{
		for ( Enumeration e = getComponents(); e.hasMoreElements(); )
		{
			Component2 c = (Component2) e.nextElement();

			// A suffix panel qualifies when all its layer bits lie in topBit. It gets H only if
			// those bits are also all valid and it is at least 810 wide; otherwise its suffix is
			// cleared.
			if ( c instanceof SuffixPanel && (( c.layer & topBit ) == c.layer ))
			{
				if (( c.layer & validFaceBits ) == c.layer )
					c.setSuffix( c.width < 810 ? null:"H", edit );
				else
					c.setSuffix( null, edit );
			}
			else if ( c instanceof Mast && ( c.layer & topBit ) != 0 )
			{
				int validate = 0;

				// Only inner-corner masts, with both 4 and 8 set, change. No valid accessory bits,
				// or all four, clears the suffix; a mix gives H_ when the mast depth is at least
				// 772.
				if (( c.layer & 0xc ) == 0xc )
				{
					if ((( validFaceBits & 0xf0 ) == 0 || ( validFaceBits & 0xf0 ) == 0xf0 ))
						c.setSuffix( null, edit );
					else
						c.setSuffix( c.depth < 772 ? null:"H_", edit );
				}
			}
		}
	}

	@Override
	protected void onFaceAdded( int face, CompoundEdit edit )
	{
		boolean isL7 = input.getStyle() == 2577;

		// faceSide tests the inner corner 0xc before 4 or 8. It fixes the floor vertex (0, 2 or
		// 1), which bit 2 moves to the top by adding 6, and the angle (0, 270 or 315). For 254
		// (0xfe) this gives the inner corner, vertex 7, angle 315, thickness roundDepth(depth) and
		// offsets of -7.7781773 on x and z.
		int faceSide = ( face & 0xc ) == 0xc ? 0xc : ( face & 0x4 ) == 0x4 ? 0x4 : ( face & 0x8 ) == 0x8 ? 0x8 : 0;
		float depth = 0;

		int side = faceSide == 4 ? 0:faceSide == 0x8 ? 2:1;

		if (( face & 2 ) == 2 )
			side += 6;

		int angle = faceSide == 4 ? 0:faceSide == 8 ? 270:315;

		float thickness = this.depth;

		if ( faceSide == 0xc )
			thickness = roundDepth( thickness );

		float dx = faceSide == 0xc ? -7.7781773f:faceSide == 0x4 ? 4f:0;
		float dz = faceSide == 0xc ? -7.7781773f:faceSide == 0x8 ? 4f:0;

		// The mast is 8 shorter than the thickness.
		Component2 childComponent = new Mast( thickness - 8 );
		childComponent.setRotationDegrees( 0, angle, 0 );
		childComponent.setPosition( vertices[side].x + dx, vertices[side].y, vertices[side].z + dz );

		// Arm-end layers swap 4 and 8 on a mirrored block, while the inner corner keeps both bits.
		childComponent.setLayer( faceSide == 0xc ? ( face & 0xf ):( this.side == 1 ? ( face & 0xf ) ^ 0xc:( face & 0xf )));
		addC( childComponent, edit );
	}

	@Override
	public void onFaceCleared( int mode, CompoundEdit edit )
	{
		// Bit 2 selects the top level by shifting every vertex index by 6.
		int cIndex = ( mode & 2 ) != 0 ? 6:0;
		int sign0, sign1;

		Component2 childComponent;

		// The 0x10 box car sits at vertex 0, nudged 1 along x. The 0x20 suffix panel sits at
		// vertex 5, the turned 0x40 box car at vertex 2, and the 0x80 suffix panel at vertex 3.
		// The nudge signs follow flags bit 2.
		if (( mode & 0x10 ) != 0 )
		{
			sign0 = ( flags & 2 ) != 0 ? 1:-1;

			childComponent = new BoxCarLow( width );
			childComponent.setPosition( vertices[cIndex].x + sign0,
																				vertices[cIndex].y, vertices[cIndex].z );
			childComponent.setLayer( mode & 0x13 );
			addC( childComponent, edit );
		}

		if (( mode & 0x20 ) != 0 )
		{
			sign1 = ( flags & 2 ) != 0 ? -1:1;

			childComponent = new SuffixPanel( width + depth, depth );
			childComponent.setPosition( vertices[cIndex + 5].x - sign1,
																				vertices[cIndex + 5].y, vertices[cIndex + 5].z );
			childComponent.setLayer( mode & 0x23 );
			addC( childComponent, edit );
		}

		// A TypeBEPanel fills the 0x10/0x20 side unless exactly one of the two bits is requested.
		// 241 (0xf1) requests both and adds it; 0x51 requests only 0x10 and does not. Its layer
		// keeps the level bits and adds 0x30.
		if (( mode & 0x30 ) == 0x30 | ( mode & 0x30 ) == 0 )
		{
			childComponent = new TypeBEPanel( width + depth, 0f, depth, identityRotation,
																																							new Vector3f( vertices[0 + cIndex] ), appearance, "L" );
			childComponent.setLayer( ( mode & 3 ) | 0x30 );
			addC( childComponent, edit );
		}

		if (( mode & 0x40 ) != 0 )
		{
			sign1 = ( flags & 2 ) != 0 ? -1:1;
			childComponent = new BoxCarLow( width );
			childComponent.setPosition( vertices[cIndex + 2].x,
																				vertices[cIndex + 2].y, vertices[cIndex + 2].z + sign1 );
			childComponent.setRotationDegrees( 0,
																																			90,
																																			180 );
			childComponent.setLayer( mode & 0x43 );
			addC( childComponent, edit );
		}

		if (( mode & 0x80 ) != 0 )
		{
			sign0 = ( flags & 2 ) != 0 ? 1:-1;

			childComponent = new SuffixPanel( width + depth, depth );
			childComponent.setRotationDegrees( 0,
																																			90,
																																			180 );
			childComponent.setPosition( vertices[cIndex + 3].x,
																				vertices[cIndex + 3].y, vertices[cIndex + 3].z - sign0 );
			childComponent.setLayer( mode & 0x83 );
			addC( childComponent, edit );
		}

		// Same rule for the 0x40/0x80 side, placed at vertex 3 with a quarter-turn rotation and
		// layer level | 0xc0.
		if (( mode & 0xc0 ) == 0xc0 | ( mode & 0xc0 ) == 0 )
		{
			childComponent = new TypeBEPanel( width + depth, 0f, depth, ROT_RIGHT,
																																							new Vector3f( vertices[3 + cIndex] ), appearance, "R" );
			childComponent.setLayer( ( mode & 3 ) | 0xc0 );
			addC( childComponent, edit );
		}
	}

	@Override
	protected void onLabelSet( int mode, String prefix, CompoundEdit edit )
	{
		// faceSide selects the floor vertex pair: face 4 uses 0 and 5, face 8 uses 2 and 3, and
		// the inner diagonal uses 1 and 4.
		int faceSide = ( mode & 0xc ) == 0xc ? 0xc :( mode & 0x4 ) == 0x4 ? 0x4 :( mode & 0x8 ) == 0x8 ? 0x8:0;
		float x = faceSide == 0xc ? 10.6f:0f;

		int side = faceSide == 4 ? 0:faceSide == 8 ? 2:1;
		int side0 = faceSide == 4 ? 5:faceSide == 8 ? 3:4;

		Component2 group;

		if ( faceSide == 4 )
		{
			// Each end of the pair gets a step panel offset by 3 or 5 according to flags bit 1,
			// with the two values swapped between the ends.
			if (( mode & 0x14 ) == 0x14 )
			{
				int z = (( flags & 1 ) != 0 ? 3:5 );
				group = new StepPanel( height );
				group.setRotationDegrees( -90,
																				0,
																				0 );
				group.setPosition( vertices[side].x - z,
																				vertices[side].y, vertices[side].z );
				group.setLayer( 0x14 );
				addC( group, edit );
			}

			if (( mode & 0x24 ) == 0x24 )
			{
				int z = (( flags & 1 ) != 0 ? 5:3 );
				group = new StepPanel( height );
				group.setRotationDegrees( -90,
																				0,
																				180 );
				group.setPosition( vertices[side0].x + z,
																				vertices[side0].y, vertices[side0].z );
				group.setLayer( 0x24 );
				addC( group, edit );
			}
		}

		if ( faceSide == 8 )
		{
			if (( mode & 0x48 ) == 0x48 )
			{
				int x0 = (( flags & 1 ) != 0 ? 3:5 );
				group = new StepPanel( height );
				group.setRotationDegrees( -90,
																				0,
																				270 );
				group.setPosition( vertices[side].x,
																				vertices[side].y, vertices[side].z - x0 );
				group.setLayer( 0x48 );
				addC( group, edit );
			}

			if (( mode & 0x88 ) == 0x88 )
			{
				int z = (( flags & 1 ) != 0 ? 5:3 );
				group = new StepPanel( height );
				group.setRotationDegrees( -90,
																				0,
																				-270 );
				group.setPosition( vertices[side0].x,
																				vertices[side0].y, vertices[side0].z + z );
				group.setLayer( 0x88 );
				addC( group, edit );
			}
		}

		if ( faceSide == 0xc )
		{
			// The angle is 315 whenever all 0x5c bits are present, so with 252 both diagonal
			// panels are turned to 315.
			int face = (( mode & 0x5c ) == 0x5c ? 315 : 135 );

			if (( mode & 0x5c ) == 0x5c )
			{
				// With flags bit 1 set, the first panel moves -SQRT_HALF * 18 (about -12.728) and
				// the second -SQRT_HALF * 10 (about -7.071) on both x and z.
				float dxz = -SQRT_HALF * ( 15 + (( flags & 1 ) != 0 ? 3:5 ));

				group = new StepPanel( height );
				group.setRotationDegrees( -90,
																				0,
																				face );
				group.setPosition( vertices[side].x + dxz,
																				vertices[side].y, vertices[side].z + dxz );
				group.setLayer( 0x5c );
				addC( group, edit );
			}

			if (( mode & 0xac ) == 0xac )
			{
				float dxz = -SQRT_HALF * ( 15 - (( flags & 1 ) != 0 ? 5:3 ));

				group = new StepPanel( height );
				group.setRotationDegrees( -90,
																				0,
																				face );
				group.setPosition( vertices[side0].x + dxz,
																				vertices[side0].y, vertices[side0].z + dxz );
				group.setLayer( 0xac );
				addC( group, edit );
			}
		}

		// Bits 4 or 8 add a cabinet or a disc according to the prefix; an empty prefix adds
		// neither.
		if (( mode & 0xc ) != 0 )
		{

			float thickness = this.depth;

			if ( faceSide == 0xc )
				thickness = roundDepth( thickness );

			int face = mode & 0xc;

			// A D_ request on face 4 becomes S20004:X00000 while face children exist.
			if ( faceSide == 0x4 && prefix.startsWith( "D_" ) && hasFace( 0x330 ))
				prefix = "S20004:X00000";

			if ( prefix.startsWith( "S2" ))
			{
				float dx = faceSide == 0xc ? -10.606606f:0f;
				float dz = faceSide == 0xc ? -10.606606f:0f;

				// Cabinet variant and disc layer swap 4 and 8 on a mirrored block, except on the
				// inner diagonal.
				Component2 childComponent = new Cabinet2( 0f, height, thickness + 8, null, null, appearance );
				childComponent.setRotationDegrees( 0,
																																								faceSide == 0x4 ? 0:faceSide == 0x8 ? 270:315,
																																								0 );
				childComponent.setPosition( vertices[side].x + dx, vertices[side].y, vertices[side].z + dz );
				((Cabinet2) childComponent).setVariant( this.side == 1 && faceSide != 0xc ? face ^ 0xc:face, this.side == 1 );
				addC( childComponent, edit );
			}
			else if ( prefix.startsWith( "D_" ))
			{
				float dx = faceSide == 0xc ? -8.485284f:faceSide == 0x4 ? 3f:0;
				float dz = faceSide == 0xc ? -8.485284f:faceSide == 0x4 ? 0f:3f;

				Component2 childComponent = new Disc( height, thickness - 4 );
				childComponent.setRotationDegrees( 270,
																																								0,
																																								faceSide == 0x4 ? 90:faceSide == 0x8 ? 0:45 );
				childComponent.setPosition( vertices[side].x + dx, vertices[side].y, vertices[side].z + dz );
				childComponent.setLayer( this.side == 1 && faceSide != 0xc ? face ^ 0xc:face );
				addC( childComponent, edit );
			}
		}
	}

	/**
	 * Builds face parts by reflection for the one or two faces selected by mode. The first two
	 * prefix characters name a class in this package, which must have a (float, float, float,
	 * AxisAngle4f, Vector3f) constructor; reflection failures are printed and add nothing.
	 */
	protected void createParts( int mode, String prefix, CompoundEdit edit )
	{
		// Uses the same vertex pairs as onLabelSet; parts on the inner diagonal are pulled in by
		// 10.6 on x and z.
		int faceSide = (( mode & 0xc ) == 0xc ) ? 0xc : ( mode & 0x4 ) == 0x4 ? 0x4 : ( mode & 0x8 ) == 8 ? 8 : 0;
		float x = faceSide == 0xc ? 10.6f:0f;

		int side = faceSide == 4 ? 0:faceSide == 8 ? 2:1;
		int side0 = faceSide == 4 ? 5:faceSide == 8 ? 3:4;

		// Rotations per face: identity and flip for face 4, left and right for face 8, and the
		// input defaults for the diagonal.
		AxisAngle4f rotation = faceSide == 4 ? identityRotation:faceSide == 8 ? ROT_LEFT:input.defaultAngleA;
		AxisAngle4f rotation0 = faceSide == 4 ? flipRotation:faceSide == 8 ? ROT_RIGHT:input.defaultAngleB;

		String prefix0 = prefix.substring( 0, 2 );
		// Characters 2 to 5 give the part height, so F_0720 gives 720. This parse runs before the
		// try, so a bad number propagates as NumberFormatException.
		float faceHeight = Integer.parseInt( prefix.substring( 2, 6 ));

		try
		{
			// the module class is named by the first two characters of the prefix
			java.lang.reflect.Constructor c = Class.forName( "net.raltaren.system." + prefix0 ).getConstructor( new Class[] { float.class, float.class, float.class, AxisAngle4f.class, Vector3f.class } );
			Component2 childComponent;

			if (( mode & 0x50 ) != 0 )
			{
				childComponent = (Component2) c.newInstance( new Object[] { new Float( 0f ), new Float( faceHeight ),
																																																	new Float( 0f ), rotation,
																																																	new Vector3f( vertices[side].x - x, vertices[side].y,
																																																					vertices[side].z - x ) } );
				// Mode 52 (0x34) on face 4 gives (0x34 & 0x1c) | 1 = 0x15, and 0x19 on a mirrored
				// block.
				int layer = faceSide == 4 ? ( mode & 0x1c ) | 0x1 : faceSide == 8 ? ( mode & 0x4c ) | 0x1 : ( mode & 0x5c ) | 0x1;
				childComponent.setLayer( this.side == 1 ? layer ^ 0xc:layer );
				addC( childComponent, edit );
			}

			if (( mode & 0xa0 ) != 0 )
			{
				childComponent = (Component2) c.newInstance( new Object[] { new Float( 0f ), new Float( faceHeight ),
																																																	new Float( 0f ), rotation0,
																																																	new Vector3f( vertices[side0].x - x, vertices[side0].y,
																																																					vertices[side0].z - x ) } );
				// The second part of mode 52 gives (0x34 & 0x2c) | 1 = 0x25, which linkCorners
				// puts on corner 5.
				int layer = faceSide == 4 ? ( mode & 0x2c ) | 0x1 : faceSide == 8 ? ( mode & 0x8c ) | 0x1 : ( mode & 0xac ) | 0x1;
				childComponent.setLayer( this.side == 1 ? layer ^ 0xc:layer );
				addC( childComponent, edit );
			}
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
	}

	@Override
	public void loadChildren( String prefix, CompoundEdit edit )
	{
		// Only a block whose y equals the parsed height rebuilds its parts; F_0720 matches y 720
		// exactly.
		float faceHeight = Integer.parseInt( prefix.substring( 2, 6 ));

		if ( position.y == faceHeight )
		{
			for ( Enumeration e = getComponents(); e.hasMoreElements(); )
			{
				Component2 c = (Component2) e.nextElement();
	        	// Old F_, F2 and FR parts are removed first, so the rebuilt set replaces rather
	        	// than adds to them.
	        	if ( c instanceof F_ | c instanceof F2 | c instanceof FR )
	        		removeC( c, edit );
	        }

			// Uses the same face masks as reset: 52 and 200 for open arm ends, swapped when
			// mirrored, and 252 for the diagonal.
			if ( ( side == 0 && ( faces & 4 ) != 0 ) | ( side == 1 && ( faces & 8 ) != 0 ))
				createParts( 52, prefix, edit );

			if ( ( side == 0 && ( faces & 8 ) != 0 ) | ( side == 1 && ( faces & 4 ) != 0 ))
				createParts( 200, prefix, edit );

			createParts( 252, prefix, edit );
		}
	}

	@Override
	public void removeC( Component2 c, CompoundEdit edit )
	{
		// Removing a TypeBEPanel changes the valid face bits, so suffixes are recomputed, but only
		// when the change is being recorded.
		super.removeC( c, edit );

		if ( edit != null && c instanceof TypeBEPanel )
			updateGroupSuffix( 0xf, edit );
	}

	private float roundDepth( float d )
	{
		// Rounds 14.14214 times d to one decimal: d = 100 gives 141.4, and d = 80.5 gives
		// round(1138.44) / 10 = 113.8.
		return (float) Math.round( 14.14214f * d ) / 10f;
	}

	@Override
	public void resize( float dx, float dy, float dz, CompoundEdit edit )
	{
		// Width changes return at once, and a zero change does nothing.
		if ( dx != 0 )
			return; // keep width static

		if ( dx == 0 && dy == 0 && dz == 0 )
			return;

		super.resize( dx, dy, dz, edit );

		// Every corner knot is placed again from the current vertices.
		for ( int i=0; i<faceCount; i++ )
			updateCorner( i );

		if ( childGroup != null )
		{
			// For a height change, top-level children (bit 2) move up by dy. Floor-level side
			// panels are gathered and laid out again, and other floor-level face children stretch
			// by dy.
			if ( dy != 0 )
			{
				java.util.ArrayList<Component2> panels = null;

				for ( Enumeration e = childGroup.getAllChildren(); e.hasMoreElements(); )
				{
					Component2 c = (Component2) e.nextElement();

					if ( (c.layer & 0x2) != 0 )
						c.translate( 0, dy, 0, null );

					if (( c.layer & 0x3 ) == 0 )
					{
						if (( c.layer & 0xf00 ) != 0 )
						{
							if ( panels == null )
								panels = new java.util.ArrayList<Component2>();

							panels.add( c );
						}
						else if (( c.layer & 0xfc ) != 0 )
							c.resize( 0, dy, 0 );
					}
				}
				if ( panels != null )
					layoutFaces( 0xf00, panels, edit );
			}

			if ( dx != 0 )
			{
				for ( Enumeration e = childGroup.getAllChildren(); e.hasMoreElements(); )
				{
					Component2 c = (Component2) e.nextElement();

					if ( (c.layer & 0xc ) == 0xc )
						c.translate( 0, 0, dx, null );
					else if (( c.layer & 0xc8 ) != 0 )
						c.translate( -dx, 0, dx, null );

					if (( c.layer & 0xf0 ) != 0 && ( c.layer & 0xc ) == 0 )
					{
						c.resize( dx, 0, 0 );

						if ( ( c.layer & 0xc0 ) != 0 && ( c.layer & 0xf ) == 0 )
							c.translate( dx, 0, 0, null );
					}
					else if (( c.layer & 0xf00 ) != 0 )
					{
						c.resize( dx, 0, 0 );
						if ( ( c.layer & 0xc00 ) != 0 )
							c.translate( -dx, 0, dx, null );
					}
				}
			}

			if ( dz != 0 )
			{
				for ( Enumeration e = childGroup.getAllChildren(); e.hasMoreElements(); )
				{
					Component2 c = (Component2) e.nextElement();

					// For a depth change, parts on face 0x20 without 0x10 shift along x, and parts
					// on 0x80 shift along z. Pieces only on 0x20 or 0x80 stretch in x; a 0x30 or
					// 0xc0 pair stretches in x and z; inner-diagonal pieces stretch in z by
					// roundDepth(dz); single arm-end pieces stretch by dz.
					if (( c.layer & 0x20 ) != 0 && ( c.layer & 0x10 ) == 0 )
						c.translate( dz, 0, 0, null ); // x-translate only

					if (( c.layer & 0x80 ) != 0 )
						c.translate( 0, 0, dz, null ); // z-translate

					if (( c.layer & 0xa0 ) != 0 && ( c.layer & 0x50 ) == 0 && ( c.layer & 0xc ) == 0 )
					{
						c.resize( dz, 0, 0 );

						if ( ( c.layer & 0x80 ) != 0 && ( c.layer & 0x3 ) == 0 )
							c.translate( dz, 0, 0, null );
					}
					else if (( (c.layer & 0x30) == 0x30 ) | ( (c.layer & 0xc0) == 0xc0 ))
						c.resize( dz, 0, dz );
					else if (( c.layer & 0xc ) == 0xc && ( c.layer & 0xf0 ) == 0 )
						c.resize( 0, 0, roundDepth( dz ));
					else if (( c.layer & 0xc ) != 0 && ( c.layer & 0xf0 ) == 0 )
						c.resize( 0, 0, dz );

					if (( c.layer & 0xf00 ) != 0 )
					{
						c.resize( dz, 0, dz );
						if ( ( c.layer & 0xc00 ) != 0 )
							c.translate( 0, 0, dz, null );
					}
				}
			}

			// Part sizes changed, and setFaceSuffix compares widths and depths, so suffixes are
			// recomputed.
			if ( dz != 0 || dx != 0 )
				updateGroupSuffix( 0xf, edit );
		}
	}

	@Override
	public boolean canAccept( float y, int mode )
	{
		// Delegates to the static height check.
		return isValidHeight( y, mode );
	}

	public static boolean isValidHeight( float y, int mode )
	{
		// Bits are tested in order and exclusively: 0x10 allows only five exact heights and
		// ignores the others, 0x100 allows 210 to 870 inclusive, and 0x1000 allows 210 to 6000.
		// Without these bits the result is false.
		if (( mode & 0x10 ) != 0 )
		{
			if (( y == 210f ) | ( y == 340f ) | ( y == 430f ) | ( y == 600f ) | ( y == 690f ) )
				return true;
		}
		else if (( mode & 0x100 ) != 0 )
		{
			if ( !( y < 210 ) && !( y > 870 ) )
				return true;
		}
		else if (( mode & 0x1000 ) != 0 )
		{
			if ( !( y < 210 ) && !( y > 6000 ) )
				return true;
		}
		return false;
	}


	@Override
	public boolean canAttach( float y, int mode )
	{
		// Same pattern, but the ranges also require a multiple of 30: 0x100 allows 180 to 1080 and
		// 0x1000 allows 90 to 6000, so 750 passes and 755 fails.
		if (( mode & 0x10 ) != 0 )
		{
			if ((y == 180f ) | ( y == 270f ) | ( y == 360f ) | ( y == 450f ) | ( y == 540f ) | ( y == 720f ) )
				return true;
		}
		else if (( mode & 0x100 ) != 0 )
		{
			if ( !( y < 180 ) && !( y > 1080 ) && y % 30 == 0 )
				return true;
		}
		else if (( mode & 0x1000 ) != 0 )
		{
			if ( !( y < 90 ) && !( y > 6000 ) && y % 30 == 0 )
				return true;
		}
		return false;
	}

	@Override
	public boolean isInside( float y, int mode )
	{
		if (( mode & 0x10 ) != 0 )
		{
			// Under 0x10, only the two widths that getNames labels are inside.
			if ( ( y == 413.1f ) | ( y == 667.7f ))
				return true;
		}
		else if (( mode & 0x100 ) != 0 )
		{
			if ( !( y < 270 ) && !( y > 1170 ) )
				return true;
		}
		else if (( mode & 0x1000 ) != 0 )
		{
			if ( !( y < 270 ) && !( y > 6000 ) )
				return true;
		}
		return false;
	}
}
