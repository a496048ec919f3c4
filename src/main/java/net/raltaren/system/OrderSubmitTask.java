/*
 * Worker task that submits one order. For type 0, it saves the order through the owner and uploads
 * the document, the .sy8 file and a JPEG preview under the returned id. It then mails a
 * confirmation with both files attached. Other types only mail the order with both files. Progress
 * is reported in the log area, and the task ends by stopping the progress display and setting the
 * buttons to a close state or, after a failed non-type-0 mail, a retry state.
 */
package net.raltaren.system;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import net.raltaren.util.Worker;

/**
 * Sends the order as Email and stores it in the database.
 *
 */
class OrderSubmitTask extends Worker {
                
                /**
                 * Status text area: type 0 appends lines, while other types replace its whole
                 * text.
                 */
                final JTextArea log;
                /**
                 * primaryButton is the first button argument and gets the close or retry label;
                 * secondaryButton is the second one and is re-enabled on retry or hidden
                 * otherwise.
                 */
                final JButton primaryButton, secondaryButton;
                final JProgressBar progressBar;
                /**
                 * Source of the order, document file path, recipient, contact name and the sent
                 * flag this task sets.
                 */
                final SendEmailAction action;

                OrderSubmitTask(SendEmailAction sendOrderAction, JTextArea p_log, JButton p_closeButton, JButton p_retryButton, JProgressBar p_progressBar) {
                    super();
                    this.action = sendOrderAction;
                    this.log = p_log;
                    this.primaryButton = p_closeButton;
                    this.secondaryButton = p_retryButton;
                    this.progressBar = p_progressBar;
                }
                /**
                 * Only type 0 is saved to the database, uploaded and answered with a confirmation
                 * mail. Every type is then mailed with the document at filePath and the .sy8 file
                 * attached.
                 */
                @Override public Object construct() {
                	int type = action.order.getType();
                    // With data directory /data and order number 42, this gives
                    // /data/Orders/42.sy8 on a system whose separator is /.
                    String orderFilePath = System180.dataDir.getPath() + File.separator +
                                      "Orders" +
                                      File.separator +
                                      action.order.getNumber() +
                                      ".sy8";
                if (type==0){// save to the database
                    // The id returned by saveOrder decides the rest: zero or below skips the
                    // upload and the database message.
                    int id = this.action.owner.saveOrder(action.order, System180.customer,
                                                    System180.database,
                                                    System180.customer.getCustomerId(),
                                                    action.owner.settings);
                    // Declared outside the try so the finally block can close whichever streams
                    // were opened, even when a later step throws.
                    FileInputStream fis_pdffile = null, fis_sy8file = null;
                    // The if guards the whole try statement, so with an id of 0 or less the try
                    // and its finally are both skipped.
                    if (id>0) try {
                        // Transfer the files to FTP
                        
                        String s_pdfpath = "/html/webseiten/shelfplanner_backoffice_2017/resource/auftragsdateien/pdf/"+id+"_1.pdf";
                        fis_pdffile = new FileInputStream(action.filePath);
                        
                        String s_sy8path = "/html/webseiten/shelfplanner_backoffice_2017/resource/auftragsdateien/sys/"+id+"_1.sy8";
                        fis_sy8file = new FileInputStream(orderFilePath);
                        
                        String s_imgpath = "/html/webseiten/shelfplanner_backoffice_2017/resource/auftragsdateien/img/"+id+"_1.jpg";
                        ByteArrayOutputStream baos_imgfile = new ByteArrayOutputStream();
                        // The preview is cast to BufferedImage and JPEG-encoded in memory, so no
                        // temporary image file is written.
                        ImageIO.write((BufferedImage)action.order.getPreview(), "jpeg", baos_imgfile);
                        ByteArrayInputStream bais_imgfile = new ByteArrayInputStream(baos_imgfile.toByteArray());

                        
                        
                        // Streams and remote paths are matched by array position: the document,
                        // then the .sy8 file, then the image.
                        System180.transferToServer(new InputStream[]{fis_pdffile,fis_sy8file,bais_imgfile}, new String[] { s_pdfpath,s_sy8path,s_imgpath});
                    }catch (UnknownHostException e){
                    	System.out.println("ftp:"+e);
                    }catch (IOException e){
                    	System.out.println("ftp:"+e);
                    } finally {
                        // A byte-array stream holds no resource, so only the two file streams are
                        // closed.
                        closeQuietly(fis_pdffile);
                        closeQuietly(fis_sy8file);
                    }
                    // end of FTP transfer
                    if(id>0) this.log.append("\nDer Auftrag wurde unter der ID "+id+" in die Datenbank gespeichert.");
                }
                    // Credentials come from one of two sources, chosen by the useDefinedServer
                    // setting, which defaults to true when absent.
                    String mailserver = "";
                    String mailusername = "";
                    String mailuserpassword = "";
                    // new Boolean(String) is true only for "true" in any letter case, so any other
                    // text, including "yes", selects the user's own SMTP settings.
                    if (
                    		new Boolean(System180.settings.getProperty(
                                    "useDefinedServer", "true")) ) {
                    	mailserver = "smtp.1und1.de";
                    	mailusername="order@shelfplanner.example";
                    	mailuserpassword = "SMTP_PASSWORD";
                    } else {
                        // Missing settings default to empty strings; the stored password is first
                        // decoded and then decrypted by the owner before use.
                        mailserver = System180.settings.getProperty("smtp",
                                "");
                        mailusername = System180.settings.getProperty(
                                "smtpUsername", "");
                        mailuserpassword = action.owner.decryptPassword(
                                System180.decodePassword(
                                        System180.settings.getProperty(
                                                "smtpPassword", "")));
                    }
                    String subject = "Shelf Planner - " + action.order.getNumber();
                    // The attachments are the action's document followed by the order's .sy8 file.
                    String[] attachmentPaths = new String[]{action.filePath, orderFilePath};
                    File mailto = null;
                    String msg = "";
                    // Records whether a failed mail left the buttons in the retry state, which
                    // keeps the final close setup below from overwriting them.
                    boolean retry = false;
                    // Type 0 passes action.recipient for both address arguments and a confirmation
                    // subject. Other types pass contactName as the second argument with an empty
                    // body.
                    if (type==0) {
                        msg = System180.messages.getString("order.emailBody.text");
                        String errormsg = action.owner.mailer.sendMail(action.recipient,action.recipient,
                                                         "Bestellbest\u00e4tigung:" + subject, msg, 
                                                         attachmentPaths,
                                                         mailserver, mailusername,
                                                         mailuserpassword);
                        // sendMail reports success as null and failure as an error text, which is
                        // appended to the log.
                        if (errormsg == null) {
                            this.log.append(
                                    "\nEine Bestellbest\u00e4tigung wurde an <" +
                                    action.recipient + "> versandt.");
                        } else {
                            this.log.append("\n" + errormsg);
                        }
                        // The order is stored and uploaded above and another press would store it
                        // again, so a failed confirmation is only shown and the button closes.
                        action.sent = true;
                    } else {
                        String errormsg = action.owner.mailer.sendMail(action.recipient, action.contactName,
                                                         subject, "",
                                                         attachmentPaths,
                                                         mailserver, mailusername,
                                                         mailuserpassword);
                        // On failure, the log shows only the error, the first button is relabelled
                        // as retry and both buttons are re-enabled, while sent stays false.
                        if (errormsg != null) {
                            this.log.setText(errormsg);
                            retry = true;
                            this.primaryButton.setText(ResourceBundle.getBundle(
                                                                "com/qualetec/gui/Bundle").
                                                       getString("EmailStatusPanel.retryButton.text"));
                            this.secondaryButton.setEnabled(true);                            
                            this.primaryButton.setEnabled(true);
                            
                        } else {
                            // Success marks the order as sent and replaces the log with the
                            // bundle's success message.
                            action.sent = true;
                            this.log.setText(
                                    System180.messages.getString(
                                            "sendMessage.success.msg"));
                            
                        }
                    }
                    
                   
                // Stops the progress display in whichever mode SendEmailAction started it.
                if (System180.fastMode) {
                    // Turn off the progress bar
                    this.progressBar.setVisible(false);
                } else {
                    this.progressBar.setIndeterminate(false);
                }
                    // Final button state unless a retry is offered: the second button is hidden,
                    // and the first is labelled close and enabled.
                    if (!retry) {
                    this.secondaryButton.setVisible(false);
                    this.primaryButton.setText(ResourceBundle.getBundle(
                                                "com/qualetec/gui/Bundle").
                                               getString("EmailStatusPanel.closeButton.text"));
                    
                    this.primaryButton.setEnabled(true);
                    }
                    
                    return null;
                }

                /**
                 * Closes a stream if one was opened, printing a close failure instead of throwing
                 * it so the other stream is still closed.
                 */
                private static void closeQuietly(InputStream in) {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            System.out.println("ftp:"+e);
                        }
                    }
                }

            }
