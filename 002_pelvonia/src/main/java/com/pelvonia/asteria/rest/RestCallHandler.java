/*
 * Sends client calls to a remote REST server over HTTP and turns the replies into typed results.
 * Both public sendCall overloads copy their parameters into a list and pass them to a private
 * sendCall, which goes through sendRequest. In sendRequest the call type picks the HTTP verb and
 * where parameters go: the query string for GET and DELETE, a serialized body otherwise. The
 * context type picks the URL segment and the serializer. Configuration setters only store fields;
 * sendRequest copies credentials, proxy and timeout into the HTTP client under the client's lock
 * just before executing. download and upload reuse sendRequest, using the file name as extra path
 * segments and raw bytes instead of JSON.
 */
package com.pelvonia.asteria.rest;

import com.pelvonia.asteria.communication.client.AsteriaClientCommunicationException;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.communication.client.CallHandlerInterface;
import com.pelvonia.asteria.communication.serializer.AacJsonSerializerHandler;
import com.pelvonia.asteria.communication.serializer.AscoreJsonSerializerHandler;
import com.pelvonia.asteria.communication.serializer.JsonSerializerHandler;
import com.pelvonia.asteria.communication.serializer.SchedulerJsonSerializerHandler;
import com.pelvonia.asteria.communication.serializer.SerializerHandlerInterface;
import com.pelvonia.asteria.flowengine2.client.FlowJsonSerializerHandler;
import com.pelvonia.asteria.flowmetrics.serveces.serializer.FlowMetricsJsonSerializerHandler;
import com.pelvonia.asteria.httpclient.AuthenticationInfo;
import com.pelvonia.asteria.httpclient.HttpClient;
import com.pelvonia.asteria.httpclient.HttpClientException;
import com.pelvonia.asteria.httpclient.HttpHeader;
import com.pelvonia.asteria.httpclient.HttpHeaders;
import com.pelvonia.asteria.httpclient.HttpMethod;
import com.pelvonia.asteria.httpclient.HttpRequest;
import com.pelvonia.asteria.httpclient.HttpResponse;
import com.pelvonia.asteria.util.Idn;
import com.pelvonia.asteria.util.Pair;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.network.HttpClientFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;

/**
 * REST call handler. Serialized parameters are sent as UTF-8 encoded JSON.
 */
public class RestCallHandler implements CallHandlerInterface {
  public static final String CONTENT_TYPE_JSON = "application/json";
  public static final String CONTENT_TYPE_OCTETSTREAM = "application/octet-stream";

  /**
   * Maps each CallType to its HTTP verb; sendRequest rejects any call type missing here with an
   * AsteriaClientException.
   */
  private static final Map<CallType, HttpMethod> HTTP_CALL_TYPE;
  private static final Map<ContextType, String> CONTEXT_URL_MAPPING;
  /**
   * Serializer per context, used both to encode parameters and to decode replies.
   */
  private static final Map<ContextType, SerializerHandlerInterface> CONTEXT_SERIALIZER_MAPPING;

  /**
   * The client may be shared with handlers built by the copy constructor.
   */
  protected HttpClient _httpClient;
  protected String _baseUrl;

  // configuration
  protected int _timeout = 0;
  protected String _proxyHost = null;
  /**
   * Proxy settings are applied only when _proxyHost is non-null; the port defaults to 80.
   */
  protected int _proxyPort = 80;
  protected String _proxyUsername = null;
  protected String _proxyPassword = null;
  /**
   * Basic authentication credentials; while the username is null, no credentials are written into
   * the client.
   */
  private String _httpUsername = null;
  private String _httpPassword = null;

