/*
 * Slider panel whose rows are MetalFinishRow button grids built from the label strings.
 * syncWithSettings reads the current setting from Appearances, turns it into a code and selects
 * the matching button in each row with more than one character of label. onClick maps a click to a
 * row by stacking row heights, then to a button, and passes that button's label to
 * Appearances.selectOption. Expanding also switches Appearances to "MODE_MF", and paint adds the
 * first row's selected label beside the title.
 */
package net.raltaren.system.slider;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;
import java.util.MissingResourceException;

import net.raltaren.system.Appearances;
import net.raltaren.system.System180;

/**
 * Slider panel for choosing the metal finish.
 */
public class MetalFinishPanel extends SliderPanel implements ImageObserver {
	// -- FIELDS -----------------------------------------------------------

	float valueA, valueB, valueC;
	String selectedName, settingKey, settingValue;

	// -- CONSTRUCTION -----------------------------------------------------

	public MetalFinishPanel(Point point) {
		super(point);
		// Set before the title lookup so the bundle key is built from this prefix, not the base
		// "SLIDER".
		keyPrefix = "SLIDER.METALFINISH";
		
		try {
			title = bundle.getString(keyPrefix+".TITLE"); 
		} catch (MissingResourceException e) {
			// no title
		}
	}

	// -- PUBLIC INTERFACE -------------------------------------------------

	protected MetalFinishRow createMetalRow(String spec) {
		MetalFinishRow row = new MetalFinishRow(this, spec);
		return row;
	}

	/**
	 * Rebuilds every row from the current labels, which drops any selection, then restores
	 * selection from the settings.
	 */
	public void rebuild() {
		valid = false;

		setLabels(labels);
		syncWithSettings();
	}

	public void syncWithSettings() {
		valid = false;

		for (int i = 0; i < labels.length; i++) {
			// only rows with more than a single label
			if (labels[i].length() > 1) {
				// the current value's position in the label list gives the button index (3 chars per entry)
				String s = System180.toCode(Appearances.getSetting());

				if (s != null) {
					int k = labels[i].indexOf(s);

					if (k != -1) {
						// A match at character position 6, for example, gives button index 2.
						k /= 3;

						// Selects only when the index differs, so repeated syncs do not invalidate
						// the panel again.
						if (k != rows[i].selectedIndex) {
							rows[i].select(k);
							rows[i].buttons[k].setSelected(true);
						}
					}
				}
			}
		}
	}

	// -- EVENT HANDLING ---------------------------------------------------
	
	@Override
	public boolean onClick(int x, int y) {
		Rectangle bounds = getBounds();

		// Coordinates are relative to the panel; a click below its current height is not consumed,
		// so other handlers can take it.
		if (y >= bounds.height) {
			return false;
		} else if (y < padding.top) {
			setExpandedAnimated(!expanded, true);

			return true;
		}

		// From here y is relative to the top of the current row; each pass subtracts that row's
		// height.
		y -= padding.top;
		
		for (int i = 0; i < rows.length; i++) {
			int n = rows[i].getCurrentHeight();

			// The bound is inclusive, so a click exactly on a boundary goes to the upper row. With
			// rows 76 and 38 high, y = 80 misses the first row and becomes 4 in the second.
			if (y >= 0 && y <= n) {
				StringBuffer b = new StringBuffer();
				
				// -> button
				for (int j = 0; j < rows[i].buttons.length; j++) {
					if (rows[i].buttons[j].hitTest(x, y)) {
						b.append(rows[i].buttons[j].label);
						break;
					}
				}

				String s = b.toString();

				if (s.length() > 0) {
					Appearances.selectOption(s);
				}

				return true;
			}

			y -= n;
			
			if (y < 0) {
				break;
			}
		}

		// A click inside the panel is consumed even when it hits no button.
		return true;
	}

	@Override
	public boolean setExpandedAnimated(boolean expanded, boolean animated) {
		boolean changed = super.setExpandedAnimated(expanded, animated);

		// Reads the field, not the argument. With animated set, super leaves the field unchanged,
		// so this tests the state before the call.
		if (this.expanded) {
			Appearances.setMode("MODE_MF");
		}
		
		return changed;
	}
	
	// -- RENDERING --------------------------------------------------------

	@Override
	public void paint(Graphics2D g, int x, int y) { 
		super.paint(g, x, y);
		
		if (rows[0].selectedIndex != -1) {
			// Measured before the font switch, so the width comes from the font that super.paint
			// left set.
			int titleWidth = g.getFontMetrics().stringWidth(this.title);
			g.setFont(SliderPanel.smallFont);

			// selected item, shown next to the title
			String label = rows[0].buttons[rows[0].selectedIndex].label;
			
			try {
				label = bundle.getString(keyPrefix+"."+label); 
			} catch (MissingResourceException e) {
				// keep the raw label
			}
			
			g.drawString(label, x+22+titleWidth, y + 16);
		}	
	}

	// -- CALLBACKS --------------------------------------------------------

	@Override
	protected SliderRow createRow(String spec) {
		// SliderPanel.setLabels calls this hook, so every row of this panel is a MetalFinishRow.
		return createMetalRow(spec);
	}

}
