/*
 * Builds a WSDL definitions document describing SOAP triggers that share one target namespace.
 * addTrigger registers each SOAP trigger with a SOAPHelper built from its project document, passes
 * its start and end field definitions to a SchemaBuilder, and records a normalized endpoint.
 * getDocument then assembles the types, the service, one portType and binding per endpoint, and
 * the messages and operations for each trigger, sorts these top-level elements and appends them to
 * the root. Problems are collected in an error list rather than thrown, and getErrorMessage joins
 * them, so all triggers should be added before getDocument reads the accumulated state.
 */
package com.pelvonia.asteria.flowbuilder2.wsdl;

import com.pelvonia.asteria.communication.client.AsteriaSessionClient;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.flowengine2.ashttpd.ProtocolInfo;
import com.pelvonia.asteria.flowengine2.client.FlowAdminClient;
import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.trigger2.SOAPTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.webservice.SOAPHelper;
import com.pelvonia.asteria.flowengine2.webservice.SchemaBuilder;
import com.pelvonia.asteria.flowengine2.webservice.WSDLErrorInfo;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.flowlibrary2.stream.FieldXML;
import com.pelvonia.asteria.flowlibrary2.stream.XMLFieldDefinition;
import com.pelvonia.asteria.repository.client.ExternalFileClient;
import com.pelvonia.asteria.repository.client.FileClient;
import com.pelvonia.asteria.tm.wsdl.WSDLCreator;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implements WSDLCreator by accumulating state over calls, so one instance builds exactly one WSDL
 * document.
 */
public class WSDLCreatorImpl2 implements WSDLCreator {
    /**
     * Namespaces declared on the definitions root and used to create WSDL and SOAP binding
     * elements.
     */
    private static final String WSDL_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/";
    private static final String XSD_NAMESPACE = "http://www.w3.org/2001/XMLSchema";
    private static final String SOAP_ENCODING_NAMESPACE = "http://schemas.xmlsoap.org/soap/encoding/";
    private static final String WSDL_SOAP_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/soap/";
    
    private String _hostName;
    private String _definitionName;
    private String _targetNamespace;
    private SchemaBuilder _schemaBuilder;
    private AsteriaSessionClient _client;
    
    /**
     * Fixed order of top-level WSDL element names used by the comparator in getDocument; a name
     * not in the list gets index -1 and would sort first.
     */
    private static List getTopLevelNodesSortOrder() {
        List list = new ArrayList();
        list.add("types");
        list.add("message");
        list.add("portType");
        list.add("binding");
        list.add("service");
        return list;
    }
    
    private String _locationBase = null;
    /**
     * Distinct normalized endpoints in order of first appearance; each one later gets its own
     * service port, portType and binding.
     */
    private List<String> _endpointList = new ArrayList<String>();
    /**
     * HashMap, so getDocument visits triggers in no particular order; each helper also holds a
     * parsed project document that getProjectDocument reuses.
     */
    private Map<SOAPTrigger,SOAPHelper> _triggerMap = new HashMap<SOAPTrigger,SOAPHelper>();
    /**
     * Top-level elements are gathered here, sorted and appended to the root only at the end of
     * getDocument.
     */
    private List<Element> _topLevelNodes = new ArrayList<Element>();
    /**
     * Error entries from addTrigger, getLocation and the schema builder, reported by
     * getErrorMessage.
     */
    private List<WSDLErrorInfo> _errorList = new ArrayList<WSDLErrorInfo>();
    private Document _docWSDL;

    /**
     * Creates the definitions root with its namespace declarations, target namespace and name,
     * ready for addTrigger and getDocument.
     */
    public WSDLCreatorImpl2(AsteriaSessionClient client, String hostName, String definitionName, String targetNamespace) {
        _client = client;
        _hostName = hostName;
        _definitionName = definitionName;
        _targetNamespace = targetNamespace;
        
        _docWSDL = DOMUtil.newInstance().createDocument(WSDL_NAMESPACE,"definitions",null);
        Element elemDef = _docWSDL.getDocumentElement();
        elemDef.setAttribute("xmlns", WSDL_NAMESPACE);
        elemDef.setAttribute("xmlns:soap", WSDL_SOAP_NAMESPACE);
        elemDef.setAttribute("xmlns:xsd", XSD_NAMESPACE);
        elemDef.setAttribute("xmlns:tns", targetNamespace);
        elemDef.setAttribute("targetNamespace", targetNamespace);
        elemDef.setAttribute("name", definitionName);
        
        // The schema builder creates its schema elements in the same document, so getDocument can
        // move them into the types element.
        _schemaBuilder = new SchemaBuilder(_docWSDL, targetNamespace);
    }
    
