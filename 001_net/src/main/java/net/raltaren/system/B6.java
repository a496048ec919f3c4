/*
 * Models a handed component whose suffix L or R selects mirrored geometry, names and point shifts.
 * getTypeName turns the suffix into B6_L or B6_R, and setShapeGeometry loads the matching
 * secondary shape from it. onPoints and onList stretch template points lying past a threshold of
 * 60 by how far depth exceeds 180 and width exceeds 270, with left and right swapping the z shifts
 * of the two positive-z quadrants. Labels and keys encode width minus depth to one decimal place
 * plus depth and are cached after the first call; restoreState keeps the level at least minLevel.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.media.j3d.Geometry;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class B6 extends Component2 implements Externalizable {
    private static final long serialVersionUID = 0;

    /**
     * Floor for restoreState, and the level the dimensional constructor builds the graph at.
     */
    protected int minLevel=2;
    /**
     * Handedness suffixes; as compile-time constants they are the same interned String instances
     * as the literals "L" and "R" used in the == tests in this class.
     */
    static final String SIDE_LEFT="L";
    static final String SIDE_RIGHT="R";  
    
    public B6() {
        super();
    }

    public B6(float width, float height, float depth,
            AxisAngle4f rotation, Vector3f position, int appearance) {
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.rotation = rotation;
        this.position = position;
        this.appearanceCode = appearance;
        // Graph is built at minLevel before the optional rotation and position are applied to
        // outerGroup.
        buildGraph(minLevel);
        if (rotation != null) {
            transform.setRotation(rotation);
        }
        if (position != null) {
            transform.setTranslation(position);
        }

        outerGroup.setTransform(transform);
	}

    public void parseCode(String key, CompoundEdit ce) {
        reapplyAppearance();
        // Unlike B4.parseCode this also refreshes appearance before adding the 4 or 8 children; in
        // a B7, which inherits this method, that refresh also colours the third shape.
        refreshAppearance();
        int portraits = (depth < Cabinet2.heightLimit) ? 4 : 8;
        for (int i = 0; i < portraits; i++) {
            FtiComponent mhw = new FtiComponent(5,0,16);
            mhw.setLayer(layer);
            addC(mhw, ce);
        }
    }
    
    /**
     * Returns the SIDE_LEFT or SIDE_RIGHT constant for an equal string, so later == comparisons
     * against "L" and "R" succeed for the result; any other value, including null, comes back
     * unchanged.
     */
    protected String mapString(String suffix) {
        if (suffix != null) {
            if (suffix.equals(SIDE_LEFT))
                return SIDE_LEFT;
            if (suffix.equals(SIDE_RIGHT))
                return SIDE_RIGHT;
        }
        return suffix;
    }
    /*
     * (non-Javadoc)
     * 
     * @see net.raltaren.system.Component2#setAppearance(int, int,
     *      javax.swing.undo.CompoundEdit)
     */
    public void setAppearance(int materialCode, int mask, CompoundEdit c) {
        // Same filter as B4: ignored when mask bit 1 is set and either mask bit 2 is clear or
        // materialCode has neither bit 2 nor bit 4 set.
        if (((mask & 1) == 1)
                && ((mask & 2) == 0
                        || (materialCode & 6) == 0))
            return;
        super.setAppearance(materialCode, mask, c);
    }

    public String getTypeName() {
        StringBuffer b = new StringBuffer("B6");
        // Compares by reference, so only a suffix that is the interned "L" gives B6_L; null, "R"
        // and every other string give B6_R.
        if (suffix == "L") {
            b.append("_L");
        } else {
            b.append("_R");
        }
        return b.toString();
    }

    public void setShapeGeometry(Geometry g) {
        super.setShapeGeometry(g);
        // Secondary geometry name follows handedness, for example B6_L_1.
        shapes[1].setGeometry(Appearances.getGeometry(getTypeName() + "_1", 7, this));
    }

    /*
     * (non-Javadoc)
     * 
     * @see net.raltaren.system.Component2#onPoints(javax.vecmath.Point3f[],
     *      int)
     */
    public void onPoints(Point3f[] coords, int side) {
        float d1 = depth - 180;
        float d2 = width - 270;
        // d1 is how far depth exceeds 180 and d2 how far width exceeds 270. Points with x or z
        // exactly 60, or with both below 60, are left as they are.
        for (int i = 0; i < coords.length; i++) {
            if (coords[i].x > 60 && coords[i].z < 60) {
                coords[i].x += d1;
            } else if (coords[i].x > 60 && coords[i].z > 60) {
                coords[i].x += d1;
                // The far corner takes the full d2 for L and d2 minus d1 otherwise; the quadrant
                // below does the reverse. Example: depth 300 and width 600 give d1 120 and d2 330,
                // so (100, 100) becomes (220, 430) for L and (220, 310) for R.
                if (this.suffix == "L") {
                    coords[i].z += d2;
                } else {
                    coords[i].z += d2 - d1;
                }
            } else if (coords[i].x < 60 && coords[i].z > 60) {
                if (this.suffix == "L") {
                    coords[i].z += d2 - d1;
                } else {
                    coords[i].z += d2;
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see net.raltaren.system.Component2#onList(java.util.ArrayList, int)
     */
    public void onList(ArrayList coords, int side) {
        // calc modifiers
        float d1 = depth - 180;
        float d2 = width - 270;
        // Same shifts as onPoints, applied in place to each Point3f in the list.
        for (int i = 0; i < coords.size(); i++) {
            Point3f p = (Point3f) coords.get(i);
            if (p.x > 60 && p.z < 60) {
                p.x += d1;
            } else if (p.x > 60 && p.z > 60) {
                p.x += d1;
                if (this.suffix == "L") {
                    p.z += d2;
                } else {
                    p.z += d2 - d1;
                }
            } else if (p.x < 60 && p.z > 60) {
                if (this.suffix == "L") {
                    p.z += d2 - d1;
                } else {
                    p.z += d2;
                }
            }
        }
    }

    /**
     * Checks if a specified div height is a standard height.
     * 
     * @param height
     *            Height to check
     * @param styleCode
     *            complementing style code
     * @return boolean <code>true</code> when this is a standard height
     */
    public static boolean isStandardHeight(float height, int styleCode) {
        // With bit 0x10 only 360, 450, 540, 630 and 720 pass and the other bits are not consulted;
        // without it, 0x100 or 0x1000 accepts any height.
        if ((styleCode & 0x10) != 0) {
            if ((height == 360) | (height == 450) | (height == 540)
                    | (height == 630) | (height == 720)) {
                return true;
            }
        } else if ((styleCode & 0x100) != 0) {
            return true;
        } else if ((styleCode & 0x1000) != 0) {
            return true;
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see net.raltaren.system.Component2#getLocalizedName(java.util.Locale)
     */
    public String getLocalizedName(Locale l) {
        if (cachedLabel == null) {
            ResourceBundle rb = ResourceBundle.getBundle("AT", l);
            StringBuffer n = new StringBuffer();
            try {
                // type
                n.append(rb.getString("TYPE.B6"));
                n.append('-');

                // style
                n.append("FEI");

                // size
                float w = (width - depth);
                // Rounds width minus depth to one decimal, so 413.14 becomes 4131 / 10f and can
                // match the 413.1 and 667.7 cases exactly; those add -M or -L after the style.
                w = Math.round(w * 10) / 10f;
                if (w == 413.1f) {
                    n.append("-M");
                } else if (w == 667.7f) {
                    n.append("-L");
                }
                n.append('-');
                // Width 713.1 and depth 300 give FEI-M-413.1/300, while width 700 gives
                // FEI-400.0/300, because the float is printed with its decimal.
                n.append(w);

                n.append('/');
                n.append((int) (depth));

                // appearance
                n.append('-');
                n.append(rb.getString("MATERIAL."
                        + System180.getMaterialCode(appearanceCode)));
                if (suffix != null) {
                    n.append('-');
                    n.append(rb.getString("SUFFIX" + "." + suffix));
                }
            } catch (MissingResourceException e) {
            }
            // Partial text is cached when a bundle key is missing, and later calls return it for
            // any locale.
            cachedLabel = n.toString();
        }
        return cachedLabel;
    }

    /*
     * (non-Javadoc)
     * 
     * @see net.raltaren.system.Component2#getKey()
     */
    public String getKey() {
        if (cachedId == null) {
            StringBuffer b = new StringBuffer();
            b.append("B6");
            int w = (int) (width);
            // w is width truncated to int, and the size part is formatted from w minus depth. A
            // fractional width adds a dot and its tenths digit: width 713.5 and depth 300 give
            // 413, then .5, since 7135 minus 7130 is 5.
            b.append(formatFourDigits(w - depth));
            if (width != w) {
                b.append('.');
                b.append((int) (width * 10) - w * 10);
            }
            b.append(formatFourDigits(depth));
            // Depth is written once here, where B4 writes it twice; padBuffer(b, 14) then runs
            // before the material code and suffix whether or not the decimal part was written.
            padBuffer(b, 14);
            b.append(System180.getMaterialCode(appearanceCode));
            if (suffix != null) {
                b.append(suffix);
            }
            cachedId = b.toString();
        }
        return cachedId;
    }

	@Override
	protected void restoreState(HashMap attributes,int level) {
		// Example: a requested level of 1 restores at 2, while 4 is passed through unchanged.
		super.restoreState(attributes,Math.max(level,minLevel));
	}
    
}
