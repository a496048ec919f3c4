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
 * Shape node built either from a length and three angles or from a ready key. With width 0 the key
 * serves as name and shape name, and onList leaves the geometry unchanged.
 */
public class GX extends ShapeNode implements Externalizable {
  //******************************************************************************
  // Static final attributes
  //******************************************************************************

  // Serial version UID
  private static final long serialVersionUID = 0L;

  //******************************************************************************
  // Instance attributes
  //******************************************************************************
  // Angle 1, 2, 3
  float firstAngle;
  float secondAngle;
  float thirdAngle;

  //******************************************************************************
  // Constructors
  //******************************************************************************

  // Default constructor
  public GX() {
    super();
  }

  /**
   * appearanceId is set before initGraph so the shapes are built with 2561.
   */
  public GX(float width, float a1, float a2, float a3) {
    super();
    this.width = width;
    firstAngle = a1;
    secondAngle = a2;
    thirdAngle = a3;
    // Update appearance
    appearanceId = 2561;
    // Init appearances and shapes
    initGraph(nodeType);
    // Rebuild geometry
    rebuildGeometry();
  }

  /**
   * Only the key is stored. Width stays 0, which sends getShapeName, onList and getLocalizedName
   * down the key-only path.
   */
  public GX(String pCache) {
    super();
    cachedKey = pCache;
    // Update appearance
    appearanceId = 2561;
    // Init appearances and shapes
    initGraph(nodeType);
    // Rebuild geometry
    rebuildGeometry();
  }

  //******************************************************************************
  // Options
  //******************************************************************************

  @Override
  public void addOption(Option pOption, CompoundEdit pEdit) {
    // Only PB0301 is accepted; other codes and duplicates change nothing. Cached name is cleared,
    // and the cached key unless it is the stored key (width 0), because both can include option codes.
    if (pOption.getCode().equals("PB0301")) {
      // Null options
      if (options == null) {
        options = new ArrayList();
      }

      // If option not in list, add it
      if (! options.contains(pOption)) {
        options.add(pOption);
        // Refresh appearance
        refreshAppearance();

        // Clear key and hash
        if (width != 0) {
          cachedKey = null;
        }
        cachedHash = null;

        super.addOption(pOption, pEdit);
      }
    }
  }
  
  @Override
  public void removeOption(Option pOption, CompoundEdit pEdit) {
    Option lOption = null;

    if (pOption.getCode().equals("PB0301")) {
      // If option in list, remove it
      if(options != null) {
        for (int a = 0; a < options.size(); a++) {
          lOption = (Option) options.get(a);

          if (lOption.equals(pOption)) {
            options.remove(lOption);

            // Refresh appearance
            refreshAppearance();

            // Clear key and hash
            if (width != 0) {
              cachedKey = null;
            }
            cachedHash = null;
          }
        }
        super.removeOption(pOption, pEdit);
      }
    }
  }

  @Override
  public String getShapeName(int pShape) {
    if(width == 0) {
      // With width 0 the stored key is the shape name, so it drives the appearance lookup in
      // refreshAppearance.
      return cachedKey;
    } else {
      return "GX";
    }
  }

  @Override
  public void refreshAppearance() {
    Appearance lAppearance = null;

    int lAppearanceId = appearanceId;
    boolean lInsulated = false;

    // Check if any of the options is PB0301
    if (options != null) {
      for (int a = 0; a < options.size(); a++) {
        if (((Option) options.get(a)).getCode().equals("PB0301")) {
          lInsulated = true;
        }
      }
    }

    // Option PB0301 uses appearance 2577
    if(lInsulated) {
      lAppearanceId = 2577;
    }
    lAppearance = Appearances.create(getShapeName(0), lAppearanceId);
    shapes[0].setAppearance(lAppearance);
  }

  @Override
  public void setAppearance(int pShape, int pAppearanceId, CompoundEdit pEdit) {
    // Flag 1 is only applied together with flag 4 and an odd shape value
    if ((pAppearanceId & 1) == 1) {
      // Example: id 5 on shape 1 passes; id 3, or id 5 on shape 2, is dropped.
      if (((pAppearanceId & 4) == 0) || ((pShape & 1) == 0)) {
        return;
      }
    }
    // Process normally
    super.setAppearance(pShape, pAppearanceId, pEdit);
  }

