/*
 * Models a part sized by height and depth and drawn with three shapes: a body whose appearance
 * comes from its name and code, a plain second shape, and a third shape filled with copies of a
 * scale geometry repeated up the height. Side state is a two-character suffix with one character
 * per side. The letter is B or D depending on the duplex flag, or V for variants that hasHole and
 * flipSide leave alone. Suffixes are canonicalized by adjustSuffix and then compared by reference.
 * Suffix changes rebuild geometry, and getName plus the option flags feed the geometry names,
 * prefix key and label.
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
import org.jogamp.java3d.Geometry;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;

public class LM extends Component2 implements Externalizable {
    private static final long serialVersionUID = 0L;
    protected int minCount = 3;
    
    protected OptionGroup frame;
    /**
     * Depth at or above this value makes a newly built part duplex. For example, depth 600 is
     * duplex and 599 is not.
     */
    public static int threshold = 600;
    
    static final String SUFFIX_NONE = "";
    static final String SUFFIX_B_LEFT = "B_";
    static final String SUFFIX_B_RIGHT = "_B";
    static final String SUFFIX_B_BOTH = "BB";
    static final String SUFFIX_D_LEFT = "D_";
    static final String SUFFIX_D_RIGHT = "_D";
    static final String SUFFIX_D_BOTH = "DD";
    static final String SUFFIX_V_LEFT = "V_";
    static final String SUFFIX_V_RIGHT = "_V";
    static final String SUFFIX_V_BOTH = "VV";
    
    /**
     * Picks D over B in suffixes and LM22 over LM11 as the base geometry name; saved under state
     * key 160.
     */
    boolean duplex = false;
    
    public LM() {}
    public LM(float h, float d, int aCode){
        individual = false;
        locked = true;
        this.height = h;
        this.depth = d;
        appearanceCode = aCode;
        initGroups(minCount);
        // Decided after the groups exist and before geometry loads, because every geometry name
        // goes through getName, which depends on duplex.
        setDuplex(!(depth < threshold));
        refreshAllGeometries();
    }
    
    @Override
    protected void initGroups(int i){
        super.initGroups(i);
    }
    
    @Override
    public String getDebugName(){ return "S"; }
    
    @Override
    public void resetAppearance(){
        
        // Only shape 0 gets a code-dependent appearance, keyed by its geometry name. Shape 2 is
        // null-checked here, while shapes 0 and 1 are assumed present.
        shapes[0].setAppearance(AppearanceFactory.getAppearance(getNameWithIndex(0), appearanceCode));
        shapes[1].setAppearance(AppearanceFactory.plainAppearance);
        
        if(shapes[2] != null){
            shapes[2].setAppearance(AppearanceFactory.plainAppearance);
        }
    }
    
    @Override
    public void setAppearance(int newCode, int flags, CompoundEdit edit){
        // With bit 0 of flags set, only calls that also carry bit 1 and a code with bit 1 or 2 on
        // reach the superclass.
        if((flags & 1) == 1){
            if(((flags & 2) == 0) || ((newCode & 6) == 0)){
                return;
            }
        }
        super.setAppearance(newCode, flags, edit);
    }
    
    @Override
    public void applyAppearance(Appearance appearance, int target){
        if(appearance == null){
            resetAppearance();
        }
        else{
            // Loops over all three shapes, so shape 2 must exist here.
            for(int i=0;i<minCount;i++){
                shapes[i].setAppearance(appearance);
            }
        }
    }
    
    @Override
    public void resize(float w, float h, float d, CompoundEdit edit) {
        // All-zero dimensions are ignored. Otherwise the part is translated up by half the new
        // height after resizing.
        if(w == 0 && h == 0 && d == 0) return;
        super.resize(w, h, d, edit);
        translate(0, h/2, 0, null);
    }
    
    @Override
    public void addOption(Option o, CompoundEdit edit){
        String optionID = o.getId();
        // A "KD" option is stored once in the local list and geometry is rebuilt before the
        // superclass sees it. "PB0301" is forwarded to every child and then recorded, but only
        // when a child group exists. Any other id never reaches the superclass.
        if(optionID.startsWith("KD")){
            if(options == null) options = new ArrayList();
            if(!options.contains(o)){
                options.add(o);
                refreshAllGeometries();
                super.addOption(o, edit);
            }
        }
        else if(optionID.equals("PB0301")){
            if(childGroup != null){
                Iterator iter = childGroup.getAllChildren();
                while(iter.hasNext()){
                    Component2 part = (Component2) iter.next();
                    part.addOption(o, edit);
                }
                super.addOption(o, edit);
            }
        }
    }
    
    @Override
    public void removeOption(Option o, CompoundEdit edit){
        String optionID = o.getId();
        // Mirrors addOption. A "KD" option is dropped from the list with a geometry rebuild,
        // "PB0301" is withdrawn from each child, and other ids are ignored.
        if(optionID.startsWith("KD")){
            if(options != null){
                for(int i=0;i<options.size();i++){
                    Option option = options.get(i);
                    if(option.equals(o)){
                        options.remove(option);
                        refreshAllGeometries();
                    }
                }
                super.removeOption(o, edit);
            }
        }
        else if(optionID.equals("PB0301")){
            if(childGroup != null){
                Iterator iter = childGroup.getAllChildren();
                while(iter.hasNext()){
                    Component2 part = (Component2) iter.next();
                    part.removeOption(o, edit);
                }
                super.removeOption(o, edit);
            }
        }
    }
    
    
    public void setFace(int face, boolean reversible){
        // faces keeps bits 4 and 8 of the value as given. The reversible swap then affects only
        // the suffix choice, turning 4 into 8 and 8 into 4 and keeping 12. After the swap, 4 picks
        // the right form, 8 the left and 12 both, with D letters when duplex; anything else clears
        // the suffix. For example, face 4, reversible and not duplex, stores faces 4 and suffix
        // "B_".
        faces = (face & 0xc);
        String str = "";
        if(reversible && face != 12){
            face = face ^ 0xc;
        }
        
        if(face == 4){
            str = duplex ? SUFFIX_D_RIGHT : SUFFIX_B_RIGHT;
        }
        else if(face == 8){
            str = duplex ? SUFFIX_D_LEFT : SUFFIX_B_LEFT;
        }
        else if(face == 12){
            str = duplex ? SUFFIX_D_BOTH : SUFFIX_B_BOTH;
        }
        setSuffix(str, null);
    }
    
    
    
    @Override
    public void setSuffix(String suffix, CompoundEdit edit){
        // null and "__" both mean no suffix. The canonical instance from adjustSuffix makes the
        // reference comparison below a real equality test, so an unchanged suffix skips the
        // rebuild.
        if(suffix == null || suffix.equals("__")){
            suffix = SUFFIX_NONE;
        }
        suffix = adjustSuffix(suffix);
        if(this.suffix != suffix){
            super.setSuffix(suffix, edit);
            refreshAllGeometries();
        }
    }
    
    public void setFaceSuffix(int targetFace, String targetSuffix, CompoundEdit edit){
        // Starts from the current two characters, or "__" when there is no suffix. Face 4 replaces
        // the first character and face 8 the second; for example, "B_" with face 8 and "B" gives
        // "BB". An all-underscore result becomes no suffix.
        String str = "__";
        if(this.suffix != null && this.suffix != SUFFIX_NONE){
            str = this.suffix;
        }
        if(targetFace == 4){
            str = targetSuffix + str.substring(1, 2);
        }
        else if(targetFace == 8){
            str = str.substring(0, 1) + targetSuffix;
        }
        if(str.equals("__")){
            str = SUFFIX_NONE;
        }
        str = adjustSuffix(str);
        if(this.suffix != str){
            super.setSuffix(str, edit);
            refreshAllGeometries();
        }
    }
    
    private void setDuplex(boolean value){
        // Called only from the constructor. Clearing key and cachedLabel forces the prefix and
        // label to be rebuilt. B forms switch to the D form on the same side, or back again, while
        // V and empty suffixes pass through.
        if(duplex != value){
            duplex = value;
            key = null;
            cachedLabel = null;
            
            if(duplex){
                suffix = suffix == SUFFIX_B_LEFT ? SUFFIX_D_LEFT :
                    suffix == SUFFIX_B_RIGHT ? SUFFIX_D_RIGHT :
                    suffix == SUFFIX_B_BOTH ? SUFFIX_D_BOTH : suffix;
            }
            else{
                suffix = suffix == SUFFIX_D_LEFT ? SUFFIX_B_LEFT :
                    suffix == SUFFIX_D_RIGHT ? SUFFIX_B_RIGHT :
                    suffix == SUFFIX_D_BOTH ? SUFFIX_B_BOTH : suffix;
            }
        }
    }
    
    public int getSideMod(Point3d intersect){
        // Face 4 reports 4 on the negative-z side, and face 8 reports 8 on the positive side.
        // Every other combination gives 0.
        int code = 0;
        boolean negativeZ = intersect.z < 0;
        if(faces == 4){
            code = negativeZ ? 4 : 0;
        }
        else if(faces == 8){
            code = negativeZ ? 0 : 8;
        }
        return code;
    }
    
    
    public boolean hasHole(Point3d intersect){
        // V suffixes and no suffix have no hole. Otherwise the first character answers for
        // negative z and the second for positive z, so "B_" gives true at z -1 and false at z 1.
        if(suffix == SUFFIX_V_LEFT | suffix == SUFFIX_V_RIGHT | suffix == SUFFIX_V_BOTH){
            return false;
        }
        boolean hasHole = false;
        if(suffix != null && suffix != SUFFIX_NONE){
            boolean negativeZ = intersect.z < 0;
            if(negativeZ){
                hasHole = !suffix.substring(0, 1).equals("_");
            }
            else{
                hasHole = !suffix.substring(1, 2).equals("_");
            }
        }
        return hasHole;
    }
    
    public void toggleFace(int tFace, CompoundEdit edit){
        // Only adds a side. From no suffix, face 4 gives the right form and face 8 the left. A
        // single opposite side becomes the both form in the same letter. A side already set, a
        // both suffix or any other tFace changes nothing.
        if(tFace == 4){
            if(suffix == SUFFIX_NONE){
                setSuffix(duplex ? SUFFIX_D_RIGHT : SUFFIX_B_RIGHT, edit);
            }
            else if(suffix == SUFFIX_B_LEFT){
                setSuffix(SUFFIX_B_BOTH, edit);
            }
            else if(suffix == SUFFIX_D_LEFT){
                setSuffix(SUFFIX_D_BOTH, edit);
            }
            else if(suffix == SUFFIX_V_LEFT){
                setSuffix(SUFFIX_V_BOTH, edit);
            }
        }
        else if(tFace == 8){
            if(suffix == SUFFIX_NONE){
                setSuffix(duplex ? SUFFIX_D_LEFT : SUFFIX_B_LEFT, edit);
            }
            else if(suffix == SUFFIX_B_RIGHT){
                setSuffix(SUFFIX_B_BOTH, edit);
            }
            else if(suffix == SUFFIX_D_RIGHT){
                setSuffix(SUFFIX_D_BOTH, edit);
            }
            else if(suffix == SUFFIX_V_RIGHT){
                setSuffix(SUFFIX_V_BOTH, edit);
            }
        }
    }
    
    
    public int getSideFace(Point3d intersect){
        return intersect.z < 0 ? 4 : 8;
    }
    
    
    public boolean flipSide(Point3d intersect, CompoundEdit edit){
        if(suffix == SUFFIX_V_LEFT | suffix == SUFFIX_V_RIGHT | suffix == SUFFIX_V_BOTH){
            return false;
        }
        
        boolean switchedOn = false;
        String str = suffix;
        if(str == null | str == SUFFIX_NONE){
            str = "__";
        }
        
        // Flips only the character for the clicked side. "_" becomes D or B according to duplex
        // and the method returns true; any letter becomes "_". For example, "B_" clicked at
        // negative z becomes "__", which setSuffix stores as no suffix, and the result is false.
        boolean negativeZ = intersect.z < 0;
        StringBuilder sb = new StringBuilder();
        if(negativeZ){
            // check current state and reverse
            if(str.substring(0, 1).equals("_")){
                sb.append(duplex ? "D" : "B");
                switchedOn = true;
            }
            else{
                sb.append("_");
            }
            sb.append(str.substring(1, 2));
            
        }
        else{
            sb.append(str.substring(0, 1));
            if(str.substring(1, 2).equals("_")){
                sb.append(duplex ? "D" : "B");
                switchedOn = true;
            }
            else{
                sb.append("_");
            }
        }
        setSuffix(sb.toString(), edit);
        return switchedOn;
    }
    
    @Override
    protected String adjustSuffix(String str) {
        // Returns the matching constant instance for any known suffix, so reference comparisons
        // work even for strings built at run time. Unknown strings and null come back unchanged.
        if(str != null){
            if(str.equals(SUFFIX_NONE)){
                str = SUFFIX_NONE;
            }
            else if(str.equals(SUFFIX_B_LEFT)){
                str = SUFFIX_B_LEFT;
            }
            else if(str.equals(SUFFIX_B_RIGHT)){
                str = SUFFIX_B_RIGHT;
            }
            else if(str.equals(SUFFIX_B_BOTH)){
                str = SUFFIX_B_BOTH;
            }
            else if(str.equals(SUFFIX_D_LEFT)){
                str = SUFFIX_D_LEFT;
            }
            else if(str.equals(SUFFIX_D_RIGHT)){
                str = SUFFIX_D_RIGHT;
            }
            else if(str.equals(SUFFIX_D_BOTH)){
                str = SUFFIX_D_BOTH;
            }
            else if(str.equals(SUFFIX_V_LEFT)){
                str = SUFFIX_V_LEFT;
            }
            else if(str.equals(SUFFIX_V_RIGHT)){
                str = SUFFIX_V_RIGHT;
            }
            else if(str.equals(SUFFIX_V_BOTH)){
                str = SUFFIX_V_BOTH;
            }
        }
        return str;
    }
    
    public String getName(){
        return duplex ? "LM22" : "LM11";
    }
    
    
    @Override
    public int getGeometryFlags(int i){
        // Shape 2 uses flags 1, matching how refreshAllGeometries loads it.
        if(i == 2){
            return 1;
        }
        return 7;
    }
    
    @Override
    public String getNameWithIndex(int index){
        String shapeStr = getName();
        int flag = getOptionFlags();
        // Option flags are added only for shapes 0 and 1, as "KD" plus binary padded to two
        // digits. For example, flag 1 on a non-duplex part gives "LM11KD01" and "LM11KD01_1",
        // while index 2 stays "LM11_2".
        if(flag != 0 && index < 2){
            String str = Integer.toBinaryString(flag);
            str = String.format("%2s", str).replace(' ', '0');
            shapeStr += "KD" + str;
        }
        return (index > 0) ? shapeStr+'_'+index : shapeStr;
    }
    
    
    @Override
    public Geometry[] createGeometry(int i, int flags){
        if(i == 2){
            // Scales are produced only for B or D suffixes; any other suffix returns null. For
            // example, height 360 gives MARGIN 90 and limit 90, so (360-180)/30+1 = 7 slots, which
            // the loop fills at -90, -60 and so on up to 90.
            Geometry[] triangularScales = null;
            if(suffix == SUFFIX_B_LEFT | suffix == SUFFIX_B_RIGHT | suffix == SUFFIX_B_BOTH |
                suffix == SUFFIX_D_LEFT | suffix == SUFFIX_D_RIGHT | suffix == SUFFIX_D_BOTH){
                Geometry scale = AppearanceFactory.loadGeometry(
                    getName()+"_2", getDefaultGeometryFlags() | 1, this);
                final float OFFSET = 30;
                final float MARGIN = OFFSET*2 + 30;
                float limit = height/2 - MARGIN;
                int numberOfScales = Math.max(0, (int)((height-MARGIN*2)/OFFSET) + 1);
                triangularScales = new Geometry[numberOfScales];
                int n = 0;
                for(float y = -limit;!(y > limit); y+=OFFSET){
                    triangularScales[n] = (Geometry) scale.cloneNodeComponent(false);
                    translateGeometry(triangularScales[n], 0, y, 0);
                    n++;
                }
            }
            return triangularScales;
        }
        else{
            return super.createGeometry(i, flags);
        }
    }
    
    
    @Override
    public void refreshAllGeometries(){
        shapes[0].setGeometry(AppearanceFactory.loadGeometry(getNameWithIndex(0), 7, this));
        shapes[1].setGeometry(AppearanceFactory.loadGeometry(getNameWithIndex(1), 7, this));
        
        // Old copies are removed first so that repeated refreshes don't stack, and shape 2 is
        // refilled for every suffix. Height 180 gives limit 0 and one copy at y 0; any height
        // below 180 gives none.
        shapes[2].removeAllGeometries();
        Geometry triangularScale = AppearanceFactory.loadGeometry(getNameWithIndex(2), 1, this);
        // one scale copy every OFFSET along the height, leaving MARGIN at both ends
        final float OFFSET = 30;
        final float MARGIN = OFFSET*2 + 30;
        float limit = height/2 - MARGIN;
        for(float y = -limit;!(y > limit); y+=OFFSET){
            Geometry geometry = (Geometry) triangularScale.cloneNodeComponent(false);
            translateGeometry(geometry, 0, y, 0);
            shapes[2].addGeometry(geometry);
        }
        
        
        // Runs last because shape 0's appearance is keyed by its current name, which can change
        // with duplex or options.
        resetAppearance();
    }
    
    
    @Override
    public void applyCoordinateList(ArrayList pointList, int flags){
        // Stretches a base of height 180 and depth 280. x beyond ±60 moves by half the depth
        // difference, x between 40 and 60 in magnitude moves by a fixed 20, and y moves only when
        // flags bit 2 is set. For example, depth 600 and height 360 give shifts of 160 and 90.
        float heightModifier = (height - 180)/2;
        float depthModifier = (depth - 280)/2;
        
        for(int i=0;i<pointList.size();i++){
            Point3f point = (Point3f) pointList.get(i);
            
            if(point.x > 60){
                point.x += depthModifier;
            }
            else if(point.x > 40){
                point.x += 20;
            }
            else if(point.x < -60){
                point.x -= depthModifier;
            }
            else if(point.x < -40){
                point.x -= 20;
            }
            
            if((flags & 2) != 0){
                point.y += point.y > 0 ? heightModifier : -heightModifier;
            }
        }
    }
    
    
    @Override
    public boolean canResize(float dimension, int mode){
        // Bit 0x10 allows only the listed sizes, 0x100 allows multiples of 30 from 90 to 1080
        // inclusive, and 0x1000 allows any multiple of 30. For example, 1110 fails under 0x100 but
        // passes under 0x1000.
        if((mode & 0x10) != 0){
            return (dimension==180 | dimension==270 | dimension==360
                | dimension==450 | dimension==540 | dimension==720);
        }
        else if((mode & 0x100) != 0){
            return !(dimension < 90 | dimension > 1080) && dimension % 30 == 0;
        }
        else if((mode & 0x1000) != 0){
            return (dimension % 30 == 0);
        }
        return false;
    }
    
    @Override
    public String getBaseName(){
        return "SV";
    }
    
    @Override
    public String getLocalizedName(Locale locale){
        if(cachedLabel == null){
            ResourceBundle resBundle = ResourceBundle.getBundle("AT", locale);
            StringBuilder label = new StringBuilder();
            try {
                label.append(resBundle.getString("TYPE.LM"));
                label.append('-');
                label.append(getBaseName());
                label.append('-');
                label.append((int)height);
                // A fractional depth is printed as a float, such as 288.5; a whole depth is
                // printed as an integer.
                int iDepth = (int) depth;
                label.append('/');
                if(depth != iDepth){
                    label.append(depth);
                }
                else{
                    label.append(iDepth);
                }
                label.append('-');
                label.append(resBundle.getString("MATERIAL." + System180.getProductCode(appearanceCode)));
                if(suffix != null && suffix != SUFFIX_NONE){
                    // Right-side forms reuse the left-side resource key, so each mirrored pair
                    // needs one entry.
                    String displaySuffix = suffix;
                    if(displaySuffix == SUFFIX_B_RIGHT){
                        displaySuffix = SUFFIX_B_LEFT;
                    }
                    else if(displaySuffix == SUFFIX_D_RIGHT){
                        displaySuffix = SUFFIX_D_LEFT;
                    }
                    label.append('-');
                    label.append(resBundle.getString("SUFFIX." + displaySuffix));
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
            StringBuilder sb = new StringBuilder();
            // No suffix and V suffixes lead with "S_", while B and D suffixes lead with "LM".
            sb.append((suffix == null | suffix == SUFFIX_NONE | suffix == SUFFIX_V_LEFT | suffix == SUFFIX_V_RIGHT | suffix == SUFFIX_V_BOTH) ? "S_" : "LM");
            sb.append(padToFourDigits(height));
            int iDepth = (int) depth;
            sb.append(padToFourDigits(iDepth));
            if(depth != iDepth){
                sb.append('.');
                // One decimal digit is kept. For example, depth 288.5 gives (int)2885.0 - 2880 =
                // 5, written as "288.5" after the padded whole part.
                int fraction = (int)(depth*10) - iDepth*10;
                sb.append(fraction);
            }
            padUnderscores(sb, 14);
            sb.append(System180.getProductCode(appearanceCode));
            if(suffix != null){
                // Right-side forms are written as their left counterpart, so mirrored parts share
                // one key.
                String displaySuffix = suffix == SUFFIX_B_RIGHT ? SUFFIX_B_LEFT :
                    suffix == SUFFIX_D_RIGHT ? SUFFIX_D_LEFT : suffix;
                sb.append(displaySuffix);
            }
            key = sb.toString();
        }
        return key;
    }
    
    @Override
    protected HashMap getStateMap(){
        HashMap map = super.getStateMap();
        map.put(160, duplex);
        return map;
    }
    
    @Override
    protected void restoreState(HashMap map, int minCount){
        // A missing value keeps the current flag; a non-Boolean value under key 160 throws
        // ClassCastException.
        Boolean duplexObj = (Boolean) map.get(160);
        if(duplexObj != null){
            duplex = duplexObj.booleanValue();
        }
        
        // The minCount argument is ignored, and the superclass always receives this part's own 3.
        super.restoreState(map, this.minCount);
        
        if(!System180.isNewerVersion(System180.currentVersion, "8.4.9.9")){
            depth = depth+8;
        }
        
        if(!System180.isNewerVersion(System180.currentVersion, "10.0.9.9")){
            locked = true;
            // center coordinate => left center
            translation.x += depth/2;
            translation.y += height/2;
            transform.setTranslation(translation);
            transformGroup.setTransform(transform);
        }
        getOptionFlags();
    }
    
    
    
}
