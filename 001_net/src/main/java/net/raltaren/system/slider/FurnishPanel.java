/*
 * Furniture panel whose rows are rebuilt on each selection event and whose clicks become
 * appearance codes. onEvent records the owner, side and spec list, builds a group per spec longer
 * than one character, and then applyStates marks the items and code boxes that match the current
 * state. onClick finds the row under y by subtracting each row's current height, then applies a
 * code or handles a header click. reload repeats onEvent with the owner's names or the defaults.
 */
package net.raltaren.system.slider;

import java.awt.Color;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.ImageObserver;
import java.util.MissingResourceException;

import net.raltaren.system.Appearances;
import net.raltaren.system.Cube;

/**
* Furniture selection panel
*/
public class FurnishPanel extends SliderPanel implements ImageObserver {
    Color lightGray = new Color(0.76f, 0.76f, 0.76f, 1.0f);
    Color darkGray = new Color(0.30f, 0.30f, 0.30f, 1.0f);

    public FurnishPanel(Point location) {
	super(location);
	try { this.title = bundle.getString("SLIDER.FURNISH.TITLE"); }
	    catch (MissingResourceException e) { }
    }

//========================================
// overrides
//========================================
    @Override
    protected SliderRow createRow(String spec) {
	return newGroup(spec);
    }


//========================================
// Furniture event
//========================================
    protected FurnishGroup newGroup(String spec) { return new FurnishGroup(this, spec); }

    @Override
    public void onEvent(Cube cube, int side, String[] spec) {
	valid = false;

	// The first 4 characters (or fewer) of the expanded row's translated title are saved before the rows are
	// rebuilt. This lets the matching new row be expanded again below. A missing key leaves it
	// null.
	String group = null;
	// Only the first expanded row is looked at, and a missing translation also stops the search.
	if (rows != null) {
	    for (int i = 0; i < rows.length; i++)
		if (rows[i] != null && rows[i].isExpanded())
		    try { String t = bundle.getString("SLIDER.FURNISH." + rows[i].spec.substring(0,2)); group = t.substring(0, Math.min(4, t.length())); break; }
			catch (MissingResourceException e) { break; }
	}
	owner = cube;
	selectedIndex = side;
	labels = spec;
	// Specs of one character or less leave a null slot, so the later loops over rows check for
	// null.
	rows = new FurnishGroup[spec.length];
	for (int i = 0; i < spec.length; i++) {
	    if (spec[i].length() > 1) {
		rows[i] = new FurnishGroup(this, spec[i]);
		if (spec[i].startsWith("KX")) rows[i].toggle();
	    }
	}
	applyStates();
	if (group != null)
	    for (int i = 0; i < rows.length; i++) {
		if (rows[i] != null && rows[i].spec != null)
		    try {
			if (bundle.getString("SLIDER.FURNISH." + rows[i].spec.substring(0,2)).startsWith(group)) {
			    if (!rows[i].isExpanded()) rows[i].toggle();
			    break;
			}
		    } catch (MissingResourceException exc) { }
	    }
    }

    public void reload() {
	if (owner == null)
	    this.onEvent(null, 0, Appearances.getDefaultNames());
	else
	    this.onEvent(owner, selectedIndex, owner.getNames(selectedIndex));
    }

