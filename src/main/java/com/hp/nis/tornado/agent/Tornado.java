package com.hp.nis.tornado.agent;

import com.hp.nis.sslfactory.TornadoSSLClientSocketFactory;
import com.hp.nis.sslfactory.TornadoSSLServerSocketFactory;
import com.hp.nis.tornado.boot.EasyProperties;
import com.hp.nis.tornado.boot.JarClassLoader;
import com.hp.nis.tornado.boot.TornadoIF;
import com.hp.nis.tornado.shared.Security;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.tanukisoftware.wrapper.WrapperManager;

/**
 * One instance holds all agent state; the inner socket classes read and update its fields directly
 * rather than receiving them as arguments.
 */
public class Tornado implements TornadoIF, TornadoWebIF {

	/**
	 * log folder where agent and wrapper state files reside
	 */
    public static final String APP_INFO_FILE_NAME = "appInfo.cfg";
	/**
	 * Login name that addPasswordToACL seeds as a default entry when it first creates the ACL
	 * Credentials section.
	 */
	public static final String TORNADOBOOT_LOGIN = "TornadoBoot";
	/**
	 * Folder created by the constructor; both the agent status file and the wrapper status file
	 * are looked up inside it.
	 */
	public static final String AGENT_STATUS_FOLDERNAME = "log";
	public static final String AGENT_STATUS_FILENAME = "AgentStatus.log";
	
	/**
	 * Working folder used by IDM agents
	 */
	public static final String IDM_WORKING_FOLDER = "agent";
	
	/**
	 * Section titles used in the startup.cfg file
	 */
    public static final String VERBOSITY_KEY = "Verbosity";
    public static final String ACL_KEY = "ACL";
    public static final String INSTALL_SETUP_FILE_KEY = "InstallSetupFile";
    /**
     * Key whose value is the starting point for the config listener's port search in
     * useConfigFile.
     */
    public static final String CONFIG_PORT_KEY = "ConfigPort";
    /**
     * Also names the ACL section that the config listener checks connecting addresses against, in
     * place of the agent's IPaddresses section.
     */
    public static final String CONFIG_IP_ADDRESSES_KEY = "ConfigIPaddresses";
    
    /**
     * Default values for the startup.cfg file
     */	
    public static final String ACCESS_FILENAME = "access.txt";
    public static final String AGENT_SETUP_FILENAME = "agent-setup.cfg";
    /**
     * Default config port; useConfigFile moves upward from it to the first port that can be bound.
     */
    public static final int CONFIG_PORT_VALUE = 44777;
    /**
     * With the default verbosity of 1, only trace calls of severity 1 are printed.
     */
    public static final int VERBOSITY_VALUE = 1;

    /**
     * Wrapper communication state files
     */
    public static final String WRAPPER_STATUS_FILENAME = "WrapperStatus.log";
    /**
     * restartTornadoService goes through the service wrapper only when the first line of the
     * wrapper status file equals this text exactly.
     */
    public static final String WRAPPER_STARTED_STATUS = "STARTED";
    
	/**
	 * Class constructor
	 */
	public Tornado(){
		m_agentPropertiesChanged = false;

		// agent connection status file
		File f = new File(AGENT_STATUS_FOLDERNAME);
		// The folder must exist before BootState is given a file path inside it; mkdirs does
		// nothing if the folder is already there.
		f.mkdirs();
		m_state = new BootState(AGENT_STATUS_FOLDERNAME + File.separatorChar + AGENT_STATUS_FILENAME);
	}
	
	/**
	 * Runs one login exchange on an already-open connection and returns the peer's credentials
	 * with the resulting error. The direction decides the order: when this agent dials out (and
	 * the connection is not the config server), it speaks first. Otherwise it reads the peer's
	 * login first and answers with its own.
	 */
	public ServerCredentials authenticate(DataOutputStream dos, 
										  DataInputStream dis, 
							              long connectionid, 
							              boolean isConfigServer){
		ServerCredentials cred = null;
				
		// We shared default credentials only in the Server acting as a Client case
		if (initConnection() && !isConfigServer) 
			sendCredentials(dos, connectionid);
		
		// In outbound mode this is the server's reply to our login; otherwise it is the peer's own
		// Login, which receiveServerCredentials has already checked against the ACL.
		cred = receiveServerCredentials(dis);

		if (cred != null) {
			// Listener and config-server connections answer an accepted peer login with this
			// agent's credentials and read one more reply. That reply's error replaces cred's, so
			// a server-side refusal such as an unlicensed agent overrides a login that was
			// accepted locally.
			if (!initConnection() || isConfigServer) {
				if (cred.getError() == ServerCredentials.Error.OK){
					if (sendCredentials(dos, connectionid)) {
						ServerCredentials license = receiveServerCredentials(dis);		
						// A connection that drops here ends the login as one that sent nothing
						if (license == null)
							return null;
						cred.setError(license.getError());
					}
				}
			}
			
			// Each case below moves the agent's BootState, except on the config server, whose
			// logins never alter the agent's state.
			trace(5, "Tornado::authenticate credError = " + cred.getError());
			// Trigger state changes
			switch (cred.getError()){
				case OK:
					if (!isConfigServer)
						m_state.authenticated();
					break;
				case UNLICENSED:
					if (!isConfigServer)
						m_state.noLicenseAvailable();
					break;
				// The only outcome that writes back to the peer: a LoginFailed command carrying
				// this agent's identity is sent even on the config server.
				case AGENT_PASSWORD_MISMATCH:
					sendLoginFailed(dos, connectionid);
					if (!isConfigServer) 
						m_state.invalidAgentCredentials();
					break;
				case SERVER_PASSWORD_MISMATCH:
					if (!isConfigServer)
						m_state.invalidServerCredentials();
					break;
				case CONNECT_DIR_MISMATCH:
					if (!isConfigServer)
						m_state.bothSidesConnecting();
					break;
				case USER_ACTIVATION_REQUIRED:
					if (!isConfigServer)
						m_state.userActivationRequired();
					break;
				default:
					break;
			}
		}

		// Null only when no command could be read; otherwise the result carries the server ID and
		// the final error.
		return cred;
	}
	
	/**
	 * The time stored here lets sleep() tell a long-lived connection (reset the backoff) from one
	 * that dropped quickly (keep doubling).
	 */
	public void connectionEstablished(){
		m_lastConnectionTime = System.currentTimeMillis();
	}
	
	/**
	 * Bookkeeping for a dropped connection: it lowers the active-connection count and, in outbound
	 * mode, reconnects after a backoff. In listening mode it stops the client instead.
	 */
	public void connectionLost(boolean needReconnection) {
		println("******** Connection Lost ********");

		// A counter below 1 means no connection is being tracked. A second loss report after the
		// count reached 0 is therefore ignored, which keeps the count from going negative.
		if (1>m_counter.get()){
			println("*********** No active connections: Ignore *****************");
			return;
		}
		
		m_counter.decrementAndGet();
		// Reconnection happens only when the agent dials out and the caller asked for it. The
		// backoff in sleep() runs first, then the shared client's connect loop dials again.
		if (m_agentSetup.getInitConnection() && needReconnection) {
			sleep();
			if(m_client!=null)	{
				trace(5,"Tornado.java   connectionLost Calling client connect");							
				m_client.connect();
			}
		}
		
		// Stop client if not in initConnection mode
		if (!initConnection() && needReconnection) 
			if (m_client != null)
				m_client.stop();
	}
	
	/**
	 * True means this agent dials out to the server; false means it listens for the server to
	 * connect.
	 */
	public boolean initConnection(){
		return m_agentSetup.getInitConnection();
	}
	
	/**
	 * All console output in this file goes through this single static stream.
	 */
	public static void println(String x) {
		m_out.println(x);
	}
	
	/**
	 * Prepares the agent before execute. Order matters: the jar class loader comes first, then
	 * startup settings, then the install file and ACL, then the install ID, the command processor
	 * and the change queue.
	 */
	public void initialize(EasyProperties startupCfg, ClassLoader cl, boolean logStdOut, boolean logStdErr){
		Security.main(new String[]{"ia"});
		m_jarClassLoader = new JarClassLoader(cl);
		Thread t = Thread.currentThread();
		// Classes loaded later on this thread resolve through the jar loader; listener threads are
		// given the same loader in acceptConnections.
		t.setContextClassLoader(m_jarClassLoader);
		// Must precede readInstallFile, because it sets m_installFile and m_sACLFile, which that
		// method reads.
		useConfigFile(startupCfg);
		readInstallFile();				
		// Reads and may write m_startupCfg, so it has to follow useConfigFile.
		m_installID = generateInstallID();
		m_shuttingDownTornado = false;
		m_logStdErr = logStdErr;
		m_logStdOut = logStdOut;		
		m_cmdP = new CommandProcessor(this);		
		// Holds at most 10 pending change sets. Until initialize runs, getAgentCfgChangesQueue
		// returns null.
		s_updateAgentConfigQueue = new LinkedBlockingQueue<EasyProperties>(10);
	}

