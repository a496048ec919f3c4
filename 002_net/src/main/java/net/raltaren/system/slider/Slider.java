package net.raltaren.system.slider;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import net.raltaren.system.AppearanceFactory;
import net.raltaren.system.FadeTask;
import net.raltaren.system.FurnitureModule;
import net.raltaren.system.HudCanvas;
import net.raltaren.system.System180;

/**
 * Base class for sliders. Sliders have named sections, that can display a
 * title and spots, which show options or set values.
 */
public class Slider implements ImageObserver {

	public String caption;
	int width = 300;
	String[] commands;
	String[] titles;
	String[] keys;
	protected Insets margin = new Insets(28, 0, 24, 0);
	protected boolean painted = false;
	protected String title;
	protected String typeKey = "SLIDER";
	protected static Font smallFont = new Font(null, Font.PLAIN, 11);
	protected static Font bodyFont = new Font(null, Font.PLAIN, 12);
	protected static Font titleFont = new Font(null, Font.BOLD, 13);
	protected static Font labelFont = new Font(null, Font.PLAIN, 13);
	protected static final Color panelColor = new Color(0.24f, 0.24f, 0.24f,
			0.75f);
	protected static Color textColor = new Color(1.00f, 1.00f, 1.00f, 1.00f);
	protected static Color dimColor = new Color(1.00f, 1.00f, 1.00f, 0.20f);
	Color lightColor = new Color(0.76f, 0.76f, 0.76f, 1);
	Color outlineColor = new Color(0.70f, 0.70f, 0.70f, 1);
	Color darkColor = new Color(0.30f, 0.30f, 0.30f, 1);
	Color selectColor = new Color(1.0f, 0.78f, 0.0f, 1);
	protected Section[] sections;
	protected int bottomGap = 2;
	Point location;
	ResourceBundle bundle;
	int scale = 1;
	boolean fastMode;
	Rectangle closeRect;
	boolean expanded = false;
	FurnitureModule host;
	Timer timer;
	int spacing;
	/**
	 * Starts at the header height taken from the unscaled margin; setScale does not update it.
	 */
	private int visibleHeight = margin.top;

	/**
	 * Constructor, creates a new slider. A slider is a series of submenus, each
	 * containing options or value-controllers.
	 */
	public Slider(Point p) {
		location = p;
		fastMode = HudCanvas.getUseTooltipColor();
		bundle = ResourceBundle.getBundle("UI8", Locale.getDefault());
		closeRect = new Rectangle(4, 4, 13, 13);
		// Each slider owns a java.util.Timer, which starts its own daemon thread, so it does not keep
		// the program from exiting.
		timer = new Timer(true);
	}

	/**
	 * Sets the scale factor, applied to fonts and margins
	 */
	public void setScale(int s) {
		int oldScale = scale;
		scale = s;
		smallFont = new Font(null, Font.PLAIN, 11 * s);
		bodyFont = new Font(null, Font.PLAIN, 12 * s);
		titleFont = new Font(null, Font.BOLD, 13 * s);
		labelFont = new Font(null, Font.PLAIN, 13 * s);
		// Rescales the current margins from the previous scale, so repeating a scale keeps them.
		// The fonts are static and change for every slider.
		margin = new Insets(margin.top / oldScale * s, margin.left / oldScale * s,
				margin.bottom / oldScale * s, margin.right / oldScale * s);
	}

	/**
	 * Concatenates the state of every section whose command starts with the identifier, with no
	 * separator between them; an empty identifier matches all sections.
	 */
	public String encodeState(String identifier) {
		Section sec;
		StringBuilder str = new StringBuilder();
		if (sections != null) {
			for (int i = 0; i < sections.length; i++) {
				sec = sections[i];
				if (sec.cmd.startsWith(identifier)) {
					// For Option, encode only selected option
					if (sec.selectedIndex != -1) {
						// The option is written through getCmd, so a CommentSpot showing its
						// comment writes the comment, while the list below always uses the raw
						// command.
						str.append(sec.spots[sec.selectedIndex].getCmd());
					}
					// Writes ":X", then the commands of all selected spots, then pads with "0" up
					// to five list entries. For example, option "AB" with selected spots "C1" and
					// "C2" encodes as "AB:XC1C2000"; five or more selected spots add no padding.
					str.append(":X");
					// add all selected values
					int c = 1;
					for (int j = 0; j < sec.spots.length; j++) {
						if (sec.spots[j].selected) {
							str.append(sec.spots[j].cmd);
							c++;
						}
					}
					// pad end
					for (int j = c; j < 6; j++) {
						str.append("0");
					}
				}
			}
		}
		return str.toString();
	}

	/**
	 * Returns an array of the command codes in this Slider.
	 * 
	 * @return an array of command codes.
	 */
	public String[] getCommands() {
		return commands;
	}

