/*
 * Turns a Java 3D furniture scene into ASCII DXF text, writing each group as a code line followed
 * by a value line through this UTF-8 BufferedWriter. writeDocument flattens every reachable
 * Shape3D into 3DFACE entities. writeDocumentWithBlocks first gathers shaped Component2 nodes
 * under sanitized names, writes one BLOCK per name with local geometry, then places them with
 * INSERT entities. Matrices are composed on the way down through writeModel, writeComponent and
 * writeGroup, so a parent's matrix is applied after a child's own transform. Sections must be
 * opened and closed in order and end with EOF; nothing here flushes or closes the stream, and
 * IOExceptions are caught per group so writing goes on after a failed line.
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
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.IndexedGeometryArray;
import org.jogamp.java3d.IndexedQuadArray;
import org.jogamp.java3d.IndexedTriangleArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Matrix4f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Quat4f;
import org.jogamp.vecmath.Vector3f;

/**
 * Subclassing BufferedWriter lets the group writers call write and newLine directly; newLine emits
 * the platform line separator, so the DXF line endings depend on the machine that writes the file.
 */
public class DxfWriter2 extends BufferedWriter {

    /**
     * Computed once per writer from a zero rotation vector through AppearanceFactory;
     * writeDocumentWithBlocks loads it into the matrix used for block geometry, and the insert
     * variants use it as the base rotation they multiply with or transform points by.
     */
    AxisAngle4f identityRotation = AppearanceFactory.degreesToAxisAngle(new Vector3f(0, 0, 0));
    /**
     * The angle in radians that constitutes an angle of 80 degrees
     */
    static float angle80Rad = 1.39626340159546660213406683869591f;

    static int unit = 1;

    /**
     * Float factor from degrees to radians; writeInsert multiplies its chosen 0, 90 or 270 by it,
     * so 90 becomes about 1.5707964 radians for the Z-axis AxisAngle4f.
     */
    static float degToRad = (float) Math.PI / 180f;

    // Distinct component levels used by the AutoCAD color palette
    private static int[] colorLevels = {0, 9, 19, 23, 28, 31, 33, 38, 41, 47, 57, 63, 66, 76, 79, 82, 95, 103, 111, 124,
            127, 145, 159, 165, 191, 223, 255};

    // Nearest palette level for each 8-bit component value
    private static int[] nearestLevel = {0, 0, 0, 0, 0, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 19, 19, 19, 19, 19, 19, 19, 23, 23,
            23, 23, 28, 28, 28, 28, 31, 31, 31, 33, 33, 33, 38, 38, 38, 38, 41, 41, 41, 41, 41, 47, 47, 47, 47, 47, 47,
            47, 47, 57, 57, 57, 57, 57, 57, 57, 57, 63, 63, 63, 63, 66, 66, 66, 66, 66, 66, 66, 76, 76, 76, 76, 76, 76,
            79, 79, 79, 82, 82, 82, 82, 82, 82, 82, 82, 95, 95, 95, 95, 95, 95, 95, 95, 95, 95, 95, 103, 103, 103, 103,
            103, 103, 103, 103, 111, 111, 111, 111, 111, 111, 111, 111, 111, 111, 124, 124, 124, 124, 124, 124, 124,
            124, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 145, 145, 145, 145, 145, 145, 145, 145, 145,
            145, 145, 145, 145, 145, 145, 145, 159, 159, 159, 159, 159, 159, 159, 159, 159, 159, 165, 165, 165, 165,
            165, 165, 165, 165, 165, 165, 165, 165, 165, 165, 165, 165, 191, 191, 191, 191, 191, 191, 191, 191, 191,
            191, 191, 191, 191, 191, 191, 191, 191, 191, 191, 191, 191, 191, 191, 191, 191, 191, 191, 191, 191, 223,
            223, 223, 223, 223, 223, 223, 223, 223, 223, 223, 223, 223, 223, 223, 223, 223, 223, 223, 223, 223, 223,
            223, 223, 223, 223, 223, 223, 223, 223, 223, 223, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255,
            255, 255, 255, 255, 255};

    // Red component of each AutoCAD color index
    private static int[] aciRed = {0, 255, 255, 0, 0, 0, 255, 255, 255, 255, 255, 255, 165, 165, 127, 127, 76, 76, 38,
            38, 255, 255, 165, 165, 127, 127, 76, 76, 38, 38, 255, 255, 165, 165, 127, 127, 76, 76, 38, 38, 255, 255,
            165, 165, 127, 127, 76, 76, 38, 38, 255, 255, 165, 165, 127, 127, 76, 76, 38, 38, 191, 223, 124, 145, 95,
            111, 57, 66, 28, 33, 127, 191, 82, 124, 63, 95, 38, 57, 19, 28, 63, 159, 41, 103, 31, 79, 19, 47, 9, 23, 0,
            127, 0, 82, 0, 63, 0, 38, 0, 19, 0, 127, 0, 82, 0, 63, 0, 38, 0, 19, 0, 127, 0, 82, 0, 63, 0, 38, 0, 19, 0,
            127, 0, 82, 0, 63, 0, 38, 0, 19, 0, 127, 0, 82, 0, 63, 0, 38, 0, 19, 0, 127, 0, 82, 0, 63, 0, 38, 0, 19, 0,
            127, 0, 82, 0, 63, 0, 38, 0, 19, 0, 127, 0, 82, 0, 63, 0, 38, 0, 19, 0, 127, 0, 82, 0, 63, 0, 38, 0, 19, 63,
            159, 41, 103, 31, 79, 19, 47, 9, 23, 127, 191, 82, 124, 63, 95, 38, 57, 19, 28, 191, 223, 124, 145, 95, 111,
            57, 66, 28, 33, 255, 255, 165, 165, 127, 127, 76, 76, 38, 38, 255, 255, 165, 165, 127, 127, 76, 76, 38, 38,
            255, 255, 165, 165, 127, 127, 76, 76, 38, 38, 255, 255, 165, 165, 127, 127, 76, 76, 38, 38, 84, 118, 152,
            186, 220, 255};

    // Green component of each AutoCAD color index
    private static int[] aciGreen = {0, 0, 255, 255, 255, 255, 0, 255, 255, 255, 0, 127, 0, 82, 0, 63, 0, 38, 0, 19, 63,
            159, 41, 103, 31, 79, 19, 47, 9, 23, 127, 191, 82, 124, 63, 95, 38, 57, 19, 28, 191, 223, 124, 145, 95, 111,
            57, 66, 28, 33, 255, 255, 165, 165, 127, 127, 76, 76, 38, 38, 255, 255, 165, 165, 127, 127, 76, 76, 38, 38,
            255, 255, 165, 165, 127, 127, 76, 76, 38, 38, 255, 255, 165, 165, 127, 127, 76, 76, 38, 38, 255, 255, 165,
            165, 127, 127, 76, 76, 38, 38, 255, 255, 165, 165, 127, 127, 76, 76, 38, 38, 255, 255, 165, 165, 127, 127,
            76, 76, 38, 38, 255, 255, 165, 165, 127, 127, 76, 76, 38, 38, 255, 255, 165, 165, 127, 127, 76, 76, 38, 38,
            191, 223, 124, 145, 95, 111, 57, 66, 28, 33, 127, 191, 82, 124, 63, 95, 38, 57, 19, 28, 63, 159, 41, 103,
            31, 79, 19, 47, 9, 23, 0, 127, 0, 82, 0, 63, 0, 38, 0, 19, 0, 127, 0, 82, 0, 63, 0, 38, 0, 19, 0, 127, 0,
            82, 0, 63, 0, 38, 0, 19, 0, 127, 0, 82, 0, 63, 0, 38, 0, 19, 0, 127, 0, 82, 0, 63, 0, 38, 0, 19, 0, 127, 0,
            82, 0, 63, 0, 38, 0, 19, 0, 127, 0, 82, 0, 63, 0, 38, 0, 19, 0, 127, 0, 82, 0, 63, 0, 38, 0, 19, 84, 118,
            152, 186, 220, 255};

    // Blue component of each AutoCAD color index
    private static int[] aciBlue = {0, 0, 0, 0, 255, 255, 255, 255, 255, 255, 0, 127, 0, 82, 0, 63, 0, 38, 0, 19, 0, 127,
            0, 82, 0, 63, 0, 38, 0, 19, 0, 127, 0, 82, 0, 63, 0, 38, 0, 19, 0, 127, 0, 82, 0, 63, 0, 38, 0, 19, 0, 127,
            0, 82, 0, 63, 0, 38, 0, 19, 0, 127, 0, 82, 0, 63, 0, 38, 0, 19, 0, 127, 0, 82, 0, 63, 0, 38, 0, 19, 0, 127,
            0, 82, 0, 63, 0, 38, 0, 19, 0, 127, 0, 82, 0, 63, 0, 38, 0, 19, 63, 159, 41, 103, 31, 79, 19, 47, 9, 23,
            127, 191, 82, 124, 63, 95, 38, 57, 19, 28, 191, 223, 124, 145, 95, 111, 57, 66, 28, 33, 255, 255, 165, 165,
            127, 127, 76, 76, 38, 38, 255, 255, 165, 165, 127, 127, 76, 76, 38, 38, 255, 255, 165, 165, 127, 127, 76,
            76, 38, 38, 255, 255, 165, 165, 127, 127, 76, 76, 38, 38, 255, 255, 165, 165, 127, 127, 76, 76, 38, 38, 255,
            255, 165, 165, 127, 127, 76, 76, 38, 38, 255, 255, 165, 165, 127, 127, 76, 76, 38, 38, 255, 255, 165, 165,
            127, 127, 76, 76, 38, 38, 255, 255, 165, 165, 127, 127, 76, 76, 38, 38, 191, 223, 124, 145, 95, 111, 57,
            66, 28, 33, 127, 191, 82, 124, 63, 95, 38, 57, 19, 28, 63, 159, 41, 103, 31, 79, 19, 47, 9, 23, 84, 118,
            152, 186, 220, 255};

    /**
     * UTF-8 is named by a string, so the checked UnsupportedEncodingException has to be declared,
     * although every Java platform supports that charset.
     */
    public DxfWriter2(OutputStream out) throws UnsupportedEncodingException {
        super(new OutputStreamWriter(out, "UTF-8"));
    }

    /**
     * Returns a new formatter per call with up to three optional fraction digits and half-up
     * rounding: 0.0625 formats as "0.063" and 2.0 as "2", since "#" drops trailing zeros. The
     * group writers below use Float.toString rather than this format.
     */
    static DecimalFormat newFormat() {
        DecimalFormat format = new DecimalFormat("#.###");
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format;
    }

