/*
 * STAND-IN for the management server and for the local configuration tool, which can't
 * be had here. It plays their side of the agent's protocol so that the agent's own code
 * runs: the HOLA header, the login exchange (it holds no licences, so it always refuses
 * the licence step of an agent in listener mode), and then the command blocks typed on
 * standard input. It prints every message that the agent sends, and answers RequestFile
 * and RequestRemovalFiles from a repository folder.
 *
 *   ServerStandIn connect HOST PORT   the server reaching an agent in listener mode
 *   ServerStandIn listen PORT         the server that an agent with InitConnection=true reaches
 *   ServerStandIn config HOST PORT    the configuration tool on the agent's configuration port
 *
 * Options: -ssl, -login NAME, -password AGENT_PASSWORD, -serverpassword SERVER_PASSWORD,
 * -serverid ID, -repository DIR.
 */
import com.hp.nis.sslfactory.TornadoSSLClientSocketFactory;
import com.hp.nis.sslfactory.TornadoSSLServerSocketFactory;
import com.hp.nis.tornado.agent.PropertyDB;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

public class ServerStandIn
{
	public static void main(String[] args) throws Exception
	{
		if (args.length < 2)
		{
			System.out.println("Usage: ServerStandIn connect HOST PORT | listen PORT | config HOST PORT"
				+ " [-ssl] [-login NAME] [-password PWD] [-serverpassword PWD] [-serverid ID] [-repository DIR]");
			System.exit(1);
		}
		String mode = args[0];
		int next = mode.equals("listen") ? 2 : 3;
		for (int i = next; i < args.length; i++)
		{
			if (args[i].equals("-ssl"))
				m_ssl = true;
			else if (args[i].equals("-login"))
				m_login = args[++i];
			else if (args[i].equals("-password"))
				m_password = args[++i];
			else if (args[i].equals("-serverpassword"))
				m_serverPassword = args[++i];
			else if (args[i].equals("-serverid"))
				m_serverID = args[++i];
			else if (args[i].equals("-repository"))
				m_repository = new File(args[++i]);
		}

		Socket socket;
		if (mode.equals("listen"))
		{
			int port = Integer.parseInt(args[1]);
			ServerSocket server = m_ssl ? new TornadoSSLServerSocketFactory().createServerSocket(port)
				: new ServerSocket(port);
			System.out.println("Waiting for the agent on port " + port);
			socket = server.accept();
			server.close();
		}
		else
		{
			String host = args[1];
			int port = Integer.parseInt(args[2]);
			socket = m_ssl ? new TornadoSSLClientSocketFactory().createSocket(host, port) : new Socket(host, port);
		}
		m_dis = new DataInputStream(socket.getInputStream());
		m_dos = new DataOutputStream(socket.getOutputStream());

		if (mode.equals("listen"))
		{
			if (!m_ssl)
			{
				byte[] hola = new byte[4];
				m_dis.readFully(hola);
				System.out.println("<<< " + new String(hola, "US-ASCII"));
			}
			System.out.println("<<< " + m_dis.readUTF());
			send(login());
		}
		else
		{
			if (!m_ssl)
			{
				m_dos.write("HOLA".getBytes("US-ASCII"));
				m_dos.flush();
			}
			if (mode.equals("config"))
				m_serverID = "TornadoBoot";
			send(login());
			String reply = m_dis.readUTF();
			System.out.println("<<< " + reply);
			PropertyDB agentLogin = parse(reply);
			if (agentLogin == null || !agentLogin.getDBName().equals("Login"))
			{
				System.out.println("Not logged in");
				return;
			}
			if (mode.equals("config"))
			{
				send("LoginAccepted {\n}\n");
				send(CONFIGURATION_MODE);
			}
			else
			{
				PropertyDB failed = new PropertyDB("LoginFailed");
				if (!m_serverPassword.equals(agentLogin.getString(null, "Password")))
					failed.setString(null, "Cause", "Server password mismatch");
				else
					failed.setString(null, "Cause", "No License Available");
				send(failed.toString());
				readMessages();
				return;
			}
		}

		Thread reader = new Thread(new Runnable() {
			public void run()
			{
				readMessages();
				System.exit(0);
			}
		});
		reader.setDaemon(true);
		reader.start();

		// Each block on standard input is one command; the next goes once the agent is quiet
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		while (true)
		{
			PropertyDB cmd;
			try
			{
				cmd = new PropertyDB(in);
			}
			catch (IOException e)
			{
				break;
			}
			send(cmd.toString());
			waitForQuiet();
		}
		waitForQuiet();
		socket.close();
	}

	private static String login()
	{
		PropertyDB login = new PropertyDB("Login");
		login.setString(null, "Login", m_login);
		login.setString(null, "Password", m_password);
		login.setString(null, "ServerID", m_serverID);
		return login.toString();
	}

	private static void readMessages()
	{
		try
		{
			while (true)
			{
				String msg = m_dis.readUTF();
				m_lastMessage = System.currentTimeMillis();
				System.out.println("<<< " + msg);
				PropertyDB db = parse(msg);
				if (db != null && db.getDBName().equals("RequestFile"))
				{
					File file = new File(new File(m_repository, db.getString(null, "Source", "")),
						db.getString(null, "Filename", ""));
					byte[] data = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
					synchronized (m_dos)
					{
						m_dos.writeInt(data.length);
						m_dos.write(data);
						m_dos.flush();
					}
					System.out.println(">>> " + data.length + " bytes of " + file);
				}
				else if (db != null && db.getDBName().equals("RequestRemovalFiles"))
				{
					File file = new File(m_repository, "RemovalFiles.txt");
					send(file.isFile() ? new PropertyDB(file).toString() : "RemovalFiles {\n}\n");
				}
			}
		}
		catch (IOException e)
		{
			System.out.println("Connection closed");
		}
	}

	private static PropertyDB parse(String msg)
	{
		try
		{
			return new PropertyDB(new StringReader(msg));
		}
		catch (IOException e)
		{
			return null;
		}
	}

	private static void send(String msg) throws IOException
	{
		synchronized (m_dos)
		{
			m_dos.writeUTF(msg);
			m_dos.flush();
		}
		m_lastMessage = System.currentTimeMillis();
		System.out.println(">>> " + msg);
	}

	private static void waitForQuiet() throws InterruptedException
	{
		while (System.currentTimeMillis() - m_lastMessage < QUIET_TIME)
			Thread.sleep(100);
	}

	private static final String CONFIGURATION_MODE = "Configuration_Mode {\n}\n";
	private static final long QUIET_TIME = 4000;

	private static boolean m_ssl = false;
	private static String m_login = "Typhoon";
	private static String m_password = "procurve";
	private static String m_serverPassword = "procurve";
	private static String m_serverID = "StandInServer";
	private static File m_repository = new File(".");
	private static DataInputStream m_dis;
	private static DataOutputStream m_dos;
	private static volatile long m_lastMessage = 0;
}
