/*
 * Forwards an incoming web API request to the local flow API over HTTP and relays the answer back
 * to the caller. execute looks up the flow session id that SessionManager keeps for the caller's
 * session, logging in first when there is none, or logging in separately when a different
 * targetUser is named. It then forwards the servlet request through the pooled client and either
 * streams a zip file back or parses the JSON "result" and wraps its "data" in a success or failure
 * response. Login and logout go through a static overload that builds a new client per call. The
 * flow API base URL is built from configuration on first use and kept in a static cache until
 * resetFlowApiPath clears it.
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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;

/**
 * flowapi を埋め込みMC上で行うためのクラスです。
 */
public class FlowapiController extends ControllerBase {

    /**
     * Header that carries the flow session id on every forwarded request; the static overload adds
     * it only when an id is given.
     */
    private static final String X_FS_SESSION_ID = "X-Fs-SessionId";
    /**
     * Listed in _headers, so this header is copied from the flow response onto the servlet
     * response.
     */
    private static final String HEADER_FS_RETURN_VALUE = "X-Fs-ReturnValue";

    private static final String ELEMENT_DATA = "data";
    /**
     * Value of data.code that the flow API returns when authorization fails; execute reacts to it
     * by discarding the cached session and retrying.
     */
    private static final int ERROR_FORBIDDEN_CODE = 2001;
    private static final String ELEMENT_CODE = "code";

    private static final String VALUE_SUCCESS = "success";
    private static final String ELEMENT_STATUS = "status";

    /**
     * Together with getMethodNameByUrl and isSupportedRole, this accepts every API URL and role
     * and routes all of them to execute, leaving authorization to the flow API login.
     */
    @Override
    public boolean hasUrl(String url) {
        return true;
    }

    @Override
    public String getMethodNameByUrl(String url) {
        return "execute";
    }

    /** flowapi のベースパスのキャッシュ */
    private static String _flowApiPath = null;

    /** セッション管理 */
    private final SessionManager _manager = SessionManager.getInstance();

    @Override
    public boolean isSupportedRole(String apiUrl) {
        return true;
    }

    /** 引き継ぐ必要のあるレスポンスヘッダー一覧 */
    private final List<String> _headers = Collections
            .unmodifiableList(Arrays.asList(HEADER_FS_RETURN_VALUE));

    /** fsのsessionIdはすでに取得済みであるかどうか */
    private boolean _isAlreadyLogin = false;

