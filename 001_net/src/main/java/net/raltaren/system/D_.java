/*
 * Models a disc part sized by height and depth, with a cached key and a cached localized label
 * built from those sizes, the appearance code and linked PB0301 options. Adding or removing such
 * an option recomputes the shape appearance and nulls both caches. computeArcLength and
 * getAngleDegrees derive the arc geometry from height and depth, and onList bends a vertex list in
 * place by that angle. restoreState lowers the depth by 4 for files older than the version it
 * checks.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.media.j3d.Appearance;
import javax.media.j3d.Transform3D;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Disc component; its key holds the height, the depth (one decimal),
 * the appearance code and the options.
 */
public class D_ extends C implements Externalizable {
  private static final long serialVersionUID = 0L;

  public D_(){}

  /**
   * Width is 0 and no rotation or translation is passed on.
   */
  public D_(float inHeight, float inDepth) {
    super(0.0f, inHeight, inDepth, null, null);
  }

  public D_(float inWidth, float inHeight, float inDepth, AxisAngle4f inRotation, Vector3f inTranslation) {
    super(inWidth, inHeight, inDepth, inRotation, inTranslation);
  }

  @Override
  public void addOption(Option o, CompoundEdit ce) {
    if (o.getCode().equals("PB0301")) {
      if (links==null) {
        links = new ArrayList();
      }
      if (!links.contains(o)) {
        links.add(o);
        refreshAppearance();

        cachedId = null;
        cachedLabel = null;

        super.addOption(o, ce);
      }
    }
  }

  /**
   * super.removeOption is called whenever links exists and the code is PB0301, even if no entry
   * matched.
   */
  @Override
  public void removeOption(Option o, CompoundEdit ce) {
    if (o.getCode().equals("PB0301")) {
      if (links!=null) {
        for (int i=0 ; i<links.size() ; i++) {
          Option op = (Option)links.get(i);
          if (op.equals(o)) {
            links.remove(op);
            refreshAppearance();

            cachedId = null;
            cachedLabel = null;
          }
        }
        super.removeOption(o, ce);
      }
    }
  }

  /**
   * Any linked PB0301 option replaces the appearance code with 2577 for the lookup; appearanceCode
   * itself is left unchanged.
   */
  @Override
  public void refreshAppearance(){
    int appCode = appearanceCode;
    if (links!=null) {
      for (int i=0 ; i<links.size() ; i++) {
        if (((Option)links.get(i)).getCode().equals("PB0301")) {
          appCode = 2577;
        }
      }
    }

    Appearance app = Appearances.getAppearance(getTypeName(), appCode);
    shapes[0].setAppearance(app);
  }

  @Override
  public void setAppearance(int fullCode, int mask, CompoundEdit ce) {
    // !! radius appeareance is neutral

    if ((mask&1)!=1 | ((mask&4)!=0 & (fullCode&1)!=0)) {
      super.setAppearance(fullCode, mask, ce);
    }

  }

  @Override
  public String getTypeName() {
    return "D_";
  }

  /**
   * Length of the replacement disc arc: the straight part between both ends,
   * plus both ends, minus a bevel correction depending on the arc angle.
   */
  public float computeArcLength() {
    double lTop = 15.0;
    double ldepth = 1.6;

    // Example: height 130 and depth 101.5 give a = atan(100/100), 45 degrees; the hypotenuse
    // 141.42 plus 30, minus 2.4*(0.7071-0.7854*0.7071) = 0.36, yields about 171.06. With depth 1.5
    // the angle is 0 and the length is |height-30|+30.
    double a =  Math.atan((this.depth-2.0*0.75)/(this.height-2.0*lTop));

    return(float)(Math.sqrt(Math.pow(this.depth-2.0*0.75, 2)+Math.pow(this.height-2.0*lTop, 2))+2.0*lTop-2.0*(0.75*ldepth)*(Math.sin(a)-a*Math.cos(a)));
  }

  public float getAngleDegrees() {
    double a =  Math.atan((this.depth-2.0*0.75)/(this.height-2.0*15.0));

    return(float)(a*180d/Math.PI);
  }


