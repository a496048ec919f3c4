package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CloseAction implements ActionListener {

	final DialogFrame owner;

	CloseAction(DialogFrame w) {
		owner = w;
	}

	/**
	 * Hides without touching accepted, so it keeps its previous value, and puts back the
	 * selection from before the showing.
	 */
	public void actionPerformed (ActionEvent c) {

		owner.setVisible(false);
		owner.applySelection(owner.lastCode,owner.spec);
		owner.buttonPanel.select(owner.lastCode);
	}
	
	
}
