package net.raltaren.system.slider;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * A toggle button for a section row in a slider panel.
 * <p/>
 * If an option text starts with an asterisk '*', only the text between the
 * first and the last asterisk is displayed.
 */
class SectionOption extends Button {
    final ScrollList parent;

    /*-------------------------------------------------------------------------*
     * Constructors
     *-------------------------------------------------------------------------*/

    public SectionOption(ScrollList parent, Rectangle bounds, String label,
            int index) {
        super(parent, bounds, label, index);
        this.parent = parent;
    }

    /*-------------------------------------------------------------------------*
     * Public methods
     *-------------------------------------------------------------------------*/

    /**
     * Selects the option when it is hit.
     *
     * @param x The x position.
     * @param y The y position.
     */

    @Override
    public boolean handleClick(int x, int y) {
        // A hit only selects; clicking the selected option keeps it selected.
        boolean hit = bounds.contains(x, y);
        if (hit) {
            setSelected(hit);
        }
        return hit;
    }

    /*
     * (non-Javadoc)
     * @see Button#setSelected(boolean)
     */
    @Override
    public void setSelected(boolean selected) {
        if (this.selected != selected) {
            this.selected = selected;
            if (selected) {
                // The section learns which option is selected.
                parent.select(index);
            }
            // parent.slider is the dimension slider, whose valid flag is cleared.
            parent.slider.imageDirty = false;
        }
    }

    /*
     * (non-Javadoc)
     * @param graphics the graphics context
     * @param x The panel location on screen in the x-dimension.
     * @param y The panel location on screen in the y-dimension.
     */
    @Override
    public void paint(Graphics2D graphics, int x, int y) {
        graphics.setColor(BasePanel.textColor);
        graphics.setFont(BasePanel.smallFont);
        String txt = text;
        // A label starting with '*' must hold a second one; "*ab*40" draws "ab", while a lone
        // leading '*' makes the substring fail.
        if (txt.startsWith("*")) {
            txt = text.substring(1, text.lastIndexOf('*'));
        }
        FontMetrics m = graphics.getFontMetrics();
        int width = m.stringWidth(txt);
        // Centred in the 32-pixel item width, with the baseline 18 pixels down.
        graphics.drawString(txt, x + bounds.x + 
            (parent.buttonWidth - width) * 0.5f, y + bounds.y + 18);
        // Hidden while the section is grabbed, since DimensionSlider then draws its own grip.
        if (this.selected && !parent.scrolled) {
            graphics.drawRoundRect(x + bounds.x, y + bounds.y,
                    bounds.width - 2, bounds.height - 2, 6, 6);
        }
    }
}
