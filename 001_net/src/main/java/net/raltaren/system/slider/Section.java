/*
 * Lays out a colon-separated spec as one line of 32-pixel dimension options and scrolls that line
 * sideways through offsetX. DimensionSlider calls scrollToEnd, scrollToStart and scrollToSelected,
 * and each of them goes through scrollTo. scrollTo either sets offsetX at once and clears the
 * slider's valid flag, or hands the move to a ScrollTask on a new Timer. scrollToEnd and
 * scrollToStart also set the slider's atTop or atBottom flag, which onRelease reads.
 */
package net.raltaren.system.slider;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Timer;

/**
 * A horizontally scrollable row of dimension options.
 */
class Section extends SliderRow {

    /**
     * Timer of the running animation, or null; ScrollTask sets it back to null when it finishes,
     * and scrollTo cancels it before starting another.
     */
    Timer scrollTimer;

    /**
     * Indicates the section whose scroller is currently grabbed.
     */
    boolean selected = false;

    final DimensionSlider parent;

    /*-------------------------------------------------------------------------*
     * Constructors
     *-------------------------------------------------------------------------*/

    Section(DimensionSlider parent, String spec) {
        super(parent);
        this.parent = parent;
        this.spec = spec;
        this.itemWidth = 32;
        this.itemHeight = 32;
        this.rowSpacing = 40;
        this.collapsedHeight = 0;
        // init reads spec and the sizes set above, so they must be assigned first.
        init();
    }

    @Override
    protected void init() {
        // Create layout
        String[] choices = spec.split(":");
        buttons = new SectionOption[choices.length];
        // Three choices give fullWidth 3*32+24 = 120, with buttons at x 12, 44 and 76.
        fullWidth = choices.length * itemWidth + 24;
        totalHeight = rowSpacing + 12;
        expandedHeight = totalHeight;
        currentHeight = expandedHeight;
        int x = 12;
        int y = collapsedHeight + 16;
        Rectangle bounds = null;
        int count = 0;
        for (int i = 0; i < choices.length; i++) {
            bounds = new Rectangle(x, y, itemWidth, itemHeight);
            buttons[count++] = new SectionOption(this, bounds, choices[i], i);
            x += itemWidth;
        }
    }

    @Override
    public void paint(Graphics2D graphics, int x, int y) {
        graphics.setFont(SliderPanel.regularFont);
        graphics.drawString(label, x + 30 - offsetX, y + 8);
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].paint(graphics, x, y);
        }
    }

    protected void scrollToEnd(boolean anim) {
        parent.atTop = true;
        scrollTo(parent.width - fullWidth, anim);
    }

    public void scrollTo(int pos, boolean anim) {
        // A target equal to offsetX returns before any running timer is cancelled.
        if (pos == offsetX) {
            return;
        }
        if (scrollTimer != null) {
            scrollTimer.cancel();
        }
        if (anim) {
            scrollTimer = new Timer();
            // The first step runs after 10 ms, then one every 40 ms until ScrollTask reaches pos.
            scrollTimer.schedule(new ScrollTask(this, pos, 200), 10L, 40L);
        } else {
            offsetX = pos;
            parent.valid = false;
        }
    }

    protected void scrollToStart(boolean anim) {
        parent.atBottom = true;
        scrollTo(0, anim);
    }

    protected void scrollToSelected(boolean anim) {
        if (selectedIndex == -1) {
            return;
        }
        int hitX = buttons[selectedIndex].bounds.x;
        // Centered as much as possible
        int x = (parent.width - itemWidth) / 2 - hitX;
        // Clamped to the range [parent.width - fullWidth, 0]. With width 200 and button x 140,
        // this gives 84 - 140 = -56, which is kept when fullWidth is 344 (lower bound -144).
        x = Math.max(Math.min(x, 0), parent.width - fullWidth);
        scrollTo(x, anim);
    }

    /**
     * Cancels the animation where it stands, so offsetX keeps its current value.
     */
    protected void stopScroll() {
        if (scrollTimer != null) {
            scrollTimer.cancel();
        }
    }
}
