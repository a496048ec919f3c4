/*
 * Draws two-dimensional views of the box-shaped elements held in the shared static list items, and
 * builds lists of drawing marks for their vertices. Each draw method hands the given shapes to a
 * fresh SymbolRenderer. It then collects the distinct rounded vertex coordinates of every element
 * in items, sorts them with an AppController comparator and passes them to drawRulers. The
 * coordinates are shifted by the static offsets minZ or lastIndex. The two collect methods walk
 * the same list, turning vertices into marks through the renderer. assignUniqueNames separately
 * names segments as displayName.N.
 */
package net.raltaren.system;
import java.awt.Graphics2D;
import java.awt.PopupMenu;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import javax.swing.JPanel;

import net.raltaren.worker.AppController;
import org.jogamp.java3d.Appearance;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3f;

public class Appearances extends JPanel {

    static AppHost selection;
    static String label;
    static HelpCanvas canvas;
    /**
     * Raw list read by every method below, each entry cast to AbstractCube, so storing any other
     * type makes those casts throw ClassCastException.
     */
    private static ArrayList items = new ArrayList();
    /**
     * Offset subtracted from vertex z in drawZProjection and drawWithPadding; the collect methods
     * instead derive their own shift from it, which is nonzero only when minZ is negative.
     */
    static int minZ;
    /**
     * Offset subtracted from vertex x before rounding in drawXProjection.
     */
    static int lastIndex;
    static int lastIndex2;
    static int leftPadding;
    static final int FACE_TOP = 4;
    static final int FACE_SIDE = 7;
    static final int FACE_BACK = 10;
    static final int FACE_FRONT = 3;

    /**
     * A quarter turn, π/2 radians, about the negative Y axis.
     */
    public static final AxisAngle4f ROTATE_NEG_Y = new AxisAngle4f(0.0f, -1.0f, 0.0f, (float)Math.PI/2);
    /**
     * A rotation of -0.785398 radians, about -π/4 or an eighth of a turn, about the negative Y
     * axis.
     */
    public static final AxisAngle4f ROTATE_LEFT = new AxisAngle4f(0.0f, -1.0f, 0.0f, -0.785398f);
    static final Appearance OUTLINE_APPEARANCE = createDefaultAppearance(2577);

    static PopupMenu popupMenu;
    
    /**
     * Draws shapes shifted so their bounds start at dx, then adds rulers built from the distinct z
     * and y vertex values of all elements.
     */
    public void drawZProjection(Graphics2D g2d, ArrayList graphicsArray, double actualScale, Locale currentLocale, int dx, int dy) {
        // With no shapes the method returns before drawing anything, rulers included.
        if (graphicsArray.size()<=0) {
            return;
        }
        // A new renderer per call, so no renderer state carries over between drawings.
        SymbolRenderer amuto = new SymbolRenderer();
        // The cast applies to the negated product before dx is added; for bounds x 25, scale 0.5
        // and dx 100, -12.5 truncates to -12, giving 88.
        amuto.drawShapes(g2d, graphicsArray, (int) -(amuto.getBounds(graphicsArray).x * actualScale) + dx, dy, actualScale, true);
        ArrayList xL = new ArrayList();
        ArrayList yL = new ArrayList();

        // Math.round on a float yields an int that is boxed to Integer, so contains compares by
        // value and each coordinate is kept once; z 3.5 with minZ 1 rounds 2.5 to 3.
        for (int a = 0; a < items.size(); a++) {
            Point3f[] vertices = ((AbstractCube)items.get(a)).getWorldVertices();
            for (int r = 0; r < vertices.length; r++) {
                Point3f vertex = vertices[r];
                Integer ix = Math.round(vertex.z-minZ);
                if (!xL.contains(ix)) {
                    xL.add(ix);
                }
                Integer iy = Math.round(vertex.y);
                if (!yL.contains(iy)) {
                    yL.add(iy);
                }
            }
        }
        // The sort order of both ruler lists is whatever AppController defines; drawRulers
        // receives them already sorted.
        AppController comparator = new AppController(0);
        Collections.sort(xL, comparator);
        Collections.sort(yL, comparator);
        amuto.drawRulers(g2d, xL, yL, dx, dy, actualScale, 15);
    }

