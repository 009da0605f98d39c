/*
 * Renders an HTML error page from a Velocity template after the rest of the filter chain has run,
 * but only when the response status has a registered template. Status-to-template entries come
 * from numeric init parameter names or from addPage. Encodings and content type come from init
 * parameters or setters. The constructor and init each build the Velocity engine, and process
 * renders only while that engine is non-null. Rendering resets the response buffer, merges the
 * request, response and optional extra values into the template fetched under a fixed key, and
 * writes the bytes with an exact length after calling setConnectionClose.
 */
package com.pelvonia.asteria.net.http;

import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.iframework.res.ResourceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.log.NullLogChute;

public class ErrorPageFilter implements Filter {

    /**
     * The file loader is listed first, so Velocity searches it before the classpath loader when it
     * looks up a template.
     */
    private static final String VELOCITY_RESOURCE_LOADER_NAME =
            "file, class";

    private static final String VELOCITY_PROPERTY_FILE_RESOURCE_LOADER_CLASS =
            "file.resource.loader.class";

    private static final String VELOCITY_PROPERTY_CLASSPATH_RESOURCE_LOADER_CLASS =
            "class.resource.loader.class";

    private static final String VELOCITY_FILE_RESOURCE_LOADER_CLASS_NAME =
            "org.apache.velocity.runtime.resource.loader.FileResourceLoader";

    private static final String VELOCITY_CLASSPATH_RESOURCE_LOADER_CLASS_NAME =
            "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader";

    private static final String ERROR_PAGE_VM =
            "ERROR_PAGE_VM";

    private static final String DEFAULT_ENCODING =
            "utf-8";

    /**
     * Maps a status such as 404 to a template filename. A later entry for the same status replaces
     * the earlier one.
     */
    private Map<Integer, String> _map = new HashMap<Integer, String>();

    private String _content_type = "text/html";

    /**
     * Defaults to utf-8. init replaces it with the output.encoding parameter, or with utf-8 when
     * that parameter is absent or empty, which discards any value set earlier through the setter.
     */
    private String _output_encoding = DEFAULT_ENCODING;

    /**
     * Handled like the output encoding, but read from template.encoding; init also overrides the
     * setter here.
     */
    private String _template_encoding = DEFAULT_ENCODING;

    /**
     * Null after a failed setup, which turns process(request, response) into a no-op.
     */
    private VelocityEngine _engine = null;

    public ErrorPageFilter() throws ServletException {
        initializeEngine();
    }

    /**
     * Builds a new engine on each call. Velocity logging is discarded, and templates are searched
     * through the file loader rooted at the data directory, then on the classpath. File templates
     * are cached and checked for changes at most every 60 seconds. On any failure the engine is
     * cleared before the ServletException propagates, so a half-configured engine is never kept.
     */
    private void initializeEngine() throws ServletException {
        try {
            _engine = new VelocityEngine();
            // ロギングは行わない
            _engine.setProperty(VelocityEngine.RUNTIME_LOG_LOGSYSTEM, new NullLogChute());
            _engine.setProperty(VelocityEngine.RESOURCE_LOADER, VELOCITY_RESOURCE_LOADER_NAME);
            _engine.setProperty(VELOCITY_PROPERTY_FILE_RESOURCE_LOADER_CLASS,
                    VELOCITY_FILE_RESOURCE_LOADER_CLASS_NAME);
            _engine.setProperty(VelocityEngine.FILE_RESOURCE_LOADER_PATH,
                    PathManager.getDataDirPath());
            _engine.setProperty(VelocityEngine.FILE_RESOURCE_LOADER_CACHE, "true");
            _engine.setProperty("file.resource.loader.modificationCheckInterval", "60");
            _engine.setProperty(VELOCITY_PROPERTY_CLASSPATH_RESOURCE_LOADER_CLASS,
                    VELOCITY_CLASSPATH_RESOURCE_LOADER_CLASS_NAME);
            _engine.init();
        } catch (Exception e) {
            _engine = null;
            throw new ServletException(e);
        }
    }

    public void addPage(int code, String filename) {
        _map.put(code, filename);
    }

    public void setContentType(String content_type) {
        _content_type = content_type;
    }

    public void setOutputEncoding(String encoding) {
        _output_encoding = encoding;
    }

    public void setTemplateEncoding(String encoding) {
        _template_encoding = encoding;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // Each init parameter whose name parses as an int, such as 404, registers its value as
        // that status's page. Names like output.encoding throw NumberFormatException and are
        // skipped.
        Enumeration<String> enumeration = filterConfig.getInitParameterNames();
        while (enumeration.hasMoreElements()) {
            String name = enumeration.nextElement();
            try {
                int code = Integer.parseInt(name);
                addPage(code, filterConfig.getInitParameter(name));
            } catch (NumberFormatException e) {
                continue;
            }
        }

        _output_encoding = filterConfig.getInitParameter("output.encoding");
        if (_output_encoding == null || _output_encoding.length() == 0) {
            _output_encoding = DEFAULT_ENCODING;
        }

        _template_encoding = filterConfig.getInitParameter("template.encoding");
        if (_template_encoding == null || _template_encoding.length() == 0) {
            _template_encoding = DEFAULT_ENCODING;
        }

        // Replaces the engine built by the constructor; a failure here leaves _engine null and
        // rethrows.
        initializeEngine();
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain filterChain) throws IOException, ServletException {
        // 後続の処理を呼び出す
        filterChain.doFilter(request, response);
        // Runs after the downstream chain, so the status that chain set decides whether an error
        // page replaces the body.
        process(request, response);
    }

    public void process(ServletRequest request, ServletResponse response)
            throws IOException, ServletException {
        if (_engine != null) {
            // エラーコードに対応したテンプレートを取得する
            String filename = _map.get(((HttpResponse) response).getStatus());
            if (filename != null) {
                process(request, response, filename);
            }
        }
    }

    public void process(ServletRequest request, ServletResponse response,
            String filename) throws IOException, ServletException {
        process(request, response, filename, null);
    }

    public void process(ServletRequest request, ServletResponse response,
            String filename, Map<String, Object> params) throws IOException, ServletException {
        try {
            // Drops any body bytes the downstream handler still has buffered. If the response is
            // already committed, the servlet API throws IllegalStateException, which the catch
            // below wraps.
            response.resetBuffer();

            // テンプレートを編集して出力する
            VelocityContext vcontext = new VelocityContext();
            // Entries from params are added after these two, so a key named request or response
            // replaces them.
            vcontext.put("request", request);
            vcontext.put("response", response);
            if (params != null) {
                Iterator<Map.Entry<String, Object>> it = params.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Object> entry = it.next();
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    vcontext.put(key, value);
                }
            }
            Template template = ResourceManager.getInstance().getVelocityTemplate(
                    ERROR_PAGE_VM, _template_encoding, _engine);
            // The whole page is rendered into memory first so that Content-Length can match the
            // exact byte count in the output encoding. Closing the writer flushes the encoder's
            // pending bytes into bos before toByteArray.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
            Writer writer = new OutputStreamWriter(bos, _output_encoding);
            template.merge(vcontext, writer);
            writer.close();
            byte[] result = bos.toByteArray();
            // With the default settings this gives text/html; charset=utf-8.
            response.setContentType(_content_type + "; charset=" + _output_encoding);
            ((HttpResponse) response).setConnectionClose();
            response.setContentLength(result.length);
            response.getOutputStream().write(result);
        } catch (Throwable t) {
            // Any failure, including template lookup and unsupported encodings, is reported as a
            // ServletException.
            throw new ServletException(t);
        }
    }

}
