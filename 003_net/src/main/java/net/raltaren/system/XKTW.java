/*
 * Manages a fixed-size node whose OptionTX entries drive child XKTX nodes. Adding a type 0
 * OptionTX builds an XKTX sized from the option and adds it through addC. Removing one drops every
 * XKTX child whose slot equals the option's variant. addEndOptions picks side widths from the node
 * width for addSideOptions. setOptionTX swaps an existing option for one with a new code and
 * records the swap on a CompoundEdit. A separate OptionTA value travels through collectState and
 * restoreState under key 165.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.vecmath.Point3f;

public class XKTW extends ShapeNode implements Externalizable, TX {

	private static final long serialVersionUID = 0L;

	static final String gsSuffix = "GS";

	OptionTA taOption;

	public XKTW() {
		super();
	}

	public XKTW(float w, float d) {
		super();
		this.width = w;
		this.depth = d;
		this.appearanceId = 2561;
		initGraph(nodeType);
		rebuildGeometry();
	}

	public void addEndOptions(CompoundEdit ce) {
		// Widths are matched exactly: 270 gives a single 220 side, 360 to 540 a single 263 side,
		// and 630 to 990 in steps of 90 two 263 sides. Any other width adds nothing.
		if (width == 270f) {
			addSideOptions(220f, 0f, true, ce);
		} else if (width == 360f | width == 450f | width == 540f) {
			addSideOptions(263f, 0f, true, ce);
		} else if (width == 630f | width == 720f | width == 810f | width == 900f | width == 990f) {
			addSideOptions(263f, 263f, true, ce);
		}
	}

	public void addSideOptions(float left, float right, boolean side, CompoundEdit ce) {
		// The left option's offset is minus half the right width, and the right option's offset is
		// half the left width. So 263 and 263 give -131.5 and 131.5, while 220 and 0 give 0. A
		// side of 220 passes 3 as the last buildCode argument, any other width passes 4. The final
		// option with offset 0 is added on every call.
		if (left != 0f) {
			float offset = -right / 2f;
			String code = OptionTX.buildCode(0, 0, left == 220f ? 3 : 4);
			addOption(new OptionTX(code, offset), ce);
		}
		if (right != 0f) {
			float offset = left / 2f;
			String code = OptionTX.buildCode(0, 1, right == 220f ? 3 : 4);
			addOption(new OptionTX(code, offset), ce);
		}
		String code = OptionTX.buildCode(2, 0, 3);
		addOption(new OptionTX(code, 0), ce);
	}

	@Override
	public void setOptionTX(String code, CompoundEdit ce) {
		// Only the first option whose type and variant match those parsed from code is replaced,
		// and only when its getCode2 differs. current keeps that old code for the undo edit.
		Option[] options = getOptions();
		String current = null;
		tx: for (int i = 0; i < options.length; ++i) {
			if (options[i] instanceof OptionTX) {
				int type = ((OptionTX) options[i]).type;
				int variant = ((OptionTX) options[i]).variant;
				if (type == OptionTX.parseType(code) && variant == OptionTX.parseVariant(code)) {
					String c = ((OptionTX) options[i]).getCode2();
					if (!code.equals(c)) {
						current = c;
						removeOption(options[i], null);
						switch (type) {
						case 0:
							// A type 0 replacement passes the old option's weight2 as the new
							// option's offset, so addOption builds a fresh XKTX child for it.
							OptionTX option = new OptionTX(code, ((OptionTX) options[i]).weight2);
							addOption(option, null);
							break tx;
						case 1:
						case 2:
							OptionTX o = new OptionTX(code, 0);
							addOption(o, null);
						}
						break;
					}
				}
			}
		}

		// When no option was replaced, nothing is reloaded or recorded.
		if (current == null)
			return;
		// Without a CompoundEdit, the appearances for the new code are reloaded. With one, a
		// ReflectiveEdit is recorded that holds this method and the old and new codes, each paired
		// with a null CompoundEdit.
		if (ce == null)
			Appearances.reload(code);
		if (ce != null)
			try {
				Class types[] = { String.class, CompoundEdit.class };
				Object oldValues[] = { current, null };
				Object newValues[] = { code, null };
				Method method = getClass().getMethod("setOptionTX", types);
				ReflectiveEdit re = new ReflectiveEdit(this, method, oldValues, newValues);
				ce.addEdit(re);
			} catch (NoSuchMethodException nme) {
				nme.printStackTrace();
			} catch (SecurityException se) {
				se.printStackTrace();
			}
	}

	@Override
	protected String transformString(String s) {
		if (s != null && s.equals(gsSuffix))
			return gsSuffix;
		return s;
	}

	@Override
	public void addOption(Option option, CompoundEdit ce) {
		if (option instanceof OptionTX) {
			if (options == null)
				options = new ArrayList<Option>();
			// A duplicate, compared by equals, returns before any XKTX child is built, so one
			// option never yields two children.
			if (!options.contains(option)) {
				options.add(option);
				cachedKey = null;
				cachedHash = null;
				super.addOption(option, ce);
			} else
				return;
			if (((OptionTX) option).type == 0) {
				// The child takes the option's value as its width and this node's depth. It is
				// placed at y -150 and z weight2 and made unselectable.
				XKTX c = new XKTX((OptionTX) option, ((OptionTX) option).value, depth);
				c.setTranslation(0f, -150f, ((OptionTX) option).weight2);
				c.selectable = false;
				addC(c, ce);
			}
		}
	}

	@Override
	public void removeOption(Option option, CompoundEdit ce) {
		// Every matching entry is removed and the caches are cleared. super.removeOption and the
		// child removal run even when nothing matched.
		if (option instanceof OptionTX && options != null) {
			for (int i = 0; i < options.size(); ++i) {
				Option opt = options.get(i);
				if (opt.equals(option)) {
					options.remove(opt);
					refreshAppearance();
					cachedKey = null;
					cachedHash = null;
				}
			}
			super.removeOption(option, ce);
			if (((OptionTX) option).type == 0) {
				// Children are matched through XKTX.getSlot, which is the child's own option
				// variant or its restored slot2.
				Iterator i = subGroup.getAllChildren();
				while (i.hasNext()) {
					Object z = i.next();
					if (z instanceof XKTX && ((OptionTX) option).variant == ((XKTX) z).getSlot())
						removeC((ShapeNode) z, null);
				}
			}
		}
	}

	@Override
	public void refreshAppearance() {
		shapes[0].setAppearance(Appearances.panelAppearance);
	}

	@Override
	public void setAppearance(int change, int flags, CompoundEdit ce) {
		if (((flags & 1) == 1)
				&& (((flags & 4) == 0) || ((change & 1) == 0)))
			return;
		super.setAppearance(change, flags, ce);
	}

	@Override
	public void onList(ArrayList org, int flags) {
		// The extra -1 means width 270 gives a delta of -1, pulling z 5 to 4 and z -5 to -4. Width
		// 450 gives a delta of 89.
		float delta = (float) (width - 270f) * 0.5f;
		delta -= 1;
		for (int i = 0; i < org.size(); ++i) {
			Point3f p = (Point3f) org.get(i);
			if (delta != 0)
				p.z += (p.z > 0 ? delta : -delta);
		}
	}

	@Override
	public int getGeometryFlags(int flags) {
		return 3;
	}

	@Override
	public void resize(float width, float depth, float height, CompoundEdit ce) {
	}

	@Override
	public String getLocalizedName(Locale locale) {
		if (cachedHash == null) {
			ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
			StringBuilder sb = new StringBuilder();
			try {
				sb.append(bundle.getString("TYPE.XKTW21"));
				sb.append(' ');
				int w = (int) width;
				sb.append(w);
				if (width != w) {
					sb.append('.');
					sb.append((int) (10.0f * width) - (10 * w));
				}
				sb.append('/');
				int d = (int) depth;
				sb.append(d);
				if (depth != d) {
					sb.append('.');
					sb.append(Math.abs((int) (10.0f * depth) - (10 * d)));
				}
				// When set, suffix adds a translated SUFFIX.XKTW_ entry to the name and is
				// appended raw to the base key.
				if (suffix != null) {
					sb.append(' ');
					sb.append(bundle.getString("SUFFIX.XKTW_" + suffix));
				}
				sb.append('-');
				sb.append(bundle.getString("MATERIAL." + System180.materialCode(appearanceId)));
			} catch (MissingResourceException mre) {
			}
			cachedHash = sb.toString();
		}
		return cachedHash;
	}

	@Override
	public String getBaseKey() {
		if (cachedKey == null) {
			StringBuilder sb = new StringBuilder("XKTW21");
			sb.append(padToFourDigits(width));
			sb.append(padToFourDigits(depth));
			padTo(sb, 14);
			sb.append(System180.materialCode(appearanceId));
			if (suffix != null)
				sb.append(suffix);
			cachedKey = sb.toString();
		}
		return cachedKey;
	}

	@Override
	protected HashMap collectState() {
		HashMap map = super.collectState();
		map.put(165, taOption);
		return map;
	}

	@Override
	protected void restoreState(HashMap map, int nodeType) {
		Object o = map.get(165);
		if (o instanceof OptionTA)
			taOption = (OptionTA) o;
		// The larger of the passed node type and this node's own nodeType is handed on.
		super.restoreState(map, Math.max(nodeType, this.nodeType));
	}

}
