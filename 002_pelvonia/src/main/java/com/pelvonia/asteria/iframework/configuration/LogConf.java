/*
 * Reads and writes the log settings, a log directory and a root category priority, that several
 * log configuration files share. Reading parses the deployed asmon log configuration with
 * LogConfigurationHandler, but only when that file has changed since the last read. A relative
 * directory is resolved against the data directory, and the first path read is kept in a static.
 * The setters normalise and validate new values, and save() rewrites the asmon file, the asf file
 * and every service log file collected at construction, all under one static lock.
 */
package com.pelvonia.asteria.iframework.configuration;

import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.iframework.res.Amx;
import com.pelvonia.asteria.iframework.res.AmxManager;
import com.pelvonia.asteria.iframework.res.Ifx;
import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.SAXUtil;
import com.pelvonia.asteria.util.xml.XPathUtil;
import com.pelvonia.log.lf5.LogLevel;
import com.pelvonia.log.lf5.LogLevelFormatException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * asmon_log.xconf, asf_log.xconf File Wrapper Class.
 * 
 */
public class LogConf 
{
	private static final String ATTR_PRIORITY = "priority";
	private static final String ATTR_VALUE = "value";
	/**
	 * As a regex this matches a single backslash, so replaceAll turns "C:\logs\app" into
	 * "C:/logs/app".
	 */
	private static final String WINDOWS_PATH_SEPARATOR_REGEX_STRING = "\\\\";
	protected static final String LOG_CONF_FILE_PATH_SEPARATOR = "/";
	
	/**
	 * Shared by all instances; it serialises reads, saves and the one-time fill of
	 * _serviceLogConfFileNames.
	 */
	private static final Object synchronizedLockObject = new Object();
	private static final String FLOW_CONF_ASMONLOG_XCONF = "FLOW_CONF_ASMONLOG_XCONF";
	private static final String FLOW_CONF_ASFLOG_XCONF = "FLOW_CONF_ASFLOG_XCONF";
	
	private String _systemLogPath = null;
	/**
	 * Static and set only by the first read in the process; later reads and setSystemLogPath leave
	 * it alone.
	 */
	private static String _systemLogPathNowSetting = null;
	private String _logPriority = null;
	/**
	 * -1 makes the first readAsmonConfiguration parse, since an existing file's lastModified is
	 * never negative.
	 */
	private long _lastModified = -1;

	/**
	 * Static, and filled once by the first constructor that finds any Amx entries.
	 */
	private static final List<String> _serviceLogConfFileNames = new ArrayList<String>();
	
	public LogConf()
	{
		initProcessesLogSettingFiles();
	}
	
	/**
	 * @return the systemLogPath or, if, first time world starting. configuration XML File's System Log Path.
	 * @throws SAXException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public String getSystemLogPath() throws SAXException, FileNotFoundException, IOException 
	{
		// Before any read this parses the configuration; after that it returns the first path ever
		// read, even if a later read changed _systemLogPath.
		if(LogConf._systemLogPathNowSetting == null)
		{
			return getSystemLogPathFromConfiguration();
		}
		
		return LogConf._systemLogPathNowSetting;
	}
	
	/**
	 * @return the canonical systemLogPath.
	 * @throws FileNotFoundException
	 * @throws SAXException
	 * @throws IOException
	 */
	public String getSystemLogCanonicalPath() throws FileNotFoundException, SAXException, IOException
	{
		final File f = new File(getSystemLogPath());
		
		// Canonicalising resolves "." and ".." segments, and the backslashes are then turned into
		// "/".
		return f.getCanonicalPath().replaceAll(WINDOWS_PATH_SEPARATOR_REGEX_STRING, LOG_CONF_FILE_PATH_SEPARATOR);
	}
	
