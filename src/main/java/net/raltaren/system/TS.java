/*
 * Models a swing-door part whose suffix, grip children, hinge geometry, lock cylinder, product
 * code and label all come from its width, height, wing type, lock flag and a stored height limit.
 * buildCommand turns a size and its options into a command string, and applyCommand parses it.
 * applyCommand then calls updateVariant to pick the suffix, setGrip to rebuild the grip children
 * and the lock group, and refreshAllGeometries to reload the shapes. resize changes the size,
 * forwards it to the children, clears the cached key and label, and reruns that chain. Suffixes
 * set by updateVariant pass through adjustSuffix, so the other methods compare them with ==, and
 * getStateMap and restoreState carry the lock flag, wing type, grip count and height limit.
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

public class TS extends Component2
   implements Externalizable,
              Describable {

/** id */
private static final long serialVersionUID = 0L;

/**
 * Passed to initGroups in the constructor and to super.restoreState.
 */
protected int    variant    = 3;

/**
 * Suffix codes: the first letter is the side (L, R, or D for double-winged) and the second is the
 * height class A to E chosen in updateVariant. Other methods compare suffix against these by
 * reference, so a suffix has to be one of these instances.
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
 * Holds the lock cylinder under pivotGroup while the suffix is DC and lockable is set, and is null
 * whenever it is not attached.
 */
protected BranchGroup lockGroup = null;

/**
 * Set by updateVariant; it decides between the C and B suffixes and between H3 and H2 grips.
 */
protected boolean lockable = false;
/**
 * Holds 0, 1 or 2 as set by setGrip; resize reads any nonzero count as "has a grip".
 */
protected int gripCount = 0;         // number of handles
/**
 * 0 for left, 1 for right and 2 for double-winged, as chosen in applyCommand; only the value 2
 * changes names, labels and the wing mask in resize.
 */
protected int wingType = 0;
/**
 * Compared against the height-class thresholds in updateVariant; resize shifts it by the same
 * height delta as the part.
 */
protected float maxHeight = 0; // used in case suffix changes when resizing

/**
 * Empty constructor.
 */
public TS() {
}

/**
 * Stores the dimensions and appearance code and builds the groups for the current variant. It then
 * applies any non-null rotation and translation to transform and writes transform to
 * transformGroup in one setTransform call. The constructor sets no suffix or grips.
 */
public TS(float _width, float _height, float _depth,
            AxisAngle4f _rotation, Vector3f _translation,
            int _appearanceCode) {

    width          = _width;
    height         = _height;
    depth          = _depth;
    rotation       = _rotation;
    translation    = _translation;
    appearanceCode = _appearanceCode;

    initGroups(variant);
    if (_rotation != null) transform.setRotation(_rotation);
    if (_translation != null) transform.setTranslation(_translation);
    transformGroup.setTransform(transform);
}

/**
 * Parses a command in the form buildCommand produces. For "TSL_04:XH0000", characters 2 to 4 give
 * "L_", so left is true, and the last six characters "XH0000" contain H but no L, which means a
 * grip without a lock. The wing comes from the current width rather than the command: width 450
 * gives 0 (left), and 600 or more gives 2. A command shorter than six characters makes substring
 * throw.
 */
public void applyCommand(String _modifier, float _maxHeight, CompoundEdit _edit) {

   tag = _modifier;

   // tracks maximum heights to be used when resizing
   maxHeight = _maxHeight;

   String type = _modifier.substring(2,4);
   String options = _modifier.substring( _modifier.length()-6 );
   boolean grip = (options.indexOf("H") != -1);
   // Local flag only; the field is set through updateVariant below.
   boolean lockable = (options.indexOf("L") != -1);
   boolean left = type.equals("L_");
   String suffix = (left) ? CODE_LA : CODE_RA;

   // automatically convert to double-winged when width exceeds limit
   boolean wingdoor = (width < 600) ? false : true;

   int wing;
   if (wingdoor) wing = 2;
   else wing = (left) ? 0 : 1;

   // The order matters: setGrip and refreshAllGeometries both select by the suffix that
   // updateVariant has just set.
   updateVariant(wing, lockable, _maxHeight);
   // The grip key is "__" for none, "H3" when lockable and "H2" otherwise; setGrip removes
   // existing grips first, so repeated commands do not stack them.
   setGrip((!grip) ? "__" : (lockable) ? "H3" : "H2");
   refreshAllGeometries();
}

public boolean isLockable() {
    return lockable;
}

public boolean hasGrip() {
    return gripCount != 0;
}

/**
 * Yields "TSZ" when lockable, "TSG" when there are grips but no lock, and "TS" otherwise; lockable
 * wins even without grips.
 */
@Override
public String getDebugName() {
    StringBuilder buffer = new StringBuilder();
    buffer.append("TS");
    if (isLockable()) {
        buffer.append("Z");
    } else if (gripCount > 0) {
        buffer.append("G");
    }
    return buffer.toString();
}

