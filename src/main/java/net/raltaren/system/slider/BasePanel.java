/*
 * Base for the slider panels: it holds a stack of PanelRow sections under a title strip of height
 * padding.top and computes its own height from them. It paints the rows straight into a Graphics2D
 * or into a cached image, and routes title clicks to expand or collapse. imageDirty is the cache
 * flag: false means the cached image must be rebuilt, and paint and render set it back to true.
 * Subclasses choose the row type through createRow and may override applyCommand, hasText,
 * handleCommand and the hover and release handlers. The encode and spot methods read and change
 * selection state in rows that are Sections, found by name prefix.
 */
package net.raltaren.system.slider;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Timer;

import net.raltaren.system.FurnitureModule;
import net.raltaren.system.AnimationTask;
import net.raltaren.system.HudCanvas;

public class BasePanel implements ImageObserver {

    public String key;

    protected String prefix = "SLIDER";
    /**
     * padding.top is the title strip and the collapsed height; padding.bottom is added below the
     * rows.
     */
    protected Insets padding = new Insets(28, 0, 24, 0);
    protected boolean imageDirty = false;

    boolean expanded = false;
    /**
     * Copied from the initial padding, so a subclass that replaces padding in its constructor
     * keeps 28 here until it sets the height itself.
     */
    private int panelHeight = padding.top;
    /**
     * Pixels left uncovered below the background, so stacked panels show a gap.
     */
    protected int bottomGap = 2;

    protected String title;
    protected static final Color panelColor
            = new Color(60, 60, 60, 192);

    protected static Font smallFont = new Font(null, Font.PLAIN, 11);
    protected static Font mediumFont = new Font(null, Font.PLAIN, 12);
    protected static Font boldFont = new Font(null, Font.BOLD, 13);
    protected static Font labelFont = new Font(null, Font.PLAIN, 13);
    protected static Color textColor = new Color(1.0f, 1.0f, 1.0f, 1.0f);
    protected static Color dimColor = new Color(1.00f, 1.00f, 1.00f, 0.20f);
    Color lightColor = new Color(0.76f, 0.76f, 0.76f, 1);
    Color outlineColor = new Color(0.70f, 0.70f, 0.70f, 1);
    Color darkColor = new Color(0.30f, 0.30f, 0.30f, 1);
    Color selectColor = new Color(1.0f, 0.78f, 0.0f, 1);
    int scale = 1;

    Point location;
    String[] sectionKeys;
    String[] valueOptions;
    String[] valueTexts;

    boolean enabled;
    FurnitureModule context;
    int modulePosition;

    protected PanelRow[] sections;
    ResourceBundle strings;
    BufferedImage cache;
    Graphics2D cacheGraphics;
    /**
     * Hit area of the close button in panel coordinates, inside the title strip.
     */
    Rectangle closeArea;
    Timer scrollTimer;

    int width = 300;

    public BasePanel(Point p) {
        location = p;

        // Reflect state of help canvas...
        enabled = HudCanvas.getUseTooltipColor();

        // getBundle throws MissingResourceException when no UI8 bundle can be found, so every
        // panel needs it on the classpath.
        strings = ResourceBundle.getBundle("UI8", Locale.getDefault());

        closeArea = new Rectangle(4, 4, 13, 13);

        // Each panel gets its own Timer, which runs its own daemon background thread.
        scrollTimer = new Timer(true);
    }

    public String[] getSectionKeys() {
        return sectionKeys;
    }

    public void setSectionsWithValues(String[] names, String[] options, String[] texts) {
        // The base version uses only the names; options and texts are ignored here.
        setSections(names);
    }

    public void setSections(String[] names) {
        imageDirty = false;
        sectionKeys = names;
        // createRow picks the row type, so subclasses get their own rows without overriding this
        // method.
        sections = new PanelRow[names.length];

        for (int i = 0; i < names.length; i++) {
            sections[i] = createRow(names[i]);
        }
    }

