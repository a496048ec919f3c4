/*
 * Writes a scene of furniture modules as VRML 2.0 text encoded in UTF-8. writeScene emits the
 * header and hands each FurnitureModule to writeGroup, which bakes a 45-degree Y turn into the
 * module transform and passes it to writeTransformNode; that method and writeTransformGroup then
 * recurse, writing nested Transform nodes with writeShape leaves. The three lists are state shared
 * across one export: geometry keys and their DEF names let repeated geometry be written once and
 * USE'd later, and texture URLs gather for the caller. Output stays in the buffer until the caller
 * flushes or closes this writer.
 */
package net.raltaren.system;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.IndexedGeometryArray;
import org.jogamp.java3d.IndexedTriangleArray;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Matrix4f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Quat4f;
import org.jogamp.vecmath.TexCoord2f;
import org.jogamp.vecmath.Vector3f;

public class VrmlWriter extends BufferedWriter {

	/**
	 * Geometry keys already written, index-aligned with writtenGeometryNames.
	 */
	ArrayList writtenGeometries = new ArrayList();
	/**
	 * Each distinct texture user-data object seen, in first-seen order; getTextureUrls returns
	 * this same list.
	 */
	ArrayList textureUrls = new ArrayList();
	/**
	 * DEF name of the key at the same index in writtenGeometries.
	 */
	ArrayList writtenGeometryNames = new ArrayList();

	/**
	 * 80 degrees in radians, about 1.396263, the value writeShape writes as creaseAngle.
	 */
	static float creaseAngle = (float) Math.PI * 80 / 180;

	public VrmlWriter(OutputStream outputStream)
			throws UnsupportedEncodingException {
		super(new OutputStreamWriter(outputStream, "UTF-8"));
	}

	public ArrayList getTextureUrls() {
		return textureUrls;
	}

	public void writeScene(Iterator iteratorForRoomParts) {
		try {
			writeLine("#VRML V2.0 utf8");
			newLine();
			writeLine("#Created by Example Designer 10.6.0");
			newLine();

			Matrix4f turn = new Matrix4f();
			turn.setIdentity();
			// A 45-degree turn about Y, applied to every top-level module.
			turn.rotY((float) Math.PI / 4f);

			while (iteratorForRoomParts.hasNext()) {
				Object nextObj = iteratorForRoomParts.next();
				// Anything that is not a FurnitureModule is skipped.
				if (nextObj instanceof FurnitureModule) {
					writeGroup((FurnitureModule) nextObj, turn);
				}
			}

		} catch (IOException eIo) {
			// Only the header writes can throw here; the methods called in the loop catch and
			// print their own IOException.
			System.err.println(eIo);
		}
	}

	public void writeGroup(FurnitureModule furnitureGroup, Matrix4f rotationMatrix) {

		Matrix4f m;

		m = new Matrix4f();
		furnitureGroup.transform.get(m);
		if (rotationMatrix != null) {
			// m = rotation × module transform, so the module's own transform applies first and the
			// turn after it.
			m.mul(rotationMatrix, m);
		}

		if (furnitureGroup.childGroup != null) {
			Iterator parts = furnitureGroup.childGroup.getAllChildren();
			while (parts.hasNext()) {
				Object part = parts.next();
				if (part instanceof Component2) {
					writeTransformNode((Component2) part, m);
				}
			}
		}
	}

