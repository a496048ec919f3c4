package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JDialog;

/**
 * Copies the edit form into the ItemProperties and applies it. Code and tag are written only while
 * number is 0.
 */
class SaveFormListener implements ActionListener {
    final ItemProperties old;
    final JDialog dialog;
    final com.qualetec.gui.CodePanel fields;
    final JComboBox combo;
    final com.qualetec.gui.NamePanel panel;
    final System180 owner;

    SaveFormListener(System180 p, ItemProperties r, com.qualetec.gui.CodePanel f, JComboBox c, com.qualetec.gui.NamePanel pn, JDialog d) {
        owner = p;
        old = r;
        fields = f;
        combo = c;
        panel = pn;
        dialog = d;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (old.getNumber() == 0) {
            // An invalid code aborts the whole save with nothing changed and the dialog still
            // open.
            if (!owner.validateCode(fields.getCodeField().getText(), fields.getCodeLabel())) {
                return;
            }
            old.setCode(fields.getCodeField().getText());
            old.setTag(fields.getTagField().getText());
        }

        // Index 0 leaves the title unchanged.
        if (combo.getSelectedIndex() > 0) {
            old.setTitle(combo.getSelectedItem().toString());
        }

        old.setFirstName(panel.getFirstNameField().getText());
        old.setLastName(panel.getLastNameField().getText());
        old.setNote(panel.getNoteField().getText());
        old.setLabel(panel.getLabelField().getText());

        owner.applyItemProperties(old);
        dialog.setVisible(false);
    }
}
