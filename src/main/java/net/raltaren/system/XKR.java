package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3f;

/**
 * This class represents a bracket.
 */
public class XKR extends Component2 implements Externalizable {
	private static final long serialVersionUID = 0;
	protected int layer = 5;

	int flags;

	/** Empty constructor. */
	public XKR() {
	}

	/**
	 * Constructor.
	 * 
	 * @param width
	 *            bracket length
	 * @param flags
	 *            flags
	 */
	public XKR(float width, int flags) {
		this.width = width;
		this.flags = flags;
		// Each bracket starts with this fixed appearance code, whatever part it is added to.
		this.appearanceCode = 2562;

		initGroups(layer);

		refreshAllGeometries();
	}

	/**
	 * Applies default appearance for the 3D shapes.
	 * <p>
	 * Color applied depends on {@link #appearanceCode appearance code}.
	 */
	@Override
	public void resetAppearance() {
		// Expects at least five shapes. Shapes 0 and 2 share the color, 1 and 3 take the outline,
		// and 4 is the shadow.
		Appearance color = AppearanceFactory.getAppearance(getNameWithIndex(0), appearanceCode);

		shapes[0].setAppearance(color);
		shapes[1].setAppearance(AppearanceFactory.outlineAppearance);

		shapes[2].setAppearance(color);
		shapes[3].setAppearance(AppearanceFactory.outlineAppearance);

		// shadow
		shapes[4].setAppearance(createAppearance(30, new Color3f(0.5f, 0.5f, 0.5f)));
	}

	/**
	 * Sets appearance unless face code 1 is requested without face 4 or the
	 * material code lacks bit 1.
	 * 
	 * @param code
	 *            material code
	 * @param faces
	 *            faces code
	 * @param edit
	 *            undoable edit log
	 */
	@Override
	public void setAppearance(int code, int faces, CompoundEdit edit) {
		if ((faces & 1) == 1 && ((faces & 4) == 0 || (code & 1) == 0)) {
			return;
		}
		super.setAppearance(code, faces, edit);
	}

	@Override
	public void refreshAllGeometries() {
		// random rotation around the y axis
		Transform3D randomTurn = new Transform3D();
		// A new angle in [0, π) on every refresh. It is not part of the state map, so orientation
		// is not kept across refreshes.
		AxisAngle4f axis = new AxisAngle4f(0, 1, 0, (float) (Math.random() * Math.PI));
		randomTurn.setRotation(axis);
		pivotGroup.setTransform(randomTurn);

		shapes[0].setGeometry(AppearanceFactory.loadGeometry("XKR", 0, this));
		shapes[1].setGeometry(AppearanceFactory.loadGeometry("XKR_1", 0, this));
		shapes[2].setGeometry(AppearanceFactory.loadGeometry("XKR_2", 0, this));
		shapes[3].setGeometry(AppearanceFactory.loadGeometry("XKR_3", 0, this));
		shapes[4].setGeometry(AppearanceFactory.loadGeometry("XKR_4", 0, this));

		// add overlay group when it does not exist yet
		if (overlayGroup == null) {
			overlayGroup = new BranchGroup();
			// Capabilities are set before the group is attached, because Java 3D rejects
			// capability changes on live nodes.
			overlayGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
			overlayGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
			overlayGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
			pivotGroup.addChild(overlayGroup);
		}
		else {
			// Clearing on reuse keeps repeated refreshes from stacking shadows.
			overlayGroup.removeAllChildren();
		}

		// add shadow
		overlayGroup.addChild(new ShadowGroup(new Point3f[] { new Point3f(-9.5f, 0, 52), new Point3f(-9.5f, 0, 4),
				new Point3f(9.5f, 0, 4), new Point3f(9.5f, 0, 52) }));

		// Runs after the geometry is set, so the new shapes get their appearances.
		resetAppearance();
	}

	/**
	 * No geometry flags.
	 * 
	 * @param childId
	 *            not relevant
	 */
	@Override
	public int getGeometryFlags(int childId) {
		return 0;
	}

	/**
	 * Does nothing.
	 * 
	 * @param dw
	 *            width delta
	 * @param d
	 *            height delta
	 * @param dh
	 *            depth delta
	 * @param edit
	 *            undoable edit log
	 */
	@Override
	public void resize(float dw, float d, float dh, CompoundEdit edit) {
	}

	/**
	 * Returns format:<br>
	 * <code>TYPE.XKR + "-R-" + bracketWidth + "-" + materialCode</code>
	 */
	@Override
	public String getLocalizedName(Locale loc) {
		if (cachedLabel == null) {
			ResourceBundle res = ResourceBundle.getBundle("AT", loc);

			StringBuilder sb = new StringBuilder();

			try {
				sb.append(res.getString("TYPE.XKR"));
				sb.append("-R-");
				// The float is appended as is, so width 250 shows as "250.0".
				sb.append(width);
				sb.append('-');
				sb.append(System180.getProductCode(appearanceCode));
			} catch (MissingResourceException exc) {
				System.out.println("XKR " + exc.getMessage());
			}

			cachedLabel = sb.toString();
		}

		return cachedLabel;
	}

	/**
	 * Returns format:<br>
	 * <code>XKR{width}</code>, padded with underscores to 14 characters,
	 * followed by the material code.
	 * 
	 * @return cached id
	 */
	@Override
	public String getPrefix() {
		// Cached. Later width or appearance changes need key to be null again to show.
		if (key == null) {
			StringBuilder sb = new StringBuilder("XKR");
			sb.append(padToThreeDigits(width));
			padUnderscores(sb, 14);
			sb.append(System180.getProductCode(appearanceCode));
			key = sb.toString();
		}
		return key;
	}

	/**
	 * Adds the bracket flags to the state map.
	 */
	@Override
	protected HashMap getStateMap() {
		HashMap map = super.getStateMap();

		// Stored boxed as Integer, which is the type restoreState casts back.
		map.put(224, flags);

		return map;
	}

	/**
	 * Sets XKR specific state, super classes retrieve their state on their
	 * own.
	 */
	@Override
	protected void restoreState(HashMap map, int count) {
		Integer ivalue = (Integer) map.get(224);
		if (ivalue != null) {
			flags = ivalue.intValue();
		}

		super.restoreState(map, layer);
	}

}