	public void writeTransformNode(Component2 modulePart, Matrix4f parentMatrix) {

		// Return now if it has no children we can show.
		int countParts = modulePart.transformGroup.numChildren();

		// A part with no children writes nothing, not even its childGroup parts.
		if (countParts == 0) {
			return;
		}

		String name = modulePart.getPrefix();
		// replaceAll takes a regex, hence the escaped dot; e.g. "Door 1.2" becomes "Door_1_2".
		name = name.replaceAll("\\.", "_");
		name = name.replaceAll(" ", "_");

		Matrix4f m;

		m = new Matrix4f();
		modulePart.transform.get(m);
		if (parentMatrix != null) {
			// The parent matrix is baked in only when given (the call from writeGroup); nested
			// calls pass null because the enclosing VRML Transform already applies the parent's
			// placement.
			m.mul(parentMatrix, m);
		}

		Quat4f q4 = new Quat4f();
		// Quat4f.set takes the rotation part of m, and AxisAngle4f turns it into the axis and
		// angle the rotation field needs.
		q4.set(m);
		AxisAngle4f axisRotation = new AxisAngle4f();
		axisRotation.set(q4);

		Vector3f translation = new Vector3f();
		m.get(translation);

		// Output the Transform3D with its axes remapped to (z, y, -x).
		try {

			if (name != null && name.length() > 0) {
				writeLine("DEF " + name + " Transform {");
			} else {
				writeLine("Transform {");
			}

			writeLine("translation " + translation.z + " " + translation.y
					+ " " + -translation.x);

			writeLine("rotation " + axisRotation.z + " " + axisRotation.y + " "
					+ (-axisRotation.x) + " " + (axisRotation.angle));

			writeLine("children [ ");

			for (int i = 0; i < countParts; i++) {

				Node kid = modulePart.transformGroup.getChild(i);
				if (kid instanceof Component2) {
					writeTransformNode((Component2) kid, null);
				} else if (kid instanceof Shape3D) {
					// Only a sole child shape gets the part's name (as FACESET_<name>); with
					// several children, writeShape numbers each one so they do not share one DEF
					// name.
					writeShape((Shape3D) kid, countParts == 1 ? name : null);
				} else if (kid instanceof TransformGroup) {
					// A nested TransformGroup is DEF'd with the part's own name.
					writeTransformGroup((TransformGroup) kid, name, null);
				}

			}

			// childGroup parts go inside this Transform after the transformGroup's children, so
			// they inherit this part's placement.
			if (modulePart.childGroup != null) {
				Iterator parts = modulePart.childGroup.getAllChildren();
				while (parts.hasNext()) {
					Object part = parts.next();
					if (part instanceof Component2) {
						writeTransformNode((Component2) part, null);
					}
				}
			}

			writeLine("]");
			writeLine("}");

		} catch (IOException eIo) {
			System.err.println(eIo);
		}
	}

	public void writeTransformGroup(TransformGroup transformGroup,
			String transformGroupName, Matrix4f parentMatrix) {

		// Return now if it has no children we can show.
		int countParts = transformGroup.numChildren();

		// if the transformGroup is empty, we're done.
		if (countParts == 0) {
			return;
		}

		Transform3D transform = new Transform3D();
		transformGroup.getTransform(transform);

		Matrix4f m = new Matrix4f();
		transform.get(m);
		if (parentMatrix != null) {
			m.mul(parentMatrix, m);
		}

		Quat4f q4 = new Quat4f();
		q4.set(m);
		AxisAngle4f axisRotation = new AxisAngle4f();
		axisRotation.set(q4);

		Vector3f translation = new Vector3f();
		m.get(translation);

		// Output the Transform3D with its axes remapped to (z, y, -x).
		try {

			if (transformGroupName != null && transformGroupName.length() > 0) {
				writeLine("DEF " + transformGroupName + " Transform {");
			} else {
				writeLine("Transform {");
			}

			writeLine("translation " + translation.z + " " + translation.y
					+ " " + -translation.x);

			writeLine("rotation " + axisRotation.z + " " + axisRotation.y + " "
					+ (-axisRotation.x) + " " + (axisRotation.angle));

			writeLine("children [ ");

			for (int i = 0; i < countParts; i++) {

				Node kid = transformGroup.getChild(i);
				if (kid instanceof Component2) {
					writeTransformNode((Component2) kid, null);
				} else if (kid instanceof Shape3D) {
					// Shapes under a plain TransformGroup are never named here, so writeShape
					// numbers them.
					writeShape((Shape3D) kid, null);
				} else if (kid instanceof TransformGroup) {
					// Nested groups reuse the same name for their DEF.
					writeTransformGroup((TransformGroup) kid, transformGroupName, null);
				}

			}

			writeLine("]");
			writeLine("}");

		} catch (IOException eIo) {
			System.err.println(eIo);
		}
	}

