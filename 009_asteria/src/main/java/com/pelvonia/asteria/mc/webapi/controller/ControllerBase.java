/*
 * Forms the shared base of the web API controllers: at construction it scans the concrete class's
 * public methods for Api annotations and builds a url-keyed table of McApiInfo entries. hasUrl,
 * getMethodNameByUrl, isSupportedMethod and isSupportedRole then consult that table for each
 * request. It also resolves users from the session and the AAC client, and turns client, data and
 * configuration failures into RestException codes. It hands out AsteriaSessionClient instances
 * that are cached in the servlet session under one attribute and logged out when that session is
 * destroyed. Flow admin and deploy clients are built on those session clients and aimed at the
 * admin process of the local flow service.
 */
package com.pelvonia.asteria.mc.webapi.controller;

import com.pelvonia.asteria.communication.client.AsteriaClientCommunicationException;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.communication.client.AsteriaSessionClient;
import com.pelvonia.asteria.communication.client.NotLoginException;
import com.pelvonia.asteria.flowengine2.client.FlowAdminClient;
import com.pelvonia.asteria.flowengine2.client.FlowDeployClient;
import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.KeyConst;
import com.pelvonia.asteria.mc.webapi.McApiInfo;
import com.pelvonia.asteria.mc.webapi.McApiRoleClass;
import com.pelvonia.asteria.mc.webapi.McApiRoleMethod;
import com.pelvonia.asteria.mc.webapi.servlet.AbstractController;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.servlet.SessionObject;
import com.pelvonia.asteria.mc.webapi.user.McAccessRole;
import com.pelvonia.asteria.mc.webapi.user.McUser;
import com.pelvonia.asteria.mc.webapi.user.UserUtil;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationException;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationUtils;
import com.pelvonia.asteria.mc.webapi.util.configuration.flowService.AdminIfxProcess;
import com.pelvonia.asteria.mc.webapi.util.configuration.flowService.FlowServiceIfx;
import com.pelvonia.asteria.monitor.Control;
import com.pelvonia.asteria.rest.Api;
import com.pelvonia.asteria.rest.RestCallHandler;
import com.pelvonia.asteria.security.aac.AACClient;
import com.pelvonia.asteria.security.aac.RoleException;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.mime.Encoder;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 컨트롤러의 기본 구현 클래스.
 */
abstract class ControllerBase extends AbstractController implements KeyConst {
    private static final String ASTERIA_CLIENT = "asteriaClient";

    /**
     * One formatter is shared by every instance and thread, and SimpleDateFormat keeps mutable
     * state while formatting, so both getFormatedDate methods lock on it.
     */
    private static SimpleDateFormat _df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss zzz");
    private static final String SERVER = "localhost";
    protected static final String SUPER_USER_NAME = "/asu";

    /**
     * Starts as the JVM default locale and is replaced whenever setLocale is called.
     */
    private Locale _locale = Locale.getDefault();

    /**
     * Maps each API url to its method name, allowed HTTP method and roles; filled once by the
     * constructor and only read afterwards.
     */
    private final HashMap<String, McApiInfo> _apiMap = new HashMap<String, McApiInfo>();

    public ControllerBase() {
        setApiMap();
    }

    /**
     * getClass() is the runtime subclass, so the scan sees that subclass's public methods,
     * inherited ones included, and its class-level role annotation. A url declared twice makes
     * construction fail with IllegalStateException. Method and class roles are merged, so a
     * DEVELOPER method in an ADMINISTRATOR class accepts either role. An API whose method and
     * class both lack role annotations ends up with no roles, which isSupportedRole treats as open
     * to every user.
     */
    private void setApiMap() {
        McApiRoleClass apiRoleClass = getClass().getAnnotation(McApiRoleClass.class);

        Method[] methods = getClass().getMethods();

        for (Method method : methods) {
            boolean hasAnnotation = method.isAnnotationPresent(Api.class);
            if (hasAnnotation) {
                Api api = method.getAnnotation(Api.class);
                McApiRoleMethod apiRoleMethod = method.getAnnotation(McApiRoleMethod.class);
                McApiInfo apiInfo = new McApiInfo(api.url(), method.getName(), api.httpMethod());

                if (_apiMap.containsKey(apiInfo.getUrl())) {
                    throw new IllegalStateException("URL already exists : " + apiInfo.getUrl());
                }

                // Roles from the method annotation are added to the API.
                if (apiRoleMethod != null) {
                    apiInfo.addRoles(apiRoleMethod.roles());
                }

                // Roles from the class annotation are added to every API of the class.
                if (apiRoleClass != null) {
                    apiInfo.addRoles(apiRoleClass.roles());
                }

                _apiMap.put(api.url(), apiInfo);
            }
        }
    }


