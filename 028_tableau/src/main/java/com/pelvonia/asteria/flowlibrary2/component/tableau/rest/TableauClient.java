/*
 * Sends REST calls to the server described by a connection entry. invoke builds the URL from the
 * base URL, the API version and the path given by a TableauMethod. It adds headers and, for POST,
 * PUT and DELETE, a serialized body, then runs the request on a newly created HttpClient. A
 * response with status 400 or higher becomes a TableauApiException; any other status is wrapped in
 * a TableauResponse. The token passed to setToken is kept on the instance and sent with every
 * later non-multipart call.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau.rest;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.component.tableau.connection.TableauConnectionEntry;
import com.pelvonia.asteria.flowlibrary2.component.tableau.rest.json.ErrorInfo;
import com.pelvonia.asteria.httpclient.HttpClient;
import com.pelvonia.asteria.httpclient.HttpException;
import com.pelvonia.asteria.httpclient.HttpHeader;
import com.pelvonia.asteria.httpclient.HttpLogger;
import com.pelvonia.asteria.httpclient.HttpMethod;
import com.pelvonia.asteria.httpclient.HttpRequest;
import com.pelvonia.asteria.httpclient.HttpResponse;
import com.pelvonia.asteria.util.network.HttpClientFactory;
import com.pelvonia.imime.HTTPContentParser;
import com.pelvonia.imime.Part;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;

public class TableauClient {

    public static final String HEADER_KEY_AUTHENTICATION = "X-Tableau-Auth";

    public static final String MEDIA_TYPE_APPLICATION_JSON = "application/json";

    /**
     * The API version and the method path fill the two slots; for version V and path
     * "sites/abc/workbooks" the result is "/api/V/sites/abc/workbooks".
     */
    private static final String URL_PATH = "/api/%s/%s";

    public static final String DEFAULT_CHARSET = StandardCharsets.UTF_8.name();

    private ExecuteContext _context;

    private TableauConnectionEntry _connectionEntry;

    private String _token;

    private String _baseUrl;

    /**
     * Stays null unless debug info is enabled, and is then handed to execute as null.
     */
    private HttpLogger _logger;

    /**
     * Used only to parse error bodies into ErrorInfo.
     */
    private Gson _gson = new Gson();

    /**
     * connectionEntry must be non-null because its URL is read here; a null context only means no
     * logger.
     */
    public TableauClient(ExecuteContext context, TableauConnectionEntry connectionEntry) {
        if (context != null && context.isDebugInfoEnabled()) {
            _logger = new Logger(context);
        }
        _context = context;
        _connectionEntry = connectionEntry;
        _baseUrl = connectionEntry.getUrl();
    }

    public void setToken(String token) {
        _token = token;
    }

    /**
     * Each call builds a new client, so timeout and proxy changes in the connection entry take
     * effect on the next call.
     */
    public TableauResponse invoke(TableauMethod method) throws TableauApiException, URISyntaxException, HttpException, IOException {
        HttpClient httpClient = this.createHttpClient();

        HttpRequest request = new HttpRequest(method.getHttpMethod(), this.buildUrl(method));
        // Multipart requests get neither the Accept header nor the token header here; any
        // authentication for them must come from getHttpHeaders.
        if (!method.isMultipart()) {
            request.getHeaders().addHeader(new HttpHeader("Accept", MEDIA_TYPE_APPLICATION_JSON));
            if (_token != null) {
                request.getHeaders().addHeader(new HttpHeader(HEADER_KEY_AUTHENTICATION, _token));
            }
        }
        for (Map.Entry<String, String> entry : method.getHttpHeaders().entrySet()) {
            request.getHeaders().addHeader(new HttpHeader(entry.getKey(), entry.getValue()));
        }
        // Only these three methods carry a body; a GET never sends one, even if getRequestObject
        // returns an object.
        if (method.getHttpMethod() == HttpMethod.POST
                || method.getHttpMethod() == HttpMethod.PUT
                || method.getHttpMethod() == HttpMethod.DELETE) {
            Object requestObject = method.getRequestObject();
            if (requestObject != null) {
                byte[] byteData = this.requestObjectToByteArray(requestObject);
                // A serialized Part holds its own headers ahead of the content, hence
                // setHeadersPlusBody rather than setBody.
                if (method.isMultipart()) {
                    request.setHeadersPlusBody(byteData);
                } else {
                    request.setBody(byteData);
                }
            }
        }

        HttpResponse response = httpClient.execute(request, _logger);
        return this.getResponseJson(response);
    }

    /**
     * URIBuilder.setPath replaces any path already present in the base URL, and the query
     * parameters are URL-encoded by the builder.
     */
    private URL buildUrl(TableauMethod method) throws URISyntaxException, MalformedURLException {
        URIBuilder builder = new URIBuilder(_baseUrl)
                .setPath(String.format(URL_PATH, _connectionEntry.getApiVersion(), method.getPath()));
        for (Map.Entry<String, String> entry : method.getRequestParameters().entrySet()) {
            builder.addParameter(entry.getKey(), entry.getValue());
        }
        return builder.build().toURL();
    }

    /**
     * A Part is serialized through HTTPContentParser, a String is encoded as UTF-8 and a byte
     * array is passed through unchanged; any other type yields null.
     */
    private byte[] requestObjectToByteArray(Object requestObject) {
        if (requestObject instanceof Part) {
            return ((Part)requestObject).getContent(new HTTPContentParser()).toByteArray();
        } else if (requestObject instanceof String) {
            try {
                return ((String)requestObject).getBytes(DEFAULT_CHARSET);
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported by Java, so in practice this branch is not reached.
                return null;
            }
        } else if (requestObject instanceof byte[]){
            return (byte[])requestObject;
        } else {
            return null;
        }
    }

    /**
     * The body is decoded as UTF-8 whatever charset the server declares. For example, a 401 reply
     * with an HTML body fails to parse, so a TableauApiException with a null Error and the status
     * line is thrown. A 302 reply is returned as a normal TableauResponse.
     */
    private TableauResponse getResponseJson(HttpResponse response) throws TableauApiException {
        int statusCode = response.getStatusCode();
        byte[] body = response.getBody();
        String json = null;
        if (body != null) {
            json = new String(body, StandardCharsets.UTF_8);
        }
        if (statusCode >= 400 ) {
            ErrorInfo errorInfo = null;
            try {
                // Gson returns null for a null string, so a reply with no body also ends with a
                // null Error.
                errorInfo = _gson.fromJson(json, ErrorInfo.class);
            } catch (JsonParseException parseException) {
                errorInfo = null;
            }
            com.pelvonia.asteria.flowlibrary2.component.tableau.rest.json.Error e = errorInfo != null ? errorInfo.getError() : null;
            throw new TableauApiException(e, response.getStatusLine());
        } else {
            return new TableauResponse(statusCode, response.getStatusLine(), json);
        }
    }

    /**
     * HTTPS is detected by a case-insensitive prefix of the base URL. The timeout is in
     * milliseconds. When the proxy is disabled the proxy host is cleared; otherwise whatever proxy
     * the factory configured stays.
     */
    private HttpClient createHttpClient() {
        boolean isHttps = _baseUrl.toLowerCase().startsWith("https");
        HttpClient httpClient = HttpClientFactory.createHttpClient(isHttps);
        httpClient.setTimeout(_connectionEntry.getMilliSecTimeout());
        if (!_connectionEntry.useProxy()) {
            httpClient.setProxyHost(null);
        }
        return httpClient;
    }

    /**
     * Forwards HTTP client log lines to the execution context, with debug routed to debugInfo.
     */
    private static class Logger implements HttpLogger {
        private ExecuteContext _context;

        public Logger(ExecuteContext context) {
            _context = context;
        }

        @Override
        public void info(String message) {
            _context.info(message);
        }

        @Override
        public void error(String message) {
            _context.error(message);
        }

        @Override
        public void debug(String message) {
            _context.debugInfo(message);
        }
    }
}
