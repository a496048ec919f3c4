/*
 * Order record that the save action fills and then serializes by hand through Externalizable.
 * writeExternal writes the primitives first, then the object fields, then a null slot for the
 * image, and finally the urgent flag, total and item list. readExternal reads them back in the
 * same order, and it reads the last three only when available() reports more data. Both methods
 * reject any stream that is not an ObjectOutputStream or ObjectInputStream. The other members are
 * plain accessors.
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

public class OrderData implements Externalizable {

	/**
	 * This value is written into the class descriptor of every stream; changing it makes existing
	 * streams fail to load with InvalidClassException.
	 */
	private static final long serialVersionUID = 0L;
	/**
	 * Auftragsdatensatz / Order record
	 */

	static final int KIND_NONE   =  0;
	/**
	 * Order type codes kept in type; the save action maps its type combo box and the presence of a
	 * dealer onto them, and the single, double and quad codes are distinct bits (1, 2, 4).
	 */
	static final int KIND_SINGLE =  1;
	static final int KIND_DOUBLE =  2;
	static final int KIND_QUAD   =  4;
	
	private int type; 
	private float weight;
	
	/**
	 * Status bit set built by the save action and stored as a single int.
	 */
	private int flags;
	private int copies;
	private Date date;
	private String fileName;
	private int quantity;
	private String size;
	private int priority;
	private int revision;
	private int sheetCount;
	private String label;
	private String title;
	
	private Image previewImage;
	private String notes;
	private String contact;
	private String language;
	private float scale;
	private boolean previewRequested;
	
	private boolean urgent = false;
	private float total;
	/**
	 * Raw list written with writeObject; every element must be Serializable, or writing fails with
	 * NotSerializableException.
	 */
	private ArrayList items;
	private ArrayList lines;		// Linienmaterial
	
	/**
	 * Public no-argument constructor that Externalizable deserialization calls before
	 * readExternal; fields that readExternal does not read keep their defaults.
	 */
	public OrderData() {
		super();
	}
	public OrderData(int type) {
		super();
		this.type = type;
	}

	
	public ArrayList getLines() {
		return lines;
	}
	public void setLines(ArrayList lines) {
		this.lines = lines;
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
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getSize() {
		return size;
	}
	public void setSize(String size) {
		this.size = size;
	}
	public int getQuantity() {
		return quantity;
	}
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
	public float getWeight() {
		return weight;
	}
	public void setWeight(float weight) {
		this.weight = weight;
	}
	public int getSheetCount() {
		return sheetCount;
	}
	public void setSheetCount(int sheetCount) {
		this.sheetCount = sheetCount;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public Image getPreviewImage() {
		return previewImage;
	}
	public void setPreviewImage(Image previewImage) {
		this.previewImage = previewImage;
	}
	public String getContact() {
		return contact;
	}
	public void setContact(String contact) {
		this.contact = contact;
	}
	public float getScale() {
		return scale;
	}
	public void setScale(float scale) {
		this.scale = scale;
	}
	public String getLanguage() {
		return language;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	public boolean isPreviewRequested() {
		return previewRequested;
	}
	public void setPreviewRequested(boolean previewRequested) {
		this.previewRequested = previewRequested;
	}
	public boolean isUrgent() {
		return urgent;
	}
	public void setUrgent(boolean urgent) {
		this.urgent = urgent;
	}
	public float getTotal() {
		return total;
	}
	public void setTotal(float total) {
		this.total = total;
	}
	public ArrayList getItems() {
		return items;
	}
	public void setItems(ArrayList items) {
		this.items = items;
	}
	/**
	 * The write order defines the format: nine primitives, seven objects, a null image slot, then
	 * the appended urgent, total and items. readExternal must mirror this order exactly.
	 */
	@Override
	public void writeExternal (ObjectOutput out) throws IOException {
		// Only an ObjectOutputStream is accepted; any other ObjectOutput gets
		// NotSerializableException and nothing is written.
		if (out instanceof ObjectOutputStream) {
			ObjectOutputStream oos = (ObjectOutputStream)out;
			oos.writeInt(type);
			oos.writeInt(flags);
			oos.writeInt(quantity);
			oos.writeInt(copies);
			oos.writeInt(priority);
			oos.writeInt(revision);
			oos.writeFloat(weight);
			oos.writeInt(sheetCount);
			oos.writeFloat(scale);
	
			oos.writeObject(date);
			oos.writeObject(fileName);
			oos.writeObject(size);
			oos.writeObject(title);
			oos.writeObject(notes);
			oos.writeObject(contact);
			oos.writeObject(language);
			// the preview image is not stored
			oos.writeObject(null);
			
			oos.writeBoolean(urgent);
			oos.writeFloat(total);
			oos.writeObject(items);
		} else throw new NotSerializableException();
	}
	/**
	 * Reads the fields back in exactly the write order; reordering either method shifts and
	 * corrupts every later field.
	 */
	@Override
	public void readExternal (ObjectInput in)
			throws IOException, ClassNotFoundException {
		if (in instanceof ObjectInputStream) {
			ObjectInputStream ois = (ObjectInputStream)in;
			try {
				type = ois.readInt();
				flags = ois.readInt();
				quantity = ois.readInt();
				copies = ois.readInt();
				priority = ois.readInt();
				revision = ois.readInt();
				weight = ois.readFloat();
				sheetCount = ois.readInt();
				scale = ois.readFloat();
				
				// Each cast throws ClassCastException if the stream holds a different type in that
				// slot; a null that was written reads back as null.
				date = (Date)ois.readObject();
				fileName = (String)ois.readObject();
				size = (String)ois.readObject();
				title = (String)ois.readObject();
				notes = (String)ois.readObject();
				contact = (String)ois.readObject();
				language = (String)ois.readObject();
				// skip the unused preview image slot
				ois.readObject();
				
				// The appended fields are read only if available() reports more data after the image
				// slot. Otherwise urgent stays false, total stays 0 and items stays null.
				if(ois.available()>0) {
					urgent = ois.readBoolean();
					total = ois.readFloat();
					items = (ArrayList)ois.readObject();
				}
			} catch(OptionalDataException ode) {
				// An OptionalDataException is raised when readObject meets primitive data or block
				// end where an object was expected. It is only printed: fields already read stay
				// set, later fields keep their previous values, and the caller sees a normal
				// return.
				ode.printStackTrace();
			}
		} else throw new NotSerializableException();
	}
}
