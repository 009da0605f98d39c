/*
 * Holds the FTP service settings and converts them to and from an XML document whose root is
 * FTPConfiguration, with one child element per setting and the value as its text. build writes the
 * current fields, and parse fills them from a root element, keeping the field-initializer defaults
 * for any element that is absent or fails to parse. Each getter first calls check, which re-reads
 * the stored resource through the inherited read when its last-modified time is newer than the
 * last read, so external edits reach the next getter call. Setters change only memory and do not
 * persist.
 */
package com.pelvonia.asteria.asftp;

import com.pelvonia.asteria.config.Configuration;
import com.pelvonia.asteria.config.ConfigurationBuildException;
import com.pelvonia.asteria.config.ConfigurationException;
import com.pelvonia.asteria.config.ConfigurationParseException;
import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.asteria.util.XmlUtility;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*********************************
 * 클래스 개요 : FTP의 Configuration
 *********************************/
public class FtpConfiguration extends Configuration {
	
	//전반적 설정
	private int idleTimeout = 300;
	/**
	 * These defaults apply until a parse supplies a value; the DEFAULT_ constants below hold the
	 * same numbers.
	 */
	private int maximumConnections = 100;
	private boolean allowAnonymousLogin = false;
	/**
	 * Zero anonymous logins by default, alongside anonymous login being disabled.
	 */
	private int maximumAnonymousLogins = 0;
	/**
	 * defaultGroup and anonymousHome start null, so build omits their tags until a value is set or
	 * parsed.
	 */
	private String defaultGroup = null;
	private String anonymousHome;

	private int activeSourcePort = 20;
	
	//패시브 모드 설정
	private int passiveListenPortLow = 0;
	private int passiveListenPortHigh = 0;
	/**
	 * Empty rather than null, so build still writes an empty PassiveAddress element.
	 */
	private String _passiveAddress = "";
	
	private int notificationRetryCount = 1;
	private int notificationTimeout = 60000;
	private String virtualRoot = "";
	
	/**
	 * Starting at 0 makes the first check read the resource whenever ResourceManager reports a
	 * positive modification time.
	 */
	private long lastRead = 0;

	/*XML의 tag들*/
	private static final String ROOT_ELEMENT = "FTPConfiguration";
	private static final String IDLE_TIMEOUT = "IdleTimeout";
	private static final String MAX_CONNECTIONS = "MaximumConnections";
	private static final String ALLOW_ANONYMOUS_LOGIN = "AllowAnonymousLogin";
	private static final String MAX_ANONYMOUS_CONNECTIONS = "MaximumAnonymousConnections";
	private static final String DEFAULT_GROUP = "DefaultGroup";
	private static final String ANONYMOUS_HOME = "AnonymousHome";
	private static final String ACTIVE_SOURCE_PORT = "ActiveSourcePort";
	private static final String PASSIVE_LISTEN_PORT_LOW = "PassiveListenPortLow";
	private static final String PASSIVE_LISTEN_PORT_HIGH = "PassiveListenPortHigh";
	private static final String PASSIVE_ADDRESS = "PassiveAddress";
	private static final String NOTIFICATION_RETRY_COUNT = "NotificationRetryCount";
	private static final String NOTIFICATION_TIMEOUT = "NotificationTimeout";
	private static final String VIRTUAL_ROOT = "VirtualRootDirectoryName";
	
	
	/*XML의 default values*/
	private static final int DEFAULT_IDLE_TIMEOUT = 300;
	private static final int DEFAULT_MAX_CONNECTIONS = 100;
	private static final int DEFAULT_ACTIVE_SOURCE_PORT = 20;
	private static final int DEFAULT_PASSIVE_LISTEN_PORT_LOW = 0;
	private static final int DEFAULT_PASSIVE_LISTEN_PORT_HIGH = 0;
	/**
	 * Resource name used both for the last-modified check and for read.
	 */
	private static final String CONF_RESOURCE_NAME = "FLOW_CONF_FTP_SERVICE_XCONF";

	@Override
    protected void build(Document doc) throws ConfigurationBuildException {
		// A DOM document holds a single document element, so build expects a document without a
		// root; a second append fails.
		Element root = doc.createElement(ROOT_ELEMENT);
        doc.appendChild(root);
        
        buildGlobalConfiguration(root);
    }