/**
 * Joins the prefix with the German option text of this part and, when lockable, the option text of
 * the first H3 child found. Each text is added after an underscore, and only when it is non-empty.
 * A part with grips but no lock gets "_G" instead.
 */
@Override
public String describe() {

   StringBuilder buffer = new StringBuilder();
   buffer.append(getPrefix());

   String optionText = getLocalizedOptionText(Locale.GERMAN, true);
   if (optionText.length() > 0) {
      buffer.append("_");
      buffer.append(optionText);
   }
   if (isLockable()) {
      Component2 grip = findChild(0, true, H3.class);
      if (grip != null) {
         optionText = grip.getLocalizedOptionText(Locale.GERMAN, true);
         if (optionText.length() > 0) {
            buffer.append("_");
            buffer.append(optionText);
         }
      }
   } else if (gripCount > 0) {
      buffer.append("_");
      buffer.append("G");
   }
   return buffer.toString();
}

/**
 * passes option "PB0301" on to all children
 */
@Override
public void addOption(Option _o, CompoundEdit _edit) {

   // Only the option with id PB0301 is forwarded, to every child; any other option, and every
   // option when childGroup is null, is ignored and not passed to the superclass.
   if (childGroup != null) {
      if (_o.getId().equals("PB0301")) {
         Component2 child = null;
         Iterator iter = childGroup.getAllChildren();
         while (iter.hasNext()) {
            child = (Component2) iter.next();
            child.addOption(_o, _edit);
         }
      }
   }
}

/**
 * removes option "PB0301" from all children
 */
@Override
public void removeOption(Option _o, CompoundEdit _edit) {

   // Mirrors addOption: only PB0301 is removed, from every child, and nothing reaches the
   // superclass.
   if (childGroup != null) {
      String id = _o.getId();
      if (id.equals("PB0301")) {
         Component2 child = null;
         Iterator iter = childGroup.getAllChildren();
         while (iter.hasNext()) {
            child = (Component2) iter.next();
            child.removeOption(_o, _edit);
         }
      }
   }
}

@Override
public void setAppearance(int _code, int _flags, CompoundEdit _edit) {

   // with flag 0x0001 set, only apply when flag 0x0002 is set and the code has bits 0x0006
   if ((_flags & 0x0001) == 0x0001) {
      // Example: flags 0x0003 with code 0x0004 reaches super, while flags 0x0001 alone, or code
      // 0x0008, returns unchanged. Without bit 0x0001 the call always reaches super.
      if (((_flags & 0x0002) == 0x0000) || ((_code & 0x0006) == 0x0000)) return;
   }

   super.setAppearance(_code, _flags, _edit);
}

@Override
public void applyAppearance(Appearance _a, int _flags) {

   // This part is styled first, then every direct child gets the same appearance and flags, so
   // grip children follow the door.
   super.applyAppearance(_a, _flags);
   if (childGroup != null) {
      Component2 child;
      Iterator iter = childGroup.getAllChildren();
      while (iter.hasNext()) {
         child = (Component2) iter.next();
         child.applyAppearance(_a, _flags);
      }
   }
}

// maps known suffixes to the shared constants, so they can be compared by identity
@Override
protected String adjustSuffix(String _suffix) {

    // Returns the matching constant instance for any of the fifteen codes; any other string, or
    // null, comes back unchanged and matches none of the == tests elsewhere.
    if (_suffix != null) {
        if (_suffix.equals(CODE_LA)) return CODE_LA;
        if (_suffix.equals(CODE_LB)) return CODE_LB;
        if (_suffix.equals(CODE_LC)) return CODE_LC;
        if (_suffix.equals(CODE_LD)) return CODE_LD;
        if (_suffix.equals(CODE_LE)) return CODE_LE;
        if (_suffix.equals(CODE_RA)) return CODE_RA;
        if (_suffix.equals(CODE_RB)) return CODE_RB;
        if (_suffix.equals(CODE_RC)) return CODE_RC;
        if (_suffix.equals(CODE_RD)) return CODE_RD;
        if (_suffix.equals(CODE_RE)) return CODE_RE;
        if (_suffix.equals(CODE_DA)) return CODE_DA;
        if (_suffix.equals(CODE_DB)) return CODE_DB;
        if (_suffix.equals(CODE_DC)) return CODE_DC;
        if (_suffix.equals(CODE_DD)) return CODE_DD;
        if (_suffix.equals(CODE_DE)) return CODE_DE;
    }
    return _suffix;
}

/**
 * Builds a two-letter suffix: the side letter from _wing, then a height class from the current
 * height and _maxHeight, with a margin of 60. Only height 1440 can reach D or E. With height 1440,
 * a _maxHeight of 2600 exceeds 2580 and gives D, and 2000 exceeds 1860 and gives E. With height
 * 1080, a _maxHeight of 1600 exceeds 1500 and gives C when lockable, else B; 1500 or less gives A.
 */
