/*
 * Input verifier that accepts a text field only if Double.parseDouble reads its trimmed text, so
 * empty text fails. The text is left unchanged, and a rejection beeps.
 */
package net.raltaren.system;

import java.awt.Toolkit;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;

class DoubleFieldVerifier extends InputVerifier {
	final System180 frame;
	
	
	
	DoubleFieldVerifier(System180 frame) {
		super();
		this.frame = frame;
	}
	
	@Override
	public boolean verify(JComponent comp) {
		boolean valid = true;
		JTextField tf = (JTextField)comp;
		String value;

		value = tf.getText();
		try {
			Double.parseDouble(value);
		} catch (NumberFormatException nfe) { valid = false; }

		if (!valid) Toolkit.getDefaultToolkit().beep();
		return valid;
    }
	
}
