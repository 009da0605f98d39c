/*
 * Caches composite functions compiled from function library files, keyed by file and function name
 * and held through soft references so the garbage collector can reclaim them. getFunction finds
 * the file under the user's home directory and returns a cached entry when its recorded
 * modification time matches the file's. Otherwise it parses and compiles the file while holding
 * the map lock, and caches every function the library yields. A parsed document stays in _docMap
 * only while the call that parsed it is compiling, so only a reentrant call on the same thread can
 * reuse it. Construction registers a list command that reports the cache contents.
 */
package com.pelvonia.asteria.flowengine2.funclib;

import com.pelvonia.asteria.command.CommandException;
import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.command.ListItem;
import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.interfaces.FlowAdminInterface;
import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.resource.CommandInfo;
import com.pelvonia.asteria.flowengine2.resource.CompileInfo;
import com.pelvonia.asteria.flowengine2.resource.EngineInfo;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * 複合関数管理.
 */
public class FunctionLibManager {
	
	// ファイルからパース済みドキュメントへのマップ
	private Map<File, Document> _docMap = null;
	// キーから複合関数へのソフト参照マップ
	private Map<Key, SoftReference<CompositeFunction>> _map =
		new HashMap<Key, SoftReference<CompositeFunction>>();
	
	/**
	 * Static, so every manager instance writes cache and compile messages to the same named
	 * logger.
	 */
	private static final Logger log = new Logger(
		"com.pelvonia.asteria.flow.FunctionLibManager",
		CompileInfo.getInstance());
	
	
	/**
	 * homeDirからfuncDirにいたる相対パスを作成する.
	 *
	 * @param orgDir  もとのパス
	 * @param homeDir ホームディレクトリ 最後にファイル区切り文字はつけない
	 * @param funcDir functionファイルが格納されているディレクトリ
	 * @return ホームディレクトリをそのまま流用するときは、orgDirがそのまま返される
	 */
	private static String mergeFilePath(String orgDir,
					File homeDir, File funcDir) {
		// The caller's dir is kept when the function file sits directly in the home directory;
		// otherwise the relative path from homeDir to funcDir is computed and its separators
		// normalized.
		if (!homeDir.equals(funcDir)) {
			return FileUtil.normalizeSeparator(
				FileUtil.getRelativePath(homeDir, funcDir));
		} else {
			return orgDir;
		}
	}

	/**
	 * コンストラクタ.
	 */
	public FunctionLibManager() {
		// Each new manager registers another function-pool listing bound to its own cache.
		FlowAdminInterface.getListCommand().addCommand(new ListFunctionPool());
	}


	private void outputCacheLog(Key key, boolean bAdd) {
		// Picks one of two message codes for an added versus a removed entry; the message names
		// the user, file name and function name.
		int code = bAdd ? 0x6f : 0x70;
		String msg = EngineInfo.getInstance().format(code,
			key.getUser().getCanonicalName(),
			key.getFile().getName(), key.getFunctionName());
		log.info(msg);
	}

