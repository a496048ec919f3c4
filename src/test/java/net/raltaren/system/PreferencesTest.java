/*
 * Drives the running program's preferences dialog on the event dispatch thread to check the
 * reseller tab. The first test clears the salesmen, confirms the tab is missing, then adds one
 * salesman and sets the currency and surcharge spinners. It checks what OK writes to the agent
 * file, then adds and deletes names in the "reseller.salesman" list through their option panes.
 * The second test checks that the totals display applies the same factors. Both tests save the
 * frame's agent list first and restore and save it at the end, because the program and its data
 * directory are shared between tests.
 */
package net.raltaren.system;

import static net.raltaren.system.LoginJobsTest.button;
import static net.raltaren.system.LoginJobsTest.onEdt;
import static net.raltaren.system.LoginJobsTest.openPreferences;
import static net.raltaren.system.LoginJobsTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The preferences' salesmen and reseller tabs, from the program's start: the salesman chosen in
 * the salesmen tab gets the reseller tab with his currency factor and surcharge, kept by OK; the
 * reseller tab's name list is kept in the setting "reseller.salesman".
 */
class PreferencesTest {

  @Test
  void theResellerTabSetsTheChosenSalesmansFactorsAndKeepsTheNameList() throws Exception {
    // The program is started only once per JVM, with a temporary data directory so the test's
    // agent file and settings stay out of the user's data.
    if (System180.frame == null) {
      File dir = Files.createTempDirectory("system180").toFile();
      System.setProperty("system180.dataDir", dir.getPath());
      System180.main(new String[0]);
    }
    waitFor(() -> System180.frame != null && System180.frame.isShowing());
    System180 frame = System180.frame;
    java.util.List before = new java.util.ArrayList(frame.agents);
    onEdt(() -> {
      frame.agents.clear();
      return null;
    });

    // Without a salesman there is no reseller tab.
    openPreferences();
    // indexOfComponent returns -1 when the tab is not in the pane.
    assertEquals(-1, System180.preferencesTabbedPane.indexOfComponent(System180.resellerTab));
    cancelPreferences();

    Customer2 anna = new Customer2();
    anna.setFirstName("Anna");
    anna.setLastName("Berg");
    anna.setSurcharge(1.1f);
    frame.agents.add(anna);
    openPreferences();
    assertSame(anna, System180.currentAccount);
    // With exactly one salesman, opening the preferences makes him the current account and inserts
    // the reseller tab as the third tab.
    assertEquals(2, System180.preferencesTabbedPane.indexOfComponent(System180.resellerTab));
    assertEquals(1.1f, anna.getSurcharge(), 1e-6f, "showing the factors changes none");
    onEdt(() -> {
      System180.currencySpinner.setValue(1.5);
      System180.surchargeSpinner.setValue(20.0);
      button(System180.preferencesDialog, System180.messages.getString("preferences.ok")).doClick();
      return null;
    });
    Customer2 stored = (Customer2) System180.loadAgentFile().get(0);
    assertEquals(1.5f, stored.getEurFactor(), 1e-6f);
    // The surcharge spinner is in percent, so 20.0 is stored as the factor 1.2; the currency
    // spinner value 1.5 is stored unchanged as the EUR factor.
    assertEquals(1.2f, stored.getSurcharge(), 1e-6f);

    // A name is added through its input dialog, then the first real name is deleted.
    System180.settings.setProperty("reseller.salesman", "---;Ute");
    System180.salesmanCombo.removeAllItems();
    // The combo is refilled to match the setting, so the new and delete buttons start from the
    // same list "---;Ute".
    for (String s : "---;Ute".split(";")) System180.salesmanCombo.addItem(s);
    openPreferences();
    Container reseller = (Container) System180.resellerTab;
    // The button opens a modal input dialog, which would block an onEdt call, so it is clicked
    // through invokeLater and the dialog is found afterwards by polling.
    SwingUtilities.invokeLater(() -> button(reseller, System180.messages.getString("salesman.new")).doClick());
    JDialog input = waitForOptionPane();
    onEdt(() -> {
      optionPane(input).setInputValue("Max");
      optionPane(input).setValue(javax.swing.JOptionPane.OK_OPTION);
      return null;
    });
    // The name entered in the input dialog is appended to the end of the list.
    waitFor(() -> "---;Ute;Max".equals(System180.settings.getProperty("reseller.salesman")));
    assertEquals("Max", onEdt(() -> System180.salesmanCombo.getSelectedItem()));
    onEdt(() -> {
      // Index 1 is "Ute", because index 0 is the "---" entry, so confirming the delete leaves
      // "---;Max".
      System180.salesmanCombo.setSelectedIndex(1);
      return null;
    });
    SwingUtilities.invokeLater(() -> button(reseller, System180.messages.getString("salesman.delete")).doClick());
    JDialog confirm = waitForOptionPane();
    onEdt(() -> {
      optionPane(confirm).setValue(javax.swing.JOptionPane.YES_OPTION);
      return null;
    });
    waitFor(() -> "---;Max".equals(System180.settings.getProperty("reseller.salesman")));
    cancelPreferences();

    System180.settings.remove("reseller.salesman");
    onEdt(() -> {
      frame.agents.clear();
      frame.agents.addAll(before);
      frame.saveAgents();
      return null;
    });
  }

