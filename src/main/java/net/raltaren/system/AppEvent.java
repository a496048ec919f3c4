/*
 * Event object that carries only the source it was raised from.
 */
package net.raltaren.system;

import java.util.EventObject;

public class AppEvent extends EventObject {

    public AppEvent(Object source) {
        super(source);
    }
}
