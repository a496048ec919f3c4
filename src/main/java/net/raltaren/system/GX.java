/*
 * Models a panel of a given width tilted by three angles in degrees, or a fixed item built from an
 * ID string with width zero. With width zero, getNameWithIndex and getLocalizedName return key,
 * and applyCoordinateList leaves points untouched. Otherwise the key and label are composed from
 * width, the angles and the options. resize does nothing, so size and angles come only from
 * construction or restoreState. getStateMap and restoreState carry the angles under keys 176 to
 * 178 beside the superclass state. As elsewhere, only the PB0301 option is accepted, and changes
 * clear the cached key and label.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.AxisAngle4d;
import org.jogamp.vecmath.Point3f;

/**
 * Panel with varying tilt
 */
public class GX extends Component2 implements Externalizable{

    private static final long serialVersionUID=0l;
    /**
     * Degrees, converted to radians in applyCoordinateList. rotationX and rotationY both turn
     * about the X axis at different pivots; rotationZ turns about Z.
     */
    float
            rotationX,
            rotationY,
            rotationZ;

    public GX(){
    }

    public GX(float width,float angleX,float angleY,float angleZ){

        // Width and angles are assigned before initGroups and refreshAllGeometries are called, so
        // anything those read sees the final values.
        this.width=width;

        rotationX=angleX;
        rotationY=angleY;
        rotationZ=angleZ;

        appearanceCode=2561;
        initGroups(shapeCount);
        refreshAllGeometries();
    }

    public GX(String ID){
        // Width stays zero, which marks this instance as ID-named. getPrefix returns this key
        // until add/removeOption nulls it; it is then rebuilt from the zero width.
        key=ID;
        appearanceCode=2561;
        initGroups(shapeCount);
        refreshAllGeometries();
    }

