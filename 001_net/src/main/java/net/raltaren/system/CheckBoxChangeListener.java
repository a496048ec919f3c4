/*
 * Mirrors the owner's overlay check box into its preview: on each change event, the preview's
 * overlay visibility is set to the box's current selection.
 */
package net.raltaren.system;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class CheckBoxChangeListener implements ChangeListener {
                final ShadowUtils owner;
				CheckBoxChangeListener(ShadowUtils view) {
                    super();
                    this.owner = view;
                }
                public void stateChanged(ChangeEvent event) {
                    owner.preview.setOverlayVisible(owner.overlayCheckBox.isSelected());
                }
        }
