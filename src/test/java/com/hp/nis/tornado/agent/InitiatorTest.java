/*
 * Runs the agent in its connecting role against a server socket that the test owns. Each test
 * starts the agent, accepts its connection and logs it in, then sends command blocks and checks
 * the replies along with the files left on disk. Helpers build the message text, in-memory zip
 * archives and files under the server folder, before the agent acts on them or after. The order of
 * the expect calls follows the order in which the agent sends its replies, so any change to that
 * sequence fails on a name mismatch. Tests that end in waitForAgentToStop need the agent thread to
 * finish by itself with exit code 0.
 */
package com.hp.nis.tornado.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.nis.tornado.boot.EasyProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class InitiatorTest extends AgentTestBase
{
	private static void write(String path, String text) throws IOException
	{
		// The path is made absolute so that getParentFile is not null for a bare name such as
		// "victim.txt". mkdirs then creates missing folders such as SERVER_ID/config.
		File file = new File(path).getAbsoluteFile();
		file.getParentFile().mkdirs();
		FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
	}

	private static String read(String path) throws IOException
	{
		// The bytes are decoded with the platform default charset, which is enough for the ASCII
		// text the tests write.
		return new String(Files.readAllBytes(new File(path).toPath()));
	}

	/**
	 * Each entry holds its own name as content. For example, zip("bin/tool.scp") later makes
	 * read(SERVER_ID + "/bin/tool.scp") equal "bin/tool.scp", so one check covers both where a
	 * file was extracted and what it holds.
	 */
	private static byte[] zip(String... entries) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (String entry : entries)
		{
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(entry.getBytes());
		}
		zip.close();
		return bytes.toByteArray();
	}

	private static String diffList(String install, String remove)
	{
		// The install and remove bodies are pasted in verbatim, so an empty string gives an empty
		// list.
		return "DownloadDiffList {\nInstallList {\n" + install + "}\nRemoveList {\n" + remove + "}\n}\n";
	}

	private static String pkg(String name, String terminate)
	{
		// Describes a package whose archive NAME.zip is fetched from Source pkgs and unpacked into
		// $Server_ID, with its definition saved as NAME.pkg under $Server_ID/config. Terminate is
		// passed through as given, "yes" or "no".
		return name + " {\nArchiveName=" + name + ".zip\nSource=pkgs\nDestination=$Server_ID\nPkgDefFilename=" + name
			+ ".pkg\nPkgDefDestination=$Server_ID/config\nTerminate=" + terminate + "\n}\n";
	}

	private static void expect(Peer peer, String... names) throws IOException
	{
		// Reads one message per name and compares database names in order, blocking on each
		// receive.
		for (String name : names)
			assertEquals(name, peer.receive().getDBName());
	}

	private static void installContainer(String folder) throws IOException
	{
		new File(folder + "/lib").mkdirs();
		// The containerJar system property gives the jar to copy into
		// FOLDER/lib/tornadocontainer.jar. An earlier copy is replaced.
		Files.copy(new File(System.getProperty("containerJar")).toPath(),
			new File(folder + "/lib/tornadocontainer.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private static String storedServerID() throws IOException
	{
		// ServerID is read back from the setup file that the agent itself writes.
		return new EasyProperties(Tornado.AGENT_SETUP_FILENAME).getStringValue("ServerID");
	}

	// A second connection of the agent's own, as its framework opens them
	private Peer openConnection(String serverID) throws Exception
	{
		// The agent is asked to open one more TCP connection, which is logged in as serverID.
		// Callers then check whether the agent keeps it or closes it.
		m_tornado.openTCPConnection(7);
		Peer peer = acceptAgent();
		peer.send(login("Typhoon", "procurve", serverID));
		return peer;
	}

	private void waitForAgentToStop() throws Exception
	{
		// Waits at most 15 s. The agent must have ended on its own and reported exit code 0.
		m_agentThread.join(15000);
		assertFalse("agent stopped", m_agentThread.isAlive());
		assertEquals(0, m_exitCode);
	}

	@Test
	public void logsInAndReconnectsWithGrowingPauses() throws Exception
	{
		startInitiator();
		acceptAndLogin(SERVER_ID).close();
		long dropped = System.currentTimeMillis();
		// This connection is closed before any login. first measures the pause before this accept,
		// and second measures the pause after it, which must be more than 500 ms longer.
		acceptAgent().close();
		long first = System.currentTimeMillis() - dropped;
		dropped = System.currentTimeMillis();
		acceptAndLogin(SERVER_ID);
		long second = System.currentTimeMillis() - dropped;
		assertTrue("pauses " + first + " then " + second, second > first + 500);
	}

	@Test
	public void retriesWhenRefused() throws Exception
	{
		startInitiator();
		int port = m_serverSocket.getLocalPort();
		// Closing the listening socket makes the agent's connect attempts fail. It must report
		// "Unable to connect" and keep retrying, so that reopening the same port lets a later
		// attempt log in.
		m_serverSocket.close();
		waitForStatus("Unable to connect");
		m_serverSocket = new ServerSocket(port);
		// A 15 s accept timeout keeps a stalled agent from hanging the test.
		m_serverSocket.setSoTimeout(15000);
		acceptAndLogin(SERVER_ID);
	}

	@Test
	public void getState() throws Exception
	{
		startInitiator();
		Peer peer = acceptAndLogin(SERVER_ID);
		// appInfo.cfg is written only after login, so its appVersion reaches the reply only if the
		// file is read when GetState arrives.
		write(SERVER_ID + "/appInfo.cfg", "appVersion=2.5\n");
		peer.send("GetState {\n}\n");
		PropertyDB state = peer.receive();
		assertEquals("Tornado", state.getDBName());
		// No container has been started, so Version is "unknown".
		assertEquals("unknown", state.getString(null, "Version"));
		assertEquals("2.5", state.getString(null, "appVersion"));
		assertEquals(1, state.getInteger(null, "State", 0));
	}

	@Test
	public void requestManifest() throws Exception
	{
		// A definition in the top-level config folder and one in the server's config folder both
		// reach the manifest. c.txt is left out, as the expected "[A, B]" shows.
		write("config/a.pkg", "A {\nArchiveName=a.zip\n}\n");
		write(SERVER_ID + "/config/b.pkg", "B {\nArchiveName=b.zip\n}\n");
		write(SERVER_ID + "/config/c.txt", "C {\n}\n");
		startInitiator();
		Peer peer = acceptAndLogin(SERVER_ID);
		peer.send("RequestManifest {\n}\n");
		PropertyDB manifest = peer.receive();
		assertEquals("TornadoManifest", manifest.getDBName());
		assertEquals("[A, B]", manifest.getSubkeys(null).toString());
		assertEquals("b.zip", manifest.getString("B", "ArchiveName"));
	}

	@Test
	public void downloadDiffListInstallsAndRemoves() throws Exception
	{
		startInitiator();
		Peer peer = acceptAndLogin(SERVER_ID);
		peer.send(diffList(pkg("P1", "no"), ""));
		PropertyDB request = peer.receive();
		assertEquals("RequestFile", request.getDBName());
		assertEquals("pkgs", request.getString(null, "Source"));
		assertEquals("P1.zip", request.getString(null, "Filename"));
		// The archive is the answer to RequestFile. Its two entries are checked after the five
		// progress messages.
		peer.sendFile(zip("bin/tool.scp", "doc/readme.txt"));
		expect(peer, "DownloadComplete", "PkgExtracted", "ExtractComplete", "CommandsExecuted", "PostProcessingComplete");
		assertEquals("bin/tool.scp", read(SERVER_ID + "/bin/tool.scp"));
		PropertyDB def = new PropertyDB(new File(SERVER_ID + "/config/P1.pkg"));
		assertEquals(SERVER_ID, def.getString(null, "Destination"));
		// update/P1.pkg lists each installed file with the server folder and the platform
		// separator in front. For example, F1 is SERVER_ID + File.separator + "bin/tool.scp".
		PropertyDB info = new PropertyDB(new File(SERVER_ID + "/update/P1.pkg"));
		assertEquals(SERVER_ID + File.separator + "bin/tool.scp", info.getString("FileList", "F1"));

		// The saved definition is sent back as the RemoveList. A removal reports only download,
		// extract and post-processing completion.
		peer.send(diffList("", def.toString()));
		expect(peer, "DownloadComplete", "ExtractComplete", "PostProcessingComplete");
		// tool.scp is deleted while readme.txt, which came from the same archive, stays. Both
		// definition copies are gone, and no _back backup folder is left.
		assertFalse(new File(SERVER_ID + "/bin/tool.scp").exists());
		assertTrue(new File(SERVER_ID + "/doc/readme.txt").exists());
		assertFalse(new File(SERVER_ID + "/config/P1.pkg").exists());
		assertFalse(new File(SERVER_ID + "/update/P1.pkg").exists());
		assertFalse(new File(SERVER_ID + "_back").exists());
	}

	@Test
	public void failedDownloadRollsBack() throws Exception
	{
		write(SERVER_ID + "/old.txt", "old");
		startInitiator();
		Peer peer = acceptAndLogin(SERVER_ID);
		peer.send(diffList(pkg("P2", "no"), ""));
		expect(peer, "RequestFile");
		// Bytes that are not a zip make extraction fail. After DownloadComplete comes a message
		// with Success=false, then one whose Description is ExtractError.
		peer.sendFile("no zip".getBytes());
		expect(peer, "DownloadComplete");
		PropertyDB extracted = peer.receive();
		assertEquals("false", extracted.getString(null, "Success"));
		assertEquals("ExtractError", peer.receive().getString(null, "Description"));
		// A GetState answer shows that the agent still serves commands after the failure. The
		// assertions that follow check the rollback: old.txt is intact, and neither the archive
		// nor the backup folder remains.
		peer.send("GetState {\n}\n");
		expect(peer, "Tornado");
		assertEquals("old", read(SERVER_ID + "/old.txt"));
		assertFalse(new File(SERVER_ID + "/P2.zip").exists());
		assertFalse(new File(SERVER_ID + "_back").exists());
	}

	@Test
	public void restartsAfterAdhocFilesWhenAPackageTerminates() throws Exception
	{
		startInitiator();
		Peer peer = acceptAndLogin(SERVER_ID);
		// With Terminate=yes the agent keeps working after the install. It stops only once the
		// next DownloadAdhocFiles exchange completes, and then exits with code 0.
		peer.send(diffList(pkg("P3", "yes"), ""));
		expect(peer, "RequestFile");
		peer.sendFile(zip("a.txt"));
		expect(peer, "DownloadComplete", "PkgExtracted", "ExtractComplete", "CommandsExecuted", "PostProcessingComplete");
		peer.send("GetState {\n}\n");
		expect(peer, "Tornado");
		peer.send("DownloadAdhocFiles {\n}\n");
		expect(peer, "RequestRemovalFiles");
		peer.send("RemovalFiles {\n}\n");
		expect(peer, "DownloadAdhocFilesComplete");
		waitForAgentToStop();
	}

	@Test
	public void downloadAdhocFiles() throws Exception
	{
		write(SERVER_ID + "/docs/same.txt", "same");
		write(SERVER_ID + "/docs/old.txt", "old");
		write(SERVER_ID + "/docs/gone.txt", "gone");
		write("victim.txt", "keep");
		// The CRC32 of "same" equals the HASH sent for F2, so that file is skipped. F1 carries
		// HASH=0, which differs from its file, so it is requested.
		CRC32 crc = new CRC32();
		crc.update("same".getBytes());
		startInitiator();
		Peer peer = acceptAndLogin(SERVER_ID);
		peer.send("DownloadAdhocFiles {\n"
			+ "F1 {\nFilename=old.txt\nDestinationPath=docs\nSourcePath=files/old.txt\nHASH=0\n}\n"
			+ "F2 {\nFilename=same.txt\nDestinationPath=docs\nSourcePath=files/same.txt\nHASH=" + crc.getValue() + "\n}\n"
			+ "F3 {\nFilename=evil.txt\nDestinationPath=..\nSourcePath=files/evil.txt\nHASH=0\n}\n}\n");
		// Only one RequestFile comes, for old.txt. F2 is skipped by its hash, and F3, whose
		// DestinationPath ".." leads out of the server folder, is never requested.
		PropertyDB request = peer.receive();
		assertEquals("RequestFile", request.getDBName());
		assertEquals("files", request.getString(null, "Source"));
		assertEquals("old.txt", request.getString(null, "Filename"));
		peer.sendFile("new".getBytes());
		expect(peer, "RequestRemovalFiles");
		// R2 names a file one level above the server folder. The later assertions require gone.txt
		// to be deleted while victim.txt keeps its text.
		peer.send("RemovalFiles {\nR1 {\nFilename=gone.txt\nDestinationPath=docs\n}\n"
			+ "R2 {\nFilename=victim.txt\nDestinationPath=..\n}\n}\n");
		expect(peer, "DownloadAdhocFilesComplete");
		assertEquals("new", read(SERVER_ID + "/docs/old.txt"));
		assertEquals("same", read(SERVER_ID + "/docs/same.txt"));
		assertFalse(new File(SERVER_ID + "/docs/gone.txt").exists());
		assertFalse(new File("evil.txt").exists());
		assertEquals("keep", read("victim.txt"));
	}

	@Test
	public void startupStartsTheContainer() throws Exception
	{
		// Startup loads the container from SERVER_ID/lib, so the jar has to be in place before the
		// agent starts.
		installContainer(SERVER_ID);
		startInitiator();
		Peer peer = acceptAndLogin(SERVER_ID);
		peer.send("Startup {\n}\n");
		PropertyDB ack = peer.receive();
		assertEquals("AckStartup", ack.getDBName());
		// An AckStartup without an Error field means the container started.
		assertNull(ack.getString(null, "Error"));
		waitForStatus("Running");
		peer.send("GetState {\n}\n");
		// Once a container runs, GetState reports the container's version instead of "unknown".
		assertEquals("stand-in", peer.receive().getString(null, "Version"));
	}

	@Test
	public void msgXportAndProxyGoToTheContainer() throws Exception
	{
		installContainer(SERVER_ID);
		startInitiator();
		Peer peer = acceptAndLogin(SERVER_ID);
		// Neither command is preceded by Startup, yet the status still reaches "Running".
		// HTTPProxy and MsgXport therefore bring the container up themselves.
		peer.send("HTTPProxy {\n}\n");
		peer.send("MsgXport {\nTimeStamp=5\n}\n");
		waitForStatus("Running");
		peer.send("GetState {\n}\n");
		expect(peer, "Tornado");
	}

	@Test
	public void stopStopsTheAgentWithoutTheServiceWrapper() throws Exception
	{
		// The wrapper status file already reads STOPPED. Stop then ends the agent itself: AckStop
		// is sent, the socket is closed and the thread exits with code 0.
		write("log/" + Tornado.WRAPPER_STATUS_FILENAME, "STOPPED\n");
		startInitiator();
		Peer peer = acceptAndLogin(SERVER_ID);
		peer.send("Stop {\n}\n");
		expect(peer, "AckStop");
		assertTrue(peer.isClosedByAgent());
		waitForAgentToStop();
	}

	@Test
	public void unknownCommands() throws Exception
	{
		startInitiator();
		Peer peer = acceptAndLogin(SERVER_ID);
		peer.send("Bogus {\n}\n");
		// A well-formed block with an unknown name is answered with its name in Command. Text that
		// does not parse at all gets UnknownCommand carrying the raw text.
		assertEquals("Bogus", peer.receive().getString(null, "Command"));
		peer.send("not a command");
		PropertyDB reply = peer.receive();
		assertEquals("UnknownCommand", reply.getDBName());
		assertEquals("not a command", reply.getString(null, "Command"));
	}

	@Test
	public void serverIdentityIsKept() throws Exception
	{
		installContainer(SERVER_ID);
		startInitiator();
		Peer peer = acceptAndLogin(SERVER_ID);
		peer.send("Startup {\n}\n");
		expect(peer, "AckStartup");
		// After Startup, the setup file holds the server ID of the login.
		assertEquals(SERVER_ID, storedServerID());
		// A further connection that logs in as S2 is closed. One that logs in as "Tornado" is kept
		// and answered with a Tornado message, and the stored ID stays unchanged.
		assertTrue("another server is refused", openConnection("S2").isClosedByAgent());
		expect(openConnection("Tornado"), "Tornado");
		assertEquals(SERVER_ID, storedServerID());
	}

	@Test
	public void newServerWhileTheFrameworkRunsRestarts() throws Exception
	{
		// The container sits in the "Tornado" folder, and a login as "Tornado" leaves the stored
		// ServerID empty. A further connection from SERVER_ID then makes the agent store that ID
		// and stop with exit code 0.
		installContainer("Tornado");
		startInitiator();
		Peer peer = acceptAndLogin("Tornado");
		peer.send("Startup {\n}\n");
		expect(peer, "AckStartup");
		assertEquals("", storedServerID());
		openConnection(SERVER_ID);
		waitForAgentToStop();
		assertEquals(SERVER_ID, storedServerID());
	}

	@Test
	public void rollBackAfterRestart() throws Exception
	{
		// The marker file rollBack_<id> and a backup folder exist before start. The replies to
		// GetState come only after the agent has restored the backup and deleted both the backup
		// and the marker.
		write(SERVER_ID + "_back/keep.txt", "keep");
		write(SERVER_ID + "/new.txt", "new");
		write("rollBack_" + SERVER_ID, "");
		startInitiator();
		Peer peer = acceptAndLogin(SERVER_ID);
		peer.send("GetState {\n}\n");
		expect(peer, "Tornado");
		assertEquals("keep", read(SERVER_ID + "/keep.txt"));
		assertFalse(new File(SERVER_ID + "/new.txt").exists());
		assertFalse(new File(SERVER_ID + "_back").exists());
		assertFalse(new File("rollBack_" + SERVER_ID).exists());
	}

	@Test
	public void shutdownStopsTheContainers() throws Exception
	{
		installContainer(SERVER_ID);
		startInitiator();
		Peer peer = acceptAndLogin(SERVER_ID);
		peer.send("Startup {\n}\n");
		expect(peer, "AckStartup");
		// The container reports state 1 after Startup. After the agent has stopped and shutdown
		// runs, it reports 0, and getContainer no longer returns it.
		TornadoContainerIF container = m_tornado.getContainer(SERVER_ID, false);
		assertNotNull(container);
		assertEquals(1, container.getState());
		peer.send("Stop {\n}\n");
		waitForAgentToStop();
		m_tornado.shutdown();
		assertEquals(0, container.getState());
		assertNull(m_tornado.getContainer(SERVER_ID, false));
	}
}
