/*
 * Holds the dimensions in millimetres and the weight, price and VAT strings that its InfoLabels
 * rows display.
 */
package net.raltaren.system.slider;

import java.awt.Point;
import java.awt.image.ImageObserver;
import java.util.MissingResourceException;

import net.raltaren.system.Appearances;

/**
* INFO: model information
*/
public class InfoPanel extends SliderPanel implements ImageObserver {
    float lengthMm, widthMm, heightMm;
    String weight;
    String price;
    String vat;
    int labelColumnWidth = 0;

    public InfoPanel(Point location) {
	super(location);
	try { this.title = bundle.getString("SLIDER.INFO.TITLE"); }
	    catch (MissingResourceException e) { }
    }

    protected InfoLabels newLabel(String spec) {
	return new InfoLabels(this, spec);
    }

    public void setData(float l, float w, float h, String weight, String price, String vat) {
	this.lengthMm = l;
	this.widthMm = w;
	this.heightMm = h;
	this.weight = weight;
	this.price = price;
	this.vat = vat;
	// Marks the panel stale and asks Appearances to repaint, so new data shows without waiting for
	// another event. Null strings are simply not drawn.
	valid = false;
	Appearances.repaint(0);
    }

    @Override
    protected SliderRow createRow(String spec) {
	return newLabel(spec);
    }
}
