/*
 * Backs a folder toggle button. When the button is selected, it rebuilds a sub-panel if the
 * folder's modification time has grown. The sub-panel lists subfolders through
 * dialog.addFolderEntry, then a grid of .sy6/.sy7 files with thumbnails and open actions.
 * Deselecting the button only hides the sub-panel.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public class FolderToggleAction extends AbstractAction
{
	File folder;
	JPanel subfolderPanel;
	JPanel filePanel;
	/**
	 * Starting at 0, the first selection rebuilds unless computeLastModified returns 0 or less.
	 */
	long lastModified = 0;
	final TemplateDialog dialog;
	
	public FolderToggleAction( final TemplateDialog dialog, javax.swing.Icon image, File thisFile, JPanel parent )
	{
		super( thisFile.getName(), image );
		this.dialog = dialog;
		folder = thisFile;
		filePanel = new JPanel();
		// Zero rows means any number of rows, in five columns with a 5-pixel horizontal gap.
		filePanel.setLayout( new java.awt.GridLayout( 0, 5, 5, 0 ) );
		subfolderPanel = new JPanel();
		subfolderPanel.setLayout( new javax.swing.BoxLayout( subfolderPanel, javax.swing.BoxLayout.Y_AXIS ) );
		subfolderPanel.setBorder( BorderFactory.createEmptyBorder( 0, 40, 0, 20 ) );

		// The sub-panel sits in the parent from the start, and each toggle only changes its
		// visibility.
		parent.add( subfolderPanel );
	}
	
	@Override
	public void actionPerformed( ActionEvent ev )
	{
		File contents[];
		Object source = ev.getSource();
		if ( source instanceof JToggleButton ) {
			JToggleButton jtb = ( JToggleButton )source;
			if ( jtb.isSelected() )
			{
				long newMod = dialog.computeLastModified( folder );
				// If the folder is not newer, the panels built earlier are shown again as they
				// are.
				if ( newMod > lastModified ) {
					lastModified = newMod;
					subfolderPanel.removeAll();

					contents = folder.listFiles();
					for ( int i = 0; i < contents.length; i++ ) {
						String name = contents[i].getName();
						if ( contents[i].isDirectory() ) {
							dialog.addFolderEntry(contents[i], subfolderPanel );
						}
					}

					filePanel.removeAll();
					// The file grid is added after the subfolder entries, so files appear below
					// them.
					subfolderPanel.add( filePanel );

					for ( int i = 0; i < contents.length; i++ ) {
						String name = contents[i].getName();
						// | binds tighter than &&, so this reads isFile && (ends with .sy6 or
						// .sy7).
						if ( contents[i].isFile() && name.endsWith(".sy6" )|name.endsWith(".sy7")) {
							com.qualetec.gui.FileEntryPanel actionHolder = new com.qualetec.gui.FileEntryPanel();
							filePanel.add( actionHolder );
							javax.swing.ImageIcon image = dialog.loadThumbnail(contents[ i ] );
							OpenFileAction2 ofa = new OpenFileAction2( dialog, image, contents[ i ] );
							actionHolder.getButton().setAction( ofa );
							// Drops the four-character extension and turns underscores into
							// spaces, so "Bench_Test.sy7" shows as "Bench Test".
							actionHolder.getLabel().setText( name.substring( 0, name.length() - 4 ).replaceAll( "_", " " ) );
						}
					}
					subfolderPanel.add( javax.swing.Box.createVerticalGlue() );
				}
				subfolderPanel.setVisible( true );
			} else {
				subfolderPanel.setVisible( false );
			}
			// Re-lays out the dialog after panels were added, removed, shown or hidden.
			dialog.validate();
		}
	}
}
