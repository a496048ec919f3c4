/*
 * Writes a scene of furniture modules as Wavefront OBJ text and, when the EXPORT_MATERIALS bit is
 * set, a matching MTL file of the materials used. writeObjectFile opens the .obj writer and calls
 * writeObj, which walks each FurnitureModule through writeGroup and then recursively through
 * writeNode; each shape's vertices and faces come either from prebuilt GeometryData or from its
 * Java3D geometry via writeShape and writeGeometry. Output lines are buffered by addLine and
 * written by flushLines, which also closes the current writer, so the .obj file is finished before
 * the .mtl writer is opened. The traversal shares three pieces of state: vertexOffset for global
 * face indices, the materials map that writeMaterials later reads, and writeFailed. Euler,
 * axis-angle and rounding helpers sit beside the export code.
 */
package net.raltaren.system;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.raltaren.geometry.GeometryData;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.IndexedGeometryArray;
import org.jogamp.java3d.IndexedQuadArray;
import org.jogamp.java3d.IndexedTriangleArray;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.vecmath.AxisAngle4d;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Matrix4d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Quat4d;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;
import org.jogamp.vecmath.Vector4d;

/**
 * This class is responsible for writing OBJ files.
 */
public class ObjExporter {
	
	/**
	 * The writer currently being filled: first the .obj stream, then the .mtl stream once
	 * flushLines(true) has closed the first.
	 */
	BufferedWriter writer;
	/**
	 * Buffered output; addLine appends and flushLines(true) empties it, so no OBJ lines remain
	 * when MTL lines start.
	 */
	ArrayList<String> lines = new ArrayList<String>();
	/**
	 * Created only when materials are exported, keyed by product code; insertion order makes the
	 * MTL list materials in first-use order, and the first Material seen for a name is kept.
	 */
	LinkedHashMap<String, Material> materials;
	/**
	 * All-zero Euler angles leave the Transform3D as identity, so this is a zero-angle rotation.
	 */
	AxisAngle4d defaultRotation = eulerToAxisAngle(new Vector3d(0,0,0));
	static float maxAngle = 1.3962634f;
	static int unitFlag = 1;
	
	static float degToRadFloat = 0.017453292f;
	static double degToRadDouble = Math.PI / 180.0;
	
	static float coarseEpsilon = 1.0f/64.0f;
	/**
	 * Tolerance for snapValue: 0.999995 differs from 1.0 by 0.000005 < 0.00001 and snaps to 1.0.
	 */
	static float epsilon = 0.00001f;
	
	int maxSegments = 128;
	String label = null;
	
	String codeTwo = "2";
	String codeTen = "10";
	String codeSixF = "6F";
	String codeSixB= "6B";
	String codeTwoC = "2C";
	String codeTwoF = "2F";
	
	String nameOne = null;
	String nameTwo = null;
	String nameThree = null;
	
	Matrix4d transform;
	boolean flipped = false;
	HashMap map;
	LinkedHashMap orderedMap;
	LinkedHashMap orderedMapTwo;
	LinkedHashMap<String,String> stringMap;
	int counter = 0;
	
	DecimalFormat formatter;
	
	/**
	 * At most three fraction digits, rounded half up, with no trailing zeros: 1.0625 gives "1.063"
	 * and 2.0 gives "2".
	 */
	static DecimalFormat newFormatter(){
		DecimalFormat formatter = new DecimalFormat("#.###");
		formatter.setRoundingMode(RoundingMode.HALF_UP);
		return formatter;
	}
	

	/**
	 * Bit in exportFlags, tested with a bitwise AND, so other bits in the flags do not affect it.
	 */
	static final int EXPORT_MATERIALS = 1;
	
	protected int exportFlags;
	
	/**
	 * Set by flushLines when an IOException occurs; writeObjectFile clears it first and returns
	 * its negation.
	 */
	private boolean writeFailed = false;
	
	/**
	 * OBJ face indices are 1-based and count every vertex written so far in the file. Each block
	 * adds this offset to its local indices and then advances it by its vertex count. If a first
	 * block has 8 vertices, its local index 0 becomes "1" and the next block's local 0 becomes
	 * "9".
	 */
	private int vertexOffset = 1;
	
	
	protected String fileName;
	protected String directory;
	