  @Override
  public void onList(ArrayList l, int inLType) {
    double angle =  Math.atan((this.depth-2.f)/(this.height-2.f*15.f));

    //transf to 15
    AxisAngle4d rotation = new AxisAngle4d(1.f, 0.f, 0.f, angle);
    Transform3D rotationTransform = new Transform3D();
    rotationTransform.setRotation(rotation);

    //transf to 135
    AxisAngle4d irotation = new AxisAngle4d(1.f, 0.f, 0.f, -angle);
    Transform3D irotationTransform = new Transform3D();
    irotationTransform.setRotation(irotation);

    // Example: height 130 and depth 102 give lTop = 141.42 + 30 = 171.42, so lOffset below is
    // 21.42.
    float lTop = (float)Math.sqrt(Math.pow(this.depth-2.f, 2)+Math.pow(this.height-2.f*15.f, 2))+2.f*15.0f;
    float lBottom = (float)Math.sqrt(Math.pow(this.depth-1.45, 2)+Math.pow(this.height-2.f*15.f, 2))+2.f*15.0f;

    for(int i=0 ; i<l.size() ; i++) {
      Point3f ver = (Point3f)l.get(i);
      // Points are changed in place, and every test below uses this original z: with the numbers
      // above, a vertex at z 100 moves to 121.42, skips the counter-rotation and is then turned 45
      // degrees about the x axis around z 15.
      float z = ver.z;

      //offset
      float largeurcoffret = 150.f;
      float lOffset = lTop-largeurcoffret;
      if (z>60) {
        ver.z+=lOffset;
      }

      //counter-rotate from 135
      if (angle!=0) {
        // Vertices from z 135 on are turned back by the angle about the x axis, around the shifted
        // pivot 135+lOffset.
        if (!(z<135)) {
          ver.z -= 135+lOffset;
          irotationTransform.transform(ver);
          ver.z += 135+lOffset;
        }
      }


      //transf to abs 15
      if (angle!=0) {
        if (z>15) {
          ver.z -= 15.0f;
          rotationTransform.transform(ver);
          ver.z += 15.0f;
        }
      }

    }
  }

  @Override
  public int getEnabledFlag() {
    if (!enabled) {
      return 0;
    } else if (!System180.isExtendedMode()){
      return 600;
    } else {
      return 1;
    }
  }



  @Override
  public String getLocalizedName(Locale l) {
    if (cachedLabel==null) {
      ResourceBundle rb = ResourceBundle.getBundle("AT", l);
      StringBuffer label = new StringBuffer();
      try {
        //type
        label.append(rb.getString("TYPE." + "D_"));
        label.append('-');
        label.append("D");
        label.append('-');
        //measures
        label.append((int)height);
        int hWidth = ((int)depth);
        label.append('/');
        // A fractional depth prints as a float, such as 12.5, and a whole depth prints without
        // decimals, 12 rather than 12.0.
        if (depth!=hWidth) {
          label.append(depth);
        } else {
          label.append(hWidth);
        }
        //apparence
        label.append('-');
        label.append(System180.formatAppearance(appearanceCode));

        //options
        if (links!=null) {
          for (int i=0 ; i<links.size() ; i++) {
            String op = ((Option)links.get(i)).getCode();
            // A missing option key falls back to the raw code and does not cut the label short,
            // unlike a missing TYPE key.
            try {
              label.append(" " + rb.getString("OPTION." + op));
            } catch (MissingResourceException opMre) {
              label.append(" " + op);
            }
          }
        }
      } catch (MissingResourceException mre) {
      }

      cachedLabel = label.toString();
    }

    return cachedLabel;
  }

  @Override
  public String getKey() {
    if (cachedId==null) {
      StringBuffer identifer = new StringBuffer("D_");
      identifer.append(formatFourDigits(height));
      //depth with one decimal
      int hWidth = (int)depth;
      identifer.append(formatFourDigits(hWidth));
      // One decimal only: depth 12.56 gives (int)125.6 - 120 = 5, written as .5.
      if (depth!=hWidth) {
        identifer.append('.');
        identifer.append(((int)(depth*10))-(hWidth*10));
      }

      padBuffer(identifer, 14);
      identifer.append(System180.formatAppearance(appearanceCode));

      if (links!=null) {
        for (int i=0 ; i<links.size() ; i++) {
          String op = ((Option)links.get(i)).getCode();
          identifer.append("|" + op);
        }
      }
      cachedId  = identifer.toString();
    }

    return cachedId;
  }

  @Override
  protected void restoreState(HashMap hm, int i) {
    super.restoreState(hm, i);

    if (!System180.isVersionAtLeast(System180.fileVersion, "8.4.9.9")) {
      depth -= 4.f;
    }
  }


//end class
}
