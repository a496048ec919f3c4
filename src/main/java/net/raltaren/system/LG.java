/*
 * Represents a part known only by its width. Resizing and geometry refresh do nothing, and
 * setAppearance only prints its arguments in hex. appearanceCode is pinned to 65536 at
 * construction and again after restoring state.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

public class LG extends Component2 implements Externalizable {
    private static final long serialVersionUID = 0L;
    
    protected int minCount = 0;
    
    public LG(){}
    public LG(float w){
        this.width = w;
        appearanceCode = 65536;
    }
    
    @Override
    public void resize(float w, float h, float d, CompoundEdit edit) { }
    
    @Override
    public void setAppearance(int m, int flags, CompoundEdit edit){
        System.out.println(this+".setAppearance(m:0x"+Integer.toHexString(m)+", flags:0x"+Integer.toHexString(flags)+")");
    }
    
    @Override
    public void refreshAllGeometries(){
    }
    
    @Override
    public String getLocalizedName(Locale locale){
        // Cached after the first build; a missing resource key leaves the partial label cached.
        if(cachedLabel == null){
            ResourceBundle resBundle = ResourceBundle.getBundle("AT", locale);
            StringBuilder label = new StringBuilder();
            try {
                label.append(resBundle.getString("TYPE.LG"));
                label.append('-');
                label.append("GDL");
                label.append('-');
                label.append((int)width);
            }
            catch(MissingResourceException e) {  } // ignore
            cachedLabel = label.toString(); 
        }
        return cachedLabel;
    }
    
    @Override
    public String getPrefix(){
        if(key == null){
            // Key is "LG", eight underscores, the padded width and the product code, built once
            // and kept in key.
            StringBuilder sb = new StringBuilder("LG");
            sb.append("________");
            sb.append(padToFourDigits(width));
            sb.append(System180.getProductCode(appearanceCode));
            key = sb.toString();
        }
        return key;
    }
    
    @Override
    protected void restoreState(HashMap map, int minCount){
        super.restoreState(map, Math.max(minCount, this.minCount));
        // Set after the superclass restore so that a stored appearance code never replaces the
        // fixed one.
        appearanceCode = 65536;
    }
    
}