  static {
    Map<CallType, HttpMethod> map = new HashMap<>();
    map.put(CallType.GET, HttpMethod.GET);
    map.put(CallType.PROCESS, HttpMethod.POST);
    map.put(CallType.DELETE, HttpMethod.DELETE);
    map.put(CallType.SET, HttpMethod.PUT);
    HTTP_CALL_TYPE = Collections.unmodifiableMap(map);

    Map<ContextType, String> contextUrlMapping = new HashMap<>();
    contextUrlMapping.put(ContextType.DEFAULT, "/rest/ascore");
    contextUrlMapping.put(ContextType.FLOW, "/rest/flow");
    contextUrlMapping.put(ContextType.AAC, "/rest/aac");
    contextUrlMapping.put(ContextType.SCHEDULER, "/rest/scheduler");
    contextUrlMapping.put(ContextType.FLOWSCHEDULE, "/rest/flowschedule");
    contextUrlMapping.put(ContextType.FLOWMETRICS, "/rest/flowmetrics");
    CONTEXT_URL_MAPPING = Collections.unmodifiableMap(contextUrlMapping);

    Map<ContextType, JsonSerializerHandler> contextSerializerMapping = new HashMap<>();
    contextSerializerMapping.put(ContextType.DEFAULT, new AscoreJsonSerializerHandler());
    contextSerializerMapping.put(ContextType.FLOW, new FlowJsonSerializerHandler());
    contextSerializerMapping.put(ContextType.AAC, new AacJsonSerializerHandler());
    contextSerializerMapping.put(ContextType.SCHEDULER, new SchedulerJsonSerializerHandler());
    // FLOWSCHEDULE calls go to their own URL segment but are serialized and decoded like DEFAULT
    // ones.
    contextSerializerMapping.put(ContextType.FLOWSCHEDULE, new AscoreJsonSerializerHandler());
    contextSerializerMapping.put(ContextType.FLOWMETRICS, new FlowMetricsJsonSerializerHandler());
    CONTEXT_SERIALIZER_MAPPING = Collections.unmodifiableMap(contextSerializerMapping);
  }

  public RestCallHandler(String baseUrl) {
    _httpClient = HttpClientFactory.createHttpClient(false, false);
    // clear the client proxy configuration; the proxy is set per request
    _httpClient.setProxyHost(null);
    _baseUrl = baseUrl;
  }

  /**
   * Constructor with authentication parameters
   * @param baseUrl the base url
   * @param httpUsername the http username
   * @param httpPassword the http password
   */
  public RestCallHandler(String baseUrl, String httpUsername, String httpPassword) {
    this(baseUrl);
    setHttpAuthentication(httpUsername, httpPassword);
  }

  // shares the http client and copies the call configuration
  public RestCallHandler(RestCallHandler callHandler) {
    // Only the client, base URL, timeout and proxy fields are taken over; the HTTP username and
    // password stay null until set again.
    _httpClient = callHandler._httpClient;
    _baseUrl = callHandler._baseUrl;
    _timeout = callHandler._timeout;
    // proxy
    _proxyHost = callHandler._proxyHost;
    _proxyPort = callHandler._proxyPort;
    _proxyUsername = callHandler._proxyUsername;
    _proxyPassword = callHandler._proxyPassword;
  }

  @Override
  public <T> T sendCall(ContextType contextType, String authorizationToken, String methodName, CallType callType,
      Class<T> returnType, Pair<String, Object>... params) throws AsteriaClientException, AsteriaClientCommunicationException {
    // The varargs array is copied into a list so both public overloads reach the same private
    // sendCall.
    List<Pair<String, Object>> parameters = new ArrayList<>();
    parameters.addAll(Arrays.asList(params));
    return sendCall(contextType, authorizationToken, methodName, callType, parameters, returnType);
  }

  @Override
  public <T> T sendCall(ContextType contextType, String authorizationToken, String methodName, CallType callType,
      Class<T> rawReturnType, Type[] returnParameterTypes, Pair<String, Object>... params) throws AsteriaClientException, AsteriaClientCommunicationException {
    // Builds a parameterized type from the raw class and its type arguments, e.g. List with
    // {String} for a List<String> result, so the serializer can rebuild generic results.
    Type methodReturnType = CallHandlerInterface.getType(rawReturnType, returnParameterTypes);
    List<Pair<String, Object>> parameters = new ArrayList<>();
    parameters.addAll(Arrays.asList(params));
    return sendCall(contextType, authorizationToken, methodName, callType, parameters, methodReturnType);
  }