  /**
   * Size and angles are fixed at construction; resize requests are dropped.
   */
  @Override
  public void resize(float pWidth, float pHeight, float pDepth, CompoundEdit pEdit) {
    // No action
  }

  //******************************************************************************
  // Hole shaping
  //******************************************************************************

  @Override
  public void onList(ArrayList pList, int pWhich) {
    if(this.width != 0) {
      Point3f       lPoint = null;
      AxisAngle4d   lAngle = null;
      Transform3D   lTr = null;
      // Degrees to radians, pi / 180.
      double        lDeg = 0.017453292519943295;

      // First angle around x
      lAngle = new AxisAngle4d(1,0,0,firstAngle*lDeg);
      lTr = new Transform3D();
      lTr.setRotation(lAngle);

      // Second angle around x
      AxisAngle4d lAngle2 = new AxisAngle4d(1,0,0,secondAngle*lDeg);
      Transform3D lTr2 = new Transform3D();
      lTr2.setRotation(lAngle2);

      // Third angle around z
      AxisAngle4d lAngle3 = new AxisAngle4d(0,0,1,thirdAngle*lDeg);
      Transform3D lTr3 = new Transform3D();
      lTr3.setRotation(lAngle3);

      // For all the points in the array
      for(int a=0;a<pList.size();a++) {
        // Get point
        lPoint = (Point3f) pList.get(a);
        // Conditions use the original z
        float lZ = lPoint.z;
        // Example: width 300 moves points past z 60 by +150; width 150 leaves them in place.
        float lExt = width - 150;
        if(lZ > 60) {
          // Stretch to the requested length
          lPoint.z += lExt;
        }
        // These tests read lZ, the z before stretching, so each point's group is set by its
        // position as passed in.
        if(secondAngle != 0) {
          if(lZ < 136) {
            // Do nothing
          } else {
            // Points past 136 turn by secondAngle about the x-parallel line through the stretched
            // pivot 136 + lExt.
            lPoint.z -= (136+lExt);
            lTr2.transform(lPoint);
            lPoint.z += (136+lExt);
          }
        }
        // Points past 91 turn by thirdAngle about the z axis through x = y = 0, then move back 1
        // along z whether or not thirdAngle is 0.
        if(lZ > 91) {
          if(thirdAngle != 0) {
            lTr3.transform(lPoint);
          }
          lPoint.z -= 1.0f;
        }
        // Applied last, so everything past 15, including the far sections already turned, tilts by
        // firstAngle about the line through z 15.
        if(firstAngle != 0) {
          if(lZ > 15) {
            // Translate z -15
            lPoint.z -= 15;
            lTr.transform(lPoint);
            // Translate z 15
            lPoint.z += 15;
          }
        }
      }
    }
  }

  //******************************************************************************
  // Information as text
  //******************************************************************************

  @Override
  public String getLocalizedName(Locale pLocale) {
    StringBuilder lResult = null;
    ResourceBundle lRes = null;

    if(cachedHash == null) {
      // Resource bundle
      lRes = ResourceBundle.getBundle("AT", pLocale);
      // Create string builder
      lResult = new StringBuilder();
      // Width 0 marks a node built from a key, and the key is shown as the name.
      if(width == 0) {
        lResult.append(cachedKey);
      } else {
        try {
          // Type
          lResult.append(lRes.getString("TYPE.G_"));
          // Space
          lResult.append(' ');
          // Integer
          int integer = (int)width;
          lResult.append(integer);
          if(width != integer) {
            // Decimal
            lResult.append('.');
            lResult.append(((int)(width * 10)) - (integer * 10));
          }
          // Space
          lResult.append(' ');
          // Integer
          integer = (int)firstAngle;
          lResult.append(integer);
          if(firstAngle != integer) {
            // Decimal
            lResult.append('.');
            // Math.abs keeps the decimal positive since the sign is on the integer part: -12.5
            // gives -12 and -125 - -120 = -5, shown as "-12.5".
            lResult.append(Math.abs(((int)(firstAngle * 10)) - (integer * 10)));
          }
          // Degrees character
          lResult.append("\u00ba ");

          // Integer
          integer = (int)secondAngle;
          lResult.append(integer);
          if(secondAngle != integer) {
            // Decimal
            lResult.append('.');
            lResult.append(Math.abs(((int)(secondAngle * 10)) - (integer * 10)));
          }
          // Degrees character
          lResult.append("\u00ba ");

          // Integer
          integer = (int)thirdAngle;
          lResult.append(integer);
          if(thirdAngle != integer) {
            // Decimal
            lResult.append('.');
            lResult.append(Math.abs(((int)(thirdAngle * 10)) - (integer * 10)));
          }
          // Degrees character
          lResult.append("\u00ba ");
        } catch(MissingResourceException mre) {
          // Do nothing
        }
      }
      cachedHash = lResult.toString();
    }
    return cachedHash;
  }

