/*
 * Panel of ButtonPanel rows whose buttons issue mode commands through AppearanceFactory.
 * setSections creates a ButtonPanel for every key, with no length check. A header click toggles
 * the panel. A click inside a row goes to its buttons, and when the hit button is a PluralOption
 * its current text, including any 'S' suffix it added, is sent as the command. The title line also
 * shows the localized name of the first row's selected entry.
 */
package net.raltaren.system.slider;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.ImageObserver;
import java.util.MissingResourceException;

import net.raltaren.system.AppearanceFactory;

/**
 * This Slider class executes mode commands.
 */
public class FunctionSlider extends BasePanel implements ImageObserver {
	public FunctionSlider(Point pos) {
		super(pos);

		this.prefix = "SLIDER.FUNCTION";

		try {
			this.title = strings.getString(prefix + ".TITLE");
		} catch (MissingResourceException mre) {
		}
	}
	
	protected ButtonPanel newItem(String key) {
		return new ButtonPanel(this, key);
	}

	@Override
    public void setSections(String[] sectionKeys) {
		imageDirty = false;

		this.sectionKeys = sectionKeys;
		this.sections = new ButtonPanel[sectionKeys.length];
		
		for (int i = 0; i < sectionKeys.length; i++) {
			sections[i] = new ButtonPanel(this, sectionKeys[i]);
		}
    }
	
	@Override
	public boolean handleClick(int x, int y) {
		if (y >= getBounds().height)
			return false;

		if (y < padding.top) {
			animateExpanded(!expanded, true);
			return true;
		} else {
			y -= padding.top;

			for (int i = 0; i < sections.length; i++) {
				int h = sections[i].getCurrentHeight();

				if (y >= 0 && y <= h) {
					StringBuilder sb = new StringBuilder();
					for (int j = 0; j < sections[i].buttons.length; j++) {
						// Buttons get y relative to the row's top and x relative to the panel.
						if (sections[i].buttons[j].handleClick(x, y)) {
							// only plural options trigger a mode change
							if (sections[i].buttons[j] instanceof PluralOption) {
								sb.append((sections[i].buttons[j]).text);
							}
							
							break;
						}
					}
					
					String command = sb.toString();
					
					if (command.length() > 0) {
						AppearanceFactory.applyCommand(command);
					}

					// At most one row handles a click; later rows are not checked.
					break;
				}

				y -= h;
				if (y < 0)
					break;
			}

			return true;
		}
	}

	@Override
	public void paint(Graphics2D g, int x, int y) {
		super.paint(g, x, y);
		
		// A selectedIndex of -1 means nothing is selected, and then only the title is drawn.
		if (sections[0].selectedIndex != -1) {
			int width = g.getFontMetrics().stringWidth(title);
			String key = sections[0].buttons[sections[0].selectedIndex].text;

			try {
				key = strings.getString(prefix + "." + key);
			} catch (MissingResourceException mre) {
			}
			
			// The font is changed only after the title width is measured, so the offset uses the
			// title's font.
			g.setFont(smallFont);
			g.setColor(textColor);
			g.drawString(key, x + 22 + width, y + 16);
		}
	}

	@Override
	public boolean imageUpdate(Image arg0, int arg1, int arg2, int arg3, int arg4, int arg5) {
		return false;
	}

	@Override
	protected PanelRow createRow(String key) {
		return newItem(key);
	}

}
