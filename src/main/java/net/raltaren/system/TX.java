package net.raltaren.system;

import javax.swing.undo.CompoundEdit;

/**
 * Implemented by nodes that accept a TX option key together with the edit that records the change.
 */
public interface TX
{
	/**
	 * applies the given TX option to the object.
	 * @param link the option key to be set
	 */
	public void setOptionTX(String link, CompoundEdit edit);
}
