/*
 * Sets an item's scale from a percentage spinner, whose value must be a Double, and refreshes the
 * owner's preview.
 */
package net.raltaren.system;

import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class WidthSpinnerListener implements ChangeListener
{
	final System180 owner;
	
	final JSpinner spinner;
	final ItemRecord2 item;
	
	WidthSpinnerListener(System180 owner, final JSpinner spinner, final ItemRecord2 item)
	{
		this.owner = owner;
		this.spinner = spinner;
		this.item = item;
	}
	
	public void stateChanged(ChangeEvent e) 
	{
		float sw = ((Double) spinner.getValue()).floatValue();
		// A setting of 20 percent gives scale 1.2; -50 gives 0.5.
		item.setScale(1.0f + sw / 100.0f);				
		owner.refreshPreview();
	}
}