  @Override
  public String getBaseKey() {
    int integer;
    StringBuilder lKey = null;

    if(cachedKey == null) {
      lKey = new StringBuilder("GX");
      // Separator
      lKey.append('_');
      // Length
      integer = (int)width;
      // Key format is GX_width_a1_a2_a3_, each with at most one truncated decimal. Example: 300,
      // 45, 0, 12.5 gives GX_300_45_0_12.5_.
      lKey.append(integer);
      if(width != integer) {
        // Length decimal
        lKey.append('.');
        lKey.append(((int)(width * 10)) - (integer * 10));
      }
      // Separator
      lKey.append('_');
      // First angle
      integer = (int)firstAngle;
      if(firstAngle < 0 && integer == 0) {
        lKey.append('-');
      }
      lKey.append(integer);
      if(firstAngle != integer) {
        // First angle decimal
        lKey.append('.');
        lKey.append(Math.abs(((int)(firstAngle * 10)) - (integer * 10)));
      }
      // Separator
      lKey.append('_');
      // Second angle
      integer = (int)secondAngle;
      lKey.append(integer);
      if(secondAngle != integer) {
        // Second angle decimal
        lKey.append('.');
        lKey.append(Math.abs(((int)(secondAngle * 10)) - (integer * 10)));
      }
      // Separator
      lKey.append('_');
      // Third angle
      integer = (int)thirdAngle;
      lKey.append(integer);
      if(thirdAngle != integer) {
        // Third angle decimal
        lKey.append('.');
        lKey.append(Math.abs(((int)(thirdAngle * 10)) - (integer * 10)));
      }
      // Separator
      lKey.append('_');
      // Padding
      padTo(lKey, 14);

      lKey.append(System180.encode(appearanceId));
      // Check options
      if(options != null) {
        for(int a=0;a < options.size();a++) {
          // Separator
          lKey.append("|" + ((Option) options.get(a)).getCode());
        }
      }
      cachedKey = lKey.toString();
    }
    return cachedKey;
  }

  //******************************************************************************
  // State
  //******************************************************************************

  @Override
  protected HashMap collectState() {
    HashMap lResult = null;

    // Collect state supermethod
    lResult = super.collectState();
    // Add properties
    lResult.put(176, firstAngle);
    lResult.put(177, secondAngle);
    lResult.put(178, thirdAngle);
    // Return properties
    return lResult;
  }

  /**
   * Angles are restored before the super call, so anything that call does sees the new angles.
   */
  @Override
  protected void restoreState(HashMap pMap, int pType) {
    Float lFloat = null;

    // Restore properties
    lFloat = (Float) pMap.get(176);
    // A missing key keeps the current angle.
    if(lFloat != null) {
      firstAngle = (float) lFloat;
    }
    lFloat = (Float) pMap.get(177);
    if(lFloat != null) {
      secondAngle = (float) lFloat;
    }
    lFloat = (Float) pMap.get(178);
    if(lFloat != null) {
      thirdAngle = (float) lFloat;
    }
    // Restore state supermethod
    super.restoreState(pMap, nodeType);
  }
}
