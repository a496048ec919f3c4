/*
 * Builds a side assembly out of child components and relays option, appearance and reset calls to
 * those children. buildParts picks one of two child layouts from the flag bits (0xa0 or 0x50),
 * places it on the right or left side according to FLAG_RIGHT, and then adds a foot part selected
 * by bit 1 or bit 2. The localized label and the prefix key are computed from flags, height, width
 * and the option list, cached in cachedLabel and key, and cleared when options are added or
 * removed. Only flags is saved in the state map, and after a restore the groups are rebuilt with
 * kind 0.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;

public class XKB extends Component2 implements Externalizable {
    
    private static final long serialVersionUID = 0L;
    
    // template
    protected int kind = 0;
    
    // associations
    public static final int FLAG_RIGHT = 1048576;
    public static final int FLAG_OTHER = 2097152;
    public static final int WIDTH_SMALL = 80;
    public static final int WIDTH_LARGE = 160;
    public static final int HEIGHT_SMALL = 80;
    public static final int HEIGHT_LARGE = 160;
    /**
     * Bits 1 and 2 select the foot, 0xa0 and 0x50 the main layout, and FLAG_RIGHT the side; flags
     * is also the basis of the label and key.
     */
    protected int flags = 0;
    protected boolean reverse = false;
    
    public XKB() {
    }
    
    public XKB(float width, float height, float carcassDepth, 
    int flags, boolean reverse) {

        // translate
        this.width = width;
        this.height = height;
        this.depth= carcassDepth;
        this.flags = flags;
        this.reverse = reverse;
        // appearanceCode is fixed at 2561 whatever the caller wants, and the parts are built with
        // face 0, an empty command and no edit.
        this.appearanceCode = 2561;
        
        // create the groups
        initGroups(kind);
        
        // build parts
        buildParts(0, "", null);
    }
    
    public void buildParts(int face, String cmd, CompoundEdit edit) {
        this.faces = face;

        // This local 2561 shadows the field, so the net children always get this code, even if the
        // field was changed.
        int appearanceCode = 2561;
        Component2 part;
		boolean rightSide;
        
        // build the geometry
        float half = depth / 2f;
        // dy is 2 only when depth is zero, and it lowers only the left-side top; height 900 on the
        // left with depth 0 gives boxYTop 681.
        float dy = (half == 0f) ? 2f : 0f;
		rightSide = ((flags & FLAG_RIGHT) != 0);
        
        // drawers
        if ((flags & 0xa0) != 0) {
            // calculate heights
            float box90 = ((flags & 1) != 0) ? height - 118f : height - 178f;
            float boxYTop = rightSide ? height - 217f : height - (217f + dy);
            
            // side panel
            part = new D_(width, box90 - 166f);
            part.setRotation(0f, rightSide ? 90 : -90, 0f);
            part.setTranslation(rightSide ? half :-half, boxYTop, 0f);
            part.individual = false;
            addC(part, edit);
            
            // side panel upper
            float rotatedLength = (float) Math.sqrt(Math.pow(width, 2d) * 2d);
            part = new D_(rotatedLength , box90 - 132f);         
            part.setRotation(0f, rightSide ? 45 : -45, 0f);
            part.setTranslation(rightSide ? half :-half, boxYTop, -width);      
            part.individual = false;            
            addC(part, edit);
            
            // drawer body
            part = new M_(box90);
            part.setRotation(0f, 0f, 90f);
            // With height 900 and box90 782 this part sits at y 70, offset by width plus half the
            // depth to the chosen side.
            part.setTranslation(rightSide ? width + half : -(width + half), height - (48 + box90), 0f);
            part.individual = false;            
            addC(part, edit);
            
            // net shelf
            for(int i = 0; i < 15; i++){
                part = new N2(0, appearanceCode);
                part.setRotation(0f, 0f, 90f);
                part.setTranslation(rightSide ? width + half : -(width + half), height - (51 + box90 + i * 2), 0);
                addC(part, edit);
            }
            // grid
            part = new N3(0, appearanceCode);
            part.setRotation(0f, 0f, 90f);
            part.setTranslation(rightSide ? width + half : -(width + half), height - (51 + box90 + (15 * 2)), 0);
            addC(part, edit);
        }
        
        // legs (panels)
        else if ((flags & 0x50) != 0) {
            double a, b ,c, d;
            // calculate side panel heights and angles
            float trapeziumHeight = height  - 247f;
            double boxRotated = Math.sqrt(112.5) + 15.0;
            double sideLength = width - boxRotated;
            float knotXHeight = trapeziumHeight + (168 - 15);
            //knot X
            a = (width - 15f * 2);
            b = Math.sqrt(Math.pow(a , 2) + Math.pow(knotXHeight - 2f, 2)); 
            double knotAngle = Math.atan(knotXHeight / a);
            c = Math.toDegrees(knotAngle);
            part = new KX((float)b + 15f * 2, (float)c);
            part.setRotation(0f, rightSide ? 90 : -90, 0f);
            part.setTranslation(rightSide ? half :-half, height - 49, 0f);
            part.individual = false;
            addC(part, edit);
            // side panel upper
            a = Math.sqrt(Math.pow(sideLength, 2d) * 2d);
            b = Math.sqrt(Math.pow(a, 2d) + Math.pow(trapeziumHeight, 2d));
            d = Math.atan(trapeziumHeight / a);
            c = Math.toDegrees(d);
            d = Math.acos(sideLength / b);
            float upper = (float) Math.toDegrees(d);
            d = Math.atan(b / trapeziumHeight);
            float lower = (float) Math.toDegrees(d);
            
            part = new GX((float) b + 15f * 2, (float) c, -upper, rightSide ? lower : -lower);
            part.setRotation(0f, rightSide ? 45 : -45, 0f);
            part.setTranslation(rightSide ? half :-half, height - 217f, -width);
            part.individual = false;
            addC(part, edit);
            // side panel lower
            float yKnot = (float) Math.sin(knotAngle) * 15f;
            float zKnot = (float) Math.cos(knotAngle) * 15f;
            float lowerLength = (width - 15f * 2) - yKnot;
            float lowerHeight = trapeziumHeight + zKnot;
            c = Math.sqrt(Math.pow(lowerHeight, 2d) + Math.pow(lowerLength, 2d));
            d = Math.atan(lowerHeight / lowerLength);
            float alpha = (float) Math.toDegrees(d);
            part = new GX((float) c + 15f * 2, alpha, -90f, 0f);
            part.setRotation(0f, rightSide ? 90 : -90, 0f);
            part.setTranslation(rightSide ? half :-half, height - 217f, 0f);
            part.individual = false;            
            addC(part, edit);           
        }
        
        // feet
        if ((flags & 1) != 0) {
            // panel
            part = new XKF(flags);
            part.setTranslation(rightSide ? half + width: -(half + width), 0f, 0f);
            addC(part, edit);
            part.update(0, 1);
        } else if ((flags & 2) != 0) {
            // bracket
            part = new XKR(75f, flags);
            part.setTranslation(rightSide ? half + width: -(half + width), 0f, 0f);
            addC(part, edit);
            // This child gets no translation, unlike the foot part added before it.
            addC(new CX("ISK_M8__807991VZ", 1), edit);
        }
    }
    
    
    @Override
    public void addOption(Option opt, CompoundEdit edit) {

        // Only the option with id "PB0301" is handled, and any other option is ignored entirely,
        // without a call to the superclass.
        if (opt.getId().equals("PB0301")) {
            if (options == null) {
                options = new ArrayList<>();
            }
            // A duplicate is not added again and the caches are kept, but the children below are
            // still given the option.
            if (!options.contains(opt)) {
                options.add(opt);
                // clear cached values
                key = null;
                cachedLabel = null;
                super.addOption(opt, edit);
            }
            // refresh the sub-component(s)
            if (childGroup != null) {
                Iterator iter = childGroup.getAllChildren();
                while (iter.hasNext()) {
                    Component2 next = (Component2) iter.next();
                    // N2 children that are not N3 get AppearanceFactory.optionKtl instead of the
                    // option passed in; every other child gets the option passed in.
                    if ((next instanceof N2) && !(next instanceof N3)) {
                        next.addOption(AppearanceFactory.optionKtl, edit);
                    } else {
                        next.addOption(opt, edit);
                    }
                }
            }
        }
    }
    
    @Override
    public void removeOption(Option opt, CompoundEdit edit) {
        opt.getId();
        // pass to the sub-component(s)
        if (childGroup != null) {
            Component2 next = null;
            Iterator iter = childGroup.getAllChildren();
            while (iter.hasNext()) {
                next = (Component2) iter.next();
                if ((next instanceof N2) && !(next instanceof N3)) {
                    next.removeOption(AppearanceFactory.optionKtl, edit);
                } else {
                    // remove the option
                    next.removeOption(opt, edit);
                }
            }
        }
        if (options != null) {
            // Each entry equal to opt is removed and both caches are cleared, and the superclass
            // is called even when nothing matched.
            for (int i=0; i<options.size(); i++) {
                Option next = options.get(i);
                if (next.equals(opt)) {
                    options.remove(next);
                    // clear cached values
                    key = null;
                    cachedLabel = null;
                }
            }
        }
        // call superclass
        super.removeOption(opt, edit);
    }
    
    @Override
    public void resize(float width, float height, float depth, CompoundEdit edit) {
        // prohibit custom size
    }
    
    @Override
    public void resetAppearance() {
        // This component resets no appearance of its own; only the children are reset.
        if (childGroup != null) {
            Iterator iter = childGroup.getAllChildren();
            while (iter.hasNext()) {
                Component2 next = (Component2) iter.next();
                next.resetAppearance();
            }
        }
    }
    
    @Override
    public void setAppearance(int code, int changeFlags, CompoundEdit edit) {
        // pass to the sub-component(s)
        if (childGroup != null) {
            Iterator iter = childGroup.getAllChildren();
            while (iter.hasNext()) {
                Component2 next = (Component2) iter.next();
                // Each child gets the code first, and only then does the superclass handle the
                // same code for this component.
                next.setAppearance(code, changeFlags, edit);
            }
        }
        // call superclass
        super.setAppearance(code, changeFlags, edit);
    }
    
    @Override
    public void applyAppearance(Appearance appearance, int changeFlags) {
        // pass to the sub-component(s)
        if (childGroup != null) {
            Iterator iter = childGroup.getAllChildren();
            while (iter.hasNext()) {
                Component2 next = (Component2) iter.next();
                next.applyAppearance(appearance, changeFlags);
            }
        }
    }
    
    @Override
    public String getNameWithIndex(int i) {
        // Always returns null, whatever index is given.
        return null;
    }
    
    @Override
    public void refreshAllGeometries() {
    }
    
    @Override
    public String getLocalizedName(Locale locale) {
        if (cachedLabel == null) {
            // compose the product label
            StringBuilder buf = new StringBuilder();
            try {
                ResourceBundle res = ResourceBundle.getBundle("AT", locale); //$NON-NLS-1$
                
                int side;
                
                // Side 3 is used for either 0xa0 bit, otherwise 1 with FLAG_RIGHT and 2 without,
                // giving the key suffix RL, R or L.
                side = ((flags & 0xa0) != 0 ? 3 : ((flags & FLAG_RIGHT) != 0 ? 1 : 2));
                buf.append(res.getString("TYPE.XKB" + (side == 1 ? "R" : (side == 2 ? "L" : "RL"))));
                buf.append(" ");
                buf.append(res.getString("TYPE.XKB_LEG_" + (((flags & 0x50) != 0 ? "K" : "D"))));
                buf.append(' ');
                
                // Height 900 and width 270 add "TS-K H:900 270/140/270" after the two localized
                // words.
                buf.append("TS-K H:");
                buf.append((int)height);
                buf.append(' ');
                buf.append((int)width);
                buf.append('/');
                buf.append(140);
                buf.append('/');
                buf.append((int)width);
            } catch (MissingResourceException e) {
                // On a missing bundle or key the message is printed and whatever was appended
                // before the failure is still cached as the label.
                System.out.println(e.getMessage());
            }
            cachedLabel = buf.toString();
        }
        return cachedLabel;
    }
  
	@Override
	public String getPrefix() {
		if (key == null) {
			// Layout is height, underscores to 14, product code, then foot (1 for a panel, 2
			// otherwise), leg (1 with 0x50), side as in the label, then "|" and each options id
			// in list order.
			StringBuilder buf = new StringBuilder("XKB270_140");
			// height
			buf.append(padToFourDigits(height));
			padUnderscores(buf, 14);
			// appearance
			buf.append(System180.getProductCode(appearanceCode));
			// foot style
			buf.append(((flags & 1) != 0) ? 1 : 2);
			// leg type
			buf.append(((flags & 0x50) != 0) ? 1 : 2);
            // side
            int side = ((flags & 0xa0) != 0 ? 3 : ((flags & FLAG_RIGHT) != 0 ? 1 : 2));
            // With flags 0x51 and FLAG_RIGHT the three digits are 1, 1, 1; with none of these bits
            // they are 2, 2, 2.
            buf.append(side);
			
			//options
			if (options != null) {
				for (int i=0; i < options.size(); i++) {
					String optionId = options.get(i).getId();
					buf.append("|" + optionId);
				}
			}
			// stored
			key = buf.toString();
		}
		return key;
	}

    @Override
    protected HashMap getStateMap() {
        HashMap map = super.getStateMap();
        // Only flags is added under 224; reverse and the layout of the child parts are not stored
        // here.
        map.put(224, flags);
        return map;
    }
	
	@Override
	protected void restoreState(HashMap map, int count) {
        // A missing entry leaves flags unchanged, and a value that is not an Integer makes the
        // cast throw; the superclass then restores with kind 0 instead of the given count.
        Integer num = (Integer) map.get(224);
		if (num != null) {
			flags = num.intValue();
		}
        super.restoreState(map, kind);
    }
}
