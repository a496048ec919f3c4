/*
 * Opens a template file through the dialog's owner, then hides that owner's template dialog. The
 * owner is cast to System180 for both calls.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;

class OpenFileAction2 extends AbstractAction
{
	private File file;
	final TemplateDialog dialog;
	
	/** Creates an action that opens the given file in the dialog's owner. */
	public OpenFileAction2( final TemplateDialog dialog, javax.swing.Icon image, final File inputFile )
	{
		// A null name means the button shows only the thumbnail icon.
		super( null, image ); 
		this.dialog = dialog;
		file = inputFile;
	}
	
	@Override
	public void actionPerformed( ActionEvent ev ) {
		((System180) ( dialog.getOwner() ) ).readFile( file.getPath() );
		((System180) ( dialog.getOwner() ) ).templateDialog.setVisible( false );
	}
}
