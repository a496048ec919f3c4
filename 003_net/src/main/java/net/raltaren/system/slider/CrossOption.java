/*
 * A small check box inside an option group: a click inside its bounds flips its selection, and
 * painting draws a white square, a label looked up under "SLIDER.OPTION.X" plus its one-character
 * text, and a cross over the square while selected. Selection changes clear the owning panel's
 * imageDirty flag.
 */
package net.raltaren.system.slider;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.MissingResourceException;

class CrossOption extends Button {

	final OptionGroup group;
	
	public CrossOption(OptionGroup group, Rectangle bounds, String text, int index) {
		super(group, bounds, text, index);
		this.group = group;
	}

	@Override
	public boolean handleClick(int x, int y) {
		// y must already be relative to the group's top, as SliderPanel.handleClick makes it
		// before calling the buttons.
		boolean clicked = bounds.contains(x, y);
		if (clicked) {
			setSelected(!selected);
		}
		return clicked;
	}

	@Override
	public void setSelected(boolean selected) {
		if (this.selected != selected) {
			this.selected = selected;
			group.owner2.imageDirty = false;			
		}
	}

	@Override
	public void paint(Graphics2D g, int x, int y) {
		g.setColor(Color.white);
		g.drawRect(x + bounds.x, y + bounds.y, bounds.width, bounds.height);
		String title = "SLIDER.OPTION.X" + text;
		try {
			title = group.owner2.strings.getString(title);
		} catch (MissingResourceException e) {}
		g.drawString(title, x + bounds.x + 28, y + bounds.y + 10);
		if (selected) {
			g.drawLine(x + bounds.x, y + bounds.y, x + bounds.x + bounds.width, y + bounds.y + bounds.height);
			g.drawLine(x + bounds.x, y + bounds.y + bounds.height, x + bounds.x + bounds.width, y + bounds.y);
		}
	}
}
