/*
 * Reads the proxy settings file and exposes its HTTPProxy and HTTPSProxy sections as two
 * ProxyXconfContents objects built over the same root element. write saves the document held by
 * the base class.
 */
package com.pelvonia.asteria.mc.webapi.util.configuration;

import com.pelvonia.asteria.mc.webapi.util.configuration.contents.ProxyXconfContents;

import org.w3c.dom.Element;

public class ProxyXconf extends XmlConfiguration {

    private Element _root = null;

    private ProxyXconfContents _httpProxy = null;
    private ProxyXconfContents _httpsProxy = null;

    public ProxyXconf(String filename) throws ConfigurationException {
        super(filename);
        parse();
    }

    private void parse() throws ConfigurationException {
        read(false);
        _root = getDocument().getDocumentElement();
        // Both contents objects receive the same root and differ only in the section name they are
        // given.
        _httpProxy = new ProxyXconfContents(_root, "HTTPProxy", getFileName());
        _httpsProxy = new ProxyXconfContents(_root, "HTTPSProxy", getFileName());
    }

    /**
     * When a new document is created through this hook, an ASProxies root element is appended, so
     * parse finds a document element to pass to both contents objects.
     */
    @Override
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

    @Override
    public void write() throws ConfigurationException {
        super.write();
    }
}
