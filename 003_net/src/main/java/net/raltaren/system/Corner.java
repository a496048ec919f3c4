/*
 * Models a Q0 piece as Java 3D quad geometry with two shapes: one holds the bars, and one holds
 * the extra inner faces that belong to each bar. The geometry is built from width, height and an
 * effective depth. That depth depends on the alternate flag, which configure sets from a footprint
 * string. configure, resize and restoreState change those inputs. configure and resize clear the
 * two cached keys and call rebuildGeometry, which writes new geometry into shapes[0] and
 * shapes[1]. getBaseKey and getLocalizedName derive identifiers from the same dimensions and the
 * appearance.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Q0 piece whose bars are generated as quad geometry.
 */
public class Corner extends ShapeNode implements Externalizable {
  private static final long serialVersionUID = 0L;
  protected boolean alternate; // Use the shorter depth for parts with depth 690 or 870
  
  /**
   * Passed to initGraph in the constructor and to the superclass in restoreState.
   */
  protected int baseOffset = 2;
  /**
   * Length of the array from buildOuterVertices and the stride per horizontal bar in the inner
   * quad array; with 16, each bar gets four quads.
   */
  int vertexCountX = 16;
  /**
   * Same role as vertexCountX, but for the vertical bars built by buildInnerVertices.
   */
  int vertexCountY = 16;
  
  // Constructor to be used by (de-)serializer
  public Corner() {
  }

  /**
   * Constructs a piece with the supplied dimensions, position and appearance.
   */
  public Corner(float width, float height, float depth, AxisAngle4f rotation, Vector3f translation, 
      int appearance) {
    // Set before initGraph so the graph is built for a locked piece.
    this.locked = true;
    this.width = width;
    this.height = height;
    this.depth = depth;
    this.rotation = rotation;
    this.translation = translation;
    // Only 258 is kept; any other id becomes 514, the same rule setAppearance applies.
    this.appearanceId = appearance == 258 ? appearance : 514; // Assume correct
    // Builds the scene graph first; the transform set below is only pushed to transformGroup at
    // the end, and a null rotation or translation leaves that part unchanged.
    initGraph(baseOffset);
    if (rotation != null) {
      transform.setRotation(rotation);
    }
    if (translation != null) {
      transform.setTranslation(translation);
    }
    transformGroup.setTransform(transform);
  }
  
  /**
   * The footprint must have at least six characters, or substring throws. Only its last six are
   * searched for a '2'. Example: a footprint ending "000200" sets alternate, and one ending
   * "000000" clears it. The caches are cleared because both keys include the effective size.
   */
  public void configure(String footprint, CompoundEdit e) {
    alternate = footprint.substring(footprint.length() - 6).indexOf("2") != -1;
    cachedKey = null;
    cachedHash = null;
    rebuildGeometry();
  }
  
  /**
   * Only with alternate set does depth 690 give 340 and 870 give 430; every other depth, or no
   * alternate, returns depth unchanged.
   */
  protected float effectiveSize() {
    return alternate && depth == 690 ? 340 : alternate && depth == 870 ? 430 : depth;
  }

  /**
   * Eight corners of one horizontal bar, ten units thick from y+12 to y+22. It spans the effective
   * size minus 14 in x and the width minus 16 in z. Example: effective size 430 and width 360 give
   * x from -208 to 208 and z from -172 to 172. Corners 0-3 and 4-7 form two quads at the bar's low
   * and high y.
   */
  private Point3f[] buildTopVertices(float y) {
    float u = (effectiveSize() - 14.0f) / 2;
    float v = (width - 16.0f) / 2;
    float minX = -u;
    float maxX = u;
    float minY = y + 12;
    float maxY = y + 22;
    float minZ = -v;
    float maxZ = v;
    Point3f[] coordinates = new Point3f[8];
    coordinates[0] = new Point3f(minX, minY, maxZ);
    coordinates[1] = new Point3f(minX, minY, minZ);
    coordinates[2] = new Point3f(maxX, minY, minZ);
    coordinates[3] = new Point3f(maxX, minY, maxZ);
    coordinates[4] = new Point3f(maxX, maxY, maxZ);
    coordinates[5] = new Point3f(maxX, maxY, minZ);
    coordinates[6] = new Point3f(minX, maxY, minZ);
    coordinates[7] = new Point3f(minX, maxY, maxZ);
    return coordinates;
  }

