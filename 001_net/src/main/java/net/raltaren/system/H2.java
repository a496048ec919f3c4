/*
 * Models a part whose 3D shape and appearance are chosen by a type name. The name is built from
 * the part's flipped and raised flags and its suffix code. When those states or the option links
 * change, getTypeName is used to look up new geometry or appearance through Appearances. getKey
 * and getLocalizedName build strings that are cached in cachedId and cachedLabel; the methods that
 * change the suffix or the links null these caches so they are rebuilt. Only options with code
 * PB0301 are accepted, and any one of them switches the appearance lookup to code 2577. saveState
 * and restoreState carry the two flags across a save.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.media.j3d.Appearance;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Vector3f;

public class H2
	extends Component2 implements Externalizable {

	private static final long serialVersionUID = 0L;
	/**
	 * Passed to buildGraph by the constructor, and used by restoreState as the lowest state value
	 * it hands on.
	 */
	protected int defaultKind = 1;

	/**
	 * Suffix codes of this part. getTypeName, setFlipped, getKey and getLocalizedName compare
	 * suffix against them by identity (==), not by equals.
	 */
	static final String codeD = "D"; 
	static final String codeE = "E";
	static final String codeDB = "DB";
	static final String codeLB = "LB";
	static final String codeRB = "RB";
	
	protected boolean flipped = false;
	protected boolean raised = false;

	public H2() {
	}

	public H2(
			float w, float h, float d,
			AxisAngle4f rotation,
			Vector3f position
		) {

		super();
		this.width = w;
		this.height = h;
		this.depth = d;
		this.rotation = rotation;
		this.position = position;
		appearanceCode = 2561;
		buildGraph(defaultKind);

		// Rotation and position are applied only when given; a null leaves that part of transform
		// as it is before transform is set on outerGroup.
		if (rotation != null) {
			transform.setRotation(rotation);
		}
		if (position != null) {
			transform.setTranslation(position);
		}
		outerGroup.setTransform(transform);
		
		suffix = codeE;
	}

	@Override
	public void addOption(Option option, CompoundEdit undoableEdit) {

		// Options with any other code are dropped without reaching the superclass. An option
		// already in links is also ignored, so no duplicate is added.
		if (option.getCode().equals("PB0301")) {

			if(links == null) {
				links = new ArrayList();
			}
			if(!links.contains(option)) {
				// The link is stored before refreshAppearance runs, so the new option is already
				// seen when the appearance code is picked.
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
			// Each entry equal to the option is removed and the caches are cleared. The superclass
			// is told even when no entry matched, but not when links is null.
			for (int i = 0; i < links.size(); i++) {
				Option o1 =(Option)links.get(i);
				if( o1.equals(option) ) {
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

		// Starts from the part's own appearanceCode and switches to 2577 when any linked option
		// has code PB0301.
		int code = appearanceCode;

		if(links != null) {
			for(int i = 0; i < links.size(); i++) {
				if (((Option)links.get(i)).getCode().equals("PB0301")) {
					code = 2577;
				}
			}
		}
		Appearance app = Appearances.getAppearance(getTypeName(), code);
		shapes[0].setAppearance(app);
	}
	@Override
	public void setAppearance(int appearanceCode, int method, CompoundEdit undoableEdit) {

		// ignore when bit 1 is set unless bit 4 is set and the code is odd
		if ((method & 1) == 1
		&& ((method & 4) == 0
			|| (appearanceCode & 1) == 0)) {
			return;
		}
		// For example, method 5 with code 2561 reaches the superclass, while method 1, or method 5
		// with code 2560, is dropped.
		super.setAppearance(appearanceCode, method, undoableEdit);
	}


	@Override
	protected String mapString(String kindString) {
		
		// Returns the shared constant for a known code, so an equal but separate string becomes
		// the instance the == checks expect. Unknown values and null come back unchanged.
		if (kindString != null) {
			if (kindString.equals(codeD)) {
				return codeD;
			}
			if (kindString.equals(codeE)) {
				return codeE;
			}
			if (kindString.equals(codeDB)) {
				return codeDB;
			}
			if (kindString.equals(codeLB)) {
				return codeLB;
			}
			if (kindString.equals(codeRB)) {
				return codeRB;
			}
		}
		return kindString;
	}

	public boolean isRaised() {
		return raised;
	}

	public void setRaised(boolean b) {
		
		// Only a real change moves the part. Raising shifts it by minus its height along y and
		// lowering shifts it by plus the height, so toggling twice returns it to where it was.
		// reapplyAppearance runs first so the geometry matches the new type name.
		if ( raised != b) {
			raised = b;
			reapplyAppearance();
			translate(0.0f, (b ? -height : height), 0.0f, null);
		}
	}

	public boolean isFlipped() {
		return flipped;
	}

	public void setFlipped(boolean b) {

		if ( flipped != b) {
			flipped = b;
			cachedId = null;
			cachedLabel = null;
			// Flipping swaps D and E, turns DB into RB, and turns LB or RB into DB; any other
			// suffix is kept. The caches are cleared above because the key and the label read the
			// suffix.
			if (suffix == codeD) 
				suffix = codeE;
			else if (suffix == codeE)
				suffix = codeD;
			else if (suffix == codeDB)
				suffix = codeRB;
			else if (suffix == codeLB | suffix == codeRB)
				suffix = codeDB;
			reapplyAppearance();
		}
	}

	@Override
	public void resize(float w, float h, float d) {
	}

	@Override
	public String getTypeName() {

		// The three bracket suffixes have fixed names whatever the flags are. Otherwise the flags
		// pick one of four names: flipped and raised gives H2DF, flipped alone gives H2D, raised
		// alone gives H2F, and neither gives H2.
		if(suffix == codeDB) {
			return "H2_DB";
		}
		if(suffix == codeLB) {
			return "H2_LB";
		}
		if(suffix == codeRB) {
			return "H2_RB";
		}
		return ( flipped ? (
					raised ? "H2DF" : "H2D"
				) :
				( raised ? "H2F" : 
				"H2"
				)
		);
	}

	@Override
	public void reapplyAppearance() {

		// Geometry is replaced before refreshAppearance, so both lookups use the same current type
		// name.
		setShapeGeometry(Appearances.getGeometry(getTypeName(), -1, this));
		refreshAppearance();
	}

	@Override
	public int getEnabledFlag() {
		return 0;
	}
	@Override
	public boolean getLocked() {
		return false;
	}
	@Override
	public String getLocalizedName(Locale locale) {

		if (cachedLabel == null) {
		
			// If a bundle key is missing, the catch keeps whatever text was appended before it,
			// and that partial label is still cached.
			ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
			StringBuffer buffer = new StringBuffer();
			try {
				buffer.append(bundle.getString( "TYPE.H2") );
				buffer.append('-');
				buffer.append("GI");
				buffer.append('-');
				buffer.append(System180.codeName( appearanceCode));
				if(suffix != null) {
					// only the first letter of the suffix is localized
					buffer.append('-');
					// D stays D and every other first letter, such as the L of LB, becomes E, so
					// the bundle key is always SUFFIX.D or SUFFIX.E.
					String s = suffix.substring(0, 1);
					if(!s.equals(codeD)) {
						s = codeE;
					}
					buffer.append(
							bundle.getString("SUFFIX." + s)
					);
				}
				if(links != null) {
					for(int i = 0; i < links.size(); i ++) {
						String key = ((Option)links.get(i)).getCode();
						buffer.append(" " + bundle.getString("OPTION." + key));
					}
				}
			}
			catch (MissingResourceException missingResourceException) {
			}
			cachedLabel = buffer.toString();

		}
		return cachedLabel;
	}
	
	@Override
	public String getKey() {
		
		if (cachedId == null) {

			// The key is H2 followed by twelve underscores, then the appearance code name, then
			// the single letter D or E picked from the suffix as in the label, then |code for each
			// link. For example, suffix DB gives D and suffix RB gives E.
			StringBuffer buffer =  new StringBuffer("H2____________");
			buffer.append(System180.codeName( appearanceCode));

			if(suffix != null) {
				String s = suffix.substring(0, 1);
				if(!s.equals(codeD)) {
					s = codeE;
				}
				buffer.append(s);
			}
			if(links != null) {
				for(int i = 0; i < links.size(); i ++) {
					String key = ((Option)links.get(i)).getCode();
					buffer.append("|" + key);
				}
			}
			cachedId = buffer.toString();
		}
		return cachedId;
	}

	@Override
	protected HashMap saveState() {
		HashMap map= super.saveState();
		// Entries 161 and 162 hold the two flags, and restoreState reads them back under the same
		// keys.
		map.put(new Integer(161), new Boolean(flipped));
		map.put(new Integer(162), new Boolean(raised));
		return map;
	}
	@Override
	protected void restoreState(HashMap map, int state) {
		Object o= map.get(new Integer(161));
		// A missing entry leaves the flag as it was. The state passed on is raised to at least
		// defaultKind, so 0 becomes 1.
		if(o != null) {
			flipped= ((Boolean)o).booleanValue();
		}
		o= map.get(new Integer(162));
		if(o != null) {
			raised= ((Boolean)o).booleanValue();
		}
		super.restoreState(map, Math.max(state, defaultKind));
    }
}
