package com.pelvonia.asteria.flowengine2.thinclient;

import com.pelvonia.asteria.flowengine2.thinclient.util.Encrypt;
import com.pelvonia.asteria.flowengine2.thinclient.util.HttpClient;
import com.pelvonia.asteria.flowengine2.thinclient.util.HttpException;
import com.pelvonia.asteria.flowengine2.thinclient.util.XMLSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Client of the flow RPC servlet (/flow-rpc). Login keeps the session id the server returns;
 * execute and logout send it in the Session element of each request.
 */
public class FlowExecuteClient
{
    private static final String CONTENT_TYPE = "text/xml; charset=utf-8";

    private final URL _url;
    private final HttpClient _client = new HttpClient();
    private String _sessionId = null;
    private long _lifetime = 30 * 60;

    /**
     * @param url the servlet URL, for example "http://localhost:21381/flow-rpc"
     * @throws MalformedURLException if the URL cannot be parsed
     */
    public FlowExecuteClient(String url) throws MalformedURLException
    {
        _url = new URL(url);
    }

    public HttpClient getHttpClient()
    {
        return _client;
    }

    /**
     * Lifetime in seconds asked for the login session (default 1800).
     */
    public void setLifetime(long lifetime)
    {
        _lifetime = lifetime;
    }

    public String getSessionId()
    {
        return _sessionId;
    }

    /**
     * Logs in. The password is sent encrypted. A user name without a leading slash gets one, as in
     * FlowRequest.
     */
    public void login(String username, String password) throws FlowClientException
    {
        Element method = RequestUtil.createRequestElement("Login");
        if (username.length() > 0 && username.charAt(0) != '/')
            username = "/" + username;
        RequestUtil.setStringParameter(method, "UserName", username);
        RequestUtil.setStringParameter(method, "Password",
            Encrypt.encrypt(password == null ? "" : password));
        RequestUtil.getChildNS(method, RequestUtil.RPC_NSURI, "Password").setAttribute("encoding", "encrypt");
        RequestUtil.setLongParameter(method, "Lifetime", _lifetime);

        Element res = call(method);
        String sessionId = RequestUtil.getRPCParameter(res, RequestUtil.RPC_NSURI, "return");
        if (sessionId == null || sessionId.length() == 0)
            throw new FlowClientException("Login failed: no session returned");
        _sessionId = sessionId;
    }

    /**
     * Runs the flow synchronously and returns the engine's answer.
     */
    public FlowResponse execute(FlowRequest request) throws FlowClientException
    {
        Element method = RequestUtil.createRequestElement("Execute");
        setSession(method);
        request.buildElement(method);
        Element res = call(method);
        try {
            return new FlowResponse(res);
        } catch (IllegalStateException e) {
            throw new FlowClientException("Invalid response from server");
        }
    }

    /**
     * Ends the login session. Does nothing when not logged in, so it may be called more than once.
     */
    public void logout() throws FlowClientException
    {
        if (_sessionId == null)
            return;
        Element method = RequestUtil.createRequestElement("Logout");
        setSession(method);
        _sessionId = null;
        call(method);
    }

    private void setSession(Element method) throws FlowClientException
    {
        if (_sessionId == null)
            throw new FlowClientException("Not logged in");
        RequestUtil.setStringParameter(method, "Session", _sessionId);
    }

    /**
     * Posts the request and returns the method response element. A SOAP fault becomes a
     * FlowClientException with the fault's error code.
     */
    private Element call(Element method) throws FlowClientException
    {
        byte[] content;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            XMLSerializer serializer = new XMLSerializer(bos);
            serializer.serialize(method.getOwnerDocument());
            serializer.close();
            content = bos.toByteArray();
        } catch (IOException e) {
            throw new FlowClientException(e);
        }

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", CONTENT_TYPE);
        headers.put("SOAPAction", "\"\"");

        Document doc;
        try {
            byte[] body = _client.post(_url, headers, content);
            if (body == null || body.length == 0)
                throw new FlowClientException("No response: " + _client.getStatusLine());
            try {
                doc = RequestUtil.parse(new InputSource(new ByteArrayInputStream(body)));
            } catch (SAXException e) {
                throw new FlowClientException("Invalid response: " + _client.getStatusLine());
            }
        } catch (IOException | HttpException e) {
            throw new FlowClientException(e);
        }

        Element res = RequestUtil.getRPCElement(doc);
        if (res == null)
            throw new FlowClientException("Invalid response: " + _client.getStatusLine());
        if (RequestUtil.isQName(res, RequestUtil.SOAP_NSURI, "Fault")) {
            String message = null;
            String code = null;
            Element fs = RequestUtil.getChildNS(res, null, "faultstring");
            if (fs != null)
                message = RequestUtil.getChildText(fs);
            Element detail = RequestUtil.getChildNS(res, null, "detail");
            if (detail != null)
                code = RequestUtil.getRPCParameter(detail, null, "code");
            throw new FlowClientException(message != null ? message : _client.getStatusLine(), code);
        }
        return res;
    }
}
