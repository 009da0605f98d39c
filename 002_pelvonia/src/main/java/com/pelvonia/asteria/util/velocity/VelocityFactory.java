package com.pelvonia.asteria.util.velocity;

import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogSystem;

/**
 * VelocityEngine のインスタンスを生成する
 */
public class VelocityFactory {

	/**
	 * VelocityEngine のインスタンスを生成し、VelocityEngine.init() にて初期化して返す
	 * @param path velocity テンプレートが格納されている場所（ディレクトリ）を指定する
	 * @return VelocityEngine を返す
	 */
	public static VelocityEngine createVelocityEngine(String path) {
		return createVelocityEngine(path, null);			
	}

	/**
	 * VelocityEngine のインスタンスを生成し、VelocityEngine.init() にて初期化して返す
	 * @param path velocity テンプレートが格納されている場所（ディレクトリ）を指定する
	 * @param callback コールバックオブジェクトを指定する。VelocityEngine.init() の実行前にコールバックオブジェクトの setup() メソッドが実行される
	 * @return VelocityEngine を返す
	 */
	public static VelocityEngine createVelocityEngine(String path, Callback callback) {
		VelocityEngine engine = new VelocityEngine();
		// ログの設定
		engine.setProperty(VelocityEngine.RUNTIME_LOG_LOGSYSTEM, new LogSystem() {
			public void init(RuntimeServices rs) {}
			public void logVelocityMessage(int level, String message) {}
		});
		// velocity テンプレートが格納されている場所（ディレクトリ）を指定
		engine.setProperty(VelocityEngine.FILE_RESOURCE_LOADER_PATH, path);
		// Caches templates but checks the files for changes every 5 seconds, so edits are picked
		// up without a restart.
		engine.setProperty(VelocityEngine.FILE_RESOURCE_LOADER_CACHE, Boolean.TRUE.toString());
		engine.setProperty("file.resource.loader.modificationCheckInterval", Long.toString(5));
		engine.setProperty(VelocityEngine.VM_LIBRARY_AUTORELOAD, Boolean.TRUE);

		// Runs after the defaults above, so the callback can override them, and before init, since
		// Velocity reads its properties at init.
		if (callback != null) {
			callback.setup(engine);
		}

		// VelocityEngine を初期化
		try {
			engine.init();
		} catch (Exception e) {
			throw new IllegalStateException("VelocityEngine の初期化に失敗しました: " + path, e);
		}

		return engine;
	}

	/**
	 * VelocityFactory のコールバック・インタフェース
	 */
	public interface Callback {
		/**
		 * コールバックメソッド。 VelocityEngine.init() の実行前に実行される
		 * @param engine コールバックメソッドの引数であるVelocityEngineのインスタンス
		 */
		void setup(VelocityEngine engine);
	}
}
