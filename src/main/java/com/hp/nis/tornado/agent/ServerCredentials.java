/*
 * Plain holder for one server's ID, login and password, plus an Error code that records how a
 * check against that server ended. Each value is set and read through its own accessor pair, and
 * nothing is checked or derived.
 */
package com.hp.nis.tornado.agent;

public class ServerCredentials
{
    /**
     * Outcome codes a caller records with setError; OK means no failure has been recorded.
     */
    public static enum Error
    {
        OK,
        SERVER_PASSWORD_MISMATCH,
        AGENT_PASSWORD_MISMATCH,
        UNLICENSED,
        USER_ACTIVATION_REQUIRED,
        CONNECT_DIR_MISMATCH
    };
    
    private String serverID = null;
    private String login = null;
    private String password = null;
    private boolean licensed = false;
    private boolean authenticated = false;
    private boolean agentAuthenticated = false;
    /**
     * Starts as OK, so getError reports OK until setError is called.
     */
    private Error error = Error.OK;

    public ServerCredentials()
    {
        
    }
    
    public String getServerID()
    {
        return serverID;
    }


    public void setServerID(String serverID)
    {
        this.serverID = serverID;
    }


    public String getLogin()
    {
        return login;
    }


    public void setLogin(String login)
    {
        this.login = login;
    }


    public String getPassword()
    {
        return password;
    }


    public void setPassword(String password)
    {
        this.password = password;
    }    
    
    public void setError(Error error)
    {
        this.error = error;
    }
    
    public ServerCredentials.Error getError()
    {
        return error;
    }
}
