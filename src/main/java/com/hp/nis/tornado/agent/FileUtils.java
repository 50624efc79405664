package com.hp.nis.tornado.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileUtils {

	/**
	 * Copy one file to another location
	 * @param file
	 * @param newFile
	 */
	public static final void copy(File file, File newFile)
	{

		try
		{
			FileInputStream in = new FileInputStream(file);
			FileOutputStream out = new FileOutputStream(newFile);
			copy(in, out);
			in.close();
			out.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Copy one stream to another stream
	 * @param in
	 * @param out
	 * @throws IOException
	 */
	private static final void copy(InputStream in, OutputStream out)
	            throws IOException
	{
		//lock the streams
		synchronized (in)
	    {
			synchronized (out)
			{
			    byte[] buffer = new byte[256];
			    while (true)
			    {
			        int bytesread = in.read(buffer);
			        if (bytesread == -1) break;
			        out.write(buffer,0,bytesread);
			    }
			}
	    }
	}

	 
	/**
	 * 
	 * @description scans a folder and returns all of the subdirectories and files thereof
	 * @param folder
	 * @return
	 */
	public static final List<File> listFiles(File folder)
	{
		File file[]=folder.listFiles();
		List<File> subFolders=new LinkedList<File>();
		if(file!=null)
		{
			for(int i=0;i<file.length;i++){
	            subFolders.add(file[i]);
			}
	   }
	   return subFolders;
	}
	 
	/**
	 * 
	 * @description scans a folder and returns all of the subdirectories and files thereof
	 * if recursive is true, it will go deeper into the directory
	 * @param newFolder
	 * @return
	 */
	public static List<File> listFiles(File newFolder, boolean recursive)
	{
		//if this is not recursive, do it the easy way
		if (!recursive)
		{
			return listFiles(newFolder);
		}
		
		List<File> returnList = new LinkedList<File>();
		List<File> foldersToScan = new LinkedList<File>();
		//add starting folder to folders to scan
		foldersToScan.add(newFolder);
		while (foldersToScan.size() > 0)
		{
			File folder = foldersToScan.get(0);
			//if it is a directory scan the folder
			if (folder.isDirectory())
			{
				//put the subdir on the list to scan
				foldersToScan.addAll(listFiles(folder));
			}
			//get rid of this folder from the list to scan
			foldersToScan.remove(0);
			//add it to the return list
			returnList.add(folder);
		}
		
		return returnList;
	}
	
	/**
	 * copyFolder copies a folder and all its files to a new location 
	 * @param src	is a reference to a directory
	 * @param dest	is the the destination directory name
	 * @param overwrite should overwrite existing file
	 * @param abort if this is set to true before the operation finish, the operation will stop.
	 */
	public static final void copyFolder(File src, File dest, boolean overwrite, AtomicBoolean abort)
	{
		List<File> subFolders=listFiles(src, true);
		String dstPath = dest.getPath();
		String srcPath = src.getPath();
		for(int i=0; (i<subFolders.size()) && (abort == null || !abort.get()); i++){
			
			File f = subFolders.get(i);
			
			if (f.exists())
			{
				
				// every listed path starts with the source path; swap only that prefix
				String newPath = dstPath + f.getPath().substring(srcPath.length());
				
				File newFile = new File(newPath);
				
				if( f.isDirectory() ) 
					newFile.mkdirs();
				else
				{
					if (overwrite || !newFile.exists())
						copy(f, newFile);
				}
			}
		}
	}

	/**
	 * 
	 * @description deletes a folder
	 * @param target
	 */
	public static final void deleteFolder(File target){

		if(target.isDirectory()){
			List<File> subFolders=listFiles(target, false);

			for(int i=0;i<subFolders.size();i++){
				File f = subFolders.get(i);
				if(f.isDirectory()){
					deleteFolder(f);

				}
				else{
					boolean deleted = f.delete();
					if (!deleted)
						Tornado.println("Could not delete " + f.getAbsolutePath());
				}
			}

			boolean deleted = target.delete();
			if (!deleted)
				Tornado.println("Could not delete " + target.getAbsolutePath());
		}

	}

}
