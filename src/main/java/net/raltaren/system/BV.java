/*
 * Models a variable base cabinet whose width may carry one decimal digit in its key and label.
 * Only options whose id starts with "KD" are accepted. Adding or removing one clears the cached
 * key and label so they are rebuilt on next use. The total price is a table price looked up by the
 * first 16 characters of the prefix plus each option's price. Coordinate lists stretch relative to
 * a 270 × 270 base shape.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.vecmath.Point3f;

/***
 * Variable base cabinet VFB
 */
public class BV extends Component2 implements Externalizable {

	private static final long serialVersionUID = 0L;

	protected int defaultLevel = 2;
	
	public BV() {
	}

	public BV(float width, float depth, int appearanceCode) {
		locked = true;
		this.width = width;
		this.depth = depth;
		this.appearanceCode = appearanceCode;
		initGroups(defaultLevel);
	}

	public void refresh(String cmd) {
		refreshAllGeometries();
	}

	// option block
	
	@Override
	public void addOption(Option option, CompoundEdit edit) {
		if(option.getId().startsWith("KD")) {
			if(options == null) options = new ArrayList<Option>();
			if(!options.contains(option)) {
				options.add(option);
				// Clearing both caches makes getPrefix and getLocalizedName rebuild them with the
				// current state.
				key = null;
				cachedLabel = null;
				super.addOption(option, edit);
			}
		}
	}
	
	@Override
	public void removeOption(Option option, CompoundEdit edit) {
		String id = option.getId();
		if(id.startsWith("KD") && options != null) {
			for(int i = 0; i < options.size(); ++i) {
				Option item = options.get(i);
				if(item.equals(option)) {
					options.remove(item);
					key = null;
					cachedLabel = null;
				}
			}
			super.removeOption(option, edit);
		}
	}
	
	@Override
	public void resetAppearance() {
		// Only the first shape gets the material appearance. The remaining non-null shapes get the
		// plain one.
		if(shapes.length > 0) shapes[0].setAppearance(AppearanceFactory.getAppearance("B", appearanceCode));
		for(int i = 1; i < shapes.length; ++i) {
			if(shapes[i] != null) shapes[i].setAppearance(AppearanceFactory.plainAppearance);
		}
	}
	
	@Override
	public void setAppearance(int new_code, int face_flags, CompoundEdit edit) {
		if((face_flags & 1) == 1 && ((face_flags & 2) == 0 | (new_code & 6) == 0)) {
			return;
		}
		super.setAppearance(new_code, face_flags, edit);
	}

	@Override
	public void applyCoordinateList(ArrayList coordList, int flags) {
		// With width 370, wl is 50, so z = 100 becomes 150. Points within ±45 on an axis are left
		// unchanged.
		float dl = (depth - 270.0f) / 2.0f;
		float wl = (width - 270.0f) / 2.0f;
		for(int i = 0; i < coordList.size(); ++i) {
			Point3f p = (Point3f)coordList.get(i);
			if(p.x > 45f) p.x += dl;
			else if(p.x < -45f) p.x -= dl;
			if(p.z > 45f) p.z += wl;
			else if(p.z < -45f) p.z -= wl;
		}
	}
	
	@Override
	public String getNameWithIndex(int index) {
		StringBuilder b = new StringBuilder("BV");
		if(options != null) {
			for(int i = 0; i < options.size(); ++i) {
				// One "KDL" is appended per option regardless of its id. For example, two options
				// and index 2 give "BVKDLKDL_2".
				b.append("KDL");
			}
		}
		if(index > 0) {
			b.append("_");
			b.append(index);
		}
		return b.toString();
	}
	
	@Override
	public float getWeight() {
		// The prefix must be at least 16 characters long, or substring throws. If any option price
		// is exactly 0, the whole result is 0.
		float total = System180.getPrice(this.getPrefix().substring(0, 16));
		if(options != null) {
			for(int i = 0; i < options.size(); ++i) {
				String id = options.get(i).getId();
				float value = System180.getPrice(id);
				if(value == 0.0f) return 0.0f;
				total += value;
			}
		}
		return total;
	}
	
	@Override
	public String getOptionCodes(boolean parameter) {
		StringBuilder sb = new StringBuilder();
		if(options != null) {
			for(int i = 0; i < options.size(); ++i) {
				if(i > 0) sb.append("|");
				Option option = options.get(i);
				sb.append(System180.getPartNumber(option.getId(), false));
				if(parameter) sb.append(option.getHint());
			}
		}
		return sb.toString();
	}
	
	@Override
	public String getLocalizedOptionText(Locale locale, boolean parameter) {
		StringBuilder sb = new StringBuilder();
		if(options != null) {
			for(int i = 0; i < options.size(); ++i) {
				if(i > 0) sb.append("|");
				sb.append(options.get(i).getLabel(locale, parameter));
			}
		}
		return sb.toString();
	}
	
	@Override
	public String getLocalizedName(Locale locale) {
		if(cachedLabel == null) {
			ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
			StringBuilder b = new StringBuilder();
			try {
				b.append(bundle.getString("TYPE.BV"));
				b.append('-');
				b.append("VFB");
				b.append('-');
				int w = (int)width;
				b.append(w);
				if(width != w) {
					b.append('.');
					// Only one decimal digit is kept, by truncation. For example, 450.5 gives 4505
					// − 4500 = 5 and so "450.5", while 450.25 gives "450.2".
					int decimal = ((int)(width * 10) - w * 10);
					b.append(decimal);
				}
				b.append('/');
				b.append((int)depth);
				b.append('-');
				b.append(bundle.getString("MATERIAL." + System180.getProductCode(appearanceCode)));
				if(suffix != null) {
					b.append('-');
					b.append(bundle.getString("SUFFIX." + suffix));
				}
			} catch(MissingResourceException e) {}
			cachedLabel = b.toString();
		}
		return cachedLabel;
	}
	
	@Override
	public String getPrefix() {
		if(key == null) {
			StringBuilder b = new StringBuilder("BV");
			int w = (int)width;
			b.append(padToFourDigits(w));
			if(width != w) {
				b.append('.');
				int decimal = ((int)(width * 10) - w * 10);
				b.append(decimal);
			}
			b.append(padToFourDigits(depth));
			padUnderscores(b, 14);
			b.append(System180.getProductCode(appearanceCode));
			if(suffix != null) b.append(suffix);
			key = b.toString();
		}
		return key;
	}

	@Override
	protected void restoreState(HashMap map, int count) {
		// Always restores defaultLevel levels; the count passed in is ignored.
		super.restoreState(map, defaultLevel);
	}

}
