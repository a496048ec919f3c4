/*
 * Turns a spinner's percent into the customer's discount as a fraction and redraws the preview on
 * each change.
 */
package net.raltaren.system;

import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class OpacitySpinnerListener implements ChangeListener {
    final JSpinner spinner;
    final Customer2 agent;
    final System180 owner;

    OpacitySpinnerListener(System180 owner, JSpinner spinner, Customer2 agent) {
        this.owner = owner;
        this.spinner = spinner;
        this.agent = agent;
    }

    /**
     * The spinner model must hold Double values, or the cast throws ClassCastException.
     */
    @Override
    public void stateChanged(ChangeEvent e) {
        // Percent becomes a plain fraction, so 75 gives 0.75, with no +1 offset.
        float percent = ((Double) spinner.getValue()).floatValue();
        agent.setDiscount(percent / 100f);
        // Runs after the discount is set so the preview shows the new value.
        owner.updatePreview();
    }
}
