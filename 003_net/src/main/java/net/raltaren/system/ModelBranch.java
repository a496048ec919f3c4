/*
 * Builds and drives one scene-graph model whose parts all sit under a single Switch: PolygonShape
 * faces, MovablePart strips and BoxHandle outlines. Parts are appended in call order, so each
 * child's index is its insertion position. A BitSet mask marks which children to show, and
 * setDetailLevel rewrites it so that at most one BoxHandle from index 6 onward stays visible,
 * chosen by mode. Vertex and appearance updates go out to the children by type. Picking climbs the
 * parent chain to an AbstractCube and routes the hit by the mode string from Appearances, and
 * updateTransforms changes MovablePart transforms in place and pushes each one into its
 * TransformGroup.
 */
package net.raltaren.system;

import java.util.ArrayList;
import java.util.BitSet;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

public class ModelBranch extends BranchGroup {
    private static final long serialVersionUID = 0L;
    /**
     * Parent of every face, strip and outline this branch creates; the child indices used by the
     * mask and by findChildIndex are positions in this node.
     */
    Switch           switchNode;
    /**
     * One bit per Switch child, where a set bit marks the child as shown. The constructor sizes
     * and fills it for numNodes, and BitSet grows as needed when higher bits are set.
     */
    BitSet           childMask;
    /**
     * Last level passed to setDetailLevel; because it starts at 15, a first call with 15 changes
     * nothing.
     */
    int              detailLevel = 15;
    final static float PI = (float)(Math.PI);
    final static float HALF_PI = (float)(Math.PI / 2 );

    /**
     * numNodes only sets how many mask bits start as visible and does not limit how many children
     * can be added later. ALLOW_CHILDREN_EXTEND lets children be added to this group after it is
     * live.
     */
    public ModelBranch( int numNodes ) {
        setCapability( ALLOW_CHILDREN_EXTEND );
        setCapability( 1 );
        setCapability( 11 );
        childMask = new BitSet( numNodes );

        for( int n = 0; n < numNodes; ++n )
            childMask.set( n, true );
        // The Switch starts in CHILD_ALL mode with the all-true mask.
        switchNode = new Switch( Switch.CHILD_ALL, childMask );
        switchNode.setCapability( 12 );
        switchNode.setCapability( 18 );
        switchNode.setWhichChild( Switch.CHILD_ALL );
        addChild( switchNode );
    }

    /**
     * Hides every BoxHandle and MovablePart from index 6 onward, then shows again the first
     * BoxHandle whose mode equals level. Children 0 to 5 and every PolygonShape keep their mask
     * bits. Level 0 leaves all of those hidden, and so does a level with no matching BoxHandle,
     * because findChildIndex then returns -1.
     */
    public void setDetailLevel( int level ) {
        Node n;

        if( level == detailLevel )
            return;

        detailLevel = level;
        int num = switchNode.numChildren();
        for( int i = 6; i < num; ++i ) {
            n = switchNode.getChild( i );
            if( n instanceof BoxHandle )
                childMask.set( i, false );
            else if( n instanceof MovablePart )
                childMask.set( i, false );
        }
        if( detailLevel != 0 ) {
            int idx = findChildIndex( level );
            if( idx >= 0 )
                childMask.set( idx, true );
        }
        // The Switch gets the mask in one call, after all bits are set.
        switchNode.setChildMask( childMask );
    }

    /**
     * Scans from index 0, unlike setDetailLevel, and returns the first BoxHandle whose mode equals
     * kind, or -1 when none does; other child types are skipped.
     */
    public int findChildIndex( int kind ) {
        Node n;
        for( int i = 0; i < switchNode.numChildren(); ++i ) {
            n = switchNode.getChild(i);
            if( n instanceof BoxHandle )
                if( ((BoxHandle)n).mode == kind )
                    return i;
        }   
        return -1;
    }

    /**
     * A null Appearance is replaced by a new one built with the given transparency, which is
     * otherwise ignored. The same Appearance object is then set on every PolygonShape child, so a
     * later change to it shows on all faces, while strips and outlines keep their own.
     */
    public void applyAppearance( Appearance a, float transparency ) {
        if( a == null )
            a = createAppearance( transparency );
        Node child;
        for( int i = 0; i < switchNode.numChildren(); ++i ) {
            child = switchNode.getChild(i);
            if( child instanceof PolygonShape )
                ((PolygonShape)child).setAppearance( a );
        }
    }