public void updateVariant(int _wing, boolean _lockable, float _maxHeight) {

    wingType = _wing;
    lockable = _lockable;

    StringBuilder buffer = new StringBuilder();

    int gap = 60;

    // suffix
    buffer.append( (_wing == 0) ? "L" : (_wing == 1) ? "R" : "D" );

    // D type: 2520=720+1800
    if ((height == 1440) &&
        (_maxHeight > (2520 + gap))) {
        buffer.append("D");

    // E type: 1800=720+1080
    } else if ((height == 1440) &&
               (_maxHeight > (1800 + gap))) {
        buffer.append("E");

    // B/C variants: 1440=720+720
    } else if (_maxHeight > (1440 + gap)) {
        buffer.append( (_lockable) ? "C" : "B" );
    } else {
        buffer.append("A");
    }

    // A builder string is a new instance, so it is swapped for the shared constant that the ==
    // comparisons in setGrip, updateLockGroup and the naming methods rely on.
    suffix = adjustSuffix( buffer.toString() );
}

/**
 * Returns the same flag as isLockable.
 */
public boolean isLockEnabled() {
    return lockable;
}

/**
 * Creates the lock group once and keeps it while the condition holds; any other suffix, or an
 * unlocked part, detaches and drops it. Repeated calls with the same state change nothing.
 */
private void updateLockGroup() {

    // special case for lockable double-winged type
    if (lockable && (suffix == CODE_DC)) {

        if (lockGroup == null) {

            lockGroup = new BranchGroup();
            // ALLOW_DETACH lets the group be removed from pivotGroup again further down while the
            // scene is live.
            lockGroup.setCapability(BranchGroup.ALLOW_DETACH);
            lockGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
            lockGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
            lockGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);

            Shape3D cylinder =
                new Shape3D(AppearanceFactory.getGeometry("C3", 0, this),
                            AppearanceFactory.hardwareAppearance);

            cylinder.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
            cylinder.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
            cylinder.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
            cylinder.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);

            Transform3D transform3D = new Transform3D();
            // For width 720 and height 1440 the cylinder lands at (-3, 1408, 384).
            transform3D.setTranslation
               (new Vector3f(-3f, height-32f, width/ 2f + 24f));

            TransformGroup transformGroup = new TransformGroup(transform3D);
            transformGroup.addChild(cylinder);
            lockGroup.addChild(transformGroup);

            pivotGroup.addChild(lockGroup);
        }

    } else if (lockGroup != null) {

        pivotGroup.removeChild(lockGroup);
        lockGroup = null;
    }
}

/**
 * Reports one fewer than the array length, so the last slot (shapes[2] when there are three) is
 * left out of the count; with no shapes array the count is 0.
 */
@Override
public int getShapeCount(int _flags) {
    if (shapes == null) {
        return 0;
    }
    return shapes.length -1;
}

/**
 * Maps the suffix to a geometry base name and merges some variants: DB and DC share TSDB, RB and
 * RC share TSRB, and LD and RD share TSED. Unmatched suffixes fall back to TSDA or TSEA, depending
 * on wingType. A null suffix or index 2 gives an empty name. Index 1 appends "_1", so suffix LC
 * gives "TSLB_1", and index 0 returns the base name alone.
 */
@Override
public String getNameWithIndex(int _index) {

    if (suffix == null) {
        return "";
    }
    if (_index == 2) {
        return "";
    }

    StringBuilder buffer = new StringBuilder();
    if (wingType == 2) {
        buffer.append((suffix == CODE_DB | suffix == CODE_DC) ? "TSDB" :
                      (suffix == CODE_DD) ? "TSDD" :
                      (suffix == CODE_DE) ? "TSDE" : "TSDA");
    } else {
        buffer.append((suffix == CODE_RB | suffix == CODE_RC) ? "TSRB" :
                      (suffix == CODE_LB | suffix == CODE_LC) ? "TSLB" :
                      (suffix == CODE_LD | suffix == CODE_RD) ? "TSED" :
                      (suffix == CODE_LE) ? "TSLE" :
                      (suffix == CODE_RE) ? "TSRE" : "TSEA");
    }
    if (_index > 0) {
        buffer.append('_');
        buffer.append(_index);
    }
    return buffer.toString();
}

/**
 * applies custom coordinate adjustments.
 * points beyond the outer limits move by the full size difference,
 * points in the middle range by half of it.
 */
@Override
public void applyCoordinateList(ArrayList _coordinates, int _index) {

    // Stretches template points. With width 540, dx is 180 and dxHALF 90, so z 400 moves to 580, z
    // 100 moves to 190, and z 60 or less stays. With height 1440, dy is 360, so y 1000 becomes
    // 1360 and y 800 becomes 980. At width 360 and height 1080 no point moves.
    float dy = height - 1080f;
    float dyHALF = (height - 1080f) / 2f;
    float dx = width - 360f;
    float dxHALF = (width - 360f) / 2f;

    for (int i = 0; i < _coordinates.size(); i++) {

        // Entries must be Point3f objects; each is changed in place, so the caller's list holds
        // the new positions.
        Point3f point = (Point3f) (_coordinates.get(i));

        if (point.z > 300) {
            point.z += dx;
        } else if (point.z > 60) {
            point.z += dxHALF;
        }
        if (point.y > 960) {
            point.y += dy;
        }
        else if (point.y > 760) {
            point.y += dyHALF;
        }
    }
}

