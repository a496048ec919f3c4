/*
 * Sets an item's speed from a percentage spinner, whose value must be a Double, and refreshes the
 * owner's preview.
 */
package net.raltaren.system;

import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ScaleSpinnerListener implements ChangeListener
{
	final System180 owner;
	
	final JSpinner spinner;
	final ItemRecord2 item;
	
	ScaleSpinnerListener(System180 owner, final JSpinner spinner, final ItemRecord2 item)
	{
		this.owner = owner;
		this.spinner = spinner;
		this.item = item;
	}
	
	public void stateChanged(ChangeEvent e) 
	{
		float s = ((Double) spinner.getValue()).floatValue();
		// Unlike width and height, this is a plain fraction: 100 gives 1.0, 50 gives 0.5.
		item.setSpeed(s/100.0f);
		owner.refreshPreview();
	}
}
