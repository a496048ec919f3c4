/*
 * Opens a new non-modal dialog owned by the owner window, holding a fresh memory monitor panel,
 * and starts that panel's monitor once the dialog is visible. Each trigger opens a further dialog
 * with its own panel and monitor.
 */
package net.raltaren.system;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

import net.raltaren.util.MemoryMonitorPanel;

class MemoryMonitorAction extends AbstractAction {
      final System180 owner;

      public MemoryMonitorAction(System180 system180, String text, KeyStroke stroke) {
                    super(text);
                    this.owner = system180;
                    putValue(AbstractAction.ACCELERATOR_KEY, stroke);
                }
                @Override public void actionPerformed(ActionEvent event) {
                    JDialog dialog = new JDialog(this.owner, "Memory Monitor");
                    dialog.setModal(false);
                    Container contentPane = dialog.getContentPane();
                    MemoryMonitorPanel memPanel = new MemoryMonitorPanel();
                    contentPane.add(memPanel);
                    dialog.pack();
                    // Pack makes the dialog displayable; this fixed 400 by 500 size then replaces
                    // the packed size.
                    dialog.setSize(new Dimension(400, 500));
                    dialog.setVisible(true);
                    // The monitor starts only after the dialog is shown, and nothing here stops
                    // it.
                    memPanel.monitor.start();
                }
            }
