package net.raltaren.system;

interface Describable {
	
	/** Answer a String description of this item */
	String getDescription();

}
