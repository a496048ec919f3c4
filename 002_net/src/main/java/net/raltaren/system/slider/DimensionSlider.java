/*
 * Draws one horizontally scrollable row of 32-pixel knob cells per command string and turns clicks
 * into face commands sent through ListenerManager.applyFaceCommand. Clicking a row's selected cell
 * picks it up as a thumb. handleRelease then moves the thumb by the pointer's x change, clamps it
 * and scrolls the row at an edge, and handleDrag drops it on the cell under its centre and sends
 * that cell's command. thumbX, thumbY, selectedIndex and lastX carry this state between calls, and
 * rows scroll through their offsetX either at once or stepped by a java.util.Timer thread.
 */
package net.raltaren.system.slider;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;

import net.raltaren.system.ListenerManager;

public class DimensionSlider extends Slider implements ImageObserver {
	int thumbY = 0;
	int thumbX = 0;
	int startX = 0;
	int startY = 0;
	int lastX = 0;
	int selectedIndex = -1;
	boolean scrolledToEnd = false;
	boolean scrolledToStart = false;
	
	public DimensionSlider(Point loc) {
		super(loc);
		try { title = Editable.getString("SLIDER.DIM.TITLE"); } catch (java.util.MissingResourceException e) { }
	}
	
	protected Section createSection(String cmd) { return new Section(cmd); }
	
	public void onChanged() { 
		if (expanded) ListenerManager.refreshSliderFunction();
	}
	
	public void setCommands(String cmds[], String keys[], String labels[]) {
		painted = false;
		commands = cmds;
		this.keys = keys;
		this.labels = labels;
		sections = new Section[cmds.length];
		for (int i=0; i<cmds.length; i++) {
			sections[i] = createSection(cmds[i]);
			String s = labels[i];
			try { s = Editable.getString("SLIDER.DIM." + s ); } catch (java.util.MissingResourceException e) { }
			sections[i].label = s;
		}
	}
	
	/**
	 * Each float is printed and a trailing ".0" is cut off, so 2.0f becomes "2" and 2.5f stays
	 * "2.5". That text is compared with the part of each spot code after the last character 42.
	 * The first matching spot in each of the first three rows is selected, and rows with no match
	 * are left unchanged.
	 */
	public void selectDimensions(float w, float h, float d) {
		String [] r = {new String(""+w), new String(""+h), new String(""+d)};
		for (int i=0; i<r.length; i++) {
			if (r[i].endsWith(".0")) r[i] = r[i].substring(0,r[i].length()-2);
			for (int j=0; j<sections[i].spots.length; j++) {
				String s = sections[i].spots[j].code.substring(sections[i].spots[j].code.lastIndexOf(42)+1,sections[i].spots[j].code.length());
				if (s.equals(r[i])) {
					sections[i].spots[j].select(true);
					break;
				}
			}
		}
		centerSelections(false);
	}
	
	public void selectAllDimensions( float w, float h, float d, float r, float l, float m ) {
		String [] sT = {new String(""+w), new String(""+h), new String(""+d), new String(""+r), new String(""+l), new String(""+m)};
		
		for (int i=0; i<sections.length; i++) {
			if (sT[i].endsWith(".0")) sT[i] = sT[i].substring(0,sT[i].length()-2);
			for (int j=0; j<sections[i].spots.length; j++) {
				String s = sections[i].spots[j].code.substring(sections[i].spots[j].code.lastIndexOf(42)+1,sections[i].spots[j].code.length());
				if (s.equals(sT[i])) {
					sections[i].spots[j].select(true);
					break;
				}
			}
		}
		centerSelections(false);
	}
	
	public boolean handleClick(int x, int y) {
		lastX = x;
		if (y >= bounds().height) return false;
		if (y < margin.top) {
			if (expanded) ListenerManager.applyFaceCommand(0, "__");
			expand(!expanded, true);
			return true;
		}
		y -= margin.top;
		thumbY = margin.top;
		// Walks down the rows, subtracting each row's height from y and adding it to thumbY, so
		// thumbY ends at the top of the hit row; a y equal to the height still counts as inside.
		// With 52-pixel rows and y 70 below the margin, row 0 is skipped and row 1 is hit at y 18.
		for (int i=0; i<sections.length; i++) {
			int h = sections[i].getHeight();
			if (y < 0 || y > h) {
				thumbY += h;
				y -= h;
				if (y < 0) break;
				continue;
			}
			StringBuilder cmd = new StringBuilder();
			for (int n=0; n<sections[i].spots.length; n++) {
				int lastSelction = sections[i].selectedIndex;
				if (!sections[i].spots[n].contains(x-sections[i].offsetX, y)) continue;
				// Clicking the row's already selected spot picks it up as the thumb instead of
				// sending a command; any other spot sends keys[i] followed by its code.
				if (n == lastSelction) {
					selectedIndex = i;
					((Section)sections[i]).lastIndex = n;
					thumbX = sections[i].spots[n].position.x + sections[i].offsetX;
					thumbY += sections[i].spots[n].position.y;
				}
				else if (sections[i].spots[n] instanceof Slider.Section.KnobSpot) {
					cmd.append(keys[i]);
					cmd.append(sections[i].spots[n].code);
				}
				break;
			}
			String s = cmd.toString();
			if (s.length() > 0) ListenerManager.applyFaceCommand(0, s);
			return true;
		}
		return true;
		
	}
	