    /**
     * Writes every FurnitureModule in the list as plain 3DFACE entities, turned by main; other objects in the
     * list are skipped. The file ends with EOF but is not flushed here.
     */
    public void writeDocument(ArrayList list) {
        Iterator iterator = list.iterator();
        // Group code 999 marks a DXF comment line, which readers skip.
        writeComment("Created by Modulo 3D 10.0.4");

        // HEADER
        writeGroupString(0, "SECTION");
        // HEADER is closed right after it opens, so no header variables are written and readers
        // use their defaults.
        writeGroupString(2, "HEADER");
        writeGroupString(0, "ENDSEC");

        // TABLES
        writeGroupString(0, "SECTION");
        writeGroupString(2, "TABLES");
        writeGroupString(0, "TABLE");
        // The one TABLE is named TABNAME and ENDTAB follows at once, so it holds no entries.
        writeGroupString(2, "TABNAME");
        writeGroupString(0, "ENDTAB");
        writeGroupString(0, "ENDSEC");

        // BLOCKS
        writeGroupString(0, "SECTION");
        writeGroupString(2, "BLOCKS");
        writeGroupString(0, "BLOCK");
        // A single empty block named BLKNAME with base point 0,0,0; nothing written by this method
        // inserts it, since writeModel is called below with asBlocks false.
        writeGroupString(2, "BLKNAME");
        writeGroupInt(10, 0);
        writeGroupInt(20, 0);
        writeGroupInt(30, 0);
        // Group 70 is the block flag word; 0 sets no flags.
        writeGroupInt(70, 0);

        writeGroupString(0, "ENDBLK");
        writeGroupString(0, "ENDSEC");

        // ENTITIES

        beginEntities();

        Matrix4f main = new Matrix4f();
        main.setIdentity();
        // set(AxisAngle4f) replaces all sixteen elements, translation included, so main ends up as
        // the pure rotation AppearanceFactory.degreesToAxisAngle gives for (90, 90, 0).
        main.set(AppearanceFactory.degreesToAxisAngle(new Vector3f(90, 90, 0)));
        while (iterator.hasNext()) {
            Object o = iterator.next();
            if (o instanceof FurnitureModule) {
                // asBlocks false makes writeComponent walk pivotGroup contents and write 3DFACEs
                // rather than INSERT references.
                writeModel((FurnitureModule) o, main, false);
            }
        }
        // Closes the ENTITIES section opened by beginEntities; the EOF group must be the last one
        // in the file.
        endSection();
        writeEof();
    }

    /**
     * Runs in two passes. The first walks each module's child tree depth first and keeps one
     * component per sanitized name, the first one met. The second writes an empty HEADER, a VPORT
     * table, one BLOCK per kept component and an ENTITIES section of INSERTs. Because names decide
     * identity, different components whose sanitized names match share the first one's block. In
     * the INSERT pass a shaped component gets an INSERT and its own children are not visited,
     * while its block, written through writeBlock, includes those children's geometry.
     */
    public void writeDocumentWithBlocks(ArrayList list) {
        // Prints a fixed trace line to standard output on each call.
        System.out.println("writeLow(ArrayList list)");
        Iterator iterator = list.iterator();
        ArrayList<String> componentNames = new ArrayList<String>();
        // The two lists grow in step: componentNames.get(i) is the sanitized name of
        // blockComponents.get(i). Each contains call scans every stored name, so collection cost
        // grows with the square of the block count.
        ArrayList<Component2> blockComponents = new ArrayList<Component2>();

        Iterator enu;
        Iterator ec1;

        FurnitureModule c;
        for (int i = 0; i < list.size(); i++) {
            // Every list element is cast to FurnitureModule; unlike writeDocument, any other type throws
            // ClassCastException here.
            c = (FurnitureModule) list.get(i);
            // IF cube has model(s) - sorting out empty model branches
            if (c.childGroup != null) {

                // Every child is cast to Component2 below, so a child of another type throws
                // ClassCastException.
                enu = c.childGroup.getAllChildren();
                while (enu.hasNext()) {
                    Component2 m = (Component2) enu.next();
                    // FIND models with shapes only 
                    if (m.shapes != null && m.shapes.length > 0) {
                        // The character class matches '.', '|', '[', ']' and '-', each replaced by
                        // '_': "Top.Shelf[2]-A" becomes "Top_Shelf_2__A". Names are then cut to 24
                        // characters, so prefixes that differ only after the 24th character, or
                        // only in which of these characters they use, give the same block name.
                        String name = m.getPrefix().replaceAll("[\\.|\\||\\[|\\]\\-]", "_");
                        if (name.length() > 24) {
                            name = name.substring(0, 24);
                        }
                        // The first component to produce a name wins; later ones with the same
                        // name add no block, and their INSERTs still use this name.
                        if (!componentNames.contains(name)) {
                            componentNames.add(name);
                            blockComponents.add(m);
                        }
                    }
                    // Grandchildren and components nested deeper are collected too.
                    if (m.childGroup != null) {
                        // Grandchildren follow the same name rule, and anything deeper goes
                        // through collectNestedBlocks, so the whole tree below each module is
                        // searched whether or not a parent had shapes.
                        ec1 = m.childGroup.getAllChildren();
                        while (ec1.hasNext()) {
                            Component2 m1 = (Component2) ec1.next();
                            // FIND models with shapes only 
                            if (m1.shapes != null && m1.shapes.length > 0) {
                                String name = m1.getPrefix().replaceAll("[\\.|\\||\\[|\\]\\-]", "_");
                                if (name.length() > 24) {
                                    name = name.substring(0, 24);
                                }
                                if (!componentNames.contains(name)) {
                                    componentNames.add(name);
                                    blockComponents.add(m1);
                                }
                            }
                            // Only a non-null childGroup leads further down; collectNestedBlocks
                            // repeats this test on every level it reaches.
                            if (m1.childGroup != null) {
                                collectNestedBlocks(m1, componentNames, blockComponents);
                            }
                        }
                    }

                }

            }
        }

        writeComment("Created by Modulo 3D 10.0.4");

        // HEADER
        writeGroupString(0, "SECTION");
        writeGroupString(2, "HEADER");
        // As in writeDocument, the header carries no variables.
        endSection();
        // TABLES
        writeGroupString(0, "SECTION");
        writeGroupString(2, "TABLES");

        // The TABLES section holds only the VPORT table from writeViewportTable.
        writeViewportTable();

        endSection();

        // BLOCKS
        writeGroupString(0, "SECTION");
        writeGroupString(2, "BLOCKS");

        Matrix4f main = new Matrix4f();
        main.setIdentity();
        // Matrix4f.set(AxisAngle4f) sets the rotation part and zeroes the translation, so block
        // geometry is written about the block's own origin with no offset.
        main.set(identityRotation);

        for (int i = 0; i < blockComponents.size(); i++) {
            Component2 c1 = blockComponents.get(i);
            // Each block is written with checkShapes false, so the component's own transform is
            // left out and the INSERT in the entities pass supplies position and rotation.
            writeBlock(c1, main);
        }

        endSection();

        // ENTITIES 
        beginEntities();

        // The first pass already cast every element, so by here each one is a FurnitureModule.
        while (iterator.hasNext()) {
            FurnitureModule cube = (FurnitureModule) iterator.next();
            // A null transform means each FurnitureModule is placed by its own t alone, without the extra
            // turn writeDocument applies.
            writeModel(cube, null, true);
        }
        endSection();
        // EOF ends the file content; nothing is flushed here.
        writeEof();
    }

    /**
     * Depth-first, pre-order walk below parent with the same shape test, name sanitizing and
     * first-wins rule as writeDocumentWithBlocks. Recursion depth equals the nesting depth of
     * childGroup links, and each child is cast to Component2.
     */
    private void collectNestedBlocks(Component2 parent, ArrayList<String> names, ArrayList<Component2> comps) {
        Iterator it = parent.childGroup.getAllChildren();
        while (it.hasNext()) {
            Component2 m = (Component2) it.next();
            if (m.shapes != null && m.shapes.length > 0) {
                String name = m.getPrefix().replaceAll("[\\.|\\||\\[|\\]\\-]", "_");
                if (name.length() > 24) {
                    name = name.substring(0, 24);
                }
                if (!names.contains(name)) {
                    names.add(name);
                    comps.add(m);
                }
            }
            if (m.childGroup != null) {
                collectNestedBlocks(m, names, comps);
            }
        }
    }

    /**
     * Writes one BLOCK whose base point is 0,0,0, so an INSERT's 10/20/30 point is where the
     * component's local origin lands. The name must be derived exactly as in writeComponent, or
     * the INSERT will refer to a block that does not exist.
     */
    private void writeBlock(Component2 c, Matrix4f main) {
        System.out.println("DXFWriter.writeBLOCK(" + c + ")");
        // DXF block names: separators replaced, at most 24 characters
        String name = c.getPrefix().replaceAll("[\\.|\\||\\[|\\]\\-]", "_");

        if (name.length() > 24) {
            name = name.substring(0, 24);
        }

        System.out.println("c.geometryCenter:" + c.locked);
        System.out.println("c.t:" + c.translation);

        writeGroupString(0, "BLOCK");
        writeGroupString(2, name);
        writeGroupInt(10, 0);
        writeGroupInt(20, 0);
        writeGroupInt(30, 0);
        // Groups 10, 20 and 30 give the base point and 70 the flags, all zero here.
        writeGroupInt(70, 0);

        // With asBlocks false and checkShapes false, the pivotGroup shapes go out as 3DFACEs under
        // main without the component's own transform. TransformGroups inside pivotGroup keep the
        // parent matrix, and childGroup components are written with their own transforms applied.
        writeComponent(c, main, false, false);

        // ENDBLK closes the block; all geometry written since BLOCK belongs to it.
        writeGroupString(0, "ENDBLK");
    }

    /**
     * Converts r to an AxisAngle4f through AppearanceFactory and checks the conversion; nothing
     * reaches the DXF stream.
     */
    private void writeRotation(float[] r) {
        AxisAngle4f a = AppearanceFactory.fromFloats(r);
        checkRotation(a);
    }

    /**
     * Round-trips a through AppearanceFactory's double-array form and compares with
     * AxisAngle4f.equals, which tests x, y, z and angle for exact equality, so any rounding
     * difference prints NOT EQUAL to standard output.
     */
    private void checkRotation(AxisAngle4f a) {
        System.out.println("TEST:" + a);
        AxisAngle4f b = AppearanceFactory.fromDoubles(AppearanceFactory.toDoubles(a));
        if (!b.equals(a)) {
            System.out.println("NOT EQUAL");
        }
        System.out.println(" ");
    }

