/*
 * Holds the data of one order and writes it with a hand-written Externalizable layout. The stream
 * holds nine primitive fields, seven object fields and a null placeholder, followed by the
 * assembly flag, the assembly cost and the item list. readExternal must read in exactly the same
 * order. Its last three fields are read only when the stream still has data, so shorter streams
 * still load. Size, preview, language code, includePreview and positions are not in the stream and
 * come back as null or false.
 */
package net.raltaren.system;

import java.awt.Image;
import java.io.Externalizable;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Shopping cart item. An order can be made up of multiple positions and items; it is stored via Externalizable.
 */
public class Order implements Externalizable {
	/**
	 * Fixed at 0; Externalizable reads and writes fields through the two methods below, so the
	 * layout matters more than this value.
	 */
	private static final long serialVersionUID = 0;
	static final int FLAG_NONE = 0;
	static final int FLAG_ONE = 1;
	static final int FLAG_TWO = 2;
	static final int FLAG_FOUR = 4;
	private int type;
	private int flags;
	private Date date;
	private String number;
	private int amount;
	private String objectName;
	private int discount;
	private int quantity;
	private int count;
	private float netValue;
	private int weight;
	private String size;
	private String comment;
	private Image preview;
	private String languageCode;
	private String notes;
	private String contact;
	private String magicNumber;
	private float rebateFactor;
	private boolean includePreview;
	private boolean offerAssembly = false;
	private float assemblyCost;
	private ArrayList items;
	private ArrayList positions;
	/**
	 * Externalizable needs this public no-argument constructor to create the instance before
	 * readExternal fills it.
	 */
	public Order() {	
	}
	/**
	 * Only the type is set; all other fields keep their defaults until set or read.
	 */
	public Order(int wantedType) {
		type = wantedType;
	}
	public String getLanguageCode() {
		return languageCode;
	}
	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}
	public ArrayList getPositions() {
		return positions;
	}
	public void setPositions(ArrayList positions) {
		this.positions = positions;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getFlags() {
		return flags;
	}
	public void setFlags(int flags) {
		this.flags = flags;
	}
	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public String getObjectName() {
		return objectName;
	}
	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}
	public int getAmount() {
		return amount;
	}
	public void setAmount(int amount) {
		this.amount = amount;
	}
	public float getNetValue() {
		return netValue;
	}
	public void setNetValue(float netValue) {
		this.netValue = netValue;
	}
	public int getWeight() {
		return weight;
	}
	public void setWeight(int weight) {
		this.weight = weight;
	}
	public String getSize() {
		return size;
	}
	public void setSize(String size) {
		this.size = size;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	public Image getPreview() {
		return preview;
	}
	public void setPreview(Image preview) {
		this.preview = preview;
	}
	public String getContact() {
		return contact;
	}
	public void setContact(String contact) {
		this.contact = contact;
	}
	public float getRebateFactor() {
		return rebateFactor;
	}
	public void setRebateFactor(float rebateFactor) {
		this.rebateFactor = rebateFactor;
	}
	public String getMagicNumber() {
		return magicNumber;
	}
	public void setMagicNumber(String magicNumber) {
		this.magicNumber = magicNumber;
	}
	public boolean isIncludePreview() {
		return includePreview;
	}
	public void setIncludePreview(boolean includePreview) {
		this.includePreview = includePreview;
	}
	public boolean isOfferAssembly() {
		return offerAssembly;
	}
	public void setOfferAssembly(boolean offerAssembly) {
		this.offerAssembly = offerAssembly;
	}
	public float getAssemblyCost() {
		return assemblyCost;
	}
	public void setAssemblyCost(float assemblyCost) {
		this.assemblyCost = assemblyCost;
	}
	public ArrayList getItems() {
		return items;
	}
	public void setItems(ArrayList items) {
		this.items = items;
	}
	/**
	 * Serializes an order (in this format conforms to the specification of Externalizable).
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// Only a real ObjectOutputStream is accepted; any other ObjectOutput gets
		// NotSerializableException.
		if(!(out instanceof ObjectOutputStream)) { // incompatible serialization stream?
			throw new NotSerializableException();
		}
		ObjectOutputStream objectOutStream=(ObjectOutputStream)out;
		// The order of writes here is the stream format; any change must be mirrored in
		// readExternal.
		objectOutStream.writeInt(type);
		objectOutStream.writeInt(flags);		
		objectOutStream.writeInt(amount);
		// Discount, quantity and count have no accessors but still go through the stream.
		objectOutStream.writeInt(discount);
		objectOutStream.writeInt(quantity);
		objectOutStream.writeInt(count);
		objectOutStream.writeFloat(netValue);
		objectOutStream.writeInt(weight);
		objectOutStream.writeFloat(rebateFactor);
		objectOutStream.writeObject(date);
		objectOutStream.writeObject(number);
		objectOutStream.writeObject(objectName);
		objectOutStream.writeObject(comment); // comment entry
		objectOutStream.writeObject(notes);
		objectOutStream.writeObject(contact);
		objectOutStream.writeObject(magicNumber);
		
		objectOutStream.writeObject(null); // unused slot, read and discarded
		
		objectOutStream.writeBoolean(offerAssembly); // assembly is offered?
		objectOutStream.writeFloat(assemblyCost);
		// The list is written as one object, so its elements must be serializable themselves.
		objectOutStream.writeObject(items);
	}
	/**
	 * Deserializes an order (in this format conforms to the specification for Externalizable).
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		if(!(in instanceof ObjectInputStream)) { // incompatible serialization stream?
			throw new NotSerializableException();
		}
		ObjectInputStream objectInStream=(ObjectInputStream)in;
		// Other IOExceptions and ClassNotFoundException propagate to the caller.
		try {
			type = objectInStream.readInt();
			flags = objectInStream.readInt();
			amount = objectInStream.readInt();
			discount = objectInStream.readInt();
			quantity = objectInStream.readInt();
			count = objectInStream.readInt();
			netValue = objectInStream.readFloat();
			weight = objectInStream.readInt();
			rebateFactor = objectInStream.readFloat();
			date = (Date)objectInStream.readObject();
			number = (String)objectInStream.readObject();
			objectName = (String)objectInStream.readObject();
			comment = (String)objectInStream.readObject(); // comment entry
			notes = (String)objectInStream.readObject(); // notes entry
			contact = (String)objectInStream.readObject();
			magicNumber = (String)objectInStream.readObject();
			// Reads and discards the placeholder; removing it shifts every later field.
			objectInStream.readObject();
			
			// The following fields are only read if the stream still holds data; shorter streams end before them.
			if(objectInStream.available()>0) {
				offerAssembly = objectInStream.readBoolean(); // assembly is offered?
				assemblyCost = objectInStream.readFloat();
				// When the stream holds no more data, offerAssembly stays false, assemblyCost 0
				// and items null.
				items = (ArrayList)objectInStream.readObject();
			}
		}
		catch(OptionalDataException e) { // data error
			// An OptionalDataException stops the read, and fields not yet read keep their previous
			// values.
			e.printStackTrace();
		}
	}
}
