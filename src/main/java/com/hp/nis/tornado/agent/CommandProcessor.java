/*
 * Runs each server connection of the agent on its own daemon thread, which reads UTF-encoded
 * commands, dispatches them and writes replies over the same socket. handleConnection records a
 * CommandProcessorThread in a shared list. That thread authenticates, replays any pending download
 * rollback, then loops over commands until one returns something other than ERR_OK or an I/O error
 * ends the loop. On exit it closes the socket or asks Tornado to restart the service, then removes
 * itself through connectionDone. closeConnections closes the sockets of connections that are not
 * the configuration server's, so their blocked reads fail and their threads finish.
 */
package com.hp.nis.tornado.agent;

import com.hp.nis.tornado.boot.EasyProperties;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Socket;
import java.util.Iterator;
import java.util.Vector;

public class CommandProcessor {

	public static final String CMD_CFG_MODE = "Configuration_Mode";
	/**
	 * 
	 * Enum for action to take, continue (download successful), rollback
	 * (download failed), or restart tornado (download successful and a
	 * restart is needed)
	 * 
	 */
	protected enum UpdateAction {
		CONTINUE, ROLLBACK, RESTART
	}

	private Tornado m_tornado;

	/**
	 * Live handlers; Vector's methods are synchronized, so additions from handleConnection and
	 * removals by handler threads through connectionDone do not interleave inside the list.
	 */
	private Vector<CommandProcessorThread> m_cpThreads;

	public CommandProcessor(Tornado tornado) {
		m_tornado = tornado;
		m_cpThreads = new Vector<CommandProcessorThread>();
		m_tornado.trace(1, "[CommandProcessor::ctor]");
	}

	/**
	 * handle a successfully connected socket to the server
	 * 
	 * @param socket
	 * @param id
	 * @param reconnectOnError
	 * @param isConfigServer
	 */
	void handleConnection(Socket socket, long id, boolean reconnectOnError,
			boolean isConfigServer) {
		// The handler is added to the list before its thread starts, so the connectionDone call at
		// the end of run finds it there.
		CommandProcessorThread cpt = new CommandProcessorThread(socket, id,
				reconnectOnError, isConfigServer);
		m_cpThreads.add(cpt);
		Tornado.println("CommandProcessor:HandleConnection # of connections: "
				+ m_cpThreads.size());
		Thread t = new Thread(cpt);
		// As a daemon, an open connection does not keep the JVM running when other threads end.
		t.setDaemon(true);
		t.setName("CmdProcessor_" + id);
		t.start();
	}

	/**
	 * closes all connections except those of the configuration server
	 */
	void closeConnections() {
		// A copy, as the closed threads remove themselves from m_cpThreads meanwhile
		Iterator<CommandProcessorThread> it = new Vector<CommandProcessorThread>(m_cpThreads).iterator();
		while (it.hasNext()) {
			CommandProcessorThread cpt = it.next();
			// Configuration-server connections are left open; closing a socket makes its handler's
			// blocked readUTF throw, which ends that handler's loop.
			if (!cpt.isConfigServer()) {
				cpt.closeConnection();
			}
		}
	}

	/**
	 * connectionDone is called by a CommandProcessorThread when its
	 * disconnected
	 * 
	 * @param cpt
	 */
	private void connectionDone(CommandProcessorThread cpt) {
		// A null handler is tolerated, and the remaining count is still logged.
		if (cpt != null) {
			m_cpThreads.remove(cpt);
		}
		Tornado.println("CommandProcessor:connectionDone # of connections: "
				+ m_cpThreads.size());
	}

	/**
	 * Holds one connection's streams, the server ID learned during authentication, the current
	 * container and a deferred-restart flag; isConfigServer and closeConnection are also called
	 * from closeConnections on another thread.
	 */
	private class CommandProcessorThread implements Runnable {

		public CommandProcessorThread(Socket s, long id,
				boolean reconnectOnError, boolean isConfigServer) {
			m_socket = s;
			m_id = id;
			m_reconnectOnError = reconnectOnError;
			m_isConfigServer = isConfigServer;
			// Stays null until authenticate copies the ID from the returned credentials.
			m_serverID = null;
		}