    public void applyStates() {
	valid = false;
	for (int i = 0; i < labels.length; i++) {
	    if (labels[i].length() > 1) {
		String match = (owner != null)
			? owner.findChildByPrefix(labels[i])
			: Appearances.findByPrefix(labels[i]);
		if (match != null) {
		    int matchLen = match.length();
		    // The item index is the position of the match's prefix in the label divided by 7, so a
		    // prefix found at 7 gives item 1. Six characters are compared for the listed prefixes
		    // and two for any other.
		    if (matchLen > 5) {
			int start = match.startsWith("AS") | match.startsWith("AT")
			| match.startsWith("AC") | match.startsWith("FR") | match.startsWith("T")
			? labels[i].indexOf(match.substring(0, 6))
			: labels[i].indexOf(match.substring(0, 2));
			if (start != -1) {
			    int idx = start / 7;
			    rows[i].selectedIndex = idx;
			    rows[i].buttons[idx].selected = true;
			}		    
		    if (matchLen > 12) {
			String pattern = labels[i].substring(labels[i].length() - 6);
			String state = match.substring(match.length() - 6);
			int n = rows[i].buttons.length-1;
			// Positions 5 down to 1 of the last six characters are walked backwards while n steps
			// back from the last button, so each non-'0' code lines up with a box from the end. A
			// code found in the state after its first character selects that box.
			for (int j = 5; j > 0; j--) {
			    String ji = pattern.substring(j, j+1);
			    if (!ji.equals("0")) {
				if (state.lastIndexOf(ji) > 0) rows[i].buttons[n].selected = true;
				n--;
			    }
			}
		    }
		    }
		} else {
		    // Without a current match, the default state codes for the two-character group prefix
		    // decide which boxes start selected.
		    String match2 = Appearances.getStateCodes(labels[i].substring(0,2));
		    String pat2 = labels[i].substring(labels[i].length() - 6);
		    int n = rows[i].buttons.length - 1;
		    for (int j = 5; j > 0; j--) {
			String ji = pat2.substring(j, j+1);
			if (!ji.equals("0")) {
			    if (match2.lastIndexOf(ji.toUpperCase()) > 0) rows[i].buttons[n].selected = true;
			    n--;
			}
		    }
		}
	    }
	}
    }

//========================================
// Mouse Events
//========================================
    @Override
    public boolean onClick(int x, int y) {
	int idx = -1;
	int len;
	// Clicks below the panel are not consumed, and a click in the top padding toggles the whole
	// panel.
	if (y >= this.getBounds().height) return false;
	if (y < padding.top) { setExpandedAnimated(!expanded, true); return true; }
	y-= padding.top;
	rowloop: for (idx = 0; idx < rows.length; idx++) {
	    if (rows[idx] == null) continue;
	    len = rows[idx].getCurrentHeight();
	    if (y >= 0 && y <= len) {
		if (y > rows[idx].collapsedHeight) {
		    boolean hit = false;
		    StringBuffer code = new StringBuffer();
		    for (int n = 0; n < rows[idx].buttons.length; n++) {
			hit = rows[idx].buttons[n].hitTest(x, y);
			if (hit) {
			    if (rows[idx].buttons[n] instanceof CodeBox) {
				// Once the hit box has toggled, clicking an L box also forces the box before it
				// on, and clicking an H box forces the box after it off.
				if (rows[idx].buttons[n].label.toUpperCase().equals("L")) {
				    if (n > 0 && !rows[idx].buttons[n-1].selected)
					rows[idx].buttons[n-1].setSelected(true);
				}
				else if (rows[idx].buttons[n].label.toUpperCase().equals("H")) {
				    if (rows[idx].buttons.length > n + 1 && rows[idx].buttons[n+1].selected)
					rows[idx].buttons[n+1].setSelected(false);
				}
			    }
			    // The code is the selected item's label, then ':X', then the selected code labels
			    // padded with '0' to five characters, so item A with boxes 1 and 3 gives A:X13000.
			    // Nothing is applied without a selected item.
			    if (rows[idx].selectedIndex != -1) {
				code.append(rows[idx].buttons[rows[idx].selectedIndex].label);
				code.append(":X");
				int k = 1;
				for (int m = 0; m < rows[idx].buttons.length; m++) {
				    if (rows[idx].buttons[m] instanceof CodeBox
					    && rows[idx].buttons[m].selected) {
					code.append(rows[idx].buttons[m].label);
					k++;
				    }
				}
				for (int m = k; m < 6; m++) code.append("0");
			    }
			    break;
			}
		    }
		    String hex = code.toString();
		    if (hex.length() > 0) Appearances.apply(owner, selectedIndex, hex);
		    break rowloop;
		}
		// A header click on a __ spec applies the spec itself. A click on the dot reapplies the
		// selected item to side 0. Any other header click opens this row and closes every other
		// open row.
		if (rows[idx].spec.startsWith("__"))
		    Appearances.apply(owner, selectedIndex, rows[idx].spec);
		else
		if (owner != null
			&& rows[idx].selectedIndex != -1
			&& ((FurnishGroup) rows[idx]).isDotHit(x, y))
		    Appearances.apply(owner, 0, rows[idx].buttons[rows[idx].selectedIndex].label);
		else {
		    for (int n = 0; n < rows.length; n++)
			if ((idx != n) && rows[n] != null && (rows[n].isExpanded())) rows[n].toggle();
		    rows[idx].toggle();
		}
		break;
	    }
	    y-= len;
	    if (y < 0) break rowloop;
	}
	return true;
    }

    @Override
    public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
	// Returning false tells the image producer this panel wants no further updates for the image.
	return false;
    }
}
