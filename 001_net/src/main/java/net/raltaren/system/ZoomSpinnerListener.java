/*
 * Turns each change of the spinner into a scale factor in the settings, then redraws the owner's
 * view.
 */
package net.raltaren.system;

import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ZoomSpinnerListener implements ChangeListener {

    final System180 owner;

    ZoomSpinnerListener(System180 system180) {
        owner = system180;
    }

    @Override
    public void stateChanged(ChangeEvent changeevent) {
        JSpinner jspinner = (JSpinner) changeevent.getSource();
        // The spinner value must be a Double, or the cast throws; 25 gives a factor of 1.25 and 0
        // gives 1.0.
        float f = ((Double) jspinner.getValue()).floatValue();
        // the spinner holds a percentage, the settings take a factor
        System180.settings.setFactor(1.0F + (f / 100F));
        owner.updateView();
    }
}
