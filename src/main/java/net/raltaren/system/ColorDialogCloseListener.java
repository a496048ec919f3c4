/*
 * Listener that hides the colour chooser dialog it was built with; it holds no other state.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ColorDialogCloseListener implements ActionListener
{
	final ColorChooserDialog dialog;
	
	ColorDialogCloseListener(ColorChooserDialog d)
	{
		dialog = d;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		dialog.setVisible(false);
	}
}
