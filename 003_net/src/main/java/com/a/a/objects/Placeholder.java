/*
 * Non-graphical object with no fields of its own; only its type tag sets it apart.
 */
package com.a.a.objects;

public class Placeholder extends NonGraphicalObject {
    public Placeholder(ObjectResolver r) {
        super(r);
    }

    @Override
    public String toString() {
        return "ACDBPLACEHOLDER";
    }
}
