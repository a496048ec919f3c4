/*
 * Builds a Java 3D component of four shapes. Shape 0 gets the looked-up main geometry and
 * appearance. Shapes 1 to 3 and a shadow quad are chosen from the height and turned by a random
 * angle. The constructor sets the fields, builds the graph, applies rotation and translation,
 * refreshes appearances and only then sets geometry, because both later steps index shapes[0] to
 * shapes[3]. Only option "PB0301" is accepted; adding or removing it changes the main appearance
 * and clears cachedId and cachedLabel so getKey and getLocalizedName rebuild. The height maps to
 * capacity 50, 75 or 100, and resize requests are ignored.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class FR extends Component2 implements Externalizable {

    private static final long serialVersionUID = 0;

    // number of shapes built into the scene graph
    protected int shapeCount2 = 4;

    /**
     * Set as the default suffix by the constructor; mapString returns this constant for an equal
     * key.
     */
    static final String SUFFIX_W = "W";

    /**
     * getLocalizedName tests the suffix against this constant with ==, so only this exact instance
     * selects the "FRB" type text; mapString hands back the constant for an equal string so the
     * reference test can match.
     */
    static final String SUFFIX_WB = "WB";

    // no-arg constructor for serialization
    public FR() {
    }

    /*
     * FR
     */
    public FR(float width, float height, float depth, AxisAngle4f rotation, Vector3f vector) {
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.rotation = rotation;
        this.position = vector;
        // Stored base code; refreshAppearance shows 2577 instead while "PB0301" is linked, without
        // changing this field.
        appearanceCode = 2561;
        // Must run before refreshAppearance and setShapeGeometry, which both index shapes[0] to
        // shapes[3]; shapeCount2 is 4, matching those indices.
        buildGraph(shapeCount2);
        // A null rotation or vector is skipped, leaving that part of the new Transform3D from
        // buildGraph at identity.
        if (rotation != null)
            transform.setRotation(rotation);
        if (vector != null) {
            transform.setTranslation(vector);
        }
        outerGroup.setTransform(transform);
        refreshAppearance();

        // Geometry for shape 0 is looked up by type name with -1 as the second argument; the
        // height-specific shapes are picked inside setShapeGeometry.
        this.setShapeGeometry(Appearances.getGeometry(getTypeName(), -1, this));

        // default suffix
        setSuffix(SUFFIX_W, null);
    }

    /*
     * Build Graph
     */
    @Override
    protected void buildGraph(int n) {
        setCapability(17);
        setCapability(1);

        transform = new Transform3D();

        outerGroup = new TransformGroup();
        outerGroup.setCapability(17);
        outerGroup.setCapability(18);

        // innerGroup is a child of outerGroup, so its own transform (the random turn set in
        // setShapeGeometry) is applied on top of the outer placement.
        innerGroup = new TransformGroup();

        innerGroup.setCapability(14);
        innerGroup.setCapability(12);
        innerGroup.setCapability(13);
        innerGroup.setCapability(17);
        innerGroup.setCapability(18);
        outerGroup.addChild(innerGroup);

        // content shapes: the first on the outer group, the rest on the inner group
        shapes = new Shape3D[n];
        for (int i = 0; i < n; i++) {
            shapes[i] = new Shape3D();
            shapes[i].setCapability(14);
            shapes[i].setCapability(15);
            shapes[i].setCapability(12);
            shapes[i].setCapability(13);

            // Shape 0 hangs directly on outerGroup and so is not affected by the random inner
            // rotation; shapes 1 to n-1 turn with innerGroup.
            if (i == 0) {
                outerGroup.addChild(shapes[i]);
            } else {
                innerGroup.addChild(shapes[i]);
            }
        }

        addChild(outerGroup);
    }

    /*
     * Add Option
     */
    @Override
    public void addOption(Option pOption, CompoundEdit ce) {
        // Any other option code is ignored entirely, including the call to super.addOption.
        if (pOption.getCode().equals("PB0301")) {
            if (links == null) {
                links = new ArrayList<Option>();
            }

            // Duplicates are rejected through contains (equals), so the option is linked at most
            // once.
            if (!links.contains(pOption)) {
                links.add(pOption);
                refreshAppearance();
                // Clearing both caches makes the next getKey and getLocalizedName append the new
                // option.
                cachedId = null;
                cachedLabel = null;
                super.addOption(pOption, ce);
            }
        }
    }

    /*
     * Remove Option
     */
    @Override
    public void removeOption(Option pOption, CompoundEdit ce) {
        // super.removeOption is reached whenever links exists, whether or not a matching entry was
        // found.
        if (pOption.getCode().equals("PB0301")) {
            if (links != null) {
                for (int i = 0; i < links.size(); i++) {
                    Option back = (Option) links.get(i);
                    if (back.equals(pOption)) {
                        links.remove(back);
                        refreshAppearance();
                        cachedId = null;
                        cachedLabel = null;
                    }
                }
                super.removeOption(pOption, ce);
            }
        }
    }

    /*
     * Update Appearance
     */
    @Override
    public void refreshAppearance() {
        // The local copy shadows the field, so the override below affects only what is shown; for
        // example a base of 2561 with "PB0301" linked renders with 2577.
        int appearanceCode = this.appearanceCode;
        if (links != null) {
            for (int i = 0; i < links.size(); i++) {
                Option option = (Option) links.get(i);
                if (option.getCode().equals("PB0301")) {
                    appearanceCode = 2577;
                }
            }
        }
        Appearance appearance = Appearances.getAppearance(getTypeName(), appearanceCode);
        shapes[0].setAppearance(appearance);
        // Shapes 1 to 3 always use shared appearances from Appearances, independent of the
        // appearance code.
        shapes[1].setAppearance(Appearances.partAppearance);
        shapes[2].setAppearance(Appearances.firstSubpartAppearance);
        shapes[3].setAppearance(Appearances.secondSubpartAppearance);
    }

    /*
     * Set Appearance
     */
    @Override
    public void setAppearance(int pCode, int mask, CompoundEdit ce) {
        // A request is dropped when mask bit 0 is set but pCode bit 0 is clear; for example mask 1
        // with pCode 2 returns here, mask 1 with pCode 3 passes, and mask 0 always passes.
        if ((mask & 1) == 1 && ((pCode & 1) == 0)) {
            return;
        } else {
            super.setAppearance(pCode, mask, ce);
        }
    }

    /*
     * Map String
     */
    @Override
    protected String mapString(String key) {
        // Returns the class constant for an equal key so later == comparisons against SUFFIX_W or
        // SUFFIX_WB succeed; any other key, or null, comes back unchanged.
        if (key != null) {
            if (key.equals(SUFFIX_W)) {
                return SUFFIX_W;
            } else if (key.equals(SUFFIX_WB)) {
                return SUFFIX_WB;
            }
        }
        return key;
    }

    /*
     * Resize
     */
    @Override
    public void resize(float width, float height, float depth) {
        // not acceptable
    }

    /*
     * Set Shape Geometry
     */
    @Override
    public void setShapeGeometry(Geometry pGeometry) {
        // main shape
        shapes[0].setGeometry(pGeometry);
        // inner contents rotate by a random angle
        Transform3D transform = new Transform3D();
        // The angle about the Y axis is drawn from 0 up to but not including pi on each call, so
        // the inner shapes and the shadow face a different way each time; key and label do not
        // depend on it.
        AxisAngle4f rotation = new AxisAngle4f(0, 1, 0, (float) (Math.random() * Math.PI));
        transform.setRotation(rotation);
        innerGroup.setTransform(transform);
        // Exact float comparisons: height 90 picks the "FR__50____" models, 120 the "FR__75____"
        // models, and any other height the "FR_100____" models, with ".1" and ".2" variants for
        // shapes 2 and 3.
        if (height == 90.0F) {
            shapes[1].setGeometry(Appearances.getGeometry("FR__50____", 0, "FR__50____"));
            shapes[2].setGeometry(Appearances.getGeometry("FR__50____" + ".1", 0, "FR__50____" + ".1"));
            shapes[3].setGeometry(Appearances.getGeometry("FR__50____" + ".2", 0, "FR__50____" + ".2"));
        } else if (height == 120.0F) {
            shapes[1].setGeometry(Appearances.getGeometry("FR__75____", 0, "FR__75____"));
            shapes[2].setGeometry(Appearances.getGeometry("FR__75____" + ".1", 0, "FR__75____" + ".1"));
            shapes[3].setGeometry(Appearances.getGeometry("FR__75____" + ".2", 0, "FR__75____" + ".2"));
        } else {
            shapes[1].setGeometry(Appearances.getGeometry("FR_100____", 0, "FR_100____"));
            shapes[2].setGeometry(Appearances.getGeometry("FR_100____" + ".1", 0, "FR_100____" + ".1"));
            shapes[3].setGeometry(Appearances.getGeometry("FR_100____" + ".2", 0, "FR_100____" + ".2"));
        }
        // The shadow quad is added to innerGroup, so it shares the random rotation; its size and
        // drop follow the same three height cases.
        if (height == 90.0F) {
            innerGroup.addChild(new ShadowGroup(new Point3f[] {
                    new Point3f(-8f, -96f, 38f),
                    new Point3f(-8f, -96f, 12f),
                    new Point3f(8f, -96f, 12f),
                    new Point3f(8f, -96f, 38f)}));
        } else if (height == 120.0F) {
            innerGroup.addChild(new ShadowGroup(new Point3f[] {
                    new Point3f(-8f, -115f, 41f),
                    new Point3f(-8f, -115f, 5f),
                    new Point3f(8f, -115f, 5f),
                    new Point3f(8f, -115f, 41f)}));
        } else {
            innerGroup.addChild(new ShadowGroup(new Point3f[] {
                    new Point3f(-9.5f, -144f, 52f),
                    new Point3f(-9.5f, -144f, 4f),
                    new Point3f(9.5f, -144f, 4f),
                    new Point3f(9.5f, -144f, 52f)}));
        }
    }

    public int getVariant() {
        // Same three height cases as setShapeGeometry: 90 gives 1, 120 gives 2, anything else
        // gives 3.
        return (height == 90.0F ? 1 : height == 120.0F ? 2 : 3);
    }

    /*
     * Size class 50 / 75 / 100 derived from the height
     */
    public int getCapacity() {
        // For example, a height of 100 falls through to the last case and reports 100, the same as
        // any height other than 90 or 120.
        return (height == 90.0F ? 50 : height == 120.0F ? 75 : 100);
    }

    /*
     * Get Localized Name
     */
    @Override
    public String getLocalizedName(Locale locale) {
        if (cachedLabel == null) {
            // getBundle sits outside the try, so a missing "AT" bundle throws its
            // MissingResourceException out of this method.
            ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
            StringBuffer buffer = new StringBuffer();
            try {
                String wbOrW = (suffix == SUFFIX_WB) ? "FRB" : "FR";
                // The label reads type text, "-FR-", capacity, "-VN", then each option's localized
                // name after a space, for example type text then "-FR-75-VN" for height 120.
                buffer.append(bundle.getString("TYPE." + wbOrW));
                buffer.append('-');
                buffer.append("FR");
                buffer.append('-');
                buffer.append(getCapacity());
                buffer.append('-');
                buffer.append("VN");
                if (links != null) {
                    for (int i = 0; i < links.size(); i++) {
                        Option mo = (Option) links.get(i);
                        String moCode = mo.getCode();
                        String moName = bundle.getString("OPTION." + moCode);
                        buffer.append(" " + moName);
                    }
                }
            } catch (MissingResourceException me) {
            }
            // If a bundle key is missing, the catch keeps whatever was appended so far and that
            // partial text is cached.
            cachedLabel = buffer.toString();
        }
        return cachedLabel;
    }

    /*
     * Get Key
     */
    @Override
    public String getKey() {
        if (cachedId == null) {
            // The key is "FR", the formatted capacity, eight underscores, "VN", the suffix if set,
            // then "|" and each option code; it is cached until an option change clears cachedId.
            StringBuffer buffer = new StringBuffer("FR");
            buffer.append(formatLength(getCapacity()));
            buffer.append("________");
            buffer.append("VN");
            if (suffix != null) {
                buffer.append(suffix);
            }
            if (links != null) {
                for (int i = 0; i < links.size(); i++) {
                    Option mo = (Option) links.get(i);
                    String moCode = mo.getCode();
                    buffer.append("|" + moCode);
                }
            }
            cachedId = buffer.toString();
        }
        return cachedId;
    }

    @Override
    protected void restoreState(HashMap table, int restoreVersion) {
        // Forwards shapeCount2 (4) as the second argument; the incoming restoreVersion is not used
        // here.
        super.restoreState(table, shapeCount2);
    }
}
