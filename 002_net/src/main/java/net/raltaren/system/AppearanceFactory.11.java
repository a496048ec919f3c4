package net.raltaren.system;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import net.raltaren.util.AscendingComparator;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.ImageComponent;
import org.jogamp.java3d.ImageComponent2D;
import org.jogamp.java3d.Node;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3f;

public class AppearanceFactory extends JPanel {
    static Marker viewContainer;
    static String label;
    static HudCanvas renderer;
    static CameraMouseBehavior helper;
    /**
     * Shared by every instance. The drawing and collecting methods all read this one list.
     */
    private static ArrayList<FurnitureModule> elements = new ArrayList<FurnitureModule>();
    boolean dirty2 = false;
    static final int FLAG_ALTERNATE = 0x1;
    static final int FLAG_MODE = 0x2;
    static int lastLevel;
    static int clipOffset;
    static int cachedMode;
    static int maxZ;
    static int maxY;
    static int maxX;
    static final int FACE_BACK = 3;
    static final int FACE_BOTH = 6;
    static final int FACE_FRONT = 7;
    static final int DEFAULT_CURSOR = 10;
    static final int FACE_BOTTOM = 3;


    /**
     * A half turn of -π about the unit axis midway between +X and -Y.
     */
    public static final AxisAngle4f ROTATE_QUARTER_NEG = new AxisAngle4f(0.707107f, -0.707107f, 0f, -(float) Math.PI);

    /**
     * actionPerformed does nothing, so these actions only carry a label, an icon and an optional
     * accelerator.
     */
    public class ShortcutAction extends AbstractAction {
        public ShortcutAction(String label, Icon icon, KeyStroke accel) {
            super(label, icon);

            // A null accelerator leaves ACCELERATOR_KEY unset, so no key binding is shown.
            if (accel != null) {
                putValue(ACCELERATOR_KEY, accel);
            }
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // do nothing
        }
    }
    public class ShortcutAction2 extends AbstractAction {
        public ShortcutAction2(String label, Icon icon, KeyStroke accel) {
            super(label, icon);

            if (accel != null) {
                putValue(ACCELERATOR_KEY, accel);
            }
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // do nothing
        }
    }
    public class AcceleratorAction extends AbstractAction {
        public AcceleratorAction(String label, Icon icon, KeyStroke accel) {
            super(label, icon);

            if (accel != null) {
                putValue(ACCELERATOR_KEY, accel);
            }
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // do nothing
        }
    }
    /**
     * A quarter turn of π/2 about +Y.
     */
    public static final AxisAngle4f ROTATE_QUARTER = new AxisAngle4f(0f, 1f, 0f, (float) (Math.PI / 2.0d));
    /**
     * A half turn of π about +Y.
     */
    public static final AxisAngle4f ROTATE_HALF = new AxisAngle4f(0f, 1f, 0f, (float) Math.PI);
    static final Color3f RED_COLOR = new Color3f(1.0f, 0.0f, 0.0f);

    /**
     * Always returns true. mode must not be null, because equals is called on it for every part,
     * including a null c.
     */
    static boolean selectNode(ModelPart c, boolean ev) {
        final String mode = getMode2();
        if (c instanceof XKTA) {
            // The appearance is cleared unless mode is "PP" or the part asks to keep it.
            if(!mode.equals("PP") && !c.keepAppearance) c.applyAppearance((Appearance)null, 0);
            if (mode.equals("K4")) {
                // In "K4" mode, flags go to the nearest XKT ancestor and the tooltip is cleared.
                // With no such ancestor nothing more happens, and showView below is skipped as
                // well.
                for (Node r = c.getParent(); r != null; r = r.getParent()) {
                    if (r instanceof XKT) {
                        applyFlags((OptionHolder)(XKT)r, 0);
                        isModeCommand(null);
                        return true;
                    }
                }
            }
            return true;
        } else if (c instanceof XKD) {
            applyFlags((OptionHolder)c.getParentPart(), 0);
            return true;
        }
        // OptionHolder is checked before OptionLockable, so a part that is both is handled as an
        // OptionHolder.
        if (c != null && (c instanceof OptionHolder)) {
            applyFlags((OptionHolder)c, 0);
        } else if (c != null && (c instanceof OptionLockable)) {
            applyFlags((OptionLockable) c, 0);
        } else if (c != null && mode.equals("LS")) {
            final ModelPart r = c.getParentPart();
            if (r instanceof LS)
                applyFlags((LS) r, 0);
        }
        // Only parts that are neither XKTA nor XKD reach this, and a null c does too.
        showView((String) null, true);
        return true;
    }

