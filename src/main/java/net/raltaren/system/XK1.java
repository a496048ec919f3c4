/*
 * Represents a four-shape component whose coordinates are stretched out from a base of 1260 by
 * 1080 to its own width and depth, and whose size cannot be changed after construction. The
 * constructor stores width, depth and appearance code, creates groups for the four sides and
 * refreshes the geometries. resetAppearance derives each shape's appearance from appearanceCode,
 * and the prefix key combines the padded sizes with the product code of that appearance code.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.vecmath.Point3f;

public class XK1 extends Component2 implements Externalizable {
    
    private static final long serialVersionUID = 0L;

    // template
    protected int sides = 4;
    
    // ctor
    public XK1() {
    }
    
    /**
     * Height is not set here, so it keeps the value Component2 gives it; resize does nothing, so
     * width and depth stay as given.
     */
    public XK1(float width, float depth, int appearanceCode) {
        this.individual   = false;
        this.width        = width;
        this.depth        = depth;
        this.appearanceCode = appearanceCode;

        // create the groups
        initGroups(sides);
        
        // set the appearance
        refreshAllGeometries();
    }
    
    @Override
    public void resetAppearance() {
        // Shape 0 always takes the "B" appearance for the code, and shape 1 takes the same one
        // unless bit 8 of the code is set, in which case it takes the light appearance; shapes 2
        // and 3 are always light and dark.
        Appearance app = AppearanceFactory.getAppearance("B", appearanceCode);
        shapes[0].setAppearance(app);
        if ((appearanceCode & 8) == 8) {
            shapes[1].setAppearance(AppearanceFactory.LIGHT_APPEARANCE);
        } else {
            shapes[1].setAppearance(app);
        }
        shapes[2].setAppearance(AppearanceFactory.LIGHT_APPEARANCE);
        shapes[3].setAppearance(AppearanceFactory.DARK_APPEARANCE);
    }

    @Override
    public void setAppearance(int code, int flags, CompoundEdit edit) {
        // Ignored when flags bit 1 is set, unless bit 2 is also set and code has a bit in 0xe;
        // flags 3 with code 2 passes through.
        if ((flags & 1) == 1 &&
		    ((flags & 2) == 0 || (code & 0xe) == 0)) {
            return;
        }
		super.setAppearance(code, flags, edit);
	}
    
	@Override
	public void applyCoordinateList(ArrayList coords, int side) {
		float dt = 0f;
		float dw = 0f;
		
		// dt is half the amount by which depth exceeds 1080 and dw half the amount by which width
		// exceeds 1260; depth 1200 gives dt 60, moving a point at x -500 to -560 and one at x 500
		// to 560, while points at exactly 0 stay put. A smaller size gives a negative value and
		// pulls points inward.
		dt = (this.depth - 1080f) / 2f;
		dw = (this.width - 1260f) / 2f;

		for (int i=0; i< coords.size(); i++) {
			Point3f point = (Point3f)coords.get(i);
			if (dt != 0f) { 
				if (point.x < 0f) {
					point.x -= dt;
				} else if (point.x > 0f) {
					point.x += dt;
				}
			}
			if (dw != 0f) { 
				if (point.z < 0f) {
					point.z -= dw;
				} else if (point.z > 0f) {
					point.z += dw;
				}
			}
		}
	}
    
    @Override
    public void resize(float width, float height, float depth, CompoundEdit edit) {
        // prohibit custom size
    }

    @Override
    public String getPrefix() {
        if (key == null) {
            // The key is built once and cached; padded width, height and depth follow the "XK1_"
            // text, then underscores up to 14 characters, then the product code for
            // appearanceCode.
            StringBuilder buf = new StringBuilder("XK1_");
            buf.append(padToFourDigits(width));
            buf.append(padToFourDigits(height));
            buf.append(padToFourDigits(depth));
            padUnderscores(buf, 14);
            buf.append(System180.getProductCode(appearanceCode));
            key = buf.toString();
        }
        return key;
    }
	
	@Override
	protected void restoreState(HashMap map, int count) {
        // Passes sides rather than the given count.
        super.restoreState(map, sides);
    }
}
