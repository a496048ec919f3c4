/*
 * Models a BL unit whose three KD option slots live in an OptionSwitchGroup selector and become
 * KDA children when toggled. The constructor sets size and appearance, then initGraph builds the
 * selector through clearSelection before rebuildGeometry runs, so the selector exists before
 * setSelectedIndex, selectCM or restoreState touch it. selectCM flips one slot and then either
 * adds KDA children plus the slot's option, or removes matching KDA children and the option;
 * addOption and removeOption keep the options list in step and rebuild geometry. getShapeName,
 * getBaseKey and getLocalizedName derive names from width, depth, appearanceId, suffix and the
 * option flags.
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

import org.jogamp.java3d.Node;
import org.jogamp.vecmath.Point3f;

public class BL extends C
	implements Externalizable, SelectionEditor
{
	private static final long serialVersionUID = 0L;
	/**
	 * Graph mask given to initGraph and, in place of the caller's mask, to super.restoreState.
	 */
	protected int type = 2;
	
	/**
	 * Replaced by a new group on each clearSelection call, and each new group is added to
	 * shapeGroup.
	 */
	protected OptionSwitchGroup selector;
	
	/*
	 * constructor for externalizable
	 */
	public BL()
	{
	}
	
	/*
	 * constructor
	 */
	public BL(float w, float d, int a)
	{
		locked = true;
		width = w;
		depth = d;
		appearanceId = a;
		// Fields are set before initGraph because clearSelection sizes the selector from width and
		// depth.
		initGraph(type);
		rebuildGeometry();
	}
	   
/*
 * initialize graph
 */
@Override
protected void initGraph(int mask) {
    super.initGraph(mask);
  	// Each graph initialization also builds a new selector.
  	clearSelection();
}

/*
 * build the option selector
 */
@Override
public void clearSelection() {
    // Slots 0, 1 and 2 get OptionKD values built with 1, 2 and 4, one bit per slot.
    selector = new OptionSwitchGroup(3, width, depth);
   	shapeGroup.addChild(selector);
	OptionKD option;
	option = new OptionKD(1, 1, 0.0F, 0.0F, 0);
	selector.placeOption(0, option, Appearances.makeOptionShape("CMBL00001", 7, this));
	option = new OptionKD(2, 2, 0.0F, 0.0F, 0);
   	selector.placeOption(1, option, Appearances.makeOptionShape("CMBL00010", 7, this));
	option = new OptionKD(4, 4, 0.0F, 0.0F, 0);
   	selector.placeOption(2, option, Appearances.makeOptionShape("CMBL00100", 7, this));
}

/*
 * set selected index
 */
@Override
public void setSelectedIndex(int index)
{
	// Only bit 0 of index matters: when set, depth below 340 gives mask 4 and deeper units mask 7
	// (bits 0 to 2); when clear, mask 0. Example: index 3, depth 300 gives mask 4.
	if ((index & 1) != 0) {
		if (depth < 340.0F) {
			selector.setSelectionMask(4);
		} else {
			selector.setSelectionMask(7);
		}
	} else {
		selector.setSelectionMask(0);
	}
}

/**
 * select CM
 */
