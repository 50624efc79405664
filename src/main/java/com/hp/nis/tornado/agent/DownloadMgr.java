package com.hp.nis.tornado.agent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.CRC32;

public class DownloadMgr
{
	//one instance per destination folder so there is never a collision
	private static HashMap<String, DownloadMgr> s_instances =
		new HashMap<String, DownloadMgr>();

	public static final String DOWNLOAD_MGR_FOLDER = "update";
	private static final int STILL_WORKING_DELAY = 10000;	// send still working every 10 seconds.
	private static final String SERVER_ID_VARIABLE = "$Server_ID";
	private static final String TEMP = "_temp";
	private static final String BACKUP = "_back";
	private static final String ROLL_BACK_AFTER_RESTART_FILE = "rollBack_";

	/**
	 * Returns the DownloadMgr for the given folder, creating it if needed.
	 * @param destinationFolder the folder where the files will go.
	 */
	public static DownloadMgr getInstance(String destinationFolder)
	{
		DownloadMgr instance = s_instances.get(destinationFolder);
		if (instance == null) 
		{
			instance = new DownloadMgr(destinationFolder);
			s_instances.put(destinationFolder, instance);
		}
		
        return instance;
	}
	
	private DownloadMgr(String destinationFolder)
	{
		m_destFolder = destinationFolder;

		timer = new Timer(true);
		
	}
	
	public void sendManifest(DataOutputStream dos) throws IOException
	{
		loadManifest();

		try
		{
			dos.writeUTF(m_manifest.toString());
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw e;
		}
	}

	public CommandProcessor.UpdateAction processDiffList(PropertyDB dbDL, DataOutputStream dos,
								DataInputStream dis) throws IOException
	{
		CommandProcessor.UpdateAction updateAction = CommandProcessor.UpdateAction.CONTINUE;
		//process the diff list
		PropertyDB installListDB = dbDL.getSubkeyDB("InstallList");
		PropertyDB removeListDB = dbDL.getSubkeyDB("RemoveList");
		Vector<String> inst = installListDB.getSubkeys(null);
		Vector<String> remv = removeListDB.getSubkeys(null);
		boolean bSuccess = true;
		//package list
		HashMap<String,TornadoPackage> packages = new HashMap<String,TornadoPackage>();
		//backup nco-agent if we will install or remove at least one package
		if (inst.size() > 0 || remv.size() > 0)
			backupFolder(dos);
		//download
		bSuccess = downloadPackages(dos, dis, installListDB, packages);
		//extract
		bSuccess = bSuccess && extractPackages(dos, packages);
		//now store all XML definitions
		bSuccess = bSuccess && storePackageDefinitions(packages);
		//remove
		processRemoveList(removeListDB);
		//now process post install commands
		if (bSuccess)
		{
			int exitVal = processPostDownloadCommands(dos, packages);
			if (exitVal == 3) //rollback
				updateAction = CommandProcessor.UpdateAction.ROLLBACK;
			else //commands executed successfully
				if (shouldRestart(packages))
					updateAction = CommandProcessor.UpdateAction.RESTART;
		}
		else //(!bSuccess)
			updateAction = CommandProcessor.UpdateAction.ROLLBACK;		

		return updateAction;
	}

	/**
	 * 
	 * @param packages List of packages to install, all packages have terminate property set
	 * @return true if one of the packages has a terminate value other than no
	 */
	private boolean shouldRestart(HashMap<String,TornadoPackage> packages) {
		boolean restart = false;
		Iterator<TornadoPackage> pkgIter = packages.values().iterator();

		while(pkgIter.hasNext() && !restart) {
			TornadoPackage pkg = pkgIter.next();
			restart = !pkg.getTerminate().equalsIgnoreCase("no");
		}
		
		return restart;
	}

