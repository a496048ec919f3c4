/*
 * Callback that receives an AppEvent whenever a record changes.
 */
package net.raltaren.system;

import java.util.EventListener;

/**
 * Record listener.
 */
public interface RecordListener extends EventListener {
	public void recordChanged(AppEvent e);
}