	/**
	 * Reads the startup values, falling back to the class defaults for missing keys, and resolves
	 * the config port. It then writes the resolved values back into the startup configuration and
	 * saves it to disk.
	 */
	private void useConfigFile(EasyProperties startupCfg){
		m_startupCfg = startupCfg;
		m_verbosity = startupCfg.getIntValue(VERBOSITY_KEY, Tornado.VERBOSITY_VALUE);
		m_sACLFile = startupCfg.getStringValue(ACL_KEY,ACCESS_FILENAME);
		m_installFile = startupCfg.getStringValue(INSTALL_SETUP_FILE_KEY, AGENT_SETUP_FILENAME);
		m_configPort = startupCfg.getIntValue(CONFIG_PORT_KEY, CONFIG_PORT_VALUE);
		// Example: if 44777 cannot be bound but 44778 can, the config port becomes 44778.
		m_configPort = getFreePort(m_configPort);
		// Writing the values back means the saved file shows the port actually chosen and the
		// defaults that were used.
		updateCfgDB();
		saveConfigFile();
	}
	
	private void readInstallFile(){
		m_agentSetup = new AgentSetup(m_installFile);

		try {
			// Defaults are set before load, so any key missing from the file keeps its default; if
			// the file is missing, only the defaults remain.
			m_agentSetup.setDefaultValues();
			m_agentSetup.load();
		} catch (FileNotFoundException e) {
			trace(2,m_installFile + " not found. Creating default one [" +
					e.getLocalizedMessage()+"]");
		}
		
		// Store the settings, creating the file with defaults if needed
		try {
			// Runs even after FileNotFoundException, which is how a missing setup file gets
			// created with default values.
			m_agentSetup.store();
		} catch (IOException e1) {
			trace(1,"Could not store setup file " +	m_installFile + ": " + e1.getLocalizedMessage());
		}
		
		// On every start, the current agent password is written into the ACL Credentials section
		// and the ACL file is saved.
		addPasswordToACL(m_agentSetup.getPassword());
		storeACLs();
	}

	/**
	 * Resolves this machine's address once and caches it in a static field for the rest of the
	 * process. Later changes to the hostname property or to the network interfaces are not seen.
	 */
	public static InetAddress getLocalHost() throws UnknownHostException{
		if (null == s_localHost){
			InetAddress address = null;
			try{
				// When the java.rmi.server.hostname property is set, its value is resolved in
				// place of the system host name.
				String localHost = System.getProperty("java.rmi.server.hostname");
				if (null != localHost)
					address = InetAddress.getByName(localHost);
				else
					address = InetAddress.getLocalHost();
				
				// A loopback answer is replaced by the first non-loopback IPv4 address if one is
				// found; otherwise the loopback address is kept.
				if (address.isLoopbackAddress()){
					InetAddress addr = null;
					try {
			    		addr = getLocalAddressIPV4();
					} catch (SocketException e){}
					if (null != addr)
						address = addr;
				}
			} catch (UnknownHostException uhe){
				// If name lookup fails, the interface scan is tried; the original exception is
				// rethrown only when the scan also yields nothing.
				try {
					address = getLocalAddressIPV4();
				} catch (SocketException e){}
				if (null == address)
					throw uhe;
			}
			s_localHost = address;
		}
		return s_localHost;
	}
	
