/*
 * Holds one order line: a product, a sort position, amount, price, billed flag and note. compareTo
 * orders lines by product key. It ranks the first characters by their place in ALPHABET and uses
 * plain string order for the rest of the key. Serialization goes through a HashMap keyed by small
 * Integers, so writeExternal and readExternal must agree on the key numbers, and both require
 * Object streams.
 */
package net.raltaren.system;

import java.io.EOFException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.util.HashMap;
import java.util.Locale;

public class CodeEntry implements Externalizable, Comparable
{
	private static final long serialVersionUID = 0;
	/**
	 * A character's position in this string is its rank as a key's first character in compareTo; a
	 * character not in it gets index -1 and so ranks before all listed ones.
	 */
	final static String ALPHABET = "XGDKMBVSTAZNIHLFCY";
	private int sortOrder;
	Component2 product;
	int amount;
	float price;
	boolean billed;
	String note;
	public CodeEntry()
	{
	}
	public CodeEntry(Component2 prod, int sortOrder,int amount,float price,boolean billed,String note)
	{
		this.product=prod;
		this.sortOrder=sortOrder;
		this.amount=amount;
		this.price=price;
		this.billed=billed;
		this.note=note;
	}
	public int compareTo(Object obj)
	{
		if (!(obj instanceof CodeEntry)) return -1;
		String key=product.getKey();
		String key2=((CodeEntry)obj).product.getKey();
		char c1 = key.charAt(0);
		char c2 = key2.charAt(0);
		if(c1!=c2)
		{
			int pos1 = ALPHABET.indexOf(c1);
			int pos2 = ALPHABET.indexOf(c2);
			// Example: keys starting with 'X' and 'G' give positions 0 and 1, so the result is -1.
			// Positions can only tie when both characters are missing from ALPHABET, and then raw
			// char order decides.
			int i = pos1>pos2?1:pos1<pos2?-1:(c1>c2?1:-1);
			return i;
		}
		if (key.compareTo(key2)<0) return -1;
		if (key.compareTo(key2)>0) return 1;
		return 0;
	}
	public String getName()
	{
		return product.getName();
	}
	public int getCount()
	{
		return sortOrder;
	}
	public void setCount(int i)
	{
		sortOrder=i;
	}
	public String getDescription()
	{
		return product.getKey();
	}
	public String formatName(Locale l,boolean b)
	{
		if (b)
		{
			return product.getLocalizedName(l)+" "+product.getDisplayName(l,true);
		}
		else
		{
			return product.getLocalizedName(l);
		}
	}
	public String getDisplayName(Locale l,boolean b)
	{
		return product.getDisplayName(l,b);
	}
	public String getShortName(boolean b)
	{
		return product.getShortName(b);
	}
	public float getPrice()
	{
		return price;
	}
	public boolean isBilled()
	{
		return billed;
	}
	public String getNote()
	{
		return note;
	}
	public void writeExternal(ObjectOutput objectoutput) throws IOException
	{
		if(!(objectoutput instanceof ObjectOutputStream))
			throw new NotSerializableException();
		java.util.HashMap map = new HashMap();
		map.put(new Integer(0),product);
		map.put(new Integer(1),new Integer(sortOrder));
		map.put(new Integer(4),new Integer(amount));
		map.put(new Integer(5),new Float(price));
		map.put(new Integer(6),new Boolean(billed));
		map.put(new Integer(7),note);
		((ObjectOutputStream) objectoutput).writeObject(map);
	}
	public void readExternal(ObjectInput objectinput) throws IOException,ClassNotFoundException
	{
		if(!(objectinput instanceof ObjectInputStream))
			throw new NotSerializableException();
		try
		{
			// Fields are read back by the same Integer keys that writeExternal used, so a key
			// change on one side must also be made on the other.
			HashMap map = (HashMap)((ObjectInputStream)objectinput).readObject();
			product =  (Component2)map.get((new Integer(0)));
			sortOrder =((Integer)map.get((new Integer(1)))).intValue();
			amount =((Integer)map.get((new Integer(4)))).intValue();
			price =((Float)map.get((new Integer(5)))).floatValue();
			billed =((Boolean)map.get((new Integer(6)))).booleanValue();
			note=(String)map.get((new Integer(7)));
		}
		catch (OptionalDataException e)
		{
			System.out.println(e);
		}
		catch (EOFException e)
		{
			System.out.println(e);
		}
	}
	
}
