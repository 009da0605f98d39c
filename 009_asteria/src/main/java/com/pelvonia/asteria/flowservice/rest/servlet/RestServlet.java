/*
 * Servlet that serves static files from a document tree unpacked at startup and passes every other
 * request to a RestHandler. init first extracts the htdocs and template resources from the jar
 * that holds this servlet's class into the context's document base. It then takes a handler from a
 * ServletContext attribute, or creates, initializes and stores one through createRestHandler. GET
 * looks for an existing file first, while POST, PUT and DELETE always go to the handler. destroy
 * releases the handler before the superclass cleanup.
 */
package com.pelvonia.asteria.flowservice.rest.servlet;

import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.net.http.DefaultServlet;
import com.pelvonia.asteria.net.http.HttpContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Rest 인터페이스 서블릿
 *
 */
public class RestServlet extends DefaultServlet {

    /**
     * Name of the ServletContext attribute that holds the shared handler, so servlets in one
     * context reuse a single instance.
     */
    public static final String KEY_HANDLER = "com.pelvonia.asteria.flowservice.rest.servlet.RestHandler";

    private static final long serialVersionUID = 7360463077029726702L;

    /**
     * Set by initHandler and cleared to null by destroyHandler.
     */
    protected RestHandler _handler = null;
    private Logger _logger = null;

    @Override
    public void init() throws ServletException {
        super.init();
        // Requires the servlet context to be an HttpContext. The logger is needed before
        // initDocumentRoot, which logs directory creation.
        _logger = ((HttpContext) getServletContext()).getLogger();

        // 도큐먼트 체계 초기화
        initDocumentRoot();

        // 핸들러 초기화
        initHandler();

        _logger.debug("Initialize " + getClass().getSimpleName());
    }

    @Override
    public void destroy() {
        // The handler is released before the superclass tears down its own state.
        destroyHandler();
        super.destroy();
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // Only paths that exist on disk, files or directories, are served statically; anything
        // else is treated as a REST call.
        String path = getPath(request);
        File file = getFile(request, path);
        if (file.exists()) {
            responseStaticContents(request, response, path, file);
        } else {
            _handler.process(request, response);
        }
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        _handler.process(request, response);
    }

