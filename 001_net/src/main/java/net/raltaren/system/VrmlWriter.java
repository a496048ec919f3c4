/*
 * Writes Java 3D content as UTF-8 VRML 2.0 text. writeScene walks the Cube objects and turns each
 * Cube's Component2 children into nested Transform nodes, with the Cube's matrix under a 45-degree
 * turn about y folded into them. Shapes are triangulated into IndexedFaceSets, and a geometry
 * whose user-data string was already written is referenced with USE. Every position is remapped
 * from (x, y, z) to (z, y, -x), and texture user data is collected for getTextureUrls. Output is
 * buffered, so the caller must flush or close the writer.
 */
package net.raltaren.system;

import com.sun.j3d.utils.geometry.GeometryInfo;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Quat4f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

/**
 *  Java3D形状をVRMLで書き出します。
 *  
 */
public class VrmlWriter extends BufferedWriter {

	/**
	 * An unnamed set at position N in this list is DEF'd as "FACESET_N". A name is appended only
	 * after its IndexedFaceSet has been written, so the list must stay append-only for USE
	 * references to match.
	 */
	ArrayList faceSetNames; // 既出のFaceSet名
	ArrayList faceSetDefNames; // DEF names written for faceSetNames, at the same positions
	/**
	 * Holds each distinct texture user-data object in the order it was first written.
	 */
	ArrayList textureUrls; //テクスチャUrlリスト
	
	static float creaseAngle = 1.3962634F;

	/**
	 * コンストラクタ
	 * @param out ストリーム
	 * @throws UnsupportedEncodingException 
	 */
	public VrmlWriter(OutputStream out) throws UnsupportedEncodingException {
		// Explicit UTF-8, matching the utf8 header line that writeScene writes.
		super(new OutputStreamWriter(out, "UTF-8"));
		this.faceSetNames = new ArrayList();
		this.faceSetDefNames = new ArrayList();
		this.textureUrls = new ArrayList();
	}
	
	public ArrayList getTextureUrls(){
		// Returns the field itself, so the list reflects every texture written up to this point.
		return textureUrls;
	}

	/**
	 * UniverseをVRMLで書き出す
	 * @param it 形状のイテレータ
	 */
	public void writeScene(final Iterator it) {
		// An IOException ends the scene at that point and is printed to stderr, not rethrown.
		try {
			writeLine("#VRML V2.0 utf8");
			newLine();
			writeLine("#Created by Framewerk 3D 10.0.4");
			newLine();
			
			Matrix4f matrix = new Matrix4f();
			// rotY replaces the whole matrix, so every Cube gets a pure 45-degree rotation about y
			// as its parent.
			matrix.setIdentity();
			
			// 45度回転させておく
			matrix.rotY((float)Math.PI/4); 
			
			// ノード書き出し
			while (it.hasNext()) {
				Object obj = it.next();
				// Objects that are not a Cube are skipped.
				if (obj instanceof Cube) {
					writeSceneNode((Cube) obj, matrix);
				}
			}
		} catch (IOException e) {
			System.err.println(e);
		}
	}
	
	/**
	 * シーンノードを書き出す（キューブ１個分）
	 * @param obj キューブ
	 */
	public void writeSceneNode(final Cube obj, final Matrix4f parentMatrix) {
		final Matrix4f childMatrix = new Matrix4f();
		// mul(parent, child) applies the cube's own transform first and then the parent's.
		obj.transForm.get(childMatrix);
		if (parentMatrix != null) {
			childMatrix.mul(parentMatrix, childMatrix);
		}
		// The cube writes no node of its own. Its combined matrix goes to each Component2 child,
		// and other child types are ignored.
		if (obj.childGroup != null) {
			final Enumeration children = obj.childGroup.getAllChildren();
			while (children.hasMoreElements()) {
				final Object child = children.nextElement();
				if (child instanceof Component2) {
					writeTransformNode((Component2)child, childMatrix);
				} 
			}
		}
	}

