/*
 * Routes each request: a path ending in a slash becomes its index.html when one exists under the
 * document root, paths with a static-file extension are streamed from there, and one- or
 * two-segment paths are mapped by reflection to a controller class and an action method, after
 * which the controller's renderer choice selects a Velocity template, a JSON body or a redirect.
 * init must run first to set the shared roots, and the first request builds a shared
 * ApiRequestInfo. Missing targets redirect to the context root, failed login checks to /login/,
 * and other failures get an HTML error page.
 */
package com.pelvonia.asteria.mc2.servlet;

import com.pelvonia.asteria.log.LogException;
import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.mc.webapi.servlet.RestServlet;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationException;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationUtils;
import com.pelvonia.asteria.mc.webapi.util.configuration.McIfx;
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.McIfxProcess;
import com.pelvonia.asteria.mc2.McException;
import com.pelvonia.asteria.mc2.net.ApiRequestInfo;
import com.pelvonia.asteria.net.http.HttpContext;
import com.pelvonia.asteria.net.http.HttpProcess;
import com.pelvonia.asteria.net.util.ResponseUtil;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.velocity.SystemService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

public class FrontServlet extends HttpServlet {

    private static final String HTTP = "http";

    private static final String IFX_PARAM_NAME_PORT = "port";

    /**
     * Japanese, used when a request supplies no locale and as the language of the template
     * directory used when a page is missing for the request's language.
     */
    private static final Locale DEFAULT_LOCALE = new Locale("ja", "", "");

    /**
     * Matches the empty string or any path ending in '/', such as "/" or "/admin/"; only these
     * paths get an index.html lookup.
     */
    private static final Pattern DIRECTORY_PATTERN = Pattern.compile("^(|.*/)$");

    /**
     * Found at the end of the path, case-sensitively, so "/a.PNG" and "/data.json" are not static
     * requests; the dot also stops both controller patterns from matching, so both end in a
     * redirect to the root. group(1) is the key into CONTENT_TYPE_MAP.
     */
    private static final Pattern STATIC_PATTERN = Pattern
            .compile("\\.(html|css|js|gif|ico|png|jpg|jpeg)$");
    /**
     * Two segments of letters, digits and underscores, the second possibly empty:
     * "/user_list/show_detail" gives controller "user_list" and action "show_detail", and
     * "/user_list/" gives an empty action that becomes index.
     */
    private static final Pattern CONTROLLER_PATTERN = Pattern
            .compile("^/([_a-zA-Z0-9]+)/([_a-zA-Z0-9]*)$");
    /**
     * One segment, possibly empty, served by the root controller: "/login" calls its login method
     * and "/" its index method.
     */
    private static final Pattern ROOT_CONTROLLER_PATTERN = Pattern
            .compile("^/([_a-zA-Z0-9]*)$");

    /**
     * Controller classes are looked up as this package, a dot, the camel-cased path segment and
     * "Controller"; an empty segment uses RootController.
     */
    private static final String CONTROLLER_PACKAGE = "com.pelvonia.asteria.mc2.controller";
    private static final String DEFAULT_CONTROLLER = "RootController";
    private static final String CONTROLLER_DEFAULT_METHOD = "index";
    private static final String TEMPLATE_DIR = "template";

    private static final String DEFAULT_HTML_FILE = "index.html";

    protected static final String LAYOUT_TEMPLATE_FILE = "layout.vm";

    private static final int FILE_IO_BUFFER_SIZE = 4096;
    /**
     * Lower-case extension to Content-Type value, unmodifiable after class initialisation; the
     * json entry is only reached through renderJson, since STATIC_PATTERN has no json alternative.
     */
    protected static final Map<String, String> CONTENT_TYPE_MAP;
    static {
        Map<String, String> contentTypeMap = new HashMap<String, String>();
        contentTypeMap.put("html", "text/html; charset=utf-8");
        contentTypeMap.put("css", "text/css; charset=utf-8");
        contentTypeMap.put("js", "text/javascript; charset=utf-8");
        contentTypeMap.put("json", "text/javascript; charset=utf-8");
        contentTypeMap.put("gif", "image/gif");
        contentTypeMap.put("png", "image/png");
        contentTypeMap.put("jpg", "image/jpeg");
        contentTypeMap.put("jpeg", "image/jpeg");
        contentTypeMap.put("ico", "image/ico");
        CONTENT_TYPE_MAP = Collections.unmodifiableMap(contentTypeMap);
    }

