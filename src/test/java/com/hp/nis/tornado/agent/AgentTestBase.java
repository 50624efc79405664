package com.hp.nis.tornado.agent;

import static org.junit.Assert.assertEquals;

import com.hp.nis.tornado.boot.EasyProperties;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;

/**
 * Runs the agent as the start does, in the test's working folder (target/work, see the
 * pom), with the test playing the server or the configuration tool on localhost.
 */
public abstract class AgentTestBase
{
	protected static final String SERVER_ID = "S1";

	protected Tornado m_tornado;
	protected Thread m_agentThread;
	protected volatile int m_exitCode = -1;
	protected int m_port;
	protected int m_configPort;
	protected ServerSocket m_serverSocket;
	protected List<Peer> m_peers = new ArrayList<Peer>();

	@Before
	public void cleanWorkingFolder() throws IOException
	{
		File cwd = new File(".").getCanonicalFile();
		assertEquals("tests run in target/work only", "work", cwd.getName());
		for (File f : cwd.listFiles())
			delete(f);
	}

	@After
	public void stopAgent() throws Exception
	{
		for (Peer peer : m_peers)
			peer.close();
		m_peers.clear();
		// A stop asked for while the agent still starts its listener is lost: ask again
		for (int i = 0; i < 20 && m_agentThread != null && m_agentThread.isAlive(); i++)
		{
			m_tornado.restartTornadoService();
			m_agentThread.join(500);
		}
		if (m_serverSocket != null)
			m_serverSocket.close();
	}

	protected static void delete(File f)
	{
		if (f.isDirectory())
			FileUtils.deleteFolder(f);
		else
			f.delete();
	}

	protected static int freePort() throws IOException
	{
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/**
	 * Writes agent-setup.cfg with a free listener port and the given key=value settings,
	 * then initializes and executes the agent.
	 */
	protected void startAgent(String... settings) throws Exception
	{
		EasyProperties setup = new File(Tornado.AGENT_SETUP_FILENAME).exists()
			? new EasyProperties(Tornado.AGENT_SETUP_FILENAME) : new EasyProperties();
		m_port = freePort();
		setup.setIntValue("Port", m_port);
		for (String s : settings)
			setup.setStringValue(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
		setup.store(Tornado.AGENT_SETUP_FILENAME);
		new File("startup.cfg").createNewFile();
		EasyProperties startupCfg = new EasyProperties("startup.cfg");
		startupCfg.setIntValue(Tornado.CONFIG_PORT_KEY, freePort());
		m_tornado = new Tornado();
		m_tornado.initialize(startupCfg, getClass().getClassLoader(), false, false);
		m_configPort = startupCfg.getIntValue(Tornado.CONFIG_PORT_KEY, 0);
		m_agentThread = new Thread(new Runnable() {
			public void run()
			{
				m_exitCode = m_tornado.execute();
			}
		});
		m_agentThread.setDaemon(true);
		m_agentThread.start();
	}

	/**
	 * Starts the agent in initiator mode against a server socket of the test's own.
	 */
	protected void startInitiator(String... settings) throws Exception
	{
		m_serverSocket = new ServerSocket(0);
		m_serverSocket.setSoTimeout(15000);
		String[] all = new String[settings.length + 3];
		all[0] = "InitConnection=true";
		all[1] = "ServerIP=localhost";
		all[2] = "ServerPort=" + m_serverSocket.getLocalPort();
		System.arraycopy(settings, 0, all, 3, settings.length);
		startAgent(all);
	}

	/**
	 * Accepts a connection of the agent's and reads its header and its Login.
	 */
	protected Peer acceptAgent() throws Exception
	{
		Peer peer = new Peer(m_serverSocket.accept());
		m_peers.add(peer);
		if (!(m_serverSocket instanceof SSLServerSocket))
			assertEquals("HOLA", new String(peer.readBytes(4), "US-ASCII"));
		assertEquals("Login", peer.receive().getDBName());
		return peer;
	}

	/**
	 * Accepts the agent's connection and logs in as the given server; the agent's state
	 * reply is read.
	 */
	protected Peer acceptAndLogin(String serverID) throws Exception
	{
		Peer peer = acceptAgent();
		peer.send(login("Typhoon", "procurve", serverID));
		assertEquals("Tornado", peer.receive().getDBName());
		return peer;
	}

	/**
	 * Connects to an agent's port from the given local address, over SSL or plain with the
	 * HOLA header, once the agent listens.
	 */
	protected Peer connect(String localAddress, int port, boolean ssl) throws Exception
	{
		long end = System.currentTimeMillis() + 15000;
		while (true)
		{
			Socket socket = ssl ? SSLSocketFactory.getDefault().createSocket() : new Socket();
			socket.bind(new InetSocketAddress(localAddress, 0));
			try
			{
				socket.connect(new InetSocketAddress("127.0.0.1", port));
				Peer peer = new Peer(socket);
				m_peers.add(peer);
				if (!ssl)
					peer.m_dos.write("HOLA".getBytes("US-ASCII"));
				return peer;
			}
			catch (ConnectException e)
			{
				socket.close();
				if (System.currentTimeMillis() > end)
					throw e;
				Thread.sleep(50);
			}
		}
	}

	protected static String login(String login, String password, String serverID)
	{
		PropertyDB db = new PropertyDB("Login");
		db.setString(null, "Login", login);
		db.setString(null, "Password", password);
		db.setString(null, "ServerID", serverID);
		return db.toString();
	}

	protected static String status() throws IOException
	{
		List<String> lines = Files.readAllLines(new File("log/AgentStatus.log").toPath());
		return lines.isEmpty() ? "" : lines.get(0);
	}

	protected static void waitFor(String what, Condition condition) throws Exception
	{
		long end = System.currentTimeMillis() + 15000;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	protected static void waitForStatus(final String error) throws Exception
	{
		waitFor("lastknownerror=" + error, new Condition() {
			public boolean holds() throws Exception
			{
				return status().equals("lastknownerror=" + error);
			}
		});
	}

	protected interface Condition
	{
		boolean holds() throws Exception;
	}

	/**
	 * One connection to the agent, one PropertyDB text per writeUTF.
	 */
	protected static class Peer
	{
		public Peer(Socket socket) throws IOException
		{
			m_socket = socket;
			m_socket.setSoTimeout(15000);
			m_dis = new DataInputStream(socket.getInputStream());
			m_dos = new DataOutputStream(socket.getOutputStream());
		}

		public void send(String text) throws IOException
		{
			m_dos.writeUTF(text);
			m_dos.flush();
		}

		public String receiveText() throws IOException
		{
			return m_dis.readUTF();
		}

		public PropertyDB receive() throws IOException
		{
			return new PropertyDB(new StringReader(receiveText()));
		}

		public byte[] readBytes(int n) throws IOException
		{
			byte[] data = new byte[n];
			m_dis.readFully(data);
			return data;
		}

		public void sendFile(byte[] data) throws IOException
		{
			m_dos.writeInt(data.length);
			m_dos.write(data);
			m_dos.flush();
		}

		/** True when the agent has closed the connection. */
		public boolean isClosedByAgent() throws IOException
		{
			try
			{
				return m_dis.read() < 0;
			}
			catch (IOException e)
			{
				return true;
			}
		}

		public void shutdownOutput() throws IOException
		{
			m_socket.shutdownOutput();
		}

		public void close() throws IOException
		{
			m_socket.close();
		}

		private Socket m_socket;
		private DataInputStream m_dis;
		private DataOutputStream m_dos;
	}
}
