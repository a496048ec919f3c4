package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * This action changes the view mode.
 *
 */
class ViewModeAction extends AbstractAction {
                int index, variant;
                final System180 owner;
                
                /**
                 * 
                 * @param text Name of the view mode
                 * @param icon Image displayed next to the name
                 * @param indexI Index for internal management of view modes
                 * @param variantI types this mode may adopt
                 */
                public ViewModeAction(System180 system180, String text, Icon icon, int indexI, int variantI) {
                    super(text, icon);
                    this.owner = system180;
                    index = indexI;
                    variant = variantI;
                }
                @Override public void actionPerformed(ActionEvent event) {
                    // Checks the previous mode before lastViewMode is overwritten below. The hint
                    // appears only when switching from mode 1 to mode 10.
                    if (index == 10 && this.owner.lastViewMode == 1) {
                        Appearances.display.showHint(System180.bundle.getString("contextSensitiveHelp.002.text"));
                    }
                    // The view mode is set before its variant, and lastViewMode is updated last.
                    System180.appearances.setViewMode(index);
                    System180.appearances.setVariant(variant);
                    this.owner.lastViewMode = index;
                }
            }
