/*
 * Receives desktop open-URI events for System180; its handler takes no action.
 */
package net.raltaren.system;

import java.awt.desktop.OpenURIEvent;
import java.awt.desktop.OpenURIHandler;

class OpenUriListener implements OpenURIHandler {
    final System180 owner;

    OpenUriListener(System180 p) {
        owner = p;
    }

    @Override
    public void openURI(OpenURIEvent e) {
    }
}
