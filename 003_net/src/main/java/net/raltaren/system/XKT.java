/*
 * A non-selectable container plate whose visible parts are child nodes. setEnabled(true) reads the
 * last ':'-separated part of a name and uses the digits 4 and 8 to decide on 90-wide end pieces.
 * It adds a main XKTA panel, the optional XKTM end pieces, an XKTW panel and two TypedItem parts,
 * while setEnabled(false) removes children of those kinds. With a non-null undo, either call
 * registers an edit that replays setEnabled with the opposite flag. Appearance changes go to the
 * children, and the selection switch group is made by clearSelection, which setSelectedIndex calls
 * on the first non-zero index.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;

public class XKT extends ShapeNode implements Externalizable, SelectionEditor {
	private static final long serialVersionUID = 0L;

	protected int level = 0;
	/**
	 * setEnabledで設定された状態
	 */
	protected boolean enabled3 = false;
	/**
	 * Null until clearSelection creates it.
	 */
	private OptionSwitchGroup shape = null;

	public XKT() {
	}

	public XKT(float w, float d, int appId) {
		selectable = false;
		this.width = w;
		this.depth = d;
		this.appearanceId = appId;
		initGraph(level);
	}

	/**
	 * PLGジオメトリを持つOptionSwitchGroupを生成して追加します。
	 */
	@Override
	public void clearSelection() {
		// Each call creates and adds a new group with mask 0x2 and the current width and depth; an
		// earlier group is not removed here.
		shape = new OptionSwitchGroup(0x2, width, depth);
		shape.setOptionGeometry(1, Appearances.createGeometry("PLG", 256, this));
		shapeGroup.addChild(shape);
	}

	@Override
	public void setSelectedIndex(int d) {
		// Index 0 with no group yet returns without creating one; any other index builds the group
		// first.
		if (shape == null) {
			if (d == 0) {
				return;
			}
			clearSelection();
		}
		shape.setSelectionMask(d);
	}

	@Override
	public void selectCM(int level, String reason, CompoundEdit undo) {
		if (level == 1) {
			Iterator it = subGroup.getAllChildren();
			ShapeNode node;
			while (it.hasNext()) {
				node = (ShapeNode) it.next();
				if (node instanceof XKTW) {
					Appearances.refreshWidePanel((XKTW) node);
				}
			}
		}
	}


	public void onEditStart(CompoundEdit undo) {
	}



	/**
	 * 有効にすると子のパネルと部品を追加し、無効にするとそれらを取り除きます。
	 */
	public void setEnabled(String name, boolean enable, CompoundEdit undo) {
		enabled3 = enable;
		if (enable) {
			// lastIndexOf gives -1 when there is no ':', so the whole name is used.
			name = name.substring(name.lastIndexOf(":") + 1);
			// A '4' anywhere adds a 90 end piece on the negative side, and an '8' adds one on the
			// positive side unless a '4' end exists and width is under 540. For example, "A48" at
			// width 600 gives a 420 main panel at 0; at width 500 only the '4' end is kept, giving
			// a 410 panel shifted by +45.
			float extX = name.indexOf("4") == -1 ? 0F : 90F;
			float extX2 = name.indexOf("8") == -1 || (extX != 0F && width < 540F) ? 0F : 90F;
			ShapeNode node;
			node = new XKTA(width - (extX + extX2), depth, appearanceId);
			node.setTranslation(0F, 0F, (extX - extX2) / 2F);
			node.setSlot(slot);
			addC(node, undo);
			if (extX != 0F) {
				node = new XKTM(90F, 120F);
				// Placed 45 in from the end so its 90 width sits flush with the edge; the other
				// piece mirrors it at +width/2 - 45, turned 180° about Y.
				node.setTranslation(0F, 0F, -width / 2F + 45F);
				addC(node, undo);
				node.addOption(Appearances.defaultOption, undo);
			}
			if (extX2 != 0F) {
				node = new XKTM(90F, 120F);
				node.setTranslation(0F, 0F, width / 2F - 45F);
				node.setRotationDegrees(0F, 180F, 0F);
				addC(node, undo);
				node.addOption(Appearances.defaultOption, undo);
			}

			node = new XKTW(width, depth);
			((XKTW) node).addEndOptions(undo);
			node.setSuffix("GS", null);
			addC(node, undo);

			node = new TypedItem("IG___4_130____KS", 1);
			addC(node, undo);
			node = new TypedItem("IG___4_130____KS", 1);
			addC(node, undo);

		} else {
			Iterator it = subGroup.getAllChildren();
			ShapeNode node;
			while (it.hasNext()) {
				node = (ShapeNode) it.next();
				// Only these three kinds, and TypedItems with the key added above, are removed;
				// other children stay.
				if (node instanceof XKTA | node instanceof XKTW | node instanceof XKTM) {
					removeC(node, undo);
				} else if (node instanceof TypedItem) {
					if (((TypedItem) node).getBaseKey().equals("IG___4_130____KS")) {
						removeC(node, undo);
					}
				}
			}
		}
		// 取り消し用の編集を登録します
		if (undo != null) {
			try {
				Class[] classes = new Class[]{String.class, boolean.class, CompoundEdit.class};
				// When enabling, name is already stripped, and stripping it again leaves it
				// unchanged. Replay passes a null undo, so it registers no further edit.
				Object[] undoArgs = new Object[]{name, !enable, null};
				Object[] redoArgs = new Object[]{name, enable, null};
				Method method = getClass().getMethod("setEnabled", classes);
				undo.addEdit(new ReflectiveEdit(this, method, undoArgs, redoArgs));
			} catch (NoSuchMethodException e) {
				// A lookup failure is only printed; the change made above stays in place.
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Adds one XKTW panel per non-zero end width, each moved by half the other width: ends of 90
	 * and 90 sit at -45 and +45.
	 */
	private void addWidthPanels(float extX, float extX2, CompoundEdit undo) {
		ShapeNode node;
		if (extX != 0F) {
			node = new XKTW(extX, depth);
			((XKTW) node).addEndOptions(undo);
			node.setSuffix("GS", null);
			node.setTranslation(0F, 0F, -extX2 / 2F);
			addC(node, undo);
		}
		if (extX2 != 0F) {
			node = new XKTW(extX2, depth);
			((XKTW) node).addEndOptions(undo);
			node.setSuffix("GS", null);
			node.setTranslation(0F, 0F, extX / 2F);
			addC(node, undo);
		}
	}

	/**
	 * 子の外観を更新します
	 */
	@Override
	public void refreshAppearance() {
		ShapeNode node;
		if (subGroup != null) {
			for (Iterator it = subGroup.getAllChildren(); it.hasNext(); ) {
				node = (ShapeNode) it.next();
				node.refreshAppearance();
			}
		}
	}



	@Override
	public void setAppearance(int app, int mask, CompoundEdit undo) {
		//子供に任せます
		if (subGroup != null) {
			// Only XKTA children receive the change; super then handles this node's own id.
			for (Iterator it = subGroup.getAllChildren(); it.hasNext(); ) {
				Object node = it.next();
				if (node instanceof XKTA) {
					((XKTA) node).setAppearance(app, mask, undo);
				}
			}
		}
		super.setAppearance(app, mask, undo);
	}

	@Override
	public void applyAppearance(Appearance ap2, int mask) {
		if (subGroup != null) {
			for (Iterator it = subGroup.getAllChildren(); it.hasNext(); ) {
				ShapeNode node = (ShapeNode) it.next();
				if (node instanceof XKTA) {
					node.applyAppearance(ap2, mask);
				}
			}
		}
	}

	@Override
	public void rebuildGeometry() {

	}


	@Override
	public void resize(float dx, float dy, float dz, CompoundEdit undo) {
	}

	/**
	 * 種類名、幅/奥行、材質を並べます
	 */
	@Override
	public String getLocalizedName(Locale locale) {
		if (cachedHash == null) {
			ResourceBundle r = ResourceBundle.getBundle("AT", locale);
			StringBuilder sbuf = new StringBuilder();
			try {
				sbuf.append(r.getString("TYPE.XKT"));
				int wholeNumber = (int) width;
				sbuf.append(wholeNumber);
				if (width != wholeNumber) {
					sbuf.append('.');
					// One truncated decimal digit: width 600.25 gives 6002 - 6000 = 2, shown as
					// "600.2".
					sbuf.append((int) (width * 10F) - wholeNumber * 10);
				}
				sbuf.append('/');
				wholeNumber = (int) depth;
				sbuf.append(wholeNumber);
				if (depth != wholeNumber) {
					sbuf.append('.');
					sbuf.append(Math.abs((int) (depth * 10F) - wholeNumber * 10));
				}
				sbuf.append('-');
				sbuf.append(r.getString("MATERIAL." + System180.appearanceString(appearanceId)));
			} catch (MissingResourceException e) {
			}
			cachedHash = sbuf.toString();
		}
		return cachedHash;
	}

	@Override
	public String getBaseKey() {
		if (cachedKey == null) {
			StringBuilder sbuf = new StringBuilder("XKT_");
			sbuf.append(padToFourDigits(width));
			sbuf.append(padToFourDigits(depth));
			padTo(sbuf, 14);
			sbuf.append(System180.appearanceString(appearanceId));
			cachedKey = sbuf.toString();
		}
		return cachedKey;
	}

	@Override
	protected HashMap collectState() {
		HashMap s = super.collectState();
		// restoreState only sets this flag and does not call setEnabled, so no children are
		// rebuilt there.
		s.put(256, enabled3);
		return s;
	}

	@Override
	protected void restoreState(HashMap s, int level3) {
		Boolean enb = (Boolean) s.get(256);
		if (enb != null) {
			enabled3 = enb.booleanValue();
		}

		super.restoreState(s, level);
	}




}
