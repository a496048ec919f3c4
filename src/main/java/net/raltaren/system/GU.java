/*
 * Models a bent part sized by height and depth, with width fixed at zero. Its geometry is
 * stretched to the diagonal between those sizes and tilted by the matching slope. getBendLength
 * and getAngleDegrees derive a length and an angle from depth and height. applyCoordinateList
 * reshapes the points in place with its own offsets of 2 and 30. Options are limited to PB0301,
 * and each change recolours the first shape and clears the cached key and label. resetAppearance
 * looks up its material under getNameWithIndex, which returns "D_" for every index.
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
import org.jogamp.vecmath.AxisAngle4d;
import org.jogamp.vecmath.Point3f;

public class GU extends Component2 implements Externalizable{

    private static final long serialVersionUID=0l;
    
    public GU(){
    }

    public GU(float height,float depth){
        super(0.0f,height,depth,null,null);
    }

    @Override
    public void addOption(Option option, CompoundEdit undo) {
        String optionId=option.getId();
        // Only PB0301 is accepted; other options are dropped silently.
        if(optionId.equals("PB0301")){
            if(options==null) options=new ArrayList();

            if(!options.contains(option)) {
                options.add(option);
                resetAppearance();
                key=null;
                cachedLabel=null;
                super.addOption(option,undo);
            }
        }
    }

    @Override
    public void removeOption(Option option, CompoundEdit undo) {
        String optionId=option.getId();
        // With a null list nothing is removed, and super.removeOption is skipped too.
        if(optionId.equals("PB0301"))
            if(options!=null){
                for(int x=0;x<options.size();x++){
                    Option o=options.get(x);
                    if(o.equals(option)) {
                        options.remove(o);
                        resetAppearance();
                        key=null;
                        cachedLabel=null;
                    }
                }
                super.removeOption(option,undo);
            }
    }

    @Override
    public void resetAppearance(){
        // PB0301 switches the first shape to 2577. Otherwise appearanceCode is used, looked up
        // under the name "D_".
        int appearanceType=appearanceCode;

        if(options!=null){
            for(int q=0;q<options.size();q++){
                Option option=options.get(q);
                String optionID=option.getId();
                if(optionID.equals("PB0301")) appearanceType=2577;
            }
        }
        Appearance newAppearance=AppearanceFactory.getAppearance(getNameWithIndex(0),appearanceType);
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
        super.setAppearance(appearanceRef,flags,undo);
    }

    @Override
    public String getNameWithIndex(int index){
        return "D_";
    }

    public float getBendLength(){
        double x=depth,y=height;
        double workSurface=0.75;
        double legVertRadius=15f;
        double constant=1.6;

        // Slope of the diagonal after taking 2 × 0.75 off the depth and 2 × 15 off the height;
        // both helpers share this ratio.
        double tanrt=(x-2.0*workSurface)/(y-2.0*legVertRadius);
        double angle=java.lang.Math.atan(tanrt);
        // Diagonal plus 30 for the two bend radii, minus an arc correction. Depth 301.5 and height
        // 330 give a 300-by-300 diagonal of 424.26 at 45 degrees, so about 424.26 + 30 - 0.36 =
        // 453.90.
        double length=java.lang.Math.sqrt(java.lang.Math.pow(x-2.0*workSurface,2.0)+
                java.lang.Math.pow(y-2.0*legVertRadius,2.0))+
                2.0*legVertRadius-
                2.0*(workSurface*constant)*(Math.sin(angle)-angle*Math.cos(angle));
        return (float)length;
    }

    public float getAngleDegrees(){
        double x=depth,y=height;
        double workSurface=0.75;
        double legVertRadius=15f;

        double tanrt=(x-2.0*workSurface)/(y-2.0*legVertRadius);
        // Same angle as getBendLength, converted to degrees; depth 301.5 and height 330 give 45.
        double angle=Math.atan(tanrt)*180.0/Math.PI;
        return (float)angle;
    }

    @Override
    public void applyCoordinateList(ArrayList coords,int geometryCount){
        // Zero when depth is 2, and then both rotations below are skipped.
        double angle=java.lang.Math.atan((depth-2.0f)/(height-30.0f));
        AxisAngle4d aa=new AxisAngle4d(1.0,0.0,0.0,angle);
        Transform3D tL=new Transform3D();
        tL.setRotation(aa);

        // Opposite turn. Applying it about the far pivot and then tL about the near one cancels
        // the rotation and leaves only a shift. So the section past z 135 keeps its direction
        // while the middle is tilted.
        aa=new AxisAngle4d(1.0,0.0,0.0,-angle);
        Transform3D _tL=new Transform3D();
        _tL.setRotation(aa);

        // Stretched length. Depth 302 and height 330 give 424.26 + 30 = 454.26, so offset is
        // 304.26.
        float l=(float)java.lang.Math.sqrt(
        		java.lang.Math.pow(depth-2.0f,2.0)+
                java.lang.Math.pow(height-30.0f,2.0))+30.0f;
        float l2=(float)java.lang.Math.sqrt(
        		java.lang.Math.pow(depth-1.45,2.0)+
                java.lang.Math.pow(height-30.0f,2.0))+30.0f;

        for(int x=0;x<coords.size();x++){
            Point3f _coord=(Point3f)coords.get(x);
            // Every test below uses this original z, so which sections a point belongs to is fixed
            // before it moves.
            float z=_coord.z;
            final float offset=l-150.0f;

            if(z>60.0f)
                _coord.z+=offset;

            if(angle!=0)
                if(!(z<135f)){
                    // The far pivot sits at 135 plus the stretch, where that section now starts.
                    _coord.z-=135.0f+offset;
                    _tL.transform(_coord); // transform using the negative matrix
                    _coord.z+=135.0f+offset;
                }

            if(angle!=0)
                if(z>15f){
                    // Points past z 15 tilt about the X axis through z 15.
                    _coord.z-=15f;
                    tL.transform(_coord);
                    _coord.z+=15f;
                }
        }
    }


    @Override
    public String getLocalizedName(Locale l){
        if(cachedLabel==null){
            ResourceBundle r=ResourceBundle.getBundle("AT",l);
            StringBuilder b=new StringBuilder();
            try{
                b.append(r.getString("TYPE.GU"));
                b.append('-');
                b.append("GU");
                b.append('-');
                // Height is truncated; depth keeps its fraction. Height 330 and depth 300.5 give
                // ...-GU-330/300.5-....
                b.append((int)height);
                int depthInt=(int)depth;
                b.append('/');
                if(depth!=depthInt){
                    b.append(depth);
                }
                else{
                    b.append(depthInt);
                }
                b.append('-');
                String productCode=System180.getProductCode(this.appearanceCode);
                b.append(productCode);

                if(options!=null){
                    for(int x=0;x<options.size();x++){
                        Option _o=options.get(x);
                        String name=_o.getId();
                        b.append(" "+r.getString("OPTION."+name));
                    }
                }
            }
            catch(MissingResourceException e){
                // The missing key's message is printed, and the partial label is still cached
                // below.
                System.out.println(e.getMessage());
            }
            cachedLabel=b.toString();
        }
        return cachedLabel;
    }

    @Override
    public String getPrefix(){
        if(key==null){
            StringBuilder sb=new StringBuilder("GU");
            // Height goes straight to padToFourDigits, without the int conversion used for depth.
            sb.append(padToFourDigits(height));
            int depthInt=(int)depth;
            sb.append(padToFourDigits(depthInt));
            // One truncated decimal digit of depth: 300.5 gives 3005 - 3000 = 5.
            if(depth!=depthInt){
                sb.append('.');
                int deci=(int)(depth*10f)-(depthInt*10);
                sb.append(deci);
            }
            padUnderscores(sb,14);
            sb.append(System180.getProductCode(appearanceCode));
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
