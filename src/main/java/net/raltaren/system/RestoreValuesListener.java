package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

class RestoreValuesListener implements ActionListener {
    final Customer2 p;
    final Customer2 r;
    final JDialog dialog;
    final float savedY;
    final float savedM;
    final float savedL;
    final System180 owner;

    /**
     * f1 restores the VAT factor, f2 the surcharge and f3 the discount.
     */
    RestoreValuesListener(System180 para1, Customer2 para2, float f1, Customer2 para3, float f2, float f3, JDialog d) {
        owner = para1;
        p = para2;
        savedY = f1;
        r = para3;
        savedM = f2;
        savedL = f3;
        dialog = d;
    }

    /**
     * Cancel path: writes back the three saved values, refreshes the preview, then hides the
     * dialog.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        p.setVatFactor(savedY);
        r.setSurcharge(savedM);
        r.setDiscount(savedL);
        owner.updatePreview();
        dialog.setVisible(false);
    }
}