  @Override
  public synchronized HttpClientInputStreamWrapper download(ContextType contextType, String authorizationToken, String methodName, String filename)
      throws IOException, AsteriaClientException, AsteriaClientCommunicationException {
    // The file name becomes extra path segments after the method name; the empty parameter list
    // means no query string is added.
    HttpResponse response = sendRequest(contextType, authorizationToken, String.format("/%s/%s", methodName, getEncodedFilename(filename)), CallType.GET, Collections.emptyList());

    // Any non-successful status ends the download with the status line as message; the body is not
    // checked for an error text.
    if (!response.getSuccessful()) {
      throw new AsteriaClientException(response.getStatusLine());
    }

    // The whole body is already in memory, so the returned stream reads from a byte array and
    // carries the response headers along.
    return new HttpClientInputStreamWrapper(new ByteArrayInputStream(response.getBody()), response.getHeaders());
  }

  @Override
  public synchronized void upload(ContextType contextType, String authorizationToken, String methodName, String filename, InputStream stream, int length)
      throws IOException, AsteriaClientException, AsteriaClientCommunicationException {
    try {
      // force reading from the stream to byte[]
      byte[] data = IOUtils.toByteArray(stream, length);
      // The bytes go in as the single byte[] parameter that the octet-stream branch of sendRequest
      // requires.
      List<Pair<String, Object>> parameter = new ArrayList<Pair<String, Object>>();
      parameter.add(new Pair<String, Object>("content", data));
      // SET maps to PUT, and the octet-stream content type makes the bytes the raw request body
      // instead of serialized JSON.
      HttpResponse response = sendRequest(contextType, CONTENT_TYPE_OCTETSTREAM, authorizationToken, String.format("/%s/%s", methodName, getEncodedFilename(filename)), CallType.SET, parameter);

      if (!response.getSuccessful()) {
        throw new AsteriaClientException(response.getStatusLine());
      }
    } finally {
      // The caller's stream is closed here whether reading and sending succeeded or failed.
      stream.close();
    }
  }

  public String getUrl(ContextType contextType) {
    // Same base-plus-segment URL that sendRequest builds, without method name or query.
    return String.format("%s%s", _baseUrl, CONTEXT_URL_MAPPING.get(contextType));
  }

  @Override
  public String getBaseUrl() {
    return _baseUrl;
  }

  /***
   * AUTHORIZATION
   */

  // AUTHORIZATION (BASIC)
  public void setHttpAuthentication(String username, String password) {
    // Only stored; the credentials reach the HTTP client at the next request.
    _httpUsername = username;
    _httpPassword = password;
  }

  @Override
  public void setUsername(String value) {
    _httpUsername = value;
  }

  @Override
  public String getUsername() {
    return _httpUsername;
  }

  @Override
  public void setPassword(String value) {
    _httpPassword = value;
  }

  @Override
  public String getPassword() {
    return _httpPassword;
  }

  /**
   * PROXY
   */
  @Override
  public void setProxyHost(String value) {
    _proxyHost = value;
  }

  @Override
  public String getProxyHost() {
    return _proxyHost;
  }

  @Override
  public void setProxyPort(int value) {
    _proxyPort = value;
  }

  @Override
  public int getProxyPort() {
    return _proxyPort;
  }

  @Override
  public void setProxyUsername(String value) {
    _proxyUsername = value;
  }

  @Override
  public String getProxyUsername() {
    return _proxyUsername;
  }

  @Override
  public void setProxyPassword(String value) {
    _proxyPassword = value;
  }

  @Override
  public String getProxyPassword() {
    return _proxyPassword;
  }

  @Override
  public void setTimeout(int timeout) {
    // A value of zero or less is ignored by sendRequest, which leaves the client's current timeout
    // in place.
    _timeout = timeout;
  }

  @Override
  public int getTimeout() {
    return _timeout;
  }

