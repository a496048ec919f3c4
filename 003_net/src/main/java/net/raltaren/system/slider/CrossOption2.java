/*
 * A 12-pixel check box inside an OptionGroup2 row: a click inside its bounds flips the selected
 * state, and painting draws the outline, a localized label and, when selected, an X from corner to
 * corner. The label key is "SLIDER.OPTION.X" plus the button's text, and the raw key is drawn when
 * the owner's bundle has no entry for it.
 */
package net.raltaren.system.slider;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.MissingResourceException;

class CrossOption2 extends Button {
	final OptionGroup2 row3;

	/**
	 * Creates a new button that can be toggled on and off.
	 */
	public CrossOption2(OptionGroup2 row, Rectangle rect, String key, int n) {
		super(row, rect, key, n);
		this.row3 = row;
	}

	@Override
	public boolean handleClick(int x, int y) {
		// Unlike ToggleOption, every hit flips the state, so a second click on a selected box
		// deselects it.
		boolean hit = bounds.contains(x, y);

		if (hit) {
			// toggle
			setSelected(!selected);
		}

		return hit;
	}

	@Override
	public void setSelected(boolean select) {
		// Only a real change touches the owner slider, so repeated setSelected calls with the same
		// value do nothing.
		if (selected != select) {
			selected = select;

			row3.owner3.imageDirty = false;
		}
	}

	@Override
	public void paint(Graphics2D g, int x, int y) {
		g.setColor(Color.white);
		g.drawRect(x + bounds.x, y + bounds.y, bounds.width, bounds.height);
		
		String label = "SLIDER.OPTION.X" + text;
		try  {
			label = row3.owner3.strings.getString(label);
		} catch (MissingResourceException e) {}
		
		// The label starts 28px right of the bounds' left edge, clear of the 12px box, and 10px
		// down, near the box's lower edge.
		g.drawString(label, x + bounds.x + 28, y + bounds.y + 10);

		if (selected) {
			g.drawLine(x + bounds.x, y + bounds.y, x + bounds.x + bounds.width, y + bounds.y + bounds.height);
			g.drawLine(x + bounds.x, y + bounds.y + bounds.height, x + bounds.x + bounds.width, y + bounds.y);
		}
	}
}