    /**
     * flowapiを実行します。
     */
    public void execute() throws RestException {
        try {
            // The MC session id is the key under which SessionManager stores the flow session id,
            // so every request in the same MC session reuses one flow login.
            String sessionId = getSession().getSessionId();
            String flowSessionId = _manager.getFlowSessionId(sessionId);
            // An empty id means no login has been stored yet or a forbidden answer cleared it;
            // login() stores a new one, which is then read back.
            if (StringUtil.isEmpty(flowSessionId)) {
                //セッション情報がない場合、ログイン
                login();
                //fsのsessionIdがすでに取得済み
                _isAlreadyLogin = true;
                flowSessionId = _manager.getFlowSessionId(sessionId);
            }

            logInfo(2705, getContext().getApiUrl(), true);


            // A targetUser different from the current user gets its own login whose session id is
            // used only for this request and is never stored in the manager.
            String targetUserName = getParameter("targetUser");
            if (!StringUtil.isEmpty(targetUserName)) {
                // targetUserパラメータが指定されていた場合
                // 現在のユーザとtargetUserが異なる場合には別にログインする
                McUser targetUser = getValidUser(targetUserName);

                // targetUser でログイン
                if (!targetUser.equals(getCurrentUser())) {
                    flowSessionId = login(targetUser);
                }
            }

            // Forwards the original HTTP method and API URL unchanged; processFlowApi appends the
            // base path and ".json".
            HttpResponse response = processFlowApi(getContext().getRequest(),
                    getContext().getRequest().getMethod(), getContext().getApiUrl(),
                    flowSessionId);

            HttpEntity entity = response.getEntity();
            // A zip file is streamed straight from the flow entity without buffering; everything
            // else is read as JSON.
            if (isFileResponse(response)) {
                //ファイルが返される場合
                String fileName = response.getFirstHeader("Content-Disposition")
                        .getValue().split("\"")[1];
                String contentType = response.getFirstHeader("Content-Type").getValue();
                Long fileLength = Long.parseLong(response
                        .getFirstHeader("Content-Length").getValue());
                FileContents content = new FileContents(entity.getContent(), fileLength, fileName,
                        contentType);
                setResponseHeaders(response);
                getContext().setResponseContents(content);

            } else {
                //json が返される場合。それ以外は考慮しない
                DataMap result = new JsonReader()
                        .read(IOUtils.toString(entity.getContent(), ContentType.getOrDefault(entity)
                                .getCharset())).getDataMap("result");

                // The same data element goes into both success and failure responses, so flow
                // error details reach the caller unchanged.
                DataMap data = result.getDataMap(ELEMENT_DATA);
                setResponseHeaders(response);
                if (isSuccess(result)) {
                    getContext().setResponseContents(new SuccessResponse(data));
                } else if (isForbidden(data)) {
                    // If this call has just logged in, a forbidden answer is final; otherwise the
                    // cached id is treated as stale, cleared, and execute runs again, logging in
                    // afresh and setting _isAlreadyLogin so the retry cannot loop.
                    if (_isAlreadyLogin) {
                        getContext().setResponseContents(new FailureResponse(data));
                    } else {
                        //認証失敗の場合は残っているセッション情報をクリアして再実行
                        _manager.updateFlowSessionId(sessionId, null);
                        execute();
                        // The nested execute has already set the response and done its own logout
                        // check, so this call must stop here.
                        return;
                    }
                } else {
                    getContext().setResponseContents(new FailureResponse(data));
                }
            }

            // The ids differ only when login(targetUser) produced flowSessionId, so only that
            // temporary session is logged out and the shared cached one stays open.
            if (!flowSessionId.equals(_manager.getFlowSessionId(sessionId))) {
                //log in したセッションIDが使用された場合のみ、 log out する
                logout(flowSessionId);
            }
            logInfo(2706, getContext().getApiUrl(), true);
        } catch (IOException e) {
            // Any read failure on the flow response becomes error 5101, the same code the helpers
            // use for transport errors.
            throw new RestException(5101, e);
        }
    }

    /**
     * レスポンスがファイルであるかどうかを判定します
     * @param response レスポンス
     * @return ファイルである場合は true、それ以外の場合は false
     */
    private boolean isFileResponse(HttpResponse response) {
        // Both conditions must hold: a 200 status and a Content-Type of exactly application/zip; a
        // value with parameters such as a charset goes down the JSON path.
        return response.getStatusLine().getStatusCode() == 200
                && response.getFirstHeader("Content-Type").getValue()
                        .equals("application/zip");
    }

    /**
     * 引き継ぐ必要のあるヘッダーを設定します
     * @param response flow のレスポンス
     */
    private void setResponseHeaders(HttpResponse response) {
        // Only headers listed in _headers are copied, and only when the flow response has them.
        for (String key : _headers) {
            if (response.containsHeader(key)) {
                getContext().getResponse().setHeader(key, response.getFirstHeader(key).getValue());
            }
        }

    }

    /**
     * エラーが authorize failed であるかどうかを判定します。
     * @param data data 要素
     * @return authorize failed の場合は true、それ以外の場合は false
     */
    private boolean isForbidden(DataMap data) {
        return ERROR_FORBIDDEN_CODE == data.getNumber(ELEMENT_CODE).intValue();
    }

