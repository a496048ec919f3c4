/*
 * Keeps static state for a Java 3D scene view and a HUD canvas, and builds the 2D outline drawings
 * that go with it. reset2 reads a mode from the settings, strips flagged nodes from the scene
 * group, empties the static components list and clears the HUD and the selection. The static
 * components list drives the drawing path. buildOutline turns the vertices of each Cube in it into
 * symbols, computeScale fits three such outline lists into a width and height, and the draw
 * methods paint an outline with rulers made from the distinct vertex coordinates. captureImage
 * renders the scene into an off-screen buffer sized from the on-screen canvas.
 */
package net.raltaren.system;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import javax.media.j3d.Appearance;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Node;
import javax.media.j3d.TransformGroup;
import javax.swing.JPanel;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Point3f;

import net.raltaren.util.HelpLogger;

public class Appearances extends JPanel {
    /**
     * Static references shared by every method below; canvas receives all HUD and bottom-text
     * calls, and system supplies extraItems and the frame title used by reset2.
     */
    static ServiceClient applet;
    static String cachedName;
    static HudCanvas canvas;
    public static System180 system;
    static MouseViewBehavior viewMouseBehaviour;

    // list of components that are used for outlines
    private static ArrayList components = new ArrayList();

    boolean modified = false;

    static boolean enabled = true;

    /**
     * MODE_NONE is what reset2 passes to setCutawayMode; the other two values are not used by the
     * methods here.
     */
    static final int MODE_NONE = 0;
    static final int MODE_ONE = 1;
    static final int MODE_TWO = 2;
    /**
     * Subtracted from each vertex z before rounding in drawTopRuler and drawAxisScale;
     * buildOutline instead uses its negation as a shift, but only while it is negative.
     */
    static int currentIndex = 0;

    /**
     * Subtracted from each vertex x before rounding in drawSideRuler.
     */
    static int lastCount = 0;
    static int lastFinish = 0;
    static int bottomOffset = 0;

    static final int CODE_7 = 7;

    static final int BORDER_SIZE = 10;

    /**
     * Both turn about the axis (-1, 0, 0) by a negative angle, which equals a positive turn about
     * +x: a quarter turn for ROTATE_LEFT and a half turn for ROTATE_RIGHT.
     */
    public static final AxisAngle4f ROTATE_LEFT = new AxisAngle4f(-1.0f, 0.0f, 0.0f, (float) -(Math.PI / 2));
    public static final AxisAngle4f ROTATE_RIGHT = new AxisAngle4f(-1.0f, 0.0f, 0.0f, (float) -(Math.PI));

    static Appearance appearance;
    /**
     * captureImage renders through this canvas, so it has to be set before any capture.
     */
    private static HudCanvas offScreenCanvas;

    /**
     * reset2 walks its children and detaches those whose capability 17 reads true.
     */
    static TransformGroup sceneGroup;

    static PopupMenu popupMenu;

    /**
     * Holds "NA" until a mode is set; reset2 passes it to setSizes.
     */
    static String currentMode = "NA";

    /**
     * Puts the view back in its starting state. It picks a mode from the settings, removes flagged
     * scene nodes, clears the component and item lists, the HUD texts and the selection, and then
     * selects the mode in the menu and applies its sizes. The order matters: setMode runs first
     * and setSizes near the end, so setSizes reads currentMode only after the mode change.
     */
    public static void reset2() {
        int biggapintr = System180.getUserMode();
        String rewind = null;
        // Bit 0x100000 of the user mode chooses which slider property is read. The K property is
        // used as read, with MODE_K1 as its default. The B property is limited to four names.
        boolean K3dSpace = (biggapintr & 0x100000) != 0;
        if (K3dSpace) {
            rewind = System180.settings.getProperty("K_slider.function.select", "MODE_K1");
        } else {
            rewind = System180.settings.getProperty("B_slider.function.select", "MODE_ES");
            // Any B value outside the four accepted names is replaced. For example, a stored
            // "MODE_XY" becomes "MODE_ES".
            if (!(rewind.equals("MODE_ES") ||
                    rewind.equals("MODE_EL") ||
                    rewind.equals("MODE_EE") ||
                    rewind.equals("MODE_EC")))
                rewind = "MODE_ES";
        }
        // Drops the first five characters whatever they are, so "MODE_EL" passes "EL". A stored K
        // value shorter than five characters makes substring throw
        // StringIndexOutOfBoundsException.
        setMode(rewind.substring("MODE_".length()));

        for (Enumeration e = sceneGroup.getAllChildren(); e.hasMoreElements(); ) {
            Node node = ((Node) e.nextElement());
            if (node.getCapability(17)) {
                sceneGroup.removeChild(node);
            }
        }
        // With components empty, buildOutline returns an empty list and the draw methods return
        // without drawing until the list is filled again.
        components.clear();
        system.extraItems.clear();
        setCutawayMode(MODE_NONE);
        clearItems();
        // Null arguments clear the bottom text, the HUD description and the selected furnishing.
        // For detachNode, a null child skips the parent walk and reaches only the HUD update.
        setNumbers((String) null, false);
        detachNode((Component2) null, false);
        selectFurnishing((Cube) null);

        // The menu gets the full "MODE_..." string, while setMode above got only the suffix.
        HudCanvas.menu.select(1, rewind);
        setSizes(currentMode);
        setNumbersShown(true);
        applyUpdateFlags(0);
        system.setTitle(System180.messages.getString("frameConstructor"));
    }

