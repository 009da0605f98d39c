/*
 * Loads WSDL documents through Apache CXF, keeps the parsed service models in static per-URL
 * caches, and turns the header and body schema of one operation into DOM descriptions for callers.
 * getServices sits in front of getWSDLInfo, getStreamInfoList, getDispatch and getNameSpaces. In
 * getServices, needReLoad compares the source's Last-Modified value with the stored one, and
 * readWSDLInfo rebuilds the cached ServiceInfo list when they differ or nothing is cached.
 * getStreamInfoList finds a service, port and operation by local name and builds a HeaderInfo
 * (flat header fields with prefixed paths) and a BodyInfo (a tree of descriptor elements) for the
 * request and then the response. All of these builders share one namespace-to-prefix map.
 * initStreamInfoForInBody stores a request-body tree in the instance field _doc, which
 * isNillableElement and getEncodeType query by XPath, so it must run before them.
 */
package com.pelvonia.asteria.flowlibrary2.component.webservice2.wsdl;

import com.ibm.wsdl.extensions.soap.SOAPBodyImpl;
import com.ibm.wsdl.extensions.soap12.SOAP12BodyImpl;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.network.ProxyManager;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.XPathUtil;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Service;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.binding.soap.model.SoapBindingInfo;
import org.apache.cxf.service.model.BindingInfo;
import org.apache.cxf.service.model.BindingMessageInfo;
import org.apache.cxf.service.model.BindingOperationInfo;
import org.apache.cxf.service.model.EndpointInfo;
import org.apache.cxf.service.model.MessagePartInfo;
import org.apache.cxf.service.model.ServiceInfo;
import org.apache.cxf.wsdl.WSDLManager;
import org.apache.cxf.wsdl11.WSDLServiceBuilder;
import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaAll;
import org.apache.ws.commons.schema.XmlSchemaAllMember;
import org.apache.ws.commons.schema.XmlSchemaAnnotated;
import org.apache.ws.commons.schema.XmlSchemaAny;
import org.apache.ws.commons.schema.XmlSchemaAttribute;
import org.apache.ws.commons.schema.XmlSchemaAttributeOrGroupRef;
import org.apache.ws.commons.schema.XmlSchemaChoice;
import org.apache.ws.commons.schema.XmlSchemaChoiceMember;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaContent;
import org.apache.ws.commons.schema.XmlSchemaContentModel;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaGroup;
import org.apache.ws.commons.schema.XmlSchemaGroupRef;
import org.apache.ws.commons.schema.XmlSchemaParticle;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.XmlSchemaSequenceMember;
import org.apache.ws.commons.schema.XmlSchemaSimpleContentExtension;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeContent;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeList;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeUnion;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.apache.ws.commons.schema.utils.XmlSchemaRef;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * WSDLの情報を読み取りるクラスです。
 * WSDLの解析はApach CXFにより解析を行っています。
 * ヘッダやボディ部の解析は独自の処理になっています。
 * 負荷軽減のためにWSDLの解析結果はstaticなキャッシュに保持しています。
 */
public class WSDLReader {
    /**
     * Compared against the binding style after lowercasing, so "RPC" and "rpc" both select the
     * wrapped RPC layout in getStreamInfoList.
     */
    public static final String WSDL_STYLE_RPC = "rpc";

    /**
     * Names of the wrapper elements getStreamInfo appends under the caller's element, in the order
     * inhead, inbody, outhead, outbody; "inbody" is also the second XPath step that
     * isNillableElement and getEncodeType start from.
     */
    public static final String STREAM_INFO_ELEMENT_IN_HEAD = "inhead";
    public static final String STREAM_INFO_ELEMENT_IN_BODY = "inbody";
    public static final String STREAM_INFO_ELEMENT_OUT_HEAD = "outhead";
    public static final String STREAM_INFO_ELEMENT_OUT_BODY = "outbody";
    /**
     * The namespaces element holds one namespace child per URI in the shared prefix map, each with
     * uri and prefix attributes; field elements are the per-header-field children written by
     * HeaderInfo.getElement.
     */
    public static final String ELEMENT_NAMESPACES = "namespaces";
    public static final String ELEMENT_NAMESPACE = "namespace";
    public static final String ELEMENT_FIELD = "field";

    public static final String ATTRIBUTE_URI = "uri";
    public static final String ATTRIBUTE_PREFIX = "prefix";

    /**
     * Attributes written on body descriptor elements: loop is "true" only when maxOccurs exceeds
     * 1, namespace is omitted under an RPC root, attribute="true" marks a node standing for a
     * schema attribute, and xsitype is set only for encoded RPC bodies.
     */
    public static final String ATTRIBUTE_LOOP = "loop";
    public static final String ATTRIBUTE_NAMESPACE = "namespace";
    public static final String ATTRIBUTE_ENCODINGSTYLE = "encodingStyle";
    public static final String ATTRIBUTE_TYPE = "type";
    public static final String ATTRIBUTE_ATTRIBUTE = "attribute";
    public static final String ATTRIBUTE_NILLABLE = "nillable";
    public static final String ATTRIBUTE_XSI_TYPE = "xsitype";

    public static final String ATTRIBUTE_VALUE_TRUE = "true";
    public static final String ATTRIBUTE_VALUE_FALSE = "false";

    /**
     * Keys of each header field map and also the attribute names of the field element; a field
     * nested as Auth then user, both with prefix ns1, gets path "ns1:Auth/ns1:user" and name
     * "Auth_user".
     */
    public static final String HEADER_FIELD_TYPE = "type";
    public static final String HEADER_FIELD_PATH = "path";
    public static final String HEADER_FIELD_NAME = "name";
    public static final String HEADER_PATH_SEPARATOR = "/";
    public static final String HEADER_NAME_SEPARATOR = "_";

    /**
     * A type whose QName lies in this namespace is treated as built-in, so its own local name
     * becomes the descriptor type; getNameSpacePrefix also maps this URI to the fixed prefix "xsd"
     * instead of a numbered one.
     */
    private static final String XML_SCHEMA_URL = "http://www.w3.org/2001/XMLSchema";
    /**
     * Type given when an element has no schema type, a complex type has neither particle nor
     * content model, or a simple type is a union.
     */
    private static final String DEFAULT_TYPE_STRING = "string";
    /**
     * Returned by getNameSpacePrefix when no map is supplied, without recording anything.
     */
    private static final String DEFAULT_NAMESPACE_PREFIX = "ns1";
    private static final String NAMESPACE_PREFIX_STRING = "ns";

    /**
     * Shared by every instance and keyed by the exact URL string given, so two spellings of one
     * address are loaded and cached separately; each value is the whole service list, replaced in
     * one put by readWSDLInfo.
     */
    private static ConcurrentHashMap<String, List<ServiceInfo>> _wsdlInfoCache = new ConcurrentHashMap<String, List<ServiceInfo>>();
    /**
     * Last-Modified value last seen for each URL; needReLoad both reads and updates it, and no
     * other method touches it.
     */
    private static ConcurrentHashMap<String, Long> _modifiedInfoCache = new ConcurrentHashMap<String, Long>();

