package net.raltaren.geometry;

import java.io.FileNotFoundException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.loaders.IncorrectFormatException;
import org.jogamp.java3d.loaders.ParsingErrorException;
import org.jogamp.java3d.loaders.Scene;
import org.jogamp.java3d.loaders.objectfile.ObjectFile;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.java3d.utils.geometry.Stripifier;
import org.jogamp.vecmath.Point3f;

/**
 * The data of one OBJ model: its vertex list, the face indices into it and the vertex count of
 * each face. The file is parsed by Java3D's ObjectFile; the faces of all its groups are collected
 * as triangles over one shared vertex list. The vertices can be moved in place (getCoordList)
 * before createGeometry builds the Java3D geometry from them.
 */
public class GeometryData {

	private final int flags;

	private final float creaseAngle;

	private final ArrayList<Point3f> coordinates = new ArrayList<Point3f>();

	private final ArrayList<Integer> coordinateIndices = new ArrayList<Integer>();

	private final ArrayList<Integer> stripCounts = new ArrayList<Integer>();

	/**
	 * @param flags the ObjectFile flags (ObjectFile.TRIANGULATE, STRIPIFY, ...)
	 * @param creaseAngle the crease angle in radians for the generated normals
	 */
	public GeometryData(int flags, float creaseAngle) {
		this.flags = flags;
		this.creaseAngle = creaseAngle;
	}

	/**
	 * Reads the OBJ file at the URL.
	 *
	 * @param url the file, or null when the resource was not found
	 * @return the scene ObjectFile made of it
	 */
	public Scene load(URL url) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
		if (url == null) {
			throw new FileNotFoundException("no model file");
		}
		Scene scene = new ObjectFile(flags | ObjectFile.TRIANGULATE, creaseAngle).load(url);
		coordinates.clear();
		coordinateIndices.clear();
		stripCounts.clear();
		collect(scene.getSceneGroup(), new HashMap<Point3f, Integer>());
		return scene;
	}

	private void collect(Node node, HashMap<Point3f, Integer> vertexIndex) {
		if (node instanceof Shape3D) {
			Shape3D shape = (Shape3D) node;
			for (int i = 0; i < shape.numGeometries(); i++) {
				Geometry g = shape.getGeometry(i);
				if (g instanceof GeometryArray) {
					GeometryInfo gi = new GeometryInfo((GeometryArray) g);
					gi.convertToIndexedTriangles();
					Point3f[] points = gi.getCoordinates();
					int[] indices = gi.getCoordinateIndices();
					if (points == null || indices == null) continue;
					for (int j = 0; j < indices.length; j++) {
						Point3f p = points[indices[j]];
						Integer index = vertexIndex.get(p);
						if (index == null) {
							index = coordinates.size();
							Point3f copy = new Point3f(p);
							coordinates.add(copy);
							vertexIndex.put(copy, index);
						}
						coordinateIndices.add(index);
						if (j % 3 == 0) stripCounts.add(3);
					}
				}
			}
		} else if (node instanceof Group) {
			Iterator<Node> children = ((Group) node).getAllChildren();
			while (children.hasNext()) {
				collect(children.next(), vertexIndex);
			}
		}
	}

	/**
	 * The vertex list itself (Point3f), to move vertices in place before createGeometry.
	 */
	public ArrayList getCoordList() {
		return coordinates;
	}

	public ArrayList<Point3f> getCoordinates() {
		return coordinates;
	}

	/**
	 * The indices into getCoordinates of the face corners, face after face.
	 */
	public ArrayList<Integer> getCoordinateIndices() {
		return coordinateIndices;
	}

	/**
	 * The corner count of each face, in face order.
	 */
	public ArrayList<Integer> getStripCounts() {
		return stripCounts;
	}

	/**
	 * Builds the geometry from the current vertices, with normals generated at the crease angle.
	 *
	 * @param stripify whether to join the triangles into strips
	 * @return a non-indexed geometry array
	 */
	public Geometry createGeometry(boolean stripify) {
		Point3f[] points = new Point3f[coordinates.size()];
		for (int i = 0; i < points.length; i++) {
			points[i] = new Point3f(coordinates.get(i));
		}
		int[] indices = new int[coordinateIndices.size()];
		for (int i = 0; i < indices.length; i++) {
			indices[i] = coordinateIndices.get(i);
		}
		GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
		gi.setCoordinates(points);
		gi.setCoordinateIndices(indices);
		new NormalGenerator(creaseAngle).generateNormals(gi);
		if (stripify) {
			new Stripifier().stripify(gi);
		}
		return gi.getGeometryArray();
	}

	/**
	 * Builds the geometry as the flags given at construction ask: strips when they hold
	 * ObjectFile.STRIPIFY.
	 */
	public Geometry createDefaultGeometry() {
		return createGeometry((flags & ObjectFile.STRIPIFY) != 0);
	}
}
