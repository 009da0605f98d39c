/*
 * Runs XSLT transformations through the standard JAXP Transformer API behind the XSLTUtil
 * contract. Each constructor gets a new TransformerFactory, installs the shared error listener and
 * compiles the stylesheet into one Transformer, from a DOM element's document, a stream or a file.
 * Parameters are set directly on that Transformer, so they persist across process calls until
 * clearParameters. Both process methods feed the input node in as a DOMSource and differ only in
 * the result: a DOM document, or text written to a stream in the given encoding.
 */
package com.pelvonia.asteria.util.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stylesheet Utility (JAXP 구현)
 */
public class XSLTUtilJAXP extends XSLTUtil
{
    /**
     * 1. Constructors
     */
    private static ErrorListener _listener = new ErrorListener() {
        // Shared by all instances: warnings and recoverable errors are only printed, so processing
        // continues, while fatal errors are rethrown so that the failing call stops with an
        // exception.
        @Override
        public void warning(TransformerException e)
        throws TransformerException { e.printStackTrace(); }
        @Override
        public void error(TransformerException e)
        throws TransformerException { e.printStackTrace(); }
        @Override
        public void fatalError(TransformerException e)
        throws TransformerException { throw e; }
    };

    public XSLTUtilJAXP(Element nodeStylesheet, String baseURI)
    throws ProcessorException
    {
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            factory.setErrorListener(_listener);
            // The whole owner document, not just the element, is used as the stylesheet source,
            // and baseURI becomes its system ID, against which relative references in the
            // stylesheet are resolved.
            DOMSource xsl = new DOMSource(nodeStylesheet.getOwnerDocument(),
                baseURI);
            _transformer = factory.newTransformer(xsl);
        }
        catch (TransformerConfigurationException e) {
            throw new ProcessorException(e);
        }
    }

    public XSLTUtilJAXP(InputStream is, String baseURI)
    throws ProcessorException
    {
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            factory.setErrorListener(_listener);
            // The system ID supplies the base for relative imports and includes, since a bare
            // stream carries no location of its own.
            StreamSource source = new StreamSource(is, baseURI);
            _transformer = factory.newTransformer(source);
        }
        catch (TransformerConfigurationException e) {
            throw new ProcessorException(e);
        }
    }

    public XSLTUtilJAXP(File file)
    throws ProcessorException, IOException
    {
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            factory.setErrorListener(_listener);
            // A File source takes its system ID from the file itself, so this constructor needs no
            // base URI.
            StreamSource source = new StreamSource(file);
            _transformer = factory.newTransformer(source);
        }
        catch (TransformerConfigurationException e) {
            throw new ProcessorException(e);
        }
    }

    /**
     * 2. Parameter 설정
     */
    @Override
    public void addParameter(String name, String value) {
        _transformer.setParameter(name, value);
    }

    @Override
    public void addParameter(String name, double value) {
        // The double and boolean overloads autobox their arguments to Double and Boolean objects
        // before they are stored as parameters.
        _transformer.setParameter(name, value);
    }

    @Override
    public void addParameter(String name, boolean value) {
        _transformer.setParameter(name, value);
    }

    @Override
    public void addParameter(String name, Node value) {
        _transformer.setParameter(name, value);
    }

    /**
     * Removes every parameter set through the overloads above, for all later transformations.
     */
    @Override
    public void clearParameters() { _transformer.clearParameters(); }

    /**
     * 3. 실행
     */
    @Override
    public Document process(Node node, String baseURI)
    throws ProcessorException
    {
        DOMSource xml = new DOMSource(node, baseURI);
        // An empty DOMResult lets the Transformer create the result document itself, which is why
        // the returned node can be cast to Document.
        DOMResult result = new DOMResult();
        try { _transformer.transform(xml, result); }
        catch (TransformerException e) { throw new ProcessorException(e); }
        return (Document) result.getNode();
    }

    @Override
    public void process(Node node, String baseURI,
    OutputStream os, String encoding)
    throws ProcessorException, UnsupportedEncodingException
    {
        DOMSource xml = new DOMSource(node, baseURI);
        // The writer is created outside the try, so an unknown encoding name ends the call with
        // UnsupportedEncodingException rather than ProcessorException.
        Writer writer = new OutputStreamWriter(os, encoding);
        StreamResult result = new StreamResult(writer);
        try {
            // Setting the output encoding keeps the serializer's declared encoding in step with
            // the bytes the writer produces, and the property stays set on this Transformer for
            // later calls.
            _transformer.setOutputProperty("encoding", encoding);
            _transformer.transform(xml, result);
        }
        catch (TransformerException e) { throw new ProcessorException(e); }
    }

    /**
     * 4. Data Members
     */
    private Transformer _transformer;

}
