/*
 * An image button that acts as one choice of a group: a click selects it but never deselects it,
 * and selecting it tells the group through select with its own index. Painting loads the image
 * named by its text plus ".png", centres it on a white rounded plate, and frames it orange when
 * selected or dark grey otherwise.
 */
package net.raltaren.system.slider;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Stroke;

import net.raltaren.system.System180;

class ImageChoice extends Button {

	final OptionGroup group;

	public ImageChoice(OptionGroup group, Rectangle bounds, String text, int index) {
		super(group, bounds, text, index);
		this.group = group;
	}

	@Override
	public boolean handleClick(int x, int y) {
		boolean clicked = bounds.contains(x, y);
		// Clicking an already selected choice still reports the click as handled but changes
		// nothing.
		if (clicked && !selected) {
			setSelected(!selected);
		}
		return clicked;
	}
	
	@Override
	public void setSelected(boolean selected) {
		if (this.selected != selected) {
			this.selected = selected;
			if (selected) {
				group.select(index);
			}
			group.owner2.imageDirty = false;			
		}
	}

	@Override
	public void paint(Graphics2D g, int x, int y) {
		// The image is looked up on every paint; when it is missing only a white outline is drawn.
		Image image = System180.loadImage(text + ".png", true);
		if (image != null) {
			g.setColor(Color.white);
			g.fillRoundRect(x + bounds.x - 1, y + bounds.y - 1, bounds.width + 1, bounds.height + 1, 6, 6);
			// Centring example: an 80-pixel box and a 64-pixel image give an offset of 8 on that
			// axis.
			g.drawImage(image, x + bounds.x + (bounds.width - image.getWidth(null)) / 2, y + bounds.y + (bounds.height - image.getHeight(null)) / 2, null);
		} else {
			g.setColor(Color.white);
			g.drawRoundRect(x + bounds.x - 1, y + bounds.y - 1, bounds.width + 1, bounds.height + 1, 6, 6);
		}
		if (selected) {
			Stroke oldStroke = g.getStroke();
			g.setStroke(new BasicStroke(2));			
			g.setColor(Color.orange);
			g.drawRoundRect(x + bounds.x - 1, y + bounds.y - 1, bounds.width + 1, bounds.height + 1, 6, 6);
			// The previous stroke is restored so that later drawing is not 2 pixels wide.
			g.setStroke(oldStroke);
		} else {
			g.setColor(Color.darkGray);
			g.drawRoundRect(x + bounds.x - 1, y + bounds.y - 1, bounds.width + 1, bounds.height + 1, 6, 6);
		}
	}
}
