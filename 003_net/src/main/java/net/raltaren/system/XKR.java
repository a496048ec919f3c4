/*
 * A fixed shape of five parts with a width, a variant number and a default appearance id.
 * rebuildGeometry turns the shape group by a random angle about the Y axis, loads the geometries
 * XKR and XKR_1 to XKR_4, and adds a floor outline. It then applies appearances: parts 0 and 2
 * share the appearance looked up for the shape name, parts 1 and 3 take the frame appearance, and
 * part 4 gets a grey one. Width appears in the name and base key, while the variant is only saved
 * and restored under key 224.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3f;

public class XKR extends ShapeNode implements Externalizable {
	private static final long serialVersionUID = 0L;

	protected int level = 5;
	int variant;

	public XKR() {
	}

	public XKR(float d, int variant) {
		this.width = d;
		this.variant = variant;
		appearanceId = 2562;
		initGraph(level);
		rebuildGeometry();
	}

	@Override
	public void refreshAppearance() {
		Appearance appearance1 = Appearances.getAppearance(getShapeName(0), appearanceId);
		shapes[0].setAppearance(appearance1);
		shapes[1].setAppearance(Appearances.frameAppearance);
		shapes[2].setAppearance(appearance1);
		shapes[3].setAppearance(Appearances.frameAppearance);
		shapes[4].setAppearance(createAppearance(30F, new Color3f(0.5F, 0.5F, 0.5F)));
	}

	@Override
	public void setAppearance(int id, int mask, CompoundEdit undo) {
		// マスクのビット1が立っている場合、ビット4と id のビット1が揃っていなければ変更を無視します
		if ((mask & 1) == 1 && (
				(mask & 4) == 0 || (id & 1) == 0)) {
			return;
		}
		super.setAppearance(id, mask, undo);
	}

	@Override
	public void rebuildGeometry() {
		// Y軸周りにランダムな角度で回転させます
		Transform3D tw = new Transform3D();
		// Math.random() lies in [0, 1), so the angle lies in [0, π) radians and changes on every
		// rebuild.
		tw.setRotation(new AxisAngle4f(0F, 1F, 0F, (float) (Math.random() * Math.PI)));
		shapeGroup.setTransform(tw);
		shapes[0].setGeometry(Appearances.createGeometry("XKR", 0, this));
		shapes[1].setGeometry(Appearances.createGeometry("XKR_1", 0, this));
		shapes[2].setGeometry(Appearances.createGeometry("XKR_2", 0, this));
		shapes[3].setGeometry(Appearances.createGeometry("XKR_3", 0, this));
		shapes[4].setGeometry(Appearances.createGeometry("XKR_4", 0, this));
		// 床の形状を追加します
		shapeGroup.addChild(new FloorShape(
				new Point3f[]{new Point3f(-9.5f, 0F, 52f), new Point3f(-9.5f, 0F, 4f),
							  new Point3f(9.5f, 0F, 4f), new Point3f(9.5f, 0F, 52f)}));
		// The floor outline is 19 by 48 (x -9.5 to 9.5, z 4 to 52, y 0), and every rebuild adds
		// another one. Appearances are applied last, once all five geometries are set.
		refreshAppearance();
	}


	@Override
	public int getGeometryFlags(int dir) {
		return 0;
	}


	@Override
	public void resize(float dx, float dy, float dz, CompoundEdit undo) {
	}


	@Override
	public String getLocalizedName(Locale locale) {
		if (cachedHash == null) {
			ResourceBundle r = ResourceBundle.getBundle("AT", locale);
			StringBuilder sbuf = new StringBuilder();
			try {
				sbuf.append(r.getString("TYPE.XKR"));
				sbuf.append("-R-");
				// The float is appended as Java formats it, so width 45 shows as "45.0".
				sbuf.append(width);
				sbuf.append('-');
				sbuf.append(System180.appearanceString(appearanceId));
			} catch (MissingResourceException e) {
				// The message is printed, and the partial name is still cached below.
				System.out.println("XKR " + e.getMessage());
			}
			cachedHash = sbuf.toString();
		}
		return cachedHash;
	}

	@Override
	public String getBaseKey() {
		if (cachedKey == null) {
			StringBuilder sbuf = new StringBuilder("XKR");
			sbuf.append(padToThreeDigits(width));
			padTo(sbuf, 14);
			sbuf.append(System180.appearanceString(appearanceId));
			cachedKey = sbuf.toString();
		}
		return cachedKey;
	}

	@Override
	protected HashMap collectState() {
		HashMap s = super.collectState();
		s.put(224, variant);
		return s;
	}

	@Override
	protected void restoreState(HashMap s, int level3) {
		Integer i = (Integer) s.get(224);
		if (i != null) {
			variant = i.intValue();
		}
		super.restoreState(s, level);
	}


}
