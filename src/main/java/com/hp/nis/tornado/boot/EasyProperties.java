/*
 * A java.util.Properties with typed getters and setters that keep every value as its string form,
 * a constructor that loads a file and remembers its name for getFilename, and a store that writes
 * to a named file. Typed reads trim the text and fall back to the default when the key is absent.
 */
package com.hp.nis.tornado.boot;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * A properties file with typed values.
 */
public class EasyProperties extends Properties
{
	public EasyProperties()
	{
		super();
	}

	/**
	 * Loads the given file and remembers its name.
	 */
	public EasyProperties(String filename) throws FileNotFoundException
	{
		super();
		m_filename = filename;
		FileInputStream in = new FileInputStream(filename);
		try
		{
			load(in);
		}
		catch (IOException e)
		{
			// A read error during load is only printed, so the constructor still returns; a
			// missing file instead throws FileNotFoundException from the stream.
			e.printStackTrace();
		}
		finally
		{
			try { in.close(); } catch (IOException e) {}
		}
	}

	public String getFilename()
	{
		return m_filename;
	}

	public void store(String filename) throws IOException
	{
		FileOutputStream out = new FileOutputStream(filename);
		try
		{
			store(out, null);
		}
		finally
		{
			out.close();
		}
	}

	public String getStringValue(String key)
	{
		return getProperty(key);
	}

	public String getStringValue(String key, String defaultValue)
	{
		return getProperty(key, defaultValue);
	}

	/**
	 * A value that is absent or no number gives the default.
	 */
	public int getIntValue(String key, int defaultValue)
	{
		String value = getProperty(key);
		if (value == null)
			return defaultValue;
		try
		{
			// " 42 " gives 42, while "4x" or "" gives the default.
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public boolean getBooleanValue(String key, boolean defaultValue)
	{
		String value = getProperty(key);
		if (value == null)
			return defaultValue;
		// Only "true", in any case, gives true: "yes" or "1" gives false, not the default.
		return Boolean.parseBoolean(value.trim());
	}

	public void setStringValue(String key, String value)
	{
		setProperty(key, value);
	}

	public void setIntValue(String key, int value)
	{
		setProperty(key, String.valueOf(value));
	}

	public void setBooleanValue(String key, boolean value)
	{
		setProperty(key, String.valueOf(value));
	}

	public void removeKey(String key)
	{
		remove(key);
	}

	private String m_filename = null;
}