	/**
	 * Parses command text into a PropertyDB. A parse or read failure prints a stack trace and
	 * returns null.
	 */
	public static PropertyDB createCmdObj(String cmd){
		StringReader sr = new StringReader(cmd);
		try {
			return new PropertyDB(sr);
		} catch (DBParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/*
	 ***********************************
	 *     TornadoIF Implementation    *
	 ***********************************
	 */
	public int getVerbosity() {return m_verbosity;}

	@Override
	public void trace(int severity, String msg) {
		if (m_verbosity >= severity) println(msg);
	}

	/**
	 * Main loop of the agent; it returns the exit code once no further pass is needed.
	 */
	public int execute(){
		println("Tornado::execute running!!\nStartupCfg="+m_startupCfg.toString());
		
		// Config server should be up and running regardless of the connection type
		if (m_configServer == null){
			// Created once and started with acceptConnections(false), so it runs in the background
			// through every pass and across direction changes.
			m_configServer = new TornadoServerSocket(m_configPort, 0, CONFIG_IP_ADDRESSES_KEY, true);
			m_configServer.acceptConnections(false);
		}
		
		do{
			m_state.boot();
			// Cleared at the start of each pass. Only updateRequest sets it again, so a pass that
			// ends without an update ends execute.
			m_agentPropertiesChanged = false;
			if (m_agentSetup.getInitConnection()) {
				if (m_client == null)
					m_client = new TornadoClientSocket(0, true, m_agentSetup.getEncryption());
				
				println("[Tornado::execute] We are initiating the connection!");
				// Needed because the client object is reused and a previous pass or stop() may
				// have left its stop flag set.
				m_client.setStop(false);//Set flag that we do not want to stop the client automatically
				m_client.connect();
				// Blocks only if connect() left the client connected; it then waits until the
				// client's stop() signals.
				m_client.waitForTerminate();
			} else{
				if (m_server == null){
					// The listener object is created once and reused; later passes only apply the
					// current protocol, and the port is updated by updateRequest.
					m_server = new TornadoServerSocket(m_agentSetup.getPort(), m_agentSetup.getEncryption());					
				} else
					setServerProtocol(m_agentSetup.getEncryption());
				
				// Waits for the previous pass's listener thread to close its socket before a new
				// thread binds the same object's port. On the first pass m_closed is still true,
				// so this returns at once.
				waitForServerToRestart();
				
				println("[Tornado::execute] We are waiting for connections!");
				m_server.setStop(false); //Set flag that we do not want to stop the server automatically
				// Blocks until the listener's run loop ends and signals its event.
				m_server.acceptConnections(true);
			}		
			println("[Tornado::execute] Tornado Settings tracker = " + m_agentPropertiesChanged);
		} while (m_agentPropertiesChanged && !m_shuttingDownTornado);

		switch (m_agentSetup.getEncryption()){
			case 0:
				println("[Tornado] TornadoServerSocket is shutdown. Terminating now!");
				break;
			case 1:
				println("[Tornado] TornadoSSLServerSocket is shutdown. Terminating now!");
			default:
				break;
		}
		// Marks the state as stopped whether the loop ended through a shutdown or because no
		// update arrived.
		m_state.frameworkStopped();
		// Set by shutdownRequest; it stays 0 if execute ends without a shutdown request.
		return m_exitCode;
	}

	/**
	 * Dials a one-off outbound connection with the given ID and no reconnect on error. connect()
	 * loops only while InitConnection is true, so in listening mode no attempt is made.
	 */
	public void openTCPConnection(long id) {
		TornadoClientSocket clientSocket = new TornadoClientSocket(id, false, m_agentSetup.getEncryption());
		clientSocket.connect();
	}

	public void shutdown() {
		trace(5, "Tornado::shutdown entered");		
		// Each container is shut down and removed while the table lock is held. Removal goes
		// through the iterator so the walk over the key set stays valid.
		synchronized (m_tContainers){
			Set<String> s = m_tContainers.keySet();
			Iterator<String> i = s.iterator();
			while (i.hasNext()) {	
				TornadoContainerIF tc = m_tContainers.get(i.next());
				tc.shutdown();
				i.remove();
			}
		}
	}
	
	/**
	 * Records the exit code that execute will return, then stops every socket this object owns.
	 */
	private void shutdownRequest(int exitCode){
		m_exitCode = exitCode;
		println("[Tornado::shutdownRequest] ExitCode=" + exitCode );
		if (m_server != null){
			switch(m_agentSetup.getEncryption()){
				case 0:
					println("[Tornado] Requesting server socket handler to shutdown");
					break;
				case 1:
					println("[Tornado] Requesting SSL server socket handler to shutdown");
					break;
			}
			// stop() also makes a connection to the listener's own port, so that a thread blocked
			// in accept() wakes up and sees the stop flag.
			m_server.stop();
		}
		
		if (m_client != null)
			m_client.stop();
		
		if (m_configServer != null)
			m_configServer.stop();
	}
	
	/**
	 * Restarts the agent through the service wrapper when the wrapper reports it has started; in
	 * every other case it falls back to stopping all sockets with exit code 0.
	 */
	public void restartTornadoService(){	
		trace(5, "Tornado::restartTornadoService entered, m_shuttingDownTornado = " + m_shuttingDownTornado);
		// Only the first call consults the wrapper status file; any later call goes straight to
		// shutdownRequest.
		if (!m_shuttingDownTornado) {
			// Setting this flag also makes execute's loop end after its current pass.
			m_shuttingDownTornado = true;
			File statusLog = new File(Tornado.AGENT_STATUS_FOLDERNAME + 
									  File.separatorChar + 
									  Tornado.WRAPPER_STATUS_FILENAME);		
			
			if (statusLog.exists()){
				try {
					BufferedReader statusReader = new BufferedReader(new FileReader(statusLog));
					String status = null;
					status = statusReader.readLine();
					statusReader.close();
					if (status != null && status.equals(Tornado.WRAPPER_STARTED_STATUS)){
						try{
							WrapperManager.restart();
						} catch (NoClassDefFoundError ncdfe){
							println("[Tornado::restartTornadoService] Unable to find tornado service wrapper, calling shutdownRequest(0)");
							shutdownRequest(0);
						} catch (Exception ex){
							println("[Tornado::restartTornadoService] Error restarting tornado service wrapper:\n" + ex.getMessage());
							shutdownRequest(0);
						}
					} else{
						shutdownRequest(0);
					}
				} catch (FileNotFoundException fnfe){
					println("[Tornado::restartTornadoService] Error wrapper status file not found:\n" + fnfe.getMessage());
					shutdownRequest(0);
				} catch (IOException ioe){
					println("[Tornado::restartTornadoService] Error reading wrapper status:\n" + ioe.getMessage());
					shutdownRequest(0);
				}
			} else {
				shutdownRequest(0);
			}
		} else{
			shutdownRequest(0);
		}
		
		// The state returns to boot on every path, including after a restart request has been
		// made.
		m_state.boot();
	}

	/**
	 * Removes whatever container is registered under tc's server ID and reports whether an entry
	 * existed.
	 */
	public boolean removeContainer(TornadoContainerIF tc) {
		TornadoContainerIF rtc;
		boolean removed = false;

		String serverID = tc.getServerID();
		rtc = m_tContainers.remove(serverID);
		removed = (rtc!=null);
		
		return removed;		
	}
	
	/**
	 * IDM agents all share one working folder; other agent types use the server ID as the folder
	 * name. Example: server ID "S1" gives "S1" unless the agent type is IDM, which gives "agent".
	 */
	public String getWorkingFolder(String serverID){
		String workingFolder = serverID;
		if (getAgentType().equals("IDM"))
			workingFolder = Tornado.IDM_WORKING_FOLDER;

		return workingFolder;
	}
	
	/**
	 * Returns the container for a server ID, optionally creating it. Creation and lookup run under
	 * the table lock, so two callers cannot create two containers for the same ID.
	 */
	public TornadoContainerIF getContainer(String serverID, boolean create) {
		String workingFolder = getWorkingFolder(serverID);
		TornadoContainerIF tc = null;
		synchronized (m_tContainers) {
			tc = m_tContainers.get(serverID);

			// Without the create flag, an unknown server ID yields null.
			if (tc == null && create) {
				println("[Tornado.getContainer]Creating container for serverID = "
					+ serverID);

				// Create and use classLoader on this environment
				JarClassLoader jarLoader = new JarClassLoader(
					m_jarClassLoader);
				Thread t = Thread.currentThread();
				t.setContextClassLoader(jarLoader);

				// Jars are resolved under the working folder's lib directory; a missing jar is
				// logged and skipped.
				loadupJars("jcore.jar", workingFolder + "/lib", jarLoader);
				loadupJars("tornadocontainer.jar", workingFolder + "/lib", jarLoader);

				Class c = null;
				String sClassName = "com.hp.nis.tornado.container.TornadoContainer";
				try {
					c = jarLoader.loadClass(sClassName, true);
				} catch (ClassCircularityError cce) {
					println("\tClassCircularityError loading component class: "
						+ sClassName);
					c = null;
				} catch (ClassNotFoundException cnfe1) {
					println("\tClass not found in jar. Classname="
						+ sClassName);
					c = null;
				}

				if (c != null){
					try {
						// The container class needs a public no-argument constructor. The
						// container is put into the table only after initialize returns without
						// throwing.
						tc = (TornadoContainerIF) c.newInstance();
						tc.initialize(serverID, this, workingFolder, jarLoader);
						m_tContainers.put(serverID, tc);
					} catch (Exception e) {
						println("\tException creating a newInstance. Classname="
							+ sClassName);
						e.printStackTrace();
					} catch (Error e) {
						println("\tException creating a newInstance. Classname="
							+ sClassName);
						e.printStackTrace();
					}
				}
			}
		}
		
		// Null if the class could not be loaded, creation failed before assignment, or create was
		// false for an unknown ID.
		return tc;
	}
	
	public String getInstallID(){
		return m_installID;
	}

	/*
	 ***********************************
	        Static methods   	   
	 ***********************************
	 */

	public static void loadupJars(String sJars, String sDir,JarClassLoader jl) {
		StringTokenizer parser = new StringTokenizer(sJars, ", ");
		while (parser.hasMoreTokens()){
			String sJarName = parser.nextToken();
			String sPathName = sDir + File.separatorChar + sJarName.trim();
			File file = new File(sPathName);
			if (file.exists())
				jl.loadupJar(file);
			else
				println("[TornadoBoot] Unable to find Jar=" + sPathName + " while loading jars");
		}
	}
	
	/*
	 ***********************************
	 *        Friend Methods           *
	 ***********************************
	 */

	public void updateRequest(EasyProperties agentChanges, boolean requestFromServer) {
		trace(1, "Tornado::updateRequest entered - ServerReq = " + requestFromServer);

		// restart has to be an action and not a state!!
		boolean restart = agentChanges.getBooleanValue("Restart", false);
		// Captured before the update so that a switch between dialing out and listening can be
		// detected afterwards.
		boolean initConnectionBefore = m_agentSetup.getInitConnection(); 
		// Removed before the change set is queued, so consumers of the queue do not receive the
		// one-off restart action.
		agentChanges.removeKey("Restart");	
		// Makes execute run another pass once the current listener or client returns.
		m_agentPropertiesChanged = true;
		
		// Update and store the local settings
		boolean reboot = updateLocalVariables(agentChanges);
		
		if (!requestFromServer){
			trace(1, "[Tornado::updateRequest] queuing agentChanges ");
			try{
				// put waits while 10 change sets are already pending; any exception is ignored.
				s_updateAgentConfigQueue.put(agentChanges);
			} catch (Exception ex){ }
			
			// Sleep 3 seconds
			try {
				Thread.sleep(3000);
			} catch (Exception ex){ /* Ignore interrupted exceptions */ }
		}
		
		// Tornado may have changed initConnection when updateLocalVariables was called
		boolean initConnectionAfter = m_agentSetup.getInitConnection(); 
		
		// Check if we need to close the instance opened as a listener 
		if (restart || (initConnectionAfter != initConnectionBefore))
			stopTyphoonListener();
		
		// Update server port in case it changed
		setServerPort(m_agentSetup.getPort());
		
		// Update protocol
		setServerProtocol(m_agentSetup.getEncryption());
		// The client only stores the protocol; it is used on the next connect attempt.
		setClientProtocol(m_agentSetup.getEncryption());
		
		// Detect if we need to reconnect as a client!
		if (restart || (initConnectionAfter != initConnectionBefore))
			closeConnections();
		
		// Only local requests can trigger a service restart, and only when updateLocalVariables
		// reported that the server address changed.
		if (reboot && !requestFromServer)
			restartTornadoService();
	}	

	/**
	 * Queue filled by local updateRequest calls; it is null until initialize runs.
	 */
	public static LinkedBlockingQueue<EasyProperties> getAgentCfgChangesQueue() { return s_updateAgentConfigQueue;}

	protected void closeConnections(){
		m_cmdP.closeConnections();
	}
		
    /**
     * Decides whether a connecting server may proceed. The later check admits any server whenever
     * the agent is not connected. Example: with stored ID "S1" and new ID "S2", the result is
     * false while connected and true while disconnected.
     */
    boolean allowNewConnectionFrom (String serverID){
    	boolean allow = false;
    	String storedServerID = getServerID();
    	
    	// We allow the connection if
    	// a) we don't have a serverID yet
    	// b) the serverID corresponds to the serverID that we have or
    	// c) new server is TornadoBoot or Tornado
    	allow =  storedServerID == null ||
    			 storedServerID.equals("") ||
    			 storedServerID.equals(serverID) ||
    			 serverID.toLowerCase().equals("tornadoboot") ||
    			 serverID.toLowerCase().equals("tornado");
    	
    	boolean connected = isConnected();
    	println("allow server ID " + serverID + " " + allow );
    	println("isConnected     " + storedServerID + " " + connected );
    	
    	allow = allow || !connected;
    	 
    	return allow;
    }

    /**
     * Stores a new server ID unless it is one of the two reserved names (compared ignoring case).
     * Returns true when the ID changes while the framework is running, which callers treat as a
     * reboot signal.
     */
    synchronized boolean setServerID (String serverID){
    	boolean restart = false;
    	String oldServerID = getServerID();
    	if (!serverID.equalsIgnoreCase("tornado") &&
    		!serverID.equalsIgnoreCase("tornadoboot") ){
        	// Check if we need to reboot agent
        	if (!oldServerID.equals(serverID) && isFrameworkRunning()){
        		println("We are switching servers... Reboot");
        		restart = true;
        	}
        	
        	m_agentSetup.setServerID(serverID); 
        	
        	// Store the serverID 
        	try {
    			// Stored immediately so the new ID survives a restart; a failed store is only
    			// logged.
    			m_agentSetup.store();
    		} catch (Exception e) {
    			trace(1,"Could not store setup file "+e.getLocalizedMessage());    			
    		}
    	}
    	return restart;
    }
	
	public String getServerID(){
		return m_agentSetup.getServerID();		
	}
	
	public String getAgentType(){
		return m_agentSetup.getAgentType();
	}

	@Override
	public String getErrorState(){
		return m_state.getErrorState();
	}
	
	public void setStateDownloadStarted(){
		m_state.downloadStarted();
	}
	
	public void setStateDownloadDone(){
		m_state.downloadDone();
	}
	
	public void setStateStartingFramework(){
		m_state.startFramework();
	}
	
	public void setStateFrameworkStarted(){
		m_state.frameworkStarted();
	}
	
	public void setStateConnectionLost(){
		m_state.connectionLost();
	}
	
	public void setStateXportConnected(){
		m_state.xportConnected();
	}
	
	public void setStateNetworkError(){
		m_state.networkError();
	}
	
	/**
	 * Depends on the declaration order of BootState.ExecutionState: any state at or after
	 * Synchronizing counts as connected, except Running_but_disconnected.
	 */
	public boolean isConnected(){
		boolean isConnected = false;
		
		BootState.ExecutionState state = m_state.getState();
		if (state != BootState.ExecutionState.Running_but_disconnected &&
			state.ordinal() >= BootState.ExecutionState.Synchronizing.ordinal()){
			isConnected = true;
		}
		
		return isConnected;
	}
	
	
	/**
	 * True in both running states, whether or not the framework is currently connected.
	 */
	public boolean isFrameworkRunning(){
		boolean isRunning = false;
		
		BootState.ExecutionState state = m_state.getState();
		isRunning = state.equals(BootState.ExecutionState.Running) ||
					state.equals(BootState.ExecutionState.Running_but_disconnected);
	
		println("Is Framework running " + isRunning);
		
		return isRunning;
	}
	
	/**
	 * Scans non-loopback interfaces for an IPv4 address. When java.rmi.server.hostname is set, it
	 * keeps scanning for an address whose text equals that value exactly.
	 */
	public static InetAddress getLocalAddressIPV4() throws SocketException {
		String localHost = System.getProperty("java.rmi.server.hostname");
		InetAddress address = null;
		boolean bContinue = true;

		for (Enumeration<NetworkInterface> interfaces = NetworkInterface
			.getNetworkInterfaces(); interfaces.hasMoreElements()
			&& bContinue;) {
			NetworkInterface ni = interfaces.nextElement();
			if (!ni.isLoopback()) {
				for (Enumeration<InetAddress> addresses = ni
					.getInetAddresses(); addresses.hasMoreElements();) {
					InetAddress tmpAddress = addresses.nextElement();
					if (tmpAddress instanceof Inet4Address) {
						// Assigned before the hostname check, so if the property is set and
						// nothing matches, the last IPv4 address examined is returned. The result
						// is null only when no non-loopback IPv4 address exists.
						address = tmpAddress;
						if (null != localHost) {
							if (!address.getHostAddress().equals(localHost))
								continue;
						}
						bContinue = false;
						break;
					}
				}
			}
		}
		return address;
	}	
	public boolean logStdErr() {
		return m_logStdErr;
	}
	public boolean logStdOut() {
		return m_logStdOut;
	}
	
	/**
	 * Polls the listener's closed flag every 5 ms until the previous listener thread has closed
	 * its socket.
	 */
	private void waitForServerToRestart(){
		while (!m_server.isClosed()){
			try {
				trace(5, "[Tornado::waitingForServerToRestart] Waiting for server to restart!");
				Thread.sleep(5);
			} catch (InterruptedException ie){
				ie.printStackTrace();
			}
		}
	}
	
	/**
	 * Stops the listener only when it exists and is still open. updateRequest calls this before
	 * setServerPort, so stop() connects to the port the listener is actually bound to and can wake
	 * its accept().
	 */
	private void stopTyphoonListener(){
		if (m_server != null && !m_server.isClosed()){
			m_server.stop();
			trace(5, "[Tornado::stopTyphoonListener] Tornado server socket was closed!");
		}
	}
	
	/**
	 * Only updates the stored port; the new value takes effect the next time the listener thread
	 * creates its socket.
	 */
	private void setServerPort(int port){
		if (m_server != null){
			m_server.setPort(port);
			trace(5, "[Tornado::setServerPort] Set server port to " + port);
		}
	}
	
	/**
	 * Protocol 0 gives a plain socket and 1 an SSL socket; the value is read when the next server
	 * socket is created.
	 */
	private void setServerProtocol(int protocol){
		if (m_server != null){
			m_server.setProtocol(protocol);
			trace(5, "[Tornado::setServerProtocol] Set server protocol to " + protocol);
		}
	}
	
	/**
	 * The client treats any value other than 0 as SSL.
	 */
	private void setClientProtocol(int protocol){
		if (m_client != null){
			m_client.setProtocol(protocol);
			trace(5, "[Tornado::setClientProtocol] Set client protocol to " + protocol);
		}
	}
	
	// Applies the changes to the agent setup and stores it; returns true if the agent must reboot
	private boolean updateLocalVariables(EasyProperties agentChanges){
		boolean rebootAgent = false;
		String agentType = agentChanges.getStringValue("AgentType", m_agentSetup.getAgentType());
		String agentSubType = agentChanges.getStringValue("AgentSubType", m_agentSetup.getAgentSubType());
		String agentName = agentChanges.getStringValue("Name", m_agentSetup.getAgentName());
		String agentDescription = agentChanges.getStringValue("Description", m_agentSetup.getAgentDescription());
		// A null password or encryption type means "leave unchanged"; these two are not defaulted
		// to current values.
		String password = agentChanges.getStringValue("Password", null);
		boolean initConnection = agentChanges.getBooleanValue("InitConnection", m_agentSetup.getInitConnection());
		int port = agentChanges.getIntValue("Port", m_agentSetup.getPort());
		String sServerIP = agentChanges.getStringValue("ServerIP", m_agentSetup.getServerIP());
		String serverPWD = agentChanges.getStringValue("ServerPassword", m_agentSetup.getServerPWD());
		int iServerPort = agentChanges.getIntValue("ServerPort", m_agentSetup.getServerPort());
		String encryp = agentChanges.getStringValue("EncryptionType", null);
		
		// A reboot is requested only when the server IP changes while the agent dials out and the
		// framework is running.
		if (!sServerIP.equals(m_agentSetup.getServerIP()) && initConnection && isFrameworkRunning()){
			println("[updateLocalVariables] Server IP changed " + m_agentSetup.getServerIP() + "===>" + sServerIP +
					": reboot agent ");
			rebootAgent = true;
		}
		
		m_agentSetup.setAgentType(agentType);
		m_agentSetup.setAgentSubType(agentSubType);
		m_agentSetup.setAgentName(agentName);
		m_agentSetup.setAgentDescription(agentDescription);
		m_agentSetup.setInitConnection(initConnection);
		m_agentSetup.setPort(port);
		m_agentSetup.setServerIP(sServerIP);
		m_agentSetup.setServerPWD(serverPWD);
		m_agentSetup.setServerPort(iServerPort);
		
		try {
			if (encryp != null)
				m_agentSetup.setEncryption(encryp);
		} catch (IllegalArgumentException e){
			// An unrecognised encryption type is logged, and the remaining settings are still
			// stored.
			trace(5, "Unable to set the encryption type: " + e.getLocalizedMessage());
		}
		
		// A new agent password is also written to the ACL's Typhoon entry and saved, so server
		// logins are checked against it.
		if (password != null){
			m_agentSetup.setPassword(password);
			addPasswordToACL(password);
			storeACLs();
		}
		
		try {
			m_agentSetup.store();
		} catch (IOException e) {
			trace(1, "Could not store setup file " + e.getLocalizedMessage());
		}
		
		trace(5, "[Tornado::updateLocalVariables] Local variables update succesful!");
		return rebootAgent;
	}
	
	/**
	 * Sends the server login and password from the install settings, together with this agent's
	 * identity fields. Returns false if the write failed.
	 */
	private boolean sendCredentials(DataOutputStream dos, long connectionid){
		PropertyDB dbCmd = new PropertyDB("Login");
		dbCmd.setString(null, "Login", m_agentSetup.getServerLogin());
		dbCmd.setString(null, "Password", m_agentSetup.getServerPWD());
		addDefaultDataToLogin(dbCmd, connectionid);
		return sendCommand(dbCmd, dos);
	}
	
	/**
	 * Identity fields shared by Login and LoginFailed commands so the peer can tell which agent
	 * and connection the message concerns.
	 */
	private void addDefaultDataToLogin(PropertyDB dbCmd, long connectionid){
		dbCmd.setString(null, "InstallID", getInstallID());
		dbCmd.setLong(null, "ConnectionID", connectionid);
		dbCmd.setString(null, "AgentType", m_agentSetup.getAgentType());
		dbCmd.setString(null, "AgentSubType", m_agentSetup.getAgentSubType());
		dbCmd.setString(null, "Name", m_agentSetup.getAgentName());
		dbCmd.setString(null, "Description", m_agentSetup.getAgentDescription());
		dbCmd.setInteger(null, "Port", m_agentSetup.getPort());
	}
	
	private boolean sendLoginFailed(DataOutputStream dos, long connectionid){
		PropertyDB dbCmd = new PropertyDB("LoginFailed");
		addDefaultDataToLogin(dbCmd, connectionid);
		return sendCommand(dbCmd, dos);
	}
	
	/**
	 * Reads one command and turns it into credentials. It returns null when nothing was read; if
	 * the text does not parse, it returns credentials with no fields set here.
	 */
	private ServerCredentials receiveServerCredentials(DataInputStream dis){
		ServerCredentials cred = null;
		String sReply = receiveCommand(dis);
		if (sReply != null){
			cred = new ServerCredentials();
			PropertyDB dbReply = createCmdObj(sReply);
			if (dbReply != null){
				// "None" stands in when the reply carries no server ID.
				cred.setServerID(dbReply.getString(null, "ServerID", "None"));
				String dbName = dbReply.getDBName();
				if (dbName.equalsIgnoreCase("Login")){
					cred.setLogin(dbReply.getString(null, "Login", "None"));
					cred.setPassword(dbReply.getString(null, "Password", "None"));
					// A Login from the peer is checked against the local ACL credentials; a failed
					// check is marked as an agent password mismatch.
					boolean loggedin = authenticateServer(cred.getLogin(), cred.getPassword());
					if (!loggedin)
						cred.setError(ServerCredentials.Error.AGENT_PASSWORD_MISMATCH);
				} else if (dbName.equalsIgnoreCase("LoginFailed")){
					String cause = dbReply.getString(null, "Cause", null);
					trace(5, "Credential failure = " + cause);
					// Causes are compared ignoring case; any cause not listed here is treated as
					// an agent password mismatch.
					if (cause.equalsIgnoreCase("No License Available"))
						cred.setError(ServerCredentials.Error.UNLICENSED);
					else if (cause.equalsIgnoreCase("Not Configured"))
						cred.setError(ServerCredentials.Error.USER_ACTIVATION_REQUIRED);
					else if (cause.equalsIgnoreCase("Server password mismatch"))
						cred.setError(ServerCredentials.Error.SERVER_PASSWORD_MISMATCH);
					else if (cause.equalsIgnoreCase("Agent password mismatch"))
						cred.setError(ServerCredentials.Error.AGENT_PASSWORD_MISMATCH);
					else if (cause.equalsIgnoreCase("Both sides connecting"))
						cred.setError(ServerCredentials.Error.CONNECT_DIR_MISMATCH);
					else
						cred.setError(ServerCredentials.Error.AGENT_PASSWORD_MISMATCH);
				}
			}
		}
		return cred;
	}
	
	/**
	 * Returns a copy made under the ACL lock, so callers are not affected when loadACLs replaces
	 * m_acl.
	 */
	private PropertyDB getACLs(){
		PropertyDB db = null;
		// The ACL file name string serves as the lock object for every method that reads, writes
		// or replaces m_acl.
		synchronized (m_sACLFile){
			db = new PropertyDB(m_acl);
		}
		return db;
	}
	
	private void storeACLs(){
		synchronized (m_sACLFile){
			try {
				m_acl.store(new File(m_sACLFile), false);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reloads the ACL from disk, then sets the Typhoon credential to the given password, encrypted
	 * when the setup asks for it. The change is made in memory only; callers follow it with
	 * storeACLs.
	 */
	private void addPasswordToACL(String pwd){
		loadACLs();
		synchronized (m_sACLFile){
			PropertyDB credentials = m_acl.getSubkeyDB("Credentials");
			if (credentials == null){
				credentials = new PropertyDB("Credentials");
				// The TornadoBoot entry is seeded only when the Credentials section is missing; an
				// existing section keeps its entries.
				credentials.setString(null, TORNADOBOOT_LOGIN, Security.encrypt("<DEFAULT_PASSWORD>", m_agentSetup.isEncryptPWD()));
				m_acl.addSubkey(credentials);
			}
			credentials.setString(null, "Typhoon", Security.encrypt(pwd, m_agentSetup.isEncryptPWD()));
		}
	}
	
	/**
	 * Reads the ACL file into a new database and replaces m_acl with it. If the file cannot be
	 * read, a default is used that allows only localhost in the IPaddresses section.
	 */
	private void loadACLs(){
		PropertyDB db = null;
		try {
			File file = new File(m_sACLFile);
			db = new PropertyDB(file);
		} catch (IOException ioe){
			// No ACL file: deny all except localhost
			db = new PropertyDB("DenyAllExcept");
			PropertyDB dbIP = new PropertyDB("IPaddresses");
			dbIP.setString(null, "localhost", "Allow");
			db.addSubkey(dbIP);
		}
		
		// "Not" is returned when there is no localhost entry, so the expansion below is skipped.
		String s = db.getString("IPaddresses", "localhost", "Not");
		if (s.equals("Allow")){
			InetAddress iaLocal = null;
			try {
				iaLocal = getLocalHost();
				String sLocalAddr = iaLocal.getHostAddress();
				String sLocalName = iaLocal.getHostName();
				// Adds this machine's own address and host name as allowed entries, because
				// checkIPaddress compares the remote socket's actual address and name, not the
				// word localhost.
				db.setString("IPaddresses", sLocalAddr, "Allow");
				db.setString("IPaddresses", sLocalName, "Allow");
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}
		
		// The config listener's section gets the same localhost expansion independently.
		s = db.getString(CONFIG_IP_ADDRESSES_KEY, "localhost", "Not");
		if (s.equals("Allow")){
			InetAddress iaLocal = null;
			try {
				iaLocal = getLocalHost();
				String sLocalAddr = iaLocal.getHostAddress();
				String sLocalName = iaLocal.getHostName();
				db.setString(CONFIG_IP_ADDRESSES_KEY, sLocalAddr, "Allow");
				db.setString(CONFIG_IP_ADDRESSES_KEY, sLocalName, "Allow");
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}
		
		synchronized (m_sACLFile){
			m_acl = db;
		}
	}
	
	/**
	 * Allows a connection when the remote address, then its host name, then a wildcard entry, then
	 * an AllAddresses entry is marked Allow (compared ignoring case). Returns false when the named
	 * section does not exist.
	 */
	private boolean checkIPaddress(Socket conn, PropertyDB acl, String addressesDBName){
		boolean bOk = false;
		PropertyDB db = acl.getSubkeyDB(addressesDBName);
		if (db != null){
			InetAddress ia = conn.getInetAddress();
			String hostAddr = ia.getHostAddress();
			String sOk = db.getString(null, hostAddr);
			Vector<String> namesV = db.getParent().getNames(addressesDBName);
			// Copy of the ACL with the Credentials section removed.
			PropertyDB aclPdb = new PropertyDB(acl);
			aclPdb.removeSubkey("Credentials");
			println("[Tornado::checkIPaddress] HostAddr=" + hostAddr);
			
			if (sOk != null && sOk.equalsIgnoreCase("Allow")){
				bOk = true;
			} else {
				String hostName = ia.getHostName();
				sOk = db.getString(null, hostName);
				bOk = (sOk != null && sOk.equalsIgnoreCase("Allow"));
			}
			
			// Check wildcard entries such as 10.0.*.*
			if (namesV != null && !bOk && namesV.size() > 0){
				int sizeNames = namesV.size();
				for (int i = 0; i < sizeNames; i++){
					int octets = 0;
					String name = namesV.get(i);
					if (name.contains("*")){
						StringTokenizer stNamePDB = new StringTokenizer(name, ".");
						StringTokenizer stName = new StringTokenizer(hostAddr, ".");
						int nOctet = stNamePDB.countTokens();
						while (stNamePDB.hasMoreTokens() && stName.hasMoreTokens()){
							String octetPDB = stNamePDB.nextToken();
							String octet = stName.nextToken();
							if (!octetPDB.equals("*") && !octetPDB.equals(octet))
								break;
							octets++;
						}
						if (octets == nOctet){
							sOk = db.getString(null, name);
							bOk = (sOk != null && sOk.equalsIgnoreCase("Allow"));
							break;
						}
					}
				}
			}
			
			if (!bOk){
				// Last fallback, consulted only when no earlier check allowed the address.
				sOk = db.getString(null, "AllAddresses");
				bOk = (sOk != null && sOk.equalsIgnoreCase("Allow"));
			}
		}
		println("[Tornado::checkIPaddress] Return value=" + bOk);
		return bOk;
	}
	
	// Exponential backoff before reconnecting
	private void sleep(){
		// Backoff for reconnects after a lost connection. If the last connection lasted under 30
		// s, the wait doubles per attempt: 1, 2, 4, 8, 16, 32, then 64 s. It stays at 64 s because
		// the cap check stops further growth.
		long timeDifference = System.currentTimeMillis() - m_lastConnectionTime;
		if (timeDifference < S_CONNECTION_THRESHOLD){
			if (m_sleepTime < S_MAX_SLEEP_TIME)
				m_sleepTime = (long) Math.pow(2.0, m_sleepCount) * 1000;
		} else {
			// A connection that lasted at least 30 s resets the backoff to 1 s.
			m_sleepCount = 0;
			m_sleepTime = 1000;
		}
		
		try {
			println("******************************************");
			println("Sleeping " + (m_sleepTime / 1000) + " seconds");
			Thread.sleep(m_sleepTime);
			// The count advances only after a completed sleep, so an interrupted wait does not
			// raise the next delay.
			m_sleepCount++;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Increments until a port can be bound, with no upper bound on the search.
	 */
	private int getFreePort(int startPort){
		while (!isPortFree(startPort))
			startPort++;
		return startPort;
	}
	
	/**
	 * A port counts as free if a ServerSocket can bind it and be closed; any exception means it is
	 * not free.
	 */
	private boolean isPortFree(int port){
		boolean success = false;
		try {
			ServerSocket s = new ServerSocket(port);
			s.close();
			success = true;
		} catch (Exception e){}
		trace(5, "Is port " + port + " free?? [" + success + "]");
		return success;
	}
	
	private void saveConfigFile(){
		// Saved only when the startup configuration was loaded from a named file.
		String filename = m_startupCfg.getFilename();
		if (filename != null){
			try {
				m_startupCfg.store(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Copies the resolved runtime values into the startup configuration so saveConfigFile persists
	 * them.
	 */
	private void updateCfgDB(){
		m_startupCfg.setIntValue(CONFIG_PORT_KEY, m_configPort);
		m_startupCfg.setIntValue(VERBOSITY_KEY, m_verbosity);
		m_startupCfg.setStringValue(INSTALL_SETUP_FILE_KEY, m_installFile);
		m_startupCfg.setStringValue(ACL_KEY, m_sACLFile);
	}
	
	private String generateInstallID(){
		String installID = m_startupCfg.getStringValue("InstallID");
		if (installID == null){
			// Used in place of an address if the local host cannot be resolved.
			String sLocalAddr = "" + System.currentTimeMillis();
			try {
				InetAddress iaLocal = getLocalHost();
				sLocalAddr = iaLocal.getHostAddress();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			installID = sLocalAddr + "x" + getRandomString(false);
			m_startupCfg.setStringValue("InstallID", installID);
			saveConfigFile();
		}
		return installID;
	}
	
	// Random 24 bit value with a checksum in the top byte
	private String getRandomString(boolean bSetbit){
		int orbit = 0;
		if (bSetbit)
			orbit = 128;
		Random r = new Random(System.currentTimeMillis());
		// Values range from 0 to 8388606, so they fit in 23 bits and b3 is at most 0x7F.
		int lockId = r.nextInt(8388607);
		// The bytes are signed, so a low byte of 0xC8 enters the checksum as -56, not 200.
		byte b1 = (byte) (lockId & 0xff);
		byte b2 = (byte) ((lockId >> 8) & 0xff);
		byte b3 = (byte) ((lockId >> 16) & 0xff);
		// Example: lockId 0x012345 gives b1 69, b2 35, b3 1, so the sum is 207 + 70 + 1 = 278.
		// Masked with 0x7f that is 22 (0x16), and the result is "16012345".
		int ckSum = b1 * 3 + b2 * 2 + b3;
		ckSum = (ckSum & 0x7f) | orbit;
		// toHexString drops leading zeros, so the string can be shorter than 8 digits.
		return Integer.toHexString((lockId & 0xffffff) | (ckSum << 24));
	}
	
	/**
	 * Writes one command and blocks for a single reply; returns null if either step throws
	 * IOException.
	 */
	private String sendCommandWaitForReply(PropertyDB cmd, DataOutputStream dos, DataInputStream dis){
		String sReply = null;
		try {
			dos.writeUTF(cmd.toString());
			sReply = dis.readUTF();
			trace(5, "[Tornado::sendCommandWaitForReply] Command=" + cmd.toString() + " \nReply=" + sReply);
		} catch (IOException ioe){
			ioe.printStackTrace();
		}
		return sReply;
	}
	
	/**
	 * Returns true once the write succeeds. A write failure sets the network-error state and
	 * returns false.
	 */
	private boolean sendCommand(PropertyDB cmd, DataOutputStream dos){
		boolean bResult = false;
		try {
			dos.writeUTF(cmd.toString());
			bResult = true;
			// Do not trace the credentials
			PropertyDB credPdb = createCmdObj(cmd.toString());
			if (credPdb.getDBName().equals("Login")){
				credPdb.removeName("Login");
				credPdb.removeName("Password");
				trace(5, "[Tornado::sendCommand] Command =" + credPdb.toString());
			} else
				trace(5, "[Tornado::sendCommand]  Command =" + cmd.toString());
		} catch (IOException ioe){
			m_state.networkError();
			ioe.printStackTrace();
		}
		return bResult;
	}
	
	/**
	 * Returns the text read, or null if the read itself failed. A later failure, such as in the
	 * trace step, sets the exception state but still returns the text.
	 */
	private String receiveCommand(DataInputStream dis){
		String sReply = null;
		try {
			sReply = dis.readUTF();
			// Do not trace the credentials
			PropertyDB credPdb = createCmdObj(sReply);
			if (credPdb.getDBName().equals("Login")){
				credPdb.removeName("Login");
				credPdb.removeName("Password");
				trace(5, "[Tornado::receiveCommand] Received Command =" + credPdb.toString());
			} else
				trace(5, "[Tornado::receiveCommand] Received Command =" + sReply);
		} catch (IOException ioe){
			m_state.networkError();
			ioe.printStackTrace();
		} catch (Exception e){
			m_state.exception();
			e.printStackTrace();
		}
		return sReply;
	}
	
	/**
	 * Reloads the ACL from disk so credentials edited in the file are used, then searches the
	 * Credentials section for the given login.
	 */
	private boolean authenticateServer(String login, String password){
		boolean bOk = false;
		trace(5, "Authenticating server connection request with received credentials");
		loadACLs();
		PropertyDB acl = getACLs();
		PropertyDB db = acl.getSubkeyDB("Credentials");
		if (db != null){
			Iterator<String> i = db.getNames(null).iterator();
			while (i.hasNext()){
				String sCredLogin = i.next();
				trace(5, "Checking against received login");
				// Logins and decrypted passwords are compared exactly, including case; the first
				// matching pair ends the search.
				if (sCredLogin.equals(login)){
					String sCredPwd = Security.decrypt(db.getString(null, sCredLogin, "xyz0"),
							m_agentSetup.isEncryptPWD());
					trace(5, "Login matched, checking against received password");
					if (sCredPwd.equals(password)){
						bOk = true;
						trace(5, "[Tornado::authenticateServer] found match!");
						break;
					}
				}
			}
		}
		return bOk;
	}
	
	/*
	 ***********************************
	 *     TornadoSocket   	           *
	 ***********************************
	 */	
	private class TornadoSocket {
		/**
		 * Event a caller waits on until the socket loop ends or stop() signals it.
		 */
		protected MtxEvent m_mtx;
		protected int m_protocol;
		/**
		 * Volatile because it is written by other threads and read by the socket's own loop.
		 */
		private volatile boolean m_bStop = false;
		
		public void setProtocol(int protocol){
			m_protocol = protocol;
		}
		
		public void setStop(boolean stop){
			 m_bStop = stop;
		}
		
		public boolean isStop(){
			return m_bStop;
		}
	
	}

	
	
	/* 
	 ***********************************
	 *       TornadoServerSocket       *
	 ***********************************
	 */	
	
	private class TornadoServerSocket extends TornadoSocket implements Runnable {
		/**
		 * The allowed-addresses name chooses which ACL section screens incoming addresses; the
		 * isConfigServer flag keeps this listener's events out of the agent's BootState.
		 */
		public TornadoServerSocket(int port, int protocol, String allowedAddressesDBName, boolean isConfigServer){ 
			m_port = port;
			m_protocol = protocol;
			setStop(false);
			m_mtx = new MtxEvent();
			m_allowedAddressesDBName = allowedAddressesDBName;
			this.isConfigServer = isConfigServer;
		}
		
		public TornadoServerSocket(int port, int protocol){
			this(port, protocol, "IPaddresses", false);
		}
		
		public TornadoServerSocket(int port, int protocol, boolean isConfigServer){
			this(port, protocol, "IPaddresses", isConfigServer);
		}

		/**
		 * Starts the accept loop on a daemon thread. With waitForTerminate true, the caller blocks
		 * until run() signals at its end.
		 */
		public void acceptConnections(boolean waitForTerminate){
			Thread t = new Thread(this);
			t.setDaemon(true);
			t.setName("ServerSocketHandler:" + m_port);
			// Command handling on this thread then resolves classes through the agent's jar
			// loader.
			t.setContextClassLoader(m_jarClassLoader);
			t.start();
			if (waitForTerminate){
				m_mtx.resetEvent();
				m_mtx.waitForSignal();
			}
		}
		
		@Override
		public void run(){
			ServerSocket server = null;
			try {
				// A protocol other than 0 or 1 leaves server null, so the thread only signals and
				// exits.
				switch(m_protocol){
				case 0:{
					println("Creating Server Socket on port " + m_port + ", WebSocket = " + isConfigServer);
					server = new ServerSocket(m_port);
					break;
				}
				case 1:{
					println("Creating SSL Server Socket on port " + m_port + ", WebSocket = " + isConfigServer);
					TornadoSSLServerSocketFactory sslServerSocketFactory = 
							new TornadoSSLServerSocketFactory();
					server = sslServerSocketFactory.createServerSocket(m_port);
				}
				}
				// Reached only after a socket is bound; waitForServerToRestart relies on this
				// flag.
				m_closed = false;

			} catch (IOException e) {
				if (!isConfigServer)
					m_state.exception();
				e.printStackTrace();
			}
			
			if (server != null){
				while (!isStop()) {
					Socket connection = null;
					try {
						println("Waiting on Accept on port " + m_port);
						connection = server.accept();
						connection.setKeepAlive(true);
						
						// Plain connections start with the HOLA header
						if (m_protocol == 0){
							DataInputStream dis = new DataInputStream(connection.getInputStream());
							int[] data = new int[4];
							for (int i = 0; i < 4; ++i){
								data[i] = dis.read();
							}
							// Any mismatch, including -1 at end of stream, closes the stream and
							// waits for the next client. This is also how stop()'s empty
							// self-connection is dropped on a plain listener.
							if (data[0] != 72 || data[1] != 79 || data[2] != 76 || data[3] != 65){
								dis.close();
								continue;
							}
						}
						// The ACL is reloaded for each connection, so edits to the access file
						// apply to the next connection without a restart.
						loadACLs();
						// stop() may have been requested while accept() was blocked; an SSL
						// self-connection from stop() is closed here.
						if (!isStop()){
							if (checkIPaddress(connection, getACLs(), m_allowedAddressesDBName)){
								// While a listening agent has not yet passed the Connecting state,
								// the address of the first accepted peer is stored as the server
								// IP.
								if (!isConfigServer() && 
									!m_agentSetup.getInitConnection() && 
									m_state.getState().compareTo(BootState.ExecutionState.Connecting) <= 0) {
									
									// Remember the address of the server connecting to us
									m_agentSetup.setServerIP(connection.getInetAddress().getHostAddress());
									m_agentSetup.store();
								}
									
								// The active-connection counter doubles as the ID for this
								// connection.
								long id = m_counter.incrementAndGet();
								println("CheckIPaddress(" + id + ") passed!");
								
								if (!isConfigServer)
									m_state.connectionEstablished();
								
								m_cmdP.handleConnection(connection, id, false, isConfigServer);
							} else{
								if (!isConfigServer)
									m_state.exception();
								connection.close();
							}
						} else
							connection.close();
						
					} catch (IOException ioe) {
						// A failure on one connection closes it and keeps the accept loop running.
						if (!isConfigServer)
							m_state.exception();						
						if (connection != null)
							try { connection.close(); } catch (IOException e) {}
						continue;
					}
				}
				
				try {
					server.close();
					trace(5, "[TornadoServerSocket::run] Server socket is closed = " + server.isClosed());
					// Set on both outcomes of close so that waitForServerToRestart cannot spin
					// forever on a close error.
					m_closed = true;
				} catch (IOException e) {
					m_closed = true;
				}
			}
			// Signalled even when no socket was created, so a caller waiting in
			// acceptConnections(true) is released.
			m_mtx.signalEvent();
		}
		
		public boolean isConfigServer(){
			return isConfigServer;
		}
		
		public boolean isClosed(){
			return m_closed;
		}
		
		/**
		 * Sets the stop flag, then connects to the listener's own port using the same protocol so
		 * that a blocked accept() returns. Connection errors are ignored.
		 */
		public void stop(){
			trace(5, "TornadoServerSocket::Stop entered");
			setStop(true);
			try{
				// Connect to ourselves to unblock accept()
				switch(m_protocol){
				case 0:{
					Socket s = new Socket("localhost", m_port);
					s.close();
					break;
				}
				case 1:{
					TornadoSSLClientSocketFactory sslClientSocketFactory = new TornadoSSLClientSocketFactory();
					Socket sslSocket = sslClientSocketFactory.createSocket("localhost", m_port);
					sslSocket.close();
				}
				}
			} catch (Exception e){}
		}
		
		/**
		 * Read by run() when the socket is created and by stop() when it connects to itself.
		 */
		public void setPort(int port){
			m_port = port;
		}
		
		private int m_port;
		/**
		 * Starts true so the first waitForServerToRestart call returns at once.
		 */
		private boolean m_closed = true;//Indicates if the server socket is closed
		private String m_allowedAddressesDBName;
		private boolean isConfigServer = false; 
	}
	
	/* 
	 ***********************************
	 *        TornadoClientSocket      *
	 ***********************************
	 */
	private class TornadoClientSocket extends TornadoSocket {
		
		/**
		 * reconnectOnError is passed through to the command processor with the connection.
		 */
		public TornadoClientSocket(long id, boolean reconnectOnError, int protocol) {
			m_mtx = new MtxEvent();
			m_id = id;
			m_reconnectOnError = reconnectOnError;
			m_protocol = protocol;
			m_connected = false;
		}
		
		/**
		 * Dials the configured server until one connection is handed to the command processor, the
		 * client is stopped, or the agent switches to listening. Failed attempts back off using
		 * local counters, independent of the ones sleep() uses.
		 */
		public void connect(){
			boolean bStop = false;
			Socket connection = null;
			long connectionTime = 0;
			long sleepTime = 1000;
			int sleepCount = 0;
			while (!isStop() && !bStop && m_agentSetup.getInitConnection()) {
				connectionTime=System.currentTimeMillis();
				
				try{
					switch(m_protocol){
					case 0:{
						println("Connecting to Server at "+ m_agentSetup.getServerIP() + ":" + m_agentSetup.getServerPort() + "  (plain text)");
						connection = new Socket(m_agentSetup.getServerIP(),
                                				m_agentSetup.getServerPort());
						break;
					}
					default:{
						println("Connecting to Server at "+ m_agentSetup.getServerIP() + ":" + m_agentSetup.getServerPort() + "  (SSL)");
						TornadoSSLClientSocketFactory sslClientSocketFactory = new TornadoSSLClientSocketFactory();
						connection = sslClientSocketFactory.createSocket(m_agentSetup.getServerIP(), 
																 		 m_agentSetup.getServerPort());
						break;
					}
					}
					// Guarded by this object's lock because waitForTerminate reads it from another
					// thread.
					synchronized(this){
						m_connected = true;
					}
					
					// Plain connections start with the HOLA header
					if (m_protocol == 0){
						DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
						int[] data = new int[] {72, 79, 76, 65};
						for (int i = 0; i < 4; ++i)
							dos.write(data[i]);
						dos.flush();
					}
					
					// The count and the connection time are updated before handing the socket off,
					// so connectionLost and sleep() see this connection.
					m_counter.incrementAndGet();
					connectionEstablished();
					m_state.connectionEstablished();
					m_cmdP.handleConnection(connection, m_id, m_reconnectOnError, false);
					// One handed-off connection ends the dialing loop.
					bStop = true;
				} catch (IOException ioe) {
					m_state.exception();
					synchronized (this) {
						m_connected = false;
					}
					println(ioe.getLocalizedMessage());
					if (!isStop()) {
						println("Couldn't connect retrying... ");
					}
				} catch (Exception e){
					m_state.exception();
					synchronized (this) {
						m_connected = false;
					}
					e.printStackTrace();
				}
				
				// Verify if we need to sleep before making another connection attempt
				// This part should only be reached when an exception in the connection attempt
				// occurred
				if (!isStop() && !bStop) {
					long timeDifference = System.currentTimeMillis()
							- connectionTime;
	
					// Failed attempts usually return quickly, so the wait grows 1, 2, 4 and so on
					// up to 64 s, then stays at 64 s.
					if (timeDifference < S_CONNECTION_THRESHOLD) {
						if (sleepTime < S_MAX_SLEEP_TIME)
							sleepTime = (long) (Math.pow(2.0, sleepCount) * 1000);
					} else {
						// An attempt that took at least 30 s before failing resets the wait to 1
						// s.
						sleepCount = 0;
						sleepTime = 1000;
					}
	
					try {
						println("Sleeping " + (sleepTime / 1000) + " seconds");
						Thread.sleep(sleepTime);
						sleepCount++;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		/**
		 * The flag ends the connect loop at its next check, and the signal releases a thread
		 * blocked in waitForTerminate.
		 */
		public void stop(){
			setStop(true);
			m_mtx.signalEvent();
		}
		
		/**
		 * Returns at once when the last connect attempt did not connect.
		 */
		public void waitForTerminate(){
			println("--> waitForTerminate");
			boolean connected = false;
			synchronized (this) {
				connected = m_connected;
			}
			
			if (connected){
				m_mtx.resetEvent();
				m_mtx.waitForSignal();
			}
			println("<-- waitForTerminate DONE...");
		}
		
		private long m_id;
		private boolean m_reconnectOnError = true; 
		private boolean m_connected;
	}

	
	
	/*
	 ***********************************
	 *     Tornado's Private Data      *
	 ***********************************
	 */
	// AgentSetup variables (aka install variables)	
	private EasyProperties m_startupCfg = null;
	/**
	 * Install settings loaded by readInstallFile; most methods read them on every call instead of
	 * caching values.
	 */
	private AgentSetup m_agentSetup = null;
	private String m_installFile;
	private int m_configPort = CONFIG_PORT_VALUE;

	// Misc variables
	private TornadoServerSocket m_server = null;
	/**
	 * Always-on listener for configuration clients, screened by the ConfigIPaddresses ACL section.
	 */
	private TornadoServerSocket m_configServer = null;

	/**
	 * Count of active connections: raised by accepts and outbound connects, lowered by
	 * connectionLost. It also supplies the IDs for accepted connections.
	 */
	private final AtomicInteger m_counter = new AtomicInteger(0);
	private int m_verbosity = VERBOSITY_VALUE;
	/**
	 * Returned by execute; written only by shutdownRequest.
	 */
	private int m_exitCode = 0;
	
	private JarClassLoader m_jarClassLoader = null;
	private String m_installID = null;
	
	private TornadoClientSocket m_client = null;
	
	// Exponential backoff
	private long m_lastConnectionTime = 0;
	/**
	 * Receives every accepted or dialed socket; created in initialize.
	 */
	protected CommandProcessor m_cmdP = null;
	/**
	 * Backoff state used only by sleep() during reconnects from connectionLost.
	 */
	private long m_sleepTime = 1000;
	private int m_sleepCount = 0;
	
	// Security class member
	private String m_sACLFile;
	/**
	 * Replaced as a whole by loadACLs under the m_sACLFile lock.
	 */
	private PropertyDB m_acl = null;
	
	// Denotes if any changes have been made since the last reboot
	private boolean m_agentPropertiesChanged = false;
	
	// Set if we are shutting down Tornado!
	private boolean m_shuttingDownTornado = false;
	
	/**
	 * Drives the status file; only connections that are not config-server connections move it.
	 */
	private BootState  m_state;
	
	// Whether stdOut and stdErr are logged
	private boolean m_logStdOut;
	private boolean m_logStdErr;
	
	// Map for tornadoContainers
	private Hashtable<String, TornadoContainerIF> m_tContainers = 
									new Hashtable<String, TornadoContainerIF>();
	
	// Helper private constants
	private static final long S_CONNECTION_THRESHOLD = 30000;
	/**
	 * Backoff cap of 64 s; below the 30 s threshold the wait keeps doubling.
	 */
	private static final long S_MAX_SLEEP_TIME = 64000;
	
	// local host address
	private static InetAddress s_localHost = null;
	
	/**
	 * Shared by all println calls, including those from the static methods.
	 */
	private static PrintStream m_out = System.out;
	/**
	 * Static so the change queue can be read without a reference to this object.
	 */
	private static LinkedBlockingQueue<EasyProperties> s_updateAgentConfigQueue = null;
	
	
	/*
	 ***********************************
	 *    TornadoWebIF Implementation  *
	 ***********************************
	 */
	
	@Override
	public EasyProperties getSetupCfg() {
		EasyProperties easy = null;
		try{
			// The install file is read fresh from disk, and the agent and server passwords and the
			// current state are added. A failure returns null.
			easy = new EasyProperties(m_installFile);
			easy.setStringValue("Password", m_agentSetup.getPassword());
			easy.setStringValue("ServerPassword", m_agentSetup.getServerPWD());
			easy.setStringValue("State", m_state.getState().toString());
		} catch (Exception e){
			e.printStackTrace();
			trace(5, "Failed getStartupCfg");			
		}
		return easy;
	}

	@Override
	public void updateAgent(EasyProperties prop) {
		// Treated as a local request, so the change is queued and may trigger a service restart.
		updateRequest(prop, false); // not a server request
	}

	@Override
	public String getWorkingFolder() {
		// Resolves using the server ID currently stored in the install settings.
		return getWorkingFolder(getServerID());
	}
}
