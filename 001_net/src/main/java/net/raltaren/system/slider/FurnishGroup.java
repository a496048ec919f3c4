/*
 * Builds one collapsible furniture group from a colon-separated spec and paints it. The
 * constructor sizes items from the spec prefix and then calls init. Init turns each plain field
 * into an image item button, and each field starting with X into a column of code boxes, one per
 * non-'0' character between the X and the last character. Paint draws the header, the selection
 * dot that isDotHit tests, and the buttons only while expanded.
 */
package net.raltaren.system.slider;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.MissingResourceException;

class FurnishGroup extends SliderRow {
    int rowHeight = 20;
    final FurnishPanel panel2;

    FurnishGroup(FurnishPanel parent, String spec) {
	super(parent);
	this.panel2 = parent;
	this.spec = spec;
	this.itemWidth = spec.startsWith("THE") ? 160 : 80;
	this.itemHeight = spec.startsWith("TS") ? 160 : 80;
	this.rowSpacing = this.itemHeight + 24;
	init();
    }

    @Override
    protected void init() {
	String[] fields = spec.split(":");
	int nButtons = 0;
	int rowsAfterX = 0;
	for (int i = 0; i < fields.length; i++) {
	    if (fields[i].startsWith("X")) {
		for (int j = 1; j < fields[i].length() - 1; j++) {
		    if (fields[i].charAt(j) == '0')
			continue;
		    rowsAfterX++;
		}
	    } else {
		nButtons++;
	    }
	}
	buttons = new SliderButton[nButtons + rowsAfterX];
	// Example: fields A, B and X1020 with 80-pixel items give nButtons 2 and rowsAfterX 2 (codes 1
	// and 2), so the height is (2/4+1)*104+2*20+8 = 152.
	totalHeight = (nButtons / 4 + 1) * rowSpacing + rowsAfterX * rowHeight + 8;
	expandedHeight = collapsedHeight + totalHeight;
	currentHeight = collapsedHeight;
	int x = 12;
	int y = collapsedHeight + 12;
	int b = 0;
	for (int i = 0; i < fields.length; i++) {
	    if (!fields[i].startsWith("X")) {
		if (i != 0) {
		    // Rows break on the field index, not the item count, so every third field position
		    // starts a new line.
		    if (i % 3 == 0) {
			x = 12;
			y += rowSpacing;
		    } else {
			x += itemWidth + 12;
		    }
		}
		buttons[b++] = new ItemButton(this,
			new Rectangle(x, y, itemWidth, itemHeight), fields[i], i);
		continue;
	    }
	    x = 12;
	    y += rowSpacing;
	    for (int j = 1; j < fields[i].length() - 1; j++) {
		String code = fields[i].substring(j, j + 1);
		if (code.equals("0")) continue;
		buttons[b++] = new CodeBox(this,
			new Rectangle(x + 4, y - 10, 12, 12), code, i);
		y += rowHeight;
	    }
	}
    }

    public boolean isDotHit(int x, int y) {
	// Matches the 8x8 dot painted at offset 12,12 in paint.
	if (x > 12 && x <= 20 && y > 12 && y <= 20) return true;
	return false;
    }

    @Override
    public void paint(Graphics2D g, int x, int y) {
	if (this.expanded) {
	    g.setColor(panel2.lightGray);
	    g.fillRoundRect(x + 1, y + 4, width - 2, this.collapsedHeight + this.totalHeight, 12, 12);
	}
	// mark the group when the owner has a selection in it
	if (panel2.owner != null && selectedIndex != -1) {
	    g.setColor(Color.white);
	    g.fillOval(x + 12, y + 12, 8, 8);
	}
	if (this.expanded) {
	    g.setFont(SliderPanel.smallFont);
	    for (int i = 0; i < buttons.length; i++) buttons[i].paint(g, x, y);
	    g.setFont(SliderPanel.boldFont);
	} else {
	    g.setFont(SliderPanel.regularFont);
	}
	String header = spec.substring(0, 2);
	try { header = panel2.bundle.getString("SLIDER.FURNISH." + header); }
	    catch (MissingResourceException e) { }
	g.setColor(SliderPanel.textColor);
	g.drawString(header, x + 18 + 12, y + 20);
    }
}
