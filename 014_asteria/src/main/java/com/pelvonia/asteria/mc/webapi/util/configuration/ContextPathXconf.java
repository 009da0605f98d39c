/*
 * Loads contextpath.xconf and keeps a ContextPath wrapper for each context element under the root.
 * Additions and deletions change both the list and the DOM, so the two stay in step. Nothing is
 * saved until write is called.
 */
package com.pelvonia.asteria.mc.webapi.util.configuration;

import com.pelvonia.asteria.mc.webapi.util.configuration.contents.ContextPath;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class ContextPathXconf extends XmlConfiguration {

    private static final String FILE_CONTEXT_PATH = "contextpath.xconf";

    private static final String CHILD_CONTEXT = "context";

    private Element _root = null;

    protected List<ContextPath> _contextPathList = new ArrayList<ContextPath>();

    /**
     * Parsing happens in the constructor, so a read failure surfaces there as a
     * ConfigurationException.
     */
    public ContextPathXconf() throws ConfigurationException {
        super(FILE_CONTEXT_PATH);
        parse();
    }

    private void parse() throws ConfigurationException {
        read();
        _root = getDocument().getDocumentElement();
        // Children are fetched by index among the context elements, so the list follows document
        // order.
        int n = DOMUtil.getChildCount(_root, CHILD_CONTEXT);
        for (int i = 0; i < n; i++) {
            Element node = DOMUtil.getChild(_root, CHILD_CONTEXT, i);
            _contextPathList.add(createContextPath(node));
        }
    }

    private ContextPath createContextPath(Element element) {
        return new ContextPath(element, this);
    }

    /**
     * Returns the first entry whose path matches exactly, or null.
     */
    public ContextPath getContextPathByPath(String path) {
        for (ContextPath contextPath : _contextPathList) {
            if (path.equals(contextPath.getPath()))
                return contextPath;
        }
        return null;
    }

    public void deleteContextPath(String path) {
        // Matches are collected first and removed after the loop, because removing from the list
        // while iterating it would throw ConcurrentModificationException. Every entry with the
        // path is removed, from both the DOM and the list.
        List<ContextPath> removeList = new ArrayList<ContextPath>();
        for (ContextPath contextPath : _contextPathList) {
            if (path.equals(contextPath.getPath())) {
                _root.removeChild(contextPath.getRoot());
                removeList.add(contextPath);
            }
        }
        _contextPathList.removeAll(removeList);
    }

    /**
     * Does nothing when the path already exists, so repeated calls never add duplicates.
     */
    public void addContextPath(String path) {
        if (getContextPathByPath(path) == null) {
            Element element = getDocument().createElement(CHILD_CONTEXT);
            element.setAttribute("path", path);
            setAttributes(element);
            _root.appendChild(element);
            _contextPathList.add(createContextPath(element));
        }
    }

    private void setAttributes(Element element) {
        // Only "/flowexec" gets default attributes; any other path gets just its path attribute.
        if (element.getAttribute("path").equals("/flowexec")) {
            element.setAttribute("bodysize", "1048576");
            element.setAttribute("docRoot", "services/flowservice/htdocs/FlowService");
            element.setAttribute("class", "com.pelvonia.asteria.flowengine2.ashttpd.FlowExecByURLForOld");
        }
    }

    @Override
    public synchronized void write() throws ConfigurationException{
        super.write();
    }
}
