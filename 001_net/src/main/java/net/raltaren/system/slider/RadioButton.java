/*
 * Single-choice button: a hit selects it, and its row deselects the button selected before it. The
 * button paints its label centred in the row's item width, framed with a rounded rectangle while
 * selected.
 */
package net.raltaren.system.slider;

import java.awt.Graphics2D;
import java.awt.Rectangle;

class RadioButton extends SliderButton {
	final SliderRow row;

	public RadioButton(SliderRow row, Rectangle bounds, String label, int index) {
		super(row, bounds, label, index);

		this.row = row;
	}

	@Override
	public boolean hitTest(int x, int y) {
		boolean flag = bounds.contains(x, y);

		if (flag) {
			// A hit only ever selects; clicking a selected radio button leaves it selected.
			setSelected(flag);
		}
		
		return flag;
	}

	@Override
	public void setSelected(boolean value) {
		if (selected != value) {
			selected = value;

			if (value) {
				// The row clears the previous button's flag and marks the panel invalid. The row
				// sets the new flag directly, so this does not call back here.
				row.select(index);
			}

			row.panel.valid = false;
		} 
	}

	@Override
	public void paint(Graphics2D g, int offsetX, int offsetY) {
		g.setColor(SliderPanel.textColor);
		g.setFont(SliderPanel.smallFont);

		// labels of the form "*text*..." show only the part between the stars
		String text = label.startsWith("*") ? label.substring(1,
				label.lastIndexOf('*')) : label;

		// Centres on the row's itemWidth rather than this button's bounds. With itemWidth 40 and a
		// text width of 20, the text starts 10 pixels in.
		float w = g.getFontMetrics().stringWidth(text), 
				textX = offsetX + bounds.x + (row.itemWidth - w) * 0.5f;

		g.drawString(text, textX, offsetY + bounds.y + 18);
		

		if (selected) {
			g.drawRoundRect(offsetX + bounds.x, offsetY + bounds.y, bounds.width - 2,
					bounds.height - 2, 6, 6);
		}
	}
}
