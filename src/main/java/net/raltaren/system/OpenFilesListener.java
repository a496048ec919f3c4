/*
 * Handles desktop open-file requests. Only the first file in the list is read through
 * owner.readFile; an empty list is ignored.
 */
package net.raltaren.system;

import java.awt.desktop.OpenFilesEvent;
import java.awt.desktop.OpenFilesHandler;
import java.io.File;
import java.util.List;

class OpenFilesListener implements OpenFilesHandler {
    final System180 owner;

    OpenFilesListener(System180 p) {
        owner = p;
    }

    @Override
    public void openFiles(OpenFilesEvent e) {
        List fileList = e.getFiles();
        if (fileList.size() > 0) {
            owner.readFile(((File) fileList.get(0)).getPath());
        }
    }
}