    /**
     * Writes one INSERT for blockName on the given layer at p, chosen by r: angle 0 gives position
     * only; an axis with x and y exactly 0 adds group 50 from AppearanceFactory.toFloats(r)[2]; an axis
     * with x and z exactly 0 turns the position and adds an extrusion direction. The axis tests
     * use exact float equality, so a component that is merely near zero does not match, and any
     * other r writes nothing.
     */
    private void writeInsert(String blockName, int layer, Point3f p, AxisAngle4f r) {

        System.out.println("DXFWriter.writeINSERT(" + blockName + ", " + layer + ", " + p + ", " + r + ")");

        // rM is the float form from AppearanceFactory; the Z-only case writes rM[2] and the Y-only
        // case rounds rM[1].
        float rM[] = AppearanceFactory.toFloats(r);

        System.out.println("rM[0]:" + rM[0]);
        System.out.println("rM[1]:" + rM[1]);
        System.out.println("rM[2]:" + rM[2]);

        // One Transform3D is reused in the Y-only case; each setRotation replaces the rotation
        // before the next transform call, so the order of the set and transform lines decides
        // which rotation reaches each point.
        Transform3D t = new Transform3D();
        Vector3f d = new Vector3f(0, 0, 1);

        AxisAngle4f aXY;

        // Exact float test: only an angle of exactly 0 takes this branch, such as the default
        // AxisAngle4f that writeComponent passes when it has no parent matrix.
        if (r.angle == 0) {
            System.out.println("CASE 1");
            writeGroupString(0, "INSERT");
            writeGroupInt(8, layer);
            writeGroupString(2, blockName);
            Point3f p3 = new Point3f(p);
            System.out.println("p3:" + p3);
            writeGroupFloat(10, p3.x);
            writeGroupFloat(20, p3.y);
            writeGroupFloat(30, p3.z);
        } else if (r.x == 0 && r.y == 0 && r.z != 0) {
            System.out.println("CASE 2");
            writeGroupString(0, "INSERT");
            writeGroupInt(8, layer);
            writeGroupString(2, blockName);
            Point3f p3 = new Point3f(p);
            System.out.println("p3:" + p3);
            writeGroupFloat(10, p3.x);
            writeGroupFloat(20, p3.y);
            writeGroupFloat(30, p3.z);
            // Group 50 is the INSERT rotation angle about the extrusion axis.
            writeGroupFloat(50, rM[2]);

        } else if (r.x == 0 && r.y != 0 && r.z == 0) {
            System.out.println("CASE 3");
            writeGroupString(0, "INSERT");
            writeGroupInt(8, layer);
            writeGroupString(2, blockName);
            Point3f p3 = new Point3f(p);
            aXY = r;
            System.out.println(" aXY:" + aXY);
            // Step one of the Y-only case: the insertion point is turned by r itself about the
            // origin.
            t.setRotation(aXY);
            t.transform(p3);
            System.out.println(" pN:" + p3);
            // rM[1] is rounded to a whole number and negative values are moved into 0..360: -90
            // becomes 270, while 45 stays 45.
            float rotationAngle = Math.round(rM[1]);
            if (rotationAngle < 0) {
                rotationAngle = 360 + rotationAngle;
            }
            System.out.println(" r:" + rotationAngle);
            float e;
            // e takes only three values: 0 for 0 or exactly 180, 270 for anything over 180, and 90
            // for anything else; so 45 gives 90 and 270 gives 270.
            if (rotationAngle == 0) {
                e = 0;
            } else if (rotationAngle > 180) {
                e = 270;
            } else if (rotationAngle < 180) {
                e = 90;
            } else {
                e = 0;
            }
            System.out.println(" e:" + e);
            // Step two turns the already rotated point about Z by e degrees; e = 90 takes (1,0,0)
            // to about (0,1,0).
            aXY = new AxisAngle4f(0, 0, 1, e * degToRad);
            System.out.println(" aXY:" + aXY);
            t.setRotation(aXY);
            t.transform(p3);
            System.out.println(" pN:" + p3);
            Vector3f wZ1 = new Vector3f(0, 0, 1);
            // Step three finds the extrusion direction by turning world Z with the inverse of r,
            // the same axis with the angle negated: for r = (0,1,0, π/2), Z goes to about
            // (-1,0,0), written as groups 210, 220 and 230.
            aXY = new AxisAngle4f(r.x, r.y, r.z, -r.angle);
            System.out.println(" aXY:" + aXY);
            t.setRotation(aXY);
            t.transform(wZ1);
            System.out.println(" wZ:" + wZ1);
            // The point written is the one after both turns, and group 50 repeats e.
            writeGroupFloat(10, p3.x);
            writeGroupFloat(20, p3.y);
            writeGroupFloat(30, p3.z);
            writeGroupFloat(50, e);
            writeGroupFloat(210, wZ1.x);
            writeGroupFloat(220, wZ1.y);
            writeGroupFloat(230, wZ1.z);
        } else if (r.x != 0 && r.y == 0 && r.z == 0) {
        }
    }

    /**
     * Prints several derived rotations and vectors, then writes one INSERT chosen by r: angle 0, a
     * Y-only axis, the exact axis (0,0,1), or anything else. The shared Transform3D t keeps
     * whatever rotation was set last, so the first two cases transform the point with aN2, set
     * just before the limit test, not with the identityRotation set at the start.
     */
    private void writeInsert90(String blockName, int layer, Point3f p, AxisAngle4f r) {

        System.out.println("DXFWriter.writeINSERT_90(" + blockName + ", " + layer + ", " + p + ", " + r + ")");

        Transform3D t = new Transform3D();
        AxisAngle4f aI;

        AxisAngle4f aN, aN2;

        // aI, built from (-90, 0, 0) through AppearanceFactory, is used only by the case for the
        // exact Z axis.
        aI = AppearanceFactory.degreesToAxisAngle(new Vector3f(-90, 0, 0));
        System.out.println("aI:" + aI);

        t.setRotation(this.identityRotation);

        // Radians to degrees in double, then to float: π/2 gives 90.
        float angle = (float) (r.angle * (180 / Math.PI));
        System.out.println("angle:" + angle);

        // The two products take r and identityRotation in opposite orders; rotation products are
        // not commutative in general, so aN and aN2 can differ.
        aN = AppearanceFactory.multiplyRotations(r, this.identityRotation);
        System.out.println("aN:" + aN);

        aN2 = AppearanceFactory.multiplyRotations(this.identityRotation, r);
        System.out.println("aN2:" + aN2);

        // aZ is the normalized axis of aN; it feeds the limit test and the extrusion groups of the
        // last case.
        Vector3f aZ = new Vector3f(aN.x, aN.y, aN.z);
        aZ.normalize();
        System.out.println("aZ:" + aZ);

        Vector3f vA = new Vector3f(r.x, r.y, r.z);
        t.setRotation(this.identityRotation);
        t.transform(vA);
        System.out.println("vA:" + vA);

        vA = new Vector3f(r.x, r.y, r.z);
        t.setRotation(aN);
        t.transform(vA);
        System.out.println("vA:" + vA);

        vA = new Vector3f(r.x, r.y, r.z);
        t.setRotation(aN2);
        t.transform(vA);
        System.out.println("vA:" + vA);

        Vector3f vX = new Vector3f(0, 1, 0);

        Vector3f wZ = new Vector3f(0, 0, 1);
        t.setRotation(r);
        t.transform(wZ);

        System.out.println("wZ:" + wZ);
        Vector3f wZ2 = new Vector3f(0, 0, 1);
        t.setRotation(aN);
        t.transform(wZ2);

        System.out.println("wZ:" + wZ2);
        Vector3f wZ3 = new Vector3f(0, 0, 1);
        t.setRotation(aN2);
        t.transform(wZ3);
        System.out.println("wZ:" + wZ3);

        // 1/64 is 0.015625.
        float limit = 1f / 64f;
        System.out.println("limit:" + limit);

        Vector3f wX = new Vector3f();
        // The test compares signed components, so a large negative x or y, as in aZ = (-1,0,0),
        // also takes this branch.
        if (aZ.x < limit && aZ.y < limit) {
            System.out.println("< LIMIT");
            // The cross product with (0,1,0) is perpendicular to both Y and aZ and is then divided
            // by its own length; when aZ is parallel to Y that length is 0 and the division gives
            // NaN.
            wX.cross(vX, aZ);
            System.out.println("aX:" + wX);
            float l = wX.length();
            System.out.println("aX.length():" + l);
            wX.x = wX.x / l;
            wX.y = wX.y / l;
            wX.z = wX.z / l;
            System.out.println("aX:" + wX);
            System.out.println("aX.length():" + wX.length());
        } else {
            System.out.println("ELSE");
            // Same construction against wZ3, the Z axis turned by aN2.
            wX.cross(wZ3, aZ);
            System.out.println("aX:" + wX);
            float l = wX.length();
            System.out.println("aX.length():" + l);
            wX.x = wX.x / l;
            wX.y = wX.y / l;
            wX.z = wX.z / l;
            System.out.println("aX:" + wX);
        }
        if (r.angle == 0) {
            System.out.println("CASE 1");
            writeGroupString(0, "INSERT");
            writeGroupInt(8, layer);
            writeGroupString(2, blockName);
            Point3f p3 = new Point3f(p);
            // t still holds aN2 here, so the written point is p turned by that rotation.
            t.transform(p3);

            System.out.println("p3:" + p3);
            writeGroupFloat(10, p3.x);
            writeGroupFloat(20, p3.y);
            writeGroupFloat(30, p3.z);
        } else if (r.x == 0 && r.y != 0 && r.z == 0) {
            System.out.println("CASE 2");
            writeGroupString(0, "INSERT");
            writeGroupInt(8, layer);
            writeGroupString(2, blockName);
            Point3f p3 = new Point3f(p);

            t.transform(p3);
            System.out.println("p3:" + p3);

            writeGroupFloat(10, p3.x);
            writeGroupFloat(20, p3.y);
            writeGroupFloat(30, p3.z);
            // The sign follows the axis: axis (0,-1,0) at π/2 writes -90, axis (0,1,0) writes 90.
            writeGroupFloat(50, r.y < 0 ? -angle : angle);

            System.out.println(" 50 " + (r.y < 0 ? -angle : angle));

        } else if (r.x == 0 && r.y == 0 && r.z == 1) {
            // Reached only when the axis is exactly (0,0,1); other Z-only axes fall to the last
            // case.
            System.out.println("CASE 3");
            writeGroupString(0, "INSERT");
            writeGroupInt(8, layer);
            writeGroupString(2, blockName);
            Point3f pN = new Point3f(p);

            t.setRotation(aN);
            t.transform(pN);
            System.out.println("pN:" + pN);

            // The written point is p turned first by aI and then by r; pN above is only printed.
            Point3f p3 = new Point3f(p);

            t.setRotation(aI);
            t.transform(p3);
            System.out.println("p3:" + p3);

            t.setRotation(r);
            t.transform(p3);
            System.out.println("p3:" + p3);

            writeGroupFloat(10, p3.x);
            writeGroupFloat(20, p3.y);
            writeGroupFloat(30, p3.z);
            writeGroupInt(50, 0);

            // The extrusion (0,0,-1) points the block's Z axis along world negative Z.
            writeGroupInt(210, 0);
            writeGroupInt(220, 0);

            writeGroupInt(230, -1);
        } else {
            // Fallback: p turned by aN, a fixed rotation of 180 and the extrusion taken from aZ; v
            // is only printed.
            System.out.println("CASE X");
            writeGroupString(0, "INSERT");
            writeGroupInt(8, layer);
            writeGroupString(2, blockName);

            Point3f pN = new Point3f(p);

            t.setRotation(aN);
            t.transform(pN);
            System.out.println("pN:" + pN);

            writeGroupFloat(10, pN.x);
            writeGroupFloat(20, pN.y);
            writeGroupFloat(30, pN.z);
            writeGroupInt(50, 180);
            Vector3f v = new Vector3f(0, 0, 1);
            t.transform(v);
            System.out.println("aN v:" + v);
            writeGroupFloat(210, aZ.x);

            writeGroupFloat(220, aZ.y);

            writeGroupFloat(230, aZ.z);
        }
    }

