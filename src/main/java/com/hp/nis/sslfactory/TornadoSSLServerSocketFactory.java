package com.hp.nis.sslfactory;

import java.io.IOException;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Creates the agent's SSL listener through the JVM's default JSSE factory, so the
 * key store comes from the javax.net.ssl.* system properties.
 */
public class TornadoSSLServerSocketFactory
{
	public ServerSocket createServerSocket(int port) throws IOException
	{
		return SSLServerSocketFactory.getDefault().createServerSocket(port);
	}
}
