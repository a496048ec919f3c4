/*
 * Gives the dialog window a shape with rounded corners that matches its size each time the dialog
 * is resized.
 */
package net.raltaren.system;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.RoundRectangle2D;

/**
 * A component listener to help generate a rounded dialog window.
 */
class RoundedShapeListener extends ComponentAdapter
{

    final UpdateDialog dialog;

    RoundedShapeListener(final UpdateDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void componentResized(ComponentEvent evt)
    {
        // The corner arcs are 32 pixels wide and high, so a 720x180 dialog gets a 720x180 shape
        // with 32-pixel arcs.
        dialog.setShape(new RoundRectangle2D.Double(0, 0, dialog.getWidth(), dialog.getHeight(), 32, 32));
    }
}
