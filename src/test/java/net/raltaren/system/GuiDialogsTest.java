/*
 * Clicks through panels and dialogs mostly with clickWhenShown. It starts a thread that waits
 * until a window shows, then on the event thread runs optional edits and clicks the button with a
 * given text, while the test thread sits in the dialog's show call; the assertions after that call
 * read what the click left behind. Button texts come from the same bundle the panels use. Two
 * tests rely on the program's static messages and settings and load the UI bundle themselves when
 * no earlier test has. The mail test runs a local SMTP server on port 25 and is skipped when that
 * port cannot be opened.
 */
package net.raltaren.system;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ResourceBundle;
import java.util.function.BooleanSupplier;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.melvarex.SoftwareUpdateDialog;
import com.qualetec.gui.CodePanel;
import com.qualetec.gui.ContentPanel;
import com.qualetec.gui.EmailStatusPanel;
import com.qualetec.gui.FileEntryPanel;
import com.qualetec.gui.FolderPanel;
import com.qualetec.gui.LoginPanel;
import com.qualetec.gui.ModelPanel;
import com.qualetec.gui.NamePanel;
import com.qualetec.gui.OptionButtonPanel;
import com.qualetec.gui.SalesmanPanel;
import com.qualetec.gui.TemplatePanel;
import com.qualetec.gui.ToolbarPanel;
import com.qualetec.gui.UpdatePanel;

/** The com.qualetec.gui panels and the dialogs built on them, clicked as a user would. */
class GuiDialogsTest {

  /**
   * The texts looked up here must match the panels' buttons exactly, or find returns null and the
   * click fails.
   */
  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com/qualetec/gui/Bundle");

  /**
   * The panels only need to be constructed; the test passes as long as each constructor returns.
   */
  @Test
  void everyPanelBuildsWithTheTextsOfItsBundle() {
    new LoginPanel();
    new ContentPanel();
    new TemplatePanel();
    new ModelPanel();
    new FolderPanel();
    new FileEntryPanel();
    new CodePanel();
    new NamePanel();
    new SalesmanPanel();
    new UpdatePanel();
    assertNotNull(new ToolbarPanel().getButton(5));
    assertEquals(BUNDLE.getString("EmailStatusPanel.sendButton.text"),
        new EmailStatusPanel().getSendButton().getText());
  }

  @Test
  void theOptionButtonsKeepOneSelectedCommand() {
    OptionButtonPanel panel = new OptionButtonPanel();
    panel.getToggleButton(0).setActionCommand("ES");
    panel.getToggleButton(1).setActionCommand("EL");
    // With no button selected the command is null; an unknown command such as "XX" clears the
    // selection, and index 32 gives null instead of throwing.
    assertEquals(null, panel.getSelectedCommand());
    panel.setSelectedCommand("EL");
    assertEquals("EL", panel.getSelectedCommand());
    panel.getToggleButton(0).doClick();
    assertEquals("ES", panel.getSelectedCommand());
    panel.setSelectedCommand("XX");
    assertEquals(null, panel.getSelectedCommand());
    assertEquals(null, panel.getToggleButton(32));
  }

  @Test
  void theMessageDialogReturnsTheButtonPressed() throws Exception {
    MessageDialog cancelled = new MessageDialog(null, "Delete the contact?");
    // The clicker must be started before the blocking show call, since the test thread does not
    // get past that call until the click.
    clickWhenShown(cancelled, BUNDLE.getString("MessagePanel.extraButton.text"));
    // 2 for the extra button, 0 for OK.
    assertEquals(2, cancelled.showForResult());

    MessageDialog confirmed = new MessageDialog(null, "Delete the contact?");
    clickWhenShown(confirmed, BUNDLE.getString("MessagePanel.okButton.text"));
    assertEquals(0, confirmed.showForResult());
  }

  @Test
  void theValueDialogsConfirmOnlyWithOk() throws Exception {
    // The same dialog is shown twice, so the second, cancelled show must reset the confirmed state
    // left by the first.
    ConfirmDialog input = new ConfirmDialog(null);
    input.getPanel().setValue("42");
    clickWhenShown(input, BUNDLE.getString("InputPanel.okButton.text"));
    input.showDialog();
    assertTrue(input.isConfirmed());
    assertEquals("42", input.getPanel().getValue());
    clickWhenShown(input, BUNDLE.getString("InputPanel.cancelButton.text"));
    input.showDialog();
    assertFalse(input.isConfirmed());

    OptionDialog option = new OptionDialog(null);
    option.getPanel().setValue("7");
    option.getPanel().getCheckBox().setSelected(true);
    clickWhenShown(option, BUNDLE.getString("OptionPanel.okButton.text"));
    option.open();
    assertTrue(option.isConfirmed());
    assertTrue(option.getPanel().getCheckBox().isSelected());
  }

