package net.raltaren.system;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable record of an order's contacts, display strings and items. serialVersionUID must
 * stay fixed or records already serialized with it no longer deserialize.
 */
public class OrderRecord implements Serializable {
	private static final long serialVersionUID = 0L;
	
	protected String name;
	protected ContactInfo primary, secondary;
	protected boolean flag;
	protected String label;
	protected String title;
	protected char buffer[];
	
	/**
	 * Raw list; addItem only ever adds OrderData entries.
	 */
	protected ArrayList items = new ArrayList();
	
	public OrderRecord() {
		primary = new ContactInfo();
		secondary = new ContactInfo();
	}
	
	/**
	 * Stores the given contacts as passed, so either may be null here, unlike the no-arg
	 * constructor.
	 */
	public OrderRecord(ContactInfo primary, ContactInfo secondary) {
		this.primary = primary;
		this.secondary = secondary;
	}
	
	/**
	 * Fills only the primary contact from positional fields. A shorter array leaves later setters
	 * uncalled, and entries past index 10 are ignored.
	 */
	public OrderRecord(String[] fields) {
		this();
		if (fields.length > 0) primary.setFirstName(fields[0]);
		if (fields.length > 1) primary.setLastName(fields[1]);
		if (fields.length > 2) primary.setNickname(fields[2]);
		if (fields.length > 3) primary.setPhone(fields[3]);
		if (fields.length > 4) primary.setEmail(fields[4]);
		if (fields.length > 5) primary.setCity(fields[5]);
		if (fields.length > 6) primary.setZipCode(fields[6]);
		if (fields.length > 7) primary.setCountry(fields[7]);
		if (fields.length > 8) primary.setState(fields[8]);
		if (fields.length > 9) primary.setRegion(fields[9]);
		if (fields.length > 10) primary.setFax(fields[10]);
	}
	

	/**
	 * @return name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param name name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @return primary
	 */
	public ContactInfo getPrimary() {
		return primary;
	}
	/**
	 * @param primary primary to set
	 */
	public void setPrimary(ContactInfo primary) {
		this.primary = primary;
	}
	/**
	 * @return secondary
	 */
	public ContactInfo getSecondary() {
		return secondary;
	}
	/**
	 * @param secondary secondary to set
	 */
	public void setSecondary(ContactInfo secondary) {
		this.secondary = secondary;
	}
	/**
	 * @return flag
	 */
	public boolean isFlag() {
		return flag;
	}
	/**
	 * @param flag flag to set
	 */
	public void setFlag(boolean flag) {
		this.flag = flag;
	}
	/**
	 * @return label
	 */
	public String getLabel() {
		return label;
	}
	/**
	 * @param label label to set
	 */
	public void setLabel(String label) {
		this.label = label;
	}
	/**
	 * @return title
	 */
	public String getTitle() {
		return title;
	}
	/**
	 * @param title title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * @return buffer
	 */
	public char[] getBuffer() {
		return buffer;
	}
	/**
	 * @param buffer buffer to set
	 */
	public void setBuffer(char[] buffer) {
		this.buffer = buffer;
	}
	
	/**
	 * @return items
	 */
	public ArrayList getItems() {
		// Returns the live list, so changes through it affect this record.
		return items;
	}
	/**
	 * @param items items to set
	 */
	public void setItems(ArrayList items) {
		this.items = items;
	}
	public void addItem(OrderData order) {
		items.add(order);
	}
	
	
}
