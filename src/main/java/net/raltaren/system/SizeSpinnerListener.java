package net.raltaren.system;

import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class SizeSpinnerListener implements ChangeListener {
    final JSpinner spinner;
    final Customer2 it;
    final System180 owner;

    SizeSpinnerListener(System180 p, JSpinner s, Customer2 r) {
        owner = p;
        spinner = s;
        it = r;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // Percent becomes a factor on the surcharge, so 20 gives 1.2. The model must hold Double
        // values.
        float s = ((Double) spinner.getValue()).floatValue();
        it.setSurcharge(s / 100f + 1);
        owner.updatePreview();
    }
}
