package net.raltaren.system;

import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ScaleSpinnerListener implements ChangeListener {
    final JSpinner spinner;
    final Customer2 p;
    final System180 owner;

    ScaleSpinnerListener(System180 p, JSpinner s, Customer2 r) {
        owner = p;
        spinner = s;
        this.p = r;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // Spinner percent becomes a factor, so 25 gives 1.25 and -10 gives 0.9. The model must
        // hold Double values.
        float s = ((Double) spinner.getValue()).floatValue();
        p.setVatFactor(s / 100f + 1);
        owner.updatePreview();
    }
}