    @Override
    public void addOption(Option want, CompoundEdit undo) {
        String wantID=want.getId();
        // Options other than PB0301 are dropped without reaching the superclass.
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
        // A null list skips removal and super.removeOption alike.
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
    public String getNameWithIndex(int index) {
        // A zero width means the ID-string constructor was used, so the shape name is that ID.
        if(width==0f){
            return key;
        }

        return "GX";
    }

    @Override
    public void resetAppearance(){
        // PB0301 replaces appearanceCode with 2577 on shapes[0].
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
    public void resize(float dw, float dh, float dd, CompoundEdit undo) {
    }

    @Override
    public void applyCoordinateList(ArrayList coords,int geometryIndex){
        if(width!=0){
            double radiansPerDegree=Math.PI/180;

            AxisAngle4d AA=new AxisAngle4d(1.0,0.0,0.0,rotationX*radiansPerDegree);
            Transform3D T3D_X=new Transform3D();
            T3D_X.setRotation(AA);

            AA=new AxisAngle4d(1.0,0.0,0.0,rotationY*radiansPerDegree);
            Transform3D T3D_Y=new Transform3D();
            T3D_Y.setRotation(AA);

            AA=new AxisAngle4d(0.0,0.0,1.0,rotationZ*radiansPerDegree);
            Transform3D T3D_Z=new Transform3D();
            T3D_Z.setRotation(AA);

            for(int x=0;x<coords.size();x++){
                Point3f point=(Point3f)coords.get(x);
                float z=point.z;

                // Stretch beyond the 150 base width; width 150 gives zero, width 200 pushes points
                // past z 60 out by 50.
                float offset=width-150.0f;

                if(z>60.0f)
                    point.z+=offset;

                if(rotationY!=0f)
                    if(!(z<136f)){
                        point.z-=136.0f+offset;
                        T3D_Y.transform(point);
                        point.z+=136.0f+offset;
                    }

                // Points originally past z 91 turn about the Z axis through the origin, with no
                // pivot shift. They are lowered by 1 even when rotationZ is 0.
                if(z>91.0f){
                    if(rotationZ!=0f)
                        T3D_Z.transform(point);
                    point.z-=1f;
                }

                // The X tilt is last and pivots at z 15, turning every point beyond it, already
                // moved by the earlier steps.
                if(rotationX!=0f)
                    if(z>15f){
                        point.z-=15f;
                        T3D_X.transform(point);
                        point.z+=15f;
                    }
            }
        }
    }

    @Override
    public String getLocalizedName(Locale l){
        if(cachedLabel==null){
            ResourceBundle r=ResourceBundle.getBundle("AT",l);
            StringBuilder b=new StringBuilder();

            // ID-built panels show their key unchanged, with no localized text.
            if(width==0f){
                b.append(key);
            }
            else{
                try{
                    b.append(r.getString("TYPE.G_"));
                    b.append(' ');
                    // Example: width 150 with angles -0.5, 10 and 0 gives the TYPE.G_ text, then "
                    // 150 -0.5º 10º 0º ".
                    int whole=(int)width;
                    b.append(whole);
                    if(width!=whole){
                        b.append('.');
                        int deci=(int)(width*10f)-whole*10;
                        b.append(deci);
                    }
                    b.append(' ');
                    whole=(int)rotationX;
                    // An int of 0 carries no sign, so -0.5 would print as 0.5 without this. With
                    // it, rotationX -0.5 gives "-0.5".
                    if(whole==0 && rotationX<0f) b.append('-');
                    b.append(whole);
                    if(rotationX!=whole){
                        b.append('.');
                        int deci=Math.abs((int)(rotationX*10f)-whole*10);
                        b.append(deci);
                    }
                    b.append("\u00ba ");

                    whole=(int)rotationY;
                    b.append(whole);
                    if(rotationY!=whole){
                        b.append('.');
                        // Math.abs keeps the decimal digit positive: -10.5 gives whole -10 and
                        // digit |-105 + 100| = 5.
                        int deci=Math.abs((int)(rotationY*10f)-whole*10);
                        b.append(deci);
                    }
                    b.append("\u00ba ");

                    whole=(int)rotationZ;
                    b.append(whole);
                    if(rotationZ!=whole){
                        b.append('.');
                        int deci=Math.abs((int)(rotationZ*10f)-whole*10);
                        b.append(deci);
                    }
                    b.append("\u00ba ");
                }
                catch(MissingResourceException e){
                }
            }
            // Cached even when a resource key was missing partway.
            cachedLabel=b.toString();
        }
        return cachedLabel;
    }

    @Override
    public String getPrefix(){
        if(key==null){
            StringBuilder sb=new StringBuilder("GX");

            // Example: width 150 with angles -0.5, 10 and 0 gives GX_150_-0.5_10_0_ before
            // padUnderscores and the product code.
            sb.append('_');
            int whole=(int)width;
            sb.append(whole);
            if(width!=whole){
                sb.append('.');
                int deci=(int)(width*10f)-whole*10;
                sb.append(deci);
            }

            sb.append('_');
            whole=(int)rotationX;
            if(whole==0 && rotationX<0f) sb.append('-');
            sb.append(whole);
            if(rotationX!=whole){
                sb.append('.');
                int deci=Math.abs((int)(rotationX*10f)-whole*10);
                sb.append(deci);
            }

            sb.append('_');
            whole=(int)rotationY;
            sb.append(whole);
            if(rotationY!=whole){
                sb.append('.');
                int deci=Math.abs((int)(rotationY*10f)-whole*10);
                sb.append(deci);
            }

            sb.append('_');
            whole=(int)rotationZ;
            sb.append(whole);
            if(rotationZ!=whole){
                sb.append('.');
                int deci=Math.abs((int)(rotationZ*10f)-whole*10);
                sb.append(deci);
            }

            sb.append('_');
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

    @Override
    protected HashMap getStateMap(){
        HashMap map=super.getStateMap();
        // Integer keys 176 to 178 hold the angles as boxed Floats, which restoreState casts back.
        map.put(176,rotationX);
        map.put(177,rotationY);
        map.put(178,rotationZ);
        return map;
    }

    @Override
    protected void restoreState(HashMap map,int shapeCount){
        // A missing key leaves the current angle unchanged, so older state maps still restore.
        Float f=(Float)map.get(176);
        if(f!=null) rotationX=f.floatValue();

        f=(Float)map.get(177);
        if(f!=null) rotationY=f.floatValue();

        f=(Float)map.get(178);
        if(f!=null) rotationZ=f.floatValue();

        // The angles are set before the superclass restore runs, and the field shapeCount is
        // passed instead of the argument.
        super.restoreState(map,this.shapeCount);
    }
}
