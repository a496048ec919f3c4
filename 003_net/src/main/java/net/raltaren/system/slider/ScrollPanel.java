/*
 * Stacks several panels vertically, each wrapped in an EmbeddedPanel row, and scrolls them inside
 * a view of limited height. Rows come either from names through setSections, which builds each
 * panel from its name, or from ready panels through setChildren. The show, set and select methods
 * look a panel up by its row name and forward to it only when it has the expected type; several of
 * them clear imageDirty so render rebuilds the cached image. render, scrollBy and the click,
 * release and hover handlers all share scrollOffset, which is zero or negative and shifts the rows
 * upward.
 */
package net.raltaren.system.slider;

import java.awt.Color;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

import net.raltaren.system.AbstractCube;
import net.raltaren.system.Appearances;
import net.raltaren.system.ShapeNode;

/**
 * Vertical scrolling panel containing multiple sliders/accordions.
 */
public class ScrollPanel extends BasePanel implements ImageObserver {

    /**
     * Zero or negative; rows are drawn this many pixels higher, and incoming y values are shifted
     * back by the same amount.
     */
    int              scrollOffset = 0;
    /**
     * Height available to the panel; setViewHeight makes it the space below the panel's top edge.
     */
    int              viewHeight = 800;
    /**
     * When true, the close button clears the selection through Appearances instead of collapsing
     * the panel.
     */
    boolean          dismissable = false;

    /**
     * Creates a scroll panel at the given location.
     */
    public ScrollPanel(Point location) {
        super(location);
    }

    public void setDismissable(boolean d) {
        this.dismissable = d;
    }

    public void setChildren(BasePanel[] children) {
        // The given panels are wrapped without running init, so each keeps its own state, and its
        // key becomes the row name.
        imageDirty = false;
        sectionKeys = new String[children.length];
        sections = new EmbeddedPanel[children.length];

        for (int i = 0; i < children.length; i++) {
            String name = children[i].key;
            sectionKeys[i] = name;
            EmbeddedPanel s = new EmbeddedPanel(this, name);
            s.setPanel(children[i]);
            sections[i] = s;
        }
    }

    @Override
    public void setSections(String[] names) {
        // INFO's open state is read from the old rows before they are replaced; with no INFO row
        // yet, saved stays true so INFO opens.
        boolean saved = true;
        BasePanel info = getPanel("INFO");

        if (info != null) {
            saved = info.expanded;
        }

        if (getPanel("OPTION_D") != null) {
        }

        imageDirty = false;
        sectionKeys = names;
        sections = new EmbeddedPanel[names.length];

        for (int i = 0; i < names.length; i++) {
            sections[i] = createSection(names[i]);
        }

        // Reopen INFO unless it was closed before
        if (saved) {
            togglePanel("INFO", true, false);
        }
    }

    /**
     * Builds the row and at once creates its inner panel from the name.
     */
    protected EmbeddedPanel createSection(String name) {
        EmbeddedPanel s = new EmbeddedPanel(this, name);
        s.init();
        return s;
    }

    public void setViewHeight(int h) {
	// E.g. h of 900 with the panel at y 100 gives a view height of 800.
	viewHeight = (h - location.y);
    }

    /**
     * Returns the inner panel of the first row whose name equals type, or null when there are no
     * rows or no match; type must not be null.
     */
    public BasePanel getPanel(String type) {
	if (sections != null) {
            for (int i = 0; i < sections.length; i++) {
                if (type.equals(sections[i].name)) {
                    return ((EmbeddedPanel) sections[i]).panel;
                }
            }
	}

        return null;
    }

    public int indexOf(String type) {
	if (sections != null) {
            for (int i = 0; i < sections.length; i++) {
                if (type.equals(sections[i].name)) {
                    return i;
                }
            }
	}

        return -1;
    }

    /**
     * Only the first row named oldType is replaced, by a freshly built panel; nothing happens when
     * none matches.
     */
    public void replaceSection(String oldType, String newType){
        if (sections != null) {
            for (int i = 0; i < sections.length; i++) {
                if (oldType.equals(sections[i].name)) {
                    sections[i] = createSection(newType);
                    return;
                }
            }
        }
    }

    public boolean selectOption(String id, String s) {
        BasePanel panel = getPanel(id);
        boolean changed = false;

        if (panel != null) {
            // The text is matched against the buttons of that panel's first row, as in
            // BasePanel.selectButton.
            changed = panel.selectButton(0, s);
        }

        return changed;
    }


    public void togglePanel(String id, boolean open, boolean animate) {
        BasePanel panel = getPanel(id);
        if (panel != null) {
            panel.animateExpanded(open, animate);
        }
    }

    public void showFunction(String fname) {
        imageDirty = false;
        BasePanel p = getPanel("FUNCTION");

        if (p instanceof FunctionSlider) {
            ((FunctionSlider) p).setSections(new String[]{fname});
            ((FunctionSlider) p).setScrollOffset(((FunctionSlider) p).computeHeight());
        }
    }