	public boolean handleDrag(int x, int y) {
		scrolledToEnd = false;
		scrolledToStart = false;
		if (selectedIndex == -1 || sections[selectedIndex].lastIndex == -1) {
			centerSelections(true);
			return false;
		}
		// The thumb's centre, 16 pixels into the 32-pixel cell, decides where it lands. The held
		// state is cleared before the search, so paint stops drawing the thumb.
		x = thumbX + 16;
		y = thumbY + 16; 
		painted = false;
		sections[selectedIndex].lastIndex = -1;
		selectedIndex = -1;
		y -= margin.top;
		thumbY = margin.top;
		for (int i=0; i<sections.length; i++) {
			int h = sections[i].getHeight();
			if (y < 0 || y > h) {
				thumbY += h;
				y -= h;
				if (y < 0) break;
				continue;
			}
			StringBuilder cmd = new StringBuilder();
			for (int n=0; n<sections[i].spots.length; n++) {
				if (!sections[i].spots[n].contains(x-sections[i].offsetX, y)) {
					continue;
				}
				if (sections[i].spots[n] instanceof Slider.Section.KnobSpot) {
					// Here the prefix comes from the row index, not from keys: rows 0, 1 and 2 get
					// W_, H_ and D_, and later rows get none.
					cmd.append(i == 0 ? "W_" : i == 1 ? "H_" : i == 2 ? "D_" : "");
					cmd.append(sections[i].spots[n].code);
				}
				centerSelections(true);
				break;
			}
			String s = cmd.toString();
			if (s.length() > 0) ListenerManager.applyFaceCommand(0, s);
			return true;
		}
		return true;
	}
	
	public boolean handleRelease(int x, int y) {
		// only while a thumb is being moved
		if (selectedIndex == -1 || sections[selectedIndex].lastIndex == -1) return false;
		int delta = x - lastX;
		if (delta != 0 && y > margin.top && y < bounds().height) {
			// update the thumb X value
			painted = false;
			int minX = 12;
			// minX matches the 12-pixel left padding of a row. A row of 10 cells is 10*32+24 = 344
			// wide, so maxX is min(300, 258) = 258.
			int maxX = Math.min(sections[selectedIndex].fullWidth - 44, 258);
			if (thumbX <= maxX && thumbX >= minX) { // if thumb is in region, then scroll only
				thumbX += delta;
				// stop scroll animation, if it scrolls in the opposite!! direction
				if (scrolledToEnd && delta < 0) {
					scrolledToEnd = false;
					((Section)sections[selectedIndex]).stopAnimation();
				}
				// stop scroll animation towards the start, if it moves the other way
				if (scrolledToStart && delta > 0) {
					scrolledToStart = false;
					((Section)sections[selectedIndex]).stopAnimation();
				}				
				// Reaching maxX clamps the thumb and, if the row is not yet at its end offset
				// width-fullWidth, scrolls it there; the start edge mirrors this with offset 0.
				if (thumbX > maxX) {
					thumbX = maxX;
					if (!scrolledToEnd && width > maxX && sections[selectedIndex].offsetX > width-sections[selectedIndex].fullWidth) {
						((Section)sections[selectedIndex]).scrollToEnd(true);
					}
				}
				else if (thumbX < minX) {
					thumbX = minX;
					if (!scrolledToStart && width > maxX && sections[selectedIndex].offsetX < 0) {
						((Section)sections[selectedIndex]).scrollToStart(true);
					}
				}
			}
			lastX = x;
			return true;
		}
		return false;
	}
	
	public void paint(Graphics2D g, int x, int y) {
		super.paint(g, x, y);
		if (selectedIndex != -1 && sections[selectedIndex].lastIndex != -1) {
			g.drawRoundRect(x + thumbX, y + thumbY, 30, 30, 6,6);
		}
	}
	
