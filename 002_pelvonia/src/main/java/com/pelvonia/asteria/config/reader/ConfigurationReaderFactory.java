/*
 * Decides where configuration files are read from. When NodeConfiguration reports this process as
 * a node, files are fetched over HTTP from the master host's config port under /config/, with
 * backslashes turned into slashes. Otherwise they are opened from the install directory. Callers
 * pass paths relative to the install path.
 */
package com.pelvonia.asteria.config.reader;

import com.pelvonia.asteria.config.ConfigurationException;
import com.pelvonia.asteria.config.nodeserver.NodeConfiguration;
import com.pelvonia.asteria.iframework.PathManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;

public class ConfigurationReaderFactory
{
	private ConfigurationReaderFactory()
	{
	}

	public static ConfigurationReader getReader(String path) throws FileNotFoundException, MalformedURLException
	{
		NodeConfiguration nodeConf = null;

		// Any failure to load the node configuration leaves nodeConf null, so reading falls back
		// to local files.
		try
		{
			nodeConf = NodeConfiguration.getInstance();
		}
		catch (FileNotFoundException e) {} // ignored!
		catch (ConfigurationException e) {} // ignored!
		
		// A node server reads its configuration from the master over HTTP
		if (nodeConf != null && nodeConf.isNode())
			return new HttpReader("http://" + nodeConf.getMasterHost() + ":" + nodeConf.getConfigPort() +
								"/config/"  + path.replaceAll("\\\\", "/"));
		else
			return new FileReader(PathManager.getInstallPath() + PathManager.separator + path);
	}

	public static ConfigurationReader getReaderByAbsolutePath(String path) 
		throws FileNotFoundException, MalformedURLException
	{
		String installPath = PathManager.getInstallPath() +File.separator;
		if( path.startsWith(installPath) )
		{
		 	// For example, with install path /opt/app, the path /opt/app/conf/x.xml becomes
		 	// conf/x.xml and goes through getReader. Paths outside the install path are opened
		 	// directly as files.
		 	String relativePath = path.substring(installPath.length());
			return getReader(relativePath);
		}
		else
		{
			return new FileReader(path);
		}
	}
}
