/*
 * Shows the subfolders of a template folder as a vertical list of folder panels whose toggle
 * buttons run a FolderToggleAction. The constructor records the newest modification time under the
 * folder, builds the list and shows the dialog. refresh compares that time with a fresh recursive
 * scan and rebuilds only when something is newer. loadThumbnail reads an image from the state map
 * of a serialized design file and fits it to 100 pixels wide.
 */
package net.raltaren.system;

import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class TemplateDialog extends JDialog {
	File folder;
	JPanel listPanel;
	/**
	 * Newest time seen at the last rebuild; refresh rebuilds only when a scan returns a larger
	 * value.
	 */
	private long lastModified = 0;
	/**
	 * The constructor shows the dialog non-modal; the first refresh makes it modal and centers it
	 * once.
	 */
	private boolean loaded = false;
	private static final Color backgroundColor = new Color( 210, 210, 210);
	
	public TemplateDialog(Frame owner, File folder ) {
		super( owner );		
		this.folder = folder;
		System180 sx = ( System180) getOwner();
		this.setTitle( System180.messages.getString( "templateDialog.title" ) );
		this.setSize( 860, 400 );
		this.setLocationRelativeTo(null);
		
		listPanel = new JPanel();
		listPanel.setLayout(new javax.swing.BoxLayout( listPanel, javax.swing.BoxLayout.Y_AXIS ) );
		listPanel.setBorder( BorderFactory.createEmptyBorder(0, 16, 0, 16 ) );
		
		// Taken before rebuildList, so the list just built counts as current and the first refresh
		// does not rebuild it again.
		lastModified = this.computeLastModified( folder );
		rebuildList();

		//Add content to the window.
		Container pane = this.getContentPane();
		pane.setLayout(new javax.swing.BoxLayout( pane, javax.swing.BoxLayout.Y_AXIS ) );
		JScrollPane scrolled = new JScrollPane( listPanel );
		scrolled.getVerticalScrollBar().setUnitIncrement( 16 );
		pane.add( scrolled );
		this.setVisible( true );
	}
	
	public static Color getBackgroundColor() {
		return backgroundColor;
	}
	
	public long getLastModified() {
		return computeLastModified( folder );
	}
	
	/**
	 * Recursive maximum over the folder's own time, its files and all nested folders. If listFiles
	 * returns null, only the folder's own time is used; entries that are neither file nor folder
	 * count as 0.
	 */
	final long computeLastModified( File folder ) {
		long newestModified = folder.lastModified();
		File contents[] = folder.listFiles();
		if ( contents == null ) {
			return newestModified;
		}
		long modTime;
		for ( int i = 0; i < contents.length; i++ ) {
			if ( contents[ i ].isDirectory() ) {
				modTime = computeLastModified( contents[ i ] );
			} else if ( contents[ i ].isFile() ) {
				modTime = contents[ i ].lastModified();
			} else {
				modTime = 0;
			}
			if ( modTime > newestModified ) {
				newestModified = modTime;
			}
		}
		return newestModified;
	}
	
	private void rebuildList() {
		listPanel.removeAll();
		File contents[] = folder.listFiles();
		// Only directories get an entry; plain files are skipped, and an unreadable folder leaves
		// just the glue.
		for ( int i = 0; contents != null && i < contents.length; i++ ) {
			String name = contents[i].getName();
			if ( contents[i].isDirectory() ) {
				this.addFolderEntry(contents[i], listPanel );
			}			
		}
		// The glue takes the spare height so the entries stay packed at the top.
		listPanel.add( javax.swing.Box.createVerticalGlue() );
	}
	
	final void addFolderEntry( File folder, JPanel parentPanel ) {
    	com.qualetec.gui.FolderPanel panel = new com.qualetec.gui.FolderPanel();
    	parentPanel.add( panel );
    	javax.swing.Icon image = new javax.swing.ImageIcon( getClass().getResource( "/images/002.png" ) );
		FolderToggleAction toggler = new FolderToggleAction( this, image, folder, parentPanel );
		panel.getToggleButton().setAction( toggler );
	}
	
	final ImageIcon loadThumbnail( File diskFile ) {
			if ( diskFile == null ) {
				return null;
			}
			ImageIcon thumbnail = null;
			BufferedImage diskImage = null;
			String versionString = "0";
			HashMap state = null;
			ObjectInputStream in = null;
			FileInputStream rawIn = null;
			try {
				rawIn = new FileInputStream( diskFile.getPath() );
				in = new ObjectInputStream( rawIn );
				// The filter is set before the first readObject, so every object read here passes
				// through it.
				in.setObjectInputFilter( CompatibleObjectInputStream.DESIGN_FILTER );
				try {
					String magicPreface = ( String ) in.readObject();
					int fileType = in.readInt();
					// Any other file type returns null; the finally block still closes the stream.
					if ( fileType != -12 ) {
						return null;
					}
					versionString = ( String ) in.readObject();
					if ( System180.isNewerVersion( versionString, "6.0.0.8" ) ) {
						// read new format
						state = ( HashMap ) in.readObject();
						// If key 21 is missing or is not a SerializableImage, diskImage stays null
						// and the method returns null.
						Object thumbnailEntry = state.get( new Integer( 21 ) );
						if ( thumbnailEntry instanceof SerializableImage ) {
							diskImage = ( (SerializableImage) thumbnailEntry).getImage();
						}
					} else {
						return null;
					}
				}
				catch ( java.lang.ClassNotFoundException cnf ) {
					cnf.printStackTrace();
				}
				catch ( java.io.InvalidClassException ioe ) {
					ioe.printStackTrace();
				}
			}
			catch ( java.io.IOException ioe ) {
				ioe.printStackTrace();
			}
			finally {
				try {
					// Closing the object stream also closes rawIn; rawIn is closed on its own only
					// when the ObjectInputStream could not be created.
					if ( in != null ) {
						in.close();
					} else if ( rawIn != null ) {
						rawIn.close();
					}
				}
				catch ( Exception closeGoneWrong ) {
					closeGoneWrong.printStackTrace();
				}
			}
			
			if ( diskImage != null ) {
				// Images exactly 100 wide are used as they are. Others are scaled to width 100
				// with their aspect ratio kept and centered vertically on a rounded gray square: a
				// 200x100 image becomes 100x50 and is drawn at y 25.
				if ( diskImage.getWidth() == 100 ) {
					thumbnail = new ImageIcon( diskImage );
				} else {
					Image canvas = this.createImage( 100, 100 );
					Graphics2D g2d = ( Graphics2D ) canvas.getGraphics();
					g2d.setColor( TemplateDialog.backgroundColor );
					g2d.fillRoundRect( 0, 0, 100, 100, 10, 10 );
					Image scaledImage = diskImage.getScaledInstance( 100, -1, Image.SCALE_SMOOTH );
					int scaledHeight = scaledImage.getHeight( this );
					g2d.drawImage( scaledImage, 0, ( 100 - scaledHeight ) / 2, 100, scaledHeight, this );
					
					thumbnail = new javax.swing.ImageIcon( canvas );
				}
			}
			
			return thumbnail;
	}
	
	/**
	* show the dialog, rebuilding the list if the folder contents changed
	*/
	public void refresh() {
		if ( !loaded ) {
    		this.setModal( true );
    		this.setLocationRelativeTo( null ); // center on screen
    		loaded = true;
    	}
		long newMod = computeLastModified( this.folder );
		// Equal or older times leave the existing list untouched.
		if ( newMod > lastModified ) {
			lastModified = newMod;
			rebuildList();
		}
		this.setVisible( true );
	}
}