		public boolean isConfigServer() {
			return m_isConfigServer;
		}

		public void closeConnection() {
			// Close errors are ignored; the handler thread notices the closed socket through its
			// failing read.
			try {
				m_socket.close();
			} catch (Exception e) {
			}
		}

		public void run() {
			boolean bRun = true;
			int commandResult = TornadoContainerIF.ERR_UNKNOWN;
			try {
				if (m_socket != null) {
					m_dis = new DataInputStream(m_socket.getInputStream());
					m_dos = new DataOutputStream(m_socket.getOutputStream());
				}
				commandResult = authenticate();
				// authenticate returns only ERR_OK or ERR_QUIT, so a failed login skips the
				// rollback and the command loop, and the socket is closed in the exit step below.
				bRun = bRun && (commandResult == TornadoContainerIF.ERR_OK);

				if (bRun) {
					/*
					 * validate whether a rollback must be done
					 * 
					 * this must be done after authentication so that the correct
					 * DownloadMgr can be obtained from the working folder
					 */
					String workingFolder = m_tornado
							.getWorkingFolder(m_serverID);
					DownloadMgr dlMgr = DownloadMgr.getInstance(workingFolder);
					// The rollback is reported over m_dos to the server just authenticated, before
					// any command is read.
					if (dlMgr.shouldRollBack()) {
						dlMgr.rollBack(m_dos);
						dlMgr.cleanRollBackAfterRestart();
					}
				}

				while (bRun) {
					try {
						// readUTF blocks for a length-prefixed modified UTF-8 string; end of
						// stream or a closed socket raises an IOException, handled below.
						String cmd = m_dis.readUTF();
						m_tornado.trace(5, "Received: cmd=" + cmd + "=");

						// skip empty commands
						if (cmd.trim().length() == 0) {
							m_tornado.trace(5, "empty command!! ignore");
							continue;
						}
						/*
						 * Command processing may require sending one or more
						 * messages back to the server over the same blocking
						 * connection.
						 */
						commandResult = processCommand(cmd);
						Tornado.println("processCommand returned ["
								+ commandResult + "]");
						// Any other result ends the loop, for example ERR_QUIT after Stop,
						// ERR_STOP_PROCESSNG_COMMANDS after configuration mode, or ERR_RESTART
						// from the adhoc step that follows a restart-requiring difflist.
						if (commandResult != TornadoContainerIF.ERR_OK) {
							bRun = false;
						}
					} catch (IOException e) {
						// A failed read or reply counts as a lost connection; configuration-server
						// connections are not reported to Tornado.
						bRun = false;
						commandResult = TornadoContainerIF.ERR_QUIT;
						Tornado.println(e.getMessage());
						if (!m_isConfigServer) {
							m_tornado.connectionLost(m_reconnectOnError);
						}
					} catch (Exception e) {
						Tornado.println(e.getMessage());
						e.printStackTrace();
						bRun = false;
						commandResult = TornadoContainerIF.ERR_UNKNOWN;
					}
				}

				Tornado.println("*************************************  \n >>>>  Command Processor Thread is exiting");
				/*
				 * A commandResult of 2 or -1 means an error has occurred and
				 * the socket is closed. A commandResult of 3 indicates that an
				 * app download has completed and tornado can now restart the
				 * application service.
				 */
				if (commandResult == TornadoContainerIF.ERR_QUIT || commandResult == TornadoContainerIF.ERR_UNKNOWN) {
					try {
						if (m_socket != null)
							m_socket.close();
					} catch (IOException e) {
					}
				} else if (commandResult == TornadoContainerIF.ERR_RESTART) {
					m_tornado.restartTornadoService();
				}
			} catch (IOException e) {
				bRun = false;
				Tornado.println("Command Processor Thread exiting: "
						+ e.getMessage());
				if (!m_isConfigServer) {
					m_tornado.setStateNetworkError();
					m_tornado.connectionLost(m_reconnectOnError);
				}
			}
			// Runs after the normal exit and after an IOException, so the handler leaves
			// m_cpThreads in both cases.
			connectionDone(this);
		}

