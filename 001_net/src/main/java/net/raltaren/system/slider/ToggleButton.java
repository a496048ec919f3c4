/*
 * A function button drawn from label.png, or as a white rounded frame when no image loads, with a
 * red outline while selected.
 */
package net.raltaren.system.slider;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

import net.raltaren.system.System180;

class ToggleButton extends SliderButton {
    boolean suffixable = false;
    final ButtonPanel panel;

    public ToggleButton(ButtonPanel parent, Rectangle bounds, String label, int index) {
	super(parent, bounds, label, index);
	this.panel = parent;
    }

    @Override
    public boolean hitTest(int x, int y) {
	// On a suffixable button, the small 22x14 area at offset 18,26 is tested before the full
	// bounds. A click there toggles a trailing S on the label, for example AB to ABS and back, and
	// refreshes with the second flag true instead of selecting normally.
	if (suffixable && new Rectangle(bounds.x + 18, bounds.y + 26, 22, 14).contains(x, y)) {
	    label = label.endsWith("S") ? label.substring(0, label.length() - 1) : label + "S";
	    setSelectedAndRefresh(true, true);
	    return true;
	}

	boolean match = bounds.contains(x, y);
	if (match) {
	    setSelectedAndRefresh(true, false);
	}
	return match;
    }

    @Override
    public void paint(Graphics2D g, int x, int y) {
	Image img = System180.loadImage(this.label + ".png", true);
	if (img != null)
	    g.drawImage(img,
	    x + bounds.x + (bounds.width - img.getWidth(null)) / 2,
	    y + bounds.y + (bounds.height - img.getHeight(null)) / 2, null);
	else {
	    g.setColor(Color.white);
	    g.drawRoundRect(x + bounds.x, y + bounds.y,
	    bounds.width - 2, bounds.height - 2, 8, 8);
	}
	if (selected) {
	    g.setColor(Color.red);
	    g.drawRoundRect(x + bounds.x - 1, y + bounds.y - 1, bounds.width + 1, bounds.height + 1, 8, 8);
	}
    }
}