	/**
	 * @return the systemLogPath from asmon_log.xconf.
	 * @throws SAXException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public String getSystemLogPathFromConfiguration() throws SAXException, FileNotFoundException, IOException 
	{
		// The read is skipped while the file is unchanged, so this can return a value passed to
		// setSystemLogPath that has not been saved yet.
		readAsmonConfiguration();
		return _systemLogPath; 			
	}	

	/**
	 * @return the canonical systemLogPath from asmon_log.xconf.
	 * @throws SAXException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public String getSystemLogCanonicalPathFromConfiguration() throws SAXException, FileNotFoundException, IOException
	{
		final File f = new File(getSystemLogPathFromConfiguration());
		
		return f.getCanonicalPath().replaceAll(WINDOWS_PATH_SEPARATOR_REGEX_STRING, LOG_CONF_FILE_PATH_SEPARATOR);
	}
	
	public String getLogPriority() throws SAXException, FileNotFoundException, IOException
	{
		readAsmonConfiguration();
		
		return _logPriority;
	}
	
	public void setSystemLogPath(String value)
	{
		if(StringUtil.isEmpty(value))
		{
			// Values that StringUtil.isEmpty accepts are rejected, with the value itself as the
			// message.
			throw new IllegalArgumentException(value);
		}
		
		value = value.replaceAll(WINDOWS_PATH_SEPARATOR_REGEX_STRING, LOG_CONF_FILE_PATH_SEPARATOR);
		// Only one trailing separator is removed: "D:\log\" becomes "D:/log/" and then "D:/log".
		// The file names appended later begin with "/", so this keeps the separator from doubling.
		if(value.endsWith(LOG_CONF_FILE_PATH_SEPARATOR))
		{
			value = value.substring(0, value.length() - 1);
		}
		
		_systemLogPath = value;
	}
	
	public void setLogPriority(String value)
	{
		try
		{
			// Used only as a check that throws LogLevelFormatException; the parsed level is
			// discarded, and the string is stored exactly as given.
			LogLevel.valueOf(value);
		}
		catch(LogLevelFormatException e)
		{
			throw new IllegalArgumentException(value);
		}
		
		_logPriority = value;
	}
		
	public void save() throws Exception
	{
		synchronized (synchronizedLockObject)
		{
			writeAsmonConfiguration();
			writeAsfLogConfiguration();
			// Service files get only the path; the null priority leaves their categories
			// untouched.
			for(String fileName : _serviceLogConfFileNames)
			{
				writeLogSettingConfigurationByFileName(fileName, _systemLogPath, null);
			}
		}
	}
	
	private void writeAsfLogConfiguration() throws ResourceNotFoundException, IOException, ProcessorException 
	{
		// The asf file takes only the priority, and it is not touched at all when no priority is
		// set.
		if(!StringUtil.isEmpty(_logPriority))
		{
			Document document = ResourceManager.getInstance().getResourceDocument(FLOW_CONF_ASFLOG_XCONF, new AppendersEntityResolver(), false);
			XPathUtil xpath = XPathUtil.newInstance();
			Node category = xpath.selectSingleNode(document, "/logconf/category[@name='']");
			// category[@name=''] picks the root category. If there is none, the document is still
			// saved unchanged.
			if (category != null)
			{
				((Element) category).setAttribute(ATTR_PRIORITY, _logPriority);
			}
			DOMUtil.saveToFile(document, ResourceManager.getInstance().getDeployFile(FLOW_CONF_ASFLOG_XCONF), true);
		}
	}

	private void writeAsmonConfiguration() throws IOException, ProcessorException 
	{
		writeLogSettingConfiguration(FLOW_CONF_ASMONLOG_XCONF, _systemLogPath, _logPriority);
	}
	
	private void writeLogSettingConfigurationByFileName(String confFileName, String systemLogPath, String logPriority) throws ResourceNotFoundException, IOException, ProcessorException 
	{
		// Skipped only when both values are empty. With a path and a null priority, only the File
		// params are rewritten.
		if (!(StringUtil.isEmpty(systemLogPath) && StringUtil.isEmpty(logPriority)))
		{
			Document document = ResourceManager.getInstance().getResourceDocumentByFileName(confFileName, new AppendersEntityResolver(), false);
			writeLogSettingConfiguration(document, ResourceManager.getInstance().getDeployFileByFileName(confFileName), systemLogPath, logPriority);
		}
	}
	
	/**
	 * Writes the system log path and log priority to the named configuration.
	 *
	 * 
	 * @throws ResourceNotFoundException 
	 */
	private void writeLogSettingConfiguration(String confName, String systemLogPath, String logPriority) throws ResourceNotFoundException, IOException, ProcessorException 
	{
		if (!(StringUtil.isEmpty(systemLogPath) && StringUtil.isEmpty(logPriority)))
		{
			Document document = ResourceManager.getInstance().getResourceDocument(confName, new AppendersEntityResolver(), false);
			writeLogSettingConfiguration(document, ResourceManager.getInstance().getDeployFile(confName), systemLogPath, logPriority);
		}
	}
	
