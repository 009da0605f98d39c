package com.pelvonia.asteria.communication;

/**
 * Shared constants. The namespace is an identifier string for SOAP encoding.
 */
public interface CommunicationConstant {
    /** SOAP encoding namespace of the flow engine */
    String FLOW_SOAP_ENCODING = "http://www.vendor.example/asteria/flowengine";    
    
}
