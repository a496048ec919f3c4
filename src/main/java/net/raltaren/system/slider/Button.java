/*
 * A rectangular hit area with text and an index. It keeps its own selected flag, and when selected
 * through setSelected it makes its row point at it.
 */
package net.raltaren.system.slider;

import java.awt.Graphics2D;
import java.awt.Rectangle;

class Button {

    Rectangle bounds;
    String text;
    int index;
    boolean selected;
    final PanelRow row;

    public Button(PanelRow owner, Rectangle r, String text, int index) {
        super();
        this.row = owner;
        this.bounds = r;
        this.text = text;
        this.index = index;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean handleClick(int x, int y) {
        // A hit flips only this button's flag; the row's selectedIndex is not updated here.
        boolean hit = bounds.contains(x, y);

        if (hit) {
            selected = !selected;
        }

        return hit;
    }

    public void setSelected(boolean selected) {
        if (this.selected != selected) {
            this.selected = selected;

            // Only selecting calls back into the row; deselecting does not, so PanelRow.select can
            // deselect the old button without looping.
            if (selected) {
                row.select(index);
            }
        }
    }

    public void setSelectedAnimated(boolean selected, boolean refresh) {
        if (this.selected != selected) {
            this.selected = selected;

            if (selected) {
                row.select(index);
            }

            // A change always forces the owner panel to be marked stale.
            refresh = true;
        }

        if (refresh) {
            row.owner.imageDirty = false;
        }
    }

    public void paint(Graphics2D g, int xpadding, int ypadding) {

    }

}
