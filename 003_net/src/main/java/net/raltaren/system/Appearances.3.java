/*
 * Holds the static state and the placement routine that attaches a new element to one face of an
 * existing element. applyLinkOp branches on the face code (2, 1, 4, 8, or 16 and 32) and looks up
 * the elements around the target with findMatchingElement. It gives up when their heights, widths
 * or classes disagree, and otherwise gathers the knots to share and a bitmask of faces still open.
 * It then works out a position and rotation and passes everything to the creator of ES, EL, EE, EC
 * or EA. The default sizes, currentX and the leftOpen and endOpen flags are static state read
 * during placement. When undo is requested, the creations go into one CompoundEdit that is posted
 * at the end.
 */
package net.raltaren.system;

import java.awt.PopupMenu;
import javax.swing.JPanel;
import javax.swing.undo.CompoundEdit;

import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Swing panel whose shown members are all static, so placement state is shared by every caller
 * rather than held per panel instance.
 */
public class Appearances extends JPanel {
    static AppHost selection;
    static int activeIndex;

    static final int KIND_THREE = 3;
    static final int KIND_SIX = 6;
    static final int KIND_NINE = 9;
    /**
     * A rotation of pi/2 radians (90 degrees) about +Y; together with the two constants below it
     * turns a new element relative to target.orientation through multiplyRotations.
     */
    public static final AxisAngle4f QUARTER_TURN_Y = new AxisAngle4f(0.0f, 1.0f, 0.0f,  1.5707964f);
    /**
     * Half turn (pi radians) about the Y axis.
     */
    public static final AxisAngle4f rotationY180 = new AxisAngle4f(0.0f, 1.0f, 0.0f,  3.1415927f);
    /**
     * A quarter turn about -Y, which is the same as -90 degrees about +Y.
     */
    public static final AxisAngle4f ROTATE_NEG_Y = new AxisAngle4f(0.0f, -1.0f, 0.0f,  1.5707964f);
    static PopupMenu popupMenu;
    /**
     * Passed unchanged as an argument to every create call in applyLinkOp.
     */
    private static int currentX = 258;
    /**
     * Default sizes per element label, used for height when adding above or below and for width
     * when adding sideways, if neither a source nor a neighbour supplies the size.
     */
    private static float esWidth = 720.0f;
    private static float esHeight = 720.0f;
    private static float elWidth = 290.0f;
    private static float elHeight = 720.0f;
    private static float eeWidth = 413.1f;
    private static float eeHeight = 720.0f;
    /**
     * eaWidth is also the width fallback for any label other than ES, EC, EL or EE.
     */
    private static float eaWidth = 1080.0f;
    private static float eaHeight = 720.0f;
    private static float ecWidth = 409.0f;
    private static float ecHeight = 720.0f;
    /**
     * When set, applyLinkOp clears it through clearPrimaryEntry before placing anything.
     */
    static E currentEntry = null;
    /**
     * leftOpen picks kind 1 (true) or 0 for a new EL, and endOpen does the same for a new EE, when
     * neither a source nor a neighbour fixed the class.
     */
    static boolean leftOpen = true;
    static boolean endOpen = false;

