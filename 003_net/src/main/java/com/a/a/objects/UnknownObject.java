/*
 * Represents object types that have no dedicated class. The type is kept either as a numeric code
 * turned into text or as a given name, and toString reports it.
 */
package com.a.a.objects;

public class UnknownObject extends NonGraphicalObject {
    public String typeName;

    public UnknownObject(ObjectResolver r, int typeCode) {
        super(r);
        typeName = Integer.toString(typeCode);
    }

    public UnknownObject(ObjectResolver r, String typeName) {
        super(r);
        this.typeName = typeName;
    }

    @Override
    public String toString() {
        return "unknown object of type " + typeName;
    }
}
