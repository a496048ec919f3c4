/*
 * Keeps an item's rate in step with a percentage spinner, whose value must be a Double, and
 * refreshes the owner's preview.
 */
package net.raltaren.system;

import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class HeightSpinnerListener implements ChangeListener
{
	final System180 owner;
	
	final JSpinner spinner;
	final ItemRecord2 item;
	
	HeightSpinnerListener(System180 owner, final JSpinner spinner, final ItemRecord2 item)
	{
		this.owner = owner;
		this.spinner = spinner;
		this.item = item;
	}
	
	public void stateChanged(ChangeEvent e) 
	{
		float sh = ((Double) spinner.getValue()).floatValue();
		// The spinner holds a percent change: 10 gives rate 1.1, -25 gives 0.75.
		item.setRate(1.0f + sh / 100.0f);
		owner.refreshPreview();
	}
}
