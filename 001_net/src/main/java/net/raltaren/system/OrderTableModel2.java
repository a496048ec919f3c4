/*
 * Table model over a list of CodeEntry rows with two layouts chosen by columnCount. With 4 columns
 * it shows a flag icon, count, name and unit price, and a description can also be read at index 4.
 * With 2 columns it shows count and name. getColumnName, getColumnClass and getValueAt each branch
 * on that count; any other count yields empty headers, String columns and empty cells. addLine
 * copies entries in without notifying listeners, so refresh must follow for the table to redraw.
 */
package net.raltaren.system;

import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

public class OrderTableModel2 extends AbstractTableModel 
{
	protected int columnCount=2;
	protected ArrayList rows=new ArrayList();
	protected ResourceBundle messages;
	protected boolean editable=false;
	/**
	 * Loaded once for the class from the classpath; column 0 shows it for rows that are not
	 * billed.
	 */
	static final ImageIcon flagIcon = new ImageIcon(OrderTableModel2.class.getResource("/images/004.png"));
	public OrderTableModel2(ResourceBundle messages,boolean editable,int columnCount)
	{
		super();
		this.messages=messages;
		this.editable=editable;
		this.columnCount=columnCount;	
	}
	public String getColumnName(int column) 
	{
		try
		{
			if (columnCount==4)
			{
				switch (column)
				{
					case 0:return "";
					case 1:return messages.getString("order.list.count.label");
					case 2:return messages.getString("order.list.description.label");
					case 3:return messages.getString("order.list.singlePrice.label");
					case 4:return "";
				}
			}
			else if (columnCount==2)
			{
				switch (column)
				{
					case 0:return messages.getString("order.list.count.label");
					case 1:return messages.getString("order.list.description.label");
				}
			}
		}
		catch (MissingResourceException e)
		{
			// A missing bundle key gives an empty header instead of failing the table.
			return "";
		}
		return "";
	}
	public Class getColumnClass(int column) 
	{
		if (columnCount==4)
		{
			if (column==0) return Icon.class;
			if (column==1) return Integer.class;
			if (column==3) return Float.class;
		}
		else if (columnCount==2)
		{
			if (column==0) return Integer.class;
		}
		return String.class;
	}
	public int getColumnCount() 
	{
		return columnCount;
	}
	public synchronized int getRowCount() 
	{
		return rows.size();
	}
	public synchronized ArrayList getRows()
	{
		return rows;
	}
	public Object getValueAt(int rowIndex, int columnIndex) 
	{
		try
		{
			// Any failure, such as an index outside rows, is printed and the cell shows an empty
			// string.
			CodeEntry e=(CodeEntry)rows.get(rowIndex);
			if (columnCount==4)
			{
				switch (columnIndex)
				{
					case 0:return e.billed?null:flagIcon;
					case 1:return new Integer(e.getCount());
					case 2:return e.formatName(Locale.getDefault(),true);
					case 3:return new Float(System180.roundPrice(e.price));
					// This is not one of the four reported columns; TableRowComparator reads this
					// index to sort the name column by product key.
					case 4:return e.getDescription();
				}
			}
			else if (columnCount==2)
			{
				switch (columnIndex)
				{
					case 0:return new Integer(e.getCount());
					case 1:return e.formatName(Locale.getDefault(),true);
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return "";
	}
	public boolean isCellEditable(int rowIndex, int columnIndex) 
	{
		return editable;
	}
	public void addLine(CodeEntry entry)
	{
		// Stores a copy that shares the same product, so later changes to the caller's entry
		// fields do not reach the table.
		rows.add(new CodeEntry(entry.product, entry.getCount(), entry.amount, entry.price, entry.billed, entry.note));
	}
	public void refresh()
	{
		fireTableDataChanged();
	}
	public void clearRows()
	{
		int size = rows.size();
		rows.clear();
		// An empty list fires nothing, since 0..-1 is no row range.
		if (size>0) fireTableRowsDeleted(0,size-1);
	}
}