	/**
	 * 最初のTransformgroupを持つComponentを書き出す
	 * @param obj Component
	 */
	public void writeTransformNode(final Component2 obj, final Matrix4f parentMatrix) {
		// A component with an empty outer group is left out entirely, together with its child
		// components.
		final int count = obj.outerGroup.numChildren();
		if (count == 0) return;
		// Dots and spaces become underscores for the DEF name, so "a.b c" becomes "a_b_c".
		String defName = obj.getKey().replaceAll("\\.", "_").replaceAll(" ", "_");

		// 親の変換行列と連結した行列を計算する
		final Matrix4f childMatrix = new Matrix4f();
		obj.transFormPublic.get(childMatrix);
		if (parentMatrix != null) {
			childMatrix.mul(parentMatrix, childMatrix);
		}
		// Quat4fを作成
		final Quat4f q = new Quat4f();
		// Rotation is taken from the matrix through a quaternion and then an axis and angle, and
		// translation from its last column. Both get the same (z, y, -x) remap as coordinates.
		q.set(childMatrix);
		// AxisAngle4fに変換
		final AxisAngle4f axis = new AxisAngle4f();
		axis.set(q);
		
		final Vector3f vector = new Vector3f();
		childMatrix.get(vector);
		
		try {
			if (defName != null && defName.length() > 0) {
				writeLine("DEF " + defName + " Transform {");
			} else {
				writeLine("Transform {");
			}
			writeLine("translation " + vector.z + " " + vector.y + " " + (-vector.x));
			
			writeLine("rotation " + axis.z + " " + axis.y + " " + (-axis.x) + " " + axis.angle);
			writeLine("children [ ");
			for (int i = 0; i < count; i++) {
				Node obj2 = obj.outerGroup.getChild(i);
				if (obj2 instanceof Component2) {
					// Nested components get no parent matrix; their local transform is written,
					// and VRML nesting applies the parent's.
					writeTransformNode((Component2)obj2, null);
				} else if (obj2 instanceof Shape3D) {
					// A shape gets the component's name only when it is the only child.
					writeShape((Shape3D)obj2, (count == 1) ? defName : null);
				} else if (obj2 instanceof TransformGroup) {
					writeTransformGroup((TransformGroup)obj2, defName, null);
				}
			}
			
			// 下位のコンポーネントがあれば出力する
			if (obj.childGroup != null) {
				Enumeration children = obj.childGroup.getAllChildren();
				while (children.hasMoreElements()) {
					final Object child = children.nextElement();
					if (child instanceof Component2) {
						writeTransformNode((Component2)child, null);
					}
				}
			}
			
			writeLine("]");
			writeLine("}");
		} catch (IOException e) {
			System.err.println(e);
		}
	}

	/**
	 * TransformGroupを書き出す
	 * @param obj TransformGroup
	 */
	public void writeTransformGroup(final TransformGroup obj, String currentDefName, final Matrix4f parentMatrix) {

		final int count = obj.numChildren();
		if (count == 0) return;

		final Transform3D tf = new Transform3D();
		obj.getTransform(tf);

		// 親の変換行列と連結した行列を計算する
		final Matrix4f childMatrix = new Matrix4f();
		tf.get(childMatrix);
		if (parentMatrix != null) {
			childMatrix.mul(parentMatrix, childMatrix);
		}

		// Quat4fを作成
		final Quat4f q = new Quat4f();
		q.set(childMatrix);
		// AxisAngle4fに変換
		final AxisAngle4f axis = new AxisAngle4f();
		axis.set(q);

		final Vector3f vector = new Vector3f();
		childMatrix.get(vector);

		try {
			if (currentDefName != null && currentDefName.length() > 0) {
				writeLine("DEF " + currentDefName + " Transform {");
			} else {
				writeLine("Transform {");
			}
			writeLine("translation " + vector.z + " " + vector.y + " " + (-vector.x));
			
			writeLine("rotation " + axis.z + " " + axis.y + " " + (-axis.x) + " " + axis.angle);
			writeLine("children [ ");
			for (int i = 0; i < count; i++) {
				Node obj2 = obj.getChild(i);
				if (obj2 instanceof Component2) {
					writeTransformNode((Component2)obj2, null);
				} else if (obj2 instanceof Shape3D) {
					// Shapes under a TransformGroup are always unnamed, so their sets are given
					// DEF names by index.
					writeShape((Shape3D)obj2, null);
				} else if (obj2 instanceof TransformGroup) {
					writeTransformGroup((TransformGroup)obj2,currentDefName, null);
				}
			}
			
			writeLine("]");
			writeLine("}");
		} catch (IOException e) {
			System.err.println(e);
		}
	}

