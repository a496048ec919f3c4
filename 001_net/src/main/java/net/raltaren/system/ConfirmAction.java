package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ConfirmAction implements ActionListener {

	final DialogFrame owner;

	ConfirmAction(DialogFrame w) {
		owner = w;
	}
	
	/**
	 * accepted is set before hiding, and the selection stays.
	 */
	public void actionPerformed (ActionEvent c) {

		owner.accepted = true;
		owner.setVisible(false);
	}	


}
