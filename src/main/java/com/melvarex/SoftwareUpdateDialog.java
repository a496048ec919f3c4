/*
 * Modal dialog that reads a semicolon-separated software list from an update server, shows the
 * entries that are newer than a given version and suit the running OS, and downloads the chosen
 * packages. loadSoftwareList fills two things: the rows list gets every CSV line and the Swing
 * table gets only the eligible ones. valueChanged maps a table selection back to rows to show its
 * text. downloadFile fetches one package with progress bar and row icon feedback; for a disk image
 * it stores the file and volume names that mountDiskImage needs, so mountDiskImage must follow a
 * successful dmg download. Every request goes through the optional HTTP proxy set by setProxy.
 */
package com.melvarex;

import com.qualetec.gui.UpdatePanel;

import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.Proxy;
import java.net.SocketException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import com.qualetec.spinner.SpinnerWorker;
import net.raltaren.util.Worker;
import net.raltaren.system.ProxyAuthenticator;
import net.raltaren.system.System180;

/**
 * Handles only the close button and table selection itself; clicks on the action button go to the
 * owner frame.
 */
public
class
SoftwareUpdateDialog
   extends
   JDialog implements   // javax.swing.*

   // implement ActionListener interface
   ActionListener,

   // implement ListSelectionListener interface
   ListSelectionListener
   {
   /**
    * Created once in initDialog; all methods reach the table, buttons, texts and progress bar
    * through it.
    */
   UpdatePanel                   panel = null;
   /**
    * One 9-element ArrayList per CSV line read by loadSoftwareList, in this order: icon slot
    * (null), selected flag, name, version, label, platform, file name, instruction, type. Table
    * rows are built from these lists, so table column n holds index n.
    */
   ArrayList                     rows = new ArrayList();
   /**
    * Set only by downloadFile after a dmg download and read by mountDiskImage: the image file name
    * in the temp directory and the volume name expected under /Volumes.
    */
   private String                pendingFileName = null;
   private String                volumeName = null;
   /**
    * Evaluated once when the class loads; it decides whether dmg or msi entries are offered and
    * whether mountDiskImage does anything.
    */
   private static boolean        isMacOs = System.getProperty("os.name").toLowerCase().startsWith("mac os x");
   private static String         osVersion = System.getProperty("os.version");
   /**
    * Null means direct connections; otherwise every URL this class opens goes through it.
    */
   private Proxy                 proxy = null;

   private String                title;

   // Constructor
   public
   SoftwareUpdateDialog(Frame Parent, String Title, String p_server, String p_port){
      super(Parent);
      title = Title;
      setProxy(p_server, p_port);
      initDialog();
      }

   // Instance Methods

   private void
   initDialog(){
      // In order to implement Modal Dialog box
      setModal(true);

      Container cPane = getContentPane();
      // Guarded so the panel and its listeners are created only once per dialog.
      if (panel == null){
         panel = new UpdatePanel();
         panel.setSelectionListener(this);
         panel.getCloseButton().addActionListener(this);
         // The owner is cast to ActionListener, so the parent Frame must implement it or
         // construction throws ClassCastException.
         panel.getActionButton().addActionListener((ActionListener)getOwner());
         }

      cPane.add(panel);
      // Pressing Enter in the dialog fires the action button.
      getRootPane().setDefaultButton(panel.getActionButton());

      setSize(panel.getPreferredSize());
      setResizable(true);
      }

   public void
   setProxy(String host, String port){
      // A null or empty host turns the proxy off; a default Authenticator installed by an earlier
      // call stays in place.
      if (host == null || host.equals("")){
         // disable proxy
         proxy = null;
         }
      else {
         int iPort = 0;
         try{
            // A non-numeric port is only logged, and the proxy is still created, with port 0.
            iPort = new Integer(port).intValue();
            }
         catch (NumberFormatException e){
            System.out.println("ERROR: Invalid proxy port: " + port);
            }
         proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, iPort));
         // Authenticator.setDefault is JVM-wide, so proxy credential requests from any connection
         // in the process go to ProxyAuthenticator.
         Authenticator.setDefault(new ProxyAuthenticator());
         }
      }

   public ArrayList
   getRows(){
      // Returns the live list, so callers see the changes made by the next loadSoftwareList.
      return rows;
      }

   public UpdatePanel
   getPanel(){
      return panel;
      }

   // required by 'ActionListener' interface
   public void
   actionPerformed(ActionEvent e){
      // Compares action commands, so any source that carries the close button's command hides the
      // dialog. Hiding a modal dialog returns control to the code that showed it.
      if (e.getActionCommand().equals(panel.getCloseButton().getActionCommand())){
         setVisible(false);
         }
      }

   // required by 'ListSelectionListener' interface
   public void
   valueChanged(ListSelectionEvent e){
      // -1 means no row is selected; the description is then emptied.
      final int SELECTED = panel.getTable().getSelectedRow();
      ArrayList row = null;
      if (SELECTED != -1){
         JTable table = panel.getTable();
         String   name = table.getValueAt(SELECTED, 2).toString();
         String   version = table.getValueAt(SELECTED, 3).toString();
         String   platform = table.getValueAt(SELECTED, 4).toString();
         // The table holds only a subset of rows in a different order, so the stored row is found
         // by content: name, version and label (indices 2 to 4) must equal table columns 2 to 4.
         for (int i=0; i<rows.size(); i++){
            row = (ArrayList)rows.get(i);
            if (row.get(2).toString().equals(name) &&
                row.get(3).toString().equals(version) &&
                row.get(4).toString().equals(platform)){
               break;
               }
            }
         // Index 6 of the matched list, the fifth CSV field, becomes the description text.
         String   comments = row.get(6).toString();
         panel.setDescriptionText(comments);
         }
      else {
         panel.setDescriptionText("");
         }
      }

   /**
    * Looks up p_fName in the first field of the software list and, when the listed version is
    * newer than p_fVersion, downloads <name>.data into System180.dataDir. Returns 1 after a
    * download, 0 when the entry exists but is not newer, and -1 when no usable entry exists or an
    * I/O error occurs. Example: the line "terrain;2.1" with p_fVersion "2.0.9" compares 2 = 2 and
    * then 1 > 0, so terrain.data is fetched and 1 is returned.
    */
   public int
   updateDataFile(String p_fName, String p_fVersion){
      System.out.println("updateDataFile(" + p_fName + ", " + p_fVersion + ")");

      // Test if the data file is out of date.
      // If yes, download a new version from the server.
      StringTokenizer strTokenizer = null;
      BufferedReader bR = null;
      String line = "";

      try{
         URL csvURL = new URL(System180.serverUrl("http://updates.example/software/list.csv"));
         URLConnection uc = ((proxy == null) ? csvURL.openConnection() : csvURL.openConnection(proxy));
         bR = new BufferedReader(new InputStreamReader(uc.getInputStream()));

         boolean newFile = false;
         // The first matching line that has a version decides. If it is not newer, 0 is returned
         // at once and the finally block still closes the reader. A matching line without a
         // version field is skipped and scanning goes on.
         while ((!newFile) && ((line = bR.readLine()) != null)){
            strTokenizer = new StringTokenizer(line, ";");
            if ((strTokenizer.hasMoreTokens()) && (strTokenizer.nextToken().equals(p_fName))){
               // found data file
               if ((strTokenizer.hasMoreTokens())){
                  newFile = isNewerVersion(strTokenizer.nextToken(), p_fVersion);
                  if (!newFile){
                     return 0;
                     }
                  }
               }
            }

         bR.close();

         if (!newFile){
            return -1;
            }
         else {

            String sURL = System180.serverUrl("http://updates.example/software/" + p_fName + ".data");
            String csvString = null;
            URL dataURL = new URL(sURL);
            String filePath = System180.dataDir.getPath();
            String fileName = p_fName + ".data";

            URLConnection dataConnection = ((proxy == null) ? dataURL.openConnection() : dataURL.openConnection(proxy));
            int iLoaded = 0;

            BufferedInputStream bufInputStream = new BufferedInputStream(dataConnection.getInputStream());
            FileOutputStream fileOutputStream = null;
            try{
               // Overwrites any existing file of the same name.
               fileOutputStream = new FileOutputStream(filePath + File.separator + fileName);

               int iBytesRead = 0;
               byte[] abuf = new byte[4096];

               while ((iBytesRead = bufInputStream.read(abuf)) >= 0){
                  iLoaded += iBytesRead;
                  fileOutputStream.write(abuf, 0, iBytesRead);
                  }
               }
            finally{
               try {bufInputStream.close();} catch (IOException e){}
               // An IOException from closing the output goes to the outer catch and yields -1.
               if (fileOutputStream != null) fileOutputStream.close();
               }

            return 1;
            }
         }
      catch (NoRouteToHostException nrthe){
         System.out.println("URL cannot be reached: " + nrthe.getMessage());
         }
      catch (java.net.ConnectException e){
         System.out.println("Connection error: " + e.getMessage());
         }
      catch (FileNotFoundException notFoundException){
         System.out.println("File or Path not found: " + notFoundException.getMessage());
         }
      catch (UnknownHostException hostException){
         System.out.println("Unknown Host: " + hostException.getMessage());
         }
      catch (IOException e){
         }
      finally{
         try {if (bR != null) bR.close();} catch (Exception e){}
         }

      // Reached only after an exception, so every caught case ends with -1.
      return -1;
      }

   /**
    * Rebuilds rows and the table from the server list and returns true only if at least one entry
    * was added to the table. CSV fields are name;version;label;platform;file
    * name;instruction;type, and missing trailing fields become empty strings.
    */
   public boolean
   loadSoftwareList(String p_fVersion, HashMap p_tableModel, boolean printMessages){
      int newFiles = 0;
      rows.clear();
      ArrayList tableRow = null;
      DefaultTableModel tm = (DefaultTableModel)panel.getTable().getModel();
      // clear all rows from table
      for (int i=tm.getRowCount()-1; i>=0; i--){
         tm.removeRow(i);
         }
      StringTokenizer strTokenizer = null;
      BufferedReader bR = null;
      String line = "";
      String fName = "";
      String fVersion = "";
      String fType = "";
      String fLabel = "";
      String fPlatform = "";
      String fFileName = "";
      String fInstruction = "";

      try{
         URL csvURL = new URL(System180.serverUrl("http://updates.example/software/list.csv"));
         URLConnection uc = ((proxy == null) ? csvURL.openConnection() : csvURL.openConnection(proxy));
         bR = new BufferedReader(new InputStreamReader(uc.getInputStream()));

         while ((line = bR.readLine()) != null){
            strTokenizer = new StringTokenizer(line, ";");
            // Capacity 9 is two UI slots plus seven CSV fields, as laid out on rows.
            tableRow = new ArrayList(9);
            fName = "";
            fVersion = "";
            fType = "";
            fLabel = "";
            fPlatform = "";
            fFileName = "";
            fInstruction = "";
            tableRow.add(null);
            // The selection flag starts false and becomes true only for rows added to the table.
            tableRow.add(new Boolean("false"));

            if ((strTokenizer.hasMoreTokens())){
               fName = strTokenizer.nextToken().toString();
               }
            if ((strTokenizer.hasMoreTokens())){
               fVersion = strTokenizer.nextToken().toString();
               }
            if ((strTokenizer.hasMoreTokens())){
               fLabel = strTokenizer.nextToken().toString();
               }
            if ((strTokenizer.hasMoreTokens())){
               fPlatform = strTokenizer.nextToken().toString();
               }
            if ((strTokenizer.hasMoreTokens())){
               fFileName = strTokenizer.nextToken().toString();
               }
            if ((strTokenizer.hasMoreTokens())){
               fInstruction = strTokenizer.nextToken().toString();
               }
            if ((strTokenizer.hasMoreTokens())){
               fType = strTokenizer.nextToken().toString();
               }

            tableRow.add(fName);
            tableRow.add(fVersion);
            tableRow.add(fLabel);
            tableRow.add(fPlatform);
            tableRow.add(fFileName);

            if (fType.equals("dmg")){
               // For disk images, ':' in the instruction becomes '/', e.g. "Apps:Tool" becomes
               // "Apps/Tool".
               fInstruction = fInstruction.replaceAll(":", "/");
               }

            tableRow.add(fInstruction);
            tableRow.add(fType);
            // Every parsed line is kept in rows, even when the table does not show it.
            rows.add(tableRow);

            if (fType.equals("dmg")){
               // Disk images are offered only on Mac OS X, and only when the temp directory, where
               // downloadFile saves them, is writable.
               if ((isMacOs) && (new File(System.getProperty("java.io.tmpdir")).canWrite())){
                  if ((tableRow.get(5).toString().equals("MAC_OS_X"))){
                     if (isNewerVersion(fVersion, p_fVersion)){
                        tableRow.set(1, new Boolean("true"));
                        tm.addRow(tableRow.toArray());
                        newFiles++;
                        }
                     }
                  else if ((tableRow.get(2).toString().startsWith("Java 3D"))){
                     if (isNewerVersion(osVersion, "10.4.0")){
                        tableRow.set(1, new Boolean("true"));
                        tm.addRow(tableRow.toArray());
                        newFiles++;
                        }
                     }
                  }
               }
            else if (fType.equals("msi")){
               if (!isMacOs){
                  if (tableRow.get(5).toString().equals("WINDOWS")){
                     if (isNewerVersion(fVersion, p_fVersion)){
                        tableRow.set(1, new Boolean("true"));
                        tm.addRow(tableRow.toArray());
                        newFiles++;
                        }
                     }
                  }
               }
            }

         // Texts and button labels change only on request. The action button becomes "Erneut
         // Suchen" (search again) when nothing was found and "Installieren" (install) otherwise.
         if (printMessages){
            if (newFiles == 0){
               panel.setStatusText("Es wurde keine aktuellere Software gefunden.");

               panel.setDetailText("");
               panel.getCloseButton().setEnabled(true);
               panel.getActionButton().setText("Erneut Suchen");
               panel.getActionButton().setEnabled(true);
               }
            else {
               panel.setStatusText("Neue Software ist verfügbar.");
               panel.setDetailText("");
               panel.getCloseButton().setEnabled(true);
               panel.getActionButton().setText("Installieren");
               panel.getActionButton().setEnabled(true);
               }
            }

         bR.close();
         }
      catch (NoRouteToHostException nrthe){
         // Each network failure is logged and shown as "Network Error" whatever printMessages
         // says, and the table keeps the rows added before the failure.
         System.out.println("ERROR: URL cannot be reached: " + nrthe.getMessage());
         panel.setStatusText("Network Error");
         panel.setDetailText(nrthe.getMessage());
         }
      catch (java.net.ConnectException e){
         System.out.println("ERROR: Connection error: " + e.getMessage());
         panel.setStatusText("Network Error");
         panel.setDetailText(e.getMessage());
         }
      catch (FileNotFoundException notFoundException){
         System.out.println("ERROR: File or Path not found: " + notFoundException.getMessage());
         panel.setStatusText("Network Error");
         panel.setDetailText(notFoundException.getMessage());
         }
      catch (UnknownHostException hostException){
         System.out.println("Unknown Host: " + hostException.getMessage());
         panel.setStatusText("Network Error");
         panel.setDetailText("Unknown Host: " + hostException.getMessage());
         }
      catch (SocketException e){
         System.out.println(e.getMessage());
         panel.setStatusText("Network Error");
         panel.setDetailText(e.getMessage());
         }
      catch (IOException e){
         System.out.println(e.getMessage());
         panel.setStatusText("Network Error");
         panel.setDetailText(e.getMessage());
         }
      finally{
         try{if (bR != null) bR.close();} catch (Exception e){}
         }

      // A failure after some rows were added still returns true.
      return (newFiles != 0);
      }

   public void
   launchTask(String p_URL, String p_instruction, String p_fName){
      // Creates and starts a ShapeOwner with this dialog and the three arguments; launchTask
      // returns at once.
      ShapeOwner download = new ShapeOwner(this, p_URL, p_instruction, p_fName);
      download.start();
      }

   private Worker
   createSpinner(int row){
      // Started here and returned so that the caller can cancel it later.
      Worker task = new SpinnerWorker(this, row);
      task.start();
      return task;
      }

   /**
    * Downloads <p_fName>.<p_ext>, drives the progress bar and the row icon, and returns 1 on
    * success or -1 on any failure. Because the method is synchronized, two calls on one dialog
    * never share the progress bar at the same time.
    */
   final synchronized
   int downloadFile(String p_instr, String p_fName, String p_ext){
      int result = -1;
      int isDiskImage = 0;
      int isInstaller = 0;

      JTable table = panel.getTable();
      Worker spinner = null;

      // A spinner starts for every row whose name matches, but only the last one started is kept
      // in spinner and cancelled.
      for (int row=0; row<table.getRowCount(); row++){
         if (table.getValueAt(row, 2).toString().equals(p_fName)){
            spinner = createSpinner(row);
            }
         }

      String address = "";

      // The extension picks the server path: plugin files sit under p_instr, while dmg and msi
      // files are directly in the software folder. Any other extension leaves the address empty,
      // so new URL throws MalformedURLException and the method returns -1.
      if (p_ext.equals("plugin")){
         address = System180.serverUrl("http://updates.example/software/" + p_instr + p_fName + "." + p_ext);
         }
      else if (p_ext.equals("dmg")){
         address = System180.serverUrl("http://updates.example/software/" + p_fName + "." + p_ext);
         isDiskImage = 1;
         }
      else if (p_ext.equals("msi")){
         address = System180.serverUrl("http://updates.example/software/" + p_fName + "." + p_ext);
         isInstaller = 1;
         }

      // Only spaces are escaped: "My Tool" becomes "My%20Tool".
      address = address.replaceAll(" ", "%20");

      URL url = null;
      URLConnection uc = null;

      BufferedInputStream bufInputStream = null;
      FileOutputStream fileOutputStream = null;

      JProgressBar pBar = panel.getProgressBar();
      pBar.setIndeterminate(true);
      pBar.setStringPainted(false);

      try{
         url = new URL(address);
         String fileName = p_fName + "." + p_ext;
         panel.setDetailText("Downloading file " + fileName);

         uc = ((proxy == null) ? url.openConnection() : url.openConnection(proxy));
         // getContentLength returns -1 when the server sends no length.
         int iFileLength = uc.getContentLength();
         int iLoaded = 0;

         bufInputStream = new BufferedInputStream(uc.getInputStream());

         pBar.setMaximum(iFileLength);
         pBar.setValue(0);
         pBar.setIndeterminate(false);

         // dmg files go to the temp directory, where mountDiskImage looks for them; other files go
         // into the directory p_instr. A missing separator is appended, e.g. "/tmp" becomes
         // "/tmp/".
         String filePath = p_ext.equals("dmg") ? System.getProperty("java.io.tmpdir") : p_instr;
         if (!filePath.endsWith(File.separator)){
            filePath += File.separator;
            }
         fileOutputStream = new FileOutputStream(filePath + fileName);

         int iBytesRead = 0;
         byte[] abuf = new byte[4096];

         while ((iBytesRead = bufInputStream.read(abuf)) >= 0){
            iLoaded += iBytesRead;
            pBar.setValue(iLoaded);
            fileOutputStream.write(abuf, 0, iBytesRead);
            }

         pBar.setIndeterminate(true);

         bufInputStream.close();
         fileOutputStream.close();

         // Change progress bar icon
         for (int row=0; row<table.getRowCount(); row++){
            if (table.getValueAt(row, 2).toString().equals(p_fName)){
               if (spinner != null){
                  try {
                     // The spinner keeps running for 2 s after the data has arrived, then it is
                     // cancelled.
                     Thread.currentThread().sleep(2*1000);
                     }
                  catch (InterruptedException e){
                     }
                  spinner.cancel();
                  }
               panel.setDetailText("Finished downloading " + p_fName);
               pBar.setIndeterminate(false);
               pBar.setMaximum(0);
               pBar.setValue(0);
               ImageIcon icon = new ImageIcon(SoftwareUpdateDialog.class.getResource("/images/" + "Complete.png"));
               table.setValueAt(icon, row, 0);
               break;
               }
            }

         result = 1;

         // Only a disk image records pendingFileName and volumeName (taken from p_instr), the two
         // values mountDiskImage needs.
         if (isDiskImage == 1){
            pendingFileName = p_fName + "." + p_ext;
            volumeName = p_instr;
            panel.setDetailText("Um Fortzufahren muss das Programm beendet werden.");
            panel.getCloseButton().setEnabled(true);
            panel.getActionButton().setText("Fortfahren");
            panel.getActionButton().setEnabled(true);
            }
         else if (isInstaller == 1){
            panel.setDetailText("Um Fortzufahren muss das Programm beendet werden.");
            panel.getCloseButton().setEnabled(true);
            panel.getActionButton().setText("Beenden");
            panel.getActionButton().setEnabled(true);
            }
         }
      catch (MalformedURLException me){
         //Target URL is invalid.
         System.out.println("ERROR: Invalid URL: " + address);
         }
      catch (NoRouteToHostException nrthe){
         System.out.println("ERROR: URL cannot be reached: " + address);
         }
      catch (java.net.ConnectException e){
         System.out.println("ERROR: Connection error: " + e.getMessage());
         }
      catch (FileNotFoundException notFoundException){
         System.out.println("ERROR: File or Path not found: " + notFoundException.getMessage());
         }
      catch (UnknownHostException hostException){
         System.out.println("Unknown Host: " + hostException.getMessage());
         }
      catch (SocketException e){
         System.out.println(e.getMessage());
         }
      catch (Exception e){
         System.out.println(e);
         }
      finally{
         // Runs on every path. On success the streams are already closed, so closing them again
         // matters only after a failure, and any exception from close is ignored. If the input
         // stream was never opened, the output never was either.
         try{
            bufInputStream.close();
            fileOutputStream.close();
            }
         catch (Exception e){}

         pBar.setIndeterminate(false);
         pBar.setMaximum(0);
         pBar.setValue(0);
         }
      return result;
      }

   /**
    * Returns false without acting when not on Mac. Otherwise it opens the image in the temp
    * directory, requires /Volumes/<volumeName> to exist, and then opens that volume. It returns
    * true only if each step succeeds. It needs an earlier dmg downloadFile, because before that
    * both names are null.
    */
   public boolean
   mountDiskImage(){
      boolean success = false;
      if (isMacOs){
         panel.setDetailText("Mounting Disk Image " + pendingFileName);
         String filePath = System.getProperty("java.io.tmpdir");
         if (!filePath.endsWith(File.separator)){
            filePath += File.separator;
            }
         File file = new File(filePath + pendingFileName);
         String imageFile = file.getAbsolutePath();
         String volumePath = "/Volumes/" + volumeName;
         // The existence check is repeated because openAndWaitForVolume also returns true when its
         // wait times out.
         success = openAndWaitForVolume(imageFile, volumePath) && new File(volumePath).exists();
         if (success){
            success = openDiskImage(volumePath);
            }
         }
      return success;
      }

   /**
    * Passes the image's file: URL to /usr/bin/open and then polls every 120 ms until mountPoint
    * exists or about 10 s have passed. That is at most 84 waits, since 83 × 120 = 9960 is still
    * below 10000. It waits even if exec failed. It returns false if exec throws or the thread is
    * interrupted.
    */
   private synchronized
   boolean openAndWaitForVolume(String fName, String mountPoint){
      boolean success = true;
      try{
         URL url = new File(fName).toURI().toURL();

         String command = "/usr/bin/open";
         String[] commands = {command, url.toString()};
         Runtime.getRuntime().exec(commands);
         }
      catch (IOException e){
         System.out.println(e);
         success = false;
         }

      // wait for mount
      File file = new File(mountPoint);
      int dt = 120;
      int maxDelay = 10 * 1000;
      int sumDelay = 0;
      while (!file.exists()){
         try{
            // exec does not block until open finishes, hence the polling. wait releases this
            // dialog's monitor during each pause, so other synchronized methods can run.
            wait(dt);
            sumDelay += dt;
            }
         catch (InterruptedException e){
            return false;
            }
         if (sumDelay >= maxDelay){
            break;
            }
         }

      return success;
      }

   private synchronized
   boolean detachDiskImage(String fName){
      boolean success = true;
      try{
         URL url = new File(fName).toURI().toURL();

         String command = "hdiutil";
         String[] commands = {command, "detach", url.toString()};
         Runtime.getRuntime().exec(commands);
         }
      catch (IOException e){
         System.out.println(e);
         success = false;
         }
      return success;
      }

   private synchronized
   boolean openDiskImage(String fName){
      boolean success = true;
      try{
         URL url = new File(fName).toURI().toURL();

         String command = "/usr/bin/open";
         String[] commands = {command, url.toString()};
         Runtime.getRuntime().exec(commands);
         }
      catch (IOException e){
         System.out.println("0800 " + e.getMessage());
         success = false;
         }
      return success;
      }

   private static String
   getFileName(String filePath){
      int iLastSlash = filePath.lastIndexOf(File.separator);
      String s = null;
      if (iLastSlash >= 0){
         s = filePath.substring(iLastSlash + 1);
         }
      else{
         s = new String("");
         }
      if (s.length() == 0){
         s = new String("Default.txt");
         }
      return s;
      }

   private boolean
   isNewerVersion(String version, String reference){
      StringTokenizer versionTokens = null;
      StringTokenizer referenceTokens = null;

      String versionToken = null;
      String referenceToken = null;

      int versionNumber = -1;
      int referenceNumber = -1;

      versionTokens = new StringTokenizer(version, ".");
      referenceTokens = new StringTokenizer(reference, ".");

      boolean newer = false;

      while (versionTokens.hasMoreTokens() && referenceTokens.hasMoreTokens()){
         versionToken    = versionTokens.nextToken();
         referenceToken = referenceTokens.nextToken();

         versionNumber = Integer.parseInt(versionToken);
         referenceNumber = Integer.parseInt(referenceToken);

         if (versionNumber != referenceNumber){
            newer = (versionNumber > referenceNumber);
            break;
            }
         }

      // After a break the last compared parts differ, so this check runs only when all compared
      // parts matched, or when none were compared and both are still -1.
      if (versionNumber == referenceNumber){
         while (versionTokens.hasMoreTokens() && !newer){
            newer = (Integer.parseInt(versionTokens.nextToken()) > 0);
            }
         }

      return newer;
      }

   private Class
   loadPluginClass(String p_protocol, String p_host, String p_plugInPath, String p_fName) throws MalformedURLException{
      String plugInName = p_plugInPath + p_fName + ".plugin";
      URLClassLoader cL = new URLClassLoader(new URL[] {new URL(p_protocol, p_host, p_plugInPath)});

      Class plugInClass = null;
      try{
         plugInClass = cL.loadClass("net.raltaren.plugin." + p_fName);
         }
      catch (ClassNotFoundException notFoundException){
         System.out.println(notFoundException);
         }

      return plugInClass;
      }
   }
