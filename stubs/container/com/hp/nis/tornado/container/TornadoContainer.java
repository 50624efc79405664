/*
 * STAND-IN for the framework container that the management server installs into the
 * agent. The real container can't be had here; this one only keeps what the agent hands
 * it and answers ERR_OK, so that the agent's Startup, MsgXport and HTTPProxy commands
 * run. Built into target/stubs/tornadocontainer.jar, never onto the agent's class path.
 */
package com.hp.nis.tornado.container;

import com.hp.nis.tornado.agent.Tornado;
import com.hp.nis.tornado.agent.TornadoContainerIF;
import com.hp.nis.tornado.boot.JarClassLoader;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class TornadoContainer implements TornadoContainerIF
{
	public void initialize(String id, Tornado mymodule, String workingFolder, JarClassLoader jcl)
	{
		m_id = id;
		m_tornado = mymodule;
		m_workingFolder = workingFolder;
	}

	public int startup(DataOutputStream dos, long timeout, long t_shutdown)
	{
		Tornado.println("[TornadoContainer stand-in] startup in " + m_workingFolder);
		m_state = STATE_STARTED;
		return ERR_OK;
	}

	public int initMsgXPort(DataOutputStream dos, DataInputStream dis, boolean autoReconnect, boolean initiator, long timeout)
	{
		m_tornado.setStateXportConnected();
		return ERR_OK;
	}

	public int initProxy(DataOutputStream dos, DataInputStream dis, String proxyFile)
	{
		return ERR_OK;
	}

	public void shutdown()
	{
		Tornado.println("[TornadoContainer stand-in] shutdown");
		m_state = STATE_STOPPED;
	}

	public String getVersion()
	{
		return m_version;
	}

	public void setVersion(String t_version)
	{
		m_version = t_version;
	}

	public int getState()
	{
		return m_state;
	}

	public String getWorkingFolder()
	{
		return m_workingFolder;
	}

	public String getServerID()
	{
		return m_id;
	}

	private static final int STATE_STOPPED = 0;
	private static final int STATE_STARTED = 1;

	private String m_id;
	private Tornado m_tornado;
	private String m_workingFolder;
	private String m_version = "stand-in";
	private int m_state = STATE_STOPPED;
}
