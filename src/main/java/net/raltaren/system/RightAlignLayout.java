/*
 * Places a container's children side by side at their preferred sizes, packed against the right
 * inset and centred vertically in the space between the top and bottom insets; the size it asks
 * for is the sum of the widths and the tallest height plus the insets.
 */
package net.raltaren.system;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays out the children of a cell of the colour dialog in a row at their preferred sizes, pushed
 * to the right edge and centred vertically (the spinner beside each colour slider).
 */
class RightAlignLayout implements LayoutManager {

    final ColorChooserDialog owner;

    RightAlignLayout(ColorChooserDialog owner) {
        this.owner = owner;
    }

    /**
     * Walks the children from last to first, moving x leftwards by each width with no gap, so the
     * last child touches the right inset; e.g. width 100, no insets, children 30 and 20 wide: the
     * last gets x 80, the first x 50. An odd leftover height rounds the centring offset down.
     */
    public void layoutContainer(Container container) {
        Insets insets = container.getInsets();
        int x = container.getWidth() - insets.right;
        int height = container.getHeight() - insets.top - insets.bottom;
        Component[] components = container.getComponents();
        for (int i = components.length - 1; i >= 0; i--) {
            Dimension d = components[i].getPreferredSize();
            x -= d.width;
            components[i].setBounds(x, insets.top + (height - d.height) / 2, d.width, d.height);
        }
    }

    /**
     * The minimum is the preferred size, so a parent layout that honours it never shrinks the
     * children.
     */
    public Dimension minimumLayoutSize(Container container) {
        return preferredLayoutSize(container);
    }

    public Dimension preferredLayoutSize(Container container) {
        Insets insets = container.getInsets();
        int width = 0, height = 0;
        Component[] components = container.getComponents();
        for (int i = 0; i < components.length; i++) {
            Dimension d = components[i].getPreferredSize();
            width += d.width;
            height = Math.max(height, d.height);
        }
        return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
    }

    /**
     * Nothing is recorded per child: both methods read the container's children on each call.
     */
    public void addLayoutComponent(String name, Component component) {
    }

    public void removeLayoutComponent(Component component) {
    }
}