    @Override
    public void setLocale(Locale locale) {
        _locale = locale;
    }

    protected Locale getLocale() {
        return _locale;
    }

    public Logger getLogger() {
        return getContext().getLogger();
    }

    /**
     * URL의 존재 여부를 검사한다.
     * 실제 URL에 해당하는 method가 존재하는지를 검사한다.
     * @param url
     * @return URL이 존재하면 true, 그렇지 않으면 false
     */
    @Override
    public boolean hasUrl(String url) {
        return _apiMap.get(url) != null;
    }

    /**
     * URL에 해당하는 Method명을 반환한다.
     *
     * @param url
     * @return URL에 해당하는 method명
     */
    @Override
    public String getMethodNameByUrl(String url) {
        // An unregistered url makes the map return null and this line then throws
        // NullPointerException; hasUrl is the check that avoids it.
        return _apiMap.get(url).getMethodName();
    }

    /**
     * 현재 요청된 URL에 대한 접근 가능 권한이 사용자에 있는지를 체크한다.
     * 현재 요청된 url에 대한 체크를 하려면 url이 필요하다.
     *
     * @param apiUrl
     * @return 접근 가능 권한이 있으면 true, 그 외엔 false
     */
    @Override
    public boolean isSupportedRole(String apiUrl) {
        McUser user = getCurrentUser();

        McApiInfo apiInfo = _apiMap.get(apiUrl);
        // The url must already be registered; the assert only fires with assertions enabled,
        // otherwise a missing entry fails on the next line with NullPointerException.
        assert apiInfo != null;

        if (apiInfo.getRoles().size() == 0) {
            return true;
        }

        // One matching role is enough, and roles are matched by their AAC role name.
        for (McAccessRole role : apiInfo.getRoles()) {
            if (user.hasRole(role.getAacRoleName())) {
                return true;
            }
        }

        return false;
    }

    protected String getSuperUserName() {
        return SUPER_USER_NAME;
    }

    protected boolean canViewAll() {
        return (UserUtil.isAdministrator(getCurrentUser()) || UserUtil.isOperator(getCurrentUser()));
    }

    /**
     * 사용자 아이디로부터 유효한 사용자를 반환한다.
     * 아이디를 사용자가 지정하지 않았을 경우에는 접속사용자를 반환한다.
     * 그러므로 유효성에 대한 검사가 필요하면 이 메소드를 override하여 수행하거나
     * 이 메소드를 호출한 메소드에서 수행해야한다.
     *
     * @param userName
     * @return 유효한 아이디일 경우 <code>McUser</code>, 그렇지 않을 경우 RestException 발생
     * @throws RestException
     */
    protected McUser getValidUser(String userName) throws RestException {
        try {
            McUser loginUser = getCurrentUser();

            if (StringUtil.isEmpty(userName)) {
                return loginUser;
            }

            // A bare name such as "bob" becomes "/bob" so it can match the canonical form used in
            // the next comparison and in the AAC lookup.
            if (! userName.startsWith("/")) {
                userName = "/" + userName;
            }

            // A case-insensitive match against the session user skips the AAC round trip, so
            // "/BOB" returns the logged-in user whose canonical name is "/bob".
            if (userName.equalsIgnoreCase(loginUser.getCanonicalName())) {
                return loginUser;
            }

            AACClient aacClient = getAacClient();

            // The lookup runs with the logged-in user's AAC identity; an unknown name gives 4002
            // with that name as detail.
            if (! aacClient.existUser(loginUser.getAacUser(), userName)) {
                throw new RestException(4002, userName);
            }

            return new McUser(aacClient.getUser(loginUser.getAacUser(), userName));

        } catch (AsteriaClientCommunicationException e) {
            // Communication failures map to 5101, a RoleException to 3101 with the missing role's
            // name, and other client or argument errors to 5102.
            throw new RestException(5101, e);
        } catch (RoleException e) {
            throw new RestException(3101, e.getRolename());
        } catch (AsteriaClientException e) {
            throw new RestException(5102, e);
        } catch (IllegalArgumentException e) {
            throw new RestException(5102, e);
        }
    }

    /**
     * The status is queried on every call; any value other than running ends the request with 5106
     * naming the service.
     */
    protected void checkServiceRunning(String serviceName) throws RestException {
        // status 2 means the service is running
        if (Control.status(serviceName) != 2) {
            throw new RestException(5106, serviceName);
        }
    }

