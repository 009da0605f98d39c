/*
 * Base for plugin receivers that answer flow-engine requests with XML documents. receive reads a
 * method name from the request and finds a public method of the given class that takes one
 * PluginRequest. It invokes that method on this receiver and turns each reflection failure into a
 * logged FlowException. Helpers build a Contents document, optionally with an empty Tab, and
 * elements that flag null values with an isnull attribute. response runs a Processor and calls its
 * terminate step whether process succeeds or fails, logging IO and Tableau errors to the test
 * context before wrapping them.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau.plugin;

import com.pelvonia.asteria.flowengine2.execute.TestContext;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.tableausoftware.TableauException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class ReceiverBase implements PluginBase {
    protected TestContext _context;

    public ReceiverBase(TestContext ctx) {
        _context = ctx;
    }

    /**
     * Returns the column list of the extract file named by the filePath parameter.
     */
    public abstract PluginResponse getDefinition(PluginRequest req) throws FlowException;

    public PluginResponse receive(PluginRequest request, Class c) throws FlowException {
        String methodName = request.getParamString(PARAM_METHOD);
        // A missing or empty method name throws IllegalArgumentException before the try, so it is
        // neither logged nor wrapped.
        if ((methodName == null) || methodName.isEmpty()) {
            throw new IllegalArgumentException("Method name is null");
        }
        try {
            // getMethod finds only public methods, inherited ones included. If this receiver is
            // not an instance of c, invoke throws IllegalArgumentException, which is caught below.
            Method method = c.getMethod(methodName, new Class[] {PluginRequest.class});
            Object obj = method.invoke(this, request);
            // A method returning something other than a PluginResponse fails this cast with
            // ClassCastException, which none of the handlers below catch.
            return (PluginResponse)obj;
        } catch (IllegalAccessException e) {
            _context.error(methodName, e);
            throw new FlowException(e);
        } catch (IllegalArgumentException e) {
            _context.error(methodName, e);
            throw new FlowException(e);
        } catch (InvocationTargetException e) {
            // A FlowException thrown by the target method is unwrapped and rethrown unchanged, so
            // callers see it rather than a reflection wrapper.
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
     * With addTable true, the Tab is the root's only child, which lets callers fetch it with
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
     * The root's text replaces any children, giving a plain-text reply with no table.
     */
    protected Document getContentsDocument(String txt) {
        Document doc = getContentsDocument(false);
        doc.getDocumentElement().setTextContent(txt);
        return doc;
    }

    /**
     * A null value gives an empty D with isnull="true", while an empty string gives an empty D
     * with no attribute.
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
     * Same null handling as createDataElement, but with a caller-chosen element name.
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

    protected PluginResponse response(Processor proc) throws FlowException {
        try {
            return proc.process();
        } catch (IOException e) {
            _context.error(e);
            throw new FlowException(e);
        } catch (TableauException e) {
            _context.error(e);
            throw new FlowException(e);
        } finally {
            // terminate runs after success and failure alike, including a runtime exception that
            // this method does not catch.
            proc.terminate();
        }
    }

    protected interface Processor {
        PluginResponse process() throws IOException, TableauException;
        void terminate();
    }

    /**
     * Processor whose steps do nothing; subclasses override process, as ReceiverHyper does, and
     * may keep the empty terminate.
     */
    protected class Communicate implements Processor {

        public PluginResponse process() throws IOException, TableauException {
            return null;
        }

        public void terminate() {
        }
    }

}
