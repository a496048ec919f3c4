/*
 * Defines a component that shapes, names and tags itself from its width and depth. onPoints and
 * onList push template points outward by quadrant so the mesh follows the current dimensions, and
 * resize shifts the component afterwards. getKey and getLocalizedName both read width minus depth,
 * depth, the material code and the suffix, and each caches its string after the first call.
 * parseCode fills the component with a batch of child parts, and restoreState keeps the restore
 * level from dropping below minLevel.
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

public class B4 extends Component2 implements Externalizable {
    private static final long serialVersionUID = 0;

    /**
     * Lowest level restoreState passes on; a smaller requested level such as 0 or 1 is raised to
     * 2.
     */
    protected int minLevel=2;

    public B4() {
        super();
    }

    public B4(float width, float height, float depth,
            AxisAngle4f rotation, Vector3f position, int appearance) {
        super(width, height, depth, rotation, position, appearance);
        // Set only on this dimensional path; the no-argument constructor leaves initialized as the
        // superclass leaves it.
        initialized = true;

    }

    public void parseCode(String key, CompoundEdit ce) {
        reapplyAppearance();
        // Child count depends only on depth against Cabinet2.heightLimit: below it 4 parts are
        // added, at or above it 8.
        int portraits = (depth < Cabinet2.heightLimit) ? 4 : 8;
        for (int i = 0; i < portraits; i++) {
            FtiComponent mhw = new FtiComponent(5,0,16);
            // Each child is given this component's layer, and ce is passed to every addC call.
            mhw.setLayer(layer);
            addC(mhw, ce);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see net.raltaren.system.Component2#setAppearance(int, int,
     *      javax.swing.undo.CompoundEdit)
     */
    public void setAppearance(int materialCode, int mask, CompoundEdit c) {
        // The change is ignored when mask bit 1 is set and either mask bit 2 is clear or
        // materialCode has neither bit 2 nor bit 4 set. Example: mask 3 with materialCode 2 goes
        // through; mask 1, or mask 3 with materialCode 8, returns early; mask 2 always goes
        // through.
        if (((mask & 1) == 1)
                && ((mask & 2) == 0
                        || (materialCode & 6) == 0))
            return;
        super.setAppearance(materialCode, mask, c);
    }

    /*
     * (non-Javadoc)
     * 
     * @see net.raltaren.system.Component2#setShapeGeometry(javax.media.j3d.Geometry)
     */
    public void setShapeGeometry(Geometry g) {
        super.setShapeGeometry(g);
        // Runs after the superclass call so that shapes[1] ends with the B4_1 geometry whatever
        // super set there.
        shapes[1].setGeometry(Appearances.getGeometry("B4_1", 7, this));
    }

    /*
     * (non-Javadoc)
     * 
     * @see net.raltaren.system.Component2#onPoints(javax.vecmath.Point3f[],
     *      int)
     */
    public void onPoints(Point3f[] coords, int side) {
        // calc modifiers
        float d1 = (depth - 180) / 2;
        float d2 = (width - 180) / 2;
        float m = width - depth;
        // With d1 = (depth - 180) / 2, d2 = (width - 180) / 2 and m = width - depth, width 400 and
        // depth 300 give d1 60, d2 110 and m 100. Points with x or z exactly 0 match no branch and
        // stay put.
        for (int i = 0; i < coords.length; i++) {
            if (coords[i].x < 0 && coords[i].z < 0) {
                // In this quadrant the shift depends on how far out the point is: (-80, -80) moves
                // by d1 + m = 160 in x and d2 = 110 in z to (-240, -190), while (-50, -50) moves
                // by d1 + 22 = 82 and (d2 - m) + 22 = 32 to (-132, -82).
                coords[i].x -= coords[i].x < -70 ? (d1 + m) : d1 + 22;
                coords[i].z -= coords[i].z < -70 ? d2 : (d2 - m) + 22;
            } else if (coords[i].x > 0 && coords[i].z < 0) {
                coords[i].x += d1;
                coords[i].z -= d2;
            } else if (coords[i].x > 0 && coords[i].z > 0) {
                coords[i].x += d1;
                coords[i].z += d2;
            } else if (coords[i].x < 0 && coords[i].z > 0) {
                // Negative-x points here always take the larger d1 + m shift, as the outer points
                // of the negative-negative quadrant do.
                coords[i].x -= d1 + m;
                coords[i].z += d2;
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
        float d1 = (depth - 180) / 2;
        float d2 = (width - 180) / 2;
        float m = width - depth;
        // Applies the same quadrant shifts as onPoints to a list, changing each Point3f in place;
        // an element of another type fails the cast.
        for (int i = 0; i < coords.size(); i++) {
            Point3f p = (Point3f) coords.get(i);
            if (p.x < 0 && p.z < 0) {
                p.x -= p.x < -70 ? (d1 + m) : d1 + 22;
                p.z -= p.z < -70 ? d2 : (d2 - m) + 22;
            } else if (p.x > 0 && p.z < 0) {
                p.x += d1;
                p.z -= d2;
            } else if (p.x > 0 && p.z > 0) {
                p.x += d1;
                p.z += d2;
            } else if (p.x < 0 && p.z > 0) {
                p.x -= d1 + m;
                p.z += d2;
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see net.raltaren.system.Component2#resize(float, float, float)
     */
    public void resize(float width, float height, float depth) {
        super.resize(width, height, depth);
        // Uses the new depth and width arguments, not the fields: resizing to width 400 and depth
        // 300 translates by 150 in x and 200 in z.
        this.translate(depth / 2, 0, width / 2,null);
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
        // With bit 0x10 set only the five heights 360 to 720 in steps of 90 count, and any other
        // height returns false without the other bits being checked; comparisons are exact, so
        // 450.5 fails. Without 0x10, bit 0x100 or 0x1000 accepts any height.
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
        // The label is built on the first call, and later calls return the cached text even when
        // given a different locale.
        if (cachedLabel == null) {
            ResourceBundle rb = ResourceBundle.getBundle("AT", l);
            StringBuffer n = new StringBuffer();
            try {
                // type
                n.append(rb.getString("TYPE.B4"));
                n.append('-');
                // style
                n.append("FHI");
                n.append('-');
                // size
                n.append((int) (width - depth));
                n.append('/');
                n.append((int) depth);
                n.append('/');
                n.append((int) depth);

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
            // A missing bundle key stops the build at that point, and whatever text was appended
            // so far is cached as the label.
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
            b.append("B4");
            // Same size triple as the label, each passed through formatFourDigits, followed by the
            // material code and any suffix; the result is cached in cachedId after the first call.
            b.append(formatFourDigits(width - depth));
            b.append(formatFourDigits(depth));
            b.append(formatFourDigits(depth));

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
