/*
 * Forwards every API call that reaches this controller to a local flow service over HTTP and
 * relays the answer back to the client. execute looks up the flow session id that SessionManager
 * keeps for the web session, or logs in with the stored credentials when there is none. When a
 * different targetUser is given, it logs in as that user instead. It then forwards the request
 * through the pooled client and either streams a zip body back or turns the JSON "result" into a
 * success or failure response. On error code 2001 it drops the stored id and runs once more; login
 * and logout use the static processFlowApi with a short-lived client, and the base URL is cached
 * in a static field until resetFlowApiPath clears it.
 */
package com.pelvonia.asteria.mc.webapi.controller;

import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.SessionManager;
import com.pelvonia.asteria.mc.webapi.UserSessionInfo;
import com.pelvonia.asteria.mc.webapi.reader.JsonReader;
import com.pelvonia.asteria.mc.webapi.response.FailureResponse;
import com.pelvonia.asteria.mc.webapi.response.SuccessResponse;
import com.pelvonia.asteria.mc.webapi.servlet.FileContents;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.user.McUser;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationException;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationUtils;
import com.pelvonia.asteria.mc.webapi.util.configuration.flowService.AdminIfxProcess;
import com.pelvonia.asteria.mc.webapi.util.configuration.flowService.FlowServiceIfx;
import com.pelvonia.asteria.rest.HttpMethod;
import com.pelvonia.asteria.util.StringUtil;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;

/**
 * フローAPI用のロジックを定義するJavaクラスです。
 *
 */
public class FlowapiController extends ControllerBase {
    /**
     * Request header that carries the flow session id to the flow service; it is set on proxied
     * calls and on static calls that pass a non-null id.
     */
    private static final String X_FS_SESSION_ID = "X-Fs-SessionId";
    /**
     * The only flow-service response header copied back to the client, through _headers and
     * setResponseHeaders.
     */
    private static final String HEADER_FS_RETURN_VALUE = "X-Fs-ReturnValue";

    private static final String ELEMENT_DATA = "data";
    /**
     * Value of data.code that makes execute drop the stored flow session id and try again with a
     * fresh login.
     */
    private static final int ERROR_FORBIDDEN_CODE = 2001;

    private final static String ELEMENT_CODE = "code";
    private final static String VALUE_SUCCESS = "success";
    private static final String ELEMENT_STATUS = "status";

    /**
     * Base URL of the flow service, shared by all instances and built lazily by getFlowApiUrl; an
     * empty value means it is rebuilt from configuration on the next call.
     */
    private static String _flowApiPath = null;

    /**
     * Maps a web session id to the user's stored credentials and flow session id.
     */
    private final SessionManager _manager = SessionManager.getInstance();

    private final List<String> _headers = Collections
            .unmodifiableList(Arrays.asList(HEADER_FS_RETURN_VALUE));

    //このリクエスト内で既にloginしたかどうかのフラグ
    private boolean _isAlreadyLogin = false;

    /**
     * Pooled client shared by all instances and used only by the instance processFlowApi; the
     * static processFlowApi creates and closes its own default client each time.
     */
    private static final PoolingHttpClientConnectionManager _connectionManager;
    private static final HttpClient _httpClient;

    static {
        // At most 10 connections per route and 20 in total, shared across concurrent requests.
        _connectionManager = new PoolingHttpClientConnectionManager();
        _connectionManager.setDefaultMaxPerRoute(10);
        _connectionManager.setMaxTotal(20);

        _httpClient = HttpClientBuilder.create().setConnectionManager(_connectionManager).build();
    }

    /**
     * Accepting every URL and mapping each one to execute makes this controller a catch-all proxy.
     */
    @Override
    public boolean hasUrl(String url) {
        return true;
    }

    @Override
    public String getMethodNameByUrl(String url) {
        return "execute";
    }

    /**
     * Role checks are left to the flow service itself.
     */
    @Override
    public boolean isSupportedRole(String apiUrl) {
        //個別の権限チェックは行わない
        return true;
    }