    /**
     * Subclasses may respond to this command.
     */
    public void applyCommand(FurnitureModule data, int command, String[] args) {

    }

    public void setButtonText(int button, String options) {
        // Rows are matched by the first two characters of options, so options needs at least two;
        // e.g. "D0x" targets every row whose name starts with "D0". button must be a valid index
        // in each matching row.
        String p = options.substring(0, 2);

        for (int i = 0; i < sections.length; i++) {
            if (sections[i].name.startsWith(p)) {
                sections[i].buttons[button].setText(options);
            }
        }
    }

    public void setDirty(boolean dirty) {
        imageDirty = dirty;
    }

    public void setExpanded(boolean open) {
        expanded = open;
    }

    public int getPanelHeight() {
        return panelHeight;
    }

    public void setPanelHeight(int height) {
        panelHeight = height;
    }

    public void toggleAll() {
        // toggle is called only on expanded rows, so the effect is to collapse every row.
        for (int i = 0; i < sections.length; i++) {
            if (sections[i].isExpanded()) {
                sections[i].toggle();
            }
        }
    }

    public boolean animateExpanded(boolean open, boolean animated) {
        boolean updated = false;
        boolean disableAnimation = false;

        // Nothing happens unless the state changes; the height jumps to the full computed height
        // or to the title strip, and the return value tells whether it changed.
        if (expanded != open) {
            if (disableAnimation) {
                if (open) {
                    animateScroll(padding.top, computeHeight());
                } else {
                    animateScroll(computeHeight(), padding.top);
                }

                return false;
            } else {
                if (open) {
                    setPanelHeight(computeHeight());
                } else {
                    setPanelHeight(padding.top);
                }

                updated = true;
                expanded = open;
                imageDirty = false;

                // Hook called after the new state and height are in place.
                onExpandChanged();
            }
        }

        return updated;
    }

    public void animateScroll(int offsetStart, int offsetEnd) {
        // Each call schedules another task on this panel's timer; earlier tasks are not cancelled
        // here.
        AnimationTask at = new AnimationTask(this, offsetStart, offsetEnd, 200);

        // Task scheduled to repeat at 100Hz.
        scrollTimer.schedule(at, 0, 10);
    }

    public void onExpandChanged() {

    }

    public void markDirtyFor(String id) {

        for (int i = 0; i < sections.length; i++) {

            // id needs at least two characters; the panel is marked stale if any row name starts
            // with them.
            if (sections[i].name.startsWith(id.substring(0, 2))) {
                imageDirty = false;
            }
        }
    }

    public boolean hasText(String id) {
        return false;
    }

    protected PanelRow createRow(String name) {
        return new PanelRow(this, name);
    }

    public Point getLocation() {
        return location;
    }

    public boolean selectButton(int section, String title) {
        boolean changed = false;
        // An empty title clears the selection. Otherwise the first button whose text equals title
        // is chosen, or the first button when none matches. section must be a valid row index;
        // e.g. buttons A and B with A selected and title B give select(1) and true.
        if (title.length() == 0) {
            changed = sections[section].select(-1);
        } else {
            for (int j = 0; j < sections[section].buttons.length; j++) {
                if (sections[section].buttons[j].text.equals(title)) {
                    changed = sections[section].select(j);

                    if (changed) {
                        imageDirty = false;
                    }

                    return changed;
                }
            }

            // Can't match, use first button
            changed = sections[section].select(0);
        }

        if (changed) {
            imageDirty = false;
        }

        return changed;
    }

    public void setLocation(Point p) {
        location = p;
    }

    public Rectangle getBounds() {
        // A new Rectangle on each call; its height is the stored panel height, not computeHeight.
        return new Rectangle(location.x, location.y, width, getPanelHeight());
    }

    protected int computeHeight() {
        // E.g. padding 28 and 24 with rows of 22 and 200 gives 274.
        int h = padding.top + padding.bottom;

        if (sections != null) {
            for (int i = 0; i < sections.length; i++) {
                if (sections[i] != null) {
                    h += sections[i].getCurrentHeight();
                }
            }
        }

        return h;
    }