	/**
	 * Sets the array of commands for this Slider. Commands define the available
	 * submenus in this slider.
	 * 
	 * @param cmds
	 *            The array of commands for this Slider.
	 */
	public void setCommands(String[] cmds, String[] keys, String[] titles) {
		initSections(cmds);
	}

	/**
	 * Initializes all sections in this slider according to the specified
	 * commands. In this slider, sections represent submenus that contain options
	 * or controls for values.
	 * 
	 * @param cmds
	 *            The commands for the slider's sections.
	 * @see Section
	 */
	public void initSections(String[] cmds) {
		painted = false;
		commands = cmds;
		sections = new Section[cmds.length];
		for (int i = 0; i < cmds.length; i++) {
			sections[i] = createSection(cmds[i]);
		}
	}

	public void bind(FurnitureModule e, int face, String[] cmds) {
		// empty in the base slider
	}

	public boolean setSpotState(String identifier, String cmd, boolean on) {
		boolean update = false;
		for (int i = 0; i < sections.length; i++) {
			if (sections[i].cmd.startsWith(identifier)) {
				// A null command deselects the first spot and returns false, and an empty command
				// sets the first spot to on. In both cases a section without spots throws
				// ArrayIndexOutOfBoundsException.
				if (cmd == null) {
					// option: deselect
					sections[i].spots[0].select(false);
				} else if (cmd.length() != 0) {
					// checkbox: select single option
					for (int j = 0; j < sections[i].spots.length; j++) {
						if (sections[i].spots[j].cmd.equals(cmd)) {
							sections[i].spots[j].select(on);
							update = true;
							break;
						}
					}
				} else {
					// select Options cmd
					sections[i].spots[0].select(on);
					update = true;
				}
				// Only the first section whose command starts with the identifier is touched.
				break;
			}
		}
		if (update) {
			painted = false;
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
			if (sections[i].cmd.startsWith(sectionCmd)) {
				sections[i].applyCommands(str);
				break;
			}
		}
	}

	public void setSpotValue(String identifier, String cmd) {
		if (cmd==null || cmd.length() < 3)
			return;
		if (sections != null) {
			for (int i = 0; i < sections.length; i++) {
				if (sections[i].cmd.startsWith(identifier)) {
					// first three chars of cmd string are used as sourceIdentifier
					String id = cmd.substring(0, 3);
					// The first three characters choose which spot to replace. For an OptionSpot,
					// setCmd also reparses its options and resets the choice to the first.
					for (int j = 0; j < sections[i].spots.length; j++)
						if (sections[i].spots[j].cmd.startsWith(id)) {
							sections[i].spots[j].setCmd(cmd);
							return;
						}
					// Stops at the first matching section even when no spot in it matched.
					return;
				}
			}
		}
	}

	public boolean handleCommand(String cmd){
		return false;
	}
	
	/**
	 * Sets the Slider's painted behaviour.
	 * 
	 * @param b
	 *            The painted status to set.
	 */
	public void setPainted(boolean b) {
		painted = b;
	}

	/**
	 * Sets the Slider's expanded behaviour.
	 * 
	 * @param b
	 *            Whether the slider is expanded or not.
	 */
	public void setExpanded(boolean b) {
		expanded = b;
	}

	/**
	 * Determines the Slider's visible height.
	 * 
	 * @return The Slider's visible height.
	 */
	public int getVisibleHeight() {
		return visibleHeight;
	}

	/**
	 * Sets the Slider's visible height.
	 * 
	 * @param i
	 *            The visible height of the slider.
	 */
	public void setVisibleHeight(int i) {
		visibleHeight = i;
	}

	/**
	 * Collapses every expanded section.
	 */
	public void refreshSections() {
		for (int i = 0; i < sections.length; i++) {
			if (sections[i].isExpanded()) {
				sections[i].toggle();
			}
		}
	}

	public boolean expand(boolean b, boolean animated) {
		// animation is disabled
		animated = false;
		boolean update = false;
		if (expanded != b) {
			if (animated) {
				if (b) {
					animateHeight(margin.top, computeHeight());
				} else {
					animateHeight(computeHeight(), margin.top);
				}
			} else {
				update = true;
				if (b) {
					setVisibleHeight(computeHeight());
				} else {
					setVisibleHeight(margin.top);
				}
				expanded = b;
				painted = false;
				onChanged();
			}
		}
		// True only when the expanded state actually changed.
		return update;
	}

	/**
	 * Smoothly animates the change in height of a slider
	 * 
	 * @param from
	 *            The start height of the slider.
	 * @param to
	 *            The end height of the slider.
	 */
	public void animateHeight(int from, int to) {
		FadeTask task = new FadeTask(this, from, to, 200);
		// Starts at once and repeats every 10 ms.
		timer.schedule(task, 0L, 10L);
	}

