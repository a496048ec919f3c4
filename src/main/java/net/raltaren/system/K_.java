/*
 * A straight part built from a single width through the superclass constructor. It is lengthened
 * by moving every vertex beyond z 43, and both its label and its key show the width minus one.
 * Options, appearance filtering and the "H" suffix constant follow the same pattern as the other
 * parts in this package. Option changes clear the cached key and label.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.vecmath.Point3f;

public class K_ extends Component2 implements Externalizable {

	private static final long serialVersionUID = 0L;

	final static String CODE = "H";

	public K_() {
	}
	
	public K_(float width) {
		// Depth, height and the remaining arguments are passed as 0 and null; the superclass
		// decides what they mean.
		super(width, 0, 0, null, null);
	}

	@Override
	public void addOption(Option option, CompoundEdit undoable) {
		// Only "PB0301" is stored; it switches shapes[0] to appearance 0x0A11 in resetAppearance.
		// Duplicates and other ids are ignored.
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
		// Returning the shared constant keeps suffix==CODE true in getLocalizedName.
		if(suffix!=null && suffix.equals(CODE)) //returns the constant so that reference comparisons match
			return CODE;
		return suffix;
	}
	
	@Override
	public void applyCoordinateList(ArrayList vertexList, int side) {
		// Vertices beyond z 43 shift by width - 89. Width 129 moves them by 40, width 89 leaves
		// them in place, and a smaller width pulls them back.
		for(int i=0; i < vertexList.size(); ++i) {
			Point3f pt2 = (Point3f) vertexList.get(i);
			if(pt2.z > 43)
				pt2.z += width - 89;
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
				// Truncated after subtracting one, so width 90.5 is shown as 89.
				b.append((int)(width-1));
				b.append('-');
				b.append(System180.getProductCode(appearanceCode));
				if(options!=null)
					for(int i=0; i < options.size(); i++) {
						String s = options.get(i).getId();
						b.append(" "+rb.getString("OPTION."+s));
					}
			} catch(MissingResourceException e) {}
			cachedLabel = b.toString();
		}
		return cachedLabel;
	}

	@Override
	public String getPrefix() {
		if(key==null) {
			// Unlike the label, the key appends the raw suffix after the product code and before
			// the option entries.
			final StringBuilder b = new StringBuilder("K_");
			b.append(padToFourDigits(width-1));
			b.append("________");
			b.append(System180.getProductCode(appearanceCode));
			if(suffix!=null)
				b.append(suffix);
			if(options!=null)
				for(int i=0; i < options.size(); i++) {
					String s = options.get(i).getId();
					b.append("|"+s);
				}
			key = b.toString();
		}
		return key;
	}

}
