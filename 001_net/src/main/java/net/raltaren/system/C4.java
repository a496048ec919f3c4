/*
 * Describes a component type with a constant key and a label that is only the localized TYPE.C4
 * text. Neither string uses size, appearance code or suffix, so clearing the caches rebuilds the
 * same values.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class C4 extends Component2 implements Externalizable {
	private static final long serialVersionUID = 0l;
    protected int variant=0;

    public C4(){

    }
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
        // An absent TYPE.C4 entry leaves an empty label, which is cached like any other.
        if (cachedLabel==null) {
            ResourceBundle bundle=ResourceBundle.getBundle("AT",l);

            StringBuffer buff=new StringBuffer();
            try{
                String k=bundle.getString("TYPE.C4");
                buff.append(k);
                }catch (MissingResourceException e){
            }
            cachedLabel=buff.toString();
        }
        return cachedLabel;

    }
    @Override
    public String getKey() {
        // The key is the same constant for every instance.
        if (cachedId==null){
            StringBuffer buffer=new StringBuffer("C4____________RS");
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
