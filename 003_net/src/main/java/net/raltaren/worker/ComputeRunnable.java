/*
 * Runs a WorkerTask's compute on its background thread, stores the result, clears the task's
 * thread holder, then queues the callback on the Swing event thread.
 */
package net.raltaren.worker;

import javax.swing.SwingUtilities;

class ComputeRunnable implements Runnable {
    final Runnable callback;
    final WorkerTask owner;

    ComputeRunnable(WorkerTask owner, Runnable callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            owner.setValue(owner.compute());
        } finally {
            // Clearing in finally lets get() stop waiting even when compute throws, though the
            // callback is then never queued.
            owner.runner.clear();
        }
        SwingUtilities.invokeLater(callback);
    }
}
