/*
 * Builds and paints one collapsible section of the slider panel from a colon-separated name. init
 * turns the name parts into image buttons laid out three to a row, blank cells and stacked check
 * boxes, and sizes the expanded height to fit them; paint draws the background, the buttons and a
 * translated title. The owning SliderPanel routes clicks to the buttons and reads their state
 * back.
 */
package net.raltaren.system.slider;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.MissingResourceException;

class OptionGroup extends PanelRow {

	final SliderPanel owner2;

	int rowHeight = 20;

	OptionGroup(SliderPanel owner, String name) {
		super(owner);
		this.owner2 = owner;
		this.name = name;
		buttonWidth = 80;
		buttonHeight = 80;
		rowSpacing = buttonHeight + 24;
		init();
	}

	@Override
	protected void init() {
		// Parts starting with "X" hold one check box per character between the first and last,
		// skipping '0'; parts starting with "_" are empty grid cells; any other part is one image
		// button, split at "*" into main and alternate text. For example "XTS0E" yields check
		// boxes T and S.
		String[] buttonNames = name.split(":");
		int count = 0;
		int spaces = 0, crossOptions = 0;
		for (int i = 0; i < buttonNames.length; i++) {
			if (buttonNames[i].startsWith("X")) {
				for (int j = 1; j < buttonNames[i].length() - 1; j++) {
					if (buttonNames[i].charAt(j) != '0') {
						crossOptions++;
					}
				}
			} else if (buttonNames[i].startsWith("_")) {
				spaces++;
			} else {
				count++;
			}
		}
		buttons = new Button[count + crossOptions];
		// Grid rows are rounded up: 4 buttons and 1 blank give (5+2)/3 = 2 rows, so 2 * 104 + 8 =
		// 216 pixels, plus 20 per check box.
		contentHeight = (count + spaces + 2) / 3 * rowSpacing + crossOptions * rowHeight + 8;
		expandedHeight = collapsedHeight + contentHeight;
		currentHeight = collapsedHeight;
		int startx = 12;
		int x = startx;
		int y = collapsedHeight + 12;
		int n = 0;
		for (int i = 0; i < buttonNames.length; i++) {
			if (!buttonNames[i].startsWith("X")) {
				if (i != 0) {
					// The column comes from the part's position i, which counts X parts too, so a
					// check-box block also shifts the cells after it.
					if (i % 3 == 0) {
						x = startx;
						y += rowSpacing;
					} else {
						x += buttonWidth + 12;
					}
				}
				if (buttonNames[i].startsWith("_")) {
					continue;
				}
				int j = buttonNames[i].indexOf("*");
				if (j != -1) {
					buttons[n] = new ImageToggle(this, new Rectangle(x, y, buttonWidth, buttonHeight), buttonNames[i].substring(0, j), buttonNames[i].substring(j + 1), n);
					n++;
				} else {
					buttons[n] = new ImageChoice(this, new Rectangle(x, y, buttonWidth, buttonHeight), buttonNames[i], n);
					n++;
				}
			} else {
				x = 12;
				y += 8;
				for (int j = 1; j < buttonNames[i].length() - 1; j++) {
					String s = buttonNames[i].substring(j, j + 1);
					if (!s.equals("0")) {
						// Each box sits 4 pixels in and 10 above the running y, then y moves down
						// one rowHeight.
						buttons[n] = new CrossOption(this, new Rectangle(x + 4, y - 10, 12, 12), s, n);
						n++;
						y += rowHeight;
					}
				}
			}
		}
	}
	
	public boolean hitsMarker(int x, int y) {
		// Matches the 8-pixel marker dot that paint draws at (12, 12).
		if (x > 12 && x <= 20 && y > 12 && y <= 20) {
			return true;
		}
		return false;
	}
	
	@Override
	public void paint(Graphics2D g, int x, int y) {
		if (expanded) {
			g.setColor(owner2.lightColor);
			g.fillRoundRect(x + 1, y + 4, fullWidth - 2, collapsedHeight + contentHeight, 12, 12);
		}
		if (owner2.context != null && selectedIndex != -1) {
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
		// The name must have at least three characters; its first three form the resource key, and
		// a missing key leaves them as the title.
		String title = name.substring(0, 3);
		try {
			title = owner2.strings.getString("SLIDER.OPTION." + title);
		} catch (MissingResourceException e) {}
		g.setColor(BasePanel.textColor);
		g.drawString(title, x + 30, y + 20);
	}
}