    /**
     * Non-SOAP triggers are ignored; a SOAP trigger whose target object URI differs from this
     * namespace throws IllegalArgumentException carrying that URI.
     */
    public void addTrigger(Trigger t) {
        // XML trigger에 대해서는 처리하지 않는다.
        if(t instanceof SOAPTrigger) {
            SOAPTrigger st = (SOAPTrigger)t;
            if(_targetNamespace.equals(st.getTargetObjectURI()) == false) {
                throw new IllegalArgumentException(st.getTargetObjectURI());
            }
            if(_triggerMap.size() == 0) {
                // XML Schema를 생성하기 위해서는 style과 use를 설정해 주어야 하는데,
                // style과 use는 트리거별로 독립적으로 결정되어지므로,
                // 동일한 네임스페이스를 공유하는 트리거들 중 첫 번째 트리거의 것을 기준으로
                // schema를 생성하도록 하고 동일한 네임스페이스를 공유하는 다른 트리거들은 동일한 style/use를 가지지
                // 않는다면 에러를 내도록 한다.
                _schemaBuilder.setStyleAndUse(st.getStyle(), st.getUse());;
            }
            else {
                // A mismatch in style or use is recorded as error 2504, but the trigger is still
                // registered below using the first trigger's schema settings.
                if(_schemaBuilder.getStyle().equals(st.getStyle()) == false
                    || _schemaBuilder.getUse().equals(st.getUse()) == false) {                
                    _errorList.add(new WSDLErrorInfo(2504,st.getOperationName(),st.getStyleAndUse()));
                }
            }
            // If the project document or helper cannot be built, the trigger stays out of the map
            // and endpoint list and only an error entry remains.
            try {
                Document projectDoc = getProjectDocument(st);
                SOAPHelper helper = new SOAPHelper(projectDoc,st.getTriggerObject().getFlowName());
                _triggerMap.put(st,helper);
                String request = st.getOperationName();
                _schemaBuilder.addFieldDefinition(helper.getStartDefinition(),request);
                
                // The response element is normally named after the operation, e.g. "getOrder"
                // gives "getOrderResponse"; for document style with an XML end definition that has
                // a root, the root's local name is used instead, matching the part processMessage
                // writes for that case.
                String response = st.getOperationName() + "Response";
                if(st.getStyle().equals("document") && helper.getEndDefinition() instanceof XMLFieldDefinition) {
                    XMLFieldDefinition xfd = (XMLFieldDefinition)helper.getEndDefinition();
                    if(xfd.getRootField() != null) {
                        response = xfd.getRootField().getLocalName();
                    }
                }
                _schemaBuilder.addFieldDefinition(helper.getEndDefinition(),response);
                
                // The endpoint is normalized before de-duplication, so "orders", "/orders" and
                // "/soap/orders" all count as one endpoint.
                addEndpoint(getEndpoint(st));
            } catch (CompileException e) {                
                _errorList.add(new WSDLErrorInfo(e.getMessage()));
            } catch (IOException e) {
                _errorList.add(new WSDLErrorInfo(e.getMessage()));
            } catch (ProcessorException e) {
                _errorList.add(new WSDLErrorInfo(e.getMessage()));
            }
        }
    }
    