  private <T> T sendCall(ContextType contextType, String authorizationToken, String methodName, CallType callType,
      List<Pair<String, Object>> paramObjects, Type returnType)
      throws AsteriaClientException, AsteriaClientCommunicationException {
    HttpResponse response = sendRequest(contextType, authorizationToken, methodName, callType, paramObjects);
    // A failed status that still has a body falls through, so an error message in the reply can be
    // reported; only a failed status with an empty or missing body uses the status line.
    if (!response.getSuccessful() && (response.getBody() == null || response.getBody().length == 0)) {
      throw new AsteriaClientException(response.getStatusLine());
    }

    byte[] content = response.getBody();
    if (content == null) {
      throw new AsteriaClientException("Invalid response");
    }

    try {
      // The reply is decoded as a RestResponse whose result has the requested type, e.g.
      // RestResponse<Integer> for an Integer return type.
      RestResponse<T> parsedResponse = (RestResponse<T>) CONTEXT_SERIALIZER_MAPPING.get(contextType).deserialize(content, CallHandlerInterface.getType(RestResponse.class, returnType));
      if (parsedResponse == null) {
        throw new AsteriaClientException("Invalid response");
      }
      // A non-empty error field takes precedence over any result, even on a successful status.
      if (!StringUtil.isEmpty(parsedResponse.getError())) {
        throw new AsteriaClientException(parsedResponse.getError());
      }
      return parsedResponse.getResult();
    } catch (IllegalArgumentException | UnsupportedEncodingException e) {
      // Decoding failures surface as client exceptions, not as communication exceptions.
      throw new AsteriaClientException(e);
    }
  }

  private HttpResponse sendRequest(ContextType contextType, String authorizationToken, String methodName, CallType callType, List<Pair<String, Object>> paramObjects)
      throws AsteriaClientException, AsteriaClientCommunicationException {
    // A null content type means any body is built by the context's serializer and labelled as
    // JSON.
    return sendRequest(contextType, null, authorizationToken, methodName, callType, paramObjects);
  }

  /**
   * Synchronized on the handler as well as on the client below, so calls through one handler run
   * one at a time.
   */
  private synchronized HttpResponse sendRequest(ContextType contextType, String httpContentType, String authorizationToken, String methodName, CallType callType, List<Pair<String, Object>> paramObjects)
      throws AsteriaClientException, AsteriaClientCommunicationException {
    try {
      // depending on the call type, get the body or url encoded params
      String urlEncodedParams = "";
      byte[] body = null;
      // GET and DELETE carry parameters only in the query string and send no body; PROCESS and SET
      // carry them in the body.
      if (callType == CallType.GET || callType == CallType.DELETE) {
        urlEncodedParams = getUrlEncodedParams(contextType, paramObjects);
      } else {
        if (!StringUtil.isEmpty(httpContentType) && httpContentType.equalsIgnoreCase(CONTENT_TYPE_OCTETSTREAM)) {
          // The octet-stream case needs exactly one parameter whose value is a byte[]; its name is
          // ignored.
          if (paramObjects == null || paramObjects.size() != 1 || !(paramObjects.get(0).second instanceof byte[])) {
            throw new AsteriaClientException(String.format("Only one parameter of type byte[] supported for content type %s", CONTENT_TYPE_OCTETSTREAM));
          }
          body = (byte[]) paramObjects.get(0).second;
        } else {
          body = getSerializedParameters(contextType, paramObjects);
        }
      }

      // get the HTTP method type
      HttpMethod httpMethod = HTTP_CALL_TYPE.get(callType);
      if (httpMethod == null) {
        throw new AsteriaClientException(String.format("Call type %s not supported.", callType));
      }

      // send the request
      String contextUrl = CONTEXT_URL_MAPPING.get(contextType);
      HttpRequest request;
      request = new HttpRequest(httpMethod, Idn.getURL(String.format("%s%s/%s%s", _baseUrl, contextUrl, methodName, urlEncodedParams)));
      HttpHeaders headers = new HttpHeaders();
      // add authentication header if a token is present
      if (!StringUtil.isEmpty(authorizationToken)) {
        headers.addHeader(new HttpHeader("Authorization", String.format("Bearer %s", authorizationToken)));
      }
      // Asks the server to close the connection after each response.
      headers.addHeader(new HttpHeader("Connection", "close"));
      // The body is attached only for POST and PUT, that is, for PROCESS and SET calls.
      if (body != null && (httpMethod.equals(HttpMethod.POST) || httpMethod.equals(HttpMethod.PUT))) {
        String contentType = null;
        if (StringUtil.isEmpty(httpContentType)) {
          // Without an explicit content type only JSON serializers are accepted; any other
          // serializer type ends the call with an exception before anything is sent.
          if (CONTEXT_SERIALIZER_MAPPING.get(contextType).getSerializerType() == SerializerHandlerInterface.SERIALIZER_TYPE.JSON) {
            contentType = CONTENT_TYPE_JSON;
            headers.addHeader(new HttpHeader("Content-Type", String.format("%s; charset=UTF-8", contentType)));
          } else {
            throw new AsteriaClientException("unknown serializer tpye");
          }
        }
        else {
          // An explicit content type, such as octet-stream from upload, is sent as given, without
          // a charset.
          headers.addHeader(new HttpHeader("Content-Type", httpContentType));
        }
        request.setBody(body);
      }
      request.appendHeaders(headers);

      // disable retry
      request.setApacheRetryCount(0);

      synchronized (_httpClient) {
      // set httpAuthentication config
      if (_httpUsername != null) {
        // Credentials, proxy and timeout are written into the client before each execute. Because
        // this block holds the client's lock, these settings and the request are applied together
        // for every handler sharing the client.
        _httpClient.setAuthenticationInfo(null, new AuthenticationInfo(_httpUsername, _httpPassword));
      }
      // set proxy config
      if (_proxyHost != null) {
        // Proxy host and port are written only when a host is set; proxy credentials additionally
        // need a proxy username.
        _httpClient.setProxyHost(_proxyHost);
        _httpClient.setProxyPort(_proxyPort);
        if (_proxyUsername != null) {
          _httpClient.setProxyAuthenticationInfo(null, new AuthenticationInfo(_proxyUsername, _proxyPassword));
        }
      }
      if (_timeout > 0) {
        _httpClient.setTimeout(_timeout);
      }

      return _httpClient.execute(request);
      }
    } catch (IOException | HttpClientException e) {
      // I/O and HTTP client failures become communication exceptions, kept apart from
      // AsteriaClientException for status, reply and argument errors.
      throw new AsteriaClientCommunicationException(e);
    }
  }

