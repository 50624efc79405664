/*
 * Serves a web GUI on one daemon thread over a pair of data streams. Each UTF string read is
 * parsed by Tornado.createCmdObj into a PropertyDB whose name picks the command, and any reply
 * goes back as one UTF string. getInstance hands out a single dispatcher held in the static twd,
 * and the thread clears twd when reading fails, so a later call builds a fresh one. The change
 * check compares current settings with values kept in static fields, which every instance shares
 * and which outlive a dispatcher.
 */
package com.hp.nis.tornado.agent;

import com.hp.nis.tornado.boot.EasyProperties;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

//
// Processes commands from the web gui received on the given streams
//
public class TornadoWebDispatcher extends Thread
{
    /**
     * Supplies the settings, error state, working folder, trace output and agent update that every
     * command handler uses.
     */
    private TornadoWebIF tornado;
    private DataOutputStream dos;
    private DataInputStream dis;
    /**
     * The one dispatcher that getInstance hands out; run sets it back to null when reading fails,
     * so a later getInstance builds a new one on new streams.
     */
    private static TornadoWebDispatcher twd = null;

    /**
     * Names compared with the DB name of each parsed command; ServerCfgData gets the same reply as
     * AgentCfgData.
     */
    public static final String CMD_UPDATE_AGENT = "UpdateAgent";
    public static final String CMD_AGENT_CFG_DATA = "AgentCfgData";
    public static final String CMD_PING_SERVER = "PingServer";
    public static final String CMD_SERVER_CFG_DATA = "ServerCfgData";
    public static final String CMD_CHK_AGENT_DATA_CHANGED = "ChkAgentDta";

    /**
     * Reached only through getInstance; the thread is started as the last step, so reading from
     * dis begins at once, and as a daemon it does not keep the JVM running.
     */
    private TornadoWebDispatcher(DataOutputStream dos, DataInputStream dis, TornadoWebIF tor)
    {
        System.out.println("TWebD::Constructor");
        tornado = tor;
        this.dos = dos;
        this.dis = dis;

        setDaemon(true);
        setName("TornadoWebDispatcher");

        start();
    }

