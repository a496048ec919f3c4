/*
 * Drives the running program's Swing windows from JUnit to check the contacts dialog, the saved
 * settings of the order dialog, the parts table and the salesman editor. One program instance is
 * started, or reused if another test class already started it, and shared through the static
 * frame. Tests act on its public fields and static dialogs, and use the OrdersTest helpers to
 * wait, click and answer confirmations. The tests clear the designs, stored order settings and
 * agents they set up, but the contacts they add stay in the table.
 */
package net.raltaren.system;

import static net.raltaren.system.OrdersTest.button;
import static net.raltaren.system.OrdersTest.confirmYes;
import static net.raltaren.system.OrdersTest.onEdt;
import static net.raltaren.system.OrdersTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The contacts dialog (a contact's orders, opening one, deleting a contact), the order dialog's
 * saved settings, and the parts table of the parts list window.
 */
class ContactsDialogTest {

  static System180 frame;

  @BeforeAll
  static void start() throws Exception {
    // main is only called when no frame exists yet, so several test classes can share one program,
    // and the data directory property is set first so that this run writes into a new temporary
    // folder.
    if (System180.frame == null) {
      File dir = Files.createTempDirectory("system180").toFile();
      System.setProperty("system180.dataDir", dir.getPath());
      System180.main(new String[0]);
    }
    // This wait runs on both paths, because a frame started by another class may not be showing
    // yet.
    waitFor(() -> System180.frame != null && System180.frame.isShowing());
    frame = System180.frame;
    AppearanceFactory.system = frame;
  }

  /**
   * Only the items directly inside each top-level menu are searched, and separators are skipped
   * because getItem returns null for them. The first item whose text matches is returned, or null
   * if there is none.
   */
  static JMenuItem menuItem(String text) {
    JMenuBar bar = frame.getJMenuBar();
    for (int i = 0; i < bar.getMenuCount(); i++) {
      JMenu menu = bar.getMenu(i);
      for (int j = 0; j < menu.getItemCount(); j++) {
        if (menu.getItem(j) != null && text.equals(menu.getItem(j).getText())) return menu.getItem(j);
      }
    }
    return null;
  }

  /**
   * Column 1 of the consignee model holds the Customer object itself. The first row whose search
   * name equals the given name is returned, or -1 if no row matches, which the delete test waits
   * for.
   */
  static int rowOf(String name) {
    for (int i = 0; i < frame.consigneeModel.getRowCount(); i++) {
      if (name.equals(((Customer) frame.consigneeModel.getValueAt(i, 1)).getSearchName())) return i;
    }
    return -1;
  }

  static Customer addContact(String name) throws Exception {
    Customer c = new Customer();
    c.setSearchName(name);
    onEdt(() -> frame.consigneeModel.addContact(c));
    return c;
  }

  /**
   * The loop runs over a copy of the component list, so removing modules cannot upset the loop if
   * removeComponent changes that list.
   */
  static void clearDesign() throws Exception {
    onEdt(() -> {
      for (Object o : new ArrayList(AppearanceFactory.getComponentList())) {
        AppearanceFactory.removeComponent((FurnitureModule) o);
      }
    });
  }

  /**
   * The module count of the built design is the reference: after the design is cleared, opening
   * the order must bring back exactly that many modules, either by the action button or by a
   * double-click. The open is refused once the design file is deleted.
   */
  @Test
  void theContactsDialogShowsAContactsOrdersAndOpensOne() throws Exception {
    OrdersTest.buildDesign();
    int modules = AppearanceFactory.getComponentList().size();
    Customer client = addContact("Dialog Client");
    Order order = new Order(1);
    order.setNumber("991231-7");
    order.setObjectName("Hall shelf");
    client.addOrder(order);
    String orders = System180.dataDir.getPath() + File.separator + "Orders" + File.separator;
    // The design is saved under the order number in the Orders folder, which is the file that the
    // open steps read back and that is deleted later.
    onEdt(() -> frame.saveFile(orders, "991231-7", true, null));

    onEdt(() -> menuItem(frame.messages.getString("menu.orders.contacts")).doClick());
    waitFor(() -> System180.contactsDialog != null && System180.contactsDialog.isShowing());
    int row = rowOf("Dialog Client");
    // Selecting the contact fills the detail model with that contact's orders, so its single row
    // can be checked.
    onEdt(() -> frame.consigneeTable.changeSelection(row, 0, false, false));
    assertEquals(1, frame.detailModel.getRowCount());
    assertEquals("991231-7", frame.detailModel.getValueAt(0, 0));
    assertEquals("Hall shelf", frame.detailModel.getValueAt(0, 1));
    // The action button stays disabled until an order row is selected.
    assertFalse(frame.actionButton.isEnabled());
    onEdt(() -> frame.detailTable.changeSelection(0, 0, false, false));
    assertTrue(frame.actionButton.isEnabled());

    // Open order reads the design back from Orders/.
    clearDesign();
    // The design was cleared just before, so the module count can only match if the click read the
    // design back from the file.
    onEdt(() -> frame.actionButton.doClick());
    assertEquals(modules, AppearanceFactory.getComponentList().size());
    assertFalse(System180.contactsDialog.isShowing());

    // A double-click on the order does the same.
    onEdt(() -> frame.showContactsDialog());
    clearDesign();
    // The synthetic event has a click count of 2 at point 5,5, which falls in the first row as
    // long as rows are more than 5 pixels high.
    onEdt(() -> frame.detailTable.dispatchEvent(new MouseEvent(frame.detailTable, MouseEvent.MOUSE_CLICKED,
        System.currentTimeMillis(), 0, 5, 5, 2, false)));
    assertEquals(modules, AppearanceFactory.getComponentList().size());
    assertFalse(System180.contactsDialog.isShowing());

    // Without the design file the order cannot be opened.
    new File(orders, "991231-7.sy8").delete();
    onEdt(() -> frame.showContactsDialog());
    // The selection is cleared first so that selecting row 0 is a real change, even if that row
    // was still selected, and the button state is worked out again.
    onEdt(() -> frame.detailTable.clearSelection());
    onEdt(() -> frame.detailTable.changeSelection(0, 0, false, false));
    assertFalse(frame.actionButton.isEnabled());
    onEdt(() -> System180.contactsDialog.setVisible(false));
    clearDesign();
  }

  @Test
  void aContactIsDeletedFromTheTableAndFromContactData() throws Exception {
    addContact("Table Delete");
    onEdt(() -> frame.showContactsDialog());
    int row = rowOf("Table Delete");
    onEdt(() -> frame.consigneeTable.changeSelection(row, 0, false, false));
    // The click is posted with invokeLater, which returns at once, so this thread is not held
    // while the click runs and can go on to confirmYes.
    SwingUtilities.invokeLater(() -> button(System180.contactsDialog, frame.messages.getString("contactsDialog.delete")).doClick());
    confirmYes();
    waitFor(() -> rowOf("Table Delete") == -1);
    // The contact must be gone from the loaded contact data as well as from the table.
    for (Object o : System180.loadContacts()) {
      assertFalse("Table Delete".equals(((Customer) o).getSearchName()));
    }
    onEdt(() -> System180.contactsDialog.setVisible(false));
  }

  @Test
  void theOrderDialogsSettingsAreSavedAndRestored() throws Exception {
    // Two contacts are added so that the settings test can later move the combo to a different
    // one.
    addContact("Settings A");
    addContact("Settings B");
    SwingUtilities.invokeLater(() -> frame.showOrderDialog());
    waitFor(() -> System180.orderDialog != null && System180.orderDialog.isShowing());
    onEdt(() -> {
      System180.languageCombo.setSelectedIndex(1);
      System180.contactCombo.setSelectedItem("Settings A");
      System180.previewCheck.setSelected(false);
      System180.overviewCheck.setSelected(true);
    });
    // The item text at index 1 is captured so that it can be compared with what is stored and with
    // what is restored.
    String language = (String) System180.languageCombo.getSelectedItem();
    // The contact chosen in the combo is the current contact.
    assertEquals("Settings A", frame.currentConsignee.getSearchName());

    // The width button switches between the narrow and the wide dialog.
    onEdt(() -> button(System180.orderDialog, frame.messages.getString("orderDialog.toggleWidth")).doClick());
    int first = System180.orderDialog.getWidth();
    onEdt(() -> button(System180.orderDialog, frame.messages.getString("orderDialog.toggleWidth")).doClick());
    // The width after the second click must be the other of the two sizes: if the first click left
    // the dialog 410 wide it must now be 707, and otherwise 410.
    assertEquals(first == 410 ? 707 : 410, System180.orderDialog.getWidth());

    onEdt(() -> button(System180.orderDialog, frame.messages.getString("orderDialog.saveSettings")).doClick());
    waitFor(() -> !System180.orderDialog.isShowing());
    assertEquals(language, System180.settings.getProperty("order.languageComboBox.select"));
    assertEquals("Settings A", System180.settings.getProperty("order.contactComboBox.select"));
    assertEquals("false", System180.settings.getProperty("order.previewCheckBox.select"));
    assertEquals("true", System180.settings.getProperty("order.overviewCheckBox.select"));
    // closing the main window stores them (the close then ends the program)
    onEdt(() -> {
      for (java.awt.event.WindowListener l : frame.getWindowListeners()) {
        l.windowClosing(new java.awt.event.WindowEvent(frame, java.awt.event.WindowEvent.WINDOW_CLOSING));
      }
    });
    Properties stored = new Properties();
    // The config file is read back from disk to prove that the close wrote the settings there, not
    // only into the settings held in memory.
    try (InputStream in = new FileInputStream(System180.getConfigFilePath())) {
      stored.load(in);
    }
    assertEquals("Settings A", stored.getProperty("order.contactComboBox.select"));

    // A new order dialog (as at the next start) comes up with the saved settings.
    onEdt(() -> {
      // The combo is moved to the second contact before the dialog is dropped, so a restored first
      // contact can only come from the saved settings. Setting orderDialog to null makes
      // showOrderDialog build a new dialog.
      System180.contactCombo.setSelectedItem("Settings B");
      System180.orderDialog.dispose();
      System180.orderDialog = null;
    });
    SwingUtilities.invokeLater(() -> frame.showOrderDialog());
    waitFor(() -> System180.orderDialog != null && System180.orderDialog.isShowing());
    assertEquals(language, System180.languageCombo.getSelectedItem());
    assertEquals("Settings A", System180.contactCombo.getSelectedItem());
    assertFalse(System180.previewCheck.isSelected());
    assertTrue(System180.overviewCheck.isSelected());
    onEdt(() -> System180.orderDialog.setVisible(false));
    // The four order keys are removed and stored again so that later tests and runs do not start
    // with these choices.
    for (String key : new String[] {"languageComboBox", "contactComboBox", "previewCheckBox", "overviewCheckBox"}) {
      System180.settings.remove("order." + key + ".select");
    }
    System180.storeProperties(System180.settings);
  }

  @Test
  void thePartsTableListsThePartsAndSortsThemByPartKey() throws Exception {
    OrdersTest.buildDesign();
    onEdt(() -> frame.showPartsList());
    waitFor(() -> System180.partsListDialog.isShowing());
    // The parts table must have one row per item, and its column 1 must add up to the total
    // quantity of those items.
    ArrayList items = frame.itemSource.getItems();
    assertEquals(items.size(), frame.partsTableModel.getRowCount());
    int count = 0;
    for (int i = 0; i < frame.partsTableModel.getRowCount(); i++) {
      count += (Integer) frame.partsTableModel.getValueAt(i, 1);
    }
    int parts = 0;
    for (Object o : items) parts += ((SortableEntry) o).quantity;
    assertEquals(parts, count);

    // The description column sorts by the part key (column 4) in the order of SortableEntry.ORDER.
    TableRowComparator sorter = new TableRowComparator(frame.partsTableModel);
    // After sorting on column 2, each adjacent pair of part keys in column 4 must be in collator
    // order; with three rows, two pairs are checked.
    sorter.sortByColumn(2);
    for (int i = 1; i < sorter.getRowCount(); i++) {
      String a = (String) sorter.getValueAt(i - 1, 4);
      String b = (String) sorter.getValueAt(i, 4);
      assertTrue(TableRowComparator.collator.compareStrings(a, b) <= 0, a + " before " + b);
    }
    // a table on the sorter takes the columns of a model set later
    javax.swing.JTable table = new javax.swing.JTable(sorter);
    // The new model has 2 rows and 7 columns. The table shows 7 columns only if setModel tells its
    // listeners that the structure changed, so the table rebuilds its columns.
    sorter.setModel(new javax.swing.table.DefaultTableModel(2, 7));
    assertEquals(7, table.getColumnCount());
    onEdt(() -> button(System180.partsListDialog, frame.messages.getString("partsListDialog.close")).doClick());
    assertFalse(System180.partsListDialog.isShowing());
    clearDesign();
  }

  /**
   * The search is depth-first over child components and returns the first CodePanel it finds, or
   * null if there is none. A CodePanel is checked before the search descends, so nothing inside it
   * is searched.
   */
  static com.qualetec.gui.CodePanel codePanel(java.awt.Container c) {
    for (java.awt.Component child : c.getComponents()) {
      if (child instanceof com.qualetec.gui.CodePanel) return (com.qualetec.gui.CodePanel) child;
      if (child instanceof java.awt.Container) {
        com.qualetec.gui.CodePanel p = codePanel((java.awt.Container) child);
        if (p != null) return p;
      }
    }
    return null;
  }

  /**
   * An already listed agent holds a user name. Reusing that name keeps the editor open and turns
   * the code label red, and a free name closes it and adds the new agent. A salesman built with a
   * customer id keeps his user name and cannot edit it.
   */
  @Test
  void aSalesmansUserNameIsRefusedWhenTakenAndKeptForDatabaseSalesmen() throws Exception {
    Customer2 ute = new Customer2();
    ute.setFirstName("Ute");
    ute.setLastName("Lang");
    ute.setUsername("ulang");
    frame.agents.add(ute);
    Customer2 added = new Customer2();
    SwingUtilities.invokeLater(() -> frame.editSalesmanDialog(added));
    waitFor(() -> OrdersTest.editor() != null);
    javax.swing.JDialog editor = OrdersTest.editor();
    com.qualetec.gui.CodePanel codes = codePanel(editor);
    onEdt(() -> {
      // The name panel is expected as the first component of the content pane; the cast fails
      // otherwise.
      com.qualetec.gui.NamePanel names = (com.qualetec.gui.NamePanel) editor.getContentPane().getComponent(0);
      names.getFirstNameField().setText("Jan");
      names.getLastNameField().setText("Kurz");
      // The text of the note field is what ends up as the email of the new agent, as checked after
      // the dialog closes.
      names.getNoteField().setText("jan@example.com");
      codes.getCodeField().setText("ulang");
      button(editor, frame.messages.getString("salesman.ok")).doClick();
    });
    assertTrue(editor.isShowing());
    assertEquals(java.awt.Color.red, codes.getCodeLabel().getForeground());
    onEdt(() -> {
      codes.getCodeField().setText("jkurz");
      button(editor, frame.messages.getString("salesman.ok")).doClick();
    });
    waitFor(() -> !editor.isShowing());
    assertTrue(frame.agents.contains(added));
    assertEquals("jkurz", added.getUsername());
    assertEquals("jan@example.com", added.getEmail());

    // A salesman from the database (customer id not 0) keeps his user name.
    Customer2 max = new Customer2(new String[] {"7", "0", "", "Max", "Roth", "mroth"});
    SwingUtilities.invokeLater(() -> frame.editSalesmanDialog(max));
    waitFor(() -> OrdersTest.editor() != null);
    javax.swing.JDialog again = OrdersTest.editor();
    onEdt(() -> {
      assertFalse(codePanel(again).getCodeField().isEditable());
      codePanel(again).getCodeField().setText("other");
      button(again, frame.messages.getString("salesman.ok")).doClick();
    });
    waitFor(() -> !again.isShowing());
    assertEquals("mroth", max.getUsername());
    // The three agents are removed so that the agent list holds no entries from this test.
    for (Customer2 a : new Customer2[] {ute, added, max}) frame.deleteAgent(a);
  }
}
