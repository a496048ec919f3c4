/*
 * Routes mouse input on a HudCanvas to the shared option menu: a press inside the menu panel
 * starts a drag, and the matching release ends it.
 */
package net.raltaren.system;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class CanvasMouseListener extends MouseAdapter
{
	final HudCanvas canvas;
	
	CanvasMouseListener(HudCanvas canvas)
	{
		this.canvas = canvas;
	}
	
	@Override
	public void mouseClicked(MouseEvent e)
	{
	}
	
	@Override
	public void mouseEntered(MouseEvent e)
	{
		canvas.requestFocusInWindow();
	}
	
	@Override
	public void mouseExited(MouseEvent e)
	{
	}
	
	@Override
	public void mousePressed(MouseEvent e)
	{
		if(Appearances.viewMode!=10) {return;}
		
		canvas.mouseX = e.getX();
		canvas.mouseY = e.getY();
		
		if(canvas.menuVisible && HudCanvas.menu!=null)
		{
			canvas.menuBounds = HudCanvas.menu.getPanelBounds(); 
			if(canvas.menuBounds.contains(canvas.mouseX, canvas.mouseY))
			{
				canvas.dragging = true;
				// While the press is on the menu, Appearances.mouseBehavior is disabled;
				// mouseReleased turns it back on.
				Appearances.mouseBehavior.setEnable(false);
				// Coordinates are made panel-relative: with the panel at (20, 40), a press at (35,
				// 50) becomes pressAt(15, 10).
				if(HudCanvas.menu.pressAt(canvas.mouseX-canvas.menuBounds.x, canvas.mouseY-canvas.menuBounds.y))
				{
					canvas.refreshMenuImage();
				}
			}
		}
	}
	
	@Override
	public void mouseReleased(MouseEvent e)
	{
		int x = e.getX();
		int y = e.getY();
		
		if(canvas.menuVisible && HudCanvas.menu!=null)
		{
			canvas.menuBounds = HudCanvas.menu.getPanelBounds();
			if(canvas.dragging)
			{
				canvas.dragging = false;
				if(HudCanvas.menu.releaseAt(x-canvas.menuBounds.x, y-canvas.menuBounds.y))
				{
					canvas.refreshMenuImage();
				}
			}
			
			// Re-enabled on every release while the menu shows, even when no drag began on the
			// menu.
			Appearances.mouseBehavior.setEnable(true);
		}
	}
}