    /**
     * Same steps as drawZProjection, but ruler positions come from vertex x minus lastIndex, and a
     * different last argument goes to drawRulers.
     */
    public void drawXProjection(Graphics2D g2d, ArrayList graphicsArray, double actualScale, Locale currentLocale, int dx, int dy) {
        if (graphicsArray.size()<=0) {
            return;
        }
        SymbolRenderer amuto = new SymbolRenderer();
        amuto.drawShapes(g2d, graphicsArray, (int) -(amuto.getBounds(graphicsArray).x * actualScale) + dx, dy, actualScale, true);
        ArrayList xL = new ArrayList();
        ArrayList yL = new ArrayList();

        for (int a = 0; a < items.size(); a++) {
            Point3f[] vertices = ((AbstractCube)items.get(a)).getWorldVertices();
            for (int r = 0; r < vertices.length; r++) {
                Point3f vertex = vertices[r];
                // Subtracting lastIndex before rounding moves every ruler position by the same
                // amount; x 10.4 with lastIndex 3 rounds 7.4 to 7.
                Integer ix = Math.round(vertex.x-lastIndex);
                if (!xL.contains(ix)) {
                    xL.add(ix);
                }
                Integer iy = Math.round(vertex.y);
                if (!yL.contains(iy)) {
                    yL.add(iy);
                }
            }
        }
        AppController comparator = new AppController(0);
        Collections.sort(xL, comparator);
        Collections.sort(yL, comparator);
        amuto.drawRulers(g2d, xL, yL, dx, dy, actualScale, 11);
    }

    /**
     * Segments with equal descriptions end up sharing one name, and each new description gets the
     * next number among segments of the same runtime class.
     */
    public static void assignUniqueNames() {
        HashMap namedSegments = new HashMap();
        ArrayList segmentList = collectSegments();
        for (Iterator iterator = segmentList.iterator();iterator.hasNext();) {
            Object object = iterator.next();
            // Non-Describable entries are skipped and keep their names; Describable ones are also
            // cast to EditableNode, which throws if they are not one.
            if (object instanceof Describable) {
                Describable describable = (Describable)object;
                String key = describable.getDescription();
                // A repeated description copies the name of the first segment stored under it;
                // HashMap accepts a null key, so all segments with a null description share one
                // name.
                if (namedSegments.containsKey(key)) {
                    ((EditableNode)object).setName(((EditableNode)namedSegments.get(key)).getName2());
                    continue;
                }
                // number the name by how many named segments share this class
                int unique = 1;
                Class class1 = object.getClass();
                // The map holds only the first segment per description, so the count is the number
                // of distinct descriptions already named in this class; getClass equality keeps
                // subclasses counted apart.
                for (Iterator iterator2 = namedSegments.values().iterator();iterator2.hasNext();) {
                    Object object2 = iterator2.next();
                    if (!object2.getClass().equals(class1)) {
                        continue;
                    }
                    ++unique;
                }
                // For a third distinct description among segments of one class this builds
                // displayName plus ".3".
                StringBuilder buffer = new StringBuilder(((EditableNode)object).getDisplayName());
                buffer.append('.');
                buffer.append(unique);
                ((EditableNode)object).setName(buffer.toString());
                namedSegments.put(key, object);
            }
        }
    }