public int getGripCount() {
    return gripCount;
}

/**
 * Rebuilds the grip children for the current suffix. Key H2 adds plain grips, key H3 adds lock
 * grips, and any other key such as "__" adds none. Along z, grips sit at width for left wings and
 * 0 for right wings; a double wing gets one grip at width/2 or a pair at width/2 plus or minus 12.
 * A suffix without a branch adds nothing and leaves gripCount at 0.
 */
private void setGrip(String _key) {

    // handle has already been added but needs to be removed
    if (gripCount != 0) {
        Object child;
        Iterator iter = childGroup.getAllChildren();
        while (iter.hasNext()) {
            child = iter.next();
            // An H3 is assigned to H2 variables below, so this test also removes H3 grips; other
            // children stay.
            if (child instanceof H2) {
                childGroup.removeChild((H2) child);
            }
        }
        gripCount = 0;
    }

    Vector3f pos = null;
    H2 grip = null;

    if (_key.equals("H2")) {

        // The A and D classes put a single grip at full height and half the width; the D class
        // also sets flipped, and double-winged suffixes set doubleWinged.
        if (suffix == CODE_DA) {

            pos = new Vector3f(0, height, width/2f);
            grip = new H2(0, height, 0,
                                  FurnitureModule.identityRotation, pos);
            grip.suffix = "D";
            grip.doubleWinged = true;
            grip.refreshAllGeometries();
            addC(grip, null);
            gripCount = 1;

        } else if (suffix == CODE_LA | suffix == CODE_RA) {

            pos = new Vector3f(0, height, width/2f);
            grip = new H2(0, height, 0,
                                  FurnitureModule.identityRotation, pos);
            grip.suffix = "E";
            grip.refreshAllGeometries();
            addC(grip, null);
            gripCount = 1;

        } else if (suffix == CODE_DD) {

            pos = new Vector3f(0, height, width/2f);
            grip = new H2(0, height, 0,
                                  FurnitureModule.identityRotation, pos);
            grip.suffix = "D";
            grip.doubleWinged = true;
            grip.flipped = true;

            grip.refreshAllGeometries();
            addC(grip, null);
            gripCount = 1;

        } else if (suffix == CODE_LD | suffix == CODE_RD) {

            pos = new Vector3f(0, height, width/2f);
            grip = new H2(0, height, 0,
                                  FurnitureModule.identityRotation, pos);
            grip.suffix = "E";
            grip.flipped = true;

            grip.refreshAllGeometries();
            addC(grip, null);
            gripCount = 1;

        // two handles
        } else if (suffix == CODE_DB) {

            // B-class grips sit halfway up the part above 720: for height 1440, y is 1440 - 360 =
            // 1080.
            pos = new Vector3f(0, height-(height-720)/2f, width/2f-12f);
            grip = new H2(0, height, 0,
                                  FurnitureModule.identityRotation, pos);
            grip.suffix = "RB";
            grip.refreshAllGeometries();
            addC(grip, null);

            pos = new Vector3f(0, height-(height-720)/2f, width/2f+12f);
            grip = new H2(0, height, 0,
                                  FurnitureModule.identityRotation, pos);
            grip.suffix = "LB";
            grip.refreshAllGeometries();
            addC(grip, null);

            gripCount = 2;

        } else if (suffix == CODE_LB) {

            pos = new Vector3f(0, height-(height-720)/2f, width);
            grip = new H2(0, height, 0,
                                  FurnitureModule.identityRotation, pos);
            grip.suffix = "LB";
            grip.refreshAllGeometries();
            addC(grip, null);
            gripCount = 1;

        } else if (suffix == CODE_RB) {

            pos = new Vector3f(0, height-(height-720)/2f, 0);
            grip = new H2(0, height, 0,
                                  FurnitureModule.identityRotation, pos);
            grip.suffix = "RB";
            grip.refreshAllGeometries();
            addC(grip, null);
            gripCount = 1;

        } else if (suffix == CODE_DE) {

            // E-class grips sit at (height-720)/2, which is 360 for height 1440, instead of near
            // the top.
            pos = new Vector3f(0, (height-720)/2f, width/2f-12f);
            grip = new H2(0, height, 0,
                                  FurnitureModule.identityRotation, pos);
            grip.suffix = "RB";
            grip.refreshAllGeometries();
            addC(grip, null);

            pos = new Vector3f(0, (height-720)/2f, width/2f+12f);
            grip = new H2(0, height, 0,
                                  FurnitureModule.identityRotation, pos);
            grip.suffix = "LB";
            grip.refreshAllGeometries();
            addC(grip, null);

            gripCount = 2;

        } else if (suffix == CODE_LE) {

            pos = new Vector3f(0, (height-720)/2f, width);
            grip = new H2(0, height, 0,
                                  FurnitureModule.identityRotation, pos);
            grip.suffix = "LB";
            grip.refreshAllGeometries();
            addC(grip, null);
            gripCount = 1;

        } else if (suffix == CODE_RE) {

            pos = new Vector3f(0, (height-720)/2f, 0);
            grip = new H2(0, height, 0,
                                  FurnitureModule.identityRotation, pos);
            grip.suffix = "RB";
            grip.refreshAllGeometries();
            addC(grip, null);
            gripCount = 1;
        }

    } else if (_key.equals("H3")) {

        if (suffix == CODE_DA) {

            pos = new Vector3f(0, height, width/2f);
            grip = new H3(0, height, 0,
                                  FurnitureModule.identityRotation, pos);
            grip.suffix = "DR";

            // Each H3 gets the value bi returns for "LK" through apply before its geometry is
            // refreshed and it is added.
            String _modifier = bi.getGlobal("LK");
            ((H3)grip).apply(_modifier, 0, null);

            grip.doubleWinged = true;
            grip.refreshAllGeometries();
            addC(grip, null);
            gripCount = 1;

        } else if (suffix == CODE_LA | suffix == CODE_RA) {

            pos = new Vector3f(0, height, width/2f);
            grip = new H3(0, height, 0,
                                  FurnitureModule.identityRotation, pos);
            grip.suffix = "ER";
            String _modifier = bi.getGlobal("LK");
            ((H3)grip).apply(_modifier, 0, null);
            grip.refreshAllGeometries();
            addC(grip, null);
            gripCount = 1;

        } else if (suffix == CODE_DD) {

            pos = new Vector3f(0, height, width/2f);
            grip = new H3(0, height, 0,
                                  FurnitureModule.identityRotation, pos);
            grip.suffix = "DR";
            String _modifier = bi.getGlobal("LK");
            ((H3)grip).apply(_modifier, 0, null);
            grip.doubleWinged = true;
            grip.flipped = true;

            grip.refreshAllGeometries();
            addC(grip, null);
            gripCount = 1;

        } else if (suffix == CODE_LD | suffix == CODE_RD) {

            pos = new Vector3f(0, height, width/2f);
            grip = new H3(0, height, 0,
                                  FurnitureModule.identityRotation, pos);
            grip.suffix = "ER";
            grip.flipped = true;
            String _modifier = bi.getGlobal("LK");
            ((H3)grip).apply(_modifier, 0, null);

            grip.refreshAllGeometries();
            addC(grip, null);
            gripCount = 1;

        } else if (suffix == CODE_DC) {

            // For DC, the H3 key still adds two plain H2 grips; the lock is the cylinder that
            // updateLockGroup attaches afterwards.
            pos = new Vector3f(0, height-(height-720)/2f, width/2f-12f);
            grip = new H2(0, height, 0,
                                  FurnitureModule.identityRotation, pos);
            grip.suffix = "RB";
            grip.refreshAllGeometries();
            addC(grip, null);

            pos = new Vector3f(0, height-(height-720)/2f, width/2f+12f);
            grip = new H2(0, height, 0,
                                  FurnitureModule.identityRotation, pos);
            grip.suffix = "LB";
            grip.refreshAllGeometries();
            addC(grip, null);

            gripCount = 2;

        } else if (suffix == CODE_LC) {

            pos = new Vector3f(0, height-(height-720)/2f, width);
            grip = new H3(0, height, 0,
                                  FurnitureModule.identityRotation, pos);
            grip.suffix = CODE_LC;
            String _modifier = bi.getGlobal("LK");
            ((H3)grip).apply(_modifier, 0, null);
            grip.refreshAllGeometries();
            addC(grip, null);
            gripCount = 1;

        } else if (suffix == CODE_RC) {

            pos = new Vector3f(0, height-(height-720)/2f, 0);
            grip = new H3(0, height, 0,
                                  FurnitureModule.identityRotation, pos);
            grip.suffix = CODE_RC;
            String _modifier = bi.getGlobal("LK");
            ((H3)grip).apply(_modifier, 0, null);
            grip.refreshAllGeometries();
            addC(grip, null);
            gripCount = 1;

        } else if (suffix == CODE_DE) {

            // DE likewise gets two plain H2 grips at the lower E-class height even under the H3
            // key.
            pos = new Vector3f(0, (height-720)/2f, width/2f-12f);
            grip = new H2(0, height, 0,
                                  FurnitureModule.identityRotation, pos);
            grip.suffix = "RB";
            grip.refreshAllGeometries();
            addC(grip, null);
            pos = new Vector3f(0, (height-720)/2f, width/2f+12f);
            grip = new H2(0, height, 0,
                                  FurnitureModule.identityRotation, pos);
            grip.suffix = "LB";
            grip.refreshAllGeometries();
            addC(grip, null);

            gripCount = 2;

        } else if (suffix == CODE_LE) {

            // LE and RE reuse the LC and RC grip suffixes, placed at the E-class height.
            pos = new Vector3f(0, (height-720)/2f, width);
            grip = new H3(0, height, 0,
                                  FurnitureModule.identityRotation, pos);
            grip.suffix = CODE_LC;
            String _modifier = bi.getGlobal("LK");
            ((H3)grip).apply(_modifier, 0, null);
            grip.refreshAllGeometries();
            addC(grip, null);
            gripCount = 1;

        } else if (suffix == CODE_RE) {

            pos = new Vector3f(0, (height-720)/2f, 0);
            grip = new H3(0, height, 0,
                                  FurnitureModule.identityRotation, pos);
            grip.suffix = CODE_RC;
            String _modifier = bi.getGlobal("LK");
            ((H3)grip).apply(_modifier, 0, null);
            grip.refreshAllGeometries();
            addC(grip, null);
            gripCount = 1;
        }
    }

    // Runs after every grip change, including key "__", so the lock cylinder follows the new
    // suffix and lock flag.
    updateLockGroup();
}

