/*
 * A part with variable width and a tilt angle whose geometry is reshaped vertex by vertex.
 * applyCoordinateList lengthens the part and rotates its far end about the X axis. Option handling
 * matches the other single-option parts: only "PB0301" is accepted, it changes the first shape's
 * appearance, and it clears the cached key and label. adjustSuffix turns a suffix equal to "H"
 * into the CODE constant itself, so the identity tests in getLocalizedName select the "KH" naming.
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
import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.AxisAngle4d;
import org.jogamp.vecmath.Point3f;

public class KX extends Component2 implements Externalizable {

	private static final long serialVersionUID = 0L;
	/**
	 * Compared by reference (suffix==CODE); adjustSuffix makes sure an equal suffix string is this
	 * exact instance.
	 */
	final static String CODE = "H";
	/**
	 * Tilt in degrees, converted to radians in applyCoordinateList. Zero means no rotation and no
	 * angle part in the label or key.
	 */
	float angle;

	public KX() {
	}
	
	public KX(float width, float angle) {
		this.width = width;
		this.angle = angle;
		this.appearanceCode = 0x0A01;
		initGroups(shapeCount);
		refreshAllGeometries();
	}

	@Override
	public void addOption(Option option, CompoundEdit undoable) {
		if(option.getId().equals("PB0301")) {
			if(options==null)
				options = new ArrayList<Option>();
			if(!options.contains(option)) {
				options.add(option);
				resetAppearance();
				key = null; cachedLabel = null;
				super.addOption(option, undoable);
			}
		}
	}
	@Override
	public void removeOption(Option option, CompoundEdit undoable) {
		String id = option.getId();
		if(id.equals("PB0301") && options!=null) {
			for(int i=0; i < options.size(); i++) {
				Option o = options.get(i);
				if(o.equals(option)) {
					options.remove(o);
					resetAppearance();
					key = null; cachedLabel = null;
				}
			}
			super.removeOption(option, undoable);
		}
	}
	@Override
	public void resetAppearance() {
		int appearance = appearanceCode;
		if(options!=null) {
			for(int i=0; i < options.size(); i++) {
				Option option = options.get(i);
				if(option.getId().equals("PB0301"))
					appearance = 0x0A11;
			}
		}
		Appearance a = AppearanceFactory.getAppearance(null, appearance);
		shapes[0].setAppearance(a);
	}

	@Override
	public void setAppearance(int code, int filter, CompoundEdit undoable) {
		// With filter bit 1 set, the call passes only if filter bit 4 and code bit 1 are both set.
		if((filter & 1)==1)
			if((filter & 4)==0 || (code & 1)==0)
				return;
		super.setAppearance(code, filter, undoable);
	}
	
	@Override
	protected String adjustSuffix(String suffix) {
		if(suffix!=null && suffix.equals(CODE)) //returns the constant so that reference comparisons match
			return CODE;
		return suffix;
	}
	
	@Override
	public void resize(float widthDiff, float heightDiff, float depthDiff, CompoundEdit undoable) {
	}
	
	@Override
	public void applyCoordinateList(ArrayList vertexList, int side) {
		// A width of zero leaves the vertices untouched.
		if(width==0)
			return;

		final double factor = Math.PI/180d; //degree
		final AxisAngle4d aa = new AxisAngle4d(1, 0, 0, angle*factor);
		final Transform3D t3d = new Transform3D();
		t3d.setRotation(aa);

		// Both tests use the original z0, so the rotation band is chosen before the lengthening
		// shift. Example: width 125 and angle 10 give offset 20. A vertex at z 50 moves to 70, is
		// shifted to 55, rotated 10 degrees about X, and shifted back up by 15. A vertex at z 30
		// is only rotated about the plane z = 15.
		for(int i=0; i < vertexList.size(); ++i) {
			Point3f point = (Point3f) vertexList.get(i);
			float z0 = point.z;
			float offset = width - 105;
			int range = 43;
			if(z0 > range)
				point.z += offset;
			if(angle!=0) {
				range = (int)(55-40f);
				if(z0 > range) {
					point.z -= range;
					t3d.transform(point);
					point.z += range;
				}
			}
		}
	}

	@Override
	public String getLocalizedName(Locale locale) {
		if(cachedLabel==null) {
			final ResourceBundle rb = ResourceBundle.getBundle("AT", locale);
			StringBuilder b = new StringBuilder();
			try {
				b.append(rb.getString(suffix==CODE ? "TYPE.KH" : "TYPE.K_"));
				b.append('-');
				b.append(suffix==CODE ? "KH" : "K");
				b.append('-');
				// Whole numbers print without a decimal part. For example, width 120 and angle 7.5
				// give "...-120-7.5º-" followed by the product code.
				int i=(int)width;
				if(width!=i)
					b.append(width);
				else
					b.append(i);
				b.append('-');
				if(angle!=0) {
					i=(int)angle;
					if(angle!=i)
						b.append(angle);
					else
						b.append(i);
					b.append('º'); //degrees sign
					b.append('-');
				}
				b.append(System180.getProductCode(appearanceCode));
				if(options!=null)
					for(int i2=0; i2 < options.size(); i2++) {
						String s = options.get(i2).getId();
						b.append(" "+rb.getString("OPTION."+s));
					}
			} catch(MissingResourceException e) {}
			cachedLabel = b.toString();
		}
		return cachedLabel;
	}

	@Override
	public String getPrefix() {
		// A fraction is kept to one truncated digit. Width 62.5 gives i = 62 and dec = 625 - 620 =
		// 5, so ".5" follows the padded 62. The angle part is formatted the same way and left out
		// when it is zero.
		if(key==null) {
			final StringBuilder b = new StringBuilder("KX");
			final int i = (int)width;
			b.append(padToFourDigits(i));
			if(width!=i) {
				b.append('.');
				int dec = ((int)(10 * width)) - (10*i);
				b.append(dec);
			}
			b.append('_');
			//angle
			if(angle!=0) {
				final int a = (int)angle;
				b.append(padToFourDigits(a));
				if(angle!=a) {
					b.append('.');
					int dec = ((int)(10 * angle)) - (10*a);
					b.append(dec);
				}
			}
			// Called with 14 after the width and angle parts, before the product code and the
			// "|id" option entries.
			padUnderscores(b, 14);
			b.append(System180.getProductCode(appearanceCode));
			if(options!=null)
				for(int i2=0; i2 < options.size(); i2++) {
					String s = options.get(i2).getId();
					b.append("|"+s);
				}
			key = b.toString();
		}
		return key;
	}

	@Override
	protected HashMap getStateMap() {
		HashMap m = super.getStateMap();
		m.put(176, angle); //float
		return m;
	}
	@Override
	protected void restoreState(HashMap m, int restoreCount) {
		// A cast rather than a type check, so a value under key 176 that is not a Float throws
		// ClassCastException. A missing entry keeps the current angle.
		Float f = (Float) m.get(176); //angle
		if(f!=null)
			angle = f.floatValue();
		super.restoreState(m, shapeCount);
	}

}
