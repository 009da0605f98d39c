package com.pelvonia.asteria.flowbuilder2.file;

import com.pelvonia.asteria.flowbuilder2.event.FileManagerEvent;
import com.pelvonia.asteria.flowbuilder2.event.FileManagerListener;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.repository.search.SearchOption;
import com.pelvonia.asteria.repository.search.SearchResult;
import com.pelvonia.asteria.vc.command.Command;
import com.pelvonia.asteria.vc.command.CommandResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.event.EventListenerList;

/**
 * 入出力管理のためのエンティティ。
 */
public abstract class FileManager {
	// ファイルタイプ
	/** プロジェクトファイルタイプ */
	public static final int FILE_PROJECT = 1;
	/** 関数ライブラリファイルタイプ */
	public static final int FILE_FUNCTIONLIB = 2;
	/** シナリオファイルタイプ */
	public static final int FILE_SCENARIO = 3;
	/** 外部変数ファイルタイプ */
	public static final int FILE_EXTERNAL_VARIABLES = 4;
	/** 定義セットタイプ */
	public static final int FILE_DEFINITION_SET = 5;
	/** 通常ファイルタイプ */
	public static final int FILE_NORMAL = 11;

	// 拡張子(区切り文字含む)
	/** プロジェクトファイル拡張子 */
	public static final String EXT_PROJECT = ".xfp"; //$NON-NLS-1$
	/** 関数ライブラリファイル拡張子 */
	public static final String EXT_FUNCTIONLIB = ".xmp"; //$NON-NLS-1$
	/** シナリオファイル拡張子 */
	public static final String EXT_SCENARIO = ".scenario"; //$NON-NLS-1$
	/** 外部変数ファイル拡張子 */
	public static final String EXT_EXTERNAL_VARIABLES = ".xvar"; //$NON-NLS-1$
	/** 外部変数Dataファイル拡張子 */
	public static final String EXT_EXVAR_DATA = ".data"; //$NON-NLS-1$
	/** 定義セットファイル拡張子 */
	public static final String EXT_DEFINITION_SET = ".xsf"; //$NON-NLS-1$


	/**
	 * ファイルタイプを取得する。
	 * @param filename 拡張子が含まれたファイル名
	 * @return ファイルタイプ
	 */
	public static int getFileType(String filename) {
		// Same as the two-argument form with bBackup false, so numeric suffixes are not stripped.
		return getFileType(filename, false);
	}

	/**
	 * ファイルタイプを取得する。
	 * @param filename 拡張子が含まれたファイル名
	 * @param bBackup バックアップフラグ
	 * @return ファイルタイプ
	 */
	public static int getFileType(String filename, boolean bBackup) {
		// The extension starts at the last '.' and keeps the dot. A name without a dot is
		// FILE_NORMAL.
		int idx = filename.lastIndexOf('.');
		if(idx == -1) return FILE_NORMAL;

		// A backup name ends in a positive number, e.g. "a.scenario.3" is stripped to "a.scenario"
		// and gives FILE_SCENARIO. Zero, negative or non-numeric suffixes fall through, so "a.0"
		// gives FILE_NORMAL.
		if(bBackup) {
			String num = filename.substring(idx+1);
			try {
				int n = Integer.parseInt(num);
				if(n > 0) {
					// Recursing with false strips only one suffix: "a.xfp.1.2" becomes "a.xfp.1",
					// which is FILE_NORMAL.
					return getFileType(filename.substring(0,idx), false);
				}
			} catch(NumberFormatException e) {
			}
		}


		String ext = filename.substring(idx);

		// Comparison is case-sensitive, so ".XFP" is FILE_NORMAL. EXT_EXVAR_DATA maps to no type
		// of its own.
		if(ext.equals(EXT_PROJECT)) {
			return FILE_PROJECT;
		} else if(ext.equals(EXT_FUNCTIONLIB)) {
			return FILE_FUNCTIONLIB;
		} else if(ext.equals(EXT_SCENARIO)) {
			return FILE_SCENARIO;
		} else if(ext.equals(EXT_EXTERNAL_VARIABLES)) {
			return FILE_EXTERNAL_VARIABLES;
		} else if(ext.equals(EXT_DEFINITION_SET)) {
			return FILE_DEFINITION_SET;
		} else {
			return FILE_NORMAL;
		}
	}

