/*
 * Shows a changelog in a resizable, read-only HTML pane inside a dialog. Both constructors build
 * the same scroll-pane layout; the four-argument one also stores a window title and an optional
 * HTTP proxy. showChangelogPage loads one of two fixed changelog addresses straight into the pane.
 * loadRemoteChangelog instead fetches a third address, through the proxy when one is set, and
 * parses it into a ChangelogDocument before installing that document. Errors from either path are
 * printed to standard output and leave the pane as it was.
 */
package net.raltaren.system;

import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.ChangedCharSetException;
import javax.swing.text.html.HTMLEditorKit;

public class ChangelogDialog extends JDialog implements ActionListener {
   
   JTextPane editorPane;
   ArrayList items = new ArrayList();
   private String currentVersion = null;
   private String latestVersion = null;
   /**
    * Computed once when the class loads, by searching the lower-cased os.name for "mac".
    */
   private static boolean isMac = System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;
   private static String osVersion = System.getProperty("os.version");
   /**
    * Null means a direct connection; setProxy is the only place that assigns it.
    */
   private Proxy proxy = null;
   private String title;
   
   public ChangelogDialog(Frame owner) {
        super(owner);
        
        initLayout();
   }
   
   /**
    * setProxy runs before initLayout, so the proxy is in place before the pane is built; title is
    * stored but not passed to the JDialog.
    */
   public ChangelogDialog(Frame owner, String title, String proxyHost, String proxyPort) {
        super(owner);
        this.title = title;
        setProxy(proxyHost, proxyPort);
        initLayout();
	}
   
   private void initLayout() {
      
      Container cp = getContentPane();
      editorPane = new JTextPane();
      editorPane.setEditable(false);
      JScrollPane editorScrollPane = new JScrollPane();
      // The pane goes into the viewport so long changelogs scroll instead of stretching the
      // dialog.
      editorScrollPane.getViewport().add(editorPane);
      cp.add(editorScrollPane);
      
      // pack() lays out the components first, then setSize overrides the packed size with a fixed
      // 400 by 500 pixels.
      pack();
      setSize(400, 500);
      setResizable(true);
   }
   
   public void setProxy(String host, String portString) {
		// A null or empty host clears any earlier proxy, so later loads connect directly.
		if (host == null || host.length() == 0) {
			proxy = null;
			return;
			}
		// A port string that is not an integer leaves the port at 0; for example "8080" gives
		// 8080, but "abc" or null gives 0.
		int port = 0;
		try { port = Integer.parseInt(portString); } catch (NumberFormatException e) {}	// ignore exceptions
		proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
	}
   
   public void showChangelogPage(int type) {
      try {
         // Type 1 selects the TSK changelog page; any other value, including 0 or negative
         // numbers, selects the general page.
         if (type == 1) {
            editorPane.setPage(new URL("http://changelog.example/con/changelogTSK.html"));
         } else {
            editorPane.setPage(new URL("http://changelog.example/con/changelog.html"));
         }
      } catch (MalformedURLException ex) {
         System.out.println(ex.getMessage());
      } catch (IOException ex) {
         System.out.println(ex);
      }
   }
   
   public void loadRemoteChangelog() {

		Reader reader = null;
		// The document keeps a reference to this dialog and supplies its own parser callback to
		// HTMLEditorKit.read.
		ChangelogDocument document = new ChangelogDocument(this);
      
		try {
			URL url = new URL("http://downloads.example/app/changelog.html");
			// With a proxy set, the connection goes through it; otherwise the default connection
			// settings apply.
			URLConnection connection = (proxy == null) ? url.openConnection() : url.openConnection(proxy);
			reader = new InputStreamReader(connection.getInputStream());
			// Parsing goes through ChangelogDocument.getReader, so the tags reach
			// ChangelogParserCallback, an HTMLDocument reader that builds the document.
			new HTMLEditorKit().read(reader, document, 0);
			// The document is swapped in only after parsing succeeds; any exception skips this
			// line and keeps the previous content.
			editorPane.setDocument(document);
         
		} catch (MalformedURLException ex) {
			System.out.println(ex.getMessage());
		} catch (ChangedCharSetException ex) {
			System.out.println(ex);
      } catch (NoRouteToHostException ex) {
			System.out.println("URL cannot be reached: " + ex.getMessage());
		} catch (ConnectException ex) {
			System.out.println("Connection error: " + ex.getMessage());
		} catch (FileNotFoundException ex) {
			System.out.println("File or Path not found: " + ex.getMessage());
		} catch (UnknownHostException ex) {
			System.out.println("Unknown Host: " + ex.getMessage());
		} catch (BadLocationException ex) {
			System.out.println("This is bad: " + ex.getMessage());
		} catch (IOException ex) {
			System.out.println(ex);
		} finally {
			try {
				// The reader is null when the connection or stream failed to open, so closing is
				// skipped in that case.
				if (reader != null) reader.close();
			} catch (Exception e) {}		// ignore exceptions when closing the input reader
		}

	}

   public ArrayList getItems() {
      return items;
   }
   
   public void actionPerformed(ActionEvent e) {
   }
   
   // compares dot-separated version numbers, true if baseVersion is higher
   private boolean isNewerVersion(String baseVersion, String newVersion) {
      int baseTemp, newTemp = 0;
      StringTokenizer base = new StringTokenizer(baseVersion, ".");
      StringTokenizer versus = new StringTokenizer(newVersion, ".");
      // Tokens are compared pairwise until one string runs out: "1.10.2" against "1.9" returns
      // true at 10 > 9, while "1.2" against "1.2.1" returns false because the shared tokens match.
      // A non-numeric token throws NumberFormatException.
      while(base.hasMoreTokens() && versus.hasMoreTokens()) {
         baseTemp = Integer.parseInt(base.nextToken());
         newTemp = Integer.parseInt(versus.nextToken());
         if (baseTemp != newTemp) {
            if (baseTemp > newTemp) {
               return true;
            } else {
               return false;
            }
         }
      }
      return false;
   }
      
   
   
}