    /**
     * Passes the same vertex array to every child: faces and strips refresh through
     * updateGeometry, and outlines rebuild through buildGeometry.
     */
    public void setVertices( Point3f[] newVertices ) {
        Node child;
        for( int i = 0; i < switchNode.numChildren(); ++i ) {
            child = switchNode.getChild(i);
            if( child instanceof PolygonShape )
                ((PolygonShape)child).updateGeometry( newVertices );
            else if( child instanceof MovablePart )
                ((MovablePart)child).updateGeometry( newVertices );
            else if( child instanceof BoxHandle )
                ((BoxHandle)child).buildGeometry( newVertices );
        }
    }
    
    /**
     * The face receives the current child count, which is the index it will have once it is
     * appended.
     */
    public void addFace( int[] vIndices ) {
        PolygonShape shape = new PolygonShape( this,
                                               switchNode.numChildren(),
                                               vIndices );
        switchNode.addChild( shape );
    }
    
    public void addStrip( int type, int[] vIndices ) {
        // Appended after the existing children, so its index equals the child count before this
        // call.
        MovablePart stripShape = new MovablePart( this, type, vIndices );
        switchNode.addChild( stripShape );
    }

    public void addOutline( int type, int kind, int[] vIndices ) {
        BoxHandle h = new BoxHandle( this, type, kind, vIndices );
        switchNode.addChild( h );
    }
    
    /**
     * Each call creates a new Appearance and Material, so two calls never share one. The diffuse
     * colour (0.25, 0.65, 1) is a light blue, with shininess 30.
     */
    private Appearance createAppearance( float transparency ) {
        Appearance a = new Appearance();
        a.setCapability( 1 );
        a.setCapability( 9 );
        Material mat = new Material();
        a.setTransparencyAttributes(
            new TransparencyAttributes( 1,
                                        transparency,
                                        2,
                                        3 ) );
        mat.setDiffuseColor( 0.25f, 0.65f, 1f );
        mat.setShininess( 30.0f );
        a.setMaterial( mat );
        return a;
    }
    
    /**
     * Climbs from this node through its parents and asks the first AbstractCube ancestor to
     * hit-test the face bit for side at p. side indexes AbstractCube.faceBits, so it must be
     * within that array. Returns false when no ancestor is an AbstractCube.
     */
    public boolean pick( int side, Point3d p ) {
        Node nd = this;
        while( nd != null ) {
            nd = nd.getParent();
            if( nd instanceof AbstractCube )
                return ((AbstractCube)nd).hitTestSide( AbstractCube.faceBits[side],
                                                       p );
        }
        return false;
    }

    /**
     * Unlike pick, this loop does not stop at the first AbstractCube; it visits every AbstractCube
     * ancestor up to the root.
     */
    public void clearHighlight( int side ) {
        Node nd = this;
        while( nd != null ) {
            nd = nd.getParent();
            if( nd instanceof AbstractCube ) {
                ((AbstractCube)nd).isFaceEnabled( AbstractCube.faceBits[side] );
            }
        }
    }
    