@Override
public void selectCM(int selectedIndex, String optionCode, CompoundEdit undoManager) {
	super.selectCM(selectedIndex, optionCode, undoManager);
		
	// KDA children are created only when optionCode contains a K.
	int isSelected = optionCode.contains("K") ? 1 : 0;
	OptionCM subCM = selector.options[selectedIndex];
	int heightUnits = subCM.flags;
	float depthOffset = subCM.offsetX, lift = subCM.offsetY;
	// The slot state is read before the flip, and the branch below follows that earlier state: a
	// slot that was on gets children and its option added, one that was off has matching children
	// and its option removed.
	boolean optionSelected = selector.isOptionOn(selectedIndex);
	selector.setOptionSelected(selectedIndex, !optionSelected);
		
	if (optionSelected) {
		if ((isSelected & 1) != 0) {
			// heightUnits holds the slot's flags; values 1, 2 and 4 each place children
			// differently, and any other value adds the option with no child.
			if (heightUnits == 1) {
   			// yaw is the mean of width and depth; e.g. width 60, depth 100 gives 80, so the child
   			// sits at x 30, z -(80 - 39.5) = -40.5.
   			float yaw = (width + depth) / 2;
   			KDA drawer = new KDA(heightUnits, 1);
   			drawer.setRotationDegrees(0, 180, 0);
	  			drawer.setTranslation(width / 2, 8, -(yaw - 39.5F));
		  		if (Appearances.getGraphicsMode() == 2577) {
		  			drawer.addOption(Appearances.modeOption, null);
		  		}
		  		addC(drawer, null);
		  	} else if (heightUnits == 2) {
			   float yaw = (width + depth) / 2;
   			KDA drawer = new KDA(heightUnits, 1);
   			// Same placement as value 1 but turned a further 90 degrees, with the x and z roles
   			// swapped.
   			drawer.setRotationDegrees(0, 270, 0);
	  			drawer.setTranslation(-(yaw - 39.5F), 8, width / 2);
		  		if (Appearances.getGraphicsMode() == 2577) {
		  			drawer.addOption(Appearances.modeOption, null);
		  		}
		  		addC(drawer, null);
		  	} else if (heightUnits == 4) {
				// Value 4 makes two children at -45 and 135 degrees, spaced FR either side of (LF,
				// LF); e.g. width 300, depth 300 gives LF 189, so right at (211.27, 8, 166.73) and
				// left at (166.73, 8, 211.27).
				float FR = 22.27F;
			   float LF = (width + depth) / 2 - 111;
				KDA d;
				// right
				d = new KDA(heightUnits, depthOffset, lift, 1);
				d.setRotationDegrees(0, -45, 0);
				d.setTranslation(LF + FR, 8, LF - FR);
		  		if (Appearances.getGraphicsMode() == 2577) {
		  			d.addOption(Appearances.modeOption, null);
		  		}
		  		addC(d, null);
				// left
				d = new KDA(heightUnits, depthOffset, lift, 1);
				d.setRotationDegrees(0, 135, 0);
				d.setTranslation(LF - FR, 8, LF + FR);
		  		if (Appearances.getGraphicsMode() == 2577) {
		  			d.addOption(Appearances.modeOption, null);
		  		}
		  		addC(d, null);
		  	}
		}
		// The option is added whether or not a KDA child was created.
		addOption(subCM, undoManager);
	} else {
		// disable
		if (subGroup != null) {
			Iterator<?> it = subGroup.getAllChildren();
			while (it.hasNext()) {
				Object o = it.next();
				if (o instanceof KDA) {
					// A child is removed only if its widthUnits equals this slot's flags, bit 0 of
					// its heightUnits is set, and its depthOffset and lift equal the slot's
					// offsets.
					if (((KDA)o).widthUnits  == heightUnits &&
						 (((KDA)o).heightUnits & 1) != 0 &&
						 ((KDA)o).depthOffset == depthOffset &&
						 ((KDA)o).lift == lift) {
						// remove child
						removeC((KDA)o, null);
					}
				}
			}
		}
		// remove option
		removeOption(subCM, undoManager);
	}
}

/*
 * on tick
 */
@Override
public void onTick(float height, int side) {
	// remove shapes
	Iterator<?> it = shapeGroup.getAllChildren();
	// Every FloorShape child is cleared first so repeated ticks do not stack floor shapes.
	while (it.hasNext()) {
		Object o = it.next();
		if (o instanceof FloorShape) {
			shapeGroup.removeChild((Node)o);
		}
	}
	// floor shape
	if ((side & 1) != 0) {
		// The floor is drawn only when bit 0 of side is set, as a five-point outline with one
		// corner cut between p4 and p5.
		int index = (int)height / 10;
		// The cut corner moves inward one unit per 10 of height: width 60, depth 100, height 25
		// give index 2, dex 20 - 2 = 18, xmax 80.
		float dex = (depth - width) / 2 - index;
		// x maximum
		float xmax = (width + depth) / 2;
		// y height
		float yh = this.height / 2 - height;
		Point3f p1 = new Point3f(xmax, yh, xmax);
		Point3f p2 = new Point3f(-xmax, yh, xmax);
		Point3f p3 = new Point3f(-xmax, yh, -xmax);
		Point3f p4 = new Point3f(dex, yh, -xmax);
		Point3f p5 = new Point3f(xmax, yh, -dex);
		Point3f[] ps = {p1, p2, p3, p4, p5};
		FloorShape fs = new FloorShape(ps);
		shapeGroup.addChild(fs);
	}
}

/*
 * set appearance
 */
@Override
public void setAppearance(int appearanceId, int flags, CompoundEdit undoManager)
{
	// With bit 0 of flags set, the change goes through only if bit 1 of flags is set and
	// appearanceId has bit 1 or 2 set; e.g. flags 3 with appearanceId 4 passes, flags 1 returns.
	// Flags with bit 0 clear always pass.
	if ((flags & 1) == 1) {
		if ((flags & 2) != 0 && (appearanceId & 6) != 0) {
			;
		} else {
			return;
		}
	}
	super.setAppearance(appearanceId, flags, undoManager);
}

/*
 * add option
 */
@Override
public void addOption(Option option, CompoundEdit undoManager) {
	String code = option.getCode();
	// KD options are stored once each and geometry is rebuilt before the superclass records them;
	// PB0301 is passed to every child of subGroup; any other code is ignored.
	if (code.startsWith("KD")) {
	 if (options == null) options = new ArrayList<Option>();
	 if (!options.contains(option)) {
	  options.add(option);
	  rebuildGeometry();
	  super.addOption(option, undoManager);
	 }
	} else if (code.equals("PB0301")) {
	 if (subGroup != null) {
   	Iterator<?> it = subGroup.getAllChildren();
   	while (it.hasNext()) {
    	((C)it.next()).addOption(option, undoManager);
   	}
    // Reached only when subGroup exists.
    super.addOption(option, undoManager);
   }
	}
}

