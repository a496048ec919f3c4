/*
 * Models a base cabinet sized by width, depth and an appearance code. It builds its product key
 * and localized label lazily from those values and caches them in key and cachedLabel. Price and
 * weight-like totals come from System180 lookups. It keeps OptionCM options itself and forwards
 * one other option id to its child components. Under pivotGroup it holds a selection body and an
 * overlay for shadows. clearSelection must run before setSelectedIndex, because only
 * clearSelection creates body.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;
import org.jogamp.vecmath.Point3f;

/***
 * Base cabinet
 */
public class BS extends Component2 implements Externalizable, Describable, SelectionEditor {

	private static final long serialVersionUID = 0L;

	static int defaultFlag = 0x0001;
	protected int defaultLevel = 2;
	
	/**
	 * Replaced as a whole by each clearSelection call and switched by setSelectedIndex; it stays
	 * null until clearSelection has run.
	 */
	protected OptionSwitchGroup body;

	public BS() {
	}

	public BS(float width, float depth, int appearanceCode) {
		locked = true;
		this.width = width;
		this.depth = depth;
		this.appearanceCode = appearanceCode;
		initGroups(defaultLevel);
	}

	@Override
	protected void initGroups(int n) {
		super.initGroups(n);
	}

	public void refresh(String cmd) {
		refreshAllGeometries();
	}

	@Override
	public String getDebugName() {
		return "BS";
	}