    protected void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        _handler.process(request, response);
    }

    protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        _handler.process(request, response);
    }

    /**
     * DefaultServlet을 대신해 정적 콘텐츠를 출처
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @param path String 요청된 경로
     * @param file File 파일
     * @throws ServletException 실행 중 예외 발생
     */
    protected void responseStaticContents(HttpServletRequest request, HttpServletResponse response, String path, File file) throws ServletException {
        try {
            // Directory check.
            if (file.isDirectory()) {
                // If checkWelcome returns false, nothing more is done here.
                if (!checkWelcome( request, response ))
                    return;
                // Directory listing is refused with 403 unless _listing is enabled.
                if (!_listing) {
                    response.sendError(HttpServletResponse.SC_FORBIDDEN);
                    return;
                }

                // Directories are checked against the allow rules as path + ".".
                if (!checkAllowPath(path + ".")) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }

                buildDirectory( request, response, path , file );
                return;
            }

            if (!checkAllowPath(path)) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            // When checkIfHeaders returns false, no resource is served.
            if (checkIfHeaders( request, response, file )){
                serveResource( request, response, true, path, file );
            }

        } catch (IOException e) {
            // I/O errors while serving become ServletException.
            throw new ServletException(e);
        }
    }

    /**
     * 문서루트 (htdocs & template)를 초기화. jar 파일로 부터 지정한 경로의 자원들을 압축해제 해서 적절한 곳에 옮긴다.
     * - /htdocs를 패키징된 jar로부터 지정된 컨텍스트의 documentRoot로 옮긴다.
     * - /template를 패키징된 jar로부터 지정된 컨텍스트의 document아래로 옮긴다.
     * @throws ServletException 실행중 예외 발생
     */
    protected void initDocumentRoot() throws ServletException {
        // Null when the servlet class was not loaded from a jar, and that makes servlet
        // initialization fail.
        String jarFile = getJarFileName();
        if (jarFile == null) {
            throw new ServletException("not found jar file.");
        }

        // Only the jar's file name is kept; it is resolved under the system library path.
        File jar = new File(PathManager.getSystemLibraryPath(), jarFile);

        HttpContext ctx = (HttpContext) getServletContext();

        // documentBase
        File docBase = new File(ctx.getDocumentBase());
        if (!docBase.exists()) {
            _logger.debug("create document base. " + ctx.getDocumentBase());
            // The result of mkdirs is not checked; a failure shows up later when files are
            // written.
            docBase.mkdirs();
        }

        // document에 문서 루트 정보가 설정되어있음
        File docRoot = new File(docBase, ctx.getDocumentRoot());
        if (!docRoot.exists()) {
            _logger.debug("create document root. " + ctx.getDocumentRoot());
            docRoot.mkdirs();
        }

        // htdocs를 루트에 설치
        decompress(jar, docRoot, "com/pelvonia/asteria/flowservice/rest/resource/htdocs");

        // The template tree sits beside the document root under docBase, not inside it.
        File templateRoot = new File(docBase, "template");
        if (!templateRoot.exists()) templateRoot.mkdirs();
        decompress(jar, templateRoot, "com/pelvonia/asteria/flowservice/rest/resource/template");

    }

    /**
     * ZIP에서 extractPrefix 이하의 자원을 추출한다.
     * @param src File 입력 ZIP 파일
     * @param distDir File 작업디렉토리
     * @param extractPrefix String 작업디렉토리지정
     * @throws ServletException 에러 발생
     */
    protected void decompress(File src, File distDir, String extractPrefix) throws ServletException {
        ZipFile zip = null;

        try {
            zip = new ZipFile(src);
            byte[] buf = new byte[4096];
            int size;

            ZipEntry entry;
            Enumeration<? extends ZipEntry> e = zip.entries();
            while (e.hasMoreElements()) {

                entry = e.nextElement();
                // The length of the prefix. An entry named exactly the prefix is skipped, since
                // its name is not longer.
                int len = extractPrefix.length();

                String name = entry.getName();

                // The prefix has no trailing slash, so a stripped name keeps its leading "/". For
                // example, ".../htdocs/index.html" becomes "/index.html".
                if (name.startsWith(extractPrefix) && name.length() > len) {

                    name = name.substring(len);

                    // new File(distDir, "/index.html") resolves to distDir/index.html.
                    File outFile = new File(distDir, name);
                    if (entry.isDirectory()) {
                        // Directory entries are created as found. For file entries,
                        // FileOutputStream overwrites any existing file.
                        outFile.mkdirs();
                    } else {
                        InputStream is = null;
                        FileOutputStream fos = null;
                        try {
                            is = zip.getInputStream(entry);
                            fos = new FileOutputStream(outFile);
                            // The data is copied in chunks of up to 4096 bytes.
                            size = is.read(buf);
                            while (size != -1) {
                                fos.write(buf, 0, size);
                                size = is.read(buf);
                            }
                        } finally {
                            // The output is closed before the input; both run even if the copy
                            // throws.
                            if (fos != null) fos.close();
                            if (is != null) is.close();
                        }
                    }
                }
            }

        } catch (ZipException e) {
            throw new ServletException(e);
        } catch (IOException e) {
            throw new ServletException(e);
        } finally {
            // A failure to close the zip also becomes ServletException, and it replaces any
            // exception already thrown in the try block.
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                    throw new ServletException(e);
                }
            }
        }
    }

    /**
     * 핸들러 초기화
     *
     * @throws ServletException 초기화 중 예외 발생
     */
    protected void initHandler() throws ServletException {
        ServletContext ctx = getServletContext();
        // A handler stored by an earlier servlet in this context is reused without calling init
        // again.
        RestHandler handler = (RestHandler) ctx.getAttribute(KEY_HANDLER);
        if (handler != null) {
            _handler = handler;
            return;
        }
        handler = createRestHandler(ctx);
        // init runs before the handler is stored, so servlets that read the attribute later get an
        // initialized handler.
        handler.init(ctx, getServletConfig());
        ctx.setAttribute(KEY_HANDLER, handler);
        _handler = handler;
    }

    /**
     * 핸들러 해제
     */
    protected synchronized void destroyHandler() {
        // Synchronized, and nulling the field makes a second call do nothing.
        if (_handler != null) {
            _handler.destroy();
            _handler = null;
        }
    }

    /**
     * 핸들러 생성. 상속받아 재정의한다.
     * @param ctx ServletContext
     * @return RestHandler
     */
    protected RestHandler createRestHandler(ServletContext ctx) {
        // The default is SimpleHandler; subclasses such as ApiRestServlet return their own
        // handler.
        return new SimpleHandler();
    }

    /**
     * jar파일명을 획득한다.
     */
    protected String getJarFileName() {
        // getClass() is the runtime class, so a subclass locates its own jar. For a jar-loaded
        // class, getFile gives something like "file:/opt/lib/rest.jar!/com/.../RestServlet.class".
        URL url = getClass().getClassLoader().getResource(getClass().getName().replace('.', '/') + ".class");
        if (url != null) {
            String fileName = url.getFile();
            int index = fileName.indexOf("!/");
            // Requires a "file:" URL with "!/" after position 6. In the example, "!/" sits at 22,
            // substring(5, 22) gives "/opt/lib/rest.jar", and the last '/' at 8 yields "rest.jar".
            if (fileName.startsWith("file:") && index > 6) {
                fileName = fileName.substring(5, index);
                index = fileName.lastIndexOf('/');
                if (index > 0 ) {
                    return fileName.substring(index + 1);
                }
            }
        }
        // Returned for classes loaded from a directory or with no resource URL.
        return null;
    }
}
