/*
 * Sends orders and a bug report through the running program against local servers. A one-time
 * setup starts the program if no main window exists yet. It also starts an in-process FTP server
 * over a temp home and writes the mail, database and FTP settings into System180.settings. Each
 * test gets its own GreenMail SMTP server on a free port. Tests build an order and its PDF, press
 * Send on a panel wired with SendEmailAction, and poll the panel until the background send ends.
 * They then check the received mail, the stored database row and the uploaded files.
 */
package net.raltaren.system;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.mail.Address;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.SwingUtilities;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;
import com.qualetec.gui.EmailStatusPanel;

/**
 * Sending an order (SendEmailAction -> OrderSubmitTask -> MailSender) and the bug report, from
 * the program's start, against GreenMail, MariaDB (the database and user that .ci/run creates)
 * and Apache FtpServer on this machine.
 */
class SendingTest {

  /**
   * Passed to SendEmailAction as the dealer address. Customer mails are expected from it, the
   * manufacturer confirmation is expected to it, and the stored order row is expected to hold it
   * as its email.
   */
  static final String DEALER = "dealer@dealer.example";
  /**
   * Passed to SendEmailAction as the customer address; mails for dealer types 1, 2 and 4 must go
   * to it alone.
   */
  static final String CUSTOMER = "customer@customer.example";
  /**
   * Folder under the FTP user's home where uploads are expected, with the pdf, sys and img
   * subfolders. The leading slash still lands beneath ftpHome, since File(parent, child) joins the
   * two.
   */
  static final String BACKOFFICE = "/html/webseiten/shelfplanner_backoffice_2017/resource/auftragsdateien/";

  /**
   * Temp folder that is the FTP user's home; the manufacturer test reads the uploaded files back
   * from it.
   */
  static File ftpHome;
  static FtpServer ftp;
  /**
   * Replaced before every test, so messages from one test never show up in another.
   */
  GreenMail mail;

  @BeforeAll
  static void startProgramAndFtp() throws Exception {
    // The program is started only when no main window exists, so this class can share one program
    // instance with other test classes in the same JVM. The data folder property must be set
    // before the start so the program works in a temp folder.
    if (System180.frame == null) {
      System.setProperty("system180.dataDir", Files.createTempDirectory("system180").toString());
      SystemLoader.main();
    }
    waitFor(() -> System180.frame != null && System180.frame.isShowing());

    ftpHome = Files.createTempDirectory("backoffice").toFile();
    for (String dir : new String[] {"pdf", "sys", "img"}) {
      new File(ftpHome, BACKOFFICE + dir).mkdirs();
    }
    FtpServerFactory factory = new FtpServerFactory();
    ListenerFactory listener = new ListenerFactory();
    // The listener binds the port freePort found, and the same port goes into the ftpServer
    // setting as host:port.
    int ftpPort = freePort();
    listener.setPort(ftpPort);
    factory.addListener("default", listener.createListener());
    BaseUser user = new BaseUser();
    user.setName("upload");
    user.setPassword("upload");
    user.setHomeDirectory(ftpHome.getPath());
    // WritePermission lets the upload user store files in its home.
    user.setAuthorities(java.util.List.<Authority>of(new WritePermission()));
    // The user is saved into a properties-based user manager, which then holds the only login the
    // server accepts.
    factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
    factory.getUserManager().save(user);
    ftp = factory.createServer();
    ftp.start();

    // The preferences and the back-office settings, as the preferences dialog stores them.
    System180.settings.setProperty("useDefinedServer", "false");
    // These settings are stored the way the preferences dialog stores them; the smtp host matches
    // the address GreenMail binds in startMail.
    System180.settings.setProperty("smtp", "127.0.0.1");
    System180.settings.setProperty("smtpUsername", "order@dealer.example");
    // Stored in the form the two System180 helpers produce from the plain text "secret", which is
    // the password GreenMail's user gets in startMail.
    System180.settings.setProperty("smtpPassword",
        System180.encodeText(System180.scramblePassword(System180.frame, "secret")));
    System180.settings.setProperty("database", "jdbc:mariadb://localhost:3306/system180");
    System180.settings.setProperty("databaseUser", "system180");
    System180.settings.setProperty("databasePassword", "system180");
    System180.settings.setProperty("ftpServer", "127.0.0.1:" + ftpPort);
    System180.settings.setProperty("ftpUsername", "upload");
    System180.settings.setProperty("ftpPassword", "upload");
    // Also copied into System180.database, which the manufacturer test uses for its own JDBC
    // connection.
    System180.database = System180.settings.getProperty("database");
  }

