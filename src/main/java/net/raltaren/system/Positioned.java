/*
 * Declares float x, y, z accessors and a position comparison with another Positioned.
 */
package net.raltaren.system;

public interface Positioned {
	public float getX();
	public void setX(float x);
	
	public float getY();
	public void setY(float y);
	
	public float getZ();
	public void setZ(float z);
	
	public boolean isSamePosition(Positioned part);
}
