package com.hp.nis.tornado.agent;

import java.io.IOException;

/**
 * Thrown when a text is not a PropertyDB.
 */
public class DBParseException extends IOException
{
	public DBParseException(String msg)
	{
		super(msg);
	}
}
