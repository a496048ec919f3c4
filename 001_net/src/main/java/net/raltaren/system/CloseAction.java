package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CloseAction implements ActionListener {

	final DialogFrame owner;

	CloseAction(DialogFrame w) {
		owner = w;
	}

	/**
	 * Hides without touching accepted, so it keeps its previous value.
	 */
	public void actionPerformed (ActionEvent c) {

		owner.setVisible(false);
	}
	
	
}