  @Test
  void theInputDialogKeepsAnEditOnOkAndPutsBackTheOldValueOnCancel() throws Exception {
    ConfirmDialog input = new ConfirmDialog(null);
    input.getPanel().setValue("42");
    // The edit runs on the event thread while the dialog shows, just before OK, so it acts as
    // typing; the cancel below, after changing the value to 44, must put back 43.
    clickWhenShown(input, BUNDLE.getString("InputPanel.okButton.text"), () -> input.getPanel().setValue("43"));
    input.showDialog();
    assertEquals("43", input.getPanel().getValue());
    clickWhenShown(input, BUNDLE.getString("InputPanel.cancelButton.text"), () -> input.getPanel().setValue("44"));
    input.showDialog();
    assertEquals("43", input.getPanel().getValue());
  }

  @Test
  void theOptionDialogKeepsAnEditOnOkAndPutsBackTheOldStateOnCancel() throws Exception {
    OptionDialog option = new OptionDialog(null);
    option.getPanel().setValue("7");
    // The text and the check box are both changed before OK; after cancel both must be back at 8
    // and selected.
    clickWhenShown(option, BUNDLE.getString("OptionPanel.okButton.text"), () -> {
      option.getPanel().setValue("8");
      option.getPanel().getCheckBox().setSelected(true);
    });
    option.open();
    assertEquals("8", option.getPanel().getValue());
    assertTrue(option.getPanel().getCheckBox().isSelected());
    clickWhenShown(option, BUNDLE.getString("OptionPanel.cancelButton.text"), () -> {
      option.getPanel().setValue("9");
      option.getPanel().getCheckBox().setSelected(false);
    });
    option.open();
    assertEquals("8", option.getPanel().getValue());
    assertTrue(option.getPanel().getCheckBox().isSelected());
  }

  @Test
  void theOptionSelectDialogOffersTheAllowedMaterialKeepsAPickOnOkAndPutsBackTheOldOneOnCancel()
      throws Exception {
    // The reseller's tag is M3, and the expected command "B__M3" follows from it and the prefix
    // "B_".
    ItemRecord2 reseller = new ItemRecord2();
    reseller.setTag("M3");
    OptionSelectDialog dialog = new OptionSelectDialog(null);
    dialog.updateOptions("B_", reseller);
    // row 0 is the first material of the lower bank, row 17 the B2 variant of the upper one
    clickWhenShown(dialog, BUNDLE.getString("OptionButtonPanel.confirmButton.text"),
        () -> ((OptionButtonPanel) dialog.getContentPane().getComponent(0)).getToggleButton(0).doClick());
    // Cancel after picking row 17 must leave the confirmed command unchanged.
    dialog.showDialog();
    assertTrue(dialog.isConfirmed());
    assertEquals("B__M3", dialog.getCommand());
    clickWhenShown(dialog, BUNDLE.getString("OptionButtonPanel.cancelButton.text"),
        () -> ((OptionButtonPanel) dialog.getContentPane().getComponent(0)).getToggleButton(17).doClick());
    dialog.showDialog();
    assertFalse(dialog.isConfirmed());
    assertEquals("B__M3", dialog.getCommand());
  }

  @Test
  void theProxyLoginDialogHandsOverWhatWasTyped() throws Exception {
    LoginDialog dialog = new LoginDialog(null);
    dialog.panel.getUserField().setText("proxyuser");
    dialog.panel.getPasswordField().setText("secret");
    clickWhenShown(dialog, BUNDLE.getString("LoginPanel.okButton.text"));
    dialog.showDialog();
    assertFalse(dialog.isCancelled());
    assertEquals("proxyuser", dialog.getUser());
    // The password comes back as a char array, compared element by element.
    assertArrayEquals("secret".toCharArray(), dialog.getPassword());

    clickWhenShown(dialog, BUNDLE.getString("LoginPanel.cancelButton.text"));
    dialog.showDialog();
    assertTrue(dialog.isCancelled());
    // After cancel the dialog hands over no user.
    assertEquals(null, dialog.getUser());
  }

  @Test
  void theDealerLoginRefusesWithoutProfileAndKey() throws Exception {
    if (System180.messages == null) {
      System180.messages = ResourceBundle.getBundle("UI");
    }
    System180 owner = new System180();
    // The profile file is never written, so its URI points at nothing; both the missing file and a
    // null target must be refused.
    File missing = new File(Files.createTempDirectory("login").toFile(), "profiles.dat");
    assertFalse(owner.validateUsername("DSYS", missing.toURI().toString()));
    assertFalse(owner.validateUsername("DSYS", null));

    // The first login step stays where it is when the check refuses.
    LoginPanel panel = new LoginPanel();
    panel.setLoginTarget(missing.toURI().toString());
    JButton loginButton = new JButton();
    JPasswordField confirmField = new JPasswordField();
    JButton confirmButton = new JButton();
    confirmField.setVisible(false);
    confirmButton.setVisible(false);
    panel.getUserField().setText("DSYS");
    // actionPerformed is called directly with a null event; after the refusal the confirm field
    // must stay hidden and the login button visible.
    new PasswordLoginListener(owner, panel, "user", loginButton, panel.getUserField(), confirmField,
        confirmButton).actionPerformed(null);
    assertFalse(confirmField.isVisible());
    assertTrue(loginButton.isVisible());
    owner.dispose();
  }

