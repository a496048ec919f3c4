/*
 * Turns the spinner's percentage into a surcharge multiplier on the current account, then
 * recalculates totals; 15 gives 1.15, and 0 gives 1.
 */
package net.raltaren.system;

import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ScaleSpinnerListener2 implements ChangeListener {

  final System180 owner;

  ScaleSpinnerListener2(System180 owner) {
    this.owner = owner;
  }

  public void stateChanged(ChangeEvent evt) {
    JSpinner spinner = (JSpinner)evt.getSource();
    // The spinner must return Double values, or this cast throws.
    Double valueDouble = (Double)spinner.getValue();
    float percent = valueDouble.floatValue();
    System180.currentAccount.setSurcharge(1 + percent / 100);
    owner.recalculateTotals();
  }
  
}
