/*
 * Base row of a panel: it holds buttons with at most one tracked selection and switches between a
 * collapsed and an expanded height. Changes to the selection or the height mark the owner panel's
 * image stale. toggle also refreshes the owner's panel height from all its rows. Subclasses lay
 * out buttons in init and paint them.
 */
package net.raltaren.system.slider;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Timer;

class PanelRow {

    String label;
    Timer animationTimer;
    String name;
    boolean expanded;

    protected BufferedImage image;

    int fullWidth;
    int currentWidth;
    int collapsedHeight;
    int expandedHeight;
    int scrollOffset;
    /**
     * Height used by the owner's layout; it starts collapsed.
     */
    int currentHeight;

    int buttonWidth;
    int buttonHeight;
    int rowSpacing;

    int contentHeight;

    Button[] buttons;
    /**
     * -1 when nothing is selected.
     */
    int selectedIndex;

    final BasePanel owner;

    PanelRow(BasePanel owner) {
        this.owner = owner;

        fullWidth = 300;
        currentWidth = fullWidth;
        collapsedHeight = 22;
        expandedHeight = 200;
        scrollOffset = 0;
        currentHeight = collapsedHeight;
        buttonWidth = 40;
        buttonHeight = 40;
        rowSpacing = buttonHeight + 8;
        contentHeight = 122;
        buttons = new Button[0];
        selectedIndex = -1;
    }

    /**
     * Only this constructor runs init; subclasses built through the other one must call it
     * themselves.
     */
    PanelRow(BasePanel owner, String id) {
        this.owner = owner;
        fullWidth = 300;
        currentWidth = fullWidth;
        collapsedHeight = 22;
        expandedHeight = 200;
        scrollOffset = 0;
        currentHeight = collapsedHeight;
        buttonWidth = 40;
        buttonHeight = 40;
        rowSpacing = buttonHeight + 8;
        contentHeight = 122;
        buttons = new Button[0];
        selectedIndex = -1;
        name = id;
        init();
    }

    protected void init() {

        // Sub classes may override.
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * index must be -1 or a valid button index. Returns true and invalidates the owner only when
     * the selection changes.
     */
    public boolean select(int index) {
        if (selectedIndex != index) {

            if (selectedIndex != -1) {
                buttons[selectedIndex].setSelected(false);
            }

            if (index != -1) {
                // The new flag is set directly rather than through setSelected, which would call
                // select again.
                buttons[index].selected = true;
            }

            selectedIndex = index;
            owner.imageDirty = false;
            return true;
        }

        return false;
    }

    public void paint(Graphics2D g, int xpadding, int ypadding) {

    }

    public boolean isExpanded() {
        return expanded;
    }

    public void onChanged() {

    }

    protected int getCurrentHeight() {
        return currentHeight;
    }

    protected void setCurrentHeight(int height) {
        currentHeight = height;
    }

    public void toggle() {
        // Nothing to toggle...
        if (collapsedHeight == expandedHeight) {
            return;
        }

        expanded = !expanded;

        if (expanded) {
            setCurrentHeight(expandedHeight);
            // The owner's height is rebuilt from every row, so e.g. a row going from 22 to 200
            // grows the panel by 178.
            owner.setPanelHeight(owner.computeHeight());
        } else {
            setCurrentHeight(collapsedHeight);
            owner.setPanelHeight(owner.computeHeight());
        }

        // Invalidate the panel
        owner.imageDirty = false;
    }
}
