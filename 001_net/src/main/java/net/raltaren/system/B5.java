/*
 * Extends B4 with a three-shape variant whose third shape shows whether the option coded PB0301 is
 * attached. Adding that option records it in links, adds Handle children and recolours the third
 * shape; removing it strips every Handle child and recolours again. refreshAppearance derives each
 * shape's appearance from appearanceCode and the links list, and setShapeGeometry calls it after
 * replacing all geometry, so geometry and colour are updated together. Naming and keys follow B4
 * with their own type and style codes, and restoreState always uses baseLevel.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.media.j3d.Geometry;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Vector3f;

public class B5 extends B4 implements Externalizable {
    private static final long serialVersionUID = 0l;
	/**
	 * Level used to build the graph in the constructor and, whatever level is requested, in
	 * restoreState. Its initializer runs after the implicit super() and before the constructor
	 * body, so buildGraph sees 3.
	 */
	protected int baseLevel=3;

    public B5() {
        super();
    }

    public B5(float width, float height, float depth,
            AxisAngle4f rotation, Vector3f position, int appearance) {
        // Fields are assigned before buildGraph and the geometry lookup below, both of which run
        // on this component.
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.rotation = rotation;
        this.position = position;
        this.appearanceCode = appearance;
        buildGraph(baseLevel);
        // Rotation and position are optional; a null leaves that part of transform unchanged.
        if (rotation != null) {
            transform.setRotation(rotation);
        }
        if (position != null) {
            transform.setTranslation(position);
        }

        outerGroup.setTransform(transform);

        // setShapeGeometry already ends with refreshAppearance, so the call that follows applies
        // the same appearances a second time.
        setShapeGeometry(Appearances.getGeometry(getTypeName(), -1, this));
        refreshAppearance();
    }

    /* (non-Javadoc)
     * @see net.raltaren.system.Component2#addOption(net.raltaren.system.Option, javax.swing.undo.CompoundEdit)
     */
    public void addOption(Option o, CompoundEdit c) {
        // Only the PB0301 option is handled; any other code returns without reaching
        // super.addOption. links is created on first use, and an option already in it by equals
        // adds nothing a second time.
        if (o.getCode().equals("PB0301")) {
            if (links == null) links = new ArrayList();
            if (!links.contains(o)) {
                links.add(o);
                // Refreshing right after the option enters links switches the third shape from
                // appearance 2561 to 2577.
                refreshAppearance();

                // one expanded part and one part carrying the option
                Handle h = new Handle(width - depth, 51, 2561);
                h.setExpanded(true);
                addC(h, null);
                
                h = new Handle(width - depth, 51, 2561);
                h.addOption(o, null);
                addC(h,null);
                
                super.addOption(o, c);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see net.raltaren.system.Component2#removeOption(net.raltaren.system.Option, javax.swing.undo.CompoundEdit)
     */
    public void removeOption(Option o, CompoundEdit c) {
        // Removal only acts on PB0301 while links exists; super.removeOption is then called
        // whether or not an equal entry was found.
        if (o.getCode().equals("PB0301")) {
            if (links != null) {
                for (int i = 0; i < links.size(); i++) {
                    Option old = (Option) links.get(i);
                    if (old.equals(o)) {
                        links.remove(old);
                        if (childGroup != null) {
                            Handle h = null;
                            Component2 child;
                            Enumeration children = childGroup.getAllChildren();
                            while (children.hasMoreElements()) {
                                child = (Component2) children.nextElement();
                                // Every Handle child is removed, not only the two that addOption
                                // created.
                                if (child instanceof Handle) {
                                	removeC(child,null);
                                }
                            }
                        }
                        // Recomputed after removal, so with no PB0301 left in links the third
                        // shape goes back to 2561.
                        refreshAppearance();
                    }
                }
                super.removeOption(o, c);
            }
        }
    }

    /* (non-Javadoc)
     * @see net.raltaren.system.Component2#refreshAppearance()
     */
    public void refreshAppearance() {
        // Default 2561; a single PB0301 entry anywhere in links switches it to 2577. shapes must
        // hold at least three entries for the lines below.
        int thAppearance = 2561;
        if (links != null) {
            for (int i = 0; i < links.size(); i++) {
                if (((Option) links.get(i)).getCode().equals("PB0301")) {
                    thAppearance = 2577;
                }
            }
        }

        String name = getTypeName();
        shapes[0].setAppearance(Appearances.getAppearance(name, appearanceCode));
        shapes[1].setAppearance(Appearances.fixedAppearance);
        shapes[2].setAppearance(Appearances.getAppearance(name, thAppearance));
    }

    /* (non-Javadoc)
     * @see net.raltaren.system.Component2#setShapeGeometry(javax.media.j3d.Geometry)
     */
    public void setShapeGeometry(Geometry g) {
        // Does not call B4.setShapeGeometry; shapes[0] takes g directly and the other two load the
        // B5_1 and B5_2 geometry.
        shapes[0].setGeometry(g);
        shapes[1].setGeometry(Appearances.getGeometry("B5_1", 7, this));
        shapes[2].setGeometry(Appearances.getGeometry("B5_2", 7, this));
        refreshAppearance();
    }

    /**
     * Checks if a specified div height is above standard.
     * @param height Height to check
     * @param styleCode Complementing style code
     * @return boolean <code>true</code> when height is above standard.
     */
    public static boolean isExtendedHeight(float height, int styleCode) {
        // Same rule as B4.isStandardHeight, but with bit 0x10 it also accepts 810 and 900; a 0x10
        // style with height 990 returns false even when 0x100 is also set.
        if ((styleCode & 0x10) != 0) {
            if ((height == 360) |
                    (height == 450) |
                    (height == 540) |
                    (height == 630) |
                    (height == 720) |
                    (height == 810) | 
                    (height == 900)) {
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
                n.append(rb.getString("TYPE.B5"));
                n.append('-');

                // style
                n.append("FHLIV");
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
            // Partial text is cached when a bundle key is missing, and the cached label is
            // returned for later locales too.
            cachedLabel = n.toString();
        }
        return cachedLabel;
    }

    /* (non-Javadoc)
     * @see net.raltaren.system.Component2#getKey()
     */
    public String getKey() {
        if (cachedId == null) {
            StringBuffer b = new StringBuffer();
            b.append("B5");
            // Key layout equals B4's with the B5 prefix, so otherwise identical B4 and B5 parts
            // differ only in their first two characters.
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

	protected void restoreState(HashMap attributes,int level) {
		// The level argument is ignored; state is always restored at baseLevel, and B4's clamp
		// with minLevel 2 passes 3 through.
		super.restoreState(attributes,baseLevel);
	}
}
