/*
 * Adapts the WSDL lookups of WSDLWrapper to a single Axis Service, supplying that service's local
 * name so callers pass only the port and the operation.
 */
package com.pelvonia.asteria.webservice.client;

import com.pelvonia.asteria.webservice.wsdl.WSDLWrapper;

import javax.xml.namespace.QName;

import org.apache.axis.constants.Style;

public class ServiceWrapper extends WSDLWrapper {
  private org.apache.axis.client.Service _service;

  public ServiceWrapper(org.apache.axis.client.Service service) {
    super(service);
    _service = service;
  }

  public String getServiceName() {
    QName name = _service.getServiceName();
    // When the service has no name, null is passed on as the service argument to the wrapper's
    // lookups.
    return (name == null) ? null : name.getLocalPart();
  }

  public int getBindingType(String port) {
    return super.getBindingType(getServiceName(), port);
  }

  public Style getOperationStyle(String port, String operation) {
    return super.getOperationStyle(getServiceName(), port, operation);
  }
}
