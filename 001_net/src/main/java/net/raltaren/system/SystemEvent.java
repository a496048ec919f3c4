package net.raltaren.system;

import java.util.EventObject;

/**
 * Event carrying only its source; EventObject rejects a null source with IllegalArgumentException.
 */
public class SystemEvent extends EventObject {

	/**
	 * Constructor.
	 * 
	 * @param source The component which was the source of the event.
	 */
	public SystemEvent( Object source ) {
		super( source );
	}
	
}