	public void writeShape(Shape3D shape3d, String shapeName) {
		Geometry geom = shape3d.getGeometry();
		if (geom == null)
			return;

		if (shapeName != null) {
			shapeName = "FACESET_" + shapeName;
		}

		// The geometry must carry user data; its string form is the key that decides reuse.
		String geometryKey = geom.getUserData().toString();

		// Get shape data into GeometryInfo
		GeometryInfo gi = new GeometryInfo((GeometryArray) geom);

		// After this conversion every face has three indices, which the -1 separators in
		// writeCoordIndex rely on.
		gi.convertToIndexedTriangles();

		// create an indexed geom array to get geometry info
		IndexedGeometryArray indexedGeom = gi.getIndexedGeometryArray();
		int vertexCount = indexedGeom.getVertexCount();

		Point3f gcoords[] = new Point3f[vertexCount];
		for (int i = 0; i < vertexCount; i++) {
			gcoords[i] = new Point3f();
		}
		// getCoordinates fills the Point3f objects already in the array, which is why each slot is
		// created first.
		indexedGeom.getCoordinates(0, gcoords);

		// Get the indices from geometry
		int indexCount = indexedGeom.getIndexCount();

		int gcIndices[] = new int[indexCount];
		indexedGeom.getCoordinateIndices(0, gcIndices);

		// Get texture coordinates
		int tcCount = indexedGeom.getTexCoordSetCount();

		int tcIdx[];
		TexCoord2f tCoords[];

		try {
			writeLine("Shape {");
			writeAppearance(shape3d.getAppearance());

			// Geometry already written under the same key is reused.
			int geometryIndex = writtenGeometries.indexOf(geometryKey);
			// Unnamed first writes are DEF'd as FACESET_<list size>. A key found again is USE'd
			// by the name recorded with its DEF.
			if (geometryIndex != -1) {
				writeLine("geometry USE " + writtenGeometryNames.get(geometryIndex));
			} else {

				if (shapeName == null) {
					writeLine("geometry DEF " + "FACESET_"
							+ writtenGeometries.size() + " IndexedFaceSet {");
				} else {
					writeLine("geometry DEF " + shapeName + " IndexedFaceSet {");
				}
				writeLine("ccw FALSE");
				writeLine("solid FALSE");
				// Same value as creaseAngle: 80 degrees in radians.
				writeLine("creaseAngle 1.396263");

				// Write out the coordinates
				writeCoordinates(gcoords);

				if (tcCount > 0) {
					// Write out the texture coordinates
					tCoords = new TexCoord2f[vertexCount];
					for (int i = 0; i < vertexCount; i++) {
						tCoords[i] = new TexCoord2f();
					}
					indexedGeom.getTextureCoordinates(0, 0, tCoords);

					writeTexCoords(tCoords);
				}

				// Write out the coordinate indices.
				int indicesPerFace = indexedGeom instanceof IndexedTriangleArray ? 3
						: 4;
				writeCoordIndex(gcIndices, indicesPerFace);

				if (tcCount > 0) {
					// Write out the texture coord indices
					tcIdx = new int[indexCount];
					indexedGeom.getTextureCoordinateIndices(0, 0, tcIdx);

					writeTexCoordIndex(tcIdx);
				}

				writeLine("}");

				// The name uses the list size before the key is added on the next line, so it
				// matches the FACESET_<n> in the DEF above; e.g. with two geometries already
				// written both are FACESET_2.
				writtenGeometryNames.add(shapeName == null ? "FACESET_" + writtenGeometries.size() : shapeName);
				writtenGeometries.add(geometryKey);
			}

			writeLine("}");

		} catch (IOException eIo) {
			System.err.println(eIo);
		}

	}

