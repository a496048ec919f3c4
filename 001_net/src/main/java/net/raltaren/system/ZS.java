/*
 * Part type whose appearance, key and label react to option PB0301, the only option code that
 * addOption and removeOption act on. Changing that link updates links, re-derives the appearance,
 * and clears cachedId and cachedLabel, which getKey and getLocalizedName rebuild lazily.
 * isValidSize holds the size rule: 210 to 600, narrowed by flag bits.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.media.j3d.Appearance;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class ZS extends Component2 implements Externalizable {
	private static final long serialVersionUID = 0L;
    /**
     * Suffix given by the sizing constructor; the no-argument constructor leaves suffix untouched.
     */
    static final String defaultType = "TT";
	
    public ZS() { }

    public ZS(
        float length, float width, float height,
        AxisAngle4f axisangle, Vector3f translation,
        int appearanceCode) {
    	super(
    		length,width,height,
            axisangle,translation,appearanceCode);
        suffix = defaultType;
    }

    public void adjustVertical(String suffix, CompoundEdit edit) {
        translate(0,height,0,edit);
    }
    
    public void addOption(Option option, CompoundEdit edit) {
        if (option.getCode().equals("PB0301")) {
            if (links==null) links = new ArrayList<Option>();
            // A duplicate is ignored, so super.addOption runs once per link.
            if (!links.contains(option)) {
                links.add(option);
                refreshAppearance();
                cachedId = null;
                cachedLabel = null;
                super.addOption(option,edit);
            }
        }
    }
    public void removeOption(Option option, CompoundEdit edit) {
        if (option.getCode().equals("PB0301")) {
            if (links!=null) {
                for (int i =0; i < links.size(); i++) {
                    Option opt = (Option)links.get(i);
                    if (opt.equals(option)) {
                        links.remove(opt);
                        refreshAppearance();
                        cachedId = null;
                        cachedLabel = null;
                    }
                }
                // Runs whenever links exists, even if the option was not found in it.
                super.removeOption(option,edit);
            }
        }
    }
    
    public void refreshAppearance() {
        int code = appearanceCode;
        if (links!=null) {
            for (int i =0; i < links.size(); i++) {
                Option opt = (Option)links.get(i);
                // A linked PB0301 swaps in 0x0a11 for display only; appearanceCode itself is
                // unchanged.
                if (opt.getCode().equals("PB0301")) code = 0x0a11;
            }
        }
        Appearance appearance = Appearances.a(getTypeName(),code);
        shapes[0].setAppearance(appearance);
    }

    public void setAppearance(int code, int bits, CompoundEdit edit) {
        // with bit 1 set, only pass on when bit 4 is set and the code has bit 1
        if ((bits&1) == 1) {
            // For example, bits 5 with code 3 passes, while bits 1, or bits 5 with code 2,
            // returns; bits without 1 always pass.
            if (((bits&4)==0) || ((code&1)==0)) return;
        }
        super.setAppearance(code,bits,edit); 
    }
   
    public void onPoints(Point3f[] p, int bit) {
        // The shift is half of the depth beyond 210. Depth 430 gives 110, so x 20 becomes 130, x
        // -20 becomes -130 and x 0 becomes -110; this applies only when bit 1 is set.
        float dist = (depth- 210)/2;
        for(int i=0;i<p.length;i++) {
            if ((bit & 1 ) != 0) p[i].x += (p[i].x > 0. ? dist:-dist);
        }               
    }
    
    public void resize(float length, float width, float height) {
        super.resize(length,width,height);
        translate(-height/2F, width, -length/2F,null);
    }
    
    public boolean canAccept(float value, int bit) {
    	return isValidSize(value,bit);
    }

    public static boolean isValidSize(float value, int bit) {
    	// Bits are checked in the order 0x10, 0x100, 0x1000, and the first one set decides: 0x10
    	// allows only 210, 340, 430 and 600, 0x100 allows multiples of 10, 0x1000 allows any value
    	// in range, and no bit gives false. For example, 350 passes with 0x100 but fails with
    	// 0x110.
    	if (value < 210F || value > 600F) return false;
        if ((bit & 0x10) != 0) {
        	return 
        		(value==210F)	| (value==340F)	|
        		(value==430F)	| (value==600F);
        } else if ((bit & 0x100) != 0) {
            if (value % 10F == 0F) return true;
        } else if ((bit & 0x1000) != 0) {
        	return true;
        }
        return false; 
    }
    
    protected String mapString(String oldSuffix) {
    	if (oldSuffix!=null && oldSuffix.equals("TT")) return "TT"; 
    	return oldSuffix;
    }
    
    public String getLocalizedName(Locale cLocale) {
        if (cachedLabel==null) {
            ResourceBundle bundle = ResourceBundle.getBundle("AT",cLocale);
            StringBuffer buf = new StringBuffer();
            try {
                // TYPE.ZSTT is chosen only when suffix is the same String object as the literal
                // "TT", as defaultType is. A missing bundle key ends the appending early.
                buf.append(bundle.getString((suffix=="TT") ? "TYPE.ZSTT":"TYPE.ZS"));
                buf.append('-');
                buf.append("GB2");
                buf.append('-');
                buf.append((int)depth);
                buf.append('-');
                buf.append(System180.a(appearanceCode));
                if (links!=null) {
                    for (int i=0;i<links.size();i++) {
                        String key = ((Option)links.get(i)).getCode();
                        buf.append(" "+bundle.getString("OPTION."+key));
                    }
                }
            } catch(MissingResourceException ex) {
            }
            // Cached regardless of cLocale, so later calls with another locale get this text until
            // an option change clears it.
            cachedLabel = buf.toString();
        } 
        return cachedLabel;
    }

    public String getKey() {
        if (cachedId==null) {
            StringBuffer buf = new StringBuffer("ZS");
            buf.append(formatFourDigits(depth));
            buf.append("________");
            buf.append(System180.a(appearanceCode));
            if (suffix!=null) buf.append(suffix);
            if (links!=null) {
                for (int i=0;i<links.size();i++) {
                    String key = ((Option)links.get(i)).getCode();
                    buf.append("|"+key);
                }
            }
            cachedId = buf.toString();
        }        
        return cachedId;
    }
    
}
