/*
 * An image button that flips between two values on each click instead of taking part in the
 * group's selection. The current value, main text or alternate, is what getText returns, so it
 * names both the image file drawn and the text the panel reads when it collects flags or handles
 * the click.
 */
package net.raltaren.system.slider;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

import net.raltaren.system.System180;

class ImageToggle extends Button {
	
	final OptionGroup group;

	boolean selected2 = false;
	private String altValue = null;

	public ImageToggle(OptionGroup group, Rectangle bounds, String text, String altValue, int index) {
		super(group, bounds, text, index);
		this.group = group;
		this.altValue = altValue;
	}
	
	@Override
	public String getText() {
		if (selected2) {
			return altValue;
		}
		return text;
	}
	
	public void setAltValue(String altValue) {
		this.altValue = altValue;
	}
	
	@Override
	public boolean handleClick(int x, int y) {
		boolean clicked = bounds.contains(x, y);
		if (clicked) {
			// selected2 holds the toggle state; the inherited selected flag only decides whether
			// paint draws the white frame.
			selected2 = !selected2;
			group.owner2.imageDirty = false;
		}
		return clicked;
	}
	
	@Override
	public void setSelected(boolean selected) {
	}

	@Override
	public void paint(Graphics2D g, int x, int y) {
		String s = getText() + ".png";
		Image image = System180.loadImage(s, true);
		if (image != null) {
			g.drawImage(image, x + bounds.x + (bounds.width - image.getWidth(null)) / 2, y + bounds.y + (bounds.height - image.getHeight(null)) / 2, null);
		}
		if (selected) {
			g.setColor(Color.white);
			g.drawRoundRect(x + bounds.x - 1, y + bounds.y - 1, bounds.width + 1, bounds.height + 1, 6, 6);
		}
	}
}
