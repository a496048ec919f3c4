/*
 * Models a four-shape Java 3D piece whose variant follows its height: 90 and 120 select the 50 and
 * 75 part sets, and any other height selects the 100 set. The constructor stores the dimensions,
 * builds the groups with initGroups and places them. It then calls refreshAllGeometries, which
 * loads geometry, applies appearances through resetAppearance and rebuilds the shadow overlay.
 * PB0301 is the only option taken; adding or removing it changes shape 0's appearance and clears
 * the cached key and label that getPrefix and getLocalizedName rebuild on demand.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

public class FR extends Component2 implements Externalizable {

	private static final long serialVersionUID = 0;

	/**
	 * Number of shape slots built by initGroups and used on restore; resetAppearance and
	 * refreshAllGeometries index shapes 0 to 3, so this must stay at least 4.
	 */
	protected int slotCount = 4;

	static final String SUFFIX_W	= "W"; //$NON-NLS-1$
	static final String SUFFIX_WB	= "WB"; //$NON-NLS-1$

	public FR() {
	}

	public FR(float width, float height, float depth, AxisAngle4f rotation, Vector3f translation) {
		super();
		this.width				= width;
		this.height				= height;
		this.depth				= depth;
		this.rotation			= rotation;
		this.translation		= translation;

		appearanceCode			= 2561;

		// The groups must exist before the transform and geometry below are written into them.
		initGroups(slotCount);

		if (rotation != null)
			transform.setRotation(rotation);

		if (translation != null)
			transform.setTranslation(translation);

		transformGroup.setTransform(transform);

		refreshAllGeometries();

		// Each new piece starts with suffix W, which getPrefix appends after VN.
		setSuffix(SUFFIX_W, null);
	}

	/**
	 * Shape 0 hangs under transformGroup and shapes 1 onward hang under pivotGroup, so the random
	 * turn that refreshAllGeometries sets on pivotGroup moves only the inner parts. The
	 * capabilities let transforms, children, appearance and geometry change while the graph is
	 * live.
	 */
	@Override
	protected void initGroups(int slotCount) {
		setCapability(BranchGroup.ALLOW_DETACH);
		setCapability(BranchGroup.ENABLE_PICK_REPORTING);

		transform 				= new Transform3D();
		transformGroup 			= new TransformGroup();
		transformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		transformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

		pivotGroup              = new TransformGroup();
		pivotGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		pivotGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		pivotGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		pivotGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		pivotGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

		transformGroup.addChild(pivotGroup);

		shapes 					= new Shape3D[slotCount];
		for (int i = 0; i < slotCount; i++) {
			shapes[i] 			= new Shape3D();
			shapes[i].setCapability(Shape3D.ALLOW_APPEARANCE_READ);
			shapes[i].setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
			shapes[i].setCapability(Shape3D.ALLOW_GEOMETRY_READ);
			shapes[i].setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);

			if (i == 0)
				transformGroup.addChild(shapes[i]);
			else
				pivotGroup.addChild(shapes[i]);
		}

		addChild(transformGroup);
	}

	/**
	 * Only PB0301 is kept, and only once; other options never reach the superclass. Nulling key
	 * and cachedLabel makes the next getPrefix and getLocalizedName include the new option.
	 */
	@Override
	public void addOption(Option option, CompoundEdit edit) {
		String optionId = option.getId();
		if (optionId.equals("PB0301")) { //$NON-NLS-1$
			if (options == null)
				options = new ArrayList();
			if (!options.contains(option)) {
				options.add(option);

				resetAppearance();

				key = null;
				cachedLabel = null;

				super.addOption(option, edit);
			}
		}
	}

	/**
	 * Matches by equals, and calls the superclass for PB0301 whenever the list exists, even when
	 * nothing matched.
	 */
	@Override
	public void removeOption(Option option, CompoundEdit edit) {
		String optionId = option.getId();
		if (optionId.equals("PB0301")) { //$NON-NLS-1$
			if (options != null) {
				for (int i = 0; i < options.size(); i++) {
					Option existing 	= options.get(i);
					if (existing.equals(option)) {
						options.remove(existing);
						resetAppearance();

						key = null;
						cachedLabel = null;
					}
				}
				super.removeOption(option, edit);
			}
		}
	}

	/**
	 * Uses 2577 while any PB0301 is listed, without changing the stored code. Only shape 0 gets
	 * this per-piece appearance; shapes 1 to 3 take shared factory appearances.
	 */
	@Override
	public void resetAppearance() {
		int appearanceCode = this.appearanceCode;

		if (options != null) {
			for (int i = 0; i < options.size(); i++) {
				Option option 	= options.get(i);
				String optionId = option.getId();
				if (optionId.equals("PB0301")) //$NON-NLS-1$
					appearanceCode = 2577;
			}
		}

		Appearance plastic 		= AppearanceFactory.getAppearance(getNameWithIndex(0), appearanceCode);
		Appearance foamRubber 	= AppearanceFactory.foamRubber;
		Appearance miniEdges 	= AppearanceFactory.miniEdges;
		Appearance foil 		= AppearanceFactory.foil;

		shapes[0].setAppearance(plastic);
		shapes[1].setAppearance(foamRubber);
		shapes[2].setAppearance(miniEdges);
		shapes[3].setAppearance(foil);
	}

	/**
	 * The change is dropped when bit 1 of changeFlags is set and newCode is even: flags 1 with
	 * code 2560 returns here, while flags 1 with 2561 reaches the superclass.
	 */
	@Override
	public void setAppearance(int newCode, int changeFlags, CompoundEdit edit) {
		if (((changeFlags & 1) == 1)
				&& ((newCode & 1) == 0))
			return;

		super.setAppearance(newCode, changeFlags, edit);
	}

	/**
	 * Returns the W or WB constant instead of an equal string, so the identity test suffix ==
	 * SUFFIX_WB in getLocalizedName can match.
	 */
	@Override
	protected String adjustSuffix(String s) {
		if (s != null) {
			if (s.equals(SUFFIX_W))
				return SUFFIX_W;
			else if (s.equals(SUFFIX_WB))
				return SUFFIX_WB;
		}
		return s;
	}

	/**
	 * Empty, so resizing leaves this piece unchanged.
	 */
	@Override
	public void resize(float dw, float dh, float dd, CompoundEdit edit) {
	}

	@Override
	public int getGeometryFlags(int index) {
		return 0;
	}

	/**
	 * Names the inner parts by height, e.g. height 120 with index 2 gives FR__75____.1; index 0
	 * comes from the superclass.
	 */
	@Override
	public String getNameWithIndex(int index) {
		if (index == 1) {
			if (height == 90.0f)
				return "FR__50____"; //$NON-NLS-1$
			if (height == 120.0f)
				return "FR__75____"; //$NON-NLS-1$
			else
				return "FR_100____"; //$NON-NLS-1$
		} else if (index == 2) {
			if (height == 90.0f)
				return "FR__50____.1"; //$NON-NLS-1$
			if (height == 120.0f)
				return "FR__75____.1"; //$NON-NLS-1$
			else
				return "FR_100____.1"; //$NON-NLS-1$
		} else if (index == 3) {
			if (height == 90.0f)
				return "FR__50____.2"; //$NON-NLS-1$
			if (height == 120.0f)
				return "FR__75____.2"; //$NON-NLS-1$
			else
				return "FR_100____.2"; //$NON-NLS-1$
		} else
			return super.getNameWithIndex(index);
	}

	@Override
	public void refreshAllGeometries() {
		shapes[0].setGeometry(AppearanceFactory.getGeometry(getNameWithIndex(0), 0, this));

		// random rotation of the inner parts about the y axis
		Transform3D transform 	= new Transform3D();
		// The angle runs from 0 up to π and is drawn again on every refresh.
		AxisAngle4f axisAngle 	= new AxisAngle4f(0, 1, 0, (float)(Math.random() * Math.PI));
		transform.setRotation(axisAngle);
		pivotGroup.setTransform(transform);

		if (height == 90.0f) {
			shapes[1].setGeometry(AppearanceFactory.getGeometry("FR__50____", 0, "FR__50____")); //$NON-NLS-1$ //$NON-NLS-2$
			shapes[2].setGeometry(AppearanceFactory.getGeometry("FR__50____.1", 0, "FR__50____.1")); //$NON-NLS-1$ //$NON-NLS-2$
			shapes[3].setGeometry(AppearanceFactory.getGeometry("FR__50____.2", 0, "FR__50____.2")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else if (height == 120.0f) {
			shapes[1].setGeometry(AppearanceFactory.getGeometry("FR__75____", 0, "FR__75____")); //$NON-NLS-1$ //$NON-NLS-2$
			shapes[2].setGeometry(AppearanceFactory.getGeometry("FR__75____.1", 0, "FR__75____.1")); //$NON-NLS-1$ //$NON-NLS-2$
			shapes[3].setGeometry(AppearanceFactory.getGeometry("FR__75____.2", 0, "FR__75____.2")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else {
			shapes[1].setGeometry(AppearanceFactory.getGeometry("FR_100____", 0, "FR_100____")); //$NON-NLS-1$ //$NON-NLS-2$
			shapes[2].setGeometry(AppearanceFactory.getGeometry("FR_100____.1", 0, "FR_100____.1")); //$NON-NLS-1$ //$NON-NLS-2$
			shapes[3].setGeometry(AppearanceFactory.getGeometry("FR_100____.2", 0, "FR_100____.2")); //$NON-NLS-1$ //$NON-NLS-2$
		}

		resetAppearance();

		// The overlay is created once under pivotGroup and emptied afterwards, so one shadow quad
		// remains after each refresh and it turns with the inner parts.
		if (overlayGroup == null) {
			//<e> create
			overlayGroup 	= new BranchGroup();
			overlayGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
			overlayGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
			overlayGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);

			pivotGroup.addChild(overlayGroup);
			//</e> create
		} else {
			//<e> remove existing
			overlayGroup.removeAllChildren();
			//</e> remove existing
		}

		// The size of the shadow quad follows the same height test as the geometry.
		if (height == 90.0f) {
			ShadowGroup ol 	= new ShadowGroup(new Point3f[] {
					new Point3f( -8.0f,  -96.0f,  38.0f),
					new Point3f( -8.0f,  -96.0f,  12.0f),
					new Point3f(  8.0f,  -96.0f,  12.0f),
					new Point3f(  8.0f,  -96.0f,  38.0f)});
			overlayGroup.addChild(ol);
		}
		else if (height == 120.0f) {
			ShadowGroup ol 	= new ShadowGroup(new Point3f[] {
					new Point3f(-8.0f, -115.0f,  41.0f),
					new Point3f(-8.0f, -115.0f,  5.0f),
					new Point3f( 8.0f, -115.0f,  5.0f),
					new Point3f( 8.0f, -115.0f,  41.0f)});
			overlayGroup.addChild(ol);
		}
		else {
			ShadowGroup ol 	= new ShadowGroup(new Point3f[] {
					new Point3f(-9.5f, -144.0f,  52.0f),
					new Point3f(-9.5f, -144.0f,  4.0f),
					new Point3f( 9.5f, -144.0f,  4.0f),
					new Point3f( 9.5f, -144.0f,  52.0f)});
			overlayGroup.addChild(ol);
		}
	}

	/**
	 * Gives 1, 2 or 3 for height 90, 120 or anything else; the exact float comparison sends a
	 * height of 90.5 to 3.
	 */
	public int getVariantIndex() {
		return height == 90.0f ? 1 : height == 120.0f ? 2 : 3;
	}

	/**
	 * Uses the same height test to give 50, 75 or 100, which is used in both the label and the
	 * key.
	 */
	public int getWidthCm() {
		return height == 90.0f ? 50 : height == 120.0f ? 75 : 100;
	}

	/**
	 * The text is the type name, -FR-, the width in cm, -VN and each option's localized name, e.g.
	 * height 90 gives the type text followed by -FR-50-VN. A missing key stops appending, but the
	 * partial text is still cached. The cache also ignores the locale of later calls until an
	 * option change clears it.
	 */
	@Override
	public String getLocalizedName(Locale aLocale) {
		if (cachedLabel == null) {
			//<e> cache label
			ResourceBundle rb = ResourceBundle.getBundle("AT", aLocale); 	//$NON-NLS-1$
			StringBuilder prefixBuffer 	= new StringBuilder();

			try {
				prefixBuffer.append(rb.getString(suffix == SUFFIX_WB ? "TYPE.FRB" : "TYPE.FR")); //$NON-NLS-1$ //$NON-NLS-2$

				prefixBuffer.append('-');

				prefixBuffer.append("FR"); //$NON-NLS-1$

				prefixBuffer.append('-');
				prefixBuffer.append(getWidthCm());

				prefixBuffer.append('-');

				//<e> variant and options
				prefixBuffer.append("VN"); //$NON-NLS-1$
				if (options != null) {
					for (int i = 0; i < options.size(); i++) {
						Option option 	= options.get(i);
						String optionId 	= option.getId();
						prefixBuffer.append(" " + rb.getString("OPTION." + optionId)); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				//</e> variant and options
			} catch (MissingResourceException e) {}

			cachedLabel = prefixBuffer.toString();
			//</e> cache label
		}

		return cachedLabel;
	}

	/**
	 * The key is FR, the padded width in cm, eight underscores, VN, the suffix if set, then |id
	 * for each option in list order; it is cached until an option change nulls it.
	 */
	@Override
	public String getPrefix() {
		if (key == null) {
			//<e> cache prefix
			StringBuilder prefixBuffer 	= new StringBuilder("FR"); //$NON-NLS-1$
			prefixBuffer.append(padToFourDigits(getWidthCm()));

			prefixBuffer.append("________"); //$NON-NLS-1$

			prefixBuffer.append("VN"); //$NON-NLS-1$
			if (suffix != null)
				prefixBuffer.append(suffix);

			if (options != null) {
				for (int i = 0; i < options.size(); i++) {
					Option option 	= options.get(i);
					String optionId 	= option.getId();
					prefixBuffer.append("|" + optionId); //$NON-NLS-1$
				}
			}

			key = prefixBuffer.toString();
			//</e> cache prefix
		}

		return key;
	}

	/**
	 * Always restores with this class's four slots, ignoring the argument.
	 */
	@Override
	protected void restoreState(HashMap map, int slotCount) {
		super.restoreState(map, this.slotCount);
	}

}