  /**
   * Same box as buildTopVertices, but its corners are ordered to give the four long side faces as
   * quads 0-3, 4-7, 8-11 and 12-15. These are filled only when vertexCountX allows the larger
   * counts.
   */
  private Point3f[] buildOuterVertices(float y) {
    float u = (effectiveSize() - 14.0f) / 2;
    float v = (width - 16.0f) / 2;
    float minX = -u;
    float maxX = u;
    float minY = y + 12;
    float maxY = y + 22;
    float minZ = -v;
    float maxZ = v;
    Point3f[] coordinates = new Point3f[vertexCountX];
    coordinates[0] = new Point3f(maxX, minY, minZ);
    coordinates[1] = new Point3f(maxX, maxY, minZ);
    coordinates[2] = new Point3f(maxX, maxY, maxZ);
    coordinates[3] = new Point3f(maxX, minY, maxZ);
    coordinates[4] = new Point3f(minX, minY, maxZ);
    coordinates[5] = new Point3f(minX, maxY, maxZ);
    coordinates[6] = new Point3f(minX, maxY, minZ);
    coordinates[7] = new Point3f(minX, minY, minZ);
    if (vertexCountX >= 11) {
      coordinates[8] = new Point3f(maxX, minY, maxZ);
      coordinates[9] = new Point3f(maxX, maxY, maxZ);
      coordinates[10] = new Point3f(minX, maxY, maxZ);
      coordinates[11] = new Point3f(minX, minY, maxZ);
    }
    if (vertexCountX >= 15) {
      coordinates[12] = new Point3f(minX, minY, minZ);
      coordinates[13] = new Point3f(minX, maxY, minZ);
      coordinates[14] = new Point3f(maxX, maxY, minZ);
      coordinates[15] = new Point3f(maxX, minY, minZ);
    }
    return coordinates;
  }
  
  /**
   * One vertical bar, ten units thick in z from x+15 to x+25. It spans the effective size minus 14
   * in x and the height minus 16 in y. Example: x = -20 gives z from -5 to 5, a bar centred on the
   * piece.
   */
  private Point3f[] buildSideVertices(float x) {
    float u = (effectiveSize() - 14.0f) / 2;
    float v = (height - 16.0f) / 2;
    float minX = -u;
    float maxX = u;
    float minY = -v;
    float maxY = v;
    float minZ = x + 15;
    float maxZ = x + 25;
    Point3f[] coordinates = new Point3f[8];
    coordinates[0] = new Point3f(minX, minY, minZ);
    coordinates[1] = new Point3f(minX, maxY, minZ);
    coordinates[2] = new Point3f(maxX, maxY, minZ);
    coordinates[3] = new Point3f(maxX, minY, minZ);
    coordinates[4] = new Point3f(maxX, minY, maxZ);
    coordinates[5] = new Point3f(maxX, maxY, maxZ);
    coordinates[6] = new Point3f(minX, maxY, maxZ);
    coordinates[7] = new Point3f(minX, minY, maxZ);
    return coordinates;
  }

  /**
   * Side faces of the box from buildSideVertices, filled like buildOuterVertices but sized by
   * vertexCountY.
   */
  private Point3f[] buildInnerVertices(float x) {
    float u = (effectiveSize() - 14.0f) / 2;
    float v = (height - 16.0f) / 2;
    float minX = -u;
    float maxX = u;
    float minY = -v;
    float maxY = v;
    float minZ = x + 15;
    float maxZ = x + 25;
    Point3f[] coordinates = new Point3f[vertexCountY];
    coordinates[0] = new Point3f(maxX, minY, minZ);
    coordinates[1] = new Point3f(maxX, maxY, minZ);
    coordinates[2] = new Point3f(maxX, maxY, maxZ);
    coordinates[3] = new Point3f(maxX, minY, maxZ);
    coordinates[4] = new Point3f(minX, minY, maxZ);
    coordinates[5] = new Point3f(minX, maxY, maxZ);
    coordinates[6] = new Point3f(minX, maxY, minZ);
    coordinates[7] = new Point3f(minX, minY, minZ);
    if (vertexCountY >= 11) {
      coordinates[8] = new Point3f(minX, minY, maxZ);
      coordinates[9] = new Point3f(minX, minY, minZ);
      coordinates[10] = new Point3f(maxX, minY, minZ);
      coordinates[11] = new Point3f(maxX, minY, maxZ);
    }
    if (vertexCountY >= 15) {
      coordinates[12] = new Point3f(maxX, maxY, maxZ);
      coordinates[13] = new Point3f(maxX, maxY, minZ);
      coordinates[14] = new Point3f(minX, maxY, minZ);
      coordinates[15] = new Point3f(minX, maxY, maxZ);
    }
    return coordinates;
  }

