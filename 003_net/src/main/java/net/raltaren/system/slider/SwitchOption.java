/*
 * Image button that flips between two values on each click: getText returns the alternate value
 * while toggled and the primary text otherwise. paint centers the image named after that current
 * value. setSelected is empty, so outside selection calls never change the selected flag, and the
 * white outline shows only when selected is set some other way.
 */
package net.raltaren.system.slider;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

import net.raltaren.system.System180;

class SwitchOption extends Button {
	boolean toggled = false;
	private String altValue = null;
	final OptionGroup2 row4;

	/**
	 * Creates a new button that switches between two values.
	 */
	public SwitchOption(OptionGroup2 row, Rectangle rect, String key, String altValue, int n) {
		super(row, rect, key, n);
		this.row4 = row;
		this.altValue = altValue;
	}

	@Override
	public String getText() {
		if (toggled)
			return altValue;
		else
			return text;
	}
	
	public void setAltValue(String altValue) {
		this.altValue = altValue;
	}
	
	@Override
	public boolean handleClick(int x, int y) {
		boolean hit = bounds.contains(x, y);

		if (hit) {
			toggled = !toggled;
			// The flag changes on every hit, so the button alternates between its two values with
			// no path that leaves it unchanged.
			row4.owner3.imageDirty = false;
		}
		
		return hit;
	}

	@Override
	public void setSelected(boolean select) {
	}
	
	@Override
	public void paint(Graphics2D g, int x, int y) {
		Image img = System180.getImage(getText()+".png", true);
		
		if (img != null) {
			// Centering example: a 40px-wide image in an 80px button is drawn 20px in from the
			// left edge.
			g.drawImage(img, x + bounds.x + (bounds.width - img.getWidth(null)) / 2, y + bounds.y + (bounds.height - img.getHeight(null)) / 2, null);
		}
		
		if (selected) {
			g.setColor(Color.white);
			g.drawRoundRect(x + bounds.x - 1, y + bounds.y - 1, bounds.width + 1, bounds.height + 1, 6, 6);			
		}
	}
}
