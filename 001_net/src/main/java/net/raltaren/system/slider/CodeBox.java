/*
 * A small checkbox for one state code in a furniture group. A click inside its bounds flips the
 * selection, and each real change marks the owning panel for repaint. Painting draws the frame, a
 * translated caption and, when selected, a cross.
 */
package net.raltaren.system.slider;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.MissingResourceException;

class CodeBox extends SliderButton {
    final FurnishGroup group;

    public CodeBox(FurnishGroup parent, Rectangle bounds, String spec, int index) {
	super(parent, bounds, spec, index);
	this.group = parent;
    }

    @Override
    public boolean hitTest(int x, int y) {
	boolean match = this.bounds.contains(x, y);
	if (match) this.setSelected(!this.selected);
	return match;
    }

    @Override
    public void setSelected(boolean b) {
	// Returning early on an unchanged value keeps a repeated set from forcing a redraw.
	if (this.selected == b) return;
	selected = b;
	group.panel2.valid = false;
    }

    @Override
    public void paint(Graphics2D g, int x, int y) {
	g.setColor(SliderPanel.textColor);
	g. drawRect(x + bounds.x, y + bounds.y, bounds.width, bounds.height);
	String s = "SLIDER.FURNISH.X" + label;
	// If the key is missing, the caption stays the full key string.
	try { s = group.panel2.bundle.getString(s); }
	    catch (MissingResourceException e) { }
	g.drawString(s, x + bounds.x + 28, y + bounds.y + 10);
	if (selected) {
	    g.drawLine(x + bounds.x, y + bounds.y, x + bounds.x + bounds.width, y + bounds.y + bounds.height);
	    g.drawLine(x + bounds.x, y + bounds.y + bounds.height, x + bounds.x + bounds.width, y + bounds.y);
	}
    }
}
