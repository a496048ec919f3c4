package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

/**
 * ZoomAction
 * 
 * Passes the stored x and y values to the view zoom.
 */
class ZoomAction extends AbstractAction {

	/**
	 * The zoom factors are fixed at construction and passed unchanged on every trigger.
	 */
	private double x, y;
	final System180 frame;
	
	public ZoomAction(System180 frame, String name, KeyStroke key, double x, double y) {
		super(name);
		this.frame = frame;
		this.x = x;
		this.y = y;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		Appearances view = System180.view; 
		Appearances.zoom(x, y, true);
	}
	
}
