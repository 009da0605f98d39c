/*
 * Coordinates binder backups. Each root context gets its own store subdirectory under the base
 * directory, and a binder is stored under its file path with slashes replaced. binderOpened
 * serializes the binder into a reservation file and keeps the ticket in a map keyed by store key
 * and file name. binderClosed removes that ticket and either turns it into a numbered backup or
 * discards it. That choice depends on whether the binder changed since the ticket's base time and,
 * when confirmation is on, on the user's answer in the dialog. backup saves at once and moves an
 * existing ticket's base time forward.
 */
package com.pelvonia.asteria.flowbuilder2.backup;

import com.pelvonia.asteria.flowbuilder2.AppUtil;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.binder.Binder;
import com.pelvonia.asteria.flowbuilder2.binder.BinderManager;
import com.pelvonia.asteria.flowbuilder2.binder.BinderNode;
import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.event.BinderManagerEvent;
import com.pelvonia.asteria.flowbuilder2.event.BinderManagerListener;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.util.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * バックアップ管理<br>
 * <br>
 */
public class BackupManager implements BinderManagerListener {

	/** 預かり券格納Map */
	private Map _map = new HashMap();

	/** バックアップ保存先ルートディレクトリ */
	private File _baseDir;

	/** 自動バックアップ */
	private boolean _bAutoBackup = false;

	/** 自動バックアップ時に確認ダイアログを表示 */
	private boolean _bConfirm = false;
	
	/** バックアップ数 */
	int _cnt;

	/**
	 * コンストラクタ
	 * 
	 * @param	baseDir		バックアップ保存先ルートディレクトリ
	 * @param	n			バックアップ数
	 */
	public BackupManager(File baseDir, int n) {
		_baseDir = baseDir;
		_cnt = n;
	}
	
	/**
	 * バックアップ数を返します。
	 * 
	 * @return	バックアップ数
	 */
	public int getBackupCount() {
		return _cnt;
	}
	
	/**
	 * バックアップ数を設定します。
	 * 
	 * @param	n	バックアップ数
	 */
	public void setBackupCount(int n) {
		_cnt = n;
	}

	/**
	 * 自動バックアップを実行するかどうかを返します。<br>
	 * 
	 * @return	自動バックアップを実行する場合は true
	 */
	public boolean isAutoBackup() {
		// Automatic backup counts as off whenever the retained count is zero or negative, even if
		// the flag is set.
		return _bAutoBackup && _cnt > 0;
	}

	/**
	 * 自動バックアップ実行有無を設定します。<br>
	 * 
	 * @param	b	自動バックアップを実行する場合は true
	 */
	public void setAutoBackup(boolean b) {
		_bAutoBackup = b;
	}

	/**
	 * 自動バックアップの確認ダイアログ表示有無を返します。<br>
	 * 
	 * @return	自動バックアップ実行時に確認ダイアログを表示する場合は true
	 */
	public boolean isConfirm() {
		return _bConfirm;
	}

	/**
	 * 自動バックアップの確認ダイアログ表示有無を設定します。<br>
	 * 
	 * @param	b	自動バックアップ実行時に確認ダイアログを表示する場合は true
	 */
	public void setConfirm(boolean b) {
		_bConfirm = b;
	}
	
