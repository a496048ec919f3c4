/*
 * Entity with no fields of its own; only its type tag sets it apart.
 */
package com.a.a.objects;

public class EndBlock extends Entity {
    public EndBlock(ObjectResolver r) {
        super(r);
    }

    @Override
    public String toString() {
        return "ENDBLK";
    }
}
