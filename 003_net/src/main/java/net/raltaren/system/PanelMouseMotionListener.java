/*
 * Tracks the pointer over the help canvas's main and popup menus. mouseMoved records whether the
 * pointer is inside either menu and turns the shared view behavior off while it is. mouseDragged
 * only acts in interaction mode 10 while the panel's dragActive is set. A press inside a menu's
 * 22-pixel top strip moves that menu; anywhere else in the menu it goes to the menu's own
 * handleDrag. The panel's mouseX and mouseY carry the previous pointer position between drag
 * events.
 */
package net.raltaren.system;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class PanelMouseMotionListener extends MouseMotionAdapter {
    final HelpCanvas panel;

    PanelMouseMotionListener(HelpCanvas p) {
        super();

        panel = p;
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        int x = e.getX();
        int y = e.getY();

        if (panel.mainVisible && HelpCanvas.mainMenu != null) {
            // The bounds are fetched only while the cached rectangle is null and are reused on
            // later moves.
            if (panel.helpBounds == null) {
                panel.helpBounds = HelpCanvas.mainMenu.getMenuBounds();
            }
            panel.wheelEnabled = panel.helpBounds.contains(x, y);
            if (panel.wheelEnabled) {
                e.consume();
            }
        }
        if (panel.popupVisible && HelpCanvas.popupMenu != null) {
            if (panel.popupBounds == null) {
                panel.popupBounds = HelpCanvas.popupMenu.getMenuBounds();
            }
            panel.popupPending = panel.popupBounds.contains(x, y);
            if (panel.popupPending) {
                e.consume();
            }
        }
        // View navigation stays off while the pointer is over either menu, so wheel and drag input
        // go to the menu rather than the scene.
        ItemFactory.viewBehavior.setEnable(!(panel.wheelEnabled | panel.popupPending));
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (ItemFactory.interactionMode != 10) {
            return;
        }
        if (!panel.dragActive) {
            return;
        }

        int x = e.getX();
        int y = e.getY();
        boolean flag = false;

        // Once a menu has been moved, flag keeps the popup from reacting to the same drag event.
        if (!flag && panel.mainVisible && HelpCanvas.mainMenu != null) {
            Rectangle r = HelpCanvas.mainMenu.getMenuBounds();
            // dragging by the 22 px title bar moves the menu
            if (panel.mouseX > r.x && panel.mouseX < r.x + r.width && panel.mouseY > r.y && panel.mouseY < r.y + 22) {
                // For example, with r.x = 100, mouseX = 110 and x = 125, dx is 115. An axis whose
                // new value falls outside the open range from 0 to the panel size minus the margin
                // keeps its old coordinate.
                int dx = r.x + (x - panel.mouseX);
                int dy = r.y + (y - panel.mouseY);
                Point p = new Point(
                     (dx > 0 && dx < panel.getWidth() - 20) ? dx : r.x,
                     (dy > 0 && dy < panel.getHeight() - 22) ? dy : r.y);
                HelpCanvas.mainMenu.moveTo(p);
                flag = true;
                panel.refreshMainMenu();
            } else if (HelpCanvas.mainMenu.handleDrag(x - r.x, y - r.y)) {
                panel.refreshMainMenu();
            }
        }
        if (!flag && panel.popupVisible && HelpCanvas.popupMenu != null) {
            Rectangle r = HelpCanvas.popupMenu.getMenuBounds();
            if (panel.mouseX > r.x && panel.mouseX < r.x + r.width && panel.mouseY > r.y && panel.mouseY < r.y + 22) {
                int dx = r.x + (x - panel.mouseX);
                int dy = r.y + (y - panel.mouseY);
                Point p = new Point(
                     (dx > 0 && dx < panel.getWidth() - 20) ? dx : r.x,
                     (dy > 0 && dy < panel.getHeight() - 22) ? dy : r.y);
                HelpCanvas.popupMenu.moveTo(p);
                flag = true;
                panel.refreshPopup();
            } else if (HelpCanvas.popupMenu.handleDrag(x - r.x, y - r.y)) {
                panel.refreshPopup();
            }
        }
        // The position is stored after every handled drag, even when neither menu reacted, so the
        // next delta is measured from this event.
        panel.mouseX = x;
        panel.mouseY = y;
    }
}
