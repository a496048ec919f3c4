/*
 * Pauses the shared renderer while the window is minimized and resumes it when the window is
 * restored.
 */
package net.raltaren.system;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Both handlers use the static AppearanceFactory renderer, not anything reached through owner.
 */
class RendererWindowListener extends WindowAdapter {

    final System180 owner;

    RendererWindowListener(System180 system180) {
        owner = system180;
    }

    @Override
    public void windowIconified(WindowEvent windowevent) {
        // Stops rendering while the window is minimized; restarting follows on restore.
        AppearanceFactory.renderer.stopRenderer();
    }

    @Override
    public void windowDeiconified(WindowEvent windowevent) {
        AppearanceFactory.renderer.startRenderer();
    }
}