    /**
     * Used only by needReLoad, and only when the connection it opens is HTTPS; null leaves the
     * connection's default factory in place.
     */
    private SSLSocketFactory _sslSocketFactory = null;

    /**
     * sslSocketFactory may be null, in which case HTTPS checks keep the default socket factory.
     */
    public WSDLReader(SSLSocketFactory sslSocketFactory) {
        super();
        this._sslSocketFactory = sslSocketFactory;
    }

    /**
     * WSDLの情報を読み取ります。
     * @param urlString
     * @return
     * @throws WSDLException
     * @throws MalformedURLException
     */
    public WSDLInfo getWSDLInfo(String urlString) throws WSDLException, MalformedURLException {
        // Each ServiceInfo becomes a WSDLInfo service, each of its endpoints an endpoint entry,
        // and each binding operation an operation name under that endpoint; getServices may reload
        // the WSDL first.
        WSDLInfo wsdlInfo = new WSDLInfo();
        List<ServiceInfo> services = this.getServices(urlString);
        for (ServiceInfo info : services) {
            WSDLInfo.Service service = wsdlInfo.addService(info.getName());
            info.getProperties();
            Collection<EndpointInfo> ends = info.getEndpoints();
            for (EndpointInfo end : ends) {
                BindingInfo binfo = end.getBinding();
                // soapUri stays null when the endpoint has no SOAPAddress extensor.
                SOAPAddress soapAddress = end.getExtensor(SOAPAddress.class);
                String soapUri = null;
                if (soapAddress != null) {
                    soapUri = soapAddress.getLocationURI();
                }
                String style = null;
                Double version = null;
                String transportUri = null;
                // Style, SOAP version and transport are filled only for SOAP bindings; for any
                // other binding they are passed on as null.
                if (binfo instanceof SoapBindingInfo) {
                    style = ((SoapBindingInfo)binfo).getStyle();
                    version = ((SoapBindingInfo)binfo).getSoapVersion().getVersion();
                    transportUri = ((SoapBindingInfo)binfo).getTransportURI();
                }
                WSDLInfo.EndPoint endpoint = service.addEndPoint(end.getName(), soapUri, style, version, transportUri);
                Collection<BindingOperationInfo> opes = binfo.getOperations();
                for (BindingOperationInfo ope : opes) {
                    endpoint.addOperation(ope.getName());
                }
            }
        }
        return wsdlInfo;
    }

    /**
     * WSDLの情報を読み取り、キャッシュに保持します。
     * キャッシュは、@link #getStreamInfoList()で使用される。
     * 事前にWSDLを読み込む目的で使用します。
     * @param urlString
     * @throws WSDLException
     * @throws MalformedURLException
     */
    public void readWSDLInfo(String urlString) throws WSDLException, MalformedURLException {
        // The URL object rejects a malformed string with MalformedURLException before anything is
        // loaded, but the cache key below stays the original string, not the normalized form.
        URL wsdlURL = new URL(urlString);
        // The default bus is process-wide, so its WSDLManager is shared with every other CXF use
        // in the process.
        Bus bus = BusFactory.getDefaultBus();
        WSDLManager wsdlManager = bus.getExtension(WSDLManager.class);
        Definition def = wsdlManager.getDefinition(wsdlURL.toString());
        try {
            WSDLServiceBuilder builder = new WSDLServiceBuilder(bus);
            List<ServiceInfo> services = builder.buildServices(def);
            _wsdlInfoCache.put(urlString, services);
        } finally {
            // Removing the definition in the finally block keeps the manager from holding it, so a
            // later reload reads the document again; the ServiceInfo list already built stays in
            // the cache.
            wsdlManager.removeDefinition(def);
        }
    }

    /**
     * Descriptor document built by initStreamInfoForInBody for this instance; isNillableElement
     * and getEncodeType read it, so they only see data after that call, and each new call replaces
     * it.
     */
    private Document _doc = null;

    /**
     * Builds /root/inbody/<request body tree> in a fresh document, with a local namespace map that
     * is thrown away. The names must be non-empty, because getStreamInfoList returns null in that
     * case and the list could not be indexed.
     */
    public void initStreamInfoForInBody(String urlString, String serviceName, String portName, String operationName) throws Exception {
        this._doc = DOMUtil.newInstance().createDocument();
        // A null namespace gives an unqualified root, which the plain /root step of the XPath
        // expressions matches.
        Element root = _doc.createElementNS(null, "root");
        _doc.appendChild(root);
        Map<String, String> namespaces = new HashMap<String, String>();
        List<StreamInfo> infos = getStreamInfoList(_doc, urlString, serviceName, portName, operationName, namespaces);

        // Index 0 is the request message; the response at index 1 is not kept here.
        BodyInfo b0 = infos.get(0).getBody();
        Element ele0 = b0.getElement(STREAM_INFO_ELEMENT_IN_BODY);
        root.appendChild(ele0);
    }

