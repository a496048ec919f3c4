/*
 * A cabinet with four option slots that toggle KD parts. clearSelection fills an OptionSwitchGroup
 * under pivotGroup with four OptionKD slots and matches them to getOptionFlags. selectCM toggles
 * one slot. Depending on the slot's state before the toggle, it either adds KDA or XKT children
 * and records the option through addOption, or removes the matching children and calls
 * removeOption. Names from getPrefix and getLocalizedName are built once and kept in key and
 * cachedLabel.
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
 * Base cabinet with selectable KD options
 */
public class B_ extends Component2 implements Externalizable, Describable, SelectionEditor {

	private static final long serialVersionUID = 0L;

	static int baseFlag = 0x0001;
	/**
	 * Field initializers finish before the constructor body runs, so the constructor passes 2 to
	 * initGroups, and restoreState never goes below this level.
	 */
	protected int defaultLevel = 2;

	protected OptionSwitchGroup body;

	public B_() {
	}

	public B_(float width, float depth, int appearanceCode) {
		// The fields are set before initGroups because initGroups calls clearSelection, which
		// reads width and depth to size the switch group and place slot 3.
		locked = true;
		this.width = width;
		this.depth = depth;
		this.appearanceCode = appearanceCode;
		initGroups(defaultLevel);
	}

	@Override
	protected void initGroups(int n) {
		super.initGroups(n);
		// Calling clearSelection here means body and its slots exist once initGroups has run, which
		// includes construction.
		clearSelection();
	}

	public void refresh(String cmd) {
		refreshAllGeometries();
	}

	@Override
	public String getDebugName() {
		return "B";
	}
	
