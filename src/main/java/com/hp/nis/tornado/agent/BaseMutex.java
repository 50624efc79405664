package com.hp.nis.tornado.agent;

/**
 * Multithread implementation of a Mutex.
 *
 * Threads lock the mutex by calling <code>waitForSignal</code> and
 * are blocked till some other thread calls <code>signal</code>.
 *
 */

public abstract class BaseMutex
{
  /** Flag indicating that the mutex has been signaled. */
  private volatile boolean bSignaled;

  /** Reset signaled state after waitForSignal. */
  private volatile boolean bAuto;


  /**Constructs an inheritable mutex.
   * @param bManual <code>true</code> means manual reset;
   * <code>false</code> means auto reset
   * @param binitSignaled <code>true</code> means initial state signaled;
   * <code>false</code> means initial state not signaled
   */
  public BaseMutex(boolean bManual, boolean binitSignaled)
   {
     bSignaled = binitSignaled;
     bAuto = !bManual;
  }

  /** Locks the mutex.
   * Locks the mutex and waits until another thread unlocks it.
   * @param ulTimeout - a <code>long</code> that specifies how long to wait.
   * @return <code>int</code> containing the code (SUCCESS, TIMEOUT
   * or INTERRUPT) that caused the caller to be released.
   */
  protected int waitForSignal(long ulTimeout)
  {
    // Callers must hold this object's monitor, or wait throws IllegalMonitorStateException. The
    // loop covers spurious wakeups and a signal taken by another waiter.
    while (bSignaled == false)
    {
       long t1 = System.currentTimeMillis();
       try
       {
         wait(ulTimeout);
       }
       catch (InterruptedException e)
       {
         return Blockable.INTERRUPT;
       }

       if (bSignaled == false)
       {
         // Only the remaining time is waited again: with 1000 ms and a wakeup after 300 ms, the
         // next wait is 700 ms.
         long t2 = System.currentTimeMillis() - t1;
         if (ulTimeout <= t2)
           return Blockable.TIMEOUT;
         else
           ulTimeout -= t2;
       }
    }

    // Auto reset signal
    if (bAuto)
      reset();

    return Blockable.SUCCESS;
  }

  /** Sets signaled state.
   * Notifies one (auto reset) or all (manual reset) of the threads
   * waiting for the mutex
   */
   protected void signal ()
   {
     bSignaled = true;
     // Auto reset wakes one thread, since the first waiter to return resets the signal.
     if (bAuto)
       notify();
     else
       notifyAll();
   }


   /** Reset signaled state.
    * Resets the signaled state of the mutex
    */
    protected void reset ()
    {
      bSignaled = false;
    }
  }