	/**
	 * 指定されたディレクトリ配下を取得する。
	 * @param dir ディレクトリ名
	 */
	public abstract FileInfo[] list(String dir) throws IOException;
	public abstract FileInfo[] listAll(String dir) throws IOException;

	/**
	 * 指定されたディレクトリ配下を取得する。
	 * @param dir ディレクトリ名
	 * @param filter フィルタ
	 * @return ファイル名リスト
	 * @throws IOException
	 */
	public FileInfo[] list(String dir, FileInfoFilter filter) throws IOException {
		FileInfo[] list = list(dir);
		// With no filter, the array from list(dir) is returned unchanged.
		if(filter == null) return list;

		ArrayList ret = new ArrayList(list.length);

		for(int i=0; i<list.length; i++) {
			if(filter.accept(list[i])) ret.add(list[i]);
		}

		// When every entry passes, the original array is returned rather than a copy.
		if(list.length == ret.size()) return list;

		return (FileInfo[])ret.toArray(new FileInfo[ret.size()]);
	}

	/**
	 * ファイルの情報を取得する。
	 * @param filepath ファイルパス
	 * @return ファイル情報
	 * @throws IOException
	 */
	public abstract FileInfo getFileInfo(String filepath) throws IOException;

	/**
	 * 指定されたファイルが存在するか調べる。
	 * @param filepath ファイルパス
	 * @return 存在する時はtrue
	 */
	public abstract boolean exists(String filepath) throws IOException;

	/**
	 * 指定されたファイルを読み込む。
	 * @param filepath ファイルパス
	 * @return 入力ストリーム
	 * @throws IOException
	 */
	public abstract InputStream load(String filepath) throws IOException;

	/**
	 * 指定した文字列を含むファイルを取得する。
	 *
	 * @param dir 対象となるディレクトリ
	 * @param keyword 検索文字列
	 * @param option 検索オプション
	 * @return 検索結果
	 * @throws IOException
	 */
	public abstract SearchResult[] search(String dir, String keyword, SearchOption option) throws IOException;

	/**
	 * 指定したリビジョンのファイルを指定したファイルに出力する。
	 *
	 * @param filepath ファイルパス
	 * @param revision リビジョン
	 * @param file 出力先ファイル
	 * @throws IOException
	 */
	public abstract void downloadToFile(String filepath, String revision, File file) throws IOException;

	/**
	 * 指定したファイルのロックを取得する。
	 * @param filepath ファイルパス
	 * @return ロック取得OK:true NG:false
	 * @throws IOException
	 */
	public abstract boolean lock(String filepath) throws IOException;

	/**
	 * 指定したファイルのロックを解除する。
	 * @param filepath ファイルパス
	 * @return ロック解除OK:true NG:false
	 * @throws IOException
	 */
	public abstract boolean unlock(String filepath) throws IOException;

	/**
	 * 指定したファイルがロックされているかどうか調べる。
	 * @param filepath ファイルパス
	 * @throws IOException
	 */
	public abstract boolean lockExists(String filepath) throws IOException;

	/**
	 * 指定したファイルリストの中にロックされているファイルがあるか調べる。
	 * @param filepaths ファイルパス配列
	 * @return 最初に見つかったロックされているファイルのパス
	 * @throws IOException
	 */
	public abstract String lockExists(String[] filepaths) throws IOException;

	/**
	 * 指定されたディレクトリを作成する。
	 * @param dir ディレクトリ名
	 * @return 成功=true 失敗=false
	 * @throws IOException
	 */
	protected abstract boolean doMkdir(String dir) throws IOException;