  @AfterAll
  static void stopFtp() {
    // Stops the FTP server and removes the listed settings keys, so later classes in the same JVM
    // do not inherit this class's servers.
    ftp.stop();
    for (String key : new String[] {"useDefinedServer", "smtp", "smtpUsername", "smtpPassword",
        "smtpPort", "database", "databaseUser", "databasePassword", "ftpServer"}) {
      System180.settings.remove(key);
    }
  }

  @BeforeEach
  void startMail() throws Exception {
    // Each test gets a new port, and smtpPort is updated to match. The login set on the server
    // matches smtpUsername and the password "secret" from the setup.
    int port = freePort();
    mail = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
    mail.start();
    mail.setUser("order@dealer.example", "order@dealer.example", "secret");
    System180.settings.setProperty("smtpPort", String.valueOf(port));
  }

  @AfterEach
  void stopMail() {
    mail.stop();
  }

  @Test
  void anOrderOfEachDealerTypeIsMailedWithTheDocumentAndTheDesign() throws Exception {
    // Each pass purges all mailboxes first, so the count of exactly one received message refers to
    // this order only. For example, type 2 must arrive with subject "Shelf Planner - T2" and
    // attachments T2.pdf and T2.sy8.
    for (int type : new int[] {1, 2, 4}) {
      mail.purgeEmailFromAllMailboxes();
      Order order = order(type, "T" + type);
      EmailStatusPanel panel = send(order, pdf("T" + type));
      // The success text is the signal that the background send has finished; reading the received
      // messages any earlier could find none.
      waitFor(() -> System180.messages.getString("sendMessage.success.msg")
          .equals(panel.getStatusArea().getText()));

      MimeMessage[] received = mail.getReceivedMessages();
      assertEquals(1, received.length);
      MimeMessage message = received[0];
      assertEquals("Shelf Planner - T" + type, message.getSubject());
      assertEquals(DEALER, ((javax.mail.internet.InternetAddress) message.getFrom()[0]).getAddress());
      assertEquals(CUSTOMER, address(message.getAllRecipients()));
      MimeMultipart parts = (MimeMultipart) message.getContent();
      // The three parts are an empty text body, the PDF, and the design file. The design file's
      // bytes must equal what order() wrote under Orders.
      assertEquals(3, parts.getCount());
      assertEquals("", parts.getBodyPart(0).getContent());
      assertEquals("T" + type + ".pdf", parts.getBodyPart(1).getFileName());
      assertEquals("T" + type + ".sy8", parts.getBodyPart(2).getFileName());
      assertArrayEquals(Files.readAllBytes(sy8("T" + type).toPath()),
          parts.getBodyPart(2).getInputStream().readAllBytes());
    }
  }