	/**
	 * The directory is concatenated directly before fileName, so it must end with a path
	 * separator.
	 */
	public ObjExporter(String fileName, String directory, int flags) throws UnsupportedEncodingException {
		super();
		this.fileName = fileName;
		this.directory = directory;
		this.exportFlags = flags;
		formatter = new DecimalFormat("#.###"); 
		formatter.setRoundingMode(RoundingMode.HALF_UP);
	};

	/**
	 * Returns false if either file cannot be opened, and otherwise true only if no write error
	 * occurred. With directory "out/" and fileName "cab" it writes "out/cab.obj" and then, when
	 * materials are exported, "out/cab.mtl".
	 */
	public boolean writeObjectFile(ArrayList<FurnitureModule> children, Matrix4d containerTransform){
		
		System.out.println("OBJExporter.writeObjectFile("+children+", "+containerTransform+")");
		
		if ((exportFlags & EXPORT_MATERIALS) != 0) {
			materials = new LinkedHashMap<String, Material>(); }
		writeFailed = false;
		
		try {
			StringBuilder sb = new StringBuilder(directory);
			sb.append(fileName);
			sb.append(".");
			sb.append("obj");

			writer = new BufferedWriter(
					new OutputStreamWriter(
							new FileOutputStream(sb.toString()), "UTF-8"));
			// Must run before writeMaterials, because traversal is what fills the materials map.
			writeObj(children, containerTransform);
			
			if((exportFlags & EXPORT_MATERIALS) != 0){
				sb = new StringBuilder(directory);
				sb.append(fileName);
				sb.append(".");
				sb.append("mtl");

				// Reassigning is possible here because writeObj's flushLines(true) has already
				// closed the .obj writer.
				writer = new BufferedWriter(
						new OutputStreamWriter(
								new FileOutputStream(sb.toString()),"UTF-8"));
				writeMaterials();
			}
		} catch (FileNotFoundException e) {
			return false;
		} catch (UnsupportedEncodingException e) {
			return false;
		}
		
		
		return !writeFailed;
	}
	
	/**
	 * Requires materials to be non-null, which holds only when EXPORT_MATERIALS was set for
	 * writeObjectFile. Entries are written in insertion order, then the .mtl file is flushed and
	 * closed.
	 */
	public void writeMaterials(){
		
		Iterator iterator = materials.entrySet().iterator();
		Map.Entry ent;
		while(iterator.hasNext()){
			ent = (Map.Entry) iterator.next();
			String materialName = (String) ent.getKey();
			Material material = (Material) ent.getValue();
			writeMaterial(materialName, material);
		}
		
		flushLines(true);
	}
	
	/**
	 * takes a list of children and writes to the file
	 * @param children
	 */
	protected void writeObj(ArrayList<FurnitureModule> children, Matrix4d transform){
		
		System.out.println("OBJExporter.writeOBJ("+children+", "+transform+")");
		
		// write some very basic file information ************************************************

		writeComment("System180 3D 10.6.0 OBJ File:");

		/*
		 * reference the mtl file when materials are exported
		 */
		if((exportFlags & EXPORT_MATERIALS) != 0){
			// The mtllib reference names the file without the directory, so readers look for the
			// .mtl next to the .obj.
			StringBuilder sb = new StringBuilder("mtllib ");
			sb.append(fileName);
			sb.append(".");
			sb.append("mtl");
			addLine(sb.toString());
		}
		
		if(transform == null){
			transform = new Matrix4d();
			transform.setIdentity();
		}
		// setScale rescales the rotational part to a factor of 0.001 and leaves the translation
		// column alone; identity becomes diag(0.001), so a vertex at x=1200 ends at x=1.2. The
		// caller's matrix is changed in place.
		transform.setScale(.001);
		Object child;
		Iterator childIterator = children.iterator();
		
		while(childIterator.hasNext()){
			child = childIterator.next();
			if(child instanceof FurnitureModule) writeGroup((FurnitureModule) child, transform);
		}
		
		
		// Writes every buffered OBJ line and closes the .obj file.
		flushLines(true);
	}
	
