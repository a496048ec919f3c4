package net.raltaren.system;

import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class OpacitySpinnerListener implements ChangeListener {
    final JSpinner spinner;
    final Customer2 r;
    final System180 owner;

    OpacitySpinnerListener(System180 p, JSpinner s, Customer2 it) {
        owner = p;
        spinner = s;
        r = it;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // Percent becomes a plain fraction, so 75 gives 0.75, with no +1 offset.
        float a = ((Double) spinner.getValue()).floatValue();
        r.setDiscount(a / 100f);
        owner.updatePreview();
    }
}
