package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

class RestoreValuesListener implements ActionListener {
    final ItemProperties p;
    final ItemRecord r;
    final JDialog dialog;
    final float savedY;
    final float savedM;
    final float savedL;
    final System180 owner;

    /**
     * f1 restores offset X, f2 the discount and f3 the base price.
     */
    RestoreValuesListener(System180 para1, ItemProperties para2, float f1, ItemRecord para3, float f2, float f3, JDialog d) {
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
        p.setOffsetX(savedY);
        r.setDiscount(savedM);
        r.setBasePrice(savedL);
        owner.updatePreview();
        dialog.setVisible(false);
    }
}
