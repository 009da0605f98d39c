/*
 * Runs XSLT transformations through the IPEX processor behind the XSLTUtil contract. Each
 * constructor compiles the stylesheet once into _processor, from a DOM element, a file or a
 * stream, and wraps any XSLTException in ProcessorException. The typed addParameter overloads
 * collect parameters in _map as IPEX values taken from ValueCache. Every later process call passes
 * that map to the processor until clearParameters releases the values. The two process methods
 * share the processor and the map and differ only in where the result goes: a newly built DOM
 * document or an encoded output stream.
 */
package com.pelvonia.asteria.util.xml;

import com.pelvonia.ipex.dom.DOMImplementationImpl;
import com.pelvonia.ipex.stream.InputStreamByFile;
import com.pelvonia.ipex.stream.InputStreamByStream;
import com.pelvonia.ipex.stream.OutputStreamByStream;
import com.pelvonia.ipex.xpath.Name;
import com.pelvonia.ipex.xpath.Value;
import com.pelvonia.ipex.xpath.ValueBoolean;
import com.pelvonia.ipex.xpath.ValueCache;
import com.pelvonia.ipex.xpath.ValueNodeSet;
import com.pelvonia.ipex.xpath.ValueNumber;
import com.pelvonia.ipex.xpath.ValueString;
import com.pelvonia.ipex.xslt.DOMCreator;
import com.pelvonia.ipex.xslt.DOMResultHandler;
import com.pelvonia.ipex.xslt.Processor;
import com.pelvonia.ipex.xslt.StreamCreator;
import com.pelvonia.ipex.xslt.StreamResultHandler;
import com.pelvonia.ipex.xslt.XSLTException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.TreeMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stylesheet Utility (IPEX 구현)
 */
public class XSLTUtilIPEX extends XSLTUtil
{
    /**
     * 1. Constructors
     */

    public XSLTUtilIPEX(Element nodeStylesheet, String baseURI)
    throws ProcessorException
    {
        // The stylesheet is compiled straight from the DOM element, and a compile failure aborts
        // construction.
        DOMCreator creator = new DOMCreator();
        try {
            _processor = creator.createProcessor(nodeStylesheet);
        }
        catch (XSLTException e) { throw new ProcessorException(e); }
    }

    public XSLTUtilIPEX(File file)
    throws ProcessorException, IOException
    {
        StreamCreator creator = new StreamCreator();
        try {
            _processor = creator.createProcessor(new InputStreamByFile(file));
        }
        catch (XSLTException e) { throw new ProcessorException(e); }
    }

    public XSLTUtilIPEX(InputStream is, String baseURI)
    throws ProcessorException
    {
        StreamCreator creator = new StreamCreator();
        try {
            _processor = creator.createProcessor(new InputStreamByStream(is));
        }
        catch (XSLTException e) { throw new ProcessorException(e); }
    }

    /**
     * 2. Parameter 설정
     */
    @Override
    public void addParameter(String name, String value) {
        ValueCache cache = ValueCache.getValueCache();
        ValueString vs = cache.getValueString(value);
        // Each overload keys the value by a Name built from the parameter name, and because _map
        // is a TreeMap, adding the same name again replaces the earlier entry.
        _map.put(new Name("", name), vs);
    }

    @Override
    public void addParameter(String name, double value) {
        ValueCache cache = ValueCache.getValueCache();
        ValueNumber vn = cache.getValueNumber(value);
        _map.put(new Name("", name), vn);
    }

    @Override
    public void addParameter(String name, boolean value) {
        ValueCache cache = ValueCache.getValueCache();
        ValueBoolean vb = cache.getValueBoolean(value);
        _map.put(new Name("", name), vb);
    }

    @Override
    public void addParameter(String name, Node value) {
        ValueCache cache = ValueCache.getValueCache();
        ValueNodeSet vn = cache.getValueNodeSet(value);
        _map.put(new Name("", name), vn);
    }

    @Override
    public void clearParameters() {
        // Each value came from ValueCache, so release is called on every one while the map still
        // holds them; clearing the map first would lose those references.
        Iterator<Value> it = _map.values().iterator();
        while (it.hasNext()) {
            Value v = it.next();
            v.release();
        }
        _map.clear();
    }

    /**
     * 3. 실행
     */
    @Override
    public Document process(Node node, String baseURI)
    throws ProcessorException
    {
        // The processor writes into a handler tied to this fresh document, and the root node is
        // attached to the document by hand afterwards.
        Document doc = new DOMImplementationImpl().createDocument();
        DOMResultHandler result = new DOMResultHandler(doc);
        try {
            _processor.process(node, result, _map);
            Node resultNode = result.getNode();
            // Only an element result can become the document root, so any other node type is
            // reported as a hierarchy error and wrapped in ProcessorException, like XSLT errors.
            if (resultNode.getNodeType() != Node.ELEMENT_NODE) {
                throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR,
                    "HIERARCHY_REQUEST_ERR");
            }
            DocumentType doctype = result.getDoctype((Element) resultNode);
            // The doctype, if the handler produced one for this root, must be appended before the
            // element so that it precedes the root in the document.
            if (doctype != null) doc.appendChild(doctype);
            doc.appendChild(resultNode);
            return doc;
        }
        catch (DOMException e) { throw new ProcessorException(e); }
        catch (XSLTException e) { throw new ProcessorException(e); }
    }

    @Override
    public void process(Node node, String baseURI,
    OutputStream os, String encoding)
    throws ProcessorException, UnsupportedEncodingException
    {
        // The handler is built before the try block, so any exception from building it reaches the
        // caller unwrapped.
        StreamResultHandler result = new StreamResultHandler(
            new OutputStreamByStream(os, encoding));
        try {
            _processor.process(node, result, _map);
        }
        catch (DOMException e) { throw new ProcessorException(e); }
        catch (XSLTException e) { throw new ProcessorException(e); }
    }

    /**
     * 4. Data Members
     */
    private TreeMap<Name, Value> _map = new TreeMap<Name, Value>();
    /**
     * Set once by a constructor and shared by both process methods, along with _map.
     */
    private Processor _processor = null;

}
