/*
 * Builds a part sized by width and height that always uses the default appearance. Its label and
 * key are made from its whole-number dimensions and its appearance code name.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

public class IIS extends Component2 implements Externalizable {

	private static final long serialVersionUID = 0L;

	public IIS () {
	}
	
	public IIS (
			float w, float h,
			int appearanceCode
		) {
		super();
		this.width = w;
		this.height = h;
		this.appearanceCode = appearanceCode;
		// Geometry is looked up by type name before the appearance is applied. resize below is
		// empty, so these sizes stay as constructed.
		buildGraph(shapeCount);
		setShapeGeometry(Appearances.getGeometry(getTypeName(), -1, this));
		refreshAppearance();
	}

	@Override
	public void resize(float w, float h, float d) {
	}

	@Override
	public void refreshAppearance() {

		shapes[0].setAppearance(Appearances.defaultAppearance);
	}
	
	@Override
	public void setAppearance(int appearanceCode, int method, CompoundEdit undoableEdit) {

		// With bit value 1 set, the change goes through only when bit value 4 is also set and the
		// code is odd; otherwise it is dropped.
		if( (method & 1) == 1
		&& ((method & 4) == 0
			|| (appearanceCode & 1) == 0) ) {
			return;
		}
		else {
			super.setAppearance(appearanceCode, method, undoableEdit);
		}
	}

	@Override
	public String getLocalizedName(Locale locale) {
	
		if (cachedLabel == null) {
		
			ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
			StringBuffer buffer = new StringBuffer();
			try {
				buffer.append(bundle.getString( "TYPE.IIS") );
			}
			catch (MissingResourceException e) {
				// A missing type key is printed, and the label is still built without it.
				System.out.println("CX " + e.getMessage());
			}
			buffer.append("-IS");
			buffer.append("-M");
			// Sizes are truncated to whole numbers; for example, height 8.0 and width 20.5 give
			// -M8x20.
			buffer.append( (int)height );
			buffer.append("x");
			buffer.append( (int)width );
			buffer.append("-ISO 7380");
			buffer.append('-');
			buffer.append(System180.codeName( appearanceCode));
	
			cachedLabel = buffer.toString();
	
		}
		return cachedLabel;
	}
	
	@Override
	public String getKey() {
		
		if (cachedId == null) {

			// The key parts follow each other with no separator after the M and the height.
			StringBuffer buffer =  new StringBuffer("IIS");
			buffer.append("_M");
			buffer.append( (int)height );
			buffer.append( formatFourDigits(width));
			buffer.append("7380");
			buffer.append(System180.codeName( appearanceCode));
			cachedId = buffer.toString();
		}
		return cachedId;
	}

}
