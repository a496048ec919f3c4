/*
 * Feeds the owner's source slider into the preview: each change event passes the slider's current
 * integer value to the preview's setSource.
 */
package net.raltaren.system;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class SourceChangeListener implements ChangeListener{
            	final ShadowUtils owner;
                SourceChangeListener(ShadowUtils view){
                    super();
                    owner = view;
                }
                public void stateChanged(ChangeEvent event) {
                    owner.preview.setSource(owner.sourceSlider.getValue());
                }
        }
