/*
 * Base row of a slider panel. It keeps collapsed, expanded and current heights, a buttons array
 * and a single selection through selectedIndex. toggle switches the current height and makes the
 * panel recompute its own height. select keeps at most one button selected and marks the panel for
 * repaint. Subclasses fill the buttons and heights in init.
 */
package net.raltaren.system.slider;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Timer;

/**
 * Row of several buttons.
 */
class SliderRow {
	final SliderPanel panel;
	Timer timer;
	boolean expanded;

	String label;
	
	// drawing
	protected BufferedImage image;
	int width = 300;
	int fullWidth = width;

	int collapsedHeight = 22;
	int expandedHeight = 200;
	int offsetX = 0;

	/**
	 * Uses the default collapsed height; subclasses change the heights in their constructors and
	 * set currentHeight themselves in init.
	 */
	int currentHeight = collapsedHeight;

	// used when expanding
	int itemWidth = 40;
	/**
	 * Derived once at field initialisation, so subclasses that change itemWidth must also set
	 * these.
	 */
	int itemHeight = itemWidth;
	int rowSpacing = itemHeight+8;
	int totalHeight = 122;

	SliderButton[] buttons = new SliderButton[0];

	String spec;

	int selectedIndex = -1;

	// -- CONSTRUCTION -----------------------------------------------------

	/** For subclasses, which set the spec themselves. */
	SliderRow(SliderPanel panel) { 
		this.panel = panel;
	}
	
	/**
	 * init runs inside this constructor, before any subclass field initialisers; the subclasses
	 * shown use the other constructor and call init themselves.
	 */
	SliderRow(SliderPanel panel, String spec) { 
		this.panel = panel;
		this.spec = spec;
		
		init();
	}

	protected void init() {}

	// -- PUBLIC INTERFACE -------------------------------------------------

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public boolean select(int n) {
		if (selectedIndex != n) {
			if (selectedIndex != -1) {
				// setSelected(false) does not call back into select, so there is no recursion.
				buttons[selectedIndex].setSelected(false);
			}

			if (n != -1) {
				// Set directly rather than through setSelected, which would call select again. An
				// n of -1 only clears the selection.
				buttons[n].selected = true;
			}

			selectedIndex = n;
			panel.valid = false;

			return true;
		} else {
			return false;
		}
	}

	// -- PROPERTY ACCESS --------------------------------------------------

	// -- Styles --

	public void paint(Graphics2D g, int x, int y) {
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void reload2() {
		System.out.println("(SLIDER)" + this + ".reload()");
	}

	// -- ACTION -----------------------------------------------------------

	protected void toggle() {
		// A row whose two heights are equal cannot toggle.
		if (collapsedHeight == expandedHeight) {
			return;
		}

		expanded = !expanded;

		if (expanded) {
			setCurrentHeight(expandedHeight);
			// The panel height is recomputed at once and not animated, so the panel follows the
			// row's new size.
			panel.height = panel.computeHeight();

		} else {
			setCurrentHeight(collapsedHeight);
			panel.height = panel.computeHeight();
		}

		panel.valid = false;
	}

	protected int getCurrentHeight() {
		return currentHeight;
	}

	protected void setCurrentHeight(int currentHeight) {
		this.currentHeight = currentHeight;
	}
}
