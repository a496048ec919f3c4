package net.raltaren.system;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowClosingAdapter extends WindowAdapter {

  final System180 owner;

  WindowClosingAdapter(System180 owner) {
    this.owner = owner;
  }

  /**
   * Only hides infoDialog. Unlike SaveAndExitListener, nothing is saved.
   */
  public void windowClosing(WindowEvent event) {
    owner.infoDialog.setVisible(false);
  }

}
