/*
 * Loads a WSDL document through the Axis WSDL parser and navigates from a service name to its
 * port, binding, port type and operation. It also classifies a port's binding and resolves an
 * operation's SOAP style. Each constructor ends up holding a parser and the definition that parser
 * read, and every later method reads that definition. The lookups chain from port type to binding
 * to port to service, and each step returns null as soon as a link is missing. Service names are
 * looked up only in the definition's target namespace.
 */
package com.pelvonia.asteria.webservice.wsdl;

import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.webservice.AsteriaServiceException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Operation;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.extensions.http.HTTPBinding;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Service;
import org.apache.axis.constants.Style;
import org.apache.axis.wsdl.gen.Parser;
import org.apache.axis.wsdl.symbolTable.SymbolTable;
import org.w3c.dom.Document;

public class WSDLWrapper
{
  /**
   * These are bit values, so callers can OR them into the mask taken by getPortNames(service,
   * bindType); getBindingType returns one of them.
   */
  public static final int BIND_UNKNOWN = 0;
  public static final int BIND_SOAP = 1;
  public static final int BIND_HTTP_GET = 2;
  public static final int BIND_HTTP_POST = 4;

  private Parser _parser;
  private Definition _definition;

  public WSDLWrapper(File f) throws ServiceException, IOException
  {
    this(f.toURI().toURL());
  }

  public WSDLWrapper(URL url) throws ServiceException, IOException
  {
    _parser = new Parser();
    // The parser timeout is 180000 milliseconds, which is three minutes.
    _parser.setTimeout(180000);
    try
    {
      _parser.run(url.toString());
      _definition = _parser.getCurrentDefinition();
    }
    catch (ServiceException e)
    {
      throw e;
    }
    catch (IOException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new AsteriaServiceException(e);
    }
  }

  public WSDLWrapper(Service service)
  {
    // Reuses the parser the Axis client Service already holds, so the WSDL is not parsed again.
    this(service.getWSDLParser());
  }

  public WSDLWrapper(Parser parser)
  {
    _parser = parser;
    _definition = parser.getCurrentDefinition();
  }

  public WSDLWrapper(Document doc) throws ServiceException, IOException
  {
    this(null, doc);
  }

  public WSDLWrapper(String context, Document doc) throws ServiceException, IOException
  {
    _parser = new Parser();
    _parser.setTimeout(180000);
    try
    {
      // The Document and InputStream constructors pass null as the context.
      _parser.run(context, doc);
      _definition = _parser.getCurrentDefinition();
    }
    catch (IOException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new AsteriaServiceException(e);
    }
  }

  private static Document getDocument(InputStream is) throws IOException, ServiceException
  {
    try
    {
      // DOMUtil parse errors (ProcessorException) are wrapped, while IOExceptions pass through
      // unchanged.
      return DOMUtil.newInstance().parse(is);
    }
    catch (ProcessorException e)
    {
      throw new AsteriaServiceException(e);
    }
  }

  public WSDLWrapper(InputStream is) throws ServiceException, IOException
  {
    this(null, is);
  }

  public WSDLWrapper(String context, InputStream is) throws ServiceException, IOException
  {
    this(context, getDocument(is));
  }

  public Definition getDefinition()
  {
    return _definition;
  }

  protected Parser getParser()
  {
    return _parser;
  }

  public SymbolTable getSymbolTable()
  {
    return _parser.getSymbolTable();
  }

  public String getTargetNamespace()
  {
    return _definition.getTargetNamespace();
  }

  public List getServiceNames()
  {
    Map map = _definition.getServices();
    // Only local parts are returned, so two services that differ only by namespace show up as
    // duplicate entries.
    List ret = new ArrayList(map.size());
    for (Iterator it = map.keySet().iterator(); it.hasNext();)
    {
      QName qname = (QName) it.next();
      ret.add(qname.getLocalPart());
    }
    return ret;
  }

  public javax.wsdl.Service getService(String service)
  {
    // The name is always paired with the target namespace, so a service declared in any other
    // namespace yields null.
    return _definition.getService(new QName(getTargetNamespace(), service));
  }

  public List getPortNames(String service)
  {
    List ret = new ArrayList();
    javax.wsdl.Service s = getService(service);

    if (s != null)
    {
      // The port map's keys are the port names; an unknown service gives an empty list.
      ret.addAll(s.getPorts().keySet());
    }

    return ret;
  }