    @Override
    protected final boolean isSupportedMethod(String httpMethod, String apiUrl) {
        // An unregistered url passes this check; a registered one must match its declared HTTP
        // method ignoring case, so "get" matches GET.
        McApiInfo apiInfo = _apiMap.get(apiUrl);

        return apiInfo == null
                ? true
                : apiInfo.getHttpMethod().name().equalsIgnoreCase(httpMethod);
    }

    final String getFormatedDate(long date) {
        synchronized (_df) {
            return _df.format(date);
        }
    }

    final String getFormatedDate(Date date) {
        synchronized (_df) {
            return _df.format(date);
        }
    }

    protected byte[] b64encodeBytes(byte[] data) throws IOException {
        return Encoder.encode(data, "base64");
    }

    protected String b64encode(byte[] data) throws IOException {
        // The encoded bytes are read back as UTF-8 text; base64 output is plain ASCII, so nothing
        // is lost.
        return new String(Encoder.encode(data, "base64"), "utf-8");
    }

    protected byte[] b64decodeBytes(byte[] data) throws IOException {
        return Encoder.decode(data, "base64");
    }

    protected byte[] b64decode(String b64string) throws IOException {
        return b64decodeBytes(b64string.getBytes("utf-8"));
    }

    protected String getURLEncode(String s, String encoding) throws IOException {
        return URLEncoder.encode(s, encoding);
    }

    protected String getURLDecode(String s, String encoding) throws IOException {
        return URLDecoder.decode(s, encoding);
    }

    @SuppressWarnings("unchecked")
    protected Map<String, String> getStreamMimeTypeMap() {
        // Returns null when the servlet context has no such attribute; the cast is unchecked, so a
        // value of another type only fails once it is used as a map.
        Object o = getContext().getServletContext().getAttribute("stream.mime.type");
        return (Map<String, String>) o;
    }

    protected String getStreamMimeType(String streamType) {
        Map<String, String> map = getStreamMimeTypeMap();
        // Falls back to application/octet-stream both when the map is absent and when it has no
        // entry for the given type.
        String mt = map == null ? "application/octet-stream" : map.get(streamType);

        return  mt == null ? "application/octet-stream" : mt;
    }


    /**
     * Never returns normally: the checks run in order and the first matching type picks the code,
     * and anything unmatched becomes 5000 with the original exception attached.
     */
    protected void throwCommonException(Exception e) throws RestException {
        if (e instanceof AsteriaClientCommunicationException) {
            throw new RestException(5101, (AsteriaClientCommunicationException) e);

        } else if (e instanceof AsteriaClientException) {
            throw new RestException(5102, (AsteriaClientException) e);

        } else if (e instanceof DataException) {
            throw new RestException(2102, (DataException) e);

        } else if (e instanceof IllegalStateException) {
            throw new RestException(2103, (IllegalStateException) e);
        }

        throw new RestException(5000, e);
    }

    public AsteriaSessionClient getClient(String server, String serviceId, McUser user) throws AsteriaClientException, RestException {
        // One client per servlet session is kept under the asteriaClient attribute. The server and
        // serviceId arguments are only used when nothing is cached, so a cached client keeps
        // whatever endpoint it was created for.
        Object clientObject = getSession().getAttribute(ASTERIA_CLIENT);

        if (clientObject != null && clientObject instanceof AsteriaSessionClient) {
            AsteriaSessionClient asteriaClient = (AsteriaSessionClient) clientObject;

            try {
                // A live client whose login user's ID differs from the requested user is logged
                // out and logged in again as that user; otherwise it is reused as is.
                if (asteriaClient.isSessionAlived()) {
                    if (asteriaClient.getLoginUser().getID() != user.getID()) {
                        asteriaClient.logout();
                        asteriaClient.login(user.getAacUser(), 60 * 60);
                    }
                } else {
                    // A dead session is logged out first, ignoring any failure, then logged in
                    // again with the same 60 * 60 value that every login here passes.
                    try { asteriaClient.logout(); } catch (Exception ignore) {}
                    asteriaClient.login(user.getAacUser(), 60 * 60);
                }

            } catch (NotLoginException e) {
                // Raised when the client holds no login yet; a fresh login recovers it.
                asteriaClient.login(user.getAacUser(), 60 * 60);
            }

            return asteriaClient;

        } else {
            AsteriaSessionClient asteriaClient = createClient(server, serviceId, user);

            // The destroy handler logs the client out when the servlet session ends and ignores
            // errors, so the session teardown goes on regardless.
            getSession().setAttribute(ASTERIA_CLIENT, asteriaClient,
                    new SessionObject.SessionDestroyedHandler() {
                        @Override
                        public void sessionDestroyed(Object value) {
                            if (value instanceof AsteriaSessionClient) {
                                try {
                                    AsteriaSessionClient asteriaClient = (AsteriaSessionClient) value;

                                    if (asteriaClient.isSessionAlived())
                                        asteriaClient.logout();

                                } catch (Exception ignore) {
                                }
                            }
                        }
                    }
            );

            return asteriaClient;
        }
    }

