package com.hp.nis.tornado.agent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.Writer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The agent's data format: commands and replies, the ACL file, package definitions and
 * the manifest. A DB has a name, named values and subkeys, which are DBs themselves:
 *
 * <pre>
 * Name {
 * key=value
 * Sub {
 * key=value
 * }
 * }
 * </pre>
 *
 * A name is a word of letters, digits and the characters _ . * - $ : and a value is the
 * rest of its line, trimmed. Comments may stand between lines.
 */
public class PropertyDB
{
	public PropertyDB(String name)
	{
		m_name = name;
	}

	/**
	 * Deep copy.
	 */
	public PropertyDB(PropertyDB db)
	{
		m_name = db.m_name;
		m_values.putAll(db.m_values);
		for (PropertyDB sub : db.m_subkeys)
			addSubkey(new PropertyDB(sub));
	}

	/**
	 * Reads one DB; the reader is left just behind its closing brace.
	 */
	public PropertyDB(Reader rdr) throws DBParseException, IOException
	{
		parse(rdr);
	}

	public PropertyDB(File file) throws DBParseException, IOException
	{
		Reader rdr = new BufferedReader(new FileReader(file));
		try
		{
			parse(rdr);
		}
		finally
		{
			rdr.close();
		}
	}

	public String getDBName()
	{
		return m_name;
	}

	public PropertyDB getParent()
	{
		return m_parent;
	}

	public String getString(String subkey, String name)
	{
		PropertyDB db = getDB(subkey);
		return (db == null) ? null : db.m_values.get(name);
	}

	public String getString(String subkey, String name, String defaultValue)
	{
		String value = getString(subkey, name);
		return (value == null) ? defaultValue : value;
	}

