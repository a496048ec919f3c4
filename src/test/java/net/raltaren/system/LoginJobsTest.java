/*
 * Drives the running program from its entry point and checks the login dialog, the update notice
 * and software list, a proxy that asks for a login, and the help-menu windows with the
 * preferences. The @BeforeAll method starts an HttpServer on a free loopback port that serves
 * files from stubs/, stores its root URL in base, and calls System180.main with a fresh temporary
 * data directory unless another test class in the same JVM has already started the program. Tests
 * reach the UI through static fields of System180, run Swing work through onEdt, and poll with
 * waitFor for windows that appear later. Program state is shared by every test in the JVM, so
 * tests that change system180.httpBase or proxy settings set them back in finally blocks or at
 * their end.
 */
package net.raltaren.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The login, update, changelog, about, help and preferences jobs, each from the program's start:
 * System180.main opens the main window and the login; the update list, changelog and download
 * pages come from stubs/, served on this machine.
 */
class LoginJobsTest {

  /**
   * Stub server shared by every test of the class; stop() shuts it down after the last one.
   */
  static HttpServer server;
  static String base;

  @BeforeAll
  static void start() throws Exception {
    // Resolved against the working directory, so the tests must run where the stubs folder exists.
    Path root = Path.of("stubs").toAbsolutePath();
    // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // Drops the leading slash, so a request for /software/list.csv resolves to
      // stubs/software/list.csv; normalize folds any .. segments before the containment check
      // below.
      Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
      // A path that ends up outside stubs after normalizing, a directory or a missing file all get
      // 404 with no body, since a length of -1 means none.
      if (!file.startsWith(root) || !Files.isRegularFile(file)) {
        exchange.sendResponseHeaders(404, -1);
      } else {
        byte[] body = Files.readAllBytes(file);
        // Only .html files go out as text/html; the CSV list and every other file are sent as
        // text/plain.
        exchange.getResponseHeaders().set("Content-Type", file.toString().endsWith(".html") ? "text/html" : "text/plain");
        // The exact byte count is sent as the length before the body is written.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(body);
        }
      }
      // Closing in both branches ends the exchange, including the 404 responses that wrote no
      // body.
      exchange.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    // The window is held in a static field, so only the first test class to run in this JVM starts
    // the program; the data directory property must be set before main so the program's files go
    // to a new temporary folder.
    if (System180.frame == null) {
      File dir = Files.createTempDirectory("system180").toFile();
      System.setProperty("system180.dataDir", dir.getPath());
      System180.main(new String[0]);
    }
    // The help window is also awaited because the help test later reads System180.helpWindow
    // directly.
    waitFor(() -> System180.frame != null && System180.frame.isShowing() && System180.helpWindow != null);
  }

  @AfterAll
  static void stop() {
    // A delay of 0 stops the server at once, without waiting for open exchanges.
    server.stop(0);
  }

  @Test
  void aWrongDealerCodeAndAnEmptyFieldAreRefusedAndTheFullVersionStaysLocked() throws Exception {
    // The dialog is opened by the program's start, so the test only waits until it shows.
    waitFor(() -> System180.loginDialog != null && System180.loginDialog.isShowing());
    // what a start grants before any login (other tests of this JVM set a dealer's modes)
    System180.expertMode = false;
    System180.userMode = 0x10;
    JPasswordField user = System180.loginPanel.getUserField();
    JPasswordField password = System180.loginPanel.getPasswordField();

    // doClick runs the OK handler synchronously on the EDT, so the assertions after onEdt returns
    // already see its effect.
    onEdt(() -> {
      user.setText("WRONG");
      System180.loginPanel.getOkButton().doClick();
      return null;
    });
    assertFalse(password.isVisible(), "a wrong dealer code does not lead to the password step");
    assertTrue(System180.loginDialog.isShowing());

    // An emptied field shows the placeholder again, which the first step refuses unchecked.
    onEdt(() -> {
      user.setText("");
      // setText alone sends no key events, so every key listener of the field is handed a
      // Backspace release to make it react to the emptied text as if the user had typed.
      for (KeyListener l : user.getKeyListeners()) {
        l.keyReleased(new KeyEvent(user, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_BACK_SPACE, KeyEvent.CHAR_UNDEFINED));
      }
      System180.loginPanel.getOkButton().doClick();
      return null;
    });
    // The field holds the placeholder text from the message bundle, read back with getPassword
    // because it is a password field.
    assertEquals(System180.messages.getString("loginPanel.user.text"), new String(user.getPassword()));
    assertFalse(password.isVisible());
    // A second empty attempt without the key event, so the field is truly empty; OK must refuse it
    // as well.
    onEdt(() -> {
      user.setText("");
      System180.loginPanel.getOkButton().doClick();
      return null;
    });
    assertFalse(password.isVisible());
    // The profiles that LicenseFileWriter writes name these codes; none passes without the
    // licence server.
    for (String code : new String[] {"DSYS", "DDDD", "XXXX"}) {
      // validateUsername is called directly against the program's profile address, and each code
      // must be rejected.
      assertFalse(System180.frame.validateUsername(code, System180.profileAddress));
    }

    // Cancel: the program runs on without a login, and the full version stays locked.
    onEdt(() -> {
      System180.loginPanel.getCancelButton().doClick();
      return null;
    });
    assertFalse(System180.loginDialog.isShowing());
    assertFalse(System180.isExpertMode());
    assertEquals(0x10, System180.getUserMode(), "catalogue sizes: no K series, no fine size steps");
    // onEdt hands the Callable's result back to the test thread, so the flag can be compared here.
    assertEquals(600, onEdt(() -> new D_(720f, 430f).getRemovableFlag()), "a drawer stays locked");
  }

  @Test
  void theUpdateNoticeAndTheSoftwareListAreServedFromThisMachine() throws Exception {
    // Sends the program's requests straight to the stub server, with no proxy in between.
    System.setProperty("system180.httpBase", base);
    System180.settings.setProperty("useProxyServer", "false");
    // Kept so that finally can restore it after the version is changed below.
    String version = System180.programVersion;
    try {
      onEdt(() -> {
        System180.frame.checkForUpdate(false);
        return null;
      });
      // The notice may appear only after checkForUpdate has returned, so the test polls for it.
      waitFor(() -> System180.updateDialog != null && System180.updateDialog.isShowing());
      List<String> texts = texts(System180.updateDialog);
      assertTrue(texts.contains(System180.messages.getString("updateDialog.tle0")), texts.toString());
      assertTrue(texts.contains("Version 10.7.0 can be downloaded now."), texts.toString());
      onEdt(() -> {
        button(System180.updateDialog, System180.messages.getString("updateDialog.button.text")).doClick();
        return null;
      });
      assertFalse(System180.updateDialog.isShowing());

      // The download page of the notice is served here too.
      String[] update = System180.findUpdate();
      assertEquals(base + "/software/download.html", update[1]);
      try (InputStream in = new URL(update[1]).openStream()) {
        assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("10.7.0"));
      }
      // The same version or a newer one is no update.
      System180.programVersion = "10.7.0";
      assertNull(System180.findUpdate());
      System180.programVersion = "10.12.1";
      assertNull(System180.findUpdate());
      // Restored at once so that the later steps use the real version; finally restores it again
      // if an assertion fails earlier.
      System180.programVersion = version;

      onEdt(() -> {
        System180.frame.showSoftwareUpdate();
        return null;
      });
      // Table cells are read by column index: column 2 holds the program name, 3 the version, and
      // 0 the status icon whose text ends in the image name.
      javax.swing.JTable table = System180.softwareUpdateDialog.getPanel().getTable();
      assertEquals(1, table.getRowCount(), "the Windows package of the list is offered off macOS");
      assertEquals("System180", table.getValueAt(0, 2));
      assertEquals("10.7.0", table.getValueAt(0, 3));
      assertEquals("Installieren", System180.softwareUpdateDialog.getPanel().getActionButton().getText());
      // Install downloads the shown row alone (its instruction /tmp is the folder), not the hidden
      // row of the same name: no spinner is left running over the finished row.
      onEdt(() -> {
        System180.softwareUpdateDialog.getPanel().getActionButton().doClick();
        return null;
      });
      // The action button's label changes from Installieren to Beenden when the install step ends,
      // so the test polls for that label.
      waitFor(() -> "Beenden".equals(System180.softwareUpdateDialog.getPanel().getActionButton().getText()));
      // A short pause gives the status cell time to change after the label, before column 0 is
      // checked for the Complete icon.
      Thread.sleep(600);
      assertTrue(table.getValueAt(0, 0).toString().endsWith("Complete.png"), table.getValueAt(0, 0).toString());
      onEdt(() -> {
        System180.softwareUpdateDialog.getPanel().getCloseButton().doClick();
        return null;
      });
      assertFalse(System180.softwareUpdateDialog.isShowing());

      // A list that cannot be read is not reported as current.
      System.setProperty("system180.httpBase", "http://127.0.0.1:9");
      // The old notice is kept so the wait below can tell it apart from the new dialog object that
      // checkForUpdate(true) must show.
      UpdateDialog notice = System180.updateDialog;
      onEdt(() -> {
        System180.frame.checkForUpdate(true);
        return null;
      });
      waitFor(() -> System180.updateDialog != notice && System180.updateDialog.isShowing());
      assertFalse(texts(System180.updateDialog).toString().contains("current"), texts(System180.updateDialog).toString());
    } finally {
      System180.programVersion = version;
      // Leaves httpBase pointing away from the stub server for the tests that follow.
      System.setProperty("system180.httpBase", "http://127.0.0.1:9");
    }
  }

  @Test
  void aProxyThatAsksForALoginGetsItFromTheProxyLoginDialog() throws Exception {
    // Holds the Proxy-Authorization header of the latest request, or null when it had none.
    AtomicReference<String> login = new AtomicReference<>();
    HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    proxy.createContext("/", exchange -> {
      login.set(exchange.getRequestHeaders().getFirst("Proxy-Authorization"));
      // A request without credentials gets 407 with a Basic challenge, which should make the
      // program open the proxy login.
      if (login.get() == null) {
        exchange.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"proxy\"");
        exchange.sendResponseHeaders(407, -1);
      } else {
        // Once credentials arrive, the stub list is returned for any path that was asked for.
        byte[] body = Files.readAllBytes(Path.of("stubs/software/list.csv"));
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
      }
      exchange.close();
    });
    proxy.start();
    System180.settings.setProperty("useProxyServer", "true");
    System180.settings.setProperty("proxyHost", "127.0.0.1");
    System180.settings.setProperty("proxyPort", String.valueOf(proxy.getAddress().getPort()));
    // Built anew with the proxy of the settings, as at a start.
    System180.softwareUpdateDialog = null;
    try {
      // invokeLater lets the test thread go on to find and fill the proxy login while
      // showSoftwareUpdate is still running.
      SwingUtilities.invokeLater(System180.frame::showSoftwareUpdate);
      waitFor(() -> proxyLogin() != null);
      onEdt(() -> {
        proxyLogin().panel.getUserField().setText("agent");
        proxyLogin().panel.getPasswordField().setText("secret");
        proxyLogin().panel.getOkButton().doClick();
        return null;
      });
      waitFor(() -> System180.softwareUpdateDialog != null
          && System180.softwareUpdateDialog.getPanel().getTable().getRowCount() == 1);
      // Basic credentials are the user and password joined by a colon and Base64-encoded, built
      // here from the two values typed above.
      assertEquals("Basic " + java.util.Base64.getEncoder().encodeToString("agent:secret".getBytes()), login.get());
      onEdt(() -> {
        System180.softwareUpdateDialog.setVisible(false);
        return null;
      });
      // the update check reads the list through the same proxy
      login.set(null);
      assertEquals("10.7.0", System180.findUpdate()[0]);
      assertNotNull(login.get());
    } finally {
      proxy.stop(0);
      System180.settings.setProperty("useProxyServer", "false");
      // Cleared again so that the next use builds the dialog without the proxy.
      System180.softwareUpdateDialog = null;
    }
  }

  /**
   * Returns the first showing LoginDialog among all open windows, or null while none shows.
   */
  static LoginDialog proxyLogin() {
    for (java.awt.Window w : java.awt.Window.getWindows()) {
      if (w instanceof LoginDialog && w.isShowing()) {
        return (LoginDialog) w;
      }
    }
    return null;
  }

  @Test
  void theChangelogAboutHelpAndPreferencesOpenAndAPreferenceIsKept() throws Exception {
    System.setProperty("system180.httpBase", base);
    try {
      click("menu.help.changelog");
      // The first wait checks the window's initial text; loadRemoteChangelog is then called
      // directly to fetch the stub server's changelog.
      waitFor(() -> System180.changelogWindow.isShowing()
          && text(System180.changelogWindow.pane).contains("Export as Wavefront OBJ"));
      onEdt(() -> {
        System180.changelogWindow.loadRemoteChangelog();
        return null;
      });
      assertTrue(text(System180.changelogWindow.pane).contains("new finishes for the fronts"),
          "the remote changelog is shown");
      onEdt(() -> {
        System180.changelogWindow.setVisible(false);
        return null;
      });
    } finally {
      System.setProperty("system180.httpBase", "http://127.0.0.1:9");
    }

    // click waits on the EDT until the entry's handler returns; the modal preferences are opened
    // through openPreferences instead.
    click("menu.help.about");
    assertTrue(System180.aboutDialog.isShowing());
    assertTrue(texts(System180.aboutDialog).toString().contains(System180.programVersion));
    onEdt(() -> {
      System180.aboutDialog.setVisible(false);
      return null;
    });

    click("menu.help.help");
    assertTrue(System180.helpWindow.isShowing());
    assertTrue(text(System180.helpWindow.pane).contains("3D view"), "the help of the module families");
    onEdt(() -> {
      // The Close button is found by its localized label anywhere in the window.
      button(System180.helpWindow, System180.messages.getString("helpWindow.close")).doClick();
      return null;
    });
    assertFalse(System180.helpWindow.isShowing());

    // Preferences: a proxy and a mail server are set and kept; Cancel keeps nothing.
    openPreferences();
    onEdt(() -> {
      System180.useProxyServerCheckBox.setSelected(true);
      System180.proxyHostField.setText("127.0.0.1");
      System180.proxyPortField.setText("3128");
      System180.useDefinedServerCheckBox.setSelected(false);
      System180.smtpField.setText("127.0.0.1");
      System180.smtpPasswordField.setText("secret");
      button(System180.preferencesDialog, System180.messages.getString("preferences.ok")).doClick();
      return null;
    });
    assertFalse(System180.preferencesDialog.isShowing());
    // Reads the settings file that the OK button just wrote.
    String stored = Files.readString(Path.of(System180.getConfigFilePath()), StandardCharsets.ISO_8859_1);
    assertTrue(stored.contains("proxyHost=127.0.0.1"), stored);
    assertFalse(stored.contains("secret"), "the password is not stored as typed");
    // The stored form of the password is kept so the next save can be compared with it.
    String scrambled = System180.settings.getProperty("smtpPassword");
    openPreferences();
    onEdt(() -> {
      button(System180.preferencesDialog, System180.messages.getString("preferences.ok")).doClick();
      return null;
    });
    assertFalse(scrambled.equals(System180.settings.getProperty("smtpPassword")),
        "the same password is stored under a new IV");

    // This round changes only the host field before Cancel; the reload below must still show the
    // host saved earlier.
    openPreferences();
    onEdt(() -> {
      System180.proxyHostField.setText("elsewhere");
      button(System180.preferencesDialog, System180.messages.getString("preferences.cancel")).doClick();
      return null;
    });

    // A restart reads the settings file again.
    System180.settings.clear();
    System180.loadProperties();
    openPreferences();
    assertEquals("127.0.0.1", System180.proxyHostField.getText());
    assertEquals("3128", System180.proxyPortField.getText());
    // The field shows the typed password again, so the stored form is turned back into it when
    // loaded.
    assertEquals("secret", new String(System180.smtpPasswordField.getPassword()));
    assertFalse(System180.useDefinedServerCheckBox.isSelected());
    onEdt(() -> {
      button(System180.preferencesDialog, System180.messages.getString("preferences.cancel")).doClick();
      return null;
    });
    // Switches the proxy off and the defined mail server back on, so the tests that follow do not
    // use the proxy set here.
    System180.settings.setProperty("useProxyServer", "false");
    System180.settings.setProperty("useDefinedServer", "true");
  }

  /** Opens the modal preferences through their menu entry and waits until they show. */
  static void openPreferences() throws Exception {
    JMenuItem item = menuItem("menu.help.preferences");
    // invokeLater, because doClick on the modal dialog's entry does not return until the dialog
    // closes; onEdt here would wait forever.
    SwingUtilities.invokeLater(item::doClick);
    waitFor(() -> System180.preferencesDialog != null && System180.preferencesDialog.isShowing());
  }

  /**
   * Meant for entries whose windows do not block: onEdt waits for the click to finish.
   */
  static void click(String key) throws Exception {
    JMenuItem item = menuItem(key);
    onEdt(() -> {
      item.doClick();
      return null;
    });
  }

  /**
   * Searches the direct items of every top-level menu for the localized label; null items such as
   * separators are skipped, submenus are not searched, and an AssertionError is thrown when no
   * entry matches.
   */
  static JMenuItem menuItem(String key) {
    String text = System180.messages.getString(key);
    for (int i = 0; i < System180.frame.getJMenuBar().getMenuCount(); i++) {
      JMenu menu = System180.frame.getJMenuBar().getMenu(i);
      for (int j = 0; j < menu.getItemCount(); j++) {
        if (menu.getItem(j) != null && text.equals(menu.getItem(j).getText())) {
          return menu.getItem(j);
        }
      }
    }
    throw new AssertionError("no menu entry " + text);
  }

  /**
   * Returns the whole document text; the range always fits, so BadLocationException is turned into
   * an AssertionError.
   */
  static String text(javax.swing.text.JTextComponent c) {
    try {
      return c.getDocument().getText(0, c.getDocument().getLength());
    } catch (javax.swing.text.BadLocationException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * Collects JLabel texts depth first in component order; a JLabel is not searched further even
   * though it is a Container.
   */
  static List<String> texts(Container c) {
    List<String> texts = new ArrayList<>();
    for (Component child : c.getComponents()) {
      if (child instanceof JLabel) {
        texts.add(((JLabel) child).getText());
      } else if (child instanceof Container) {
        texts.addAll(texts((Container) child));
      }
    }
    return texts;
  }

  /**
   * Depth-first search for the first AbstractButton whose text matches exactly; returns null when
   * none does.
   */
  static AbstractButton button(Container c, String text) {
    for (Component child : c.getComponents()) {
      if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
        return (AbstractButton) child;
      }
      if (child instanceof Container) {
        AbstractButton b = button((Container) child, text);
        if (b != null) {
          return b;
        }
      }
    }
    return null;
  }

  /**
   * Runs the task on the EDT and waits for it. Any Exception, runtime ones included, is carried
   * back and rethrown on the test thread. An Error such as a failed assertion reaches the caller
   * wrapped by invokeAndWait.
   */
  static <T> T onEdt(Callable<T> task) throws Exception {
    AtomicReference<T> result = new AtomicReference<>();
    AtomicReference<Exception> error = new AtomicReference<>();
    SwingUtilities.invokeAndWait(() -> {
      try {
        result.set(task.call());
      } catch (Exception e) {
        error.set(e);
      }
    });
    if (error.get() != null) {
      throw error.get();
    }
    return result.get();
  }

  /**
   * Polls every 50 ms for up to 20 seconds and fails with "timed out" rather than hanging; it must
   * not run on the EDT, where the awaited windows could never appear.
   */
  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < end, "timed out");
      Thread.sleep(50);
    }
  }
}