    static boolean isModeCommand(String mode) {
        // Shows the tooltip for mode. A null mode is passed through as the tooltip label.
        return renderer.showTooltip(mode, true);
    }

    static boolean showView(String label, boolean visible) {
        return renderer.showTooltip(label, visible);
    }

    public static boolean showViewAt(int x, int y, boolean visible) {
        return renderer.setTooltipPosition(x, y, visible);
    }

    public static void relayoutCanvas() {
        renderer.repaintNow();
    }

    private static HudCanvas offScreenCanvas;

    /**
     * Width or height of -1 means "derive from the canvas and keep its aspect ratio"; both -1
     * copies the canvas size. With an 800x600 canvas and width 400, f is 2.0 and height becomes
     * 300. When both are given they are used as is, even if that distorts. renderer and
     * offScreenCanvas must already be set.
     */
    public static BufferedImage captureImage(Color background, int width, int height) {
        System.gc();
        BufferedImage bImage = null;
        Dimension size = renderer.getSize();
        if ((width == -1) && (height == -1)) {
            width = size.width;
            height = size.height;
        } else if ((width != -1) && (height == -1)) {
            float f = (float) size.width / width;
            height = Math.round(size.height / f);
        } else if ((width == -1) && (height != -1)) {
            float f = (float) size.height / height;
            width = Math.round(size.width / f);
        }
        try {
            size.width *= 1.0f;
            size.height *= 1.0f;
            bImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            // The image is passed by reference with yUp false, so the canvas renders straight into
            // bImage's pixels.
            offScreenCanvas.setOffScreenBuffer(new ImageComponent2D(ImageComponent.FORMAT_RGB, bImage, true, false));
            offScreenCanvas.renderOffScreenBuffer();
            // Reading the buffer before this wait returns could give a partly rendered image.
            offScreenCanvas.waitForOffScreenRendering();
            bImage = offScreenCanvas.getOffScreenBuffer().getImage();
            System.gc();
        } catch (OutOfMemoryError e) {
            System.err.println("OFFSCREENCANVAS: " + e.getMessage());
            System.gc();
            width = (int) (width * 0.25);
            height = (int) (height * 0.25);
            bImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            offScreenCanvas.setOffScreenBuffer(new ImageComponent2D(ImageComponent.FORMAT_RGB, bImage, true, false));
            offScreenCanvas.renderOffScreenBuffer();
            offScreenCanvas.waitForOffScreenRendering();
            bImage = offScreenCanvas.getOffScreenBuffer().getImage();
            System.gc();
        }
        return bImage;
    }

    /**
     * Takes the smallest width or height ratio over all three views, so one scale fits every view
     * in maxWidth by maxHeight. A maxWidth of 500 over a 1000-wide bound gives 0.5. A zero width
     * or height gives an infinite ratio, which min passes over unless every ratio is infinite.
     */
    public double computeFitScale(ArrayList fList, ArrayList sList, ArrayList tList, int maxWidth, int maxHeight) {
        ShapeFactory modelGraphics2D = new ShapeFactory();
        Rectangle fRect = modelGraphics2D.getBounds(fList);
        Rectangle sRect = modelGraphics2D.getBounds(sList);
        Rectangle tRect = modelGraphics2D.getBounds(tList);
        double fWidth = maxWidth / (double) fRect.width;
        double fHeight = maxHeight / (double) fRect.height;
        double sWidth = maxWidth / (double) sRect.width;
        double sHeight = maxHeight / (double) sRect.height;
        double tWidth = maxWidth / (double) tRect.width;
        double tHeight = maxHeight / (double) tRect.height;
        double scale = Math.min(Math.min(Math.min(fWidth, fHeight), Math.min(sWidth, sHeight)), Math.min(tWidth, tHeight));
        return scale;
    }

