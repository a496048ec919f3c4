/*
 * Marks the dimension style control object, adding only its toString label.
 */
package com.a.a.objects;

public class DimStyleControl extends NonGraphicalObject {

    public DimStyleControl(ObjectResolver context) {
        super(context);
    }

    @Override
    public String toString() {
        return "DIMSTYLE CONTROL OBJ";
    }
}
