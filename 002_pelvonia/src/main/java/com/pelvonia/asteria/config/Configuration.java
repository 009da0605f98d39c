/*
 * Loads a named XML resource through ResourceManager and hands its root element to the subclass's
 * parse, while build lets a subclass write its state into a document. A false return from parse, a
 * ConfigurationParseException or a ResourceException all surface as ConfigurationException 2101
 * naming the deploy file. Subclasses call checkOperatabilityWhenNode to refuse an operation when
 * the node configuration marks this process as a node.
 */
package com.pelvonia.asteria.config;

import com.pelvonia.asteria.config.nodeserver.NodeConfiguration;
import com.pelvonia.asteria.iframework.res.ResourceException;
import com.pelvonia.asteria.iframework.res.ResourceManager;

import java.io.FileNotFoundException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class Configuration {
    protected Configuration() {
    }
    
    public void read(String name) throws ConfigurationException {
        try {
	        Document doc = ResourceManager.getInstance().getResourceDocument(name);
	        // A false return is turned into the same error as a thrown parse failure, so callers
	        // only handle ConfigurationException.
	        if (!parse(doc.getDocumentElement()))
	            throw new ConfigurationException(2101, ResourceManager.getInstance().getDeployFileNameForExceptionMessage(name));
        }
        catch (ConfigurationParseException | ResourceException e) {
            throw new ConfigurationException(2101, ResourceManager.getInstance().getDeployFileNameForExceptionMessage(name), e);
        }
    }

    protected void checkOperatabilityWhenNode() {
        if (isNode())
            throw new UnsupportedOperationException();
    }
    
    private boolean isNode() {
        NodeConfiguration nodeConf = null;
        // If the node configuration cannot be loaded, the failure is swallowed and the process
        // counts as not a node.
        try { nodeConf = NodeConfiguration.getInstance(); } catch (FileNotFoundException | ConfigurationException ignored) { }
        if((nodeConf != null) && nodeConf.isNode()) {
            return true;
        }else {
            return false;
        }
    }
    
    protected abstract boolean parse(Element element) throws ConfigurationParseException;
    protected abstract void build(Document document) throws ConfigurationBuildException;
}
