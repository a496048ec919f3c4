package net.raltaren.system;

import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;

/**
 * Implementation of quit handler used to intercept quit requests.
 *
 */
class QuitRequestHandler implements QuitHandler
{

    final System180 owner;

    QuitRequestHandler(final System180 owner)
    {
        this.owner = owner;
    }

    @Override
    public void handleQuitRequestWith(QuitEvent evt, QuitResponse qr)
    {
        // Quitting is allowed only while no document is open; with one or more documents open,
        // every quit request is cancelled.
        if (owner.getOpenDocumentCount() == 0)
        { // if there are no open docs, quit
            qr.performQuit();
        }
        else
        { // otherwise, don't
            qr.cancelQuit();
        }
    }
}
