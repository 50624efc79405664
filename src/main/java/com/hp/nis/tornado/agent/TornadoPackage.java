package com.hp.nis.tornado.agent;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class TornadoPackage
{
   // package name and schema constants
   private static final String NAM_ARCHIVENAME = "ArchiveName";
   private static final String NAM_ARCHIVEDEST = "Destination";
   private static final String NAM_ARCHIVESOURCE = "Source";
   private static final String NAM_AUTOEXTRACT = "AutoExtract";
   private static final String NAM_STOREPKG = "SavePkgDef"; 
   private static final String NAM_PKGDEFFILENAME = "PkgDefFilename";
   private static final String NAM_PKGDEFDEST = "PkgDefDestination";
   private static final String NAM_COMMANDS = "Commands";
   private static final String NAM_DELETELIST = "DeleteList";
   private static final String NAM_FILELIST = "FileList";
   private static final String NAM_COMMANDLIST = "CommandList";
   private static final String NAM_WAITFOR = "WaitForCommands";
   private static final String NAM_TERMINATE = "Terminate";
   private static final String NAM_DIGEST = "Digest";
   private static final String NAM_FRIENDLYNAME = "FriendlyName";
   private static final String NAM_MANDATORY = "Mandatory";
   
   // this class handles a stream that is open to receive logging/error output from process
   private class StreamGobbler extends Thread
   {
      InputStream is;
      String type;
      String result = "";
      
      StreamGobbler(InputStream is, String type)
      {
         this.is = is;
         this.type = type;
      }
      
      public void run()
      {
         try
         {
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String line=null;
            while ( (line = br.readLine()) != null)
            {
               result += line + "\n";
            }
            br.close();
            DownloadMgr.trace(8,type,result);
         } catch (IOException ioe)
         {
            ioe.printStackTrace();  
         }
      }
   }     
  
   private String name;              // package name
   private String destination;       // pakage destination
   private boolean savePkgDef;       // is install definition to be stored 
   private String source;            // source folder
   private boolean autoExtract;      // indicates auto extract
   private String friendlyName;      // friendly package name
   private String digest;            // digest
   private boolean mandatory;        // indicates mandatory
   private String pkgDefDestination; // package definition storage location
   private String archiveName;       // archive name    
   private String pkgDefFilename;    // definition file name 
   private String terminate;         // termination type
   private String m_deleteList;         // deletion list
   private String commandList;       // command list
   private boolean waitForCommands;  // wait for commands flag
   private Vector<String> fileList;         // file list as installed
   private PropertyDB db;            // property db
   private String workingFolder;     
   private boolean downloaded;
   
   // Removes the .scp files installed by the package, then its definition files
   protected static void removePackage(PropertyDB db)
   {   
      String destDir = db.getString(null, NAM_ARCHIVEDEST);   
      String pkgFileName = db.getString(null, NAM_PKGDEFFILENAME);
      String pkgDefDest = db.getString(null, NAM_PKGDEFDEST);

      // Remove files and then definition file
      if((pkgFileName != null) && (destDir != null))
      {
         File pkgInfoFile = new File(destDir + File.separatorChar + DownloadMgr.DOWNLOAD_MGR_FOLDER + File.separatorChar + pkgFileName);
         try
         {
            PropertyDB pkgInfoDB = new PropertyDB(pkgInfoFile);
            PropertyDB filesDB = pkgInfoDB.getSubkeyDB(NAM_FILELIST);
            String  currFileName=null;
            int count=1;
            do
            {
               currFileName = filesDB.getString(null,"F" + count++);
               if(currFileName != null && currFileName.endsWith(".scp"))
               {
                  File deleteFile = new File(currFileName);
                  if(deleteFile.exists())
                  {
                     if(deleteFile.delete())
                     {
                        DownloadMgr.trace(8,"removePackage","Deleted " + deleteFile.getCanonicalPath());
                     } else
                     {
                        DownloadMgr.trace(8,"removePackage","Could NOT Delete " + deleteFile.getCanonicalPath());
                     }
                  }
               }
            }while(currFileName != null);
            //delete definition file
            pkgInfoFile.delete();
            
            // delete other definition file
            File pkgDefFile = new File(pkgDefDest + File.separatorChar + pkgFileName);
            pkgDefFile.delete();
         } catch(DBParseException e)
         {
            e.printStackTrace();
         } catch(IOException e)
         {
            e.printStackTrace();
         }
      }    
   }

   TornadoPackage(PropertyDB db,String folder)
   {
      this.db = db;
      this.name = db.getDBName();
      destination = db.getString(null,NAM_ARCHIVEDEST);
      savePkgDef = db.getBoolean(null,NAM_STOREPKG,true);
      source = db.getString(null,NAM_ARCHIVESOURCE);
      autoExtract = db.getBoolean(null,NAM_AUTOEXTRACT,true);
      friendlyName = db.getString(null,NAM_FRIENDLYNAME);
      digest = db.getString(null,NAM_DIGEST);
      mandatory = db.getBoolean(null,NAM_MANDATORY,false);
      pkgDefDestination = db.getString(null,NAM_PKGDEFDEST);
      archiveName = db.getString(null,NAM_ARCHIVENAME);
      pkgDefFilename = db.getString(null,NAM_PKGDEFFILENAME);
      terminate = db.getString(null,NAM_TERMINATE);
      
      m_deleteList = db.getString(NAM_COMMANDS,NAM_DELETELIST);
      commandList = db.getString(NAM_COMMANDS,NAM_COMMANDLIST);
      waitForCommands = db.getBoolean(NAM_COMMANDS, NAM_WAITFOR, true);
      workingFolder = folder;
      downloaded = false;
   }

   /**
    * Downloads the package archive to the destination directory.
    * 
    * @param dos - output stream to the server
    * @param dis - input stream from the server
    * @return True on success
    * @throws IOException
    */
   public boolean downloadPackage(DataOutputStream dos, DataInputStream dis)
      throws IOException
   {
      boolean bSuccess = true;
      String sourceFile;

      // Download the archive file
      if (archiveName != null)
      {
         sourceFile = archiveName;
         DownloadMgr.trace(4, "downloadPackage",
            "Downloading archive:" + sourceFile + " SrcDir=" + source + " DestDir=" + destination);
         bSuccess = DownloadMgr.downloadFile(sourceFile, source, destination, dos, dis);
         downloaded = bSuccess;
      }
      return bSuccess;
   }
   
   /**
    * Executes any provided commands required after the files are installed.
    * @return highest exit value of the executed commands
    */
   public int executePostInstallCommands()
   {
       // delete the files defined by the DeleteList
       String deleteList = db.getString(NAM_COMMANDS, NAM_DELETELIST);
       if (deleteList != null)
       {
           StringTokenizer stdl = new StringTokenizer(deleteList,"; ");
           while (stdl.hasMoreTokens())
           {
               String deleteCmd = stdl.nextToken();
               File dFile = new File(deleteCmd);
               dFile.delete();
           }
       }
       // execute command list
       return executeCommandList(commandList, waitForCommands); 
   }

   
   
   public boolean extract()
   {
      DownloadMgr.trace(4,"extract","Extracting archive: srcDir=" + source + "  srcName=" + archiveName);
      boolean bSuccess = true;
      
      byte[] buf = new byte[1024];
      File zfile = new File(destination, archiveName);
      FileOutputStream out = null;
      InputStream in = null;
      ZipFile zf = null;
      try
      {
         zf = new ZipFile(zfile);
         File baseDir = new File(destination, ".");
         // Get the collection of entries as an enumeration, and
         // extract each entry.
         int size = zf.size();
         int extracted = 0;
         Enumeration <? extends ZipEntry> entries = zf.entries();
         for (int i = 0; i < size; i++)
         {
            ZipEntry entry = entries.nextElement();
            if (!entry.isDirectory())
            {
               // This is a file entry, extract it
               String pathname = entry.getName();
               File outFile = new File(destination,pathname);
               if (!isInsideDir(baseDir, outFile))
               {
                  throw new IOException("Archive entry outside destination: " + pathname);
               }
               extracted ++;
               in = zf.getInputStream(entry);
               Date archiveTime = new Date(entry.getTime());
               // create the folders
               File parent = new File(outFile.getParent());
               if ( parent != null && !parent.exists() )
               {
                  parent.mkdirs();
               }
               out = new FileOutputStream(outFile);
               while (true)
               {
                  int nRead = in.read(buf, 0, buf.length);
                  if (nRead <= 0)
                     break;
                  out.write(buf, 0, nRead);
               }
               out.close();
               // Set file times to match archive times.
               outFile.setLastModified(archiveTime.getTime());
            }
         }
         // Close the zip file.
         zf.close();
      }
      catch (Exception e)
      {
         bSuccess = false;
         Tornado.println(e.getMessage());
        e.printStackTrace();
         if (zf != null)
         {
            try { zf.close(); } catch (IOException ioe) {}
         }
         if (out != null)
         {
            try { out.close(); } catch (IOException ioe) {}
         }
         if (in != null)
         {
            try { in.close(); } catch (IOException ioe) {}
         }
      }
      return bSuccess;
   }


   public String getArchiveName()
   {
      return archiveName;
   }

   public String getCommandList()
   {
      return commandList;
   }

   public String getDeleteList()
   {
      return m_deleteList;
   }

   public String getDestination()
   {
      return destination;
   }

   public String getDigest()
   {
      return digest;
   }

   public Vector<String> getFileList()
   {
      return fileList;
   }

   public String getFriendlyName()
   {
      return friendlyName;
   }

   public String getName()
   {
      return name;
   }

   public String getPkgDefDestination()
   {
      return pkgDefDestination;
   }

   public String getPkgDefFilename()
   {
      return pkgDefFilename;
   }

   public String getSource()
   {
      return source;
   }

   public String getTerminate()
   {
      return terminate;
   }

   public boolean isAutoExtract()
   {
      return autoExtract;
   }

   public boolean isDownloaded()
   {
      return downloaded;
   }

   public boolean isMandatory()
   {
      return mandatory;
   }

   public boolean isSavePkgDef()
   {
      return savePkgDef;
   }

   /**
    * Saves the smart package definition both to the specified
    * packageDefinition location and to the default 'update' directory
    * to aid in the future removal of files.
    * 
    * @return - true on success, false otherwise.
    */
   public boolean store()
   {
      boolean bSuccess = true;
      
      if (savePkgDef)
      {
         DownloadMgr.trace(4, "downloadPackage",
            "Storing package definition:" + pkgDefFilename + "  Dest=" + pkgDefDestination);
         bSuccess = DownloadMgr.storePkgDef(db,pkgDefFilename, pkgDefDestination);
      }
      bSuccess = storePkgInfo(db) && bSuccess;
      return bSuccess;
   }
   
   /**
    * Executes the provided command line arguements.
    * 
    * @param commands - command string
    * @param waitFor - wait for command flag
    * @return Highest exit value of the executed commands, or 1 on exception.
    */
   private int executeCommandList(String commands, boolean waitFor)
   { 
      int exitVal = 0;
      
      if (commands != null )
      {
         StringTokenizer strToken = new StringTokenizer(commands,";");
         try
         {
            Runtime rt = Runtime.getRuntime();
            int currExitVal;
            String[] env = DownloadMgr.getEnvArray(workingFolder);

            while (strToken.hasMoreTokens())
            {
               String token = strToken.nextToken();
               DownloadMgr.trace(8, "executeCommandList", "executing: " + token);  
               Process p = rt.exec(token,env);
               // start streams
               StreamGobbler error = new StreamGobbler(p.getErrorStream(), "ERROR");
               StreamGobbler output = new StreamGobbler(p.getInputStream(), "OUTPUT");
                       
               error.start();
               output.start();
          
               currExitVal = 0;
               if (waitFor)
               {
                  currExitVal = p.waitFor();
               }
               DownloadMgr.trace(8, "executeCommandList", "Exit value : " + currExitVal);   
               
               if ( currExitVal > exitVal )
                  exitVal = currExitVal;
            }
         } catch (Exception e)
         {
            e.printStackTrace();
            exitVal=1;
         }
      }
      return exitVal;
   }
   
   // Returns true if the given file resolves to a location within the base directory.
   private static boolean isInsideDir(File baseDir, File file) throws IOException
   {
      String basePath = baseDir.getCanonicalPath();
      if (!basePath.endsWith(File.separator))
      {
         basePath += File.separator;
      }
      return file.getCanonicalPath().startsWith(basePath);
   }

   // Creates a PropertyDB structure which contains a list of all the files
   // installed from the zip file and stores it in the destination's update directory.
   // Saving this information allows clean removal of files upon package deletion.
   // Return true on success, false otherwise.
   private boolean storePkgInfo(PropertyDB pkgDB)
   {
      boolean success = true;
      PropertyDB pkgInfoDB = new PropertyDB(pkgDB);
      String larchiveName = pkgInfoDB.getString(null, NAM_ARCHIVENAME);
      String destDir = pkgInfoDB.getString(null, NAM_ARCHIVEDEST);   
      String pkgFileName = pkgInfoDB.getString(null, NAM_PKGDEFFILENAME);
      PropertyDB files = new PropertyDB(NAM_FILELIST);
      
      if((larchiveName != null) && (pkgFileName != null))
      {
         File zfile = new File(destDir + File.separatorChar + larchiveName);
         if(zfile.exists())
         {
            ZipFile zf = null;
            try
            {
               zf = new ZipFile(zfile);
               // Get the collection of entries as an enumeration, and
               // record each file entry.
               Enumeration <? extends ZipEntry> entries = zf.entries();
               int size = zf.size();
               int count = 1;
               for (int e = 0; e < size; e++)
               {
                  ZipEntry entry = entries.nextElement();
                  if (!entry.isDirectory())
                  {
                     // This is not a directory entry
                     String pathname = entry.getName();
                     String fileString = destDir + File.separatorChar + pathname;
                     if (!isInsideDir(new File(destDir + File.separatorChar + "."), new File(fileString)))
                     {
                        continue;
                     }
                     files.setString(null, "F" + count++, fileString);
                  }
               }
               // Close the zip file.
               zf.close();
            }
            catch(ZipException e)
            {
               e.printStackTrace();
               success = false;
            } catch (IOException e)
            {
               e.printStackTrace();
               success = false;
            }
            // add files PropertyDB to PkgInfoDB
            pkgInfoDB.addSubkey(files);
            success = DownloadMgr.storePkgDef(pkgInfoDB, pkgFileName, destDir + File.separatorChar + DownloadMgr.DOWNLOAD_MGR_FOLDER) && success;
         }
      }
      return success; 
   }
}
