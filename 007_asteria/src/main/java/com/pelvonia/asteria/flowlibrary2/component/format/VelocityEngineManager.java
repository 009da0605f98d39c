/*
 * Keeps one initialized VelocityEngine per resource path behind a soft reference, so the engine is
 * reused until the garbage collector clears it and is then rebuilt on the next call. Both get
 * methods are synchronized, so concurrent callers never build two engines for the same path at
 * once.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.log.NullLogChute;

/**
 * パスごとにVelocityエンジンのインスタンスを共有して管理する。
 */
class VelocityEngineManager {
	private Map<String, SoftReference<VelocityEngine>> _map =
		new HashMap<>();
	boolean _bcache;
	long _cachetime;
	
	public VelocityEngineManager(boolean bcache, long cachetime) {
		_bcache = bcache;
		_cachetime = cachetime;
	}

	/**
	 * doCache only takes effect when an engine is created; a cached engine for the path keeps the
	 * setting it was built with.
	 */
	public synchronized VelocityEngine get(String path, boolean doCache) throws Exception {
		VelocityEngine engine = null;
		SoftReference<VelocityEngine> ref = _map.get(path);
		if (ref != null) {
			engine = ref.get();
		}
		if (engine == null) {
			engine = new VelocityEngine();
			
			// ログを出力しない
			engine.setProperty("runtime.log.logsystem", new NullLogChute());
			engine.setProperty("file.resource.loader.path", path);
			engine.setProperty("file.resource.loader.cache", Boolean.valueOf(doCache).toString());
			// _cachetime becomes the file loader's modification check interval, which Velocity
			// reads in seconds.
			engine.setProperty("file.resource.loader.modificationCheckInterval",
					Long.toString(_cachetime));
			engine.setProperty("velocimacro.permissions.allow.inline.to.replace.global","true");
			engine.setProperty("velocimacro.library.autoreload", Boolean.TRUE);

			engine.init();
			_map.put(path, new SoftReference<>(engine));
		}
		return engine;
	}

	/**
	 * Uses the caching flag passed to the constructor.
	 */
	public synchronized VelocityEngine get(String path) throws Exception {
		return this.get(path, _bcache);
	}
}
