/*
 * Converts the spinner's percent into a VAT factor and refreshes the preview; for example, 19
 * gives 1.19.
 */
package net.raltaren.system;

import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ScaleSpinnerListener implements ChangeListener {
    final JSpinner spinner;
    final Customer2 agent;
    final System180 owner;

    ScaleSpinnerListener(System180 owner, JSpinner spinner, Customer2 agent) {
        this.owner = owner;
        this.spinner = spinner;
        this.agent = agent;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // The spinner model must hold Double values, or this cast throws ClassCastException.
        float percent = ((Double) spinner.getValue()).floatValue();
        agent.setVatFactor(percent / 100f + 1);
        owner.updatePreview();
    }
}
