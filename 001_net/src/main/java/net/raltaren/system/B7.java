/*
 * Extends B6 with a third shape whose appearance reflects the PB0301 option, in left and right
 * variants named B7_L and B7_R. Adding that option records it in links and adds four suffixed
 * Handle children sized from width and from width minus depth; removing it strips every Handle
 * child. setShapeGeometry loads geometry for all three shapes and then calls refreshAppearance,
 * which colours them from appearanceCode and links. Point shifts, height checks, parseCode and
 * appearance filtering come from B6, and restoreState always uses sideLevel.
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

public class B7 extends B6 implements Externalizable {
    private static final long serialVersionUID = 0;
    
    /**
     * Used to build the graph and, whatever level is requested, for restoreState; B6's clamp then
     * passes 3 through.
     */
    protected int sideLevel=3;  
    
    public B7() {
        super();
    }

    public B7(float width, float height, float depth,
			AxisAngle4f rotation, Vector3f position, int appearanceCode) {
    	this.width = width;
    	this.height = height;
    	this.depth = depth;
    	this.rotation = rotation;
    	this.position = position;
    	this.appearanceCode = appearanceCode;
    	// The field initializers of B6 and B7 have run by now, so sideLevel is 3 here.
    	buildGraph(sideLevel);
    	if (rotation != null) {
    		transform.setRotation(rotation);
    	}
    	if (position != null) {
    		transform.setTranslation(position);
    	}    	
    	outerGroup.setTransform(transform);
    	
    	// getTypeName reads suffix, which this constructor does not assign, so the geometry chosen
    	// follows whatever suffix holds at this point; any value other than the interned "L"
    	// yields B7_R.
    	setShapeGeometry(Appearances.getGeometry(this.getTypeName(), -1, this));
    	refreshAppearance();
	}

	/*
     * (non-Javadoc)
     * 
     * @see net.raltaren.system.Component2#addOption(net.raltaren.system.Option,
     *      javax.swing.undo.CompoundEdit)
     */
    public void addOption(Option o, CompoundEdit c) {
        // Only PB0301 is handled; other options never reach super.addOption. An option already in
        // links by equals is skipped.
        if (o.getCode().equals("PB0301")) {
            if (links == null) links = new ArrayList();
            if (!links.contains(o)) {
                links.add(o);
                refreshAppearance();

                // expanded parts
                float w = Math.round(width * 10) / 10f;
                float op = depth;
                float v = Math.round((w - op) * 10) / 10f;
                // Each handle copies this component's suffix. The pair (v, 71) and (w, 72) is
                // added twice, first expanded and then carrying the option.
                Handle h = new Handle(v, 71, 2561);
                h.setSuffix(suffix, null);
                h.setExpanded(true);
                addC(h, null);
                h = new Handle(w, 72, 2561);
                h.setSuffix(suffix, null);
                h.setExpanded(true);
                addC(h, null);

                // parts carrying the option
                h = new Handle(v, 71, 2561);
                h.setSuffix(suffix, null);
                h.addOption(o, null);
                addC(h, null);
                h = new Handle(w, 72, 2561);
                h.setSuffix(suffix, null);
                h.addOption(o, null);
                addC(h,null);
                
                super.addOption(o, c);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see net.raltaren.system.Component2#removeOption(net.raltaren.system.Option,
     *      javax.swing.undo.CompoundEdit)
     */
    public void removeOption(Option o, CompoundEdit c) {
        // super.removeOption runs whenever links exists, even when no equal entry was found.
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
                                // Every Handle child is removed, including any that addOption did
                                // not create.
                                if (child instanceof Handle) {
                                	removeC(child, null);
                                }
                            }
                        }
                        refreshAppearance();
                    }
                }
                super.removeOption(o, c);
            }
        }
    }

	public void refreshAppearance() {
        // 2561 by default, 2577 once any PB0301 entry is in links; shapes[2] takes this value,
        // while shapes[1] always gets the fixed appearance.
        int pfApp = 2561;
        if (links != null) {
            for (int i = 0; i < links.size(); i++) {
                if (((Option) links.get(i)).getCode().equals(
                        "PB0301")) {
                    pfApp = 2577;
                }
            }
        }

        String name = getTypeName();
        shapes[0].setAppearance(Appearances.getAppearance(name, appearanceCode));
        shapes[1].setAppearance(Appearances.fixedAppearance);
        shapes[2].setAppearance(Appearances.getAppearance(name, pfApp));
    }

    public String getTypeName() {
        StringBuffer b = new StringBuffer("B7");
        // Reference comparison, so only the interned "L", such as the value B6.mapString returns,
        // selects B7_L.
        if (suffix == "L") {
            b.append("_L");
        } else {
            b.append("_R");
        }
        return b.toString();
    }
    
    @Override
    public void setShapeGeometry(Geometry geometry) {
    	// Does not call B6.setShapeGeometry; all three shapes are loaded here, for example with
    	// B7_R_1 and B7_R_2, and appearance is refreshed afterwards.
    	shapes[0].setGeometry(geometry);
    	shapes[1].setGeometry(Appearances.getGeometry(getTypeName() + "_1", 7, this));
    	shapes[2].setGeometry(Appearances.getGeometry(getTypeName() + "_2", 7, this));
    	refreshAppearance();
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
                n.append(rb.getString("TYPE.B7"));
                n.append('-');

                // style
                n.append("FEIV");

                // size
                float w = (width - depth);
                // Same one-decimal rounding and -M or -L tags as B6, following the style FEIV.
                w=Math.round(w*10)/10f;
                if(w==413.1f) {
                    n.append("-M");
                } else if(w==667.7f) {
                    n.append("-L");
                } 
                n.append('-');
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
            // Partial text is cached when a bundle key is missing, and the cached label serves
            // every later locale.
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
            b.append("B7");
            int w = (int) (width);
            // Same layout as B6's key under a B7 prefix: truncated width minus depth, an optional
            // tenths digit, depth, padBuffer(b, 14), then material code and suffix.
            b.append(formatFourDigits(w - depth));
            if (width != w) {
                b.append('.');
                b.append((int) (width * 10) - w * 10);
            }
            b.append(formatFourDigits(depth));
            padBuffer(b, 14);
            b.append(System180.getMaterialCode(appearanceCode));
            if (suffix != null) {
                b.append(suffix);
            }
            cachedId = b.toString();
        }
        return cachedId;
    }

	protected void restoreState(HashMap attributes,int level) {
		// Requested level is ignored in favour of sideLevel.
		super.restoreState(attributes,sideLevel);
	}
}