	public void writeShape(final Shape3D shape, String currentDefName) {
		// FaceSet 名を決める
		// Appearanceは考慮しない（同じ形状なら共用する）
		final Geometry geom = shape.getGeometry();
		// A shape without geometry writes nothing, not even an empty Shape node.
		if (geom == null) return; //ジオメトリがない場合は省略
		
		if (currentDefName != null) {
			// A given name gets a prefix, so "wheel" becomes FACESET_wheel.
			currentDefName = "FACESET_" + currentDefName;
		}
		
		// The user-data string is the sharing key. Two shapes with equal strings share one
		// IndexedFaceSet, and appearance is not part of the key.
		String faceSetName  = (String)geom.getUserData().toString();

		// GeometryArrayとして取得
		GeometryArray geomArray = (GeometryArray)geom;
		// GeometryInfo triangulates the geometry, so every index triple below is one triangle.
		GeometryInfo  geomInfo  = new GeometryInfo(geomArray);
		
		// 三角ポリゴン化
		geomInfo.convertToIndexedTriangles();

		// インデックス形式としてデータを取得 
		IndexedGeometryArray indexGeom = geomInfo.getIndexedGeometryArray();

		// 頂点座標を取得
		int vertexCount = indexGeom.getVertexCount();
		// The slots are allocated before getCoordinates writes into them.
		Point3f[] coords = new Point3f[vertexCount];
		for (int i = 0; i < vertexCount; i++) {
			coords[i] = new Point3f();
		}
		indexGeom.getCoordinates(0, coords);

		// インデックスを取得
		final int[] coordIndex = new int[indexGeom.getIndexCount()];
		indexGeom.getCoordinateIndices(0, coordIndex);

		// TEXCOORDSが存在するならば
		int texCoordCount = indexGeom.getTexCoordSetCount();
		
		try {
			writeLine("Shape {");
			// The appearance is written for every shape, including those that reuse geometry, so
			// shared sets can carry different materials.
			writeAppearance(shape.getAppearance());
			// 既に同じ形状があれば、そのIndexedFaceSetを使いまわす
			final int index = faceSetNames.indexOf(faceSetName);
			if (index != -1) {
				if (currentDefName == null) {
					// faceSetDefNames holds, at the same index, the name the set was DEF'd under:
					// FACESET_<index> when unnamed, else FACESET_<component name>.
					writeLine("geometry USE " + faceSetDefNames.get(index));
				} else {
					writeLine("geometry USE " + faceSetDefNames.get(index));
				}
				
			} else {
				// セットが無ければ新しく記述する
				if (currentDefName == null) {
					// The size before adding is the new set's position, so the first unnamed set
					// is FACESET_0 and the adds below record it at index 0.
					writeLine("geometry DEF FACESET_" + faceSetNames.size() + " IndexedFaceSet {");
				} else {
					writeLine("geometry DEF " + currentDefName + " IndexedFaceSet {");
				}
				// These lines declare clockwise winding and two-sided faces.
				writeLine("ccw FALSE");
				writeLine("solid FALSE");
				writeLine("creaseAngle 1.396263");
				
				//各座標を書き出す
				writeCoordinates(coords);
				
				//テクスチャ座標を書き出す
				if (texCoordCount > 0) {
					// texCoordは0のものを使う
					final TexCoord2f[] texCoords = new TexCoord2f[vertexCount];
					for (int i = 0; i < vertexCount; i++) {
						texCoords[i] = new TexCoord2f();
					}
					// Only texture coordinate set 0 is written, read into an array sized by the
					// vertex count.
					indexGeom.getTextureCoordinates(0, 0, texCoords);
					writeTexCoords(texCoords);
				}
				// coordIndexを書き出す
				writeCoordIndex(coordIndex, (indexGeom instanceof IndexedTriangleArray) ? 3 : 4);

				// テクスチャ座標インデックスを書き出す
				if (texCoordCount > 0) {
					// texCoordは0のものを使う
					final int[] texCoordIndex = new int[indexGeom.getIndexCount()];
					indexGeom.getTextureCoordinateIndices(0, 0, texCoordIndex);
					writeTexCoordIndex(texCoordIndex);
				}

				writeLine("}");
				// Both names are recorded only after the set is fully written, which keeps the two
				// lists the same length and in the same order.
				faceSetDefNames.add(currentDefName == null ? "FACESET_" + faceSetNames.size() : currentDefName);
				faceSetNames.add(faceSetName);
				
			}
			writeLine("}");
		} catch (IOException e) {
			System.err.println(e);
		}
	}

	
	
