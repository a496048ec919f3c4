/*
 * Keeps one shared, static list of scene components under a Java 3D TransformGroup and turns that
 * list into 2D drawing data. addComponent attaches a component to the source group and, if asked,
 * records it; removeComponent undoes both, while removeMarker only drops an entry from the list.
 * buildOutline walks the recorded components in insertion order, picks vertices by component kind
 * and facing, and has a SymbolRenderer produce circles, connectors, terminals, legs and twin lines
 * into one list. collectSegments, listPieces and countComponents read the same list, so their
 * results depend on which components were recorded, not merely attached.
 */
package net.raltaren.system;

import java.awt.PopupMenu;
import java.util.ArrayList;
import javax.swing.JPanel;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Point3f;

@SuppressWarnings({ "serial" })
public class Appearances extends JPanel {

    // Shared by every instance: all static and instance methods read and change this one list, in
    // the order components were recorded. Only addComponent with record true adds to it.
    private static ArrayList components = new ArrayList<>();

    static AppHost selection;

    // Read by buildOutline only. A negative value becomes a positive x offset subtracted from
    // every vertex; zero or positive values leave x unchanged.
    static int lastIndex;

    static HelpCanvas canvas;

    static ViewMouseBehavior behavior;

    boolean dirty = false;

    static final int SMALL_SIZE = 8, MEDIUM_SIZE = 10, LARGE_SIZE = 14;

    static final int FACE_FRONT = 3, FACE_BACK = 5;

    static final Appearance OUTLINE_APPEARANCE = createAppearance(2577);

    // Parent group for every attached component. addComponent and removeComponent dereference it
    // directly, so it must be assigned before either is called.
    static TransformGroup source;

    static PopupMenu popupMenu;