  @Test
  void anOrderToTheManufacturerIsStoredUploadedAndConfirmed() throws Exception {
    // The order dialog takes the dealer login's profile (set here: no profile passes the licence
    // check) and the sales person chosen in it.
    Customer2 agent = new Customer2();
    // Added to frame.agents so the order dialog can offer this sales person; it is removed again
    // before sending, and the stored row must still carry "Eva Vogel".
    agent.setFirstName("Eva");
    agent.setLastName("Vogel");
    System180.frame.agents.add(agent);
    // The -1 limit keeps trailing empty fields, so the profile keeps all its slots when only field
    // 10 is replaced with DEALER.
    String[] dealer = LicenseFileWriter.systemProfile.split(";", -1);
    dealer[10] = DEALER;
    System180.dealerProfile = dealer;
    // The dialog is opened on the event thread and polled until it shows. The agent is then
    // selected and the dialog hidden in one event-thread task.
    SwingUtilities.invokeLater(() -> System180.frame.showOrderDialog());
    waitFor(() -> System180.orderDialog != null && System180.orderDialog.isShowing());
    SwingUtilities.invokeAndWait(() -> {
      System180.salespersonCombo.setSelectedItem(agent);
      System180.orderDialog.setVisible(false);
    });
    System180.dealerProfile = null;
    System180.frame.agents.remove(agent);
    Order order = order(0, "M0");
    File pdf = pdf("M0");
    EmailStatusPanel panel = send(order, pdf);
    // The status text here contains "versandt". Below, the test also checks that it carries the id
    // of the stored row.
    waitFor(() -> panel.getStatusArea().getText().contains("versandt"));

    MimeMessage[] received = mail.getReceivedMessages();
    assertEquals(1, received.length);
    MimeMessage message = received[0];
    // The subject is a confirmation prefix joined to the same "Shelf Planner - <number>" subject
    // the dealer-type mails get.
    assertEquals("Bestellbest\u00e4tigung:Shelf Planner - M0", message.getSubject());
    assertEquals(DEALER, address(message.getAllRecipients()));
    MimeMultipart parts = (MimeMultipart) message.getContent();
    assertEquals(System180.messages.getString("order.emailBody.text"), parts.getBodyPart(0).getContent());
    assertEquals("M0.pdf", parts.getBodyPart(1).getFileName());
    assertEquals("M0.sy8", parts.getBodyPart(2).getFileName());

    int id;
    // The query takes the newest row for M0, ordered by id descending, so a row left by an earlier
    // run with the same number is not picked. That row's id names the uploaded files: id 57 gives
    // pdf/57_1.pdf, sys/57_1.sy8 and img/57_1.jpg.
    try (Connection c = DriverManager.getConnection(System180.database, "system180", "system180");
        PreparedStatement st = c.prepareStatement(
            "SELECT * FROM orders WHERE order_number = ? ORDER BY id DESC")) {
      st.setString(1, "M0");
      try (ResultSet rs = st.executeQuery()) {
        assertTrue(rs.next(), "no row for the order");
        id = rs.getInt("id");
        assertEquals(3572, rs.getInt("account_id"));
        assertEquals("DSYS", rs.getString("username"));
        assertEquals(DEALER, rs.getString("email"));
        assertEquals("Eva Vogel", rs.getString("salesman"));
        // Order type 0 and quantity 3 come from new Order(0) and setAmount(3) in order().
        assertEquals(0, rs.getInt("order_type"));
        assertEquals(3, rs.getInt("quantity"));
      }
    }
    // The id is matched with a trailing space, so id 5 does not pass on a text that says 57.
    assertTrue(panel.getStatusArea().getText().contains("unter der ID " + id + " "));
    assertArrayEquals(Files.readAllBytes(pdf.toPath()),
        Files.readAllBytes(new File(ftpHome, BACKOFFICE + "pdf/" + id + "_1.pdf").toPath()));
    assertArrayEquals(Files.readAllBytes(sy8("M0").toPath()),
        Files.readAllBytes(new File(ftpHome, BACKOFFICE + "sys/" + id + "_1.sy8").toPath()));
    // The uploaded JPEG is the order preview; width 40 matches the 40x30 image that order() sets.
    BufferedImage jpeg = javax.imageio.ImageIO.read(new File(ftpHome, BACKOFFICE + "img/" + id + "_1.jpg"));
    assertEquals(40, jpeg.getWidth());
  }