    /**
     * Reuses the parsed project document of any registered trigger with the same project id, so
     * each project is downloaded at most once; otherwise the file is downloaded by its project
     * file name and parsed.
     */
    private Document getProjectDocument(SOAPTrigger st) throws IOException, ProcessorException {
        for(Iterator it = _triggerMap.entrySet().iterator();it.hasNext();) {
            Map.Entry entry = (Map.Entry)it.next();
            SOAPTrigger st2 = (SOAPTrigger)entry.getKey();
            SOAPHelper helper = (SOAPHelper)entry.getValue();
            if(st.getTriggerObject().getProjectId().equals(st2.getTriggerObject().getProjectId())) {
                return helper.getProjectDocument();
            }
        }
        
        FileClient client = new ExternalFileClient(_client);
        InputStream is = client.download(st.getTriggerObject().getProjectId().getFileName());
        try {
            return DOMUtil.newInstance().parse(is);
        }
        finally {
            // Closing in finally releases the download stream even when parsing fails.
            is.close();
        }
    }
    
    /**
     * Normalizes an endpoint to a path under "/soap": null or "" gives "/soap", "/soap/a" stays as
     * is, "/a" gives "/soap/a" and "a" gives "/soap/a".
     */
    private String getEndpoint(SOAPTrigger st) {        
        String endpoint = st.getEndpoint();
        if(endpoint == null || endpoint.length() == 0) {
            return "/soap";
        }
        
        if(endpoint.startsWith("/soap/")) {
            return endpoint;
        }
        
        if(endpoint.startsWith("/")) {
            return "/soap" + endpoint;
        }        
        return "/soap/" + endpoint;
    }
    
    /**
     * Keeps _endpointList free of duplicates while preserving first-seen order.
     */
    private void addEndpoint(String endPoint) {
        if(_endpointList.contains(endPoint) == false) {
            _endpointList.add(endPoint);
        }
    }

    private String getLocation(String endpoint) {
        if(_locationBase == null) {
            FlowAdminClient ac = new FlowAdminClient(_client);
            try {
                ProtocolInfo pi = ac.getProtocolInfo();
                StringBuilder buf = new StringBuilder();
                buf.append(pi.getScheme()).append("://").append(_hostName).append(":").append(Integer.toString(pi.getPort()));
                _locationBase = buf.toString();
            }
            catch (AsteriaClientException e) {
                _errorList.add(new WSDLErrorInfo(e.getMessage()));
            }
        }
        return _locationBase + endpoint;
    }
    
    /**
     * Finds the binding that createBinding made for this endpoint by its derived name; throws
     * IllegalStateException if none exists, so bindings must be created before any trigger is
     * processed.
     */
    private Element getBindingElement(String endpoint) {
        String bindingName = getNameBase(endpoint) + "SoapBinding";
        for(int i=0;i<_topLevelNodes.size();i++) {
            Element el = _topLevelNodes.get(i);
            if(el.getLocalName().equals("binding") && bindingName.equals(el.getAttribute("name"))) {
                return el;
            }
        }
        throw new IllegalStateException();        
    }

    /**
     * Same lookup as getBindingElement, but for the portType named after the endpoint's name base
     * plus "Port".
     */
    private Element getPortTypeElement(String endpoint) {
        String portTypeName = getNameBase(endpoint) + "Port";
        for(int i=0;i<_topLevelNodes.size();i++) {
            Element el = _topLevelNodes.get(i);
            if(el.getLocalName().equals("portType") && portTypeName.equals(el.getAttribute("name"))) {
                return el;
            }
        }
        throw new IllegalStateException();
    }

    private Element createWSDLElement(String name) {
        return _docWSDL.createElementNS(WSDL_NAMESPACE, name);
    }

    /**
     * With one endpoint every name uses the definition name alone; with several, endpoints under
     * "/soap/" append their path with '/' turned into '_', e.g. "Shop" and "/soap/v1/orders" give
     * "Shopv1_orders", while "/soap" stays "Shop". Since this depends on the endpoint count, it is
     * only stable once all triggers are added.
     */
    private String getNameBase(String endpoint) {
        String ret = _definitionName;
        if(_endpointList.size() > 1 && endpoint.startsWith("/soap/")) {
            ret += endpoint.substring("/soap/".length()).replace('/','_');
        }
        return ret;
    }
    