	/**
	 * Composes parent times local, so the group's own transform is applied to points first. The
	 * result is passed to every child node in childGroup except XKTX instances.
	 */
	protected void writeGroup(FurnitureModule group, Matrix4d transform){
		
		System.out.println("OBJExporter.writeE("+group+", "+transform+")");
		
		Matrix4d localTransform = new Matrix4d();
		
		group.transform.get(localTransform);
		
		if(transform != null) localTransform.mul(transform, localTransform);
		
		if(group.childGroup != null){
		
			Iterator iter = group.childGroup.getAllChildren();
	
			Component2 c;
			while(iter.hasNext()){
				c = (Component2) iter.next();
				if(!(c instanceof XKTX)) writeNode(c, localTransform);
			}
	
		}
	}
	
	
	
/**
 * Emits one OBJ face line from a slice of local indices plus vertexOffset. For indices {0,1,2},
 * start 0, length 3 and vertexOffset 9, it writes "f 9 10 11" with no trailing space.
 */
private void writeFace(int[]indices, int start, int length){

	StringBuilder sb = new StringBuilder();
	sb.append("f ");
	
	for(int i = 0; i < length; i++){
		sb.append(Integer.toString(indices[i+start]+vertexOffset));
		if(i<length-1) sb.append(' ');
	}
	
	addLine(sb.toString());
}

private void writeVertex(Point3f vertex){
	
	StringBuilder sb = new StringBuilder();
	
	sb.append("v ");
	sb.append(Float.toString(vertex.x));
	sb.append(' ');
	sb.append(Float.toString(vertex.y));
	sb.append(' ');
	sb.append(Float.toString(vertex.z));
	
	addLine(sb.toString());
}
	
	
	
	
/**
 * For each shape slot it resolves a material name, then writes the vertices and faces either from
 * createObjectFile data or from the Shape3D's geometry. Afterwards it recurses into child nodes
 * with the composed nodeTransform.
 */
public void writeNode(Component2 c, Matrix4d m){
	
	System.out.println("OBJExporter.writeC("+c.getPrefix()+", "+m+")");
	
	Matrix4d nodeTransform = new Matrix4d();
	
	if(c.transform != null) c.transform.get(nodeTransform);
	// Same composition as in writeGroup; nodeTransform is passed down to child nodes so their transforms
	// stack on this one.
	if(m != null) nodeTransform.mul(m, nodeTransform);
	
	//iterate through Shape3Ds
	Shape3D shape;
	
	Appearance app;
	
	StringBuilder sb;
	
	GeometryData data;
	
	String materialName;
		
	ArrayList<Point3f> vertices;
	Point3f currentVertex;
	
	ArrayList<Integer> indexList;
	ArrayList<Integer> stripList;
	
	int[] indices;
	
	final String gNamePrefix = "g ";
	
	for(int i = 0; i < c.getShapeCount(0); i++){
		// Reset on every slot so a shape without Integer user data does not inherit the previous
		// shape's material.
		materialName="None";
		shape = c.shapes[i];
		if(shape != null){
			app = shape.getAppearance();
			
			if(app != null && (exportFlags & EXPORT_MATERIALS) != 0){
				if(app.getUserData() instanceof Integer){
				  // Only Integer user data yields a material name, mapped through the product
				  // code. An existing entry is never replaced.
				  materialName = System180.getProductCode(((Integer)app.getUserData()).intValue());
				  if(!materials.containsKey(materialName)) {
					  materials.put(materialName, app.getMaterial());
				  }
				}
			}
		}
	
		// Non-null data supplies ready-made coordinates, indices and per-face vertex counts; null
		// falls back to the Shape3D geometry in the else branch.
		data = c.createObjectFile(i, 0);
		
		if(data != null){
			// create and prepare an array from the vertex list
			vertices = data.getCoordinates();
			indexList = data.getCoordinateIndices();
			stripList  = data.getStripCounts();
			
			// The group line joins the prefix and slot number; prefix "A" and slot 2 give "g A.2".
			addLine(gNamePrefix+c.getPrefix()+"."+i);

			// add the vertex locations to the file
			for(int index0 = 0; index0 < vertices.size(); index0++){
				currentVertex = vertices.get(index0);
				// Transform writes its result into currentVertex itself before the vertex is
				// written.
				nodeTransform.transform(currentVertex);
				writeVertex(currentVertex);
			}
			
			indices = new int[indexList.size()];
			for(int j = 0; j < indexList.size(); j++) indices[j] = indexList.get(j);
				if ((exportFlags & EXPORT_MATERIALS) != 0) {
					sb = new StringBuilder("usemtl ");
					sb.append(materialName);
					addLine(sb.toString());
				}
				// Turns off smoothing groups for the faces that follow.
				addLine("s off");
				int offset = 0;
				int elemLength;
				// Each strip count is the vertex count of one face, taken from consecutive slices
				// of indices; counts {4,3} give a quad from indices 0..3 and a triangle from 4..6.
				for(int j = 0; j < stripList.size(); j++){
					elemLength = stripList.get(j);
					writeFace(indices, offset, elemLength);
					offset += elemLength;
				}
				// Advanced only after this block's faces are written, since those faces use the
				// old offset.
				vertexOffset += vertices.size();
				
		} else {
			addLine("g "+c.getPrefix()+"."+i);
			writeShape(shape, nodeTransform);
		}
		
	}
	
	// cycle in recursive fulfilment through all the subchildren
	if(c.childGroup != null){
		Iterator iter = c.childGroup.getAllChildren();
		while(iter.hasNext()) writeNode((Component2)iter.next(), nodeTransform);
	}
}
	



/**
 * Writes a usemtl line before each non-null geometry, naming "None" unless a material name was
 * found, and then the geometry itself.
 */
public void writeShape(Shape3D shape, Matrix4d m){
	
	System.out.println("OBJExporter.writeShape3D("+shape+", "+m+")");
	
	int geometryCount;
	Geometry current;
	String name = "None";
	
	geometryCount = shape.numGeometries();
	for(int i = 0; i < geometryCount; i++){
		current = shape.getGeometry(i);
		if(current != null){
			if((exportFlags & EXPORT_MATERIALS) != 0){
				Appearance app = shape.getAppearance();
				if(app != null){
					if(app.getUserData() instanceof Integer){
					  name = System180.getProductCode(((Integer)app.getUserData()).intValue());
					  if(!materials.containsKey(name)) {
						  materials.put(name, app.getMaterial());
					  }
					}
				}
			}
			StringBuilder sb = new StringBuilder("usemtl ");
			sb.append(name);
			addLine(sb.toString());
			writeGeometry(current, m);
		}
	}
}



/**
 * The geometry must be a GeometryArray, since it is cast directly. After the vertices are
 * transformed by m and written, faces follow as triangles or quads, and vertexOffset advances by
 * the number of vertices written, even if no faces are written.
 */
public void writeGeometry(Geometry geometry, Matrix4d m){
	
	System.out.println("OBJExporter.writeGeometry(geometry, m:"+m+")");
	System.out.println(" (GeometryArray)geometry).getValidVertexCount():"+((GeometryArray)geometry).getValidVertexCount());
	System.out.println(" (GeometryArray)geometry).getVertexCount():"+((GeometryArray)geometry).getVertexCount());
	System.out.println(" (GeometryArray)geometry).getVertexFormat():"+((GeometryArray)geometry).getVertexFormat());
	
	GeometryInfo geominfo = new GeometryInfo((GeometryArray) geometry);

	// Only quad arrays keep their layout; everything else becomes indexed triangles. Faces are
	// written below only for triangle and quad arrays.
	if (geominfo.getPrimitive() != GeometryInfo.QUAD_ARRAY)
	    geominfo.convertToIndexedTriangles();
	
	geominfo.compact();

	IndexedGeometryArray ig = geominfo.getIndexedGeometryArray();
	
	int count = ig.getVertexCount();
	
	Point3f[] points = new Point3f[count];
	// getCoordinates copies into existing Point3f objects, so each array slot needs an instance
	// first.
	for(int i = 0; i < count; i++) {
		points[i] = new Point3f();
	}
	
	ig.getCoordinates(0, points);
	

	for(int index = 0; index < points.length; index++){
		if(m!=null) m.transform(points[index]);
	}
	
	for(int index = 0; index < points.length; index++){
	writeVertex(points[index]);
	}
	
	// for index arrays in obj
	int indexCount;
	int[] indices;
	
	indexCount  = ig.getIndexCount();
	indices = new int[indexCount];
	ig.getCoordinateIndices(0, indices);
	
	addLine("s off");
	
	if(ig instanceof IndexedTriangleArray) {
		writeTriangles(points, indices);
	} else if(ig instanceof IndexedQuadArray) {
		writeQuads(points, indices);
	}
	
	vertexOffset += points.length;
}

/**
 * Every four indices form one quad; 8 indices give faces starting at 0 and 4. A length that is not
 * a multiple of 4 writes nothing.
 */
private void writeQuads(Point3f[] points, int[] indices){
	
	System.out.println("writeIndexedQuadArray(Point3f[] points, int[] indices)");
	
	/*
	 * Writes out an array of quads from a set of indices.
	 * Each quad is made up of four indices, so every four
	 * indices represents one quad
	 */
	if(indices.length % 4 != 0) { return; }
	int quads = indices.length/4;
	
	for(int i = 0; i < quads; i++){
		int q = i*4;
		
		writeFace(indices, q, 4);
	}
	
}

