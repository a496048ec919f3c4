/*
 * Caps the height of the renderer's menu panel to the owner window's height minus 30 pixels
 * whenever the window is shown or resized. Moving or hiding the window does nothing.
 */
package net.raltaren.system;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

class WindowResizeListener implements ComponentListener {

  final System180 owner;

  WindowResizeListener(System180 owner) {
    this.owner = owner;
  }

  public void componentHidden(ComponentEvent event) {
  }

  public void componentMoved(ComponentEvent event) {
  }

  public void componentResized(ComponentEvent event) {
    // An 800-pixel window gives a 770-pixel cap; only a resize also calls applyModeFlags.
    AppearanceFactory.renderer.menuPanel.setMaxHeight(owner.getSize().height - 30);
    AppearanceFactory.applyModeFlags(256);
  }

  public void componentShown(ComponentEvent event) {
    AppearanceFactory.renderer.menuPanel.setMaxHeight(owner.getSize().height - 30);
  }

}