    /**
     * Static, so shared by all instances and set only by the first init that finds _root empty.
     * _root is the document base holding the template directory; _htdocs adds the document root
     * and is where static files and index.html are looked up.
     */
    private static String _root = null;
    private static String _htdocs = null;

    protected Locale _locale = (Locale) DEFAULT_LOCALE.clone();

    /**
     * Locale of the request being served on this thread; service clears it first so a value set
     * for an earlier request on a reused thread does not carry over when the new request has no
     * locale.
     */
    private final ThreadLocal<Locale> _requestLocale = new ThreadLocal<Locale>();

    /**
     * Built on the first request and handed to every controller; while construction keeps failing
     * it stays null and each request retries.
     */
    private static ApiRequestInfo _requestInfo;

    private static Logger _logger = null;

    /**
     * Passed to ResponseUtil.setDefaultHeaders before static files, rendered pages, JSON, error
     * pages and the root and login redirects.
     */
    private HttpProcess _hprocess = null;

    @Override
    public void init() throws ServletException {
        super.init();
        // The cast requires the container to supply an HttpContext; any other context fails here
        // with ClassCastException.
        HttpContext context = (HttpContext) getServletContext();
        _hprocess = context.getHostContext().getHttpProcess();

        if (StringUtil.isEmpty(_root)) {
            // HttpServletRequest.getServletPath等はHttpContextの
            // getDocumentBase+getDocumentRootで返値のサブパスを対象とした仕様になっている
            _root = context.getDocumentBase();
            // HttpContextに_htdocsを設定・アクセスするAPIがないため
            _htdocs = _root + "/" + context.getDocumentRoot();
            // Checked only in the init that sets the roots; when the template directory is absent,
            // RestServlet.extractTemplates is given the document base.
            if (!new File(_root, TEMPLATE_DIR).exists()) {
                RestServlet.extractTemplates(new File(_root));
            }
        }
        try {
            if (_logger == null)
                _logger = new Logger("com.pelvonia.asteria.mc2", null);
        } catch (LogException e) {
            // ignore
        }
    }

    /**
     * Reduces any client locale to one of three by language alone: any Chinese variant such as
     * zh_TW becomes zh_CN, Japanese stays ja, and anything else, for example fr_FR, becomes
     * English, so template paths use zh, ja or en.
     */
    private Locale complementLocale(Locale locale) {
        if (locale.getLanguage().equals(Locale.CHINESE.getLanguage())) {
            return Locale.SIMPLIFIED_CHINESE;
        } else if (locale.getLanguage().equals(Locale.JAPANESE.getLanguage())) {
            return Locale.JAPANESE;
        } else {
            return Locale.ENGLISH;
        }
    }

