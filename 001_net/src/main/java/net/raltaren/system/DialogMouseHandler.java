/*
 * Empty mouse adapter that keeps a rectangle and a dialog in protected fields for subclasses.
 */
package net.raltaren.system;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseListener;

import javax.swing.JDialog;

public class DialogMouseHandler extends MouseAdapter implements MouseListener
{
	protected Rectangle bounds;
	protected JDialog dialog;
	public DialogMouseHandler(Rectangle rect,JDialog dialog)
	{
		super();
		bounds=rect;
		this.dialog=dialog;
	}
}
