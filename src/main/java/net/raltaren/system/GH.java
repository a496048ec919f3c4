/*
 * Models a corner piece whose form is set by the difference width − depth: 30 gives a plain angle
 * piece, and any other value bends coordinates around the corner. applyCoordinateList and
 * applyCoordinates do this bending in place on the points handed to them, and getNameWithIndex
 * picks the GH_30 or GH model. The same difference drives the label and the key. PB0301 is the
 * only option accepted; it changes the appearance code and clears the caches that getPrefix and
 * getLocalizedName refill.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

public class GH extends Component2 implements Externalizable {

	private static final long serialVersionUID = 0;

	static final String SUFFIX_H = "H"; //$NON-NLS-1$

	public GH() {
	}

	public GH(float width, float depth) {
		// Height is 0 and there is no rotation or translation, so only width and depth define this
		// piece.
		super(width, 0, depth, null, null);
	}

	/**
	 * Only PB0301 is kept, and only once; other options never reach the superclass.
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

	@Override
	public void resetAppearance() {
		int appearanceCode1 = this.appearanceCode;

		if (options != null) {
			for (int i = 0; i < options.size(); i++) {
				Option option 	= options.get(i);
				String optionId = option.getId();

				if (optionId.equals("PB0301")) //$NON-NLS-1$
					appearanceCode1 = 2577;
			}
		}

		// The appearance is looked up with a null name, so it depends only on the code, which is
		// 2577 while PB0301 is listed.
		Appearance plastics 	= AppearanceFactory.getAppearance(null, appearanceCode1);

		shapes[0].setAppearance(plastics);
	}

	/**
	 * Any call with bit 1 set is dropped unless bit 4 is also set and the code is odd: method 1
	 * always returns here, method 5 with 2561 passes and method 5 with 2560 returns. Calls without
	 * bit 1 always pass.
	 */
	@Override
	public void setAppearance(int appearanceCode, int method, CompoundEdit edit) {
		if (((method & 1) == 1)
				&& (((method & 4) == 0) || ((appearanceCode & 1) == 0))) {
			return;
		}

		super.setAppearance(appearanceCode, method, edit);
	}

	/**
	 * Ignores the index: width 130 with depth 100 gives a difference of 30 and so GH_30, and any
	 * other difference gives GH.
	 */
	@Override
	public String getNameWithIndex(int index) {
		if (width - depth == 30)
			return "GH_30"; //$NON-NLS-1$

		return "GH"; //$NON-NLS-1$
	}

	/**
	 * Returns the class constant for H, so the identity test on suffix in getLocalizedName
	 * matches.
	 */
	@Override
	protected String adjustSuffix(String s) {
		if (s != null && s.equals(SUFFIX_H))
			return SUFFIX_H;
		else
			return s;
	}

	/**
	 * Bends the coordinates around the corner according to the difference of width and depth.
	 * The 30 wide angle piece is left unchanged.
	 * @param coordList				coordinate list to be transformed
	 * @param method				transformation method
	 */
	@Override
	public void applyCoordinateList(ArrayList coordList, int method) {
		float e = width - depth;
		if (e == 30f)
			return;

		// The differences 290 and 470 use fixed diagonals; otherwise the diagonal is √2·|e − 15| +
		// 30, e.g. e = 100 gives 85 × 1.414 + 30 ≈ 150.2.
		float diagonal = e == 290f ? 419.3f : e == 470f ? 673.9f : 0f;
		if (diagonal == 0)
			diagonal = (float)Math.sqrt(2 * (e - 15) * (e - 15)) + 30f;

		float rad = (float)(Math.PI / 180);		// aka 0.01745329

		// The bends turn by −45° and +45° about y around the lines z = 31 and z = −31: one
		// translation moves that end onto the axis, tr1 or tr2 rotates it, and the other
		// translation moves it back.
		AxisAngle4f aa045 		= new AxisAngle4f(0f, 1f, 0f, -45f * rad);
		AxisAngle4f aa315 		= new AxisAngle4f(0f, 1f, 0f, +45f * rad);
		Transform3D tt1 		= new Transform3D();
		tt1.setTranslation(new Vector3f(0f, 0f, -31f));
		Transform3D tt2 		= new Transform3D();
		tt2.setTranslation(new Vector3f(0f, 0f, 31f));
		Transform3D tr1 		= new Transform3D();
		tr1.setRotation(aa045);
		Transform3D tr2 		= new Transform3D();
		tr2.setRotation(aa315);

		Transform3D t 			= new Transform3D();
		t.setTranslation(new Vector3f(-23f, 0f, 37f));
		t.setRotation(aa045);

		// Points change in place, so a second call bends them again. Each point is bent at the z ≥
		// 31 end, then at the z ≤ −31 end, then shifted by diagonal − 94 when z > 0 (diagonal 150.2 gives
		// +56.2), and finally placed with t.
		for (int i = 0; i < coordList.size(); i++) {
			Point3f p 		= (Point3f) coordList.get(i);
			// The second test reads z after the first bend may have changed it.
			if (!(p.z < 31f)) {
				tt1.transform(p);
				tr1.transform(p);
				tt2.transform(p);
			} if (!(p.z > -31f)) {
				tt2.transform(p);
				tr2.transform(p);
				tt1.transform(p);
			} if (p.z > 0)
				p.z += diagonal - 94f;

			t.transform(p);
		}
	}

	@Override
	public void applyCoordinates(Point3f[] coordinates, int method) {
		float e = width - depth;
		if (e == 30f)
			return;

		float diagonal = e == 290f ? 419.3f : e == 470f ? 673.9f : 0f;
		if (diagonal == 0)
			diagonal = (float)Math.sqrt(2 * (e - 15) * (e - 15)) + 30f;

		float rad = (float)(Math.PI / 180);		// aka 0.01745329

		AxisAngle4f aa045 		= new AxisAngle4f(0f, 1f, 0f, -45f * rad);
		AxisAngle4f aa315 		= new AxisAngle4f(0f, 1f, 0f, +45f * rad);
		Transform3D tt1 		= new Transform3D();
		tt1.setTranslation(new Vector3f(0f, 0f, -31f));
		Transform3D tt2 		= new Transform3D();
		tt2.setTranslation(new Vector3f(0f, 0f, 31f));
		Transform3D tr1 		= new Transform3D();
		tr1.setRotation(aa045);
		Transform3D tr2 		= new Transform3D();
		tr2.setRotation(aa315);

		Transform3D t 			= new Transform3D();
		t.setTranslation(new Vector3f(-23f, 0f, 37f));
		t.setRotation(aa045);

		for (int i = 0; i < coordinates.length; i++) {
			if (!(coordinates[i].z < 31f)) {
				tt1.transform(coordinates[i]);
				tr1.transform(coordinates[i]);
				tt2.transform(coordinates[i]);
			} if (!(coordinates[i].z > -31f)) {
				tt2.transform(coordinates[i]);
				tr2.transform(coordinates[i]);
				tt1.transform(coordinates[i]);
			} if (coordinates[i].z > 0)
				coordinates[i].z += diagonal - 94f;

			t.transform(coordinates[i]);
		}
	}

	/**
	 * For e = 30 the label uses TYPE.GH_30 and VW. Otherwise it uses TYPE.GHH and GHUH when suffix
	 * is the H constant, or TYPE.GH and GHU, plus M-419.3 or L-673.9 for e of 290 or 470. Any
	 * other e leaves the size empty, so the text shows two hyphens, as in GHU--. A missing key
	 * leaves partial text cached, and the cache ignores later locales.
	 */
	@Override
	public String getLocalizedName(Locale aLocale) {
		if (cachedLabel == null) {
			//<e> cache label
			ResourceBundle rb = ResourceBundle.getBundle("AT", aLocale); 	//$NON-NLS-1$
			StringBuilder prefixBuffer 	= new StringBuilder();
			float e = width - depth;
			boolean winkel = false;

			try {
				winkel = e == 30f;
				prefixBuffer.append(rb.getString(winkel ? "TYPE.GH_30" : suffix == SUFFIX_H ? "TYPE.GHH" : "TYPE.GH")); //$NON-NLS-1$ //$NON-NLS-2$

				prefixBuffer.append('-');

				prefixBuffer.append(winkel ? "VW" : suffix == SUFFIX_H ? "GHUH" : "GHU"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

				if (!winkel) {
					prefixBuffer.append('-');
					prefixBuffer.append(e == 290f ? "M-419.3" : e == 470f ? "L-673.9" : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}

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
			} catch (MissingResourceException e1) {}

			cachedLabel = prefixBuffer.toString();
			//</e> cache label
		}

		return cachedLabel;
	}

	/**
	 * The key is GH, the padded width − depth, eight underscores, the product code, the suffix and
	 * |id for each option; it is cached until an option change nulls it.
	 */
	@Override
	public String getPrefix() {
		if (key == null) {
			//<e> cache prefix
			StringBuilder prefixBuffer 	= new StringBuilder("GH"); //$NON-NLS-1$
			prefixBuffer.append(padToFourDigits(width - depth));
			prefixBuffer.append("________"); //$NON-NLS-1$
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
