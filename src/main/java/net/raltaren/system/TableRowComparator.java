/*
 * Sort comparison for table models like OrderTableModel2. compareValues fetches two cells of a
 * column and compares them by the column's declared class, with nulls sorting first. Numbers
 * compare as doubles, dates by time, strings through the shared SortOrderComparator and booleans
 * false before true. Anything else is compared by toString.
 */
package net.raltaren.system;

import java.util.Date;

import javax.swing.table.TableModel;

public class TableRowComparator extends SortedTableModel
{
	static SortOrderComparator collator=new SortOrderComparator(SortableEntry.ORDER);
	public TableRowComparator()
	{
	}
	public TableRowComparator(TableModel model)
	{
		super(model);
	}
	@Override
	public int compareValues(int r1,int r2,int column)
	{
		// The description column sorts by the hidden product key in column 4, using ALPHABET, the
		// same order as SortableEntry.
		if (column==2) column=4;
		Class type = this.model.getColumnClass(column);
		TableModel data = this.model;
		// Column 0 of the four-column layout holds null for billed rows, so the null checks below
		// put billed rows before flagged ones.
		Object o1 = data.getValueAt(r1, column);
		Object o2 = data.getValueAt(r2, column);
		// If both values are null, return 0.
		if(o1==null&&o2==null)
			return 0;
		else if(o1==null)// Define null less than everything.
			return -1;
		else if(o2==null)
			return 1;
		// Only direct subclasses of Number match, such as Integer and Float; for example, 2.5
		// against 10 gives -1.
		if(type.getSuperclass()==Number.class) 
		{
			double d1 = ((Number)data.getValueAt(r1,column)).doubleValue();
			double d2 = ((Number)data.getValueAt(r2,column)).doubleValue();
			if(d1<d2)
				return -1;
			else if(d1>d2)
				return 1;
			else
				return 0;
		}
		else if(type==Date.class) 
		{
			long d1 = ((Date)data.getValueAt(r1,column)).getTime();
			long d2 = ((Date)data.getValueAt(r2,column)).getTime();
			if(d1<d2)
				return -1;
			else if(d1>d2)
				return 1;
			else
				return 0;
		}
		else if(type==String.class) 
		{
			return collator.compareStrings((String)data.getValueAt(r1,column),(String)data.getValueAt(r2,column));
		}
		else if(type==Boolean.class) 
		{
			boolean b1 = ((Boolean)data.getValueAt(r1,column)).booleanValue();
			boolean b2 = ((Boolean)data.getValueAt(r2,column)).booleanValue();
			if(b1==b2)
				return 0;
			else if(b1)// Define false < true
				return 1;
			else
				return -1;
		}
		else 
		{
			String s1 = data.getValueAt(r1,column).toString();
			String s2 = data.getValueAt(r2,column).toString();
			int result = s1.compareTo(s2);
			if(result<0)
				return -1;
			else if(result>0)
				return 1;
			else
				return 0;
		}
	}
}