	/**
	 * 関数名から関数取得.
	 *
	 * @param user ユーザ
	 * @param dir  プロジェクトディレクトリ相対のパス
	 * @param filepath  ファイル名
	 * @param name 関数名
	 * @return 該当関数の実体、見つからなければnull
	 */
	public CompositeFunction getFunction(User user, String dir,
			String filepath, String name) {
		// Null when the file exists neither under dir nor directly under the home directory.
		File file = getTargetFile(user.getHomeDirectory(), dir, filepath);
		if (file == null) {
			return null;
		}

		// まずキャッシュ検索
		Key key = new Key(user, file, name);
		// An entry is valid only while its recorded modification time equals the file's current
		// one; a valid compiled entry is returned, a valid uncompiled one gives null without
		// recompiling, and a stale one is evicted so the compile path below runs.
		synchronized (_map) {
			SoftReference<CompositeFunction> ref = _map.get(key);
			// A cleared reference makes the else branch sweep every cleared entry through clear(),
			// which also removes this key.
			if (ref != null) {
				CompositeFunction ret = ref.get();
				if (ret != null) {
					if (ret.lastModified() == file.lastModified()) {
						return ret.isCompiled() ? ret : null;
					}
					_map.remove(key);
					outputCacheLog(key, false);
				} else {
					// 参照が解放されたキーを削除
					clear();
				}
			}
		}

		// ロック獲得
		synchronized (_map) {
			// ロック獲得中に既に誰かが作っているかもしれないから再度キャッシュ検索
			SoftReference<CompositeFunction> ref = _map.get(key);
			// Between the two synchronized blocks another thread may have compiled and cached the
			// function; a live entry found here is returned as is.
			if (ref != null) {
				CompositeFunction ret = ref.get();
				if (ret != null) {
					return ret;
				}
			}

			Document doc = null;
			boolean bFirst = true;
			// _docMap is created lazily and set back to null in the finally once empty, so it
			// exists only while a compile holds the lock.
			if (_docMap == null) {
				_docMap = new HashMap<File, Document>();
			} else {
				// 同じファイルの再パースを避けるため
				//   パース済みドキュメントを再利用する
				doc = _docMap.get(file);
			}
			// A document already in _docMap means an outer call on this thread is compiling this
			// file; bFirst false marks this call as not owning that entry, so its finally leaves
			// the document for the outer call.
			if (doc != null) {
				bFirst = false;
			} else {
				DOMUtil dom = DOMUtil.newInstance();
				try {
					// Parse failures are logged and leave doc null, which makes the try below
					// return null.
					doc = dom.parse(file);
					_docMap.put(file, doc);
				} catch (IOException e) {
					log.error(0x9c6, e.getMessage());
					log.debug(e);
				} catch (ProcessorException e) {
					log.error(0x9c6, e.getMessage());
					log.debug(e);
				}
			}
			try {
				if (doc == null) {
					return null;
				}
		
				FunctionLibCompiler flc = new FunctionLibCompiler(user,
					mergeFilePath(dir,
						new File(user.getHomeDirectory()),
						file.getParentFile()));
				// Passes null as the name on the first call for a file and the requested name on a
				// reentrant call.
				FunctionLib lib = flc.compile(doc, file,
					bFirst ? null : name);
				if (lib == null) {
					return null;
				}
				CompositeFunction ret = null;
				// Every function in the library is stamped with the file's modification time and
				// cached, not only the requested one; ret ends as the last compiled function whose
				// name matches.
				for (int i = 0; i < lib.getFunctionCount(); i++) {
					CompositeFunction f = lib.getFunction(i);
					f.setLastModified(file.lastModified());
					if (f.getName().equals(name) && f.isCompiled()) {
						ret = f;
					}
						
					// key is reused for each sibling function, since the requested key is not
					// needed after this point.
					key = new Key(user, file, f.getName());
					ref = _map.get(key);
					// An existing entry is replaced only if its reference was cleared or its
					// timestamp is older, so an entry with an equal timestamp stays.
					if (ref == null) {
						_map.put(key, new SoftReference<CompositeFunction>(f));
						outputCacheLog(key, true);
					} else {
						CompositeFunction f2 = ref.get();
						if (f2 == null
								|| f2.lastModified() < f.lastModified()) {
							_map.put(key, new SoftReference<CompositeFunction>(f));
							outputCacheLog(key, true);
						}
					}
				}
				// Null when the library holds no compiled function with that name.
				return ret;
			} catch (CompileException e) {
				// Compile errors are logged and treated like a function that was not found.
				log.error(0x9c6, e.getMessage());
				log.debug(e);
				return null;
			} finally {
				// Only the call that parsed and stored the document removes it, whatever the
				// outcome; removing an absent file after a failed parse is harmless.
				if (bFirst) {
					_docMap.remove(file);
				}
				if (_docMap.size() == 0) {
					_docMap = null;
				}
			}
		}
	}
	
	/**
	 * 引数からファイルを取得.
	 *
	 * @param baseDir  ベースディレクトリ
	 * @param dir  プロジェクトディレクトリ相対のパス
	 * @param filepath  ファイル名
	 * @return Fileオブジェクト、存在しなければnull
	 */
	public static File getTargetFile(String baseDir, String dir,
			String filepath) {
		// A non-empty dir is tried first, e.g. base /h, dir lib and file f.xml check /h/lib/f.xml,
		// then /h/f.xml.
		if (dir != null && dir.length() > 0) {
			File f = new File(baseDir, dir + File.separator + filepath);
			if (f.exists()) {
				return f;
			}
		}

		// The fallback ignores dir, so a file directly under baseDir is found even when dir is
		// given.
		File f = new File(baseDir, filepath);
		if (f.exists()) {
			return f;
		}

		return null;
	}