/*
 * remove option
 */
@Override
public void removeOption(Option option, CompoundEdit undoManager) {
	String code = option.getCode();
	if (code.startsWith("KD")) {
		// remove option CM
	 if (options != null) {
	 	// Each list entry equal to the option is removed and followed by rebuildGeometry;
	 	// super.removeOption runs once whenever the list exists, even with no match.
	 	for (int i = 0; i < options.size(); i++) {
	  	Option _option = (Option)options.get(i);
	  	if (_option.equals(option)) {
	   	options.remove(_option);
	   	rebuildGeometry();
	  	}
	 	}
		super.removeOption(option, undoManager);
	 }
	} else if (code.equals("PB0301")) {
	 if (subGroup != null) {
   	Iterator<?> it = subGroup.getAllChildren();
   	while (it.hasNext()) {
    	((C)it.next()).removeOption(option, undoManager);
   	}
    super.removeOption(option, undoManager);
   }
 	}
}

/**
 * get shape name of a FC system
 */
@Override
public String getShapeName(int numParts)
{
	String shapeName= "BL";
	int options = getOptionFlags();
	if (options != 0) {
	 // Flags become a zero-padded binary string of at least five digits: flags 5 gives BLKD00101,
	 // and numParts 2 makes it BLKD00101_2.
	 String dot = String.format("%5s",Integer.toBinaryString(options)).replace(' ', '0'); 
	 shapeName += "KD" + dot;
	}
	if (numParts > 0) shapeName += "_" + numParts;
	return shapeName;
}

/*
 * get a list of all points
 */
@Override
public void onList(ArrayList points, int height) {
	// Each point moves in x and z by v, u or width/2 by band: above 65, below -35, or between.
	// Width 60, depth 900 give u 345, v 120, so (100, 0, 0) becomes (220, 0, 30).
	float u = (depth - (width + 150)) / 2;
	float v = (width + depth - 720) / 2;
	for (int i = 0; i < points.size(); i++) {
		Point3f p = (Point3f)points.get(i);
		float x = 0, z = 0;
		if (p.z > 65) {
			z += v;
		} else if (p.z < -35) {
			// Below -35 the other axis picks the offset: u only when that coordinate is at or
			// below -200.
			if (p.x > -200) {
				z -= v;
			} else {
				z -= u;
			}
		} else {
			z += width / 2;
		}
		if (p.x > 65) {
			x += v;
		} else if (p.x < -35) {
			if (p.z > -200) {
				x -= v;
			} else {
				x -= u;
			}
		} else {
			x += width / 2;
		}
		// transform
		p.x += x;
		p.z += z;
	}
}

/*
 * get localized name
 */
@Override
public String getLocalizedName(Locale lang) {
	// Built once and kept in cachedHash; later calls return it whatever locale they pass.
	if (cachedHash == null) {
  	// resource bundle
  	ResourceBundle r = ResourceBundle.getBundle("AT", lang);
  	StringBuilder builder = new StringBuilder();
  	// A missing bundle key stops building, and the text gathered so far is still cached.
  	try {
	  	// type details
   	builder.append(r.getString("TYPE.BL")).append('-');
	  	// BHL
	  	builder.append("BHL").append('-');
   	// W/D/D
   	builder.append((int)width);
   	builder.append('/');
   	builder.append((int)depth);
   	builder.append('/');
   	builder.append((int)depth);
   	builder.append('-');
	  	// material + secondary
	  	builder.append(r.getString("MATERIAL." + System180.materialCode(appearanceId)));
	  	if (suffix != null) {
	   	builder.append('-').append(r.getString("SUFFIX." + suffix));
   	}
	  } catch (MissingResourceException e) {
   	// ignore
	  }
	  cachedHash = builder.toString();
  }
  return cachedHash;
}

/**
 * get base key
 */
@Override
public String getBaseKey() {
	// BL, padded width, padded depth twice, material code and optional suffix, cached in
	// cachedKey.
	if (cachedKey == null) {
		StringBuilder b = new StringBuilder("BL");
		b.append(padToFourDigits(width));
		b.append(padToFourDigits(depth));
		b.append(padToFourDigits(depth));
		// material
		b.append(System180.materialCode(appearanceId));
		// add secondary
		if (suffix != null) b.append(suffix);
		// cache the key
		cachedKey = b.toString();
	}
	return cachedKey;
}

/*
 * restore state
 */
@Override
protected void restoreState(HashMap states, int mask)
{
	// After the superclass restores state, the restored option flags are reapplied so the selector
	// slots match the options.
	super.restoreState(states, type);
	long options = getOptionFlags();
	selector.applySelectionMask(options);
}
  

}