    /**
     * Always builds and logs in a new client without touching the session cache.
     * getFlowAdminClient(String, McUser) uses it directly, so those clients are not logged out by
     * the session handler.
     */
    private AsteriaSessionClient createClient(String server, String serviceId, McUser user) throws RestException, AsteriaClientException {
        String url = getServerUrlRest(server, serviceId);
        RestCallHandler callHandler = new RestCallHandler(url);
        AsteriaSessionClient asteriaClient = new AsteriaSessionClient(callHandler);
        asteriaClient.login(user.getAacUser(), 60 * 60);

        return asteriaClient;
    }

    public AsteriaSessionClient getClient(String server, String serviceId) throws AsteriaClientException, RestException {
        return getClient(server, serviceId, getCurrentUser());
    }

    public AsteriaSessionClient getClient(McUser user) throws AsteriaClientException, RestException {
        return getClient(getServer(), getDefaultServiceId(), user);
    }

    /**
     * flowservice 설정에서 admin 프로세스의 port 번호를 얻어 URL을 만든다.
     * @param server
     * @param serviceId
     * @throws RestException
     */
    private String getServerUrlRest(String server, String serviceId) throws RestException {
        try {
            FlowServiceIfx flowServiceIfx = ConfigurationUtils.getFlowServiceIfx();
            AdminIfxProcess adminProcess = flowServiceIfx.getAdminProcess("Admin-HTTPD");
            if(adminProcess.getEnable()) {
                return
                    "http://" + server +
                        ":" + adminProcess.getPort();
            } else {
                adminProcess = flowServiceIfx.getAdminProcess("Admin-SSL");
                return "https://" + server +
                        ":" + adminProcess.getPort();
            }
        } catch (ConfigurationException e) {
            throw new RestException(5102, e);
        } catch (DataParseException e) {
            throw new RestException(5102, e);
        }
    }

    protected McUser getCurrentUser() {
        return getSession().getUser();
    }

    /**
     * Goes through the two-argument overload, so the client is created afresh for the given user
     * instead of coming from the session.
     */
    protected FlowAdminClient getFlowAdminClient(McUser user) throws RestException {
        try {
            return getFlowAdminClient(getDefaultServiceId(), user);
        } catch (AsteriaClientException e) {
            throw new RestException(5101, e);
        }
    }

    protected FlowAdminClient getFlowAdminClient() throws RestException {
        try {
            return getFlowAdminClient(getDefaultServiceId());
        } catch (AsteriaClientException e) {
            throw new RestException(5101, e);
        }
    }

    protected AACClient getAacClient() {
        return getContext().getRestHandler().getAacClient();
    }

    protected FlowDeployClient getFlowDeployClient() throws AsteriaClientException, RestException {
        return new FlowDeployClient(getClient(getServer(), getDefaultServiceId()));
    }

    /**
     * An empty serviceId falls back to "flowservice"; the server is always localhost.
     */
    protected FlowAdminClient getFlowAdminClient(String serviceId) throws AsteriaClientException, RestException {
        if (StringUtil.isEmpty(serviceId)) {
            serviceId = getDefaultServiceId();
        }

        return new FlowAdminClient(getClient(getServer(), serviceId));
    }

    protected FlowAdminClient getFlowAdminClient(String serviceId, McUser user) throws AsteriaClientException, RestException {
        if (StringUtil.isEmpty(serviceId)) {
            serviceId = getDefaultServiceId();
        }

        return new FlowAdminClient(createClient(getServer(), serviceId, user));
    }

    private String getDefaultServiceId() {
        return "flowservice";
    }

    private String getServer() {
        return SERVER;
    }

    /**
     * 유효한 사용자 id인지 확인한다.
     * @param userName
     * @return 유효하면 true
     */
    protected boolean isValidUser(String userName) {
        // With SUPER_USER_NAME "/asu", the name "/asu" is valid but "/team/asu" is not, and any
        // name not ending in "/asu" is valid. getSuperUserName may be overridden, which changes
        // the one exempt name while the suffix test keeps using the constant.
        if (userName.endsWith(SUPER_USER_NAME) &&
                !userName.equals(getSuperUserName())) // '/asu'로 끝나는 이름은 슈퍼유저 자신만 허용한다.
            return false;
        else
            return true;
    }
}