	@Override
	public String describe() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.getPrefix());
		String optionText = this.getLocalizedOptionText(Locale.GERMAN, true);
		if(optionText.length() > 0) {
			sb.append('|');
			sb.append(optionText);
		}
		return sb.toString();
	}
	

	@Override
	public void clearSelection() {
		// A rebuild (after a resize) replaces the old group. The new one is filled before it goes
		// into the scene, because a live group takes no new TransformGroup children.
		if (body != null) {
			pivotGroup.removeChild(body);
		}
		body = new OptionSwitchGroup(6, width, 0f, depth);
		
		
		// The slot values are 1, 2, 4 and 8. Each shape name's binary suffix matches its slot's
		// value.
		OptionCM option = new OptionKD(1, 1, 0, 0, 0);
		body.setOption(0, option, AppearanceFactory.getGeometry("CMB_00001", 4, this));
		
		option = new OptionKD(2, 2, 0, 0, 0);
		body.setOption(1, option, AppearanceFactory.getGeometry("CMB_00010", 4, this));
		
		option = new OptionKD(4, 4, 0, 0, 0);
		body.setOption(2, option, AppearanceFactory.getGeometry("CMB_00100", 1, this));
		
		// Slot 3 keeps width / 2 from the moment it is built (360 for width 720), so this value is
		// current only after clearSelection runs again.
		option = new OptionKD(8, 4, 111, width / 2f, 4);
		body.setOption(3, option, AppearanceFactory.getGeometry("CMB_01000", 0, this));
		
		// This aligns the slots' checked state with the current geometry.
		int flags = getOptionFlags();
		body.setFlags(flags);
		pivotGroup.addChild(body);
	}
	
	@Override
	public void setSelectedIndex(int flags) {
		if((flags & 0x0001) != 0 && !(width < 270.0f) && !(depth < 218.0f)) {
			body.applyFlags(0x0f);
		}
		else body.applyFlags(0);
	}
	
	@Override
	public void selectCM(int i, String cmd, CompoundEdit edit) {
		// An empty slot does nothing. An index outside options throws.
		OptionCM option = (OptionCM)body.options[i];
		// Returning before super.selectCM means an empty slot leaves no trace and does not toggle.
		if(option == null) return;
		
		super.selectCM(i, cmd, edit);
		
		// Parts are added only when cmd contains "K".
		int flags = (cmd.contains("K") ? 1 : 0);

		// These three values later pick out which KDA children belong to this slot when it is
		// switched off.
		int type = option.rowCount;
		float x = option.spacing;
		float z = option.offset;

		// toggle the slot; the previous state decides whether parts are added or removed
		boolean set = body.isSelected(i);
		// set holds the state from before the toggle. When it is true, the branch below adds
		// parts; otherwise it removes them.
		body.setSelected(i, !set);

		if(set) {
			boolean reset = false;
			if((flags & 1) != 0) {
				if(type == 1) {
					KDA c = new KDA(type, 1);
					c.setRotation(0, 180, 0);
					// Type 1 sits at the -z side, turned 180 degrees, and type 2 sits at +z. With
					// width 720 the offset is 320.5.
					c.setTranslation(0f, 7f, -(width / 2f - 39.5f));
					// Each new part receives the standard option only in mode 2577.
					if(bi.getMetalMode() == 2577) c.addOption(AppearanceFactory.optionPb, null);
					addC(c, null);
				}
				else if(type == 2) {
					KDA c = new KDA(type, 1);
					c.setTranslation(0f, 7f, width / 2f - 39.5f);
					if(bi.getMetalMode() == 2577) c.addOption(AppearanceFactory.optionPb, null);
					addC(c, null);
				}
				else if(type == 4) {
					// A spacing of 0 places the pair at depth/2 - 111, so depth 430 gives 104.5.
					// Otherwise the spacing is measured from the -x edge.
					float xx = x == 0f ? (depth / 2f - 111f) : (x - depth / 2f);
					KDA c = new KDA(type, x, z, 1);
					// The type 4 pair sits at z = ±31.5, with the second part turned 180 degrees.
					c.setTranslation(xx, 7f, -31.5f);
					if(bi.getMetalMode() == 2577) c.addOption(AppearanceFactory.optionPb, null);
					addC(c, null);
					c = new KDA(type, x, z, 1);
					c.setRotation(0, 180, 0);
					c.setTranslation(xx, 7f, 31.5f);
					if(bi.getMetalMode() == 2577) c.addOption(AppearanceFactory.optionPb, null);
					addC(c, null);
				}
			}
			if(option instanceof OptionTA) {
				XKT xkt = new XKT(((OptionTA)option).angle, ((OptionTA)option).extent, this.appearanceCode);
				xkt.setFaces(faces);
				// Spacing and offset are measured from the -x and -z edges. For example, spacing
				// 100 with depth 430 gives x = -115.
				xkt.setTranslation(option.spacing - depth / 2f, 0f, option.offset - width / 2f);
				xkt.setOptions(cmd, true, edit);
				// Unlike the KDA parts, which pass null, the XKT is added together with edit.
				addC(xkt, edit);
				reset = true;
			}
			// addOption stores the slot's OptionCM only if no equal entry exists, and refreshes
			// geometry when it does store it.
			addOption(option, edit);
			
			if(reset) {
				// BA instances pass 0x10000 instead of 0x0001.
				setSelectedIndex(this instanceof BA ? 0x10000 : 0x0001);
			}
		}
		else {
			if(childGroup != null) {
				boolean legacy = !System180.isNewerVersion(System180.displayVersion, "10.4.0.2");
				Iterator iter = childGroup.getAllChildren();
				while(iter.hasNext()) {
					Object c = iter.next();
					if(option instanceof OptionTA) {
						if(c instanceof XKT) removeC((Component2)c, null);
						if(legacy & (c instanceof XKTA | c instanceof XKTW | c instanceof XKTM | c instanceof CX)) {
							removeC((Component2)c, null);
						}
					}
					else if(c instanceof KDA && (((KDA)c).type == type) && ((((KDA)c).flags & 1) != 0) && (((KDA)c).posX == x) && (((KDA)c).posY == z)) {
						removeC((Component2)c, null);
					}
				}
			}
			removeOption(option, edit);
		}
	}
	
	@Override
	public void update(float lift, int flags) {
		// The capabilities are set while the group is still detached. Each later call only empties
		// the group and rebuilds the shadow.
		if(overlayGroup == null) {
			overlayGroup = new BranchGroup();
			overlayGroup.setCapability(Group.ALLOW_CHILDREN_EXTEND);
			overlayGroup.setCapability(Group.ALLOW_CHILDREN_READ);
			overlayGroup.setCapability(Group.ALLOW_CHILDREN_WRITE);
			pivotGroup.addChild(overlayGroup);
		}
		else overlayGroup.removeAllChildren();
		if((flags & 0x0001) != 0) {
			// With depth 430, width 720 and lift 120, the inset is 12, which gives corners at x =
			// ±203 and z = ±360.
			int i = (int)lift / 10;
			float x = depth / 2f - i;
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
		// Only OptionCM entries go into options. "PB0301" is passed to every child instead, and
		// each child must be a Component2 or the cast throws.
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
			// When options is null, nothing happens: neither super.removeOption nor the slot reset
			// runs.
			if(options != null) {
				for(int i = 0; i < options.size(); ++i) {
					Option item = options.get(i);
					if(item.equals(option)) {
						options.remove(item);
						refreshAllGeometries();
					}
				}
				super.removeOption(option, edit);
				// After a removal, every slot is cleared through applyFlags(0).
				setSelectedIndex(0);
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
	public void setAppearance(int newCode, int changeFlags, CompoundEdit edit) {
		// Flag 1 alone always blocks the change. With flags 3, newCode 1 is blocked because 1 & 6
		// is 0, while newCode 2 goes through.
		if((changeFlags & 1) == 1 && ((changeFlags & 2) == 0 | (newCode & 6) == 0)) {
			return;
		}
		super.setAppearance(newCode, changeFlags, edit);
	}

	@Override
	public void applyAppearance(Appearance appearance, int face) {
		super.applyAppearance(appearance, face);
		// Only XKT children receive the appearance, but every child is cast to Component2 first.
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
		// A zero resize returns before super.resize, so it has no effect.
		if(dw == 0f && dh == 0f && dd == 0f) return;
		super.resize(dw, dh, dd, edit);
		// x moves by half the depth change and z by half the width change. For example, dd = 60
		// shifts x by 30.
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
			// Flags 12 give "1100", which pads to "01100". With index 2 the name becomes
			// "B_KD01100_2".
			name = Integer.toBinaryString(flags);
			name = String.format("%5s", name).replace(' ', '0');
			name = "B_KD" + name;
		}
		if(index > 0) name = name + "_" + index;
		return name;
	}
	
	@Override
	public void applyCoordinateList(ArrayList coordList, int flags) {
		// Width 900 gives wl = 90. With flag 0x0004, z = 160 moves to 250 and z = -200 moves to
		// -290, while z = 100 stays. Flag 0x0040 then moves z = 100 to 235.
		float dl = (depth - 430) / 2f;
		float wl = (width - 720) / 2f;
		for(int i = 0; i < coordList.size(); ++i) {
			Point3f p = (Point3f)coordList.get(i);
			if((flags & 0x0001) != 0) {
				p.x += (p.x > 40f ? dl : p.x < -40f ? -dl :  0);
			}
			if((flags & 0x0004) != 0) {
				p.z += (p.z > 150f ? wl : p.z < -150f ? -wl : 0f);
			}
			if((flags & 0x0040) != 0) {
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
		// The (int) casts drop fractions, so 720.6 by 430 reads 720/430. The first label built
		// stays in cachedLabel for every later locale.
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
			cachedLabel = b.toString();
		}
		return cachedLabel;
	}

	@Override
	public String getPrefix() {
		// Nothing in this class sets key back to null, so later changes to width, depth or suffix
		// do not appear in the prefix here.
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
		// A count below defaultLevel is raised to it. Count 1 restores 2 levels, and count 3 stays
		// 3.
		super.restoreState(map, Math.max(count, defaultLevel));
		// The slots are realigned with the restored geometry flags.
		int flags = getOptionFlags();
		body.setFlags(flags);
	}

}
