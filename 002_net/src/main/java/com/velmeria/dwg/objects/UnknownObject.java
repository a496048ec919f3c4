package com.velmeria.dwg.objects;

/**
 * Limited representation of those objects in the file that have no
 * dedicated class.
 */
public class UnknownObject extends DwgNonEntity {

	/**
	 * The name of this type of object
	 */
	public String typeName;

	/**
	 * Construct a new object bound to an object map using the constant type code
	 */
	public UnknownObject(ObjectMap objectMap, int objectType) {
		super(objectMap);
		// The numeric type code is stored as decimal text, so 500 gives a typeName of "500".
		this.typeName=Integer.toString(objectType);
	}

	/**
	 * Construct a new object bound to an object map using the custom class name
	 */
	public UnknownObject(ObjectMap objectMap, String classdxfname) {
		// Here typeName holds the custom class name as given.
		super(objectMap);
		this.typeName=classdxfname;
	}

	@Override
	public String toString() {
		return "unknown object of type "+typeName;
	}
}
