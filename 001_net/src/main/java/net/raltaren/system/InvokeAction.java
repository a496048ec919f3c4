/*
 * Label-only action without an icon that hands control to the owner's invokeCommand each time it
 * is triggered.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

public class InvokeAction extends AbstractAction {
      final System180 owner;

			public InvokeAction(System180 system180, String text, KeyStroke stroke) {
                            super(text);
                            this.owner = system180;
                        }
                        @Override public void actionPerformed(ActionEvent event) { 
                            this.owner.invokeCommand();
                        }
                    }
