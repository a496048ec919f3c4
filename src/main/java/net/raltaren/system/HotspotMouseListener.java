package net.raltaren.system;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseListener;

import javax.swing.JDialog;

/**
 * Base mouse listener that keeps a hotspot rectangle and
 * the dialog it belongs to.
 *
 */
public class HotspotMouseListener extends MouseAdapter
									implements MouseListener {
	protected Rectangle hotspot;
	protected JDialog dialog;
	
	/**
	 * Both references are stored as given, and subclasses read the fields directly.
	 */
	public HotspotMouseListener(Rectangle hotspot, JDialog dialog) {
		this.hotspot = hotspot;
		this.dialog = dialog;
	}
}