    public boolean handleClick(int x, int y) {
        // Outside
        if (y >= getBounds().height) {
            return false;
        }

        // Title
        if (y < padding.top) {
            // A click in the title strip toggles the panel; any other click inside it is consumed.
            animateExpanded(!expanded, true);
            return true;
        } else {
            return true;
        }
    }

    public boolean handleRelease(int x, int y) {
        return false;
    }

    public boolean handleHover(int x, int y) {
        return false;
    }

    public void paint(Graphics2D g, int xpadding, int ypadding) {

        Rectangle r = getBounds();

        // Background roundrect
        g.setColor(panelColor);
        // The background stops bottomGap pixels short of the panel height.
        g.fillRoundRect(xpadding, ypadding, r.width, r.height - bottomGap, 12, 12);

        // Title?
        if (title != null) {
            g.setColor(textColor);
            g.setFont(labelFont);
            g.drawString(title, xpadding + 20, ypadding + 16);
        }

        int ys = (ypadding + r.height - padding.bottom);
        int y = (ypadding + padding.top);
        int height = 0;

        // Sections...
        if (sections != null) {
            // Rows are drawn only while y is above the bottom padding; e.g. a collapsed panel 28
            // high with bottom padding 24 stops 4 below its top, while the first row would start
            // at 28, so no row is drawn.
            for (int i = 0; i < sections.length && y < ys; i++) {
                if (sections[i] != null) {
                    height = sections[i].getCurrentHeight();
                    sections[i].paint(g, xpadding + sections[i].scrollOffset, y);
                    y += height;
                }
            }
        }

        imageDirty = true;
    }

    public synchronized BufferedImage render(int size) {

        // Rebuilds only when stale. Otherwise size is ignored and the old image is returned. The
        // first call always builds, since imageDirty starts false.
        if (!imageDirty) {
            if (cacheGraphics != null) {
                // The old Graphics is disposed before its image is replaced.
                cacheGraphics.dispose();
            }
            cache = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            cacheGraphics = cache.createGraphics();
            cacheGraphics.setColor(textColor);
            cacheGraphics.setFont(smallFont);

            // Sections...
            int height = padding.top;
            int ystart = 0;

            for (int i = 0; i < sections.length; i++) {
                if (sections[i] != null) {
                    int h = sections[i].getCurrentHeight();
                    // Each row is clipped to its own band and shifted sideways by its
                    // scrollOffset.
                    cacheGraphics.setClip(0, height, width, h);
                    sections[i].paint(cacheGraphics, sections[i].scrollOffset, height);
                    height += h;
                }
            }

            cacheGraphics.setClip(null);
            imageDirty = true;
        }

        return cache;
    }

    /**
     * Sets the scale factor, applied to fonts and margins
     */
    public void setScale(int s) {
        scale = s;
        smallFont = new Font(null, Font.PLAIN, 11 * s);
        mediumFont = new Font(null, Font.PLAIN, 12 * s);
        boldFont = new Font(null, Font.BOLD, 13 * s);
        labelFont = new Font(null, Font.PLAIN, 13 * s);
        // Multiplies the current margins, so a second call compounds: scale 2 applied twice gives
        // a top margin of 28 * 4 = 112. The fonts are static and change for every panel.
        padding = new Insets(padding.top * s, padding.left * s, padding.bottom * s,
                padding.right * s);
    }