	private void writeLogSettingConfiguration(Document document, File file, String systemLogPath, String logPriority) throws IOException, ProcessorException 
	{
		NodeList list;
		Element param;
		String oldValue;

		XPathUtil xpath = XPathUtil.newInstance();
		// Each File param keeps its file name and gets the new directory. With systemLogPath
		// "/var/log" and the old value "logs/asmon.log", lastIndexOf returns 4, so the value
		// becomes "/var/log/asmon.log". Values without "/" are left as they are.
		if(!StringUtil.isEmpty(systemLogPath))
		{
			list = xpath.selectNodes(document, "/logconf/appender/param[@name='File']");
			int lastPosition;
			for(int i = 0; i < list.getLength(); i++)
			{
				param = (Element)list.item(i);
				oldValue = param.getAttribute(ATTR_VALUE);
				if(!StringUtil.isEmpty(oldValue))
				{
					// keep the file name, replace the directory part
					lastPosition = oldValue.lastIndexOf(LOG_CONF_FILE_PATH_SEPARATOR);
					if(lastPosition != -1)
					{
						param.setAttribute(ATTR_VALUE, systemLogPath + oldValue.substring(lastPosition));
					}
				}
			}
		}
		if(!StringUtil.isEmpty(logPriority))
		{
			Node category = xpath.selectSingleNode(document, "/logconf/category[@name='']");
			if(category != null)
			{
				((Element)category).setAttribute(ATTR_PRIORITY, logPriority);
			}
		}
		
		// Written back even when no node matched.
		DOMUtil.saveToFile(document, file, true);
	}
	
	private void readAsmonConfiguration() throws SAXException, FileNotFoundException, ResourceNotFoundException, IOException 
	{
		File asmonLogXconfFile = null;
		try
		{
			asmonLogXconfFile = ResourceManager.getInstance().getDeployFile(FLOW_CONF_ASMONLOG_XCONF);
		}
		catch (ResourceNotFoundException e)
		{
			// The declared ResourceNotFoundException is turned into an unchecked
			// IllegalStateException when the deployed file cannot be located.
			throw new IllegalStateException(e);
		}
		
		synchronized (synchronizedLockObject)
		{
			// re-read only when the deployed file is missing or has changed
			if(!asmonLogXconfFile.exists() || (asmonLogXconfFile.exists() &&_lastModified < asmonLogXconfFile.lastModified()))
			{
				_lastModified = asmonLogXconfFile.exists() ? asmonLogXconfFile.lastModified() : System.currentTimeMillis();
				
				SAXUtil util = SAXUtil.newInstance();
				LogConfigurationHandler handler = new LogConfigurationHandler();
				
				XMLReader reader = util.newXMLReader();
				reader.setContentHandler(handler);
				try(final InputStream is = ResourceManager.getInstance().getResourceStream(FLOW_CONF_ASMONLOG_XCONF, null))
				{
					reader.parse(util.getInputSource(is));
				}
				
				_logPriority = handler.getLogPriority();
				_systemLogPath = handler.getSystemLogPath();
				
				// A relative path such as "log" becomes the data directory joined with "log",
				// stored as an absolute path.
				File logDir = new File(_systemLogPath);
				if (!logDir.isAbsolute())
				{
					File dataDir = new File(PathManager.getDataDirPath());
					logDir = new File(dataDir, _systemLogPath);
					_systemLogPath = logDir.getAbsolutePath();
				}
				
				// Only the first read fills the static; later reads change _systemLogPath alone.
				if(LogConf._systemLogPathNowSetting == null)
				{
					LogConf._systemLogPathNowSetting = _systemLogPath;		
				}
			}
		}
	}
	
	/**
	 * Collects the log configuration file names of the service processes.
	 */
	private void initProcessesLogSettingFiles()
	{
		final AmxManager amxManager = ResourceManager.getInstance().getAmxManager();
		final List<Amx> amxList = amxManager.getList();
		
		if(amxList.size() > 0)
		{
			synchronized (synchronizedLockObject)
			{
				// Filled only when empty, so later instances reuse the first list. An Amx whose
				// Ifx read throws IOException or SAXException is reported and skipped, and the
				// rest are still added.
				if(_serviceLogConfFileNames.size() == 0)
				{
					for(Amx amx : amxList)
					{
						try
						{
							Ifx ifx = amx.getIfx();
							if(ifx != null)
							{
								String logFileName = ifx.getLogConfFileName();
								if(!StringUtil.isEmpty(logFileName))
								{
									_serviceLogConfFileNames.add(logFileName);
								}
							}
						}
						catch (IOException | SAXException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Looks up each external entity's system id under the install path. It returns null when no
	 * regular file exists there, which tells SAX to resolve the entity in its default way.
	 */
	class AppendersEntityResolver implements EntityResolver
	{
		private StringBuffer _path = new StringBuffer(256);
		
		/*
		 * (non-Javadoc)
		 * @see org.xml.sax.EntityResolver#resolveEntity(java.lang.String, java.lang.String)
		 */
		public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException
		{
			// The buffer is reused across calls, so it is cleared before each path is built.
			_path.setLength(0);
			_path.append(PathManager.getInstallPath())
				.append(PathManager.separator)
				.append(systemId);
				
			File file = new File(_path.toString());
				
			if(file.exists() && file.isFile())
			{
				final InputSource is = new InputSource(new FileInputStream(_path.toString()));

				return is;
			}
			
			return null;
		}
	}
}
