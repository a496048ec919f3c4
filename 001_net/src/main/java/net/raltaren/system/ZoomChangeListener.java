/*
 * Maps the owner's zoom slider to a preview scale: the slider value is divided by 100, so 150
 * becomes a zoom of 1.5.
 */
package net.raltaren.system;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ZoomChangeListener implements ChangeListener{
                final ShadowUtils owner;

				ZoomChangeListener(ShadowUtils view){
                    super();
                    owner = view;
                }
                public void stateChanged(ChangeEvent event) {
                    owner.preview.setZoom(owner.zoomSlider.getValue() / 100f);
                }
        }
