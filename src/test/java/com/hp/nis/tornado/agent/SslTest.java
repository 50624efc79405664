/*
 * Repeats a listener login and an initiator exchange over SSL, using a self-signed key pair that
 * the JDK keytool makes before any test runs. One store serves as both key store and trust store
 * through the javax.net.ssl system properties, so the agent and the test's sockets trust the same
 * certificate.
 */
package com.hp.nis.tornado.agent;

import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.net.ssl.SSLServerSocketFactory;

import org.junit.BeforeClass;
import org.junit.Test;

public class SslTest extends AgentTestBase
{
	@BeforeClass
	public static void makeKeyStore() throws Exception
	{
		File store = new File("../ssl-test.jks").getCanonicalFile();
		// The old store is deleted first, because -genkeypair fails when the alias already exists.
		store.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
			"-alias", "agent", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
			"-storepass", "changeit", "-keystore", store.getPath()).inheritIO().start();
		// A nonzero keytool exit code fails the class before any test runs.
		assertEquals(0, keytool.waitFor());
		System.setProperty("javax.net.ssl.keyStore", store.getPath());
		System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
		System.setProperty("javax.net.ssl.trustStore", store.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
	}

	@Test
	public void sslListener() throws Exception
	{
		startAgent("EncryptionType=SSL");
		Peer peer = connect("127.0.0.1", m_port, true);
		peer.send(login("Typhoon", "procurve", "Srv"));
		assertEquals("Login", peer.receive().getDBName());
		peer.send("LoginFailed {\nCause=No License Available\n}\n");
		waitForStatus("Unlicensed");
	}

	@Test
	public void sslInitiator() throws Exception
	{
		// Port 0 takes a free port, which is handed to the agent as ServerPort together with
		// InitConnection=true, so the agent connects to the test.
		m_serverSocket = SSLServerSocketFactory.getDefault().createServerSocket(0);
		m_serverSocket.setSoTimeout(15000);
		startAgent("EncryptionType=SSL", "InitConnection=true", "ServerIP=localhost",
			"ServerPort=" + m_serverSocket.getLocalPort());
		Peer peer = acceptAndLogin(SERVER_ID);
		peer.send("GetState {\n}\n");
		assertEquals("Tornado", peer.receive().getDBName());
	}
}
