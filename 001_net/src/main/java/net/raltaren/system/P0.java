/*
 * Represents a sized part made of four shapes: a body in its own appearance code, a secondary
 * piece, a piece that turns to 2577 while option PB0301 is linked, and a trim. Linking PB0301 also
 * adds two C6 children, and unlinking removes any C5 children. A depth of 870 counts as 430
 * wherever the adjusted width feeds the label, the key and point stretching, and the rotation
 * flags decide which angles are accepted.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.media.j3d.Geometry;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class P0 extends C implements Externalizable {
  private static final long serialVersionUID = 0L;
  /**
   * Passed to buildGraph as the shape count and to restoreState; shapes 0 to 3 are addressed in
   * this class.
   */
  protected int kind = 4;
  protected boolean flipped;

  public P0() {
  }

  public P0(float width, float height, float depth, AxisAngle4f rotation, Vector3f position, int appearanceCode) {
    this.selected = true;
    this.width = width;
    this.height = height;
    this.depth = depth;
    this.rotation = rotation;
    this.position = position;
    this.appearanceCode = appearanceCode;
    buildGraph(kind);
    //graphics
    if (rotation != null) {
      transform.setRotation(rotation);
    }
    if (position != null) {
      transform.setTranslation(position);
    }
    outerGroup.setTransform(transform);
  }

  public void refreshModel(String spec, CompoundEdit undoBatch) {
    // spec must be at least six characters long, or substring throws.
    String meType = spec.substring(spec.length()-6);
    this.reapplyAppearance();
  }

  @Override
  public void addOption(Option o, CompoundEdit undoBatch) {
    if (o.getCode().equals("PB0301")) {
      if (links == null) {
        links = new ArrayList();
      }
      if (!links.contains(o)) {
        links.add(o);
        refreshAppearance();
        // Two C6 children of this part's width are added: the first expanded, the second carrying
        // the option itself.
        C c2 = new C6(width, 2561);
        c2.setExpanded(true);
        this.addC(c2, null);
        c2 = new C6(width, 2561);
        c2.addOption(o, null);
        addC(c2, null);
        super.addOption(o, undoBatch);
      }
    }
  }

  @Override
  public void removeOption(Option o, CompoundEdit undoBatch) {
    if (o.getCode().equals("PB0301")) {
      if (links != null) {
        for (int i = 0; i < links.size(); i++) {
          Option oa = (Option)links.get(i);
          if (oa.equals(o)) {
            links.remove(oa);
            // remove attached C5 children
            if (childGroup != null) {
              C cdl = null;
              Enumeration clist = childGroup.getAllChildren();
              while (clist.hasMoreElements()) {
                C c2 = (C)clist.nextElement();
                if (c2 instanceof C5) {
                  removeC(c2, null);
                }
              }
            }
            refreshAppearance();
          }
        }
        super.removeOption(o, undoBatch);
      }
    }
  }

  protected float getAdjustedWidth() {
    // Depth 870 gives 430; depth 500 gives 500.
    return (depth == 870) ? 430 : depth;
  }

  @Override
  public void refreshAppearance() {
    // Shape 2 uses 2561 unless a PB0301 link is present, while shape 0 always follows
    // appearanceCode.
    int apc = 2561;//default
    if (links != null) {
      for (int i = 0; i < links.size(); i++) {
        String oid = ((Option)links.get(i)).getCode();
        if (oid.equals("PB0301")) {
          apc = 2577;
        }
      }
    }
String meType = getTypeName();
    shapes[0].setAppearance(Appearances.getAppearance(meType, appearanceCode));
    shapes[1].setAppearance(Appearances.secondaryAppearance);
    shapes[2].setAppearance(Appearances.getAppearance(meType, apc));
    shapes[3].setAppearance(Appearances.trimAppearance);
  }

  @Override
  public void setAppearance(int appearanceCode, int changeMask, CompoundEdit undoBatch) {
    if ((changeMask&1) == 1) {
      // only 258 is kept, any other code becomes 514
      appearanceCode = (appearanceCode == 258) ? appearanceCode : 514;
      // Normalizing first means a request such as 2561 while the code is already 514 ends here
      // without reaching the superclass.
      if (this.appearanceCode == appearanceCode) {
        return;
      }
    }
    super.setAppearance(appearanceCode, changeMask, undoBatch);
  }

  @Override
  public void onPoints(Point3f[] points, int rotation) {
    // Width 600 gives shift 120; with bit 2 set, points with z above 60 move out by 120, those
    // below -60 by -120, and the middle band stays put.
    float shift = (this.width-360)/2;
    for (int i = 0; i < points.length; i++) {
      // Bit 0 moves only points right of x 400, by the adjusted width minus 430: depth 500 adds
      // 70, depth 870 adds nothing. Points are changed in place.
      if (((rotation&1) != 0) && points[i].x > 400) {
        points[i].x += getAdjustedWidth()-430;
      }
      if ((rotation&4) != 0) {
        points[i].z += (points[i].z > 60) ?shift :(points[i].z < -60) ?-shift :0;
      }
    }
  }

  @Override
  public void setShapeGeometry(Geometry geom) {
super.setShapeGeometry(geom);
    String meType = getTypeName();
    // Secondary geometries are looked up by type name plus _1, _2 and _3, and appearances are
    // reapplied only after all four are set.
    shapes[1].setGeometry(Appearances.getGeometry(meType+"_1", 5, this));
    shapes[2].setGeometry(Appearances.getGeometry(meType+"_2", 4, this));
    shapes[3].setGeometry(Appearances.getGeometry(meType+"_3", 4, this));
    refreshAppearance();
  }

  @Override
  public boolean canAttach(float angle, int rotation) {
    // The first set flag among 0x10, 0x100 and 0x1000 decides, but each allows only 360 and 720;
    // with none set nothing attaches.
    if ((rotation&0x10) != 0) {
      if (angle == 360 | angle == 720) {
        return true;
      }
    } else if ((rotation&0x100) != 0) {
      if (angle == 360 | angle == 720) {
        return true;
      }
    } else if ((rotation&0x1000) != 0) {
      if (angle == 360 | angle == 720) {
        return true;
      }
    }
    return false;
  }

  public static boolean isValidAngle(float angle, int rotation) {
    // Flag order matters: with 0x110 and angle 1000 the 0x10 branch runs, allowing only 360 to 900
    // in steps of 90, so the result is false although the 0x100 range 270 to 1170 would accept it.
    if ((rotation&0x10) != 0) {
      if (angle == 360 | angle == 450 | angle == 540 | angle == 630 | angle == 720 | angle == 810 | angle == 900) {
        return true;
      }
    } else if ((rotation&0x100) != 0) {
      if (!(angle < 270 | angle > 1170)) {
        return true;
      }
    } else if ((rotation&0x1000) != 0) {
      if (!(angle < 270 | angle > 6000)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String getLocalizedName(Locale locale) {
    if (cachedLabel == null) {
      ResourceBundle rb = ResourceBundle.getBundle("AT", locale);
      StringBuffer nameBuffer = new StringBuffer();
      try {
        nameBuffer.append(rb.getString("TYPE.P0"));
        nameBuffer.append('-');
        nameBuffer.append("SPI");
        nameBuffer.append('-');
        // Sizes are truncated to ints: width 600, height 720, depth 870 give 600/720/430. A
        // missing bundle key leaves the partial text cached.
        nameBuffer.append((int)width);
        nameBuffer.append('/');
        nameBuffer.append((int)height);
        nameBuffer.append('/');
        nameBuffer.append((int)getAdjustedWidth());
        nameBuffer.append('-');
        nameBuffer.append(rb.getString("MATERIAL."+System180.toCode(appearanceCode)));
      } catch (MissingResourceException e) {
      }
      cachedLabel = nameBuffer.toString();
    }
    return cachedLabel;
  }

  @Override
  public String getKey() {
    if (cachedId == null) {
      StringBuffer keyBuffer = new StringBuffer("P0");
        keyBuffer.append(formatFourDigits(width));
        keyBuffer.append(formatFourDigits(height));
        keyBuffer.append(formatFourDigits(getAdjustedWidth()));
          keyBuffer.append(System180.toCode(appearanceCode));
      cachedId = keyBuffer.toString();
    }
    return cachedId;
  }

  @Override
  protected HashMap saveState() {
    HashMap map = super.saveState();
    map.put(new Integer(164), new Boolean(flipped));
    return map;
  }

  @Override
  protected void restoreState(HashMap map, int init) {
    // Without key 164 the flag keeps its current value; the superclass then gets kind as its
    // count.
    Boolean oFlipped = (Boolean)map.get(new Integer(164));
    if (oFlipped != null) {
      flipped = oFlipped.booleanValue();
    }
    super.restoreState(map, kind);
  }
}