@Override
public boolean canScale(float _factor, int _preference) {
    // Treats the factor as a height and applies the same rule as canResize.
    return canResize(_factor, _preference);
}

/**
 * only heights of 720, 1080 and 1440 are allowed
 */
@Override
public boolean canResize(float _value, int _preference) {

    // _preference is not consulted, and the value must match one of the three heights exactly, so
    // 1080.5 fails.
    if ( _value == 720 | _value == 1080 | _value == 1440) {
        return true;
    }
    return false;
}

@Override
public boolean canRotate(float _value, int _preference) {
    // Rotation checks use the width rule from isValidWidth.
    return isValidWidth(_value, _preference);
}

/**
 * Checks the flag bits in a fixed order, and only the first bit that is set counts. With
 * preference 0x110 and value 1000, bit 0x10 applies and 1000 is not in its list, so the result is
 * false even though 0x100 would allow it. No bits set gives false for any value, and both ranges
 * include their ends.
 */
public static boolean isValidWidth(float _value, int _preference) {

    // bit flag 0x10: fixed widths only
    if ((_preference & 0x10) != 0x00) {
        if (_value == 360 | _value == 450 | _value == 540 |
            _value == 630 | _value == 720 | _value == 810 |
            _value == 900) {
            return true;
        }

    // bit flag 0x100: any width from 270 to 1170
    } else if ((_preference & 0x100) != 0x00) {
        if (!(_value < 270 || _value > 1170)) {
            return true;
        }

    // bit flag 0x1000: any width from 270 to 6000
    } else if ((_preference & 0x1000) != 0x0000) {
        if (!(_value < 270 || _value > 6000)) {
            return true;
        }
    }

    return false;
}

