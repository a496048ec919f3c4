/*
 * Builds an option row from a ':'-separated spec. Plain entries become ImageButtons, and entries
 * with '*' become SwitchButtons split at the star. "_" entries are empty cells in a three-per-line
 * grid. "X" entries become a vertical list of TextToggles, one per non-'0' inner character. The
 * row starts collapsed, and paint draws its three-character label, a selection dot and, when
 * expanded, the buttons.
 */
package net.raltaren.system.slider;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.MissingResourceException;

class OptionRow extends SliderRow {
	int itemStep = 20;
	final OptionList owner;

	// -- LIFECYCLE --------------------------------------------------------

	OptionRow(OptionList owner, String spec) {
		super(owner);
		this.owner = owner;
		this.spec = spec;

		itemWidth = 80;
		itemHeight = 80;
		rowSpacing = itemHeight + 24;

		init();
	}

	// -- PRIVATE INIT -----------------------------------------------------

	@Override
	protected void init() {
		// The first pass only counts, to size the array and height. For "A:B*C:_:X120Z" it gives j
		// = 2, m = 1 and n = 2, so the height is ((2+1+2)/3)*104 + 8 + 2*20 = 152.
		String[] parts = spec.split(":");
		int i, j = 0, n = 0, m = 0;

		// count buttons, spacers ("_") and toggles (non-'0' chars of "X" entries)
		for (i = 0; i < parts.length; i++) {
			if (parts[i].startsWith("X")) {
				// Skips the leading 'X' and the last character, so only inner characters count.
				for (int k = 1; k < parts[i].length() - 1; k++) {
					if (parts[i].charAt(k) != '0') {
						n++;
					}
				}
			} else if (parts[i].startsWith("_")) {
				m++;
			} else {
				j++;
			}
		}

		buttons = new SliderButton[j + n];

		totalHeight = (((j + m + 2) / 3) * rowSpacing) + 8 + (n * itemStep);
		expandedHeight = collapsedHeight + totalHeight;

		currentHeight = collapsedHeight;

		int starIndex, x = 12, y = collapsedHeight + 12, h = itemStep;

		for (i = 0, j = 0; i < parts.length; i++) {
			// Toggle lists restart at the left margin and stack downward by itemStep. Their
			// entries still count in i, so they shift the three-per-line wrap of later entries.
			if (parts[i].startsWith("X")) {
				x = 12;
				y += 8;

				for (int k = 1; k < parts[i].length() - 1; k++) {
					String s = parts[i].substring(k, k + 1);

					if (!s.equals("0")) {
						buttons[j] = new TextToggle(this, new Rectangle(x + 4,
								y - 10, 12, 12), s, j);

						j++;
						y += h;
					}
				}

				continue;
			} else if (i != 0) {
				if (i % 3 == 0) {
					x = 12;
					y += rowSpacing;
				} else {
					x += itemWidth + 12;
				}
			}

			if (parts[i].startsWith("_")) {
				continue;
			}

			// The part before '*' and the part after it go to the SwitchButton as two separate
			// strings.
			if ((starIndex = parts[i].indexOf("*")) != -1) {
				buttons[j] = new SwitchButton(this, new Rectangle(x, y,
						itemWidth, itemHeight), parts[i].substring(0, starIndex), parts[i]
						.substring(starIndex + 1), j);

				j++;
			} else {
				buttons[j] = new ImageButton(this, new Rectangle(x, y,
						itemWidth, itemHeight), parts[i], j);

				j++;
			}
		}
	}

	// -- PUBLIC INTERFACE -------------------------------------------------

	public boolean hitTest(int x, int y) {
		// relative pos
		if ((x > 12) && !(x > 12 + 8) && (y > 12) && !(y > 12 + 8)) {
			return true;
		} else
			return false;
	}

	@Override
	public void paint(Graphics2D g, int x, int y) {

		if (expanded) {
			g.setColor(owner.lightGray);
			// The height collapsedHeight + totalHeight equals expandedHeight, so the background
			// covers the fully expanded row.
			g.fillRoundRect(x + 1, y + 4, width - 2, collapsedHeight
					+ totalHeight, 12, 12);
		}

		// marker for a selected option
		if (owner.owner != null) {
			// The dot is drawn only when the owning list has its own owner set and a button is
			// selected.
			if (selectedIndex != -1) {
				g.setColor(Color.white);
				g.fillOval(x + 12, y + 12, 8, 8);
			}
		}

		if (expanded) {
			g.setFont(SliderPanel.smallFont);

			for (int i = 0; i < buttons.length; i++) {
				SliderButton sliderButton = buttons[i];

				sliderButton.paint(g, x, y);
			}

			g.setFont(SliderPanel.boldFont);
		} else {
			g.setFont(SliderPanel.regularFont);
		}

		// Needs a spec of at least three characters; those three form the label key, and the raw
		// key is shown if the bundle has no entry.
		String label = spec.substring(0, 3);
		
		try {
			label = owner.bundle.getString("SLIDER.OPTION." + label);
		} catch (MissingResourceException e) {
			// keep the raw key
		}

		g.setColor(SliderPanel.textColor);
		g.drawString(label, x + 30, y + 20);
	}
}
