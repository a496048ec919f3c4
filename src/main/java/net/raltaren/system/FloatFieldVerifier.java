/*
 * Input verifier for text fields that accepts the text only if Float.parseFloat can parse it,
 * beeping on rejection. Swing then keeps focus in the field.
 */
package net.raltaren.system;

import java.awt.Toolkit;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;

  class FloatFieldVerifier extends InputVerifier {
      final System180 owner;

      FloatFieldVerifier(System180 system180) {
          super();
          this.owner = system180;
      }

        @Override public boolean verify(JComponent component) {
            // The component must be a JTextField; anything else throws ClassCastException.
            JTextField field = (JTextField)component;
            boolean verified = false;
            try {
                // Float.parseFloat trims surrounding whitespace, so " 2.5 " passes, while an empty
                // field throws and fails.
                Float.parseFloat(field.getText());
                verified = true;
            } catch (NumberFormatException exception) {
                Toolkit.getDefaultToolkit().beep();
            }
            return verified;
        }
    }