    /**
     * Derives several rotated points and prints them, then writes one INSERT unless the block name
     * starts with "N2" or "IIS". The case is picked in order: angle 0, a Y-only axis, a Z-only
     * axis, then anything else. Later steps reuse the single Transform3D t, so each branch sets
     * the rotation it needs before transforming.
     */
    private void writeInsert10(String blockName, int layer, Point3f p, AxisAngle4f r) {

        System.out.println("DXFWriter.writeINSERT10(" + blockName + ", " + layer + ", " + p + ", " + r + ")");

        float limit;
        float twoPI = (float) (Math.PI * 2d);
        Vector3f vZ1;
        AxisAngle4f aN;

        Point3f p1;
        Point3f p2;
        Point3f p3;
        Transform3D t;
        float angle, inverseX;
        Vector3f v1, v2;
        // rM holds the rotation as three numbers from AppearanceFactory; only rM[1] affects what
        // the last case writes.
        double[] rM = AppearanceFactory.toDoubles(r);

        System.out.println("rotation[0]:" + rM[0]);
        System.out.println("rotation[1]:" + rM[1]);
        System.out.println("rotation[2]:" + rM[2]);

        // The exact triple (0, -180, -180) is rewritten to (0, 0, 180) before any test, so it
        // never matches the rM[1] == -90 checks below.
        if (rM[0] == 0 && rM[1] == -180 && rM[2] == -180) {
            System.out.println("rotation[2]:180");
            rM[1] = 0;
            rM[2] = 180;
        }

        aN = AppearanceFactory.multiplyRotations(r, this.identityRotation);
        System.out.println("an:" + aN);

        Vector3f aZ1 = new Vector3f(aN.x, aN.y, aN.z);
        aZ1.normalize();
        System.out.println("aZ:" + aZ1);

        limit = 1f / 64f;
        System.out.println("limit:" + limit);

        Vector3f vX1 = new Vector3f(0, 1, 0);

        Vector3f vZ3 = new Vector3f(0, 0, 1);

        Vector3f vX2 = new Vector3f();
        // Same perpendicular-axis construction as in writeInsert90; vX2 is printed only.
        if (aZ1.x < limit && aZ1.y < limit) {
            vX2.cross(vX1, aZ1);
            System.out.println("aX:" + vX2);
            float l = vX2.length();
            System.out.println("aX.length():" + l);
            vX2.x = vX2.x / l;
            vX2.y = vX2.y / l;
            vX2.z = vX2.z / l;
            System.out.println("aX:" + vX2);
            System.out.println("aX.length():" + vX2.length());
        } else {
            vX2.cross(vZ3, aZ1);
            System.out.println("aX:" + vX2);
            float l = vX2.length();
            System.out.println("aX.length():" + l);
            vX2.x = vX2.x / l;
            vX2.y = vX2.y / l;
            vX2.z = vX2.z / l;
            System.out.println("aX:" + vX2);
        }

        // inv marks an axis with negative y; it flips the signs of the written angle and extrusion
        // below.
        boolean inv = r.y < 0;
        System.out.println("inv:" + inv);
        angle = (float) (r.angle * (180 / Math.PI));
        System.out.println("angle:" + angle);

        // The complementary angle: for r.angle = π/2, inverseX is 3π/2, the same turn taken the
        // other way round.
        inverseX = twoPI - r.angle;
        System.out.println("inverse:" + inverseX);

        Matrix4f b;
        AxisAngle4f a;
        b = new Matrix4f();
        a = new AxisAngle4f(r.x, (inv ? -r.y : r.y), r.z, inverseX);
        System.out.println("ai:" + a);
        // b is set twice; only the matrix of r from the second set remains.
        b.set(a);
        System.out.println("m-ai:" + b);
        b.set(r);
        System.out.println("m:" + b);
        t = new Transform3D();

        // identityRotation is set before p1 is computed, and p1 is the base for p2 and p3.
        t.setRotation(this.identityRotation);
        v2 = new Vector3f(r.x, r.y, r.z);
        t.transform(v2);
        System.out.println("! vt:" + v2);

        p1 = new Point3f(p);
        t.transform(p1);
        System.out.println("p1:" + p1);

        // Turning Z by -π/2 about X gives about (0,1,0); v1 is only printed.
        a = new AxisAngle4f(1, 0, 0, -1.5707965f);
        v1 = new Vector3f(0, 0, 1);
        t.setRotation(a);
        t.transform(v1);
        System.out.println("v.1:" + v1);

        // p2 is p1 turned a quarter turn about Y, and p3 is p2 turned a quarter turn about Z; p3
        // is what the Z-only case writes.
        a = new AxisAngle4f(0, 1, 0, 1.5707965f);
        System.out.println("a2:" + a);
        t.setRotation(a);
        p2 = new Point3f(p1);
        t.transform(p2);
        System.out.println("p2:" + p2);

        a = new AxisAngle4f(0, 0, 1, 1.5707965f);
        System.out.println("a3:" + a);
        t.setRotation(a);
        p3 = new Point3f(p2);
        t.transform(p3);
        System.out.println("p3:" + p3);

        // Names starting with "N2" or "IIS" write nothing; the non-short-circuit | evaluates both
        // tests, which has no side effect here.
        if (blockName.startsWith("N2") | blockName.startsWith("IIS")) {
        } else if (r.angle == 0) {
            System.out.println("CASE 1");
            writeGroupString(0, "INSERT");
            writeGroupInt(8, layer);
            writeGroupString(2, blockName);
            Point3f p4 = new Point3f(p);
            // t still holds the Z quarter turn from above, so it is reset to identityRotation
            // before p4 is transformed.
            t.setRotation(this.identityRotation);
            t.transform(p4);
            System.out.println("p3:" + p4);
            writeGroupFloat(10, p4.x);
            writeGroupFloat(20, p4.y);
            writeGroupFloat(30, p4.z);
        } else if (r.x == 0 && r.y != 0 && r.z == 0) {
            System.out.println("CASE 2");
            writeGroupString(0, "INSERT");
            writeGroupInt(8, layer);
            writeGroupString(2, blockName);
            Point3f p4 = new Point3f(p);
            t.setRotation(this.identityRotation);
            t.transform(p4);
            System.out.println("p3:" + p4);
            writeGroupFloat(10, p4.x);
            writeGroupFloat(20, p4.y);
            writeGroupFloat(30, p4.z);
            System.out.println(" 50 " + (inv ? -angle : angle));
            // A positive y axis writes the angle in degrees and a negative one writes it negated:
            // axis (0,-1,0) at π/2 writes -90.
            writeGroupFloat(50, (inv ? -angle : angle));
        } else if (r.x == 0 && r.y == 0 && r.z != 0) {
            System.out.println("CASE 3");
            writeGroupString(0, "INSERT");
            writeGroupInt(8, layer);
            writeGroupString(2, blockName);

            writeGroupFloat(10, p3.x);
            writeGroupFloat(20, p3.y);
            writeGroupFloat(30, p3.z);
            writeGroupFloat(50, (inv ? -angle : angle));
            // Extrusion along +X, or -X when inv is set.
            writeGroupInt(210, inv ? -1 : 1);
            writeGroupInt(220, 0);
            writeGroupInt(230, 0);
        } else {
            System.out.println("CASE X");
            writeGroupString(0, "INSERT");
            writeGroupInt(8, layer);
            writeGroupString(2, blockName);

            // ai is the inverse of r: the inverted Transform3D is copied into a Matrix4f and its
            // rotation is read back as an axis-angle; vZ1, Z turned by it, is only printed.
            t.setRotation(r);
            Matrix4f mi = new Matrix4f();
            Transform3D t1 = new Transform3D(t);
            t1.invert();
            t1.get(mi);
            System.out.println("mi:" + mi);
            AxisAngle4f ai = new AxisAngle4f();
            ai.set(mi);
            System.out.println("ai.2:" + ai);

            t.setRotation(ai);
            vZ1 = new Vector3f(0, 0, 1);
            t.transform(vZ1);
            System.out.println("v.1:" + vZ1);

            a = new AxisAngle4f(0, (rM[1] == -90 ? 1 : 1), 0, (float) (Math.PI / 2));
            System.out.println("a1:" + a);
            t.setRotation(a);
            p1 = new Point3f(p1);
            t.transform(p1);
            System.out.println("p1_5:" + p1);

            a = new AxisAngle4f(0, (rM[1] == -90 ? 1 : 1), 0, (float) (Math.PI / 2));
            System.out.println("a2:" + a);
            t.setRotation(a);
            p2 = new Point3f(p1);
            t.transform(p2);
            System.out.println("p2:" + p2);

            a = new AxisAngle4f(0, 0, (rM[1] == -90 ? 1 : 1), (float) (Math.PI / 2));
            System.out.println("a3:" + a);
            t.setRotation(a);
            p3 = new Point3f(p2);
            t.transform(p3);
            System.out.println("p3:" + p3);

            a = AppearanceFactory.degreesToAxisAngle(new Vector3f(0, -90, 0));
            System.out.println("! a2:" + a);
            t.setRotation(a);
            Point3f p4 = new Point3f(p);
            t.transform(p4);
            System.out.println("! p2:" + p4);

            System.out.println(" 10 " + (rM[1] == -90 ? p.x : -p.x));
            System.out.println(" 20 " + (p.y));
            System.out.println(" 30 " + (rM[1] == -90 ? -p.z : p.z));
            // The groups here come straight from p and rM[1]: with rM[1] == -90 and p = (1,2,3)
            // the point is (1,2,-3) with angle 90 and extrusion (0,1,0); otherwise it is (-1,2,3)
            // with -90 and (0,-1,0). The rotated points above reach only standard output.
            writeGroupFloat(10, (rM[1] == -90 ? p.x : -p.x));
            writeGroupFloat(20, p.y);
            writeGroupFloat(30, (rM[1] == -90 ? -p.z : p.z));
            writeGroupInt(50, rM[1] == -90 ? 90 : -90);
            writeGroupInt(210, 0);
            writeGroupInt(220, rM[1] == -90 ? 1 : -1);
            writeGroupInt(230, 0);
        }

    }