    /**
     * Returns points for every vertex of Cabinet3 elements only, using z as the horizontal value
     * and negated y as the vertical value.
     */
    public ArrayList collectPoints() {
        SymbolRenderer amuto = new SymbolRenderer();
        // The shift is -minZ only when minZ is negative; with minZ -5, x is 5 and a vertex at z 12
        // gives 7.
        int x = minZ < 0 ? -minZ : 0;
        ArrayList points = new ArrayList();
        for (int i = 0; i < items.size(); i++) {
            AbstractCube cube = (AbstractCube)items.get(i);
            Point3f[] objectPoints = cube.getWorldVertices();
            cube.rotateAndRound(new Point3f(0.0f, 0.0f, 100.0f));
            for (int a = 0; a < objectPoints.length; a++) {
                Point3f objectPoint = objectPoints[a];
                // A failure adding one point is printed and the loop goes on with the next vertex,
                // so the returned list can be partial.
                try {
                    if (cube instanceof Cabinet3) {
                        amuto.addPoint(points, objectPoint.z - x, -objectPoint.y);
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return points;
    }

    /**
     * Unlike the other draw methods, it gathers the ruler values first and derives the shape
     * offsets from their extremes before drawing.
     */
    public void drawWithPadding(Graphics2D g2d, ArrayList graphicsArray, double actualScale, Locale currentLocale, int dx, int dy) {
        if (graphicsArray.size()<=0) {
            return;
        }
        // items must hold at least one element with vertices, because the offsets below read the
        // first and last entries of the sorted lists.
        SymbolRenderer amuto = new SymbolRenderer();
        ArrayList xL = new ArrayList();
        ArrayList yL = new ArrayList();
        for (int a = 0; a < items.size(); a++) {
            Point3f[] vertices = ((AbstractCube)items.get(a)).getWorldVertices();
            for (int r = 0; r < vertices.length; r++) {
                Integer ix = Math.round(vertices[r].z-minZ);
                if (!xL.contains(ix)) {
                    xL.add(ix);
                }
                Integer iy = Math.round(vertices[r].y);
                if (!yL.contains(iy)) {
                    yL.add(iy);
                }
            }
        }
        AppController comparator = new AppController(0);
        Collections.sort(xL, comparator);
        Collections.sort(yL, comparator);
        
        int rightPadding = lastIndex2>0 ? lastIndex2 : 0;
        int bottomPadding = leftPadding>0 ? leftPadding : 0;
        // The last x entry sets the horizontal origin; with last entry 50, scale 2 and dx 0,
        // (-50+10)*2 gives -80.
        double xoffset = (-(Integer)xL.get(xL.size()-1)+10)*actualScale + dx;
        // The first y entry sets the vertical origin; with first entry -3, scale 2 and dy 100 this
        // gives 106.
        double yoffset = dy - (Integer)yL.get(0) * actualScale;
        // Scale and offsets are stored in the renderer before drawShapes, which is also given the
        // same offset values.
        amuto.setScale(actualScale);
        amuto.setXOffset(xoffset);
        amuto.setYOffset(yoffset);
        amuto.drawShapes(g2d,  graphicsArray, xoffset, yoffset, actualScale, true);

        amuto.drawRulers(g2d, xL, yL, dx, dy, actualScale, 0);
    }

    // Gathers drawing marks for the vertices of each element, chosen by element type and facing direction.
    public ArrayList collectFaceLines() {
        SymbolRenderer amuto = new SymbolRenderer();
        // Same horizontal shift as in collectPoints: -minZ when minZ is negative, otherwise 0.
        int x = minZ < 0 ? -minZ : 0;
        ArrayList points = new ArrayList();
        for (int i = 0; i < items.size(); i++) {
            AbstractCube cube = (AbstractCube)items.get(i);
            Point3f[] objectPoints = cube.getWorldVertices();
            // The facing point starts at (0, 0, 100) and is passed to rotateAndRound; the branches
            // below read its components after that call, comparing them with exact values.
            Point3f normal = new Point3f(0.0f, 0.0f, 100.0f);
            cube.rotateAndRound(normal);
            for (int a = 0; a < objectPoints.length; a++) {
                Point3f objectPoint = objectPoints[a];
                try {
                    // The non-short-circuit | still gives the plain or of both instanceof tests;
                    // vertex indices then pick which marks each corner receives.
                    if (cube instanceof Cabinet3 | cube instanceof Cabinet2) {
                        // Any nonzero z is tested first, so the x branch runs only when z is
                        // exactly 0; a facing matching neither adds no marks for this element.
                        if (normal.z != 0.0f) {
                            // Facing along z, every vertex gets a circle, vertices 0 and 1 a
                            // mirrored connector sized by height, and 0 and 4 a terminal sized by
                            // width.
                            amuto.addCircle(points, objectPoint.z - x, -objectPoint.y);
                            if (a == 0 | a == 1) {
                                amuto.addMirroredConnector(points, objectPoint.z - x, -objectPoint.y, cube.height);
                            }
                            if (a == 0 | a == 4) {
                                amuto.addTerminal(points, objectPoint.z - x, -objectPoint.y, cube.width);
                            }
                            
                        } else if (normal.x != 0.0f) {
                            if (a == 0 | a == 3) {
                                amuto.addDoubleLeg(points, objectPoint.z - x, -objectPoint.y, cube.height);
                            }
                            if (a == 3 | a == 7) {
                                amuto.addTwinLines(points, objectPoint.z - x, -objectPoint.y, cube.depth);
                            }
                        }
                    }
                    else if (cube instanceof EdgeA) {
                        if (normal.z != 0.0f) {
                            amuto.addCircle(points, objectPoint.z - x, -objectPoint.y);
                            if (a == 0 | a == 1) {
                                amuto.addMirroredConnector(points, objectPoint.z - x, -objectPoint.y, cube.height);
                            }
                            // Here only vertex 4 gets a terminal, where cabinets also mark vertex
                            // 0.
                            if (a == 4) {
                                amuto.addTerminal(points, objectPoint.z - x, -objectPoint.y, cube.width);
                            }
                            
                        } else if (normal.x == 100.0f) {
                            if (a == 0 | a == 3) {
                                amuto.addDoubleLeg(points, objectPoint.z - x, -objectPoint.y, cube.height);
                            }
                            if (a == 0 | a == 4) {
                                amuto.addTwinLines(points, objectPoint.z - x, -objectPoint.y, cube.depth);
                            }
                        } else if (normal.x == -100.0f) {
                            if (a == 0 | a == 3) {
                                amuto.addDoubleLeg(points, objectPoint.z - x, -objectPoint.y, cube.height);
                            }
                            if (a == 2| a == 6) {
                                amuto.addTwinLines(points, objectPoint.z - x, -objectPoint.y, cube.depth);
                            }
                        }
                        
                    } else if (cube instanceof SideElement) {
                        if (normal.z == 100.0f) {
                            if (a == 0 | a == 5) {
                                amuto.addCircle(points, objectPoint.z - x, -objectPoint.y);
                            }
                            if (a == 0) {
                                amuto.addMirroredConnector(points, objectPoint.z - x, -objectPoint.y, cube.height);
                            }
                            if (a == 0 | a == 5) {
                                amuto.addTerminal(points, objectPoint.z - x, -objectPoint.y, cube.width);
                            }
                            if (a == 1 | a == 2) {
                                amuto.addDoubleLeg(points, objectPoint.z - x, -objectPoint.y, cube.height);
                            }
                            if (a == 1 | a == 6) {
                                amuto.addTwinLines(points, objectPoint.z - x, -objectPoint.y, cube.depth);
                            }
                        } else if (normal.z == -100.0f) {
                            if (a == 3 | a == 4| a == 8| a == 9) {
                                amuto.addCircle(points, objectPoint.z - x, -objectPoint.y);
                            }
                            if (a == 3 | a == 4) {
                                amuto.addMirroredConnector(points, objectPoint.z - x, -objectPoint.y, cube.height);
                            }
                            // Facing -z or -x, terminals are sized by width plus depth; the +z and
                            // +x branches size them by width alone.
                            if (a == 3 | a == 8) {
                                amuto.addTerminal(points, objectPoint.z - x, -objectPoint.y, cube.width + cube.depth);
                            }
                            if (a == 1) {
                                amuto.addDoubleLeg(points, objectPoint.z - x, -objectPoint.y, cube.height);
                            }
                        } else if (normal.x == 100.0f) {
                            if (a == 1 | a == 6) {
                                amuto.addCircle(points, objectPoint.z - x, -objectPoint.y);
                            }
                            if (a == 1) {
                                amuto.addMirroredConnector(points, objectPoint.z - x, -objectPoint.y, cube.height);
                            }
                            if (a == 0 | a == 5) {
                                amuto.addTerminal(points, objectPoint.z - x, -objectPoint.y, cube.width);
                            }
                            if (a == 0 | a == 4) {
                                amuto.addDoubleLeg(points, objectPoint.z - x, -objectPoint.y, cube.height);
                            }
                            if (a == 4 | a == 9) {
                                amuto.addTwinLines(points, objectPoint.z - x, -objectPoint.y, cube.depth);
                            }
                        } else if (normal.x == -100.0f) {
                            if (a == 2 | a == 7) {
                                amuto.addCircle(points, objectPoint.z - x, -objectPoint.y);
                            }
                            if (a == 2) {
                                amuto.addMirroredConnector(points, objectPoint.z - x, -objectPoint.y, cube.height);
                            }
                            if (a == 2 | a == 7) {
                                amuto.addTerminal(points, objectPoint.z - x, -objectPoint.y, cube.width + cube.depth);
                            }
                            if (a == 0 | a == 3) {
                                amuto.addDoubleLeg(points, objectPoint.z - x, -objectPoint.y, cube.height);
                            }
                        }
                    } else if (cube instanceof CornerPiece) {
                        if (normal.z == 100.0f) {
                            if (a == 0 | a == 6) {
                                amuto.addCircle(points, objectPoint.z - x, -objectPoint.y);
                            }
                            if (a == 0) {
                                amuto.addMirroredConnector(points, objectPoint.z - x, -objectPoint.y, cube.height);
                            }
                            if (a == 0 | a == 6) {
                                amuto.addTerminal(points, objectPoint.z - x, -objectPoint.y, cube.width);
                            }
                            if (a == 2 | a == 3) {
                                amuto.addDoubleLeg(points, objectPoint.z - x, -objectPoint.y, cube.height);
                            }
                            if (a == 2 | a == 8) {
                                amuto.addTwinLines(points, objectPoint.z - x, -objectPoint.y, cube.depth);
                            }
                        } else if (normal.z == -100.0f) {
                            // Facing -z, four vertices get circles, but only the first pair gets
                            // mirrored connectors.
                            if (a == 4 | a == 5| a == 10| a == 11) {
                                amuto.addCircle(points, objectPoint.z - x, -objectPoint.y);
                            }
                            if (a == 4 | a == 5) {
                                amuto.addMirroredConnector(points, objectPoint.z - x, -objectPoint.y, cube.height);
                            }
                            if (a == 4 | a == 10) {
                                amuto.addTerminal(points, objectPoint.z - x, -objectPoint.y, cube.width + cube.depth);
                            }
                            if (a == 2) {
                                amuto.addDoubleLeg(points, objectPoint.z - x, -objectPoint.y, cube.height);
                            }
                        } else if (normal.x == 100.0f) {
                            if (a == 2 | a == 8) {
                                amuto.addCircle(points, objectPoint.z - x, -objectPoint.y);
                            }
                            if (a == 2) {
                                amuto.addMirroredConnector(points, objectPoint.z - x, -objectPoint.y, cube.height);
                            }
                            if (a == 1 | a == 7) {
                                amuto.addTerminal(points, objectPoint.z - x, -objectPoint.y, cube.width);
                            }
                            if (a == 0 | a == 5) {
                                amuto.addDoubleLeg(points, objectPoint.z - x, -objectPoint.y, cube.height);
                            }
                            if (a == 5 | a == 11) {
                                amuto.addTwinLines(points, objectPoint.z - x, -objectPoint.y, cube.depth);
                            }
                        } else if (normal.x == -100.0f) {
                            if (a == 3 | a == 4| a == 9| a == 10) {
                                amuto.addCircle(points, objectPoint.z - x, -objectPoint.y);
                            }
                            if (a == 3 | a == 4) {
                                amuto.addMirroredConnector(points, objectPoint.z - x, -objectPoint.y, cube.height);
                            }
                            if (a == 3 | a == 9) {
                                amuto.addTerminal(points, objectPoint.z - x, -objectPoint.y, cube.width + cube.depth);
                            }
                            if (a == 1) {
                                amuto.addDoubleLeg(points, objectPoint.z - x, -objectPoint.y, cube.height);
                            }
                        }
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // The list holds marks for all element types in items order, and vertices in index order
        // within each element.
        return points;
    }
}
