/*
 * Renders Velocity templates for SimpleReceiver. Each template directory gets one VelocityEngine,
 * built on first use and reused afterwards. getTemplateDir() picks that directory from the request
 * locale, merge() looks up or creates the engine, and toContext() exposes the context's variables
 * and the context itself to the template.
 */
package com.pelvonia.asteria.mc.webapi.servlet;

import com.pelvonia.asteria.net.http.HttpContext;

import java.io.File;
import java.io.StringWriter;
import java.util.WeakHashMap;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.Context;
import org.apache.velocity.runtime.log.NullLogChute;

public class VelocityTemplate implements TemplateHandler {

    /**
     * The engines are keyed by canonical directory path. Because the map is weak, the garbage
     * collector may drop an entry, and the next call then builds a new engine.
     */
    private WeakHashMap<String, VelocityEngine> _cacheMap;
    private long _cacheTime = 5;
    private String _encoding;
    private boolean _cache = true;

    public VelocityTemplate() {
        this(true);
    }

    public VelocityTemplate(boolean cacheEnabled) {
        this(5, "utf-8", cacheEnabled);
    }

    /**
     * Sets how often templates are checked for modification, the template file encoding, and
     * whether the file loader caches templates.
     */
    public VelocityTemplate(final long cacheTime, final String enc, boolean cacheEnabled) {
        _cacheMap = new WeakHashMap<String, VelocityEngine>();
        _cacheTime = cacheTime;
        _encoding = enc;
        _cache = cacheEnabled;
    }

    public String merge(final ContentsContext context, final File templateDir, final String fileName) throws Exception {
        StringWriter writer = new StringWriter();
        try {
            VelocityEngine engine = getEngine(templateDir);
            engine.getTemplate(fileName, _encoding).merge(toContext(context), writer);
            return writer.toString();
        } finally {
            writer.close();
        }
    }

    /**
     * The whole lookup-or-create step holds the map lock, so two threads cannot initialise
     * separate engines for the same directory.
     */
    public VelocityEngine getEngine(final File templateDir) throws Exception {
        VelocityEngine engine = null;
        synchronized (_cacheMap) {
            String path = templateDir.getCanonicalPath();
            engine = _cacheMap.get(path);
            if (engine == null) {
                engine = new VelocityEngine();
                engine.setProperty("runtime.log.logsystem", new NullLogChute());
                engine.setProperty("file.resource.loader.path", path);
                engine.setProperty("file.resource.loader.cache", Boolean.valueOf(_cache).toString());
                // Together with the cache flag, this lets edited template files be reloaded once
                // the check interval has passed.
                engine.setProperty("file.resource.loader.modificationCheckInterval", Long.toString(_cacheTime));
                engine.setProperty("velocimacro.library.autoreload", Boolean.TRUE);
                engine.init();
                _cacheMap.put(path, engine);
            }
        }
        return engine;
    }

    /**
     * Resolves <documentBase>/template/<locale>. For example, with base "/app" and locale ja_JP it
     * tries "/app/template/ja_JP". If that directory is absent, it returns "/app/template/en" for
     * a default locale of en, without checking that this fallback exists.
     */
    public File getTemplateDir(final ContentsContext context) {
        HttpContext ctx = (HttpContext)context.getServletContext();
        String localeStr = context.getLocale().toString();
        StringBuilder path = new StringBuilder(ctx.getDocumentBase()).append('/').append("template").append('/').append(localeStr);
        File tdir = new File(path.toString());
        if (tdir.exists()) {
            return tdir;
        }

        // fall back to the default locale directory
        path.delete(path.length() - localeStr.length(), path.length());
        path.append(context.getDefaultLocale().toString());
        return new File(path.toString());
    }

    /**
     * A SimpleContext's variable map seeds the Velocity context. The request context is also
     * stored under "context", wrapped in ContextWrapper unless it already is a Velocity Context.
     */
    protected Context toContext(final ContentsContext context) {
        Context ret;
        if (context instanceof SimpleContext) {
            ret = new VelocityContext(((SimpleContext)context)._varMap);
        } else {
            ret = new VelocityContext();
        }

        Context vctx = null;
        if (context instanceof Context) {
            vctx = (Context)context;
        } else {
            vctx = new ContextWrapper(context);
        }
        ret.put("context", vctx);
        return ret;
    }
}
