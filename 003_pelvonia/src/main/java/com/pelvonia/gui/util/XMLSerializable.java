/*
 * Contract for objects that write themselves into a DOM Element and restore their state from one.
 */
package com.pelvonia.gui.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface XMLSerializable {
    public Element toElement(Document document);

    public Element toElement(Document document, String key);

    public void assign(Element element) throws AssignException;
}
