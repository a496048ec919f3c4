/*
 * Opens a window with a Java 3D canvas showing a white background and a mouse-rotatable,
 * scaled-down colour cube with thin flat strips at each of its eight corners. The constructor
 * builds the scene graph through buildScene, creates a SimpleUniverse on the canvas, moves the
 * view back, hangs an ambient and a directional light on the viewing platform, then attaches the
 * scene and shows the frame. Each strip comes from createTranslatedShape, which wraps a shape from
 * createOrientedShape in a TransformGroup that moves it to a cube corner.
 */
package net.raltaren.system;

import java.awt.BorderLayout;
import java.awt.GraphicsConfiguration;

import javax.swing.JFrame;

import org.jogamp.java3d.AmbientLight;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Background;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.DirectionalLight;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.OrientedShape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.behaviors.mouse.MouseRotate;
import org.jogamp.java3d.utils.geometry.ColorCube;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.java3d.utils.universe.PlatformGeometry;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import org.jogamp.java3d.utils.universe.ViewingPlatform;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

public class CubeViewerFrame extends JFrame {
	public CubeViewerFrame() {
		super("OSXAdapter");
		setLayout(new BorderLayout());

		// Create Canvas3D using the preferred configuration
		GraphicsConfiguration config = SimpleUniverse
				.getPreferredConfiguration();
		final Canvas3D canvas3D = new Canvas3D(config);
		canvas3D.setStereoEnable(false);
		add("Center", canvas3D);

		// Create a simple scene and attach it to the virtual universe
		BranchGroup scene = buildScene();
		SimpleUniverse simpleU = new SimpleUniverse(canvas3D);

		ViewingPlatform viewingPlatform = simpleU.getViewingPlatform();

		// This will move the ViewPlatform back a bit so the
		// objects in the scene can be viewed.
		viewingPlatform.setNominalViewingTransform();

		// Create a bounds for the background and lights
		BoundingSphere bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0),
				Double.POSITIVE_INFINITY);

		// Set up the global lights
		Color3f ambLightColor = new Color3f(0.1f, 0.1f, 0.1f);

		// Lights held in the platform geometry travel with the viewing platform, not with the
		// rotated objects, so turning the cube with the mouse does not turn the lighting.
		PlatformGeometry platformGeom = new PlatformGeometry();

		AmbientLight ambientLightNode = new AmbientLight(ambLightColor);
		// This BoundingSphere has its centre at the origin and an infinite radius. Lights only affect
		// objects inside their influencing bounds.
		ambientLightNode.setInfluencingBounds(bounds);
		platformGeom.addChild(ambientLightNode);

		// Set up the directional light
		Color3f light2Color = new Color3f(1.0f, 1.0f, 1.0f);
		// The light travels along (-1, -1, -1) in view-platform coordinates, so it brightens faces
		// turned towards +x, +y and +z of the view.
		Vector3f light2Direction = new Vector3f(-1.0f, -1.0f, -1.0f);

		DirectionalLight light2 = new DirectionalLight(light2Color,
				light2Direction);
		light2.setInfluencingBounds(bounds);
		platformGeom.addChild(light2);

		// attach the global lights
		viewingPlatform.setPlatformGeometry(platformGeom);

		// The scene was compiled in buildScene before it goes live here; only capabilities set
		// before compile can be used afterwards.
		simpleU.addBranchGraph(scene);

		// Make the frame visible
		setVisible(true);
	}

	/**
	 * Builds a simple scene.
	 * 
	 * @return the BranchGroup holding the scene
	 */
	public BranchGroup buildScene() {
		// Create the top-level BranchGroup
		BranchGroup objRoot = new BranchGroup();

		// create the TransformGroup and mouse rotate behavior nodes
		TransformGroup objRotate = null;
		MouseRotate myMouseRotate = null;
		Transform3D transform = new Transform3D();
		// The default BoundingSphere has radius 1 at the origin; it limits where the white
		// background applies.
		BoundingSphere bounds = new BoundingSphere();

		Background background = new Background(new Color3f(1.0f, 1.0f, 1.0f));
		background.setApplicationBounds(bounds);
		objRoot.addChild(background);

		// ColorCube(0.5) spans -0.5 to 0.5 on each axis, so after the 0.4 scale the cube is 0.4
		// units wide in world space.
		transform.setScale(0.4f);
		objRotate = new TransformGroup(transform);
		// MouseRotate reads and writes this group's transform while the graph is live and
		// compiled, which Java 3D allows only with these two capabilities set beforehand.
		objRotate.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		objRotate.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		objRoot.addChild(objRotate);

		ColorCube cube = new ColorCube(0.5);

		objRotate.addChild(cube);

		Point3f[] pts = new Point3f[4];
		Vector3f xaxis = new Vector3f(1f, 0f, 0f);
		Vector3f yaxis = new Vector3f(0f, 1f, 0f);

		// t0 to t7 are the eight cube corners, (±0.5, ±0.5, ±0.5), in the unscaled space of
		// objRotate.
		Vector3f t0 = new Vector3f(0.5f, 0.5f, 0.5f);
		Vector3f t1 = new Vector3f(-0.5f, 0.5f, 0.5f);
		Vector3f t2 = new Vector3f(0.5f, 0.5f, -0.5f);
		Vector3f t3 = new Vector3f(-0.5f, 0.5f, -0.5f);
		Vector3f t4 = new Vector3f(0.5f, -0.5f, -0.5f);
		Vector3f t5 = new Vector3f(-0.5f, -0.5f, -0.5f);
		Vector3f t6 = new Vector3f(0.5f, -0.5f, 0.5f);
		Vector3f t7 = new Vector3f(-0.5f, -0.5f, 0.5f);

		// One quad 0.5 long along +x and 0.04 tall along +y, lying in z = 0 with a corner at the
		// local origin, so once translated it starts at a cube corner.
		pts[0] = new Point3f(0.0f, 0.0f, 0.0f);
		pts[1] = new Point3f(0.5f, 0.0f, 0.0f);
		pts[2] = new Point3f(0.5f, 0.04f, 0.0f);
		pts[3] = new Point3f(0.0f, 0.04f, 0.0f);

		objRotate.addChild(createTranslatedShape(pts, yaxis, t0));
		objRotate.addChild(createTranslatedShape(pts, yaxis, t1));
		objRotate.addChild(createTranslatedShape(pts, yaxis, t2));
		objRotate.addChild(createTranslatedShape(pts, yaxis, t3));
		objRotate.addChild(createTranslatedShape(pts, yaxis, t4));
		objRotate.addChild(createTranslatedShape(pts, yaxis, t5));
		objRotate.addChild(createTranslatedShape(pts, yaxis, t6));
		objRotate.addChild(createTranslatedShape(pts, yaxis, t7));

		// Second set: 0.5 along -x and 0.04 along -y from each corner.
		pts[0] = new Point3f(0.0f, 0.0f, 0.0f);
		pts[1] = new Point3f(-0.5f, 0.0f, 0.0f);
		pts[2] = new Point3f(-0.5f, -0.04f, 0.0f);
		pts[3] = new Point3f(0.0f, -0.04f, 0.0f);

		objRotate.addChild(createTranslatedShape(pts, yaxis, t0));
		objRotate.addChild(createTranslatedShape(pts, yaxis, t1));
		objRotate.addChild(createTranslatedShape(pts, yaxis, t2));
		objRotate.addChild(createTranslatedShape(pts, yaxis, t3));
		objRotate.addChild(createTranslatedShape(pts, yaxis, t4));
		objRotate.addChild(createTranslatedShape(pts, yaxis, t5));
		objRotate.addChild(createTranslatedShape(pts, yaxis, t6));
		objRotate.addChild(createTranslatedShape(pts, yaxis, t7));

		// Third set: 0.5 along -y and 0.04 wide along +x.
		pts[0] = new Point3f(0.0f, 0.0f, 0.0f);
		pts[1] = new Point3f(0.0f, -0.5f, 0.0f);
		pts[2] = new Point3f(0.04f, -0.5f, 0.0f);
		pts[3] = new Point3f(0.04f, 0.0f, 0.0f);

		objRotate.addChild(createTranslatedShape(pts, xaxis, t0));
		objRotate.addChild(createTranslatedShape(pts, xaxis, t1));
		objRotate.addChild(createTranslatedShape(pts, xaxis, t2));
		objRotate.addChild(createTranslatedShape(pts, xaxis, t3));
		objRotate.addChild(createTranslatedShape(pts, xaxis, t4));
		objRotate.addChild(createTranslatedShape(pts, xaxis, t5));
		objRotate.addChild(createTranslatedShape(pts, xaxis, t6));
		objRotate.addChild(createTranslatedShape(pts, xaxis, t7));

		// Fourth set: 0.5 along +y and 0.04 wide along -x.
		pts[0] = new Point3f(0.0f, 0.0f, 0.0f);
		pts[1] = new Point3f(0.0f, 0.5f, 0.0f);
		pts[2] = new Point3f(-0.04f, 0.5f, 0.0f);
		pts[3] = new Point3f(-0.04f, 0.0f, 0.0f);

		objRotate.addChild(createTranslatedShape(pts, xaxis, t0));
		objRotate.addChild(createTranslatedShape(pts, xaxis, t1));
		objRotate.addChild(createTranslatedShape(pts, xaxis, t2));
		objRotate.addChild(createTranslatedShape(pts, xaxis, t3));
		objRotate.addChild(createTranslatedShape(pts, xaxis, t4));
		objRotate.addChild(createTranslatedShape(pts, xaxis, t5));
		objRotate.addChild(createTranslatedShape(pts, xaxis, t6));
		objRotate.addChild(createTranslatedShape(pts, xaxis, t7));

		// a mouse rotate behavior to the transform group
		myMouseRotate = new MouseRotate();
		myMouseRotate.setTransformGroup(objRotate);
		objRoot.addChild(myMouseRotate);
		// The default BoundingSphere, radius 1 at the origin, must intersect the view's activation
		// region or the mouse rotation never runs.
		myMouseRotate.setSchedulingBounds(new BoundingSphere());

		// Have Java 3D perform optimizations on this scene graph.
		objRoot.compile();

		return objRoot;

	} // end of buildScene method

	/**
	 * Builds one pickable flat shape from pts, read as quads, so their count must be a multiple of
	 * four (here exactly four). A non-null rotationPoint makes it turn to face the viewer about
	 * that point; with null the default alignment mode is kept.
	 */
	protected OrientedShape3D createOrientedShape(final Point3f[] pts,
			Point3f rotationPoint) {
		OrientedShape3D pickShape = new OrientedShape3D();
		if (rotationPoint != null) {
			pickShape.setAlignmentMode(OrientedShape3D.ROTATE_ABOUT_POINT);
			pickShape.setRotationPoint(rotationPoint);
		}

		Appearance app = new Appearance();
		// The red colour here is what Java 3D uses when lighting is off; with the Material set and
		// lighting on, the gray diffuse colour shades the shape.
		ColoringAttributes ca = new ColoringAttributes(1f, 0f, 0f,
				ColoringAttributes.NICEST);
		Material material = new Material();
		material.setDiffuseColor(new Color3f(0.5f, 0.5f, 0.5f));
		material.setShininess(50f);
		app.setColoringAttributes(ca);
		app.setMaterial(material);
		pickShape.setAppearance(app);

		GeometryInfo geomInfo = new GeometryInfo(GeometryInfo.QUAD_ARRAY);
		geomInfo.setCoordinates(pts);
		NormalGenerator ng = new NormalGenerator();
		// Generated normals let the ambient and directional lights shade the quad.
		ng.generateNormals(geomInfo);

		// All three flags false: no by-reference, interleaved or NIO geometry data.
		GeometryArray geom = geomInfo.getGeometryArray(false, false, false);

		// These capabilities let picking test intersections and read coordinates and vertex count
		// once the shape is live.
		geom.setCapability(GeometryArray.ALLOW_INTERSECT);
		geom.setCapability(GeometryArray.ALLOW_COORDINATE_READ);
		geom.setCapability(GeometryArray.ALLOW_COUNT_READ);
		pickShape.setGeometry(geom);

		return pickShape;
	}

	private TransformGroup createTranslatedShape(Point3f[] pts,
			Vector3f axisOfRotation, Vector3f translation) {
		OrientedShape3D shape = createOrientedShape(pts, null);
		// An OrientedShape3D otherwise turns to face the viewer; ROTATE_NONE keeps the strip fixed
		// so it turns only with the cube.
		shape.setAlignmentMode(OrientedShape3D.ROTATE_NONE);

		Transform3D transform = new Transform3D();
		// Only a translation is set, e.g. t1 puts the strip's local origin at (-0.5, 0.5, 0.5)
		// before the parent's 0.4 scale.
		transform.setTranslation(translation);
		TransformGroup transformGroup = new TransformGroup(transform);
		transformGroup.addChild(shape);
		return transformGroup;
	}

}
