package net.raltaren.system;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.undo.CompoundEdit;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

public class AppearanceFactory extends JPanel {

    static Marker viewContainer;

    static HudCanvas renderer;

    static ControlPanel controlPanel;

    public class ShortcutAction
            extends AbstractAction {
        /**
         * A null shortcut leaves the action without an accelerator. "AcceleratorKey" is the key
         * Swing reads for menu accelerators.
         */
        public ShortcutAction(String name, Icon icon, KeyStroke shortcut) {
            super(name, icon);
            if (shortcut != null) {
                putValue("AcceleratorKey", shortcut);
            }
        }

        @Override
        public void actionPerformed(ActionEvent event) {
        }
    }

    public class AcceleratorAction
            extends AbstractAction {
        public AcceleratorAction(String name, Icon icon, KeyStroke shortcut) {
            super(name, icon);
            if (shortcut != null) {
                putValue("AcceleratorKey", shortcut);
            }
        }

        @Override
        public void actionPerformed(ActionEvent event) {
        }
    }

    private static ArrayList<FurnitureModule> elements;

    boolean dirty2 = false;

    static final int FLAG_BASE = 1;

    static final int FLAG_ALTERNATE = 2;

    static final int KIND_THREE = 3;

    static final int FACE_BACK = 3;

    static int clipOffset;

    static int clipWidth;

    static int clipDepth;

    static final int MAX_FACES = 3;

    static final int FACE_NONE = 6;

    static final int FLAG_COMBINED = 17;

    static final int KIND_FIVE = 5;

    static final int KIND_SIX = 6;

    static String currentMode = "NA";

    static String currentMode2 = currentMode;

    public static float kCount;
    public static float kHeight;
    public static float kDepth;
    public static float kFirst;
    public static float kAngleA;
    public static float kAngleB;
    public static int faceFlags;

    private static String typeCodes = "TY0000:TY0000";

    static boolean esFlipped = false;
    static boolean elFlipped = true;
    static boolean editEdgeMode = false;

    static {

        // One shared list for all instances.
        elements = new ArrayList();

    }


    /**
     * Point3f.equals compares floats exactly, so the callers round positions before they are
     * matched. Returns the first match, or null if there is none.
     */
    public static FurnitureModule findElementAt(Point3f point, int face, ArrayList list) {
        for (int i = 0; i < list.size(); i++) {
            FurnitureModule element = (FurnitureModule) list.get(i);
            if (point.equals(element.getAttachmentPoint(face))) {
                return element;
            }
        }
        return null;
    }


    /**
     * Moves everything connected to the part found on the given face of system. If no part is
     * found, nothing happens.
     */
    private static void translateAttached(SliderSystem system, int face, Vector3f offset, CompoundEdit edit) {
        FurnitureModule esEntity = findMatchingEntity(system, face, 4);
        if (esEntity != null) {
            ArrayList tempList = new ArrayList();
            esEntity.collectConnected(10, true, tempList);
            for (int i = 0; i < tempList.size(); i++) {
                FurnitureModule element = (FurnitureModule) tempList.get(i);
                element.translate(offset.x, offset.y, offset.z, edit);
            }
        }
    }


