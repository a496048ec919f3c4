/*
 * Undoes edits made in a dialog. It puts back the VAT factor, surcharge and discount captured at
 * construction, then refreshes the preview and hides the dialog.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

class RestoreValuesListener implements ActionListener {
    final Customer2 vatAgent;
    final Customer2 rateAgent;
    final JDialog dialog;
    /**
     * These values are a snapshot taken when the listener is built, so later spinner changes do
     * not alter what is restored.
     */
    final float savedVatFactor;
    final float savedSurcharge;
    final float savedDiscount;
    final System180 owner;

    /**
     * vatFactor restores the VAT factor, surcharge the surcharge and discount the discount.
     */
    RestoreValuesListener(System180 owner, Customer2 vatAgent, float vatFactor, Customer2 rateAgent, float surcharge, float discount, JDialog dialog) {
        this.owner = owner;
        this.vatAgent = vatAgent;
        savedVatFactor = vatFactor;
        this.rateAgent = rateAgent;
        savedSurcharge = surcharge;
        savedDiscount = discount;
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        vatAgent.setVatFactor(savedVatFactor);
        rateAgent.setSurcharge(savedSurcharge);
        rateAgent.setDiscount(savedDiscount);
        // The preview is updated only after all three values are restored, so it never shows a mix
        // of old and new settings.
        owner.updatePreview();
        dialog.setVisible(false);
    }
}
