/*
 * Shows an option panel as a modal dialog and reports whether the user confirmed it. Each call to
 * open snapshots the panel's value and check box state. OK marks the dialog confirmed. Cancel
 * hides the dialog and restores the snapshot, so cancelled edits are discarded.
 */
package net.raltaren.system;

import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;

import com.qualetec.gui.OptionPanel;

/**
 * Displays properties for the object
 */
public class OptionDialog extends JDialog {

    /**
     * Internal panel.
     */
    private OptionPanel panel;
    private boolean initialized = false;
    private boolean confirmed;
    private String savedValue;
    private boolean savedSelected;

    public OptionDialog(Frame parent) {
        super(parent);
        panel = new OptionPanel();
    }

    public OptionPanel getPanel() {
        return panel;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    /**
     * Show the dialog.
     */
    public void open() {
        // Reset on every open, so a confirmation from an earlier show does not carry over into
        // this one.
        confirmed = false;
        savedValue = panel.getValue();
        savedSelected = panel.getCheckBox().isSelected();
        if (!initialized) {
            JButton okButton = panel.getOkButton();
            okButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    confirmed = true;
                    OptionDialog.this.setVisible(false);
                }
            });
            panel.getCancelButton().addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    OptionDialog.this.setVisible(false);
                    panel.setValue(savedValue);
                    panel.getCheckBox().setSelected(savedSelected);
                }
            });
            // Cancel, not OK, is the default button, so pressing Enter discards the changes.
            getRootPane().setDefaultButton(panel.getCancelButton());
            Container c = getContentPane();
            c.setLayout(new BoxLayout(c, BoxLayout.Y_AXIS));
            c.add(panel);
            // Modal, so open blocks until a button hides the dialog, and isConfirmed can be read
            // as soon as it returns.
            setModal(true);
            setResizable(false);
            initialized = true;
        }
        setLocationRelativeTo(null);
        setVisible(true);
    }
}
