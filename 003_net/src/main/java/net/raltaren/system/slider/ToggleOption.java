/*
 * Image button that acts like a radio button within its OptionGroup2: a click selects it but never
 * deselects it, and a selection is reported to the row through select(index). paint draws a white
 * rounded backing with the image named after the text centered on it, or only a white outline when
 * no image is found. It then adds an orange 2px border when the button is selected or a dark gray
 * one when it is not.
 */
package net.raltaren.system.slider;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Stroke;

import net.raltaren.system.System180;

class ToggleOption extends Button {
	final OptionGroup2 row2;

	/**
	 * Creates a new button that cannot be toggled off by user interaction.
	 */
	public ToggleOption(OptionGroup2 row, Rectangle rect, String key, int n) {
		super(row, rect, key, n);
		this.row2 = row;
	}

	@Override
	public boolean handleClick(int x, int y) {
		boolean hit = bounds.contains(x, y);

		// Clicking a button that is already selected still reports a hit but changes nothing.
		if (hit && !selected) {
			setSelected(!selected);
		}
		
		return hit;
	}

	@Override
	public void setSelected(boolean select) {
		if (selected != select) {
			selected = select;

			// Only selection is reported to the row; a deselection changes the flag alone.
			if (select)
				row2.select(index);

			row2.owner3.imageDirty = false;
		}
	}
	
	@Override
	public void paint(Graphics2D g, int x, int y) {
		Image img = System180.getImage(text+".png", true);
		
		if (img != null) {
			g.setColor(Color.white);
			g.fillRoundRect(x + bounds.x - 1, y + bounds.y - 1, bounds.width + 1, bounds.height + 1, 6, 6);
			g.drawImage(img, x + bounds.x + (bounds.width - img.getWidth(null)) / 2, y + bounds.y + (bounds.height - img.getHeight(null)) / 2, null);
		}
		else { 
			g.setColor(Color.white);
			g.drawRoundRect(x + bounds.x - 1, y + bounds.y - 1, bounds.width + 1, bounds.height + 1, 6, 6);			
		}

		if (selected) {
			// The previous stroke is restored afterward, so later drawing on the shared Graphics2D
			// keeps its width.
			Stroke os = g.getStroke();
			g.setStroke(new BasicStroke(2f));
			
			g.setColor(Color.orange);
			g.drawRoundRect(x + bounds.x - 1, y + bounds.y - 1, bounds.width + 1, bounds.height + 1, 6, 6);
			
			g.setStroke(os);
		} else {
			g.setColor(Color.darkGray);
			g.drawRoundRect(x + bounds.x - 1, y + bounds.y - 1, bounds.width + 1, bounds.height + 1, 6, 6);
		}
	}

}
