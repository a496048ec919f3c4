/*
 * Handles the desktop Preferences request by calling owner.preferences, the same path as the menu
 * action.
 */
package net.raltaren.system;

import java.awt.desktop.PreferencesEvent;
import java.awt.desktop.PreferencesHandler;

class ShowPreferencesHandler implements PreferencesHandler {
    final System180 owner;

    ShowPreferencesHandler(System180 owner) {
        this.owner = owner;
    }

    @Override
    public void handlePreferences(PreferencesEvent e) {
        owner.preferences();
    }
}
