package net.raltaren.system;

import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ZoomSpinnerListener implements ChangeListener {

  final System180 owner;

  ZoomSpinnerListener(System180 owner) {
    this.owner = owner;
  }

  public void stateChanged(ChangeEvent evt) {
    JSpinner spinner = (JSpinner)evt.getSource();
    // The spinner model must return Double values, or the cast throws ClassCastException. With no
    // current account the change is dropped.
    Double valueDouble = (Double)spinner.getValue();
    float factor = valueDouble.floatValue();
    if (System180.currentAccount != null) System180.currentAccount.setEurFactor(factor);
  }

}
