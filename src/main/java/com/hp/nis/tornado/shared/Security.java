package com.hp.nis.tornado.shared;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of the passwords that the agent stores (AES, Base64 text). The key lives
 * in a key file in the working folder.
 */
public class Security
{
	public static final String KEY_FILENAME = "security.key";

	private static final String ALGORITHM = "AES";
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_LENGTH = 128;

	private static SecretKey s_key = null;

	/**
	 * Option "ia" makes the agent's key ready: it is loaded from the key file, which the
	 * first run creates with a new random key.
	 */
	public static void main(String[] args)
	{
		if (args.length > 0 && args[0].equals("ia"))
			initAgentKey();
		else
			System.out.println("Usage: Security ia");
	}

	private static synchronized void initAgentKey()
	{
		File keyFile = new File(KEY_FILENAME);
		try
		{
			if (keyFile.exists())
			{
				byte[] key = Base64.getDecoder().decode(Files.readString(keyFile.toPath()).trim());
				s_key = new SecretKeySpec(key, ALGORITHM);
			}
			else
			{
				KeyGenerator generator = KeyGenerator.getInstance(ALGORITHM);
				generator.init(128);
				s_key = generator.generateKey();
				Files.writeString(keyFile.toPath(), Base64.getEncoder().encodeToString(s_key.getEncoded()));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * With encrypt false the text comes back as it is.
	 */
	public static String encrypt(String text, boolean encrypt)
	{
		if (!encrypt || text == null)
			return text;
		try
		{
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, s_key, new GCMParameterSpec(TAG_LENGTH, iv));
			byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			byte[] out = new byte[IV_LENGTH + data.length];
			System.arraycopy(iv, 0, out, 0, IV_LENGTH);
			System.arraycopy(data, 0, out, IV_LENGTH, data.length);
			return Base64.getEncoder().encodeToString(out);
		}
		catch (GeneralSecurityException e)
		{
			e.printStackTrace();
			return text;
		}
	}

	/**
	 * Text that isn't a ciphertext of this key, such as a plain password, comes back as it is.
	 */
	public static String decrypt(String text, boolean encrypted)
	{
		if (!encrypted || text == null)
			return text;
		try
		{
			byte[] in = Base64.getDecoder().decode(text);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, s_key, new GCMParameterSpec(TAG_LENGTH, in, 0, IV_LENGTH));
			byte[] data = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
			return new String(data, StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException | GeneralSecurityException e)
		{
			return text;
		}
	}
}
