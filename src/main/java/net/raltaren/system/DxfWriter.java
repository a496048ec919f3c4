/*
 * Turns a Java3D scene of components into DXF text. writeDocument writes an empty HEADER, a TABLES
 * section with a fixed layer table, an empty BLOCKS section, an ENTITIES section and EOF. The
 * entities come from the first component whose prefix starts with "F2". writeSceneNode,
 * writeTransformGroup and writeShape walk its groups, combining transforms down the tree, and
 * writeGeometry moves each shape's vertices into those coordinates and writes one 3DFACE per quad
 * or triangle. Shape colors become AutoCAD color indices through rgbToAci, and the shared
 * entityCount gives each geometry its own layer number. All output is group-code/value line pairs;
 * I/O errors are printed and swallowed, and nothing here flushes the writer.
 */
package net.raltaren.system;

import org.jogamp.java3d.utils.geometry.GeometryInfo;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.IndexedGeometryArray;
import org.jogamp.java3d.IndexedQuadArray;
import org.jogamp.java3d.IndexedTriangleArray;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Matrix4f;
import org.jogamp.vecmath.Point3f;

/**
 * Output sits in the BufferedWriter buffer until the caller flushes or closes this writer, so a
 * document written without that may never reach the stream.
 */
public class DxfWriter extends BufferedWriter {
    /**
     * 80 degrees in radians: 80 × π / 180 ≈ 1.3962634.
     */
    static float eightyDegreesRadians = 1.3962634F;
    /**
     * Read and then incremented once per geometry that produces faces, so the first such geometry
     * gets layer 0, the next layer 1, and so on for the life of this writer.
     */
    private int entityCount = 0;
    // Distinct channel levels used by the ACI palette.
    private static int[] colorLevels = {0, 9, 19, 23, 28, 31, 33, 38, 41, 47, 57, 63, 66, 76, 79, 82, 95, 103, 111, 124, 127, 145,
            159, 165, 191, 223, 255};
    // Maps each channel value 0..255 to a palette level.
    private static int[] nearestColorLevel = {0, 0, 0, 0, 0, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 19, 19, 19, 19, 19, 19, 19, 23, 23, 23, 23,
            28, 28, 28, 28, 31, 31, 31, 33, 33, 33, 38, 38, 38, 38, 41, 41, 41, 41, 41, 47, 47, 47, 47, 47, 47, 47, 47,
            57, 57, 57, 57, 57, 57, 57, 57, 63, 63, 63, 63, 66, 66, 66, 66, 66, 66, 66, 76, 76, 76, 76, 76, 76, 79, 79,
            79, 82, 82, 82, 82, 82, 82, 82, 82, 95, 95, 95, 95, 95, 95, 95, 95, 95, 95, 95, 103, 103, 103, 103, 103,
            103, 103, 103, 111, 111, 111, 111, 111, 111, 111, 111, 111, 111, 124, 124, 124, 124, 124, 124, 124, 124,
            127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 145, 145, 145, 145, 145, 145, 145, 145, 145, 145,
            145, 145, 145, 145, 145, 145, 159, 159, 159, 159, 159, 159, 159, 159, 159, 159, 165, 165, 165, 165, 165,
            165, 165, 165, 165, 165, 165, 165, 165, 165, 165, 165, 191, 191, 191, 191, 191, 191, 191, 191, 191, 191,
            191, 191, 191, 191, 191, 191, 191, 191, 191, 191, 191, 191, 191, 191, 191, 191, 191, 191, 191, 223, 223,
            223, 223, 223, 223, 223, 223, 223, 223, 223, 223, 223, 223, 223, 223, 223, 223, 223, 223, 223, 223, 223,
            223, 223, 223, 223, 223, 223, 223, 223, 223, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255,
            255, 255, 255, 255};
    // Red component of each ACI color.
    private static int[] aciRed = {0, 255, 255, 0, 0, 0, 255, 255, 255, 255, 255, 255, 165, 165, 127, 127, 76, 76, 38, 38,
            255, 255, 165, 165, 127, 127, 76, 76, 38, 38, 255, 255, 165, 165, 127, 127, 76, 76, 38, 38, 255, 255, 165,
            165, 127, 127, 76, 76, 38, 38, 255, 255, 165, 165, 127, 127, 76, 76, 38, 38, 191, 223, 124, 145, 95, 111,
            57, 66, 28, 33, 127, 191, 82, 124, 63, 95, 38, 57, 19, 28, 63, 159, 41, 103, 31, 79, 19, 47, 9, 23, 0, 127,
            0, 82, 0, 63, 0, 38, 0, 19, 0, 127, 0, 82, 0, 63, 0, 38, 0, 19, 0, 127, 0, 82, 0, 63, 0, 38, 0, 19, 0, 127,
            0, 82, 0, 63, 0, 38, 0, 19, 0, 127, 0, 82, 0, 63, 0, 38, 0, 19, 0, 127, 0, 82, 0, 63, 0, 38, 0, 19, 0, 127,
            0, 82, 0, 63, 0, 38, 0, 19, 0, 127, 0, 82, 0, 63, 0, 38, 0, 19, 0, 127, 0, 82, 0, 63, 0, 38, 0, 19, 63, 159,
            41, 103, 31, 79, 19, 47, 9, 23, 127, 191, 82, 124, 63, 95, 38, 57, 19, 28, 191, 223, 124, 145, 95, 111, 57,
            66, 28, 33, 255, 255, 165, 165, 127, 127, 76, 76, 38, 38, 255, 255, 165, 165, 127, 127, 76, 76, 38, 38, 255,
            255, 165, 165, 127, 127, 76, 76, 38, 38, 255, 255, 165, 165, 127, 127, 76, 76, 38, 38, 84, 118, 152, 186,
            220, 255};
    // Green component of each ACI color.
    private static int[] aciGreen = {0, 0, 255, 255, 255, 255, 0, 255, 255, 255, 0, 127, 0, 82, 0, 63, 0, 38, 0, 19, 63, 159,
            41, 103, 31, 79, 19, 47, 9, 23, 127, 191, 82, 124, 63, 95, 38, 57, 19, 28, 191, 223, 124, 145, 95, 111, 57,
            66, 28, 33, 255, 255, 165, 165, 127, 127, 76, 76, 38, 38, 255, 255, 165, 165, 127, 127, 76, 76, 38, 38, 255,
            255, 165, 165, 127, 127, 76, 76, 38, 38, 255, 255, 165, 165, 127, 127, 76, 76, 38, 38, 255, 255, 165, 165,
            127, 127, 76, 76, 38, 38, 255, 255, 165, 165, 127, 127, 76, 76, 38, 38, 255, 255, 165, 165, 127, 127, 76,
            76, 38, 38, 255, 255, 165, 165, 127, 127, 76, 76, 38, 38, 255, 255, 165, 165, 127, 127, 76, 76, 38, 38, 191,
            223, 124, 145, 95, 111, 57, 66, 28, 33, 127, 191, 82, 124, 63, 95, 38, 57, 19, 28, 63, 159, 41, 103, 31, 79,
            19, 47, 9, 23, 0, 127, 0, 82, 0, 63, 0, 38, 0, 19, 0, 127, 0, 82, 0, 63, 0, 38, 0, 19, 0, 127, 0, 82, 0, 63,
            0, 38, 0, 19, 0, 127, 0, 82, 0, 63, 0, 38, 0, 19, 0, 127, 0, 82, 0, 63, 0, 38, 0, 19, 0, 127, 0, 82, 0, 63,
            0, 38, 0, 19, 0, 127, 0, 82, 0, 63, 0, 38, 0, 19, 0, 127, 0, 82, 0, 63, 0, 38, 0, 19, 84, 118, 152, 186,
            220, 255};
    // Blue component of each ACI color.
    private static int[] aciBlue = {0, 0, 0, 0, 255, 255, 255, 255, 255, 255, 0, 127, 0, 82, 0, 63, 0, 38, 0, 19, 0, 127, 0,
            82, 0, 63, 0, 38, 0, 19, 0, 127, 0, 82, 0, 63, 0, 38, 0, 19, 0, 127, 0, 82, 0, 63, 0, 38, 0, 19, 0, 127, 0,
            82, 0, 63, 0, 38, 0, 19, 0, 127, 0, 82, 0, 63, 0, 38, 0, 19, 0, 127, 0, 82, 0, 63, 0, 38, 0, 19, 0, 127, 0,
            82, 0, 63, 0, 38, 0, 19, 0, 127, 0, 82, 0, 63, 0, 38, 0, 19, 63, 159, 41, 103, 31, 79, 19, 47, 9, 23, 127,
            191, 82, 124, 63, 95, 38, 57, 19, 28, 191, 223, 124, 145, 95, 111, 57, 66, 28, 33, 255, 255, 165, 165, 127,
            127, 76, 76, 38, 38, 255, 255, 165, 165, 127, 127, 76, 76, 38, 38, 255, 255, 165, 165, 127, 127, 76, 76, 38,
            38, 255, 255, 165, 165, 127, 127, 76, 76, 38, 38, 255, 255, 165, 165, 127, 127, 76, 76, 38, 38, 255, 255,
            165, 165, 127, 127, 76, 76, 38, 38, 255, 255, 165, 165, 127, 127, 76, 76, 38, 38, 255, 255, 165, 165, 127,
            127, 76, 76, 38, 38, 255, 255, 165, 165, 127, 127, 76, 76, 38, 38, 191, 223, 124, 145, 95, 111, 57, 66, 28,
            33, 127, 191, 82, 124, 63, 95, 38, 57, 19, 28, 63, 159, 41, 103, 31, 79, 19, 47, 9, 23, 84, 118, 152, 186,
            220, 255};
       
