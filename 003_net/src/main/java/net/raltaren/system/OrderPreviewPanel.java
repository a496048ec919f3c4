/*
 * Shows a preview image stored inside a saved order file, chosen either from a file chooser or
 * from a table row. The listeners set file and clear preview, and they reload and repaint only
 * when the panel is showing. paintComponent reloads lazily whenever preview is null.
 * readPreviewFile deserializes the file header through a class filter, checks a marker int and a
 * version, and then takes the image held under key 21 of the stored map.
 */
package net.raltaren.system;

import java.awt.Dimension;
import java.awt.Graphics;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class OrderPreviewPanel extends JComponent implements PropertyChangeListener, ListSelectionListener
{
	/**
	 * Cached image; null means the next paint or refresh reads the file again.
	 */
	ImageIcon preview = null;
	/**
	 * Current order file; null when nothing is selected or after a directory change.
	 */
	File file = null;
	JComponent fc = null;

	public OrderPreviewPanel(JComponent fc)
	{
		this(fc, 100, 50);
	}

	public OrderPreviewPanel(JComponent fc, int width, int height)
	{
		this.fc = fc;
		setPreferredSize(new Dimension(width, height));

		// Only a JFileChooser or a JTable gets a listener; with any other component, selection
		// changes never reach this panel.
		if (fc instanceof JFileChooser)
		{
			fc.addPropertyChangeListener(this);
		}
		else if (fc instanceof JTable)
		{
			((JTable) fc).getSelectionModel().addListSelectionListener(this);
		}
	}

	public void refreshPreview()
	{
		// A failed read returns null and leaves the previous preview in place, so the listeners
		// clear preview themselves before calling this.
		if (file == null)
		{
			preview = null;
		}
		else
		{
			ImageIcon tmpIcon = readPreviewFile(file.getPath());
		
			if (tmpIcon != null)
			{
				preview = tmpIcon;
			}
		}
	}

	private ImageIcon readPreviewFile(String filePath)
	{
		ImageIcon icon = null;
		String fileCode = "0";
		ObjectInputStream stream = null;
		FileInputStream fileStream = null;
	
		try
		{
			fileStream = new FileInputStream(filePath);
			stream = new ObjectInputStream(fileStream);
			// Only classes from java.lang, java.util, vecmath and this package tree (** includes
			// subpackages) are accepted; !* rejects everything else, and readObject then throws
			// InvalidClassException.
			stream.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
					"java.lang.*;java.util.*;org.jogamp.vecmath.*;net.raltaren.**;!*"));
			
			try
			{
				// Expected order in the stream: a code string, an int that must equal -12, a
				// version string, then a HashMap.
				fileCode = (String) stream.readObject();
			
				if (stream.readInt() == -12)
				{
					// A file whose version string is not compatible with this minimum yields no
					// preview.
					if (System180.isVersionCompatible((String) stream.readObject(), "6.0.0.8"))
					{
						HashMap map = (HashMap) stream.readObject();
						// The preview sits under Integer key 21; any other value type leaves icon
						// null.
						Object object = map.get(Integer.valueOf(21));
					
						if (object instanceof ImageHolder)
						{
							icon = new ImageIcon(((ImageHolder) object).getImage());
						}
					}
				}
			}
			catch (ClassNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (InvalidClassException e)
			{
				e.printStackTrace();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				// Closing the object stream also closes the file stream under it; the file stream
				// is closed on its own only when building the object stream failed, for example on
				// a bad header.
				if (stream != null)
				{
					stream.close();
				}
				else if (fileStream != null)
				{
					fileStream.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// Null after any I/O, class or format failure; exceptions are printed, not rethrown.
		return icon;
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent e)
	{
		boolean doRefresh = false;
		String prop = e.getPropertyName();
	
		if (e.getSource() instanceof JFileChooser)
		{
			if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(prop))
			{
				file = null;
				doRefresh = true;
			}
			else if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(prop))
			{
				file = (File) e.getNewValue();
				doRefresh = true;
			}
		}

		if (doRefresh)
		{
			preview = null;
		
			// When hidden, only preview is cleared; paintComponent reads the file once the panel
			// is painted again.
			if (isShowing())
			{
				refreshPreview();
				repaint();
			}
		}		  
	}

	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		boolean doRefresh = true;
	
		// Intermediate events are skipped while the selection is still being dragged.
		if (e.getValueIsAdjusting())
		{
			return;
		}
		
		if (((ListSelectionModel) e.getSource()).isSelectionEmpty())
		{
			file = null;
		}
		else
		{
			JTable cabinetList = (JTable) fc;
			// The text in column 0 of the selected row is used as a file name under
			// dataDir/Orders. If that file is absent, the same name with .sy7 appended is used.
			// For example, A1 gives Orders/A1 and then Orders/A1.sy7.
			String path = System180.dataDir.getPath() + File.separator + "Orders" + File.separator + cabinetList.getModel().getValueAt(cabinetList.getSelectedRow(), 0).toString();

			file = new File(path);
			if (!file.exists())
				file = new File(path + ".sy7");
		}

		if (doRefresh)
		{
			preview = null;
		
			if (isShowing())
			{
				refreshPreview();
				repaint();
			}
		}		  
		
	}
	
	@Override
	protected void paintComponent(Graphics g)
	{
		// Reads lazily whenever no image is cached, including after an earlier read returned
		// nothing.
		if (preview == null)
		{
			refreshPreview();
		}
	
		if (preview != null)
		{
			// Centres the icon, but the top is clamped to 0 and the left to 5. For example, a
			// 200x40 icon in a 100x50 panel gives x = 50 - 100 = -50, clamped to 5, and y = 25 -
			// 20 = 5.
			int x = getWidth() / 2 - preview.getIconWidth() / 2;
			int y = getHeight() / 2 - preview.getIconHeight() / 2;
	
			if (y < 0)
			{
				y = 0;
			}
	
			if (x < 5)
			{
				x = 5;
			}
		
			preview.paintIcon(this, g, x, y);
		}
	}
}
