/*
 * Models a configurable scene-graph part whose variant is held in a two-letter suffix: a side
 * letter (L, R or D, from typeSide) and a size letter (A to E), chosen from lockFlag, height and
 * scale. configure(int, boolean, float) sets that suffix. setGrip then replaces the H2/H3 children
 * in subGroup to match it and updates the lock group. rebuildGeometry loads the shapes named by
 * getShapeName and places the HNG_L/HNG_R pieces, so these steps must run in that order. resize
 * applies size deltas to this node and its children and repeats the sequence, while getBaseKey and
 * getLocalizedName build cached strings and collectState/restoreState carry the four extra fields.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

public class TS extends ShapeNode
  implements Externalizable, Describable
{
  private static final long serialVersionUID = 0L;

  /**
   * Passed to initGraph by the full constructor and as the mode argument of the superclass
   * restoreState.
   */
  protected int defaultMode = 3;

  /**
   * Canonical suffix instances: transformString hands back these exact objects, which is why
   * suffix is compared with == everywhere below. The first letter is the side and the second the
   * size letter picked in configure(int, boolean, float).
   */
  static final String CODE_LA = "LA";
  static final String CODE_LB = "LB";
  static final String CODE_LC = "LC";
  static final String CODE_LD = "LD";
  static final String CODE_LE = "LE";
  static final String CODE_RA = "RA";
  static final String CODE_RB = "RB";
  static final String CODE_RC = "RC";
  static final String CODE_RD = "RD";
  static final String CODE_RE = "RE";
  static final String CODE_DA = "DA";
  static final String CODE_DB = "DB";
  static final String CODE_DC = "DC";
  static final String CODE_DD = "DD";
  static final String CODE_DE = "DE";

  /**
   * Built lazily by updateLockGroup only while locked with suffix DC; null in every other state.
   */
  protected BranchGroup lockGroup = null;
  /**
   * Set by configure(int, boolean, float) and restoreState; it picks the C size letter over B and
   * makes configure(String, ...) and resize request H3 children instead of H2.
   */
  protected boolean lockFlag = false;
  /**
   * Number of children setGrip added: 0, 1, or 2 for the DB, DC and DE pairs. setGrip removes old
   * children only when this is nonzero, so it must match what subGroup holds.
   */
  protected int gripCount = 0;
  protected int typeSide = 0;
  /**
   * Compared against the size thresholds in configure(int, boolean, float); resize adds each
   * height delta to it.
   */
  protected float scale = 0.0f;

  /**
   * Externalizable requires a public no-argument constructor; this one builds no scene graph and
   * leaves suffix unset.
   */
  public TS()
  {
  }

  /**
   * Stores the size, builds the graph and applies rotation and translation only when they are
   * non-null. suffix stays null here, so getShapeName returns "" until a configure call sets it.
   */
  public TS(float newWidth, float newHeight, float newDepth,
            AxisAngle4f rotation, Vector3f translation,
            int newAppearance)
  {
    super();

    this.width = newWidth;
    this.height = newHeight;
    this.depth = newDepth;

    this.rotation = rotation;
    this.translation = translation;

    this.appearanceId = newAppearance;

    initGraph(defaultMode);
    if (rotation != null)
      {
    transform.setRotation(rotation);
      };

    if (translation != null)
    transform.setTranslation(translation);
    // The transform is pushed to the group even when neither rotation nor translation was given.
    transformGroup.setTransform(transform);
  }


  /**
   * Parses a code such as "TSL_04:XHL000" from buildRotationCode: characters 2 to 3 ("L_") give
   * the side and the last six ("XHL000") the options, where H asks for a grip and L for a lock.
   * The id needs at least six characters. The parsed lock decides both the C size letter and H3
   * over H2.
   */
  public void configure(String newId, float newScale, CompoundEdit ce)
  {
    label = newId;
    scale = newScale;

    String type = newId.substring(2,4);
    String options = newId.substring(newId.length()-6);
    boolean hasGrip = options.indexOf("H") != -1;
    boolean side = options.indexOf("L") != -1;

    boolean isLeft = type.equals("L_");
    String suffix = isLeft ? "LA" : "RA";
    // Width decides first: 600 or more gives typeSide 2 whatever the type letters say; below that
    // "L_" gives 0 and anything else, including "R_" or "LR", gives 1.
    boolean isWide = !(width < 600);
    configure(isWide ? 2 : isLeft ? 0 : 1, side, newScale);
    // "__" matches neither branch of setGrip, so it only removes existing children and resets
    // gripCount.
    setGrip(hasGrip ? (side ? "H3" : "H2") : "__");
    rebuildGeometry();
  }


  public boolean hasLock()
  {
    return lockFlag;
  }


  public boolean hasGrip()
  {
    return gripCount != 0;
  }


  /**
   * Lock takes precedence: a locked node shows "TSZ" even with grips, an unlocked one with grips
   * "TSG", otherwise just "TS".
   */
  @Override
  public String getDisplayName()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("TS");
    if (hasLock())
      sb.append('Z');
    else
      if (gripCount > 0)
        sb.append('G');
    return sb.toString();
  }


  /**
   * Joins the base key with the German-encoded options of this node. When locked, it also appends
   * those of the first H3 child findChild returns. When unlocked, it appends "_G" only for a
   * gripCount above 2. Each options part is added with its '_' only when non-empty.
   */
  @Override
  public String getDescription()
  {
    StringBuilder sb = new StringBuilder();
    sb.append(getBaseKey());
    String encodedOptions = getLocalizedOptions(Locale.GERMAN, true);
    if (encodedOptions.length() > 0)
      {
        sb.append('_');
        sb.append(encodedOptions);
      }
    if (hasLock())
      {
        ShapeNode child = findChild(0, H3.class);
        if (child != null)
          {
            encodedOptions = child.getLocalizedOptions(Locale.GERMAN, true);
            if (encodedOptions.length() > 0)
              {
                sb.append('_');
                sb.append(encodedOptions);
              }
          };
      }
    else
      if (gripCount > 2)
        {
          sb.append('_');
          sb.append('G');
        };
    return sb.toString();
  }


  /**
   * Only the option with code PB0301 is forwarded, to every child in subGroup; any other option is
   * neither stored here nor passed to the superclass.
   */
  @Override
  public void addOption(Option option, CompoundEdit ce)
  {
    // cascade the option to all child parts
    if ((subGroup != null) && option.getCode().equals("PB0301"))
      {
        Iterator iterator = subGroup.getAllChildren();
        while (iterator.hasNext())
          {
            ShapeNode hinge = (ShapeNode)iterator.next();
            hinge.addOption(option, ce);
          }
      }
  }


  /**
   * Mirrors addOption: only PB0301 is withdrawn, from each child, and other codes are ignored.
   */
  @Override
  public void removeOption(Option option, CompoundEdit ce)
  {
    // cascade the option to all child parts
    if ((subGroup != null) && option.getCode().equals("PB0301"))
      {
        Iterator iterator = subGroup.getAllChildren();
        while (iterator.hasNext())
          {
            ShapeNode hinge = (ShapeNode)iterator.next();
            hinge.removeOption(option, ce);
          }
      }
  }


  /**
   * Examples: tiles 1 returns at once; tiles 3 with appearance 2 passes since 2&6 is 2; tiles 3
   * with appearance 8 returns since 8&6 is 0; tiles 2 always passes because bit 1 is clear.
   */
  @Override
  public void setAppearance(int appearance, int affectedTiles, CompoundEdit ce)
  {
    // changes including tile 1 only apply together with tile 2 and appearance bits 0x6
    if (((affectedTiles & 1) == 1) &&
        (((affectedTiles & 2) == 0) || ((appearance & 6) == 0)))
      return;

    super.setAppearance(appearance, affectedTiles, ce);
  }


  /**
   * The same appearance goes to this node first and then to each child, so children stay in step
   * with the parent.
   */
  @Override
  public void applyAppearance(Appearance app, int type)
  {
    super.applyAppearance(app, type);
    if (subGroup != null)
      {
        Iterator iterator = subGroup.getAllChildren();
        while (iterator.hasNext())
          ((ShapeNode)iterator.next()).applyAppearance(app, type);
      }
  }


  /**
   * Maps an equal string to the shared CODE_ constant, so a suffix freshly built in a
   * StringBuilder, say "DC", becomes the CODE_DC object and later == tests match. Null and unknown
   * strings come back unchanged.
   */
  @Override
  protected String transformString(String source)
  {
    if (source != null)
      {
    if (source.equals(CODE_LA)) return CODE_LA;
    else
    if (source.equals(CODE_LB)) return CODE_LB;
    else
    if (source.equals(CODE_LC)) return CODE_LC;
    else
    if (source.equals(CODE_LD)) return CODE_LD;
    else
    if (source.equals(CODE_LE)) return CODE_LE;
    else
    if (source.equals(CODE_RA)) return CODE_RA;
    else
    if (source.equals(CODE_RB)) return CODE_RB;
    else
    if (source.equals(CODE_RC)) return CODE_RC;
    else
    if (source.equals(CODE_RD)) return CODE_RD;
    else
    if (source.equals(CODE_RE)) return CODE_RE;
    else
    if (source.equals(CODE_DA)) return CODE_DA;
    else
    if (source.equals(CODE_DB)) return CODE_DB;
    else
    if (source.equals(CODE_DC)) return CODE_DC;
    else
    if (source.equals(CODE_DD)) return CODE_DD;
    else
    if (source.equals(CODE_DE)) return CODE_DE;
      };
    return source;
  }


  /**
   * Only sets typeSide, lockFlag and suffix; callers must follow with setGrip and rebuildGeometry,
   * as configure(String, ...) and resize do.
   */
  public void configure(int newTypeSide, boolean hasLock, float newScale)
  {
    typeSide = newTypeSide;
    lockFlag = hasLock;

    // newTypeSide: 0=L, 1=R, 2=Double
    StringBuilder sb = new StringBuilder();
    // Tolerance added to every threshold, making them 2580, 1860 and 1500.
    int compatterslip = 60;
    sb.append(newTypeSide == 0 ? 'L' : (newTypeSide == 1 ? 'R' : 'D'));
    // The D and E letters exist only at a height of exactly 1440. Examples: height 1440 with scale
    // 2600 gives D, with 2000 gives E, with 1700 gives B or C. Height 1080 with 2000 gives B, or C
    // when locked. Any scale up to 1500 gives A.
    if ((height == 1440.0f) && (newScale > 2520+compatterslip))
      sb.append('D');
    else
    if ((height == 1440.0f) && (newScale > 1800+compatterslip))
      sb.append('E');
    else
    if (newScale > 1440+compatterslip)
      sb.append(hasLock ? 'C' : 'B');
    else
      sb.append('A');
    // Swaps the built string for the shared constant so the == tests elsewhere hold.
    suffix = transformString(sb.toString());
  }


  public boolean isLocked()
  {
    return lockFlag;
  }


  /**
   * While locked with suffix DC, it creates the group once and keeps it on later calls. Any other
   * state detaches and drops it. The capabilities allow detaching and editing children after the
   * group is live. Placement example: width 720, height 1080 gives (-3, 1048, 384).
   */
  private void updateLockGroup()
  {
        if (lockFlag && (suffix == CODE_DC))
          {
            if (lockGroup == null)
              {
                lockGroup = new BranchGroup();
                lockGroup.setCapability(BranchGroup.ALLOW_DETACH);
                lockGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
                lockGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
                lockGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);

                Shape3D s = new Shape3D(Appearances.getGeometry("C3", 0, this), Appearances.hardwareAppearance);
                s.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
                s.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
                s.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
                s.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
                Transform3D t3 = new Transform3D();
                t3.setTranslation(new Vector3f(-3.0f, height-32.0f, width/2.0f+24.0f));

                TransformGroup tg = new TransformGroup(t3);
                tg.addChild(s);
                lockGroup.addChild(tg);
                shapeGroup.addChild(lockGroup);
              };
          } else
        if (lockGroup != null)
          {
            shapeGroup.removeChild(lockGroup);
            lockGroup = null;
          }
  }


  /**
   * Picks the shape name from the suffix. Locked variants share the unlocked name: C maps like B.
   * Single-sided LD and RD both give TSED, and any unmatched suffix gives TSEA or TSDA. Index 2
   * and a null suffix give "". Index 1 adds "_1", so LC at index 1 yields "TSLB_1".
   */
  @Override
  public String getShapeName(int index)
  {
    if (suffix == null) return "";

    if (index == 2) return "";

    StringBuilder sb = new StringBuilder();
            // 0=L, 1=R, 2=Double
    if (typeSide == 2)
      sb.append((suffix == CODE_DB) | (suffix == CODE_DC) ? "TSDB" :
                      (suffix == CODE_DD ? "TSDD" :
                               (suffix == CODE_DE ? "TSDE" : "TSDA")));
    else
      sb.append((suffix == CODE_RB) | (suffix == CODE_RC) ? "TSRB" :
                (((suffix == CODE_LB) | (suffix == CODE_LC)) ? "TSLB" :
                 (((suffix == CODE_LD) | (suffix == CODE_RD)) ? "TSED" :
                  (suffix == CODE_LE ? "TSLE" : (suffix == CODE_RE ? "TSRE" : "TSEA")))));
    if (index > 0) { sb.append('_'); sb.append(index); };
    return sb.toString();
  }


  /**
   * Stretches reference points in place to this size. Full offsets apply past z 300 and y 960, and
   * half offsets past z 60 and y 760. Example: width 720 moves z 400 to 760 and z 100 to 280;
   * height 1440 moves y 1000 to 1360 and y 800 to 980. Every list element must be a Point3f.
   */
  @Override
  public void onList(ArrayList list, int flags)
  {
    float lengthOffset = height-1080.0f;
    float centeredLengthOffset = (height-1080.0f)/2;
    float heightOffset = width-360.0f;
    float centeredHeightOffset = (width-360.0f)/2;
    for (int i=0;i<list.size();i++)
      {
        Point3f point = (Point3f)list.get(i);
        if (point.z > 300)
          point.z += heightOffset;
        else
        if (point.z > 60)
          point.z += centeredHeightOffset;

        if (point.y > 960)
          point.y += lengthOffset;
        else
        if (point.y > 760)
          point.y += centeredLengthOffset;
      }
  }


  public int getGripCount()
  {
    return gripCount;
  }


  /**
   * The instanceof H2 test also removes H3 children, since H3 objects are assigned to the H2
   * variable below and so must be assignable to it. A suffix with no branch adds nothing and
   * leaves gripCount 0; the H2 list has no LC or RC and the H3 list has no B suffixes.
   */
  private void setGrip(String options)
  {
          H2 hinge;

    if (gripCount != 0)
      {
        Iterator iterator = subGroup.getAllChildren();
        while (iterator.hasNext())
          {
            Object obj = iterator.next();
            if (obj instanceof H2)
              subGroup.removeChild((H2)obj);
          };
        gripCount = 0;
      };

    if (options.equals("H2"))
      {
        if (suffix == CODE_DA)
          {
            // A and D sizes place one child at full height, centred across the width.
            Vector3f position = new Vector3f(0, height, width/2.0f);
            hinge = new H2(0,height,0,Rotations.identityRotation,position);
            // Double-sided variants mirror the child; D sizes also set inverted.
            hinge.suffix = "D";
            hinge.mirrored = true;
            hinge.rebuildGeometry();
            addC(hinge, null);
            gripCount = 1;
          }
        else
        if ((suffix == CODE_LA) | (suffix == CODE_RA))
          {
            Vector3f position = new Vector3f(0, height, width/2.0f);
            hinge = new H2(0,height,0,Rotations.identityRotation, position);
            hinge.suffix = "E";
            hinge.rebuildGeometry();
            addC(hinge, null);
            gripCount = 1;
          }
        else
        if (suffix == CODE_DD)
          {
            Vector3f position = new Vector3f(0, height, width/2.0f);
            hinge = new H2(0,height,0,Rotations.identityRotation, position);
            hinge.suffix = "D";
            hinge.mirrored = true;
            hinge.inverted = true;
            hinge.rebuildGeometry();
            addC(hinge, null);
            gripCount = 1;
          }
        else
        if ((suffix == CODE_LD) | (suffix == CODE_RD))
          {
            Vector3f position = new Vector3f(0, height, width/2.0f);
            hinge = new H2(0,height,0,Rotations.identityRotation, position);
            hinge.suffix = "E";
            hinge.inverted = true;
            hinge.rebuildGeometry();
            addC(hinge, null);
            gripCount = 1;
          }
        else
        if (suffix == CODE_DB)
          {
            // B and C sizes sit midway through the part above 720: height 1080 gives y 900. Double
            // pairs go 12 either side of the centre, RB at -12 and LB at +12; single L children
            // sit at z width and R at z 0.
            Vector3f position = new Vector3f(0, height-(height-720)/2.0f, width/2.f-12);
            hinge = new H2(0,height,0,Rotations.identityRotation, position);
            hinge.suffix = "RB";
            hinge.rebuildGeometry();
            addC(hinge, null);

            position = new Vector3f(0, height-(height-720)/2.0f, width/2.f+12);
            hinge = new H2(0,height,0,Rotations.identityRotation, position);
            hinge.suffix = "LB";
            hinge.rebuildGeometry();
            addC(hinge, null);

            gripCount = 2;
          }
        else
        if (suffix == CODE_LB)
          {
            Vector3f position = new Vector3f(0, height-(height-720)/2.0f, width);
            hinge = new H2(0,height,0,Rotations.identityRotation, position);
            hinge.suffix = "LB";
            hinge.rebuildGeometry();
            addC(hinge, null);
            gripCount = 1;
          }
        else
        if (suffix == CODE_RB)
          {
            Vector3f position = new Vector3f(0, height-(height-720)/2.0f, 0);
            hinge = new H2(0,height,0,Rotations.identityRotation, position);
            hinge.suffix = "RB";
            hinge.rebuildGeometry();
            addC(hinge, null);
            gripCount = 1;
          }
        else
        if (suffix == CODE_DE)
          {
            // E sizes use (height-720)/2 from the bottom instead, so height 1440 gives y 360.
            Vector3f position = new Vector3f(0, (height-720)/2.0f, width/2.f-12);
            hinge = new H2(0,height,0,Rotations.identityRotation, position);
            hinge.suffix = "RB";
            hinge.rebuildGeometry();
            addC(hinge, null);

            position = new Vector3f(0, (height-720)/2.0f, width/2.f+12);
            hinge = new H2(0,height,0,Rotations.identityRotation, position);
            hinge.suffix = "LB";
            hinge.rebuildGeometry();
            addC(hinge, null);

            gripCount = 2;
          }
        else
        if (suffix == CODE_LE)
          {
            Vector3f position = new Vector3f(0, (height-720)/2.0f, width);
            hinge = new H2(0,height,0,Rotations.identityRotation, position);
            hinge.suffix = "LB";
            hinge.rebuildGeometry();
            addC(hinge, null);
            gripCount = 1;
          }
        else
        if (suffix == CODE_RE)
          {
            Vector3f position = new Vector3f(0, (height-720)/2.0f, 0);
            hinge = new H2(0,height,0,Rotations.identityRotation, position);
            hinge.suffix = "RB";
            hinge.rebuildGeometry();
            addC(hinge, null);
            gripCount = 1;
          }

      }
    else
    if (options.equals("H3"))
      {
        if (suffix == CODE_DA)
          {
            Vector3f position = new Vector3f(0, height, width/2.0f);
            // Each H3 child receives the option id registered for "LK" before its geometry is
            // rebuilt.
            hinge = new H3(0,height,0,Rotations.identityRotation, position);
            hinge.suffix = "DR";
            ((H3)hinge).applyLinkOption(Appearances.getOptionId("LK"), 1, null);
            hinge.mirrored = true;
            hinge.rebuildGeometry();
            addC(hinge, null);
            gripCount = 1;
          }
        else
        if ((suffix == CODE_LA) | (suffix == CODE_RA))
          {
            Vector3f position = new Vector3f(0, height, width/2.0f);
            hinge = new H3(0,height,0,Rotations.identityRotation, position);
            hinge.suffix = "ER";
            ((H3)hinge).applyLinkOption(Appearances.getOptionId("LK"), 1, null);
            hinge.rebuildGeometry();
            addC(hinge, null);
            gripCount = 1;
          }
        else
        if (suffix == CODE_DD)
          {
            Vector3f position = new Vector3f(0, height, width/2.0f);
            hinge = new H3(0,height,0,Rotations.identityRotation, position);
            hinge.suffix = "DR";
            ((H3)hinge).applyLinkOption(Appearances.getOptionId("LK"), 1, null);
            hinge.mirrored = true;
            hinge.inverted = true;
            hinge.rebuildGeometry();
            addC(hinge, null);
            gripCount = 1;
          }
        else
        if ((suffix == CODE_LD) | (suffix == CODE_RD))
          {
            Vector3f position = new Vector3f(0, height, width/2.0f);
            hinge = new H3(0,height,0,Rotations.identityRotation, position);
            hinge.suffix = "ER";
            hinge.inverted = true;
            ((H3)hinge).applyLinkOption(Appearances.getOptionId("LK"), 1, null);
            hinge.rebuildGeometry();
            addC(hinge, null);
            gripCount = 1;
          }
        else
        if (suffix == CODE_DC)
          {
            // DC and DE still get the pair of H2 children, not H3.
            Vector3f position = new Vector3f(0, height-(height-720)/2.0f, width/2.f-12);
            hinge = new H2(0,height,0,Rotations.identityRotation, position);
            hinge.suffix = "RB";
            hinge.rebuildGeometry();
            addC(hinge, null);

            position = new Vector3f(0, height-(height-720)/2.0f, width/2.f+12);
            hinge = new H2(0,height,0,Rotations.identityRotation, position);
            hinge.suffix = "LB";
            hinge.rebuildGeometry();
            addC(hinge, null);

            gripCount = 2;
          }
        else
        if (suffix == CODE_LC)
          {
            Vector3f position = new Vector3f(0, height-(height-720)/2.0f, width);
            hinge = new H3(0,height,0,Rotations.identityRotation, position);
            hinge.suffix = "LC";
            ((H3)hinge).applyLinkOption(Appearances.getOptionId("LK"), 1, null);
            hinge.rebuildGeometry();
            addC(hinge, null);
            gripCount = 1;
          }
        else
        if (suffix == CODE_RC)
          {
            Vector3f position = new Vector3f(0, height-(height-720)/2.0f, 0);
            hinge = new H3(0,height,0,Rotations.identityRotation, position);
            hinge.suffix = "RC";
            ((H3)hinge).applyLinkOption(Appearances.getOptionId("LK"), 1, null);
            hinge.rebuildGeometry();
            addC(hinge, null);
            gripCount = 1;
          }
        else
        if (suffix == CODE_DE)
          {
            Vector3f position = new Vector3f(0, (height-720)/2.0f, width/2.f-12);
            hinge = new H2(0,height,0,Rotations.identityRotation, position);
            hinge.suffix = "RB";
            hinge.rebuildGeometry();
            addC(hinge, null);

            position = new Vector3f(0, (height-720)/2.0f, width/2.f+12);
            hinge = new H2(0,height,0,Rotations.identityRotation, position);
            hinge.suffix = "LB";
            hinge.rebuildGeometry();
            addC(hinge, null);

            gripCount = 2;
          }
        else
        if (suffix == CODE_LE)
          {
            Vector3f position = new Vector3f(0, (height-720)/2.0f, width);
            hinge = new H3(0,height,0,Rotations.identityRotation, position);
            hinge.suffix = "LC";
            ((H3)hinge).applyLinkOption(Appearances.getOptionId("LK"), 1, null);
            hinge.rebuildGeometry();
            addC(hinge, null);
            gripCount = 1;
          }
        else
        if (suffix == CODE_RE)
          {
            Vector3f position = new Vector3f(0, (height-720)/2.0f, 0);
            hinge = new H3(0,height,0,Rotations.identityRotation, position);
            hinge.suffix = "RC";
            ((H3)hinge).applyLinkOption(Appearances.getOptionId("LK"), 1, null);
            hinge.rebuildGeometry();
            addC(hinge, null);
            gripCount = 1;
          }
      }
    // Runs after every branch, including "__", so the lock group follows the current lockFlag and
    // suffix.
    updateLockGroup();
  }


  @Override
  public boolean canMove(float newHeight, int newDepth)
  {
    return canEdit(newHeight, newDepth);
  }


  /**
   * Only the exact heights 720, 1080 and 1440 are accepted; newDepth is ignored.
   */
  @Override
  public boolean canEdit(float newHeight, int newDepth)
  {
    if ((newHeight == 720) | (newHeight == 1080) | (newHeight == 1440))
      return true;
    else
      return false;
  }


  @Override
  public boolean canSelect(float newHeight, int newDepth)
  {
    return isAllowedValue(newHeight, newDepth);
  }


  /**
   * newDepth is read as flags, tested in order 0x10, 0x100, 0x1000; the first set flag alone
   * decides. 0x10 allows heights 360 to 900 in steps of 90, 0x100 the range 270 to 1170 inclusive,
   * and 0x1000 270 to 6000. Example: 0x110 with height 1000 is false.
   */
  public static boolean isAllowedValue(float newHeight, int newDepth)
  {
    if ((newDepth & 0x10) != 0)
      {
    if ((newHeight == 360) | (newHeight == 450) |
        (newHeight == 540) | (newHeight == 630) |
        (newHeight == 720) | (newHeight == 810) |
        (newHeight == 900))
      return true;
      }
    else
    if ((newDepth & 0x100) != 0)
      {
    if (!(newHeight < 270) && !(newHeight > 1170))
      return true;
      }
    else
    if ((newDepth & 0x1000) != 0)
      {
    if (!(newHeight < 270) && !(newHeight > 6000))
      return true;
      };
    return false;
  }


  /**
   * Returns "" unless sectionHeight is 1080 or 1440. Example: width 450, height 1080, dimensions
   * 3, grip, no lock gives "TSL_04:TSR_04:XH0000". The trailing block is always six characters,
   * which configure(String, ...) reads from the end.
   */
  public static String buildRotationCode(float sectionWidth, float sectionHeight, int dimensions,
                                         boolean hasGrip, boolean hasLock)
  {
    StringBuilder sb = new StringBuilder("");
    float height = sectionHeight-720;
    if ((height == 360) | (height == 720))
      {
        // The cast binds to height first: 360 gives 4 and 720 gives 8.
        int heightCode = (int)height / 90;
    if ((sectionWidth == 360) | (sectionWidth == 450) | (sectionWidth == 540))
      {
        if ((dimensions & 1) != 0)
          sb.append("TSL_0" + heightCode);
        if ((dimensions & 2) != 0)
          {
        if (sb.length() > 0) sb.append(":");
        sb.append("TSR_0" + heightCode);
          }
      }
    else
    if ((sectionWidth == 630) | (sectionWidth == 720) | (sectionWidth == 810) | (sectionWidth == 900))
      {
        // Wide sections ignore dimensions and always get the combined "TSLR" code.
        sb.append("TSLR0" + heightCode);
      };

    if (sb.length() > 0)
      {
        sb.append(":X");
        sb.append(hasGrip ? 'H' : '0');
        sb.append(hasLock ? 'L' : '0');
        sb.append("000");
      };
      };

    return sb.toString();
  }


  /**
   * The arguments are deltas added to the current size; all zero means no change. Caches are
   * cleared so getBaseKey and getLocalizedName rebuild. Example: width 450, height 1080 plus 360,
   * typeSide 0 with a grip gives "TSL_08:XH0000", reparsed as left side with H2.
   */
  @Override
  public void resize(float newWidth, float newHeight, float newDepth, CompoundEdit ce)
  {
    if ((newWidth == 0) && (newHeight == 0.0f) && (newDepth == 0.0f))
    return;

    this.width += newWidth;
    this.height += newHeight;
    this.depth += newDepth;

    cachedKey = null;
    cachedHash = null;

    boolean hasHinge = gripCount != 0;
    // Both right and double nodes pass 2, so only a left node asks for the "TSL_" code.
    int dimensions = typeSide == 0 ? 1 : 2;

    if (subGroup != null)
      {
        Iterator iterator = subGroup.getAllChildren();
        while (iterator.hasNext())
          ((ShapeNode)iterator.next()).resize(newWidth, newHeight, newDepth, ce);
      }

    // Only a non-empty code is passed to configure(String, ...), because it takes fixed
    // substrings of it.
    String rotationCode = buildRotationCode(this.width, this.height, dimensions, hasHinge, lockFlag);

    if (rotationCode.length() > 0)
      configure(rotationCode, scale+newHeight, null);
    else
      {
        scale += newHeight;
        configure(typeSide, lockFlag, scale);
        setGrip(hasHinge ? (lockFlag ? "H3" : "H2") : "__");
        rebuildGeometry();
      }
  }


  /**
   * Returns early while shapes is null; shape 0 takes an appearance looked up by its name and
   * appearanceId, shape 1 the secondary one, shape 2 the hardware one.
   */
  @Override
  public void refreshAppearance()
  {
    if (shapes == null) return;

    if (shapes.length > 0)
    shapes[0].setAppearance(Appearances.getAppearance(getShapeName(0), appearanceId));
    shapes[1].setAppearance(Appearances.secondaryAppearance);
    shapes[2].setAppearance(Appearances.hardwareAppearance);
  }


  /**
   * shapes must already exist. Shape 2 is emptied, then gets two HNG_L copies at z 30 for any D or
   * L suffix and two HNG_R copies at z width-30 for any D or R suffix, so doubles carry four. Each
   * is cloned so translating one placement leaves the shared source untouched. Height 1080 puts
   * them at y 90 and 990. A null suffix adds none.
   */
  @Override
  public void rebuildGeometry()
  {
    shapes[0].setGeometry(Appearances.getGeometry(getShapeName(0), 7, this));
    shapes[1].setGeometry(Appearances.getGeometry(getShapeName(1), 7, this));
    shapes[2].removeAllGeometries();

    if ((suffix == CODE_DA) | (suffix == CODE_DB) | (suffix == CODE_DC) | (suffix == CODE_DD) | (suffix == CODE_DE) |
        (suffix == CODE_LA) | (suffix == CODE_LB) | (suffix == CODE_LC) | (suffix == CODE_LD) | (suffix == CODE_LE))
      {
        Geometry geometry = Appearances.getGeometry("HNG_L", 0, this);
        Geometry translation = (Geometry)geometry.cloneNodeComponent(false);
        translateGeometry(translation, 0, 90, 30); // left hinge
        shapes[2].addGeometry(translation);

        translation = (Geometry)geometry.cloneNodeComponent(false);
        translateGeometry(translation, 0, height-90, 30); // left hinge
        shapes[2].addGeometry(translation);
      };

    if ((suffix == CODE_DA) | (suffix == CODE_DB) | (suffix == CODE_DC) | (suffix == CODE_DD) | (suffix == CODE_DE) |
        (suffix == CODE_RA) | (suffix == CODE_RB) | (suffix == CODE_RC) | (suffix == CODE_RD) | (suffix == CODE_RE))
      {
        Geometry geometry = Appearances.getGeometry("HNG_R", 0, this);
        Geometry translation = (Geometry)geometry.cloneNodeComponent(false);
        translateGeometry(translation, 0, 90, width-30); // right hinge
        shapes[2].addGeometry(translation);

        translation = (Geometry)geometry.cloneNodeComponent(false);
        translateGeometry(translation, 0, height-90, width-30); // right hinge
        shapes[2].addGeometry(translation);
      };
    // Appearances are reapplied because the shapes just received new geometry.
    refreshAppearance();
  }


  /**
   * Built once and kept in cachedHash until resize clears it, so a later call with another locale
   * still returns the first text. A missing resource ends the text early and the partial text is
   * cached. Heights 1080 and 1440 are written as "720+360" and "720+720".
   */
  @Override
  public String getLocalizedName(Locale forLanguage)
  {
    if (cachedHash == null)
      {
    ResourceBundle resources = ResourceBundle.getBundle("AT", forLanguage);
    StringBuilder sb = new StringBuilder();

    try
      {
        sb.append(resources.getString(typeSide == 2 ? "TYPE.T3" : "TYPE.T2"));

        if (suffix == CODE_DC)
          sb.append(" mit Schloss");

        sb.append('-');
        String suffix2 = (suffix == CODE_DC) ? (typeSide == 2 ? "SDTIS" : "SETIS") : (typeSide == 2 ? "SDTI" : "SETI");
        sb.append(suffix2);
        sb.append('-');
        sb.append((int)width).append('/');
        sb.append(height == 1080 ? "720+360" : (height == 1440 ? "720+720" : ((int)height)));
        sb.append('-');
        sb.append(resources.getString("MATERIAL." + System180.getMaterialCode(appearanceId)));

        if (suffix != null)
          {
        if (typeSide != 2) // != double
          {
            sb.append('-');
            sb.append(resources.getString("SUFFIX." + suffix.substring(0,1)));
          };
        sb.append('-');
        sb.append(resources.getString("SUFFIX.TS_" + suffix.substring(1,2)));
          }
      } catch (MissingResourceException mre) {};
    cachedHash = sb.toString();
      };
    return cachedHash;
  }


  /**
   * Normalizes the suffix: C becomes B of the same side, LD and RD become A, DD becomes DA, LE
   * gives RB, RE gives LB and DE gives DB. Example: suffix LC yields "TS", the padded width and
   * height, "____", the material code, then "LB". It is cached in cachedKey until resize clears
   * it.
   */
  @Override
  public String getBaseKey()
  {
    if (cachedKey == null)
      {
        StringBuilder sb = new StringBuilder("TS");
        sb.append(padToFourDigits(width)).append(padToFourDigits(height)).append("____").append(System180.getMaterialCode(appearanceId));
        if (suffix != null)
          if (suffix == CODE_LC)
            sb.append(CODE_LB);
          else
          if (suffix == CODE_RC)
            sb.append(CODE_RB);
          else
          if (suffix == CODE_LD)
            sb.append(CODE_LA);
          else
          if (suffix == CODE_RD)
            sb.append(CODE_RA);
          else
          if (suffix == CODE_DD)
            sb.append(CODE_DA);

          else
          if (suffix == CODE_LE)
            sb.append(CODE_RB);
          else
          if (suffix == CODE_RE)
            sb.append(CODE_LB);
          else
          if (suffix == CODE_DE)
            sb.append(CODE_DB);
          else   
            sb.append(suffix);

        cachedKey = sb.toString();
      };
    return cachedKey;
  }


  /**
   * The values go in boxed as Boolean, Integer, Integer and Float; restoreState casts them back to
   * exactly those types.
   */
  @Override
  protected HashMap collectState()
  {
    HashMap map = super.collectState();

    map.put(new Integer(163), lockFlag);
    map.put(new Integer(164), typeSide);
    map.put(new Integer(165), gripCount);
    map.put(new Integer(166), scale);

    return map;
  }


  /**
   * Only fields are restored, without recomputing suffix, children or geometry. A stored key 165
   * overrides the grip count of 1 set from key 160.
   */
  @Override
  protected void restoreState(HashMap map, int version)
  {
    // a stored child under key 160 counts as one grip
    ShapeNode tmp = (ShapeNode)map.get(new Integer(160));
    if (tmp != null)
      gripCount = 1;

    Boolean booleanValue = (Boolean)map.get(new Integer(163));
    if (booleanValue != null)
      lockFlag = booleanValue.booleanValue();

    Integer integerValue = (Integer)map.get(new Integer(164));
    if (integerValue != null)
      typeSide = integerValue;

    integerValue = (Integer)map.get(new Integer(165));
    if (integerValue != null)
      gripCount = integerValue;

    Float floatValue = (Float)map.get(new Integer(166));
    if (floatValue != null)
      scale = floatValue;

    super.restoreState(map, defaultMode);
  }


}