	/**
	 * Method to be called when something in the slider has changed. Placeholder.
	 */
	public void onChanged() {
	}

	/**
	 * Marks the slider for repainting if a section starts with the first two
	 * characters of the given command.
	 * 
	 * @param cmd
	 *            The command whose section should be repainted.
	 * @see Section
	 */
	public void invalidate(String cmd) {
		for (int i = 0; i < sections.length; i++) {
			// A command shorter than two characters throws StringIndexOutOfBoundsException.
			if (sections[i].cmd.startsWith(cmd.substring(0, 2))) {
				painted = false;
			}
		}
	}

	/**
	 * Creates a section for the given command.
	 * 
	 * @param cmd
	 *            The command to instantiate the section with.
	 * @return The created section.
	 * @see Section
	 */
	protected Section createSection(String cmd) {
		return new Section(cmd);
	}

	public Point getLocation() {
		return location;
	}

	public void setLocation(Point p) {
		location = p;
	}

	public Rectangle getBounds() {
		return new Rectangle(location.x, location.y, width, getVisibleHeight());
	}

	protected int computeHeight() {
		// Adds the margins to each section's current height. For example, margins 28 and 24 with
		// three collapsed 22 px sections give 118.
		int height = margin.top + margin.bottom;
		if (sections != null) {
			for (int i = 0; i < sections.length; i++) {
				if (sections[i] != null) {
					height += sections[i].getHeight();
				}
			}
		}
		return height;

	}

	public boolean handleClick(int mx, int my) {
		Rectangle rect = getBounds();
		// Clicks below the visible height are not consumed. The header strip toggles expansion,
		// and any other click inside is consumed without action.
		if (my >= rect.height) {
			return false;
		}
		if (my < margin.top) {
			expand(!expanded, true);
			return true;
		}
		return true;
	}

	public boolean handleDrag(int mx, int my) {
		boolean update = false;
		return update;
	}

	public boolean handleRelease(int mx, int my) {
		return false;
	}

	/**
	 * Paints the Slider.
	 * 
	 * @param x
	 *            x-coordinate of painting origin.
	 * @param y
	 *            y-coordinate of painting origin.
	 */
	public void paint(Graphics2D g2d, int x, int y) {
		// Paint the background for the entire Slider
		Rectangle r = getBounds();
		g2d.setColor(panelColor);
		// bottomGap trims the background so the panel stops short of the full height.
		g2d.fillRoundRect(x * scale, y * scale, r.width * scale,
				(r.height - bottomGap) * scale, 12 * scale, 12 * scale);
		if (title != null) {
			g2d.setColor(textColor);
			g2d.setFont(new Font(null, Font.PLAIN, 13 * scale));
			g2d.drawString(title, (x + 20) * scale, (y + 16) * scale);
		}
		// The y cursor stays unscaled and only the drawing coordinates are multiplied by scale.
		// Sections that would start at or below maxy are not painted.
		int maxy = y + r.height - margin.bottom;
		y += margin.top;
		int sectionHeight = 0;

		if (sections != null) {
			for (int i = 0; i < sections.length && y < maxy; i++) {
				if (sections[i] != null) {
					// calculate height for this section
					sectionHeight = sections[i].getHeight();
					// paint the section content
					sections[i].paintContent(g2d, sections[i].offsetX * scale,
							y * scale);
					y += sectionHeight;
				}
			}
		}
		painted = true;
	}

	class Section {
		String label;
		Timer timer;
		String cmd;
		boolean expanded;
		protected BufferedImage icon;
		int width = 300;
		int fullWidth = width;
		int collapsedHeight = 22;
		int expandedHeight = 200;
		int offsetX = 0;
		int height = collapsedHeight;

		int cellWidth = 40;
		int spotSize = 40;
		int rowStep = spotSize + 8;
		int extra = 122;

		Spot[] spots = new Spot[0];
		int selectedIndex = -1;
		int lastIndex = -1;

		Section() {
		}

		Section(String cmd) {
			this.cmd = cmd;
			init();
		}

		protected void init() {
			// placeholder for subclasses
		}

		public String getSelectedCommands() {
			StringBuilder str = new StringBuilder();
			for (int i = 0; i < spots.length; i++) {
				if (spots[i].selected) {
					str.append(spots[i].getCmd());
					str.append(':');
				}
			}
			return str.toString();
		}

		public void selectSpot(int idx) {
			String code = spots[idx].cmd;
			// Spots are grouped by the first three characters of their command, and commands of
			// three characters or fewer change nothing. The flags are set directly, bypassing
			// subclass select and leaving selectedIndex untouched.
			if ( code!=null && code.length() > 3) {
				String id = code.substring(0, 3);
				for (Spot s : spots) {
					if (s.cmd.startsWith(id)) {
						// idx was used as an array position above, so a spot's index must equal
						// its position in spots.
						s.selected = s.index == idx;
					}
				}
				painted = false;
			}
		}

