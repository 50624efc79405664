package com.hp.nis.tornado.agent;

/**
 * Something on which a thread can block.
 * The interface is analogous to a mutex, it allows waiting
 * for this object to become completed and specifies completion codes.
 *
 */

public interface Blockable
{
  /** Success code - <code>int</code> denoting completion success. */
  int SUCCESS     = 0;

  /** Completion code - TIMEOUT. */
  int TIMEOUT     = 1;

  /** Error code - NOTOWNED. */
  int NOTOWNED    = 2;

  /** Completion code - INTERRUPT. */
  int INTERRUPT  = 3;

  /**  Argument to waitForSignal indicating no-timeout. */
  long INFINITE = Long.MAX_VALUE;

  /** Locks the mutex indefinitely.
   * Locks the mutex and waits until another thread unlocks it.
   * @return <code>int</code> containing the completion code
   * that caused the caller to be released.
   */
  int waitForSignal();

  /** Locks the mutex.
   * Locks the mutex and waits until another thread unlocks it.
   * @param ulTimeout - a <code>long</code> that specifies how long to wait.
   * @return <code>int</code> containing the completion code
   * that caused the caller to be released.
   */
  int waitForSignal(long ulTimeout);
}
