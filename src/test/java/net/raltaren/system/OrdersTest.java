/*
 * Drives the order side of the running program through its listeners and static UI fields:
 * contacts, a CSV import, the salesman editor with its price factors, the price, weight and parts
 * list of a one-module design, and the order dialog that writes a design file and an encrypted
 * PDF, which the orders dialog then opens and deletes. @BeforeAll starts the program if no other
 * test class has, and gives AppearanceFactory the main window. Dialogs that block are opened with
 * SwingUtilities.invokeLater so the test thread stays free to fill them and answer confirmations,
 * while other steps run through onEdt, which waits. All tests share one window and one data
 * directory, so several of them build the contacts or design they need first.
 */
package net.raltaren.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/**
 * The order jobs from the main window: contacts, CSV import, salesmen and their price factors,
 * price, weight and parts list, creating an order with its PDF, and the orders list.
 */
class OrdersTest {

  /**
   * The shared main window; its fields and listeners are what the tests drive.
   */
  static System180 frame;

  @BeforeAll
  static void start() throws Exception {
    if (System180.frame == null) {
      File dir = Files.createTempDirectory("system180").toFile();
      System.setProperty("system180.dataDir", dir.getPath());
      System180.main(new String[0]);
    }
    waitFor(() -> System180.frame != null && System180.frame.isShowing());
    frame = System180.frame;
    // Set before any test touches the design, since AppearanceFactory keeps its own static
    // reference to the window.
    AppearanceFactory.system = frame;
  }