	/**
	 * Every three indices form one triangle; 9 indices give faces at 0, 3 and 6. A length that is
	 * not a multiple of 3 writes nothing.
	 */
	private void writeTriangles(Point3f[] points, int[] indices){
	
	System.out.println("writeIndexedTriangleArray(...)");
	
	/*
	 * Writes out an array of triangles from a set of indices
	 */
	if(indices.length % 3 != 0) { return; }
	int triangles = indices.length/3;
	
	for(int i = 0; i < triangles; i++){
		int t = i*3;
		writeFace(indices, t, 3);
	}
	
}
	/**
	 * write a Java3D Material as an OBJ material
	 *
	 */
	private void writeMaterial(String name, Material material){
		
		addLine("newmtl " + name);
		Color3f color = new Color3f();
		StringBuilder sb = new StringBuilder();
		
		material.getAmbientColor(color);
		sb.append("Ka ");
		sb.append(Float.toString(color.getX()));
		sb.append(' ');
		sb.append(Float.toString(color.getY()));
		sb.append(' ');
		sb.append(Float.toString(color.getZ()));
		addLine(sb.toString());
		// Empties the builder so it can be reused for the next statement.
		sb.delete(0, sb.length());
		
		material.getDiffuseColor(color);
		sb.append("Kd ");
		sb.append(Float.toString(color.getX()));
		sb.append(' ');
		sb.append(Float.toString(color.getY()));
		sb.append(' ');
		sb.append(Float.toString(color.getZ()));
		addLine(sb.toString());
		sb.delete(0, sb.length());
		
		material.getSpecularColor(color);
		sb.append("Ks ");
		sb.append(Float.toString(color.getX()));
		sb.append(' ');
		sb.append(Float.toString(color.getY()));
		sb.append(' ');
		sb.append(Float.toString(color.getZ()));
		addLine(sb.toString());
		sb.delete(0, sb.length());
		
		material.getEmissiveColor(color);
		sb.append("Ke ");
		sb.append(Float.toString(color.getX()));
		sb.append(' ');
		sb.append(Float.toString(color.getY()));
		sb.append(' ');
		sb.append(Float.toString(color.getZ()));
		addLine(sb.toString());
		sb.delete(0, sb.length());
		
		float value = material.getShininess();
		sb.append("Ns ");
		sb.append(Float.toString(value));
		addLine(sb.toString());
		sb.delete(0, sb.length());
		
		value = 1.0f;
		sb.append("Ni ");
		sb.append(Float.toString(value));
		addLine(sb.toString());
		sb.delete(0, sb.length());
		
		value = 1.0f;
		sb.append("d ");
		sb.append(Float.toString(value));
		addLine(sb.toString());
		
		addLine("illum 2");
		
		addLine("");
	}
	


	

	

	
	/**
	 * add a line to the list so it can be written via the writer when
	 * flushLines is called
	 * 
	 * @param line
	 */
	protected void addLine(String line) {
		
		lines.add(line);
	}
	
