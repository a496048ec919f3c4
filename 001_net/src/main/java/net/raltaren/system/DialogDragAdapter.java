/*
 * Mouse-motion handler for a HudCanvas: moves over the shared menu toggle wheelEnabled, and drags
 * in interaction mode 10 either move the menu by its 22-pixel title bar or pass the point to the
 * menu.
 */
package net.raltaren.system;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class DialogDragAdapter extends MouseMotionAdapter
{
	final HudCanvas panel;
	
	DialogDragAdapter(HudCanvas nameCanvas)
	{
		panel = nameCanvas;
	}
	
    public void mouseMoved(MouseEvent e)
    {
    	if ( (panel.menuVisible) && (HudCanvas.menu != null) )
    	{
    		// Bounds are cached on the first move and reused afterwards, so later moves test the
    		// stored rectangle.
    		if (panel.menuBounds == null) panel.menuBounds = HudCanvas.menu.getBounds();
    		panel.wheelEnabled = panel.menuBounds.contains(e.getX(), e.getY());
    	}
    }
    
	public void mouseDragged(MouseEvent e)
	{
		if (Appearances.interactionMode != 10) return;
		if (!panel.dragging) return;
				
		final int x = e.getX();
		final int y = e.getY();
		
		boolean isDialog = false;
		
		if ( (!isDialog) && (panel.menuVisible) && (HudCanvas.menu != null) )
		{
			final Rectangle bounds = HudCanvas.menu.getBounds();
			
			// dragging by the 22 pixel title bar moves the menu
			if ( (panel.mouseX > bounds.x) &&
				 (panel.mouseX < (bounds.x + bounds.width)) &&
				 (panel.mouseY > bounds.y) &&
				 (panel.mouseY < (bounds.y + 22))  )
			{
				int px = bounds.x + (x - panel.mouseX);
				int py = bounds.y + (y - panel.mouseY);
				
				// A new position is kept only while it stays inside the canvas, less 20 pixels
				// across and 22 down; otherwise that axis keeps its old value.
				px = (px > 0) && (px < (panel.getWidth() - 20)) ? px : bounds.x;
				py = (py > 0) && (py < (panel.getHeight() - 22)) ? py : bounds.y;
				
				final Point pt = new Point(px, py);
				HudCanvas.menu.setLocation(pt);
				isDialog = true;
				panel.refreshMenuImage();
			}
			else if (HudCanvas.menu.onRelease(x - bounds.x, y - bounds.y)) panel.refreshMenuImage();			
		}
							
		// Stored last so the next drag event measures its delta from this point.
		panel.mouseX = x;
		panel.mouseY = y;
	}
}
