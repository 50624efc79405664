package com.hp.nis.tornado.agent;

/**
 * MtxEvent is a lightweight Event implementation similar to its NT/Posix
 * counterparts.
 */
public class MtxEvent extends BaseMutex implements Blockable 
{
	public MtxEvent(boolean bManual, boolean bSignaled)
	{
		super(bManual, bSignaled);
	}
	public MtxEvent()
	{
		this(false, false);
	}

	public int waitForSignal()
	{
		return waitForSignal(INFINITE);	//Like forever.
	}

	public synchronized int waitForSignal(long ulTimeout)
	{
		return super.waitForSignal(ulTimeout);
	}
	public synchronized void signalEvent()
	{
		signal();
	}
	public synchronized void resetEvent()
	{
		reset();
	}
	public synchronized void pulseEvent()
	{
		signal();
		reset();
	}
}
