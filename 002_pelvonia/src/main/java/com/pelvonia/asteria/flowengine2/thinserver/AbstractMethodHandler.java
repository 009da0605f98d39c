/*
 * Base SAX handler for RPC method calls that gathers the text of each element in the rpc namespace
 * into a map keyed by local name, which subclasses read through getParam before building their
 * result in execute. A single buffer is shared by all elements and is emptied at each
 * rpc-namespace start and end. It also fetches a login session by id, logging and throwing when
 * none exists.
 */
package com.pelvonia.asteria.flowengine2.thinserver;

import com.pelvonia.asteria.communication.CommunicationException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowengine2.session.FlowSessionManager;
import com.pelvonia.asteria.log.LogException;
import com.pelvonia.asteria.log.Logger;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class AbstractMethodHandler extends DefaultHandler implements
    MethodHandler
{
  static final Logger log;

  static
  {
    Logger l = null;

    try
    {
      l = new Logger("com.pelvonia.asteria.Communication", "assession");
    }
    catch (LogException e)
    {
      e.printStackTrace();
    }

    // When the logger cannot be built, the stack trace is printed and log is left null.
    log = l;
  }

  protected StringBuilder _buf = new StringBuilder();

  protected Map<String, String> _map = new HashMap<String, String>();

  protected Attributes _attrs = null;

  @Override
  public void startElement(String namespaceURI, String localName,
      String qName, Attributes atts)
      throws SAXException
  {
    if ("http://www.pelvonia.com/asteria/flowengine/rpc".equals(namespaceURI) == true)
    {
      _buf.setLength(0);
    }

    _attrs = atts;
  }

  @Override
  public void characters(char[] ch, int start, int length)
      throws SAXException
  {
    // Text of elements outside the namespace is appended too, so <rpc:a>x<o>y</o>z</rpc:a> stores
    // a as "xyz".
    _buf.append(ch, start, length);
  }

  @Override
  public void endElement(String namespaceURI, String localName, String qName)
      throws SAXException
  {
    if ("http://www.pelvonia.com/asteria/flowengine/rpc".equals(namespaceURI) == true)
    {
      // A repeated local name overwrites the earlier value, and the text an outer element had
      // before a nested rpc element is lost.
      _map.put(localName, _buf.toString());
      _buf.setLength(0);
    }
  }

  protected String getParam(String name)
  {
    return _map.get(name);
  }

  @Override
  public abstract Document execute(String reqMsg) throws Exception;

  protected FlowSession getLoginSession(String loginid)
      throws CommunicationException
  {
    FlowSessionManager sm = FlowEngine.getSessionManager();
    FlowSession loginSession = (FlowSession) sm.getSession(loginid);

    if (loginSession == null)
    {
      String msg = log.getFormatString(2203, loginid);
      log.error(2203, loginid);
      throw new CommunicationException(msg);
    }

    // The session is reset only once it is found.
    sm.resetSession(loginid);
    return loginSession;
  }
}
