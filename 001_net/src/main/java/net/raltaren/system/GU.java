package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.media.j3d.Appearance;
import javax.media.j3d.Transform3D;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Point3f;

/** Panel of type GU, bent along two lines whose angle follows from its height and depth. */
public class GU extends Component2 implements Externalizable {
	// required for Serializable
	private static final long serialVersionUID = 0L;
	
	/** Required by Externalizable. */
	public GU() {
		super();
	}
	
	/** @param height Panel height.
	    @param depth Panel depth. */
	public GU(float height, float depth) {
		// Width is always zero for this type. Only height and depth shape it.
		super(0.0f, height, depth, null, null);
	}
	
	@Override
	public void addOption(Option ft, CompoundEdit undoMonitor) {
		if (! ft.getCode().equals("PB0301"))
			return;
		else if (links == null) {
			links = new ArrayList();
		}
		// Avoid duplicate options.
		if (! links.contains(ft)) {
			links.add(ft);
			// Refresh cached state.
			refreshAppearance();
			cachedId = null;
			cachedLabel = null;
			super.addOption(ft, undoMonitor);
		}
	}
	
	@Override
	public void removeOption(Option component, CompoundEdit monitor) {
		if (! component.getCode().equals("PB0301"))
			return;
		if (links != null) {
			for (int i=0; i< links.size(); i++) {
				Option ft = (Option) links.get(i);
				// Remove specified component.
				if (ft.equals(component)) {
					links.remove(ft);
					// Refresh cached state.
					refreshAppearance();
					cachedId = null;
					cachedLabel = null;
				}
			}
			super.removeOption(component, monitor);
		}
	}
	
	/** @return Type name used to look up the appearance. */
	@Override
	public String getTypeName() {
		// Appearances are looked up under "D_", not the class name.
		return "D_";
	}
	
	@Override
	public void refreshAppearance() {
		int minorCode = this.appearanceCode;
		if (links != null) {
			for (int i=0; i< links.size(); i++) {
				Option linked = (Option) links.get(i);
				// Option PB0301 switches to appearance code 2577.
				if (linked.getCode().equals("PB0301")) minorCode = 2577;
			}
		}
		Appearance appearance = Appearances.getAppearance(getTypeName(), minorCode);
		shapes[0].setAppearance(appearance);
	}
	
	/** Ignores the change when bit 1 of the mask is set, unless bit 4 is set as well and the new value is odd. */
	@Override
	public void setAppearance(int newAppearance, int colorAppearance, CompoundEdit undoMonitor) {
		if (((colorAppearance & 0x01) == 0x01) && (((colorAppearance & 0x04) == 0) || ((newAppearance & 0x01) == 0)) )
			return;
		super.setAppearance(newAppearance, colorAppearance, undoMonitor);
	}
	
	/** @return Diagonal between the bends plus both end lengths, less a bend correction. */
	public float getBendRadius() {
		double x = depth;
		double y = height;
		double offset = 0.75;
		double radius = 15.0;
		double factor = 1.6;
		// Example: depth 41.5 and height 70 give 40 / 40, an angle of pi/4, and a result of about
		// 56.57 + 30 - 0.36 = 86.21.
		double angle = Math.atan((x - 2.0 * offset) / (y - 2.0 * radius));
		return (float) (Math.sqrt(Math.pow(x - 2.0 * offset, 2.0) + Math.pow(y - 2.0 * radius, 2.0)) + 2.0 * radius
				- 2.0 * (offset * factor) * (Math.sin(angle) - angle * Math.cos(angle)));
	}
	
	/** @return Bend angle in degrees. */
	public float getAngleDegrees() {
		// A height of 30 divides by zero, so atan gives plus or minus 90 degrees. A depth of 1.5
		// as well gives NaN.
		return (float) (Math.atan((depth - 2.0 * 0.75) / (height - 2.0 * 15.0)) * 180.0 / Math.PI);
	}
	
