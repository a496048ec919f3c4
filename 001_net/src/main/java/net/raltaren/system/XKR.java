/*
 * Models a five-shape part sized only by width; its variant value is saved and restored under key
 * 0xe0. The constructor sets appearanceCode to 0xA02, builds the graph, sets geometry on all five
 * shapes and then their appearances. Both the key and the label carry the width and the material
 * code.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.media.j3d.Appearance;
import javax.media.j3d.Transform3D;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;

public class XKR extends Component2 implements Externalizable {
	
	private static final long serialVersionUID = 0L;
	protected int typeCode = 5;
	int variant;
	
	public XKR() {
	}
	
	public XKR(float width, int flags) {
		this.width = width;
		this.variant = flags;
		appearanceCode = 0xA02;
		buildGraph(typeCode);
		reapplyAppearance();
		refreshAppearance();
	}
	
	public void refreshAppearance() {
		Appearance a = Appearances.getAppearance(getTypeName(), appearanceCode);
		shapes[0].setAppearance(a);
		shapes[1].setAppearance(Appearances.secondaryPartAppearance);
		shapes[2].setAppearance(a);
		shapes[3].setAppearance(Appearances.secondaryPartAppearance);
		// Shapes 0 and 2 share one appearance, while shape 4 gets a newly created grey appearance
		// on each call.
		shapes[4].setAppearance(createAppearance(30f, new Color3f(0.5f, 0.5f, 0.5f)));
	}
	
	public void setAppearance(int m, int v, CompoundEdit e) {
		// With bit 0 of v set, the change goes through only when bit 2 of v and bit 0 of m are
		// both set.
		if ((v & 0x1) == 1) {
			if ((v & 0x4) == 0 || (m & 0x1) == 0) { return; }
		}
		super.setAppearance(m ,v, e);
	}
	
	public void reapplyAppearance() {
		Transform3D trafo = new Transform3D();
		// Each call turns the inner group to a new random angle in [0, π) about the y axis, so
		// rebuilding the geometry also changes the orientation.
		trafo.setRotation(new AxisAngle4f(0, 1, 0, (float) (Math.random() * Math.PI)));
		innerGroup.setTransform(trafo);
		
		shapes[0].setGeometry(Appearances.getGeometry("XKR", 0, this));
		shapes[1].setGeometry(Appearances.getGeometry("XKR_1", 0, this));
		
		shapes[2].setGeometry(Appearances.getGeometry("XKR_2", 0, this));
		shapes[3].setGeometry(Appearances.getGeometry("XKR_3", 0, this));
		shapes[4].setGeometry(Appearances.getGeometry("XKR_4", 0, this));
		// A new ShadowGroup with an x ±9.5, z 4 to 52 footprint is added on each call, and the
		// earlier ones stay.
		innerGroup.addChild(new ShadowGroup(new Point3f[] { new Point3f(-9.5f, 0, 52), new Point3f(-9.5f, 0, 4), new Point3f(9.5f, 0, 4), new Point3f(9.5f, 0, 52) }));
	}
	
	public void resize(float width, float height, float depth) {
	}
	
	public String getLocalizedName(Locale l) {
		if (cachedLabel == null) {
			ResourceBundle rb = ResourceBundle.getBundle("AT", l);
			StringBuffer sb = new StringBuffer();
			try {
				sb.append(rb.getString("TYPE.XKR"));
				sb.append("-R-");
				// width is appended as a float, so 120 reads "120.0".
				sb.append(width);
				sb.append('-');
				sb.append(System180.getMaterialCode(appearanceCode));
			} catch (MissingResourceException e) {
				// The label is still cached with whatever was appended before the missing key.
				System.out.println("XKR " + e.getMessage());
			}
			cachedLabel = sb.toString();
		}
		return cachedLabel;
	}
	
	public String getKey() {
		if (cachedId == null) {
			StringBuffer sb = new StringBuffer("XKR");
			sb.append(formatThreeDigits(width));
			padBuffer(sb, 14);
			sb.append(System180.getMaterialCode(appearanceCode));
			cachedId = sb.toString();
		}
		return cachedId;
	}
	
	protected HashMap saveState() {
		HashMap attr = super.saveState();
		attr.put(new Integer(0xe0), new Integer(variant));
		return attr;
	}
	
	protected void restoreState(HashMap attr, int version) {
		Integer i = (Integer) attr.get(new Integer(0xE0));
		if (i != null) { variant = i.intValue(); }
		super.restoreState(attr, typeCode);
	}
	
}