	private int processPostDownloadCommands(DataOutputStream dos, HashMap<String,TornadoPackage> packages) throws IOException
	{
		int exitVal = 0;
		Iterator<TornadoPackage> pkgIter = packages.values().iterator();
		while (pkgIter.hasNext() && (exitVal == 0 || exitVal == 2))
		{
			TornadoPackage pkg = pkgIter.next();
			trace(4, "processPostDownloadCommands", "execute PostInstall Commands:" + pkg.getFriendlyName());
			//walk through post-install commands
			int currExitVal = pkg.executePostInstallCommands();
			if (currExitVal > exitVal)
				exitVal = currExitVal;
			PropertyDB dbUpdate = new PropertyDB(TCMD_COMMANDS_EXECUTED);
			dbUpdate.setString(null, TCMD_PKG_NAME_KEY, pkg.getName()); 
			dbUpdate.setInteger(null, TCMD_EXIT_VALUE_KEY, currExitVal);
			dos.writeUTF(dbUpdate.toString());
		}
		PropertyDB dbCmd = null;
		if (exitVal == 0)
			dbCmd = new PropertyDB(TCMD_POST_PROCESSING_COMPLETE);
		else
		{
			dbCmd = new PropertyDB(TCMD_UPDATE_FAILED);
			dbCmd.setString(null, NAM_DESCRIPTION, TCMD_POST_INST_COMMAND_ERROR);
		}
		dos.writeUTF(dbCmd.toString());
		
		return exitVal;
	}
	
	private void processRemoveList(PropertyDB removeListDB)
	{
		Iterator<String> rem = removeListDB.getSubkeys(null).iterator();
		while (rem.hasNext())
		{
			String pkgName = rem.next();
			trace(4, "processDiffList", "Removing package:" + pkgName);
			PropertyDB dbPkg = removeListDB.getSubkeyDB(pkgName);
			if (dbPkg != null)
				TornadoPackage.removePackage(dbPkg);
		}
	}
	
	private boolean storePackageDefinitions(HashMap<String,TornadoPackage> packages)
	{
		boolean bSuccess = true; 
		Iterator<TornadoPackage> pkgIter = packages.values().iterator();
		while(pkgIter.hasNext())
		{
			TornadoPackage pkg = pkgIter.next();
			if (pkg.isDownloaded())
				bSuccess = pkg.store() && bSuccess;
		}
		
		return bSuccess;
	}
	
	private boolean extractPackages(DataOutputStream dos, HashMap<String,TornadoPackage> packages) throws IOException
	{
		boolean bSuccess = true; 
		Iterator<TornadoPackage> pkgIter = packages.values().iterator();
		while(pkgIter.hasNext())
		{
			TornadoPackage pkg = pkgIter.next();
			trace(4, "processDiffList", "Extracting package:" + pkg.getFriendlyName());
			if (pkg.isDownloaded() && pkg.isAutoExtract())
			{
				boolean extracted = pkg.extract();
				bSuccess = extracted && bSuccess;
				PropertyDB dbReq = new PropertyDB(TCMD_PKG_EXTRACTED);
				dbReq.setString(null, TCMD_PKG_NAME_KEY, pkg.getName());
				dbReq.setBoolean(null, TCMD_SUCCESS_KEY, extracted);
				dos.writeUTF(dbReq.toString());
			}
		}
		PropertyDB dbCmd = null;
		if (bSuccess)
			dbCmd = new PropertyDB(TCMD_EXTRACT_COMPLETE);
		else
		{
			dbCmd = new PropertyDB(TCMD_UPDATE_FAILED);
			dbCmd.setString(null, NAM_DESCRIPTION, TCMD_EXTRACT_ERROR);
		}
		dos.writeUTF(dbCmd.toString());
		
		return bSuccess;
	}
	
	private boolean downloadPackages(DataOutputStream dos, DataInputStream dis, PropertyDB installListDB,
							HashMap<String,TornadoPackage> packages) throws IOException
	{
		//walk list and download
		boolean bSuccess = true;
		Iterator<String> i = installListDB.getSubkeys(null).iterator();
		while (i.hasNext())
		{
			String pkgName = i.next();
			PropertyDB dbPkg = installListDB.getSubkeyDB(pkgName);
			if (dbPkg != null)
			{
				// substitute any Tornado location specific references before
				// parsing and persisting in the package database
				dbPkg.substituteVariable(SERVER_ID_VARIABLE, m_destFolder);
				TornadoPackage pkg = new TornadoPackage(dbPkg, m_destFolder);
				packages.put(pkgName, pkg);
				bSuccess = pkg.downloadPackage(dos, dis) && bSuccess;
			}
		}
		
		PropertyDB dbCmd = null;
		if (bSuccess)
			dbCmd = new PropertyDB(TCMD_DOWNLOAD_COMPLETE);
		else
		{
			dbCmd = new PropertyDB(TCMD_UPDATE_FAILED);
			dbCmd.setString(null, NAM_DESCRIPTION, TCMD_DOWNLOAD_ERROR);
		}
		dos.writeUTF(dbCmd.toString());
		
		return bSuccess;
	}
	
