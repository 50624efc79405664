/*
 * Declares string command names, integer result codes and the operations an implementer supplies:
 * reading setup configuration, applying a property set, and reporting error state, working folder
 * and trace output.
 */
package com.hp.nis.tornado.agent;

import com.hp.nis.tornado.boot.EasyProperties;

public interface TornadoWebIF {

	/**
	 * Each command's value equals its constant name.
	 */
	static final String CMD_SET_CFG_MODE      = "CMD_SET_CFG_MODE";
	static final String CMD_SET_AGENT_PROPS   = "CMD_SET_AGENT_PROPS";
	static final String CMD_SET_SERVER_PROPS  = "CMD_SET_SERVER_PROPS";
	static final String CMD_GET_LOGS          = "CMD_GET_LOGS";
	static final String CMD_PING_SERVER       = "CMD_PING_SERVER";
	static final String CMD_RESTART_AGENT     = "CMD_RESTART_AGENT";

	/**
	 * Zero means success; positive codes ask to stop processing commands or to quit.
	 */
	public static final int ERR_UNKNOWN = -1;
	public static final int ERR_OK = 0;
	public static final int ERR_STOP_PROCESSNG_COMMANDS = 1;
	public static final int ERR_QUIT = 2;
	
	public EasyProperties getSetupCfg();
	
	public void updateAgent(EasyProperties set_cmd);
	
	public String getErrorState();
	
	public String getWorkingFolder();
	
	public void trace(int traceLevel, String traceString);
	
}