    /**
     * Builds a reversed rotation of r, turns the point by it and then by a Z quarter turn picked
     * from r.angle, and writes one INSERT whose form depends on r's axis; names starting with "N2"
     * or "IIS" write nothing. The Y-only and fallback branches write the same groups, and the
     * labelled Y-only sub-cases change only what is printed.
     */
    private void writeInsert0(String blockName, int layer, Point3f p, AxisAngle4f r) {

        System.out.println("DXFWriter.writeINSERT_0(" + blockName + ", " + layer + ", " + p + ", " + r + ")");

        float twoPI = (float) (Math.PI * 2d);

        Point3f p1;
        Point3f p2;
        Transform3D t;
        float angle, inverseX, inverseZ;
        Vector3f v1;
        double[] rM = AppearanceFactory.toDoubles(r);
        System.out.println("rotation[0]:" + rM[0]);
        System.out.println("rotation[1]:" + rM[1]);
        System.out.println("rotation[2]:" + rM[2]);
        boolean inv = r.y < 0;
        System.out.println("inv:" + inv);
        angle = (float) (r.angle * (180 / Math.PI));
        System.out.println("angle:" + angle);

        inverseX = twoPI - r.angle;
        System.out.println("inverse:" + inverseX);

        Matrix4f b;
        AxisAngle4f a;
        b = new Matrix4f();
        t = new Transform3D();
        p1 = new Point3f(p);

        // a keeps r's axis but forces y non-negative and uses 2π minus the angle; b takes a's
        // matrix, whose third row later becomes the extrusion.
        a = new AxisAngle4f(r.x, (inv ? -r.y : r.y), r.z, inverseX);
        System.out.println("a1:" + a);
        b.set(a);
        System.out.println("m-a1:" + b);

        t.setRotation(a);
        t.transform(p1);
        System.out.println("p1.1:" + p1);
        // rotation about Z in radians: 0 for a half turn, otherwise 3/2 or 1/2 pi
        inverseZ = r.angle == 3.1415927f ? 0f : r.angle < 3.1415927f ? 4.712389f : 1.5707965f;
        // For r.angle = π/2, inverseZ is 4.712389 and this gives 270 degrees; any angle above π
        // gives π/2, about 90; r.angle must equal Math.PI as a float exactly to give 0.
        float inverseZDegrees = (float) (inverseZ * (180 / Math.PI));

        System.out.println("inverseZ:" + inverseZ);
        // Prints a notice when the chosen Z turn differs from inverseX; the written groups are
        // unaffected.
        if (inverseZ != inverseX) {
            System.out.println("!!! (inverseZ != inverse) ");
        }
        a = new AxisAngle4f(0, 0, 1, inverseZ);
        System.out.println("a2:" + a);
        t.setRotation(a);
        p2 = new Point3f(p1);
        // p2 is p1 after the Z turn; v1 is r's axis turned by the same rotation and is only
        // printed.
        t.transform(p2);
        System.out.println("p2:" + p2);
        v1 = new Vector3f(r.x, r.y, r.z);
        t.transform(v1);
        System.out.println("v1.2:" + v1);
        System.out.println(" 210 " + ("m.m20:" + b.m20));
        System.out.println(" 220 " + ("m.m21:" + b.m21));
        System.out.println(" 230 " + ("m.m22:" + b.m22));

        if (blockName.startsWith("N2") | blockName.startsWith("IIS")) {
        } else if (r.angle == 0) {
            System.out.println("CASE 1");
            writeGroupString(0, "INSERT");
            writeGroupInt(8, layer);
            writeGroupString(2, blockName);
            writeGroupFloat(10, p.x);
            writeGroupFloat(20, p.y);
            writeGroupFloat(30, p.z);
        } else if (r.x == 0 && r.y == 0 && r.z != 0) {

            System.out.println("CASE 2");
            writeGroupString(0, "INSERT");
            writeGroupInt(8, layer);
            writeGroupString(2, blockName);
            writeGroupFloat(10, p.x);
            writeGroupFloat(20, p.y);
            writeGroupFloat(30, p.z);
            // With rM[0] > 0 the angle is written as it is; otherwise it is shifted by 180 degrees
            // to the opposite sign: 90 becomes -90 and -30 becomes 150.
            writeGroupFloat(50, (rM[0] > 0 ? angle : angle > 0 ? angle - 180 : angle + 180));
        } else if (r.x == 0 && r.y != 0 && r.z == 0) {
            // These sub-cases only print a label; every Y-only axis then writes the groups below.
            if (rM[0] == 0 && rM[1] == 90 && rM[2] == 0) {

                System.out.println("CASE 3A");
            } else if (r.x == 0 && r.y == 1 && r.z == 0 && rM[0] == 0 && rM[1] == -90 && rM[2] == 0) {

                System.out.println("CASE 3B");
            } else if (r.x == 0 && r.y == -1 && r.z == 0 && rM[0] == 0 && rM[1] == -90 && rM[2] == 0) {

                System.out.println("CASE 3C");
            } else if (rM[0] == 0 && (rM[1] == 45 | rM[1] == 135 | rM[1] == -135 | rM[1] == -45) && rM[2] == 0) {
                System.out.println("CASE 3-45");
            } else if (rM[0] == 0 && (rM[1] == -180 | rM[1] == 180) && rM[2] == 0) {

                System.out.println("CASE 5");
            }
            writeGroupString(0, "INSERT");
            writeGroupInt(8, layer);
            writeGroupString(2, blockName);

            // With inv the x and z coordinates are negated; y is kept either way.
            writeGroupFloat(10, (inv ? -p2.x : p2.x));
            writeGroupFloat(20, (inv ? p2.y : p2.y));
            writeGroupFloat(30, (inv ? -p2.z : p2.z));
            // With inv, 270 and 90 swap and any other value becomes 0; without inv the Z turn is
            // written in degrees unchanged.
            writeGroupFloat(50, (inv ? (inverseZDegrees == 270 ? 90 : (inverseZDegrees == 90 ? 270 : 0)) : inverseZDegrees));
            // The extrusion is b's third row, m20 m21 m22, with m20 negated when inv is set.
            writeGroupFloat(210, (inv ? -b.m20 : b.m20));

            writeGroupFloat(220, b.m21);
            writeGroupFloat(230, b.m22);
        } else {
            // Writes exactly the same groups as the Y-only branch.
            System.out.println("CASE X");
            writeGroupString(0, "INSERT");
            writeGroupInt(8, layer);
            writeGroupString(2, blockName);
            writeGroupFloat(10, (inv ? -p2.x : p2.x));
            writeGroupFloat(20, (inv ? p2.y : p2.y));
            writeGroupFloat(30, (inv ? -p2.z : p2.z));
            writeGroupFloat(50, (inv ? (inverseZDegrees == 270 ? 90 : (inverseZDegrees == 90 ? 270 : 0)) : inverseZDegrees));
            writeGroupFloat(210, (inv ? -b.m20 : b.m20));

            writeGroupFloat(220, b.m21);
            writeGroupFloat(230, b.m22);
        }

    }

    /**
     * Like writeInsert0, but the second turn about Z always uses inverseX, and the branches are
     * tested in order so the first match decides; several test exact values of the rotation triple
     * from AppearanceFactory. Names starting with "N2" or "IIS" write nothing, and a rotation
     * matching no listed case writes the position alone.
     */
    private void writeInsertV(String blockName, int layer, Point3f p, AxisAngle4f r) {

        System.out.println("DXFWriter.writeINSERTV(" + blockName + ", " + layer + ", " + p + ", " + r + ")");

        float twoPI = (float) (Math.PI * 2d);

        Point3f p1;
        Point3f p2;
        Transform3D t;
        float angle, inverseX, inverseZ;
        Vector3f v1;
        double[] rM = AppearanceFactory.toDoubles(r);

        System.out.println("rotation[0]:" + rM[0]);
        System.out.println("rotation[1]:" + rM[1]);
        System.out.println("rotation[2]:" + rM[2]);

        boolean inv = r.y < 0;
        System.out.println("inv:" + inv);
        angle = (float) (r.angle * (180 / Math.PI));
        System.out.println("angle:" + angle);

        inverseX = twoPI - r.angle;
        System.out.println("inverse:" + inverseX);

        Matrix4f b;
        AxisAngle4f a;
        b = new Matrix4f();
        t = new Transform3D();
        p1 = new Point3f(p);

        a = new AxisAngle4f(r.x, (inv ? -r.y : r.y), r.z, inverseX);
        System.out.println("a1:" + a);
        b.set(a);
        System.out.println("m-a1:" + b);

        t.setRotation(a);
        t.transform(p1);
        System.out.println("p1.1:" + p1);
        // The Z turn equals inverseX, so p2 is p1 turned about Z by 2π minus r.angle.
        inverseZ = inverseX;
        a = new AxisAngle4f(0, 0, 1, inverseZ);
        System.out.println("a2:" + a);
        t.setRotation(a);
        p2 = new Point3f(p1);
        t.transform(p2);
        System.out.println("p2:" + p2);
        // v1 is r's axis turned by the same Z rotation; several branches write it as the
        // extrusion.
        v1 = new Vector3f(r.x, r.y, r.z);
        t.transform(v1);
        System.out.println("v1.2:" + v1);

        if (blockName.startsWith("N2") | blockName.startsWith("IIS")) {
        } else if (r.angle == 0) {
            System.out.println("CASE 1");
            writeGroupString(0, "INSERT");
            writeGroupInt(8, layer);
            writeGroupString(2, blockName);
            writeGroupFloat(10, p.x);
            writeGroupFloat(20, p.y);
            writeGroupFloat(30, p.z);
        } else if (r.x == 0 && r.y == 0 && r.z == 1) {

            // Only the exact axis (0,0,1) lands here, writing the angle in degrees with no
            // extrusion.
            System.out.println("CASE 2");
            writeGroupString(0, "INSERT");
            writeGroupInt(8, layer);
            writeGroupString(2, blockName);
            writeGroupFloat(10, p.x);
            writeGroupFloat(20, p.y);
            writeGroupFloat(30, p.z);
            writeGroupFloat(50, angle);

        } else if (r.x == 0 && r.y == 0 && r.z == -1 && rM[0] == -90 && rM[1] == 0 && rM[2] == 0) {

            // The mirrored Z axis with the exact triple (-90, 0, 0) writes the negated angle.
            System.out.println("CASE 2A");
            writeGroupString(0, "INSERT");
            writeGroupInt(8, layer);
            writeGroupString(2, blockName);
            writeGroupFloat(10, p.x);
            writeGroupFloat(20, p.y);
            writeGroupFloat(30, p.z);
            writeGroupFloat(50, -angle);

        } else if (rM[0] == 0 && rM[1] == 90 && rM[2] == 0) {

            // This test reads only the triple, not r's axis.
            System.out.println("CASE 3A");
            writeGroupString(0, "INSERT");
            writeGroupInt(8, layer);
            writeGroupString(2, blockName);

            writeGroupFloat(10, (inv ? -p2.x : p2.x));
            writeGroupFloat(20, (inv ? -p2.y : p2.y));
            writeGroupFloat(30, (inv ? -p2.z : p2.z));
            // inv writes the angle in degrees; otherwise 180 is subtracted, so 90 becomes -90.
            writeGroupFloat(50, (inv ? angle : angle - 180));
            writeGroupFloat(210, v1.x);
            writeGroupFloat(220, v1.y);
            writeGroupFloat(230, v1.z);
        } else if (r.x == 0 && r.y == 1 && r.z == 0 && rM[0] == 0 && rM[1] == -90 && rM[2] == 0) {

            System.out.println("CASE 3B");
            writeGroupString(0, "INSERT");
            writeGroupInt(8, layer);
            writeGroupString(2, blockName);

            writeGroupFloat(10, (inv ? -p2.x : p2.x));
            writeGroupFloat(20, (inv ? -p2.y : p2.y));
            writeGroupFloat(30, (inv ? -p2.z : p2.z));
            // Without inv the angle is shifted by 180 to the opposite sign: 90 gives -90 and -90
            // gives 90.
            writeGroupFloat(50, (inv ? angle : (angle > 0 ? angle - 180 : angle + 180)));
            writeGroupFloat(210, v1.x);
            writeGroupFloat(220, v1.y);
            writeGroupFloat(230, v1.z);
        } else if (r.x == 0 && r.y == -1 && r.z == 0 && rM[0] == 0 && rM[1] == -90 && rM[2] == 0) {

            System.out.println("CASE 3C");
            writeGroupString(0, "INSERT");
            writeGroupInt(8, layer);
            writeGroupString(2, blockName);

            // Both candidate outputs are printed; only the first set, matching the groups below,
            // reaches the file.
            System.out.println(" 10 " + (inv ? -p2.x : p2.x));
            System.out.println(" 20 " + (inv ? p2.y : p2.y));
            System.out.println(" 30 " + (inv ? -p2.z : p2.z));
            System.out.println(" 50 " + (inv ? angle : -angle));
            System.out.println(" 10 " + (p2.x));
            System.out.println(" 20 " + (p2.y));
            System.out.println(" 30 " + (p2.z));
            System.out.println(" 50 " + (angle > 0 ? angle - 180 : angle + 180));

            writeGroupFloat(10, (inv ? -p2.x : p2.x));
            writeGroupFloat(20, (inv ? p2.y : p2.y));
            writeGroupFloat(30, (inv ? -p2.z : p2.z));

            writeGroupFloat(50, (inv ? angle : (angle > 0 ? angle - 180 : angle + 180)));
            writeGroupFloat(210, v1.x);
            writeGroupFloat(220, v1.y);
            writeGroupFloat(230, v1.z);
        } else if (rM[0] == 0 && (rM[1] == 45 | rM[1] == 135 | rM[1] == -135 | rM[1] == -45) && rM[2] == 0) {
            System.out.println("CASE 3-45");
            writeGroupString(0, "INSERT");
            writeGroupInt(8, layer);
            writeGroupString(2, blockName);
            // p2 is recomputed from p1 with a fixed Z quarter turn: 3π/2 when rM[1] is positive,
            // written as 270, else π/2, written as 90.
            a = new AxisAngle4f(0, 0, 1, rM[1] > 0 ? 4.712389f : 1.5707965f);
            System.out.println("a2:" + a);
            t.setRotation(a);
            p2 = new Point3f(p1);
            t.transform(p2);
            System.out.println("p2:" + p2);
            writeGroupFloat(10, (p2.x));
            writeGroupFloat(20, (p2.y));
            writeGroupFloat(30, (p2.z));
            writeGroupInt(50, rM[1] > 0 ? 270 : 90);
            writeGroupFloat(210, (b.m20));

            writeGroupFloat(220, b.m21);
            writeGroupFloat(230, b.m22);
        } else if (rM[0] == 0 && (rM[1] == -180 | rM[1] == 180) && rM[2] == 0) {

            // A half turn about Y: x and z are negated, no rotation group is written, and the
            // extrusion is (0,0,-1).
            System.out.println("CASE 5");
            writeGroupString(0, "INSERT");
            writeGroupInt(8, layer);
            writeGroupString(2, blockName);
            writeGroupFloat(10, (-p.x));
            writeGroupFloat(20, (p.y));
            writeGroupFloat(30, (-p.z));

            writeGroupFloat(210, 0);
            writeGroupFloat(220, 0);
            writeGroupFloat(230, -1);
        } else {
            // Any other rotation keeps the position and drops the rotation.
            System.out.println("CASE X");
            writeGroupString(0, "INSERT");
            writeGroupInt(8, layer);
            writeGroupString(2, blockName);
            writeGroupFloat(10, p.x);
            writeGroupFloat(20, p.y);
            writeGroupFloat(30, p.z);
        }

    }

