package net.raltaren.system;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import net.raltaren.system.slider.InfoSlider;
import net.raltaren.system.slider.FunctionSlider;
import net.raltaren.system.slider.SectionPanel;
import net.raltaren.system.slider.BasePanel;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.J3DGraphics2D;

/**
 * Implements a HUD (Heads-Up Display) by overriding the Canvas3D postRender
 * method.
 */
public class HudCanvas extends Canvas3D
{

    /**
     * Static fields here are shared by every HudCanvas: pause and lock state, tooltip state,
     * fonts, both panels and their images.
     */
    static boolean paused = false;
    private boolean helpEnabled = true;
    private String helpText = null;
    protected Rectangle hudBounds = null;
    static int tipX;
    static int tipY;
    protected int pressX = 0;
    protected int pressY = 0;
    private J3DGraphics2D graphics;
    static FontMetrics fontMetrics;
    static Font smallFont = new Font(null, Font.PLAIN, 11);
    static Font largeFont = new Font("Helvetica", Font.PLAIN, 16);
    private final static Color dimTooltipBackground = new Color(108, 108, 108);
    private final static Color tooltipBackground = new Color(60, 60, 60, 192);
    private Image closeIcon = System180.loadImage(
            "hud_close.png", false);
    static boolean showTip = true;
    static BufferedImage tipImage = null;
    static Graphics2D tipGraphics = null;
    static String tipString = null;
    private BufferedImage helpImage = null;
    private Graphics2D helpGraphics = null;
    final static Insets helpInsets = new Insets(22, 20, 24, 12);
    Timer closeTimer = null;
    static boolean useTooltipColor = true;
    float contentScale = 1.0f;
    static boolean locked = false;
    boolean hoverOverMenu = false;
    boolean dragging = false;
    static SectionPanel menuPanel;
    static SectionPanel slidersPanel;
    protected Rectangle panelBounds = null;
    static BufferedImage panelImage;
    boolean panelVisible = true;
    boolean hoverOverPanel = false;
    boolean menuVisible;
    boolean overlayEnabled = false;
    ArrayList pendingItems = null;
    FunctionSlider menuState;
    boolean pending;
    InfoSlider overlay;
    boolean hasOverlay;
    static BufferedImage menuImage;
    private boolean initialized = false;

    /**
     * Construct with a graphics configuration.
     */
    public HudCanvas(GraphicsConfiguration graphicsConfiguration)
    {
        // This constructor always installs the listeners and rendering hints.
        super(graphicsConfiguration, false);
        initListeners(false);
    }

    /**
     * Construct with a graphics configuration and off-screen flag.
     */
    public HudCanvas(GraphicsConfiguration graphicsConfiguration, boolean offScreen)
    {
        super(graphicsConfiguration, offScreen);
        // An off-screen canvas gets no mouse listeners and no rendering hints, and it does not set
        // the graphics field or the shared font metrics.
        if (!offScreen)
        {
            initListeners(false);
        }
    }

