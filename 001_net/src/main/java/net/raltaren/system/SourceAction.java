/*
 * Text action carrying a mode number. Only mode 1 has an effect, asking the owner to show the
 * shadow; any other mode makes the action do nothing.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

class SourceAction extends AbstractAction {
                private int m_mode;
                final System180 owner;
                public SourceAction(System180 system180, String text, KeyStroke stroke, int mode) {
                    super(text);
                    this.owner = system180;
                    // A null stroke leaves the action without an accelerator.
                    if (stroke != null) {
                        putValue(AbstractAction.ACCELERATOR_KEY, stroke);
                    }
                    m_mode = mode;
                }
                @Override public void actionPerformed(ActionEvent event) {
                    if (m_mode == 1) {
                        this.owner.showShadow(true);
                    }
                }
            }