    /**
     * Assembles the document in a fixed order: types from the schema builder, the service with one
     * port, portType and binding per endpoint, then messages and operations per trigger, and
     * finally sorts and appends everything.
     */
    @Override
    public Document getDocument() {
        Element elemDef = _docWSDL.getDocumentElement();
        
        List<Element> schemaList = _schemaBuilder.getSchemaList();
        // The types element is created only when schemas exist; the wsdl and soapenc prefixes are
        // declared only when SOAP arrays are used.
        if(schemaList.size() > 0) {
            if(_schemaBuilder.isUseSoapArray()) {
                elemDef.setAttribute("xmlns:wsdl", WSDL_NAMESPACE);
                elemDef.setAttribute("xmlns:soapenc", SOAP_ENCODING_NAMESPACE);
            }
            
            Element elTypes = createWSDLElement("types");
            for(int i=0;i<schemaList.size();i++) {
                elTypes.appendChild(schemaList.get(i));
            }
            
            // Prefixes in the namespace map carry a trailing separator (processMessage prepends
            // them directly to local names), so the last character is stripped, e.g. "ns1:"
            // becomes the declaration xmlns:ns1; the target namespace is skipped because it is
            // already declared as tns.
            Map<String,String> nsMap = _schemaBuilder.getNamespaceMap();
            for(Iterator it = nsMap.entrySet().iterator();it.hasNext();) {
                Map.Entry entry = (Map.Entry)it.next();
                String nsuri = (String)entry.getKey();
                String prefix = (String)entry.getValue();
                if(nsuri.equals(_targetNamespace) == false) {
                    elemDef.setAttribute("xmlns:" + prefix.substring(0,prefix.length()-1),nsuri);
                }
            }
            _topLevelNodes.add(elTypes);
        }
        // Schema builder errors are merged here, so getErrorMessage includes them only after
        // getDocument has run.
        _errorList.addAll(_schemaBuilder.getErrorList());
        
        Element elService = createWSDLElement("service");
        elService.setAttribute("name", _definitionName + "Service");
        _topLevelNodes.add(elService);
        // Bindings and portTypes must exist before the trigger loop below, because
        // processSOAPTrigger looks them up by endpoint and throws if they are missing.
        for(int i=0;i<_endpointList.size();i++) {
            String endpoint = _endpointList.get(i);
            Element elBinding = createBinding(elService,endpoint);
            _topLevelNodes.add(elBinding);
        }   
        
        for(Iterator it = _triggerMap.entrySet().iterator();it.hasNext();) {
            Map.Entry entry = (Map.Entry)it.next();
            SOAPTrigger st = (SOAPTrigger)entry.getKey();
            SOAPHelper helper = (SOAPHelper)entry.getValue();
            processSOAPTrigger(st,helper);
        }
        
        // Elements with different names follow the fixed types, message, portType, binding,
        // service order; elements with the same name are ordered by their name attribute, e.g.
        // message "aRequest" before "bRequest".
        Collections.sort(_topLevelNodes, new Comparator() {
            public int compare(Object o1, Object o2) {
                Element e1 = (Element)o1;
                Element e2 = (Element)o2;
                
                String elName1 = e1.getLocalName();
                String elName2 = e2.getLocalName();
                if(elName1.equals(elName2)) {
                    return e1.getAttribute("name").compareTo(e2.getAttribute("name"));
                }
                List list = getTopLevelNodesSortOrder();
                Integer index1 = new Integer(list.indexOf(elName1));
                Integer index2 = new Integer(list.indexOf(elName2));
                return index1.compareTo(index2);
            }
        });
        
        for(int i=0;i<_topLevelNodes.size();i++) {
            elemDef.appendChild(_topLevelNodes.get(i));
        }
        return _docWSDL;
    }
    