    /**
     * Returns a new format with up to three decimals, rounding half up.
     */
    static DecimalFormat createDecimalFormat(){
    	// Locale.ROOT keeps the decimal separator a dot whatever the default locale, and "#.###"
    	// drops trailing zeros, so 2.0f prints as "2" and 1.23456f as "1.235".
    	DecimalFormat formatFloat = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.ROOT));     
    	// The default rounding mode is HALF_EVEN; HALF_UP turns 2.0625 into "2.063" where
    	// HALF_EVEN would give "2.062".
    	formatFloat.setRoundingMode(RoundingMode.HALF_UP);       
    	return formatFloat;
    }
    
    /**
     * Characters are encoded as UTF-8; the checked exception comes from naming the charset as a
     * string, and closing this writer also closes the given stream.
     */
    public DxfWriter(OutputStream outputStream) throws UnsupportedEncodingException {
        super(new OutputStreamWriter(outputStream, "UTF-8"));
    }    
    

    public void writeDocument(ArrayList components) {
        ArrayList<String> colors = new ArrayList<>();
        Object matrixBuilder = null;
        for (int i = 0; i < components.size(); i++) {
            // The raw list is cast element by element, so any element that is not a Component2
            // throws ClassCastException.
            Component2 component = (Component2) components.get(i);
            // Gathers each distinct prefix of components flagged individual, keeping first-seen
            // order.
            if (component.individual) {
                String key = component.getPrefix();
                if (!colors.contains(key)) {
                    colors.add(key);
                }
            }
        }
        // Every DXF item is two lines, a group code and its value; code 0 opens a section, table
        // or entity and code 2 gives its name. The HEADER section is closed straight away and
        // carries no variables.
        writeCodeString(0, "SECTION");
        writeCodeString(2, "HEADER");
        writeCodeString(0, "ENDSEC");
        writeCodeString(0, "SECTION");
        writeCodeString(2, "TABLES");
        
        // Only the layer table is written into TABLES.
        writeLayerTable();
        writeCodeString(0,"ENDSEC");
        // The BLOCKS section is opened and closed at once, so it holds no block definitions.
        writeCodeString(0, "SECTION");
        writeCodeString(2,"BLOCKS");
        writeSectionEnd();
        writeEntitiesStart();    
        // Only the first component whose prefix starts with "F2" is written, with no parent
        // matrix. The break skips any later match, and if none matches, ENTITIES is still opened
        // and closed but stays empty.
        for(int i = 0; i < components.size(); i++){
        	Component2 component = (Component2) components.get(i);
        	if(component.getPrefix().startsWith("F2")){
        		writeSceneNode(component, null);
            	break;
        	}
        }
        writeSectionEnd();
        // EOF ends the DXF text; the caller still has to flush or close the writer.
        writeEndOfFile();
    }
    
    /**
     * Writes a BLOCK named by the node's prefix with base point (0, 0, 0) under codes 10/20/30,
     * flags 0 and color index 60. The faces written by writeSceneNode land inside it, before
     * ENDBLK.
     */
    private void writeBlock(Component2 sceneNode, Matrix4f parentMatrix){
		writeCodeString(0, "BLOCK");
		writeCodeString(2, sceneNode.getPrefix());
		writeCodeInt(10, 0);
		writeCodeInt(20, 0); 
		writeCodeInt(30, 0);
		writeCodeInt(70, 0);
		writeCodeInt(62, 60);
		writeSceneNode(sceneNode, parentMatrix);
		writeCodeString(0, "ENDBLK");
    }
    
    /**
     * Writes an INSERT that places the named block on the given numeric layer at point. The
     * axis-angle's angle goes out as stored under code 50, and its axis as the 210/220/230
     * extrusion vector.
     */
    private void writeInsert(String blockname, int layer, Point3f point, AxisAngle4f direction){
    	writeCodeString(0,"INSERT");  	
    	writeCodeInt(8, layer);
    	writeCodeString(2, blockname);
        writeCodeFloat(10, point.x);
        writeCodeFloat(20, point.y);
        writeCodeFloat(30, point.z);
        writeCodeFloat(50, direction.angle);
        writeCodeFloat(210, direction.x);
        writeCodeFloat(220, direction.y);
        writeCodeFloat(230, direction.z);
    }
    
    /**
     * Writes a VPORT table with a single *ACTIVE entry, so the 70 count is 1. Every value is a
     * fixed constant, and nothing in it comes from the scene.
     */
    private void writeVportTable(){
    	writeCodeString(0,"TABLE");
    	writeCodeString(2,"VPORT");	
    	writeCodeInt(70, 1);
    	writeCodeString(0,"VPORT");
		writeCodeString(2,"*ACTIVE");
    	writeCodeInt(70, 0);
    	writeCodeInt(10, 0);
    	writeCodeInt(20, 0);
    	writeCodeInt(11, 1);
    	writeCodeInt(21, 1);
    	writeCodeInt(12, 0);
    	writeCodeInt(22, 0);
    	writeCodeInt(13, 0);
    	writeCodeInt(23, 0);
    	writeCodeFloat(14, 0.5f);
    	writeCodeFloat(24, 0.5f);
    	writeCodeFloat(15, 0.5f);	
    	writeCodeFloat(25, 0.5f);
    	writeCodeInt(16, -3695);
    	writeCodeInt(26, -3695);
    	writeCodeInt(36, -3695);
    	writeCodeInt(17, 1360);
    	writeCodeInt(27, 215);
    	writeCodeInt(37, 180);
    	writeCodeInt(40, 2845);
    	writeCodeFloat(41, 1.600000023841858f);
    	writeCodeInt(42, 50);		
    	writeCodeInt(43, -7060);
    	writeCodeInt(44, 18315);
    	writeCodeInt(50, 0); // 50 snap angle 
    	writeCodeInt(51, 60); // 51 view twist angle
    	writeCodeInt(71, 0);
    	writeCodeInt(72, 100);
    	writeCodeInt(73, 1);
    	writeCodeInt(74, 3);
    	writeCodeInt(75, 0);
    	writeCodeInt(76, 0);
    	writeCodeInt(77, 0);
    	writeCodeInt(78, 0);
    	writeCodeString(0, "ENDTAB");
    }
    
    /**
     * Declares three layers; writeCodeInt writes their names, so the names are the digit strings
     * "1", "50" and "60". Their colors are 151, 50 and 60, all with the CONTINUOUS linetype, and
     * the 70 count of 3 matches the three entries.
     */
    private void writeLayerTable(){
    	writeCodeString(0, "TABLE");
        writeCodeString(2,"LAYER");
        writeCodeInt(70, 3);
        	writeCodeString(0,"LAYER");
           	writeCodeInt(2, 1);
           	writeCodeInt(70, 0);
           	writeCodeInt(62, 151);
           	writeCodeString(6,"CONTINUOUS");
        	writeCodeString(0,"LAYER");
           	writeCodeInt(2, 50);
           	writeCodeInt(70, 0);
           	writeCodeInt(62, 50);
           	writeCodeString(6,"CONTINUOUS");
        	writeCodeString(0,"LAYER");
           	writeCodeInt(2, 60);
           	writeCodeInt(70, 0);
           	writeCodeInt(62, 60);
           	writeCodeString(6,"CONTINUOUS");
        writeCodeString(0, "ENDTAB");
    }
     
    /**
     * Writes every component below the root, combining the root's transform with the given one.
     */
    public void writeSceneRoot(FurnitureModule sceneRoot, Matrix4f parentMatrix) {
        Matrix4f matrix4f = new Matrix4f();
        sceneRoot.transform.get(matrix4f);
        if (parentMatrix != null) {
            // mul(parent, local) stores parent × local, so a point is moved by the local transform
            // first and then by the parent's. With local = translate (1, 0, 0) and parent = scale
            // 2, the origin ends at (2, 0, 0).
            matrix4f.mul(parentMatrix, matrix4f);
        }
        // Unlike writeSceneNode, the root's own transformGroup is not walked. Only Component2
        // entries of childGroup are written, each under the root's combined matrix, and other node
        // types there are skipped.
        if (sceneRoot.childGroup != null) {
            Iterator enumeration = sceneRoot.childGroup.getAllChildren();
            while (enumeration.hasNext()) {
                Object child = enumeration.next();
                if (child instanceof Component2) {
                    writeSceneNode((Component2) child, matrix4f);
                }
            }
        }
    }

    public void writeSceneNode(Component2 sceneNode, Matrix4f parentMatrix) {
        // Prints one trace line to standard output for every node visited.
        System.out.println("DXFWriter.writeC(" + sceneNode.getPrefix() + ", Matrix4f matrix4f)");
        // An empty outer group ends the walk here; the child group hangs under pivotGroup inside
        // the outer group, so an empty outer group has no child group either.
        int outerChildBranchCount = sceneNode.transformGroup.numChildren();
        if (outerChildBranchCount == 0) { // Empty node, nothing to write.
            return;
        }
        // The node's transform is read only after the empty check, so an empty node costs no
        // matrix work.
        Matrix4f matrix4f = new Matrix4f();
        sceneNode.transform.get(matrix4f);
        if (parentMatrix != null) {
            matrix4f.mul(parentMatrix, matrix4f);
        }
        // Children are written in index order. A Component2 found here restarts with a null parent
        // matrix, so its faces use only its own transform and not this node's. Shapes and
        // TransformGroups get the combined matrix, and other node types are ignored.
        for (int i = 0; i < outerChildBranchCount; i++) {
            Node node = sceneNode.transformGroup.getChild(i);
            if (node instanceof Component2) {
                writeSceneNode((Component2) node, null);
            } else if (node instanceof Shape3D) {
                writeShape((Shape3D) node, matrix4f);
            } else if (node instanceof TransformGroup) {
                writeTransformGroup((TransformGroup) node, matrix4f);
            }
        }
        // These children are written after the transformGroup faces, and each one receives this
        // node's combined matrix, unlike a Component2 placed directly under transformGroup.
        if (sceneNode.childGroup != null) {
            Iterator enumeration = sceneNode.childGroup.getAllChildren();
            while (enumeration.hasNext()) {
                Object child = enumeration.next();
                if (child instanceof Component2) {
                    writeSceneNode((Component2) child, matrix4f);
                }
            }
        }
    }

    /**
     * Follows the same walk as writeSceneNode for a plain TransformGroup. The empty check returns
     * before the transform is read, and recursion depth follows the nesting depth of the groups.
     */
    public void writeTransformGroup(TransformGroup transformGroup, Matrix4f parentMatrix) {
        int outerChildBranchCount = transformGroup.numChildren();
        if (outerChildBranchCount == 0) { // Empty group, nothing to write.
            return;
        }
        // The group's Transform3D is copied out and then into a Matrix4f, so the group itself is
        // left unchanged.
        Transform3D transform3D = new Transform3D();
        transformGroup.getTransform(transform3D);
        Matrix4f matrix4f = new Matrix4f();
        transform3D.get(matrix4f);
        if (parentMatrix != null) {
            matrix4f.mul(parentMatrix, matrix4f);
        }
        for (int i = 0; i < outerChildBranchCount; i++) {
            Node node = transformGroup.getChild(i);
            if (node instanceof Component2) {
                writeSceneNode((Component2) node, null);
            } else if (node instanceof Shape3D) {
                writeShape((Shape3D) node, matrix4f);
            } else if (node instanceof TransformGroup) {
                writeTransformGroup((TransformGroup) node, matrix4f);
            }
        }
    }

    public void writeShape(Shape3D shapeNode, Matrix4f parentMatrix) {
        Geometry geometry = shapeNode.getGeometry();
        // A shape without geometry writes nothing and leaves entityCount unchanged.
        if (geometry == null) {
            return;
        }
        // This value survives when the shape has no appearance, or when the user data is not
        // 0x0102 and there is no material; rgbToAci is never called in those cases.
        int aci = 0xFF; // Default to white.
        Appearance appearance = shapeNode.getAppearance();
        if (appearance != null) {
            Object userData = appearance.getUserData();            
            float r = 0;
            float g = 0;
            float b = 0;
            int visualizationID = 0;
            // Only an Integer in user data sets visualizationID; null or any other type leaves it
            // 0 and falls through to the material color.
            if (userData instanceof Integer) {
                visualizationID = (Integer) userData;
            }
            // Id 0x0102 forces white and ignores the material. rgbToAci(255, 255, 255) matches no
            // primary, gets hue 0, saturation 0 and value 100, and so returns 255.
            if (visualizationID == 0x0102) {
                r = 255;
                g = 255;
                b = 255;
                aci = rgbToAci((int) r, (int) g, (int) b);
            } else {
                Material material = appearance.getMaterial();
                if (material != null) {
                    Color3f diffuse = new Color3f();
                    material.getDiffuseColor(diffuse);
                    // Color's float constructor turns each 0..1 channel into 0..255, so 0.5
                    // becomes 128. It throws IllegalArgumentException if a diffuse component lies
                    // outside 0..1.
                    Color color = new Color(diffuse.x, diffuse.y, diffuse.z);
                    aci = rgbToAci(color.getRed(), color.getGreen(), color.getBlue());
                }
            }
        }
        // The geometry is written even when no color could be read, using the default index.
        writeGeometry(geometry, parentMatrix, aci);
    }

    public void writeGeometry(Geometry geometry, Matrix4f parentMatrix, int aci) {
        // The cast assumes geometry is a GeometryArray; any other Geometry subclass throws
        // ClassCastException here.
        GeometryInfo geometryInfo = new GeometryInfo((GeometryArray) geometry);
        int primitive = geometryInfo.getPrimitive();
        if (primitive != GeometryInfo.QUAD_ARRAY) { // Anything other than a quad array is converted to indexed triangles.
            geometryInfo.convertToIndexedTriangles();
        }
        // Quad input comes back as an IndexedQuadArray and converted input as an
        // IndexedTriangleArray, which are the two cases the instanceof tests below handle.
        IndexedGeometryArray indexedGeometryArray = geometryInfo.getIndexedGeometryArray(true); // compact
        int vertexCount = indexedGeometryArray.getVertexCount();
        // getCoordinates copies into the Point3f objects already in the array, so every slot must
        // hold an object before the call.
        Point3f[] points = new Point3f[vertexCount];
        for (int i = 0; i < points.length; i++) {
            points[i] = new Point3f();
        }
        indexedGeometryArray.getCoordinates(0, points);
        // Points are transformed in place, translation included; with no matrix the coordinates
        // are written as stored.
        if (parentMatrix != null) {
            for (int i = 0; i < points.length; i++) {
                parentMatrix.transform(points[i]);
            }
        }
        // Each run of four indices (quads) or three (triangles) names the vertices of one face.
        int[] indices = new int[indexedGeometryArray.getIndexCount()];
        indexedGeometryArray.getCoordinateIndices(0, indices);
        if (indexedGeometryArray instanceof IndexedQuadArray) {
            // The post-increment hands the current count to every face of this geometry as its
            // layer; an array of any other type writes nothing and leaves the counter unchanged.
            writeQuads(points, indices, entityCount++, aci);
        } else if (indexedGeometryArray instanceof IndexedTriangleArray) {
            writeTriangles(points, indices, entityCount++, aci);
        }
    }

    /**
     * Opens ENTITIES; writeSectionEnd must follow once all entities are written.
     */
    public void writeEntitiesStart(){
    	writeCodeString(0, "SECTION");
        writeCodeString(2, "ENTITIES");
    }
    
    public void writeSectionEnd(){
    	writeCodeString(0, "ENDSEC");
    }
    
    public void writeEndOfFile(){
    	writeCodeString(0, "EOF");
    }
        
    /**
     * Writes a 999 comment pair; a failing write is printed and does not stop the caller.
     */
    private void writeComment(String strComment) {
        try {
            writeLine("999");
            writeLine(strComment);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    private void writeQuads(Point3f[] points, int[] indices, int layer, int color) {
        // If the index count is not a multiple of four, nothing is written and no error is
        // reported.
        if (indices.length % 4 != 0) {
            return; //Invalid argument
        }
        int quadrilateralCount = indices.length / 4;
        // Quad i uses indices 4i to 4i+3; with eight indices the second face takes indices[4] to
        // indices[7]. Every face shares the same layer and color.
        for (int i = 0; i < quadrilateralCount; i++) {
            int dex = i * 4;
            write3DFace(points[indices[dex]], points[indices[dex + 1]],
                    points[indices[dex + 2]], points[indices[dex + 3]], layer, color);
        }
    }

    private void writeTriangles(Point3f[] points, int[] indices, int layer, int color) {
        // If the index count is not a multiple of three, nothing is written and no error is
        // reported.
        if (indices.length % 3 != 0) {
            return; //Invalid argument
        }
        int triangleCount = indices.length / 3;
        for (int i = 0; i < triangleCount; i++) {
            int dex = i * 3;
            // A 3DFACE always carries four corners, so each triangle repeats its third vertex as
            // the fourth: indices {0, 1, 2} give corners p0, p1, p2, p2.
            write3DFace(points[indices[dex]],
                    points[indices[dex + 1]],
                    points[indices[dex + 2]],
                    points[indices[dex + 2]], layer, color);
        }
    }

    private void writeLine(String strValue) throws IOException {
        write(strValue);
        // newLine uses the platform line separator, so the file's line endings depend on the
        // system that writes it.
        newLine();
    }

    /**
     * The last digit of each coordinate code gives the corner: 10/20/30 is the first corner and
     * 13/23/33 the fourth. Code 8 carries the layer and 62 the color index.
     */
    private void write3DFace(Point3f p0, Point3f p1, Point3f p2, Point3f p3, int layer, int color) {
        writeCodeString(0, "3DFACE");
        writeCodeInt(8, layer);
        writeCodeInt(62, color);
        writeCodeFloat(10, p0.x);
        writeCodeFloat(20, p0.y);
        writeCodeFloat(30, p0.z);
        writeCodeFloat(11, p1.x);
        writeCodeFloat(21, p1.y);
        writeCodeFloat(31, p1.z);
        writeCodeFloat(12, p2.x);
        writeCodeFloat(22, p2.y);
        writeCodeFloat(32, p2.z);
        writeCodeFloat(13, p3.x);
        writeCodeFloat(23, p3.y);
        writeCodeFloat(33, p3.z);
    }

    /**
     * Writes the same face without group 62, so the face carries no color of its own.
     */
    private void write3DFace(Point3f p0, Point3f p1, Point3f p2, Point3f p3, int layer) {
        writeCodeString(0, "3DFACE");
        writeCodeInt(8, layer);
        writeCodeFloat(10, p0.x);
        writeCodeFloat(20, p0.y);
        writeCodeFloat(30, p0.z);
        writeCodeFloat(11, p1.x);
        writeCodeFloat(21, p1.y);
        writeCodeFloat(31, p1.z);
        writeCodeFloat(12, p2.x);
        writeCodeFloat(22, p2.y);
        writeCodeFloat(32, p2.z);
        writeCodeFloat(13, p3.x);
        writeCodeFloat(23, p3.y);
        writeCodeFloat(33, p3.z);
    }
    
    /**
     * IOExceptions are printed and swallowed in every writeCode helper, so callers keep going and
     * receive no error when the stream fails.
     */
    private void writeCodeString(int code, String value){
    	try {
            writeLine(Integer.toString(code));
            writeLine(value);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    private void writeCodeFloat(int code, float value ) {
    	// A new formatter is built on each call, so no format object is shared between calls. A
    	// float is widened to double before formatting, and 0.1f still prints as "0.1".
    	DecimalFormat formatFloat = createDecimalFormat();
        try {
            writeLine(Integer.toString(code));
            writeLine(formatFloat.format(value));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Integers are written in plain decimal, so -3695 appears as "-3695".
     */
    private void writeCodeInt(int code, int value) {
    	try {
            writeLine(Integer.toString(code));
            writeLine(Integer.toString(value));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Converts an AutoCAD color index to RGB. Hue-based indices also return hue, saturation and value.
     */
    private float[] aciToRgb(int aci) {

        // Negative indices map like their absolute value, so -5 and 5 both give blue.
        int numberToUse = Math.abs(aci);
        // Indices 1 to 9 and 250 to 256 return fixed three-element colors. Index 0, and any value
        // above 256, match no case and fall through to the hue formula.
        if (numberToUse < 10 || numberToUse > 249) {
            switch (numberToUse) {
                case 1:
                    return new float[]{255, 0, 0}; //red
                case 2:
                    return new float[]{255, 255, 0}; //yellow
                case 3:
                    return new float[]{0, 255, 0};
                case 4:
                    return new float[]{0, 255, 255};
                case 5:
                    return new float[]{0, 0, 255};
                case 6:
                    return new float[]{255, 0, 255};
                case 7:
                    return new float[]{255, 255, 255}; //white
                case 8:
                    return new float[]{128, 128, 128};
                case 9:
                    return new float[]{192, 192, 192};
                case 250:
                    return new float[]{51, 51, 51};
                case 251:
                    return new float[]{91, 91, 91};
                case 252:
                    return new float[]{132, 132, 132};
                case 253:
                    return new float[]{173, 173, 173};
                case 254:
                    return new float[]{214, 214, 214};
                case 255:
                    return new float[]{255, 255, 255};
                case 256:
                    return new float[]{-1, -1, -1};
            }
        }
        float br = 0;
        int remainder = numberToUse % 10;
        // Each index step above 10 is 1.5 degrees of hue once the last digit is removed. For index
        // 31 the remainder is 1, so h = 1.5 × (31 − 1 − 10) = 30.
        float h = 1.5f * (numberToUse - remainder - 10);
        // Even indices get saturation 0.5 and odd ones 1.0, so 31 gets 1.0.
        float s = (numberToUse % 2 == 0) ?
            0.5f
            :
            1.0f;
        float v = 0;
        // The last digit picks the value in pairs: 0–1 give 1.0, 2–3 give 0.8, 4–5 give 0.6, 6–7
        // give 0.5 and 8–9 give 0.3.
        if (remainder == 0 || remainder == 1) {
            v = 1.0f;
        }
        if (remainder == 2 || remainder == 3) {
            v = 0.80f;
        }
        if (remainder == 4 || remainder == 5) {
            v = 0.60f;
        }
        if (remainder == 6 || remainder == 7) {
            v = 0.50f;
        }
        if (remainder == 8 || remainder == 9) {
            v = 0.30f;
        }
        float rAuxiliary = 0;
        float gAuxiliary = 0;
        float bAuxiliary = 0;
        // Each 120-degree sector sets channels linearly in 0..2 before the cap below. For h = 30,
        // red is (120 − 30) / 60 = 1.5, green is 30 / 60 = 0.5 and blue is 0. A hue above 360
        // matches no sector and leaves all three at 0.
        if (h <= 120) {
            rAuxiliary = (120 - h) / 60.0f;
            gAuxiliary = (h) / 60.0f;
            bAuxiliary = 0;
        }
        if (h > 120 && h <= 240) {
            rAuxiliary = 0;
            gAuxiliary = (240 - h) / 60.0f;
            bAuxiliary = (h - 120) / 60.0f;
        }
        if (h > 240 && h <= 360) {
            rAuxiliary = (h - 240) / 60.0f;
            gAuxiliary = 0;
            bAuxiliary = (360 - h) / 60.0f;
        }
        // The cap limits each channel to 1, so red 1.5 becomes 1.
        rAuxiliary = Math.min(rAuxiliary, 1f);
        gAuxiliary = Math.min(gAuxiliary, 1f);
        bAuxiliary = Math.min(bAuxiliary, 1f);
        float max = Math.max(rAuxiliary, gAuxiliary);
        max = Math.max(max, bAuxiliary);
        // Each channel is pulled toward the largest by (1 − s) and then scaled by v. Index 31
        // keeps (1, 0.5, 0) and returns (255, 127.5, 0) without rounding.
        float r = (max - s * (max - rAuxiliary)) * v;
        float g = (max - s * (max - gAuxiliary)) * v;
        float b = (max - s * (max - bAuxiliary)) * v;
        return new float[]{r * 255, g * 255, b * 255, h, s, v};
    }

    /**
     * Writes hue in degrees and saturation and lightness as 0..1 fractions into hsl. Math.round
     * turns the two fractions into 0 or 1, so (255, 0, 0) yields {0, 1, 1}.
     */
    private void rgbToHsl(int r, int g, int b, int[] hsl) {
        float rComponent = r / 255f;
        float gComponent = g / 255f;
        float bComponent = b / 255f;
        float min = Math.min(rComponent, gComponent);
        min = Math.min(min, bComponent);
        float max = Math.max(rComponent, gComponent);
        max = Math.max(max, bComponent);
        float l = 0;
        float s = 0;
        float h = 0;
        l = (max + min) / 2.0f;
        if ((max == min)) {
            h = 0;
        } else {
            if ((max == rComponent)) {
                // The % 6 and the + 360 … % 360 keep red-dominant hues in 0..360. For (255, 0,
                // 128) the ratio is about −0.502, giving 360 − 30.1 ≈ 329.9.
                h = (360 + 60 * (((gComponent - bComponent) / (max - min)) % 6)) % 360;
            } else {
                if ((max == gComponent)) {
                    h = 120 + 60 * ((bComponent - rComponent) / (max - min));
                } else {
                    if ((max == bComponent)) {
                        h = 240 + 60 * ((rComponent - gComponent) / (max - min));
                    }
                }
            }
        }
        if ((max == min)) {
            s = 0;
        } else {
            // Lightness above one half uses the 2 − (max + min) denominator, and lightness at or
            // below it uses max + min.
            if (l > 0.5) {
                s = ((max - min) / (2 - (max + min)));
            } else {
                s = ((max - min) / (max + min));
            }
        }
        if (hsl == null) {
            hsl = new int[3];
        }
        hsl[0] = Math.round(h);
        hsl[1] = Math.round(s);
        hsl[2] = Math.round(l);
    }

    /**
     * Approximates an RGB color by an AutoCAD color index.
     */
    private int rgbToAci(int r, int g, int b) {
        // The six pure primaries are matched exactly and return 1 to 6 before any HSB work.
        if (r == 255 && g == 0 && b == 0) {
            return 1;
        }
        if (r == 255 && g == 255 && b == 0) {
            return 2;
        }
        if (r == 0 && g == 255 && b == 0) {
            return 3;
        }
        if (r == 0 && g == 255 && b == 255) {
            return 4;
        }
        if (r == 0 && g == 0 && b == 255) {
            return 5;
        }
        if (r == 255 && g == 0 && b == 255) {
            return 6;
        }
        float[] hsbLocal = new float[3];
        Color.RGBtoHSB(r, g, b, hsbLocal); //Fall back on Java's own HSB approximation
        int h = Math.round(360 * hsbLocal[0]);
        // Saturation drops by a quarter percent before rounding. Grey gives −0.25, which
        // Math.round turns into 0.
        float localSaturationCapped = (hsbLocal[1] - 0.0025f);
        int s = Math.round(100 * localSaturationCapped);
        int v = Math.round(100 * hsbLocal[2]);
        // For example, hue 352 rounds to 345, while 353 rounds up to 360 and wraps to 0.
        int hRounded = (15 * Math.round(h / 15f)) % 360;// Nearest multiple of 15 degrees, 360 wraps to 0.
        int sRounded;
        // Rounded saturation above 75 counts as full, 26 to 75 as half, and the rest as none.
        if (s > 75) {
            sRounded = 100;
        } else if (s > 25) {
            sRounded = 50;
        } else {
            sRounded = 0;
        }
        int vRounded;
        // Value falls into the 100, 80, 60, 50 or 30 band; 81 or more is 100 and 30 or less is 30.
        if (v > 80) {
            vRounded = 100;
        } else if (v > 60) {
            vRounded = 80;
        } else if (v > 50) {
            vRounded = 60;
        } else if (v > 30) {
            vRounded = 50;
        } else {
            vRounded = 30;
        }
        // Hue 0 with no saturation is grey, and RGBtoHSB gives grey a hue of 0. RGB(128, 128, 128)
        // has value 50 and returns 8.
        if (hRounded == 0 && sRounded == 0) {
            if (vRounded == 50) {
                return 8;
            }
            if (vRounded == 75) {
                return 9; //"light grey"
            }
            // The 100 band gives 255, 80 gives 254, 60 gives 252 and 30 gives 250. RGB(200, 200,
            // 200) has value 78, lands in band 80 and returns 254.
            return (vRounded > 86) ? 255 : (vRounded > 73) ? 254 : (vRounded > 60) ? 253 : (vRounded > 46) ? 252 : (vRounded > 33) ? 251 : 250;
        }
        // Each 15-degree hue step is ten indices, starting at 10 for red. For RGB(255, 128, 0) the
        // hue rounds to 30, giving 10 + 20 = 30, then +0 for full saturation and +0 for full
        // value, so index 30.
        int ACI = 10 + Math.round(hRounded / 1.5f);
        // Even offsets mark full saturation, and saturation bands 0 and 50 both take the odd
        // index. The value bands 100, 80, 60, 50 and 30 add 0, 2, 4, 6 and 8, the same pairing
        // as the aciRed, aciGreen and aciBlue tables.
        ACI += (sRounded == 100) ? 0 : 1;
        ACI += (vRounded == 100)
                ? 0
                : (vRounded == 80)
                ? 2
                : (vRounded == 60)
                ? 4
                : (vRounded == 50)
                ? 6
                : 8;
        // Hue-based results run from 10 (hue 0, full saturation and value) to 249 (hue 345 gives
        // 240, plus 1 and 8). The grey and primary branches return 1 to 8 and 250 to 255.
        return ACI;
    }
}
