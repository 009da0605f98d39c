/*
 * Serves bundled static files and hands everything else to a RestHandler. On init it extracts the
 * htdocs and template resources from the jar holding the servlet class, then obtains a handler
 * shared per servlet context through an attribute. GET requests for an existing file are served
 * from disk, while other GETs and all POST, PUT and DELETE requests go to the handler. Only the
 * servlet that created the handler destroys it.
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
	 * generated serialVersionUID
	 */
	private static final long serialVersionUID = -4427031069753189868L;
	/**
	 * Servlet-context attribute holding the shared handler; the first servlet to initialize
	 * creates it and later ones reuse it.
	 */
	public static final String KEY_HANDLER = "com.pelvonia.asteria.mc.webapi.servlet.RestHandler";
	
	protected RestHandler _handler = null;
	
	/**
	 * True only in the servlet that created the handler, so destroying one of several servlets
	 * does not destroy a handler others still use.
	 */
	private boolean _ownsHandler = false;
	
	private Logger _logger = null;
	
	public RestServlet() { }

	@Override
	public void init() throws ServletException {
		super.init();

		// The logger must be set before initDocumentRoot, which logs through it; this requires the
		// servlet context to be an HttpContext.
		_logger = ((HttpContext)getServletContext()).getLogger();
		initDocumentRoot();
		initHandler();
		_logger.debug("Initialize " + getClass().getSimpleName());
	}

	@Override
	public void destroy() {
		destroyHandler();
		super.destroy();
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		String path = getPath(req);
		File file = getFile(req, path);
		// An existing file for the path wins over an API path on GET; only a missing file falls
		// through to the handler.
		if (file.exists()) {
			responseStaticContents(req, res, path, file);
		} else {
			_handler.process(req, res);
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		_handler.process(req, res);
	}

	protected void doPut(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		_handler.process(req, res);
	}

	protected void doDelete(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		_handler.process(req, res);
	}

	/**
	 * Response static contents or html contents.
	 * 
	 * @param req request
	 * @param res response
	 * @param path file path
	 * @param file file
	 * @throws ServletException
	 */
	protected void responseStaticContents(HttpServletRequest req, HttpServletResponse res, String path, File file) throws ServletException {
		try {
			if (file.isDirectory()) {
				if (!checkWelcome(req, res))
					return;
				
	            if (!_listing) {
	                res.sendError(HttpServletResponse.SC_FORBIDDEN);
	                return;
	            }
	            
				// A directory is checked as its path plus ".", e.g. "/docs/" is checked as
				// "/docs/.".
				if (!checkAllowPath(path + ".")) {
					res.sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				}

	            buildDirectory(req, res, path, file);
	        } else {
				if (!checkAllowPath(path)) {
					res.sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				}
	        	
	        	if (checkIfHeaders(req, res, file))
	        		serveResource(req, res, true, path, file);
	        }
		} catch (IOException ex) {
			throw new ServletException(ex);
		}
	}
	
	/**
	 * Extract the bundled htdocs and template resources from the jar.
	 * 
	 * @throws ServletException
	 */
	protected void initDocumentRoot() throws ServletException {
		// The resources come from the jar holding the servlet class, so running from unpacked
		// classes fails here.
		String jarFile = getJarFileName();
		if (jarFile == null)
			throw new ServletException("not found jar file.");
		
		File jar = new File(PathManager.getSystemLibraryPath(), jarFile);
		HttpContext ctx = (HttpContext)getServletContext();
		File docBase = new File(ctx.getDocumentBase());
		if (!docBase.exists()) {
			_logger.debug("create document base. " + ctx.getDocumentBase());
			docBase.mkdirs();
		}
		
		File docRoot = new File(docBase, ctx.getDocumentRoot());
		if (!docRoot.exists()) {
			_logger.debug("create document root. " + ctx.getDocumentRoot());
			docRoot.mkdirs();
		}
		
		// Files with the same names are overwritten on each start, since decompress opens every
		// output with a truncating FileOutputStream.
		decompress(jar, docRoot, "com/pelvonia/asteria/mc/webapi/resource/htdocs");
		
		File templateRoot = new File(docBase, "template");
		if (!templateRoot.exists())
			templateRoot.mkdirs();
		
		decompress(jar, templateRoot, "com/pelvonia/asteria/mc/webapi/resource/template");
	}
	
	/**
	 * Extract the bundled templates under the document base, for the console's servlet, whose first
	 * page may come before this servlet starts.
	 * 
	 * @param docBase document base
	 * @throws ServletException
	 */
	public static void extractTemplates(File docBase) throws ServletException {
		// A throwaway instance is created only to find the jar name; its getClass() is
		// RestServlet, so this looks for the jar containing RestServlet itself.
		RestServlet servlet = new RestServlet();
		String jarFile = servlet.getJarFileName();
		if (jarFile == null)
			throw new ServletException("not found jar file.");
		File templateRoot = new File(docBase, "template");
		templateRoot.mkdirs();
		servlet.decompress(new File(PathManager.getSystemLibraryPath(), jarFile), templateRoot, "com/pelvonia/asteria/mc/webapi/resource/template");
	}

	/**
	 * Extract the zip entries under the given prefix into the directory.
	 * 
	 * @param src zip file
	 * @param distDir destination directory
	 * @param extractPrefix entry name prefix
	 * @throws ServletException
	 */
	protected void decompress(File src, File distDir, String extractPrefix) throws ServletException {
		try (ZipFile zip = new ZipFile(src)) {
			InputStream is = null;
			FileOutputStream fos = null;
			byte[] buf = new byte[4096];
			
			Enumeration<? extends ZipEntry> e = zip.entries();
			while (e.hasMoreElements()) {
				ZipEntry entry = e.nextElement();
				int len = extractPrefix.length();
				String name = entry.getName();
				// Only entries strictly longer than the prefix are taken, which skips the prefix's
				// own entry; the remainder is resolved under distDir, e.g. prefix + "/css/a.css"
				// becomes distDir/css/a.css.
				if (name.startsWith(extractPrefix) && name.length() > len) {
					String filename = name.substring(len);
					File outFile = new File(distDir, filename);
					if (entry.isDirectory()) {
						outFile.mkdirs();
					} else {
						// Each file entry is copied in 4096-byte chunks, and both streams are
						// closed in finally even if the copy fails.
						try {
							is = zip.getInputStream(entry);
							fos = new FileOutputStream(outFile);
							for (int size = is.read(buf); size != -1; size = is.read(buf))
								fos.write(buf, 0, size);
						} finally {
							if (fos != null)
								fos.close();
							if (is != null)
								is.close();
						}
					}
				}
			}
		} catch (ZipException ex) {
			throw new ServletException(ex);
		} catch (IOException ex) {
			throw new ServletException(ex);
		}
	}
	
	/**
	 * Create the handler unless one is already registered in the servlet context.
	 * 
	 * @throws ServletException
	 */
	protected void initHandler() throws ServletException {
		ServletContext ctx = getServletContext();
		// A handler already registered by another servlet in the same context is reused without
		// init and without taking ownership.
		RestHandler handler = (RestHandler)ctx.getAttribute(KEY_HANDLER);
		if (handler != null) {
			_handler = handler;
			return;
		}
		
		handler = createRestHandler(ctx);
		handler.init(ctx, getServletConfig());
		// The handler is registered only after init succeeds, so a failing init leaves no
		// half-initialized handler in the context.
		ctx.setAttribute(KEY_HANDLER, handler);
		_handler = handler;
		_ownsHandler = true;
	}
	
	/**
	 * Synchronized and idempotent: the reference is cleared, so a second call does nothing.
	 */
	protected synchronized void destroyHandler() {
		if (_handler != null) {
			if (_ownsHandler)
				_handler.destroy();
			_handler = null;
			_ownsHandler = false;
		}
	}

	protected RestHandler createRestHandler(ServletContext ctx) {
		return new SimpleHandler();
	}
	
	/**
	 * Get the name of the jar file that contains this class.
	 * 
	 * @return jar file name, or null if not loaded from a jar
	 */
	protected String getJarFileName() {
		URL url = getClass().getClassLoader().getResource(getClass().getName().replace('.', '/') + ".class");
		if (url != null) {
			String fileName = url.getFile();
			int index = fileName.indexOf("!/");
			// Requires a file: URL with "!/" after the scheme, e.g. "file:/lib/app.jar!/..." gives
			// "/lib/app.jar" and then "app.jar"; a class loaded from a directory has no "!/" and
			// yields null.
			if (fileName.startsWith("file:") && index > 6) {
				fileName = fileName.substring(5, index);
				index = fileName.lastIndexOf('/');
				if (index > 0)
					return fileName.substring(index + 1);
			}
		}
		
		return null;
	}
}
