/*
 * Wraps a complete SliderPanel section as one row of an OptionPanel. init picks the section
 * subclass from the spec string, sets its caption and fills in starting content for some sections.
 * Height and painting are then taken from the wrapped section.
 */
package net.raltaren.system.slider;

import java.awt.Graphics2D;
import java.awt.Point;

import net.raltaren.system.Appearances;

/**
 * PanelItem: row wrapper that embeds a concrete SliderPanel section for use by `OptionPanel`.  */
class PanelItem extends SliderRow {
	/** nested section (contains the actual UI for the specific slider) */
	SliderPanel section;
	final OptionPanel owner;

	PanelItem(OptionPanel _panel, String entry) {
		super(_panel);
		owner = _panel;
		spec = entry;
		init();
	}

	@Override
	protected void init() {
		// The collapsed part of this row is the owner's top padding.
		collapsedHeight = owner.padding.top;
		if (this.spec.equals("METALFINISH")) {
			section = new MetalFinishPanel( new Point(0,0));
			section.caption = spec;
			// The metal finish section starts with one label and its first button selected.
			section.setLabels(new String[] { "VA:V1"});
			section.rows[0].buttons[0].setSelected(true);
		} else if (this.spec.equals("FUNCTION")) {
			section = new FunctionSlider( new Point(0,0));
			section.caption = spec;
		} else if (this.spec.equals("DIMENSION")) {
			section = new DimensionSlider( new Point(0,0));
			section.caption = spec;
		} else if (this.spec.equals("FURNISH")) {
			section = new FurnishPanel( new Point(0,0));
			section.caption = spec;
			((FurnishPanel)section).onEvent(null, 0, Appearances.getFurnishNames() ) ;
		} else if (this.spec.startsWith("OPTION")) {
			section = new OptionList( new Point(0,0));
			section.caption = spec;
			((OptionList)section).onEvent(null, 0, Appearances.getFurnishNames() );
		} else if (this.spec.equals("FINISH")) {
			section = new FinishSlider( new Point(0,0));
			section.caption = spec;
		} else if (this.spec.equals("INFO")) {
			section = new InfoPanel( new Point(0,0));
			section.caption = spec;
			section.setLabels( new String[]{ spec } );
		}

		// Any spec other than those above leaves section unset, so the spec passed in must match
		// one of them.
		totalHeight = section.getBounds().height;
		expandedHeight = collapsedHeight + totalHeight;
	}

	@Override
	protected int getCurrentHeight() {
		// This reads the section's bounds on every call, so OptionPanel's height and click routing
		// follow the section as it expands or collapses.
		return section.getBounds().height;
	}

	@Override
	public void paint(Graphics2D g, int offsetX, int offsetY) {
		section.paint(g, offsetX, offsetY);
	}
}
