/*
 * Lays out a frame across a run of stacked ES cubes and decorates it with child parts. layoutRun
 * walks neighbouring cubes and the stacks above them, collects the run into a list and reports
 * whether it fits. build then reads sizes and flags from a label and adds a JB bar and JR rails
 * through addC. With a CompoundEdit it also places XJ parts in each cube; without one it draws
 * markers and a distance text. Option, appearance and apply calls are forwarded to children in
 * subGroup, and width3, depth3, offset, vertical and mirrored are saved and restored under state
 * keys 169–173.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Text2D;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

public class JX extends ShapeNode implements Externalizable {
    private static final long serialVersionUID = 0L;
    /**
     * Graph kind, passed to initGraph and to super.restoreState.
     */
    protected int type = 0;
    /**
     * Frame sizes along y and z; build swaps the parsed width and depth into them when vertical is
     * set.
     */
    protected float width3;
    protected float depth3;
    /**
     * Added to half of width3 for the cm text in build, and to the downward y shift in onList when
     * flag 0x1000 is set.
     */
    protected float offset;
    protected boolean vertical;
    protected boolean mirrored;

    public JX() {
    }

    public JX(final float width, final float height) {
        this.locked = true;
        this.selectable = false;
        this.width = width;
        this.height = height;
        this.initGraph(this.type);
    }

    /**
     * Reads the hex digit at index 3 as value*90+180, so "A" gives 1080 and "0" gives 180. Null or
     * strings of 4 characters or fewer give 0, and a non-hex digit throws NumberFormatException.
     */
    public static float parseWidth(final String s) {
        if (s != null && s.length() > 4) {
            return Integer.valueOf(s.substring(3, 4), 16) * 90 + 180;
        }
        return 0.0f;
    }

    /**
     * Applies the same rule to the digit at index 2 and needs more than 3 characters; "4" gives
     * 540.
     */
    public static float parseDepth(final String s) {
        if (s != null && s.length() > 3) {
            return Integer.valueOf(s.substring(2, 3), 16) * 90 + 180;
        }
        return 0.0f;
    }

    public void setOffset(final float offset) {
        this.offset = offset;
    }

    /**
     * Collects cubes for a frame starting at cab and returns 2, 1 or -1; cubes are added to list
     * only on success. The walk checks each column's base cube, then adds ES cubes above it until
     * their summed height reaches targetHeight. It then moves sideways in direction flags & 0xC
     * while position stays below max. A blocking child, canAccept returning true or a failed
     * checkSlot aborts with -1.
     */
    public int layoutRun(AbstractCube cab, final int flags, final float targetHeight, final float max, float position, final ArrayList list, final CompoundEdit compoundEdit) {
        final ArrayList run = new ArrayList();
        float stackHeight = 0.0f;
        int direction;
        // direction is read in the update only after the body has set it. A side value of 0 ends
        // the walk after the first column.
        for (; cab instanceof ES && position < max; cab = ((direction == 0) ? null : Appearances.neighbor(cab, direction, direction ^ 0xC))) {
            if (cab.hasChildOfType(flags >> 8, TS.class)) {
                return -1;
            }
            if (cab.canAccept(this)) {
                return -1;
            }
            stackHeight = cab.height;
            // The base slot check uses mode 3 when this cube alone reaches targetHeight and 1
            // otherwise; cubes stacked above use mode 2.
            if (this.checkSlot(cab, flags, max - position, (stackHeight == targetHeight) ? 3 : 1) < 0) {
                return -1;
            }
            // The neighbour in direction 1 must not share connectState bits with flags >> 8, nor
            // hold a TS or XJ child in the masked slots.
            final AbstractCube adjacent = Appearances.neighbor(cab, 1, 1 << 1);
            if (adjacent != null) {
                if ((adjacent.connectState & flags >> 8) != 0x0) {
                    return -1;
                }
                if (adjacent.hasChildOfType(flags >> 8, TS.class)) {
                    return -1;
                }
                if (adjacent.hasChildOfType(flags & 0x3000, XJ.class)) {
                    return -1;
                }
            }
            run.add(cab);
            AbstractCube stacked = Appearances.neighbor(cab, 2, 1 << 0);
            // stackHeight must land exactly on targetHeight. If it overshoots, stacking goes on
            // until a non-ES cube, and the final test fails.
            for (; stacked instanceof ES && stackHeight != targetHeight; stackHeight += stacked.height, stacked = Appearances.neighbor(stacked, 2, 1 << 0)) {
                final int mode = 2;
                if (stacked.canAccept(this)) {
                    return -1;
                }
                if (this.checkSlot(stacked, flags, max - position, mode) < 0) {
                    return -1;
                }
                run.add(stacked);
            }
            // The first non-ES cube above the stack, if there is one, must not hold an XJ child.
            if (stacked != null && stacked.hasChildOfType(flags & 0x3000, XJ.class)) {
                return -1;
            }
            position += cab.width;
            direction = flags & 0xC;
        }
        // Only the last column's stackHeight is tested. Example: this.width 900, max 1200, and two
        // 450-wide columns that reach targetHeight with no ES cube beyond. position ends at 900,
        // below 1200 and equal to width, so the result is 2. Reaching max instead gives 1.
        if (position < max && stackHeight == targetHeight && position == this.width) {
            list.addAll(run);
            return 2;
        }
        if (stackHeight == targetHeight && !(position < max)) {
            list.addAll(run);
            return 1;
        }
        return -1;
    }

    /**
     * Returns 0 when cab has no XJ child in the flags & 0x3000 slots. It returns mode when that
     * child's depth5 equals mode and space fits the side's bound, and -1 otherwise.
     */
    public int checkSlot(final AbstractCube cab, final int flags, final float space, final int mode) {
        if (cab == null || !cab.hasChildOfType(flags & 0x3000, XJ.class)) {
            return 0;
        }
        final ShapeNode child = cab.findChild(flags, XJ.class);
        if (child instanceof XJ && ((XJ) child).depth5 == mode) {
            final int side = flags & 0xC;
            // Side 8 fits when space is at most slotX, and side 4 when space is at most width
            // minus slotY. With slotX 300, space 300 returns mode and space 301 returns -1.
            if (side == 8 && !(space > ((XJ) child).slotX)) {
                return mode;
            }
            if (side == 4 && !(space > ((XJ) child).width - ((XJ) child).slotY)) {
                return mode;
            }
        }
        return -1;
    }

    /**
     * label needs at least 6 characters, because its last six form the tail and index 5 is read.
     * The loop treats list as columns of cubes in bottom-to-top order, as layoutRun adds them.
     */
    public void build(final int direction, final String label, final ArrayList list, final CompoundEdit compoundEdit) {
        this.label = label;
        final float parsedDepth = parseDepth(label);
        final float parsedWidth = parseWidth(label);
        this.appearanceId = 8192;
        final String tail = label.substring(label.length() - 6);
        // A "B" in the tail suppresses the bar, and a "Z" makes the frame vertical, which swaps
        // the parsed width and depth.
        final boolean withBar = tail.indexOf("B") == -1;
        final boolean enabled = true;
        final boolean flipped = (this.slot & 0x1000) != 0x0;
        this.vertical = (tail.indexOf("Z") != -1);
        this.width3 = (this.vertical ? parsedDepth : parsedWidth);
        this.depth3 = (this.vertical ? parsedWidth : parsedDepth);
        final float halfWidth = this.width3 / 2.0f;
        final float halfDepth = this.depth3 / 2.0f;
        if (withBar) {
            // mirrored starts opposite to flipped and inverts again when index 5 of the label is
            // "0". It selects 180 for the bar's second rotation angle.
            this.mirrored = !flipped;
            if (label.substring(5, 6).equals("0")) {
                this.mirrored = !this.mirrored;
            }
            final JB bar = new JB(parsedDepth, parsedWidth, 8192);
            bar.setRotationDegrees(this.vertical ? 90 : 0, this.mirrored ? 180 : 0, 0.0f);
            bar.setTranslation(flipped ? -24.0f : 24.0f, Origin.y + halfWidth, Origin.z + halfDepth);
            bar.setSlot(this.slot);
            bar.onOptionChanged(label, null);
            this.addC(bar, compoundEdit);
            // With direction 4 the bar is shifted by width minus depth3, for example 900 - 1080 =
            // -180.
            if (direction == 4) {
                bar.shift(this.width - this.depth3, compoundEdit);
            }
        }
        float offsetZ = 0.0f;
        float filled = 0.0f;
        // remaining is the part of depth3 left for XJ offsets. From the second column on, it drops
        // by each new column's own width.
        int remaining = (int) this.depth3;
        for (int size = list.size(), j = 0; j < size; ++j) {
            int edges = 0;
            final AbstractCube cube = (AbstractCube) list.get(j);
            // filled == 0 marks the bottom of a column, which gets edge bit 0x1 and a "D" rail.
            if (filled == 0.0f) {
                edges |= 0x1;
                this.addRail(cube, filled, offsetZ, "D", compoundEdit);
                if (j != 0) {
                    remaining -= (int) cube.width;
                }
            }
            filled += cube.height;
            // The test uses exact float equality, so a column gets edge bit 0x2, a "U" rail and an
            // offsetZ step only when its heights sum to width3. offsetZ moves back by the next
            // column's width for direction 4 and forward by this column's width otherwise.
            if (filled == this.width3) {
                edges |= 0x2;
                this.addRail(cube, filled, offsetZ, "U", compoundEdit);
                if (j < size - 1) {
                    if (direction == 4) {
                        offsetZ -= ((AbstractCube) list.get(j + 1)).width;
                    } else {
                        offsetZ += cube.width;
                    }
                    filled = 0.0f;
                }
            }
            if (compoundEdit != null) {
                final XJ part = new XJ(cube.width, cube.height);
                part.setTranslation(0.0f, Origin.y + halfWidth, Origin.z + halfDepth);
                part.setSlot(this.slot);
                part.setTarget(this);
                part.setDepth(edges);
                if (direction == 4) {
                    // Example with 450-wide columns and depth3 600: remaining is 600, then 150, so
                    // the parts span 0–450 and 0–150. For direction 4 the second part spans
                    // 300–450.
                    part.setOffset((int) cube.width - Math.min(remaining, (int) cube.width), (int) cube.width);
                } else {
                    part.setOffset(0, Math.min(remaining, (int) cube.width));
                }
                cube.addC(part, compoundEdit);
            }
        }
        if (compoundEdit == null) {
            // The preview z shift is depth3 - width for a bar frame in direction 4, 0 for other
            // bar frames, and half of depth3 - width without a bar. With depth3 1080, width 900
            // and no bar, markerZ = 540 - 90 = 450.
            float shiftZ = 0.0f;
            if (withBar) {
                if (direction == 4) {
                    shiftZ = this.depth3 - this.width;
                }
            } else {
                shiftZ = (this.depth3 - this.width) / 2.0f;
            }
            final float markerZ = halfDepth - shiftZ;
            final Shape3D marker = new Shape3D(Appearances.getGeometry("JXM1", 4100, this), Appearances.markerAppearance);
            marker.setCapability(15);
            marker.setCapability(13);
            final Transform3D markerTransform = new Transform3D();
            markerTransform.setTranslation(new Vector3f(flipped ? -50.0f : 50.0f, halfWidth, markerZ));
            final TransformGroup markerGroup = new TransformGroup(markerTransform);
            markerGroup.addChild(marker);
            this.addNode(markerGroup);
            // With offset 0 and width3 900, the text reads "45.0 cm ".
            final float offsetCm = (this.offset + halfWidth) / 10.0f;
            final float textDrop = 180.0f;
            final Transform3D textTransform = new Transform3D();
            // The text is turned a quarter turn about Y, left or right according to flipped. It
            // sits 180 below the marker group and 20 to the side.
            textTransform.rotY(flipped ? -1.5707963267948966 : 1.5707963267948966);
            textTransform.setTranslation(new Vector3f(0.0f, -textDrop, flipped ? 20.0f : -20.0f));
            final TransformGroup textGroup = new TransformGroup(textTransform);
            final Text2D text2D = new Text2D(offsetCm + " cm ", new Color3f(1.0f, 0.2f, 0.2f), "SansSerif", 36, 0);
            text2D.setRectangleScaleFactor(1.0f);
            textGroup.addChild(text2D);
            markerGroup.addChild(textGroup);
            Shape3D endMarker;
            if (withBar) {
                endMarker = new Shape3D(Appearances.getGeometry("JXM2", 7, this), Appearances.markerAppearance);
            } else {
                endMarker = new Shape3D(Appearances.getGeometry("JXM3", 8199, this), Appearances.markerAppearance);
            }
            final Transform3D endTransform = new Transform3D();
            endTransform.setTranslation(new Vector3f(flipped ? -40.0f : 40.0f, halfWidth, markerZ));
            final TransformGroup endGroup = new TransformGroup(endTransform);
            endGroup.addChild(endMarker);
            this.addNode(endGroup);
        }
    }

    /**
     * Places a JR of the cube's width at height translationY, centred on the cube along z. It is
     * offset ±6 in x and turned 180 unless flipped. The rail gets materialOption after being
     * added, and only when the default material is 2577.
     */
    public void addRail(final AbstractCube abstractCube, final float translationY, final float translationZ, final String suffix, final CompoundEdit compoundEdit) {
        final boolean flipped = (this.slot & 0x1000) != 0x0;
        final float translationX = flipped ? -6.0f : 6.0f;
        final JR rail = new JR(abstractCube.width, suffix);
        rail.setRotationDegrees(0.0f, flipped ? 0 : 180, 0.0f);
        rail.setTranslation(translationX, Origin.y + translationY, Origin.z + translationZ + abstractCube.width / 2.0f);
        rail.setSlot(this.slot);
        this.addC(rail, compoundEdit);
        final boolean coated = Appearances.getDefaultMaterial() == 2577;
        if (coated) {
            rail.addOption(Appearances.materialOption, compoundEdit);
        }
    }

    @Override
    public void removeC(final ShapeNode shapeNode, final CompoundEdit compoundEdit) {
        super.removeC(shapeNode, compoundEdit);
    }

    @Override
    public void addOption(final Option option, final CompoundEdit compoundEdit) {
        // Only PB0301 is forwarded, and only to JR children. JX keeps no options itself, and other
        // codes are dropped.
        if (this.subGroup != null && option.getCode().equals("PB0301")) {
            final Iterator allChildren = this.subGroup.getAllChildren();
            while (allChildren.hasNext()) {
                final ShapeNode shapeNode = (ShapeNode) allChildren.next();
                if (shapeNode instanceof JR) {
                    shapeNode.addOption(option, compoundEdit);
                }
            }
        }
    }

    @Override
    public void removeOption(final Option option, final CompoundEdit compoundEdit) {
        if (this.subGroup != null && option.getCode().equals("PB0301")) {
            final Iterator allChildren = this.subGroup.getAllChildren();
            while (allChildren.hasNext()) {
                final ShapeNode shapeNode = (ShapeNode) allChildren.next();
                if (shapeNode instanceof JR) {
                    shapeNode.removeOption(option, compoundEdit);
                }
            }
        }
    }

    /**
     * Empty, so resize requests leave this frame unchanged.
     */
    @Override
    public void resize(final float newWidth, final float newHeight, final float newDepth, final CompoundEdit compoundEdit) {
    }

    @Override
    public void refreshAppearance() {
        // Forwards to every child in subGroup and does nothing before subGroup exists.
        if (this.subGroup != null) {
            final Iterator allChildren = this.subGroup.getAllChildren();
            while (allChildren.hasNext()) {
                ((ShapeNode) allChildren.next()).refreshAppearance();
            }
        }
    }

    @Override
    public void setAppearance(final int id, final int mask, final CompoundEdit compoundEdit) {
    }

    @Override
    public void onList(final ArrayList list, final int flags) {
        final float shiftY = (this.width3 - 720.0f) / 2.0f;
        // The y shift uses width3; the z shift uses width when flag 0x2000 is set and depth3
        // otherwise. Example: width3 900, offset 30 and flag 0x1000 turn y=-100 into
        // -100-(90+30)=-220, while y=100 becomes 190. Points within ±90 in y and ±65 in z stay.
        final float shiftZ = ((flags & 0x2000) != 0x0) ? ((this.width - 720.0f) / 2.0f) : ((this.depth3 - 720.0f) / 2.0f);
        for (int i = 0; i < list.size(); ++i) {
            final Point3f point3f = (Point3f) list.get(i);
            if (point3f.y > 90.0f) {
                point3f.y += shiftY;
            } else if (point3f.y < -90.0f) {
                point3f.y -= ((flags & 0x1000) != 0x0) ? (shiftY + this.offset) : shiftY;
            }
            if (point3f.z > 65.0f) {
                point3f.z += shiftZ;
            } else if (point3f.z < -65.0f) {
                point3f.z -= shiftZ;
            }
        }
    }

    @Override
    public void applyAppearance(final Appearance appearance, final int mode) {
        if (this.subGroup != null) {
            final Iterator allChildren = this.subGroup.getAllChildren();
            while (allChildren.hasNext()) {
                ((ShapeNode) allChildren.next()).applyAppearance(appearance, mode);
            }
        }
    }

    @Override
    public String getShapeName(final int index) {
        return null;
    }

    @Override
    public void rebuildGeometry() {
    }

    @Override
    public String getLocalizedName(final Locale locale) {
        return "JX";
    }

    @Override
    public String getBaseKey() {
        if (this.cachedKey == null) {
            final StringBuilder sb = new StringBuilder("JX");
            // Built from depth3 and then width3, each through padToFourDigits, followed by padTo
            // 14 and the material code.
            sb.append(padToFourDigits(this.depth3));
            sb.append(padToFourDigits(this.width3));
            padTo(sb, 14);
            sb.append(System180.materialCode(this.appearanceId));
            this.cachedKey = sb.toString();
        }
        return this.cachedKey;
    }

    @Override
    protected HashMap collectState() {
        // Adds keys 169–173 to the parent's state; restoreState reads the same keys back.
        final HashMap state = super.collectState();
        state.put(169, this.width3);
        state.put(170, this.depth3);
        state.put(171, this.offset);
        state.put(172, this.vertical);
        state.put(173, this.mirrored);
        return state;
    }

    @Override
    protected void restoreState(final HashMap state, final int kind) {
        // Missing or mistyped entries keep the current field value. kind is ignored, and type is
        // passed to super.
        final Object widthValue = state.get(169);
        if (widthValue instanceof Float) {
            this.width3 = (float) widthValue;
        }
        final Object depthValue = state.get(170);
        if (depthValue instanceof Float) {
            this.depth3 = (float) depthValue;
        }
        final Object offsetValue = state.get(171);
        if (offsetValue instanceof Float) {
            this.offset = (float) offsetValue;
        }
        final Object verticalValue = state.get(172);
        if (verticalValue instanceof Boolean) {
            this.vertical = (boolean) verticalValue;
        }
        final Object mirroredValue = state.get(173);
        if (mirroredValue instanceof Boolean) {
            this.mirrored = (boolean) mirroredValue;
        }
        super.restoreState(state, this.type);
    }
}