    /**
     * Notifies the nearest enclosing Cube that child is selected, then shows the description of
     * the child in the HUD. It returns the result of setHudText, or false when the HUD is
     * disabled, in which case no text is set.
     */
    static boolean detachNode(Component2 child, boolean runHUDcode) {
        if (child != null) {
            // let the enclosing component know which of its children is selected
            Node parent = child.getParent();
            // Climbs parents until the first Cube. If there is no Cube ancestor, the loop ends at
            // the root and no one is notified.
            while (parent != null) {
                if (parent instanceof Cube) {
                    ((Cube) parent).onChildSelected(child);
                    break;
                }
                parent = parent.getParent();
            }
        }

        if (HudCanvas.hudEnabled) {
            return canvas.setHudText(System180.describe(child), runHUDcode);
        }
        return false;
    }

    /**
     * Same as setNumbers with the flag fixed to true.
     */
    static boolean showNumbers(String name) {
        return canvas.setBottomText(name, true);
    }

    static boolean setNumbers(String name, boolean bool) {
        return canvas.setBottomText(name, bool);
    }

    /**
     * Passes index, type and flag straight to the canvas and returns its answer.
     */
    public static boolean setNumberPosition(int index, int type, boolean bool) {
        return canvas.setHudPosition(index, type, bool);
    }

    public static void clearCanvas() {
        canvas.repaintCanvas();
    }

    /**
     * Renders the scene off-screen and returns the image. A width or height of -1 is derived from
     * the aspect ratio of the on-screen canvas; if both are -1 the canvas size is used. If both
     * are given they are used as they are, even when the ratio differs.
     */
    public static BufferedImage captureImage(Color background, int preferredWidth, int preferredHeight) {
        // Requests a collection before allocating, since the RGB buffer for a large size can be
        // several megabytes.
        System.gc();
        BufferedImage offScreenImage = null;

        Dimension screenSize;

        //figure out aspect ratio
        screenSize = canvas.getSize();
        if (preferredWidth == -1 && preferredHeight == -1) {
            // use the size of the screen
            preferredWidth = screenSize.width;
            preferredHeight = screenSize.height;
        } else {
            if ((preferredWidth != -1) && (preferredHeight == -1)) {
                // Scales the height by the same factor as the width. For example, a canvas of
                // 800x600 with a preferred width of 400 gives aspect 2.0 and a height of round(600
                // / 2.0) = 300.
                float aspect = ((float) screenSize.width) / ((float) preferredWidth);
                preferredHeight = Math.round(screenSize.height / aspect);
            } else {
                if ((preferredWidth == -1) && (preferredHeight != -1)) {
                    // The mirror case. A canvas of 800x600 with a preferred height of 150 gives
                    // aspect 4.0 and a width of 200.
                    float aspect = ((float) screenSize.height) / ((float) preferredHeight);
                    preferredWidth = Math.round(screenSize.width / aspect);
                }
            }
        }

        try {
            screenSize.width = (int) (screenSize.width * 1.0F);
            screenSize.height = (int) (screenSize.height * 1.0F);
            offScreenImage = new BufferedImage(preferredWidth, preferredHeight, BufferedImage.TYPE_INT_RGB);
            // The buffer wraps offScreenImage by reference with yUp false, and is rebuilt on each
            // call so its size follows the requested dimensions.
            offScreenCanvas.setOffScreenBuffer(new ImageComponent2D(ImageComponent2D.FORMAT_RGB, offScreenImage, true, false));
            offScreenCanvas.renderOffScreenBuffer();
            // Blocks until the off-screen render finishes, so that getImage below returns the
            // rendered pixels rather than a partly drawn buffer.
            offScreenCanvas.waitForOffScreenRendering();
            offScreenImage = offScreenCanvas.getOffScreenBuffer().getImage();
            System.gc();
        } catch (OutOfMemoryError e) {
            System.err.println("OFFSCREENCANVAS: " + e.getMessage());
            System.gc();
            // retry at a quarter of the size
            offScreenImage = new BufferedImage((int) (preferredWidth * 0.25), (int) (preferredHeight * 0.25), BufferedImage.TYPE_INT_RGB);
            offScreenCanvas.setOffScreenBuffer(new ImageComponent2D(ImageComponent2D.FORMAT_RGB, offScreenImage, true, false));
            offScreenCanvas.renderOffScreenBuffer();
            offScreenCanvas.waitForOffScreenRendering();
            offScreenImage = offScreenCanvas.getOffScreenBuffer().getImage();
            System.gc();
        }
        return offScreenImage;
    }