    public void drawFrontView(Graphics2D g, ArrayList frontFaceShapes, double scale, Locale locale, int xOffset, int yOffset) {
        // An empty shape list draws nothing, rulers included.
        if (frontFaceShapes.size() <= 0)
            return;
        ShapeFactory modelGraphics2D = new ShapeFactory();
        Rectangle r = modelGraphics2D.getBounds(frontFaceShapes);
        // Moves the leftmost bound to xOffset. A bound at x -40 with scale 0.5 gives xshift 20.
        int xshift = (int) (-r.x * scale);
        modelGraphics2D.drawShapes(g, frontFaceShapes, xshift + xOffset, yOffset, scale, true);
        ArrayList rulerHorz = new ArrayList();
        ArrayList rulerVert = new ArrayList();
        Point3f pt;
        for (int i = 0; i < elements.size(); i++) {
            FurnitureModule e = elements.get(i);
            Point3f[] pnt = e.getCornerPoints();
            for (int j = 0; j < pnt.length; j++) {
                pt = pnt[j];
                // Ruler marks are rounded to whole units, and contains works on Integer equality,
                // so 9.6 and 10.4 both become one mark at 10. Marks come from every element, not
                // only the shapes passed in.
                Integer X = Math.round(pt.z - lastLevel);
                if (!rulerHorz.contains(X))
                    rulerHorz.add(X);
                Integer Y = Math.round(pt.y);
                if (!rulerVert.contains(Y))
                    rulerVert.add(Y);
            }
        }
        AscendingComparator ascend = new AscendingComparator(0);
        Collections.sort(rulerHorz, ascend);
        Collections.sort(rulerVert, ascend);
        modelGraphics2D.drawRulers(g, rulerHorz, rulerVert, xOffset, yOffset, scale, 15);
    }

    public void drawSideView(Graphics2D g, ArrayList sidePartShapes, double scale, Locale locale, int xOffset, int yOffset) {
        if (sidePartShapes.size() <= 0)
            return;
        ShapeFactory modelGraphics2D = new ShapeFactory();
        Rectangle r = modelGraphics2D.getBounds(sidePartShapes);
        int xshift = (int) (-r.x * scale);
        modelGraphics2D.drawShapes(g, sidePartShapes, xshift + xOffset, yOffset, scale, true);
        ArrayList rulerHorz = new ArrayList();
        ArrayList rulerVert = new ArrayList();
        Point3f pt;
        for (int i = 0; i < elements.size(); i++) {
            FurnitureModule e = elements.get(i);
            Point3f[] pnt = e.getCornerPoints();
            for (int j = 0; j < pnt.length; j++) {
                pt = pnt[j];
                // The side view measures along x less cachedMode, while the front view uses z less
                // lastLevel. Both use y vertically.
                Integer X = Math.round(pt.x - cachedMode);
                if (!rulerHorz.contains(X))
                    rulerHorz.add(X);
                Integer Y = Math.round(pt.y);
                if (!rulerVert.contains(Y))
                    rulerVert.add(Y);
            }
        }
        AscendingComparator ascend = new AscendingComparator(0);
        Collections.sort(rulerHorz, ascend);
        Collections.sort(rulerVert, ascend);
        modelGraphics2D.drawRulers(g, rulerHorz, rulerVert, xOffset, yOffset, scale, 11);
    }