    public void setDimensionLabels(String[] x, String[] y, String[] z) {
        // Any null array makes this a no-op.
        if (x == null || y == null || z == null) {
            return;
        }

        BasePanel p = getPanel("DIM");

        if (p instanceof DimensionSlider) {

            DimensionSlider dp = (DimensionSlider) p;
	    dp.setSectionsWithValues(x, y, z);
        }
    }

    public void setDimensionValues(float x, float y, float z) {
        BasePanel p = getPanel("DIM");

        if (p instanceof DimensionSlider) {
            DimensionSlider dp = (DimensionSlider) p;

	    dp.selectDimensions3(x, y, z);
        }
    }


    public void setDimensionBounds(float x, float y, float z, float x1, float y1, float z1) {
        imageDirty = false;
        BasePanel p = getPanel("DIM");

        if (p instanceof DimensionSlider) {

            DimensionSlider dp = (DimensionSlider) p;
	    dp.selectDimensions6(x, y, z, x1, y1, z1);
        }
    }

    public void showFinish(String mstr) {
        imageDirty = false;
        BasePanel p = getPanel("FINISH");

        if (p instanceof FinishSlider) {
            ((FinishSlider) p).setSections(new String[]{mstr});
            ((FinishSlider) p).setScrollOffset(((FinishSlider) p).computeHeight());
        }
    }

    public void showAccessory(AbstractCube cube, int num, String[] results) {
        imageDirty = false;
        BasePanel p = getPanel("ACC");

        if (p instanceof AccSliderPanel) {

            ((AccSliderPanel) p).applyCommand(cube, num, results);
            ((AccSliderPanel) p).setScrollOffset(((AccSliderPanel) p).computeHeight());
        }
    }

    public void setAccessoryOpen(boolean open) {
        BasePanel p = getPanel("ACC");

        if (p instanceof AccSliderPanel) {

            // Only an open accessory panel is touched: opening reloads it and closing syncs its
            // items.
            if (p.expanded) {
                if (open) {
                    ((AccSliderPanel) p).reload();
                } else {
                    ((AccSliderPanel) p).syncItems();
                }
            }
        }
    }

    public void setOption(String toggleState) {
        BasePanel p = getPanel("OPTION");

        if (p instanceof SliderPanel) {
            ((SliderPanel) p).setOptions(toggleState);
        }
    }

    /**
     * Needs at least one row; only the first row's inner panel is marked for rebuild, not this
     * panel.
     */
    public void invalidateFirst() {
        ((EmbeddedPanel) sections[0]).panel.imageDirty = false;
    }

    public boolean hasMatchingText(String s) {
        boolean match = false;

        // Asks every row without stopping at the first match; sections must be set.
        for (int i = 0; i < sections.length; i++) {

            if (((EmbeddedPanel) sections[i]).panel.hasText(s)) {
                match = true;
            }
        }

        return match;
    }

    public void onOptionToggle(boolean write) {
        BasePanel p = getPanel("OPTION");

        if (p instanceof SliderPanel) {
        }
    }

    public void selectMetalFinish(int index) {
        imageDirty = false;
        BasePanel p = getPanel("METALFINISH");

        if (p instanceof MetalFinishPanel) {
	    // index must be a valid button of the first row; setSelected also moves that row's
	    // selection and deselects the previous button.
	    p.sections[0].buttons[index].setSelected(true);
         }
    }

    public void selectDisplay(int index) {
        imageDirty = false;
        BasePanel p = getPanel("DISPLAY");

        if (p instanceof DisplayPanel) {
	    // Same rule as selectMetalFinish: index must be a valid button of the first row.
	    p.sections[0].buttons[index].setSelected(true);
        }
    }

    public void setInfo(float scale, float volume, float area, String rotx, String roty, String rotz, String item) {
        BasePanel p = getPanel("INFO");

        if (p instanceof InfoPanel) {
            ((InfoPanel) p).setData(scale, volume, area, rotx, roty, rotz, item);
        }
    }

    @Override
    protected int computeHeight() {
        // Padding plus each row's current height; e.g. padding 28 and 24 with rows of 100 and 200
        // gives 352.
        int h = padding.top + padding.bottom;

        for (int i = 0; i < sections.length; i++) {
            if (sections[i] != null) {
                h += sections[i].getCurrentHeight();
            }
        }

        return h;
    }

    public void scrollBy(int dy) {
        // The value from getScrollOffset is compared against viewHeight as the content height.
        int maxScroll = getScrollOffset();

        // Content that fits the view is not scrolled.
        if (viewHeight > maxScroll) {
            return;
        }

        int lastScroll = scrollOffset;

        scrollOffset += dy;

        // Clamped to the range from viewHeight minus content height up to 0; e.g. view 800,
        // content 1000, offset 0 and dy -300 give -300, clamped to -200.
        if (scrollOffset > 0) {
            scrollOffset = 0;
        } else if (scrollOffset < (viewHeight - maxScroll)) {
            scrollOffset = (viewHeight - maxScroll);
        }

        // Only a real change marks the image stale and requests a repaint.
        if (lastScroll != scrollOffset) {
            imageDirty = false;
            Appearances.repaint(0);
        }
    }

