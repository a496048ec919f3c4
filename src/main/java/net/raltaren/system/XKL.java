/*
 * Models a unit drawn with a single "LINE" geometry on shape 0, stretched to the unit's width,
 * height and depth, whose size cannot be changed afterwards. The constructor stores the dimensions
 * and appearance, creates the groups in layout mode 1 and builds the geometry at once.
 * refreshAllGeometries replaces the geometry and then reapplies the appearance, which is looked up
 * by the unit's name for index 0. The prefix key is built on first use and cached.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.vecmath.Point3f;

public class XKL
        extends Component2
        implements Externalizable {
  
    private static final long serialVersionUID = 0L;

    /**
     * Passed to initGroups, and to super.restoreState in place of the stored id.
     */
    protected int layoutMode = 1;
  
    public XKL () {
    }
    
    public XKL (float width,
                float height,
                float depth,
                int appearance) {
        this.individual     = false;
        this.width          = width;
        this.height         = height;
        this.depth          = depth;
        this.appearanceCode = appearance;
        this.initGroups (this.layoutMode);
        this.refreshAllGeometries ();
    }

    @Override
    public void resetAppearance () {
        // The appearance is looked up under getNameWithIndex(0) together with appearanceCode.
        Appearance surface = AppearanceFactory.getAppearance (
                                 this.getNameWithIndex (0), this.appearanceCode
                             );
        this.shapes [0].setAppearance (surface);
    }
    
    @Override
    public void setAppearance (int code, int flags, CompoundEdit undoEdit) {
        // Only calls with bit 0 of flags set are filtered; they pass only when bit 2 of flags
        // (value 4) is set and code is odd.
        if (((flags & 1) == 1) &&
               ((flags & 4) == 0 ||
                (code & 1) == 0)) {
            return;
        }
        
        super.setAppearance (code, flags, undoEdit);
    }
    
    /**
     * Moves all coordinates outwards so that the geometry matches the
     * unit's width, height and depth.
     */
    @Override
    @SuppressWarnings (value = { "unchecked" })
    public void applyCoordinateList (ArrayList coordinates,
                                     int          flags) {
        // At width 180 and height and depth 1 nothing moves. Otherwise each point moves away from
        // the centre by half the difference, so width 900 gives wShift 360 and turns z 90 into 450
        // and z -90 into -450. A point exactly on 0 moves in the negative direction.
        float wShift = (this.width -180.0F)* 0.5F,
              hShift = (this.height-  1.0F) * 0.5F,
              dShift = (this.depth-  1.0F) * 0.5F;
        
        for (int i = 0; i < coordinates.size (); i++) {
            Point3f coordinate = (Point3f) coordinates.get (i);
            
            if (wShift != 0.0F) {
                coordinate.z += coordinate.z > 0 ? wShift : -wShift;
            }
            
            if (hShift != 0.0F) {
                coordinate.y += coordinate.y > 0.0F ? hShift : -hShift;
            }
            
            if (dShift != 0.0F) {
                coordinate.x += coordinate.x > 0.0F ? dShift : -dShift;
            }
        }
    }
    
    @Override
    public void refreshAllGeometries () {
        // The geometry is set on shape 0 before its appearance is reset, so every refresh updates
        // both.
        this.shapes [0].setGeometry (AppearanceFactory.getGeometry (
                                         "LINE", 7, this
                                     ));
        this.resetAppearance ();
    }
    
    // Dimensions are fixed; resizing is not supported.
    @Override
    public void resize (float dw, float dh, float dd, CompoundEdit undoEdit) {
    }
    
    @Override
    public String getPrefix () {
        // Built once from "XKL_", the width passed through padToFourDigits, padUnderscores with
        // 14, and then the product code.
        if (this.key == null) {
            StringBuilder sb = new StringBuilder ("XKL_");
            
            sb.append (padToFourDigits (this.width));
            
            padUnderscores (sb, 14);
            
            sb.append (System180.getProductCode (this.appearanceCode));
            
            this.key = sb.toString ();
        }
        
        return this.key;
    }
    
    @Override
    protected void restoreState (HashMap map, int id) {
        super.restoreState (map, this.layoutMode);
    }
}
