/*
 * Checks the text format that PropertyDB reads and writes: a named block in braces holding
 * name=value lines and nested sub-key blocks. Parsing from a Reader, typed setters and getters,
 * writing and re-parsing, deep copying, variable substitution and removal are all exercised. So is
 * the DBParseException thrown for text that is not a single well-formed block.
 */
package com.hp.nis.tornado.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;

public class PropertyDBTest
{
	private static PropertyDB parse(String text) throws IOException
	{
		return new PropertyDB(new StringReader(text));
	}

	@Test
	public void namesAndValuesKeepTheirCharacters() throws IOException
	{
		// Values keep +, /, =, :, spaces and angle brackets, and names may hold *, ., - and $.
		// toString must reproduce the input exactly.
		String text = "DenyAllExcept {\n"
			+ "Cred=a+b/c==\nPath=/tmp/x:y z <DEFAULT_PASSWORD>\nEmpty=\n"
			+ "IPaddresses {\n10.0.*.*=Allow\n192.168.1.20=Allow\nhost-1.$x=Deny\n}\n"
			+ "}\n";
		PropertyDB db = parse(text);
		assertEquals("Allow", db.getString("IPaddresses", "10.0.*.*"));
		assertEquals("Allow", db.getString("IPaddresses", "192.168.1.20"));
		assertEquals("Deny", db.getString("IPaddresses", "host-1.$x"));
		assertEquals("a+b/c==", db.getString(null, "Cred"));
		assertEquals("/tmp/x:y z <DEFAULT_PASSWORD>", db.getString(null, "Path"));
		assertEquals("", db.getString(null, "Empty"));
		assertEquals(text, db.toString());
		assertSame(db, db.getSubkeyDB("IPaddresses").getParent());
	}

	@Test
	public void commentsAndBlankLinesBetweenLines() throws IOException
	{
		// Line and block comments, CRLF endings and blank lines are skipped, and spaces around "="
		// and the value are trimmed. The last closing brace needs no newline after it.
		PropertyDB db = parse("// header\r\nCmd {\r\n\r\n/* a\n comment */ Key =  some value  \r\n}");
		assertEquals("Cmd", db.getDBName());
		assertEquals("some value", db.getString(null, "Key"));
	}

	@Test
	public void readerIsLeftBehindTheClosingBrace() throws IOException
	{
		// One reader holds two blocks. The first parse stops right after its closing brace, so the
		// second parse starts at B.
		StringReader rdr = new StringReader("A {\n}\nB {\nk=v\n}\n");
		assertEquals("A", new PropertyDB(rdr).getDBName());
		assertEquals("v", new PropertyDB(rdr).getString(null, "k"));
	}

	@Test
	public void textThatIsNoDBThrows() throws IOException
	{
		// The cases are empty text, plain text, a block with no name, a missing closing brace, a
		// line without "=", and a line without a name.
		String[] bad = { "", "Update Successfull", "{a=b}", "A {\nk=v\n", "A {\nk v\n}\n", "A {\n= v\n}\n" };
		for (String text : bad)
		{
			try
			{
				parse(text);
				fail("parsed: " + text);
			}
			catch (DBParseException e)
			{
			}
		}
		try
		{
			parse("A {\n/* a\nb */\nk v\n}\n");
			fail("parsed");
		}
		catch (DBParseException e)
		{
			assertEquals("lines of a comment count", "= or { expected after k: v, line 4", e.getMessage());
		}
	}

	@Test
	public void typedValuesAndDefaults() throws IOException
	{
		PropertyDB db = new PropertyDB("T");
		db.setInteger(null, "Port", 51112);
		db.setLong("Sub", "Time", 1234567890123L);
		db.setBoolean(null, "Flag", true);
		db.setString(null, "Bad", "x1");
		// The values go through toString and a new parse, so they must survive as text. "x1" is no
		// integer, so the default 7 is returned. A missing sub-key gives null for both getString
		// and getNames, and names come back in insertion order.
		db = parse(db.toString());
		assertEquals(51112, db.getInteger(null, "Port", 0));
		assertEquals(1234567890123L, db.getLong("Sub", "Time", 0));
		assertEquals(true, db.getBoolean(null, "Flag", false));
		assertEquals(7, db.getInteger(null, "Bad", 7));
		assertEquals(true, db.getBoolean(null, "Absent", true));
		assertNull(db.getString("NoSub", "Port"));
		assertNull(db.getNames("NoSub"));
		assertEquals("[Port, Flag, Bad]", db.getNames(null).toString());
		assertEquals("[Sub]", db.getSubkeys(null).toString());
	}

	@Test
	public void copyIsDeepAndSubstitutionReachesSubkeys() throws IOException
	{
		PropertyDB db = parse("P {\nDestination=$Server_ID\nCommands {\nCommandList=$Server_ID/run.sh\n}\n}\n");
		// The copy is taken before substitution, so it keeps $Server_ID. Its sub-keys point back
		// to the copy, and edits to the copy leave db untouched.
		PropertyDB copy = new PropertyDB(db);
		db.substituteVariable("$Server_ID", "S1");
		assertEquals("S1", db.getString(null, "Destination"));
		assertEquals("S1/run.sh", db.getString("Commands", "CommandList"));
		assertEquals("$Server_ID/run.sh", copy.getString("Commands", "CommandList"));
		assertSame(copy, copy.getSubkeyDB("Commands").getParent());
		copy.removeSubkey("Commands");
		copy.removeName("Destination");
		assertEquals("P {\n}\n", copy.toString());
		assertEquals("S1", db.getString(null, "Destination"));
	}
}