		/**
		 * authenticate this server connection request
		 * 
		 * @return 0 if success and 2 if authentication failed.
		 */
		private int authenticate() {
			// Starts at ERR_OK and is set to ERR_QUIT on each failure path; null credentials count
			// as a failed login.
			int commandResult = TornadoContainerIF.ERR_OK;
			try {
				boolean bLoggedIn = false;
				ServerCredentials cred = m_tornado.authenticate(m_dos, m_dis,
						m_id, m_isConfigServer);
				if (cred != null) {
					bLoggedIn = (cred.getError() == ServerCredentials.Error.OK);
					m_serverID = cred.getServerID();
				}
				if (!bLoggedIn) {
					m_tornado
							.trace(5,
									"[CommandProcessor] authentication failed! Terminating connection.");
					commandResult = TornadoContainerIF.ERR_QUIT;
					m_tornado.connectionLost(m_reconnectOnError);
				} else {
					// A refused server is reported with connectionLost(false), so no reconnect is
					// requested whatever m_reconnectOnError holds.
					if (!m_tornado.allowNewConnectionFrom(m_serverID)) {
						String lastServerID = m_tornado.getServerID();
						m_tornado.trace(5, "[CommandProcessor] " + m_serverID
								+ " Agent already connected with server "
								+ lastServerID);
						commandResult = TornadoContainerIF.ERR_QUIT;
						m_tornado.connectionLost(false);
					} else {
						m_tornado
								.trace(5,
										"[CommandProcessor] authentication passed! Sending reply...");
						// The container is fetched before sendState so the reply carries its
						// version and state; sendState falls back to defaults if it is null.
						m_tornadoContainer = m_tornado.getContainer(m_serverID,
								false);
						try {
							sendState();
						} catch (IOException e) {
							// A failed state reply sets ERR_QUIT, but setServerID is still called
							// afterwards.
							bLoggedIn = false;
							commandResult = TornadoContainerIF.ERR_QUIT;
							e.printStackTrace();
							m_tornado.connectionLost(m_reconnectOnError);
						}
						// A true result from setServerID restarts the service and ends this
						// connection with ERR_QUIT.
						boolean restart = m_tornado.setServerID(m_serverID);
						if (restart) {
							m_tornado.restartTornadoService();
							commandResult = TornadoContainerIF.ERR_QUIT;
						}
					}
				}
			} catch (Exception e) {
				commandResult = TornadoContainerIF.ERR_QUIT;
			}
			return commandResult;
		}

