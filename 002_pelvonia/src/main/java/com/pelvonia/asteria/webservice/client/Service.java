/*
 * A client service that remembers, per thread, the last Call it created, exposes the sendMultiRefs
 * engine option, and supplies an engine subclass that can mark each invocation for a no-op
 * handler. createCall stores the new Call in a static ThreadLocal, so getCall returns the most
 * recent Call made by the current thread through any Service instance, or null if there is none.
 * The no-op flag is read on every invoke.
 */
package com.pelvonia.asteria.webservice.client;

import java.io.InputStream;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.EngineConfiguration;
import org.apache.axis.MessageContext;
import org.apache.axis.client.AxisClient;
import org.apache.axis.wsdl.gen.Parser;

/**
 * basic Service Provider
 */
public class Service extends org.apache.axis.client.Service {
  /**
   * Static, so shared by all Service instances; it keeps the thread's last Call reachable until
   * that thread creates another.
   */
  private static ThreadLocal previousCall = new ThreadLocal();

  private boolean _bNoop = false;

  public Service() {
    super();
  }

  public Service(QName serviceName) {
    super(serviceName);
  }

  public Service(EngineConfiguration config) {
    super(config);
  }

  public Service(URL wsdlDoc, QName serviceName) throws ServiceException {
    super(wsdlDoc, serviceName);
  }

  public Service(Parser parser, QName serviceName) throws ServiceException {
    super(parser, serviceName);
  }

  public Service(String wsdlLocation, QName serviceName)
                                 throws ServiceException {
    super(wsdlLocation, serviceName);
  }


  public void setNoop(boolean v) {
    _bNoop = v;
  }
  
  public boolean isNoop() {
    return _bNoop;
  }


  public Service(InputStream wsdlInputStream,
                 QName serviceName) throws ServiceException {
    super(wsdlInputStream, serviceName);
  }

  /**
   * Creates and returns default call object.
   *
   * @return default call object
   * @throws javax.xml.rpc.ServiceException
   */
  public javax.xml.rpc.Call createCall()
                                throws ServiceException {
    Call call = new Call(this);
    previousCall.set(call);
    return call;
  }

  /**
   * Obtains default call object most recently created by the
   * current thread.
   *  @returns the call object most recently created in this thread, or null
   */
  public org.apache.axis.client.Call getCall() throws ServiceException {
    Call call = (Call) previousCall.get();
    return call;
  }


  public boolean getDoMultiRefs() {
    Boolean b = (Boolean) getEngine().getOption("sendMultiRefs");
    return (b == null) ? false : b.booleanValue();
  }

  public void setDoMultiRefs(boolean b) {
    // The boolean is autoboxed to a Boolean, matching the cast in getDoMultiRefs.
    getEngine().setOption("sendMultiRefs", b);
  }
  
  protected AxisClient getAxisClient() {
    // Overrides the Axis hook that creates the client engine; returning AxisClientEx is what lets
    // Call cast getEngine() to it.
    return new AxisClientEx(getEngineConfiguration());
  }
  
  /**
   * A non-static inner class, so each engine reads the _bNoop field of the Service that created
   * it.
   */
  class AxisClientEx extends AxisClient {
    public AxisClientEx(EngineConfiguration config) {
      super(config);
    }

    public void invoke(MessageContext msgContext) throws AxisFault {
      if (_bNoop)
        msgContext.setProperty("engine.handler", "NOOP_HANDLER");
      
      super.invoke(msgContext);
    }
    
    public MessageContext _getCurrentMessageContext() {
      return getCurrentMessageContext();
    }
    
    public void _setCurrentMessageContext(MessageContext context) {
      setCurrentMessageContext(context);
    }
  }
}
