/*
 * Models a part whose look, key and label depend on a flags value and on attached options with
 * code "PB0301"; addOption and removeOption ignore any other code. The constructor builds the
 * graph with typeCode, then sets geometry and appearance on shapes[0] and shapes[1]. addOption and
 * removeOption maintain the links list, refresh the appearance and clear cachedId and cachedLabel,
 * so getKey and getLocalizedName rebuild their strings on the next call. saveState stores flags
 * under key 0xe0, and restoreState reads it back.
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
import javax.vecmath.Point3f;

public class XKF extends Component2 implements Externalizable {
	
	private static final long serialVersionUID = 0L;
	protected int typeCode = 2;
	/**
	 * Only the 0x50 bits are read: if any of them is set, the key and label use "10"; if none is
	 * set, they use "20".
	 */
	int flags;
	
	public XKF() {
	}
	
	public XKF(int flags) {
		this.flags = flags;
		appearanceCode = 0xA02;
		buildGraph(typeCode);
		reapplyAppearance();
		refreshAppearance();
	}
	
	public void onUpdate(float time, int mode) {
		if ((mode & 1) != 0) {
			// Each call with bit 1 of mode set adds another ShadowGroup, and nothing here removes
			// the earlier ones.
			innerGroup.addChild(new ShadowGroup(new Point3f(0, 0, 0), 30));
		}
	}
	
	public void addOption(Option o, CompoundEdit e) {
		if (o.getCode().equals("PB0301")) {
			if (links == null) { links = new ArrayList(); }
			// A duplicate by equals is skipped entirely, so super.addOption is not called for it
			// either.
			if (!links.contains(o)) {
				links.add(o);
				refreshAppearance();
				cachedId = null; cachedLabel = null;
				super.addOption(o, e);
			}
		}
	}
	
	public void removeOption(Option o, CompoundEdit e) {
		if (o.getCode().equals("PB0301") && links != null) {
			for (int i = 0; i < links.size(); i++) {
				Option a = (Option) links.get(i);
				if (a.equals(o)) {
					links.remove(a);
					refreshAppearance();
					cachedId = null; cachedLabel = null;
				}
			}
			super.removeOption(o, e);
		}
	}
	
	public void refreshAppearance() {
		// The local copy shadows the field: a linked "PB0301" option switches the look to 0xA11
		// without changing the stored appearanceCode, so getKey keeps the field's material code.
		int appearanceCode = this.appearanceCode;
		if (links != null) {
			for (int i = 0; i < links.size(); i++) {
				Option a = (Option) links.get(i);
				if (a.getCode().equals("PB0301")) {
					appearanceCode = 0xA11;
				}
			}
		}
		Appearance a = Appearances.getAppearance(getTypeName(), appearanceCode);
		shapes[0].setAppearance(a);
		shapes[1].setAppearance(Appearances.secondaryPartAppearance);
	}
	
	public void setAppearance(int m, int v, CompoundEdit e) {
		// With bit 0 of v set, the change is passed on only if bit 2 of v and bit 0 of m are also
		// set: v=1, m=1 is dropped, while v=5, m=1 goes through. With bit 0 of v clear, the change
		// always reaches the superclass.
		if ((v & 0x1) == 1) {
			if ((v & 0x4) == 0 || (m & 0x1) == 0) { return; }
		}
		super.setAppearance(m ,v, e);
	}
	
	public void reapplyAppearance() {
		shapes[0].setGeometry(Appearances.getGeometry("XKF", 0, this));
		shapes[1].setGeometry(Appearances.getGeometry("XKF_1", 0, this));
	}
	
	public void resize(float width, float height, float depth) {
	}

	public String getLocalizedName(Locale l) {
		if (cachedLabel == null) {
			ResourceBundle rb = ResourceBundle.getBundle("AT", l);
			StringBuffer sb = new StringBuffer();
			try {
				sb.append(rb.getString("TYPE.XKFG" + ((flags & 0x50) != 0 ? "10" : "20")));
				sb.append('-');
				sb.append("GLG");
				sb.append('-');
				sb.append(System180.getMaterialCode(appearanceCode));
				if (links != null) {
					for (int i = 0; i < links.size(); i++) {
						String sAsString = ((Option) links.get(i)).getCode();
						sb.append(" " + rb.getString("OPTION." + sAsString));
					}
				}
			} catch (MissingResourceException e) { }
			cachedLabel = sb.toString();
		}
		return cachedLabel;
	}
	
	public String getKey() {
		if (cachedId == null) {
			StringBuffer sb = new StringBuffer("XKFG");
			padBuffer(sb, 12);
			sb.append((flags & 0x50) != 0 ? "10" : "20");
			sb.append(System180.getMaterialCode(appearanceCode));
			if (links != null) {
				for (int i = 0; i < links.size(); i++) {
					String sAsString = ((Option) links.get(i)).getCode();
					sb.append("|" + sAsString);
				}
			}
			cachedId = sb.toString();
		}
		return cachedId;
	}
	
	protected HashMap saveState() {
		HashMap attr = super.saveState();
		attr.put(new Integer(0xe0), new Integer(flags));
		return attr;
	}
	
	protected void restoreState(HashMap attr, int version) {
		Integer i = (Integer) attr.get(new Integer(0xE0));
		if (i != null) { flags = i.intValue(); }
		super.restoreState(attr, typeCode);
	}
	
}
