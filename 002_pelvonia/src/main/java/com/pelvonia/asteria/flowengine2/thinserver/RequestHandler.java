/*
 * Parses a SOAP request with SAX through a small state machine that follows the nesting from
 * Envelope to Body, then the method element, then its parameters. The first element in the RPC
 * namespace inside Body names the method. Its local name picks a handler class from METHOD_MAP,
 * and a new instance of that class receives every parameter element, its text and prefix mappings
 * as they stream in. A Session child of the method element is read here instead and kept as the
 * session id. After parsing, callers read the method name, session id and handler through the
 * getters.
 */
package com.pelvonia.asteria.flowengine2.thinserver;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RequestHandler extends DefaultHandler
{

    public static final String SOAP_NSURI = "http://schemas.xmlsoap.org/soap/envelope/";

    public static final String RPC_NSURI = "http://www.pelvonia.com/asteria/flowengine/rpc";

    public static final String RESPONSE_PREFIX = "flow";

    private static final int STATE_NONE = 0;

    private static final int STATE_SOAP_ENVELOPE = 1;

    private static final int STATE_SOAP_BODY = 2;

    private static final int STATE_METHOD = 3;

    private static final int STATE_PARAM = 4;

    /**
     * Maps the local name of the method element, matched case-sensitively, to its handler class; a
     * name not listed here leaves no handler.
     */
    private static final Map<String, Class<? extends MethodHandler>> METHOD_MAP;
    static {
        METHOD_MAP = new HashMap<String, Class<? extends MethodHandler>>();
        METHOD_MAP.put("Login", LoginMethod.class);
        METHOD_MAP.put("Logout", LogoutMethod.class);
        METHOD_MAP.put("Post", FlowPostMethod.class);
        METHOD_MAP.put("Execute", FlowExecuteMethod.class);
        METHOD_MAP.put("GetProjectList", GetProjectListMethod.class);
        METHOD_MAP.put("GetFlowList", GetFlowListMethod.class);
        METHOD_MAP.put("GetFlowInfo", GetFlowInfoMethod.class);
        METHOD_MAP.put("GetProjectDocument", GetProjectDocumentMethod.class);
        METHOD_MAP.put("ReRun", FlowReRunMethod.class);
        METHOD_MAP.put("GetRequestList", GetRequestListMethod.class);
        METHOD_MAP.put("GetWorkerList", GetWorkerListMethod.class);
        METHOD_MAP.put("ShowRequest", ShowRequestMethod.class);
        METHOD_MAP.put("KillRequest", KillRequestMethod.class);
        METHOD_MAP.put("GetRequestWithCheckPoint", GetRequestWithCheckPointMethod.class);
        METHOD_MAP.put("GetServerList", GetServerListMethod.class);
        METHOD_MAP.put("RegisterProject", RegisterProjectMethod.class);
        METHOD_MAP.put("UnregisterProject", UnregisterProjectMethod.class);
        METHOD_MAP.put("GetTriggerList", GetTriggerListMethod.class);
        METHOD_MAP.put("RegisterTrigger", RegisterTriggerMethod.class);
        METHOD_MAP.put("UnregisterTrigger", UnregisterTriggerMethod.class);
        METHOD_MAP.put("UpdateTrigger", UpdateTriggerMethod.class);
    }

    /**
     * Text of the Session element; stays null when the request has none.
     */
    private String _sessionId = null;

    private String _methodName = null;

    /**
     * Depth of the current element: 1 for Envelope, 2 for Body, 3 for the method element, 4 for
     * Session and top-level parameters. endElement checks it before decrementing, so each check
     * compares against the closing element's own depth.
     */
    private int _elementDepth = 0;

    /**
     * Collects character data outside parameters; it is cleared when Session starts, so at
     * Session's end it holds just that element's text.
     */
    private StringBuilder _buf = new StringBuilder();

    /**
     * Stays null when the method name is unlisted or the handler could not be built; parameters
     * are then ignored.
     */
    private MethodHandler _methodHandler = null;

    /**
     * Moves NONE, ENVELOPE, BODY, METHOD, PARAM on the way in and back on the matching end tags.
     */
    private int _state = STATE_NONE;

    public RequestHandler()
    {

    }


    public String getSessionId()
    {
        return _sessionId;
    }


    public String getMethodName()
    {
        return _methodName;
    }


    public MethodHandler getMethodHandler()
    {
        return _methodHandler;
    }


    /**
     * Builds a fresh handler through the no-argument constructor, so no state carries over between
     * requests. Returns null for an unlisted name, and also when construction throws, after
     * printing the stack trace.
     */
    private static MethodHandler getMethodHandler(String name)
    {
        Class<? extends MethodHandler> clazz = METHOD_MAP.get(name);
        if (clazz == null) return null;
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException
                | InvocationTargetException | SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
            throws SAXException
    {
        // Counted before the switch, so every element, including ones ignored in the current
        // state, moves the depth.
        ++_elementDepth;
        switch (_state)
        {
        case STATE_NONE:
            if (SOAP_NSURI.equals(namespaceURI) && localName.equals("Envelope"))
            {
                _state = STATE_SOAP_ENVELOPE;
                //soap:Envelope
            }
            break;
        case STATE_SOAP_ENVELOPE:
            if (SOAP_NSURI.equals(namespaceURI) && localName.equals("Body"))
            {
                _state = STATE_SOAP_BODY;
                //　soap:Body
            }
            break;
        // Any element of the RPC namespace here becomes the method, whatever its name; elements of
        // other namespaces are passed over without a state change.
        case STATE_SOAP_BODY:
            if (RPC_NSURI.equals(namespaceURI))
            {
                _state = STATE_METHOD;
                //method
                _methodName = localName;
                _methodHandler = getMethodHandler(_methodName);
            }
            break;
        // Session is handled here and never reaches the method handler. Any other child starts a
        // parameter when a handler exists. For example, with Session then Project under Execute,
        // Project moves METHOD to PARAM and its start tag, text and end tag go to the handler.
        case STATE_METHOD:
            //session
            if (RPC_NSURI.equals(namespaceURI) && localName.equals("Session"))
            {
                _buf.setLength(0);
            }
            else if (_methodHandler != null)
            {
                _state = STATE_PARAM;
                _methodHandler.startElement(namespaceURI, localName, qName, atts);
            }
            break;
        case STATE_PARAM:
            // Every descendant of a parameter is forwarded, whatever its namespace.
            _methodHandler.startElement(namespaceURI, localName, qName, atts);
            break;
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException
    {
        switch (_state)
        {
        case STATE_SOAP_ENVELOPE:
            if (SOAP_NSURI.equals(namespaceURI) && localName.equals("Envelope") && _elementDepth == 1)
            {
                _state = STATE_NONE;
            }
            break;
        case STATE_SOAP_BODY:
            if (SOAP_NSURI.equals(namespaceURI) && localName.equals("Body") && _elementDepth == 2)
            {
                _state = STATE_SOAP_ENVELOPE;
            }
            break;
        case STATE_METHOD:
            if (RPC_NSURI.equals(namespaceURI))
            {
                // Only depth 3 ends the method element and only depth 4 ends Session, so a
                // same-named element deeper down does not end them.
                if (localName.equals(_methodName) && _elementDepth == 3)
                {
                    _state = STATE_SOAP_BODY;
                }
                else if (localName.equals("Session") && _elementDepth == 4)
                {
                    _sessionId = _buf.toString();
                }
            }
            break;
        case STATE_PARAM:
            _methodHandler.endElement(namespaceURI, localName, qName);

            // Returns to METHOD only when the top-level parameter at depth 4 closes, after the
            // handler has seen its end tag; nested end tags keep the PARAM state.
            if (_elementDepth == 4) _state = STATE_METHOD;
            break;
        }
        --_elementDepth;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        // Text outside a parameter, including whitespace between elements, goes into _buf; only
        // the reset at Session's start keeps that text out of the session id.
        if (_state == STATE_PARAM)
        {
            _methodHandler.characters(ch, start, length);
        }
        else
        {
            _buf.append(ch, start, length);
        }
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException
    {
        // Forwarded only once the method element has produced a handler. SAX reports a mapping
        // before the startElement of the element that declares it, so mappings declared on the
        // Envelope, Body or method element itself do not reach the handler.
        if (_methodHandler != null)
        {
            _methodHandler.startPrefixMapping(prefix, uri);
        }
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException
    {
        if (_methodHandler != null)
        {
            _methodHandler.endPrefixMapping(prefix);
        }
    }
}
