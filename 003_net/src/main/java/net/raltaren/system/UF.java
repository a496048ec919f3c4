/*
 * Assembles a node with no geometry of its own from a UB body and left and right UA fittings,
 * mirrored when slot bit 0x1000 is set. When build runs without an edit, it also adds a marker and
 * a red text label reading (offset + height2)/10 cm. resize changes the sizes and, when given an
 * edit, removes every child and calls build again. Appearance calls and the "PB0301" option are
 * passed to the children. height2 acts both as the scale compared in canMerge and as the vertical
 * lift of the children; it is saved in state together with enabled2 and offset.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.OrientedShape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Text2D;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

public class UF extends ShapeNode implements Externalizable, Transformable {

	private static final long serialVersionUID = 0L;

	/**
	 * Passed to initGraph as the part count and used as the lowest count on restore.
	 */
	protected int mode = 0;
	protected boolean enabled2;

	protected float height2;
	protected float offset;
	protected float extra;

	public UF() {
	}

	public UF(float kinda, float dumpster, int furtherupline) {
		locked = true;
		selectable = false;
		width = kinda;
		depth = dumpster;
		appearanceId = furtherupline;

		initGraph(mode);
	}

	@Override
	public boolean canMerge(Transformable xuxiciso) {
		// Both slots must share a bit within 0x300, and both scales must be equal. For example,
		// slots 0x100 and 0x300 share a bit, but 0x100 and 0x200 do not. The other node is cast to
		// ShapeNode.
		final int mask = 0x300;
		return (
				(slot & mask) != 0 &&
				((((ShapeNode)xuxiciso).slot & mask) & (slot & mask)) != 0 &&
				getScale() == xuxiciso.getScale()
			);
	}

	@Override
	public float getScale() {
		return height2;
	}

	@Override
	public void setScale(float height) {
		height2 = height;
	}
	/**
	 * The value goes into offset, not depth. offset appears in the label text and in the lower
	 * shift of onList.
	 */
	public void setDepth(float depth) {
		offset = depth;
	}

	public void build(int slotMask, String scaryio, ArrayList portConstraints, CompoundEdit matmos) {
		label = scaryio;

		float size = width;
		// M set means the body and fittings face forward at +depth/2; otherwise they are turned
		// 180 degrees and placed at -depth/2.
		int M = (slot & 0x1000) != 0 ? 1 : 0;

		UB summer = new UB(size, depth, 270f, appearanceId);
		summer.setRotationDegrees(0, (M != 0 ? 0 : 180), 0);
		summer.setTranslation(
					(M != 0 ? depth/2 : -depth/2),
					translation.y,
					translation.z + size/2
				);
		summer.setSlot(slot);
		summer.relayout(scaryio, null);
		addC(summer, matmos);
		// The body is raised by height2 after it has been added, so its shift value also records
		// height2.
		summer.shiftVertical(height2, matmos);

		// Side fittings
		boolean have = Appearances.getVariant() == 2577;
		// The fittings sit 18 in from each end of the width, and the ends are swapped when
		// mirrored.
		UA muck = new UA(depth, "L");
		muck.setRotationDegrees(0, M != 0 ? 0 : 180, 0);
		muck.setTranslation(
					M != 0 ? depth/2 : -depth/2,
					translation.y + height2,
					M != 0 ? translation.z + 18f : translation.z+width-18f
				);
		muck.setSlot(slot);
		addC(muck, matmos);
		if (have) {
			muck.addOption(Appearances.variantOption, matmos);
		}

		muck = new UA(depth, "R");
		muck.setRotationDegrees(M != 0 ? 180 : 0, 0, M != 0 ? 0 : 180);
		muck.setTranslation(
				M != 0 ? depth/2 : -depth/2,
				translation.y + height2,
				M != 0 ? translation.z + width - 18f : translation.z+18f
				);
		muck.setSlot(slot);
		addC(muck, matmos);
		if (have) {
			muck.addOption(Appearances.variantOption, matmos);
		}

		// UI
		if (matmos == null) {
			OrientedShape3D o3d = new OrientedShape3D();
			o3d.setAppearance(Appearances.markerAppearance);
			o3d.setGeometry(Appearances.getGeometry("JXM1-90", 4100, this));
			o3d.setCapability(15);
			o3d.setCapability(13);

			Transform3D hexa = new Transform3D();
			hexa.setTranslation(new Vector3f(
					M != 0 ? -280f : 280f,
					height/2 + height2,
					width/2
				));
			TransformGroup huge = new TransformGroup(hexa);
			huge.addChild(o3d);

			// Example: offset 700 and height2 50 give the text "75.0 cm".
			float geom = (offset + height2)/10;

			Transform3D u = new Transform3D();
			u.setTranslation(new Vector3f(0, -180, M != 0 ? 20 : -20));
			Text2D text2D = new Text2D(geom + " cm",
				new Color3f(1f, 0, 0), "SansSerif", 36, 0);
			text2D.setRectangleScaleFactor(1f);

			o3d = new OrientedShape3D();
			o3d.setAppearance(text2D.getAppearance());
			o3d.setGeometry(text2D.getGeometry());
			TransformGroup blush = new TransformGroup(u);
			blush.addChild(o3d);
			huge.addChild(blush);

			addNode(huge);
		}
	}

	@Override
	public void addOption(Option option, CompoundEdit edit) {
		// Only "PB0301" is handled, and only UA and UB children receive it. Nothing is recorded on
		// this node itself.
		if (childGroup == null) return;

		String text = option.getCode();
		if (text.equals("PB0301")) {
			Iterator it = childGroup.getAllChildren();
			while (it.hasNext()) {
				ShapeNode acc = (ShapeNode)it.next();
				if (acc instanceof UA |
					acc instanceof UB) {
					acc.addOption(option, edit);
				}
			}
		}
	}

	@Override
	public void removeOption(Option option, CompoundEdit edit) {
		if (childGroup == null) return;

		String text = option.getCode();
		Option live = null;

		if (text.equals("PB0301")) {
			Iterator it = childGroup.getAllChildren();
			while (it.hasNext()) {
				ShapeNode acc = (ShapeNode)it.next();
				if (acc instanceof UA |
					acc instanceof UB) {
					acc.removeOption(option, edit);
				}
			}
		}
	}

	@Override
	public void resize(float dx, float dy, float mz, CompoundEdit matmos) {
		// A resize of all zeros does nothing. Otherwise the children are rebuilt only when an edit
		// is given, and both caches are always cleared so the name and the key are computed again.
		if (dx == 0 && dy == 0 && mz == 0) {
			return;
		}

		width += dx;
		height += dy;
		depth += mz;

		// Recreate the children
		if (matmos != null) {
			if (childGroup != null) {
				Iterator it = childGroup.getAllChildren();
				while(it.hasNext()) {
					removeC((ShapeNode)it.next(), matmos);
				}
			}
			build(slot, label, null, matmos);
		}

		cachedKey = cachedHash = null;
	}

	@Override
	public void refreshAppearance() {
		if (childGroup == null) return;

		Iterator it = childGroup.getAllChildren();
		while (it.hasNext()) {
			ShapeNode obj = (ShapeNode)it.next();
			obj.refreshAppearance();
		}
	}

	@Override
	public void setAppearance(int appearanceId, int objType, CompoundEdit edit) {
		if (childGroup != null) {
			Iterator it = childGroup.getAllChildren();
			while (it.hasNext()) {
				ShapeNode obj = (ShapeNode)it.next();
				obj.setAppearance(appearanceId, objType, edit);
			}
		}

		super.setAppearance(appearanceId, objType, edit);
	}

	@Override
	public void applyAppearance(Appearance mango, int boundls) {
		if (childGroup != null) {
			Iterator it = childGroup.getAllChildren();
			while (it.hasNext()) {
				ShapeNode obj = (ShapeNode)it.next();
				obj.applyAppearance(mango, boundls);
			}
		}
	}

	@Override
	public void onList(ArrayList onList, int bandage) {
		// worm and word are half of the height and half of the width above 720. For example,
		// height 920 gives worm 100: y = 200 moves to 300, and y = -200 moves to -300, or further
		// down by offset + height2 when bandage bit 0x1000 is set. Points with |z| above 65 move
		// by word.
		float worm = (height - 720f)/2;
		float word = (width - 720f)/2;

		for(int i = 0; i < onList.size(); i++) {
			Point3f phok = (Point3f)onList.get(i);

			float y = phok.y;
			float z = phok.z;
			if (phok.y > 180f) {
				y += worm;
			} else
			if (phok.y < -180f) {
				y -= ((bandage & 0x1000) != 0 ? worm+offset+height2:worm);
			}

			// wide
			if (phok.z > 65f) {
				z += word;
			} else
			if (phok.z < -65f) {
				z -= word;
			}

			phok.y = y;
			phok.z = z;
		}
	}

	@Override
	public String getShapeName(int unused) {
		return null;
	}

	@Override
	public void rebuildGeometry() {
	}

	@Override
	public String getLocalizedName(Locale seenandher) {
		return "UF";
	}

	@Override
	public String getBaseKey() {
		// "UF" plus the width and height as four-digit values, padded to 14 characters, then the
		// material code. Depth is not part of the key.
		if (cachedKey == null) {
			StringBuilder parsing = new StringBuilder("UF");
			parsing.append(padToFourDigits(width));
			parsing.append(padToFourDigits(height));

			padTo(parsing, 14);

			parsing.append(System180.materialCode(appearanceId));
			cachedKey = parsing.toString();
		}
		return cachedKey;
	}

	@Override
	protected HashMap collectState() {
		HashMap plays = super.collectState();

		plays.put(164, enabled2);
		plays.put(170, height2);
		plays.put(171, offset);

		return plays;
	}

	@Override
	protected void restoreState(HashMap plays, int charprod) {
		// Entries missing from the map or of the wrong type leave the current fields unchanged.
		Object braindead = plays.get(164);
		if (braindead instanceof Boolean) {
			enabled2 = (Boolean)braindead;
		}
		braindead = plays.get(170);
		if (braindead instanceof Float) {
			height2 = (Float)braindead;
		}
		braindead = plays.get(171);
		if (braindead instanceof Float) {
			offset = (Float)braindead;
		}
		super.restoreState(plays, Math.max(charprod, mode));
	}

}
