package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.media.j3d.Appearance;
import javax.media.j3d.Transform3D;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Point3f;

/** Panel of type GX, bent by three angles given in degrees. */
public class GX extends Component2 implements Externalizable {
	// required for Serializable
	private static final long serialVersionUID = 0L;
	
	/** Angle in degrees about the X axis, applied from z 15. */
	float bendX;
	/** Angle in degrees about the X axis, applied from z 136. */
	float bendY;
	/** Angle in degrees about the Z axis, applied above z 91. */
	float bendZ;
	
	/** Required by Externalizable. */
	public GX() {
		super();
	}
	
	/** Fully parameterized constructor for defining arbitrary panels. 
	    @param width Panel width.
	    @param bendX Angle in degrees about the X axis, applied from z 15.
	    @param bendY Angle in degrees about the X axis, applied from z 136.
	    @param bendZ Angle in degrees about the Z axis, applied above z 91. */
	public GX(float width, float bendX, float bendY, float bendZ) {
		// The fields are set directly rather than through a superclass constructor. Height and
		// depth are not set here.
		this.width = width;
		this.bendX = bendX;
		this.bendY = bendY;
		this.bendZ = bendZ;
		appearanceCode = 2561;
		// refreshAppearance sets the appearance on shapes[0], so the shapes array must hold a
		// shape by then.
		buildGraph(shapeCount);
		applyAppearance(Appearances.createAppearance(getTypeName(), -1, this));
		refreshAppearance();
	}
	
