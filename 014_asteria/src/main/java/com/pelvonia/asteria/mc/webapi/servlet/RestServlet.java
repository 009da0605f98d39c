/*
 * Serves a REST web API on top of DefaultServlet, answering a GET from static files when the path
 * exists and passing every other request to a RestHandler. On init it takes the logger from the
 * HttpContext, unpacks the htdocs and template resources from the jar that holds this class into
 * the document base, and then reuses or creates the handler kept in a servlet-context attribute.
 * The logger must be set first because the unpacking step logs through it. A new handler is
 * initialized before it is published, so other servlets in the context find it ready.
 */
package com.pelvonia.asteria.mc.webapi.servlet;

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
     * Context attribute name under which one handler is shared by every RestServlet in the same
     * servlet context.
     */
    public static final String KEY_HANDLER = "com.pelvonia.asteria.mc.webapi.servlet.RestHandler";
    
    protected RestHandler _handler = null;
    private Logger _logger = null;
    
    public void init() throws ServletException {
        super.init();
        _logger = ((HttpContext) getServletContext()).getLogger();
        initDocumentRoot();
        initHandler();
        _logger.debug("Initialize " + getClass().getSimpleName());
    }
    
    public void destroy() {
        destroyHandler();
        super.destroy();
    }
    
    /* (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        String path = getPath(request);
        File file = getFile(request, path);
        // Any existing path, file or directory, is served as static content; only missing paths
        // reach the handler, so a static file shadows an API URL with the same path.
        if (file.exists()) {
            responseStaticContents(request, response, path, file);
        } else {
            _handler.process(request, response);
        }
    }
    
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        _handler.process(request,response);
    }
    
    protected void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        _handler.process(request,response);
    }
    
    protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        _handler.process(request,response);
    }
    
    protected void responseStaticContents(HttpServletRequest request, HttpServletResponse response, String path, File file) throws ServletException {
        try {
            if(file.isDirectory()) {
                if(!checkWelcome(request, response)) return;
                if(!_listing) {
                    response.sendError(403);
                    return;
                }
                if(!checkAllowPath(path + ".")) {
                    response.sendError(404);
                    return;
                }
                buildDirectory(request, response, path, file);
            } else {
                if(!checkAllowPath(path)) {
                    response.sendError(404);
                    return;
                }
                if(checkIfHeaders(request, response, file)) {
                    serveResource(request, response, true, path, file);
                }
            }
        } catch(IOException ex) {
            throw new ServletException(ex);
        }
    }
    
    protected void initDocumentRoot() throws ServletException {
        String jarFile = getJarFileName();
        // A null name means this class was not loaded from a jar file, which stops servlet init.
        if(jarFile == null) throw new ServletException("not found jar file.");
        
        // Only the jar's file name is kept, and the jar is looked up again under the system
        // library path.
        File jar = new File(PathManager.getSystemLibraryPath(), jarFile);
        
        HttpContext ctx = (HttpContext)getServletContext();
        File docBase = new File(ctx.getDocumentBase());
        
        if(!docBase.exists()) {
            _logger.debug("create document base. " + ctx.getDocumentBase());
            docBase.mkdirs();
        }
        
        File docRoot = new File(docBase, ctx.getDocumentRoot());
        
        if(!docRoot.exists()) {
            _logger.debug("create document root. " + ctx.getDocumentRoot());
            docRoot.mkdirs();
        }
        
        // Runs on every init and overwrites any files already in the document root with the jar's
        // copies.
        decompress(jar, docRoot, "com/pelvonia/asteria/mc/webapi/resource/htdocs");
        
        // for web-api template file
        File templateRoot = new File(docBase, "template");
        if(!templateRoot.exists()) templateRoot.mkdirs();
        decompress(jar, templateRoot, "com/pelvonia/asteria/mc/webapi/resource/template");
    }
    
    protected void decompress(File src, File distDir, String extractPrefix) throws ServletException {
        try(ZipFile zip = new ZipFile(src)) {
            byte[] buf = new byte[4096];
            Enumeration entries = zip.entries();
            while(entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry)entries.nextElement();
                int len = extractPrefix.length();
                String name = entry.getName();
                // The length check skips the prefix entry itself; for the htdocs prefix, an entry
                // ending in "/htdocs/css/a.css" yields "/css/a.css", which File resolves under
                // distDir.
                if(name.startsWith(extractPrefix) && name.length() > len) {
                    String filename = name.substring(len);
                    File outFile = new File(distDir, filename);
                    if(entry.isDirectory()) {
                        outFile.mkdirs();
                    } else {
                        try(InputStream is = zip.getInputStream(entry)) {
                            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                                // Copies through the shared 4096-byte buffer until read returns
                                // -1.
                                int size = is.read(buf);
                                while (!(size==-1)) {
                                    fos.write(buf, 0, size);
                                    size = is.read(buf);
                                }
                            }
                        }
                    }
                }
            }
        } catch (ZipException e) {
            throw new ServletException(e);
        } catch (IOException e) {
            throw new ServletException(e);
        }
        
    }
    
    protected void initHandler() throws ServletException {
        ServletContext ctx = getServletContext();
        RestHandler handler = (RestHandler)ctx.getAttribute(KEY_HANDLER);
        // A handler already stored by another servlet is reused as is and is not initialized
        // again.
        if(handler != null) {
            _handler = handler;
            return;
        }
        
        handler = createRestHandler(ctx);
        handler.init(ctx, getServletConfig());
        ctx.setAttribute(KEY_HANDLER, handler);
        _handler = handler;
    }
    
    /**
     * Only the servlet whose handler is still the stored attribute destroys it and removes the
     * attribute; any other servlet sharing it just drops its reference, so the first servlet
     * destroyed shuts the handler down for the rest.
     */
    protected synchronized void destroyHandler() {
        if(_handler != null) {
            ServletContext ctx = getServletContext();
            if(ctx.getAttribute(KEY_HANDLER) == _handler) {
                _handler.destroy();
                ctx.removeAttribute(KEY_HANDLER);
            }
            _handler = null;
        }
    }
    
    /**
     * Subclasses override this to supply their own handler; the default is SimpleHandler.
     */
    protected RestHandler createRestHandler(ServletContext ctx) {
        return new SimpleHandler();
    }
    
    protected String getJarFileName() {
        // Looks up this class's own .class resource, using the runtime class so that a subclass
        // finds its own jar.
        URL url = getClass().getClassLoader().getResource(new StringBuilder(getClass().getName().replace('.', '/')).append(".class").toString());
        if(url != null) {
            String fileName = url.getFile();
            int index = fileName.indexOf("!/");
            
            // For a URL file such as "file:/lib/app.jar!/com/...", the text between "file:" and
            // "!/" is "/lib/app.jar", and the part after the last slash, "app.jar", is returned; a
            // jar directly under "/" yields null because its slash sits at index 0.
            if(fileName.startsWith("file:") && index > 6) {
                fileName = fileName.substring(5, index);
                index = fileName.lastIndexOf('/');
                if(index > 0) return fileName.substring(index+1);
            }
        }
        return null;
    }
    
}
