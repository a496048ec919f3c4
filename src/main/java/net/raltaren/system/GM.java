/*
 * Builds the same bent part as a width-only component, but sized by width and depth. The width
 * decides whether it is the H variant. resize sets the suffix from the new width, and that suffix
 * changes the label's type name and code and is appended to the prefix key. Options are limited to
 * PB0301. Adding or removing one recolours the first shape and nulls the cached key and label,
 * which getPrefix and getLocalizedName rebuild on demand.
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

public class GM extends Component2 implements Externalizable{
    private static final long serialVersionUID=0l;
    static final String SUFFIX_H="H";

    public GM(){
    }

    public GM(float width,float depth){
        super(width,0.0f,depth,null,null);
    }

    @Override
    public void addOption(Option want, CompoundEdit undo) {
        // Options other than PB0301 are ignored and never passed to the superclass.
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
        // With a null list nothing happens. Otherwise super.removeOption runs even when the option
        // was not in the list.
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
        // A PB0301 option overrides appearanceCode with 2577 for shapes[0] only.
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
     *
     * @param appearanceRef the appearance to apply.
     * @param type          the appearance flags
     */
    @Override
    public void setAppearance(int appearanceRef,int type, CompoundEdit undo){
        // with flag 1 set, only apply when flag 4 is set and the appearance ref is odd
        if((type&1)==1 && ((type&4)==0 || (appearanceRef&1)==0))
            return;
        super.setAppearance(appearanceRef,type,undo);
    }

    @Override
    protected String adjustSuffix(String anySuffixString){
        if(anySuffixString!=null){
            if(anySuffixString.equals(SUFFIX_H))
                return SUFFIX_H;
        }
        return anySuffixString;
    }

    @Override
    public void applyCoordinateList(ArrayList coords,int geometryIndex){
        float widthOffset=width;

        float cutAngle=(float)Math.PI/(float)180.0;
        AxisAngle4f AxisAngle=new AxisAngle4f(0.0f,1.0f,0.0f,cutAngle*(-45.0f));

        for(int x=0;x<coords.size();x++){
            Point3f _coord=(Point3f)coords.get(x);
            // Points at z 77 or more are turned -45 degrees about the vertical axis through (0, 0,
            // 77): shift, rotate, shift back.
            if(!(_coord.z<77.0f)){
                Transform3D T3D=new Transform3D();

                T3D.setTranslation(new Vector3f(0f,0f,-77.0f));
                T3D.transform(_coord);

                T3D=new Transform3D();
                T3D.setRotation(AxisAngle);
                T3D.transform(_coord);

                T3D=new Transform3D();
                T3D.setTranslation(new Vector3f(0f,0f,77.0f));
                T3D.transform(_coord);

            }

            // Uses the z left after the rotation. Points beyond 43 are pushed out by width - 90;
            // width 690 adds 600.
            if(_coord.z>43.0){
                _coord.z+=widthOffset-90.0f;
            }
        }
    }


    @Override
    public void resize(float width, float height, float depth, CompoundEdit undo) {
        super.resize(width,height,depth,undo);
        // Reads this.width as left by super.resize, not the argument. Below 1000 it clears the
        // suffix; 1000 or more sets SUFFIX_H.
        setSuffix(this.width<1000.0f?null:SUFFIX_H,null);
    }

    @Override
    public String getLocalizedName(Locale l){
        // Cached after the first build, so the Locale only matters until add/removeOption clears
        // cachedLabel.
        if(cachedLabel==null){
            ResourceBundle r=ResourceBundle.getBundle("AT",l);
            StringBuilder b=new StringBuilder();
            try{
                // Reference comparison, which holds because resize and adjustSuffix supply the
                // SUFFIX_H constant itself.
                b.append(r.getString(suffix==SUFFIX_H?"TYPE.GMH":"TYPE.GM"));
                b.append('-');
                b.append(suffix==SUFFIX_H?"GHEA":"GEA");
                // Rounds the difference to one decimal so that float error from the subtraction
                // cannot defeat the exact tests below. Width 1013.1 and depth 600 give 413.1, so
                // the label reads ...-M/600-1013.1-....
                float diff=(float)Math.round((width-depth)*10f)/10f;
                b.append('-');
                b.append(diff==413.1f?"M/":(diff==667.7f?"L/":""));
                // Depth is truncated to an int, while width is written as float text such as
                // 1013.1.
                b.append((int)depth);
                b.append('-');
                b.append(width);
                b.append('-');
                b.append(System180.getProductCode(this.appearanceCode));

                b.append(' ');
                b.append(r.getString("TYPE.GEA"));

                if(options!=null){
                    for(int x=0;x<options.size();x++){
                        Option _o=options.get(x);
                        String name=_o.getId();
                        b.append(" "+r.getString("OPTION."+name));
                    }
                }
            }
            catch(MissingResourceException e){
            }
            // A missing resource key leaves a partial label, and that partial label is cached too.
            cachedLabel=b.toString();
        }
        return cachedLabel;
    }

    @Override
    public String getPrefix(){
        if(key==null){
            StringBuilder sb=new StringBuilder("GM");
            int widthInInt=(int)width;
            sb.append(padToFourDigits(widthInInt));
            // Adds one truncated decimal: width 1013.1 gives 10131 - 10130 = 1, so ".1".
            if(width!=widthInInt){
                sb.append('.');
                int deci=(int)(width*10f)-(widthInInt*10);
                sb.append(deci);
            }
            padUnderscores(sb,14);
            sb.append(System180.getProductCode(appearanceCode));
            // The suffix, "H" for wide parts, comes before the option ids, so the two variants get
            // different keys.
            if(suffix!=null) sb.append(suffix);
            if(options!=null){
                for(int x=0;x<options.size();x++){
                    Option _o=options.get(x);
                    String name=_o.getId();
                    sb.append("|"+name);
                }
            }
            key=sb.toString();
        }
        return key;
    }

}