	/**
	 * A null appear gives an empty Appearance. A Material node opens whenever appear is not null,
	 * even without a Material, so it may come out empty.
	 */
	private void writeAppearance(Appearance appear) throws IOException {
		writeLine("appearance Appearance {");

		// Output material properties
		if (appear != null) {
			writeLine("material Material {");
			Material mat = appear.getMaterial();
			if (mat != null) {
				Color3f dc = new Color3f();
				mat.getDiffuseColor(dc);
				Color3f ec = new Color3f();
				mat.getEmissiveColor(ec);
				Color3f sc = new Color3f();
				mat.getSpecularColor(sc);

				writeLine("diffuseColor " + dc.x + " " + dc.y + " " + dc.z);
				writeLine("emissiveColor " + ec.x + " " + ec.y + " " + ec.z);
				writeLine("specularColor " + sc.x + " " + sc.y + " " + sc.z);
				// Java 3D shininess runs from 1 to 128 and VRML's from 0 to 1; dividing by 128
				// maps 50 to 0.390625.
				writeLine("shininess " + (mat.getShininess() / 128f));
			}

			TransparencyAttributes tr = appear.getTransparencyAttributes();
			if (tr != null) {
				float t = tr.getTransparency();
				writeLine("transparency " + t);
			}

			writeLine("}");
		}

		// Output texture properties
		Texture texture = appear != null ? appear.getTexture() : null;
		if (texture != null) {

			Object texUrl = texture.getUserData();
			// A texture's user data is both its URL in the file and an entry in textureUrls, added
			// once however many shapes use it.
			if (!textureUrls.contains(texUrl)) {
				textureUrls.add(texUrl);
			}

			writeLine("texture ImageTexture {");
			writeLine("url \"" + texUrl + "\"");
			writeLine("repeatS TRUE");
			writeLine("repeatT TRUE");
			writeLine("}");
		}

		writeLine("}");
	}

	private void writeCoordinates(Point3f[] coords) throws IOException {
		if (coords.length > 0) {
			writeLine("coord Coordinate {");
			writeLine("point [ ");
			for (int i = 0; i < coords.length; i++) {
				// Output the Point3f with its axes remapped to (z, y, -x).
				write(coords[i].z + " " + coords[i].y + " " + (-coords[i].x));

				// Commas go between points only, none after the last.
				if (i < coords.length - 1) {
					write(",");
				}
			}
			newLine();
			writeLine("]");
			writeLine("}");
		}
	}

	private void writeTexCoords(TexCoord2f[] coords) throws IOException {
		if (coords.length > 0) {
			writeLine("texCoord TextureCoordinate {");
			writeLine("point [ ");
			for (int i = 0; i < coords.length; i++) {
				// Written as s t, without the axis remapping used for points.
				write(coords[i].x + " " + coords[i].y);
				if (i < coords.length - 1) {
					write(",");
				}
			}
			newLine();
			writeLine("]");
			writeLine("}");
		}

	}

	private void writeCoordIndex(int[] ci, int indicesPerFace)
			throws IOException {
		if (ci.length > 0) {
			writeLine("coordIndex [ ");
			for (int i = 0; i < ci.length; i++) {

				// After every third index a -1 closes the face; e.g. [0,1,2,2,3,0] is written
				// 0,1,2,-1,2,3,0,-1.
				if ((i + 1) % 3 == 0) {
					write(ci[i] + ",-1");
				} else {
					write("" + ci[i]);
				}

				if (i < ci.length - 1) {
					write(",");
				}
			}
			newLine();
			writeLine("]");
		}
	}

	private void writeTexCoordIndex(int[] ci) throws IOException {
		if (ci.length > 0) {
			writeLine("texCoordIndex [ ");
			for (int i = 0; i < ci.length; i++) {
				// Same grouping as coordIndex, so texture faces line up with coordinate faces.
				if ((i + 1) % 3 == 0) {
					write(ci[i] + ",-1");
				} else {
					write("" + ci[i]);
				}

				if (i < ci.length - 1) {
					write(",");
				}
			}
			newLine();
			writeLine("]");
		}

	}

	// This utility method truncates the input float to
	// 3 decimal places
	private static float roundTo3(float val) {
		// The int cast cuts toward zero: 1.23456 becomes 1.234 and -1.23456 becomes -1.234.
		int ival = (int) (val * 1000f);
		return (ival / 1000f);
	}

	private void writePoint(Point3f pnt) throws IOException {
		String val = pnt.z + " " + pnt.y + " " + (pnt.x);
		write(val);
	}

	/**
	 * newLine writes the platform line separator, so the file's line endings follow the system
	 * doing the export.
	 */
	private void writeLine(String str) throws IOException {
		write(str);
		newLine();
	}

}