  @Test
  void aWrongPasswordOrNoMailServerShowsTheErrorAndSendsNothing() throws Exception {
    // The stored password is put back in the finally block, so later tests can still log in to
    // GreenMail.
    String stored = System180.settings.getProperty("smtpPassword");
    System180.settings.setProperty("smtpPassword",
        System180.encodeText(System180.scramblePassword(System180.frame, "wrong")));
    try {
      EmailStatusPanel panel = send(order(1, "W1"), pdf("W1"));
      // The send button turning enabled again marks the end of a failed send, since no success
      // text will come.
      waitFor(() -> panel.getSendButton().isEnabled());
      assertEquals("Authentication Failed", panel.getStatusArea().getText());
      assertEquals(0, mail.getReceivedMessages().length);
      // The send ends offering a retry, and Cancel stays.
      waitFor(() -> !panel.getProgressBar().isIndeterminate());
      // The label and the Cancel button are read after the progress bar stops and a short pause
      // passes.
      Thread.sleep(300);
      assertEquals(java.util.ResourceBundle.getBundle("com/qualetec/gui/Bundle")
          .getString("EmailStatusPanel.retryButton.text"), panel.getSendButton().getText());
      assertTrue(panel.getCancelButton().isVisible());
    } finally {
      System180.settings.setProperty("smtpPassword", stored);
    }

    // The second check removes the host and the port, and expects a connection failure whose text
    // contains "connect". It is skipped when port 25 already has a listener, as the assumption's
    // message says.
    Assumptions.assumeTrue(portIsFree(25), "something listens on the SMTP port 25 here");
    String port = System180.settings.getProperty("smtpPort");
    System180.settings.setProperty("smtp", "");
    System180.settings.remove("smtpPort");
    try {
      EmailStatusPanel panel = send(order(1, "N1"), pdf("N1"));
      waitFor(() -> panel.getSendButton().isEnabled());
      assertTrue(panel.getStatusArea().getText().contains("connect"), panel.getStatusArea().getText());
      assertEquals(0, mail.getReceivedMessages().length);
    } finally {
      System180.settings.setProperty("smtp", "127.0.0.1");
      System180.settings.setProperty("smtpPort", port);
    }
  }

  @Test
  void anUncaughtExceptionIsMailedAsBugReportWithLogAndSettings() throws Exception {
    // The login for the sender account of the bug report, which GreenMail must accept before it
    // stores the report.
    mail.setUser("order@shop.example", "order@shop.example", "7885841");
    // The thread dies with an uncaught exception. The test then polls the open windows until a
    // BugReportDialog shows.
    Thread crash = new Thread(() -> {
      throw new IllegalStateException("test crash");
    });
    crash.start();
    waitFor(() -> bugReport() != null);
    BugReportDialog dialog = bugReport();
    dialog.setBody("Opened a saved design");
    // The one-element array lets the listener AND each event into one flag. The flag stays true
    // only if every change of Cancel's enabled state happened on the event thread.
    boolean[] onEventThread = {true};
    dialog.getPanel().getCancelButton().addPropertyChangeListener("enabled",
        e -> onEventThread[0] &= SwingUtilities.isEventDispatchThread());
    SwingUtilities.invokeAndWait(() -> dialog.getPanel().getSendButton().doClick());
    waitFor(() -> mail.getReceivedMessages().length == 1);
    // Cancel instead of Close: a sent report (result 0) ends the program.
    waitFor(() -> dialog.getPanel().getCancelButton().isEnabled());
    // The dialog is closed with Cancel, and join waits at most 10 s for the crash thread to end.
    assertTrue(onEventThread[0], "the controls change on the event thread");
    SwingUtilities.invokeAndWait(() -> dialog.getPanel().getCancelButton().doClick());
    crash.join(10000);

    MimeMessage message = mail.getReceivedMessages()[0];
    assertTrue(message.getSubject().startsWith("Bug Report "));
    assertEquals("support@shop.example", address(message.getAllRecipients()));
    MimeMultipart parts = (MimeMultipart) message.getContent();
    assertEquals("Opened a saved design", parts.getBodyPart(0).getContent());
    // The attachments are the program's log and config files, named as their paths give them. The
    // log must hold the trace of the crash started above.
    assertEquals(new File(System180.getLogFilePath()).getName(), parts.getBodyPart(1).getFileName());
    assertTrue(new String(parts.getBodyPart(1).getInputStream().readAllBytes(), "UTF-8")
        .contains("IllegalStateException: test crash"), "the log holds the trace of the crash");
    assertEquals(new File(System180.getConfigFilePath()).getName(), parts.getBodyPart(2).getFileName());
  }

