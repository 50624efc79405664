package com.hp.nis.tornado.boot;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads classes from the jars added to it. Its parent is asked first, so the
 * agent's own interfaces are the ones that the loaded classes implement.
 */
public class JarClassLoader extends URLClassLoader
{
	public JarClassLoader(ClassLoader parent)
	{
		super(new URL[0], parent);
	}

	public void loadupJar(File jar)
	{
		try
		{
			addURL(jar.toURI().toURL());
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
	{
		return super.loadClass(name, resolve);
	}
}