	/**
	 * すべてのバックアップファイルを削除します。<br>
	 */
	public void clear() {
		File[] files = _baseDir.listFiles();
		// listFiles returns null when the base directory is missing or unreadable, which is
		// treated as nothing to delete.
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			FileUtil.deleteRecursive(files[i]);
		}
	}

	/**
	 * バックアップファイルを取得します。<br>
	 * 
	 * @param	node	バックアップ対象ノード
	 * @return	バックアップデータ
	 */
	public BackupData[] getBackupFiles(BinderNode node) {
		// Returns null when the root context gives no key. Otherwise the store directory is
		// created if needed, and the store may still return null when no backups exist.
		String key = getStoreKey(node.getRootContext());
		if(key == null) {
			return null;
		}
		Store store = getStore(key);
		return store.getBackupFiles(getFileName(node.getFilePath()));
	}

	/**
	 * バックアップファイルを取得します。<br>
	 * 
	 * @param	binder	バックアップ対象Binder
	 * @return	バックアップデータ
	 */
	public BackupData[] getBackupFiles(Binder binder) {
		String key = getStoreKey(binder.getBinderContext().getRootContext());
		if(key == null) {
			return null;
		}
		Store store = getStore(key);
		return store.getBackupFiles(getFileName(binder.getFilePath()));
	}

	/**
	 * Storeを取得します。<br>
	 * 
	 * @param	key		ストア名
	 */
	private Store getStore(String key) {
		// ディレクトリがなければ作成する。
		File storeBase = new File(_baseDir, key);
		// The result of mkdir is ignored: an existing directory is fine, and a failed creation
		// only shows up later when files are listed or written.
		storeBase.mkdir();
		// A new Store is built on every call, so a changed backup count takes effect on the next
		// operation.
		return new Store(storeBase, _cnt);
	}
	
	/**
	 * 即時バックアップします。
	 * 
	 * @param 	b		Binder
	 * @param	comment	コメント
	 * @throws IOException
	 */
	public void backup(Binder b, String comment) throws IOException {
		RootContext rc = ContextUtil.getRootContext(b.getBinderContext());
		if(rc == null) {
			return;
		}
		
		// BinderManagerの取得
		BinderManager bm = rc.getBinderManager(b);
		if (bm == null) {
			return;
		}
		
		// ストアキーの取得
		String storeKey = getStoreKey(rc);
		if(storeKey == null) {
			return;
		}
		
		// Storeと保存名の取得
		Store store = getStore(storeKey);
		String filename = getFileName(b.getFilePath());

		// バックアップ処理
		Document doc = bm.serialize(b);
		store.save(filename, doc, comment);
		
		// 預かり券を再設定
		String key = storeKey + "/" + filename;
		ReserveTicket t = (ReserveTicket)_map.get(key);
		if(t != null) {
			t.setBaseTime(System.currentTimeMillis());
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see com.pelvonia.asteria.flowbuilder2.event.BinderManagerListener#
	 * binderOpened(com.pelvonia.asteria.flowbuilder2.event.BinderManagerEvent)
	 */
	public void binderOpened(BinderManagerEvent e) {
		if(!isAutoBackup()) {
			return;
		}
		
		// Binderの作成日時と最終更新日時が一致する場合は更新対象でないと判断し処理を抜ける。
		BinderManager bm = e.getBinderManager();
		Binder b = e.getBinder();
		// A binder whose creation and last-modified times are equal is treated as never modified,
		// so no reservation is made.
		if(b.getCreatedTime().equals(b.lastModified())) {
			return;
		}
		
		//ストアキーの取得
		String storeKey = getStoreKey(ContextUtil.getRootContext(b.getBinderContext()));
		if(storeKey == null) {
			return;
		}
		
		// Storeと保存名の取得
		Store store = getStore(storeKey);
		String filename = getFileName(b.getFilePath());

		// 予約処理
		Document doc = bm.serialize(b);
		try {
			ReserveTicket t = store.prepare(filename, doc);
			// The binder's modification time at open replaces the reservation file's own time as
			// the reference that binderClosed compares against.
			t.setBaseTime(b.lastModified().getTime());
			String key = storeKey + "/" + filename;
			// A ticket already held under this key is replaced; the new prepare wrote to the same
			// file name in the same store.
			_map.put(key, t);
		} catch (IOException ex) {
			// 何もしない
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see com.pelvonia.asteria.flowbuilder2.event.BinderManagerListener#
	 * binderClosed(com.pelvonia.asteria.flowbuilder2.event.BinderManagerEvent)
	 */
	public void binderClosed(BinderManagerEvent e) {
		if(!isAutoBackup()) {
			return;
		}
		
		e.getBinderManager();
		Binder b = e.getBinder();

		//ストアキーの取得
		String storeKey = getStoreKey(ContextUtil.getRootContext(b.getBinderContext()));
		if(storeKey == null) {
			return;
		}
		
		// 預かり券の取得
		String filename = getFileName(b.getFilePath());
		String key = storeKey + "/" + filename;
		// Removing rather than reading the ticket ensures each reservation is saved or disposed
		// once.
		ReserveTicket t = (ReserveTicket)_map.remove(key);
		if(t == null) {
			// 預かり券がなければバックアップ処理を抜ける。
			return;
		}

		boolean bSave = b.isBackupTarget();
		String comment = null;

		// ここでBinderの更新日時を再チェックする
		if (t.getBaseTime() >= b.lastModified().getTime()){
			bSave = false;
		}

		if(bSave && _bConfirm) {
			BackupDialog dlg = new BackupDialog(
					Application.getInstance().getMainFrame(),
					b.getFilePath());
			try {
				// The dialog is modal, so setVisible blocks until a button or Escape hides it.
				dlg.setVisible(true);
				if (dlg.isOK()) {
					comment = dlg.getComment();
				} else {
					bSave = false;
				}
			} finally {
				dlg.dispose();
			}
		}

		if (bSave) {
			try {
				// An I/O failure here is ignored, so closing the binder is not interrupted.
				t.save(comment);
			} catch (IOException ex) {
				// 何もしない
			}
		} else {
			t.dispose();
		}
	}
	
	/**
	 * ファイル名からバックアップ名を作成します。<br>
	 * 
	 * @param	filename	ファイル名
	 */
	static private String getFileName(String filename) {
		// Example: "dir/sub\flow.xml" becomes "dir_sub_flow.xml", a flat name inside the store
		// directory.
		StringBuffer buf = new StringBuffer(filename.length());
		for(int i = 0; i < filename.length(); i++) {
			char c = filename.charAt(i);
			if(c == '\\' || c == '/') {
				c = '_';
			}
			buf.append(c);
		}
		return buf.toString();
	}
	
	/**
	 * バックアップを分けるキーを作成します。<br>
	 * 
	 * @param rc	RootContext
	 * @return	バックアップキー文字列
	 */
	static private String getStoreKey(RootContext rc) {
		return AppUtil.getRootContextKey(rc);
	}

	/**
	 * バックアップ関連情報をユーザプロファイルに格納します。<br>
	 * 
	 * @param profile ユーザプロファイル
	 */
	public void collectProfile(UserProfile profile) {
		profile.set("Backup.enabled", _bAutoBackup);
		profile.set("Backup.confirm", _bConfirm);
		profile.set("Backup.count", _cnt);
	}
	
	/**
	 * ユーザプロファイルからバックアップ関連情報を読み込みます。<br>
	 * 
	 * @param profile ユーザプロファイル
	 */
	public void setupProfile(UserProfile profile) {
		// Defaults when a key is absent: automatic backup on, confirmation on, ten retained
		// backups.
		_bAutoBackup = profile.getBoolean("Backup.enabled", true);
		_bConfirm = profile.getBoolean("Backup.confirm", true);
		_cnt = profile.getInt("Backup.count", 10);
	}
}