    public boolean isNillableElement(List<QName> path) {
        try {
            XPathUtil xpathutil = XPathUtil.newInstance();
            StringBuilder sb = new StringBuilder();
            sb.append("/root/" + STREAM_INFO_ELEMENT_IN_BODY);
            for (QName qname : path) {
                if (qname.getNamespaceURI().length() == 0) {
                    sb.append("/" + qname.getLocalPart());
                } else {
                    sb.append("/*[local-name()='" + qname.getLocalPart() + "']"+
                            "[namespace-uri()='" + qname.getNamespaceURI() + "']");
                }
            }
            // A path with no matching descriptor, or any exception during the lookup (printed to
            // standard error), yields false.
            Node node = xpathutil.selectSingleNode(_doc, sb.toString());
            if (node == null) {
                return false;
            }
            // A missing attribute reads as an empty string in DOM, so only an explicit "true"
            // returns true.
            String nilvalue = ((Element)node).getAttribute(WSDLReader.ATTRIBUTE_NILLABLE);
            if (nilvalue == null || !nilvalue.equals(WSDLReader.ATTRIBUTE_VALUE_TRUE)) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Uses the same path-to-XPath rule as isNillableElement and returns the xsitype value, such as
     * "xsd:string"; that attribute exists only in encoded RPC bodies, so literal or document
     * bodies, unmatched paths and errors all give "".
     */
    public String getEncodeType(List<QName> path) {
        try {
            XPathUtil xpathutil = XPathUtil.newInstance();
            StringBuilder sb = new StringBuilder();
            sb.append("/root/" + STREAM_INFO_ELEMENT_IN_BODY);
            for (QName qname : path) {
                if (qname.getNamespaceURI().length() == 0) {
                    sb.append("/" + qname.getLocalPart());
                } else {
                    sb.append("/*[local-name()='" + qname.getLocalPart() + "']"+
                            "[namespace-uri()='" + qname.getNamespaceURI() + "']");
                }
            }
            Node node = xpathutil.selectSingleNode(_doc, sb.toString());
            if (node == null) {
                return "";
            }
            String xsitype = ((Element)node).getAttribute(WSDLReader.ATTRIBUTE_XSI_TYPE);
            if (xsitype == null) {
                return "";
            }
            return xsitype;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Appends inhead, inbody, outhead and outbody under elementRoot, then a namespaces element
     * listing every prefix assigned while building them. All nodes are created in elementRoot's
     * owner document, so they are appended without importing; empty names make getStreamInfoList
     * return null, which cannot be indexed.
     */
    public void getStreamInfo(Element elementRoot, String urlString, String serviceName, String portName, String operationName) throws Exception {
        Map<String, String> namespaces = new HashMap<String, String>();
        List<StreamInfo> infos = getStreamInfoList(elementRoot.getOwnerDocument(), urlString, serviceName, portName, operationName, namespaces);

        HeaderInfo h0 = infos.get(0).getHeader();
        Element eleh0 = h0.getElement(STREAM_INFO_ELEMENT_IN_HEAD);
        elementRoot.appendChild(eleh0);

        BodyInfo b0 = infos.get(0).getBody();
        Element ele0 = b0.getElement(STREAM_INFO_ELEMENT_IN_BODY);
        elementRoot.appendChild(ele0);

        // Index 1 is the response; because both messages are built with the same map, a namespace
        // used in request and response has one prefix in both.
        HeaderInfo h1 = infos.get(1).getHeader();
        Element eleh1 = h1.getElement(STREAM_INFO_ELEMENT_OUT_HEAD);
        elementRoot.appendChild(eleh1);

        BodyInfo b1 = infos.get(1).getBody();
        Element ele1 = b1.getElement(STREAM_INFO_ELEMENT_OUT_BODY);
        elementRoot.appendChild(ele1);

        Element namespacesEle = elementRoot.getOwnerDocument().createElement(ELEMENT_NAMESPACES);
        // The namespace children follow HashMap iteration order, not the order in which the
        // prefixes were assigned.
        for (String uri : namespaces.keySet()) {
            Element namespaceEle = elementRoot.getOwnerDocument().createElement(ELEMENT_NAMESPACE);
            namespaceEle.setAttribute(ATTRIBUTE_URI, uri);
            namespaceEle.setAttribute(ATTRIBUTE_PREFIX, namespaces.get(uri));
            namespacesEle.appendChild(namespaceEle);
        }
        elementRoot.appendChild(namespacesEle);
    }

    /**
     * needReLoad runs before the null check, so each call opens a connection and records the
     * Last-Modified value even when nothing is cached yet; the list is then read back from the
     * cache that readWSDLInfo filled.
     */
    private List<ServiceInfo> getServices(String urlString) throws MalformedURLException, WSDLException {
        List<ServiceInfo> services = _wsdlInfoCache.get(urlString);
        if (this.needReLoad(urlString) || services == null) {
            this.readWSDLInfo(urlString);
            services = _wsdlInfoCache.get(urlString);
        }
        return services;
    }

    /**
     * Returns an HTTP proxy when ProxyManager reports a host, otherwise null so the connection
     * goes direct.
     */
    private Proxy getProxy() {
        ProxyManager.ProxyInfo info = ProxyManager.getHttpProxy();
        if (info != null && info.proxyHost != null) {
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(info.proxyHost, info.proxyPort));
            return proxy;
        }
        return null;
    }

    /**
     * Returns false only when a stored value exists and equals the current Last-Modified;
     * otherwise it stores the new value and returns true. Example: a first call stores 1000 and
     * returns true, a second seeing 1000 returns false, a third seeing 2000 stores it and returns
     * true. A source that gives no Last-Modified reports 0, so after the first load it reads as
     * unchanged.
     */
    private boolean needReLoad(String urlString) {
        try {
            Long lastModified = _modifiedInfoCache.get(urlString);
            URL wsdlURL = new URL(urlString);
            URLConnection urlConnection = null;
            Proxy proxy = this.getProxy();
            if (proxy != null) {
                urlConnection = wsdlURL.openConnection(proxy);
            } else {
                urlConnection = wsdlURL.openConnection();
            }
            if (urlConnection instanceof HttpsURLConnection) {
                if (this._sslSocketFactory != null) {
                    ((HttpsURLConnection)urlConnection).setSSLSocketFactory(this._sslSocketFactory);
                }
            }
            // Any failure here or while opening the URL falls to the catch and returns true, so
            // readWSDLInfo is attempted and raises its own error.
            urlConnection.connect();
            try {
                long newLastModified = urlConnection.getLastModified();
                if (lastModified != null && lastModified.longValue() == newLastModified) {
                    return false;
                } else {
                    _modifiedInfoCache.put(urlString, newLastModified);
                }
            } finally {
                // Only HTTP connections are disconnected; other URLConnection types are left open
                // as they are.
                if (urlConnection instanceof HttpURLConnection) {
                    ((HttpURLConnection)urlConnection).disconnect();
                }
            }
            return true;
        } catch (Exception e) {

        }
        return true;
    }

    /**
     * Resolves the operation by local names only and returns its request and response StreamInfo
     * in that order, filling namespaces as a side effect. Returns null when there are no services
     * or any name counts as empty for StringUtil.isEmpty. The search commits to the first service
     * whose name matches: if it lacks the port, a WSDLException is thrown without trying later
     * services of the same local name, and likewise for the operation within the first matching
     * port.
     */
    public List<StreamInfo> getStreamInfoList(
            Document document,
            String urlString,
            String serviceName,
            String portName,
            String operationName,
            Map<String, String> namespaces) throws MalformedURLException, WSDLException {
        List<ServiceInfo> services = this.getServices(urlString);
        if (services == null || StringUtil.isEmpty(serviceName) || StringUtil.isEmpty(portName) || StringUtil.isEmpty(operationName)) {
            return null;
        }
        for (ServiceInfo service : services) {
            if (service.getName().getLocalPart().equals(serviceName)) {
                for (EndpointInfo end : service.getEndpoints()) {
                    if (end.getName().getLocalPart().equals(portName)) {
                        BindingInfo binding = end.getBinding();
                        // The cast requires a SOAP binding; a null style selects the document
                        // layout below.
                        String bindingStyle = ((SoapBindingInfo)binding).getStyle();
                        for (BindingOperationInfo ope : binding.getOperations()) {
                            if (ope.getName().getLocalPart().equals(operationName)) {
                                // The last argument is the wrapper name: operationName for an rpc
                                // binding whose operation is not unwrapped, otherwise null so the
                                // body is built in the document layout.
                                return this.getStreamInfo(
                                        document,
                                        ope,
                                        namespaces,
                                        bindingStyle != null &&
                                        bindingStyle.toLowerCase().equals(WSDL_STYLE_RPC) &&
                                        !ope.isUnwrapped() ? operationName : null);
                            }
                        }
                        // Reached only when the port matched but none of its operations did; the
                        // port and service errors below follow the same pattern with the
                        // PARSER_ERROR code.
                        throw new WSDLException("The Operation [" + operationName + "] is not exist.", "PARSER_ERROR");
                    }
                }
                throw new WSDLException("The Port [" + portName + "] is not exist.", "PARSER_ERROR");
            }
        }
        throw new WSDLException("The Service [" + serviceName + "] is not exist.", "PARSER_ERROR");
    }

    /**
     * Returns a PAYLOAD-mode Dispatch for the named port, or null when no service and port match
     * by local name. getServices only checks the names here; Service.create reads the WSDL from
     * the URL on its own.
     */
    public Dispatch<Source> getDispatch(URL wsdlURL, String serviceName, String portName) throws MalformedURLException, WSDLException {
        List<ServiceInfo> services = this.getServices(wsdlURL.toString());
        for (ServiceInfo service : services) {
            if (service.getName().getLocalPart().equals(serviceName)) {
                for (EndpointInfo end : service.getEndpoints()) {
                    if (end.getName().getLocalPart().equals(portName)) {
                        Service wsService = Service.create(wsdlURL, service.getName());
                        Dispatch<Source> disp = wsService.createDispatch(end.getName(),
                                Source.class, Service.Mode.PAYLOAD);
                        return disp;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Collects only the prefixes of namespaces met in the input message's header parts; the body
     * and the output are not walked, and the header fields built on the side are discarded. With a
     * fresh map this walk is the first step createStreamInfo takes for the request, so these
     * prefixes match the ones getStreamInfo assigns to the same header namespaces. Unmatched names
     * return the map empty.
     */
    public Map<String, String> getNameSpaces(URL wsdlURL, String serviceName, String portName, String operationName)
        throws MalformedURLException, WSDLException {
        Map<String, String> namespaces = new HashMap<String, String>();
        Document document = DOMUtil.newInstance().createDocument();
        List<ServiceInfo> services = this.getServices(wsdlURL.toString());
        for (ServiceInfo service : services) {
            if (service.getName().getLocalPart().equals(serviceName)) {
                for (EndpointInfo end : service.getEndpoints()) {
                    if (end.getName().getLocalPart().equals(portName)) {
                        BindingInfo binding = end.getBinding();
                        for (BindingOperationInfo ope : binding.getOperations()) {
                            if (ope.getName().getLocalPart().equals(operationName)) {
                                // The document only serves as the node factory HeaderInfo needs;
                                // nothing is appended to it.
                                HeaderInfo hinfo = new HeaderInfo(document);
                                hinfo.setNameSpaces(namespaces);
                                BindingMessageInfo input = ope.getInput();
                                for (MessagePartInfo part : input.getMessageInfo().getOutOfBandParts()) {
                                    XmlSchemaAnnotated xmlschema = part.getXmlSchema();
                                    if (xmlschema instanceof XmlSchemaType) {
                                        doSchemaTypeHeader((XmlSchemaType)xmlschema, hinfo);
                                    }
                                    else if (xmlschema instanceof XmlSchemaElement) {
                                        doSchemaElementHeader((XmlSchemaElement)xmlschema, hinfo);
                                    }
                                }
                                return namespaces;
                            }
                        }
                        return namespaces;
                    }
                }
                return namespaces;
            }
        }
        return namespaces;
    }

    /**
     * WSDLからStreamInfoを取得します。
     * @param operationName
     * @return
     */
    private List<StreamInfo> getStreamInfo(Document document, BindingOperationInfo ope,
            final Map<String, String> namespaces, String operationName) {
        // Entry 0 is the request and entry 1 the response, and callers index by these positions;
        // the request is built first, so namespaces it uses get the lower numbered prefixes.
        List<StreamInfo> infos = new ArrayList<StreamInfo>();

        BindingMessageInfo input = ope.getInput();
        StreamInfo inputInfo = this.createStreamInfo(document, input, namespaces, operationName, true);
        infos.add(inputInfo);

        BindingMessageInfo output = ope.getOutput();
        StreamInfo outputInfo = this.createStreamInfo(document, output,namespaces, operationName, false);
        infos.add(outputInfo);

        return infos;
    }

    /**
     * Builds one message's StreamInfo: out-of-band parts, the ones bound to SOAP headers, feed the
     * HeaderInfo, and the regular message parts feed the BodyInfo. With a wrapper name the body
     * gets an RPC root from the SOAP 1.1 soap:body extensor, or from the SOAP 1.2 one when the
     * former is absent, and each part becomes a child element named after the part. Without a
     * wrapper name, element parts are walked directly and type parts only contribute their
     * content, with no element for the part itself.
     */
    private StreamInfo createStreamInfo(Document document, BindingMessageInfo info,
            final Map<String, String> namespaces, String wrappedOperationName, boolean isRequest) {

        HeaderInfo hinfo = new HeaderInfo(document);
        hinfo.setNameSpaces(namespaces);
        for (MessagePartInfo part : info.getMessageInfo().getOutOfBandParts()) {
            XmlSchemaAnnotated xmlschema = part.getXmlSchema();
            if (xmlschema instanceof XmlSchemaType) {
                doSchemaTypeHeader((XmlSchemaType)xmlschema, hinfo);
            }
            else if (xmlschema instanceof XmlSchemaElement) {
                doSchemaElementHeader((XmlSchemaElement)xmlschema, hinfo);
            }
        }

        // isRequest decides whether a literal RPC root gets the "Response" suffix.
        BodyInfo binfo = new BodyInfo(document, isRequest);
        binfo.setNameSpaces(namespaces);
        if (wrappedOperationName != null) {
            SOAPBodyImpl bodyImpl = info.getExtensor(SOAPBodyImpl.class);
            // SOAP 1.1 supplies a list of encoding styles and SOAP 1.2 a single value;
            // addRootElementForRPC handles both. If neither extensor is present, no RPC root is
            // added and parts keep their namespaces.
            if (bodyImpl != null) {
                binfo.addRootElementForRPC(wrappedOperationName, bodyImpl.getNamespaceURI(),
                        bodyImpl.getEncodingStyles(), bodyImpl.getUse());
            } else {
                SOAP12BodyImpl bodyImpl12 = info.getExtensor(SOAP12BodyImpl.class);
                if (bodyImpl12 != null) {
                    binfo.addRootElementForRPC(wrappedOperationName, bodyImpl12.getNamespaceURI(),
                            bodyImpl12.getEncodingStyle(), bodyImpl12.getUse());
                }
            }
        }
        for (MessagePartInfo part : info.getMessageParts()) {
            XmlSchemaAnnotated xmlschema = part.getXmlSchema();
            // Simple-type parts get their own element named after the part, with loop and nillable
            // "false", in both layouts.
            if (xmlschema instanceof XmlSchemaSimpleType) {
                binfo.addElement(part.getName().getLocalPart(),
                        ((XmlSchemaSimpleType)xmlschema).getQName().getNamespaceURI(),
                        1, false);
                this.doAttribute((XmlSchemaType)xmlschema, binfo);
                this.doSchemaType((XmlSchemaType)xmlschema, binfo);
                // Returns the cursor to the element above the part, such as the RPC root, so the
                // next part is added beside it.
                binfo.backParent();
            } else {
                if (wrappedOperationName != null) {
                    // In the RPC layout a non-simple part is read as a type and wrapped in an
                    // element named after the part.
                    binfo.addElement(part.getName().getLocalPart(),
                            ((XmlSchemaType)xmlschema).getQName().getNamespaceURI(),
                            1, false);
                    this.doAttribute((XmlSchemaType)xmlschema, binfo);
                    this.doSchemaType((XmlSchemaType)xmlschema, binfo);
                    binfo.backParent();
                } else {
                    if (xmlschema instanceof XmlSchemaType) {
                        this.doSchemaType((XmlSchemaType)xmlschema, binfo);
                    }
                    else if (xmlschema instanceof XmlSchemaElement) {
                        this.doSchemaElement((XmlSchemaElement)xmlschema, binfo);
                    }
                }
            }
        }
        return new StreamInfo(hinfo, binfo);
    }

    /**
     * Pairs the header and body builders of one message; the field initialisers are overwritten by
     * the constructor.
     */
    class StreamInfo {
        private HeaderInfo _head = new HeaderInfo(null);
        private BodyInfo _body = new BodyInfo(null, true);
        public StreamInfo(HeaderInfo head, BodyInfo body) {
            this._head = head;
            this._body = body;
        }
        public HeaderInfo getHeader() {
            return this._head;
        }
        public BodyInfo getBody() {
            return this._body;
        }
    }

    /**
     * Builds the body descriptor tree with a cursor, _nowElement: addElement appends a child and
     * moves into it, backParent moves back up, addAttribute adds a leaf without moving, and
     * setElementType or setEncodedInfo write onto the cursor. Each addElement must be matched by a
     * backParent so the cursor is back on the top element when getElement wraps it.
     */
    class BodyInfo {

        private Document _document = null;
        private Element _nowElement = null;
        private Map<String, String> _namespaces = null;
        /**
         * Set once an RPC root exists; from then on children are created without a namespace and
         * without the namespace attribute.
         */
        private boolean _noNameSpace = false;
        /**
         * Replaced by the soap:body use in addRootElementForRPC; a null use there makes the body
         * neither literal nor encoded.
         */
        private String _use = "literal";
        private boolean _isRequestBody = true;

        private BodyInfo(Document document, boolean isRequest) {
            this._document = document;
            this._isRequestBody = isRequest;
        }

        public void setNameSpaces(final Map<String, String> namespaces) {
            this._namespaces = namespaces;
        }

        /**
         * Creates the RPC root in the soap:body namespace and makes it the cursor. A literal
         * response gets "Response" appended, so operation getQuote gives getQuoteResponse for the
         * output, while requests and encoded responses keep getQuote. For encodingStyle only a
         * List's first entry or a String is recorded.
         */
        public void addRootElementForRPC(String name, String namespaceURI, Object encodingStyle, String use) {
            this._use = use;
            Element element = this._document.createElementNS(namespaceURI,
                    isUseLiteral() && !_isRequestBody ? name + "Response" : name);
            element.setAttribute(ATTRIBUTE_NAMESPACE, namespaceURI);
            if (encodingStyle != null) {
                if (encodingStyle instanceof List) {
                    List list = (List)encodingStyle;
                    if (list.size() > 0) {
                        element.setAttribute(ATTRIBUTE_ENCODINGSTYLE, list.get(0).toString());
                    }
                } else if (encodingStyle instanceof String) {
                    element.setAttribute(ATTRIBUTE_ENCODINGSTYLE, (String)encodingStyle);
                }
            }
            this._nowElement = element;
            this._noNameSpace = true;
        }

        private boolean isUseEncoded() {
            return "encoded".equals(_use);
        }

        private boolean isUseLiteral() {
            return "literal".equals(_use);
        }

        /**
         * Appends a descriptor under the cursor and moves into it, or makes it the top element
         * when there is no cursor. loop is "true" only above one occurrence: maxOccurs 1 gives
         * "false", 2 gives "true". type starts as "" and stays so unless doSchemaType sets it,
         * which complex types with a particle never do. The namespace is registered in the prefix
         * map even under an RPC root, where it is not written on the element.
         */
        public void addElement(String name, String namespaceURI, long maxOccurs, boolean nillable) {
            Element element = !this._noNameSpace ? this._document.createElementNS(namespaceURI, name) :
                this._document.createElement(name);
            element.setAttribute(ATTRIBUTE_LOOP, maxOccurs > 1 ? ATTRIBUTE_VALUE_TRUE : ATTRIBUTE_VALUE_FALSE);
            if (!this._noNameSpace) {
                element.setAttribute(ATTRIBUTE_NAMESPACE, namespaceURI);
            }
            element.setAttribute(ATTRIBUTE_NILLABLE, nillable ? ATTRIBUTE_VALUE_TRUE : ATTRIBUTE_VALUE_FALSE);
            if (this._nowElement == null) {
                this._nowElement = element;
            } else {
                this._nowElement.appendChild(element);
                this._nowElement = element;
            }
            this.setElementType("");
            getNameSpacePrefix(this._namespaces, namespaceURI);
        }

        /**
         * Writes xsitype as prefix:typeName only under an RPC root with encoded use; a type from
         * the XML Schema namespace gives for example "xsd:int", another namespace a numbered
         * prefix such as "ns2:Address".
         */
        public void setEncodedInfo(String uri, String value) {
            if (this._noNameSpace && this._nowElement != null &&
                    this.isUseEncoded()) {
                this._nowElement.setAttribute(ATTRIBUTE_XSI_TYPE,
                        WSDLReader.getNameSpacePrefix(this._namespaces, uri) + ":" + value);
            }
        }

        /**
         * Overwrites the type on the cursor; does nothing when there is no cursor yet.
         */
        public void setElementType(String type) {
            if (this._nowElement != null) {
                this._nowElement.setAttribute(ATTRIBUTE_TYPE, type);
            }
        }

        /**
         * Moves up one level; on the top element, which has no parent, the cursor stays where it
         * is.
         */
        public void backParent() {
            if (this._nowElement.getParentNode() != null) {
                this._nowElement = (Element)this._nowElement.getParentNode();
            }
        }

        /**
         * Wraps the cursor element in a new element named nodeName; appendChild moves the node, so
         * call it once the cursor is back on the top element, or only the cursor's subtree is
         * taken, detached from its parent. An empty body gives an empty wrapper.
         */
        public Element getElement(String nodeName) {
            Element ele = this._document.createElement(nodeName);
            if (this._nowElement != null) {
                ele.appendChild(this._nowElement);
            }
            return ele;
        }

        /**
         * Adds a leaf with attribute="true" and the attribute's type under the cursor without
         * moving it; it carries no loop or nillable attribute, and nothing is added when there is
         * no cursor.
         */
        public void addAttribute(String name, String namespaceURI, String type) {
            if (this._nowElement != null) {
                Element element = !this._noNameSpace ? this._document.createElementNS(namespaceURI, name) :
                    this._document.createElement(name);
                element.setAttribute(ATTRIBUTE_ATTRIBUTE, ATTRIBUTE_VALUE_TRUE);
                element.setAttribute(ATTRIBUTE_TYPE, type);
                if (!this._noNameSpace) {
                    element.setAttribute(ATTRIBUTE_NAMESPACE, namespaceURI);
                }
                this._nowElement.appendChild(element);
                WSDLReader.getNameSpacePrefix(this._namespaces, namespaceURI);
            }
        }
    }

    /**
     * Returns the prefix already mapped to the URI, or assigns and records a new one: "xsd" for
     * the XML Schema namespace, otherwise "ns" plus the map size plus one. From an empty map,
     * urn:a gets ns1, the XML Schema URI gets xsd, and urn:b then gets ns3. Entries are only
     * added, so while the map is filled only here the number keeps growing and numbered prefixes
     * do not repeat.
     */
    public static String getNameSpacePrefix(Map<String, String> namespaces, String namespaceURI) {
        if (namespaces == null) {
            return DEFAULT_NAMESPACE_PREFIX;
        }
        if (namespaces.containsKey(namespaceURI)) {
            return namespaces.get(namespaceURI);
        }
        String prefix = "";
        if (namespaceURI.equals(XML_SCHEMA_URL)) {
            prefix = "xsd";
        } else {
            prefix = createNamespacePrefix(namespaces.size() + 1);
        }
        namespaces.put(namespaceURI, prefix);
        return prefix;
    }

    private static String createNamespacePrefix(int no) {
        return NAMESPACE_PREFIX_STRING + no;
    }

    /**
     * Flattens header schemas into fields: inPath and outPath push and pop "prefix:name" segments
     * around each element, and addField records the current type, path and name at each leaf.
     * Fields are kept in walk order and written out by getElement.
     */
    class HeaderInfo {
        public List<String> pathList = new ArrayList<String>();
        public List<Map<String, String>> fields = new ArrayList<Map<String, String>>();

        private Document _document = null;
        private Map<String, String> _namespaces = null;

        public HeaderInfo(Document document) {
            this._document = document;
        }

        public void setNameSpaces(final Map<String, String> namespaces) {
            this._namespaces = namespaces;
        }

        /**
         * Reverse lookup of the prefix map by linear scan; returns "" when no URI has that prefix.
         */
        public String getNameSpaceUrl(String prefix) {
            for (String key : this._namespaces.keySet()) {
                if (this._namespaces.get(key).equals(prefix)) {
                    return key;
                }
            }
            return "";
        }

        /**
         * Returns null only for a HeaderInfo without a document; otherwise one field element per
         * recorded field, in recording order, under a new element.
         */
        public Element getElement(String rootElementName) {
            if (this._document == null) {
                return null;
            }
            Element ele = this._document.createElement(rootElementName);
            for (Map<String, String> fieldMap : this.fields) {
                Element fieldEle = this._document.createElement(
                        ELEMENT_FIELD);
                fieldEle.setAttribute(
                        HEADER_FIELD_TYPE, fieldMap.get(HEADER_FIELD_TYPE));
                fieldEle.setAttribute(
                        HEADER_FIELD_PATH, fieldMap.get(HEADER_FIELD_PATH));
                fieldEle.setAttribute(
                        HEADER_FIELD_NAME, fieldMap.get(HEADER_FIELD_NAME));
                ele.appendChild(fieldEle);
            }
            return ele;
        }

        /**
         * The prefix is taken from, or added to, the shared map, so header paths use the same
         * prefixes as the body.
         */
        public void inPath(String name, String namespace) {
            this.pathList.add(WSDLReader.getNameSpacePrefix(this._namespaces, namespace) + ":" + name);
        }

        /**
         * List.remove(Object) removes the first segment in the list that equals the given one.
         */
        public void outPath(String name, String namespace) {
            this.pathList.remove(WSDLReader.getNameSpacePrefix(this._namespaces, namespace) + ":" + name);
        }

        /**
         * The path and name are computed at call time, so later pushes and pops do not change
         * fields already recorded.
         */
        public void addField(String type) {
            Map<String, String> map = new HashMap<String, String>();
            map.put(HEADER_FIELD_TYPE, type);
            map.put(HEADER_FIELD_PATH, this.getCurrentPath());
            map.put(HEADER_FIELD_NAME, this.getCurrentName());
            this.fields.add(map);
        }

        private String getCurrentPath() {
            StringBuilder sb = new StringBuilder();
            for (String path : this.pathList) {
                if (sb.length() > 0) {
                    sb.append(HEADER_PATH_SEPARATOR);
                }
                sb.append(path);
            }
            return sb.toString();
        }

        private String getCurrentName() {
            StringBuilder sb = new StringBuilder();
            for (String path : this.pathList) {
                if (sb.length() > 0) {
                    sb.append(HEADER_NAME_SEPARATOR);
                }
                // Drops everything up to the first colon, so "ns2:token" becomes "token"; a
                // segment without a colon stays whole because indexOf gives -1.
                sb.append(path.substring(path.indexOf(":") + 1));
            }
            return sb.toString();
        }
    }

    /**
     * An element with no QName is taken as a reference and its target walked instead; otherwise
     * the element's segment is pushed around the walk of its type, so every field recorded inside
     * carries it in its path.
     */
    private void doSchemaElementHeader(XmlSchemaElement schemaEle, HeaderInfo hinfo) {
        if (schemaEle.getQName() == null) {
            XmlSchemaRef<XmlSchemaElement> ref = schemaEle.getRef();
            XmlSchemaElement refEle = ref.getTarget();
            doSchemaElementHeader(refEle, hinfo);
        } else {
            hinfo.inPath(schemaEle.getName(), schemaEle.getQName().getNamespaceURI());
            XmlSchemaType type = schemaEle.getSchemaType();
            this.doSchemaTypeHeader(type, hinfo);
            hinfo.outPath(schemaEle.getName(), schemaEle.getQName().getNamespaceURI());
        }
    }

    /**
     * Leaf cases record one field: no type, or a complex type without particle, gives "string"
     * (attributes are not represented in headers), a built-in simple type its own name, a list its
     * item type, a restriction its base type such as "int" for a restriction of xs:int, and a
     * union "string". A wildcard particle records nothing.
     */
    private void doSchemaTypeHeader(XmlSchemaType type, HeaderInfo hinfo) {
        if (type == null) {
            hinfo.addField(DEFAULT_TYPE_STRING);
        }
        else if (type instanceof XmlSchemaComplexType) {
            XmlSchemaParticle particle = ((XmlSchemaComplexType)type).getParticle();
            if (particle == null) {
                hinfo.addField(DEFAULT_TYPE_STRING);
            } else if (particle instanceof XmlSchemaAny){
            }
            else if (particle instanceof XmlSchemaElement) {
                this.doSchemaElementHeader((XmlSchemaElement)particle, hinfo);
            }
            else if (particle instanceof XmlSchemaAll) {
                this.doAllHeader((XmlSchemaAll)particle, hinfo);
            }
            else if (particle instanceof XmlSchemaChoice) {
                this.doChoiceHeader(type, (XmlSchemaChoice)particle, hinfo);
            }
            else if (particle instanceof XmlSchemaSequence) {
                this.doSequenceHeader(type, (XmlSchemaSequence)particle, hinfo);
            }
            else if (particle instanceof XmlSchemaGroupRef) {
                this.doSchemaGroupRefHeader(type, (XmlSchemaGroupRef)particle, hinfo);
            }
        }
        else if (type instanceof XmlSchemaSimpleType) {
            String typeString = DEFAULT_TYPE_STRING;
            if (type.getQName() != null && type.getQName().getNamespaceURI().equals(XML_SCHEMA_URL)) {
                typeString = type.getName();
            } else {
                XmlSchemaSimpleTypeContent content = ((XmlSchemaSimpleType)type).getContent();
                if (content instanceof XmlSchemaSimpleTypeList) {
                    typeString = ((XmlSchemaSimpleTypeList)content).getItemTypeName().getLocalPart();
                } else if (content instanceof XmlSchemaSimpleTypeRestriction) {
                    typeString = ((XmlSchemaSimpleTypeRestriction)content).getBaseTypeName().getLocalPart();
                } else if (content instanceof XmlSchemaSimpleTypeUnion) {
                    typeString = DEFAULT_TYPE_STRING;
                } else {
                    typeString = type.getName();
                }
            }
            hinfo.addField(typeString);
        }
    }

    /**
     * Wildcards and nested group members add nothing to the header fields.
     */
    private void doSequenceMemberHeader(XmlSchemaType type, XmlSchemaSequenceMember member, HeaderInfo hinfo) {
        if (member instanceof XmlSchemaAny){
        }
        else if (member instanceof XmlSchemaElement) {
            this.doSchemaElementHeader((XmlSchemaElement)member, hinfo);
        }
        else if (member instanceof XmlSchemaChoice) {
            this.doChoiceHeader(type, (XmlSchemaChoice)member, hinfo);
        }
        else if (member instanceof XmlSchemaSequence) {
            this.doSequenceHeader(type, (XmlSchemaSequence)member, hinfo);
        }
        else if (member instanceof XmlSchemaGroupRef) {
            this.doSchemaGroupRefHeader(type, (XmlSchemaGroupRef)member, hinfo);
        }
        else if (member instanceof XmlSchemaGroup) {
        }
    }

    /**
     * Looks the group up only in the schema that owns the type and reads its particle as a
     * sequence; unlike the body walk there is no search in other schemas, so the group must be
     * defined there as a sequence.
     */
    private void doSchemaGroupRefHeader(XmlSchemaType type, XmlSchemaGroupRef ref, HeaderInfo hinfo) {
        XmlSchemaGroup group = type.getParent().getGroupByName(ref.getRefName());
        List<XmlSchemaSequenceMember> items = ((XmlSchemaSequence)group.getParticle()).getItems();
        for (XmlSchemaSequenceMember ele : items) {
            this.doSequenceMemberHeader(type, ele, hinfo);
        }
    }

    /**
     * Only element members of the all group are walked.
     */
    private void doAllHeader(XmlSchemaAll all, HeaderInfo hinfo) {
        List<XmlSchemaAllMember> items = all.getItems();
        for (XmlSchemaAllMember ele : items) {
            if (ele instanceof XmlSchemaElement) {
                this.doSchemaElementHeader((XmlSchemaElement)ele, hinfo);
            }
        }
    }

    /**
     * Only sequences and elements inside a choice are walked; other choice members add nothing.
     */
    private void doChoiceHeader(XmlSchemaType type, XmlSchemaChoice choice, HeaderInfo hinfo) {
        List<XmlSchemaChoiceMember> items = choice.getItems();
        // Every alternative is walked, so a choice yields fields for all of its branches, not just
        // one.
        for (XmlSchemaChoiceMember ele : items) {
            if (ele instanceof XmlSchemaSequence) {
                List<XmlSchemaSequenceMember> schemaSequenceMenberList = ((XmlSchemaSequence)ele).getItems();
                for (XmlSchemaSequenceMember ele2 : schemaSequenceMenberList) {
                    this.doSequenceMemberHeader(type, ele2, hinfo);
                }
            } else if (ele instanceof XmlSchemaElement) {
                this.doSchemaElementHeader((XmlSchemaElement)ele, hinfo);
            }
        }
    }

    /**
     * Members are walked in schema order, which is the order fields are recorded.
     */
    private void doSequenceHeader(XmlSchemaType type, XmlSchemaSequence sequence, HeaderInfo hinfo) {
        List<XmlSchemaSequenceMember> members = sequence.getItems();
        for (XmlSchemaSequenceMember member : members) {
            this.doSequenceMemberHeader(type, member, hinfo);
        }
    }

    /**
     * Mirrors doSchemaElementHeader for the body: a reference is followed to its target, so
     * maxOccurs and nillable then come from the target element rather than the referencing one.
     * Attributes are added before the type's content, so they come first among the descriptor's
     * children, and backParent closes the descriptor.
     */
    private void doSchemaElement(XmlSchemaElement schemaEle, BodyInfo binfo) {
        if (schemaEle.getQName() == null) {
            XmlSchemaRef<XmlSchemaElement> ref = schemaEle.getRef();
            XmlSchemaElement refEle = ref.getTarget();
            doSchemaElement(refEle, binfo);
        } else {
            boolean nillable = schemaEle.isNillable();
            binfo.addElement(schemaEle.getName(), schemaEle.getQName().getNamespaceURI(), schemaEle.getMaxOccurs(), nillable);
            XmlSchemaType type = schemaEle.getSchemaType();
            this.doAttribute(type, binfo);
            this.doSchemaType(type, binfo);
            binfo.backParent();
        }
    }

    /**
     * Adds a leaf for each attribute declared directly on a complex type; attribute group
     * references are skipped, an attribute without a named type gets type "", and simple or null
     * types add nothing.
     */
    private void doAttribute(XmlSchemaType type, BodyInfo binfo) {
        if (type == null) {
            return;
        }
        if (type instanceof XmlSchemaComplexType) {
            List<XmlSchemaAttributeOrGroupRef> attrList = ((XmlSchemaComplexType)type).getAttributes();
            for (XmlSchemaAttributeOrGroupRef attr : attrList) {
                if (attr instanceof XmlSchemaAttribute) {
                    XmlSchemaAttribute att = (XmlSchemaAttribute)attr;
                    QName typeName = att.getSchemaTypeName();
                    binfo.addAttribute(att.getName(), att.getQName().getNamespaceURI(),
                            typeName != null ? typeName.getLocalPart() : "");
                }
            }
        }
    }

    /**
     * Only simple content extensions contribute, and only their attributes; other content models,
     * such as complex content, add nothing, and the element's type stays the "" that addElement
     * wrote.
     */
    private void doSchemaContent(XmlSchemaContent content, BodyInfo binfo) {
        content.getMetaInfoMap();
        if (content instanceof XmlSchemaSimpleContentExtension) {
            XmlSchemaSimpleContentExtension simple = (XmlSchemaSimpleContentExtension)content;
            List<XmlSchemaAttributeOrGroupRef> attrList = simple.getAttributes();
            for (XmlSchemaAttributeOrGroupRef attr : attrList) {
                if (attr instanceof XmlSchemaAttribute) {
                    XmlSchemaAttribute att = (XmlSchemaAttribute)attr;
                    QName typeName = att.getSchemaTypeName();
                    binfo.addAttribute(att.getName(), att.getQName().getNamespaceURI(),
                            typeName != null ? typeName.getLocalPart() : "");
                }
            }
        }
    }

    /**
     * Sets the cursor's type and walks complex content. For named types xsitype is attempted
     * first, written only in encoded RPC bodies. Simple types resolve as in the header walk:
     * built-in name, list item type, restriction base, union "string". Complex types with a
     * particle dispatch on its kind, adding child descriptors but leaving the element's own type
     * "".
     */
    private void doSchemaType(XmlSchemaType type, BodyInfo binfo) {
        if (type == null) {
            binfo.setElementType(DEFAULT_TYPE_STRING);
        }
        else if (type instanceof XmlSchemaComplexType) {
            if (type.getQName() != null) {
                binfo.setEncodedInfo(type.getQName().getNamespaceURI(), type.getName());
            }
            XmlSchemaParticle particle = ((XmlSchemaComplexType)type).getParticle();
            if (particle == null) {
                // Without a particle a complex type is either content-model based, handled by
                // doSchemaContent, or empty, which is described as "string".
                XmlSchemaContentModel contentModel = ((XmlSchemaComplexType)type).getContentModel();
                if (contentModel != null) {
                    XmlSchemaContent content = contentModel.getContent();
                        doSchemaContent(content, binfo);
                } else {
                    binfo.setElementType(DEFAULT_TYPE_STRING);
                }
            } else if (particle instanceof XmlSchemaAny){
            }
            else if (particle instanceof XmlSchemaElement) {
                this.doSchemaElement((XmlSchemaElement)particle, binfo);
            }
            else if (particle instanceof XmlSchemaAll) {
                this.doAll((XmlSchemaAll)particle, binfo);
            }
            else if (particle instanceof XmlSchemaChoice) {
                this.doChoice(type, (XmlSchemaChoice)particle, binfo);
            }
            else if (particle instanceof XmlSchemaSequence) {
                this.doSequence(type, (XmlSchemaSequence)particle, binfo);
            }
            else if (particle instanceof XmlSchemaGroupRef) {
                this.doSchemaGroupRef(type, (XmlSchemaGroupRef)particle, binfo);
            }
        }
        else if (type instanceof XmlSchemaSimpleType) {
            if (type.getQName() != null) {
                binfo.setEncodedInfo(type.getQName().getNamespaceURI(), type.getName());
            }
            if (type.getQName() != null && type.getQName().getNamespaceURI().equals(XML_SCHEMA_URL)) {
                binfo.setElementType(type.getName());
            } else {
                XmlSchemaSimpleTypeContent content = ((XmlSchemaSimpleType)type).getContent();
                if (content instanceof XmlSchemaSimpleTypeList) {
                    binfo.setElementType(
                            ((XmlSchemaSimpleTypeList)content).getItemTypeName().getLocalPart());
                } else if (content instanceof XmlSchemaSimpleTypeRestriction) {
                    binfo.setElementType(
                            ((XmlSchemaSimpleTypeRestriction)content).getBaseTypeName().getLocalPart());
                } else if (content instanceof XmlSchemaSimpleTypeUnion) {
                            binfo.setElementType(DEFAULT_TYPE_STRING);
                } else {
                    binfo.setElementType(type.getName());
                }
            }
        }
    }

    /**
     * Same dispatch as doSequenceMemberHeader: wildcards and nested group members add nothing to
     * the tree.
     */
    private void doSequenceMember(XmlSchemaType type, XmlSchemaSequenceMember member, BodyInfo binfo) {
        if (member instanceof XmlSchemaAny){
        }
        else if (member instanceof XmlSchemaElement) {
            this.doSchemaElement((XmlSchemaElement)member, binfo);
        }
        else if (member instanceof XmlSchemaChoice) {
            this.doChoice(type, (XmlSchemaChoice)member, binfo);
        }
        else if (member instanceof XmlSchemaSequence) {
            this.doSequence(type, (XmlSchemaSequence)member, binfo);
        }
        else if (member instanceof XmlSchemaGroupRef) {
            this.doSchemaGroupRef(type, (XmlSchemaGroupRef)member, binfo);
        }
        else if (member instanceof XmlSchemaGroup) {
        }
    }

    /**
     * Looks in the type's own schema first. When the group is not there and the reference points
     * to another target namespace, the schemas of the owning collection are scanned; a missing
     * group in the type's own namespace adds nothing.
     */
    private void doSchemaGroupRef(XmlSchemaType type, XmlSchemaGroupRef ref, BodyInfo binfo) {
        XmlSchemaGroup group = type.getParent().getGroupByName(ref.getRefName());
        if (group != null) {
            // The group's particle must be a sequence; its members are added in order under the
            // cursor.
            List<XmlSchemaSequenceMember> items = ((XmlSchemaSequence)group.getParticle()).getItems();
            for (XmlSchemaSequenceMember ele : items) {
                this.doSequenceMember(type, ele, binfo);
            }
        } else if (!type.getParent().getTargetNamespace().equals(ref.getRefName().getNamespaceURI())) {
            // the group is defined in another schema of the same collection
            XmlSchema[] schemas = type.getParent().getParent().getXmlSchemas();
            for (XmlSchema schema : schemas) {
                if (schema.getTargetNamespace().equals(ref.getRefName().getNamespaceURI())) {
                        XmlSchemaGroup g = schema.getGroupByName(ref.getRefName());
                        if (g != null) {
                            List<XmlSchemaSequenceMember> items = ((XmlSchemaSequence)g.getParticle()).getItems();
                            for (XmlSchemaSequenceMember ele : items) {
                                this.doSequenceMember(type, ele, binfo);
                            }
                        }
                        // Stops after the first schema with the matching namespace, whether or not
                        // the group was found in it.
                        break;
                }
            }
        }
    }

    /**
     * Only element members of the all group are added.
     */
    private void doAll(XmlSchemaAll all, BodyInfo binfo) {
        List<XmlSchemaAllMember> items = all.getItems();
        for (XmlSchemaAllMember ele : items) {
            if (ele instanceof XmlSchemaElement) {
                this.doSchemaElement((XmlSchemaElement)ele, binfo);
            }
        }
    }

    /**
     * Every alternative of the choice is added to the tree, so descriptors for all branches appear
     * side by side.
     */
    private void doChoice(XmlSchemaType type, XmlSchemaChoice choice, BodyInfo binfo) {
        List<XmlSchemaChoiceMember> items = choice.getItems();
        for (XmlSchemaChoiceMember ele : items) {
            if (ele instanceof XmlSchemaSequence) {
                List<XmlSchemaSequenceMember> schemaSequenceMenberList = ((XmlSchemaSequence)ele).getItems();
                for (XmlSchemaSequenceMember ele2 : schemaSequenceMenberList) {
                    this.doSequenceMember(type, ele2, binfo);
                }
            } else if (ele instanceof XmlSchemaElement) {
                this.doSchemaElement((XmlSchemaElement)ele, binfo);
            }
        }
    }

    /**
     * Members are added in schema order, which becomes the child order in the descriptor tree.
     */
    private void doSequence(XmlSchemaType type, XmlSchemaSequence sequence, BodyInfo binfo) {
        List<XmlSchemaSequenceMember> members = sequence.getItems();
        for (XmlSchemaSequenceMember member : members) {
            this.doSequenceMember(type, member, binfo);
        }
    }
}