	/** Constructor from stored key value; the width stays zero.
	    @param id Key that also serves as type name and label. */
	public GX(String id) {
		// This must be set before the calls below. With width still zero, getTypeName returns this
		// key, so the appearance lookups use it as their type name.
		cachedId = id;
		appearanceCode = 2561;
		buildGraph(shapeCount);
		applyAppearance(Appearances.createAppearance(getTypeName(), 1, null));
		refreshAppearance();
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
	
	/** @return Type name used to look up the appearance; the stored key when there is no width. */
	@Override
	public String getTypeName() {
		// A zero width marks an instance made from a stored key.
		if (width == 0.0f)
			return cachedId;
		return "GX";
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
	
	/** Size is fixed; resizing is ignored. */
	@Override
	public void resize(float newWidth, float newHeight, float newDepth) {
	}
	
	/** Custom geometry setup. 
	    @param vertices Array of vertices parsed from the current subgroup. Do not change the number of vertices. */
	@Override
	public void onList(ArrayList vertices, int vertexCount) {
		// Key-built instances keep the loaded geometry unchanged.
		if (width == 0.0f)
			return;
		double degreesToRadians = Math.PI / 180.0;
		// Rotation about the X axis for bendX.
		AxisAngle4d radians = new AxisAngle4d(1.0, 0.0, 0.0, bendX * degreesToRadians);
		Transform3D rotationX = new Transform3D();
		rotationX.setRotation(radians);
		// Rotation about the X axis for bendY.
		radians = new AxisAngle4d(1.0, 0.0, 0.0, bendY * degreesToRadians);
		Transform3D rotationY = new Transform3D();
		rotationY.setRotation(radians);
		// Rotation about the Z axis for bendZ.
		radians = new AxisAngle4d(0.0, 0.0, 1.0, bendZ * degreesToRadians);
		Transform3D rotationZ = new Transform3D();
		rotationZ.setRotation(radians);
		
		for (int i=0; i< vertices.size(); i++) {
			Point3f pt = (Point3f) vertices.get(i);
			float y = pt.z;
			// The model is built for width 150. Width 150 adds nothing, and width 200 moves points
			// past z 60 by 50.
			float delta = width - 150;
			// Stretch the model to the current width.
			if (y > 60) {
				pt.z += delta;
			}
			// Rear bend, around z 136 after stretching.
			if (bendY != 0.0f) {
				int cutoff = 136;
				if (!( y < cutoff )) {
					// The pivot includes delta because points past 60 were already moved by it.
					pt.z -= cutoff + delta;
					rotationY.transform(pt);
					pt.z += cutoff + delta;
				}
			}
			// Points originally past z 91 rotate about the Z axis through x 0, y 0. They move back
			// by 1 even when bendZ is zero.
			if (y > 91) {
				if (bendZ != 0.0f) {
					rotationZ.transform(pt);
				}
				pt.z -= 1.0f;
			}
			// Front bend, around z 15.
			if (bendX != 0.0f) {
				int cutoff = 15;
				if ( y > cutoff) {
					pt.z -= (float) cutoff;
					rotationX.transform(pt);
					pt.z += (float) cutoff;
				}
			}
		}
	}
	
	/** @return Localized label, cached after the first call; the stored key when there is no width. */
	@Override
	public String getLocalizedName(Locale loc) {
		if (cachedLabel != null)
			return cachedLabel;
		ResourceBundle strings = ResourceBundle.getBundle("AT", loc);
		StringBuffer buf = new StringBuffer();
		if (width == 0) {
			buf.append(cachedId);
		} else {
			try {
				buf.append(strings.getString("TYPE.G_"));
				buf.append(' ');
				// Append formatted width.
				int wholePart = (int) width;
				buf.append(wholePart);
				if (width != wholePart) {
					buf.append('.');
					buf.append( ( (int) (width * 10.0f) ) - (wholePart * 10));
				}
				// Append formatted angles.
				buf.append(' ');
				wholePart = (int) bendX;
				if (bendX < 0 && wholePart == 0) buf.append('-');
				buf.append(wholePart);
				if (bendX != wholePart) {
					buf.append('.');
					wholePart = (int) (bendX * 10.0f) - (wholePart * 10);
					// The abs keeps a negative angle readable. For example, -12.5 gives -12, then
					// -125 + 120 = -5, which is printed as 5, so the result is "-12.5".
					wholePart = Math.abs(wholePart);
					buf.append(wholePart);
				}
				// Each angle is followed by the º sign and a space.
				buf.append("\u00ba ");
				wholePart = (int) bendY;
				buf.append(wholePart);
				if (bendY != wholePart) {
					buf.append('.');
					wholePart = (int) (bendY * 10.0f) - (wholePart * 10);
					wholePart = Math.abs(wholePart);
					buf.append(wholePart);
				}
				buf.append("\u00ba ");
				wholePart = (int) bendZ;
				buf.append(wholePart);
				if (bendZ != wholePart) {
					buf.append('.');
					wholePart = (int) (bendZ * 10.0f) - (wholePart * 10);
					wholePart = Math.abs(wholePart);
					buf.append(wholePart);
				}
				buf.append("\u00ba ");
			} catch (MissingResourceException mrx) {
			}
		}
		cachedLabel = buf.toString();
		return cachedLabel;
	}
	
	/** Computes the key for this component, cached after the first call. */
	@Override
	public String getKey() {
		if (cachedId != null)
			return cachedId;
		// Example: width 200 with angles 10, -12.5 and 0 gives "GX_200_10_-12.5_0_" before padding
		// and the color code.
		StringBuffer buf = new StringBuffer("GX");
		int wholePart;
		buf.append('_');
		wholePart = (int) width;
		buf.append(wholePart);
		if (width != wholePart) {
			buf.append('.');
			buf.append( ( (int) (width * 10.0f) ) - (wholePart * 10));
		}
		buf.append('_');
		// Add angles.
		wholePart = (int) bendX;
		if (bendX < 0 && wholePart == 0) buf.append('-');
		buf.append(wholePart);
		if (bendX != wholePart) {
			buf.append('.');
			wholePart = (int) (bendX * 10.0f) - (wholePart * 10);
			wholePart = Math.abs(wholePart);
			buf.append(wholePart);
		}
		buf.append('_');
		wholePart = (int) bendY;
		buf.append(wholePart);
		if (bendY != wholePart) {
			buf.append('.');
			wholePart = (int) (bendY * 10.0f) - (wholePart * 10);
			wholePart = Math.abs(wholePart);
			buf.append(wholePart);
		}
		buf.append('_');
		wholePart = (int) bendZ;
		buf.append(wholePart);
		if (bendZ != wholePart) {
			buf.append('.');
			wholePart = (int) (bendZ * 10.0f) - (wholePart * 10);
			wholePart = Math.abs(wholePart);
			buf.append(wholePart);
		}
		buf.append('_');
		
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
	
	/** Adds the three angles to the superclass state.
	    @return State attributes for later retrieval; null settings are ignored. */
	@Override
	protected HashMap saveState() {
		HashMap map = super.saveState();
		// These integer keys must match the ones read in restoreState.
		map.put(new Integer(176), new Float(bendX));
		map.put(new Integer(177), new Float(bendY));
		map.put(new Integer(178), new Float(bendZ));
		return map;
	}
	
	/** Restores the three angles, then the superclass state.
	    @param oldState Map which may contain null values for expected attributes. */
	@Override
	protected void restoreState(HashMap oldState, int oldCode) {
		Float nextValue = (Float) oldState.get(new Integer(176));
		// A missing entry leaves the current angle as it is.
		if (nextValue != null)
			bendX = nextValue.floatValue();
		nextValue = (Float) oldState.get(new Integer(177));
		if (nextValue != null)
			bendY = nextValue.floatValue();
		nextValue = (Float) oldState.get(new Integer(178));
		if (nextValue != null)
			bendZ = nextValue.floatValue();
		super.restoreState(oldState, shapeCount);
	}
}
