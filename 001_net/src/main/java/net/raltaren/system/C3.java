/*
 * Describes a component type with no sizes of its own, labelled and keyed by its appearance code.
 * The label joins the localized TYPE.C3 text, the code as formatted by System180 and, if set, the
 * localized suffix. The key is a fixed underscore prefix, the formatted code and the raw suffix.
 * Both strings are cached; setSuffix, and setAppearance with bit 0x1 set, clear them so they
 * follow those changes.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class C3 extends Component2 implements Externalizable {
    private static final long serialVersionUID = 0l;
    /**
     * Only sets the code. In this class, restoreState is the one place a scene graph gets built.
     */
    public C3(){
        super();
        appearanceCode=0xA01;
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

    /*
     * Creates localized name...
     */
    @Override
    public String getLocalizedName(Locale l) {
        // An absent TYPE.C3 entry caches an empty label, and an absent suffix entry leaves a
        // trailing '-'.
        if (cachedLabel==null) {
            ResourceBundle bundle=ResourceBundle.getBundle("AT",l);
            String k;
            StringBuffer buff=new StringBuffer();
            try{
                k=bundle.getString("TYPE.C3");
                buff.append(k);
                buff.append('-');
                k=System180.formatAppearanceCode(appearanceCode);
                buff.append(k);
                if (suffix!=null) {
                    buff.append('-');
                    k=bundle.getString("SUFFIX."+suffix);
                    buff.append(k);
                }
            }catch (MissingResourceException e){
            }
            cachedLabel=buff.toString();
        }
        return cachedLabel;

    }
    @Override
    public String getKey() {

        if (cachedId==null){
            StringBuffer buffer=new StringBuffer("C3____________");
            buffer.append(System180.formatAppearanceCode(appearanceCode));
            if (suffix!=null){
                buffer.append(suffix);
            }
            cachedId=buffer.toString();
        }
        return cachedId;
    }
    @Override
    protected void restoreState(HashMap map, int controlCode) {


        // The shape count comes from variant, not controlCode.
        super.restoreState(map, variant);
    }
}
