/*
 * Lays out one button per colon-separated item of the row name, left to right in 52 pixel steps
 * starting at x 20. An item starting with "*" begins a new line.
 */
package net.raltaren.system.slider;

import java.awt.Graphics2D;
import java.awt.Rectangle;

// Row of buttons built from a colon-separated list.
class ButtonRow extends PanelRow {

    final DisplayPanel panel;

    ButtonRow(DisplayPanel panel, String id) {
        super(panel);
        this.panel = panel;
        name = id;
        buttonWidth = 40;
        buttonHeight = 40;
        rowSpacing = buttonHeight + 10;
        collapsedHeight = (0);
        // init runs here, after the sizes are set, because it reads rowSpacing and
        // collapsedHeight.
        init();
    }

    @Override
    protected void init() {
        String[] subs = name.split(":");

        buttons = new SliderControlPanel[subs.length];
        // The height allows one line per seven items plus one and does not count "*" breaks; e.g.
        // two items give 1 × 50 = 50.
        contentHeight = ((subs.length / 7) + 1) * rowSpacing;
        expandedHeight = collapsedHeight + contentHeight;
        currentHeight = expandedHeight;

        // Create buttons, jump to new row where needed...
        int x = 20;
        int y = collapsedHeight + 4;

        for (int si = 0, bi = 0; si < subs.length; si++) {

            if (subs[si].startsWith("*")) {
                x = 20;
                y += rowSpacing;
                // The marker is stripped, so the button text does not contain it.
                subs[si] = subs[si].substring(1);
            }

            buttons[bi] = new SliderControlPanel(this, new Rectangle(x, y, buttonWidth, buttonHeight), subs[si], si);
            x += buttonWidth + 12;
            bi++;
        }
    }

    @Override
    public void paint(Graphics2D g, int xpadding, int ypadding) {

        for (int i = 0; i < buttons.length; i++) {
            buttons[i].paint(g, xpadding, ypadding);
        }
    }
}