    /**
     * Handles one proxied call; it may call itself once when the flow service rejects the session,
     * with _isAlreadyLogin preventing further retries.
     */
    public void execute() throws RestException {
        try {
            // The web session id is the key for both the stored credentials and the stored flow
            // session id.
            String sessionId = getSession().getSessionId();
            String flowSessionId = _manager.getFlowSessionId(sessionId);
            //flowSessionIdがない場合はログインする
            if(StringUtil.isEmpty(flowSessionId)) {
                // This login stores the new id in the manager, so it is read back on the next
                // line.
                login();
                //login済として更新
                _isAlreadyLogin = true;
                flowSessionId = _manager.getFlowSessionId(sessionId);
            }
            logInfo(2705, getContext().getApiUrl(), true);
            // Optional user to act as; it is validated first and only used when it differs from
            // the current user.
            String targetUserName = getParameter("targetUser");
            if (StringUtil.isEmpty(targetUserName) == false) {
                // A session from login(McUser) is not stored in the manager, so the check before
                // returning sees a mismatch and logs that session out after the call.
                McUser targetUser = getValidUser(targetUserName);
                if (targetUser.equals(getCurrentUser()) == false) {
                    //targetUserが指定された場合は指定されたユーザでログインする
                    flowSessionId = login(targetUser);
                }
            }
            // Forwards the client's own HTTP method, API path and body or parameters unchanged.
            HttpResponse response =
                    processFlowApi(getContext().getRequest(), getContext().getRequest().getMethod(),
                            getContext().getApiUrl(), flowSessionId);
            HttpEntity entity = response.getEntity();
            if (isFileResponse(response)) {
                // The file name is the text between the first pair of double quotes. For example,
                // attachment; filename="a.zip" splits into ["attachment; filename=", "a.zip"], and
                // index 1 gives "a.zip".
                String fileName = response.getFirstHeader("Content-Disposition").getValue()
                        .split("\"")[1];
                String contentType = response.getFirstHeader("Content-Type").getValue();
                Long fileLength = Long
                        .parseLong(response.getFirstHeader("Content-Length").getValue());
                // The entity stream is handed over unread, so the body is streamed to the client
                // rather than buffered here.
                FileContents content =
                        new FileContents(entity.getContent(), fileLength, fileName, contentType);
                setResponseHeaders(response);
                getContext().setResponseContents(content);
            } else {
                // The body is decoded with the charset from the entity's content type, and only
                // its "result" object is used.
                DataMap result =
                        new JsonReader()
                                .read(IOUtils.toString(entity.getContent(),
                                        ContentType.getOrDefault(entity).getCharset()))
                                .getDataMap("result");
                DataMap data = result.getDataMap(ELEMENT_DATA);
                setResponseHeaders(response);
                // 正常終了の場合
                if (isSuccess(result)) {
                    getContext().setResponseContents(new SuccessResponse(data));
                }
                // 異常時
                else {
                    // エラーコード2001の場合
                    if (isForbidden(data)) {
                        // まだログインし直していない場合は再ログインして再実行
                        if (_isAlreadyLogin == false) {
                            // 保持しているflowSessionIdを破棄する
                            _manager.updateFlowSessionId(sessionId, null);

                            // The nested call writes the response itself, so this pass returns
                            // before its logout check and closing log.
                            execute();
                            return;
                        } else {
                            getContext().setResponseContents(new FailureResponse(data));
                        }
                    } else {
                        getContext().setResponseContents(new FailureResponse(data));
                    }
                }
            }
            // 以前使用しているflowSessionIdが別物の場合、明示的にログアウトする
            if (flowSessionId.equals(_manager.getFlowSessionId(sessionId)) == false) {
                logout(flowSessionId);
            }
            logInfo(2706, getContext().getApiUrl(),
                    true);
        } catch (IOException e) {
            // I/O errors while reading the flow service response are reported as 5101.
            throw new RestException(5101, e);
        }
    }

    /**
     * A file response requires status 200 and a Content-Type of exactly "application/zip"; a value
     * carrying extra parameters does not match and goes down the JSON path.
     */
    private boolean isFileResponse(HttpResponse response) {
        return response.getStatusLine().getStatusCode() == 200
                && response.getFirstHeader("Content-Type").getValue().equals("application/zip");
    }

    /**
     * Copies the first value of each whitelisted header that the flow service sent.
     */
    private void setResponseHeaders(HttpResponse response) {
        for (String key : _headers) {
            if (response.containsHeader(key)) {
                getContext().getResponse().setHeader(key, response.getFirstHeader(key).getValue());
            }
        }
    }

    /**
     * Reads data.code as a number, so the failure data must contain a code.
     */
    private boolean isForbidden(DataMap data) {
        return ERROR_FORBIDDEN_CODE == data.getNumber(ELEMENT_CODE).intValue();
    }

    /**
     * Logs in with the credentials kept for the web session and stores the resulting flow session
     * id in the manager. Unlike login(McUser), it does not return the id.
     */
    private void login() throws RestException {
        logInfo(2701, false);
        String sessionId = getSession().getSessionId();
        UserSessionInfo info = _manager.getInfo(sessionId);
        Map<String, String> parameterMap = new HashMap<String, String>();
        parameterMap.put("user", info.getUserName());
        parameterMap.put("password", info.getPassword().getOriginalPassword());
        DataMap result =
                processFlowApi(parameterMap, HttpMethod.POST.name(), "/auth/login", null);
        if (isSuccess(result)) {
            String flowSessionId = result.getDataMap(ELEMENT_DATA).getString("sessionId");
            _manager.updateFlowSessionId(sessionId, flowSessionId);

            logInfo(2702, flowSessionId, false);
        } else {
            throw new RestException(5102);
        }
    }

