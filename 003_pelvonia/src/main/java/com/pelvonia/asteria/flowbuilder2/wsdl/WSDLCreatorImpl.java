/*
 * Builds a WSDL 1.1 document for the SOAP operations of the triggers passed to addTrigger.
 * getDocument resets state, creates the definitions root and a service element, and then handles
 * each trigger in turn. It loads the trigger's project, which is downloaded, parsed and cached by
 * name, and finds the flow. From the flow's start and end components it emits In and Out messages,
 * creates the shared SOAP port, binding and portType on first use, and adds an rpc/encoded
 * operation. Top-level elements are collected in a list, sorted into types, message, portType,
 * binding, service order, and only then appended to the root. clear() discards this per-build
 * state before and after each build.
 */
package com.pelvonia.asteria.flowbuilder2.wsdl;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectParser;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowengine2.ashttpd.ProtocolInfo;
import com.pelvonia.asteria.flowengine2.client.FlowAdminClient;
import com.pelvonia.asteria.flowengine2.client.FlowDeployClient;
import com.pelvonia.asteria.flowengine2.trigger2.SOAPTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.repository.client.FileClient;
import com.pelvonia.asteria.tm.wsdl.WSDLCreator;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WSDLCreatorImpl implements WSDLCreator {
	
	private static final String WSDL_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/";
	private static final String WSDL_SOAP_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/soap/";
	private static final String WSDL_HTTP_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/http/";
	private static final String WSDL_MIME_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/mime/";
	private static final String XSD_NAMESPACE = "http://www.w3.org/2001/XMLSchema";
	private static final String SOAP_ENCODING_NAMESPACE = "http://schemas.xmlsoap.org/soap/encoding/";

	/**
	 * One message part: a field name and its prefixed schema type, such as tns:StringArray or an
	 * xsd: name.
	 */
	private static class Param {
		
		public String name;
		public String type;
		
		public Param(String name, String type) {
			this.name = name;
			this.type = type;
		}
		
	}
	
    /**
     * Placement order of WSDL top-level elements; the comparator builds a new list on each
     * comparison of different kinds.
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
    
    /**
     * Only a component whose object name is EndResponse supplies the output message.
     */
    private static boolean isTargetEndComponent(Component c) {
    	return "EndResponse".equals(c.getObjectName());
    }
    
    static {
    	// Runs once at class load, pointing ProjectParser at the conf directory relative to the
    	// working directory before any project is parsed.
    	ProjectParser.initialize(new File("conf"));
    }
    
	public WSDLCreatorImpl(String definitionName, FlowDeployClient client) {
		this.definitionName = definitionName;
		this.client = client;
	}
	
	/**
	 * Non-SOAP triggers are ignored. Each accepted trigger overwrites namespace and endpoint, so
	 * the last one added sets them for the whole document.
	 */
	public void addTrigger(Trigger t) {
		if (t instanceof SOAPTrigger) {
			SOAPTrigger st = (SOAPTrigger)t;
			this.triggerList.add(st);
	    	this.targetNamespace = st.getTargetObjectURI();
	    	this.endpoint = st.getEndpoint();
		}
	}
	
	private String targetNamespace = "urn:asteria-service-flowservice";
	/**
	 * Path appended to the SOAP address; null makes getLocation use /soap.
	 */
	private String endpoint = null;
	/**
	 * Parsed projects keyed by project name, so triggers on one project download and parse it once
	 * per build.
	 */
	private Map cache = new HashMap();
	private String definitionName;
	private FlowDeployClient client;
	
	/**
	 * Releases every cached Project before emptying the cache; triggers, namespace and endpoint
	 * survive a clear.
	 */
	private void clear() {
		topLevelNodes.clear();
		docWSDL = null;
		elService = null;
		elSoapPortType = null;
		elSoapBinding = null;
		elHttpPortType = null;
		elHttpBinding = null;
		
		Iterator it = cache.values().iterator();
		while (it.hasNext()) {
			Project project = (Project)it.next(); 
			project.release();
		}
		cache.clear();
	}

    private List triggerList = new ArrayList();
    /**
     * Elements for the definitions root, kept unattached so they can be sorted before insertion.
     */
    private List topLevelNodes = new ArrayList();
    private Document docWSDL = null;
    private Element elService = null;
    private Element elSoapPortType = null;
    private Element elSoapBinding = null;
    private Element elHttpPortType = null;
    private Element elHttpBinding = null;
    /**
     * Set by getParamList when any field is a string array; it makes getDocument emit the
     * StringArray schema type.
     */
    private boolean bUseArray = false;

    private Element createWSDLElement(String name) {
        return docWSDL.createElementNS(WSDL_NAMESPACE, name);
    }

	/**
	 * Rebuilds the WSDL from all triggers added so far and returns a new Document; state is
	 * cleared again afterwards so no DOM is held between calls.
	 */
	public Document getDocument() {
		clear();
		
		this.docWSDL = DOMUtil.newInstance().createDocument(WSDL_NAMESPACE, "definitions", null);
		Element elemDef = docWSDL.getDocumentElement();
		{
			elemDef.setAttribute("xmlns", WSDL_NAMESPACE);
			elemDef.setAttribute("xmlns:soap", WSDL_SOAP_NAMESPACE);
			elemDef.setAttribute("xmlns:http", WSDL_HTTP_NAMESPACE);
			elemDef.setAttribute("xmlns:mime", WSDL_MIME_NAMESPACE);
			elemDef.setAttribute("xmlns:xsd", XSD_NAMESPACE);
			elemDef.setAttribute("xmlns:soapenc", SOAP_ENCODING_NAMESPACE);
			elemDef.setAttribute("xmlns:tns", targetNamespace);
			elemDef.setAttribute("targetNamespace", targetNamespace);
			elemDef.setAttribute("name", definitionName);
		}

        elService = createWSDLElement("service");
        elService.setAttribute("name", definitionName + "Service");
        topLevelNodes.add(elService);
        
		for (int i=0; i < triggerList.size(); i++) {
			SOAPTrigger trigger = (SOAPTrigger)triggerList.get(i);
			TriggerObject to = trigger.getTriggerObject();
			String projectName = to.getProjectId().getName();
			String filename = to.getProjectId().getFileName();
			String flowName = to.getFlowName();
						
			// If the project cannot be loaded or the flow is missing, the trigger is skipped and
			// its operation is absent.
			Project project = getProject(projectName, filename);
			if (project != null) {
				Flow flow = project.getFlow(flowName);
				if (flow != null) {
					// Messages are built before the operation that refers to them as SoapIn and
					// SoapOut.
					processFlow(flow, "Soap");
			        // Port, binding and portType are shared by all operations, so the first
			        // trigger whose flow resolves creates them.
			        if (elSoapBinding == null) {
			            createSoapBinding();
			        }
					processSOAPTrigger(trigger, flow);
				}
			}
		}
		
		// The StringArray type restricts soapenc:Array with a wsdl:arrayType of xsd:string[], so
		// the wsdl prefix is declared on the root.
		if (bUseArray) {
			elemDef.setAttribute("xmlns:wsdl", WSDL_NAMESPACE);

			Element elTypes = createWSDLElement("types");
			Element elSchema = docWSDL.createElementNS(XSD_NAMESPACE, "xsd:schema");
			elSchema.setAttribute("targetNamespace", targetNamespace);
			elTypes.appendChild(elSchema);

			Element elComplexType = docWSDL.createElementNS(XSD_NAMESPACE, "xsd:complexType");
			elComplexType.setAttribute("name", "StringArray");
			elSchema.appendChild(elComplexType);

			Element elComplexContent = docWSDL.createElementNS(XSD_NAMESPACE, "xsd:complexContent");
			elComplexType.appendChild(elComplexContent);

			Element elRestriction = docWSDL.createElementNS(XSD_NAMESPACE, "xsd:restriction");
			elRestriction.setAttribute("base", "soapenc:Array");
			elComplexContent.appendChild(elRestriction);

			Element elAttribute = docWSDL.createElementNS(XSD_NAMESPACE, "xsd:attribute");
			elAttribute.setAttribute("ref", "soapenc:arrayType");
			elAttribute.setAttributeNS(WSDL_NAMESPACE, "wsdl:arrayType", "xsd:string[]");
			elRestriction.appendChild(elAttribute);

			topLevelNodes.add(elTypes);
		}
		
    	// Different kinds sort by their position in the fixed order; same kinds, e.g. two message
    	// elements, sort by name attribute.
    	Collections.sort(topLevelNodes, new Comparator() {
    	    public int compare(Object o1, Object o2) {
    	        Element e1 = (Element) o1;
    	        Element e2 = (Element) o2;
    	        String elName1 = e1.getLocalName();
    	        String elName2 = e2.getLocalName();

    	        if (elName1.equals(elName2)) {
	        		return e1.getAttribute("name").compareTo(e2.getAttribute("name"));
    	        } else {
	        		List list = getTopLevelNodesSortOrder();
	        		Integer index1 = new Integer(list.indexOf(elName1));
	        		Integer index2 = new Integer(list.indexOf(elName2));
	        		return index1.compareTo(index2);
    	        }
    	    }
    	});
    	
    	for (int i=0; i < topLevelNodes.size(); i++) {
    		elemDef.appendChild((Element)topLevelNodes.get(i));
    	}
    
		// The document is held in a local because clear() nulls the field.
		Document ret = docWSDL;
		clear();
		return ret;
	}
	
	/**
	 * A flow without an EndResponse component still gets an empty Out message, so the operation's
	 * output reference resolves.
	 */
	private void processFlow(Flow flow, String protocol) {
        boolean bOutput = false;

        Iterator it = flow.objects();
        while (it.hasNext()) {
            Component c = (Component)it.next();
            // type 1 is an input (start) component
            if (c.getType() == 1) {
                processComponent(flow, c, protocol);
            } else if (!bOutput && isTargetEndComponent(c)) {
                bOutput = true;
                processComponent(flow, c, protocol);
            }
        }

        if (!bOutput) {
            processComponent(flow, null, protocol); 
        }		
	}
	
    private void processComponent(Flow flow, Component c, String protocol) {
        List list = getParamList(c);    

        StringBuffer buf = new StringBuffer();
        // Names are flow + protocol + In/Out, e.g. flow Order gives OrderSoapIn and OrderSoapOut,
        // the names processSOAPTrigger references; a null component counts as Out.
        buf.append(flow.getName()).append(protocol).append(c != null && c.getType() == 1 ? "In" : "Out");

        Element elMessage = createWSDLElement("message");
        elMessage.setAttribute("name", buf.toString());
        
        for (int i=0; i < list.size(); i++) {
            Param param = (Param)list.get(i);
            Element elPart = createWSDLElement("part");
            elPart.setAttribute("name", param.name);
            elPart.setAttribute("type", param.type);
            elMessage.appendChild(elPart);
        }

        topLevelNodes.add(elMessage);
    }
    
    /**
     * Start components describe their data through their default output connector's stream; others
     * use the stream of the connector at the start of the first link into their default input. A
     * null component, no link, or a stream of another type yields no parts.
     */
    private List getParamList(Component c) {
        List list = new ArrayList();
        if (c == null) {
            return list;
        }
        
        StreamDefinition sd = null;
        if (c.getType() == 1) {
            ComponentOutputConnector con = (ComponentOutputConnector)c.getDefaultOutputConnector();
            sd = con.getStreamDefinition();
        } else {
            ComponentInputConnector con = (ComponentInputConnector)c.getDefaultInputConnector();
            if (con.getLinkCount() > 0) {
                sd = ((ComponentOutputConnector)con.getLink(0).getStartConnector()).getStreamDefinition(); 
            }
        }          
        
        // only stream type 8 carries a field definition to expose
        if (sd == null || sd.getStreamType() != 8) {
        	return list;
        }
        
        FieldDefinition fd = sd.getFieldDefinition();
        for (int i=0; i < fd.size(); i++) {
            Field f = fd.getField(i);
            String fieldName = f.getName();
            FieldType type = f.getType();
            String fieldType = null;
            // Other types use the local part of their QName under the xsd prefix; fields without a
            // name or type are dropped.
            if(type.equals(FieldType.STRING_ARRAY)){
            	fieldType ="tns:StringArray";
            	bUseArray = true;
            }else{
            	fieldType = type.toQName().getLocalPart();
            	if (fieldType != null) {
            		fieldType = "xsd:" + fieldType;
            	}
            }

            if (fieldName != null && fieldName.length() > 0 && fieldType != null) {
                list.add(new Param(fieldName, fieldType));
            }
        }
        
        return list;
    }	
    

    /**
     * The port points at the binding and carries the SOAP address; the binding's type names the
     * portType, which shares the port's name.
     */
    private void createSoapBinding() {
        String portName = definitionName + "SoapPort";
        String bindingName =  definitionName + "SoapBinding";

        Element elPort = createWSDLElement("port");
        elPort.setAttribute("name", portName);
        elPort.setAttribute("binding", "tns:" + bindingName);
        elService.appendChild(elPort);

        Element elSoapAddr = docWSDL.createElementNS(WSDL_SOAP_NAMESPACE, "soap:address");
        elSoapAddr.setAttribute("location", getLocation());
        elPort.appendChild(elSoapAddr);

        elSoapBinding = createWSDLElement("binding");
        elSoapBinding.setAttribute("name", bindingName);
        elSoapBinding.setAttribute("type", "tns:" + portName);
        topLevelNodes.add(elSoapBinding);

        Element elBinding = docWSDL.createElementNS(WSDL_SOAP_NAMESPACE, "soap:binding");
        elBinding.setAttribute("style", "rpc");
        elBinding.setAttribute("transport", "http://schemas.xmlsoap.org/soap/http");
        elSoapBinding.appendChild(elBinding);

        elSoapPortType = createWSDLElement("portType");
        elSoapPortType.setAttribute("name", portName);
        topLevelNodes.add(elSoapPortType);
    }
    
	private String getLocation() {
		FlowAdminClient ac = new FlowAdminClient(client);
        ProtocolInfo pi;
		try {
			pi = ac.getProtocolInfo();
	        StringBuffer buf = new StringBuffer();
	        buf.append(pi.getScheme())
	        	.append("://")
	        	.append(new URL(ac.getURL()).getHost())
	        	.append(":")
	        	.append(Integer.toString(pi.getPort()));
	    	if (this.endpoint == null) {
	    		buf.append("/soap");
	    	} else {
	    		buf.append(this.endpoint);
	    	}
	    	return buf.toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (AsteriaClientException e) {
			e.printStackTrace();
		}
		return "";
    }
	
	/**
	 * On a cache miss the file is downloaded, parsed and cached under projectName; the stream is
	 * closed in finally, and any I/O, XML or parse failure is printed and gives null.
	 */
	private Project getProject(String projectName, String filename) {
		Project project = (Project)cache.get(projectName);
		if (project != null) {
			return project;
		} else {
			try {
				InputStream is = (new FileClient(client)).download(filename);
				try {
					Document doc = DOMUtil.newInstance().parse(is);
					project = new ProjectParser().parse(doc, filename);
					cache.put(projectName, project);
					return project;
				} finally {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ProcessorException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Adds the abstract operation to the portType and a matching binding operation with an empty
	 * soapAction; both take the trigger's operation name, not the flow's.
	 */
	private void processSOAPTrigger(SOAPTrigger trigger, Flow flow) {
        String flowName = flow.getName();

        Element elOp = createWSDLElement("operation");
        elOp.setAttribute("name", trigger.getOperationName());
        Element elIn = createWSDLElement("input");
        elIn.setAttribute("message", "tns:" + flowName + "SoapIn");
        elOp.appendChild(elIn);

        Element elOut = createWSDLElement("output");
        elOut.setAttribute("message", "tns:" + flowName + "SoapOut");
        elOp.appendChild(elOut);

        elSoapPortType.appendChild(elOp);

        Element elOp1 = createWSDLElement("operation");
        elOp1.setAttribute("name", trigger.getOperationName());

        Element soapOp = docWSDL.createElementNS(WSDL_SOAP_NAMESPACE, "soap:operation");
        soapOp.setAttribute("soapAction", "");
        elOp1.appendChild(soapOp);

        Element elIn1 = createWSDLElement("input");
        elIn1.appendChild(createBindingSoapBody());
        elOp1.appendChild(elIn1);

        Element elOut1 = createWSDLElement("output");
        elOut1.appendChild(createBindingSoapBody());
        elOp1.appendChild(elOut1);

        elSoapBinding.appendChild(elOp1);
	}
	
    /**
     * A new element is built per use because a DOM node can have only one parent.
     */
    private Element createBindingSoapBody() {
        Element elemSoapBody = docWSDL.createElementNS(WSDL_SOAP_NAMESPACE, "soap:body");

        elemSoapBody.setAttribute("use", "encoded");
        elemSoapBody.setAttribute("namespace", targetNamespace);
        elemSoapBody.setAttribute("encodingStyle", SOAP_ENCODING_NAMESPACE);

        return elemSoapBody;
    }
    
	/**
	 * Failures are printed rather than recorded, so no message is returned.
	 */
	public String getErrorMessage() {
		return null;
	}

}