    /**
     * Routes a pick to the nearest AbstractCube ancestor according to Appearances.getMode(). "DM"
     * applies the mode to that cube. "CV" and "CH" collect related cubes with 3 or 12 and apply to
     * the first one in the list. Any other mode falls back to the cube's own hitTest. Returns
     * false when there is no such ancestor or collectRelated returns null.
     */
    public boolean handlePick( int side, Point3d p ) {
        Transform3D myPlacement = new Transform3D();
        getLocalToVworld( myPlacement );
        
        Node nd = this;
        while( nd != null ) {
            nd = nd.getParent();
            if( nd instanceof AbstractCube ) {
                String mode = Appearances.getMode();
                if( mode.equals( "DM" ) ) {
                    Appearances.applyMode( (AbstractCube) nd );
                    return true;
                } else if( mode.equals( "CV" ) ) {
                    ArrayList l = Appearances.collectRelated( (AbstractCube)nd,
                                                                3 );
                    // A null list reports false, and no cells are changed.
                    if( l != null ) {
                        Appearances.applyToCells( (AbstractCube) l.get( 0 ),
                                                    3 );
                        return true;
                    } else {
                        return false;
                    }
                } else if( mode.equals( "CH" ) ) {
                    ArrayList l = Appearances.collectRelated( (AbstractCube)nd,
                                                                12 );
                    if( l != null ) {
                        Appearances.applyToCells( (AbstractCube) l.get( 0 ),
                                                    12 );
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return ((AbstractCube) nd).hitTest( AbstractCube.faceBits[side],
                                                          p );
                }
            }
        }
        return false;
    }
    
    /**
     * Adds to l every MovablePart child whose kind shares a bit with the kind mask; a mask of 3,
     * for example, picks parts of kind 1 and 2 but not kind 4. Nothing is added when the branch is
     * not live, because getLocalToVworld needs a live node.
     */
    public void collectMatching( ArrayList l, int kind ) {
        if( !isLive() )
            return;
        Transform3D myPlacement = new Transform3D();
        getLocalToVworld( myPlacement );
        
        int i = 0;
        Node nb;
        for( i = 0; i < switchNode.numChildren(); ++i ) {
            nb = switchNode.getChild(i);
            if( nb instanceof MovablePart )
                if( (((MovablePart)nb).kind & kind) != 0 ){
                    ((MovablePart)nb).worldTransform = myPlacement;
                    l.add( nb );
                }
        }
    }
    
    // Turns each movable part to follow the given angles for the current direction and orientation.
    protected void updateTransforms( float rPhi, float rTheta, boolean signChange,
                                        int direction, int orientation ) {
        // Transforms are recomputed only when signChange is true; otherwise each part's existing
        // transform is applied to its TransformGroup again. Any combination of kind, direction and
        // orientation not listed below leaves the transform as it was.
        Transform3D t3d;
        Node n;
        
        // phi is used only by kind 2 parts.
        float phi = rPhi + rTheta;

        for( int i = 0; i < switchNode.numChildren(); ++i ) {
            n = switchNode.getChild(i);
            if( n instanceof MovablePart ){
                MovablePart np = (MovablePart) n;
                if( signChange ){
                    boolean b;
                    // The three kind 4 groups are tested in order, so a part that matches the
                    // first group, for example direction 7 with orientation 3, never reaches the
                    // others.
                    if( np.kind == 4 ) {
                        b = ( direction   == 7 ) |
                            ( orientation == 0 ) |
                            ( direction   == 4 ) |
                            ( orientation == 1 );
                        if( b ) {
                            // t3d is the part's own transform, changed in place. rotZ replaces the
                            // whole matrix, translation included, so setTranslation has to come
                            // after it.
                            t3d = np.transform;
                            // rr is forced to zero or below and the result is clamped at -π/2.
                            // With rPhi 0 and rTheta 0.5, rr is 2.07, which becomes -2.07, and
                            // myPhi is then clamped to -1.571.
                            float rr = rTheta + HALF_PI;
                            if( rr > 0 ) rr = -rr;
                            float myPhi = rPhi + rr;
                            if( myPhi < -HALF_PI )
                                myPhi = -HALF_PI;
                            t3d.rotZ( myPhi );
                            Vector3f vv = new Vector3f( 0, 0, 0 );
                            t3d.setTranslation( vv );
                        } else {
                            b = ( direction   == 6 ) |
                                ( orientation == 3 );
                            if( b ) {
                                t3d = np.transform;
                                // With rPhi 1 and rTheta 2, myPhi is 1 + 0.43 = 1.43, which is
                                // under the π/2 cap. Only the x offset of the stored translation
                                // is kept.
                                float myPhi = rPhi + (rTheta - HALF_PI);
                                if( myPhi > HALF_PI ) myPhi = HALF_PI;
                                t3d.rotZ( myPhi );
                                Vector3f vv = new Vector3f( np.translation.x, 0, 0 );
                                t3d.setTranslation( vv );
                            } else {
                                b = ( direction   == 5 ) |
                                    ( orientation == 2 );
                                if( b ) {
                                    t3d = np.transform;
                                    // This is the case above with rTheta's sign reversed: rPhi 1
                                    // and rTheta 0.5 give 1 + 1.07 = 2.07, which is capped to π/2.
                                    float myPhi = rPhi - (rTheta - HALF_PI);
                                    if( myPhi > HALF_PI ) myPhi = HALF_PI;
                                    t3d.rotZ( myPhi );
                                    Vector3f vv = new Vector3f( np.translation.x, 0, 0 );
                                    t3d.setTranslation( vv );
                                }
                            }
                        }
                    } else if( np.kind ==  1 ) {
                        if( direction == 7 & orientation == 0 ) {
                            t3d = np.transform;
                            float rr = rTheta;
                            // rTheta is moved π toward zero and then made positive: rTheta 0.5
                            // gives 0.5 − π = −2.64, so the part turns by rPhi + 2.64 about x.
                            if( rr < 0 ) rr += PI; else rr -= PI;
                            if( rr < 0 ) rr = -rr;
                            t3d.rotX( rPhi + rr );
                            Vector3f vv = new Vector3f( 0, 0, 0 );
                            t3d.setTranslation( vv );
                        } else if( direction == 4 & orientation == 1 ) {
                            float rr = rTheta;
                            if( rr < 0 ) rr = rr; else rr = rr;
                            // rr ends as −|rTheta|, and only the z offset of the stored
                            // translation is kept.
                            if( rr >= 0 ) rr = -rr;
                            t3d = np.transform;
                            t3d.rotX( rPhi + rr );
                            Vector3f vv = new Vector3f( 0, 0, np.translation.z );
                            t3d.setTranslation( vv );
                        } else if( direction == 5 & orientation == 2 ) {
                            float rr = rTheta;
                            // rr again becomes −|rTheta|; rTheta 0.4 turns the part by rPhi − 0.4
                            // about x.
                            if( rr > 0 ) rr = -rr;
                            t3d = np.transform;
                            t3d.rotX( rPhi + rr );
                            Vector3f vv = new Vector3f( 0, 0, np.translation.z );
                            t3d.setTranslation( vv );
                        } else if( direction == 6 & orientation == 3 ) {
                            float rr = rTheta;
                            // This matches the direction 7 case, except that rr is negated when it
                            // is zero or below, which leaves it non-negative: rTheta −0.5 becomes
                            // 2.64 and stays.
                            if( rr < 0 ) rr += PI; else rr -= PI;
                            if( rr <= 0 ) rr = -rr;
                            t3d = np.transform;
                            t3d.rotX( rPhi + rr );
                            Vector3f vv = new Vector3f( 0, 0, 0 );
                            t3d.setTranslation( vv );
                        }
                    } else if( np.kind ==  2 ) {
                        if( direction == 7 & orientation == 0 ) {
                            t3d = np.transform;
                            // Kind 2 parts turn about y by the summed angle phi, offset by ±π/2,
                            // and each case keeps a different part of the stored translation.
                            t3d.rotY( phi + HALF_PI );
                            Vector3f vv = new Vector3f( np.translation.x, 0, 0 );
                            t3d.setTranslation( vv );
                        } else if( direction == 4 & orientation == 1 ) {
                            t3d = np.transform;
                            t3d.rotY( phi - HALF_PI );
                            Vector3f vv = new Vector3f( np.translation.x, 0, np.translation.z );
                            t3d.setTranslation( vv );
                        } else if( direction == 5 & orientation == 2 ) {
                            t3d = np.transform;
                            t3d.rotY( phi + HALF_PI );
                            Vector3f vv = new Vector3f( 0, 0, np.translation.z );
                            t3d.setTranslation( vv );
                        } else if( direction == 6 & orientation == 3 ) {
                            t3d = np.transform;
                            t3d.rotY( phi - HALF_PI );
                            Vector3f vv = new Vector3f( 0, 0, 0 );
                            t3d.setTranslation( vv );
                        }
                    }
                }
                // This runs for every MovablePart, changed or not, so the scene always shows the
                // current value of np.transform.
                np.transformGroup.setTransform( np.transform );
            }
        }
    }
}
