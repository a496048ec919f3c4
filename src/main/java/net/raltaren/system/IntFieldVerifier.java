/*
 * Input verifier that accepts a text field only when its whole text parses as an int, beeping when
 * it does not.
 */
package net.raltaren.system;

import java.awt.Toolkit;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;

  class IntFieldVerifier extends InputVerifier {
      final System180 owner;

      IntFieldVerifier(System180 system180) {
          super();
          this.owner = system180;
      }

        @Override public boolean verify(JComponent component) {
            JTextField field = (JTextField)component;
            boolean verified = false;
            try {
                // Integer.parseInt rejects surrounding spaces, decimals and values beyond the int
                // range, so "2147483648" and " 5" both fail.
                Integer.parseInt(field.getText());
                verified = true;
            } catch (NumberFormatException exception) {
                Toolkit.getDefaultToolkit().beep();
            }
            return verified;
        }
    }
