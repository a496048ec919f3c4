/*
 * Swing action that resets the owner to an empty, unnamed document, but only while
 * getDocumentState returns 0. It clears the modified mark, appearances, undo history and content.
 * It blanks the file name and path, sets the static version strings, clears the flag, and then
 * switches to view mode 2 and refreshes the panel.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

// *********************************************************************************
class NewDocumentAction extends AbstractAction {
    
    final System180 owner;

    public NewDocumentAction(System180 owner, String name, KeyStroke hotKey) {
        super(name);
        this.owner = owner;
        if(hotKey != null) putValue(ACCELERATOR_KEY, hotKey);
    }

    public void actionPerformed(ActionEvent e) {
        // Any nonzero document state makes the action do nothing.
        if(owner.getDocumentState() == 0) {
            owner.setModified(false);
            Appearances.reset();
            // Dropping the undo history keeps undo from bringing back the content cleared next.
            owner.undoManager.discardAllEdits();
            owner.clearDocument();

            owner.fileName = "";
            owner.filePath = "";
            System180.version = "10.0.4";
            System180.buildVersion = "10.0.4";
            System.gc();

            Appearances.setFlag(false);

            owner.setViewMode(2);
            owner.panel.refresh();
        }
    }
}
