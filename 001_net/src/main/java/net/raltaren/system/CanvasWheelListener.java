/*
 * Scrolls the shared HudCanvas menu by the wheel's unit count, with the sign flipped, when
 * wheelEnabled is set, and marks the event consumed.
 */
package net.raltaren.system;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseWheelEvent;

class CanvasWheelListener extends MouseAdapter
{
	final HudCanvas canvas;
	
	CanvasWheelListener(HudCanvas canvas)
	{
		this.canvas = canvas;
	}
	
	@Override
	public void mouseWheelMoved(MouseWheelEvent e)
	{
		if(canvas.wheelEnabled)
		{
			e.consume();
			
			int amount = e.getUnitsToScroll();
			if(amount!=0)
			{
				HudCanvas.menu.scroll(-amount);
			}
		}
	}
}
