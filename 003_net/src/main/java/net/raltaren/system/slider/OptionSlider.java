/*
 * Panel that shows the option rows of a ShapeNode and turns clicks into appearance assignments.
 * setOptions takes each OptionTX of the node, uses its subcodes as one row key and its code2 as a
 * value to preselect, builds an expanded OptionGroup2 per key, and then calls hasText to select
 * the buttons whose text matches those codes. handleClick sends a header click to expand or
 * collapse the panel, a click on a row's header band to toggle that row, and any other click to
 * the row's buttons. When the panel key is OPTIONTX, the text of the hit button is assigned to the
 * node through Appearances.
 */
package net.raltaren.system.slider;

import java.awt.Color;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.ImageObserver;
import java.util.MissingResourceException;

import net.raltaren.system.Appearances;
import net.raltaren.system.Option;
import net.raltaren.system.OptionTX;
import net.raltaren.system.ShapeNode;

/**
 * Options are displayed as rows of toggles with optional groups of variants inside a drop-down.
 */
public class OptionSlider extends BasePanel implements ImageObserver {
	/** color of a expanded set of options */
	Color lightColor = new Color(0.76f, 0.76f, 0.76f, 1.0f);
	Color darkColor = new Color(0.3f, 0.3f, 0.3f, 1.0f);

	ShapeNode settings;
	
	public boolean dirty = false;

	public OptionSlider(Point pos) {
		super(pos);
	}

	public void setOptions(ShapeNode settings) {
		imageDirty = false;

		this.settings = settings;

		try {
			// The title is the localized title followed by the node's width truncated to an int;
			// without a bundle entry the previous title stays.
			title = strings.getString("SLIDER.OPTIONTX.TITLE") + " " + (int) settings.getWidth();
		} catch (MissingResourceException mre) {
		}

		StringBuilder sb = new StringBuilder();
		StringBuilder sb2 = new StringBuilder();
		
		for (Option option : settings.getOptions()) {
			if (option instanceof OptionTX) {
				// Subcodes are joined with spaces and codes with colons, matching the separators
				// that the splits below and in hasText use.
				sb.append(((OptionTX)option).getSubcodes());
				sb.append(' ');
				sb2.append(((OptionTX)option).getCode2());
				sb2.append(':');
				
			}
		}
		
		sectionKeys = sb.toString().split(" ");
		sections = new OptionGroup2[sectionKeys.length];

		for (int i = 0; i < sectionKeys.length; i++) {
			// Keys of length 0 or 1 leave a null entry in sections, and the loops in this class
			// skip those nulls.
			if (sectionKeys[i].length() > 1) {
				sections[i] = new OptionGroup2(this, sectionKeys[i]);
				// Each new row starts with its first button selected and is forced to the expanded
				// state.
				sections[i].select(0);
				if (!sections[i].isExpanded())
					sections[i].toggle();
			}
		}

		hasText(sb2.toString());
	}
	
	protected OptionGroup2 createRow2(String key) {
		return new OptionGroup2(this, key);
	}

	/**
	 * Pads to four digits by counting thresholds: 7 becomes 0007, 42 becomes 0042, and 1234 stays
	 * 1234; any fraction is truncated first.
	 */
	static final String formatPadded(float num) {
		int x = (int) num;
		StringBuilder sb = new StringBuilder();
		if (x < 10)
			sb.append('0');
		if (x < 100)
			sb.append('0');
		if (x < 1000)
			sb.append('0');
		sb.append(Integer.valueOf(x).toString());
		return sb.toString();
	}
	
	@Override
	public boolean hasText(String text) {
		boolean handled = false;
		
		// String.split drops trailing empty strings, so the trailing colon from setOptions yields
		// no empty code.
		String[] sets = text.split(":");
		
		for (int k = 0; k < sets.length; k++) {
			// only the first matching button is selected for each code
			sectionLoop:
			for (int i = 0; i < sections.length; i++) {
				if (sections[i] == null)
					continue;
				for (int j = 0; j < sections[i].buttons.length; j++) {
					if (sets[k].equals(sections[i].buttons[j].text)) {
						sections[i].buttons[j].setSelected(true);
						imageDirty = false;
						handled = true;
						break sectionLoop;
					}
				}
			}
		}
		
		return handled;
	}
	

	@Override
	public boolean handleClick(int ex, int ey) {
		if (ey >= getBounds().height)
			return false;

		if (ey < padding.top) {
			animateExpanded(!expanded, true);
			return true;
		} else {
			ey -= padding.top;

			for (int i = 0; i < sections.length; i++) {
				if (sections[i] == null)
					continue;
				// Rows are stacked vertically, and ey is reduced by each row's current height
				// until it falls inside one row.
				int h = sections[i].getCurrentHeight();

				if (ey >= 0 && ey <= h) {
					// Clicks below the row's header band go to its buttons; clicks in the band
					// toggle the row.
					if (ey > sections[i].collapsedHeight) {
						StringBuilder sb = new StringBuilder();
						for (int j = 0; j < sections[i].buttons.length; j++) {
							// Buttons get y relative to the row's top, because ey has already been
							// reduced, while x stays panel-relative.
							if (sections[i].buttons[j].handleClick(ex, ey)) {
								sb.append((sections[i].buttons[j]).getText());
								break;
							}
						}
						String fnord =sb.toString();
						if (fnord.length() > 0 && key.equals("OPTIONTX")) { 
							Appearances.assign(settings, fnord);
						}
						// Returns true even when no button was hit, so clicks inside a row are
						// always consumed.
						return true;
					}
					else {
						sections[i].toggle();
					}
					break;
				}

				ey -= h;
				if (ey < 0)
					break;
			}

			return true;
		}
	}

	@Override
	public boolean imageUpdate(Image img, int arg1, int arg2, int arg3, int arg4, int arg5) {
		return false;
	}

	@Override
	protected PanelRow createRow(String key) {
		return createRow2(key);
	}

}
