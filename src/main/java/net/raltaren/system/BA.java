/*
 * Builds a rectangular part sized by width and depth and tagged with an appearance code, whose
 * geometry sits in a six-slot OptionSwitchGroup hung under pivotGroup. clearSelection fills that
 * group, and setSelectedIndex picks the slot mask and may add two OptionTA slots sized from the
 * global TX value. The stored option flags from getOptionFlags drive the mask, the geometry name
 * from getNameWithIndex and the shifts in applyCoordinateList, which moves template points to fit
 * the actual size. Selection and appearance changes are passed on to XKT children, and the label
 * and prefix strings are built once and cached.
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

import org.jogamp.vecmath.Point3f;

@SuppressWarnings({ "unused", "rawtypes", "unchecked" })
public class BA extends B_ implements Externalizable {
	private static final long serialVersionUID = 0;
	
	// Level handed to initGroups by the constructor and forced onto restoreState, whatever level
	// the caller passes.
	protected int defaultLevel2 = 3;
	
	
	
	public BA(){
		
	}
	
	
	
	// The height argument is stored as depth, so every later size test and label reads it as
	// depth.
	public BA(float width, float height, int appearance){
		locked = true;
		this.width = width;
		this.depth = height;
		appearanceCode = appearance;

		initGroups(defaultLevel2);
	}

	
	
	@Override
	protected void initGroups(int currentLevel){
		super.initGroups(currentLevel);
	}
	
	
	
	@Override
	public void clearSelection(){
		
		// Slots 0 to 3 are always filled. Slots 4 and 5 are filled here only from stored OptionCM
		// options, and only when flag 0x30 is set.
		// A rebuild (after a resize) replaces the old group; the new one is filled before it goes
		// into the scene, because a live group takes no new TransformGroup children.
		if (body != null) {
			pivotGroup.removeChild(body);
		}
		body = new OptionSwitchGroup(6, width, 0, depth);
		
		Option option;
		option = new OptionKD(1, 1, 0, 0, 0);
		body.setOption(0, option, AppearanceFactory.getGeometry("CMB_00001", 4, this));
		
		option = new OptionKD(2, 2, 0, 0, 0);
		body.setOption(1, option, AppearanceFactory.getGeometry("CMB_00010", 4, this));
		
		option = new OptionKD(4, 4, 0, 0, 0);
		body.setOption(2, option, AppearanceFactory.getGeometry("CMB_00100", 1, this));
		
		option = new OptionKD(8, 4, 111, width/2, 4);
		body.setOption(3, option, AppearanceFactory.getGeometry("CMB_01000", 0, this));
		
		int flags = getOptionFlags();

		// Each OptionCM goes to the slot body.firstSetIndex(columnCount) returns; when two options
		// map to the same slot, the later one in the list wins.
		if( (flags & 0x30) != 0){
			OptionCM[] opts = new OptionCM[6];
			if(options != null){
				for(int i = 0;i<options.size();i++){
					option = options.get(i);
					if(option instanceof OptionCM){
						int index = ((OptionCM)option).columnCount;
						index = body.firstSetIndex(index);
						opts[index] = (OptionCM)option;
					}
				}
			}
			if(opts[4] != null){
				body.setOption(4, opts[4], AppearanceFactory.getGeometry("CMB_10000", 69, opts[4]));
			}
			if(opts[5] != null){
				body.setOption(5, opts[5], AppearanceFactory.getGeometry("CMB_10000", 69, opts[5]));
			}

		}

		body.setFlags(flags);
		pivotGroup.addChild(body);
	}
	
	
	
	// Geometries are recomputed first so the new C4 child gets the current faces.
	public void addCommand(String cmd, CompoundEdit edit){
		refreshAllGeometries();
		C4 c4 = new C4();
		c4.setFaces(faces);
		addC(c4, edit);
	}
	
	
	
	@Override
	public String getDebugName(){
		return getBaseName();
	}
	
	
	
	public void addOptionTA(int flags, OptionTA option){
		
	}
	

	@Override
	public void setSelectedIndex(int flags){
		// Bit 1 changes the mask only when width is at least 270 and depth at least 218: 3 when
		// option bit 16 is set, otherwise 15.
		if( (flags & 1) != 0){
			int f;
			if(!(width < 270 || depth < 218)){
				f = getOptionFlags();
				if( (f & 16) != 0)
					f = 3;
				else
					f = 15;
				body.applyFlags(f);
			}
		}else if( (flags & 0x10000) != 0){
			// Reads the three characters after "TXB" as w1, e.g. "TXB450" gives 450; with width
			// 600, 450 + 180 exceeds it and nothing changes. Fewer than three characters makes
			// substring throw, and non-digits make parseInt throw.
			String globalTX = bi.getGlobal("TX");
			int idx = globalTX.indexOf("TXB");
			if(idx == -1) return;
			String txb = globalTX.substring(idx+3, idx+6);
			int w1 = Integer.parseInt(txb);
			if( (w1 + 180) > width) {
				return;
			}else{
				int f = getOptionFlags();
				// Without option bits 16 or 32, slots 4 and 5 get OptionTA geometry mirrored at
				// depth - 111 and 111.
				if( (f & 48) == 0){
					OptionTA option;
					option = new OptionTA(16, 64, 6, depth - 111, width / 2, w1, 120);
					body.setOption(4, option, AppearanceFactory.getGeometry("CMB_10000", 69, option));
					option = new OptionTA(32, 64, 6, 111, width / 2, w1, 120);
					body.setOption(5, option, AppearanceFactory.getGeometry("CMB_10000", 69, option));
				}
				// Only parts at least 900 wide and 600 deep change the mask: with bits 48 set,
				// children get mode 2 and bit 64 is added; with bit 4 or 8, the mask is 0;
				// otherwise it is 48, the two values given first to the OptionTA constructors.
				if(!(width < 900 || depth < 600)){
					if( (f & 48) != 0){
						if( (f & 64) == 0){
							f |= 64;
						}
						propagateFlags(2);
					}else
						if( (f & 12) != 0){
							f = 0;
						}else if( (f & 48) != 0){
							// keep the current flags
						}else{
							f = 48;
						}

					body.applyFlags(f);
				}
			}
		}else{
			// Any other value is applied as the mask directly, and children are reset with mode 0.
			body.applyFlags(flags);
			propagateFlags(0);
		}
	}
	
	
	
	// Only XKT children receive the value; nothing happens while childGroup is null.
	private void propagateFlags(int flags){
		if(childGroup != null){
			Object c;
			Iterator iter = childGroup.getAllChildren();
			while(iter.hasNext()){
				c = iter.next();
				if(c instanceof XKT) ((XKT)c).setSelectedIndex(flags);
			}
		}
	}
	
	
	@Override
	public void resetAppearance(){
		// Only shape 0 depends on this part's name and appearanceCode; shapes 1 and 2 take the
		// shared secondary and tertiary appearances.
		shapes[0].setAppearance(AppearanceFactory.getAppearance(getNameWithIndex(0), appearanceCode));
		shapes[1].setAppearance(AppearanceFactory.secondaryAppearance);
		shapes[2].setAppearance(AppearanceFactory.tertiaryAppearance);
	}	
	
	
	
	@Override
	public void setAppearance(int mask, int flags, CompoundEdit edit){
		
		// With flag bit 1 set, the change goes on only if bit 2 is also set and the mask has bit 2
		// or 4: flags 1 returns, flags 3 with mask 2 proceeds. Children are updated before this
		// part.
		if( (flags & 1) == 1 && ( (flags & 2) == 0 || (mask & 6) == 0))
			return;
		
		Object c;
		
		Iterator iter = getChildren();
		while(iter.hasNext()){
			c = iter.next();
			if(c instanceof XKT) ((XKT)c).setAppearance(mask, flags, edit);
		}

		super.setAppearance(mask, flags, edit);
		
	}
	
	
	
	@Override
	public void applyCoordinateList(ArrayList coordList, int flags){
		
		// dl and wl are half the growth over template sizes (depth 600 or 430, width 720); depth
		// 630 without bit 0x10 gives dl = 100, so x = 50 moves to 150. h, h2 and a2 come from the
		// first OptionTA only and stay 0 without bit 0x40.
		float dl = (flags & 0x10) != 0 ? (depth - 600) / 2 : (depth - 430) / 2;
		float wl = (width - 720) / 2;
		float h = 0, h2 = 0, a2 = 0;

		if( (flags & 0x40) != 0 && options != null){
			for(int i = 0;i<options.size();i++){
				Option option = options.get(i);
				if(option instanceof OptionTA){
					h = ((OptionTA)option).spacing - (depth - 111);
					h2 = ((OptionTA)option).offset - width / 2;
					a2 = (((OptionTA)option).angle - 90) / 2;
					break;
				}
			}
		}

		// Points are moved in place, and every range test reads the unshifted p.x and p.z, so one
		// shift never changes which band a later test picks.
		for(int i = 0;i<coordList.size();i++){
			Point3f p = (Point3f)coordList.get(i);
			float newX = p.x;
			float newZ = p.z;

			if( (flags & 1) != 0){
				newX += p.x > 40 ? dl : (p.x < -40 ? -dl : 0);
			}
			if( (flags & 4) != 0){
				newZ += p.z > 150 ? wl : (p.z < -150 ? -wl : 0);
			}
			if( (flags & 0x40) != 0){
				newZ += (p.z > 0 && p.z < 150) ? (a2 + h2) : ((p.z < 0 && p.z > -150) ? (-a2 + h2) : 0);
				newX += (p.x < 180 && p.x > 40) ? h : ((p.x > -180 && p.x < -40) ? -h : 0);
			}

			p.x = newX;
			p.z = newZ;
		}
	}
	
	
	
	@Override
	public int getGeometryFlags(int index){
		if(index == 2) return 0x15;
		return 0x47;
	}
	
	
	
	@Override
	public String getNameWithIndex(int index){
		
		if(index == 2) return "BA_2";
		
		StringBuilder sb = new StringBuilder("B_");
		int flags = getOptionFlags();
		
		if(flags != 0){
			// Bit 0x20 toggles both 0x10 and 0x20: 0x21 becomes 0x11, giving "B_KD10001", and 0x30
			// becomes 0, giving "B_KD00000". Values over five bits keep all their digits.
			if( (flags & 0x20) != 0)
				flags ^= 0x30;
			String s = Integer.toBinaryString(flags);
			
			s = String.format("%5s", s).replace(' ', '0');
			
			sb.append("KD");
			sb.append(s);
		}
		if(index > 0){
			sb.append('_');
			sb.append(index);
		}
		return sb.toString();
	}
	
	
	
	@Override
	public String getBaseName(){
		return "BS";
	}
	
	
	
	@Override
	public String getLocalizedName(Locale locale){
		// Built once and cached; later calls get it whatever locale they pass. A missing key stops
		// the build, and the text built so far is cached. Width and depth are truncated.
		if(cachedLabel == null){
			
			ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
			StringBuilder sb = new StringBuilder();
			
			try{
				sb.append(bundle.getString("TYPE.BA"));
				sb.append('-');
				sb.append(getBaseName());
				sb.append('-');
				sb.append((int)width);
				sb.append('/');
				sb.append((int)depth);
				sb.append('-');
				sb.append(bundle.getString("MATERIAL." + System180.getProductCode(appearanceCode)));
				
				if(suffix != null){
					sb.append('-');
					sb.append(bundle.getString("SUFFIX." + suffix));
				}
				
			}catch(MissingResourceException e){
				// resource doesn't exist
			}
			
			cachedLabel = sb.toString();
			
		}
		
		return cachedLabel;
		
	}
	
	
	
	@Override
	public String getPrefix(){

		// Cached on first call; a null suffix adds nothing after the product code.
		if(key == null){
			StringBuilder sb = new StringBuilder("BA");
			sb.append(padToFourDigits(width));
			sb.append(padToFourDigits(depth));
			sb.append("____");
			sb.append(System180.getProductCode(appearanceCode));
			if(suffix != null)
				sb.append(suffix);
			key = sb.toString();
		}
		
		return key;
	}
	
	
	
	@Override
	protected void restoreState(HashMap map, int level){
		// The caller's level is ignored in favour of defaultLevel2.
		super.restoreState(map, defaultLevel2);
	}
	
}
