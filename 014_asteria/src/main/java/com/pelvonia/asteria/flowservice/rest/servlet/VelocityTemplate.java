/*
 * Renders Velocity templates, keeping one engine per template directory so repeated renders reuse
 * it and its resource cache. getTemplateDir picks the locale directory under the document base.
 * merge loads the named template through that directory's engine and fills it with the context
 * that toContext builds.
 */
package com.pelvonia.asteria.flowservice.rest.servlet;

import com.pelvonia.asteria.net.http.HttpContext;

import java.io.File;
import java.io.StringWriter;
import java.util.WeakHashMap;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.Context;
import org.apache.velocity.runtime.log.NullLogChute;

public class VelocityTemplate implements TemplateHandler {
	private WeakHashMap<String, VelocityEngine> _cacheMap = new WeakHashMap<String, VelocityEngine>();
	/**
	 * Used as the file loader's modification check interval in seconds; the defaults are 5
	 * seconds, UTF-8 and caching on.
	 */
	private long _cacheTime = 5;
	private String _encoding;
	private boolean _cache = true;

	public VelocityTemplate() {
		this(true);
	}

	public VelocityTemplate(boolean cacheEnabled) {
		this(5, "utf-8", cacheEnabled);
	}

	public VelocityTemplate(long cacheTime, String enc, boolean cacheEnabled) {
		_cacheTime = cacheTime;
		_encoding = enc;
		_cache = cacheEnabled;
	}

	public String merge(ContentsContext context, File templateDir,
			String fileName) throws Exception {
		StringWriter writer = new StringWriter();
		try {
			VelocityEngine engine = getEngine(templateDir, fileName);
			Template template = engine.getTemplate(fileName, _encoding);
			template.merge(toContext(context), writer);
			return writer.toString();
		} finally {
			writer.close();
		}
	}

	public VelocityEngine getEngine(File templateDir, String fileName)
			throws Exception {
		VelocityEngine engine = null;
		// Lookup and creation share one lock so two requests for the same directory cannot both
		// build an engine; canonical-path keys let different spellings of one directory share it.
		synchronized (_cacheMap) {
			String path = templateDir.getCanonicalPath();
			engine = _cacheMap.get(path);
			if (engine == null) {
				String inputPath = new StringBuilder(templateDir.getName()).append('/').append(
						fileName).toString();
				engine = new VelocityEngine();
				engine.setProperty("runtime.log.logsystem", new NullLogChute());
				engine.setProperty("file.resource.loader.path", path);
				engine.setProperty("file.resource.loader.cache", new Boolean(
						_cache).toString());
				engine.setProperty(
						"file.resource.loader.modificationCheckInterval",
						Long.toString(_cacheTime));
				engine.setProperty("velocimacro.library.autoreload",
						Boolean.TRUE);
				engine.init();
				_cacheMap.put(path, engine);
			}
		}
		return engine;
	}

	public File getTemplateDir(ContentsContext context) {
		HttpContext ctx = (HttpContext) context.getServletContext();
		String localeStr = context.getLocale().toString();
		StringBuilder path = new StringBuilder(ctx.getDocumentBase()).append(
				'/').append("template").append('/').append(localeStr);
		File tdir = new File(path.toString());
		if (tdir.exists()) {
			return tdir;
		}
		path.delete(path.length() - localeStr.length(), path.length());
		path.append(context.getDefaultLocale().toString());
		return new File(path.toString());
	}

	protected Context toContext(ContentsContext context) {
		VelocityContext ret;
		if (context instanceof SimpleContext) {
			ret = new VelocityContext(((SimpleContext) context)._varMap);
		} else {
			ret = new VelocityContext();
		}
		Context vctx = null;
		if (context instanceof Context) {
			vctx = (Context) context;
		} else {
			vctx = new ContextWrapper(context);
		}
		// "context" is put after the SimpleContext variables, so it replaces any variable of that
		// name.
		ret.put("context", vctx);
		return ret;
	}
}
