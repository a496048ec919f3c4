/*
 * Verifies a number field by trying three parsers in turn and, on the first success, rewriting the
 * text in the shared number format. A field that fails all three is rejected with a beep, and each
 * failure is logged to System180.log.
 */
package net.raltaren.system;

import java.awt.Toolkit;
import java.text.ParseException;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;

class NumberFieldVerifier extends InputVerifier {
	final System180 frame;
	
	
	
	NumberFieldVerifier(System180 frame) {
		super();
		this.frame = frame;
	}
	
	@Override
	public boolean verify(JComponent comp) {
		boolean valid = false;
		JTextField tf = (JTextField)comp;
		String s = tf.getText();
		
		try {
			// parse with the number format and reformat the text
			Number number = System180.numberFormat.parse(s);
			if (number instanceof Long) {
				double value = ((Long)number).doubleValue();
				tf.setText(System180.numberFormat.format(value));
				valid = true;
			} else if (number instanceof Double) {
				double value = ((Double)number).doubleValue();
				tf.setText(System180.numberFormat.format(value));
				valid = true;					
			} else if (number instanceof Float) {
				double value = ((Float)number).floatValue();
				tf.setText(System180.numberFormat.format(value));
				valid = true;				
			} else if (number instanceof Integer) {
				long value = ((Integer)number).intValue();
				tf.setText(System180.numberFormat.format(value));
				valid = true;				
			}
		} catch (ParseException pe) {
			valid = false;
			System180.log.println(pe.getMessage());
		}

		if (!valid) {
			try { 
				// Second attempt uses plain Java decimal syntax, so "1234.5" passes here even if
				// the locale format rejected it.
				double value = Double.parseDouble(s);
				tf.setText(System180.numberFormat.format(value));
				valid = true;
			} catch (NumberFormatException nfe) {
				valid = false;
				System180.log.println(nfe.getMessage());				
			}
		}
		
		if (!valid) {
			// remove all possible thousands separators
			s = s.trim().replaceAll("\\.", "");
			// replace all occurances of the comma
			s = s.replaceAll(",", ".");
			// Third attempt: "1.234,5" loses its points to become "1234,5", then its comma becomes
			// a point to give "1234.5", which parses to 1234.5.
			try 
			{ 
				double value = Double.parseDouble(s);
				tf.setText(System180.numberFormat.format(value));
				valid = true;
			} catch (NumberFormatException nfe) {
				valid = false;
				System180.log.println(nfe.getMessage());				
			}
		}
		
		if (!valid) Toolkit.getDefaultToolkit().beep();
		return valid;
    }
	
}
