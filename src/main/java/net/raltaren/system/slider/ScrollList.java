/*
 * A single horizontal row of 32px SectionOption buttons inside a DimensionSlider, with no header
 * (collapsedHeight is 0) and always at its expanded height. scrollOffset shifts the row's content.
 * scrollTo cancels any running timer, then either sets the offset at once or starts a
 * ScrollAnimator on a new Timer that fires after 10 ms and then every 40 ms. The scrollTo helpers
 * compute their targets: 0 for the start, slider width minus content width for the end, and a
 * centered, clamped position for the selected button.
 */
package net.raltaren.system.slider;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Timer;

class ScrollList extends PanelRow {
	Timer scrollTimer;
	boolean scrolled = false;
	final DimensionSlider slider;

	/**
	 * Creates a new scrollable row of buttons.
	 */
	ScrollList(DimensionSlider slider, String key) {
		super(slider);
		this.slider = slider;

		this.name = key;

		this.buttonWidth = 32;
		this.buttonHeight = 32;
		this.rowSpacing = buttonHeight + 8;

		// override height
		this.collapsedHeight = 0;

		init();
	}

	@Override
	protected void init() {
		String[] btns = name.split(":");

		buttons = new SectionOption[btns.length];

		// override width
		currentWidth = btns.length * buttonWidth + 24;

		// override height
		contentHeight = rowSpacing + 12;
		expandedHeight = contentHeight;
		currentHeight = expandedHeight;

		int x = 12;
		int y = collapsedHeight + 16;
		int n = 0;

		for (int i = 0; i < btns.length; i++) {
			Rectangle rect = new Rectangle(x, y, buttonWidth, buttonHeight);
			// Buttons sit edge to edge, and each button's index is its entry position.
			buttons[n++] = new SectionOption(this, rect, btns[i], i);
			x += buttonWidth;
		}
	}

	@Override
	public void paint(Graphics2D g, int x, int y) {
		g.setFont(BasePanel.mediumFont);
		g.drawString(label, x + 30 - scrollOffset, y + 8);

		for (int i = 0; i < buttons.length; i++) {
			buttons[i].paint(g, x, y);
		}
	}

	protected void scrollToEnd(boolean animate) {
		slider.atMinEdge = true;
		scrollTo(slider.width - currentWidth, animate);
	}

	protected void scrollToStart(boolean animate) {
		slider.atMaxEdge = true;
		scrollTo(0, animate);
	}

	protected void scrollToSelected(boolean animate) {
		// Example: slider width 200, content width 344, button at x 300 gives (168 / 2 - 300) =
		// -216, min with 0 keeps -216, and max with 200 - 344 = -144 yields -144.
		if (selectedIndex != -1) {
			// center the selected button, clamped to the scrollable range
			scrollTo(Math.max(Math.min((slider.width - buttonWidth) / 2 - buttons[selectedIndex].bounds.x, 0), slider.width - currentWidth), animate);
		}
	}

	protected void stopScroll() {
		if (scrollTimer != null) {
			scrollTimer.cancel();
		}
	}

	public void scrollTo(int pos, boolean animate) {
		if (pos == scrollOffset) {
			return;
		}

		// The old timer is cancelled first so that two animators never step the same offset.
		if (scrollTimer != null) {
			scrollTimer.cancel();
		}

		if (animate) {
			scrollTimer = new Timer();
			scrollTimer.schedule(new ScrollAnimator(this, pos, 200), 10, 40);
		} else {
			scrollOffset = pos;
			slider.imageDirty = false;
		}
	}
}