	/** Custom geometry setup.
	    @param vertices Array of vertices parsed from the current subgroup. Do not change the number of vertices. */
	@Override
	public void onList(ArrayList vertices, int vertexCount) {
		// This uses offsets 2 and 30, while getAngleDegrees uses 1.5 and 30, so the two angles can
		// differ slightly.
		double radians = Math.atan( (depth - 2.0f) / (height - 30.0f));
		AxisAngle4d rad = new AxisAngle4d(1.0, 0.0, 0.0, radians);
		Transform3D rotation = new Transform3D();
		rotation.setRotation(rad);
		// The rear bend uses the negated angle, so after both bends the far end points the same
		// way as the near end.
		radians *= -1.0; // Reverse direction.
		rad = new AxisAngle4d(1.0, 0.0, 0.0, radians);
		Transform3D rotation2 = new Transform3D();
		rotation2.setRotation(rad);
		// Example: depth 42 and height 70 give sqrt(1600 + 1600) + 30 = 86.57. With a base length
		// of 150, delta is -63.43 and the model shrinks.
		float bendRadius = (float) Math.sqrt(Math.pow(depth - 2.0f, 2.0) + Math.pow(height - 30.0f, 2.0)) + 30.0f;
		// Not used below.
		float outerBendRadius = (float) Math.sqrt(Math.pow(depth - 1.45, 2.0) + Math.pow(height - 30.0f, 2.0)) + 30.0f;
		for (int i=0; i< vertices.size(); i++) {
			Point3f pt = (Point3f) vertices.get(i);
			// y keeps the original z, so each cutoff test selects by the untouched position, not
			// by earlier shifts.
			float y = pt.z;
			float delta = bendRadius - 150;
			// Stretch the model to the computed length.
			if (y > 60) {
				pt.z += delta;
			}
			// Rear bend, around z 135 after stretching.
			if (radians != 0.0) {
				int cutoff = 135;
				if (!( y < cutoff )) {
					// The pivot is moved by delta because points past 60 were already shifted by
					// it.
					pt.z += -cutoff - delta;
					rotation2.transform(pt);
					pt.z += cutoff + delta;
				}
			}
			// Front bend, around z 15.
			if (radians != 0.0) {
				// The front bend runs last, so points past 135 are rotated twice and the rear part
				// is carried along by the front rotation.
				int cutoff = 15;
				if ( y > cutoff) {
					pt.z -= (float) cutoff;
					rotation.transform(pt);
					pt.z += (float) cutoff;
				}
			}
		}
	}

	/** @return Localized label, cached after the first call. */
	@Override
	public String getLocalizedName(Locale loc) {
		if (cachedLabel != null)
			return cachedLabel;
		ResourceBundle strings = ResourceBundle.getBundle("AT", loc);
		StringBuffer buf = new StringBuffer();
		try {
			buf.append(strings.getString("TYPE.GU"));
			buf.append('-');
			
			buf.append("GU");
			buf.append('-');
			// Append formatted height.
			buf.append( (int) height);
			// Append formatted depth.
			int wholePart = (int) depth;
			buf.append('/');
			// A whole depth prints without decimals, for example 42. Otherwise the float is
			// printed, for example 41.5.
			if (depth != wholePart) {
				buf.append(depth);
			} else
				buf.append(wholePart);
			buf.append('-');
			buf.append(System180.colorCode(appearanceCode));
			if (links != null) {
				for (int i=0; i< links.size(); i++) {
					String linkID = ( (Option) links.get(i)).getCode();
					buf.append(" " + strings.getString("OPTION." + linkID));
				}
			}
		} catch (MissingResourceException mrx) {
			// The message is printed, and the partial text built so far is still cached as the
			// label.
			System.out.println(mrx.getMessage());
		}
		cachedLabel = buf.toString();
		return cachedLabel;
	}
	
	/** Computes the key for this component, cached after the first call. */
	@Override
	public String getKey() {
		if (cachedId != null)
			return cachedId;
		StringBuffer buf = new StringBuffer("GU");
		
		// Height gets no tenths digit here. Only depth does.
		buf.append( formatFourDigits(height) );
		int wholePart = (int) depth;
		buf.append( formatFourDigits(wholePart) );
		// Add an extra digit for tenths.
		if (depth != wholePart) {
			buf.append('.');
			buf.append( ( (int) (depth * 10.0f) ) - (wholePart * 10));
		}
		padBuffer(buf, 14);
		buf.append(System180.colorCode(appearanceCode));
		if (links != null) {
			for (int i=0; i< links.size(); i++) {
				String linkID = ( (Option) links.get(i)).getCode();
				buf.append("|" + linkID);
			}
		}
		cachedId = buf.toString();
		return cachedId;
	}
}