		private int processCommand(String cmd) throws IOException {
			int rv = TornadoContainerIF.ERR_UNKNOWN;
			// A command that cannot be parsed gets an UnknownCommand reply quoting the raw text.
			PropertyDB dbCmd = Tornado.createCmdObj(cmd);
			if (dbCmd != null) {
				String sCmd = dbCmd.getDBName();

				if (sCmd.equals("RequestManifest")) {
					sendManifest();
					rv = TornadoContainerIF.ERR_OK;
				} else if (sCmd.equals("DownloadDiffList")) {
					/*
					 * download the specified difflist
					 */
					m_tornado.setStateDownloadStarted();
					rv = processDiffList(cmd);
					m_tornado.setStateDownloadDone();

					// if processDiffList needs tornado to restart,
					// defer this until the adhoc files are processed.
					if (rv == TornadoContainerIF.ERR_RESTART) {
						m_diffListRequiresRestart = true;
						rv = TornadoContainerIF.ERR_OK;
					}
				} else if (sCmd.equals("DownloadAdhocFiles")) {
					processAdhocFiles(cmd);
					rv = TornadoContainerIF.ERR_OK;
					m_tornado
							.trace(5,
									"[CommandProcessor::processCommand] Command="
											+ sCmd
											+ " processAdhocFiles complete!!");
					if (m_diffListRequiresRestart) {
						rv = TornadoContainerIF.ERR_RESTART;
						m_diffListRequiresRestart = false;
					}
				} else if (sCmd.equals(CMD_CFG_MODE)) {
					// The streams are handed to the dispatcher, and the returned result stops this
					// thread from reading them.
					TornadoWebDispatcher.getInstance(m_dos, m_dis, m_tornado);
					rv = TornadoContainerIF.ERR_STOP_PROCESSNG_COMMANDS;
				} else {
					String scope = dbCmd.getString(null, "scope");

					if (sCmd.equals("Stop")) {
						m_tornado
								.trace(5,
										"[CommandProcessor::processCommand] Command="
												+ sCmd + "  Scope=" + scope);
						// The service restart is requested before the acknowledgement is written,
						// and ERR_QUIT makes run close the socket.
						m_tornado.restartTornadoService();
						rv = TornadoContainerIF.ERR_QUIT;
						sendAck("Stop");
					} else {
						// all other commands require a container
						m_tornadoContainer = m_tornado.getContainer(
								m_serverID, true);
						if (sCmd.equals("Startup")) {
							m_tornado.setStateStartingFramework();
							rv = startupFramework(dbCmd);
							m_tornado.setStateFrameworkStarted();
						} else if (sCmd.equals("MsgXport")) {
							// TimeStamp defaults to the current time when the command lacks it;
							// ReconnectMsgXport differs only in passing true.
							long timeStamp = dbCmd.getLong(null, "TimeStamp",
									System.currentTimeMillis());
							rv = m_tornadoContainer.initMsgXPort(m_dos, m_dis,
									false, m_reconnectOnError, timeStamp);
						} else if (sCmd.equals("ReconnectMsgXport")) {
							long timeStamp = dbCmd.getLong(null, "TimeStamp",
									System.currentTimeMillis());
							rv = m_tornadoContainer.initMsgXPort(m_dos, m_dis,
									true, m_reconnectOnError, timeStamp);
						} else if (sCmd.equals("HTTPProxy")) {
							rv = m_tornadoContainer.initProxy(m_dos, m_dis,
									sCmd);
						} else if (sCmd.equals("GetState")) {
							rv = sendState();
						} else {
							// The reply to an unrecognized name returns ERR_OK when written, so
							// the connection keeps running.
							rv = sendUnknownCommand(sCmd);
						}
					}
				}
			} else {
				rv = sendUnknownCommand(cmd);
			}
			return rv;
		}

		/**
		 * For "Foo" this writes "UnknownCommand {\nCommand=Foo\n}\n" and flushes; a write failure
		 * returns ERR_QUIT, which ends the loop.
		 */
		private int sendUnknownCommand(String sCmd) {
			// The command was not recognized.
			String sReply = "UnknownCommand" + " {\n" + "Command="
					+ sCmd + "\n" + "}\n";
			try {
				m_dos.writeUTF(sReply);
				m_dos.flush();
			} catch (IOException e) {
				e.printStackTrace();
				return TornadoContainerIF.ERR_QUIT;
			}
			return TornadoContainerIF.ERR_OK;
		}

		private void sendManifest() throws IOException {
			DownloadMgr downloadMgr = DownloadMgr.getInstance(m_tornado
					.getWorkingFolder(m_serverID));
			downloadMgr.sendManifest(m_dos);
		}

		private int startupFramework(PropertyDB dbCmd) {
			// AgentID defaults to 1 and ServerAddress to 0 when absent.
			long agentAddr = dbCmd.getLong(null, "AgentID", 1);
			long serverAddr = dbCmd.getLong(null, "ServerAddress", 0);
			int rv = m_tornadoContainer.startup(m_dos, agentAddr, serverAddr);
			// A startup failure is reported to the server as "Error=Continue" in the ack but
			// returned as ERR_OK, so the connection stays open.
			if (rv != TornadoContainerIF.ERR_OK) {
				rv = TornadoContainerIF.ERR_OK;
				sendAck("Startup", "Error=Continue");
			} else {
				sendAck("Startup");
			}
			return rv;
		}

