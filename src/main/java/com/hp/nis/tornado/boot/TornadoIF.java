package com.hp.nis.tornado.boot;

/**
 * The agent as the start sees it.
 */
public interface TornadoIF
{
	public void initialize(EasyProperties startupCfg, ClassLoader cl, boolean logStdOut, boolean logStdErr);

	public int execute();

	public void shutdown();
}