	/**
	 * write all the lines to the writer
	 * clears the lines and closes the filestream in the writer if closeStream is true
	 */
	protected void flushLines(boolean closeStream) {
		
		Iterator iter = lines.iterator();
		String line;
		try {
			
			while(iter.hasNext()){
				line = (String) iter.next();
				writer.write(line);
				writer.newLine();
			}
			
			if (closeStream) {
				lines.clear();
				writer.flush();
				writer.close();
			}
			 
		} catch(IOException e){
			// Write failures are printed and recorded here; the caller gets no exception.
			e.printStackTrace();
			writeFailed = true;
			// On failure the buffer is still cleared and the writer closed, so the next file
			// starts empty.
			if (closeStream) {
				lines.clear();
				try {
					writer.close();
				} catch (IOException closeError) {
					closeError.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * check the vector's values against a list of matrix values to which rotations
	 * computed by quaternion might snap and round values based on proximity
	 * @param vector the Vector3d to check (can be a direction or position)
	 */
	public void snapVector(Vector3d vector){
		
		vector.x = snapValue(vector.x);
		vector.y = snapValue(vector.y);
		vector.z = snapValue(vector.z);
		
	}
	
	/**
	 * round the value to 0,1,-1,.7071 or -.7071 if it is close enough
	 * @param value
	 * @return the value after rounding
	 */
	private double snapValue(double value){
		
		if(Math.abs(value-0.0) < epsilon) return 0.0;
		if(Math.abs(value - 1.0) < epsilon) return 1.0;
		if(Math.abs(value - -1.0) < epsilon) return -1.0;
		if(Math.abs(value - 0.70710678) < epsilon) return 0.70710678;
		if(Math.abs(value - -0.70710678) < epsilon) return -0.70710678;
		return value;
		
	}


	private void writeComment(final String comment){
		
		addLine("# " + comment);
	}
	
	/**
	 * builds a name from the node's prefix and its German option text,
	 * with separator characters replaced by underscores.
	 * @param node
	 * @return
	 */
	private String buildNodeName(Component2 node){
		
		StringBuilder sb = new StringBuilder(node.getPrefix());
		String optionName = node.getLocalizedOptionText(Locale.GERMAN, true);
		if(optionName != null && optionName.length()>0) sb.append(optionName);
		
		String string = sb.toString();
		string = string.replaceAll("[\\.|\\||\\[|\\]\\-]", "_");

		return string;
	}
	
	/**
	 * Same as buildNodeName, with the node's indexed name placed between the prefix and the option
	 * text.
	 */
	private String buildNodeNameAt(Component2 node, int index){
		
		StringBuilder sb = new StringBuilder(node.getPrefix());
		sb.append(node.getNameWithIndex(index));
		String optionName = node.getLocalizedOptionText(Locale.GERMAN, true);
		if(optionName != null && optionName.length()>0) sb.append(optionName);
		
		String string = sb.toString();		
		string = string.replaceAll("[\\.|\\||\\[|\\]\\-]", "_");
		
		return string;
	}
	
	/**
	 * If either angle is zero, the other argument object itself is returned, not a copy. Otherwise
	 * both are converted to quaternions and multiplied as first times second, and the product is
	 * converted back to axis-angle.
	 */
	public static AxisAngle4d combineRotations(AxisAngle4d first, AxisAngle4d second){
		
		if(first.angle == 0){
			
			return second;
			
		} else if(second.angle == 0){ 
			
			return first;
		
		} else {
			
			final Quat4d q2 = new Quat4d();
			q2.set(second);
			
			final Quat4d combined = new Quat4d();
			combined.set(first);
			
			combined.mul(q2);
			
			// convert back to angle axis
			final AxisAngle4d ret = new AxisAngle4d();
			ret.set(combined);
			
			return ret;
		}
	}
	
	
	
	/**
	 * Takes degrees and builds Rx·Ry·Rz, skipping zero components. (90,0,0) gives rotX(π/2), that
	 * is axis (1,0,0) and angle π/2. The quaternion is normalized before conversion.
	 */
	private AxisAngle4d eulerToAxisAngle(final Vector3d v){
		
		// convert degrees to radians
		final double deg = degToRadDouble;

		final Transform3D t3d1 = new Transform3D();

		if(v.x != 0.0){
			t3d1.rotX(v.x*deg);
		}

		if(v.y != 0.0){
			final Transform3D t3d2 = new Transform3D();
			t3d2.rotY(v.y*deg);
			t3d1.mul(t3d2);
		}

		if(v.z != 0.0){
			final Transform3D t3d2 = new Transform3D();
			t3d2.rotZ(v.z*deg);
			t3d1.mul(t3d2);
		}

		// rotation done

		// return an AxisAngle4d
		final Quat4d q = new Quat4d();
		t3d1.get(q);
		q.normalize();

		// angle axis
		final AxisAngle4d r = new AxisAngle4d();
		r.set(q);
		
		return r;

	}
	
	
	/**
	 * Same X·Y·Z composition as eulerToAxisAngle, read from the first three array elements,
	 * without normalizing the quaternion.
	 */
	private AxisAngle4d eulerArrayToAxisAngle(final double[] eulerAngles){
		
		// convert degrees to radians
		final double deg = degToRadDouble;

		final Transform3D t3d1 = new Transform3D();

		if(eulerAngles[0] != 0.0){
			t3d1.rotX(eulerAngles[0]*deg);
		}

		if(eulerAngles[1] != 0.0){
			final Transform3D t3d2 = new Transform3D();
			t3d2.rotY(eulerAngles[1]*deg);
			t3d1.mul(t3d2);
		}

		if(eulerAngles[2] != 0.0){
			final Transform3D t3d2 = new Transform3D();
			t3d2.rotZ(eulerAngles[2]*deg);
			t3d1.mul(t3d2);
		}

		// rotation done

		final Quat4d q = new Quat4d();
		t3d1.get(q);
		// angle axis
		final AxisAngle4d r = new AxisAngle4d();
		r.set(q);
		
		return r;
	}
	
	/**
	 * rotX overwrites m with a pure rotation, and setIdentity covers x = 0. Y and Z are
	 * post-multiplied, giving Rx·Ry·Rz in degrees; (0,0,0) returns identity.
	 */
	public Matrix4d eulerToMatrix(double x, double y, double z){
		
		final double deg = degToRadDouble;
		
		final Matrix4d m = new Matrix4d();
		m.setIdentity();
		
		if(x != 0.0){
			m.rotX(x*deg);
		}

		if(y != 0.0){
			final Matrix4d m2 = new Matrix4d();
			m2.rotY(y*deg);
			m.mul(m2);
		}

		if(z != 0.0){
			final Matrix4d m2 = new Matrix4d();
			m2.rotZ(z*deg);
			m.mul(m2);
		}
		
		return m;
		
	}
	
	/**
	 * Keeps asin in its domain: clamp(1.0000001, -1, 1) gives 1.0.
	 */
	public static double clamp(double val, double min, double max) {
	    return Math.max(min, Math.min(max, val));
	}
	
	/**
	 * Inverts the Rx·Ry·Rz order used by eulerToMatrix, but returns radians. For that product, m02
	 * = sin y, -m12/m22 gives x and -m01/m00 gives z. Near |m02| = 1, x is fixed at 0 and z is
	 * read from m10 and m11.
	 */
	public double[] matrixToEuler(Matrix4d m){
		
		double d[] = new double[3];
		
		d[1] = Math.asin(clamp(m.m02, -1.0, 1.0));
		if(Math.abs(m.m02) < .9999999){
			d[0] = Math.atan2(-m.m12, m.m22);
			d[2] = Math.atan2(-m.m01, m.m00);
		} else {
			d[0] = 0.0;
			d[2] = Math.atan2(m.m10, m.m11);
		}
		
		// if the x and z angles are both -PI
		if(d[0] == -Math.PI && d[2] == -Math.PI){
			d[0] = 0;
			d[1] = Math.PI-d[1];
			d[2] = 0;
		}
		
		return d;
	}
	
	/**
	 * BigDecimal(double) keeps the exact binary value, so with 2 places 1.005 (stored just below
	 * 1.005) rounds to 1.0. The w component is ignored.
	 */
	private Vector3f roundVector(Vector4d v, int places){
		
		float x,y,z;
		
		BigDecimal bd = new BigDecimal(v.x);
		bd = bd.setScale(places, RoundingMode.HALF_UP);
		x = bd.floatValue();
		
		 bd = new BigDecimal(v.y);
		bd = bd.setScale(places, RoundingMode.HALF_UP);
		y = bd.floatValue();
		
		 bd = new BigDecimal(v.z);
		bd = bd.setScale(places, RoundingMode.HALF_UP);
		z = bd.floatValue();
		
		return new Vector3f(x, y, z);
	}
	
	/**
	 * Same exact-binary rounding as roundVector: 2.675 with 2 places gives 2.67.
	 */
	private float roundValue(double value, int places){
		
		BigDecimal bd = new BigDecimal(value);
		bd = bd.setScale(places, RoundingMode.HALF_UP);
		return bd.floatValue();
		
	}	
	
}
