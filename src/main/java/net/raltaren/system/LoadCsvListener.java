/*
 * Imports customers from a chosen CSV file: each line is split on ";" into a new Customer, which
 * the owner's dialog shows for editing, one line at a time.
 */
package net.raltaren.system;

import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

class LoadCsvListener implements ActionListener
{
	final System180 owner;
	
	LoadCsvListener(System180 owner)
	{
		this.owner = owner;
	}
	
	public void actionPerformed(ActionEvent e) 
	{			
		// The file dialog active flag is cleared while the modal dialog is open and set again once
		// it returns.
		owner.setFileDialogActive(false);
		owner.fileDialog.setMode(FileDialog.LOAD);
		owner.fileDialog.setTitle(System180.messages.getString("fileDialog.loadClientCSV.title"));
		owner.fileDialog.setFilenameFilter(new ExtensionFilter(owner, new String[] {".csv"}, new String[] {"Comma-seperated values"}));
		owner.fileDialog.setVisible(true);
		owner.setFileDialogActive(true);			
		BufferedReader reader = null;
		
		try
		{
			reader = new BufferedReader(
					new FileReader(owner.fileDialog.getDirectory() + owner.fileDialog.getFile()));
			String line = null;
			
			while ((line = reader.readLine()) != null)
			{
				final String[] parts = line.split(";");
				// editIndex -1 marks each imported record as new rather than an edit of an
				// existing row.
				owner.editIndex = -1;
				owner.currentConsignee = new Customer(parts);
				owner.showDialog(null, 8);				
				// A dialog result of 2 stops the import and leaves the rest of the file unread.
				if (owner.dialogResult == 2) break;
			}
		}
		catch (IOException io)
		{
			io.printStackTrace();
		}
		finally
		{
			// Errors while closing the reader are ignored.
			try { if (reader != null) reader.close(); } catch (Exception ex2) { }
		}					    		    	
	}
}