		public void applyCommands(String str) {
			boolean update = false;
			// Splits on ':' to read the format written by getSelectedCommands; split drops the
			// trailing empty token. Spots not listed keep their state.
			String[] cmds = str.split(":");
			for (int i = 0; i < cmds.length; i++) {
				for (int j = 0; j < spots.length; j++) {
					if (spots[j].cmd.equals(cmds[i]) && !spots[j].selected) {
						// Goes through each spot's own select, skipping spots that are already
						// selected so they are kept.
						spots[j].select(true);
						painted = false;
					}
				}
			}
		}

		public void paintContent(Graphics2D g2d, int x, int y) {
		}

		public boolean isExpanded() {
			return expanded;
		}

		public void onTap() {
		}

		protected void toggle() {
			// Sections with equal collapsed and expanded heights never toggle.
			if (collapsedHeight == expandedHeight) {
				return;// can not expand
			}

			boolean expand = !expanded;
			expanded = expand;
			int dh = 0;
			if (expand) {
				// expands the section
				dh = expandedHeight;
				// The section height must change before computeHeight, which sums the section
				// heights.
				setHeight(dh);
				setVisibleHeight(computeHeight());
			} else {
				dh = collapsedHeight;
				setHeight(dh);
				setVisibleHeight(computeHeight());
			}
			painted = false;
		}

		protected int getHeight() {
			return height;
		}

		protected void setHeight(int h) {
			height = h;
		}

		class Spot {
			Rectangle bounds;
			String cmd;
			int index;
			boolean clearable = false;
			boolean selectable = true;
			boolean enabled = true;
			boolean selected;
			boolean filled;
			String title = null;

			public Spot(Rectangle b, String cmd, int idx) {
				bounds = b;
				this.cmd = cmd;
				index = idx;
			}

			public Spot(Rectangle b, String cmd, int idx, boolean drawBg) {
				bounds = b;
				this.cmd = cmd;
				index = idx;
				filled = drawBg;
			}

			public void setSelected(boolean b) {
				selected = b;
			}

			public String getCmd() {
				return cmd;
			}

			public void setCmd(String s) {
				cmd = s;
			}

			public void setEnabled(boolean b) {
				enabled = b;
			}

			public void setTitle(String s) {
				title = s;
			}

			public boolean hitTest(int mx, int my) {
				// whether mouse clicked in bounds of this spot
				boolean hit = bounds.contains(mx, my);
				if (hit) {
					select(hit);
				}
				return hit;
			}

			public void select(boolean on) {
				// select or deselect
				if (selected != on) {
					selected = on;
					painted = false;
				}
			}

			public void paint(Graphics2D g2d, int x, int y) {
				paintFrame(g2d, x, y, true);
			}

			protected void paintFrame(Graphics2D g2d, int x, int y, boolean draw) {
				if (selected) {
					// create a frame
					Stroke origStroke = g2d.getStroke();
					g2d.setStroke(new BasicStroke(2));
					g2d.setColor(selectColor);
					// The selection frame is drawn one pixel outside the bounds with a 2 px
					// stroke, and the previous stroke is restored afterwards.
					g2d.drawRoundRect(x + bounds.x - 1, y + bounds.y - 1,
							bounds.width + 1, bounds.height + 1, 6, 6);
					g2d.setStroke(origStroke);
				} else if (draw) {
					g2d.setColor(outlineColor);
					g2d.drawRoundRect(x + bounds.x, y + bounds.y, bounds.width,
							bounds.height, 6, 6);
				}
			}
		}

		class IconSpot extends Spot {

			public IconSpot(Rectangle b, String cmd, int idx) {
				super(b, cmd, idx);
			}

			public IconSpot(Rectangle b, String cmd, int idx, boolean drawBg) {
				super(b, cmd, idx, drawBg);
			}

			@Override
			public void select(boolean on) {
				if (selected != on) {
					selected = on;
					if (on) {
						// Keeps one selected spot per section through selectedIndex, which must be
						// an array position. Deselecting does not reset it to -1.
						if (selectedIndex != -1 && selectedIndex != index) {
							spots[selectedIndex].select(false);
						}
						selectedIndex = index;
					}
					painted = false;
				}
			}

			@Override
			public void paint(Graphics2D g2d, int x, int y) {
				if (filled) {
					g2d.setColor(Color.white);
					g2d.fillRoundRect(x + bounds.x, y + bounds.y, bounds.width,
							bounds.height, 6, 6);
				}
				String path = cmd + ".png";
				Image img = System180.loadImage( path, true);
				if (img != null) { // draw image in center
					g2d.drawImage(img, x + bounds.x + (bounds.width - img.getWidth(null)) / 2,
							y + bounds.y + (bounds.height - img.getHeight(null)) / 2, null);
				}
				paintFrame(g2d, x, y, true);
			}
		}