    /**
     * Returns the new id without storing it, which leaves the caller responsible for logging it
     * out.
     */
    private String login(McUser targetUser) throws RestException {
        logInfo(2701, false);
        Map<String, String> parameterMap = new HashMap<String, String>();
        parameterMap.put("user", targetUser.getCanonicalName());
        parameterMap.put("password", targetUser.getPassword().getOriginalPassword());
        DataMap result =
                processFlowApi(parameterMap, HttpMethod.POST.name(), "/auth/login", null);
        if (isSuccess(result)) {
            String flowSessionId = result.getDataMap(ELEMENT_DATA).getString("sessionId");
            logInfo(2702, flowSessionId, false);
            return flowSessionId;
        } else {
            throw new RestException(5102);
        }
    }

    private void logout(String sessionId) throws RestException {
        logInfo(2703, false);
        logoutHandler(sessionId);
        logInfo(2704, sessionId, false);
    }

    /**
     * Static and public, so any flow session id can be closed. ignoreNotFound asks the service not
     * to fail for an id it no longer knows; any status other than success raises 5102.
     */
    public static void logoutHandler(String sessionId) throws RestException {
        Map<String, String> parameterMap = new HashMap<String, String>();
        parameterMap.put("sessionId", sessionId);
        parameterMap.put("ignoreNotFound", Boolean.TRUE.toString());

        DataMap result =
                processFlowApi(parameterMap, HttpMethod.POST.name(), "/auth/logout", null);
        if (isSuccess(result) == false) {
            throw new RestException(5102);
        }
    }

    /**
     * Parses the JSON body and returns its "result" object; the finally block closes the response
     * even when reading or parsing fails.
     */
    private static DataMap parseResponse(CloseableHttpResponse response)
            throws IOException, RestException {
        try {
            return new JsonReader().read(IOUtils.toString(response.getEntity().getContent(),
                            ContentType.getOrDefault(response.getEntity()).getCharset()))
                    .getDataMap("result");
        } finally {
            response.close();
        }
    }

    /**
     * A reply counts as successful only when result.status equals "success"; a missing status
     * counts as failure.
     */
    private static boolean isSuccess(DataMap map) {
        return VALUE_SUCCESS.equals(map.getString(ELEMENT_STATUS));
    }