    /**
     * Moves every element that hangs off the side faces of the seed list, walking outward one ring
     * per pass. Face must be 4 or 8, since face ^ 0xc maps 4 to 8 and 8 to 4. The offset is
     * updated in place, so callers pass a copy. Elements are taken out of inList as they are
     * claimed, so each one moves at most once.
     */
    private static void shiftChain(int face, float delta, Vector3f offset, ArrayList list, ArrayList inList, CompoundEdit edit) {
        Point3f p1 = new Point3f();
        Point3f p2 = new Point3f();

        boolean adjusted = false;

        ArrayList movedElements = new ArrayList();
        ArrayList movedVectors = new ArrayList();

        while (list.size() > 0) {
            ArrayList movedGroup = new ArrayList();
            for (int i = 0; i < list.size(); i++) {
                FurnitureModule element = (FurnitureModule) list.get(i);
                // neighbour touching the opposite side face (4 <-> 8)
                element = findElementAt(element.getAttachmentPoint(face), face ^ 0xc, inList);
                if (element != null) {
                    if (element instanceof SliderSystem) {
                        p1 = new Point3f(delta, 0.0F, 0.0F);
                        element.roundPoint(p1);
                        // The slider's side 32 parts take the offset plus the rounded delta. Its
                        // side 16 parts take the plain offset.
                        translateAttached((SliderSystem) element, 32, new Vector3f(offset.x + p1.x, 0.0F, offset.z + p1.z), edit);
                        translateAttached((SliderSystem) element, 16, new Vector3f(offset.x, 0.0F, offset.z), edit);
                    } else if ((!adjusted) && (element.type == 1)) {
                        adjusted = true;
                        // Only the first type 1 element of a pass shifts the offset. For face 4
                        // and delta 10, p1 starts as (-10, 0, 0) before roundPoint, and that shift
                        // is recorded for this element and everything after it in the pass.
                        p1 = new Point3f(face == 4 ? -delta : 0.0F, 0.0F, face == 4 ? 0.0F : -delta);
                        element.roundPoint(p1);
                        offset.x += p1.x;
                        offset.z += p1.z;

                        p2 = new Point3f(face == 4 ? 0.0F : delta, 0.0F, face == 4 ? delta : 0.0F);
                        element.roundPoint(p2);
                    }
                    // Removing the element from inList keeps later lookups from claiming it again.
                    // This is also why the loop ends: inList only shrinks, and a pass that finds
                    // nothing leaves list empty.
                    inList.remove(element);
                    movedGroup.add(element);

                    movedElements.add(element);
                    movedVectors.add(new Vector3f(offset.x, 0.0F, offset.z));

                    FurnitureModule nextElement = element;
                    while (nextElement != null) {
                        nextElement = findElementAt(nextElement.getAttachmentPoint(2), 1, inList);
                        if (nextElement != null) {
                            if (nextElement instanceof SliderSystem) {
                                p1 = new Point3f(delta, 0.0F, 0.0F);
                                nextElement.roundPoint(p1);
                                translateAttached((SliderSystem) nextElement, 32, new Vector3f(offset.x + p1.x, 0.0F, offset.z + p1.z), edit);
                                translateAttached((SliderSystem) nextElement, 16, new Vector3f(offset.x, 0.0F, offset.z), edit);
                            }
                            inList.remove(nextElement);
                            movedGroup.add(nextElement);

                            movedElements.add(nextElement);
                            movedVectors.add(new Vector3f(offset.x, 0.0F, offset.z));
                        }
                    }
                }
            }
            // The p2 half of the type 1 adjustment applies only from the next ring outward. For
            // face 4 and delta 10, p2 starts as (0, 0, 10) before roundPoint.
            if (adjusted) {
                adjusted = false;
                offset.x += p2.x;
                offset.z += p2.z;
            }

            list.clear();
            list.addAll(0, movedGroup);
        }

        // Translations run only after every lookup is done. findElementAt compares exact
        // positions, so moving elements during the walk would break later matches.
        for (int i = 0; i < movedElements.size(); i++) {
            Vector3f v = (Vector3f) movedVectors.get(i);
            FurnitureModule e = (FurnitureModule) movedElements.get(i);
            e.translate(v.x, v.y, v.z, edit);
        }
    }