    // Adds a new element at the given face of the target and links its knots with the
    // elements found around that place; with withUndo != 0 the change becomes one undo step.
    public static void applyLinkOp (E target, int faceIndex, E source, int withUndo) {
        // A null target returns before any CompoundEdit exists, so nothing is posted.
        if (target == null) {
            return;
        }
        // Size comes from the source element when one is given, else from the target; the
        // orientation below always comes from the target.
        float width = source != null ? source.width : target.width;
        float height = source != null ? source.height : target.height;
        float depth = source != null ? source.depth : target.depth;
        AxisAngle4f orientation = target.orientation;
        // Read here because the EL and EE branches check depth against the mode through
        // isFloorValid and checkLength.
        int userMode = System180.getUserMode();
        if (currentEntry != null) {
            Appearances.clearPrimaryEntry();
        }
        Class<?> targetClass = target.getClass();
        int targetKind = target.kind;
        // Every creator gets this same edit, so all elements made in one call undo as one step;
        // with withUndo == 0 the creators receive null.
        CompoundEdit undo = withUndo != 0 ? new CompoundEdit() : null;
        // Face code 2: a new element is stacked onto the target. Bit 2 of connectState marks that
        // face as already taken.
        if (faceIndex == 2) {
            if ((target.connectState & 2) != 0) {
                return;
            }
            Knot2[] knots;
            int openMask;
            // Knot array size and starting open mask depend on the target class. ES starts with 14
            // (bits 2, 4 and 8); EL and EE start with 254 (0xFE). Each neighbour found below
            // clears its bit. For ES with both sides and a top neighbour found, 14 & ~4 & ~8 & ~2
            // gives 0.
            if (target instanceof ES) {
                knots = new Knot2[ES.vertexCount];
                openMask = 14;
            } else if (target instanceof EL) {
                knots = new Knot2[EL.knotCount3];
                openMask = 254;
            } else {
                // A target that is none of ES, EL or EE gets nothing added on this face.
                if (!(target instanceof EE)) {
                    return;
                }
                knots = new Knot2[EE.knotCount2];
                openMask = 254;
            }
            // Height falls back through the source, then the per-class default tested in this
            // order, then the size picked above. A side neighbour found later overrides it.
            float newHeight = source != null ? source.height : target instanceof ES ? esHeight : target instanceof EA ? eaHeight : target instanceof EC ? ecHeight : target instanceof EL ? elHeight : target instanceof EE ? eeHeight : height;
            E topNeighbour = null;
            E firstSideAbove = null;
            // The side neighbours are found with the pairs 4,8 and 8,4, and from each one the
            // element further on is found with the pair 2,1.
            E firstSide = findMatchingElement(target, 4, 8);
            if (firstSide != null) {
                firstSideAbove = findMatchingElement(firstSide, 2, 1);
            }
            E secondSideAbove = null;
            E secondSide = findMatchingElement(target, 8, 4);
            if (secondSide != null) {
                secondSideAbove = findMatchingElement(secondSide, 2, 1);
            }
            // Two side neighbours of different heights can't both line up with one new element, so
            // nothing is added.
            if (firstSideAbove != null && secondSideAbove != null && firstSideAbove.height != secondSideAbove.height) {
                return;
            }
            // The new element takes this neighbour's height and shares two of its knots.
            // E.knotIndex maps a face code to an array slot for the target's class and kind, so
            // the same code can land on different slots for ES, EL and EE.
            if (firstSideAbove != null) {
                newHeight = firstSideAbove.height;
                openMask &= ~4;
                knots[E.knotIndex(22, targetClass, targetKind)] = firstSideAbove.getKnotForFace(26);
                knots[E.knotIndex(38, targetClass, targetKind)] = firstSideAbove.getKnotForFace(42);
                // A neighbour diagonal to the new place must have exactly the target's width and
                // class; any mismatch aborts the whole operation.
                E diagonalAbove = findMatchingElement(firstSideAbove, 2, 1);
                if (diagonalAbove != null) {
                    topNeighbour = findMatchingElement(diagonalAbove, 8, 4);
                    if (topNeighbour != null) {
                        if (topNeighbour.width != target.width) {
                            return;
                        }
                        if (topNeighbour.getClass() != target.getClass()) {
                            return;
                        }
                        openMask &= ~2;
                        knots[E.knotIndex(26, targetClass, targetKind)] = topNeighbour.getKnotForFace(25);
                        knots[E.knotIndex(42, targetClass, targetKind)] = topNeighbour.getKnotForFace(41);
                        // EL and EE carry extra knots at fixed slots; slot 7, and slot 10 for EE,
                        // are copied straight from the neighbour's knot array.
                        if (topNeighbour instanceof EL) {
                            knots[7] = topNeighbour.knots[3];
                        }
                        if (topNeighbour instanceof EE) {
                            knots[7] = topNeighbour.knots[1];
                            knots[10] = topNeighbour.knots[4];
                        }
                    }
                }
            }
            // These writes come after the first side's, so on a slot both touch, the second side's
            // knot is kept. The height is the same because unequal heights already returned.
            if (secondSideAbove != null) {
                newHeight = secondSideAbove.height;
                openMask &= ~8;
                knots[E.knotIndex(26, targetClass, targetKind)] = secondSideAbove.getKnotForFace(22);
                knots[E.knotIndex(42, targetClass, targetKind)] = secondSideAbove.getKnotForFace(38);
                // Only searches through the second side when the first side found no top
                // neighbour, so at most one top neighbour is used.
                if (topNeighbour == null) {
                    E diagonalAbove = findMatchingElement(secondSideAbove, 2, 1);
                    if (diagonalAbove != null) {
                        topNeighbour = findMatchingElement(diagonalAbove, 4, 8);
                        if (topNeighbour != null) {
                            if (topNeighbour.width != target.width) {
                                return;
                            }
                            if (topNeighbour.getClass() != target.getClass()) {
                                return;
                            }
                            openMask &= ~2;
                            knots[E.knotIndex(22, targetClass, targetKind)] = topNeighbour.getKnotForFace(21);
                            knots[E.knotIndex(38, targetClass, targetKind)] = topNeighbour.getKnotForFace(37);
                            if (topNeighbour instanceof EL) {
                                knots[7] = topNeighbour.knots[3];
                            }
                            if (topNeighbour instanceof EE) {
                                knots[7] = topNeighbour.knots[1];
                                knots[10] = topNeighbour.knots[4];
                            }
                        }
                    }
                }
            }
            // The new element is placed at the target's face-2 corner with no offset.
            Vector3f position = target.transformCorner(faceIndex, new Point3f(0.0f, 0.0f, 0.0f));
            // The target's upper knots (4 to 7 for ES) become the new element's lower knots 0 to
            // 3, so both elements share those points. Here the target takes the first neighbour
            // slot of createBox and topNeighbour the second.
            if (target instanceof ES) {
                knots[0] = target.knots[4];
                knots[1] = target.knots[5];
                knots[2] = target.knots[6];
                knots[3] = target.knots[7];
                // XOR with 1 flips only bit 0 of the rotation mask, for example 2 becomes 3 and 3
                // becomes 2.
                ES.createBox(target, topNeighbour, firstSideAbove, secondSideAbove, openMask, width, newHeight, depth, orientation, position, currentX, withUndo != 0, knots, target.rotationMask ^ 1, undo);
            } else if (target instanceof EL) {
                // EL shares five knots (target 5 to 9 into 0 to 4), and EE below shares six
                // (target 6 to 11 into 0 to 5).
                knots[0] = target.knots[5];
                knots[1] = target.knots[6];
                knots[2] = target.knots[7];
                knots[3] = target.knots[8];
                knots[4] = target.knots[9];
                EL.create(target, topNeighbour, firstSideAbove, secondSideAbove, openMask, width, newHeight, depth, orientation, position, currentX, target.kind, withUndo != 0, knots, target.rotationMask ^ 1, undo);
            } else if (target instanceof EE) {
                knots[0] = target.knots[6];
                knots[1] = target.knots[7];
                knots[2] = target.knots[8];
                knots[3] = target.knots[9];
                knots[4] = target.knots[10];
                knots[5] = target.knots[11];
                EE.create(target, topNeighbour, firstSideAbove, secondSideAbove, openMask, width, newHeight, depth, orientation, position, currentX, target.kind, withUndo != 0, knots, target.rotationMask ^ 1, undo);
            }
        } else if (faceIndex == 1) {
            // Characters 2 to 5 of the code are read as the floor height. A code with "0150" there
            // gives 150.0f. Fewer than six characters or a non-digit throws, and the parse runs
            // before the expert-mode check.
            float floorY = Integer.parseInt(getFCode().substring(2, 6));
            if (!System180.isExpertMode()) {
                return;
            }
            if ((target.connectState & 1) != 0) {
                return;
            }
            Knot2[] knots;
            int openMask;
            // Start masks 13 (bits 1, 4 and 8) for ES and 253 (0xFD) for EL and EE, the mirror of
            // the upward case with bit 1 in place of bit 2.
            if (target instanceof ES) {
                knots = new Knot2[ES.vertexCount];
                openMask = 13;
            } else if (target instanceof EL) {
                knots = new Knot2[EL.knotCount3];
                openMask = 253;
            } else {
                if (!(target instanceof EE)) {
                    return;
                }
                knots = new Knot2[EE.knotCount2];
                openMask = 253;
            }
            float newHeight = source != null ? source.height : target instanceof ES ? esHeight : target instanceof EA ? eaHeight : target instanceof EC ? ecHeight : target instanceof EL ? elHeight : target instanceof EE ? eeHeight : height;
            E bottomNeighbour = null;
            E firstSideBelow = null;
            // Side neighbours are found as for face 2, but the step from each side uses the pair
            // 1,2 instead of 2,1.
            E firstSide = findMatchingElement(target, 4, 8);
            if (firstSide != null) {
                firstSideBelow = findMatchingElement(firstSide, 1, 2);
            }
            E secondSideBelow = null;
            E secondSide = findMatchingElement(target, 8, 4);
            if (secondSide != null) {
                secondSideBelow = findMatchingElement(secondSide, 1, 2);
            }
            if (firstSideBelow != null && secondSideBelow != null && firstSideBelow.height != secondSideBelow.height) {
                return;
            }
            // Shares the side's face-25 and face-41 knots in the slots for faces 21 and 37, the
            // reverse of the pairing used when adding upward.
            if (firstSideBelow != null) {
                newHeight = firstSideBelow.height;
                openMask &= ~4;
                knots[E.knotIndex(21, targetClass, targetKind)] = firstSideBelow.getKnotForFace(25);
                knots[E.knotIndex(37, targetClass, targetKind)] = firstSideBelow.getKnotForFace(41);
                // The diagonal search runs only when this side element sits above the floor
                // height, so nothing is looked up below floor level.
                if (firstSideBelow.location.y > floorY) {
                    E diagonalBelow = findMatchingElement(firstSideBelow, 1, 2);
                    if (diagonalBelow != null) {
                        bottomNeighbour = findMatchingElement(diagonalBelow, 8, 4);
                        // As in the upward case, a diagonal neighbour of another width or class
                        // aborts everything; a match clears bit 1.
                        if (bottomNeighbour != null) {
                            if (bottomNeighbour.width != target.width) {
                                return;
                            }
                            if (bottomNeighbour.getClass() != target.getClass()) {
                                return;
                            }
                            openMask &= ~1;
                            knots[E.knotIndex(25, targetClass, targetKind)] = bottomNeighbour.getKnotForFace(26);
                            knots[E.knotIndex(41, targetClass, targetKind)] = bottomNeighbour.getKnotForFace(42);
                            // Fixed-slot copies for EL and EE, the mirror of the upward case: EL
                            // slot 3 takes the neighbour's knot 7, EE slots 1 and 4 take its knots
                            // 7 and 10.
                            if (bottomNeighbour instanceof EL) {
                                knots[3] = bottomNeighbour.knots[7];
                            }
                            if (bottomNeighbour instanceof EE) {
                                knots[1] = bottomNeighbour.knots[7];
                                knots[4] = bottomNeighbour.knots[10];
                            }
                        }
                    }
                }
            }
            if (secondSideBelow != null) {
                newHeight = secondSideBelow.height;
                openMask &= ~8;
                knots[E.knotIndex(25, targetClass, targetKind)] = secondSideBelow.getKnotForFace(21);
                knots[E.knotIndex(41, targetClass, targetKind)] = secondSideBelow.getKnotForFace(37);
                if (secondSideBelow.location.y > floorY) {
                    E diagonalBelow = findMatchingElement(secondSideBelow, 1, 2);
                    if (diagonalBelow != null) {
                        bottomNeighbour = findMatchingElement(diagonalBelow, 4, 8);
                        if (bottomNeighbour != null) {
                            if (bottomNeighbour.width != target.width) {
                                return;
                            }
                            if (bottomNeighbour.getClass() != target.getClass()) {
                                return;
                            }
                            openMask &= ~1;
                            knots[E.knotIndex(21, targetClass, targetKind)] = bottomNeighbour.getKnotForFace(22);
                            knots[E.knotIndex(37, targetClass, targetKind)] = bottomNeighbour.getKnotForFace(38);
                            if (bottomNeighbour instanceof EL) {
                                knots[3] = bottomNeighbour.knots[7];
                            }
                            if (bottomNeighbour instanceof EE) {
                                knots[1] = bottomNeighbour.knots[7];
                                knots[4] = bottomNeighbour.knots[10];
                            }
                        }
                    }
                }
            }
            // The corner is offset down by the new height. A height of 720 transforms (0, -720,
            // 0), so the new element ends where the target's face-1 corner is.
            Vector3f position = target.transformCorner(faceIndex, new Point3f(0.0f, -newHeight, 0.0f));
            // nothing is added below the floor level
            if (!(position.y > floorY)) {
                return;
            }
            // The target's lower knots become the new element's upper knots. The target now takes
            // the second neighbour slot and bottomNeighbour the first, the reverse of face 2.
            if (target instanceof ES) {
                showHint(null);
                knots[4] = target.knots[0];
                knots[5] = target.knots[1];
                knots[6] = target.knots[2];
                knots[7] = target.knots[3];
                ES.createBox(bottomNeighbour, target, firstSideBelow, secondSideBelow, openMask, width, newHeight, depth, orientation, position, currentX, withUndo != 0, knots, target.rotationMask ^ 1, undo);
            } else if (target instanceof EL) {
                showHint(null);
                knots[5] = target.knots[0];
                knots[6] = target.knots[1];
                knots[7] = target.knots[2];
                knots[8] = target.knots[3];
                knots[9] = target.knots[4];
                EL.create(bottomNeighbour, target, firstSideBelow, secondSideBelow, openMask, width, newHeight, depth, orientation, position, currentX, target.kind, withUndo != 0, knots, target.rotationMask ^ 1, undo);
            } else if (target instanceof EE) {
                showHint(null);
                knots[6] = target.knots[0];
                knots[7] = target.knots[1];
                knots[8] = target.knots[2];
                knots[9] = target.knots[3];
                knots[10] = target.knots[4];
                knots[11] = target.knots[5];
                EE.create(bottomNeighbour, target, firstSideBelow, secondSideBelow, openMask, width, newHeight, depth, orientation, position, currentX, target.kind, withUndo != 0, knots, target.rotationMask ^ 1, undo);
            }
        } else if (faceIndex == 4) {
            if ((target.connectState & 4) != 0) {
                return;
            }
            String label;
            if (source != null) {
                label = source.getLabel();
            } else {
                label = Appearances.getMode();
                if (label.length() > 2) {
                    label = label.substring(0, 2);
                }
            }
            // An EC may only be placed beside an EC or EA target; the non-short-circuit | still
            // gives a plain boolean OR.
            if (label.equals("EC") && !(target instanceof EC | target instanceof EA)) {
                return;
            }
            Class<?> elementClass = source != null ? source.getClass() : E.class;
            int kind = source != null ? source.kind : 0;
            // Starts with eight slots and open mask 7 (bits 1, 2 and 4). The target's face 21, 37,
            // 22 and 38 knots sit in slots 1, 2, 5 and 6. The array may be replaced by a larger
            // one if an EL or EE neighbour is found.
            Knot2[] knots = new Knot2[8];
            int openMask = 7;
            knots[1] = target.getKnotForFace(21);
            knots[2] = target.getKnotForFace(37);
            knots[5] = target.getKnotForFace(22);
            knots[6] = target.getKnotForFace(38);
            float floorY = Integer.parseInt(getFCode().substring(2, 6));
            // Width comes from the source, else from the label default. For example "EL" gives 290
            // and an unknown label falls to eaWidth, 1080.
            float newWidth = source != null ? source.width : label.equals("ES") ? esWidth : label.equals("EC") ? ecWidth : label.equals("EL") ? elWidth : label.equals("EE") ? eeWidth : eaWidth;
            E lowerSide = null;
            E upperSide = null;
            E diagonal = null;
            // The side neighbour is looked for next to the element found with the pair 1,2 and
            // next to the one found with 2,1, not next to the target itself.
            E below = findMatchingElement(target, 1, 2);
            if (below != null) {
                lowerSide = findMatchingElement(below, 4, 8);
                if (lowerSide != null) {
                    String className = lowerSide.getClass().toString();
                    // toString of a class reads "class net.raltaren.system.EL"; cutting after
                    // the last '.' (char 46) leaves "EL", so a side neighbour must be of the class
                    // the label names, or nothing is added.
                    if (!className.substring(className.lastIndexOf(46) + 1).equals(label)) {
                        return;
                    }
                    openMask &= ~1;
                    // An EL or EE neighbour converts the array to its own layout (expandKnots or
                    // remapKnots) before its fixed knots are copied in, so the later slot writes
                    // fit that layout.
                    if (lowerSide instanceof EL) {
                        knots = ((EL) lowerSide).expandKnots(knots);
                        knots[3] = lowerSide.knots[8];
                    } else if (lowerSide instanceof EE) {
                        knots = ((EE) lowerSide).remapKnots(knots);
                        knots[1] = lowerSide.knots[7];
                        knots[4] = lowerSide.knots[10];
                    }
                    // The neighbour decides width, class and kind of the new element, overriding
                    // source and label. knotIndex is called afterwards so the slots match the
                    // neighbour's class.
                    newWidth = lowerSide.width;
                    elementClass = lowerSide.getClass();
                    kind = lowerSide.kind;
                    knots[E.knotIndex(21, elementClass, kind)] = lowerSide.getKnotForFace(22);
                    knots[E.knotIndex(37, elementClass, kind)] = lowerSide.getKnotForFace(38);
                    E lowerSideNext = findMatchingElement(lowerSide, 4, 8);
                    if (lowerSideNext != null) {
                        diagonal = findMatchingElement(lowerSideNext, 2, 1);
                        if (diagonal != null) {
                            // The diagonal element must have the same height as the one being
                            // placed, or nothing is added.
                            if (diagonal.height != height) {
                                return;
                            }
                            openMask &= ~4;
                            knots[E.knotIndex(22, elementClass, kind)] = diagonal.getKnotForFace(26);
                            knots[E.knotIndex(38, elementClass, kind)] = diagonal.getKnotForFace(42);
                        }
                    }
                } else if (target.location.y != floorY && !System180.isExpertMode() && !label.equals("EA")) {
                    return;
                }
            }
            E above = findMatchingElement(target, 2, 1);
            if (above != null) {
                upperSide = findMatchingElement(above, 4, 8);
                if (upperSide != null) {
                    String className = upperSide.getClass().toString();
                    if (!className.substring(className.lastIndexOf(46) + 1).equals(label)) {
                        return;
                    }
                    // Neighbours found by the two lookups must agree in width and class, otherwise
                    // the new element could not match both.
                    if (lowerSide != null && (lowerSide.width != upperSide.width || !lowerSide.getClass().equals(upperSide.getClass()))) {
                        return;
                    }
                    openMask &= ~2;
                    // The array is converted only if the lower side has not already set the class
                    // to EL or EE, so it is not converted twice.
                    if (upperSide instanceof EL) {
                        if (elementClass != EL.class) {
                            knots = ((EL) upperSide).expandKnots(knots);
                        }
                        knots[8] = upperSide.knots[3];
                    } else if (upperSide instanceof EE) {
                        if (elementClass != EE.class) {
                            knots = ((EE) upperSide).remapKnots(knots);
                        }
                        knots[7] = upperSide.knots[1];
                        knots[10] = upperSide.knots[4];
                    }
                    elementClass = upperSide.getClass();
                    kind = upperSide.kind;
                    newWidth = upperSide.width;
                    knots[E.knotIndex(22, elementClass, kind)] = upperSide.getKnotForFace(21);
                    knots[E.knotIndex(38, elementClass, kind)] = upperSide.getKnotForFace(37);
                    E upperSideNext = findMatchingElement(upperSide, 4, 8);
                    // A diagonal is only searched from the upper side when the lower side found
                    // none; at most one diagonal is used.
                    if (upperSideNext != null && diagonal == null) {
                        diagonal = findMatchingElement(upperSideNext, 1, 2);
                        if (diagonal != null) {
                            if (diagonal.height != height) {
                                return;
                            }
                            openMask &= ~4;
                            knots[E.knotIndex(21, elementClass, kind)] = diagonal.getKnotForFace(25);
                            knots[E.knotIndex(37, elementClass, kind)] = diagonal.getKnotForFace(41);
                        }
                    }
                }
            }
            // E.class still here means neither a source nor a neighbour chose the type, so it is
            // loaded by name from the label. For example "EE" with endOpen false gives kind 0 and
            // class EE; a label with no such class returns.
            if (elementClass == E.class) {
                kind = label.equals("EL") ? (leftOpen ? 1 : 0) : (label.equals("EE") ? (endOpen ? 1 : 0) : 0);
                try {
                    elementClass = Class.forName("net.raltaren.system." + label);
                }
                catch (ClassNotFoundException notFound) {
                    return;
                }
            }
            showHint(null);
            // ES is placed at the corner offset by -newWidth along Z. Next to an EL or EE of kind
            // 1 it is turned a quarter turn about Y; otherwise it keeps the target orientation.
            if (elementClass == ES.class) {
                Vector3f position = target.transformCorner(faceIndex, new Point3f(0.0f, 0.0f, -newWidth));
                ES.createBox(lowerSide, upperSide, diagonal, target, openMask, newWidth, height, depth,
                        target instanceof EL | target instanceof EE ? (target.kind == 0 ? orientation : multiplyRotations(target.orientation, QUARTER_TURN_Y)) : orientation,
                        position, currentX, withUndo != 0, knots, target.rotationMask ^ 2, undo);
            } else if (elementClass == EC.class) {
                // EC gets bit 0x10 added to its mask, for example 0x10 | 7 gives 0x17. EL and EE
                // below get 0xF0 added.
                EC.createCabinet(lowerSide, upperSide, diagonal, target, 0x10 | openMask, newWidth, height, depth, orientation, target.transformCorner(faceIndex, new Point3f(0.0f, 0.0f, -newWidth)), currentX, withUndo != 0, knots, target.rotationMask ^ 2, undo);
            } else if (elementClass == EL.class) {
                // If depth is not accepted for the user mode, nothing is created, but an undo edit
                // is still ended and posted below.
                if (EL.isFloorValid(depth, userMode)) {
                    Vector3f position;
                    AxisAngle4f angle;
                    // Kind 0 and kind 1 use different corner offsets and turns: kind 0 is offset
                    // by -newWidth on X and Z, kind 1 by depth on X.
                    if (kind == 0) {
                        position = target.transformCorner(faceIndex, new Point3f(-newWidth, 0.0f, -newWidth));
                        angle = target.kind == 0 ? multiplyRotations(target.orientation, QUARTER_TURN_Y) : multiplyRotations(target.orientation, rotationY180);
                    } else {
                        position = target.transformCorner(faceIndex, new Point3f(depth, 0.0f, 0.0f));
                        angle = target.kind == 0 ? multiplyRotations(target.orientation, rotationY180) : multiplyRotations(target.orientation, ROTATE_NEG_Y);
                    }
                    EL.create(lowerSide, upperSide, diagonal, target, 0xf0 | openMask, newWidth, height, depth, angle, position, currentX, kind, withUndo != 0, knots, target.rotationMask ^ 2, undo);
                }
            } else if (elementClass == EE.class) {
                if (EE.checkLength(depth, userMode)) {
                    Vector3f position;
                    AxisAngle4f angle;
                    if (kind == 0) {
                        position = target.transformCorner(faceIndex, new Point3f(-newWidth, 0.0f, -newWidth));
                        angle = target.kind == 0 ? multiplyRotations(target.orientation, QUARTER_TURN_Y) : multiplyRotations(target.orientation, rotationY180);
                    } else {
                        position = target.transformCorner(faceIndex, new Point3f(depth, 0.0f, 0.0f));
                        angle = target.kind == 0 ? multiplyRotations(target.orientation, rotationY180) : multiplyRotations(target.orientation, ROTATE_NEG_Y);
                    }
                    // For EE the rotation mask is flipped with 2 only when kind is not 0.
                    EE.create(lowerSide, upperSide, diagonal, target, 0xf0 | openMask, newWidth, height, depth, angle, position, currentX, kind, withUndo != 0, knots, kind == 0 ? target.rotationMask : target.rotationMask ^ 2, undo);
                }
            } else if (elementClass == EA.class) {
                Vector3f position = target.transformCorner(faceIndex, new Point3f(0.0f, 0.0f, 0.0f));
                AxisAngle4f angle = target instanceof EL | target instanceof EE ? (target.kind == 0 ? orientation : multiplyRotations(target.orientation, QUARTER_TURN_Y)) : orientation;
                if (EA.isEdgeValid(faceIndex, depth)) {
                    // collect the height of the stack below the target
                    if (height < 720.0f) {
                        for (E stacked = findMatchingElement(target, 1, 2); stacked != null; stacked = findMatchingElement(stacked, 1, 2)) {
                            height += stacked.height;
                            position.y -= stacked.height;
                        }
                    }
                    // The edge is only created when the summed height is exactly 720 and its base
                    // is exactly at floor height; both tests are exact float comparisons.
                    if (height == 720.0f && position.y == floorY) {
                        EA.createEdge(lowerSide, upperSide, diagonal, target, openMask, newWidth, height, depth, angle, position, currentX, withUndo != 0, knots, target.rotationMask ^ 2, undo);
                    }
                }
            }
        } else if (faceIndex == 8) {
            if ((target.connectState & 8) != 0) {
                return;
            }
            String label;
            if (source != null) {
                label = source.getLabel();
            } else {
                label = Appearances.getMode();
                if (label.length() > 2) {
                    label = label.substring(0, 2);
                }
            }
            if (label.equals("EC") && !(target instanceof EC | target instanceof EA)) {
                return;
            }
            Class<?> elementClass = source != null ? source.getClass() : E.class;
            int kind = source != null ? source.kind : 0;
            Knot2[] knots = new Knot2[8];
            int openMask = 11;
            // The target's face 25, 41, 26 and 42 knots go into slots 0, 3, 4 and 7.
            knots[0] = target.getKnotForFace(25);
            knots[3] = target.getKnotForFace(41);
            knots[4] = target.getKnotForFace(26);
            knots[7] = target.getKnotForFace(42);
            float floorY = Integer.parseInt(getFCode().substring(2, 6));
            float newWidth = source != null ? source.width : label.equals("ES") ? esWidth : label.equals("EC") ? ecWidth : label.equals("EL") ? elWidth : label.equals("EE") ? eeWidth : eaWidth;
            E lowerSide = null;
            E upperSide = null;
            E diagonal = null;
            E below = findMatchingElement(target, 1, 2);
            if (below != null) {
                lowerSide = findMatchingElement(below, 8, 4);
                if (lowerSide != null) {
                    // Same class-name check as for face 4: a side neighbour of another type than
                    // the label aborts.
                    String className = lowerSide.getClass().toString();
                    if (!className.substring(className.lastIndexOf(46) + 1).equals(label)) {
                        return;
                    }
                    openMask &= ~1;
                    if (lowerSide instanceof EL) {
                        if (elementClass != EL.class) {
                            knots = ((EL) lowerSide).expandKnots(knots);
                        }
                        knots[3] = lowerSide.knots[8];
                    } else if (lowerSide instanceof EE) {
                        if (elementClass != EE.class) {
                            knots = ((EE) lowerSide).remapKnots(knots);
                        }
                        knots[1] = lowerSide.knots[7];
                        knots[4] = lowerSide.knots[10];
                    }
                    elementClass = lowerSide.getClass();
                    kind = lowerSide.kind;
                    newWidth = lowerSide.width;
                    // Face codes are the mirror of face 4: the neighbour's faces 26 and 42 fill
                    // the slots for 25 and 41.
                    knots[E.knotIndex(25, elementClass, kind)] = lowerSide.getKnotForFace(26);
                    knots[E.knotIndex(41, elementClass, kind)] = lowerSide.getKnotForFace(42);
                    E lowerSideNext = findMatchingElement(lowerSide, 8, 4);
                    if (lowerSideNext != null) {
                        diagonal = findMatchingElement(lowerSideNext, 2, 1);
                        if (diagonal != null) {
                            if (diagonal.height != height) {
                                return;
                            }
                            openMask &= ~8;
                            knots[E.knotIndex(26, elementClass, kind)] = diagonal.getKnotForFace(22);
                            knots[E.knotIndex(42, elementClass, kind)] = diagonal.getKnotForFace(38);
                        }
                    }
                } else if (target.location.y != floorY && !System180.isExpertMode() && !label.equals("EA")) {
                    return;
                }
            }
            E above = findMatchingElement(target, 2, 1);
            if (above != null) {
                upperSide = findMatchingElement(above, 8, 4);
                if (upperSide != null) {
                    String className = upperSide.getClass().toString();
                    if (!className.substring(className.lastIndexOf(46) + 1).equals(label)) {
                        return;
                    }
                    if (lowerSide != null && (lowerSide.width != upperSide.width || !lowerSide.getClass().equals(upperSide.getClass()))) {
                        return;
                    }
                    openMask &= ~2;
                    if (upperSide instanceof EL) {
                        if (elementClass != EL.class) {
                            knots = ((EL) upperSide).expandKnots(knots);
                        }
                        knots[8] = upperSide.knots[3];
                    } else if (upperSide instanceof EE) {
                        if (elementClass != EE.class) {
                            knots = ((EE) upperSide).remapKnots(knots);
                        }
                        knots[7] = upperSide.knots[1];
                        knots[10] = upperSide.knots[4];
                    }
                    elementClass = upperSide.getClass();
                    kind = upperSide.kind;
                    newWidth = upperSide.width;
                    knots[E.knotIndex(26, elementClass, kind)] = upperSide.getKnotForFace(25);
                    knots[E.knotIndex(42, elementClass, kind)] = upperSide.getKnotForFace(41);
                    E upperSideNext = findMatchingElement(upperSide, 8, 4);
                    if (upperSideNext != null && diagonal == null) {
                        diagonal = findMatchingElement(upperSideNext, 1, 2);
                        if (diagonal != null) {
                            if (diagonal.height != height) {
                                return;
                            }
                            openMask &= ~8;
                            knots[E.knotIndex(25, elementClass, kind)] = diagonal.getKnotForFace(21);
                            knots[E.knotIndex(41, elementClass, kind)] = diagonal.getKnotForFace(37);
                        }
                    }
                }
            }
            showHint(null);
            if (elementClass == E.class) {
                kind = label.equals("EL") ? (leftOpen ? 1 : 0) : (label.equals("EE") ? (endOpen ? 1 : 0) : 0);
                try {
                    elementClass = Class.forName("net.raltaren.system." + label);
                }
                catch (ClassNotFoundException notFound) {
                    return;
                }
            }
            // The rotation mask is kept for an EE target and flipped with 2 for every other
            // target. EE kind 1 flips it once more below.
            int rotation = target instanceof EE ? target.rotationMask : target.rotationMask ^ 2;
            if (elementClass == ES.class) {
                Vector3f position = target.transformCorner(faceIndex, new Point3f(0.0f, 0.0f, 0.0f));
                // Here the target takes the third neighbour slot and the diagonal the fourth, the
                // reverse of face 4.
                ES.createBox(lowerSide, upperSide, target, diagonal, openMask, newWidth, height, depth,
                        target instanceof EL | target instanceof EE ? (target.kind == 0 ? multiplyRotations(target.orientation, ROTATE_NEG_Y) : multiplyRotations(target.orientation, rotationY180)) : orientation,
                        position, currentX, withUndo != 0, knots, rotation, undo);
            } else if (elementClass == EC.class) {
                EC.createCabinet(lowerSide, upperSide, target, diagonal, 0x10 | openMask, newWidth, height, depth, orientation, target.transformCorner(faceIndex, new Point3f(0.0f, 0.0f, 0.0f)), currentX, withUndo != 0, knots, rotation, undo);
            } else if (elementClass == EL.class) {
                if (EL.isFloorValid(depth, userMode)) {
                    Vector3f position;
                    AxisAngle4f angle;
                    // Kind 0 sits at the face corner. Kind 1 is offset by newWidth + depth on X
                    // and newWidth on Z and gets a different turn.
                    if (kind == 0) {
                        position = target.transformCorner(faceIndex, new Point3f(0.0f, 0.0f, 0.0f));
                        angle = target instanceof EL | target instanceof EE ? (target.kind == 0 ? multiplyRotations(target.orientation, ROTATE_NEG_Y) : multiplyRotations(target.orientation, rotationY180)) : orientation;
                    } else {
                        position = target.transformCorner(faceIndex, new Point3f(newWidth + depth, 0.0f, newWidth));
                        angle = target instanceof EL | target instanceof EE ? (target.kind == 0 ? multiplyRotations(target.orientation, rotationY180) : multiplyRotations(target.orientation, QUARTER_TURN_Y)) : multiplyRotations(orientation, ROTATE_NEG_Y);
                    }
                    EL.create(lowerSide, upperSide, target, diagonal, 0xf0 | openMask, newWidth, height, depth, angle, position, currentX, kind, withUndo != 0, knots, rotation, undo);
                }
            } else if (elementClass == EE.class) {
                if (EE.checkLength(depth, userMode)) {
                    Vector3f position;
                    AxisAngle4f angle;
                    if (kind == 0) {
                        position = target.transformCorner(faceIndex, new Point3f(0.0f, 0.0f, 0.0f));
                        angle = target instanceof EL | target instanceof EE ? (target.kind == 0 ? multiplyRotations(target.orientation, ROTATE_NEG_Y) : multiplyRotations(target.orientation, rotationY180)) : orientation;
                    } else {
                        position = target.transformCorner(faceIndex, new Point3f(newWidth + depth, 0.0f, newWidth));
                        angle = target instanceof EL | target instanceof EE ? (target.kind == 0 ? multiplyRotations(target.orientation, rotationY180) : multiplyRotations(target.orientation, QUARTER_TURN_Y)) : multiplyRotations(orientation, ROTATE_NEG_Y);
                    }
                    EE.create(lowerSide, upperSide, target, diagonal, 0xf0 | openMask, newWidth, height, depth, angle, position, currentX, kind, withUndo != 0, knots, kind == 0 ? rotation : rotation ^ 2, undo);
                }
            } else if (elementClass == EA.class) {
                Vector3f position = target.transformCorner(faceIndex, new Point3f(0.0f, 0.0f, 0.0f));
                AxisAngle4f angle = target instanceof EL | target instanceof EE ? (target.kind == 0 ? multiplyRotations(target.orientation, ROTATE_NEG_Y) : multiplyRotations(target.orientation, rotationY180)) : orientation;
                if (EA.isEdgeValid(faceIndex, depth)) {
                    // collect the height of the stack below the target
                    if (height < 720.0f) {
                        for (E stacked = findMatchingElement(target, 1, 2); stacked != null; stacked = findMatchingElement(stacked, 1, 2)) {
                            height += stacked.height;
                            position.y -= stacked.height;
                        }
                    }
                    if (height == 720.0f && position.y == floorY) {
                        EA.createEdge(lowerSide, upperSide, target, diagonal, openMask, newWidth, height, depth, angle, position, currentX, withUndo != 0, knots, rotation, undo);
                    }
                }
            }
        } else if (((faceIndex == 16 ? 1 : 0) | (faceIndex == 32 ? 1 : 0)) != 0) {
            if (faceIndex == 16 && (target.connectState & 16) != 0) {
                return;
            }
            if (faceIndex == 32 && (target.connectState & 32) != 0) {
                return;
            }
            Knot2[] knots = new Knot2[ES.vertexCount];
            // Unlike faces 4 and 8, the mode label is not shortened here, so only a label equal to
            // "EA" creates anything.
            String label = source != null ? source.getLabel() : Appearances.getMode();
            Face face = target.getFaceTriangle(faceIndex);
            findFirstMatch(new Face[]{target.getFaceTriangle(1), face}, new int[]{2, 4});
            if (label.equals("EA")) {
                Vector3f position = target.transformCorner(faceIndex, new Point3f(0.0f, 0.0f, 0.0f));
                // With a source, depth is its depth plus 30 and width its width minus 32, for
                // example 600 and 1080 give 630 and 1048. Without one, the target width and
                // eaWidth are used.
                float edgeDepth = source != null ? source.depth + 30.0f : width;
                float edgeWidth = source != null ? source.width - 32.0f : eaWidth;
                if (EA.isEdgeValid(faceIndex, edgeDepth)) {
                    // collect the height of the stack below the target
                    if (height < 720.0f) {
                        for (E below = findMatchingElement(target, 1, 2); below != null; below = findMatchingElement(below, 1, 2)) {
                            height += below.height;
                            position.y -= below.height;
                        }
                    }
                    float floorY = Integer.parseInt(getFCode().substring(2, 6));
                    if (height == 720.0f && position.y == floorY) {
                        // The target takes the second neighbour slot, and the face code itself is
                        // passed in the open-mask position.
                        EA.createEdge(null, target, null, null, faceIndex, edgeWidth, height, edgeDepth, orientation, position, currentX, withUndo != 0, knots, target.rotationMask ^ 2, undo);
                    }
                }
            }
        }
        // Reached after any branch that did not return early. An early return leaves the edit
        // unposted, so no undo step appears. Otherwise the edit is closed, posted as one step and
        // the scene refreshed.
        if (withUndo != 0) {
            undo.end();
            System180.undoSupport.postEdit(undo);
            Appearances.refreshScene(true);
        }
    }

}
