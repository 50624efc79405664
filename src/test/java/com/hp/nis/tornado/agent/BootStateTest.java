/*
 * Tests BootState's state changes and the status file it writes. Each test gets a fresh temporary
 * file, because JUnit builds a new instance per test method. assertFile checks that the first line
 * is lastknownerror=<message> and the second is description=<message with spaces as underscores>.
 */
package com.hp.nis.tornado.agent;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class BootStateTest
{
	private File m_file = newFile();
	private BootState m_state = new BootState(m_file.getPath());

	private static File newFile()
	{
		try
		{
			File file = File.createTempFile("status", ".log");
			// The temporary file is removed when the JVM exits.
			file.deleteOnExit();
			return file;
		}
		catch (java.io.IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	private void assertFile(String error) throws Exception
	{
		List<String> lines = Files.readAllLines(m_file.toPath());
		assertEquals("lastknownerror=" + error, lines.get(0));
		// For example, "Waiting for server to connect" must appear as
		// description=Waiting_for_server_to_connect.
		assertEquals(error.replace(' ', '_'), lines.get(1).substring("description=".length()));
	}

	@Test
	public void bootWaitsForTheServer() throws Exception
	{
		// The constructor has already written "Unknown". connectionEstablished before boot leaves
		// the state Unknown.
		assertFile("Unknown");
		m_state.connectionEstablished();
		assertEquals(BootState.ExecutionState.Unknown, m_state.getState());
		m_state.boot();
		assertEquals(BootState.ExecutionState.Connecting, m_state.getState());
		assertFile("Waiting for server to connect");
	}

	@Test
	public void loginFailuresFallBackToConnecting() throws Exception
	{
		m_state.boot();
		m_state.connectionEstablished();
		// Each login failure (no license, bad credentials, network error, both sides connecting)
		// returns the state to Connecting with its own message.
		m_state.noLicenseAvailable();
		assertEquals(BootState.ExecutionState.Connecting, m_state.getState());
		assertFile("Unlicensed");
		m_state.connectionEstablished();
		m_state.invalidAgentCredentials();
		assertFile("Agent password mismatch");
		m_state.networkError();
		assertFile("Unable to connect");
		m_state.bothSidesConnecting();
		assertEquals(BootState.ExecutionState.Connecting, m_state.getState());
		assertFile("Both sides connecting error");
	}

	@Test
	public void downloadStartupAndDisconnection() throws Exception
	{
		m_state.boot();
		m_state.connectionEstablished();
		m_state.authenticated();
		m_state.downloadStarted();
		assertEquals(BootState.ExecutionState.Synchronizing, m_state.getState());
		assertFile("Downloading files");
		m_state.downloadDone();
		m_state.startFramework();
		m_state.frameworkStarted();
		assertEquals(BootState.ExecutionState.Running, m_state.getState());
		assertFile("Running");
		// Once the framework is running, a lost connection and a later failure give
		// Running_but_disconnected rather than Connecting, and xportConnected brings back Running.
		m_state.connectionLost();
		m_state.noLicenseAvailable();
		assertEquals(BootState.ExecutionState.Running_but_disconnected, m_state.getState());
		assertFile("Unlicensed");
		m_state.xportConnected();
		assertEquals(BootState.ExecutionState.Running, m_state.getState());
		m_state.frameworkStopped();
		assertEquals(BootState.ExecutionState.Stopped, m_state.getState());
		assertFile("Stopped");
	}
}