  private byte[] getSerializedParameters(ContextType contextType, List<Pair<String, Object>> params) throws UnsupportedEncodingException {
    // A null list gives a null body, so no body and no Content-Type header are sent.
    if (params == null) {
      return null;
    }
    // create a map of paramaters
    Map<String, Object> javaParams = new HashMap<>();
    // Parameters become one map serialized as a whole; a repeated name keeps its last value.
    for (Pair<String, Object> param : params) {
      javaParams.put(param.first, param.second);
    }

    return CONTEXT_SERIALIZER_MAPPING.get(contextType).serialize(javaParams);
  }

  /**
   * URL-encodes (utf-8) each path segment of the file name separately so that the '/' separators are kept.
   * Backslashes are also treated as separators and become '/'.
   */
  private static String getEncodedFilename(String filename) throws IOException {

    // Twice the length leaves room for growth from percent-encoding.
    StringBuilder buf = new StringBuilder(filename.length() * 2);

    // Both '\' and '/' separate segments; leading, trailing or repeated separators yield no empty
    // segments, e.g. "\docs\a b.txt" becomes "docs/a+b.txt".
    StringTokenizer st = new StringTokenizer(filename, "\\/");
    while (st.hasMoreTokens()) {
      buf.append(URLEncoder.encode(st.nextToken(), "utf-8"));
      if (st.hasMoreTokens()) {
        buf.append('/');
      }
    }

    return buf.toString();
  }

  private String getUrlEncodedParams(ContextType contextType, List<Pair<String, Object>> params)
      throws UnsupportedEncodingException {
    // A null or empty list gives an empty string, so the URL ends at the method name.
    if (params == null || params.size() == 0) {
      return "";
    }
    else {
      List<String> encodedParamList = new ArrayList<>();
      for (Pair<String, Object> pair : params) {
        // Each value is serialized on its own by the context's serializer, so the string a b
        // becomes the JSON text "a b" with quotes before URL-encoding.
        String jsonString = new String(CONTEXT_SERIALIZER_MAPPING.get(contextType).serialize(pair.second), "UTF-8");
        // Both name and JSON value are URL-encoded, e.g. ("name", "a b") gives name=%22a+b%22.
        encodedParamList.add(String.format("%s=%s", URLEncoder.encode(pair.first, "UTF-8"), URLEncoder.encode(jsonString, "UTF-8")));
      }
      // Pairs are joined with '&' in list order after a leading '?'.
      return String.format("?%s", String.join("&", encodedParamList));
    }
  }

}