	/*
	 * Process the Ad-hoc command based on the list given in the file parameter
	 * Downloads the file and overwrites the existing ones
	 * After that gets the list of files to remove and deletes those files 
	 */
	public void processAdhocFiles(PropertyDB dbFL, DataOutputStream dos,
								  DataInputStream dis) throws IOException
	{

        trace(4, "processAdhocFiles", "Processing now...");
        boolean bSuccess = true;

        Iterator<String> iSk = dbFL.getSubkeys(null).iterator();
        while (iSk.hasNext())
        {
            //Processes each file one by one...
            String key = iSk.next();
            PropertyDB db = dbFL.getSubkeyDB(key);

            // Get the file details for the file
            String sName = db.getString(null, NAM_FILENAME);
            // The dest folder is already known using the Tornado Location ID
            // As the location may be changing after moving the Tornado Install
            // The destination folder value is concatenated to LocationID/AgentID
            // in the m_destFolder
            String sDest = m_destFolder + File.separator + db.getString(null, NAM_DESTINATION);
            String sSrc  = db.getString(null, NAM_SOURCE);

            if (sName != null && sDest != null && sSrc != null)
            {
                String sFile = sDest + File.separator + sName;
                File fTarget = new File(sFile);
                if (!isWithinDestFolder(fTarget))
                {
                        trace(2, "processAdhocFiles", "Skipping file outside of " + m_destFolder + ": " + sFile);
                        continue;
                }
                boolean bGet = true;
                // If file exists, compute CRC and check with the given one
                if (fTarget.exists())
                {
                        long crcTarget = computeCRC(fTarget);
                        bGet = crcTarget != db.getLong(null, NAM_HASH, 0L);
                }
                if (bGet)
                {
                        Tornado.println("[DownloadMgr::processAdhocFiles] Getting file:" + sName + " saving to:" + sDest);
                        int idx = sSrc.lastIndexOf(File.separator);

                        if (idx > 0)
                        {
                                sSrc = sSrc.substring(0, idx);
                        }
                        else if (idx <= 0)
                        {
                                sSrc = "";
                        }

                        bSuccess = downloadFile(sName, sSrc, sDest, dos, dis) && bSuccess;
                }
            }
        }

        // Trigger Server to send the list of files to be deleted
        try
        {
            PropertyDB dbRCmd = new PropertyDB("RequestRemovalFiles");
            dos.writeUTF(dbRCmd.toString());
            String sReply = null;

            sReply = dis.readUTF();
            PropertyDB dbFiles = Tornado.createCmdObj(sReply);

            // Delete the files specified
            deleteAdhocFiles(dbFiles);
            trace(5, "[DownloadMgr::processAdhocFiles] Sent request for Removal Files and received reply", "Reply=" + sReply);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        PropertyDB dbCmd = null;
        if (bSuccess)
            dbCmd = new PropertyDB("DownloadAdhocFilesComplete");
        else
        {
            dbCmd = new PropertyDB(TCMD_UPDATE_FAILED);
            dbCmd.setString(null, NAM_DESCRIPTION, TCMD_DOWNLOAD_ERROR);
        }
        dos.writeUTF(dbCmd.toString());
	}

	protected void deleteAdhocFiles(PropertyDB dbFL)
	{
        trace(4, "deleteAdhocFiles", "Deleting now...");

		Iterator<String> iSk = dbFL.getSubkeys(null).iterator();
		while (iSk.hasNext())
		{
			//Processes each file one by one...
			String key = iSk.next();
			PropertyDB db = dbFL.getSubkeyDB(key);

			// Get the file details for the file
			String sName = db.getString(null, NAM_FILENAME);

            // The dest folder is already known using the Tornado Location ID
			// As the location may be changing after moving the Tornado Install
			// The destination folder value is concatenated to LocationID/AgentID
			// in the m_destFolder
			String sDest = m_destFolder + File.separator + db.getString(null, NAM_DESTINATION);
			if (sDest != null && sName != null)
			{
                String sFile = sDest + File.separator + sName;
                File fTarget = new File(sFile);
                if (!isWithinDestFolder(fTarget))
                {
                        trace(2, "deleteAdhocFiles", "Skipping file outside of " + m_destFolder + ": " + sFile);
                        continue;
                }
                if (fTarget.exists())
                        fTarget.delete();
			}
		}
    }

	private boolean isWithinDestFolder(File target)
	{
		try
		{
			String base = new File(m_destFolder).getCanonicalPath();
			String path = target.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.equals(base) || path.startsWith(prefix);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
	}

	//archName and destdir are qualified names
	protected static boolean downloadFile(String archName, String srcDir, String destDir, DataOutputStream dos,
			DataInputStream dis) throws IOException
	{
        PropertyDB dbReq = new PropertyDB(TCMD_REQUEST_FILE);
		dbReq.setString(null, "Source", srcDir);
		dbReq.setString(null, "Filename", archName);
		String outFile = destDir + File.separator + archName;
		boolean bSuccess = true;
		dos.writeUTF(dbReq.toString());
		int n = dis.readInt();
		byte[] data = new byte[n];
		dis.readFully(data);
		try
		{
			File f = new File(destDir);
			f.mkdirs();
			try (FileOutputStream fos = new FileOutputStream(outFile))
			{
				fos.write(data);
				fos.flush();
			}
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			bSuccess = false;
		}
		return bSuccess;
	}
	
	protected static boolean storePkgDef(PropertyDB dbDef, String filename, String dest)
	{
		String destFile = dest + File.separator + filename;
		dbDef.setFilename(destFile);
		dbDef.setIsFile(true);
		boolean bRet = true;
		try
		{
			File parent = new File(dest);
			//ensure parent dir is created
			if (parent != null && !parent.exists())
			{
				parent.mkdirs();
			}
			dbDef.store(true);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			bRet = false;
		}
		
		return bRet;
	}
	
	public void loadManifest()
	{
		m_manifest = new PropertyDB("TornadoManifest");
		String dir = "."+File.separator+"config";
		String fspec = "pkg";
		m_manifest.scanFilespec(dir, fspec);
		//now scan the updates folder
		//be careful, if there is a dupe, it will have duplicates
		dir = m_destFolder + File.separator + "config";
		m_manifest.scanFilespec(dir, fspec);
	}
	
	public static void trace(int severity, String hdr, String msg)
	{
		Tornado.println("[DownloadMgr::"+hdr+"]" + msg);
	}

    private String m_destFolder;
	private PropertyDB m_manifest;
	private Timer timer;

	private class SendStillWorking extends TimerTask {
		private DataOutputStream dos = null;
		private AtomicBoolean abort;

		public SendStillWorking(DataOutputStream dos, AtomicBoolean abort) {
			this.dos = dos;
			this.abort = abort;
		}

		@Override
		public void run() {
			String s = TCMD_STILL_WORKING+" {\n}\n";
			try
			{
				dos.writeUTF(s);
			} catch (IOException e) {
				e.printStackTrace();
				abort.set(true);
			}
		}
	}

	private void backupFolder(DataOutputStream dos) {
		File working = new File(m_destFolder);
		File backup = new File(m_destFolder + BACKUP);
		final AtomicBoolean abort = new AtomicBoolean(false);
		SendStillWorking ssw = this.new SendStillWorking(dos, abort);
		
		//send still working every 10 seconds.
        timer.schedule(ssw, STILL_WORKING_DELAY, STILL_WORKING_DELAY);

		//delete old backup if exists
		FileUtils.deleteFolder(backup);
		FileUtils.copyFolder(working, backup, false, abort);
		
		ssw.cancel();
	}
	
	public void rollBack(DataOutputStream dos)
	{
		if(existBackup())
		{
			trace(2, "rollBack", "Rolling back");
			File working = new File(m_destFolder);
			File backup = new File(m_destFolder + BACKUP);
			//delete the nco-agent folder where the failed installation was done
			FileUtils.deleteFolder(working);
			final AtomicBoolean abort = new AtomicBoolean(false);
			SendStillWorking ssw = this.new SendStillWorking(dos, abort);
			timer.schedule(ssw, STILL_WORKING_DELAY, STILL_WORKING_DELAY);
			//restore backup
			FileUtils.copyFolder(backup, working, true, abort);
			//delete backup
			FileUtils.deleteFolder(backup);
			
			ssw.cancel();
		}
	
	}

	public boolean existBackup() {
		File backup = new File(m_destFolder + BACKUP);
		return backup.exists();
	}
	
	public void deleteBackup() {
		//delete backup
		File backup = new File(m_destFolder + BACKUP);
		FileUtils.deleteFolder(backup);
	}
	
	public void markForRollBackAfterRestart()
	{
		
		File rollBackAfterRestart = new File(ROLL_BACK_AFTER_RESTART_FILE+m_destFolder);
		try
		{
			rollBackAfterRestart.createNewFile();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public void cleanRollBackAfterRestart() {
		File rollBackAfterRestart = new File(ROLL_BACK_AFTER_RESTART_FILE+m_destFolder);
		rollBackAfterRestart.delete();
	}

	public boolean shouldRollBack() {
		File rollBackAfterRestart = new File(ROLL_BACK_AFTER_RESTART_FILE+m_destFolder);
		return rollBackAfterRestart.exists();
	}

	/* Compute the CRC value of the file
	 *   
	 */
	private long computeCRC(File file)
	{
		long crc = 0;

		try (FileInputStream fis = new FileInputStream(file)) {
			int fSize = fis.available();
			byte []buf = new byte[fSize];
			fis.read(buf);

			CRC32 crc32 = new CRC32();
			crc32.update(buf);

			crc = crc32.getValue();	

		} catch(IOException ioe) {
			ioe.printStackTrace();
			crc = -1;
		}

		return crc;
	}

    protected static String[] getEnvArray(String destFolder)
    {
        Map<String, String> currEnv = System.getenv();
        Set<Map.Entry<String, String>> entrySet = currEnv.entrySet();
        
        String[] env = new String [entrySet.size()+1];
        
        Iterator<Map.Entry<String, String>> it = entrySet.iterator();
        
        int i = 1;
        env[0] = "Server_ID="+destFolder;
        while (it.hasNext())
        {
            Map.Entry<String, String> e = it.next();
            env[i] = e.getKey() + "=" + e.getValue();
            i++;
        }

        return env;
    }

	//Constants
	private static final String NAM_DESCRIPTION = "Description";

	// commands and keys sent to the server
	private static final String TCMD_COMMANDS_EXECUTED = "CommandsExecuted";
	private static final String TCMD_PKG_EXTRACTED = "PkgExtracted";
	private static final String TCMD_REQUEST_FILE = "RequestFile";
	private static final String TCMD_PKG_NAME_KEY = "Name";
	private static final String TCMD_SUCCESS_KEY = "Success";
	private static final String TCMD_COMMAND_NAME_KEY = "Name";
	private static final String TCMD_EXIT_VALUE_KEY = "ExitValue";
	private static final String TCMD_STILL_WORKING = "StillWorking";

	// send complete signals
	private static final String TCMD_POST_PROCESSING_COMPLETE = "PostProcessingComplete";
	private static final String TCMD_EXTRACT_COMPLETE = "ExtractComplete";
	private static final String TCMD_DOWNLOAD_COMPLETE = "DownloadComplete";

	// send failure signals
	private static final String TCMD_UPDATE_FAILED = "UpdateFailed";
	private static final String TCMD_DOWNLOAD_ERROR = "DownloadError";
	private static final String TCMD_POST_INST_COMMAND_ERROR = "PostInstallCommandError";
	private static final String TCMD_EXTRACT_ERROR = "ExtractError";

	// Database entries are based on following Names
	private static final String NAM_FILENAME = "Filename";

	// The destination file path relative to the root folder for Tornado agent
	// i.e. /update /update/SystemManagement etc.
	private static final String NAM_DESTINATION = "DestinationPath";

	//The source file path relative to the manifest location in default repository
	private static final String NAM_SOURCE = "SourcePath";

	//The Hash of the file expected
	private static final String NAM_HASH = "HASH";
	
}
