/*
 * Shows a changelog in a read-only text pane inside a scroll pane. loadChangelog has the pane load
 * one of two pages, chosen by a privileges flag. loadRemoteChangelog fetches another page over an
 * optional HTTP proxy, parses it into a new HTMLDocument and installs that in the pane. The proxy
 * comes from setProxy, which the four-argument constructor calls before building the interface;
 * with the other constructor it stays null and connections go direct. Errors are printed to
 * standard output rather than thrown.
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
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

public class AboutWindow extends JDialog implements ActionListener {
	JTextPane pane;
	
	ArrayList items = new ArrayList();
	
	private String updateVersion = null;
	private String currentVersion = null;
	
	private static boolean isMac = System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;
	private static String osVersion = System.getProperty("os.version");
	private Proxy proxy = null;
	
	private String j3dVersion;
	
	
	public AboutWindow(Frame owner, String j3dVersion, String configProxy, String configProxyPort) {
		super(owner);
		this.j3dVersion = j3dVersion;
		setProxy(configProxy, configProxyPort);
		buildUi();
	}
	
	public AboutWindow(Frame owner) {
		super(owner);
		buildUi();
	}
	
	private void buildUi() {
		Container contentPane = getContentPane();
		pane = new JTextPane();
		pane.setEditable(false);
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.getViewport().add(pane);
		contentPane.add(scrollPane);
		pack();
		// setSize after pack overrides the packed size, so the window always opens at 400 by 500
		// pixels.
		setSize(400,500);
		setResizable(true);
        
	}
	
	public void setProxy(String configProxy, String configProxyPort) {
		// proxy configuration
		if (configProxy == null || configProxy.length()==0) {
			proxy = null;
		} else {
			int port = 0;
			try {
				// A null or non-numeric port is reported here and leaves port 0.
				port = Integer.parseInt(configProxyPort);
			} catch (NumberFormatException ex) {
				System.out.println("ERROR: Invalid proxy port: " + configProxyPort);
			}
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(configProxy, port));
		}
	}
	
	public void loadChangelog(int privileges) {
		// flag 1 selects the task changelog
		try {
			// Any value other than 1 selects the general changelog.
			if (privileges == 1) {
				pane.setPage(new URL(System180.serverUrl("http://docs.example/con/changelogTSK.html")));
			} else {
				pane.setPage(new URL(System180.serverUrl("http://docs.example/con/changelog.html")));
			}
		} catch (MalformedURLException ex) {
			System.out.println(ex.getMessage()); 
		} catch (IOException ex) {
			System.out.println(ex);
		}
	}
	
	public void loadRemoteChangelog() {
		Reader rd = null;
		// remote file handling
		HTMLDocument tempDoc = new HTMLDocument() {
			public HTMLEditorKit.ParserCallback getReader(int pos) {
				return new HTMLReader(pos) {
					public void handleText(char[] data, int pos) {
						super.handleText(data, pos);
					}
				}
				;
			}
		};
		try {
			URL url = new URL(System180.serverUrl("http://updates.example/app/changelog.html"));
			// With no proxy configured, openConnection is called without a proxy argument. The
			// reader decodes the stream with the platform default charset.
			URLConnection connection = (proxy==null) ? url.openConnection() : url.openConnection(proxy);
			rd = new InputStreamReader(connection.getInputStream());
			
			HTMLEditorKit tempKit = new HTMLEditorKit();
			// The whole page is parsed into tempDoc before setDocument, so on any failure the pane
			// keeps its previous document.
			tempKit.read( rd, tempDoc, 0 );
			pane.setDocument( tempDoc );
			
		} catch (MalformedURLException ex) {
			System.out.println(ex.getMessage());
		} catch (ChangedCharSetException charEx) {
			System.out.println(charEx);
		} catch (NoRouteToHostException nrouteEx) {
			System.out.println("URL cannot be reached: " + nrouteEx.getMessage());
		} catch (ConnectException conEx) {
			System.out.println("Connection error: " + conEx.getMessage());
		} catch (FileNotFoundException fileEx) {
			System.out.println("File or Path not found: " + fileEx.getMessage());
		} catch (UnknownHostException unknownEx) {
			System.out.println("Unknown Host: " + unknownEx.getMessage());
		} catch (BadLocationException badEx) {
			// Catches before IOException are its subclasses and must come first;
			// BadLocationException comes from inserting the parsed content at position 0.
			System.out.println("This is bad: " + badEx.getMessage());
		} catch (IOException ex) {
			System.out.println(ex);
		} finally {
			// rd is still null when the connection or its stream failed to open, and errors raised
			// while closing are ignored.
			try { if ( rd != null ) rd.close(); } catch ( Exception ex ) { }
		}
		// end remote file handling        
	}
	
	/**
	 * Returns the list itself, so changes made by callers show up in this window's list.
	 */
	public java.util.ArrayList getItems() {
		return items;
	}
	
	public void actionPerformed(ActionEvent ev) {
	}
	
	private boolean isNewerVersion(String local, String remote) {
		StringTokenizer localTokens = new StringTokenizer(local,".");
		StringTokenizer remoteTokens = new StringTokenizer(remote, ".");
		while(localTokens.hasMoreTokens() && remoteTokens.hasMoreTokens()) {
			int localPart = Integer.parseInt(localTokens.nextToken());
			int remotePart = Integer.parseInt(remoteTokens.nextToken());
			if (localPart != remotePart){
				return localPart > remotePart;
			}
		}
		return false;
	}
}