	/**
	 * ファイルを削除する。
	 * @param info ファイル情報
	 * @param bRecursive 再帰的削除
	 * @throws IOException
	 */
	protected abstract boolean doDelete(FileInfo info, boolean bRecursive) throws IOException;

	/**
	 * ロックして削除する。
	 * @param info ファイル情報
	 * @throws IOException
	 */
	protected abstract boolean doLockAndDelete(FileInfo info) throws IOException;

	/**
	 * 入力ストリームをファイルに出力する。
	 * @param filepath ファイルパス
	 * @param is 入力ストリーム
	 * @param length データ長
	 * @throws IOException
	 */
	protected abstract void doSave(String filepath, InputStream is, int length) throws IOException;

	/**
	 * ファイルをコピーする。
	 * @param info コピー元ファイル情報
	 * @param newpath コピー先ファイルパス
	 * @throws IOException
	 */
	protected abstract boolean doCopy(FileInfo info, String newpath) throws IOException;

	/**
	 * ファイルの名前を変更または移動する。
	 * @param info 移動元ファイル情報
	 * @param newpath 移動先ファイルパス
	 * @param bMove 移動フラグ
	 * @throws IOException
	 */
	protected abstract boolean doRename(FileInfo info, String newpath, boolean bMove) throws IOException;

	/**
	 * ファイルチューザを準備する。
	 * @param title タイトル
	 * @return ファイルチューザ
	 */
	public abstract JFileChooser getFileChooser(String title);

	/**
	 * ターゲットフォルダ選択のためのファイルチューザを準備する。
	 * @param title タイトル
	 * @return ファイルチューザ
	 */
	public abstract JFileChooser getFolderChooser(String title);

	/** イベントリスナリスト */
	private EventListenerList _listenerList = new EventListenerList();

	/**
	 * ファイルを削除する。
	 * @param info ファイル情報
	 * @throws IOException
	 */
	public boolean delete(FileInfo info) throws IOException {
		return delete(info, false);
	}

	/**
	 * ファイルを削除する。
	 * @param info ファイル情報
	 * @param bRecursive 再帰的削除
	 * @throws IOException
	 */
	public boolean delete(FileInfo info, boolean bRecursive) throws IOException {
		// A null info returns false without calling doDelete or firing an event.
		if(info == null) return false;

		boolean ret = doDelete(info, bRecursive);
		// Events are fired only after a successful operation. Subclasses implement the do* hooks,
		// while these public methods add notification.
		if(ret) fireEvent(info.getRelativePath(), null, 2);
		return ret;
	}

	/**
	 * ロックして削除する。
	 * @param info ファイル情報
	 * @throws IOException
	 */
	public boolean lockAndDelete(FileInfo info) throws IOException {
		if(info == null) return false;

		boolean ret = doLockAndDelete(info);
		if(ret) fireEvent(info.getRelativePath(), null, 2);
		return ret;
	}

	/**
	 * 指定されたディレクトリを作成する。
	 * @param dir ディレクトリ名
	 * @return 成功=true 失敗=false
	 * @throws IOException
	 */
	public boolean mkdir(String dir) throws IOException {
		boolean ret = doMkdir(dir);
		if(ret) fireEvent(dir, null, 3);
		return ret;
	}

	/**
	 * 入力ストリームをファイルに出力する。
	 * @param filepath ファイルパス
	 * @param is 入力ストリーム
	 * @param length データ長
	 * @throws IOException
	 */
	public void save(String filepath, InputStream is, int length) throws IOException {
		doSave(filepath, is, length);
		// Fired only if doSave returns normally. A thrown IOException skips the update event.
		fireEvent(filepath, null, 1);
	}

	/**
	 * ファイルの名前を変更する。
	 * @param info 変更元ファイル情報
	 * @param newpath 変更先ファイルパス
	 * @throws IOException
	 */
	public boolean rename(FileInfo info, String newpath) throws IOException {
		boolean ret = doRename(info, newpath, false);
		// Rename and move both fire id 4, carrying the old relative path and the new path.
		if(ret) fireEvent(info.getRelativePath(), newpath, 4);
		return ret;
	}