  @Test
  void theHudTotalsTakeTheChosenSalesmansFactorsAsTheOrderDoes() throws Exception {
    DesignJobsTest.startProgram();
    new DesignJobsTest().newDesign();
    System180 frame = System180.frame;
    java.util.List before = new java.util.ArrayList(frame.agents);
    Customer2 eva = new Customer2();
    eva.setFirstName("Eva");
    eva.setLastName("Roth");
    // A VAT factor of 1.25 is shown as a VAT percent of 25.
    eva.setVatFactor(1.25f);
    onEdt(() -> {
      frame.agents.clear();
      frame.agents.add(eva);
      return null;
    });
    openPreferences();
    onEdt(() -> {
      System180.currencySpinner.setValue(1.5);
      System180.surchargeSpinner.setValue(20.0);
      button(System180.preferencesDialog, System180.messages.getString("preferences.ok")).doClick();
      return null;
    });
    java.text.NumberFormat money = java.text.NumberFormat.getNumberInstance(System180.locale);
    money.setMinimumFractionDigits(2);
    // net price x currency factor x surcharge, and the salesman's VAT, as in the order document
    assertEquals(money.format(System180.getDesignPrice() * 1.5f * 1.2f), DesignJobsTest.info("total"));
    assertEquals(money.format(25), DesignJobsTest.info("vatPercent"));
    onEdt(() -> {
      // Clearing the current account and recalculating makes later tests see the totals without
      // this salesman's factors.
      System180.currentAccount = null;
      frame.agents.clear();
      frame.agents.addAll(before);
      frame.saveAgents();
      frame.recalculateTotals();
      return null;
    });
  }

  static void cancelPreferences() throws Exception {
    onEdt(() -> {
      button(System180.preferencesDialog, System180.messages.getString("preferences.cancel")).doClick();
      return null;
    });
    // Cancel must close the dialog, so the next openPreferences starts from a closed dialog.
    assertFalse(System180.preferencesDialog.isShowing());
  }

  /** The option pane (input or confirmation) that a button of the preferences opened. */
  static JDialog waitForOptionPane() throws InterruptedException {
    // A one-element array lets the polling lambda pass the dialog it found back out.
    JDialog[] found = new JDialog[1];
    waitFor(() -> {
      for (Window w : Window.getWindows()) {
        // The preferences dialog itself is skipped, so only a showing dialog whose content pane
        // holds a JOptionPane as its first component is taken.
        if (w instanceof JDialog && w.isShowing() && w != System180.preferencesDialog
            && ((JDialog) w).getContentPane().getComponentCount() > 0
            && ((JDialog) w).getContentPane().getComponent(0) instanceof javax.swing.JOptionPane) {
          found[0] = (JDialog) w;
          return true;
        }
      }
      return false;
    });
    return found[0];
  }

  static javax.swing.JOptionPane optionPane(JDialog dialog) {
    return (javax.swing.JOptionPane) dialog.getContentPane().getComponent(0);
  }
}