    public void run()
    {
        boolean bRun = true;
        // Starts at -1, the value of ERR_UNKNOWN, and keeps the last result for the close check
        // after the loop.
        int commandResult = -1;

        while (bRun)
        {
            try
            {
               String cmd = dis.readUTF();
                // Blank or whitespace-only strings get no reply and do not end the loop.
                if (cmd.trim().length() == 0)
                {
                    continue;
                }
                commandResult = processCommand(cmd);
                // processCommand returns 0 only for a handled command, so an unparsed or unmatched
                // command or a failed update ends the loop with -1.
                if (commandResult != 0)
                    bRun = false;
                
            }
            catch (IOException ioe)
            {
                // readUTF throws EOFException once the stream ends, so a closed connection lands
                // here; ERR_QUIT makes the code below close the input.
                bRun = false;
                twd = null;
                commandResult = TornadoContainerIF.ERR_QUIT;
                ioe.printStackTrace();
            }
        }

        // Only these two results close dis; the output stream is left open.
        if (commandResult == TornadoContainerIF.ERR_QUIT || commandResult == TornadoContainerIF.ERR_UNKNOWN)
        {
            try
            {   
                if (dis != null)
                { 
                    dis.close();
                }
                twd = null;
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
    }

    private int processCommand(String cmd)
    {
        int res = -1;
        String replyMsg = "Default UNKNOWN";

        // A null result means the text did not parse as a command; it is traced and gets no reply.
        PropertyDB dbCmd = Tornado.createCmdObj(cmd);
        if (dbCmd != null)
        {
            String sCmd = dbCmd.getDBName();
            // The change check is left out of the receive trace; every other command name is
            // traced.
            if (!sCmd.equals(CMD_CHK_AGENT_DATA_CHANGED))
                tornado.trace(5, "TWebD::Received cmd = '" + sCmd + "'");
            
            if (sCmd.equals(CMD_CHK_AGENT_DATA_CHANGED))
            {
                checkForAgentDataChanged();
                res = 0;
            }

            else if (sCmd.equals(CMD_AGENT_CFG_DATA))
            {
                sendAgentCfgData();
                res = 0;
            }
            else if (sCmd.equals(CMD_SERVER_CFG_DATA))
            {
                sendAgentCfgData();
                res = 0;
            }
            else if (sCmd.equals(CMD_UPDATE_AGENT))
            {
                 try
                 {
                      // The command's top-level entries become typed settings handed to the agent;
                      // an exception from either step leads to the failure reply.
                      EasyProperties agentUpdate = setPropDB2Easy(dbCmd);
                      updateAgent(agentUpdate);
                      replyMsg = "Update Successfull";
                      sendMsg(replyMsg);
                      res = 0;
                 }
                 catch(Exception e)
                 {
                     // res stays -1, so after this reply the run loop stops.
                     replyMsg="Update Failed";
                     sendMsg(replyMsg);
                 }
            }
        }
        else
        {
            tornado.trace(5, "TWebD::Unknown command of '" + cmd + "'!!!");
        }
        if (res != 0)
        {
            tornado.trace(5, "TWebD::Cmd result = '" + res + "'");
        }

        return res;
    }

    private void updateAgent(EasyProperties agentProp)
    {
        tornado.updateAgent(agentProp);
    }
    
    /**
     * Last values reported to the GUI, shared by all instances, starting at sentinels so the first
     * check reports nearly everything: a Port of 8080 differs from -1 and is sent, while a missing
     * Port reads as -1 and is never sent. s_oldInitConn starts null, so InitConnection is always
     * sent once.
     */
    private static int s_oldPort = -1;
    private static int s_oldServerPort = -1;
    private static String s_oldName = "--";
    private static String s_oldDesc = "--";
    private static String s_oldIP = "--";
    private static String s_oldServerIP = "--";
    private static String s_oldState = "--";
    private static String s_oldTimeZone = "--";
    private static String s_oldVersion = "--";
    private static String s_oldEncrypt = "--";
    private static Boolean s_oldInitConn = null;
    
    // Sends back only the config values that changed since the last check
    private void checkForAgentDataChanged()
    {
        // Holds only keys whose values differ from the last report; on the normal path it is sent
        // even when empty, so the GUI always gets an answer.
        EasyProperties result = new EasyProperties();

        EasyProperties cfg_prop = tornado.getSetupCfg();

        // See if the IP changed
        try
        {
            // The address is read fresh on each check and written into the settings before the
            // comparison, so a new machine address is reported.
            String localIP = Tornado.getLocalHost().getHostAddress();
            cfg_prop.setStringValue("ip_address", localIP);
        }
        catch (IOException ioe)
        {
            tornado.trace(5, "TWebD::ChkDataChanaged IOE getting host address!");
            ioe.printStackTrace();
            // On failure the reply carries Changed set to false and no stored value is touched.
            result.setBooleanValue("Changed", false);
            sendMsg(result.toString());
            return;
        }

        // See if the timeZone changed
        try
        {
            String tz = TimeZone.getDefault().getDisplayName(false, TimeZone.LONG, Locale.getDefault());
            cfg_prop.setStringValue("timeZone", tz);

            // See if other changes happened
            // A "Name" of "-1Default" means the cfg prop didn't parse.
            //
            // Get the app version from the appInfo.cfg file in the working folder
            String serverID = tornado.getWorkingFolder();
            String appVersion = getAppVersion(serverID);
            cfg_prop.setStringValue("appVersion", appVersion);
            // Settings without a Name get an empty reply, and none of the stored values below are
            // updated.
            if (cfg_prop.getStringValue("Name", "-1Default").equals("-1Default"))
            {
                tornado.trace(5, "!!!! TWebD::ChkDataChanaged config property is invalid !!!!");
                sendMsg(result.toString());
                return;
            }

            // Each block follows one pattern: compare with the stored value and, on a difference,
            // store the new one and add it to the reply, so each change is sent once; Name going
            // from Alpha to Beta appears on one check and is absent from the next.
            if (!s_oldName.equals(cfg_prop.getStringValue("Name", "Default")))
            {
                s_oldName = cfg_prop.getStringValue("Name", "Default");
                result.setStringValue("Name", s_oldName);   // Tell GUI it has new data
            }

            if (!s_oldDesc.equals(cfg_prop.getStringValue("Description", "Default")))
            {
                s_oldDesc = cfg_prop.getStringValue("Description", "Default");
                result.setStringValue("Description", s_oldDesc);   // Tell GUI data has changed
            }

            if (!s_oldIP.equals(cfg_prop.getStringValue("ip_address", "Default")))
            {
                s_oldIP = cfg_prop.getStringValue("ip_address", "Default");
                result.setStringValue("ip_address", s_oldIP);   // Tell GUI data has changed
            }

            if (!s_oldServerIP.equals(cfg_prop.getStringValue("ServerIP", "Default")))
            {
                s_oldServerIP = cfg_prop.getStringValue("ServerIP", "Default");
                result.setStringValue("ServerIP", s_oldServerIP);   // Tell GUI data has changed
            }

            if (!s_oldVersion.equals(cfg_prop.getStringValue("appVersion", "Default")))
            {
                s_oldVersion = cfg_prop.getStringValue("appVersion", "Default");
                result.setStringValue("appVersion", s_oldVersion);   // Tell GUI data has changed
            }

            if (!s_oldTimeZone.equals(cfg_prop.getStringValue("timeZone", "Default")))
            {
                s_oldTimeZone = cfg_prop.getStringValue("timeZone", "Default");
                result.setStringValue("timeZone", s_oldTimeZone);   // Tell GUI data has changed
            }

            // State comes from the agent's error state, not from the settings.
            String n_state = tornado.getErrorState();
            if (!s_oldState.equals(n_state))
            {
                s_oldState = n_state;
                result.setStringValue("State", s_oldState);   // Tell GUI data has changed
            }

            if (!s_oldEncrypt.equals(cfg_prop.getStringValue("EncryptionType","Default")))
            {
                s_oldEncrypt = cfg_prop.getStringValue("EncryptionType", "Default");
                result.setStringValue("EncryptionType", s_oldEncrypt);   // Tell GUI data has changed
            }
            
            if (s_oldPort != cfg_prop.getIntValue("Port", -1))
            {
                s_oldPort = cfg_prop.getIntValue("Port", -1);
                result.setIntValue("Port", s_oldPort);     // Tell GUI data has changed
            }
            if (s_oldServerPort != cfg_prop.getIntValue("ServerPort", -1))
            {
                s_oldServerPort = cfg_prop.getIntValue("ServerPort", -1);
                result.setIntValue("ServerPort", s_oldServerPort);     // Tell GUI data has changed
            }

            boolean newIC = cfg_prop.getBooleanValue("InitConnection", false);
            // newIC is boxed for equals, so true equals Boolean.TRUE and an unchanged flag is not
            // sent again.
            if ((s_oldInitConn == null) || !s_oldInitConn.equals(newIC))
            {
                s_oldInitConn = cfg_prop.getBooleanValue("InitConnection", false);
                result.setBooleanValue("InitConnection", s_oldInitConn);  // Tell gui data has changed.
            }

            sendMsg(result.toString());
            if (!result.isEmpty())
                tornado.trace(5, "TWebD::Returning AJAX result = '" + result.toString() + "'");

        }
        catch (Exception ex)
        {
            // An exception here sends no reply, and stored values already updated keep their new
            // values.
            tornado.trace(5, "TWebD::Returning AJAX result got exception!");
            ex.printStackTrace(System.out);
        }
    }

    /**
     * Replies with the whole settings set each time, refreshing the address, time zone, ServerID
     * and appVersion first.
     */
    private void sendAgentCfgData()
    {
        try
        {
            String localIP;
            EasyProperties cfg_prop = tornado.getSetupCfg();

            localIP = Tornado.getLocalHost().getHostAddress();
            cfg_prop.setStringValue("ip_address", localIP);

            // Need to set the timeZone which may have changed prior to opening the Info tab.
            String tz = TimeZone.getDefault().getDisplayName(false, TimeZone.LONG, Locale.getDefault());
            cfg_prop.setStringValue("timeZone", tz);

            // Set the ServerID and the app version from the working folder on each config request so they are accurate.
            String serverID  = tornado.getWorkingFolder();
            // ServerID is filled with the working folder path, the same folder getAppVersion reads
            // from.
            cfg_prop.setStringValue("ServerID",serverID);
            String appVersion = getAppVersion(serverID);
            cfg_prop.setStringValue("appVersion", appVersion);
            String cfg_data = cfg_prop.toString();
            sendMsg(cfg_data);
        }
        catch (IOException ioe)
        {
            // When the address lookup fails, the time zone, ServerID and appVersion are not
            // refreshed either, since they are set after it.
            ioe.printStackTrace();
            // The tool waits for a reply: the settings go without the address
            sendMsg(tornado.getSetupCfg().toString());
        }
    }

    /**
     * Extract version from appInfo.cfg file or report not yet downloaded
     * 
     * @return Version of downloaded app or not yet downloaded
     */
    private String getAppVersion(String sDir)
    {
       // Returned unchanged when the folder is missing, the info file there cannot be opened, it
       // lacks appVersion, or any exception occurs.
       String appVersion = "App not yet downloaded";
      
       try
       {
            File fDir = new File(sDir);
            if (fDir != null && fDir.exists())
            {
                try
                {
                    EasyProperties profile = new EasyProperties(sDir + File.separatorChar + Tornado.APP_INFO_FILE_NAME);
                    appVersion = profile.getStringValue("appVersion", "App not yet downloaded");
                }
                catch (FileNotFoundException e)
                {
                   e.printStackTrace();
                }
            } 
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return appVersion;
    }
    
    /**
     * Copies the command's top-level names (section null) into EasyProperties, picking the typed
     * setter each key needs so the agent reads them with the right type.
     */
    private EasyProperties setPropDB2Easy(PropertyDB prop)
    {
         EasyProperties agentUpdate = new EasyProperties();
         Vector<String> keys = prop.getNames(null);
        
         // Items need to be put using set<Data Type>Value() methods
         for (Iterator<String> i=keys.iterator(); i.hasNext(); )
         {
            String key=i.next();
            // InitConnection and Restart are booleans
            if (key.equals("InitConnection") || key.equals("Restart"))
            {
                agentUpdate.setBooleanValue(key,prop.getBoolean(null,key,false));
            }
            // Need to set ints with right type
            else if (key.equals ("Port") || key.equals("ServerPort"))
            {
               // Port and ServerPort are read with 51111 as the default value.
               agentUpdate.setIntValue(key, prop.getInteger(null, key, 51111));
            }
            else
            {
                // Every other key is copied as a string, with null as the default.
                String value = prop.getString(null, key, null);
                agentUpdate.setStringValue(key,value);
            }
         }
         
        return agentUpdate;
    }
    
    /**
     * Write errors are printed and not thrown, so callers carry on as if the reply went out;
     * writeUTF also fails this way for text whose encoded form exceeds 65535 bytes.
     */
    private void sendMsg(String msg)
    {
        try
        {
            dos.writeUTF(msg);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * While a dispatcher exists, its own streams and tor are kept and the given ones are ignored;
     * a new one, with its thread started, is made only when twd is null.
     */
    public static TornadoWebDispatcher getInstance(DataOutputStream dos, DataInputStream dis, TornadoWebIF tor)
    {
        if(twd == null)
        {
            twd = new TornadoWebDispatcher(dos,dis,tor);
        }
        return twd;
    }
}
