/*
 * Holds button rows built by ButtonRow and passes the text of a clicked button to
 * AppearanceFactory.setDisplayMode. Its padding is 4 at top and bottom, so it has only a thin
 * strip above the rows.
 */
package net.raltaren.system.slider;

import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.image.ImageObserver;

import net.raltaren.system.AppearanceFactory;

/**
 * Panel showing rows of display buttons; a click passes the button's text on.
 */
public class DisplayPanel extends BasePanel implements ImageObserver {

    public DisplayPanel(Point location) {
        super(location);
        this.padding = new Insets(4, 0, 4, 0);
        prefix = "SLIDER.DISPLAY";
    }

    @Override
    public void setSections(String[] items) {
	super.setSections(items);

	// Sized to its rows and marked expanded directly, without animateExpanded or onExpandChanged.
	setPanelHeight(computeHeight());
	expanded = true;
    }

    protected ButtonRow createButtonRow(String name) {
	return new ButtonRow(this, name);
    }

    @Override
    public boolean handleClick(int x, int y) {
        if (y >= getBounds().height) {
            return false;
        }

        // y is made row-relative by subtracting the padding and the heights of earlier rows; e.g.
        // padding 4 and a row 50 high put a click at 30 at 26 in the first row.
        y -= padding.top;

        for (int i = 0; i < sections.length; i++) {
            int h = sections[i].getCurrentHeight();

            if (y >= 0 && y <= h) {
                StringBuilder sb = new StringBuilder();

                for (int j = 0; j < sections[i].buttons.length; j++) {
                    // The first button hit also flips its own selected flag. With no hit nothing
                    // is sent, but the click still counts as handled.
                    if (sections[i].buttons[j].handleClick(x, y)) {
			sb.append(sections[i].buttons[j].text);
                        break;
                    }
		}

		String s = sb.toString();

		if (s.length() > 0) {
		    AppearanceFactory.setDisplayMode(s);
		}

                return true;
            }

            y -= h;

            if (y < 0) {
                break;
            }
        }

        return true;
    }

    @Override
    public void paint(Graphics2D g, int xpadding, int ypadding) {
	super.paint(g, xpadding, ypadding);
    }

    @Override
    protected PanelRow createRow(String name) {
        return createButtonRow(name);
    }
}