	public void centerSelections(boolean animate) {
		// make sure the sections are centered on the currently selected item
		if (sections[0].fullWidth > width)
			((Section)sections[0]).centerSelected(animate);
		if (sections[1].fullWidth > width)
			((Section)sections[1]).centerSelected(animate);
		if (sections[2].fullWidth > width)
			((Section)sections[2]).centerSelected(animate);		
	}
	
	protected Slider.Section makeSection(String s) { return createSection(s); }
	
	class Section extends Slider.Section {
		java.util.Timer animator;
		
		Section(String s) {
			cmd = s;
			cellWidth = 32;
			spotSize = 32;
			rowStep = 40;
			collapsedHeight = 0;
			init();
		}
		
		/**
		 * Splits cmd on ':' and places one KnobSpot per part, 32 pixels apart starting at x 12 and
		 * y 16. For "a:b:c" the spots sit at x 12, 44 and 76, and fullWidth is 3*32+24 = 120,
		 * leaving 12 pixels at each end.
		 */
		protected void init() {
			String args[] = cmd.split(":");
			spots = new KnobSpot[args.length];
			fullWidth = args.length * cellWidth + 24;
			extra = rowStep + 12;
			expandedHeight = extra;
			height = expandedHeight;
			int x = 12;
			int y = collapsedHeight + 16;
			int n = 0;
			for (int i=0; i<args.length; i++) {
				Rectangle r = new Rectangle(x, y, cellWidth, spotSize);
				spots[n++] = new KnobSpot(r, args[i], i);
				x += cellWidth;
			}
		}
		
		public void paintContent(Graphics2D g, int x, int y) {
			g.setColor(textColor);
			g.setFont(bodyFont);
			g.drawString(label, x+30-offsetX, y + 8);
			for (int i=0; i<spots.length; i++) {
				spots[i].paint(g, x, y);
			}
		}
		
		protected void scrollToEnd(boolean animate) {
			scrolledToEnd = true;
			scrollTo( (width - fullWidth), animate);
		}
		
		protected void scrollToStart(boolean animate) {
			scrolledToStart = true;
			scrollTo( 0, animate);
		}
		
		protected void centerSelected(boolean animate) {
			// scroll so the selected spot sits in the middle, kept within the scroll range
			if (selectedIndex != -1) {
				// Puts the selected spot's cell in the middle, then clamps the offset between
				// width-fullWidth and 0. With width 280, fullWidth 344 and a spot at x 172,
				// (280-32)/2-172 = -48, which lies within -64..0.
				int newOffsetX = ((width - cellWidth) / 2) - spots[selectedIndex].position.x;
				newOffsetX = Math.min(newOffsetX, 0);
				newOffsetX = Math.max(newOffsetX, width - fullWidth);
				scrollTo(newOffsetX, animate);
			}
		}
		
		protected synchronized void stopAnimation() {
			if (animator != null) animator.cancel();
		}
		
		public synchronized void scrollTo(int newOffsetX, boolean animate) {
			if (newOffsetX == offsetX) return;
			if (animator != null) animator.cancel();
			if (animate) {
				animator = new java.util.Timer();
				animator.schedule(new ScrollTimerTask(newOffsetX,200), 10, 40);
			} else {
				offsetX = newOffsetX;
				painted = false;
			}
		}
		
		private class ScrollTimerTask extends java.util.TimerTask {
			int start;
			int end;
			float step;
			/**
			 * Field initializers run before the constructor body, so this captures the timer that
			 * scrollTo created just before building the task. run compares it with animator and
			 * stops once a newer scroll has replaced it.
			 */
			java.util.Timer timer = animator;
			
			ScrollTimerTask(int offsetX, int delay) {
				start = Section.this.offsetX;
				end = offsetX;
				int qty = Math.abs(offsetX - start);
				// The step stays fixed for the whole scroll: distances up to 8 are covered in one
				// tick, 9 to 15 move half the distance, and longer ones move 8. Scrolling from 0
				// to -48 takes six ticks of -8, and the final tick snaps to the end.
				qty = qty > 8 ? Math.min(qty/2, 8) : Math.max(qty, 1);
				step = offsetX > start ? qty : -qty;
			}
		
			public void run() {
				synchronized (Section.this) {
					if (timer != animator) { timer.cancel(); return; }
					int newOffsetX = Math.round(offsetX + step);
					if ((start < end && newOffsetX >= end) | (start > end && newOffsetX <= end)) {
						offsetX = end; 
						timer.cancel();
						animator = null;
					} else {
						offsetX = newOffsetX; 
					}
					painted = false;
				}
				ListenerManager.applyModeFlags( 0 );
			}
		}
	}
}