	/**
	 * ファイルを移動する。
	 * @param info 移動元ファイル情報
	 * @param newpath 移動先ファイルパス
	 * @throws IOException
	 */
	public boolean move(FileInfo info, String newpath) throws IOException {
		boolean ret = doRename(info, newpath, true);
		if(ret) fireEvent(info.getRelativePath(), newpath, 4);
		return ret;
	}

	/**
	 * ファイルをコピーする。
	 * @param info コピー元ファイル情報
	 * @param newpath コピー先ファイルパス
	 * @throws IOException
	 */
	public boolean copy(FileInfo info, String newpath) throws IOException {
		// Checked only when assertions are enabled. Otherwise a directory reaches doCopy
		// unchecked.
		assert info.isFile();
		boolean ret = doCopy(info, newpath);
		// The update event names the copy's new path, not the source.
		if(ret) fireEvent(newpath, null, 1);
		return ret;
	}

	/**
	 * リスナーにイベントを通知する。
	 * @param filepath ファイルパス
	 * @param newpath 変更後のファイルパス(名前変更時のみ)
	 * @param id 1=更新 2=削除 3=ディレクトリ作成 4=名前変更
	 */
	private void fireEvent(String filepath, String newpath, int id) {
		FileManagerListener[] ls = _listenerList.getListeners(FileManagerListener.class);
		// With no listeners, no event object is built.
		if(ls==null || ls.length==0) return;

		FileManagerEvent e = null;
		// Only renames carry a second path. Every other id uses the id-based event constructor.
		if(id == 4) {
			e = new FileManagerEvent(this, filepath, newpath);
		} else {
			e = new FileManagerEvent(this, filepath, id);
		}

		for(int i=0; i<ls.length; i++) {
			switch(id) {
			case 1:
				ls[i].fileUpdated(e); break;
			case 2:
				ls[i].fileDeleted(e); break;
			case 3:
				ls[i].directoryMaked(e); break;
			case 4:
				ls[i].fileRenamed(e); break;
			default:
				// Only ids 1 to 4 are valid. Any other value throws while listeners are being
				// notified.
				throw new IllegalStateException();
			}
		}
	}

	/**
	 * リスナーを追加する。
	 * @param l ファイル管理リスナー
	 */
	public void addFileManagerListener(FileManagerListener l) {
		_listenerList.add(FileManagerListener.class, l);
	}

	/**
	 * リスナーを削除する。
	 * @param l ファイル管理リスナー
	 */
	public void removeFileManagerListener(FileManagerListener l) {
		_listenerList.remove(FileManagerListener.class, l);
	}

	/**
	 * ファイルが削除可能かどうか。
	 * @param info ファイル情報
	 * @return 削除可能=true 失敗=false
	 * @throws IOException
	 */
	public boolean canDelete(FileInfo info) throws IOException {
		FileManagerListener[] ls = _listenerList.getListeners(FileManagerListener.class);
		// With no listeners, deletion is allowed. Otherwise the first listener that refuses ends
		// the check with false.
		if(ls==null || ls.length==0) return true;

		for(int i=0; i<ls.length; i++) {
			if(!ls[i].canDelete(info)) return false;
		}
		return true;
	}

	/**
	 * Fileオブジェクトから相対ファイルパスを取得する。
	 * @param f ファイル
	 * @return ファイルパス(相対ファイルパス)
	 */
	public abstract String normalizeFilePath(File f);

	// バージョン管理機能
	public abstract CommandResult versionControl(Command cmd) throws IOException;

	/**
	 * リビジョン"-5"のファイルを指定したファイルに出力する。
	 *
	 * @param	filepath	ファイルパス
	 * @param	f			出力先ファイル
	 *
	 * @throws IOException
	 */
	public void downloadToFile(String filepath, File f) throws IOException {
		downloadToFile(filepath, "-5", f); //$NON-NLS-1$
	}
}
