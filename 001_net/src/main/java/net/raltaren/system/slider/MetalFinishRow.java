/*
 * Lays out one ImageToggle per ':'-separated spec entry in a grid of seven 34-pixel squares per
 * line. Lines are 38 pixels apart and cells 36 pixels apart. The row has no collapsed height and
 * starts at full height. Entries beginning with "X" keep their cell blank and create no button.
 */
package net.raltaren.system.slider;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Row of finish buttons, seven per line.
 */
class MetalFinishRow extends SliderRow {
	final MetalFinishPanel owner;

	// -- LIFECYCLE --------------------------------------------------------

	MetalFinishRow(MetalFinishPanel owner, String spec) {
		super(owner);
		this.owner = owner;
		this.spec = spec;		
		
		itemWidth = 34;
		itemHeight = 34;

		rowSpacing = 34 + 4;

		collapsedHeight = 0;

		// The one-argument super constructor does not call init, so it runs here after the sizes
		// and spec are set.
		init();
	}

	// -- PRIVATE INIT -----------------------------------------------------

	@Override
	protected void init() {
		String[] parts = spec.split(":");
		
		// Sized to all entries, so each "X" entry leaves one null slot at the end; paint skips
		// those.
		buttons = new ImageToggle[parts.length];
		
		// Example: 10 parts give ((10 + 6) / 7) * 38 = 76, two lines.
		totalHeight = ((parts.length + 6) / 7) * rowSpacing;
		expandedHeight = collapsedHeight + totalHeight;
		
		currentHeight = expandedHeight;
		
		int x = 12, y = collapsedHeight + 4, i, j;
		
		// i tracks the grid cell and j the next free array slot; the toggle still receives i as
		// its index.
		for (i = 0, j = 0; i < parts.length; i++) {
			if (i != 0) {
				if (i % 7 == 0) {
					x = 12;
					y += rowSpacing;
				} else {
					x += itemWidth + 2; // '2' => gap
				}
			}
			
			// The position has already advanced, so a skipped entry leaves an empty cell.
			if (parts[i].startsWith("X")) {
				continue;
			}
			
			buttons[j++] = new ImageToggle(this, new Rectangle(x, y, itemWidth, itemHeight), parts[i], i);
		}
	}

	// -- PUBLIC INTERFACE -------------------------------------------------

	@Override
	public void paint(Graphics2D g, int x, int y) {

		for (int i = 0; i < buttons.length; i++) {
			if (buttons[i] != null) {
				buttons[i].paint(g, x, y);
			}
		}
	}
}
