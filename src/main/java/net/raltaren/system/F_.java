/*
 * Models a single-shape Java 3D piece on the superclass's scene graph, with its height forced to
 * 20 after construction. refreshAllGeometries loads shape 0, applies its appearance through
 * resetAppearance and rebuilds one shadow quad. PB0301, the only option accepted, switches the
 * appearance code and clears the cached key and label that getPrefix and getLocalizedName rebuild.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

public class F_ extends Component2 implements Externalizable {

	private static final long serialVersionUID = 0;

	public F_() {
	}

	public F_(float width, float height, float depth, AxisAngle4f rotation, Vector3f translation) {
		super(width, height, depth, rotation, translation);

		// Height is set only after the superclass constructor returns, so anything that
		// constructor derived from height used the caller's value, not 20.
		this.height			= 20;
	}

	@Override
	public int getGeometryFlags(int index) {
		return 0;
	}

	/**
	 * Only PB0301 is kept, and only once; other options are dropped without reaching the
	 * superclass, and clearing the caches forces the key and label to be rebuilt.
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

	@Override
	public void removeOption(Option option, CompoundEdit edit) {
		String optionId = option.getId();
		if (optionId.equals("PB0301")) { //$NON-NLS-1$
			if (options != null) {
				for (int i = 0; i < options.size(); i++) {
					Option stored 	= options.get(i);
					if (stored.equals(option)) {
						options.remove(stored);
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
	 * Uses 2577 while a PB0301 is listed and the stored code otherwise, leaving the field
	 * unchanged; only shape 0 is styled.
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

		Appearance cartridge 	= AppearanceFactory.getAppearance(getNameWithIndex(0), appearanceCode);

		shapes[0].setAppearance(cartridge);
	}

	/**
	 * The change is dropped when bit 1 of method is set and the code is even, e.g. method 1 with
	 * code 2560; method 1 with 2561 passes.
	 */
	@Override
	public void setAppearance(int appearanceCode, int method, CompoundEdit edit) {
		if (((method & 1) == 1)
				&& ((appearanceCode & 1) == 0))
			return;

		super.setAppearance(appearanceCode, method, edit);
	}

	@Override
	public void refreshAllGeometries() {
		shapes[0].setGeometry(AppearanceFactory.getGeometry(getNameWithIndex(0), 0, this));

		resetAppearance();

		// The overlay is created once under pivotGroup and emptied on later calls, so one shadow
		// quad remains after each refresh.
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

		// The quad lies at y = -23 and spans x from -12 to 28 and z from -15 to 15.
		ShadowGroup os 	= new ShadowGroup(new Point3f[] {
				new Point3f(-12.0f, -23.0f,  15.0f),
				new Point3f(-12.0f, -23.0f,  -15.0f),
				new Point3f( 28.0f, -23.0f,  -15.0f),
				new Point3f( 28.0f, -23.0f,  15.0f)});

		overlayGroup.addChild(os);
	}

	/**
	 * The label is the TYPE.F_ text, -FS-, the product code for the current appearance code, then
	 * each option's localized name. A missing key leaves the partial text cached, and later
	 * locales are ignored until an option change clears the cache.
	 */
	@Override
	public String getLocalizedName(Locale aLocale) {
		if (cachedLabel == null) {
			//<e> cache label
			ResourceBundle rb = ResourceBundle.getBundle("AT", aLocale); 	//$NON-NLS-1$
			StringBuilder prefixBuffer 	= new StringBuilder();

			try {
				prefixBuffer.append(rb.getString("TYPE.F_")); //$NON-NLS-1$

				prefixBuffer.append('-');

				prefixBuffer.append("FS"); //$NON-NLS-1$

				prefixBuffer.append('-');

				//<e> variant and options
				prefixBuffer.append(System180.getProductCode(appearanceCode));
				if (options != null) {
					for (int i = 0; i < options.size(); i++) {
						Option option 	= options.get(i);
						String id 	= option.getId();
						prefixBuffer.append(" " + rb.getString("OPTION." + id)); //$NON-NLS-1$ //$NON-NLS-2$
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
	 * The key is F and underscores, then the product code, the suffix if any and |id for each
	 * option; it is cached until an option change nulls it.
	 */
	@Override
	public String getPrefix() {
		if (key == null) {
			//<e> cache prefix
			StringBuilder prefixBuffer 	= new StringBuilder("F_____________"); //$NON-NLS-1$
			prefixBuffer.append(System180.getProductCode(appearanceCode));
			if (suffix != null)
				prefixBuffer.append(suffix);

			if (options != null) {
				for (int i = 0; i < options.size(); i++) {
					Option option 	= options.get(i);
					String id 	= option.getId();
					prefixBuffer.append("|" + id); //$NON-NLS-1$
				}
			}

			key = prefixBuffer.toString();
			//</e> cache prefix
		}

		return key;
	}

}
