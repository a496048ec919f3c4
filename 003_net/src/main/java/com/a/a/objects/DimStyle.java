/*
 * Marks a dimension style object, adding only its toString label.
 */
package com.a.a.objects;

public class DimStyle extends NonGraphicalObject {

    public DimStyle(ObjectResolver context) {
        super(context);
    }

    @Override
    public String toString() {
        return "DIMSTYLE";
    }
}