    public String encodeState(String identifier) {
        Section sec;
        StringBuilder str = new StringBuilder();
        if (sections != null) {
            for (int i = 0; i < sections.length; i++) {
                // Only Section rows are encoded; other rows are skipped.
                if (!(sections[i] instanceof Section)) {
                    continue;
                }
                sec = (Section) sections[i];
                if (sec.name.startsWith(identifier)) {
                    // For Option, encode only selected option
                    if (sec.selectedIndex != -1) {
                        str.append(sec.spots[sec.selectedIndex].getCmd());
                    }
                    str.append(":X");
                    // add all selected values
                    int slotCount = 1;
                    // The output is the selected spot's getCmd text, then ":X", then the cmd of
                    // each selected spot, padded with "0" to five slots; e.g. no selected index
                    // and selected spots a and b give ":Xab000". With five or more selected spots
                    // no padding is added, and every matching section appends its own part.
                    for (int j = 0; j < sec.spots.length; j++) {
                        if (sec.spots[j].selected) {
                            str.append(sec.spots[j].cmd);
                            slotCount++;
                        }
                    }
                    // pad end
                    for (int j = slotCount; j < 6; j++) {
                        str.append("0");
                    }
                }
            }
        }
        return str.toString();
    }

    public boolean setSpotState(String identifier, String cmd, boolean on) {
        boolean update = false;
        // Only the first row whose name starts with identifier is handled.
        for (int i = 0; i < sections.length; i++) {
            if (sections[i].name.startsWith(identifier)) {
                if (!(sections[i] instanceof Section)) {
                    // Rows of buttons (function, finish, display and dimension panels): the
                    // button whose text is the command takes the state.
                    for (int j = 0; cmd != null && j < sections[i].buttons.length; j++) {
                        if (sections[i].buttons[j].text.equals(cmd)) {
                            sections[i].buttons[j].setSelected(on);
                            update = true;
                            break;
                        }
                    }
                    // A button row ends the search whether or not a button matched; a null cmd
                    // matches no button.
                    break;
                }
                // A Section row has three cases: null deselects the first spot without counting as
                // an update, a non-empty cmd sets the spot with that cmd, and an empty cmd sets
                // the first spot.
                if (cmd == null) {
                    // option: deselect
                    ((Section) sections[i]).spots[0].select(false);
                } else if (cmd.length() != 0) {
                    // checkbox: select single option
                    for (int j = 0; j < ((Section) sections[i]).spots.length; j++) {
                        if (((Section) sections[i]).spots[j].cmd.equals(cmd)) {
                            ((Section) sections[i]).spots[j].select(on);
                            update = true;
                            break;
                        }
                    }
                } else {
                    // select Options cmd
                    ((Section) sections[i]).spots[0].select(on);
                    update = true;
                }
                break;
            }
        }
        // The panel is marked stale only when a state was set.
        if (update) {
            imageDirty = false;
        }
        return update;
    }

    /**
     * Sets the selected spots for a section.
     * 
     * @param sectionCmd
     *            The command prefix of the section that contains the spots.
     * @param str
     *            The commands for the spots that should be selected.
     * @see Section
     */
    public void setSelected(String sectionCmd, String str) {
        for (int i = 0; i < sections.length; i++) {
            // The first matching row must be a Section for the cast.
            if (sections[i].name.startsWith(sectionCmd)) {
                ((Section) sections[i]).applyCommands(str);
                break;
            }
        }
    }

    public void setSpotValue(String identifier, String cmd) {
        // cmd needs at least three characters.
        if (cmd==null || cmd.length() < 3)
            return;
        if (sections != null) {
            for (int i = 0; i < sections.length; i++) {
                if (sections[i].name.startsWith(identifier)) {
                    // first three chars of cmd string are used as sourceIdentifier
                    String id = cmd.substring(0, 3);
                    // The first spot whose cmd shares those three characters takes the whole new
                    // cmd; the matching row must be a Section.
                    for (int j = 0; j < ((Section) sections[i]).spots.length; j++)
                        if (((Section) sections[i]).spots[j].cmd.startsWith(id)) {
                            ((Section) sections[i]).spots[j].setCmd(cmd);
                            return;
                        }
                    // The search ends at the first matching row even when none of its spots shared
                    // the prefix.
                    return;
                }
            }
        }
    }

    public boolean handleCommand(String cmd){
        return false;
    }

    @Override
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int w, int h) {
        // Returning false tells the image producer that no more updates are wanted.
        return false;
    }
}
