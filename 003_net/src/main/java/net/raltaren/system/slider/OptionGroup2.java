/*
 * Builds and paints one collapsible row of an OptionSlider from a colon-separated key. init parses
 * the key into a three-column grid of image buttons, where an entry containing '*' becomes a
 * SwitchOption and any other a ToggleOption, plus blank cells for entries starting with '_' and
 * vertical lists of CrossOption2 boxes for entries starting with 'X'. The constructor sets button
 * size and rowSpacing before calling init, because init sizes and places everything from them.
 * paint draws the expanded background, a dot when an index is selected and owner3.context is set,
 * the buttons, and a localized title taken from the key's first three characters.
 */
package net.raltaren.system.slider;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.MissingResourceException;

class OptionGroup2 extends PanelRow {
	/**
	 * Vertical step in pixels between consecutive cross options.
	 */
	int itemSpacing = 20;
	final OptionSlider owner3;

    /**
     * Creates a new row of Toggle buttons.
     */
    OptionGroup2(OptionSlider initializer, String key) {
    	super(initializer);
		this.owner3 = initializer;

		this.name = key;

		this.buttonWidth = 80;
		this.buttonHeight = 80;
		// free space below buttons: 24px
		this.rowSpacing = buttonHeight + 24;

		init();
	}

	@Override
	protected void init() {
		// get number of buttons first
		String[] btns = name.split(":");

		// The first pass only counts, so the button array and content height are fixed before any
		// button is placed.
		int numbuttons = 0;
		int numcrossoptions = 0;
		int numblanks = 0;
		
		for (int i = 0; i < btns.length; i++) {
			if (btns[i].startsWith("X")) {
				// add 1 button for each non-zero character between the first and the last one
				for (int j = 1; j < btns[i].length() - 1; j++) {
					// Example: "XAB0C" checks A, B and 0, skipping the first and the last
					// character, and yields two cross options.
					if (btns[i].charAt(j) != '0')
						numcrossoptions++;
				}
			} else if (btns[i].startsWith("_")) {
				numblanks++;
			} else {
				numbuttons++;
			}
		}

		// Blanks take a grid cell but get no button, so they count toward the height only.
		buttons = new Button[numbuttons + numcrossoptions];
		// Grid cells are laid out three per row and (cells + 2) / 3 rounds up; with 4 buttons, 1
		// blank and 2 cross options this gives 2 * 104 + 2 * 20 + 8 = 256.
		contentHeight = (numbuttons + numblanks + 2) / 3 * rowSpacing + numcrossoptions * itemSpacing + 8;

		expandedHeight = collapsedHeight + contentHeight;
		currentHeight = collapsedHeight;

		int x = 12;
		int y = collapsedHeight + 12;
		int n = 0;

		// Second pass places the buttons: i walks the entries while n counts only the buttons
		// actually created.
		for (int i = 0; i < btns.length; i++) {
			if (btns[i].startsWith("X")) {
				// Each cross list starts at the left margin 8px below the running y, and y grows
				// by itemSpacing for every box.
				x = 12;
				y += 8;
				// add 1 button for each non-zero character between the first and the last one
				for (int j = 1; j < btns[i].length() - 1; j++) {
					String letter = btns[i].substring(j, j + 1);
					if (!letter.equals("0")) {
						// The 12x12 box is offset 4px right of x and 10px above the running y.
						Rectangle rect = new Rectangle(x + 4, y - 10, 12, 12);
						buttons[n] = new CrossOption2(this, rect, letter, n);
						n++;
						y += itemSpacing;
					}
				}
			} else {
				// The grid column comes from the entry index i, which also counts X entries, so
				// entries 3, 6, 9 and so on start a new grid row.
				if (i != 0) {
					if (i % 3 == 0) {
						x = 12;
						y += rowSpacing;
					} else {
						x += buttonWidth + 12;
					}
				}

				if (!btns[i].startsWith("_")) {
					// by default, create a toggle option
					Rectangle rect = new Rectangle(x, y, buttonWidth, buttonHeight);
					// An entry such as "A*B" becomes a SwitchOption with value A and alternate
					// value B.
					int switchPos = btns[i].indexOf("*");
					
					if (switchPos != -1) {
						buttons[n] = new SwitchOption(this, rect, btns[i].substring(0, switchPos), btns[i].substring(switchPos+1), n);
						n++;
					}
					else {
						buttons[n] = new ToggleOption(this, rect, btns[i], n);
						n++;
					}
				}
			}
		}
	}
	
	/**
	 * Signals a hit of the OPTION button represented by this configuration group.
	 */
	public boolean hitTest(int x, int y) {
		// The hit area matches the 8x8 dot that paint draws at (12, 12), open on its low edges.
		if (x > 12 && x <= 20 && y > 12 && y <= 20)
			return true;
		else
			return false;
	}

	@Override
	public void paint(Graphics2D g, int x, int y) {
		if (expanded) {
			g.setColor(owner3.lightColor);
			g.fillRoundRect(x + 1, y + 4, fullWidth - 2, collapsedHeight + contentHeight, 12, 12);
		}

		if (owner3.context != null && selectedIndex != -1) {
			g.setColor(Color.white);
			g.fillOval(x + 12, y + 12, 8, 8);
		}

		if (expanded) {
			g.setFont(BasePanel.smallFont);

			for (int i = 0; i < buttons.length; i++) {
				buttons[i].paint(g, x, y);
			}
			
			g.setFont(BasePanel.boldFont);
		} else {
			g.setFont(BasePanel.mediumFont);
		}

		StringBuilder sb = new StringBuilder();

		try {
			// the first three characters name the option
			String rename = name.substring(0, 3);
			// For TXS and TXZ rows the title depends on the selected entry, taking that entry's
			// characters from index 5 onward; a missing bundle key leaves the title empty.
			if (rename.equals("TXS") | rename.equals("TXZ")) {
				if (selectedIndex != -1) { 
					String[] myName = name.split(":");
					sb.append(owner3.strings.getString("SLIDER.OPTION." + rename + myName[selectedIndex].substring(5)));
				}
			} else {
				sb.append(owner3.strings.getString("SLIDER.OPTION." + rename));
			}
		} catch (MissingResourceException mre) {
		}

		g.setColor(BasePanel.textColor);
		g.drawString(sb.toString(), x + 30, y + 20);
	}
}