		class CheckSpot extends Spot {
			boolean showLabel = false;;

			public CheckSpot(Rectangle b, String cmd, int idx,
					boolean clearable, boolean selectable) {
				super(b, cmd, idx);
				this.clearable = clearable;
				this.selectable = selectable;
			}

			@Override
			public void select(boolean on) {
				// A tap on a selected spot clears it only when clearable. An unselected selectable
				// spot becomes the only selected one in its group; otherwise it is just marked
				// selected.
				if (on) {
					if (selected) {
						if (clearable) {
							selected = false;
							painted = false;
						}
					} else if (selectable) {
						selectSpot(index);
					} else {
						selected = true;
					}
				} else if (selected && clearable) {
					selected = false;
					painted = false;
				}
			}

			@Override
			public void paint(Graphics2D g2d, int x, int y) {
				if (showLabel) {
					g2d.setColor(textColor);
					g2d.setFont(smallFont);
					x += bounds.x;
					y += bounds.y - 2;
					g2d.drawRect(x, y, bounds.width, bounds.height);
					// draw label
					String s = "SLIDER.OPTION.X" + cmd;
					try {
						// A missing resource key leaves the key itself as the label.
						s = bundle.getString(s);
					} catch (MissingResourceException e) {
					}
					g2d.drawString(s, x + 28, y + 11);
					if (selected) {// cross out
						g2d.drawLine(x, y, x + bounds.width, y + bounds.height);
						g2d.drawLine(x, y + bounds.height, x + bounds.width, y);
					}
				} else {
					// draw image
					String path = cmd + ".png";
					Image img = System180.loadImage( path, true);
					if (img != null) {
						g2d.drawImage(img, x + bounds.x, y + bounds.y, null);
					}
					paintFrame(g2d, x, y, true);
				}
			}
		}

		class CharSpot extends Spot {
			char[] chars;
			int minX, maxX;
			float step = 0;
			Rectangle valueBox;
			Rectangle thumb;
			String value;
			int mode;
			int charIndex = 0;

			public CharSpot(Rectangle b, String cmd, int idx, int mode) {
				super(b, cmd, idx);
				this.mode = mode;
				// Value boxes sit 50 px apart by spot index, while the thumb always starts at the
				// spot's left edge.
				valueBox = new Rectangle(b.x + idx * 50, b.y, 40, 40);
				thumb = new Rectangle(b.x, b.y + 45, 30, 30);
				minX = b.x;
				maxX = b.x + b.width - thumb.width;
				step = maxX - minX;
				// Mode 7 offers A to Z, digits and a space; mode 3 offers digits and a space; any
				// other mode offers digits only. The value starts at the first character.
				if (mode == 7) {
					chars = new char[] { 'A', 'B', 'C', 'D', 'E', 'F', 'G',
							'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q',
							'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0',
							'1', '2', '3', '4', '5', '6', '7', '8', '9', ' ' };
				} else if (mode == 3) {
					chars = new char[] { '0', '1', '2', '3', '4', '5', '6',
							'7', '8', '9', ' ' };
				} else {
					chars = new char[] { '0', '1', '2', '3', '4', '5', '6',
							'7', '8', '9' };
				}
				value = String.valueOf(chars[charIndex]);
			}

			@Override
			public boolean hitTest(int mx, int my) {
				boolean hit = valueBox.contains(mx, my);

				if (hit) {
					select(hit);
				}
				// The thumb only counts as a hit while the spot is selected. Hitting it does not
				// call select, so dragging never advances the character.
				if (!hit && selected) {
					hit = thumb.contains(mx, my);
				}
				return hit;
			}

			public boolean hitThumb(int mx, int my) {
				boolean hit = thumb.contains(mx, my);
				return hit;
			}

			public String getValue() {
				return value;
			}

			@Override
			public void select(boolean on) {
				// A first tap selects the spot and, when selectable, clears the other spots of its
				// group. Each further tap on an already selected spot advances one character.
				if (selected != on) {
					// select or deselect
					selected = on;
					if (selectable && on) {
						selectSpot(index);
					}
					painted = false;
				} else if (selected) {
					// advance to the next character
					setCharIndex(charIndex + 1);
				}
			}

			public void setCharIndex(int val) {
				if (val < chars.length ) {
					charIndex = val;
					value = String.valueOf(chars[charIndex]);
					float spacing = chars.length > 1 ? (float) (maxX - minX)
							/ (chars.length - 1) : 0;
					// Spaces the thumb evenly along the track from minX. With a 300 px track and
					// 11 characters, each step is 30 px, so index 10 puts thumb.x at minX + 300.
					// Indexes at or past the end are ignored, so repeated taps stop at the last
					// character.
					thumb.x = Math.round(val * spacing) + minX;
				}
			}

