/*
 * Models a part with a left and a right variant, chosen by suffix, that keeps a three-slot
 * OptionSwitchGroup panel whose geometry names carry that side. selectCM toggles a slot and, for K
 * commands, adds or removes KDA children placed from the slot's OptionCM row count, spacing and
 * offset, then records or drops the option through addOption and removeOption. Option flags drive
 * the panel mask, the geometry name and a refresh of all geometries. applyCoordinateList bends
 * template points to the actual width and depth, and update draws a shadow outline shaped by the
 * side.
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

import org.jogamp.java3d.BranchGroup;
import org.jogamp.vecmath.Point3f;

@SuppressWarnings({ "unused", "unchecked" })
public class BE extends Component2 implements Externalizable, SelectionEditor {

	private static final long serialVersionUID = 0;

	// adjustSuffix maps "L" and "R" to these exact instances, so the == tests on suffix in this
	// class match any equal string passed in.
	static final String SIDE_LEFT = "L";
	static final String SIDE_RIGHT = "R";
	
	protected int defaultLevel = 2;
	protected OptionSwitchGroup panel;
	
	
	
	public BE(){
		
	}
	
	
	
	// The suffix is set before initGroups because clearSelection picks the left or right geometry
	// from it.
	public BE(float width, float depth, int appearance, String suffix){
		
		locked = true;
		
		this.width = width;
		this.depth = depth;
		appearanceCode = appearance;

		setSuffix(adjustSuffix(suffix), null);
		
		// initGroups calls clearSelection, so panel exists before the geometry refresh.
		initGroups(defaultLevel);
		
		refreshAllGeometries();
	}
	
	
	
	@Override
	protected void initGroups(int currentLevel){
		super.initGroups(currentLevel);
		clearSelection();
	}
	
	
	
	@Override
	public void clearSelection(){

		// A rebuild (after a resize) replaces the old group; the new one is filled before it goes
		// into the scene, because a live group takes no new TransformGroup children.
		if (panel != null) {
			pivotGroup.removeChild(panel);
		}
		panel = new OptionSwitchGroup(3, width, 0, depth);
		
		OptionCM option;
		// Any suffix other than SIDE_LEFT, null included, selects the right-hand geometry.
		String name = suffix == SIDE_LEFT ? "BE_L" : "BE_R";
		
		option = new OptionKD(1, 1, 0, 0, 0);
		panel.setOption(0, option, AppearanceFactory.getGeometry("CM" + name + "001", 7, this));
		option = new OptionKD(2, 2, 0, 0, 0);
		panel.setOption(1, option, AppearanceFactory.getGeometry("CM" + name + "010", 7, this));
		option = new OptionKD(4, 4, 0, 0, 0);
		panel.setOption(2, option, AppearanceFactory.getGeometry("CM" + name + "100", 7, this));
		panel.setFlags(getOptionFlags());
		pivotGroup.addChild(panel);
	}
	
	
	
	@Override
	public void setSelectedIndex(int flags){
		if( (flags & 1) != 0){
			// Bit 1 shows all three slots (mask 7) only when width + depth is at least 270 and
			// depth at least 218; width 100, depth 200 sums to 300 but fails the depth test and
			// gets 0.
			if(	(width + depth < 270 || depth < 218)){
				panel.applyFlags(0);
			}else{
				panel.applyFlags(7);
			}
		}else{
			panel.applyFlags(0);
		}
	}
	
	
	
	@Override
	public void selectCM(int i, String cmd, CompoundEdit edit){
		super.selectCM(i, cmd, edit);
		
		// Only commands containing "K" add KDA children; the option is recorded or dropped either
		// way.
		int flags = cmd.contains("K") ? 1 : 0;
		
		OptionCM option;
		option = (OptionCM)panel.options[i];
		int rowCount = option.rowCount;
		float spacing = option.spacing;
		float offset = option.offset;
		
		// set is the state before the toggle: when it was true, KDA children and the option are
		// added; when false, they are removed.
		boolean set = panel.isSelected(i);
		panel.setSelected(i, !set);
		
		KDA knotDoor;
		if(set){
			if( (flags & 1) != 0){
				
				// Rows 1 and 2 place one KDA each, mirrored between the sides in rotation and
				// position; row counts other than 1, 2 and 4 add none.
				if(rowCount == 1){
					knotDoor = new KDA(rowCount, 1);
					float exOffset = 22;
					float eyOffset = 34;
					knotDoor.setRotation(0, suffix == SIDE_LEFT ? 180 : 45, 0);
					knotDoor.setTranslation(suffix == SIDE_LEFT ? 0 : -exOffset, 8, suffix == SIDE_LEFT ? -((width + depth) / 2 - 39.5f) : width / 2 - eyOffset);
					// Metal mode 2577 adds AppearanceFactory.optionPb to each new KDA, here and in
					// the other branches.
					if(bi.getMetalMode() == 2577){
						knotDoor.addOption(AppearanceFactory.optionPb, null);
					}
					addC(knotDoor, null);
				}else if(rowCount == 2){
					knotDoor = new KDA(rowCount, 1);
					float exOffset = 22;
					float eyOffset = 34;
					knotDoor.setRotation(0, suffix == SIDE_LEFT ? -45 : 180, 0);
					knotDoor.setTranslation(suffix == SIDE_LEFT ? exOffset : 0, 8, suffix == SIDE_LEFT ? (width / 2 - eyOffset) : -((width + depth) / 2 - 39.5f));
					if(bi.getMetalMode() == 2577){
						knotDoor.addOption(AppearanceFactory.optionPb, null);
					}
					addC(knotDoor, null);
				}else if(rowCount == 4){

					// Row count 4 places two KDAs back to back, 31.5 either side of eyOffset,
					// which reduces to 3 - depth / 4: depth 400 gives -97, so z is -128.5 and
					// -65.5, with x 89 on the left and -89 on the right.
					float exOffset = suffix == SIDE_LEFT ? depth / 2 - 111 : -(depth / 2 - 111);
					float eyOffset = (width + depth / 2 + 6) / 2 - (width + depth) / 2;

					knotDoor = new KDA(rowCount, spacing, offset, 1);
					knotDoor.setTranslation(exOffset, 8, eyOffset - 31.5f);
					if(bi.getMetalMode() == 2577){
						knotDoor.addOption(AppearanceFactory.optionPb, null);
					}
					addC(knotDoor, null);

					knotDoor = new KDA(rowCount, spacing, offset, 1);
					knotDoor.setRotation(0, 180, 0);
					knotDoor.setTranslation(exOffset, 8, eyOffset + 31.5f);
					if(bi.getMetalMode() == 2577){
						knotDoor.addOption(AppearanceFactory.optionPb, null);
					}
					addC(knotDoor, null);

				}
			}
			addOption(option, edit);
		}else{

			// remove the children added for this option
			if(childGroup != null){
				Iterator iter = childGroup.getAllChildren();
				Object child;
				while(iter.hasNext()){
					child = iter.next();
					if (child instanceof KDA && ((KDA)child).type == rowCount &&
						((KDA)child).flags == 1 && 
						((KDA)child).posX == spacing && ((KDA)child).posY == offset)
						removeC((KDA)child, null);
				}
			}

			removeOption(option, edit);
		}
		
	}
	
	
	
	@Override
	public void update(float surfaceOffset, int flags){

		// Created once with child read, write and extend rights so it can be emptied and refilled
		// while live; later calls just empty it.
		if(overlayGroup == null){
			overlayGroup = new BranchGroup();
			overlayGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
			overlayGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
			overlayGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
			pivotGroup.addChild(overlayGroup);
		}else{
			overlayGroup.removeAllChildren();
		}

		if( (flags & 1) != 0){
			// The cast comes before the division, so offset 25.9 gives step 2. The side decides
			// which far corner uses the shorter wExtent; a suffix that is neither side draws
			// nothing.
			int step = (int)surfaceOffset / 10;
			float xExtent = depth / 2 - step;
			float zExtent = (width + depth) / 2 - step;
			float wExtent = (width - depth) / 2 + step;
			float yLevel = height / 2 - surfaceOffset;
			
			if(suffix == SIDE_LEFT)
			overlayGroup.addChild(new ShadowGroup(new Point3f[]{
					new Point3f(-xExtent, yLevel,  -zExtent),
					new Point3f(xExtent, yLevel,  -zExtent),
					new Point3f(xExtent, yLevel,  wExtent),
					new Point3f(-xExtent, yLevel,  zExtent)}));
			else if(suffix == SIDE_RIGHT)
			overlayGroup.addChild(new ShadowGroup(new Point3f[]{
					new Point3f(-xExtent, yLevel,  -zExtent),
					new Point3f(xExtent, yLevel,  -zExtent),
					new Point3f(xExtent, yLevel,  zExtent),
					new Point3f(-xExtent, yLevel,  wExtent)}));
		}
		
	}

	

	@Override
	public void addOption(Option option, CompoundEdit edit){
		
		String id = option.getId();
		// KD options are added once, based on contains. PB0301 is passed to every child, each of
		// which must be a Component2, and only when childGroup exists. Other ids are ignored.
		if(id.startsWith("KD")){
			if(options == null) options = new ArrayList();
			if(!options.contains(option)){
				options.add(option);
				refreshAllGeometries();
				super.addOption(option, edit);
			}
		}else if(id.equals("PB0301")){
			if(childGroup != null){
				Component2 child;
				Iterator iter = childGroup.getAllChildren();
				while(iter.hasNext()){
					child = (Component2)iter.next();
					child.addOption(option, edit);
				}
				super.addOption(option, edit);
			}
		}
	}



	@Override
	public void removeOption(Option option, CompoundEdit edit){
		
		String id = option.getId();
		// Stored options equal to the given one are removed, each followed by a refresh;
		// super.removeOption runs whenever the list exists, even if nothing matched.
		if(id.startsWith("KD")){
			if(options != null){
				Option o;
				for(int i = 0;i<options.size();i++){
					o = options.get(i);
					if(o.equals(option)){
						options.remove(o);
						refreshAllGeometries();
					}
				}
				super.removeOption(option, edit);
			}
		}else if(id.equals("PB0301")){
			if(childGroup != null){
				Component2 child;
				Iterator iter = childGroup.getAllChildren();
				while(iter.hasNext()){
					child = (Component2)iter.next();
					child.removeOption(option, edit);
				}
				super.removeOption(option, edit);
			}
		}
	}

	
	
	@Override
	protected String adjustSuffix(String s){
		if(s != null){
			// Any other value, null included, is returned unchanged.
			if(s.equals("L")) return SIDE_LEFT;
			else if(s.equals("R")) return SIDE_RIGHT;
		}
		
		return s;
	}
	

	
	@Override
	public void setAppearance(int newCode, int flags, CompoundEdit edit){

		// With bit 1 set, both bit 2 of flags and bit 2 or 4 of newCode are needed to reach the
		// superclass.
		if( (flags & 1) == 1 && ( (flags & 2) == 0 || (newCode & 6) == 0))
			return;

		super.setAppearance(newCode, flags, edit);
	}
	
	

	@Override
	public String getNameWithIndex(int index){
		
		String name = suffix == SIDE_LEFT ? "BE_L" : "BE_R";
		
		int flags = getOptionFlags();
		// Flags appear as three binary digits after KD: flags 5 on the left gives "BE_LKD101";
		// index 2 then appends "_2", index 0 nothing.
		if(flags != 0){
			String s = Integer.toBinaryString(flags);
			s  = String.format("%3s", s).replace(' ', '0');
			name += "KD" + s;
		}
		
		if(index > 0)
			name += "_" + index;

		return name;
	}


	
	@Override
	public void applyCoordinateList(ArrayList coordList, int flags){
		
		// dl is half the depth growth over 210, wl half the growth of width + depth over 720. For
		// z > 80 the corner offset reduces to width / 2 + shiftX - 267 on the left and width / 2 -
		// shiftX - 267 on the right.
		float dl = (depth - 210) / 2;
		float wl = (width + depth - 720) / 2;

		for(int i = 0;i<coordList.size();i++){
			Point3f p = (Point3f)coordList.get(i);
			float shiftX = 0;
			float shiftZ = 0;
			
			if(p.x > 70) shiftX += dl;
			else if(p.x < -70) shiftX -= dl;
			
			// Example: width 600, depth 410, left, point x 100, z 100: dl = 100, so x becomes 200
			// and z gains 300 + 100 - 267 = 133; on the right z gains -67.
			if(p.z > 80){
				if(suffix == SIDE_LEFT){
					float cornerOffset = (width / 2 + (p.x + shiftX)) - (255 + p.x);
					shiftZ += cornerOffset - 12;
				}else{
					float cornerOffset = (width / 2 - (p.x + shiftX)) - (255 - p.x);
					shiftZ += cornerOffset - 12;
				}
			}else if(p.z < -80){
				shiftZ -= wl;
			}else{
				// Points with z from -80 to 80 move by the same offsets selectCM uses to place
				// row-count-4 KDAs.
				float knotOffsetX = depth / 2 - 111;
				float knotOffsetZ = (width + depth / 2 + 6) / 2  -  (width + depth) / 2;
				if(suffix == SIDE_LEFT){
					shiftX += knotOffsetX;
					shiftZ += knotOffsetZ;
				}else{
					shiftX -= knotOffsetX;
					shiftZ += knotOffsetZ;
				}
			}

			p.x += shiftX;
			p.z += shiftZ;
		}
	}
	
	
	
	@Override
	public String getLocalizedName(Locale locale){
		if(cachedLabel == null){
			
			ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
			StringBuilder sb = new StringBuilder();
			
			try{
				sb.append(bundle.getString("TYPE.BE"));
				sb.append('-');
				sb.append("B2");
				// Width is rounded to one decimal and printed as a float, so 612.34 gives "612.3"
				// and 600 gives "600.0"; depth is truncated.
				float roundedWidth = Math.round(width * 10f) / 10f;
				sb.append('-');
				sb.append(roundedWidth);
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
		
		if(key == null){
			StringBuilder sb = new StringBuilder("BE");
			
			int intWidth = (int)width;
			sb.append(padToFourDigits(intWidth));
			if(width != intWidth){
				sb.append('.');
				// The digit comes from both sizes: width 612.5, depth 400 gives 10125 - 10120 = 5,
				// so a fractional depth also changes it.
				int decimal = (int)((width + depth) * 10f) - ((intWidth + (int)depth) * 10);
				sb.append(decimal);
			}
			
			sb.append(padToFourDigits(depth));
			padUnderscores(sb, 14);
			sb.append(System180.getProductCode(appearanceCode));
			
			if(suffix != null)
				sb.append(suffix);

			key = sb.toString();
		}
		
		return key;

	}

	
	
	@Override
	protected void restoreState(HashMap map, int cl){
		// Restores at least defaultLevel, then resyncs the panel mask with the restored option
		// flags.
		super.restoreState(map, Math.max(cl, defaultLevel));
		
		int flags = getOptionFlags();
		panel.setFlags(flags);
	}
	
	
	
}
