/*
 * Image button in a ButtonPanel whose text switches between singular and plural forms. When
 * editable is set, a click in a 22x14 area at offset (18, 26) from the bounds' origin adds or
 * removes a trailing 'S' and selects the button with the second flag true. Any other click inside
 * the bounds selects it with that flag false. paint draws the image named after the current text,
 * or a rounded outline when there is no image, plus an orange border when selected.
 */
package net.raltaren.system.slider;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

import net.raltaren.system.System180;

class PluralOption extends Button {
	boolean editable = false;
	
	final ButtonPanel owner;
	
	public PluralOption(ButtonPanel owner, Rectangle rect, String key, int n) {
		super(owner, rect, key, n);
		this.owner = owner;
	}
	
	@Override
	public boolean handleClick(int x, int y) {
		// the small area at the lower part switches between singular and plural ("S" suffix)
		if (editable && new Rectangle(bounds.x+18, bounds.y+26, 22, 14).contains(x, y)) {
			// Example: "AB" becomes "AS"-suffixed "ABS", and a second click turns "ABS" back into
			// "AB"; the new text also picks the image drawn next.
			text = text.endsWith("S") ? text.substring(0, text.length()-1) : text+"S";
			
			this.setSelectedAnimated(true, true);
			
			return true;
		}
		else {
			boolean hit = bounds.contains(x, y);

			if (hit) {
				this.setSelectedAnimated(true, false);
			}
		
			return hit;
		}
	}
	
	@Override
	public void paint(Graphics2D g, int x, int y) {
		Image img = System180.loadImage(this.text+".png", true);
		
		if (img != null) {
			g.drawImage(img, x + bounds.x + (bounds.width - img.getWidth(null)) / 2, y + bounds.y + (bounds.height - img.getHeight(null)) / 2, null);
		}
		else { 
			g.setColor(Color.white);
			g.drawRoundRect(x + bounds.x, y + bounds.y, bounds.width-2, bounds.height-2, 8, 8);			
		}
		
		if (selected) {
			g.setColor(Color.orange);
			g.drawRoundRect(x + bounds.x - 1, y + bounds.y - 1, bounds.width + 1, bounds.height + 1, 8, 8);
		}
	}
}
