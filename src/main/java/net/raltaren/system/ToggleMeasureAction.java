/*
 * Flips the global measure display held by AppearanceFactory on each invocation, and keeps the
 * shared System180 measure menu item's text in step by loading its label from the System180
 * message bundle.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

class ToggleMeasureAction extends AbstractAction {
      final System180 owner;

			public ToggleMeasureAction(System180 system180, String text, KeyStroke stroke) {
                            super(text);
                            this.owner = system180;
                        }
                        /**
                         * The current state is read from the display, not stored here. The menu
                         * item then gets the label for the opposite action.
                         */
                        @Override public void actionPerformed(ActionEvent event) {
                            // For example, with measures hidden, a press shows them and relabels
                            // the item with the hideMeasureMenuItem text; the next press hides
                            // them again and restores the showMeasureMenuItem text.
                            if (! AppearanceFactory.measuresShown) {
                                AppearanceFactory.setMeasuresShown(true);
                                System180.measureMenuItem.setText(System180.messages.getString("hideMeasureMenuItem"));
                            } else {
                                AppearanceFactory.setMeasuresShown(false);
                                System180.measureMenuItem.setText(System180.messages.getString("showMeasureMenuItem")); 
							}
                        }
                    }