/**
 * builds the command for the given dimensions, wings and options;
 * returns an empty string for unsupported dimensions.
 */
public static String buildCommand(float _width, float _height, int _wing,
                                  boolean _grip, boolean _lock) {

    StringBuilder buffer = new StringBuilder("");

    // Only heights 1080 and 1440 (delta 360 or 720) produce a command; 720 or any other height
    // gives an empty string.
    float delta = _height - 720f;

    if (delta == 360f | delta == 720f) {
        // The cast binds to delta first: 360 gives index 4 and 720 gives 8.
        int index = (int)delta / 90;

        // single-winged
        if (_width == 360 | _width == 450 | _width == 540) {
            // Bit 0x0001 adds a left command and bit 0x0002 a right one; with both set they are
            // joined as "TSL_04:TSR_04". A _wing of 0, or a width such as 600 that is in neither
            // list, leaves the buffer empty.
            if ((_wing & 0x0001) != 0x0000) {
                buffer.append("TSL_0" + index);
            }
            if ((_wing & 0x0002) != 0x0000) {
                if (buffer.length() > 0) {
                    buffer.append(":");
                }
                buffer.append("TSR_0" + index);
            }

        // double-winged
        } else if (_width == 630 | _width == 720 | _width == 810 |
                   _width == 900) {
            // Double-winged widths ignore _wing and give, for example, "TSLR08" for height 1440.
            buffer.append("TSLR"+"0" + index);
        }

        // handle and lock options
        if (buffer.length() > 0) {
            // Options are added only when a base exists, which keeps the last six characters in
            // the form applyCommand reads. Width 450, height 1080, left, grip and no lock give
            // "TSL_04:XH0000".
            buffer.append(":X");
            buffer.append((_grip) ? 'H' : '0');
            buffer.append((_lock) ? 'L' : '0');
            buffer.append("000");
        }
    }
    return buffer.toString();
}