    /**
     * ログイン処理を行います。
     */
    private void login() throws RestException {
        logInfo(2701, false);

        try {

            String sessionId = getSession().getSessionId();
            UserSessionInfo info = _manager.getInfo(sessionId);

            Map<String, String> parameterMap = new HashMap<String, String>();
            // Logs in with the user name and original password stored in the MC session info, so
            // the flow login always matches the MC user.
            parameterMap.put("user", info.getUserName());
            parameterMap.put("password", info.getPassword().getOriginalPassword());

            HttpResponse response = processFlowApi(parameterMap, HttpMethod.POST.name(),
                    "/auth/login", null);

            DataMap result = parseResponse(response);

            // Any non-success status from /auth/login becomes RestException 5102 and nothing is
            // stored.
            if (!isSuccess(result)) {
                throw new RestException(5102);
            }

            String flowSessionId = result.getDataMap(ELEMENT_DATA).getString("sessionId");

            // Storing the id here is what lets execute and later requests skip the login.
            _manager.updateFlowSessionId(sessionId, flowSessionId);

            logInfo(2702, flowSessionId, false);
        } catch (IOException e) {
            throw new RestException(5101, e);
        }

    }

    /**
     * 指定されたユーザでログインします。
     * @param targetUser ログイン対象ユーザ
     * @return flow のセッションID
     */
    private String login(McUser targetUser) throws RestException {
        logInfo(2701, false);

        try {

            Map<String, String> parameterMap = new HashMap<String, String>();
            // Unlike login(), the id is returned to the caller instead of stored, which keeps the
            // target user's session separate from the MC session's cached one.
            parameterMap.put("user", targetUser.getCanonicalName());
            parameterMap.put("password", targetUser.getPassword().getOriginalPassword());

            HttpResponse response = processFlowApi(parameterMap, HttpMethod.POST.name(),
                    "/auth/login", null);

            DataMap result = parseResponse(response);

            if (!isSuccess(result)) {
                throw new RestException(5102);
            }

            String flowSessionId = result.getDataMap(ELEMENT_DATA).getString("sessionId");

            logInfo(2702, flowSessionId, false);
            return flowSessionId;
        } catch (IOException e) {
            throw new RestException(5101, e);
        }
    }

    /**
     * ログアウト処理を行います。
     * @param sessionId セッションID
     * @throws RestException ログアウトに失敗した場合
     */
    private void logout(String sessionId) throws RestException {
        logInfo(2703, false);

        logoutHandler(sessionId);

        logInfo(2704, sessionId, false);

    }

    /**
     * ログアウト処理
     * @param sessionId セッションid
     * @throws RestException ログアウトに失敗した場合
     */
    public static void logoutHandler(String sessionId) throws RestException {
        // Public and static so the flow session can be closed without a controller instance; the
        // session id travels as a form field, not in the session header.
        try {
            Map<String, String> parameterMap = new HashMap<String, String>();
            parameterMap.put("sessionId", sessionId);
            parameterMap.put("ignoreNotFound", Boolean.TRUE.toString());

            HttpResponse response = processFlowApi(parameterMap, HttpMethod.POST.name(),
                    "/auth/logout", null);

            DataMap result = parseResponse(response);

            if (!isSuccess(result)) {
                throw new RestException(5102);
            }
        } catch (IOException e) {
            throw new RestException(5101, e);
        }
    }

    /**
     * flowapi の HTTPレスポンスからDataMap を取得します。
     * @param response レスポンス
     * @return DataMap オブジェクト
     * @throws IOException 入出力エラー
     */
    private static DataMap parseResponse(HttpResponse response) throws IOException, RestException {
        // Uses the IOUtils overload without a charset, so the body is decoded with the platform
        // default encoding, unlike execute, which uses the entity's charset.
        String entity = IOUtils.toString(response.getEntity().getContent());

        return new JsonReader().read(entity).getDataMap("result");
    }

    /**
     * 処理がすべて成功したかどうかを判定します。
     * @param map レスポンス
     * @return 処理が成功した場合は true、それ以外は false
     */
    private static boolean isSuccess(DataMap map) {
        return VALUE_SUCCESS.equals(map.getString(ELEMENT_STATUS));
    }

