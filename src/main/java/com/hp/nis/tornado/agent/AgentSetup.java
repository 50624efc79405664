/*
 * AgentSetup holds the agent's own settings and its server connection settings, and moves them to
 * and from a properties file through EasyProperties. load reads each key with the current field
 * value as the fallback, so a caller who wants defaults for missing keys calls setDefaultValues
 * before load. The two passwords go through Security.decrypt on load and Security.encrypt on
 * store, both keyed by the encryptPWD flag, which is also saved in the file. The encryption type
 * is kept as a name and mapped to 0 or 1. Changing the agent password runs an external Java tool
 * and writes a restart command file.
 */
package com.hp.nis.tornado.agent;

import com.hp.nis.tornado.boot.EasyProperties;
import com.hp.nis.tornado.shared.Security;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/** Agent setup, read from and written to a properties file. */

public class AgentSetup
{
    /** Agent name. */
    public static final String DEF_VAL_NAME = "Default Agent";

    /** Agent description. */
    public static final String DEF_VAL_DESCRIPTION = "";

    /** Server ID. */ 
    public static final String DEF_SERVER_ID = "";

    /** Initiate connection to server. */
    public static final boolean DEF_VAL_INIT_CONNECTION = false;

    /** Encryption of passwords. */
    public static final boolean DEF_VAL_ENCRYPT_PSSW = false;


    /** Setup file to read and write from/to */
    private String fileName;

    /** Agent type. */
    private String agentType;
    
    /** Agent sub type. */
    private String agentSubType;

    /** Agent name. */
    private String agentName;

    /** Agent description. */
    private String agentDescription;

    /** Agent password. */
    private String password;

    /** Initiate connection to server. */
    private boolean initConnection;

    /** Encryption of passwords. */
    private boolean encryptPWD;

    /** Local port. */
    private int port;

    /** port for agent web tool **/
    private int webPort;

    /** Server IP address. */
    private String serverIP;

    /** Server port. */
    private int serverPort;

    /** Server login. */
    private String serverLogin;
    
    /** Server password. */
    private String serverPWD;	

    /** Encryption. */
    private String m_encryption;

    /** Server ID. */
    private String serverID;   

    /** Full constructor. */
    AgentSetup(String fileName)
    {
        // Only the file name is set here; every other field keeps the Java default (null, 0 or
        // false) until setDefaultValues or load runs.
        this.fileName = fileName;

    }

    /** Loads setup from the Properties file. */
    public void load() throws FileNotFoundException
    {
        EasyProperties setupFile = new EasyProperties(fileName);
        // Read first because the two password decrypts below depend on this flag.
        encryptPWD     = setupFile.getBooleanValue("EncryptedPasswords", encryptPWD);
        // The current field value is the fallback, so a key missing from the file keeps whatever
        // setDefaultValues or an earlier load put there.
        agentType = setupFile.getStringValue("AgentType", agentType);
        agentSubType = setupFile.getStringValue("AgentSubType", agentSubType);
        agentName = setupFile.getStringValue("Name", agentName);
        agentDescription = setupFile.getStringValue("Description", agentDescription);
        password = Security.decrypt(setupFile.getStringValue("Password", password), encryptPWD);
        initConnection = setupFile.getBooleanValue("InitConnection", initConnection);
        port = setupFile.getIntValue("Port", port);
        webPort = setupFile.getIntValue("WebPort", webPort);
        serverIP = setupFile.getStringValue("ServerIP", serverIP);
        // The server login is fixed and not read from the file.
        serverLogin = "Tornado";
        serverPWD = Security.decrypt(setupFile.getStringValue("ServerPassword", serverPWD), encryptPWD);
        serverPort = setupFile.getIntValue("ServerPort", serverPort);
        // Read into a temporary so the value goes through setEncryption's checks instead of being
        // assigned directly.
        String tempEncryption = setupFile.getStringValue("EncryptionType", m_encryption);
       serverID = setupFile.getStringValue("ServerID", serverID);
         try
         {
             // An unknown name throws, and the catch below only prints it, so m_encryption keeps
             // its earlier value and the load still completes.
             setEncryption(tempEncryption);
         }
         catch ( IllegalArgumentException e)
         {
             e.printStackTrace();
         }

    }