    @Override
    public void service(HttpServletRequest request, HttpServletResponse response)
            throws IOException {

        Locale locale = request.getLocale();
        _requestLocale.remove();
        if (locale != null) {
            // ロケールによる言語切り替え呼び出し
            setLocale(complementLocale(locale));
        }

        // request文字コード設定
        try {
            // Must precede any parameter read to affect how parameters are decoded; UTF-8 is a
            // charset every Java runtime supports, so the catch stays empty.
            request.setCharacterEncoding("utf-8");
        } catch (UnsupportedEncodingException e) {
        } // ignore

        try {
            // A configuration or number-format error here reaches the Throwable handler below and
            // ends as an error page.
            if (_requestInfo == null) {
                // 初回呼び出しのタイミングでApiRequestInfoインスタンスを生成
                _requestInfo = createRequestInfo(request);
            }
            String path = request.getServletPath();
            // Normalised to "/" so both the index.html lookup and the root controller pattern
            // apply.
            if (path.length() == 0) {
                path = "/";
            }
            String filePath = path;
            Matcher matcher = DIRECTORY_PATTERN.matcher(path);
            // Example: "/admin/" with htdocs/admin/index.html present becomes "/admin/index.html"
            // and is served statically; without that file it stays "/admin/" and reaches the index
            // action of AdminController through the controller pattern.
            if (matcher.matches()) {
                // ファイル指定なしのリクエスト
                File file = new File(_htdocs + path + DEFAULT_HTML_FILE);
                if (file.exists() && file.isFile()) {
                    filePath = path + DEFAULT_HTML_FILE;
                }
            }
            // Only filePath, which may carry the appended index.html, is tested as a static file;
            // controller matching below uses the original path.
            matcher = STATIC_PATTERN.matcher(filePath);
            if (matcher.find()) {
                String fullPath = _htdocs + filePath;
                File file = new File(fullPath);
                // The canonical-path check rejects files whose resolved location lies outside
                // _htdocs; such a file, a missing one or a directory all lead to a redirect to the
                // root.
                if (file.exists() && file.isFile() && isUnderHtdocs(file)) {
                    String extension = matcher.group(1).toLowerCase();
                    outputStaticFile(file, response,
                            CONTENT_TYPE_MAP.get(extension));
                    return;
                } else {
                    throw new FileNotFoundException();
                }
            }

            matcher = CONTROLLER_PATTERN.matcher(path);
            if (matcher.matches()) {
                dispatch(request, response, matcher.group(1),
                        matcher.group(2));
                return;
            }

            matcher = ROOT_CONTROLLER_PATTERN.matcher(path);
            if (matcher.find()) {
                dispatch(request, response, "", matcher.group(1));
                return;
            }

            // Reached for deeper paths such as "/a/b/c" or segments holding characters like '-'.
            throw new PageNotFoundException();
        } catch (FileNotFoundException e) {
            redirectToRoot(request, response);
        } catch (PageNotFoundException e) {
            redirectToRoot(request, response);
        } catch (McException e) {
            // NotLoginException is an McException subtype, thrown by dispatch's login check or by
            // an action, and leads to the login page rather than the error page.
            if (e instanceof NotLoginException) {
                redirectToLoginPage(request, response);
            } else {
                e.printStackTrace();
                renderError(request, response, e);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            renderError(request, response, t);
        }
    }

    /**
     * Reads the MC-HTTPD process configuration: the API port from its accepter parameters and the
     * API path, plus the default session timeout, preferring the MC parameter over the API one,
     * which it stores in McSession as a side effect. The returned info always uses http and
     * localhost.
     */
    @SuppressWarnings("unchecked")
    private ApiRequestInfo createRequestInfo(HttpServletRequest request)
            throws ConfigurationException {

        String port;
        String protocol;

        final McIfx ifx = ConfigurationUtils.getMcIfx();
        final McIfxProcess ifxProcess = ifx.getMcIfxProcess("MC-HTTPD");
        port = ifxProcess.getAccepterParamText(IFX_PARAM_NAME_PORT);
        protocol = HTTP;

        String defaultTimeout = ifxProcess.getMcParam("default.session.timeout");
        if (StringUtil.isEmpty(defaultTimeout)) {
            defaultTimeout = ifxProcess.getApiParam("default.session.timeout");
        }
        // If both timeout values are missing or non-numeric, parseInt throws NumberFormatException
        // before any ApiRequestInfo exists; a non-numeric port fails the same way below.
        McSession.setTimeOut(Integer.parseInt(defaultTimeout));

        return new ApiRequestInfo(protocol, getApiServerName(), Integer
                .parseInt(port), ifxProcess.getApiPath());
    }

    private String getApiServerName() {
        return "localhost";
    }

    /**
     * Compares canonical paths, so symbolic links and ".." are resolved first. The base gets a
     * trailing separator so a sibling with the same prefix, such as htdocs2/a.css beside htdocs,
     * is not accepted.
     */
    private boolean isUnderHtdocs(File file) throws IOException {
        String base = new File(_htdocs).getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Headers, type and length are set before the body is written, since the response may commit
     * once output starts. The file is copied in 4096-byte chunks; a SocketException while writing,
     * such as a client disconnecting, ends the copy quietly, and try-with-resources closes the
     * input either way.
     */
    private void outputStaticFile(File file, HttpServletResponse response,
            String contentType) throws IOException {
        ResponseUtil.setDefaultHeaders(response, _hprocess);
        response.setContentType(contentType);
        response.setContentLength((int) file.length());
        ServletOutputStream out = response.getOutputStream();
        try(BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
            byte[] buf = new byte[FILE_IO_BUFFER_SIZE];
            int len;
            while ((len = in.read(buf)) != -1) {
                try {
                    out.write(buf, 0, len);
                } catch (SocketException e) {
                    break;
                }
            }
        }
        response.flushBuffer();
    }

    /**
     * Builds the controller for the path segments, injects request state, enforces login, invokes
     * the action and renders what the controller chose. An unknown class or method redirects to
     * the root; a class that cannot be instantiated or is not a ControllerBase ends in the error
     * page.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void dispatch(HttpServletRequest request,
            HttpServletResponse response, String controllerPart,
            String methodPart) throws Exception {

        String className = pathToClassName(controllerPart);
        Class clazz = null;
        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            redirectToRoot(request, response);
            return;
        }

        ControllerBase controller = null;
        try {
            controller = (ControllerBase) clazz.getDeclaredConstructor().newInstance();
        } catch (InstantiationException | NoSuchMethodException | InvocationTargetException | IllegalArgumentException e) {
            throw new ServletException("Invalid controller: " + className);
        } catch (IllegalAccessException | SecurityException e) {
            throw new ServletException("Security error");
        }

        controller.setRequest(request);
        controller.setResponse(response);
        controller.setLocale(currentLocale());
        controller.setRequestInfo(_requestInfo);
        controller.setLogger(_logger);
        // All setters run before readSession, and the session is read before the login check and
        // before any action method.
        controller.readSession();

        if (controller.isRequireAuthentication()) {
            if (!controller.isLogin()) {
                throw new NotLoginException();
            }
        }

        // An empty action, from "/" or "/user_list/", becomes index; the original methodPart, not
        // the camel-cased name, later forms the template path.
        if (StringUtil.isEmpty(methodPart)) {
            methodPart = CONTROLLER_DEFAULT_METHOD;
        }
        String methodName = pathToMethodName(methodPart);

        try {
            // getMethod finds only public parameterless methods, inherited ones included; any
            // other name redirects to the root.
            Method method = clazz.getMethod(methodName);
            method.invoke(controller);
        } catch (NoSuchMethodException e) {
            redirectToRoot(request, response);
            return;
        } catch (IllegalArgumentException e) {
            throw new ServletException("Invalid action method2: " + methodName,
                    e);
        } catch (IllegalAccessException e) {
            throw new ServletException("Invalid action method3: " + methodName,
                    e);
        } catch (InvocationTargetException e) {
            // Exceptions thrown by the action arrive wrapped. A login failure is rethrown as is,
            // even for Ajax; other causes become a JSON error body for Ajax requests, or are
            // rethrown for the error page.
            Throwable t = e.getCause();
            if (t instanceof NotLoginException) {
                throw (NotLoginException) t;
            }
            if (isAjaxRequest(request)) {
                controller.renderJsonError(t.getMessage());
                renderJson(response, controller);
                return;
            }
            if (t instanceof ServletException) {
                throw (ServletException) t;
            } else if (t instanceof McException) {
                throw (McException) t;
            } else {
                throw new ServletException(t);
            }
        }

        // The renderer is read after the action has run, so the action decides it. METHOD_VM
        // builds the path from the raw URL segments: "/user_list/show_detail" renders
        // "user_list/show_detail.vm", while a root action "/login" gives "/login.vm" because
        // controllerPart is empty. Any other value writes nothing.
        switch (controller.getRenderer()) {
        case METHOD_VM:
            renderTemplate(getRequestTemplateBase(),
                    controllerPart + "/" + methodPart + ".vm", response,
                    controller);
            return;
        case SPECIFIED_VM:
            renderTemplate(getRequestTemplateBase(), controller.getRenderingPage(),
                    response, controller);
            return;
        case JSON:
            renderJson(response, controller);
            return;
        case REDIRECT:
            response.sendRedirect(request.getContextPath()
                    + controller.getRedirectDestination());
            break;
        default:
            break;
        }
    }

    private void redirectToRoot(HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        ResponseUtil.setDefaultHeaders(response, _hprocess);
        response.sendRedirect(request.getContextPath());
    }

    private void redirectToLoginPage(HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        ResponseUtil.setDefaultHeaders(response, _hprocess);
        response.sendRedirect(request.getContextPath() + "/login/");
    }

    /**
     * Any value of this header counts, not only XMLHttpRequest.
     */
    private boolean isAjaxRequest(HttpServletRequest request) {
        return request.getHeader("X-Requested-With") != null;
    }

    private Locale currentLocale() {
        Locale locale = _requestLocale.get();
        return locale != null ? locale : _locale;
    }

    private String getLocaleLanguage() {
        return currentLocale().getLanguage();
    }

    private void setLocale(Locale locale) {
        // リクエスト毎のロケールを設定
        _requestLocale.set(locale);
    }

    /**
     * For a Japanese request this is the document base plus "/template/ja/"; the language comes
     * from the thread's locale.
     */
    private String getRequestTemplateBase() {
        return _root + "/" + TEMPLATE_DIR + "/" + getLocaleLanguage() + "/";
    }

    private String getDefaultTemplateBase() {
        return _root + "/" + TEMPLATE_DIR + "/"
                + DEFAULT_LOCALE.getLanguage() + "/";
    }

    /**
     * Encodes to UTF-8 bytes first so Content-Length is a byte count; a multi-byte character adds
     * more than one.
     */
    private void renderJson(HttpServletResponse response,
            ControllerBase controller) throws IOException {
        byte[] bytes = controller.getJson().getBytes("utf-8");
        ResponseUtil.setDefaultHeaders(response, _hprocess);
        response.setContentType(CONTENT_TYPE_MAP.get("json"));
        response.setContentLength(bytes.length);
        response.getOutputStream().write(bytes);
        response.flushBuffer();
    }

    protected String getControllerPackage() {
        return CONTROLLER_PACKAGE;
    }

    /**
     * Splits on underscores, drops empty pieces and upper-cases only the first letter of each:
     * "user_list" gives UserListController, "userLIST" gives UserLISTController and "a__b" gives
     * ABController.
     */
    private String pathToClassName(String name) {
        if (StringUtil.isEmpty(name)) {
            return getControllerPackage() + "." + DEFAULT_CONTROLLER;
        }
        String[] words = name.split("_");
        StringBuilder sb = new StringBuilder(getControllerPackage());
        sb.append(".");
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            if (word.length() > 0) {
                String head = word.substring(0, 1);
                String remainder = word.substring(1);
                sb.append(head.toUpperCase()).append(remainder);
            }
        }
        sb.append("Controller");
        return sb.toString();
    }

    /**
     * Keeps the first piece as is and upper-cases the first letter of each later piece, so
     * "show_detail" becomes showDetail. An empty first piece is skipped, so "_detail" becomes
     * Detail.
     */
    private String pathToMethodName(String name) {
        String[] words = name.split("_");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            if (word.length() > 0) {
                if (i == 0) {
                    sb.append(word);
                    continue;
                }
                String head = word.substring(0, 1);
                String remainder = word.substring(1);
                sb.append(head.toUpperCase()).append(remainder);
            }
        }
        return sb.toString();
    }