    /**
     * Returns one scale that fits all three outlines into width by height. It divides the target
     * size by each bound, per axis, and keeps the smallest of the six ratios. For example, with
     * width 500 and height 400, bounds of 250x100, 1000x200 and 500x800 give 2, 4, 0.5, 2, 1 and
     * 0.5, so the result is 0.5. A bound side of 0 gives Infinity in the double division and so
     * never decides the minimum.
     */
    public double computeScale(ArrayList outliner1, ArrayList outlinerBottom, ArrayList outliner2, int width, int height) {
        SymbolDrawer symbolDrawer = new SymbolDrawer();
        Rectangle outleranumber1 = symbolDrawer.getBounds(outliner1);
        Rectangle outlinerBouson7izaz = symbolDrawer.getBounds(outlinerBottom);
        Rectangle outleranumber2 = symbolDrawer.getBounds(outliner2);

        double numberforX1 = (double) width / outleranumber1.width;
        double numberback1 = (double) height / outleranumber1.height;
        double numberforZ = (double) width / outleranumber2.width;
        double numberback2 = (double) height / outleranumber2.height;
        double numberForX2FromBird = (double) width / outlinerBouson7izaz.width;
        double numberForX2FromSide = (double) height / outlinerBouson7izaz.height;
        //out of all of these scales the smallest
        double numberType = Math.min(Math.min(numberforX1, numberForX2FromBird), numberforZ);
        double number = Math.min(Math.min(numberback1, numberback2), numberForX2FromSide);
        return Math.min(number, numberType);
    }

    /**
     * Draws outliner1 shifted right by its left bound, then a ruler built from the distinct vertex
     * positions of the components. An empty outline draws nothing, not even the ruler.
     */
    public void drawTopRuler(Graphics2D graphics, ArrayList outliner1, double scale, Locale l, int width, int height) {
        if (outliner1.size() <= 0) return;
        SymbolDrawer symbolDrawer = new SymbolDrawer();
        Rectangle outlinerBounds = symbolDrawer.getBounds(outliner1);
        // Cancels a negative or positive left bound. For example, bounds.x of -40 at scale 2 gives
        // shiftX = 80, which is added to the width offset.
        int shiftX = -(int) (outlinerBounds.x * scale);
        symbolDrawer.drawShapes(graphics, outliner1, width + shiftX, height, scale, true);
        ArrayList thumb = new ArrayList();
        ArrayList barco = new ArrayList();
        // collect the distinct z and y positions of all component vertices
        for (int i = 0; i < components.size(); i++) {
            Cube grender = (Cube) components.get(i);
            Point3f[] points = grender.getVertices();
            for (int thisPoint = 0; thisPoint < points.length; thisPoint++) {
                Point3f point3 = points[thisPoint];
                // Rounds after the shift. For example, z = 12.6 with currentIndex 3 gives
                // round(9.6) = 10. Equal rounded values are kept once because of the contains
                // check.
                Integer xrel = new Integer(Math.round(point3.z - currentIndex));
                if (!thumb.contains(xrel)) {
                    thumb.add(xrel);
                }
                Integer yrel = new Integer(Math.round(point3.y));
                if (!barco.contains(yrel)) {
                    barco.add(yrel);
                }
            }
        }
        // The same HelpLogger(0) instance serves as the Comparator for both lists, so that z and y
        // values are ordered the same way before drawRuler uses them.
        HelpLogger zDistCom = new HelpLogger(0);
        Collections.sort(thumb, zDistCom);
        Collections.sort(barco, zDistCom);
        // The ruler uses the target size and scale, not shiftX, so the ruler and the shapes are
        // positioned independently.
        symbolDrawer.drawRuler(graphics, thumb, barco, width, height, scale, 15);
    }

