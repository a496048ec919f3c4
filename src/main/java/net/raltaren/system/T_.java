/*
 * Models a component whose type bits (E or D type, V/O/U/M variant, left or right side, grip bits)
 * and option list decide its 3D geometry, price, keys and labels. Options arrive through
 * addOption, addFaceOptions, addGripChild and setNumberOption. Each add or remove clears the
 * cached key and cachedLabel, so getPrefix and getLocalizedName rebuild them on the next call.
 * refreshAllGeometries rebuilds shapes 0, 1 and 2 in place from named factory geometries.
 * createGeometry runs the same option scan and returns one shape's pieces as an array instead.
 * typeFlags and thickness are kept in the state map under keys 32 and 38.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.vecmath.Point3f;

public class T_ extends Component2 implements Externalizable
{
	private static final long serialVersionUID = 0;
	/**
	 * Base bits for getGeometryFlags; 4096 is 0x1000.
	 */
	private int baseFlags = 4096;
	/**
	 * Passed to initGroups and, in restoreState, to the superclass in place of the version
	 * argument.
	 */
	protected int version = 3;
	
	/**
	 * getPrefix and getLocalizedName write E when this bit is set and D otherwise. A D-type
	 * component with a side bit gets 9 extra units on the opposite z edge, in both
	 * applyCoordinateList and addGripChild.
	 */
	public static final int FLAG_E_TYPE = 0x1000;
	public static final int FLAG_D_TYPE = 0x2000;
	
	/**
	 * Variant bits, tested in the order V, O, U with M as the fallback, so only the first set bit
	 * counts in the name.
	 */
	public static final int FLAG_V	= 0x100;
	public static final int FLAG_O	= 0x200;
	public static final int FLAG_M	= 0x400;
	public static final int FLAG_U	= 0x800;
	
	/**
	 * Side bits. Most expressions test FLAG_LEFT first, so a value with neither bit is treated as
	 * right (for example "81" geometry names and "R" in the prefix).
	 */
	public static final int FLAG_LEFT	= 0x40;
	public static final int FLAG_RIGHT	= 0x80;
	
	/**
	 * Holds the type, variant and side bits plus the four low grip bits, which getPrefix and
	 * getLocalizedName test with the mask 0xF.
	 */
	protected int typeFlags;
	/**
	 * The grip bits also serve as the face mask in addFaceOptions and as the type stored in
	 * OptionT3 and OpeningEntry.
	 */
	public static final int GRIP_UP		= 1;
	public static final int GRIP_OUT	= 1 << 1;
	public static final int GRIP_LEFT	= 1 << 2;
	public static final int GRIP_RIGHT	= 1 << 3;

	/**
	 * Besides its own role, it sets the vertical grip position: height/2 - (height - thickness)
	 * equals thickness - height/2, so height 2000 with thickness 1050 gives 50.
	 */
	protected float thickness;
	
	
	/**
	 * Public no-argument constructor, which Externalizable needs to recreate an instance; it sets
	 * no size or type.
	 */
	public T_(){}

	/**
	 * initGroups runs only after the size, type, thickness and appearance fields are assigned.
	 */
	public T_(float width, float height, int type, float thickness, int appearanceCode){
		locked = true;
		
		this.width = width;
		this.height = height;
		typeFlags = type;
		this.thickness = thickness;
		this.appearanceCode = appearanceCode;

		initGroups(version);
	}
	
	
	/**
	 * Adds one OptionT3 per requested side. An E-type component accepts either side, while a
	 * D-type one accepts only the side matching its own side bit. For example, a D-type left
	 * component given GRIP_LEFT | GRIP_RIGHT gets only the left option.
	 */
	public void addFaceOptions(int face, float height, CompoundEdit edit)
	{
		if(((face & GRIP_LEFT) != 0) & ((((typeFlags & FLAG_E_TYPE) != 0) | ((typeFlags & FLAG_LEFT) != 0)))){
			addOption(new OptionT3(GRIP_LEFT, height), edit);
		}
		if(((face & GRIP_RIGHT) != 0) & ((((typeFlags & FLAG_E_TYPE) != 0) | ((typeFlags & FLAG_RIGHT) != 0)))){
			addOption(new OptionT3(GRIP_RIGHT, height), edit);
		}
	}
	
	
	/**
	 * Reads option letters from the text after the last ":X". The +1 keeps the X, and without ":X"
	 * the whole cmd is used. With cmd "abc:XPAH3", options is "XPAH3": P adds OptionT1, A adds a
	 * number option "01", and characters 3 to 4 give grip "H3". Fewer than five characters makes
	 * substring throw.
	 */
	public void addGripChild(String cmd, CompoundEdit edit)
	{
		String options = cmd.substring(cmd.lastIndexOf(":X") + 1);
		
		// prepare Mailslot (MS)
		boolean mailslot = options.indexOf("P") != -1;
		if(mailslot){
			addOption(new OptionT1(), edit);
		}
		
		// prepare Numbering (NR)
		boolean numbering = options.indexOf("A") != -1;
		if(numbering){
			addOption(new OptionNR(thickness, "01"), edit);
		}
		
		String grip = options.substring(3, 5);
		// Rebuilds the geometry so the options added above appear before the child is attached.
		refreshAllGeometries();

		// The child takes the side opposite this component's own side and keeps its E or D type. A
		// left E-type component yields FLAG_RIGHT | FLAG_E_TYPE.
		int gType = ((typeFlags & FLAG_LEFT)!= 0 ? FLAG_RIGHT : FLAG_LEFT)
					| (((typeFlags & FLAG_E_TYPE) != 0) ? FLAG_E_TYPE : FLAG_D_TYPE);

		Component2 part = null;
		// An unknown grip code leaves part null, and nothing is added. Only the H3 branch also
		// applies the global "LK" command.
		if(grip.equals("H2")){
			part = new H2(100F, gType);
		} else if(grip.equals("H3")){
			part = new H3(100F, gType);
			String cmdLK = bi.getGlobal("LK");
			((H3)part).apply(cmdLK, 0, edit);
		} else if(grip.equals("H4")){
			part = new H4(100F, gType);
		} else if(grip.equals("H5")){
			part = new H5(100F, gType);
		}
		
		if(part != null){
			// Same 9-unit D-type widening that applyCoordinateList adds to zL and zR.
			float dl = ((typeFlags & FLAG_D_TYPE) != 0 && (typeFlags & FLAG_RIGHT) != 0) ? 9 : 0;
			float dr = ((typeFlags & FLAG_D_TYPE) != 0 && (typeFlags & FLAG_LEFT) != 0) ? 9 : 0;
			float gH = height/2 - (height - thickness);
			
			// The child sits on the z edge of its side, so a left component places it at width/2 +
			// dr.
			if((gType & FLAG_LEFT) != 0){
				part.setTranslation(0, gH, -(width/2+dl));
			} else if((gType & FLAG_RIGHT) != 0){
				part.setTranslation(0, gH, width/2+dr);
			}
			addC(part, edit);
		}
	}


	@Override
	public void addOption(Option option, CompoundEdit edit)
	{
		 // "PB0301" is not stored here. It is passed to every child, and nothing happens when
		 // childGroup is null.
		 String id = option.getId();
		 if(id.equals("PB0301")){
			 if(childGroup != null){
				 Iterator iter = childGroup.getAllChildren();
				while(iter.hasNext()){
					Component2 part = (Component2)iter.next();
					part.addOption(option, edit);
				}
			 }
			 return;
		 }

		if(options == null) options = new ArrayList();
		// Duplicates by equals are ignored, and then super.addOption is not called either; a new
		// option clears both caches.
		if(!options.contains(option)){
			options.add(option);
			key = null;
			cachedLabel = null;
			 super.addOption(option, edit);
		}
	}


	@Override
	public void removeOption(Option option, CompoundEdit edit)
	{
		// "PB0301" is forwarded to the children only when childGroup exists. Otherwise it falls
		// through and is removed from this component's own list.
		if(childGroup != null){
			 String id = option.getId();
			 if(id.equals("PB0301")){
				Component2 part = null;
				Iterator iter = childGroup.getAllChildren();
				while(iter.hasNext()){
					part = (Component2)iter.next();
					part.removeOption(option, edit);
				}
				return;
			 }
		}
		
		
		// With no option list the method returns before super.removeOption. Otherwise super is
		// called whether or not anything matched.
		if(options == null) return;
		for(int i=0; i<options.size(); i++){
			Option o = options.get(i);
			if(o.equals(option)){
				options.remove(o);
				key = null;
				cachedLabel = null;
			}
		}
		super.removeOption(option, edit);
	}

	
	/**
	 * Shape 0 takes the material appearance for appearanceCode. Every other non-null shape gets
	 * the default appearance.
	 */
	@Override
	public void resetAppearance()
	{
		int count = shapes.length;
		
		if(shapes.length > 0){
			shapes[0].setAppearance(AppearanceFactory.getAppearance("T", appearanceCode));
		} 
		
		for (int i=1; i<count; i++) {
			if(shapes[i] != null) shapes[i].setAppearance(AppearanceFactory.defaultAppearance);
		}
}


	@Override
	public void setAppearance(int code, int depth, CompoundEdit edit)
	{
		// Ignores the call when depth bit 1 is set and either depth bit 2 is clear or code has
		// none of the bits in 0xE. Depth 1 is always ignored. Depth 3 with code 4 passes, while
		// depth 3 with code 1 is ignored.
		if(((depth & 1) == 1)
			&& (((depth & 2) == 0) || ((code & 0xE) == 0))
			){
			return;
		}
		super.setAppearance(code, depth, edit);
	}


	public void setNumberOption(String num, CompoundEdit edit)
	{
		// Removes any stored option equal to the new one before adding it, so addOption does not
		// drop it as a duplicate. A null num only removes, and geometry is rebuilt on both paths.
		OptionNR option = new OptionNR(thickness, num);
		removeOption(option, edit);

		if(num != null) addOption(option, edit);

		refreshAllGeometries();
	}
	
	
	/**
	 * Pairs an OptionT3 type with its vertical offset. After sorting, the entry with the lowest
	 * offset drives the opening geometry and the extra hangers.
	 */
	private class OpeningEntry
	{
		int flags;
		float offset;
		
		public OpeningEntry(int flags, float offset)
		{
			this.flags = flags;
			this.offset = offset;
		}
		
		/**
		 * Sorts the given list in place by offset, in ascending order.
		 */
		public void sort(ArrayList list, int mode)
		{
			Collections.sort(list, new ModeComparator(mode));
		}
		
		
		@Override
		public String toString()
		{
			return "{" + Integer.toHexString(flags) + ", " + offset + "}";
		}
		
		
		public class ModeComparator implements Comparator
		{
			public static final int MODE_FIRST = 1;
			public static final int MODE_SECOND = 1 << 1;
			
			int mode;

			public ModeComparator(int mode)
			{
				this.mode = mode;
			}

			@Override
			public int compare(Object o1, Object o2)
			{
				int compare = 0;

				// Pairs that are not both OpeningEntry compare as equal. Float.compare gives
				// ascending order and places NaN last.
				if((o1 instanceof OpeningEntry) && (o2 instanceof OpeningEntry)){
					return Float.compare(((OpeningEntry)o1).offset, ((OpeningEntry)o2).offset);
				}
				return compare;
			}
		}
	}


	/**
	 * Stretches a template coordinate list in place. Bit 1 moves points beyond ±zT outward in z;
	 * bit 8 sets zT to 15, otherwise it is 180. Bit 2 moves points above y 60 up and below y -60
	 * down by defaults from height. Bit 0x20 (top) or 0x10 (bottom) takes the offset from code >>
	 * 16 instead.
	 */
	@Override
	public void applyCoordinateList(ArrayList coordList, int code) 
	{
		float yT = 0;
		if((code & 0x20) != 0){
			// Arithmetic shift, so a negative value packed into the high bits gives a negative
			// offset.
			yT = code >> 16;
		} else {
			// Default: half of the height beyond 270. Height 2000 gives 865, or 874 with FLAG_U.
			yT = (height - 270) / 2;
			if((typeFlags & FLAG_U) != 0){
				yT += 9;
			}
		}
		
		float yB = 0;
		if((code & 0x10) != 0){
			yB = code >> 16;
		} else if((code & 2) != 0){
			yB = (height - 270) / 2;
			if((typeFlags & FLAG_O) != 0){
				yB += 9;
			}
		}
		
		float yG = 0;
		if((code & 0x100) != 0){
			yG = height/2 - (height - thickness);
		}
		
		// Width 600 gives 30 per side, plus 9 on the side opposite a D-type component's own side.
		float zL = (width - 540) / 2;
		if(((typeFlags & FLAG_D_TYPE) != 0)
			&& ((typeFlags & FLAG_RIGHT) != 0)
			){
			zL += 9;
		}
		
		float zR = (width - 540) / 2;
		if(((typeFlags & FLAG_D_TYPE) != 0)
			&& ((typeFlags & FLAG_LEFT) != 0)
			){
			zR += 9;
		}

		float zT = (code & 8) != 0 ? 15 : 180;
		
		for(int i=0; i<coordList.size(); i++){
			Point3f point = (Point3f)coordList.get(i);

			// Example code 0x1019 | 585 << 16: bits 1, 8 and 0x10 are set, so bottom points drop
			// 585 and points beyond ±15 in z spread out. Top points stay put, since bits 2 and
			// 0x20 are clear. 0x1039 adds 0x20, which moves the top by the same packed value.
			if((((code & 2) != 0) | ((code & 0x20) != 0))
				&& (point.y > 60)
			){
				point.y += yT;
			}
			if((((code & 2) != 0) | ((code & 0x10) != 0))
				&& (point.y < -60)
			){
				point.y -= yB;
			}
			
			if((code & 1) != 0){
				if(point.z > zT){
					point.z += zR;
				} else if(point.z < -zT){
					point.z -= zL;
				}
			}
		}
	}

	
	/**
	 * Scans the options: OptionT1 types are ORed into flags, the last OptionNR text wins, and each
	 * OptionT3 becomes an entry. Shapes 0 and 1 are then cleared and refilled with named pieces,
	 * each fetched plain for shape 0 and with "_1" for shape 1. Digits follow, then shape 2 is
	 * cleared and hangers are added. resetAppearance runs last so the new geometries get their
	 * appearances.
	 */
	@Override
	public void refreshAllGeometries()
	{
		int flags = 0;
		boolean hasAK = false;
		ArrayList entries = new ArrayList();
		String number = null;
		if(options != null){
			for(int i=0; i<options.size(); i++){
				Option option = options.get(i);
				
				if(option instanceof OptionT1){
					flags |= ((OptionT1)option).type;
				} else if(option instanceof OptionNR){
						number = ((OptionNR)option).text;
				} else if(option instanceof OptionT3){
					entries.add(new OpeningEntry(((OptionT3)option).type, ((OptionT3)option).offsetY));
					hasAK = true;
				}
			}
		}
		// The OpeningEntry built here serves only to reach the sort; its own values are not added
		// to the list.
		if(hasAK){
			OpeningEntry entry = new OpeningEntry((typeFlags & FLAG_LEFT) != 0 ? GRIP_RIGHT : GRIP_LEFT,
				thickness);
			entry.sort(entries, OpeningEntry.ModeComparator.MODE_FIRST);
		}
		
		shapes[0].removeAllGeometries();
		Geometry geometry;
		shapes[1].removeAllGeometries();


		StringBuilder name = new StringBuilder("T0");
		// O wins over E, and E wins over the side, so an O-variant left component still uses
		// "T001".
		name.append((typeFlags & FLAG_O) != 0 ? "01"
				: (typeFlags & FLAG_E_TYPE) != 0 ? "C1"
						: (typeFlags & FLAG_LEFT) != 0 ? "41" : "81");
		geometry = AppearanceFactory.getGeometry(name.toString(), 3, this);
		shapes[0].addGeometry(geometry);
		name.append("_1");
		geometry = AppearanceFactory.getGeometry(name.toString(), 3, this);
		shapes[1].addGeometry(geometry);
		
		
		name.delete(0, name.length());
		// T1 is chosen when an OptionT1 contributed bit 0x100.
		name.append((flags & 0x100) != 0 ? "T1" : "T0");
		name.append((typeFlags & FLAG_U) != 0 ? "02"
				: (typeFlags & FLAG_E_TYPE) != 0 ? "C2"
						: (typeFlags & FLAG_LEFT) != 0 ? "42" : "82");
		geometry = AppearanceFactory.getGeometry(name.toString(), 3, this);
		shapes[0].addGeometry(geometry);
		name.append("_1");
		geometry = AppearanceFactory.getGeometry(name.toString(), 3, this);
		shapes[1].addGeometry(geometry);


		if(hasAK){
			float entry = ((OpeningEntry)entries.get(0)).offset;
			
			name.delete(0, name.length());
			name.append((typeFlags & FLAG_E_TYPE) != 0 ? "TC00"
					: (typeFlags & FLAG_LEFT) != 0 ? "T400" : "T800");
			// Shift binds tighter than |. An entry of 720 packs 585 into the high 16 bits, which
			// is the bottom offset in applyCoordinateList's layout.
			flags = 0x1019 | (int)(entry - 135) << 16;
			geometry = AppearanceFactory.getGeometry(name.toString(), flags, this);
			Geometry clone = (Geometry)geometry.cloneNodeComponent(false);
			// The translation is applied to a clone, not to the object the factory returned.
			translateGeometry(clone, 0, entry - height/2, 0);
			shapes[0].addGeometry(clone);
			name.append("_1");
			geometry = AppearanceFactory.getGeometry(name.toString(), flags, this);
			clone = (Geometry)geometry.cloneNodeComponent(false);
			translateGeometry(clone, 0, entry - height/2, 0);
			shapes[1].addGeometry(clone);
			
			
			name.delete(0, name.length());
			name.append((typeFlags & FLAG_LEFT) != 0 ? "T080" : "T040");
			// The remaining height is split in two. Height 2000 with entry 720 gives (2000 - 720 -
			// 270) / 2 = 505, packed for both the top and bottom offsets.
			flags = 0x1039 | (int)((height - entry - 270)/2) << 16;
			geometry = AppearanceFactory.getGeometry(name.toString(), flags, this);
			clone = (Geometry)geometry.cloneNodeComponent(false);
			translateGeometry(clone, 0, thickness - height/2, 0);
			shapes[0].addGeometry(clone);
			name.append("_1");
			geometry = AppearanceFactory.getGeometry(name.toString(), flags, this);
			clone = (Geometry)geometry.cloneNodeComponent(false);
			translateGeometry(clone, 0, thickness - height/2, 0);
			shapes[1].addGeometry(clone);
		} else {
			name.delete(0, name.length());
			name.append((typeFlags & FLAG_LEFT) != 0 ? "T080" : "T040");
			// Without entries the code is 11 (0xB): z stretch, narrow threshold and default top
			// and bottom stretch.
			geometry = AppearanceFactory.getGeometry(name.toString(), 11, this);
			shapes[0].addGeometry(geometry);
			name.append("_1");
			geometry = AppearanceFactory.getGeometry(name.toString(), 11, this);
			shapes[1].addGeometry(geometry);
		}
		
		
		// Must run after shapes 0 and 1 are cleared above, since it appends to them.
		buildNumberGeometry(number);
		
		
		shapes[2].removeAllGeometries();

		float entry = 0;
		if(hasAK){
			entry = ((OpeningEntry)entries.get(0)).offset;
		}
		// Each side bit adds hangers 90 in from the top and bottom edges, 30 in from its z edge.
		// Both sides get them when both bits are set, and neither side when neither is. Height
		// 2000 gives y = ±910. An entry of exactly 720 adds one at -1000 + 630 = -370, and height
		// - entry of exactly 720 adds one at 370.
		float hh = height/2;
		if((typeFlags & FLAG_LEFT) != 0){
			float zT = -width/2+30;
			Geometry hanger = AppearanceFactory.getGeometry("HNG_L", 0, this);
			Geometry clone = (Geometry)hanger.cloneNodeComponent(false);
			translateGeometry(clone, 0, hh - 90, zT);
			shapes[2].addGeometry(clone);
			clone = (Geometry)hanger.cloneNodeComponent(false);
			translateGeometry(clone, 0, -hh + 90, zT);
			shapes[2].addGeometry(clone);
			if(entry == 720){
				clone = (Geometry)hanger.cloneNodeComponent(false);
				translateGeometry(clone, 0, -hh + 720 - 90, zT);
				shapes[2].addGeometry(clone);
			}
			if(height - entry == 720){
				clone = (Geometry)hanger.cloneNodeComponent(false);
				translateGeometry(clone, 0, hh - 720 + 90, zT);
				shapes[2].addGeometry(clone);
			}
		}
		
		if((typeFlags & FLAG_RIGHT) != 0){
			float zT = width/2-30;
			Geometry hanger = AppearanceFactory.getGeometry("HNG_R", 0, this);
			Geometry clone = (Geometry)hanger.cloneNodeComponent(false);
			translateGeometry(clone, 0, hh - 90, zT);
			shapes[2].addGeometry(clone);
			clone = (Geometry)hanger.cloneNodeComponent(false);
			translateGeometry(clone, 0, -hh + 90, zT);
			shapes[2].addGeometry(clone);
			if(entry == 720){
				clone = (Geometry)hanger.cloneNodeComponent(false);
				translateGeometry(clone, 0, -hh + 720 - 90, zT);
				shapes[2].addGeometry(clone);
			}
			if(height - entry == 720){
				clone = (Geometry)hanger.cloneNodeComponent(false);
				translateGeometry(clone, 0, hh - 720 + 90, zT);
				shapes[2].addGeometry(clone);
			}
		}


		resetAppearance();
	}
	
	
	/**
	 * Builds the same pieces as refreshAllGeometries but returns only those of shape no. It
	 * returns null for shape 2 and when no exceeds shapes.length. Unlike refreshAllGeometries, it
	 * picks T1 from bit 0x100 of code and ORs the low bits into getDefaultGeometryFlags.
	 */
	@Override
	public Geometry[] createGeometry(int no, int code)
	{
		System.out.println(this + ".getQuadGeometryArrays(" + no + ", 0x" + Integer.toHexString(code) + ")");

		if((shapes == null) || (no > shapes.length)){
			return null;
		}
		if(no == 2){
			return null;
		}
		
		int count;
		int idx;
		int flags;
		Geometry geometry;
		StringBuilder name;
		
		
		flags = 0;
		boolean hasAK = false;
		ArrayList entries = new ArrayList();
		String number = null;
		if(options != null){
			for(int i=0; i<options.size(); i++){
				Option option = options.get(i);
				
				if(option instanceof OptionT1){
					flags |= ((OptionT1)option).type;
				} else if(option instanceof OptionNR){
					number = ((OptionNR)option).text;
				} else if(option instanceof OptionT3){
					entries.add(new OpeningEntry(((OptionT3)option).type, ((OptionT3)option).offsetY));
					hasAK = true;
				}
			}
		}
		if(hasAK){
			OpeningEntry entry = new OpeningEntry((typeFlags & FLAG_LEFT) != 0 ? GRIP_RIGHT : GRIP_LEFT,
					thickness);
			entry.sort(entries, OpeningEntry.ModeComparator.MODE_FIRST);
		}
		
		
		idx = 0;
		
		
		Geometry[] numberGeos = buildNumberGeometries(number, no);
		
		// Three base slots, one more when entries exist, and then the number pieces. Without
		// entries, slots 0 to 2 are filled and the digits start at 3; with entries, they start at
		// 4.
		count	= 2 + 1;
		count	= hasAK ? count + 1 : count;
		count	+= numberGeos.length;
		
		Geometry[] geos = new Geometry[count];
		
		name = new StringBuilder("T0");
		name.append((typeFlags & FLAG_O) != 0 ? "01"
				: (typeFlags & FLAG_E_TYPE) != 0 ? "C1"
						: (typeFlags & FLAG_LEFT) != 0 ? "41" : "81");
		int quadGeoFlags = getDefaultGeometryFlags();
		flags = quadGeoFlags | 3;
		// For a shape number other than 0 or 1, these slots stay null.
		if(no == 0) geos[idx] = AppearanceFactory.getGeometry(name.toString(), flags, this);
		if(no == 1){
			name.append("_1");
			geos[idx] = AppearanceFactory.getGeometry(name.toString(), flags, this);
		}
		idx++;
		
		
		name.delete(0, name.length());
		name.append((code & 0x100) != 0 ? "T1" : "T0");
		name.append((typeFlags & FLAG_U) != 0 ? "02"
				: (typeFlags & FLAG_E_TYPE) != 0 ? "C2"
						: (typeFlags & FLAG_LEFT) != 0 ? "42" : "82");
		if(no == 0) geos[idx] = AppearanceFactory.getGeometry(name.toString(), flags, this);
		if(no == 1){
			name.append("_1");
			geos[idx] = AppearanceFactory.getGeometry(name.toString(), flags, this);
		}
		idx++;


		if(hasAK){
			float entry = ((OpeningEntry)entries.get(0)).offset;
			
			name.delete(0, name.length());
			name.append((typeFlags & FLAG_E_TYPE) != 0 ? "TC00"
					: (typeFlags & FLAG_LEFT) != 0 ? "T400" : "T800");
			flags = quadGeoFlags | 0x19 | (int)(entry - 135) << 16;
			if(no == 0){
				geometry = AppearanceFactory.getGeometry(name.toString(), flags, this);
				Geometry clone = (Geometry)geometry.cloneNodeComponent(false);
				translateGeometry(clone, 0, entry - height/2, 0);
				geos[idx] = clone;
			}
			if(no == 1){
				name.append("_1");
				geometry = AppearanceFactory.getGeometry(name.toString(), flags, this);
				Geometry clone = (Geometry)geometry.cloneNodeComponent(false);
				translateGeometry(clone, 0, entry - height/2, 0);
				geos[idx] = clone;
			}
			idx++;
			
			name.delete(0, name.length());
			name.append((typeFlags & FLAG_LEFT) != 0 ? "T080" : "T040");
			flags = quadGeoFlags | 0x39 | (int)((height - entry - 270)/2) << 16;
			if(no == 0){
				geometry = AppearanceFactory.getGeometry(name.toString(), flags, this);
				Geometry clone = (Geometry)geometry.cloneNodeComponent(false);
				translateGeometry(clone, 0, thickness - height/2, 0);
				geos[idx] = clone;
			}
			if(no == 1){
				name.append("_1");
				geometry = AppearanceFactory.getGeometry(name.toString(), flags, this);
				Geometry clone = (Geometry)geometry.cloneNodeComponent(false);
				translateGeometry(clone, 0, thickness - height/2, 0);
				geos[idx] = clone;
			}
		} else {
			name.delete(0, name.length());
			name.append((typeFlags & FLAG_LEFT) != 0 ? "T080" : "T040");
			
			flags = quadGeoFlags | 0xB;
			if(no == 0) geos[idx] = AppearanceFactory.getGeometry(name.toString(), flags, this);
			if(no == 1){
				name.append("_1");
				geos[idx] = AppearanceFactory.getGeometry(name.toString(), flags, this);
			}
		}
		// Runs on both branches, so the opening branch ends with idx at 4 and the plain branch at
		// 3.
		idx++;
		
		for(int i = 0; i < numberGeos.length; i++){
			geos[idx++] = numberGeos[i];
		}

		return geos;
	}
	
	
	/**
	 * Gives the advance of one character in z. At height 30, digits and letters have entries, and
	 * any other character returns the height itself. Other heights list letters only and return
	 * 38.2 for anything else. Both callers pass 30.
	 */
	private static float getCharWidth(char c, int height)
	{
		if(height == 30){
			if(c == '0') return 22.4F;
			if(c == '1') return 20.6F;
			if(c == '2') return 22.4F;
			if(c == '3') return 22.3F;
			if(c == '4') return 22.4F;
			if(c == '5') return 22.4F;
			if(c == '6') return 22.4F;
			if(c == '7') return 22.4F;
			if(c == '8') return 22.4F;
			if(c == '9') return 22.4F;
			if(c == 'A') return 28.6F;
			if(c == 'B') return 29.0F;
			if(c == 'C') return 29.8F;
			if(c == 'D') return 30.4F;
			if(c == 'E') return 26.7F;
			if(c == 'F') return 24.8F;
			if(c == 'G') return 30.1F;
			if(c == 'H') return 29.8F;
			if(c == 'I') return 11.9F;
			if(c == 'J') return 21.3F;
			if(c == 'K') return 30.6F;
			if(c == 'L') return 24.9F;
			if(c == 'M') return 36.5F;
			if(c == 'N') return 29.8F;
			if(c == 'O') return 31.3F;
			if(c == 'P') return 27.6F;
			if(c == 'Q') return 31.3F;
			if(c == 'R') return 29.7F;
			if(c == 'S') return 26.1F;
			if(c == 'T') return 24.6F;
			if(c == 'U') return 29.8F;
			if(c == 'V') return 27.3F;
			if(c == 'W') return 39.0F;
			if(c == 'X') return 27.9F;
			if(c == 'Y') return 28.3F;
			if(c == 'Z') return 26.1F;
			return height;
		} else {
			if(c == 'A') return 49.0F;
			if(c == 'B') return 49.0F;
			if(c == 'C') return 49.0F;
			if(c == 'D') return 52.0F;
			if(c == 'E') return 45.6F;
			if(c == 'F') return 42.4F;
			if(c == 'G') return 51.5F;
			if(c == 'H') return 50.9F;
			if(c == 'I') return 20.3F;
			if(c == 'J') return 36.3F;
			if(c == 'K') return 52.2F;
			if(c == 'L') return 42.5F;
			if(c == 'M') return 62.3F;
			if(c == 'N') return 50.9F;
			if(c == 'O') return 53.5F;
			if(c == 'P') return 47.2F;
			if(c == 'Q') return 53.5F;
			if(c == 'R') return 50.7F;
			if(c == 'S') return 44.5F;
			if(c == 'T') return 42.0F;
			if(c == 'U') return 51.0F;
			if(c == 'V') return 45.3F;
			if(c == 'W') return 64.9F;
			if(c == 'X') return 47.8F;
			if(c == 'Y') return 47.8F;
			if(c == 'Z') return 44.5F;
		}
		return 38.2F;
	}
	
	
	/**
	 * The first character comes from all 36 symbols. The next two use max 9, so they are digits
	 * only, for example "K37". Each index is printed.
	 */
	private String generateRandomCode()
	{
		String abc = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		int min = 0;
		int max = abc.length()-1;
		int i = (int)(Math.random()*(max-min+1))+min;
		System.out.println("i:" + i);

		StringBuilder builder = new StringBuilder();
		builder.append(abc.charAt(i));
		
		max = 9;
		i = (int)(Math.random()*(max-min+1))+min;
		System.out.println("i:" + i);
		builder.append(abc.charAt(i));
		
		i = (int)(Math.random()*(max-min+1))+min;
		System.out.println("i:" + i);
		builder.append(abc.charAt(i));
		
		return builder.toString();
	}


	/**
	 * Lays the number's characters along z on shapes 0 and 1. With the right bit, they start 30
	 * plus 31 (D type) or 40 (E type) inside the negative edge and advance by character width.
	 * Otherwise they start the same distance inside the positive edge and are placed
	 * last-to-first, stepping left before each one. Width 600, E type, right side, "01": '0' at
	 * -230 and '1' at -207.6, ending at -187.0.
	 */
	private void buildNumberGeometry(String number)
	{
		int n = number == null ? 0 : number.length();
		float zT;
		float dy = height/2 - (height - thickness);
		float zC;

		int s = 30;
		
		if((typeFlags & FLAG_RIGHT) != 0){
			zT = -width/2 + s;
			zT += (typeFlags & FLAG_D_TYPE) != 0 ? 31 : 40;
			zC = zT;
			for(int i = 0; i < n; i++){
				String num = number.substring(i, i+1);
				shapes[0].addGeometry(buildDigitGeometry(0, num, dy, zT));
				shapes[1].addGeometry(buildDigitGeometry(1, num, dy, zT));
				zT += getCharWidth(num.charAt(0), s);
			}
		} else {
			zT = width/2 - s;
			zT -= (typeFlags & FLAG_D_TYPE) != 0 ? 31 : 40;
			zC = zT;
			for(int i = n-1; i >= 0; i--){
				String num = number.substring(i, i+1);
				zT -= getCharWidth(num.charAt(0), s);
				shapes[0].addGeometry(buildDigitGeometry(0, num, dy, zT));
				shapes[1].addGeometry(buildDigitGeometry(1, num, dy, zT));
            }
		}
		
		
		// One quad at x = -13, 60 units tall around dy, is added to shape 0 only. It spans from
		// the end of the text to 175 units past the start, so a null number still gives a 175-unit
		// quad. In the other branch, the reversed vertex order keeps the winding, and thus the
		// generated normal, facing the same way.
		QuadArray quadArray = new QuadArray(4, QuadArray.COORDINATES);
		float yA = dy + 30;
		float zA = -13;
		float zD = (typeFlags & FLAG_RIGHT) != 0 ? zC+175 : zC-175;
		if((typeFlags & FLAG_RIGHT) != 0){
			Point3f point = new Point3f(zA, yA-60, zT);
			quadArray.setCoordinate(0, point);
			point.set(zA, yA-60, zD);
			quadArray.setCoordinate(1, point);
			point.set(zA, yA, zD);
			quadArray.setCoordinate(2, point);
			point.set(zA, yA, zT);
			quadArray.setCoordinate(3, point);
		} else {
			Point3f point = new Point3f(zA, yA-60, zT);
			quadArray.setCoordinate(3, point);
			point.set(zA, yA-60, zD);
			quadArray.setCoordinate(2, point);
			point.set(zA, yA, zD);
			quadArray.setCoordinate(1, point);
			point.set(zA, yA, zT);
			quadArray.setCoordinate(0, point);
		}
		
		NormalGenerator normals = new NormalGenerator();
		GeometryInfo info = new GeometryInfo(quadArray);
		normals.generateNormals(info);
		// The capabilities let the geometry be picked and have its coordinates and vertex count
		// read once live.
		Geometry geometry = info.getGeometryArray(false, false, false);
		geometry.setCapability(Geometry.ALLOW_INTERSECT);
		geometry.setCapability(GeometryArray.ALLOW_COORDINATE_READ);
		geometry.setCapability(GeometryArray.ALLOW_COUNT_READ);
		
		shapes[0].addGeometry(geometry);
	}
	
	
	private Geometry[] buildNumberGeometries(String number, int shapeNo)
	{
		int n = number == null ? 0 : number.length();
		// Shape 0 gets one extra slot at the end for the quad. For any other shape number, the
		// digit slots are null.
		int j = shapeNo == 0 ? n + 1 : n;
		Geometry[] geos = new Geometry[j];
		
		float zT;
		float dy = height/2 - (height - thickness);
		float zC;

		int s = 30;
		int idx = 0;
		
		if((typeFlags & FLAG_RIGHT) != 0){
			zT = -width/2 + s;
			zT += (typeFlags & FLAG_D_TYPE) != 0 ? 31 : 40;
			zC = zT;
			for(int i = 0; i < n; i++){
				String num = number.substring(i, i+1);
				geos[idx++] = buildDigitGeometry(shapeNo, num, dy, zT);
				zT += getCharWidth(num.charAt(0), s);
			}
		} else {
			zT = width/2 - s;
			zT -= (typeFlags & FLAG_D_TYPE) != 0 ? 31 : 40;
			zC = zT;
			for(int i = n-1; i >= 0; i--){
				String num = number.substring(i, i+1);
				zT -= getCharWidth(num.charAt(0), s);
				geos[idx++] = buildDigitGeometry(shapeNo, num, dy, zT);
			}
		}
		
		
		if(shapeNo == 0){
			QuadArray quadArray = new QuadArray(4, QuadArray.COORDINATES);
			float yA = dy + 30;
			float zA = -13;
			float zD = (typeFlags & FLAG_RIGHT) != 0 ? zC+175 : zC-175;
			if((typeFlags & FLAG_RIGHT) != 0){
				Point3f point = new Point3f(zA, yA-60, zT);
				quadArray.setCoordinate(0, point);
				point.set(zA, yA-60, zD);
				quadArray.setCoordinate(1, point);
				point.set(zA, yA, zD);
				quadArray.setCoordinate(2, point);
				point.set(zA, yA, zT);
				quadArray.setCoordinate(3, point);
			} else {
				Point3f point = new Point3f(zA, yA-60, zT);
				quadArray.setCoordinate(3, point);
				point.set(zA, yA-60, zD);
				quadArray.setCoordinate(2, point);
				point.set(zA, yA, zD);
				quadArray.setCoordinate(1, point);
				point.set(zA, yA, zT);
				quadArray.setCoordinate(0, point);
			}
			
			NormalGenerator normals = new NormalGenerator();
			GeometryInfo info = new GeometryInfo(quadArray);
			normals.generateNormals(info);
			Geometry geometry = info.getGeometryArray(false, false, false);
			geometry.setCapability(Geometry.ALLOW_INTERSECT);
			geometry.setCapability(GeometryArray.ALLOW_COORDINATE_READ);
			geometry.setCapability(GeometryArray.ALLOW_COUNT_READ);

			geos[idx] = geometry;
		}
		
		return geos;
	}
	

	/**
	 * Fetches the character's piece by name, with "_1" for shape 1, and moves a clone by (0, y,
	 * z). Other shape numbers return null.
	 */
	private Geometry buildDigitGeometry(int shapeNo, String num, float y, float z)
	{
		Geometry geometry = null;
		if(shapeNo == 0){
			geometry = AppearanceFactory.getGeometry("TN30" + num, 0, this);
			Geometry clone = (Geometry)geometry.cloneNodeComponent(false);
			translateGeometry(clone, 0, y, z);
			geometry = clone;
		} else if(shapeNo == 1){
			geometry = AppearanceFactory.getGeometry("TN30" + num + "_1", 0, this);
			Geometry clone = (Geometry)geometry.cloneNodeComponent(false);
			translateGeometry(clone, 0, y, z);
			geometry = clone;
		}
		return geometry;
	}


	@Override
	public int getVariant()
	{
		// The lookup key is "PL" with twelve underscores, the product code, and a 'V' when
		// appearanceCode bit 4 is set.
		StringBuffer sb = new StringBuffer("PL____________");
		sb.append(System180.getProductCode(appearanceCode));
		if((appearanceCode & 4) != 0){
			sb.append('V');
		}
		// width * depth / 1,000,000 scales the looked-up value. For example, 1000 by 500 halves
		// it, and the result is truncated to int.
		float area = (width * depth) / 1000000;
		int weight = System180.getWeight(sb.toString());

		weight = (int)(area * weight);
		return weight;
	}

	
	@Override
	public boolean isOptional()
	{
		// Always true for this component.
		return true;
	}

	
	@Override
	public int getOptionFlags()
	{
		// Only OptionT_ options contribute, their types ORed together.
		int flags = 0;
		if(options != null){
			for(int i=0; i<options.size(); i++){
				Option option = options.get(i);
				if(option instanceof OptionT_){
					flags |= ((OptionT_)option).type;
				}				
			}
		}
		return flags;
	}
	
	
	/**
	 * Sums several looked-up amounts: the material amount times 1.3 times width * height /
	 * 1,000,000, one fixed item, and three per-length amounts times the perimeter in thousandths.
	 * The middle per-length id depends on appearanceCode bit 4. One amount per option id is added
	 * last. For 1000 by 2000 the area factor is 2 and the perimeter factor 6.
	 */
	@Override
	public float getWeight()
	{
		float total = 0;
		
		StringBuffer sb = new StringBuffer("PL____________");
		sb.append(System180.getProductCode(appearanceCode));
		if((appearanceCode & 4) != 0){
			sb.append('V');
		}
		
		float factor = 1.3F;
		float area = (width * height) / 1000000;
		float amount = System180.getPrice(sb.toString());
		amount = factor * area * amount;
		total += amount;

		amount = System180.fetchPriceById(76742);
		total += amount;

		float unit = (width + width + height + height) * 0.001F;
		amount = System180.fetchPriceById(74501);
		amount = unit * amount;
		total += amount;
		
		if((appearanceCode & 4) != 0){
			amount = System180.fetchPriceById(74503);
			amount = unit * amount;
			total += amount;
		} else {
			amount = System180.fetchPriceById(74502);
			amount = unit * amount;
			total += amount;
		}
		
		amount = System180.fetchPriceById(74504);
		amount = unit * amount;
		total += amount;
		
		
		if(options != null){
			for(int i = 0; i < options.size(); i++){
				String s = options.get(i).getId();
				amount = System180.getPrice(s);
				total += amount;
			}
		}
		
		return total;
	}
	

	@Override
	public int getShapeCount(int code)
	{
		System.out.println(this + ".getNumShapes(0x" + Integer.toHexString(code) + ")");
		// Code 0 reports two shapes; every other code defers to the superclass.
		if(code == 0) return 2;
		return super.getShapeCount(code);
	}

	

	@Override
	public int getGeometryFlags(int shapeNo)
	{
		// Shape 1 gives 0x1005 and every other shape 0x1007.
		int flags = baseFlags;

		if(shapeNo == 1){
			flags |= 5;
		} else {
			flags |= 7;
		}
		return flags;
	}
	
	
	
	@Override
	public String getNameWithIndex(int no)
	{
		// Shape 2 has an empty name.
		if(no == 2) return "";
		return super.getNameWithIndex(no);
	}
	
	
	/**
	 * Ignores every request, so the size set in the constructor stays.
	 */
	@Override
	public void resize(float width, float height, float depth, CompoundEdit edit){}
	

	@Override
	protected HashMap getStateMap()
	{
		HashMap map = super.getStateMap();
		
		// Stored boxed as Integer and Float, which restoreState checks for by type.
		map.put(32, typeFlags);
		map.put(38, thickness);
		
		return map;
	}
	

	@Override
	protected void restoreState(HashMap map, int version)
	{
		// Entries that are missing or of another type leave the current typeFlags and thickness
		// unchanged.
		super.restoreState(map, this.version);
		
		Object obj = map.get(32);
		if(obj instanceof Integer) typeFlags = ((Integer)obj).intValue();
		
		obj = map.get(38);
		if(obj instanceof Float) thickness = ((Float)obj).floatValue();
	}


	@Override
	public String getPrefix()
	{
		// Cached in key. Only addOption and removeOption clear it, so other changes to the fields
		// read here keep the old text.
		if(key == null){
			StringBuilder builder = new StringBuilder("T");
			// Builds "T", then E or D, the variant letter and L or R, then "__", for example
			// "TEOL__". Width, height and product code follow.
			builder.append((typeFlags & FLAG_E_TYPE) != 0 ? "E" : "D");
				builder.append((typeFlags & FLAG_V) != 0 ? "V" 
						: (typeFlags & FLAG_O) != 0 ? "O"
								: (typeFlags & FLAG_U) != 0 ? "U"
										: "M");
			builder.append((typeFlags & FLAG_LEFT) != 0 ? "L" : "R");
			builder.append("__");
			builder.append(padToFourDigits(width));
			builder.append(padToFourDigits(height));
			builder.append(System180.getProductCode(appearanceCode));
			// Grip priority is GU, GO, GL, and GR as the fallback for bit 8 alone, followed by the
			// padded thickness.
			if((typeFlags & 0xF) != 0){
				builder.append((typeFlags & GRIP_UP) != 0 ? "GU"
					: (typeFlags & GRIP_OUT) != 0 ? "GO"
						: (typeFlags & GRIP_LEFT) != 0 ? "GL"
							: "GR");
				builder.append(padToFourDigits(thickness));
			}
			if(options != null){
				for(int i=0; i<options.size(); i++){
					// Each option adds "|" plus its id and hint.
					builder.append("|");
					Option option = options.get(i);
					builder.append(option.getId());
					builder.append(option.getHint());
				}
			}
			key = builder.toString();
		}
		return key;
	}
	
	
	@Override
	public String getOptionCodes(boolean codesOnly)
	{
		// Joins part numbers with "|" and appends each option's hint only when codesOnly is true.
		StringBuilder sb = new StringBuilder();
		if(options != null){
			for(int i=0; i<options.size(); i++){
				if(i > 0){
					sb.append("|");
				}
				Option option = options.get(i);
				sb.append(System180.getPartNumber(option.getId(), false));
				if(codesOnly){
					sb.append(option.getHint());
				}
			}
		}
		return sb.toString();
	}

	
	@Override
	public String getLocalizedName(Locale locale)
	{
		// Cached in cachedLabel, so later calls with another locale return the first locale's text
		// until an option change clears it.
		if(cachedLabel == null){
			ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
			StringBuilder builder = new StringBuilder("T");
			builder.append((typeFlags & FLAG_E_TYPE) != 0 ? "E" : "D");
			builder.append((typeFlags & FLAG_V) != 0 ? "V" 
					: (typeFlags & FLAG_O) != 0 ? "O"
							: (typeFlags & FLAG_U) != 0 ? "U"
									: "M");
			builder.append((typeFlags & FLAG_LEFT) != 0 ? "L" : "R");
			builder.append("[ ");
				builder.append("M[");
				try{
					builder.append(bundle.getString("MATERIAL." + System180.getProductCode(appearanceCode)));
				}catch(MissingResourceException e){}
				builder.append("]");
				builder.append("B[");
				builder.append((int)width);
				builder.append("]");
				builder.append("H[");
				builder.append((int)height);
				builder.append("]");
				
				if((typeFlags & 0xF) != 0){
					builder.append((typeFlags & GRIP_UP) != 0 ? "GU"
						: (typeFlags & GRIP_OUT) != 0 ? "GO"
							: (typeFlags & GRIP_LEFT) != 0 ? "GL"
								: "GR");
					builder.append("[");
					builder.append(thickness);
					builder.append("]");
				}				
				
			builder.append("]");
			cachedLabel = builder.toString();
		}
		return cachedLabel;
	}
	

	@Override
	public String getLocalizedOptionText(Locale locale, boolean withHint)
	{
		// Each option's localized label, joined by "|".
		StringBuilder sb = new StringBuilder();
		if(options != null){
			for(int i=0; i<options.size(); i++){
				if(i > 0){
					sb.append("|");
				}
				Option option = options.get(i);
				sb.append(option.getLabel(locale, withHint));
			}
		}
		return sb.toString();
	}
	

	public static void sortTypes(ArrayList list)
	{
		// Sorts in place with TypeComparator's default mode.
		Collections.sort(list, new TypeComparator());
	}
	
	
	public static class TypeComparator implements Comparator
	{
		public static final int MODE_FIRST = 0;
		public static final int MODE_SECOND = 1;
		
		int mode = MODE_FIRST;
		
		public TypeComparator(){}
		
		public TypeComparator(int mode)
		{
			this.mode = mode;
		}
		
		@Override
		public int compare(Object o1, Object o2)
		{
			int compare = 0;
			
			
			if((o1 instanceof T_) && (o2 instanceof T_)){
				int t1 = ((T_)o1).typeFlags;
				int t2 = ((T_)o2).typeFlags;
				int rank1 = 0;
				int rank2 = 0;
					
				// O first, then left before E before right
				rank1 += (t1 & FLAG_O) != 0 ? -10 : 0;
				rank2 += (t2 & FLAG_O) != 0 ? -10 : 0;
				
				rank1 += (t1 & FLAG_E_TYPE) != 0 ? 0
						: (t1 & FLAG_LEFT) != 0 ? -1 : 1;
				rank2 += (t2 & FLAG_E_TYPE) != 0 ? 0
						: (t2 & FLAG_LEFT) != 0 ? -1 : 1;
				
				compare = rank1 - rank2;
			}
			return compare;
		}
	}
}