    /**
     * flowapi の処理を行います。
     * @param parameterMap リクエストパラメータ
     * @param method メソッド
     * @param apiUrl API対象URL
     * @param flowSessionId flowセッションID
     * @return レスポンス
     * @throws RestException パラメータが不正であった場合
     */
    private static HttpResponse processFlowApi(Map<String, String> parameterMap, String method,
            String apiUrl, String flowSessionId) throws RestException {

        // Each call creates its own DefaultHttpClient instead of using the pooled _httpClient.
        HttpClient httpclient = new DefaultHttpClient();

        StringBuilder sb;
        try {
            // Configuration read or parse failures while building the URL are reported as 5102,
            // like bad parameters.
            sb = new StringBuilder(getFlowApiUrl(apiUrl));
        } catch (ConfigurationException | DataParseException e) {
            throw new RestException(5102, e);
        }

        try {
            HttpResponse flowApiResponse;

            // The method is compared without regard to case; any method other than POST is sent as
            // GET.
            if (method.equalsIgnoreCase(HttpMethod.POST.name())) {
                //post メソッドの場合はリクエストはボディに

                HttpPost httppost = new HttpPost(sb.toString());

                // POST parameters are sent as a UTF-8 form body; a null or empty map sends a POST
                // with no body.
                if (parameterMap != null && parameterMap.size() > 0) {
                    List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(
                            parameterMap.size());

                    for (Object key : parameterMap.keySet()) {
                        params.add(new BasicNameValuePair(key.toString(), parameterMap.get(key)
                                .toString()));
                    }
                    httppost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
                }
                // Login and logout pass null, so their requests carry no session header.
                if (flowSessionId != null) {
                    httppost.setHeader(X_FS_SESSION_ID, flowSessionId);
                }

                flowApiResponse = httpclient.execute(httppost);
            } else {
                //get メソッドの場合 parameter は request parameter に
                URIBuilder builder = new URIBuilder(sb.toString());
                // For GET, parameters become query parameters; setParameter replaces a name that
                // is already present instead of repeating it.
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

            return flowApiResponse;

        } catch (IOException e) {
            throw new RestException(5101, e);
        } catch (URISyntaxException e) {
            // A malformed base URL or parameter set becomes 5102, while I/O failures during the
            // request become 5101.
            throw new RestException(5102, e);
        }
    }

    /** HTTP connection pool for flowapi */
    private static final PoolingClientConnectionManager _connectionManager;
    static {
        _connectionManager = new PoolingClientConnectionManager();
        // At most 10 connections per route and 20 in total; since every forwarded request goes to
        // the one flow API host, at most 10 run at once and the rest wait for a free connection.
        _connectionManager.setDefaultMaxPerRoute(10);
        _connectionManager.setMaxTotal(20);
    }

    /** HttpClient instance for flowapi */
    private static final HttpClient _httpClient = new DefaultHttpClient(_connectionManager);

    /**
     * (For large files) flowapi の処理を行います(リクエストボディを InputStream のまま転送しレスポンスを返す)。
     * @param request HTTPサーブレットリクエスト
     * @param method メソッド
     * @param apiUrl API対象URL
     * @param flowSessionId flowセッションID
     * @return レスポンス
     * @throws RestException パラメータが不正であった場合
     */
    private HttpResponse processFlowApi(HttpServletRequest request, String method, String apiUrl,
            String flowSessionId) throws RestException {

        StringBuilder sb;
        try {
            sb = new StringBuilder(getFlowApiUrl(apiUrl));
        } catch (ConfigurationException | DataParseException e) {
            throw new RestException(5102, e);
        }

        try {
            HttpUriRequest httpRequest;
            if (method.equalsIgnoreCase(HttpMethod.POST.name())) {
                //post メソッドの場合はリクエストはボディに
                httpRequest = new HttpPost(sb.toString());
                // Form POSTs are rebuilt from servlet parameters, because reading parameters of a
                // form POST consumes the servlet body; every other content type is streamed
                // through unchanged.
                if (request.getContentType().startsWith(
                        ContentType.APPLICATION_FORM_URLENCODED.getMimeType())) {
                    Map<String, String> parameterMap = getReqeustParamMap();
                    if (parameterMap != null && parameterMap.size() > 0) {
                        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(
                                parameterMap.size());
                        for (Object key : parameterMap.keySet()) {
                            params.add(new BasicNameValuePair(key.toString(), parameterMap.get(key)
                                    .toString()));
                        }
                        ((HttpPost) httpRequest).setEntity(new UrlEncodedFormEntity(params, "utf-8"));
                    }
                } else {
                    ServletInputStream is = request.getInputStream();
                    // The body is passed on as a stream with the caller's length, type and
                    // encoding, so large uploads are not held in memory.
                    InputStreamEntity entity = new InputStreamEntity(is, request.getContentLength());
                    entity.setContentType(request.getContentType());
                    entity.setContentEncoding(request.getCharacterEncoding());
                    ((HttpPost) httpRequest).setEntity(entity);
                }
            } else {
                //get メソッドの場合 parameter は request parameter に
                Map<String, String> parameterMap = getReqeustParamMap();
                // For GET, the servlet request's parameters are forwarded as the query string, one
                // value per name.
                URIBuilder builder = new URIBuilder(sb.toString());
                if (parameterMap != null && parameterMap.size() > 0) {
                    for (Object key : parameterMap.keySet()) {
                        builder.setParameter(key.toString(), parameterMap.get(key).toString());
                    }
                }

                httpRequest = new HttpGet(builder.build());
            }

            // Set on both POST and GET here, since execute always has a flow session id by this
            // point.
            httpRequest.setHeader(X_FS_SESSION_ID, flowSessionId);

            // Uses the shared pooled client, unlike the static overload.
            HttpResponse flowApiResponse = _httpClient.execute(httpRequest);

            return flowApiResponse;

        } catch (IOException e) {
            throw new RestException(5101, e);
        } catch (URISyntaxException e) {
            throw new RestException(5102, e);
        }
    }

    /**
     * リクエストパラメータをMapに格納します。
     * @return リクエストパラメータのマップ
     */
    private Map<String, String> getReqeustParamMap() {
        Map<String, String> parameterMap = new HashMap<String, String>();
        Map<String, String[]> requestMap = getContext().getRequest().getParameterMap();
        if (requestMap != null && requestMap.size() > 0) {
            for (Object key : requestMap.keySet()) {
                // Only the first value of a repeated parameter is kept, e.g. a=1&a=2 forwards a=1.
                parameterMap.put(key.toString(), requestMap.get(key)[0].toString());
            }
        }
        return parameterMap;
    }

    /**
     * Getting of Flow API path.
     * @param apiUrl API URL path string
     * @return Flow API path
     * @throws ConfigurationException Failed to read the configuration file of FlowService
     * @throws DataParseException Parsing failure of configuration parameters
     */
    private static String getFlowApiUrl(String apiUrl) throws ConfigurationException,
            DataParseException {
        // Builds the base URL once: the plain HTTP admin process when it is enabled, otherwise the
        // SSL one, always on localhost.
        if (StringUtil.isEmpty(_flowApiPath)) {
            FlowServiceIfx flowServiceIfx = ConfigurationUtils.getFlowServiceIfx();
            AdminIfxProcess adminProcess = flowServiceIfx.getAdminProcess("Admin-HTTPD");
            if (adminProcess.getEnable()) {
                _flowApiPath = "http://localhost:" + adminProcess.getPort()
                        + adminProcess.getApiContextPath();
            } else {
                AdminIfxProcess adminSslProcess = flowServiceIfx.getAdminProcess("Admin-SSL");
                _flowApiPath = "https://localhost:" + adminSslProcess.getPort()
                        + adminSslProcess.getApiContextPath();
            }
        }

        return _flowApiPath + apiUrl + '.' + "json";
    }

    /**
     * Flow API パスのキャッシュをクリアします。
     */
    public static void resetFlowApiPath() {
        // After this, the next getFlowApiUrl call reads the configuration again, so port or
        // protocol changes take effect.
        _flowApiPath = null;
    }

}
