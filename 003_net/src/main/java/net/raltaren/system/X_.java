/*
 * Forwards applyAppearance to a child ShapeNode when one is set, and otherwise ignores appearance
 * and geometry requests. The child is saved under key 176 and restored before ShapeNode's own
 * state.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;

public class X_ extends ShapeNode implements Externalizable {

	private static final long serialVersionUID = 0L;
	
	protected int kind = 1;
	
	/**
	 * Node that appearance changes are passed on to.
	 */
	protected ShapeNode child;
	
	public X_() {
		super();
	}
	
	public X_(float width, float height, float depth) {
		// Passes null for the last two ShapeNode arguments and makes the node unselectable.
		super(width, height, depth, null, null);
		selectable = false;
	}
	
	public ShapeNode getChild() {
		return child;
	}

	public void setChild(ShapeNode child) {
		this.child = child;
	}

	@Override
	public void applyAppearance(Appearance appearance, int move) {
		if (child != null)
			child.applyAppearance(appearance, move);
	}
	
	@Override
	public void refreshAppearance() {}

	@Override
	public void setAppearance(int change, int flags, CompoundEdit ce) {}
	
	@Override
	public void rebuildGeometry() {
	}
	
	@Override
	public String getBaseKey() {
		// The key is built only from the three padded dimensions followed by __, with no material
		// code.
		if (cachedKey == null) {
			StringBuilder sb = new StringBuilder("X_");
			sb.append(padToFourDigits(width));
			sb.append(padToFourDigits(height));
			sb.append(padToFourDigits(depth));
			sb.append("__");
			cachedKey = sb.toString();
		}
		return cachedKey;
	}
	
	@Override
	protected HashMap collectState() {
		HashMap map = super.collectState();
		map.put(176, child);
		return map;
	}
	
	@Override
	protected void restoreState(HashMap map, int nodeType) {
		Object o = map.get(176);
		if (o instanceof ShapeNode)
			child = (ShapeNode) o;
		super.restoreState(map, kind);
	}
	
}