			public void setChar(char c) {
				for (int i = 0; i < chars.length; i++) {
					if (c == chars[i]) {
						setCharIndex(i);
						return;
					}
				}
			}

			public void moveThumb(int dx) {
				float spacing = (float) chars.length / step;
				int x = thumb.x + dx;
				x = Math.max(minX, Math.min(maxX, x));
				thumb.x = x;
				// The clamped position maps over the full track. At the right end, (x - minX)
				// equals step and gives chars.length, which the next line pulls back to the last
				// index. With 10 characters on a 300 px track, the middle gives round(150 * 10 /
				// 300) = 5.
				int val = Math.round((x - minX) * spacing);
				val = Math.min(val, chars.length - 1);
				if (val != charIndex) {
					charIndex = val;
					value = String.valueOf(chars[charIndex]);
				}
			}

			public boolean hitEdge(int mx, int my) {
				boolean hit = false;
				return hit;
			}

			@Override
			public void paint(Graphics2D g2d, int x, int y) {
				g2d.setColor(enabled ? textColor : dimColor);
				g2d.setFont(new Font(null, Font.BOLD, 16));
				FontMetrics mets = g2d.getFontMetrics();
				int w = mets.stringWidth(value);
				g2d.setColor(enabled ? Color.white : dimColor);
				g2d.drawString(value, x + valueBox.x + (valueBox.width - w)
						* 0.5f, y + valueBox.y + (valueBox.height + 8) * 0.5f);
				if (selected) {
					int ws = Math.round(thumb.width / 2f);
					int yl = y + valueBox.y + 60;
					g2d.drawLine(x + bounds.x + ws, yl,
							x + bounds.x + bounds.width - ws, yl);
					// draw moving handle
					g2d.fillOval(x + thumb.x + thumb.width / 2 - 6, yl - 6, 12,
							12);
					// create a frame
					Stroke origStroke = g2d.getStroke();
					g2d.setStroke(new BasicStroke(2));
					g2d.setColor(selectColor);
					g2d.drawRoundRect(x + valueBox.x - 1, y + valueBox.y - 1,
							valueBox.width + 1, valueBox.height + 1, 6, 6);
					g2d.setStroke(origStroke);
				} else {
					g2d.setColor(enabled ? Color.white : dimColor);
					g2d.drawRoundRect(x + valueBox.x, y + valueBox.y, 38, 38,
							6, 6);
				}
			}
		}

		class OptionSpot extends Spot {
			int slot;
			String[] options;
			int anchor;
			int optionIndex = 0;
			Rectangle thumb;
			Rectangle[] slots;
			int gap = 12;
			boolean atLeft, atRight;
			Timer animTimer;
			volatile int scrollX;

			public OptionSpot(Rectangle b, String cmd, int idx) {
				super(b, cmd, idx);
				thumb = new Rectangle(b.x, b.y + 20, 38, 38);
				// thumb must exist before setCmd, which sizes the slots from it.
				setCmd(cmd);
			}

			@Override
			public void setTitle(String s) {
				title = s;
			}

			public int getIndex() {
				return optionIndex;
			}

			public String getLabel() {
				// Pads to three characters with zeros, so "5" becomes "005"; spaces inside the
				// option also become zeros.
				return String.format("%3s", options[optionIndex]).replace(' ', '0');

			}

			public void scrollBy(int dx) {
				// scroll thumb and widget smoothly
				int min = bounds.x;
				int maxS = bounds.x + bounds.width;
				int maxW = bounds.x + (slots.length - 1) * (thumb.width + gap)
						+ thumb.width;
				// The thumb can move up to the nearer of the spot's right edge and the last slot's
				// right edge. At x 0 with width 200 and six slots, maxW is 5 * 50 + 38 = 288, so
				// max is 200 - 38 = 162.
				int max = Math.min(maxS, maxW) - thumb.width;
				int val = thumb.x + dx;
				if (atLeft && dx < 0) {
					atLeft = false;
					cancelAnim();
				}
				if (atRight && dx > 0) {
					atRight = false;
					cancelAnim();
				}
				if (val > max) {
					val = max;
					// right wall reached
					if (!atLeft && maxW > bounds.width) {
						// With content wider than the spot, reaching the right wall scrolls the
						// strip left by the overflow, here 200 - 288 = -88. The atLeft flag stops
						// this from restarting until the drag reverses.
						scrollTo(bounds.x + bounds.width - maxW, true);
					}
				} else if (val < min) {
					val = min;
					// left wall reached
					if (!atRight && maxW > bounds.width) {
						snapRight(0, true);
					}
				}
				thumb.x = val;
			}