    /**
     * Writes one INSERT with coordinates reordered in most cases, choosing the form by exact
     * values of the rotation triple from AppearanceFactory; a triple that matches none of the
     * branches writes nothing.
     */
    private void writeInsert2(String blockName, int layer, Point3f p, AxisAngle4f r) {

        System.out.println("DXFWriter.writeINSERT2(" + blockName + ", " + layer + ", " + p + ", " + r + ")");

        double[] rM = AppearanceFactory.toDoubles(r);

        System.out.println("rotation[0]:" + rM[0]);
        System.out.println("rotation[1]:" + rM[1]);
        System.out.println("rotation[2]:" + rM[2]);

        if (rM[0] == 0 && rM[1] == 0 && rM[2] == 0) {
            writeGroupString(0, "INSERT");
            writeGroupInt(8, layer);
            writeGroupString(2, blockName);
            // The point is written with its axes reordered: p = (1,2,3) gives 10 = 3, 20 = 1, 30 =
            // 2.
            writeGroupFloat(10, p.z);
            writeGroupFloat(20, p.x);
            writeGroupFloat(30, p.y);

        } else if (rM[0] == 0 && rM[1] != 0 && rM[2] == 0) {
            writeGroupString(0, "INSERT");
            writeGroupInt(8, layer);
            writeGroupString(2, blockName);
            writeGroupFloat(10, p.z);
            writeGroupFloat(20, p.x);
            writeGroupFloat(30, p.y);
            // A rotation about the second axis alone is written straight as group 50.
            writeGroupFloat(50, (float) rM[1]);

        } else if (rM[0] == 0 && rM[1] == 0 && rM[2] != 0) {
            writeGroupString(0, "INSERT");
            writeGroupInt(8, layer);
            writeGroupString(2, blockName);
            Transform3D t = new Transform3D();
            // a swaps r's x and z axis components and keeps the angle; p2 is p turned by it.
            AxisAngle4f a = new AxisAngle4f(r.z, r.y, r.x, r.angle);
            t.setRotation(a);
            Point3f p2 = new Point3f(p);
            t.transform(p2);

            // The extrusion source is world Y turned by r, later written reordered as (z, x, y).
            t.setRotation(r);
            Point3f p3 = new Point3f(0, 1, 0);
            t.transform(p3);

            writeGroupFloat(10, p2.y);
            writeGroupFloat(20, p2.x);
            writeGroupFloat(30, -p2.z);
            writeGroupInt(50, 90);
            writeGroupFloat(210, p3.z);
            writeGroupFloat(220, p3.x);
            writeGroupFloat(230, p3.y);
        } else if (rM[0] == 0 && rM[1] == -90 && rM[2] == -90) {
            writeGroupString(0, "INSERT");
            writeGroupInt(8, layer);
            writeGroupString(2, blockName);
            Transform3D t = new Transform3D();
            AxisAngle4f a = new AxisAngle4f(r.z, r.y, r.x, r.angle);
            t.setRotation(a);
            Point3f p2 = new Point3f(p);
            t.transform(p2);

            t.setRotation(r);
            Point3f p3 = new Point3f(0, 0, 1);
            t.transform(p3);

            a = new AxisAngle4f(p3.x, p3.y, p3.z, (float) (Math.PI / 2));
            Point3f p4 = new Point3f(0, 1, 0);
            // t still holds r here, since a is set only afterwards, so p4 is world Y turned by r.
            t.transform(p4);
            Point3f p5 = new Point3f(p2);

            t.setRotation(a);
            t.transform(p5);

            // For this triple and for (0, 90, -90) the point is written as (-y, x, z) of p2 with a
            // fixed rotation of 90.
            writeGroupFloat(10, -p2.y);
            writeGroupFloat(20, p2.x);
            writeGroupFloat(30, p2.z);
            writeGroupInt(50, 90);
            writeGroupFloat(210, p4.z);
            writeGroupFloat(220, p4.x);
            writeGroupFloat(230, p4.y);
        } else if (rM[0] == 0 && rM[1] == 90 && rM[2] == -90) {
            writeGroupString(0, "INSERT");
            writeGroupInt(8, layer);
            writeGroupString(2, blockName);
            Transform3D t = new Transform3D();
            AxisAngle4f a = new AxisAngle4f(r.z, r.y, r.x, r.angle);
            t.setRotation(a);
            Point3f p2 = new Point3f(p);
            t.transform(p2);

            t.setRotation(r);
            Point3f p3 = new Point3f(0, 0, 1);
            t.transform(p3);

            a = new AxisAngle4f(p3.x, p3.y, p3.z, (float) (Math.PI / 2));
            Point3f p4 = new Point3f(0, 1, 0);
            t.transform(p4);
            Point3f p5 = new Point3f(p2);

            t.setRotation(a);
            t.transform(p5);

            writeGroupFloat(10, -p2.y);
            writeGroupFloat(20, p2.x);
            writeGroupFloat(30, p2.z);
            writeGroupInt(50, 90);
            writeGroupFloat(210, p4.z);
            writeGroupFloat(220, p4.x);
            writeGroupFloat(230, p4.y);
        } else if (rM[0] == 0 && rM[1] == -90 && rM[2] == 180) {
            writeGroupString(0, "INSERT");
            writeGroupInt(8, layer);
            writeGroupString(2, blockName);
            Transform3D t = new Transform3D();
            AxisAngle4f a = new AxisAngle4f(r.z, r.y, r.x, r.angle);
            t.setRotation(a);
            Point3f p2 = new Point3f(p);
            t.transform(p2);

            t.setRotation(r);
            Point3f p3 = new Point3f(0, 0, 1);
            t.transform(p3);

            a = new AxisAngle4f(p3.x, p3.y, p3.z, (float) (Math.PI / 2));
            Point3f p4 = new Point3f(0, 1, 0);
            t.transform(p4);
            Point3f p5 = new Point3f(p2);

            t.setRotation(a);
            t.transform(p5);

            // Here the order is (-x, z, y) of p2.
            writeGroupFloat(10, -p2.x);
            writeGroupFloat(20, p2.z);
            writeGroupFloat(30, p2.y);
            writeGroupInt(50, 90);
            writeGroupFloat(210, p4.z);
            writeGroupFloat(220, p4.x);
            writeGroupFloat(230, p4.y);
        } else if (rM[0] == 0 && rM[1] == -45 && rM[2] == -90) {
            writeGroupString(0, "INSERT");
            writeGroupInt(8, layer);
            writeGroupString(2, blockName);

            Transform3D t = new Transform3D();
            AxisAngle4f a = new AxisAngle4f(r.z, r.y, r.x, r.angle);
            t.setRotation(a);
            Point3f p2 = new Point3f(p);
            t.transform(p2);

            t.setRotation(r);
            Point3f p3 = new Point3f(0, 0, 1);
            t.transform(p3);

            a = new AxisAngle4f(p3.x, p3.y, p3.z, (float) (Math.PI / 2));
            Point3f p4 = new Point3f(0, 1, 0);
            t.transform(p4);
            Point3f p5 = new Point3f(p2);

            t.setRotation(a);
            t.transform(p5);

            // All three coordinates are negated in (z, x, y) order, and group 50 is -rM[2], which
            // for this triple is 90.
            writeGroupFloat(10, -p2.z);
            writeGroupFloat(20, -p2.x);
            writeGroupFloat(30, -p2.y);
            writeGroupFloat(50, (float) -rM[2]);
            writeGroupFloat(210, p4.z);
            writeGroupFloat(220, p4.x);
            writeGroupFloat(230, p4.y);
        } else if (rM[0] == 0 && rM[1] == -180 && rM[2] != 0) {
            writeGroupString(0, "INSERT");
            writeGroupInt(8, layer);
            writeGroupString(2, blockName);
            Transform3D t = new Transform3D();
            AxisAngle4f a = new AxisAngle4f(r.z, r.y, r.x, r.angle);
            t.setRotation(a);
            Point3f p2 = new Point3f(p);
            t.transform(p2);

            t.setRotation(r);
            Point3f p3 = new Point3f(0, 0, 1);
            t.transform(p3);

            a = new AxisAngle4f(p3.x, p3.y, p3.z, (float) (Math.PI / 2));
            Point3f p4 = new Point3f(0, 1, 0);
            t.transform(p4);
            Point3f p5 = new Point3f(p2);

            t.setRotation(a);
            t.transform(p5);

            // Same layout as the Z-only case: (y, x, -z) of p2 with a rotation of 90.
            writeGroupFloat(10, p2.y);
            writeGroupFloat(20, p2.x);
            writeGroupFloat(30, -p2.z);
            writeGroupInt(50, 90);
            writeGroupFloat(210, p4.z);
            writeGroupFloat(220, p4.x);
            writeGroupFloat(230, p4.y);
        } else if (rM[0] == 90 && rM[1] == 0 && rM[2] == 0) {
            System.out.println("rotation[0]:" + rM[0]);
            System.out.println("rotation[1]:" + rM[1]);
            System.out.println("rotation[2]:" + rM[2]);
            writeGroupString(0, "INSERT");
            writeGroupInt(8, layer);
            writeGroupString(2, blockName);
            // A 90 about the first axis writes only the reordered position, with no rotation
            // groups.
            writeGroupFloat(10, p.z);
            writeGroupFloat(20, p.x);
            writeGroupFloat(30, p.y);

        }
    }

    /**
     * Writes a LAYER table with three entries named "1", "50" and "60"; the names go out through
     * writeGroupInt, so they are digits as text. Group 70 on the table is the entry count 3, group
     * 62 each layer's color index and group 6 its linetype.
     */
    private void writeLayerTable() {
        writeGroupString(0, "TABLE");
        writeGroupString(2, "LAYER");
        writeGroupInt(70, 3);

        writeGroupString(0, "LAYER");
        writeGroupInt(2, 1);
        writeGroupInt(70, 0);
        writeGroupInt(62, 151);
        writeGroupString(6, "CONTINUOUS");

        writeGroupString(0, "LAYER");
        writeGroupInt(2, 50);
        writeGroupInt(70, 0);
        writeGroupInt(62, 50);
        writeGroupString(6, "CONTINUOUS");

        writeGroupString(0, "LAYER");
        writeGroupInt(2, 60);
        writeGroupInt(70, 0);
        writeGroupInt(62, 60);
        writeGroupString(6, "CONTINUOUS");

        writeGroupString(0, "ENDTAB");

    }

