/*
 * Builds or wraps a DOM document whose root, Contents, holds two children: a Tab element of
 * key/value entries followed by a D data element. The getters locate both children by position, so
 * this order must be kept, and a document passed to the second constructor must already have it.
 * setTitle, addKeyValue and the setData overloads fill in the document, and getDocument returns
 * the live document.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.plugin;

import com.pelvonia.asteria.util.xml.DOMUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ContentsBuilder {

    private Document _document;

    public ContentsBuilder() {
        _document = DOMUtil.newInstance().createDocument(null, "Contents", null);
        Element contents = _document.getDocumentElement();
        contents.appendChild(_document.createElement("Tab"));
        contents.appendChild(_document.createElement("D"));
    }

    public ContentsBuilder(Document doc) {
        _document = doc;
    }

    public Document getDocument() {
        return _document;
    }

    public Element createElement(String elementName) {
        return _document.createElement(elementName);
    }

    protected Element getTableElement() {
        return (Element) _document.getDocumentElement().getFirstChild();
    }

    protected Element getDataElement() {
        return (Element) _document.getDocumentElement().getFirstChild().getNextSibling();
    }

    public void setTitle(String title) {
        _document.getDocumentElement().setAttribute("title", title);
    }

    /**
     * Each key becomes an element tag under Tab, so it must be a valid XML name; a null value is
     * marked with isnull="true" instead of text.
     */
    public void addKeyValue(String key, String value) {
        Element tab = getTableElement();
        Element el = _document.createElement(key);
        tab.appendChild(el);
        if(value == null)
            el.setAttribute("isnull", Boolean.TRUE.toString());
        else 
            el.setTextContent(value);
    }

    public void setData(String txt) {
        setData(txt, null);
    }

    public void setData(String txt, String contentType) {
        setData(txt, contentType, null);
    }

    /**
     * A null type or encoding removes the attribute, so values from an earlier call do not linger;
     * a null text removes only the first child.
     */
    public void setData(String txt, String contentType, String contentEncoding) {
        Element data = getDataElement();
        if(contentType == null)
            data.removeAttribute("type");
        else
            data.setAttribute("type", contentType);

        if(contentEncoding == null)
            data.removeAttribute("encoding");
        else
            data.setAttribute("encoding", contentEncoding);
        if(txt == null) {
            Node node = data.getFirstChild();
            if(node != null)
                data.removeChild(node);
        } 
        else
            data.setTextContent(txt);
    }

    /**
     * The element is deep-imported because it may belong to another document, and it replaces only
     * the current first child; the encoding attribute is left as it was.
     */
    public void setData(Element element, String contentType) {
        Node node = _document.importNode(element, true);
        Element data = getDataElement();
        if(contentType == null)
            data.removeAttribute("type");
        else
            data.setAttribute("type", contentType);
        Node child = data.getFirstChild();
        if(child == null)
            data.appendChild(node);
        else
            data.replaceChild(node, child);
    }
}
