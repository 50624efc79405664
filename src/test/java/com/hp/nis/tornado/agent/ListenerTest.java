/*
 * Runs the agent in its listening role and connects to it as a server would. The tests check the
 * files written on first start, the status text that each login outcome leaves, the address rules
 * in access.txt and the handling of encrypted stored passwords. login opens a connection from a
 * chosen local address and sends the login block. assertAllowed turns the agent's answer into yes
 * or no: a Login reply means the connection was let in, and a socket closed by the agent means it
 * was refused.
 */
package com.hp.nis.tornado.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.hp.nis.tornado.boot.EasyProperties;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Socket;

import org.junit.Test;

public class ListenerTest extends AgentTestBase
{
	private Peer login(String localAddress, String password) throws Exception
	{
		// false asks for a plain socket; SslTest passes true when the agent runs with
		// EncryptionType=SSL.
		Peer peer = connect(localAddress, m_port, false);
		peer.send(login("Typhoon", password, "Srv"));
		return peer;
	}

	private static void writeAccess(String addresses) throws IOException
	{
		FileWriter out = new FileWriter("access.txt");
		// Replaces access.txt with a single DenyAllExcept block holding the given address rules
		// and the credentials Typhoon=procurve. The next connection is judged by the new file.
		out.write("DenyAllExcept {\nIPaddresses {\n" + addresses + "\n}\nCredentials {\nTyphoon=procurve\n}\n}\n");
		out.close();
	}

	private void assertAllowed(boolean allowed, String localAddress) throws Exception
	{
		Peer peer = login(localAddress, "procurve");
		if (allowed)
			assertEquals("Login", peer.receive().getDBName());
		else
			assertTrue(peer.isClosedByAgent());
		peer.close();
	}

	@Test
	public void firstRunWritesItsFilesAndListens() throws Exception
	{
		startAgent();
		waitForStatus("Waiting for server to connect");
		EasyProperties startup = new EasyProperties("startup.cfg");
		// Each of these keys must have a value in the startup.cfg written on the first run.
		for (String key : new String[] { "ConfigPort", "Verbosity", "ACL", "InstallSetupFile", "InstallID" })
			assertNotNull(key, startup.getStringValue(key));
		EasyProperties setup = new EasyProperties(Tornado.AGENT_SETUP_FILENAME);
		assertEquals("Default Agent", setup.getStringValue("Name"));
		assertEquals("51111", setup.getStringValue("ServerPort"));
		assertEquals("Plain Text", setup.getStringValue("EncryptionType"));
		assertEquals("false", setup.getStringValue("InitConnection"));
		PropertyDB acl = new PropertyDB(new File("access.txt"));
		assertEquals("Allow", acl.getString("IPaddresses", "localhost"));
		// The default rules allow both "localhost" and the host's own address.
		assertEquals("Allow", acl.getString("IPaddresses", Tornado.getLocalHost().getHostAddress()));
		assertEquals("procurve", acl.getString("Credentials", "Typhoon"));
		// Both the server port and the configuration port must accept connections.
		connect("127.0.0.1", m_port, false);
		connect("127.0.0.1", m_configPort, false);
	}

	@Test
	public void loginOutcomesShowInTheStatusFile() throws Exception
	{
		startAgent();
		// Each pair holds the Cause the server sends and the status text that must then appear.
		String[][] causes = { { "No License Available", "Unlicensed" },
			{ "Server password mismatch", "Server password mismatch" },
			{ "Not Configured", "User activation required" },
			{ "Both sides connecting", "Both sides connecting error" } };
		for (String[] cause : causes)
		{
			Peer peer = login("127.0.0.1", "procurve");
			PropertyDB agentLogin = peer.receive();
			assertEquals("Login", agentLogin.getDBName());
			assertEquals("procurve", agentLogin.getString(null, "Password"));
			peer.send("LoginFailed {\nCause=" + cause[0] + "\n}\n");
			waitForStatus(cause[1]);
			assertTrue(peer.isClosedByAgent());
		}
		// With a wrong password the agent itself answers LoginFailed and shows "Agent password
		// mismatch".
		Peer peer = login("127.0.0.1", "wrong");
		assertEquals("LoginFailed", peer.receive().getDBName());
		waitForStatus("Agent password mismatch");
		// A server that drops at the licence step no longer counts as connected
		peer = login("127.0.0.1", "procurve");
		assertEquals("1", peer.receive().getString(null, "ConnectionID"));
		// Shutting down output mimics a server that leaves after the agent's Login. The next login
		// still gets ConnectionID 1.
		peer.shutdownOutput();
		assertTrue(peer.isClosedByAgent());
		assertEquals("1", login("127.0.0.1", "procurve").receive().getString(null, "ConnectionID"));
	}

	@Test
	public void addressChecks() throws Exception
	{
		startAgent("ServerIP=none");
		assertAllowed(false, "127.0.0.9");
		Peer peer = new Peer(new Socket("127.0.0.1", m_port));
		// "XX" replaces the four-byte HOLA header, so the agent closes the connection before the
		// login is read.
		peer.send("XX");
		peer.send(login("Typhoon", "procurve", "Srv"));
		assertTrue("no HOLA header", peer.isClosedByAgent());
		peer.close();
		// Connections are taken in turn: once the next is refused, the first is done with
		assertAllowed(false, "127.0.0.9");
		assertEquals("none", new EasyProperties(Tornado.AGENT_SETUP_FILENAME).getStringValue("ServerIP"));
		// 127.0.0.1 is let in by its host name, localhost
		assertAllowed(true, "127.0.0.1");
		writeAccess("127.0.0.7=Allow");
		assertAllowed(true, "127.0.0.7");
		// The wildcard pattern 127.0.*.* matches 127.0.0.7.
		writeAccess("127.0.*.*=Allow");
		assertAllowed(true, "127.0.0.7");
		writeAccess("127.1.*.*=Allow\n10.0.*.*=Allow");
		assertAllowed(false, "127.0.0.7");
		writeAccess("127.*.*.*=Deny\nAllAddresses=Allow");
		assertAllowed(true, "127.0.0.7");
		writeAccess("AllAddresses=Deny");
		assertAllowed(false, "127.0.0.7");
	}

	@Test
	public void encryptedPasswordsAreStillAccepted() throws Exception
	{
		// With EncryptedPasswords=true, none of the three stored passwords is kept as plain
		// "procurve". After a restart without the option, the stored values still let "procurve"
		// log in, and the agent's Login reply carries it.
		startAgent("EncryptedPasswords=true");
		stopAgent();
		EasyProperties setup = new EasyProperties(Tornado.AGENT_SETUP_FILENAME);
		assertNotEquals("procurve", setup.getStringValue("Password"));
		assertNotEquals("procurve", setup.getStringValue("ServerPassword"));
		assertNotEquals("procurve", new PropertyDB(new File("access.txt")).getString("Credentials", "Typhoon"));

		startAgent();
		PropertyDB agentLogin = login("127.0.0.1", "procurve").receive();
		assertEquals("Login", agentLogin.getDBName());
		assertEquals("procurve", agentLogin.getString(null, "Password"));
	}
}
