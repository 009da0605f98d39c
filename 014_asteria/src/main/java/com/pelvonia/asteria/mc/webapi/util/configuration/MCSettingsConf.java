/*
 * Reads the console settings file named by the caller when constructed and wraps its root element,
 * with the file name, in MCSettingsConfContents. write saves the document held by the base class.
 */
package com.pelvonia.asteria.mc.webapi.util.configuration;

import com.pelvonia.asteria.mc.webapi.util.configuration.contents.MCSettingsConfContents;

import org.w3c.dom.Element;

public class MCSettingsConf extends XmlConfiguration{

    private Element _root = null;
    private MCSettingsConfContents _contents = null;


    public MCSettingsConf(String filename) throws ConfigurationException {

        super(filename);
        parse();
    }


    private void parse() throws ConfigurationException {

        // Parsing must finish before getDocument is used to fetch the root.
        read();
        _root = getDocument().getDocumentElement();
        _contents = new MCSettingsConfContents(_root, getFileName());
    }

    @Override
    public void write() throws ConfigurationException {

        super.write();
    }

    public MCSettingsConfContents getContents(){
        return _contents;
    }

}
