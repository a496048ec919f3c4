/*
 * Models a side unit whose size code (300, 400 or 550) follows from its depth and the mirrored
 * flag. The size code is set by resize, by restoreState or directly by AS. It then shifts geometry
 * points in onPoints and onList and is built into the cached label and key. saveState and
 * restoreState carry sizeCode and mirrored through a state map under keys 162 and 164.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.media.j3d.Appearance;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class AI extends Component2 implements Externalizable { 

    // externalization id
    private static final long serialVersionUID = 0L; 

	// size code derived from the depth: 300, 400 or 550
	int sizeCode = 300;
	/**
	 * Set by AS from the '2' flag of a build code; it lets resize map the doubled depths 690 and
	 * 870 to size codes 300 and 400.
	 */
	protected boolean mirrored;

    public AI() {}

	public AI(float w, float h, float d,
        AxisAngle4f rot, Vector3f pos,
        int a) {
	super();
		selected = true;
		width = w;
		height = h;
		depth = d;
		rotation = rot;
		position = pos;
		appearanceCode = 256;
        buildGraph(shapeCount);
        // Rotation and position reach the transform only when non-null; the transform is then set
        // on the outer group either way.
        if (rot != null) transform.setRotation(rot);
        if (pos != null) transform.setTranslation(pos);
        outerGroup.setTransform(transform);
    }

	public void refreshAppearance() {
        shapes[0].setAppearance(Appearances.sidePanel);
    }

	public void setAppearance(int appCode, int flags, CompoundEdit cm) {
		// Ignores the call whenever flag bit 1 is set, unless bit 2 is also set and the code is
		// 514; calls without bit 1 always pass to the superclass.
		if ((flags & 1) == 1 &&
			((flags & 2) == 0 ||
			appCode != 514)) return;
		super.setAppearance(appCode, flags, cm);
	} 

    public void applyAppearance(Appearance app, int flags) {}

	public void resize(float dx, float dy, float dz) {
		if (dz != 0) {
		float d = depth + dz;
		// The size code follows the resulting depth. For example, depth 300 with dz 130 gives 430
		// and so 400. A mirrored depth of 870 also gives 400, but unmirrored it falls through to
		// 550.
		sizeCode = ((d == 340 | (mirrored && d == 2 * 345)) ?
			300 :
			(d == 430 | (mirrored && d == 2 * 435)) ?
			400 : 550);
		}
		super.resize(dx, dy, dz);
	}

	// moves points beyond the +/-60 border by the size and width differences
	public void onPoints(Point3f[] points, int dim) {

		// Half the width beyond 360; width 560 gives zc 100.
		float zc = (width - 360) / 2;

	for (int i = 0; i < points.length; i++) {

		if ( (dim & 1) != 0) {
			// With dim bit 1, only points right of x 60 move, by the size code's excess over 300;
			// at sizeCode 400 an x of 100 becomes 200.
			if (points[i].x > 60){
			points[i].x += (sizeCode - 300);
			}
		}

		if ( (dim & 4) != 0){
			// With dim bit 4, z beyond +60 grows by zc and z below -60 shrinks by zc, so at zc 100
			// the values 80 and -80 become 180 and -180. Values from -60 to 60 stay put.
			points[i].z += (points[i].z > 60) ?
				zc : (points[i].z < -60) ?
				- zc : 0;
		}
	} 
    } 

	/**
	 * Same shift as onPoints, applied in place to a list whose elements must all be Point3f, or
	 * the cast fails.
	 */
	public void onList(ArrayList points, int dim) {

		float zc = (width - 360) / 2;

	for (int i = 0; i < points.size(); i++) {

		Point3f p = (Point3f) points.get(i);

		if ( (dim & 1) != 0) {
			if (p.x > 60){
			p.x += (sizeCode - 300);
			}
		}

		if ( (dim & 4) != 0){
			p.z += (p.z > 60) ? zc :
				(p.z < -60) ? - zc : 0;
		}
	} 
    } 

    public String getLocalizedName(Locale loc) {

        // Built once and cached, so a later change to width, size code or suffix shows only after
        // cachedLabel is reset.
        if (cachedLabel == null) {

            ResourceBundle res =
                ResourceBundle.getBundle("AT", loc);

            StringBuffer buf = new StringBuffer();

            // If any bundle key is missing, building stops there and the partial text is cached as
            // the label.
            try {

                buf.append(res.getString("TYPE.AI"));
                buf.append('-');
                buf.append("IAI");
                buf.append('-');
                buf.append((int) width);
                buf.append('/');
                buf.append(180);
                buf.append('/');
                buf.append(sizeCode);
                buf.append('-');
			System.out.println(
				" m:" + System180.materialName(appearanceCode));
                buf.append(res.getString("MATERIAL." +
					System180.materialName(appearanceCode)));

                if (suffix != null) {
                    buf.append('-');
                    buf.append(res.getString("SUFFIX." + suffix));
                }

            } catch (MissingResourceException e) { }

            cachedLabel = buf.toString();
        }

        return cachedLabel;
    } 

    public String getKey() {

        if (cachedId == null) {

            // The key is "AI", then width, the fixed 180 and sizeCode each through
            // formatFourDigits, then "_S" and the suffix if present; it is cached like the label.
            StringBuffer buf = new StringBuffer("AI");

            buf.append(formatFourDigits(width));
            buf.append(formatFourDigits(180.0F));
            buf.append(formatFourDigits(sizeCode));
            buf.append("_S");

            if (suffix != null) {
                buf.append(suffix);
            }

            cachedId = buf.toString();
        }

        return cachedId;
    } 

    protected HashMap saveState() {

        HashMap st = super.saveState();

        // Keys 162 and 164 must match those read in restoreState.
        st.put(new Integer(162),
            new Integer(sizeCode));
        st.put(new Integer(164),
            new Boolean(mirrored));

        return st;
    } 

    protected void restoreState(HashMap st, int flags) {

		Integer i = (Integer)
            st.get(new Integer(162));
			// Absent entries leave the current sizeCode and mirrored values in place.
			if (i != null)
            sizeCode = i.intValue();

        Boolean b = (Boolean)
            st.get(new Integer(164));
			if (b != null)
            mirrored = b.booleanValue();

        super.restoreState(st, shapeCount);
    } 
}
