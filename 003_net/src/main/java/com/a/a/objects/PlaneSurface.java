/*
 * Non-graphical object that adds only a fixed label to the common header.
 */
package com.a.a.objects;

public class PlaneSurface extends NonGraphicalObject {
    public PlaneSurface(ObjectResolver ctx) {
        super(ctx);
    }

    @Override
    public String toString() {
        return "PLANESURFACE";
    }
}
