/*
 * Opens a Swing window holding a Java 3D canvas that shows a color cube with thin flat quads at
 * its eight corners, which the user can turn by dragging the mouse. The constructor builds the
 * canvas and gets the content branch from createScene. It then sets up the universe, a standard
 * viewer position and two lights carried on the view platform, and only then attaches the scene
 * and shows the frame. createScene puts the cube and quads under one scaled TransformGroup that a
 * MouseRotate behavior rewrites. createArrow moves each quad to a corner through its own
 * translation, and createShape gives every quad the same appearance and generated normals.
 */
package net.raltaren.system;

import com.sun.j3d.utils.behaviors.mouse.MouseRotate;
import com.sun.j3d.utils.geometry.ColorCube;
import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;
import com.sun.j3d.utils.universe.PlatformGeometry;
import com.sun.j3d.utils.universe.SimpleUniverse;
import com.sun.j3d.utils.universe.ViewingPlatform;

import java.awt.BorderLayout;
import java.awt.GraphicsConfiguration;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Material;
import javax.media.j3d.OrientedShape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JFrame;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class CubeAxesFrame extends JFrame {
    public CubeAxesFrame() {
        super("OSXAdapter");
        setLayout(new BorderLayout());

        // Create the configuration and the Canvas3D
        GraphicsConfiguration config = SimpleUniverse.getPreferredConfiguration();
        Canvas3D canvas3D = new Canvas3D(config);
        canvas3D.setStereoEnable(false);
        add("Center", canvas3D);

        // Create the content branch and add it to the universe
        BranchGroup sceneBranch = createScene();
        // SimpleUniverse builds the view side around this canvas; the content branch is attached
        // only at the end, after the lights are in place.
        SimpleUniverse simpleUniverse = new SimpleUniverse(canvas3D);
        ViewingPlatform viewingPlatform = simpleUniverse.getViewingPlatform();
        // Moves the viewer back along +z so that a region spanning -1..1 in x and y fills the
        // view; after scaling, the cube spans only -0.2..0.2 and the quads reach 0.4.
        viewingPlatform.setNominalViewingTransform();

        // Unbounded sphere, used as influencing bounds by both lights, so the scene is lit wherever
        // the viewer stands.
        BoundingSphere bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), Double.POSITIVE_INFINITY);
        // Lights added to PlatformGeometry ride on the view platform, so they stay fixed relative
        // to the viewer and do not turn with the cube.
        PlatformGeometry pg = new PlatformGeometry();

        // Set up the ambient light
        AmbientLight ambientLightNode = new AmbientLight(new Color3f(0.1f, 0.1f, 0.1f));
        ambientLightNode.setInfluencingBounds(bounds);
        pg.addChild(ambientLightNode);

        // Set up the directional light
        Color3f light1Color = new Color3f(1.0f, 1.0f, 1.0f);
        // Left, down, behind
        Vector3f light1Direction  = new Vector3f(-1.0f, -1.0f, -1.0f);
        DirectionalLight light1 = new DirectionalLight(light1Color, light1Direction);
        light1.setInfluencingBounds(bounds);
        pg.addChild(light1);

        // Attaching pg here is what makes both lights part of the live scene.
        viewingPlatform.setPlatformGeometry(pg);

        // The scene branch was already compiled in createScene, so only the capabilities set
        // before that compile allow changes once it is live.
        simpleUniverse.addBranchGraph(sceneBranch);
        setVisible(true);
    }

    /**
     * Builds and compiles the content branch: a white background, a 0.4-scale TransformGroup
     * holding the cube and 32 corner quads, and a mouse-rotate behavior driving that group. Each
     * call returns a new branch.
     */
    public BranchGroup createScene() {

        BranchGroup contentBranch = new BranchGroup();
        TransformGroup objectTG = null;
        TransformGroup interactionTG = null;
        Transform3D scaleTransform3D = new Transform3D();
        BoundingSphere bounds = new BoundingSphere();

        // The background applies only while the viewer is inside these bounds, a default
        // BoundingSphere of radius 1 at the origin.
        Background bg = new Background(new Color3f(1.0f, 1.0f, 1.0f));
        bg.setApplicationBounds(bounds);
        contentBranch.addChild(bg);

        // A uniform 0.4 scale shrinks everything under objectTG: the cube's 0.5 half-size becomes
        // 0.2, and a 0.5-long quad starting at a corner ends 0.4 from the centre along its axis.
        scaleTransform3D.setScale(0.4f);
        objectTG = new TransformGroup(scaleTransform3D);
        // Both capabilities must be set before compile(): MouseRotate reads and rewrites this
        // group's transform on every drag, and a live compiled node rejects changes it has no
        // capability for.
        objectTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        objectTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        contentBranch.addChild(objectTG);

        // ColorCube(0.5) scales the ±1 unit cube down to ±0.5, so its corners sit exactly at the
        // eight ±0.5 translation vectors below.
        ColorCube colorCube = new ColorCube(0.5);
        objectTG.addChild(colorCube);

        // Quad geometry shared by the arrows, placed at each cube corner
        Point3f[] arrowVerts;
        arrowVerts = new Point3f[4];
        Vector3f upVector  = new Vector3f(1.0f, 0.0f, 0.0f);
        Vector3f rightVector  = new Vector3f(0.0f, 1.0f, 0.0f);
        // The eight corner vectors cover every (±0.5, ±0.5, ±0.5) combination, one per cube
        // corner.
        Vector3f frontFrontTopRightVector  = new Vector3f(0.5f,  0.5f,  0.5f);
        Vector3f frontFrontTopLeftVector  = new Vector3f(-0.5f,  0.5f,  0.5f);
        Vector3f backFrontTopRightVector  = new Vector3f(0.5f,  0.5f, -0.5f);
        Vector3f backFrontTopLeftVector  = new Vector3f(-0.5f,  0.5f, -0.5f);
        Vector3f backFrontRightVector  = new Vector3f(0.5f, -0.5f, -0.5f);
        Vector3f backFrontLeftVector  = new Vector3f(-0.5f, -0.5f, -0.5f);
        Vector3f frontFrontRightVector  = new Vector3f(0.5f, -0.5f,  0.5f);
        Vector3f frontFrontLeftVector  = new Vector3f(-0.5f, -0.5f,  0.5f);

        // Top Right
        arrowVerts[0] = new Point3f(0.0f, 0.0f, 0.0f);
        arrowVerts[1] = new Point3f(0.5f, 0.0f, 0.0f);
        arrowVerts[2] = new Point3f(0.5f, 0.04f, 0.0f);
        arrowVerts[3] = new Point3f(0.0f, 0.04f, 0.0f);
        // Each call builds its own shape and TransformGroup, so the eight copies are separate
        // scene nodes.
        objectTG.addChild(createArrow(arrowVerts, rightVector, frontFrontTopRightVector));
        objectTG.addChild(createArrow(arrowVerts, rightVector, frontFrontTopLeftVector));
        objectTG.addChild(createArrow(arrowVerts, rightVector, backFrontTopRightVector));
        objectTG.addChild(createArrow(arrowVerts, rightVector, backFrontTopLeftVector));
        objectTG.addChild(createArrow(arrowVerts, rightVector, backFrontRightVector));
        objectTG.addChild(createArrow(arrowVerts, rightVector, backFrontLeftVector));
        objectTG.addChild(createArrow(arrowVerts, rightVector, frontFrontRightVector));
        objectTG.addChild(createArrow(arrowVerts, rightVector, frontFrontLeftVector));

        // Top Left
        arrowVerts[0] = new Point3f(0.0f, 0.0f, 0.0f);
        // Mirrors the first strip: it runs along -x and hangs 0.04 below the corner instead of
        // above it.
        arrowVerts[1] = new Point3f(-0.5f, 0.0f, 0.0f);
        arrowVerts[2] = new Point3f(-0.5f, -0.04f, 0.0f);
        arrowVerts[3] = new Point3f(0.0f, -0.04f, 0.0f);
        objectTG.addChild(createArrow(arrowVerts, rightVector, frontFrontTopRightVector));
        objectTG.addChild(createArrow(arrowVerts, rightVector, frontFrontTopLeftVector));
        objectTG.addChild(createArrow(arrowVerts, rightVector, backFrontTopRightVector));
        objectTG.addChild(createArrow(arrowVerts, rightVector, backFrontTopLeftVector));
        objectTG.addChild(createArrow(arrowVerts, rightVector, backFrontRightVector));
        objectTG.addChild(createArrow(arrowVerts, rightVector, backFrontLeftVector));
        objectTG.addChild(createArrow(arrowVerts, rightVector, frontFrontRightVector));
        objectTG.addChild(createArrow(arrowVerts, rightVector, frontFrontLeftVector));

        // Right Top
        arrowVerts[0] = new Point3f(0.0f, 0.0f, 0.0f);
        // Runs along -y and is 0.04 wide toward +x.
        arrowVerts[1] = new Point3f(0.0f, -0.5f, 0.0f);
        arrowVerts[2] = new Point3f(0.04f, -0.5f, 0.0f);
        arrowVerts[3] = new Point3f(0.04f, 0.0f, 0.0f);
        objectTG.addChild(createArrow(arrowVerts, upVector, frontFrontTopRightVector));
        objectTG.addChild(createArrow(arrowVerts, upVector, frontFrontTopLeftVector));
        objectTG.addChild(createArrow(arrowVerts, upVector, backFrontTopRightVector));
        objectTG.addChild(createArrow(arrowVerts, upVector, backFrontTopLeftVector));
        objectTG.addChild(createArrow(arrowVerts, upVector, backFrontRightVector));
        objectTG.addChild(createArrow(arrowVerts, upVector, backFrontLeftVector));
        objectTG.addChild(createArrow(arrowVerts, upVector, frontFrontRightVector));
        objectTG.addChild(createArrow(arrowVerts, upVector, frontFrontLeftVector));

        // Right Base
        arrowVerts[0] = new Point3f(0.0f, 0.0f, 0.0f);
        // Runs along +y and is 0.04 wide toward -x. With the three blocks above, every corner gets
        // a strip in each of +x, -x, +y and -y, and none along z.
        arrowVerts[1] = new Point3f(0.0f, 0.5f, 0.0f);
        arrowVerts[2] = new Point3f(-0.04f, 0.5f, 0.0f);
        arrowVerts[3] = new Point3f(-0.04f, 0.0f, 0.0f);
        objectTG.addChild(createArrow(arrowVerts, upVector, frontFrontTopRightVector));
        objectTG.addChild(createArrow(arrowVerts, upVector, frontFrontTopLeftVector));
        objectTG.addChild(createArrow(arrowVerts, upVector, backFrontTopRightVector));
        objectTG.addChild(createArrow(arrowVerts, upVector, backFrontTopLeftVector));
        objectTG.addChild(createArrow(arrowVerts, upVector, backFrontRightVector));
        objectTG.addChild(createArrow(arrowVerts, upVector, backFrontLeftVector));
        objectTG.addChild(createArrow(arrowVerts, upVector, frontFrontRightVector));
        objectTG.addChild(createArrow(arrowVerts, upVector, frontFrontLeftVector));

        // Dragging turns objectTG, so the cube and all 32 quads rotate together; the scheduling
        // bounds are a radius-1 sphere at the origin.
        MouseRotate myMouseRotate = new MouseRotate();
        myMouseRotate.setTransformGroup(objectTG);
        myMouseRotate.setSchedulingBounds(new BoundingSphere());
        contentBranch.addChild(myMouseRotate);
        // compile() lets Java 3D optimise the branch; after it, objectTG can be changed only
        // through the capabilities set above.
        contentBranch.compile();

        return contentBranch;
    }

    /**
     * Builds one quad shape from Verts, with coloring attributes and a grey diffuse Material of
     * shininess 50. A non-null rotationPt makes the shape turn about that point to face the
     * viewer; with null, the default alignment mode stays.
     */
    protected OrientedShape3D createShape(Point3f[] Verts, Point3f rotationPt) {
        // Create the shape and its appearance.
        OrientedShape3D retShape = new OrientedShape3D();
        if (rotationPt != null) {
            retShape.setAlignmentMode(OrientedShape3D.ROTATE_ABOUT_POINT);
            retShape.setRotationPoint(rotationPt);
        }
        Appearance ap = new Appearance();

        ap.setColoringAttributes(new ColoringAttributes(1.0f, 0.0f, 0.0f, ColoringAttributes.NICEST));
        Material mat = new Material();
        mat.setDiffuseColor(new Color3f(0.5f, 0.5f, 0.5f));
        mat.setShininess(50);
        ap.setMaterial(mat);
        retShape.setAppearance(ap);

        // Create the geometry
        GeometryInfo obGeomInfo = new GeometryInfo(GeometryInfo.QUAD_ARRAY);
        obGeomInfo.setCoordinates(Verts);
        NormalGenerator normalGenerator = new NormalGenerator();
        normalGenerator.generateNormals(obGeomInfo);
        // The three false flags ask for a plain array: not by-reference, not interleaved and not
        // backed by NIO buffers.
        GeometryArray tmpGeom = obGeomInfo.getGeometryArray(false, false, false);
        tmpGeom.setCapability(18);
        tmpGeom.setCapability(0);
        tmpGeom.setCapability(8);
        retShape.setGeometry(tmpGeom);

        return retShape;
    }

    /**
     * Wraps one quad in a TransformGroup translated to arrowPosition. The vertices stay relative
     * to that corner, so the quad starts at the corner and extends along its own edge.
     */
    private TransformGroup createArrow(Point3f[] vertics, Vector3f arrowAxis,
                                       Vector3f arrowPosition) {
        OrientedShape3D arrowShape = createShape(vertics, null);
        // Overrides whatever mode createShape left, so the quad keeps its modelled orientation
        // instead of turning to face the viewer.
        arrowShape.setAlignmentMode(OrientedShape3D.ROTATE_NONE);

        Transform3D arrowTranform = new Transform3D();
        arrowTranform.setTranslation(arrowPosition);
        TransformGroup aobjTransformGroup = new TransformGroup(arrowTranform);
        aobjTransformGroup.addChild(arrowShape);

        return aobjTransformGroup;
    }
}