    /**
     * Resizes module by dw, dh and dd and moves or resizes the connected elements to match. All
     * changes go into edit. A zero delta skips its part.
     */
    public static void resizeElement(FurnitureModule module, int face, float dw, float dh, float dd, CompoundEdit edit) {
        int userMode = System180.getUserMode();
        if ((module instanceof SliderPanel)) {
            if (dd != 0.0F) {
                ArrayList tempElements = new ArrayList();
                module.collectConnected(15, true, tempElements);
                for (int i = 0; i < tempElements.size(); i++) {
                    FurnitureModule element = (FurnitureModule) tempElements.get(i);
                    // Every connected element is checked before any edit is added. One refusal
                    // abandons the whole depth change.
                    if (!element.canMove(element.depth + dd, userMode)) {
                        return;
                    }
                }
                for (int i = 0; i < tempElements.size(); i++) {
                    FurnitureModule element = (FurnitureModule) tempElements.get(i);
                    if ((element instanceof SliderSystem)) {
                        FurnitureModule esEntity = findMatchingEntity(element, 32, 4);
                        if (esEntity != null) {
                            ArrayList tempList = new ArrayList();
                            esEntity.collectConnected(10, true, tempList);

                            Point3f p = new Point3f(dd, 0.0F, 0.0F);
                            element.roundPoint(p);

                            for (int j = 0; j < tempList.size(); j++) {
                                FurnitureModule b = (FurnitureModule) tempList.get(j);
                                b.translate(p.x, 0.0F, p.z, edit);
                            }
                        }
                    } else if ((element instanceof SliderPanel)) {
                        FurnitureModule esEntity = findMatchingEntity(element, 4, 32);
                        if (esEntity != null) {
                            // 31 is 0x1F, which has bit 0x10 set and not 0x20. The recursive width
                            // resize therefore depth-resizes the side 16 slider parts. 47 (0x2F)
                            // below selects the side 32 parts instead.
                            resizeElement(esEntity, 31, dd, 0.0F, 0.0F, edit);
                        }
                        esEntity = findMatchingEntity(element, 4, 16);
                        if (esEntity != null) {
                            resizeElement(esEntity, 47, dd, 0.0F, 0.0F, edit);
                        }
                    }
                }

                for (int i = 0; i < tempElements.size(); i++) {
                    FurnitureModule element = (FurnitureModule) tempElements.get(i);
                    element.resize(0.0F, 0.0F, dd, edit);
                }
            }
            if (dw != 0.0F) {
                // This check runs after any depth edits above were already added to edit, so a
                // refused width can leave the depth change in place.
                if (!module.checkDimension(module.width + dw, userMode)) {
                    return;
                }

                if (dw == 0.0F) {
                    return;
                }

                ArrayList tempElements = new ArrayList();
                // The neighbours to shift are collected before module changes width.
                module.collectConnected(58, false, tempElements);
                module.resize(dw, 0.0F, 0.0F, edit);

                Point3f p = new Point3f(0.0F, 0.0F, dw);

                module.roundPoint(p);

                for (int i = 0; i < tempElements.size(); i++) {
                    FurnitureModule element = (FurnitureModule) tempElements.get(i);
                    element.translate(p.x, 0.0F, p.z, edit);
                }
            }
        } else {
            if (dd != 0.0F) {
                Vector3f tV = new Vector3f();

                ArrayList tempElements = new ArrayList();
                module.collectConnected(15, true, tempElements);
                for (int i = 0; i < tempElements.size(); i++) {
                    FurnitureModule element = (FurnitureModule) tempElements.get(i);
                    if (!element.canMove(element.depth + dd, userMode)) {
                        return;
                    }
                }

                boolean translateD = false;
                for (int i = 0; i < tempElements.size(); i++) {
                    FurnitureModule element = (FurnitureModule) tempElements.get(i);
                    if ((element instanceof SliderPanel)) {
                        FurnitureModule esEntity = findMatchingEntity(element, 4, 32);
                        if (esEntity != null) {
                            // tV.z grows by dd for each panel that has a face 32 neighbour. With
                            // two such panels and dd = 5, the chain moves by z = 10.
                            tV.z += dd;
                            resizeElement(esEntity, 31, dd, 0.0F, 0.0F, edit);
                        }
                        esEntity = findMatchingEntity(element, 4, 16);
                        if (esEntity != null) {
                            resizeElement(esEntity, 47, dd, 0.0F, 0.0F, edit);
                        }
                    }
                }

                ArrayList movedElements = new ArrayList();
                ArrayList movedVectors = new ArrayList();
                ArrayList tempList2 = new ArrayList();

                tempList2.addAll(0, tempElements);

                ArrayList tempList3 = new ArrayList();
                FurnitureModule element = module;
                if ((element instanceof SliderSystem)) {
                    Point3f p = new Point3f(dd, 0.0F, 0.0F);
                    element.roundPoint(p);

                    translateAttached((SliderSystem) element, 32, new Vector3f(tV.x + p.x, 0.0F, tV.z + p.z), edit);
                    translateAttached((SliderSystem) element, 16, new Vector3f(tV.x, 0.0F, tV.z), edit);
                }


                tempList2.remove(module);
                tempList3.add(module);

                movedElements.add(element);
                movedVectors.add(new Vector3f(tV.x, 0.0F, tV.z));

                // Walks the chain from attachment point 2 to face 1 and then, from module, in the
                // other direction. Every element reached gets the same vector tV.
                while (element != null) {
                    element = findElementAt(element.getAttachmentPoint(2), 1, tempList2);
                    if (element != null) {
                        tempList2.remove(element);
                        tempList3.add(element);
                        movedElements.add(element);
                        movedVectors.add(new Vector3f(tV.x, 0.0F, tV.z));
                    }
                }

                element = module;
                while (element != null) {
                    element = findElementAt(element.getAttachmentPoint(1), 2, tempList2);
                    if (element != null) {
                        tempList2.remove(element);
                        tempList3.add(element);
                        movedElements.add(element);
                        movedVectors.add(new Vector3f(tV.x, 0.0F, tV.z));
                    }
                }

                ArrayList tempList1 = new ArrayList();
                tempList1.addAll(0, tempList3);
                // Both walks start from their own copy of tV, because shiftChain changes its
                // offset argument. They share tempList2, so an element claimed by the face 4 walk
                // is never moved again by the face 8 walk.
                shiftChain(4, dd, new Vector3f(tV), tempList1, tempList2, edit);
                tempList1.clear();
                tempList1.addAll(0, tempList3);
                shiftChain(8, dd, new Vector3f(tV), tempList1, tempList2, edit);


                // All lookups above read positions from before any move. Translating first and
                // resizing depth afterwards keeps that true.
                for (int i = 0; i < movedElements.size(); i++) {
                    Vector3f v = (Vector3f) movedVectors.get(i);
                    element = (FurnitureModule) movedElements.get(i);
                    element.translate(v.x, v.y, v.z, edit);
                }

                for (int i = 0; i < tempElements.size(); i++) {
                    ((FurnitureModule) tempElements.get(i)).resize(0.0F, 0.0F, dd, edit);
                }
            }
            if (dw != 0.0F) {
                ArrayList tempElements = new ArrayList();
                module.collectConnected(3, true, tempElements);
                for (int i = 0; i < tempElements.size(); i++) {
                    FurnitureModule element = (FurnitureModule) tempElements.get(i);
                    if ((element instanceof SliderPanel)) {
                        boolean canD = element.canMove(element.depth + dw, userMode);
                        if (!canD) {
                            return;
                        }
                    } else {
                        boolean canWidth = element.checkDimension(element.width + dw, userMode);
                        if (!canWidth) {
                            return;
                        }
                    }
                }

                ArrayList tempList1 = new ArrayList();

                for (int i = 0; i < tempElements.size(); i++) {
                    FurnitureModule element = (FurnitureModule) tempElements.get(i);
                    Connector[] connectors = {
                            element.getFacePlane(1),
                            element.getFacePlane(8)};

                    int[] direction = {
                            1, 4};
                    // Only the first element with a coplanar neighbour on faces 1 or 8 supplies
                    // tempList1, the set that is shifted by the width change.
                    FurnitureModule faceEntity = findCoplanarEntity(connectors, direction);
                    if (faceEntity != null) {
                        faceEntity.collectConnected(59, true, tempList1);
                        break;
                    }
                }

                if ((face & 0x10) != 0) {
                    ArrayList tempList2 = new ArrayList();
                    ArrayList tempList3 = new ArrayList();
                    for (int i = 0; i < tempElements.size(); i++) {
                        FurnitureModule element = (FurnitureModule) tempElements.get(i);
                        if ((element instanceof SliderSystem)) {
                            element.collectConnected(16, false, tempList2);
                        }
                    }

                    for (int i = 0; i < tempList2.size(); i++) {
                        FurnitureModule element = (FurnitureModule) tempList2.get(i);
                        boolean canD = element.canMove(element.depth + dw, userMode);
                        if (!canD) {
                            return;
                        }
                        element.collectConnected(11, true, tempList3);
                    }

                    for (int i = 0; i < tempList3.size(); i++) {
                        FurnitureModule element = (FurnitureModule) tempList3.get(i);
                        element.resize(0.0F, 0.0F, dw, edit);
                    }

                }

                // Side 32 parts are resized and also added to tempList1, so the translation by p
                // below moves them too. Side 16 parts are only resized.
                if ((face & 0x20) != 0) {
                    ArrayList tempList2 = new ArrayList();
                    ArrayList tempList3 = new ArrayList();
                    for (int i = 0; i < tempElements.size(); i++) {
                        FurnitureModule element = (FurnitureModule) tempElements.get(i);
                        if ((element instanceof SliderSystem)) {
                            element.collectConnected(32, false, tempList2);
                        }
                    }

                    for (int i = 0; i < tempList2.size(); i++) {
                        FurnitureModule element = (FurnitureModule) tempList2.get(i);
                        boolean canD = element.canMove(element.depth + dw, userMode);
                        if (!canD) {
                            return;
                        }
                        element.collectConnected(11, true, tempList3);
                    }

                    for (int i = 0; i < tempList3.size(); i++) {
                        FurnitureModule element = (FurnitureModule) tempList3.get(i);
                        element.resize(0.0F, 0.0F, dw, edit);
                        tempList1.add(element);
                    }

                }

                for (int i = 0; i < tempElements.size(); i++) {
                    FurnitureModule element = (FurnitureModule) tempElements.get(i);
                    if ((element instanceof SliderPanel)) {
                        element.resize(0.0F, 0.0F, dw, edit);
                    } else {
                        element.resize(dw, 0.0F, 0.0F, edit);
                    }
                }

                // The shift is (0, 0, dw) turned by the module's rotation and then rounded to
                // whole units. With a 90 degree turn about y and dw = 20, it becomes about (20, 0,
                // 0). Only the IDENTITY_ROTATION instance itself skips the turn; an equal but
                // separate object is still transformed.
                Point3f p = new Point3f(0.0F, 0.0F, dw);
                if ((module.rotation != null) && (module.rotation != IDENTITY_ROTATION)) {
                    Transform3D transform3D = new Transform3D();
                    transform3D.setRotation(module.rotation);
                    transform3D.transform(p);

                    p.x = Math.round(p.x);
                    p.y = Math.round(p.y);
                    p.z = Math.round(p.z);
                }

                for (int i = 0; i < tempList1.size(); i++) {
                    FurnitureModule element = (FurnitureModule) tempList1.get(i);
                    element.translate(p.x, 0.0F, p.z, edit);
                }
            }
            if (dh != 0.0F) {
                ArrayList tempElements = new ArrayList();
                module.collectConnected(60, true, tempElements);
                for (int i = 0; i < tempElements.size(); i++) {
                    FurnitureModule element = (FurnitureModule) tempElements.get(i);
                    boolean canH = element.canResize(element.height + dh, userMode);
                    if (!canH) {
                        return;
                    }
                }

                // The elements sitting on top are gathered before any height changes, while the
                // face matches still hold.
                ArrayList tempList1 = new ArrayList();
                for (int i = 0; i < tempElements.size(); i++) {
                    FurnitureModule element = (FurnitureModule) tempElements.get(i);
                    FurnitureModule faceEntity = findMatchingEntity(element, 2, 1);
                    if (faceEntity != null) {
                        faceEntity.collectConnected(2, true, tempList1);
                    }
                }

                for (int i = 0; i < tempElements.size(); i++) {
                    FurnitureModule element = (FurnitureModule) tempElements.get(i);
                    element.resize(0.0F, dh, 0.0F, edit);
                }

                for (int i = 0; i < tempList1.size(); i++) {
                    FurnitureModule element = (FurnitureModule) tempList1.get(i);
                    element.translate(0.0F, dh, 0.0F, edit);
                }
            }
        }
    }

