/*
 * Drives the status dialog's send button in two phases. While sent is false, a press disables both
 * dialog buttons, starts the progress display and launches an OrderSubmitTask. That task receives
 * the log area, both buttons and the progress bar. Once sent is true, a press only hides the
 * status dialog and, when the panel's open check box is ticked, opens the document at appPath.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import com.qualetec.gui.EmailStatusPanel;

/*
 * This action actually sends a prepared order.
 */

class SendOrderAction extends AbstractAction {
                OrderData order;
                String email, replyEmail, appPath;
                /**
                 * Starts false, so the first press submits; once true, a press closes the dialog
                 * instead.
                 */
                boolean sent = false;
                final System180 owner;

                public SendOrderAction(System180 system180, String text, OrderData orderI, String emailI,
                                       String replyEmailI, String appPathI) {
                    super(text);
                    this.owner = system180;
                    order = orderI;
                    email = emailI;
                    replyEmail = replyEmailI;
                    appPath = appPathI;
                }
                @Override public void actionPerformed(ActionEvent event) {
                    final EmailStatusPanel panel =
                        this.owner.emailStatusDialog.getPanel();
                    if (sent) {
                        this.owner.emailStatusDialog.setVisible(false);
                        if (panel.getOpenCheckBox().isSelected()) {
                            try {
                                // A failure to open the document is only printed, so the dialog
                                // stays hidden either way.
                                System180.openDocument(appPath, "", true);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Both buttons are disabled so neither can be pressed while the task runs.
                        final JButton p_closeButton = panel.getCloseButton();
                        p_closeButton.setEnabled(false);
                        final JButton p_retryButton = panel.getRetryButton();
                        p_retryButton.setEnabled(false);
                        final JProgressBar p_progressBar = panel.getProgressBar();
                        // With showProgressBar set, the bar is made visible; otherwise it switches
                        // to indeterminate mode.
                        if (System180.showProgressBar) {
                            p_progressBar.setVisible(true);
                        } else {
                            p_progressBar.setIndeterminate(true);
                        }
                        final JTextArea p_log = panel.getLogArea();
                        // The retry button is passed before the close button, and the task takes
                        // them in that order.
                        new OrderSubmitTask(this, p_log, p_retryButton, p_closeButton,
                            p_progressBar).start();
                    }
                }
            }
