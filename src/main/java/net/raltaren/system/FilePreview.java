/*
 * Shows a preview image taken from a saved design file next to a file chooser or a table of order
 * files. The constructor registers as a property listener on a JFileChooser, or as a selection
 * listener on a JTable's selection model. Either handler sets selectedFile and clears previewIcon;
 * the icon is reloaded at once when the component is showing, otherwise later by paintComponent.
 * readIcon deserializes the file header and a map entry to get the image.
 */
package net.raltaren.system;

import java.awt.Dimension;
import java.awt.Graphics;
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

public class FilePreview extends JComponent implements PropertyChangeListener, ListSelectionListener {
	ImageIcon previewIcon = null;
	File selectedFile = null;
	JComponent component;

	/**
	 * 
	 * @param component parent file chooser or table
	 */
	public FilePreview(JComponent component) {
		this(component, 100, 50);
	}

	/**
	 * 
	 * @param component parent file chooser or table
	 */
	public FilePreview(JComponent component, int width, int height) {
		super();

		this.component = component;
		setPreferredSize(new Dimension(width, height));

		// Listen for file selection changes
		if (component instanceof JFileChooser) {
			((JFileChooser)component).addPropertyChangeListener(this);

		} else if (component instanceof javax.swing.JTable) {
			ListSelectionModel selectionModel = ((javax.swing.JTable)component).getSelectionModel();
			selectionModel.addListSelectionListener(this);
		}
	}

	public void updateIcon() {
		
		if (selectedFile == null) {
			previewIcon = null;
			return;
		}
			
		// A null result leaves previewIcon unchanged, and after a selection change it has already
		// been set to null.
		ImageIcon tmpIcon = readIcon(selectedFile.getPath());
			
		if (tmpIcon != null) {
			previewIcon = tmpIcon;
		}
	}

	private ImageIcon readIcon(String name) {
		String modelVersion = "0";
		ImageIcon imageIcon = null;
		FileInputStream fis = null;
		ObjectInputStream in = null;

		try {
			fis = new FileInputStream(name);
			in = new ObjectInputStream(fis);
			// Deserialization is limited to the classes a design file holds, and everything else is
			// rejected.
			in.setObjectInputFilter(CompatibleObjectInputStream.DESIGN_FILTER);
			try {
				String filecode = (String)in.readObject();
				int formatMarker = in.readInt();

				if (formatMarker == -12) {
					modelVersion = (String)in.readObject();
	
					if (System180.isNewerVersion(modelVersion, "6.0.0.8")) {
						// Read the order map
						HashMap ordermap = (HashMap)in.readObject();
						
						// Get the preview icon from the map
						Object object = ordermap.get(21);
						
						if (object instanceof SerializableImage) {
							BufferedImage preview = ((SerializableImage)object).getImage();
							imageIcon = new ImageIcon(preview);
						}
					}
				} // end if
				
			} catch (ClassNotFoundException cnfe) {
				cnfe.printStackTrace();
			} catch (InvalidClassException e) {
				e.printStackTrace();
			}

		} catch (IOException e) {
			e.printStackTrace();

		} finally { 
			// Closing the ObjectInputStream also closes the file stream beneath it. The file
			// stream is closed directly only when the ObjectInputStream constructor failed, for
			// example on a file too short for a stream header.
			try {
				if (in != null) {
					in.close();
				} else if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Null when the file is missing, unreadable, in the older format or has no image entry;
		// errors are only printed.
		return imageIcon;
	}

	/**
	 * Automatically called upon gains or losses of file selection within a JFileChooser
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {

		boolean update = false;
		String property = event.getPropertyName();

		Object source = event.getSource();

		if (source instanceof JFileChooser) {
			if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(property)) {
				selectedFile = null;
				update = true;
	
			} else if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(property)) {
				selectedFile = (File)event.getNewValue();
				update = true;
			}
		}

		if (update) {
			previewIcon = null;

			if (isShowing()) {
				updateIcon();
				repaint();
			}
		}
	}

	/**
	 * Automatically called upon gains or losses of row selection within a Table
	 */
	@Override
	public void valueChanged(ListSelectionEvent event) {
		boolean update = false;

		// Events fired while the selection is still being dragged are skipped, so only the final
		// one loads a file.
		if (event.getValueIsAdjusting()) {
			return;

		} else {
			ListSelectionModel selectionModel = (ListSelectionModel)event.getSource();

			if (selectionModel.isSelectionEmpty()) {
				selectedFile = null;
				update = true;

			} else {
				javax.swing.JTable table = (javax.swing.JTable)component;
				// The file name comes from the first model column of the selected row and is
				// looked up under the Orders folder of System180.dataDir. For example, a value A1
				// gives .../Orders/A1, falling back to .../Orders/A1.sy7 when that file does not
				// exist.
				String filename = System180.dataDir.getPath() + File.separator 
									+ "Orders"+ File.separator
									+ table.getModel().getValueAt(table.getSelectedRow(), 0).toString();
				selectedFile = new File(filename);

				// Check whether file has an .sy7 suffix or not
				if (!selectedFile.exists()) {
					selectedFile = new File(filename + ".sy7");
				}

				update = true;
			}
		}

		if (update) {
			previewIcon = null;

			if (isShowing()) {
				updateIcon();
				repaint();
			}
		}
	}

	@Override
	protected void paintComponent(Graphics g) {

		// Loads lazily when a listener skipped loading because the component was hidden; for a
		// file without an image the read repeats on every paint.
		if (previewIcon == null) {
			updateIcon();
		}

		if (previewIcon != null) {
			// Centres the icon but keeps it at least 5 pixels from the left and not above the top.
			// A 120-pixel-wide icon in a 100-pixel component gives x = 50 - 60 = -10, which is
			// raised to 5.
			int x = getWidth()/2 - previewIcon.getIconWidth()/2;
			int y = getHeight()/2 - previewIcon.getIconHeight()/2;
			if (y < 0) {
				y = 0;
			}

			if (x < 5) {
				x = 5;
			}

			previewIcon.paintIcon(this, g, x, y);
		}
	}
}
