/*
 * An Axis call that keeps its proxy choice in thread-local state in the package's SocketFactory.
 * It reaches options and the current message context through its owning Service and that Service's
 * engine. Every constructor clears the proxy flag for the current thread, and the URL constructors
 * create a fresh Service. HTTP and HTTPS, in any letter case, get a new HTTPTransport.
 */
package com.pelvonia.asteria.webservice.client;

import com.pelvonia.asteria.webservice.net.SocketFactory;
import org.apache.axis.transport.http.HTTPTransport;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.axis.MessageContext;
import org.apache.axis.client.Transport;

public class Call
    extends org.apache.axis.client.Call {

  /**
   * Constructor for Call.
   * @param service
   */
  public Call(Service service) {
    super(service);
    // The flag belongs to the thread, not the call, so constructing a Call resets it for
    // everything later sent on that thread.
    SocketFactory.setUseProxyInThread(false);
  }

  /**
   * Constructor for Call.
   * @param url
   */
  public Call(String url)
      throws MalformedURLException {
    this(new Service());
    setTargetEndpointAddress(new URL(url));
  }

  /**
   * Constructor for Call.
   * @param url
   */
  public Call(URL url) {
    this(new Service());
    setTargetEndpointAddress(url);
  }

  public boolean isUseProxy() {
    return SocketFactory.isUseProxyInThread();
  }

  public void setUseProxy(boolean value) {
    SocketFactory.setUseProxyInThread(value);
  }

  public boolean getDoMultiRefs() {
    Service s = (Service)getService();
    return s.getDoMultiRefs();
  }

  public void setDoMultiRefs(boolean b) {
    Service s = (Service)getService();
    s.setDoMultiRefs(b);
  }

  public MessageContext getCurrentMessageContext() {
    // These casts hold only when the service is this package's Service and its engine is the
    // AxisClientEx returned by getAxisClient.
    Service.AxisClientEx engine = (Service.AxisClientEx)(((Service)getService()).getEngine());
    return engine._getCurrentMessageContext();
  }

  public void setCurrentMessageContext(MessageContext context) {
    Service.AxisClientEx engine = (Service.AxisClientEx)(((Service)getService()).getEngine());
    engine._setCurrentMessageContext(context);
  }

  public Transport getTransportForProtocol(String protocol) {
    if ("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol))
      return new HTTPTransport();
    else
      return super.getTransportForProtocol(protocol); 
  }
}
