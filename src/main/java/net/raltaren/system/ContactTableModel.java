/*
 * Presents a shared list of Customer objects as a one-column Swing table of search names, and
 * saves that list to disk. The constructor keeps the caller's list reference, so addContact and
 * removeContact change that list directly. Each of them then calls saveAndRefresh, which writes
 * the whole list to contact.data and a day-stamped copy and tells listening tables to reload.
 * clearContacts empties the list and reports the deleted rows without writing any file.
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

//The contact table model
//-----------------------------------------------------------------------------

class ContactTableModel extends AbstractTableModel
{

    /**
     * Static, so all instances share it, and getColumnCount reports it; a table therefore shows
     * only column 0, although getColumnClass and getValueAt also answer for column 1.
     */
    protected static int columnCount = 1;
    protected ArrayList     contacts;
    protected ResourceBundle bundle;

    public ContactTableModel(ResourceBundle bundle, ArrayList personList)
    {
        this.bundle = bundle;
        this.contacts = personList;
    }

    public String getColumnName(int column)
    {
        if (column == 0)
        {
            try
            {
                return bundle.getString("contactNameField.label");
            }
            catch (MissingResourceException mre)
            {
                // A missing bundle key gives an empty header instead of an exception.
                return "";
            }
        }
        return "";
    }

    public Class getColumnClass(int column)
    {
        if (column == 0)
        {
            return String.class;
        }
        else
        {
            return Customer.class;
        }
    }

    public int getColumnCount()
    {
        return columnCount;
    }

    public synchronized int getRowCount()
    {
        return contacts.size();
    }

    public synchronized Object getValueAt(int row, int column)
    {
        // Rows at or past the list size answer null rather than throwing.
        if (row >= contacts.size())
        {
            return null;
        }

        Customer person = (Customer) contacts.get(row);

        try
        {
            switch (column)
            {
                case 0:
                    return person.getSearchName();
                case 1:
                    return person;
            }
        }
        catch (Exception e)
        {
            // A failure in getSearchName is only printed, and the cell falls through to an empty
            // string, as does any column other than 0 or 1.
            e.printStackTrace();
        }

        return "";
    }


    public Customer addContact(Customer person)
    {
        // A Customer that the list already contains, as judged by its equals, is not added twice,
        // yet the list is still saved and the table refreshed.
        if (!contacts.contains(person))
        {
            contacts.add(person);
        }

        saveAndRefresh();

        return person;
    }


    public void removeContact(int row)
    {
        if (row >= contacts.size())
        {
            return;
        }

        contacts.remove(row);

        saveAndRefresh();
    }

    public void saveContacts()
    {
        ObjectOutputStream out = null;
        try
        {
            // Write the contact.data file.
            out = new ObjectOutputStream(new FileOutputStream(System180.dataDir.getPath() + File.separator + "contact.data"));
            // File layout is the contact count as an int, followed by each Customer as a
            // serialized object in list order.
            out.writeInt(contacts.size());
            for (int i = 0; i < contacts.size(); i++)
            {
                Customer person = (Customer) contacts.get(i);
                out.writeObject(person);
            }
            out.close();

            // Create a dated backup copy
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date()); // set time to now
            // Builds a two-digit yymmdd prefix. For example, a year offset of 7, month index 2
            // (Calendar months start at 0) and day 5 give 07, 03 and 05, so the backup is named
            // 070305contact.data, and a second save on the same day overwrites it.
            int y = cal.get(Calendar.YEAR) - 2000;
            int m = cal.get(Calendar.MONTH) + 1;
            int d = cal.get(Calendar.DAY_OF_MONTH);

            String year = (y < 10 ? "0" + y : "" + y);
            String month = (m < 10 ? "0" + m : "" + m);
            String day = (d < 10 ? "0" + d : "" + d);

            out = new ObjectOutputStream(new FileOutputStream(System180.dataDir.getPath() + File.separator + year + month + day + "contact.data"));
            out.writeInt(contacts.size());
            for (int i = 0; i < contacts.size(); i++)
            {
                Customer person = (Customer) contacts.get(i);
                out.writeObject(person);
            }
            out.close();
        }
        catch (FileNotFoundException fnfe)
        {
            // Errors are only printed; if writing the main file fails, the backup is skipped,
            // because both writes share one try block.
            System.out.println(fnfe);
        }
        catch (IOException ioe)
        {
            System.out.println(ioe);
        }
        finally
        {
            // Closes the stream that is still open if a write failed.
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ioe)
                {
                    System.out.println(ioe);
                }
            }
        }

    }


    public synchronized void saveAndRefresh()
    {
        saveContacts();
        fireTableDataChanged();
    }

    public synchronized void clearContacts()
    {
        if (contacts.size() > 0)
        {
            int size = contacts.size();
            contacts.clear();
            // Reports rows 0 to size-1 as deleted, so an empty list sends no event; unlike add and
            // remove, nothing is written to disk.
            fireTableRowsDeleted(0, size - 1);
        }
    }


}
