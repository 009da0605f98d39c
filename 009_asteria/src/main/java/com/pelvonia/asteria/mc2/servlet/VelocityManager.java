/*
 * Builds and caches one Velocity engine for each template directory and file name, through a
 * single shared instance that has resource caching on with a check interval of 5. getFileTemplate
 * first obtains the engine for the pair, then loads the file from it as UTF-8.
 */
package com.pelvonia.asteria.mc2.servlet;

import java.io.File;
import java.util.WeakHashMap;

import org.apache.velocity.Template;
import org.apache.velocity.app.VelocityEngine;

public class VelocityManager {
	private static final String COMMON_MACRO = "macro.vm";
	private static final VelocityManager _instance = new VelocityManager(true, 5);
	private boolean _cache = false;
	private long _cacheTime = 5;
	/**
	 * Shared by all callers; a WeakHashMap may drop an entry once nothing else refers to its key,
	 * after which the next call builds a new engine.
	 */
	private static WeakHashMap<String, VelocityEngine> _cacheMap = new WeakHashMap<String, VelocityEngine>();
	
	private VelocityManager(boolean cache, long cacheTime) {
		this._cache = cache;
		this._cacheTime = cacheTime;
	}
	
	public static VelocityManager getInstance() {
		return _instance;
	}
	
	public VelocityEngine getEngine(File templateDir, String fileName) throws Exception {
		VelocityEngine engine = null;
		// Locking the shared map lets only one thread build and store an engine for a given key.
		synchronized (_cacheMap) {
			String path = templateDir.getCanonicalPath();
			// For a directory resolving to /app/tpl and file a.vm, the key is /app/tpl/a.vm, so
			// each file gets its own engine.
			String key = path + "/" + fileName;
			engine = _cacheMap.get(key);
			if (engine == null) {
				engine = new VelocityEngine();
				engine.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
				engine.setProperty("file.resource.loader.path", path);
				engine.setProperty("file.resource.loader.cache", Boolean.valueOf(_cache).toString());
				engine.setProperty("file.resource.loader.modificationCheckInterval", Long.toString(_cacheTime));
				engine.setProperty("velocimacro.library.autoreload", true);
				// The macro library is found under the same loader path as the templates.
				engine.setProperty("velocimacro.library", COMMON_MACRO);
				engine.init();
				_cacheMap.put(key, engine);
			}
		}
		return engine;
	}
	
	public Template getFileTemplate(File templateDir, String fileName) throws Exception {
		VelocityEngine engine = getEngine(templateDir, fileName);
		Template t = engine.getTemplate(fileName, "utf-8");
		return t;
	}
}
