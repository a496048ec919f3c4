/*
 * Models a fixed-size scene component with two shapes, shapes[0] taking a coded appearance and
 * shapes[1] the shared foil appearance, plus an overlay group that holds a shadow. The only option
 * it accepts is "PB0301", which swaps the appearance code used for shapes[0]. Adding or removing
 * that option resets the appearance and clears the cached key and label, so getPrefix and
 * getLocalizedName rebuild them. The constructor stores dimensions and transforms, then calls
 * refreshAllGeometries to load geometry, apply appearances and build the shadow.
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
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

public class F2 extends Component2 implements Externalizable {

	private static final long serialVersionUID = 0;

	/**
	 * Passed to initGroups and to super.restoreState in place of the caller's typeCode.
	 */
	protected int typeCode	= 2;

	public F2() {
	}

	public F2(float width, float height, float depth, AxisAngle4f rotation, Vector3f translation) {
		super();
		this.width				= width;
		this.height				= height;
		this.depth				= depth;
		this.rotation			= rotation;
		this.translation		= translation;

		// Base appearance code; resetAppearance uses it unless the "PB0301" option is present.
		appearanceCode			= 2561;

		initGroups(typeCode);

		if (rotation != null)
			transform.setRotation(rotation);

		if (translation != null)
			transform.setTranslation(translation);

		transformGroup.setTransform(transform);

		refreshAllGeometries();
	}

	@Override
	public void addOption(Option option, CompoundEdit edit) {
		String optionId = option.getId();
		// Any other option id is ignored, and a duplicate is skipped by the contains check.
		if (optionId.equals("PB0301")) { //$NON-NLS-1$
			if (options == null)
				options = new ArrayList();
			if (!options.contains(option)) {
				options.add(option);

				resetAppearance();

				// Clearing both caches makes the next getPrefix and getLocalizedName include the
				// new option.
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
					Option o 	= options.get(i);
					if (o.equals(option)) {
						options.remove(o);
						resetAppearance();

						key = null;
						cachedLabel = null;
					}
				}
				super.removeOption(option, edit);
			}
		}
	}

	@Override
	public void resetAppearance() {
		// The local copy keeps the field unchanged, so the override lasts only for this call: 2561
		// becomes 2577 while "PB0301" is present and returns to 2561 once it is removed.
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
		Appearance foil 		= AppearanceFactory.foil;

		shapes[0].setAppearance(cartridge);
		shapes[1].setAppearance(foil);
	}

	@Override
	public void setAppearance(int appearanceCode, int method, CompoundEdit edit) {
		// When bit 1 of method is set, the call goes to super only if bit 4 is also set and
		// appearanceCode is odd: method 5 with 2561 passes, while method 1, or method 5 with an
		// even code, returns.
		if (((method & 1) == 1)
				&& (((method & 4) == 0) || ((appearanceCode & 1) == 0)))
			return;

		super.setAppearance(appearanceCode, method, edit);
	}

	@Override
	public int getGeometryFlags(int index) {
		// Every index reports no geometry flags.
		return 0;
	}

	@Override
	public void refreshAllGeometries() {
		shapes[0].setGeometry(AppearanceFactory.getGeometry(getNameWithIndex(0), 0, this));
		shapes[1].setGeometry(AppearanceFactory.getGeometry(getNameWithIndex(1), 0, this));

		resetAppearance();

		// The overlay group is built once with child capabilities, so later refreshes only clear
		// it and one shadow remains.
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

		// The shadow is a flat quad at y = -55, spanning x from -6 to 22 and z from -14 to 14.
		ShadowGroup shadow 	= new ShadowGroup(new Point3f[] {
				new Point3f(-6.0f, -55.0f,  14.0f),
				new Point3f(-6.0f, -55.0f,  -14.0f),
				new Point3f(22.0f, -55.0f,  -14.0f),
				new Point3f(22.0f, -55.0f,  14.0f)});

		overlayGroup.addChild(shadow);
	}

	@Override
	public void resize(float width, float height, float depth, CompoundEdit edit) {
	}

	@Override
	public String getLocalizedName(Locale aLocale) {
		// The label is cached per instance, and a later call with another locale returns the same
		// text until an option change clears it.
		if (cachedLabel == null) {
			//<e> cache label
			ResourceBundle rb = ResourceBundle.getBundle("AT", aLocale); 	//$NON-NLS-1$
			StringBuilder prefixBuffer 	= new StringBuilder();

			// A missing bundle key stops the build, and whatever was appended so far is still
			// cached.
			try {
				//<e> write good's class
				String prefix 		= "TYPE.F2_" + (int)height; //$NON-NLS-1$
				prefixBuffer.append(rb.getString(prefix));
				//</e> write good's class

				prefixBuffer.append('-');

				//<e> write suffix
				prefixBuffer.append(height == 60 ? "SFV" : "SF"); //$NON-NLS-1$
				//</e> write suffix

				prefixBuffer.append('-');

				//<e> write size
				prefixBuffer.append("H:" + (int)height); //$NON-NLS-1$
				//</e> write size

				prefixBuffer.append('-');

				//<e> write variant and options
				prefixBuffer.append(System180.getProductCode(appearanceCode));
				if (options != null) {
					for (int i = 0; i < options.size(); i++) {
						Option option 	= options.get(i);
						String optionId 	= option.getId();
						prefixBuffer.append(" " + rb.getString("OPTION." + optionId)); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				//</e> write variant and options
			} catch (MissingResourceException e) {}

			cachedLabel = prefixBuffer.toString();
			//</e> cache label
		}

		return cachedLabel;
	}

	@Override
	public String getPrefix() {
		if (key == null) {
			//<e> cache prefix
			StringBuilder prefixBuffer 	= new StringBuilder("F2"); //$NON-NLS-1$
			prefixBuffer.append(padToFourDigits(height));

			// Key layout: "F2", the padded height, eight underscores, the product code, then "|"
			// plus each option id.
			prefixBuffer.append("________"); //$NON-NLS-1$
			prefixBuffer.append(System180.getProductCode(appearanceCode));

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

	@Override
	protected void restoreState(HashMap map, int typeCode) {
		// The typeCode argument is ignored in favour of this class's field.
		super.restoreState(map, this.typeCode);
	}

}
