/*
 * Object with only the common non-graphical header and a fixed label.
 */
package com.a.a.objects;

public class MLineStyle extends NonGraphicalObject {
	public MLineStyle(ObjectResolver ctx) {
		super(ctx);
	}

	@Override
	public String toString() {
		return "MLINESTYLE";
	}
}