@Override
public void resize(float _dx, float _dy, float _dz, CompoundEdit _edit) {

    // A zero change on all three axes returns early, so no cache is cleared and nothing is
    // rebuilt.
    if ( (_dx == 0f) && (_dy == 0f) && (_dz == 0f) ) {
        return;
    }

    // new dimensions
    width += _dx;
    height += _dy;
    depth += _dz;
    // Clearing key and cachedLabel makes getPrefix and getLocalizedName rebuild from the new size.
    key = null;
    cachedLabel = null;

    boolean grip = (gripCount != 0) ? true : false;
    // Converts wingType to the buildCommand wing mask: left (0) becomes 1, and right and double
    // both become 2; double-winged widths ignore the mask anyway.
    int wing = (wingType == 0) ? 1 : 2;

    // resize children before the handles are rebuilt from the new size
    if (childGroup != null) {
        Component2 part;
        Iterator iter = childGroup.getAllChildren();
        while (iter.hasNext()) {
            part = (Component2) (iter.next());
            part.resize(_dx, _dy, _dz, _edit);
        }
    }

    // rebuild the command for the new size and apply it
    String cmd = buildCommand(width, height, wing, grip, lockable);
    // The stored height limit grows by the same _dy as the height. An empty command (a size
    // without a code) keeps the variant and handles without parsing it.
    if (cmd.length() > 0) {
        // Example: a left door 450 by 720 with a grip, resized by _dy 360, builds "TSL_04:XH0000"
        // and applies it with the height limit raised by 360. Resizing to height 720 builds
        // nothing and takes the else branch.
        applyCommand(cmd, maxHeight + _dy, null);
    } else {
        maxHeight += _dy;
        updateVariant(wingType, lockable, maxHeight);
        setGrip((!grip) ? "__" : (lockable) ? "H3" : "H2");
        refreshAllGeometries();
    }
}

@Override
public void resetAppearance() {

    // Shape 0 takes the appearance looked up by its name and appearanceCode, shape 1 the stopper
    // appearance and shape 2 the hardware appearance. Slots 1 and 2 are addressed directly, so a
    // non-null shapes array must hold at least three entries.
    if (shapes == null) {
        return;
    }

    if (shapes.length > 0) {
        shapes[0].setAppearance(
            AppearanceFactory.getAppearance(getNameWithIndex(0), appearanceCode));
    }

    shapes[1].setAppearance(AppearanceFactory.stopperAppearance);

    shapes[2].setAppearance(AppearanceFactory.hardwareAppearance);
}

@Override
public void refreshAllGeometries() {

    // Reloads shapes 0 and 1 by name for the current suffix. Shape 2 is rebuilt from hinge pieces:
    // left-hinged and double suffixes get HNG_L pieces at z 30, and right-hinged and double
    // suffixes get HNG_R pieces at z width-30. Each side gets one piece at y 90 and one at
    // height-90, so a double door 720 by 1440 gets four hinges at y 90 and 1350. A null or unknown
    // suffix leaves shape 2 empty.
    shapes[0].setGeometry(AppearanceFactory.getGeometry(getNameWithIndex(0), 7, this));
    shapes[1].setGeometry(AppearanceFactory.getGeometry(getNameWithIndex(1), 7, this));

    // Cleared first so hinges from an earlier suffix or size do not pile up.
    shapes[2].removeAllGeometries();

    // left side
    if ( (suffix == CODE_DA) | (suffix == CODE_DB) |
         (suffix == CODE_DC) | (suffix == CODE_DD) |
         (suffix == CODE_DE) | (suffix == CODE_LA) |
         (suffix == CODE_LB) | (suffix == CODE_LC) |
         (suffix == CODE_LD) | (suffix == CODE_LE) ) {

       Geometry geometry, clone;
       geometry = AppearanceFactory.getGeometry("HNG_L", 0, this);

       // bottom
       clone = (Geometry) (geometry.cloneNodeComponent(false));
       // Each placement works on its own clone, leaving the geometry from getGeometry untranslated
       // for the next clone.
       translateGeometry(clone, 0, 90, 30);
       shapes[2].addGeometry(clone);

       // top
       clone = (Geometry) (geometry.cloneNodeComponent(false));
       translateGeometry(clone, 0, height-90, 30);

       shapes[2].addGeometry(clone);
    }

    // right side
    if ( (suffix == CODE_DA) | (suffix == CODE_DB) |
         (suffix == CODE_DC) | (suffix == CODE_DD) |
         (suffix == CODE_DE) | (suffix == CODE_RA) |
         (suffix == CODE_RB) | (suffix == CODE_RC) |
         (suffix == CODE_RD) | (suffix == CODE_RE) ) {

       Geometry geometry, clone;

       geometry = AppearanceFactory.getGeometry("HNG_R", 0, this);

       // bottom
       clone = (Geometry) (geometry.cloneNodeComponent(false));
       translateGeometry(clone, 0, 90, width-30);

       shapes[2].addGeometry(clone);

       // top
       clone = (Geometry) (geometry.cloneNodeComponent(false));
       translateGeometry(clone, 0, height-90, width-30);

       shapes[2].addGeometry(clone);
    }

    // Runs last so shape 0 takes the appearance that matches its new name.
    resetAppearance();
}

