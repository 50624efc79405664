/*
 * Contract for a container that the agent drives over data streams. It covers reading and setting
 * a version, reporting a state, setting up a message transport and a proxy on given streams,
 * starting up with timeouts and shutting down. It also has an initialize call that hands over an
 * ID, the Tornado module, a working folder and a class loader for downloading updates. Command
 * calls return the int codes below.
 */
package com.hp.nis.tornado.agent;

import com.hp.nis.tornado.boot.JarClassLoader;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public interface TornadoContainerIF
{
    // return codes from container commands
    public static final int ERR_UNKNOWN                 = -1;
    /**
     * ERR_OK is 0 and every other code is nonzero; TornadoWebDispatcher ends its read loop on any
     * nonzero result and closes its input only for ERR_QUIT or ERR_UNKNOWN.
     */
    public static final int ERR_OK                      = 0;
    public static final int ERR_STOP_PROCESSNG_COMMANDS = 1;
    public static final int ERR_QUIT                    = 2;
    public static final int ERR_RESTART                 = 3;

    // event category to be used for the MessageXPort operations
    public static final String MSGXPORT_SETUP_EVENT_CAT  = "TornadoSetup";
    public static final String PROXY_SETUP_EVENT_CAT     = "ProxySetup";
    public static final String AGENT_SHUTDOWN_EVENT_CAT  = "AGENT_SHUTDOWN";
    public static final String AGENT_UPDATE_EVENT_CAT    = "AGENT_UPDATE";

    public abstract String getVersion();

    public abstract void setVersion(String t_version);

    public abstract int getState();

    public abstract int initMsgXPort(DataOutputStream dos, DataInputStream dis, boolean autoReconnect, boolean initiator, long timeout);

    public abstract int initProxy(DataOutputStream dos, DataInputStream dis, String proxyFile);

    // container startup call back
    public abstract int startup(DataOutputStream dos, long timeout, long t_shutdown);

    public abstract void shutdown();

    //--------------------------- For Downloading  the Updates -----------------------
    
    public abstract void initialize(String id,Tornado mymodule,String workingFolder,JarClassLoader jcl);
    public abstract String getWorkingFolder();
    public abstract String getServerID();

}
