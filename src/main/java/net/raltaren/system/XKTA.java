package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.vecmath.Point3f;

/**
 * XKTA represents a back wall used in a {@link XKT}.
 */
public class XKTA extends Component2 implements Externalizable {
	private static final long serialVersionUID = 0;
	protected int layer = 2;

	/** Empty constructor. */
	public XKTA() {
	}

	/**
	 * Constructor.
	 * 
	 * @param sx
	 *            width
	 * @param sz
	 *            depth
	 * @param code
	 *            appearance code
	 */
	public XKTA(float sx, float sz, int code) {
		this.width = sx;
		this.depth = sz;

		this.appearanceCode = code;

		initGroups(layer);

		refreshAllGeometries();
	}

	/**
	 * Applies default appearance for all 3D shapes: the material appearance
	 * for the first shape, the secondary appearance for the second.
	 */
	@Override
	public void resetAppearance() {
		Appearance leftColor = AppearanceFactory.getAppearance("B", appearanceCode);

		shapes[0].setAppearance(leftColor);
		shapes[1].setAppearance(AppearanceFactory.secondaryAppearance);
	}

	/**
	 * Sets appearance unless change flag 1 is requested without flag 2 or the
	 * material code lacks bits 0xe.
	 * 
	 * @param code
	 *            material code
	 * @param changeFlags
	 *            change flags
	 * @param edit
	 *            undoable edit log
	 */
	@Override
	public void setAppearance(int code, int changeFlags, CompoundEdit edit) {
		// Ignored when changeFlags has bit 1 set and either changeFlags lacks 2 or code has none of bits 2, 4
		// and 8. For example, changeFlags 3 with code 2 passes.
		if ((changeFlags & 1) == 1 && ((changeFlags & 2) == 0 || (code & 0xe) == 0)) {
			return;
		}
		super.setAppearance(code, changeFlags, edit);
	}

	/**
	 * Shifts Z coordinates outwards by half the width beyond 270.
	 */
	@Override
	public void applyCoordinateList(ArrayList coords, int index) {
		// Example: width 810 gives 270. A width below 270 makes zShift negative and pulls points
		// inward.
		float zShift = (width - 270) * 0.5f;

		for (int i = 0; i < coords.size(); i++) {
			// get current coordinate, which is unique by reference
			Point3f c = (Point3f) coords.get(i);

			// width case
			if (zShift != 0) {
				// z = 0 counts as negative and moves by -zShift.
				c.z += c.z > 0 ? zShift : -zShift;
			}
		}
	}

	@Override
	public int getGeometryFlags(int index) {
		// The same flags are returned for every index.
		return 3;
	}

	/**
	 * Does nothing.
	 * 
	 * @param dw
	 *            width delta
	 * @param dh
	 *            height delta
	 * @param dd
	 *            depth delta
	 * @param edit
	 *            undoable edit log
	 */
	@Override
	public void resize(float dw, float dh, float dd, CompoundEdit edit) {
	}

	/**
	 * Returns format:<br>
	 * <code>TYPE.XKTA + "-TAD-" + width + "/" + depth + "-" + material</code>
	 */
	@Override
	public String getLocalizedName(Locale loc) {
		if (cachedLabel == null) {
			ResourceBundle res = ResourceBundle.getBundle("AT", loc);

			StringBuilder sb = new StringBuilder();

			try {
				sb.append(res.getString("TYPE.XKTA"));

				sb.append("-TAD-");

				int intValue = (int) width;
				sb.append(intValue);
				if (width != intValue) {
					sb.append('.');
					int val2 = (int) (width * 10) - intValue * 10;
					sb.append(val2);
				}
				sb.append('/');
				intValue = (int) depth;
				sb.append(intValue);
				if (depth != intValue) {
					sb.append('.');
					int val2 = Math.abs((int) (depth * 10) - intValue * 10);
					sb.append(val2);
				}
				sb.append('-');

				// material name
				String matCode = System180.getProductCode(appearanceCode);
				sb.append(res.getString("MATERIAL." + matCode));
			} catch (MissingResourceException exc) {
			}

			cachedLabel = sb.toString();
		}
		return cachedLabel;
	}

	/**
	 * Returns <code>"XKTA" + width + depth</code>, padded with underscores to
	 * 14 characters, followed by the material code.
	 * 
	 * @return cached id
	 */
	@Override
	public String getPrefix() {
		if (key == null) {
			StringBuilder sb = new StringBuilder("XKTA");
			sb.append(padToFourDigits(width));
			sb.append(padToFourDigits(depth));
			padUnderscores(sb, 14);
			sb.append(System180.getProductCode(appearanceCode));

			key = sb.toString();
		}
		return key;
	}

	/**
	 * Super classes retrieve their state on their own.
	 */
	@Override
	protected void restoreState(HashMap map, int key) {
		super.restoreState(map, layer);
	}
}
