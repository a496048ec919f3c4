package net.raltaren.system;

/** Callback that receives a component. */
interface Bendable {
	/** @param feature Component passed to the implementation. */
	void applyTo(Component2 feature);
}