			@Override
			public boolean hitTest(int mx, int my) {
				boolean hit = false;
				for (int i = 0; i < slots.length; i++) {
					// Slots hold unscrolled positions, so the mouse x is shifted back by scrollX.
					if (slots[i].contains(mx - scrollX, my)) {
						hit = true;
						optionIndex = i;
						break;
					}
				}
				if (hit) {
					select(hit);
				}
				return hit;
			}

			public boolean hitThumb(int mx, int my) {
				boolean hit = thumb.contains(mx, my);
				if (hit) {
					select(hit);
				}
				return hit;
			}

			public boolean snapToSlot(int mx, int my) {
				boolean hit = false;
				// Moving right picks the rightmost slot whose left edge lies left of the thumb
				// centre. Moving left picks the first slot whose centre lies right of the thumb's
				// left edge.
				if (thumb.x > slots[optionIndex].x + scrollX) {
					for (int i = slots.length - 1; i >= 0; i--) {
						if (thumb.x + thumb.width / 2 > slots[i].x + scrollX) {
							hit = true;
							optionIndex = i;
							break;
						}
					}
				} else if (thumb.x < slots[optionIndex].x + scrollX) {
					for (int i = 0; i < slots.length; i++) {
						if (thumb.x < slots[i].x + scrollX + thumb.width / 2) {
							hit = true;
							optionIndex = i;
							break;
						}
					}
				}
				// Always snaps the thumb onto the current slot, even when no new slot was found.
				select(true);
				return hit;
			}

			@Override
			public void select(boolean on) {
				if (on) {
					thumb.x = slots[optionIndex].x + scrollX;
				}
				painted = false;
			}

			public String getCode() {
				return "TXB" + getLabel();
			}

			@Override
			public void setCmd(String cmd) {
				this.cmd = cmd;
				// Options are separated by '&'. Each token loses its first three characters and
				// all underscores, so "abc1_2&abc5" gives options "12" and "5"; a token shorter
				// than three characters throws.
				String[] tokens = cmd.split("&");
				int n = tokens.length;
				options = new String[n];
				slots = new Rectangle[n];
				// Slots are laid out unscrolled, thumb.width + gap = 50 px apart, starting at the
				// spot's left edge.
				for (int i = 0; i < n; i++) {
					// parse sliderCmd string
					options[i] = tokens[i].substring(3).replace("_", "");
					// create a slot for each option
					slots[i] = new Rectangle(bounds.x + i
							* (thumb.width + gap), thumb.y, thumb.width,
							thumb.width);// slot as wide as thumb
				}
				scrollX = 0;
				optionIndex = 0;
				select(true);
			}

			@Override
			public void paint(Graphics2D g2d, int x, int y) {
				Shape org = g2d.getClip();
				g2d.setFont(new Font(null, Font.BOLD, 12));
				int yl;
				yl = y + bounds.y + thumb.height / 2;

				g2d.setColor(enabled ? textColor : dimColor);
				FontMetrics mets = g2d.getFontMetrics();
				if (title != null) {
					g2d.drawString(title, x + bounds.x, y + bounds.y + 12);
				}
				// option text
				g2d.setFont(new Font(null, Font.BOLD, 14));
				mets = g2d.getFontMetrics();
				// Expects the current clip to be a Rectangle2D. Options outside the spot are
				// clipped away, and the clip is restored at the end.
				g2d.setClip(((Rectangle2D) org).createIntersection(new Rectangle(x
						+ bounds.x - 1, y + bounds.y, bounds.width + 2,
						bounds.height)));
				// draw options
				for (int i = 0; i < options.length; i++) {
					int w = mets.stringWidth(options[i]);
					int xg = x + bounds.x + scrollX + i * (thumb.width + gap);
					g2d.setColor(enabled ? Color.white : dimColor);
					g2d.drawString(options[i], xg + (thumb.width - w) * 0.5f,
							y + thumb.y + (thumb.height + 8) * 0.5f);
					g2d.setColor(outlineColor);
					g2d.drawRoundRect(xg, (int) (y + slots[i].y),
							slots[i].width, slots[i].height, 6, 6);
				}
				// create a frame
				Stroke origStroke = g2d.getStroke();
				g2d.setStroke(new BasicStroke(2));
				g2d.setColor(enabled ? selectColor : dimColor);
				g2d.drawRoundRect(x + thumb.x, y + thumb.y, thumb.width,
						thumb.height, 6, 6);
				g2d.setStroke(origStroke);
				g2d.setClip(org);
			}

			protected void scrollTo(int val, boolean dir) {
				atLeft = true;
				animateTo(val, dir);
			}

			protected void snapRight(int val, boolean dir) {
				atRight = true;
				animateTo(val, dir);
			}

			protected synchronized void cancelAnim() {
				if (animTimer != null) {
					animTimer.cancel();
				}
			}

