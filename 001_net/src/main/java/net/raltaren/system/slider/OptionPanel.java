package net.raltaren.system.slider;

import java.awt.Color;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

import net.raltaren.system.Appearances;
import net.raltaren.system.Cube;

/**
 * OptionPanel: manage the list of slider sections rendered in the control area.
 *
 * Each entry in the panel corresponds to a section label (e.g. <code>OPTION</code>,
 * <code>FINISH</code>, ...) mapped via <code>PanelItem#init()</code> to a concrete
 * <code>SliderPanel</code> subtype.  OptionPanel handles layout, drawing,
 * click/drag/release routing and programmatic updates for the sub-panels.
 *
 * Design notes:
 *  - This class delegates painting to the contained `PanelItem` children and
 *    assembles a single `BufferedImage` for the whole panel. Caching is used
 *    via the `valid` flag to avoid repainting when unchanged.
 */
public class OptionPanel extends SliderPanel implements ImageObserver {

	// +------------------+
	// |     Fields       |
	// +------------------+

	/** scroll offset for the rows (pixels) */
	int scrollOffset = 0;
	/** overall view area height */
	int viewHeight = 800;

	// +------------------+
	// |     Constructor  |
	// +------------------+

	public OptionPanel(Point _ulc) {
		super( _ulc );
	}

	// +------------------+
	// |     Methods      |
	// +------------------+

	@Override
	public void setLabels(String[] _caption) {

		// save expansion state for info slider
		boolean infoIsExpanded = true;
		// Read the INFO expansion state before the rows are rebuilt, because the rebuild below
		// discards the old sections. Without an existing INFO section the default is expanded.
		SliderPanel info = findSection("INFO");
		if (info != null) {
			infoIsExpanded = info.expanded;
		}
		SliderPanel opt = findSection("OPTION_D");
		if (opt != null) {
		}

		// Invalidate first so the next renderImage repaints with the new row list.
		valid = false;
		labels = _caption;
		rows = new PanelItem[labels.length];
		for (int i = 0; i < labels.length; i++) {
			rows[i] = newItem( labels[i] );
		}
	
		// The saved state is applied to the last row of the new list. _caption must therefore hold
		// at least one label.
		if (infoIsExpanded) {
			setItemState(labels.length - 1, true, false);
		}
		
	}

	/**
	 * Factory used to create the `PanelItem` for a section string.
	 *
	 * @param entry section identifier string (e.g. OPTION, FINISH, ...)
	 * @return a PanelItem for the requested section
	 */
	protected PanelItem newItem(String entry) {
		return new PanelItem(this, entry );
	}
	
	public void setBottomOffset(int px) {
		// viewHeight is measured from the panel's own top. For example, a bottom of 900 with
		// location.y 100 gives a view of 800.
		viewHeight = px - location.y;
	}

	/**
	 * Hook invoked when the state changes; delegates to the parent behavior.
	 */
	@Override
	public void onStateChanged() {
		super.onStateChanged();
	}

	/**
	 * Locate a PanelItem by section identifier and return the contained
	 * SliderPanel instance. Returns null if not found.
	 *
	 * @param key section identifier
	 * @return the SliderPanel for the section or null
	 */
	public SliderPanel findSection(String key) {
		// key must be non-null, and every row must be non-null, since each spec is read. The first
		// matching row wins.
		if (rows != null) {
			for (int i = 0; i < rows.length; i++) {
				if (key.equals(rows[i].spec)) {
					return ((PanelItem)rows[i]).section;
				}
			}
		}
		return null;
	}

