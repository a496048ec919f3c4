/*
 * Collapsible panel built from SliderRows, one per label, made through the createRow hook that
 * subclasses override. It tracks its height, which is only the header when collapsed and
 * computeHeight when expanded, and a valid flag that rows and buttons clear whenever their state
 * changes. paint and renderImage redraw and set the flag again. Expanding and collapsing either
 * apply at once or hand start and end heights to HudCanvas for animation.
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

import net.raltaren.system.Cube;
import net.raltaren.system.HudCanvas;

/**
 * Collapsible panel made of slider rows.
 */
public class SliderPanel implements ImageObserver {
	// -- FIELDS -----------------------------------------------------------

	// state/data
	public String caption;

	// style
	protected static final Color backgroundColor = new Color(60, 60, 60, 192);

	/**
	 * Static and not final, so all panels and rows share these fonts, and a change to one affects
	 * every panel.
	 */
	protected static Font smallFont = new Font(null, Font.PLAIN, 11),
			regularFont = new Font(null, Font.PLAIN, 12),
			boldFont = new Font(null, Font.BOLD, 12),
			titleFont = new Font(null, Font.PLAIN, 13);

	protected static Color textColor = new Color(0.98f, 0.98f, 0.98f, 0.9f);

	// structure
	protected Insets padding = new Insets(28, 0, 24, 0);

	/**
	 * Cleared on any change to rows, selection or expansion; renderImage rebuilds its buffer only
	 * while this is false.
	 */
	protected boolean valid = false;
	boolean expanded = false;

	/**
	 * Current height
	 */
	int height = padding.top;
	protected int bottomGap = 2;
	
	protected String title, keyPrefix = "SLIDER";

	/**
	 * Current position
	 */
	Point location;

	String[] labels, choices, values;
	boolean enabled;
	Cube owner;

	/** Index of the selected element. */
	int selected;

	protected SliderRow[] rows;
	ResourceBundle bundle;

	// drawing
	BufferedImage buffer;
	Graphics2D graphics;
	Rectangle bounds;

	int width = 300;

	// -- CONSTRUCTION -----------------------------------------------------

	public SliderPanel(Point location) {
		this.location = location;
		// Captured once at construction; later highlight changes are not reflected here.
		this.enabled = HudCanvas.isHighlighted();
		// ResourceBundle.getBundle throws MissingResourceException if no "UI8" bundle can be
		// found.
		bundle = ResourceBundle.getBundle("UI8", Locale.getDefault());
		// getBounds builds its own rectangle and does not read this field.
		bounds = new Rectangle(4, 4, 13, 13);
	}

	// -- PUBLIC BEHAVIOR --------------------------------------------------

	public String[] getLabels() {
		return labels;
	}

	public void setItems(String[] labels, String[] choices, String[] values) {
		setLabels(labels);
	}

	/**
	 * Replaces all rows, so previous selections and expansion states of rows are lost.
	 */
	public void setLabels(String[] labels) {
		valid = false;
		this.labels = labels;

		rows = new SliderRow[labels.length];

		for (int i = 0; i < labels.length; i++) {
			rows[i] = createRow(labels[i]);
		}
	}