    /**
     * Parts whose describe() strings are equal share one assembly position. The first part with a
     * new description gets "displayName.N", where N is one more than the number of already named
     * representatives of exactly the same class. Two different chairs become .1 and .2, and a
     * third chair equal to the first reuses .1. Results depend on the order collectChildren
     * returns.
     */
    public static void assignUniqueNames() {
        HashMap iDescs = new HashMap();
        for (Iterator i = collectChildren().iterator(); i.hasNext(); ) {
            ModelPart c = (ModelPart) i.next();
            if (c instanceof Describable) {
                String iDesc = ((Describable) c).describe();
                if (iDescs.containsKey(iDesc)) {
                    c.setAssemblyPosition(((ModelPart) iDescs.get(iDesc)).getAssemblyPosition());
                } else {
                    int nextNum = 1;
                    Class kls = c.getClass();
                    // Uses exact class equality, so a subclass is numbered separately from its
                    // superclass.
                    for (Iterator j = iDescs.values().iterator(); j.hasNext(); ) {
                        if (j.next().getClass().equals(kls))
                            nextNum++;
                    }
                    StringBuilder b = new StringBuilder(c.getDisplayName());
                    b.append('.');
                    b.append(nextNum);
                    c.setAssemblyPosition(b.toString());
                    iDescs.put(iDesc, c);
                }
            }
        }
    }