  @Test
  void theUpdateListSpinsTheIconOfADownloadingRow() throws Exception {
    // The owner handles the action button (search, install, continue).
    class Owner extends javax.swing.JFrame implements java.awt.event.ActionListener {
      public void actionPerformed(java.awt.event.ActionEvent e) {
      }
    }
    Owner owner = new Owner();
    SoftwareUpdateDialog dialog = new SoftwareUpdateDialog(owner, "Update", "", "");
    UpdatePanel panel = dialog.getPanel();
    ((DefaultTableModel) panel.getTable().getModel())
        .addRow(new Object[] {null, Boolean.TRUE, "Plugin", "1.0", "A plugin"});
    // The worker runs for row 0; the test waits up to 20 seconds for column 0 of that row to get a
    // value, then stops the worker.
    com.qualetec.spinner.SpinnerWorker spinner = new com.qualetec.spinner.SpinnerWorker(dialog, 0);
    spinner.start();
    waitFor(() -> panel.getTable().getValueAt(0, 0) != null);
    spinner.cancel();
    dialog.dispose();
    owner.dispose();
  }

  @Test
  void theBugReportIsMailedOverTheServerOfTheSettings() throws Exception {
    // Binding port 25 may need privileges or clash with a running mail server, so the test is
    // skipped instead of failing.
    Assumptions.assumeTrue(portIsFree(25), "the SMTP port 25 cannot be opened here");
    GreenMail mail = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
    mail.start();
    try {
      mail.setUser("order@shop.example", "order@shop.example", "7885841");
      if (System180.messages == null) {
        System180.messages = ResourceBundle.getBundle("UI");
      }
      // The settings' SMTP host points at the local server; it is removed in finally so later
      // tests do not send there.
      System180.settings.setProperty("smtp", "127.0.0.1");
      File log = File.createTempFile("system180", ".log");
      Files.writeString(log.toPath(), "java.lang.IllegalStateException: test\n");

      BugReportDialog dialog = new BugReportDialog(null, "Exception Occurred");
      dialog.setHeading("Send the bug report");
      dialog.setTo("support@shop.example");
      dialog.setCc("debug@shop.example");
      dialog.setSubject("Bug Report test");
      dialog.setAttachments(new String[] {log.getPath()});
      String send = BUNDLE.getString("EmailStatusPanel.sendButton.text");
      String close = BUNDLE.getString("EmailStatusPanel.closeButton.text");
      // The helper waits for the dialog, clicks Send, waits until the same button is relabelled
      // with the close text, and clicks it again to close the dialog, which lets showDialog
      // return.
      new Thread(() -> {
        try {
          waitFor(dialog::isShowing);
          SwingUtilities.invokeAndWait(() -> dialog.getPanel().getSendButton().doClick());
          waitFor(() -> close.equals(dialog.getPanel().getSendButton().getText()));
          SwingUtilities.invokeAndWait(() -> dialog.getPanel().getSendButton().doClick());
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }).start();
      // Read before the dialog shows, the button still carries the send text.
      assertEquals(send, dialog.getPanel().getSendButton().getText());
      assertEquals(0, dialog.showDialog(true));
      assertEquals(System180.messages.getString("sendMessage.success.msg"),
          dialog.getPanel().getStatusArea().getText());

      MimeMessage[] received = mail.getReceivedMessages();
      assertEquals(1, received.length);
      assertEquals("Bug Report test", received[0].getSubject());
      MimeMultipart parts = (MimeMultipart) received[0].getContent();
      // Body part 1 carries the attachment, named like the log file.
      assertEquals(log.getName(), parts.getBodyPart(1).getFileName());
    } finally {
      System180.settings.remove("smtp");
      mail.stop();
    }
  }

  private static boolean portIsFree(int port) {
    // Binding succeeds only if the port is free; try-with-resources closes the socket at once so
    // the server can take the port.
    try (ServerSocket socket = new ServerSocket(port)) {
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /** Clicks the button with the given text in the window once the window shows. */
  private static void clickWhenShown(Window window, String text, Runnable... edits) {
    // The edits run in the same invokeAndWait as the click, just before it, so nothing else on the
    // event thread runs between them.
    Thread clicker = new Thread(() -> {
      try {
        waitFor(window::isShowing);
        SwingUtilities.invokeAndWait(() -> {
          AbstractButton button = find(window, text);
          assertNotNull(button, "no button " + text);
          for (Runnable edit : edits) {
            edit.run();
          }
          button.doClick();
        });
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    clicker.start();
  }

  /**
   * Searches depth first in component order and returns the first visible button with that text;
   * invisible components are still searched for children.
   */
  private static AbstractButton find(Container container, String text) {
    for (Component c : container.getComponents()) {
      if (c instanceof AbstractButton && c.isVisible() && text.equals(((AbstractButton) c).getText())) {
        return (AbstractButton) c;
      }
      if (c instanceof Container) {
        AbstractButton found = find((Container) c, text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Polls every 50 ms and fails with an AssertionError after 20 seconds.
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      Thread.sleep(50);
    }
  }
}