    /**
     * Writes one VPORT entry named *ACTIVE. Corners (0,0) and (1,1) cover the whole drawing
     * window, 12/22 is the view center, 16/26/36 the view direction (-3600,-3600,3600) looking
     * from the -X, -Y, +Z side, 17/27/37 the target, 40 the view height and 41 the aspect ratio
     * 1.6. Group 70 on the table, 1, is the entry count.
     */
    private void writeViewportTable() {
        writeGroupString(0, "TABLE");
        writeGroupString(2, "VPORT");
        writeGroupInt(70, 1);

        writeGroupString(0, "VPORT");
        writeGroupString(2, "*ACTIVE");
        writeGroupInt(70, 0);
        writeGroupInt(10, 0);
        writeGroupInt(20, 0);
        writeGroupInt(11, 1);
        writeGroupInt(21, 1);
        writeGroupInt(12, 0);
        writeGroupInt(22, 0);
        writeGroupInt(13, 0);
        writeGroupInt(23, 0);
        writeGroupFloat(14, 0.5f);
        writeGroupFloat(24, 0.5f);
        writeGroupFloat(15, 0.5f);
        writeGroupFloat(25, 0.5f);
        writeGroupInt(16, -3600);
        writeGroupInt(26, -3600);
        writeGroupInt(36, 3600);
        writeGroupInt(17, 1360);
        writeGroupInt(27, 215);
        writeGroupInt(37, 180);
        writeGroupInt(40, 2845);
        writeGroupFloat(41, 1.6f);
        writeGroupInt(42, 50);
        writeGroupInt(43, -7060);
        writeGroupInt(44, 18315);
        writeGroupInt(50, 0);
        writeGroupInt(51, 0);
        writeGroupInt(71, 0);
        writeGroupInt(72, 100);
        writeGroupInt(73, 1);
        writeGroupInt(74, 3);
        writeGroupInt(75, 0);
        writeGroupInt(76, 0);
        writeGroupInt(77, 0);
        writeGroupInt(78, 0);

        writeGroupString(0, "ENDTAB");

    }

    /**
     * Composes the module's own matrix with the optional outer one and writes each direct child
     * except Knot2 nodes, whose whole subtree is skipped; children must be Component2 or the cast
     * throws.
     */
    public void writeModel(FurnitureModule cube, Matrix4f transform, boolean asBlocks) {
        Iterator enu;

        Matrix4f tM = new Matrix4f();
        cube.transform.get(tM);

        if (transform != null) {
            // mul(transform, tM) sets tM to transform × tM, so a vertex is moved by the module's
            // matrix first and by the outer one second; swapping the operands changes the result
            // whenever either holds a rotation.
            tM.mul(transform, tM);
        }
        if (cube.childGroup != null) {
            enu = cube.childGroup.getAllChildren();
            Component2 m;
            while (enu.hasNext()) {
                m = (Component2) enu.next();
                if (m instanceof Knot2) {
                    continue;
                } else {
                    // checkShapes true makes each child apply its own transform on top of tM.
                    writeComponent(m, tM, asBlocks, true);
                }
            }
        }
    }

    /**
     * Writes one component either as an INSERT of its block or as raw faces. Its matrix is the
     * parent matrix times its own transform when checkShapes is true, or the parent matrix as
     * given, identity if null, when false. In block mode a shaped component gets an INSERT at the
     * matrix's translation and its subtree stops there, while an unshaped one passes its matrix to
     * its childGroup children; in face mode pivotGroup shapes and TransformGroups are written,
     * then childGroup children with checkShapes true.
     */
    public void writeComponent(Component2 component, Matrix4f transform, boolean asBlocks, boolean checkShapes) {
        // An empty or missing pivotGroup ends here, so children in childGroup are not written
        // either.
        if (component.pivotGroup == null) {
            return;
        }
        int num = component.pivotGroup.numChildren();
        if (num == 0) {
            return;
        }

        Matrix4f tM = null;
        Quat4f quat = new Quat4f();
        // The default AxisAngle4f is axis (0,0,1) with angle 0, so a component without a parent
        // matrix reaches writeInsert with angle 0 and gets a position-only INSERT.
        AxisAngle4f r = new AxisAngle4f();

        if (checkShapes) {
            tM = new Matrix4f();
            component.transform.get(tM);
            if (transform != null) {
                tM.mul(transform, tM);
                // quat takes the rotation part of the parent matrix only; the component's own
                // transform is in tM but not in r, and component.rotation is combined with r when
                // present.
                quat.set(transform);
                r.set(quat);
                if (component.rotation != null) {
                    r = AppearanceFactory.multiplyRotations(r, component.rotation);
                }

            }

        } else {
            // The parent matrix object itself is used; the code below only reads it and transforms
            // copies of vertices.
            tM = transform;
            if (tM == null) {
                tM = new Matrix4f();
                tM.setIdentity();
            }
        }

        if (asBlocks) {
            if (component.shapes != null && component.shapes.length > 0) {
                Vector3f v = new Vector3f();
                // Matrix4f.get(Vector3f) reads the translation column, so the INSERT point is
                // where the component's origin lands.
                tM.get(v);
                Point3f p3 = new Point3f(v);
                if (component instanceof M_) {
                }

                // Must match the sanitizing in writeBlock exactly, or the INSERT refers to a block
                // name that was never written.
                String name = component.getPrefix().replaceAll("[\\.|\\||\\[|\\]\\-]", "_");
                if (name.length() > 24) {
                    name = name.substring(0, 24);
                }

                // Layer 0 is written as the integer 0, the DXF default layer.
                writeInsert(name, 0, p3, r);
            } else if (component.childGroup != null) {
                // In block mode the pivotGroup of an unshaped component is not written; only its
                // child components are visited.
                Iterator enu = component.childGroup.getAllChildren();
                while (enu.hasNext()) {
                    Object o = enu.next();
                    if (o instanceof Component2) {
                        writeComponent((Component2) o, tM, asBlocks, checkShapes);
                    }
                }
            }
        } else {

            Object o;
            // Children other than Shape3D and TransformGroup are ignored.
            for (int i = 0; i < num; i++) {
                o = component.pivotGroup.getChild(i);
                if (o instanceof Shape3D) {
                    writeShape((Shape3D) o, tM);
                } else if (o instanceof TransformGroup) {
                    writeGroup((TransformGroup) o, tM, asBlocks, checkShapes);
                }
            }

            if (component.childGroup != null) {
                Iterator enu = component.childGroup.getAllChildren();
                while (enu.hasNext()) {
                    Object o1 = enu.next();
                    if (o1 instanceof Component2) {
                        // Child components always apply their own transforms here, even when this
                        // component was written with checkShapes false.
                        writeComponent((Component2) o1, tM, asBlocks, true);
                    }
                }
            }
        }
    }

    /**
     * Writes a TransformGroup's children under a matrix that includes the group's transform only
     * when checkShapes is true; with false the group's transform is left out and the parent
     * matrix, or identity, is used.
     */
    public void writeGroup(TransformGroup group, Matrix4f transform, boolean asBlocks, boolean checkShapes) {
        int num = group.numChildren();
        if (num == 0) {
            return;
        }

        Matrix4f tM = null;

        if (checkShapes) {
            Transform3D t;
            t = new Transform3D();
            group.getTransform(t);
            tM = new Matrix4f();
            t.get(tM);
            if (transform != null) {
                tM.mul(transform, tM);
            }
        } else {
            tM = transform;
            if (tM == null) {
                tM = new Matrix4f();
                tM.setIdentity();
            }
        }

        Object o;
        for (int i = 0; i < num; i++) {
            o = group.getChild(i);
            if (o instanceof Component2) {
                // Component2 children get a null parent matrix, so they are placed by their own
                // transform alone when checkShapes is true, or at identity when false, not under
                // tM.
                writeComponent((Component2) o, null, asBlocks, checkShapes);
            } else if (o instanceof Shape3D) {
                writeShape((Shape3D) o, tM);
            } else if (o instanceof TransformGroup) {
                writeGroup((TransformGroup) o, tM, asBlocks, checkShapes);
            }
        }
    }

    /**
     * Shapes without geometry are skipped; without an Appearance the color index is 253.
     */
    public void writeShape(Shape3D shape, Matrix4f transform) {
        Geometry faces = shape.getGeometry();
        if (faces != null) {
            int colorIndex = 253;
            Appearance appearance = shape.getAppearance();
            if ((appearance != null)) {
                colorIndex = colorIndexOf(appearance);
            }
            writeGeometry(faces, transform, colorIndex);
        }
    }

    /**
     * Reads the geometry's vertices, moves copies of them by transform and writes faces. Quad
     * arrays keep their quads; every other primitive, strips and fans included, is converted to
     * indexed triangles first. A Geometry that is not a GeometryArray fails the cast with
     * ClassCastException.
     */
    public void writeGeometry(Geometry faces, Matrix4f transform, int color) {
        GeometryInfo gi = new GeometryInfo((GeometryArray) faces);
        if (gi.getPrimitive() != GeometryInfo.QUAD_ARRAY) {
            gi.convertToIndexedTriangles();
        }
        IndexedGeometryArray iga = gi.getIndexedGeometryArray();
        int num = iga.getVertexCount();
        // getCoordinates fills existing Point3f objects, so every slot is allocated first.
        Point3f vertices[] = new Point3f[num];
        for (int i = 0; i < num; i++) {
            vertices[i] = new Point3f();
        }
        iga.getCoordinates(0, vertices);
        for (int i = 0; i < vertices.length; i++) {
            if (transform != null) {
                // Matrix4f.transform(Point3f) applies rotation, scale and translation, so vertices
                // end up in the space of the outermost matrix passed down.
                transform.transform(vertices[i]);
            }
        }
        int indices[] = new int[iga.getIndexCount()];
        iga.getCoordinateIndices(0, indices);

        // Both checks run, but an array is at most one of these classes; other indexed types write
        // nothing.
        if (iga instanceof IndexedTriangleArray) {
            writeTriangles(vertices, indices, 0, color);
        }
        if (iga instanceof IndexedQuadArray) {
            writeQuads(vertices, indices, 0, color);
        }
    }

    /**
     * Opens the ENTITIES section; callers close it with endSection before writeEof.
     */
    public void beginEntities() {
        writeGroupString(0, "SECTION");
        writeGroupString(2, "ENTITIES");
    }

    public void endSection() {
        writeGroupString(0, "ENDSEC");
    }

    public void writeEof() {
        writeGroupString(0, "EOF");
    }

