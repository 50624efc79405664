package com.hp.nis.sslfactory;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Creates the agent's SSL connections through the JVM's default JSSE factory, so the
 * trust store comes from the javax.net.ssl.* system properties.
 */
public class TornadoSSLClientSocketFactory
{
	public Socket createSocket(String host, int port) throws IOException
	{
		return SSLSocketFactory.getDefault().createSocket(host, port);
	}
}
