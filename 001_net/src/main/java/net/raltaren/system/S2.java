/*
 * Builds a 3D part from library geometry and keeps its two-character suffix, a depth-driven large
 * flag and the names derived from both in step. setVariant and setSuffixSide turn variant bits or
 * side letters into a suffix. mapString swaps that suffix for the equal constant, so every later
 * == test on it matches. setSuffix then reloads the main geometry and setShapeGeometry repeats a
 * back piece along x. getTypeName recomputes large from depth on each call and renames bottom
 * suffixes to door ones or back, so the suffix read by getKey, getTitle and the label follows
 * depth only once getTypeName has run.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Transform3D;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class S2 extends C implements Externalizable {

  private static final long serialVersionUID = 0L;

  /**
   * Graph layout code passed to buildGraph in the constructor and to super.restoreState in place
   * of the caller's code.
   */
  protected int kind = 6;

  /**
   * Depth threshold for the large form: depth 600 or more is large, 599.9 is not. It is static, so
   * a change reaches every instance on its next getTypeName call.
   */
  public static int heightLimit = 600;

  static final String EMPTY_SUFFIX = "";
  static final String LEFT_BOTTOM_PREFIX = "B_";
  static final String LEFT_BOTTOM_SUFFIX = "_B";
  static final String BOTH_BOTTOM = "BB";
  static final String LEFT_DOOR_PREFIX = "D_";
  static final String LEFT_DOOR_SUFFIX = "_D";
  static final String BOTH_DOORS = "DD";
  static final String LEFT_VENT_PREFIX = "V_";
  static final String LEFT_VENT_SUFFIX = "_V";
  static final String BOTH_VENTS = "VV";

  /**
   * Set from depth in the constructor and by getTypeName, and restored from saved state. It picks
   * door or bottom suffix names and decides whether setShapeGeometry adds the two middle back
   * pieces.
   */
  boolean large = false;

  public S2() {}

  public S2(float newWidth, float newHeight, float newDepth, AxisAngle4f rotation, Vector3f position, int newAppearanceCode) {

    this.width = newWidth;
    this.height = newHeight;
    this.depth = newDepth;
    this.rotation = rotation;
    this.position = position;
    this.appearanceCode = newAppearanceCode;

    buildGraph(this.kind);

    if (rotation != null) {
      transform.setRotation(rotation);
    }
    if (position != null) {
      transform.setTranslation(position);
    }
    outerGroup.setTransform(transform);

    large = !(this.depth < heightLimit);

  }

  @Override
  public void refreshAppearance() {
    // Only the main shape uses the type name and appearance code; shapes 1 to 5 share the part
    // appearance, and 2 to 5 are skipped when absent.
    shapes[0].setAppearance(ModelLibrary.getAppearance(this.getTypeName(), appearanceCode));
    shapes[1].setAppearance(ModelLibrary.partAppearance);
    if (shapes[2] != null) shapes[2].setAppearance(ModelLibrary.partAppearance);
    if (shapes[3] != null) shapes[3].setAppearance(ModelLibrary.partAppearance);
    if (shapes[4] != null) shapes[4].setAppearance(ModelLibrary.partAppearance);
    if (shapes[5] != null) shapes[5].setAppearance(ModelLibrary.partAppearance);
  }

  @Override
  public void setAppearance(int variant, int flags, CompoundEdit undo) {
    // Ignores the request when flag value 1 is set, unless flag value 2 is also set and the
    // variant has 2 or 4 set: flags 1 skips, flags 3 with variant 4 goes through, flags 3 with
    // variant 1 skips.
    if ((flags & 1) == 1 && ((flags & 2) == 0 || (variant & 6) == 0))
      return;
    super.setAppearance(variant, flags, undo);
  }

  /**
   * Turns variant bits into a suffix and applies it without undo. Exact values 4, 8 and 12 pick
   * one side, the other side or both, using door names when large and bottom names otherwise.
   */
  public void setVariant(int variant, boolean isDrawer) {
    int variant_ = variant & 0xc;
    layer = variant_;

    // determine what to add
    String str = EMPTY_SUFFIX;
    if (isDrawer && variant != 12) {
      // XOR with 12 swaps 4 and 8 and turns 0 into 12, so a drawer with variant 4 gets the suffix
      // for 8; 12 is excluded because XOR would make it 0.
      variant_ = variant ^ 0xc;
    } else {
      variant_ = variant;
    }
    // These tests need an exact match, so a variant carrying any other bit, such as 0x10004, falls
    // through to the flag tests below.
    if (variant_ == 4)
      str = large ? LEFT_DOOR_SUFFIX : LEFT_BOTTOM_SUFFIX;
    if (variant_ == 8)
      str = large ? LEFT_DOOR_PREFIX : LEFT_BOTTOM_PREFIX;
    if (variant_ == 12)
      str = large ? BOTH_DOORS : BOTH_BOTTOM;
    if ((variant_ & 0x20000) != 0)
      str = EMPTY_SUFFIX;
    // Bit 0x10000 is tested after 0x20000 and wins when both are set. The side bits choose the
    // vent suffix with 4 checked first: 0x10004 and 0x1000C give _V, and 0x10000 alone gives none.
    if ((variant_ & 0x10000) != 0)
      str = (variant_ & 4) != 0 ? LEFT_VENT_SUFFIX : (variant_ & 8) != 0 ? LEFT_VENT_PREFIX : EMPTY_SUFFIX;
    // add to geometry type name
    setSuffix(str, null);
    return;
  }

  @Override
  public void setSuffix(String newSuffix, CompoundEdit undo) {
    String mappedString = mapString(newSuffix);
    if (suffix != mappedString) {
      // The suffix is stored before geometry is fetched because getTypeName builds the library
      // name from it; evaluating getTypeName as the argument also refreshes large before
      // setShapeGeometry reads it.
      super.setSuffix(mappedString, undo);
      setShapeGeometry(ModelLibrary.getGeometry(this.getTypeName(), -1, (C) this));
      refreshAppearance();
    }
  }

  /**
   * Replaces one letter of the two-character suffix: side 4 the first, side 8 the second, and any
   * other side keeps it. From an empty suffix, side 4 with D gives D_; from B_, side 8 with B
   * gives BB.
   */
  public void setSuffixSide(int side, String char_, CompoundEdit undo) {
    String suffix_ = "__";
    if (suffix != null && suffix != EMPTY_SUFFIX) {
      suffix_ = suffix;
    }
    if (side == 4) {
      suffix_ = char_ + suffix_.substring(1, 2);
    } else {
      if (side == 8) {
        suffix_ = suffix_.substring(0, 1) + char_;
      }
    }
    // An all-placeholder result means no suffix, so the placeholder never reaches mapString.
    if (suffix_.equals("__"))
      suffix_ = "";
    String mappedString = mapString(suffix_);
    if (suffix != mappedString) {
      super.setSuffix(mappedString, undo);
      setShapeGeometry(ModelLibrary.getGeometry(this.getTypeName(), -1, (C) this));
      refreshAppearance();
    }
  }

  /**
   * Does nothing when the value is unchanged; otherwise drops the cached key and label and swaps
   * bottom suffixes for their door pairs or back, leaving vent and empty suffixes as they are.
   */
  private void setLarge(boolean newValue) {
    if (large != newValue) {
      large = newValue;
      cachedId = null;
      cachedLabel = null;
      if (large) {
        suffix = suffix == LEFT_BOTTOM_PREFIX ? LEFT_DOOR_PREFIX : suffix == LEFT_BOTTOM_SUFFIX ? LEFT_DOOR_SUFFIX : suffix == BOTH_BOTTOM ? BOTH_DOORS : suffix;
      } else {
        suffix = suffix == LEFT_DOOR_PREFIX ? LEFT_BOTTOM_PREFIX : suffix == LEFT_DOOR_SUFFIX ? LEFT_BOTTOM_SUFFIX : suffix == BOTH_DOORS ? BOTH_BOTTOM : suffix;
      }
    }
  }

  @Override
  protected String mapString(String str) {
    if (str != null) {
      if (str.equals(EMPTY_SUFFIX))
        str = EMPTY_SUFFIX;
      if (str.equals(LEFT_BOTTOM_PREFIX))
        str = LEFT_BOTTOM_PREFIX;
      if (str.equals(LEFT_BOTTOM_SUFFIX))
        str = LEFT_BOTTOM_SUFFIX;
      if (str.equals(BOTH_BOTTOM))
        str = BOTH_BOTTOM;
      if (str.equals(LEFT_DOOR_PREFIX))
        str = LEFT_DOOR_PREFIX;
      if (str.equals(LEFT_DOOR_SUFFIX))
        str = LEFT_DOOR_SUFFIX;
      if (str.equals(BOTH_DOORS))
        str = BOTH_DOORS;
      if (str.equals(LEFT_VENT_PREFIX))
        str = LEFT_VENT_PREFIX;
      if (str.equals(LEFT_VENT_SUFFIX))
        str = LEFT_VENT_SUFFIX;
      if (str.equals(BOTH_VENTS))
        str = BOTH_VENTS;
    }
    return str;
  }

  @Override
  public String getTypeName() {
    setLarge(!(this.depth < heightLimit));
    // Bottom and door suffixes use one fixed library name plus the suffix, for example
    // S2__90_180BB; vent and empty suffixes fall back to the inherited name.
    if (suffix == LEFT_BOTTOM_PREFIX | suffix == LEFT_BOTTOM_SUFFIX | suffix == BOTH_BOTTOM | suffix == LEFT_DOOR_PREFIX | suffix == LEFT_DOOR_SUFFIX | suffix == BOTH_DOORS) {
      StringBuffer name = new StringBuffer("S2" + "__" + "90_180" + suffix);
      return name.toString();
    }
    return super.getTypeName();
  }

  @Override
  public int getSlotCount(String typeName) {
    return 7;
  }

  @Override
  public void setShapeGeometry(Geometry geometry) {
    shapes[0].setGeometry(geometry);
    shapes[1].setGeometry(ModelLibrary.getGeometry("S2_1", 7, this));
    Geometry back = null;
    if (suffix == LEFT_BOTTOM_PREFIX | suffix == LEFT_BOTTOM_SUFFIX | suffix == BOTH_BOTTOM | suffix == LEFT_DOOR_PREFIX | suffix == LEFT_DOOR_SUFFIX | suffix == BOTH_DOORS) {
      StringBuffer name = new StringBuffer("S2");
      // Pads the height with underscores below 1000: 600 gives S2_600, 90 gives S2__90 and 1200
      // gives S21200.
      if (height < 1000)
        name.append("_");
      if (height < 100)
        name.append("_");
      name.append((int) height);
      name.append(suffix == LEFT_DOOR_PREFIX ? LEFT_BOTTOM_PREFIX : suffix == LEFT_DOOR_SUFFIX ? LEFT_BOTTOM_SUFFIX : suffix == BOTH_DOORS ? BOTH_BOTTOM : suffix); // door variants use the bottom geometry
      back = ModelLibrary.getGeometry(name.toString(), 0, this);
    }
    if (back != null) {
      shapes[2].setGeometry(back);
      // Each copy is cloned with forced duplication, so shifting its coordinates leaves the piece
      // in shapes[2] unmoved.
      Geometry geo2 = (Geometry) back.cloneNodeComponent(true);
      translateGeometry(geo2, this.depth - 138);
      shapes[3].setGeometry(geo2);
      if (large) {
        // Large parts add two copies 140 apart, centred between the ends. For depth 700 the far
        // copy sits at 562, delta is 211, and the middle copies sit at 211 and 351 around the
        // midpoint 281.
        float delta = (this.depth - 138) / 2 - 70;
        Geometry geo3 = (Geometry) back.cloneNodeComponent(true);
        translateGeometry(geo3, delta);
        shapes[4].setGeometry(geo3);
        Geometry geo4 = (Geometry) back.cloneNodeComponent(true);
        translateGeometry(geo4, 140 + delta);
        shapes[5].setGeometry(geo4);
      } else {
        shapes[4].setGeometry(null);
        shapes[5].setGeometry(null);
      }
    } else {
      shapes[2].setGeometry(null);
      shapes[3].setGeometry(null);
      shapes[4].setGeometry(null);
      shapes[5].setGeometry(null);
    }

  }

  private void translateGeometry(Geometry geom, float xDist) {
    int nverts = ((GeometryArray) geom).getVertexCount();
    Point3f verts[] = new Point3f[nverts];
    // getCoordinates copies into existing Point3f objects, so each slot is allocated first.
    for (int vidx = 0; vidx < nverts; vidx++) {
      verts[vidx] = new Point3f();
    }
    ((GeometryArray) geom).getCoordinates(0, verts);
    Transform3D t3d = new Transform3D();
    t3d.setTranslation(new Vector3f(xDist, 0, 0));
    for (int i = 0; i < verts.length; i++) {
      t3d.transform(verts[i]);
    }
    ((GeometryArray) geom).setCoordinates(0, verts);
  }

  /**
   * Returns three rings of eight points. The first is a 10 by 10 square outline at x = 0, with
   * corners and edge midpoints. The other two are circles of radius about 2.5 at x = 0 and at x =
   * 7, matched by index.
   */
  private Point3f[] buildShape() {
    Point3f[] points = new Point3f[8 * 3];
    points[0] = new Point3f(0, -5, -5);
    points[1] = new Point3f(0, -5, 0);
    points[2] = new Point3f(0, -5, 5);
    points[3] = new Point3f(0, 0, 5);
    points[4] = new Point3f(0, 5, 5);
    points[5] = new Point3f(0, 5, 0);
    points[6] = new Point3f(0, 5, -5);
    points[7] = new Point3f(0, 0, -5);
    points[8] = new Point3f(0, -1.822f, -1.714f);
    points[9] = new Point3f(0, -2.5f, 0);
    points[10] = new Point3f(0, -1.714f, 1.822f);
    points[11] = new Point3f(0, 0, 2.5f);
    points[12] = new Point3f(0, 1.822f, 1.714f);
    points[13] = new Point3f(0, 2.5f, 0);
    points[14] = new Point3f(0, 1.714f, -1.822f);
    points[15] = new Point3f(0, 0, -2.5f);
    points[16] = new Point3f(7, -1.822f, -1.714f);
    points[17] = new Point3f(7, -2.5f, 0);
    points[18] = new Point3f(7, -1.714f, 1.822f);
    points[19] = new Point3f(7, 0, 2.5f);
    points[20] = new Point3f(7, 1.822f, 1.714f);
    points[21] = new Point3f(7, 2.5f, 0);
    points[22] = new Point3f(7, 1.714f, -1.822f);
    points[23] = new Point3f(7, 0, -2.5f);
    return points;
  }

  @Override
  public void onPoints(Point3f[] points, int shapeNum) {
    for (int i = 0; i < points.length; i++) {
      if (points[i].x > 109) {
        points[i].x += this.depth - 188;
      } else {
        if (points[i].x > 94) {
          points[i].x += (this.depth - 188) / 2 + 60;
        } else {
          if (points[i].x > 71) {
            points[i].x += (this.depth - 188) / 2 - 60;
          }
        }
      }
      if ((shapeNum & 2) != 0 && points[i].y > 45) {
        points[i].y += this.height - 90;
      }
    }
  }

  @Override
  public boolean canAttach(float angle, int shapeNum) {
    if ((shapeNum & 0x10) != 0) {
      if (angle == 180 | angle == 270 | angle == 360 | angle == 450 | angle == 540 | angle == 720) {
        return true;
      }
    } else {
      if ((shapeNum & 0x100) != 0) {
        if (angle < 90 | angle > 1080 | angle % 30 != 0) {
        } else {
          return true;
        }
      } else {
        if ((shapeNum & 0x1000) != 0) {
          if (angle % 30 != 0) {
          } else {
            return true;
          }
        }
      }
    }
    return false;
  }

  @Override
  public String getLocalizedName(Locale locale) {
    // S2-SV-[H]/[D]-[MATERIAL]-[Suffix]
    if (cachedLabel == null) {
      // A missing resource stops the build, and whatever was appended so far is cached until
      // setLarge clears it.
      ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
      StringBuffer label = new StringBuffer();
      try {
        label.append(bundle.getString("TYPE." + "S2"));
        label.append('-');
        label.append("SV");
        label.append('-');
        label.append((int) height);
        int depth_ = (int) depth;
        label.append('/');
        if (depth != depth_) {
          label.append(depth);
        } else {
          label.append(depth_);
        }
        label.append('-');
        label.append(bundle.getString("MATERIAL." + System180.getMaterialCode(appearanceCode)));
        if (!(suffix == null | suffix == EMPTY_SUFFIX)) {
          String suffix_ = suffix;
          // Right-side suffixes use the left-side resource key, so mirrored parts share a suffix
          // name.
          if (suffix_ == LEFT_BOTTOM_SUFFIX)
            suffix_ = LEFT_BOTTOM_PREFIX;
          if (suffix_ == LEFT_DOOR_SUFFIX)
            suffix_ = LEFT_DOOR_PREFIX;
          label.append('-');
          label.append(bundle.getString("SUFFIX." + suffix_));
        }
      } catch (MissingResourceException mre) {
      }
      cachedLabel = label.toString();
    }
    return cachedLabel;
  }

  @Override
  public String getTitle() {
    StringBuffer str = new StringBuffer();
    str.append(suffix == null | suffix == EMPTY_SUFFIX | suffix == LEFT_VENT_PREFIX | suffix == LEFT_VENT_SUFFIX | suffix == BOTH_VENTS ? "S_" : "S2");
    str.append(formatFourDigits(height)); // height
    int depth_ = (int) depth;
    str.append(formatFourDigits(depth_)); // depth
    if (depth != depth_) {
      str.append('.');
      // Only one decimal is kept: depth 450.25 gives 4502 minus 4500, so .2 is appended.
      str.append((int) (depth * 10) - (depth_ * 10));
    }
    padBuffer(str, 14);
    str.append(System180.getMaterialCode(appearanceCode));
    if (suffix != null)
      str.append(suffix);
    return str.toString();
  }

  @Override
  public String getKey() {
    if (cachedId == null) {
      StringBuffer id = new StringBuffer();
      id.append(suffix == null | suffix == EMPTY_SUFFIX | suffix == LEFT_VENT_PREFIX | suffix == LEFT_VENT_SUFFIX | suffix == BOTH_VENTS ? "S_" : "S2");
      id.append(formatFourDigits(height)); // height
      int depth_ = (int) depth;
      id.append(formatFourDigits(depth_)); // depth
      if (depth != depth_) {
        id.append('.');
        id.append((int) (depth * 10) - (depth_ * 10));
      }
      padBuffer(id, 14);
      id.append(System180.getMaterialCode(appearanceCode));
      // Right-side bottom and door suffixes fold to the left form so mirrored parts share one key;
      // getTitle keeps the raw suffix instead.
      if (suffix != null)
        id.append(suffix == LEFT_BOTTOM_SUFFIX ? LEFT_BOTTOM_PREFIX : suffix == LEFT_DOOR_SUFFIX ? LEFT_DOOR_PREFIX : suffix);
      cachedId = id.toString();
    }
    return cachedId;
  }

  @Override
  protected HashMap saveState() {
    HashMap state = super.saveState();
    state.put(new Integer(160), new Boolean(large));
    return state;
  }

  @Override
  protected void restoreState(HashMap state, int appCode) {
    Boolean save = (Boolean) state.get(new Integer(160));
    if (save != null)
      large = save.booleanValue();
    // Passes this part's kind rather than the appCode argument.
    super.restoreState(state, this.kind);
    // adjust the depth of data from older versions
    if (!System180.isLaterVersion(System180.loadedVersion, "8.4.9.9")) {
      depth += 8.0F;
    }
  }

}