  /**
   * Accepts only the six listed sizes; limit is not read.
   */
  @Override
  public boolean canEdit(float size, int limit) {
    return size == 180 | size == 270 | size == 360 | size == 450 | size == 540 | size == 720;
  }

  /**
   * Pure size check over seven values; limit is not read.
   */
  public static boolean isAlternateLength(float size, int limit) {
    return size == 360 | size == 450 | size == 540 | size == 630 | size == 720 | size == 810 | size == 900;
  }

  @Override
  public boolean isDrawable(float size, int limit) {
    return matchesFilter(size, limit);
  }
  
  /**
   * The flag bits are tested in order, so 0x10 wins when several are set. Example: limit 0x110
   * accepts only the seven listed sizes, not every multiple of 10. With none of the three bits
   * set, nothing matches.
   */
  public static boolean matchesFilter(float size, int limit) {
    if ((limit & 0x10) != 0) {
      return size == 210 | size == 340 | size == 430 | size == 600 | size == 690 | size == 780 | size == 870;
    } else if ((limit & 0x100) != 0) {
      // Float remainder, so 345.0 fails and 340.0 passes.
      return size % 10 == 0;
    } else if ((limit & 0x1000) != 0) {
      return true;
    } 
    return false;
  }
  
  @Override
  public void setAppearance(int id, int recursion, CompoundEdit e) {
    // The same coercion as the constructor; the early return skips the superclass when the result
    // is already applied.
    int appearance = id == 258 ? id : 514; // If id is wrong, force it to be correct
    if (appearanceId == appearance) {
      return; // Nothing to change
    }
    super.setAppearance(appearance, recursion, e);
  }

  @Override
  public Geometry[] createGeometries(int index, int containerId) {
    int[] zConstant = new int[] { Math.round(height) };
    if (height == 180) {
      zConstant = new int[] { 74, 66 };
    } else if (height == 270) {
      zConstant = new int[] { 74, 80, 66 };
    } else if (height == 360) {
      zConstant = new int[] { 104, 110, 96 };
    } else if (height == 450) {
      zConstant = new int[] { 164, 80, 156 };
    } else if (height == 540) {
      zConstant = new int[] { 164, 110, 110, 96 };
    } else if (height == 720) {
      zConstant = new int[] { 104, 110, 110, 110, 110, 96 };
    }
    // Gaps between vertical bars, indexed by width, with the same length-1 rule; an unlisted width
    // gives no vertical bars.
    int[] yConstant = new int[] { Math.round(width) };
    if (width == 360) {
      yConstant = new int[] { 160, 160 };
    } else if (width == 450) {
      yConstant = new int[] { 160, 250 };
    } else if (width == 540) {
      yConstant = new int[] { 160, 170, 160 };
    } else if (width == 630) {
      yConstant = new int[] { 160, 260, 160 };
    } else if (width == 720) {
      yConstant = new int[] { 160, 170, 170, 160 };
    } else if (width == 810) {
      yConstant = new int[] { 160, 170, 170, 250 };
    } else if (width == 900) {
      yConstant = new int[] { 160, 170, 170, 170, 160 };
    }
    int zArrayCount = zConstant.length - 1;
    int yArrayCount = yConstant.length - 1;
    float z = -height / 2;
    float y = -width / 2;
    // Eight vertices, or two quads, per bar of either kind.
    QuadArray quad = new QuadArray(8 * zArrayCount + 8 * yArrayCount, QuadArray.COORDINATES);
    QuadArray internalQuad = new QuadArray(vertexCountX * zArrayCount + vertexCountY * yArrayCount, QuadArray.COORDINATES);
    int j = 0;
    // Each step advances z by the next gap, places a bar, then skips its ten-unit thickness.
    // Example: height 360 starts z at -180, so the bars begin at z = -76 and z = 44 and occupy y
    // from -64 to -54 and from 56 to 66.
    for (int i = 0; i < zArrayCount; i++) {
      z += zConstant[i];
      quad.setCoordinates(i * 8 + j * 8, buildTopVertices(z));
      internalQuad.setCoordinates(i * vertexCountX + j * vertexCountY, buildOuterVertices(z));
      z += 10;
      // j is not reset, so the side bars are only added after the first top bar
      for (; j < yArrayCount; j++) {
        y += yConstant[j];
        quad.setCoordinates((i + 1) * 8 + j * 8, buildSideVertices(y));
        internalQuad.setCoordinates((i + 1) * vertexCountX + j * vertexCountY, buildInnerVertices(y));
        y += 10;
      }
    }
    // Same layout as rebuildGeometry, but for the caller instead of the shapes; the returned array
    // always has one element.
    NormalGenerator normalGenerator = new NormalGenerator();
    Geometry[] geometry = new Geometry[1];
    // Index 0 fills the returned element with the bar quads and index 1 with the inner quads; for
    // any other index it stays null.
    if (index == 0) {
      GeometryInfo info = new GeometryInfo(quad);
      normalGenerator.generateNormals(info);
      geometry[0] = info.getGeometryArray(false, false, false);
      // These capability bits are the same three that rebuildGeometry sets.
      geometry[0].setCapability(18);
      geometry[0].setCapability(0);
      geometry[0].setCapability(8);
    } else if (index == 1) {
      GeometryInfo info = new GeometryInfo(internalQuad);
      normalGenerator.generateNormals(info);
      geometry[0] = info.getGeometryArray(false, false, false);
      geometry[0].setCapability(18);
      geometry[0].setCapability(0);
      geometry[0].setCapability(8);
    }
    return geometry;
  }