    private void initListeners(boolean offScreen)
    {
        // Construct the graphics hints and objects here.
        graphics = getGraphics2D();
        RenderingHints hints = new RenderingHints(null);
        hints.put(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        hints.put(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        hints.put(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        hints.put(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
        graphics.setRenderingHints(hints);
        // This field is static, so the metrics of the last initialised canvas are used by
        // showHelpText for every canvas.
        fontMetrics = graphics.getFontMetrics();

        if (!offScreen)
        {
            addMouseListener(new MouseAdapter()
            {

                public void mouseClicked(MouseEvent e)
                {
                }

                public void mouseEntered(MouseEvent e)
                {
                    // Default focus.
                    requestFocusInWindow();
                }

                public void mouseExited(MouseEvent e)
                {
                }

                public void mousePressed(MouseEvent e)
                {
                    // Only handle presses in mode 10.
                    if (AppearanceFactory.cursorType != AppearanceFactory.DEFAULT_CURSOR)
                    {
                        return;
                    }
                    pressX = e.getX();
                    pressY = e.getY();

                    // Hit test the panels.
                    if (panelVisible == true && slidersPanel != null)
                    {
                        // The slider panel has priority: the menu takes only a press that the
                        // slider panel has not taken.
                        panelBounds = slidersPanel.getBounds();
                        if (panelBounds.contains(pressX, pressY))
                        {
                            // dragging is set only for presses inside a panel, and mouseDragged
                            // ignores every other drag.
                            dragging = true;
                            // Disable head tracking.
                            AppearanceFactory.cameraBehavior.setActive(false, 0);
                            // Coordinates passed on are local to the panel: a press at (130, 90)
                            // on a panel at (100, 60) becomes (30, 30).
                            boolean panelRepaint = slidersPanel.handleClick(
                                    pressX - panelBounds.x, pressY - panelBounds.y);
                            if (panelRepaint == true)
                            {
                                refreshPanel();
                            }
                        }
                    }
                    if (dragging == false && menuVisible == true && menuPanel != null)
                    {
                        hudBounds = menuPanel.getBounds();
                        if (hudBounds.contains(pressX, pressY))
                        {
                            dragging = true;
                            // Disable head tracking.
                            AppearanceFactory.cameraBehavior.setActive(false, 1);
                            boolean repaint = menuPanel.handleClick(
                                    pressX - hudBounds.x, pressY - hudBounds.y);
                            if (repaint == true)
                            {
                                refreshMenu();
                            }
                        }
                    }

                }

                public void mouseReleased(MouseEvent e)
                {
                    int x = e.getX();
                    int y = e.getY();

                    // Release.
                    if (panelVisible == true && slidersPanel != null)
                    {
                        panelBounds = slidersPanel.getBounds();
                        if (dragging == true)
                        {
                            boolean panelRepaint = slidersPanel.handleRelease(
                                    x - panelBounds.x, y - panelBounds.y);
                            if (panelRepaint == true)
                            {
                                refreshPanel();
                            }
                        }
                    }
                    if (menuVisible == true && menuPanel != null)
                    {

                        hudBounds = menuPanel.getBounds();
                        if (dragging == true)
                        {
                            boolean repaint = menuPanel.handleRelease(
                                    x - hudBounds.x, y - hudBounds.y);
                            if (repaint == true)
                            {
                                refreshMenu();
                            }
                        }
                    }
                    // The release goes to both panels, and each acts only on a drag that its own
                    // press started.
                    dragging = false;
                    // Tracking is turned back on after every release, whether or not a drag ended
                    // and whatever the mode.
                    AppearanceFactory.cameraBehavior.setActive(true, 0);

                }
            });
            addMouseWheelListener(new MouseAdapter()
            {

                public void mouseWheelMoved(MouseWheelEvent e)
                {
                    if (hoverOverMenu)
                    {
                        // hoverOverMenu is set by mouseMoved while the pointer is over the menu
                        // panel. The wheel then scrolls the menu and the event is marked consumed.
                        e.consume();

                        int clicks = e.getUnitsToScroll();
                        if (clicks != 0)
                        {
                            // The sign is inverted, so three units of downward rotation give
                            // scrollBy(-3).
                            menuPanel.scrollBy(-clicks);
                        }
                    }
                }

            });
            addMouseMotionListener(new MouseMotionAdapter()
            {

                public void mouseMoved(MouseEvent e)
                {
                    int x = e.getX();
                    int y = e.getY();

                    // Hit test the menu panel only if visible.
                    if (menuVisible == true && menuPanel != null)
                    {
                        // Bounds are fetched lazily here and otherwise refreshed only on press and
                        // release, so hover tests use the bounds from the last press or release.
                        if (hudBounds == null)
                        {
                            hudBounds = menuPanel.getBounds();
                        }
                        hoverOverMenu = hudBounds.contains(x, y);
                        if (hoverOverMenu == true)
                        {
                            e.consume();
                        }
                    }

                    if (panelVisible == true && slidersPanel != null)
                    {
                        if (panelBounds == null)
                        {
                            panelBounds = slidersPanel.getBounds();
                        }
                        // hoverOverPanel also picks the second setActive argument below: 0 over
                        // the slider panel, 1 otherwise, as in the press handler.
                        hoverOverPanel = panelBounds.contains(x, y);
                        if (hoverOverPanel == true)
                        {
                            e.consume();
                        }
                    }

                    // Enable head tracking only while the mouse is outside the panels.
                    AppearanceFactory.cameraBehavior.setActive(
                            !(hoverOverMenu | hoverOverPanel), hoverOverPanel ? 0 : 1);

                }

                public void mouseDragged(MouseEvent e)
                {
                    if (AppearanceFactory.cursorType != AppearanceFactory.DEFAULT_CURSOR)
                    {
                        return;
                    }

                    if (dragging == false)
                    {
                        // Ignore drag events which originated outside of the canvas panels.
                        return;
                    }

                    // pressX and pressY advance with every drag event and the panel moves by the
                    // same delta, so the pointer stays in the title bar while dragging. Once a
                    // clamp stops the panel, the pointer can leave the bar and later drags reach
                    // the panel contents.
                    int x = e.getX();
                    int y = e.getY();
                    // This stays false until a panel is moved, so a drag that does not move the
                    // menu is also offered to the slider panel.
                    boolean handled = false;

                    if (handled == false)
                    {
                        if (menuVisible == true && menuPanel != null)
                        {
                            Rectangle sBounds = menuPanel.getBounds();
                            // A press strictly inside the top 22 pixels of the panel counts as its
                            // title bar and moves the panel. Anywhere else, the drag goes to the
                            // panel contents.
                            if (pressX > sBounds.x
                                    && pressX < sBounds.x + sBounds.width
                                    && pressY > sBounds.y && pressY < sBounds.y + 22)
                            {

                                // Move the menu panel
                                final int newX = sBounds.x + (x - pressX);
                                final int newY = sBounds.y + (y - pressY);
                                // Each axis is clamped on its own: a new x outside 1 to width-21,
                                // or a new y outside 1 to height-23, keeps the old value. Example:
                                // on a canvas 800 wide, newX 785 leaves x unchanged while y still
                                // moves.
                                Point loc = new Point(newX > 0
                                        && newX < getWidth() - 20 ? newX : sBounds.x,
                                        newY > 0 && newY < getHeight() - 22 ? newY : sBounds.y);
                                menuPanel.setLocation(loc);
                                handled = true;

                                refreshMenu();
                            }
                            else
                            {
                                boolean repaint = menuPanel.handleHover(
                                        x - sBounds.x, y - sBounds.y);
                                if (repaint == true)
                                {
                                    refreshMenu();
                                }
                            }
                        }
                    }

                    if (handled == false)
                    {
                        if (panelVisible == true && slidersPanel != null)
                        {
                            Rectangle sBounds = slidersPanel.getBounds();
                            if (pressX > sBounds.x
                                    && pressX < sBounds.x + sBounds.width
                                    && pressY > sBounds.y && pressY < sBounds.y + 22)
                            {

                                // Move the slider panel
                                final int newX = sBounds.x + (x - pressX);
                                final int newY = sBounds.y + (y - pressY);
                                Point loc = new Point(newX > 0
                                        && newX < getWidth() - 20 ? newX : sBounds.x,
                                        newY > 0 && newY < getHeight() - 22 ? newY : sBounds.y);
                                slidersPanel.setLocation(loc);
                                handled = true;

                                refreshPanel();
                            }
                            else
                            {
                                boolean panelRepaint = slidersPanel.handleHover(
                                        x - sBounds.x, y - sBounds.y);
                                if (panelRepaint == true)
                                {
                                    refreshPanel();
                                }
                            }
                        }
                    }

                    // Maintain the current press coordinates.
                    pressX = x;
                    pressY = y;

                }
            });

        }
    }

    /**
     * Repaints the menu.
     */
    public void paintMenu(int flags)
    {
        // menuImage is static and is rendered at the current contentScale; postRender blits it.
        menuImage = menuPanel.renderImage(contentScale);
        paint(null);
    }

    /**
     * Repaints the hud menu.
     */
    public void refreshMenu()
    {
        // Unlike refreshPanel, this repaints even while the mouse behaviour is enabled.
        paintMenu(!AppearanceFactory.cameraBehavior.getEnable() ? 1 : 0);
    }

    /**
     * Causes the hud panels with modified contents (such as the index) to be
     * refreshed.
     */
    public void refreshPanel()
    {
        if (panelVisible == true && slidersPanel != null)
        {
            panelImage = slidersPanel.renderImage(contentScale);

            // Request a repaint blit to the screen - make sure the view transform
            // is not running.
            if (!AppearanceFactory.cameraBehavior.getEnable())
            {
                paint(null);
            }
        }
    }

    /**
     * Refreshes the hud and blits to the screen. Note: this method will call
     * paint() which is synchronized to the canvas.
     */
    public void repaintNow()
    {
        paint(null);
    }

    /**
     * Enable the use of tooltipColor.
     */
    public void enableTooltips(String j3dVersion)
    {
        useTooltipColor = true;
    }

    /**
     * Returns the hint flag for the tooltipBackground color.
     * 
     * @return flag for the tooltipBackground color.
     */
    static public boolean getUseTooltipColor()
    {
        return useTooltipColor;
    }

    /**
     * Sets the content scale.
     *
     * @param contentScaleFactor the scale factor to apply.
     */
    public void setContentScale(float contentScaleFactor)
    {
        contentScale = contentScaleFactor;
    }

    /**
     * Compare version strings
     *
     * @param v1
     *            First ID
     * @param v2
     *            Second ID
     * @return boolean True if v1 is greater than v2, if that can be ascertained.
     */
    private boolean compareVersions(String v1, String v2)
    {

        // Tokens are split on dots and compared as numbers, so "1.10" against "1.9" gives true.
        // Equal prefixes, as in "1.5" against "1.5.1", give false. A non-numeric token makes
        // Integer.parseInt throw NumberFormatException.
        StringTokenizer s1 = new StringTokenizer(v1, ".");
        StringTokenizer s2 = new StringTokenizer(v2, ".");

        while (s1.hasMoreTokens() && s2.hasMoreTokens())
        {
            int i1 = Integer.parseInt(s1.nextToken());
            int i2 = Integer.parseInt(s2.nextToken());
            if (i1 != i2)
            {
                return i1 > i2;
            }
        }

        // No way to determine order of versions.
        return false;
    }

    /**
     * Determines whether the system is paused.
     *
     * @return boolean True or false.
     */
    public static boolean isPaused()
    {
        return paused;
    }

    /**
     * Toggles pause rendering on or off.
     *
     * @param b True or false.
     */
    public static void setPaused(boolean b)
    {
        paused = b;
    }

    /**
     * Sets the tooltip string. Pass null to clear the tooltip.
     *
     * @param s
     *            The string object to use for the tip.
     * @param repaint
     *            Call paint if true.
     *
     * @return returns true if the caller must repaint, false if repainted.
     */
    public boolean showTooltip(String s, boolean repaint)
    {
        boolean callerRepaintNeeded = false;

        // A null string clears only an existing tip; the image is kept for reuse.
        if (s == null)
        {
            if (tipString != null)
            {
                callerRepaintNeeded = !repaint;
                tipString = null;
                if (repaint == true)
                {
                    paint(null);
                }
            }
            return callerRepaintNeeded;
        }
        else if (s.equals(tipString))
        {
            // The same string again does no work and returns false.
            return callerRepaintNeeded;
        }
        else
        {
            if (repaint == false)
            {
                callerRepaintNeeded = true;
            }

            final int h = 14;
            final int descent = 2;
            int toolTipWidth = 500;

            // The static image is created once, at the contentScale in effect then: 500 by 16
            // logical units, e.g. 1000 by 32 pixels at scale 2. Later scale changes do not resize
            // it, and text wider than 492 units is clipped.
            if (tipImage == null)
            {
                tipImage = new BufferedImage((int) (toolTipWidth * contentScale),
                        (int) ((h + descent) * contentScale),
                        BufferedImage.TYPE_INT_ARGB);
                tipGraphics = tipImage.createGraphics();
                tipGraphics.scale(contentScale, contentScale);
                tipGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                tipGraphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                tipGraphics.setFont(smallFont);
                tipGraphics.setBackground(new Color(0, 0, 0, 0));
            }

            final int w = tipGraphics.getFontMetrics().stringWidth(s);

            // Units here are logical because tipGraphics is scaled. Clearing the full width
            // removes any longer earlier text.
            tipGraphics.clearRect(0, 0, toolTipWidth, h + descent);
            tipGraphics.setColor(useTooltipColor ? tooltipBackground
                    : dimTooltipBackground);
            // Leaves 8 units of padding on each side of the text. The baseline sits at 12, leaving
            // 2 for descent.
            tipGraphics.fillRoundRect(0, 0, w + 16, h + descent, 9, 9);
            tipGraphics.setColor(Color.white);

            tipGraphics.drawString(s, 8, h - descent);

            tipString = s;

            if (repaint == true)
            {
                paint(null);
            }
        }
        return callerRepaintNeeded;
    }

    /**
     * Sets the tooltip position.
     * 
     * @param x
     *            The x offset of the tooltip.
     * @param y
     *            The y offset of the tooltip.
     * @param repaint
     *            Call paint if true.
     * 
     * @return boolean True if the caller must repaint, false if repainted.
     *
     */
    public boolean setTooltipPosition(int x, int y, boolean repaint)
    {
        boolean callerRepaintNeeded = false;
        // Positions are logical and multiplied by contentScale in postRender. An unchanged
        // position does nothing and returns false.
        if (x != tipX || y != tipY)
        {

            if (repaint == false)
            {
                callerRepaintNeeded = true;
            }

            tipX = x;
            tipY = y;

            if (repaint == true)
            {
                paint(null);
            }

        }
        return callerRepaintNeeded;
    }

    /**
     * @return boolean The state of the context sensitive help system.
     */
    public boolean getHelpEnabled()
    {
        return this.helpEnabled;
    }

    /**
     * Enable or disable the context sensitive help system.
     *
     * @param showContextSensitiveHelp
     *            True or false.
     */
    public void setHelpEnabled(boolean showContextSensitiveHelp)
    {
        this.helpEnabled = showContextSensitiveHelp;
    }

    /**
     * Sets the help text to this string, with auto closing enabled.
     *
     * @param contextSensitiveHelp
     *            The string object to use for the help, or null to clear it.
     */
    public void showHelp(String contextSensitiveHelp)
    {
        showHelpText(contextSensitiveHelp, true);
    }

    /**
     * Sets the help text to this string and renders the help image.
     *
     * @param contextSensitiveHelp
     *            The string object to use for the help.
     * @param autoClose
     *            True to enable auto closing of the panel.
     */
    public synchronized void showHelpText(String contextSensitiveHelp, boolean autoClose)
    {
        // Nothing happens when both the old and new help are null.
        if ((helpText != null || contextSensitiveHelp != null))
        {
            // Close existing timer.
            if (closeTimer != null)
            {
                // Any call where the old or new text is non-null cancels auto close. Repeating the
                // current text therefore leaves it shown with no timer.
                closeTimer.cancel();
                closeTimer = null;
            }

            if (contextSensitiveHelp != null
                    && contextSensitiveHelp.equals(helpText) == false)
            {
                final int h = fontMetrics.getHeight();
                // Words are split on single spaces. A word ending in a literal backslash followed
                // by n forces a line break after that word.
                final String[] words = contextSensitiveHelp.split(" ");
                final int[] xs = new int[words.length];
                final int[] ys = new int[words.length];
                int x = helpInsets.left;
                int y = helpInsets.top + h;
                int w;
                boolean carriageReturn = false;

                // Lay out the words to determine the size.
                for (int i = 0; i < words.length; i++)
                {
                    if (words[i].endsWith("\\n"))
                    {
                        words[i] = words[i].substring(0, words[i].length() - 2);
                        carriageReturn = true;
                    }
                    // Each word keeps a trailing space, so the measured width includes it.
                    words[i] += " ";
                    w = fontMetrics.stringWidth(words[i]);
                    // Wrapping needs hudBounds; until it is known, lines break only at explicit
                    // markers.
                    if (hudBounds != null)
                    {
                        // A word wraps when it would pass the panel width minus the 32 units of
                        // side insets.
                        if (x + w > hudBounds.width
                                - (helpInsets.left + helpInsets.right))
                        {
                            x = helpInsets.left;
                            y += h;
                        }
                    }
                    xs[i] = x;
                    ys[i] = y;
                    x += w;

                    if (carriageReturn)
                    {
                        x = helpInsets.left;
                        y += h;
                        carriageReturn = false;
                    }

                }

                // Without hudBounds no image is built, but helpText below still records the new
                // text.
                if (hudBounds != null)
                {
                    // Height is the last baseline plus the bottom inset. With a font height of 14,
                    // three lines end at baseline 64 (22 + 14 + 28), giving 88.
                    final int helpHeight = y + helpInsets.bottom;

                    helpImage = new BufferedImage(hudBounds.width,
                            helpHeight, BufferedImage.TYPE_INT_ARGB);
                    helpGraphics = helpImage.createGraphics();
                    helpGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
                    helpGraphics.setRenderingHint(
                            RenderingHints.KEY_TEXT_ANTIALIASING,
                            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                    helpGraphics.setFont(smallFont);
                    helpGraphics.setBackground(new Color(0, 0, 0, 0));

                    helpGraphics.setColor(
                            useTooltipColor ? tooltipBackground : dimTooltipBackground);
                    helpGraphics.fillRoundRect(0, 0, hudBounds.width,
                            helpHeight, 12, 12);
                    helpGraphics.drawImage(closeIcon, 4, 4, this);

                    helpGraphics.setColor(Color.white);
                    for (int i = 0; i < words.length; i++)
                    {
                        helpGraphics.drawString(words[i], xs[i], ys[i]);
                    }

                    if (autoClose)
                    {
                        // Uses a daemon timer that closes the help after 15 seconds by running
                        // showHelp(null) on the timer thread.
                        closeTimer = new Timer(true);
                        closeTimer.schedule(new CloseTimerTask(), 15000);
                    }
                }
            }
        }

        // Recorded even when no image was built, so a repeat of the same text skips layout.
        helpText = contextSensitiveHelp;
    }

    /**
     * Set the menu visible.
     *
     * @param visible
     *            True or false.
     */
    public void setMenuVisible(boolean visible)
    {
        menuVisible = visible;
        if (visible == false)
        {
            // mouseMoved recomputes hoverOverMenu only while the menu is visible.
            hoverOverMenu = false;
        }
    }

    /**
     * Sets the menu commands and makes the menu visible, creating the menu
     * panel if needed.
     *
     * @param cmds  the array of commands to set as the menu.
     */
    public void setMenuItems(String[] cmds)
    {
        if (menuPanel == null)
        {
            // Created once at (20, 40). The static field means the menu panel is shared by all
            // canvases.
            menuPanel = new SectionPanel(new Point(20, 40));
        }
        menuPanel.setSections(cmds);
        menuVisible = true;
    }

    /**
     * Set the client panel visible.
     *
     * @param visible
     *            True or false.
     */
    public void setPanelVisible(boolean visible)
    {
        panelVisible = visible;
        if (visible == false)
        {
            // mouseMoved recomputes hoverOverPanel only while the panel is visible, so a stale
            // true would keep tracking off.
            hoverOverPanel = false;
        }
    }

    /**
     * @return the current panel (or null).
     */
    public BasePanel getPanel()
    {
        return slidersPanel;
    }

    /**
     * Shows the slider panel with the given sliders, or removes it if null.
     *
     * @param sliders  the array of sliders to set as the panel contents.
     * 
     */
    public void setSliders(BasePanel[] sliders)
    {
        // Null removes the slider panel entirely rather than just hiding it.
        if (sliders == null)
        {
            slidersPanel = null;
            panelVisible = false;
            hoverOverPanel = false;
            return;
        }

        panelVisible = true;
        final int offset = -50;
        if (slidersPanel == null)
        {
            // Placed 50 units up and left of the last press: a press at (300, 200) gives (250,
            // 150). The caption comes from the first slider only when the panel is created, so at
            // least one slider is needed then.
            slidersPanel = new SectionPanel(new Point(pressX + offset,
                    pressY + offset));
            slidersPanel.setExpanded(true);
            slidersPanel.key = sliders[0].key;
        }
        else
        {
            // An existing panel keeps its caption and only moves.
            slidersPanel.setLocation(new Point(pressX + offset, pressY
                    + offset));
        }
        slidersPanel.setSliders(sliders);

        slidersPanel.animateExpanded(true, false);

        refreshPanel();
    }

    /**
     * Apply the command string to the slider map.
     * 
     * @param cmd
     *            The command object.
     */
    public void applyCommand(String cmd)
    {
        boolean repaint = false;
        // instanceof is also false for null, so a missing panel is skipped.
        if (slidersPanel instanceof SectionPanel)
        {
            repaint = slidersPanel.hasCommand(cmd);
        }
        if (repaint == true)
        {
            refreshPanel();
        }
    }

    /**
     * Replaces the menu entry whose id is oldID with newID.
     *
     * @param oldID
     *            The old id
     * @param newID
     *            The new id
     */
    public void replaceMenuId(String oldID, String newID)
    {
        if (menuPanel != null)
        {
            menuPanel.replaceSection(oldID, newID);
        }
    }

    /**
     * Returns the overlay enabled state.
     *
     * @return the overlay enabled state
     */
    public boolean getOverlayEnabled()
    {
        return overlayEnabled;
    }

    /**
     * Disables or enables the overlay.
     *
     * @param flag true if enabled.
     */
    public void setOverlayEnabled(boolean flag)
    {
        overlayEnabled = flag;
    }

    /**
     * Returns an indicator of whether the user interface is locked.
     *
     * @return (boolean) locked
     */
    static boolean isLocked()
    {
        return locked;
    }

    /**
     * Sets the locked state.
     *
     * @param flag
     *            The new state to set.
     */
    static void setLocked(boolean flag)
    {
        HudCanvas.locked = flag;
    }

    /**
     * Sets the menu system's commands
     *
     * @param cmds
     *            The command entries.
     * @param keys
     *            The unique keys of the entries.
     * @param titles
     *            The titles of the entries.
     */
    public void setMenuEntries(String[] cmds, String[] keys, String[] titles)
    {
        // This method, setBoxSize, setBoxLayout, setFaceCommands and getSliderById all need the
        // menu panel to exist, as created by setMenuItems.
        menuPanel.setDimensionLabels(cmds, keys, titles);
    }

    /**
     * Sets the receipt text.
     * 
     * @param x   the x dimension.
     * @param y   the y dimension.
     * @param z   the z dimension.
     * @param weight   the weight.
     * @param price  the total price.
     * @param vat  the amount of VAT.
     * @param percentage  the percent VAT rate.
     */
    public void setReceiptText(float x, float y, float z, String weight, String price, String vat, String percentage)
    {
        if (menuPanel != null)
        {
            menuPanel.setInfo(x, y, z, weight, price, vat, percentage);
        }
    }

    /**
     * Sets the 3D box size.
     * 
     * @param x
     *            The new x value
     * @param y
     *            The new y value
     * @param z
     *            The new z value
     */
    public void setBoxSize(float x, float y, float z)
    {
        menuPanel.setDimensions(x, y, z);
    }

    /**
     * Sets the box dimensions and three further layout values.
     * 
     * @param x
     *            the x dimension
     * @param y
     *            the y dimension
     * @param z
     *            the z dimension
     * @param gridWidth
     *            the grid width
     * @param leftWidth
     *            the left extension width
     * @param rightWidth
     *            the right extension width
     */
    public void setBoxLayout(float x, float y, float z, float gridWidth, float leftWidth,
                             float rightWidth)
    {
        menuPanel.setDimensionsFull(x, y, z, gridWidth, leftWidth, rightWidth);
    }

    /**
     * Sets the face mode commands.
     * 
     * @param module
     *            the module the commands belong to.
     * @param face
     *            the face to update
     * @param cmds
     *            the face commands.
     */
    public void setFaceCommands(FurnitureModule module, int face, String[] cmds)
    {
        if (closeTimer != null)
        {
            closeTimer.cancel();
            closeTimer = null;
        }
        menuPanel.setAccessory(module, face, cmds);
    }

    /**
     * Returns a slider using the unique ID or null.
     * 
     * @param uniqueId
     *            The unique ID of the slider
     * 
     * @return a slider using the unique ID or null
     */
    public BasePanel getSliderById(String uniqueId)
    {
        return menuPanel.findSlider(uniqueId);
    }

    /**
     * Passes the given option list to the menu's option slider.
     * 
     * @param cmd
     *            The command object
     */
    public void setOptionCommands(String cmd)
    {
        if (closeTimer != null)
        {
            closeTimer.cancel();
            closeTimer = null;
        }

        menuPanel.setOption(cmd);
    }

    /**
     * Post render implements the rendering strategy.
     */
    public void postRender()
    {
        // Runs after each 3D frame. Later images land on top, so the slider panel covers the help,
        // which covers the menu, which covers the tooltip.
        super.postRender();

        // Off-screen canvases have no graphics to blit to.
        if (graphics == null)
        {
            return;
        }

        // Blit the contents of the tooltip image.
        if (tipImage != null && HudCanvas.showTip == true && tipString != null
                && tipString.length() > 0)
        {

            // Tip coordinates are logical and are scaled to pixels here.
            graphics.drawAndFlushImage(tipImage, (int) (tipX * contentScale),
                    (int) (tipY * contentScale), this);
        }

        // Blit the contents of the menu image.
        if (menuVisible == true && menuPanel != null)
        {
            Point p = menuPanel.getLocation();
            if (menuImage != null)
            {
                graphics.drawAndFlushImage(menuImage,
                        (int) (p.x * contentScale), (int) (p.y * contentScale),
                        this);
            }
        }

        // Blit the contents of the help image.
        if (helpText != null && helpImage != null && hudBounds != null)
        {
            graphics.drawAndFlushImage(helpImage, (int) (hudBounds.x * contentScale),
                    (int) (hudBounds.y * contentScale), this);
        }

        // Blit the contents of the panel image.
        if (panelVisible == true && slidersPanel != null)
        {
            Point p = slidersPanel.getLocation();
            if (panelImage != null)
            {
                graphics.drawAndFlushImage(panelImage, (int) (p.x * contentScale),
                        (int) (p.y * contentScale), this);
            }
        }
    }

    /**
     * Triggers a fade animation sequence for a slider.
     * 
     * @param s
     *            The slider.
     * @param startValue
     *            The starting value.
     * @param endValue
     *            The ending value.
     */
    public static void animateSlider(final BasePanel s, int startValue, int endValue)
    {
        // new Timer(true) starts a daemon thread and the reference is not kept, so stopping it
        // rests with the task. The task runs at once and then every 10 ms.
        final Timer mainTimer = new Timer(true);
        AnimationTask task = new AnimationTask(s, startValue, endValue, 200);
        mainTimer.schedule(task, 0, 10);
    }

    /**
     * Inner close help timer class.
     */
    protected class CloseTimerTask extends TimerTask
    {

        // The timer current when this task is created, which is the one it is scheduled on.
        private final Timer owner = closeTimer;

        public void run()
        {
            // Runs on the timer thread. It clears helpText but leaves the last help image in
            // place, unless newer help has replaced this timer.
            synchronized (HudCanvas.this)
            {
                if (closeTimer == owner)
                {
                    showHelp(null);
                }
            }
        }
    };

}
