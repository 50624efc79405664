/*
 * Tests AgentSetup: how setEncryption maps its text to an encryption type, and that the passwords
 * in the setup file round-trip through the Security key when EncryptedPasswords is true.
 */
package com.hp.nis.tornado.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.hp.nis.tornado.boot.EasyProperties;
import com.hp.nis.tornado.shared.Security;

import org.junit.Test;

public class AgentSetupTest extends AgentTestBase
{
	@Test
	public void encryptionTypes()
	{
		AgentSetup setup = new AgentSetup("setup.cfg");
		setup.setDefaultValues();
		// Defaults give 0, "ssl" and "1" give 1, "0" and "5" give 0, and "AES" throws
		// IllegalArgumentException, leaving the previous value of 1.
		assertEquals(0, setup.getEncryption());
		setup.setEncryption("ssl");
		assertEquals(1, setup.getEncryption());
		setup.setEncryption("0");
		assertEquals(0, setup.getEncryption());
		setup.setEncryption("5");
		assertEquals(0, setup.getEncryption());
		setup.setEncryption("1");
		assertEquals(1, setup.getEncryption());
		try
		{
			setup.setEncryption("AES");
			fail("AES accepted");
		}
		catch (IllegalArgumentException e)
		{
			assertEquals(1, setup.getEncryption());
		}
	}

	@Test
	public void encryptedPasswordsRoundTrip() throws Exception
	{
		// Loads or creates security.key in the cleaned working folder, so the key is ready before
		// AgentSetup encrypts or decrypts.
		Security.main(new String[] { "ia" });
		EasyProperties file = new EasyProperties();
		file.setStringValue("EncryptedPasswords", "true");
		file.setStringValue("ServerPassword", "plain");
		file.store("setup.cfg");

		AgentSetup setup = new AgentSetup("setup.cfg");
		setup.setDefaultValues();
		setup.load();
		// A plain ServerPassword reads back unchanged because Security.decrypt returns text it
		// cannot decrypt as it is.
		assertEquals("plain", setup.getServerPWD());
		assertEquals("procurve", setup.getPassword());
		setup.store();

		file = new EasyProperties("setup.cfg");
		// After store, both file values differ from their plain text, and a fresh AgentSetup
		// decrypts them back.
		assertNotEquals("procurve", file.getStringValue("Password"));
		assertNotEquals("plain", file.getStringValue("ServerPassword"));
		AgentSetup reloaded = new AgentSetup("setup.cfg");
		reloaded.load();
		assertEquals("procurve", reloaded.getPassword());
		assertEquals("plain", reloaded.getServerPWD());

		// With the flag false, the stored ciphertext is taken as the password itself.
		file.setStringValue("EncryptedPasswords", "false");
		file.store("setup.cfg");
		reloaded.load();
		assertEquals(file.getStringValue("Password"), reloaded.getPassword());
	}
}