  @Override
  public void rebuildGeometry() {
    // The tables and loop repeat those in createGeometries, so a changed spacing must be changed
    // in both methods.
    int[] zConstant = new int[] { Math.round(height) };
    if (height == 180) {
      zConstant = new int[] { 74, 66 };
    } else if (height == 270) {
      zConstant = new int[] { 74, 80, 66 };
    } else if (height == 360) {
      zConstant = new int[] { 104, 110, 96 };
    } else if (height == 450) {
      zConstant = new int[] { 164, 80, 156 };
    } else if (height == 540) {
      zConstant = new int[] { 164, 110, 110, 96 };
    } else if (height == 720) {
      zConstant = new int[] { 104, 110, 110, 110, 110, 96 };
    }
    int[] yConstant = new int[] { Math.round(width) };
    if (width == 360) {
      yConstant = new int[] { 160, 160 };
    } else if (width == 450) {
      yConstant = new int[] { 160, 250 };
    } else if (width == 540) {
      yConstant = new int[] { 160, 170, 160 };
    } else if (width == 630) {
      yConstant = new int[] { 160, 260, 160 };
    } else if (width == 720) {
      yConstant = new int[] { 160, 170, 170, 160 };
    } else if (width == 810) {
      yConstant = new int[] { 160, 170, 170, 250 };
    } else if (width == 900) {
      yConstant = new int[] { 160, 170, 170, 170, 160 };
    }
    int zArrayCount = zConstant.length - 1;
    int yArrayCount = yConstant.length - 1;
    float z = -height / 2;
    float y = -width / 2;
    QuadArray quad = new QuadArray(8 * zArrayCount + 8 * yArrayCount, QuadArray.COORDINATES);
    QuadArray internalQuad = new QuadArray(vertexCountX * zArrayCount + vertexCountY * yArrayCount, QuadArray.COORDINATES);
    int j = 0;
    for (int i = 0; i < zArrayCount; i++) {
      z += zConstant[i];
      quad.setCoordinates(i * 8 + j * 8, buildTopVertices(z));
      internalQuad.setCoordinates(i * vertexCountX + j * vertexCountY, buildOuterVertices(z));
      z += 10;
      // j is not reset, so the side bars are only added after the first top bar
      for (; j < yArrayCount; j++) {
        y += yConstant[j];
        quad.setCoordinates((i + 1) * 8 + j * 8, buildSideVertices(y));
        internalQuad.setCoordinates((i + 1) * vertexCountX + j * vertexCountY, buildInnerVertices(y));
        y += 10;
      }
    }
    // shapes[0] takes the bar quads and shapes[1] the inner quads, matching indices 0 and 1 in
    // createGeometries.
    GeometryInfo info = new GeometryInfo(quad);
    NormalGenerator normalGenerator = new NormalGenerator();
    normalGenerator.generateNormals(info);
    GeometryArray geometry = info.getGeometryArray(false, false, false);
    geometry.setCapability(18);
    geometry.setCapability(0);
    geometry.setCapability(8);
    shapes[0].setGeometry(geometry);
    info = new GeometryInfo(internalQuad);
    normalGenerator.generateNormals(info);
    geometry = info.getGeometryArray(false, false, false);
    geometry.setCapability(18);
    geometry.setCapability(0);
    geometry.setCapability(8);
    shapes[1].setGeometry(geometry);
    // Runs after both geometries are replaced, so the appearance is applied to the new arrays.
    refreshAppearance();
  }

