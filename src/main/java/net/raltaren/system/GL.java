/*
 * Defines a straight component sized only by width. It bends its model and builds its catalogue
 * key and label from that width, the appearance code and its options. addOption and removeOption
 * act only on the option with id PB0301. Each change recolours the first shape and nulls the
 * cached key and cachedLabel, which getPrefix and getLocalizedName rebuild lazily on their next
 * call. applyCoordinateList reshapes the geometry's points in place.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

public class GL extends Component2 implements Externalizable{
    private static final long serialVersionUID=0l;

    static final String SUFFIX_H="H";

    /**
     * Public no-argument constructor, which Externalizable needs to create the object before its
     * state is read.
     */
    public GL(){
    }

    public GL(float width){
        super(width,0.0f,0.0f,null,null);
    }

    @Override
    public void addOption(Option want, CompoundEdit undo) {
        // Any option other than PB0301 is dropped here and never reaches super.addOption.
        String wantID=want.getId();
        if(wantID.equals("PB0301")){
            if(options==null) options=new ArrayList();

            if(!options.contains(want)) {
                options.add(want);
                resetAppearance();
                key=null;
                cachedLabel=null;
                super.addOption(want,undo);
            }
        }
    }

    @Override
    public void removeOption(Option remove, CompoundEdit undo) {
        String removeID=remove.getId();
        // A null option list skips super.removeOption too. A PB0301 that is absent from a non-null
        // list still reaches it.
        if(removeID.equals("PB0301"))
            if(options!=null){
                for(int x=0;x<options.size();x++){
                    Option o=options.get(x);
                    if(o.equals(remove)) {
                        options.remove(o);
                        resetAppearance();
                        key=null;
                        cachedLabel=null;
                    }
                }
                super.removeOption(remove,undo);
            }
    }

    @Override
    public void resetAppearance(){
        // Starts from the stored appearanceCode. A PB0301 anywhere in the list replaces it with
        // 2577, and only shapes[0] is updated.
        int appearanceType=appearanceCode;

        if(options!=null){
            for(int q=0;q<options.size();q++){
                Option option=options.get(q);
                String optionID=option.getId();
                if(optionID.equals("PB0301")) appearanceType=2577;
            }
        }
        Appearance newAppearance=AppearanceFactory.getAppearance(null,appearanceType);
        shapes[0].setAppearance(newAppearance);
    }

    /**
     * Apply appearance to appropriate shape(s).
     * @param appearanceRef the appearance to apply.
     * @param flags          the appearance flags
     */
    @Override
    public void setAppearance(int appearanceRef,int flags, CompoundEdit undo){
        // with flag 1 set, only apply when flag 4 is set and the appearance ref is odd
        if((flags&1)==1 && ((flags&4)==0 || (appearanceRef&1)==0))
            return;
        // Example: flags 5 with appearanceRef 3 gets here, while flags 5 with ref 2, or flags 1
        // with any ref, returned above.
        super.setAppearance(appearanceRef,flags,undo);
    }

    private float widthWithOffset(){
        return width + 28.9f;
    }

    @Override
    protected String adjustSuffix(String anySuffixString){
        if(anySuffixString!=null){
            // Returning the constant itself, rather than the equal argument, keeps the
            // suffix==SUFFIX_H reference tests in getLocalizedName true for an "H" held in a
            // separate String instance.
            if(anySuffixString.equals(SUFFIX_H))
                return SUFFIX_H;
        }
        return anySuffixString;
    }

    @Override
    public void applyCoordinateList(ArrayList coords,int geometryIndex){
        float degToRad=(float)Math.PI/(float)180.0;
        AxisAngle4f cutRotation=new AxisAngle4f(0.0f,1.0f,0.0f,degToRad*(-45.0f));

        for(int x=0;x<coords.size();x++){
            Point3f coord=(Point3f)coords.get(x);
            // Points at z 77 or beyond are rotated about a vertical axis through (0, 0, 77). The
            // code moves that axis to the origin, rotates, then moves back.
            if(!(coord.z<77.0f)){
                Transform3D t3d=new Transform3D();

                t3d.setTranslation(new Vector3f(0f,0f,-77.0f));
                t3d.transform(coord);

                t3d=new Transform3D();
                t3d.setRotation(cutRotation);
                t3d.transform(coord);

                t3d=new Transform3D();
                t3d.setTranslation(new Vector3f(0f,0f,77.0f));
                t3d.transform(coord);

            }

            // Tested after the rotation, so a point's rotated z decides the shift. Width 413.1
            // adds 323.1 and width 90 adds nothing.
            if(coord.z>43.0){
                coord.z+=width-90.0f;
            }
        }
    }

    @Override
    public String getLocalizedName(Locale l){
        // Built once and then cached. Later calls return the stored text for whatever Locale they
        // pass, until add/removeOption clears it.
        if(cachedLabel==null){
            ResourceBundle r=ResourceBundle.getBundle("AT",l);
            StringBuilder b=new StringBuilder();
            try{
                b.append(r.getString(suffix==SUFFIX_H?"TYPE.GLH":"TYPE.GL"));
                b.append('-');
                b.append(suffix==SUFFIX_H?"GEIH":"GEI");
                b.append('-');

                // Exact float comparison, so only widths of exactly 413.1f or 667.7f get the M- or
                // L- marker.
                b.append(width == 413.1f?"M-":(width == 667.7f?"L-":""));

                b.append(width);
                b.append('-');

                String productCode=System180.getProductCode(this.appearanceCode);
                b.append(productCode);

                b.append(' ');
                b.append(r.getString("TYPE.GEI"));

                if(options!=null){
                    for(int x=0;x<options.size();x++){
                        Option option=options.get(x);
                        String name=option.getId();
                        b.append(" "+r.getString("OPTION."+name));
                    }
                }
            }
            catch(MissingResourceException e){
            }
            // If a resource key is missing, the label stops at that key and the partial text is
            // still cached.
            cachedLabel=b.toString();
        }
        return cachedLabel;
    }

    @Override
    public String getPrefix(){
        if(key==null){
            StringBuilder sb=new StringBuilder("GL");
            int widthInInt=(int)width;
            sb.append(padToFourDigits(widthInInt));
            // Keeps one truncated decimal digit. Width 90.25 gives 902 - 900 = 2, so the key
            // continues ".2"; a whole width adds nothing.
            if(width!=widthInInt){
                sb.append('.');
                int deci=(int)(width*10f)-(widthInInt*10);
                sb.append(deci);
            }
            padUnderscores(sb,14);
            sb.append(System180.getProductCode(appearanceCode));
            if(options!=null){
                for(int x=0;x<options.size();x++){
                    Option option=options.get(x);
                    String name=option.getId();
                    sb.append("|"+name);
                }
            }
            key=sb.toString();
        }
        return key;
    }

}
