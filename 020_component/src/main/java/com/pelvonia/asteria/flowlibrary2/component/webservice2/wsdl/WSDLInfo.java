/*
 * Holds a three-level tree of services, their endpoints and each endpoint's operations, and writes
 * it out as nested DOM elements. Each node is named by the local part and namespace URI of a
 * QName. Callers add services with addService, then endpoints with Service.addEndPoint and
 * operations with EndPoint.addOperation. writeToXML then walks the tree in insertion order. Only
 * services are merged by name; endpoints and operations are appended on every add.
 */
package com.pelvonia.asteria.flowlibrary2.component.webservice2.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WSDLInfo
{
    /**
     * Element and attribute names used by writeToXML; every element and attribute is created with
     * a null namespace.
     */
    public final static String SERVICE = "service";
    public final static String ENDPOINT = "endpoint";
    public final static String OPERATION = "operation";
    public final static String ATTR_NAME = "name";
    public final static String ATTR_NAMESPACE = "namespace";
    public final static String ATTR_SOAPURI = "soapuri";
    public final static String ATTR_STYLE = "style";
    public final static String ATTR_VERSION = "version";
    public final static String ATTR_TRANSPORTURI = "transporturi";

    private List<Service>   _services = new ArrayList<Service>();

    public WSDLInfo()
    {

    }

    /**
     * The given services are copied into this object's own list, so later changes to the caller's
     * list do not reach it.
     */
    public WSDLInfo(List<Service> services)
    {
        _services.addAll(services);
    }

    /**
     * The given element must belong to a document, since its owner document creates every new
     * node. One service element is appended per service, with its endpoint elements nested inside
     * and their operation elements inside those.
     */
    public void writeToXML(Element ele)
    {
        Document doc = ele.getOwnerDocument();

        for(Service service : _services)
        {
            Element serviceElement = doc.createElementNS(null, SERVICE);

            serviceElement.setAttributeNS(null, ATTR_NAME, service.getName());
            serviceElement.setAttributeNS(null, ATTR_NAMESPACE, service.getNameSpace());

            ele.appendChild(serviceElement);

            for(EndPoint endpoint : service)
            {
                Element endpointElement = doc.createElementNS(null, ENDPOINT);

                endpointElement.setAttributeNS(null, ATTR_NAME, endpoint.getName());
                endpointElement.setAttributeNS(null, ATTR_NAMESPACE, endpoint.getNameSpace());
                endpointElement.setAttributeNS(null, ATTR_SOAPURI, endpoint.getSoapUri());
                endpointElement.setAttributeNS(null, ATTR_STYLE, endpoint.getStyle());
                // An unset version is written as "0.0"; a set version of 1.1 is written as "1.1".
                endpointElement.setAttributeNS(null, ATTR_VERSION, String.valueOf(endpoint.getVersion()));
                endpointElement.setAttributeNS(null, ATTR_TRANSPORTURI, endpoint.getTransportUri());

                serviceElement.appendChild(endpointElement);

                for(Operation operation : endpoint)
                {
                    Element operationElement = doc.createElementNS(null, OPERATION);

                    operationElement.setAttributeNS(null, ATTR_NAME, operation.getName());
                    operationElement.setAttributeNS(null, ATTR_NAMESPACE, operation.getNameSpace());

                    endpointElement.appendChild(operationElement);
                }
            }
        }
    }

    /**
     * A service already held under the same name is returned instead of a new one, so adding
     * {urn:a}Svc twice leaves one service, and endpoints added through either result go to it.
     */
    public Service addService(QName name)
    {
        Service service = isExist(name);
        if(service == null)
        {
            service = new Service(name);
            _services.add(service);
        }

        return service;
    }

    private Service isExist(QName name)
    {
        for(Service s : _services)
        {
            // Only the local part and namespace URI are compared, so two QNames that differ only
            // in prefix find the same service.
            if(s.getName().equals(name.getLocalPart()) && s.getNameSpace().equals(name.getNamespaceURI()))
            {
                return s;
            }
        }
        return null;
    }

    /**
     * A service is itself the list of its endpoints, which lets writeToXML iterate it directly.
     */
    class Service extends ArrayList<EndPoint>
    {
        private String _name;
        private String _namespace;

        public Service(QName name)
        {
            _name = name.getLocalPart();
            _namespace = name.getNamespaceURI();
        }

        public String getName()
        {
            return _name;
        }

        public String getNameSpace()
        {
            return _namespace;
        }

        /**
         * A null argument leaves that field unset, so its getter later yields "" or 0.0. A
         * repeated name adds a second endpoint.
         */
        public EndPoint addEndPoint(QName name, String soapUri, String style, Double version, String transportUri)
        {
            EndPoint endPoint = new EndPoint(name);

            if(soapUri != null) endPoint.setSoapUri(soapUri);
            if(style != null) endPoint.setStyle(style);
            if(version != null) endPoint.setVersion(version);
            if(transportUri != null) endPoint.setTransportUri(transportUri);

            this.add(endPoint);

            return endPoint;
        }
    }

    class EndPoint extends ArrayList<Operation>
    {
        private String  _name;
        private String  _namespace;
        private String  _soapUri;
        private String  _style;
        private Double  _version;
        private String  _transportUri;

        public EndPoint(QName name)
        {
            _name = name.getLocalPart();
            _namespace = name.getNamespaceURI();
        }

        public String getName()
        {
            return _name;
        }

        public String getNameSpace()
        {
            return _namespace;
        }

        /**
         * Unset values come back as an empty string, so writeToXML writes an empty attribute
         * instead of passing null.
         */
        public String getSoapUri()
        {
            return _soapUri == null ? "" : _soapUri;
        }

        public String getStyle()
        {
            return _style == null ? "" : _style;
        }

        public Double getVersion()
        {
            // An unset version comes back as 0.0 rather than null, so writeToXML always has a
            // number to convert.
            return _version == null ? 0.0 : _version.doubleValue();
        }

        public String getTransportUri()
        {
            return _transportUri == null ? "" : _transportUri;
        }

        public void setSoapUri(String value)
        {
            _soapUri = value;
        }

        public void setStyle(String value)
        {
            _style = value;
        }

        public void setVersion(Double value)
        {
            _version = value;
        }

        public void setTransportUri(String value)
        {
            _transportUri = value;
        }

        /**
         * Operations are not merged by name; adding the same QName twice writes two operation
         * elements.
         */
        public Operation addOperation(QName name)
        {
            Operation operation = new Operation(name);
            this.add(operation);

            return operation;
        }
    }

    /**
     * An operation is a leaf of the tree, holding only its name and namespace.
     */
    class Operation
    {
        private String _name;
        private String _namespace;

        public Operation(QName name)
        {
            _name = name.getLocalPart();
            _namespace = name.getNamespaceURI();
        }

        public String getName()
        {
            return _name;
        }

        public String getNameSpace()
        {
            return _namespace;
        }
    }
}
