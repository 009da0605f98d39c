package com.pelvonia.log.xml;

import java.util.Properties;

import org.w3c.dom.Element;

/**
* Extension mechanism to handle XML configuration elements
* that are not recognized by the default implementation.
*
*/
public interface UnrecognizedElementHandler {
    /**
     * Called when an unrecognized configuration element
     * is encountered.
     *
     * @param elem element, may not be null.
     * @param props properties in force.
     * @return true if element has been recognized.
     * @throws Exception throw if handler determines that attempts to
     * recover should be abandoned.
     */
  boolean parseUnrecognizedElement(Element elem, 
				   Properties props) throws Exception;
}
