package com.hp.nis.tornado.boot;

import com.hp.nis.tornado.agent.Tornado;

import java.io.File;
import java.io.IOException;

/**
 * Starts the agent in the working folder.
 */
public class TornadoBoot
{
	public static final String STARTUP_CFG_FILENAME = "startup.cfg";

	public static void main(String[] args) throws IOException
	{
		// An empty file lets the agent write its values back
		new File(STARTUP_CFG_FILENAME).createNewFile();
		EasyProperties startupCfg = new EasyProperties(STARTUP_CFG_FILENAME);
		TornadoIF tornado = new Tornado();
		tornado.initialize(startupCfg, TornadoBoot.class.getClassLoader(), false, false);
		int exitCode = tornado.execute();
		tornado.shutdown();
		System.exit(exitCode);
	}
}
