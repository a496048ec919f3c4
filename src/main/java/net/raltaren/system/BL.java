/*
 * Represents a part sized by width and depth whose shadow, drawn by update, is a square of side
 * width + depth with one corner cut. applyCoordinateList moves template points into that size by
 * bands in x and z. KD options stored through addOption refresh the geometry and change the name
 * from getNameWithIndex, while PB0301 options are passed on to the children. The label and prefix
 * strings are built once and cached, and both write depth twice.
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

@SuppressWarnings("unused")
public class BL extends Component2 implements Externalizable {

	private static final long serialVersionUID = 0;
	
	protected int defaultLevel = 2;
	
	
	
	public BL(){
		
	}
	
	
	
	/**
	 * The height argument becomes depth; geometry is refreshed after initGroups so it reflects the
	 * final size.
	 */
	public BL(float width, float height, int appearance){
		locked = true;
		this.width = width;
		this.depth = height;
		appearanceCode = appearance;

		initGroups(defaultLevel);
		refreshAllGeometries();
	}
	
	
	
	@Override
	protected void initGroups(int currentLevel){
		super.initGroups(currentLevel);
	}

	
	
	@Override
	public void update(float surfaceOffset, int flags){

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
			int step = (int)surfaceOffset / 10;
			// Example: width 300, depth 500, surfaceOffset 20 give step 2, zExtent 400 and xOffset
			// 98, so x/z corners are (400,400), (-400,400), (-400,-400), (98,-400), (400,-98);
			// only the cut moves with step.
			float xOffset = (depth - width) / 2 - step;
			float zExtent = (width + depth) / 2;
			float yLevel = height / 2 - surfaceOffset;
			
			overlayGroup.addChild(new ShadowGroup(new Point3f[]{
					new Point3f(zExtent, yLevel,  zExtent),
					new Point3f(-zExtent, yLevel,  zExtent),
					new Point3f(-zExtent, yLevel,  -zExtent),
					new Point3f(xOffset, yLevel,  -zExtent),
					new Point3f(zExtent, yLevel,  -xOffset)}));
		}
		
	}
	

	
	@Override
	public void setAppearance(int mask, int flags, CompoundEdit edit){
		
		// With bit 1 set, both bit 2 of flags and bit 2 or 4 of the mask are needed to reach the
		// superclass; no children are updated.
		if( (flags & 1) == 1 && ( (flags & 2) == 0 || (mask & 6) == 0))
			return;

		super.setAppearance(mask, flags, edit);
	}
	
	

	@Override
	public void addOption(Option option, CompoundEdit edit){
		
		String id = option.getId();
		// KD options are stored once each; PB0301 goes to every child, each of which must be a
		// Component2, only while childGroup exists; other ids are ignored.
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
		// Equal stored options are removed with a refresh each; super.removeOption runs whenever
		// the list exists.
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
	public String getNameWithIndex(int index){
		
		String name = "BL";
		
		int flags = getOptionFlags();
		if(flags != 0){
			String s = Integer.toBinaryString(flags);
			// Flags appear as five binary digits after KD, e.g. flags 3 gives "BLKD00011".
			s  = String.format("%5s", s).replace(' ', '0');
			name += "KD" + s;
		}
		
		if(index > 0)
			name += "_" + index;

		return name;
	}
	
	

	@Override
	public void applyCoordinateList(ArrayList coordList, int flags){
		
		// All band tests read the original coordinates because the shifts are applied only at the
		// end.
		float dl = (depth - (150 + width)) / 2;
		float wl = (width + depth - 720) / 2;

		for(int i = 0;i<coordList.size();i++){
			Point3f p = (Point3f)coordList.get(i);
			float shiftX = 0;
			float shiftZ = 0;
			
			// Above 65 gains wl; below -35 loses wl unless the other axis is at or below -200,
			// then dl; from -35 to 65 gains width / 2. Width 300, depth 500 give wl 40, dl 25:
			// (100, -300) becomes (140, -340), (-300, -300) becomes (-325, -325).
			if(p.z > 65)
				shiftZ += wl;
			else if(p.z < -35){
				if(p.x > -200)
					shiftZ -= wl;
				else
					shiftZ -= dl;
			}else{
				shiftZ += width / 2;
			}
			
			if(p.x > 65)
				shiftX += wl;
			else if(p.x < -35){
				if(p.z > -200)
					shiftX -= wl;
				else
					shiftX -= dl;
			}else{
				shiftX += width / 2;
			}

			p.x += shiftX;
			p.z += shiftZ;
		}
	}
	
	
		@Override
		public String getLocalizedName(Locale locale){
		// Cached on first call whatever locale later calls pass; a missing key caches the text
		// built so far.
		if(cachedLabel == null){
			
			ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
			StringBuilder sb = new StringBuilder();
			
			try{
				sb.append(bundle.getString("TYPE.BL"));
				sb.append('-');
				sb.append("BHL");
				sb.append('-');
				sb.append((int)width);
				sb.append('/');
				sb.append((int)depth);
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
			
			StringBuilder sb = new StringBuilder("BL");
			sb.append(padToFourDigits(width));
			sb.append(padToFourDigits(depth));
			sb.append(padToFourDigits(depth));
			sb.append(System180.getProductCode(appearanceCode));
			if(suffix != null)
				sb.append(suffix);
			key = sb.toString();
		}
		
		return key;
	}

	
	
	@Override
	protected void restoreState(HashMap map, int level){
		// The caller's level is ignored in favour of defaultLevel.
		super.restoreState(map, defaultLevel);
	}
	
}
