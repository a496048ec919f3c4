/*
 * Shows the template folders under a root directory as expandable sections, each listing its
 * subfolders and then a five-column grid of thumbnail buttons for .sy6 and .sy7 files. The dialog
 * and each folder action store the newest modification stamp of their subtree, and they rebuild
 * their widgets only when the disk holds something newer. Otherwise refresh and re-expanding reuse
 * the existing widgets. Thumbnails are read from the serialized header of each template and fitted
 * to 100 pixels. Clicking one has the owning System180 window read that file.
 */
package net.raltaren.system;

import com.qualetec.gui.ExpandablePanel;
import com.qualetec.gui.ImageButtonPanel;

import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

/**
 * Template selection dialog.
 */
public class TemplateDialog extends JDialog
{
	/**
	 * Root whose direct subdirectories become the top-level sections; files lying directly in it
	 * are not shown.
	 */
	File rootDirectory;
	JPanel directoryPanel;
	/**
	 * Newest stamp of the whole root subtree when the top-level panel was last built; refresh
	 * compares against it.
	 */
	private long lastModified=0;
	/**
	 * Set by the first refresh, which is the point where the dialog becomes modal.
	 */
	private boolean initialized=false;
	/**
	 * Shared with the rounded frame that thumbnails of other widths are drawn into.
	 */
	private static final Color backgroundColor=new Color(210,210,210);
	public TemplateDialog(Frame owner, File root)
	{
		super(owner);
		rootDirectory=root;
		// The owner must be a System180 instance, otherwise this cast throws ClassCastException.
		System180 app=(System180)getOwner();
		setTitle(System180.messages.getString("templateDialog.title"));
		setSize(860,400);
		setLocationRelativeTo(null);
		
		directoryPanel=new JPanel();
		directoryPanel.setLayout(new BoxLayout(directoryPanel,BoxLayout.Y_AXIS));
		directoryPanel.setBorder(BorderFactory.createEmptyBorder(0,16,0,16));
		// Stored before the first build, so a later refresh rebuilds only if something on disk
		// changes after construction.
		lastModified=computeLastModified(root);
		rebuildPanel();
		Container container=getContentPane();
		container.setLayout(new BoxLayout(container,BoxLayout.Y_AXIS));
		JScrollPane scroller=new JScrollPane(directoryPanel);
		// Scrolls 16 pixels per wheel or arrow step instead of the small default.
		scroller.getVerticalScrollBar().setUnitIncrement(16);
		container.add(scroller);
		// The first display happens here, before refresh has set modality, so this first showing
		// is not modal.
		setVisible(true);
	}
	public static Color getBackgroundColor()
	{
		return backgroundColor;
	}
	public long getLastModified()
	{
		// Recomputes from disk on each call rather than returning the stored stamp.
		return computeLastModified(rootDirectory);
	}
	/**
	 * Determines the latest modification stamp of a subtree, taking into account the stamps of the directories and of the files they contain.
	 */
	private long computeLastModified(File directory)
	{
		long highestStamp=directory.lastModified();
		File []contentTable=directory.listFiles();
		// listFiles gives null for a plain file or an unreadable directory; the entry then counts
		// with its own stamp only.
		if(contentTable == null)
		{
			return highestStamp;
		}
		for(int i=0;i<contentTable.length;i++)
		{
			// Entries that are neither file nor directory contribute 0 and so never raise the
			// maximum.
			long currentStamp=0;
			if(contentTable[i].isDirectory() == true)
			{
				// Recursion makes a deep change count, e.g. directory 100, its file 150, a nested
				// file 300 gives 300.
				currentStamp=computeLastModified(contentTable[i]);
			}
			else if(contentTable[i].isFile() == true)
			{
				currentStamp=contentTable[i].lastModified();
			}
			if(currentStamp > highestStamp)
			{
				highestStamp=currentStamp;
			}
		}
		return highestStamp;
	}
	private void rebuildPanel()
	{
		// Clears all sections, including any expanded content, so every folder starts collapsed
		// after a rebuild.
		directoryPanel.removeAll();
		// Expects the root to be a listable directory.
		File []contentTable=rootDirectory.listFiles();
		for(int i=0;i<contentTable.length;i++)
		{
			String baseName=contentTable[i].getName();
			if(contentTable[i].isDirectory() == true)
			{
				addDirectoryPanel(contentTable[i],directoryPanel);
			}
		}
		// Glue added last pushes the sections to the top when they are shorter than the viewport.
		directoryPanel.add(Box.createVerticalGlue());
	}
	private class ExpandableDirectory
	{
		long lastModified;
	}
	private void addDirectoryPanel(File directory, JPanel parentPanel)
	{
		ExpandablePanel directoryPanel=new ExpandablePanel();
		// The toggle panel is added first; the DirectoryAction constructor then adds its child
		// panel to the same parent, so a folder's content sits directly below its toggle.
		parentPanel.add(directoryPanel);
		directoryPanel.getToggleButton().setAction(new DirectoryAction(new ImageIcon(getClass().getResource("/images/002.png")),directory,parentPanel));
	}
	/**Loads the preview image of a template file, or returns null if the file has none.
	 */
	private ImageIcon loadThumbnail(File fileName)
	{
		if(fileName == null)
		{
			return null;
		}
		ImageIcon output=null;
		ObjectInputStream objectInputStream=null;
		FileInputStream fileInputStream=null;
		BufferedImage loadedImage=null;
		// Remains the initial value unless the stream carries the marker checked below, in which
		// case the version test is skipped entirely.
		String documentVersion="0";
		try
		{
			fileInputStream=new FileInputStream(fileName.getPath());
			objectInputStream=new ObjectInputStream(fileInputStream);
			// Only classes from java.lang, java.util, org.jogamp.vecmath and net.raltaren packages
			// are accepted; any other class is rejected and readObject throws
			// InvalidClassException.
			objectInputStream.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
					"java.lang.*;java.util.*;org.jogamp.vecmath.*;net.raltaren.**;!*"));
			try
			{
				// The header order is an ID string, an int system ID, a version string and then
				// the element map.
				String loadedID=(String)objectInputStream.readObject();
				int loadedSystemID=objectInputStream.readInt();
				// Only streams carrying this exact system ID are read further; any other file
				// yields no thumbnail.
				if(loadedSystemID == -12)
				{
					documentVersion=(String)objectInputStream.readObject();
					// Older documents stop here and yield no thumbnail.
					if(System180.isNewerVersion(documentVersion,"6.0.0.8") == true)
					{
						HashMap elements=(HashMap)objectInputStream.readObject();
						// The preview is looked up under key 21 of the element map.
						Object currentObject=elements.get(21);
						if(currentObject instanceof SerializableImage == true) // avoid null values!
						{
							loadedImage=((SerializableImage)currentObject).getImage();
						}
					}
				}
			}
			catch(ClassNotFoundException e)
			{
				e.printStackTrace();
			}
			catch(InvalidClassException e)
			{
				e.printStackTrace();
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				// Closing the object stream also closes the file stream; the file stream is closed
				// directly only when the object stream was never created.
				if(objectInputStream != null)
				{
					objectInputStream.close();
				}
				else if(fileInputStream != null)
				{
					fileInputStream.close();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		// Without a preview image no icon is returned; images of another width are scaled into a rounded frame.
		if(loadedImage != null)
		{
			// A 100-pixel-wide preview is used unchanged, whatever its height.
			if(loadedImage.getWidth() == 100)
			{
				output=new ImageIcon(loadedImage);
			}
			else
			{
				// The frame is always 100 by 100, filled in the background colour with 10-pixel
				// rounded corners.
				Image targetImage=createImage(100,100);
				Graphics2D graphics=(Graphics2D)targetImage.getGraphics();
				graphics.setColor(backgroundColor);
				int cornerRadius=10;
				graphics.fillRoundRect(0,0,100,100,cornerRadius,cornerRadius);
				// Rescale the image to the frame width first; the resulting height is then centered vertically.
				Image scaledImage=loadedImage.getScaledInstance(100,-1,Image.SCALE_SMOOTH);
				int scaledHeight=scaledImage.getHeight(this);
				// For example a 200 by 120 preview scales to 100 by 60 and is drawn 20 pixels
				// down.
				int shiftY=(100-scaledHeight)/2;
				graphics.drawImage(scaledImage,0,shiftY,100,scaledHeight,this);
				output=new ImageIcon(targetImage);
			}
		}
		return output;
	}
	public void refresh()
	{
		if(initialized == false) // made modal and centered on first display
		{
			setModal(true);
			setLocationRelativeTo(null);
			initialized=true;
		}
		// Checked on every call, so new or changed templates appear without reopening the
		// application.
		long highestStamp=computeLastModified(rootDirectory);
		if(highestStamp > lastModified) // Difference detected => the content must be updated.
		{
			lastModified=highestStamp;
			rebuildPanel();
		}
		setVisible(true);
	}
	/**
	 * Action of a directory toggle button; expands the directory with its subdirectories and templates.
	 */
	public class DirectoryAction extends AbstractAction
	{
		/**
		 * Folder listed when this section is expanded.
		 */
		File directory;
		/**
		 * Holds nested sections and the template grid; it is added to the parent right after the
		 * toggle.
		 */
		JPanel childPanel;
		JPanel templateGrid;
		/**
		 * Starts at 0, so the first expansion always builds the content because any real stamp is
		 * larger.
		 */
		long lastModified=0;
		
		public DirectoryAction(Icon icon, File directory, JPanel parentPanel)
		{
			super(directory.getName(),icon);
			this.directory=directory;
			templateGrid=new JPanel();
			templateGrid.setLayout(new GridLayout(0,5,5,0)); // We always want to show 5 elements of width.
			childPanel=new JPanel();
			childPanel.setLayout(new BoxLayout(childPanel,BoxLayout.Y_AXIS));
			childPanel.setBorder(BorderFactory.createEmptyBorder(0,40,0,20));
			parentPanel.add(childPanel);
		}
		public void actionPerformed(ActionEvent ae)
		{
			Object source=ae.getSource();
			if(source instanceof JToggleButton == true)
			{
				JToggleButton button=(JToggleButton)source;
				if(button.isSelected() == true)
				{
					// The whole subtree is checked, so a change in a nested folder also rebuilds
					// this level.
					long highestStamp=computeLastModified(directory);
					if(highestStamp > lastModified) // Difference detected => the content must be updated.
					{
						lastModified=highestStamp;
						// Rebuilding replaces nested sections too, which collapses any that were
						// open.
						childPanel.removeAll();
						File []contentTable=directory.listFiles();
						// First pass, subfolder.
						for(int i=0;i<contentTable.length;i++)
						{
							String baseName=contentTable[i].getName();
							if(contentTable[i].isDirectory() == true)
							{
								// Subfolders come first so they appear above this folder's
								// templates.
								addDirectoryPanel(contentTable[i],childPanel);
							}
						}
						// Second pass: Template.
						templateGrid.removeAll();
						// The grid is re-added after the subfolders so templates always follow
						// them.
						childPanel.add(templateGrid);
						for(int i=0;i<contentTable.length;i++)
						{
							String baseName=contentTable[i].getName();
							// Only regular files ending in .sy6 or .sy7 become buttons; both
							// suffixes are four characters long.
							if((contentTable[i].isFile() == true) && (baseName.endsWith(".sy6") | baseName.endsWith(".sy7")))
							{
								ImageButtonPanel buttonPanel=new ImageButtonPanel();
								templateGrid.add(buttonPanel);
								// A null thumbnail leaves the button with neither icon nor text.
								ImageIcon icon=loadThumbnail(contentTable[i]);
								TemplateAction action=new TemplateAction(icon,contentTable[i]);
								buttonPanel.getButton().setAction(action);
								// Drops the four-character extension and turns underscores into
								// spaces, e.g. Wall_Unit.sy7 becomes Wall Unit.
								buttonPanel.getLabel().setText(baseName.substring(0,baseName.length()-4).replaceAll("_"," "));
							}
						}
						childPanel.add(Box.createVerticalGlue());
					}
					// Reached even when nothing changed, so collapsing and re-expanding shows the
					// previous content again.
					childPanel.setVisible(true);
				}
				else
				{
					childPanel.setVisible(false);
				}
				// Relays out the dialog so the shown or hidden content takes or frees space at
				// once.
				TemplateDialog.this.validate();
			}
		}
	}
	private class TemplateAction extends AbstractAction
	{
		/**
		 * Template read when the button is pressed.
		 */
		private File file;
		public TemplateAction(Icon icon, File file)
		{
			super(null,icon); // We don't want to display any texts.
			this.file=file;
		}
		public void actionPerformed(ActionEvent ae)
		{
			((System180)TemplateDialog.this.getOwner()).readFile(file.getPath());
			System180 application=(System180)TemplateDialog.this.getOwner();
			// After the owner has read the template, the page setup window is hidden.
			System180.pageSetup.setVisible(false);
		}
	}
}
