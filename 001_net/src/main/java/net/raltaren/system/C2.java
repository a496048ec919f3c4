/*
 * Describes a component type whose width, height and depth come from the constructor or from
 * restoreState; this class never changes them, because its resize and reapplyAppearance do
 * nothing. It builds two strings once and caches them: a localized label from the AT resource
 * bundle and a key from padded width and depth. Both strings end with the suffix when one is set.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class C2 extends Component2 implements Externalizable {

    private static final long serialVersionUID = 0l;
    /**
     * Sets only the three sizes. No scene graph is built, so transform, the groups and shapes stay
     * null until the inherited restoreState runs.
     */
    public C2 (float width, float height, float depth){
        this.width = width;this.height = height;this.depth = depth;
    }
    protected int variant=0;
    @Override
    public String getTypeName() {
        return null;
    }
    @Override
    public void resize(float dx, float dy, float dz) {
    }
    @Override
    public void reapplyAppearance(){

           }
    /**
     * Public no-argument constructor, which Externalizable needs so that readExternal can fill the
     * instance.
     */
    public C2(){

    }
    /*
     * Creates localized name...
     */
    @Override
    public String getLocalizedName(Locale l) {
        // The label is built once and then reused until cachedLabel is cleared. For example, width
        // 60.7 and height 20 give the bundle's TYPE.C2 text, then -FTI-, a fixed character, then
        // 60x20-VZ.
        if (cachedLabel==null) {
            // getBundle sits outside the try, so an absent AT bundle propagates as
            // MissingResourceException.
            ResourceBundle bundle=ResourceBundle.getBundle("AT",l);
            String k;
            StringBuffer buff=new StringBuffer();
            try{
                k=bundle.getString("TYPE.C2");
                buff.append(k);
                buff.append('-');
                k="FTI";
                buff.append(k);
                buff.append('-');
                k="\u00f8";
                buff.append(k);
                buff.append((int)width);
                buff.append('x');
                buff.append((int)height);
                buff.append('-');
                k="VZ";
                buff.append(k);
                if (suffix!=null) {
                    buff.append('-');
                    k=bundle.getString("SUFFIX."+suffix);
                    buff.append(k);
                }
            }catch (MissingResourceException e){
            }
            // An absent key ends the try early, and the cached label keeps only what came before
            // it. An absent SUFFIX entry leaves a trailing '-', and an absent TYPE.C2 entry leaves
            // an empty label.
            cachedLabel=buff.toString();
        }
        return cachedLabel;

    }
    @Override
    public String getKey() {
        // The key uses width and depth, not height, as four-character fields: width 60, depth 45
        // and no suffix give C2__60__45____VZ.
        if (cachedId==null){
            StringBuffer buffer=new StringBuffer("C2");
            buffer.append(Component2.formatFourDigits(width));
            buffer.append(Component2.formatFourDigits(depth));
            buffer.append("____");
            buffer.append("VZ");
            if (suffix!=null){
                buffer.append(suffix);
            }
            cachedId=buffer.toString();
        }
        return cachedId;
    }
    @Override
    protected void restoreState(HashMap map, int controlCode) {


        // Passes variant, not controlCode, so the rebuilt graph has variant shapes, which is 0
        // here.
        super.restoreState(map, variant);
    }
}
