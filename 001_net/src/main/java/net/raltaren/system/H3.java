/*
 * Extends the H2 part with a second shape and a two-letter suffix that combines the flipped and
 * raised flags: D or E for flipped or not, and L or R for raised or not. shapes[0] takes geometry
 * and a looked-up appearance from the type name. shapes[1] gets companion geometry from the same
 * name plus _1, and the default appearance. Raising rebuilds the suffix from both flags and
 * flipping swaps it; both then reload geometry and appearance, and the cached key and label are
 * cleared.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.media.j3d.Geometry;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Vector3f;

public class H3
	extends H2 implements Externalizable {

	private static final long serialVersionUID = 0L;
	/**
	 * Passed to buildGraph by the constructor, and to H2.restoreState in place of the caller's
	 * state.
	 */
	protected int defaultStyle = 2;

	static final String codeDL = "DL";
	static final String codeDR = "DR";
	static final String codeEL = "EL";
	static final String codeER = "ER";
	static final String codeDC = "DC";
	static final String codeLC = "LC";
	static final String codeRC = "RC";
	static final String codeEA = "EA";

	public H3() {
	}

	public H3(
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
		buildGraph(defaultStyle);
		if (rotation != null) {
			transform.setRotation(rotation);
		}
		if (position != null) {
			transform.setTranslation(position);
		}
		outerGroup.setTransform(transform);
		
		suffix = codeER;
	}

	@Override
	public void refreshAppearance() {

		// Unlike in H2, the start value is fixed at 2561 rather than taken from appearanceCode. It
		// switches to 2577 when any link has code PB0301.
		int code = 2561;
		if(links != null) {
			for(int i = 0; i < links.size(); i++) {
				if (((Option)links.get(i)).getCode().equals("PB0301")) {
					code = 2577;
				}
			}
		}
		String type = getTypeName();
		shapes[0].setAppearance
				(Appearances.getAppearance(type, code));
		shapes[1].setAppearance(Appearances.defaultAppearance);
	}
	
	@Override
	public void setShapeGeometry(Geometry geometry) {

		shapes[0].setGeometry(geometry);
		// The second shape's geometry is looked up from the current type name, so the suffix must
		// be final before this is called.
		shapes[1].setGeometry(
				Appearances.getGeometry(getTypeName() +"_1", 0, this)
		);
	}

	@Override
	protected String mapString(String kindString) {
		
		if (kindString != null) {
			if (kindString.equals(codeDL)) {
				return codeDL;
			}
			if (kindString.equals(codeDR)) {
				return codeDR;
			}
			if (kindString.equals(codeEL)) {
				return codeEL;
			}
			if (kindString.equals(codeER)) {
				return codeER;
			}
			if (kindString.equals(codeDC)) {
				return codeDC;
			}
			if (kindString.equals(codeLC)) {
				return codeLC;
			}
			if (kindString.equals(codeRC)) {
				return codeRC;
			}
			if (kindString.equals(codeEA)) {
				return codeEA;
			}
		}
		return kindString;
	}

	@Override
	public void setRaised(boolean b) {
		
		if ( raised != b) {
			raised = b;
			// setSuffix replaces any suffix, including DC, LC, RC and EA, with one built from the
			// flags. For example, raised but not flipped gives EL and the type name H3_EL.
			setSuffix();
			String type = getTypeName();

			setShapeGeometry(Appearances.getGeometry(type, -1, this));
			refreshAppearance();

			translate(0.0f, (b ? -height : height), 0.0f, null);
		}
	}

	@Override
	public void setFlipped(boolean b) {

		if ( flipped != b) {
			flipped = b;
			cachedId = null;
			cachedLabel = null;

			// Swapping only the first letter keeps the L or R, so the result matches what
			// setSuffix would build from the new flags. DC becomes RC, LC or RC becomes DC, and EA
			// is left as it is.
			if (suffix == codeDL) 
				suffix = codeEL;
			else if (suffix == codeDR) 
				suffix = codeER;
			else if (suffix == codeEL)
				suffix = codeDL;
			else if (suffix == codeER)
				suffix = codeDR;
			else if (suffix == codeDC)
				suffix = codeRC;
			else if (suffix == codeLC | suffix == codeRC)
				suffix = codeDC;
			String type = getTypeName();
			setShapeGeometry(Appearances.getGeometry(type, -1, this));
			refreshAppearance();
		}
	}

	// derives the suffix from the flipped and raised states
	private void setSuffix() {

		cachedId = null;
		cachedLabel = null;
		suffix = (flipped ? (
				raised ? codeDL : codeDR
			) :
				( raised ? codeEL : codeER
				)
		);
	}
	
	@Override
	public String getTypeName() {

		if (suffix == codeDC) {
			return "H3_DC";
		}
		if (suffix == codeLC) {
			return "H3_LC";
		}
		if (suffix == codeRC) {
			return "H3_RC";
		}
		// EA reuses the ER type name, so it shares ER's geometry and appearance. Other suffixes
		// give H3_ plus the suffix, and no suffix gives plain H3.
		if (suffix == codeEA) {
			return "H3_ER";
		}
		StringBuffer type = new StringBuffer("H3");
		if (suffix != null) {
			type.append('_');
			type.append(suffix);
		}
		return type.toString();
	}

	@Override
	public String getLocalizedName(Locale locale) {
		
		if(cachedLabel == null) {
			
			ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
			StringBuffer buffer = new StringBuffer();
			try {
				// EA gets its own type key and the SGIA code. The full suffix is localized here,
				// not just its first letter as in H2. A missing key stops the label at that point.
				buffer.append(bundle.getString(
						suffix == H3.codeEA ? "TYPE.H3_EA" : "TYPE.H3") );
				buffer.append('-');
				buffer.append(suffix == H3.codeEA ? "SGIA" : "SGI");
				buffer.append('-');
				buffer.append(System180.codeName( appearanceCode));

				if(suffix != null) {
					buffer.append('-');
					buffer.append(bundle.getString("SUFFIX." + suffix));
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

			StringBuffer buffer =  new StringBuffer("H3____________");
			buffer.append(System180.codeName( appearanceCode));
			if(suffix != null) {
				// LC and RC are written as EL and ER, so those pairs produce the same key. For
				// example, suffix RC gives H3, twelve underscores, the code name, then ER.
				if(suffix == codeLC)
					buffer.append(codeEL);
				else if(suffix == codeRC)
					buffer.append(codeER);
				else
					buffer.append(suffix);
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
	protected void restoreState(HashMap map, int state) {

        // The state argument is ignored. H2.restoreState still reads the flipped and raised
        // entries, which H2.saveState writes because this class does not override it.
        super.restoreState(map, defaultStyle);
    }
}