    /** Stores setup to Properties file. */
    public void store() throws IOException
    {
        // A fresh EasyProperties is filled from the fields, so the written file holds only these
        // keys; ServerLogin is never written, which matches the fixed login in load.
        EasyProperties setupFile = new EasyProperties();
        setupFile.setStringValue("AgentType", agentType);
        setupFile.setStringValue("AgentSubType", agentSubType);
        setupFile.setStringValue("Name", agentName);
        setupFile.setStringValue("Description", agentDescription);
        // Encrypted with the same flag that is written as EncryptedPasswords, so a later load can
        // reverse it.
        setupFile.setStringValue("Password", Security.encrypt(password, encryptPWD));
        setupFile.setBooleanValue("InitConnection", initConnection);
        setupFile.setIntValue("Port", port);
        setupFile.setIntValue("WebPort", webPort);
        setupFile.setStringValue("ServerIP", serverIP);
        setupFile.setStringValue("ServerPassword", Security.encrypt(serverPWD, encryptPWD));
        setupFile.setIntValue("ServerPort", serverPort);
        setupFile.setStringValue("EncryptionType", m_encryption);
        setupFile.setStringValue("ServerID", serverID);
        setupFile.setBooleanValue("EncryptedPasswords", encryptPWD);
        
        setupFile.store(fileName);
    }

    /** Sets the default values to all attributes. */
    public void setDefaultValues() {
        // The server port defaults to 51111 and the local port to 51112; the "Plain Text"
        // encryption below maps to 0 in getEncryption.
        agentType = "PCM";
        agentSubType = "WINDOWS";
        agentName = DEF_VAL_NAME;
        agentDescription = DEF_VAL_DESCRIPTION;
        password = "procurve";
        initConnection = DEF_VAL_INIT_CONNECTION;
        port = 51112;
        webPort = 8080;
        serverIP = "localhost";
        serverLogin = "Tornado";
        serverPWD = "procurve";	
        serverPort = 51111;
        m_encryption = "Plain Text";
        serverID = DEF_SERVER_ID;
        encryptPWD = false;
    }

    /**
     * Gets the Encryption as a number: 1 for SSL, 0 for plain text
     * or anything else.
     */    
     public int getEncryption()
     {
         // Starting at 0 means null or an unknown name also yields 0; the match ignores case, so
         // "ssl" yields 1.
         int encryption = 0;
         if(m_encryption != null && m_encryption.equalsIgnoreCase("SSL"))
         {
             encryption = 1;
         }
         else if (m_encryption != null && m_encryption.equalsIgnoreCase("Plain Text"))
         {
             encryption = 0;
         }
         return encryption;
     }

     /**
      * Sets the Encryption to the m_encryption
      */
     public void setEncryption(int encryption)
     {
         // Any number other than 0 or 1 leaves m_encryption unchanged and raises no error.
         switch(encryption)
         {
         case 0: m_encryption = "Plain Text";
                 break;
         case 1: m_encryption = "SSL";
                 break;
         default: break;
         }
     }

     /**
     * Sets the Encryption (if is a number) to the m_encryption or
     * Sets the Encryption (if is a String)to m_encryption
     */
   public void setEncryption(String encryption) throws IllegalArgumentException
   {
        // An accepted name is stored in the caller's case, for example "ssl"; getEncryption
        // ignores case, so it still maps to 1.
        if(encryption.equalsIgnoreCase("Plain Text") || encryption.equalsIgnoreCase("SSL"))
        {
            m_encryption = encryption;
        }
        else
        {
            try
            {
                // Numeric text goes through the int overload: "1" becomes "SSL", while "2" parses
                // but hits the default case and changes nothing.
                int iEncryption = Integer.parseInt(encryption);
                setEncryption(iEncryption);
            }
            catch (NumberFormatException e)
            {
                // Text that is neither a known name nor an integer, such as "TLS", is rejected
                // here.
                throw new IllegalArgumentException(encryption  + " is not a valid encryption type");
            }

        }
    }

   public String getAgentType() {
       return agentType;
   }


   public void setAgentType(String agentType) {
       this.agentType = agentType;
   }

   public String getAgentSubType() {
       return agentSubType;
   }


   public void setAgentSubType(String agentSubType) {
       this.agentSubType = agentSubType;
   }

   public String getAgentName() {
       return agentName;
   }

   public void setAgentName(String agentName) {
       this.agentName = agentName;
   }

   public String getAgentDescription() {
       return agentDescription;
   }

   public void setAgentDescription(String agentDescription) {
       this.agentDescription = agentDescription;
   }

   public String getPassword() {
       return password;
   }

   /**
    * this.password must be non-null (set by setDefaultValues or load) before the comparison below.
    * The external tool runs before the field is updated, and only when the new value differs.
    */
   public void setPassword(String password) {

       //If the password has been modified then the Apache Tomcat must be
       //updated with this change.
       if ( !this.password.equals(password) ) {
           EditWebPassword edit = new EditWebPassword();
           edit.setPasswAttribute(password);
       }

       this.password = password;
   }

   public boolean getInitConnection() {
       return initConnection;
   }

