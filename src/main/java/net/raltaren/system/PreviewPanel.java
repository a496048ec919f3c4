/*
 * Shows a scaled thumbnail of a saved design next to a JFileChooser or a JTable that lists orders.
 * Selection events from either component set selectedFile and clear the cached icon. readPreview
 * then opens the file as a Java object stream and takes an embedded image from its header.
 * paintComponent loads the icon lazily whenever the cache is empty and draws it fitted into the
 * panel.
 */
package net.raltaren.system;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PreviewPanel extends JComponent implements PropertyChangeListener, ListSelectionListener {
	/**
	 * Cached icon for selectedFile; null means load again on the next paint.
	 */
	ImageIcon preview = null;

	File selectedFile = null;

	/**
	 * The watched component; valueChanged casts it back to JTable.
	 */
	JComponent component;

	public PreviewPanel( JComponent component ) {
		this( component, 100, 50 );
	}

	/**
	 * Registers for file chooser property changes or table selection changes; any other component
	 * type gets no listener, so the panel stays empty.
	 */
	public PreviewPanel( JComponent component, int width, int height ) {
		this.component = component;
		setPreferredSize( new Dimension( width, height ) );

		if ( component instanceof JFileChooser ) {
			component.addPropertyChangeListener( this );
		} 
		else if ( component instanceof JTable ) {
			ListSelectionModel listSelectionModel = ( (JTable) component ).getSelectionModel();
			listSelectionModel.addListSelectionListener(this);
		}
	}

	/**
	 * Fits the icon into dx by dy and keeps its aspect ratio: 200x100 into 100x50 gives 100x50,
	 * while 100x200 gives a height of 200, which exceeds 50, so it becomes 25x50.
	 */
	public ImageIcon scaleIcon( ImageIcon icon, int dx, int dy ) {
		int nx = icon.getIconWidth();
		int ny = icon.getIconHeight();

		nx = dx;
		ny = nx * icon.getIconHeight() / icon.getIconWidth();
		if ( ny > dy ) {
			ny = dy;
			nx = icon.getIconWidth() * ny / icon.getIconHeight();
		}
		return new ImageIcon( icon.getImage().getScaledInstance( nx, ny,
				Image.SCALE_DEFAULT ) );
	}

	/**
	 * Keeps the current preview when the read yields nothing, so callers clear it first.
	 */
	public void loadPreview() {
		if ( selectedFile == null ) {
			preview = null;
			return;
		}

		ImageIcon tmpIcon = readPreview( selectedFile );
		if ( tmpIcon != null ) {
			preview = tmpIcon;
		}
	}

	private ImageIcon readPreview( File file ) {
		ImageIcon imageicon = null;
		String MODELVERSION = "0";
		String MODELCREATED = "0";

		FileInputStream fileinputstream = null;
		ObjectInputStream objectinputstream = null;

		try {
			fileinputstream = new FileInputStream( file );
			objectinputstream = new ObjectInputStream( fileinputstream );
			// Restricts the classes the stream will deserialize to the DESIGN_FILTER set.
			objectinputstream.setObjectInputFilter( CompatibleObjectInputStream.DESIGN_FILTER );

			try {
				String filecode = (String) objectinputstream.readObject();

				int tag = objectinputstream.readInt();

				// The stream must start with a file code string and then this marker int, or no
				// preview is read.
				if ( tag != -12 ) {
					return null; // not a SY180/SYX file
				}

				MODELVERSION = (String) objectinputstream.readObject();

				if ( System180.isNewerVersion( MODELVERSION, "8.4.0.0" ) ) {
					tag = objectinputstream.readInt();
					if ( tag == -13 ) {
						MODELCREATED = (String) objectinputstream.readObject();
					}
				} else {
					MODELCREATED = MODELVERSION;
				}

				if ( System180.isNewerVersion( MODELVERSION, "6.0.0.8" ) ) {
					HashMap hashmap = (HashMap) objectinputstream.readObject();
					// The image, if present, is stored in the header map under key 21.
					Object obj = hashmap.get( 21 );
					if ( obj instanceof SerializableImage ) {
						BufferedImage image = ( (SerializableImage) obj ).getImage();
						imageicon = new ImageIcon( image );
					}

				} else {
					// it's a old file, do nothing
				}

			} catch ( ClassNotFoundException e ) {
				e.printStackTrace();
			} catch ( InvalidClassException e ) {
				e.printStackTrace();
			}

		} catch ( IOException e ) {
			e.printStackTrace();
		} finally {
			try {
				// Closing the object stream also closes the file stream, so the file stream is
				// closed directly only when the object stream was never built.
				if ( objectinputstream != null ) {
					objectinputstream.close();
				} else if ( fileinputstream != null ) {
					fileinputstream.close();
				}
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
		return imageicon;
	}

	@Override
	public void propertyChange( PropertyChangeEvent e ) {
		boolean update = false;
		String prop = e.getPropertyName();
		Object source = e.getSource();
		if ( source instanceof JFileChooser ) {
			// If the directory changed, don't show an image.
			if ( JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals( prop ) ) {
				selectedFile = null;
				update = true;
				// If a file became selected, find out which one.
			} else if ( JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(prop) ) {
				selectedFile = (File) e.getNewValue();
				update = true;
			}
		}

		// Update the preview accordingly.
		if ( update ) {
			// When the panel is hidden the preview stays null, and paintComponent loads it once
			// the panel is shown.
			preview = null;
			if ( isShowing() ) {
				loadPreview();
				repaint();
			}
		}
	}

	@Override
	public void valueChanged( ListSelectionEvent e ) {
		boolean update = false;

		// Ignores intermediate events while the user is still dragging the selection.
		if ( e.getValueIsAdjusting() )
			return;

		ListSelectionModel lsm = (ListSelectionModel) e.getSource();

		if ( lsm.isSelectionEmpty() ) {
			selectedFile = null;
			update = true;
		} else {
			JTable table = (JTable) this.component;			
			// Builds the path from the data directory, the Orders folder and column 0 of the
			// selected row, with the view index converted to a model index so that sorted tables
			// still match.
			String path = System180.dataDir.getPath() + File.separator + "Orders" + File.separator + 
				table.getModel().getValueAt( table.convertRowIndexToModel( table.getSelectedRow() ) , 0).toString();
			
			selectedFile = new File( path );
			if ( !selectedFile.exists() ) {
				// Falls back to the same name with the .sy8 extension when the bare name does not
				// exist.
				selectedFile = new File( path + ".sy8" );
			}
			update = true;
		}

		// Update the preview accordingly.
		if ( update ) {
			preview = null;
			if ( isShowing() ) {
				loadPreview();
				repaint();
			}
		}
	}

	@Override
	protected void paintComponent( Graphics g ) {
		// While no image can be read, every repaint tries to read the file again.
		if ( this.preview == null ) {
			loadPreview();
		}
		if ( preview != null ) {
			scaleIcon( preview, this.getWidth(), this.getHeight() ).paintIcon(this, g, 0, 0 );
		}
	}
}
