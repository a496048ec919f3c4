package net.raltaren.util;

import javax.swing.SwingUtilities;

/**
 * Runs {@link #construct()} on a background thread, then calls
 * {@link #done()} on the Swing event thread.
 */
public abstract class Worker
{
  protected Object value;
  
  protected Thread thread;
  
  protected ThreadVar threadHolder;
  
  /** Holds the worker thread until construction has finished. */
  private static class ThreadVar
  {
    private Thread thread;
    
    ThreadVar(Thread t)
    {
      thread = t;
    }
    
    synchronized Thread getThread()
    {
      return thread;
    }
    
    synchronized void clear()
    {
      thread = null;
    }
  }
  
  protected synchronized Object getValue()
  {
    return value;
  }

  protected synchronized void setValue(Object x)
  {
    value = x;
  }

  /**
  * Computes the value on the background thread.
  *@return Object
  */
  public abstract Object construct();

  /**
  * Called on the event thread after construct() has returned.
  */
  public void done()
  {
  }

  /**
  * Interrupts the worker thread, if any, and forgets it.
  */
  public void cancel()
  {
    Thread t = threadHolder.getThread();
    
    if (t != null)
    {
      t.interrupt();
    }
    
    threadHolder.clear();
  }

  /**
  * Waits for construct() to finish and returns its value.
  *@return value, or null if the waiting thread was interrupted.
  */
  public Object get()
  {
    while (true)
    {
      Thread t = threadHolder.getThread();
      
      if (t == null)
      {
        return getValue();
      }
      
      try
      {
        t.join();
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
        
        return null;
      }
    }
  }

  public Worker()
  {
    final Runnable doFinished = new Runnable()
    {
      @Override
      public void run()
      {
        Worker.this.done();
      }
    };
    
    Runnable doConstruct = new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          setValue(construct());
        }
        finally
        {
          threadHolder.clear();
        }
        
        SwingUtilities.invokeLater(doFinished);
      }
    };
    
    Thread t = new Thread(doConstruct);
    
    threadHolder = new ThreadVar(t);
  }

  /**
  * Starts the worker thread if it has not been cleared.
  */
  public void start()
  {
    Thread t = threadHolder.getThread();
    
    if (t != null)
    {
      t.start();
    }
  }
}
