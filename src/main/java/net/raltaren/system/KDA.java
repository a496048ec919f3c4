/*
 * A fixed-size part (64.5 wide, 63 deep, 2 high) that keeps a type, flags and a position and
 * accepts a single option id, "PB0301". Adding or removing that option changes the appearance of
 * its first shape. It also clears the cached key and label, so getPrefix and getLocalizedName
 * rebuild them on the next call. The extra fields travel through the state map under keys 160 to
 * 163.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;

public class KDA extends Component2 implements Externalizable {

	private static final long serialVersionUID = 0L;
	
	/**
	 * Group count handed to initGroups by the constructor and to super.restoreState when state is
	 * restored.
	 */
	protected int count=1;
	int type, flags;
	float posX=0, posY=0;
	
	public KDA() {
	}

	/**
	 * The sizes set here never change afterwards, because resize is overridden to do nothing.
	 */
	public KDA(int type, int flags) {
		this.type = type;
		this.flags = flags;
		width = 64.5f;
		depth = 63;
		height = 2;
		this.appearanceCode = 0x0A01;
		initGroups(count);
		refreshAllGeometries();
	}
	
	public KDA(int type, float posX, float posY, int flags) {
		this(type, flags);
		this.posX = posX;
		this.posY = posY;
	}

	/**
	 * Any other id is dropped without reaching super. A duplicate, judged by contains and
	 * therefore by equals, is also ignored.
	 */
	@Override
	public void addOption(Option option, CompoundEdit undoable) {
		if(option.getId().equals("PB0301")) {
			if(options==null)
				options = new ArrayList<Option>();
			if(!options.contains(option)) {
				options.add(option);
				resetAppearance();
				key = null; cachedLabel = null;
				super.addOption(option, undoable);
			}
		}
	}
	@Override
	public void removeOption(Option option, CompoundEdit undoable) {
		String id = option.getId();
		// super.removeOption runs for any PB0301 request once options exists, even when no
		// matching entry was found.
		if(id.equals("PB0301") && options!=null) {
			for(int i=0; i < options.size(); i++) {
				Option o = options.get(i);
				if(o.equals(option)) {
					options.remove(o);
					resetAppearance();
					key = null; cachedLabel = null;
				}
			}
			super.removeOption(option, undoable);
		}
	}
	/**
	 * The base appearanceCode is used unless any PB0301 option is present, which switches the code
	 * to 0x0A11. Only shapes[0] is updated.
	 */
	@Override
	public void resetAppearance() {
		int appearance = appearanceCode;
		if(options!=null) {
			for(int i=0; i < options.size(); i++) {
				Option option = options.get(i);
				if(option.getId().equals("PB0301"))
					appearance = 0x0A11;
			}
		}
		Appearance a = AppearanceFactory.getAppearance(null, appearance);
		shapes[0].setAppearance(a);
	}
	
	@Override
	public void setAppearance(int code, int filter, CompoundEdit undoable) {
		// With filter bit 1 set, the call passes only if filter bit 4 and code bit 1 are both set.
		// For example, filter 1 is always refused, while filter 5 with code 0x0A01 goes through.
		if((filter & 1)==1)
			if((filter & 4)==0 || (code & 1)==0)
				return;
		super.setAppearance(code, filter, undoable);
	}
	
	@Override
	public void resize(float widthDiff, float heightDiff, float depthDiff, CompoundEdit undoable) {
	}
	
	@Override
	public String getBaseName() {
		return "GKDI";
	}

	@Override
	public String getLocalizedName(Locale locale) {
		// If a bundle key is missing, the exception stops appending and the partial text is cached
		// anyway.
		if(cachedLabel==null) {
			final ResourceBundle rb = ResourceBundle.getBundle("AT", locale);
			StringBuilder b = new StringBuilder();
			try {
				b.append(rb.getString("TYPE.KDA"));
				b.append('-');
				b.append(getBaseName());
				b.append('-');
				b.append(System180.getProductCode(appearanceCode));
				if(options!=null)
					for(int i=0; i < options.size(); i++) {
						String s = options.get(i).getId();
						b.append(" "+rb.getString("OPTION."+s));
					}
			} catch(MissingResourceException e) {}
			cachedLabel = b.toString();
		}
		return cachedLabel;
	}
	
	@Override
	public String getPrefix() {
		if(key==null) {
			// Example result: the literal, then the product code, then "|PB0301" for each option.
			final StringBuilder b = new StringBuilder("KDA__64.5___63");
			b.append(System180.getProductCode(appearanceCode));
			if(options!=null)
				for(int i=0; i < options.size(); i++) {
					String s = options.get(i).getId();
					b.append("|"+s);
				}
			key = b.toString();
		}
		return key;
	}

	@Override
	protected HashMap getStateMap() {
		HashMap m = super.getStateMap();
		m.put(160, type);
		m.put(161, flags);
		m.put(162, posX);
		m.put(163, posY);
		return m;
	}
	/**
	 * Entries are type-checked, so a missing or wrongly typed entry leaves the current field value
	 * in place.
	 */
	@Override
	protected void restoreState(HashMap m, int restoreCount) {
		Object o = m.get(160);
		if(o instanceof Integer)
			type = ((Integer)o).intValue();
		o = m.get(161);
		if(o instanceof Integer)
			flags = ((Integer)o).intValue();
		o = m.get(162);
		if(o instanceof Float)
			posX = ((Float)o).floatValue();
		o = m.get(163);
		if(o instanceof Float)
			posY = ((Float)o).floatValue();
		super.restoreState(m, count);
	}
	
}