	public void onEvent(Cube owner, int key, String[] arguments) {

	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * @param animated Whether the change is handed to the canvas animation
	 *            instead of being applied at once.
	 * @return If the expanded state was changed (eg. for layouting). 
	 */
	public boolean setExpandedAnimated(boolean expanded, boolean animated) {
		boolean change = false;

		// A request for the current state changes nothing and returns false.
		if (this.expanded != expanded) {

			if (animated) {
				if (expanded) {
					// With animation the canvas receives the start and end heights, and neither
					// height nor expanded is changed here, so the method returns false.
					HudCanvas.animateMenuItem(this, padding.top, computeHeight());
				} else {
					HudCanvas.animateMenuItem(this, computeHeight(), padding.top);
				}
			} else {
				if (expanded) {
					this.height = computeHeight();
				} else {
					this.height = padding.top;
				}

				this.expanded = expanded;
				this.valid = false;
				change = true;

				// Runs only on the immediate path, after height, expanded and valid have been
				// updated.
				onStateChanged();
			}
		}

		return change;
	}

	public void onStateChanged() {
	}

	/**
	 * The base row's init does nothing, so these rows have no buttons.
	 */
	protected SliderRow createRow(String spec) {
		SliderRow row = new SliderRow(this, spec);
		return row;
	}

	// -- for dragging

	public Point getLocation() {
		return location;
	}

	public void setLocation(Point location) {
		this.location = location;
	}

	public Rectangle getBounds() {
		// A fresh rectangle each call, so callers may change it without moving the panel.
		return new Rectangle(location.x, location.y, width, height);
	}

	protected int computeHeight() {
		// Top 28 plus bottom 24, with rows 76 and 22 high, gives 150.
		int n = padding.top + padding.bottom;

		if (rows != null) {
			for (int i = 0; i < rows.length; i++) {
				if (rows[i] != null)
					n += rows[i].getCurrentHeight();
			}
		}

		return n;
	}

	// -- EVENT HANDLING ---------------------------------------------------

	public boolean onClick(int x, int y) {
		Rectangle bounds = getBounds();

		if (y >= bounds.height) {
			return false;
		} else if (y < padding.top) {
			// A click in the header strip toggles expansion, always animated.
			setExpandedAnimated(!expanded, true);

			return true;
		}

		return true;
	}

	public boolean onDrag(int x, int y) {
		return false;
	}

	public boolean onRelease(int x, int y) {
		return false;
	}

	// -- RENDERING --------------------------------------------------------

	public void paint(Graphics2D g, int x, int y) {
		Rectangle rect = getBounds();

		// Panel body
		g.setColor(backgroundColor);
 		// The body is bottomGap pixels shorter than the panel, leaving a gap before the next
 		// panel.
 		g.fillRoundRect(x, y, rect.width, rect.height-bottomGap, 12, 12);

		// Title/header
		if (title != null) {
			g.setColor(textColor);
			g.setFont(titleFont);

			g.drawString(title, x + 20, y + 16);
		}
		
		// Body
		final int maxY = y + rect.height - padding.bottom;
		int Y = y + padding.top;
		int i = 0;

		if (rows != null) {
			// Stops at the bottom padding, so rows that do not fit the current, possibly
			// animating, height are not painted.
			for (int len = rows.length; (i < len) && (Y < maxY); i++) {
				SliderRow row = rows[i];

				if (row != null) {
					int n = row.getCurrentHeight();

					rows[i].paint(g, x + row.offsetX, Y);

					Y += n;
				}
			}
		}
		
		valid = true;
	}

	/**
	 * Renders the rows into an offscreen image.
	 */
	public synchronized BufferedImage renderImage(int size)
	{
		// Expects rows to have been built by setLabels, because rows is not checked for null here.
		if (!valid) {
			if (graphics != null) {
				graphics.dispose();
			}
			// A new size×size image is made on each rebuild; background and title are not drawn
			// into it.
			buffer = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
			graphics = buffer.createGraphics();

			graphics.setColor(textColor);
			graphics.setFont(smallFont);

			int top = padding.top;

			// Item lines
			for (int i = 0; i < rows.length; i++) {
				if (rows[i] != null) {
					int n = rows[i].getCurrentHeight();

					// The clip keeps each row inside its own horizontal slice.
					graphics.setClip(0, top, width, n);

					rows[i].paint(graphics, rows[i].offsetX, top);

					top += n;
				}
			}

			graphics.setClip(null);

			valid = true;
		}

		return buffer;
	}

	@Override
	public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
		// Returning false tells AWT that this observer needs no further updates for the image.
		return false;
	}
}
