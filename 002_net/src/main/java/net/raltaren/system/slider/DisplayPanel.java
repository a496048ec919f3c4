/*
 * Draws rows of 40-pixel icon cells, starting expanded, and passes the code of a clicked cell to
 * ListenerManager.setDisplayMode. paint adds the localized name of the first row's selected code
 * beside the title, falling back to the raw code when no resource exists.
 */
package net.raltaren.system.slider;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;

import net.raltaren.system.ListenerManager;

public class DisplayPanel extends Slider implements ImageObserver {

	public DisplayPanel(Point loc) { 
		super(loc); 
		keyBase = "SLIDER.DISPLAY";
		try { title = Editable.getString(keyBase + ".TITLE"); } catch (java.util.MissingResourceException e) { }
	}

	public void initSections(String cmds[]) {
		super.initSections(cmds);
		// The visible height is set to the full computed height before the panel is marked
		// expanded.
		setVisibleHeight( computeHeight() );
		expanded = true;
	}
	
	protected IconSection createSection(String cmd) { return new IconSection(cmd); }

	public boolean handleClick(int x, int y) {
		if (y >= bounds().height) return false;
		y -= margin.top;
		for (int i=0; i<sections.length; i++) {
			int h = sections[i].getHeight();
			if (y < 0 || y > h) {
				y -= h;
				if (y < 0) break;
				continue;
			}
			StringBuilder cmd = new StringBuilder();
			for (int n=0; n<sections[i].spots.length; n++) {
				// x is tested without any row offset. A click above the first row makes y
				// negative, which ends the search with no command.
				if (sections[i].spots[n].contains(x, y)) {
					cmd.append(sections[i].spots[n].code);
					break;
				}
			}
			String s = cmd.toString();
			if (s.length() > 0) ListenerManager.setDisplayMode(s);
			return true;
		}
		return true;
	}
	
	public void paint(Graphics2D g, int x, int y) {
		super.paint(g, x, y);
		if (sections[0].selectedIndex != -1) {
			// The title width is measured with the font in effect before smallFont is set, and the
			// mode name is drawn 22 pixels past it.
			int labelWidth = g.getFontMetrics().stringWidth(title);
			String s = sections[0].spots[sections[0].selectedIndex].code;
			try { s = Editable.getString(keyBase + "." + s); } catch (java.util.MissingResourceException e) { }
			g.setFont(smallFont);
			g.setColor(textColor);
			g.drawString(s, x+22+labelWidth, y+16);
		}
	}

	protected Slider.Section makeSection(String s) { return createSection(s); }

	class IconSection extends Section {

		IconSection(String s) { 
			cmd = s;
			cellWidth = 40;
			spotSize = 40;
			rowStep = 50;
			collapsedHeight = 0;
			init();
		}

		protected void init() {
			String args[] = cmd.split(":");
			spots = new IconSpot[args.length];
			// One 50-pixel line is reserved per seven parts plus one more: 6 parts give 50, while
			// 7 or 9 give 100. The '*' markers do not enter this count.
			extra = ((args.length / 7) + 1) * rowStep;
			expandedHeight = collapsedHeight + extra;
			height = expandedHeight;
			int x = 20;
			int y = collapsedHeight + 4;
			int n = 0;
			for (int i=0; i<args.length; i++) {
				if (args[i].startsWith("*")) {
					x = 20;
					y += rowStep;
					args[i] = args[i].substring(1);
				}
				spots[n] = new IconSpot(new Rectangle(x, y, cellWidth, spotSize), args[i], i, true);
				x += cellWidth + 12;
				n++;
			}
		}

		public void paintContent(Graphics2D g, int x, int y) {
			for (int i=0; i<spots.length; i++) {
				spots[i].paint(g, x, y);
			}
		}

	}
}
