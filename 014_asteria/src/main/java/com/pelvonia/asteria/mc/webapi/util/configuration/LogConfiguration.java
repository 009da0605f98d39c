/*
 * Reads a log settings file through an AppendersEntityResolver, which resolves entity references
 * while the XML is parsed. The root element and file name are wrapped in LogConfigurationContents,
 * and write saves the document held by the base class.
 */
package com.pelvonia.asteria.mc.webapi.util.configuration;

import com.pelvonia.asteria.mc.webapi.util.AppendersEntityResolver;
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.LogConfigurationContents;

import org.w3c.dom.Element;

public class LogConfiguration extends XmlConfiguration{

    private Element _root = null;
    private LogConfigurationContents _contents = null;

    public LogConfiguration(String filename) throws ConfigurationException {

        super(filename);
        parse();
    }

    private void parse() throws ConfigurationException {

        // The resolver must be passed at read time, because entity resolution happens during
        // parsing.
        read(new AppendersEntityResolver(), false);
        _root = getDocument().getDocumentElement();
        _contents = new LogConfigurationContents(_root, getFileName());
    }

    public LogConfigurationContents getContents() {
        return _contents;
    }

    @Override
    public void write() throws ConfigurationException {
        super.write();
    }
}
