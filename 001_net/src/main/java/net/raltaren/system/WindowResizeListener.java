/*
 * Keeps the available height of the HudCanvas menu 30 pixels below the owner's height whenever the
 * window is shown or resized. Only a resize also refreshes Appearances with 256, and hiding or
 * moving the window is ignored.
 */
package net.raltaren.system;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

class WindowResizeListener implements ComponentListener {

    final System180 owner;

    WindowResizeListener(System180 system180) {
        owner = system180;
    }

    @Override
    public void componentHidden(ComponentEvent componentevent) {
    }

    @Override
    public void componentMoved(ComponentEvent componentevent) {
    }

    @Override
    public void componentResized(ComponentEvent componentevent) {
        HudCanvas hudcanvas = Appearances.canvas;
        // For a window 700 pixels high, the menu gets 670.
        HudCanvas.menu.setAvailableHeight(owner.getSize().height - 30);
        Appearances.refresh(256);
    }

    @Override
    public void componentShown(ComponentEvent componentevent) {
        HudCanvas hudcanvas = Appearances.canvas;
        HudCanvas.menu.setAvailableHeight(owner.getSize().height - 30);
    }
}