  /**
   * Polls every 50 ms for up to 20 seconds and fails rather than hanging; it must not run on the
   * EDT.
   */
  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < end, "timed out");
      Thread.sleep(50);
    }
  }

  /**
   * Takes a Runnable and returns nothing; an exception thrown inside reaches the caller wrapped in
   * an InvocationTargetException from invokeAndWait.
   */
  static void onEdt(Runnable r) throws Exception {
    SwingUtilities.invokeAndWait(r);
  }

  static AbstractButton button(Container c, String text) {
    for (Component child : c.getComponents()) {
      if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
        return (AbstractButton) child;
      }
      if (child instanceof Container) {
        AbstractButton b = button((Container) child, text);
        if (b != null) return b;
      }
    }
    return null;
  }

  /** Answers Yes in the confirmation that is showing. */
  static void confirmYes() throws Exception {
    // The Yes label comes from the look and feel, because the option pane's buttons carry that
    // text.
    String yes = UIManager.getString("OptionPane.yesButtonText");
    waitFor(() -> confirmDialog() != null);
    onEdt(() -> button(confirmDialog(), yes).doClick());
  }

  /**
   * A showing dialog counts as a confirmation when a JOptionPane sits anywhere inside it; the
   * first such window wins.
   */
  static JDialog confirmDialog() {
    for (Window w : Window.getWindows()) {
      if (w.isShowing() && w instanceof JDialog && has((JDialog) w, JOptionPane.class)) return (JDialog) w;
    }
    return null;
  }

  static boolean has(Container c, Class<?> type) {
    for (Component child : c.getComponents()) {
      // && binds tighter than ||, so a child matches when it has the type itself or holds such a
      // component further down.
      if (type.isInstance(child) || child instanceof Container && has((Container) child, type)) return true;
    }
    return false;
  }

  /** Waits for the contact editor, fills its name and invoice address, and saves. */
  static void fillContact(String name, String city, String email) throws Exception {
    fillContact(name, city, email, true);
  }

  static void fillContact(String name, String city, String email, boolean waitClosed) throws Exception {
    waitFor(() -> System180.contactDialog != null && System180.contactDialog.isShowing());
    onEdt(() -> {
      System180.contactPanel.getNameField().setText(name);
      // Last name, street and ZIP are filled only when the street is empty, so an editor preloaded
      // by the CSV import keeps its address; city and e-mail are always overwritten.
      if (System180.primaryAddressPanel.getStreetField().getText().isEmpty()) {
        System180.primaryAddressPanel.getLastNameField().setText("Meier");
        System180.primaryAddressPanel.getStreetField().setText("Hauptstr. 1");
        System180.primaryAddressPanel.getZipCodeField().setText("10115");
      }
      System180.primaryAddressPanel.getCityField().setText(city);
      System180.primaryAddressPanel.getEmailField().setText(email);
      frame.contactSaveButton.doClick();
    });
    // With waitClosed false, the caller waits for the next state itself, as the CSV import does
    // when it reopens the editor at once.
    if (waitClosed) {
      waitFor(() -> !System180.contactDialog.isShowing());
    }
  }

  static void deleteAllContacts() throws Exception {
    // Each round deletes the selected contact, answers the confirmation, and waits for the count
    // to drop; an empty combo skips the loop.
    while (System180.contactCombo.getItemCount() > 0) {
      int count = System180.contactCombo.getItemCount();
      // invokeLater, because the listener blocks on its confirmation until confirmYes answers it.
      SwingUtilities.invokeLater(() -> new DeleteContactListener(frame).actionPerformed(null));
      confirmYes();
      waitFor(() -> System180.contactCombo.getItemCount() < count);
    }
  }

  @Test
  void contactsAreAddedEditedDeletedAndKeptAcrossARestart() throws Exception {
    deleteAllContacts();
    SwingUtilities.invokeLater(() -> new NewContactListener(frame).actionPerformed(null));
    fillContact("Meier KG", "Berlin", "meier@example.com");
    SwingUtilities.invokeLater(() -> new NewContactListener(frame).actionPerformed(null));
    fillContact("Schulz", "Hamburg", "schulz@example.com");
    assertEquals(2, System180.contactCombo.getItemCount());

    onEdt(() -> System180.contactCombo.setSelectedItem("Meier KG"));
    SwingUtilities.invokeLater(() -> new SelectContactListener(frame).actionPerformed(null));
    waitFor(() -> System180.contactDialog.isShowing());
    assertEquals("Berlin", System180.primaryAddressPanel.getCityField().getText());
    onEdt(() -> {
      System180.primaryAddressPanel.getCityField().setText("Potsdam");
      frame.contactSaveButton.doClick();
    });
    waitFor(() -> !System180.contactDialog.isShowing());

    onEdt(() -> System180.contactCombo.setSelectedItem("Schulz"));
    SwingUtilities.invokeLater(() -> new DeleteContactListener(frame).actionPerformed(null));
    confirmYes();
    waitFor(() -> System180.contactCombo.getItemCount() == 1);

    // Each save also leaves a copy whose name is the current date as yyMMdd followed by
    // contact.data.
    File backup = new File(System180.dataDir, new SimpleDateFormat("yyMMdd").format(new Date()) + "contact.data");
    assertTrue(new File(System180.dataDir, "contact.data").isFile());
    assertTrue(backup.isFile());

    // A new main window reads contact.data again.
    System180[] restarted = new System180[1];
    // A second System180 built on the EDT reads the contact file afresh, and its table must hold
    // only the one contact left.
    onEdt(() -> restarted[0] = new System180());
    assertEquals(1, restarted[0].consigneeModel.getRowCount());
    // Column 1 of the consignee model holds the Customer object itself.
    Customer meier = (Customer) restarted[0].consigneeModel.getValueAt(0, 1);
    assertEquals("Meier KG", meier.getSearchName());
    assertEquals("Potsdam", meier.getBillingAddress().getCity());
    onEdt(() -> restarted[0].dispose());
    // Rebuilds the shared window's combo after the second window has been disposed.
    onEdt(() -> frame.updateContactCombo());
  }

  @Test
  void anEmptyContactNameIsRefusedAndNothingIsSaved() throws Exception {
    int before = frame.consigneeModel.getRowCount();
    SwingUtilities.invokeLater(() -> new NewContactListener(frame).actionPerformed(null));
    waitFor(() -> System180.contactDialog != null && System180.contactDialog.isShowing());
    onEdt(() -> {
      System180.contactPanel.getNameField().setText("");
      frame.contactSaveButton.doClick();
    });
    assertTrue(System180.contactDialog.isShowing());
    // A red name label is how the refused save shows, while the editor stays open.
    assertEquals(Color.red, System180.contactPanel.getNameLabel().getForeground());
    onEdt(() -> button(System180.contactDialog, frame.messages.getString("editContactDialog.cancel")).doClick());
    waitFor(() -> !System180.contactDialog.isShowing());
    // Cancel leaves 2 in dialogResult, and the row count shows that nothing was added.
    assertEquals(2, frame.dialogResult);
    assertEquals(before, frame.consigneeModel.getRowCount());
  }

  @Test
  void contactsAreImportedFromACsvFile() throws Exception {
    File csv = File.createTempFile("clients", ".csv");
    // Two semicolon-separated lines with seven fields each; the editor is expected to show the
    // third field as the last name.
    Files.writeString(csv.toPath(), "Acme;Anna;Albers;Ring 2;20095;DE;040123\nBeta;Bernd;Bauer;Weg 3;80331;DE;089456\n");
    // The FileDialog is replaced by one whose setVisible shows nothing and only sets the directory
    // and file, so the listener reads the temporary CSV without a native chooser.
    onEdt(() -> frame.fileDialog = new FileDialog(frame) {
      public void setVisible(boolean b) {
        setDirectory(csv.getParent() + File.separator);
        setFile(csv.getName());
      }
    });
    int before = frame.consigneeModel.getRowCount();
    // invokeLater, because the import waits on each modal editor it opens.
    SwingUtilities.invokeLater(() -> new LoadCsvListener(frame).actionPerformed(null));
    waitFor(() -> System180.contactDialog != null && System180.contactDialog.isShowing());
    assertEquals("Albers", System180.primaryAddressPanel.getLastNameField().getText());
    // the import opens the editor again at once for the next line
    fillContact("Acme", "Hamburg", "a@example.com", false);
    waitFor(() -> System180.contactDialog.isShowing()
        && "Bauer".equals(System180.primaryAddressPanel.getLastNameField().getText()));
    fillContact("Beta", "Munich", "b@example.com");
    waitFor(() -> frame.consigneeModel.getRowCount() == before + 2);
    // Imported rows are appended in file order, so the first one sits at index before.
    Customer acme = (Customer) frame.consigneeModel.getValueAt(before, 1);
    assertEquals("Ring 2", acme.getBillingAddress().getStreet());
  }

  @Test
  void salesmenAreAddedPickedAndDeletedWithTheirPriceFactors() throws Exception {
    onEdt(() -> frame.showSalesmanDialog());
    // The preferences' salesman panel opened in between: the dialog's list stays current.
    LoginJobsTest.openPreferences();
    PreferencesTest.cancelPreferences();
    onEdt(() -> frame.showSalesmanDialog());
    int before = frame.agents.size();
    // invokeLater, because the New button opens the modal editor and does not return until it
    // closes.
    SwingUtilities.invokeLater(() -> button(System180.salesmanDialog, frame.messages.getString("salesman.new")).doClick());
    waitFor(() -> editor() != null);
    JDialog editor = editor();
    onEdt(() -> {
      // The first component of the editor's content pane is taken to be its name panel.
      com.qualetec.gui.NamePanel names = (com.qualetec.gui.NamePanel) editor.getContentPane().getComponent(0);
      names.getFirstNameField().setText("Eva");
      names.getLastNameField().setText("Vogel");
      // Spinners are taken in component order: index 0 is VAT, 1 surcharge, 2 discount and 3 the
      // euro factor. The asserts below show the percent entries turned into factors (19 gives
      // 1.19, 10 gives 1.10, 95 gives 0.95), while 1.5 is kept as it is.
      JSpinner[] spinners = spinners(editor);
      spinners[0].setValue(19.0);
      spinners[1].setValue(10.0);
      spinners[2].setValue(95.0);
      spinners[3].setValue(1.5);
      button(editor, frame.messages.getString("salesman.ok")).doClick();
    });
    waitFor(() -> !editor.isShowing());
    onEdt(() -> { }); // New reloads the combos once the modal editor has returned
    assertEquals(before + 1, frame.agents.size());
    assertEquals(before + 1, System180.salesmanDialogPanel.getSalesmanComboBox().getItemCount());
    Customer2 eva = (Customer2) frame.agents.get(before);
    assertEquals("Eva Vogel", eva.getFullName());
    assertEquals(1.19f, eva.getVatFactor(), 1e-4);
    assertEquals(1.10f, eva.getSurcharge(), 1e-4);
    assertEquals(0.95f, eva.getDiscount(), 1e-4);
    assertEquals(1.5f, eva.getEurFactor(), 1e-4);
    assertTrue(new File(System180.dataDir, "agent.data").isFile());

    // Picking her opens the editor again; Cancel restores the factors changed meanwhile.
    onEdt(() -> System180.salesmanDialogPanel.getSalesmanComboBox().setSelectedItem(eva));
    // Selecting an entry in the combo fills the dialog's fields, here the second field with the
    // last name.
    assertEquals("Vogel", System180.salesmanDialogPanel.getSecondField().getText());
    SwingUtilities.invokeLater(() -> button(System180.salesmanDialog, frame.messages.getString("salesman.edit")).doClick());
    waitFor(() -> editor() != null);
    JDialog again = editor();
    onEdt(() -> {
      spinners(again)[0].setValue(7.0);
      button(again, frame.messages.getString("salesman.cancel")).doClick();
    });
    waitFor(() -> !again.isShowing());
    // The 7 entered before Cancel would have given 1.07; the factor must still be 1.19.
    assertEquals(1.19f, eva.getVatFactor(), 1e-4);

    onEdt(() -> System180.salesmanDialogPanel.getSalesmanComboBox().setSelectedItem(eva));
    SwingUtilities.invokeLater(() -> button(System180.salesmanDialog, frame.messages.getString("salesman.delete")).doClick());
    confirmYes();
    waitFor(() -> System180.salesmanDialogPanel.getSalesmanComboBox().getItemCount() == before);
    assertEquals(before, frame.agents.size());
    onEdt(() -> System180.salesmanDialog.setVisible(false));
  }

  /**
   * The modal check together with the salesman title picks out the editor among all showing
   * windows; null while none shows.
   */
  static JDialog editor() {
    for (Window w : Window.getWindows()) {
      if (w.isShowing() && w instanceof JDialog && ((JDialog) w).isModal()
          && frame.messages.getString("salesman.title").equals(((JDialog) w).getTitle())) return (JDialog) w;
    }
    return null;
  }

  /**
   * Collects every JSpinner depth first in component order, so the indexes stay stable for a fixed
   * layout.
   */
  static JSpinner[] spinners(Container c) {
    java.util.List<JSpinner> list = new java.util.ArrayList<>();
    collect(c, list);
    return list.toArray(new JSpinner[0]);
  }

  static void collect(Container c, java.util.List<JSpinner> list) {
    for (Component child : c.getComponents()) {
      if (child instanceof JSpinner) list.add((JSpinner) child);
      else if (child instanceof Container) collect((Container) child, list);
    }
  }

  static void buildDesign() throws Exception {
    onEdt(() -> {
      // The scene is rebuilt only when it is not already a single EE module, so several tests can
      // call this in any order.
      if (AppearanceFactory.getComponentList().size() != 1 || !(AppearanceFactory.getComponentList().get(0) instanceof EE)) {
        // a new design of one EE module, as newDesign builds it for the EE mode
        AppearanceFactory.resetScene(false);
        AppearanceFactory.clearAll();
        AppearanceFactory.currentMode = "EE";
        AppearanceFactory.buildShape(0);
      }
    });
  }

  @Test
  void priceWeightAndPartsListFollowTheDesign() throws Exception {
    buildDesign();
    float price = System180.getDesignPrice();
    float weight = System180.getDesignWeight();
    assertTrue(price > 0 && weight > 0);
    // Builds a parts summary of the current components; one module is expected to yield more than
    // one line.
    int lines = new StorageSummaryProbe().lines();
    assertTrue(lines > 1);
    assertFalse(frame.itemSource.getItems().isEmpty());

    FurnitureModule module = (FurnitureModule) AppearanceFactory.getComponentList().get(0);
    // Removing the only module must bring price and weight to exactly 0 and empty the item list;
    // adding it back must restore the price to within 0.001.
    onEdt(() -> AppearanceFactory.removeComponent(module));
    assertEquals(0f, System180.getDesignPrice());
    assertEquals(0f, System180.getDesignWeight());
    assertTrue(frame.itemSource.getItems().isEmpty());
    onEdt(() -> AppearanceFactory.addComponent(module, true));
    assertEquals(price, System180.getDesignPrice(), 1e-3);
  }

  static class StorageSummaryProbe {
    int lines() {
      StorageSummary summary = new StorageSummary();
      summary.setParts(AppearanceFactory.getComponentList());
      return summary.buildSummary().size();
    }
  }

  @Test
  void anOrderIsCreatedWithItsPdfAndListedOpenedAndDeleted() throws Exception {
    buildDesign();
    if (System180.contactCombo.getItemCount() == 0) {
      SwingUtilities.invokeLater(() -> new NewContactListener(frame).actionPerformed(null));
      fillContact("Order Client", "Berlin", "client@example.com");
    }
    // A salesman made only for this order and removed at the end, so the order dialog can pick one
    // without the salesman editor.
    Customer2 agent = new Customer2();
    agent.setFirstName("Eva");
    agent.setLastName("Vogel");
    agent.setVatFactor(1.19f);
    frame.agents.add(agent);
    // The dealer record comes from the dealer login's profile; none passes the licence check, so
    // the test sets one in the layout that LicenseFileWriter writes.
    System180.dealerProfile = LicenseFileWriter.systemProfile.split(";", -1);
    SwingUtilities.invokeLater(() -> frame.showOrderDialog());
    waitFor(() -> System180.orderDialog != null && System180.orderDialog.isShowing());
    // The profile is needed only while the dialog is built: it is cleared once the dialog shows,
    // and the DSYS code checked next comes from that build.
    System180.dealerProfile = null;
    assertEquals("DSYS", System180.mainCube.getCode());
    onEdt(() -> {
      System180.salespersonCombo.setSelectedItem(agent);
      System180.objectNameField.setText("Shelf hall");
      System180.commentField.setText("Please deliver on Monday");
      System180.previewCheck.setSelected(false);
      System180.overviewCheck.setSelected(false);
    });
    // The name is read before OK; the part after '-' must later equal the stored orderCount, so a
    // name ending in -17 goes with an orderCount of 17.
    String name = frame.orderFileName;
    SwingUtilities.invokeLater(() -> button(System180.orderDialog, frame.messages.getString("orderDialog.ok")).doClick());
    // The delivery address is not complete: the contact editor asks for it; saving goes on.
    waitFor(() -> System180.contactDialog.isShowing() || frame.sendDialog != null && frame.sendDialog.isShowing());
    if (System180.contactDialog.isShowing()) {
      onEdt(() -> frame.contactSaveButton.doClick());
    }
    waitFor(() -> frame.sendDialog != null && frame.sendDialog.isShowing());
    // Cancel in the send dialog ends the job after the design and PDF files have been written.
    onEdt(() -> frame.sendDialog.getPanel().getCancelButton().doClick());

    File design = new File(System180.dataDir, "Orders" + File.separator + name + ".sy8");
    File pdf = new File(System180.dataDir, "PDF" + File.separator + name + ".pdf");
    assertTrue(design.isFile());
    assertTrue(pdf.isFile());
    PdfReader reader = new PdfReader(pdf.getPath());
    assertTrue(reader.isEncrypted());
    // Permissions are a bit mask: the printing bit must be set and the copy bit clear.
    assertEquals(PdfWriter.ALLOW_PRINTING, reader.getPermissions() & PdfWriter.ALLOW_PRINTING);
    assertEquals(0, reader.getPermissions() & PdfWriter.ALLOW_COPY);
    String text = new PdfTextExtractor(reader).getTextFromPage(1);
    assertTrue(text.contains("3D-"), text);
    assertTrue(text.contains("Dealer: Beispielbau GmbH\n") && text.contains("Dealer number: 42\n"), text);
    assertTrue(text.contains("Shelf hall"), text);
    reader.close();
    String orderCount = System180.settings.getProperty("orderCount");
    assertEquals(name.substring(name.indexOf('-') + 1), orderCount);

    // The orders list shows it; it opens and is deleted with its PDF.
    onEdt(() -> frame.showOrdersDialog());
    // The last row with the order's name wins; -1 stays when the order is not listed.
    int row = -1;
    for (int i = 0; i < frame.orderModel.getRowCount(); i++) {
      if (name.equals(frame.orderModel.getValueAt(i, 0))) row = i;
    }
    assertNotEquals(-1, row);
    int selected = row;
    // The preview pane shows the selected order's picture (saved here: the test's canvas has no size).
    onEdt(() -> frame.saveFile(design.getParent(), name, false, new java.awt.image.BufferedImage(40, 30, 1)));
    onEdt(() -> frame.orderTable.changeSelection(selected, 0, false, false));
    // The preview panel is the EAST component of the orders dialog's BorderLayout.
    PreviewPanel preview = (PreviewPanel) ((java.awt.BorderLayout) System180.ordersDialog.getContentPane()
        .getLayout()).getLayoutComponent(java.awt.BorderLayout.EAST);
    waitFor(() -> preview.preview != null);
    // The design is emptied first, so Open has to restore exactly one module from the file.
    onEdt(() -> AppearanceFactory.removeComponent((FurnitureModule) AppearanceFactory.getComponentList().get(0)));
    onEdt(() -> button(System180.ordersDialog, frame.messages.getString("ordersDialog.open")).doClick());
    assertEquals(1, AppearanceFactory.getComponentList().size());
    assertFalse(System180.ordersDialog.isShowing());

    onEdt(() -> frame.showOrdersDialog());
    onEdt(() -> frame.orderTable.changeSelection(selected, 0, false, false));
    // invokeLater, because Delete waits on its confirmation until confirmYes answers it.
    SwingUtilities.invokeLater(() -> button(System180.ordersDialog, frame.messages.getString("ordersDialog.delete")).doClick());
    confirmYes();
    // The PDF is deleted asynchronously from the test's view, so the test polls for it before
    // checking the design file.
    waitFor(() -> !pdf.exists());
    assertFalse(design.exists());
    for (int i = 0; i < frame.orderModel.getRowCount(); i++) {
      assertNotEquals(name, frame.orderModel.getValueAt(i, 0));
    }
    onEdt(() -> System180.ordersDialog.setVisible(false));
    // Takes the salesman out again, so later tests find the agent list as before.
    frame.agents.remove(agent);
  }
}
