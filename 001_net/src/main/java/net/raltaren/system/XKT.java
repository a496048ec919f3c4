/*
 * Models a container part whose visible pieces are child components rather than its own shapes.
 * setEnabled adds or removes an XKTA insert, an XKTW strip and two CX items keyed
 * "IG___4_130____KS", and records an undoable edit. refreshAppearance and setAppearance forward to
 * every child, while applyAppearance forwards only to XKTA children. The constructor builds the
 * graph but sets no geometry. Only the enabled2 flag is persisted, and restoring it does not add
 * or remove children.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.media.j3d.Appearance;
import javax.swing.undo.CompoundEdit;

public class XKT extends Component2 implements Externalizable {
	
	private static final long serialVersionUID = 0L;
	protected int typeCode = 0;
	protected boolean enabled2 = false;

	public XKT() {
	}
	
	public XKT(float width, float depth, int appearanceCode) {
		this.highlighted = false;
		this.width = width;
		this.depth = depth;
		this.appearanceCode = appearanceCode;
		buildGraph(typeCode);
	}
	
	public void attachEdit(CompoundEdit e) {
	}
	
	public void setEnabled(boolean enabled, CompoundEdit e) {
		this.enabled2 = enabled;
		// Each call with true adds a new set of children. The false branch removes every child of
		// the three kinds, matching the CX items by key.
		if (enabled) {
			Component2 socket = new XKTA(width, depth, appearanceCode);
			socket.setLayer(2);
			addC(socket, e);
			XKTW socketStrip = new XKTW(width, depth);
			socketStrip.addSegments(e);
			socketStrip.setSuffix("GS", null);
			addC(socketStrip, e);
			addC(new CX("IG___4_130____KS", 1), e);
			addC(new CX("IG___4_130____KS", 1), e);
		}
		else {
			Enumeration enu = childGroup.getAllChildren();
			while (enu.hasMoreElements()) {
				Component2 item = (Component2) enu.nextElement();
				if (item instanceof XKTA) {
					removeC(item, e);
				}
				else if (item instanceof XKTW) {
					removeC(item, e);
				}
				else if (item instanceof CX) {
					if (((CX) item).getKey().equals("IG___4_130____KS")) {
						removeC(item, e);
					}
				}
			}
		}
		// The edit replays setEnabled by reflection with the flipped value and the applied value.
		// Both argument sets carry a null edit, so the replayed call skips this block. Reflection
		// failures are printed, and then no edit is added.
		if (e != null) {
			try {
				Class[] arg1 = 	new Class[] { boolean.class, CompoundEdit.class };
				Object[] arg2 = 	new Object[] { new Boolean(enabled2), null };
				Object[] inverse = 	new Object[] { new Boolean(!enabled2), null };
				Method method = getClass().getMethod("setEnabled", arg1);
				e.addEdit(new MethodUndoEdit(this, method, inverse, arg2));
			} catch (NoSuchMethodException e2) {
				e2.printStackTrace();
			} catch (SecurityException e2) {
				e2.printStackTrace();
			}
		}
	}
	
	private void addSideWalls(float width2, float depth2, CompoundEdit e) {
		// A zero size skips its strip. The width2 strip sits at z = -depth2/2 and the depth2 strip
		// at z = width2/2; both take this.depth as their second size.
		if (width2 != 0) {
			Component2 sideStrip = new XKTW(width2, this.depth);
			((XKTW) sideStrip).addSegments(e);
			sideStrip.setSuffix("GS", null);
			sideStrip.setPosition(0, 0, -depth2 / 2);
			addC(sideStrip, e);
		}
		if (depth2 != 0) {
			Component2 sideStrip = new XKTW(depth2, this.depth);
			((XKTW) sideStrip).addSegments(e);
			sideStrip.setSuffix("GS", null);
			sideStrip.setPosition(0, 0, width2 / 2);
			addC(sideStrip, e);
		}
	}

	public void refreshAppearance() {
		if (childGroup != null) {
			Enumeration enu = childGroup.getAllChildren();
			while (enu.hasMoreElements()) {
				Component2 item = (Component2) enu.nextElement();	
				item.refreshAppearance();
			}
		}
	}
	
	public void applyAppearance(Appearance a, int mode) {
		if (childGroup != null) {
			Enumeration enu = childGroup.getAllChildren();
			while (enu.hasMoreElements()) {
				Component2 item = (Component2) enu.nextElement();	
				if (item instanceof XKTA) {
					item.applyAppearance(a, mode);
				}
			}
		}
	}
	
	/**
	 * No bit filter applies here: each child gets the change before the superclass does.
	 */
	public void setAppearance(int m, int v, CompoundEdit e) {
		if (childGroup != null) {
			Enumeration enu = childGroup.getAllChildren();
			while (enu.hasMoreElements()) {
				Component2 item = (Component2) enu.nextElement();
				item.setAppearance(m, v, e);
			}
		}
		super.setAppearance(m ,v, e);
	}
	
	public void reapplyAppearance() {
	}
	
	public void resize(float width, float height, float depth) {
	}
	
	public String getLocalizedName(Locale l) {
		if (cachedLabel == null)  {
			ResourceBundle rb = ResourceBundle.getBundle("AT", l);
			StringBuffer sb = new StringBuffer();
			try {
				sb.append(rb.getString("TYPE.XKT"));
				int b = (int) width;
				sb.append(b);
				if (width != b) {
					sb.append('.');
					// One decimal is kept by truncation: width 80.25 gives 802 - 800 = 2, so the
					// label shows "80.2".
					sb.append(((int) (width * 10)) - (b * 10));
				}
				sb.append('/');
				b = (int) depth;
				sb.append(b);
				if (depth != b) {
					sb.append('.');
					// Math.abs keeps the digit positive for a negative depth: -12.5 gives -125 +
					// 120 = -5, which is shown as "5", so the label reads "-12.5".
					sb.append(Math.abs(((int) (depth * 10)) - (b * 10)));
				}
				sb.append('-');
				sb.append(rb.getString("MATERIAL." + System180.getMaterialCode(appearanceCode)));
			} catch (MissingResourceException e) {
			}
			cachedLabel = sb.toString();
		}
		return cachedLabel;
	}
	
	public String getKey() {
		if (cachedId == null) {
			StringBuffer sb = new StringBuffer();
			// Height is not part of the key; width and depth each pass through formatFourDigits
			// before padBuffer(sb, 14).
			sb.append("XKT_"); sb.append(formatFourDigits(width)); sb.append(formatFourDigits(depth));
			padBuffer(sb, 14); sb.append(System180.getMaterialCode(appearanceCode));
			cachedId = sb.toString();
		}
		return cachedId;
	}
	
	protected HashMap saveState() {
		HashMap attr = super.saveState();
		attr.put(new Integer(0x100), new Boolean(enabled2));
		return attr;
	}
	
	protected void restoreState(HashMap attr, int version) {
		Boolean b = (Boolean) attr.get(new Integer(0x100));
		if (b != null) { enabled2 = b.booleanValue(); }
		super.restoreState(attr, typeCode);
	}
	
}