    /**
     * 登録された要素の頂点と向きから、アウトラインの描画要素を作成し返します。
     * 
     * @return 描画要素のリスト
     */
    public ArrayList buildOutline() {
        // One renderer serves every component and vertex, and every call receives the same result
        // list, so entries follow component order, then vertex order, then call order within a
        // vertex.
        SymbolRenderer path = new SymbolRenderer();
        // Example: lastIndex -3 gives dx 3, so a vertex at x 5 is drawn at x 2; lastIndex 4 gives
        // dx 0 and x stays 5.
        int dx = this.lastIndex < 0 ? -this.lastIndex : 0;
        ArrayList list = new ArrayList();
        for (int n = 0; n < this.components.size(); n++) {
            VComponent box = (VComponent) this.components.get(n);
            Point3f[] vertices = box.getWorldVertices();
            // The facing comes from passing the unit +z vector through rotateAndRound. The
            // branches below compare its x and z with exactly 1 or -1, so a facing with any other
            // values leaves this component without symbols.
            Point3f direction = new Point3f(0, 0, 1);
            box.rotateAndRound(direction);
            for (int m = 0; m < vertices.length; m++) {
                Point3f v = vertices[m];
                // A failure while drawing one vertex is printed and the loop goes on with the next
                // vertex, so one bad symbol does not drop the rest of the outline.
                try {
                    // Both cabinet kinds share one rule set. Facing +x or -x draws a circle at
                    // each vertex, with connectors at vertices 0 and 1; only the terminal vertices
                    // differ, 0 and 4 for +x and 1 and 5 for -x.
                    if ((box instanceof Cabinet3) | (box instanceof Cabinet2)) {
                        if (direction.x == 1) {
                            // Every symbol is placed at (x - dx, -y), so the y axis is flipped
                            // between world and drawing coordinates.
                            path.addCircle(list, v.x - dx, -v.y);
                            if ((m == 0) | (m == 1)) {
                                path.addMirroredConnector(list, v.x - dx, -v.y, box.height);
                            }
                            if ((m == 0) | (m == 4)) {
                                path.addTerminal(list, v.x - dx, -v.y, box.width);
                            }
                        } else if (direction.x == -1) {
                            path.addCircle(list, v.x - dx, -v.y);
                            if ((m == 0) | (m == 1)) {
                                path.addMirroredConnector(list, v.x - dx, -v.y, box.height);
                            }
                            if ((m == 1) | (m == 5)) {
                                path.addTerminal(list, v.x - dx, -v.y, box.width);
                            }
                        } else {
                            // Only facing +z is handled here; a cabinet facing -z produces no
                            // symbols.
                            if (direction.z == 1) {
                                if ((m == 0) | (m == 3)) {
                                    path.addDoubleLeg(list, v.x - dx, -v.y, box.height);
                                }
                                if ((m == 0) | (m == 4)) {
                                    path.addTwinLines(list, v.x - dx, -v.y, box.depth);
                                }
                            }
                        }
                    } else if (box instanceof EdgeA) {
                        if (direction.x == 1) {
                            path.addCircle(list, v.x - dx, -v.y);
                            if ((m == 0) | (m == 1)) {
                                path.addMirroredConnector(list, v.x - dx, -v.y, box.height);
                            }
                            if (m == 4) {
                                path.addTerminal(list, v.x - dx, -v.y, box.width);
                            }
                        } else if (direction.x == -1) {
                            path.addCircle(list, v.x - dx, -v.y);
                            if ((m == 0) | (m == 1)) {
                                path.addMirroredConnector(list, v.x - dx, -v.y, box.height);
                            }
                            if (m == 5) {
                                path.addTerminal(list, v.x - dx, -v.y, box.width);
                            }
                        } else {
                            if (direction.z == 1) {
                                if ((m == 0) | (m == 3)) {
                                    path.addDoubleLeg(list, v.x - dx, -v.y, box.height);
                                }
                                if ((m == 0) | (m == 4)) {
                                    path.addTwinLines(list, v.x - dx, -v.y, box.depth);
                                }
                            }
                        }
                    } else if (box instanceof SideElement) {
                        if (direction.x == 1) {
                            if ((m == 0) | (m == 5)) {
                                path.addCircle(list, v.x - dx, -v.y);
                            }
                            if (m == 0) {
                                path.addMirroredConnector(list, v.x - dx, -v.y, box.height);
                            }
                            if ((m == 0) | (m == 5)) {
                                path.addTerminal(list, v.x - dx, -v.y, box.width);
                            }
                            if ((m == 1) | (m == 2)) {
                                path.addDoubleLeg(list, v.x - dx, -v.y, box.height);
                            }
                            if ((m == 1) | (m == 6)) {
                                path.addTwinLines(list, v.x - dx, -v.y, box.depth);
                            }
                        } else if (direction.x == -1) {
                            // Indices up to 9 are named here; since m stays below vertices.length,
                            // indices beyond a shorter vertex array are simply never reached.
                            if ((m == 3) | (m == 4) | (m == 8) | (m == 9)) {
                                path.addCircle(list, v.x - dx, -v.y);
                            }
                            if ((m == 3) | (m == 4)) {
                                path.addMirroredConnector(list, v.x - dx, -v.y, box.height);
                            }
                            if ((m == 3) | (m == 8)) {
                                path.addTerminal(list, v.x - dx, -v.y, box.width + box.depth);
                            }
                            if (m == 1) {
                                path.addDoubleLeg(list, v.x - dx, -v.y, box.height);
                            }
                        } else if (direction.z == 1) {
                            if ((m == 2) | (m == 7)) {
                                path.addCircle(list, v.x - dx, -v.y);
                            }
                            if (m == 2) {
                                path.addMirroredConnector(list, v.x - dx, -v.y, box.height);
                            }
                            if ((m == 2) | (m == 7)) {
                                path.addTerminal(list, v.x - dx, -v.y, box.width + box.depth);
                            }
                            if ((m == 0) | (m == 3)) {
                                path.addDoubleLeg(list, v.x - dx, -v.y, box.height);
                            }
                        } else if (direction.z == -1) {
                            if ((m == 1) | (m == 6)) {
                                path.addCircle(list, v.x - dx, -v.y);
                            }
                            if (m == 1) {
                                path.addMirroredConnector(list, v.x - dx, -v.y, box.height);
                            }
                            if ((m == 0) | (m == 5)) {
                                path.addTerminal(list, v.x - dx, -v.y, box.width);
                            }
                            if ((m == 0) | (m == 4)) {
                                path.addDoubleLeg(list, v.x - dx, -v.y, box.height);
                            }
                            if ((m == 4) | (m == 9)) {
                                path.addTwinLines(list, v.x - dx, -v.y, box.depth);
                            }
                        }
                    } else if (box instanceof CornerPiece) {
                        if (direction.z == 1) {
                            if ((m == 3) | (m == 4) | (m == 9) | (m == 10)) {
                                path.addCircle(list, v.x - dx, -v.y);
                            }
                            if ((m == 3) | (m == 4)) {
                                path.addMirroredConnector(list, v.x - dx, -v.y, box.height);
                            }
                            if ((m == 3) | (m == 9)) {
                                path.addTerminal(list, v.x - dx, -v.y, box.width + box.depth);
                            }
                            if (m == 1) {
                                path.addDoubleLeg(list, v.x - dx, -v.y, box.height);
                            }
                        } else if (direction.z == -1) {
                            if ((m == 2) | (m == 8)) {
                                path.addCircle(list, v.x - dx, -v.y);
                            }
                            if (m == 2) {
                                path.addMirroredConnector(list, v.x - dx, -v.y, box.height);
                            }
                            if ((m == 1) | (m == 7)) {
                                path.addTerminal(list, v.x - dx, -v.y, box.width);
                            }
                            if ((m == 5) | (m == 0)) {
                                path.addDoubleLeg(list, v.x - dx, -v.y, box.height);
                            }
                            if ((m == 5) | (m == 11)) {
                                path.addTwinLines(list, v.x - dx, -v.y, box.depth);
                            }
                        } else if (direction.x == 1) {
                            if ((m == 0) | (m == 6)) {
                                path.addCircle(list, v.x - dx, -v.y);
                            }
                            if (m == 0) {
                                path.addMirroredConnector(list, v.x - dx, -v.y, box.height);
                            }
                            if ((m == 0) | (m == 6)) {
                                path.addTerminal(list, v.x - dx, -v.y, box.width);
                            }
                            if ((m == 2) | (m == 3)) {
                                path.addDoubleLeg(list, v.x - dx, -v.y, box.height);
                            }
                            if ((m == 2) | (m == 8)) {
                                path.addTwinLines(list, v.x - dx, -v.y, box.depth);
                            }
                        } else if (direction.x == -1) {
                            if ((m == 4) | (m == 5) | (m == 10) | (m == 11)) {
                                path.addCircle(list, v.x - dx, -v.y);
                            }
                            if ((m == 4) | (m == 5)) {
                                path.addMirroredConnector(list, v.x - dx, -v.y, box.height);
                            }
                            if ((m == 4) | (m == 10)) {
                                path.addTerminal(list, v.x - dx, -v.y, box.width + box.depth);
                            }
                            if (m == 2) {
                                path.addDoubleLeg(list, v.x - dx, -v.y, box.height);
                            }
                        }
                    }
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }
        }
        // Components matching none of the four kinds, and facings their kind does not handle,
        // leave no entries; an empty component list yields an empty result.
        return list;
    }

    // Requires source to be set. The node is attached to the scene after the duplicate check.
    // With record false it is attached but never listed, so buildOutline, collectSegments and
    // listPieces skip it.
    public static void addComponent(VComponent component, boolean record) {
        if (components.contains(component)) {
            // A repeated component is reported on standard output and ignored. The check only sees
            // recorded components, so it does not catch one added earlier with record false.
            System.out.println("!!! components.contains(" + component + ")");
            return;
        }
        Appearances.source.addChild(component);
        if (record) {
            components.add(component);
        }
    }

    public static void removeComponent(VComponent x) {
        // Also covers components added with record false: removing an absent entry leaves the list
        // unchanged, and the node is still detached from source.
        components.remove(x);
        source.removeChild(x);
    }

    public static void removeMarker(ShapeNode sh) {
        // Only the list entry is removed; the scene graph under source is left as it is, so a
        // shape attached there stays attached.
        components.remove(sh);
    }

    /**
     * 各要素のセグメントをまとめて返します。
     * 
     * @return セグメントのリスト
     */
    public static ArrayList collectSegments() {
        // A fresh list is built on each call by concatenating every recorded component's segments
        // in list order; a component returning null adds nothing.
        ArrayList list = new ArrayList();
        for (int n = 0; n < components.size(); n++) {
            ArrayList vector = ((VComponent) components.get(n)).getSegments();
            if (vector != null) {
                list.addAll(vector);
            }
        }
        return list;
    }

    public static ArrayList listPieces() {
        // Returns a new list of the recorded entries that are VComponent instances, in recorded
        // order; changing it does not change the shared list.
        ArrayList list = new ArrayList();
        for (int n = 0; n < components.size(); n++) {
            Object x = components.get(n);
            if (x instanceof VComponent) {
                list.add(x);
            }
        }
        return list;
    }

    public int countComponents() {
        // Counts recorded entries only, so components attached with record false are left out.
        // Because the list is static, every instance returns the same count.
        return components.size();
    }

    public static void setDepth(int d) {
        // 何もしない
    }

}