	/**
	 * Return the index of a section by its identifier.
	 * @param key section identifier
	 * @return index in `rows` or -1 if not found
	 */
	public int indexOf(String key) {
		if (rows != null) {
			for (int i = 0; i < rows.length; i++) {
				if (key.equals(rows[i].spec)) {
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Replace a PanelItem by recreating the row with a new spec.
	 *
	 * @param oldFile identifier of the item to replace
	 * @param newFile new identifier/spec to create
	 */
	public void replaceItem(String oldFile, String newFile) {
		if (rows != null) {
			for (int i = 0; i < rows.length; i++) {
				// Only the first row with this spec is replaced. An unknown oldFile leaves the
				// rows unchanged.
				if (oldFile.equals(rows[i].spec)) {
					// item reset
					rows[i] = newItem( newFile );
					break;
				}
			}
		}
	}

	/**
	 * Force selection of a specific option string for the section and mark
	 * it invalid if the selection changed.
	 * @param itemFile section identifier
	 * @param option option token to select
	 * @return true if selection changed
	 */
	public boolean selectOption(String itemFile, String option) {
		return chooseOption(indexOf(itemFile), option);
	}

	/**
	 * Select the given option label within a sub-panel and invalidate it.
	 * Returns true when the selection changed.
	 */
	public boolean chooseOption(int itemIndex, String option) {
		// The section must exist; indexOf returns -1 for an unknown key. Only the first row of the
		// section is searched.
		SliderPanel panel = ((PanelItem)rows[itemIndex]).section;
		for (int i = 0; i < panel.rows[0].buttons.length; i++) {
			if (panel.rows[0].buttons[i].label.equals(option)) {
				boolean changed = panel.rows[0].select(i);
				if (changed) {
					panel.valid = false;
				}
				return changed;
			}
		}
		// No label matched, so -1 is passed to select. Its result still decides whether the
		// section is invalidated.
		boolean changed = panel.rows[0].select(-1);
		if (changed) {
			panel.valid = false;
		}
		return changed;
	}

	/**
	 * Set an item's expanded state, optionally animated.
	 */
	public void setItemState(int itemIndex, boolean _expanded, boolean animated) {
		((PanelItem)rows[itemIndex]).section.setExpandedAnimated(_expanded, animated); 
	}

	/**
	 * Apply a function label and update the FUNCTION section.
	 */
	public void applyFunction(String function) {
		valid = false;
		// The FUNCTION section must exist; it is dereferenced without a check.
		SliderPanel func = findSection("FUNCTION");
		func.setLabels( new String[]{ function });
	}
	
	/**
	 * Update the three dimension label sets of the DIMENSION section.
	 */
	public void setDimensionNames( String[] dim0, String[] dim1, String[] dim2 ) {
		// All three label sets are required; otherwise nothing changes.
		if (dim0 == null || dim1 == null || dim2 == null) return;
		SliderPanel sect = findSection("DIMENSION");
		if (sect instanceof DimensionSlider) {
			DimensionSlider dimSlider = (DimensionSlider)sect;
			dimSlider.setItems(dim0, dim1, dim2); 
		}
	}
	
	public void setDimensionValues(float dim1, float dim2, float dim3) {
		SliderPanel sect = findSection("DIMENSION");
		if (sect instanceof DimensionSlider) {
			DimensionSlider dimSlider = (DimensionSlider)sect;
			dimSlider.selectDimensions3(dim1, dim2, dim3);
		}
	}

	public void setDimensionBounds(
		float minWidth, 
		float maxWidth,
		float minHeight, 
		float maxHeight,
		float minDepth, 
		float maxDepth
	) {
		SliderPanel sect = findSection("DIMENSION");
		if (sect instanceof DimensionSlider) {
			DimensionSlider dimSlider = (DimensionSlider)sect;
			dimSlider.selectDimensions6(minWidth, maxWidth, minHeight, maxHeight, minDepth, maxDepth);
		}
	}
	
	/**
	 * Select the finish choice in the finish section.
	 */
	public void finishWith(String style) {
		SliderPanel sect = findSection("FINISH");
		// The single new label becomes button 0 of row 0, which is then selected. The FINISH
		// section must exist.
		sect.setLabels( new String[]{ style });
		sect.rows[0].buttons[0].setSelected(true);
		valid = false;
	}

	/**
	 * Forward an event to the furnish panel and recompute its height.
	 *
	 * @param slider the cube triggering the event
	 * @param flags status flags
	 * @param strings furnish names
	 */
	public void furnish(Cube slider, int flags, String[] strings) {
		SliderPanel furnish = findSection("FURNISH");
		// Order matters: apply the event, invalidate, then recompute the height from the new
		// content so renderImage lays out the new size.
		if (furnish instanceof FurnishPanel) {
			((FurnishPanel)furnish).onEvent(slider, flags, strings);
			((FurnishPanel)furnish).valid = false;
			((FurnishPanel)furnish).height = ((FurnishPanel)furnish).computeHeight();
		}		
	}

	/**
	 * Reload the furnish panel when it is expanded.
	 */
	public void updateFurnish(boolean select) {
		SliderPanel furnish = findSection("FURNISH");
		if (furnish instanceof FurnishPanel 
		&& furnish.expanded	) {
			((FurnishPanel)furnish).reload();
		}
	}

	public void setOption(String strings) {
		SliderPanel opt = findSection("OPTION");
		if (opt instanceof OptionList) {
			((OptionList)opt).setOptions( strings);
		}
		
	}

	/**
	 * Invalidate the first section so that it is redrawn.
	 */
	public void markClean() {
			((PanelItem)rows[0]).section.valid = false;
	}

	public void updateOptionSlider2(boolean redraw) {
		System.out.println("!!! " + this + ".updateOptionSlider(" + redraw + ")");
		SliderPanel opt = findSection("OPTION");
		if (opt instanceof OptionList) {
			
		}
		
	}

	public void setFinishState(boolean clean) {
		SliderPanel sect = findSection("FINISH");
		if ( sect instanceof FinishSlider) {
			if (clean) ((FinishSlider)sect).reset();
			else ((FinishSlider)sect).applyCommandSelection();
		}
	}

	/** 
	 * Rebuild or resynchronize the metal finish section.
	 */
	public void setMetalFinish(boolean rebuild) {
		SliderPanel sect = findSection("METALFINISH");
		if (sect instanceof MetalFinishPanel) {
			if (rebuild) {
				((MetalFinishPanel)sect).rebuild();
			} else {
				((MetalFinishPanel)sect).syncWithSettings();
			}
		}		
	}

	/**
	 * Select a metal finish by index.
	 */
	public void selectMetalFinish(int selection) {
		valid = false;
		SliderPanel sect = findSection("METALFINISH");
		if (sect instanceof MetalFinishPanel) {
			sect.rows[0].buttons[selection].setSelected(true);
		}
	}

	/**
	 * Forward computed metrics into the Info slider. This is a thin wrapper
	 * that delegates to the `InfoPanel` implementation.
	 */
	public void setInfo(float weight, float power, float height,
			String title, String finish, String name) {
		// forward to InfoPanel
		SliderPanel sect = findSection("INFO");
		if (sect instanceof InfoPanel) {
			InfoPanel panel = (InfoPanel)sect;
			panel.setData(weight, power, height, title, finish, name );

		}
	}

	/**
	 * Compute total panel height given expanded/collapsed sub-rows.
	 */
	@Override
	protected int computeHeight() {
		int totalHeight = padding.top + padding.bottom;
		for (int i = 0; i < rows.length; i++) {
			if (rows[i] == null) continue; // allow spaces 
			totalHeight += rows[i].getCurrentHeight();
		}
		return totalHeight;
	}

	// +----------------------------------------------------+
	// |            SCROLL Interface                        |
	// +----------------------------------------------------+

	/**
	 * Scroll the visible area by `up` pixels. When the scrolling offset changes
	 * the view is invalidated to force a repaint.
	 */
	public void scroll(int up) {
		// Scrolling only happens when the content is taller than the view. scrollOffset stays
		// within [viewHeight - height, 0]. For example, height 1000 and view 800 allow -200 to 0.
		if (viewHeight > height ) return;
		int last = scrollOffset;
		scrollOffset += up;
		if (scrollOffset > 0) {
			scrollOffset = 0;
		} else if (scrollOffset < viewHeight - height) {
			scrollOffset = viewHeight - height;
		}
		// Invalidate and notify only when the clamped offset actually moved.
		if (last != scrollOffset) {
			this.valid = false;
			Appearances.updateFlags(0);
		}
	}

	/**
	 * Render the full option panel into an image. This routine iterates the
	 * child rows, invoking their `paint` methods at the correct offsets and
	 * uses clipping to avoid overflow issues.
	 */
	@Override
	public synchronized BufferedImage renderImage(int opacitySteps) {
		// Repaint when this panel is invalid. When it is valid and expanded, an invalid child
		// section also forces a repaint and a height recompute.
		boolean dbg = !valid;
		boolean valid = this.valid;
		boolean invalidate = false;
		boolean paint = dbg;
		if (valid && expanded) {
			for (int i = 0; i < rows.length; i++) {
				if (rows[i] == null) continue;
				if (!((PanelItem)rows[i]).section.valid) {
					invalidate = true;
					height = computeHeight();
					break;
				}
			}
		}
		if (invalidate) {
			// Once the content fits the view, a stale offset would leave rows shifted, so it is
			// reset.
			if (viewHeight > height) scrollOffset = 0; // no scrolling: view is longer
		}
		if (paint || invalidate) {
			// re-compute, re-draw element
			int height = Math.min(viewHeight,this.height);
			// The buffer is square, with side max(width, visible height). For example, width 300
			// and height 800 give 800x800. Only width x height is filled.
			int h2 = Math.max(this.width, height);
			buffer = new BufferedImage(h2, h2, BufferedImage.TYPE_INT_ARGB);
			graphics = buffer.createGraphics();
			graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,	RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			graphics.setBackground(new Color (0,0,0,0));
			graphics.setColor(backgroundColor);
			graphics.fillRoundRect(0, 0, width, height,	12, 12);
			
			// PAINT rows
			int pos = padding.top + scrollOffset;
			int y0 = 0;
			for (int i = 0; i < rows.length; i++) {
				if (rows[i] == null) continue;
				int y1 = rows[i].getCurrentHeight();
				// Each row is clipped to its own band, starting no higher than padding.top, so
				// rows scrolled upward do not paint into the header. The band ends above the
				// bottom padding.
				graphics.setClip(0, Math.max(pos, padding.top), width, Math.min(y1, height -pos-padding.bottom));
				rows[i].paint(graphics, rows[i].offsetX, pos);
				pos += y1;
			}
			// Clear the clip so the toggle oval is drawn unclipped.
			graphics.setClip(null);
			graphics.setColor(Color.lightGray);
			graphics.fillOval(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
			this.valid = true;
		}
		return buffer;
	}

	/**
	 * Click routing: determine which row was clicked and forward the click to
	 * the corresponding SliderPanel.
	 */
	@Override
	public boolean onClick(int px, int py) {
		// Clicks below the panel return false so the caller can route them elsewhere. Header
		// clicks are always consumed, but they toggle only inside bounds.
		if (py >= getBounds().height ) return false;
		if (py < padding.top ) {
			if ( bounds != null && bounds.contains(px, py) ) {
				setExpandedAnimated(! expanded, true );
			}
			return true;
		}
		int y0 = py - padding.top;
		for (int i = 0; i < rows.length; i++) {
			// scrollOffset is zero or negative, so subtracting it maps the screen y to content y.
			// Each section gets y relative to its own top, and the first section that handles the
			// click stops the loop.
			if (((PanelItem)rows[i]).section.onClick(px, y0 - scrollOffset)) {
				break;
			}
			y0 -= rows[i].getCurrentHeight();
		}
		return true;
	}

	/**
	 * Drag routing: forward drag coordinates to the sub-panels until one
	 * handles them.
	 */
	@Override
	public boolean onDrag(int cx, int cy) {
		boolean check = false;
		int py = cy - padding.top;
		for (int i = 0; i < rows.length; i++) {
			int ht = rows[i].getCurrentHeight();
			// Every row is offered the drag in turn, with y shifted to that row's top. The result
			// reports whether any row consumed it.
			check = ((PanelItem)rows[i]).section.onDrag(cx, py - scrollOffset);
			if (check) break;
			py -= ht;
		}
		return check;
	}

	/**
	 * Release routing: forward release events to the child panel under the
	 * pointer and return its result.
	 */
	@Override
	public boolean onRelease(int cx, int cy) {
		int y0 = cy - padding.top - scrollOffset;
		boolean changed = false;
		for (int i = 0; i < rows.length; i++) {
			int pos = rows[i].getCurrentHeight();
			// Only the row whose band contains y0 receives the release. A point below all rows
			// returns false.
			if (y0 < pos) {
				changed = ((PanelItem)rows[i]).section.onRelease(cx, y0);
				break;
			}
			y0 -= pos;
		}
		return changed;
	}

	@Override
	protected SliderRow createRow(String entry) {
		// Rows are created through newItem, so an override of newItem also affects this path.
		return newItem(entry);
	}

}
