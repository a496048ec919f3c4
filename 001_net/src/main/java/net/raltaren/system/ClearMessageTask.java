/*
 * Timer task that clears the canvas message by calling setMessage(null).
 */
package net.raltaren.system;

import java.util.TimerTask;

class ClearMessageTask extends TimerTask
{
	final HudCanvas canvas;
	
	private ClearMessageTask(HudCanvas canvas)
	{
		this.canvas = canvas;
	}
	
	@Override
	public void run()
	{
		canvas.setMessage(null);
	}
}
