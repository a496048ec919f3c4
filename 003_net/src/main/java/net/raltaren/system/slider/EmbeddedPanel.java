/*
 * Adapts a BasePanel into one row of a ScrollPanel. The row either wraps a panel passed to
 * setPanel or builds one in init from its name. Its height, painting and click target then come
 * from that inner panel. collapsedHeight is the parent's top padding, and expandedHeight adds the
 * inner panel's height to it.
 */
package net.raltaren.system.slider;

import java.awt.Graphics2D;
import java.awt.Point;

import net.raltaren.system.Appearances;

class EmbeddedPanel extends PanelRow {

    BasePanel panel;
    final ScrollPanel parent;

    EmbeddedPanel(ScrollPanel left, String right) {
        super(left);
        this.parent = left;
        this.name = right;
        collapsedHeight = left.padding.top;
    }

    public void setPanel(BasePanel panel) {
        this.panel = panel;
        // Heights are read once from the panel's current bounds; e.g. a top padding of 28 and a
        // panel 150 high give an expandedHeight of 178.
        contentHeight = panel.getBounds().height;
        expandedHeight = collapsedHeight + contentHeight;
    }

    @Override
    public void init() {
        // Instantiate panel.
        if (name.equals("DISPLAY")) {
            panel = new DisplayPanel(new Point(0, 0));
            panel.key = name;
            panel.setSections(new String[]{"D0:D1"});
            // Selecting the first button goes through Button.setSelected, which also makes it the
            // row's selectedIndex.
            panel.sections[0].buttons[0].setSelected(true);
        } else if (name.equals("METALFINISH")) {

	    panel = new MetalFinishPanel(new Point(0, 0));
	    panel.key = name;

            panel.setSections(new String[]{"VA:V1"});
            panel.sections[0].buttons[0].setSelected(true);
        } else if (name.equals("FUNCTION")) {
            panel = new FunctionSlider(new Point(0, 0));
            panel.key = name;
        } else if (name.equals("DIM")) {
            panel = new DimensionSlider(new Point(0, 0));
            panel.key = name;
        } else if (name.equals("ACC")) {
            panel = new AccSliderPanel(new Point(0, 0));
            panel.key = name;
            ((AccSliderPanel) panel).applyCommand(null, 0, Appearances.getOptions());
        } else if (name.startsWith("OPTIONTX")) {
            // OPTIONTX is tested before the wider OPTION prefix, which would match it too.
            panel = new OptionSlider(new Point(0, 0));
            panel.key = name;
        } else if (name.startsWith("OPTION")) {
            panel = new SliderPanel(new Point(0, 0));
            panel.key = name;
            ((SliderPanel) panel).applyCommand(null, 0, Appearances.getOptions());
        } else if (name.equals("FINISH")) {
            panel = new FinishSlider(new Point(0, 0));
            panel.key = name;
        } else if (name.equals("INFO")) {
            panel = new InfoPanel(new Point(0, 0));
            panel.key = name;
            panel.setSections(new String[]{name});
        }

        // name must match one of the branches above, because panel is read here for its bounds.
        contentHeight = panel.getBounds().height;
        expandedHeight = collapsedHeight + contentHeight;
    }

    @Override
    protected int getCurrentHeight() {
        // The row's height follows the inner panel's bounds, so expanding or collapsing that panel
        // changes the row without touching currentHeight.
        return panel.getBounds().height;
    }

    @Override
    public void paint(Graphics2D g, int xpadding, int ypadding) {
        panel.paint(g, xpadding, ypadding);
    }
}
