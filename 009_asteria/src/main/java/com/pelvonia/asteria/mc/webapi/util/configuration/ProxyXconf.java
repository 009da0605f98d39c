/*
 * Wraps an XML proxy configuration with four sections, HTTPProxy, HTTPSProxy, FTPProxy and
 * SFTPProxy, each handled by a ProxyXconfContents built over the document root. The constructor
 * lets the superclass set up the file, then parse() loads the document and builds the section
 * objects. write() normalizes whitespace before delegating to the superclass.
 */
package com.pelvonia.asteria.mc.webapi.util.configuration;

import com.pelvonia.asteria.mc.webapi.util.configuration.contents.ProxyXconfContents;
import com.pelvonia.asteria.util.xml.DOMUtil;

import org.w3c.dom.Element;

public class ProxyXconf
	extends XmlConfiguration {
	private Element _root = null;

	private ProxyXconfContents _httpProxy = null;

	private ProxyXconfContents _httpsProxy = null;

	private ProxyXconfContents _ftpProxy = null;

	private ProxyXconfContents _sftpProxy = null;

	public ProxyXconf(String filename) throws ConfigurationException {
		super(filename);
		parse();
	}

	private void parse() throws ConfigurationException {
		// The document must be loaded before the root is taken; all four section objects share
		// that root and the file name.
		read(false);
		_root = getDocument().getDocumentElement();

		_httpProxy = new ProxyXconfContents(_root, "HTTPProxy", getFileName());
		_httpsProxy = new ProxyXconfContents(_root, "HTTPSProxy", getFileName());
		_ftpProxy = new ProxyXconfContents(_root, "FTPProxy", getFileName());
		_sftpProxy = new ProxyXconfContents(_root, "SFTPProxy", getFileName());
	}

	/**
	 * A newly created document gets an ASProxies root element, which is the document element that
	 * parse then takes as its root.
	 */
	protected void createNewDocument() {
		super.createNewDocument();
		_root = getDocument().createElement("ASProxies");
		getDocument().appendChild(_root);
	}

	public ProxyXconfContents getHttpProxy() {
		return _httpProxy;
	}

	public ProxyXconfContents getHttpsProxy() {
		return _httpsProxy;
	}

	public ProxyXconfContents getFtpProxy() {
		return _ftpProxy;
	}

	public ProxyXconfContents getSftpProxy() {
		return _sftpProxy;
	}

	public void write() throws ConfigurationException {
		// Runs on every write, just before the superclass serializes the document.
		DOMUtil.normalizeWhitespace(getDocument());
		super.write();
	}
}
