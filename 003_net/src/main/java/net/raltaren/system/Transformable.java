/*
 * Declares a scale factor plus a check whether two instances can merge.
 */
package net.raltaren.system;

interface Transformable {
	float getScale();
	void setScale(float s);
	boolean canMerge(Transformable t);
}
