package net.raltaren.system.slider;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.MissingResourceException;

class InfoLabels extends SliderRow {
    String dimensionsLabel = "DIMENSIONS";
    String weightLabel = "WEIGHT";
    String priceLabel = "PRICE";
    String vatLabel = "VAT";
    final InfoPanel panel3;

    InfoLabels(InfoPanel parent, String spec) {
	super(parent);
	this.panel3 = parent;
	this.spec = spec;
	init();
    }

    @Override
    protected void init() {
	// A zero collapsed height with the current height set to expanded keeps the block always fully
	// open.
	collapsedHeight = 0;
	expandedHeight = 92;
	currentHeight = expandedHeight;
	dimensionsLabel = translate(dimensionsLabel);
	weightLabel = translate(weightLabel);
	priceLabel = translate(priceLabel);
	vatLabel = translate(vatLabel);
    }

    private String translate(String prop) {
	try {
	    // A found translation gets a trailing colon, while a missing key falls back to the bare
	    // property name without one.
	    return panel3.bundle.getString("SLIDER.INFO." + prop) + ":";
	} catch (MissingResourceException e) {
	    return prop;
	}
    }

    @Override
    public void paint(Graphics2D g, int x, int y) {
	// The width is measured once, with the font active at the first paint: the widest label plus
	// 16 pixels.
	if (panel3.labelColumnWidth == 0) {
	    FontMetrics fm = g.getFontMetrics();
	    panel3.labelColumnWidth = Math.max(fm.stringWidth(dimensionsLabel), panel3.labelColumnWidth);
	    panel3.labelColumnWidth = Math.max(fm.stringWidth(weightLabel), panel3.labelColumnWidth);
	    panel3.labelColumnWidth = Math.max(fm.stringWidth(priceLabel), panel3.labelColumnWidth);
	    panel3.labelColumnWidth = Math.max(fm.stringWidth(vatLabel), panel3.labelColumnWidth);
	    panel3.labelColumnWidth += 16;
	}
	g.drawString(dimensionsLabel, x + 12, y + 16);
	g.drawString(weightLabel, x + 12, y + 36);
	g.drawString(priceLabel, x + 12, y + 56);
	g.drawString(vatLabel, x + 12, y + 76);
	g.drawString(Math.round(panel3.lengthMm) + "/" + Math.round(panel3.widthMm) + "/"
		+ Math.round(panel3.heightMm) + " mm", x + panel3.labelColumnWidth, y + 16);
	if (panel3.weight != null)
	    g.drawString(panel3.weight, x + panel3.labelColumnWidth, y + 36);
	if (panel3.price != null)
	    g.drawString(panel3.price, x + panel3.labelColumnWidth, y + 56);
	if (panel3.vat != null)
	    g.drawString(panel3.vat, x + panel3.labelColumnWidth, y + 76);
    }
}