@Override
public String getLocalizedName(Locale _locale) {

    // Builds the label once and returns the cached text until resize clears cachedLabel, so the
    // locale of that first call decides the text. For a lockable left door with suffix LC, 450 by
    // 1080, the label is the type text, " mit Schloss", "-SETIS-450/720+360-", the material, the L
    // side text and the TS_C text. If any resource key is missing, the text built so far is cached
    // as it is.
    if (cachedLabel == null) {
        ResourceBundle bundle = ResourceBundle.getBundle("AT", _locale);
        StringBuilder buffer = new StringBuilder();
        try {
            buffer.append((bundle.getString((wingType == 2) ? "TYPE.T3" : "TYPE.T2")));

            if (suffix == CODE_DC || suffix == CODE_LC || suffix == CODE_RC) {
                buffer.append(" mit Schloss");
            }
            buffer.append('-');

            buffer.append((suffix == CODE_DC || suffix == CODE_LC || suffix == CODE_RC) ? ((wingType == 2) ? "SDTIS" : "SETIS") : ((wingType == 2) ? "SDTI" : "SETI"));

            buffer.append('-');
            buffer.append((int)width);
            buffer.append('/');

            // Heights 1080 and 1440 are written as their two-part sums, and any other height as a
            // plain integer.
            buffer.append( (height == 1080) ? "720+360" :
                           (height == 1440) ? "720+720" : (int)height );

            buffer.append('-');
            buffer.append(bundle.getString("MATERIAL." +
                                           System180.getProductCode(appearanceCode)));

            // side is not shown for double-winged stops
            if (suffix != null) {
               if (wingType != 2) {
                  buffer.append('-');
                  buffer.append(bundle.getString("SUFFIX." + suffix.substring(0, 1)));
               }
               buffer.append('-');
               buffer.append(bundle.getString("SUFFIX.TS_" + suffix.substring(1, 2)));
            }

        } catch (MissingResourceException e) {
        }
        cachedLabel = buffer.toString();
    }
    return cachedLabel;
}

@Override
public String getPrefix() {

    // Cached in key until resize clears it. Width 450 and height 1080 give "TS", the padded width
    // and height, four underscores, the product code, then the suffix, with LC written as LB.
    if (key == null) {
        StringBuilder buffer = new StringBuilder("TS");

        buffer.append(padToFourDigits(width));
        buffer.append(padToFourDigits(height));

        buffer.append("____");

        buffer.append(System180.getProductCode(appearanceCode));

        // some variants share the code of another variant
        if (suffix != null) {
            // LE writes RB and RE writes LB, the opposite side letter, while LC, RC, LD, RD and DD
            // keep their own side.
            if (suffix == CODE_LC) {
                buffer.append( CODE_LB );
            } else if (suffix == CODE_RC) {
                buffer.append( CODE_RB );
            } else if (suffix == CODE_LD) {
                buffer.append( CODE_LA );
            } else if (suffix == CODE_RD) {
                buffer.append( CODE_RA );
            } else if (suffix == CODE_DD) {
                buffer.append( CODE_DA );
            } else if (suffix == CODE_LE) {
                buffer.append( CODE_RB );
            } else if (suffix == CODE_RE) {
                buffer.append( CODE_LB );
            } else if (suffix == CODE_DE) {
                buffer.append( CODE_DB );
            } else {
                buffer.append( suffix );
            }
        }
        key = buffer.toString();
    }
    return key;
}

@Override
protected HashMap getStateMap() {

    HashMap result = super.getStateMap();

    // The values are autoboxed as Boolean, Integer, Integer and Float, the exact types
    // restoreState casts them back to.
    result.put(163, lockable);
    result.put(164, wingType);
    result.put(165, gripCount);
    result.put(166, maxHeight);

    return result;
}

@Override
protected void restoreState(HashMap _map, int _variant) {

    // handle
    Object grip = (Component2) _map.get(160);
    // Any entry under key 160 counts as one grip, and it has to be a Component2 or the cast fails;
    // an entry under 165 then overrides that count.
    if (grip != null) {
        gripCount = 1;
    }

    // lock type
    Boolean lk = (Boolean) _map.get(163);
    // Each of these keys is optional, and a missing entry keeps the current field value.
    if (lk != null) {
        lockable = lk.booleanValue();
    }

    // wing type
    Integer wt = (Integer) _map.get(164);
    if (wt != null) {
        wingType = wt.intValue();
    }

    // grip count
    Integer gc = (Integer) _map.get(165);
    if (gc != null) {
        gripCount = gc.intValue();
    }

    // maximum height
    Float mh = (Float) _map.get(166);
    if (mh != null) {
        maxHeight = mh.floatValue();
    }

    // Superclass state is restored only after these fields are set.
    super.restoreState(_map, variant);
}
}
