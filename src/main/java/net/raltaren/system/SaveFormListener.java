/*
 * Saves the salesman edit dialog into the given Customer2 and passes it to owner.saveSalesman. For
 * a new record, validateCode must accept the code field first, or the handler returns with nothing
 * written and the dialog still open. The title changes only for a combo choice above index 0.
 * Email and phone come from the panel's note and label fields.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JDialog;

/**
 * Copies the edit form into the Customer2 (a salesman) and applies it. User name and password are
 * written only while the customer id is 0.
 */
class SaveFormListener implements ActionListener {
    final Customer2 old;
    final JDialog dialog;
    final com.qualetec.gui.CodePanel fields;
    final JComboBox combo;
    final com.qualetec.gui.NamePanel panel;
    final System180 owner;

    SaveFormListener(System180 owner, Customer2 salesman, com.qualetec.gui.CodePanel fields, JComboBox combo, com.qualetec.gui.NamePanel panel, JDialog dialog) {
        this.owner = owner;
        old = salesman;
        this.fields = fields;
        this.combo = combo;
        this.panel = panel;
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (old.getCustomerId() == 0) {
            if (!owner.validateCode(fields.getCodeField().getText(), fields.getCodeLabel())) {
                return;
            }
            old.setUsername(fields.getCodeField().getText());
            old.setPassword(fields.getTagField().getText());
        }

        if (combo.getSelectedIndex() > 0) {
            old.setTitle(combo.getSelectedItem().toString());
        }

        old.setFirstName(panel.getFirstNameField().getText());
        old.setLastName(panel.getLastNameField().getText());
        old.setEmail(panel.getNoteField().getText());
        old.setPhone(panel.getLabelField().getText());

        // The salesman is saved only after every field has been copied, and the dialog is hidden
        // last.
        owner.saveSalesman(old);
        dialog.setVisible(false);
    }
}