			public synchronized void animateTo(int val, boolean animated) {
				if (val != scrollX) {
					if (animTimer != null) {
						animTimer.cancel();
					}
					if (animated) {
						// A cancelled java.util.Timer cannot schedule again, so each animation
						// gets a new Timer after the old one is cancelled.
						animTimer = new Timer();
						animTimer.schedule(new ScrollTask(val, 200), 10L, 40L);
					} else {
						scrollX = val;
						painted = false;
					}

				}
			}

			private class ScrollTask extends TimerTask {
				int startX;
				int endX;
				float step;
				Timer owner = animTimer;

				ScrollTask(int endValue, int duration) {
					startX = scrollX;
					endX = endValue;
					// Steps shrink near the target: a distance of 10 moves 5 px per tick, 100
					// moves 8, and distances up to 8 move at least 1.
					int dx = Math.abs(endValue - startX);
					// compress step when element is near
					if (dx > 8) {
						dx = Math.min((int) (dx / 2), 8);
					} else
						dx = Math.max(dx, 1);
					step = (endValue > startX ? (float) dx : -dx);
				}

				@Override
				public void run() {
					synchronized (OptionSpot.this) {
						if (animTimer != owner) {
							cancel();
							return;
						}
						int x = Math.round(scrollX + step);
						// Reaching or overshooting the end sets scrollX exactly to it and stops the
						// timer. This runs on the timer's thread.
						if ((startX < endX && x >= endX) | (startX > endX
								&& x <= endX)) {
							scrollX = endX;
							owner.cancel();
							animTimer = null;
						} else {
							scrollX = x;
						}
						painted = false;
					}
					AppearanceFactory.requestRepaint(0);
				}
			}
		}

		class KnobSpot extends Spot {
			int value;

			public KnobSpot(Rectangle b, String cmd, int idx) {
				super(b, cmd, idx);
			}

			public int getValue() {
				return value;
			}

			public void setOffset(int dx) {
				bounds.x = dx;
				float f = 0.3803419f;
				// Maps the x offset linearly and truncates toward zero. For example dx 112 gives
				// (int)(100 * 0.3803419) + 10 = 48, and dx 12 gives 10.
				value = (int) ((dx - 12) * f) + 10;
				// The command is the low byte as two upper-case hex digits, so 48 becomes "30" and
				// 10 becomes "0A". Values outside 0 to 255 wrap, so -1 becomes "FF".
				cmd = String.format("%02X", value & 0xFF);
			}

			@Override
			public void select(boolean on) {
				if (selected != on) {
					selected = on;
					if (on) {
						if (selectedIndex != -1 && selectedIndex != index) {
							spots[selectedIndex].select(false);
						}
						selectedIndex = index;
					}
					painted = false;
				}
			}

			@Override
			public void paint(Graphics2D g2d, int x, int y) {
				// A command beginning with '*' must also contain a closing '*'; "*AB*" shows as
				// "AB".
				g2d.setColor(textColor);
				g2d.setFont(smallFont);
				// strip the enclosing '*' markers for display
				String s = cmd.startsWith("*") ? cmd.substring(1, cmd
						.lastIndexOf('*'))
						: cmd;
				FontMetrics mets = g2d.getFontMetrics();
				int width = mets.stringWidth(s);

				g2d.drawString(s, x + bounds.x
						+ (cellWidth - width) * 0.5f, y + bounds.y + 18);

				// Unselected knobs draw no outline.
				paintFrame(g2d, x, y, false);
			}
		}

		class CommentSpot extends Spot {
			boolean showComment = false;
			private String comment = null;

			public CommentSpot(Rectangle b, String cmd, String cmt,
					int idx) {
				super(b, cmd, idx);
				comment = cmt;
			}

			@Override
			public String getCmd() {
				if (showComment) {
					return comment;
				}
				return cmd;
			}

			@Override
			public void select(boolean on) {
				if (on) {
					if (selected) {
						// Tapping a selected spot switches between command and comment, which
						// changes both the encoded command and the image loaded.
						showComment = !showComment;
					} else if (selectable) {
						selectSpot(index);
					} else {
						selected = true;
					}
				}
			}

			@Override
			public void paint(Graphics2D g2d, int x, int y) {
				// draw image
				String path = getCmd() + ".png";
				Image img = System180.loadImage( path, true);
				if (img != null) { // draw image in center
					g2d.drawImage(img, x + bounds.x + (bounds.width - img.getWidth(null)) / 2,
							y + bounds.y + (bounds.height - img.getHeight(null)) / 2, null);
				}
				paintFrame(g2d, x, y, true);
			}
		}

	}

	@Override
	public boolean imageUpdate(Image img, int infoflags, int x, int y,
			int width, int height) {
		return false;
	}

}
