/*
 * Tests the agent's configuration port, with the test playing the configuration tool: it connects,
 * logs in with the TornadoBoot login, switches to configuration mode and sends query and
 * UpdateAgent commands. A connection is accepted only after access.txt lists localhost as Allow
 * under the CONFIG_IP_ADDRESSES_KEY subkey. Each test starts the agent through startAgent, which
 * picks free ports.
 */
package com.hp.nis.tornado.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.nis.tornado.boot.EasyProperties;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

public class ConfigToolTest extends AgentTestBase
{
	/**
	 * Order of the handshake: Login is sent, the agent answers Login, the test sends
	 * LoginAccepted, the agent answers Tornado, and then Configuration_Mode makes every later
	 * message a command.
	 */
	private Peer configLogin() throws Exception
	{
		Peer peer = connect("127.0.0.1", m_configPort, false);
		peer.send(login("Typhoon", "procurve", Tornado.TORNADOBOOT_LOGIN));
		assertEquals("Login", peer.receive().getDBName());
		peer.send("LoginAccepted {\n}\n");
		assertEquals("Tornado", peer.receive().getDBName());
		peer.send("Configuration_Mode {\n}\n");
		return peer;
	}

	private static void allowConfigFromLocalhost() throws IOException
	{
		// Reads the access.txt that the agent has written, adds localhost=Allow and writes the
		// whole DB back. The earlier refused connection shows that the agent checks the list on
		// each connection.
		PropertyDB acl = new PropertyDB(new File("access.txt"));
		acl.setString(Tornado.CONFIG_IP_ADDRESSES_KEY, "localhost", "Allow");
		acl.store(new File("access.txt"), false);
	}

	private static EasyProperties setup() throws IOException
	{
		return new EasyProperties(Tornado.AGENT_SETUP_FILENAME);
	}

	@Test
	public void configurationTool() throws Exception
	{
		startAgent();
		Peer refused = connect("127.0.0.1", m_configPort, false);
		refused.send(login("Typhoon", "procurve", Tornado.TORNADOBOOT_LOGIN));
		assertTrue("not under ConfigIPaddresses", refused.isClosedByAgent());
		allowConfigFromLocalhost();
		Peer peer = configLogin();
		peer.send("AgentCfgData {\n}\n");
		String cfg = peer.receiveText();
		assertTrue(cfg, cfg.contains("Name=Default Agent") && cfg.contains("Password=procurve"));
		peer.send("ChkAgentDta {\n}\n");
		assertTrue(peer.receiveText().contains("Name=Default Agent"));
		// The second ChkAgentDta gives "{}" because nothing has changed. After an update it gives
		// only the changed values.
		peer.send("ChkAgentDta {\n}\n");
		assertEquals("{}", peer.receiveText());
		peer.send("UpdateAgent {\nName=Agent One\n}\n");
		assertEquals("Update Successfull", peer.receiveText());
		assertEquals("Agent One", setup().getStringValue("Name"));
		// An update is written to the setup file and also queued on Tornado's static change queue;
		// poll takes it off.
		assertEquals("Agent One", Tornado.getAgentCfgChangesQueue().poll().getStringValue("Name"));
		peer.send("ChkAgentDta {\n}\n");
		assertEquals("{Name=Agent One}", peer.receiveText());
		assertEquals("TornadoBoot never becomes the server ID", "", setup().getStringValue("ServerID"));
	}

	@Test
	public void agentPasswordChangeOnAnInstalledAgent() throws Exception
	{
		// The web tool's config program, played by a script that keeps its arguments
		File java = new File("jre/bin/java");
		java.getParentFile().mkdirs();
		Files.write(java.toPath(), "#!/bin/sh\necho \"$2\" > tool.txt\n".getBytes());
		java.setExecutable(true);
		startAgent();
		allowConfigFromLocalhost();
		Peer peer = configLogin();
		peer.send("UpdateAgent {\nPassword=secret\n}\n");
		assertEquals("Update Successfull", peer.receiveText());
		// A password change writes RESTART to commandFile.txt and the new password to both
		// access.txt and the setup file.
		assertEquals("RESTART", new String(Files.readAllBytes(new File("commandFile.txt").toPath())));
		assertEquals("secret", new PropertyDB(new File("access.txt")).getString("Credentials", "Typhoon"));
		assertEquals("secret", setup().getStringValue("Password"));
		// The config program runs on its own, so the test waits up to 15 s for tool.txt.
		waitFor("the config program", new Condition() {
			public boolean holds()
			{
				return new File("tool.txt").length() > 0;
			}
		});
		assertEquals("lib/configtomcatsettings.jar:apachetomcat/lib/catalina.jar:apachetomcat/bin/tomcat-juli.jar\n",
			new String(Files.readAllBytes(new File("tool.txt").toPath())));
	}

	@Test
	public void initConnectionChangeReconnectsTheOtherWay() throws Exception
	{
		startAgent();
		allowConfigFromLocalhost();
		// The test's server socket is made first so that its port can go into ServerPort.
		m_serverSocket = new ServerSocket(0);
		m_serverSocket.setSoTimeout(15000);
		Peer peer = configLogin();
		peer.send("UpdateAgent {\nInitConnection=true\nServerIP=localhost\nServerPort="
			+ m_serverSocket.getLocalPort() + "\n}\n");
		assertEquals("Update Successfull", peer.receiveText());
		acceptAndLogin(SERVER_ID);
		boolean listening = true;
		try
		{
			// After switching to initiator mode the agent dials out and closes its listener, so
			// connecting to m_port must fail with ConnectException.
			new Socket("127.0.0.1", m_port).close();
		}
		catch (ConnectException e)
		{
			listening = false;
		}
		assertFalse("listener closed", listening);
	}
}
