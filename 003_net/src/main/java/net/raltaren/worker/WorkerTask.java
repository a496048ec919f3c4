/*
 * Wraps one background computation: the constructor prepares an unstarted thread that runs compute
 * and then a completion runnable, execute starts that thread, get joins until the thread holder is
 * cleared and returns the stored value, and cancel interrupts the thread and clears the holder.
 * Value access is synchronized because the value is written on the worker thread and read from
 * others.
 */
package net.raltaren.worker;

public abstract class WorkerTask {
    protected Object value;
    protected Thread worker;
    protected ThreadHolder runner;

    protected synchronized Object getValue() { return value; }

    protected synchronized void setValue(Object x) { value = x; }

    public abstract Object compute();

    public void onDone() { }

    public void cancel() {
        Thread t = runner.get();
        if (t != null) t.interrupt();
        runner.clear();
    }

    /**
     * Loops because a join can return while the holder is still set; only an empty holder means
     * the value is ready.
     */
    public Object get() {
        for (;;) {
            Thread t = runner.get();
            if (t == null) return getValue();
            try {
                t.join();
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // The interrupt flag is restored and null is returned instead of the value.
                return null;
            }
        }
    }

    public WorkerTask() {
        final Runnable doFinished = new CompletionRunnable(this);
        final Runnable doConstruct = new ComputeRunnable(this, doFinished);
        Thread rt = new Thread(doConstruct);
        runner = new ThreadHolder(rt);
    }

    public void execute() {
        Thread t = runner.get();
        if (t != null) t.start();
    }
}
