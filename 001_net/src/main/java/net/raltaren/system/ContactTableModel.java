/*
 * Shows a list of OrderRecord objects as a Swing table, with a localized header for the name
 * column. Every add or remove writes the whole list to a data file and to a date-prefixed copy,
 * then fires a table change. The list is shared by reference with the caller, so outside changes
 * show up in the table only after a notify.
 */
package net.raltaren.system;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

class ContactTableModel extends AbstractTableModel {
    
    /**
     * getColumnCount reports one column, so the table shows only names; getValueAt and
     * getColumnClass still answer for column 1 with the record itself.
     */
    protected static  int columnCount = 1;
    protected ArrayList contacts;
    @SuppressWarnings("unchecked")
    protected ResourceBundle bundle;

    
    @SuppressWarnings("unchecked")
    public ContactTableModel(ResourceBundle bundle, ArrayList contacts) {
        super();
        this.bundle = bundle;
        this.contacts = contacts;
    }
    
    /** Returns the column name. */
    public String getColumnName(int column) {
        // A missing bundle key gives an empty header instead of an exception.
        if( column == 0 )
            try {
                return bundle.getString("contactNameField.label");
            } catch(MissingResourceException e) {
                return "";
            }
        else return "";
    }
    
    /** Returns the column class. */
    public Class getColumnClass(int column) { 
        return
        ( column == 0 
                ? String.class 
                : OrderRecord.class
        );
    }
    
   public int getColumnCount() { return columnCount; }
   public synchronized int getRowCount() { return contacts.size(); }
   
   public synchronized Object getValueAt(int row, int col) {
       // A row index past the end yields null rather than throwing.
       if (row >= contacts.size()) {
           return null;
       }
       OrderRecord p = (OrderRecord)contacts.get(row);
       
       try {
           switch (col) {
               case 0:
                   return p.getName();
               case 1:
                   return p;
                default:
                    return "";
            }
       }
       catch (Exception e) {
           e.printStackTrace();
           return "";
       }
   }
   
   
   // Methods to support modifiable tables follow.
   /* Adds the contact if it is not yet present, then saves and notifies.
    */
   public OrderRecord addContact(OrderRecord or) {
       // Duplicates are detected through OrderRecord equality and are not added again, but the
       // list is saved and the table notified either way.
       if( !contacts.contains(or))
           contacts.add(or);
       saveAndNotify();
       return or;
   }
   
   /** Remove the row at the given index
    */
   public void removeContact(int r) {
       if (r >= contacts.size()) return;
       contacts.remove(r);
       saveAndNotify();
   }
   
   /** Saves the contacts to the data file and to a date-stamped copy.
    */
   public void saveContacts() {
    try {
      // File layout: an int count followed by that many serialized records; a reader must read the
      // count first.
      ObjectOutputStream objout = new ObjectOutputStream( new FileOutputStream(System180.dataDir.getPath() + File.separator + "contact.data"));
      try {
        objout.writeInt(contacts.size());
        for(int i=0;i<contacts.size();i++) {
          objout.writeObject((OrderRecord)contacts.get(i));
        }
      } finally {
        objout.close();
      }

        // Also save date-stamped local copy
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        // Builds a zero-padded yymmdd prefix with the year counted from 2000 and the zero-based
        // month shifted up by one; dy=9, dm=1, dd=7 give "090107contact.data".
        int dy = c.get(Calendar.YEAR) - 2000;
        int dm = c.get(Calendar.MONTH); dm++;
        int dd = c.get(Calendar.DATE);
        String ydy = (dy < 10 ? "0"+dy : ""+dy);
        String ydm = (dm < 10 ? "0"+dm : ""+dm);
        String ydd = (dd < 10 ? "0"+dd : ""+dd);
        objout = new ObjectOutputStream( new FileOutputStream(System180.dataDir.getPath() 
                + File.separator + ydy+ydm+ydd+"contact.data"));
        try {
            objout.writeInt(contacts.size());
            for(int i=0;i<contacts.size();i++)
                objout.writeObject((OrderRecord)contacts.get(i));
        } finally {
            objout.close();
        }
    } catch (FileNotFoundException e) { System.out.println(e);  }
    catch (IOException e) { System.out.println(e); }
  }

   /** Saves the contacts, and notifies the table
    *    * that the data in the model has changed.
    */
   
   public synchronized void saveAndNotify() {
       saveContacts();
       fireTableDataChanged();
   }
   
   /** Discards contacts that the table knows about */
   public synchronized void clearContacts() {
       // Clears without saving; an empty list fires nothing. With 3 rows, rows 0 to 2 are reported
       // deleted.
       if (contacts.size() > 0) {
           int e = contacts.size();
           contacts.clear();
           fireTableRowsDeleted(0, e - 1);
       }
   }
}
