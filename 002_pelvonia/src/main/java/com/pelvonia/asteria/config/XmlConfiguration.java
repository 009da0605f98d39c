/*
 * Holds the DOM document of one named resource. read parses the resource stream into it, write
 * saves it to the deploy file, and subclasses can get or replace it in between through the
 * protected accessors.
 */
package com.pelvonia.asteria.config;

import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;

import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;

public class XmlConfiguration {

    private DOMUtil _domUtil = DOMUtil.newInstance();
    private String _confName = null;
    private Document _document = null;

    public XmlConfiguration(String confName){
        _confName = confName;
    }

    protected void read() throws ConfigurationException {
        try{
            // Try-with-resources closes the stream even when parsing throws. Each failure type is
            // wrapped unchanged as the cause of a ConfigurationException.
            try (InputStream is = ResourceManager.getInstance().getResourceStream(_confName)) {
                _document = _domUtil.parse(is);
            }
        } catch (ResourceNotFoundException e) {
            throw new ConfigurationException(e);
        } catch (IOException e) {
            throw new ConfigurationException(e);
        } catch (ProcessorException e) {
            throw new ConfigurationException(e);
        }
    }

    /**
     * Synchronized on this instance, so two writes of the same object cannot overlap.
     */
    protected synchronized void write() throws ConfigurationException {
        // Nothing is written until read or setDocument has supplied a document.
        if(_document != null) {
            try {
                ResourceManager.getInstance().writeToDeployFile(_confName, _document);
            } catch (IOException e) {
                throw new ConfigurationException(e);
            }
        }
    }

    protected Document getDocument(){
        return _document;
    }

    protected void setDocument(Document document){
        _document = document;
    }

    protected DOMUtil getDomUtil(){
        return _domUtil;
    }
}