  @Override
  public void resize(float dX, float dY, float dZ, CompoundEdit e) {
    // The early return skips the cache clearing and the rebuild when nothing changes.
    if (dX == 0 && dY == 0 && dZ == 0) {
      return;
    }
    width += dX;
    height += dY;
    // dZ is turned into the shift the slot needs. Example: alternate, depth 690 (effective 340),
    // dZ 180 gives depth 870 (effective 430). Slot 256 shifts by 45, slot 512 by 135, slot 768 by
    // 90, and any other slot by 180.
    if (dZ != 0) {
      float oldDepth = depth;
      float oldEffectiveSize = effectiveSize();
      depth += dZ;
      if (slot == 256) {
        dZ = effectiveSize() / 2 - oldEffectiveSize / 2;
      } else if (slot == 512) {
        dZ = depth - effectiveSize() / 2 - (oldDepth - oldEffectiveSize / 2);
      } else if (slot == 768) {
        dZ = dZ / 2;
      }
    }
    cachedKey = null;
    cachedHash = null;
    // The depth shift goes first, with half the height and half the width changes after it, in
    // that argument order.
    translate(dZ, dY / 2, dX / 2, null);
    rebuildGeometry();
  }

  @Override
  public String getLocalizedName(Locale locale) {
    // The name is cached once, whatever the locale, until configure or resize clears it. If a
    // bundle key is missing, the exception stops appending, and the partial text is cached as the
    // name.
    if (cachedHash == null) {
      ResourceBundle resource = ResourceBundle.getBundle("AT", locale);
      StringBuilder key = new StringBuilder();
      try {
        key.append(resource.getString("TYPE.Q0"));
        key.append('-');
        key.append("SMI");
        key.append('-');
        // The dimensions are truncated to integers, and the third value is the effective size, not
        // the raw depth.
        key.append((int) width).append('/').append((int) height).append('/').append((int) effectiveSize());
        key.append('-');
        key.append(resource.getString("MATERIAL." + System180.materialCode(appearanceId)));
        if (suffix != null) {
          key.append('-');
          key.append(resource.getString("SUFFIX." + suffix));
        }
      } catch (MissingResourceException e) {
      }
      cachedHash = key.toString();
    }
    return cachedHash;
  }

  @Override
  public String getBaseKey() {
    // Built from the same dimensions and appearance as the localized name, so the same methods
    // that change them must clear it.
    if (cachedKey == null) {
      StringBuilder key = new StringBuilder("Q0");
      key.append(padToFourDigits(width)).append(padToFourDigits(height)).append(padToFourDigits(effectiveSize()));
      key.append(System180.materialCode(appearanceId));
      if (suffix != null) {
        key.append(suffix);
      }
      cachedKey = key.toString();
    }
    return cachedKey;
  }

  // Retrieve state from this object's variables
  @Override
  protected HashMap collectState() {
    HashMap state = super.collectState();
    // Key 164 carries the alternate flag next to the superclass state.
    state.put(164, Boolean.valueOf(alternate));
    return state;
  }
  
  @Override
  protected void restoreState(HashMap state, int baseIndex) {
    // A missing entry leaves alternate unchanged; the superclass is then handed baseOffset, not
    // the baseIndex argument.
    Boolean value = (Boolean) state.get(164);
    if (value != null) {
    	alternate = value.booleanValue();
    } 
    super.restoreState(state, baseOffset);
  }

}