	public int getInteger(String subkey, String name, int defaultValue)
	{
		try
		{
			return Integer.parseInt(getString(subkey, name, "").trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public long getLong(String subkey, String name, long defaultValue)
	{
		try
		{
			return Long.parseLong(getString(subkey, name, "").trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public boolean getBoolean(String subkey, String name, boolean defaultValue)
	{
		String value = getString(subkey, name);
		return (value == null) ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public void setString(String subkey, String name, String value)
	{
		PropertyDB db = getDB(subkey);
		if (db == null)
		{
			db = new PropertyDB(subkey);
			addSubkey(db);
		}
		db.m_values.put(name, value);
	}

	public void setInteger(String subkey, String name, int value)
	{
		setString(subkey, name, String.valueOf(value));
	}

	public void setLong(String subkey, String name, long value)
	{
		setString(subkey, name, String.valueOf(value));
	}

	public void setBoolean(String subkey, String name, boolean value)
	{
		setString(subkey, name, String.valueOf(value));
	}

	/**
	 * The value names of this DB (subkey null) or of a subkey; null when there is no such subkey.
	 */
	public Vector<String> getNames(String subkey)
	{
		PropertyDB db = getDB(subkey);
		return (db == null) ? null : new Vector<String>(db.m_values.keySet());
	}

	/**
	 * The subkey names of this DB (subkey null) or of a subkey; null when there is no such subkey.
	 */
	public Vector<String> getSubkeys(String subkey)
	{
		PropertyDB db = getDB(subkey);
		if (db == null)
			return null;
		Vector<String> names = new Vector<String>();
		for (PropertyDB sub : db.m_subkeys)
			names.add(sub.m_name);
		return names;
	}

	public void removeName(String name)
	{
		m_values.remove(name);
	}

	public PropertyDB getSubkeyDB(String name)
	{
		for (PropertyDB sub : m_subkeys)
		{
			if (sub.m_name.equals(name))
				return sub;
		}
		return null;
	}

	public void addSubkey(PropertyDB db)
	{
		db.m_parent = this;
		m_subkeys.add(db);
	}

	public void removeSubkey(String name)
	{
		PropertyDB db = getSubkeyDB(name);
		if (db != null)
		{
			m_subkeys.remove(db);
			db.m_parent = null;
		}
	}

	/**
	 * Replaces var by value in every value of this DB and its subkeys.
	 */
	public void substituteVariable(String var, String value)
	{
		for (Map.Entry<String, String> e : m_values.entrySet())
		{
			if (e.getValue() != null)
				e.setValue(e.getValue().replace(var, value));
		}
		for (PropertyDB sub : m_subkeys)
			sub.substituteVariable(var, value);
	}

	/**
	 * Adds each file of dir whose name ends in .ext as a subkey.
	 */
	public void scanFilespec(String dir, String ext)
	{
		File[] files = new File(dir).listFiles();
		if (files == null)
			return;
		Arrays.sort(files);
		for (int i = 0; i < files.length; i++)
		{
			if (files[i].isFile() && files[i].getName().endsWith("." + ext))
			{
				try
				{
					addSubkey(new PropertyDB(files[i]));
				}
				catch (IOException e)
				{
					Tornado.println("[PropertyDB::scanFilespec] Skipping " + files[i] + ": " + e.getMessage());
				}
			}
		}
	}

	public void setFilename(String filename)
	{
		m_filename = filename;
	}

	/**
	 * Nothing reads this flag: store writes the whole DB whatever it is.
	 */
	public void setIsFile(boolean isFile)
	{
	}

	/**
	 * Writes the DB to the file set by setFilename.
	 */
	public void store(boolean flag) throws IOException
	{
		store(new File(m_filename), flag);
	}

	/**
	 * Writes the text form of the DB to the file; the whole DB is written whatever the flag.
	 */
	public void store(File file, boolean flag) throws IOException
	{
		Writer out = new FileWriter(file);
		try
		{
			out.write(toString());
		}
		finally
		{
			out.close();
		}
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		append(sb);
		return sb.toString();
	}

	private void append(StringBuilder sb)
	{
		sb.append(m_name).append(" {\n");
		for (Map.Entry<String, String> e : m_values.entrySet())
			sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		for (PropertyDB sub : m_subkeys)
			sub.append(sb);
		sb.append("}\n");
	}

	private PropertyDB getDB(String subkey)
	{
		return (subkey == null) ? this : getSubkeyDB(subkey);
	}

	private void parse(Reader rdr) throws IOException
	{
		ParseTokenizer tok = new ParseTokenizer(rdr);
		nameSyntax(tok);
		if (tok.nextToken() != StreamTokenizer.TT_WORD)
			throw new DBParseException("DB name expected: " + tok);
		m_name = tok.sval;
		if (tok.nextToken() != '{')
			throw new DBParseException("{ expected: " + tok);
		parseBody(tok);
	}

	// Reads values and subkeys up to the closing brace of this DB
	private void parseBody(ParseTokenizer tok) throws IOException
	{
		while (tok.nextToken() != '}')
		{
			if (tok.ttype != StreamTokenizer.TT_WORD)
				throw new DBParseException("Name or } expected: " + tok);
			String name = tok.sval;
			int ttype = tok.nextToken();
			if (ttype == '=')
			{
				m_values.put(name, readValue(tok));
			}
			else if (ttype == '{')
			{
				PropertyDB sub = new PropertyDB(name);
				addSubkey(sub);
				sub.parseBody(tok);
			}
			else
				throw new DBParseException("= or { expected after " + name + ": " + tok);
		}
	}

	// A value is the rest of the line
	private static String readValue(ParseTokenizer tok) throws IOException
	{
		tok.resetSyntax();
		tok.wordChars(' ', '\u00ff');
		tok.wordChars('\t', '\t');
		tok.eolIsSignificant(true);
		String value = "";
		if (tok.nextToken() == StreamTokenizer.TT_WORD)
			value = tok.sval.trim();
		nameSyntax(tok);
		return value;
	}

	private static void nameSyntax(ParseTokenizer tok)
	{
		tok.resetSyntax();
		tok.wordChars('A', 'Z');
		tok.wordChars('a', 'z');
		tok.wordChars('0', '9');
		tok.wordChars('_', '_');
		tok.wordChars('.', '.');
		tok.wordChars('*', '*');
		tok.wordChars('-', '-');
		tok.wordChars('$', '$');
		tok.wordChars(':', ':');
		tok.whitespaceChars('\u0000', ' ');
		tok.eolIsSignificant(false);
	}

	private String m_name;
	private LinkedHashMap<String, String> m_values = new LinkedHashMap<String, String>();
	private Vector<PropertyDB> m_subkeys = new Vector<PropertyDB>();
	private PropertyDB m_parent = null;
	private String m_filename = null;
}
