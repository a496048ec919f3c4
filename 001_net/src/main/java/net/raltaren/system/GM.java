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
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/** Panel of type GM; the only accepted option is PB0301. */
public class GM extends Component2 implements Externalizable {
	// required for Serializable
	private static final long serialVersionUID = 0L;
	
	/** Suffix set once the width reaches 1000. */
	static final String suffixH = "H";
	
	/** Required by Externalizable. */
	public GM() {
		super();
	}
	
	/** @param width Panel width.
	    @param depth Panel depth. */
	public GM(float width, float depth) {
		super(width, 0.0f, depth, null, null);
	}
	
	/** Fully parameterized constructor for defining arbitrary panels. 
	    @param width Panel width.
	    @param height Panel height.
	    @param depth Panel depth. */
	public GM(float width, float height, float depth, AxisAngle4f orientation, Vector3f location) {
		super(width, height, depth, orientation, location);
	}
	
	@Override
	public void addOption(Option ft, CompoundEdit undoMonitor) {
		// Only option code PB0301 is kept. Any other code returns here without reaching the
		// superclass or touching links.
		if (!ft.getCode().equals("PB0301"))
			return;
		else if (links == null) {
			links = new ArrayList();
		}
		// Avoid duplicate options.
		if (! links.contains(ft)) {
			links.add(ft);
			// Refresh cached state.
			refreshAppearance();
			// Both caches are cleared so that getKey and getLocalizedName rebuild with the new
			// option listed.
			cachedId = null;
			cachedLabel = null;
			super.addOption(ft, undoMonitor);
		}
	}
	
	@Override
	public void removeOption(Option component, CompoundEdit monitor) {
		if (! component.getCode().equals("PB0301")) return;
		else if (links != null) {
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
	
	@Override
	public void refreshAppearance() {
		// The stored appearanceCode is left unchanged. A linked PB0301 only overrides the code
		// used for this lookup.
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
		// Examples: a mask of 0x05 with a new value of 3 passes. A mask of 0x05 with 2 is ignored,
		// and so is a mask of 0x01 with any value. A mask without bit 1 always passes.
		if (((colorAppearance & 0x01) == 0x01) && (((colorAppearance & 0x04) == 0) || ((newAppearance & 0x01) == 0)) )
			return;
		super.setAppearance(newAppearance, colorAppearance, undoMonitor);
	}
	
	/** Returns the shared suffix constant for a matching string, so suffixes compare by reference. */
	@Override
	protected String mapString(String newValue) {
		if ((newValue != null) && newValue.equals(suffixH))
			return suffixH;
		return newValue;
	}

	/** Custom geometry setup. 
	    @param vertices Array of vertices parsed from the current subgroup. Do not change the number of vertices. */
	@Override
	public void onPoints(Point3f[] vertices, int vertexCount) {
		// -0.25 times pi is -45 degrees.
		AxisAngle4d radians = new AxisAngle4d(0.0, 1.0, 0.0, Math.PI * -0.25);
		for (int i=0; i< vertices.length; i++) {
			// Rotate points from z 77 on by -45 degrees about the Y axis, around z 77.
			if (!(vertices[i].z < 77.0f)) {
				// Translate, rotate, translate back: the pivot is z 77, not the origin. Dropping
				// either translation would swing the points about z 0.
				Transform3D translation = new Transform3D();
				translation.setTranslation(new Vector3f(0.0f, 0.0f, -77.0f));
				translation.transform(vertices[i]);
				
				Transform3D rotation = new Transform3D();
				rotation.setRotation(radians);
				rotation.transform(vertices[i]);
				
				translation = new Transform3D();
				translation.setTranslation(new Vector3f(0.0f, 0.0f, 77.0f));
				translation.transform(vertices[i]);
			}
			
			// Stretch the model to the current width.
			if (vertices[i].z > 43.0f) {
				// The test above sees z after the rotation. The model is built for width 98, so
				// width 98 adds nothing and width 148 moves these points by 50.
				vertices[i].z += width - 98.0f;
			}
		}
	}
	
	@Override
	public void resize(float newWidth, float newHeight, float newDepth) {
		// The suffix follows the new width. For example, 999.9 clears it and 1000 sets "H".
		super.resize(newWidth, newHeight, newDepth);
		// Ensure suffix corresponds to the current width.
		setSuffix( (width < 1000.0f) ? null : suffixH, null);
	}

	/** @return Localized label, cached after the first call. */
	@Override
	public String getLocalizedName(Locale loc) {
		if (cachedLabel != null)
			return cachedLabel;
		ResourceBundle strings = ResourceBundle.getBundle("AT", loc);
		StringBuffer buf = new StringBuffer();
		try {
			// Suffix is compared by reference, which works because mapString swaps an equal string
			// for the suffixH constant.
			buf.append(strings.getString( (suffix == suffixH) ? "TYPE.GMH" : "TYPE.GM"));
			buf.append('-');
			
			buf.append( (suffix == suffixH) ? "GHEA" : "GEA");
			buf.append('-');
			// Width minus depth, rounded to one decimal, selects the M/ or L/ prefix.
			float height = Math.round( (width - depth) * 10.0f) / 10.0f;
			buf.append( (height == 413.1f) ? "M/" : ((height == 667.7f) ? "L/" : ""));
			// Depth is cut to a whole number, while width is appended as a float, such as 500.0.
			buf.append( (int) depth);
			buf.append('-');
			buf.append(width);
			buf.append('-');
			buf.append(System180.colorCode(appearanceCode));
			buf.append( ' ');
			buf.append(strings.getString("TYPE.GEA"));
			if (links != null) {
				for (int i=0; i< links.size(); i++) {
					String linkID = ( (Option) links.get(i)).getCode();
					buf.append(" " + strings.getString("OPTION." + linkID));
				}
			}
		} catch (MissingResourceException mrx) {
		}
		// If a resource key is missing, the text built up to that point is cached as the label.
		cachedLabel = buf.toString();
		return cachedLabel;
	}
	
	/** Computes the key for this component, cached after the first call. */
	@Override
	public String getKey() {
		if (cachedId != null)
			return cachedId;
		StringBuffer buf = new StringBuffer("GM");
		
		// Width, with one decimal when not whole.
		int wholePart = (int) width;
		buf.append( formatFourDigits(wholePart) );
		if (width != wholePart) {
			buf.append('.');
			// The tenths digit is truncated, not rounded. For example, width 1234.56 gives 12345 -
			// 12340 = 5.
			buf.append( ( (int) (width * 10.0f) ) - (wholePart * 10));
		}
		padBuffer(buf, 14);
		buf.append(System180.colorCode(appearanceCode));
		if (suffix != null)
			buf.append(suffix);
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