	/**
	 * Apearanceを記述する
	 * @throws IOException
	 */
	private void writeAppearance(final Appearance appear) throws IOException {
		writeLine("appearance Appearance {");
		// A null appearance still yields an empty Appearance node, and a null material yields an
		// empty Material block.
		if (appear != null) {
			writeLine("material Material {");
			final Material material = appear.getMaterial();
			
			if (material != null) {
				final Color3f diffuse = new Color3f();
				material.getDiffuseColor(diffuse);
				final Color3f emission = new Color3f();
				material.getEmissiveColor(emission);
				final Color3f specular = new Color3f();
				material.getSpecularColor(specular);
				writeLine("diffuseColor " + diffuse.x + " " + diffuse.y + " " + diffuse.z);
				writeLine("emissiveColor " + emission.x + " " + emission.y + " " + emission.z);
				writeLine("specularColor " + specular.x + " " + specular.y + " " +specular.z);
				writeLine("shininess " + material.getShininess());
			}
			
			final TransparencyAttributes transAttrib = appear.getTransparencyAttributes();
			if (transAttrib != null) {
				writeLine("transparency " + transAttrib.getTransparency());
			}
			
			writeLine("}");
		}
		
		// テクスチャを書き出す
		final Texture texture = appear != null ? appear.getTexture() : null;
		if (texture != null) {
			// テクスチャ用ユーザーデータを書き出す
			Object texUrl = texture.getUserData();
			// Each distinct user-data object is listed once, compared with equals, and the same
			// value is written as the url string.
			if (!textureUrls.contains(texUrl)) textureUrls.add(texUrl); //リスト追加
			
			writeLine("texture ImageTexture {");
			writeLine("url \"" + texUrl + "\"");
			writeLine("repeatS TRUE");
			writeLine("repeatT TRUE");
			writeLine("}");
		}
		
		writeLine("}");
	}
	
	
	/**
	 * 座標列を記述する
	 * @throws IOException
	 */
	private void writeCoordinates(final Point3f[] coord) throws IOException {
		if (coord.length > 0) {
			writeLine("coord Coordinate {");
			writeLine("point [ ");
			for (int i = 0; i < coord.length; i++) {
				// Point (1, 2, 3) is written as 3.0 2.0 -1.0, with a comma between points and none
				// after the last.
				write(coord[i].z + " " + coord[i].y + " " + (-coord[i].x));
				if (i < coord.length-1) {
					write(",");
				}
			}
			newLine();
			writeLine("]");
			writeLine("}");
		}
	}
	
	/**
	 * テクスチャ座標列を記述する
	 * @throws IOException
	 */
	private void writeTexCoords(final TexCoord2f[] texCoord) throws IOException {
		if (texCoord.length > 0) {
			writeLine("texCoord TextureCoordinate {");
			writeLine("point [ ");
			for (int i = 0; i < texCoord.length; i++) {
				// Texture coordinates are written unchanged, as u then v.
				write(texCoord[i].x + " " + texCoord[i].y);
				if (i < texCoord.length-1) {
					write(",");
				}
			}
			newLine();
			writeLine("]");
			writeLine("}");
		}
	}

	/**
	 * インデックス配列を記述する
	 * @throws IOException
	 */
	private void writeCoordIndex(final int[] index, int geomType) throws IOException {
		if (index.length > 0) {
			writeLine("coordIndex [ ");
			for (int i = 0; i < index.length; i++) {
				// Every third index closes a triangle with -1, so 0,1,2,2,3,0 becomes
				// 0,1,2,-1,2,3,0,-1.
				if ((i + 1) % 3 == 0) {
					write(index[i] + ",-1");
				} else {
					write(index[i] + "");
				}
				if (i < index.length - 1) {
					write(",");
				}
			}
			newLine();
			writeLine("]");
		}
	}
	
	/**
	 * インデックス配列を記述する
	 * @throws IOException
	 */
	private void writeTexCoordIndex(final int[] index) throws IOException {
		if (index.length > 0) {
			writeLine("texCoordIndex [ ");
			for (int i = 0; i < index.length; i++) {
				// Grouped in threes like coordIndex, so each texture triangle lines up with its
				// face.
				if ((i + 1) % 3 == 0) {
					write(index[i] + ",-1");
				} else {
					write(index[i] + "");
				}
				if (i < index.length - 1) {
					write(",");
				}
			}
			newLine();
			writeLine("]");
		}
	}


	/**
	 * Truncates toward zero at three decimals: 1.23456 gives 1.234 and -1.23456 gives -1.234.
	 */
	private static float round3(float a) {
		return ((int)(a * 1000)) / 1000f;
	}

	private void writePoint(final Point3f point) throws IOException {
		// Writes z y x without the sign change that writeCoordinates applies.
		write(point.z + " " + point.y + " " + point.x);
	}


	/**
	 * 1行記述する
	 * @param text
	 * @throws IOException
	 */
	private void writeLine(final String text) throws IOException {
		write(text);
		newLine(); // 改行
	}
}
