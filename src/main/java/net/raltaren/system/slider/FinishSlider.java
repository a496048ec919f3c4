/*
 * Panel, expanded from the start, whose rows of FinishSection buttons pick a finish. apply
 * rebuilds the rows from sectionKeys, and selectFromCurrent then marks the button whose text
 * equals bi.getFinishName(). A button click passes that button's text to bi.applyFinish. A header
 * click toggles the panel and sends MODE_FI when this leaves it expanded, and a click inside a row
 * that hits no button also sends MODE_FI. The title line also shows the localized name of the
 * first row's selected entry.
 */
package net.raltaren.system.slider;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.ImageObserver;
import java.util.MissingResourceException;

import net.raltaren.system.AppearanceFactory;
import net.raltaren.system.bi;

public class FinishSlider extends BasePanel implements ImageObserver {
	float weightA;
	float weightB;
	float weightC;

	String label;
	String tag;
	String hint;

	public FinishSlider(Point pos) {
		super(pos);

		this.expanded = true;
		// Every bundle key this panel looks up starts with this prefix.
		this.prefix = "SLIDER.FINISH";

		try {
			this.title = strings.getString(prefix + ".TITLE");
		} catch (MissingResourceException mre) {
		}
	}
	
	protected FinishSection newItem(String key) {
		return new FinishSection(this, key);
	}
	
	public void apply() {
		imageDirty = false;
		
		// The rows must be rebuilt before selection, since selectFromCurrent indexes into the new
		// buttons.
		setSections(sectionKeys);
		selectFromCurrent();
	}

	public void selectFromCurrent() {
		imageDirty = false;
		
		for (int i = 0; i < sectionKeys.length; i++) {
			if (sectionKeys[i].length() > 1) {
				String s = bi.getFinishName();
				if (s != null) {
					// '*' markers are stripped before the substring test, so key "A:*B" still
					// matches finish "B"; the exact match on button text follows below.
					int j = sectionKeys[i].replace("*", "").indexOf(s);
					if (j != -1) {
						// The button index is looked up by its text, since hidden entries in the
						// spec have no button.
						int selectedIndex = -1;
						for (int k = 0; k < sections[i].buttons.length; k++) {
							if (s.equals(sections[i].buttons[k].text)) {
								selectedIndex = k;
								break;
							}
						}
						// An index that is already selected is skipped, so the row and button are
						// not told about it again.
						if (selectedIndex != -1 && selectedIndex != sections[i].selectedIndex) {
							sections[i].select(selectedIndex);
							sections[i].buttons[selectedIndex].setSelected(true);
						}
					}
				}
			}
		}		
	}
	
	@Override
	public boolean handleClick(int ex, int ey) {
		if (ey >= getBounds().height)
			return false;

		if (ey < padding.top) {
			animateExpanded(!expanded, true);
			if (expanded) {
				AppearanceFactory.applyCommand("MODE_FI");
			}

			return true;
		} else {
			ey -= padding.top;

			for (int i = 0; i < sections.length; i++) {
				int h = sections[i].getCurrentHeight();

				// The first row whose height range contains ey takes the click, and every outcome
				// in that row returns.
				if (ey >= 0 && ey <= h) {
					StringBuilder sb = new StringBuilder();
					for (int j = 0; j < sections[i].buttons.length; j++) {
						if (sections[i].buttons[j].handleClick(ex, ey)) {
							sb.append((sections[i].buttons[j]).text);
							break;
						}
					}

					String finish = sb.toString();
					if (finish.length() > 0) {
						bi.applyFinish(finish);
						return true;
					}

					// no button hit inside the section
					AppearanceFactory.applyCommand("MODE_FI");
					return true;
				}

				ey -= h;
				if (ey < 0)
					break;
			}

			return true;
		}
	}

	@Override
	public boolean animateExpanded(boolean show, boolean animate) {
		return super.animateExpanded(show, animate);
	}

	@Override
	public void paint(Graphics2D g, int x, int y) {
		super.paint(g, x, y);

		// The text goes to the right of the title: the title width, measured before the switch to
		// smallFont, plus 22px.
		if (sections[0].selectedIndex != -1) {
			int width = g.getFontMetrics().stringWidth(title);
			g.setFont(smallFont);

			String key = sections[0].buttons[sections[0].selectedIndex].text;

			try {
				key = strings.getString(prefix + "." + key);
			} catch (MissingResourceException mre) {
			}

			g.drawString(key, x + 22 + width, y + 16);
		}
	}

	@Override
	protected PanelRow createRow(String key) {
		return newItem(key);
	}
}