    /**
     * This instance is compared by reference in resizeElement.
     */
    public static final AxisAngle4f IDENTITY_ROTATION = new AxisAngle4f(0.0F, 0.0F, 0.0F, 0.0F);


    public static void applyCommand(String cmd) {

        // currentMode2 holds the mode from before this command, so the checks on it below refer to
        // the previous mode.
        currentMode2 = getMode2();
        // The first 5 characters are the "MODE_" prefix, so "MODE_K4" yields "K4". A cmd shorter
        // than 5 characters throws.
        String valueString = cmd.substring(5);

        if (valueString.equals(currentMode2)) {
            return;
        }

        // Leaving any of these modes rebuilds the access slider's sections. This happens even for
        // MODE_MF, which returns before switching.
        if ((currentMode2.equals("CM")) | (currentMode2.equals("TX")) | (currentMode2.equals("JX")) | (currentMode2.equals("UF")) | (currentMode2.equals("S2")) | (currentMode2.equals("LK")) | (currentMode2.equals("LS"))) {
            net.raltaren.system.slider.Slider slider = renderer.getSliderById("ACC");
            if ((slider instanceof net.raltaren.system.slider.AccessSlider)) {
                slider.refreshSections();
            }
        }

        if (cmd.startsWith("MODE_K")) {
            switchMode(valueString);
            // 1048576 is 0x100000, the same user mode bit that setMetalFinish and setDisplayMode
            // test.
            applyModeFromPrefs(1048576);
            if (valueString.equals("K4")) {
                refresh(false);
            } else {
                net.raltaren.system.slider.Slider slider = renderer.getSliderById("OPTION_D");
                if ((slider instanceof net.raltaren.system.slider.OptionSlider)) {
                    ((net.raltaren.system.slider.OptionSlider) slider)
                            .setSections(FrameUnit.buildOptionString(slider.identifier, valueString, null));
                    ((net.raltaren.system.slider.OptionSlider) slider).applyMode(valueString, (int) kCount, (int) kHeight, (int) kDepth, (int) kFirst, (int) kAngleA, (int) kAngleB, faceFlags);
                }
            }
        } else if (cmd.equals("MODE_MF")) {
            return;
        } else {
            switchMode(valueString);

            if (currentMode2.equals("FI")) {
                clearSelected();
            }

            FurnitureModule element;

            if (cmd.equals("MODE_SZ")) {
                element = getNode(0);
                setCurrentSize(element);
            } else if (cmd.equals("MODE_DL")) {
                setSelection((ArrayList) null);
                renderer.menuPanel.updateItem("DIM", false, true);
                renderer.menuPanel.updateItem("ACC", false, true);
            } else if (cmd.equals("MODE_DM")) {
                setSelection((ArrayList) null);
                renderer.menuPanel.updateItem("DIM", false, true);
                renderer.menuPanel.updateItem("ACC", false, true);
            } else if (cmd.equals("MODE_FI")) {
                if (!currentMode2.startsWith("K")) {
                    setSelection((ArrayList) null);
                    setCommandValue("FUNCTION", "");
                }
            } else if (cmd.equals("MODE_FU")) {
                element = getNode(0);
                if (element != null) {
                    element.setMode(16);
                    applyToElement(element, element.mode, null, element.getOptionNames(element.mode));
                } else {
                    applyToElement(element, 0, null, null);
                }
            } else if ((cmd.equals("MODE_CV")) || (cmd.equals("MODE_CH"))) {
                renderer.menuPanel.updateItem("ACC", false, true);
                renderer.menuPanel.updateItem("DIM", false, true);
            } else {
                element = getNode(0);
                setCurrentSize(element);

                if (cmd.equals("MODE_ES")) {
                    esFlipped = false;
                } else if (cmd.equals("MODE_EL")) {
                    elFlipped = false;
                } else if (cmd.equals("MODE_EE")) {
                    editEdgeMode = false;
                } else if (cmd.equals("MODE_ESS")) {
                    esFlipped = true;
                    cmd = "MODE_ES";
                } else if (cmd.equals("MODE_ELS")) {
                    elFlipped = true;
                    cmd = "MODE_EL";
                } else if (cmd.equals("MODE_EES")) {
                    editEdgeMode = true;
                    cmd = "MODE_EE";
                }
                // setSizeOptions runs only when currentMode differs from the mode captured at
                // entry. Otherwise, an empty element list gets a fresh shape from buildShape(0).
                if (!currentMode.equals(currentMode2)) {
                    setSizeOptions(currentMode);
                } else if (elements.size() == 0) {
                    buildShape(0);
                }
            }
        }
    }