    /**
     * A null map gives an empty context; otherwise every entry is copied.
     */
    protected VelocityContext createVelocityContext(Map<String, Object> context) {
        VelocityContext velocityContext = new VelocityContext();
        if (context == null) {
            return velocityContext;
        }
        for (String key : context.keySet()) {
            velocityContext.put(key, context.get(key));

        }
        return velocityContext;
    }

    /**
     * Falls back to the Japanese directory when the file is missing from the given one, without
     * checking that the fallback has it. Only the page file is checked, even when layout.vm is
     * what gets loaded.
     */
    protected File getTemplateDir(String dir, String file) {
        String directory = dir;
        File f = new File(dir, file);
        if (!f.exists()) {
            directory = getDefaultTemplateBase();
        }
        return new File(directory);
    }

    /**
     * Entries are layered in order: controller data, util, then UI resource strings, which replace
     * any controller entry with the same key; page and VelocityUtil go onto the Velocity context
     * afterwards and win over both. Output is merged into memory first so its UTF-8 byte length
     * can be sent before the body.
     */
    protected void renderTemplate(String dir, String file,
            HttpServletResponse response, ControllerBase controller)
            throws Exception {
        
        // Session values are exposed only for controllers requiring login, which have already
        // passed the login check in dispatch.
        if (controller.isRequireAuthentication()) {
            // セッション情報をコンテキストに格納
            controller.store("session", controller.getSession());
            controller.store("role", controller.getSession().getRole());
            controller.store("sidebarStatus", controller.getSession().getSidebarStatus());
        }

        Map<String, Object> context = controller.getContext();
        context.put("util", TemplateUtil.getInstance());
        File templateDir = getTemplateDir(dir, file);
        setResourceToContext(context);

        VelocityContext velocityContext = createVelocityContext(context);

        StringWriter writer = new StringWriter();
        Template body = null;
        // Looked up by template file name and locale; "page" is absent from the context when none
        // exists.
        PageInfo pageInfo = PageInfoFactory.getPageInfo(file, currentLocale());
        if (pageInfo != null) {
            velocityContext.put("page", pageInfo);
        }
        if (controller.isNeedsEnvelope()) {
            // ページの融合が必要な場合は、テンプレートファイルを layout.vm に
            body = VelocityManager.getInstance().getFileTemplate(templateDir,
                    LAYOUT_TEMPLATE_FILE);
        } else {
            // 現在の遷移先
            body = VelocityManager.getInstance().getFileTemplate(templateDir,
                    file);
        }
        velocityContext.put("VelocityUtil", new SystemService("UTF-8")); // 文字コードUTF-8
        body.merge(velocityContext, writer);

        byte[] bytes = writer.toString().getBytes("utf-8");
        ResponseUtil.setDefaultHeaders(response, _hprocess);
        response.setContentType(CONTENT_TYPE_MAP.get("html"));
        response.setContentLength(bytes.length);
        response.getOutputStream().write(bytes);
        response.flushBuffer();
    }