   public void setInitConnection(boolean initConnection) {
       this.initConnection = initConnection;
   }

   public int getPort() {
       return port;
   }

   public void setPort(int port) {
       this.port = port;
   }

   public String getServerIP() {
       return serverIP;
   }

   public void setServerIP(String serverIP) {
       this.serverIP = serverIP;
   }


   public String getServerPWD() {
       return serverPWD;
   }

   public void setServerPWD(String serverpwd) {
	   serverPWD = serverpwd;
   }

   public int getServerPort() {
       return serverPort;
   }

   public void setServerPort(int serverPort) {
       this.serverPort = serverPort;
   }

   public String getServerLogin() {
       return serverLogin;
   }

   /**
    * load always overwrites this with its fixed login, so a value set here lasts only until the
    * next load.
    */
   public void setServerLogin(String login) {
       serverLogin = login;
   }
   
  public String getServerID() {
      return serverID;
  }

  public void setServerID(String serverID) {
      this.serverID = serverID;
  }

    // Updates the Apache Tomcat password through an external config tool
    private class EditWebPassword {

        /**
         * The bundled JRE's java runs the config class with the new password as its only argument.
         * The Linux and Windows branches build the same path. Nothing happens unless a "jre"
         * folder exists in the working directory.
         */
        public void setPasswAttribute(String value ) {

            Process p = null;
            String os = System.getProperty("os.name");
            String cmd = "";

            // Only run in the installed environment, recognised by
            // the presence of the JRE folder.

            if ( !(new File("jre")).exists() ) {
                // Returning here also skips the command file, so nothing is written outside the
                // installed layout.
                return;
            }
            if ((os.toUpperCase()).indexOf("LINUX") != -1) {
                cmd = "jre" + File.separator + "bin" + File.separator + "java";
            }
            else if ((os.toUpperCase()).indexOf("WINDOWS") != -1) {
                cmd = "jre" + File.separator + "bin" + File.separator + "java";
            }

            // Entries are joined with File.pathSeparator, which is ':' on Linux and ';' on
            // Windows.
            String classp = "lib" + File.separator + "configtomcatsettings.jar" + File.pathSeparator +
                            "apachetomcat" + File.separator + "lib" + File.separator + "catalina.jar" + File.pathSeparator +
                            "apachetomcat" + File.separator + "bin" + File.separator +
                            "tomcat-juli.jar";
            String classname = "com.hp.nis.tornado.tomcatconfigtool.ConfigTomcat";
            String param = String.valueOf(value);

            // Passing an array keeps the password as one argument even if it contains spaces,
            // because Runtime.exec does not split array elements.
            String[] cmdLine = { cmd, "-cp", classp, classname, param };

            try {
                Runtime rt = Runtime.getRuntime();       
                p = rt.exec(cmdLine);

                // Drain and print the output of the tool.

                StreamGobbler error = new StreamGobbler(p.getErrorStream(), "ERROR");
                StreamGobbler input = new StreamGobbler(p.getInputStream(), "OUTPUT");

                // Both streams are drained on their own threads so the child cannot block on a
                // full pipe; this method does not wait for the process to end.
                error.start();
                input.start();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // Reached even when exec failed, because that exception is caught and only printed
            // above.
            createCommandFile();
        }


        // Writes a RESTART command to commandFile.txt so that the
        // new settings take effect after a restart.
        private void createCommandFile() {

            try {
                // The relative path resolves against the working directory, and FileOutputStream
                // replaces any existing file; the content is "RESTART" with no newline, in the
                // platform default charset.
                File file = new File("commandFile.txt" );
                OutputStream fos = new FileOutputStream(file);
                fos.write("RESTART".getBytes());
                fos.close();
            }
            catch( Exception e ) {
                e.printStackTrace();
            }
        }

        // This class is used to read results from the runtimeStreams.
        private class StreamGobbler extends Thread {
            InputStream is;
            String type;
            /**
             * Lines gather here, each ending in "\n", and are printed in one call only after the
             * stream ends.
             */
            String result = "";

            StreamGobbler(InputStream is, String type) {
                this.is = is;
                this.type = type;
            }

            public void run() {
                try {
                    InputStreamReader isr = new InputStreamReader(is);
                    BufferedReader br = new BufferedReader(isr);
                    String line = null;
                    // readLine returns null only when the child closes the stream, so this loop
                    // lasts as long as the process keeps it open.
                    while ( (line = br.readLine()) != null)
                        result = result + line + "\n";
                    Tornado.println(result);
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
    }

    /**
     * No setter exists; the flag changes only through load or setDefaultValues.
     */
    public boolean isEncryptPWD() {
        return encryptPWD;
    }
}