    static final Option optionPb = new Option("PB0301");


    public static int getRenderMode() {
        return countDm;
    }

    public static String getDisplayMode() {
        return defaultCommand;
    }

    private static int countDm = 0;
    static String defaultCommand = "DA";

    public static void setDisplayMode(String cmd) {

        defaultCommand = cmd;
        // D0 and D1 both enter presentation mode. Any other value leaves it and restores the
        // default look, because "D0" makes applyAppearance pass a null appearance.
        if ((cmd.equals("D0")) | (cmd.equals("D1"))) {
            System180.setPresentationMode(true);

            clearAll();
            switchMode("PP");
            applyModeAndFinishes(15, 0, 0);
            applyAppearance(cmd);

        } else {
            System180.setPresentationMode(false);
            // Passes either 0 or 0x100000, depending on the K series bit.
            applyModeFromPrefs(System180.getUserMode() & 0x100000);
            applyAppearance("D0");
        }
    }

    public static void applyAppearance(String cmd) {
        Appearance appearance = null;
        if (cmd.equals("D1")) {
            appearance = new Appearance();
            // Nicest transparency at 0.825, blended with source alpha and one minus source alpha.
            TransparencyAttributes transparency = new TransparencyAttributes(1, 0.825F, 2, 3);
            transparency.setCapability(2);
            appearance.setTransparencyAttributes(transparency);

            // Depth testing stays on, but depth writes are off, so the translucent surfaces do not
            // hide one another.
            RenderingAttributes rendering = new RenderingAttributes(true, false, 0.0F, 6);
            appearance.setRenderingAttributes(rendering);

            PolygonAttributes polygon = new PolygonAttributes();
            // No culling plus flipped back normals makes both sides of each face visible and lit.
            polygon.setCullFace(0);
            polygon.setBackFaceNormalFlip(true);
            polygon.setPolygonMode(2);
            appearance.setPolygonAttributes(polygon);


            Material material = new Material();
            material.setDiffuseColor(0.8F, 0.9F, 0.9F);

            material.setShininess(30.0F);
            appearance.setMaterial(material);

            // getRenderMode reports 1 only while the D1 look is active.
            countDm = 1;
        } else {
            countDm = 0;
        }

        ArrayList modules = getModules();
        for (int i = 0; i < modules.size(); i++) {
            FurnitureModule element = (FurnitureModule) modules.get(i);
            // Every module gets the same appearance, or null to restore its default.
            element.applyAppearance(65535, 0, appearance);
        }
    }