    /**
     * Both lines go through writeLine; a failure is printed and the rest of the file is still
     * written.
     */
    private void writeComment(String comment) {
        try {
            writeLine("999");
            writeLine(comment);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

    }

    /**
     * A count not divisible by 4 writes no face at all: 8 indices give faces from positions 0-3
     * and 4-7, while 10 indices give none.
     */
    private void writeQuads(Point3f[] vertices, int[] indices, int layer, int color) {
        if (indices.length % 4 != 0) {
            return;
        }
        int n = indices.length / 4;
        for (int i = 0; i < n; i++) {
            int i0 = i * 4;
            int i1 = i0 + 1;
            int i2 = i1 + 1;
            int i3 = i2 + 1;
            write3dFace(vertices[indices[i0]],
                    vertices[indices[i1]],
                    vertices[indices[i2]],
                    vertices[indices[i3]],
                    layer,
                    color);
        }
    }

    private void writeTriangles(Point3f[] vertices, int[] indices, int layer, int color) {
        if (indices.length % 3 != 0) {
            return;
        }
        int n = indices.length / 3;
        // For 6 indices the faces use index positions (0,1,2,2) and (3,4,5,5).
        for (int i = 0; i < n; i++) {
            int i0 = i * 3;
            int i1 = i0 + 1;
            int i2 = i1 + 1;
            // a triangle is written as a 3DFACE with the last corner repeated
            int i3 = i2;
            write3dFace(vertices[indices[i0]],
                    vertices[indices[i1]],
                    vertices[indices[i2]],
                    vertices[indices[i3]],
                    layer,
                    color);
        }

    }

    /**
     * newLine writes the platform line separator, "\r\n" on Windows and "\n" elsewhere.
     */
    private void writeLine(String l) throws IOException {
        write(l);
        newLine();
    }

    /**
     * Codes 10/20/30 through 13/23/33 are the four corners in order, 8 the layer and 62 the color
     * index.
     */
    private void write3dFace(Point3f p0, Point3f p1, Point3f p2, Point3f p3, int layer, int c) {
        writeGroupString(0, "3DFACE");
        writeGroupInt(8, layer);
        writeGroupInt(62, c);
        writeGroupFloat(10, p0.x);
        writeGroupFloat(20, p0.y);
        writeGroupFloat(30, p0.z);
        writeGroupFloat(11, p1.x);
        writeGroupFloat(21, p1.y);
        writeGroupFloat(31, p1.z);
        writeGroupFloat(12, p2.x);
        writeGroupFloat(22, p2.y);
        writeGroupFloat(32, p2.z);
        writeGroupFloat(13, p3.x);
        writeGroupFloat(23, p3.y);
        writeGroupFloat(33, p3.z);
    }

    /**
     * Each group is a code line then a value line; if writing the code fails, the exception skips
     * the value too, and the next group still follows.
     */
    private void writeGroupString(int groupCode, String value) {
        try {
            String s = Integer.toString(groupCode);
            writeLine(s);
            writeLine(value);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Float.toString gives Java's shortest round-trip text with no fixed digit count: 0.5f prints
     * "0.5", 0.0001f prints "1.0E-4" and NaN prints "NaN".
     */
    private void writeGroupFloat(int groupCode, float value) {
        try {
            String s = Integer.toString(groupCode);
            writeLine(s);
            String f = Float.toString(value);
            writeLine(f);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    private void writeGroupInt(int groupCode, int value) {
        try {
            String s = Integer.toString(groupCode);
            writeLine(s);
            String i = Integer.toString(value);
            writeLine(i);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Maps the code stored as the appearance's user data to an AutoCAD color
     * index; unknown codes give 253.
     */
    private int colorIndexOf(Appearance appearance) {
        // Null user data fails unboxing with NullPointerException, and a value of any other type
        // fails the cast with ClassCastException.
        int code = (Integer) appearance.getUserData();

        int color;
        // Several codes share the same index; the mapping is fixed by this switch alone.
        switch (code) {
            case 1026: {
                color = 251;
                break;
            }
            case 2824: {
                color = 250;
                break;
            }
            case 256: {
                color = 250;
                break;
            }
            case 514: {
                color = 250;
                break;
            }
            case 258: {
                color = 255;
                break;
            }
            case 2: {
                color = 250;
                break;
            }
            case 5378: {
                color = 60;
                break;
            }
            case 5634: {
                color = 151;
                break;
            }
            case 1282: {
                color = 254;
                break;
            }
            case 4100: {
                color = 34;
                break;
            }
            case 4612: {
                color = 32;
                break;
            }
            case 5890: {
                color = 154;
                break;
            }
            case 6146: {
                color = 14;
                break;
            }
            case 6402: {
                color = 206;
                break;
            }  
            case 770: {
                color = 33;
                break;
            }
            case 5122: {
                color = 50;
                break;
            }
            default:
                color = 253;
        }
        return color;
    }

    /**
     * Converts a color index to red, green and blue on a 0..255 scale; negative indices act like
     * their absolute value. Indices below 10 or above 249 with a fixed entry return three values,
     * 256 returns -1 for each, and all others, 0 included, go through the hue formula, which
     * returns six values: red, green, blue, hue in degrees, saturation and brightness.
     */
    private float[] aciToRgb(int aci) {
        float[] rgb = null;
        int checkAci = Math.abs(aci);

        if ((checkAci < 10) || (checkAci > 249)) {
            switch (checkAci) {
                case 1:
                    return new float[]{255f, 0f, 0f};
                case 2:
                    return new float[]{255f, 255f, 0f};
                case 3:
                    return new float[]{0f, 255f, 0f};
                case 4:
                    return new float[]{0f, 255f, 255f};
                case 5:
                    return new float[]{0f, 0f, 255f};
                case 6:
                    return new float[]{255f, 0f, 255f};
                case 7:
                    return new float[]{255f, 255f, 255f};
                case 8:
                    return new float[]{128f, 128f, 128f};
                case 9:
                    return new float[]{192f, 192f, 192f};
                case 250:
                    return new float[]{51f, 51f, 51f};
                case 251:
                    return new float[]{91f, 91f, 91f};
                case 252:
                    return new float[]{132f, 132f, 132f};
                case 253:
                    return new float[]{173f, 173f, 173f};
                case 254:
                    return new float[]{214f, 214f, 214f};
                case 255:
                    return new float[]{255f, 255f, 255f};
                case 256:
                    return new float[]{-1f, -1f, -1f};
                default:
                    break;
            }
        }

        float hueIndexA = 0;
        float hueIndexB = 0;
        float redLevel = 0;
        float greenLevel = 0;
        float blueLevel = 0;
        float hueValue = 0;

        // The last decimal digit picks saturation and brightness, the rest the hue: index 21 gives
        // digit 1 and hue 1.5 × (21 − 1 − 10) = 15.
        int fixIndex = checkAci % 10;
        hueValue = 1.5f * (checkAci - fixIndex - 10);

        // Even indices give saturation 0.5, odd ones 1.
        float saturation = (checkAci % 2 == 0) ? 0.5f : 1f;

        float brightness = 0;
        if (fixIndex == 0 || fixIndex == 1) {
            brightness = 1;
        }
        if (fixIndex == 2 || fixIndex == 3) {
            brightness = 0.8f;
        }
        if (fixIndex == 4 || fixIndex == 5) {
            brightness = 0.6f;
        }
        if (fixIndex == 6 || fixIndex == 7) {
            brightness = 0.5f;
        }
        if (fixIndex == 8 || fixIndex == 9) {
            brightness = 0.3f;
        }

        // Each channel ramps over 60-degree steps: hue 15 gives red 105/60 = 1.75, clamped to 1
        // below, and green 0.25.
        if (hueValue <= 120) {
            redLevel = (120 - hueValue) / 60f;
            greenLevel = hueValue / 60f;
            blueLevel = 0;
        }
        if (hueValue > 120 && hueValue <= 240) {
            redLevel = 0;
            greenLevel = (240 - hueValue) / 60f;
            blueLevel = (hueValue - 120) / 60f;
        }
        if (hueValue > 240 && hueValue <= 360) {
            redLevel = ((hueValue - 240) / 60f);
            greenLevel = 0;
            blueLevel = (360 - hueValue) / 60f;
        }

        float r = Math.min(redLevel, 1);
        float g = Math.min(greenLevel, 1);
        float b = Math.min(blueLevel, 1);
        float x = Math.max(r, Math.max(g, b));

        // Each channel moves toward the brightest by the saturation and is scaled by brightness:
        // index 21 gives (255, 63.75, 0), and index 20, with saturation 0.5, gives (255, 159.375,
        // 127.5).
        r = (x - saturation * (x - r)) * brightness * 255f;
        g = (x - saturation * (x - g)) * brightness * 255f;
        b = (x - saturation * (x - b)) * brightness * 255f;

        rgb = new float[]{r, g, b, hueValue, saturation, brightness};

        return rgb;

    }

    /**
     * Hue is in degrees 0..360 from whichever channel is largest: (255,0,0) gives 0 and (0,0,255)
     * gives 240, while (255,255,0) ties red and green, the red test comes first, and h = (60 × 1 +
     * 360) % 360 = 60.
     */
    private void rgbToHsl(int r, int g, int b, int[] hsl) {
        float rf = r / 255f;
        float gf = g / 255f;
        float bf = b / 255f;

        float min = Math.min(rf, Math.min(gf, bf));
        float max = Math.max(rf, Math.max(gf, bf));
        float delta = max - min;

        float h = 0;
        float s = 0;
        // Lightness is the mean of the extremes; saturation divides the spread by 2 − (max + min)
        // above lightness 0.5 and by max + min otherwise, so pure red gives l = 0.5 and s = 1.
        float l = (max + min) / 2f;

        if (max == min) {
            h = 0f;
        } else {
            if (max == rf) {
                h = ((60 * ((gf - bf) / delta)) + 360) % 360;
            } else if (max == gf) {
                h = (60 * ((bf - rf) / delta)) + 120;
            } else if (max == bf) {
                h = (60 * ((rf - gf) / delta)) + 240;
            }
        }

        if (max == min) {
            s = 0;
        } else if (l > 0.5) {
            s = delta / (2f - (max + min));
        } else {
            s = delta / (max + min);
        }

        if (hsl == null) {
            hsl = new int[3];
        }

        hsl[0] = Math.round(h);
        hsl[1] = Math.round(s);
        hsl[2] = Math.round(l);
    }

    /**
     * The six pure primaries and secondaries return 1 to 6 directly; every other color is reduced
     * to hue, saturation and value and snapped onto the index grid.
     */
    private int rgbToAci(int r, int g, int b) {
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

        float[] hsb = new float[3];

        // RGBtoHSB returns each part in 0..1, scaled here to degrees and percentages; the
        // saturation percentage loses 0.25 before rounding, so full saturation gives round(99.75)
        // = 100 and 0.755 gives round(75.25) = 75.
        Color.RGBtoHSB(r, g, b, hsb);

        int h = Math.round(360f * hsb[0]);
        int s = Math.round(100f * (hsb[1] - 0.0025f));
        int v = Math.round(100f * hsb[2]);

        // snap hue to 15 degree steps, saturation and value to the ACI levels
        int hue = Math.round(h / 15f) * 15;
        // Hue 22 rounds to 15 and 23 to 30; saturation above 75 snaps to 100, above 25 to 50, else
        // 0; value falls into bands 100, 80, 60, 50 or 30. (255,128,0) has hue 30 with full
        // saturation and value, giving 30/1.5 + 10 + 1 = 31.
        int saturation = s > 75 ? 100 : s > 25 ? 50 : 0;
        int value = v > 80 ? 100 : v > 60 ? 80 : v > 50 ? 60 : v > 30 ? 50 : 30;

        // Mid gray (128,128,128) has value round(50.2) = 50 and returns 8.
        if (hue == 0 && saturation == 0) {// black to white
            if (value == 50) {
                return 8;
            }
            if (value == 75) {
                return 9;
            }
            // Other grays map by band: value 100 gives 255, 80 gives 254, 60 gives 252 and 30
            // gives 250.
            return value > 86 ? 255 : value > 73 ? 254 : value > 60 ? 253 : value > 46 ? 252 : value > 33 ? 251 : 250;
        }

        // first index of the hue row, +1 for full saturation, then dimmed by value
        return Math.round(hue / 1.5f) + 10 + (saturation == 100 ? 1 : 0)
                + (value == 100 ? 0 : value == 80 ? 2 : value == 60 ? 4 : value == 50 ? 6 : 8);
    }
}
