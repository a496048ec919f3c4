/*
 * Base button of a slider row: its bounds, label, selected flag and its index in the row's buttons
 * array. A hit toggles the flag, and selecting through setSelected tells the row, which keeps at
 * most one button selected. The base paint draws nothing.
 */
package net.raltaren.system.slider;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Button within slider table row.
 */
class SliderButton {
	Rectangle bounds;
	String label;
	boolean selected;

	final SliderRow row;
	int index;

	// -- LIFECYCLE --------------------------------------------------------

	public SliderButton(SliderRow row, Rectangle bounds, String label, int index) {
		this.row = row;
		this.bounds = bounds;
		this.label = label;
		// Must match the button's position in the row's buttons array, because SliderRow.select
		// indexes that array with it.
		this.index = index;
	}

	// -- PUBLIC BEHAVIOR --------------------------------------------------

	public String getLabel() {
		return label;
	}

	public boolean hitTest(int x, int y) {
		boolean flag = bounds.contains(x, y);

		if (flag) {
			// Toggles without telling the row or invalidating the panel.
			selected = !selected;
		}

		return flag;
	}

	public void setSelected(boolean value) {
		if (selected == value) {
			return;
		}

		selected = value;

		// Deselecting does not call the row, so row.select can deselect the old button through
		// this method without looping back.
		if (value) {
			row.select(index);
		}
	}

	public void setSelectedAndRefresh(boolean value, boolean refresh) {
		if (selected != value) {
			selected = value;

			if (value) {
				row.select(index);
			}

			// Any real change forces a repaint, whatever the caller passed.
			refresh = true;
		}

		if (refresh) {
			row.panel.valid = false;
		}
	}

	public void paint(Graphics2D g, int offsetX, int offsetY) {
	}
}
