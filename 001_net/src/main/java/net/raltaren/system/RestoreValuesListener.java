/*
 * Writes the width, height and scale values captured at construction back to the item, refreshes
 * the owner's preview and hides the dialog.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

class RestoreValuesListener implements ActionListener
{
	final System180 owner;
	final ItemRecord2 item;
	final float widthValue, heightValue, scaleValue;
	final JDialog dialog;
	
	RestoreValuesListener(System180 owner,
						  final ItemRecord2 item,
						  final float widthValue, final float heightValue, final float scaleValue,
						  final JDialog dialog)
	{
		this.owner = owner;
		this.item = item;
		this.widthValue = widthValue;
		this.heightValue = heightValue;
		this.scaleValue = scaleValue;
		this.dialog = dialog;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		// Width goes to setScale, height to setRate and scale to setSpeed, the same mapping the
		// three spinner listeners use.
		item.setScale(widthValue);
		item.setRate(heightValue);
		item.setSpeed(scaleValue);
		owner.refreshPreview();
		dialog.setVisible(false);
	}
}