		/**
		 * process a difflist request
		 * 
		 * @param cmd
		 *            command string, this is parsed into a PropertyDB object
		 * @return 0 if success, 3 if tornado must be restarted
		 */
		private int processDiffList(String cmd) {
			int rv = TornadoContainerIF.ERR_OK;
			PropertyDB dbDL = Tornado.createCmdObj(cmd);
			try {
				DownloadMgr downloadMgr = DownloadMgr.getInstance(m_tornado
						.getWorkingFolder(m_serverID));
				UpdateAction action = downloadMgr.processDiffList(dbDL, m_dos,
						m_dis);

				// CONTINUE and RESTART both discard the backup; ROLLBACK restores it and reports
				// over m_dos. An IOException from DownloadMgr is printed and ERR_OK returned.
				switch (action) {
				case CONTINUE:
					downloadMgr.deleteBackup();
					break;
				case ROLLBACK:
					downloadMgr.rollBack(m_dos);
					break;
				case RESTART:
					downloadMgr.deleteBackup();
					rv = TornadoContainerIF.ERR_RESTART;
					break;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return rv;
		}

		/**
		 * Errors are only printed; the caller reports ERR_OK regardless.
		 */
		private void processAdhocFiles(String cmd) {
			PropertyDB dbDL = Tornado.createCmdObj(cmd);
			try {
				DownloadMgr downloadMgr = DownloadMgr.getInstance(m_tornado
						.getWorkingFolder(m_serverID));
				downloadMgr.processAdhocFiles(dbDL, m_dos, m_dis);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		private boolean sendAck(String command) {
			return sendAck(command, null);
		}

		/**
		 * A null body becomes empty, so sendAck("Stop") writes "AckStop {\n\n}\n"; unlike
		 * sendUnknownCommand this does not flush.
		 */
		private boolean sendAck(String command, String body) {
			if (body == null) {
				body = "";
			}
			String sReply = "Ack" + command + " {\n" + body + "\n"
					+ "}\n";
			try {
				m_dos.writeUTF(sReply);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		/**
		 * Reads appVersion from the app info file in the given folder, returning the placeholder
		 * text when the folder, the file or the key is missing.
		 */
		private String getAppVersion(String sDir) {
			String appVersion = "App not yet downloaded";
			File fDir = new File(sDir);
			if (fDir != null && fDir.exists()) {
				try {
					EasyProperties profile = new EasyProperties(sDir
							+ File.separatorChar + Tornado.APP_INFO_FILE_NAME);
					appVersion = profile.getStringValue("appVersion",
							"App not yet downloaded");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			return appVersion;
		}

		/**
		 * Writes a "Tornado" PropertyDB with Version, appVersion and State; with no container
		 * these are "unknown" and 1. A write failure propagates as IOException, otherwise ERR_OK.
		 */
		private int sendState() throws IOException {
			int rv = TornadoContainerIF.ERR_OK;
			String version = "unknown";
			int state = 1; // default if container is null
			if (m_tornadoContainer != null) {
				version = m_tornadoContainer.getVersion();
				state = m_tornadoContainer.getState();
			}
			PropertyDB dbReply = new PropertyDB("Tornado");
			dbReply.setString(null, "Version", version);
			dbReply.setString(null, "appVersion",
					getAppVersion(m_tornado.getWorkingFolder(m_serverID)));
			dbReply.setInteger(null, "State", state);
			m_dos.writeUTF(dbReply.toString());
			return rv;
		}

		private boolean m_reconnectOnError = true;
		private long m_id;
		private Socket m_socket;
		private DataOutputStream m_dos;
		private DataInputStream m_dis;
		private String m_serverID;
		private TornadoContainerIF m_tornadoContainer;
		private boolean m_isConfigServer;
		/**
		 * Set when a difflist needs a restart and cleared when the following adhoc command returns
		 * ERR_RESTART.
		 */
		private boolean m_diffListRequiresRestart = false;
	}
}