	/***********************************
	 * 메소드 개요 : 설정값을 XML 요소로 추가하기
	 ***********************************/
	private void buildGlobalConfiguration(Element elem) {
		// Tags are written in this fixed order; parse matches by name, so it does not depend on
		// order.
		appendValueTag(IDLE_TIMEOUT, Integer.toString(idleTimeout), elem);
		appendValueTag(MAX_CONNECTIONS, Integer.toString(maximumConnections), elem); 
		appendValueTag(ALLOW_ANONYMOUS_LOGIN, Boolean.valueOf(allowAnonymousLogin).toString(), elem);
		appendValueTag(MAX_ANONYMOUS_CONNECTIONS, Integer.toString(maximumAnonymousLogins), elem);
		appendValueTag(DEFAULT_GROUP, defaultGroup, elem);
		appendValueTag(ANONYMOUS_HOME, anonymousHome, elem);
		appendValueTag(ACTIVE_SOURCE_PORT, Integer.toString(activeSourcePort), elem);
		appendValueTag(PASSIVE_LISTEN_PORT_LOW, Integer.toString(passiveListenPortLow), elem);
		appendValueTag(PASSIVE_LISTEN_PORT_HIGH, Integer.toString(passiveListenPortHigh), elem);
		appendValueTag(PASSIVE_ADDRESS, _passiveAddress, elem);
		appendValueTag(NOTIFICATION_RETRY_COUNT, Integer.toString(notificationRetryCount), elem);
		appendValueTag(NOTIFICATION_TIMEOUT, Integer.toString(notificationTimeout), elem);
		appendValueTag(VIRTUAL_ROOT, virtualRoot, elem);
	}
	
	private void appendValueTag(String tagName, String value, Element parent) {
		// Only null suppresses a tag; an empty string is written as an empty element.
		if(value == null)
			return;
		Element child = XmlUtility.appendChildElement(parent, tagName);
		XmlUtility.setText(child, value);
	}
	
	/*******************************************
	 * 메소드 개요 : XML의 tag에 맞는 설정값 불러들이기
	 ***********************************/
	@Override
    protected boolean parse(Element root) throws ConfigurationParseException {
        try {
            // getLocalName can be null for elements created without namespace support; the
            // resulting NullPointerException, like the invalid-root exception, is caught below and
            // rethrown as ConfigurationParseException.
            String name = root.getLocalName();
            if(!name.equals(ROOT_ELEMENT))
            	throw new ConfigurationParseException("Root element [" + name + "] is invalid");
            NodeList children = root.getChildNodes();
            if(children == null)
            	return true;
            for(int i = 0; i < children.getLength(); i++) {
            	Node child = children.item(i);
            	// Text, comment and other non-element children between settings are skipped.
            	if(child.getNodeType() != Node.ELEMENT_NODE)
            		continue;
            	String childName = child.getLocalName();
            	String value = XmlUtility.getText((Element) child);
            	// The inner catch confines a bad number to its own element:
            	// <IdleTimeout>abc</IdleTimeout>, or missing text (parseInt(null) also throws
            	// NumberFormatException), leaves idleTimeout at its previous value, such as 300,
            	// and parsing continues.
            	try {
            	    // Tag names match ignoring case, unknown tags are ignored, and a repeated tag
            	    // overwrites the earlier value, so the last one wins.
            	    if (childName.equalsIgnoreCase(IDLE_TIMEOUT)) {
            	    	idleTimeout = Integer.parseInt(value);
            	    } else if (childName.equalsIgnoreCase(MAX_CONNECTIONS)) {
            	    	maximumConnections = Integer.parseInt(value);
            	    } else if (childName.equalsIgnoreCase(ALLOW_ANONYMOUS_LOGIN)) {
            	    	// Boolean.valueOf gives true only for "true" in any letter case; any other
            	    	// text, or null, turns anonymous login off.
            	    	allowAnonymousLogin = Boolean.valueOf(value);
            	    } else if (childName.equalsIgnoreCase(MAX_ANONYMOUS_CONNECTIONS)) {
            	    	maximumAnonymousLogins = Integer.parseInt(value);
            	    } else if (childName.equalsIgnoreCase(DEFAULT_GROUP)) {
            	    	defaultGroup = value;
            	    } else if (childName.equalsIgnoreCase(ANONYMOUS_HOME)) {
            	    	anonymousHome = value;
            	    } else if (childName.equalsIgnoreCase(ACTIVE_SOURCE_PORT)) {
            	    	activeSourcePort = Integer.parseInt(value);
            	    } else if (childName.equalsIgnoreCase(PASSIVE_LISTEN_PORT_LOW)) {
            	    	passiveListenPortLow = Integer.parseInt(value);
            	    } else if (childName.equalsIgnoreCase(PASSIVE_LISTEN_PORT_HIGH)) {
            	    	passiveListenPortHigh = Integer.parseInt(value);
            	    } else if (childName.equalsIgnoreCase(PASSIVE_ADDRESS)) {
            	        _passiveAddress = value;
            	    } else if (childName.equalsIgnoreCase(NOTIFICATION_RETRY_COUNT)) {
            	    	notificationRetryCount = Integer.parseInt(value);
            	    } else if (childName.equalsIgnoreCase(NOTIFICATION_TIMEOUT)) {
            	    	notificationTimeout = Integer.parseInt(value);
            	    } else if (childName.equalsIgnoreCase(VIRTUAL_ROOT)) {
            	    	// Keeps virtualRoot non-null, the same rule the setter applies.
            	    	if(value == null) value = "";
            	    	virtualRoot = value;
            	    }
            	}
            	catch(NumberFormatException ignore) { 
            	}
            } 
            return true;
        } catch(Exception e) {
            // Only the text of the original exception is carried over; it is not attached as the
            // cause.
            throw new ConfigurationParseException("FtpConfiguration.parse() caught exception : " + e.toString());
        }
    }