    /**
     * Adds a port with its soap:address to the service, adds an empty portType to the top-level
     * list and returns the binding for the caller to add. The binding's style is the schema
     * builder's style, taken from the first trigger; processSOAPTrigger overrides it per operation
     * when a trigger differs.
     */
    private Element createBinding(Element elService, String endpoint) {        
        String nameBase = getNameBase(endpoint);
        String portName = nameBase + "Port";
        String bindingName = nameBase + "SoapBinding";
        
        Element elPort = createWSDLElement("port");
        elPort.setAttribute("name", portName);
        elPort.setAttribute("binding", "tns:" + bindingName);
        elService.appendChild(elPort);
        
        Element elSoapAddr = _docWSDL.createElementNS(WSDL_SOAP_NAMESPACE, "soap:address");
        elSoapAddr.setAttribute("location", getLocation(endpoint));
        elPort.appendChild(elSoapAddr);
        
        Element elPortType = createWSDLElement("portType");
        elPortType.setAttribute("name",portName);
        _topLevelNodes.add(elPortType);
        
        Element elSoapBinding = createWSDLElement("binding");
        elSoapBinding.setAttribute("name",bindingName);
        elSoapBinding.setAttribute("type","tns:" + portName);
        Element elBinding = _docWSDL.createElementNS(WSDL_SOAP_NAMESPACE, "soap:binding");
        elBinding.setAttribute("style", _schemaBuilder.getStyle());
        elBinding.setAttribute("transport","http://schemas.xmlsoap.org/soap/http");
        elSoapBinding.appendChild(elBinding);
        return elSoapBinding;
    }
    
    /**
     * Builds the message named operation name plus "Request" or "Response". With no definition, or
     * an XML definition without a root, only document style gets a single part referring to
     * tns:operation[Response]. An XML root under RPC gives one part per non-attribute child;
     * otherwise it gives a single part referring to the root element. A plain definition under RPC
     * gives one typed part per field; otherwise it gives a single element part.
     */
    private void processMessage(SOAPTrigger st, FieldDefinition fd, boolean bRequest) {
        String suffix = bRequest ? "Request" : "Response";
        Element elMessage = createWSDLElement("message");
        elMessage.setAttribute("name",st.getOperationName() + suffix);
        
        if(fd == null) {
            if(st.isDocument()) {
                String name = st.getOperationName();
                if(bRequest == false) {
                    name += "Response";
                }
                Element elPart = createWSDLElement("part");
                elPart.setAttribute("name",name);
                elPart.setAttribute("element", "tns:" + name);
                elMessage.appendChild(elPart);
            }            
        }
        else if(fd instanceof XMLFieldDefinition) {
            XMLFieldDefinition xfd = (XMLFieldDefinition)fd;
            FieldXML root = xfd.getRootField();
            if(root == null) {
                if(st.isDocument()) {
                    String name = st.getOperationName();
                    if(bRequest == false) {
                        name += "Response";
                    }
                    Element elPart = createWSDLElement("part");
                    elPart.setAttribute("name",name);
                    elPart.setAttribute("element", "tns:" + name);
                    elMessage.appendChild(elPart);
                }
            }
            else if(st.isRPC()) {
                for(int i=0;i<root.getFieldCount();i++) {
                    FieldXML f = (FieldXML)root.getField(i);
                    // node type 2: attribute
                    if(f.getNodeType() == 2) {
                        continue;
                    }
                    Element elPart = createWSDLElement("part");
                    elPart.setAttribute("name",f.getLocalName());
                    // Unqualified children refer to a tns type when they have children of their
                    // own, or to the XML Schema built-in type of their field type otherwise;
                    // qualified children refer to an element through the prefix from the schema
                    // builder's namespace map.
                    if(f.getNamespaceURI() == null) {
                        if(f.hasChildNodes()) {
                            elPart.setAttribute("type", "tns:" + f.getLocalName());
                        }
                        else {
                            elPart.setAttribute("type", "xsd:" + f.getType().toQName().getLocalPart());
                        }
                    }
                    else {
                        elPart.setAttribute("element", _schemaBuilder.getNamespaceMap().get(f.getNamespaceURI()) + f.getLocalName());
                    }
                    elMessage.appendChild(elPart);
                }
            }
            else {
                String name = root.getLocalName();
                Element elPart = createWSDLElement("part");
                elPart.setAttribute("name",name);
                elPart.setAttribute("element", "tns:" + name);
                elMessage.appendChild(elPart);
            }
        }
        else {
            if(st.isRPC()) {
                for(int i=0;i<fd.getFieldCount();i++) {
                    Field f = fd.getField(i);
                    String fieldName = f.getName();
                    FieldType type = f.getType();
                    
                    String fieldType = null;
                    // String arrays map to the StringArray type in the target namespace; every
                    // other field type maps to its XML Schema built-in name.
                    if(type.equals(FieldType.STRING_ARRAY)) {
                        fieldType = "tns:StringArray";
                    }
                    else {
                        fieldType = "xsd:" + type.toQName().getLocalPart();
                    }
                    
                    Element elPart = createWSDLElement("part");
                    elPart.setAttribute("name",fieldName);
                    elPart.setAttribute("type", fieldType);
                    elMessage.appendChild(elPart);
                }
                
            }
            else {
                // Uses the same operation-based names that addTrigger passed to
                // addFieldDefinition, so the part refers to an element the schema defines.
                String name = st.getOperationName();
                if(bRequest == false) {
                    name += "Response";
                }
                Element elPart = createWSDLElement("part");
                elPart.setAttribute("name",name);
                elPart.setAttribute("element", "tns:" + name);
                elMessage.appendChild(elPart);
            }
        }
        _topLevelNodes.add(elMessage);
    }