  /** The order as the order dialog makes it, its .sy8 file saved under Orders. */
  static Order order(int type, String number) throws Exception {
    // Builds an order of the given type and number with amount 3 and a 40x30 preview. It also
    // writes the design file the send attaches: for "T1" that is Orders/T1.sy8 holding "design T1"
    // in UTF-8.
    Order order = new Order(type);
    order.setNumber(number);
    order.setDate(new Date());
    order.setAmount(3);
    order.setObjectName("Shelf");
    order.setComment("ref " + number);
    order.setLanguageCode("de");
    BufferedImage preview = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
    order.setPreview(preview);
    Files.write(sy8(number).toPath(), ("design " + number).getBytes("UTF-8"));
    return order;
  }

  static File sy8(String number) {
    // The design file for an order number, under the Orders folder of the program's data folder.
    return new File(System180.dataDir, "Orders" + File.separator + number + ".sy8");
  }

  static File pdf(String number) throws Exception {
    // Writes a one-paragraph PDF under the data folder's PDF folder; document.close() finishes the
    // file before it is sent or compared.
    File file = new File(System180.dataDir, "PDF" + File.separator + number + ".pdf");
    Document document = new Document();
    PdfWriter.getInstance(document, new FileOutputStream(file));
    document.open();
    document.add(new Paragraph("Order " + number));
    document.close();
    return file;
  }

  /** Hands the order on as the order dialog does and presses Send. */
  static EmailStatusPanel send(Order order, File pdf) throws Exception {
    // A new BugReportDialog becomes frame.sendDialog. Its send button gets a SendEmailAction and
    // is clicked, all in one event-thread task. The panel returns as soon as the send has started,
    // so callers poll it for the result.
    EmailStatusPanel[] panel = new EmailStatusPanel[1];
    SwingUtilities.invokeAndWait(() -> {
      System180.frame.sendDialog = new BugReportDialog(System180.frame);
      panel[0] = System180.frame.sendDialog.getPanel();
      panel[0].getSendButton().setAction(new SendEmailAction(System180.frame, "Send", order,
          DEALER, CUSTOMER, pdf.getPath()));
      panel[0].getSendButton().doClick();
    });
    return panel[0];
  }

  static BugReportDialog bugReport() {
    // Returns the first showing BugReportDialog among all windows, or null if none shows.
    for (Window w : Window.getWindows()) {
      if (w instanceof BugReportDialog && w.isShowing()) {
        return (BugReportDialog) w;
      }
    }
    return null;
  }

  static String address(Address[] addresses) {
    // Fails unless there is exactly one address, then returns it as plain text.
    assertEquals(1, addresses.length);
    return ((javax.mail.internet.InternetAddress) addresses[0]).getAddress();
  }

  static int freePort() throws Exception {
    // Port 0 lets the system pick a free port; the socket closes on return so a server can bind
    // that port.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  static boolean portIsFree(int port) {
    // True only if the port can be bound right now; any failure to bind counts as taken.
    try (ServerSocket socket = new ServerSocket(port)) {
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Polls every 50 ms and fails with "timed out" once 20 s have passed without the condition
    // holding.
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < end, "timed out");
      Thread.sleep(50);
    }
  }
}