	private void check() {
		// Example: lastRead 0 and resource time 1000 trigger read() and set lastRead to 1000; the
		// next call sees 1000, which is not greater, and skips reading until the resource changes
		// again.
		long lastModified = ResourceManager.getInstance().getLastModified(CONF_RESOURCE_NAME);
		if(lastModified > lastRead) {
			read();
			// lastRead advances even when read() returned false, so a resource that failed to load
			// is not retried until it is modified again.
			lastRead = ResourceManager.getInstance().getLastModified(CONF_RESOURCE_NAME);
		}
	}
	
	/************************************
	 * 메소드 개요 : XML의 설정값을 불러들기
	 ************************************/
	public boolean read() {
		try {
			// On ConfigurationException the exception logs itself and false is returned instead of
			// propagating.
			read(CONF_RESOURCE_NAME);
			return true;
		} catch(ConfigurationException e) {
			e.log();
			return false;
		}
	}

	public boolean isAllowAnonymousLogin() {
		// Every getter runs check first, so a value stored through a setter is overwritten once
		// the stored resource is newer than lastRead.
		check();
		return allowAnonymousLogin;
	}

	public void setAllowAnonymousLogin(boolean allowAnonymousLogin) {
		this.allowAnonymousLogin = allowAnonymousLogin;
	}

	public int getIdleTimeout() {
		check();
		return idleTimeout;
	}

	public void setIdleTimeout(int idleTimeout) {
		this.idleTimeout = idleTimeout;
	}

	public int getMaximumAnonymousLogins() {
		check();
		return maximumAnonymousLogins;
	}

	public void setMaximumAnonymousLogins(int maximumAnonymousLogins) {
		this.maximumAnonymousLogins = maximumAnonymousLogins;
	}

	public int getMaximumConnections() {
		check();
		return maximumConnections;
	}

	public void setMaximumConnections(int maximumConnections) {
		this.maximumConnections = maximumConnections;
	}

	public String getDefaultGroup() {
		check();
		return defaultGroup;
	}

	public void setDefaultGroup(String defaultGroup) {
		this.defaultGroup = defaultGroup;
	}

	public String getAnonymousHome() {
		check();
		return anonymousHome;
	}

	public void setAnonymousHome(String anonymousHome) {
		this.anonymousHome = anonymousHome;
	}

	public int getActiveSourcePort() {
		check();
		return activeSourcePort;
	}

	public void setActiveSourcePort(int activeSourcePort) {
		this.activeSourcePort = activeSourcePort;
	}

	public int getPassiveListenPortHigh() {
		check();
		return passiveListenPortHigh;
	}

	public void setPassiveListenPortHigh(int passiveListenPortHigh) {
		this.passiveListenPortHigh = passiveListenPortHigh;
	}

	public int getPassiveListenPortLow() {
		check();
		return passiveListenPortLow;
	}

	public void setPassiveListenPortLow(int passiveListenPortLow) {
		this.passiveListenPortLow = passiveListenPortLow;
	}
	
	public String getPassiveAddress() {
	    check();
	    return _passiveAddress;
	}
	
	public void setPassiveAddress(String address) {
	    _passiveAddress = address;
	}

	public int getNotificationRetryCount() {
		check();
	    return notificationRetryCount;
    }

	public void setNotificationRetryCount(int notificationRetryCount) {
	    this.notificationRetryCount = notificationRetryCount;
    }

	public int getNotificationTimeout() {
		check();
	    return notificationTimeout;
    }

	public void setNotificationTimeout(int notificationTimeout) {
	    this.notificationTimeout = notificationTimeout;
    }
 	
	public String getVirtualRootDirectoryName() {
	    check();
    	return virtualRoot;
    }
    
    public void setVirtualRootDirectoryName(String rootDir) {
    	// Null is stored as an empty string, so virtualRoot stays non-null whichever path sets it.
    	if(rootDir == null) rootDir = "";
    	virtualRoot = rootDir;
    }
}
