/*
 * Models a fastener piece whose top and side shapes can each take their own material through
 * OptionFZ options, falling back to the piece's material. Adding an option drops stored options on
 * the same face, records its material in topVariant or sideVariant and refreshes appearances;
 * removing one resets that face to 0. applyFlags creates a Frame2 when none exists, resize does
 * nothing, and the two variants travel through the state map under keys 161 and 162.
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
import org.jogamp.vecmath.Point3f;

public class VV extends Fastener implements Externalizable, Sized {

	private static final long serialVersionUID = 0L;

	/**
	 * shapes[0] is the top and shapes[1] the sides; also the loop bound in applyAppearance.
	 */
	protected int childCount = 2;
	/**
	 * Null until createFrame runs.
	 */
	Frame2 frame;

	int topVariant = 0;// Material number of top wall
	int sideVariant = 0;// Material number of side walls


	/** No parameter constructor is required by <code>Externalizable</code> interface for serialization.*/
	public VV() {
		super();
	}

	public VV(float width, float height, float thickness, int color) {
		super();
		redimensioned = true;
		this.width = width;
		this.height = height;
		depth = thickness;
		material = color;
		createShapes(childCount);
		rebuildGeometry();
	}

	/** 
	 * Creates the frame and adds it to the group. 
	 */
	@Override
	public void createFrame() {
		// The frame depth is fixed at 690 whatever the piece's own depth.
		frame = new Frame2(1, width, height, 690.0f);
		frame.initialize(null);
		group.addChild(frame);
	}

	/**
	 * Stores the given command.
	 */
	public void setCommand(int material, String command, CompoundEdit edit) {
		currentCommand = command;
	}

	@Override
	public void applyFlags(int flags) {
		// A locked piece returns before a frame is made, so this path leaves it without one.
		if(locked) return;
		if(frame == null) createFrame();
		frame.applyFlags(flags);
	}		

	/**
	 * Selects this item when a command is dispatched.
	 */
	@Override
	public void handleCommand(String command, int mode, CompoundEdit edit) {
		AppearanceFactory.selectItem(this);
	}

	@Override
	public void addOption(Option option, CompoundEdit edit) {
		// Only OptionFZ options count; the list is made on first use and an option already
		// contained is ignored.
		if(!(option instanceof OptionFZ)) return;
		if(options == null) options = new ArrayList();
		if(options.contains(option)) return;
		// Remove options that share a face with the new one.
		int face = (((OptionFZ)option).flags & 0x30);
		Iterator iter = options.iterator();
		while(iter.hasNext()) {
			Object item = iter.next();
			if((item instanceof OptionFZ) && ((((OptionFZ)item).flags & face) != 0)) {
				iter.remove();
				options.remove(item);
			}
		}
		options.add(option);
		if(face == 0x10)
			topVariant = ((OptionFZ)option).material;
		if(face == 0x20)
			sideVariant = ((OptionFZ)option).material;
		// Appearances are refreshed before the superclass handles the option.
		updateAppearances();	
		super.addOption(option, edit);
	}

	@Override
	public void removeOption(Option option, CompoundEdit edit) {
		if(!(option instanceof OptionFZ)) return;
		if(options == null) return;
		// Every stored OptionFZ sharing a face bit is removed, not only the one passed in, and
		// that face falls back to the base material.
		int face = (((OptionFZ)option).flags & 0x30);
		Iterator iter = options.iterator();
		while(iter.hasNext()) {
			Object item = iter.next();
			if((item instanceof OptionFZ) && ((((OptionFZ)item).flags & face) != 0)) {
				iter.remove();
				options.remove(item);
			}
		}
		if(face == 0x10)
			topVariant = 0;
		if(face == 0x20)
			sideVariant = 0;
		updateAppearances();
		super.removeOption(option, edit);
	}

	/**
	 * Exact float comparisons; leafCode is not consulted.
	 */
	public static boolean isSpecialHeight(float h, int leafCode) {
		if((h == 180) | (h == 270) | (h == 360) | (h == 450) | (h == 540) | (h == 720))
			return true;
		else
			return false;
	}

	public static boolean isSpecialWidth(float w, int leafCode) {
		if((w == 360) | (w == 450) | (w == 540) | (w == 630) | (w == 720) | (w == 810) | (w == 900))
			return true;
		else
			return false;
	}

	/**
	 * Dimensions stay as constructed, so the cached name and code never need clearing here.
	 */
	@Override
	public void resize(float deltaWidth, float deltaHeight, float deltaDepth, CompoundEdit edit) {}

	/** Called when side/top materials are changed. */
	@Override
	public void updateAppearances() {
		String name = getGeometryName(0);	
		// A variant of 0 means use the piece's material; both shapes use the geometry name "VV".
		shapes[0].setAppearance(AppearanceFactory.getAppearance(name, (topVariant != 0) ? topVariant : material));
		shapes[1].setAppearance(AppearanceFactory.getAppearance(name, (sideVariant != 0) ? sideVariant : material));
	}

	/** Sets appearance unless the flags and the material exclude this piece. */
	@Override
	public void setAppearance(int material, int flags, CompoundEdit edit) {
		// The filter follows the same pattern as V2 and VK but keys on material bit 0x2000.
		if(((flags & 1) == 1) && (((flags & 2) == 0) || ((material & 0x2000) == 0)))
			return;
		super.setAppearance(material, flags, edit);
	}

	@Override
	public void applyAppearance(Appearance appearance, int type) {
		// A null appearance restores the per-face variants; otherwise both shapes get the same
		// one.
		if(appearance == null)
			updateAppearances();
		else
			for(int i=0; i < childCount; i++)
				shapes[i].setAppearance(appearance);
	}

	@Override
	public void adjustCoords(ArrayList coords, int leafCode) {
		// Points move by position rather than by leafCode: y beyond 60 either way and z beyond 65
		// either way are pushed out, those inside stay. Example: height 630 gives ym 90, so y 100
		// becomes 190 while y 30 stays.
		float ym = (height - 450)/2;
		float zm = (width - 270)/2;
		for(int i=0; i < coords.size(); i++) {
			Point3f p = (Point3f)coords.get(i);
			if(p.y > 60)
				p.y += ym;
			else if(p.y < -60)
				p.y -= ym;
			if(p.z > 65)
				p.z += zm;
			else if(p.z < -65)
				p.z -= zm;
		}
	}

	@Override
	public String getGeometryName(int choice) {
		// Choice 0 or less gives "VV", choice 2 gives "VV_2".
		StringBuilder b = new StringBuilder("VV");
		if(choice > 0) 
			b.append('_').append(choice);
		return b.toString();
	}

	@Override
	public String getTypeCode() {
		return "VF"; //$NON-NLS-1$
	}

	@Override
	public String getLocalizedName(Locale locale) {
		if(localizedName == null) {
			ResourceBundle res = ResourceBundle.getBundle("AT", locale);
			StringBuilder b = new StringBuilder();
			try {
				b.append(res.getString("TYPE.VV")); //$NON-NLS-1$
				b.append('-');
				b.append(getTypeCode());
				b.append('-');
				int w = (int)width;
				b.append(w);
				if(width != w) {
					b.append('.');
					int dig = (int)(width*10) - w*10;
					b.append(dig);
				}
				b.append('/');
				b.append((int)height);
				b.append('-');
				// The material key comes from System180.toCode here, while getModelCode uses
				// getMaterialCode; no suffix is added.
				b.append(res.getString("MATERIAL."+System180.toCode(material))); //$NON-NLS-1$
			} catch (MissingResourceException e)
			{/* Ignore this exception. */}
			localizedName = b.toString();
		}
		return localizedName;
	}

	/** Returns identifying code based on type, dimensions and material. */
	@Override
	public String getModelCode() {
		if(modelCode == null) {
			StringBuilder b = new StringBuilder("VV");
			b.append(dimensionCode(width));
			b.append(dimensionCode(height));
			appendCode(b, 14);
			b.append(System180.getMaterialCode(material,1));
			modelCode = b.toString();
		}
		return modelCode;
	}

	/** 
	 * Adds top and side variants to the state map of the superclass.
	 */
	@Override
	protected HashMap saveState() {
		HashMap map = super.saveState();
		// Keys 161 and 162 are autoboxed to Integer, which is what the instanceof checks in
		// loadState expect.
		map.put(161, topVariant);
		map.put(162, sideVariant);
		return map;
	}

	/** Restores top and side variants, then the rest of the state. */
	@Override
	protected void loadState(HashMap state,int defChildCount) {
		Object value;
		// An absent or non-Integer entry leaves the variant unchanged.
		if((value=state.get(161)) instanceof Integer)
			topVariant = ((Integer)value).intValue();
		if((value=state.get(162)) instanceof Integer)
			sideVariant = ((Integer)value).intValue();
		// At least two children are requested even when the caller asks for fewer.
		super.loadState(state, Math.max(defChildCount, childCount));
	}

}
