/*
 * SAX handler that scans a process definition for the configuration file name of a service's
 * framework. Each process start tag records its serviceid and, unless that id is "asf", turns on
 * capture. A framework element met while capture is on stores its conf attribute. The process end
 * tag turns capture off, and the getters report what the parse found.
 */
package com.pelvonia.asteria.iframework.configuration;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * AMX Parsing class.
 * 
 */
public class AmxHandler extends DefaultHandler {

	private static final String ELEMENT_PROCESS = "process";
	private static final String ELEMENT_FRAMEWORK = "framework";
	private static final String ATTR_SERVICEID = "serviceid";
	private static final String ATTR_CONF = "conf";
	private static final String ASF_PROCESS_ID = "asf";
	
	private String _serviceId = null;
	private String _ifxFileName = null;
	
	/**
	 * True only between the start and end tags of a process whose serviceid is not "asf".
	 */
	boolean _parseProcess = false;
	
	/**
	 * Constructor
	 */
	public AmxHandler()
	{
	}

	/* 
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		super.startElement(namespaceURI, localName, qName, atts);
		// Matching uses localName, which SAX fills in only when the parser is namespace aware.
		if (ELEMENT_PROCESS.equals(localName)) 
		{
			// Overwritten for every process, so after the parse getServiceId returns the last
			// process's id, even when that id is "asf".
			_serviceId = atts.getValue(ATTR_SERVICEID);
			if (!ASF_PROCESS_ID.equals(_serviceId))
			{
				_parseProcess = true;
			}
		}
		
		else if (_parseProcess && ELEMENT_FRAMEWORK.equals(localName)) 
		{
			// Each matching framework element overwrites the earlier one, so the last one in a
			// non-asf process wins.
			_ifxFileName = atts.getValue(ATTR_CONF);
		}
	}

	/* 
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		super.endElement(namespaceURI, localName, qName);
		
		if (ELEMENT_PROCESS.equals(localName)) 
		{
			_parseProcess = false;
		}
	}
    
    /**
     * @return the Ifx name.
     */
    public String getIfxFileName()
    {
    	return _ifxFileName;
    }
    
    /**
     * @return the service ID name.
     */
    public String getServiceId()
    {
    	return _serviceId;
    }
}
