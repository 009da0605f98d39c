/*
 * Reads the maintenance file named by the caller when constructed and wraps its root element, with
 * the file name, in MaintenanceXconfContents. write saves the document held by the base class.
 */
package com.pelvonia.asteria.mc.webapi.util.configuration;

import com.pelvonia.asteria.mc.webapi.util.configuration.contents.MaintenanceXconfContents;

import org.w3c.dom.Element;

public class MaintenanceXconf extends XmlConfiguration {
    private Element _root = null;

    private MaintenanceXconfContents _contents = null;

    public MaintenanceXconf(String filename) throws ConfigurationException {
        super(filename);
        parse();
    }

    private void parse() throws ConfigurationException {
        // Parsing must finish before getDocument is used to fetch the root.
        read();
        _root = getDocument().getDocumentElement();
        _contents = new MaintenanceXconfContents(_root, getFileName());
    }

    @Override
    public void write() throws ConfigurationException {
        super.write();
    }

    public MaintenanceXconfContents getContents() {
        return _contents;
    }
}
