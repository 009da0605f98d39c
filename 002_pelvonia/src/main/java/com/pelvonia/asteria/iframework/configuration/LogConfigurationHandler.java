/*
 * SAX handler that takes two values from a log configuration: the priority of the root category,
 * meaning the category whose name attribute is empty, and the directory of an appender's File
 * parameter. Each value is set by the first element that supplies it, and later matches are
 * ignored because each check requires the field to still be null. LogConf runs it over the asmon
 * log configuration and reads the two getters afterwards.
 */
package com.pelvonia.asteria.iframework.configuration;

import com.pelvonia.asteria.util.StringUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the log priority and system log path from a log configuration file.
 * 
 */
public class LogConfigurationHandler extends DefaultHandler 
{
	private static final String ELEMENT_APPENDER = "appender";
	private static final String ELEMENT_PARAM = "param";
	private static final String ELEMENT_CATEGORY = "category";
	private static final String ATTR_PRIORITY = "priority";
	private static final String ATTR_NAME = "name";
	private static final String ATTR_VALUE = "value";
	private static final String APPENDER_PARAM_NAME_FILE = "File";
	private static final String EMPTY_STRING = "";
	private static final String LOG_CONF_FILE_PATH_SEPARATOR = "/";
	
	private String _logPriority = null;
	private String _systemLogPath = null;
	
	/**
	 * True between an appender's start and end tags, so only param elements inside an appender are
	 * considered.
	 */
	boolean _parseAppender = false;
	
	public LogConfigurationHandler()
	{
	}

	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException 
	{
		super.startElement(namespaceURI, localName, qName, atts);
		// A root category with no priority attribute leaves _logPriority null, so a later root
		// category can still supply one.
		if (_logPriority == null && ELEMENT_CATEGORY.equals(localName))
		{
			if (EMPTY_STRING.equals(atts.getValue(ATTR_NAME)))
			{
				_logPriority = atts.getValue(ATTR_PRIORITY);
			}
		}
		else if(ELEMENT_APPENDER.equals(localName))
		{
			_parseAppender = true;
		}
		else if (_systemLogPath == null && _parseAppender && ELEMENT_PARAM.equals(localName))
		{
			if (APPENDER_PARAM_NAME_FILE.equals(atts.getValue(ATTR_NAME)))
			{
				String filePath = atts.getValue(ATTR_VALUE);
				if(!StringUtil.isEmpty(filePath))
				{
					int lastPosition = filePath.lastIndexOf(LOG_CONF_FILE_PATH_SEPARATOR);
					if(lastPosition != -1)
					{
						// "/var/log/asf.log" has its last "/" at index 8, giving "/var/log". A
						// value with no "/", such as "asf.log", sets nothing, and a later File
						// param may supply the path.
						_systemLogPath = filePath.substring(0, lastPosition);
					}
				}
			}
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{
		super.endElement(namespaceURI, localName, qName);
		
		// Clears the flag so that param elements outside any appender are ignored.
		if (ELEMENT_APPENDER.equals(localName)) 
		{
			_parseAppender = false;
		}
	}

	/**
	 * @return the logPriority
	 */
	public String getLogPriority() 
	{
		return _logPriority;
	}
	
	/**
	 * @return the systemLogPath
	 */
	public String getSystemLogPath() 
	{
		return _systemLogPath;
	}
}
