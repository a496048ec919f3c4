/*
 * Plain holder for one boundary table entry, which Hatch fills in stream order.
 */
package com.a.a.objects;

public class HatchBoundaryRef {
	public double value;
	public int type;
	public int refIndex;
	public int flags;
}
