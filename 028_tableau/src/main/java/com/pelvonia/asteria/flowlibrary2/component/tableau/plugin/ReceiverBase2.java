/*
 * Base for plugin receivers that dispatch requests by reflection and reply with XML documents.
 * Here the Processor's process step may throw only IOException. receive takes the method name from
 * the request and calls the matching public one-argument method on this receiver. It logs every
 * reflection failure to the test context and rethrows it as a FlowException. Helpers build a
 * Contents document and elements that mark null values with isnull. response always runs terminate
 * after process.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau.plugin;

import com.pelvonia.asteria.flowengine2.execute.TestContext;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class ReceiverBase2 implements PluginBase {
    protected TestContext _context;

    public ReceiverBase2(TestContext ctx) {
        _context = ctx;
    }

    /**
     * Returns the column list of the extract file named by the filePath parameter.
     */
    public abstract PluginResponse getDefinition(PluginRequest req) throws FlowException;

    public PluginResponse receive(PluginRequest request, Class c) throws FlowException {
        String methodName = request.getParamString(PARAM_METHOD);
        // An absent or empty method name is rejected before the try, so this
        // IllegalArgumentException escapes unlogged and unwrapped.
        if ((methodName == null) || methodName.isEmpty()) {
            throw new IllegalArgumentException("Method name is null");
        }
        try {
            // Because getMethod is used, a protected or private method of that name raises
            // NoSuchMethodException, handled below.
            Method method = c.getMethod(methodName, new Class[] {PluginRequest.class});
            Object obj = method.invoke(this, request);
            // A non-PluginResponse return value triggers a ClassCastException that escapes the
            // catch blocks.
            return (PluginResponse)obj;
        } catch (IllegalAccessException e) {
            _context.error(methodName, e);
            throw new FlowException(e);
        } catch (IllegalArgumentException e) {
            _context.error(methodName, e);
            throw new FlowException(e);
        } catch (InvocationTargetException e) {
            // When the invoked method itself threw FlowException, that same exception is logged
            // and rethrown, keeping its original details.
            Throwable cause = e.getCause();
            if (cause instanceof FlowException) {
                FlowException fe = (FlowException)cause;
                _context.error(fe);
                throw fe;
            }
            _context.error(methodName, e);
            throw new FlowException(e);
        } catch (NoSuchMethodException e) {
            _context.error(methodName, e);
            throw new FlowException(e);
        } catch (SecurityException e) {
            _context.error(methodName, e);
            throw new FlowException(e);
        }
    }

    /**
     * The optional Tab is appended as the root's sole child, so callers can reach it with
     * getFirstChild.
     */
    protected Document getContentsDocument(boolean addTable) {
        Document doc = DOMUtil.newInstance().createDocument(null, ELEMENT_CONTENTS, null);
        if (addTable) {
            Element elm = doc.getDocumentElement();
            elm.appendChild(doc.createElement(ELEMENT_TABLE));
        }
        return doc;
    }

    /**
     * Setting text content on the root drops any children, leaving only the given text.
     */
    protected Document getContentsDocument(String txt) {
        Document doc = getContentsDocument(false);
        doc.getDocumentElement().setTextContent(txt);
        return doc;
    }

    /**
     * For example, null gives <D isnull="true"/>, while "" gives an empty <D/> with no attribute.
     */
    protected Element createDataElement(Document doc, String s) {
        Element elm = doc.createElement(ELEMENT_DATA);
        if (s == null) {
            elm.setAttribute(ATTR_ISNULL, Boolean.TRUE.toString());
        } else {
            elm.setTextContent(s);
        }
        return elm;
    }

    /**
     * Uses the caller's element name with the same null marking as createDataElement.
     */
    protected Element createElement(Document doc, String name, String txt) {
        Element elm = doc.createElement(name);
        if (txt == null) {
            elm.setAttribute(ATTR_ISNULL, Boolean.TRUE.toString());
        } else {
            elm.setTextContent(txt);
        }
        return elm;
    }

    /**
     * terminate runs in finally, so a process that returns, throws IOException or throws a runtime
     * exception is cleaned up the same way.
     */
    protected PluginResponse response(Processor proc) throws FlowException {
        try {
            return proc.process();
        } catch (IOException e) {
            _context.error(e);
            throw new FlowException(e);
        } finally {
            proc.terminate();
        }
    }

    protected interface Processor {
        PluginResponse process() throws IOException;
        void terminate();
    }

    /**
     * A Processor with empty steps; anonymous subclasses override process to produce the reply.
     */
    protected class Communicate implements Processor {

        public PluginResponse process() throws IOException {
            return null;
        }

        public void terminate() {
        }
    }

}
