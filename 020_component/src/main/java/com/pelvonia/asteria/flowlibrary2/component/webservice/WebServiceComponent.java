/*
 * Runtime web service component whose properties choose a WSDL (file or URL), a service, port and
 * operation, and one of five output kinds. Compiling builds an InvokerFactory in
 * WSCompiler.postCompile and can check it against the linked stream factories; failures there are
 * reported through onComponentError, not thrown. init throws when no factory exists and otherwise
 * runs the check if the factory is unchecked. execute gets an Invoker from the factory, configures
 * headers, endpoint and cookie scope, may add xsi:nil to a copy of XML input, and makes the
 * invoker's result the output stream. term clears the factory, so the next init needs a new
 * compile or a clone.
 */
package com.pelvonia.asteria.flowlibrary2.component.webservice;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowengine2.flow.ComponentLink;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowengine2.webservice.WSDLWrapper;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.ConnectionProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExtendedCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataXML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;

import java.io.File;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WebServiceComponent extends SimpleComponent
                                 
{
    public static final String COMPONENT_NAME = "WebService";

    public String getComponentName()
    {
        return COMPONENT_NAME;
    }

    /**
     * Codes are turned into message keys through Integer.toString. Here only FAIL_READ_WSDL is
     * used, both when init finds no factory and for failures while building one.
     */
    static final int FAIL_READ_WSDL        = 1;
    static final int NOT_SUPPORTED_BINDTYPE = 2;
    static final int NOT_SUPPORTED_STYLE = 3;
    static final int NOT_SUPPORTED_OPERATION = 4;
    static final int NOT_SUPPORTED_TYPE = 5;
    static final int INVALID_STREAM_TYPE = 6;
    static final int NO_RESPONSE_MESSAGE = 7;
    static final int INVALID_FIELD_DEF      = 8;
    
    /**
     * WSDLFile and WSDLURL hold the two possible locations, and WSDLKind, defaulting to "file",
     * picks the one used.
     */
    private StringProperty _wsdlFileProp        = new StringProperty ("WSDLFile", false, false);
    private StringProperty _wsdlUrlProp        = new StringProperty ("WSDLURL", false, false);
    private StringProperty _wsdlKindProp        = new StringProperty ("WSDLKind", false, false,"file");
    
    private StringProperty _serviceNameProp     = new StringProperty ("ServiceName", true, false);
    private StringProperty _portNameProp        = new StringProperty ("PortName", true, false);
    private StringProperty _operationNameProp   = new StringProperty ("OperationName", true, false);
    /**
     * OperationInfo receives the index of the choice, not its name, so the order of the
     * addEnumeration calls in the constructor fixes the number each choice maps to; ResponseType
     * is index 4.
     */
    private EnumProperty   _outputTypeProp      = new EnumProperty   ("OutputType", true, false, "ResponseType");
    private ConnectionProperty _connectionProp  = new ConnectionProperty ("HTTPConnection", "Connection", false);
    private ExceptionProperty  _soapFaultProp   = new ExceptionProperty ("SOAPFaultException", 1);
    private StringProperty _endpointProp = new StringProperty("Endpoint", false, true);
    private StringProperty _cookieProp = new StringProperty("Cookie", false, false);
    private ExtendedCategoryProperty _requestHeadersProp = new ExtendedCategoryProperty("RequestHeaders");
    private ExtendedCategoryProperty _responseHeadersProp = new ExtendedCategoryProperty("ResponseHeaders");
    
    /**
     * Set by postCompile or clone and cleared by term; init and execute rely on it.
     */
    private InvokerFactory _factory = null;
    
    public WebServiceComponent()
    {
        // Accepts exactly one input link. The accept values match those WebServiceAdapter.loading
        // sets in the editor.
        getInputConnector().setAcceptType(264);
        getInputConnector().setAcceptLinkCount(1);
        getInputConnector().setAcceptContainer(false);
        getOutputConnector().setAcceptType(392);

        _outputTypeProp.addEnumeration("RequestMIME");
        _outputTypeProp.addEnumeration("RequestEnvelope");
        _outputTypeProp.addEnumeration("ResponseMIME");
        _outputTypeProp.addEnumeration("ResponseEnvelope");
        _outputTypeProp.addEnumeration("ResponseType");
        
       
        registProperty(_endpointProp);
        registProperty(_requestHeadersProp);
        registProperty(_responseHeadersProp);
        registProperty(_wsdlFileProp);
        registProperty(_serviceNameProp);
        registProperty(_portNameProp);
        registProperty(_operationNameProp);
        registProperty(_outputTypeProp);
        registProperty(_connectionProp);
        registProperty(_soapFaultProp);
        registProperty(_cookieProp);
        registProperty(_wsdlUrlProp);
        registProperty(_wsdlKindProp);
    }

    /**
     * Used only in init's error message. It returns WSDLFile when WSDLKind is "file" in any case,
     * and WSDLURL otherwise.
     */
    private String getWSDLPath()
    {
        if ("file".equalsIgnoreCase(_wsdlKindProp.strValue())) {
            return _wsdlFileProp.strValue();
        }
        return _wsdlUrlProp.strValue();
    }
    
    /**
     * A null factory means postCompile or clone could not build it, so execution stops with
     * FAIL_READ_WSDL naming the WSDL path. The check uses the stream factories found at the time
     * of this call.
     */
    public void init(ExecuteContext context) throws FlowException
    {
        if (_factory == null) {
            throw new ComponentException(getMessage(Integer.toString(FAIL_READ_WSDL), getWSDLPath()));
        }
        if (!_factory.isChecked()) {
            _factory.check(getInputStreamFactory(), getOutputStreamFactory());
        }
    }
    
    public void term(ExecuteContext context)
    {
        _factory = null;
    }

    public boolean execute(ExecuteContext context)
        throws FlowException
    {
        // Each call sets headers, endpoint and cookie scope on the invoker the factory returns
        // before invoking it.
        Invoker invoker = _factory.newInvoker();
        invoker.setRequestHeaders(_requestHeadersProp);
        invoker.setResponseHeaders(_responseHeadersProp);
        invoker.setEndpoint(_endpointProp.strValue());
        // The Cookie value is upper-cased before matching, so CookieScope names match regardless
        // of case. A value that names no constant leaves the scope at NONE.
        Invoker.CookieScope cs = Invoker.CookieScope.NONE;
        try {
            cs = Invoker.CookieScope.valueOf(_cookieProp.strValue().toUpperCase());
        }
        catch (IllegalArgumentException e) {}
        invoker.setCookieScope(cs);
        StreamDataObject is = getInputConnector().getStream();
        // Mark empty nillable elements with xsi:nil on a copy of the XML input
        if (is.getType() == 256 && _factory.getWSDLWrapper().hasNillableElement() &&
             invoker instanceof SOAPDocumentInvoker) 
        {
            // The deep clone leaves the upstream stream's document untouched. Only the document
            // invoker, with input type 256 and a WSDL that has nillable elements, takes this path;
            // every other case sends the input as is.
            Document doc = (Document)((StreamDataXML)is).getDocument().cloneNode(true);
            Element rootEl = doc.getDocumentElement();
            // Declaring the xsi prefix on the root binds the prefix of the xsi:nil attributes that
            // checkNill adds below it.
            rootEl.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            checkNill(rootEl, _factory.getWSDLWrapper());
            is = new StreamDataXML(doc);
        }
        StreamDataObject os = invoker.invoke(context, is, getOutputStreamFactory());
        setOutputStream(os);
        return true;
    }

    /**
     * The no-argument constructor enables the stream check; WSCompiler(false) builds the factory
     * without it.
     */
    protected ComponentCompiler getCompiler()
    {
        return new WSCompiler();
    }

    protected class WSCompiler extends ComponentCompiler
    {
        /**
         * Decides whether postCompile checks the new factory against the linked stream factories.
         */
        private boolean _bcheck;
        
        public WSCompiler()
        {
            this(true);
        }
        
        public WSCompiler(boolean bcheck)
        {
            super(WebServiceComponent.this);
            _bcheck = bcheck;
        }
        
        /**
         * Replaces the factory and then resolves the input field and header definitions for the
         * chosen operation; their results are not kept, but any exception they throw is reported.
         * A WebServiceComponentException with code -1 (built from a message or a wrapped
         * exception) is reported with that code. A coded one is reported by message only. A
         * ServiceException is reported under FAIL_READ_WSDL using its linked cause when there is
         * one.
         */
        protected void postCompile()
        {
            try {
                _factory = createInvokerFactory();
                if (_bcheck) {
                    checkStream(_factory);
                }
                String serviceName = _serviceNameProp.strValue();
                String portName = _portNameProp.strValue();
                String operationName = _operationNameProp.strValue();
                WSDLWrapper wsdl = _factory.getWSDLWrapper();
    
                // Passes stream type 256, the same value execute tests before adding xsi:nil.
                wsdl.getInputFieldDefinition(serviceName, portName,
                    operationName, 256);
                wsdl.getInputHeaderDefinition(serviceName, portName,
                    operationName);
            } catch (WebServiceComponentException e) {
                int code = e.getCode();
                if (code == -1) {
                    onComponentError(code, getExceptionMessage(e));
                } else {
                    onComponentError(getExceptionMessage(e));
                }
                log.debug(e);
            } catch (ServiceException e) {
                Throwable t = e;
                if (e.getLinkedCause() != null) t = e.getLinkedCause();
                onComponentError(FAIL_READ_WSDL, getExceptionMessage(t));
                log.debug(t);
            } catch (Exception e) {
                onComponentError(FAIL_READ_WSDL, getExceptionMessage(e));
                log.debug(e);
            }
        }
    }
    
    /**
     * A relative WSDLFile is resolved against the project owner's home directory, so wsdl/a.wsdl
     * becomes <home>/wsdl/a.wsdl. An absolute path is used unchanged.
     */
    private File getWSDLFile()
    {
        String filename = _wsdlFileProp.strValue();
        File f = new File(filename);
        if (f.isAbsolute()) return f;

        return new File(getOwnerFlow().getOwnerProject().getOwner().getHomeDirectory(), filename);
    }

    /**
     * The last OperationInfo argument is true when either header category has at least one entry.
     * A URL-kind WSDL whose value is not a well-formed URL fails here with MalformedURLException.
     */
    private InvokerFactory createInvokerFactory()
        throws WebServiceComponentException,
               ServiceException, Exception
    {
        OperationInfo info = new OperationInfo(
            _serviceNameProp.strValue(),
            _portNameProp.strValue(),
            _operationNameProp.strValue(),
            _outputTypeProp.getIndex(),
            _connectionProp,
            _requestHeadersProp.size() > 0 || _responseHeadersProp.size() > 0
        );
        if ("file".equalsIgnoreCase(_wsdlKindProp.strValue())) {
            return new InvokerFactory(getWSDLFile(), info);
        }
        return new InvokerFactory(new URL(_wsdlUrlProp.strValue()), info);
    }
    
    /**
     * Skips the check when no upstream stream factory is found or the output has none; in that
     * case init runs the check later if the factory reports itself unchecked.
     */
    private void checkStream(InvokerFactory factory)
        throws FlowException
    {
        StreamFactory isf = getInputStreamFactory();
        StreamFactory osf = getOutputStreamFactory();
        if (isf == null || osf == null) return;
        factory.check(isf, osf);
    }

    /**
     * Gives the clone its own factory, built from the clone's properties, instead of sharing this
     * one. If building fails, the clone's factory is null and its init throws.
     */
    public Object clone()
    {
        WebServiceComponent ret = (WebServiceComponent)super.clone();
        try {
            ret._factory = createInvokerFactory();
        } catch (Exception e) {
            e.printStackTrace();
            ret._factory = null;
        }
        return ret;
    }

    /**
     * Falls back to toString, so an exception without a message still reports its class name.
     */
    private static String getExceptionMessage(Throwable e)
    {
        return (e.getMessage() == null) ? e.toString() : e.getMessage();
    }

    /**
     * Follows the first input link. When the connector at the far end has no stream factory, it
     * moves to the first link of that component's default entrance connector and repeats. It
     * returns null when there is no input link or the chain ends without a factory.
     */
    private StreamFactory getInputStreamFactory()
    {
        InputConnector con = getInputConnector();
        if (con.getLinkCount() == 0) return null;
        ComponentLink link = con.getLink(0);
        StreamFactory isf = link.getEntryConnector().getStreamFactory();
        // Walk back through upstream components until one provides a stream factory
        while (isf == null) {
            Component c = link.getEntryConnector().getOwnerComponent();
            con = c.getComponentEntrance().getDefaultConnector();
            if (con == null || con.getLinkCount() == 0) break;
            link = con.getLink(0);
            isf = link.getEntryConnector().getStreamFactory();
        }
        return isf;
    }
    
    private StreamFactory getOutputStreamFactory()
    {
        return getOutputConnector().getStreamFactory();
    }

    /**
     * Children are handled first; then an element counts as empty when it has no element child, no
     * entity reference and no non-empty text or CDATA. Whitespace-only text is content, because
     * only its length is tested. An empty element gets xsi:nil="true" only if the WSDL declares
     * its qualified name nillable, so an empty <age/> with a nillable name becomes <age
     * xsi:nil="true"/>.
     */
    private void checkNill(Element el, WSDLWrapper wsdl)
    {
        boolean bNull = true;
        for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
            switch (node.getNodeType()) {
            case Node.ELEMENT_NODE:
                bNull = false;
                checkNill((Element)node, wsdl);
                break;
            case Node.CDATA_SECTION_NODE:
            case Node.TEXT_NODE:
                {
                    String str = node.getNodeValue();
                    if (str != null && str.length() > 0) {
                        bNull = false;
                    }
                }
                break;
            case Node.ENTITY_REFERENCE_NODE:
                bNull = false;
                break;
            }
        }
        if (bNull) {
            QName name = new QName(el.getNamespaceURI(), el.getLocalName());
            if (wsdl.isNillable(name)) {
                el.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:nil", "true");
            }
        }
    }
    
    /**
     * Only delegates to the superclass. WebServiceComponentException calls it on a new instance to
     * turn a code into message text.
     */
    public String getMessage(String key, Object o1, Object o2, Object o3)
    {
        return super.getMessage(key, o1, o2, o3);
    }

}
