package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.media.j3d.Appearance;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/** Panel of type G_, sized by its width alone. */
public class G_ extends Component2 implements Externalizable {
	// required for Serializable
	private static final long serialVersionUID = 0L;
	
	/** Suffix selecting the TYPE.G_H label. */
	static final String suffixH = "H";
	
	/** Suffix selecting the TYPE.G_N label. */
	static final String suffixN = "N";
	
	/** Locale of the cached label. */
	private transient Locale cachedLabelLocale;
	
	/** Required by Externalizable. */
	public G_() {
		super();
	}
	
	/** @param width Panel width. */
	public G_(float width) {
		// Height and depth are zero. Only width sizes this type.
		super(width, 0.0f, 0.0f, null, null);
	}
	
	/** Fully parameterized constructor for defining arbitrary panels. 
	    @param width Panel width.
	    @param _height Panel height.
	    @param depth Panel depth. */
	public G_(float width, float _height, float depth, AxisAngle4f orientation, Vector3f location) {
		super(width, _height, depth, orientation, location);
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
	
	/** Returns the shared suffix constant for a matching string, so suffixes compare by reference. */
	@Override
	protected String mapString(String newValue) {
		if (newValue != null) {
			// Both suffix constants are returned, so getLocalizedName can compare by reference.
			if (newValue.equals(suffixH))
				return suffixH;
			else if (newValue.equals(suffixN))
				return suffixN;
		}
		return newValue;
	}
	
	/** Custom geometry setup. 
	    @param vertices Array of vertices parsed from the current subgroup. Do not change the number of vertices. */
	@Override
	public void onPoints(Point3f[] vertices, int vertexCount) {
		for (int i=0; i< vertices.length; i++) {
			// Stretch the model to the current width.
			if (vertices[i].z > 45.0f) {
				// The points model is built for width 90, stretching past z 45. The list model
				// below is built for width 150, stretching past z 60.
				vertices[i].z += width - 90.0f;
			}
		}
	}
	
	@Override
	public void onList(ArrayList vertices, int vertexCount) {
		for (int i=0; i< vertices.size(); i++) {
			Point3f pt = (Point3f) vertices.get(i);
			// Stretch the model to the current width.
			if (pt.z > 60f) {
				pt.z += width - 150.0f;
			}
		}
	}
	
	@Override
	public void resize(float newWidth, float newHeight, float newDepth) {
		// Accept a value from any parameter but set depth and height to zero.
		super.resize( (newWidth == 0.0f) ? ( (newHeight == 0.0f) ? newDepth : newHeight) : newWidth, 0.0f, 0.0f);
	}
	
	/** @return Localized label, cached per locale after the first call. */
	@Override
	public String getLocalizedName(Locale loc) {
		if (cachedLabel != null && loc.equals(cachedLabelLocale))
			return cachedLabel;
		ResourceBundle strings = ResourceBundle.getBundle("AT", loc);
		StringBuffer buf = new StringBuffer();
		try {
			// Suffixes are compared by reference. A suffix that is neither constant selects
			// TYPE.G_.
			buf.append(strings.getString( (suffix == suffixH) ? "TYPE.G_H" : ((suffix == suffixN) ? "TYPE.G_N" :  "TYPE.G_")));
			buf.append('-');
			// Suffix N keeps the short code "G". Only suffix H changes it.
			buf.append( (suffix == suffixH) ? "GH" : "G");
			buf.append('-');
			// Append formatted width.
			buf.append( (int) width);
			buf.append('-');
			buf.append(System180.colorCode(appearanceCode));
			if (links != null) {
				for (int i=0; i< links.size(); i++) {
					String linkID = ( (Option) links.get(i)).getCode();
					buf.append(" " + strings.getString("OPTION." + linkID));
				}
			}
		} catch (MissingResourceException mrx) {
		}
		cachedLabelLocale = loc;
		cachedLabel = buf.toString();
		return cachedLabel;
	}
	
	/** Computes the key for this component, cached after the first call. */
	@Override
	public String getKey() {
		if (cachedId != null)
			return cachedId;
		StringBuffer buf = new StringBuffer("G_");
		
		// No tenths digit is added for width here.
		buf.append( formatFourDigits(width) );
		// Fixed filler in place of further digits.
		buf.append("________");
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
