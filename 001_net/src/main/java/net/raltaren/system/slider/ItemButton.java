/*
 * An image button for one furniture item. Its picture comes from label.png, centered in the
 * bounds, and a white outline marks the selected item.
 */
package net.raltaren.system.slider;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

import net.raltaren.system.System180;

class ItemButton extends SliderButton {
    final FurnishGroup group;

    public ItemButton(FurnishGroup parent, Rectangle bounds, String spec, int index) {
	super(parent, bounds, spec, index);
	this.group = parent;
    }

    @Override
    public boolean hitTest(int x, int y) {
	boolean match = bounds.contains(x, y);
	if (match) {
	    // A click only selects, so clicking the selected item again leaves it selected.
	    if (!selected) setSelected(!selected);
	}
	return match;
    }

    @Override
    public void setSelected(boolean b) {
	if (selected == b) return;
	selected = b;
	// Only a change to selected passes this button's index to the group's select.
	if (b) group.select(index);
	group.panel2.valid = false;
    }

    @Override
    public void paint(Graphics2D g, int x, int y) {
	Image img = System180.loadImage(this.label + ".png", true);
	if (img != null) {
	    g.drawImage(img,
	    x + bounds.x + (bounds.width - img.getWidth(null)) / 2,
	    y + bounds.y + (bounds.height - img.getHeight(null)) / 2, null);
	}
	if (selected) {
	    g.setColor(Color.white);
	    g.drawRoundRect(x + bounds.x - 1, y + bounds.y - 1, bounds.width + 1, bounds.height + 1, 6, 6);
	}
    }
}