    /**
     * Writes both messages, then a portType operation whose input and output refer to them, and
     * then a binding operation in the binding for the trigger's normalized endpoint.
     */
    private void processSOAPTrigger(SOAPTrigger st, SOAPHelper helper) {
        processMessage(st,helper.getStartDefinition(),true);
        processMessage(st,helper.getEndDefinition(),false);
        
        String endpoint = getEndpoint(st);        
        
        Element elOp = createWSDLElement("operation");
        elOp.setAttribute("name",st.getOperationName());
        Element elIn = createWSDLElement("input");
        elIn.setAttribute("message", "tns:" + st.getOperationName() + "Request");
        elOp.appendChild(elIn);
        Element elOut = createWSDLElement("output");
        elOut.setAttribute("message","tns:"+st.getOperationName()+"Response");
        elOp.appendChild(elOut);
        getPortTypeElement(endpoint).appendChild(elOp);
        
        Element elOp1 = createWSDLElement("operation");
        elOp1.setAttribute("name",st.getOperationName());
        // The style attribute is written only when this trigger's style differs from the
        // binding-level style set by the first trigger.
        if(_schemaBuilder.getStyle().equals(st.getStyle()) == false) {
            elOp1.setAttribute("style", st.getStyle());
        }
        Element soapOp = _docWSDL.createElementNS(WSDL_SOAP_NAMESPACE, "soap:operation");
        // Every operation is published with an empty soapAction.
        soapOp.setAttribute("soapAction", "");
        elOp1.appendChild(soapOp);
        Element elIn1 = createWSDLElement("input");
        elIn1.appendChild(createBindingSoapBody(st));
        elOp1.appendChild(elIn1);
        Element elOut1 = createWSDLElement("output");
        elOut1.appendChild(createBindingSoapBody(st));
        elOp1.appendChild(elOut1);
        getBindingElement(endpoint).appendChild(elOp1);
    }
    
    /**
     * The body element always carries the trigger's own use; RPC style adds the target namespace,
     * and "encoded" adds the SOAP encoding style. The same body is built separately for input and
     * output, because a DOM node can have only one parent.
     */
    private Element createBindingSoapBody(SOAPTrigger st) {
        Element elemSoapBody = _docWSDL.createElementNS(WSDL_SOAP_NAMESPACE, "soap:body");
        elemSoapBody.setAttribute("use", st.getUse());
        if(st.isRPC()) {
            elemSoapBody.setAttribute("namespace", _targetNamespace);
        }
        if(st.getUse().equals("encoded")) {
            elemSoapBody.setAttribute("encodingStyle", SOAP_ENCODING_NAMESPACE);
        }
        return elemSoapBody;
    }
    
    /**
     * Returns null when there are no errors; otherwise returns the error messages in the order
     * they were recorded, one per line.
     */
    public String getErrorMessage() {
        if(_errorList.size() == 0) {
            return null;
        }
        StringBuilder buf = new StringBuilder();
        for(int i=0;i<_errorList.size();i++) {
            if(i != 0) {
                buf.append("\n");
            }
            buf.append(_errorList.get(i).getMessage());
        }
        return buf.toString();
    }

}