    public ArrayList collectFrontShapes() {
        ShapeFactory modelGraphics2D = new ShapeFactory();
        // Only a negative lastLevel shifts z. A lastLevel of -50 gives zshift 50, so a corner at z
        // 120 is placed at 70, and a positive lastLevel leaves z unchanged.
        int zshift = (lastLevel < 0) ? -lastLevel : 0;
        ArrayList shapes = new ArrayList();
        Point3f pt;
        for (int i = 0; i < elements.size(); i++) {
            FurnitureModule e = (elements.get(i));
            Point3f[] pnt = e.getCornerPoints();
            Point3f p = new Point3f(0f, 0f, 100f);
            e.getFacing(p);
            for (int j = 0; j < pnt.length; j++) {
                pt = pnt[j];
                try {
                    // Only ES elements contribute zigzags to the front shapes.
                    if ((e instanceof ES)) {
                        // y is negated to flip the vertical axis for 2D drawing.
                        modelGraphics2D.addZigzag(shapes, pt.z - zshift, -pt.y);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return shapes;
    }

    public void drawTopView(Graphics2D g, ArrayList orthoTopShapes, double scale, Locale locale, int xOffset, int yOffset) {
        if (orthoTopShapes.size() <= 0)
            return;
        ShapeFactory modelGraphics2D = new ShapeFactory();
        ArrayList rulerHorz = new ArrayList();
        ArrayList rulerVert = new ArrayList();
        final int plintHeight, backDepth;
        plintHeight = (maxZ > 0) ? maxZ : 0;
        backDepth = (maxX > 0) ? maxX : 0;
        AscendingComparator ascend = new AscendingComparator(0);
        Collections.sort(rulerHorz, ascend);
        Collections.sort(rulerVert, ascend);
        double xp = xOffset + ((-((Integer) rulerHorz.get(rulerHorz.size() - 1)).intValue() + 10) * scale);
        double yp = yOffset - (((Integer) rulerVert.get(0)).intValue() * scale);
        modelGraphics2D.setScale(scale);
        modelGraphics2D.setXOffset(xp);
        modelGraphics2D.setYOffset(yp);
        modelGraphics2D.drawShapes(g, orthoTopShapes, xp, yp, scale, true);
        modelGraphics2D.drawRulers(g, rulerHorz, rulerVert, xOffset, yOffset, scale, 0);
    }

    public ArrayList collectAllShapes() {
        ShapeFactory modelGraphics2D = new ShapeFactory();
        int zshift = (lastLevel < 0) ? -lastLevel : 0;
        ArrayList shapes = new ArrayList();
        FurnitureModule e;
        Point3f[] pnt;
        Point3f pt;
        for (int i = 0; i < elements.size(); i++) {
            e = elements.get(i);
            pnt = e.getCornerPoints();
            // receives the element's facing direction
            Point3f p = new Point3f(0f, 0f, 100f);
            e.getFacing(p);
            // Corner indices are fixed per type: EL reads up to index 9 and EE up to 11. The loop
            // stops at pnt.length, so a shorter array drops markers instead of throwing.
            for (int j = 0; j < pnt.length; j++) {
                pt = pnt[j];
                // A failure on one corner is printed and the remaining corners and elements are
                // still drawn.
                try {
                    if (e instanceof ES | e instanceof EC) {
                        // A nonzero z facing gets circles and arrows at every corner. Otherwise,
                        // only a nonzero x facing draws fork arrows and double lines.
                        if (p.z != 0) {
                            modelGraphics2D.addCircle(shapes, pt.z - zshift, -pt.y);
                            if (j == 0 | j == 1)
                                modelGraphics2D.addUpArrow(shapes, pt.z - zshift, -pt.y, e.height);
                            if (j == 0 | j == 4)
                                modelGraphics2D.addArrow(shapes, pt.z - zshift, -pt.y, e.width);
                        } else {
                            if (p.x != 0) {
                                if (j == 0 | j == 3)
                                    modelGraphics2D.addForkArrows(shapes, pt.z - zshift, -pt.y, e.height);
                                if (j == 3 | j == 7)
                                    modelGraphics2D.addDoubleLine(shapes, pt.z - zshift, -pt.y, e.depth);
                            }
                        }
                    } else if (e instanceof EA) {
                        if (p.z != 0) {
                            modelGraphics2D.addCircle(shapes, pt.z - zshift, -pt.y);
                            if (j == 0 | j == 1)
                                modelGraphics2D.addUpArrow(shapes, pt.z - zshift, -pt.y, e.height);
                            if (j == 4)
                                modelGraphics2D.addArrow(shapes, pt.z - zshift, -pt.y, e.width);
                        } else {
                            if (p.x != 100) {
                                if (j == 0 | j == 3)
                                    modelGraphics2D.addForkArrows(shapes, pt.z - zshift, -pt.y, e.height);
                                if (j == 0 | j == 4)
                                    modelGraphics2D.addDoubleLine(shapes, pt.z - zshift, -pt.y, e.depth);
                            } else if (p.x != -100) {
                                if (j == 0 | j == 3)
                                    modelGraphics2D.addForkArrows(shapes, pt.z - zshift, -pt.y, e.height);
                                if (j == 2 | j == 6)
                                    modelGraphics2D.addDoubleLine(shapes, pt.z - zshift, -pt.y, e.depth);
                            }
                        }
                    } else if (e instanceof EL) {
                        // For EL and EE, a back-facing element measures its arrow as width plus
                        // depth, while other facings use width alone.
                        if (p.z == 100) {
                            if (j == 0 | j == 5)
                                modelGraphics2D.addCircle(shapes, pt.z - zshift, -pt.y);
                            if (j == 0)
                                modelGraphics2D.addUpArrow(shapes, pt.z - zshift, -pt.y, e.height);
                            if (j == 0 | j == 5)
                                modelGraphics2D.addArrow(shapes, pt.z - zshift, -pt.y, e.width);
                            if (j == 1 | j == 2)
                                modelGraphics2D.addForkArrows(shapes, pt.z - zshift, -pt.y, e.height);
                            if (j == 1 | j == 6)
                                modelGraphics2D.addDoubleLine(shapes, pt.z - zshift, -pt.y, e.depth);
                        } else {
                            if (p.z == -100) {
                                if (j == 3 | j == 4 | j == 8 | j == 9)
                                    modelGraphics2D.addCircle(shapes, pt.z - zshift, -pt.y);
                                if (j == 3 | j == 4)
                                    modelGraphics2D.addUpArrow(shapes, pt.z - zshift, -pt.y, e.height);
                                if (j == 3 | j == 8)
                                    modelGraphics2D.addArrow(shapes, pt.z - zshift, -pt.y, e.width + e.depth);
                                if (j == 1)
                                    modelGraphics2D.addForkArrows(shapes, pt.z - zshift, -pt.y, e.height);
                            } else {
                                if (p.x == 100) {
                                    if (j == 1 | j == 6)
                                        modelGraphics2D.addCircle(shapes, pt.z - zshift, -pt.y);
                                    if (j == 1)
                                        modelGraphics2D.addUpArrow(shapes, pt.z - zshift, -pt.y, e.height);
                                    if (j == 0 | j == 5)
                                        modelGraphics2D.addArrow(shapes, pt.z - zshift, -pt.y, e.width);
                                    if (j == 0 | j == 4)
                                        modelGraphics2D.addForkArrows(shapes, pt.z - zshift, -pt.y, e.height);
                                    if (j == 4 | j == 9)
                                        modelGraphics2D.addDoubleLine(shapes, pt.z - zshift, -pt.y, e.depth);
                                } else {
                                    if (p.x == -100) {
                                        if (j == 2 | j == 7)
                                            modelGraphics2D.addCircle(shapes, pt.z - zshift, -pt.y);
                                        if (j == 2)
                                            modelGraphics2D.addUpArrow(shapes, pt.z - zshift, -pt.y, e.height);
                                        if (j == 2 | j == 7)
                                            modelGraphics2D.addArrow(shapes, pt.z - zshift, -pt.y, e.width + e.depth);
                                        if (j == 0 | j == 3)
                                            modelGraphics2D.addForkArrows(shapes, pt.z - zshift, -pt.y, e.height);
                                    }
                                }
                            }
                        }
                    } else if (e instanceof EE) {
                        if (p.z == 100) {
                            if (j == 0 | j == 6)
                                modelGraphics2D.addCircle(shapes, pt.z - zshift, -pt.y);
                            if (j == 0)
                                modelGraphics2D.addUpArrow(shapes, pt.z - zshift, -pt.y, e.height);
                            if (j == 0 | j == 6)
                                modelGraphics2D.addArrow(shapes, pt.z - zshift, -pt.y, e.width);
                            if (j == 2 | j == 3)
                                modelGraphics2D.addForkArrows(shapes, pt.z - zshift, -pt.y, e.height);
                            if (j == 2 | j == 8)
                                modelGraphics2D.addDoubleLine(shapes, pt.z - zshift, -pt.y, e.depth);
                        } else {
                            if (p.z == -100) {
                                if (j == 4 | j == 5 | j == 10 | j == 11)
                                    modelGraphics2D.addCircle(shapes, pt.z - zshift, -pt.y);
                                if (j == 4 | j == 5)
                                    modelGraphics2D.addUpArrow(shapes, pt.z - zshift, -pt.y, e.height);
                                if (j == 4 | j == 10)
                                    modelGraphics2D.addArrow(shapes, pt.z - zshift, -pt.y, e.width + e.depth);
                                if (j == 2)
                                    modelGraphics2D.addForkArrows(shapes, pt.z - zshift, -pt.y, e.height);
                            } else {
                                if (p.x == 100) {
                                    if (j == 2 | j == 8)
                                        modelGraphics2D.addCircle(shapes, pt.z - zshift, -pt.y);
                                    if (j == 2)
                                        modelGraphics2D.addUpArrow(shapes, pt.z - zshift, -pt.y, e.height);
                                    if (j == 1 | j == 7)
                                        modelGraphics2D.addArrow(shapes, pt.z - zshift, -pt.y, e.width);
                                    if (j == 0 | j == 5)
                                        modelGraphics2D.addForkArrows(shapes, pt.z - zshift, -pt.y, e.height);
                                    if (j == 5 | j == 11)
                                        modelGraphics2D.addDoubleLine(shapes, pt.z - zshift, -pt.y, e.depth);
                                } else {
                                    if (p.x == -100) {
                                        if (j == 3 | j == 4 | j == 9 | j == 10)
                                            modelGraphics2D.addCircle(shapes, pt.z - zshift, -pt.y);
                                        if (j == 3 | j == 4)
                                            modelGraphics2D.addUpArrow(shapes, pt.z - zshift, -pt.y, e.height);
                                        if (j == 3 | j == 9)
                                            modelGraphics2D.addArrow(shapes, pt.z - zshift, -pt.y, e.width + e.depth);
                                        if (j == 1)
                                            modelGraphics2D.addForkArrows(shapes, pt.z - zshift, -pt.y, e.height);
                                    }
                                }
                            }
                        }

                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }

        return shapes;
    }

}
