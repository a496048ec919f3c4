package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

class StringCommandAction extends AbstractAction {

	private String command;
	final System180 frame;
	
	/**
	 * The accelerator is optional. The same command string goes to executeCommand on every
	 * trigger.
	 */
	public StringCommandAction(System180 frame, String name, KeyStroke key, String command) {
		super(name);
		this.frame = frame;
		if (key != null) {
			putValue(ACCELERATOR_KEY, key);
		}
		this.command = command;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) { frame.executeCommand(command); }
	
}
