/*
 * Serves a REST service over HTTP: at startup it unpacks the web pages and templates bundled in
 * its own jar into the context's document root and a template folder, then obtains one RestHandler
 * shared through the servlet context. A GET for a path that exists on disk is answered as static
 * content by the inherited DefaultServlet machinery, while every other GET and every POST, PUT and
 * DELETE goes to the handler. init sets the logger first, because unpacking logs through it, and
 * creates the handler before any request can reach it.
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

public class RestServlet extends DefaultServlet {

    /**
     * Servlet-context attribute name under which the shared handler is stored, so servlets in the
     * same context reuse one instance.
     */
    public static final String KEY_HANDLER = "com.pelvonia.asteria.flowservice.rest.servlet.RestHandler";

    /**
     * Receives every non-static request; set by initHandler and cleared by destroyHandler.
     */
    protected RestHandler _handler = null;

    private Logger _logger = null;

    public void init() throws ServletException {
        super.init();
        // The servlet context must be the platform HttpContext for this cast, and the logger is
        // set before initDocumentRoot because that method logs through it.
        _logger = ((HttpContext)getServletContext()).getLogger();
        initDocumentRoot();
        initHandler();
        _logger.debug("Initialize " + getClass().getSimpleName());
    }

    public void destroy() {
        destroyHandler();
        super.destroy();
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse res)
        throws IOException, ServletException {
        // A GET counts as static content only when the resolved path names an existing file or
        // directory; anything else falls through to the REST handler.
        String requestPath = getPath(req);
        File requestFile = getFile(req, requestPath);

        if (requestFile.exists()) {
            responseStaticContents(req, res, requestPath, requestFile);
        } else {
            _handler.process(req, res);
        }
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse res)
        throws IOException, ServletException {
        _handler.process(req, res);
    }

    protected void doPut(HttpServletRequest req, HttpServletResponse res)
        throws IOException, ServletException {
        _handler.process(req, res);
    }

    protected void doDelete(HttpServletRequest req, HttpServletResponse res)
        throws IOException, ServletException {
        _handler.process(req, res);
    }

    protected void responseStaticContents(HttpServletRequest req, HttpServletResponse res, String requestPath, File file)
            throws ServletException {

        try {
            // A directory passes the welcome-file check, the listing switch and the path filter
            // before a listing is built; when checkWelcome returns false nothing more is sent
            // here.
            if (file.isDirectory()) {
                if (!checkWelcome(req, res)) {
                    return;
                }

                if (!_listing) {
                    res.sendError(HttpServletResponse.SC_FORBIDDEN);
                    return;
                }

                if (!checkAllowPath(requestPath + ".")) { //$NON-NLS-1$
                    res.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }
                // build the directory list
                buildDirectory(req, res, requestPath, file);
            } else {
                // A plain file passes the path filter and then the conditional request headers;
                // when checkIfHeaders returns false no body is served.
                if (!checkAllowPath(requestPath)) {
                    res.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }

                if (checkIfHeaders(req, res, file)) {
                    serveResource(req, res, true, requestPath, file);
                }
            }
        } catch (IOException exception) {
            // IO failures, including those from sendError, surface as ServletException.
            throw new ServletException(exception);
        }

        return;
    }

    protected void initDocumentRoot() throws ServletException {
        // The jar holding this class is the source of the bundled resources, so startup fails when
        // its name cannot be found.
        String jarFileName = getJarFileName();
        if (jarFileName == null) {
            throw new ServletException("not found jar file.");
        }
        // Only the file name is taken from the class location; the jar itself is looked up in the
        // system library folder.
        File jarFile = new File(PathManager.getSystemLibraryPath(),jarFileName);

        //htdocsをwebContentRootに展開する。
        HttpContext ctx = (HttpContext)getServletContext();

        File documentBase = new File(ctx.getDocumentBase());
        //documentBaseのチェック
        if (!documentBase.exists()) {
            _logger.debug("create document base. " + ctx.getDocumentBase());
            documentBase.mkdirs();
        }
        //documentRootのチェック
        File documentRoot = new File(documentBase,ctx.getDocumentRoot());
        if (!documentRoot.exists()) {
            _logger.debug("create document root. " + ctx.getDocumentRoot());
            documentRoot.mkdirs();
        }

        // decompress : htdocs => webContentRoot
        String prefix = "com/pelvonia/asteria/flowservice/rest/resource/htdocs";
        // Runs on every init and FileOutputStream truncates existing files, so edits made on disk
        // to bundled files are replaced at each restart.
        decompress(jarFile, documentRoot, prefix);

        // decompress : template
        File templateDir = new File(documentBase, "template");
        if (!templateDir.exists()) {
            templateDir.mkdirs();
        }
        prefix = "com/pelvonia/asteria/flowservice/rest/resource/template";
        // Templates are unpacked into a template folder directly under the document base, beside
        // the document root rather than inside it.
        decompress(jarFile, templateDir, prefix);
    }

    protected void decompress(File jarFile, File distDir, String prefix)
            throws ServletException {

        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(jarFile);
            byte[] buffer = new byte[4096];

            for (Enumeration e = zipFile.entries();e.hasMoreElements();) {
                ZipEntry entry = (ZipEntry)e.nextElement();
                // The prefix has no trailing slash, so the remainder keeps its leading slash: an
                // entry ending in htdocs/css/a.css yields /css/a.css, which File resolves under
                // distDir. The entry equal to the prefix has nothing left and is skipped.
                int length = prefix.length();
                String name = entry.getName();
                if (!name.startsWith(prefix)) {
                    continue;
                }
                if (name.length() <= length) {
                        continue;
                }
                String fileName = name.substring(length);
                File file = new File(distDir , fileName);
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Each entry's streams are closed in finally so a failed copy does not leave them
                // open, while the single 4 KB buffer is reused across entries.
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    is = zipFile.getInputStream(entry);
                    fos = new FileOutputStream(file);
                    for (int size = is.read(buffer);size != -1; size = is.read(buffer)) {
                        fos.write(buffer,0,size);
                    }
                } finally {
                    if (fos != null) {
                        fos.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                }
            }
        } catch (ZipException e) {
            throw new ServletException(e);
        } catch (IOException e) {
            throw new ServletException(e);
        } finally {
            // The archive is closed on every path, and a failure to close is also reported as
            // ServletException.
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    throw new ServletException(e);
                }
            }
        }
    }

    protected void initHandler() throws ServletException {
        ServletContext ctx = getServletContext();

        RestHandler handler = (RestHandler)ctx.getAttribute(KEY_HANDLER);
        // Another servlet in the same context already created and initialised the handler, so this
        // servlet shares it.
        if (handler != null) {
            // Reuses the handler that is already registered.
            _handler = handler;
            return;
        }
        handler = createRestHandler(ctx);
        // The new handler is initialised before it is published as an attribute, so a servlet that
        // finds it gets a ready instance.
        handler.init(ctx, getServletConfig());
        ctx.setAttribute(KEY_HANDLER, handler);
        _handler = handler;
    }

    /**
     * Synchronized and null-checked so a second call does nothing; it destroys whichever handler
     * this servlet holds, including one taken from the context attribute.
     */
    protected synchronized void destroyHandler() {
        if (_handler != null) {
            _handler.destroy();
            _handler = null;
        }
    }

    /**
     * Override point for a different handler type; the base class supplies SimpleHandler.
     */
    protected RestHandler createRestHandler(ServletContext ctx) {
        return new SimpleHandler();
    }

    protected String getJarFileName() {
        String fileName;

        // Looking up this class's own .class resource reveals where the class was loaded from.
        URL url = getClass().getClassLoader().getResource(
                getClass().getName().replace('.', '/') + ".class");

        if (url != null) {
            fileName = url.getFile();

            // Only a path beginning with file: that holds !/ gives a name: for
            // file:/lib/a.jar!/com/..., the text between the five-character prefix and !/ is
            // /lib/a.jar, and the part after the last slash, a.jar, is returned. A class loaded
            // from a directory has no !/ and yields null.
            int index = fileName.indexOf("!/");
            if (fileName.startsWith("file:") && index > 6) {
                fileName = fileName.substring(5, index);
                index = fileName.lastIndexOf('/');
                if (index > 0) {
                    fileName = fileName.substring(index + 1);
                    return fileName;
                }
            }
        }

        return null;
    }
}