	@Override
	public String describe() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.getPrefix());
		// The option text is always taken in German. The '|' separator is added only when that
		// text is non-empty.
		String optionText = this.getLocalizedOptionText(Locale.GERMAN, true);
		if(optionText.length() > 0) {
			sb.append('|');
			sb.append(optionText);
		}
		return sb.toString();
	}
	
	@Override
	public int getVariant() {
		StringBuffer sb = new StringBuffer("PL____________");
		sb.append(System180.getProductCode(appearanceCode));
		if((appearanceCode & 4) != 0) sb.append('V');
		// Width and depth are treated as millimetres and turned into square metres. For example,
		// 600 × 500 gives 0.3; a looked-up value of 20 gives 6 after the int cast truncates.
		float area = (width * depth) / 1000000f;
		int wgt = System180.getWeight(sb.toString());
		wgt = (int)(area * wgt);
		System.out.println("MAT:" + wgt);
		return wgt;
	}
	
	@Override
	public boolean isOptional() {
		return true;
	}
	
	@Override
	public float getWeight() {
		float total = 0;
		
		StringBuffer sb = new StringBuffer("PL____________");
		sb.append(System180.getProductCode(appearanceCode));
		if((appearanceCode & 4) != 0) sb.append('V');
		float factor = 1.3f;
		float area = (width * depth) / 1000000f;
		float value = System180.getPrice(sb.toString());
		value = factor * area * value;
		total += value;
		
		// The second term scales the perimeter. For 600 × 500 that is 2200, times 0.0544, times
		// the price fetched by that id.
		factor = 0.0544f;
		float sum = width + width + depth + depth;
		value = System180.fetchPriceById(57369);
		value = factor * sum * value;
		System.out.println("CNF:" + value);
		total += value;
		
		System.out.println("PREIS EINZEL netto:" + total);
		
		// Option prices are added at face value, without any area or perimeter factor.
		if(options != null) {
			for(int i = 0; i < options.size(); ++i) {
				String id = options.get(i).getId();
				value = System180.getPrice(id);
				total += value;
			}
		}
		
		return total;
	}

	@Override
	public void clearSelection() {
		// Each call replaces the OptionSwitchGroup under pivotGroup with a new one.
		if (body != null) {
			pivotGroup.removeChild(body);
		}
		body = new OptionSwitchGroup(6, width, 0f, depth);
		pivotGroup.addChild(body);
	}
	
	@Override
	public void setSelectedIndex(int flags) {
		// The flags are applied only when bit 0 is set and the cabinet is at least 270 wide and
		// 218 deep; otherwise everything is cleared with 0.
		if((flags & 0x0001) != 0 && !(width < 270.0f) && !(depth < 218.0f)) {
			body.applyFlags(0x0f);
		}
		else body.applyFlags(0);
	}
	
	@Override
	public void update(float lift, int flags) {
		if(overlayGroup == null) {
			overlayGroup = new BranchGroup();
			overlayGroup.setCapability(Group.ALLOW_CHILDREN_EXTEND);
			overlayGroup.setCapability(Group.ALLOW_CHILDREN_READ);
			overlayGroup.setCapability(Group.ALLOW_CHILDREN_WRITE);
			pivotGroup.addChild(overlayGroup);
		}
		else overlayGroup.removeAllChildren();
		if((flags & 0x0001) != 0) {
			// The int cast binds to lift before the division, so lift 25 gives an inset of 2. Note
			// that x spans depth and z spans width, the same axis pairing that resize and
			// applyCoordinateList use.
			int inset = (int)lift / 10;
			float x = depth / 2f - inset;
			float z = width / 2f;
			float y = height / 2f - lift;
			overlayGroup.addChild(new ShadowGroup(new Point3f[] {
				new Point3f(-x, y,  z),
                new Point3f(-x, y, -z),
                new Point3f( x, y, -z),
                new Point3f( x, y,  z)
			}));
		}
	}
	
	@Override
	public void addOption(Option option, CompoundEdit edit) {
		String id = option.getId();
		if(option instanceof OptionCM) {
			if(options == null) options = new ArrayList<Option>();
			if(!options.contains(option)) {
				options.add(option);
				refreshAllGeometries();
				super.addOption(option, edit);
			}
		}
		else if(id.equals("PB0301") && childGroup != null) {
			Iterator iter = childGroup.getAllChildren();
			while(iter.hasNext()) {
				Component2 child = (Component2)iter.next();
				child.addOption(option, edit);
			}
		}
	}
	
	@Override
	public void removeOption(Option option, CompoundEdit edit) {
		String id = option.getId();
		if(option instanceof OptionCM) {
			if(options != null) {
				for(int i = 0; i < options.size(); ++i) {
					Option item = options.get(i);
					if(item.equals(option)) {
						options.remove(item);
						refreshAllGeometries();
					}
				}
				super.removeOption(option, edit);
			}
		}
		else if(id.equals("PB0301") && childGroup != null) {
			Iterator iter = childGroup.getAllChildren();
			while(iter.hasNext()) {
				Component2 child = (Component2)iter.next();
				child.removeOption(option, edit);
			}
			super.removeOption(option, edit);
		}
	}

	@Override
	public void setAppearance(int new_code, int face_flags, CompoundEdit edit) {
		// The change is ignored when face bit 0 is set and either face bit 1 is clear or new_code
		// has neither bit 1 nor bit 2 set. The non-short-circuit '|' evaluates both sides.
		if((face_flags & 1) == 1 && ((face_flags & 2) == 0 | (new_code & 6) == 0)) {
			return;
		}
		super.setAppearance(new_code, face_flags, edit);
	}

	@Override
	public void applyAppearance(Appearance appearance, int face) {
		super.applyAppearance(appearance, face);
		if(childGroup != null) {
			Iterator iter = childGroup.getAllChildren();
			while(iter.hasNext()) {
				Component2 child = (Component2)iter.next();
				if(child instanceof XKT) {
					child.applyAppearance(appearance, face);
				}
			}
		}
	}
	
	@Override
	public void resize(float dw, float dh, float dd, CompoundEdit edit) {
		if(dw == 0f && dh == 0f && dd == 0f) return;
		super.resize(dw, dh, dd, edit);
		// Half of each size change is shifted onto the matching axis (depth onto x, width onto z),
		// and no edit is recorded for the shift.
		translate(dd / 2f, 0f, dw / 2f, null);
	}
	
	@Override
	public String getNameWithIndex(int index) {
		int flags = getOptionFlags();
		String name;
		if(flags == 0) {
			name = "B_";
		}
		else {
			name = Integer.toBinaryString(flags);
			// %5s only sets a minimum width. For example, flags 5 gives "101", then "00101", then
			// "B_KD00101". Wider values are kept whole.
			name = String.format("%5s", name).replace(' ', '0');
			name = "B_KD" + name;
		}
		if(index > 0) name = name + "_" + index;
		return name;
	}
	
	@Override
	public void applyCoordinateList(ArrayList coordList, int flags) {
		float dl = (depth - 430) / 2f;
		float wl = (width - 720) / 2f;
		for(int i = 0; i < coordList.size(); ++i) {
			Point3f p = (Point3f)coordList.get(i);
			if((flags & 0x0001) != 0) {
				// With depth 530, dl is 50, so x = 100 moves to 150 and x = -100 moves to -150.
				// Points within ±40 stay put, so the middle does not stretch.
				p.x += (p.x > 40f ? dl : p.x < -40f ? -dl :  0);
			}
			if((flags & 0x0004) != 0) {
				p.z += (p.z > 150f ? wl : p.z < -150f ? -wl : 0f);
			}
			if((flags & 0x0040) != 0) {
				// This runs after the width stretch on the same p.z, so a point already moved by
				// wl is classed by its new z.
				p.z += (p.z > 0f && p.z < 150f ? 135f : p.z < 0f && p.z > -150f ? -135f : 0f);
			}
		}
	}

	@Override
	public String getBaseName() {
		return "B2";
	}

	@Override
	public String getLocalizedName(Locale locale) {
		if(cachedLabel == null) {
			ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
			StringBuilder b = new StringBuilder();
			try {
				b.append(bundle.getString("TYPE.B_"));
				b.append('-');
				b.append(this.getBaseName());
				b.append('-');
				b.append((int)width);
				b.append('/');
				b.append((int)depth);
				b.append('-');
				b.append(bundle.getString("MATERIAL." + System180.getProductCode(appearanceCode)));
				if(suffix != null) {
					b.append('-');
					b.append(bundle.getString("SUFFIX." + suffix));
				}
			} catch(MissingResourceException e) {}
			// If a resource is missing, the partly built text is still cached. Later calls return
			// it for any locale.
			cachedLabel = b.toString();
		}
		return cachedLabel;
	}

	@Override
	public String getPrefix() {
		if(key == null) {
			StringBuilder b = new StringBuilder("B_");
			b.append(padToFourDigits(width));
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
		// Never restores fewer levels than defaultLevel.
		super.restoreState(map, Math.max(count, defaultLevel));
	}

}