    public static void setMetalFinish(String cmd) {
        boolean kserie = ((System180.getUserMode() & 0x100000) != 0);

        String prefix = kserie ? "K_" : "B_";
        // The choice is stored per series under a K_ or B_ prefix, even when it matches the
        // current finish.
        System180.settings.setProperty(prefix + "slider.metalfinish.select", cmd);

        clearSelected();

        if (!cmd.equals(getMetalMode())) {
            CompoundEdit compoundEdit = new CompoundEdit();

            setGlobalMetalM(System180.keyCodeFor(cmd), compoundEdit);

            // Only V1 carries the PB0301 option, so switching to any other finish removes it from
            // every module.
            boolean addOption = cmd.equals("V1");

            for (int i = 0; i < elements.size(); i++) {
                Object currentItem = elements.get(i);
                if ((currentItem instanceof FurnitureModule)) {
                    if (addOption) {
                        ((FurnitureModule) currentItem).addOption2(65535, optionPb, compoundEdit);
                    } else {
                        ((FurnitureModule) currentItem).removeOption2(65535, optionPb, compoundEdit);
                    }
                }
            }

            // Everything goes into one compound edit, so a single undo reverts the whole finish
            // change.
            compoundEdit.end();
            System180.undoSupport.postEdit(compoundEdit);

            refresh(false);
        }
    }

}