    /**
     * Used for login and logout. It sends form-encoded POST fields or GET query parameters, adds
     * the session header only for a non-null id, and closes its one-off client on return.
     */
    private static DataMap processFlowApi(Map<String, String> parameterMap,
            String method,
            String apiUrl,
            String flowSessionId) throws RestException {
        StringBuilder sb;
        try {
            sb = new StringBuilder(getFlowApiUrl(apiUrl));
        } catch (ConfigurationException | DataParseException e) {
            throw new RestException(5102, e);
        }
        try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
            CloseableHttpResponse flowApiResponse = null;
            // Any method other than POST, compared case-insensitively, is sent as a GET.
            if (method.equalsIgnoreCase(HttpMethod.POST.name())) {
                HttpPost httppost = new HttpPost(sb.toString());
                if (parameterMap != null && parameterMap.size() > 0) {
                    List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                    for (Object key : parameterMap.keySet()) {
                        params.add(
                                new BasicNameValuePair(key.toString(), parameterMap.get(key).toString()));
                    }
                    httppost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
                }
                if (flowSessionId != null) {
                    httppost.setHeader(X_FS_SESSION_ID, flowSessionId);
                }
                flowApiResponse = httpclient.execute(httppost);
            } else {
                // setParameter replaces an earlier value with the same name rather than adding a
                // second one.
                URIBuilder builder = new URIBuilder(sb.toString());
                if (parameterMap != null && parameterMap.size() > 0) {
                    for (Object key : parameterMap.keySet()) {
                        builder.setParameter(key.toString(), parameterMap.get(key).toString());
                    }
                }

                HttpGet httpget = new HttpGet(builder.build());
                if (flowSessionId != null) {
                    httpget.setHeader(X_FS_SESSION_ID, flowSessionId);
                }

                flowApiResponse = httpclient.execute(httpget);
            }
            return parseResponse(flowApiResponse);
        } catch (IOException e) {
            throw new RestException(5101, e);
        } catch (URISyntaxException e) {
            throw new RestException(5102, e);
        }
    }

    /**
     * Builds the proxied request from the servlet request and returns the response unclosed,
     * because execute still reads its entity.
     */
    private HttpResponse processFlowApi(HttpServletRequest request,
            String method,
            String apiUrl,
            String flowSessionId) throws RestException {
        StringBuilder sb;
        try {
            sb = new StringBuilder(getFlowApiUrl(apiUrl));
        } catch (ConfigurationException | DataParseException e) {
            throw new RestException(5102, e);
        }

        HttpUriRequest httpRequest = null;
        try {
            if (method.equalsIgnoreCase(HttpMethod.POST.name())) {
                httpRequest = new HttpPost(sb.toString());
                // Form-encoded posts are rebuilt from the parsed parameters, which keep only the
                // first value of each name.
                if (request.getContentType() != null
                        && request.getContentType().startsWith("application/x-www-form-urlencoded")) {
                    Map<String, String> parameterMap = getReqeustParamMap();
                    if (parameterMap != null && parameterMap.size() > 0) {
                        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                        for (Object key : parameterMap.keySet()) {
                            params.add(new BasicNameValuePair(key.toString(),
                                    parameterMap.get(key).toString()));
                        }
                        ((HttpPost) httpRequest)
                                .setEntity(new UrlEncodedFormEntity(params, "utf-8"));
                    }
                } else {
                    // Any other POST body is streamed through raw; getContentLength returns -1
                    // when the length is unknown, which InputStreamEntity also treats as unknown.
                    ServletInputStream is = request.getInputStream();
                    InputStreamEntity entity =
                            new InputStreamEntity(is, request.getContentLength());
                    entity.setContentType(request.getContentType());
                    entity.setContentEncoding(request.getCharacterEncoding());

                    ((HttpPost) httpRequest).setEntity(entity);
                }
            } else {
                // Non-POST calls become GETs that carry the servlet parameters as query
                // parameters.
                Map<String, String> parameterMap = getReqeustParamMap();
                URIBuilder builder = new URIBuilder(sb.toString());
                if (parameterMap != null && parameterMap.size() > 0) {
                    for (Object key : parameterMap.keySet()) {
                        builder.setParameter(key.toString(),
                                parameterMap.get(key).toString());
                    }
                }

                HttpGet httpget = new HttpGet(builder.build());
                httpRequest = httpget;
            }

            // Set on every call, because execute always has an id by this point.
            httpRequest.setHeader(X_FS_SESSION_ID, flowSessionId);
            HttpResponse flowApiResponse = _httpClient.execute(httpRequest);

            return flowApiResponse;
        } catch (IOException e) {
            throw new RestException(5101, e);
        } catch (URISyntaxException e) {
            throw new RestException(5102, e);
        }
    }

    /**
     * Flattens multi-valued parameters to their first value; for example, a=1&a=2 gives a=1. An
     * empty map is returned, never null.
     */
    private Map<String, String> getReqeustParamMap() {
        Map<String, String[]> requestMap = getContext().getRequest().getParameterMap();
        Map<String, String> parameterMap = new HashMap<String, String>();
        if (requestMap != null && requestMap.size() > 0) {
            for (Object key : requestMap.keySet()) {
                parameterMap.put(key.toString(),
                        requestMap.get(key)[0].toString());
            }
        }
        return parameterMap;
    }

    private static String getFlowApiUrl(String apiUrl)
            throws ConfigurationException, DataParseException {
        if (StringUtil.isEmpty(_flowApiPath)) {

            FlowServiceIfx flowServiceIfx = ConfigurationUtils.getFlowServiceIfx();

            // Admin-HTTPD を優先して使用する
            AdminIfxProcess adminProcess =
                    flowServiceIfx.getAdminProcess("Admin-HTTPD");

            if (adminProcess.getEnable()) {
                _flowApiPath =
                        "http://localhost:" + adminProcess.getPort()
                                + adminProcess.getApiContextPath();
            } else {

                // Admin-HTTPD が使用できない場合は Admin-SSL を使用する
                AdminIfxProcess adminSslProcess =
                        flowServiceIfx.getAdminProcess("Admin-SSL");

                // The "Admin-SSL" entry is used without checking its enable flag.
                _flowApiPath =
                        "https://localhost:" + adminSslProcess.getPort()
                                + adminSslProcess.getApiContextPath();
            }
        }
        return _flowApiPath + apiUrl + ".json";
    }

    /**
     * Makes the next getFlowApiUrl call read the configuration again.
     */
    public static void resetFlowApiPath() {
        _flowApiPath = null;
    }

}
