/*
 * Reads the FTP service file named by the caller on construction and exposes its root element
 * through an FtpServiceXconfContents object. write saves the document held by the base class.
 */
package com.pelvonia.asteria.mc.webapi.util.configuration;

import com.pelvonia.asteria.mc.webapi.util.configuration.contents.FtpServiceXconfContents;

import org.w3c.dom.Element;

public class FtpServiceXconf extends XmlConfiguration {
    private Element _root = null;

    private FtpServiceXconfContents _contents = null;

    public FtpServiceXconf(String filename) throws ConfigurationException {
        super(filename);
        parse();
    }

    private void parse() throws ConfigurationException {
        // read must run before getDocument, which supplies the parsed root.
        read();
        _root = getDocument().getDocumentElement();
        _contents = new FtpServiceXconfContents(_root);
    }

    public FtpServiceXconfContents getFtpServiceXconfContents() {
        return _contents;
    }

    @Override
    public void write() throws ConfigurationException {
        super.write();
    }
}