    /**
     * Same as drawTopRuler, but the ruler takes vertex x minus lastCount instead of z minus
     * currentIndex, and passes 11 instead of 15 as the final ruler argument.
     */
    public void drawSideRuler(Graphics2D graphics, ArrayList outliner1, double scale, Locale l, int width, int height) {
        if (outliner1.size() <= 0) return;
        SymbolDrawer symbolDrawer = new SymbolDrawer();
        Rectangle outlinerBounds = symbolDrawer.getBounds(outliner1);
        int shiftX = -(int) (outlinerBounds.x * scale);
        symbolDrawer.drawShapes(graphics, outliner1, width + shiftX, height, scale, true);
        ArrayList thumb = new ArrayList();
        ArrayList barco = new ArrayList();
        // collect the distinct x and y positions of all component vertices
        for (int i = 0; i < components.size(); i++) {
            Cube grender = (Cube) components.get(i);
            Point3f[] points = grender.getVertices();
            for (int thisPoint = 0; thisPoint < points.length; thisPoint++) {
                Point3f point3 = points[thisPoint];
                // For example, x = 7.4 with lastCount 5 gives round(2.4) = 2.
                Integer xrel = new Integer(Math.round(point3.x - lastCount));
                if (!thumb.contains(xrel)) {
                    thumb.add(xrel);
                }
                Integer yrel = new Integer(Math.round(point3.y));
                if (!barco.contains(yrel)) {
                    barco.add(yrel);
                }
            }
        }
        HelpLogger zDistCom = new HelpLogger(0);
        Collections.sort(thumb, zDistCom);
        Collections.sort(barco, zDistCom);
        symbolDrawer.drawRuler(graphics, thumb, barco, width, height, scale, 11);
    }

    /**
     * Places outliner1 from the extreme vertex coordinates rather than from its own bounds, then
     * draws the ruler. The only guard is a non-empty outline; components must supply at least one
     * vertex, or the get calls after sorting throw IndexOutOfBoundsException.
     */
    public void drawAxisScale(Graphics2D graphics, ArrayList outliner1, double scale, Locale l, int width, int height) {
        if (outliner1.size() <= 0) return;
        SymbolDrawer symbolDrawer = new SymbolDrawer();

        ArrayList thumb = new ArrayList();
        ArrayList barco = new ArrayList();
        int finishOffset = lastFinish > 0 ? lastFinish : 0;
        int bottomOffsetValue = bottomOffset > 0 ? bottomOffset : 0;
        for (int i = 0; i < components.size(); i++) {
            Cube grender = (Cube) components.get(i);
            Point3f[] points = grender.getVertices();
            for (int thisPoint = 0; thisPoint < points.length; thisPoint++) {
                Point3f point3 = points[thisPoint];
                Integer xrel = new Integer(Math.round(point3.z - currentIndex));
                if (!thumb.contains(xrel)) {
                    thumb.add(xrel);
                }
                Integer yrel = new Integer(Math.round(point3.y));
                if (!barco.contains(yrel)) {
                    barco.add(yrel);
                }
            }
        }

        HelpLogger zDistCom = new HelpLogger(0);
        Collections.sort(thumb, zDistCom);
        Collections.sort(barco, zDistCom);
        // Takes the last z in sorted order, negates it and adds a margin of 10. For example, a
        // last value of 120 gives -110.
        double uliatZDrifta = (-((Integer) thumb.get(thumb.size() - 1)).intValue()) + 10;
        // Takes the first y in sorted order and negates it. For example, -20 gives 20.
        double uliatVIszika = (-((Integer) barco.get(0)).intValue());

        // Converts the margins to drawing offsets. With scale 0.5, width 400 and height 300, the
        // values above give an x offset of -55 + 400 = 345 and a y offset of 10 + 300 = 310.
        double moveTransformationdouble = ((uliatZDrifta * scale) + width);
        double moveTransformationint = (uliatVIszika * scale) + (height);
        symbolDrawer.setAngle(scale);
        symbolDrawer.setOffsetX(moveTransformationdouble);
        symbolDrawer.setOffsetY(moveTransformationint);
        // The same offsets go both to the drawer's stored settings and to drawShapesAt, so the
        // shapes are placed at the computed position.
        symbolDrawer.drawShapesAt(graphics, outliner1, moveTransformationdouble, moveTransformationint, scale, true);

        symbolDrawer.drawRuler(graphics, thumb, barco, width, height, scale, 0);

    }

