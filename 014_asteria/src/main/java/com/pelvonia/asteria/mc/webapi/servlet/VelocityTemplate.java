/*
 * Renders templates with Apache Velocity, keeping one VelocityEngine per canonical template
 * directory. getTemplateDir picks a locale folder under the document base. merge gets or builds
 * the engine for that folder, loads the file in the configured encoding, and merges it with a
 * context built by toContext. The default constructor enables resource caching with a 5-second
 * modification check interval and utf-8 encoding.
 */
package com.pelvonia.asteria.mc.webapi.servlet;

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
	/**
	 * Keys are canonical directory paths. WeakHashMap may drop an entry once nothing else holds
	 * its key string, and the engine is then built again on the next request.
	 */
	private WeakHashMap<String, VelocityEngine> _cacheMap = new WeakHashMap<String, VelocityEngine>();
	private long _cacheTime = 5L;
	private String _encoding;
	private boolean _cache = true;
	
	public VelocityTemplate(){
		this(true);
	}
	public VelocityTemplate(boolean cacheEnabled){
		this(5L, "utf-8", cacheEnabled);
	}
	public VelocityTemplate(long cacheTime, String enc, boolean cacheEnabled){
		_cacheTime = cacheTime;
		_encoding = enc;
		_cache = cacheEnabled;
	}
	
	@Override
	public String merge(ContentsContext context, File templateDir, String fileName) throws Exception {
		StringWriter writer = new StringWriter();
		try{
			VelocityEngine engine = getEngine(templateDir, fileName);
			Template template = engine.getTemplate(fileName, _encoding);
			template.merge(toContext(context), writer);
			
			return writer.toString();
		}finally{
			writer.close();
		}
	}
	
	public VelocityEngine getEngine(File templateDir, String fileName)throws Exception{
		VelocityEngine engine = null;
		
		// Lookup, build and put all run under one lock on the map. Two callers for the same
		// directory therefore share one engine, and the map, which is not thread-safe, is only
		// touched while the lock is held.
		synchronized(_cacheMap){
			String path		  = templateDir.getCanonicalPath();
			engine			  = _cacheMap.get(path);

			if(engine == null){
				StringBuilder sb = new StringBuilder(templateDir.getName());
				sb.append('/');
				sb.append(fileName);
				engine = new VelocityEngine();
				engine.setProperty("runtime.log.logsystem", new NullLogChute());
				engine.setProperty( "file.resource.loader.path", path );
				engine.setProperty( "file.resource.loader.cache", new Boolean(_cache).toString());
				engine.setProperty( "file.resource.loader.modificationCheckInterval", Long.toString(_cacheTime));
				engine.setProperty( "velocimacro.library.autoreload", Boolean.TRUE);
				// All properties are set before init, which sets up the file loader rooted at the
				// canonical template path.
				engine.init();
				
				_cacheMap.put(path, engine);
			}
		}
		
		return engine;
	}
	
	@Override
	public File getTemplateDir(ContentsContext context){
		HttpContext ctx = (HttpContext)context.getServletContext();
		String localeStr= context.getLocale().toString();
		StringBuilder path = new StringBuilder(ctx.getDocumentBase())
						.append('/')
						.append("template")
						.append('/')
						.append(localeStr);
		File tdir = new File(path.toString());
		if(tdir.exists()){
			return tdir;
		}
		
		//use default locale
		path.delete(path.length()-localeStr.length(), path.length());
		path.append(context.getDefaultLocale().toString());
		return new File(path.toString());
	}
	
	protected Context toContext(ContentsContext context){
		VelocityContext ret = null;

		// A SimpleContext's variable map is passed to VelocityContext, so its entries become
		// top-level template variables.
		if(context instanceof SimpleContext){
			ret = new VelocityContext(((SimpleContext)context)._varMap);
		}else{
			ret = new VelocityContext();
		}
		
		Context vctx = null;
		// The ContentsContext is also exposed as "context". It is used directly if it already
		// implements Velocity's Context, and is wrapped in ContextWrapper otherwise.
		if(context instanceof Context){
			vctx = (Context)context;
		}else{
			vctx = new ContextWrapper(context);
		}
		ret.put("context", vctx);

		return ret;
	}

}
