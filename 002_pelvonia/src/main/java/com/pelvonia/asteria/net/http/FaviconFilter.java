/*
 * Answers requests for exactly /favicon.ico by streaming an icon file from a configured directory.
 * Every other request, and any favicon request it cannot serve, passes down the chain. init picks
 * the file name and the document root, and process reports through its boolean whether it wrote
 * the response.
 */
package com.pelvonia.asteria.net.http;

import com.pelvonia.asteria.iframework.PathManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class FaviconFilter implements Filter {

    public static final String FAVICON_FILE_NAME = "favicon.ico";

    private static final String URL_SEPARATOR = "/";

    private static final String FAVICON_PATH = URL_SEPARATOR + FAVICON_FILE_NAME;

    private static final String ICON_CONTENTTYPE = "image/x-icon";

    private String _filename;

    private File _docRoot;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // ファイル名を取得する
        String filename = filterConfig.getInitParameter("filename");
        if (filename == null || filename.length() == 0) {
            filename = FAVICON_FILE_NAME;
        }
        _filename = filename;

        // ドキュメントルートを取得する
        String docRoot = filterConfig.getInitParameter("docRoot");
        // A docRoot that is not an existing directory is retried relative to the data directory,
        // so icons becomes that directory's icons folder. If neither exists, _docRoot keeps its
        // previous value, which is null on the first init, and favicon requests fall through to
        // the chain.
        if (docRoot == null || docRoot.length() == 0) {
            _docRoot = new File(PathManager.getDataDirPath());
        } else {
            File f = new File(docRoot);
            if (!f.exists() || !f.isDirectory()) {
                f = new File(PathManager.getDataDirPath(), docRoot);
            }
            if (f.exists() && f.isDirectory()) {
                _docRoot = f;
            }
        }
    }

    @Override
    public void destroy() {
        _filename = null;
        _docRoot = null;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain filterChain) throws IOException, ServletException {
        String path = ((HttpRequest) request).getRequestURI();
        // Only an exact URI match is served, so /img/favicon.ico goes to the chain. A false result
        // from process also falls through.
        if (FAVICON_PATH.equals(path) && process((HttpRequest) request, (HttpResponse) response)) {
            return;
        } else {
            filterChain.doFilter(request, response);
        }
    }

    private boolean process(HttpRequest req, HttpResponse res) {
        if (_docRoot == null) {
            return false;
        }
        File f = new File(_docRoot, _filename);
        if (!f.exists() || !f.canRead()) {
            return false;
        }
        res.setContentType(ICON_CONTENTTYPE);
        // The length and Last-Modified headers come from the file itself, and they are set before
        // any body bytes are written.
        res.setContentLength(f.length());
        res.setDateHeader("Last-Modified", f.lastModified());
        try {
            ServletOutputStream os = res.getOutputStream();
            FileInputStream is = new FileInputStream(f);
            try {
                byte[] buff = new byte[1024];
                while (true) {
                    int readsize = is.read(buff);
                    if (readsize == -1) {
                        // Reaching end of file means the whole icon was copied; this is the only
                        // path that returns true.
                        return true;
                    } else if (readsize > 0) {
                        os.write(buff, 0, readsize);
                    }
                }
            } finally {
                is.close();
            }
        } catch (IOException e) {
            // A read or write failure clears the response, and the false result lets doFilter hand
            // the request to the rest of the chain.
            res.reset();
        }
        return false;
    }

}