    /**
     * Builds the outline symbols of all components, placed by the z and y coordinates of their vertices.
     */
    public ArrayList buildOutline() {
        SymbolDrawer symbolDrawer = new SymbolDrawer();
        // When currentIndex is negative its magnitude is subtracted from every z. For example,
        // currentIndex -25 gives baxisa 25, so a corner at z = 30 is placed at 5. A zero or
        // positive currentIndex leaves z as it is.
        int baxisa = currentIndex < 0 ? -(currentIndex) : 0;
        ArrayList outliner1 = new ArrayList();
        for (int i = 0; i < components.size(); i++) {
            Cube gninSun = (Cube) components.get(i);
            Point3f[] corners = gninSun.getVertices();
            // the component's facing decides which corners get symbols
            Point3f baselestComplaint = new Point3f(0f, 0f, 100f);
            // The probe starts with z = 100 and is read back after roundPoint, so the branches
            // below see whatever roundPoint leaves in it. If it ends with both x and z at 0, or at
            // a value not tested by a branch, the component adds no symbols.
            gninSun.roundPoint(baselestComplaint);

            // Each branch picks symbols by corner index, and EE uses indices up to 11. An index
            // beyond the length of the vertex array is simply never reached, so its symbol is
            // missing.
            for (int j = 0; j < corners.length; j++) {
                Point3f thisCorner = corners[j];
                // A failure while adding one symbol is printed and the loop moves on to the next
                // corner, so the rest of the outline is still built.
                try {
                    // ES and EC share one set of rules.
                    if (gninSun instanceof ES |
                            gninSun instanceof EC
                            ) {
                        // These tests check only for non-zero, so z = 100 and z = -100 take the
                        // same branch, and z wins over x when both are set.
                        if ((baselestComplaint.z != 0f)) {
                            // Every symbol is placed at the shifted z and the negated y of the
                            // corner.
                            symbolDrawer.addCircle(outliner1, thisCorner.z - baxisa, -thisCorner.y);
                            // Under a non-zero z, every corner gets a circle. Corners 0 and 1 also
                            // get a pointer sized by height, and corners 0 and 4 get a handle
                            // sized by width.
                            boolean drawPlaceAtEnd = j == 0 | j == 1;
                            if (drawPlaceAtEnd) {
                                symbolDrawer.addPointerUp(outliner1, thisCorner.z - baxisa, -thisCorner.y, gninSun.height);
                            }
                            boolean drawPlaceAtStart = j == 0 | j == 4;
                            if (drawPlaceAtStart) {
                                symbolDrawer.addHandleRight(outliner1, thisCorner.z - baxisa, -thisCorner.y, gninSun.width);
                            }
                        } else if ((baselestComplaint.x != 0f)) {
                            // Under a non-zero x, corners 0 and 3 get a double arrow sized by
                            // height and corners 3 and 7 get cross bars sized by depth, with no
                            // circles.
                            boolean drawZAxisTop = j == 0 | j == 3;

                            if (drawZAxisTop) {
                                symbolDrawer.addDoubleArrowUp(outliner1, thisCorner.z - baxisa, -thisCorner.y, gninSun.height);
                            }
                            boolean drawYAxisTop = j == 3 | j == 7;

                            if (drawYAxisTop) {
                                symbolDrawer.addCrossBars(outliner1, thisCorner.z - baxisa, -thisCorner.y, gninSun.depth);
                            }
                        }
                    } else if (gninSun instanceof EA) {
                        if ((baselestComplaint.z != 0f)) {
                            symbolDrawer.addCircle(outliner1, thisCorner.z - baxisa, -thisCorner.y);
                            boolean drawPlaceAtEnd = j == 0 | j == 1;
                            if (drawPlaceAtEnd) {
                                symbolDrawer.addPointerUp(outliner1, thisCorner.z - baxisa, -thisCorner.y, gninSun.height);
                            }
                            boolean drawPlaceAtStart = j == 4;
                            if (drawPlaceAtStart) {
                                symbolDrawer.addHandleRight(outliner1, thisCorner.z - baxisa, -thisCorner.y, gninSun.width);
                            }
                        } else if ((baselestComplaint.x == 100f)) {
                            boolean drawZAxisTop = j == 0 | j == 3;

                            if (drawZAxisTop) {
                                symbolDrawer.addDoubleArrowUp(outliner1, thisCorner.z - baxisa, -thisCorner.y, gninSun.height);
                            }
                            // At x = 100, corners 0 and 4 get the depth cross bars. At x = -100,
                            // corners 2 and 6 get them.
                            boolean drawYAxisTop = j == 0 | j == 4;

                            if (drawYAxisTop) {
                                symbolDrawer.addCrossBars(outliner1, thisCorner.z - baxisa, -thisCorner.y, gninSun.depth);
                            }
                        } else if ((baselestComplaint.x == -100f)) {
                            boolean drawZAxisTop = j == 0 | j == 3;

                            if (drawZAxisTop) {
                                symbolDrawer.addDoubleArrowUp(outliner1, thisCorner.z - baxisa, -thisCorner.y, gninSun.height);
                            }
                            boolean drawYAxisTop = j == 2 | j == 6;

                            if (drawYAxisTop) {
                                symbolDrawer.addCrossBars(outliner1, thisCorner.z - baxisa, -thisCorner.y, gninSun.depth);
                            }
                        }
                    } else if (gninSun instanceof EL) {
                        // At z = 100: corners 0 and 5 get circles and handles sized by width,
                        // corner 0 gets a pointer, corners 1 and 2 get double arrows, and corners
                        // 1 and 6 get cross bars.
                        if ((baselestComplaint.z == 100f)) {
                            boolean drawXAxisBase = j == 0 | j == 5;

                            if (drawXAxisBase) {
                                symbolDrawer.addCircle(outliner1, thisCorner.z - baxisa, -thisCorner.y);
                            }
                            boolean drawPlaceAtEnd = j == 0;
                            if (drawPlaceAtEnd) {
                                symbolDrawer.addPointerUp(outliner1, thisCorner.z - baxisa, -thisCorner.y, gninSun.height);
                            }
                            boolean drawPlaceAtStart = j == 0 | j == 5;
                            if (drawPlaceAtStart) {
                                symbolDrawer.addHandleRight(outliner1, thisCorner.z - baxisa, -thisCorner.y, gninSun.width);
                            }
                            boolean drawZAxisTop = j == 1 | j == 2;

                            if (drawZAxisTop) {
                                symbolDrawer.addDoubleArrowUp(outliner1, thisCorner.z - baxisa, -thisCorner.y, gninSun.height);
                            }
                            boolean drawYAxisTop = j == 1 | j == 6;

                            if (drawYAxisTop) {
                                symbolDrawer.addCrossBars(outliner1, thisCorner.z - baxisa, -thisCorner.y, gninSun.depth);
                            }
                        } else if ((baselestComplaint.z == -100f)) {
                            // At z = -100: corners 3, 4, 8 and 9 get circles and corners 3 and 4
                            // get pointers. Corners 3 and 8 get handles sized by width plus depth,
                            // corner 1 gets the only double arrow, and no cross bars are added.
                            boolean drawXAxisBase = j == 3 | j == 4 | j == 8 | j == 9;

                            if (drawXAxisBase) {
                                symbolDrawer.addCircle(outliner1, thisCorner.z - baxisa, -thisCorner.y);
                            }
                            boolean drawPlaceAtEnd = j == 3 | j == 4;
                            if (drawPlaceAtEnd) {
                                symbolDrawer.addPointerUp(outliner1, thisCorner.z - baxisa, -thisCorner.y, gninSun.height);
                            }
                            boolean drawPlaceAtStart = j == 3 | j == 8;
                            if (drawPlaceAtStart) {
                                symbolDrawer.addHandleRight(outliner1, thisCorner.z - baxisa, -thisCorner.y, gninSun.width + gninSun.depth);
                            }
                            boolean drawZAxisTop = j == 1;

                            if (drawZAxisTop) {
                                symbolDrawer.addDoubleArrowUp(outliner1, thisCorner.z - baxisa, -thisCorner.y, gninSun.height);
                            }
                        } else if ((baselestComplaint.x == 100f)) {
                            // At x = 100, the handle and double-arrow tests are named differently
                            // from what they add. Corners 0 and 5 get handles sized by width,
                            // corners 0 and 4 get double arrows, and corners 4 and 9 get cross
                            // bars.
                            boolean drawXAxisBase = j == 1 | j == 6;

                            if (drawXAxisBase) {
                                symbolDrawer.addCircle(outliner1, thisCorner.z - baxisa, -thisCorner.y);
                            }
                            boolean drawPlaceAtStart = j == 1;
                            if (drawPlaceAtStart) {
                                symbolDrawer.addPointerUp(outliner1, thisCorner.z - baxisa, -thisCorner.y, gninSun.height);
                            }
                            boolean drawZAxisTop = j == 0 | j == 5;

                            if (drawZAxisTop) {
                                symbolDrawer.addHandleRight(outliner1, thisCorner.z - baxisa, -thisCorner.y, gninSun.width);
                            }
                            boolean drawYAxisTop = j == 0 | j == 4;

                            if (drawYAxisTop) {
                                symbolDrawer.addDoubleArrowUp(outliner1, thisCorner.z - baxisa, -thisCorner.y, gninSun.height);
                            }
                            boolean drawYAxisBottom = j == 4 | j == 9;

                            if (drawYAxisBottom) {
                                symbolDrawer.addCrossBars(outliner1, thisCorner.z - baxisa, -thisCorner.y, gninSun.depth);
                            }
                        } else if ((baselestComplaint.x == -100f)) {
                            // At x = -100, corners 2 and 7 get both circles and handles sized by
                            // width plus depth, corner 2 gets the pointer, corners 0 and 3 get
                            // double arrows, and no cross bars are added.
                            boolean drawXAxisBase = j == 2 | j == 7;

                            if (drawXAxisBase) {
                                symbolDrawer.addCircle(outliner1, thisCorner.z - baxisa, -thisCorner.y);
                            }
                            boolean drawPlaceAtStart = j == 2;
                            if (drawPlaceAtStart) {
                                symbolDrawer.addPointerUp(outliner1, thisCorner.z - baxisa, -thisCorner.y, gninSun.height);
                            }
                            boolean drawZAxisTop = j == 2 | j == 7;

                            if (drawZAxisTop) {
                                symbolDrawer.addHandleRight(outliner1, thisCorner.z - baxisa, -thisCorner.y, gninSun.width + gninSun.depth);
                            }
                            boolean drawYAxisTop = j == 0 | j == 3;

                            if (drawYAxisTop) {
                                symbolDrawer.addDoubleArrowUp(outliner1, thisCorner.z - baxisa, -thisCorner.y, gninSun.height);
                            }
                        }

                    } else if (gninSun instanceof EE) {
                        if ((baselestComplaint.z == 100f)) {
                            boolean drawXAxisBase = j == 0 | j == 6;

                            if (drawXAxisBase) {
                                symbolDrawer.addCircle(outliner1, thisCorner.z - baxisa, -thisCorner.y);
                            }
                            boolean drawPlaceAtEnd = j == 0;
                            if (drawPlaceAtEnd) {
                                symbolDrawer.addPointerUp(outliner1, thisCorner.z - baxisa, -thisCorner.y, gninSun.height);
                            }
                            boolean drawPlaceAtStart = j == 0 | j == 6;
                            if (drawPlaceAtStart) {
                                symbolDrawer.addHandleRight(outliner1, thisCorner.z - baxisa, -thisCorner.y, gninSun.width);
                            }
                            boolean drawZAxisTop = j == 2 | j == 3;

                            if (drawZAxisTop) {
                                symbolDrawer.addDoubleArrowUp(outliner1, thisCorner.z - baxisa, -thisCorner.y, gninSun.height);
                            }
                            boolean drawYAxisTop = j == 2 | j == 8;

                            if (drawYAxisTop) {
                                symbolDrawer.addCrossBars(outliner1, thisCorner.z - baxisa, -thisCorner.y, gninSun.depth);
                            }
                        } else if ((baselestComplaint.z == -100f)) {
                            // At z = -100, corners 4, 5, 10 and 11 get circles and corners 4 and
                            // 10 get handles sized by width plus depth. Corner 2 alone gets a
                            // double arrow.
                            boolean drawXAxisBase = j == 4 | j == 5 | j == 10 | j == 11;

                            if (drawXAxisBase) {
                                symbolDrawer.addCircle(outliner1, thisCorner.z - baxisa, -thisCorner.y);
                            }
                            boolean drawPlaceAtEnd = j == 4 | j == 5;
                            if (drawPlaceAtEnd) {
                                symbolDrawer.addPointerUp(outliner1, thisCorner.z - baxisa, -thisCorner.y, gninSun.height);
                            }
                            boolean drawPlaceAtStart = j == 4 | j == 10;
                            if (drawPlaceAtStart) {
                                symbolDrawer.addHandleRight(outliner1, thisCorner.z - baxisa, -thisCorner.y, gninSun.width + gninSun.depth);
                            }
                            boolean drawZAxisTop = j == 2;

                            if (drawZAxisTop) {
                                symbolDrawer.addDoubleArrowUp(outliner1, thisCorner.z - baxisa, -thisCorner.y, gninSun.height);
                            }
                        } else if ((baselestComplaint.x == 100f)) {
                            // At x = 100, corners 1 and 7 get handles sized by width, corners 0
                            // and 5 get double arrows, and corners 5 and 11 get cross bars.
                            boolean drawXAxisBase = j == 2 | j == 8;

                            if (drawXAxisBase) {
                                symbolDrawer.addCircle(outliner1, thisCorner.z - baxisa, -thisCorner.y);
                            }
                            boolean drawPlaceAtStart = j == 2;
                            if (drawPlaceAtStart) {
                                symbolDrawer.addPointerUp(outliner1, thisCorner.z - baxisa, -thisCorner.y, gninSun.height);
                            }
                            boolean drawZAxisTop = j == 1 | j == 7;

                            if (drawZAxisTop) {
                                symbolDrawer.addHandleRight(outliner1, thisCorner.z - baxisa, -thisCorner.y, gninSun.width);
                            }
                            boolean drawYAxisTop = j == 0 | j == 5;

                            if (drawYAxisTop) {
                                symbolDrawer.addDoubleArrowUp(outliner1, thisCorner.z - baxisa, -thisCorner.y, gninSun.height);
                            }
                            boolean drawYAxisBottom = j == 5 | j == 11;

                            if (drawYAxisBottom) {
                                symbolDrawer.addCrossBars(outliner1, thisCorner.z - baxisa, -thisCorner.y, gninSun.depth);
                            }
                        } else if ((baselestComplaint.x == -100f)) {
                            // At x = -100, corners 3, 4, 9 and 10 get circles, corners 3 and 9 get
                            // handles sized by width plus depth, and corner 1 gets the double
                            // arrow.
                            boolean drawXAxisBase = j == 3 | j == 4 | j == 9 | j == 10;

                            if (drawXAxisBase) {
                                symbolDrawer.addCircle(outliner1, thisCorner.z - baxisa, -thisCorner.y);
                            }
                            boolean drawPlaceAtStart = j == 3 | j == 4;
                            if (drawPlaceAtStart) {
                                symbolDrawer.addPointerUp(outliner1, thisCorner.z - baxisa, -thisCorner.y, gninSun.height);
                            }
                            boolean drawZAxisTop = j == 3 | j == 9;

                            if (drawZAxisTop) {
                                symbolDrawer.addHandleRight(outliner1, thisCorner.z - baxisa, -thisCorner.y, gninSun.width + gninSun.depth);
                            }
                            boolean drawYAxisTop = j == 1;

                            if (drawYAxisTop) {
                                symbolDrawer.addDoubleArrowUp(outliner1, thisCorner.z - baxisa, -thisCorner.y, gninSun.height);
                            }
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Returns a new list on each call. It is empty when components is empty, and the draw
        // methods then return at once.
        return outliner1;
    }
}
