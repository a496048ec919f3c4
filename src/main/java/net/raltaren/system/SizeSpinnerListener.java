package net.raltaren.system;

import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class SizeSpinnerListener implements ChangeListener {
    final JSpinner spinner;
    final Customer2 agent;
    final System180 owner;

    SizeSpinnerListener(System180 owner, JSpinner spinner, Customer2 agent) {
        this.owner = owner;
        this.spinner = spinner;
        this.agent = agent;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // Percent becomes a factor on the surcharge, so 20 gives 1.2. The model must hold Double
        // values.
        float percent = ((Double) spinner.getValue()).floatValue();
        agent.setSurcharge(percent / 100f + 1);
        owner.updatePreview();
    }
}