	/**
	 * 参照が解放されたキーを削除する.
	 */
	public void clear() {
		// Holds the same lock as getFunction while removing entries whose soft reference was
		// cleared, logging each removal.
		synchronized (_map) {
			Iterator<Map.Entry<Key, SoftReference<CompositeFunction>>> it
				= _map.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Key, SoftReference<CompositeFunction>> entry
					= it.next();
				Key key = entry.getKey();
				SoftReference<CompositeFunction> ref = entry.getValue();
				if (ref.get() == null) {
					it.remove();
					outputCacheLog(key, false);
				}
			}
		}
	}

	/** マップのキーオブジェクトとなるユーザ、ファイル、関数名保持クラス */
	private static class Key {
		private File _file;
		private String _funcName;
		private User _user;

		/**
		 * 値を指定してインスタンス生成.
		 *
		 * @param user ユーザ
		 * @param file ファイル
		 * @param funcname  関数名
		 */
		public Key(User user, File file, String funcname) {
			_user = user;
			_file = file;
			_funcName = funcname;
		}

		/** ユーザを取得 */
		public User getUser() {
			return _user;
		}
		/** ファイルを取得 */
		public File getFile() {
			return _file;
		}
		/** 関数名を取得 */
		public String getFunctionName() {
			return _funcName;
		}

		/**
		 * hashCode and equals use only the file and the function name, so keys that differ only in
		 * user are equal and share one cache entry; the user is read only for log messages and the
		 * listing.
		 */
		public int hashCode() {
			return _file.hashCode() + _funcName.hashCode();
		}

		public boolean equals(Object o) {
			if (o == this) {
				return true;
			}
			if (o instanceof Key) {
				Key key = (Key)o;
				return _file.equals(key._file)
					&& _funcName.equals(key._funcName);
			}
			return false;
		}
	}

	/**
	 * Registered as "list function-pool"; it reads and trims the cache under the same lock as
	 * getFunction.
	 */
	private class ListFunctionPool extends ListItem {
		public ListFunctionPool() {
			super("function-pool");
			setHelp(CommandInfo.getInstance().getMessage(0x37));
			setUsage("list function-pool");
		}

		public CommandResponse run(String cmd, String[] args)
			throws CommandException {
			// Only the command word alone, or the command word plus exactly "-v", is accepted;
			// anything else is reported as an unknown parameter.
			if (args.length > 1 && !(args.length == 2
					&& args[1].equals("-v"))) {
				return unknownParameter(args);
			}
			return super.run(cmd, args);
		}

		public Item[] list(String[] args) throws CommandException {
			// run has already validated the arguments, so a length of two means -v was given.
			boolean bVerbose = args.length == 2;

			ArrayList<Item> list = new ArrayList<Item>();
			synchronized (_map) {
				Iterator<Map.Entry<Key,
						SoftReference<CompositeFunction>>>
								it = _map.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<Key, SoftReference<CompositeFunction>> entry
						= it.next();
					Key key = entry.getKey();
					SoftReference<CompositeFunction> ref = entry.getValue();
					// Listing also evicts entries whose reference was cleared, logging each
					// removal.
					CompositeFunction f = ref.get();

					String username = key.getUser().getCanonicalName();
					String filename = FileUtil.normalizeSeparator(
						FileUtil.getRelativePath(
							new File(key.getUser().getHomeDirectory()),
							key.getFile()));
					String funcname = key.getFunctionName();
					// Status stays empty for a live compiled function, becomes "Invalid" for a
					// cleared reference and "NG" for an uncompiled function; the latter two rows
					// appear only with -v.
					String status = "";
					if (f == null) {
						it.remove();
						outputCacheLog(key, false);
						if (!bVerbose) {
							continue;
						}
						status = "Invalid";
					} else if (!f.isCompiled()) {
						if (!bVerbose) {
							continue;
						}
						status = "NG";
					}
					Item item = new Item(username);
					item.add(filename);
					item.add(funcname);
					item.add(status);
					list.add(item);
				}
			}

			// Compares column by column, so rows sort by user, then file, then function name, then
			// status.
			Collections.sort(list, new Comparator<Item>() {
				public int compare(Item i1, Item i2) {
					for (int i = 0; i < i1.size(); i++) {
						int ret = i1.getItem(i).compareTo(i2.getItem(i));
						if (ret != 0) {
							return ret;
						}
					}
					return 0;
				}
			});

			Item[] ret = new Item[list.size()];
			return list.toArray(ret);
		}
	}
}