  public List getPortNames(String service, int bindType)
  {
    List list = getPortNames(service);
    List ret = new ArrayList(list.size());

    for (int i = 0; i < list.size(); i++)
    {
      String port = (String) list.get(i);
      int type = getBindingType(service, port);
      // Example: the mask BIND_HTTP_GET | BIND_HTTP_POST (6) keeps GET and POST ports and drops
      // SOAP (1) ports. Ports of type BIND_UNKNOWN (0) never match any mask.
      if ((bindType & type) != 0)
        ret.add(port);
    }

    return ret;
  }

  public Port getPort(String service, String port)
  {
    javax.wsdl.Service s = getService(service);
    return (s == null) ? null : s.getPort(port);
  }

  public Binding getBinding(String service, String port)
  {
    Port p = getPort(service, port);
    return (p == null) ? null : p.getBinding();
  }

  public PortType getPortType(String service, String port)
  {
    Binding b = getBinding(service, port);
    return (b == null) ? null : b.getPortType();
  }

  public List getOperationNames(String service, String port)
  {
    List ret = new ArrayList();
    PortType p = getPortType(service, port);

    if (p != null)
    {
      List operations = p.getOperations();
      if (operations != null)
      {
        for (int i = 0; i < operations.size(); i++)
        {
          Operation op = (Operation) operations.get(i);
          ret.add(op.getName());
        }
      }
    }

    return ret;
  }

  public Operation getOperation(String service, String port, String operation)
  {
    PortType p = getPortType(service, port);
    // Passing null input and output names selects the operation by its name alone.
    return (p == null) ? null : p.getOperation(operation, null, null);
  }

  public BindingOperation getBindingOperation(String service, String port, String operation)
  {
    Binding b = getBinding(service, port);
    return (b == null) ? null : b.getBindingOperation(operation, null, null);
  }

  /**
   * The first SOAPBinding, or the first HTTPBinding whose verb is GET or POST in any case, decides
   * the type. An HTTPBinding with a missing or different verb is skipped and the scan continues.
   */
  public int getBindingType(String service, String port)
  {
    Binding binding = getBinding(service, port);
    if (binding == null)
      return BIND_UNKNOWN;

    List list = binding.getExtensibilityElements();
    if (list != null)
      for (int i = 0; i < list.size(); i++)
      {
        Object obj = list.get(i);
        if (obj instanceof SOAPBinding)
        {
          return BIND_SOAP;
        }
        else
        if (obj instanceof HTTPBinding)
        {
          String verb = ((HTTPBinding) obj).getVerb();
          if ((verb != null) && verb.equalsIgnoreCase("GET"))
            return BIND_HTTP_GET;
          if ((verb != null) && verb.equalsIgnoreCase("POST"))
            return BIND_HTTP_POST;
        }
      }

    return BIND_UNKNOWN;
  }

  public Style getOperationStyle(String service, String port, String operation)
  {
    Binding binding = getBinding(service, port);
    if (binding == null)
      return null;

    // The binding-level SOAP style is the default, and an operation-level SOAP style overrides it.
    Style ret = null;

    List list = binding.getExtensibilityElements();
    if (list != null)
    {
      for (int i = 0; i < list.size(); i++)
      {
        Object obj = list.get(i);
        if (obj instanceof SOAPBinding)
        {
          // A missing or unrecognised binding style falls back to DOCUMENT. The loop does not stop
          // early, so if there are several SOAPBinding elements, the last one wins.
          ret = Style.getStyle(((SOAPBinding) obj).getStyle(), Style.DOCUMENT);
        }
      }
    }

    BindingOperation bop = binding.getBindingOperation(operation, null, null);
    // An unknown operation returns null even when the binding's style is known.
    if (bop == null)
      return null;

    list = bop.getExtensibilityElements();
    if (list != null)
    {
      for (int i = 0; i < list.size(); i++)
      {
        Object obj = list.get(i);
        if (obj instanceof SOAPOperation)
        {
          // When the binding has no SOAPBinding, the fallback ret is still null, so HTTP bindings
          // resolve to null.
          ret = Style.getStyle(((SOAPOperation) obj).getStyle(), ret);
        }
      }
    }

    return ret;
  }
}