    /**
     * Copies the current locale's UI strings into the map, overwriting entries with equal keys.
     */
    protected void setResourceToContext(Map<String, Object> context) {
        Map<String, String> resources = UiResourceManager.getInstance()
                .getResource(currentLocale());
        for (String key : resources.keySet()) {
            context.put(key, resources.get(key));
        }
    }
    /**
     * The page shows only the HTML-escaped message, and only when it is not blank; the stack
     * trace, plus the root cause of a ServletException, goes to the servlet log. A failed write is
     * rethrown to service's caller.
     */
    private void renderError(HttpServletRequest request,
            HttpServletResponse response, Throwable cause) throws IOException {
        StringBuilder html = new StringBuilder();
        html.append("<html>");
        html.append("<head><title>Error</title></head>");
        html.append("<body>");
        html.append("<h2>500 : Error</h2>");
        html.append("<hr>");
        html.append("<a href=\"/mc\">go to index</a>");
        html.append("<hr>");
        html.append("<pre>");

        // メッセージ
        String why = cause.getMessage();
        if (why != null && why.trim().length() > 0)
            html.append(escapeHtml(why) + "<br>");

        // stackTrace
        StringBuilder trace = new StringBuilder();
        if (cause != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            cause.printStackTrace(pw);
            trace.append(sw.toString());
            if (cause instanceof ServletException) {
                Throwable t = ((ServletException) cause).getRootCause();
                if (null != t) {
                    StringWriter swRoot = new StringWriter();
                    PrintWriter pwRoot = new PrintWriter(swRoot);
                    t.printStackTrace(pwRoot);
                    trace.append(swRoot.toString());
                }
            }
        }
        log(trace.toString());

        html.append("</pre>");
        html.append("</body>");
        html.append("</html>");
        byte[] bytes = null;
        try {
            bytes = html.toString().getBytes("utf-8");
            ResponseUtil.setDefaultHeaders(response, _hprocess);
            response.setContentLength(bytes.length);
            response.getOutputStream().write(bytes);
            response.flushBuffer();
        } catch (UnsupportedEncodingException e) {
             // ignore
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Escapes only <, > and &: "a<b & c" becomes "a&lt;b &amp; c".
     */
    private static String escapeHtml(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
