/*
 * Defines a bar part of variable width that can be bent by an angle given in degrees. onList
 * reshapes the geometry points: points past one fixed z are pushed out by width minus 105, and
 * points past another are rotated about the x axis. Width and bend angle also drive the label and
 * the key, which stay cached until an option change clears them. The angle is saved under key 176.
 * As in H2, only PB0301 options are kept, and one of them switches the appearance code to 2577.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.media.j3d.Appearance;
import javax.media.j3d.Transform3D;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Point3f;

public class KX
		extends Component2 implements Externalizable {

	private static final long serialVersionUID = 0L;

	static final String codeH = "H";
	
	/**
	 * Bend in degrees. Zero keeps the bar straight, skips the rotation in onList, and leaves the
	 * angle out of the label and the key.
	 */
	float bendAngle;

	public KX() {
	}

	public KX(
			float w,
			float bendAngle
		) {

		this.width= w;
		this.bendAngle= bendAngle;
		this.appearanceCode= 2561;
		buildGraph(shapeCount);
		setShapeGeometry(Appearances.getGeometry(getTypeName(), -1,  this));
		refreshAppearance();
	}

	@Override
	public void addOption(Option option, CompoundEdit undoableEdit) {

		// Other option codes and duplicates are ignored without calling the superclass.
		if (option.getCode().equals("PB0301")) {

			if(links == null) {
				links = new ArrayList();
			}
			if(!links.contains(option)) {
				links.add(option);
				refreshAppearance();
				cachedId = null;
				cachedLabel = null;
				super.addOption(option, undoableEdit);
			}
		}
	}
	@Override
	public void removeOption(Option option, CompoundEdit undoableEdit) {

		if (option.getCode().equals("PB0301")) {

			if(links == null) {
				return;
			}
			// Matching entries are removed and the caches cleared. The superclass hears of the
			// removal even if no entry matched.
			for (int i = 0; i < links.size(); i++) {
				Option o1 =(Option)links.get(i);
				if ( o1.equals(option)) {
					links.remove(o1);
					refreshAppearance();
					cachedId = null;
					cachedLabel = null;
				}
			}
			super.removeOption(option, undoableEdit);
		}
	}

	@Override
	public void refreshAppearance() {

		int code = appearanceCode;

		if (links != null) {
			for (int i = 0; i < links.size(); i++) {
				if( ((Option)links.get(i)).getCode().equals("PB0301")) {
					code = 2577;
				}
			}
		}
		Appearance app= Appearances.getAppearance(getTypeName(), code);
		shapes[0].setAppearance(app);
	}
	@Override
	public void setAppearance
			(int appearanceCode, int method, CompoundEdit undoableEdit) {

		// Same rule as in H2: bit value 1 blocks the change unless bit value 4 is set and the code
		// is odd.
		if ((method & 1) == 1
		&& ((method & 4) == 0
			|| (appearanceCode & 1) == 0) ) {
			return;
		}
		super.setAppearance(appearanceCode, method, undoableEdit);
	}

	@Override
	protected String mapString(String s) {
		
		if (s != null) {
			// Returns the shared H constant, so the identity checks against codeH in the label
			// match.
			if (s.equals(codeH)) {
				return codeH;
			}
		}
		return s;
	}

	@Override
	public void resize(float w, float h, float d) {
	}

	/**
	 * Stretches the points beyond z = 43 to the bar's width and bends
	 * the points beyond z = 15 by the bend angle around the x axis.
	 */
	@Override
	public void onList(ArrayList points, int arcSegments) {

		// Zero width leaves all points unchanged, including the bend.
		if (width != 0) {
			
			// degrees to radians
			AxisAngle4d rotation=
					new AxisAngle4d(1, 0, 0, bendAngle * 0.017453292519943295D);
			Transform3D bent= new Transform3D();
			bent.setRotation(rotation);
	
			for (int j= 0; j < points.size(); j++) {
	
				Point3f point = ((Point3f)points.get(j));
		
				// z is read before stretching, so both tests use the original position. For
				// example, width 205 gives step 100, and a point at z 50 moves to 150; being past
				// 15, it is then bent.
				float z= point.z;
				float step = width - 105;

				if (z > 43) {
					point.z += step;
				}
				if (bendAngle != 0) {
					int c= 15;
					if (z > c) {
						// Shifting by 15 before and after the rotation makes z 15 (with y 0) the
						// pivot instead of the origin.
						point.z -= c;
						bent.transform(point);
						point.z += c;
					}
				}
			}
		}
	}

	@Override
	public String getLocalizedName(Locale locale) {
		
		if (cachedLabel == null) {
		
			ResourceBundle bundle= ResourceBundle.getBundle("AT", locale);
			StringBuffer buffer= new StringBuffer();
			try {
				buffer.append( bundle.getString(
						suffix == KX.codeH ? "TYPE.KH" : "TYPE.K_") );
				buffer.append('-');
				buffer.append(suffix == KX.codeH ? "KH" : "K");
				buffer.append('-');
				// Whole widths are printed without decimals, so 250 appears rather than 250.0,
				// while 250.5 keeps its fraction. The angle follows the same rule and is followed
				// by the character with code 186.
				int w = (int) width;
				if( width != w ) {
					buffer.append(width);
				}
				else {
					buffer.append(w);
				}
				buffer.append('-');
				if(bendAngle != 0) {
					int a = ((int) bendAngle);
					if( bendAngle != a ) {
						buffer.append(bendAngle);
					}
					else {
						buffer.append(a);
					}
					buffer.append((char) 186 ); 
					buffer.append('-');
				}
				buffer.append(System180.codeName( appearanceCode));
				if(links != null) {
					for(int j = 0; j < links.size(); j ++) {
						String key = ((Option)links.get(j)).getCode();
						buffer.append(" " + bundle.getString("OPTION." + key));
					}
				}
			}
			catch (MissingResourceException exc) {
			}
			cachedLabel= buffer.toString();
		}
		return cachedLabel;
	}
	
	@Override
	public String getKey() {
		
		if (cachedId == null) {

			StringBuffer buffer=  new StringBuffer("KX");

			int i = (int) width;
			// Only the first decimal is kept. For width 250.57, (int) 2505.7 minus 2500 gives 5,
			// so the key shows the formatted 250 followed by .5.
			buffer.append( formatFourDigits(i) );
			if( width != i ) {
				buffer.append('.');
				buffer.append((int) (width * 10) - (i * 10));
			}
			buffer.append('_');
			if(bendAngle != 0) {
				int a = (int) bendAngle;
				buffer.append( formatFourDigits(a) );
				if( bendAngle != a ) {
					buffer.append('.');
					buffer.append( (int) (bendAngle * 10) - (a * 10) );
				}
			}
			padBuffer(buffer, 14);
			buffer.append(System180.codeName( appearanceCode));
			if (links != null) {
				for (int k = 0; k < links.size(); k ++) {
					String option = ((Option)links.get(k)).getCode();
					buffer.append("|" + option);
				}
			}
			cachedId= buffer.toString();
		}
		return cachedId;
	}

	@Override
	protected HashMap saveState() {
		HashMap map= super.saveState();
		// Stored as a Float under key 176. restoreState reads it back and keeps the current angle
		// when the entry is absent.
		map.put(new Integer(176), new Float(bendAngle));
		return map;
	}
	@Override
	protected void restoreState(HashMap map, int state) {
		Object o= map.get(new Integer(176));
		if(o != null) {
			bendAngle= ((Float)o).floatValue();
		}
		// The state argument is ignored and shapeCount is passed instead.
		super.restoreState(map, shapeCount);
    }
}
