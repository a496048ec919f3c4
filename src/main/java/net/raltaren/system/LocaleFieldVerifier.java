package net.raltaren.system;

import java.awt.Toolkit;
import java.util.Locale;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
   * Verifies a locale entered as five characters: a two-letter language,
   * a separator and a two-letter country.
   */
  class LocaleFieldVerifier extends InputVerifier {
      final System180 owner;

      LocaleFieldVerifier(System180 system180) {
          super();
          this.owner = system180;
      }

        /**
         * Returns <code>true</code> if the text in <code>component</code>'s
         * text field has five characters and a locale can be built from it.
         */
        @Override public boolean verify(JComponent component) {
            JTextField field= (JTextField) component;
            
            String locale=  field.getText();
            // Only the length is checked. The character at index 2 is skipped whatever it is, so
            // "de_DE" and "de-DE" both give language "de" and country "DE". Other lengths fail
            // without a beep.
            if (locale.length()==5) {
	        try {
	        	String lang=locale.substring(0,2);
	        	String country=locale.substring(3,5);
	        	new Locale(lang,country);
	        	
	        	return true;
	        } catch (NullPointerException exception) {
                Toolkit.getDefaultToolkit().beep();
                return false;
            }
            }
        	return false;
        	
        }
    }
