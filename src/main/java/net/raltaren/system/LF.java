/*
 * Models a part sized by width and depth whose option code can mark it as having holes. The
 * hasHoles flag is set by applyCodeOptions and saved and restored through the state map. It feeds
 * getDisplayWidth, which drives the vertex stretching in applyCoordinateList, the localized label
 * and the prefix key. The label and key are built once and kept in cachedLabel and key, so later
 * changes to hasHoles or the sizes reach them only if those fields are cleared.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.vecmath.Point3f;

public class LF extends Component2 implements Externalizable {
    private static final long serialVersionUID = 0L;
    
    protected int minCount = 2;
    protected OptionGroup frame;
    protected boolean hasHoles;
    
    public LF() {}
    /**
     * Builds a locked, non-individual part from width, depth and appearance code; height is not
     * touched. Groups are created before the geometry is built.
     */
    public LF(float w, float d, int aCode){
        individual = false;
        locked = true;
        this.width = w;
        this.depth = d;
        appearanceCode = aCode;
        initGroups(minCount);
        refreshAllGeometries();
    }
    
    @Override
    protected void initGroups(int min){
        super.initGroups(min);
    }
    
    public void applyCodeOptions(String codeStr, CompoundEdit edit){
        // Only the last six characters are inspected, so codeStr must be at least six long. Any
        // '2' among them turns hasHoles on, and its absence turns it off.
        String optionsStr = codeStr.substring(codeStr.length()-6);
        hasHoles = optionsStr.indexOf("2") != -1;
        if(individual){
            // Adds 4 shelf panels when depth is below S2.duplexDepth, otherwise 8, and only for
            // individual parts.
            int n = (depth < S2.duplexDepth) ? 4 : 8;
            for(int i=0;i<n;i++){
                C2 shelfPanel = new C2(5f, 0f, 16f);
                shelfPanel.setFaces(faces);
                addC(shelfPanel, edit);
            }
        }
    }
    
    @Override
    public void setAppearance(int m, int flags, CompoundEdit edit){
        // With bit 0 of flags set, the change is dropped unless bit 1 is also set and m has bit 1
        // or bit 2 on. For example, flags 1 returns at once, while flags 3 with m 2 reaches the
        // superclass.
        if((flags & 1) == 1){
            if(((flags & 2) == 0) || ((m & 6) == 0)){
                return;
            }
        }
        super.setAppearance(m, flags, edit);
    }
    
    protected float getDisplayWidth(){
        // Depth 690 with holes shows as 340 and depth 870 with holes as 430. Holes at any other
        // depth, or no holes, return depth unchanged.
        return (hasHoles && depth == 690) ? 340f :
            (hasHoles && depth == 870) ? 430f :
            depth;
    }
    
    @Override
    public String getNameWithIndex(int index){
        int flag = getOptionFlags();
        String baseStr = null;
        if(flag == 0){
            baseStr = "LF";
        }
        else{
            // A non-zero flag becomes binary text left-padded with zeros to three places, so flag
            // 5 gives "LBKD101", and index 2 turns it into "LBKD101_2". Flags of 8 or more produce
            // more digits.
            baseStr = Integer.toBinaryString(flag);
            baseStr = String.format("%3s", baseStr).replace(' ', '0');
            baseStr = "LBKD" + baseStr;
        }
        return (index > 0) ? baseStr+'_'+index : baseStr;
    }
    
    @Override
    public void applyCoordinateList(ArrayList pointList, int flags){
        // Vertices beyond ±50 on x move outward by half of display width minus 430, and vertices
        // beyond ±150 on z by half of width minus 720. For example, display width 340 gives deltaX
        // -45, so x 200 becomes 155 and x -200 becomes -155. Points inside the thresholds stay
        // put.
        float deltaX = (getDisplayWidth() - 430f)/2;
        float deltaZ = (width - 720f)/2;
        for(int i=0;i<pointList.size();i++){
            Point3f point = (Point3f) pointList.get(i);
            point.x += (point.x > 50f) ? deltaX : (point.x < -50f) ? -deltaX : 0f;
            point.z += (point.z > 150f) ? deltaZ : (point.z < -150f) ? -deltaZ : 0f;
        }
    }
    
    @Override
    public boolean canRotate(float degree, int method){
        return isSpecialMode(degree, method);
    }
    
    public static boolean isSpecialMode(float degree, int method){
        // Bit 0x10 wins first and accepts only the five listed angles. Otherwise bit 0x100 or
        // 0x1000 accepts any angle.
        if((method & 0x10) != 0){
            return (degree==360 | degree==450 | degree==540 | degree==630 | degree==720);
        }
        else if((method & 0x100) != 0){
            return true;
        }
        else if((method & 0x1000) != 0){
            return true;
        }
        return false;
    }
    
    @Override
    public String getLocalizedName(Locale locale){
        // Built on first use and then cached, so later calls return the first locale's text. A
        // missing resource key stops the appending, and the partial label is still cached.
        if(cachedLabel == null){
            ResourceBundle resBundle = ResourceBundle.getBundle("AT", locale);
            StringBuilder label = new StringBuilder();
            try {
                label.append(resBundle.getString("TYPE.LF"));
                label.append('-');
                label.append("FI");
                label.append('-');
                label.append((int)width);
                label.append('/');
                label.append((int)getDisplayWidth());
                label.append('-');
                label.append(resBundle.getString("MATERIAL." + System180.getProductCode(appearanceCode)));
                if(suffix != null){
                    label.append('-');
                    label.append(resBundle.getString("SUFFIX." + suffix));
                }
            }
            catch(MissingResourceException e) {  } // ignore
            cachedLabel = label.toString(); 
        }
        return cachedLabel;
    }
    
    @Override
    public String getPrefix(){
        if(key == null){
            // Key layout is "LF", padded width, padded display width, four underscores, product
            // code, then the suffix if there is one.
            StringBuilder sb = new StringBuilder("LF");
            sb.append(padToFourDigits(width));
            sb.append(padToFourDigits(getDisplayWidth()));
            sb.append("____");
            sb.append(System180.getProductCode(appearanceCode));
            if(suffix != null){
                sb.append(suffix);
            }
            key = sb.toString();
        }
        return key;
    }
    
    @Override
    protected HashMap getStateMap(){
        HashMap map = super.getStateMap();
        map.put(164, hasHoles);
        return map;
    }
    
    @Override
    protected void restoreState(HashMap map, int minCount){
        Object hasHolesObj = map.get(164);
        if(hasHolesObj instanceof Boolean){
            hasHoles = ((Boolean) hasHolesObj).booleanValue();
        }
        super.restoreState(map, Math.max(minCount, this.minCount));
        getOptionFlags();
    }
}
