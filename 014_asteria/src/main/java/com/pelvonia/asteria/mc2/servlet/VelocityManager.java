/*
 * Builds and caches Velocity engines, one per template directory and file name, and loads
 * templates through them. getFileTemplate asks getEngine for the engine keyed on the canonical
 * directory path plus the file name. getEngine creates and initialises that engine on first use
 * while holding a lock on the shared cache map. The template is then read as UTF-8.
 */
package com.pelvonia.asteria.mc2.servlet;

import java.io.File;
import java.util.WeakHashMap;

import org.apache.velocity.Template;
import org.apache.velocity.app.VelocityEngine;

/**
 * Velocity Engine管理クラス
 */
public class VelocityManager {

	/**
	 * 共通マクロファイル
	 */
	private static final String COMMON_MACRO = "macro.vm";
	
	/**
	 * The shared instance turns the file loader cache on and checks templates for changes every 5
	 * seconds.
	 */
	private static final VelocityManager _instance = new VelocityManager(true, 5);

	/** dafaultでキャッシュするのか? */
	private boolean _cache = false;
	/**
	 * {@code _cache}をtrueにした場合のdefaultのテンプレートのキャッシュを保持する時間を秒単位で指定する時間
	 */
	private long _cacheTime = 5;

	private static WeakHashMap<String, VelocityEngine> _cacheMap = new WeakHashMap<String, VelocityEngine>();

	private VelocityManager(boolean cache, long cacheTime) {
		_cache = cache;
		_cacheTime = cacheTime;
	}

	public static VelocityManager getInstance() {
		return _instance;
	}

	/**
	 * {@code templateDir} と {@code fileName} に対応するVelocvityEngineのインスタンスを作成して返す.
	 * VelocityEngineのインスタンス化は時間がかかるため、キャッシュに保持しており、同じインスタンスであればキャッシュから取得する.
	 * {@code fileName} は{@code templateDir}配下の相対パスとして表現する.
	 */
	public VelocityEngine getEngine(File templateDir, String fileName) throws Exception {
		VelocityEngine engine = null;
		// Lookup, creation and init all run under this one lock, so two callers asking for the
		// same key cannot both build an engine.
		synchronized (_cacheMap) {
			// Uses the canonical path, so two spellings of the same directory, such as "a/../b"
			// and "b", share one key.
			String path = templateDir.getCanonicalPath();

			// キャッシュのキーはテンプレートディレクトリのパスとファイル名の組
			String key = path + "/" + fileName;
			engine = _cacheMap.get(key);
			if (engine == null) {
				engine = new VelocityEngine();
				// The engine loads files only from the template directory, and NullLogChute turns
				// off Velocity's own logging.
				engine.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
				engine.setProperty("file.resource.loader.path", path);
				engine.setProperty("file.resource.loader.cache", new Boolean(_cache).toString());
				engine.setProperty("file.resource.loader.modificationCheckInterval", Long.toString(_cacheTime));
				engine.setProperty("velocimacro.library.autoreload", true);
				engine.setProperty("velocimacro.library", COMMON_MACRO);
				// The engine is stored only after init succeeds, so a failed init leaves no entry
				// and the next call tries again.
				engine.init();
				_cacheMap.put(key, engine);
			}
		}
		return engine;
	}

	/**
	 * {@code templateDir} と {@code fileName} に対応するVelocityEngineから、{@code fileName}のテンプレートを取得して返す.
	 * {@code fileName} は{@code templateDir}配下の相対パスとして表現する.
	 */
	public Template getFileTemplate(File templateDir, String fileName) throws Exception {
		VelocityEngine engine = getEngine(templateDir, fileName);
		// The engine's loader path is templateDir, so fileName must be relative to it.
		return engine.getTemplate(fileName, "utf-8");		
	}
}