    @Override
    public synchronized BufferedImage render(int d) {

        // imageDirty false means the cached image is stale.
        boolean dupdate = !imageDirty;
        boolean rupdate = false;

        // While expanded, any non-null row forces a rebuild and refreshes the stored content
        // height; a collapsed panel rebuilds only when stale.
        if (expanded) {

            for (int i = 0; i < sections.length; i++) {
                if (sections[i] != null) {
                    rupdate = true;
                    setScrollOffset(computeHeight());
                    break;
                }
            }
        }

        if (rupdate) {

            // If the content fits the view, the scroll resets so the rows start at the top.
            if (viewHeight > getScrollOffset()) {
                scrollOffset = 0;
            }
        }

        if (dupdate || rupdate) {
            // The image is square, sized by the larger of width and the visible height; e.g. width
            // 300, view 800 and content 500 give a 500 by 500 image.
            int minH = Math.min(viewHeight, getScrollOffset());
            int newD = Math.max(width, minH);

            cache = new BufferedImage(newD, newD, BufferedImage.TYPE_INT_ARGB);
            cacheGraphics = cache.createGraphics();
            cacheGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            cacheGraphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            cacheGraphics.setBackground(new Color(0, 0, 0, 0));

            // Background roundrect
            cacheGraphics.setColor(panelColor);
            cacheGraphics.fillRoundRect(0, 0, width, minH, 12, 12);

            // Sections...
            int height = (padding.top + scrollOffset);
            int ystart = 0;

            for (int i = 0; i < sections.length; i++) {
                if (sections[i] != null) {
                    int h = sections[i].getCurrentHeight();
                    // The clip keeps each row below the title strip and above the bottom padding,
                    // so rows shifted by scrolling do not draw over them.
                    cacheGraphics.setClip(0, Math.max(height, padding.top), width, Math.min(h, minH - height - padding.bottom));
                    sections[i].paint(cacheGraphics, sections[i].scrollOffset, height);
                    height += h;
                }
            }

            // The clip is cleared so the close button, drawn last, is not cut off.
            cacheGraphics.setClip(null);

            // Close button
            cacheGraphics.setColor(Color.lightGray);
            cacheGraphics.fillOval(closeArea.x, closeArea.y,
                    closeArea.width - 1, closeArea.height - 1);

            imageDirty = true;
        }

        return cache;
    }

    @Override
    public boolean handleClick(int x, int y) {
        // Outside
        if (y >= getBounds().height) {
            return false;
        }

        if (y < padding.top) {

            // Clicks in the title strip are consumed whether or not they hit the close button.
            if (closeArea != null && closeArea.contains(x, y)) {
                if (dismissable) {
                    Appearances.setSelection((ShapeNode) null);
                } else {
                    animateExpanded(!expanded, true);
                }
            }

            return true;
        } else {
            // Each row gets y shifted back by scrollOffset and by the heights of the rows above
            // it. The first row that reports a hit ends the search, and any click inside the
            // bounds returns true.
            y -= padding.top;

            for (int i = 0; i < sections.length; i++) {

                if (((EmbeddedPanel) sections[i]).panel.handleClick(x, y - scrollOffset)) {
                    break;
                }

                y -= sections[i].getCurrentHeight();
            }
        }

        return true;
    }

    @Override
    public boolean handleRelease(int x, int y) {
        boolean handled = false;
        y -= padding.top;

        for (int i = 0; i < sections.length; i++) {
            int h = sections[i].getCurrentHeight();

            // Routed like handleClick, but the result tells whether some row took the release.
            handled = ((EmbeddedPanel) sections[i]).panel.handleRelease(x, y - scrollOffset);

            if (handled) {
                break;
            }

            y -= h;
        }

        return handled;
    }

    @Override
    public boolean handleHover(int x, int y) {
        // Unlike clicks, the scroll offset is applied once and only the row whose band contains y
        // is asked; e.g. top padding 28, no scroll, rows 100 and 200 high and y 178 reach the
        // second row at y 50.
        y -= padding.top + scrollOffset;

        boolean handled = false;

        for (int i = 0; i < sections.length; i++) {
            int h = sections[i].getCurrentHeight();

            if (y < h) {
                handled = ((EmbeddedPanel) sections[i]).panel.handleHover(x, y);
                break;
            }

            y -= h;
        }

        return handled;
    }

    @Override
    protected PanelRow createRow(String name) {
        // Rows created through the base class path also become EmbeddedPanels with init already
        // run.
        return createSection(name);
    }
}
